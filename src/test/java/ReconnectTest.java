import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A busy server starts the login retry countdown, which logs in when it runs out; in the game, a
 * server gone for a while is shown as lost, the auto waits, and once it is back the client logs in
 * again and reselects the last character by itself.
 */
public class ReconnectTest {
	@Test
	public void countdownThenAutoReconnect() throws Exception {
		MidletHarness.start();
		// Set before the tap, so this very login is the one told to wait.
		StubServer.busyLogins = 1;
		MidletHarness.tap(120, 135);
		LoginScreen login = (LoginScreen) Config.mainScreen;
		assertTrue(waitFor(login, "countdownActive"));
		// the 31 s have run out
		login.countdownStart -= 31000L;
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));

		MidletHarness.press(-6);
		assertTrue(MidletHarness.waitUntilScreen(CharCreateScreen.class, 5000));
		// A new account has no character, so one is made; "kim" is the shortest name the server
		// takes (3 to 20 characters).
		MidletHarness.press('k');
		MidletHarness.press('i');
		MidletHarness.press('m');
		MidletHarness.press(-2);
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 5000));
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitUntilScreen(Notifier.class, 10000));
		// Kept to tell the new connection from this one.
		int generation = GameConnection.getInstance().getGeneration();

		// the chat line "/down 2": the stand-in goes away for 2 s
		NetworkManager.getInstance().chat("/down 2");
		assertTrue(waitFor(null, "reconnecting"));
		assertEquals(-1, PingMonitor.latency);
		// the auto waits while the reconnect runs
		assertTrue(AutoPlayer.isPaused());
		assertTrue(waitFor(null, "reconnected"));
		assertTrue(GameConnection.getInstance().getGeneration() != generation);
		assertTrue(Player.loggedIn);
		assertEquals("kim", Player.local().name);
		assertFalse(ReconnectManager.isActive());
		assertFalse(AutoPlayer.isPaused());
	}

	/**
	 * Polls for up to 20 s. login is read only for "countdownActive"; any other name than the
	 * first two waits for the reconnect to finish.
	 */
	private static boolean waitFor(LoginScreen login, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			boolean done = what.equals("countdownActive") ? login.countdownActive
					: what.equals("reconnecting") ? ReconnectManager.isActive()
					: !ReconnectManager.isActive() && GameConnection.getInstance().isReady();
			if (done) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
