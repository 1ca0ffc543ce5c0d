import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * "Tàn sát" on map 2 with "Chuyển map hết quái" and "Auto hồi sinh lượng" kills the zone's
 * monsters, changes zone when none is left (zone 0 to 5), and after a death (the monsters hit
 * back) revives where it lies (REVIVE, no trip to town) and hunts on.
 */
public class HuntTest {
	@Test
	public void killsChangesZoneAndRevivesInPlace() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("hunter"));
		// Entry 30 with "2" travels to map 2; the wait also needs the route to finish.
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		final Player me = Player.local();
		MidletHarness.autoJob(15, null);
		Form form = MidletHarness.shownForm(HuntSettingsForm.class);
		// normal monsters and bosses, not the elite bear (3000 hp keeps a zone from emptying)
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {true, false, true, false});
		((ChoiceGroup) form.get(form.size() - 1)).setSelectedFlags(new boolean[] {false, true, false, false, true});
		MidletHarness.saveForm(form);
		MidletHarness.autoJob(0, null);
		final HuntSession hunt = (HuntSession) GameConfig.currentTask;
		assertTrue(MidletHarness.waitFor(() -> MapManager.areaId == 5, 40000));
		assertTrue(MidletHarness.waitFor(() -> me.hp <= 0, 60000));
		// The scene is kept at death; the same scene at full hp shows the revive happened in
		// place, with no map load.
		int scene = ImageDecoder.currentScene();
		assertTrue(MidletHarness.waitFor(() -> me.hp == me.maxHp, 5000));
		assertEquals(scene, ImageDecoder.currentScene());
		// hunts on: a monster hits back again
		assertTrue(MidletHarness.waitFor(() -> me.hp > 0 && me.hp < me.maxHp, 15000));
		assertTrue(GameConfig.currentTask == hunt);
	}
}
