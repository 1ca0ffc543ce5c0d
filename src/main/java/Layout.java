/**
 * Base of the full screens (splash, main menu, account form, character creation, game screen).
 * Config calls handleInput, refresh, paint and handleKey on the current screen. Each of these
 * runs through the finer hooks below it, so a screen may override either name:
 * show -> onEnter -> onShow, paint -> drawMenu, refresh -> updateMenu -> refreshLanguage,
 * handleInput -> handleKeys. The base draws and fires the three soft commands.
 */
public class Layout
{
	/**
	 * Size of a button and of a soft-command slot.
	 */
	public static int buttonWidth = 70;
	public static int buttonHeight = 24;
	/**
	 * Inner height of a text field.
	 */
	public static int fieldHeight = 22;
	/**
	 * Height of the bar the soft commands sit in.
	 */
	public static int bottomBarHeight = 26;
	public static int headerHeight = 20;
	public static int ROW_HEIGHT = 26;
	/**
	 * The command slot under a held pointer (0 left, 1 centre, 2 right), -1 for none.
	 */
	public static int focusIndex = -1;

	public MenuButton leftCommand;
	public MenuButton centerCommand;
	public MenuButton rightCommand;

	/**
	 * Left edge of command slot 0, 1 or 2. Wide screens use the same offsets from the centre as
	 * the dialogs (-160, -35, +88).
	 */
	public static int slotX(int slot)
	{
		if (Config.screenWidth >= 320)
			return Config.centerX + (slot == 0 ? -160 : slot == 1 ? -35 : 88);
		if (slot == 0)
			return 1;
		if (slot == 1)
			return Config.centerX - buttonWidth / 2;
		// With screenWidth 240 this gives x 169, so the slot ends 1 pixel from the right edge.
		return Config.screenWidth - buttonWidth - 1;
	}

	/**
	 * True when the pointer was released inside button b: at its own place, or in the bottom slot
	 * UiRenderer drew it in when it has none.
	 */
	public static boolean isTouched(MenuButton b)
	{
		// A button with no place of its own is found by identity in UiRenderer.slotButtons, and
		// its index is its slot.
		if (b != null && (b.x <= 0 || b.y <= 0))
			for (int i = 0; i < UiRenderer.slotButtons.length; i++)
				if (UiRenderer.slotButtons[i] == b)
					return commandTouched(b, i);
		return b != null && Config.pointerReleased && Config.pointerIn(b.x, b.y, b.width, b.height);
	}

	/**
	 * A command is hit at its own place, or in its slot when it has none (as UiRenderer draws it).
	 * Commands without text are not drawn in touch mode, so they cannot be hit.
	 */
	private static boolean commandTouched(MenuButton b, int slot)
	{
		if (!Config.touchScreen || !Config.pointerReleased || b.text == null || b.text.length() == 0)
			return false;
		// This cannot loop back here: isTouched only calls back for buttons with x or y at most 0.
		if (b.x > 0 && b.y > 0)
			return isTouched(b);
		// With screenHeight 320 the slot spans y 297 to 320.
		return Config.pointerIn(slotX(slot), Config.screenHeight - buttonHeight + 1, buttonWidth, buttonHeight);
	}

	public void show()
	{
		onEnter();
	}

	public void onEnter()
	{
		onShow();
	}

	/**
	 * Makes this the current screen. Input from the screen before is dropped.
	 */
	public void onShow()
	{
		Config.currentScreen = this;
		Config.clearKeyStates();
		Config.clearPointerStates();
		focusIndex = -1;
	}

	public void paint(Graphics2 g)
	{
		drawMenu(g);
	}

	/**
	 * The soft-command bar, hidden while a dialog shows its own.
	 */
	public void drawMenu(Graphics2 g)
	{
		if (Config.activeDialog == null)
		{
			// The translation is undone so the bar is drawn in screen coordinates, whatever offset
			// the screen's painting left.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			UiRenderer.drawBottomBar(g);
			UiRenderer.drawCommandButtons(g, leftCommand, centerCommand, rightCommand);
		}
	}

	public void refresh()
	{
		updateMenu();
	}

	public void updateMenu()
	{
		refreshLanguage();
	}

	public void refreshLanguage()
	{
	}

	public void handleInput()
	{
		handleKeys();
	}

	/**
	 * Left soft key, fire and right soft key (or a tap on the command) fire the left, centre and
	 * right commands. While the pointer is held on a slot, focusIndex marks it.
	 */
	public void handleKeys()
	{
		MenuButton fired = null;
		// Only one command fires per call, left first. Its key is cleared so one press fires it
		// once.
		if (leftCommand != null && (Config.keys[12] || commandTouched(leftCommand, 0)))
		{
			Config.keys[12] = false;
			fired = leftCommand;
		}
		else if (centerCommand != null && (Config.keys[5] || commandTouched(centerCommand, 1)))
		{
			Config.keys[5] = false;
			fired = centerCommand;
		}
		else if (rightCommand != null && (Config.keys[13] || commandTouched(rightCommand, 2)))
		{
			Config.keys[13] = false;
			fired = rightCommand;
		}
		focusIndex = -1;
		if (Config.touchScreen && Config.pointerHeld && Config.pointerY > Config.screenHeight - buttonHeight)
		{
			for (int i = 0; i < 3; i++)
				if (Config.pointerIn(slotX(i), Config.screenHeight - buttonHeight + 1, buttonWidth, buttonHeight))
					focusIndex = i;
		}
		if (fired != null)
		{
			// The pointer is cleared so the same release is not taken again. The command fires
			// last because it may switch screens.
			Config.clearPointerStates();
			fired.fire();
		}
	}

	/**
	 * A raw key code, before it is mapped to a slot.
	 */
	public void handleKey(int key)
	{
	}
}
