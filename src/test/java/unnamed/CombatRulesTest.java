/*
 * Checks CombatRules' battle formulas against the shipped monster, skill and item tables. Each
 * test calls a rule many times on the hero behind RoleSprite 0 and asserts bounds on the random
 * results: ranges over hundreds of rolls, not exact values. Each test first goes through
 * Harness.toMainMenu, since every lookup by name reads tables loaded during start-up. The return
 * value r[0] is read as a signed hp change: negative for damage, 0 for a miss, positive for a
 * heal.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle rules on the shipped tables, through Hero, Monster, CombatRules and BattleActor. */
@RunWith(InEmulator.class)
public class CombatRulesTest {
	private static Hero hero() {
		Harness.toMainMenu(); // the tables are loaded
		return new RoleSprite(0).getPlayer();
	}

	/**
	 * Scans the fighter's current buffs by name and returns true on the first match; an empty buff
	 * array gives false.
	 */
	private static boolean has(Fighter f, String buff) {
		Effect[] es = f.getBuffs();
		for (int i = 0; i < es.length; i++)
			if (es[i].name.equals(buff))
				return true;
		return false;
	}

	@Test
	public void attacksStayWithinDamageDodgeAndCritBounds() {
		Hero me = hero();
		Monster wolf = ResourceLoader.findMonster("野狼");
		// Damage bounds are each floored at 1. The low end is the wolf's attribute 6 minus the
		// hero's attribute 8, and the high end is 150% of attribute 7 minus the same. For example,
		// 10 and 14 against 3 give 7..18, since 14*150/100 = 21 and 21-3 = 18.
		int lo = Math.max(1, wolf.getAttr(6) - me.getAttr(8)), hi = Math.max(1, wolf.getAttr(7) * 150 / 100 - me.getAttr(8));
		int hits = 0, misses = 0;
		for (int i = 0; i < 400; i++) {
			// Every swing starts from the value of attribute 4, so the hp check below compares
			// against a fixed start and cannot be masked by hp running out.
			me.setAttr(2, me.getAttr(4));
			int[] r = CombatRules.resolveBasicAttack(wolf, me);
			assertEquals("hp falls by the shown damage", me.getAttr(4) + r[0], me.getAttr(2));
			if (r[0] == 0)
				misses++;
			else {
				hits++;
				assertTrue(r[0] + " within -" + hi + "..-" + lo, -r[0] >= lo && -r[0] <= hi);
			}
		}
		// Misses are only counted; at least one hit in 400 rolls is required.
		assertTrue(hits > 0);
		// a certain crit (rate 10000) deals 150% minus defense; no hit roll (rate 0) always misses
		wolf.setAttr(11, 10000);
		for (int i = 0; i < 50; i++) {
			int[] r = CombatRules.resolveBasicAttack(wolf, me);
			// With a certain crit, the low end becomes 150% of attribute 6 minus defense, while
			// the high end stays as before.
			assertTrue(-r[0] >= Math.max(1, wolf.getAttr(6) * 150 / 100 - me.getAttr(8)) && -r[0] <= hi);
		}
		wolf.setAttr(11, 0);
		wolf.setAttr(13, 0);
		for (int i = 0; i < 50; i++)
			assertEquals(0, CombatRules.resolveBasicAttack(wolf, me)[0]);
	}

	@Test
	public void critAndDodgeRatesKeepTheirFloorAndTheirCap() {
		Hero me = hero();
		me.setAttr(11, -100000);
		me.setAttr(12, -100000);
		assertEquals(200, me.getAttr(11));
		assertEquals(500, me.getAttr(12));
		me.setAttr(11, 100000);
		me.setAttr(12, 100000);
		assertEquals(7500, me.getAttr(11));
		assertEquals(7500, me.getAttr(12));
	}

	@Test
	public void everyEffectOfASkillCritsOnlyAtTheCastersCritRate() {
		Hero me = hero();
		Monster wolf = ResourceLoader.findMonster("野狼");
		Skill heal = Skill.findByName("回春术");
		Vector table = ((ItemTable) heal.effects[1]).items;
		table.addElement(new Effect("生命", 1, 100, 60, 0)); // a second heal after the first
		// The test looks for a rise in crits. On a plain roll the result is exactly 60 plus the
		// caster's attribute 9, and any other value is counted as a crit. At a 1% rate, fewer than
		// 10 of 100 casts may differ, so the appended second heal must not lift the cast above the
		// caster's rate.
		wolf.setAttr(11, 100); // 1%
		int crits = 0;
		for (int i = 0; i < 100; i++) {
			// The caster's mana is refilled before every cast, because a cast without enough mana
			// does nothing (see the mana test below).
			wolf.setAttr(3, 100);
			if (CombatRules.resolveSkillAttack(wolf, heal, me)[0] != 60 + wolf.getAttr(9))
				crits++;
		}
		// The extra entry is removed before the assertion, so a failure still leaves the shared
		// effect table as shipped.
		table.removeElementAt(1);
		assertTrue(crits + " crits in 100 casts at 1%", crits < 10);
	}

