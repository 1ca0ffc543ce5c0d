/**
 * Repeats the quest cycle until doneCount reaches NvhnSettingsForm.savedTaskCount or the task is marked
 * finished.
 */
public final class AutoQuestTask extends QuestTask {

    public AutoQuestTask() {
        super(0);
    }

    /**
     * The message goes only to the quest task that is currently active, and is dropped when there
     * is none.
     */
    public static void sendMessage(String message) {
        if (QuestTask.current() != null) {
            QuestTask.current().checkMessage(message);
        }
    }

    @Override
    public void onTick() {
        updateAt(System.currentTimeMillis());
    }

    /**
     * The time is passed in rather than read here. The checks run in a fixed order: stop, accept,
     * submit, leave a teleport map, travel, then hunt.
     */
    void updateAt(long now) {
        if (!tick(now)) {
            return;
        }
        // There are three ways to stop: the daily count is reached, the NPC has said the quests
        // are used up, or a pending TimedTask has been running for at least 3600000 ms (one hour)
        // since startTime.
        if (doneCount >= NvhnSettingsForm.savedTaskCount
                || finished
                || (pendingTask instanceof TimedTask
                && now - startTime >= 3600000L)) {
            abort("Hoàn thành NVHN (" + doneCount + "/" + NvhnSettingsForm.savedTaskCount + ")!");
            return;
        }
        ActionInfo quest = getQuestEntry();
        // A null entry means no quest is held. The message shows the next number, so after 2 done
        // with a limit of 10 it reads 3/10.
        if (quest == null) {
            if (ensureNpcInRange(npcMapId, now)) {
                Notifier.showMessage("Nhận NVHN " + (doneCount + 1) + "/" + NvhnSettingsForm.savedTaskCount);
                setMode(TYPE_ACCEPT, now);
            }
            return;
        }
        if (quest.progress >= quest.required) {
            if (ensureNpcInRange(npcMapId, now)) {
                // Claiming the reward needs at least one free inventory slot. Otherwise a fail
                // reason is set and the mode is left unchanged.
                if (Player.freeSlots() <= 0) {
                    setFailReason("Hành trang đầy, cần chỗ để nhận thưởng NVHN.");
                } else {
                    setMode(TYPE_SUBMIT, now);
                }
            }
            return;
        }
        if (MapManager.isTeleportMap(MapManager.mapId)) {
            if (walkToNpc(25, now)) {
                setMode(TYPE_TRAVEL, now);
            }
            return;
        }
        targetMapId = quest.mapId;
        if (MapManager.mapId != quest.mapId) {
            moveAndWait(quest.mapId, -2, -1, -1);
            return;
        }
        // Arriving on a new map restarts the 10-second timer, so a zone hop cannot fire as soon as
        // the task arrives.
        if (lastMapId != MapManager.mapId) {
            lastMapId = MapManager.mapId;
            lastCheckTime = now;
        }
        targetZone = MapManager.areaId;
        // Sampled before tickPickup, so a pickup before or after it ends this tick.
        boolean pickingBeforeMove = isPicking();
        tickPickup(-1);
        if (pickingBeforeMove || isPicking()) {
            return;
        }
        tickAttack(quest.monsterKind, 1);
        Monster target = Player.local().target;
        // A matching nearest monster still on the map restarts the 10-second wait.
        if (canAttack(target, quest.monsterKind, 1)
                && Notifier.monsters.contains(target)) {
            lastCheckTime = now;
        } else if (now - lastCheckTime >= 10000L
                && requestZoneList(now)) {
            lastCheckTime = now;
            startZoneMove((MapManager.areaId + 1)
                            % getZoneCount(),
                    now);
        }
        // The flag is cleared after printing, so each time it is set gives exactly one progress
        // message.
        if (notified) {
            Notifier.showMessage("NVHN " + doneCount + "/" + NvhnSettingsForm.savedTaskCount + ": " + quest.progress + "/" + quest.required);
            notified = false;
        }
    }

    @Override
    protected void onTaskComplete() {
        // doneCount is static, so it is shared by all instances until resetState sets it back to
        // 0.
        doneCount++;
    }

    @Override
    protected void checkMessage(String text) {
        super.checkMessage(text);
        // Only this exact NPC reply sets finished, and the next updateAt then aborts with the
        // completion message.
        if (text.equals("Hôm nay con đã làm hết nhiệm vụ ta giao. Hãy quay lại vào ngày hôm sau.")) {
            finished = true;
            clearState();
        }
    }

    @Override
    public String toString() {
        if (isReturning()) {
            return "NVHN: Quay lại bãi cũ";
        }
        return "Auto NVHN: " + doneCount + "/" + NvhnSettingsForm.savedTaskCount;
    }

    @Override
    public void resetState() {
        // The first target is the quest NPC's map. Setting lastMapId to -1 makes the first map
        // check restart the timer.
        super.resetState();
        doneCount = 0;
        notified = false;
        finished = false;
        npcMapId = GameConfig.getQuestNpcMap();
        targetMapId = npcMapId;
        targetZone = MapManager.areaId;
        lastCheckTime = System.currentTimeMillis();
        lastMapId = -1;
    }

    public static int doneCount;
    public static boolean notified;
    private int npcMapId;
    /**
     * Because it is volatile, a write made in checkMessage is seen by the next read in updateAt on
     * any thread.
     */
    private volatile boolean finished;
    private long lastCheckTime;
    private int lastMapId = -1;
}
