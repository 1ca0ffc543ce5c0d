/*
 * Holds the loaded map as shared static state: a row-major grid of tile ids, per-tile flag bits
 * derived from them, theme tilesets, a pre-rendered mini-map and a smoothed mini-map camera. It
 * also answers pixel queries such as isBlocked and findGroundY. readMapTemplate, selectTileSet and
 * buildTileFlags have to run in that order before drawTiles, drawOverlays or drawMiniMap. The
 * route half searches the hand-written mapLinks graph for the fewest hops, encodes NPC transfer
 * hops as negative integers, then performs each hop and waits on a notification serial guarded by
 * seqLock. A route lock lets one thread route at a time, and taskSeq generations tell running
 * steps that they are stale.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so one map, one camera and one route exist per process, and all callers
 * share them.
 */
public final class MapManager {

    public static int mapWidth;          // map width in tiles
    public static int mapHeight;         // map height in tiles
    /**
     * Set only in buildTileFlags, as tile count times tileSize, so between readMapTemplate and
     * that call they still describe the previous map.
     */
    public static int mapPixelWidth;     // map width in pixels
    public static int mapPixelHeight;    // map height in pixels

    /**
     * Selects the images in selectTileSet (1 to 5 are loaded), the flag rules in buildTileFlags
     * (themes 1 to 4) and the per-theme branches of drawTiles, drawOverlays and isBlocked.
     */
    public static int mapTheme;          // theme / tileset id
    /**
     * Holds tile ids as unsigned bytes, so readMapTemplate keeps them within 0 to 255. Drawing
     * uses id minus one as the row in a vertical tileset strip, which turns id 0 into -1, the
     * empty tile that is not drawn.
     */
    public static char[] tiles;          // tile indices, mapWidth*mapHeight entries
    /**
     * readMapTemplate allocates it zeroed with the same length as tiles. buildTileFlags ORs the
     * theme's bits in, and setLinkFlag and clearLinkFlag toggle bit 512 at run time.
     */
    public static int[] tileFlags;       // per-tile behavior flags, parallel to tiles

    /**
     * Null until selectTileSet runs. clearTileImage drops only this reference, while tileSets
     * keeps the image for the next selectTileSet.
     */
    private static Image tileImage;      // full-resolution tileset (current theme)
    private static Image miniTileImage;  // mini-map tileset (current theme)
    public static Image mapImage;        // pre-rendered mini-map image

    private static Image animTileA;      // animated tile frames (wtf.png)
    private static Image animTileB;      // animated tile frames (twtf.png)
    private static Image animTileC;      // overlay animation frames (default)
    private static Image effectImage;    // image drawn on 0x800 tiles
    private static Image animTileD;      // overlay animation frames (theme 4)

    /**
     * Several drawRegion calls use a literal 24 for the source width and height, so the tileset
     * images must be 24 pixels per tile whatever this field holds.
     */
    public static byte tileSize = 24;    // world tile size in pixels

    /**
     * Scratch values of the parallax step in drawTiles, overwritten for each bit 16 tile; they
     * carry nothing between calls.
     */
    private static int tileScreenX;
    private static int fromCenter;
    private static int parallaxX;
    private static int scaledFromCenter;

    public static String mapTitle = null; // current map title
    public static String mapNote = "";

    public static byte areaId;            // area id of current map
    public static byte areaSub;
    public static byte areaExtra;
    public static byte backgroundIndex;  // login screen background, 0..8
    public static TimedItem currentSkill;  // the skill whose score GameFlags.scoreChanged watches
    public static int counter;           // number the server shows above NPC type 13
    public static short mapId;            // current map id

    /**
     * Camera values are in mini-map pixels: world pixels divided by 12, which is tileSize 24 over
     * tileScale 2. centerView sets the targets, smoothScroll eases viewTop and viewLeft towards
     * them, and drawMiniMap translates by them and clamps markers to them.
     */
    private static int viewTargetY;       // desired top of camera view
    private static int viewTop;           // smoothed camera top
    /**
     * Holds sixteenths of a pixel left over after the last whole-pixel move; it is always 0 to 15
     * after smoothScroll masks it.
     */
    private static int scrollVelY;        // sub-step remainder of vertical scrolling
    private static int scrollStepY;       // last vertical scroll step
    private static int viewTargetX;       // desired left of camera view
    private static int viewLeft;          // smoothed camera left
    private static int scrollVelX;        // sub-step remainder of horizontal scrolling
    private static int scrollStepX;       // last horizontal scroll step

    /**
     * Set together by setViewport. centerView clamps against these sizes, and drawMiniMap draws
     * its frame and clip from them.
     */
    public static int viewWidth;          // viewport width in pixels
    public static int viewHeight;         // viewport height in pixels
    public static int screenX;            // viewport x offset on screen
    public static int screenY;            // viewport y offset on screen

    /**
     * Holds the ShortRect exits of the current map, in pixels. moveToRegion walks to one by index,
     * executeRoute chooses that index from mapLinks, and inRegion lets isBlocked pass the map's
     * edge strips inside any of them.
     */
    public static Vector regions = new Vector(); // map regions / exits (ShortRect)
    public static String[] mapNames;             // names of all maps
    /**
     * Every tile index present here gets bit 2 in buildTileFlags, whatever its tile id.
     */
    public static final IntObjectMap mapSpawns = new IntObjectMap(); // tile index -> marker
    public static IntObjectMap mapObjects = new IntObjectMap(); // map object records

    /**
     * A tileset strip row, not a tile id. buildTileFlags sets it from the last matching tile per
     * theme. drawOverlays uses it for bit 2 and bit 64 tiles of the bottom fill, and on map 64 it
     * overwrites it with 115.
     */
    private static int fillTile;        // tile used to fill the rows below the map

    /**
     * Mini-map pixels per tile. The mini tileset is read as a vertical strip of tileScale squares,
     * so its images must match this size.
     */
    public static int tileScale = 2;      // mini-map scale factor

    public static int visibleLeft;        // left-most visible tile column
    public static int visibleRight;       // right-most visible tile column
    public static int visibleTop;         // top-most visible tile row
    public static int visibleBottom;      // bottom-most visible tile row
    public static int unusedJ;
    public static int unusedK;

    /**
     * Two colours for the nested mini-map frame rectangles, the outer one first.
     */
    private static int[] frameColors = { 5257738, 8807192 }; // mini-map frame colours

