/**
 * Frame built from an index into the static sprites table, which must be filled before any frame
 * is constructed.
 */
public final class SpriteFrame
{
  public short angle;
  public static ItemInfo[] sprites;
  public int startSec;
  public int seconds;
  public ItemInfo sprite;

  public SpriteFrame(byte index, int startSec, int milliseconds, short angle)
  {
    this.sprite = sprites[index];
    this.startSec = startSec;
    // Milliseconds become whole seconds by integer division, so 1999 gives 1.
    this.seconds = (milliseconds / 1000);
    this.angle = angle;
  }
  
}
