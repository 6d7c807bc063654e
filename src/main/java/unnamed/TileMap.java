/*
 * Builds and drives an isometric map loaded from a binary stream: tile layer, animated objects,
 * named roles and trigger markers. The constructor reads every table in a fixed order and buildMap
 * turns each packed int of the zone grid into a tile, an optional AnimatedSprite and an optional
 * role placement. Sprites enter through placeSprite and moveSprite, which keep the screenY-ordered
 * list and the cell index in step. Each stepCamera call moves the camera offsets toward their
 * targets, steps every non-animated sprite, and re-sorts the list for render. isoX, isoY,
 * tileColumn and tileRow convert between tile and screen coordinates.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Isometric tile map. The sprites vector stays sorted by ascending screenY, which sets draw order.
 * spriteIndex maps an "x_y_z" key to one inactive sprite per cell, for blocking and lookup.
 */
public final class TileMap
{
	/**
	 * offsetX and offsetY are the current camera shift added when drawing; stepCamera moves them
	 * toward targetX and targetY.
	 */
	public int offsetX;
	public int offsetY;
	public int targetX;
	public int targetY;
	/**
	 * focusCamera clears this flag and stepCamera sets it once the offsets equal the targets, so
	 * script commands can wait for the camera to arrive.
	 */
	public boolean dirty;

	public int	mapWidth;
	public int mapHeight;
	public int background = 2105376;
	private Vector sprites = new Vector();
	private Hashtable spriteIndex = new Hashtable();

	/**
	 * Role number n in the zone grid (bits 16-23) refers to the element at index n-1.
	 */
	public Vector roles = new Vector();
	public TileSet tileLayer;
	public GameObject focusSprite;

	private Vector triggers = new Vector();

	public TileMap(DataInputStream dis)
	{
		try {
			// Fields are read in a fixed order: tile ids, template grid, tile flags, part
			// animations, roles, trigger table, then the zone grid; any change to the format must
			// keep this order.
			int len = dis.readByte();
			int[] tileIds = new int[len];
			for (int i = 0; i < len; ++i)
				tileIds[i] = dis.readShort();
			Image[] tiles = ResourceLoader.loadMapTiles(tileIds);

			byte rows, cols;
			rows = dis.readByte();
			cols = dis.readByte();
			short[][] tile_animTemplateAssoc = new short[rows][cols];
			for (int i = 0; i < rows; ++i)
				for (int j = 0; j < cols; ++j) {
					tile_animTemplateAssoc[i][j] = dis.readShort();
				}

			short[] tileFlags = new short[dis.readByte()];
			for (int i = 0, l = tileFlags.length; i < l; ++i) {
				tileFlags[i] = dis.readShort();
			}

			byte n, n2, n3;
			n = dis.readByte();
			short[][][] partAnimStates = new short[n][][];
			for (int i = 0; i < n; ++i) {
				n2 = dis.readByte();
				partAnimStates[i] = new short[n2][];
				for (int j = 0; j < n2; ++j) {
					n3 = dis.readByte();
					partAnimStates[i][j] = new short[n3];
					for (int k = 0; k < n3; ++k) {
						partAnimStates[i][j][k] = dis.readShort();
					}
				}
			}

			byte n4;
			n = dis.readByte();
			short[][][][] rolesAnim = new short[n][][][];
			int[] npcIds = new int[n];
			String[] npcNames = new String[n];
			for (int i = 0; i < n; ++i) {
				npcIds[i] = dis.readInt();
				npcNames[i] = dis.readUTF();
				n2 = dis.readByte();
				rolesAnim[i] = new short[n2][][];
				for (int j = 0; j < n2; ++j) {
					n3 = dis.readByte();
					rolesAnim[i][j] = new short[n3][];
					for (int k = 0; k < n3; ++k) {
						n4 = dis.readByte();
						rolesAnim[i][j][k] = new short[n4];
						for (int l = 0; l < n4; ++l) {
							rolesAnim[i][j][k][l] = dis.readShort();
						}
					}
				}
			}

			n = dis.readByte();
			byte[] triggerType = new byte[n];
			String[] triggerKey = new String[n];
			for (int i = 0; i < n; ++i) {
				triggerType[i] = dis.readByte();
				triggerKey[i] = dis.readUTF();
			}

			rows = dis.readByte();
			cols = dis.readByte();
			int[][] zoneData = new int[rows][cols];
			for (int i = 0; i < rows; ++i)
				for (int j = 0; j < cols; ++j) {
					zoneData[i][j] = dis.readInt();
					byte idx;
					// The top byte is a 1-based trigger index: 0x02000301 gives tile 1, object 3
					// and trigger 2, which uses triggerType[1] and triggerKey[1].
					if ((idx = (byte)((zoneData[i][j] & 0xff000000) >> 24)) != 0)
						addTrigger(new MapMarker(idx, j, i, triggerType[idx - 1], triggerKey[idx - 1]));
				}
			buildMap(1, tiles, tile_animTemplateAssoc, zoneData, tileFlags, partAnimStates, rolesAnim, npcNames, npcIds);
		} catch (Exception ioe) {
			// Any exception is printed and the constructor returns, leaving only the fields
			// already set.
			ioe.printStackTrace();
		}
	}

