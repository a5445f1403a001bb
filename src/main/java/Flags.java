/*
 * Loads a level's scripts from /SPackage.dat, steps them each frame, and saves or restores the
 * game in the record store. load reads the block for one rank into scripts and into StringUtil's
 * shared string, int and row tables. It passes the config and NPC rows on to GameWorld, then inits
 * every script, noting the type 0 main script and the type 1 scripts. update drives the main
 * script and tick the type 1 scripts, and both hold off while StringUtil.delayTicks is positive.
 * writeSlot and readSlot share one field order, with arrays framed by writeBytes and writeRows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Flags {
    /**
     * One entry per script in the loaded block, in file order. mainIndex and pendingIndices index
     * into it.
     */
    private static StringUtil[] scripts;
    /**
     * Index of the type 0 script, or -1 when the block had none or no block was loaded. isIdle
     * then reports true.
     */
    private static int mainIndex = -1;
    /**
     * Indices into scripts of the type 1 scripts, in file order. It is null when load found none,
     * and tick needs it set.
     */
    private static byte[] pendingIndices;
    static boolean ready = true;
    /**
     * The first type 1 script found pending on the last tick that got past the delay, or -1 when
     * none was.
     */
    static int activeIndex = -1;
    static byte[] tempBuffer = new byte[300];
    static int counter = 0;
    /** The game's flag bytes, set and tested by the scripts. */
    static byte[] values = new byte[300];
    /** The player answers the direction keys. */
    static boolean enabled = true;
    /** Encounters on the map; other characters block the player only while it is set. */
    static boolean encountersOn = true;

    /**
     * Drops the loaded scripts and the type 1 list, so tick cannot run again until load fills
     * pendingIndices.
     */
    public static void reset() {
        pendingIndices = null;
        scripts = null;
    }

    /**
     * While a WAIT delay is counting, a tick only lowers it. Otherwise the first type 1 script in
     * file order whose pending flag is set is the only one stepped. With none pending, every type
     * 1 script steps once, in order. Example: with type 1 scripts at 2, 5 and 7 and only 5
     * pending, only script 5 steps.
     */
    public static void tick() {
        if (StringUtil.delayTicks > 0) {
            StringUtil.delayTicks--;
        } else {
            activeIndex = -1;

            for (int index = 0; index < pendingIndices.length; index++) {
                if (scripts[pendingIndices[index]].pending) {
                    activeIndex = pendingIndices[index];
                    break;
                }
            }

            if (activeIndex == -1) {
                for (int index = 0; index < pendingIndices.length; index++) {
                    scripts[pendingIndices[index]].step();
                }
            } else {
                scripts[activeIndex].step();
            }
        }
    }

    /**
     * True when there is no main script or it has finished. update checks it before and after
     * stepping.
     */
    public static boolean isIdle() {
        if (mainIndex == -1) {
            return true;
        }

        return scripts[mainIndex].isFinished();
    }

    /**
     * Step 40 of the staged level load, called each frame until it returns true: steps the level's
     * main script and says the level is ready once that script has finished (at once when there
     * is none). A WAIT in the main script counts down here, as in tick.
     */
    public static boolean update() {
        if (StringUtil.delayTicks > 0) {
            StringUtil.delayTicks--;
            return false;
        }

        if (!isIdle()) {
            scripts[mainIndex].step();
        }

        // Checked again so the frame on which the main script finishes already reports the level
        // ready.
        return isIdle();
    }

    /**
     * Layout of /SPackage.dat: a two-byte char 'a', then a short count, then count pairs of short
     * id and short block size, then the blocks back to back. A missing file, a wrong header or an
     * unknown rank only prints a message, leaving mainIndex at -1 and pendingIndices null. Read
     * errors go to the caller.
     */
    public static void load(int rank) throws IOException {
        ready = true;
        pendingIndices = null;
        mainIndex = -1;
        StringUtil.clear();
        InputStream input = "".getClass().getResourceAsStream("/SPackage.dat");

        if (input == null) {
            System.out.println("loadScript : 'SPackage.dat' not found !!!");
        } else {
            DataInputStream stream = new DataInputStream(input);

            if (stream.readChar() != 'a') {
                System.out.println("loadScript : 'SPackage.dat' is not a right file !!!");
            } else {
                short count = stream.readShort();
                short[] ids = new short[count];
                short[] sizes = new short[count];

                for (int index = 0; index < count; index++) {
                    ids[index] = stream.readShort();
                    sizes[index] = stream.readShort();
                }

                int rankIndex = -1;

                for (int index = 0; index < ids.length; index++) {
                    if (ids[index] == rank) {
                        rankIndex = index;
                        break;
                    }
                }

                if (rankIndex == -1) {
                    System.out.println("loadScript :the file of this gameRank is not find!");
                } else {
                    // The offset is the sum of the sizes of all earlier blocks, counted from just
                    // after the index table. Example: sizes 120, 80 and 200 with the rank at
                    // position 2 skip 200 bytes.
                    long offset = 0L;

                    for (int index = 0; index < rankIndex; index++) {
                        offset += sizes[index];
                    }

                    stream.skipBytes((int) offset);
                    // Block layout: config shorts, NPC rows, scripts, strings, ints and short
                    // rows, each led by a short count. Every row and every script array also
                    // carries its own short length.
                    short configCount = stream.readShort();
                    short[] config = new short[configCount];

                    for (int index = 0; index < configCount; index++) {
                        config[index] = stream.readShort();
                    }

                    short rowCount = stream.readShort();
                    short[][] npcRows = new short[rowCount][];

                    for (int index = 0; index < npcRows.length; index++) {
                        npcRows[index] = new short[stream.readShort()];

                        for (int j = 0; j < npcRows[index].length; j++) {
                            npcRows[index][j] = stream.readShort();
                        }
                    }

                    Vector scriptIds = new Vector();
                    short scriptCount = stream.readShort();
                    scripts = new StringUtil[scriptCount];

                    for (int index = 0; index < scriptCount; index++) {
                        scripts[index] = new StringUtil();
                        short codeCount = stream.readShort();
                        scripts[index].codes = new short[codeCount];

                        for (int j = 0; j < codeCount; j++) {
                            scripts[index].codes[j] = stream.readShort();
                        }

                        short frameCount = stream.readShort();
                        short[][] frames = new short[frameCount][];

                        for (int j = 0; j < frameCount; j++) {
                            short rowLength = stream.readShort();
                            frames[j] = new short[rowLength];

                            for (int k = 0; k < rowLength; k++) {
                                frames[j][k] = stream.readShort();
                            }
                        }

                        scripts[index].setFrames(frames);

                        // The first code gives the script's type. Type 0 becomes the main script,
                        // and a later one replaces an earlier one. Type 1 joins the tick list, and
                        // any other type is only kept in scripts.
                        switch (StringUtil.typeOf(scripts[index].codes[0])) {
                            case 0:
                                mainIndex = index;
                                break;
                            case 1:
                                // Indices are kept as strings and parsed back with Byte.parseByte,
                                // so a type 1 script at index 128 or above throws
                                // NumberFormatException.
                                scriptIds.addElement(index + "");
                        }
                    }

                    if (!scriptIds.isEmpty()) {
                        pendingIndices = new byte[scriptIds.size()];

                        for (int index = 0; index < pendingIndices.length; index++) {
                            pendingIndices[index] = Byte.parseByte(scriptIds.elementAt(index).toString());
                        }
                    }

                    short stringCount = stream.readShort();
                    StringUtil.strings = new String[stringCount];

                    for (int index = 0; index < stringCount; index++) {
                        // Each string is a short byte length followed by that many UTF-8 bytes.
                        // readFully throws if the file ends early.
                        short byteLength = stream.readShort();
                        byte[] bytes = new byte[byteLength];
                        stream.readFully(bytes);
                        StringUtil.strings[index] = new String(bytes, "UTF-8");
                    }

                    short intCount = stream.readShort();
                    StringUtil.ints = new int[intCount];

                    for (int index = 0; index < intCount; index++) {
                        StringUtil.ints[index] = stream.readInt();
                    }

                    short shortRowCount = stream.readShort();
                    StringUtil.shortRows = new short[shortRowCount][];

                    for (int index = 0; index < shortRowCount; index++) {
                        short innerRowLength = stream.readShort();
                        StringUtil.shortRows[index] = new short[innerRowLength];

                        for (int j = 0; j < innerRowLength; j++) {
                            StringUtil.shortRows[index][j] = stream.readShort();
                        }
                    }

                    // Config and NPC rows reach GameWorld only after the whole block is read.
                    // Every script is inited after that, once all the shared tables are filled.
                    GameWorld.viewport.applyConfig(config);
                    GameWorld.loadNpcs(npcRows);

                    for (int index = 0; index < scripts.length; index++) {
                        scripts[index].init();
                    }
                }
            }

            stream.close();
            input.close();
        }
    }

    /**
     * Writes the game as the one record of the record store "save": the level (slot, the rank
     * GameWorld.saveSlot holds) and the player's spot (the pending target, which the save point
     * and the battle start set), gold, the party and each fighter's level, experience, hp, mp,
     * learnt skills and worn pieces, the three bags, values, flagsA and flagsB, questDone, the
     * encounter and overlay switches, the level cap and the purchases. readSlot reads it back.
     */
    static void writeSlot(byte slot) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeByte(slot);
        output.writeShort(GameWorld.targetX);
        output.writeShort(GameWorld.targetY);
        output.writeShort(GameWorld.targetFacing);
        output.writeBoolean(GameWorld.targetVisible);
        output.writeInt(GameWorld.gold);
        writeBytes(output, GameWorld.partyIds);
        // The fighter count tells readSlot how many fighter blocks follow. Each block is level,
        // exp, hp and mp, then skills and worn pieces.
        output.writeByte(GameWorld.fighters.length);

        for (int index = 0; index < GameWorld.fighters.length; index++) {
            Fighter fighter = GameWorld.fighters[index];
            output.writeByte(fighter.level);
            output.writeInt(fighter.exp);
            output.writeInt(fighter.hp);
            output.writeInt(fighter.mp);
            writeBytes(output, fighter.learnedSkills);
            writeRows(output, fighter.wornPieces);
        }

        // The bags are written in this fixed order, and readSlot assigns them back in the same
        // order.
        Vector[] bags = {GameWorld.bagItems, GameWorld.equipBag, GameWorld.itemBag};

        for (int index = 0; index < bags.length; index++) {
            // copyInto needs every bag element to be a byte[]; any other element type throws
            // ArrayStoreException.
            byte[][] rows = new byte[bags[index].size()][];
            bags[index].copyInto(rows);
            writeRows(output, rows);
        }

        writeBytes(output, values);
        writeBytes(output, GameWorld.flagsA);
        writeBytes(output, GameWorld.flagsB);
        output.writeBoolean(GameWorld.questDone);
        output.writeBoolean(encountersOn);
        output.writeBoolean(StringUtil.hidden);
        output.writeInt(Fighter.maxLevel);
        writeBytes(output, PaymentScreen.useCounts);
        output.writeInt(PaymentScreen.bonusTotal);
        output.close();
        byte[] data = buffer.toByteArray();
        // Opens the store, creating it when absent. The first record added to a new store gets id
        // 1, the id that setRecord and readSlot use afterwards. The store is closed even when the
        // write fails.
        RecordStore store = RecordStore.openRecordStore("save", true);

        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Restores every field writeSlot wrote, with each fighter's stats recomputed for the saved
     * level, and sets GameWorld.saveSlot to the saved level; the level load then starts it and
     * puts the player at the saved spot. Returns false, changing nothing, when there is no save.
     */
    static boolean readSlot() {
        byte[] data;

        try {
            // Opens without creating, so a missing store or record throws and returns false before
            // any field changes.
            RecordStore store = RecordStore.openRecordStore("save", false);

            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }

        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            GameWorld.saveSlot = input.readByte();
            GameWorld.targetX = input.readShort();
            GameWorld.targetY = input.readShort();
            GameWorld.targetFacing = input.readShort();
            GameWorld.targetVisible = input.readBoolean();
            GameWorld.gold = input.readInt();
            GameWorld.partyIds = readBytes(input);
            // The first party id becomes the current character.
            GameWorld.currentNpc = GameWorld.partyIds[0];
            // Reads as many fighter blocks as were saved into the existing fighters array, which
            // needs at least that many entries.
            int count = input.readByte();

            for (int index = 0; index < count; index++) {
                Fighter fighter = GameWorld.fighters[index];
                fighter.level = input.readByte();
                // exp, hp and mp are held in locals and applied after refresh. That way the saved
                // values replace whatever refresh computes for the restored level, skills and worn
                // pieces.
                int exp = input.readInt();
                int hp = input.readInt();
                int mp = input.readInt();
                fighter.learnedSkills = readBytes(input);
                fighter.wornPieces = readRows(input);
                fighter.refresh();
                fighter.exp = exp;
                fighter.hp = hp;
                fighter.mp = mp;
            }

            // Fresh vectors are filled first and only then swapped into GameWorld.
            Vector[] bags = {new Vector(), new Vector(), new Vector()};

            for (int index = 0; index < bags.length; index++) {
                byte[][] rows = readRows(input);

                for (int row = 0; row < rows.length; row++) {
                    bags[index].addElement(rows[row]);
                }
            }

            GameWorld.bagItems = bags[0];
            GameWorld.equipBag = bags[1];
            GameWorld.itemBag = bags[2];
            values = readBytes(input);
            GameWorld.flagsA = readBytes(input);
            GameWorld.flagsB = readBytes(input);
            GameWorld.questDone = input.readBoolean();
            encountersOn = input.readBoolean();
            StringUtil.hidden = input.readBoolean();
            Fighter.maxLevel = input.readInt();
            PaymentScreen.useCounts = readBytes(input);
            PaymentScreen.bonusTotal = input.readInt();
            input.close();
        } catch (IOException e) {
            // A truncated or malformed record returns false, but the fields read before the
            // failure stay changed.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * A byte array with its length first; null is written as length -1.
     */
    private static void writeBytes(DataOutputStream output, byte[] bytes) throws IOException {
        // Lengths are stored as shorts, so only arrays of up to 32767 bytes round-trip. Example:
        // {4, 9} is written as the short 2 followed by 4 and 9, and null as the short -1.
        if (bytes == null) {
            output.writeShort(-1);
        } else {
            output.writeShort(bytes.length);
            output.write(bytes);
        }
    }

    private static byte[] readBytes(DataInputStream input) throws IOException {
        short length = input.readShort();

        // -1 gives back null, matching writeBytes.
        if (length == -1) {
            return null;
        }

        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    private static void writeRows(DataOutputStream output, byte[][] rows) throws IOException {
        // A short row count, then each row through writeBytes, so null rows survive the round
        // trip.
        output.writeShort(rows.length);

        for (int index = 0; index < rows.length; index++) {
            writeBytes(output, rows[index]);
        }
    }

    private static byte[][] readRows(DataInputStream input) throws IOException {
        byte[][] rows = new byte[input.readShort()][];

        for (int index = 0; index < rows.length; index++) {
            rows[index] = readBytes(input);
        }

        return rows;
    }

    /**
     * Reads a whole resource in 2048-byte chunks and decodes it as UTF-8. Returns null when the
     * resource is absent, because the read then throws and is caught, or when it cannot be read or
     * decoded.
     */
    static String readResource(String path) {
        InputStream input = "".getClass().getResourceAsStream(path);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        String text = null;
        byte[] chunk = new byte[2048];

        try {
            int count;

            while ((count = input.read(chunk)) > 0) {
                output.write(chunk, 0, count);
            }

            text = new String(buffer.toByteArray(), "UTF-8");
            input.close();
            output.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }
}
