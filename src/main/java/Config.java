import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas state shared by every screen: screen metrics, key and pointer state, the current screen
 * with the menu strip and the dialog on top of it, and the dialogs the screens open. The one
 * instance is what GameCanvas drives: it passes paint, update, keys and pointer to the dialog
 * when one is open, else to the current screen. It also handles the canvas-wide commands 8882
 * (close the dialog) and 8885 (exit).
 */
public class Config extends AbstractDrawable implements ResultCallback
{
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	/**
	 * Extra world margin around the view that the weather particles may use.
	 */
	public static int marginX = 20;
	public static int marginY = 20;
	/**
	 * Touch-mode frame decorations: [0] the corner, [1] the top centre piece. May hold nulls.
	 */
	public static Image[] frameCorners = new Image[2];
	public static int cornerWidth;
	public static int cornerHeight;

	/**
	 * Logical key slots: 1..9 the number pad (2, 4, 6, 8 also the arrows), 5 fire, 10 '*',
	 * 11 '#', 12 left soft key, 13 right soft key. keys is set on a press and stays set until
	 * handled; keyHeld is set on a press and cleared on release.
	 */
	public static boolean[] keys = new boolean[16];
	public static boolean[] keyHeld = new boolean[16];
	public static boolean keyDown;
	/**
	 * The last character key pressed, 0 once read.
	 */
	public static int typedChar;

	public static int pointerX;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	/**
	 * Set when the pointer goes down and kept until the release has been handled, so a release
	 * with pointerPressed still set is a tap.
	 */
	public static boolean pointerPressed;
	/**
	 * Set for one update after the pointer goes up.
	 */
	public static boolean pointerReleased;
	/**
	 * True while the pointer is down.
	 */
	public static boolean pointerHeld;
	/**
	 * The last three pointer positions, [0] the newest.
	 */
	public static final Position[] touchTrail = new Position[] { new Position(), new Position(), new Position() };

	public static boolean touchScreen;
	public static int inputMode;
	/**
	 * Key-pad layout: soft-key labels instead of touch buttons.
	 */
	public static boolean compact;
	public static boolean nativeInput;
	public static boolean hasTopBar;
	public static int displayMode;
	public static int currentMode;
	public static int expectedMode;

	/**
	 * Painted frames since start, and the frames painted in the last second.
	 */
	public static int frameCount;
	public static int fps;
	private static int fpsFrames;
	private static long fpsStart;

	public static boolean busy;
	public static boolean optionOff;
	/**
	 * "Optimise" of the display settings: no weather and no tile overlays.
	 */
	public static boolean lowEffects;
	public static boolean showInfo = true;
	public static boolean showMapBottom = true;
	public static boolean hidePrivateChatNotice;
	public static boolean effectLock;
	public static boolean useConnectionOptions;
	public static boolean useDeviceSide;

	public static Layout currentScreen;
	public static Layout mainScreen;
	public static Layout languageScreen;
	public static TitleScreen titleScreen;
	public static EffectController activeDialog;
	/**
	 * The one command strip (NPC menus, chat tabs, the server list).
	 */
	public static ItemStrip activeStrip;
	public static Config screen;
	public static ResultCallback mainHandler;
	public static final UiRenderer messageBox = new UiRenderer();

	private static Dialog messageDialog;
	private static final int[] keyQueue = new int[32];
	private static final boolean[] keyQueueDown = new boolean[32];
	private static int keyQueueSize;
	private static final int[] takenKeys = new int[32];
	private static final boolean[] takenDown = new boolean[32];
	private static boolean pressPending;
	private static boolean releasePending;
	private static Image backgroundImage;

	public Config()
	{
		screen = this;
		mainHandler = this;
		compact = !touchScreen;
		activeStrip = new ItemStrip();
	}

