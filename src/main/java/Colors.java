/**
 * Shared drawing values. ARROW_ANCHOR and iconAnchor are the anchors of the arrow and icon
 * sprites: centred on both axes.
 */
public final class Colors {
	public static int ARROW_ANCHOR = 1 | 2;
	public static int iconAnchor = 1 | 2;
	public static int[] palette;
}
