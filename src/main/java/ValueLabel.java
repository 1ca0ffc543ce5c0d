/**
 * getText replaces # in the type's unitSuffix with rawValue, dividing it by 1000 for kinds 62, 64
 * and 70 (1500 becomes 1.5); the text is cached once, so later rawValue changes do not show.
 */
public final class ValueLabel {
    public    TypeInfo type;
    public    int            rawValue;
    private String cachedText;

    public final String getText() {
        if (cachedText == null) {
            // Kinds 62, 64 and 70 are stored in thousandths
            if (type.kind != 62 && type.kind != 64 && type.kind != 70) {
                cachedText = Formatter.replace(type.unitSuffix, "#", String.valueOf(rawValue));
            } else {
                float f = rawValue / 1000.0f;
                cachedText = Formatter.replace(type.unitSuffix, "#", String.valueOf(f));
            }
        }
        return cachedText;
    }
}
