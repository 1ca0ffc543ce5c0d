// Open-addressing map; slot states: 0 empty, 1 occupied, 2 deleted.
public final class IntObjectMap
{
  /**
   * Capacity stays a power of two (64, then doubled), so & mask wraps probe indexes around the
   * table.
   */
  private int[] keys = new int[64];
  private Object[] values = new Object[64];
  private byte[] states = new byte[64];
  /**
   * count is live entries; used counts every non-empty slot, deleted ones included, since those
   * still lengthen probe runs.
   */
  private int count;
  private int used;

  public synchronized Object get(int key)
  {
    int slot = findSlot(key);
    return slot < 0 ? null : values[slot];
  }

  public synchronized void put(int key, Object value) {
    // Storing null removes the key, so a null from get always means the key is absent.
    if (value == null) {
      remove(key);
      return;
    }
    // Rebuilds when used + 1 would reach three quarters of capacity (48 of 64); with live entries
    // under half the capacity it keeps the size and only drops deleted slots, otherwise it
    // doubles.
    if ((used + 1) * 4 >= keys.length * 3)
      rehash(count * 2 < keys.length ? keys.length : keys.length * 2);
    insert(key, value);
  }

  public synchronized Object remove(int key) {
    int slot = findSlot(key);
    if (slot < 0) return null;
    Object old = values[slot];
    values[slot] = null;
    // Marked deleted rather than empty so probes for keys further along the run still reach them.
    states[slot] = 2;
    count -= 1;
    return old;
  }

  public synchronized void clear() {
    for (int i = 0; i < values.length; i++) {
      values[i] = null;
      states[i] = 0;
    }
    used = 0;
    count = 0;
  }

  public synchronized int size() {
    return count;
  }

  public synchronized int capacity() {
    return values.length;
  }

  public synchronized Object getIfActive(int slot)
  {
    return states[slot] == 1 ? values[slot] : null;
  }

  public synchronized int keyAt(int slot) {
    return keys[slot];
  }

  private int findSlot(int key) {
    int mask = keys.length - 1;
    // Folds the high 16 bits into the low ones before masking, so keys differing only in high bits
    // spread out.
    int i = (key ^ key >>> 16) & mask;
    while (states[i] != 0) {
      if ((states[i] == 1) && (keys[i] == key)) return i;
      i = i + 1 & mask;
    }
    return -1;
  }

  private void insert(int key, Object value) {
    int mask = keys.length - 1;
    int i = (key ^ key >>> 16) & mask;
    int firstFree = -1;
    while (states[i] != 0) {
      if ((states[i] == 1) && (keys[i] == key)) {
        values[i] = value;
        return;
      }
      // The first deleted slot is remembered, but the scan goes on to an empty slot so an existing
      // copy of the key later in the run is replaced, not duplicated.
      if ((firstFree < 0) && (states[i] == 2))
        firstFree = i;
      i = i + 1 & mask;
    }
    // Reusing a deleted slot leaves used unchanged.
    if (firstFree >= 0) i = firstFree;
    else used++;
    keys[i] = key;
    values[i] = value;
    states[i] = 1;
    count += 1;
  }

  private void rehash(int newSize) {
    int[] oldKeys = keys;
    Object[] oldValues = values;
    byte[] oldStates = states;

    keys = new int[newSize];
    values = new Object[newSize];
    states = new byte[newSize];
    used = 0;
    count = 0;

    for (int i = 0; i < oldStates.length; i++)
      if (oldStates[i] == 1)
        insert(oldKeys[i], oldValues[i]);
  }
}
