/*
 * Holds one map's tile frame regions, flag table and images together with its TileLayer parts,
 * answers whether a point is blocked, and draws the first part. The layers are created in the
 * constructor and get a reference back to this set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map's tiles: their image regions (frames), their flags (indices) and the layers (parts)
 * that place them.
 */
public final class TileSet
{
  public TileLayer[] parts;
  public int frameWidth;
  public int frameHeight;
  public int partCount;
  public short[][] frames;
  public Image[] images;
  public short[] indices;

  public TileSet(int partCount, int frameWidth, int frameHeight, short[] indices, short[][] frames, Image[] images)
  {
    this.partCount = partCount;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.parts = new TileLayer[partCount];

    // Layers are built from the last index down, before indices, frames and images are assigned,
    // so those fields are still null while each TileLayer is constructed.
    int i = partCount;
    do { i--; if (i < 0) break;
      this.parts[i] = new TileLayer(this);
    }
    while (true);

    this.indices = indices;
    this.frames = frames;
    this.images = images;
  }

  public final boolean hitTest(int x, int y)
  {
    int i = this.partCount;

    while (true) { i--; if (i < 0) break;

      // The result is true only when every part blocks the point, and also when there are no
      // parts.
      if (this.parts[i].isBlocked(x, y)) {
        continue;
      }
      return false; }

    return true;
  }

  public final void draw(Graphics g, int x, int y)
  {
    if (this.parts[0] == null) {
      return;
    }
    // Only the first part is drawn, clipped to one frame.
    this.parts[0].drawArea(g, x, y, 0, 0, this.frameWidth, this.frameHeight);
  }
}
