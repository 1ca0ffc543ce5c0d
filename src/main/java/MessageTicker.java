/**
 * Shows one short message at a time in a strip near the bottom of the screen, scrolling it in from
 * the right, holding it, scrolling it out left and then taking the next one from a
 * first-in-first-out queue. enqueue and enqueueWithFont add texts, first trying to merge repeats
 * or same-prefix texts into the current or last queued message. update advances the state machine
 * once per tick and render draws the current text clipped to the strip. All state is static and
 * shared between these calls.
 */
public final class MessageTicker
{
  private static java.util.Vector queue = new java.util.Vector();
  private static QueuedMessage current;
  /**
   * Starts at 5 so the first update takes a message straight from the queue.
   */
  private static int state = 5;

  private static int stateTicks;
  private static int scrollX;
  private static int textWidth;
  /**
   * Left edge where text settles; render moves it on touch screens and enqueue sets 1 on 128-wide
   * screens.
   */
  private static int startX = 2;
  private static int lineHeight = 20;

  public static void render(Graphics2 g)
  {
    int x = startX;
    int y = Config.screenHeight - 23;
    int w = Config.screenWidth;

    // Touch screens use a raised, narrower strip: from x 130 with width screenWidth - 260 when at
    // least 450 wide (480 gives 220), else from x 80 with width screenWidth - 170.
    if (Config.touchScreen) {
      if (Config.screenWidth >= 450) {
        x = 130;
        w = Config.screenWidth - 260;
      } else {
        x = 80;
        w = Config.screenWidth - 160 - 10;
      }
      y = Config.screenHeight - 60;
      startX = x + 2;
    }

    // Layout above still runs first, so startX stays current even when nothing is drawn.
    if ((current == null) || ((Config.activeDialog != null) && (Config.activeDialog.middleButton != null))) {
      return;
    }

    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

    if (Config.touchScreen) {
      UiRenderer.drawFrame(x, y - 4, w + 10, lineHeight + 8, g);
    } else {
      g.setColor(0);
      g.fillRect(x - 2, y, w + 2, lineHeight);
    }

    // Clipped to the strip so text scrolling in or out is cut at its edges.
    g.setClip(x, y, w, lineHeight);
    current.font.drawString(g, current.text, scrollX, y + 3, 0);
  }

  // States: 0 scrolling in, 2 showing, 3 scrolling out, 4 pause, 5 waiting for the next message.
  public static void update() {
    if (state == 0) {
      // Closes a third of the gap each tick; the under-3 check ends it because integer division
      // leaves small gaps unchanged. From 240 with startX 2 it passes 161, 108, 73, 50, 34, 24,
      // 17, 12, 9, 7, 6, 5 and settles at 4.
      scrollX += (startX - scrollX) / 3;
      if (scrollX - startX < 3) {
        scrollX = (startX + 2);
        state = 2;
        stateTicks = 0;
      }
    }
    else if (state == 2) {
      stateTicks += 1;
      // Holds for displayTime + 1 ticks, 21 with the default of 20.
      if (stateTicks > current.displayTime) {
        state = 3;
        stateTicks = 0;
      }
    }
    else if (state == 3) {
      // Moves 2 a tick while the text's right end lies beyond startX + screenWidth - 20, then 6;
      // it is done once that end passes left of startX.
      if (scrollX + textWidth < startX + Config.screenWidth - 20)
        scrollX -= 6;
      else {
        scrollX -= 2;
      }
      if (scrollX + textWidth < startX) {
        state = 4;
        stateTicks = 0;
      }
    }
    else if (state == 4) {
      // An 11-tick gap before the next message is taken.
      stateTicks += 1;
      if (stateTicks > 10) {
        state = 5;
        stateTicks = 0;
      }
    }
    else if (state == 5) {
      if (queue.size() > 0) {
        QueuedMessage next = (QueuedMessage)queue.firstElement();
        queue.removeElementAt(0);

        // A next message equal to the current text is discarded with the state left at 5, so the
        // following tick takes the one after it or clears current.
        if ((current != null) && (next.text.equals(current.text))) {
          return;
        }

        current = next;
        textWidth = current.font.stringWidth(current.text);
        stateTicks = 0;
        state = 0;
        scrollX = Config.screenWidth;
      } else {
        current = null;
      }
    }
  }

  public static void enqueue(String text)
  {
    if (mergeIntoPending(text)) return;

    if (Config.screenWidth == 128) startX = 1;

    // With more than 10 queued the oldest is dropped before adding, so the queue holds at most 11.
    if (queue.size() > 10) queue.removeElementAt(0);
    queue.addElement(new QueuedMessage(text));
  }

  // Drops duplicates and appends the differing tail of messages sharing an 8-char prefix.
  private static boolean mergeIntoPending(String text)
  {
    if ((current != null) && (current.text != null) && (text.equals(current.text))) return true;

    if ((queue.size() > 0) && (text.equals(((QueuedMessage)queue.lastElement()).text))) {
      return true;
    }

    // Texts shorter than 8 characters are never prefix-merged, only queued.
    if (text.length() < 8) return false;

    int i;
    // Merges into the current message only while it scrolls in or shows (state below 3). Example:
    // current "Picked up 3 arrows", new "Picked up 5 arrows"; the scan from index 7 stops at the
    // digit at index 10, so current becomes "Picked up 3 arrows, 5 arrows".
    if ((current != null) && (current.text != null) && (state < 3) && (current.text.length() >= 8) && (text.substring(0, 8).equals(current.text.substring(0, 8)))) {
      for (i = 7; (i < text.length()) && (i < current.text.length()); i++) {
        if ((text.charAt(i) >= '0') && (text.charAt(i) <= '9')) {
          break;
        }
        if (text.charAt(i) != current.text.charAt(i)) {
          break;
        }
      }
      String remainder = text.substring(i, text.length());
      current.text = (current.text + ", " + remainder);
      // Width is remeasured so scrolling out runs until the longer text has left.
      textWidth = current.font.stringWidth(current.text);
      // Merging restarts the display time for the longer text; text still scrolling in keeps
      // scrolling.
      if (state != 0) state = 2;
      stateTicks = 0;
      return true;
    }

    // Otherwise the same merge goes into the last queued message at any state; its width is
    // measured when it is dequeued.
    if ((queue.size() > 0) && (((QueuedMessage)queue.lastElement()).text.length() >= 8) && (text.substring(0, 8).equals(((QueuedMessage)queue.lastElement()).text.substring(0, 8)))) {
      String queued = ((QueuedMessage)queue.lastElement()).text;
      for (i = 7; (i < text.length()) && (i < queued.length()); i++) {
        if ((text.charAt(i) >= '0') && (text.charAt(i) <= '9')) {
          break;
        }
        if (text.charAt(i) != queued.charAt(i)) {
          break;
        }
      }
      String remainder = text.substring(i, text.length());
      ((QueuedMessage)queue.lastElement()).text = (queued + ", " + remainder);
      return true;
    }

    return false;
  }

  public static void enqueueWithFont(String text, int duration, Font2 font)
  {
    // duration becomes the message's displayTime, counted in update ticks.
    if (mergeIntoPending(text)) return;

    if (Config.screenWidth == 128) startX = 1;

    if (queue.size() > 10) queue.removeElementAt(0);
    queue.addElement(new QueuedMessage(text, font, duration));
  }

  public static boolean isIdle()
  {
    return (state == 5) && (queue.size() == 0);
  }
}
