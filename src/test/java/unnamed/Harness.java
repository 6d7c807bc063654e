package unnamed;

import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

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
					return game().state == -1;
				}
			});
			press(SOFT_LEFT);
		}
		if (game().state >= 3) {
			press(SOFT_RIGHT); // a title screen left open by an earlier test
		}
		waitFor("the main menu", 10000, new Check() {
			public boolean ok() {
				return game().state == 1 && GameScreen2.isMenuReady(GameScreen2.menuItems);
			}
		});
		return game();
	}

	static void press(int code) {
		game().keyPressed(code);
		game().keyReleased(code);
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
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
