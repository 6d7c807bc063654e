/*
 * Animates a sprite on an isometric tile map and moves it across that map. place() snaps the tile
 * position, the target and the screen position all at once, whereas moveTo() only sets a target
 * tile and marks the actor as moving. Each update(false) then steps screenX/screenY one step
 * toward the target's iso point and picks a facing dir from the sign of the remaining delta;
 * update(true) moves only the look-ahead point aheadX/aheadY. render() chooses a frame set by
 * moving * 4 + dir and draws each part of the current frame as a region of one of the shared
 * images.
 */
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
	private short				animTick;
	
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
	
	
	/**
	 * The step size and animation rate come from two nibbles of flags; copy() relies on this, so a
	 * copy made from the same flags gets the same speed.
	 */
	public Actor(String name, short[][][] frames, short[][] parts, 
				 Image[] images, int flags) {
		this.name = name;
		this.frames = frames;
		this.parts = parts;
		this.images = images;
		this.flags = flags;
		
		setSpeed( (byte) (getNibble( (byte) 2) >> 2));
		setFrameShift(getNibble((byte) 0));
	}
	
	
	public final Actor copy() {
		// The new actor shares the same frames, parts and images arrays, but its own dir, moving
		// and animTick start at zero and it still needs place() to be positioned.
		return new Actor(name, frames, parts, images, flags);
	}
	
	
	/**
	 * Stores the target tile and its iso point in targetScreenX/Y, the point update() moves
	 * screenX/Y toward.
	 */
	private void placeAt(int tx, int ty, int tz) {
		targetPosX = tx;
		targetPosY = ty;
		targetPosZ = tz;
		
		targetScreenX = TileMap.isoX(targetPosX, targetPosY);
		targetScreenY = TileMap.isoY(targetPosX, targetPosY);
	}
	
	
	public final void shift(int col, int row, int z){
		// Changes the tile coordinates only, leaving the screen position and the target alone.
		posX = col;
		posY = row;
		posZ = z;
	}
	
	
	public final void place(int col, int row, int z){
		shift(col, row, z);
		
		placeAt(col, row, z);
		
		// Screen coordinates are set straight from the tile, so the actor appears at once with no
		// walking in between.
		screenX = TileMap.isoX(col, row);
		screenY = TileMap.isoY(col, row);
		
		frame = 0;
		
		// With the look-ahead point on the actor itself, no step is pending.
		aheadX = screenX;
		aheadY = screenY;
	}
	
	
	public final void syncToCurrent() {
		targetScreenX = screenX;
		targetScreenY = screenY;
		
		// The target tile comes from the reverse iso mapping of the current screen point, so any
		// move under way is dropped.
		targetPosX = TileMap.tileColumn(screenX, screenY);
		targetPosY =  TileMap.tileRow(screenX, screenY);
		
		aheadX = screenX;
		aheadY = screenY;
		
		moving = 0;
	}
	
	
	private void setSpeed(byte speed) {
		// Steps double for each speed level: speed 1 gives stepY 1 and stepX 2, speed 3 gives 4
		// and 8, and speed 0 keeps the actor still.
		stepY = (byte) (speed == 0 ? 0 : 1 << (speed - 1) );
		stepX = (byte) (stepY << 1);
	}
	
	
	public final void moveTo(int col, int row, int z) {
		placeAt(col, row, z);
		// Marks the actor as moving right away, so render switches to the walking frame sets even
		// before the first update.
		moving = 1;
	}
	
	
	/**
	 * Directions: 0 is +x/-y, 1 is -x/+y, 2 is -x/-y, 3 is +x/+y. With force only dir and the
	 * look-ahead point aheadX/aheadY change; otherwise a one-step target is set and update()
	 * picks dir.
	 */
	public final void setDirection(byte newDir, boolean force) {
		switch (newDir) {
		case 0:
			if (force) {
				dir = 0;
				aheadX = screenX + stepX;
				aheadY = screenY - stepY;
				return;
			}
			
			// Without force, only the target moves one step, and dir is left for update(false) to
			// pick.
			targetScreenX = screenX + stepX;
			targetScreenY = screenY - stepY;
			break;
			
		case 1:
			if (force) {
				dir = 1;
				aheadX = screenX - stepX;
				aheadY = screenY + stepY;
				return;
			}
			
			targetScreenX = screenX - stepX;
			targetScreenY = screenY + stepY;
			break;
			
		case 2:
			if (force) {
				dir = 2;
				aheadX = screenX - stepX;
				aheadY = screenY - stepY;
				return;
			}
			
			targetScreenX = screenX - stepX;
			targetScreenY = screenY - stepY;
			break;
			
		case 3:
			if (force) {
				dir = 3;
				aheadX = screenX + stepX;
				aheadY = screenY + stepY;
				return;
			}
			
			targetScreenX = screenX + stepX;
			targetScreenY = screenY + stepY;
			break;
		}// end of switch-case
	}
	
	
	public final boolean update(boolean strict) {
		if (strict) {
			int		dx = targetScreenX - screenX, dy = targetScreenY - screenY;
			// Strict mode only nudges the look-ahead point one step toward the target on each
			// axis, and an axis with zero delta keeps its previous ahead value; screenX/screenY,
			// dir and moving stay unchanged.
			aheadX = dx > 0 ? screenX + stepX :
							 dx < 0 ? screenX - stepX
									: aheadX;
			aheadY = dy > 0 ? screenY + stepY :
								 dy < 0 ? screenY - stepY
										: aheadY;
		} else {
			int		dx = targetScreenX - screenX, dy = targetScreenY - screenY;
			// Ties go to the earlier test: dx 0 with dy -3 gives dir 0, and when both deltas are
			// zero no branch matches, so dir keeps its last value.
			if (dx >= 0 && dy < 0) dir = 0;
			else if (dx <= 0 && dy > 0) dir = 1;
			else if (dx < 0 && dy <= 0) dir = 2;
			else if (dx > 0 && dy >= 0) dir = 3;
			
			// Each axis moves by a whole step whatever the remaining distance, so a target 8
			// pixels to the right with stepX 4 is reached in two updates.
			if (dx > 0) screenX += stepX;
			else if (dx < 0) screenX -= stepX;
			
			if (dy > 0) screenY += stepY;
			else if (dy < 0) screenY -= stepY;
			
			// Moving clears only when the screen point lands exactly on the target.
			if (dx == 0 && dy == 0) moving = 0;
			else moving = 1;
		}
		
		return true;
	}
	
	
	public final void render(Graphics g, int x, int y) {
		int				xx = x + screenX, yy = y + screenY;
		
		// A cheap early rejection for actors off the left, top or right; parts are still clipped
		// one by one below.
		if( xx < -16 || yy < -8 || xx > 256)return;
		
		// Sets 0 to 3 are the standing poses for each direction and sets 4 to 7 the walking ones.
		short[][]		fs = frames[moving * 4 + dir];
		
		// Each animation frame lasts 2^frameShift ticks, e.g. frameShift 2 with 3 frames wraps
		// animTick at 12.
		if (++animTick >> frameShift >= fs.length) animTick = 0;
		
		// animTick advances once per render call, so the speed of the animation follows the draw
		// rate and not update().
		short[]			f = fs[animTick >> frameShift];
		// A frame is a flat list of triples: part index, x offset, y offset.
		int				fss = f.length / 3;
		
		for (int a = 0; a < fss; a++) {
			// A part row holds the image index, the source x and y, the width and height, and
			// optionally a transform index.
			short[]			p = parts[f[a * 3]];
			Image			image = images[p[0]];
			
			// The part is centred on the actor's point by half its width and height, then moved by
			// the frame's offset.
			int				xxx = xx - (p[3] >> 1) + f[a * 3 + 1];
			int				yyy = yy - (p[4] >> 1) + f[a * 3 + 2];
			
			// Skips parts that fall wholly outside the 240 by 320 screen.
			if( !TileMap.rectsOverlap( xxx, yyy, p[3], p[4] , 0, 0, 240, 320) ){
				continue;
				}
			
			short			trans = 0;
			// Parts without a sixth entry are drawn with transform 0, which is Sprite.TRANS_NONE.
			if (p.length > 5) trans = PERMUTATION[p[5]];
			
			g.drawRegion(image,
						 p[1], p[2], p[3], p[4],
						 trans, xxx, yyy, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	public final boolean isFinished() {
		// True while on the last frame of the current set: with 3 frames and frameShift 1,
		// animTick 4 or 5 maps to index 2 and returns true.
		if (animTick >> frameShift >= frames[moving * 4 + dir].length - 1)
			return true;
		return false;
	}
	
	
	public final int getHeightOffset() {
		short[]			f = frames[moving * 4 + dir][animTick >> frameShift];
		// Uses the first part of the current frame: half its height minus its y offset.
		return (parts[f[0]][4] >> 1) - f[2];
	}
}// end of Actor
