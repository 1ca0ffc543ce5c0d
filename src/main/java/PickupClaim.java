/**
 * Keeps at most one pending pickup claim for the local player in static fields, with every public
 * method synchronized on the class. tryClaim checks player state, range and retries, records the
 * target with the current map and area, a 1.2 s expiry and a 200 ms cooldown, then sends the
 * request. claimFromMessage turns a recognized refusal text into a wait timer on the claimed unit.
 * hasClaim, tryClaim and claimFromMessage first run checkClaimState to drop stale or timed-out
 * claims.
 */
public final class PickupClaim {
   private static final int MAX_RETRIES = 4;
   private static final long CLAIM_COOLDOWN_MS = 200L;
   private static final long CLAIM_TIMEOUT_MS = 1200L;
   private static final long CLAIM_PENALTY_MS = 10000L;
   private static MovingUnit claimedUnit;
   private static Player claimHolder;
   private static int claimMap = -1;
   private static int claimZone = -1;
   private static long claimExpiry;
   private static long claimCooldownEnd;

   private PickupClaim() {
   }

   public static synchronized boolean hasClaim(long currentTime) {
      checkClaimState(currentTime);
      return claimedUnit != null;
   }

   public static synchronized boolean tryClaim(MovingUnit target, long currentTime) {
      checkClaimState(currentTime);
      Player me = Player.local();
      // clearClaim leaves the cooldown in place, so a new claim must wait 200 ms after the last
      // one even once that claim has ended; only reset zeroes it.
      if (claimedUnit != null || currentTime < claimCooldownEnd || Player.isFrozen || me == null || me.hp <= 0
            || !me.isVisible() || me.isDead() || Player.isBlocked || GameConnection.paused || Notifier.isBusy
            || target == null || target.template == null || target.active || target.moveState == 2 || !Notifier.items.contains(target)) {
         return false;
      }
      // Distance is measured to the unit's target point, and 150 or more is out of range.
      if (MathUtil.distance(me.x, me.y, target.targetX, target.targetY) >= 150) {
         return false;
      }
      // After four attempts the unit is blocked for 10 s through its own timer instead of being
      // claimed again.
      if (target.attemptCount >= MAX_RETRIES) {
         target.startTimer(currentTime, CLAIM_PENALTY_MS);
         return false;
      }
      claimedUnit = target;
      claimHolder = me;
      claimMap = MapManager.mapId;
      claimZone = MapManager.areaId;
      claimExpiry = currentTime + CLAIM_TIMEOUT_MS;
      claimCooldownEnd = currentTime + CLAIM_COOLDOWN_MS;
      // attemptCount goes back to 0 when the unit's timer starts or expires, and when a claim is
      // released or restored by id.
      target.attemptCount++;
      me.pickupTarget = target;
      NetworkManager.getInstance().requestPickup(target.id);
      return true;
   }

   public static synchronized boolean claimFromMessage(String message, long currentTime) {
      checkClaimState(currentTime);
      if (claimedUnit == null || message == null) {
         return false;
      }
      // A negative result means the text is not a recognized refusal, and the claim stays in
      // place.
      long waitMillis = parseWaitMillis(message);
      if (waitMillis < 0) {
         return false;
      }
      // The timer is started before clearClaim, so the unit reads as active and cannot be claimed
      // again until the wait passes.
      claimedUnit.startTimer(currentTime, waitMillis);
      clearClaim();
      return true;
   }

   public static synchronized void restoreClaim(int typeId) {
      if (claimedUnit != null && claimedUnit.id == typeId
            && claimMap == MapManager.mapId && claimZone == MapManager.areaId) {
         return;
      }
      clearClaim();
      Player me = Player.local();
      // A claim is rebuilt only if the player's pickupTarget has this id; otherwise the earlier
      // clearClaim leaves no claim at all.
      if (me == null || me.pickupTarget == null || me.pickupTarget.id != typeId) {
         return;
      }
      long currentTime = System.currentTimeMillis();
      claimedUnit = me.pickupTarget;
      claimHolder = me;
      claimedUnit.attemptCount = 0;
      claimMap = MapManager.mapId;
      claimZone = MapManager.areaId;
      claimExpiry = currentTime + CLAIM_TIMEOUT_MS;
      claimCooldownEnd = currentTime + CLAIM_COOLDOWN_MS;
   }

