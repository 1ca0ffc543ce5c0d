/**
 * Base for screens that render and update, with four shared static vectors that every subclass
 * sees.
 */
public abstract class Screen
{
	public static SyncVector entities = new SyncVector();
	public static SyncVector effects = new SyncVector();
	public static SyncVector hudItems = new SyncVector();
	public static SyncVector overlays = new SyncVector();
  public abstract void render(Graphics2 graphics);
  public abstract void update();
}
