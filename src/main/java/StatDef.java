/**
 * Stat definition. "#" in name is replaced by the formatted value.
 */
public final class StatDef {
   public int id;
   public String name;
   public int category; // 9: value is stored in hundredths
}
