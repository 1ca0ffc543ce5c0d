import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * J10: entering the map fills the world lists from the stand-in's messages (NPCs with their
 * types, monsters, a ground item, the other player with equipment and pet, a timed notice), a
 * kill shows with its drop, and a frame paints without error.
 */
public class GameScreenTest {
	@Test
	public void enteringTheMapFillsTheWorldAndAFramePaints() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("Viewer"));
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				Player lan = Notifier.findPlayer(900);
				return Boolean.valueOf(Notifier.monsters.size() == 5 && Notifier.timedNotices.size() == 1
						&& lan != null && lan.pet != null);
			}
		}, 5000));
		assertEquals(10, Notifier.units.size());
		assertNotNull(Notifier.findNpc(25));
		assertNotNull(Notifier.findNpc(26));
		assertEquals(1, Notifier.items.size());
		assertNotNull(((MovingUnit) Notifier.items.elementAt(0)).template);
		Player other = Notifier.findPlayer(900);
		assertEquals("Lan", other.name);
		assertNotNull(other.equipment[0]);
		assertEquals(null, other.equipment[1]);
		assertNotNull(other.pet);
		// the elite bear (10 x its template's hp) is graded tier 1 for the auto hunt
		Monster bear = (Monster) Notifier.monsters.elementAt(4);
		assertEquals(1, bear.tier);
		assertTrue(AutoPlayer.targetList.contains(bear));
		// two hits kill a rabbit (100 hp): it dies and drops an item
		final Monster rabbit = (Monster) Notifier.monsters.elementAt(0);
		SyncVector target = new SyncVector();
		target.addElement(rabbit);
		NetworkManager.getInstance().sendAttack(target, null, 0);
		NetworkManager.getInstance().sendAttack(target, null, 0);
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(rabbit.state == 0 && Notifier.items.size() == 2);
			}
		}, 3000));
		Image frame = Image.createImage(240, 320);
		Notifier.getInstance().paint(new Graphics2(frame.getGraphics()));
	}
}
