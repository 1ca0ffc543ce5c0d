/*
 * Abstract base for a screen element: subclasses paint to a Graphics, advance per frame, and
 * handle key and pointer input.
 */
import javax.microedition.lcdui.Graphics;

public abstract class AbstractDrawable {
	protected abstract void paint(Graphics g);

	protected abstract void update();

	protected abstract void keyPressed(int key);

	protected abstract void keyReleased(int key);

	protected abstract void pointerPressed(int x, int y);

	protected abstract void pointerDragged(int x, int y);

	protected abstract void pointerReleased(int x, int y);
}