	/**
	 * Counts the frame and paints it now; the drawing itself is done by paint.
	 */
	public final void tickFrame()
	{
		frameCount++;
		fpsFrames++;
		long now = System.currentTimeMillis();
		if (now - fpsStart >= 1000L)
		{
			fps = fpsFrames;
			fpsFrames = 0;
			fpsStart = now;
		}
		GameCanvas c = GameCanvas.getInstance();
		c.repaint();
		c.serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		Graphics2 g2 = new Graphics2(g);
		try
		{
			g2.translate(-g2.getTranslateX(), -g2.getTranslateY());
			g2.setClip(0, 0, screenWidth, screenHeight);
			g2.setColor(0);
			g2.fillRect(0, 0, screenWidth, screenHeight);
			if (currentScreen != null)
				currentScreen.paint(g2);
			if (activeStrip != null && activeStrip.active)
				activeStrip.paint(g2);
			EffectController d = activeDialog;
			if (d != null)
				d.render(g2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * One update: the dialog, else the open strip, else the screen gets the input; then the strip
	 * animates and the screen refreshes. Input left unhandled is dropped at the end.
	 */
	protected void update()
	{
		takeInput();
		try
		{
			EffectController d = activeDialog;
			if (d != null)
				d.update();
			else if (activeStrip != null && activeStrip.active)
				activeStrip.update();
			else if (currentScreen != null)
				currentScreen.handleInput();
			if (activeStrip != null)
				activeStrip.updateScroll();
			if (currentScreen != null)
				currentScreen.refresh();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		advanceInput();
	}

	/**
	 * Key and pointer edges come in on the event thread; they are queued there and taken at the
	 * start of an update, so none is lost between the handling and the clearing at the end.
	 */
	protected void keyPressed(int key)
	{
		queueKey(key, true);
	}

	protected void keyReleased(int key)
	{
		queueKey(key, false);
	}

	private static void queueKey(int key, boolean down)
	{
		synchronized (keyQueue)
		{
			if (keyQueueSize < keyQueue.length)
			{
				keyQueue[keyQueueSize] = key;
				keyQueueDown[keyQueueSize] = down;
				keyQueueSize++;
			}
		}
	}

	private static void takeInput()
	{
		int n;
		int[] codes = takenKeys;
		boolean[] downs = takenDown;
		synchronized (keyQueue)
		{
			n = keyQueueSize;
			System.arraycopy(keyQueue, 0, codes, 0, n);
			System.arraycopy(keyQueueDown, 0, downs, 0, n);
			keyQueueSize = 0;
			if (pressPending)
			{
				// A quick tap is seen held for one update; its release is taken with the next.
				pointerPressed = true;
				pointerHeld = true;
				pressPending = false;
			}
			else if (releasePending)
			{
				pointerReleased = true;
				pointerHeld = false;
				releasePending = false;
			}
		}
		for (int i = 0; i < n; i++)
		{
			if (downs[i])
				pressKey(codes[i]);
			else
				releaseKey(codes[i]);
		}
	}

	private static void pressKey(int key)
	{
		keyDown = true;
		EffectController d = activeDialog;
		if (d != null)
		{
			// The dialog maps the keys it uses; digits stay with its input fields.
			d.onKeyCode(key);
			return;
		}
		int slot = keySlot(key);
		if (slot >= 0)
		{
			keys[slot] = true;
			keyHeld[slot] = true;
		}
		if (key > 0)
			typedChar = key;
		if (currentScreen != null)
			currentScreen.handleKey(key);
	}

	private static void releaseKey(int key)
	{
		keyDown = false;
		int slot = keySlot(key);
		if (slot >= 0)
			keyHeld[slot] = false;
	}

	protected void pointerPressed(int x, int y)
	{
		pointerX = pointerStartX = x;
		pointerY = pointerStartY = y;
		synchronized (touchTrail)
		{
			for (int i = 0; i < touchTrail.length; i++)
			{
				touchTrail[i].x = x;
				touchTrail[i].y = y;
			}
		}
		synchronized (keyQueue)
		{
			pointerHeld = true;
			pressPending = true;
		}
	}

	protected void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		synchronized (touchTrail)
		{
			for (int i = touchTrail.length - 1; i > 0; i--)
			{
				touchTrail[i].x = touchTrail[i - 1].x;
				touchTrail[i].y = touchTrail[i - 1].y;
			}
			touchTrail[0].x = x;
			touchTrail[0].y = y;
		}
		pointerHeld = true;
	}

	protected void pointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		synchronized (keyQueue)
		{
			pointerHeld = false;
			releasePending = true;
		}
	}

	/**
	 * 8882 closes the dialog, 8885 exits; other commands go to the game screen.
	 */
	public void onResult(int code, Object result)
	{
		if (code == 8882)
		{
			closeDialog();
		}
		else if (code == 8885)
		{
			GameMidlet.instance.destroyApp(true);
			GameMidlet.instance.notifyDestroyed();
		}
		else
		{
			Notifier.getInstance().performCommand(code, result);
		}
	}

	/**
	 * Back to the main menu with nothing open on top.
	 */
	public final void showLogin()
	{
		reset();
		mainScreen.show();
	}

	/**
	 * Brings the screen back in line with the expected mode and enters the current screen again.
	 */
	public final void refresh()
	{
		currentMode = expectedMode;
		reset();
		if (currentScreen != null)
			currentScreen.onEnter();
	}

	/**
	 * Raw key code to logical slot, -1 if unused. Two codes map to some slots (-38/-1 up, -39/-2
	 * down, -21/-6 left soft, -22/-7 right soft, -5/10 fire), as in EffectController.onKeyCode.
	 */
	private static int keySlot(int key)
	{
		if (key >= 49 && key <= 57)
			return key - 48;
		switch (key)
		{
		case -1:
		case -38:
			return 2;
		case -2:
		case -39:
			return 8;
		case -3:
			return 4;
		case -4:
			return 6;
		case -5:
		case 10:
			return 5;
		case -6:
		case -21:
			return 12;
		case -7:
		case -22:
			return 13;
		case 42:
			return 10;
		case 35:
			return 11;
		}
		return -1;
	}

	public static boolean pointerIn(int x, int y, int w, int h)
	{
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	/**
	 * A world point inside the camera view.
	 */
	public static boolean isOnScreen(int x, int y)
	{
		return x >= Notifier.cameraX && x <= Notifier.cameraX + screenWidth && y >= Notifier.cameraY && y <= Notifier.cameraY + screenHeight;
	}

	public static void clearKeys()
	{
		for (int i = 0; i < keys.length; i++)
			keys[i] = false;
	}

	public static void clearKeyStates()
	{
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = false;
			keyHeld[i] = false;
		}
	}

	public static void clearPointerStates()
	{
		pointerPressed = false;
		pointerReleased = false;
	}

	public static void clearTypedChar()
	{
		typedChar = 0;
	}

	/**
	 * Ends the input of this update: presses and typed characters are dropped, and a finished
	 * touch is cleared. Held keys and a held pointer carry on, and so does the press of a touch
	 * whose release is still to come.
	 */
	public static void advanceInput()
	{
		clearKeys();
		clearTypedChar();
		synchronized (keyQueue)
		{
			if (pointerReleased || !pointerHeld && !releasePending)
				pointerPressed = false;
			pointerReleased = false;
		}
	}

	private static Dialog getDialog()
	{
		if (messageDialog == null)
			messageDialog = new Dialog();
		messageDialog.closeTimer = 0;
		return messageDialog;
	}

	public static void closeDialog()
	{
		activeDialog = null;
	}

	public static void onCloseTimeout()
	{
		closeDialog();
	}

	public static void showMessage(String text)
	{
		showMessage(text, 8882, null);
	}

	/**
	 * A message with one button; the button sends cmd and data to mainHandler.
	 */
	public static void showMessage(String text, int cmd, Object data)
	{
		Dialog d = getDialog();
		d.setContent(text, null, new MenuButton(Strings.okLabel, mainHandler, cmd, data), null);
		d.dialogReady = true;
		activeDialog = d;
	}

	/**
	 * A question with the left and right buttons.
	 */
	public static void showDialog(String text, MenuButton left, MenuButton right)
	{
		Dialog d = getDialog();
		d.setContent(text, left, null, right);
		d.dialogReady = true;
		activeDialog = d;
	}

	/**
	 * A message without buttons that closes itself after about 2 seconds of updates.
	 */
	public static void showNotice(String text)
	{
		Dialog d = getDialog();
		d.setContent(text, null, null, null);
		d.closeTimer = 40;
		d.dialogReady = true;
		activeDialog = d;
	}

	/**
	 * The wait message with the spinner; it stays until a reply closes or replaces it.
	 */
	public static void showLoading()
	{
		Dialog d = getDialog();
		d.show();
		d.highlighted = true;
	}

	/**
	 * A spinner of eight dots around (x, y); the lit dot turns with the frame count. dark draws
	 * it for a light background.
	 */
	public static void drawLoadingIndicator(int x, int y, Graphics2 g, boolean dark)
	{
		int lit = frameCount % 8;
		for (int i = 0; i < 8; i++)
		{
			int dx = SPIN_X[i];
			int dy = SPIN_Y[i];
			if (i == lit)
				g.setColor(dark ? 0x000000 : 0xFFFFFF);
			else
				g.setColor(dark ? 0x888888 : 0x808080);
			g.fillRect(x + dx - 1, y + dy - 1, 3, 3);
		}
	}

	private static final int[] SPIN_X = { 0, 4, 6, 4, 0, -4, -6, -4 };
	private static final int[] SPIN_Y = { -6, -4, 0, 4, 6, 4, 0, -4 };

	/**
	 * Background image number n ("/bg/n.png"); null when there is no such image.
	 */
	public static void setBackground(int n)
	{
		backgroundImage = ImageCache.loadImage("/bg/" + n + ".png");
	}

	/**
	 * The background scrolls sideways with Notifier.scrollX, a third as fast, repeated across
	 * the width along the bottom. Without an image a plain dark fill is drawn.
	 */
	public static void drawBackground(Graphics2 g)
	{
		Image img = backgroundImage;
		if (img == null)
		{
			g.setColor(0x1A0A00);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		int w = Graphics2.getImageWidth(img);
		int h = Graphics2.getImageHeight(img);
		if (w <= 0)
			return;
		int x = -((Notifier.scrollX / 3) % w);
		int y = screenHeight - h;
		for (; x < screenWidth; x += w)
			g.drawImage(img, x, y, 0);
	}

	/**
	 * Starts a full-screen paint: screen coordinates, full clip, the background.
	 */
	public static void beginPaint(Graphics2 g)
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackground(g);
	}

	public static void repaintAll()
	{
		GameCanvas.getInstance().repaint();
	}

	/**
	 * Reads the screen size again from the canvas (it is final once full-screen mode is on).
	 */
	public static void resetDisplay()
	{
		GameCanvas c = GameCanvas.getInstance();
		screenWidth = c.getScaledWidth();
		screenHeight = c.getScaledHeight();
		centerX = screenWidth / 2;
	}

	/**
	 * Closes the strip and the dialog and drops all input.
	 */
	public static void reset()
	{
		if (activeStrip != null)
			activeStrip.reset();
		closeDialog();
		clearKeyStates();
		clearPointerStates();
		pointerHeld = false;
		keyDown = false;
		clearTypedChar();
	}

	/**
	 * Before a login is sent: nothing left open, and the login counts as under way.
	 */
	public static void prepareLogin()
	{
		reset();
		busy = true;
	}

	public static void openConnection()
	{
		GameConnection.getInstance().connect(GameMidlet.host, GameMidlet.port);
	}
}
