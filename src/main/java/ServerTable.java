public class ServerTable {
    public static int[] ports;
    public static String[] hosts;
    public static int[] indices;
    public static String[] names;
    public static byte[] flags;

    public static boolean loadFromServerConfig() {
        // The list comes from the MIDlet attribute Server-List ("name:host:port:flag:index", comma separated).
        return parseEntries(GameMidlet.instance.getAppProperty("Server-List"));
    }

    public static void reloadServerConfig() {
        parseEntries(StringDecoder.decodeText());
    }

    /**
     * Up to 32 entries. A four-field entry gets a default name. One bad entry, or any exception,
     * rejects the whole list. The arrays are replaced only after everything parses, so a failure
     * keeps the previous table.
     */
    private static boolean parseEntries(String text) {
        try {
            if (text == null || text.trim().length() == 0) {
                return false;
            }
            String[] entries = splitFields(text.trim(), new String(new char[] { ',' }), 0);
            if (entries.length == 0 || entries.length > 32) {
                return false;
            }

            String[] nameArr = new String[entries.length];
            String[] hostArr = new String[entries.length];
            int[] portArr = new int[entries.length];
            byte[] flagArr = new byte[entries.length];
            int[] indexArr = new int[entries.length];

            for (int i = 0; i < entries.length; ++i) {
                String[] fields = splitFields(entries[i].trim(), new String(new char[] { ':' }), 0);
                int nameIndex;
                if (fields.length >= 5) {
                    nameArr[i] = fields[0];
                    nameIndex = 1;
                } else if (fields.length == 4) {
                    nameArr[i] = "NSOTEA";
                    nameIndex = 0;
                } else {
                    return false;
                }

                int port = Integer.parseInt(fields[nameIndex + 1]);
                if (fields[nameIndex].length() == 0 || port <= 0 || port > 65535) {
                    return false;
                }

                hostArr[i] = fields[nameIndex];
                portArr[i] = port;
                // A flag outside the byte range throws and rejects the list.
                flagArr[i] = Byte.parseByte(fields[nameIndex + 2]);
                indexArr[i] = i;
            }

            names = nameArr;
            hosts = hostArr;
            ports = portArr;
            flags = flagArr;
            indices = indexArr;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits recursively, one level per separator. depth counts the parts already cut off. "a:b:c"
     * gives ["a","b","c"], a trailing separator yields an empty last part, and text with no
     * separator gives one part.
     */
    public static String[] splitFields(String text, String separator, int depth) {
        int pos = text.indexOf(separator);
        String[] parts;
        if (pos >= 0) {
            parts = splitFields(text.substring(pos + separator.length()), separator, depth + 1);
        } else {
            parts = new String[depth + 1];
            pos = text.length();
        }
        parts[depth] = text.substring(0, pos);
        return parts;
    }
}
