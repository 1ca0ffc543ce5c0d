/**
 * Base for dialog-style screens with up to three command buttons. render resets translation and
 * clip to the full screen, then draws the bottom bar and the buttons. onKeyCode maps raw key codes
 * into Config key slots, and update fires a button when its slot is set or the button is touched,
 * then clears all key and pointer state.
 */
public abstract class EffectController
{
  MenuButton leftButton;
  MenuButton middleButton;
  MenuButton rightButton;
  /**
   * Set when the dialog's content has been shown; the auto tasks clear it before each request
   * and wait for it.
   */
  public boolean dialogReady;

  public void render(Graphics2 g)
  {
    // The current translation is undone first, so the clip and the bar use screen coordinates.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    UiRenderer.drawBottomBar(g);
    UiRenderer.drawCommandButtons(g, this.leftButton, this.middleButton, this.rightButton);
  }

  public void onKeyCode(int keyCode)
  {
    // Each slot has two codes: -39 or -2 set slot 8, -38 or -1 slot 2, -22 or -7 slot 13, -21 or
    // -6 slot 12, and -5 or 10 slot 5; any other code is ignored.
    switch (keyCode) {
    case -39:
    case -2:
      Config.keyHeld[8] = true;
      Config.keys[8] = true;
      break;
    case -38:
    case -1:
      Config.keyHeld[2] = true;
      Config.keys[2] = true;
      break;
    case -22:
    case -7:
      Config.keyHeld[13] = true;
      Config.keys[13] = true;
      break;
    case -21:
    case -6:
      Config.keyHeld[12] = true;
      Config.keys[12] = true;
      break;
    case -5:
    case 10:
      Config.keyHeld[5] = true;
      Config.keys[5] = true;
      break;
    }
  }

  public void update()
  { 
	  // Slots 5, 12 and 13 fire the middle, left and right buttons, in that order. Flags are
	  // cleared before fire().
	  if ((this.middleButton != null) && ((Config.keys[5]) || (Layout.isTouched(this.middleButton)))) {
			Config.keys[5] = false;
			Config.pointerPressed = false;
			Layout.focusIndex = -1;
		    Config.pointerReleased = false;
			if (this.middleButton != null)
				this.middleButton.fire();
			// Focus is reset both before and after fire(), so it ends at -1 whatever the button's
			// action did to it.
			Layout.focusIndex = -1;
			
		}

		if ((this.leftButton != null) && ((Config.keys[12]) || (Layout.isTouched(this.leftButton)))) {
			Config.keys[12] = false;
			Config.pointerPressed = false;
			Layout.focusIndex = -1;
		    Config.pointerReleased = false;
			if (this.leftButton != null)
				this.leftButton.fire();
			Layout.focusIndex = -1;
			
		}

		if ((this.rightButton != null) && ((Config.keys[13]) || (Layout.isTouched(this.rightButton)))) {
			Config.keys[13] = false;
      Config.pointerPressed = false;
      Config.pointerReleased = false;
      Layout.focusIndex = -1;
      if (this.rightButton != null)
        this.rightButton.fire();
      Layout.focusIndex = -1;
     
    }
    Config.clearKeyStates();
    Config.clearPointerStates();
  }
}
