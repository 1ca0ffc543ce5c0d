import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Hang 9x" from the auto menu: from town to the caves 157, 158 and 159, each cleared, then the hunt ends. */
public class HangHuntTest {
	@Test
	public void clearsTheThreeCaves() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("hanger"));
		MidletHarness.autoJob(9, null);
		assertTrue(GameConfig.currentTask instanceof HangHunter);
		// Each cave has its own wait, so a stall shows which one was not reached: 10 s from town,
		// then 30 s per clear.
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 157, 10000));
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 158, 30000));
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 159, 30000));
		// The hunt ends by clearing the task and staying in the last cave.
		assertTrue(MidletHarness.waitFor(() -> GameConfig.currentTask == null, 30000));
		assertEquals(159, MapManager.mapId);
		assertNull(GameConfig.currentTask);
	}
}
