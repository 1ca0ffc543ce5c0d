public final class TargetInfoFormatter {

    private static long distanceX;
    private static long distanceY;
    private static AutoPlayer cachedTarget;
    private static long lastTargetId;
    private static long lastFactor;
    private static long cacheTime = -1L;

    private static final FastStringBuilder cacheBuffer = new FastStringBuilder(64);

    private TargetInfoFormatter() {
    }

    public static FastStringBuilder getTargetInfo() {
        return buildInfoText(GameConfig.currentTask, System.currentTimeMillis());
    }


    static synchronized FastStringBuilder buildInfoText(AutoPlayer auto, long now) {
        if (!(auto instanceof HuntSession)) {

            cachedTarget = null;
            cacheTime = -1L;

            return null;
        }

        Player player = Player.local();

        long deltaX = (long) player.currency - auto.startMoney;
        long deltaY = player.experience - auto.startExperience;

        long factor = lookupFactor(player.level);

        // Reuse the text built during the last second if nothing changed
        if (auto == cachedTarget && lastTargetId == auto.startTime && distanceX == deltaX && distanceY == deltaY && lastFactor == factor && cacheTime >= 0L && now >= cacheTime && now - cacheTime < 1000L) {

            return cacheBuffer;
        }

        cachedTarget = auto;
        lastTargetId = auto.startTime;
        distanceX = deltaX;
        distanceY = deltaY;
        lastFactor = factor;

        long elapsedSec = now > lastTargetId ? (now - lastTargetId) / 1000L : 0L;

        cacheBuffer
                .reset()
                .append("");
        appendTime(cacheBuffer, elapsedSec);
        cacheBuffer.append("/h | +Exp: ");

        appendRatio(cacheBuffer, elapsedSec);
        cacheBuffer.append("");
        cacheTime = now;

        return cacheBuffer;
    }


    private static long lookupFactor(int id) {
        long[] factors = Notifier.expTable;
        return factors != null && id >= 0 && id < factors.length
                ? factors[id] : 0L;
    }


    private static void appendTime(FastStringBuilder builder, long seconds) {
        if (seconds <= 0L) {
            builder.append("--");
            return;
        }

        long rate = computeRate(distanceX, seconds);

        if (rate == 0L && distanceX != 0L) {
            builder.append(distanceX > 0L ? "<1" : ">-1");
            return;
        }

        appendScaled(builder, rate);
    }


    private static void appendRatio(FastStringBuilder builder, long seconds) {
        if (seconds > 0L && lastFactor > 0L) {
            long rateY = computeRate(distanceY, seconds);

            // Falls back to floating point where the multiplication would overflow
            long permille =
                    (rateY <= 922337203685477L && rateY >= -922337203685477L)
                            ? (rateY * 10000L) / lastFactor
                            : (long) ((rateY * 10000.0) / lastFactor);

            if (permille == 0L && distanceY != 0L) {
                builder.append(distanceY > 0L ? "<0.01" : ">-0.01");
                return;
            }


            long whole = permille / 100L;
            if (whole < 100000L && whole > -100000L) {
                if (permille < 0L) builder.appendChar('-');

                builder.appendLong(whole < 0L ? -whole : whole)
                        .appendChar('.');

                long frac = permille % 100L;
                if (frac < 0L) frac = -frac;

                if (frac < 10L) builder.appendChar('0');

                builder.appendLong(frac);
            } else {

                appendScaled(builder, whole);
            }
        } else {
            builder.append("--");
        }
    }


    private static long computeRate(long value, long seconds) {
        if (seconds <= 0L) return 0L;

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
