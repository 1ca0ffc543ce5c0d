import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-games and a repeated action, each started from the auto menu: flip cards on map 72 (reached by a route), exorcism (the
 * board the stand-in dealt at entering), a repeated action at the player's spot.
 */
public class MiniGamesTest {
	/**
	 * The three tests share this one game, so bag counts carry over; each test checks only items
	 * of its own kind.
	 */
	@BeforeClass
	public static void enter() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("player"));
		// A new character has two stacks of stones (457), 10 and 5, so 15; the exorcism board
		// comes with the character data.
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(457) == 15 && Notifier.getInstance().grid != null, 5000));
	}

	@Test
	public void flipCards() throws Exception {
		// the teleporter of map 1 takes the route to map 72
		MidletHarness.autoJob(30, "72");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 72 && !MapManager.isRouteBusy(), 10000));
		// ten flips: the deck of ten has two chests, each a stone (457)
		MidletHarness.autoJob(24, "9");
		// Ten flips turn the whole shuffled deck, so both chests: 15 + 2 = 17. An eleventh flip
		// shuffles a new deck.
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(457) == 17, 5000));
	}

	@Test
	public void exorcism() throws Exception {
		// Kept to compare by reference: a scored round deals a fresh board, which replaces this
		// array.
		int[] board = Notifier.getInstance().grid;
		MidletHarness.autoJob(13, null);
		// six choices a second apart, then the stand-in scores them and deals a new board
		assertTrue(MidletHarness.waitFor(() -> Notifier.getInstance().grid != board, 10000));
		// each ghost named right gives a talisman (460)
		assertEquals(6, Player.countItem(460));
	}

	@Test
	public void repeatedAction() throws Exception {
		// ten actions on object 33 at the player's spot: every fifth gives an ore (458)
		MidletHarness.autoJob(33, "10");
		// Ten actions with an ore every fifth give 10 / 5 = 2; the bag starts without ores.
		assertTrue(MidletHarness.waitFor(() -> Player.countItem(458) == 2, 5000));
	}
}
