import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * With "Đá" unticked in "Cài đặt nhặt đồ" (so not "Nhặt tất cả" either), the hunt picks up
 * the potions the rabbits drop into the bag and leaves the wolves' stones on the ground.
 */
public class PickupTest {
	@Test
	public void takesPotionsLeavesStones() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("picker"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		MidletHarness.autoJob(16, null);
		Form form = MidletHarness.shownForm(PickupSettingsForm.class);
		ChoiceGroup types = (ChoiceGroup) form.get(2);
		types.setSelectedIndex(2, false); // "Đá"
		((PickupSettingsForm) form).itemStateChanged(types);
		assertTrue(!types.isSelected(8)); // "Nhặt tất cả" went off with it
		MidletHarness.saveForm(form);
		final int potions = Player.countItem(0);
		final int stones = Player.countItem(457);
		// Rabbits drop potions (template 0) and wolves drop stones (457) where they fall, so both
		// kinds reach the ground during this hunt.
		MidletHarness.autoJob(0, null);
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(0) > potions && onGround(457), 30000));
		// Gives the hunt time to take the stone if the filter let it through.
		Thread.sleep(2000);
		assertTrue(onGround(457));
		assertEquals(stones, Player.countItem(457));
	}

	private static boolean onGround(int templateId) {
		for (int i = 0; i < Notifier.items.size(); i++) {
			MovingUnit item = (MovingUnit) Notifier.items.elementAt(i);
			// Items without a template never match.
			if (item.template != null && item.template.id == templateId) {
				return true;
			}
		}
		return false;
	}
}
