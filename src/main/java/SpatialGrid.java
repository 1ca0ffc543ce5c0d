/**
 * Buckets monsters by 128-pixel cell to count close neighbours. ensureCapacity must run before
 * adds: it clears, grows the arrays to a power of two of at least 32 when too small, with twice as
 * many buckets so the hash can mask instead of divide, and marks every bucket empty with -1. add
 * pushes the monster's index onto its bucket's chain through nextInBucket, recording its position
 * at that moment, and never grows the arrays. countNearby walks the 3-by-3 cells around a monster,
 * skipping entries that only share a bucket by hash, counts those within 100 on both axes, itself
 * included if it was added, and stops early at limit.
 */
final class SpatialGrid
{
    private Monster[] entries = new Monster[0];
    private int[] entryX = new int[0];
    private int[] entryY = new int[0];
    private int[] nextInBucket = new int[0];
    private int[] buckets = new int[1];
    private int count;

    void ensureCapacity(int capacity) {
        clear();
        if (entries.length < capacity) {
            int cap = 32;
            while (cap < capacity) {
                cap *= 2;
            }
            entries = new Monster[cap];
            entryX = new int[cap];
            entryY = new int[cap];
            nextInBucket = new int[cap];
            buckets = new int[cap * 2];
        }
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = -1;
        }
    }

    void add(Monster monster) {
        int x = monster.x;
        int y = monster.y;
        int bucket = hash(x >> 7, y >> 7);
        entries[count] = monster;
        entryX[count] = x;
        entryY[count] = y;
        nextInBucket[count] = buckets[bucket];
        buckets[bucket] = count++;
    }

    private int hash(int cellX, int cellY) {
        return (cellX * 73856093 ^ cellY * 19349663) & (buckets.length - 1);
    }

    int size() {
        return count;
    }

    Monster get(int index) {
        return entries[index];
    }

    int countNearby(Monster monster, int limit) {
        int x = monster.x;
        int y = monster.y;
        int cellX = x >> 7;
        int cellY = y >> 7;
        int found = 0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                int nx = cellX + ox;
                int ny = cellY + oy;
                int node = buckets[hash(nx, ny)];
                while (node >= 0) {
                    if (entryX[node] >> 7 == nx && entryY[node] >> 7 == ny
                            && Math.abs((long) entryX[node] - x) <= 100L
                            && Math.abs((long) entryY[node] - y) <= 100L) {
                        if (++found >= limit) {
                            return found;
                        }
                    }
                    node = nextInBucket[node];
                }
            }
        }
        return found;
    }

    void clear() {
        for (int i = 0; i < count; i++) {
            entries[i] = null;
        }
        count = 0;
    }
}
