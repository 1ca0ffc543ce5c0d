import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item tasks, each started from the auto menu with an item id: every stack of an item to the box and back,
 * delete all of an item, combine 20 crystals (454) into an item, use one bag slot until it is empty.
 * A new character brings 21 crystals, an armour (455), 30 buns (456), stones (457) 10 + 5, leaves (459) 3 + 4.
 */
public class ItemTasksTest {
	/**
	 * All tests share one character, and each works on its own item, so their order does not
	 * matter.
	 */
	@BeforeClass
	public static void enter() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("porter"));
		// Waits until both stone stacks (10 + 5) are in, so every test starts from the full bag.
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(457) == 15, 5000));
	}

	/**
	 * Sums the quantity over every box stack of the template, skipping empty slots.
	 */
	static int boxCount(int templateId) {
		int n = 0;
		Item2[] box = Player.local().boxItems;
		for (int i = 0; i < box.length; i++) {
			if (box[i] != null && box[i].template.id == templateId) {
				n += box[i].quantity;
			}
		}
		return n;
	}

	@Test
	public void moveEveryStackToBoxAndBack() throws Exception {
		MidletHarness.autoJob(27, "457");
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(457) == 0 && boxCount(457) == 15, 5000));
		Thread.sleep(300);
		MidletHarness.autoJob(28, "457");
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(457) == 15 && boxCount(457) == 0, 5000));
	}

	@Test
	public void deleteAll() throws Exception {
		MidletHarness.autoJob(26, "459");
		assertTrue(MidletHarness.waitFor(() -> Player.findItemIndex(459) < 0, 5000));
	}

	@Test
	public void combineCrystals() throws Exception {
		MidletHarness.autoJob(25, "455");
		// 21 crystals less the 20 combined leaves 1.
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(454) == 1, 5000));
		assertEquals(455, Notifier.mainItem.template.id);
		assertEquals(1, Player.countItem(455));
	}

	@Test
	public void useOneSlotRepeatedly() throws Exception {
		MidletHarness.autoJob(32, "456");
		assertTrue(MidletHarness.waitFor(() -> Player.findItemIndex(456) < 0, 8000));
	}
}
