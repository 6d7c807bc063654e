/*
 * Holds a grid of tile bytes sized from the TileSet's frameWidth and frameHeight, tests cells for
 * blocking and draws a window of them diagonally. Tile 0 is empty; tile t reads its frame from
 * indices[2(t-1)] and flags from indices[2(t-1)+1].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileLayer {

  private TileSet template;
  public byte[][] tiles;
  public int width;
  public int height;
  public boolean visible;

  public TileLayer(TileSet template) {
    this.template = template;
    this.width = template.frameWidth;
    this.height = template.frameHeight;
    this.tiles = new byte[height][width];
    this.visible = true;
  }

  private byte tileAt(int column, int row) {
    if (column >= 0 && column < width
        && row >= 0 && row < height) return tiles[row][column];
    else throw new ArrayIndexOutOfBoundsException();
  }

  public final void setTile(int x, int y, byte tileIndex) {
    if (x >= 0 && x < width && y >= 0 && y < height)
      tiles[y][x] = tileIndex;
    else
      throw new ArrayIndexOutOfBoundsException();
  }

  public final boolean isBlocked(int x, int y) {
    if (tileAt(x, y) == 0) return false;
    // Blocked when the flag entry's low four bits are zero; tile 3 reads indices[5].
    if ((template.indices[(tileAt(x, y) - 1) << 1 | 1] & 0xF) == 0) return true;
    return false;
  }

  public final void drawArea(Graphics g, int originX, int originY,
      int column, int row, int visableColumns, int visableRows) {

if (!visible) return;


    if (column < 0 || column >= width || row < 0 || row >= height)
      throw new ArrayIndexOutOfBoundsException();

    // Clamps to the grid: width 10, column 7 and 5 requested give 3.
    visableColumns = (visableColumns > (width - column))
        ? width  - column : visableColumns;
    visableRows    = (visableRows > (height - row))
        ? height - row    : visableRows;

    for (int y=0;y<visableRows;y++) {
      // Each row starts 16 left and 8 below the previous; each column steps 16 right and 8 down,
      // so row 0, column 0 lands at (originX-16, originY-8).
      int currentOriginX = originX - 16 * (y + 1);
      int currentOriginY = originY + 8 * (y - 1);
      for (int x=0;x<visableColumns;x++) {
        drawTile(g, currentOriginX, currentOriginY, column + x, row + y);
        currentOriginX += 16;
        currentOriginY += 8;
      }
    }
  }

  private void drawTile(Graphics g, int originX, int originY,
      int column, int row) {

    // Skips origins outside these fixed bounds, then empty or negative tiles.
    if (originX <= -32 || originY <= -15) return;
    if (originX >= 240 || originY >= 320) return;
    byte tileIndex = tiles[row][column];
    if (tileIndex <= 0) return;

    // Frame gives image index, source x, y, width, height and a PERMUTATION index for the
    // transform.
    short[] frame = template.frames[template.indices[(tileIndex - 1) << 1]];
    short transform = GameObject.PERMUTATION[frame[5]];
    g.drawRegion(template.images[frame[0]], frame[1], frame[2],
                 frame[3], frame[4],
                 transform, originX, originY, Graphics.TOP | Graphics.LEFT);
  }
}
