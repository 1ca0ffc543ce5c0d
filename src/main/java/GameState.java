/**
 * Game-wide input state: ticks since the last key or touch, and whether the hint overlay is hidden.
 */
public final class GameState {
    /**
     * Plain static fields without locking, shared by every thread as they are.
     */
    public static int idleTicks;
    public static boolean overlayHidden;
}
