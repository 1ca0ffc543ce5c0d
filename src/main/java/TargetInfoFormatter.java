/**
 * Builds a one-line rate summary for an active HuntSession: money gained per hour and experience
 * per hour as a percentage of the current level's experience value. The result is written into one
 * shared static buffer and reused for up to one second while the inputs stay the same, so callers
 * receive the same object and should not keep it across calls. Any other task type returns null
 * and clears the cache.
 */
public final class TargetInfoFormatter {

    private static long moneyGain;
    private static long expGain;
    private static AutoPlayer cachedTask;
    private static long cachedStartTime;
    private static long cachedLevelExp;
    private static long cacheTime = -1L;

    private static final FastStringBuilder cacheBuffer = new FastStringBuilder(64);

    private TargetInfoFormatter() {
    }

    public static FastStringBuilder getTargetInfo() {
        return buildInfoText(GameConfig.currentTask, System.currentTimeMillis());
    }


    /**
     * Synchronized because the cache fields and the buffer are shared by all callers.
     */
    static synchronized FastStringBuilder buildInfoText(AutoPlayer task, long now) {
        if (!(task instanceof HuntSession)) {

            cachedTask = null;
            cacheTime = -1L;

            return null;
        }

        Player player = Player.local();

        long moneyDelta = (long) player.currency - task.startMoney;
        long expDelta = player.experience - task.startExperience;

        long levelExp = lookupLevelExp(player.level);

        // Reuse the text built during the last second if nothing changed
        if (task == cachedTask && cachedStartTime == task.startTime && moneyGain == moneyDelta && expGain == expDelta && cachedLevelExp == levelExp && cacheTime >= 0L && now >= cacheTime && now - cacheTime < 1000L) {

            return cacheBuffer;
        }

        cachedTask = task;
        cachedStartTime = task.startTime;
        moneyGain = moneyDelta;
        expGain = expDelta;
        cachedLevelExp = levelExp;

        // Elapsed time is 0 when the clock is at or before the start time, and the rate helpers
        // then print "--".
        long elapsedSec = now > cachedStartTime ? (now - cachedStartTime) / 1000L : 0L;

        cacheBuffer
                .reset()
                .append("");
        appendMoneyRate(cacheBuffer, elapsedSec);
        cacheBuffer.append("/h | +Exp: ");

        appendExpRate(cacheBuffer, elapsedSec);
        cacheBuffer.append("");
        cacheTime = now;

        return cacheBuffer;
    }


    private static long lookupLevelExp(int id) {
        long[] expTable = Notifier.expTable;
        // A missing table or a level outside its range gives 0, which makes the experience rate
        // print "--".
        return expTable != null && id >= 0 && id < expTable.length
                ? expTable[id] : 0L;
    }


    private static void appendMoneyRate(FastStringBuilder builder, long seconds) {
        if (seconds <= 0L) {
            builder.append("--");
            return;
        }

        long rate = computeRate(moneyGain, seconds);

        // Shows a tiny but nonzero gain as a bound instead of 0; for example a gain of 1 over 7200
        // seconds gives 3600 / 7200 = 0, so "<1" is printed.
        if (rate == 0L && moneyGain != 0L) {
            builder.append(moneyGain > 0L ? "<1" : ">-1");
            return;
        }

        appendScaled(builder, rate);
    }


    private static void appendExpRate(FastStringBuilder builder, long seconds) {
        if (seconds > 0L && cachedLevelExp > 0L) {
            long expRate = computeRate(expGain, seconds);

            // Falls back to floating point where the multiplication would overflow
            long permille =
                    (expRate <= 922337203685477L && expRate >= -922337203685477L)
                            ? (expRate * 10000L) / cachedLevelExp
                            : (long) ((expRate * 10000.0) / cachedLevelExp);

            if (permille == 0L && expGain != 0L) {
                builder.append(expGain > 0L ? "<0.01" : ">-0.01");
                return;
            }


            long whole = permille / 100L;
            if (whole < 100000L && whole > -100000L) {
                if (permille < 0L) builder.appendChar('-');

                builder.appendLong(whole < 0L ? -whole : whole)
                        .appendChar('.');

                long frac = permille % 100L;
                if (frac < 0L) frac = -frac;

                // Pads a single-digit fraction so that 105 prints as "1.05", not "1.5".
                if (frac < 10L) builder.appendChar('0');

                builder.appendLong(frac);
            } else {

                // Whole-percent values of 100000 or more are printed in the scaled form instead.
                appendScaled(builder, whole);
            }
        } else {
            builder.append("--");
        }
    }


    private static long computeRate(long value, long seconds) {
        if (seconds <= 0L) return 0L;

        // The limit is about Long.MAX_VALUE / 3600, so the multiplication by 3600 stays exact
        // below it. Example: 500 gained over 1800 seconds gives 1000 per hour.
        if (value <= 2562047788015215L && value >= -2562047788015215L) {

            return (value * 3600L) / seconds;
        } else {

            return (long) ((value * 3600.0) / seconds);
        }
    }


    private static void appendScaled(FastStringBuilder builder, long value) {

        // Works on the negative magnitude so that Long.MIN_VALUE is handled too
        long absValue = value > 0L ? -value : value;

        if (absValue > -1000L) {
            builder.appendLong(value);
            return;
        }

        // Divides by 1000 per step, at most five extra times. Example: 1234567 gives -1234 after
        // one division, so the divisor becomes 1000000 and exponent 1; the output is "1", then
        // ".", then the digit 234567 / 100000 = 2, then a character chosen by the exponent.
        long divisor = 1000L;
        int exponent = 0;


        for (; (absValue / divisor) <= -1000L && exponent < 5; ) {
            divisor *= 1000L;
            exponent++;
        }

        if (value < 0L) builder.appendChar('-');


        builder.appendLong(-(absValue / divisor))
                .appendChar('.')
                .appendLong(-(absValue % divisor) / (divisor / 10L))
                .appendChar("".charAt(exponent));
    }
}
