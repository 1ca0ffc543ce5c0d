/*
 * Gates a once-per-day action behind a start minute of the day, comparing days as integer keys.
 * tryFire marks a day pending when the gate is enabled, the day is not blocked and the start has
 * passed. It fires unless held back, then blocks that day so it cannot fire again. Every state
 * change is synchronized on the gate.
 */
import java.util.Calendar;

public final class TimeWindowGate {
    private boolean enabled;
    private int windowStart;
    private int blockedKey = -1;
    private int pendingKey = -1;

    public static boolean isValidTime(int hour, int minute) {
        return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
    }

    public static int toDateKey(Calendar calendar) {
        // Calendar months are zero-based, hence the +1; the key reads as year, two-digit month,
        // two-digit day.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public synchronized void setWindow(boolean enabled, int hour, int minute) {
        this.enabled = enabled && isValidTime(hour, minute);
        // Minutes since midnight; for example, 7:30 gives 450.
        int newWindowStart = hour * 60 + minute;
        // Disabling the gate or moving its start drops any pending day, so that day must qualify
        // again.
        if (!this.enabled || this.windowStart != newWindowStart)
            pendingKey = -1;
        this.windowStart = newWindowStart;
    }

    public synchronized boolean canFire(int dateKey, int nowMinutes) {
        return enabled && blockedKey != dateKey && nowMinutes >= windowStart;
    }

    public synchronized boolean tryFire(int dateKey, int nowMinutes, boolean heldBack) {
        if (pendingKey != dateKey)
            pendingKey = -1;
        if (canFire(dateKey, nowMinutes))
            pendingKey = dateKey;
        if (!enabled || pendingKey != dateKey || heldBack)
            return false;
        blockKey(dateKey);
        return true;
    }

    public synchronized void blockKey(int dateKey) {
        blockedKey = dateKey;
        pendingKey = -1;
    }

    public synchronized void resetBlockKey(int dateKey) {
        blockedKey = dateKey;
        pendingKey = -1;
    }

    public synchronized boolean isPendingKey(int dateKey) {
        return enabled && pendingKey == dateKey;
    }
}
