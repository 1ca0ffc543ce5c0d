/**
 * buildLabel caches its text and rebuilds it when durationMs changes or Strings swaps its label or
 * unit objects; seconds are printed with trailing zeros dropped, so 1500 gives 1.5, 1050 gives
 * 1.05, 1005 gives 1.005 and 2000 gives 2. drawCooldown draws the icon and, while the duration has
 * not elapsed, an 18-pixel grey overlay whose top moves down by 18·elapsed/duration (halfway
 * through, 9 pixels stay covered); flashing switches the color on three of every six frames and is
 * cleared once the cooldown ends. Each range getter returns a GameConfig override when its flag is
 * set.
 */
public final class TimedItem {
    public    SpeciesInfo template;
    public    short            itemKey;
    public    int            power;
    public    int            stackCount;
    public    int            durationMs;
    public    long              startTime;
    public    int            rangeX;
    public    int            rangeY;
    public    int            maxTargets;
    public    int            baseDelay;
    public    ValueLabel[]     effects;
    public    boolean          flashing = false;
    public    String           label;
    public    int            score;
    private int cachedDuration;
    private String cachedLang;
    private String cachedUnit;

    public final String buildLabel() {
        if (label == null || cachedDuration != durationMs
                || cachedLang != Strings.durationLabel || cachedUnit != Strings.secondsUnit) {
            StringBuffer sb = new StringBuffer();
            sb.append(Strings.durationLabel).append(": ").append(durationMs / 1000);
            int ms = durationMs % 1000;
            if (ms != 0) {
                sb.append('.');
                if (ms < 100) sb.append('0');
                if (ms < 10) sb.append('0');
                sb.append(ms % 100 == 0 ? ms / 100 : ms % 10 == 0 ? ms / 10 : ms);
            }
            sb.append(' ').append(Strings.secondsUnit);
            label = sb.toString();
            cachedDuration = durationMs;
            cachedLang = Strings.durationLabel;
            cachedUnit = Strings.secondsUnit;
        }
        return label;
    }

    public final void drawCooldown(int x, int y, Graphics2 g) {
        Draw.drawSprite(g, template.iconId, x, y, 0, Colors.iconAnchor);
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) < durationMs) {
            g.setColor(3355443);
            if (flashing && Config.frameCount % 6 > 2) {
                g.setColor(4473924);
            }
            // The overlay shrinks from the top as the cooldown runs out
            int fill = (int) (18L * elapsed / durationMs);
            g.fillRect(x - 9, y - 9 + fill, 18, 18 - fill);
        } else {
            flashing = false;
        }
    }

    public final boolean isActive() {
        return System.currentTimeMillis() - startTime < durationMs;
    }

    public final int getRangeX() {
        return GameConfig.rangeOverridden ? GameConfig.rangeOverride : rangeX;
    }

    public final int getRangeY() {
        return GameConfig.damageOverridden ? GameConfig.damageOverride : rangeY;
    }

    public final int getMaxTargets() {
        return GameConfig.cooldownOverridden ? GameConfig.cooldownOverride : maxTargets;
    }
}
