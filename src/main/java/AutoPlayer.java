/*
 * Drives one automated play task: it travels to a target map and zone, picks monsters or players
 * to attack, casts and buffs, revives, dodges and picks up items, and subclasses call these steps
 * from onTick. Static fields hold state that every task shares: the list of special monsters, the
 * players to keep away from, the attack lists sent with each cast, and the last player who
 * attacked. Instance fields hold one task's timers, its target and pickup caches, and its stuck
 * detection. All walking goes through moveTowards, which tracks progress and sidesteps or locks
 * the target when stuck. Target scans build a SpatialGrid index that each caller releases in a
 * finally block. activate puts this task in front of the running one, and resetState reinitialises
 * the counters and timers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Subclasses supply onTick and may override the scoring and retarget hooks. The rest of the
 * behaviour is shared through the final and static methods below.
 */
public abstract class AutoPlayer {
   /**
    * Turns on party behaviour. A member whose name differs from GameConfig.leaderName does not
    * change zones. When the first party member is someone else, tickAttack follows that member's
    * target.
    */
   public boolean inParty;
   /**
    * Map the task travels to. Maps 157 to 159 narrow forced targeting to flagged monsters, and
    * maps 134 to 138 enable checkAutoItem.
    */
   public int targetMapId;
   /**
    * Zone to stay in. moveAndWait treats -1 as "pick the next zone", 0 and above as an exact zone,
    * and anything lower as "no zone change". nextZone and switchZoneFromList overwrite it with the
    * zone they chose.
    */
   public int targetZone;
   /**
    * Forced targeting: tierMask then returns -1 (every tier), findTarget takes the lowest tier and
    * topmost position, and onNoTarget moves on to the paired map instead of changing zone.
    */
   public boolean forceTarget;
   /**
    * Point moveAndWait walks to once the zone matches. approach overwrites it with the player's
    * position after each successful move, and onNoTarget sets it to -1 so no walk back happens.
    */
   public int targetX;
   public int targetY;
   /**
    * Position to walk back to after a dodge. approach copies the previous targetX/targetY here,
    * and searchTarget stores the player's position before moving to a search point.
    */
   private int prevX;
   private int prevY;
   /**
    * Currency, experience and clock as they were when resetState ran, so gains can be measured
    * from the task's start.
    */
   public int startMoney;
   public long startExperience;
   public long startTime;
   /**
    * Task that was running before activate replaced it. It is set only by activate.
    */
   public AutoPlayer pendingTask;
   /**
    * Copied from the player's autoAttack flag in resetState.
    */
   public static boolean battleMode;
   /**
    * Skill chosen as the main attack when resetState ran. tickAttack does nothing past target
    * selection while it is null, and restoreSkill switches back to it after buffs or other skills.
    */
   public static TimedItem currentSkill;
   /**
    * Cleared by onReset and refreshAndWait.
    */
   public static boolean busy;
   public static boolean skipMapAction;
   /**
    * Elite, boss and flagged monsters collected by addSpecialTarget. nearSpecialTarget uses the
    * list to avoid them, tickAttack uses it to chase them, and nearSpecialTarget also prunes
    * entries that are dead or no longer tiered.
    */
   public static SyncVector specialTargets = new SyncVector();
   /**
    * Players with faction 3 or whose partyId equals the local player's id, kept by
    * updateNearbyPlayer. nearAvoidedPlayer keeps away from the living ones when avoidPk is on.
    */
   private static SyncVector nearbyPlayers = new SyncVector();
   public static int idleCount = 0;
   /**
    * Set when refreshAndWait holds off returning to town because a living party member with job
    * type 6 is present. lastRespawnTime records when that wait began.
    */
   private static boolean waitingRespawn = false;
   private static long lastRespawnTime = -1L;
   /**
    * Monsters and players hit by the next sendAttack. collectPlayers and tickAttack clear and
    * refill them before each cast, and showHitEffect reads them for the hit animation.
    */
   public static SyncVector sendTargets = new SyncVector();
   public static SyncVector sendPlayers = new SyncVector();
   /**
    * Time of the last attack or cast. onNoTarget does nothing within 100 ms of it, and tickAttack
    * forces a new target search once it is more than 5000 ms old.
    */
   protected long lastActionTime = 0L;
   /**
    * Time of the last chase step toward a player target. preparePkAttack allows one chase per 1500
    * ms.
    */
   protected long lastChaseTime;
   /**
    * Time of the last automatic item use. useAutoItem waits 1500 ms between uses.
    */
   protected long lastItemUseTime;
   /**
    * True while this task has raised the PK flag (flag 3). updateFlag lowers the flag again when
    * no player target remains.
    */
   protected boolean flagRaised;
   /**
    * Shared by changeZone and nextZone. Both send a zone request only when at least 1 ms has
    * passed since the last one.
    */
   public static long lastZoneChangeTime = 0L;
   /**
    * Opcode and payload of a packet handed to this task. setOpcode and setPayload must both run
    * before handlePacket, which reads dataIn.
    */
   private byte opcode;
   private ByteArrayInputStream inBuffer;
   private DataInputStream dataIn;
   /**
    * Distance in pixels at which continuePickup stops walking and claims the item.
    */
   private static final int NEAR_DISTANCE = 130;
   private static final long DELAY_SHORT = 250L;
   private static final long DELAY_LONG = 3000L;
   private static final long DELAY_TINY = 70L;
   private static final long DELAY_MEDIUM = 1500L;
   private static final long DELAY_SMALL = 350L;
   /**
    * How long, in milliseconds, lockCurrentTarget keeps a target out of canAttack after the player
    * got stuck trying to reach it.
    */
   private static final long TARGET_LOCK_TIME = 2500L;
   /**
    * Number of sidesteps moveTowards tries before it gives up on a destination.
    */
   private static final int MAX_RETRY = 2;
   private static final int MAX_SPREAD = 6;
   private static final long DELAY_TICK = 250L;
   private static final long DELAY_QUERY = 250L;
   private static final long DELAY_CLICK = 80L;
   private static final long DELAY_SCAN = 250L;
   private static final int STATE_AUTO_WAIT = 177;
   private static final int STATE_AUTO_IDLE = 177;
   /**
    * NPC id and menu options used by goBackVip: the first option opens the VIP menu and the second
    * asks to return.
    */
   private static final int NPC_VIP_ID = 43;
   private static final int VIP_MENU_OPEN = 0;
   private static final int VIP_MENU_GO_BACK = 3;
   private static final long NPC_RETRY_DELAY = 5000L;
   /**
    * Id of the skill last selected through the network, or -1 when unknown. A mismatch with the
    * player's activeSkill or with NetworkManager.selectedSkillId forces a new select.
    */
   private int cachedSkillId;
   /**
    * Earliest time of the next VIP go-back step. It is 0 when an attempt may run at once.
    */
   private long nextActionTime;
   /**
    * True while handleVipGoBack is steering the player back to a VIP target map. moveAndWait goes
    * through goBackVip only while this is set.
    */
   private boolean vipWaiting;
   /**
    * Marks that the last revive request did not bring the player back. tryRevive clears it once
    * the player is alive or auto-revive does not apply.
    */
   private boolean reviveFailed;
   /**
    * Earliest time switchZoneFromList may request the zone list again. It is pushed 3500 ms ahead
    * after each request.
    */
   private long nextZoneListTime;
   /**
    * Destination and time of the last Player.canReach call. moveTowards skips a repeat call for
    * the same point within 70 ms.
    */
   private long lastMoveStampTime;
   private int lastMoveX;
   private int lastMoveY;
   /**
    * Destination that the stuck detection below currently tracks. A different destination restarts
    * every counter in trackProgress.
    */
   private int lastDestX;
   private int lastDestY;
   /**
    * Smallest distance to the destination seen so far. It is lowered only by gains of more than 6
    * pixels.
    */
   private int bestDist;
   private int lastPlayerX;
   private int lastPlayerY;
   /**
    * When bestDist last improved. It is 0 before tracking starts, and isStuck treats 0 as "not
    * stuck yet".
    */
   private long lastProgressTime;
   /**
    * Until this time moveTowards reports success without issuing new moves, letting a sidestep
    * finish.
    */
   private long sidestepUntil;
   private int sidestepCount;
   /**
    * Whether the player is within 2 pixels of the destination and since when. driftCount counts
    * how often the player left that zone again.
    */
   private boolean nearDest;
   private long nearDestSince;
   private int driftCount;
   /**
    * Target skipped by canAttack until lockedUntil, after reaching it failed.
    */
   private Monster lockedTarget;
   private long lockedUntil;
   /**
    * Result of the last monster scan in findTarget. A null inside the 250 ms window means "nothing
    * found", and the scan is not repeated.
    */
   private Monster cachedTarget;
   /**
    * Attackable monsters copied by buildIndex. indexKind and indexMask record the filter it was
    * built with, and indexReady is true only between buildIndex and releaseIndex.
    */
   private SpatialGrid targetIndex;
   private boolean indexReady;
   private int indexKind;
   private int indexMask;
   /**
    * Keys of the cached scan. A lookup reuses cachedTarget only when map, kind, mask and
    * Notifier.monsterVersion all match and cacheExpire has not passed.
    */
   private long cacheExpire;
   private int cacheMonsterVersion;
   private int cacheMap;
   private int cacheKind;
   private int cacheMask;
   /**
    * Same scheme as the monster cache, for findPickup. It is also keyed on the number of free
    * inventory slots.
    */
   private MovingUnit cachedPickup;
   private long pickupCacheExpire;
   private int pickupCacheItemVersion;
   private int pickupCacheMap;
   private int pickupCacheKind;
   private int pickupCacheMask;
   private int pickupCacheFreeSlots;
   /**
    * Earliest times for the next buff check, attack, party revive check, and PK duel or flag
    * request.
    */
   private long nextBuffCheck;
   private long nextAttackTime;
   private long nextReviveCheck;
   private long nextPkRequestTime;
   /**
    * Last category-1 skill selected, and the time before which selectSkill refuses to switch to a
    * different category-1 skill.
    */
   private int buffId;
   private long buffTime;
   /**
    * Item being walked to, the next time a step toward it may be taken, and when the walk to it
    * began.
    */
   private MovingUnit pickupItem;
   private long pickupRetryTime;
   private long pickupItemSince;
   /**
    * Pickup session state: the map, zone, position and target at its start, and whether the player
    * moved since. endPickup uses these to walk back and restore the target.
    */
   private boolean pickupActive;
   private int pickupMap;
   private int pickupZone;
   private int pickupStartX;
   private int pickupStartY;
   private Monster pickupStartTarget;
   private boolean pickupMoved;
   private static final long DELAY_LOAD = 3000L;
   private static long retryTimer = 0L;
   /**
    * Set by resetZone. isRespawnWaiting then holds zone changes for 3000 ms from its first check.
    */
   private static long respawnDeadline = 0L;
   private static boolean respawning;
   /**
    * Player who last hit us, and when. isRevengeTarget treats that player as a target for 20000
    * ms.
    */
   public static Player lastAttacker = null;
   public static long lastAttackTime = 0L;

   /**
    * Positions start at -9999, meaning none recorded. cacheExpire and pickupCacheExpire start at
    * 0, so the first lookup in findTarget and findPickup misses and scans.
    */
   public AutoPlayer() {
      this.cachedSkillId = -1;
      this.nextActionTime = 0L;
      this.vipWaiting = false;
      this.reviveFailed = false;
      this.lastMoveStampTime = 0L;
      this.lastMoveX = -9999;
      this.lastMoveY = -9999;
      this.lastDestX = -9999;
      this.lastDestY = -9999;
      this.bestDist = Integer.MAX_VALUE;
      this.lastPlayerX = -9999;
      this.lastPlayerY = -9999;
      this.lastProgressTime = 0L;
      this.sidestepUntil = 0L;
      this.sidestepCount = 0;
      this.nearDest = false;
      this.nearDestSince = 0L;
      this.driftCount = 0;
      this.lockedUntil = 0L;
      this.cacheExpire = 0L;
      this.cacheMonsterVersion = -1;
      this.cacheMap = -1;
      this.cacheKind = Integer.MIN_VALUE;
      this.cacheMask = Integer.MIN_VALUE;
      this.pickupCacheExpire = 0L;
      this.pickupCacheItemVersion = -1;
      this.pickupCacheMap = -1;
      this.pickupCacheKind = Integer.MIN_VALUE;
      this.pickupCacheMask = Integer.MIN_VALUE;
      this.pickupCacheFreeSlots = -1;
      this.nextBuffCheck = 0L;
      this.nextAttackTime = 0L;
      this.nextReviveCheck = 0L;
      this.nextPkRequestTime = 0L;
      this.buffId = -1;
      this.buffTime = 0L;
      this.pickupMap = -1;
      this.pickupZone = -1;
      this.lastChaseTime = 0L;
      this.lastItemUseTime = 0L;
      this.flagRaised = false;
   }

   /**
    * Records an attacker for revenge only when that player has autoAttack on, is not the local
    * player, and is not blacklisted. The message is shown only when notifyAttack is on.
    */
   public static void onAttackedBy(Player attacker) {
      if (attacker != null && attacker.autoAttack && attacker.id != Player.local().id && !GameConfig.isBlacklisted(attacker.name)) {
         lastAttacker = attacker;
         lastAttackTime = System.currentTimeMillis();
         if (GameConfig.notifyAttack) {
            Notifier.showMessage(attacker.name + " cắn trộm! Tự đánh trả");
         }
      }
   }

   public static void resetRetryTimer() {
      retryTimer = 0L;
   }

   /**
    * True while the player is force-paused or the connection is paused.
    */
   public static boolean isPaused() {
      return Player.forcePause || GameConnection.paused;
   }

   /**
    * Applies only when the running task targets the map the player is on. Otherwise the call does
    * nothing.
    */
   public static void setZone(int zone) {
      if (zone >= 0 && GameConfig.currentTask != null && GameConfig.currentTask.targetMapId == MapManager.mapId) {
         GameConfig.currentTask.targetZone = zone;
         // Clearing the targets and the special list makes the next tick search afresh in the new
         // zone. Clearing the respawn wait lets the zone change go through at once.
         Player.local().target = null;
         Player.local().nearestTarget = null;
         Player.local().pickupTarget = null;
         specialTargets.removeAllElements();
         respawning = false;
         respawnDeadline = 0L;
         resetRetryTimer();
      }
   }

   /**
    * Pins the task to the zone the player is in now. Setting respawning makes the next changeZone
    * or nextZone call wait 3000 ms before changing zone.
    */
   public static void resetZone() {
      if (GameConfig.currentTask != null) {
         GameConfig.currentTask.targetZone = MapManager.areaId;
         Player me = Player.local();
         if (me != null) {
            me.target = null;
            me.nearestTarget = null;
            me.pickupTarget = null;
         }

         specialTargets.removeAllElements();
         respawning = true;
         respawnDeadline = 0L;
         resetRetryTimer();
      }
   }

