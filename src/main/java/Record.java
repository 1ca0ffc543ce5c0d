/**
 * Plain mutable holder for an id with name and label strings.
 */
public final class Record {
	public String  name;
	public String  label;
	public int  id;	
}
