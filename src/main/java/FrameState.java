/**
 * Shared mutable statics with no locking of their own.
 */
public final class FrameState {
    public static int frameCounter;
    public static long lastTimestamp;
    public static boolean paused;
}
