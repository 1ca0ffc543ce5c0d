import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Đăng xuất" on the main menu, confirmed: the saved account is forgotten and a new random id made. */
public class LogoutTest {
	@Test
	public void logoutForgetsTheAccount() throws Exception {
		MidletHarness.start();
		MidletHarness.tap(120, 135);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		// From the character list, -7 goes back to the login screen, where the guest name is still
		// stored.
		MidletHarness.press(-7);
		assertTrue(MidletHarness.waitUntilScreen(LoginScreen.class, 5000));
		assertTrue(Storage.getString("").startsWith("tmpusr"));
		// Kept to prove that logout makes a new id.
		String oldId = Storage.getString("random");
		// left soft key, then the dialog's left button (OK)
		MidletHarness.press(-6);
		assertTrue(Config.activeDialog != null);
		MidletHarness.press(-6);
		assertNull(Storage.getString(""));
		assertNull(Storage.getString("pass"));
		assertEquals("", LoginScreen.userName);
		assertFalse(GameConnection.getInstance().isConnected());
		String newId = Storage.getString("random");
		// The new id has 12 characters and differs from the old one.
		assertEquals(12, newId.length());
		assertFalse(newId.equals(oldId));
	}
}