	private synchronized void buildMap(int tileLayerZ, Image[] tiles,
		short[][] tile_animTemplateAssoc, int[][] zoneData, short[] tileFlags,
		short[][][] partAnimStates, short[][][][] rolesAnim,
		String[] npcNames, int[] npcIds)
	{
		mapWidth = zoneData[0].length;
		mapHeight = zoneData.length;
		tileLayer = new TileSet(tileLayerZ, mapWidth, mapHeight, tileFlags, tile_animTemplateAssoc, tiles);

		AnimatedSprite awMask = null;
		byte animFrameIdx;
		byte npcId;

		for (int i = 0, l = rolesAnim.length; i < l; ++i) {
			// Roles are added before the grid is scanned, so the 1-based role numbers read below
			// can be looked up in roles.
			addRole(new Actor(npcNames[i], rolesAnim[i], tile_animTemplateAssoc, tiles, npcIds[i]));
		}

		// 每格数据：低8位为地块，8-15位为动画物件，16-23位为角色
		for (int row = 0; row < mapHeight; ++row)
			for (int col = 0; col < mapWidth; ++col) {
				animFrameIdx = (byte)(zoneData[row][col] & 0x00ff);
				tileLayer.parts[0].setTile(col, row, animFrameIdx);

				if ((animFrameIdx = (byte)((zoneData[row][col] & 0x0000ff00) >> 8)) != 0) {
					// Object number n uses partAnimStates[n-1], so 0 means no object in that cell.
					awMask = new AnimatedSprite(col, row, 0, partAnimStates[animFrameIdx - 1], tile_animTemplateAssoc, tiles, 0x08081012);
					insertSprite(awMask);
				}

				if ((npcId = (byte)((zoneData[row][col] & 0x00ff0000) >> 16)) != 0) {
					moveSprite((GameObject) roles.elementAt(npcId - 1),
						col, row, 0);
				}
			}
		// Setting dirty marks the camera as settled for anything waiting on it.
		dirty = true;
	}

	private void addTrigger(MapMarker t)
	{
		triggers.addElement(t);
	}

	public final MapMarker findTrigger(byte kind)
	{
		MapMarker m;
		for (int i = triggers.size(); --i >= 0; )
			if ((m = (MapMarker) triggers.elementAt(i)).kind == kind) return m;
		return null;
	}

	public final MapMarker findTriggerAt(int x, int y)
	{
		MapMarker m;
		for (int i = triggers.size(); --i >= 0; )
			if ((m = (MapMarker) triggers.elementAt(i)).tileX == x &&
				m.tileY == y) return m;
		return null;
	}

	private void drawTriggers(Graphics g, int x, int y)
	{
		for (int i = triggers.size(); --i >= 0; )
			((MapMarker) triggers.elementAt(i)).drawMarker(g, x, y);
	}

	public final synchronized void addRole(Actor stage)
	{
		// An Actor already in the list is not added twice, which keeps role numbers stable.
		if (!roles.contains(stage))
			roles.addElement(stage);
	}

	public final synchronized void moveSprite(GameObject sprite, int x, int y, int z)
	{
		// Removal must come before place, because removeSprite finds the index entry by the
		// sprite's old position.
		removeSprite(sprite);
		sprite.place(x, y, z);
		placeSprite(sprite);
	}

	public final synchronized void placeSprite(GameObject sprite)
	{
		// Removing first lets insertSprite re-insert the sprite at the place that its current
		// screenY calls for.
		removeSprite(sprite);
		insertSprite(sprite);
	}

	private synchronized void insertSprite(GameObject sprite)
	{
		// Only inactive sprites are indexed, and the first one in a cell keeps it; active sprites
		// never block cells.
		if (!sprite.active && !spriteIndex.containsKey(spriteKey(sprite.posX, sprite.posY, sprite.posZ)))
			spriteIndex.put(spriteKey(sprite.posX, sprite.posY, sprite.posZ), sprite);
		if (!sprites.contains(sprite)) {
			// Binary-searched insert keeps the list ordered by screenY.
			sprites.insertElementAt(sprite, insertionIndex(sprites, sprite));
		}
	}

	public final synchronized void removeSprite(GameObject sprite)
	{
		// Drops the index entry only if it belongs to this sprite, so another sprite holding the
		// same cell keeps its entry.
		if (!sprite.active && spriteIndex.get(spriteKey(sprite.posX, sprite.posY, sprite.posZ)) == sprite)
			spriteIndex.remove(spriteKey(sprite.posX, sprite.posY, sprite.posZ));
		sprites.removeElement(sprite);
	}

