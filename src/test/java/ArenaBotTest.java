import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The arena bots against the stand-in's Lan, chosen by a tap. "Lôi lose" opens the arena
 * panel, accepts Lan's challenge, gives the code on map 110 and loses on 111, where with "Auto
 * Reconnect" (hunt settings) it logs in again, takes its character and plays the next match;
 * "Lôi win" challenges Lan at the home NPC, gives the code on 110 and comes to the match on 111.
 */
public class ArenaBotTest {
	@Test
	public void loseThenWin() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("arenabot"));
		// Waits for the player with id 900 before a tap can choose it.
		assertTrue(MidletHarness.waitFor(() -> Notifier.findPlayer(900) != null, 5000));

		MidletHarness.autoJob(15, null);
		Form form = MidletHarness.shownForm(HuntSettingsForm.class);
		((ChoiceGroup) form.get(form.size() - 2)).setSelectedIndex(1, true); // "Auto Reconnect"
		MidletHarness.saveForm(form);
		chooseLan();
		MidletHarness.autoJob(11, null);
		assertTrue(GameConfig.currentTask instanceof LoseState);
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 110, 10000));
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 111, 10000));
		assertTrue(MidletHarness.waitFor(() -> Player.local().hp <= 0, 15000));
		// the login screen's 31 s countdown, cut short here once the match is over (4 s after the death),
		// then the character again, and the next match
		final LoginScreen login = (LoginScreen) Config.mainScreen;
		assertTrue(MidletHarness.waitFor(() -> login.countdownActive, 5000));
		// Seven seconds covers the 4 s the match needs to end after the death.
		Thread.sleep(7000);
		// Moving the start back 31 s makes the countdown run out at once.
		login.countdownStart -= 31000L;
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		assertTrue(MidletHarness.waitUntilScreen(Notifier.class, 10000));
		// After the reconnect the bot goes back to map 111 for the next match.
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 111, 20000));
		MidletHarness.autoJob(14, null); // "Dừng auto"
		// Once stopped, the character must be alive on map 1 before the second run starts.
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 1 && Player.local().hp > 0, 25000));

		assertTrue(MidletHarness.waitFor(() -> Notifier.findPlayer(900) != null, 5000));
		chooseLan();
		MidletHarness.autoJob(10, null);
		assertTrue(GameConfig.currentTask instanceof WinState);
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 110, 15000));
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 111, 10000));
	}

	/** A tap on Lan's head (right of the NPC beside it, above the touch buttons) makes it the chosen opponent. */
	private static void chooseLan() throws Exception {
		Player lan = Notifier.findPlayer(900);
		// Turns the world point into a screen point by subtracting the camera, then aims 8 px
		// right of and 8 px below the top of the head.
		MidletHarness.tap(lan.x + 8 - Notifier.cameraX, lan.y - lan.height + 8 - Notifier.cameraY);
		assertTrue(Player.local().nearestTarget == lan);
	}
}
