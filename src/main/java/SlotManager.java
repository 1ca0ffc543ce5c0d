/*
 * Multiplexes up to six Drawable sessions onto one host Canvas through a static slot array, where
 * index 0 is supplied by init and indices 1 to 5 are created on demand by reflection. init must
 * run first: it records the MIDlet and canvas and probes for class s1_SlotRuntime, and when that
 * probe fails every paint, key and pointer call is simply forwarded to slot 0. When it succeeds,
 * paint draws the current slot, then a draggable status panel and an optional slot menu, or a
 * full-screen two-by-three overview grid instead. Input is routed by mode, with overview checked
 * before the menu and the menu before the current slot. currentSlot, selectedSlot, overlayVisible
 * and overviewMode are the shared state that painting and input both read and change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * GHÉP X6 SlotManager
 *
 * Quản lý tối đa 6 phiên SlotRuntime trên cùng một host Canvas:
 * - Tự phát hiện s1_SlotRuntime..s5_SlotRuntime bằng Class.forName().
 * - Vẽ thanh trạng thái kéo được, menu danh sách phiên và màn giám sát
 *   ONLINE/CHỜ/TẮT cho từng phiên.
 * - Chuyển tiếp phím và chạm tới phiên đang hiển thị.
 */
public final class SlotManager {

    /**
     * Bounds every loop and index check, but the layouts also hard-code six entries: the menu has
     * six rows, the overview has three rows of two, and the labels show a total of 6.
     */
    public static final int SLOT_COUNT = 6;

    /**
     * Set only by init; false means single-session passthrough, where slot 0 receives all input
     * and the manager draws nothing of its own.
     */
    private static volatile boolean runtimeReady = false;

    private static MIDlet midlet;
    private static Canvas canvas;
    /**
     * Slot 0 is never removed from this array by closeSlot; slots 1 to 5 are filled by loadSlot
     * and set to null again by closeSlot.
     */
    private static final Drawable[] slots = new Drawable[SLOT_COUNT];
    private static volatile int currentSlot = 0;
    private static volatile boolean overlayVisible = false;
    /**
     * paint and both input handlers test overviewMode before overlayVisible, so the overview takes
     * priority if both flags are ever true, for example after showMenu is called during the
     * overview.
     */
    private static volatile boolean overviewMode = false;
    /**
     * Cursor position in the menu and the overview, which can differ from currentSlot until a
     * switch; every move keeps it within 0 to SLOT_COUNT - 1.
     */
    private static int selectedSlot = 0;

    /**
     * -1 is a sentinel: the first paint centres the panel horizontally, e.g. (240 - 56) / 2 = 92
     * on a 240 px canvas.
     */
    private static int panelX = -1;
    private static int panelY = 2;
    private static final int PANEL_W = 56;
    private static final int PANEL_H = 15;

    /**
     * Tracks a press that started on the status panel: dragging marks the press itself, dragMoved
     * records that it passed the 6 px threshold, and the start fields hold the finger and panel
     * positions at the press.
     */
    private static boolean dragging = false;
    private static boolean dragMoved = false;
    private static int dragStartX;
    private static int dragStartY;
    private static int panelStartX;
    private static int panelStartY;

    /**
     * Shared by all background slots in repaintSlot, so together they request at most one repaint
     * every 200 ms.
     */
    private static long lastRepaintTime = 0;

    private static final Font F_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font F_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private SlotManager() {
    }

    /**
     * Runs once; later calls return as soon as a MIDlet is stored. Only the presence of
     * s1_SlotRuntime decides runtimeReady, and catching Throwable makes both a missing class and a
     * linkage error leave the manager in passthrough mode.
     */
    public static synchronized void init(MIDlet app, Canvas appCanvas, Drawable firstSlot) {
        if (midlet != null) {
            return;
        }
        midlet = app;
        canvas = appCanvas;
        slots[0] = firstSlot;
        currentSlot = 0;
        selectedSlot = 0;

        try {
            Class.forName("s1_SlotRuntime");
            runtimeReady = true;
        } catch (Throwable t) {
            runtimeReady = false;
        }
    }

    public static boolean isRuntimeReady() {
        return runtimeReady;
    }

    public static int getCurrentSlot() {
        return currentSlot;
    }

    /**
     * In passthrough mode every slot reports visible; otherwise only the current slot does, and
     * only outside the overview. With currentSlot 2 and no overview, slot 2 gives true and slot 3
     * gives false.
     */
    public static boolean isSlotVisible(int slot) {
        if (!runtimeReady) {
            return true;
        }
        return !overviewMode && currentSlot == slot;
    }

