/**
 * Works out a numeric auto-play status from global config flags, the connection, and the local
 * player, then shows it as text or draws it in a font that depends on the state. Both
 * currentStatusText and drawStatus call stateFor with the wall-clock time. They use the result as
 * an index into the parallel arrays statusTexts and autoStatusTexts, so every code stateFor
 * returns must stay below their length.
 */
final class AutoStatus {
    private static final String[] statusTexts = new String[] {"Tắt", "Mất kết nối", "Chờ hồi sinh", "Đang chuyển map", "Túi đầy", "Đang làm nhiệm vụ", "Đang buff", "Đang đánh", "Chờ mục tiêu", "Đang tạo nhóm"};
    /**
     * Sized from statusTexts, which is initialised first because static fields initialise in
     * textual order; the static block fills it.
     */
    private static final String[] autoStatusTexts = new String[statusTexts.length];
    private static final TextCache textCache = new TextCache();
    private static long lastCheckTime;
    private static int cachedState;

    private AutoStatus() {
    }

    // The state is recomputed at most once every 250 ms; earlier calls get the cached value.
    static int stateFor(long gameTime) {
        // Example: a call at 1000 sets lastCheckTime to 1250. A call at 1100 gets the cached
        // value, while calls at 1300 or at 900 (gap 350) recompute.
        if (gameTime < lastCheckTime && lastCheckTime - gameTime <= 250L) {
            return cachedState;
        } else {
            lastCheckTime = gameTime + 250L;
            // Any single active task or flag counts as running; with none of them set, state 0
            // wins over every other check.
            boolean autoRunning = GameConfig.currentTask != null || GameConfig.autoActive || GameConfig.autoLoopEnabled || GameConfig.autoWaitEnabled || GameConfig.buffEnabled || GameConfig.autoPartyEnabled;
            if (!autoRunning) {
                cachedState = 0;
                return 0;
            } else if (!GameConnection.getInstance().isConnected()) {
                cachedState = 1;
                return 1;
            } else {
                Player player = Player.local();
                // Zero HP or player state 14 or 5 yields state 2.
                if (player.hp > 0 && player.state != 14 && player.state != 5) {
                    if (Player.changingMap) {
                        cachedState = 3;
                        return 3;
                    } else if (GameConfig.currentTask != null && Player.freeSlots() == 0) {
                        cachedState = 4;
                        return 4;
                    } else if (GameConfig.currentTask instanceof QuestTask) {
                        cachedState = 5;
                        return 5;
                    } else if (GameConfig.currentTask instanceof AutoMoveController || GameConfig.currentTask == null && GameConfig.buffEnabled) {
                        cachedState = 6;
                        return 6;
                    } else if ((player.target == null || player.target.hp <= 0 || player.target.state <= 1) && (player.nearestTarget == null || player.nearestTarget.hp <= 0)) {
                        cachedState = GameConfig.currentTask == null && GameConfig.autoPartyEnabled ? 9 : 8;
                        return cachedState;
                    } else {
                        cachedState = 7;
                        return 7;
                    }
                } else {
                    cachedState = 2;
                    return 2;
                }
            }
        }
    }

    static String currentStatusText() {
        return statusTexts[stateFor(System.currentTimeMillis())];
    }

    static void drawStatus(Graphics2 graphics, int x, int y, int hAlign) {
        int state = stateFor(System.currentTimeMillis());
        // States 5, 6, 7 and 9 use the active font, 1, 2 and 4 use the warning font, 0 uses the
        // disabled font, and 3 and 8 use the normal font.
        Font2 font = state >= 5 && state != 8 ? Font2.activeFont : (state != 1 && state != 2 && state != 4 ? (state == 0 ? Font2.disabledFont : Font2.normalFont) : Font2.warningFont);
        font.drawString(graphics, textCache.lookup(font, autoStatusTexts[state], hAlign), x, y, 0);
    }

    static {
        for (int index = 0; index < statusTexts.length; ++index) {
            autoStatusTexts[index] = new StringBuffer().append("Auto: ").append(statusTexts[index]).toString();
        }

    }
}
