/*
 * Indexes TimedItems by their itemKey in a static Hashtable; registering a key again replaces the
 * earlier item, and find returns null for unknown keys.
 */
import java.util.Hashtable;

public final class ItemRegistry {
    private static Hashtable registry;

    public static void register(TimedItem item) {
        registry.put(new Short(item.itemKey), item);
    }

    public static TimedItem find(short key) {
        return (TimedItem) registry.get(new Short(key));
    }

    static {
        registry = new Hashtable();
    }
}
