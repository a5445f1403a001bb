import java.util.Vector;

/**
 * The level script interpreter, the pools of the level's script package and the string helpers.
 * <p>
 * Pools (filled by Flags.load, emptied by clear): strings, ints and shortRows. The level config,
 * the NPC rows and the script operands name their values by pool index: getString(i) is
 * strings[i] (a negative index reads as null), getInt(i) is ints[i], parseBool(i) is ints[i] != 0,
 * getShortArray(i) is shortRows[i].
 * <p>
 * A script is two parallel tables: codes[k] is the opcode of instruction k and the frame row k
 * (setFrames) holds its operands, so both have one entry per instruction. codes[0] is the header:
 * MAIN (0) for the level's main script, run by Flags.update while the level loads, or TICK (1) for
 * a script stepped every tick by Flags.tick. Running starts at instruction 1. Operands are plain
 * numbers except where marked: s = strings index, i = ints index, r = shortRows index, npc = index
 * in GameWorld.npcs (0 is the player), x/y = map pixels in the sprites' posX/posY convention,
 * dir = 0 up, 1 right, 2 down, 3 left, wait = 1 to hold the script until the thing ends.
 * <pre>
 *  0 MAIN                         1 TICK                  (headers, no-ops when reached)
 *  2 END       main: finished; tick: back to instruction 1, no longer pending
 *  3 JUMP      k                  4 IF_FLAG   flag value k (jump when Flags.values[flag] == value)
 *  5 SET_FLAG  flag value
 *  6 TALK      npc   trigger: confirm pressed while the player faces npc from the next cell
 *                    (npc turns to the player)
 *  7 CELL      x y   trigger: the player stands on (x, y)
 *  8 DIALOG    s:title skippable s:line...   (mode 50)
 *  9 MESSAGE   s:text                        (mode 63)
 * 10 POPUP     s:line...         11 GIVE_ITEM id count    12 GIVE_EQUIP id
 * 13 GOLD      amount (below 0 takes)         14 TAKE_ITEM id count
 * 15 MOVE      npc x y wait      16 WALK      npc reverse cells wait
 * 17 ACTION    npc state wait    18 ICON      npc type wait (types 0-7 end by themselves)
 * 19 PLACE     npc x y dir       20 HIDE      npc         21 FACE npc dir
 * 22 SPEED     npc step delay    (Sprite step and delay table indexes)
 * 23 CAMERA    x y wait          (the point to centre, as GameWorld.cameraX/Y; x below 0:
 *                                 back to the player)
 * 24 LEVEL     rank x y dir      (level change: GameWorld.saveSlot is the rank; stops the
 *                                 script)
 * 25 SAVE      (save point at the player's spot; stops the script)
 * 26 BATTLE    noEscape help id... (scripted battle; stops the script)
 * 27 MARK      flag groupA       28 UNMARK    flag groupA  29 LEARN fighter skill
 * 30 FLASH     ticks i:colour    31 SHAKE     ticks       32 MUSIC track loops
 * 33 WAIT      ticks             34 CONTROL   on          35 ENCOUNTERS on
 * 36 CHAPTER   phase s:text (mode 16)  37 QUEST on        38 REVIVE
 * 39 OVERLAY   hidden            40 PARTY     r:fighter ids
 * </pre>
 * DIALOG, MESSAGE and CHAPTER hold the script until the map (mode 7) is back; the main script
 * runs during the level load, so it uses none of them, nor waits on sprites or the camera.
 * A trigger (TALK, CELL) holds a tick script until the player meets it; the script is then
 * pending and runs alone until its END. One callback is kept per sprite, so wait for an ICON or
 * ACTION before starting another on the same sprite.
 */
public final class StringUtil {
    static final short MAIN = 0;
    static final short TICK = 1;
    static final short END = 2;
    static final short JUMP = 3;
    static final short IF_FLAG = 4;
    static final short SET_FLAG = 5;
    static final short TALK = 6;
    static final short CELL = 7;
    static final short DIALOG = 8;
    static final short MESSAGE = 9;
    static final short POPUP = 10;
    static final short GIVE_ITEM = 11;
    static final short GIVE_EQUIP = 12;
    static final short GOLD = 13;
    static final short TAKE_ITEM = 14;
    static final short MOVE = 15;
    static final short WALK = 16;
    static final short ACTION = 17;
    static final short ICON = 18;
    static final short PLACE = 19;
    static final short HIDE = 20;
    static final short FACE = 21;
    static final short SPEED = 22;
    static final short CAMERA = 23;
    static final short LEVEL = 24;
    static final short SAVE = 25;
    static final short BATTLE = 26;
    static final short MARK = 27;
    static final short UNMARK = 28;
    static final short LEARN = 29;
    static final short FLASH = 30;
    static final short SHAKE = 31;
    static final short MUSIC = 32;
    static final short WAIT = 33;
    static final short CONTROL = 34;
    static final short ENCOUNTERS = 35;
    static final short CHAPTER = 36;
    static final short QUEST = 37;
    static final short REVIVE = 38;
    static final short OVERLAY = 39;
    static final short PARTY = 40;

