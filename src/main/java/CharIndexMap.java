/**
 * Maps each character of a source string to the index of its first occurrence, and keeps one
 * shared instance per distinct string in a static linked list. ASCII characters use a 128-slot
 * array that stores index plus one, so 0 marks an absent character. Other characters sit in sorted
 * parallel arrays that indexOf searches with a binary search.
 */
final class CharIndexMap {

	private static CharIndexMap head;
	private final String source;
	private final CharIndexMap next;
	private final short[] asciiIndex = new short[128];
	private final char[] keys;
	private final short[] values;
	private int count;

	static synchronized CharIndexMap intern(String source) {
		for (CharIndexMap cur = head; cur != null; cur = cur.next)
			if (cur.source.equals(source))
				return cur;

		CharIndexMap created = new CharIndexMap(source, head);
		head = created;
		return created;
	}

	private CharIndexMap(String source, CharIndexMap next) {
		this.source = source;
		this.next = next;
		int nonAsciiCount = 0;
		for (int i = 0; i < source.length(); i++)
			if (source.charAt(i) >= 128)
				nonAsciiCount++;

		keys = new char[nonAsciiCount];
		values = new short[nonAsciiCount];
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c < 128) {
				// Only the first occurrence is recorded; later repeats leave it in place.
				if (asciiIndex[c] == 0)
					asciiIndex[c] = (short) (i + 1);
				continue;
			}
			// keep keys sorted for the binary search in indexOf
			int pos;
			for (pos = 0; pos < count && keys[pos] < c; pos++)
				;
			// A repeated non-ASCII character is skipped, so count can end below the array length
			// and the tail stays unused.
			if (pos >= count || keys[pos] != c) {
				System.arraycopy(keys, pos, keys, pos + 1, count - pos);
				System.arraycopy(values, pos, values, pos + 1, count - pos);
				keys[pos] = c;
				values[pos] = (short) i;
				count++;
			}
		}

	}

	int indexOf(char c) {
		if (c < 128)
			return asciiIndex[c] == 0 ? 0 : asciiIndex[c] - 1;
		int low = 0;
		int high = count - 1;
		while (low <= high) {
			int mid = low + high >>> 1;
			char midChar = keys[mid];
			if (midChar == c)
				return values[mid];
			if (midChar < c)
				low = mid + 1;
			else
				high = mid - 1;
		}
		// An absent character returns 0, which cannot be told apart from a character at index 0.
		return 0;
	}

}
