import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J29: from the auto menu, a route to a map through an NPC's transfer and the linked maps, then a walk through one exit of the map. */
public class RouteTest {
	@Test
	public void routeToMapThenThroughExit() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("router"));
		assertEquals(1, MapManager.mapId);
		int scene = ImageDecoder.currentScene();
		// "Đi tới map" 112: map 1 -> 113 by NPC 25's transfer (mode 25), -> 112 by the exit tileLinks names
		MidletHarness.autoJob(29, "112");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 112 && !MapManager.isRouteBusy(), 15000));
		assertEquals(2, ImageDecoder.currentScene() - scene);
		// "Đi qua cổng" 0: exit 0 of map 112 leads to map 113
		MidletHarness.autoJob(30, "0");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 113 && !MapManager.isRouteBusy(), 10000));
		assertEquals(3, ImageDecoder.currentScene() - scene);
	}
}
