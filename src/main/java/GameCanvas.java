/*
 * Hosts the current screen on a full-screen canvas and drives it from run(). That loop calls
 * update at GameConfig's interval and, for Config screens, tickFrame at the configured fps,
 * sleeping at most 20 ms between checks. Key and pointer events are handed to the screen, and
 * pointer coordinates are divided by the scale chosen in the constructor. While scaleDisabled is
 * true, scale stays 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;
	public AbstractDrawable screen;
	private int scale = 1;
	private int scaledWidth;
	private int scaledHeight;
	private static boolean scaleDisabled = true;
	public static boolean running;

	public GameCanvas() {
		this.setFullScreenMode(true);
		Graphics2.scale = 1;
		if(scaleDisabled) 
			return;
		// Above 2,073,600 pixels (1920x1080) the scale is 4, above 153,600 (320x480) it is 3; each
		// scaled size keeps 2 extra pixels.
		if (this.getWidth() * this.getHeight() > 2073600) {
			scale = 4;
			Graphics2.scale = 4;
			scaledWidth = this.getWidth() / scale + 2;
			scaledHeight = this.getHeight() / scale + 2;
		} else if (this.getWidth() * this.getHeight() > 153600) {
			scale = 3;
			Graphics2.scale = 3;
			scaledWidth = this.getWidth() / scale + 2;
			scaledHeight = this.getHeight() / scale + 2;
		} else {
			scale = 1;
			Graphics2.scale = 1;
		}
	}

	public static GameCanvas getInstance()
	{
		if(instance == null)
			instance = new GameCanvas();
		return instance;
	}

	public final void run()
	{
		try
		{
			Thread.sleep(10L);
		}
		catch (InterruptedException ex) {
			// do nothing
		}
		long nextUpdateTime = 0L;
		long nextPaintTime = 0L;
		int lastFps = -1;
		int fracAccum = 0;
		int baseIntervalMs;
		long now;
		long target;
		long waitTime;
		running = true;
		while (running) {
			try {
				// Read once into a local so a concurrent setScreen can't swap the screen
				// mid-iteration.
				AbstractDrawable s = screen;
				if(s == null) {
					Thread.sleep(20);
					continue;
				}
				now = System.currentTimeMillis();
				baseIntervalMs = GameConfig.getUpdateInterval();
				if(now >= nextUpdateTime) {
					nextUpdateTime = now + baseIntervalMs;
					s.update();
					now = System.currentTimeMillis();
				}
				final int fps = GameConfig.getFps();
				// A changed fps clears the remainder carry and schedules a paint immediately.
				if(fps != lastFps) {
					fracAccum = 0;
					nextPaintTime = now;
					lastFps = fps;
				}
				boolean gameScreen = s instanceof Config;
				if(gameScreen && now >= nextPaintTime) {
					((Config)s).tickFrame();
					now = System.currentTimeMillis();
					// The paint interval is 1000 / fps with the remainder carried; at 30 fps the
					// carry grows by 10, so intervals run 33, 33, 34.
					baseIntervalMs = (int)(1000L / lastFps);
					fracAccum += 1000 % lastFps;
					if(fracAccum >= lastFps) {
						baseIntervalMs += fracAccum / lastFps;
						fracAccum %= lastFps;
					}
					nextPaintTime += baseIntervalMs;
					// If painting fell behind, the schedule restarts from now instead of bursting
					// to catch up.
					if(nextPaintTime <= now) {
						nextPaintTime = now + baseIntervalMs;
						fracAccum = 0;
					}
				}
				target = nextUpdateTime;
				if(gameScreen && nextPaintTime < target)
					target = nextPaintTime;
				// Waits until the nearer of the next update and next paint, capped at 20 ms; a
				// wait under 2 ms yields instead.
				if((waitTime = target - now) > 20L)
					waitTime = 20L;
				if(waitTime > 1L) {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException ex) {
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				// An exception in one iteration is logged after a 25 ms pause and the loop carries
				// on.
				try {
					Thread.sleep(25);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				e.printStackTrace();
			}
		}
	}

	public final void setScreen(AbstractDrawable s)
	{
		screen = s;
	}

	protected final void paint(Graphics g)
	{
		screen.paint(g);
	}

	protected final void keyPressed(int keyCode)
	{
		// Any input lifts the idle fps cap of auto.
		Throttle.resetTimer();
		screen.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		screen.keyReleased(keyCode);
	}

	protected final void pointerDragged(int x, int y) {
		// Divides by scale so the screen gets coordinates in its logical size.
		int newX = x / scale;
		int newY = y / scale;
		screen.pointerDragged(newX, newY);
	}

	protected final void pointerPressed(int x, int y) {
		Throttle.resetTimer();
		int newX = x / scale;
		int newY = y / scale;
		screen.pointerPressed(newX, newY);
	}

	protected final void pointerReleased(int x, int y) {
		int newX = x / scale;
		int newY = y / scale;
		screen.pointerReleased(newX, newY);
	}

	public final int getScaledHeight() {
		// At scale 1 this is the real height; otherwise it is the size computed in the
		// constructor.
		return scale == 1 ? getHeight() : scaledHeight;
	}

	public final int getScaledWidth() {
		return scale == 1 ? getWidth() : scaledWidth;
	}

}
