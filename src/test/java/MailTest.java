import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mail tab of the chat panel: list, read, claim a gift into the bag, delete one, the read ones, all. */
public class MailTest {
	@Test
	public void readClaimAndDeleteMail() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("mailer"));
		// The stand-in greets privately last, once the map is in (entering it closes any open menu).
		for (int i = 0; i < 100 && ChatManager.getInstance().findTab("Lan") == null; i++) {
			Thread.sleep(50);
		}
		// The panel's button at the left edge opens it; the mail tab is past the six chat tabs.
		for (int i = 0; i < 5 && !MailScreen.panelOpen; i++) {
			MidletHarness.tap(8, 85);
		}
		openMailTab();
		assertTrue(waitForMails(4));

		// Read the first letter (a tap on its row) and claim its gifts (fire): they land in the bag.
		MidletHarness.tap(150, 20);
		assertEquals("Quà tân thủ", MailScreen.selectedMail.title);
		MidletHarness.press(-5);
		for (int i = 0; i < 40 && Player.countItem(0) == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(5, Player.countItem(0));
		assertEquals(1, Player.countItem(2));

		// The next letter with a gift opened; delete it (its "Xóa" button, then yes).
		assertEquals("Quà đăng nhập", MailScreen.selectedMail.title);
		// The letter's "Xóa" button, then the left soft key confirms.
		MidletHarness.tap(177, 254);
		MidletHarness.press(-6);
		// Four letters less the deleted one leaves 3.
		assertEquals(3, MailScreen.mailList.size());
		// Delete the read ones (the claimed letter), then ask the server again.
		MidletHarness.tap(110, 304);
		MidletHarness.press(-6);
		// Only the claimed letter counts as read, which leaves 2.
		assertEquals(2, MailScreen.mailList.size());
		// Leaving the mail tab and coming back asks the server again; the list it sends must still
		// hold 2.
		MidletHarness.press(-3);
		openMailTab();
		assertTrue(waitForMails(2));
		// Delete all.
		MidletHarness.tap(180, 304);
		MidletHarness.press(-6);
		assertEquals(0, MailScreen.mailList.size());
		MidletHarness.press(-3);
		openMailTab();
		assertTrue(waitForMails(0));
	}

	/** Right from the private tab (or round from the zone tab) reaches the mail tab, which asks for the list. */
	private static void openMailTab() throws InterruptedException {
		// There is no try limit: right steps must cycle round to the mail tab.
		while (MailScreen.currentTab != MailScreen.MAIL_TAB_INDEX) {
			MidletHarness.press(-4);
		}
	}

	private static boolean waitForMails(int n) throws InterruptedException {
		// Also waits out loading, so a count from before the request cannot pass; at most 3 s.
		for (int i = 0; i < 60 && (MailScreen.loading || MailScreen.mailList.size() != n); i++) {
			Thread.sleep(50);
		}
		return !MailScreen.loading && MailScreen.mailList.size() == n;
	}
}
