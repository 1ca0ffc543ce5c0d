/**
 * saveSettings stores several keys as one unit: it loads the originals, skips unchanged values,
 * and writes and reads back each changed one; if a read-back differs, it restores every key from
 * that one back to the first, deleting keys that had no original, and returns false. Arrays of
 * different lengths throw. bytesEqual counts two nulls as equal. validateName trims the name and
 * rejects more than 20 characters or any character at or below space, with null becoming empty.
 * dedupeNames validates each name and keeps the first copy of each non-empty one; splitNames and
 * joinNames convert space-separated text to and from lists.
 */
public final class SettingsStore {

    private SettingsStore() {
    }

    public static boolean saveSetting(String name, byte[] value) {
        return saveSettings(new String[] {name}, new byte[][] {value});
    }

    public static synchronized boolean saveSettings(String[] settings, byte[][] values) {
        if (settings.length != values.length) {
            throw new IllegalArgumentException("Settings keys and values differ");
        }
        byte[][] original = new byte[settings.length][];
        for (int i = 0; i < settings.length; i++) {
            original[i] = Storage.load(settings[i]);
        }
        for (int i = 0; i < settings.length; i++) {
            if (bytesEqual(original[i], values[i])) {
                continue;
            }
            Storage.write(settings[i], values[i]);
            if (bytesEqual(values[i], Storage.load(settings[i]))) {
                continue;
            }
            // Write did not stick: roll back every setting written so far
            for (int j = i; j >= 0; j--) {
                if (original[j] == null) {
                    Storage.delete(settings[j]);
                } else {
                    Storage.write(settings[j], original[j]);
                }
                if (!bytesEqual(original[j], Storage.load(settings[j]))) {
                    System.out.println("Không khôi phục được cài đặt: " + settings[j]);
                }
            }
            return false;
        }
        return true;
    }

    private static boolean bytesEqual(byte[] left, byte[] right) {
        if (left == null || right == null) {
            return left == right;
        }
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    public static String validateName(String value) {
        String name = value == null ? "" : value.trim();
        if (name.length() > 20) {
            throw new IllegalArgumentException("Tên nhân vật dài quá 20 ký tự.");
        }
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) <= ' ') {
                throw new IllegalArgumentException("Tên nhân vật không được chứa khoảng trắng.");
            }
        }
        return name;
    }

    public static SyncVector dedupeNames(SyncVector existing) {
        SyncVector result = new SyncVector();
        for (int i = 0; existing != null && i < existing.size(); i++) {
            String name = validateName((String) existing.elementAt(i));
            if (name.length() > 0 && !result.contains(name)) {
                result.addElement(name);
            }
        }
        return result;
    }

    /** The names of a name list field, separated by spaces (checked by dedupeNames). */
    public static SyncVector splitNames(String text) {
        SyncVector names = new SyncVector();
        String[] parts = MathUtil.splitString(text == null ? "" : text.trim(), " ", 0);
        for (int i = 0; i < parts.length; i++) {
            names.addElement(parts[i]);
        }
        return names;
    }

    /** A name list as its field shows it: the names separated by spaces. */
    public static String joinNames(SyncVector names) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; names != null && i < names.size(); i++) {
            text.append(i > 0 ? " " : "").append(names.elementAt(i));
        }
        return text.toString();
    }
}
