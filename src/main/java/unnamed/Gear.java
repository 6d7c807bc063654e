/*
 * Loads a fixed-layout gear table from a data stream into two shared static lookup tables, then
 * renders one piece of gear as an icon plus a text panel of its stats. readAll must run before
 * findByName or findById can return anything, since it alone fills byName and byId. Each entry is
 * decoded by the private constructor into a 20-slot attribute array, which getAttr, getBonuses and
 * draw all read by fixed index.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Gear extends Item
{
  /**
   * Both tables are shared by every load, and readAll adds to them without clearing, so a second
   * load keeps any entries it does not overwrite.
   */
  private static Hashtable byName = new Hashtable();
  private static Hashtable byId = new Hashtable();
  public int[] attributes;
  /**
   * These are parallel to attrNames. Indices 8 and 9 are shown separately as the attack range.
   */
  private static final int[] bonusAttrIds = { 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
  public static final String[] genderNames = { "男", "女", "全部" };
  public static final String[] attrNames = { "生命", "内力", "防御", "伤害", "抗性", "必杀", "闪躲", "命中", "力量", "敏捷", "体质", "内功" };
  public TextArea label;

  public static void readAll(DataInputStream stream)
    throws Exception
  {
    // The count is a signed byte, so at most 127 entries are read. A later entry with the same
    // name or id replaces the earlier one.
    int i = stream.readByte();

    for (int j = 0; j < i; j++) {
      Gear gear = new Gear(stream);

      byName.put(gear.name, gear);
      byId.put(new Integer(gear.id), gear);
    }
  }

  public static Gear findByName(String name)
  {
    return (Gear)MainMIDlet.getValueFromHashtable(byName, name);
  }

  public static Gear findById(int id)
  {
    // The int is boxed the same way readAll boxes ids when storing them, since Hashtable keys must
    // be objects and a lookup matches on Integer equality.
    return (Gear)MainMIDlet.getValueFromHashtable(byId, new Integer(id));
  }

  private Gear(DataInputStream stream)
  {
    try
    {
      // The id is read as a signed byte, so stored values from 128 to 255 come back negative.
      byte id = stream.readByte();
      String name = stream.readUTF();
      String description = "";
      // This short ends up in the inherited amount field through init.
      int value = stream.readShort();

      // The stream order is fixed: bytes 0, 1, 2, 4, 5, 16 to 19 and 6, then shorts 8 and 9, then
      // bytes 10 and 13 to 15. Slots 3, 7, 11 and 12 are always 0. Hero reads 1 as the level
      // requirement, 2 as the weapon kind, 4 as the job mask and 5 as the slot type.
      int[] array = new int[20];

      array[0] = stream.readByte();
      array[1] = stream.readByte();
      array[2] = stream.readByte();
      array[3] = 0;
      array[4] = stream.readByte();
      array[5] = stream.readByte();
      array[16] = stream.readByte();
      array[17] = stream.readByte();
      array[18] = stream.readByte();
      array[19] = stream.readByte();

      array[6] = stream.readByte();
      array[7] = 0;
      array[8] = stream.readShort();
      array[9] = stream.readShort();
      array[10] = stream.readByte();
      array[11] = 0;
      array[12] = 0;
      array[13] = stream.readByte();
      array[14] = stream.readByte();
      array[15] = stream.readByte();
      int iconIndex = stream.readShort();

      init(id, name, description, value, array, iconIndex);
    }
    catch (Exception e)
    {
      // If any read throws, init is skipped and the fields keep their defaults, with attributes
      // left null.
      MainMIDlet.debugCatch(e);
    }
  }

  private void init(int id, String name, String description, int value, int[] attributes, int indexImgItems)
  {
    this.id = id;
    this.name = name;
    this.description = description;
    this.amount = value;
    this.attributes = attributes;
    this.icon = ResourceLoader.loadModIcon(indexImgItems);
  }

  public final int getAttr(int key)
  {
    return this.attributes[key];
  }

  public final int[] getBonuses()
  {
    // Indices 0..13 hold attributes[6..19]. Hero.sumBonus indexes this array with key - 4.
    int[] bonuses = new int[bonusAttrIds.length + 2];

    // attributes has 20 slots and the result has 14, so i runs from 0 to 13 and fills every slot;
    // for example, bonuses[2] takes attributes[8].
    for (int i = 0; i + 6 < this.attributes.length; i++)
    {
      bonuses[i] = this.attributes[(i + 6)];
    }
    return bonuses;
  }

  public final void draw(Graphics g, int x, int y)
  {
    // The image at systemImages[9] is drawn first so that the icon paints over it.
    g.drawImage(ResourceLoader.systemImages[9], x + 15, y + 15, Graphics.TOP | Graphics.LEFT);

    if (this.icon != null) {
      g.drawImage(this.icon, x + 32, y + 38, Graphics.VCENTER | Graphics.HCENTER);
    }

    StringBuffer stringBuffer = new StringBuffer().append(this.name).append("  ");

    stringBuffer.append(getAttr(1)).append("级");

    int i0 = getAttr(2);
    stringBuffer.append(MainMIDlet.STRING_WEAPON_TYPE[i0]).append("\n");

    i0 = getAttr(5);
    // The slot type is 1-based here, hence the - 1.
    stringBuffer.append(MainMIDlet.STRING_OWNER_POS[i0 - 1]).append("  ");

    i0 = getAttr(4);

    // When the mask equals getAllByNum(2), both genders are listed; otherwise a mask of 1 gives 女,
    // a mask of 2 gives 男, and a mask with neither bit adds nothing.
    if (i0 == MainMIDlet.getAllByNum(2))
      stringBuffer.append(genderNames[0]).append(",").append(genderNames[1]);
    else {
      // Bit 0 of the mask pairs with Hero job 2 and bit 1 with job 1, through the (2 - job) test
      // in fitsClass.
      if ((i0 >> 0 & 0x1) == 1)
        stringBuffer.append(genderNames[1]);
      else if ((i0 >> 1 & 0x1) == 1) {
        stringBuffer.append(genderNames[0]);
      }
    }

    stringBuffer.append("  ");

    // The range is shown only when slot 8 is nonzero; with 12 in slot 8 and 20 in slot 9 the text
    // reads 攻击12-20.
    i0 = getAttr(8);
    if (i0 != 0) {
      stringBuffer.append("攻击").append(i0).append("-").append(getAttr(9)).append("  ");
    }

    // Each bonusAttrIds entry pairs with the attrNames entry at the same index. Zero values are
    // skipped, and negative values print their magnitude, so 5 in slot 6 reads 生命加5 and -3 reads
    // 生命减3.
    for (int i = 0; i < 12; i++) {
      int i1 = getAttr(bonusAttrIds[i]);

      if (i1 != 0) {
        if (i1 > 0)
          stringBuffer.append(attrNames[i]).append("加").append(i1).append("  ");
        else
          stringBuffer.append(attrNames[i]).append("减").append(-i1).append("  ");
      }
    }

    // The constructor always sets description to the empty string, so this adds nothing for loaded
    // gear.
    stringBuffer.append(this.description);

    // The label is rebuilt on every draw, so it always reflects the current attributes.
    this.label = new TextArea(stringBuffer.toString(), MainMIDlet.FONT_SMALL, 186, 120);

    // The text sits to the right of the icon, 52 pixels in from x, inside a 186 by 120 area.
    this.label.setPosition(x + 52, y + 7);

    this.label.color = 14330368;
    this.label.paint(g);
  }
}
