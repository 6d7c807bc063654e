/*
 * Loads consumable items from a stream into two static tables, one keyed by id and one by name,
 * and draws one item's slot with a tip panel. loadAll reads a signed count and then builds that
 * many records. Each constructor reads its fields straight from the shared stream, so the records
 * must lie back to back in the order the constructor reads them. findById and findByName see only
 * what loadAll has stored. draw rebuilds the tip text from the name, level, effects and
 * description on every call.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Consumable definitions, loaded once from a table and looked up by id or by name.
 */
public final class Consumable
    extends Item {
  /**
   * Printed after the name in the tip, so level 3 shows as "name   3级".
   */
  public int level;
  public int quality;
  /**
   * The constructor replaces this list with the effects it read; the empty Vector stays only when
   * a read fails before init runs.
   */
  public Vector effects = new Vector();
  /**
   * Both tables are static and loadAll never clears them, so a second load adds to what the first
   * stored and keeps any key it does not repeat.
   */
  private static Hashtable byName = new Hashtable();
  private static Hashtable byId = new Hashtable();
  /**
   * Both are rebuilt by every draw call, so they hold the tip of the item drawn last.
   */
  public TextArea tip;
  public StringBuffer tipText;

  /**
   * A repeated id or name replaces the earlier entry in its table.
   */
  public static void loadAll(DataInputStream dis) throws Exception {
    Item item;
    // The count is a signed byte, so at most 127 records are read; a stored value of 128 or more
    // reads as negative and the loop reads none.
    byte count = dis.readByte();
    for (int i = 0; i < count; i++) {
      item = new Consumable(dis);
      // Keys are Integer objects, which compare by value, so the fresh Integer in findById finds
      // this entry.
      byId.put(new Integer(item.id), item);
      byName.put(item.name, item);
    }
  }

  public static Consumable findByName(String key) {
    // The cast holds because loadAll puts only Consumables into these tables.
    return (Consumable) MainMIDlet.getValueFromHashtable(byName, key);
  }

  public static Consumable findById(int key) {
    return (Consumable) MainMIDlet.getValueFromHashtable(byId, new Integer(key));
  }

  /**
   * Layout: id byte, name, description, amount short, level byte, quality byte, effect count byte,
   * then per effect a name, type byte, flag byte and two shorts. A failed read is only logged.
   */
  private Consumable(DataInputStream dis) {
    try {
      int xhdm = dis.readByte();
      String mc = dis.readUTF();
      String ms = dis.readUTF();
      int jg = dis.readShort();
      int checkdj = dis.readByte();
      int checkzl = dis.readByte();
      // Also a signed byte; a negative count reads no effects.
      int s = dis.readByte();
      Vector xEffectss = new Vector();
      for (int i = 0; i < s; i++) {
        String effect = dis.readUTF();
        byte type = dis.readByte();
        byte flag = dis.readByte();
        int optValue = dis.readShort();
        int baseValue = dis.readShort();
        // The first short becomes Effect.value, the second Effect.extra.
        Effect xEffects = new Effect(effect, type, flag, optValue, baseValue);
        xEffectss.addElement(xEffects);
      }
      // init runs only after the whole record, effects included, has been read, so a failed read
      // sets none of the fields.
      init(xhdm, mc, ms, jg, checkdj, checkzl, xEffectss);
    }
    catch (Exception ex) {
      MainMIDlet.debugCatch(ex);
    }
  }

  private void init(int id, String name, String description, int amount,
                    int level, int quality, Vector xEffects) {
    this.id = id;
    this.name = name;
    this.amount = amount;
    this.level = level;
    this.effects = xEffects;
    this.quality = quality;
    this.description = description;
  }

  /**
   * A new array each call; changing it does not touch the effects list.
   */
  public final Effect[] getEffects() {
    Effect[] eff = new Effect[effects.size()];
    for (int i = 0; i < effects.size(); i++) {
      eff[i] = (Effect) effects.elementAt(i);
    }
    return eff;
  }

  /**
   * Rebuilds tipText and tip on every call.
   */
  public final void draw(Graphics g, int x, int y) {
    g.drawImage(ResourceLoader.systemImages[9], x + 15, y + 15,
                Graphics.TOP | Graphics.LEFT);

    if (this.icon != null) {
      g.drawImage(this.icon, x + 32, y + 38,
                  Graphics.VCENTER | Graphics.HCENTER);
    }

    // For a name "N" at level 3 the tip starts with "N   3级" and a newline, before any effects.
    tipText = new StringBuffer(this.name + "   ");
    g.setColor(0xDAAA00);
    tipText.append(level + "级\n");
    String vlueName = "";
    if (effects.size() != 0) {
      Effect eff;
      // Effects are listed last to first, each followed by a comma, the last one too.
      for (int i = effects.size() - 1; i >= 0; i--) {
        // Reset for each effect, so a case that builds no text adds just the comma.
        vlueName = "";
        // Example: effects [type 1 "生命" value 30, type 0 "X"] print in reverse as "消除X,生命加30,",
        // and "生命" gets no "战斗中" prefix.
        eff = (Effect) effects.elementAt(i);
        // Type 1 with value 0, and types other than 0 and 1, add only a comma.
        if (eff.type == 1) {
          if (eff.value > 0) {
            // A name containing "%" or "+" is cut before that sign; "%" is then put after the
            // value.
            if (eff.name.indexOf("%") != -1) {
              vlueName = eff.name.substring(0, eff.name.indexOf("%")) + "加" +
                  eff.value + "%";
            }
            else if (eff.name.indexOf("+") != -1) {
              vlueName = eff.name.substring(0, eff.name.indexOf("+")) + "加" +
                  eff.value;
            }
            else {
              vlueName = eff.name + "加" + eff.value;
            }
            // Only positive effects other than these two names get the "战斗中" prefix.
            if (!eff.name.equals("生命") && !eff.name.equals("内力")) {
              vlueName = "战斗中" + vlueName;
            }
          }
          else if (eff.value < 0) {
            // The magnitude follows the decrease word, so -5 prints as "减5".
            if (eff.name.indexOf("%") != -1) {
              vlueName = eff.name.substring(0, eff.name.indexOf("%")) + "减" +
                  -eff.value + "%";
            }
            else if (eff.name.indexOf("+") != -1) {
              vlueName = eff.name.substring(0, eff.name.indexOf("+")) + "减" +
                  -eff.value;
            }
            else {
              vlueName = eff.name + "减" + -eff.value;
            }
          }
        }
        else if (eff.type == 0) {
          vlueName = "消除" + eff.name;
        }
        tipText.append(vlueName + ",");
      }
    }

    // The effect line ends with a space and a newline before the description, even when it is
    // empty.
    tipText.append(" \n");
    tipText.append(this.description + "\n");
    // The panel is 180 by 120 px at (x+52, y+7), to the right of the icon, and uses FONT_SMALL.
    tip = new TextArea(tipText.toString(), MainMIDlet.FONT_SMALL, 180, 120);
    tip.setPosition(x + 52, y + 7);
    tip.color = 0xDAAA00;
    tip.paint(g);
  }
}
