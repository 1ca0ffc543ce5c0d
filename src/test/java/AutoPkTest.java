import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * J19: "Auto pk" beside the stand-in's Hung (PK flag up, map 2 zone 0) spares him while his name
 * is in the group list ("Auto nhóm", Thành viên 1), and attacks him once the name is taken out.
 */
public class AutoPkTest {
	@Test
	public void sparesTheListedNameThenAttacks() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("pker"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		assertTrue(MidletHarness.waitFor(() -> Notifier.findPlayer(901) != null, 3000));
		final Player hung = Notifier.findPlayer(901);
		final Player me = Player.local();
		// walk left beside him (within the 60 px of the attack skill)
		GameCanvas.getInstance().keyPressed(-3);
		MidletHarness.waitFor(() -> me.x <= hung.x + 30, 5000);
		GameCanvas.getInstance().keyReleased(-3);
		Thread.sleep(300);
		assertTrue(Math.abs(me.x - hung.x) <= 50);
		groupMember("Hung");
		MidletHarness.autoJob(3, null);
		assertTrue(GameConfig.currentTask instanceof AutoPkTask);
		Thread.sleep(4000);
		assertEquals(hung.maxHp, hung.hp);
		groupMember("");
		assertTrue(MidletHarness.waitFor(() -> hung.hp < hung.maxHp, 8000));
	}

	/** "Auto nhóm" with name as Thành viên 1, saved. */
	private static void groupMember(String name) throws Exception {
		MidletHarness.autoJob(22, null);
		Form form = MidletHarness.shownForm(AutoGroupForm.class);
		((TextField) form.get(2)).setString(name);
		MidletHarness.saveForm(form);
	}
}
