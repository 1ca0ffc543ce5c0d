/**
 * Settings kept for the running session: the name of the character last entered, read by the
 * reconnect before the record store.
 */
public final class SavedSettings {
	/**
	 * Null until a character name is stored.
	 */
	public static String savedCharName;

	/**
	 * Static holder only; never instantiated.
	 */
	private SavedSettings() {
	}
}
