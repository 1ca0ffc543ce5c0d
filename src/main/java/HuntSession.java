/**
 * Hunts on one map and zone, scores targets, and changes zone when none are left. After a death it
 * walks back to the spot recorded at the start.
 */
public final class HuntSession extends AutoPlayer {

    public int kind;

    private static final long retryDelayMs = 3000L;    // khoảng chờ giữa các lần thử lại
    private static final long throttleMs = 250L;    // giãn cách chọn target / bước đi
    /**
     * Example score: a non-boss with 3 monsters nearby, at half HP, 40 away gives 2·1000 + 250 −
     * 40 = 2210. A boss adds 100000.
     */
    private static final int priorityBonus = 100000;    // ưu tiên boss
    private static final int stepWeight = 1000;
    private static final int hpWeight = 500;
    private static final int distanceWeight = 1;

    // ── Mốc lên đường (snapshot lúc startSession)
    // Dùng để lưu thẻ phục hồi.
    private int startMap = -1;
    private int startZone = -1;
    private int startX = -1;
    private int startY = -1;
    private long nextMoveTime;
    private long nextRecallTime;

    private long nextPickTime;

    // ── Thẻ phục hồi (RESUME): vị trí cần bò về trước khi cày tiếp.
    public volatile boolean resumeSaved;
    public int savedMap;
    public int savedZone;
    public int savedX;
    public int savedY;
    public int savedKind;
    public int savedIndex;       // luôn = -1
    public long savedAt;
    public long arrivedAt;       // lúc vừa về tới đúng mốc resume

    // ── Target của phiên này
    public int sessionMap;               // map lúc ghi nhận target
    public int sessionZone;              // khu lúc ghi nhận target
    public int targetMapX;              // tọa độ target đã chọn lần cuối
    public int targetMapY;
    public int targetLevel;           // cấp target
    public int targetRank;            // rank target
    public long targetSeenAt;           // lần cuối ghi nhận target
    public boolean deathSaved;          // đã lưu resume lần chết hiện tại chưa
    private long lastRetryAt = 0;

    public HuntSession() {
        clearResume("init");
    }

    public final void startSession(int kind, int mapId, int zoneId) {
        super.resetState();
        targetMapId = mapId;
        targetZone = zoneId;
        forceTarget = MapManager.isPairedMap(targetMapId);

        this.kind = kind;

        clearResume("new-session");
        deathSaved = false;
        targetSeenAt = 0;
        sessionMap = mapId;
        sessionZone = zoneId;
        targetLevel = -1;
        targetRank = -1;
        lastRetryAt = 0;

        // Mốc resume = bài/khu đang đứng khi bấm Bắt đầu; nếu không ở đúng
        // map thì để -1.
        startMap = mapId;
        // An explicit zone wins. Otherwise the current area is used when we stand on that map,
        // else -1 until onTick fills it in.
        startZone = (zoneId >= 0) ? zoneId
                : (MapManager.mapId == mapId ? MapManager.areaId : -1);
        startX = (MapManager.mapId == mapId) ? Player.local().x : -1;
        startY = (MapManager.mapId == mapId) ? Player.local().y : -1;

        nextPickTime = 0;
        nextRecallTime = 0;
        nextMoveTime = 0;
    }

    /** Ghi nhận tọa độ/cấp/rank target đang truy. */
    public void recordTarget(Monster m) {
        // Dead monsters and types 0 and 1 are never recorded, and nothing is recorded while the
        // party is away.
        if (m == null || m.hp <= 0
                || m.state == 0 || m.state == 1) return;
        if (isPartyAway()) return;

        sessionMap = MapManager.mapId;
        sessionZone = MapManager.areaId;
        targetMapX = m.mapX;
        targetMapY = m.mapY;
        targetLevel = m.level;
        targetRank = m.rank;
        targetSeenAt = System.currentTimeMillis();
    }

    /**
     * Lưu thẻ phục hồi = mốc lúc lên đường đã snapshot KHI BẮT ĐẦU. KHÔNG lưu
     * vị trí đang đứng.
     */
    public synchronized void saveResume(String trigger) {
        long now = System.currentTimeMillis();

        // No resume is kept while following the party.
        if (isPartyAway()) { clearResume("member-follow"); return; }

        // Chưa có mốc lên đường hợp lệ → không có gì để lưu.
        if (startMap < 0 || startZone < 0 || startX < 0 || startY < 0) return;
        if (resumeSaved) return;     // đã có thẻ phục hồi — không ghi đè

        savedMap = startMap;
        savedZone = startZone;
        savedX = startX;
        savedY = startY;
        savedKind = kind;
        savedIndex = -1;
        savedAt = now;
        arrivedAt = 0;
        resumeSaved = true;
        // The throttles are reset so that the walk back starts on the next tick.
        nextRecallTime = 0;
        nextMoveTime = 0;

        System.out.println("[RESUME] SAVE trigger=" + trigger
                + " map=" + savedMap + " khu=" + savedZone
                + " xy=(" + savedX + "," + savedY + ")");
    }

