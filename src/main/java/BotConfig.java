/**
 * Settings of the arena bots (WinState challenges, LoseState accepts): the home spot where the
 * bots wait, the opponent and the code sent to accept the duel. Taken when a bot is started.
 */
final class BotConfig {
	static int homeMapId = -1;
	static int homeZoneId = -1;
	static int acceptCode;
	static String opponentName = "";

	private BotConfig() {
	}
}
