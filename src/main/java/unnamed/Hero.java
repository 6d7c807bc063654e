/*
 * Models the player character on top of Fighter: stored stats in attrs, learned skills, eight
 * equipment slots and a task list. getAttr turns the raw attrs values into effective stats by
 * adding the four base stats (indices 14 to 17), summed gear bonuses and buffs. addAttr routes
 * experience changes so that gaining a level calls refreshState, which refills health and mana,
 * grants points and learns new skills. Equipping and unequipping move items between the equipment
 * array and the static pool inventory. The task list and pool are static, so every Hero instance
 * shares them.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Enumeration;
import java.util.Vector;

public final class Hero extends Fighter
{
  /**
   * Labels in the same index order as attrs: 0 level, 1 experience, 2/3 current health and inner
   * power, 4/5 their maxima, 6/7 min/max attack, 8 defense, 9 damage, 10 resistance, 11 crit, 12
   * dodge, 13 hit, 14 to 17 strength, agility, constitution and inner skill, 18 unspent points.
   */
  public static final String[] ATTR_NAMES = { "等级", "经验", "生命", "内力", "最大生命", "最大内力", "最小攻击力", "最大攻击力", "防御", "伤害", "抗性", "必杀率", "闪躲率", "命中率", "力量", "敏捷", "体质", "内功", "分配点" };
  /**
   * Rate entries (11 to 13) are compared with rolls of 0 to 9999, so the crit value 200 means a 2%
   * chance.
   */
  public static final int[] DEFAULT_ATTRS = { 1, 0, 115, 115, 100, 100, 1, 1, 1, 0, 0, 200, 500, 0, 1, 1, 1, 1, 0 };
  public int job;
  public int side;
  public static Vector tasks = new Vector();

  /**
   * Slot 4 holds the weapon. equip maps gear types to slots as follows: 1 goes to 0, 2 to 1, 5 to
   * 2, 3 to 3, 6 and 7 to 4, 8 to 5 or 7, and 4 to 6.
   */
  public Gear[] equipment = new Gear[8];
  public static Inventory pool = new Inventory();

  /**
   * Raised by refreshState for each level step that meets the next threshold of the first special
   * skill.
   */
  public static int combo = 0;
  // base hit rate per weapon kind
  private static final int[] WEAPON_HIT_BASE = { 8500, 8000, 8000, 8200, 8400, 8500, 8600, 9000, 8700, 8000, 8800, 8800, 8800, 8500, 8000 };
  private static final String[] SPECIAL_SKILLS = { "烈火符", "螳螂拳" };

  public Hero(int id, String name, int job, int side)
  {
    this.id = id;

    this.name = name;
    this.job = job;
    this.side = side;

    // Each hero gets its own copy, so changes never reach the shared defaults.
    attrs = new int[DEFAULT_ATTRS.length];

    System.arraycopy(DEFAULT_ATTRS, 0, attrs, 0, DEFAULT_ATTRS.length);
  }

  public static void registerTask(Task task)
  {
    if (!tasks.contains(task))
      tasks.addElement(task);
  }

  public final Vector getUsableSkills()
  {
    // Returns null when nothing is learned, but an empty Vector when skills exist and none fit the
    // current weapon, so callers must handle both.
    if (skills.size() == 0) return null;

    Vector vector = new Vector();

    int size = skills.size();
    for (int i = 0; i < size; i++) {
      if (canUse((Skill)skills.elementAt(i)))
        vector.addElement(skills.elementAt(i));
    }
    return vector;
  }

  public final boolean addSkill(Skill skill)
  {
    // Bit (3 - side) of stat 2 marks which sides may learn the skill. For example, side 1 tests
    // bit 2.
    if ((skill.getStat(2) >> 3 - side & 1) == 1) {
      if (skills.contains(skill)) return false;

      skills.addElement(skill);
      return true;
    }

    return false;
  }

  public final void removeSkill(Skill skill)
  {
    skills.removeElement(skill);
  }

  public final int getWeaponKind()
  {
    // With no weapon equipped, the hero counts as weapon kind 5.
    if (equipment[4] == null) return 5;

    return equipment[4].getAttr(2);
  }

  private boolean canUse(Skill skill)
  {
    // Bit (14 - weapon kind) of stat 1 allows the skill. Kind 0 tests bit 14, and unarmed (kind 5)
    // tests bit 9.
    if ((skill.getStat(1) >> 14 - getWeaponKind() & 1) == 1)
      return true;
    else
      return false;
  }

  public final boolean meetsRequirements(Skill skill)
  {
    // Checks the weapon fit, enough current inner power for the cost, and a required level (stat
    // 0) no higher than the hero's level.
    if ((canUse(skill)) && (getAttr(3) >= skill.getManaCost()) && (skill.getStat(0) <= getAttr(0)))
      return true;
    else
      return false;
  }

  /**
   * Returns null unless the requirements hold and bit 1 of stat 4 is set. Otherwise it returns {0,
   * health gained, mana gained, 0}, with the amounts taken before clamping.
   */
  public final int[] rollSkillEffects(Skill skill, Fighter fighter)
  {
    int[] ints = new int[4];
    int p = MainMIDlet.nextInt(100);
    if (meetsRequirements(skill)) {
      if ((skill.getStat(4) >> 1 & 0x1) == 1) {
        Effect[] effects = ((ItemTable) skill.effects[1]).getItems();
        int k = 0; for (int m = effects.length; k < m; k++) {
          // The 0-99 roll is compared with each effect's flag as a percent chance. After a
          // success, p holds the 0-9999 crit roll, and later effects compare their flags with that
          // value.
          if (p < effects[k].flag) { p = MainMIDlet.nextInt(10000);

            if (effects[k].name.equals("生命")) {
              if (p < getAttr(11)) {
                // A crit gives 150%, so a value of 40 restores 60. The result is then capped at
                // the target's maximum.
                fighter.addAttr(2, effects[k].value * 150 / 100);
                ints[1] = (effects[k].value * 150 / 100);
                if (fighter.getAttr(2) > fighter.getAttr(4)) {
                  fighter.setAttr(2, fighter.getAttr(4));
                }
              }
              else {
                fighter.addAttr(2, effects[k].value);
                ints[1] = effects[k].value;
                if (fighter.getAttr(2) > fighter.getAttr(4))
                  fighter.setAttr(2, fighter.getAttr(4));
              }
            }
            else if (effects[k].name.equals("内力")) {
              if (p < getAttr(11)) {
                fighter.addAttr(3, effects[k].value * 150 / 100);
                ints[2] = (effects[k].value * 150 / 100);
                if (fighter.getAttr(3) > fighter.getAttr(5)) {
                  fighter.setAttr(3, fighter.getAttr(5));
                }
              }
              else {
                fighter.addAttr(3, effects[k].value);
                ints[2] = effects[k].value;
                if (fighter.getAttr(3) > fighter.getAttr(5)) {
                  fighter.setAttr(3, fighter.getAttr(5));
                }
              }
            }
          }
        }

        // The cost is paid whenever the effect table is used, even if no effect triggered.
        subAttr(3, skill.getManaCost());

        return ints;
      }

      return null;
    }
    return null;
  }

  public static void useConsumable(Consumable item, Hero hero)
  {
    // Nothing is consumed when the item has no effects.
    if (item.effects == null) {
      return;
    }

    Effect[] effects = item.getEffects();
    int i = effects.length;
    while (true) { i--; if (i < 0) break;
      // Type 1 effects restore health or inner power, capped at the maximum. Type 0 effects remove
      // every buff with the same name.
      if (effects[i].type == 1) {
        if (effects[i].name.equals("生命")) {
          hero.addAttr(2, effects[i].value);

          if (hero.getAttr(2) > hero.getAttr(4))
            hero.setAttr(2, hero.getAttr(4));
        }
        else if (effects[i].name.equals("内力")) {
          hero.addAttr(3, effects[i].value);

          if (hero.getAttr(3) > hero.getAttr(5)) {
            hero.setAttr(3, hero.getAttr(5));
          }
        }
      }
      else if (effects[i].type == 0)
      {
        Effect[] buffs = hero.getBuffs();
        int n = buffs.length;
        while (true) { n--; if (n < 0) break;
          if (buffs[n].name.equals(effects[i].name))
            hero.removeBuff(buffs[n]);
        }
      }
    }

    // Exactly one unit is taken from the shared pool after all effects apply.
    pool.removeItem(item, 1);
  }

  public final Gear getEquipmentAt(int slot)
  {
    return equipment[slot];
  }

  public final boolean unequip(int slot)
  {
    if (getEquipmentAt(slot) == null) {
      return false;
    }
    // The removed gear goes back into the shared pool.
    pool.addItem(getEquipmentAt(slot), 1);

    equipment[slot] = null;
    return true;
  }

  public final int getAttr(int key)
  {
    int i;
    switch (key) {
    case 0:
      // Level is floor(sqrt(exp / 123)) + 1. For example, exp 492 gives 492 / 123 = 4, sqrt 2,
      // level 3.
      i = getAttr(1) / 123;
      return integerSqrt(i) + 1;
    case 2:
      // Reading current health also clamps the stored value into the range 0 to max as a side
      // effect, then falls through to return attrs[2].
      if (attrs[2] > getAttr(4)) {
        setAttr(2, getAttr(4));
        break;
      }
      if (attrs[2] < 0) {
        setAttr(2, 0);
      }
      break;
    case 3:
      if (attrs[3] > getAttr(5)) {
        setAttr(3, getAttr(5));
        break;
      }
      if (attrs[3] < 0) {
        setAttr(3, 0);
      }
      break;
    case 4:
      // The default is 100 + constitution 1 × 15 = 115. Any total below 115 is raised to 115.
      i = attrs[4] + getAttr(16) * 15 + sumBonus(key);
      if (i < 115)
        return 115;
      return i;
    case 5:
      i = attrs[5] + getAttr(17) * 10 + sumBonus(key);
      if (i < 115)
        return 115;
      return i;
    case 6:
    case 7:
      // Max attack adds strength/2 and min attack adds agility/3. Totals below 1 are treated as 1
      // before the flat buff is added and the sum is scaled by the percent buff over 100.
      i = key == 7 ? attrs[key] + getAttr(14) / 2 + sumBonus(key) : attrs[key] + getAttr(15) / 3 + sumBonus(key);
      if (i >= 1) {
        return (i + getBuffValue("攻击+")) * getBuffValue("攻击%") / 100;
      }

      return (1 + getBuffValue("攻击+")) * getBuffValue("攻击%") / 100;
    case 8:
      i = attrs[8] + sumBonus(key);
      return (i + getBuffValue("防御+")) * getBuffValue("防御%") / 100;
    case 9:
      i = attrs[9] + getAttr(17) + sumBonus(key);
      if (i < 1)
        return 1;
      else
        return i;
    case 10:
      // Resistance gains constitution/5 and is clamped to the range 0 to 350.
      i = attrs[10] + getAttr(16) / 5 + sumBonus(key);
      if (i > 350)
        return 350;
      if (i < 0) {
        return 0;
      }
      return i;
    case 11:
    case 12:
      // Gear bonuses count ×100 here to match the 0-9999 scale. Default crit is 200 + 6 + 4 = 210,
      // and default dodge is 500 + 4 = 504.
      i = key == 12 ? attrs[key] + getAttr(15) * 4 + sumBonus(key) * 100
          : attrs[key] + getAttr(14) * 6 + getAttr(15) * 4 + sumBonus(key) * 100;
      // Crit is clamped to the range 200 to 7500, and dodge to 500 to 7500.
      if (i >= (key == 12 ? 500 : 200) && i <= 7500) {
        return i;
      }
      if (i > 7500) {
        return 7500;
      }
      return key == 12 ? 500 : 200;
    case 13:
      return attrs[13] + baseHitRate(equipment[4]) + sumBonus(key) * 100;
    case 14:
    case 15:
    case 16:
    case 17:
      i = attrs[key] + sumBonus(key);
      // Base stats never drop below 1, whatever the gear gives.
      return i >= 1 ? i : 1;
    }
    return attrs[key];
  }

  private boolean fitsLevel(Gear equip)
  {
    if (equip.getAttr(1) <= getAttr(0)) {
      return true;
    }
    return false;
  }

  private boolean fitsClass(Gear equip)
  {
    // Bit (2 - job) of gear attribute 4 marks which jobs may wear it.
    if ((equip.getAttr(4) >> 2 - job & 1) == 1)
      return true;
    else
      return false;
  }

  public final boolean canEquip(Gear equip)
  {
    if ((fitsLevel(equip)) && (fitsClass(equip))) return true;

    return false;
  }

  private void setEquipment(int slot, Gear equip)
  {
    if (getEquipmentAt(slot) == null)
    {
      equipment[slot] = equip;

      pool.removeItem(equip, 1);
    }
    else {
      // The old item returns to the pool before the new one leaves it, so a swap never loses an
      // item.
      pool.addItem(getEquipmentAt(slot), 1);
      equipment[slot] = equip;
      pool.removeItem(equip, 1);
    }
  }

  public final boolean equip(Gear equip)
  {
    if (!canEquip(equip)) {
      return false;
    }
    switch (equip.attributes[5]) {
    case 5:
      if (getEquipmentAt(4) == null)
      {
        setEquipment(2, equip);
        return true;
      }
      // A slot-2 item is refused while the weapon slot holds a type-7 item.
      if (getEquipmentAt(4).getAttr(5) == 7) {
        return false;
      }

      setEquipment(2, equip);
      return true;
    case 7:
      // A type-7 item is refused while slot 2 is occupied.
      if (getEquipmentAt(2) != null)
      {
        return false;
      }

      if (getEquipmentAt(4) != null)
      {
        pool.addItem(equipment[4], 1);

        equipment[4] = equip;
        pool.removeItem(equip, 1);
        return true;
      }

      if (getEquipmentAt(4) == null)
      {
        equipment[4] = equip;
        pool.removeItem(equip, 1);
        return true;
      }

      break;
    case 6:
      setEquipment(4, equip);
      return true;
    case 2:
      setEquipment(1, equip);
      return true;
    case 1:
      setEquipment(0, equip);
      return true;
    case 8:
      // Type 8 fills slot 5 first and then slot 7. When both are full, it replaces the item in
      // slot 5.
      if (getEquipmentAt(5) == null)
      {
        equipment[5] = equip;
        pool.removeItem(equip, 1);
        return true;
      }
      if (getEquipmentAt(7) == null)
      {
        equipment[7] = equip;
        pool.removeItem(equip, 1);
        return true;
      }

      pool.addItem(equipment[5], 1);

      equipment[5] = equip;
      pool.removeItem(equip, 1);
      return true;
    case 3:
      setEquipment(3, equip);
      return true;
    case 4:
      setEquipment(6, equip);
      return true;
    }
    return false;
  }

  // sum of the bonus for this attribute over all equipped items
  private int sumBonus(int key)
  {
    // Gear bonus arrays start at attribute 4, so only keys 4 and up may be passed here.
    int i = 0;
    int j = 8;
    while (true) { j--; if (j < 0) break;
      if (equipment[j] != null)
        i += equipment[j].getBonuses()[(key - 4)];
    }
    return i;
  }

  private static int baseHitRate(Gear equip)
  {
    if (equip == null) {
      return WEAPON_HIT_BASE[0];
    }
    return WEAPON_HIT_BASE[equip.getAttr(2)];
  }

  // bitwise integer square root
  private static int integerSqrt(int n)
  {
    int i = 0;
    int j = 1073741824;
    // Digit-by-digit method that gives floor(sqrt(n)) for non-negative n. For example, 4 gives 2
    // and 8 gives 2.
    while (j > 0) {
      if (n >= i + j) {
        n -= i + j;
        i = (i >> 1) + j; } else {
        i >>= 1;
      }
      j >>= 2;
    }

    return i;
  }

  private void refreshState(int levelDiff)
  {
    // Gaining a level refills health and inner power to their new maxima and grants 3 unspent
    // points per level gained.
    setAttr(2, getAttr(4));
    setAttr(3, getAttr(5));

    addAttr(18, 3 * levelDiff);

    // The counter bounds the enumeration, so Skill.byId must not change size during this loop.
    int i = Skill.byId.size();
    Enumeration enumeration = Skill.byId.elements();

    while (true) { i--; if (i < 0) break;
      Skill skillDef = (Skill)enumeration.nextElement();

      if (skillDef.getStat(0) > getAttr(0)) {
        continue;
      }

      // An already known first special skill raises combo once its level threshold is reached:
      // combo 0 needs level 11 and combo 1 needs level 21. Both special skills are never
      // auto-learned, and addSkill still applies the side check to every other skill.
      if ((skills.contains(skillDef)) && (skillDef.name.equals(SPECIAL_SKILLS[0]))) {
        if (combo * 10 + 11 <= getAttr(0)) combo++;
      }
      else if ((!skillDef.name.equals(SPECIAL_SKILLS[1])) && 
        (!skillDef.name.equals(SPECIAL_SKILLS[0]))) addSkill(Skill.findByName(skillDef.name));
    }
  }

  public final void addAttr(int key, int value)
  {
    int j;
    switch (key) {
    case 16:
      // Raising constitution also adds the matching 15 per point to current health, and the point
      // itself is then stored below. Inner skill does the same with 10 mana per point.
      addAttr(2, value * 15);

      break;
    case 17:
      addAttr(3, value * 10);

      break;
    case 0:
      // The value is ignored, and exactly the experience for the next level is added. At level L
      // this is (2L - 1) × 123, which takes the exp of level 1 from 0 to 123.
      addAttr(1, (2 * getAttr(0) - 1) * 123);
      break;
    case 1:
      j = getAttr(0);
      attrs[1] += value;

      // Level is compared before and after the gain, so a multi-level jump calls refreshState once
      // with the full difference.
      if (j < getAttr(0))
      {
        refreshState(getAttr(0) - j);
      }
      return;
    }

    attrs[key] += value;
  }

  public static boolean isTaskItem(Item item)
  {
    int k = tasks.size();
    while (true) { k--; if (k < 0) break;
      Task task = (Task)tasks.elementAt(k);

      // Only tasks in state 1 count an item as needed.
      if (task.state == 1) {
        if ((item instanceof Consumable)) {
          // Kind 1 matches Consumable ids and kind 2 matches Gear ids, so the same id can
          // mean different items.
          if ((task.kind == 1) && (task.value == item.id))
            return true;
        }
        else if (((item instanceof Gear)) && (task.kind == 2) && (task.value == item.id)) {
          return true;
        }
      }
    }
    return false;
  }

  public static void countKill(Monster monster, int n)
  {
    int i = tasks.size();
    while (true) { i--; if (i < 0) break;
      Task task = (Task)tasks.elementAt(i);

      // Kill tasks (kind 3) in state 1 or 4 that match the monster id take the kill. Only the last
      // such task in the list receives it.
      if (((task.state == 1) || (task.state == 4)) && (task.kind == 3) && (task.value == monster.id)) {
        task.apply(monster, n);
        return;
      }
    }
  }

  public static int killCount(String monsterName)
  {
    int i = tasks.size();
    while (true) { i--; if (i < 0) break;
      Task task = (Task)tasks.elementAt(i);
      // Tasks without a target are skipped. The first match from the end of the list wins.
      if ((task.target != null) && (monsterName.equals(task.target.getOwner().name))) {
        return task.target.amount;
      }
    }
    // Returns 0 when no task targets the given monster name.
    return 0;
  }

  public static boolean containsId(int[] ids, Skill skillDef)
  {
    int i = ids.length;
    // Linear scan that compares only skillId.
    while (true) { i--; if (i < 0) break; if (ids[i] == skillDef.skillId)
        return true;
    }

    return false;
  }
}
