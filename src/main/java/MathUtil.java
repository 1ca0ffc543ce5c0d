/*
 * Integer helpers: whole-degree trigonometry from lookup tables whose values the scaled helpers
 * divide by 1024, plus distance, random ranges, string splitting, countdown text, point-in-rect
 * tests and a GMT+7 calendar. initTables must run before cos, cosScaled or atan2Angle, because it
 * fills the cosine and tangent tables from SIN_TABLE. All random helpers share one Random.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {

    /**
     * Indexed by whole degree from 0 through 90 inclusive; sin and cos fold the other quadrants
     * onto it.
     */
    private static short[] SIN_TABLE = new short[]{
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
            1024};

    private static short[] COS_TABLE;

    private static int[] TAN_TABLE;

    private static Random random = new Random();

    public static void initTables() {
        COS_TABLE = new short[91];
        TAN_TABLE = new int[91];
        for (int i = 0; i <= 90; ++i) {
            COS_TABLE[i] = SIN_TABLE[90 - i];
            // A zero cosine entry gets Integer.MAX_VALUE instead of a division by zero. Other
            // entries hold sine shifted left 10 bits over cosine, matching the scale of
            // atan2Angle's ratio.
            if (COS_TABLE[i] == 0) {
                TAN_TABLE[i] = Integer.MAX_VALUE;
            } else {
                TAN_TABLE[i] = (SIN_TABLE[i] << 10) / COS_TABLE[i];
            }
        }
    }

    /**
     * The normalized angle is folded onto 0..90 with its quadrant's sign; e.g. 200 reads
     * SIN_TABLE[20] negated, and 300 reads SIN_TABLE[60] negated.
     */
    public static final int sin(int angle) {
        int normalizedAngle = normalizeAngle(angle);
        if (normalizedAngle >= 0 && normalizedAngle < 90) {
            return SIN_TABLE[normalizedAngle];
        }
        if (normalizedAngle >= 90 && normalizedAngle < 180) {
            return SIN_TABLE[180 - normalizedAngle];
        }
        if (normalizedAngle >= 180 && normalizedAngle < 270) {
            return -SIN_TABLE[normalizedAngle - 180];
        }
        return -SIN_TABLE[360 - normalizedAngle];
    }

    public static final int cos(int angle) {
        int normalizedAngle = normalizeAngle(angle);
        if (normalizedAngle >= 0 && normalizedAngle < 90) {
            return COS_TABLE[normalizedAngle];
        }
        if (normalizedAngle >= 90 && normalizedAngle < 180) {
            return -COS_TABLE[180 - normalizedAngle];
        }
        if (normalizedAngle >= 180 && normalizedAngle < 270) {
            return -COS_TABLE[normalizedAngle - 180];
        }
        return COS_TABLE[360 - normalizedAngle];
    }

    /**
     * Takes x before y and returns whole degrees. It scans TAN_TABLE for the first degree whose
     * entry is at least |y/x| scaled by 1024, then maps that into the quadrant of (x, y). When x
     * is 0, the result is 90 for positive y and 270 otherwise, including the origin.
     */
    public static final int atan2Angle(int x, int y) {
        if (x != 0) {
            int ratio = Math.abs((y << 10) / x);
            int angle = 0;
            while (true) {
                if (angle > 90) {
                    angle = 0;
                    break;
                }
                if (TAN_TABLE[angle] >= ratio) {
                    break;
                }
                ++angle;
            }
            if (y >= 0 && x < 0) {
                angle = 180 - angle;
            }
            if (y < 0 && x < 0) {
                angle += 180;
            }
            if (y < 0 && x >= 0) {
                angle = (360 - angle) % 360;
            }
            return angle;
        }
        return y > 0 ? 90 : 270;
    }

    /**
     * 360 is added or subtracted at most once, so only inputs in [-360, 720) land in 0..359; e.g.
     * -90 gives 270 and 400 gives 40.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * The table value is multiplied by scale, then the 1024 factor is dropped with an arithmetic
     * shift, which rounds toward negative infinity.
     */
    public static int cosScaled(int angle, int scale) {
        return (cos(normalizeAngle(angle)) * scale) >> 10;
    }
    public static int sinScaled(int angle, int scale) {
		return (sin(normalizeAngle(angle)) * scale) >> 10;
	}

    // Các phương thức tiện ích khác...
    public static int randomRange(int min, int max) {
         // Returns a value in [min, max); max must exceed min, or Random.nextInt throws
         // IllegalArgumentException.
         return min + random.nextInt(max - min);
    }
    public static int distance(int x1, int y1, int x2, int y2) {
        // Differences are taken in long so that opposite-signed coordinates cannot overflow before
        // the range check.
        long dx = (long) x1 - x2;
        long dy = (long) y1 - y2;
        if (dx < 2147483647L && dx > -2147483647L && dy < 2147483647L && dy > -2147483647L) {
            long squared = dx * dx + dy * dy;
            // This limit is Integer.MAX_VALUE squared, so any distance too large for an int is
            // capped at Integer.MAX_VALUE.
            if (squared >= 4611686014132420609L) {
                return Integer.MAX_VALUE;
            }
            if (squared <= 0L) {
                return 0;
            }
            // Integer square root, bit by bit
            long root = 0L;
            // bit starts at a power of four, 2^30 or 2^60, and shrinks to the largest one not
            // above squared; the loop then yields the floor of the root. For (0,0) to (3,4):
            // squared is 25, bit 16 gives root 16 and rest 9, bit 4 halves root to 8, and bit 1
            // gives root 5.
            long bit = squared <= 2147483647L ? 1073741824L : 1152921504606846976L;
            while (bit > squared) {
                bit >>= 2;
            }
            while (bit != 0L) {
                if (squared >= root + bit) {
                    squared -= root + bit;
                    root = (root >> 1) + bit;
                } else {
                    root >>= 1;
                }
                bit >>= 2;
            }
            return (int) root;
        }
        return Integer.MAX_VALUE;
    }

    // Tạo số nguyên ngẫu nhiên trong khoảng [0, max)
    public static int randomInt(int max) {
        // max must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(max);
    }

    // Tính giá trị tuyệt đối
    public static int abs(int value) {
        // Integer.MIN_VALUE negates to itself, so it comes back negative.
        return value > 0 ? value : -value;  
    }

    public static void resetTranslateAndClip(Graphics2 g) {
        // The graphics context is translated by its negated current offsets before clipping to the
        // full Config screen size from the origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }

    public static String[] splitString(String source, String separator, int index) {
        // The method recurses once per separator, so the deepest call knows the piece count and
        // allocates the array, and each call fills its own slot on the way back. ("a,b,c", ",", 0)
        // gives {"a","b","c"}, a trailing separator adds an empty last piece, and a starting index
        // above 0 leaves the leading slots null.
        int found = source.indexOf(separator);
        String[] parts;
        if (found >= 0) {
            parts = splitString(source.substring(found + separator.length()), separator, index + 1);
        } else {
            parts = new String[index + 1];
            found = source.length();
        }
        parts[index] = source.substring(0, found);
        return parts;
    }

    public static String formatRemainingTime(long endTime, int offset) {
        String timeString = "";
        // Whole seconds left until endTime plus offset milliseconds; at or after that moment the
        // result is empty.
        endTime = (endTime + offset - System.currentTimeMillis()) / 1000L;
        if (endTime <= 0L) {
            return "";
        }

        long days = 0L, hours = 0L, minutes = 0L, seconds = 0L;
        minutes = endTime / 60L;
        seconds = endTime;

        // Only the largest nonzero unit and the next one are kept, with the second zero-padded:
        // 3725 s gives 1h02m, 90061 s gives 1d01h and 7 s gives 07s.
        if (endTime >= 86400L) {
            days = endTime / 86400L;
            hours = endTime % 86400L / 3600L;
        } else if (endTime >= 3600L) {
            hours = endTime / 3600L;
            minutes = endTime % 3600L / 60L;
        } else if (endTime >= 60L) {
            minutes = endTime / 60L;
            seconds = endTime % 60L;
        } else {
            seconds = endTime;
        }

        if (days > 0L) {
            if (days < 10L) {
                if (days < 10L) {
                    timeString = hours < 1L ? days + "d" :
                            (hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h");
                }
            } else {
                timeString = hours < 1L ? days + "d" :
                        (hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h");
            }
        } else if (hours > 0L) {
            if (hours < 10L) {
                if (hours < 10L) {
                    timeString = minutes < 1L ? hours + "h" :
                            (minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m");
                }
            } else {
                timeString = minutes < 1L ? hours + "h" :
                        (minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m");
            }
        } else if (minutes > 0L) {
            if (minutes < 10L) {
                if (minutes < 10L) {
                    timeString = seconds < 10L ? minutes + "m0" + seconds + "s" :
                            (seconds < 10L ? minutes + "m0" + seconds + "s" : minutes + "m" + seconds + "s");
                }
            } else {
                timeString = seconds < 10L ? minutes + "m0" + seconds + "s" : minutes + "m" + seconds + "s";
            }
        } else {
            timeString = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
        }

        return timeString;
    }
    
    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
		// Half-open on both axes: a rect at x 0 with width 10 contains px 0 through 9.
		return px >= x && px < x + width && py >= y && py < y + height;
	}
    
    /**
     * Newton iteration from (n+1)/2; it stops once the estimate no longer falls, which is the
     * integer root. Zero or negative n returns 0.
     */
    public static int isqrt(final int n) {
        if (n <= 0) {
            return 0;
        }
        int guess;
        int result = guess = (n + 1) / 2;
        while (true) {
            result = (guess + n / guess) / 2;
            if (result >= guess) {
                break;
            }
            guess = result;
        }
        return guess;
    }
    
    private static final TimeZone GMT_PLUS_7 = TimeZone.getTimeZone("GMT+7");
    /**
     * Each call returns a new Calendar set to the current time in the fixed GMT+7 zone.
     */
    public static Calendar getGmtCalendar() {
        return Calendar.getInstance(GMT_PLUS_7);
    }
}
