/*
 * Loads a table of four-column rows from a bundled resource and caches one instance per resource
 * path and key pair in a static linked list. Each instance also holds the shared CharIndexMap for
 * its key. The resource begins with a row count short, followed by four shorts per row. lastValue
 * keeps the fourth column of the final row, or 0 when there are no rows.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class TableCache {

	private static TableCache head;
	private final String resourcePath;
	private final String key;
	private final TableCache next;
	final CharIndexMap charIndex;
	final int table[][];
	final int lastValue;

	static synchronized TableCache get(String resourcePath, String key)
			throws IOException {
		for (TableCache cur = head; cur != null; cur = cur.next)
			if (cur.resourcePath.equals(resourcePath)
					&& cur.key.equals(key))
				return cur;

		TableCache created = new TableCache(resourcePath, key, head);
		head = created;
		return created;
	}

	private TableCache(String resourcePath, String key, TableCache next)
			throws IOException {
		this.resourcePath = resourcePath;
		this.key = key;
		this.next = next;
		charIndex = CharIndexMap.intern(key);
		DataInputStream stream = null;
		int last = 0;
		try {
			stream = new DataInputStream(
					getClass().getResourceAsStream(resourcePath));
			table = new int[stream.readShort()][4];
			for (int row = 0; row < table.length; row++) {
				for (int col = 0; col < 4; col++)
					table[row][col] = stream.readShort();

				last = table[row][3];
			}

		} finally {
			// The stream is closed even when a read fails, and a failed constructor never reaches
			// the list, so the next get tries to load again.
			if (stream != null)
				try {
					stream.close();
				} catch (IOException ignore) {
				}
		}
		lastValue = last;
	}

}