    public static MIDlet getMidlet(MIDlet fallback) {
        return midlet != null ? midlet : fallback;
    }

    public static Canvas getCanvas(Canvas fallback) {
        return canvas != null ? canvas : fallback;
    }

    public static Display getDisplay(MIDlet app) {
        return Display.getDisplay(getMidlet(app));
    }

    /**
     * Prefers the stored canvas only when the runtime is ready and its width is positive;
     * otherwise it uses the fallback's width, or 240 when the fallback is null. getCanvasHeight
     * follows the same rule with 320.
     */
    public static int getCanvasWidth(Canvas fallback) {
        if (runtimeReady && canvas != null) {
            int w = canvas.getWidth();
            if (w > 0) {
                return w;
            }
        }
        return fallback != null ? fallback.getWidth() : 240;
    }

    public static int getCanvasHeight(Canvas fallback) {
        if (runtimeReady && canvas != null) {
            int h = canvas.getHeight();
            if (h > 0) {
                return h;
            }
        }
        return fallback != null ? fallback.getHeight() : 320;
    }

    public static boolean hasPointerEvents(Canvas fallback) {
        if (runtimeReady && canvas != null) {
            return canvas.hasPointerEvents();
        }
        return fallback != null && fallback.hasPointerEvents();
    }

    /**
     * The visible current slot gets a synchronous repaint. A background slot triggers a repaint
     * only while the overview or the menu is shown, and then only if 200 ms have passed: calls at
     * 1000 and 1150 ms repaint once, and the next repaint comes at 1200 ms. In every other case
     * the request is dropped.
     */
    public static void repaintSlot(int slot) {
        if (!runtimeReady) {
            if (canvas != null) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            return;
        }
        if (canvas == null) {
            return;
        }
        if (!overviewMode && slot == currentSlot) {
            canvas.repaint();
            canvas.serviceRepaints();
            return;
        }
        if (overviewMode || overlayVisible) {
            long now = System.currentTimeMillis();
            if (now - lastRepaintTime >= 200) {
                lastRepaintTime = now;
                canvas.repaint();
            }
        }
    }

    /**
     * Waits for the paint through serviceRepaints, so state changed by input is on screen before
     * the handler returns.
     */
    public static void repaint() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Puts the menu cursor on the current slot; overviewMode is left as it is.
     */
    public static void showMenu() {
        if (!runtimeReady) {
            return;
        }
        selectedSlot = currentSlot;
        overlayVisible = true;
        repaint();
    }

    public static void showOverview() {
        if (!runtimeReady) {
            return;
        }
        selectedSlot = currentSlot;
        overlayVisible = false;
        overviewMode = true;
        repaint();
    }

    /**
     * Reuses an existing instance even when it is inactive and calls setIndex again instead of
     * constructing a new one. A new instance is made only for an empty slot: slot 0 uses class
     * SlotRuntime and slot 3 uses s3_SlotRuntime. The class needs an accessible no-argument
     * constructor, and any failure, including a failed cast to Drawable, is printed and returns
     * null.
     */
    private static synchronized Drawable loadSlot(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return null;
        }
        Drawable d = slots[slot];
        if (d != null && d.isActive()) {
            return d;
        }

