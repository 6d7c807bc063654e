/*
 * Holds static helpers for every emulator test: input goes only through the canvas's keyPressed
 * and keyReleased, and every condition is polled by waitFor until it holds or its time runs out.
 * toMainMenu must run first in each JVM, because it handles the one-time start-up that leaves
 * MainMIDlet.gcanvas set. newGame and toMap7 build on it to reach map 7, and get reads the game's
 * private fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import java.lang.reflect.Field;

/**
 * Drives the game that InEmulator runs (one game per test JVM: Surefire forks a JVM per test
 * class) through the canvas key events, as a player would. No lambdas: the MIDlet loader's
 * instrumentation (ASM 3) cannot read them. Key codes are the emulator's: arrows -1..-4, FIRE -5, soft keys -6 (left) and -7 (right).
 */
final class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean ok();
	}

	/**
	 * This flag is set on the first toMainMenu call and never reset. The logo and sound prompt are
	 * therefore handled once per JVM; later calls only return to the ready main menu.
	 */
	private static boolean started;

	private Harness() {
	}

	static GameScreen game() {
		return MainMIDlet.gcanvas;
	}

	/** Starts the MIDlet once, answers the sound prompt with yes and waits for the ready main menu. */
	static GameScreen toMainMenu() {
		if (!started) {
			started = true;
			waitFor("the logo", 20000, new Check() {
				public boolean ok() {
					return MainMIDlet.gcanvas != null && game().state == -3;
				}
			});
			press(FIRE);
			waitFor("the sound prompt after loading", 30000, new Check() {
				public boolean ok() {
					return game().state == -1 && !game().transitioning; // keys wait for the prompt's set-up
				}
			});
			press(SOFT_LEFT);
		}
		if (game().state >= 3) {
			press(SOFT_RIGHT); // a title screen left open by an earlier test
		}
		waitFor("the main menu", 10000, new Check() {
			public boolean ok() {
				return game().state == 1 && GameBase.isMenuReady(GameBase.menuItems);
			}
		});
		return game();
	}

	/** Starts a new game from the main menu and waits until the hero walks on map 7. */
	static GameScene newGame() {
		toMainMenu();
		press(FIRE);
		waitFor("the intro", 3000, new Check() {
			public boolean ok() {
				return game().state == 2;
			}
		});
		return toMap7();
	}

	/** From the intro: skips its text and the welcome message, and waits until the hero walks on map 7. */
	static GameScene toMap7() {
		waitFor("map 7 with the hero walking", 30000, new Check() {
			public boolean ok() {
				if (scene() == null || sceneState() == 0) {
					press(SOFT_LEFT); // skips the intro text, then dismisses the welcome message
				}
				if (scene() == null || sceneState() != 1) {
					return false;
				}
				// the map shows walking a moment before onMapLoad's welcome message takes over
				sleep(500);
				return sceneState() == 1;
			}
		});
		return scene();
	}

	/**
	 * Precondition for the tests that walk errands: the current map spawns no random encounters
	 * (its encounter monsters are cleared), so none is lost or cuts a step short; battles are
	 * BattleTest's.
	 */
	static void noEncounters() {
		// The nodes belong to the scene shown now, so a newly loaded map needs this call again.
		scene().nodes = null;
	}

	static GameScene scene() {
		// This returns null while the screen is not a GameScene, such as the main menu or a map
		// load, and callers treat null as "not on a map yet".
		return game().currentScene instanceof GameScene ? (GameScene) game().currentScene : null;
	}

	/** GameScene's private state: 0 script running, 1 walking, 2 menu, 3 trade. */
	static int sceneState() {
		return ((Integer) get(game().currentScene, "state")).intValue();
	}

	/** Reads a field the game keeps private, such as a scene's state. */
	static Object get(Object o, String name) {
		// getDeclaredField sees only the fields of that exact class, so the search climbs the
		// superclass chain. The first class declaring the name wins, which means a subclass field
		// hides a superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		// The loop ends only after Object's superclass, null, has been reached.
		throw new RuntimeException("no field " + name);
	}

	static void press(int code) {
		game().keyPressed(code);
		game().keyReleased(code);
		// The pause gives the game's frame loop time to handle the key before the next press
		// arrives.
		sleep(120);
	}

	/** Holds a key for the given time, as walking reads the held-key state each frame. */
	static void hold(int code, long ms) {
		game().keyPressed(code);
		sleep(ms);
		game().keyReleased(code);
		sleep(100);
	}

	static void waitFor(String what, long ms, Check check) {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			// The deadline is tested only after a failed check. A check that already holds passes
			// even with ms 0.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
