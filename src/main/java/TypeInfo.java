/**
 * Pairs an integer kind with the unit text template that ValueLabel fills in.
 */
public final class TypeInfo {
    public int     kind;
    public String unitSuffix;
}
