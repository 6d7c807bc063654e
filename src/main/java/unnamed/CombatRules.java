/*
 * Resolves one combat action at a time between Fighter objects and totals the rewards of a won
 * fight. resolveBasicAttack, resolveSkillAttack and applyItemEffects change the target's
 * attributes and buffs directly. Each returns a new seven-slot array: slot 0 holds the attr 2
 * change, slot 1 the attr 3 change, and slots 2 to 6 the values of effects whose names match
 * effectNames, in order. tickPoison fills slot 0 the same way once per turn, and isDead checks
 * attr 2. After a fight, calcTotalExperience, sumGold and rollDrops total the rewards from the
 * monster array. All randomness comes from MainMIDlet.nextInt.
 */
package unnamed;

import game.MainMIDlet;

// combat calculator
public final class CombatRules {

    /**
     * Order matters: an effect that matches effectNames[j] reports its value in result[j + 2], so
     * adding a name here makes every result array one slot longer.
     */
    private static final String[] effectNames = { "攻击+", "攻击%", "防御+", "防御%", "中毒" };

    /**
     * Deals one weapon hit from hero to enmy and reports it in result[0] as a negative number, or
     * leaves 0 when nothing lands. Roll p decides a critical hit. Otherwise a second roll q must
     * fall below hero attr 13 minus enmy attr 12 for a normal hit to land.
     */
    public static int[] resolveBasicAttack(Fighter hero, Fighter enmy) {
        int[] result = new int[effectNames.length + 2];
        int p = MainMIDlet.nextInt(10000);
        int minDamage = hero.getAttr(6),
                maxDamage = hero.getAttr(7),
                defense = enmy.getAttr(8),
                damage;
        // nextInt needs a positive bound, so an empty or inverted range uses minDamage.
        // nextInt(max - min) + min gives min to max-1: with 10 and 20 the damage is 10 to 19.
        if (maxDamage - minDamage > 0) {
            damage = MainMIDlet.nextInt(maxDamage - minDamage) + minDamage;
        } else {
            damage = minDamage;
        }
        int critRate = hero.getAttr(11), missRate = hero.getAttr(13) - enmy.getAttr(12);
        // p is out of 10000, so a crit rate of 250 gives a 2.5% chance.
        if (p < critRate) { // critical hit
            // A critical hit multiplies by 1.5 before defense is subtracted: damage 16 against
            // defense 5 gives 24 - 5 = 19, stored as -19. A hit that would deal zero or less still
            // takes 1.
            if (damage * 150 / 100 - defense > 0) {
                enmy.subAttr(2, damage * 150 / 100 - defense);
                result[0] = -(damage * 150 / 100 - defense);
            } else {
                enmy.subAttr(2, 1);
                result[0] = -1;
            }
        } else {
            int q;
            // A normal hit subtracts defense without the 1.5 factor and keeps the same 1-point
            // floor. If q is not below missRate, nothing changes and result[0] stays 0.
            if ((q = MainMIDlet.nextInt(10000)) < missRate) {
                if (damage - defense > 0) {
                    enmy.subAttr(2, damage - defense);
                    result[0] = -(damage - defense);
                } else {
                    enmy.subAttr(2, 1);
                    result[0] = -1;
                }
            }
        }
        return result;
    }

