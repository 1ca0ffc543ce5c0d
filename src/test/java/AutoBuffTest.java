import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * In the party of the stand-in's Lan (joined by the auto party's "Xin vào nhóm"), auto buff
 * turned on in its form for the list "DS BUFF & HS" that names Lan heals and buffs Lan and revives
 * it when it dies; with the "Đánh" toggle on it also fights Lan's target. A cast counts as done
 * when the skill's startTime is set.
 */
public class AutoBuffTest {
	@Test
	public void healsBuffsAndRevivesAListedMember() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("healer"));
		MidletHarness.autoJob(22, null);
		AutoGroupForm group = (AutoGroupForm) current(AutoGroupForm.class);
		((ChoiceGroup) group.get(0)).setSelectedIndex(0, true); // "Bật auto nhóm"
		((ChoiceGroup) group.get(1)).setSelectedIndex(1, true); // "Xin vào nhóm"
		// A ChoiceGroup changed in code fires no ItemStateListener, so the form is told by hand.
		group.itemStateChanged(group.get(1));
		((TextField) group.get(2)).setString("Lan"); // "Tên trưởng nhóm"
		save(group);
		// Two members: this player and the leader.
		assertTrue(MidletHarness.waitFor(() -> Notifier.partyMembers.size() == 2, 15000));

		MidletHarness.autoJob(21, null);
		AutoBuffForm buff = (AutoBuffForm) current(AutoBuffForm.class);
		((ChoiceGroup) buff.get(0)).setSelectedIndex(0, true); // "Bật auto buff"
		((ChoiceGroup) buff.get(1)).setSelectedFlags(new boolean[] {true, true}); // "Buff", "Hồi sinh"
		((ChoiceGroup) buff.get(2)).setSelectedIndex(1, true); // "Theo danh sách"
		((TextField) buff.get(4)).setString("Binh Lan"); // "DS BUFF & HS"
		save(buff);
		// The lambdas below poll these same objects, so they are looked up once the skill list is
		// loaded.
		final TimedItem heal = skill(47);
		final TimedItem buff51 = skill(51);
		final TimedItem revive = skill(49);
		// All three must be cast within 45 s. The revive counts only after the leader has died.
		assertTrue(MidletHarness.waitFor(() -> heal.startTime != 0 && buff51.startTime != 0 && revive.startTime != 0, 45000));
		Player lan = ((PartyMember) Notifier.partyMembers.firstElement()).actor;
		// After the revive the leader is alive again within 3 s.
		assertTrue(MidletHarness.waitFor(() -> lan.hp > 0, 3000));

		// the "Đánh" toggle on: between buffs it fights the monster its leader Lan hits
		final TimedItem slash = skill(1);
		final TimedItem shot = skill(3);
		// No attack skill has been used yet, so any later startTime comes from the toggle.
		assertTrue(slash.startTime == 0 && shot.startTime == 0);
		// Taps the centre of the toggle button.
		MidletHarness.tap(TouchLayout.buttonX[TouchLayout.BUTTON_AUTO_LOGIC] + TouchLayout.buttonSize / 2,
				TouchLayout.buttonY[TouchLayout.BUTTON_AUTO_LOGIC] + TouchLayout.buttonSize / 2);
		assertTrue(GameConfig.autoLogicEnabled);
		assertTrue(MidletHarness.waitFor(() -> slash.startTime != 0 || shot.startTime != 0, 30000));
	}

	private static Form current(Class type) throws Exception {
		MidletHarness.waitFor(() -> type.isInstance(Display.getDisplay(GameMidlet.instance).getCurrent()), 3000);
		return (Form) Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/**
	 * Runs the form's private saveCommand as if it were pressed.
	 */
	private static void save(Form form) throws Exception {
		Field save = form.getClass().getDeclaredField("saveCommand");
		save.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) form).commandAction((Command) save.get(form), form);
	}

	private static TimedItem skill(int id) {
		for (int i = 0; i < Player.local().skills.size(); i++) {
			TimedItem skill = (TimedItem) Player.local().skills.elementAt(i);
			if (skill.template.id == id) {
				return skill;
			}
		}
		// Gives null when the character lacks the skill; the caller then fails on startTime.
		return null;
	}
}
