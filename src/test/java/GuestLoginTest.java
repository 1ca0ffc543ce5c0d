import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Chơi" logs in as guest over the encrypted connection; the server's tmpusr account is kept. */
public class GuestLoginTest {
	@Test
	public void guestPlayReachesTheCharacterList() throws Exception {
		MidletHarness.start();
		// tap "Chơi", the first entry of the main menu
		MidletHarness.tap(120, 135);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		assertTrue(GameConnection.getInstance().isReady());
		// The server names guest accounts with a tmpusr prefix; the stored name and password must
		// match what the login screen holds.
		assertTrue(LoginScreen.userName.startsWith("tmpusr"));
		assertEquals(LoginScreen.userName, Storage.getString(""));
		assertEquals(LoginScreen.password, Storage.getString("pass"));
		// the session's game data came with the login: item templates and character parts
		assertNotNull(GameConfig.resources);
		assertEquals(15, Notifier.slots.length);
	}
}
