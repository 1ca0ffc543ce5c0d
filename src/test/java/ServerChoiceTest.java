import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server list comes from the Server-List attribute; a chosen server is stored and chosen again at start. */
public class ServerChoiceTest {
	@Test
	public void chooseServerFromTheSetting() throws Exception {
		MidletHarness.start();
		assertEquals(2, ServerTable.indices.length);
		assertEquals("second", ServerTable.names[1]);
		LoginScreen menu = (LoginScreen) Config.mainScreen;
		menu.onResult(1002, null);
		// a tap on the drawn row "local" chooses it (in touch mode the row is drawn 23 px above its slot)
		MidletHarness.tap(90, 218);
		Thread.sleep(700);
		assertEquals(0, Storage.getInt("indServer"));
		menu.onResult(1002, null);
		assertTrue(Config.activeStrip.active);
		MidletHarness.press(-2);
		MidletHarness.press(-5);
		// Down once, then fire, takes the second server, whose port is the harness's.
		assertEquals(1, Storage.getInt("indServer"));
		assertEquals(MidletHarness.port, GameMidlet.port);
		// What the next start runs: the stored server is chosen again.
		Config.activeStrip.selectedIndex = 0;
		LoginScreen.applySelectedServer();
		assertEquals(1, Config.activeStrip.selectedIndex);
		// Reload the list (20100).
		ServerTable.indices = null;
		menu.onResult(20100, null);
		assertEquals(2, ServerTable.indices.length);
	}
}
