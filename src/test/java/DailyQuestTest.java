import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * "Auto NVHN" takes the daily quest at NPC 25, hunts it, hands it in NvhnSettingsForm's count of
 * times and goes back to the spot it left; the form's set time starts it on its own.
 */
public class DailyQuestTest {
	@Test
	public void runsTheCountThenGoesBack() throws Exception {
		inGame();
		// Not timed, count 2: the run is started by hand and must hand the quest in twice.
		saveForm(false, 0, 0, 2);
		// the old spot: map 3, through the right exit of map 1
		Player.moveTo(540, 312);
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 3, 5000));
		Player.moveTo(300, 312);
		MidletHarness.autoJob(4, null);
		assertTrue(GameConfig.currentTask instanceof AutoQuestTask);
		assertTrue(MidletHarness.waitFor(() -> !(GameConfig.currentTask instanceof AutoQuestTask), 180000));
		assertEquals(2, AutoQuestTask.doneCount);
		assertEquals(3, MapManager.mapId);
		// When the run ends, the current task must be a HuntSession rather than null.
		assertTrue(GameConfig.currentTask instanceof HuntSession);
	}

	@Test
	public void startsAtTheSetTime() throws Exception {
		inGame();
		// the next minute of the game's clock (GMT+7), which the form's time is read against; not
		// at the turn of a minute or a day, so the check before that time holds
		Calendar next = MathUtil.getGmtCalendar();
		// With the seconds at 55 or more, or at 23:59, it waits into the next minute: at 23:59:20
		// it sleeps 61000 - 20000 = 41 s to 00:00:01.
		if (next.get(Calendar.SECOND) >= 55 || next.get(Calendar.HOUR_OF_DAY) == 23 && next.get(Calendar.MINUTE) == 59) {
			Thread.sleep(61000 - next.get(Calendar.SECOND) * 1000);
			next = MathUtil.getGmtCalendar();
		}
		next.add(Calendar.MINUTE, 1);
		saveForm(true, next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), 1);
		// 1.5 s in, still before the set minute, the quest must not have started.
		Thread.sleep(1500);
		assertTrue(!(GameConfig.currentTask instanceof AutoQuestTask));
		// After the guard the set minute is at most 60 s away, so 65 s is enough.
		assertTrue(MidletHarness.waitFor(() -> GameConfig.currentTask instanceof AutoQuestTask, 65000));
		MidletHarness.autoJob(14, null);
	}

	private static void inGame() throws Exception {
		MidletHarness.start();
		if (!Notifier.isInGame()) {
			assertTrue(MidletHarness.enterGame("nvhn"));
		}
	}

	/** "Cài Auto NVHN": the auto-run choice, the time and the count, then its "Lưu" command. */
	private static void saveForm(boolean timed, int hour, int minute, int count) throws Exception {
		MidletHarness.autoJob(18, null);
		assertTrue(MidletHarness.waitFor(() -> Display.getDisplay(GameMidlet.instance).getCurrent() instanceof NvhnSettingsForm, 3000));
		Form form = (Form) Display.getDisplay(GameMidlet.instance).getCurrent();
		((ChoiceGroup) form.get(0)).setSelectedIndex(timed ? 0 : 1, true);
		((NvhnSettingsForm) form).itemStateChanged(form.get(0));
		if (timed) {
			((TextField) form.get(1)).setString(String.valueOf(hour));
			((TextField) form.get(2)).setString(String.valueOf(minute));
		}
		((TextField) form.get(form.size() - 1)).setString(String.valueOf(count));
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector v = (Vector) commands.invoke(form);
		for (int i = 0; i < v.size(); i++) {
			if (((Command) v.elementAt(i)).getLabel().equals("Lưu")) {
				((NvhnSettingsForm) form).commandAction((Command) v.elementAt(i), form);
			}
		}
		// The saved values must match what was typed, proving "Lưu" was fired.
		assertEquals(count, NvhnSettingsForm.savedTaskCount);
		assertEquals(timed, NvhnSettingsForm.enabled);
	}
}