        try {
            if (d == null) {
                String className = slot == 0 ? "SlotRuntime" : "s" + slot + "_SlotRuntime";
                Class cls = Class.forName(className);
                d = (Drawable) cls.newInstance();
                slots[slot] = d;
            }
            d.setIndex(slot);
            return d;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the target before touching any state, so a failed load leaves the current slot, cursor
     * and overlays unchanged. The previous slot is reset only when it differs from the target, so
     * switching to the same slot just closes the menu and overview. Exceptions from reset and hide
     * are swallowed so the switch always finishes.
     */
    public static void switchSlot(int slot) {
        if (!runtimeReady || slot < 0 || slot >= SLOT_COUNT) {
            return;
        }
        int old = currentSlot;
        Drawable d = loadSlot(slot);
        if (d == null) {
            return;
        }

        if (old != slot && slots[old] != null) {
            try {
                slots[old].reset();
            } catch (Throwable t) {
            }
        }
        currentSlot = slot;
        selectedSlot = slot;
        overlayVisible = false;
        overviewMode = false;
        try {
            d.hide();
        } catch (Throwable t) {
        }
        repaint();
    }

    /**
     * Acts only on a loaded, active slot. Slot 0 keeps its instance after show(); slots 1 to 5 are
     * removed from the array.
     */
    public static void closeSlot(int slot) {
        if (!runtimeReady || slot < 0 || slot >= SLOT_COUNT) {
            return;
        }
        Drawable d = slots[slot];
        if (d == null || !d.isActive()) {
            return;
        }
        try {
            d.show();
        } catch (Throwable t) {
        }
        if (slot > 0) {
            slots[slot] = null;
            // slots[slot] is already null, so the scan can't choose the slot being closed; it
            // picks the lowest active index and defaults to 0. If slot 3 is closed while current
            // and slots 0 and 4 are active, the result is 0, or 4 if slot 0 is inactive.
            // selectedSlot is not moved here.
            if (currentSlot == slot) {
                int next = 0;
                for (int i = 0; i < SLOT_COUNT; i++) {
                    if (slots[i] != null && slots[i].isActive()) {
                        next = i;
                        break;
                    }
                }
                currentSlot = next;
                if (slots[currentSlot] != null) {
                    try {
                        slots[currentSlot].hide();
                    } catch (Throwable t) {
                    }
                }
            }
        }
        System.gc();
        repaint();
    }

    /**
     * Resets every active slot except the current one but keeps the instances in the array, so
     * they can be reused later by loadSlot.
     */
    public static void unloadInactiveSlots() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i == currentSlot) {
                continue;
            }
            if (slots[i] != null && slots[i].isActive()) {
                try {
                    slots[i].reset();
                } catch (Throwable t) {
                }
            }
        }
        ImageCache.clearBackgroundImages();
        System.gc();
        repaint();
    }

    /**
     * Calls show() on each active slot before notifyDestroyed ends the MIDlet.
     */
    public static void quitApp() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] != null && slots[i].isActive()) {
                try {
                    slots[i].show();
                } catch (Throwable t) {
                }
            }
        }
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Never returns 0: when no slot is active it reports 1, so the labels read at least 1/6.
     */
    public static int countLoadedSlots() {
        int count = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] != null && slots[i].isActive()) {
                count++;
            }
        }
        return count == 0 ? 1 : count;
    }

    /**
     * True as soon as any active slot other than the current one reports isEnabled; a slot whose
     * isEnabled throws counts as false.
     */
    private static boolean hasBackgroundNotice() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i == currentSlot) {
                continue;
            }
            if (slots[i] != null && slots[i].isActive()) {
                try {
                    if (slots[i].isEnabled()) {
                        return true;
                    }
                } catch (Throwable t) {
                }
            }
        }
        return false;
    }

    /**
     * Non-positive sizes fall back to 240x320. The panel is clamped here only against the right
     * and bottom edges, which keeps it on screen after the canvas shrinks, for example after a
     * rotation.
     */
    public static void paint(Graphics g, int w, int h) {
        int cw = w > 0 ? w : 240;
        int ch = h > 0 ? h : 320;
        if (panelX < 0) {
            panelX = (cw - PANEL_W) / 2;
        }
        if (panelX > cw - PANEL_W) {
            panelX = cw - PANEL_W;
        }
        if (panelY > ch - PANEL_H) {
            panelY = ch - PANEL_H;
        }

        if (overviewMode) {
            // Clears any translation and clip left by the caller, because the overview uses
            // absolute screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, cw, ch);
            drawOverview(g, cw, ch);
            return;
        }

        // The slot is painted first so the panel and menu land on top of it; an exception from its
        // paint is printed instead of thrown, so the overlay is still drawn.
        Drawable d = slots[currentSlot];
        if (d != null) {
            try {
                d.paint(g);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Without the runtime the manager draws nothing of its own.
        if (!runtimeReady) {
            return;
        }

        // The slot's paint may have changed the translation or clip, so both are reset before the
        // overlay is drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, cw, ch);
        drawTopBar(g);
        if (overlayVisible) {
            drawSlotMenu(g, cw, ch);
        }
    }

    /**
     * The background blinks in 400 ms phases: at 1000 ms, 1000 / 400 = 2 is even, so the red fill
     * shows, and from 1200 ms the dark fill shows. The phase only changes when something repaints.
     */
    private static void drawTopBar(Graphics g) {
        boolean notice = hasBackgroundNotice();
        boolean blink = notice && ((System.currentTimeMillis() / 400L) & 1L) == 0;

        g.setColor(blink ? 0x5A1212 : 0x0D2218);
        g.fillRect(panelX, panelY, PANEL_W, PANEL_H);
        g.setColor(notice ? 0xFF5533 : 0x2ECC71);
        g.drawRect(panelX, panelY, PANEL_W - 1, PANEL_H - 1);

        g.setColor(notice ? 0xFF3B30 : 0x2ECC71);
        g.fillRect(panelX + 4, panelY + 5, 5, 5);
        g.setFont(F_BOLD);
        g.setColor(0xFFFFFF);
        g.drawString("P" + (currentSlot + 1) + " [" + countLoadedSlots() + "/6]",
                panelX + 12, panelY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Row height is (h - 64) / 6 clamped to 22..32. For 240x320, (320 - 64) / 6 = 42 gives 32, so
     * mh = 22 + 192 + 22 + 6 = 242, my = 39, mw = 228 and mx = 6. handleMenuPointer repeats this
     * geometry, so both must change together.
     */
    private static void drawSlotMenu(Graphics g, int w, int h) {
        int mw = w - 12;
        if (mw > 260) {
            mw = 260;
        }
        int top = 22;
        int bottom = 22;
        int rows = 6;
        int rowH = (h - 20 - top - bottom) / rows;
        if (rowH > 32) {
            rowH = 32;
        } else if (rowH < 22) {
            rowH = 22;
        }
        int mh = top + rowH * rows + bottom + 6;
        int mx = (w - mw) / 2;
        int my = (h - mh) / 2;
        if (my < 2) {
            my = 2;
        }

        g.setColor(0x091610);
        g.fillRect(mx, my, mw, mh);
        g.setColor(0x38B07C);
        g.drawRect(mx, my, mw - 1, mh - 1);
        g.setColor(0x163829);
        g.fillRect(mx + 1, my + 1, mw - 2, top);
        g.setFont(F_BOLD);
        g.setColor(0xFFD700);
        // Used memory is total minus free in KB, converted to MB and shown as at least 1: 3500 KB
        // shows 3M and 500 KB shows 1M.
        long usedKb = Runtime.getRuntime().totalMemory() / 1024 - Runtime.getRuntime().freeMemory() / 1024;
        long usedMb = Math.max(1L, usedKb / 1024);
        g.drawString("GHÉP X6 (" + countLoadedSlots() + "/6) • RAM " + usedMb + "M",
                mx + 6, my + 4, Graphics.TOP | Graphics.LEFT);

        // Drawn 36 px wide at the header's right end; the pointer test accepts the whole header
        // height from mx + mw - 39, which covers this box.
        int closeW = 36;
        int closeX = mx + mw - closeW - 3;
        g.setColor(0x7A1C1C);
        g.fillRect(closeX, my + 3, closeW, top - 5);
        g.setColor(0xFF6B6B);
        g.drawRect(closeX, my + 3, closeW - 1, top - 6);
        g.setFont(F_SMALL);
        g.setColor(0xFFFFFF);
        g.drawString("Thoát", closeX + closeW / 2, my + 4, Graphics.TOP | Graphics.HCENTER);

        int listY = my + top + 2;
        for (int i = 0; i < rows; i++) {
            int ry = listY + i * rowH;
            Drawable d = slots[i];
            boolean active = d != null && d.isActive();
            boolean current = i == currentSlot;
            boolean selected = i == selectedSlot;

            g.setColor(selected ? 0x1F4E38 : (current ? 0x133022 : 0x0E1E16));
            g.fillRect(mx + 3, ry, mw - 6, rowH - 2);
            g.setColor(selected ? 0x58D68D : (current ? 0x2E8B57 : 0x1C3B2B));
            g.drawRect(mx + 3, ry, mw - 7, rowH - 3);

            // The defaults describe an unloaded slot. The getters run in order inside one try, so
            // a throw keeps the values already read: if getTitle throws, visible and alarm are
            // real but the name stays the default.
            boolean visible = false;
            boolean alarm = false;
            String name = "Chưa mở (0 RAM)";
            String status = "Chạm hoặc bấm " + (i + 1) + " để mở";
            int progress = -1;
            if (active) {
                try {
                    visible = d.isVisible();
                    alarm = d.isEnabled();
                    name = d.getTitle();
                    status = d.getSubtitle();
                    progress = d.getCount();
                } catch (Throwable t) {
                }
            }

            // Colour priority for loaded slots is alarm first, then visible, then waiting;
            // unloaded slots are grey.
            g.setColor(active ? (alarm ? 0xFF3B30 : (visible ? 0x2ECC71 : 0xF1C40F)) : 0x556660);
            g.fillRect(mx + 6, ry + 3, 16, rowH - 8);
            g.setFont(F_BOLD);
            g.setColor(0x000000);
            g.drawString(String.valueOf(i + 1), mx + 14, ry + (rowH - 14) / 2, Graphics.TOP | Graphics.HCENTER);

            int textX = mx + 26;
            // Active rows 1 to 5 reserve 32 px on the right for the close box. Row 0 never shows
            // one, which matches the idx > 0 test in handleMenuPointer.
            int textW = mw - 28 - (active && i > 0 ? 32 : 6);
            g.setFont(F_BOLD);
            g.setColor(active ? (current ? 0x7DCEA0 : 0xFFFFFF) : 0x889990);
            String label = name;
            if (progress >= 0) {
                label += " (" + progress + "%)";
            }
            // The clip stops long titles from running into the close box; it is reset to the full
            // canvas right after the text is drawn.
            g.setClip(textX, ry, textW, rowH - 2);
            // Rows 26 px or taller get a title line and a status line; shorter rows join both onto
            // one line.
            if (rowH >= 26) {
                g.drawString(label, textX, ry + 1, Graphics.TOP | Graphics.LEFT);
                g.setFont(F_SMALL);
                g.setColor(alarm ? 0xFF8080 : (active ? 0xB8D8C8 : 0x667770));
                g.drawString(status, textX, ry + rowH / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(label + " - " + status, textX, ry + 2, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, w, h);

            // The box starts at mx + mw - 32, while the pointer test starts at mx + mw - 34, so it
            // accepts a 2 px wider strip.
            if (active && i > 0) {
                int cw = 26;
                int cx = mx + mw - cw - 6;
                int cy = ry + 3;
                int ch = rowH - 8;
                g.setColor(0x581818);
                g.fillRect(cx, cy, cw, ch);
                g.setColor(0xCC4444);
                g.drawRect(cx, cy, cw - 1, ch - 1);
                g.setFont(F_SMALL);
                g.setColor(0xFFD0D0);
                g.drawString("Tắt", cx + cw / 2, cy + (ch - 12) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Three equal buttons: with mw = 228, bw = 72 and they start at mx + 3, mx + 78 and mx +
        // 153. handleMenuPointer splits taps at mx + 4 + bw and mx + 7 + 2 * bw.
        int by = my + mh - bottom - 2;
        int bw = (mw - 12) / 3;
        int gap = 3;
        drawButton(g, mx + 3, by, bw, bottom - 2, "6 Màn (F1)", 0x1B4F72);
        drawButton(g, mx + 3 + gap + bw, by, bw, bottom - 2, "Mở P" + (selectedSlot + 1), 0x1E8449);
        drawButton(g, mx + 3 + gap * 2 + bw * 2, by, bw, bottom - 2, "Đóng (F2)", 0x424949);
    }

    /**
     * Text is centred vertically on the assumption of a font about 12 px tall.
     */
    private static void drawButton(Graphics g, int x, int y, int w, int h, String text, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0x85C1E9);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(F_BOLD);
        g.setColor(0xFFFFFF);
        g.drawString(text, x + w / 2, y + (h - 12) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Slot i goes to column i % 2 and row i / 2. For 240x320, areaH = 278, cellW = 117 and cellH =
     * 92, so slot 3 sits at x = 121, y = 112.
     */
    private static void drawOverview(Graphics g, int w, int h) {
        g.setColor(0x07110C);
        g.fillRect(0, 0, w, h);
        int top = 18;
        int bottom = 20;
        g.setColor(0x122E20);
        g.fillRect(0, 0, w, top);
        g.setFont(F_BOLD);
        g.setColor(0xFFD700);
        g.drawString("GIÁM SÁT 6 PHIÊN (Chạm hoặc bấm 1-6)", w / 2, 2,
                Graphics.TOP | Graphics.HCENTER);

        int areaH = h - top - bottom - 4;
        int cellW = (w - 6) / 2;
        int cellH = areaH / 3;

        for (int i = 0; i < SLOT_COUNT; i++) {
            int col = i % 2;
            int row = i / 2;
            int x = 2 + col * (cellW + 2);
            int y = top + 2 + row * cellH;
            int cw = cellW;
            int ch = cellH - 2;

            Drawable d = slots[i];
            boolean active = d != null && d.isActive();
            boolean selected = i == selectedSlot;
            boolean visible = false;
            boolean alarm = false;
            String name = "Chưa mở";
            String status = "0 RAM • Chạm để bật";
            int progress = -1;
            if (active) {
                try {
                    visible = d.isVisible();
                    alarm = d.isEnabled();
                    name = d.getTitle();
                    status = d.getSubtitle();
                    progress = d.getCount();
                } catch (Throwable t) {
                }
            }

            g.setColor(selected ? 0x193F2D : 0x0E2218);
            g.fillRect(x, y, cw, ch);
            // Border priority is alarm, then cursor, then visible.
            g.setColor(alarm ? 0xFF4444 : (selected ? 0x58D68D : (visible ? 0x2E8B57 : 0x243B30)));
            g.drawRect(x, y, cw - 1, ch - 1);
            g.setColor(active ? (alarm ? 0x6E1818 : (visible ? 0x1B4D32 : 0x4A3E12)) : 0x1A2420);
            g.fillRect(x + 1, y + 1, cw - 2, 14);
            g.setFont(F_BOLD);
            g.setColor(0xFFFFFF);
            String badge = "P" + (i + 1) + " • " + (active ? (alarm ? "CẢNH BÁO" : (visible ? "ONLINE" : "CHỜ")) : "TẮT");
            g.drawString(badge, x + 4, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(x + 3, y + 16, cw - 6, ch - 18);
            g.setFont(F_BOLD);
            g.setColor(active ? 0xFFFFFF : 0x7F8C8D);
            g.drawString(name, x + 4, y + 17, Graphics.TOP | Graphics.LEFT);
            // The progress bar appears only when progress is known and the cell is at least 46 px
            // tall. Its fill is bw * progress / 100, e.g. 107 * 50 / 100 = 53 px, and it turns red
            // at 35 or below.
            if (active && progress >= 0 && ch >= 46) {
                int by = y + 31;
                int bw = cw - 10;
                g.setColor(0x2C1111);
                g.fillRect(x + 4, by, bw, 6);
                g.setColor(progress > 35 ? 0x2ECC71 : 0xE74C3C);
                g.fillRect(x + 4, by, bw * progress / 100, 6);
                g.setFont(F_SMALL);
                g.setColor(0xB8D8C8);
                g.drawString(status, x + 4, by + 8, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setFont(F_SMALL);
                g.setColor(active ? 0xB8D8C8 : 0x62726A);
                g.drawString(status, x + 4, y + 31, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, w, h);
        }

        int by = h - bottom;
        int bw = (w - 8) / 3;
        drawButton(g, 2, by, bw, bottom - 2, "DS Phiên (F1)", 0x1B4F72);
        drawButton(g, 4 + bw, by, bw, bottom - 2, "Vào P" + (selectedSlot + 1), 0x1E8449);
        drawButton(g, 6 + bw * 2, by, bw, bottom - 2, "Dọn RAM (F2)", 0x424949);
    }

    /**
     * Key codes -10 and -11 are never forwarded to a slot: in the overview they close both
     * overlays and return to the current slot, and otherwise they toggle the menu with the cursor
     * on the current slot.
     */
    public static void handleKeyPressed(int keyCode) {
        if (!runtimeReady) {
            if (slots[0] != null) {
                slots[0].keyPressed(keyCode);
            }
            return;
        }
        if (keyCode == -10 || keyCode == -11) {
            if (overviewMode) {
                overviewMode = false;
                overlayVisible = false;
            } else {
                selectedSlot = currentSlot;
                overlayVisible = !overlayVisible;
            }
            repaint();
            return;
        }
        if (overviewMode) {
            handleOverviewKey(keyCode);
            return;
        }
        if (overlayVisible) {
            handleMenuKey(keyCode);
            return;
        }
        Drawable d = slots[currentSlot];
        if (d != null) {
            d.keyPressed(keyCode);
        }
    }

    /**
     * Releases are withheld while the menu or overview is open, so a key pressed before the menu
     * opened delivers no release to the slot.
     */
    public static void handleKeyReleased(int keyCode) {
        if (!runtimeReady) {
            if (slots[0] != null) {
                slots[0].keyReleased(keyCode);
            }
            return;
        }
        if (overviewMode || overlayVisible || keyCode == -10 || keyCode == -11) {
            return;
        }
        Drawable d = slots[currentSlot];
        if (d != null) {
            d.keyReleased(keyCode);
        }
    }

    /**
     * KEY_NUM1..KEY_NUM6 are consecutive codes, so subtracting KEY_NUM1 gives slots 0..5. Cursor
     * moves wrap: moving up from 0 gives (0 + 5) % 6 = 5. Keys not listed are dropped, not passed
     * to the slot.
     */
    private static void handleMenuKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM6) {
            switchSlot(keyCode - Canvas.KEY_NUM1);
            return;
        }
        switch (keyCode) {
            case -39:
            case -2:
                selectedSlot = (selectedSlot + 1) % SLOT_COUNT;
                repaint();
                return;
            case -38:
            case -1:
                selectedSlot = (selectedSlot + SLOT_COUNT - 1) % SLOT_COUNT;
                repaint();
                return;
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
                // Slot 0 can't be closed from the menu, so on row 0 this key resets the background
                // slots instead.
                if (selectedSlot > 0) {
                    closeSlot(selectedSlot);
                } else {
                    unloadInactiveSlots();
                }
                return;
            case -5:
            case 10:
                switchSlot(selectedSlot);
                return;
            case -6:
            case -21:
                overlayVisible = false;
                overviewMode = true;
                repaint();
                return;
            case -7:
            case -22:
                overlayVisible = false;
                repaint();
                return;
            default:
        }
    }

    /**
     * Moves the cursor on the two-column grid without wrapping: up and down step by 2 and stop at
     * the edges, so from 4 a down move would give 6 and the cursor stays at 4. Left and right move
     * only between the two columns of the same row.
     */
    private static void handleOverviewKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM6) {
            switchSlot(keyCode - Canvas.KEY_NUM1);
            return;
        }
        switch (keyCode) {
            case -5:
            case 10:
                switchSlot(selectedSlot);
                return;
            case -1:
            case -38:
                if (selectedSlot >= 2) {
                    selectedSlot -= 2;
                }
                repaint();
                return;
            case -2:
            case -39:
                if (selectedSlot + 2 < SLOT_COUNT) {
                    selectedSlot += 2;
                }
                repaint();
                return;
            case -3:
                if ((selectedSlot % 2) == 1) {
                    selectedSlot--;
                }
                repaint();
                return;
            case -4:
                if ((selectedSlot % 2) == 0 && selectedSlot + 1 < SLOT_COUNT) {
                    selectedSlot++;
                }
                repaint();
                return;
            case -6:
            case -21:
                overviewMode = false;
                overlayVisible = true;
                repaint();
                return;
            case -7:
            case -22:
                // Background slots are reset, but the overview stays open.
                unloadInactiveSlots();
                return;
            default:
        }
    }

    /**
     * The panel hit test includes its edges, so it covers 57x16 px. A press on it starts a
     * possible drag and is not passed to the slot.
     */
    public static void handlePointerPressed(int x, int y) {
        if (!runtimeReady) {
            if (slots[0] != null) {
                slots[0].pointerPressed(x, y);
            }
            return;
        }
        int w = getCanvasWidth(canvas);
        int h = getCanvasHeight(canvas);
        if (overviewMode) {
            handleOverviewPointer(x, y, w, h);
            return;
        }
        if (overlayVisible) {
            handleMenuPointer(x, y, w, h);
            return;
        }
        if (x >= panelX && x <= panelX + PANEL_W && y >= panelY && y <= panelY + PANEL_H) {
            dragging = true;
            dragMoved = false;
            dragStartX = x;
            dragStartY = y;
            panelStartX = panelX;
            panelStartY = panelY;
            return;
        }
        Drawable d = slots[currentSlot];
        if (d != null) {
            d.pointerPressed(x, y);
        }
    }

    /**
     * Once the finger moves more than 6 px in either axis, dragMoved stays true even if the finger
     * comes back. The new position is the start position plus the delta, clamped to the screen:
     * from 92 with dx = -100, max(0, min(184, -8)) = 0.
     */
    public static void handlePointerDragged(int x, int y) {
        if (!runtimeReady) {
            if (slots[0] != null) {
                slots[0].pointerDragged(x, y);
            }
            return;
        }
        if (dragging) {
            int dx = x - dragStartX;
            int dy = y - dragStartY;
            if (Math.abs(dx) > 6 || Math.abs(dy) > 6) {
                dragMoved = true;
            }
            if (dragMoved) {
                int w = getCanvasWidth(canvas);
                int h = getCanvasHeight(canvas);
                panelX = Math.max(0, Math.min(w - PANEL_W, panelStartX + dx));
                panelY = Math.max(0, Math.min(h - PANEL_H, panelStartY + dy));
                repaint();
            }
            return;
        }
        // Drags that didn't start on the panel are ignored while an overlay is shown.
        if (overviewMode || overlayVisible) {
            return;
        }
        Drawable d = slots[currentSlot];
        if (d != null) {
            d.pointerDragged(x, y);
        }
    }

    public static void handlePointerReleased(int x, int y) {
        if (!runtimeReady) {
            if (slots[0] != null) {
                slots[0].pointerReleased(x, y);
            }
            return;
        }
        // A panel press released before the drag threshold counts as a tap and toggles the menu; a
        // real drag just leaves the panel where it was dropped.
        if (dragging) {
            boolean moved = dragMoved;
            dragging = false;
            dragMoved = false;
            if (!moved) {
                selectedSlot = currentSlot;
                overlayVisible = !overlayVisible;
                repaint();
            }
            return;
        }
        if (overviewMode || overlayVisible) {
            return;
        }
        Drawable d = slots[currentSlot];
        if (d != null) {
            d.pointerReleased(x, y);
        }
    }

    private static void handleMenuPointer(int x, int y, int w, int h) {
        int mw = w - 12;
        if (mw > 260) {
            mw = 260;
        }
        int top = 22;
        int bottom = 22;
        int rowH = (h - 20 - top - bottom) / SLOT_COUNT;
        if (rowH > 32) {
            rowH = 32;
        } else if (rowH < 22) {
            rowH = 22;
        }
        int mh = top + rowH * SLOT_COUNT + bottom + 6;
        int mx = (w - mw) / 2;
        int my = (h - mh) / 2;
        if (my < 2) {
            my = 2;
        }
        // Any tap outside the menu closes it.
        if (x < mx || x > mx + mw || y < my || y > my + mh) {
            overlayVisible = false;
            repaint();
            return;
        }

        // Checked before the list, so the whole header strip from mx + mw - 39 quits the app.
        if (y >= my && y <= my + top && x >= mx + mw - 36 - 3) {
            quitApp();
            return;
        }
        int listY = my + top + 2;
        // The row comes from the offset: with listY = 63 and rowH = 32, y = 130 gives 67 / 32 = 2,
        // which is slot 2. A tap on a row opens it directly instead of just moving the cursor.
        if (y >= listY && y < listY + SLOT_COUNT * rowH) {
            int idx = (y - listY) / rowH;
            if (idx >= 0 && idx < SLOT_COUNT) {
                Drawable d = slots[idx];
                boolean active = d != null && d.isActive();
                if (active && idx > 0 && x >= mx + mw - 34) {
                    closeSlot(idx);
                    return;
                }
                switchSlot(idx);
            }
            return;
        }
        // Taps between the list and the footer, and on the header outside the quit area, fall
        // through without effect.
        if (y >= my + mh - bottom - 2) {
            int bw = (mw - 12) / 3;
            if (x < mx + 4 + bw) {
                overlayVisible = false;
                overviewMode = true;
                repaint();
            } else if (x < mx + 7 + bw * 2) {
                switchSlot(selectedSlot);
            } else {
                overlayVisible = false;
                repaint();
            }
        }
    }

    /**
     * Footer buttons are checked first, with boundaries at 3 + bw and 5 + 2 * bw, and header taps
     * are ignored.
     */
    private static void handleOverviewPointer(int x, int y, int w, int h) {
        int top = 18;
        int bottom = 20;
        if (y >= h - bottom) {
            int bw = (w - 8) / 3;
            if (x < 2 + bw + 1) {
                overviewMode = false;
                overlayVisible = true;
                repaint();
            } else if (x < 5 + bw * 2) {
                switchSlot(selectedSlot);
            } else {
                unloadInactiveSlots();
            }
            return;
        }
        if (y <= top) {
            return;
        }
        int areaH = h - top - bottom - 4;
        int cellW = (w - 6) / 2;
        int cellH = areaH / 3;
        // The column comes from the screen half, not from the cell edges. The row comes from
        // cellH: with cellH = 92, y = 200 gives (200 - 20) / 92 = 1, and x = 150 gives column 1,
        // so slot 3 opens.
        int col = x >= w / 2 ? 1 : 0;
        // Math.max prevents division by zero on screens so short that cellH would be 0.
        int row = (y - top - 2) / Math.max(1, cellH);
        if (row < 0 || row >= 3) {
            return;
        }
        int idx = row * 2 + col;
        if (idx >= 0 && idx < SLOT_COUNT) {
            switchSlot(idx);
        }
    }
}
