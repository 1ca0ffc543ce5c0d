import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * "Cài skill" with auto skill on, skill 1 (Chém) as the main slot and skill 3 (Bắn) in slot 2:
 * the hunt fires Bắn whenever its cooldown allows and Chém in between; without the slots it only
 * ever uses the selected skill, Chém.
 */
public class SkillSlotsTest {
	@Test
	public void theHuntUsesTheChosenSlots() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("slotter"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		MidletHarness.autoJob(17, null);
		Form form = MidletHarness.shownForm(SkillSettingsForm.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true); // "Bật"
		((TextField) form.get(1)).setString("1");
		((TextField) form.get(2)).setString("3");
		MidletHarness.saveForm(form);
		// startTime stays 0 until the skill is used.
		final TimedItem chem = SkillSettingsForm.findSkillById(Player.local(), 1);
		final TimedItem ban = SkillSettingsForm.findSkillById(Player.local(), 3);
		MidletHarness.autoJob(0, null);
		// Chém after Bắn shows the main slot fills the gap while Bắn cools down.
		assertTrue(MidletHarness.waitFor(() -> ban.startTime != 0 && chem.startTime > ban.startTime, 15000));
		final long first = ban.startTime;
		// 6 s is twice Bắn's 3 s cooldown, so a second cast must fall inside it.
		assertTrue(MidletHarness.waitFor(() -> ban.startTime > first, 6000));
	}
}
