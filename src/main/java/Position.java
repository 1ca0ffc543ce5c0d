/**
 * Plain holder for a point with a level, flags, a frame and a slot that defaults to -1.
 */
public final class Position
{
  public int x;
  public int y;
  public byte level;
  public byte flags = 0;
  public int frame;
  public short slot = -1;

  public Position(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public Position(int x, int y, int level)
  {
    this.x = x;
    this.y = y;
    // The level is narrowed to a byte, so a value of 200 is stored as -56.
    this.level = (byte)level;
  }

  public Position() {
  }
}
