/**
 * Memoizes UiRenderer.truncateText for the last two combinations of font, text and width, kept in
 * two slots that are filled alternately.
 */
final class TextCache {
    private final String[] cachedTexts = new String[2];
    private final String[] cachedResults = new String[2];
    private final Font2[] cachedFonts = new Font2[2];
    private final int[] cachedSizes = new int[2];
    private int nextSlot;

    String lookup(Font2 font, String text, int width) {
        for (int i = 0; i < 2; i++) {
            if (cachedResults[i] != null
                    && (cachedTexts[i] == text || (text != null && text.equals(cachedTexts[i])))
                    && cachedFonts[i] == font
                    && cachedSizes[i] == width) {
                return cachedResults[i];
            }
        }
        int slot = nextSlot;
        // Slots are overwritten alternately, and a hit does not change the order, so the slot
        // replaced is the one filled earlier, not the one used least recently. A null result never
        // matches, so it is recomputed on every call.
        nextSlot = 1 - nextSlot;
        cachedTexts[slot] = text;
        cachedFonts[slot] = font;
        cachedSizes[slot] = width;
        String result = UiRenderer.truncateText(font, text, width);
        cachedResults[slot] = result;
        return result;
    }
}
