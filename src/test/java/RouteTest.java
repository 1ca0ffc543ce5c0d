import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * From the auto menu, a route to a map through an NPC's transfer and the linked maps, then a
 * walk through one exit of the map; with map 138 allowed and its token bought ("Cài PK & đi map"),
 * a route to map 135: the first run buys a Cổ lệnh with the purse, the second uses it to map 138, then takes
 * 138's exit until it is 135.
 */
public class RouteTest {
	@Test
	public void routeToMapThenThroughExit() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("router"));
		assertEquals(1, MapManager.mapId);
		int scene = ImageDecoder.currentScene();
		// "Đi tới map" 112: map 1 -> 113 by NPC 25's transfer (mode 25), -> 112 by the exit mapLinks names
		MidletHarness.autoJob(30, "112");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 112 && !MapManager.isRouteBusy(), 15000));
		// One scene per map change: 1 to 113, then 113 to 112.
		assertEquals(2, ImageDecoder.currentScene() - scene);
		// "Đi qua cổng" 0: exit 0 of map 112 leads to map 113
		MidletHarness.autoJob(31, "0");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 113 && !MapManager.isRouteBusy(), 10000));
		assertEquals(3, ImageDecoder.currentScene() - scene);
		MidletHarness.autoJob(20, null);
		Form form = MidletHarness.shownForm(PkSettingsForm.class);
		((ChoiceGroup) form.get(form.size() - 1)).setSelectedFlags(new boolean[] {false, true, false, true, false});
		MidletHarness.saveForm(form);
		MidletHarness.autoJob(30, "135");
		// Two tokens at 50 xu each: 100 - 2 x 50 = 0, true only for a character still on its
		// starting purse.
		assertTrue(MidletHarness.waitFor(() -> Player.findItem(490) != null && !MapManager.isRouteBusy(), 10000));
		// two at 50 xu took the new character's purse
		assertEquals(0, Player.local().currency);
		MidletHarness.autoJob(30, "135");
		// Exit 0 of map 138 leads to 134, 135, 136, 137 in turn; from 134 the route comes back to
		// 138, and the next exit gives 135.
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 135 && !MapManager.isRouteBusy(), 20000));
	}
}
