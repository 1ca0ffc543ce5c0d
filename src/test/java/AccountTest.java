import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Register an account with a password in the account form, log in again with the saved account
 * from the main menu, and a wrong password shows the server's refusal.
 */
public class AccountTest {
	@Test
	public void registerLoginAgainWrongPassword() throws Exception {
		MidletHarness.start();
		// "Đăng ký", the second entry: the user name and password form
		MidletHarness.tap(120, 170);
		assertTrue(MidletHarness.waitUntilScreen(TitleScreen.class, 5000));
		type("alice");
		// After -2 the typed keys go to the password field, and -5 submits.
		MidletHarness.press(-2);
		type("pw1");
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		assertEquals("alice", Storage.getString(""));
		assertEquals("pw1", Storage.getString("pass"));

		// back to the main menu; its first entry is now the saved account
		MidletHarness.press(-7);
		assertTrue(MidletHarness.waitUntilScreen(LoginScreen.class, 5000));
		// Going back to the menu leaves the connection closed, so the next login starts fresh.
		assertFalse(GameConnection.getInstance().isConnected());
		MidletHarness.tap(120, 135);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		assertTrue(GameConnection.getInstance().isReady());

		// the form again ("Đăng ký" is third now), the saved name filled in, a wrong password
		MidletHarness.press(-7);
		assertTrue(MidletHarness.waitUntilScreen(LoginScreen.class, 5000));
		// The saved account adds a menu entry, which moves the form entry down one row (y 170 to
		// 205).
		MidletHarness.tap(120, 205);
		assertTrue(MidletHarness.waitUntilScreen(TitleScreen.class, 5000));
		// The name is already filled in, so only the password is typed.
		MidletHarness.press(-2);
		type("bad");
		MidletHarness.press(-5);
		// Polls for the refusal text for up to 10 s instead of waiting a fixed time.
		long end = System.currentTimeMillis() + 10000;
		while (!dialogText().contains("sai mật khẩu") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(dialogText().contains("sai mật khẩu"));
		// A refused login leaves the player on the main menu.
		assertTrue(Config.currentScreen instanceof LoginScreen);
	}

	private static void type(String text) throws InterruptedException {
		for (int i = 0; i < text.length(); i++) {
			MidletHarness.press(text.charAt(i));
		}
	}

	/**
	 * Reads the dialog's private lines by reflection. It gives "" when no Dialog is open, so the
	 * poll keeps waiting.
	 */
	private static String dialogText() throws Exception {
		if (!(Config.activeDialog instanceof Dialog)) {
			return "";
		}
		Field lines = Dialog.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String[] text = (String[]) lines.get(Config.activeDialog);
		StringBuffer all = new StringBuffer();
		for (int i = 0; text != null && i < text.length; i++) {
			all.append(text[i]).append(' ');
		}
		return all.toString();
	}
}
