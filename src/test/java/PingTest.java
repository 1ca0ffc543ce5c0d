import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the game the client pings the stand-in; the round trip (and the fps) are what the overlay shows. */
public class PingTest {
	@Test
	public void pingMeasuresTheRoundTrip() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("pim"));
		long end = System.currentTimeMillis() + 5000;
		while (PingMonitor.latency <= 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Stays at or below 0 until a reply comes; 10 s or more fails.
		assertTrue(PingMonitor.latency > 0 && PingMonitor.latency < 10000);
		assertTrue(Config.fps > 0);
	}
}
