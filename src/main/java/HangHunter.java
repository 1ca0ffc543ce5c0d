public final class HangHunter extends AutoPlayer {
    private int phase;
    private int level;
    private boolean[] stepDone;

    public HangHunter() {
        super.resetState();
        targetState = 157;
        forceTarget = true;
        targetZone = -2;
        phase = 199;
        level = 0;
        stepDone = new boolean[3];
    }

    public final void onTick() {
        Monster target;
        if (AutoPlayer.isSelfDead()) {
            AutoPlayer.refreshAndWait(true);
            return;
        }
        if (targetState != MapManager.mapId) {
            moveAndWait(targetState, targetZone, targetX, targetY);
            return;
        }
        Player player = Player.getCurrent();
        if (!AutoPlayer.isHealingNeeded()) {
            if ((target = player.target) == null || target.state == 0 || !target.active
                    || System.currentTimeMillis() - lastActionTime > 5000L) {
                target = null;
                for (int i = 0; i < Notifier.monsters.size(); i++) {
                    Monster candidate = (Monster) Notifier.monsters.elementAt(i);
                    if (candidate != null && candidate.hp > 0 && candidate.state != 0
                            && candidate.state != 1 && candidate.phase == phase && candidate.layer == level) {
                        target = candidate;
                        break;
                    }
                }
                if (target == null && System.currentTimeMillis() - lastActionTime > 1000L
                        && !shouldWaitLoading()) {
                    boolean none = true;
                    for (int i = 0; i < Notifier.monsters.size(); i++) {
                        Monster monster = (Monster) Notifier.monsters.elementAt(i);
                        if (monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1) {
                            none = false;
                            break;
                        }
                    }
                    if (none) {
                        stepDone[phase - 198] = true;
                        if (stepDone[0] && stepDone[1] && stepDone[2]) {
                            GameConfig.complete();
                            autoMoveLoop(-1);
                            return;
                        }
                    }
                    switch (phase) {
                        case 199:
                            phase = 200;
                            targetState = 158;
                            break;
                        case 200:
                            phase = 198;
                            targetState = 159;
                            break;
                        case 198:
                            phase = 199;
                            targetState = 157;
                            if (level == 0) {
                                level = 4;
                            }
                            break;
                    }
                    autoMoveLoop(-1);
                    return;
                }
            }
            if (Player.partyMode && Notifier.party.size() > 0 && player.equipment.weaponType == 6 && player.hp > 0) {
                for (int i = 0; i < player.buffs.size(); i++) {
                    TimedItem buff = (TimedItem) player.buffs.elementAt(i);
                    if (buff != null && buff.template.category == 4) {
                        if (!buff.isActive()) {
                            for (int j = 0; j < Notifier.party.size(); j++) {
                                PartyMember member = (PartyMember) Notifier.party.elementAt(j);
                                if (member.memberId != player.playerId && member.actor != null && member.actor.hp <= 0) {
                                    Player owner = member.actor;
                                    if (Math.abs(player.posX - owner.posX) > 50 || Math.abs(player.posY - owner.posY) > 50) {
                                        Player.moveTo(owner.posX, owner.posY);
                                    }
                                    Platform.sleep(500L);
                                    NetworkManager.instance().sendPartyAction(member.memberId);
                                    buff.startTime = System.currentTimeMillis();
                                    buff.flashing = true;
                                    player.sendCommand(Notifier.commands[buff.template.skillId], 0);
                                    Platform.sleep(1000L);
                                    autoMoveLoop(-1);
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            if (currentSkill != null && target != null && target.active
                    && target.phase == phase && target.layer == level) {
                TimedItem skill = currentSkill;
                if (skill.isActive() && Player.buffEnabled) {
                    for (int i = 0; i < player.buffs.size(); i++) {
                        TimedItem buff = (TimedItem) player.buffs.elementAt(i);
                        if (buff != null && System.currentTimeMillis() - buff.startTime >= buff.durationMs - 300L) {
                            boolean trigger = false;
                            if (buff.template.category == 2) {
                                if ((player.guard == null && Player.guardMode
                                        || buff.template.skillId < 67 || buff.template.skillId > 72)
                                        && (Player.skipSpecialBuff || buff.template.skillId != 31)
                                        && (buff.template.skillId != 15 || player.hp < (player.maxHp * Player.hpPercent) / 100)) {
                                    int now = (int) (System.currentTimeMillis() / 1000L);
                                    boolean found = false;
                                    for (int j = 0; j < player.effects.size(); j++) {
                                        SpriteFrame effect = (SpriteFrame) player.effects.elementAt(j);
                                        if (effect != null && (effect.sprite.spriteId == buff.template.spriteId
                                                || buff.template.skillId == 58 && effect.sprite.type == 7)) {
                                            int remaining = effect.seconds - (now - effect.x);
                                            if (remaining >= 2) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    trigger = !found;
                                }
                            } else if (buff.template.category == 3 && target.layer == 0 && target.hp > target.maxHp / 2) {
                                if (!(buff.template.skillId == 4 && (!Player.useHpPotion
                                        || player.hp >= (player.maxHp * Player.hpPercent) / 100))) {
                                    trigger = true;
                                }
                            } else {
                                if (buff.template.skillId != 7 && buff.template.skillId != 16
                                        && buff.template.skillId != 25 && buff.template.skillId != 34
                                        && buff.template.skillId != 43) {
                                    trigger = false;
                                } else if (!(target.layer == 0 && target.hp < target.maxHp / 2)
                                        && (!(buff.template.skillId == 7 || buff.template.skillId == 16) || !target.immuneA)
                                        && (!(buff.template.skillId == 25 || buff.template.skillId == 34) || target.immuneB)
                                        && (buff.template.skillId != 43 || target.immuneC)) {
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
                if (skill.template.category == 1 || skill.template.category == 3) {
                    if (MathUtil.abs(player.posX - target.posX) > skill.baseRange
                            || MathUtil.abs(player.posY - target.posY) > skill.baseDamage) {
                        setTarget(target);
                    }
                }
                if (System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                    NetworkManager.instance().sendSkill(skill.template.skillId);
                    if (skill.template.category == 2) {
                        NetworkManager.instance().sendSkillEnd();
                    } else {
                        targetList.removeAllElements();
                        sendPlayers.removeAllElements();
                        if (target != null) {
                            targetList.addElement(target);
                            for (int i = 0; i < Notifier.monsters.size()
                                    && targetList.size() + sendPlayers.size() < skill.baseCooldown; i++) {
                                Monster candidate = (Monster) Notifier.monsters.elementAt(i);
                                if (candidate.state != 0 && candidate.state != 1 && !candidate.equals(target)
                                        && target.posX - 100 <= candidate.posX && candidate.posX <= target.posX + 100
                                        && target.posY - 50 <= candidate.posY && candidate.posY <= target.posY + 50) {
                                    targetList.addElement(candidate);
                                }
                            }
                        }
                        NetworkManager.instance().sendAttack(targetList, sendPlayers, 1);
                    }
                    skill.startTime = System.currentTimeMillis();
                    skill.flashing = true;
                    if (!GameConfig.skipCommands) {
                        player.sendCommand(Notifier.commands[skill.template.skillId], 0);
                    }
                }
                lastActionTime = System.currentTimeMillis();
                if (skill.template.skillId == 15) {
                    Platform.sleep(2000L);
                }
            }
        }
        autoMoveLoop(-1);
    }

    public final String toString() {
        return new StringBuffer().append("Hang 9x Lvl ").append(level).toString();
    }
}
