public final class AutoMoveController
    extends AutoPlayer {
    private static final long BUFFER_TIME = 250L;
    private static final long CAST_TIME = 200L;
    private static final long RETRY_TIME = 3000L;
    private static final long MAX_CAST_TIME = 1500L;
    private static final long ZONE_BLOCK_TIME = 3000L;
    private static final int STATE_MOVING = 1;
    private static final int STATE_CASTING = 2;
    private static final int STATE_ABORT = 3;
    public boolean searchNearby;
    public boolean teamMode;
    public int targetMode;
    public String targetName;
    private int state;
    private TimedItem currentSkill2;
    private Player targetZone4;
    private Player originZone;
    private int expectedTypeA;
    private int expectedTypeB;
    private int startX;
    private int startY;
    private boolean positionChanged;
    private int retryCount;
    private long nextAttemptAt;
    private long deadlineAt;
    private long hardDeadline;
    private long castStartedAt;
    private boolean interrupted;
    private boolean cancelled;
    private TimedItem blockedSkill;
    private long blockedUntil;
    private int blockedMapId;
    private long blockedMapUntil;

    public AutoMoveController() {
        blockedMapId = -1;
    }

    public final void start(int targetMapId, int targetZone, boolean searchNearby, boolean teamMode, int targetMode, String targetName) {
        super.resetState();
        this.targetMapId = targetMapId;
        this.targetZone = targetZone;
        forceTarget = MapManager.isPairedMap(targetMapId);
        inParty = true;
        this.searchNearby = searchNearby;
        this.teamMode = teamMode;
        setTarget(targetMode, targetName);
    }

    public final void startWithDefaults(int targetMapId, int targetZone, boolean searchNearby, boolean teamMode) {
        start(targetMapId, targetZone, searchNearby, teamMode, GameConfig.buffTargetType, GameConfig.buffTargetName);
    }

    public final synchronized void setTarget(int mode, String target) {
        clearState();
        targetMode = mode >= 0 && mode <= 2 ? mode : 0;
        targetName = targetMode == 2 && target != null ? target.trim() : null;
        nextAttemptAt = 0L;
        blockedSkill = null;
        blockedMapId = -1;
    }

    public final synchronized void clearState() {
        state = 0;
        currentSkill2 = null;
        targetZone4 = null;
        originZone = null;
        positionChanged = false;
        interrupted = false;
        cancelled = false;
    }

    synchronized PositionSnapshot getDestination() {
        if (state != 0 && positionChanged && originZone == Player.local() && expectedTypeA == MapManager.mapId && expectedTypeB == MapManager.areaId) {
            return new PositionSnapshot(startX, startY);
        }
        return super.getDestination();
    }

    public final boolean containsNode(AutoPlayer node) {
        int i = 0;
        for (; node != null && i < 32; node = node.pendingTask == node ? null : node.pendingTask) {
            if (node == this) return true;
            ++i;
        }
        return false;
    }

    public final AutoPlayer removeFromChain(AutoPlayer head) {
        clearState();
        AutoPlayer prev = null;
        AutoPlayer cursor = head;
        int depth = 0;
        while (cursor != null && depth < 32) {
            if (cursor == this) {
                AutoPlayer tail = pendingTask != this && pendingTask != prev ? pendingTask : null;
                if (prev == null) head = tail;
                else prev.pendingTask = tail;
                pendingTask = null;
                break;
            }
            prev = cursor;
            cursor = cursor.pendingTask == cursor ? null : cursor.pendingTask;
            ++depth;
        }
        return head;
    }

    public final Player findMatchingMember() {
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : zoneById(member.memberId);
            if (one != null && matchesTarget(one)) {
                return one;
            }
        }
        return null;
    }

    public final void onTick() {
        long now = System.currentTimeMillis();
        this.updateAt(now);
    }

    final synchronized void updateAt(long now) {
        Player self = Player.local();
        if (GameConfig.activeMover != this || self == null) {
            clearState();
            return;
        }
        if (AutoPlayer.isSelfDead()) {
            clearState();
            AutoPlayer.refreshAndWait(true);
            return;
        }
        if (AutoPlayer.isLoading() || self.busy || !self.loaded || Notifier.isBusy) {
            clearState();
            return;
        }

        if (state != 0 && (expectedTypeA != MapManager.mapId || expectedTypeB != MapManager.areaId || originZone != self)) {
            clearState();
            return;
        }

        if (targetMapId != MapManager.mapId || !MapManager.isPairedMap(targetMapId) && targetZone != MapManager.areaId) {
            clearState();
            moveAndWait(targetMapId, targetZone, -1, -1);
            return;
        }

        if (state != 0) {
            updateMove(now);
            return;
        }

        if (self.jobType == 6 && now >= nextAttemptAt) {
            nextAttemptAt = now + BUFFER_TIME;
            if (tryStartMove(self, now)) {
                updateMove(now);
                return;
            }
        }

        if (GameConfig.autoLogicEnabled) {
            this.runAutoLogic();
        }
    }

    // Between casts the mover fights and picks up where it stands, as "Tự đánh" does.
    private void runAutoLogic() {
        boolean picking = isReady();
        autoMoveLoop(-1);
        if (!picking && !isReady()) {
            tickAutoMove(-1, tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss));
        }
    }

    private boolean tryStartMove(Player self, long now) {
        Player zone = this.pickZone(now);
        for (int i = 0; teamMode && zone != null && i < self.skills.size(); ++i) {
            TimedItem move = (TimedItem)self.skills.elementAt(i);
            if (!canUseSkill(self, move, now) || move.template.id != 49 || move.template.category != 4) continue;
            beginMove(self, zone, move, now);
            return true;
        }
        if (!searchNearby) {
            return false;
        }
        if (tryFollowSkill(self, now)) {
            return true;
        }
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player memberZone = member == null ? null : zoneById(member.memberId);
            if (!tryMoveToZone(self, memberZone, now)) continue;
            return true;
        }
        return false;
    }

    private boolean tryFollowSkill(Player self, long now) {
        for (int i = 0; i < self.skills.size(); ++i) {
            TimedItem move = (TimedItem)self.skills.elementAt(i);
            if (!canUseSkill(self, move, now) || move.template.category != 2 || move.template.id != 47) continue;
            Player zone = this.findZoneForSkill(move, now);
            if (zone == null) continue;
            beginMove(self, zone, move, now);
            return true;
        }
        return false;
    }

    private Player findZoneForSkill(TimedItem buff, long now) {
        Player best = null;
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : zoneById(member.memberId);
            if (!isEligibleTarget(one, now) || !canAutoCast(one, buff, now)) continue;
            if (best == null || (long)one.hp * (long)best.maxHp < (long)best.hp * (long)one.maxHp) best = one;
        }
        return best;
    }

    private boolean tryMoveToZone(Player self, Player zone, long now) {
        if (!isEligibleTarget(zone, now)) return false;
        for (int i = 0; i < self.skills.size(); ++i) {
            TimedItem move = (TimedItem)self.skills.elementAt(i);
            if (canUseSkill(self, move, now) && move.template.id != 47 && canAutoCast(zone, move, now)) {
                beginMove(self, zone, move, now);
                return true;
            }
        }
        return false;
    }

    private boolean canUseSkill(Player self, TimedItem move, long now) {
        return move != null
            && move.template != null
            && self.level >= move.baseDelay
            && (move.template.limit == 0 || move.power > 0)
            && (move.startTime == 0L || now - move.startTime >= move.durationMs + 100L)
            && (move != blockedSkill || now >= blockedUntil);
    }

    private Player pickZone(long now) {
        if (!teamMode) return null;
        Player match = this.findMatchingMember();
        if (this.isZoneReachable(match, now)) return match;
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : zoneById(member.memberId);
            if (!this.isZoneReachable(one, now)) continue;
            return one;
        }
        return null;
    }

    private boolean isZoneReachable(Player one, long now) {
        return this.isLocalOrCached(one)
            && one != Player.local()
            && this.isInParty(one)
            && AutoPlayer.isDead(one)
            && !this.isBlockedZone(one, now);
    }

    private Player zoneById(int targetId) {
        Player self = Player.local();
        return self.id == targetId ? self : Notifier.findPlayer(targetId);
    }

    private boolean isInParty(Player one) {
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            if (member == null || member.memberId != one.id) continue;
            return true;
        }
        return false;
    }

    private boolean matchesTarget(Player one) {
        if (this.targetMode == 1) {
            return GameConfig.memberNames != null && GameConfig.memberNames.contains(one.name);
        }
        if (this.targetMode == 2) {
            return this.targetName != null && this.targetName.equals(one.name);
        }
        PartyMember leader = Notifier.partyMembers.size() > 0 ? (PartyMember)Notifier.partyMembers.firstElement() : null;
        return leader != null && leader.memberId == one.id;
    }

    private boolean isEligibleTarget(Player one, long now) {
        return this.searchNearby
            && this.isLocalOrCached(one)
            && this.isInParty(one)
            && !one.isDead()
            && !AutoPlayer.isDead(one)
            && !this.isBlockedZone(one, now)
            && this.matchesTarget(one)
            && (this.targetMode != 0 || one != Player.local());
    }

    private boolean isLocalOrCached(Player one) {
        return one != null && (one == Player.local() || Notifier.players.contains(one));
    }

    private boolean isBlockedZone(Player one, long now) {
        return one.id == this.blockedMapId && now < this.blockedMapUntil;
    }

    private boolean canAutoCast(Player one, TimedItem buff, long now) {
        if (buff.template.category != 2 || buff.template.id >= 67 && buff.template.id <= 72) {
            return false;
        }
        if (one != Player.local()
            && buff.template.id != 47
            && buff.template.id != 51
            && buff.template.id != 52) {
            return false;
        }
        if (buff.template.id == 47 && (one.maxHp <= 0 || (long)one.hp * 100L >= (long)one.maxHp * Player.lowHpPercent)) {
            return false;
        }
        // Skip when a matching buff still has at least 2 seconds left
        for (int i = 0; i < one.effects.size(); ++i) {
            SpriteFrame buff2 = (SpriteFrame)one.effects.elementAt(i);
            if (!this.matchesBuff(buff, buff2) || (long)buff2.seconds - (now / 1000L - (long)buff2.startSec) < 2L) continue;
            return false;
        }
        return true;
    }

    private boolean matchesBuff(TimedItem skill, SpriteFrame buff) {
        if (buff == null || buff.sprite == null) {
            return false;
        }
        switch (skill.template.id) {
            case 52:
                return buff.sprite.type == 20;
            case 51:
                return buff.sprite.type == 19;
            case 47:
                return buff.sprite.type == 8;
            default:
                return buff.sprite.effectGroup == skill.template.effectGroup;
        }
    }

    private void beginMove(Player self, Player zone, TimedItem move, long now) {
        originZone = self;
        targetZone4 = zone;
        currentSkill2 = move;
        expectedTypeA = MapManager.mapId;
        expectedTypeB = MapManager.areaId;
        startX = self.x;
        startY = self.y;
        positionChanged = false;
        retryCount = 0;
        deadlineAt = now;
        hardDeadline = now + RETRY_TIME;
        interrupted = false;
        cancelled = false;
        state = 1;
    }

    private void updateMove(long now) {
        if (state == 2) {
            finishCast(now);
        }
        if (state == 3) {
            abortMove(now);
            return;
        }
        if (state != 2 && now >= deadlineAt) {
            if (currentSkill2.template.id == 47) {
                Player bestZone = this.findZoneForSkill(currentSkill2, now);
                if (bestZone == null) {
                    state = 3;
                    return;
                }
                targetZone4 = bestZone;
            }
            if (!this.isLocalOrCached(targetZone4)
                || !this.canUseSkill(originZone, currentSkill2, now)
                || (currentSkill2.template.category == 4
                    ? !this.teamMode || !this.isZoneReachable(targetZone4, now)
                    : !this.isEligibleTarget(targetZone4, now) || !this.canAutoCast(targetZone4, currentSkill2, now))) {
                state = 3;
                return;
            }
            if (!this.isWithinCastRange()) {
                this.retryMove(now);
                return;
            }
            this.beginCast(now);
        }
    }

    private boolean isWithinCastRange() {
        int range = MathUtil.distance(0, 0, currentSkill2.baseRange, currentSkill2.baseDamage);
        int distance = MathUtil.distance(originZone.x, originZone.y, this.targetX(targetZone4), this.targetY(targetZone4));
        return distance <= Math.max(0, range - 10);
    }

    private int targetX(Player one) {
        return one != originZone && (one.renderX != 0 || one.renderY != 0) ? one.renderX : one.x;
    }

    private int targetY(Player one) {
        return one != originZone && (one.renderX != 0 || one.renderY != 0) ? one.renderY : one.y;
    }

    private void retryMove(long now) {
        if (retryCount < 3 && now < hardDeadline) {
            ++retryCount;
            int oldX = originZone.x;
            int oldY = originZone.y;
            boolean sent = Player.tryMoveTo(targetX(targetZone4), targetY(targetZone4));
            positionChanged |= oldX != originZone.x || oldY != originZone.y;
            deadlineAt = now + CAST_TIME;
            if (!sent) {
                blockedMapId = targetZone4.id;
                blockedMapUntil = now + RETRY_TIME;
                state = 3;
            }
            return;
        }
        blockedMapId = targetZone4.id;
        blockedMapUntil = now + RETRY_TIME;
        state = 3;
    }

    private void beginCast(long now) {
        state = 2;
        castStartedAt = now;
        hardDeadline = now + MAX_CAST_TIME;
        if (currentSkill2.template.category == 4) {
            NetworkManager.getInstance().sendTargetSkill(targetZone4.id);
        } else {
            NetworkManager.getInstance().selectSkill(currentSkill2.template.id);
            NetworkManager.getInstance().sendUseSkill();
        }
    }

    private void finishCast(long now) {
        boolean confirmed = currentSkill2.template.category == 4 && this.isLocalOrCached(targetZone4) && !AutoPlayer.isDead(targetZone4);
        if (!cancelled && interrupted) {
            currentSkill2.startTime = castStartedAt;
            currentSkill2.flashing = true;
            originZone.setEffect(Notifier.effectFor(currentSkill2.template.id), 0);
            blockedSkill = null;
            state = 3;
            return;
        }
        if (cancelled || confirmed || now >= hardDeadline || !this.isLocalOrCached(targetZone4)) {
            blockedSkill = currentSkill2;
            blockedUntil = now + RETRY_TIME;
            state = 3;
        }
    }

    private void abortMove(long now) {
        if (positionChanged && (originZone.x != startX || originZone.y != startY)) {
            Player.tryMoveTo(startX, startY);
        }
        clearState();
        nextAttemptAt = now + BUFFER_TIME;
    }

    public final synchronized void onBuffApplied(SpriteFrame buff) {
        if (state == 2
            && expectedTypeA == MapManager.mapId
            && expectedTypeB == MapManager.areaId
            && currentSkill2.template.category == 2
            && this.matchesBuff(currentSkill2, buff)) {
            interrupted = true;
        }
    }

    public final synchronized void onServerMessage(String text) {
        if (state == 2
            && text != null
            && (text.equals("Không đủ MP để sử dụng")
                || text.equals("Khoảng cách quá xa")
                || text.equals("Không thể sử dụng thuật này tại đây.")
                || text.equals("Bạn chưa học kỹ năng hồi sinh."))) {
            cancelled = true;
        }
    }

    public final synchronized void onSkillUsed(int playerId, int skillId) {
        if (state == 2
            && expectedTypeA == MapManager.mapId
            && expectedTypeB == MapManager.areaId
            && originZone.id == playerId
            && currentSkill2.template.category == 4
            && currentSkill2.template.id == skillId) {
            interrupted = true;
        }
    }
}
