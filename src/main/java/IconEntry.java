/*
 * Holder for one effect icon with its load and access times.
 */
import javax.microedition.lcdui.Image;

public final class IconEntry {
	public volatile Image image;
	public long loadedAtSec;
	public long lastAccessMs;
	public volatile boolean loading;
	public int version;
}
