import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Auto party turned on in its form: the leader creates a party and invites the listed name (the stand-in's Lan joins). */
public class AutoPartyTest {
	@Test
	public void leaderCreatesPartyAndInvites() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("partylead"));
		MidletHarness.autoJob(22, null);
		MidletHarness.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() instanceof AutoGroupForm, 3000);
		AutoGroupForm form = (AutoGroupForm) Display.getDisplay(GameMidlet.instance).getCurrent();
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true); // "Bật auto nhóm", role "Mời vào nhóm"
		((TextField) form.get(2)).setString("Lan"); // "Thành viên 1"
		Field save = AutoGroupForm.class.getDeclaredField("saveCommand");
		save.setAccessible(true);
		// Runs the form's private save command directly, as pressing it would.
		form.commandAction((Command) save.get(form), form);
		// Gives the invited player up to 15 s to join.
		assertTrue(MidletHarness.waitFor(() -> Notifier.partyMembers.size() == 2, 15000));
		// The leader is listed first, then the invited member.
		assertEquals(Player.local().id, ((PartyMember) Notifier.partyMembers.elementAt(0)).memberId);
		assertEquals("Lan", ((PartyMember) Notifier.partyMembers.elementAt(1)).name);

		// The settings come back from the records ("V6Group" and the flags), as at the next start.
		GameConfig.autoPartyEnabled = false;
		// The values are cleared first, so the asserts can only pass on what load reads back.
		GameConfig.inviteNames = new SyncVector();
		PartySettings.load();
		assertTrue(GameConfig.autoPartyEnabled);
		assertEquals("Lan", GameConfig.inviteNames.elementAt(0));
	}
}
