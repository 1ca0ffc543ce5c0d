import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Entering the map fills the world lists from the stand-in's messages (NPCs with their
 * types, monsters, a ground item, the other player with equipment and pet, a timed notice), a
 * kill shows with its drop, the cast and the hit back with their effects, the kill's experience
 * and money count in the hunt's rates per hour, a frame paints without error, and with "party
 * only" a tap on Lan does not choose her.
 */
public class GameScreenTest {
	@Test
	public void enteringTheMapFillsTheWorldAndAFramePaints() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("Viewer"));
		// Waits for the last of the map's messages: five monsters, the notice, and Lan with her
		// pet.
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
		assertTrue(AutoPlayer.specialTargets.contains(bear));
		// two hits kill a rabbit (100 hp): it dies and drops an item
		final Monster rabbit = (Monster) Notifier.monsters.elementAt(0);
		SyncVector target = new SyncVector();
		target.addElement(rabbit);
		HuntSession hunt = new HuntSession();
		// The hunt's start values are the current ones, so the rates count only the kill's gain.
		hunt.startTime = System.currentTimeMillis();
		hunt.startExperience = Player.local().experience;
		hunt.startMoney = Player.local().currency;
		// Skill 1 is selected before the two attacks.
		NetworkManager.getInstance().selectSkill(1);
		NetworkManager.getInstance().sendAttack(target, null, 0);
		NetworkManager.getInstance().sendAttack(target, null, 0);
		// the cast shows on the caster (Effect), the rabbit's hit back as its shot (Projectile2)
		final boolean[] seen = new boolean[2];
		assertTrue(MidletHarness.waitFor(new Callable() {
			public Object call() {
				for (int i = 0; i < Screen.entities.size(); i++) {
					seen[0] |= Screen.entities.elementAt(i) instanceof Effect;
					seen[1] |= Screen.entities.elementAt(i) instanceof Projectile2;
				}
				// Two ground items means the old one plus the drop; experience is compared as a
				// total, so it must start at 0.
				return Boolean.valueOf(rabbit.state == 0 && Notifier.items.size() == 2 && seen[0] && seen[1]
						&& Player.local().experience == 10 && Player.local().currency == hunt.startMoney + 1);
			}
		}, 3000));
		// 1 xu and 10 experience in an hour of a level needing 1000: 1 % of the level an hour
		FastStringBuilder info = TargetInfoFormatter.buildInfoText(hunt, hunt.startTime + 3600000L);
		StringBuffer text = new StringBuffer();
		// The builder is copied char by char so it can be compared as a String.
		for (int i = 0; i < info.length(); i++) {
			text.append(info.charAt(i));
		}
		assertEquals("1/h | +Exp: 1.00", text.toString());
		// 240 x 320 matches the device size the harness starts.
		Image frame = Image.createImage(240, 320);
		Notifier.getInstance().paint(new Graphics2(frame.getGraphics()));

		GameConfig.partyOnly = true;
		// A screen point is the world point minus the camera; y minus height is her top, and +8
		// lands inside the sprite.
		MidletHarness.tap(other.x + 8 - Notifier.cameraX, other.y - other.height + 8 - Notifier.cameraY);
		assertTrue(Player.local().nearestTarget != other);
	}
}
