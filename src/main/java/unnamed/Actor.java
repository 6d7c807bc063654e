package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends GameObject {
	/**
	 * 方向
	 * Direction
	 */
	public byte					dir;
	/**
	 * 是否正在动作
	 */
	public byte					moving;
	
	/**
	 * 步长
	 */
	private byte				stepY = 2;
	/**
	 * 横向步长（是竖向步长的两倍）
	 */
	private byte				stepX = (byte)(stepY << 1);
	/**
	 * 当前帧
	 */
	private short				frame2;
	
	/**
	 * 部件数组
	 */
	private short[][]		   	parts;
	/**
	 * 图片数组
	 */
	private Image[]				images;
	/**
	 * 帧数组
	 */
	private short[][][]	   		frames;
	
	
	public Actor(String name, short[][][] frames, short[][] parts, 
				 Image[] images, int flags) {
		this.name = name;
		this.frames = frames;
		this.parts = parts;
		this.images = images;
		this.flags = flags;
		
		setSpeed( (byte) (getNibble( (byte) 2) >> 2));
		setCountdown(getNibble((byte) 0));
	}
	
	
	public final Actor copy() {
		return new Actor(name, frames, parts, images, flags);
	}
	
	
	/**
	 * Stores the target tile and walk mode, and its iso point in timer/level, the point update()
	 * moves width/height toward.
	 */
	private void placeAt(int tx, int ty, int walkMode) {
		speed = tx;
		health = ty;
		angle = walkMode;
		
		timer = TileMap.isoX(speed, health);
		level = TileMap.isoY(speed, health);
	}
	
	
	public final void shift(int pixelX, int pixelY, int walkMode){
		posX = pixelX;
		posY = pixelY;
		posZ = walkMode;
	}
	
	
	/**
	 * Current point and target are the same iso point, so the actor starts at rest on frame 0.
	 */
	public final void place(int pixelX, int pixelY, int walkMode){
		shift(pixelX, pixelY, walkMode);
		
		placeAt(pixelX, pixelY, walkMode);
		
		width = TileMap.isoX(pixelX, pixelY);
		height = TileMap.isoY(pixelX, pixelY);
		
		frame = 0;
		
		armor = width;
		direction = height;
	}
	
	
	/**
	 * Snaps the target to the current point, recomputes the tile from it and stops movement.
	 */
	public final void syncToCurrent() {
		timer = width;
		level = height;
		
		speed = TileMap.tileColumn(width, height);
		health =  TileMap.tileRow(width, height);
		
		armor = width;
		direction = height;
		
		moving = 0;
	}
	
	
	private void setSpeed(byte speed) {
		// Speed 0 stops the actor; speed n gives stepY 2^(n-1), e.g. 3 gives 4 and stepX 8. stepX
		// stays twice stepY and fits a byte only up to speed 6.
		stepY = (byte) (speed == 0 ? 0 : 1 << (speed - 1) );
		stepX = (byte) (stepY << 1);
	}
	
	
	public final void moveTo(int pixelX, int pixelY, int walkMode) {
		placeAt(pixelX, pixelY, walkMode);
		moving = 1;
	}
	
	
	/**
	 * Directions: 0 is +x/-y, 1 is -x/+y, 2 is -x/-y, 3 is +x/+y. With force only dir and the
	 * look-ahead point armor/direction change; otherwise a one-step target is set and update()
	 * picks dir.
	 */
	public final void setDirection(byte newDir, boolean force) {
		switch (newDir) {
		case 0:
			if (force) {
				dir = 0;
				armor = width + stepX;
				direction = height - stepY;
				return;
			}
			
			timer = width + stepX;
			level = height - stepY;
			break;
			
		case 1:
			if (force) {
				dir = 1;
				armor = width - stepX;
				direction = height + stepY;
				return;
			}
			
			timer = width - stepX;
			level = height + stepY;
			break;
			
		case 2:
			if (force) {
				dir = 2;
				armor = width - stepX;
				direction = height - stepY;
				return;
			}
			
			timer = width - stepX;
			level = height - stepY;
			break;
			
		case 3:
			if (force) {
				dir = 3;
				armor = width + stepX;
				direction = height + stepY;
				return;
			}
			
			timer = width + stepX;
			level = height + stepY;
			break;
		}// end of switch-case
	}
	
	
	/**
	 * Strict mode only computes the next-step point without moving; otherwise dir follows the
	 * signs of the remaining distance and each axis moves one step. Always returns true.
	 */
	public final boolean update(boolean strict) {
		if (strict) {
			int		dx = timer - width, dy = level - height;
			armor = dx > 0 ? width + stepX :
							 dx < 0 ? width - stepX
									: armor;
			direction = dy > 0 ? height + stepY :
								 dy < 0 ? height - stepY
										: direction;
		} else {
			int		dx = timer - width, dy = level - height;
			if (dx >= 0 && dy < 0) dir = 0;
			else if (dx <= 0 && dy > 0) dir = 1;
			else if (dx < 0 && dy <= 0) dir = 2;
			else if (dx > 0 && dy >= 0) dir = 3;
			
			if (dx > 0) width += stepX;
			else if (dx < 0) width -= stepX;
			
			if (dy > 0) height += stepY;
			else if (dy < 0) height -= stepY;
			
			if (dx == 0 && dy == 0) moving = 0;
			else moving = 1;
		}
		
		return true;
	}
	
	
	public final void render(Graphics g, int x, int y) {
		int				xx = x + width, yy = y + height;
		
		// Skips the actor when its anchor is well outside the 240-wide screen.
		if( xx < -16 || yy < -8 || xx > 256)return;
		
		// Frame sets 0-3 are standing and 4-7 moving, so moving must be 0 or 1 and dir 0..3.
		short[][]		fs = frames[moving * 4 + dir];
		
		// Each animation frame lasts 2^countdown ticks, e.g. countdown 2 with 3 frames wraps
		// frame2 at 12.
		if (++frame2 >> countdown >= fs.length) frame2 = 0;
		
		short[]			f = fs[frame2 >> countdown];
		// A frame is a flat list of triples: part index, x offset, y offset.
		int				fss = f.length / 3;
		
		for (int a = 0; a < fss; a++) {
			short[]			p = parts[f[a * 3]];
			Image			image = images[p[0]];
			
			// A part row is image index, source x, source y, width, height, optional transform
			// index; it is centred on the anchor plus the offset.
			int				xxx = xx - (p[3] >> 1) + f[a * 3 + 1];
			int				yyy = yy - (p[4] >> 1) + f[a * 3 + 2];
			
			if( !TileMap.rectsOverlap( xxx, yyy, p[3], p[4] , 0, 0, 240, 320) ){
				continue;
				}
			
			short			trans = 0;
			if (p.length > 5) trans = PERMUTATION[p[5]];
			
			g.drawRegion(image,
						 p[1], p[2], p[3], p[4],
						 trans, xxx, yyy, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	public final boolean isFinished() {
		// True once the last frame of the current set is showing.
		if (frame2 >> countdown >= frames[moving * 4 + dir].length - 1)
			return true;
		return false;
	}
	
	
	public final int getHeightOffset() {
		short[]			f = frames[moving * 4 + dir][frame2 >> countdown];
		return (parts[f[0]][4] >> 1) - f[2];
	}
}// end of Actor
