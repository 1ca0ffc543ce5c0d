/**
 * Tracks the camera's horizontal position for the snow parallax of FallingEffect. Creating it
 * makes it the instance and puts it in Screen.overlays beside the weather effects, so it follows
 * the camera on every update (Screen.entities is emptied on each new map).
 */
public final class Stage extends Screen {
	public static Stage instance;
	public int offsetX;

	public Stage() {
		// Each new Stage becomes the instance and registers itself in overlays.
		instance = this;
		offsetX = Notifier.cameraX;
		overlays.addElement(this);
	}

	/**
	 * Draws nothing; a Stage only tracks the camera.
	 */
	public final void render(Graphics2 g) {
	}

	public final void update() {
		// Copies the camera x on every update so the parallax can follow it.
		offsetX = Notifier.cameraX;
	}
}