	public final GameObject spriteAt(int posX, int posY, int posZ)
	{
		return (GameObject) spriteIndex.get(spriteKey(posX, posY, posZ));
	}

	public static void setRolePos(Actor stage, int x, int y, int z)
	{
		// Only starts the movement; ScriptCommand.poll waits for the role's moving value to return
		// to 0.
		stage.moveTo(x, y, z);
	}

	public final void moveRole(Actor stage, byte dir)
	{
		stage.setDirection(dir, true);
		int ox = TileMap.tileColumn(stage.aheadX, stage.aheadY),
			oy = TileMap.tileRow(stage.aheadX, stage.aheadY);
		GameObject sp = spriteAt(ox, oy, 0);
		// The second direction call is made only when the target cell is the role's own, or is on
		// the map, free (empty or holding an active sprite) and passes hitTest. A blocked role
		// stops (moving 0), so it no longer walks in place or rolls encounters; the look-ahead
		// stays for movePlayer's talk and trigger checks.
		if (stage.isAt(ox, oy, 0) ||
			(ox >= 0 && ox < mapWidth && oy >= 0 && oy < mapHeight &&
			(sp == null || sp.active) &&
			tileLayer.hitTest(ox, oy))
		)
			stage.setDirection(dir, false);
		else
			stage.moving = 0;
	}

	public final synchronized void stepCamera()
	{
		// Steps are 4 pixels in x and 2 in y per call.
		final int deltaX = targetX - offsetX;
		final int deltaY = targetY - offsetY;
		if (deltaX > 0) {
			offsetX += 4;
		} else if (deltaX < 0) {
			offsetX -= 4;
		}
		if (deltaY > 0) {
			offsetY += 2;
		} else if (deltaY < 0) {
			offsetY -= 2;
		}
		if (deltaX == 0 && deltaY == 0) {
			dirty = true;
		}

		GameObject s;
		for (int i = sprites.size(); --i >= 0; ) {
			if (((s = (GameObject) sprites.elementAt(i)) instanceof AnimatedSprite)) continue;
			// Every sprite except AnimatedSprite is stepped twice per call: update(true) here and
			// update(false) inside stepSprite.
			s.update(true);
			stepSprite(s);
			// A focused sprite re-snaps the camera every step, using its screenX and screenY
			// as the screen centre.
			if (focusSprite == s) snapCamera(focusSprite.screenX, focusSprite.screenY);
		}
		// screenY can change during stepping, so the draw order is restored here.
		sortSprites(sprites);
	}

	private void stepSprite(GameObject s)
	{
		int ox = tileColumn(s.aheadX, s.aheadY),
			oy = tileRow(s.aheadX, s.aheadY);
		GameObject sp = spriteAt(ox, oy, 0);
		// Three cases: the look-ahead cell is the sprite's own, the cell is on the map and free,
		// or the sprite is active and not yet at its target; otherwise the sprite is left where it
		// is.
		if (s.isAt(ox, oy, 0))
			s.update(false);
		else if (ox >= 0 && ox < mapWidth && oy >= 0 && oy < mapHeight &&
			(sp == null || sp.active)) {
			if (!s.active) {
				// The new cell is claimed before the old entry is released, and the old one is
				// removed only if it still points to this sprite.
				spriteIndex.put(spriteKey(ox, oy, 0), s);
				if (spriteIndex.get(spriteKey(s.posX, s.posY, s.posZ)) == s)
					spriteIndex.remove(spriteKey(s.posX, s.posY, s.posZ));
			}
			s.update(false);
			// The new tile is worked out from screenX and screenY after update, so the logical
			// position follows the drawn one.
			s.shift(tileColumn(s.screenX, s.screenY),
				tileRow(s.screenX, s.screenY), 0);
		} else if (s.active && !s.isAt(s.targetPosX, s.targetPosY, s.targetPosZ)) {
			s.update(false);
			s.shift(tileColumn(s.screenX, s.screenY),
				tileRow(s.screenX, s.screenY), 0);
		}
	}

	public final synchronized void render(Graphics g)
	{
		g.setColor(background);
		// Clears the whole 240x320 screen. Tiles, then sprites by screenY, then triggers are drawn
		// over it.
		g.fillRect(0, 0, 240, 320);

		tileLayer.draw(g, offsetX, offsetY);
		GameObject s;
		for (int i = 0, l = sprites.size(); i < l; ++i) {
			s = (GameObject) sprites.elementAt(i);
	        s.render(g, offsetX, offsetY);
		}
		drawTriggers(g, offsetX, offsetY);
	}

