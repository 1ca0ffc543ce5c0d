/**
 * Casts party heals, buffs and revives. State 0 is idle, and STATE_MOVING walks into range.
 * STATE_CASTING waits for the server to confirm. STATE_ABORT walks back and pauses. State changes
 * and the network callbacks all run under this object's lock.
 */
public final class AutoMoveController
    extends AutoPlayer {
    /**
     * Pause between attempts; also the pause after every finished or abandoned cast.
     */
    private static final long BUFFER_TIME = 250L;
    private static final long CAST_TIME = 200L;
    private static final long RETRY_TIME = 3000L;
    /**
     * Once the request is sent, the cast has this long to be confirmed before the skill is
     * blocked.
     */
    private static final long MAX_CAST_TIME = 1500L;
    private static final long ZONE_BLOCK_TIME = 3000L;
    private static final int STATE_MOVING = 1;
    private static final int STATE_CASTING = 2;
    private static final int STATE_ABORT = 3;
    public boolean buffOn;
    public boolean reviveOn;
    public int targetMode;
    public String targetName;
    private int state;
    private TimedItem castSkill;
    private Player castTarget;
    private Player caster;
    private int castMap;
    private int castZone;
    private int startX;
    private int startY;
    private boolean positionChanged;
    private int retryCount;
    private long nextAttemptAt;
    private long deadlineAt;
    private long hardDeadline;
    private long castStartedAt;
    private boolean castLanded;
    private boolean cancelled;
    private TimedItem blockedSkill;
    private long blockedUntil;
    private int blockedPlayerId;
    private long blockedPlayerUntil;

    public AutoMoveController() {
        // -1 marks that no player is blocked.
        blockedPlayerId = -1;
    }

    public final void start(int targetMapId, int targetZone, boolean buffOn, boolean reviveOn, int targetMode, String targetName) {
        // Clears inherited state first, so an earlier run's leftovers can't steer this one.
        super.resetState();
        this.targetMapId = targetMapId;
        this.targetZone = targetZone;
        forceTarget = MapManager.isPairedMap(targetMapId);
        inParty = true;
        this.buffOn = buffOn;
        this.reviveOn = reviveOn;
        setTarget(targetMode, targetName);
    }

    public final void startWithDefaults(int targetMapId, int targetZone, boolean buffOn, boolean reviveOn) {
        start(targetMapId, targetZone, buffOn, reviveOn, GameConfig.buffTargetType, GameConfig.buffTargetName);
    }

    /**
     * Resets the attempt timer and both blocks so the new target choice is tried on the next tick.
     */
    public final synchronized void setTarget(int mode, String target) {
        clearState();
        // Modes outside 0..2 fall back to 0, the first party entry.
        targetMode = mode >= 0 && mode <= 2 ? mode : 0;
        // The name is kept only for mode 2, trimmed so stray spaces don't break the exact match.
        targetName = targetMode == 2 && target != null ? target.trim() : null;
        nextAttemptAt = 0L;
        blockedSkill = null;
        blockedPlayerId = -1;
    }

    /**
     * Leaves nextAttemptAt and the skill and player blocks alone, so those pauses outlive a
     * cleared cast.
     */
    public final synchronized void clearState() {
        state = 0;
        castSkill = null;
        castTarget = null;
        caster = null;
        positionChanged = false;
        castLanded = false;
        cancelled = false;
    }

    /**
     * During a cast that has already walked the caster, reports the starting point so the base
     * mover heads back there. This applies only while the same caster is still on the same map and
     * zone.
     */
    synchronized PositionSnapshot getDestination() {
        if (state != 0 && positionChanged && caster == Player.local() && castMap == MapManager.mapId && castZone == MapManager.areaId) {
            return new PositionSnapshot(startX, startY);
        }
        return super.getDestination();
    }

    /**
     * Follows pendingTask links. A node that links to itself ends the chain, and the 32-hop cap
     * stops a cycle from looping forever.
     */
    public final boolean containsNode(AutoPlayer node) {
        int i = 0;
        for (; node != null && i < 32; node = node.pendingTask == node ? null : node.pendingTask) {
            if (node == this) return true;
            ++i;
        }
        return false;
    }

    /**
     * Returns the new head, which is this node's successor when this node was the head. If this
     * node isn't found within 32 hops the chain is left as it is, but state is cleared anyway.
     */
    public final AutoPlayer removeFromChain(AutoPlayer head) {
        clearState();
        AutoPlayer prev = null;
        AutoPlayer cursor = head;
        int depth = 0;
        while (cursor != null && depth < 32) {
            if (cursor == this) {
                // A successor that is this node or the previous one is dropped, so the unlink
                // can't leave a self-link or a two-node loop.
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

    /**
     * Returns the first match in party order, or null.
     */
    public final Player findMatchingMember() {
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : playerById(member.memberId);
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
        // The order of these guards matters. Each one drops any cast in progress before the next
        // check can act on it.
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

        // A map or zone change mid-cast makes the saved start point and target meaningless.
        if (state != 0 && (castMap != MapManager.mapId || castZone != MapManager.areaId || caster != self)) {
            clearState();
            return;
        }

        // On a paired map only the map id must match; the zone is ignored.
        if (targetMapId != MapManager.mapId || !MapManager.isPairedMap(targetMapId) && targetZone != MapManager.areaId) {
            clearState();
            moveAndWait(targetMapId, targetZone, -1, -1);
            return;
        }

        // A cast in progress is finished before any new attempt is considered.
        if (state != 0) {
            updateMove(now);
            return;
        }

        // New attempts are made only for jobType 6, at most once every 250 ms.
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
        // Picking state is read before and after the pickup tick. If pickup was running or has
        // just started, attack waits for a later tick.
        boolean picking = isPicking();
        tickPickup(-1);
        if (!picking && !isPicking()) {
            tickAttack(-1, tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss));
        }
    }

    /**
     * Priority: revive with skill 49 (category 4), then heal with skill 47, then other buffs in
     * party order. Returns true once a move has begun.
     */
    private boolean tryStartMove(Player self, long now) {
        Player target = this.pickReviveTarget(now);
        for (int i = 0; reviveOn && target != null && i < self.skills.size(); ++i) {
            TimedItem skill = (TimedItem)self.skills.elementAt(i);
            if (!canUseSkill(self, skill, now) || skill.template.id != 49 || skill.template.category != 4) continue;
            beginMove(self, target, skill, now);
            return true;
        }
        if (!buffOn) {
            return false;
        }
        if (tryHealMember(self, now)) {
            return true;
        }
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player memberPlayer = member == null ? null : playerById(member.memberId);
            if (!tryBuffMember(self, memberPlayer, now)) continue;
            return true;
        }
        return false;
    }

    private boolean tryHealMember(Player self, long now) {
        for (int i = 0; i < self.skills.size(); ++i) {
            TimedItem skill = (TimedItem)self.skills.elementAt(i);
            if (!canUseSkill(self, skill, now) || skill.template.category != 2 || skill.template.id != 47) continue;
            Player target = this.findHealTarget(skill, now);
            if (target == null) continue;
            beginMove(self, target, skill, now);
            return true;
        }
        return false;
    }

    private Player findHealTarget(TimedItem buff, long now) {
        Player best = null;
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : playerById(member.memberId);
            if (!isEligibleTarget(one, now) || !canAutoCast(one, buff, now)) continue;
            // Picks the lowest HP fraction by cross-multiplying in long, which avoids division and
            // int overflow. For example, 300/1000 against 500/2000 gives 600000 vs 500000, so the
            // 25% member stays best. Ties keep the earlier member.
            if (best == null || (long)one.hp * (long)best.maxHp < (long)best.hp * (long)one.maxHp) best = one;
        }
        return best;
    }

    private boolean tryBuffMember(Player self, Player target, long now) {
        if (!isEligibleTarget(target, now)) return false;
        for (int i = 0; i < self.skills.size(); ++i) {
            TimedItem skill = (TimedItem)self.skills.elementAt(i);
            // Skill 47 is left to tryHealMember, which picks the most hurt member instead of the
            // first.
            if (canUseSkill(self, skill, now) && skill.template.id != 47 && canAutoCast(target, skill, now)) {
                beginMove(self, target, skill, now);
                return true;
            }
        }
        return false;
    }

    /**
     * A startTime of 0 means the skill has never been used. Otherwise the cooldown must run out
     * plus a 100 ms margin. A blocked skill stays unusable until blockedUntil.
     */
    private boolean canUseSkill(Player self, TimedItem skill, long now) {
        return skill != null
            && skill.template != null
            && self.level >= skill.baseDelay
            && (skill.template.limit == 0 || skill.power > 0)
            && (skill.startTime == 0L || now - skill.startTime >= skill.durationMs + 100L)
            && (skill != blockedSkill || now >= blockedUntil);
    }

    /**
     * The configured target is tried first; after that, any revivable party member.
     */
    private Player pickReviveTarget(long now) {
        if (!reviveOn) return null;
        Player match = this.findMatchingMember();
        if (this.isRevivable(match, now)) return match;
        for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
            PartyMember member = (PartyMember)Notifier.partyMembers.elementAt(i);
            Player one = member == null ? null : playerById(member.memberId);
            if (!this.isRevivable(one, now)) continue;
            return one;
        }
        return null;
    }

    private boolean isRevivable(Player one, long now) {
        return this.isLocalOrCached(one)
            && one != Player.local()
            && this.isInParty(one)
            && AutoPlayer.isDead(one)
            && !this.isBlockedPlayer(one, now);
    }

    /**
     * Player.local() must be non-null here, because it is dereferenced without a check.
     */
    private Player playerById(int targetId) {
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
        // Mode 0 and any other value match only the first party entry.
        PartyMember leader = Notifier.partyMembers.size() > 0 ? (PartyMember)Notifier.partyMembers.firstElement() : null;
        return leader != null && leader.memberId == one.id;
    }

    /**
     * Requires buffOn, so revives are checked through isRevivable instead. In mode 0 the caster
     * never buffs itself, even when it is the first entry.
     */
    private boolean isEligibleTarget(Player one, long now) {
        return this.buffOn
            && this.isLocalOrCached(one)
            && this.isInParty(one)
            && !one.isDead()
            && !AutoPlayer.isDead(one)
            && !this.isBlockedPlayer(one, now)
            && this.matchesTarget(one)
            && (this.targetMode != 0 || one != Player.local());
    }

    private boolean isLocalOrCached(Player one) {
        return one != null && (one == Player.local() || Notifier.players.contains(one));
    }

    private boolean isBlockedPlayer(Player one, long now) {
        return one.id == this.blockedPlayerId && now < this.blockedPlayerUntil;
    }

    private boolean canAutoCast(Player one, TimedItem buff, long now) {
        // Only category 2 counts, and ids 67 to 72 are never cast automatically.
        if (buff.template.category != 2 || buff.template.id >= 67 && buff.template.id <= 72) {
            return false;
        }
        // On anyone other than the caster, only skills 47, 51 and 52 may be cast.
        if (one != Player.local()
            && buff.template.id != 47
            && buff.template.id != 51
            && buff.template.id != 52) {
            return false;
        }
        // Heal only below lowHpPercent. With 290/1000 and a limit of 30, 29000 < 30000, so the
        // heal goes ahead. A maxHp of 0 or less never heals.
        if (buff.template.id == 47 && (one.maxHp <= 0 || (long)one.hp * 100L >= (long)one.maxHp * Player.lowHpPercent)) {
            return false;
        }
        // Skip when a matching buff still has at least 2 seconds left
        for (int i = 0; i < one.effects.size(); ++i) {
            SpriteFrame effect = (SpriteFrame)one.effects.elementAt(i);
            if (!this.matchesBuff(buff, effect) || (long)effect.seconds - (now / 1000L - (long)effect.startSec) < 2L) continue;
            return false;
        }
        return true;
    }

    private boolean matchesBuff(TimedItem skill, SpriteFrame buff) {
        if (buff == null || buff.sprite == null) {
            return false;
        }
        // Skills 52, 51 and 47 are matched by sprite type; all others by effect group.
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

    private void beginMove(Player self, Player target, TimedItem skill, long now) {
        caster = self;
        castTarget = target;
        castSkill = skill;
        castMap = MapManager.mapId;
        castZone = MapManager.areaId;
        startX = self.x;
        startY = self.y;
        positionChanged = false;
        retryCount = 0;
        // A deadline of now makes the first updateMove check range at once. The hard deadline
        // gives walking 3 s in total.
        deadlineAt = now;
        hardDeadline = now + RETRY_TIME;
        castLanded = false;
        cancelled = false;
        state = STATE_MOVING;
    }

    private void updateMove(long now) {
        // finishCast may switch to STATE_ABORT, so the abort check must come after it.
        if (state == STATE_CASTING) {
            finishCast(now);
        }
        if (state == STATE_ABORT) {
            abortMove(now);
            return;
        }
        if (state != STATE_CASTING && now >= deadlineAt) {
            // The heal target is picked again each step, because HP changes while walking.
            if (castSkill.template.id == 47) {
                Player best = this.findHealTarget(castSkill, now);
                if (best == null) {
                    state = STATE_ABORT;
                    return;
                }
                castTarget = best;
            }
            // Every condition is checked again before each step. Anything that no longer holds
            // gives up, rather than walking or casting on stale data.
            if (!this.isLocalOrCached(castTarget)
                || !this.canUseSkill(caster, castSkill, now)
                || (castSkill.template.category == 4
                    ? !this.reviveOn || !this.isRevivable(castTarget, now)
                    : !this.isEligibleTarget(castTarget, now) || !this.canAutoCast(castTarget, castSkill, now))) {
                state = STATE_ABORT;
                return;
            }
            if (!this.isWithinCastRange()) {
                this.retryMove(now);
                return;
            }
            this.beginCast(now);
        }
    }

    /**
     * Keeps a 10-unit margin inside the skill's reach. A range of 10 or less means the caster must
     * stand on the target.
     */
    private boolean isWithinCastRange() {
        int range = MathUtil.distance(0, 0, castSkill.rangeX, castSkill.rangeY);
        int distance = MathUtil.distance(caster.x, caster.y, this.targetX(castTarget), this.targetY(castTarget));
        return distance <= Math.max(0, range - 10);
    }

    private int targetX(Player one) {
        // For others, a known render position (not 0,0) is preferred over the logical one.
        return one != caster && (one.renderX != 0 || one.renderY != 0) ? one.renderX : one.x;
    }

    private int targetY(Player one) {
        return one != caster && (one.renderX != 0 || one.renderY != 0) ? one.renderY : one.y;
    }

    private void retryMove(long now) {
        // At most 3 move requests within the hard deadline, each followed by a 200 ms wait. A
        // refused request or running out of tries blocks the target for 3 s.
        if (retryCount < 3 && now < hardDeadline) {
            ++retryCount;
            int oldX = caster.x;
            int oldY = caster.y;
            boolean sent = Player.tryMoveTo(targetX(castTarget), targetY(castTarget));
            // Set if any step moved the caster, so that abortMove knows to walk back.
            positionChanged |= oldX != caster.x || oldY != caster.y;
            deadlineAt = now + CAST_TIME;
            if (!sent) {
                blockedPlayerId = castTarget.id;
                blockedPlayerUntil = now + RETRY_TIME;
                state = STATE_ABORT;
            }
            return;
        }
        blockedPlayerId = castTarget.id;
        blockedPlayerUntil = now + RETRY_TIME;
        state = STATE_ABORT;
    }

    private void beginCast(long now) {
        state = STATE_CASTING;
        castStartedAt = now;
        // hardDeadline is reused here as the limit for confirming the cast.
        hardDeadline = now + MAX_CAST_TIME;
        if (castSkill.template.category == 4) {
            NetworkManager.getInstance().sendTargetSkill(castTarget.id);
        } else {
            NetworkManager.getInstance().selectSkill(castSkill.template.id);
            NetworkManager.getInstance().sendUseSkill();
        }
    }

    private void finishCast(long now) {
        boolean confirmed = castSkill.template.category == 4 && this.isLocalOrCached(castTarget) && !AutoPlayer.isDead(castTarget);
        if (!cancelled && castLanded) {
            // Cooldown is counted from when the cast was sent, not when it was confirmed.
            castSkill.startTime = castStartedAt;
            castSkill.flashing = true;
            caster.setEffect(Notifier.effectFor(castSkill.template.id), 0);
            blockedSkill = null;
            state = STATE_ABORT;
            return;
        }
        // A cancel, a timeout, a lost target, or a revive target found alive all block this skill
        // for 3 s.
        if (cancelled || confirmed || now >= hardDeadline || !this.isLocalOrCached(castTarget)) {
            blockedSkill = castSkill;
            blockedUntil = now + RETRY_TIME;
            state = STATE_ABORT;
        }
    }

    private void abortMove(long now) {
        // Walks back only if this cast moved the caster and it isn't at the start already.
        if (positionChanged && (caster.x != startX || caster.y != startY)) {
            Player.tryMoveTo(startX, startY);
        }
        clearState();
        nextAttemptAt = now + BUFFER_TIME;
    }

    /**
     * Ignored outside casting. The map and zone check drops events that belong to an earlier
     * location.
     */
    public final synchronized void onBuffApplied(SpriteFrame buff) {
        if (state == STATE_CASTING
            && castMap == MapManager.mapId
            && castZone == MapManager.areaId
            && castSkill.template.category == 2
            && this.matchesBuff(castSkill, buff)) {
            castLanded = true;
        }
    }

    public final synchronized void onServerMessage(String text) {
        // Only these exact texts cancel. Any other wording leaves the cast to run out at
        // hardDeadline.
        if (state == STATE_CASTING
            && text != null
            && (text.equals("Không đủ MP để sử dụng")
                || text.equals("Khoảng cách quá xa")
                || text.equals("Không thể sử dụng thuật này tại đây.")
                || text.equals("Bạn chưa học kỹ năng hồi sinh."))) {
            cancelled = true;
        }
    }

    public final synchronized void onSkillUsed(int playerId, int skillId) {
        if (state == STATE_CASTING
            && castMap == MapManager.mapId
            && castZone == MapManager.areaId
            && caster.id == playerId
            && castSkill.template.category == 4
            && castSkill.template.id == skillId) {
            castLanded = true;
        }
    }
}
