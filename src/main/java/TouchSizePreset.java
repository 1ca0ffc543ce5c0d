final class TouchSizePreset {
    private static int touchSize;

    private TouchSizePreset() {
    }

    static void loadTouchSize() {
        int value = Storage.getInt("touchSize");
        // Stored values outside 0..2 fall back to 0.
        touchSize = value >= 0 && value <= 2 ? value : 0;
    }

    static int getTouchSize() {
        return touchSize;
    }

    /**
     * Presets 1 and 2 have their own values. Any other preset, including 0 and 3, gets 60 fps and
     * a limit of 10.
     */
    static int fpsForPreset(int preset) {
        return preset == 1 ? 30 : preset == 2 ? 45 : 60;
    }

    static int renderLimitForPreset(int preset) {
        return preset == 1 ? 5 : preset == 2 ? 8 : 10;
    }

    /**
     * Only presets 1 to 3 are matched, and preset 1 also needs low effects on. 0 means the
     * settings match none of them.
     */
    static int detectPreset() {
        for (int preset = 1; preset <= 3; ++preset) {
            if (GameConfig.getRenderFps() == fpsForPreset(preset)
                && GameConfig.getPlayerRenderLimit() == renderLimitForPreset(preset)
                && Config.lowEffects == (preset == 1)) {
                return preset;
            }
        }
        return 0;
    }

    /**
     * Settings are saved before anything is applied. If saving fails, memory is left unchanged.
     * Preset 0 saves only the touch size.
     */
    static boolean applyPreset(int preset, int size) {
        if (preset < 0 || preset > 3 || size < 0 || size > 2) {
            return false;
        }
        String[] keys;
        byte[][] values;
        if (preset == 0) {
            keys = new String[]{"touchSize"};
            values = new byte[][]{{(byte)size}};
        } else {
            keys = new String[]{"renderFPS", "playerRenderLimit", "isToiUu", "touchSize"};
            // Preset 1 stores 1 for isToiUu; the others store -1.
            values = new byte[][]{{(byte)fpsForPreset(preset)}, {(byte)renderLimitForPreset(preset)}, {(byte)(preset == 1 ? 1 : -1)}, {(byte)size}};
        }
        if (!SettingsStore.saveSettings(keys, values)) {
            return false;
        }
        if (preset != 0) {
            GameConfig.applyDisplayPreset(fpsForPreset(preset), renderLimitForPreset(preset), preset == 1);
        }
        touchSize = size;
        Throttle.resetTimer();
        return true;
    }
}
