/**
 * Plain holder of integer id, corner, size, offset, anchor and origin values, with no behavior of
 * its own; other code fills and reads the fields.
 */
public final class Metrics {
    public       int id;
    public       int x1;
    public       int y1;
    public       int x2;
    public       int y2;
    public       int w;
    public       int h;
    public       int offsetX;
    public       int offsetY;
    public       int anchorX;
    public       int anchorY;
    public       int originX;
    public       int originY;
}
