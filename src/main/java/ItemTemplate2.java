/**
 * Describes an item type for drawing and lookup. The constructor picks iconId from category 0
 * through 6 and leaves it 0 for any other category. It stores iconIndex and uiIndex as cellX and
 * cellY, and stores basePrice in rarity. The constructor never sets level, so it stays 0.
 */
public final class ItemTemplate2 {
    public int iconId;
    public int cellX;
    public int cellY;
    public String name;
    public boolean stackable;
    public int rarity;
    public int level;

    public ItemTemplate2(int category, int iconIndex, int uiIndex, String itemName, int basePrice, boolean stack) {
        switch (category) {
            default: {
                break;
            }
            case 0: {
                iconId = 647;
                break;
            }
            case 1: {
                iconId = 1182;
                break;
            }
            case 2: {
                iconId = 1181;
                break;
            }
            case 3: {
                iconId = 643;
                break;
            }
            case 4: {
                iconId = 645;
                break;
            }
            case 5: {
                iconId = 676;
                break;
            }
            case 6: {
                iconId = 1119;
            }
        }
        cellX = iconIndex;
        cellY = uiIndex;
        name = itemName;
        rarity = basePrice;
        stackable = stack;
    }
}
