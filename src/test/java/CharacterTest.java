import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A new character made by keys (name, then gender and hair with the preview drawing the
 * chosen parts), created, then picked from the character list to enter the game.
 */
public class CharacterTest {
	@Test
	public void createThenPickAndEnter() throws Exception {
		MidletHarness.start();
		// tap "Chơi", the first entry of the main menu
		MidletHarness.tap(120, 135);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 10000));
		// The left soft key on the character list opens character creation.
		MidletHarness.press(-6);
		assertTrue(MidletHarness.waitUntilScreen(CharCreateScreen.class, 5000));
		for (int i = 0; i < 3; i++) {
			// press takes an int, so each char of the name goes in as its own key code.
			MidletHarness.press("mai".charAt(i));
		}
		// These key presses set gender and hair first; the taps below are checked against whatever
		// values they leave.
		MidletHarness.press(-2);
		MidletHarness.press(-4);
		MidletHarness.press(-2);
		MidletHarness.press(-4);
		// taps on the gender and hair buttons switch them too
		int gender = field("genderIndex").getInt(null);
		int hair = field("hairIndex").getInt(null);
		tap((MenuButton) field("genderButton").get(CharCreateScreen.getInstance()));
		tap((MenuButton) field("hairButton").get(CharCreateScreen.getInstance()));
		// Gender toggles between 0 and 1, and hair cycles through four styles: hair 3 wraps to 0.
		assertEquals(1 - gender, field("genderIndex").getInt(null));
		assertEquals((hair + 1) % 4, field("hairIndex").getInt(null));
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitUntilScreen(GameManager.class, 5000));
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitUntilScreen(Notifier.class, 10000));
		Player me = Player.local();
		assertEquals("mai", me.name);
		// the parts of the chosen gender and hair: CharCreateScreen's sets as the stand-in keeps them
		assertEquals(me.gender == 0 ? 9 : 0, me.bodyPart);
		int firstHead = me.gender == 0 ? 11 : 2;
		assertTrue(me.headPart >= firstHead && me.headPart < firstHead + 4);
		// the preview drew that head, so its image came from the server
		assertNotNull(Draw.getCachedImage(3000 + me.headPart * 20).image);
		assertEquals("mai", Storage.getString("lastSelectedCharName"));
	}

	/**
	 * setAccessible lets the test read CharCreateScreen's fields whatever their access.
	 */
	private static Field field(String name) throws Exception {
		Field f = CharCreateScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void tap(MenuButton b) throws InterruptedException {
		// Taps the button's centre, so its edges never decide the hit.
		MidletHarness.tap(b.x + b.width / 2, b.y + b.height / 2);
	}
}
