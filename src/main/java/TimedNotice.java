/**
 * Holds one on-screen notice with text, an optional icon and, in mode 1, a countdown to
 * expireTime. draw picks a text-only or icon layout from type and the time display from mode.
 * checkExpired marks mode-1 notices once their time has passed.
 */
public final class TimedNotice {
   long expireTime;
   public String text;
   public boolean expired;
   public short iconId;
   public short type;
   private byte mode;
   public boolean special;

   public TimedNotice(short iconId, short type, long seconds, String text, byte mode) {
      // In mode 1, expireTime is an absolute time in milliseconds. Mode 0 overwrites it with the
      // raw seconds value, which nothing in this class reads for a countdown.
      this.expireTime = System.currentTimeMillis() + seconds * 1000L;
      this.text = text;
      this.iconId = iconId;
      this.type = type;
      this.mode = mode;
      if (this.mode == 0) {
         this.expireTime = seconds;
      }

   }

   public final void draw(Graphics2 g, int x, int y) {
      if (this.type == -1) {
         // Text is drawn twice, first dark one pixel right and down, then light on top, giving a
         // shadow.
         if (this.mode != 1) {
            Font2.darkFont.drawString(g, this.text, x + 1, y + 1, 1);
            Font2.lightFont.drawString(g, this.text, x, y, 1);
            return;
         }

         int remaining;
         // The countdown is shown only while whole seconds remain; at 0 or below nothing is drawn.
         if ((remaining = (int)((this.expireTime - System.currentTimeMillis()) / 1000L)) > 0) {
            Font2.darkFont.drawString(g, new StringBuffer().append(this.text).append(" : ").append(formatTime(remaining)).toString(), x - 5, y + 1, 1);
            Font2.lightFont.drawString(g, new StringBuffer().append(this.text).append(" : ").append(formatTime(remaining)).toString(), x - 4, y, 1);
         }
      } else {
         CachedImage icon;
         // Nothing is drawn until the icon image is cached and loaded.
         if ((icon = Draw.getCachedImage(this.iconId)) != null && icon.image != null) {
            if (this.mode == 0) {
               int labelWidth = Font2.darkFont.stringWidth(new StringBuffer().append(this.text).append(" : ").toString());
               // The icon starts left of x by the label width plus twice the icon width. The text
               // follows one icon width later, and both are lowered by a quarter of the icon
               // height.
               g.drawImage(icon.image, x - labelWidth - (icon.image.getWidth() << 1), y + Graphics2.getImageHeight(icon.image) / 4, 0);
               Font2.darkFont.drawString(g, this.text, x - labelWidth - (icon.image.getWidth() << 1) + 1 + Graphics2.getImageWidth(icon.image), y + 1 + Graphics2.getImageHeight(icon.image) / 4, 0);
               Font2.lightFont.drawString(g, this.text, x - labelWidth - (icon.image.getWidth() << 1) + Graphics2.getImageWidth(icon.image), y + Graphics2.getImageHeight(icon.image) / 4, 0);
            } else if (this.mode == 1) {
               // Unlike the text-only branch, this draws whatever remaining is, even zero or
               // below.
               int remaining = (int)((this.expireTime - System.currentTimeMillis()) / 1000L);
               int labelWidth = Font2.darkFont.stringWidth(new StringBuffer().append(formatTime(remaining)).append(":").toString());
               g.drawImage(icon.image, x - labelWidth - (icon.image.getWidth() << 1), y + Graphics2.getImageHeight(icon.image) / 4, 0);
               Font2.darkFont.drawString(g, new StringBuffer().append(" : ").append(formatTime(remaining)).toString(), x - labelWidth - (icon.image.getWidth() << 1) + 1 + Graphics2.getImageWidth(icon.image), y + 1 + Graphics2.getImageHeight(icon.image) / 4, 0);
               Font2.lightFont.drawString(g, new StringBuffer().append(" : ").append(formatTime(remaining)).toString(), x - labelWidth - (icon.image.getWidth() << 1) + Graphics2.getImageWidth(icon.image), y + Graphics2.getImageHeight(icon.image) / 4, 0);
            }
         }
      }

   }

   public final void checkExpired() {
      // Only mode-1 notices can expire; other modes never set expired here.
      if (this.mode == 1 && System.currentTimeMillis() - this.expireTime >= 0L) {
         this.expired = true;
      }

   }

   /**
    * Drops the seconds once hours appear and pads nothing. For example, 3725 gives 1:2, 125 gives
    * 2:5, 45 gives 45, and -5 gives 0:-5.
    */
   private static String formatTime(int totalSeconds) {
      int seconds = totalSeconds % 60;
      int hours;
      int minutes = (hours = totalSeconds / 60) % 60;
      if ((hours /= 60) > 0) {
         return new StringBuffer().append(hours).append(":").append(minutes).toString();
      } else {
         return minutes > 0 ? new StringBuffer().append(minutes).append(":").append(seconds).toString() : (seconds < 0 ? new StringBuffer().append("0:").append(seconds).toString() : String.valueOf(seconds));
      }
   }
}