    static String[] strings;
    static int[] ints;
    static short[][] shortRows;

    /** Ticks during which no script steps (Flags.tick and Flags.update count them down). */
    static int delayTicks;
    /** A triggered script holds the game: no encounters, no other trigger. */
    static boolean busy;
    /** Hides the overlay drawn over the player once questDone is set. */
    static boolean hidden;
    /** The confirm key was pressed on the map (the canvas sets it); a TALK trigger takes it. */
    static boolean talkKey;
    /**
     * Flags.values as they were when the running triggered script began; a battle it starts and
     * loses puts them back (DisplayMetrics.setMode), so the script is met again.
     */
    static byte[] triggerFlags = new byte[300];

    short[] codes;
    private short[][] frames;
    /**
     * Index into codes and frames alike; 0 is the header, so running starts at 1.
     */
    private int pc;
    boolean pending;
    private boolean finished;
    /**
     * Set by an instruction that holds the script; only resume with a matching pc, or init, clears
     * it.
     */
    private boolean waiting;
    private boolean waitMap;

    /**
     * Forgets the previous level's pools and script state; the player has control again.
     */
    static void clear() {
        strings = null;
        ints = null;
        shortRows = null;
        delayTicks = 0;
        busy = false;
        talkKey = false;
        Flags.enabled = true;
    }

    static String getString(short index) {
        return index < 0 ? null : strings[index];
    }

    static int getInt(short index) {
        return ints[index];
    }

    static boolean parseBool(short index) {
        return ints[index] != 0;
    }

    static short[] getShortArray(short index) {
        return shortRows[index];
    }

    /**
     * Splits text at each separator. A trailing empty piece is dropped, so text ending with a
     * line break gives no empty last line.
     */
    static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;

