/**
 * Automates a three-map hunt. Kind 199 is hunted on map 157, 200 on 158 and 198 on 159, in the
 * rotation 199, 200, 198, back to 199. Each onTick makes one decision: wait out its own death,
 * travel to the target map, revive a dead party member, or cast on a matching monster. Once a map
 * has no living monsters left its stepDone flag is set, and when all three are set the hunt is
 * finished through GameConfig. tier starts at 0 and becomes 4 when the rotation first returns to
 * map 157.
 */
public final class HangHunter extends AutoPlayer {
    private int huntKind;
    private int tier;
    private boolean[] stepDone;

    public HangHunter() {
        super.resetState();
        targetMapId = 157;
        forceTarget = true;
        targetZone = -2;
        huntKind = 199;
        tier = 0;
        // One flag per kind, indexed by huntKind - 198: kind 198 uses 0, 199 uses 1 and 200 uses
        // 2.
        stepDone = new boolean[3];
    }

    public final void onTick() {
        Monster target;
        if (AutoPlayer.isSelfDead()) {
            AutoPlayer.refreshAndWait(true);
            return;
        }
        if (targetMapId != MapManager.mapId) {
            moveAndWait(targetMapId, targetZone, targetX, targetY);
            return;
        }
        Player player = Player.local();
        if (!AutoPlayer.isRecovering()) {
            // A new target is searched for when there is none, when it is in state 0 or inactive,
            // or when more than 5 s have passed since lastActionTime.
            if ((target = player.target) == null || target.state == 0 || !target.active
                    || System.currentTimeMillis() - lastActionTime > 5000L) {
                target = null;
                for (int i = 0; i < Notifier.monsters.size(); i++) {
                    Monster candidate = (Monster) Notifier.monsters.elementAt(i);
                    // States 0 and 1 are skipped, and the first living monster of the current kind
                    // and tier wins.
                    if (candidate != null && candidate.hp > 0 && candidate.state != 0
                            && candidate.state != 1 && candidate.kind == huntKind && candidate.tier == tier) {
                        target = candidate;
                        break;
                    }
                }
                // With no match, it waits at least 1 s after the last action and until no pickup
                // is pending before leaving the map.
                if (target == null && System.currentTimeMillis() - lastActionTime > 1000L
                        && !hasPickupWork()) {
                    boolean none = true;
                    for (int i = 0; i < Notifier.monsters.size(); i++) {
                        Monster monster = (Monster) Notifier.monsters.elementAt(i);
                        if (monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1) {
                            none = false;
                            break;
                        }
                    }
                    // The step is marked only when no living monster of any kind remains.
                    // Otherwise the switch below still rotates to the next map, unmarked.
                    if (none) {
                        stepDone[huntKind - 198] = true;
                        if (stepDone[0] && stepDone[1] && stepDone[2]) {
                            GameConfig.finishCurrent();
                            tickPickup(-1);
                            return;
                        }
                    }
                    switch (huntKind) {
                        case 199:
                            huntKind = 200;
                            targetMapId = 158;
                            break;
                        case 200:
                            huntKind = 198;
                            targetMapId = 159;
                            break;
                        case 198:
                            huntKind = 199;
                            targetMapId = 157;
                            // The move from tier 0 to 4 happens once, and later cycles keep tier
                            // 4.
                            if (tier == 0) {
                                tier = 4;
                            }
                            break;
                    }
                    tickPickup(-1);
                    return;
                }
            }
            // Party revive needs jobType 6 and a living player. Only the first category-4 skill is
            // considered, and only when isActive() is false.
            if (Player.partyRevive && Notifier.partyMembers.size() > 0 && player.jobType == 6 && player.hp > 0) {
                for (int i = 0; i < player.skills.size(); i++) {
                    TimedItem buff = (TimedItem) player.skills.elementAt(i);
                    if (buff != null && buff.template.category == 4) {
                        if (!buff.isActive()) {
                            for (int j = 0; j < Notifier.partyMembers.size(); j++) {
                                PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(j);
                                if (member.memberId != player.id && member.actor != null && member.actor.hp <= 0) {
                                    Player dead = member.actor;
                                    // It walks over only when the dead member is more than 50
                                    // units away on either axis.
                                    if (Math.abs(player.x - dead.x) > 50 || Math.abs(player.y - dead.y) > 50) {
                                        Player.moveTo(dead.x, dead.y);
                                    }
                                    Platform.sleep(500L);
                                    NetworkManager.getInstance().reviveMember(member.memberId);
                                    // Stamping startTime puts the revive skill on the same
                                    // cooldown check used for casts below.
                                    buff.startTime = System.currentTimeMillis();
                                    buff.flashing = true;
                                    player.setEffect(Notifier.effectFor(buff.template.id), 0);
                                    Platform.sleep(1000L);
                                    tickPickup(-1);
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            // Casting happens only when a current skill exists and the target still has the hunted
            // kind and tier.
            if (currentSkill != null && target != null && target.active
                    && target.kind == huntKind && target.tier == tier) {
                TimedItem skill = currentSkill;
                // With auto-buff on and the default skill active, a buff that is within 300 ms of
                // its cooldown end and passes its category rule replaces the default skill for
                // this cast.
                if (skill.isActive() && Player.autoBuff) {
                    for (int i = 0; i < player.skills.size(); i++) {
                        TimedItem buff = (TimedItem) player.skills.elementAt(i);
                        if (buff != null && System.currentTimeMillis() - buff.startTime >= buff.durationMs - 300L) {
                            boolean trigger = false;
                            if (buff.template.category == 2) {
                                // Category 2 has extra rules. Ids 67–72 need no mount and
                                // autoTransform. Id 31 needs allowBuff31. Id 15 needs HP under
                                // healPercent of max, e.g. max 1000 at 40 needs under 400.
                                if ((player.mount == null && Player.autoTransform
                                        || buff.template.id < 67 || buff.template.id > 72)
                                        && (Player.allowBuff31 || buff.template.id != 31)
                                        && (buff.template.id != 15 || player.hp < (player.maxHp * Player.healPercent) / 100)) {
                                    int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
                                    boolean found = false;
                                    for (int j = 0; j < player.effects.size(); j++) {
                                        SpriteFrame effect = (SpriteFrame) player.effects.elementAt(j);
                                        if (effect != null && (effect.sprite.effectGroup == buff.template.effectGroup
                                                || buff.template.id == 58 && effect.sprite.type == 7)) {
                                            // Remaining time is the duration minus the seconds
                                            // elapsed. An effect lasting 30 s that started 29 s
                                            // ago leaves 1, so the buff is recast.
                                            int remaining = effect.seconds - (nowSeconds - effect.startSec);
                                            if (remaining >= 2) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    trigger = !found;
                                }
                            } else if (buff.template.category == 3 && target.tier == 0 && target.hp > target.maxHp / 2) {
                                if (!(buff.template.id == 4 && (!Player.useHpPotion
                                        || player.hp >= (player.maxHp * Player.healPercent) / 100))) {
                                    trigger = true;
                                }
                            } else {
                                // Other categories allow only ids 7, 16, 25, 34 and 43, and never
                                // against a tier-0 target below half HP. Ids 7 and 16 need flagR
                                // false, 25 and 34 need flagS, and 43 needs flagT.
                                if (buff.template.id != 7 && buff.template.id != 16
                                        && buff.template.id != 25 && buff.template.id != 34
                                        && buff.template.id != 43) {
                                    trigger = false;
                                } else if (!(target.tier == 0 && target.hp < target.maxHp / 2)
                                        && (!(buff.template.id == 7 || buff.template.id == 16) || !target.flagR)
                                        && (!(buff.template.id == 25 || buff.template.id == 34) || target.flagS)
                                        && (buff.template.id != 43 || target.flagT)) {
                                    trigger = true;
                                }
                            }
                            if (trigger) {
                                skill = buff;
                                Platform.sleep(500L);
                                break;
                            }
                        }
                    }
                }
                // For categories 1 and 3, it first approaches when the target is outside the
                // skill's rangeX or rangeY.
                if (skill.template.category == 1 || skill.template.category == 3) {
                    if (MathUtil.abs(player.x - target.x) > skill.rangeX
                            || MathUtil.abs(player.y - target.y) > skill.rangeY) {
                        approach(target);
                    }
                }
                // startTime plus durationMs acts as the cooldown, and nothing is sent until it has
                // elapsed.
                if (System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                    NetworkManager.getInstance().selectSkill(skill.template.id);
                    if (skill.template.category == 2) {
                        NetworkManager.getInstance().sendUseSkill();
                    } else {
                        sendTargets.removeAllElements();
                        sendPlayers.removeAllElements();
                        if (target != null) {
                            sendTargets.addElement(target);
                            // The primary target takes one slot. Other monsters not in state 0 or
                            // 1, within ±100 x and ±50 y of it, fill the rest up to maxTargets;
                            // with maxTargets 3 that is the primary plus two.
                            for (int i = 0; i < Notifier.monsters.size()
                                    && sendTargets.size() + sendPlayers.size() < skill.maxTargets; i++) {
                                Monster candidate = (Monster) Notifier.monsters.elementAt(i);
                                if (candidate.state != 0 && candidate.state != 1 && !candidate.equals(target)
                                        && target.x - 100 <= candidate.x && candidate.x <= target.x + 100
                                        && target.y - 50 <= candidate.y && candidate.y <= target.y + 50) {
                                    sendTargets.addElement(candidate);
                                }
                            }
                        }
                        NetworkManager.getInstance().sendAttack(sendTargets, sendPlayers, 1);
                    }
                    skill.startTime = System.currentTimeMillis();
                    skill.flashing = true;
                    if (!GameConfig.hideEffects) {
                        player.setEffect(Notifier.effectFor(skill.template.id), 0);
                    }
                }
                // This is updated even when the cooldown blocked the cast, which keeps the 5 s
                // retarget timer from firing on a valid target.
                lastActionTime = System.currentTimeMillis();
                if (skill.template.id == 15) {
                    Platform.sleep(2000L);
                }
            }
        }
        tickPickup(-1);
    }

    public final String toString() {
        return new StringBuffer().append("Hang 9x Lvl ").append(tier).toString();
    }
}
