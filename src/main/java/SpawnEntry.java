/**
 * Parses one message into static lookup tables keyed by short ids, and the tables keep their
 * contents after the call. loadAll first clears every table, then reads the parts in a fixed
 * order. First come three grouped tables with a shared count, then a list of single entries, then
 * three more grouped tables with a second shared count, and finally tile rows. Each grouped entry
 * holds a map id and a subEntries map of level ranges, and sub entries use only levelMin and
 * levelMax. Any read failure stops parsing without a message and leaves the tables filled up to
 * that point.
 */
public final class SpawnEntry {
   public static final IntObjectMap groupsA = new IntObjectMap();
   public static final IntObjectMap groupsB = new IntObjectMap();
   public static final IntObjectMap groupsC = new IntObjectMap();
   public static final IntObjectMap groupsD = new IntObjectMap();
   public static final IntObjectMap groupsE = new IntObjectMap();
   public static final IntObjectMap groupsF = new IntObjectMap();
   public static final IntObjectMap singleEntries = new IntObjectMap();
   /**
    * Null for entries in singleEntries and for the sub entries themselves; only grouped entries
    * get a map.
    */
   public IntObjectMap subEntries;
   /**
    * Holds int[6][] row arrays per key, not SpawnEntry objects.
    */
   public static final IntObjectMap tileMaps = new IntObjectMap();
   public int levelMin = 0;
   public int levelMax = 0;
   public int mapId;

   /**
    * Reads must follow the message field by field, so changing the order of any block misreads
    * every block after it.
    */
   public static void loadAll(Message message) {
      try {
         groupsC.clear();
         groupsA.clear();
         groupsB.clear();
         groupsF.clear();
         groupsD.clear();
         groupsE.clear();
         singleEntries.clear();
         tileMaps.clear();
         // Unsigned, so 0 to 255. The same count is used for each of groupsA, groupsB and groupsC.
         int count = message.getInput().readUnsignedByte();

         for(int i = 0; i < count; ++i) {
            // length counts the shorts that follow it: two for key and mapId, then three per sub
            // entry. For length 8 the inner loop runs with j at 0 and 3, reading two sub entries.
            // readByte is signed, so a length above 127 reads as negative and no sub entries are
            // read.
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            // The map key is the short read before mapId, not the map id itself.
            groupsA.put(key, entry);
         }

         // Same record layout as above, read a second time for groupsB.
         for(int i = 0; i < count; ++i) {
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            groupsB.put(key, entry);
         }

         // A third copy of the layout, for groupsC.
         for(int i = 0; i < count; ++i) {
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            groupsC.put(key, entry);
         }

         // Counted in shorts, two per entry.
         int pairCount = message.getInput().readUnsignedByte();

         // The loop steps by two, so a pairCount of 6 yields three entries. An odd count rounds
         // up: 5 also reads three.
         for(int i = 0; i < pairCount; i += 2) {
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            // These entries carry only mapId; subEntries stays null.
            singleEntries.put(key, entry);
         }

         // A separate unsigned count, shared by groupsD, groupsE and groupsF below.
         int secondCount = message.getInput().readUnsignedByte();

         for(int i = 0; i < secondCount; ++i) {
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            groupsD.put(key, entry);
         }

         for(int i = 0; i < secondCount; ++i) {
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            groupsE.put(key, entry);
         }

         for(int i = 0; i < secondCount; ++i) {
            byte length = message.getInput().readByte();
            short key = message.getInput().readShort();
            short mapId = message.getInput().readShort();
            SpawnEntry entry;
            (entry = new SpawnEntry()).mapId = mapId;
            entry.subEntries = new IntObjectMap();

            for(int j = 0; j < length - 2; j += 3) {
               short subKey = message.getInput().readShort();
               short levelMin = message.getInput().readShort();
               short levelMax = message.getInput().readShort();
               SpawnEntry sub;
               (sub = new SpawnEntry()).levelMin = levelMin;
               sub.levelMax = levelMax;
               entry.subEntries.put(subKey, sub);
            }

            groupsF.put(key, entry);
         }

         // Signed byte, so the loop runs for counts of 1 to 127 only; a negative count reads
         // nothing.
         byte tileCount = message.getInput().readByte();

         for(int i = 0; i < tileCount; ++i) {
            short key = message.getInput().readShort();
            // Each key always has six rows. Each row is prefixed by its own byte length and filled
            // with shorts widened to int.
            int[][] rows = new int[6][];

            for(int j = 0; j < 6; ++j) {
               byte rowLength = message.getInput().readByte();
               rows[j] = new int[rowLength];

               for(int k = 0; k < rowLength; ++k) {
                  rows[j][k] = message.getInput().readShort();
               }
            }

            tileMaps.put(key, rows);
         }
      } catch (Exception ex) {
      }

   }
}
