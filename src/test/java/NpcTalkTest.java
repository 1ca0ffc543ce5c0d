import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Fire next to an NPC asks the stand-in for its menu, which opens as the strip; a choice goes back. */
public class NpcTalkTest {
	@Test
	public void talkingToTheZoneNpcOpensItsMenuAndTheChoiceReachesTheServer() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("Talker"));
		// next to the zone NPC 13 (x 48), then fire
		Player.moveTo(56, 312);
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(Config.activeStrip.active);
			}
		}, 3000));
		assertEquals(13, Player.local().focus.unitType.id);
		assertEquals("Chuyển khu", Notifier.findNpc(13).unitType.texts[0][0]);
		// Taken before the second fire, so only a zone list sent in answer to the choice counts.
		final int zoneReplies = Notifier.zoneUpdateCount;
		// fire again takes the selected entry: the stand-in answers with a dialog and the zone list
		MidletHarness.press(-5);
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(Notifier.zoneUpdateCount > zoneReplies && Config.activeDialog != null);
			}
		}, 3000));
		// One count per zone; zone 0 holds this character and the other player on the same map, 1
		// + 1 = 2.
		assertEquals(StubServer.ZONES, Notifier.getInstance().zones.length);
		// this character and the other player
		assertEquals(2, Notifier.getInstance().zones[0]);
	}
}
