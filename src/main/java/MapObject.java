public final class MapObject {

	public int x;

	public int y;

	public int value;

	public byte flag;

	public int id;

	public static Monster targetRef;

	/**
	 * Visible only inside the camera rectangle plus 30 pixels below it, and never while targetRef
	 * is in state 8.
	 */
	public final boolean isOnScreen() {
		if (x < Notifier.cameraX)
			return false;
		if (x > Notifier.cameraX + Notifier.viewWidth)
			return false;
		if (y < Notifier.cameraY)
			return false;
		if (y > Notifier.cameraY + Notifier.viewHeight + 30)
			return false;
		if (targetRef != null && targetRef.state == 8)
			return false;
		else
			return true;
	}

	/**
	 * The last monster with kind 202 becomes the shared targetRef. If there is none, the earlier
	 * value stays.
	 */
	public MapObject(int x, int y) {
		value = 0;
		flag = 0;
		this.x = x;
		this.y = y;
		for (int i = 0; i < Notifier.monsters.size(); i++) {
			Monster monster;
			if ((monster = (Monster) Notifier.monsters.elementAt(i)).kind == 202)
				targetRef = monster;
		}

	}
}
