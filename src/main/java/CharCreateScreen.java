/**
 * A character-creation screen where the player types a name, cycles through gender and hair
 * choices, sees a three-sprite preview built from them, and sends the result to the network layer
 * on confirm. The selection state is held in static fields, so the instance from getInstance and
 * any other instance share it. The constructor sizes the Notifier panel and places the name field
 * and the two choice buttons relative to it. Each frame, handleInput moves focus with up and down
 * and changes the focused choice with left and right, refresh repositions the soft commands on
 * wide touch screens, and paint draws the panel, the preview and the fields. Button presses arrive
 * through onResult with ids 8000 to 8003.
 */
public final class CharCreateScreen extends Layout implements ResultCallback {
    private static CharCreateScreen instance;
    private static TextField2 nameInput;
    private static int genderIndex;
    private static int hairIndex;
    private static int focusIndex;
    /**
     * Head part ids indexed by gender, then hair, with four hair variants per gender. The chosen
     * entry is both the preview head and the value sent on confirm.
     */
    private static int[][] headParts = {{11, 12, 13, 14}, {2, 3, 4, 5}};
    /**
     * Body part id per gender index; for example, genderIndex 0 picks slot 9 and genderIndex 1
     * picks slot 0.
     */
    private static int[] bodyParts = {9, 0};
    private static int[] legParts = {10, 1};
    private MenuButton genderButton;
    private MenuButton hairButton;
    /**
     * Set by onResult to 1 for the gender button and 2 for the hair button.
     */
    private int lastAction = 0;

    /**
     * Gets the singleton instance of CharCreateScreen.
     * @return The CharCreateScreen instance.
     */
    public static CharCreateScreen getInstance() {
        if (instance == null)
            instance = new CharCreateScreen();
        return instance;
    }

    public CharCreateScreen() {
        // A 128-pixel-wide screen gets a 128x120 panel pinned to the top-left. Otherwise a 170x190
        // panel is centred using a 220-pixel height, so a 240x320 screen puts the origin at (35,
        // 50).
        if (Config.screenWidth == 128) {
            Notifier.setSize(128, 120);
            Notifier.originX = (Config.screenWidth - 128) / 2;
            Notifier.originY = 0;
        } else {
            Notifier.setSize(170, 190);
            Notifier.originX = (Config.screenWidth - 170) / 2;
            Notifier.originY = (Config.screenHeight - 220) / 2;
        }
        genderIndex = 1;
        nameInput = new TextField2();
        nameInput.title = Strings.charNameTitle;
        nameInput.width = 100;
        nameInput.x = Notifier.originX + 45;
        // Centres the field in the panel: with the 170-wide panel and width 100 this is originX +
        // 35. The narrower width for 128-wide screens is set afterwards, and paint recomputes x
        // from it.
        nameInput.x = Notifier.originX + Notifier.width / 2 - nameInput.width / 2;
        nameInput.y = Notifier.originY + 62;
        if (Config.screenWidth == 128)
            nameInput.width = 60;
        nameInput.height = 26;
        nameInput.focused = true;
        nameInput.setAnchor(0);
        genderIndex = 1;
        hairIndex = 0;
        centerCommand = new MenuButton(Strings.confirmLabel, this, 8000, null);
        leftCommand = new MenuButton(Strings.backLabel, this, 8001, null);
        // The gender and hair buttons are centred in the panel, 40 pixels apart, at originY + 100
        // and originY + 140.
        genderButton = new MenuButton("", this, 8002, null, Notifier.originX + Notifier.width / 2 - Layout.buttonWidth / 2, Notifier.originY + 70 + 30);
        hairButton = new MenuButton("", this, 8003, null, Notifier.originX + Notifier.width / 2 - Layout.buttonWidth / 2, Notifier.originY + 70 + 70);
        // The right soft command starts as the text field's delete button because the name row has
        // focus. handleInput removes it while the gender row is focused.
        rightCommand = nameInput.deleteButton;
    }

    /**
     * Handles logic when entering the screen.
     */
    public final void onEnter() {
        // The starting look comes from the frame counter. For example, frameCount 7 gives gender 1
        // and hair 3, so each visit can open with a different preview.
        genderIndex = Config.frameCount % 2;
        hairIndex = Config.frameCount % 4;
        super.onEnter();
    }

    /**
     * Handles key input for the screen, delegating to the name input.
     * @param key The key event code.
     */
    public final void handleKey(int key) {
        nameInput.handleKey(key);
    }

