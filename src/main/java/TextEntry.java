/**
 * Plain record pairing a name and a description with an index.
 */
public final class TextEntry {
	public String description;
	public int index;
	public String name;
}
