/*
 * Draws the shared pieces of the game's interface on a Graphics2: shortened labels, button frames,
 * the command bar, tabs cut from a tile image, and framed panels with optional touch-mode corner
 * art. The colour fields are mutable statics read at draw time, so changing one changes later
 * frames. In touch mode drawCommandButtons records the buttons it places in slotButtons. Most
 * positions come from Config and Layout, and the touch flag switches between a soft-key text bar
 * and drawn buttons.
 */
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Panel fill used by drawFrame and fillBackground. The next three are the selected, unselected
     * and border colours of the fallback button frame.
     */
    public static int FRAME_COLOR = 0x642200;
    public static int HIGHLIGHT_COLOR = 0x923200;
    public static int SHADOW_COLOR = 0x3C1400;
    public static int BORDER_COLOR = 0xE84F00;
    public static int WHITE_COLOR = 0xFFFFFF;
    /** The commands last drawn in the three bottom slots (touch mode), for Layout.isTouched. */
    public static MenuButton[] slotButtons = new MenuButton[3];
    /**
     * Height of the non-touch bottom bar painted by drawBottomBar.
     */
    public static int BAR_HEIGHT = 24;
    private static int reserved;

    {
        int[] vs = {15970400, -844109861, 2250052, 16374659, 15906669, 12931125, 3108954};
    }

    public static String truncateText(Font2 font, String str, int maxWidth) {
        // Returns the string unchanged if it fits, otherwise the longest prefix that fits with
        // "..." appended, or an empty string when nothing fits.
        if (str == null || maxWidth <= 0) return "";
        if (font.stringWidth(str) <= maxWidth) return str;
        String ellipsis = "...";
        int ellipsisWidth = font.stringWidth(ellipsis);
        if (ellipsisWidth > maxWidth) return "";
        int availableWidth = maxWidth - ellipsisWidth;
        int totalWidth = 0;
        int endIdx = 0;
        int len = str.length();
        // Widths are summed per character. With maxWidth 30 and a 9-pixel ellipsis, 21 pixels
        // remain, so six-pixel characters give three (18) and the fourth (24) stops the loop.
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            int glyphW = font.charWidth(c);
            if (totalWidth + glyphW > availableWidth) break;
            totalWidth += glyphW;
            endIdx = i + 1;
        }
        // Not even the first character fits beside the ellipsis.
        if (endIdx <= 0) return "";
        return str.substring(0, endIdx) + ellipsis;
    }

    public static void drawButtonFrame(Graphics2 g, int x, int y, int w, int h, boolean selected) {
        // With no button image the 70 threshold has no effect, because the image branch also needs
        // both images.
        int threshold = Notifier.buttonImage != null ? Graphics2.getImageWidth(Notifier.buttonImage) : 70;
        // The images are used only when both are loaded and the box is at least as wide as the
        // normal image; otherwise the frame is drawn with fills and lines.
        if (Notifier.buttonImage != null && Notifier.buttonSelectedImage != null && w >= threshold) {
            g.drawImage(selected ? Notifier.buttonSelectedImage : Notifier.buttonImage, x, y, 0);
            return;
        }
        // Boxes over 3 px in both directions get a filled interior, a border-colour outline and an
        // inner black line; smaller ones get a plain fill.
        if (w > 3 && h > 3) {
            g.setColor(selected ? HIGHLIGHT_COLOR : SHADOW_COLOR);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(BORDER_COLOR);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else {
            g.setColor(selected ? HIGHLIGHT_COLOR : SHADOW_COLOR);
            g.fillRect(x, y, w, h);
        }
    }

    public static void drawCommandButtons(Graphics2 g, MenuButton leftBtn, MenuButton midBtn, MenuButton rightBtn) {
        // Touch mode uses the touch font and a text offset of 3 instead of 1.
        Font2 font = Config.touchScreen ? Font2.touchFont : Font2.defaultFont;
        int textYOff = Config.touchScreen ? 3 : 1;
        // With screenHeight 320 and buttonHeight 30, slots start at y 291 and touch text at y 297.
        int slotY = Config.screenHeight - Layout.buttonHeight + 1;
        int textY = Config.screenHeight - Layout.buttonHeight + 4 + textYOff;

        // In soft-key mode the left and right labels are fitted to a third of the width less 4,
        // and the middle one to a full third; the right one may show an icon instead.
        if (!Config.touchScreen) {
            if (leftBtn != null) font.drawString(g, leftBtn.fitText(font, Config.screenWidth / 3 - 4), 5, textY, 0);
            if (midBtn != null) font.drawString(g, midBtn.fitText(font, Config.screenWidth / 3), Config.centerX, textY, 2);
            if (rightBtn != null) {
                if (rightBtn.icon != null) {
                    g.drawImage(rightBtn.icon, Config.screenWidth - 5, Config.screenHeight - 11, 8 | 2);
                } else {
                    font.drawString(g, rightBtn.fitText(font, Config.screenWidth / 3 - 4), Config.screenWidth - 5, textY, 1);
                }
            }
            return;
        }

        // Stored even when null, so a missing button also clears its old slot. Soft-key mode
        // returns before this and leaves the array unchanged.
        slotButtons[0] = leftBtn;
        slotButtons[1] = midBtn;
        slotButtons[2] = rightBtn;
        // Buttons with null or empty text are not drawn.
        if (leftBtn != null && leftBtn.text != null && leftBtn.text.length() > 0) {
            // A button with a positive x and y paints itself where it is. Otherwise it goes in
            // fixed slot 0 and is highlighted when Layout.focusIndex is 0. The middle and right
            // buttons follow the same rule with slots 1 and 2.
            if (leftBtn.x > 0 && leftBtn.y > 0) {
                leftBtn.paint(g);
            } else {
                int slotX = Layout.slotX(0);
                drawButtonFrame(g, slotX, slotY, Layout.buttonWidth, Layout.buttonHeight, Layout.focusIndex == 0);
                font.drawString(g, leftBtn.fitText(font, Layout.buttonWidth - 8), slotX + (Layout.buttonWidth >> 1), textY, 2);
            }
        }

        if (midBtn != null && midBtn.text != null && midBtn.text.length() > 0) {
            if (midBtn.x > 0 && midBtn.y > 0) {
                midBtn.paint(g);
            } else {
                int slotX = Layout.slotX(1);
                drawButtonFrame(g, slotX, slotY, Layout.buttonWidth, Layout.buttonHeight, Layout.focusIndex == 1);
                font.drawString(g, midBtn.fitText(font, Layout.buttonWidth - 8), slotX + (Layout.buttonWidth >> 1), textY, 2);
            }
        }

        if (rightBtn != null && rightBtn.text != null && rightBtn.text.length() > 0) {
            if (rightBtn.x > 0 && rightBtn.y > 0) {
                rightBtn.paint(g);
            } else {
                int slotX = Layout.slotX(2);
                drawButtonFrame(g, slotX, slotY, Layout.buttonWidth, Layout.buttonHeight, Layout.focusIndex == 2);
                font.drawString(g, rightBtn.fitText(font, Layout.buttonWidth - 8), slotX + (Layout.buttonWidth >> 1), textY, 2);
            }
        }
    }

    public static void drawBottomBar(Graphics2 g) {
        // Only in soft-key mode: a black bar BAR_HEIGHT+1 tall at the bottom, then a one-pixel
        // grey line one pixel below its top. With BAR_HEIGHT 24 and height 320, the bar starts at
        // 296 and the line is at 297.
        if (!Config.touchScreen) {
            g.setColor(0);
            g.fillRect(0, Config.screenHeight - BAR_HEIGHT, Config.screenWidth, BAR_HEIGHT + 1);
            g.setColor(0x888888);
            g.fillRect(0, Config.screenHeight - (BAR_HEIGHT - 1), Config.screenWidth, 1);
        }
    }

    public static void drawLabeledTab(Graphics2 g, boolean active, int x, int y, int w, int h, int textX, int textY, String text) {
        g.setColor(0);
        // The tile image holds 29x27 tiles stacked vertically. Inactive tabs use the tiles at y 0,
        // 27 and 54 for left cap, middle and right cap; active tabs use those at 81, 108 and 135.
        if (active) {
            g.drawRegion(Notifier.tabImage, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 135, 29, 27, 0, x + w - 29, y, 0);
            // One middle tile is laid against the right cap and (w-58)/29 more from x+29, so
            // widths that are not multiples of 29 are still covered. For w 100, one tile spans
            // x+29 to x+58, the extra one spans x+42 to x+71, and the cap starts at x+71.
            g.drawRegion(Notifier.tabImage, 0, 108, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; i++)
                g.drawRegion(Notifier.tabImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
        } else {
            g.drawRegion(Notifier.tabImage, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 54, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 27, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; i++)
                g.drawRegion(Notifier.tabImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
        }
        // Text is clipped to the tab's inside, 3 px in from the left and 1 px in from the top; the
        // clip is not restored on return.
        g.clipRect(x + 3, y + 1, w - 4, h - 4);
        Font2.defaultFont.drawString(g, text, textX, textY, 0);
    }

    /**
     * Uses the same tiles as drawLabeledTab, but draws the text without clipping.
     */
    public static void drawSimpleTab(Graphics2 g, boolean active, int x, int y, int w, int textX, int textY, String text) {
        g.setColor(0);
        if (active) {
            g.drawRegion(Notifier.tabImage, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 135, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 108, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; i++)
                g.drawRegion(Notifier.tabImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
        } else {
            g.drawRegion(Notifier.tabImage, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 54, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(Notifier.tabImage, 0, 27, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; i++)
                g.drawRegion(Notifier.tabImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
        }
        Font2.defaultFont.drawString(g, text, textX, textY, 0);
    }

    /**
     * Unlike the other helpers, this is an instance method. The first line starts at y + 20 minus
     * one font height, and each further line steps down by the font height, centred on x + w/2.
     */
    public final void drawMessageBox(Graphics2 g, int x, int y, int w, int h, String[] lines, Image icon) {
        if (icon == null) {
            drawFrame(x, y, w, h, g);
            int lineY = y + 20 - Font2.defaultFont.getHeight();
            for (int i = 0; i < lines.length; i++) {
                Font2.defaultFont.drawString(g, lines[i], x + w / 2, lineY, 2);
                lineY += Font2.defaultFont.getHeight();
            }
        } else {
            // With an icon, the frame grows upward by the icon height and every text line moves up
            // by the same amount, while the icon is placed around the box centre.
            drawFrame(x, y - icon.getHeight(), w, h + icon.getHeight(), g);
            g.drawImage(icon, x + w / 2, y + h / 2 - 4, 1 | 32);
            int lineY = y + 20 - Font2.defaultFont.getHeight();
            for (int i = 0; i < lines.length; i++) {
                Font2.defaultFont.drawString(g, lines[i], x + w / 2, lineY - icon.getHeight(), 2);
                lineY += Font2.defaultFont.getHeight();
            }
        }
    }

    public static void drawFrame(int x, int y, int w, int h, Graphics2 g) {
        // Fills the panel, then draws three rings: black 2 px outside the box, light grey 1 px
        // outside, and dark on the edge pixels, since drawRect with width w-1 covers w pixels.
        g.setColor(FRAME_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, w - 1, h - 1);
        // Touch mode adds corner art from frameCorners[0]. Transforms 2, 1 and 3 follow the MIDP
        // Sprite values (mirror, mirror rotated 180, rotate 180), so one image serves all four
        // corners; frameCorners[1] is centred on the top edge.
        if (Config.touchScreen) {
            g.drawImage(Config.frameCorners[0], x - 4, y - 3, 16 | 4);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 2, x + w + 4, y - 3, DrawAnchors.topRight);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 1, x - 4, y + h + 3, DrawAnchors.bottomLeft);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 3, x + w + 4, y + h + 3, DrawAnchors.bottomRight);
            g.drawImage(Config.frameCorners[1], x + w / 2, y - 4, DrawAnchors.topCenter);
        }
    }

    public static void drawInsetFrame(int x, int y, int w, int h, Graphics2 g) {
        // Draws the same rings and corners as drawFrame without the fill, leaving what is under
        // the box visible.
        g.setColor(0);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, w - 1, h - 1);
        if (Config.touchScreen) {
            g.drawImage(Config.frameCorners[0], x - 4, y - 3, 16 | 4);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 2, x + w + 4, y - 3, DrawAnchors.topRight);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 1, x - 4, y + h + 3, DrawAnchors.bottomLeft);
            g.drawRegion(Config.frameCorners[0], 0, 0, Config.cornerWidth, Config.cornerHeight, 3, x + w + 4, y + h + 3, DrawAnchors.bottomRight);
            g.drawImage(Config.frameCorners[1], x + w / 2, y - 4, DrawAnchors.topCenter);
        }
    }

    public static void fillBackground(int x, int y, int w, int h, Graphics2 g) {
        g.setColor(FRAME_COLOR);
        g.fillRect(x, y, w, h);
    }

    public static void fillHighlight(int x, int y, int w, int h, Graphics2 g) {
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(x, y, w, h);
    }

    public static void drawOutline(int x, int y, int w, int h, Graphics2 g) {
        // Draws only the three rings of drawFrame, with no fill and no corner art.
        g.setColor(0);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
