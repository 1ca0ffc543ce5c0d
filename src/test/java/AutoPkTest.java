import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * "Auto pk" on map 2 zone 0, away from the stand-in's Hung (PK flag up), with "Đuổi theo" on
 * ("Cài PK & đi map"): it spares him while his name is in the group list ("Auto nhóm", Thành
 * viên 1), and while the PK name list names only someone else; once the list names him, it goes
 * to him and attacks.
 */
public class AutoPkTest {
	@Test
	public void sparesTheListedNameThenAttacks() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("pker"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		assertTrue(MidletHarness.waitFor(() -> Notifier.findPlayer(901) != null, 3000));
		final Player hung = Notifier.findPlayer(901);
		final Player me = Player.local();
		groupMember("Hung");
		// While the name is in the group list and the PK list is empty, he must be spared.
		pkNames("");
		MidletHarness.autoJob(3, null);
		assertTrue(GameConfig.currentTask instanceof AutoPkTask);
		// Four seconds with no damage counts as spared.
		Thread.sleep(4000);
		assertEquals(hung.maxHp, hung.hp);
		// Now he is in neither list; a PK list naming only someone else still spares him.
		pkNames("Binh");
		groupMember("");
		Thread.sleep(4000);
		assertEquals(hung.maxHp, hung.hp);
		// Once the PK list names him, he takes damage within 8 s with the player within 60 px.
		pkNames("Binh Hung");
		assertTrue(MidletHarness.waitFor(() -> hung.hp < hung.maxHp, 8000));
		assertTrue(Math.abs(me.x - hung.x) <= 60);
	}

	/** "Auto nhóm" with name as Thành viên 1, saved. */
	private static void groupMember(String name) throws Exception {
		MidletHarness.autoJob(22, null);
		Form form = MidletHarness.shownForm(AutoGroupForm.class);
		((TextField) form.get(2)).setString(name);
		MidletHarness.saveForm(form);
	}

	/** "Cài PK & đi map" with "Đuổi theo" on and these names in the PK name list, saved. */
	private static void pkNames(String names) throws Exception {
		MidletHarness.autoJob(20, null);
		Form form = MidletHarness.shownForm(PkSettingsForm.class);
		((TextField) form.get(3)).setString(names);
		((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
		MidletHarness.saveForm(form);
	}
}