    /**
     * Edges are one-way: executeRoute relaxes only the maps listed under the settled map. Map 0
     * lists 27, but no list names 0, so a route can leave 0 but can never end there.
     */
    public static short[][] mapLinks = new short[166][]; // map graph: map id -> adjacent map ids
    static {
        mapLinks[0] = new short[] { 27 };
        // The teleport maps 1, 27 and 72 list their walking neighbours first and then the far maps
        // reached through an NPC. executeRoute encodes those later hops as transfer requests
        // rather than region walks.
        mapLinks[1] = new short[] { 2, 3, 27, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        mapLinks[2] = new short[] { 6, 1 };
        mapLinks[3] = new short[] { 1, 4 };
        mapLinks[4] = new short[] { 3, 5 };
        mapLinks[5] = new short[] { 7, 4 };
        mapLinks[6] = new short[] { 7, 2, 20, 21 };
        mapLinks[7] = new short[] { 6, 5, 8 };
        mapLinks[8] = new short[] { 7, 9 };
        mapLinks[9] = new short[] { 8, 10 };
        // Door maps list their two walking neighbours, then every other door map and 139. A hop
        // from one door map to another, or to 139, is encoded as an NPC request in executeRoute.
        mapLinks[10] = new short[] { 9, 11, 17, 22, 32, 38, 43, 48, 139 };
        mapLinks[11] = new short[] { 12, 10 };
        mapLinks[12] = new short[] { 11, 57 };
        mapLinks[13] = new short[] { 57, 14 };
        mapLinks[14] = new short[] { 13, 15 };
        mapLinks[15] = new short[] { 14, 16 };
        mapLinks[16] = new short[] { 15, 17 };
        mapLinks[17] = new short[] { 16, 18, 10, 22, 32, 38, 43, 48, 139 };
        mapLinks[18] = new short[] { 17, 19 };
        mapLinks[19] = new short[] { 18, 58 };
        mapLinks[20] = new short[] { 6 };
        mapLinks[21] = new short[] { 22, 6 };
        mapLinks[22] = new short[] { 23, 21, 10, 17, 32, 38, 43, 48, 139 };
        mapLinks[23] = new short[] { 22, 69, 25 };
        mapLinks[24] = new short[] { 59, 36 };
        mapLinks[25] = new short[] { 23, 26 };
        mapLinks[26] = new short[] { 27, 25 };
        mapLinks[27] = new short[] { 26, 28, 1, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        mapLinks[28] = new short[] { 27, 60 };
        mapLinks[29] = new short[] { 60, 30 };
        mapLinks[30] = new short[] { 29, 31 };
        mapLinks[31] = new short[] { 32, 30 };
        mapLinks[32] = new short[] { 31, 61, 10, 17, 22, 38, 43, 48, 139 };
        mapLinks[33] = new short[] { 61, 34 };
        mapLinks[34] = new short[] { 35, 33 };
        mapLinks[35] = new short[] { 34, 66 };
        mapLinks[36] = new short[] { 37, 24 };
        mapLinks[37] = new short[] { 36 };
        mapLinks[38] = new short[] { 67, 68, 10, 17, 22, 32, 43, 48, 139 };
        mapLinks[39] = new short[] { 72, 46, 40 };
        mapLinks[40] = new short[] { 39, 65, 41 };
        mapLinks[41] = new short[] { 42, 40, 43 };
        mapLinks[42] = new short[] { 62, 41 };
        mapLinks[43] = new short[] { 41, 44, 10, 17, 22, 32, 38, 48, 139 };
        mapLinks[44] = new short[] { 43, 45 };
        mapLinks[45] = new short[] { 44, 53 };
        mapLinks[46] = new short[] { 63, 39, 47 };
        mapLinks[47] = new short[] { 46, 48 };
        mapLinks[48] = new short[] { 47, 50, 10, 17, 22, 32, 38, 43, 139 };
        mapLinks[49] = new short[] { 50, 51 };
        mapLinks[50] = new short[] { 48, 49 };
        mapLinks[51] = new short[] { 52, 49 };
        mapLinks[52] = new short[] { 51, 64 };
        mapLinks[53] = new short[] { 54, 45 };
        mapLinks[54] = new short[] { 55, 53 };
        mapLinks[55] = new short[] { 54 };
        mapLinks[56] = new short[] { 72 };
        mapLinks[57] = new short[] { 12, 13 };
        mapLinks[58] = new short[] { 19 };
        mapLinks[59] = new short[] { 68, 24 };
        mapLinks[60] = new short[] { 28, 29 };
        mapLinks[61] = new short[] { 33, 32 };
        mapLinks[62] = new short[] { 42 };
        mapLinks[63] = new short[] { 46 };
        mapLinks[64] = new short[] { 52 };
        mapLinks[65] = new short[] { 40 };
        mapLinks[66] = new short[] { 67, 35 };
        mapLinks[67] = new short[] { 66, 38 };
        mapLinks[68] = new short[] { 59, 38 };
        mapLinks[69] = new short[] { 70, 23 };
        mapLinks[70] = new short[] { 69, 71 };
        mapLinks[71] = new short[] { 72, 70 };
        mapLinks[72] = new short[] { 71, 39, 1, 27, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        mapLinks[73] = new short[] { 1 };
        // An empty list gives the map no outgoing edge. A route starting on such a map fails at
        // once, because executeRoute searches only when mapLinks[src] is non-empty.
        mapLinks[74] = new short[] {};
        mapLinks[75] = new short[] {};
        mapLinks[76] = new short[] {};
        mapLinks[77] = new short[] {};
        mapLinks[78] = new short[] {};
        mapLinks[79] = new short[] {};
        mapLinks[80] = new short[] { 81, 82, 83 };
        mapLinks[81] = new short[] { 80, 84 };
        mapLinks[82] = new short[] { 80, 85 };
        mapLinks[83] = new short[] { 80, 86 };
        mapLinks[84] = new short[] { 81, 87 };
        mapLinks[85] = new short[] { 82, 88 };
        mapLinks[86] = new short[] { 83, 89 };
        mapLinks[87] = new short[] { 84, 90 };
        mapLinks[88] = new short[] { 85, 90 };
        mapLinks[89] = new short[] { 86, 90 };
        mapLinks[90] = new short[] {};
        mapLinks[91] = new short[] { 92 };
        mapLinks[92] = new short[] { 91, 93 };
        mapLinks[93] = new short[] { 92 };
        mapLinks[94] = new short[] { 95 };
        mapLinks[95] = new short[] { 94, 96 };
        mapLinks[96] = new short[] { 95, 97 };
        mapLinks[97] = new short[] { 96 };
        mapLinks[98] = new short[] { 99 };
        mapLinks[99] = new short[] { 98, 101, 100, 102 };
        mapLinks[100] = new short[] { 99, 103 };
        mapLinks[101] = new short[] { 99, 103 };
        mapLinks[102] = new short[] { 99, 103 };
        mapLinks[103] = new short[] { 101, 102, 104, 100 };
        mapLinks[104] = new short[] { 103 };
        mapLinks[105] = new short[] { 107, 106, 108 };
        mapLinks[106] = new short[] { 105, 109 };
        mapLinks[107] = new short[] { 105, 109 };
        mapLinks[108] = new short[] { 105, 109 };
        mapLinks[109] = new short[] { 106, 107, 108 };
        mapLinks[110] = new short[] {};
        mapLinks[111] = new short[] {};
        mapLinks[112] = new short[] { 113 };
        mapLinks[113] = new short[] { 112 };
        mapLinks[114] = new short[] { 115 };
        mapLinks[115] = new short[] { 114, 116 };
        mapLinks[116] = new short[] { 115 };
        mapLinks[117] = new short[] {};
        mapLinks[118] = new short[] {};
        mapLinks[119] = new short[] {};
        mapLinks[120] = new short[] {};
        mapLinks[121] = new short[] {};
        mapLinks[122] = new short[] {};
        mapLinks[123] = new short[] {};
        mapLinks[124] = new short[] {};
        mapLinks[125] = new short[] { 126 };
        mapLinks[126] = new short[] { 125, 127 };
        mapLinks[127] = new short[] { 126, 128 };
        mapLinks[128] = new short[] { 127 };
        mapLinks[129] = new short[] {};
        mapLinks[130] = new short[] {};
        mapLinks[131] = new short[] {};
        mapLinks[132] = new short[] {};
        mapLinks[133] = new short[] {};
        mapLinks[134] = new short[] { 138 };
        mapLinks[135] = new short[] { 138 };
        mapLinks[136] = new short[] { 138 };
        mapLinks[137] = new short[] { 138 };
        mapLinks[138] = new short[] { 134, 135, 136, 137 };
        mapLinks[139] = new short[] { 140 };
        mapLinks[140] = new short[] { 139, 141 };
        mapLinks[141] = new short[] { 140, 142 };
        mapLinks[142] = new short[] { 141, 143 };
        mapLinks[143] = new short[] { 142, 144 };
        mapLinks[144] = new short[] { 143, 145 };
        mapLinks[145] = new short[] { 144, 146 };
        mapLinks[146] = new short[] { 145, 147 };
        mapLinks[147] = new short[] { 146, 148 };
        mapLinks[148] = new short[] { 147 };
        mapLinks[149] = new short[] {};
        mapLinks[150] = new short[] {};
        mapLinks[151] = new short[] {};
        mapLinks[152] = new short[] {};
        mapLinks[153] = new short[] {};
        mapLinks[154] = new short[] {};
        mapLinks[155] = new short[] {};
        mapLinks[156] = new short[] {};
        mapLinks[157] = new short[] { 158, 159 };
        mapLinks[158] = new short[] { 157, 159 };
        mapLinks[159] = new short[] { 158, 157 };
        mapLinks[162] = new short[] { 165, 163, 164 };
        mapLinks[163] = new short[] { 162 };
        mapLinks[165] = new short[] { 162 };
        mapLinks[164] = new short[] { 162 };
    }

    /**
     * Sized to the same 166 maps as mapLinks. Every id that executeRoute reaches must stay below
     * 166.
     */
    private static boolean[] routeUnsettled = new boolean[166]; // per-map unsettled flags (Dijkstra)
    private static int[] routeCost = new int[166];            // per-map accumulated cost
    private static short[] routePrev = new short[166];        // per-map previous map in the route
    /**
     * Written by executeRoute once its start checks pass, and left at the last target afterwards,
     * whether the route succeeded or not.
     */
    public static int targetMapId = -1;        // map id the current route targets
    public static volatile boolean routeRunning; // set while a route is running; clearing it stops the route
    /**
     * snapshotSeq sets it before an action. waitForSeq clears it on exit, and notifySeq and
     * releaseRoute clear it too.
     */
    public static volatile boolean waitingSeq;  // set while a caller waits on seqCounter
    /**
     * Also guards routeThread, and is the monitor that waitForSeq waits on and notifySeq wakes.
     */
    private static Object seqLock = new Object(); // guards seqCounter / taskSeq
    /**
     * Raised by both beginTask and endTask, so a generation read before a boundary no longer
     * matches after it. moveToRegion and the NPC step in executeRoute compare a saved value
     * through isCurrentSeq.
     */
    private static volatile int taskSeq;          // current task generation
    /**
     * True from beginTask until the next endTask. isAtMap, isCurrentSeq, runWithRetry and
     * executeRoute treat it as a stop signal.
     */
    private static volatile boolean taskCancelled; // set while a task boundary is in progress
    /**
     * Waiters compare a snapshot against this counter instead of relying on wait and notify alone.
     * A notifySeq that lands between snapshotSeq and waitForSeq therefore still ends the wait at
     * once.
     */
    private static int seqCounter;                // notification serial
    /**
     * Non-null while some thread holds the route lock. tryAcquireRoute does not check which thread
     * holds it, so a thread that is already routing gets false if it calls goToMap or runRoute
     * again.
     */
    private static Thread routeThread;     // owner of the running route (single-instance lock)
    private static final long WAIT_FIRST_MS = 5 * 1000;   // first wait for destination map
    private static final long WAIT_SECOND_MS = 3 * 1000;  // retry wait for destination map
    /**
     * runWithRetry runs attempts 0 through MAX_RETRY, which allows up to four walks into the same
     * region.
     */
    private static final int MAX_RETRY = 3;
    // cached raw map data per map id; at most 8 loaded from resources are kept
    private static byte[][] mapCache = new byte[166][];
    /**
     * Index 0 stays null because loadTileSets starts at 1, so selectTileSet with mapTheme 0
     * selects null images.
     */
    private static Image[] tileSets = new Image[6];      // full theme images, index 1..5
    private static Image[] miniTileSets = new Image[6];  // mini theme images, index 1..5
    /**
     * Tracks one outstanding buy request: pendingMap is the route target that triggered it and
     * pendingSince is the time it was sent in ms. All three are reset together.
     */
    private static boolean pendingActive;
    private static int pendingMap = -1;
    private static long pendingSince;
    /**
     * How long a buy of the 490 token may stay pending for the same target before executeRoute
     * gives up the route.
     */
    private static final long ROUTE_TIMEOUT_MS = 8000;

    /**
     * Screen rectangle of the mini-map. Set it before centerView and drawMiniMap, which clamp,
     * frame and clip by these values.
     */
    public static void setViewport(int x, int y, int width, int height) {
        MapManager.viewWidth = width;
        MapManager.viewHeight = height;
        MapManager.screenX = x;
        MapManager.screenY = y;
    }

    /**
     * Aims the camera so the player sits in the middle of the view, clamped to the mini-map.
     * Example with mapWidth 80 (160 mini pixels) and viewWidth 100: player x 1200 gives 100, which
     * is neither past 110 nor below 50, so the target is 50. Player x 1800 gives 150, which is
     * past 110, so the target is 60, the right edge.
     */
    public static void centerView() {
        MapManager.viewTargetX = Player.local().x / 12;
        MapManager.viewTargetY = Player.local().y / 12;
        if (MapManager.viewTargetX > MapManager.mapWidth * MapManager.tileScale - MapManager.viewWidth / 2) {
            MapManager.viewTargetX = MapManager.mapWidth * MapManager.tileScale - MapManager.viewWidth;
        } else if (MapManager.viewTargetX < MapManager.viewWidth / 2) {
            MapManager.viewTargetX = 0;
        } else {
            MapManager.viewTargetX -= MapManager.viewWidth / 2;
        }
        // Unlike x, y clamps the low side first and the high side afterwards, so the bottom clamp
        // still applies after the top clamp has set 0.
        if (MapManager.viewTargetY < MapManager.viewHeight / 2) {
            MapManager.viewTargetY = 0;
        } else {
            MapManager.viewTargetY -= MapManager.viewHeight / 2;
        }
        if (MapManager.viewTargetY > MapManager.mapHeight * MapManager.tileScale - MapManager.viewHeight) {
            MapManager.viewTargetY = MapManager.mapHeight * MapManager.tileScale - MapManager.viewHeight;
        }
    }

    /**
     * Moves the camera a quarter of the remaining distance per call, in 1/16-pixel fixed point:
     * four times the distance is added to the accumulator, whole pixels are applied and the low
     * four bits stay. Example: target 60, top 0 gives step 240, a move of 15 and remainder 0. On
     * the next call the distance is 45, giving 180, a move of 11 and remainder 4.
     */
    public static void smoothScroll() {
        // There is nothing to scroll when the mini-map is both narrower and shorter than the view.
        if (MapManager.mapWidth * MapManager.tileScale < MapManager.viewWidth
                && MapManager.mapHeight * MapManager.tileScale < MapManager.viewHeight) {
            return;
        }
        if (MapManager.viewTop != MapManager.viewTargetY) {
            // Negative distances work through the arithmetic shift, which floors. Distance -1 with
            // remainder 0 gives -4, moves one pixel up, and masking leaves 12.
            MapManager.scrollStepY = (MapManager.viewTargetY - MapManager.viewTop) << 2;
            MapManager.scrollVelY += MapManager.scrollStepY;
            MapManager.viewTop += MapManager.scrollVelY >> 4;
            MapManager.scrollVelY &= 15;
        }
        if (MapManager.viewLeft != MapManager.viewTargetX) {
            MapManager.scrollStepX = (MapManager.viewTargetX - MapManager.viewLeft) << 2;
            MapManager.scrollVelX += MapManager.scrollStepX;
            MapManager.viewLeft += MapManager.scrollVelX >> 4;
            MapManager.scrollVelX &= 15;
        }
    }

    public static void clearTileImage() {
        tileImage = null;
    }

    /**
     * Each image is loaded on the first call only; later calls keep the existing references.
     */
    static final void loadEffectImages() {
        if (effectImage ==null)    effectImage = ImageCache.loadImage("/t/uwt.png");
        if (animTileA ==null)   animTileA = ImageCache.loadImage("/t/wtf.png");
        if (animTileB ==null)   animTileB = ImageCache.loadImage("/t/twtf.png");
        if (animTileC ==null)   animTileC = ImageCache.loadImage("/t/wts.png");
        if (animTileD ==null)   animTileD = ImageCache.loadImage("/t/wts1.png");
    }

    /**
     * Turns tile ids into flag bits under the rules of the given theme. It then paints the
     * mini-map into mapImage and, unless low effects are on, queues falling weather overlays. Bits
     * are ORed in, so it relies on the zeroed array that readMapTemplate allocates. selectTileSet
     * must already have set miniTileImage.
     */
    public static void buildTileFlags(int theme) {
        // Computed first so that the pixel-based queries use the new map's size.
        mapPixelHeight = mapHeight * tileSize;
        mapPixelWidth = mapWidth * tileSize;
        int i = 0;
		try
		{
			for (; i < mapWidth * mapHeight; i++) {
				// Any tile holding a spawn marker gets bit 2, the bit that findGroundY and
				// findNearFree require and findFreeY avoids.
				if (mapSpawns != null && mapSpawns.get(i) != null) {
					tileFlags[i] |= 2;
				}
				// Each theme block is independent, and a tile id can match several rules. In theme
				// 4, id 9 gets bits 2 and 4, and id 10 gets bits 2 and 8.
				if (theme == 4) {
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 9 || tiles[i] == 10
							|| tiles[i] == 79 || tiles[i] == 80 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 43 || tiles[i] == 44 || tiles[i] == 45
							|| tiles[i] == 50) {
						tileFlags[i] |= 2;
					}
					if (tiles[i] == 9 || tiles[i] == 11) {
						tileFlags[i] |= 4;
					}
					if (tiles[i] == 10 || tiles[i] == 12) {
						tileFlags[i] |= 8;
					}
					if (tiles[i] == 13 || tiles[i] == 14) {
						tileFlags[i] |= 1024;
					}
					if (tiles[i] == 76 || tiles[i] == 77) {
						tileFlags[i] |= 64;
						if (tiles[i] == 78) {
							tileFlags[i] |= 4096;
						}
					}
				}
				if (theme == 1) {
					if (tiles[i] == 22) {
						// fillTile is the last matching tile in row-major order, minus one to
						// become a strip row. drawOverlays later uses it to fill solid tiles below
						// the map.
						fillTile = tiles[i] - 1;
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 36
							|| tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 91 || tiles[i] == 92 || tiles[i] == 93 || tiles[i] == 94 || tiles[i] == 73
							|| tiles[i] == 74 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 116 || tiles[i] == 117 || tiles[i] == 118 || tiles[i] == 120
							|| tiles[i] == 61) {
						tileFlags[i] |= 2;
					}
					// Bit 4096 is read from the tile above a bit 64 or 2048 tile, and drawTiles
					// then draws a filler instead of that tile's own image. Tile id 19 copies the
					// bit from the tile above it.
					if (tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 20 || tiles[i] == 21 || tiles[i] == 22
							|| tiles[i] == 23 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 61) {
						tileFlags[i] |= 4096;
					}
					// Bit 16 tiles get the parallax shift in drawTiles.
					if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 30) {
						tileFlags[i] |= 16;
					}
					// Bit 32 tiles are drawn with animated animTileA frames, both in drawTiles and
					// in the bottom fill of drawOverlays.
					if (tiles[i] == 17) {
						tileFlags[i] |= 32;
					}
					if (tiles[i] == 18) {
						tileFlags[i] |= 128;
					}
					if (tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 61) {
						tileFlags[i] |= 4;
					}
					if (tiles[i] == 36 || tiles[i] == 39 || tiles[i] == 61) {
						tileFlags[i] |= 8;
					}
					// isBlocked returns false for any pixel whose pixel above lies in a bit 64
					// tile, and drawOverlays draws its two-frame overlay on such tiles.
					if (tiles[i] == 19) {
						tileFlags[i] |= 64;
						// inherits 4096 from the tile above
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 4096;
						}
					}
					// drawOverlays draws effectImage over bit 2048 tiles, and drawTiles applies
					// the bit 64 filler rules to them as well.
					if (tiles[i] == 35) {
						tileFlags[i] |= 2048;
					}
					if (tiles[i] == 7) {
						tileFlags[i] |= 1024;
					}
					// Bit 256 tiles are skipped by drawTiles and drawn by drawOverlays instead.
					if (tiles[i] == 32 || tiles[i] == 33 || tiles[i] == 34) {
						tileFlags[i] |= 256;
					}
				}
				// Theme 2 uses the same bit meanings as theme 1 with more ids. It adds tile 134 as
				// a second bit 64 tile and puts bit 8192 on ids 61 and 127.
				if (theme == 2) {
					if (tiles[i] == 22 || tiles[i] == 103 || tiles[i] == 111) {
						fillTile = tiles[i] - 1;
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 36
							|| tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 61 || tiles[i] == 73 || tiles[i] == 76 || tiles[i] == 77 || tiles[i] == 78
							|| tiles[i] == 79 || tiles[i] == 82 || tiles[i] == 83 || tiles[i] == 98 || tiles[i] == 99 || tiles[i] == 100
							|| tiles[i] == 102 || tiles[i] == 103 || tiles[i] == 108 || tiles[i] == 109 || tiles[i] == 110 || tiles[i] == 112 || tiles[i] == 113
							|| tiles[i] == 116 || tiles[i] == 117 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 130) {
						tileFlags[i] |= 2;
					}
					if (tiles[i] == 1 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 20 || tiles[i] == 21
							|| tiles[i] == 22 || tiles[i] == 23 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 55
							|| tiles[i] == 109 || tiles[i] == 111 || tiles[i] == 112 || tiles[i] == 113 || tiles[i] == 114 || tiles[i] == 115
							|| tiles[i] == 116 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 130) {
						tileFlags[i] |= 4096;
					}
					if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 30
							|| tiles[i] == 135) {
						tileFlags[i] |= 16;
					}
					if (tiles[i] == 17) {
						tileFlags[i] |= 32;
					}
					if (tiles[i] == 18) {
						tileFlags[i] |= 128;
					}
					if (tiles[i] == 61 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 127 || tiles[i] == 130 || tiles[i] == 131) {
						tileFlags[i] |= 4;
					}
					if (tiles[i] == 61 || tiles[i] == 36 || tiles[i] == 39 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 132) {
						tileFlags[i] |= 8;
					}
					if (tiles[i] == 19) {
						tileFlags[i] |= 64;
						// inherits 4096 from the tile above
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 4096;
						}
					}
					if (tiles[i] == 134) {
						tileFlags[i] |= 64;
						// inherits 4096 from the tile above
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 4096;
						}
					}
					if (tiles[i] == 35) {
						tileFlags[i] |= 2048;
					}
					if (tiles[i] == 7) {
						tileFlags[i] |= 1024;
					}
					if (tiles[i] == 32 || tiles[i] == 33 || tiles[i] == 34) {
						tileFlags[i] |= 256;
					}
					if (tiles[i] == 61 || tiles[i] == 127) {
						tileFlags[i] |= 8192;
					}
				}
				if (theme == 3) {
					// The fill row comes from the last matching tile in row-major order, so on a
					// map with both 12 and 128 it comes from whichever appears later.
					if (tiles[i] == 12 || tiles[i] == 51 || tiles[i] == 88 || tiles[i] == 116 || tiles[i] == 128) {
						fillTile = tiles[i] - 1;
					}
					// These two ids are stored without subtracting one, so the fill row is the row
					// of the next id.
					if (tiles[i] == 109 || tiles[i] == 110) {
						fillTile = tiles[i];
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 11
							|| tiles[i] == 14 || tiles[i] == 17 || tiles[i] == 43 || tiles[i] == 51 || tiles[i] == 63 || tiles[i] == 65 || tiles[i] == 67
							|| tiles[i] == 68 || tiles[i] == 71 || tiles[i] == 72 || tiles[i] == 83 || tiles[i] == 84 || tiles[i] == 85 || tiles[i] == 87 || tiles[i] == 91
							|| tiles[i] == 94 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 106 || tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 113
							|| tiles[i] == 117 || tiles[i] == 118 || tiles[i] == 119 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 129 || tiles[i] == 130
							|| tiles[i] == 131 || tiles[i] == 133 || tiles[i] == 136 || tiles[i] == 138 || tiles[i] == 139 || tiles[i] == 142) {
						tileFlags[i] |= 2;
					}
					if (tiles[i] == 124 || tiles[i] == 116 || tiles[i] == 123 || tiles[i] == 44 || tiles[i] == 12 || tiles[i] == 15 || tiles[i] == 16 || tiles[i] == 45 || tiles[i] == 10 || tiles[i] == 9) {
						tileFlags[i] |= 4096;
					}
					if (tiles[i] == 23) {
						tileFlags[i] |= 32;
					}
					if (tiles[i] == 24) {
						tileFlags[i] |= 128;
					}
					if (tiles[i] == 6 || tiles[i] == 15 || tiles[i] == 51 || tiles[i] == 95 || tiles[i] == 97 || tiles[i] == 106 || tiles[i] == 111 || tiles[i] == 123 || tiles[i] == 125 || tiles[i] == 138 || tiles[i] == 140) {
						tileFlags[i] |= 4;
					}
					if (tiles[i] == 7 || tiles[i] == 16 || tiles[i] == 51 || tiles[i] == 96 || tiles[i] == 98 || tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 124 || tiles[i] == 126 || tiles[i] == 139 || tiles[i] == 141) {
						tileFlags[i] |= 8;
					}
					if (tiles[i] == 25) {
						tileFlags[i] |= 64;
						// inherits 4096 from the tile above
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 4096;
						}
					}
					if (tiles[i] == 34) {
						tileFlags[i] |= 2048;
					}
					if (tiles[i] == 17) {
						tileFlags[i] |= 1024;
					}
					if (tiles[i] == 33 || tiles[i] == 103 || tiles[i] == 104 || tiles[i] == 105 || tiles[i] == 26 || tiles[i] == 33) {
						tileFlags[i] |= 256;
					}
					if (tiles[i] == 51 || tiles[i] == 111 || tiles[i] == 68) {
						tileFlags[i] |= 8192;
					}
					// Bit 16384 together with bit 2 forms the mask 16386, which findFreeY treats
					// as occupied.
					if (tiles[i] == 82 || tiles[i] == 110 || tiles[i] == 143) {
						tileFlags[i] |= 16384;
					}
					if (tiles[i] == 113) {
						tileFlags[i] |= 65536;
					}
					if (tiles[i] == 142) {
						tileFlags[i] |= 32768;
					}
					if (tiles[i] == 40 || tiles[i] == 41) {
						tileFlags[i] |= 131072;
					}
					if (tiles[i] == 110) {
						tileFlags[i] |= 262144;
					}
					if (tiles[i] == 143) {
						tileFlags[i] |= 524288;
					}
				}
			}
			// Each tile is drawn as a tileScale square at its column and row times tileScale. The
			// square is copied from mini tileset row id minus one, and cells of id 0 keep the
			// black fill.
			mapImage = Image.createImage(mapWidth * tileScale * Graphics2.scale, mapHeight * tileScale * Graphics2.scale);
			Graphics2 miniGraphics = new Graphics2(mapImage.getGraphics());
			miniGraphics.setColor(0);
			miniGraphics.fillRect(0, 0, mapWidth * tileScale, mapHeight * tileScale);
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					if ((tiles[y * mapWidth + x] - 1) != -1) {
						miniGraphics.drawRegion(miniTileImage, 0, (tiles[y * mapWidth + x] - 1) * tileScale, tileScale, tileScale, 0, x * tileScale, y * tileScale, 0);
					}
				}
			}
			// Low effects keep the mini-map but skip the weather overlays below.
			if(Config.lowEffects)
				return;
			// Covers maps up to 4 plus the listed ids and ranges. These get FallingEffect kind 1
			// with argument 10.
			boolean isPlains = mapId == 0 || mapId <= 4 || (mapId >= 16 && mapId <= 18) || (mapId >= 24 && mapId <= 27)
					|| mapId == 22 || mapId == 33 || mapId == 34 || mapId == 38 || mapId == 57 || mapId == 58 || mapId == 60 || mapId == 68
					|| (mapId >= 70 && mapId <= 75) || mapId == 81;
			if(isPlains)
				Screen.overlays.addElement(new FallingEffect((byte)1, true, 10));
			// These maps get kind 3, with a fresh random argument from randomRange(150, 200) on
			// each call.
			boolean isSnowy = (mapId >= 39 && mapId <= 44) || (mapId >= 46 && mapId <= 48) || mapId == 56 || (mapId >= 62 && mapId <= 65);
			if(isSnowy)
				Screen.overlays.addElement(new FallingEffect((byte)3, true, MathUtil.randomRange(150, 200)));
		} catch (Exception e)
		{
			// Any exception thrown above ends the game: GameCanvas.running is cleared and the
			// MIDlet is destroyed.
			System.out.println("Error Load Map");
			e.printStackTrace();
			MIDlet midlet = GameMidlet.instance;
			GameCanvas.running = false;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws the visible tile window from Notifier, from tileStartX to tileEndX and tileStartY to
	 * tileEndY with the ends excluded, as 24-pixel rows of the vertical tileImage strip. The
	 * window must lie inside the map, because tiles is indexed without checks. Theme branches
	 * handle animated tiles and bit 64 or 2048 tiles first, most of them ending with continue. The
	 * bit 16, bit 512 and plain cases at the end draw the rest.
	 */
	public static final void drawTiles(Graphics2 g) {
        if (GameConfig.mapHidden) {
            return;
        }
        for (int x = Notifier.tileStartX; x < Notifier.tileEndX; x++) {
            for (int y = Notifier.tileStartY; y < Notifier.tileEndY; y++) {
                // Strip row of the tile: id minus one, so id 0 gives -1 and nothing is drawn in
                // the plain cases.
                int t = tiles[y * mapWidth + x] - 1;
                int tf = tileFlagsAt(x, y);
                if ((tf & 256) != 256) {
                    // A theme 4 bit 64 tile is drawn from the tile above, and t becomes that
                    // tile's row. Rows 15, 18 and 22 draw row 17, row 5 draws row 7, and rows 44,
                    // 51 and 52 draw row 56. A few rows draw nothing, and others draw their own
                    // row. Needs y of at least 1.
                    if (mapTheme == 4 && (tf & 64) == 64) {
                        t = tiles[(y - 1) * mapWidth + x] - 1;
                        if (t == 15) {
                            g.drawRegion(tileImage, 0, 17 * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize, 0);
                            continue;
                        } else if (t == 5) {
                            g.drawRegion(tileImage, 0, 7 * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize, 0);
                            continue;
                        } else if (t == 18 || t == 22 || t == 15) {
                            g.drawRegion(tileImage, 0, 17 * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize, 0);
                            continue;
                        } else if (t == 44 || t == 52 || t == 51) {
                            g.drawRegion(tileImage, 0, 56 * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize, 0);
                            continue;
                        } else {
                            if (t == 24 || t == 23) {
                                continue;
                            } else if (t == 20 || t == 21) {
                                continue;
                            } else if (t == 19) {
                                continue;
                            } else if (t == 12 || t == 13) {
                                continue;
                            } else {
                                if (t != -1) {
                                    g.drawRegion(tileImage, 0, t * tileSize, 24, 24, 0,
                                            x * tileSize, y * tileSize, 0);
                                } else if (t == -1) {
                                    continue;
                                }
                            }
                        }
                    }
                    // Theme 1 bit 32 tiles cycle four animTileA frames, one per frame count;
                    // frameCount 6 gives frame 2 at source y 48. A bit 64 or 2048 tile below a bit
                    // 32 tile shows the same frame. Below a bit 4096 tile it shows source y 504,
                    // which is strip row 21.
                    if (mapTheme == 1) {
                        if ((tf & 32) == 32) {
                            g.drawRegion(animTileA, 0, 24 * (Config.frameCount % 4), 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((tf & 64) == 64 || (tf & 2048) == 2048) {
                            if ((tileFlagsAt(x, y - 1) & 32) == 32) {
                                g.drawRegion(animTileA, 0, 24 * (Config.frameCount % 4), 24, 24, 0,
                                        x * tileSize, y * tileSize, 0);
                                continue;
                            } else if ((tileFlagsAt(x, y - 1) & 4096) == 4096) {
                                g.drawRegion(tileImage, 0, 504, 24, 24, 0,
                                        x * tileSize, y * tileSize, 0);
                                continue;
                            }
                        }
                    }
                    if (mapTheme == 2) {
                        if ((tf & 32) == 32) {
                            // Themes 2 and 3 slow the cycle to one frame per two counts.
                            // frameCount 13 gives 13 % 8 = 5, which shifts to frame 2 at source y
                            // 48.
                            g.drawRegion(animTileA, 0, 24 * ((Config.frameCount % (4 << 1)) >> 1), 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if (t == 17) {
                            g.drawRegion(animTileB, 0, 24 * ((Config.frameCount % (4 << 1)) >> 1), 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if (t == 133) {
                            g.drawRegion(tileImage, 0, 132 * tileSize, 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((tf & 64) == 64 || (tf & 2048) == 2048) {
                            if ((tileFlagsAt(x, y - 1) & 32) == 32) {
                                g.drawRegion(animTileA, 0, 24 * (Config.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                                continue;
                            } else if ((tileFlagsAt(x, y - 1) & 4096) == 4096) {
                                // filler is a tile id used directly as a row, so 54 draws id 55's
                                // image and 21 draws id 22's. Ids 19 and 35 are this theme's bit
                                // 64 and 2048 tiles, so for them the lookup moves one more row up.
                                // An off-map result of 1000 falls to row 110.
                                int filler = tileAt(x, y - 1);
                                if (filler == 55) {
                                    filler = 54;
                                } else if (filler == 19 || filler == 35) {
                                    filler = tileAt(x, y - 2);
                                    if (filler == 55) {
                                        filler = 54;
                                    } else if (filler < 40) {
                                        filler = 21;
                                    }
                                } else if (filler < 40) {
                                    filler = 21;
                                } else {
                                    filler = 110;
                                }
                                g.drawRegion(tileImage, 0, filler * 24, 24, 24, 0, x * tileSize, y * tileSize, 0);
                                continue;
                            }
                        }
                    }
                    // Theme 3 follows theme 2, with id 24 (row 23) drawn from animTileB and id 25
                    // as its bit 64 tile.
                    if (mapTheme == 3) {
                        if ((tf & 32) == 32) {
                            g.drawRegion(animTileA, 0, 24 * ((Config.frameCount % (4 << 1)) >> 1), 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if (t == 23) {
                            g.drawRegion(animTileB, 0, 24 * ((Config.frameCount % (4 << 1)) >> 1), 24, 24, 0,
                                    x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((tf & 64) == 64 || (tf & 2048) == 2048) {
                            if ((tileFlagsAt(x, y - 1) & 32) == 32) {
                                g.drawRegion(animTileA, 0, 24 * (Config.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                                continue;
                            } else if ((tileFlagsAt(x, y - 1) & 4096) == 4096) {
                                // Example: if the tile above is id 25, the tile two up is used. If
                                // that one is 45 it becomes 44, and after the decrement row 43 is
                                // drawn.
                                int filler = tileAt(x, y - 1);
                                if (filler == 25) {
                                    filler = tileAt(x, y - 2);
                                }
                                if (filler == 45) {
                                    filler = 44;
                                }
                                // filler is a tile id here, so it is decremented to get the strip
                                // row.
                                filler--;
                                g.drawRegion(tileImage, 0, filler * 24, 24, 24, 0, x * tileSize, y * tileSize, 0);
                                continue;
                            }
                        }
                    }
                    if ((tf & 16) == 16) {
                        // parallax: shift the tile towards the camera centre
                        tileScreenX = x * tileSize - Notifier.cameraX;
                        fromCenter = tileScreenX - Notifier.cameraCenterX;
                        // Shrinks the distance from the camera centre by the factor (tileSize - 2)
                        // / tileSize. A tile 48 pixels right of the centre gives 22 * 48 / 24 =
                        // 44, so it is drawn 4 pixels closer, and the shift grows with distance.
                        scaledFromCenter = (tileSize - 2) * fromCenter / tileSize;
                        parallaxX = scaledFromCenter + Notifier.cameraCenterX;
                        g.drawRegion(tileImage, 0, t * tileSize, 24, 24, 0, parallaxX + Notifier.cameraX,
                                y * tileSize, 0);
                    } else if ((tf & 512) == 512) {
                        if (t != -1) {
                            g.drawRegion(tileImage, 0, t * tileSize, 24, 1, 0, x * tileSize,
                                    y * tileSize, 0);
                            g.drawRegion(tileImage, 0, t * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize + 1, 0);
                        }
                    } else {
                        if (t != -1) {
                            g.drawRegion(tileImage, 0, t * tileSize, 24, 24, 0, x * tileSize,
                                    y * tileSize, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the framed mini-map with its markers, plus the info panel when showInfo is on, and
     * only on screens wider than 176 pixels. World positions become mini-map pixels by dividing by
     * 12. Special targets and party members are clamped to the camera window and blink, shown 8 of
     * every 10 frames. The local player's marker is neither clamped nor blinking.
     */
    public static final void drawMiniMap(Graphics2 g) {
		if(Config.screenWidth>176)
		{
			MathUtil.resetTranslateAndClip(g);
			// Offsets of one and two pixels leave room for the frame drawn at -2 and -1.
			g.translate(screenX+1, screenY+2);

			g.setColor(0);
			g.fillRect(-2, -2, viewWidth+2, viewHeight);

			g.setClip(-2, -2, viewWidth + 4, viewHeight + 4);

			// Two rectangles one pixel apart, the inner one two pixels smaller each way, in the
			// two frameColors.
			for (int k = 0; k < 2; k++) {
				g.setColor(frameColors[k]);
				g.drawRect(k - 2, k - 2, viewWidth + 2 - (k << 1), viewHeight - (k << 1));
			}

			// Clips to the inside of the frame so the map and markers cannot paint over it.
			g.setClip(0, 0, viewWidth - 2, viewHeight - 3);

			// The camera translation is applied only when the image exceeds the view on some axis;
			// a map that fits is drawn at the origin.
			if (Graphics2.getImageWidth(mapImage) > viewWidth || Graphics2.getImageHeight(mapImage) > viewHeight)
				g.translate(-viewLeft, -viewTop);

			g.drawImage(mapImage, 0, 0, 0);

			for (int m = 0; m < AutoPlayer.specialTargets.size(); m++) {
				Monster ma = (Monster) AutoPlayer.specialTargets.elementAt(m);
				// Example: with viewLeft 60 and viewWidth 100, a target at x 600 maps to 50 and is
				// pinned to 60, the left edge of the visible window.
				int px = ma.x / 12;
				int py = ma.y / 12;
				if (px < viewLeft) {
					px = viewLeft;
				}
				if (py < viewTop) {
					py = viewTop;
				}
				if (px > viewLeft + viewWidth) {
					px = viewLeft + viewWidth;
				}
				if (py > viewTop + viewHeight) {
					py = viewTop + viewHeight;
				}
				if ((Config.frameCount % 10) < 8) {
					g.setColor(0xFFFFFF);
					g.fillRect(px - 2, py - 2, 5, 5);
					// The inner colour tells kind 1, kind 2 and every other kind apart.
					g.setColor(ma.kind == 1 ? 0xFF : ma.kind == 2 ? 0xFF00FF : 0xFFFF);
					g.fillRect(px - 1, py - 1, 3, 3);
				}
			}
			int px1 = Player.local().x / 12;
			int py1 = Player.local().y / 12;
			g.setColor(0xFFFFFF);
			g.fillRect(px1 - 2, py1 - 2, 5, 5);
			g.setColor(0xFF0000);
			g.fillRect(px1 - 1, py1 - 1, 3, 3);

			// Waypoints are neither clamped nor blinking. The one at searchIndex gets a five-pixel
			// square instead of three.
			if (GameConfig.showWaypoints) {
				for (int m = 0; m < GameConfig.targetXs.size(); m++) {
					int px = ((Integer) GameConfig.targetXs.elementAt(m)).intValue() / 12;
					int py = ((Integer) GameConfig.targetYs.elementAt(m)).intValue() / 12;
					if (GameConfig.searchIndex == m) {
						g.setColor(0xFFFFFF);
						g.fillRect(px - 2, py - 2, 5, 5);
					}
					g.setColor(0xFFFFFF);
					g.fillRect(px - 1, py - 1, 3, 3);
				}
			}

			// Entries without an actor, and the local player, are skipped. The rest use the same
			// clamp and blink as the special targets.
			for (int j = 0; j < Notifier.partyMembers.size(); j++) {
				PartyMember pm = (PartyMember) Notifier.partyMembers.elementAt(j);
				if (pm.actor == null || pm.actor == Player.local()) {
					continue;
				}
				int px = pm.actor.x / 12;
				int py = pm.actor.y / 12;
				if (px < viewLeft) {
					px = viewLeft;
				}
				if (py < viewTop) {
					py = viewTop;
				}
				if (px > viewLeft + viewWidth) {
					px = viewLeft + viewWidth;
				}
				if (py > viewTop + viewHeight) {
					py = viewTop + viewHeight;
				}
				if ((Config.frameCount % 10) < 8) {
					g.setColor(0xFFFFFF);
					g.fillRect(px - 2, py - 2, 5, 5);
					g.setColor(0x00FF00);
					g.fillRect(px - 1, py - 1, 3, 3);
				}
			}

			// Resets so the info panel below uses screen coordinates rather than the camera
			// translation.
			MathUtil.resetTranslateAndClip(g);

			// Hiển thị info góc trên bên trái khi bật showInfo
			if (Config.showInfo) {
				// The text rows sit 0, 12 and 24 pixels below the panel top, the clock at 45, then
				// FPS and ping at 57, target info at 69 and the auto status at 81.
				int infoX = screenX - 1;
				int infoY = screenY;
				
				// Vẽ khung info chính
				g.drawImage(Notifier.infoPanel, infoX, infoY, 0);

				// Cập nhật cache string chỉ khi dữ liệu thay đổi
				if (lastMapId != mapId) {
					lastMapId = mapId;
					mapIdText = new StringBuffer().append("Map : ").append(mapId).toString();
				}
				
				if (lastArea != areaId) {
					lastArea = areaId;
					areaText = new StringBuffer().append("Khu : ").append(areaId).toString();
				}
				
				Player player = Player.local();
				// Rebuilt when either coordinate changes, and shows world pixels, not mini-map
				// pixels.
				if (lastPosX != player.x || lastPosY != player.y) {
					lastPosX = player.x;
					lastPosY = player.y;
					posText = new StringBuffer().append("XY: ").append(player.x).append("-").append(player.y).toString();
				}
				
				// Vẽ text
				Font2.yellow.drawString(g, mapIdText, infoX, infoY, 0, Font2.defaultStyle);
				Font2.yellow.drawString(g, areaText, infoX, infoY + 12, 0, Font2.defaultStyle);
				Font2.yellow.drawString(g, posText, infoX, infoY + 24, 0, Font2.defaultStyle);
				
				// Hiển thị đồng hồ, cập nhật mỗi giây
				long nowSec = System.currentTimeMillis() / 1000;
				if (nowSec != lastSecond) {
					lastSecond = nowSec;
					Calendar cal = MathUtil.getGmtCalendar();
					int h = cal.get(Calendar.HOUR_OF_DAY);
					int m = cal.get(Calendar.MINUTE);
					int s = cal.get(Calendar.SECOND);
					
					// Each field is padded to two digits, so 9, 5 and 3 become 09:05:03.
					clockText = new StringBuffer()
							.append(h < 10 ? new StringBuffer().append("0").append(h).toString() : new StringBuffer().append("").append(h).toString())
							.append(":")
							.append(m < 10 ? new StringBuffer().append("0").append(m).toString() : new StringBuffer().append("").append(m).toString())
							.append(":")
							.append(s < 10 ? new StringBuffer().append("0").append(s).toString() : new StringBuffer().append("").append(s).toString())
							.toString();
				}
				Font2.yellow.drawString(g, clockText, infoX, infoY + 45, 0, Font2.defaultStyle);
				
				// Dòng FPS và Ping
				drawFpsPing(g, infoY + 57);
				// Dòng thông tin mục tiêu
				drawInfoLine(g, infoY + 69);
				// Dòng trạng thái auto
				AutoStatus.drawStatus(g, infoX, infoY + 81, Config.screenWidth - infoX - 2);
			}
		}
    }

    // Cache riêng cho network info
    private static final FastStringBuilder fpsText = new FastStringBuilder(24);
    private static final FastStringBuilder pingText = new FastStringBuilder(24);
    /**
     * Compared against the current readings; a change rebuilds the cached text and its measured
     * width.
     */
    private static int lastFps = -1;
    private static int lastPing = Integer.MIN_VALUE;
    private static int fpsWidth = 0;
    private static int pingWidth = 0;

    // Ring of map ids whose raw data was loaded from resources
    private static final int CACHE_SIZE = 8;
    /**
     * -1 marks an empty slot, which eviction in loadMapTemplate skips. Slots fill in order, and
     * cacheRingIndex points at the next one to reuse.
     */
    private static final int[] cacheRing = { -1, -1, -1, -1, -1, -1, -1, -1 };
    private static int cacheRingIndex = 0;

    // Cache cho dòng thông tin map
    private static int lastMapId = Integer.MIN_VALUE;
    private static String mapIdText = "";
    private static int lastArea = Integer.MIN_VALUE;
    private static String areaText = "";
    private static int lastPosX = Integer.MIN_VALUE;
    private static int lastPosY = Integer.MIN_VALUE;
    private static String posText = "";
    /**
     * -1 makes the clock text be built on the first drawn second.
     */
    private static long lastSecond = -1L;
    private static String clockText = "00:00:00";
    
    /**
     * Vẽ 1 dòng hiển thị FPS và Ping với màu riêng cho từng phần.
     * @param g Graphics
     * @param infoY Tọa độ Y của dòng
     */
    static void drawFpsPing(Graphics2 g, int infoY) {
        // Draws the FPS text in white and the ping text right after it in a colour chosen by
        // latency, on one line kept inside the screen. Both texts and their widths are cached and
        // rebuilt only when the value changes.
        int fps = Config.fps;
        int ping = PingMonitor.latency;
        
        // Cập nhật cache FPS
        if (lastFps != fps) {
            fpsText.reset().append("FPS: ").appendInt(fps).append(" / ");
            fpsWidth = Font2.white.stringWidth(fpsText);
            lastFps = fps;
        }
        
        // Cập nhật cache Ping
        if (lastPing != ping) {
            pingText.reset().append("Ping: ");
            // -1 and -2 print placeholders; any other value prints as a number of milliseconds.
            if (ping == -1) {
            	pingText.append("--");
            } else if (ping == -2) {
            	pingText.append(">10s");
            } else {
            	pingText.appendInt(ping).append("ms");
            }
            pingWidth = Font2.white.stringWidth(pingText);
            lastPing = ping;
        }
        
        // Giữ cả dòng trong màn hình
        int startX = screenX - 1;
        // Example: a 240-pixel screen with text widths 60 and 70 gives endX 108, so a screenX of
        // 150 starts the line at 108 instead of 149. A line wider than the screen is held at x 2
        // instead.
        int endX = Config.screenWidth - fpsWidth - pingWidth - 2;
        if (startX > endX) startX = endX;
        if (startX < 2) startX = 2;
        
        // Xác định font cho Ping
        Font2 pingFont;
        // Example: 80 ms is green, 250 ms yellow and 400 ms red; -2 is also red.
        if (ping == -1) {
            pingFont = Font2.purple; // chưa biết
        } else if (ping < 0) {
            pingFont = Font2.red; // quá 10s
        } else if (ping < 100) {
            pingFont = Font2.green; // < 100ms
        } else if (ping < 300) {
            pingFont = Font2.yellow; // 100-300ms
        } else {
            pingFont = Font2.red; // >= 300ms
        }
        
        // Vẽ FPS
        Font2.white.drawString(g, fpsText, startX, infoY, 0, Font2.defaultStyle);
        // Vẽ Ping (màu thay đổi)
        pingFont.drawString(g, pingText, startX + fpsWidth, infoY, 0, Font2.defaultStyle);
    }
    
    /**
     * Draws the target info line, kept inside the screen the same way as drawFpsPing. Nothing is
     * drawn when the formatter returns null.
     */
    static void drawInfoLine(Graphics2 g, int lineY) {
    	FastStringBuilder text = TargetInfoFormatter.getTargetInfo();
    	if (text == null) {
    		return;
    	}
    	int x = screenX - 1;
    	int maxX = Config.screenWidth - Font2.info.stringWidth(text) - 2;
    	if (x > maxX) {
    		x = maxX;
    	}
    	if (x < 2) {
    		x = 2;
    	}
    	Font2.info.drawString(g, text, x, lineY, 0, Font2.defaultStyle);
    }

    /**
     * A second pass over the same tile window as drawTiles, skipped when the map is hidden or low
     * effects are on. It draws effectImage on bit 2048 tiles, a two-frame overlay on bit 64 tiles,
     * and the deferred bit 256 tiles from their own row. Afterwards it may extend the bottom of
     * the map downwards.
     */
    public static final void drawOverlays(Graphics2 g) {
        if (GameConfig.mapHidden) {
            return;
        }
        if (Config.lowEffects) {
            return;
        }
		// Theme 4 uses its own overlay frames.
		Image overlayFrames = mapTheme == 4 ? MapManager.animTileD: MapManager.animTileC;
        for (int x = Notifier.tileStartX; x < Notifier.tileEndX; x++) {
            for (int y = Notifier.tileStartY; y < Notifier.tileEndY; y++) {
                int tf = tileFlagsAt(x, y);
                if ((tf & 2048) == 2048) {
                    g.drawImage(effectImage, x * tileSize, y * tileSize, 0);
                }
				if ((tf & 64) == 64) {
					// (frameCount % 8) >> 2 is 0 for counts 0 to 3 and 1 for counts 4 to 7, so
					// each of the two frames holds for four counts.
					g.drawRegion(overlayFrames, 0, ((Config.frameCount % (8)) >> 2) * 24, 24, 24, 0, x * tileSize,
							y * tileSize, 0);
				}
                if ((tf & 256) == 256) {
                    g.drawRegion(tileImage, 0, (tiles[y * mapWidth + x] - 1) * tileSize, 24, 24, 0,
                            x * tileSize, y * tileSize, 0);
                }
            }
        }

		// fill four rows below the map with the bottom row's tile
		if(mapTheme !=4 && Config.showInfo)
		if (Config.showMapBottom) {
			// Runs only outside theme 4 with both showInfo and showMapBottom set, and once the
			// window reaches row mapHeight - 2. That row is the source, and the copies cover rows
			// mapHeight - 1 through mapHeight + 2.
			if (Notifier.tileEndY >= mapHeight - 2) {
				for (int x = Notifier.tileStartX; x < Notifier.tileEndX; x++) {
					int y = mapHeight - 2;
					int t = tiles[y * mapWidth + x] - 1;
					int tf = tileFlagsAt(x, y);
					if ((tf & 32) == 32) {
						for (int i = 1; i <= 4; i++) {
							g.drawRegion(animTileA, 0, 24 * (Config.frameCount % 4), 24, 24, 0, x * tileSize, (y + i) * tileSize, 0);
						}
					} else {
						if (mapId == 64) {
							fillTile = 115;
						}

						// Bit 2 and bit 64 tiles use the theme's fillTile row instead of their own
						// image. Other tiles repeat their own row, and empty ones (-1) draw
						// nothing.
						if ((tf & 2) == 2 || (tf & 64) == 64) {
							t = fillTile;
						}
						if (t >= 0) {
							for (int i = 1; i <= 4; i++) {
								g.drawRegion(tileImage, 0, t * tileSize, 24, 24, 0, x * tileSize, (y + i) * tileSize, 0);
							}
						}
					}
				}
			}
		}
    }

    /**
     * Returns the raw tile id, or 1000 for positions outside the map or before a map is loaded.
     * Callers compare the result with real ids, which readMapTemplate keeps below 256.
     */
    private static int tileAt(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 1000;
        }
        int idx = y * mapWidth + x;
        if (idx < 0 || idx >= tiles.length) {
            return 1000;
        }
        return tiles[idx];
    }

    /**
     * 1000 is also the off-map answer here. In binary it has bits 8, 32, 64, 128, 256 and 512 set,
     * so a caller testing those bits sees an off-map cell as having them, while bits 2, 4096 and
     * 16384 read as clear.
     */
    private static int tileFlagsAt(int x, int y) {
        if (tileFlags == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 1000;
        }
        int idx = y * mapWidth + x;
        if (idx < 0 || idx >= tileFlags.length) {
            return 1000;
        }
        return tileFlags[idx];
    }

    /**
     * Converts pixels to a tile by integer division, so pixel (50, 30) is tile (2, 1). Negative
     * pixels are rejected first, because division truncates toward zero and would map -10 onto
     * column 0.
     */
    public static final int flagsAtPixel(int pixelX, int pixelY) {
        if (tileFlags == null || pixelX < 0 || pixelY < 0) {
            return 1000;
        }
        int x = pixelX / tileSize;
        int y = pixelY / tileSize;
        if (x < mapWidth && y < mapHeight) {
            int idx = y * mapWidth + x;
            if (idx < 0 || idx >= tileFlags.length) {
                return 1000;
            }
            return tileFlags[idx];
        }
        return 1000;
    }

    /**
     * True only when every bit of mask is set, so mask 16386 would need both 2 and 16384. Unlike
     * flagsAtPixel, off-map pixels give false.
     */
    public static final boolean hasFlags(int pixelX, int pixelY, int mask) {
        if (tileFlags == null || pixelX < 0 || pixelY < 0) {
            return false;
        }
        int x = pixelX / tileSize;
        int y = pixelY / tileSize;
        if (x < mapWidth && y < mapHeight) {
            int idx = y * mapWidth + x;
            if (idx < 0 || idx >= tileFlags.length) {
                return false;
            }
            return (tileFlags[idx] & mask) == mask;
        }
        return false;
    }

    /**
     * Pixel version of tileAt, with the same 1000 result outside the map.
     */
    private static int tileAtPixel(int pixelX, int pixelY) {
        if (tiles == null || pixelX < 0 || pixelY < 0) {
            return 1000;
        }
        int x = pixelX / tileSize;
        int y = pixelY / tileSize;
        if (x < mapWidth && y < mapHeight) {
            int idx = y * mapWidth + x;
            if (idx < 0 || idx >= tiles.length) {
                return 1000;
            }
            return tiles[idx];
        }
        return 1000;
    }

    /**
     * Bounds are inclusive on all four sides, and the first matching region ends the scan.
     */
    private static boolean inRegion(int x, int y) {
        for (int i = 0; i < regions.size(); i++) {
            ShortRect r = (ShortRect) regions.elementAt(i);
            if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the pixel counts as blocked. The checks run in this order: a bit 64 tile
     * above, the theme 4 bottom band, the map border, certain tile ids above in themes 1 to 3, and
     * finally the 24-pixel outer columns and bottom row, which are blocked unless a region covers
     * the pixel.
     */
    public static boolean isBlocked(int pixelX, int pixelY) {
        // Checked first, so a bit 64 tile just above overrides the theme 4 bottom band and every
        // check below.
        if (hasFlags(pixelX, pixelY - 1, 64)) {
            return false;
        }
        if (mapTheme == 4) {
            if (pixelY >= mapPixelHeight - 48) {
                return true;
            }
        }
        // Pixels on or beyond the map's outer lines, x or y equal to 0 included, are blocked.
        if (pixelX > 0 && pixelX < mapPixelWidth && pixelY > 0 && pixelY < mapPixelHeight) {
            int below = tileAtPixel(pixelX, pixelY - 1);
            boolean slope1 = (mapTheme == 1 && below == 61)
                    || (mapTheme == 2 && below == 61)
                    || (mapTheme == 3 && below == 51);
            // Example: in theme 2, a pixel whose pixel above lies in tile id 61 or 127 is blocked.
            boolean slope2 = (mapTheme == 2 && below == 127) || (mapTheme == 3 && below == 111);
            if (!slope1 && !slope2) {
                boolean regionOk = inRegion(pixelX, pixelY);
                // Example: on a 480-pixel-wide map, x 10 is blocked unless a region covers it, and
                // so is any pixel in the bottom 24-pixel row.
                if ((pixelX >= 24 && pixelX <= mapPixelWidth - 24) || regionOk) {
                    if (pixelY >= mapPixelHeight - 24) {
                        return !regionOk;
                    }
                    return false;
                }
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Sets bit 512 on the tile holding the pixel, which drawTiles then draws one pixel lower.
     * There is no range check, so the pixel must lie on the map.
     */
    public static final void setLinkFlag(int pixelX, int pixelY, int flag) {
        tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize] |= 512;
    }

    /**
     * -513 is every bit except 512, so only that bit is cleared.
     */
    public static final void clearLinkFlag(int pixelX, int pixelY, int flag) {
        tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize] &= -513;
    }

    /**
     * Rounds toward zero to a multiple of tileSize: 100 gives 96 and -10 gives 0.
     */
    public static final int snapToTile(int n) {
        return n / tileSize * tileSize;
    }

    /**
     * Gives the same result as snapToTile.
     */
    public static final int snapToTileAlt(int n) {
        return n / tileSize * tileSize;
    }

    /**
     * Acts once every 700 frames, and only on maps outside the isPlains set of buildTileFlags; the
     * map tests are the exact negation of that expression.
     */
    public static void tickEvents() {
        if (Config.frameCount % 700 == 0 && mapId != 0 && mapId > 4 && (mapId < 16 || mapId > 18)
                && (mapId < 24 || mapId > 27) && mapId != 22 && mapId != 33 && mapId != 34
                && mapId != 38 && mapId != 57 && mapId != 58 && mapId != 60 && mapId != 68
                && (mapId < 70 || mapId > 75) && mapId != 81) {
            // 0x38 is 56, so this test matches the isSnowy set of buildTileFlags.
            if ((mapId >= 39 && mapId <= 44) || (mapId >= 46 && mapId <= 48) || mapId == 0x38
                    || (mapId >= 62 && mapId <= 65)) {
                return;
            }
            if (mapId == 29 || mapId == 35) {
                return;
            }
            if (mapId == 50 || mapId == 51 || mapId == 52) {
                return;
            }
            if (mapId == 64) {
                int rn = MathUtil.randomRange(0, 8) % 2;
                if (rn == 0) {
                    return;
                }
                return;
            }
        }
    }

    /**
     * Tested on both ends of a hop when executeRoute encodes the path; a door map left towards
     * another door map or 139 gets an NPC request.
     */
    public static boolean isDoorMap(int map) {
        return map == 10 || map == 17 || map == 22 || map == 32 || map == 38 || map == 43
                || map == 48 || map == 138 || map == 162;
    }

    /**
     * Ids 134 to 138, the maps that handleSpecialStep moves between.
     */
    public static boolean isSpecialMap(int map) {
        return map >= 134 && map <= 138;
    }

    /**
     * The three teleport maps. From each of them the search also reaches the daily quest's map and
     * map 98 or 104.
     */
    public static boolean isTeleportMap(int map) {
        return map == 1 || map == 27 || map == 72;
    }

    /**
     * The union of the ids that nextPairedMap and prevPairedMap switch over; ids outside it give
     * -1 from both.
     */
    public static boolean isPairedMap(int map) {
        return map == 91 || map == 92 || map == 93 || map == 94 || map == 95 || map == 96
                || map == 97 || map == 105 || map == 106 || map == 107 || map == 108
                || map == 109 || map == 114 || map == 115 || map == 116 || map == 125
                || map == 126 || map == 127 || map == 128 || map == 157 || map == 158
                || map == 159;
    }

    /**
     * Steps forward through 91 to 93, 94 to 97, 105 to 109, 114 to 116, 125 to 128 and 157 to 159.
     * The last id of each chain gives -1, except 159, which wraps to 157.
     */
    public static int nextPairedMap(int map) {
        if (!isPairedMap(map)) {
            return -1;
        }
        switch (map) {
            case 91:
                return 92;
            case 92:
                return 93;
            case 94:
                return 95;
            case 95:
                return 96;
            case 96:
                return 97;
            case 105:
                return 106;
            case 106:
                return 107;
            case 107:
                return 108;
            case 108:
                return 109;
            case 114:
                return 115;
            case 115:
                return 116;
            case 125:
                return 126;
            case 126:
                return 127;
            case 127:
                return 128;
            case 157:
                return 158;
            case 158:
                return 159;
            case 159:
                return 157;
            default:
                return -1;
        }
    }

    /**
     * The reverse of nextPairedMap without wrap-around: the first id of each chain, 157 included,
     * gives -1.
     */
    public static int prevPairedMap(int map) {
        if (!isPairedMap(map)) {
            return -1;
        }
        switch (map) {
            case 92:
                return 91;
            case 93:
                return 92;
            case 95:
                return 94;
            case 96:
                return 95;
            case 97:
                return 96;
            case 106:
                return 105;
            case 107:
                return 106;
            case 108:
                return 107;
            case 109:
                return 108;
            case 115:
                return 114;
            case 116:
                return 115;
            case 126:
                return 125;
            case 127:
                return 126;
            case 128:
                return 127;
            case 158:
                return 157;
            case 159:
                return 158;
            default:
                return -1;
        }
    }

    public static int getTaskSeq() {
        return taskSeq;
    }

    /**
     * A saved generation stays current only while no beginTask or endTask has run since and no
     * task boundary is open.
     */
    public static boolean isCurrentSeq(int expected) {
        return expected == taskSeq && !taskCancelled;
    }

    /** Advances the generation and marks the task as cancelled, invalidating checks of the older task. */
    public static void beginTask() {
        synchronized (seqLock) {
            taskCancelled = true;
            taskSeq++;
        }
    }

    /** Advances the generation, clears the cancel flag and wakes all waiters. */
    public static void endTask() {
        synchronized (seqLock) {
            taskSeq++;
            taskCancelled = false;
            notifySeq();
        }
    }

    /**
     * Lets the start methods return at once instead of spawning a thread that could not take the
     * lock.
     */
    public static boolean isRouteBusy() {
        synchronized (seqLock) {
            return routeThread != null;
        }
    }

    /**
     * Non-blocking: returns false at once when any thread, the caller included, already holds the
     * lock.
     */
    private static boolean tryAcquireRoute() {
        synchronized (seqLock) {
            if (routeThread != null) {
                return false;
            }
            routeThread = Thread.currentThread();
            return true;
        }
    }

    /**
     * Clears routeRunning and waitingSeq together with the owner, so a new holder starts with
     * clean flags.
     */
    private static void releaseRoute() {
        synchronized (seqLock) {
            routeRunning = false;
            waitingSeq = false;
            routeThread = null;
        }
    }

    /**
     * Checked before and after each hop of executeRoute. Player states 5 and 14 end a route just
     * as a disconnect or zero hp does.
     */
    private static boolean canContinueRoute() {
        Player player = Player.local();
        return GameConnection.getInstance().connected
                && player != null
                && player.hp > 0
                && player.state != 5
                && player.state != 14;
    }

    /**
     * False during a task boundary even on the right map, so isAtMap does not report arrival while
     * a boundary is open.
     */
    private static boolean isAtMap(int mapNumber) {
        return !taskCancelled && mapId == mapNumber;
    }

    /** Public entry point for callers that have not acquired the route lock. */
    public static boolean runRoute(int regionIndex) {
        if (!tryAcquireRoute()) return false;
        try {
            // -1 as the target accepts any map change as success.
            return runWithRetry(regionIndex, -1);
        } catch (InterruptedException e) {
            // Restores the interrupt status so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            releaseRoute();
        }
    }

    /** Walks into a region of the current map and waits for the map change, retrying a few times. */
    private static boolean runWithRetry(int regionIndex, int targetMap) throws InterruptedException {
        // The map at the start; any change of mapId counts as the walk having worked.
        int original = mapId;
        // whether a route was running when this move started; its cancellation stops this move too
        boolean insideRoute = routeRunning;
        // Worst case with MAX_RETRY 3 is four walks, each followed by a 5-second wait and, for the
        // first three, a further 3-second wait, about 29 seconds in all. A notify without a map
        // change ends a wait early and moves on to the next check.
        for (int attempt = 0; attempt <= MAX_RETRY; attempt++) {
            if (!canContinueRoute() || (insideRoute && !routeRunning)) return false;
            // Something else has already moved the player or begun a task, so this walk is no
            // longer wanted.
            if (taskCancelled || mapId != original) return false;
            // Snapshot taken before walking, so a notify sent during the walk still counts.
            int seq = snapshotSeq();
            if (!moveToRegion(regionIndex)) return false;
            waitForSeq(seq, WAIT_FIRST_MS);
            if (mapId != original || taskCancelled) {
                // After a map change it still fails when the route may not continue, or when a
                // target was given and a different map was reached.
                return canContinueRoute() && !taskCancelled && (targetMap < 0 || mapId == targetMap);
            }
            if (!canContinueRoute() || (insideRoute && !routeRunning)) return false;
            // The last attempt skips the second wait and fails.
            if (attempt == MAX_RETRY) return false;
            waitForSeq(snapshotSeq(), WAIT_SECOND_MS);
            if (mapId != original || taskCancelled) {
                return canContinueRoute() && !taskCancelled && (targetMap < 0 || mapId == targetMap);
            }
        }
        return false;
    }

    // Moves the player to the touch point of a region and sends the position.
    private static boolean moveToRegion(int regionIndex) throws InterruptedException {
        // Saved generation, compared after the walk to detect a task boundary during it.
        int seq = taskSeq;
        if (!isCurrentSeq(seq) || regionIndex < 0 || regionIndex >= regions.size()) return false;
        ShortRect r = (ShortRect) regions.elementAt(regionIndex);
        int touchX = r.left;
        int touchY = r.top;
        // Exits on the top or bottom edge: one in the upper half is approached at its middle, 24
        // pixels below its bottom; one in the lower half from 48 pixels above its bottom and 24
        // right of its middle. A region spanning both halves keeps its top-left corner.
        if (r.top == 0 || r.bottom >= mapPixelHeight - 24) {
            if (r.bottom <= mapPixelHeight / 2) {
                touchX = (r.right + r.left) / 2;
                touchY = r.bottom + 24;
            } else if (r.top >= mapPixelHeight / 2) {
                touchX = (r.right + r.left) / 2 + 24;
                touchY = r.bottom - 48;
            }
        } else if (r.right <= mapPixelWidth / 2) {
            touchX = r.right + 12;
            touchY = r.bottom;
        } else if (r.left >= mapPixelWidth / 2) {
            touchX = r.left - 12;
            touchY = r.bottom;
        }
        // These four maps use moveToDirect instead of moveTo.
        if (mapId == 114 || mapId == 115 || mapId == 116 || mapId == 55) {
            Player.moveToDirect(touchX, touchY);
        } else {
            Player.moveTo(touchX, touchY);
        }
        Player player = Player.local();
        // A walk that ends elsewhere fails the attempt, but only while the task is current. After
        // a boundary the method goes on, and the position send below is skipped.
        if (isCurrentSeq(seq) && (player.x != touchX || player.y != touchY)) return false;
        // Pause before sending the position: 200 ms on maps 36 and 51, 10 ms elsewhere.
        int delay = (mapId == 36 || mapId == 51) ? 200 : 10;
        Thread.sleep(delay);
        if (isCurrentSeq(seq) && canContinueRoute()) {
            NetworkManager.getInstance().sendPosition();
        }
        return true;
    }

    // From map 138, walks through its exit until the wanted map 134..137 is reached.
    private static boolean handleSpecialStep(int wantedMap) throws InterruptedException {
        if (wantedMap < 134 || wantedMap > 137) return false;

        // Each round takes region 0 from 138 into one of 134 to 137. If that is not the wanted
        // map, it takes region 0 back to 138 and tries again, for at most 20 rounds while the
        // route runs. Any unexpected map ends the step with false.
        for (int attempt = 0; attempt < 20 && routeRunning; attempt++) {
            if (mapId != 138 || regions.size() == 0) return false;
            short returnMap = mapId;
            if (!runWithRetry(0, -1)) return false;
            if (mapId == wantedMap) return true;
            if (mapId == returnMap || mapId < 134 || mapId > 137 || regions.size() == 0) return false;
            short entrance = mapId;
            // 138 is required here, so reaching any other map fails the whole step.
            if (!runWithRetry(0, 138)) return false;
            if (mapId != 138 || mapId == entrance) return false;
            Platform.sleep(GameConfig.stepDelay);
        }
        return false;
    }

    // Marks a wait as pending and returns the current notification serial.
    private static int snapshotSeq() {
        synchronized (seqLock) {
            waitingSeq = true;
            return seqCounter;
        }
    }

    // Returns whether a notification arrived before the timeout.
    private static boolean waitForSeq(int seq, long timeoutMs) throws InterruptedException {
        synchronized (seqLock) {
            // The deadline is fixed once, so spurious wake-ups do not extend the total wait.
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                while (seq == seqCounter && GameConnection.getInstance().connected) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    // Slices of at most 250 ms let a dropped connection end the wait without a
                    // notify.
                    seqLock.wait(Math.min(left, 250));
                }
                // True when the serial moved, even if the connection dropped in the same slice.
                return seq != seqCounter;
            } finally {
                // Cleared on every exit, interruption included.
                waitingSeq = false;
            }
        }
    }

    /**
     * Blocks for up to 10 seconds until the next notifySeq, and keeps the interrupt status if
     * interrupted.
     */
    public static void waitSeq() {
        try {
            waitForSeq(snapshotSeq(), 10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * endTask, failRoute and abortRoute call it. Each call wakes every waiter and makes their
     * snapshots stale.
     */
    public static void notifySeq() {
        synchronized (seqLock) {
            seqCounter++;
            waitingSeq = false;
            seqLock.notifyAll();
        }
    }

    /**
     * Same as goToMapLocked.
     */
    public static boolean goToMap(int targetMap) {
        return goToMapLocked(targetMap);
    }

    public static boolean goToMapLocked(int targetMap) {
        // Returns true without taking the lock when already on the target, so this works even
        // while another route runs.
        if (isAtMap(targetMap)) return true;
        if (!tryAcquireRoute()) return false;
        try {
            return executeRoute(targetMap);
        } finally {
            releaseRoute();
        }
    }

    /**
     * Plans the fewest-hop path from mapId to targetMap and performs it hop by hop. Besides
     * mapLinks, teleport maps also reach the daily quest map and 98 or 104, and, when allowed,
     * every settled map reaches 138 and 162. The path is rebuilt backwards through routePrev with
     * NPC transfers encoded as negative values, then reversed. Each hop selects an NPC option,
     * walks into a region, talks to the map's first NPC or uses a token item, then waits for the
     * map change.
     */
    private static boolean executeRoute(int targetMap) {
        if (!canContinueRoute() || taskCancelled) return false;
        // A buy still pending for another target is dropped, so its timeout does not stop this
        // route.
        if (pendingActive && pendingMap != targetMap) {
            pendingActive = false;
            pendingMap = -1;
            pendingSince = 0;
        }
        short cur = mapId;
        targetMapId = targetMap;
        short src = cur;
        SyncVector path = null;
        // Both ends must index mapLinks; otherwise no search runs and the route fails.
        if (src >= 0 && src < mapLinks.length && targetMap >= 0 && targetMap < mapLinks.length) {
            if (mapLinks[src].length > 0) {
                // Quest 0 supplies the daily quest map; with no quest the extra edge is skipped.
                ActionInfo dailyQuest = Player.getQuest(0);
                int graphSize = routeUnsettled.length;
                for (int i = 0; i < graphSize; i++) {
                    routeUnsettled[i] = true;
                    routeCost[i] = -1;
                    routePrev[i] = -1;
                }
                // routeUnsettled true means "not yet settled" and routeCost -1 means "not reached".
                // All three arrays are reset above before every search because they are shared
                // statics.
                routeCost[src] = 0;
                // Dijkstra with unit edge costs: each iteration settles the cheapest unsettled map
                while (routeUnsettled[targetMap]) {
                    int bestCost = -1;
                    int node = -1;
                    for (int i = 0; i < graphSize; i++) {
                        if (routeUnsettled[i] && routeCost[i] != -1
                                && (routeCost[i] < bestCost || bestCost == -1)) {
                            bestCost = routeCost[i];
                            node = i;
                        }
                    }
                    // No reachable unsettled map is left, so the target cannot be reached. Its
                    // cost stays -1 and no path is built below.
                    if (node == -1) {
                        path = null;
                        break;
                    }
                    routeUnsettled[node] = false;
                    boolean teleportNode = isTeleportMap(node);
                    short[] links = mapLinks[node];
                    for (int i = 0; i < links.length; i++) {
                        int linked = links[i];
                        // Settled maps keep their cost; with every edge costing 1, a map settled
                        // later cannot offer a shorter one.
                        if (routeUnsettled[linked]
                                && (routeCost[linked] == -1 || routeCost[linked] > routeCost[node] + 1)) {
                            routeCost[linked] = routeCost[node] + 1;
                            routePrev[linked] = (short) node;
                        }
                    }
                    // The map of the daily quest is also reachable from a teleport map.
                    if (teleportNode && dailyQuest != null
                            && routeUnsettled[dailyQuest.mapId]
                            && (routeCost[dailyQuest.mapId] == -1
                                    || routeCost[dailyQuest.mapId] > routeCost[node] + 1)) {
                        // The daily quest's mapId is used directly. It must lie below
                        // 166, or the arrays above are indexed out of range.
                        routeCost[dailyQuest.mapId] = routeCost[node] + 1;
                        routePrev[dailyQuest.mapId] = (short) node;
                    }
                    if (teleportNode) {
                        // Map 98 or 104 is also reachable from a teleport map.
                        int alt = Notifier.altPortal ? 98 : 104;
                        // Notifier.altPortal chooses which of the two maps this teleport edge
                        // reaches.
                        if (routeCost[alt] == -1
                                || routeCost[alt] > routeCost[node] + 1) {
                            routeCost[alt] = routeCost[node] + 1;
                            routePrev[alt] = (short) node;
                        }
                    }
                    // Relaxed from every settled map, the source included, so when allowed, 138
                    // and 162 always end up one hop from the source.
                    if (Player.allowMap138
                            && (routeCost[138] == -1
                                    || routeCost[138] > routeCost[node] + 1)) {
                        routeCost[138] = routeCost[node] + 1;
                        routePrev[138] = (short) node;
                    }
                    if (Player.allowMap162
                            && (routeCost[162] == -1
                                    || routeCost[162] > routeCost[node] + 1)) {
                        routeCost[162] = routeCost[node] + 1;
                        routePrev[162] = (short) node;
                    }
                }
                if (routeCost[targetMap] != -1) {
                    // Steps that need a transfer request are encoded as negative values;
                    // the low 16 bits always hold the map id.
                    SyncVector tmp = new SyncVector();
                    // The list starts with the target as a plain id. Each loop then adds the
                    // previous map, possibly encoded.
                    tmp.addElement(new Integer(targetMap));
                    for (int node = targetMap; node != src; node = routePrev[node]) {
                        int step = routePrev[node];
                        int encoded;
                        // The code goes on the element of the map being left (step), so when the
                        // walk reaches that element it issues the request that leads to node.
                        if (isDoorMap(step)) {
                            if (isDoorMap(node) && node != 138 && node != 162) {
                                // sig names the destination door map: 10→1, 17→2, 22→3, 32→4,
                                // 38→5, 43→6, 48→7. Maps 138 and 162 are door maps but never get
                                // a door-to-door request here.
                                int sig = 1;
                                if (node == 10) sig = 1;
                                else if (node == 17) sig = 2;
                                else if (node == 22 || node == 32) sig = (node == 22) ? 3 : 4;
                                else if (node == 38 || node == 43) sig = (node == 38) ? 5 : 6;
                                else if (node == 48) sig = 7;
                                encoded = step | Integer.MIN_VALUE | (7 << 24) | ((sig & 0xf) << 20);
                            } else if (node == 139) {
                                encoded = step | Integer.MIN_VALUE | (5 << 24) | (2 << 20);
                            } else {
                                encoded = step;
                            }
                        } else if (isTeleportMap(step)) {
                            // Between teleport maps the request is mode 8 with sig 0, 1 or 2 for
                            // destination 1, 27 or 72.
                            if (isTeleportMap(node)) {
                                int sig = 0;
                                if (node == 1) sig = 0;
                                else if (node == 27) sig = 1;
                                else if (node == 72) sig = 2;
                                encoded = step | Integer.MIN_VALUE | (8 << 24) | ((sig & 0xf) << 20);
                            } else if (dailyQuest != null && node == dailyQuest.mapId) {
                                // The daily quest's map uses mode 25, sig = portalLevel masked to
                                // 4 bits, and portal mode 3.
                                encoded = step | Integer.MIN_VALUE | (25 << 24)
                                        | ((Notifier.portalLevel & 0xf) << 20)
                                        | (3 << 16);
                            } else {
                                // Fixed requests for the far maps. Portal levels wrap in four
                                // bits: portalLevel 3 gives sig 5 for 98 and 104 and sig 6 for
                                // 113, while portalLevel 14 gives sig 0 for 98. Cases 80, 91, 94,
                                // 105, 114, 125 and 157 leave the mode bits at 0.
                                switch (node) {
                                    case 98:
                                        encoded = step | Integer.MIN_VALUE | (25 << 24)
                                                | (((Notifier.portalLevel + 2) & 0xf) << 20);
                                        break;
                                    case 104:
                                        encoded = step | Integer.MIN_VALUE | (25 << 24)
                                                | (((Notifier.portalLevel + 2) & 0xf) << 20)
                                                | (1 << 16);
                                        break;
                                    case 113:
                                        encoded = step | Integer.MIN_VALUE | (25 << 24)
                                                | (((Notifier.portalLevel + 3) & 0xf) << 20);
                                        break;
                                    case 80:
                                        encoded = step | Integer.MIN_VALUE | (1 << 20) | (1 << 16);
                                        break;
                                    case 91:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (1 << 16);
                                        break;
                                    case 94:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (2 << 16);
                                        break;
                                    case 105:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (3 << 16);
                                        break;
                                    case 114:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (4 << 16);
                                        break;
                                    case 125:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (5 << 16);
                                        break;
                                    case 139:
                                        encoded = step | Integer.MIN_VALUE | (5 << 24) | (2 << 20);
                                        break;
                                    case 157:
                                        encoded = step | Integer.MIN_VALUE | (2 << 20) | (6 << 16);
                                        break;
                                    default:
                                        encoded = step;
                                        break;
                                }
                            }
                        } else {
                            encoded = step;
                        }
                        tmp.addElement(new Integer(encoded));
                    }
                    // Example: path 9, 10, 17 is collected as 17, encoded 10, 9 and reversed to 9,
                    // encoded 10, 17. Encoded 10 carries mode 7 and sig 2, for door 17.
                    SyncVector ordered = new SyncVector();
                    for (int i = tmp.size() - 1; i >= 0; i--) {
                        ordered.addElement(tmp.elementAt(i));
                    }
                    path = ordered;
                }
            }
        }
        // failRoute also notifies waiters and may stop the running task.
        if (path == null) return failRoute();

        routeRunning = true;
        try {
            // Starts equal to mapId, so the loop's arrival check holds for the first hop.
            // Afterwards it stops the loop if the player is no longer where the last hop landed.
            int destination = mapId;
            for (int i = 1; i < path.size() && routeRunning && destination == mapId; i++) {
                if (!canContinueRoute()) return false;
                int current = ((Integer) path.elementAt(i - 1)).intValue();
                // Masked to the low 16 bits because the destination element may itself be encoded.
                destination = ((Integer) path.elementAt(i)).intValue() & 0xffff;
                // Taken before acting, so the map-change notification cannot slip past the wait
                // below.
                int seq = snapshotSeq();
                if (current < 0) {
                    // Example: the door code for 17 decodes as mode 7, sig 2 and portal mode 0.
                    // The 0x7f mask drops the sign bits that the arithmetic shift copies in.
                    int mode = (current >> 24) & 0x7f;
                    int sig = (current >> 20) & 0xf;
                    int portalMode = (current >> 16) & 0xf;
                    Notifier.selectNpcOption(mode, sig, portalMode);
                } else if ((current >= 134 && current <= 138) || destination != 138) {
                    if ((current >= 162 && current <= 166) || destination != 162) {
                        // Inside 138, the exits to 134 through 137 are found by trial in
                        // handleSpecialStep.
                        if (current == 138 && destination >= 134 && destination <= 137) {
                            if (!handleSpecialStep(destination)) {
                                if (canContinueRoute() && routeRunning) return failRoute();
                                return false;
                            }
                        } else if (current != 0 && current != 56 && current != 73) {
                            // The region to walk into is the position of destination in
                            // mapLinks[current]. The order of every mapLinks list must therefore
                            // match the order of that map's regions.
                            int mi = -1;
                            for (int k = 0; k < mapLinks[current].length; k++) {
                                if (mapLinks[current][k] == destination) { mi = k; break; }
                            }
                            // The destination must be listed under current, and the map must have
                            // a region at that list position.
                            if (mi == -1) return failRoute();
                            if (mi >= regions.size()) return failRoute();
                            // Success needs the player to land exactly on destination.
                            if (!runWithRetry(mi, destination)) {
                                if (canContinueRoute() && routeRunning) return failRoute();
                                return false;
                            }
                        } else {
                            // leave through the first NPC of the map
                            AnimatedUnit npc;
                            // The first unit in Notifier.units is used only when its state is not
                            // 15. Otherwise nothing is sent, and the wait below decides.
                            if (Notifier.units.size() > 0 && (npc = (AnimatedUnit) Notifier.units.elementAt(0)) != null
                                    && npc.state != 15) {
                                int task = taskSeq;
                                Player.moveTo(npc.x, npc.y);
                                Player player = Player.local();
                                // The walk must end exactly on the NPC and within the same task
                                // generation.
                                if (!isCurrentSeq(task) || player.x != npc.x || player.y != npc.y) return false;
                                Player.local().focus = npc;
                                // Opens the menu, picks option 0, then sends the action, in that
                                // order.
                                NetworkManager.getInstance().openNpcMenu(npc.unitType.id);
                                NetworkManager.getInstance().selectMenu((byte)0, npc.unitType.id, 0, 0);
                                NetworkManager.getInstance().sendNpcAction(npc.unitType.id, 0, -1);
                            }
                        }
                    } else {
                        // A positive hostility blocks both token hops before any item is used or
                        // bought.
                        if (Player.local().hostility > 0) {
                            MessageTicker.enqueueWithFont("Hiếu chiến quá cao!", 50, Font2.yellow);
                            return false;
                        }
                        Item2 legendToken = Player.findItem(833);
                        if (legendToken == null || legendToken.template.id != 833) {
                            // A purchase ends this attempt with false, and the caller has to start
                            // the route again afterwards. No pending state is recorded for this
                            // token.
                            if (Player.autoBuyLegendToken && Player.local().currency >= 10) {
                                NetworkManager.getInstance().buyItem(14, 0x28, 2);
                                GameFlags.awaitSession();
                                return false;
                            }
                            MessageTicker.enqueueWithFont("Không đủ truyền thuyết lệnh!", 50, Font2.yellow);
                            return false;
                        }
                        System.out.println("Dung truyen thuyet lenh");
                        NetworkManager.getInstance().useItem(legendToken.durability);
                    }
                } else {
                    if (Player.local().hostility > 0) {
                        MessageTicker.enqueueWithFont("Hiếu chiến quá cao!", 50, Font2.yellow);
                        return false;
                    }
                    Item2 token = Player.findItem(490);
                    // Having the token clears any pending buy before the token is used.
                    if (token != null && token.template.id == 490) {
                        pendingActive = false;
                        pendingMap = -1;
                        pendingSince = 0;
                        System.out.println("Dung co lenh");
                        NetworkManager.getInstance().useItem(token.durability);
                    } else {
                        // Example: after a buy sent at time 0, calls at 3 s sleep 100 ms and
                        // return false, and the first call at 8 s or later stops the route with a
                        // message.
                        if (pendingActive && pendingMap == targetMap) {
                            if (System.currentTimeMillis() - pendingSince >= ROUTE_TIMEOUT_MS) {
                                pendingActive = false;
                                pendingMap = -1;
                                pendingSince = 0;
                                return abortRoute("Mua cổ lệnh không thành công, đã dừng auto.");
                            }
                            AutoPlayer.sleep(100);
                            return false;
                        }
                        // Records the target and time so the next call waits for this buy instead
                        // of buying again.
                        if (Player.autoBuyToken && Player.local().currency >= 100) {
                            NetworkManager.getInstance().buyItem(14, 0x1c, 2);
                            pendingActive = true;
                            pendingMap = targetMap;
                            pendingSince = System.currentTimeMillis();
                            GameFlags.awaitSession();
                            return false;
                        }
                        return abortRoute("Không đủ cổ lệnh, đã dừng auto.");
                    }
                }
                // No wait when the hop has already landed, for example after runWithRetry or
                // handleSpecialStep did their own waiting.
                if (!isAtMap(destination)) {
                    waitForSeq(seq, WAIT_FIRST_MS);
                }
                if (!canContinueRoute() || !routeRunning) return false;
                // Still being elsewhere after the wait counts as a failed hop.
                if (!isAtMap(destination)) return failRoute();
                // pause between steps
                Thread.sleep(Math.max(1L, GameConfig.stepDelay));
            }
            // Reached when the path is done, the route was cleared from outside, or the player
            // left the expected map; only arrival at targetMap counts as success.
            routeRunning = false;
            return mapId == targetMap;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return failRoute();
        }
    }

    /**
     * Always returns false so callers can return its result. A hunt session with resumeSaved keeps
     * running and only shows a retry message. Otherwise a running task is stopped, and a message
     * is shown either way.
     */
    private static boolean failRoute() {
        routeRunning = false;
        notifySeq();
        if (GameConfig.currentTask instanceof HuntSession) {
            HuntSession session = (HuntSession) GameConfig.currentTask;
            if (session.resumeSaved) {
                MessageTicker.enqueueWithFont("Chưa về được bãi, sẽ thử lại.", 50, Font2.yellow);
                return false;
            }
        }
        if (GameConfig.currentTask != null) {
            GameConfig.stopAll();
            MessageTicker.enqueueWithFont("Không thể chuyển map, đã dừng auto.", 50, Font2.yellow);
        } else {
            MessageTicker.enqueueWithFont("Không thể chuyển map!", 50, Font2.yellow);
        }
        return false;
    }

    /**
     * Like failRoute, but always stops a running task and shows the given message.
     */
    private static boolean abortRoute(String message) {
        routeRunning = false;
        notifySeq();
        if (GameConfig.currentTask != null) {
            GameConfig.stopAll();
        }
        MessageTicker.enqueueWithFont(message, 50, Font2.yellow);
        return false;
    }

    // Clears menu and input state before a background transfer thread starts.
    private static void resetBeforeLoad() {
        if (Config.activeStrip != null) {
            Config.activeStrip.reset();
        }
        Config.clearKeyStates();
        Config.clearPointerStates();
        Config.keyDown = false;
        Config.pointerHeld = false;
    }

    /**
     * Does nothing while a route runs. Otherwise it clears input state and hands targetMap to a
     * CleanupTask on a new thread.
     */
    public static void startGoToMap(int targetMap) {
        if (isRouteBusy()) return;
        resetBeforeLoad();
        new Thread(new CleanupTask(targetMap)).start();
    }

    /**
     * Same as startGoToMap, but hands regionIndex to a ZoneSwitchTask.
     */
    public static void startRegionExit(int regionIndex) {
        if (isRouteBusy()) return;
        resetBeforeLoad();
        new Thread(new ZoneSwitchTask(regionIndex)).start();
    }

    /**
     * Returns a y value. The snapped y is kept if its tile has bit 2. Otherwise
     * rows from 48 px above to 96 px below are tried in order and the first inside the map with
     * bit 2 wins. Example: y 100 snaps to 96, and the candidates are 48, 72, …, 192.
     */
    public static int findGroundY(int pixelX, int pixelY) {
        pixelY = snapToTile(pixelY);
        if (hasFlags(pixelX, pixelY, 2)) {
            return pixelY;
        }
        for (int k = 0; k < 7; k++) {
            int cand = pixelY - 48 + k * 24;
            if (cand <= 0 || cand >= mapPixelHeight) continue;
            if (hasFlags(pixelX, cand, 2)) {
                return cand;
            }
        }
        // No tile in range has bit 2, so the snapped y is returned unchanged.
        return pixelY;
    }

    /**
     * Finds a y near pixelY whose tile has neither bit 2 nor bit 16384 (mask 16386). Rows up to
     * 216 pixels above are tried first, then rows up to 96 pixels below. Off-map reads count as
     * free, since 1000 has neither bit.
     */
    public static int findFreeY(int pixelX, int pixelY) {
        // Unsnapped check 16 pixels above the given y; when that tile is free, the y is kept as
        // given.
        if ((flagsAtPixel(pixelX, pixelY - 16) & 16386) == 0) {
            return pixelY;
        }
        pixelY = snapToTile(pixelY);
        for (int step = 24; step < 240; step += 24) {
            int flags = flagsAtPixel(pixelX, pixelY - step);
            if (pixelY - step > 0 && (flags & 16386) == 0) {
                // Returns the row just below the first free one. Example: y 100 snaps to 96, and
                // if 72 is occupied and 48 is free, the result is 72.
                return pixelY - step + 24;
            }
        }
        // Downward rows return the free row itself.
        for (int step = 24; step < 120; step += 24) {
            int flags = flagsAtPixel(pixelX, pixelY + step);
            if (pixelY + step < mapPixelHeight && (flags & 16386) == 0) {
                return pixelY + step;
            }
        }
        return pixelY;
    }

    /**
     * Looks for a bit 2 tile that isBlocked allows, first at the snapped point, then over a 5 by 5
     * grid from 48 pixels left to 48 pixels right and from 0 to 96 pixels below, nearest row first
     * and left to right. Writes x and y into out[0] and out[1], so out needs two slots. Returns
     * false and leaves out untouched when no tile qualifies.
     */
    public static boolean findNearFree(int pixelX, int pixelY, int[] out) {
        pixelY = snapToTile(pixelY);
        if (hasFlags(pixelX, pixelY, 2) && !isBlocked(pixelX, pixelY)) {
            out[0] = pixelX;
            out[1] = pixelY;
            return true;
        }
        // Example: pixelX 100 tries columns 52, 76, 100, 124 and 148 on each row; the columns are
        // not snapped.
        for (int dy = 0; dy < 5; dy++) {
            int y = pixelY + dy * 24;
            for (int dx = 0; dx < 5; dx++) {
                int x = pixelX - 48 + dx * 24;
                // Skips candidates past the bottom and within 24 pixels of either side.
                if (y >= mapPixelHeight || x <= 24 || x >= mapPixelWidth - 24) continue;
                if (hasFlags(x, y, 2) && !isBlocked(x, y)) {
                    out[0] = x;
                    out[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The buffer is sized by available(), so the whole content is read only when the stream
     * reports its full remaining length there.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        byte[] data = new byte[dis.available()];
        dis.readFully(data);
        return data;
    }

    /**
     * Returns raw template bytes for a map id: first from mapCache, at any id the array covers,
     * otherwise from the resource /map/<id> for ids below 166. Null means no data or a read error.
     * Resource loads go into a ring of eight slots, and loading a ninth new id drops the oldest.
     */
    private static byte[] loadMapTemplate(int mapNumber) {
        if (mapNumber < 0) return null;
        // Also serves entries stored by cacheMap, including ids past 165 after it has grown the
        // array.
        if (mapNumber < mapCache.length && mapCache[mapNumber] != null) {
            return mapCache[mapNumber];
        }
        if (mapNumber >= 166) return null;
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream("/map/" + mapNumber);
            if (is == null) return null;
            byte[] data = readStream(is);
            boolean known = false;
            // A map already in the ring is reloaded without taking a new slot.
            for (int i = 0; i < CACHE_SIZE; i++) {
                if (cacheRing[i] == mapNumber) { known = true; break; }
            }
            if (!known) {
                // evict the oldest cached map
                int old = cacheRing[cacheRingIndex];
                // Example: after maps 1 to 8 fill the ring, loading 9 drops map 1's data and takes
                // slot 0. Data stored by cacheMap is not entered in the ring, so it is dropped
                // here only when its id was earlier loaded from a resource.
                if (old >= 0 && old < 166 && old != mapNumber) {
                    mapCache[old] = null;
                }
                cacheRing[cacheRingIndex] = mapNumber;
                cacheRingIndex = (cacheRingIndex + 1) % CACHE_SIZE;
            }
            mapCache[mapNumber] = data;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Stores raw map data under the given id, growing the cache to mapNumber + 10 when needed. Read
     * errors are swallowed, and the entry keeps its old value.
     */
    public static void cacheMap(int mapNumber, InputStream is) {
        try {
            // Example: with 166 slots, id 200 grows the array to 210.
            if (mapCache.length <= mapNumber) {
                byte[][] expand = new byte[mapNumber + 10][];
                System.arraycopy(mapCache, 0, expand, 0, mapCache.length);
                mapCache = expand;
            }
            mapCache[mapNumber] = readStream(is);
        } catch (Exception e) {}
    }

    /**
     * Template layout: one unsigned byte for width, one for height, then width times height
     * unsigned tile ids in row-major order, at index y * width + x; trailing bytes are ignored.
     * Example: bytes 3, 2 and six ids give a 3 by 2 map. The map fields change only after every
     * tile is read, so a bad template leaves the previous map in place.
     */
    public static void readMapTemplate() throws IOException {
        byte[] data = loadMapTemplate(mapId);
        if (data == null) throw new IOException("Missing map template: " + mapId);
        // Too short to hold both size bytes. The entry is dropped so the next call reads it again.
        if (data.length < 2) {
            mapCache[mapId] = null;
            throw new IOException("Invalid map template: " + mapId);
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        int w = dis.readUnsignedByte();
        int h = dis.readUnsignedByte();
        int total = w * h;
        // Example: a 3 by 2 map needs six more bytes, and five make the template incomplete.
        if (w == 0 || h == 0 || dis.available() < total) {
            mapCache[mapId] = null;
            throw new IOException("Incomplete map template: " + mapId);
        }
        char[] newTiles = new char[total];
        for (int i = 0; i < total; i++) {
            newTiles[i] = (char) dis.readUnsignedByte();
        }
        // tileFlags starts zeroed here, so buildTileFlags has to run next; mapPixelWidth and
        // mapPixelHeight are not updated yet.
        mapWidth = w;
        mapHeight = h;
        tiles = newTiles;
        tileFlags = new int[total];
    }

    /**
     * Loads themes 1 to 5 at full and mini size; slot 0 stays empty.
     */
    public static void loadTileSets() {
        for (int i = 1; i < tileSets.length; i++) {
            tileSets[i] = ImageCache.loadImage("/t/" + i + ".png");
            miniTileSets[i] = ImageCache.loadImage("/t/mini_" + i + ".png");
        }
    }

    /**
     * mapTheme must be 1 to 5: 0 selects null images and higher values throw. Call this before
     * buildTileFlags, which paints with miniTileImage.
     */
    public static void selectTileSet() {
        tileImage = tileSets[mapTheme];
        miniTileImage = miniTileSets[mapTheme];
    }
}
