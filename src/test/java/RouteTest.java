import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J29: from the auto menu, a route to a map through the linked maps, then a walk through one exit of the map. */
public class RouteTest {
	@Test
	public void routeToMapThenThroughExit() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("router"));
		assertEquals(1, MapManager.mapId);
		int scene = ImageDecoder.currentScene();
		// "Đi tới map" 5: map 1 -> 3 -> 4 -> 5, each by the exit tileLinks names
		MidletHarness.autoJob(30, "5");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 5 && !MapManager.isRouteBusy(), 15000));
		assertEquals(3, ImageDecoder.currentScene() - scene);
		// "Đi qua cổng" 0: exit 0 of map 5 leads to map 7
		MidletHarness.autoJob(31, "0");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 7 && !MapManager.isRouteBusy(), 10000));
		assertEquals(4, ImageDecoder.currentScene() - scene);
	}
}