	@Test
	public void escapeNeverSucceedsAgainstGradeZeroAndSometimesOtherwise() {
		RoleSprite rs = new RoleSprite(0);
		hero();
		Monster[] boss = { ResourceLoader.findMonster("野狼"), ResourceLoader.findMonster("山贼头目") };
		Monster[] wolf = { ResourceLoader.findMonster("野狼") };
		BattleActor foe = new BattleActor("野狼", "野狼"); // an enemy fleeing
		int ok = 0, failed = 0, fled = 0;
		// Every attempt against the group with 山贼头目 must return 0 for both the hero and the
		// fleeing enemy. The wolf alone is then tried on both sides.
		for (int i = 0; i < 200; i++) {
			assertEquals(0, rs.tryEscape(boss));
			assertEquals(0, foe.tryEscape(boss));
			if (rs.tryEscape(wolf) == 1)
				ok++;
			else
				failed++;
			fled += foe.tryEscape(wolf);
		}
		// Of 200 tries, more than 40 successes and more than 60 failures means a rate between 20%
		// and 70%, around an expected 80 successes.
		assertTrue(ok > 40 && failed > 60); // 40% for the hero
		// The return values are summed, so each is 0 or 1; 10..80 of 200 surrounds the expected
		// 40.
		assertTrue(fled > 10 && fled < 80); // 20% for an enemy
	}

	@Test
	public void experienceFallsWithTheLevelGapAndALevelIsReachedAtItsThreshold() {
		Hero me = hero();
		Monster[] wolf = { ResourceLoader.findMonster("野狼") }; // level 1, exp 30
		for (int i = 0; i < 100; i++) {
			int e = CombatRules.calcTotalExperience(me, wolf);
			assertTrue(e + " at the same level", e >= 45 && e <= 54);
		}
		// Adding 122 leaves the hero one point short of the 123 threshold, so the level stays 1.
		me.addAttr(1, 122);
		assertEquals(1, me.getAttr(0));
		// Hp is dropped to 1 first, so the full heal on levelling up can be seen.
		me.setAttr(2, 1);
		me.addAttr(1, 1); // 123: level 2
		assertEquals(2, me.getAttr(0));
		assertEquals("full heal", me.getAttr(4), me.getAttr(2));
		assertEquals("3 points", 3, me.getAttr(18));
		assertTrue("learns 破空斩", me.skills.contains(Skill.findByName("破空斩")));
		// The total becomes 123*16 = 1968, which reaches level 5; the scaled bounds are then
		// 45*85/100 = 38 and 54*94/100 = 50.
		me.addAttr(1, 123 * 16 - 123); // level 5: gap 4
		assertEquals(5, me.getAttr(0));
		for (int i = 0; i < 100; i++) {
			int e = CombatRules.calcTotalExperience(me, wolf);
			assertTrue(e + " at gap 4", e >= 45 * 85 / 100 && e <= 54 * 94 / 100);
		}
		// The total becomes 12300, for level 11; the bounds shrink to 4..7.
		me.addAttr(1, 123 * 100 - 123 * 16); // level 11: gap 10
		for (int i = 0; i < 100; i++) {
			int e = CombatRules.calcTotalExperience(me, wolf);
			assertTrue(e + " at gap 10", e >= 45 * 10 / 100 && e <= 54 * 14 / 100);
		}
	}

	@Test
	public void skillsSpendManaAndPoisonTicksOncePerTurnForThreeTurns() {
		Hero me = hero();
		Monster wolf = ResourceLoader.findMonster("野狼");
		Skill slash = Skill.findByName("破空斩");
		int mp = me.getAttr(3), hp = wolf.getAttr(2);
		CombatRules.resolveSkillAttack(me, slash, wolf);
		assertEquals(mp - 10, me.getAttr(3));
		assertTrue(wolf.getAttr(2) < hp);
		// With 9 mana, one below 破空斩's cost of 10, neither mana nor the wolf's hp may change.
		me.setAttr(3, 9); // not enough mana: nothing happens
		hp = wolf.getAttr(2);
		CombatRules.resolveSkillAttack(me, slash, wolf);
		assertEquals(9, me.getAttr(3));
		assertEquals(hp, wolf.getAttr(2));
		// the chief's 迷魂毒 poisons in 70% of casts; the poison then takes 5% a turn for 3 turns
		Monster boss = ResourceLoader.findMonster("山贼头目");
		Skill venom = (Skill) boss.skills.elementAt(0);
		// Up to 50 casts, each from full boss mana and with the hero's buffs cleared, so a failed
		// roll leaves nothing behind. At 70% per cast, 50 straight failures do not happen in
		// practice.
		for (int i = 0; i < 50 && !has(me, "中毒"); i++) {
			boss.setAttr(3, boss.getAttr(5));
			me.buffs.removeAllElements();
			CombatRules.resolveSkillAttack(boss, venom, me);
		}
		assertTrue(has(me, "中毒"));
		for (int t = 0; t < 3; t++) {
			// Hp is reset to 100 before each tick, so 5% is exactly 5 and every turn must end at
			// 95.
			me.setAttr(2, 100);
			assertTrue(has(me, "中毒"));
			int[] r = CombatRules.tickPoison(me);
			assertEquals(95, me.getAttr(2));
			assertTrue(r[0] < 0);
		}
		assertFalse(has(me, "中毒"));
		// the antidote cures the poison of whom it is used on
		Hero.pool.addItem(Consumable.findByName("解毒散"), 1);
		me.addBuff(new Effect("中毒", 1, 100, 5, 3));
		CombatRules.applyItemEffects(Consumable.findByName("解毒散"), me);
		assertFalse(has(me, "中毒"));
	}

	@Test
	public void anItemUsedOnAnEnemyTakesEffectAndTheActionEnds() {
		Hero me = hero();
		Consumable herb = Consumable.findByName("药草");
		Hero.pool.addItem(herb, 1);
		BattleActor foe = new BattleActor("野狼", "野狼");
		foe.model = ResourceLoader.findMonster("野狼");
		foe.model.setAttr(2, 1);
		foe.startAction(me, herb);
		for (int i = 0; i < 6; i++)
			foe.update();
		assertEquals(0, foe.moveTargetX);
		assertEquals(40, foe.model.getAttr(2));
		assertEquals(0, Hero.pool.countOf(herb));
	}
}
