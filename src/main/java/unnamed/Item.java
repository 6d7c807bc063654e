/*
 * Abstract base for items with id, text, icon and an amount; draw does nothing unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Item {

  public int id;
  public String name;
  public String description;
  public int amount;
  public Image icon;

  public Item() {
  }

  public void draw(Graphics g, int x, int y) {
  }

  /**
   * Any nonzero amount counts as active, negative included.
   */
  public final boolean isActive() {
    if (amount == 0)
      return false;
    return true;
  }

}