   /**
    * The first check after respawning was set arms a deadline 3000 ms ahead. Checks return true
    * until the deadline passes, then the wait clears itself. For example, resetZone at t followed
    * by a check at t+100 holds until t+3100.
    */
   private static boolean isRespawnWaiting() {
      if (!respawning) {
         return false;
      } else {
         long now = System.currentTimeMillis();
         if (respawnDeadline == 0L) {
            respawnDeadline = now + 3000L;
            return true;
         } else if (now < respawnDeadline) {
            return true;
         } else {
            respawning = false;
            respawnDeadline = 0L;
            return false;
         }
      }
   }

   public static void addSpecialTarget(Monster monster) {
      // Takes a monster that is flagged, or one that is alive-state, not tier 3, and whose maxHp
      // differs from its sprite's baseMaxHp. Monsters already flagged or tiered are added as they
      // are.
      if (monster.flagged || monster.state != 0 && monster.tier != 3 && monster.maxHp != monster.spriteDef().baseMaxHp) {
         // An untiered monster is graded by the ratio of maxHp to baseMaxHp: 10 times gives tier 1,
         // 100 times (or kind 89) gives tier 2, and any other ratio is not added. With baseMaxHp
         // 500, a maxHp of 5000 gives tier 1.
         if (!monster.flagged && monster.tier == 0) {
            if (monster.maxHp == 10 * monster.spriteDef().baseMaxHp) {
               monster.tier = 1;
            } else {
               if (monster.maxHp != 100 * monster.spriteDef().baseMaxHp && monster.kind != 89) {
                  return;
               }

               monster.tier = 2;
            }
         }

         // contains keeps a monster from being listed twice when it is reported again.
         if (!specialTargets.contains(monster)) {
            specialTargets.addElement(monster);
         }
      }
   }

   public static void removeSpecialTarget(Monster monster) {
      specialTargets.removeElement(monster);
   }

   public static void clearSpecialTargets() {
      specialTargets.removeAllElements();
   }

   /**
    * Keeps nearbyPlayers in step with each player update. A player joins while it has faction 3 or
    * a partyId equal to the local id, and leaves once neither holds. The local player is never
    * added.
    */
   public static void updateNearbyPlayer(Player player) {
      if (player != Player.local()) {
         if (nearbyPlayers.contains(player)) {
            if (player.faction != 3 && player.partyId != Player.local().id) {
               nearbyPlayers.removeElement(player);
            }
         } else if (player.faction == 3 || player.partyId == Player.local().id) {
            nearbyPlayers.addElement(player);
            // A newly added player within 300 pixels on both axes calls GameFlags.releaseData, but
            // only while dataReady is set.
            if (GameFlags.dataReady && MathUtil.abs(Player.local().x - player.x) <= 300 && MathUtil.abs(Player.local().y - player.y) <= 300) {
               GameFlags.releaseData();
            }
         }
      }

   }

   public static void clearNearbyPlayers() {
      nearbyPlayers.removeAllElements();
   }

   /**
    * Puts the task back to its starting state: no target map or zone, fresh start stats, cleared
    * movement, lock, cache, buff and pickup state, and a new snapshot of the player's attack flag
    * and skill. onReset runs last so subclasses can add to it.
    */
   public void resetState() {
      this.targetMapId = -1;
      this.targetZone = -1;
      this.forceTarget = false;
      this.pendingTask = null;
      this.startMoney = Player.local().currency;
      this.startExperience = Player.local().experience;
      this.startTime = System.currentTimeMillis();
      this.inParty = false;
      GameConfig.searchIndex = -1;
      GameConfig.zoneIdx = 0;
      battleMode = Player.local().autoAttack;
      currentSkill = Player.local().activeSkill;
      this.cachedSkillId = -1;
      this.nextActionTime = 0L;
      this.vipWaiting = false;
      this.reviveFailed = false;
      this.nextZoneListTime = 0L;
      this.lastMoveStampTime = 0L;
      this.lastMoveX = -9999;
      this.lastMoveY = -9999;
      this.resetStuck();
      this.lockedTarget = null;
      this.lockedUntil = 0L;
      this.resetCaches();
      this.nextBuffCheck = 0L;
      this.nextAttackTime = 0L;
      this.nextReviveCheck = 0L;
      this.nextPkRequestTime = 0L;
      // When the starting skill is category 1, buffId is set to it, so selectSkill does not treat
      // it as a switch.
      this.buffId = currentSkill != null && currentSkill.template != null && currentSkill.template.category == 1 ? currentSkill.template.id : -1;
      this.buffTime = 0L;
      this.pickupItem = null;
      this.pickupRetryTime = 0L;
      this.pickupItemSince = 0L;
      this.pickupActive = false;
      this.pickupMap = -1;
      this.pickupZone = -1;
      this.pickupStartTarget = null;
      this.pickupMoved = false;
      this.onReset();
   }

   /**
    * Subclasses that override this should still clear busy and restamp the start time, as this
    * version does.
    */
   protected void onReset() {
      busy = false;
      GameConfig.lastStartTime = System.currentTimeMillis();
   }

   /**
    * Makes this the running task. The task it replaces waits in pendingTask and resumes when this
    * one finishes (GameConfig.finishCurrent).
    */
   protected final void activate() {
      // The check and the swap run under the lock on GameConfig.class, so they happen as one step
      // against other code holding that lock.
      synchronized(GameConfig.class) {
         // Activating the task that is already running changes nothing, which keeps pendingTask
         // from pointing at the task itself.
         if (GameConfig.currentTask != this) {
            this.pendingTask = GameConfig.currentTask;
            GameConfig.currentTask = this;
            GameConfig.lastStartTime = System.currentTimeMillis();
         }
      }
   }

   protected static boolean isLoading() {
      return Player.changingMap;
   }

   public final void setOpcode(byte opcode) {
      this.opcode = opcode;
   }

   public final void setPayload(byte[] data) {
      this.inBuffer = new ByteArrayInputStream(data);
      this.dataIn = new DataInputStream(this.inBuffer);
   }

