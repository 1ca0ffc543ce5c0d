/**
 * Device facts and thread helpers.
 */
public final class Platform {
	/**
	 * -1 when the device does not name its platform, else 0.
	 */
	public static int deviceType = System.getProperty("microedition.platform") == null ? -1 : 0;

	/**
	 * Sleeps for ms milliseconds; an interrupt only ends the sleep early.
	 */
	public static void sleep(long ms) {
		// The interrupt is swallowed here, so a caller only sees that less than ms may have
		// passed.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
