/**
 * Turns a drag that starts on the on-screen joystick button into direction keys and a knob
 * position, and separately holds one static message that render draws near the top centre. update
 * is meant to run every frame. The first held frame anchors the stick at the touch start, and
 * later frames derive an angle that sets one of keys 1, 2, 3, 4 or 6 in both Config.keyHeld and
 * Config.keys. A frame without a held pointer resets the stick and releases those directions. show
 * and its two wrappers fill the message state that render reads, and reset clears it.
 */
public final class DirectionHint
{
  /**
   * Set by show and cleared by reset; while it is false render draws nothing, map title included.
   */
  static boolean messageActive;
  private static String messageText;
  private static String subtitleText;
  /**
   * render draws a persistent message only once this is 4990 or less, so one shown with 5000 stays
   * hidden until the timeout has been lowered by at least 10.
   */
  public static int messageTimeout;
  public static boolean messagePersistent;
  int anchorX;
  int anchorY;
  int targetX;
  int targetY;
  private int touchX;
  private int touchY;
  /**
   * Last projected knob position that fell inside the square around the anchor, reused when a new
   * projection falls outside it or the distance is zero.
   */
  private int lastTargetX;
  private int lastTargetY;
  /**
   * Half the side of the square around the anchor in which the knob follows the finger; beyond it
   * the knob is held on a circle of this radius.
   */
  private int radius = 28;
  private int distance;
  private int deltaX;
  private int deltaY;
  private int distanceSquared;
  private int angle;
  /**
   * True from the frame a drag sets its anchor until the first frame without a held pointer; only
   * then does the release clear directions.
   */
  private boolean initialized = false;

  // False as soon as two recent touch samples differ by more than 2 on both axes.
  private static boolean isStalled()
  {
    // In input mode 3 this always reports stalled, so the direction keys are always applied.
    if (Config.inputMode == 3) return true;
    synchronized (Config.touchTrail) {
      for (int i = 2; i > 0; i--)
        try {
          int dx = MathUtil.abs(Config.touchTrail[i].x - Config.touchTrail[(i - 1)].x);
          if (dx <= 2) continue;
          if (MathUtil.abs(Config.touchTrail[i].y - Config.touchTrail[(i - 1)].y) <= 2) continue;
          return false;
        } catch (Exception e) {
          // Any exception while reading the samples counts as stalled, so directions are still
          // applied.
          e.printStackTrace(); return true;
        }
    }
    return true;
  }

  private static void clearDirections() {
      Config.keyHeld[1] = false;
      Config.keyHeld[2] = false;
      Config.keyHeld[3] = false;
      Config.keyHeld[4] = false;
      Config.keyHeld[6] = false;
  }

