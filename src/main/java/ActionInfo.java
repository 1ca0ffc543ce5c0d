public final class ActionInfo {
    public int category;
    public int itemId;
    public int slot;
    public String name;
    public String description;
    public int minLevel;
    public int maxLevel;

    public ActionInfo(byte category, int itemId, int slot, String name, String description, int minLevel, int maxLevel) {
        this.itemId = itemId;
        this.slot = slot;
        this.category = category;
        this.name = name;
        this.description = description;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }
}
