/*
 * Drives the in-game menu, its item, stats, skill and task lists, and the system page's save,
 * load, settings and main-menu entries by key presses only. One game is carried from test to test
 * in name order. Helpers read the scene's subState (the open page) and the RoleSprite's list
 * fields and cursor by reflection; page opens a page from walking, and close backs out with
 * SOFT_RIGHT. f_ records a text snapshot and a copy of Scene.globals, changes the game, then
 * checks that both loading paths bring back exactly that snapshot and copy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (five pages), save, load and continue. One game runs through the tests in name
 * order: the errands of map 7 (村长's letter, the chest, 铁匠) are walked and talked as a player does.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuAndSaveTest {
	private static RoleSprite role() {
		return game().activeHero;
	}

	private static Hero me() {
		return role().getPlayer();
	}

	private static int sub() {
		return ((Integer) get(scene(), "subState")).intValue();
	}

	private static int count(Item it) {
		return Hero.pool.countOf(it);
	}

	/**
	 * Every wait in this class shares a 20-second limit.
	 */
	private static void until(String what, Check c) {
		waitFor(what, 20000, c);
	}

	/** Walks one tile; a blocked step (the patrol) is retried. */
	private static void step(int key) {
		final int x = role().stage.posX, y = role().stage.posY;
		// Each of up to five tries holds the key until the tile changes or 2 s pass, then waits
		// for the hero to stop. An AssertionError follows if no try moved him.
		for (int tries = 0; tries < 5; tries++) {
			game().keyPressed(key);
			long end = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < end && role().stage.posX == x && role().stage.posY == y) {
				sleep(20);
			}
			game().keyReleased(key);
			until("the step to end", new Check() {
				public boolean ok() {
					return role().stage.moving == 0;
				}
			});
			sleep(100);
			if (role().stage.posX != x || role().stage.posY != y) {
				return;
			}
		}
		throw new AssertionError("no step from " + x + "," + y);
	}

	private static void walk(int key, int n) {
		for (int i = 0; i < n; i++) {
			step(key);
		}
	}

	/** Faces an NPC and talks; every option offered is answered with its first choice (left). */
	private static void talk(int key) {
		// The key is held until a script starts, so the NPC is faced and spoken to.
		game().keyPressed(key);
		until("the talk", new Check() {
			public boolean ok() {
				return sceneState() == 0;
			}
		});
		game().keyReleased(key);
		until("the talk to end", new Check() {
			public boolean ok() {
				// Each poll confirms with SOFT_LEFT, and presses LEFT too if a script still runs,
				// so that any options prompt gets choice 1.
				if (sceneState() == 0 || scene().tipShown) {
					press(SOFT_LEFT);
					if (sceneState() == 0) {
						press(LEFT);
					}
				}
				return sceneState() == 1 && !scene().tipShown;
			}
		});
	}

	/** Opens page n of the menu from walking. */
	private static void page(int n) {
		// Opening the selector starts on entry 1, as test a shows, so n-1 RIGHT presses reach
		// entry n and the scene's subState then equals n.
		press(SOFT_LEFT);
		assertEquals(2, sceneState());
		for (int i = 1; i < n; i++) {
			press(RIGHT);
		}
		press(SOFT_LEFT);
		assertEquals(n, sub());
	}

	private static void tip(String text) {
		assertTrue(scene().tipShown);
		assertEquals(text, scene().tipBox.text);
		press(SOFT_LEFT);
		assertFalse(scene().tipShown);
	}

	private static void close() {
		// At most four SOFT_RIGHT presses are used; the scene must then be walking.
		for (int i = 0; i < 4 && sceneState() == 2; i++) {
			press(SOFT_RIGHT);
		}
		assertEquals(1, sceneState());
	}

	@Test
	public void a_menuBarOpensWrapsAndClosesAndEmptyListsShowTheirTips() {
		newGame();
		noEncounters();
		press(SOFT_LEFT);
		assertEquals(2, sceneState());
		assertEquals(0, sub());
		assertEquals(1, get(scene(), "selectedIndex"));
		// The selector wraps both ways: LEFT from 1 goes to 5, and two RIGHT presses from 5 give
		// 1, then 2.
		press(LEFT);
		assertEquals(5, get(scene(), "selectedIndex"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, get(scene(), "selectedIndex"));
		press(SOFT_RIGHT);
		assertEquals(1, sceneState());
		// a new hero carries nothing, knows no skill and has no task
		page(2);
		tip("您的物品栏为空");
		close();
		page(3);
		tip("您的技能栏为空");
		close();
		page(4);
		tip("您的任务栏为空");
		close();
	}

	/** Moves the list cursor onto the item with the list's own keys. */
	private static void pick(Item it) {
		// Gear is looked up in equipItems and everything else in bagItems. Vector.elementAt throws
		// if the item is not in the list.
		Vector list = (Vector) get(role(), it instanceof Gear ? "equipItems" : "bagItems");
		int at = 0;
		while (((ItemEntry) list.elementAt(at)).item != it) {
			at++;
		}
		// A tab of -1 means two panes: UP brings the cursor to 0, LEFT or RIGHT picks the bag or
		// gear pane, and one DOWN per index follows. Otherwise the list is two columns wide, so
		// index 3, for example, takes one DOWN and then RIGHT.
		if (((Integer) get(role(), "tab")).intValue() == -1) {
			while (role().cursor > 0) {
				press(UP);
			}
			press(it instanceof Gear ? RIGHT : LEFT);
			for (int i = 0; i < at; i++) {
				press(DOWN);
			}
		} else {
			for (int i = 0; i < at / 2; i++) {
				press(DOWN);
			}
			if (at % 2 == 1) {
				press(RIGHT);
			}
		}
		assertSame(it, role().getSelectedItem());
	}

	/** Opens the action popup on the selected item and takes row 0 (使用/装备) or row 1 (丢弃). */
	private static void act(int row) {
		press(SOFT_LEFT);
		press(row == 0 ? UP : DOWN); // the popup keeps its last row
		press(SOFT_LEFT);
	}

	@Test
	public void b_itemsPageUsesDiscardsAndEquipsAndRefusesWhatTheCodeRefuses() {
		// precondition: the boss's 铁枪 (level 2) in the bag of a level-1 hero
		Gear spear = Gear.findByName("铁枪"), sword = Gear.findByName("木剑");
		Hero.pool.addItem(spear, 1);
		assertEquals(1, me().getAttr(0));
		page(2);
		assertEquals(1, role().inEquipPane); // an empty bag column starts the cursor on the gear
		assertSame(spear, role().getSelectedItem());
		act(0);
		tip("对不起，这件装备目前你还无法装备");
		assertSame(sword, me().equipment[4]);
		close();

		// Two steps right of (0,0) end beside 村长 at (3,0).
		walk(RIGHT, 2);
		talk(RIGHT); // 村长: the letter errand, 信件 into the bag
		walk(DOWN, 1);
		walk(LEFT, 2);
		walk(DOWN, 7);
		Consumable letter = Consumable.findByName("信件"), herb = Consumable.findByName("药草"), pill = Consumable.findByName("丹药");
		int herbs = count(herb);
		talk(DOWN); // %宝箱: 药草x2 丹药x1
		assertEquals(1, count(letter));
		assertEquals(herbs + 2, count(herb));
		assertTrue(count(pill) > 0);
		// Hp 40 lets the first herb show its 50 (to 90) and the second stop at the maximum.
		me().setAttr(2, 40); // precondition: wounds, as after a fight

		page(2);
		// the quest item stays
		pick(letter);
		act(1);
		tip("对不起，这是任务物品无法丢弃");
		assertEquals(1, count(letter));
		// 使用 heals 50, then up to the maximum, one herb each
		pick(herb);
		// For a consumable, the popup's first row reads 使用.
		assertEquals("使用", ((String[]) get(scene(), "menuItems"))[0]);
		act(0);
		assertEquals(90, me().getAttr(2));
		assertEquals(herbs + 1, count(herb));
		act(0);
		assertEquals(me().getAttr(4), me().getAttr(2));
		assertEquals(herbs, count(herb));
		// 丢弃 drops the whole stack
		pick(pill);
		act(1);
		assertEquals(0, count(pill));
		close();

		// From the chest's tile (0,8), five steps up, eight right and one down reach (8,4), beside
		// 铁匠 at (9,4).
		walk(UP, 5);
		walk(RIGHT, 8);
		walk(DOWN, 1);
		int level = me().getAttr(0);
		talk(RIGHT); // 铁匠 takes the letter: 100 gold, 铁盔, one level
		assertEquals(level + 1, me().getAttr(0));
		// 装备 wears the spear; the sword goes back into the bag
		page(2);
		pick(spear);
		act(0);
		assertSame(spear, me().equipment[4]);
		assertEquals(0, count(spear));
		assertEquals(1, count(sword));
		close();
	}

	@Test
	public void c_statsPageSpendsPointsAndEquipsAndUnequipsPerSlot() {
		int str = me().getAttr(14), agi = me().getAttr(15), points = me().getAttr(18);
		assertTrue(points >= 3); // the level from 铁匠
		page(1);
		assertEquals(0, role().menuMode);
		// The first SOFT_LEFT spends one point on attribute 14. DOWN moves the cursor to attribute
		// 15, which then takes every remaining point.
		press(SOFT_LEFT);
		press(DOWN);
		while (me().getAttr(18) > 0) {
			press(SOFT_LEFT);
		}
		assertEquals(str + 1, me().getAttr(14));
		assertEquals(agi + points - 1, me().getAttr(15));
		// with no points left the cursor is on the slots; the head slot: 装备 lists only head gear,
		// 卸下 puts it back into the bag
		assertEquals(1, role().menuMode);
		assertEquals(0, role().selectedIndex);
		Gear helmet = Gear.findByName("铁盔"), sword = Gear.findByName("木剑"), spear = Gear.findByName("铁枪");
		press(SOFT_LEFT);
		// An empty slot's popup has a single entry.
		assertEquals(1, ((String[]) get(scene(), "equipItems")).length);
		press(SOFT_LEFT);
		assertEquals(2, sub());
		Vector list = (Vector) get(role(), "equipItems");
		for (int i = 0; i < list.size(); i++) {
			// Every piece listed for the head slot must have attribute 5 equal to 1.
			assertEquals(1, ((Gear) ((ItemEntry) list.elementAt(i)).item).getAttr(5));
		}
		pick(helmet);
		act(0);
		assertEquals(1, sub());
		assertSame(helmet, me().equipment[0]);
		assertEquals(0, count(helmet));
		press(SOFT_LEFT);
		assertEquals("卸下", ((String[]) get(scene(), "equipItems"))[0]);
		press(SOFT_LEFT);
		assertNull(me().equipment[0]);
		assertEquals(1, count(helmet));
		// a popup left on its second entry (the weapon slot's 装备) opens on the first again, here
		// the empty head slot's only one
		press(DOWN);
		press(LEFT);
		press(SOFT_LEFT);
		press(DOWN);
		press(SOFT_RIGHT);
		press(RIGHT);
		press(UP);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		assertEquals(2, sub());
		press(SOFT_RIGHT);
		// the weapon slot: the sword replaces the spear, which goes back into the bag
		press(DOWN);
		press(LEFT);
		assertEquals(2, role().selectedIndex);
		press(SOFT_LEFT);
		press(DOWN);
		press(SOFT_LEFT);
		pick(sword);
		act(0);
		assertSame(sword, me().equipment[4]);
		assertEquals(1, count(spear));
		assertEquals(0, count(sword));
		close();
	}

	private static void pickSkill(Skill it) {
		// This uses the same two-column arithmetic as pick: row at/2, with RIGHT for an odd index.
		int at = me().skills.indexOf(it);
		for (int i = 0; i < at / 2; i++) {
			press(DOWN);
		}
		if (at % 2 == 1) {
			press(RIGHT);
		}
		assertSame(it, role().getSelectedSkill());
	}

	@Test
	public void d_skillsPageHealsWithAHealingSkillAndRefusesOthers() {
		Skill strike = Skill.findByName("破空斩"), heal = Skill.findByName("回春术");
		assertTrue(me().skills.contains(strike)); // learned at level 2
		int mana = me().getAttr(3);
		page(3);
		pickSkill(strike);
		// Outside battle, selecting 破空斩 shows a refusal tip and spends no mana.
		press(SOFT_LEFT);
		tip("对不起，现在你无法使用这个技能");
		assertEquals(mana, me().getAttr(3));
		close();
		// precondition: level 3 (the experience of some fights) teaches 回春术; then wounds
		if (me().getAttr(0) < 3) {
			// The total experience is raised to exactly 123*4 = 492; from 200, for example, 292 is
			// added.
			me().addAttr(1, 123 * 4 - me().getAttr(1));
		}
		me().setAttr(2, 30);
		mana = me().getAttr(3);
		page(3);
		pickSkill(heal);
		press(SOFT_LEFT);
		assertEquals(mana - heal.getManaCost(), me().getAttr(3));
		int hp = me().getAttr(2);
		// From 30, a plain heal gives 90. A critical roll adds 90 instead, capped at the lower of
		// 120 and attribute 4.
		assertTrue("hp " + hp, hp == 90 || hp == Math.min(120, me().getAttr(4))); // 60, or 90 on a critical roll
		close();
	}

	@Test
	public void e_tasksPageShowsTakenAndDoneTasksWithTheirText() {
		// From (8,4), one step up, seven left and one down reach (1,4), above 猎人 at (1,5).
		walk(UP, 1);
		walk(LEFT, 7);
		walk(DOWN, 1);
		talk(DOWN); // 猎人: 狩猎野狼 taken
		final Task wolves = Task.findByName("狩猎野狼"), letter = Task.findByName("送信");
		page(4);
		assertEquals(1, ((Vector) get(role(), "activeTaskList")).size());
		assertSame(wolves, ((Vector) get(role(), "activeTaskList")).elementAt(0));
		assertSame(letter, ((Vector) get(role(), "doneTaskList")).elementAt(0));
		// The detail text is polled, since it may fill in a moment after the page opens.
		until("the text of the taken task", new Check() {
			public boolean ok() {
				return role().detailText != null && wolves.description.equals(role().detailText.text);
			}
		});
		// RIGHT switches to the done list, which holds 送信.
		press(RIGHT);
		until("the text of the done task", new Check() {
			public boolean ok() {
				return letter.description.equals(role().detailText.text);
			}
		});
		close();
	}

	/** What a save must keep: map, tile, facing, bag, gold, both heroes, tasks. */
	private static String snapshot() {
		// Everything a restore must bring back goes into one comparable string: map name, tile,
		// facing and gold. Then follow every bag and gear entry with its count, both heroes' full
		// attribute arrays, all eight equipment slots and skills, and each task with its state.
		StringBuffer b = new StringBuffer(game().mapName + " " + role().stage.posX + "," + role().stage.posY + " dir " + role().stage.dir + " gold " + Hero.pool.gold);
		Vector[] bag = { Hero.pool.items, Hero.pool.equipments };
		for (int l = 0; l < 2; l++) {
			for (int i = 0; i < bag[l].size(); i++) {
				ItemEntry e = (ItemEntry) bag[l].elementAt(i);
				b.append(' ').append(e.item.name).append('x').append(e.count);
			}
		}
		for (int h = 0; h < 2; h++) {
			Hero p = game().heroes[h].getPlayer();
			b.append(" | ").append(p.name).append(Arrays.toString(p.attrs));
			for (int i = 0; i < 8; i++) {
				b.append(' ').append(p.equipment[i] == null ? "-" : p.equipment[i].name);
			}
			for (int i = 0; i < p.skills.size(); i++) {
				b.append(' ').append(((Skill) p.skills.elementAt(i)).name);
			}
		}
		for (int i = 0; i < Hero.tasks.size(); i++) {
			b.append(" task ").append(((Task) Hero.tasks.elementAt(i)).name).append(((Task) Hero.tasks.elementAt(i)).state);
		}
		return b.toString();
	}

	private static void systemPage(int entry) {
		page(5);
		choose(entry);
	}

	private static void choose(int entry) {
		waitFor("the system menu", 3000, new Check() {
			public boolean ok() {
				return GameBase.isMenuReady((String[]) get(scene(), "tabItems"));
			}
		});
		// The cursor is only moved down, so the entry must be at or below the current tabIndex.
		while (((Integer) get(scene(), "tabIndex")).intValue() < entry) {
			press(DOWN);
		}
		press(SOFT_LEFT);
	}

	private static void loaded(final Scene before) {
		waitFor("the saved map", 30000, new Check() {
			public boolean ok() {
				// A load must produce a different scene object than before, even for the same map,
				// with map loading finished and the scene walking.
				return scene() != null && scene() != before && ((Integer) get(game(), "mapState")).intValue() == 1 && sceneState() == 1;
			}
		});
		// The loaded scene is a new object, so encounters are cleared again on it.
		noEncounters();
	}

	@Test
	public void f_saveThenLoadAndContinueRestoreTheGame() {
		// without a save, 读取进度 is skipped
		page(5);
		assertFalse(game().canContinue);
		waitFor("the system menu", 3000, new Check() {
			public boolean ok() {
				return GameBase.isMenuReady((String[]) get(scene(), "tabItems"));
			}
		});
		// Without a save, one DOWN from entry 0 lands on 2, skipping 1.
		press(DOWN);
		assertEquals(2, get(scene(), "tabIndex"));
		press(UP);
		press(SOFT_LEFT); // 保存, back to the selector
		assertEquals(2, sceneState());
		assertEquals(0, sub());
		close();
		String saved = snapshot();
		// Globals are copied now, before the changes below, to be compared after each load.
		Hashtable vars = new Hashtable(Scene.globals);
		assertFalse(vars.isEmpty());

		// walk a tile and drop a piece of gear, then 读取进度
		step(LEFT);
		page(2);
		// On the gear shown first, the popup's second row drops it, so the snapshot must differ
		// from the saved one.
		press(SOFT_LEFT);
		press(DOWN);
		press(SOFT_LEFT);
		close();
		assertFalse(saved.equals(snapshot()));
		Scene before = scene();
		// With a save made, entry 1 is now offered and loads it.
		systemPage(1);
		loaded(before);
		assertEquals(saved, snapshot());
		assertEquals(vars, Scene.globals);

		// 设置 inside the game, then back to the system page
		step(UP);
		systemPage(2);
		// Settings open as subState 6 and return to the system page, 5, on SOFT_RIGHT.
		assertEquals(6, sub());
		waitFor("the settings", 3000, new Check() {
			public boolean ok() {
				return GameBase.isMenuReady(GameBase.menuItems);
			}
		});
		assertEquals(2, GameBase.menuItems.length);
		boolean vibrate = GameBase.vibrateEnabled;
		press(DOWN);
		press(SOFT_LEFT);
		// Confirming the second settings entry flips vibration.
		assertEquals(!vibrate, GameBase.vibrateEnabled);
		press(SOFT_RIGHT);
		assertEquals(5, sub());
		// 主菜单, then 继续征途 loads the same save
		choose(3);
		// The start-up has already run in this JVM, so toMainMenu only waits for the ready menu.
		toMainMenu();
		assertTrue(game().canContinue);
		press(DOWN);
		// With a save present, the second main-menu entry is 继续征途.
		assertEquals(1, GameBase.menuIndex);
		before = scene();
		press(FIRE);
		loaded(before);
		assertEquals(saved, snapshot());
		assertEquals(vars, Scene.globals);
	}
}
