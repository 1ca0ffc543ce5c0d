/**
 * Chat log for one conversation. displayLines holds the shown lines and entryList holds, at the
 * same index, the Entry each line came from. The log keeps at most 50 lines by dropping the
 * oldest whole messages.
 */
public final class MessageLog {

	public int type;
	public String owner;
	/**
	 * Also the lock for every change and for building snapshots.
	 */
	public SyncVector displayLines = new SyncVector();
	public long stamp = 0;

	private static final int maxEntries = 50;
	// parallel to displayLines: every wrapped line points at the Entry it came from
	private final SyncVector entryList = new SyncVector();
	/**
	 * Volatile so getVersion can be read without taking the displayLines lock.
	 */
	private volatile int version;

	/**
	 * Cached copy rebuilt lazily by getSnapshot; bumpVersion drops it.
	 */
	private Snapshot snapshot;

	public MessageLog(String o, int t) {
		owner = o;
		type = t;
	}

	public MessageLog() {
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Copies both vectors under the lock, so the arrays stay consistent while the log keeps
	 * changing. Repeated calls with no change return the same object.
	 */
	public Snapshot getSnapshot() {
		Snapshot cached;
		synchronized (displayLines) {
			if (snapshot == null || snapshot.version != version) {
				int count = displayLines.size();
				String[] messages = new String[count];
				Entry[] entries = new Entry[count];
				for (int i = 0; i < count; i++) {
					messages[i] = (String) displayLines.elementAt(i);
					entries[i] = (Entry) entryList.elementAt(i);
				}
				snapshot = new Snapshot(messages, entries, version);
			}
			cached = snapshot;
		}
		return cached;
	}

	public final void addMessage(String from, String msg) {
		// Only type 2 logs tag entries with owner as the channel.
		addWrapped(from, msg, type == 2 ? owner : null);
	}

	public final void addWrapped(String from, String msg, String channel) {
		if (from == null || msg == null || msg.trim().length() == 0) {
			return;
		}
		// Wrapping to 160 px happens before the lock is taken.
		SyncVector lines = Font2.textFont.wrapLines(msg, 160);
		Entry entry = new Entry(from, msg, channel);
		// follow the newest line only if the view was already at the last line
		boolean followLatest = Notifier.chatVisible && ChatManager.isSelected(this) && Notifier.chatScrollLine == displayLines.size() - 1;
		synchronized (displayLines) {
			// The header line and every body line point at the same Entry, so the message is later
			// removed as one group.
			appendLine("c3@" + from, entry);
			for (int i = 0; i < lines.size(); i++) {
				appendLine("c0" + lines.elementAt(i), entry);
			}
			// Example: with 48 lines, a 3-line message makes 51. If the oldest message has 2
			// lines, it is dropped whole, leaving 49.
			trimToLimit();
			bumpVersion();
		}
		if (followLatest) {
			Notifier.getInstance().scrollToLatest();
		}
	}

	private void appendLine(String msg, Entry entry) {
		displayLines.addElement(msg);
		entryList.addElement(entry);
	}

	private void bumpVersion() {
		version++;
		snapshot = null;
	}

	/**
	 * Compares by identity and walks back to the first line of that message.
	 */
	private int findGroupStart(int idx) {
		Object target = entryList.elementAt(idx);
		while (idx > 0 && entryList.elementAt(idx - 1) == target) {
			idx--;
		}
		return idx;
	}

	private void removeGroup(int start) {
		Object target = entryList.elementAt(start);
		int end = start + 1;
		while (end < entryList.size() && entryList.elementAt(end) == target) {
			end++;
		}
		// Removes from the end backward so the remaining indices stay valid.
		for (int i = end - 1; i >= start; i--) {
			displayLines.removeElementAt(i);
			entryList.removeElementAt(i);
		}
	}

	private void trimToLimit() {
		while (displayLines.size() > maxEntries) {
			removeGroup(0);
		}
	}

	/**
	 * Bumps the version only when lines were removed, so existing snapshots stay current
	 * otherwise.
	 */
	public void trimIfChanged() {
		synchronized (displayLines) {
			int before = displayLines.size();
			trimToLimit();
			if (displayLines.size() != before) {
				bumpVersion();
			}
		}
	}

	/**
	 * Lines get no sender header or colour prefix, and the Entry has no name or channel. Unlike
	 * addWrapped, whitespace-only text is accepted.
	 */
	public final void addText(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		SyncVector lines = Font2.textFont.wrapLines(msg, 160);
		Entry entry = new Entry(null, msg, null);
		boolean followLatest = Notifier.chatVisible && ChatManager.isSelected(this) && Notifier.chatScrollLine == displayLines.size() - 1;
		synchronized (displayLines) {
			for (int i = 0; i < lines.size(); i++) {
				appendLine((String) lines.elementAt(i), entry);
			}
			trimToLimit();
			bumpVersion();
		}
		if (followLatest) {
			Notifier.getInstance().scrollToLatest();
		}
	}

	public void clear() {
		synchronized (displayLines) {
			if (displayLines.size() == 0) {
				return;
			}
			displayLines.removeAllElements();
			entryList.removeAllElements();
			bumpVersion();
		}
	}

	public void removeAt(int idx) {
		synchronized (displayLines) {
			if (idx < 0 || idx >= displayLines.size()) {
				return;
			}
			int start = findGroupStart(idx);
			if (start < 0) {
				return;
			}
			removeGroup(start);
			bumpVersion();
		}
	}

	/**
	 * Matches by identity and removes only the first group found for that entry.
	 */
	public boolean removeEntry(Entry target) {
		synchronized (displayLines) {
			for (int i = 0; i < displayLines.size(); i++) {
				if (entryList.elementAt(i) == target) {
					removeGroup(i);
					bumpVersion();
					return true;
				}
			}
			return false;
		}
	}

	public static final class Snapshot {
		public final String[] lines;
		public final Entry[] entries;
		public final int version;

		private Snapshot(String[] k, Entry[] e, int ver) {
			lines = k;
			entries = e;
			version = ver;
		}
	}

	public static final class Entry {
		public final String name;
		public final String text;
		public final String channel;

		private Entry(String n, String t, String ch) {
			name = n;
			text = t;
			channel = ch;
		}
	}
}