    /** Xóa thẻ phục hồi đã lưu. */
    public synchronized void clearResume(String reason) {
        if (resumeSaved) {
            System.out.println("[RESUME] CLEAR reason=" + reason
                    + " map=" + savedMap + " khu=" + savedZone
                    + " age=" + (System.currentTimeMillis() - savedAt));
        }
        resumeSaved = false;
        savedMap = -1;
        savedZone = -1;
        savedX = -1;
        savedY = -1;
        savedKind = -1;
        savedIndex = -1;
        savedAt = 0;
        arrivedAt = 0;
    }

    public Monster findNearestTarget(int px, int py, int kind, int maxW, int maxH) {
        Monster result = null;
        int bestDist = Integer.MAX_VALUE;
        SyncVector list = Notifier.monsters;
        if (list == null) return null;

        int mask = tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss);
        for (int i = 0; i < list.size(); i++) {
            Monster m = (Monster) list.elementAt(i);
            if (!canAttack(m, kind, mask)) continue;

            int w = Math.abs(m.mapX - px);
            int h = Math.abs(m.mapY - py);
            if (w > maxW || h > maxH) continue;

            // Squared distance is used only for comparison: w=3, h=4 gives 25. The box check above
            // bounds it.
            int d = w * w + h * h;
            if (d < bestDist) {
                bestDist = d;
                result = m;
            }
        }
        return result;
    }

    public boolean hasTargetNear(int kind) {
        SyncVector list = Notifier.monsters;
        if (list == null || list.isEmpty()) return false;
        int mask = tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss);
        for (int i = 0; i < list.size(); i++) {
            if (canAttack((Monster) list.elementAt(i), kind, mask)) return true;
        }
        return false;
    }

    public final void onTick() {
        if (AutoPlayer.isSelfDead()) {
            // Chết: lưu thẻ phục hồi (mốc bắt đầu phiên) một lần.
            if (!deathSaved) {
                deathSaved = true;
                saveResume("auto-thay-chet");
            }
            if (Player.autoRevive) AutoPlayer.refreshAndWait(true);
            return;
        }
        deathSaved = false;   // hồi sinh rồi → lần chết sau lại lưu

        long now = System.currentTimeMillis();

        if (resumeSaved && isPartyAway()) clearResume("member-follow");

        checkAutoItem();

        if (!AutoPlayer.skipMapAction && Player.local().pendingMapAction) {
            handleSpecialMap();
            return;
        }

        // Có thẻ phục hồi → bò về vị trí đã lưu trước khi tán quái.
        if (resumeSaved && !tryReturnToSpot(now)) return;

        // Chưa có mốc lên đường: lấy vị trí đang đứng trên đúng bài/khu làm mốc.
        if (startX < 0 && MapManager.mapId == startMap
                && (startZone < 0 || MapManager.areaId == startZone)) {
            startZone = MapManager.areaId;
            startX = Player.local().x;
            startY = Player.local().y;
        }

        int aimMap = resumeSaved ? savedMap : targetMapId;
        int aimZone = resumeSaved ? savedZone : targetZone;
        int aimX = resumeSaved ? savedX : targetX;
        int aimY = resumeSaved ? savedY : targetY;

        // With forceTarget only the map has to match; the zone is ignored.
        if (MapManager.mapId != aimMap
                || (!forceTarget && MapManager.areaId != aimZone)) {
            // Chưa đúng map/khu → di chuyển tới mục tiêu.
            moveAndWait(aimMap, aimZone, aimX, aimY);
            return;
        }

        // With fewer than 5 free slots it idles instead of hunting, except on special tiles.
        if (Player.autoReturnWhenFull && GameConfig.canReturnToTown()
                && Player.freeSlots() < 5
                && !MapManager.isSpecialMap(MapManager.mapId)) {
            AutoPlayer.refreshAndWait(false);
            return;
        }

        boolean pickingBeforeMove = isPicking();
        tickPickup(-1);
        if (pickingBeforeMove || isPicking()) return;

        tickAttack(kind,
                tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss));

        // Hết quái → chuyển khu
        if (Player.changeMapWhenEmpty
                && !isPartyAway()
                && !forceTarget
                && now - lastRetryAt >= retryDelayMs) {
            lastRetryAt = now;
            if (!hasTargetNear(kind)
                    && !hasPickupWork()
                    && !AutoPlayer.isLoading()
                    && MapManager.areaId == targetZone) {
                Notifier.showMessage("Hết quái, chuyển khu...");
                switchZone();
                return;
            }
        }

        // Không có dữ liệu bản đồ và không có target → bò về tâm khi đi quá xa.
        if (!isPartyAway()
                && !isSearchEnabled()
                && GameConfig.combatDistance > 0
                && GameConfig.anchorX > 0
                && GameConfig.anchorY > 0
                && Player.local().target == null
                && MathUtil.distance(Player.local().x, Player.local().y,
                        GameConfig.anchorX, GameConfig.anchorY) > GameConfig.combatDistance) {
            Player.moveTo(GameConfig.anchorX, GameConfig.anchorY);
        }
    }

    /**
     * Bò về vị trí lưu (RESUME). Trả true khi đã về đúng chỗ.
     */
    private boolean tryReturnToSpot(long now) {
        if (MapManager.mapId != savedMap) {
            if (now >= nextRecallTime) {
                // The map recall is throttled to once per 3 s; the zone change below runs on every
                // tick.
                nextRecallTime = now + retryDelayMs;
                MapManager.goToMapLocked(savedMap);
            }
            return false;
        }

        if (MapManager.areaId != savedZone) {
            AutoPlayer.changeZone(savedZone);
            return false;
        }

        Player p = Player.local();
        // Within 2 units on each axis counts as arrived.
        if (Math.abs(p.x - savedX) <= 2 && Math.abs(p.y - savedY) <= 2) {
            // Đã về đúng chỗ: lấy map/khu đã lưu làm mục tiêu của phiên.
            targetMapId = savedMap;
            targetZone = savedZone;
            clearResume("da-ve-dung-bai");
            arrivedAt = now;
            p.target = null;   // bỏ target cũ
            return true;
        }

        if (now >= nextMoveTime) {
            nextMoveTime = now + throttleMs;
            Player.moveTo(savedX, savedY);
        }
        return false;
    }

    @Override
    protected int getMaxTargets() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected int targetScore(Monster m, int nearby, int distance) {
        Player p = Player.local();
        // The missing fraction of HP is scaled to 500, with hp clamped to maxHp and a long
        // multiply. maxHp 1000 with hp 200 gives 400; maxHp 0 gives 0.
        int hpScore = m.maxHp > 0
                ? (int) ((long) (m.maxHp - Math.min(m.hp, m.maxHp)) * hpWeight / m.maxHp)
                : 0;
        return (m.isBoss || m.bossLevel > 0 ? priorityBonus : 0)
                + Math.max(0, nearby - 1) * stepWeight
                + hpScore
                - distanceWeight * MathUtil.distance(p.x, p.y, m.x, m.y);
    }

    @Override
    protected Monster refineTarget(Monster current, int kind, int mask) {
        // forceTarget: giữ nguyên target.
        if (forceTarget) return current;
        Monster best = null;
        for (int i = 0; i < Notifier.monsters.size(); i++) {
            Monster m = (Monster) Notifier.monsters.elementAt(i);
            if (!canAttack(m, kind, mask)) continue;
            if (m.maxHp <= 0 || (isSearchEnabled() && !isValidTarget(m))) continue;
            // Only monsters under 20% HP are kept. With maxHp 1000, hp 199 stays and hp 200 is
            // skipped.
            if (m.hp * 5L >= m.maxHp) continue;
            if (Math.abs(m.x - current.x) > 100
                    || Math.abs(m.y - current.y) > 100) continue;
            // Picks the lowest hp/maxHp ratio, comparing by cross-multiplying in long. Falls back
            // to current when none qualify.
            if (best == null || (long) m.hp * best.maxHp < (long) best.hp * m.maxHp) best = m;
        }
        return best != null ? best : current;
    }

    @Override
    protected boolean shouldRetarget(long now) {
        // Trả true tối đa mỗi throttleMs một lần; forceTarget thì luôn false.
        if (!forceTarget && now >= nextPickTime) {
            nextPickTime = now + throttleMs;
            return true;
        }
        return false;
    }

    @Override
    protected int searchScore(Monster m, int kind, int mask) {
        // targetScore doesn't use its distance argument, so 0 is passed.
        return targetScore(m, countNearby(Notifier.monsters, m, kind, mask), 0);
    }

    @Override
    protected void onNoTarget(boolean changeZone) {
        // Tự chuyển khu thì bỏ qua hành động mặc định, trừ khi forceTarget.
        if (Player.changeMapWhenEmpty && !forceTarget) return;
        super.onNoTarget(changeZone);
    }

    public final String toString() {
        String name = inParty ? "Tàn sát nhóm" : "Tàn sát";
        // The label is added only when kind is within the template range.
        if (kind >= 0 && kind < Monster.templates.length)
            name += " " + Monster.templates[kind].label;
        return name;
    }
}
