/**
 * Caps a speed at 8 when autoRunning is set, busyOrBlocked is not, and 1500 ms have passed since
 * resetTimer; an earlier nowTime restarts the wait.
 */
final class Throttle {
	private static volatile long lastTickTime;

	private Throttle() {
	}

	static void resetTimer() {
		lastTickTime = System.currentTimeMillis();
	}

	static int clampSpeed(int rawSpeed, boolean autoRunning, boolean busyOrBlocked, long nowTime) {
		if (nowTime < lastTickTime) {
			lastTickTime = nowTime;
		}

		if (autoRunning && !busyOrBlocked && nowTime - lastTickTime >= 1500L) {
			return Math.min(rawSpeed, 8);
		}

		return rawSpeed;
	}
}
