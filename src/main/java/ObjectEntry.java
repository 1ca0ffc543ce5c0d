/**
 * Links a monster or player to a frame set; getHeight reads the part at index.
 */
public final class ObjectEntry {

	public int index;

	public Monster monster;

	public Player player;

	public FrameSet frameSet;

	public boolean visible;

	public final int getHeight() {
		return frameSet.parts[index].height;
	}
}
