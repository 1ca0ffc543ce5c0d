/**
 * Holds a list of SkillEffect objects and drives them in two phases: paintItems calls paintBottom,
 * and paintItemsIfVisible calls paintTop but does nothing when ActorRenderer.isSafeMode() is true.
 * In both phases, an effect with looping set is drawn offset by verticalOffset plus 4 pixels.
 * updateItems advances every effect one frame and removes finished ones in place, stepping the
 * index back so the next element is not skipped. Null entries stay in the list. After advancing,
 * scene 0 with state 14 or scene 1 with state 0 clears the whole list.
 */
public class ItemPanel {
    public SyncVector items = new SyncVector();

    public final void paintItems(Graphics2 g, int offsetX, int offsetY, int verticalOffset) {
        for (int index = 0; index < items.size(); ++index) {
            SkillEffect effect = (SkillEffect) items.elementAt(index);
            if (effect == null) {
                continue;
            }
            int drawY = offsetY;
            if (effect.looping) {
                drawY = offsetY + verticalOffset + 4;
            }
            effect.paintBottom(g, offsetX, drawY);
        }
    }

    public final void paintItemsIfVisible(Graphics2 g, int offsetX, int offsetY, int verticalOffset) {
        if (ActorRenderer.isSafeMode()) {
            return;
        }
        for (int index = 0; index < items.size(); ++index) {
            SkillEffect effect = (SkillEffect) items.elementAt(index);
            if (effect == null) {
                continue;
            }
            int drawY = offsetY;
            if (effect.looping) {
                drawY = offsetY + verticalOffset + 4;
            }
            effect.paintTop(g, offsetX, drawY);
        }
    }

    public final void updateItems(byte scene, int state) {
        for (int index = 0; index < items.size(); ++index) {
            SkillEffect effect = (SkillEffect) items.elementAt(index);
            if (effect == null) {
                continue;
            }
            effect.advanceFrame();
            if (effect.finished) {
                items.removeElement(effect);
                --index;
            }
        }
        // These two scene and state pairs drop every effect after the frame advance.
        if (scene == 0 && state == 14) {
            items.removeAllElements();
        }
        if (scene == 1 && state == 0) {
            items.removeAllElements();
        }
    }
}
