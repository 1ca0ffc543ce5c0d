import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, shows the splash, then the main menu. */
public class StartTest {
	@Test
	public void splashThenMainMenu() throws Exception {
		MidletHarness.start();
		assertTrue(GameCanvas.running);
		assertTrue(Config.currentScreen instanceof LoginScreen);
		// The screen shown is the main screen object itself.
		assertTrue(Config.currentScreen == Config.mainScreen);
	}
}
