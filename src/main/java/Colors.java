/**
 * Shared drawing values. ARROW_COLOR and iconTint are passed where an anchor goes, so they hold
 * an anchor: centred on both axes.
 */
public final class Colors {
	public static int ARROW_COLOR = 1 | 2;
	public static int iconTint = 1 | 2;
	public static int[] palette;
}
