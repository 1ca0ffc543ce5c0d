final class TouchLayout {
    static final int BUTTON_TASK_ADVANCED = 0;
    static final int BUTTON_TASK = 1;
    static final int BUTTON_JOYSTICK = 2;
    static final int BUTTON_CHAT = 3;
    static final int BUTTON_AUTO_MOVE = 4;
    static final int BUTTON_AUTO_LOGIC = 5;
    static final int BUTTON_SESSION_MENU = 6;
    static final int BUTTON_ICON_CYCLE = 7;
    static final int BUTTON_ICON_USE_CONFIG = 8;
    static final int[] buttonX = new int[9];
    static final int[] buttonY = new int[9];
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static int lastLayoutMode = -1;
    static int buttonSize = 34;
    static int secondarySize = 54;

    /**
     * Returns false when size and mode are unchanged, so callers relayout only on change.
     */
    static boolean updateLayout(int width, int height, int mode) {
        if (width == screenWidth && height == screenHeight && mode == lastLayoutMode) {
            return false;
        }
        screenWidth = width;
        screenHeight = height;
        lastLayoutMode = mode;

        // Mode 1 gives 40, mode 2 gives 46, and any other mode 34. Screens under 240 high always
        // use 34.
        buttonSize = mode == 1 ? 40 : mode == 2 ? 46 : 34;
        if (height < 240) {
            buttonSize = 34;
        }
        // Five buttons plus 18 px must fit across, but never below 34. At width 200 this gives
        // (200-18)/5 = 36, so mode 2 drops from 46 to 36.
        buttonSize = Math.max(34, Math.min(buttonSize, (width - 18) / 5));
        secondarySize = buttonSize + 20;

        // Default layout: fixed offsets from 88 px above the bottom, nudged further on wider
        // screens.
        int bottomY = height - 88;
        buttonX[BUTTON_TASK_ADVANCED] = 1;
        buttonY[BUTTON_TASK_ADVANCED] = bottomY + 50;
        buttonX[BUTTON_TASK] = 42;
        buttonY[BUTTON_TASK] = bottomY + 50;
        buttonX[BUTTON_JOYSTICK] = 22;
        buttonY[BUTTON_JOYSTICK] = bottomY + 19;
        buttonX[BUTTON_CHAT] = width - 74;
        buttonY[BUTTON_CHAT] = bottomY + 13;
        buttonX[BUTTON_AUTO_MOVE] = width - 85;
        buttonY[BUTTON_AUTO_MOVE] = bottomY + 50;
        buttonX[BUTTON_AUTO_LOGIC] = width - 37;
        buttonY[BUTTON_AUTO_LOGIC] = bottomY - 1;
        buttonX[BUTTON_ICON_USE_CONFIG] = width - 50;
        buttonY[BUTTON_ICON_USE_CONFIG] = bottomY + 35;

        if (width >= 450) {
            buttonY[BUTTON_JOYSTICK] -= 15;
            buttonX[BUTTON_JOYSTICK] += 28;
            buttonX[BUTTON_TASK] += 45;
            buttonX[BUTTON_TASK_ADVANCED] += 10;
            buttonY[BUTTON_AUTO_LOGIC] -= 12;
            buttonY[BUTTON_CHAT] -= 7;
            buttonX[BUTTON_ICON_USE_CONFIG] -= 18;
            buttonX[BUTTON_AUTO_LOGIC] -= 10;
            buttonX[BUTTON_CHAT] -= 17;
            buttonX[BUTTON_AUTO_MOVE] -= 24;
        } else if (width >= 360) {
            buttonY[BUTTON_JOYSTICK] -= 5;
            buttonX[BUTTON_JOYSTICK] += 6;
            buttonX[BUTTON_TASK] += 12;
            buttonY[BUTTON_AUTO_LOGIC] -= 2;
            buttonY[BUTTON_CHAT] -= 2;
            buttonX[BUTTON_CHAT] -= 2;
            buttonX[BUTTON_AUTO_MOVE] -= 2;
        }

        // Larger buttons replace the offsets with rows stacked up from 4 px above the bottom, with
        // 4 px gaps.
        if (buttonSize > 34) {
            int bottom = height - 4;
            int gap = 4;
            buttonX[BUTTON_TASK_ADVANCED] = 3;
            buttonX[BUTTON_TASK] = buttonSize + gap + 3;
            buttonX[BUTTON_JOYSTICK] = buttonSize / 2 + 3;
            buttonY[BUTTON_TASK_ADVANCED] = buttonY[BUTTON_TASK] = bottom - buttonSize;
            buttonY[BUTTON_JOYSTICK] = bottom - buttonSize * 2 - gap;

            buttonX[BUTTON_ICON_USE_CONFIG] = width - secondarySize - 3;
            buttonY[BUTTON_ICON_USE_CONFIG] = bottom - secondarySize;
            buttonX[BUTTON_AUTO_LOGIC] = width - buttonSize - 3;
            buttonY[BUTTON_AUTO_LOGIC] = buttonY[BUTTON_ICON_USE_CONFIG] - buttonSize - gap;
            buttonX[BUTTON_CHAT] = buttonX[BUTTON_AUTO_MOVE] = buttonX[BUTTON_ICON_USE_CONFIG] - buttonSize - gap;
            buttonY[BUTTON_CHAT] = buttonY[BUTTON_AUTO_LOGIC] + buttonSize / 2;
            buttonY[BUTTON_AUTO_MOVE] = bottom - buttonSize;
        }

        buttonX[BUTTON_ICON_CYCLE] = buttonX[BUTTON_AUTO_LOGIC];
        // Stacked above auto-logic, with the session menu to its left.
        buttonY[BUTTON_ICON_CYCLE] = buttonY[BUTTON_AUTO_LOGIC] - (buttonSize > 34 ? buttonSize + 4 : 50);
        buttonX[BUTTON_SESSION_MENU] = buttonX[BUTTON_ICON_CYCLE] - buttonSize - 3;
        buttonY[BUTTON_SESSION_MENU] = buttonY[BUTTON_ICON_CYCLE];

        // Keeps every button on screen. On a screen smaller than a button, it is pinned at 0.
        for (int i = 0; i < buttonX.length; ++i) {
            int size = i == BUTTON_ICON_USE_CONFIG ? secondarySize : buttonSize;
            buttonX[i] = Math.max(0, Math.min(buttonX[i], width - size));
            buttonY[i] = Math.max(0, Math.min(buttonY[i], height - size));
        }
        return true;
    }

    private TouchLayout() {
    }
}
