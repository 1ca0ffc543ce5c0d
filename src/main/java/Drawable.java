/*
 * Interface for a screen or panel that can be shown, hidden and reset, paints itself, takes key
 * and pointer input, and reports titles, counts and state.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
	void setIndex(int index);

	void show();

	boolean isActive();

	void hide();

	void reset();

	void paint(Graphics g);

	void keyPressed(int key);

	void keyReleased(int key);

	void pointerDragged(int x, int y);

	void pointerPressed(int x, int y);

	void pointerReleased(int x, int y);

	String getTitle();

	String getSubtitle();

	int getCount();

	boolean isVisible();

	boolean isEnabled();
}