  public final void update()
  {
    if ((Config.pointerHeld) && (!Config.pointerReleased))
    {
      touchX = Config.pointerStartX;
      touchY = Config.pointerStartY;
      // Only touches that start on the stick (TouchLayout's joystick slot) act as a virtual joystick.
      if (!MathUtil.inRect(touchX, touchY, TouchLayout.buttonX[TouchLayout.BUTTON_JOYSTICK], TouchLayout.buttonY[TouchLayout.BUTTON_JOYSTICK], TouchLayout.buttonSize, TouchLayout.buttonSize))
      {
        return;
      }

      // Anchor and knob start where the touch began, once per drag, so later frames measure the
      // drag from that point.
      if (!initialized) {
        anchorX = (this.targetX = touchX);
        anchorY = (this.targetY = touchY);
      }
      initialized = true;
      deltaX = (Config.pointerX - anchorX);
      deltaY = (Config.pointerY - anchorY);
      distanceSquared = (deltaX * deltaX + deltaY * deltaY);
      distance = MathUtil.isqrt(distanceSquared);

      // Dead zone of 4 on each axis: smaller moves change no angle, knob or key, and keys set by
      // an earlier frame stay held.
      if ((Math.abs(deltaX) > 4) || (Math.abs(deltaY) > 4))
      {
        angle = MathUtil.atan2Angle(deltaX, deltaY);
        if (Config.pointerIn(anchorX - radius, anchorY - radius, radius << 1, radius << 1))
        {
          targetX = Config.pointerX;
          targetY = Config.pointerY;
        } else {
          // Outside the square the delta is scaled onto the circle of radius 28; a delta of (60,
          // 80) has distance 100 and gives an offset of (16, 22) after integer truncation.
          if (distance != 0) {
            targetY = (deltaY * radius / distance);
            targetX = (deltaX * radius / distance);
            targetX += anchorX;
            targetY += anchorY;
            // Only projections inside the square are remembered; one outside it falls back to the
            // last remembered position.
            if (!MathUtil.inRect(targetX, targetY, anchorX - radius, anchorY - radius, radius << 1, radius << 1))
            {
              targetX = lastTargetX;
              targetY = lastTargetY;
            } else {
              lastTargetX = targetX;
              lastTargetY = targetY;
            }
          } else {
            targetX = lastTargetX;
            targetY = lastTargetY;
          }
        }
        // Clearing first means at most one direction stays held after this frame, since each
        // branch below returns after setting its key.
        clearDirections();
        // A finger that moved more than 2 on both axes between recent samples releases all
        // directions for this frame.
        if (!isStalled())
        {
          clearDirections();
          return;
        }

        // Angle bands map to one key each: (340,360] and (0,90] to 6, (290,340] to 3, (250,290] to
        // 2, (200,250] to 1, (90,200] to 4; an angle of exactly 0 sets none. Each band also zeroes
        // GameState.idleTicks.
        if (((angle > 340) && (angle <= 360)) || ((angle > 0) && (angle <= 90)))
        {
          GameState.idleTicks = 0;
          Config.keyHeld[6] = true;
          Config.keys[6] = true;
          return;
        }

        if ((angle > 290) && (angle <= 340))
        {
          GameState.idleTicks = 0;
          Config.keyHeld[3] = true;
          Config.keys[3] = true;
          return;
        }

        if ((angle > 250) && (angle <= 290))
        {
          GameState.idleTicks = 0;
          Config.keyHeld[2] = true;
          Config.keys[2] = true;
          return;
        }

        if ((angle > 200) && (angle <= 250))
        {
          GameState.idleTicks = 0;
          Config.keyHeld[1] = true;
          Config.keys[1] = true;
          return;
        }

        if ((angle > 90) && (angle <= 200))
        {
          GameState.idleTicks = 0;
          Config.keyHeld[4] = true;
          Config.keys[4] = true;
        }
      }
      return;
    }

    // With no held pointer the anchor and knob rest at (50, screenHeight - 50).
    targetX = 50;
    anchorX = 50;
    targetY = (anchorY = Config.screenHeight - 50);
    // Only the end of a stick drag lets go of the directions it held; keys held down stay.
    if (initialized) clearDirections();
    initialized = false;
  }

  public static void show(String title, String subtitle, int timeout)
  {
    // A null title leaves the current message and its state untouched.
    if (title == null) return;
    messageActive = true;
    messageText = title;
    subtitleText = subtitle;
    messageTimeout = timeout;
  }

  public static void showDefaultMessage()
  {
    show(Strings.touchMoveHint, null, 5000);
    messagePersistent = true;
  }

  public static void showMessage(String message)
  {
    show(message, null, 5000);
    messagePersistent = true;
  }

  public static void render(Graphics2 g)
  {
    String displayText = messageText;

    // A non-null map title replaces the message text, but it is drawn only while a message is
    // active.
    if (MapManager.mapTitle != null) displayText = MapManager.mapTitle;

    if ((messageActive) && ((!messagePersistent) || (messageTimeout <= 4990)) && (!GameState.overlayHidden))
    {
      UiRenderer.drawFrame(Config.centerX - 64, 10, 128, 40, g);

      if (messagePersistent)
      {
        // The indicator sits left of the text, half the text width plus 10 from centre, and the
        // text is shifted right by 5 to make room.
        Config.drawLoadingIndicator(Config.centerX - Font2.regular.stringWidth(displayText) / 2 - 10, 30, g, false);
        Font2.regular.drawString(g, displayText, Config.centerX + 5, 23, 2);
      }
      else if (subtitleText != null)
      {
        // With a subtitle the two lines sit at y 18 and 32 instead of one line at 23.
        Font2.regular.drawString(g, displayText, Config.centerX, 18, 2);
        Font2.small.drawString(g, subtitleText, Config.centerX, 32, 2);
      }
      else
      {
        Font2.regular.drawString(g, displayText, Config.centerX, 23, 2);
      }
    }
  }

  public static void reset()
  {
    messageText = "";
    subtitleText = null;
    messagePersistent = false;
    messageTimeout = 0;
    messageActive = false;
  }
}
