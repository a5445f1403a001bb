/*
 * Keeps a list of running visual effects and draws one frame of each per update call, queuing the
 * drawing with SpriteBank at the effect's position plus the frame's offset. Each entry is an int
 * array made by enqueue, starting at frame 0. update advances the frame after drawing and removes
 * the entry once it passes the last frame of its table. Six type numbers take their frames, shapes
 * and images from their own short tables in GameDataTables. Every other type is found by its
 * position in effectTypeIds and uses the shared byte tables at that position. Such an entry is
 * dropped at once when that position or its name lookup is missing.
 */
import java.util.Vector;

public final class Effects {
    /**
     * Set by the constructor, so each new Effects replaces the world stored by an earlier one.
     */
    private static GameWorld loader;
    // Each entry: { x, y, frame, type, flip, param }
    public static Vector entries = new Vector();

    public Effects(GameWorld world) {
        loader = world;
    }

    public static void update() {
        // The size is read again on each pass because entries are removed mid-loop. Removing at
        // index and then decrementing it makes the entry that shifts into this slot the next one
        // visited.
        for (int index = 0; index < entries.size(); index++) {
            short[][] shapes = null;
            short[][] images = null;
            short[][] frames = null;
            int[] entry;
            int shortFrame;

            // Types 5, 15, 23, 35, 38 and 47 only pick their short tables here and set shortFrame,
            // and they are drawn after the switch. Every other type is drawn inside the default
            // branch.
            switch ((entry = (int[]) entries.elementAt(index))[3]) {
                case 5:
                    shortFrame = 1;
                    shapes = GameDataTables.effect5Shapes;
                    images = GameDataTables.effect5Images;
                    frames = GameDataTables.effect5Frames;
                    break;
                case 15:
                    shortFrame = 1;
                    shapes = GameDataTables.effect15Shapes;
                    images = GameDataTables.effect15Images;
                    frames = GameDataTables.effect15Frames;
                    break;
                case 23:
                    shortFrame = 1;
                    shapes = GameDataTables.effect23Shapes;
                    images = GameDataTables.effect23Images;
                    frames = GameDataTables.effect23Frames;
                    break;
                case 35:
                    shortFrame = 1;
                    shapes = GameDataTables.effect35Shapes;
                    images = GameDataTables.effect35Images;
                    frames = GameDataTables.effect35Frames;
                    break;
                case 38:
                    shortFrame = 1;
                    shapes = GameDataTables.effect38Shapes;
                    images = GameDataTables.effect38Images;
                    frames = GameDataTables.effect38Frames;
                    break;
                case 47:
                    shortFrame = 1;
                    shapes = GameDataTables.effect47Shapes;
                    images = GameDataTables.effect47Images;
                    frames = GameDataTables.effect47Frames;
                    break;
                default:
                    shortFrame = 0;
                    // attr is the type's position in effectTypeIds and indexes every shared byte
                    // table below. -1 means the type is unknown, and the entry is dropped without
                    // being drawn.
                    byte attr = GameWorld.indexOfByte((byte) entry[3], GameDataTables.effectTypeIds);

                    if (attr == -1) {
                        entries.removeElementAt(index);
                        index--;
                    } else {
                        // The name lookup uses "eft" followed by the type number. When it is not
                        // found, the entry is dropped the same way.
                        short effectIndex = GameWorld.indexOfName("eft" + entry[3]);

                        if (effectIndex == -1) {
                            entries.removeElementAt(index);
                            index--;
                        } else {
                            // Flags start from the entry's param, and some attr positions override
                            // them with fixed values.
                            int flags = entry[5];

                            if (attr == 19) {
                                flags = 0;
                            }

                            if (attr == 25) {
                                flags = 30;
                            }

                            if (attr == 6) {
                                flags = 9999;
                            }

                            if (attr == 46 || attr == 16) {
                                // Caps large values for these two positions: 9999 becomes 9000,
                                // while 500 stays 500.
                                flags = flags > 9990 ? 9000 : flags;
                            }

                            // Frame row layout: column 0 is the frame index into the shape table,
                            // column 1 the mirror bit, columns 3 and 4 the x offset for unflipped
                            // and flipped drawing, and column 5 the y offset. The offsets are
                            // negated before use.
                            byte frameIndex = GameDataTables.effectFrames[attr][0][entry[2]][0];
                            // A flip of 1 toggles the table's mirror bit, so a stored 0 draws
                            // mirrored. Any other flip value keeps the bit but still picks the
                            // flipped x offset below.
                            byte mirror = (byte) (entry[4] == 1 ? GameDataTables.effectFrames[attr][0][entry[2]][1] ^ 1 : GameDataTables.effectFrames[attr][0][entry[2]][1]);
                            byte offsetX = (byte) (-GameDataTables.effectFrames[attr][0][entry[2]][3]);
                            byte offsetXFlipped = (byte) (-GameDataTables.effectFrames[attr][0][entry[2]][4]);
                            byte offsetY = (byte) (-GameDataTables.effectFrames[attr][0][entry[2]][5]);

                            // Which tables exist for attr decides the route. With no shapes the
                            // whole image is queued. With shapes but no images the frame's shape
                            // bytes are queued. With both, a framed draw is queued with the mirror
                            // passed as a boolean.
                            if (GameDataTables.effectShapes[attr] == null) {
                                SpriteBank.queueImage(effectIndex, entry[0] + (entry[4] == 0 ? offsetX : offsetXFlipped), entry[1] + offsetY, 36, mirror, flags);
                            } else if (GameDataTables.effectImages[attr] == null) {
                                SpriteBank.queueImageBytes(effectIndex, entry[0] + (entry[4] == 0 ? offsetX : offsetXFlipped), entry[1] + offsetY, GameDataTables.effectShapes[attr][frameIndex], 36, mirror, flags);
                            } else {
                                SpriteBank.queueByteFrame(effectIndex, GameDataTables.effectImages[attr], GameDataTables.effectShapes[attr], entry[0] + (entry[4] == 0 ? offsetX : offsetXFlipped), entry[1] + offsetY, frameIndex, mirror != 0, flags);
                            }

                            // Each frame is drawn on one update and the entry goes after the last.
                            // Example: with 3 frames it draws 0, 1 and 2, then ++ gives 3 >= 3 and
                            // the entry is removed.
                            if (++entry[2] >= GameDataTables.effectFrames[attr][0].length) {
                                entries.removeElementAt(index);
                                index--;
                            }
                        }
                    }
            }

            if (shortFrame != 0) {
                // For these types attr is only used to force the flags value when it equals 15.
                byte attr = GameWorld.indexOfByte((byte) entry[3], GameDataTables.effectTypeIds);
                short effectIndex = GameWorld.indexOfName("eft" + entry[3]);
                int flags = entry[5];

                if (attr == 15) {
                    flags = 9999;
                }

                // Same column layout as the byte frames, but the offsets are kept as shorts.
                byte frameIndex = (byte) frames[entry[2]][0];
                byte mirror = (byte) (entry[4] == 1 ? frames[entry[2]][1] ^ 1 : frames[entry[2]][1]);
                short offsetX = (short) (-frames[entry[2]][3]);
                short offsetXFlipped = (short) (-frames[entry[2]][4]);
                short offsetY = (short) (-frames[entry[2]][5]);

                SpriteBank.queueShortFrame(effectIndex, images, shapes, entry[0] + (entry[4] == 0 ? offsetX : offsetXFlipped), entry[1] + offsetY, frameIndex, mirror != 0, flags);

                if (++entry[2] >= frames.length) {
                    entries.removeElementAt(index);
                    index--;
                }
            }
        }
    }

    public static void enqueue(int x, int y, int type, int flip, int param) {
        // The new entry starts at frame 0. param becomes the default flags, and flip 0 selects the
        // unflipped x offset.
        entries.addElement(new int[] { x, y, 0, type, flip, param });
    }
}
