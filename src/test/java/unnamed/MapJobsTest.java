/*
 * Plays map 7's scripted content in one game, with the tests run in name order so that the tile
 * where one test leaves the hero is the start of the next. step presses a direction until the
 * hero's screen target reaches the next tile's centre, then checks both pixel and tile
 * coordinates. bump pushes into a tile and expects either a script or nothing. Script output is
 * read from the scene's private speechBox and messages fields, and dismissAll and waitWalking
 * return the scene to walking before the next move.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The map jobs on the shipped data, played in order on one game: new game, walk, step trigger,
 * talk (村长, then 铁匠), merchant, warp to map 8 and back, options routing, the hunter's thanks
 * after his face effect, the patrolling guard.
 * Map 7 is (column,row). Precondition: no random encounters (battles are BattleTest's), so the
 * map's encounter monsters are cleared before each step.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

	@Test
	public void a_newGameScrollsTheIntroAndPlacesTheHeroOnMap7WithWoodenSwords() {
		toMainMenu();
		press(FIRE);
		waitFor("the intro to scroll", 6000, new Check() {
			public boolean ok() {
				TextArea intro = (TextArea) get(game(), "intro");
				return intro != null && intro.scrollOffset > 0;
			}
		});
		toMap7();
		assertEquals(200, ((Integer) get(game(), "mapLoadProgress")).intValue());
		assertEquals("7", game().mapName);
		assertEquals("清风村", scene().label);
		assertSame(game().heroes[0], game().activeHero); // onMapLoad's setCurRole(0)
		for (int i = 0; i < 2; i++)
			assertEquals("木剑", game().heroes[i].getPlayer().equipment[4].name);
		// A new game must start at tile (0,0).
		assertAt(0, 0);
		assertSame(hero(), scene().layout.focusSprite);
		assertEquals(new Integer(1), Scene.globals.get("7&scene")); // the welcome message ran once
	}

	@Test
	public void b_walkMovesTileByTileStopsAtTheEdgeAndRocksAndTheCameraFollows() {
		bump(UP, false); // map edge
		assertAt(0, 0);
		step(RIGHT);
		assertAt(1, 0);
		// The layout offset is 120 and 160 minus the hero's screen position. A hero drawn 16 px
		// right of that point, for example, gives an offset of 104.
		assertEquals(120 - hero().screenX, scene().layout.offsetX); // the camera keeps the hero centred
		assertEquals(160 - hero().screenY, scene().layout.offsetY);
		step(RIGHT);
		step(DOWN);
		step(DOWN);
		step(RIGHT);
		step(RIGHT);
		step(RIGHT);
		assertAt(5, 2);
		bump(RIGHT, false); // rock at (6,2)
		assertAt(5, 2);
	}

	@Test
	public void c_stepTriggerRunsOnStepOnceWithItsReward() {
		// From (5,2), one step left and three down reach (4,5), directly above the 石碑 at (4,6).
		step(LEFT);
		step(DOWN);
		step(DOWN);
		step(DOWN);
		int gold = Hero.pool.gold;
		bump(DOWN, true); // 石碑 at (4,6)
		assertEquals("石碑下压着一个钱袋！", message());
		dismissAll();
		assertAt(4, 5);
		assertEquals(gold + 50, Hero.pool.gold);
		// A second bump shows the stone's other text and no more gold, so the reward ran only
		// once.
		bump(DOWN, true);
		assertEquals("石碑：清风村。东北角的小路通往林间小屋。", message());
		dismissAll();
		assertEquals(gold + 50, Hero.pool.gold);
	}

	@Test
	public void d_talkToTheChiefSaysOptionsAndRunsOnOptions() {
		// From (4,5), four steps up and one left reach (3,1), facing 村长 at (3,0).
		step(UP);
		step(UP);
		step(UP);
		step(UP);
		step(LEFT);
		bump(UP, true); // 村长 at (3,0)
		assertAt(3, 1);
		assertEquals("村长:欢迎来到清风村，年轻人。", speech()); // from main.spt
		press(SOFT_LEFT);
		assertTrue(speech().startsWith("村长:能帮我给村东的铁匠送一封信吗？"));
		press(LEFT); // 左 = choice 1
		waitFor("the item message", 2000, new Check() {
			public boolean ok() {
				return message() != null;
			}
		});
		// The task is taken (state 1) as soon as the item message appears, before it is dismissed.
		assertEquals(1, Task.findByName("送信").state);
		press(SOFT_LEFT); // message dismissed, then moveView pans to the smith
		waitFor("the smith's Xsay", 5000, new Check() {
			public boolean ok() {
				return "铁匠:我就在这儿，村子东边！".equals(speech());
			}
		});
		// The camera pans so that the smith's tile at column 9, row 4 lands on the 120 px line.
		assertEquals(120 - TileMap.isoX(9, 4), scene().layout.targetX);
		press(SOFT_LEFT);
		waitWalking();
		assertSame(hero(), scene().layout.focusSprite);
		assertEquals(1, Hero.pool.countOf(Consumable.findByName("信件")));
		assertEquals(new Integer(1), Scene.globals.get("7&村长"));
		bump(UP, true); // RgetTaskState now reads 1
		assertEquals("村长:信送到了吗？铁匠就在村子东边。", speech());
		dismissAll();
	}

	@Test
	public void e_merchantBuysForThePriceAndSellsForAQuarter() {
		// Two steps right of (3,1) reach (5,1), below the merchant that openTrade bumps into.
		step(RIGHT);
		step(RIGHT);
		openTrade();
		Item herb = Consumable.findByName("药草");
		int gold = Hero.pool.gold, herbs = Hero.pool.countOf(herb);
		press(SOFT_LEFT); // 买
		assertSame(herb, shop().getSelectedItem());
		press(SOFT_LEFT);
		assertEquals(gold - 10, Hero.pool.gold);
		assertEquals(herbs + 1, Hero.pool.countOf(herb));
		press(SOFT_RIGHT);
		press(DOWN); // 卖
		press(SOFT_LEFT);
		select(game().activeHero, herb);
		press(SOFT_LEFT);
		// A sale pays the price shifted right by two: a 10-gold herb sells for 10 >> 2 = 2, so the
		// net change is -8.
		assertEquals(gold - 10 + (10 >> 2), Hero.pool.gold);
		assertEquals(herbs, Hero.pool.countOf(herb));
		leaveTrade();
	}

	@Test
	public void f_merchantRefusesWithoutEnoughGoldAndRefusesTheQuestItem() {
		// Trading moves no one, so this test starts again at (5,1).
		openTrade();
		press(SOFT_LEFT); // 买
		press(RIGHT); // the gear column
		Item spear = Gear.findByName("铁枪");
		select(shop(), spear);
		// The spear's amount is compared with gold here; it must exceed gold, so the refusal comes
		// from the gold check.
		assertTrue(Hero.pool.gold < spear.amount);
		int gold = Hero.pool.gold;
		press(SOFT_LEFT);
		assertTip("对不起，你的钱不够");
		assertEquals(gold, Hero.pool.gold);
		assertEquals(0, Hero.pool.countOf(Gear.findByName("铁枪")));
		press(SOFT_RIGHT);
		press(DOWN); // 卖
		press(SOFT_LEFT);
		select(game().activeHero, Consumable.findByName("信件"));
		press(SOFT_LEFT);
		assertTip("对不起，这个物品不能卖");
		assertEquals(gold, Hero.pool.gold);
		assertEquals(1, Hero.pool.countOf(Consumable.findByName("信件")));
		leaveTrade();
	}

	@Test
	public void g_talkToTheSmithTakesTheLetterGivesGoldGearAndALevel() {
		// From (5,1), three steps right and three down reach (8,4), beside 铁匠 at (9,4).
		step(RIGHT);
		step(RIGHT);
		step(RIGHT);
		step(DOWN);
		step(DOWN);
		step(DOWN);
		int gold = Hero.pool.gold, level = game().activeHero.getPlayer().getAttr(0);
		bump(RIGHT, true); // 铁匠 at (9,4)
		assertEquals("铁匠:这是村长的信？太好了，辛苦你了！", speech());
		boolean levelTip = false;
		// Up to 12 confirmations are pressed while the script runs or a tip shows; levelTip
		// records whether the level-up tip appeared along the way.
		for (int i = 0; i < 12 && (sceneState() == 0 || scene().tipShown); i++) {
			levelTip |= scene().tipShown;
			press(SOFT_LEFT);
			sleep(150);
		}
		waitWalking();
		assertTrue(levelTip);
		assertEquals(level + 1, game().activeHero.getPlayer().getAttr(0));
		assertEquals(gold + 100, Hero.pool.gold);
		assertEquals(1, Hero.pool.countOf(Gear.findByName("铁盔")));
		assertEquals(0, Hero.pool.countOf(Consumable.findByName("信件")));
		// State 3 is the state after the letter has been handed in.
		assertEquals(3, Task.findByName("送信").state);
	}

	@Test
	public void h_warpToMarker1OfMap8AndBackToMarker3OfMap7() {
		// From (8,4), four steps up reach (8,0), next to the warp at (9,0).
		step(UP);
		step(UP);
		step(UP);
		step(UP);
		assertAt(8, 0);
		warp(RIGHT, "8"); // the warp "8#1" at (9,0)
		assertEquals("林间小屋", scene().label);
		assertAt(1, 0);
		warp(LEFT, "7"); // the warp "7#3" at (0,0)
		assertAt(8, 0);
		assertEquals(0, ((Vector) get(scene(), "messages")).size()); // scene var kept: no welcome
	}

	@Test
	public void i_optionsAnswerRoutesTheChoiceToOnOptions() {
		// From (8,0), one step down, seven left and three down reach (1,4), above 猎人 at (1,5).
		step(DOWN);
		for (int i = 0; i < 7; i++)
			step(LEFT);
		step(DOWN);
		step(DOWN);
		step(DOWN);
		bump(DOWN, true); // 猎人 at (1,5)
		assertTrue(speech().startsWith("猎人:野狼伤了村里的羊"));
		press(RIGHT); // choice 2
		assertEquals("猎人:唉，那我再想想办法。", speech());
		dismissAll();
		// Choice 2 must leave the task untaken; the second bump and choice 1 then take it.
		assertEquals(0, Task.findByName("狩猎野狼").state);
		bump(DOWN, true);
		press(LEFT); // choice 1
		assertEquals("接受任务：狩猎野狼", message());
		assertEquals(1, Task.findByName("狩猎野狼").state);
		dismissAll();
	}

	@Test
	public void i_thenTheHunterThanksForThreeWolvesOnlyOnceHisFaceEffectIsOver() {
		Hero.countKill(ResourceLoader.findMonster("野狼"), 3); // precondition: three wolves killed
		bump(DOWN, true); // setRoleFace(0, 1000), then say
		// Right after the bump, the face effect must still be running while the thanks waits for
		// it.
		assertTrue(scene().effectTimer > 0);
		waitFor("the hunter's thanks", 5000, new Check() {
			public boolean ok() {
				return speech() != null;
			}
		});
		assertTrue("setRoleFace waits for its effect", scene().isEffectDone());
		assertEquals("猎人:干得好！这门回春术就教给你了。", speech());
		dismissAll();
		assertEquals(3, Task.findByName("狩猎野狼").state);
		assertTrue(game().activeHero.getPlayer().skills.contains(Skill.findByName("回春术")));
	}

	@Test
	public void j_talkingToThePatrollingGuardReturnsToWalking() {
		// Three steps right of (1,4) reach (4,4), one tile left of the guard's resting tile (5,4).
		step(RIGHT);
		step(RIGHT);
		step(RIGHT);
		assertAt(4, 4);
		final GameObject guard = scene().findNode("巡逻兵").stage;
		// The test waits for a full patrol cycle: the guard leaves (5,4), then stands still on it
		// again, so the bump meets him there.
		waitFor("the guard away from (5,4)", 10000, new Check() {
			public boolean ok() {
				return guard.posY > 4;
			}
		});
		waitFor("the guard back at (5,4), resting for a second", 10000, new Check() {
			public boolean ok() {
				return guard.posX == 5 && guard.posY == 4 && ((Actor) guard).moving == 0;
			}
		});
		bump(RIGHT, true);
		assertEquals("巡逻兵:我在巡逻，小心山贼。", speech());
		press(SOFT_LEFT);
		waitWalking();
		// After the talk, the guard must take up his patrol again.
		waitFor("the guard to patrol on", 8000, new Check() {
			public boolean ok() {
				return guard.posY > 4;
			}
		});
	}

	// ---- helpers ----

	private static GameObject hero() {
		return game().activeHero.stage;
	}

	private static void assertAt(int x, int y) {
		assertEquals("hero tile", x + "," + y, hero().posX + "," + hero().posY);
	}

	private static BattleActor shop() {
		// The merchant's trade list is the scene's private pendingTrade, read as a BattleActor.
		return (BattleActor) get(scene(), "pendingTrade");
	}

	private static String speech() {
		TextArea t = (TextArea) get(scene(), "speechBox");
		return t == null ? null : t.text;
	}

	private static String message() {
		Vector m = (Vector) get(scene(), "messages");
		// Only the first queued message is returned, trimmed; an empty queue gives null.
		return m.size() == 0 ? null : ((TextArea) m.elementAt(0)).text.trim();
	}

	private static void assertTip(String text) {
		assertTrue(scene().tipShown);
		assertEquals(text, scene().tipBox.text);
		press(SOFT_RIGHT); // any key only hides the tip
		assertFalse(scene().tipShown);
	}

	private static void waitWalking() {
		waitFor("walking", 5000, new Check() {
			public boolean ok() {
				// Walking here means four things: a GameScene, state 1, no focused node and no
				// tip.
				return scene() != null && sceneState() == 1 && scene().focusNode == null && !scene().tipShown;
			}
		});
	}

	/** Steps onto a warp, letting the key go as soon as the map changes, and waits for the new map. */
	private static void warp(int key, final String name) {
		// The key stays held only until the map name changes, polled every 2 ms, so it does not
		// carry into a step on the new map.
		game().keyPressed(key);
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !name.equals(game().mapName);)
			sleep(2);
		game().keyReleased(key);
		waitFor("map " + name, 20000, new Check() {
			public boolean ok() {
				return name.equals(game().mapName) && scene() != null && sceneState() == 1
						&& ((Integer) get(game(), "mapState")).intValue() == 1;
			}
		});
	}

	/** Confirms speech and messages until the script gives the scene back. */
	private static void dismissAll() {
		// After at most 10 confirmations, waitWalking fails the test if the script still holds the
		// scene.
		for (int i = 0; i < 10 && (sceneState() == 0 || scene().tipShown); i++)
			press(SOFT_LEFT);
		waitWalking();
	}

	/** Moves a trade list's cursor down to the item. */
	private static void select(BattleActor list, Item it) {
		// The cursor moves down at most 8 times; an item further away fails the assertSame.
		for (int i = 0; i < 8 && list.getSelectedItem() != it; i++)
			press(DOWN);
		assertSame(it, list.getSelectedItem());
	}

	private static void openTrade() {
		bump(UP, true); // 1-杂货商 at (5,0)
		assertEquals("杂货商:客官，看看我的货吧！", speech());
		press(SOFT_LEFT);
		waitFor("trade", 2000, new Check() {
			public boolean ok() {
				return sceneState() == 3;
			}
		});
	}

	private static void leaveTrade() {
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitWalking();
	}

	/** Walks one tile (16,8 px on the diamond grid). */
	private static void step(final int key) {
		noEncounters();
		final Actor h = (Actor) hero();
		// dc and dr are the column and row changes. A tile is 16 px across and 8 px down on the
		// diamond grid, so RIGHT moves +16,+8, DOWN -16,+8 and UP +16,-8.
		int dc = key == RIGHT ? 1 : key == LEFT ? -1 : 0, dr = key == DOWN ? 1 : key == UP ? -1 : 0;
		final int x = h.posX, y = h.posY, tx = h.screenX + (dc - dr) * 16, ty = h.screenY + (dc + dr) * 8;
		// Up to four tries, for when a release missed the frame and the hero stopped short of the
		// tile centre or overshot it.
		for (int tries = 0; tries < 4 && (h.screenX != tx || h.screenY != ty); tries++) {
			game().keyPressed(key);
			// polled finely: each 50 ms frame moves the target 4 px on, and the key must be up before
			// the frame after the one that reaches the next tile's centre
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
					&& (h.targetScreenX != tx || h.targetScreenY != ty) && game().currentScene instanceof GameScene;)
				sleep(2);
			game().keyReleased(key);
			waitFor("the step to end", 3000, new Check() {
				public boolean ok() {
					return h.screenX == h.targetScreenX && h.screenY == h.targetScreenY || !(game().currentScene instanceof GameScene);
				}
			});
			sleep(60);
		}
		// Both the pixel target and the tile must match. For example, RIGHT from (1,0) must end at
		// (2,0) and 16,8 px further on.
		assertEquals("a step " + key + " from " + x + "," + y, tx + "," + ty, h.screenX + "," + h.screenY);
		assertEquals(x + dc + "," + (y + dr), h.posX + "," + h.posY);
	}

	/** Holds a direction into an NPC, trigger or obstacle: expects a script (state 0) or nothing. */
	private static void bump(int key, boolean script) {
		int x = hero().posX, y = hero().posY;
		noEncounters();
		game().keyPressed(key);
		// The key is held for at most 20 polls of 50 ms, and released as soon as a script takes
		// the scene from walking.
		for (int i = 0; i < 20 && sceneState() == 1; i++)
			sleep(50);
		game().keyReleased(key);
		sleep(150);
		// Whichever is expected, the hero must not have moved and must be standing still.
		assertEquals(script ? 0 : 1, sceneState());
		assertEquals(x + "," + y, hero().posX + "," + hero().posY);
		assertEquals("standing", 0, ((Actor) hero()).moving); // no walking in place, no encounters
	}
}