    /**
     * Refreshes the screen, handling button updates and input.
     */
    public final void refresh() {
    	// scrollX wraps back to 100 once it passes three screen widths plus 100, for example past
    	// 484 on a 128-wide screen.
    	Notifier.scrollX++;
        if (Notifier.scrollX > Config.screenWidth * 3 + 100)
            Notifier.scrollX = 100;

        // On touch screens at least 320 wide, the three soft commands sit 26 pixels above the
        // bottom edge, placed around the horizontal centre: left at centre - 160, centre at centre
        // - 35 and right at centre + 88.
        if (Config.touchScreen && Config.screenWidth >= 320) {
            if (leftCommand != null) {
                leftCommand.x = Config.screenWidth / 2 - 160;
                leftCommand.y = Config.screenHeight - 26;
            }
            if (centerCommand != null) {
                centerCommand.x = Config.screenWidth / 2 - 35;
                centerCommand.y = Config.screenHeight - 26;
            }
            if (rightCommand != null) {
                rightCommand.x = Config.screenWidth / 2 + 88;
                rightCommand.y = Config.screenHeight - 26;
            }
        }
        // Both choice buttons get a chance to process clicks on every refresh. They were built
        // with this screen and ids 8003 and 8002.
        if (hairButton != null)
            hairButton.handleClick();
        if (genderButton != null)
            genderButton.handleClick();
    }

    /**
     * Handles input logic specific to this screen, including name input and field selection.
     */
    public final void handleInput() {
        // Key slots 2, 8, 4 and 6 are up, down, left and right
        if (Config.keys[2] && --focusIndex < 0)
            focusIndex = Strings.focusItems.length - 1;

        // Focus wraps in both directions over Strings.focusItems. With three items, up from 0 goes
        // to 2 and down from 2 goes to 0.
        if (Config.keys[8] && ++focusIndex >= Strings.focusItems.length)
            focusIndex = 0;

        // While the name row is focused, the field is activated on every input pass and its delete
        // button is restored as the right command.
        if (focusIndex == 0) {
            rightCommand = nameInput.deleteButton;
            nameInput.activate();
        }

        // Left and right on the gender row wrap over genderOptions, and the right command is
        // removed while this row has focus.
        if (focusIndex == 1) {
            // Gender field selection logic
            if (Config.keys[4] && --genderIndex < 0)
                genderIndex = Strings.genderOptions.length - 1;

            if (Config.keys[6] && ++genderIndex > Strings.genderOptions.length - 1)
                genderIndex = 0;

            rightCommand = null;
        }
        // Hair wraps over the length of hairOptions[0] for both genders. The same index then
        // selects from headParts and from hairOptions[genderIndex].
        if (focusIndex == 2) {
            // Hair field selection logic
            if (Config.keys[4] && --hairIndex < 0)
                hairIndex = Strings.hairOptions[0].length - 1;

            if (Config.keys[6] && ++hairIndex > Strings.hairOptions[0].length - 1)
                hairIndex = 0;
        }

        // A pointer press on the name row, which starts at originX + 5 and originY + 65 and spans
        // the panel width, moves focus back to the name field.
        if (Config.pointerPressed && Config.pointerIn(Notifier.originX + 5, Notifier.originY + 65, Notifier.width - 5, Layout.ROW_HEIGHT))
            focusIndex = 0;

        // Keys are cleared after the base handling, so each press is acted on in a single pass.
        super.handleInput();
        Config.clearKeys();
    }

