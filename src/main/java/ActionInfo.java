/**
 * Plain data holder. The category arrives as a byte and is stored widened to int.
 */
public final class ActionInfo {
    public int category;
    public int progress;
    public int required;
    public String name;
    public String description;
    public int monsterKind;
    public int mapId;

    public ActionInfo(byte category, int progress, int required, String name, String description, int monsterKind, int mapId) {
        this.progress = progress;
        this.required = required;
        this.category = category;
        this.name = name;
        this.description = description;
        this.monsterKind = monsterKind;
        this.mapId = mapId;
    }
}