	public final void centerOn(int x, int y)
	{
		// For tile (3,1): isoX 32 and isoY 32 give offsets 88 and 128. Since target equals offset,
		// the next stepCamera sets dirty at once.
		snapCamera(TileMap.isoX(x, y), TileMap.isoY(x, y));
		focusCamera(x, y);
	}

	private void snapCamera(int centerX, int centerY)
	{
		offsetX = 240 / 2 - centerX;
		offsetY = 320 / 2 - centerY;
		// Setting the targets too stops stepCamera from sliding the camera back to an earlier
		// target.
		targetX = offsetX;
		targetY = offsetY;
	}

	public final void focusCamera(int tileX, int tileY)
	{
		targetX = 240 / 2 - TileMap.isoX(tileX, tileY);
		targetY = 320 / 2 - TileMap.isoY(tileX, tileY);
		dirty = false;
	}

	private static String spriteKey(int posX, int posY, int posZ)
	{
		// For (3,1,0) the key is "3_1_0".
		return new StringBuffer().append(posX).append("_").append(posY).append("_").append(posZ).toString();
	}

	private static int insertionIndex(Vector sprites, GameObject sprite)
	{
		// Returns an index in 0..size. On equal screenY it returns that element's index, so the new
		// sprite goes before it.
		if (sprites.size() == 0) return 0;
		// For screenY values 10, 20, 30 and a new 25: the middle 20 is smaller, so h becomes 2;
		// then 30 is larger, so lp becomes 1, and index 2 is returned.
		int fp = 0, h = 0, lp = sprites.size() - 1;
		GameObject element;
		while (h <= lp) {
			element = (GameObject) sprites.elementAt((h + lp) / 2);
			if (element.screenY < sprite.screenY)
				h = (h + lp) / 2 + 1;
			else if (element.screenY > sprite.screenY)
				lp = (h + lp) / 2 - 1;
			else {
				h = (h + lp) / 2;
				break;
			}
		}
		fp = h;
		return fp;
	}

	private static void sortSprites(Vector sprites)
	{
		boolean hasPermuted;
		GameObject s, o;
		for (int l = sprites.size() - 1, i = 0; i < l; ++i) {
			hasPermuted = false;
			for (int j = 0; j < l - i; ++j) {
				s = (GameObject) sprites.elementAt(j);
				o = (GameObject) sprites.elementAt(j + 1);
				// Only a strictly smaller screenY swaps, so sprites with equal screenY keep their
				// order, and a pass with no swap ends the sort early.
				if (o.screenY < s.screenY) {
					sprites.removeElementAt(j);
					sprites.removeElementAt(j);
					// Inserting s and then o at j leaves o at j and s at j+1, which swaps the
					// pair.
					sprites.insertElementAt(s, j);
					sprites.insertElementAt(o, j);
					hasPermuted = true;
				}
			}
			if (!hasPermuted) return;
		}
	}

//------ 地图坐标折算区----------

	/**
	 * 计算地块的屏幕位置
	 * 顶点为x轴0点，左下线为y轴，右下线为x轴。
	 * 则屏幕坐标由地图矩阵坐标折算得到：
	 *               屏幕x ＝( x - y ) * 16
	 *               屏幕y ＝ (x + y ) * 8
	 * 屏幕坐标折算成地图坐标时：
	 * x ＝（x / 16 + y / 8） / 2
	 * y ＝（-x / 16 + y / 8) / 2
	 */

	/**
	 * 地图转屏幕（相对于地图原点）
	 */
	public static int isoX(int cellX, int cellY)
	{
		// For tile (2,5), isoX is -48 and isoY is 56.
		return (cellX - cellY) * 16;
	}

	public static int isoY(int cellX, int cellY)
	{
		return (cellX + cellY) * 8;
	}

	/**
	 * 屏幕转地图，越界时返回 -1
	 */
	public static int tileColumn(int isoX, int isoY)
	{
		// Without this guard, integer division truncates toward zero and off-map points just left
		// of the edge would map to column 0. For (-48, 56), (112-48+15)/32 gives 2.
		if (2 * isoY + 8 < -isoX) {
			return -1;
		} else {
			return (2 * isoY + isoX + 15) / 32;
		}
	}

	public static int tileRow(int isoX, int isoY)
	{
		if (2 * isoY + 8 < isoX) {
			return -1;
		} else {
			// The same rounding as tileColumn with isoX negated: (-48, 56) gives (112+48+15)/32,
			// which is 5.
			return (2 * isoY - isoX + 15) / 32;
		}
	}

	/**
	 * 矩形相撞测试
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges are inclusive, so (0,0,10,10) and (10,0,5,5) only touch and do not overlap,
		// because 10 > 9.
		return ! (x2 + w2 - 1 < x1 || x2 > x1 + w1 - 1 ||
	              y2 + h2 - 1 < y1 || y2 > y1 + h1 - 1);
	}
}
