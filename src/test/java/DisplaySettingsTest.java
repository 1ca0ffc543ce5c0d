import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** "Đồ họa và nút bấm" saves a preset and the display options; the preset paces the game loop, and both come back at the next load. */
public class DisplaySettingsTest {
	@Test
	public void savedAppliedAndLoaded() throws Exception {
		MidletHarness.start();
		AutoMenu menu = GameConfig.menu;
		// Entry 23 of the auto menu opens the display settings form.
		menu.setSelectedIndex(23, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		Thread.sleep(300);
		GraphicsSettingsForm form = (GraphicsSettingsForm) Display.getDisplay(GameMidlet.instance).getCurrent();
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true); // "Nhẹ": 30 fps, 5 players, optimised
		((ChoiceGroup) form.get(2)).setSelectedIndex(2, true); // "Lớn"
		((ChoiceGroup) form.get(3)).setSelectedFlags(new boolean[] {true, false, true, false}); // safe mode, hidden map
		form.commandAction((Command) field(GraphicsSettingsForm.class, "saveCommand").get(form), form);
		Thread.sleep(2500);
		// 25 to 31 leaves room for timing jitter around the preset's 30 fps.
		assertTrue("fps " + Config.fps, Config.fps >= 25 && Config.fps <= 31);

		// A restart: the defaults, then the load at start reads the records back.
		GameConfig.applyDisplayPreset(60, 10, false);
		field(TouchSizePreset.class, "touchSize").setInt(null, 0);
		// With loaded cleared, the next load() reads the records as it would at start.
		field(GameConfig.class, "loaded").setBoolean(null, false);
		GameConfig.safeMode = GameConfig.mapHidden = false;
		GameConfig.load();
		assertEquals(30, GameConfig.getFps());
		assertEquals(5, GameConfig.getPlayerRenderLimit());
		assertTrue(Config.lowEffects);
		assertEquals(2, TouchSizePreset.getTouchSize());
		assertTrue(GameConfig.safeMode && !GameConfig.partyOnly && GameConfig.mapHidden && !GameConfig.hideEffects);

		// The render limit: of 7 players in view, 5 are drawn.
		for (int i = 0; i < 7; i++) {
			Player p = new Player() {
				public void draw(Graphics2 g) {
					drawn++;
				}
			};
			// 10 px inside the camera's corner puts each player in view.
			p.x = Notifier.cameraX + 10;
			p.y = Notifier.cameraY + 10;
			Notifier.players.addElement(p);
		}
		// The null graphics never reaches the overridden draw, which only counts calls.
		ActorRenderer.renderActors(null);
		assertEquals(5, drawn);
	}

	private static int drawn;

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
