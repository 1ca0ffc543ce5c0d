/**
 * Runs the daily beast-hunt quest one tick at a time, with optional party coordination. Each tick
 * checks the following in order. If a FollowTask is pending, it finishes the group hunt. Otherwise
 * it claims the reward once progress meets the requirement, or follows an assignment when this
 * client is not the party's first member. Failing those, it hunts on the quest entry's map, spends
 * or buys item 268 once the daily limit is hit, or accepts a new quest at the start NPC after the
 * party gathers. Party members share targets through "att map zone kind" chat lines. The purchase
 * fields are written by checkMessage and by the static onShopLoaded callback, and are read back on
 * later ticks.
 */
public final class BeastHuntTask extends QuestTask {

    /**
     * Holds -1 when no monster kind is being hunted. tickAttack receives this value from
     * finishBeastTask.
     */
    public int monsterKind = -1;
    /**
     * finishBeastTask reads waiting and waitStart: a member not named as leader holds its attacks
     * while waiting is set and less than 120 000 ms have passed since waitStart.
     */
    public static boolean waiting;
    public static long waitStart;
    /**
     * Volatile because checkMessage sets and clears it, and each tick reads it to switch into
     * handleShopBuy.
     */
    public static volatile boolean dailyLimitReached;

    private int startMap;
    /**
     * Map and kind from startTask, used by processAssignment when no quest entry exists; -1 means
     * unassigned.
     */
    private int assignedMap = -1;
    private int assignedKind = -1;
    /**
     * Refreshed on arrival in a zone or while a valid target exists; after 18 000 ms without one,
     * processLocation moves to the next zone.
     */
    private long lastTargetTime;
    /**
     * Start at -1, so the first arrival always counts as new.
     */
    private int lastMap = -1;
    private int lastZone = -1;
    /**
     * 0 means no wait is running; otherwise it is when canProceedGroup began waiting for members.
     */
    private long groupWaitStart;
    /**
     * Spaces regroup chat messages at least 10 000 ms apart.
     */
    private long lastNotifyTime;
    private long leaderWaitStart;

    /**
     * Once true, isGroupTaskPending holds regardless of party order.
     */
    private boolean taskActive;

    /**
     * 0 is idle, 1 means a shop list was requested, 2 means a buy was sent and awaits a higher
     * item count, 3 means item use was sent and awaits the server's message.
     */
    private volatile int purchaseState;
    /**
     * Shop 14 is tried first, then 15.
     */
    private volatile int shopId;
    /**
     * Counts requests to the current shop; reset to 0 whenever the shop changes.
     */
    private int shopRetries;
    private long purchaseDeadline;
    /**
     * A purchase counts as confirmed once the item 268 count rises above this.
     */
    private int countBefore;
    /**
     * Written by onShopLoaded and consumed once by handleShopPurchase; the items are read before
     * the flag is cleared.
     */
    private volatile boolean shopListReady;
    private volatile Item2[] shopItems;

    private volatile boolean groupDone;

    static final String doneMessage = "Đã xong NVTT, quay lại bãi cũ.";

    public BeastHuntTask() {
        super(1);
    }

    /**
     * Defaults point at the quest NPC's map, and an existing quest entry then overrides them.
     * targetZone copies the current area only on the entry's map and only when the area is a
     * multiple of 5: area 10 gives 10, area 7 gives 0.
     */
    public void resetState() {
        super.resetState();
        startMap = GameConfig.getQuestNpcMap();
        targetMapId = startMap;
        targetZone = 0;
        taskActive = false;
        assignedKind = -1;
        assignedMap = -1;
        monsterKind = -1;
        // Counts as grouped only when running alone is off and the party list is not empty.
        inParty = !NvttSettingsForm.runAlone && Notifier.partyMembers.size() > 0;
        lastTargetTime = System.currentTimeMillis();
        lastZone = -1;
        lastMap = -1;
        leaderWaitStart = 0;
        lastNotifyTime = 0;
        groupWaitStart = 0;
        shopRetries = 0;
        purchaseState = 0;
        shopListReady = false;
        shopItems = null;
        groupDone = false;
        waiting = false;
        dailyLimitReached = false;
        waitStart = 0;

        ActionInfo entry = getQuestEntry();
        if (entry != null) {
            targetMapId = entry.mapId;
            monsterKind = entry.monsterKind;
            targetZone = (MapManager.mapId == entry.mapId && MapManager.areaId % 5 == 0)
                    ? MapManager.areaId : 0;
        }
    }