    /**
     * Applies a skill only when hero attr 3 reaches skill stat 5; it then pays the mana cost. Bits
     * of skill stat 4 pick up to three parts: bit 0 a DamageEffect in effects[0], bit 1 an
     * ItemTable in effects[1], bit 2 an AttackBonus in effects[2]. A set bit whose slot holds
     * another type throws ClassCastException. result[0] keeps whichever step wrote it last, and
     * damage is reported there as a positive number.
     */
    public static int[] resolveSkillAttack(Fighter hero, Skill skill, Fighter enmy) {
        int[] result = new int[effectNames.length + 2];
        if (hero.getAttr(3) >= skill.getStat(5)) {
            int j, p = MainMIDlet.nextInt(10000), d = 0,
                    enmyDef = enmy.getAttr(10),
                    damage0,
                    eflag, eflag_ = skill.getStat(4), i;
            hero.subAttr(3, skill.getManaCost()); // mana costs
            if ((eflag_ & 1) == 1) {
                DamageEffect w1 = (DamageEffect) skill.effects[0];
                // Base damage is hero attr 9 plus the effect's damage at the current Hero.combo.
                // The crit test reuses roll p drawn above.
                damage0 = hero.getAttr(9) + w1.damageAt(Hero.combo);
                if (p < hero.getAttr(11)) {
                    damage0 = damage0 * 150 / 100;
                }
                // Each 5 points of enmy attr 10 cut damage by one percent: damage 200 against
                // defense 50 gives 200 * 90 / 100 = 180.
                enmy.subAttr(2, damage0 * (100 - enmyDef / 5) / 100);
                result[0] = damage0 * (100 - enmyDef / 5) / 100;
            }
            // Shifts so that the next bit tested is bit 1 of stat 4.
            eflag = eflag_ >> 1;
            // Checked against the crit rate out of 10000 for every effect; each effect then takes
            // its own 0..99 roll against its flag.
            int q = MainMIDlet.nextInt(10000);
            if ((eflag & 1) == 1) {
                ItemTable items = (ItemTable) skill.effects[1];
                Effect[] es = items.getItems();
                for (i = 0; i < es.length; i++) {
                    // Type 1 effects are applied to enmy. Type 0 effects instead strip every enmy
                    // buff that has the same name.
                    if (es[i].type == 1) {
                        if (q < hero.getAttr(11)) {
                            // The chance test uses <=, so flag 30 passes on 31 of the 100 values,
                            // and a flag of 99 or more always passes.
                            if (MainMIDlet.nextInt(100) <= (es[i].flag)) {
                                // On a critical q the amount is (value + hero attr 9) * 1.5: value
                                // 40 with attr 9 of 20 gives 90. Attr 2 is then capped at attr 4,
                                // and attr 3 at attr 5.
                                if (es[i].name.equals("生命")) {
                                    enmy.addAttr(2, (es[i].value + hero.getAttr(9)) * 150 / 100);
                                    result[0] = ((es[i].value + hero.getAttr(9)) * 150 / 100);
                                    if (enmy.getAttr(2) > enmy.getAttr(4)) {
                                        enmy.setAttr(2, enmy.getAttr(4));
                                    }
                                } else if (es[i].name.equals("内力")) {
                                    enmy.addAttr(3, (es[i].value + hero.getAttr(9)) * 150 / 100);
                                    result[1] = ((es[i].value + hero.getAttr(9)) * 150 / 100);
                                    if (enmy.getAttr(3) > enmy.getAttr(5)) {
                                        enmy.setAttr(3, enmy.getAttr(5));
                                    }
                                } else {
                                    // Only names listed in effectNames are reported, but the
                                    // copied buff is added to enmy whatever its name.
                                    for (j = 0; j < effectNames.length; j++) {
                                        if (es[i].name.equals(effectNames[j])) {
                                            result[j + 2] = es[i].value;
                                            break;
                                        }
                                    }
                                    enmy.addBuff(es[i].copy());
                                }
                            }
                        } else {
                            // Same handling as the critical branch, without the 1.5 factor.
                            if (MainMIDlet.nextInt(100) <= (es[i].flag)) {
                                if (es[i].name.equals("生命")) {
                                    enmy.addAttr(2, es[i].value + hero.getAttr(9));
                                    result[0] = (es[i].value + hero.getAttr(9));
                                    if (enmy.getAttr(2) > enmy.getAttr(4)) {
                                        enmy.setAttr(2, enmy.getAttr(4));
                                    }
                                } else if (es[i].name.equals("内力")) {
                                    enmy.addAttr(3, es[i].value + hero.getAttr(9));
                                    result[1] = (es[i].value + hero.getAttr(9));
                                    if (enmy.getAttr(3) > enmy.getAttr(5)) {
                                        enmy.setAttr(3, enmy.getAttr(5));
                                    }
                                } else {
                                    for (j = 0; j < effectNames.length; j++) {
                                        if (es[i].name.equals(effectNames[j])) {
                                            result[j + 2] = es[i].value;
                                            break;
                                        }
                                    }
                                    enmy.addBuff(es[i].copy());
                                }
                            }
                        }
                    } else if (es[i].type == 0) {
                        Effect[] buffs = enmy.getBuffs();
                        for (j = 0; j < buffs.length; j++) {
                            if (buffs[j].name.equals(es[i].name)) {
                                enmy.removeBuff(buffs[j]);
                            }
                        }
                    }
                }
            }
            // Bit 2 of stat 4 selects the AttackBonus part, which gets a fresh crit roll q.
            eflag = eflag >> 1;
            q = MainMIDlet.nextInt(10000);
            if ((eflag & 1) == 1) {
                AttackBonus af1 = (AttackBonus) skill.effects[2];
                // AttackBonus derives both damage and crit rate from hero. The crit and defense
                // math then matches the bit 0 step.
                int damage2 = af1.calcDamage(hero),
                        _critRate = af1.calcCritRate(hero);
                if (q < _critRate) { // critical hit
                    damage2 = damage2 * 150 / 100;
                }
                enmy.subAttr(2, damage2 * (100 - enmyDef / 5) / 100);
                result[0] = damage2 * (100 - enmyDef / 5) / 100;
            }
        }
        // This check sits outside the mana test, so hero gets the copied effect whenever stat 3 is
        // positive.
        if (skill.getStat(3) > 0) { // stun
            hero.addBuff(new Effect("暂停", 1, 100, 1, 1).copy());
        }
        return result;
    }

