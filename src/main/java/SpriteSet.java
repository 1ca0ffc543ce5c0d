import javax.microedition.lcdui.Image;

/**
 * The images of an animated marker, drawn one frame at a time by AimHelper.
 */
public final class SpriteSet {
	/**
	 * The frames are shown one at a time, in array order.
	 */
	public Image[] frames;
}