    /**
     * Ignored while this task is current and returning. The state is reset only when another task
     * was current, so a running task keeps its timers and purchase state.
     */
    public void startTask(int map, int zone, int kind) {
        if (QuestTask.current() == this && isReturning()) return;
        if (QuestTask.current() != this) {
            resetState();
        }
        taskActive = true;
        targetMapId = map;
        assignedMap = map;
        monsterKind = kind;
        assignedKind = kind;
        targetZone = zone;
        activate();
        // Forced after activate, so isInGroup is true even when running alone is set.
        inParty = true;
    }

    public void onTick() {
        tickAt(System.currentTimeMillis());
    }

    void tickAt(long now) {
        // Nothing runs on ticks the base class rejects.
        if (!tick(now)) return;

        if (pendingTask instanceof FollowTask) {
            finishBeastTask(now);
            return;
        }

        ActionInfo entry = getQuestEntry();

        // A follower whose group task was marked done and whose quest entry has disappeared goes
        // back to its old spot.
        if (groupDone && entry == null) {
            abort("Đã xong NVTT nhóm, quay lại bãi cũ.");
            return;
        }
        // Claiming comes first, so a finished quest is never hunted further.
        if (entry != null && entry.progress >= entry.required) {
            tryClaimReward(now);
        } else if (isGroupTaskPending()) {
            processAssignment(entry, now);
        } else {
            if (entry != null) {
                processLocation(entry.mapId, entry.monsterKind, now);
            } else if (dailyLimitReached) {
                handleShopBuy(now);
            } else if (ensureNpcInRange(startMap, now) && canProceedGroup(now)) {
                setMode(TYPE_ACCEPT, now);
            }
        }
    }

    /**
     * True when taskActive is set, or when grouped and the first party member is someone other
     * than the local player.
     */
    private boolean isGroupTaskPending() {
        if (taskActive) return true;
        return isInGroup() && Notifier.partyMembers.size() > 0 &&
                (Notifier.partyMembers.firstElement() != null) &&
                ((PartyMember) Notifier.partyMembers.firstElement()).memberId != Player.local().id;
    }

    public void markGroupDone() {
        if (isGroupTaskPending()) {
            groupDone = true;
        }
    }

    /**
     * Only the first party member, and only when not following, tells the party it has finished.
     */
    protected void onStart() {
        if (isInGroup() && !isGroupTaskPending() && !(pendingTask instanceof FollowTask)) {
            NetworkManager.getInstance().sendPartyChat(doneMessage);
        }
    }

    /**
     * True whenever running alone is off, even with an empty party list.
     */
    private boolean isInGroup() {
        return inParty || !NvttSettingsForm.runAlone;
    }

    /**
     * With an entry, it first reaches the entry's map and targetZone, then hunts. Without one, it
     * waits near the start NPC until a map is assigned, travels there, and attacks only if a kind
     * was assigned.
     */
    private void processAssignment(ActionInfo entry, long now) {
        if (entry != null) {
            if (!ensureMapReady(entry.mapId, now)) return;
            processLocation(entry.mapId, entry.monsterKind, now);
        } else {
            if (assignedMap < 0) {
                ensureNpcInRange(startMap, now);
                return;
            }
            if (!ensureMapReady(assignedMap, now)) return;
            if (assignedKind >= 0) tickAttack(assignedKind, 8);
        }
    }

    /**
     * Returns true only when both map and zone match. Any other case starts a move or records a
     * failure and returns false, so callers retry on the next tick.
     */
    private boolean ensureMapReady(int map, long now) {
        if (MapManager.mapId != map) {
            moveAndWait(map, -2, -1, -1);
            return false;
        }
        if (MapManager.areaId == targetZone) return true;
        // The zone list must be loaded before getZoneCount can be trusted.
        if (!requestZoneList(now)) return false;
        // A zone outside 0..getZoneCount()-1 fails the task instead of moving.
        if (targetZone >= 0 && targetZone < getZoneCount()) {
            startZoneMove(targetZone, now);
        } else {
            setFailReason("Khu trưởng nhóm yêu cầu không tồn tại tại map này.");
        }
        return false;
    }