    // applies an item's effects to a fighter
    public static int[] applyItemEffects(Consumable item, Fighter enmy) {
        int[] result = new int[effectNames.length + 2];
        // An item with no effects is kept and nothing happens. Otherwise one unit must be removed
        // from Hero.pool before any effect applies, and a failed removal also returns all zeros.
        if (item.effects.size() != 0
                && Hero.pool.removeItem(item, 1)) {
            Effect[] effects = item.getEffects();
            for (int i = 0, j, len = effects.length; i < len; i++) {
                // Item values apply as given, with no roll, crit or attr 9 bonus. Attr 2 and attr
                // 3 are capped at attr 4 and attr 5, as for skills.
                if (effects[i].type == 1) {
                    if (effects[i].name.equals("生命")) {
                        enmy.addAttr(2, effects[i].value);
                        result[0] = effects[i].value;
                        if (enmy.getAttr(2) > enmy.getAttr(4)) {
                            enmy.setAttr(2, enmy.getAttr(4));
                        }
                    } else if (effects[i].name.equals("内力")) {
                        enmy.addAttr(3, effects[i].value);
                        result[1] = effects[i].value;
                        if (enmy.getAttr(3) > enmy.getAttr(5)) {
                            enmy.setAttr(3, enmy.getAttr(5));
                        }
                    } else {
                        // Unlike with skills, the buff is added only when its name is in
                        // effectNames; other type 1 names are skipped.
                        for (j = 0; j < effectNames.length; j++) {
                            if (effects[i].name.equals(effectNames[j])) {
                                result[j + 2] = effects[i].value;
                                enmy.addBuff(effects[i].copy());
                                break;
                            }
                        }
                    }
                } else if (item.getEffects()[i].type == 0) {
                    Effect[] buffs = enmy.getBuffs();
                    for (j = 0; j < buffs.length; j++) {
                        if (buffs[j].name.equals(effects[i].name)) {
                            enmy.removeBuff(buffs[j]);
                        }
                    }
                }
            }
        }
        return result;
    }

    // the following handles interaction with a group of monsters, calculate drops etc.

    private static int calcExperience(Hero hero, Monster monster) {
        // Experience for one monster is (monster attr 1 + bonus), scaled by a percentage that
        // depends on the attr 0 gap. bonus ranges from 15 to 24.
        int bonus = 15 + MainMIDlet.nextInt(10);
        int p;
        // A gap of up to 2 either way gives 100%, and up to 5 gives 85 to 94%. The third test is
        // signed: hero 12 against monster 5 (gap 7) gives 50 to 74%, and so does any monster more
        // than 5 above the hero. Only a hero more than 9 above the monster gets 10 to 14%.
        if (Math.abs(hero.getAttr(0) - monster.getAttr(0)) <= 2) {
            p = 100;
        } else if (Math.abs(hero.getAttr(0) - monster.getAttr(0)) <= 5) {
            p = 85 + MainMIDlet.nextInt(10);
        } else if (hero.getAttr(0) - monster.getAttr(0) <= 9) {
            p = 50 + MainMIDlet.nextInt(25);
        } else {
            p = 10 + MainMIDlet.nextInt(5);
        }
        // Example: attr 1 of 40, a bonus of 20 and p of 60 give 60 * 60 / 100 = 36. Integer
        // division rounds down.
        return (monster.getAttr(1) + bonus) * p / 100;
    }