   public static synchronized void releaseClaimIfMatch(int typeId) {
      if (claimedUnit == null || claimedUnit.id != typeId || claimMap != MapManager.mapId || claimZone != MapManager.areaId) {
         return;
      }
      claimedUnit.attemptCount = 0;
      clearClaim();
   }

   public static synchronized void reset() {
      clearClaim();
      claimCooldownEnd = 0L;
   }

   private static void checkClaimState(long currentTime) {
      if (claimedUnit == null) {
         return;
      }
      // A change of map or area, moveState 2, a running timer, or removal from Notifier.items
      // drops the claim at once without a penalty.
      if (claimMap != MapManager.mapId || claimZone != MapManager.areaId
            || claimedUnit.moveState == 2 || claimedUnit.active || !Notifier.items.contains(claimedUnit)) {
         clearClaim();
         return;
      }
      if (currentTime < claimExpiry) {
         return;
      }
      // On timeout, a unit already tried four times gets the 10 s penalty timer before the claim
      // is dropped.
      if (claimedUnit.attemptCount >= MAX_RETRIES) {
         claimedUnit.startTimer(currentTime, CLAIM_PENALTY_MS);
      }
      clearClaim();
   }

   private static void clearClaim() {
      // The player's pickupTarget is cleared only if it still points at this claim's unit, so a
      // newer target survives.
      if (claimHolder != null && claimHolder.pickupTarget == claimedUnit) {
         claimHolder.pickupTarget = null;
      }
      claimedUnit = null;
      claimHolder = null;
      claimMap = -1;
      claimZone = -1;
      claimExpiry = 0L;
   }

   private static long parseWaitMillis(String message) {
      String prefix = "V\u1eadt ph\u1ea9m c\u1ee7a ng\u01b0\u1eddi kh\u00e1c. C\u00f2n ";
      // This prefix is followed by a number of seconds and a fixed suffix; a number from 0 to
      // 86400 becomes the wait in milliseconds, for example 12 becomes 12000. A missing suffix or
      // a bad number falls back to 10 s.
      if (message.startsWith(prefix)) {
         int end = message.indexOf(" gi\u00e2y \u0111\u1ec3 nh\u1eb7t", prefix.length());
         if (end <= prefix.length()) {
            return CLAIM_PENALTY_MS;
         }
         try {
            long seconds = Long.parseLong(message.substring(prefix.length(), end).trim());
            if (seconds < 0 || seconds > 86400) {
               return CLAIM_PENALTY_MS;
            }
            return seconds * 1000L;
         } catch (NumberFormatException ex) {
            return CLAIM_PENALTY_MS;
         }
      }
      // These prefixes block the unit with no end, through Long.MAX_VALUE.
      if (message.startsWith("V\u1eadt ph\u1ea9m thu\u1ed9c quy\u1ec1n s\u1edf h\u1eefu c\u1ee7a gia t\u1ed9c ")
            || message.startsWith("Ch\u1ec9 gia t\u1ed9c c\u00f3 s\u00e1t th\u01b0\u01a1ng cao nh\u1ea5t")
            || message.startsWith("Kho b\u00e1u n\u00e0y ch\u1ec9 d\u00e0nh cho ng\u01b0\u1eddi ch\u01a1i g\u00e2y s\u00e1t th\u01b0\u01a1ng cao nh\u1ea5t")) {
         return Long.MAX_VALUE;
      }
      // These texts get the fixed 10 s penalty; any other text returns -1.
      if (message.equals("V\u1eadt ph\u1ea9m c\u1ee7a ng\u01b0\u1eddi kh\u00e1c")
            || (message.startsWith("B\u1ea1n c\u1ea7n c\u00f3 ") && message.indexOf(" \u0111\u1ec3 nh\u1eb7t") > 0)
            || message.equals("Kh\u00f4ng th\u1ec3 h\u00e1i n\u1ea5m")
            || message.equals("Kh\u00f4ng th\u1ec3 nh\u1eb7t kho\u00e1ng th\u1ea1ch")
            || message.equals("Kh\u00f4ng th\u1ec3 nh\u1eb7t tinh th\u1ec3")
            || message.startsWith("H\u00e0nh trang kh\u00f4ng \u0111\u1ee7 ch\u1ed7 tr\u1ed1ng")
            || message.startsWith("H\u00e0nh trang \u0111\u00e3 \u0111\u1ea7y")) {
         return CLAIM_PENALTY_MS;
      }
      return -1;
   }
}
