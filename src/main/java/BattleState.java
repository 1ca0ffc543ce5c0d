/**
 * Holds battle data arrays and records its start time at construction, with elapsed set to zero.
 */
public final class BattleState
{
  public Rect[] units;
  public long startTime;
  public long elapsed;
  public short[] levels;
  public SpriteData[] items;

  public BattleState()
  {
    this.elapsed = 0L;
    this.startTime = System.currentTimeMillis();
  }
}
