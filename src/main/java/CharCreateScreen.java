public final class CharCreateScreen extends Layout implements ResultCallback {
    private static CharCreateScreen instance;
    private static TextField2 menu;
    private static int selectedIndexA;
    private static int selectedIndexB;
    private static int focusIndex;
    private static int[][] optionTable = {{11, 12, 13, 14}, {2, 3, 4, 5}};
    private static int[] firstOptionSet = {9, 0};
    private static int[] secondOptionSet = {10, 1};
    private MenuButton nameField;
    private MenuButton raceField;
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
        if (Config.screenWidth == 128) {
            Notifier.setSize(128, 120);
            Notifier.originX = (Config.screenWidth - 128) / 2;
            Notifier.originY = 0;
        } else {
            Notifier.setSize(170, 190);
            Notifier.originX = (Config.screenWidth - 170) / 2;
            Notifier.originY = (Config.screenHeight - 220) / 2;
        }
        selectedIndexA = 1;
        menu = new TextField2();
        menu.title = Strings.titleText;
        menu.width = 100;
        menu.x = Notifier.originX + 45;
        menu.x = Notifier.originX + Notifier.width / 2 - menu.width / 2;
        menu.y = Notifier.originY + 62;
        if (Config.screenWidth == 128)
            menu.width = 60;
        menu.height = 26;
        menu.focused = true;
        menu.setAnchor(0);
        selectedIndexA = 1;
        selectedIndexB = 0;
        centerCommand = new MenuButton(Strings.confirmLabel, this, 8000, null);
        leftCommand = new MenuButton(Strings.backLabel, this, 8001, null);
        nameField = new MenuButton("", this, 8002, null, Notifier.originX + Notifier.width / 2 - Layout.buttonWidth / 2, Notifier.originY + 70 + 30);
        raceField = new MenuButton("", this, 8003, null, Notifier.originX + Notifier.width / 2 - Layout.buttonWidth / 2, Notifier.originY + 70 + 70);
        rightCommand = menu.okButton;
    }

    /**
     * Handles logic when entering the screen.
     */
    public final void onEnter() {
        selectedIndexA = Config.frameCount % 2;
        selectedIndexB = Config.frameCount % 4;
        super.onEnter();
    }

    /**
     * Handles key input for the screen, delegating to the menu.
     * @param key The key event code.
     */
    public final void handleKey(int key) {
        menu.handleKey(key);
    }

    /**
     * Refreshes the screen, handling button updates and input.
     */
    public final void refresh() {
    	Notifier.scrollX++;
        if (Notifier.scrollX > Config.screenWidth * 3 + 100)
            Notifier.scrollX = 100;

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
        if (raceField != null)
            raceField.handleClick();
        if (nameField != null)
            nameField.handleClick();
    }

    /**
     * Handles input logic specific to this screen, including menu and field selection.
     */
    public final void handleInput() {
        // Key slots 2, 8, 4 and 6 are up, down, left and right
        if (Config.keys[2] && --focusIndex < 0)
            focusIndex = Strings.focusItems.length - 1;

        if (Config.keys[8] && ++focusIndex >= Strings.focusItems.length)
            focusIndex = 0;

        if (focusIndex == 0) {
            rightCommand = menu.okButton;
            menu.activate();
        }

        if (focusIndex == 1) {
            // Name field selection logic
            if (Config.keys[4] && --selectedIndexA < 0)
                selectedIndexA = Strings.nameOptions.length - 1;

            if (Config.keys[6] && ++selectedIndexA > Strings.nameOptions.length - 1)
                selectedIndexA = 0;

            rightCommand = null;
        }
        if (focusIndex == 2) {
            // Race field selection logic
            if (Config.keys[4] && --selectedIndexB < 0)
                selectedIndexB = Strings.raceOptions[0].length - 1;

            if (Config.keys[6] && ++selectedIndexB > Strings.raceOptions[0].length - 1)
                selectedIndexB = 0;
        }

        if (Config.pointerPressed && Config.pointerIn(Notifier.originX + 5, Notifier.originY + 65, Notifier.width - 5, Layout.ROW_HEIGHT))
            focusIndex = 0;

        super.handleInput();
        Config.clearKeys();
    }

    /**
     * Paints the character creation screen, including background, preview, and UI elements.
     * @param g The Graphics2 context.
     */
    public final void paint(Graphics2 g) {
        int index = 0;
        try {
            Config.beginPaint(g);

            // Draw background frame
            UiRenderer.drawFrame(Notifier.originX, Notifier.originY, Notifier.width, Notifier.height, g);

            // Calculate row height based on screen width
            int rowHeight = 40;
            if (Config.screenWidth == 128)
                rowHeight = 20;

            int index2 = 1;
            // Set up item sets for preview
            int baseIndex = optionTable[selectedIndexA][selectedIndexB];
            int firstIndex = firstOptionSet[selectedIndexA];
            int secondIndex = secondOptionSet[selectedIndexA];
            int itemRowIndex = 1;
            // Get item sets for rendering
            ItemSlots baseSlots = Notifier.slots[baseIndex];
            ItemSlots firstSlots = Notifier.slots[firstIndex];
            ItemSlots secondSlots = Notifier.slots[secondIndex];
            int centerX = Config.screenWidth / 2;
            int baseY = Notifier.originY + 50;
            int selectedSkinIndex = 1;
            // Draw the character preview
            Draw.drawSprite(g, firstSlots.parts[Player.partOffsets[0][1][0]].imageId, centerX + Player.partOffsets[0][1][1] + firstSlots.parts[Player.partOffsets[0][1][0]].offsetX, baseY - Player.partOffsets[0][1][2] + firstSlots.parts[Player.partOffsets[0][1][0]].offsetY, 0, 0);
            Draw.drawSprite(g, secondSlots.parts[Player.partOffsets[0][2][0]].imageId, centerX + Player.partOffsets[0][2][1] + secondSlots.parts[Player.partOffsets[0][2][0]].offsetX, baseY - Player.partOffsets[0][2][2] + secondSlots.parts[Player.partOffsets[0][2][0]].offsetY, 0, 0);
            Draw.drawSprite(g, baseSlots.parts[Player.partOffsets[0][0][0]].imageId, centerX + Player.partOffsets[0][0][1] + baseSlots.parts[Player.partOffsets[0][0][0]].offsetX, baseY - Player.partOffsets[0][0][2] + baseSlots.parts[Player.partOffsets[0][0][0]].offsetY, 0, 0);
            int hovered = selectedSkinIndex;
            // Draw arrow buttons if not using soft buttons
            if (!Config.touchScreen) {
                itemRowIndex = 0;
                while (itemRowIndex < Strings.focusItems.length) {
                    if (focusIndex == itemRowIndex) {
                        index2 = itemRowIndex > 0 ? -5 : 0;
                        Draw.drawSprite(g, 989, Notifier.originX + 10 + (Config.frameCount % 7 > 3 ? 1 : 0), Notifier.originY + 76 + itemRowIndex * rowHeight + index2, 2, Colors.ARROW_COLOR);
                        Draw.drawSprite(g, 989, Notifier.originX + Notifier.width - 15 - (Config.frameCount % 7 > 3 ? 1 : 0), Notifier.originY + 76 + itemRowIndex * rowHeight + index2, 0, Colors.ARROW_COLOR);
                    }
                    itemRowIndex++;
                }
            }
            hovered = selectedSkinIndex;
            // Draw name and race selection fields
            if (Config.touchScreen) {
                nameField.text = Strings.nameOptions[selectedIndexA];
                nameField.paint(g);
                raceField.text = Strings.raceOptions[selectedIndexA][selectedIndexB];
                raceField.paint(g);
            } else {
                UiRenderer.drawInsetFrame(nameField.x, nameField.y, nameField.width, nameField.height, g);
                if (focusIndex == 1) {
                    g.setColor(UiRenderer.HIGHLIGHT_COLOR);
                    g.fillRect(nameField.x, nameField.y, nameField.width, nameField.height);
                    UiRenderer.drawInsetFrame(nameField.x, nameField.y, nameField.width, nameField.height, g);
                }
                UiRenderer.drawInsetFrame(raceField.x, raceField.y, raceField.width, raceField.height, g);
                if (focusIndex == 2) {
                    g.setColor(UiRenderer.HIGHLIGHT_COLOR);
                    g.fillRect(raceField.x, raceField.y, raceField.width, raceField.height);
                    UiRenderer.drawInsetFrame(raceField.x, raceField.y, raceField.width, raceField.height, g);
                }
                Font2.font.drawString(g, Strings.nameOptions[selectedIndexA], Notifier.originX + 85, Notifier.originY + 66 + rowHeight * 1, 2);
                Font2.font.drawString(g, Strings.raceOptions[selectedIndexA][selectedIndexB], Notifier.originX + 85, Notifier.originY + 66 + rowHeight * 2, 2);
            }
            // Draw title/name text field
            menu.x = Notifier.originX + Notifier.width / 2 - menu.width / 2;
            menu.y = Notifier.originY + 62;
            menu.title = Strings.titleText;
            menu.paint(g);
            super.paint(g);
            g.setColor(0);
        } catch (Exception ex) {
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
            case 8000:
                // Confirm character creation
                NetworkManager.getInstance().sendCharacter(menu.getText(), selectedIndexA, optionTable[selectedIndexA][selectedIndexB]);
            return;
            case 8001:
                // Go back to previous screen
                if (GameManager.getInstance().inMenu)
                    Config.currentScreen.onEnter();
                else
                    GameManager.getInstance().onEnter();

            return;
            case 8002:
                lastAction = 1;
                focusIndex = 1;
                if (lastAction == focusIndex && --selectedIndexA < 0) {
                    selectedIndexA = Strings.nameOptions.length - 1;
                    return;
                }
            break;
            case 8003:
                lastAction = 2;
                focusIndex = 2;
                if (lastAction == focusIndex && ++selectedIndexB > Strings.raceOptions[0].length - 1)
                    selectedIndexB = 0;
            break;
            default:
            break;
        }
    }
}
