/**
 * The game's shared data tables. The id lists at the top name the frame files that
 * GameWorld.loadSprites reads; the other tables are filled by the loaders at start.
 */
public final class GameDataTables {
    /** Map sprite kinds: /data/s<k>_c|_f|_m.bin, drawn with image "s<k>". */
    static byte[] byteSequence72 = {0, 1, 2};
    /** Fighter kinds: /data/f<k>_c|_f.bin, drawn with image "f<k>". */
    static byte[] byteSequence25 = {0, 1, 2, 3, 4, 5};
    /** Effect types: /data/e<k>_c|_f|_m.bin, drawn with image "eft<k>". */
    static byte[] byteSequence63 = {1, 2, 3, 4, 6, 7, 10, 11, 12, 13, 14, 16, 17, 18, 19, 21, 22, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 36, 37, 39, 40, 45, 46, 48, 49, 50, 51, 52, 55, 62};

    // Map sprites: clip rects, frame parts and [state][frame][part] rows.
    static byte[][][] byteCubeA;
    static byte[][][] byteCubeB;
    static byte[][][][] byteQuadA;

    // Fighters: clip rects, frame parts and the three adjust tables.
    static byte[][][] byteCubeC;
    static byte[][][] byteCubeD;
    static byte[][][] byteCubeE;

    // Effects: clip rects, frame parts and [slot][frame][7] rows.
    static byte[][][] byteCubeG;
    static byte[][][] byteCubeH;
    static byte[][][][] byteQuadI;

    // Effect types 5, 15, 23, 35, 38 and 47 draw from short-valued tables (Effects.update,
    // SpriteBank.queueShortFrame): clip rects {x, y, w, h}, frame parts {rect, x, y, flipped x,
    // transform} and frame rows {frame, mirror, unused, x, flipped x, y}. Each is one frame of one
    // part: its picture eft<k> whole, bottom-left 16 pixels left of the effect's spot.
    static short[][] shortZoneRects = {{0, 0, 32, 32}};
    static short[][] shortCommandsA = {{0, -16, 0, -16, 0}};
    static short[][] shortCommandsB = {{0, 0, 0, 0, 0, 0}};
    static short[][] shortRegionRects = {{0, 0, 32, 32}};
    static short[][] shortEventDataA = {{0, -16, 0, -16, 0}};
    static short[][] shortEventDataB = {{0, 0, 0, 0, 0, 0}};
    static short[][] shortAreaRects = {{0, 0, 32, 32}};
    static short[][] shortSceneDataA = {{0, -16, 0, -16, 0}};
    static short[][] shortSceneDataB = {{0, 0, 0, 0, 0, 0}};
    static short[][] shortMapRects = {{0, 0, 32, 32}};
    static short[][] shortBonusData = {{0, -16, 0, -16, 0}};
    static short[][] shortNpcData = {{0, 0, 0, 0, 0, 0}};
    static short[][] shortPathRects = {{0, 0, 32, 32}};
    static short[][] shortTriggerDataA = {{0, -16, 0, -16, 0}};
    static short[][] shortTriggerDataB = {{0, 0, 0, 0, 0, 0}};
    static short[][] shortSpawnRects = {{0, 0, 32, 32}};
    static short[][] shortEncounterData = {{0, -16, 0, -16, 0}};
    static short[][] shortPathDataA = {{0, 0, 0, 0, 0, 0}};

    // fighter.dat: ids, names, learnt-skill rows and the twelve numbers of each record.
    static byte[] byteSequenceA;
    static String[] placeholderNames;
    static byte[][] byteRowsD;
    static int[][] intTableC;

    /**
     * Names of the things scripts give and enemies drop (GameWorld.itemBag), by item id; the
     * battle items of item.dat are another bag.
     */
    static String[] itemNames = {"兽皮", "妖丹", "村长的信", "干粮"};

    /** Item ids an enemy kind may drop: two candidates for each fighter kind. */
    static byte[][] dropTable = {{0, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {0, 1}};

    /** Material item ids and the amounts canAffordFighter asks for, by fighter index. */
    static byte[][] costA = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
    static byte[][] priceList = {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}};
}
