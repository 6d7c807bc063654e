/*
 * Moves the main-menu cursor down with DOWN presses until the menu index reaches 5, then confirms.
 * The frame-loop flag must drop at once, and MainMIDlet.instance must clear within three seconds.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import game.MainMIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** 退出 on the main menu ends the frame loop and destroys the MIDlet. */
@RunWith(InEmulator.class)
public class ExitTest {
	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() {
		Harness.toMainMenu();
		while (GameBase.menuIndex < 5) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		assertFalse(GameBase.running);
		Harness.waitFor("the MIDlet to be destroyed", 3000, new Harness.Check() {
			public boolean ok() {
				return MainMIDlet.instance == null;
			}
		});
	}
}