    /**
     * Each monster gets its own random bonus and percentage. An empty array gives 0.
     */
    public static int calcTotalExperience(Hero hero, Monster[] monsters) {
        int i, d = 0;
        for (i = 0; i < monsters.length; i++) {
            d += calcExperience(hero, monsters[i]);
        }
        return d;
    }

    /**
     * Gold is the sum of each monster's attr 14. An empty array gives 0.
     */
    public static int sumGold(Monster[] monsters) {
        int i, sum = 0;
        for (i = 0; i < monsters.length; i++) {
            sum += monsters[i].getAttr(14);
        }
        return sum;
    }

    /**
     * A grade 0 monster gets two separate 5% rolls, each giving an item tiered by attr0. Each
     * loot item then drops with a chance of lootChances[j] percent. lootChances and loot must line
     * up by index. An exception stops that monster's remaining loot, and the next monster is
     * still rolled.
     */
    public static Inventory rollDrops(Monster[] monsters) {
        Inventory drops = new Inventory();
        int i, j, p;
        for (i = 0; i < monsters.length; i++) {
            p = MainMIDlet.nextInt(100);
            // Both rolls are drawn for every monster, whatever its grade; only grade 0 can receive
            // these items.
            if (monsters[i].grade == 0 && p < 5) {
                if (monsters[i].getAttr(0) < 5) {
                    drops.addItem(Consumable.findByName("药草"), 1);
                } else if (monsters[i].getAttr(0) < 10) {
                    drops.addItem(Consumable.findByName("膏药"), 1);
                } else if (monsters[i].getAttr(0) < 20) {
                    drops.addItem(Consumable.findByName("金疮药"), 1);
                } else {
                    drops.addItem(Consumable.findByName("补血散"), 1);
                }
            }
            p = MainMIDlet.nextInt(100);
            if (monsters[i].grade == 0 && p < 5) {
                if (monsters[i].getAttr(0) < 10) {
                    drops.addItem(Consumable.findByName("丹药"), 1);
                } else if (monsters[i].getAttr(0) < 20) {
                    drops.addItem(Consumable.findByName("活络丹"), 1);
                } else {
                    drops.addItem(Consumable.findByName("回气散"), 1);
                }
            }
            try {
                for (j = 0; j < monsters[i].lootChances.length; j++) {
                    p = MainMIDlet.nextInt(100);
                    if (p < monsters[i].lootChances[j]) {
                        // A rolled entry is added only if its amount is nonzero or Hero.isTaskItem
                        // accepts it. Either way, exactly one unit goes into drops.
                        if ((((Item) monsters[i].loot.elementAt(j)).amount != 0)
                                || Hero.isTaskItem((Item) monsters[i].loot.elementAt(j))) {
                            drops.addItem((Item) monsters[i].loot.elementAt(j), 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drops;
    }

    /**
     * A fighter counts as dead once attr 2 reaches zero or below.
     */
    public static boolean isDead(Fighter target) {
        if (target.getAttr(2) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs one turn of buff upkeep on fgtr. A type 1 中毒 buff takes value percent of the current
     * attr 2, so 10 on 200 removes 20. Every other buff except 暂停 loses one from extra. Any buff
     * whose extra is then zero or less is removed, including a 中毒 buff of another type, which is
     * not counted down.
     */
    public static int[] tickPoison(Fighter fgtr) {
        int[] result = new int[effectNames.length + 2];
        Effect[] buffs = fgtr.getBuffs();
        for (int i = 0; i < buffs.length; i++) {
            if (buffs[i].name.equals("中毒")) {
                if (buffs[i].type == 1) {
                    buffs[i].extra--;
                    fgtr.subAttr(2, fgtr.getAttr(2) * buffs[i].value / 100);
                    result[0] = fgtr.getAttr(2) * buffs[i].value / 100 * -1;
                }
            } else if (!buffs[i].name.equals("暂停")) {
                buffs[i].extra--;
            }
            if (buffs[i].extra <= 0) {
                fgtr.removeBuff(buffs[i]);
            }
        }
        return result;
    }

}
