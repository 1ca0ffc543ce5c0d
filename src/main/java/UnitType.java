/**
 * Describes a unit type: id, shown name, three part-slot indices and texts.
 */
public final class UnitType {
    public int id;
    public String name;
    public int firstPart;
    public int thirdPart;
    public int secondPart;
    public String[][] texts;
}
