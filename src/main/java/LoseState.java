/**
 * 输局一方的自动流程，由 started / ended 两个标志划分阶段：
 * 未开始 -> 进入地图 110 (started) -> 进入地图 111 (ended) -> 离开 111 后复位
 */
public final class LoseState extends AutoPlayer {
    private static boolean started = false;
    private static boolean ended = false;

    public boolean reloginOnDeath;
    public boolean challengeAsked;
    public int pendingSlot;

    private long idleSince;
    private long stateStart;
    private long lastAcceptTime = 0L;

    public final void resetState() {
        super.resetState();
        started = false;
        ended = false;
        pendingSlot = -1;
        reloginOnDeath = false;
        challengeAsked = false;
        idleSince = System.currentTimeMillis();
    }

    public final void onTick() {
        if (AutoPlayer.isSelfDead()) {
            if (MapManager.mapId == 111) {
                if (Player.autoReconnect && reloginOnDeath) {
                    reloginOnDeath = false;
                    started = false;
                    ended = false;
                    challengeAsked = false;
                    // the login screen's 31 s countdown logs in again
                    ((LoginScreen) Config.mainScreen).countdownActive = true;
                    ((LoginScreen) Config.mainScreen).countdownStart = System.currentTimeMillis();
                    GameConnection.getInstance().disconnect();
                    Config.screen.showLogin();
                }
                return;
            }
            AutoPlayer.refreshAndWait(true);
            return;
        }

        if (System.currentTimeMillis() - idleSince >= 30000L) {
            Notifier.showMessage("chao e. a dung day tu chieu");
            idleSince = System.currentTimeMillis();
        }

        GameConfig.instance.update();

        if (!started && !ended) {
            // 阶段 1: 回到指定地图并等待进入地图 110
            if (MapManager.mapId == 110) {
                started = true;
                ended = false;
                stateStart = System.currentTimeMillis();
                return;
            }
            if (MapManager.mapId != BotConfig.homeMapId || MapManager.areaId != BotConfig.homeZoneId) {
                if (MapManager.mapId == 111 || MapManager.mapId == 129 || MapManager.mapId == 149) {
                    AutoPlayer.sleep(1000L);
                    AutoPlayer.refreshAndWait(false);
                    return;
                }
                moveAndWait(BotConfig.homeMapId, BotConfig.homeZoneId, -1, -1);
                return;
            }
            if (!challengeAsked) {
                Notifier.selectNpcOption(5, 1, 0);
                if (GameFlags.awaitChallenge()) {
                    challengeAsked = true;
                    AutoPlayer.sleep(1000L);
                }
            }
            if (pendingSlot > 0) {
                NetworkManager.getInstance().sendSlot(pendingSlot);
                pendingSlot = -1;
                return;
            }
        } else if (started && !ended) {
            // 阶段 2: 等待败北 (地图切到 111)
            if (MapManager.mapId == 111) {
                started = true;
                ended = true;
                // in the match: a death here logs in again (Auto Reconnect)
                reloginOnDeath = true;
                return;
            }
            if (MapManager.mapId == 110) {
                Player arenaNpc = Notifier.findNpc(0);
                if (Player.local().x != arenaNpc.x || Player.local().y != arenaNpc.y) {
                    Player.moveTo(arenaNpc.x, arenaNpc.y);
                    AutoPlayer.sleep(1000L);
                    lastAcceptTime = System.currentTimeMillis();
                    return;
                }
                if (System.currentTimeMillis() - lastAcceptTime >= 2000L) {
                    NetworkManager.getInstance().sendArena((short) 3, String.valueOf(BotConfig.acceptCode));
                    Notifier.getInstance().closeMenus();
                    AutoPlayer.sleep(3000L);
                    lastAcceptTime = System.currentTimeMillis();
                }
                return;
            }
            if (System.currentTimeMillis() - stateStart > 30000L) {
                started = false;
                ended = false;
                return;
            }
        } else if (started && ended) {
            // 阶段 3: 离开地图 111 后重置状态
            if (MapManager.mapId != 111) {
                started = false;
                ended = false;
                AutoPlayer.sleep(1000L);
                return;
            }
        }
    }

    public final String toString() {
        return "L\u00f4i lose";
    }
}
