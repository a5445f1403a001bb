/**
 * The game's shared data tables. The id lists at the top name the frame files that
 * GameWorld.loadSprites reads; the other tables are filled by the loaders at start.
 */
public final class GameDataTables {
    /** Map sprite kinds: /data/s<k>_c|_f|_m.bin, drawn with image "s<k>". */
    static byte[] spriteKinds = {0, 1, 2};
    /** Fighter kinds: /data/f<k>_c|_f.bin, drawn with image "f<k>". */
    static byte[] fighterKinds = {0, 1, 2, 3, 4, 5};
    /** Effect types: /data/e<k>_c|_f|_m.bin, drawn with image "eft<k>". */
    static byte[] effectTypeIds = {1, 2, 3, 4, 6, 7, 10, 11, 12, 13, 14, 16, 17, 18, 19, 21, 22, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 36, 37, 39, 40, 45, 46, 48, 49, 50, 51, 52, 55, 62};

    // Map sprites: clip rects, frame parts and [state][frame][part] rows.
    static byte[][][] spriteShapes;
    static byte[][][] spriteImages;
    static byte[][][][] spriteFrames;

    // Fighters: clip rects, frame parts and the three adjust tables.
    static byte[][][] fighterShapes;
    static byte[][][] fighterImages;
    static byte[][][] fighterStates;

    // Effects: clip rects, frame parts and [slot][frame][7] rows.
    static byte[][][] effectShapes;
    static byte[][][] effectImages;
    static byte[][][][] effectFrames;

    // Effect types 5, 15, 23, 35, 38 and 47 draw from short-valued tables (Effects.update,
    // SpriteBank.queueShortFrame): clip rects {x, y, w, h}, frame parts {rect, x, y, flipped x,
    // transform} and frame rows {frame, mirror, unused, x, flipped x, y}. Each is one frame of one
    // part: its picture eft<k> whole, bottom-left 16 pixels left of the effect's spot.
    static short[][] effect5Shapes = {{0, 0, 32, 32}};
    /**
     * The rect is 32 wide and the part sits at x -16, so the picture spans 16 pixels either side
     * of the spot; flipped x is also -16, so mirroring leaves it in the same place.
     */
    static short[][] effect5Images = {{0, -16, 0, -16, 0}};
    /**
     * Frame 0, not mirrored, with no further offset: the one part is drawn exactly as placed
     * above.
     */
    static short[][] effect5Frames = {{0, 0, 0, 0, 0, 0}};
    /**
     * Types 15, 23, 35, 38 and 47 hold the same values as type 5, but in separate arrays, so a
     * change to one type leaves the others as they are.
     */
    static short[][] effect15Shapes = {{0, 0, 32, 32}};
    static short[][] effect15Images = {{0, -16, 0, -16, 0}};
    static short[][] effect15Frames = {{0, 0, 0, 0, 0, 0}};
    static short[][] effect23Shapes = {{0, 0, 32, 32}};
    static short[][] effect23Images = {{0, -16, 0, -16, 0}};
    static short[][] effect23Frames = {{0, 0, 0, 0, 0, 0}};
    static short[][] effect35Shapes = {{0, 0, 32, 32}};
    static short[][] effect35Images = {{0, -16, 0, -16, 0}};
    static short[][] effect35Frames = {{0, 0, 0, 0, 0, 0}};
    static short[][] effect38Shapes = {{0, 0, 32, 32}};
    static short[][] effect38Images = {{0, -16, 0, -16, 0}};
    static short[][] effect38Frames = {{0, 0, 0, 0, 0, 0}};
    static short[][] effect47Shapes = {{0, 0, 32, 32}};
    static short[][] effect47Images = {{0, -16, 0, -16, 0}};
    static short[][] effect47Frames = {{0, 0, 0, 0, 0, 0}};

    // fighter.dat: ids, names, learnt-skill rows and the twelve numbers of each record.
    static byte[] fighterIds;
    static String[] fighterNames;
    static byte[][] fighterSkills;
    static int[][] fighterStats;

    /**
     * Names of the things scripts give and enemies drop (GameWorld.itemBag), by item id; the
     * battle items of item.dat are another bag.
     */
    static String[] itemNames = {"兽皮", "妖丹", "村长的信", "干粮"};

    /** Item ids an enemy kind may drop: two candidates for each fighter kind. */
    static byte[][] dropTable = {{0, 0}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {0, 1}};

    /** Material item ids and the amounts canAffordFighter asks for, by fighter index. */
    static byte[][] materialIds = {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
    /**
     * Read together with materialIds: fighter f needs materialAmounts[f][j] of item
     * materialIds[f][j]. As set, every fighter asks for one of item 0 and one of item 1.
     */
    static byte[][] materialAmounts = {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}};
}
