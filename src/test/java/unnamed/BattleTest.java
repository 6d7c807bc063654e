/*
 * Plays the game through key presses to check battles end to end: the scripted gameover, a lost
 * boss fight, random encounters with the wolf task, a won scripted fight and a death by poison.
 * Helpers read BattleScene fields by name through get. waitTurn is the point where the test syncs
 * with the game: fight, go and talk poll it and restart their loops whenever a new encounter
 * appears on the same step. Tests run in name order, and d and e reuse a running game when
 * game().state is 2.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs, played with keys from a new game on map 7: the script's gameover, losing to the
 * bandit chief, random encounters (with the wolf task), the scripted win, and the hero commands.
 * Battle keys: UP attack, LEFT items, RIGHT skills, DOWN escape, left soft key auto/confirm.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	private static RoleSprite hero() {
		return game().activeHero;
	}

	private static Hero me() {
		return hero().getPlayer();
	}

	/**
	 * Returns null whenever the current scene is not a battle, and callers use that to tell they
	 * are back on the map.
	 */
	private static BattleScene battle() {
		return game().currentScene instanceof BattleScene ? (BattleScene) game().currentScene : null;
	}

	private static int bstate() {
		return bstate(battle());
	}

	/**
	 * Returns false while there is no scene or hero, so the walking loops keep pressing through
	 * map changes.
	 */
	private static boolean at(int col, int row) {
		return scene() != null && hero() != null && hero().stage.posX == col && hero().stage.posY == row;
	}

	/**
	 * Joins the text of all popups so that assertions can search the rewards with indexOf.
	 */
	private static String popups() {
		String s = "";
		Vector v = battle().popups;
		for (int i = 0; i < v.size(); i++)
			s += ((TextArea) v.elementAt(i)).text;
		return s;
	}

	private static int bstate(BattleScene b) {
		return ((Integer) get(b, "state")).intValue();
	}

	/**
	 * Waits for the hero's command turn (1), the result (7), or the battle's end (-1). The map may
	 * start the next encounter on the step the hero was taking, so the battle is told by its object.
	 */
	private static int waitTurn() {
		// The battle is captured once, so a new encounter started on the same step is not taken
		// for this one.
		final BattleScene b = battle();
		waitFor("the hero's turn or the result", 30000, new Check() {
			public boolean ok() {
				// State 1 counts only when the active fighter is the hero. An enemy's turn keeps
				// the wait going.
				return battle() != b || bstate(b) == 7 || bstate(b) == 1 && get(b, "activeFighter") == hero();
			}
		});
		return battle() != b ? -1 : bstate(b);
	}

	/** Gives one command; with two enemies the target list opens and the first one is taken. */
	private static void command(int key) {
		press(key);
		// State 4 is the target list, opened when two enemies stand, and the left soft key picks
		// the first.
		if (battle() != null && bstate() == 4)
			press(SOFT_LEFT);
	}

	/** True when the result shows a win (the hero heads the queue). */
	private static boolean won() {
		return ((Vector) get(battle(), "turnQueue")).elementAt(0) == hero();
	}

	/** Attacks until the result shows, then confirms every popup; true when the hero won. */
	private static boolean fight() {
		final BattleScene b = battle();
		// At most 80 attacks. waitTurn returns 7 or -1 once the battle has a result or is gone,
		// which ends the loop.
		for (int t = 0; t < 80 && waitTurn() == 1; t++) {
			command(UP);
		}
		sleep(200);
		if (battle() != b)
			return true; // the hero escaped, or the last enemy fled
		// Read before the popups are confirmed, because won() reads the battle that leaving
		// replaces.
		boolean won = won();
		waitFor("the map or the main menu", 20000, new Check() {
			public boolean ok() {
				// ok() presses the key each time it is checked, so each poll confirms one more
				// popup.
				if (battle() == b)
					press(SOFT_LEFT); // the result's popups, then back to the map
				// State 1 is accepted too, so a lost fight that goes to the main menu also ends
				// the wait.
				return battle() != b || game().state == 1;
			}
		});
		return won;
	}

	/** Walks with the key until the hero stands on (col,row), fighting encounters; false if one was lost. */
	private static boolean go(int key, int col, int row) {
		// Takes up to 40 steps, with up to 5 fights in a row after each, so a chain of encounters
		// on one tile is cleared before the position is checked.
		for (int i = 0; i < 40 && !at(col, row); i++) {
			hold(key, 120);
			for (int k = 0; k < 5 && battle() != null; k++) // the next may come on the same step
				if (!fight())
					return false;
		}
		assertTrue("reached (" + col + "," + row + ")", at(col, row));
		return true;
	}

	private static void walk(int key, int col, int row) {
		assertTrue("lost an encounter on the way", go(key, col, row));
	}

	/** Walks into the NPC in the key's direction until its script runs. */
	private static void talk(int key) {
		// sceneState 0 means a script is talking, as the assertion below requires. Until then each
		// pass either finishes a battle or takes another step.
		for (int i = 0; i < 8 && (battle() != null || sceneState() != 0); i++) {
			if (battle() != null)
				assertTrue("lost an encounter on the way", fight());
			else
				hold(key, 150);
		}
		assertEquals("talking", 0, sceneState());
		sleep(300);
	}

	/** Confirms script speech and messages until the hero walks again. */
	private static void dismiss() {
		// Stops as soon as the scene leaves state 0, after at most 10 presses.
		for (int i = 0; i < 10 && scene() != null && sceneState() == 0; i++)
			press(SOFT_LEFT);
		sleep(200);
	}

	/** From (0,0) on a new game to (8,8), then a step down talks to 山贼头目 at (8,9). */
	private static void toBandit() {
		walk(DOWN, 0, 1);
		walk(RIGHT, 8, 1);
		walk(DOWN, 8, 8);
		talk(DOWN);
		dismiss();
		waitFor("the bandit battle", 10000, new Check() {
			public boolean ok() {
				return battle() != null;
			}
		});
	}

	@Test
	public void aGameoverCommandOfTheHermitShowsTheCredits() {
		newGame();
		walk(DOWN, 0, 1);
		walk(RIGHT, 8, 1);
		walk(UP, 8, 0);
		// Up to 5 tries, since an encounter may interrupt the walk to the warp before the map
		// changes.
		for (int i = 0; i < 5 && !"8".equals(game().mapName); i++)
			walk(RIGHT, 1, 0); // the warp "8#1" at (9,0) leads to (1,0) on map 8
		walk(DOWN, 1, 2);
		walk(RIGHT, 2, 2);
		talk(RIGHT); // 隐士 at (3,2)
		press(SOFT_LEFT); // his line
		sleep(300);
		press(UP); // option 3: 结束旅程 -> gameover()
		waitFor("the credits", 5000, new Check() {
			public boolean ok() {
				return game().state == 5;
			}
		});
		press(SOFT_RIGHT);
		toMainMenu();
	}

	@Test
	public void bLosingShowsGameOverOnTheGreyedSnapshotThenTheMainMenu() {
		newGame();
		toBandit();
		// The enemies are read from the battle to check that the foe is the chief.
		Monster[] ms = (Monster[]) get(battle(), "monsters");
		assertEquals("山贼头目", ms[0].name);
		// escaping from a grade-0 monster always fails, so the chief attacks (or poisons, or stuns) until
		// the hero falls; a stunned hero never gets a turn
		int hp = me().getAttr(2);
		// poison ticks at the start of each turn, also the one after the stunned chief skips his
		waitTurn();
		// The buff object is kept so its extra counter can be read after one turn.
		Effect poison = new Effect("中毒", 1, 100, 5, 3);
		me().addBuff(poison);
		((BattleActor) ((Vector) get(battle(), "fighters")).elementAt(0)).model.addBuff(new Effect("暂停", 1, 100, 1, 1));
		press(DOWN);
		waitTurn();
		assertEquals("poison left", 2, poison.extra);
		// Up to 100 turns. On each hero turn it checks for no stun buff, then tries to escape,
		// which must fail with escapeResult 0.
		for (int t = 0; t < 100 && waitTurn() == 1; t++) {
			Effect[] es = me().getBuffs();
			for (int k = 0; k < es.length; k++)
				assertFalse("a stunned hero skips the turn", es[k].name.equals("暂停"));
			press(DOWN);
			assertEquals("escape from grade 0", 0, battle().escapeResult);
		}
		// The hero lost health, the battle shows its result, and the queue does not start with the
		// hero.
		assertTrue(me().getAttr(2) < hp);
		assertEquals(7, bstate());
		assertFalse(won());
		// overlay holds the greyed snapshot shown with the result. The left soft key then leads to
		// the main menu, state 1.
		ImageHolder grey = (ImageHolder) get(battle(), "overlay");
		assertNotNull("the greyed snapshot", grey);
		press(SOFT_LEFT);
		waitFor("the main menu", 10000, new Check() {
			public boolean ok() {
				return game().state == 1;
			}
		});
	}

	/** A new game with 猎人's wolf task taken, the hero on row 3. */
	private static void takeWolfTask() {
		newGame();
		walk(DOWN, 0, 4);
		walk(RIGHT, 1, 4);
		talk(DOWN); // 猎人 at (1,5)
		press(LEFT); // 交给我
		dismiss();
		assertEquals(1, Task.findByName("狩猎野狼").state);
		walk(UP, 1, 3);
	}

	@Test
	public void cEncountersPlayTheBattleTrackTakeSkillsAndEscapesAndCountWolves() {
		takeWolfTask();
		Task wolves = Task.findByName("狩猎野狼");
		Skill slash = Skill.findByName("破空斩");
		int killed = 0, escaped = 0, cast = 0;
		// Runs at most 25 battles and stops early once an escape, a cast and a wolf kill have all
		// been seen.
		for (int b = 0; b < 25 && (killed == 0 || escaped == 0 || cast == 0); b++) {
			// walk to and fro on row 3 until a battle starts
			for (int i = 0; i < 100 && battle() == null; i++)
				hold(i % 2 == 0 ? RIGHT : LEFT, 250);
			// Position and experience before the fight, compared afterwards to tell a win from an
			// escape.
			int col = hero().stage.posX, row = hero().stage.posY, exp = me().getAttr(1);
			Monster[] ms = (Monster[]) get(battle(), "monsters");
			assertTrue(ms.length == 1 || ms.length == 2);
			int w = 0;
			for (int i = 0; i < ms.length; i++) {
				// Only these three monsters appear here, and w counts the wolves among them.
				assertTrue(ms[i].name, "野狼 毒蛇 野猪".indexOf(ms[i].name) >= 0);
				w += ms[i].name.equals("野狼") ? 1 : 0;
			}
			waitTurn();
			// Track 1 plays during the battle, and track 0 is expected again on the map
			// afterwards.
			assertEquals("battle track", 1, GameBase.currentTrack);
			// The skill is tried once, only after it has been learned and when it is the hero's
			// turn.
			if (cast == 0 && me().skills.contains(slash) && waitTurn() == 1) {
				// 破空斩 spends 10 mana and hurts the enemy
				int mp = me().getAttr(3);
				final BattleActor foe = (BattleActor) ((Vector) get(battle(), "fighters")).elementAt(0);
				final int foeHp = foe.model.getAttr(2);
				press(RIGHT);
				// RIGHT opens the skill choice with 破空斩 selected. command then confirms it and
				// picks the first target if asked.
				assertSame(slash, hero().getSelectedSkill());
				command(SOFT_LEFT);
				waitFor("the skill to land", 10000, new Check() {
					public boolean ok() {
						return foe.model.getAttr(2) < foeHp;
					}
				});
				assertEquals(mp - 10, me().getAttr(3));
				cast++;
			} else if (b % 2 == 1 && escaped == 0) {
				// a failed escape costs the turn; a good one leaves with no rewards
				for (int t = 0; t < 30 && waitTurn() == 1; t++) {
					press(DOWN);
				}
				// an escape shows its result until the map is back, which starts the map track
				final BattleScene left = battle();
				if (left != null && ((Vector) get(left, "escaped")).contains(hero()))
					waitFor("the map after the escape", 10000, new Check() {
						public boolean ok() {
							return battle() != left;
						}
					});
				// An escape is counted only when the battle is gone and experience is unchanged,
				// so a win is not taken for an escape.
				if (battle() != left && me().getAttr(1) == exp)
					escaped++;
				if (battle() != null && battle() != left)
					continue; // the next encounter came on the step the hero was taking
			}
			// Recorded before fight leaves the battle. Any entry in escaped means someone fled,
			// possibly an enemy.
			boolean fled = battle() != null && ((Vector) get(battle(), "escaped")).size() > 0;
			if (battle() != null && !fight()) {
				takeWolfTask(); // lost: the kills start again in a new game
				killed = 0;
				continue;
			}
			if (battle() != null)
				continue; // as above, with the kill left uncounted
			assertEquals("map track", 0, GameBase.currentTrack);
			// the step under way when the battle began may end on the next tile
			assertTrue("same map and place", "7".equals(game().mapName) && Math.abs(hero().stage.posX - col) + Math.abs(hero().stage.posY - row) <= 1);
			// a lone monster won gives experience only when killed; with two, one may have fled
			if (!fled && ms.length == 1 && me().getAttr(1) > exp)
				killed += w;
		}
		assertTrue("escaped, cast and killed a wolf within 25 battles", escaped > 0 && cast > 0 && killed > 0);
		// Killing counted wolves moves the task to state 4.
		assertEquals(4, wolves.state);
		// The total is at least the counted kills, because battles with two monsters or a fled
		// enemy may add uncounted ones.
		assertTrue(Hero.killCount("野狼") >= killed);
	}
	@Test
	public void dWinningTheScriptedBattleWithItemsAndAutoGivesRewardsAndRunsOnBattleOver() {
		boolean won = false;
		// Up to 3 games. A running game (state 2) left by the previous test is reused first, and a
		// lost game is retried.
		for (int game = 0; game < 3 && !won; game++) {
			if (game() == null || game().state != 2)
				newGame();
			final Consumable herb = Consumable.findByName("药草");
			// Walks to column 0, then down to (0,8) above the chest.
			if (!go(LEFT, 0, hero().stage.posY) || !go(DOWN, 0, 8))
				continue;
			int herbs = Hero.pool.countOf(herb);
			for (int i = 0; i < 8 && (battle() != null || sceneState() != 0); i++) {
				if (battle() != null)
					assertTrue("lost an encounter on the way", fight());
				herbs = Hero.pool.countOf(herb); // encounters may drop some
				hold(DOWN, 150); // into the chest at (0,9): 药草 x2, 丹药 x1
			}
			assertEquals("talking", 0, sceneState());
			sleep(300);
			dismiss();
			// The chest adds exactly 2 herbs to the count taken after the last fight.
			assertEquals(herbs + 2, Hero.pool.countOf(herb));
			if (!go(RIGHT, 8, 8))
				continue;
			// A snapshot taken before the chief's battle and compared with the rewards afterwards.
			int exp = me().getAttr(1), gold = Hero.pool.gold, lvl = me().getAttr(0);
			talk(DOWN);
			dismiss();
			assertEquals("山贼头目", ((Monster[]) get(battle(), "monsters"))[0].name);
			// attack, which the soft key repeats; a herb when weak, until the soft key finds none left
			int foeHp = 100, same = 0, last = 0;
			for (int t = 0; t < 60 && waitTurn() == 1; t++) {
				final int hp = me().getAttr(2), n = Hero.pool.countOf(herb);
				if (hp < 60 && n > 0) {
					press(LEFT); // the bag grid, two to a row
					// Example: index k = 3 in the grid is one DOWN (3 / 2) and one RIGHT (3 % 2)
					// from the first cell.
					int k = Hero.pool.items.indexOf(Hero.pool.getEntry(herb));
					for (int i = 0; i < k / 2; i++)
						press(DOWN);
					if (k % 2 == 1)
						press(RIGHT);
					press(SOFT_LEFT);
					waitFor("the herb used", 5000, new Check() {
						public boolean ok() {
							return Hero.pool.countOf(herb) == n - 1;
						}
					});
					// A herb restores 50, capped at attr 4.
					assertEquals("healed", Math.min(me().getAttr(4), hp + 50), me().getAttr(2));
					last = 4;
					continue;
				}
				// After a herb with none left, the soft key repeats the item command and shows the
				// empty-bag tip instead.
				if (last == 4 && n == 0) {
					press(SOFT_LEFT);
					assertEquals("对不起，你的物品已经使用完", ((TextArea) get(battle(), "tipBox")).text);
					press(SOFT_LEFT); // closes the tip
				}
				int h = ((Monster[]) get(battle(), "monsters"))[0].getAttr(2);
				same = h < foeHp ? 0 : same + 1;
				assertTrue("the repeated attack hits now and then", same < 8);
				foeHp = h;
				// The first attack uses UP, and later ones let the soft key repeat it.
				press(last == 2 ? SOFT_LEFT : UP);
				last = 2;
			}
			// On a loss, confirming leaves state 2, so the next pass starts a new game.
			if (!won()) {
				press(SOFT_LEFT); // game over: try a new game
				continue;
			}
			won = true;
			String text = popups();
			// The rewards must include experience, 80 gold and the 铁枪 drop. A level-up line must
			// match the levels gained, and 破空斩 must be learned when the hero started from level 1.
			assertTrue(text, text.indexOf("经验:") >= 0 && text.indexOf("金钱:80") >= 0 && text.indexOf("铁枪") >= 0);
			assertTrue(text, me().getAttr(0) == lvl || text.indexOf("升了" + (me().getAttr(0) - lvl) + "级") >= 0);
			assertTrue(text, lvl > 1 || text.indexOf("学会破空斩") >= 0);
			for (int i = 0; i < 5 && battle() != null; i++)
				press(SOFT_LEFT);
			// Up to 5 presses close the popups, and the hero must be back where the fight began.
			assertTrue("back on (8,8) of map 7", "7".equals(game().mapName) && at(8, 8));
			assertTrue(me().getAttr(0) >= 2 && me().getAttr(1) > exp);
			assertEquals(gold + 80, Hero.pool.gold);
			assertEquals(1, Hero.pool.countOf(Gear.findByName("铁枪")));
			assertEquals("onBattleOver shows its message", 0, sceneState());
			dismiss();
			// The scene variable named after the chief must read 1 once the battle is over.
			assertEquals(new Integer(1), scene().getVar("山贼头目"));
		}
		assertTrue("won within 3 games", won);
	}

	@Test
	public void eAnEnemyDeadOfPoisonCostsTheNextActorNoTurn() {
		if (game().state != 2 || scene() == null)
			newGame();
		// Sets full health first (attr 4 caps attr 2, as the herb check shows).
		me().setAttr(2, me().getAttr(4));
		// Two copies of the scene's first node serve as enemies, so the test needs no particular
		// map position.
		BattleActor[] foes = { scene().nodes[0].copy(), scene().nodes[0].copy() };
		game().startBattle(foes);
		// while the battle opens: the hero is stunned, the first enemy dies of its poison at its
		// turn's start, and the second enemy's harmless poison shows whether its turn came
		me().addBuff(new Effect("暂停", 1, 100, 1, 1));
		foes[0].model.setAttr(2, 1);
		foes[0].model.addBuff(new Effect("中毒", 1, 100, 100, 3));
		Effect poison = new Effect("中毒", 1, 100, 0, 3);
		foes[1].model.addBuff(poison);
		// the hero's turn, or the result when the second enemy fled on its turn
		int turn = waitTurn();
		boolean fled = ((Vector) get(battle(), "escaped")).contains(foes[1]);
		assertTrue(turn == 1 || fled);
		Vector fighters = (Vector) get(battle(), "fighters");
		// Only the second enemy remains, unless it fled and left none.
		assertEquals(fled ? 0 : 1, fighters.size());
		assertFalse(fighters.contains(foes[0]));
		// extra at 2 shows the second enemy's poison ticked once, so its turn came after the first
		// enemy died.
		assertEquals("the second enemy's turn", 2, poison.extra);
		// Finishes the battle so later runs start on the map.
		fight();
	}

}
