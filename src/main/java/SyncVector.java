/*
 * Vector with addElement, elementAt, insertElementAt, removeElement, removeElementAt and
 * removeAllElements overridden as synchronized on the list; a size-then-elementAt loop still spans
 * separate locked calls.
 */
import java.util.Vector;

public final class SyncVector extends Vector {
	public final synchronized void addElement(Object o) {
		super.addElement(o);
	}

	public final synchronized Object elementAt(int i) {
		return super.elementAt(i);
	}

	public final synchronized void removeAllElements() {
		super.removeAllElements();
	}
	
	public final synchronized boolean removeElement(Object obj) {
		return super.removeElement(obj);
	}
	
	public final synchronized void insertElementAt(Object obj, int index) {
		super.insertElementAt(obj, index);
	}
	
	public final synchronized void removeElementAt(int i) {
		super.removeElementAt(i);
	}
}
