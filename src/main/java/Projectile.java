/**
 * Moves a projectile one frame per update. In state 0 or below, or 4 and above, it homes on the
 * first player in Notifier.players, or the local player when that list is empty: it moves by its
 * last velocity, increments steps, and recomputes dx and dy from the angle to the target's
 * mid-height and the step count, removing itself once inside the target's half-size box or at once
 * when there is no player. In states 1 to 3 it falls, gaining 2 of dy per frame with dx eased
 * toward 2 either way, and when dy reaches 6 it turns to homing (state 2 to 0, others to 4) from
 * step 11. frame counts 0 to 3 and wraps.
 */
public final class Projectile {
    private int x;
    private int y;
    private int dx;
    private int dy;
    private int frame;
    private int targetX;
    private int targetY;
    private int steps;
    private int state;
    private static int[] frameOrder = new int[] {
            4, 1, 4
    };

    public final void update()
    {
        if ((state <= 0) || (state >= 4)) {
            Player mainPlayer = (Notifier.players.size() > 0) ? (Player)Notifier.players.elementAt(0) : Player.local();
            if (mainPlayer == null) {
            	Notifier.projectiles.removeElement(this);
                return;
            }
            targetX = mainPlayer.x;
            targetY = mainPlayer.y - mainPlayer.halfHeight();
            x += dx;
            y += dy;
            steps++;
            dx = MathUtil.cosScaled(MathUtil.atan2Angle(targetX - x, targetY - y), steps);
            dy = MathUtil.sinScaled(MathUtil.atan2Angle(targetX - x, targetY - y), steps);
            frame ++;
            if (frame == frameOrder[0]) {
                frame = 0;
            }
            if ((x < targetX + mainPlayer.halfWidth()) && (x > targetX - mainPlayer.halfWidth()) && (y < targetY + mainPlayer.halfHeight()) && (y > targetY - mainPlayer.halfHeight())) {
            	Notifier.projectiles.removeElement(this);
            }
        } else {
            x += dx;
            y += dy;
            dy += 2;
            if (dx < -2) {
                dx ++;
            }
            if (dx > 2) {
                dx --;
            }
            if (dy == 6) {
                if (state == 2) {
                    state = 0;
                } else {
                    state = 4;
                }
                steps = 11;
                dx = MathUtil.cosScaled(MathUtil.atan2Angle(targetX - x, targetY - y), steps);
                dy = MathUtil.sinScaled(MathUtil.atan2Angle(targetX - x, targetY - y), steps);
            }
        }
    }
}
