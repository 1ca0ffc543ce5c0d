/**
 * A named, indexed group holding an array of SpeciesInfo items.
 */
public final class ItemGroup
{
	public int index;
	public String groupName;
	public SpeciesInfo[] items;
}
