import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The gift inbox from the game screen's menu: claim one letter's gifts, then all. */
public class InboxTest {
	@Test
	public void claimOneThenAll() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("giver"));
		// The stand-in greets privately last, once the map is in (entering it closes any open menu).
		for (int i = 0; i < 100 && ChatManager.getInstance().findTab("Lan") == null; i++) {
			Thread.sleep(50);
		}
		// Menu, fourth entry "Quà": the inbox opens with the two letters that carry gifts.
		menu(3);
		InboxScreen inbox = InboxScreen.getInstance();
		assertSame(inbox, Config.activeDialog);
		assertEquals(2, lettersWhenLoaded(inbox));
		// Fire claims the shown letter: its gifts land in the bag.
		MidletHarness.press(-5);
		waitForItem(0);
		assertEquals(5, Player.countItem(0));
		// No template 1 yet: fire claimed only the shown letter.
		assertEquals(0, Player.countItem(1));
		// Close, then the menu's "Nhận hết quà" claims the rest.
		MidletHarness.press(-7);
		menu(4);
		waitForItem(1);
		assertEquals(3, Player.countItem(1));
		// The inbox is empty now.
		menu(3);
		assertEquals(0, lettersWhenLoaded(inbox));
	}

	private static void menu(int entry) throws InterruptedException {
		// Presses the left soft key until the menu strip is active, at most five tries.
		for (int i = 0; i < 5 && !Config.activeStrip.active; i++) {
			MidletHarness.press(-6);
		}
		// Each right step moves one entry: entry 3 is "Quà", entry 4 "Nhận hết quà".
		for (int i = 0; i < entry; i++) {
			MidletHarness.press(-4);
		}
		MidletHarness.press(-5);
	}

	/** The number of letters the inbox shows once the stand-in's answer is in. */
	private static int lettersWhenLoaded(InboxScreen inbox) throws Exception {
		Field loading = InboxScreen.class.getDeclaredField("loading");
		Field mails = InboxScreen.class.getDeclaredField("mails");
		loading.setAccessible(true);
		mails.setAccessible(true);
		// Up to 40 x 50 ms = 2 s for the server's answer; the count is read even on time out.
		for (int i = 0; i < 40 && loading.getBoolean(inbox); i++) {
			Thread.sleep(50);
		}
		return ((SyncVector) mails.get(inbox)).size();
	}

	private static void waitForItem(int templateId) throws InterruptedException {
		// Returns after 2 s even without the item; the asserts that follow catch that.
		for (int i = 0; i < 40 && Player.countItem(templateId) == 0; i++) {
			Thread.sleep(50);
		}
	}
}
