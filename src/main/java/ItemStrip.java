/*
 * Shows a horizontal row of MenuButton cells above the bottom bar and runs it one frame at a time.
 * openAt lays out the cells and may restore a saved scroll and selection. update reads keys and
 * the pointer to step, drag, tap, hold or close. updateScroll eases the scroll, slides the row
 * and, after a short delay, closes the strip and fires the chosen item, while paint draws only the
 * cells in view. The scroll fields are static, so all strips share one scroll state. saveSelection
 * stores scroll and selected command per slot whenever a strip closes or reopens.
 */
import javax.microedition.lcdui.Image;

public final class ItemStrip implements ResultCallback
{
    public boolean active;
    /**
     * The vector given to openAt, kept by reference; onResult empties and refills this same vector
     * when a chat tab is deleted.
     */
    private SyncVector items;
    public int selectedIndex;
    private int stripLeft;
    private int stripTop;
    private int itemWidth;
    private int itemHeight;
    private int stripY;
    /**
     * Scroll position, in pixels of the row, that scrollOffset springs toward.
     */
    private static int scrollTarget;
    /**
     * Scroll used for drawing; during a drag it may run past 0 or maxScroll, and updateScroll
     * eases it back to scrollTarget after release.
     */
    private static int scrollOffset;
    /**
     * Row width minus screen width, floored at 0. Example: 8 cells of 60 px on a 240 px screen
     * give 480 - 240 = 240.
     */
    private static int maxScroll;
    /**
     * Set to 50 on open and halved by each updateScroll, reaching 0 after six frames: 25, 12, 6,
     * 3, 1, 0.
     */
    private static int overscrollDecay;
    private MenuButton leftButton;
    private MenuButton rightButton;
    private MenuButton deleteButton;
    private static Image normalButtonImage;
    private static Image selectedButtonImage;
    /**
     * While true, neither the close key, the close button nor a release outside the row closes the
     * strip.
     */
    boolean locked;
    /**
     * When the strip is closed by the close key, close button or an outside release, this sends
     * the active strip's selectedIndex through NetworkManager.selectMenu once and then clears
     * itself.
     */
    public boolean pendingSend;
    /**
     * Width of the touch area: row width minus 1, capped at screen width minus 2.
     */
    private int contentWidth;
    /**
     * Frames the pointer has stayed down in the current touch; more than 5 with the pointer at
     * touchX selects the cell under it.
     */
    private int holdFrames;
    /**
     * Pointer X at touch start, or -1000 once a hold or tap has picked a cell, which makes the
     * release's distance check fail so the same touch can't also count as a tap.
     */
    private int touchX;
    /**
     * Last three pointer X values, newest at index 0; the per-frame drag delta and the fling speed
     * come from it.
     */
    private int[] touchHistory;
    /**
     * True from a press inside the row until its release; while set, the outside-release close and
     * both scroll animations are skipped.
     */
    private boolean touching;
    /**
     * True when the touch began while a fling was running; that touch stops the fling but can't
     * pick a cell by holding or tapping and doesn't start a new fling.
     */
    private boolean startedMoving;
    /**
     * Frames left before updateScroll closes the strip and fires the selected item: 2 after a
     * confirm key, 10 after a tap, 1 after releasing a hold.
     */
    private int actionDelay;
    /**
     * Fling speed in hundredths of a pixel per frame, added to scrollTarget by updateScroll and
     * cut to nine tenths each frame.
     */
    private int flingVelocity;
    /**
     * While above 0, a release outside the row doesn't close the strip; update lowers it by one
     * each frame.
     */
    public byte cooldown;
    /**
     * Spring step: four times the distance left to scrollTarget.
     */
    private int scrollAccel;
    /**
     * Spring accumulator in sixteenths of a pixel; only its remainder below 16 carries to the next
     * frame.
     */
    private int scrollVelocity;
    /**
     * -1 means nothing is saved or restored. 0 and 1 index savedScroll and savedCommand.
     */
    private int slot = -1;
    /**
     * Per slot, the last scroll position, clamped to 0..maxScroll when saved.
     */
    private final int[] savedScroll = new int[2];
    /**
     * Per slot, the command of the last selected item, so the selection can be found again even if
     * the items change order.
     */
    private final int[] savedCommand = new int[2];

