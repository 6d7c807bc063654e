/*
 * Checks that launching reaches a usable main menu: the start job ends in state 1 with the
 * loader's tables and images in place. A key press is handled asynchronously, so the cursor's move
 * is polled for up to two seconds rather than asserted at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start job: logo, loading, sound prompt, a main menu that takes keys. */
@RunWith(InEmulator.class)
public class StartTest {
	@Test
	public void startsThroughLogoLoadingAndSoundPromptToAReadyMainMenu() {
		GameScreen game = Harness.toMainMenu();
		assertEquals(1, game.state);
		assertTrue(GameBase.vibrateEnabled);
		assertEquals(6, game.menuItems.length);
		// the loader read the tables and the images the later screens need
		assertNotNull(Gear.findByName("木剑"));
		assertEquals(35, ResourceLoader.systemImages.length);
		// keys are accepted: down moves the cursor off the first entry
		Harness.press(Harness.DOWN);
		Harness.waitFor("the cursor to move", 2000, new Harness.Check() {
			public boolean ok() {
				return GameBase.menuIndex != 0;
			}
		});
	}
}
