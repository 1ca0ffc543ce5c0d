public final class SpeciesInfo {
    public  byte          category;
    public  String        name;
    public  String[]      descriptions;
    public  int         rarity;
    public  int         typeId;
    public  int         cost;
    public  TimedItem[] levels;
}
