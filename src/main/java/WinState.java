/**
 * 赢局一方的自动流程，由 phaseOne / phaseTwo 两个标志划分阶段：
 * 阶段 1: 在指定地图向对手发起挑战
 * 阶段 2: 在地图 110 等待战斗开始
 * 阶段 3: 在地图 111 对目标放技能，目标不在且倒计时结束后重置
 */
public final class WinState extends AutoPlayer {
    private static boolean phaseOne = false;
    private static boolean phaseTwo = false;

    private long lastChallengeTime;
    private long lastAcceptTime = 0L;
    private long lastApproachTime;
    private long phaseOneStart;
    private long phaseTwoStart;

    public final void resetState() {
        super.resetState();
        phaseOne = false;
        phaseTwo = false;
    }

    public final void onTick() {
        if (AutoPlayer.isSelfDead()) {
            if (MapManager.mapId != 111) {
                AutoPlayer.refreshAndWait(true);
            }
            return;
        }

        if (!phaseOne && !phaseTwo) {
            // 阶段 1: 向对手发起挑战，等待进入地图 110
            if (MapManager.mapId == 110) {
                phaseOne = true;
                phaseTwo = false;
                phaseOneStart = System.currentTimeMillis();
                return;
            }
            if (MapManager.mapId == BotConfig.homeMapId && MapManager.areaId == BotConfig.homeZoneId) {
                Player arenaNpc = Notifier.findNpc(0);
                if (Player.local().x != arenaNpc.x || Player.local().y != arenaNpc.y) {
                    Player.moveTo(arenaNpc.x, arenaNpc.y);
                    AutoPlayer.sleep(1000L);
                    return;
                }
                for (int i = 0; i < Notifier.players.size(); i++) {
                    Player candidate = (Player) Notifier.players.elementAt(i);
                    if (BotConfig.opponentName.equals(candidate.name) && System.currentTimeMillis() - lastChallengeTime >= 5000L) {
                        NetworkManager.getInstance().sendArena((short) 2, BotConfig.opponentName);
                        Notifier.getInstance().closeMenus();
                        lastChallengeTime = System.currentTimeMillis();
                        return;
                    }
                }
                return;
            }
            if (MapManager.mapId == 111 || MapManager.mapId == 129 || MapManager.mapId == 149) {
                AutoPlayer.sleep(1000L);
                AutoPlayer.refreshAndWait(false);
                return;
            }
            moveAndWait(BotConfig.homeMapId, BotConfig.homeZoneId, -1, -1);
            return;
        }

        if (phaseOne && !phaseTwo) {
            // 阶段 2: 等待战斗开始
            if (MapManager.mapId == 111) {
                phaseOne = true;
                phaseTwo = true;
                phaseTwoStart = System.currentTimeMillis();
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
                if (System.currentTimeMillis() - lastAcceptTime >= 3000L) {
                    NetworkManager.getInstance().sendArena((short) 3, String.valueOf(BotConfig.acceptCode));
                    Notifier.getInstance().closeMenus();
                    AutoPlayer.sleep(3000L);
                    lastAcceptTime = System.currentTimeMillis();
                }
                return;
            }
            if (System.currentTimeMillis() - phaseOneStart > 30000L) {
                phaseOne = false;
                phaseTwo = false;
                return;
            }
            return;
        }

        if (phaseOne && phaseTwo) {
            // 阶段 3: 战斗中对目标使用技能，目标不在时等待倒计时结束
            if (MapManager.mapId != 111) {
                phaseOne = false;
                phaseTwo = false;
                phaseTwoStart = System.currentTimeMillis();
                AutoPlayer.sleep(2000L);
                return;
            }
            if (System.currentTimeMillis() - phaseTwoStart >= 59000L) {
                Player target = null;
                for (int i = 0; i < Notifier.players.size(); i++) {
                    Player candidate = (Player) Notifier.players.elementAt(i);
                    if (candidate.name.equals(BotConfig.opponentName)) {
                        target = candidate;
                        break;
                    }
                }
                if (target == null) {
                    int now = (int) (System.currentTimeMillis() / 1000L);
                    if (Notifier.durationSeconds - (now - Notifier.startSeconds) <= 0) {
                        phaseOne = false;
                        phaseTwo = false;
                        phaseTwoStart = System.currentTimeMillis();
                        AutoPlayer.sleep(2000L);
                    }
                    return;
                }
                if (AutoPlayer.currentSkill != null && target.hp > 0) {
                    TimedItem skill = AutoPlayer.currentSkill;
                    Player self = Player.local();
                    if (skill.template.category == 2) {
                        if (System.currentTimeMillis() - skill.startTime >= skill.durationMs + 50L) {
                            NetworkManager.getInstance().selectSkill(skill.template.id);
                            NetworkManager.getInstance().sendUseSkill();
                            skill.startTime = System.currentTimeMillis();
                            skill.flashing = true;
                            if (!GameConfig.hideEffects) {
                                self.setEffect(Notifier.effectFor(skill.template.id), 0);
                            }
                        }
                    } else {
                        if (skill.template.category == 1 || skill.template.category == 3) {
                            int dx = MathUtil.abs(self.x - target.x);
                            int dy = MathUtil.abs(self.y - target.y);
                            if ((dx > skill.rangeX + 30 || dy > skill.rangeY + 30)
                                    && System.currentTimeMillis() - lastApproachTime > 1500L) {
                                AutoPlayer.approachPlayer(target);
                                lastApproachTime = System.currentTimeMillis();
                            }
                        }
                        if (System.currentTimeMillis() - skill.startTime >= skill.durationMs + 50L) {
                            AutoPlayer.sendTargets.removeAllElements();
                            AutoPlayer.sendPlayers.removeAllElements();
                            AutoPlayer.sendPlayers.addElement(target);
                            NetworkManager.getInstance().selectSkill(skill.template.id);
                            NetworkManager.getInstance().sendAttack(AutoPlayer.sendTargets, AutoPlayer.sendPlayers, 2);
                            skill.startTime = System.currentTimeMillis();
                            skill.flashing = true;
                            if (!GameConfig.hideEffects) {
                                self.setEffect(Notifier.effectFor(skill.template.id), 0);
                            }
                        }
                    }
                    lastActionTime = System.currentTimeMillis();
                }
            }
        }
    }

    public final String toString() {
        return "L\u00f4i win";
    }
}
