/**
 * Short-lived sprite animation kept in the shared entities list and advanced one frame per update.
 * An effect either stays at a fixed point or follows a Player on each render. It ends either at a
 * deadline or after a number of full passes through its frames. Effects whose definition version
 * is 120 release Config.effectLock when they are removed. An effect attached to a player other
 * than the local one is also dropped, checked every 11 frames, once that player is missing from
 * Notifier.players.
 */
public final class VisualEffect extends Screen {

	private FrameSet effectDef;
	private int frameIndex;
	private int posX;
	private int posY;
	/**
	 * A value of 1 draws the frames as they are; any other value multiplies each frame's x offset
	 * by it and draws the sprite with transform 2.
	 */
	private int flipMode = 1;
	private Player attachedTarget;

	/**
	 * Passes remaining; 0 or 1 both give a single pass, because the count is decremented before it
	 * is checked.
	 */
	private short loopsLeft = 0;

	/**
	 * A nonzero value makes the effect time-based; it then loops its frames until this time has
	 * passed and ignores loopsLeft.
	 */
	private long expireTime = 0L;

	public static void spawnEffect(int effectIndex, int x, int y, int loops) {

		VisualEffect effect;
		(effect = new VisualEffect()).effectDef = Notifier.effectSets[effectIndex];
		effect.posX = x;
		effect.posY = y;
		effect.loopsLeft = (short)loops;
		entities.addElement(effect);
	}

	public static void spawnFlippedEffect(int effectIndex, int x, int y, int loops, byte flip) {

		VisualEffect effect;
		(effect = new VisualEffect()).effectDef = Notifier.effectSets[effectIndex];
		effect.posX = x;
		effect.posY = y;
		effect.loopsLeft = (short)loops;
		effect.flipMode = flip;
		entities.addElement(effect);
	}

	public static void spawnAttachedEffect(int effectIndex, Player target, int loops) {

		VisualEffect effect;
		(effect = new VisualEffect()).effectDef = Notifier.effectSets[effectIndex];
		effect.attachedTarget = target;
		effect.loopsLeft = (short)loops;
		entities.addElement(effect);
	}

	public static void spawnTimedEffect(int effectIndex, Player target, int seconds) {

		VisualEffect effect;
		(effect = new VisualEffect()).effectDef = Notifier.effectSets[effectIndex];
		effect.attachedTarget = target;
		effect.expireTime = System.currentTimeMillis() + seconds * 1000;
		entities.addElement(effect);
	}

	public boolean isSpecialEffect() {

		// True only for definition versions 32, 85 or 91.
		return this.effectDef != null && (this.effectDef.version == 32 || this.effectDef.version == 85 || this.effectDef.version == 91);
	}

	public final void render(Graphics2 graphics) {

		// Attached effects copy the target's position every frame, so they move along with it.
		if (this.attachedTarget != null) {
			this.posX = this.attachedTarget.x;
			this.posY = this.attachedTarget.y;
		}
		int drawX = this.posX + this.effectDef.parts[this.frameIndex].offsetX * this.flipMode;
		int drawY = this.posY + this.effectDef.parts[this.frameIndex].offsetY;

		// Drawing is skipped when the offset point is off screen, but the animation still advances
		// in update.
		if (Config.isOnScreen(drawX, drawY)) {

			Draw.drawSprite(graphics, this.effectDef.parts[this.frameIndex].imageId, drawX, drawY, this.flipMode == 1 ? 0 : 2, 3);
		}
	}

	public final void update() {

		if (this.expireTime != 0L) {

			this.frameIndex++;

			if (this.frameIndex >= this.effectDef.parts.length) {
				this.frameIndex = 0;
			}

			if (System.currentTimeMillis() - this.expireTime > 0L) {

				if (this.effectDef.version == 120) {
					Config.effectLock = false;
				}
				entities.removeElement(this);
			}
		} else {

			this.frameIndex++;

			if (this.frameIndex >= this.effectDef.parts.length) {
				this.loopsLeft = (short)(this.loopsLeft - 1);

				if (this.loopsLeft <= 0) {

					if (this.effectDef.version == 120) {
						Config.effectLock = false;
					}
					entities.removeElement(this);
				} else {

					this.frameIndex = 0;
				}
			}
		}

		// Every 11th frame, an effect attached to a non-local player that is no longer in the
		// player list is removed, so it does not stay on screen after that player is gone.
		if (Config.frameCount % 11 == 0 && this.attachedTarget != null && this.attachedTarget != Player.local() && !Notifier.players.contains(this.attachedTarget)) {
			entities.removeElement(this);
		}
	}

}
