import java.util.Hashtable;

/**
 * Registry of item templates by item id, filled from the server's item template message.
 */
public final class ShortUtil {
	private static final Hashtable templates = new Hashtable();

	private ShortUtil() {
	}

	public static void putItemTemplate(ItemTemplate template) {
		// A template with the same id replaces the one stored before. Keys are Short wrappers, so
		// lookups must also pass a short.
		templates.put(new Short(template.id), template);
	}

	public static ItemTemplate getItemTemplate(short itemId) {
		// Null for an id whose template has not arrived.
		return (ItemTemplate) templates.get(new Short(itemId));
	}
}
