/**
 * Draws a rounded speech bubble above a Player and follows that player each frame. The bubble
 * removes itself when its lifetime runs out or the player gets another bubble. show splits text on
 * newlines into pages. For text with several pages it keeps the bubble in the static current and
 * adds a continue button, whose action 8000 comes back to onResult to build the next page's
 * bubble. create links bubble and speaker both ways, which is what lets update notice that a
 * bubble was replaced.
 */
public final class SpeechBubble extends Screen implements ResultCallback {
   private int bubbleWidth = 100;
   /**
    * Counts down by one per update, and the bubble is removed when it reaches 0. A start value of
    * 0 removes it on the first update, while a negative start never counts down.
    */
   private int lifetime;
   // The lifetime the bubble started with, which each next page starts with too.
   private int duration;
   /**
    * Starts at 7 and drops to 1, lifting the drawn bubble by 6 pixels over its first six updates.
    */
   private int fadeOffset;
   private String[] lines;
   private int posX;
   private int posY;
   private int offsetHeight;
   private Player owner;
   private boolean dismissed = false;
   private int pageIndex;
   private String[] pages;
   public MenuButton continueButton;
   public static SpeechBubble current;

   public static void show(String text, int duration, Player speaker) {
      String[] parts;
      // A single page sets neither current nor a continue button.
      if ((parts = MathUtil.splitString(text, "\n", 0)).length == 1) {
         create(parts[0], duration, speaker);
      } else {
         (current = create(parts[0], duration, speaker)).pageIndex = 0;
         current.pages = parts;
         current.continueButton = new MenuButton(Strings.continueLabel, current, 8000, null);
      }

   }

   public static SpeechBubble create(String text, int lifetime, Player speaker) {
      SpeechBubble bubble = new SpeechBubble();
      // Text under 10 characters gets a 64-wide bubble, and a 128-pixel screen overrides either
      // width to 128. Lines are wrapped to the width minus 10.
      if (text.length() < 10) {
         bubble.bubbleWidth = 64;
      }

      if (Config.screenWidth == 128) {
         bubble.bubbleWidth = 128;
      }

      bubble.lines = Font2.wrapFont.wrapText(text, bubble.bubbleWidth - 10);
      bubble.lifetime = bubble.duration = lifetime;
      bubble.posX = speaker.x;
      bubble.posY = speaker.y;
      bubble.owner = speaker;
      // Setting the speaker's bubble makes any earlier bubble of that speaker fail update's check
      // and remove itself.
      speaker.speechBubble = bubble;
      bubble.fadeOffset = 7;
      entities.addElement(bubble);
      return bubble;
   }

   public final void update() {
      if (this.owner != null) {
         this.posX = this.owner.x;
         this.posY = this.owner.y;
         this.offsetHeight = this.owner.height + 10;
      }

      if (this.lifetime > 0) {
         --this.lifetime;
      }

      if (this.fadeOffset > 1) {
         --this.fadeOffset;
      }

      // Removed when the owner now points to another bubble or to none, or when lifetime has
      // reached 0.
      if (this.owner != null && this.owner.speechBubble != null && this.owner.speechBubble != this || this.owner != null && this.owner.speechBubble == null || this.lifetime == 0) {
         hudItems.removeElement(this);
         entities.removeElement(this);
      }

   }

   public final void render(Graphics2 g) {
      int x = this.posX;
      int y = this.posY;
      int halfWidth = (this.bubbleWidth >> 1) + 4;
      // top is the bubble's upper edge and is used only for culling. Example: y 200, offsetHeight
      // 40, fadeOffset 1 and two lines give 200 - 40 - 15 + 1 - 24 - 12 = 110.
      int top = y - this.offsetHeight - 15 + this.fadeOffset - this.lines.length * 12 - 12;
      // Only draw when the bubble is inside the visible area.
      if (x + halfWidth >= Notifier.cameraX && x - halfWidth <= Notifier.cameraX + Config.screenWidth && y + 8 >= Notifier.cameraY && top <= Notifier.cameraY + Notifier.viewHeight) {
         g.setColor(UiRenderer.WHITE_COLOR);
         g.fillRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetHeight - 15 + this.fadeOffset - this.lines.length * 12 - 10, this.bubbleWidth + 2, (this.lines.length + 1) * 12 + 1, 12, 12);
         g.setColor(0);
         g.drawRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetHeight - 15 + this.fadeOffset - this.lines.length * 12 - 10, this.bubbleWidth + 1, (this.lines.length + 1) * 12, 12, 12);
         Draw.drawSprite(g, 941, x - 3, y - this.offsetHeight - 15 + this.fadeOffset + 2, 0, 17);

         for(int i = 0; i < this.lines.length; ++i) {
            Font2.darkFont.drawString(g, this.lines[i], x, y - this.offsetHeight - 15 + this.fadeOffset + i * 12 - this.lines.length * 12 - 4, 2);
         }
      }

   }

   public final void onResult(int action, Object data) {
      if (action == 8000) {
         SpeechBubble bubble = current;
         // current still holds the old bubble here, so pages and continueButton are copied from it
         // before current is replaced. After the last page the owner's bubble is cleared, and
         // update then removes it.
         int nextPage = current.pageIndex;
         // With three pages and pageIndex 2, nextPage becomes 3 and the chain ends. Otherwise the
         // next page gets a new bubble that starts with the full duration again.
         if (++nextPage >= bubble.pages.length) {
            bubble.owner.speechBubble = null;
            current = null;
         } else {
            (bubble = create(bubble.pages[nextPage], bubble.duration, bubble.owner)).pageIndex = nextPage;
            bubble.pages = current.pages;
            bubble.continueButton = current.continueButton;
            current = bubble;
         }
      }

   }
}