    /**
     * Running alone fails if the party has more than one member. When grouped, every other member
     * must be found and, if alive, be within 100 units; members found dead do not block. The wait
     * is capped at 60 000 ms and re-announced every 10 000 ms.
     */
    private boolean canProceedGroup(long now) {
        if (!isInGroup()) {
            if (Notifier.partyMembers.size() > 1) {
                setFailReason("Đang ở trong nhóm. Tắt chạy một mình hoặc ra nhóm để nhận NVTT riêng.");
                return false;
            }
            return true;
        }

        Player player = Player.local();
        for (int i = 0; i < Notifier.partyMembers.size(); i++) {
            PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
            if (member == null || member.memberId == player.id) continue;
            Player other = Notifier.findPlayer(member.memberId);
            boolean missing = other == null;
            boolean far = other != null && other.hp > 0
                    && MathUtil.distance(player.x, player.y, other.x, other.y) > 100;
            if (missing || far) {
                if (groupWaitStart == 0) groupWaitStart = now;
                if (now - groupWaitStart >= 60_000) {
                    setFailReason("Chưa đủ đồng đội tại trường để nhận NVTT nhóm.");
                } else if (now - lastNotifyTime >= 10_000) {
                    lastNotifyTime = now;
                    NetworkManager.getInstance().sendPartyChat("att " + MapManager.mapId + " " + MapManager.areaId + " -1");
                    Notifier.showMessage("Chờ đồng đội về trường nhận NVTT");
                }
                return false;
            }
        }
        // Cleared only when everyone is present, so the next gather gets a fresh 60 s.
        groupWaitStart = 0;
        return true;
    }

    /**
     * The first member shares the new target with zone 0 so followers can join.
     */
    protected void onTaskStart(ActionInfo entry) {
        targetMapId = entry.mapId;
        monsterKind = entry.monsterKind;
        lastTargetTime = System.currentTimeMillis();
        if (isInGroup() && !isGroupTaskPending()) {
            NetworkManager.getInstance().sendPartyChat("att " + entry.mapId + " 0 " + entry.monsterKind);
        }
    }

    /**
     * A kind of -1 in the chat line means followers stay on the spot without attacking.
     */
    protected void onTaskComplete() {
        monsterKind = -1;
        if (isGroupTaskPending()) {
            // Followers take the current map and zone as their next target, with no monster kind.
            assignedMap = MapManager.mapId;
            assignedKind = -1;
            targetZone = MapManager.areaId;
        }
        if (isInGroup() && !isGroupTaskPending()) {
            NetworkManager.getInstance().sendPartyChat("att " + MapManager.mapId + " " + MapManager.areaId + " -1");
        }
    }

    /**
     * The three exact messages are each handled alone and then return; the substring checks apply
     * only to messages that did not match.
     */
    protected void checkMessage(String msg) {
        super.checkMessage(msg);

        if (msg.equals("Nhiệm vụ truy bắt tà thú của ngày hôm nay đã hết con hãy quay lại vào ngày mai.")) {
            dailyLimitReached = true;
            clearState();
            return;
        }
        if (msg.equals("Bạn nhận được thêm 1 lần làm nhiệm vụ tà thú.")) {
            dailyLimitReached = false;
            purchaseState = 0;
            clearState();
            return;
        }
        if (msg.equals("Bạn không phải đội trưởng.")) {
            clearState();
            if (!isInGroup()) {
                setFailReason("Chỉ trưởng nhóm nhận được NVTT. Ra nhóm để chạy một mình.");
            } else {
                // Grouped, this client now follows the assignment path instead of accepting.
                taskActive = true;
            }
            return;
        }
        // Failure texts stop the task only while a purchase or item use is in progress.
        if (purchaseState != 0 && (
                msg.indexOf("Đã hết số lần dùng") >= 0
                        || msg.indexOf("không đủ") >= 0
                        || msg.indexOf("Không đủ") >= 0
                        || msg.indexOf("Không thể") >= 0
                        || msg.indexOf("Hành trang") >= 0)) {
            setFailReason(msg);
        }
    }

    private void tryClaimReward(long now) {
        if (!ensureNpcInRange(startMap, now)) return;
        // The reward needs at least one free inventory slot.
        if (Player.freeSlots() <= 0) {
            setFailReason("Hành trang đầy, cần chỗ để nhận thưởng NVTT.");
            return;
        }
        setMode(TYPE_SUBMIT, now);
    }

