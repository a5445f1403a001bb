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

    // Effect types 5, 15, 23, 35, 38 and 47 draw from short-valued tables; no shipped effect uses them.
    static short[][] shortZoneRects;
    static short[][] shortCommandsA;
    static short[][] shortCommandsB;
    static short[][] shortRegionRects;
    static short[][] shortEventDataA;
    static short[][] shortEventDataB;
    static short[][] shortAreaRects;
    static short[][] shortSceneDataA;
    static short[][] shortSceneDataB;
    static short[][] shortMapRects;
    static short[][] shortBonusData;
    static short[][] shortNpcData;
    static short[][] shortPathRects;
    static short[][] shortTriggerDataA;
    static short[][] shortTriggerDataB;
    static short[][] shortSpawnRects;
    static short[][] shortEncounterData;
    static short[][] shortPathDataA;

    // fighter.dat: ids, names, learnt-skill rows and the twelve numbers of each record.
    static byte[] byteSequenceA;
    static String[] placeholderNames;
    static byte[][] byteRowsD;
    static int[][] intTableC;

    /** Item ids an enemy kind may drop: two candidates for each fighter kind. */
    static byte[][] dropTable = {{0, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {0, 1}};

    /** Material item ids and the amounts canAffordFighter asks for, by fighter index. */
    static byte[][] costA;
    static byte[][] priceList;
}
