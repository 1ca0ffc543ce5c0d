/*
 * Keeps small values in the MIDP record store, one store per key with the bytes in record 1. load
 * and write open the store, act on record 1 and close it in a finally block, so no store stays
 * open between calls. getInt, putInt, getString and putString convert values on top of load and
 * write, and clearAll removes every store of the suite.
 */
import java.io.UnsupportedEncodingException;

/**
 * Record store helper: one MIDP record store per key, record 1 holds the bytes. An int is kept as
 * a 1-byte record (-1 when absent), a string as raw UTF-8 (null when absent).
 */
public final class Storage {

    private Storage() {
    }

    /**
     * The store is opened without creating it, so a missing key throws and the catch gives null; a
     * store with no records also gives null. Null means absent, while a zero-length array means a
     * value stored empty.
     */
    public static synchronized byte[] load(String name) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < 1) {
                return null;
            }
            byte[] data = store.getRecord(1);
            // MIDP gives null for a record written empty; it holds zero bytes.
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * The first write adds the record, which gets id 1 in a new store; later writes replace record
     * 1. Failures are only printed, nothing reaches the caller.
     */
    public static synchronized void write(String name, byte[] data) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("Không ghi được " + name + ": " + e.toString());
        } finally {
            close(store);
        }
    }

    public static synchronized void delete(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // Nothing stored under this name
        }
    }

    /**
     * listRecordStores gives null when the suite owns no stores, which the loop condition allows
     * for.
     */
    public static synchronized void clearAll() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            delete(names[i]);
        }
    }

    /**
     * Only the first byte is read, sign-extended: putInt(200) stores (byte)200 and reads back as
     * -56, and a stored -1 reads the same as an absent key.
     */
    public static int getInt(String name) {
        byte[] data = load(name);
        if (data == null || data.length == 0) {
            return -1;
        }
        return data[0];
    }

    public static void putInt(String name, int value) {
        write(name, new byte[] {(byte) value});
    }

    /**
     * UTF-8 matches putString; the platform default charset is used only if UTF-8 is unsupported.
     */
    public static String getString(String name) {
        byte[] data = load(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static void putString(String name, String value) {
        try {
            write(name, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            write(name, value.getBytes());
        }
    }

    private static void close(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Already closed
            }
        }
    }
}
