/**
 * Plain data record for a species, holding identity, text, numeric values and its TimedItem
 * levels, with no behavior.
 */
public final class SpeciesInfo {
    public  byte          id;
    public  byte          category;
    public  String        name;
    public  String[]      descriptions;
    public  int         rarity;
    public  int         iconId;
    public  int         cost;
    public  TimedItem[] levels;
    public  int         limit;
    public  int         effectGroup;
}