        // separator must not be empty: indexOf would find it at start every time, and start would
        // never advance. "a\n\nb" gives {"a", "", "b"}; only a trailing empty piece is dropped,
        // and "" gives no pieces.
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }

        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Parses a decimal number, ignoring surrounding spaces and line breaks.
     */
    static int toInt(String text) {
        // Anything not a decimal number after trimming throws NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    /**
     * The role a script's header code gives it: 0 the main script, 1 a tick script, -1 none.
     */
    static int typeOf(short code) {
        switch (code) {
            case MAIN:
                return 0;
            case TICK:
                return 1;
        }
        return -1;
    }

    final void setFrames(short[][] frames) {
        this.frames = frames;
    }

    /**
     * Puts the script back at its first instruction.
     */
    final void init() {
        pc = 1;
        pending = false;
        finished = false;
        waiting = false;
        waitMap = false;
    }

    final boolean isFinished() {
        return finished;
    }

    /**
     * A sprite's move, walk or action ended; arg is the instruction that waits for it (-1 when
     * none does).
     */
    final void resume(int arg) {
        // A callback carrying -1 or another pc does not release the script. Only the end of the
        // instruction it waits on does, and running goes on after that instruction.
        if (waiting && arg == pc) {
            waiting = false;
            pc++;
        }
    }

    /**
     * The camera reached its target; arg is the instruction that waits for it (-1 when none
     * does).
     */
    final void handle(int arg) {
        resume(arg);
    }

    private static Sprite player() {
        return GameWorld.npcs[GameWorld.currentNpc];
    }

    private static String[] texts(short[] row, int from) {
        String[] lines = new String[row.length - from];

        for (int index = 0; index < lines.length; index++) {
            lines[index] = getString(row[from + index]);
        }

        return lines;
    }

    /**
     * Runs instructions until one waits, stops or ends the script.
     */
    final void step() {
        if (finished || waiting) {
            return;
        }

        if (waitMap) {
            // A dialog, message or chapter screen is open until the map (mode 7) is back.
            if (DisplayMetrics.mode != 7) {
                return;
            }
            waitMap = false;
        }

        while (true) {
            short[] a = frames[pc];
            Sprite sprite;

            switch (codes[pc]) {
                case END:
                    // A main script stays finished until init. A tick script starts over at 1, and
                    // a triggered run also releases busy.
                    if (typeOf(codes[0]) == 0) {
                        finished = true;
                    } else {
                        pc = 1;
                        if (pending) {
                            pending = false;
                            busy = false;
                        }
                    }
                    return;

                case JUMP:
                    // continue skips the pc++ at the bottom, so the target instruction runs next.
                    pc = a[0];
                    continue;

                case IF_FLAG:
                    // Flag values are bytes: SET_FLAG 200 stores -56, so an IF_FLAG must compare
                    // against -56 to match it.
                    pc = Flags.values[a[0]] == a[1] ? a[2] : pc + 1;
                    continue;

                case SET_FLAG:
                    Flags.values[a[0]] = (byte) a[1];
                    break;

                case TALK: {
                    Sprite p = player();
                    sprite = GameWorld.npcs[a[0]];
                    // One cell ahead of the player's facing: dir 1 gives dx 1, dir 0 gives dy -1.
                    // Tiles are square, so tileWidth serves both axes.
                    int dx = p.curDir == 1 ? 1 : (p.curDir == 3 ? -1 : 0);
                    int dy = p.curDir == 2 ? 1 : (p.curDir == 0 ? -1 : 0);

                    if (!talkKey || busy || !p.atCell || !sprite.visible
                            || p.destX + dx * GameMap.tileWidth != sprite.destX
                            || p.destY + dy * GameMap.tileWidth != sprite.destY) {
                        // Returning without pc++ keeps the script on this trigger, which is
                        // checked again at the next step.
                        return;
                    }
                    // The key press is used up, so one press starts at most one trigger.
                    talkKey = false;
                    // The one spoken to turns to the player.
                    sprite.setFacing((p.curDir + 2) % 4);
                    pending = true;
                    busy = true;
                    // The snapshot is taken before any instruction of this run changes a flag.
                    System.arraycopy(Flags.values, 0, triggerFlags, 0, triggerFlags.length);
                    break;
                }

                case CELL: {
                    Sprite p = player();

                    // The player's position must equal (x, y) exactly, not just fall inside the
                    // cell.
                    if (busy || p.posX != a[0] || p.posY != a[1]) {
                        return;
                    }
                    pending = true;
                    busy = true;
                    System.arraycopy(Flags.values, 0, triggerFlags, 0, triggerFlags.length);
                    break;
                }

                case DIALOG:
                    // Lines come from operand 2 on; a[1] tells whether the dialog may be skipped.
                    GameWorld.showDialog(getString(a[0]), texts(a, 2), a[1] != 0);
                    waitMap = true;
                    // pc moves on before returning, so the next instruction runs once the map is
                    // back.
                    pc++;
                    return;

                case MESSAGE:
                    GameWorld.showMessage(getString(a[0]));
                    waitMap = true;
                    pc++;
                    return;

                case POPUP:
                    DisplayMetrics.showMessages(texts(a, 0));
                    break;

                case GIVE_ITEM:
                    GameWorld.grantItem(a[0], a[1]);
                    break;

                case GIVE_EQUIP:
                    GameWorld.grantEquip(a[0]);
                    break;

                case GOLD:
                    GameWorld.addGold(a[0]);
                    break;

                case TAKE_ITEM:
                    GameWorld.consumeItem(a[0], a[1]);
                    break;

                case MOVE:
                    sprite = GameWorld.npcs[a[0]];
                    // Without wait the callback carries -1, so resume ignores the end of this
                    // move.
                    sprite.setCallback(this, (short) (a[3] != 0 ? pc : -1));
                    sprite.moveTo(a[1], a[2]);
                    if (a[3] != 0) {
                        waiting = true;
                        return;
                    }
                    break;

                case WALK:
                    sprite = GameWorld.npcs[a[0]];
                    sprite.setCallback(this, (short) (a[3] != 0 ? pc : -1));
                    sprite.waitFor(a[1] != 0, a[2]);
                    if (a[3] != 0) {
                        waiting = true;
                        return;
                    }
                    break;

                case ACTION:
                    sprite = GameWorld.npcs[a[0]];
                    sprite.setCallback(this, (short) (a[2] != 0 ? pc : -1));
                    sprite.queueAction(a[1]);
                    if (a[2] != 0) {
                        waiting = true;
                        return;
                    }
                    break;

                case ICON:
                    sprite = GameWorld.npcs[a[0]];
                    // Icons 0 to 7 play once and call back; the others stay until replaced.
                    if (a[1] >= 0 && a[1] < 8) {
                        sprite.setCallback(this, (short) (a[2] != 0 ? pc : -1));
                        sprite.startAction(a[1]);
                        if (a[2] != 0) {
                            waiting = true;
                            return;
                        }
                    } else {
                        sprite.startAction(a[1]);
                    }
                    break;

                case PLACE:
                    GameWorld.npcs[a[0]].placeAt(a[1], a[2], a[3]);
                    break;

                case HIDE:
                    GameWorld.npcs[a[0]].hide();
                    break;

                case FACE:
                    GameWorld.npcs[a[0]].setFacing(a[1]);
                    break;

                case SPEED:
                    sprite = GameWorld.npcs[a[0]];
                    sprite.setStepIndex(a[1]);
                    sprite.setDelayIndex(a[2]);
                    break;

                case CAMERA:
                    if (a[0] < 0) {
                        GameWorld.cameraFixed = false;
                    } else {
                        GameWorld.cameraFixed = true;
                        GameWorld.cameraX = a[0];
                        GameWorld.cameraY = a[1];
                    }
                    // The listener is set even without wait; -1 makes its call a no-op in resume.
                    GameWorld.viewport.setListener(this, (short) (a[2] != 0 ? pc : -1));
                    GameMap.following = true;
                    if (a[2] != 0) {
                        waiting = true;
                        return;
                    }
                    break;

                case LEVEL:
                    // The staged load puts the player at the target (step 25) in the new level.
                    GameWorld.setPendingTarget(a[1], a[2], a[3], true);
                    GameWorld.saveSlot = (byte) a[0];
                    // END is never reached after this, so busy is released here.
                    busy = false;
                    DisplayMetrics.setMode((byte) 15);
                    // Held with waiting set until resume meets this pc or init resets the script.
                    waiting = true;
                    return;

                case SAVE: {
                    // The save reloads the level: the player comes back where he stands.
                    Sprite p = player();
                    GameWorld.setPendingTarget(p.posX, p.posY, p.curDir, p.visible);
                    GameWorld.requestSave(GameWorld.saveSlot);
                    waiting = true;
                    return;
                }

                case BATTLE:
                    // Enemy ids start at operand 2, after the two flags.
                    for (int index = 2; index < a.length; index++) {
                        GameWorld.queueDrop(a[index]);
                    }
                    // The battle ends with the level reloaded at the player's spot.
                    GameWorld.buildDrops(a[0] != 0, a[1] != 0);
                    waiting = true;
                    return;

                case MARK:
                    GameWorld.addFlag(a[0], a[1] != 0);
                    break;

                case UNMARK:
                    GameWorld.removeFlag(a[0], a[1] != 0);
                    break;

                case LEARN:
                    GameWorld.learnSkill(GameWorld.fighters[a[0]], a[1]);
                    break;

                case FLASH:
                    GameWorld.setEffect(a[0], getInt(a[1]));
                    break;

                case SHAKE:
                    GameWorld.shakeTimer = a[0];
                    break;

                case MUSIC:
                    Sound.play(a[0], a[1]);
                    break;

                case WAIT:
                    // pc moves on first, so the next instruction runs once delayTicks has been
                    // counted down.
                    delayTicks = a[0];
                    pc++;
                    return;

                case CONTROL:
                    Flags.enabled = a[0] != 0;
                    break;

                case ENCOUNTERS:
                    Flags.encountersOn = a[0] != 0;
                    break;

                case CHAPTER:
                    GameMap.phase = (byte) a[0];
                    GameMap.message = getString(a[1]);
                    // Restarts the chapter screen's animation from its first step.
                    GameMap.animStep = 0;
                    DisplayMetrics.setMode((byte) 16);
                    waitMap = true;
                    pc++;
                    return;

                case QUEST:
                    GameWorld.questDone = a[0] != 0;
                    break;

                case REVIVE:
                    GameWorld.reviveCurrentNpc();
                    break;

                case OVERLAY:
                    hidden = a[0] != 0;
                    break;

                case PARTY: {
                    short[] ids = getShortArray(a[0]);
                    GameWorld.partyIds = new byte[ids.length];
                    for (int index = 0; index < ids.length; index++) {
                        // Stored as bytes; an id above 127 would wrap negative.
                        GameWorld.partyIds[index] = (byte) ids[index];
                    }
                    break;
                }

                default:
                    // MAIN and TICK reached again by a jump do nothing.
                    break;
            }
            // The break cases reach here and go on to the next instruction; jumps skip it with
            // continue.
            pc++;
        }
    }
}