    /**
     * Records scroll and selected command into the current slot, and is called before
     * selectedIndex or the slot changes. With no valid selection, such as -1 in compact mode or
     * after a drag, the saved command keeps its previous value while the scroll is still updated.
     */
    private void saveSelection()
    {
        if (this.slot < 0 || this.items == null) return;
        this.savedScroll[this.slot] = Math.max(0, Math.min(scrollOffset, maxScroll));
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size())
            this.savedCommand[this.slot] = ((MenuButton) this.items.elementAt(this.selectedIndex)).command;
    }

    public ItemStrip()
    {
        this.leftButton = new MenuButton(Strings.select, 0);
        // The close button exists only outside compact mode, placed near the bottom right from the
        // screen size and bottom bar height.
        this.rightButton = Config.compact ? null : new MenuButton(Strings.closeLabel, 0, Config.screenWidth - 1 + -70, Config.screenHeight - Layout.bottomBarHeight + 1);
        this.deleteButton = null;
        this.touchHistory = new int[3];
    }

    /**
     * Closes the strip without firing anything. saveSelection must run first because it reads
     * selectedIndex, which is set to -1 below.
     */
    public final void reset()
    {
        saveSelection();
        this.active = false;
        this.locked = false;
        this.pendingSend = false;
        this.cooldown = 0;
        this.actionDelay = 0;
        this.holdFrames = 0;
        this.touchX = 0;
        this.touching = false;
        this.startedMoving = false;
        this.deleteButton = null;
        this.selectedIndex = -1;
    }

    /**
     * Opens with no slot, so nothing is restored now or saved when this strip closes.
     */
    public final void open(SyncVector v)
    {
        openAt(v, -1);
    }

    public final void openAt(SyncVector v, int slot)
    {
        // Saves under the slot of whatever was open before, so that state is kept before the slot
        // is replaced.
        saveSelection();
        // Any slot other than 0 or 1 becomes -1.
        this.slot = (slot >= 0 && slot < 2) ? slot : -1;
        this.flingVelocity = 0;
        this.actionDelay = 0;
        this.touching = false;
        this.locked = false;
        this.pendingSend = false;
        SpeechBubble.current = null;
        DirectionHint.reset();
        // An empty vector leaves items, active and selection as they were, apart from the flags
        // cleared above.
        if (v.size() == 0) return;
        this.items = v;
        // Cells are square, 60 by 60 px.
        this.itemHeight = (this.itemWidth = 60);
        for (int n = 0; n < v.size(); n++)
        {
            ((MenuButton) v.elementAt(n)).getLines(this.itemWidth - 8);
        }
        // Centres the row. Example: 3 cells on a 240 px screen give (240 - 180) / 2 = 30; a row
        // wider than the screen gives a negative value, clamped to 1.
        this.stripLeft = (Config.screenWidth - v.size() * this.itemWidth) / 2;
        if (this.stripLeft < 1)
        {
            this.stripLeft = 1;
        }
        // Puts the row just above the bottom bar; compact mode lifts it 3 px more.
        this.stripTop = Config.screenHeight - this.itemHeight - (UiRenderer.BAR_HEIGHT + 1);
        if (Config.compact)
        {
            this.stripTop -= 3;
        }
        // Starting stripY at stripTop means no slide-in; updateScroll only moves stripY while it
        // is below stripTop.
        this.stripY = this.stripTop;
        this.active = true;
        this.selectedIndex = 0;
        maxScroll = this.items.size() * this.itemWidth - Config.screenWidth;
        if (maxScroll < 0)
        {
            maxScroll = 0;
        }
        scrollTarget = 0;
        scrollOffset = 0;
        if (this.slot >= 0)
        {
            // The saved scroll is clamped to the new maxScroll and the selection is found by
            // command; with no match it stays on the first item.
            scrollOffset = scrollTarget = Math.min(this.savedScroll[this.slot], maxScroll);
            for (int i = 0; i < v.size(); i++)
                if (((MenuButton) v.elementAt(i)).command == this.savedCommand[this.slot])
                {
                    this.selectedIndex = i;
                    break;
                }
            if (!Config.compact)
            {
                // Outside compact mode the scroll is nudged so the whole selected cell shows.
                // Example: stripLeft 1 and index 6 give selX 361; on a 240 px screen 361 + 60 >
                // 240, so scrollOffset becomes 421 - 240 = 181, then is clamped to maxScroll.
                int selX = this.stripLeft + this.selectedIndex * this.itemWidth;
                if (selX < scrollOffset)
                    scrollOffset = selX;
                else if (selX + this.itemWidth > scrollOffset + Config.screenWidth)
                    scrollOffset = selX + this.itemWidth - Config.screenWidth;
                scrollOffset = scrollTarget = Math.max(0, Math.min(scrollOffset, maxScroll));
            }
        }
        overscrollDecay = 50;
        this.contentWidth = v.size() * this.itemWidth - 1;
        if (this.contentWidth > Config.screenWidth - 2)
        {
            this.contentWidth = Config.screenWidth - 2;
        }
        if (Config.compact)
        {
            // Compact mode opens with no selection, overriding any restored one; the first forward
            // key then selects item 0 and the first back key the last item.
            this.selectedIndex = -1;
        }
    }

    public final void update()
    {
        // One frame of input: keys first, then the delete target for the current selection, then
        // pointer handling. Does nothing while the strip is closed.
        if (!this.active) return;
        if (this.cooldown > 0)
        {
            this.cooldown -= 1;
        }
        boolean moved = false;
        // Back keys step the selection left, wrapping from the first item to the last; from -1
        // they also land on the last.
        if (Config.keys[2] || Config.keys[4])
        {
            moved = true;
            this.selectedIndex--;
            if (this.selectedIndex < 0)
                this.selectedIndex = this.items.size() - 1;
        }
        else if (Config.keys[8] || Config.keys[6])
        {
            moved = true;
            // Forward keys step right and wrap to 0; from -1 they land on 0.
            this.selectedIndex++;
            if (this.selectedIndex > this.items.size() - 1)
                this.selectedIndex = 0;
        }
        else if (Config.keys[5])
        {
            // deleteButton here is the one built at the end of the previous update, so this key
            // acts on last frame's selection.
            if (this.deleteButton != null)
            {
                if (this.deleteButton.command > 0)
                {
                    if (this.deleteButton.listener == Notifier.getInstance())
                        Notifier.getInstance().performCommand(this.deleteButton.command, this.deleteButton.payload);
                    else
                        onResult(this.deleteButton.command, this.deleteButton.payload);
                }
            }
            else
            {
                // With no delete target the key confirms: updateScroll fires the selected item two
                // frames later.
                this.actionDelay = 2;
            }
        }
        else if (Config.keys[12])
        {
            // A positive command on leftButton goes to onResult; otherwise this key confirms like
            // the one above.
            if (this.leftButton.command > 0)
                onResult(this.leftButton.command, this.leftButton.payload);
            else
                this.actionDelay = 2;
        }
        else if (!this.locked && (Config.keys[13] || Layout.isTouched(this.rightButton)))
        {
            // The close key or close button shuts the strip unless locked; saving first lets the
            // slot keep this scroll and selection.
            saveSelection();
            this.active = false;
            DirectionHint.reset();
            if (this.pendingSend)
            {
                // Reports the selection of Config.activeStrip, not necessarily this strip, then
                // clears the flag so it is sent once.
                NetworkManager.getInstance().selectMenu((byte) 1, Player.local().id, Config.activeStrip.selectedIndex, 0);
                this.pendingSend = false;
            }
        }
        // The delete target is rebuilt each frame. It exists only with chat on, outside compact
        // mode and with a selection whose label names a chat tab of type 2; its command 1000 goes
        // to onResult together with the tab.
        this.deleteButton = null;
        MessageLog tab = null;
        Object obj = null;
        if (Notifier.chatEnabled && !Config.compact && this.selectedIndex != -1)
        {
            MenuButton mb = (MenuButton) this.items.elementAt(this.selectedIndex);
            tab = ChatManager.getInstance().findTab(mb.text);
            if (tab != null && tab.type == 2)
            {
                this.deleteButton = new MenuButton(Strings.deleteLabel, this, 1000, tab);
            }
        }
        if (moved)
        {
            // Puts the selected cell's right edge at screen centre. Example: index 4 on a 240 px
            // screen gives 300 - 120 = 180, then clamped to 0..maxScroll.
            scrollTarget = this.selectedIndex * this.itemWidth + this.itemWidth - Config.screenWidth / 2;
            if (scrollTarget > maxScroll)
            {
                scrollTarget = maxScroll;
            }
            if (scrollTarget < 0)
            {
                scrollTarget = 0;
            }
            // At either end scrollOffset jumps straight to the target, so wrapping from last to
            // first doesn't animate across the whole row.
            if (this.selectedIndex == this.items.size() - 1 || this.selectedIndex == 0)
            {
                scrollOffset = scrollTarget;
            }
        }
        // A release outside the touch area closes the strip, except during cooldown, while locked
        // or mid-touch. Outside compact mode the area starts 23 px above stripTop, where paint
        // draws the cells.
        if (this.cooldown <= 0 && !this.locked && Config.pointerReleased && !Config.pointerIn(this.stripLeft, this.stripTop - (Config.compact ? 0 : 23), this.contentWidth, this.itemHeight) && !this.touching)
        {
            saveSelection();
            this.touchX = 0;
            this.holdFrames = 0;
            this.touching = false;
            this.active = false;
            // Consumed here because this path skips the pointer clearing at the end of update.
            Config.pointerReleased = false;
            if (this.pendingSend)
            {
                NetworkManager.getInstance().selectMenu((byte) 1, Player.local().id, Config.activeStrip.selectedIndex, 0);
                this.pendingSend = false;
            }
        }
        else
        {
            if (Config.pointerHeld)
            {
                // A press inside the area starts a touch. Filling the history with the current X
                // makes the first delta 0; a press during a fling stops it and marks the touch
                // startedMoving.
                if (!this.touching && Config.pointerIn(this.stripLeft, this.stripTop - (Config.compact ? 0 : 23), this.contentWidth, this.itemHeight))
                {
                    int ti = 0;
                    while (ti < this.touchHistory.length)
                    {
                        this.touchHistory[ti] = Config.pointerX;
                        ti++;
                    }
                    this.touchX = Config.pointerX;
                    this.touching = true;
                    this.startedMoving = this.flingVelocity != 0;
                    this.flingVelocity = 0;
                }
                else if (this.touching)
                {
                    this.holdFrames++;
                    int tdiff;
                    int ti;
                    // A hold of more than 5 frames with the pointer at its starting X selects the
                    // cell under it, using scrollTarget. Example: scrollTarget 120, pointerX 70,
                    // stripLeft 1 give (120 + 70 - 1) / 60 = 3. touchX becomes -1000 so this runs
                    // once.
                    if (this.holdFrames > 5 && this.touchX == Config.pointerX && !this.startedMoving)
                    {
                        this.touchX = -1000;
                        this.selectedIndex = (scrollTarget + Config.pointerX - this.stripLeft) / this.itemWidth;
                    }
                    // Any movement since last frame drops the selection, so a drag never fires an
                    // item.
                    if ((tdiff = Config.pointerX - this.touchHistory[0]) != 0 && this.selectedIndex != -1)
                    {
                        this.selectedIndex = -1;
                    }
                    // Shifts the history one place older before storing the new X.
                    ti = this.touchHistory.length - 1;
                    while (ti > 0)
                    {
                        this.touchHistory[ti] = this.touchHistory[ti - 1];
                        ti -= 1;
                    }
                    this.touchHistory[0] = Config.pointerX;
                    // scrollTarget follows the drag within 0..maxScroll, while scrollOffset
                    // follows it unclamped and at half speed once already past either end, giving
                    // a rubber-band pull.
                    scrollTarget -= tdiff;
                    if (scrollTarget < 0)
                        scrollTarget = 0;
                    if (scrollTarget > maxScroll)
                        scrollTarget = maxScroll;
                    if (scrollOffset < 0 || scrollOffset > maxScroll)
                        tdiff /= 2;
                    scrollOffset -= tdiff;
                }
            }
            if (Config.pointerReleased && this.touching)
            {
                int tdiff = Config.pointerX - this.touchHistory[0];
                Config.pointerReleased = false;
                // A tap: little movement since the last sample and since touch start, and not a
                // fling-stopping touch. It freezes the scroll where it is and fires the cell under
                // the pointer after 10 frames.
                if (MathUtil.abs(tdiff) < 20 && MathUtil.abs(Config.pointerX - this.touchX) < 20 && !this.startedMoving)
                {
                    this.flingVelocity = 0;
                    scrollTarget = Math.max(0, Math.min(scrollOffset, maxScroll));
                    this.touchX = -1000;
                    // A tap past the last item, while the row springs back, selects nothing.
                    this.selectedIndex = (scrollOffset + Config.pointerX - this.stripLeft) / this.itemWidth;
                    if (this.selectedIndex >= this.items.size())
                        this.selectedIndex = -1;
                    this.holdFrames = 0;
                    this.actionDelay = 10;
                }
                else if (this.selectedIndex != -1 && this.holdFrames > 5)
                {
                    // Releasing after a hold-select fires it on the next updateScroll.
                    this.holdFrames = 0;
                    this.actionDelay = 1;
                }
                else if (this.selectedIndex == -1 && !this.startedMoving)
                {
                    // A drag release: past either end the row springs back to it; otherwise it may
                    // fling.
                    if (scrollOffset < 0)
                    {
                        scrollTarget = 0;
                    }
                    else if (scrollOffset > maxScroll)
                    {
                        scrollTarget = maxScroll;
                    }
                    else
                    {
                        // The three deltas sum to Config.pointerX - touchHistory[2]. More than 10 px
                        // gives ±1000, in 1/100 px, continuing the direction the drag was
                        // scrolling.
                        tdiff = Config.pointerX - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                        int flingStep;
                        if (tdiff > 10)
                            flingStep = 10;
                        else if (tdiff < -10)
                            flingStep = -10;
                        else
                            flingStep = 0;
                        // Example: tdiff 15 gives flingStep 10 and flingVelocity -1000, which
                        // updateScroll turns into moves of 10, 9, 8 px and so on.
                        this.flingVelocity = -flingStep * 100;
                    }
                }
                this.touching = false;
                this.holdFrames = 0;
                Config.pointerReleased = false;
            }
            // Pointer states are cleared and input advanced only on this branch; the
            // outside-release close above skips both.
            Config.clearPointerStates();
            Config.advanceInput();
        }
    }

    /**
     * Per-frame animation: fling, spring, slide-in, then the pending action.
     */
    public final void updateScroll()
    {
        if (this.flingVelocity != 0 && !this.touching)
        {
            // Within range scrollOffset moves with the fling; at an end only scrollTarget is
            // clamped and the spring below eases the offset there.
            scrollTarget += this.flingVelocity / 100;
            if (scrollTarget < 0)
            {
                scrollTarget = 0;
            }
            else if (scrollTarget > maxScroll)
            {
                scrollTarget = maxScroll;
            }
            else
            {
                scrollOffset = scrollTarget;
            }
            // Loses a tenth per frame and stops once under 1 px per frame: 1000 becomes 900, 810,
            // 729 and so on.
            this.flingVelocity = this.flingVelocity * 9 / 10;
            if (this.flingVelocity < 100 && this.flingVelocity > -100)
            {
                this.flingVelocity = 0;
            }
        }
        if (scrollOffset != scrollTarget && !this.touching)
        {
            // Each frame moves about a quarter of the gap and keeps the sub-pixel remainder.
            // Example from remainder 0: a gap of 40 gives 160, a move of 160 >> 4 = 10 and
            // remainder 0; a gap of -3 gives -12, a move of -1 and remainder 4.
            this.scrollAccel = scrollTarget - scrollOffset << 2;
            this.scrollVelocity += this.scrollAccel;
            scrollOffset += this.scrollVelocity >> 4;
            this.scrollVelocity &= 15;
        }
        if (this.stripY > this.stripTop)
        {
            int step;
            // Slides the row up by half the remaining distance, at least 1 px, until stripY
            // reaches stripTop.
            step = this.stripY - this.stripTop >> 1;
            if (step < 1)
            {
                step = 1;
            }
            this.stripY -= step;
        }
        if (overscrollDecay != 0 && (overscrollDecay >>= 1) < 0)
        {
            overscrollDecay = 0;
        }
        if (this.actionDelay > 0)
        {
            // While an action is pending, chat is turned off each frame.
            this.actionDelay -= 1;
            Notifier.chatEnabled = false;
            if (this.actionDelay == 0)
            {
                // When the delay runs out the strip saves, closes and fires the selected item if
                // the index is valid; a selection of -1 just closes.
                saveSelection();
                this.active = false;
                MenuButton mb;
                if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size() && (mb = (MenuButton) this.items.elementAt(this.selectedIndex)) != null)
                {
                    mb.fire();
                }
            }
        }
    }

    /**
     * Handles only command 1000, the delete target built in update; data is the MessageLog tab to
     * remove.
     */
    public final void onResult(int cmd, Object data)
    {
        if (cmd == 1000)
        {
            MessageLog tab = (MessageLog) data;
            // Removes the tab's owner from the ignore list and the tab itself, then rebuilds the
            // items from the remaining tabs, one per tab carrying its index, followed by the
            // private chat and block world chat entries.
            this.items.removeAllElements();
            ChatManager.getInstance().removeIgnored(tab.owner);
            ChatManager.getInstance().tabs.removeElement(tab);
            for (int n = 0; n < ChatManager.getInstance().tabs.size(); n++)
            {
                MessageLog t2 = (MessageLog) ChatManager.getInstance().tabs.elementAt(n);
                this.items.addElement(new MenuButton(t2.owner, (ResultCallback) null, Notifier.CMD_SELECT_TAB, new Integer(n)));
            }
            this.items.addElement(new MenuButton(Strings.privateChatLabel, (ResultCallback) null, Notifier.CMD_TAB_CHAT, null));
            this.items.addElement(new MenuButton(Strings.blockWorldChatLabel, (ResultCallback) null, Notifier.CMD_TAB_BLOCK, null));
            for (int n = 0; n < this.items.size(); n++)
            {
                ((MenuButton) this.items.elementAt(n)).getLines(this.itemWidth - 8);
            }
            // Scroll bounds and target are recomputed as for a key move, with selectedIndex left
            // unchanged.
            maxScroll = this.items.size() * this.itemWidth - Config.screenWidth;
            if (maxScroll < 0)
            {
                maxScroll = 0;
            }
            scrollTarget = this.selectedIndex * this.itemWidth + this.itemWidth - Config.screenWidth / 2;
            if (scrollTarget > maxScroll)
            {
                scrollTarget = maxScroll;
            }
            if (scrollTarget < 0)
            {
                scrollTarget = 0;
            }
            if (this.selectedIndex == this.items.size() - 1 || this.selectedIndex == 0)
            {
                scrollOffset = scrollTarget;
            }
        }
    }

    /**
     * Draws the cells in view, then a left arrow when the row is scrolled. Exceptions while
     * drawing are printed and swallowed.
     */
    public final void paint(Graphics2 g)
    {
        try
        {
            // Resets the translation to the origin, then shifts by -scrollOffset so cells are
            // drawn in row coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(-scrollOffset, 0);
            // Only cells overlapping the screen are drawn. Example: scrollOffset 130, stripLeft 1,
            // screen 240 give first 129 / 60 = 2 and end 369 / 60 + 1 = 7, so cells 2 to 6.
            int firstVisible = Math.max(0, (scrollOffset - this.stripLeft) / this.itemWidth);
            int visibleEnd = Math.min(this.items.size(), (scrollOffset + Config.screenWidth - this.stripLeft) / this.itemWidth + 1);
            int ti;
            if (Config.compact)
            {
                for (int n = firstVisible; n < visibleEnd; n++)
                {
                    if (n == this.selectedIndex)
                    {
                        g.drawImage(selectedButtonImage, this.stripLeft + n * this.itemWidth + 1, this.stripY + 1, 0);
                    }
                    else
                    {
                        g.drawImage(normalButtonImage, this.stripLeft + n * this.itemWidth + 1, this.stripY + 1, 0);
                    }
                    String[] lines = ((MenuButton) this.items.elementAt(n)).getLines(this.itemWidth - 8);
                    // Centres the lines vertically at 14 px each: two lines in a 60 px cell start
                    // (60 - 28) / 2 + 1 = 17 px below stripY.
                    int ly = this.stripY + (this.itemHeight - lines.length * (7 * 2)) / 2 + 1;
                    ti = 0;
                    while (ti < lines.length)
                    {
                        if (Notifier.chatEnabled)
                        {
                            // With chat on, a line naming an ignored player blinks, using the
                            // highlight font while frameCount % 10 is 6 to 9.
                            if (ChatManager.getInstance().isIgnored(lines[ti]))
                            {
                                if (Config.frameCount % 10 > 5)
                                {
                                    Font2.FONT_HIGHLIGHT.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                                }
                                else
                                {
                                    Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                                }
                            }
                            else
                            {
                                Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                            }
                        }
                        else
                        {
                            Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                        }
                        ti++;
                    }
                }
            }
            else
            {
                // Same drawing as compact mode, 23 px higher.
                for (int n = firstVisible; n < visibleEnd; n++)
                {
                    if (n == this.selectedIndex)
                    {
                        g.drawImage(selectedButtonImage, this.stripLeft + n * this.itemWidth + 1, this.stripY + 1 - 23, 0);
                    }
                    else
                    {
                        g.drawImage(normalButtonImage, this.stripLeft + n * this.itemWidth + 1, this.stripY + 1 - 23, 0);
                    }
                    String[] lines = ((MenuButton) this.items.elementAt(n)).getLines(this.itemWidth - 8);
                    int ly = this.stripY + (this.itemHeight - lines.length * (7 * 2)) / 2 + 1 - 23;
                    ti = 0;
                    while (ti < lines.length)
                    {
                        if (Notifier.chatEnabled)
                        {
                            if (ChatManager.getInstance().isIgnored(lines[ti]))
                            {
                                if (Config.frameCount % 10 > 5)
                                {
                                    Font2.FONT_HIGHLIGHT.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                                }
                                else
                                {
                                    Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                                }
                            }
                            else
                            {
                                Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                            }
                        }
                        else
                        {
                            Font2.FONT_NORMAL.drawString(g, lines[ti], this.stripLeft + n * this.itemWidth + this.itemWidth / 2 - 2, ly + ti * 14, 2);
                        }
                        ti++;
                    }
                }
            }
            // Back to screen coordinates for the arrow.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // The arrow sits 23 px below the top of the cells in both modes, since compact cells
            // are drawn at stripY and others at stripY - 23.
            int ay = this.stripY + (Config.compact ? 23 : 0);
            if (scrollOffset > 0)
            {
                g.setColor(UiRenderer.SHADOW_COLOR);
                g.fillRect(0, ay, 10, 14);
                Font2.FONT_SMALL.drawString(g, "<", 1, ay, 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both button images are loaded once and shared by every strip.
     */
    static
    {
        normalButtonImage = ImageCache.loadImage("/hd/btnlBig0.png");
        selectedButtonImage = ImageCache.loadImage("/hd/btnlBig1.png");
    }
}
