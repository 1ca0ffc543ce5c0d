/**
 * Names that auto PK may attack. An empty list lets everyone through.
 */
final class NameFilter {
	static final SyncVector names = new SyncVector();

	private NameFilter() {
	}

	static boolean matches(String name) {
		// An empty list means no filter. Otherwise a null name never matches.
		return names.isEmpty() || name != null && names.contains(name);
	}
}