    /**
     * Paints the character creation screen, including background, preview, and UI elements.
     * @param g The Graphics2 context.
     */
    public final void paint(Graphics2 g) {
        // Used only in the log message printed if painting throws.
        int index = 0;
        try {
            Config.beginPaint(g);

            // Draw background frame
            UiRenderer.drawFrame(Notifier.originX, Notifier.originY, Notifier.width, Notifier.height, g);

            // Calculate row height based on screen width
            int rowHeight = 40;
            // The row spacing places the focus arrows: 40 pixels, or 20 on a 128-wide screen.
            if (Config.screenWidth == 128)
                rowHeight = 20;

            int arrowOffsetY = 1;
            // Set up item sets for preview
            int headPart = headParts[genderIndex][hairIndex];
            // Body and legs depend only on gender, while the head depends on both gender and hair.
            int bodyPart = bodyParts[genderIndex];
            int legPart = legParts[genderIndex];
            int row = 1;
            // Get item sets for rendering
            ItemSlots headSlots = Notifier.slots[headPart];
            ItemSlots bodySlots = Notifier.slots[bodyPart];
            ItemSlots legSlots = Notifier.slots[legPart];
            int centerX = Config.screenWidth / 2;
            // Parts are drawn body, then legs, then head, so later parts overlap earlier ones.
            // Each Player.partOffsets[0] entry supplies a part index, an x offset and a y offset.
            // These are combined with the slot part's own offset, measured from the screen centre
            // and originY + 50.
            int baseY = Notifier.originY + 50;
            // Draw the character preview
            Draw.drawSprite(g, bodySlots.parts[Player.partOffsets[0][1][0]].imageId, centerX + Player.partOffsets[0][1][1] + bodySlots.parts[Player.partOffsets[0][1][0]].offsetX, baseY - Player.partOffsets[0][1][2] + bodySlots.parts[Player.partOffsets[0][1][0]].offsetY, 0, 0);
            Draw.drawSprite(g, legSlots.parts[Player.partOffsets[0][2][0]].imageId, centerX + Player.partOffsets[0][2][1] + legSlots.parts[Player.partOffsets[0][2][0]].offsetX, baseY - Player.partOffsets[0][2][2] + legSlots.parts[Player.partOffsets[0][2][0]].offsetY, 0, 0);
            Draw.drawSprite(g, headSlots.parts[Player.partOffsets[0][0][0]].imageId, centerX + Player.partOffsets[0][0][1] + headSlots.parts[Player.partOffsets[0][0][0]].offsetX, baseY - Player.partOffsets[0][0][2] + headSlots.parts[Player.partOffsets[0][0][0]].offsetY, 0, 0);
            // Draw arrow buttons if not using soft buttons
            if (!Config.touchScreen) {
                row = 0;
                while (row < Strings.focusItems.length) {
                    if (focusIndex == row) {
                        // Rows after the first are raised 5 pixels. For example, row 2 with
                        // rowHeight 40 puts the arrows at originY + 76 + 80 - 5 = originY + 151.
                        arrowOffsetY = row > 0 ? -5 : 0;
                        // Both arrows shift one pixel toward the panel centre when frameCount % 7
                        // is 4, 5 or 6, which gives a small pulse.
                        Draw.drawSprite(g, 989, Notifier.originX + 10 + (Config.frameCount % 7 > 3 ? 1 : 0), Notifier.originY + 76 + row * rowHeight + arrowOffsetY, 2, Colors.ARROW_ANCHOR);
                        Draw.drawSprite(g, 989, Notifier.originX + Notifier.width - 15 - (Config.frameCount % 7 > 3 ? 1 : 0), Notifier.originY + 76 + row * rowHeight + arrowOffsetY, 0, Colors.ARROW_ANCHOR);
                    }
                    row++;
                }
            }
            // Draw gender and hair selection fields
            if (Config.touchScreen) {
                // Touch screens show the choices as button labels, and the hair labels come from
                // the row for the current gender.
                genderButton.text = Strings.genderOptions[genderIndex];
                genderButton.paint(g);
                hairButton.text = Strings.hairOptions[genderIndex][hairIndex];
                hairButton.paint(g);
            } else {
                // Without touch, the buttons only supply frames. The focused one is filled with
                // the highlight colour and its frame is redrawn on top, and the option text is
                // drawn at originX + 85 on the matching row.
                UiRenderer.drawInsetFrame(genderButton.x, genderButton.y, genderButton.width, genderButton.height, g);
                if (focusIndex == 1) {
                    g.setColor(UiRenderer.HIGHLIGHT_COLOR);
                    g.fillRect(genderButton.x, genderButton.y, genderButton.width, genderButton.height);
                    UiRenderer.drawInsetFrame(genderButton.x, genderButton.y, genderButton.width, genderButton.height, g);
                }
                UiRenderer.drawInsetFrame(hairButton.x, hairButton.y, hairButton.width, hairButton.height, g);
                if (focusIndex == 2) {
                    g.setColor(UiRenderer.HIGHLIGHT_COLOR);
                    g.fillRect(hairButton.x, hairButton.y, hairButton.width, hairButton.height);
                    UiRenderer.drawInsetFrame(hairButton.x, hairButton.y, hairButton.width, hairButton.height, g);
                }
                Font2.font.drawString(g, Strings.genderOptions[genderIndex], Notifier.originX + 85, Notifier.originY + 66 + rowHeight * 1, 2);
                Font2.font.drawString(g, Strings.hairOptions[genderIndex][hairIndex], Notifier.originX + 85, Notifier.originY + 66 + rowHeight * 2, 2);
            }
            // Draw title/name text field
            nameInput.x = Notifier.originX + Notifier.width / 2 - nameInput.width / 2;
            nameInput.y = Notifier.originY + 62;
            nameInput.title = Strings.charNameTitle;
            nameInput.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception ex) {
            // A failure is logged with its stack trace, and the frame stays as far as it was
            // drawn.
            System.out.println(new StringBuffer().append("CreateCharScr.paint(): ").append(index).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Handles result callbacks from menu buttons and fields.
     * @param id The result id.
     * @param result The result object.
     */
    public final void onResult(int id, Object result) {
        switch (id) {
            // Confirm sends the typed name, the gender index and the head part id; for example,
            // gender 1 with hair 2 sends part 4.
            case 8000:
                // Confirm character creation
                NetworkManager.getInstance().sendCharacter(nameInput.getText(), genderIndex, headParts[genderIndex][hairIndex]);
            return;
            // Back re-enters the current screen if a character has already been picked, and
            // otherwise calls onEnter on the GameManager instance.
            case 8001:
                // Go back to previous screen
                if (GameManager.getInstance().characterPicked)
                    Config.currentScreen.onEnter();
                else
                    GameManager.getInstance().onEnter();

            return;
            case 8002:
                // A gender button press focuses the gender row and steps the gender down, wrapping
                // from 0 to the last option.
                lastAction = 1;
                focusIndex = 1;
                if (lastAction == focusIndex && --genderIndex < 0) {
                    genderIndex = Strings.genderOptions.length - 1;
                    return;
                }
            break;
            case 8003:
                // A hair button press focuses the hair row and steps the hair up, wrapping past
                // the last option to 0.
                lastAction = 2;
                focusIndex = 2;
                if (lastAction == focusIndex && ++hairIndex > Strings.hairOptions[0].length - 1)
                    hairIndex = 0;
            break;
            default:
            break;
        }
    }
}
