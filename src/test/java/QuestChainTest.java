import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto Nhiệm Vụ 10" runs the main quest chain (take, talk, command, hand in) up to step 9,
 * "Trả NV" hands in one more quest, and "Auto Nhiệm Vụ 20S" runs it on up to step 17; each ends on
 * its own.
 */
public class QuestChainTest {
	@Test
	public void chainsRunToTheirEnd() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("chuoinv"));
		MidletHarness.autoJob(6, null);
		// The job is set as it starts, before any step runs.
		assertTrue(GameConfig.currentTask instanceof AutoQuestTask2);
		assertTrue(MidletHarness.waitFor(() -> GameConfig.currentTask == null, 60000));
		assertEquals(9, Player.local().questStep);
		MidletHarness.autoJob(7, null);
		assertTrue(MidletHarness.waitFor(() -> GameConfig.currentTask == null, 20000));
		assertEquals(10, Player.local().questStep);
		// Each job goes on from the step the previous one left, so these three must run in this
		// order.
		MidletHarness.autoJob(8, null);
		assertTrue(MidletHarness.waitFor(() -> GameConfig.currentTask == null, 60000));
		assertEquals(17, Player.local().questStep);
	}
}
