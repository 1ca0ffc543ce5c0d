/**
 * Moves an aim marker toward the owner's current target and draws it turned toward that target.
 * Each update call aims at the primary target, or at the secondary target if there is no primary.
 * The aim point is a quarter of the target's height above its y. The marker eases toward that
 * point in fixed-point steps. The aim ends when the marker enters a box around the aim point or
 * when pending runs out. Ending the aim means reset clears all motion state, ends the aim on the
 * owner and resumes any queued attack. draw uses the state that update leaves.
 */
public final class AimHelper {

	/**
	 * Countdown in update calls. update resets the aim whenever this reads zero after its
	 * decrement, so it must be set above zero for the aim to last more than one call.
	 */
	public int pending = 0;
	public int drawX;
	public int drawY;
	private int targetX;
	private int targetY;
	private int deltaX;
	private int deltaY;
	private int velocityX;
	private int velocityY;
	private Player owner;
	private SpriteSet sprites = null;
	/**
	 * Indexed by band in draw, so only the first 17 entries are reached; each gives sprite frame
	 * 0, 1 or 2.
	 */
	private static byte[] frameCycle = {0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0};
	private static int[] angleBounds = {
			0, 15, 37, 52, 75, 105,
			127, 142, 165, 195,
			217, 232, 255, 285,
			307, 322, 345, 370
		};
	private static int[] angleTransforms = {
			0, 0, 0, 7, 6, 6,
			6, 2, 2, 3,
			3, 4, 5, 5,
			5, 1
		};

	public AimHelper(Player o, SpriteSet s) {
		owner = o;
		sprites = s;
	}

	public final void update() {
		if (owner.primaryTarget == null && owner.secondaryTarget == null) {
			reset();
			return;
		}
		if (owner.primaryTarget != null) {
			targetX = owner.primaryTarget.x;
			targetY = owner.primaryTarget.y - owner.primaryTarget.height / 4;
		} else if (owner.secondaryTarget != null) {
			targetX = owner.secondaryTarget.x;
			targetY = owner.secondaryTarget.y - owner.secondaryTarget.height / 4;
		}
		int dx = targetX - drawX;
		int dy = targetY - drawY;
		int speed = 4;
		// The shift follows the distance on both axes: 2 under 30 px, 3 under 60.
		int distance = MathUtil.abs(dx) + MathUtil.abs(dy);
		if (distance < 30) {
			speed = 2;
		} else if (distance < 60) {
			speed = 3;
		}
		if (drawX != targetX) {
			// A gap of 1 to 4 px snaps the marker onto the target instead of easing.
			if (dx > 0 && dx < 5) {
				drawX = targetX;
			} else if (dx < 0 && dx > -5) {
				drawX = targetX;
			} else {
				// fixed-point easing: the low 4 bits carry the remainder to the next step
				deltaX = targetX - drawX << 2;
				velocityX += deltaX;
				// Because the gap was scaled by 4, speed 4 moves a quarter of it: dx = 100 gives
				// velocityX 400 and a 25 px step. Speed 3 moves half the gap and speed 2 moves all
				// of it.
				drawX += velocityX >> speed;
				velocityX &= 15;
			}
		}
		if (drawY != targetY) {
			if (dy > 0 && dy < 5) {
				drawY = targetY;
			} else if (dy < 0 && dy > -5) {
				drawY = targetY;
			} else {
				deltaY = targetY - drawY << 2;
				velocityY += deltaY;
				drawY += velocityY >> speed;
				velocityY &= 15;
			}
		}
		// The arrival box extends a quarter of the target's width and height on each side of the
		// aim point.
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		if (owner.primaryTarget != null) {
			left = targetX - owner.primaryTarget.width / 4;
			right = targetX + owner.primaryTarget.width / 4;
			top = targetY - owner.primaryTarget.height / 4;
			bottom = targetY + owner.primaryTarget.height / 4;
		} else if (owner.secondaryTarget != null) {
			left = targetX - owner.secondaryTarget.width / 4;
			right = targetX + owner.secondaryTarget.width / 4;
			top = targetY - owner.secondaryTarget.height / 4;
			bottom = targetY + owner.secondaryTarget.height / 4;
		}
		if (pending > 0) {
			pending--;
		}
		// && binds tighter than ||, so the aim ends on timeout or on arrival inside the box.
		if (pending == 0 || drawX >= left && drawX <= right && drawY >= top && drawY <= bottom) {
			reset();
		}
	}

	/**
	 * Zeroing drawX and drawY makes the next aim ease in from the origin.
	 */
	private void reset() {
		owner.aim = null;
		velocityY = 0;
		velocityX = 0;
		deltaY = 0;
		deltaX = 0;
		targetY = 0;
		targetX = 0;
		drawY = 0;
		drawX = 0;
		owner.endAim();
		if (owner.attackQueued) {
			owner.resumeAttack();
		}
	}

	public final void draw(Graphics2 g) {
		// The y difference is negated so that a target above the marker gives a positive vertical
		// component.
		int degree = MathUtil.atan2Angle(targetX - drawX, -(targetY - drawY));
		int band = 0;
		for (int i = 0; i < angleBounds.length - 1; i++) {
			if (degree >= angleBounds[i] && degree <= angleBounds[i + 1]) {
				// angleBounds yields ranges 0 to 16, but angleTransforms has only 16 entries. The last
				// range, 345 to 370, wraps onto the frame of 0 to 15. Bounds are inclusive, so an
				// angle on a boundary takes the lower range.
				band = i >= 16 ? 0 : i;
				break;
			}
		}
		Draw.drawImageTransformed(g, sprites.frames[frameCycle[band]], drawX, drawY, angleTransforms[band], 3);
	}
}
