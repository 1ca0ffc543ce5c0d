/**
 * A map unit whose look comes from the shared UnitType table, with a looping effect animation on
 * top. updateState picks an effect only while none is set. It chooses Notifier.effects 57 or 62
 * from the local player's quest step or the Notifier's selected type, and from how far the local
 * path has got. resetAllUnits clears every effect so the choice is made again. draw shows types
 * 13, 31 and 27 as one sprite and any other type as three parts from Notifier.slots, followed by
 * the effect frame and the type name.
 */
public final class AnimatedUnit extends Player {
    public UnitType unitType;
    /**
     * The constructor indexes this by typeIndex, so it must be filled before any unit is built and
     * must hold that index.
     */
    public static UnitType[] unitTypes;
    /**
     * Indexed by the local player's quest.stepIndex. Index 0 is never read because stepIndex must
     * be above 0, and a stepIndex of 7 or more falls outside the array.
     */
    private static final byte[] frameCycle = {-1, 9, 9, 10, 10, 11, 11};

    public AnimatedUnit(int id, int kind, int x, int y, int typeIndex) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.unitType = unitTypes[typeIndex];
    }

    /**
     * Every element of Notifier.units is cast to AnimatedUnit, so the list must hold only these. A
     * null effect with effectFrame -1 keeps draw from showing an overlay until updateState picks a
     * new effect.
     */
    public static void resetAllUnits() {
        for (int i = 0; i < Notifier.units.size(); ++i) {
            Player unit;
            (unit = (AnimatedUnit) Notifier.units.elementAt(i)).effect = null;
            unit.effectFrame = -1;
        }
    }

    /**
     * An effect that is already set is kept until resetAllUnits clears it, even if the quest step
     * or selection changes.
     */
    public final void updateState() {
        if (this.effect == null) {
            byte[] cycle = frameCycle;
            // The quest branch needs questStep 9 or 10 and a frameCycle entry for stepIndex equal
            // to this type's id; stepIndex 3 reads 10, so only a unit of type 10 is marked.
            if (Player.local().questStep >= 9 && Player.local().questStep <= 10 && Player.local().quest.stepIndex > 0 && cycle[Player.local().quest.stepIndex] == this.unitType.id) {
                // While a path exists but its last waypoint is not reached, no effect is set and
                // the check repeats on the next update.
                if (Player.local().path != null) {
                    // Switch to the final effect once the last waypoint is reached.
                    if (Player.local().path != null && Player.local().path.index + 1 == Player.local().path.waypoints.length) {
                        this.effect = Notifier.effects[62];
                        this.effectFrame = 0;
                    }
                } else {
                    this.effect = Notifier.effects[57];
                    this.effectFrame = 0;
                }
            } else {
                Notifier.update();
                byte selectedType = Notifier.getSelectedType();
                // Only the selected type is marked. With no path it gets 57; with a path it gets
                // 62 at the last waypoint and 57 before it, so with 4 waypoints index 3 gives 62
                // and index 2 gives 57.
                if (Player.local().path != null || selectedType != this.unitType.id) {
                    if (Player.local().path != null && selectedType == this.unitType.id) {
                        if (Player.local().path.index + 1 == Player.local().path.waypoints.length) {
                            this.effect = Notifier.effects[62];
                        } else {
                            this.effect = Notifier.effects[57];
                        }
                        this.effectFrame = 0;
                    }
                } else {
                    this.effect = Notifier.effects[57];
                    this.effectFrame = 0;
                }
            }
        }
        super.updateState();
    }

    public final void draw(Graphics2 g) {
        // Hidden units and kind 15 draw nothing, a nonzero status falls back to Player's drawing,
        // and a unit with no type draws nothing.
        if (this.isVisible() && this.kind != 15) {
            if (this.status != 0) {
                super.draw(g);
                return;
            }
            if (this.unitType != null) {
                // Types 13, 31 and 27 draw one image with no parts, effect or name. Type 13 also
                // shows MapManager.areaId above itself and returns early.
                if (this.unitType.id == 13) {
                    if (Player.local().focus != null && Player.local().focus.equals(this)) {
                        Draw.drawSprite(g, 988, this.x, this.y - this.height - 1, 0, 33);
                    }
                    Draw.drawSprite(g, 1060, this.x, this.y, 0, 33);
                    Font2.numberFont.drawString(g, String.valueOf(MapManager.areaId), this.x, this.y - 10 - 2 - Font2.baseFont.getHeight(), 2);
                    return;
                }
                if (this.unitType.id == 31) {
                    if (Player.local().focus != null && Player.local().focus.equals(this)) {
                        Draw.drawSprite(g, 988, this.x, this.y - this.height - 1, 0, 33);
                    }
                    Draw.drawSprite(g, 1291, this.x, this.y, 0, 33);
                } else if (this.unitType.id == 27) {
                    if (Player.local().focus != null && Player.local().focus.equals(this)) {
                        Draw.drawSprite(g, 988, this.x, this.y - this.height - 1, 0, 33);
                    }
                    Draw.drawSprite(g, 1224, this.x, this.y, 0, 33);
                } else {
                    // Each part index of the type picks an ItemSlots. partOffsets[frame][n] holds
                    // the part to use in those slots, an x offset and an upward y offset.
                    ItemSlots firstSlots = Notifier.slots[this.unitType.firstPart];
                    ItemSlots secondSlots = Notifier.slots[this.unitType.secondPart];
                    ItemSlots thirdSlots = Notifier.slots[this.unitType.thirdPart];
                    // Direction 1 adds the x offsets; any other direction subtracts them to mirror
                    // the layout and passes 2 and 24 to drawSprite. With x 100, table offset 5 and
                    // part offsetX 3, the part lands at 108 or at 92.
                    if (this.direction == 1) {
                        Draw.drawSprite(g, firstSlots.parts[Player.partOffsets[this.frame][0][0]].imageId, this.x + Player.partOffsets[this.frame][0][1] + firstSlots.parts[Player.partOffsets[this.frame][0][0]].offsetX, this.y - Player.partOffsets[this.frame][0][2] + firstSlots.parts[Player.partOffsets[this.frame][0][0]].offsetY, 0, 0);
                        Draw.drawSprite(g, secondSlots.parts[Player.partOffsets[this.frame][1][0]].imageId, this.x + Player.partOffsets[this.frame][1][1] + secondSlots.parts[Player.partOffsets[this.frame][1][0]].offsetX, this.y - Player.partOffsets[this.frame][1][2] + secondSlots.parts[Player.partOffsets[this.frame][1][0]].offsetY, 0, 0);
                        Draw.drawSprite(g, thirdSlots.parts[Player.partOffsets[this.frame][2][0]].imageId, this.x + Player.partOffsets[this.frame][2][1] + thirdSlots.parts[Player.partOffsets[this.frame][2][0]].offsetX, this.y - Player.partOffsets[this.frame][2][2] + thirdSlots.parts[Player.partOffsets[this.frame][2][0]].offsetY, 0, 0);
                    } else {
                        Draw.drawSprite(g, firstSlots.parts[Player.partOffsets[this.frame][0][0]].imageId, this.x - Player.partOffsets[this.frame][0][1] - firstSlots.parts[Player.partOffsets[this.frame][0][0]].offsetX, this.y - Player.partOffsets[this.frame][0][2] + firstSlots.parts[Player.partOffsets[this.frame][0][0]].offsetY, 2, 24);
                        Draw.drawSprite(g, secondSlots.parts[Player.partOffsets[this.frame][1][0]].imageId, this.x - Player.partOffsets[this.frame][1][1] - secondSlots.parts[Player.partOffsets[this.frame][1][0]].offsetX, this.y - Player.partOffsets[this.frame][1][2] + secondSlots.parts[Player.partOffsets[this.frame][1][0]].offsetY, 2, 24);
                        Draw.drawSprite(g, thirdSlots.parts[Player.partOffsets[this.frame][2][0]].imageId, this.x - Player.partOffsets[this.frame][2][1] - thirdSlots.parts[Player.partOffsets[this.frame][2][0]].offsetX, this.y - Player.partOffsets[this.frame][2][2] + thirdSlots.parts[Player.partOffsets[this.frame][2][0]].offsetY, 2, 24);
                    }
                    if (this.effectFrame >= 0 && this.effect != null && this.status == 0) {
                        Draw.drawSprite(g, this.effect.frames[this.effectFrame].imageId, this.x + this.effect.frames[this.effectFrame].offsetX, this.y + this.effect.frames[this.effectFrame].offsetY, 0, 3);
                        // The frame advances only on even frameCount values, so each image lasts
                        // two counts; with 4 frames, frame 3 steps to 4 and wraps to 0.
                        if (Config.frameCount % 2 == 0) {
                            ++this.effectFrame;
                            if (this.effectFrame >= this.effect.frames.length) {
                                this.effectFrame = 0;
                            }
                        }
                    }
                    // A focused unit draws its name 7 pixels above its height instead of 3, and
                    // draws sprite 988 two pixels above the height.
                    if (Player.local().focus != null && Player.local().focus.equals(this)) {
                        Font2.nameFont.drawString(g, this.unitType.name, this.x, this.y - this.height - Font2.baseFont.getHeight() - 7, 2, Font2.nameStyle);
                        Draw.drawSprite(g, 988, this.x, this.y - this.height - 2, 0, 33);
                    } else {
                        Font2.nameFont.drawString(g, this.unitType.name, this.x, this.y - this.height - 3 - Font2.baseFont.getHeight(), 2, Font2.nameStyle);
                    }
                }
            }
        }
    }
}