    /**
     * Only zones that are multiples of 5 are hunted; any other zone redirects to zone 0.
     */
    private void processLocation(int map, int kind, long now) {
        targetMapId = map;
        monsterKind = kind;
        if (MapManager.mapId != map) {
            moveAndWait(map, -2, -1, -1);
            return;
        }
        if (lastMap != map || lastZone != MapManager.areaId) {
            lastMap = map;
            lastZone = MapManager.areaId;
            lastTargetTime = now;
            // The first member announces each newly reached valid zone.
            if (MapManager.areaId % 5 == 0 && isInGroup() && !isGroupTaskPending()) {
                NetworkManager.getInstance().sendPartyChat("att " + map + " " + MapManager.areaId + " " + kind);
            }
        }
        if (MapManager.areaId % 5 != 0) {
            if (requestZoneList(now)) {
                startZoneMove(0, now);
            }
            return;
        }
        targetZone = MapManager.areaId;

        // Sampled before tickPickup as well, so a tick that was busy or became busy does nothing
        // more.
        boolean pickingBeforeMove = isPicking();
        tickPickup(-1);
        if (pickingBeforeMove || isPicking()) return;
        tickAttack(kind, 8);

        // A target still in the monster list keeps the 18 s timer from expiring.
        Monster target = Player.local().target;
        if (canAttack(target, kind, 8) && Notifier.monsters.contains(target)) {
            lastTargetTime = now;
            return;
        }
        // Followers never change zone on their own; the first member moves after 18 000 ms with no
        // target.
        if (isGroupTaskPending() || now - lastTargetTime < 18_000) return;
        if (!requestZoneList(now)) return;

        // The next multiple of 5 above the current zone, wrapping to 0 past getZoneCount. Area 7
        // gives 10. Area 10 gives 15, which becomes 0 when getZoneCount is 15.
        int nextZone = (MapManager.areaId / 5 + 1) * 5;
        lastTargetTime = now;
        startZoneMove(nextZone < getZoneCount() ? nextZone : 0, now);
    }

    /**
     * First waits on any pending buy (5 s) or item use (3.5 s). After that it uses item 268 if
     * owned, and otherwise buys one at NPC 26 when the settings allow.
     */
    private void handleShopBuy(long now) {
        if (purchaseState == 2) {
            if (Player.countItem(268) > countBefore) {
                purchaseState = 0;
            } else if (now >= purchaseDeadline) {
                setFailReason("Chưa xác nhận được mua lệnh bài. Đã dừng để tránh mua lặp.");
            }
            return;
        }
        // Success arrives as checkMessage's extra-run message, which resets purchaseState to 0.
        if (purchaseState == 3) {
            if (now >= purchaseDeadline) {
                setFailReason("Server chưa xác nhận dùng Tà Thú Lệnh.");
            }
            return;
        }
        if (!NvttSettingsForm.usePass) {
            abort("Đã hết lượt Tà Thú miễn phí hôm nay.");
            return;
        }
        Item2 item = Player.findItem(268);
        if (item != null) {
            purchaseState = 3;
            purchaseDeadline = now + 3500;
            NetworkManager.getInstance().useItem(item.durability);
            return;
        }
        if (!NvttSettingsForm.buyPass) {
            abort("Đã hết lượt và không có Tà Thú Lệnh.");
            return;
        }
        if (Player.freeSlots() <= 0) {
            setFailReason("Cần chỗ trống để mua Tà Thú Lệnh.");
            return;
        }
        // Without NPC 26 in view, and away from a teleport map, it travels to the start map first.
        if (Notifier.findNpc(26) == null && !MapManager.isTeleportMap(MapManager.mapId)) {
            moveAndWait(startMap, -2, -1, -1);
            return;
        }
        // walkToNpc returns false until arrival, so the purchase step waits.
        if (!walkToNpc(26, now)) return;
        handleShopPurchase(now);
    }

