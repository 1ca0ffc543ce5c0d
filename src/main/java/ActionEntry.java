public final class ActionEntry {
    public byte kind;
    public short priority;
    public short groupId;
    public short index;
    public byte flags = 0;

    /**
     * Arguments are narrowed to short, so values outside -32768..32767 wrap. kind stays 0.
     */
    public ActionEntry(int group, int idx, int prio) {
        priority = (short) prio;
        groupId = (short) group;
        index = (short) idx;
    }
}
