import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The chat panel's tabs, a line typed in the native text box to a channel, a private line answered, world chat blocked. */
public class ChatTest {
	@Test
	public void chatInTabsPrivatelyAndBlockWorld() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("chatter"));
		// The stand-in greets privately last, once the map is in (entering it closes any open menu).
		for (int i = 0; i < 100 && ChatManager.getInstance().findTab("Lan") == null; i++) {
			Thread.sleep(50);
		}
		// The panel's button at the left edge opens it on the zone tab.
		for (int i = 0; i < 5 && !MailScreen.panelOpen; i++) {
			// Tapped up to five times until the panel reports open; the assert below fails if it
			// never does.
			MidletHarness.tap(8, 85);
		}
		assertTrue(MailScreen.panelOpen);
		assertEquals(1, MailScreen.currentTab);
		say("xin chao");
		assertTrue(waitForLine(1, "chatter", "xin chao"));

		// The stand-in's other player greeted privately: on the private tab, pick the line, answer it.
		assertTrue(waitForLine(5, "Lan", null));
		// Four steps right take the panel from the zone tab 1 to the private tab 5.
		for (int i = 0; i < 4; i++) {
			MidletHarness.press(-4);
		}
		assertEquals(5, MailScreen.currentTab);
		// Picks Lan's line, so the answer goes to her privately.
		MidletHarness.press(-2);
		say("chao Lan");
		MessageLog lan = ChatManager.getInstance().findTab("Lan");
		assertTrue(waitFor(lan, "chatter", "chao Lan"));
		assertTrue(waitFor(lan, "Lan", "Mình nhận được rồi: chao Lan"));

		// Block world chat (the chat tab strip's last entry): a world line no longer shows, a zone line still does.
		Notifier.getInstance().performCommand(Notifier.CMD_TAB_BLOCK, null);
		assertEquals(1, Storage.getInt("blockGlobalChat"));
		// Three steps left take the panel from tab 5 to the world tab 2.
		MidletHarness.press(-3);
		MidletHarness.press(-3);
		MidletHarness.press(-3);
		assertEquals(2, MailScreen.currentTab);
		say("the gioi");
		// One more step left reaches the zone tab 1.
		MidletHarness.press(-3);
		say("van o khu");
		assertTrue(waitForLine(1, "chatter", "van o khu"));
		// Checked after the zone line arrived, so the world line had as long to arrive; -1 shows
		// the block kept it out.
		assertEquals(-1, indexOf(ChatManager.getInstance().tabAt(2), "chatter", "the gioi"));
	}

	/** Fire opens the native text box; the text is typed there and OK pressed; fire sends it. */
	private static void say(String text) throws Exception {
		MidletHarness.press(-5);
		Displayable box = Display.getDisplay(GameMidlet.instance).getCurrent();
		assertTrue(box instanceof TextBox);
		((TextBox) box).setString(text);
		// MIDP Displayable has no public getter for its listener or commands, so both are read by
		// reflection.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		listener.setAccessible(true);
		commands.setAccessible(true);
		// The box's first command is taken as its OK.
		Command ok = (Command) ((java.util.Vector) commands.invoke(box)).elementAt(0);
		((CommandListener) listener.invoke(box)).commandAction(ok, box);
		Thread.sleep(1100);
		MidletHarness.press(-5);
	}

	private static boolean waitForLine(int tab, String name, String text) throws InterruptedException {
		return waitFor(ChatManager.getInstance().tabAt(tab), name, text);
	}

	private static boolean waitFor(MessageLog log, String name, String text) throws InterruptedException {
		assertNotNull(log);
		// Up to 100 polls 50 ms apart, about 5 s in all.
		for (int i = 0; i < 100 && indexOf(log, name, text) < 0; i++) {
			Thread.sleep(50);
		}
		return indexOf(log, name, text) >= 0;
	}

	/** The line of the entry with this sender and text (any text when null), or -1. */
	private static int indexOf(MessageLog log, String name, String text) {
		MessageLog.Entry[] entries = log.getSnapshot().entries;
		for (int i = 0; i < entries.length; i++) {
			if (name.equals(entries[i].name) && (text == null || text.equals(entries[i].text))) {
				return i;
			}
		}
		return -1;
	}
}
