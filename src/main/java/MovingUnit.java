/**
 * Moves an item toward a target point by per-step deltas and holds a timed active flag;
 * updateTarget sets moveState 2, startTimer arms the timer and checkExpired clears it, each
 * incrementing Notifier.itemVersion.
 */
public final class MovingUnit {
   public int startX;
   public int startY;
   public int targetX;
   public int targetY;
   public int stepX;
   public int stepY;
   public int id;
   public ItemTemplate template;
   public byte moveState;
   public CachedImage path;
   public volatile boolean active = false;
   public volatile long startTime = 0L;
   int attemptCount;
   private long endTime;

   public MovingUnit(short id, short templateId, int originX, int startY, int startX, int targetY) {
      this.id = id;
      this.template = ShortUtil.getItemTemplate(templateId);
      this.startX = startX;
      this.startY = startY;
      this.targetX = startX;
      this.targetY = targetY;
      // The third argument only sets stepX, as a quarter of startX minus it, so a difference of
      // 100 gives 25.
      this.stepX = startX - originX >> 2;
      this.stepY = 5;
   }

   public MovingUnit(short id, short templateId, int x, int y) {
      this.id = id;
      this.template = ShortUtil.getItemTemplate(templateId);
      this.targetX = x;
      this.startX = x;
      this.targetY = y;
      this.startY = y;
      this.moveState = 1;
   }

   public final void updateTarget(int newX, int newY) {
      this.targetX = newX;
      this.targetY = newY;
      // The shift rounds toward negative infinity, so a distance of -5 gives a step of -2.
      this.stepX = newX - this.startX >> 2;
      this.stepY = newY - this.startY >> 2;
      this.moveState = 2;
      Notifier.itemVersion++;
   }

   public final synchronized void startTimer(long currentTime, long waitDuration) {
      this.startTime = currentTime;
      // Long.MAX_VALUE is kept as is, so the timer never ends instead of overflowing.
      this.endTime = waitDuration == Long.MAX_VALUE ? Long.MAX_VALUE : currentTime + waitDuration;
      attemptCount = 0;
      this.active = true;
      Notifier.itemVersion++;
   }

   public final synchronized void checkExpired(long currentTime) {
      if (this.active) {
         boolean isExpired = false;
         // An endTime of 0 falls back to a fixed 10 s window from startTime.
         if (this.endTime > 0L) {
            isExpired = currentTime >= this.endTime;
         } else {
            isExpired = currentTime - this.startTime >= 10000L;
         }

         if (isExpired) {
            this.endTime = 0L;
            attemptCount = 0;
            this.active = false;
            Notifier.itemVersion++;
         }
      }
   }
}
