/*
 * Each test walks from the main menu into one screen and back, sharing one running game. Names run
 * in alphabetical order, so the music test, which expects volume 80, runs before the settings
 * test, which leaves the volume and vibration changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.MainMIDlet;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The main menu's screens: settings, help, about, continue, music and pause. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest {
	/**
	 * Index 1 is skipped without a save, so entry 2 is one DOWN from 0; the FIRE press is handled
	 * asynchronously, hence the wait for the screen's state.
	 */
	private static GameScreen open(int entry, final int state) {
		final GameScreen game = Harness.toMainMenu();
		while (GameBase.menuIndex < entry) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		Harness.waitFor("state " + state, 3000, new Harness.Check() {
			public boolean ok() {
				return game.state == state;
			}
		});
		return game;
	}

	/**
	 * SOFT_RIGHT leaves the screen, and toMainMenu waits until the menu is back.
	 */
	private static void back() {
		Harness.press(Harness.SOFT_RIGHT);
		Harness.toMainMenu();
	}

	@Test
	public void settingsToggleVibrationAndKeepTheVolumeWithin0To100() {
		open(2, 3);
		Harness.waitFor("the settings menu", 3000, new Harness.Check() {
			public boolean ok() {
				return GameBase.isMenuReady(GameBase.menuItems);
			}
		});
		assertEquals(2, GameBase.menuItems.length);
		assertEquals(80, GameBase.volume); // the sound prompt's yes
		// Volume moves in steps of 10 and the label shows volume/10: 80 becomes 90, shown as 9,
		// and two more presses stop at 100, shown as 10.
		Harness.press(Harness.RIGHT);
		assertEquals("声音:9", GameBase.menuItems[0]);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.RIGHT);
		assertEquals(100, GameBase.volume);
		assertEquals("声音:10", GameBase.menuItems[0]);
		for (int i = 0; i < 11; i++) { // one more than needed
			Harness.press(Harness.LEFT);
		}
		assertEquals("声音:0", GameBase.menuItems[0]);
		assertTrue(GameBase.player.getState() != Player.STARTED); // music off
		Harness.press(Harness.RIGHT);
		assertEquals("声音:1", GameBase.menuItems[0]);
		assertEquals(Player.STARTED, GameBase.player.getState()); // again

		Harness.press(Harness.DOWN);
		boolean vibrate = GameBase.vibrateEnabled;
		// SOFT_LEFT flips vibration on the second entry, and its label follows the new value.
		Harness.press(Harness.SOFT_LEFT);
		assertEquals(!vibrate, GameBase.vibrateEnabled);
		assertEquals(vibrate ? "震动:关" : "震动:开", GameBase.menuItems[1]);
		back();
	}

	@Test
	public void helpScrollsAndPagesWithinOneToThree() {
		final GameScreen game = open(3, 4);
		assertEquals(1, game.helpPage);
		// the text scrolls by itself within its bounds (not at all when it fits) and up by key
		Harness.waitFor("page 1 to scroll to its end", 10000, new Harness.Check() {
			public boolean ok() {
				return game.helpPanel.isAtEnd();
			}
		});
		int end = game.helpPanel.scrollOffset;
		// At its end the offset is how far the content overflows: 300 high in a 200 panel gives
		// 100, and 0 when it fits.
		assertEquals(Math.max(0, game.helpPanel.contentHeight - game.helpPanel.height), end);
		Harness.hold(Harness.UP, 300);
		assertTrue(game.helpPanel.scrollOffset <= end);
		// Pages stay within 1 to 3: LEFT on page 1 does nothing, and RIGHT presses give 2, 3, then
		// 3.
		Harness.press(Harness.LEFT);
		assertEquals(1, game.helpPage);
		for (int page = 2; page <= 4; page++) {
			Harness.press(Harness.RIGHT);
			assertEquals(Math.min(page, 3), game.helpPage);
		}
		back();
	}

	@Test
	public void aboutScrollsTheCreditsWithTheHeroesWalking() {
		final GameScreen game = open(4, 5);
		assertEquals(1, game.leftSprite.moving);
		assertEquals(1, game.rightSprite.moving);
		Harness.waitFor("the credits to scroll", 5000, new Harness.Check() {
			public boolean ok() {
				return game.introPanel.scrollOffset > 0;
			}
		});
		back();
	}

	@Test
	public void continueIsSkippedWithoutASave() {
		GameScreen game = Harness.toMainMenu();
		assertFalse(game.canContinue);
		Harness.press(Harness.DOWN);
		assertEquals(2, GameBase.menuIndex);
		Harness.press(Harness.UP);
		assertEquals(0, GameBase.menuIndex);
	}

	@Test
	public void aMenuTrackPlaysAndPausingTheMidletStopsAndResumesIt() {
		GameScreen game = Harness.toMainMenu();
		assertEquals(Player.STARTED, GameBase.player.getState());
		Harness.sleep(9000); // past the end of the track, which loops
		// The stub player drops to PREFETCHED at the track's end, so STARTED here means the game
		// started it again.
		assertEquals(Player.STARTED, GameBase.player.getState());
		MainMIDlet.instance.pauseApp();
		// pauseApp stops the track without closing it; startApp restarts it at the same volume on
		// the same canvas.
		assertEquals(Player.PREFETCHED, GameBase.player.getState());
		MainMIDlet.instance.startApp();
		assertEquals(80, GameBase.volume);
		assertEquals(Player.STARTED, GameBase.player.getState());
		assertSame(game, MainMIDlet.gcanvas);
		assertTrue(GameBase.running);
	}
}
