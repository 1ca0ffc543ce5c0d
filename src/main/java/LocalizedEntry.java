/**
 * Holds one localized record; the constructor word-wraps the two raw texts to width 155, the first
 * with the default font and the second with the detail font, and stores the remaining arrays and
 * values as given.
 */
public final class LocalizedEntry {
    public int version;
    public short[] values;
    public String[] textA;
    public String[] textB;
    public String[] labels;
    public short extra;

    public LocalizedEntry(short id, byte version, String rawA, String rawB,
                          String[] labelList, short[] valueList, short extra) {
        this.version = version;
        this.textA = Font2.defaultFont.wrapText(rawA, 155);
        this.textB = Font2.detailFont.wrapText(rawB, 155);
        this.labels = labelList;
        this.values = valueList;
        this.extra = extra;
    }
}