    /**
     * Scans a delivered list for template 268 and buys one. If the item is absent it moves from
     * shop 14 to 15, then fails. shopRetries is incremented per request, so the counts go 1, 2, 3,
     * and the third timeout fails: three requests per shop.
     */
    private void handleShopPurchase(long now) {
        if (purchaseState == 0) {
            shopId = 14;
            shopRetries = 0;
            sendBuyRequest(now);
            return;
        }
        if (shopListReady) {
            Item2[] items = shopItems;
            shopListReady = false;
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    Item2 item = items[i];
                    if (item == null || item.template == null || item.template.id != 268) continue;
                    countBefore = Player.countItem(268);
                    purchaseState = 2;
                    purchaseDeadline = now + 5000;
                    NetworkManager.getInstance().buyItem(shopId, item.durability, 1);
                    return;
                }
            }
            if (shopId == 14) {
                shopId = 15;
                shopRetries = 0;
                sendBuyRequest(now);
            } else {
                setFailReason("Cửa hàng server không có Tà Thú Lệnh.");
            }
            return;
        }
        if (now >= purchaseDeadline) {
            if (shopRetries >= 3) {
                setFailReason("Không nhận được cửa hàng Tà Thú Lệnh.");
            } else {
                sendBuyRequest(now);
            }
        }
    }

    /**
     * Menu option 0 opens shop 14 and option 1 opens shop 15. Clearing the old list ensures only a
     * fresh callback is used.
     */
    private void sendBuyRequest(long now) {
        purchaseState = 1;
        shopRetries++;
        shopItems = null;
        shopListReady = false;
        purchaseDeadline = now + 3500;
        setMenuTarget(26, shopId == 14 ? 0 : 1, now);
    }

    /**
     * Accepts a list only while a request for that exact shop is pending. The items are stored
     * before the flag is raised, so a reader that sees the flag also sees the list.
     */
    public static void onShopLoaded(int shopId) {
        QuestTask current = QuestTask.current();
        if (!(current instanceof BeastHuntTask)) return;
        BeastHuntTask task = (BeastHuntTask) current;
        if (task.purchaseState != 1 || shopId != task.shopId) return;
        task.shopItems = (shopId == 14) ? Notifier.primaryShopItems : Notifier.secondaryShopItems;
        task.shopListReady = true;
    }

    /**
     * Requires following, party waiting, under one hour since start, the target map and zone, and
     * a live target below one twentieth of max HP, for example under 100 at 2000. It also needs
     * another party member found alive.
     */
    protected boolean isReady(long now) {
        Monster target = Player.local().target;
        if (!(pendingTask instanceof FollowTask)
                || !Player.waitForParty
                || now - startTime >= 3_600_000
                || MapManager.mapId != targetMapId
                || MapManager.areaId != targetZone || target == null
                || target.hp <= 0
                || target.hp >= target.maxHp / 20) return false;
        for (int i = 0; i < Notifier.partyMembers.size(); i++) {
            PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
            Player other = member == null ? null : Notifier.findPlayer(member.memberId);
            if (other != null && other.id != Player.local().id && other.hp > 0) return true;
        }
        return false;
    }

    /**
     * Aborts after one hour, with no target map, or once progress is met; otherwise it travels to
     * the target. The player named as leader holds a target under one tenth HP, for example under
     * 500 of 5000, for up to 200 000 ms while not all players are near. It announces "waitGr" once
     * and "notifyGr" on resuming.
     */
    private void finishBeastTask(long now) {
        ActionInfo entry = getQuestEntry();
        if (targetMapId < 0
                || now - startTime >= 3_600_000
                || entry != null && entry.progress >= entry.required) {
            abort("Xong Tà Thú");
        } else {
            if (MapManager.mapId != targetMapId || MapManager.areaId != targetZone) {
                moveAndWait(targetMapId, targetZone, targetX, targetY);
                return;
            } else if (Player.local().name.equals(GameConfig.leaderName)) {
                Monster target = Player.local().target;
                if (target != null && target.hp > 0
                        && target.hp < target.maxHp / 10
                        && !GameFlags.allPlayersNear()) {
                    if (leaderWaitStart == 0) {
                        leaderWaitStart = now;
                        NetworkManager.getInstance().sendPartyChat("waitGr");
                    }
                    if (now - leaderWaitStart < 200_000) return;
                }
                if (leaderWaitStart != 0) {
                    leaderWaitStart = 0;
                    NetworkManager.getInstance().sendPartyChat("notifyGr");
                }
            } else if (!waiting || now - waitStart >= 120_000) {
                waiting = false;
            } else {
                return;
            }
            tickAttack(monsterKind, 8);
        }
    }

    /**
     * The label reflects whether the task is returning to its old spot.
     */
    public String toString() {
        return isReturning() ? "NVTT: Quay lại bãi cũ" : "Auto Tà Thú";
    }
}