   /**
    * Only opcodes 15 and 16 are handled. Any other opcode leaves the payload unread, and an
    * IOException from a short payload is printed and ignored.
    */
   protected final void handlePacket() {
      try {
         switch(this.opcode) {
         case 15:
            if (GameConfig.trackServerInfo) {
               // Fixed layout: byte, int, int, short, short, unsigned byte, then the unsigned byte
               // kept as serverInfoValue, then a short. The reads before it only move the stream
               // forward.
               this.dataIn.readByte();
               this.dataIn.readInt();
               this.dataIn.readInt();
               this.dataIn.readShort();
               this.dataIn.readShort();
               this.dataIn.readUnsignedByte();
               GameConfig.serverInfoValue = this.dataIn.readUnsignedByte();
               this.dataIn.readShort();
            }
            break;
         case 16:
            // The first unsigned byte indexes the local inventory. When that slot holds an item,
            // the next byte becomes its durability and BoostClass refreshes with it selected.
            if (GameConfig.currentTask instanceof BoostClass) {
               Item2 item;
               if ((item = Player.local().items[this.dataIn.readUnsignedByte()]) != null) {
                  BoostClass.selectedItem = item;
                  item.durability = this.dataIn.readUnsignedByte();
                  BoostClass.refresh();
               }
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * States 14 and 5 count as dead even when hp is still above zero.
    */
   protected static boolean isDead(Player player) {
      return player.hp <= 0 || player.state == 14 || player.state == 5;
   }

   protected static boolean isSelfDead() {
      return isDead(Player.local());
   }

   public final boolean tryRevive() {
      // Runs only for non-quest tasks while no quest is active. reviveFailed marks an attempt that
      // already failed, so no new revive request is sent until the player is seen alive again.
      if (Player.autoRevive && !(this instanceof QuestTask) && QuestTask.current() == null) {
         if (!isSelfDead()) {
            this.reviveFailed = false;
            return false;
         } else if (this.reviveFailed) {
            return false;
         } else {
            // The scene is recorded so the wait ends early when the scene changes, for example on
            // a map load.
            int scene = ImageDecoder.currentScene();
            NetworkManager.getInstance().requestRevive();
            long deadline = System.currentTimeMillis() + 3500L;

            // Polls every 100 ms for up to 3500 ms for the player to come back to life.
            while(isSelfDead() && ImageDecoder.currentScene() == scene && System.currentTimeMillis() < deadline) {
               sleep(100L);
            }

            if (!isSelfDead()) {
               // A successful revive cancels any pending VIP go-back and clears its timer.
               this.vipWaiting = false;
               this.nextActionTime = 0L;
               this.reviveFailed = false;
               return true;
            } else {
               this.reviveFailed = true;
               return false;
            }
         }
      } else {
         this.reviveFailed = false;
         return false;
      }
   }

   /**
    * Returns true when this call took over the tick: the player is dead, or is being moved back to
    * the VIP map, or the game screen is not ready. Returns false when the caller should carry on,
    * for example when go-back is off or the target map is already reached.
    */
   public final boolean handleVipGoBack() {
      if (!Player.vipGoBack || !isVipMap(this.targetMapId)) {
         this.vipWaiting = false;
         return false;
      } else if (Config.currentScreen == Notifier.getInstance() && !GameConnection.paused) {
         if (isSelfDead()) {
            this.vipWaiting = true;
            long now = System.currentTimeMillis();
            if (now >= this.nextActionTime) {
               // The 5000 ms gap holds only while refreshAndWait is blocking. Once it returns, the
               // next attempt is allowed 300 ms later.
               this.nextActionTime = now + 5000L;
               refreshAndWait(true);
               this.nextActionTime = System.currentTimeMillis() + 300L;
            }

            return true;
         } else {
            // On first entry, nothing is done if the player already stands on a VIP map. Otherwise
            // the wait starts and the target map is driven through moveAndWait.
            if (!this.vipWaiting) {
               if (isVipMap(MapManager.mapId)) {
                  return false;
               }

               this.vipWaiting = true;
               this.nextActionTime = 0L;
            }

            // A targetZone below 0 accepts any zone on the target map.
            if (MapManager.mapId == this.targetMapId && (this.targetZone < 0 || MapManager.areaId == this.targetZone)) {
               this.nextActionTime = 0L;
               this.vipWaiting = false;
               return false;
            } else {
               this.moveAndWait(this.targetMapId, this.targetZone, this.targetX, this.targetY);
               return true;
            }
         }
      } else {
         this.vipWaiting = true;
         this.nextActionTime = 0L;
         return true;
      }
   }

   private static boolean isVipMap(int mapId) {
      return mapId >= 177 && mapId <= 177;
   }

   // Waits until the NPC dialog is ready; fails if the scene changes or the player dies.
   private static boolean waitDialog(int scene, long timeout) {
      long deadline = System.currentTimeMillis() + timeout;

      while(System.currentTimeMillis() < deadline && !isSelfDead()) {
         if (ImageDecoder.currentScene() != scene) {
            return false;
         }

         if (Config.activeDialog != null && Config.activeDialog.dialogReady) {
            return true;
         }

         sleep(50L);
      }

      // After the timeout, one last check still accepts a dialog that became ready on the same
      // scene.
      return Config.activeDialog != null && Config.activeDialog.dialogReady && ImageDecoder.currentScene() == scene;
   }

   private boolean goBackVip() {
      long now = System.currentTimeMillis();
      if (now < this.nextActionTime) {
         return false;
      } else {
         // One attempt per 5000 ms. Every failure path below stops auto through stopVipGoBack
         // instead of retrying.
         this.nextActionTime = now + NPC_RETRY_DELAY;
         AnimatedUnit npc = null;

         // Looks for the NPC up to 20 times, 100 ms apart, which is about two seconds in all.
         for(int attempt = 0; attempt < 20 && npc == null; ++attempt) {
            npc = Notifier.findNpc(NPC_VIP_ID);
            if (npc == null) {
               sleep(100L);
            }
         }

         if (npc == null) {
            MessageTicker.enqueueWithFont("GoBack VIP: không tìm thấy NPC Admin.", 50, Font2.warning);
            this.stopVipGoBack();
            return false;
         } else {
            // The player walks to the NPC and focuses it, and the code waits 200 ms before opening
            // its menu.
            Player.moveTo(npc.x, npc.y);
            Player.local().focus = npc;
            sleep(200L);
            // The starting map and scene are recorded so the loop below can tell whether the
            // transfer happened or was cut short.
            short startMap = MapManager.mapId;
            int scene = ImageDecoder.currentScene();
            // Clearing dialogReady first makes waitDialog wait for a fresh dialog rather than
            // accept one that was already open.
            if (Config.activeDialog != null) {
               Config.activeDialog.dialogReady = false;
            }

            // The menu must be opened and answered in this order.
            NetworkManager.getInstance().openNpcMenu(NPC_VIP_ID);
            // When the scene changed, the warning is skipped, because the dialog did not fail on
            // this screen.
            if (!waitDialog(scene, 3000L)) {
               if (ImageDecoder.currentScene() == scene) {
                  MessageTicker.enqueueWithFont("GoBack VIP: menu NPC không phản hồi.", 50, Font2.warning);
               }

               this.stopVipGoBack();
               return false;
            } else {
               Config.activeDialog.dialogReady = false;
               NetworkManager.getInstance().selectMenu((byte)0, NPC_VIP_ID, VIP_MENU_OPEN, 0);
               if (!waitDialog(scene, 3000L)) {
                  if (ImageDecoder.currentScene() == scene) {
                     MessageTicker.enqueueWithFont("GoBack VIP: menu VIP không phản hồi.", 50, Font2.warning);
                  }

                  this.stopVipGoBack();
                  return false;
               } else {
                  Config.activeDialog.dialogReady = false;
                  NetworkManager.getInstance().selectMenu((byte)0, NPC_VIP_ID, VIP_MENU_GO_BACK, 0);
                  // Waits up to 8000 ms, polling every 100 ms, for the map id to change. A scene
                  // change during the wait stops auto.
                  long deadline = System.currentTimeMillis() + 8000L;

                  while(MapManager.mapId == startMap && System.currentTimeMillis() < deadline && !isSelfDead()) {
                     if (ImageDecoder.currentScene() != scene) {
                        this.stopVipGoBack();
                        return false;
                     }

                     sleep(100L);
                  }

                  // Success needs the player to land on a VIP map. Any other map counts as a
                  // failure and stops auto.
                  if (isVipMap(MapManager.mapId)) {
                     this.nextActionTime = 0L;
                     return true;
                  } else {
                     MessageTicker.enqueueWithFont("GoBack VIP không thể chuyển map, đã dừng auto.", 50, Font2.warning);
                     this.stopVipGoBack();
                     return false;
                  }
               }
            }
         }
      }
   }

   /**
    * Clears the go-back state and stops every task through GameConfig.stopAll.
    */
   private void stopVipGoBack() {
      this.vipWaiting = false;
      this.nextActionTime = 0L;
      GameConfig.stopAll();
   }

   /**
    * Gets the player to map, zone and point. Zone -1 moves on to another zone, 0 and above changes
    * to that zone, and anything lower leaves the zone alone. Each call does one step, so callers
    * repeat it every tick until the player arrives.
    */
   protected final void moveAndWait(int map, int zone, int x, int y) {
      // Maps 139 to 148 form a group. A player inside it whose target lies outside goes through
      // leaveRestrictedMap instead. For example, standing on map 140 with target 50 stops the
      // tasks, while target 145 proceeds.
      if (map >= 139 && map <= 148 || MapManager.mapId < 139 || MapManager.mapId > 148) {
         if (MapManager.mapId != map) {
            // While VIP go-back is pending, the transfer is left to goBackVip, and the call ends
            // unless that leaves the player on the target map.
            if (this.vipWaiting && Player.vipGoBack && isVipMap(map) && !isVipMap(MapManager.mapId) && (!this.goBackVip() || MapManager.mapId != map)) {
               return;
            }

            // goToMap returning false means the trip has not finished, so this call stops here and
            // the next call tries again.
            if (MapManager.mapId != map && !MapManager.goToMap(map)) {
               if (MapManager.isSpecialMap(map)) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }
               }

               return;
            }

            if (zone >= -1 && MapManager.areaId != zone) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            } else {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }
         }

         // Zone handling runs only while the player is alive.
         if (!isDead(Player.local())) {
            if (zone == -1) {
               if (GameConfig.zoneCycling) {
                  this.switchZoneFromList();
               } else {
                  this.nextZone(zone);
               }
            } else if (zone >= 0) {
               changeZone(zone);
            }

            // Walks to the stored point only after the zone matches and both coordinates differ
            // from the player's. AutoAttackAction and ArcherClass move straight there. Other tasks
            // approach a monster near the point, and approach does nothing when none is found.
            if (MapManager.areaId == this.targetZone && x > 0 && y > 0 && Player.local().x != x && Player.local().y != y) {
               if (this instanceof AutoAttackAction || this instanceof ArcherClass) {
                  Player.moveTo(x, y);
                  return;
               }

               this.approach(monsterNear(x, y));
            }
         }

      } else {
         leaveRestrictedMap();
      }
   }

   /**
    * Stops all tasks unless the player is dead.
    */
   protected static void leaveRestrictedMap() {
      if (!isDead(Player.local())) {
         GameConfig.stopAll();
      }

   }

   /**
    * Returns the player to town through requestReturnTown, after clearing special targets and
    * busy. GameFlags.paused is held around the request until MapManager.waitSeq returns.
    */
   protected static void refreshAndWait(boolean checkRevive) {
      Player me = Player.local();
      if (checkRevive) {
         // With checkRevive set, a living party member of job type 6 other than the player delays
         // the return. A call within 200 ms of that start returns without acting. The next later
         // call clears the flag and returns to town without checking the party again. For example,
         // holding at t=0 returns at t=150 and goes to town at t=250.
         if (waitingRespawn) {
            if (System.currentTimeMillis() - lastRespawnTime < 200L) {
               return;
            }

            waitingRespawn = false;
         } else if (Player.partyRevive && Notifier.partyMembers.size() > 0) {
            for(int i = 0; i < Notifier.partyMembers.size(); ++i) {
               PartyMember member;
               if ((member = (PartyMember)Notifier.partyMembers.elementAt(i)).memberId != me.id && member.actor != null && member.actor.hp > 0 && member.actor.jobType == 6) {
                  Notifier.showMessage("Chờ hồi sinh!");
                  lastRespawnTime = System.currentTimeMillis();
                  waitingRespawn = true;
                  return;
               }
            }
         }
      }

      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }

      specialTargets.removeAllElements();
      busy = false;
      GameFlags.paused = true;
      NetworkManager.getInstance().requestReturnTown();
      MapManager.waitSeq();
      GameFlags.paused = false;

      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Changes to a given zone. If NPC 13 is present and not in state 15, the player walks to it
    * when more than 22 pixels away, and the request is sent with no ticket (-1). Without that NPC,
    * only maps 99, 103 and 134 to 137 can change zone, using item 37, or 35 if 37 is missing, as
    * the ticket. Does nothing while the respawn wait runs or when already in the zone.
    */
   protected static void changeZone(int zone) {
      if (!isRespawnWaiting()) {
         if (MapManager.areaId != zone) {
            Player npc = Notifier.findNpc(13);
            int ticketIndex = -1;
            if (npc != null && npc.state != 15) {
               if (Math.abs(npc.x - Player.local().x) > 22 || Math.abs(npc.y - Player.local().y) > 22) {
                  Player.moveTo(npc.x, npc.y);

                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }
               }
            } else {
               if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134 && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137) {
                  return;
               }

               if ((ticketIndex = Player.findItemIndex(37)) < 0 && (ticketIndex = Player.findItemIndex(35)) < 0) {
                  return;
               }
            }

            if (System.currentTimeMillis() - lastZoneChangeTime >= 1L) {
               NetworkManager.getInstance().changeZone(zone, ticketIndex);
               MapManager.waitSeq();
               lastZoneChangeTime = System.currentTimeMillis();

               try {
                  Thread.sleep(1L);
               } catch (InterruptedException e) {
               }

            }
         }
      }
   }

   /**
    * Moves to another zone chosen from the zone list. Only a player outside a party, or the named
    * leader, changes zones. When no NPC 13 or ticket is available, targetZone is set to the
    * current area, so moveAndWait stops asking for a change.
    */
   protected final void nextZone(int zone) {
      if (!isRespawnWaiting()) {
         if (!this.inParty || GameConfig.leaderName == null || Player.local().name.equals(GameConfig.leaderName)) {
            Notifier screen = Notifier.getInstance();
            Player npc = Notifier.findNpc(13);
            int ticketIndex = -1;
            if (npc != null && npc.state != 15) {
               if (Math.abs(npc.x - Player.local().x) > 22 || Math.abs(npc.y - Player.local().y) > 22) {
                  Player.moveTo(npc.x, npc.y);

                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }
               }
            } else {
               if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134 && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137) {
                  this.targetZone = MapManager.areaId;
                  lastZoneChangeTime = System.currentTimeMillis();
                  return;
               }

               if ((ticketIndex = Player.findItemIndex(37)) < 0 && (ticketIndex = Player.findItemIndex(35)) < 0) {
                  this.targetZone = MapManager.areaId;
                  lastZoneChangeTime = System.currentTimeMillis();
                  return;
               }
            }

            if (System.currentTimeMillis() - lastZoneChangeTime >= 1L) {
               NetworkManager.getInstance().requestZoneList();
               // screen.zones holds one number per zone, which is used below as the zone's crowd.
               // A list with fewer than two zones leaves the player where it is.
               GameFlags.awaitZoneList();
               if (screen.zones != null && screen.zones.length >= 2) {
                  int next = -1;
                  // An out-of-range zone wraps: a negative zone becomes the last index, and one
                  // past the end becomes 0.
                  if (zone < 0) {
                     zone = screen.zones.length - 1;
                  } else if (zone >= screen.zones.length) {
                     zone = 0;
                  }

                  if (this instanceof HuntSession) {
                     // HuntSession jumps to the start of the next block of five zones. With 12
                     // zones, zone 7 gives (1+1)*5 % 12 = 10 and zone 11 gives 15 % 12 = 3.
                     next = (zone / 5 + 1) * 5 % screen.zones.length;
                  } else if (!Player.attackNormal) {
                     next = (zone + 1) % screen.zones.length;
                  } else {
                     // pick the least crowded zone
                     int fewest = -1;

                     // Scans every other zone once, starting after zone. A tie keeps the first
                     // candidate found. With zone 2 and counts [5,3,9,3], zone 3 is picked with 3
                     // players, and zone 1 ties at 3 so it does not replace it.
                     for(int candidate = (zone + 1) % screen.zones.length; candidate != zone; candidate = (candidate + 1) % screen.zones.length) {
                        if (fewest == -1 || screen.zones[candidate] < fewest) {
                           next = candidate;
                           fewest = screen.zones[candidate];
                        }
                     }
                  }

                  NetworkManager.getInstance().changeZone(next, ticketIndex);
                  this.targetZone = next;
                  MapManager.waitSeq();
                  // The party leader announces the new zone in chat so followers can match it.
                  if (this.isPartyLeader()) {
                     NetworkManager.getInstance().chat("khu " + next);
                  }

                  lastZoneChangeTime = System.currentTimeMillis();

                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }

               } else {
                  this.targetZone = MapManager.areaId;
               }
            }
         }
      }
   }

   /**
    * A negative kind matches any monster, but kind 202 in state 8 never matches.
    */
   private static boolean matchesKind(Monster monster, int kind) {
      return monster.kind == 202 && monster.state == 8 ? false : kind < 0 || monster.kind == kind;
   }

   /**
    * Bit 1 allows tier 0, bit 2 tier 1, bit 4 tier 2 and bit 8 tier 3. A negative mask allows
    * every tier. For example, mask 5 accepts tiers 0 and 2.
    */
   private static boolean matchesTier(int tier, int mask) {
      return mask < 0 || tier == 0 && (mask & 1) > 0 || tier == 1 && (mask & 2) > 0 || tier == 2 && (mask & 4) > 0 || tier == 3 && (mask & 8) > 0;
   }

   /**
    * Builds a tier mask from the three flags, so normal plus boss gives 1|4 = 5. Forced targeting
    * returns -1, which matchesTier reads as "any tier".
    */
   public final int tierMask(boolean normal, boolean elite, boolean boss) {
      if (this.forceTarget) {
         return -1;
      } else {
         int mask = 0;
         if (normal) {
            mask = 1;
         }

         if (elite) {
            mask |= 2;
         }

         if (boss) {
            mask |= 4;
         }

         return mask;
      }
   }

   /**
    * True when other is not dead or in state 15 and either of them has faction 3, or both have
    * faction 1, or one has 4 and the other 5, or one is tied to the other through partyId or
    * allyId matching the other's id.
    */
   protected static boolean isHostile(Player me, Player other) {
      return other.state != 14 && other.state != 5 && other.state != 15 && (other.faction == 3 || me.faction == 3 || other.faction == 1 && me.faction == 1 || other.faction == 5 && me.faction == 4 || other.faction == 4 && me.faction == 5 || me.partyId >= 0 && me.partyId == other.id || me.allyId >= 0 && me.allyId == other.id || other.partyId >= 0 && other.partyId == me.id);
   }

   /**
    * If the skill already reaches the monster, the monster only becomes the target. Otherwise the
    * player walks to the monster's map position. On maps 35 and 37, a few spawn points are swapped
    * for nearby reachable spots, for example 1428,528 becomes 1452,552.
    */
   protected final void approach(Monster monster) {
      if (monster != null) {
         Player me = Player.local();
         // The snapshot skill is preferred, and the player's activeSkill is the fallback when none
         // was taken.
         TimedItem skill = currentSkill != null ? currentSkill : (me != null ? me.activeSkill : null);
         if (me != null && skill != null && this.inRange(me, monster, skill)) {
            me.target = monster;
         } else {
            int destX = monster.mapX;
            int destY = monster.mapY;
            if (MapManager.mapId == 35) {
               if (monster.mapX == 1428 && monster.mapY == 528) {
                  destX = 1452;
                  destY = 552;
               } else if (monster.mapX == 1284 && monster.mapY == 528) {
                  destX = 1308;
                  destY = 552;
               } else if (monster.mapX == 1836 && monster.mapY == 648) {
                  destX = 1812;
                  destY = 672;
               }
            } else if (MapManager.mapId == 37) {
               if ((monster.mapX == 876 || monster.mapX == 900) && monster.mapY == 408) {
                  destX = 900;
                  destY = 432;
               } else if ((monster.mapX == 828 || monster.mapX == 852) && monster.mapY == 360) {
                  destX = 852;
                  destY = 384;
               } else if ((monster.mapX == 924 || monster.mapX == 876) && monster.mapY == 624) {
                  destX = 924;
                  destY = 648;
               } else if (monster.mapX == 732 && monster.mapY == 600 || monster.mapX == 756 && monster.mapY == 576) {
                  destX = 756;
                  destY = 600;
               }
            }

            // On a successful move, the old stored point becomes the dodge return point and the
            // player's position becomes the stored point. If the destination cannot be reached,
            // the target is dropped.
            if (this.moveTowards(destX, destY)) {
               this.prevX = this.targetX;
               this.prevY = this.targetY;
               this.targetX = me.x;
               this.targetY = me.y;
               me.target = monster;

               try {
                  Thread.sleep(1L);
               } catch (InterruptedException e) {
               }
            } else {
               me.target = null;
            }
         }
      }
   }

   /**
    * Returns true while movement is under way or the player has arrived, and false when the point
    * cannot be reached or stuck handling gave up. A coordinate of -1 is replaced with the player's
    * own, so the player moves along one axis only.
    */
   private boolean moveTowards(int destX, int destY) {
      Player me = Player.local();
      if (destX == -1) {
         destX = me.x;
      }

      if (destY == -1) {
         destY = me.y;
      }

      long now = System.currentTimeMillis();
      this.trackProgress(me, destX, destY, now);
      // Within 2 pixels on both axes counts as arrived.
      if (MathUtil.abs(me.x - destX) <= 2 && MathUtil.abs(me.y - destY) <= 2) {
         return true;
      } else if (now < this.sidestepUntil) {
         return true;
      } else if (this.isStuck(now)) {
         // Each sidestep call raises sidestepCount, so with MAX_RETRY 2 the first stuck check
         // sidesteps and returns true even if no step was possible. The second check tries again
         // and gives up only when that step also fails. Giving up locks the current target for
         // 2500 ms and resets tracking.
         if (this.sidestepCount < MAX_RETRY && (this.sidestep(me, destX, destY, now) || this.sidestepCount < MAX_RETRY)) {
            return true;
         } else {
            this.lockCurrentTarget(me, now);
            this.resetStuck();
            return false;
         }
      } else if (this.lastMoveX == destX && this.lastMoveY == destY && now - this.lastMoveStampTime < 70L) {
         return true;
      } else {
         boolean reached = Player.canReach(destX, destY);
         this.lastMoveX = destX;
         this.lastMoveY = destY;
         this.lastMoveStampTime = now;
         return reached;
      }
   }

   /**
    * Measures the largest axis distance to the destination. Example: player at 100,50 heading for
    * 130,90 gives max(30,40) = 40.
    */
   private void trackProgress(Player me, int destX, int destY, long now) {
      int distance = Math.max(MathUtil.abs(me.x - destX), MathUtil.abs(me.y - destY));
      // A new destination restarts every counter, so each destination gets its own stuck budget.
      if (this.lastDestX != destX || this.lastDestY != destY) {
         this.lastDestX = destX;
         this.lastDestY = destY;
         this.bestDist = distance;
         this.lastPlayerX = me.x;
         this.lastPlayerY = me.y;
         this.lastProgressTime = now;
         this.sidestepUntil = 0L;
         this.sidestepCount = 0;
         this.nearDest = distance <= 2;
         this.nearDestSince = this.nearDest ? now : 0L;
         this.driftCount = 0;
      } else if (distance <= 2) {
         if (!this.nearDest) {
            this.nearDest = true;
            this.nearDestSince = now;
         } else if (this.driftCount > 0 && now - this.nearDestSince >= 1500L) {
            this.driftCount = 0;
            this.sidestepCount = 0;
         }

         this.bestDist = 0;
         this.lastPlayerX = me.x;
         this.lastPlayerY = me.y;
      } else {
         // Leaving the 2-pixel zone counts as a drift. Two drifts make isStuck true even while the
         // player keeps moving.
         if (this.nearDest) {
            this.nearDest = false;
            ++this.driftCount;
         }

         // Only a gain of more than 6 px over the best distance so far counts as progress and
         // restarts the stuck timer. With bestDist 100, reaching 93 is progress but 95 is not.
         if (distance + 6 < this.bestDist) {
            this.bestDist = distance;
            this.lastProgressTime = now;
         } else if (me.x != this.lastPlayerX || me.y != this.lastPlayerY) {
            this.lastPlayerX = me.x;
            this.lastPlayerY = me.y;
         }
      }

   }

   /**
    * Stuck means two drifts away from the destination, or 1500 ms without gaining more than 6
    * pixels since tracking started.
    */
   private boolean isStuck(long now) {
      return this.driftCount >= 2 || this.lastProgressTime > 0L && now - this.lastProgressTime >= 1500L;
   }

   /**
    * Tries a horizontal step of 24 pixels times the attempt number, first toward the destination's
    * side and then the opposite way, each placed on the ground below. For example, the first
    * attempt goes 24 pixels and the second 48. The 350 ms window and the reset progress timer give
    * the step time to play out either way.
    */
   private boolean sidestep(Player me, int destX, int destY, long now) {
      int direction = destX >= me.x ? 1 : -1;
      int step = 24 * (this.sidestepCount + 1);
      int forwardX = me.x + direction * step;
      int backX = me.x - direction * step;
      int forwardY = MapManager.findGroundY(forwardX, me.y);
      int backY = MapManager.findGroundY(backX, me.y);
      ++this.sidestepCount;
      this.sidestepUntil = now + 350L;
      this.lastProgressTime = now;
      this.driftCount = 0;
      if (this.isWalkable(forwardX, forwardY) && Player.canReach(forwardX, forwardY) || this.isWalkable(backX, backY) && Player.canReach(backX, backY)) {
         this.lastMoveStampTime = now;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Points within 24 pixels of either side edge, outside the map's height, or on blocked tiles
    * are rejected.
    */
   private boolean isWalkable(int x, int y) {
      return x > 24 && x < MapManager.mapPixelWidth - 24 && y > 0 && y < MapManager.mapPixelHeight && !MapManager.isBlocked(x, y);
   }

   /**
    * Only a target that passes isValidTarget is locked. The cache entry is cleared when it names
    * the same monster, so findTarget does not hand it back during the lock.
    */
   private void lockCurrentTarget(Player me, long now) {
      if (me != null && this.isValidTarget(me.target)) {
         this.lockedTarget = me.target;
         this.lockedUntil = now + TARGET_LOCK_TIME;
         if (this.cachedTarget == this.lockedTarget) {
            this.cachedTarget = null;
            this.cacheExpire = 0L;
         }

         me.target = null;
      }

   }

   /**
    * An expired lock, or one on a dead monster or a monster in state 0 or 1, is cleared before the
    * check, so the lock releases early when the target dies.
    */
   private boolean isLocked(Monster monster, long now) {
      if (this.lockedTarget != null && (now >= this.lockedUntil || this.lockedTarget.hp <= 0 || this.lockedTarget.state == 0 || this.lockedTarget.state == 1)) {
         this.lockedTarget = null;
         this.lockedUntil = 0L;
      }

      return monster != null && monster == this.lockedTarget && now < this.lockedUntil;
   }

   private void resetStuck() {
      this.lastDestX = -9999;
      this.lastDestY = -9999;
      this.bestDist = Integer.MAX_VALUE;
      this.lastPlayerX = -9999;
      this.lastPlayerY = -9999;
      this.lastProgressTime = 0L;
      this.sidestepUntil = 0L;
      this.sidestepCount = 0;
      this.nearDest = false;
      this.nearDestSince = 0L;
      this.driftCount = 0;
   }

   private void resetCaches() {
      this.cachedTarget = null;
      this.cacheExpire = 0L;
      this.cacheMonsterVersion = -1;
      this.cacheMap = -1;
      this.cacheKind = Integer.MIN_VALUE;
      this.cacheMask = Integer.MIN_VALUE;
      this.cachedPickup = null;
      this.pickupCacheExpire = 0L;
      this.pickupCacheItemVersion = -1;
      this.pickupCacheMap = -1;
      this.pickupCacheKind = Integer.MIN_VALUE;
      this.pickupCacheMask = Integer.MIN_VALUE;
      this.pickupCacheFreeSlots = -1;
      this.cachedSkillId = -1;
   }

   /**
    * Returns false when the skill cannot be selected. A category-1 skill chosen within 1000 ms
    * after a different category-1 skill is refused. For example, after id 5 at t, id 9 at t+500 is
    * refused.
    */
   private boolean selectSkill(TimedItem skill) {
      if (skill != null && skill.template != null) {
         byte skillId = skill.template.id;
         long now = System.currentTimeMillis();
         if (skill.template.category == 1 && this.buffId != skillId && now < this.buffTime) {
            return false;
         } else {
            Player me = Player.local();
            // The select is sent only when the cache, the network's selection or the player's
            // activeSkill disagree with the skill, which keeps repeated casts of one skill from
            // resending it.
            if (this.cachedSkillId != skillId || NetworkManager.getInstance().selectedSkillId != skillId || me == null || me.activeSkill == null || me.activeSkill.template == null || me.activeSkill.template.id != skillId) {
               NetworkManager.getInstance().selectSkill(skillId);
               this.cachedSkillId = skillId;
               if (me != null) {
                  me.activeSkill = skill;
               }
            }

            if (skill.template.category == 1 && this.buffId != skillId) {
               this.buffId = skillId;
               this.buffTime = now + 1000L;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   private void showSkillEffect(Player player, TimedItem skill) {
      if (player != null && skill != null && skill.template != null) {
         player.setEffect(Notifier.effectFor(skill.template.id), 0);
      }

   }

   /**
    * Switches back to the snapshot skill after a buff or another skill was used. Category-2
    * snapshots are left alone. When everything already agrees, no network call is made.
    */
   private void restoreSkill(Player me) {
      if (currentSkill != null && currentSkill.template != null && currentSkill.template.category != 2) {
         if ((this.cachedSkillId != currentSkill.template.id || me == null || me.activeSkill == null || me.activeSkill.template == null || me.activeSkill.template.id != currentSkill.template.id) && !this.selectSkill(currentSkill)) {
            return;
         }

         this.cachedSkillId = currentSkill.template.id;
         if (me != null) {
            me.activeSkill = currentSkill;
         }
      }
   }

   /**
    * Runs for job type 6 with a ready skill 49 of category 4, at most every 250 ms. It revives the
    * first dead party member other than the player. The reach is the distance MathUtil.distance
    * gives for (rangeX, rangeY), minus 10 and never below 0. A member out of reach makes the
    * player walk toward it, with a recheck in 80 ms.
    */
   private boolean reviveParty(Player me, long now) {
      if (Player.partyRevive && Notifier.partyMembers.size() > 0 && me.jobType == 6 && me.hp > 0 && now >= this.nextReviveCheck) {
         this.nextReviveCheck = now + 250L;

         for(int i = 0; i < me.skills.size(); ++i) {
            TimedItem skill;
            if ((skill = (TimedItem)me.skills.elementAt(i)) != null && skill.template != null && skill.template.id == 49 && skill.template.category == 4 && !skill.isActive()) {
               for(int j = 0; j < Notifier.partyMembers.size(); ++j) {
                  PartyMember member;
                  if ((member = (PartyMember)Notifier.partyMembers.elementAt(j)).memberId != me.id && member.actor != null && member.actor.hp <= 0) {
                     Player dead = member.actor;
                     int reach = Math.max(0, MathUtil.distance(0, 0, skill.rangeX, skill.rangeY) - 10);
                     if (MathUtil.distance(me.x, me.y, dead.x, dead.y) > reach) {
                        this.nextReviveCheck = now + 80L;
                        this.moveTowards(dead.x, dead.y);
                        return true;
                     }

                     NetworkManager.getInstance().reviveMember(member.memberId);
                     skill.startTime = now;
                     skill.flashing = true;
                     this.showSkillEffect(me, skill);
                     this.nextAttackTime = now + 80L;
                     return true;
                  }
               }
               // Only the first matching revive skill is considered.
               break;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Casts a ready buff at most every 250 ms when autoBuff is on or the task is a FighterClass.
    * The player's mp must be at least the buff's baseDelay, and skillSlots[1] must be filled. A
    * buff with a positive limit is used only while its power is non-zero.
    */
   private boolean useBuff(Player me, long now) {
      if ((Player.autoBuff || this instanceof FighterClass) && now >= this.nextBuffCheck) {
         this.nextBuffCheck = now + 250L;
         TimedItem buff = this.findReadyBuff(me, now);
         if (buff != null && me.mp >= buff.baseDelay && (buff.template.limit <= 0 || buff.power != 0) && me.skillSlots != null && me.skillSlots[1] != null) {
            long lastUse = buff.startTime;
            if (currentSkill != null && currentSkill.template != null && currentSkill.template.category != 2) {
               me.lastSkill = currentSkill;
            }

            me.useSkill(buff);
            // useSkill changing startTime is the sign that the buff was cast. If it did not
            // change, the tick goes on to attack.
            if (buff.startTime == lastUse) {
               return false;
            } else {
               this.cachedSkillId = buff.template.id;
               this.restoreSkill(me);
               this.nextAttackTime = now + 80L;
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns the first category-2 skill whose durationMs has passed since its last use, in skill
    * list order. Ids 67 to 72 need no mount and autoTransform. Id 31 needs allowBuff31, id 6 needs
    * autoAttack, and id 15 under healOnlyWhenLow needs autoAttack and hp below healPercent. For
    * example, with 1000 max hp at 50 percent, hp 499 qualifies and 500 does not.
    */
   private TimedItem findReadyBuff(Player me, long now) {
      for(int i = 0; i < me.skills.size(); ++i) {
         TimedItem buff = (TimedItem)me.skills.elementAt(i);
         if (buff != null && buff.template != null && buff.template.category == 2 && now - buff.startTime >= buff.durationMs) {
            byte buffId = buff.template.id;
            if ((me.mount == null && Player.autoTransform || buffId < 67 || buffId > 72) && (Player.allowBuff31 || buffId != 31) && (buffId != 15 || !Player.healOnlyWhenLow || me.hp < me.maxHp * Player.healPercent / 100 && me.autoAttack) && (buffId != 6 || me.autoAttack) && !this.hasActiveEffect(me, buff)) {
               return buff;
            }
         }
      }

      return null;
   }

   private boolean hasActiveEffect(Player me, TimedItem buff) {
      int nowSeconds = (int)(System.currentTimeMillis() / 1000L);

      for(int i = 0; i < me.effects.size(); ++i) {
         SpriteFrame effect;
         // effect.startSec holds the start second, so the remaining time is seconds minus elapsed. An
         // effect with 30 s that started 25 s ago has 5 s left and blocks recasting; under 2 s
         // left allows it. Skill 58 also matches effects whose sprite flags equal 7.
         if ((effect = (SpriteFrame)me.effects.elementAt(i)) != null && effect.sprite != null && (effect.sprite.effectGroup == buff.template.effectGroup || buff.template.id == 58 && effect.sprite.type == 7) && effect.seconds - (nowSeconds - effect.startSec) >= 2) {
            return true;
         }
      }

      return false;
   }

   /**
    * With auto skill on, slots 1 to 4 are checked in order for a usable skill off cooldown that
    * the player has enough mp for. Then slot 0 is taken with no readiness check, then the player's
    * activeSkill. Otherwise the snapshot skill is used, or, while it is active and buffs are
    * allowed, the first other ready skill that suits a special target.
    */
   private TimedItem chooseSkill(Player me, Monster target, long now) {
      if (SkillSettingsForm.autoSkillEnabled) {
         for(int i = 1; i < 5; ++i) {
            int slotId = SkillSettingsForm.skillIds[i];
            if (slotId != -1) {
               TimedItem skill = SkillSettingsForm.findSkillById(me, slotId);
               if (this.isUsableSkill(skill) && now - skill.startTime >= skill.durationMs && me.mp >= skill.baseDelay) {
                  return skill;
               }
            }
         }

         if (SkillSettingsForm.skillIds[0] != -1) {
            TimedItem skill = SkillSettingsForm.findSkillById(me, SkillSettingsForm.skillIds[0]);
            if (this.isUsableSkill(skill)) {
               return skill;
            }
         }

         if (this.isUsableSkill(me.activeSkill)) {
            return me.activeSkill;
         }
      }

      TimedItem skill = currentSkill;
      if (!this.isUsableSkill(skill)) {
         return null;
      } else if (skill.isActive() && (Player.autoBuff || this instanceof FighterClass)) {
         for(int i = 0; i < me.skills.size(); ++i) {
            TimedItem other = (TimedItem)me.skills.elementAt(i);
            if (this.isUsableSkill(other) && now - other.startTime >= other.durationMs && this.suitsSpecialTarget(other, target)) {
               return other;
            }
         }

         return skill;
      } else {
         return skill;
      }
   }

   /**
    * Only skill ids 7, 16, 25, 34 and 43 qualify. The target must be tiered or at half hp or more,
    * so a tier-0 monster at 400 of 1000 hp does not. Ids 7 and 16 skip targets with flagR, ids 25
    * and 34 need flagS, and id 43 needs flagT.
    */
   private boolean suitsSpecialTarget(TimedItem skill, Monster target) {
      byte skillId = skill.template.id;
      return (skillId == 7 || skillId == 16 || skillId == 25 || skillId == 34 || skillId == 43) && target != null && (target.tier != 0 || target.hp >= target.maxHp / 2) && (skillId != 7 && skillId != 16 || !target.flagR) && (skillId != 25 && skillId != 34 || target.flagS) && (skillId != 43 || target.flagT);
   }

   /**
    * Box check around the player: rangeX plus the sprite's frameCount as margin sideways, rangeY
    * plus margin below, and 75 more above. For example, a player at 100,200 with rangeX 50, rangeY
    * 20 and margin 4 reaches x 46 to 154 and y 101 to 224.
    */
   private boolean inRange(Player me, Monster target, TimedItem skill) {
      if (me != null && target != null && skill != null) {
         SpriteDef def = target.spriteDef();
         byte margin = def != null ? def.frameCount : 0;
         int rangeX = skill.rangeX;
         int rangeY = skill.rangeY;
         return me.x - rangeX - margin <= target.x && target.x <= me.x + rangeX + margin && me.y - rangeY - 75 - margin <= target.y && target.y <= me.y + rangeY + margin;
      } else {
         return false;
      }
   }

   /**
    * A valid target is alive, not in state 0 or 1, and still in the visible monster list.
    */
   protected boolean isValidTarget(Monster monster) {
      return monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1 && Notifier.monsters.contains(monster);
   }

   /**
    * Walks to the ground point below the player and records that player as nearestTarget.
    */
   protected static void approachPlayer(Player player) {
      if (player != null) {
         Player me = Player.local();
         Player.moveTo(player.x, MapManager.findGroundY(player.x, player.y));
         me.nearestTarget = player;

         try {
            Thread.sleep(1L);
         } catch (InterruptedException e) {
         }

      }
   }

   /**
    * anim.kind is a 1-based index into Notifier.effectSets, so kind 0 or any kind past the array
    * is ignored. Monsters fill the entries first and players follow. Any exception drops the
    * effect for this cast.
    */
   public static void showHitEffect(AnimSet anim) {
      try {
         if (anim == null || anim.kind <= 0 || Notifier.effectSets == null || anim.kind > Notifier.effectSets.length || Notifier.effectSets[anim.kind - 1] == null) {
            return;
         }

         if (sendTargets.size() > 0 || sendPlayers.size() > 0) {
            ObjectEntry[] entries = new ObjectEntry[sendTargets.size() + sendPlayers.size()];

            for(int i = 0; i < sendTargets.size(); ++i) {
               entries[i] = new ObjectEntry();
               entries[i].frameSet = Notifier.effectSets[anim.kind - 1];
               entries[i].monster = (Monster)sendTargets.elementAt(i);
            }

            for(int i = 0; i < sendPlayers.size(); ++i) {
               entries[i + sendTargets.size()] = new ObjectEntry();
               entries[i + sendTargets.size()].frameSet = Notifier.effectSets[anim.kind - 1];
               entries[i + sendTargets.size()].player = (Player)sendPlayers.elementAt(i);
            }

            // With more than one entry, a ripple runs from the first entry to at most six others.
            // The loop breaks after adding index 6.
            if (entries.length > 1) {
               Position origin = new Position();
               if (entries[0].monster != null) {
                  origin = new Position(entries[0].monster.x, entries[0].monster.y);
               } else if (entries[0].player != null) {
                  origin = new Position(entries[0].player.x, entries[0].player.y);
               }

               SyncVector points = new SyncVector();

               for(int i = 1; i < entries.length; ++i) {
                  if (entries[i].monster != null) {
                     points.addElement(new Position(entries[i].monster.x, entries[i].monster.y));
                  } else if (entries[i].player != null) {
                     points.addElement(new Position(entries[i].player.x, entries[i].player.y));
                  }

                  if (i > 5) {
                     break;
                  }
               }

               Ripple.spawn(points, origin, false, Player.local().linkColor());
            }

            Player.local().pendingTargets = entries;
         }
      } catch (Exception e) {
      }

   }

   /**
    * The first party member is taken as the leader. isPartyAway below is the opposite test.
    */
   private boolean isPartyLeader() {
      return this.inParty && Notifier.partyMembers.size() > 0 && ((PartyMember)Notifier.partyMembers.firstElement()).memberId == Player.local().id;
   }

   protected final boolean isPartyAway() {
      return this.inParty && Notifier.partyMembers.size() > 0 && ((PartyMember)Notifier.partyMembers.firstElement()).memberId != Player.local().id;
   }

   protected void switchZone() {
      if (GameConfig.zoneCycling && GameConfig.zoneList != null && GameConfig.zoneList.length > 0) {
         this.switchZoneFromList();
      } else {
         this.nextZone(MapManager.areaId);
      }
   }

   /**
    * Changes to the next zone from the configured list, at most once per 3500 ms. Without a zone
    * ticket (item 35 or 37), NPC 13 must be present and within 22 pixels. If it is farther, the
    * player walks to it and this call returns before the timer is set, so the next tick carries
    * on.
    */
   private void switchZoneFromList() {
      long now = System.currentTimeMillis();
      if (now >= this.nextZoneListTime && !isPaused()) {
         Player npc = Notifier.findNpc(13);
         boolean hasTicket = Player.findItemIndex(35) >= 0 || Player.findItemIndex(37) >= 0;
         if (!hasTicket) {
            if (npc == null || npc.state == 15) {
               this.nextZoneListTime = now + 3500L;
               Notifier.showMessage("Cần NPC chuyển khu hoặc vé chuyển khu.");
               return;
            }

            if (MathUtil.abs(npc.x - Player.local().x) > 22 || MathUtil.abs(npc.y - Player.local().y) > 22) {
               this.moveTowards(npc.x, npc.y);
               return;
            }
         }

         this.nextZoneListTime = now + 3500L;
         // The zone update count is recorded before the request. An unchanged count afterwards
         // means no fresh list arrived, and nothing changes.
         int version = Notifier.zoneUpdateCount;
         NetworkManager.getInstance().requestZoneList();
         GameFlags.awaitZoneList();
         if (version != Notifier.zoneUpdateCount && Notifier.getInstance().zones != null && !isSelfDead()) {
            int zone = CombatSettings.nextZone(GameConfig.zoneList, MapManager.areaId, Notifier.getInstance().zones.length);
            if (zone < 0) {
               Notifier.showMessage("Không có khu CK khác hợp lệ trên map này.");
               return;
            }

            this.targetZone = zone;

            // zoneIdx is set to the chosen zone's position in the list. It stays unchanged when
            // the zone is not in the list.
            for(int i = 0; i < GameConfig.zoneList.length; ++i) {
               if (GameConfig.zoneList[i] == zone) {
                  GameConfig.zoneIdx = i;
                  break;
               }
            }

            changeZone(zone);
            if (this.isPartyLeader()) {
               NetworkManager.getInstance().chat("khu " + zone);
            }

         }
      }
   }

   // True when a special monster that should be avoided is close to the given point.
   private boolean nearSpecialTarget(int mask, int x, int y) {
      // A mask of 4 or more turns avoidance off. Tier 3 is avoided except by HuntSession and
      // AutoAttackAction. Flagged monsters are avoided unless the mask has both bits 2 and 4, tier
      // 1 without bit 2, and tier 2 without bit 4. Avoidance covers 200 pixels sideways and 100
      // vertically.
      if (mask >= 4) {
         return false;
      } else {
         for(int i = 0; i < specialTargets.size(); ++i) {
            Monster monster = (Monster)specialTargets.elementAt(i);
            if (monster.tier != 0 && monster.hp > 0 && monster.state != 0) {
               boolean avoid;
               if (monster.tier == 3) {
                  avoid = !(this instanceof HuntSession) && !(this instanceof AutoAttackAction);
               } else if ((!monster.flagged || (mask & 6) == 6) && (monster.tier != 1 || (mask & 2) != 0) && (monster.tier != 2 || (mask & 4) != 0)) {
                  avoid = false;
               } else {
                  avoid = true;
               }

               if (avoid && MathUtil.abs(x - monster.mapX) <= 200 && MathUtil.abs(y - monster.mapY) <= 100) {
                  return true;
               }
            } else {
               // Dead or untiered entries, or entries in state 0, are removed here. The index
               // steps back so the next element is not skipped.
               specialTargets.removeElement(monster);
               --i;
            }
         }

         return false;
      }
   }

   /**
    * With avoidPk on, outside HuntSession, any living player in nearbyPlayers within 300 pixels on
    * both axes of the point counts as too close.
    */
   private boolean nearAvoidedPlayer(int x, int y) {
      if (Player.avoidPk && !(this instanceof HuntSession)) {
         for(int i = 0; i < nearbyPlayers.size(); ++i) {
            Player player;
            if (!isDead(player = (Player)nearbyPlayers.elementAt(i)) && MathUtil.abs(x - player.x) <= 300 && MathUtil.abs(y - player.y) <= 300) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns the monster nearest the point by largest axis distance, inside a box of the player's
    * half-size plus 10 pixels sideways. Job types 0, 1, 3 and 5 get 40 extra pixels above, and the
    * bottom edge is never more than 30 pixels below the point. Monsters in state 0 or 1 are
    * skipped. Returns null when none fit.
    */
   protected static Monster monsterNear(int x, int y) {
      Monster result = null;
      Player me = Player.local();
      int left = x - me.halfWidth() - 10;
      int right = x + me.halfWidth() + 10;
      int top = y - me.halfHeight() - (me.jobType != 0 && me.jobType != 1 && me.jobType != 3 && me.jobType != 5 ? 0 : 40);
      int bottom;
      if ((bottom = y + me.halfHeight()) > y + 30) {
         bottom = y + 30;
      }

      int bestDistance = -1;

      for(int i = 0; i < Notifier.monsters.size(); ++i) {
         Monster monster = (Monster)Notifier.monsters.elementAt(i);
         int dx = Math.abs(x - monster.x);
         int dy = Math.abs(y - monster.y);
         int distance = dx > dy ? dx : dy;
         if (left <= monster.x && monster.x <= right && top <= monster.y && monster.y <= bottom && monster.state != 0 && monster.state != 1 && (bestDistance == -1 || distance < bestDistance)) {
            result = monster;
            bestDistance = distance;
         }
      }

      return result;
   }

   protected final Monster searchAny(int mask, boolean changeZone) {
      return this.searchTarget(-1, mask, changeZone);
   }

   /**
    * Search mode needs both coordinate lists to be non-empty, and it is never used by QuestTask.
    */
   protected final boolean isSearchEnabled() {
      return !(this instanceof QuestTask) && GameConfig.useSearch && GameConfig.targetXs != null && GameConfig.targetYs != null && !GameConfig.targetXs.isEmpty() && !GameConfig.targetYs.isEmpty();
   }

   /**
    * Visits the search points in turn, starting at searchIndex, and stops at the first point with
    * a target in range that is not near an avoided monster or player. The player walks there, and
    * the target is selected only when moveTowards succeeds. If no point qualifies, the index comes
    * back to where it started and onNoTarget runs.
    */
   protected final Monster searchTarget(int kind, int mask, boolean changeZone) {
      if (!this.isSearchEnabled()) {
         return null;
      } else {
         int count = Math.min(GameConfig.targetXs.size(), GameConfig.targetYs.size());
         // An out-of-range index, such as the -1 that resetState sets, restarts the search at the
         // first point.
         if (GameConfig.searchIndex < 0 || GameConfig.searchIndex >= count) {
            GameConfig.searchIndex = 0;
         }

         for(int i = 0; i < count; ++i) {
            int pointX = (Integer)GameConfig.targetXs.elementAt(GameConfig.searchIndex);
            int pointY = (Integer)GameConfig.targetYs.elementAt(GameConfig.searchIndex);
            // bestSearchTarget checks the area around GameConfig.searchIndex, so the point read
            // above and the area it scans always refer to the same entry.
            Monster found = this.bestSearchTarget(kind, mask);
            if (found != null && !this.nearSpecialTarget(mask, pointX, pointY) && !this.nearAvoidedPlayer(pointX, pointY)) {
               this.prevX = Player.local().x;
               this.prevY = Player.local().y;
               if (this.moveTowards(pointX, pointY)) {
                  Player.local().target = found;
                  NetworkManager.getInstance().selectMonster(found.id);
                  return found;
               }

               return null;
            }

            GameConfig.searchIndex = (GameConfig.searchIndex + 1) % count;
         }

         this.onNoTarget(changeZone);
         return null;
      }
   }

   /**
    * Picks the indexed monster inside the current search area with the highest searchScore, then
    * passes it through refineTarget. The finally block always releases the index, even when the
    * loop throws.
    */
   private Monster bestSearchTarget(int kind, int mask) {
      this.buildIndex(kind, mask);
      Monster best = null;
      int bestScore = Integer.MIN_VALUE;

      try {
         for(int i = 0; i < this.targetIndex.size(); ++i) {
            Monster monster = this.targetIndex.get(i);
            if (this.inSearchArea(monster)) {
               int score = this.searchScore(monster, kind, mask);
               if (score > bestScore) {
                  bestScore = score;
                  best = monster;
               }
            }
         }

         return best != null ? this.refineTarget(best, kind, mask) : null;
      } finally {
         this.releaseIndex();
      }
   }

   protected final boolean inSearchArea(Monster monster) {
      Player me = Player.local();
      int pointX = (Integer)GameConfig.targetXs.elementAt(GameConfig.searchIndex);
      int pointY = (Integer)GameConfig.targetYs.elementAt(GameConfig.searchIndex);
      // Without a skill, the box is the body size. With one, it uses rangeX sideways and
      // rangeY vertically, plus 75 px upward.
      int top = pointY - me.halfHeight() - (isRangedJob(me) ? 0 : 40);
      int bottom = pointY + Math.min(me.halfHeight(), 30);
      int rangeX = me.halfWidth() + 10;
      TimedItem skill = currentSkill != null ? currentSkill : me.activeSkill;
      if (skill != null) {
         rangeX = skill.rangeX;
         top = pointY - skill.rangeY - 75;
         bottom = pointY + skill.rangeY;
      }

      return MathUtil.abs(monster.x - pointX) <= rangeX && monster.y >= top && monster.y <= bottom;
   }

   /**
    * Negative largest-axis distance to the search point, so nearer monsters score higher. A
    * monster 30 pixels across and 10 down scores -30.
    */
   protected int searchScore(Monster monster, int kind, int mask) {
      int pointX = (Integer)GameConfig.targetXs.elementAt(GameConfig.searchIndex);
      int pointY = (Integer)GameConfig.targetYs.elementAt(GameConfig.searchIndex);
      return -Math.max(MathUtil.abs(monster.x - pointX), MathUtil.abs(monster.y - pointY));
   }

   /**
    * Three modes. A follower takes the leader's target, or keeps within 80 by 50 pixels of a
    * living leader. Search mode walks the search points. Otherwise a scan picks the best monster,
    * and the result is cached for 250 ms.
    */
   protected Monster findTarget(Player me, int kind, int mask, Player leader, boolean changeZone) {
      if (leader != null && leader.id != me.id) {
         Monster leaderTarget = leader.target;
         if (leaderTarget != null && leaderTarget.hp > 0 && leaderTarget.state != 0 && leaderTarget.state != 1 && Notifier.monsters.contains(leaderTarget) && matchesKind(leaderTarget, kind) && !this.nearAvoidedPlayer(leaderTarget.x, leaderTarget.y)) {
            this.approach(leaderTarget);
            return leaderTarget;
         } else {
            if (leader.hp > 0 && (MathUtil.abs(me.x - leader.x) > 80 || MathUtil.abs(me.y - leader.y) > 50)) {
               this.moveTowards(leader.x, leader.y);
            }

            return null;
         }
      } else if (this.isSearchEnabled()) {
         return this.searchTarget(kind, mask, changeZone);
      } else {
         long now = System.currentTimeMillis();
         // Inside the cache window, a still-attackable cached monster is approached again. A
         // cached null skips straight to onNoTarget. A cached monster that can no longer be
         // attacked forces a new scan.
         if (this.cacheMap == MapManager.mapId && this.cacheKind == kind && this.cacheMask == mask && this.cacheMonsterVersion == Notifier.monsterVersion && now < this.cacheExpire) {
            if (this.cachedTarget != null && this.canAttack(this.cachedTarget, kind, mask)) {
               this.approach(this.cachedTarget);
               return this.cachedTarget;
            }

            if (this.cachedTarget == null) {
               this.onNoTarget(changeZone);
               return null;
            }
         }

         this.cachedTarget = null;
         this.cacheMap = MapManager.mapId;
         this.cacheKind = kind;
         this.cacheMask = mask;
         this.cacheMonsterVersion = Notifier.monsterVersion;
         this.cacheExpire = now + 250L;
         int myX = me.x;
         int myY = me.y;
         Monster best = null;
         int bestScore = Integer.MIN_VALUE;
         int bestDistance = -1;
         int topY = -1;
         int topX = -1;
         short topTier = -1;
         SyncVector monsters = Notifier.monsters;
         this.buildIndex(kind, mask);

         try {
            for(int i = 0; i < this.targetIndex.size(); ++i) {
               Monster monster = this.targetIndex.get(i);
               if (!(leader != null && leader.id != Player.local().id && MathUtil.distance(monster.mapX, monster.mapY, leader.x, leader.y) > 1000)) {
                  // Forced mode prefers the lowest tier, then the smallest mapY, then the smallest
                  // mapX.
                  if (this.forceTarget) {
                     // In forced mode with targetMapId 157 to 159, the first flagged monster is
                     // taken immediately.
                     if (this.targetMapId != 157 && this.targetMapId != 158 && this.targetMapId != 159) {
                        if (topY == -1 || monster.tier < topTier || monster.tier == topTier && (monster.mapY < topY || monster.mapY == topY && monster.mapX < topX)) {
                           topTier = monster.tier;
                           topY = monster.mapY;
                           topX = monster.mapX;
                           best = monster;
                        }
                     } else if (monster.flagged) {
                        this.cachedTarget = monster;
                        this.approach(monster);
                        return monster;
                     }
                  } else {
                     // Otherwise the monster with the highest targetScore wins, and the shorter
                     // distance breaks ties.
                     int distance = leader != null && leader.id != Player.local().id ? MathUtil.distance(leader.x, leader.y, monster.mapX, monster.mapY) : MathUtil.distance(myX, myY, monster.mapX, monster.mapY);
                     int score = this.targetScore(monster, this.countNearbyUpTo(monsters, monster, kind, mask, this.getMaxTargets()), distance);
                     if (score > bestScore || score == bestScore && distance < bestDistance) {
                        bestScore = score;
                        bestDistance = distance;
                        best = monster;
                     }
                  }
               }
            }

            if (best != null) {
               Monster refined = this.refineTarget(best, kind, mask);
               this.cachedTarget = refined;
               this.approach(refined);
               return refined;
            } else {
               this.onNoTarget(changeZone);
               return null;
            }
         } finally {
            this.releaseIndex();
         }
      }
   }

   /**
    * Copies attackable monsters while holding the lock on Notifier.monsters, so the list cannot
    * change during the copy. Recording kind and mask lets countNearbyUpTo use the index only for
    * the same filter.
    */
   private void buildIndex(int kind, int mask) {
      if (this.targetIndex == null) {
         this.targetIndex = new SpatialGrid();
      }

      synchronized(Notifier.monsters) {
         this.targetIndex.ensureCapacity(Notifier.monsters.size());

         for(int i = 0; i < Notifier.monsters.size(); ++i) {
            Monster monster = (Monster)Notifier.monsters.elementAt(i);
            if (this.canAttack(monster, kind, mask)) {
               this.targetIndex.add(monster);
            }
         }
      }

      this.indexKind = kind;
      this.indexMask = mask;
      this.indexReady = true;
   }

   /**
    * Clears the index and the ready flag. Every buildIndex call must be followed by this, as the
    * finally blocks in the two callers do.
    */
   private void releaseIndex() {
      this.indexReady = false;
      this.targetIndex.clear();
   }

   protected int getMaxTargets() {
      // maxTargets is the most targets one cast may hit, at least 1.
      return currentSkill != null ? Math.max(1, currentSkill.maxTargets) : 1;
   }

   /**
    * A monster must be alive, not in state 0 or 1, not locked, of the wanted kind and tier, and
    * away from avoided monsters and players.
    */
   protected final boolean canAttack(Monster monster, int kind, int mask) {
      if (monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1 && !this.isLocked(monster, System.currentTimeMillis()) && matchesKind(monster, kind) && matchesTier(monster.tier, mask) && !this.nearSpecialTarget(mask, monster.x, monster.y) && !this.nearAvoidedPlayer(monster.x, monster.y)) {
         if (this.forceTarget) {
            // Forced mode on maps 157 to 159 accepts only flagged monsters.
            return this.targetMapId != 157 && this.targetMapId != 158 && this.targetMapId != 159 || monster.flagged;
         } else {
            // A combatDistance of -1 disables the range check. Quest tasks ignore it.
            return this instanceof QuestTask || GameConfig.combatDistance == -1 || MathUtil.distance(GameConfig.anchorX, GameConfig.anchorY, monster.mapX, monster.mapY) <= GameConfig.combatDistance;
         }
      } else {
         return false;
      }
   }

   protected final int countNearby(SyncVector monsters, Monster center, int kind, int mask) {
      return this.countNearbyUpTo(monsters, center, kind, mask, Integer.MAX_VALUE);
   }

   /**
    * Uses the spatial index when it was built for the same list, kind and mask. Otherwise it
    * counts attackable monsters within 100 pixels on both axes, stopping once limit is reached.
    * The center counts too when it is attackable. With limit 3, the scan stops at the third match.
    */
   private int countNearbyUpTo(SyncVector monsters, Monster center, int kind, int mask, int limit) {
      if (this.indexReady && monsters == Notifier.monsters && kind == this.indexKind && mask == this.indexMask) {
         return this.targetIndex.countNearby(center, limit);
      } else {
         int count = 0;

         for(int i = 0; i < monsters.size(); ++i) {
            Monster monster = (Monster)monsters.elementAt(i);
            if (this.canAttack(monster, kind, mask) && Math.abs(monster.x - center.x) <= 100 && Math.abs(monster.y - center.y) <= 100 && ++count >= limit) {
               return count;
            }
         }

         return count;
      }
   }

   /**
    * The tier sits above the low four bits, and the nearby count is capped at the skill's target
    * limit. For example, tier 1 with 3 nearby scores 16|3 = 19, beating tier 0 with 5 nearby at 5.
    */
   protected int targetScore(Monster monster, int nearbyCount, int distance) {
      int maxTargets = currentSkill != null ? Math.max(1, currentSkill.maxTargets) : 1;
      return monster.tier << 4 | Math.min(nearbyCount, maxTargets);
   }

   /**
    * Hook for subclasses to swap the chosen monster. By default it keeps the monster.
    */
   protected Monster refineTarget(Monster monster, int kind, int mask) {
      return monster;
   }

   /**
    * Hook that lets a subclass force findTarget to run every tick. By default it never does.
    */
   protected boolean shouldRetarget(long now) {
      return false;
   }

   /**
    * Does nothing within 100 ms of the last action, or while items are still to be picked up, so
    * loot is collected before leaving.
    */
   protected void onNoTarget(boolean changeZone) {
      if (System.currentTimeMillis() - this.lastActionTime > 100L && !this.hasPickupWork()) {
         if (this.forceTarget) {
            // Forced mode moves on to the paired map and clears the stored point, so moveAndWait does not
            // walk back.
            int next = MapManager.nextPairedMap(MapManager.mapId);
            if (next >= 0) {
               this.targetMapId = next;
            }

            this.targetY = -1;
            this.targetX = -1;

            try {
               Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
         } else if (changeZone && Player.changeMapWhenEmpty) {
            this.switchZone();
         }
      }

   }

   /**
    * Returns the first living player in list order who passes the avoid, blacklist and name
    * filters, and who has faction 1, has a partyId equal to the player's id, or is met while the
    * local rank is below 15.
    */
   protected final Player findPlayerTarget(Player me, int mask) {
      for(int i = 0; i < Notifier.players.size(); ++i) {
         Player player;
         if ((player = (Player)Notifier.players.elementAt(i)) != null && !isDead(player) && !this.nearSpecialTarget(mask, player.x, player.y) && !this.nearAvoidedPlayer(player.x, player.y) && !GameConfig.isBlacklisted(player.name) && NameFilter.matches(player.name) && (player.faction == 1 || player.partyId == me.id || me.rank < 15)) {
            return player;
         }
      }

      return null;
   }

   /**
    * Finds the nearest living player that isHostile accepts, inside a box around the given player.
    * The box is the local half-size plus 10 pixels sideways, with 40 extra pixels above and below
    * for job types 0, 1, 3 and 5. The result, or null, is stored as that player's nearestTarget.
    */
   protected static Player findNearestPlayer(Player around) {
      Player nearest = null;
      Player me = Player.local();
      int centerX = around.x;
      int centerY = around.y;
      int left = centerX - me.halfWidth() - 10;
      int right = centerX + me.halfWidth() + 10;
      int top = centerY - me.halfHeight() - (isRangedJob(me) ? 0 : 40);
      int bottom = centerY + me.halfHeight() + (isRangedJob(me) ? 0 : 40);
      int bestDistance = Integer.MAX_VALUE;

      for(int i = 0; i < Notifier.players.size(); ++i) {
         Player player = (Player)Notifier.players.elementAt(i);
         if (player.x >= left && player.x <= right && player.y >= top && player.y <= bottom && !isDead(player) && isHostile(me, player) && !GameConfig.isBlacklisted(player.name)) {
            int distance = Math.max(Math.abs(centerX - player.x), Math.abs(centerY - player.y));
            if (distance < bestDistance) {
               nearest = player;
               bestDistance = distance;
            }
         }
      }

      around.nearestTarget = nearest;
      return nearest;
   }

   private static boolean isRangedJob(Player player) {
      int jobType = player.jobType;
      return jobType != 0 && jobType != 1 && jobType != 3 && jobType != 5;
   }

   /**
    * PK is on for AutoPkTask or when autoPk or autoDefend is set, and never for QuestTask.
    */
   private boolean isPkEnabled() {
      return !(this instanceof QuestTask) && (this instanceof AutoPkTask || GameConfig.autoPk || GameConfig.autoDefend);
   }

   /**
    * Defend-only mode, with autoDefend on and autoPk off outside AutoPkTask, always uses mode 0.
    */
   private int currentPkMode() {
      return GameConfig.autoDefend && !GameConfig.autoPk && !(this instanceof AutoPkTask) ? 0 : GameConfig.pkMode;
   }

   /**
    * A revenge target is any player whose partyId equals the local id, or the recorded attacker
    * within 20000 ms of the hit. It applies only while notifyAttack is on.
    */
   private boolean isRevengeTarget(Player player) {
      if (!GameConfig.notifyAttack) {
         return false;
      } else {
         long elapsed = System.currentTimeMillis() - lastAttackTime;
         return player.partyId == Player.local().id || lastAttacker != null && lastAttacker.id == player.id && elapsed >= 0L && elapsed < 20000L;
      }
   }

   /**
    * Without a skill, the player's half width and half height serve as the range. Job types 0, 1,
    * 3 and 5 reach 40 pixels higher.
    */
   private boolean inSkillRange(Player player, TimedItem skill) {
      Player me = Player.local();
      int rangeX = skill != null ? skill.rangeX : me.halfWidth();
      int rangeY = skill != null ? skill.rangeY : me.halfHeight();
      int extra = isRangedJob(me) ? 0 : 40;
      return MathUtil.abs(me.x - player.x) <= rangeX && player.y >= me.y - rangeY - extra && player.y <= me.y + rangeY;
   }

   /**
    * An ally can always be attacked. Otherwise it is allowed only off peaceful and teleport maps,
    * and only against an enemy faction or a player isHostile accepts.
    */
   private boolean canAttackPlayer(Player player) {
      Player me = Player.local();
      if (me.allyId >= 0 && me.allyId == player.id) {
         return true;
      } else if (!isPeacefulMap(MapManager.mapId) && !MapManager.isTeleportMap(MapManager.mapId)) {
         return this.isEnemyFaction(player) || isHostile(me, player);
      } else {
         return false;
      }
   }

   /**
    * Factions 4 to 6 are opposing sides. Two players in that range but on different factions are
    * enemies.
    */
   private boolean isEnemyFaction(Player player) {
      Player me = Player.local();
      return me.faction >= 4 && me.faction <= 6 && player.faction >= 4 && player.faction <= 6 && me.faction != player.faction;
   }

   private boolean isAttackSkill(TimedItem skill) {
      return this.isUsableSkill(skill) && skill.template.id != 4;
   }

   /**
    * Categories 2, 3 and 4 are excluded, so they are never used as the attack skill. isAttackSkill
    * also excludes skill id 4.
    */
   private boolean isUsableSkill(TimedItem skill) {
      return skill != null && skill.template != null && skill.template.category != 2 && skill.template.category != 3 && skill.template.category != 4;
   }

   /**
    * With auto skill on, the first slot after 0 holding an attack skill that is not active and
    * that mp covers wins. Otherwise slot 0 is used, with no readiness check. The snapshot skill is
    * the last choice.
    */
   private TimedItem choosePkSkill(Player me) {
      if (SkillSettingsForm.autoSkillEnabled) {
         for(int i = 1; i < SkillSettingsForm.skillIds.length; ++i) {
            TimedItem skill = SkillSettingsForm.findSkillById(me, SkillSettingsForm.skillIds[i]);
            if (this.isAttackSkill(skill) && !skill.isActive() && me.mp >= skill.baseDelay) {
               return skill;
            }
         }

         TimedItem skill = SkillSettingsForm.findSkillById(me, SkillSettingsForm.skillIds[0]);
         if (this.isAttackSkill(skill)) {
            return skill;
         }
      }

      return this.isAttackSkill(currentSkill) ? currentSkill : null;
   }

   /**
    * The base filter needs a living player other than us, not in state 15, not a guard or pet, a
    * local rank below 15, a map where attacking is allowed (or an ally), a non-blacklisted name,
    * and range unless chaseMode is non-zero. Revenge targets pass even with PK off. Otherwise the
    * name filter and pkMode apply, and mode 2 keeps only faction 3 or 1, party-linked players and
    * enemy factions.
    */
   private boolean isPkTarget(Player player, TimedItem skill) {
      Player me = Player.local();
      if (player != null && player.id != me.id && !isDead(player) && player.state != 15 && !player.isGuard && !player.isPet && me.rank < 15 && (me.allyId == player.id || !isPeacefulMap(MapManager.mapId) && !MapManager.isTeleportMap(MapManager.mapId)) && player.name != null && !GameConfig.isBlacklisted(player.name) && (GameConfig.chaseMode != 0 || this.inSkillRange(player, skill))) {
         if (this.isRevengeTarget(player)) {
            return true;
         } else if (!this.isPkEnabled()) {
            return false;
         } else {
            boolean filterByName = GameConfig.nameFilterMode == 0 || GameConfig.autoDefend && !GameConfig.autoPk && !(this instanceof AutoPkTask);
            if (filterByName && !NameFilter.matches(player.name)) {
               return false;
            } else if (this.currentPkMode() == 0 && me.partyId > 0 && me.partyId != player.id && !this.canAttackPlayer(player)) {
               return false;
            } else {
               return this.currentPkMode() != 2 || player.faction == 3 || player.faction == 1 || player.partyId == me.id || this.isEnemyFaction(player);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Tries the recorded attacker first, then the previous nearestTarget if it still qualifies,
    * then the nearest qualifying player by distance.
    */
   protected final Player findPkTarget(TimedItem skill) {
      if (!this.isPkEnabled() && !GameConfig.notifyAttack) {
         return null;
      } else {
         if (GameConfig.notifyAttack && lastAttacker != null) {
            Player attacker = Notifier.findPlayer(lastAttacker.id);
            if (attacker != null && this.isRevengeTarget(attacker) && this.isPkTarget(attacker, skill)) {
               return attacker;
            }
         }

         Player me = Player.local();
         if (Notifier.players.contains(me.nearestTarget) && this.isPkTarget(me.nearestTarget, skill)) {
            return me.nearestTarget;
         } else {
            Player nearest = null;
            int bestDistance = Integer.MAX_VALUE;

            for(int i = 0; i < Notifier.players.size(); ++i) {
               Player player = (Player)Notifier.players.elementAt(i);
               if (this.isPkTarget(player, skill)) {
                  int distance = MathUtil.distance(me.x, me.y, player.x, player.y);
                  if (distance < bestDistance) {
                     nearest = player;
                     bestDistance = distance;
                  }
               }
            }

            return nearest;
         }
      }
   }

   /**
    * No flag changes on maps 98 to 104. Requests share nextPkRequestTime with duel requests and go
    * out at most every 1500 ms.
    */
   private void setFlag(int flag) {
      if (MapManager.mapId < 98 || MapManager.mapId > 104) {
         long now = System.currentTimeMillis();
         if (now >= this.nextPkRequestTime) {
            this.nextPkRequestTime = now + 1500L;
            NetworkManager.getInstance().changeFlag(flag);
         }

      }
   }

   /**
    * PK mode 3 keeps flag 3 raised. Once no player target remains, the flag is lowered to 0 while
    * faction is still 3. flagRaised clears only after the request window passes and faction is no
    * longer 3.
    */
   private void updateFlag(Player pkTarget) {
      Player me = Player.local();
      if (this.isPkEnabled() && this.currentPkMode() == 3) {
         if (me.faction != 3) {
            this.flagRaised = true;
            this.setFlag(3);
         }
      } else if (pkTarget == null && this.flagRaised) {
         if (me.faction == 3) {
            this.setFlag(0);
         } else if (System.currentTimeMillis() >= this.nextPkRequestTime) {
            this.flagRaised = false;
         }
      }

   }

   /**
    * Uses item 257 at most every 1500 ms while attacking, off special maps, alive, and with rank
    * at least 1 and at least minRank. The item's durability field is the value passed to useItem.
    */
   protected final void useAutoItem() {
      Player me = Player.local();
      long now = System.currentTimeMillis();
      if (GameConfig.autoUseItem && me.autoAttack && !MapManager.isSpecialMap(MapManager.mapId) && me.hp > 0 && me.rank > 0 && me.rank >= GameConfig.minRank && now - this.lastItemUseTime >= 1500L) {
         Item2 item = Player.findItem(257);
         if (item != null) {
            this.lastItemUseTime = now;
            NetworkManager.getInstance().useItem(item.durability);
         }

      }
   }

   /**
    * Readies a player attack: skill ready and affordable, player alive, rank below 15, target
    * still present and eligible. Out of range, chaseMode 1 allows one chase step per 1500 ms, and
    * the step must both move and bring the target into range. On success, the duel or flag request
    * is made and the attack lists are filled.
    */
   protected final boolean preparePkAttack(Player player, TimedItem skill) {
      Player me = Player.local();
      if (this.isAttackSkill(skill) && !skill.isActive() && !isSelfDead() && me.rank < 15 && me.mp >= skill.baseDelay && Notifier.players.contains(player) && this.isPkTarget(player, skill)) {
         if (!this.inSkillRange(player, skill)) {
            long now = System.currentTimeMillis();
            if (GameConfig.chaseMode != 1 || now - this.lastChaseTime < 1500L) {
               return false;
            }

            this.lastChaseTime = now;
            if (!Player.moveTo(player.x, MapManager.findGroundY(player.x, player.y)) || !this.inSkillRange(player, skill)) {
               return false;
            }
         }

         if (!this.requestPk(player)) {
            return false;
         } else {
            this.collectPlayers(player, skill);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Outside maps 98 to 104, against a non-enemy faction: PK mode 0 outside a party sends a duel
    * request at most every 1500 ms, and modes 1 and 3 raise flag 3. Either way, the result only
    * reports whether the player can be attacked now.
    */
   private boolean requestPk(Player player) {
      Player me = Player.local();
      if (!this.isEnemyFaction(player) && (MapManager.mapId < 98 || MapManager.mapId > 104)) {
         int mode = this.currentPkMode();
         if (this.isPkEnabled() && mode == 0 && me.partyId <= 0 && player.partyId != me.id && me.partyId != player.id) {
            long now = System.currentTimeMillis();
            if (now >= this.nextPkRequestTime) {
               this.nextPkRequestTime = now + 1500L;
               NetworkManager.getInstance().requestDuel(player.id);
            }
         } else if (this.isPkEnabled() && (mode == 1 || mode == 3) && me.faction != 3) {
            this.flagRaised = true;
            this.setFlag(3);
         }

         return this.canAttackPlayer(player);
      } else {
         return this.canAttackPlayer(player);
      }
   }

   /**
    * The main target goes first in sendPlayers. Other eligible players within 100 pixels sideways
    * and 50 vertically follow, up to the skill's target limit. sendTargets is cleared, so only
    * players are hit.
    */
   private void collectPlayers(Player player, TimedItem skill) {
      Player.local();
      sendTargets.removeAllElements();
      sendPlayers.removeAllElements();
      sendPlayers.addElement(player);

      for(int i = 0; i < Notifier.players.size() && sendPlayers.size() < Math.max(1, skill.maxTargets); ++i) {
         Player other = (Player)Notifier.players.elementAt(i);
         if (other != player && this.isPkTarget(other, skill) && this.canAttackPlayer(other) && MathUtil.abs(other.x - player.x) <= 100 && MathUtil.abs(other.y - player.y) <= 50) {
            sendPlayers.addElement(other);
         }
      }

   }

   /**
    * Mode 2 tells sendAttack the cast is aimed at players, while monster casts in tickAttack use
    * mode 1. The cast stamps the skill's cooldown and the last action time.
    */
   protected final void castOnPlayers(TimedItem skill) {
      if (this.selectSkill(skill)) {
         skill.startTime = System.currentTimeMillis();
         skill.flashing = true;
         NetworkManager.getInstance().sendAttack(sendTargets, sendPlayers, 2);
         if (this instanceof HuntSession && !sendTargets.isEmpty()) {
            ((HuntSession)this).recordTarget((Monster)sendTargets.firstElement());
         }

         if (!GameConfig.hideEffects) {
            this.showSkillEffect(Player.local(), skill);
         }

         this.lastActionTime = System.currentTimeMillis();
      }

   }

   /**
    * A tick that only attacks players: it uses the auto item, picks a skill and target, updates
    * the flag, then casts when preparePkAttack succeeds.
    */
   protected final void attackPlayers() {
      this.useAutoItem();
      TimedItem skill = this.choosePkSkill(Player.local());
      Player pkTarget = this.findPkTarget(skill);
      Player.local().nearestTarget = pkTarget;
      this.updateFlag(pkTarget);
      if (this.preparePkAttack(pkTarget, skill)) {
         this.castOnPlayers(skill);
      }

   }

   /**
    * One combat tick. The order is: choose a player target, dodge, choose or keep a monster
    * target, revive party, chase special monsters, buff, then cast. A player target overrides
    * monsters, and a follower takes targets from the party leader.
    */
   protected final void tickAttack(int kind, int mask) {
      Player me = Player.local();
      // Nothing happens while the recovery effect is on.
      if (!isRecovering()) {
         PartyMember leader = this.inParty && Notifier.partyMembers.size() > 0 ? (PartyMember)Notifier.partyMembers.firstElement() : null;
         boolean follower = leader != null && leader.memberId != me.id;
         Player leaderActor = leader != null ? leader.actor : null;
         // Zone changes are allowed outside a party, when no leader is named, or for the named
         // leader once GameFlags reports all players present.
         boolean canChangeZone = !this.inParty || GameConfig.leaderName == null || me.name.equals(GameConfig.leaderName) && GameFlags.allPlayersPresent();
         Monster target = me.target;
         TimedItem pkSkill = this.choosePkSkill(me);
         Player pkTarget = follower ? null : this.findPkTarget(pkSkill);
         me.nearestTarget = pkTarget;
         if (!follower) {
            this.updateFlag(pkTarget);
         }

         this.useAutoItem();
         if (pkTarget != null) {
            target = null;
            me.target = null;
         }

         // With PK on and targetMode 0, only players are attacked, so a tick with no player target
         // clears the monster target and stops.
         if (!follower && this.isPkEnabled() && GameConfig.targetMode == 0 && pkTarget == null) {
            me.target = null;
            return;
         }

         boolean dodged = false;
         // The condition checks special monsters only for non-followers, but avoided players for
         // everyone. After a 500 ms pause, a zone switch ends the tick when allowed. Otherwise the
         // target is dropped, and the player walks back to prevX/prevY further down.
         if (!follower && (this.nearSpecialTarget(mask, me.x, me.y) || target != null && this.nearSpecialTarget(mask, target.x, target.y)) || this.nearAvoidedPlayer(me.x, me.y)) {
            sleep(500L);
            Notifier.showMessage("Né");
            boolean switched = false;
            if (Player.changeMapWhenEmpty && canChangeZone) {
               this.switchZone();
               switched = true;
            }

            if (switched) {
               return;
            }

            dodged = true;
            target = null;
         }

         if (pkTarget != null) {
            target = null;
         } else if (follower) {
            if (leaderActor == null) {
               me.target = null;
               target = null;
            } else {
               target = this.findTarget(me, kind, mask, leaderActor, false);
            }
         } else if (!this.canAttack(target, kind, mask) || !Notifier.monsters.contains(target) || this.isSearchEnabled() && GameConfig.searchIndex < 0 || System.currentTimeMillis() - this.lastActionTime > 5000L || this.shouldRetarget(System.currentTimeMillis())) {
            target = this.findTarget(me, kind, mask, leaderActor, canChangeZone);
         }

         if (target == null) {
            me.target = null;
         }

         if (pkTarget == null && target == null && dodged && this.prevX > 0 && this.prevY > 0) {
            this.moveTowards(this.prevX, this.prevY);
         }

         long now = System.currentTimeMillis();
         // A party revive takes the whole tick.
         if (this.reviveParty(me, now)) {
            this.lastActionTime = now;
         } else {
            // With chaseSpecial, the first living special monster of the wanted tier replaces a
            // missing target, or a tier-0 target while the mask includes elite or boss.
            if (pkTarget == null && !follower && Player.chaseSpecial && !this.forceTarget && (target == null || target.tier == 0 && (mask & 6) != 0)) {
               boolean wantElite = (mask & 2) != 0;
               boolean wantBoss = (mask & 4) != 0;

               for(int i = 0; i < specialTargets.size(); ++i) {
                  Monster special;
                  if ((special = (Monster)specialTargets.elementAt(i)).hp > 0 && special.state != 0 && special.state != 1 && !this.nearSpecialTarget(mask, special.x, special.y) && !this.nearAvoidedPlayer(special.x, special.y) && matchesKind(special, kind) && (wantElite && special.tier == 1 || wantBoss && special.tier == 2)) {
                     target = special;
                     this.approach(special);
                     break;
                  }
               }
            }

            // Without a snapshot skill, no buffs or attacks happen.
            if (currentSkill != null) {
               if (this.useBuff(me, now)) {
                  this.lastActionTime = now;
                  return;
               }

               // Buffs and revives set nextAttackTime 80 ms ahead, so the next attack waits that
               // long.
               if (now < this.nextAttackTime) {
                  this.lastActionTime = now;
                  return;
               }

               TimedItem skill = pkTarget != null ? pkSkill : this.chooseSkill(me, target, now);
               if (this.isUsableSkill(skill)) {
                  if (pkTarget != null) {
                     if (!this.preparePkAttack(pkTarget, skill)) {
                        return;
                     }

                     // In targetMode 1, monsters within 100 pixels of the player target fill the
                     // spare target slots.
                     int maxTargets = Math.max(1, skill.maxTargets);

                     for(int i = 0; GameConfig.targetMode == 1 && i < Notifier.monsters.size() && sendTargets.size() + sendPlayers.size() < maxTargets; ++i) {
                        Monster monster = (Monster)Notifier.monsters.elementAt(i);
                        if (this.canAttack(monster, kind, mask) && MathUtil.abs(pkTarget.x - monster.x) <= 100 && MathUtil.abs(pkTarget.y - monster.y) <= 100) {
                           sendTargets.addElement(monster);
                        }
                     }

                     this.castOnPlayers(skill);
                  } else {
                     // A follower keeps the leader's target even when its tier is outside the
                     // mask. Everyone else needs the tier to match.
                     if (target == null || kind != -1 && target.kind != kind || !follower && !matchesTier(target.tier, mask)) {
                        me.target = null;
                        return;
                     }

                     // Category 1 and 3 skills need the target in range. When it is not, the
                     // target is dropped rather than chased.
                     if ((skill.template.category == 1 || skill.template.category == 3) && !this.inRange(me, target, skill)) {
                        me.target = null;
                        return;
                     }

                     // Splash targets are attackable monsters within 100 pixels of the main
                     // target, then eligible players there, which followers never add. They fill
                     // up to the skill's target limit, with the main target counted first.
                     int rangeX = 100;
                     int rangeY = 100;
                     int maxTargets = Math.max(1, skill.maxTargets);
                     sendTargets.removeAllElements();
                     sendPlayers.removeAllElements();
                     sendTargets.addElement(target);

                     for(int i = 0; i < Notifier.monsters.size() && sendTargets.size() + sendPlayers.size() < maxTargets; ++i) {
                        Monster monster;
                        if (this.canAttack(monster = (Monster)Notifier.monsters.elementAt(i), kind, mask) && monster != target && Math.abs(monster.x - target.x) <= rangeX && Math.abs(monster.y - target.y) <= rangeY && matchesTier(monster.tier, mask) && (kind == -1 || monster.kind == kind)) {
                           sendTargets.addElement(monster);
                        }
                     }

                     for(int i = 0; i < Notifier.players.size() && sendTargets.size() + sendPlayers.size() < maxTargets; ++i) {
                        Player player = (Player)Notifier.players.elementAt(i);
                        if (!follower && this.isPkTarget(player, skill) && isHostile(me, player) && MathUtil.abs(target.x - player.x) <= rangeX && MathUtil.abs(target.y - player.y) <= rangeY) {
                           sendPlayers.addElement(player);
                        }
                     }

                     // Still on cooldown, the skill only flashes. Once durationMs has passed since
                     // its last use, it is selected and the attack is sent.
                     if (System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                        if (this.selectSkill(skill)) {
                           skill.startTime = System.currentTimeMillis();
                           NetworkManager.getInstance().sendAttack(sendTargets, sendPlayers, 1);
                           if (GameConfig.currentTask instanceof HuntSession) {
                              if (target != null) {
                                 ((HuntSession)GameConfig.currentTask).recordTarget(target);
                              } else if (sendTargets != null && !sendTargets.isEmpty()) {
                                 ((HuntSession)GameConfig.currentTask).recordTarget((Monster)sendTargets.firstElement());
                              }
                           }

                           if (!GameConfig.hideEffects) {
                              this.showSkillEffect(me, skill);
                           }

                           if (currentSkill != null && currentSkill.template != null && skill.template.id != currentSkill.template.id) {
                              this.restoreSkill(me);
                           }
                        }
                     } else {
                        skill.flashing = true;
                     }
                  }
               }

               this.lastActionTime = System.currentTimeMillis();
            }
         }
      }
   }

   /**
    * True during this task's pickup session, or while a pickup claim is held.
    */
   protected final boolean isPicking() {
      return this.pickupActive || PickupClaim.hasClaim(System.currentTimeMillis());
   }

   /**
    * Returns the pickup start point while a session runs on this map and zone, so callers can stay
    * near it. Otherwise an empty snapshot is returned.
    */
   PositionSnapshot getDestination() {
      if (this.pickupActive && this.pickupMap == MapManager.mapId && this.pickupZone == MapManager.areaId) {
         return new PositionSnapshot(this.pickupStartX, this.pickupStartY);
      }

      return new PositionSnapshot();
   }

   /**
    * Always false while pickup is off or for HuntSession. Otherwise true during a pickup, or when
    * findPickup sees any item worth taking.
    */
   protected boolean hasPickupWork() {
      if (!Player.pickupDisabled && !(this instanceof HuntSession)) {
         if (this.isPicking()) {
            return true;
         } else {
            int mask = this.tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss);
            return this.findPickup(Player.local(), -1, mask) != null;
         }
      } else {
         return false;
      }
   }

   /**
    * Attacking players is not allowed on these maps, as canAttackPlayer and isPkTarget check.
    */
   public static boolean isPeacefulMap(int mapId) {
      return mapId == 10 || mapId == 17 || mapId == 22 || mapId == 32 || mapId == 38 || mapId == 43 || mapId == 48;
   }

   /**
    * On a teleport or peaceful map, while heading for maps 134 to 138, menus are closed and the
    * auto item is used after 200 ms.
    */
   public final void checkAutoItem() {
      if (GameConfig.autoUseItem && (MapManager.isTeleportMap(MapManager.mapId) || isPeacefulMap(MapManager.mapId)) && this.targetMapId >= 134 && this.targetMapId <= 138) {
         Notifier.getInstance().closeMenus();
         Platform.sleep(200L);
         this.useAutoItem();
      }

   }

   /**
    * One pickup tick. A session starts with the first item found and records the start map, zone,
    * position and target. It ends, walking back to the start, when no item is left. It ends
    * without walking back when pickup is turned off or the map or zone changes.
    */
   protected final void tickPickup(int kind) {
      Player me = Player.local();
      if (Player.pickupDisabled) {
         this.endPickup(me, false);
      } else if (!isRecovering()) {
         if (this.pickupActive && (this.pickupMap != MapManager.mapId || this.pickupZone != MapManager.areaId)) {
            this.endPickup(me, false);
         }

         int mask = this.tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss);
         // When the current item cannot be continued, the next item is chosen and the first step
         // toward it is taken in the same tick.
         if (this.pickupItem == null || !this.continuePickup(me, kind, mask)) {
            MovingUnit item = this.findPickup(me, kind, mask);
            if (item == null) {
               this.endPickup(me, true);
            } else {
               if (!this.pickupActive) {
                  this.pickupActive = true;
                  this.pickupMap = MapManager.mapId;
                  this.pickupZone = MapManager.areaId;
                  this.pickupStartX = me.x;
                  this.pickupStartY = me.y;
                  this.pickupStartTarget = me.target;
                  this.pickupMoved = false;
               }

               this.pickupItem = item;
               this.pickupRetryTime = 0L;
               this.pickupItemSince = System.currentTimeMillis();
               this.continuePickup(me, kind, mask);
            }
         }
      }
   }

   private MovingUnit findPickup(Player me, int kind, int mask) {
      int freeSlots = Player.freeSlots();
      long now = System.currentTimeMillis();
      // The choice is cached for 250 ms per item version, map, kind, mask and free slot count.
      if (this.pickupCacheItemVersion == Notifier.itemVersion && this.pickupCacheMap == MapManager.mapId && this.pickupCacheKind == kind && this.pickupCacheMask == mask && this.pickupCacheFreeSlots == freeSlots && now < this.pickupCacheExpire) {
         // A cached null means no item within the window. A cached item that no longer qualifies
         // forces a new scan.
         if (this.cachedPickup != null && this.pickupDistance(me, this.cachedPickup, kind, mask, freeSlots) >= 0) {
            return this.cachedPickup;
         }

         if (this.cachedPickup == null) {
            return null;
         }
      }

      this.cachedPickup = null;
      this.pickupCacheItemVersion = Notifier.itemVersion;
      this.pickupCacheMap = MapManager.mapId;
      this.pickupCacheKind = kind;
      this.pickupCacheMask = mask;
      this.pickupCacheFreeSlots = freeSlots;
      this.pickupCacheExpire = now + 250L;
      MovingUnit best = null;
      int bestDistance = -1;

      for(int i = 0; i < Notifier.items.size(); ++i) {
         MovingUnit item = (MovingUnit)Notifier.items.elementAt(i);
         int distance = this.pickupDistance(me, item, kind, mask, freeSlots);
         if (distance >= 0 && (bestDistance == -1 || distance < bestDistance)) {
            best = item;
            bestDistance = distance;
         }
      }

      this.cachedPickup = best;
      return best;
   }

   // Distance to an item worth picking up, or -1 when it should be skipped.
   private int pickupDistance(Player me, MovingUnit item, int kind, int mask, int freeSlots) {
      if (!Player.pickupDisabled && item != null && item.template != null && !item.active && item.moveState != 2) {
         // Job type 1 always wants type 218 items. Other wanted items also need a free slot,
         // id 19, or a stack already held.
         boolean wanted = me.jobType == 1 && item.template.type == 218 || (GameConfig.isWantedItem(item.template) || item.template.type == kind || this instanceof BoostClass && BoostClass.mode == 4 && item.template.id == 26) && (freeSlots > 0 || item.template.id == 19 || item.template.stackable && Player.hasStack(item.template.type));
         if (wanted && !this.nearSpecialTarget(mask, item.targetX, item.targetY) && !this.nearAvoidedPlayer(item.targetX, item.targetY)) {
            int distance = MathUtil.distance(me.x, me.y, item.targetX, item.targetY);
            // A negative pickupRange means no limit. Otherwise an item at that distance or more is
            // skipped, so with range 300 an item at exactly 300 is skipped.
            return GameConfig.pickupRange >= 0 && distance >= GameConfig.pickupRange ? -1 : distance;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Returns true while the current item is still being handled, including when the player is dead
    * or near an avoided player, which ends the session. Returns false when the item is gone or
    * given up, so tickPickup picks another.
    */
   private boolean continuePickup(Player me, int kind, int mask) {
      MovingUnit item = this.pickupItem;
      if (item == null) {
         return false;
      } else {
         long now = System.currentTimeMillis();
         boolean picking = PickupClaim.hasClaim(now);
         int distance = this.pickupDistance(me, item, kind, mask, Player.freeSlots());
         if (Notifier.items.contains(item) && distance >= 0) {
            if (me.hp > 0 && !this.nearAvoidedPlayer(me.x, me.y)) {
               if (!picking && now >= this.pickupRetryTime) {
                  // Beyond 130 pixels, the player walks toward the item's ground point, a step
                  // every 250 ms. After 3000 ms on one item, or when it cannot be reached, the
                  // item gets a 10000 ms timer and is dropped.
                  if (distance > NEAR_DISTANCE) {
                     if (now - this.pickupItemSince >= 3000L || !this.moveTowards(item.targetX, MapManager.findGroundY(item.targetX, item.targetY))) {
                        item.startTimer(now, 10000L);
                        this.clearPickup();
                        return false;
                     }

                     if (me.x != this.pickupStartX || me.y != this.pickupStartY) {
                        this.pickupMoved = true;
                     }

                     this.pickupRetryTime = now + 250L;
                     if (MathUtil.distance(me.x, me.y, item.targetX, item.targetY) > NEAR_DISTANCE) {
                        return true;
                     }
                  }

                  // Within range, the item is claimed. While a claim is held, later calls only
                  // wait.
                  PickupClaim.tryClaim(item, System.currentTimeMillis());
                  return true;
               } else {
                  return true;
               }
            } else {
               this.endPickup(me, false);
               return true;
            }
         } else {
            this.clearPickup();
            return false;
         }
      }
   }

   private void clearPickup() {
      this.pickupItem = null;
      this.pickupRetryTime = 0L;
      this.pickupItemSince = 0L;
   }

   /**
    * With returnToStart, the player walks back when it moved during the session, is alive on the
    * same map and zone, and is more than 2 pixels from the start. The target from before the
    * pickup is restored only if the current target is no longer valid.
    */
   private void endPickup(Player me, boolean returnToStart) {
      if (!this.pickupActive) {
         this.clearPickup();
      } else {
         if (returnToStart && this.pickupMap == MapManager.mapId && this.pickupZone == MapManager.areaId && this.pickupMoved && me != null && me.hp > 0 && (MathUtil.abs(me.x - this.pickupStartX) > 2 || MathUtil.abs(me.y - this.pickupStartY) > 2)) {
            this.moveTowards(this.pickupStartX, this.pickupStartY);
         }

         if (me != null) {
            me.pickupTarget = null;
            if (!this.isValidTarget(me.target)) {
               me.target = this.isValidTarget(this.pickupStartTarget) ? this.pickupStartTarget : null;
            }
         }

         this.clearPickup();
         this.pickupActive = false;
         this.pickupMap = -1;
         this.pickupZone = -1;
         this.pickupStartTarget = null;
         this.pickupMoved = false;
      }

   }

   /**
    * Goes to map 22 with zone -2, which means no zone change. There, a player without a mount uses
    * the first ready skill with id 67 to 72 and waits a tick if it fired. A mounted player picks
    * option 3 of NPC 12.
    */
   protected final void handleSpecialMap() {
      if (MapManager.mapId != 22) {
         this.moveAndWait(22, -2, -1, -1);
      } else {
         Player me;
         if ((me = Player.local()).mount == null) {
            for(int i = 0; i < me.skills.size(); ++i) {
               TimedItem skill;
               if ((skill = (TimedItem)me.skills.elementAt(i)) != null && !skill.isActive() && skill.template.id >= 67 && skill.template.id <= 72) {
                  long lastUse = skill.startTime;
                  if (currentSkill != null && currentSkill.template != null && currentSkill.template.category != 2) {
                     me.lastSkill = currentSkill;
                  }

                  me.useSkill(skill);
                  if (skill.startTime != lastUse) {
                     this.restoreSkill(me);
                     GameFlags.awaitTick();
                  }
                  break;
               }
            }

            try {
               Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
         } else {
            Notifier.selectNpcOption(12, 3, 0);
            GameFlags.awaitTick();
         }

      }
   }

   /**
    * True only while autoAttack is on, hp is below max, and an effect with sprite type 12 is
    * present.
    */
   protected static boolean isRecovering() {
      Player me;
      if ((me = Player.local()).autoAttack && me.hp < me.maxHp) {
         for(int i = 0; i < me.effects.size(); ++i) {
            SpriteFrame effect;
            if ((effect = (SpriteFrame)me.effects.elementAt(i)) != null && effect.sprite.type == 12) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Sleeps and ignores interruption, so callers never see InterruptedException.
    */
   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Runs one step of the task. Subclasses build it from the protected methods above.
    */
   protected abstract void onTick();

   /**
    * Returns an empty string for every task.
    */
   public String toString() {
      return "";
   }
}
