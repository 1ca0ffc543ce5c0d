/**
 * Plain holder of an integer kind and two arrays of Metrics frames.
 */
public final class AnimSet {
    public int kind;
    public Metrics[] normalFrames;
    public Metrics[] altFrames;
}
