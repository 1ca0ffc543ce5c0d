/*
 * Shows a modal inbox panel that pages through a list of Letter objects, draws the selected
 * letter's coin, stamina and gift attachments as a grid of slots, and lets the user claim a letter
 * or close the panel. A caller first calls beginLoading, which shows a loading message and
 * registers the screen as Config.activeDialog, then calls setMails to supply the list.
 * selectedIndex, attachmentCursor and buttonFocus are shared by render, update and the selection
 * methods. update hit-tests pointer presses against the same geometry render draws, then handles
 * key flags. A claim goes to NetworkManager while the letter is marked claimed locally, and Letter
 * caches its derived labels so per-frame drawing rebuilds strings only when their inputs change.
 */
import javax.microedition.lcdui.Image;

public final class InboxScreen
        extends EffectController
        implements ResultCallback {
    /**
     * Created by getInstance on its first call and returned by every later call.
     */
    private static InboxScreen instance;
    /**
     * Letters shown by the panel; setMails replaces it and substitutes an empty vector for null,
     * so it is not left null.
     */
    private SyncVector mails = new SyncVector();
    /**
     * Index of the letter on screen; setMails and the select methods keep it below mails.size(),
     * and it is 0 when the list is empty.
     */
    private int selectedIndex = 0;
    /**
     * Slot number of the highlighted attachment in the selected letter. It is reset to 0 whenever
     * the letter changes, and render clamps it to that letter's attachment count.
     */
    private int attachmentCursor = 0;
    /**
     * 0 focuses the claim button and 1 the close button; the action key activates whichever one is
     * focused.
     */
    private int buttonFocus = 0;
    /**
     * True between beginLoading and setMails; while it is set, the panel shows only a loading
     * message and the close controls.
     */
    private boolean loading = false;
    /**
     * Panel bounds, recomputed by layoutPanel at the start of both render and update so hit tests
     * use the rectangle that was drawn.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Static, so shared by every instance; it stays null if loading failed, and render checks for
     * null before drawing it.
     */
    private static Image openIcon;
    private static Image doneIcon;

    public static InboxScreen getInstance() {
        if (instance == null)
            instance = new InboxScreen();
        return instance;
    }

    public InboxScreen() {
        InboxScreen.loadImages();
        updateCommands();
    }

    /**
     * Loads each icon only while it is still null and swallows load errors; because render also
     * calls this, a failed load is tried again on later frames.
     */
    private static void loadImages() {
        try {
            if (openIcon == null)
                openIcon = ImageCache.loadImage("/hd/thu_on.png");
        } catch (Exception e) {
        }
        try {
            if (doneIcon == null)
                doneIcon = ImageCache.loadImage("/hd/thu_end.png");
        } catch (Exception e) {
        }
    }

    /**
     * Enters the loading state with an empty list and reset cursors, so no index can point past
     * the new list before setMails arrives, and makes this screen the active dialog.
     */
    public final void beginLoading() {
        loading = true;
        mails = new SyncVector();
        selectedIndex = 0;
        attachmentCursor = 0;
        buttonFocus = 0;
        updateCommands();
        Config.activeDialog = this;
    }

    /**
     * Ends loading and installs the list, clamping selectedIndex so the same position stays
     * selected when it still exists. Example: selectedIndex 4 and a new list of 3 gives 2; an
     * empty list gives 0.
     */
    public final void setMails(SyncVector newMails) {
        loading = false;
        mails = newMails != null ? newMails : new SyncVector();
        if (selectedIndex >= mails.size()) {
            selectedIndex = mails.size() > 0 ? mails.size() - 1 : 0;
        }
        attachmentCursor = 0;
        buttonFocus = 0;
        updateCommands();
    }

    public final void refresh() {
        updateCommands();
        Config.activeDialog = this;
    }

    /**
     * The right button always carries code 3. The left button, with code 1, exists only when there
     * is a letter to claim; onResult maps 1 to claimCurrent and 3 to closing.
     */
    private void updateCommands() {
        if (loading || mails == null || mails.size() == 0) {
            this.leftButton = null;
            this.middleButton = null;
            this.rightButton = new MenuButton("\u0110\u00f3ng", this, 3, null);
            return;
        }
        this.leftButton = new MenuButton("Nh\u1eadn", this, 1, null);
        this.middleButton = null;
        this.rightButton = new MenuButton("\u0110\u00f3ng", this, 3, null);
    }

    /**
     * Caps the panel at 236 by 196 pixels with margins of 10 and 14 pixels, then centres it and
     * lifts it 2 pixels. Example on a 240 by 320 screen: width becomes 230, height stays 196,
     * panelX is 5 and panelY is (320-196)/2-2 = 60.
     */
    private void layoutPanel() {
        panelWidth = 236;
        if (panelWidth > Config.screenWidth - 10)
            panelWidth = Config.screenWidth - 10;
        panelHeight = 196;
        if (panelHeight > Config.screenHeight - 14)
            panelHeight = Config.screenHeight - 14;
        panelX = (Config.screenWidth - panelWidth) / 2;
        panelY = (Config.screenHeight - panelHeight) / 2 - 2;
    }

    /**
     * Fills the rectangle first, then draws the border over the fill in a second colour.
     */
    private static void drawBorderBox(Graphics2 g, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
    }

    /**
     * Draws in a fixed order: frame, title, close box and divider, then one of three bodies
     * (loading, empty, or the selected letter). Each body ends with super.render so the base class
     * draws after the panel.
     */
    public final void render(Graphics2 g) {
        InboxScreen.loadImages();
        layoutPanel();
        // Undoes any translation left by earlier drawing, so all coordinates below are screen
        // coordinates, and resets the clip to the full screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, g);
        int titleW = 114;
        int titleH = 18;
        int titleX = panelX + (panelWidth - titleW) / 2;
        int titleY = panelY + 4;
        InboxScreen.drawBorderBox(g, titleX, titleY, titleW, titleH, 3937280, 15159040);
        String title = "H\u1ed8P TH\u01af";
        if (loading || mails == null || mails.size() <= 0) {
            Font2.titleFont.drawString(g, title, titleX + titleW / 2, titleY + 2, 2);
        } else {
            // When letters are present, the title gets a position suffix in the small font, such
            // as " (2/5)" for selectedIndex 1 of 5. Both parts are centred together by subtracting
            // their combined width from titleW.
            String suffix = new StringBuffer().append(" (").append(selectedIndex + 1).append("/").append(mails.size()).append(")").toString();
            int titleDrawX = titleX + (titleW - (Font2.titleFont.stringWidth(title) + Font2.smallFont.stringWidth(suffix))) / 2;
            Font2.titleFont.drawString(g, title, titleDrawX, titleY + 2, 0);
            Font2.smallFont.drawString(g, suffix, titleDrawX + Font2.titleFont.stringWidth(title), titleY + 2, 0);
        }
        int closeX = panelX + panelWidth - 20;
        int closeY = panelY + 5;
        int closeSize = 14;
        UiRenderer.fillBackground(closeX, closeY, closeSize, closeSize, g);
        UiRenderer.drawOutline(closeX, closeY, closeSize, closeSize, g);
        Font2.buttonFont.drawString(g, "x", closeX + closeSize / 2, closeY + 1, 2);
        g.setColor(UiRenderer.BORDER_COLOR);
        g.drawLine(panelX + 8, panelY + 24, panelX + panelWidth - 8, panelY + 24);
        // The loading and empty branches return early, so nothing below this point runs without a
        // selected letter.
        if (loading) {
            Font2.smallFont.drawString(g, "\u0110ang t\u1ea3i h\u1ed9p th\u01b0...", panelX + panelWidth / 2, panelY + panelHeight / 2 - 6, 2);
            Config.drawLoadingIndicator(panelX + panelWidth / 2, panelY + panelHeight / 2 + 16, g, false);
            super.render(g);
            return;
        }
        if (mails == null || mails.size() == 0) {
            if (doneIcon != null) {
                g.drawImage(doneIcon, panelX + panelWidth / 2 - 9, panelY + panelHeight / 2 - 28, 0);
            }
            Font2.smallFont.drawString(g, "H\u1ed9p th\u01b0 tr\u1ed1ng, kh\u00f4ng c\u00f3 th\u01b0 m\u1edbi.", panelX + panelWidth / 2, panelY + panelHeight / 2 - 6, 2);
            // These button bounds are repeated in update's hit test for the empty state; the two
            // places must change together.
            int btnW = 66;
            int btnH = 20;
            int btnX = panelX + (panelWidth - btnW) / 2;
            int btnY = panelY + panelHeight - 26;
            UiRenderer.fillBackground(btnX, btnY, btnW, btnH, g);
            UiRenderer.drawOutline(btnX, btnY, btnW, btnH, g);
            Font2.buttonFont.drawString(g, "\u0110\u00f3ng", btnX + btnW / 2, btnY + 4, 2);
            super.render(g);
            return;
        }
        // selectedIndex is in range here because setMails and the select methods keep it below
        // mails.size() and the empty case returned above.
        Letter letter = (Letter) mails.elementAt(selectedIndex);
        int iconY = panelY + 27;
        Image statusIcon = letter.claimed ? doneIcon : openIcon;
        if (statusIcon != null) {
            g.drawImage(statusIcon, panelX + 9, iconY - 1, 0);
        }
        // With more than one letter, arrows flank a centred title narrowed to leave room for them.
        // With one letter, the title is left-aligned after the status icon with a wider limit.
        if (mails.size() > 1) {
            UiRenderer.fillBackground(panelX + 29, iconY, 18, 16, g);
            UiRenderer.drawOutline(panelX + 29, iconY, 18, 16, g);
            Font2.buttonFont.drawString(g, "<", panelX + 38, iconY + 2, 2);
            UiRenderer.fillBackground(panelX + panelWidth - 27, iconY, 18, 16, g);
            UiRenderer.drawOutline(panelX + panelWidth - 27, iconY, 18, 16, g);
            Font2.buttonFont.drawString(g, ">", panelX + panelWidth - 18, iconY + 2, 2);
            String displayTitle = letter.wrapTitle(Font2.buttonFont, panelWidth - 62 - 20);
            Font2.buttonFont.drawString(g, displayTitle, panelX + panelWidth / 2, iconY + 2, 2);
        } else {
            String displayTitle = letter.wrapTitle(Font2.buttonFont, panelWidth - 26 - 18);
            Font2.buttonFont.drawString(g, displayTitle, panelX + 32, iconY + 2, 0);
        }
        int senderY = iconY + 18;
        Font2.infoFont.drawString(g, letter.getSenderLabel(), panelX + 10, senderY, 0);
        Font2.smallFont.drawString(g, letter.getExpiryLabel(System.currentTimeMillis()), panelX + panelWidth - 10, senderY, 1);
        int attachmentX = panelX + 8;
        int attachmentY = senderY + 13;
        int attachmentW = panelWidth - 16;
        // The attachment box fills the height between its top and a 30-pixel strip kept for the
        // bottom buttons.
        int attachmentH = panelHeight - (attachmentY - panelY) - 30;
        UiRenderer.fillBackground(attachmentX, attachmentY, attachmentW, attachmentH, g);
        UiRenderer.drawOutline(attachmentX, attachmentY, attachmentW, attachmentH, g);
        int innerX = attachmentX + 5;
        int innerY = attachmentY + 5;
        Font2.smallFont.drawString(g, "V\u1eadt ph\u1ea9m \u0111\u00ednh k\u00e8m bao g\u1ed3m:", innerX + 2, innerY, 0);
        innerY += 14;
        int slotSize = 28;
        int gap = 5;
        // Slots are 28 pixels with 5-pixel gaps, so each column takes 33 pixels. Example:
        // panelWidth 236 gives attachmentW 220 and (220-14)/33 = 6 columns; a very narrow panel
        // still gets one column.
        int columns = (attachmentW - 14) / (slotSize + gap);
        if (columns < 1) {
            columns = 1;
        }
        int itemCount = countAttachments(letter);
        // A cursor left over from a letter with more attachments is pulled back to this letter's
        // last slot; with no attachments it becomes 0.
        if (attachmentCursor >= itemCount) {
            attachmentCursor = itemCount > 0 ? itemCount - 1 : 0;
        }
        // slotIndex counts slots in the order coins, stamina, gifts. countAttachments,
        // drawAttachmentLine and update's hit test use the same order, so a slot number means the
        // same attachment in each. Placement is row-major: slot 7 with 6 columns is column 1 of
        // row 1.
        int slotIndex = 0;
        if (letter.coinReward > 0) {
            int slotX = innerX + 2 + slotIndex % columns * (slotSize + gap);
            int slotY = innerY + slotIndex / columns * (slotSize + gap);
            InboxScreen.drawSlot(g, slotX, slotY, slotSize, attachmentCursor == slotIndex);
            InboxScreen.drawIcon(g, 492, slotX + slotSize / 2, slotY + slotSize / 2);
            String coinText = InboxScreen.formatCount(letter.coinReward);
            Font2.infoFont.drawString(g, coinText, slotX + slotSize - 2, slotY + slotSize - 8, 1);
            ++slotIndex;
        }
        if (letter.staminaReward > 0) {
            int slotX = innerX + 2 + slotIndex % columns * (slotSize + gap);
            int slotY = innerY + slotIndex / columns * (slotSize + gap);
            InboxScreen.drawSlot(g, slotX, slotY, slotSize, attachmentCursor == slotIndex);
            InboxScreen.drawIcon(g, 400, slotX + slotSize / 2, slotY + slotSize / 2);
            String staminaText = InboxScreen.formatCount(letter.staminaReward);
            Font2.accentFont.drawString(g, staminaText, slotX + slotSize - 2, slotY + slotSize - 8, 1);
            ++slotIndex;
        }
        if (letter.attachedGifts != null) {
            int i = 0;
            // Gifts stop being drawn once 12 slots are filled, and the coin and stamina slots
            // count toward the 12.
            while (i < letter.attachedGifts.size() && slotIndex < 12) {
                int slotX = innerX + 2 + slotIndex % columns * (slotSize + gap);
                int slotY = innerY + slotIndex / columns * (slotSize + gap);
                InboxScreen.drawSlot(g, slotX, slotY, slotSize, attachmentCursor == slotIndex);
                Item2 item = (Item2) letter.attachedGifts.elementAt(i);
                if (item != null && item.template != null) {
                    Draw.drawSprite(g, item.template.iconId, slotX + slotSize / 2, slotY + slotSize / 2, 0, 3);
                    // A count label is drawn only when maxDurability is above 1, and a plus label
                    // only when enhanceLevel is above 0.
                    if (item.maxDurability > 1) {
                        Font2.smallFont.drawString(g, new StringBuffer().append("x").append(item.maxDurability).toString(), slotX + slotSize - 2, slotY + slotSize - 8, 1);
                    }
                    if (item.enhanceLevel > 0) {
                        Font2.infoFont.drawString(g, new StringBuffer().append("+").append(item.enhanceLevel).toString(), slotX + 2, slotY + 1, 0);
                    }
                }
                ++i;
                ++slotIndex;
            }
        }
        if (itemCount == 0) {
            Font2.smallFont.drawString(g, "(Th\u01b0 n\u00e0y kh\u00f4ng c\u00f3 qu\u00e0 t\u1eb7ng \u0111\u00ednh k\u00e8m)", attachmentX + attachmentW / 2, innerY + 12, 2);
        }
        // The bottom line of the box describes the attachment under attachmentCursor.
        drawAttachmentLine(g, letter, innerX + 2, attachmentY + attachmentH - 14, attachmentW - 14);
        int bottomY = panelY + panelHeight - 25;
        int claimW = 76;
        int closeBtnW = 66;
        // The claim and close buttons sit on either side of the panel centre, each 6 pixels from
        // it; update repeats these numbers for its hit test.
        int claimX = panelX + panelWidth / 2 - claimW - 6;
        int closeBtnX = panelX + panelWidth / 2 + 6;
        if (buttonFocus == 0) {
            UiRenderer.fillHighlight(claimX, bottomY, claimW, 20, g);
        } else {
            UiRenderer.fillBackground(claimX, bottomY, claimW, 20, g);
        }
        UiRenderer.drawOutline(claimX, bottomY, claimW, 20, g);
        if (letter.claimed) {
            Font2.buttonFont.drawString(g, "\u0110\u00e3 nh\u1eadn", claimX + claimW / 2, bottomY + 4, 2);
        } else {
            Font2.titleFont.drawString(g, "Nh\u1eadn qu\u00e0", claimX + claimW / 2, bottomY + 4, 2);
        }
        if (buttonFocus == 1) {
            UiRenderer.fillHighlight(closeBtnX, bottomY, closeBtnW, 20, g);
        } else {
            UiRenderer.fillBackground(closeBtnX, bottomY, closeBtnW, 20, g);
        }
        UiRenderer.drawOutline(closeBtnX, bottomY, closeBtnW, 20, g);
        Font2.buttonFont.drawString(g, "\u0110\u00f3ng", closeBtnX + closeBtnW / 2, bottomY + 4, 2);
        super.render(g);
    }

    /**
     * Draws the slot background sprite, falling back to a plain filled box if drawing throws. A
     * selected slot gets a border one pixel outside the slot, and other slots get a border on the
     * slot's edge.
     */
    private static void drawSlot(Graphics2 g, int x, int y, int size, boolean selected) {
        try {
            Draw.drawSprite(g, 154, x + size / 2, y + size / 2, 0, 3);
        } catch (Exception e) {
            UiRenderer.fillBackground(x, y, size, size, g);
        }
        if (selected) {
            g.setColor(UiRenderer.WHITE_COLOR);
            g.drawRect(x - 1, y - 1, size + 1, size + 1);
        } else {
            g.setColor(12281361);
            g.drawRect(x, y, size, size);
        }
    }

    /**
     * Any exception from drawing the sprite is swallowed, so a failed icon leaves the slot without
     * an icon instead of ending the frame.
     */
    private static void drawIcon(Graphics2 g, int imageId, int x, int y) {
        try {
            Draw.drawSprite(g, imageId, x, y, 0, 3);
        } catch (Exception e) {
        }
    }

    /**
     * Shortens by integer division and drops the remainder: 1500 gives "1k", 2500000 gives "2M",
     * and 999 stays "999".
     */
    private static String formatCount(long value) {
        if (value >= 1000000) {
            return new StringBuffer().append(value / 1000000).append("M").toString();
        }
        if (value >= 1000) {
            return new StringBuffer().append(value / 1000).append("k").toString();
        }
        return String.valueOf(value);
    }

    /**
     * Builds the expiry label and caches it on the letter, rebuilding only when the mode or the
     * day or hour count changes, so a call every frame usually returns the same string.
     */
    private static String buildExpiryText(Letter letter, long now) {
        // Remaining time is clamped at 0 for expiry times already past, so an expired letter with
        // a positive expiresAt falls into mode 1.
        long expiryMs = letter.expiresAt > now ? letter.expiresAt - now : 0L;
        long days = expiryMs / 86400000;
        // mode: 3 = days left, 2 = hours left, 1 = expires today, 0 = no expiry set
        int mode = 3;
        if (letter.expiresAt <= 0) {
            days = 0L;
            mode = 0;
        } else if (days == 0L) {
            days = expiryMs / 3600000;
            mode = days > 0 ? 2 : 1;
        }
        if (letter.expiryText == null || letter.expiryMode != mode || letter.expiryDays != days) {
            if (mode == 3) {
                letter.expiryText = new StringBuffer().append("HSD: ").append(days).append(" ngày").toString();
            } else if (mode == 2) {
                letter.expiryText = new StringBuffer().append("HSD: ").append(days).append(" giờ").toString();
            } else if (mode == 1) {
                letter.expiryText = "HSD: Hôm nay";
            } else {
                letter.expiryText = "Hạn: 30 ngày";
            }
            letter.expiryMode = mode;
            letter.expiryDays = days;
        }
        return letter.expiryText;
    }

    /**
     * Counts coin and stamina as one slot each when positive, plus every gift; render and update
     * use this count to bound attachmentCursor and the hit-test loop.
     */
    private int countAttachments(Letter letter) {
        int count = 0;
        if (letter.coinReward > 0) {
            ++count;
        }
        if (letter.staminaReward > 0) {
            ++count;
        }
        if (letter.attachedGifts != null) {
            count += letter.attachedGifts.size();
        }
        return count;
    }

    // Describes the attachment under the cursor: coins first, then stamina, then gifts
    private void drawAttachmentLine(Graphics2 g, Letter letter, int x, int y, int width) {
        // Walks the slot order, decrementing index past each reward that is present. Example:
        // coins present, no stamina, cursor 2 becomes 1 after the coin check and selects the
        // second gift.
        int index = attachmentCursor;
        if (letter.coinReward > 0) {
            if (index == 0) {
                String line = new StringBuffer().append("Xu: +").append(Formatter.formatNumber(String.valueOf(letter.coinReward))).append(" xu").toString();
                Font2.infoFont.drawString(g, UiRenderer.truncateText(Font2.infoFont, line, width), x, y, 0);
                return;
            }
            --index;
        }
        if (letter.staminaReward > 0) {
            if (index == 0) {
                String line = new StringBuffer().append("L\u01b0\u1ee3ng: +").append(Formatter.formatNumber(String.valueOf(letter.staminaReward))).append(" l\u01b0\u1ee3ng").toString();
                Font2.accentFont.drawString(g, UiRenderer.truncateText(Font2.accentFont, line, width), x, y, 0);
                return;
            }
            --index;
        }
        // A gift line is drawn only for an in-range index whose item and template are non-null;
        // otherwise nothing is drawn.
        if (letter.attachedGifts != null && index >= 0 && index < letter.attachedGifts.size()) {
            Item2 item = (Item2) letter.attachedGifts.elementAt(index);
            if (item != null && item.template != null) {
                String line = item.template.name;
                if (item.maxDurability > 1) {
                    line = new StringBuffer().append(line).append(" (x").append(item.maxDurability).append(")").toString();
                }
                if (item.enhanceLevel > 0) {
                    line = new StringBuffer().append(line).append(" +").append(item.enhanceLevel).toString();
                }
                Font2.infoFont.drawString(g, UiRenderer.truncateText(Font2.infoFont, line, width), x, y, 0);
            }
        }
    }

    /**
     * Pointer presses are tested first. A hit clears Config.pointerPressed so the press is handled
     * once, and returns before key handling and super.update for that frame. Otherwise at most one
     * key flag is handled and cleared per call, then super.update runs.
     */
    public final void update() {
        layoutPanel();
        if (Config.pointerPressed) {
            // The close hit area is 20 by 20 starting at panelX+panelWidth-24, a few pixels larger
            // on each side than the 14-pixel box render draws.
            if (Config.pointerIn(panelX + panelWidth - 24, panelY + 4, 20, 20)) {
                Config.pointerPressed = false;
                Config.closeDialog();
                return;
            }
            if (loading || mails == null || mails.size() == 0) {
                int btnW = 66;
                if (Config.pointerIn(panelX + (panelWidth - btnW) / 2, panelY + panelHeight - 26, btnW, 20)) {
                    Config.pointerPressed = false;
                    Config.closeDialog();
                    return;
                }
            } else {
                int iconY = panelY + 27;
                if (mails.size() > 1) {
                    // The arrow hit areas pad the 18 by 16 arrow boxes by 2 pixels on each side.
                    if (Config.pointerIn(panelX + 27, iconY - 2, 22, 20)) {
                        Config.pointerPressed = false;
                        selectPrevious();
                        return;
                    }
                    if (Config.pointerIn(panelX + panelWidth - 29, iconY - 2, 22, 20)) {
                        Config.pointerPressed = false;
                        selectNext();
                        return;
                    }
                }
                Letter letter = (Letter) mails.elementAt(selectedIndex);
                int senderY = iconY + 18;
                int attachmentX = panelX + 8;
                int attachmentY = senderY + 13;
                int attachmentW = panelWidth - 16;
                // innerY here equals render's attachmentY + 5 + 14, and slotX below equals
                // render's innerX + 2, so the hit grid lines up with the drawn slots.
                int innerY = attachmentY + 19;
                int slotSize = 28;
                int gap = 5;
                int columns = (attachmentW - 14) / (slotSize + gap);
                if (columns < 1) {
                    columns = 1;
                }
                int itemCount = countAttachments(letter);
                int i = 0;
                // Tests slots in the same row-major order render uses; a hit only moves
                // attachmentCursor and does not claim anything.
                while (i < itemCount) {
                    int slotX = attachmentX + 7 + i % columns * (slotSize + gap);
                    int slotY = innerY + i / columns * (slotSize + gap);
                    if (Config.pointerIn(slotX, slotY, slotSize, slotSize)) {
                        attachmentCursor = i;
                        Config.pointerPressed = false;
                        return;
                    }
                    ++i;
                }
                int bottomY = panelY + panelHeight - 25;
                int claimW = 76;
                int closeBtnW = 66;
                int claimX = panelX + panelWidth / 2 - claimW - 6;
                int closeBtnX = panelX + panelWidth / 2 + 6;
                if (Config.pointerIn(claimX, bottomY, claimW, 20)) {
                    Config.pointerPressed = false;
                    claimCurrent();
                    return;
                }
                if (Config.pointerIn(closeBtnX, bottomY, closeBtnW, 20)) {
                    Config.pointerPressed = false;
                    Config.closeDialog();
                    return;
                }
            }
        }
        // Key 4 and key 6 change letters with wrap-around, keys 2 and 8 move buttonFocus within
        // 0..1, and key 5 activates the focused button, or closes when there are no letters.
        if (Config.keys[4]) {
            Config.keys[4] = false;
            selectPrevious();
        } else if (Config.keys[6]) {
            Config.keys[6] = false;
            selectNext();
        } else if (Config.keys[2]) {
            Config.keys[2] = false;
            if (buttonFocus > 0) {
                --buttonFocus;
            }
        } else if (Config.keys[8]) {
            Config.keys[8] = false;
            if (buttonFocus < 1) {
                ++buttonFocus;
            }
        } else if (Config.keys[5]) {
            Config.keys[5] = false;
            if (mails != null && mails.size() > 0) {
                if (buttonFocus == 0) {
                    claimCurrent();
                } else {
                    Config.closeDialog();
                }
            } else {
                Config.closeDialog();
            }
        }
        super.update();
    }

    /**
     * Wraps from the first letter to the last, so index 0 of 4 becomes 3. With zero or one letter
     * nothing changes, including the cursor.
     */
    public final void selectPrevious() {
        if (mails != null && mails.size() > 1) {
            if (selectedIndex > 0) {
                --selectedIndex;
            } else {
                selectedIndex = mails.size() - 1;
            }
            attachmentCursor = 0;
        }
    }

    /**
     * Wraps with modulo, so index 3 of 4 becomes 0.
     */
    public final void selectNext() {
        if (mails != null && mails.size() > 1) {
            selectedIndex = (selectedIndex + 1) % mails.size();
            attachmentCursor = 0;
        }
    }

    /**
     * Scans the following letters in circular order, trying offsets 1 through size so the current
     * letter is checked last. Example: size 3 and index 1 checks 2, 0, then 1. If every letter is
     * claimed, the selection stays where it is.
     */
    private void selectNextUnclaimed() {
        if (mails == null || mails.size() <= 1) {
            return;
        }
        int size = mails.size();
        int offset = 1;
        while (offset <= size) {
            int candidate = (selectedIndex + offset) % size;
            Letter letter = (Letter) mails.elementAt(candidate);
            if (letter != null && !letter.claimed) {
                selectedIndex = candidate;
                attachmentCursor = 0;
                return;
            }
            ++offset;
        }
    }

    /**
     * Sends the claim for the letter's giftId, marks the letter claimed locally without waiting
     * for a reply, and moves to the next unclaimed letter. A letter already marked claimed only
     * shows a message and sends nothing.
     */
    public final void claimCurrent() {
        if (mails == null || selectedIndex < 0 || selectedIndex >= mails.size()) {
            return;
        }
        Letter letter = (Letter) mails.elementAt(selectedIndex);
        if (letter.claimed) {
            Config.showMessage("Thư này bạn đã nhận phần thưởng rồi.");
            return;
        }
        NetworkManager.getInstance().claimMail(letter.giftId);
        letter.claimed = true;
        selectNextUnclaimed();
    }

    /**
     * Marks every non-null letter claimed locally, then sends a single claim-all request; the
     * request is sent even when mails is null.
     */
    public final void claimAll() {
        if (mails != null) {
            int index = 0;
            while (index < mails.size()) {
                Letter letter = (Letter) mails.elementAt(index);
                if (letter != null) {
                    letter.claimed = true;
                }
                ++index;
            }
        }
        NetworkManager.getInstance().claimAllMail();
    }

    /**
     * Receives button codes: 1 claims the current letter, 2 and 3 close the dialog, and any other
     * code is ignored.
     */
    public final void onResult(int code, Object data) {
        switch (code) {
            case 1: {
                claimCurrent();
                break;
            }
            case 2:
            case 3: {
                Config.closeDialog();
            }
        }
    }

    /**
     * One inbox entry plus display strings built on demand. Each cached string remembers the input
     * it was built from and is rebuilt only when that input changes.
     */
    public static class Letter {
        public long giftId;
        public String title;
        public String senderName = "Hệ thống";
        public String content;
        public boolean read;
        public boolean claimed;
        public long expiresAt;
        public long coinReward;
        public int staminaReward;
        public SyncVector attachedGifts;
        public String remainingText;
        public String expiryText;
        public String senderLabel;
        private String lastSenderName;
        /**
         * lastRemainingDays and expiryMode start at -1 so the first lookup sees a change and
         * builds its text; expiryMode otherwise holds only 0 to 3.
         */
        private int lastRemainingDays = -1;
        private int expiryMode = -1;
        private long expiryDays;
        String expiryDateText;
        long expiryDateSource;
        private TextCache titleWrapper;
        private TextCache senderWrapper;

        /**
         * Creates the TextCache on first use and passes a fallback title when title is null.
         */
        public final String wrapTitle(Font2 font, int maxWidth) {
            if (titleWrapper == null) {
                titleWrapper = new TextCache();
            }
            return titleWrapper.lookup(font, title != null ? title : "Thư", maxWidth);
        }

        public final String wrapSender(Font2 font, int maxWidth) {
            if (senderWrapper == null) {
                senderWrapper = new TextCache();
            }
            return senderWrapper.lookup(font, senderName != null && senderName.length() != 0 ? senderName : "Hệ thống", maxWidth);
        }

        public final String getRemainingDays(int days) {
            if (remainingText == null || lastRemainingDays != days) {
                remainingText = new StringBuffer().append("Còn ").append(days).append(" ngày").toString();
                lastRemainingDays = days;
            }
            return remainingText;
        }

        public final String getSenderLabel() {
            // Compares senderName by reference, so the label is rebuilt whenever the field holds a
            // different String object than at the last build.
            if (senderLabel == null || lastSenderName != senderName) {
                senderLabel = new StringBuffer().append("Người gửi: ").append(senderName != null ? senderName : "Hệ thống").toString();
                lastSenderName = senderName;
            }
            return senderLabel;
        }

        public final String getExpiryLabel(long now) {
            return InboxScreen.buildExpiryText(this, now);
        }
    }
}
