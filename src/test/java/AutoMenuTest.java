import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The game screen opens the auto menu; "Tự đánh" starts and the scheduler ticks it; "Dừng auto" stops it. */
public class AutoMenuTest {
	@Test
	public void startTickStop() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("automenu"));
		Notifier.getInstance().performCommand(Notifier.CMD_AUTO, null);
		AutoMenu menu = GameConfig.menu;
		// A setCurrent change can take effect later, so the test waits before checking.
		Thread.sleep(300);
		assertTrue(Display.getDisplay(GameMidlet.instance).getCurrent() == menu);
		// A target that has left the map: the first tick must drop it.
		Player me = Player.local();
		// Placed at the player's own spot, so distance cannot be why it is dropped.
		me.target = new Monster((short) 1, false, false, false, false, false, (short) 1, 1, 10, 10, 0, (short) me.x, (short) me.y, (byte) 2, (byte) 0, false, false);
		// Entry 2 starts the attack task, as the assert below checks.
		menu.setSelectedIndex(2, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		assertTrue(GameConfig.currentTask instanceof AutoAttackAction);
		// Up to 40 polls of 50 ms, 2 s in all, for the first tick to drop the target.
		for (int i = 0; i < 40 && me.target != null; i++) {
			Thread.sleep(50);
		}
		assertNull(me.target);
		Thread.sleep(300);
		assertEquals("Chờ mục tiêu", AutoStatus.currentStatusText());
		assertTrue(GameConfig.currentTask instanceof AutoAttackAction);
		// Entry 14 stops the auto, leaving no current task.
		menu.setSelectedIndex(14, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		assertNull(GameConfig.currentTask);
		Thread.sleep(300);
		assertEquals("Tắt", AutoStatus.currentStatusText());
	}

	/** A saved hunt setting and the saved "Cài PK & đi map" come back with the settings loaded at start. */
	@Test
	public void settingsLoadAtStart() throws Exception {
		MidletHarness.start();
		AutoMenu menu = GameConfig.menu;
		menu.setSelectedIndex(15, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		Thread.sleep(300);
		HuntSettingsForm form = (HuntSettingsForm) Display.getDisplay(GameMidlet.instance).getCurrent();
		((ChoiceGroup) form.get(form.size() - 2)).setSelectedIndex(0, !Player.autoReturn); // "Auto ReMap"
		boolean saved = !Player.autoReturn;
		form.commandAction((Command) field(HuntSettingsForm.class, "saveCommand").get(form), form);
		assertEquals(saved, Player.autoReturn);
		menu.setSelectedIndex(20, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		Thread.sleep(300);
		PkSettingsForm pk = (PkSettingsForm) Display.getDisplay(GameMidlet.instance).getCurrent();
		((ChoiceGroup) pk.get(1)).setSelectedIndex(2, true); // "Chế độ PK"
		((TextField) pk.get(3)).setString("Binh Hung");
		((ChoiceGroup) pk.get(6)).setSelectedIndex(1, true); // "Cho đi map 134-138"
		pk.commandAction((Command) field(PkSettingsForm.class, "saveCommand").get(pk), pk);

		// A restart: the defaults, then the load at start.
		Player.autoReturn = !saved;
		GameConfig.pkMode = 0;
		NameFilter.names.removeAllElements();
		Player.allowMap138 = false;
		// Clearing the private loaded flag lets load() run again instead of returning early.
		field(GameConfig.class, "loaded").setBoolean(null, false);
		GameConfig.load();
		assertEquals(saved, Player.autoReturn);
		assertEquals(2, GameConfig.pkMode);
		// The name list comes back as one space-joined string.
		assertEquals("Binh Hung", SettingsStore.joinNames(NameFilter.names));
		assertTrue(Player.allowMap138);
	}

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
