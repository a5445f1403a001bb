/*
 * Holds the game's shared world state in static fields and runs the world logic for each frame.
 * That state covers the npc sprites, the three party fighters, the item and equipment bags, gold,
 * flags and the map events. updateWorld moves map events that patrol, chase the player and, on
 * contact, fill spawnIds and switch the display to mode 23 so a battle can start, while render
 * queues npcs, the map label and the event markers for drawing. handleState is a loader that works
 * in steps: each call does the work for the current stepCount and then advances it, until step 40
 * hands control to Flags.update(). drawStage and drawFighterFx play frame-timed effect scripts
 * through the shared frame and frameLimit counters, and call advanceTurn when a script ends. The
 * load methods read binary resources through DataInputStream into the static tables that the rest
 * of the code indexes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    /**
     * Taken from DisplayMetrics.current when the world is built. It is used to refresh the display
     * in render and to reset bag cursors in consumeFromBag.
     */
    private DisplayMetrics display;
    BattleScreen scene;

    /**
     * Set by the constructor. loadNpcs passes it to every Sprite it creates, so a GameWorld must
     * exist before any npcs are loaded.
     */
    static GameWorld instance;
    /**
     * Filled by loadEquipData and indexed by equipment id, for example when grantEquip builds its
     * message.
     */
    public static FrameInfo[] equipments;
    public static Equipment[] items;
    static SpriteInfo[] skills;

    /**
     * Stays null until loadNpcs succeeds, and handleState step 1 clears it again. Code that
     * indexes npcs[currentNpc] needs it to be loaded.
     */
    static Sprite[] npcs;

    /**
     * Built in the constructor with a 240 by 320 size. Most camera, view-size and encounter data
     * is read through it.
     */
    public static GameMap viewport;

    private static Random rand = new Random();
    /**
     * Index into npcs of the sprite that the player controls. resetGame sets it to partyIds[0].
     */
    public static byte currentNpc;
    /**
     * The slot that Flags.writeSlot receives when handleState reaches step 20 with a save pending.
     */
    static byte saveSlot = 5;

    public static boolean paused = false;
    public static int gold = 200;
    static byte slotCount = 48;
    /**
     * 48 rows of 3 bytes. resetGame replaces it with a fresh zeroed table.
     */
    public static byte[][] slotData = new byte[48][3];
    /**
     * bagItems, equipBag and itemBag hold byte[] entries in which index 0 is the count and index 2
     * is the id. Lookups and merges match on index 2.
     */
    static Vector bagItems;
    static Vector equipBag;
    static Vector itemBag;
    static Shop shop = new Shop();

    /**
     * Exactly three fighters after initFighters. resetGame, updateFighters and drawStage-free code
     * index 0 to 2 directly.
     */
    public static Fighter[] fighters;

    /**
     * Fighter indexes in the party. Its length decides how many enemies an encounter spawns, and
     * enterBattle passes it to the battle screen.
     */
    public static byte[] partyIds = {0};

    /**
     * Enemy ids for the next battle. updateWorld fills it on an encounter and buildDrops fills it
     * from queued drops, and enterBattle then passes it on.
     */
    private static short[] spawnIds;

    public static byte sceneIndex = 0;

    static boolean mapLoaded;
    /**
     * When true, render paints the viewport and may draw the map label. Otherwise it queues a
     * black fill instead.
     */
    static boolean inBattle = true;

    /**
     * targetX, targetY and targetFacing use -1 for "no pending target", and applyPendingTarget
     * does nothing while any of them is -1.
     */
    static short targetX = -1;
    static short targetY = -1;
    static short targetFacing = -1;
    static boolean targetVisible;

    /**
     * The npc index that updateOtherNpcs skips. The value -1 skips none.
     */
    static int lastNpc = -1;

    /**
     * When set, an event that catches the player starts the gold reward in updateWorld instead of
     * a battle.
     */
    static boolean questDone;
    private byte questTimer = 0;
    private boolean questActive = false;

    static boolean saveRequested;
    static boolean drawPending;
    /**
     * setEffect stores twice the requested timer here. tickEffect counts it down and flashes only
     * on odd values.
     */
    private static byte effectTimer = 0;
    private static int effectParam = 0;

    /**
     * The point the camera follows. updateWorld recomputes it from the current npc each update
     * unless cameraFixed is set.
     */
    public static int cameraX;
    public static int cameraY;

    static boolean cameraFixed = false;

    /**
     * Positive values count down by one per updateShake call, and 0 stops the shake. A negative
     * value is never decremented, so it shakes until it is overwritten.
     */
    static int shakeTimer;
    private static int shakeStep = 2;

    /**
     * animFrame indexes the slide offsets that render uses for the map-label box while animPlaying
     * is true.
     */
    byte animFrame;
    boolean animPlaying;

    /**
     * The step that handleState is on. Each call runs the work for this value and then increments
     * it.
     */
    int stepCount = 0;
    private static byte spawnCounter = 0;

    /**
     * frame counts calls of drawStage or drawFighterFx, and frameLimit is the length of the
     * running script. Both are shared by the two methods.
     */
    private byte frameLimit;
    private byte frame;

    private int scrollOffset = 0;

    /**
     * Ten particles, each stored as six shorts: x, y, a random 0 or 1, x velocity, y velocity, and
     * a sixth value set from -1 to -4.
     */
    private short[][] particles = new short[10][6];
    /**
     * Single-byte entries queued by queueDrop. buildDrops turns them into spawnIds and empties the
     * queue.
     */
    private static Vector pendingDrops = new Vector();
    /**
     * Set to 1 before every cost check and deduction, so skill costs are always used in full.
     */
    private byte unitScale = 1;
    /**
     * One row of ten shorts per map event: 0 x, 1 y, 2 direction, 3 state, 4 patrol step counter,
     * 5 animation frame from 0 to 2, 6 chase divisor, and 7 to 9 the spawn x, y and direction
     * restored after the cooldown.
     */
    private short[][] mapEvents;
    /** The map whose events mapEvents holds. */
    private String eventsBase;
    /**
     * Cooldown counters indexed like mapEvents. A map may therefore hold at most 50 events.
     */
    private int[] eventTimers = new int[50];
    /**
     * Four source rectangles of image 142. drawMenuIcon picks one with (tick % 8) / 2, so each
     * rectangle shows for two ticks in a cycle of eight.
     */
    private int[][] animRects = {
            {0, 0, 160, 54},
            {0, 54, 156, 54},
            {0, 108, 158, 53},
            {0, 161, 160, 53}
    };

    /**
     * Two growing byte lists kept by addFlag and removeFlag. Each is null when empty.
     */
    static byte[] flagsA;
    static byte[] flagsB;

    /**
     * instance must be set before anything else, because objects built later reach the world
     * through it. The viewport is created before the BattleScreen and the Effects.
     */
    public GameWorld() {
        instance = this;
        display = DisplayMetrics.current;
        viewport = new GameMap(this, 240, 320);
        scene = new BattleScreen(this);
        new Effects(this);
    }

    public static void showMenu() {
        // Switches to display mode 15 and marks the world paused.
        DisplayMetrics.setMode((byte) 15);
        paused = true;
    }

    /**
     * Both methods act only on the sprite at currentNpc, so npcs must already be loaded.
     */
    public static void updateCurrentNpc() {
        npcs[currentNpc].requestMove();
    }

    public static void updateCurrentNpcStep(int step) {
        npcs[currentNpc].handleInput(step);
    }

    /**
     * Returns the index of another visible, unblocked npc whose destination tile is (destX,
     * destY), or -1. Matching only runs with more than one npc and while Flags.encountersOn is set.
     */
    public static int findNpcAt(int destX, int destY) {
        if (npcs.length <= 1 || !Flags.encountersOn) return -1;
        for (int i = 0; i < npcs.length; i++) {
            if (i == currentNpc || npcs[i].blocked || !npcs[i].visible) continue;
            if (destX == npcs[i].destX && destY == npcs[i].destY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The four direction fields all get the same stored facing. updateDestination runs after the
     * position is written, so the destination comes from the new tile. The stored target is not
     * cleared here, so every later call puts the sprite back at the same spot until resetGame or
     * setPendingTarget changes it.
     */
    public static void applyPendingTarget() {
        if (targetX == -1 || targetY == -1 || targetFacing == -1) {
            return;
        }
        npcs[currentNpc].posX = targetX;
        npcs[currentNpc].posY = targetY;
        npcs[currentNpc].dirIndex = npcs[currentNpc].curDir = npcs[currentNpc].targetDir = npcs[currentNpc].pendingDirIndex = targetFacing;
        npcs[currentNpc].visible = targetVisible;
        npcs[currentNpc].updateDestination();
    }

    public static void setPendingTarget(int x, int y, int dir, boolean visible) {
        // The values are narrowed to short, and passing -1 for any of them turns the target off.
        targetX = (short) x;
        targetY = (short) y;
        targetFacing = (short) dir;
        targetVisible = visible;
    }

    /**
     * When data is null, npcs stays null, so render and updateOtherNpcs skip npcs altogether.
     * Otherwise there is one Sprite per row, built with its row index and configured from that
     * row.
     */
    public static void loadNpcs(short[][] data) {
        npcs = null;
        if (data == null) {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new Sprite[data.length];
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = new Sprite(instance, i);
            npcs[i].configure(data[i]);
        }
    }

    /**
     * Each npc is updated except the one at lastNpc. Nothing is done before npcs are loaded.
     */
    public static void updateOtherNpcs() {
        if (npcs == null) {
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            if (i == lastNpc) {
                continue;
            }
            npcs[i].update();
        }
    }

    /**
     * Draws in this order: npcs, then map overlays, then the viewport or a filled screen, then the
     * event markers, then the flush. The queued items carry their own depth values, so the call
     * order decides only what lands in the queue this frame.
     */
    public final void render(Graphics g) {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].draw();
            }
        }
        if (GameMap.tiles != null) {
            if (GameMap.skipRender) {
                viewport.updateStatus();
            }
            // The label box and the encounter icon are queued only while no Flags entry is active
            // and inBattle is set.
            if (Flags.activeIndex == -1 && inBattle) {
                int camX = GameMap.cameraX;
                int camY = GameMap.cameraY;
                int cx = camX;
                int cy = camY;
                if (animPlaying) {
                    // Slide offsets for the label box. They step from -30 up to 0, hold at 0, then
                    // step back to -30. animFrame advances once per render, and playing stops
                    // after the last entry.
                    int[] wave = new int[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
                    byte labelLen = (byte) viewport.label.length();
                    // The box width grows by 20 pixels per character. A four-character label gives
                    // 4 * 20 + 16 = 96 pixels.
                    int boxW = labelLen * 20 + 16;
                    int boxH = 30;
                    DisplayMetrics.queueBox((short) 218, DisplayMetrics.backgroundId, cx + 2, cy + 2 + wave[animFrame], boxW, boxH, 15062383, 9000);
                    SpriteBank.queueText((byte) 4, viewport.label, cx + 2 + boxW / 2, cy + 6 + 10 + wave[animFrame], 33, 0, 9000);
                    animFrame++;
                    if (animFrame >= wave.length) {
                        animFrame = 0;
                        animPlaying = false;
                    }
                }
                // The icon is only shown in display mode 7 with encounters turned on.
                if (DisplayMetrics.mode == 7 && Flags.encountersOn) {
                    SpriteBank.queueImageRegion(233, cx + 2, cy + GameMap.viewHeight - 2, 0, 0, 19, 20, 36, (byte) 0, 9000);
                }
            }
            if (DisplayMetrics.dirty) {
                display.refresh();
            }
        }
        if (inBattle) {
            viewport.paint(g);
        } else {
            fillScreen(0, 20);
        }
        // Markers are hidden in display modes 14, 15 and 16. Events in state 4, which are cooling
        // down, are skipped, so they vanish until they respawn.
        if (mapEvents != null && Flags.encountersOn && DisplayMetrics.mode != 14 && DisplayMetrics.mode != 15 && DisplayMetrics.mode != 16) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i][3] == 4) {
                    continue;
                }
                // A filled 14 by 6 ellipse is centred under the event. Then the 17-pixel-wide
                // frame chosen by the event's animation counter is queued, with a depth of y plus
                // 30, so events lower on screen get larger depth values.
                drawArc(mapEvents[i][0], mapEvents[i][1], 14, 6, 0, 30);
                SpriteBank.queueImageRegion(34, mapEvents[i][0] - 8, mapEvents[i][1] - 4, 17 * mapEvents[i][5], 0, 17, 31, 36, (byte) 0, mapEvents[i][1] + 30);
            }
        }
        if (drawPending) {
            DisplayMetrics.flush();
        }
    }

    public static void grantEquip(int id) {
        // Each equipment gets its own four-byte entry with count 1, which addToEquipBag accepts,
        // so equipment never stacks.
        addToEquipBag(new byte[]{1, 0, (byte) id, 0});
        DisplayMetrics.showMessages(new String[]{"得到" + equipments[id].label + "X1"});
    }

    public static void grantItem(int id, int count) {
        // The count is narrowed to a byte and merged into any existing entry with the same id,
        // capped at 99.
        mergeIntoBag(new byte[]{(byte) count, 2, (byte) id}, itemBag);
        DisplayMetrics.showMessages(new String[]{"得到" + GameDataTables.itemNames[id]
                + "X" + count});
    }

    /**
     * The count is taken off the entry whose id matches, and the entry is removed once its count
     * drops to 0 or below. Nothing happens if the id is absent.
     */
    public static void consumeItem(int id, int count) {
        for (int i = 0; i < itemBag.size(); i++) {
            byte[] item = (byte[]) itemBag.elementAt(i);
            if (item[2] != id) {
                continue;
            }
            System.out.println(id);
            item[0] -= count;
            if (item[0] <= 0) {
                removeAt(i, itemBag);
            }
        }
    }

    public static void learnSkill(Fighter fighter, int skillId) {
        // A skill that is already learnt is ignored. Otherwise appendByte builds a new array one
        // longer with the id at the end.
        if (!canLearnSkill(fighter, skillId)) {
            return;
        }
        fighter.learnedSkills = appendByte(fighter.learnedSkills, (byte) skillId);
        // The battle offers Fighter.skills, which refresh rebuilds from the learnt ones.
        fighter.refresh();
    }

    public static boolean canLearnSkill(Fighter fighter, int skillId) {
        // null means nothing has been learnt yet, so every id can be learnt.
        if (fighter.learnedSkills == null) {
            return true;
        }
        for (int i = 0; i < fighter.learnedSkills.length; i++) {
            if (fighter.learnedSkills[i] == skillId) {
                return false;
            }
        }
        return true;
    }

    public static void addGold(int amount) {
        // The amount is added with no bounds check. Its sign only chooses the message, and 0 is
        // reported as a gain.
        gold += amount;
        if (amount >= 0) {
            DisplayMetrics.showMessages(new String[]{"得到金钱" + amount + "两"});
        } else {
            DisplayMetrics.showMessages(new String[]{"交付金钱" + (-amount) + "两"});
        }
    }

    public static void requestSave(int slot) {
        // Only the request is recorded here. The write itself happens when handleState reaches
        // step 20, and it uses saveSlot.
        DisplayMetrics.setMode((byte) 15);
        saveRequested = true;
        saveSlot = (byte) slot;
        StringUtil.busy = false;
    }

    /**
     * The timer from setEffect counts down and a rectangle over the view is queued only on odd
     * values. For example setEffect(3, c) stores 6, which draws at 5, 3 and 1: three flashes over
     * six calls.
     */
    public static void tickEffect() {
        if (effectTimer == 0) {
            return;
        }
        effectTimer--;
        if (effectTimer % 2 == 0) {
            return;
        }
        SpriteBank.queueRect((byte) 1, viewport.cameraX, viewport.cameraY, viewport.viewWidth, viewport.viewHeight, true, 20, effectParam, 9000);
    }

    static void setEffect(int timer, int param) {
        // timer is doubled and then narrowed to a byte, so only timers up to 63 keep their value.
        effectTimer = (byte) (timer << 1);
        effectParam = param;
    }

    static int calcPercent(int a, int b, int c) {
        // Integer division comes before the offset is added. For example (250, 30, 5) gives 250 *
        // 30 / 100 + 5 = 80.
        return (a * b / 100) + c;
    }

    public final void updateWorld() {
        Flags.tick();
        // Events only run while encounters are on and StringUtil.busy is clear, so they freeze
        // while that flag is set.
        if (mapEvents != null && Flags.encountersOn && !StringUtil.busy) {
            // The distance checks below measure from the npc position shifted 8 right and 8 up.
            int playerX = npcs[currentNpc].posX + 8;
            int playerY = npcs[currentNpc].posY - 8;
            for (int i = 0; i < mapEvents.length; i++) {
                // Cooldown lasts 450 updates. After that the spawn values are restored and the
                // state becomes 1, and the switch below then runs state 1 in the same update, so
                // the event moves at once.
                if (mapEvents[i][3] == 4) {
                    eventTimers[i]++;
                    if (eventTimers[i] < 450) {
                        continue;
                    }
                    // respawn at the original position after the cooldown
                    mapEvents[i][0] = mapEvents[i][7];
                    mapEvents[i][1] = mapEvents[i][8];
                    mapEvents[i][2] = mapEvents[i][9];
                    mapEvents[i][3] = 1;
                }
                // States are 0 idle, 1 patrolling, 2 chasing, 3 caught and 4 cooling down. The
                // checks at 31 pixels mean "within 30 pixels on both axes".
                switch (mapEvents[i][3]) {
                    case 0:
                        if (Math.abs(mapEvents[i][0] - playerX) < 31 && Math.abs(mapEvents[i][1] - playerY) < 31) {
                            mapEvents[i][3] = 2;
                            // The chase starts with divisor 10, so the first chase step covers a
                            // tenth of the distance to the player.
                            mapEvents[i][6] = 10;
                        }
                        break;

                    case 1:
                        // Direction 0 moves right and 1 moves left. Directions 2 and 3 move down
                        // and up through dy.
                        int dx = mapEvents[i][2] != 0 ? mapEvents[i][2] != 1 ? 0 : -1 : 1;
                        int dy = mapEvents[i][2] != 2 ? mapEvents[i][2] != 3 ? 0 : -1 : 1;
                        mapEvents[i][0] += 4 * dx;
                        mapEvents[i][1] += 4 * dy;
                        // After 13 steps of 4 pixels the direction flips with ^1, swapping 0 with
                        // 1 or 2 with 3, so a walker paces 52 pixels each way. Its first leg is
                        // shorter because the counter starts at a random value.
                        mapEvents[i][4]++;
                        if (mapEvents[i][4] > 12) {
                            mapEvents[i][4] = 0;
                            mapEvents[i][2] ^= 1;
                        }
                        if (Math.abs(mapEvents[i][0] - playerX) < 31 && Math.abs(mapEvents[i][1] - playerY) < 31) {
                            mapEvents[i][3] = 2;
                            mapEvents[i][6] = 10;
                        }
                        break;

                    case 2:
                        if (Math.abs(mapEvents[i][0] - playerX) < 31 && Math.abs(mapEvents[i][1] - playerY) < 31) {
                            short x = mapEvents[i][0];
                            short y = mapEvents[i][1];
                            short speed = mapEvents[i][6];

                            // Each step covers the distance divided by the divisor, with
                            // truncation. At 40 pixels and divisor 10 the step is 4 pixels. The
                            // divisor drops by one per update down to 1, so the chase speeds up. A
                            // step that truncates to zero on both axes is replaced by (1, 1) so
                            // the event keeps moving.
                            short[] step = new short[]{(short) ((playerX - x) / speed), (short) ((playerY - y) / speed)};
                            if (step[0] == 0 && step[1] == 0) {
                                step[0] = 1;
                                step[1] = 1;
                            }
                            if (mapEvents[i][6] > 1) {
                                mapEvents[i][6]--;
                            }
                            mapEvents[i][0] += step[0];
                            mapEvents[i][1] += step[1];
                            // A catch needs the event within 4 pixels, display mode 7, and the
                            // player sprite with posX equal to destX and posY one below destY.
                            if (Math.abs(mapEvents[i][0] - playerX) < 5 && Math.abs(mapEvents[i][1] - playerY) < 5 && DisplayMetrics.mode == 7 && npcs[currentNpc].posX == npcs[currentNpc].destX && npcs[currentNpc].posY == (npcs[currentNpc].destY + 1)) {
                                mapEvents[i][3] = 3;
                                if (questDone) {
                                    questActive = true;
                                } else if (PaymentScreen.isAvailable(4)) { // 不遇敌 (4), once bought, leaves out the battle
                                    spawnIds = null;
                                    int enemyCount = 0;
                                    // A lone party member meets 1 or 2 enemies. A larger party
                                    // meets 2 or 3, drawn with repetition from the map's encounter
                                    // list.
                                    switch (partyIds.length) {
                                        case 1:
                                            enemyCount = randomRange(1, 2);
                                            break;

                                        default:
                                            enemyCount = randomRange(2, 3);
                                            break;
                                    }
                                    // Enemy ids are drawn with repetition. randomUpTo(length - 1)
                                    // covers every index of the map's encounter list.
                                    spawnIds = new short[enemyCount];
                                    for (int j = 0; j < spawnIds.length; j++) {
                                        spawnIds[j] = viewport.encounterIds[randomUpTo(viewport.encounterIds.length - 1)];
                                    }

                                    // Before the battle starts, the player sprite's next state is
                                    // set to -1 and the battle flags are reset. Then display mode
                                    // 23 is entered and sound 5 is played.
                                    npcs[currentNpc].setNextState(-1);
                                    BattleScreen.canEscape = true; // 可撤退
                                    BattleScreen.suspended = false;
                                    BattleScreen.pendingKey = -1;
                                    BattleScreen.battleOver = false;
                                    DisplayMetrics.setMode((byte) 23);
                                    Sound.play(5, -1);
                                }
                            }
                        } else {
                            // Losing the player sends the event to state 0, where it stands still
                            // until the player comes within 30 pixels again, even if it had been
                            // patrolling.
                            mapEvents[i][3] = 0;
                        }
                        break;

                    case 3:
                        // A caught event stays in state 3 for a single update, then enters
                        // cooldown with its timer reset.
                        mapEvents[i][3] = 4;
                        eventTimers[i] = 0;
                        break;

                    case 4:
                        break;
                }
                // The animation frame cycles 0, 1, 2 on every update, in every state.
                mapEvents[i][5]++;
                if (mapEvents[i][5] >= 3) {
                    mapEvents[i][5] = 0;
                }
            }
        }
        // The reward lasts seven updates. The effect above the player is queued on the first, and
        // 10 gold is added after the seventh.
        if (questActive) {
            questTimer++;
            if (questTimer > 6) {
                gold += 10;

                questTimer = 0;
                questActive = false;
            } else if (questTimer == 1) {
                Effects.enqueue(npcs[currentNpc].posX + 12, npcs[currentNpc].posY - 20, 50, 0, 9999);
            }
        }
        updateOtherNpcs();
        // The camera is centred half a tile right of and above the player's draw position, unless
        // cameraFixed keeps the last values.
        if (!cameraFixed) {
            cameraX = npcs[currentNpc].drawX + viewport.tileWidth / 2;
            cameraY = npcs[currentNpc].drawY - viewport.tileWidth / 2;
        }
        viewport.followTarget(cameraX, cameraY);
        // The shake runs after followTarget, so its offset is applied to the camera position just
        // set.
        updateShake();
        // The readiness threshold is forced back to 90 on every world update. anyFighterReady
        // compares against it.
        Fighter.readyThreshold = 90;
    }

    static void showDialog(String title, String[] lines, boolean skippable) {
        DisplayMetrics.dialogTitle = title;
        DisplayMetrics.dialogLines = lines;
        // lines must hold at least one string. When the first one equals the special marker, the
        // dialog shows only that marker.
        if (lines[0].equals("等级奖励")) {
            DisplayMetrics.dialogLines = new String[]{"等级奖励"};
        }
        DisplayMetrics.dialogIndex = 0;
        DisplayMetrics.setMode((byte) 50);
        DisplayMetrics.dialogSkippable = skippable;
    }

    public static void showMessage(String text) {
        // Unlike the other helpers, this one sets mode 63 directly instead of calling
        // DisplayMetrics.setMode.
        DisplayMetrics.messageIndex = 0;
        DisplayMetrics.mode = 63;
        DisplayMetrics.messageText = text;
    }

    public static void updateShake() {
        if (shakeTimer == 0) {
            return;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // The camera moves down 2 pixels on even ticks and up 2 on odd ticks.
        viewport.cameraY = (DisplayMetrics.tick % 2 == 0) ? viewport.cameraY + shakeStep : viewport.cameraY - shakeStep;
    }

    public static int randomUpTo(int max) {
        // Returns 0 to max inclusive. For example randomUpTo(2) gives 0, 1 or 2.
        return Math.abs(rand.nextInt()) % (max + 1);
    }

    public static int randomRange(int a, int b) {
        // Equal bounds return at once without drawing a number. Reversed bounds are swapped, so
        // randomRange(3, 1) gives 1, 2 or 3.
        if (a == b) {
            return a;
        }
        if (a > b) {
            int tmp = a;
            a = b;
            b = tmp;
        }
        return Math.abs(rand.nextInt()) % (b - a + 1) + a;
    }

    public final boolean handleState() {
        // Only steps 1, 10, 15, 20, 25, 30, 35 and 40 do work, and the other values just advance.
        // This spreads the load over many calls. Once step 40 is reached, every call returns
        // Flags.update() without advancing.
        switch (stepCount) {
            case 1:
                shakeTimer = 0;
                // Step 1 tears down the previous map. Both release calls get an empty keep-list,
                // so every image and sheet is released, and then npcs, battle, viewport, flags and
                // effects are cleared.
                npcs = null;
                SpriteBank.releaseImagesExcept(new int[0]);
                SpriteBank.releaseSheetsExcept(new int[0]);
                spawnIds = null;
                scene.clear();
                viewport.releaseData();
                Flags.reset();
                Effects.entries.removeAllElements();
                Runtime.getRuntime().gc();
                break;

            case 10:
                // Step 10 restores the default camera, battle flags and player index before the
                // level is loaded.
                paused = false;
                viewport.setCamera(0, 0);
                sceneIndex = 0;
                cameraFixed = false;
                BattleScreen.suspended = false;
                viewport.scrollSpeed = 10;
                BattleScreen.canEscape = true;
                DisplayMetrics.tick = 0;
                currentNpc = 0;
                mapLoaded = false;
                BattleScreen.battleOver = false;
                inBattle = true;
                Runtime.getRuntime().gc();
                break;

            case 15:
                Runtime.getRuntime().gc();
                break;

            case 20:
                // A pending save is written once and the request is then cleared. A failed write
                // is only printed.
                if (saveRequested) {
                    try {
                        Flags.writeSlot(saveSlot);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    saveRequested = false;
                }
                Runtime.getRuntime().gc();
                break;

            case 25:
                // The three fighters are refreshed, then the stored target is put back onto the
                // current npc.
                updateFighters();
                applyPendingTarget();
                Runtime.getRuntime().gc();
                break;

            case 30:
                // The level data is loaded and the track for viewport.stage is played.
                viewport.loadLevel();
                Sound.play(viewport.stage, -1);
                Runtime.getRuntime().gc();
                break;

            case 35:
                if (viewport.baseName.equals(eventsBase)) {
                    // A reload of the same map, after a battle, keeps its events, so the one met
                    // stays in its cooldown instead of catching the player again at once.
                    saveRequested = false;
                    break;
                }
                // The map name is recorded before the file is read, so a map without an event file
                // is not looked up again on a reload of the same map.
                eventsBase = viewport.baseName;
                mapEvents = null;
                // Each raw row needs at least four entries: index 1 is x, index 2 is y, and index
                // 3 is a direction, or -1 for an event that waits in place.
                short[][] rawEvents = readShortTable("/data/b" + viewport.baseName + ".bin");
                if (rawEvents != null) {
                    mapEvents = new short[rawEvents.length][10];
                    for (int i = 0; i < mapEvents.length; i++) {
                        mapEvents[i][0] = rawEvents[i][1];
                        mapEvents[i][1] = rawEvents[i][2];
                        if (rawEvents[i][3] == -1) {
                            mapEvents[i][2] = 0;
                            mapEvents[i][3] = 0;
                        } else {
                            mapEvents[i][2] = rawEvents[i][3];
                            mapEvents[i][3] = 1;
                            // A random patrol counter from 0 to 12 staggers the turns of walkers
                            // loaded together.
                            mapEvents[i][4] = (short) randomUpTo(12);
                            // Raw directions are mapped to movement codes: raw 0 becomes 3 (up),
                            // raw 1 becomes 0 (right), raw 3 becomes 1 (left), and raw 2 stays 2
                            // (down).
                            switch (mapEvents[i][2]) {
                                case 0:
                                    mapEvents[i][2] = 3;
                                    break;

                                case 1:
                                    mapEvents[i][2] = 0;
                                    break;

                                case 3:
                                    mapEvents[i][2] = 1;
                                    break;
                            }
                        }
                        // The starting position and direction are copied into slots 7 to 9, so the
                        // cooldown in updateWorld can restore them.
                        mapEvents[i][7] = mapEvents[i][0];
                        mapEvents[i][8] = mapEvents[i][1];
                        mapEvents[i][9] = mapEvents[i][2];
                        mapEvents[i][5] = (short) randomUpTo(2);
                    }
                }
                // Clearing this here means a save request made before the map was loaded does not
                // carry past it.
                saveRequested = false;
                break;

            case 40:
                return Flags.update();

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            default:
                break;
        }
        stepCount++;
        return false;
    }

    public static void resetGame() {
        // Puts every piece of new-game state back to its default. fighters must already hold three
        // Fighter objects from initFighters.
        targetX = -1;
        targetY = -1;
        targetFacing = -1;
        saveSlot = 0;
        paused = false;
        questDone = false;
        slotData = new byte[48][3];
        equipBag = new Vector();
        bagItems = new Vector();
        itemBag = new Vector();
        slotCount = 48;
        // 300 zeroed flag bytes. Gold restarts at 0 here, not at the field's initial 200.
        Flags.values = new byte[300];
        gold = 0;
        flagsA = null;
        flagsB = null;
        partyIds = new byte[]{0};
        currentNpc = partyIds[0];
        BattleScreen.battleOver = false;
        for (int i = 0; i < partyIds.length; i++) {
            fighters[partyIds[i]].readiness = 1;
        }
        // Each fighter is refreshed, has its worn pieces and learnt skills cleared, and gets hp
        // and mp set to their maxima.
        for (int i = 0; i < 3; i++) {
            fighters[i].readiness = 1;
            fighters[i].refresh();
            fighters[i].turnMeter = 0;
            fighters[i].wornPieces = new byte[3][4];
            fighters[i].hp = fighters[i].maxHp;
            fighters[i].mp = fighters[i].maxMp;
            fighters[i].learnedSkills = null;
        }
        DisplayMetrics.slot = 2;
    }

    public static int getBagCount(int id) {
        // Both lookups return the count of the first entry with the id, or 0 when the bag is
        // missing or has no match.
        if (bagItems == null) {
            return 0;
        }
        for (int i = 0; i < bagItems.size(); i++) {
            byte[] item = (byte[]) bagItems.elementAt(i);
            if (item[2] == id) {
                return item[0];
            }
        }
        return 0;
    }

    public static int getItemCount(int id) {
        if (itemBag == null) {
            return 0;
        }
        for (int i = 0; i < itemBag.size(); i++) {
            byte[] item = (byte[]) itemBag.elementAt(i);
            if (item[2] == id) {
                return item[0];
            }
        }
        return 0;
    }

    public static int getEquipCount(int id) {
        if (equipBag == null) {
            return 0;
        }
        for (int i = 0; i < equipBag.size(); i++) {
            byte[] equip = (byte[]) equipBag.elementAt(i);
            if (equip[2] == id) {
                return equip[0];
            }
        }
        // When the id is not in the bag, the loop returns the first cell of fighter 0's worn pieces
        // on its first pass. It falls through to 0 only when there are no rows.
        for (int i = 0; i < fighters[0].wornPieces.length; i++) {
            return fighters[0].wornPieces[0][0];
        }
        return 0;
    }

    public static int getEquipStat() {
        // Returns index 3 of the first equipment entry where it is non-zero. Otherwise the loop
        // below returns index 3 of fighter 0's first worn piece on its first pass.
        if (equipBag == null) {
            return 0;
        }
        for (int i = 0; i < equipBag.size(); i++) {
            byte[] equip = (byte[]) equipBag.elementAt(i);
            if (equip[3] != 0) {
                return equip[3];
            }
        }
        for (int i = 0; i < fighters[0].wornPieces.length; i++) {
            return fighters[0].wornPieces[0][3];
        }
        return 0;
    }

    /**
     * Both material counts must reach their prices. The item ids come from materialIds and the
     * required amounts from materialAmounts, for the same fighter index.
     */
    public static boolean canAffordFighter(int fighterIndex) {
        byte materialA = GameDataTables.materialIds[fighterIndex][0];
        byte materialB = GameDataTables.materialIds[fighterIndex][1];
        return getItemCount(materialA) >= GameDataTables.materialAmounts[fighterIndex][0]
                && getItemCount(materialB) >= GameDataTables.materialAmounts[fighterIndex][1];
    }


    public static void drawArc(int x, int y, int w, int h, int depth, int offset) {
        // The ellipse is centred on (x, y), and the whole 0 to 360 degree arc is filled.
        SpriteBank.queueArc((byte) 2, x - (w / 2), y - (h / 2), w, h, 0, 360, true, 20, depth, offset);
    }

    static void updateFighters() {
        for (int i = 0; i < 3; i++) {
            fighters[i].refresh();
        }
    }

    public static short calcLevelExp(int level) {
        // level squared plus 5 times level plus 5, so level 10 needs 100 + 50 + 5 = 155. The
        // result fits in a short up to level 178.
        return (short) (level * level + level * 5 + 5);
    }

    public final void enterBattle() {
        // The player's position, facing and visibility are stored first, so that
        // applyPendingTarget can later put the sprite back where the battle began.
        setPendingTarget(npcs[currentNpc].posX, npcs[currentNpc].posY, npcs[currentNpc].curDir, npcs[currentNpc].visible);
        SpriteBank.releaseImagesExcept(new int[0]);
        // The camera is reset to the origin before the battle is set up with the party and the
        // spawned ids.
        GameMap.setCamera(0, 0);
        scene.startBattle(partyIds, spawnIds);
        BattleScreen.phaseTick = 0;
        BattleScreen.cursor = 0;
        scene.setState((byte) -1);
    }

    public static void removeAt(int index, Vector vec) {
        // An index at or past the end is ignored rather than removed.
        if (index < vec.size()) {
            vec.removeElementAt(index);
        }
    }

    public static void addIfNonZero(byte[] entry, Vector vec) {
        if (entry[0] == 0) {
            return;
        }
        vec.addElement(entry);
    }

    public static void mergeIntoBag(byte[] entry, Vector vec) {
        // Entries with a count of 0 are dropped. A new id stores the given array itself, so
        // callers must not reuse it afterwards.
        if (entry[0] == 0) {
            return;
        }
        if (vec.size() == 0) {
            vec.addElement(entry);
            return;
        }
        boolean merged = false;
		for (int i = 0; i < vec.size(); i++) {
            byte[] existing = (byte[]) vec.elementAt(i);
            if (entry[2] != existing[2]) {
                continue;
            }
            // Counts of the same id add up and are capped at 99. For example 95 plus 10 leaves 99.
            existing[0] = (byte) Math.min(existing[0] + entry[0], 99);
            existing[2] = entry[2];
            merged = true;
            break;
        }

        if (!merged) {
            vec.addElement(entry);
        }
    }

    public static void addToEquipBag(byte[] entry) {
        // Only entries with a count of exactly 1 are accepted, and they are never merged.
        if (entry[0] != 1) {
            return;
        }
        equipBag.addElement(entry);
    }

    /**
     * The outer array is new, but the rows, including the appended one, are the same arrays as the
     * input, not copies.
     */
    public static byte[][] appendRow(byte[][] arr, byte[] row) {
        byte[][] result;
        if (arr == null) {
            result = new byte[1][row.length];
            result[0] = row;
            return result;
        }
    	result = new byte[arr.length + 1][row.length];
        for (int i = 0; i < result.length; i++) {
            if (i < arr.length) {
                result[i] = arr[i];
            } else {
                result[i] = row;
            }
        }
        return result;
    }

    /**
     * A null array starts a one-element array. Otherwise a new array one longer is filled with the
     * old values and then b.
     */
    public static byte[] appendByte(byte[] arr, byte b) {
        byte[] result;
        if (arr == null) {
            result = new byte[1];
            result[0] = b;
            return result;
        }
    	result = new byte[arr.length + 1];
        for (int i = 0; i < result.length; i++) {
            if (i < arr.length) {
                result[i] = arr[i];
            } else {
                result[i] = b;
            }
        }
        return result;
    }

    public final void consumeFromBag(int index, int count, byte nextState, boolean allowEmpty, Vector vec) {
        byte[] entry = (byte[]) vec.elementAt(index);
        // The count is reduced and the entry is removed once it reaches 0 or below. For bagItems
        // the cursor reset and mode change only happen on removal. For equipBag they happen on
        // every call when allowEmpty is set.
        entry[0] -= count;
        if (entry[0] <= 0) {
            removeAt(index, vec);
            if (allowEmpty && vec == bagItems) {
                display.bagIndex = 0;
                DisplayMetrics.setMode(nextState);
            }
        }
        if (allowEmpty && vec == equipBag) {
            display.pieceIndex = 0;
            DisplayMetrics.setMode(nextState);
        }
    }

    public final void removeFromBag(int index, byte dialogSize, boolean allowEmpty, Vector vec) {
        // Only the entry at index is removed. The other arguments play no part.
        removeAt(index, vec);
    }

    public static void buildDrops(boolean canRetreat, boolean helpShown) {
        // Each queued drop's single byte becomes one enemy id, and the queue is then emptied.
        byte count = (byte) pendingDrops.size();
        spawnIds = new short[count];
        for (int i = 0; i < count; i++) {
            byte[] entry = (byte[]) pendingDrops.elementAt(i);
            spawnIds[i] = entry[0];
        }
        pendingDrops.removeAllElements();
        // Escape is allowed only when canRetreat is false, and helpShown is copied into
        // BattleScreen.suspended before mode 23 starts the battle.
        BattleScreen.canEscape = !canRetreat;
        BattleScreen.suspended = helpShown;
        DisplayMetrics.setMode((byte) 23);
    }

    public final void initFighters() {
        // Builds three fighters with indexes 0 to 2. This must run before resetGame, which writes
        // to all three.
        fighters = new Fighter[3];
        for (int i = 0; i < 3; i++) {
            fighters[i] = new Fighter(this);
            fighters[i].setIndex((short) i);
        }
    }

    static void fillScreen(int color, int depth) {
        // The rectangle covers the view plus 20 pixels above and below, at the given depth.
        SpriteBank.queueRect((byte) 1, viewport.cameraX, viewport.cameraY - 20, viewport.viewWidth, viewport.viewHeight + 40, true, 20, color, depth);
    }

    public final void drawStage(int stage, int colorParam) {
        // Each call is one frame of the script for this stage. drawFx queues an effect only on the
        // call whose frame equals its first argument. A stage with no case leaves frameLimit as it
        // was, and right after a finished script that is 0, so the next increment ends at once and
        // the turn advances.
        switch (stage) {
            case 1:
                frameLimit = 75;
                fillScreen(0, 20);
                // In stage 1 the shake is set on the first call, where frame is 0. Stages 5, 14,
                // 17 and 23 set it on the second call instead.
                if (frame == 0) {
                    shakeTimer = 70;
                }
                drawFx(5, viewport.viewWidth / 2 - 40, viewport.viewHeight / 2 - 25, 6, 1, 320);
                drawFx(15, viewport.viewWidth / 2 - 40, viewport.viewHeight / 2 + 10, 6, 1, 320);
                drawFx(25, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 25, 6, 1, 320);
                drawFx(25, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 + 30, 6, 1, 320);
                drawFx(35, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 + 10, 6, 1, 320);
                drawFx(45, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 + 40, 6, 1, 320);
                break;

            case 2:
                frameLimit = 30;
                if (frame >= 1) {
                    fillScreen(0, 20);
                }
                drawFx(0, viewport.viewWidth / 2 - 12, viewport.viewHeight / 2 - 20, 12, 1, 320);
                // Extra bursts appear by frame remainder. For example frame 13 gives 13 % 8 = 5
                // and queues the burst at the upper row.
                if (frame % 8 == 5 && frame > 2) {
                    drawFx(frame, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 20 - 14, 24, 1, 320);
                }
                if (frame % 6 == 3 && frame > 2) {
                    drawFx(frame, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 20, 24, 1, 320);
                }
                if (frame % 5 == 1 && frame > 2) {
                    drawFx(frame, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 20 + 19, 24, 1, 320);
                }
                if (frame % 6 == 1 && frame > 3) {
                    drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 - 20 + 30, 24, 1, 320);
                    drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 - 20 - 30, 24, 1, 320);
                }
                if (frame % 5 == 1 && frame > 5) {
                    drawFx(frame, viewport.viewWidth / 2 - 70, viewport.viewHeight / 2 - 20 + 45, 24, 1, 320);
                    drawFx(frame, viewport.viewWidth / 2 - 70, viewport.viewHeight / 2 - 20 - 45, 24, 1, 320);
                }
                if (frame % 5 == 2 && frame > 7) {
                    drawFx(frame, viewport.viewWidth / 2 - 80, viewport.viewHeight / 2 - 20 + 70, 24, 1, 320);
                }
                break;

            case 3:
                frameLimit = 100;
                if (frame >= 1) {
                    // The fill alternates every two frames between 0 and 0x00ffffff, because frame
                    // % 4 < 2 selects the first.
                    fillScreen(frame % 4 < 2 ? 0 : 0x00ffffff, 20);
                }
                if (frame == 1) {
                    shakeTimer = 99;
                }
                if (frame < 60) {
                    if (frame % 4 == 1) {
                        // Each column rises 20 pixels every four frames. At frame 9, frame / 4 is
                        // 2, so y is the view centre plus 100 minus 40.
                        drawFx(frame, viewport.viewWidth / 2 - 30, viewport.viewHeight / 2 + 100 - (frame / 4) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 50 - (frame / 4) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 50 - (frame / 4) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 + 60, viewport.viewHeight / 2 + 100 - (frame / 4) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 150 - (frame / 4) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 150 - (frame / 4) * 20, 28, 1, 330);
                    }
                }
                if (frame >= 50) {
                    if (frame % 4 == 0) {
                        // From frame 50 a second set of columns starts lower by subtracting 12
                        // from frame / 4. At frame 52 that gives 13 - 12 = 1, so these effects sit
                        // only 20 pixels above their base.
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 150 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 150 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 100 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 30, viewport.viewHeight / 2 + 50 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 60, viewport.viewHeight / 2 + 50 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 + 0, viewport.viewHeight / 2 + 100 - (frame / 4 - 12) * 20, 28, 1, 330);
                    }
                }
                // The type-31 bursts climb 40 pixels per four frames, in three 40-frame bands that
                // each reset the height with their own offset.
                if (frame < 40) {
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 120 - (frame / 4) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 50 - (frame / 4) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 60, viewport.viewHeight / 2 + 30 - (frame / 4) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 + 30, viewport.viewHeight / 2 + 80 - (frame / 4) * 40, 31, 1, 330);
                    }
                } else if ((frame >= 40) && (frame < 80)) {
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 120 - (frame / 4 - 10) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 30 - (frame / 4 - 10) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 30, viewport.viewHeight / 2 - 50 - (frame / 4 - 10) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 + 60, viewport.viewHeight / 2 + 60 - (frame / 4 - 10) * 40, 31, 1, 330);
                    }
                } else {
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2, viewport.viewHeight / 2 + 120 - (frame / 4 - 20) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 60, viewport.viewHeight / 2 + 25 - (frame / 4 - 20) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2, viewport.viewHeight / 2 - 45 - (frame / 4 - 20) * 40, 31, 1, 330);
                    }
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 + 30, viewport.viewHeight / 2 + 70 - (frame / 4 - 20) * 40, 31, 1, 330);
                    }
                }
                // The type-32 bursts climb 60 pixels per four frames, rebased every 24 frames by
                // subtracting 6, 12 or 18 from frame / 4.
                if (frame < 24) {
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 25 - (frame / 4) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 40 - (frame / 4) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 75 - (frame / 4) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 60 - (frame / 4) * 60, 32, 1, 330);
                    }
                } else if ((frame >= 24) && (frame < 48)) {
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 30 - (frame / 4 - 6) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 40 - (frame / 4 - 6) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 75 - (frame / 4 - 6) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2, viewport.viewHeight / 2 + 80 - (frame / 4 - 6) * 60, 32, 1, 330);
                    }
                } else if ((frame >= 48) && (frame < 72)) {
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 30 - (frame / 4 - 12) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 40 - (frame / 4 - 12) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 0, viewport.viewHeight / 2 + 75 - (frame / 4 - 12) * 60, 32, 1, 330);
                    }
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 80 - (frame / 4 - 12) * 60, 32, 1, 330);
                    }
                } else {
                    if (frame % 4 == 3) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 30 - (frame / 4 - 18) * 60, 31, 1, 330);
                    }
                    if (frame % 4 == 2) {
                        drawFx(frame, viewport.viewWidth / 2, viewport.viewHeight / 2 + 40 - (frame / 4 - 18) * 60, 31, 1, 330);
                    }
                    if (frame % 4 == 0) {
                        drawFx(frame, viewport.viewWidth / 2 - 90, viewport.viewHeight / 2 + 75 - (frame / 4 - 18) * 60, 31, 1, 330);
                    }
                    if (frame % 4 == 1) {
                        drawFx(frame, viewport.viewWidth / 2 + 90, viewport.viewHeight / 2 + 80 - (frame / 4 - 18) * 60, 31, 1, 330);
                    }
                }
                break;

            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 30:
            default:
                break;

            case 5:
                frameLimit = 75;
                if (frame == 1) {
                    shakeTimer = 65;
                }
                drawFx(3, viewport.viewWidth - 150, 120, 22, 1, 320);
                drawFx(10, viewport.viewWidth - 150, 120, 23, 1, 320);
                drawFx(40, viewport.viewWidth - 150, 120, 22, 1, 320);
                drawFx(50, viewport.viewWidth - 150, 120, 22, 1, 320);
                drawFx(1, viewport.viewWidth - 150, 150, 23, 1, 320);
                drawFx(20, viewport.viewWidth - 150, 150, 22, 1, 320);
                drawFx(30, viewport.viewWidth - 150, 150, 23, 1, 320);
                drawFx(15, viewport.viewWidth - 150, 180, 22, 1, 320);
                drawFx(45, viewport.viewWidth - 150, 180, 22, 1, 320);
                drawFx(2, viewport.viewWidth - 150, 220, 23, 1, 320);
                drawFx(22, viewport.viewWidth - 150, 220, 22, 1, 320);
                drawFx(50, viewport.viewWidth - 150, 220, 23, 1, 320);
                break;

            case 8:
                frameLimit = 35;
                fillScreen(0, 20);
                if (frame == 0) {
                    shakeTimer = 30;
                }
                drawFx(5, viewport.viewWidth / 2, viewport.viewHeight / 2 - 5, 5, 1, 320);
                drawFx(8, viewport.viewWidth / 2, viewport.viewHeight / 2 - 5, 6, 1, 320);
                drawFx(8, viewport.viewWidth / 2, viewport.viewHeight / 2 - 5, 6, 1, 320);
                drawFx(8, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2 - 5, 6, 1, 320);
                drawFx(8, viewport.viewWidth / 2 + 100, viewport.viewHeight / 2 - 5, 6, 1, 320);
                drawFx(14, viewport.viewWidth / 2, viewport.viewHeight / 2 - 5, 6, 1, 320);
                drawFx(14, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2 - 50, 6, 1, 320);
                drawFx(14, viewport.viewWidth / 2 + 100, viewport.viewHeight / 2 - 10, 6, 1, 320);
                drawFx(14, viewport.viewWidth / 2, viewport.viewHeight / 2 - 15, 6, 1, 320);
                break;

            case 14:
                if (frame == 1) {
                    shakeTimer = 6;
                }
                frameLimit = 20;
                drawFx(1, viewport.viewWidth / 2, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(1, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(1, viewport.viewWidth / 2, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(1, viewport.viewWidth / 2 + 100, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(1, viewport.viewWidth / 2 + 50, viewport.viewHeight / 5, 4, 0, 320);

                drawFx(5, viewport.viewWidth / 2, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(5, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(5, viewport.viewWidth / 2, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(5, viewport.viewWidth / 2 + 100, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(5, viewport.viewWidth / 2 + 50, viewport.viewHeight / 5, 4, 0, 320);

                drawFx(5, viewport.viewWidth / 2, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(5, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2, 4, 0, 320);
                drawFx(9, viewport.viewWidth / 2, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(9, viewport.viewWidth / 2 + 100, viewport.viewHeight / 5, 4, 0, 320);
                drawFx(9, viewport.viewWidth / 2 + 50, viewport.viewHeight / 5, 4, 0, 320);
                break;

            case 17:
                if (frame == 1) {
                    shakeTimer = 35;
                }
                frameLimit = 30;
                drawFx(0, viewport.viewWidth - 60, viewport.viewHeight / 2, 57, 0, 320);
                drawFx(4, viewport.viewWidth - 60 + 20, viewport.viewHeight / 2 - 20, 57, 0, 320);
                drawFx(8, viewport.viewWidth - 60 + 40, viewport.viewHeight / 2 + 20, 57, 0, 320);
                drawFx(12, viewport.viewWidth - 60 + 20, viewport.viewHeight / 2, 57, 0, 320);
                drawFx(14, viewport.viewWidth - 60 + 60, viewport.viewHeight / 2 + 50, 57, 0, 320);
                drawFx(16, viewport.viewWidth - 60, viewport.viewHeight / 2, 57, 0, 320);
                drawFx(20, viewport.viewWidth - 60 + 60, viewport.viewHeight / 2, 57, 0, 320);
                drawFx(24, viewport.viewWidth - 60, viewport.viewHeight / 2 + 20, 57, 0, 320);
                drawFx(28, viewport.viewWidth - 60 + 50, viewport.viewHeight / 2 + 40, 57, 0, 320);
                break;

            case 23:
                if (frame == 1) {
                    shakeTimer = 29;
                }
                fillScreen(0, 20);
                frameLimit = 30;
                // colorParam is passed as drawFx's flip argument, so the caller chooses it for all
                // six effects of this stage.
                drawFx(1, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 50, 29, colorParam, 320);
                drawFx(6, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2 - 30, 29, colorParam, 320);
                drawFx(12, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 + 30, 29, colorParam, 320);
                drawFx(20, viewport.viewWidth / 2 + 50, viewport.viewHeight / 2 + 30, 29, colorParam, 320);
                drawFx(5, viewport.viewWidth / 2, viewport.viewHeight / 2, 29, colorParam, 320);

                drawFx(15, viewport.viewWidth / 2, viewport.viewHeight / 2, 29, colorParam, 320);
                break;
        }

        // frame advances once per call. When it reaches frameLimit, both counters are zeroed and
        // BattleScreen.phaseTick advances.
        frame++;
        if (frame >= frameLimit) {
            frameLimit = 0;
            frame = 0;
            advanceTurn();
        }
    }

    public final void drawFighterFx(int stage, Fighter[] targets) {
        // frame advances once per call, not once per target, so all targets play the same script
        // in step. The effect depth is the target's y plus about 31.
        for (int i = 0; i < targets.length; i++) {
            switch (stage) {
                case 4:
                    frameLimit = 16;
                    drawFx(1, targets[i].posX - 30, targets[i].posY, 14, 0, targets[i].posY + 30 + 1);
                    break;

                case 6:
                    frameLimit = 27;
                    drawFx(1, targets[i].posX, targets[i].posY - 30, 33, 0, targets[i].posY + 30 + 1);
                    drawFx(14, targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 30 + 1);
                    break;

                case 7:
                    frameLimit = 27;
                    drawFx(1, targets[i].posX, targets[i].posY - 30, 33, 0, targets[i].posY + 30 + 1);
                    drawFx(14, targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 30 + 1);
                    break;

                case 9:
                    frameLimit = 12;
                    if (frame == 5) {
                        shakeTimer = 5;
                    }
                    drawFx(1, targets[i].posX, targets[i].posY - 90, 45, 0, targets[i].posY + 30 + 1);
                    break;

                case 10:
                    frameLimit = 14;
                    drawFx(1, targets[i].posX, targets[i].posY, 47, 0, targets[i].posY + 30 + 1);
                    break;

                case 11:
                    frameLimit = 30;
                    // The two layers of this effect use depths 29 and 31 past the target's y, so
                    // the type-48 layer is queued with the smaller depth.
                    drawFx(11, targets[i].posX - 10, targets[i].posY, 48, 0, targets[i].posY + 29);
                    drawFx(11, targets[i].posX - 10, targets[i].posY, 49, 0, targets[i].posY + 30 + 1);
                    break;

                case 12:
                    frameLimit = 21;
                    drawFx(1, targets[i].posX - 30, targets[i].posY, 52, 0, targets[i].posY + 30 + 1);
                    drawFx(14, targets[i].posX, targets[i].posY - 10, 53, 0, targets[i].posY + 30 + 2);
                    break;

                case 13:
                    // This stage draws at the view centre instead of on a target, so each target
                    // in the list queues the same three effects.
                    frameLimit = 37;
                    if (frame >= 1) {
                        fillScreen(0, 20);
                    }
                    drawFx(3, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 + 50, 28, 1, 330);
                    drawFx(3, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2, 28, 1, 330);
                    drawFx(3, viewport.viewWidth / 2 - 50, viewport.viewHeight / 2 - 50, 28, 1, 330);
                    break;

                case 15:
                    frameLimit = 6;
                    drawFx(0, targets[i].posX, targets[i].posY, 55, 0, targets[i].posY + 30 + 1);
                    break;

                case 16:
                    if (frame == 1) {
                        shakeTimer = 3;
                    }
                    frameLimit = 11;
                    drawFx(0, targets[i].posX - 5, targets[i].posY, 56, 0, targets[i].posY + 30 + 1);
                    drawFx(3, targets[i].posX + 12, targets[i].posY, 56, 0, targets[i].posY + 30 + 1);
                    drawFx(6, targets[i].posX + 12, targets[i].posY + 3, 56, 0, targets[i].posY + 30 + 1);
                    break;

                case 18:
                    frameLimit = 20;
                    drawFx(2, targets[i].posX - 20, targets[i].posY, 40, 0, targets[i].posY + 30 + 1);
                    break;

                case 19:
                    frameLimit = 12;
                    drawFx(0, targets[i].posX + 50, targets[i].posY - 15, 39, 0, targets[i].posY + 30 + 1);
                    break;

                case 20:
                    frameLimit = 8;
                    drawFx(0, targets[i].posX, targets[i].posY - 15, 59, 0, targets[i].posY + 30 + 1);
                    break;

                case 21:
                    frameLimit = 5;
                    drawFx(0, targets[i].posX, targets[i].posY, 60, 0, targets[i].posY + 30 + 1);
                    break;

                case 22:
                    frameLimit = 12;
                    drawFx(0, targets[i].posX, targets[i].posY - 50, 3, 1, targets[i].posY + 30 + 1);
                    break;

                case 24:
                    frameLimit = 10;
                    drawFx(0, targets[i].posX, targets[i].posY, 2, 1, targets[i].posY + 30 + 1);
                    break;

                case 25:
                    frameLimit = 18;
                    drawFx(2, targets[i].posX - 20, targets[i].posY, 38, 0, targets[i].posY + 30 + 1);
                    break;

                case 30:
                    // A black band is queued just above the view, from y -500 to 0, and stays in
                    // place while the camera climbs into it.
                    SpriteBank.queueRect((byte) 1, 0, -500, viewport.viewWidth, 500, true, 20, 0x000000, 20);
                    frameLimit = 80;
                    if (frame > 8) {
                        fillScreen(0, 20);
                    }
                    // The camera climbs to -400 over frames 10 to 15, holds there, and returns to
                    // 0 over frames 55 to 64.
                    switch (frame) {
                        case 10:
                            viewport.setCamera(0, -5);
                            break;
                        case 11:
                            viewport.setCamera(0, -12);
                            break;
                        case 12:
                            viewport.setCamera(0, -32);
                            break;
                        case 13:
                            viewport.setCamera(0, -62);
                            break;
                        case 14:
                            viewport.setCamera(0, -102);
                            break;
                        case 15:
                            viewport.setCamera(0, -400);
                            break;

                        case 55:
                            viewport.setCamera(0, -350);
                            break;
                        case 56:
                            viewport.setCamera(0, -300);
                            break;
                        case 57:
                            viewport.setCamera(0, -250);
                            break;
                        case 58:
                            viewport.setCamera(0, -200);
                            break;
                        case 59:
                            viewport.setCamera(0, -150);
                            break;
                        case 60:
                            viewport.setCamera(0, -100);
                            break;

                        case 61:
                            viewport.setCamera(0, -50);
                            break;
                        case 62:
                            viewport.setCamera(0, -30);
                            break;
                        case 63:
                            viewport.setCamera(0, -20);
                            break;
                        case 64:
                            viewport.setCamera(0, 0);
                            break;
                    }
                    // Frames 21 to 29 add 10 each, so the two image-239 layers slide down 90
                    // pixels. The offset goes back to 0 after frame 68.
                    if (frame > 20 && frame < 30) {
                        scrollOffset += 10;
                    }
                    if (frame > 20) {
                        SpriteBank.queueImage(239, 10, -460 + scrollOffset, 20, (byte) 1, 320);
                        SpriteBank.queueImage(239, 120, -460 + scrollOffset, 20, (byte) 0, 320);
                    }
                    drawFx(15, 120, -280, 47, 0, 320);
                    drawFx(30, 120, -270, 48, 0, 320);

                    drawFx(34, 120, -270, 50, 0, 320);
                    drawFx(38, 120, -270, 50, 0, 320);
                    drawFx(42, 120, -270, 50, 0, 320);
                    drawFx(46, 120, -270, 50, 0, 320);

                    drawFx(50, 120, -260, 49, 0, 320);
                    drawFx(55, 120, -160, 49, 0, 320);

                    // Only the final effect of the script, at frame 68, is placed on the target.
                    // The rest use fixed positions in the raised view.
                    drawFx(68, targets[i].posX, targets[i].posY - 60, 5, 1, targets[i].posY + 30 + 1);
                    if (frame > 68) {
                        scrollOffset = 0;
                    }
                    break;
        }
        }
        frame++;
        if (frame >= frameLimit) {
            frameLimit = 0;
            frame = 0;
            advanceTurn();
        }
    }

    private void drawFx(int at, int x, int y, int type, int flip, int depth) {
        // Any other frame is ignored, so each drawFx call fires exactly once, on its own frame,
        // within a script.
        if (frame != at) {
            return;
        }
        Effects.enqueue(x, y, type, flip, depth);
    }

    public final void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            // Each particle moves by its velocity. It is respawned when it leaves the view by more
            // than 10 pixels to either side or above.
            particles[i][0] += particles[i][3];
            particles[i][1] += particles[i][4];
            if (particles[i][0] > viewport.cameraX - 10
                    && particles[i][0] < viewport.cameraX
                    + viewport.viewWidth + 10
                    && particles[i][1] > viewport.cameraY - 10) {
                continue;
            }
            // A new particle gets a random x across the view and a random y in the top viewHeight
            // - 100 rows. Its x velocity is -1 to 1, its y velocity is always -6 because
            // randomRange(6, 6) returns 6, and its sixth value is from -1 to -4.
            particles[i][0] = (short) (viewport.cameraX
                    + randomUpTo(viewport.viewWidth));
            particles[i][1] = (short) (viewport.cameraY
                    + randomUpTo(viewport.viewHeight - 100));
            particles[i][2] = (short) randomUpTo(1);
            particles[i][3] = (short) randomRange(-1, 1);
            particles[i][4] = (short) -randomRange(6, 6);
            particles[i][5] = (short) -randomRange(1, 4);
        }
    }

    static void advanceTurn() {
        // Advancing the battle phase counter is how the effect scripts hand control back to the
        // battle.
        BattleScreen.phaseTick++;
    }

    public static void queueDrop(int dropId) {
        // The id is narrowed to a single byte.
        pendingDrops.addElement(new byte[]{(byte) dropId});
    }

    static void refillFighters() {
        // Every fighter's hp and mp are reset to their current maxima.
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].hp = fighters[i].maxHp;
            fighters[i].mp = fighters[i].maxMp;
        }
    }

    public static byte indexOfByte(short value, byte[] arr) {
        // The short value is compared with each byte widened to a short. The result is the first
        // matching index, or -1.
        for (int i = 0; i < arr.length; i++) {
            if (value == arr[i]) {
                return (byte) i;
            }
        }
        return -1;
    }

    public static short indexOfName(String name) {
        // Exact string match against SpriteBank.resourceNames. The result is the first index, or
        // -1.
        for (int i = 0; i < SpriteBank.resourceNames.length; i++) {
            if (name.equals(SpriteBank.resourceNames[i])) {
                return (short) i;
            }
        }
        return -1;
    }

    public final void loadSprites() {
        if (GameDataTables.spriteKinds != null) {
            int len = GameDataTables.spriteKinds.length;
            GameDataTables.spriteShapes = new byte[len][][];
            GameDataTables.spriteImages = new byte[len][][];
            GameDataTables.spriteFrames = new byte[len][][][];
            // For each kind k, three resources are read: "/data/s" + k + "_c.bin" as 4-byte rows,
            // "_f.bin" as rows of 5-byte groups, and "_m.bin" as frame tables. A resource that is
            // missing leaves null in that slot.
            for (int i = 0; i < len; i++) {
                byte k = GameDataTables.spriteKinds[i];
                GameDataTables.spriteShapes[i] = readByteMatrix("/data/s" + k + "_c.bin");
                GameDataTables.spriteImages[i] = readByteJagged("/data/s" + k + "_f.bin");
                GameDataTables.spriteFrames[i] = readByteCube("/data/s" + k + "_m.bin");
            }
        } else {
            System.out.println("nothing sprite!!!");
        }
        if (GameDataTables.fighterKinds != null) {
            int len = GameDataTables.fighterKinds.length;
            GameDataTables.fighterShapes = new byte[len][][];
            GameDataTables.fighterImages = new byte[len][][];
            // There are always three state tables, from adjust0.bin to adjust2.bin, however many
            // fighter kinds are listed.
            GameDataTables.fighterStates = new byte[3][][];
            for (int i = 0; i < len; i++) {
                byte k = GameDataTables.fighterKinds[i];
                GameDataTables.fighterShapes[i] = readByteMatrix("/data/f" + k + "_c.bin");
                GameDataTables.fighterImages[i] = readByteJagged("/data/f" + k + "_f.bin");
            }
            for (int i = 0; i < GameDataTables.fighterStates.length; i++) {
                GameDataTables.fighterStates[i] = readByteMatrix("/data/adjust" + i + ".bin");
            }
        } else {
            System.out.println("nothing fighter!!!");
        }
        if (GameDataTables.effectTypeIds != null) {
            int len = GameDataTables.effectTypeIds.length;
            GameDataTables.effectShapes = new byte[len][][];
            GameDataTables.effectImages = new byte[len][][];
            GameDataTables.effectFrames = new byte[len][][][];
            System.out.println("len = " + len);
            for (int i = 0; i < len; i++) {
                byte k = GameDataTables.effectTypeIds[i];
                GameDataTables.effectShapes[i] = readByteMatrix("/data/e" + k + "_c.bin");
                GameDataTables.effectImages[i] = readByteJagged("/data/e" + k + "_f.bin");
                GameDataTables.effectFrames[i] = readByteCube("/data/e" + k + "_m.bin");
            }
        } else {
            System.out.println("nothing effect!!!");
        }
    }

    public final void loadEquipData() {
        // Record layout: a short count, then for each record a skipped short, a short name length
        // with that many UTF-8 bytes, slot and wearer bytes, attack and defence shorts, minLevel
        // and flipped bytes, and a span short. Any read error only prints a message and leaves the
        // table partly filled.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try {
            short count = dis.readShort();
            equipments = new FrameInfo[count];
            // The equipment bag is emptied whenever the equipment table is loaded.
            equipBag = new Vector();
            for (int i = 0; i < equipments.length; i++) {
                equipments[i] = new FrameInfo(this);
                dis.readShort();
                short nameLen = dis.readShort();
                byte[] b1 = new byte[nameLen];
                dis.readFully(b1);
                equipments[i].label = new String(b1, "UTF-8");
                equipments[i].slot = dis.readByte();
                equipments[i].wearer = dis.readByte();
                equipments[i].attack = dis.readShort();
                equipments[i].defense = dis.readShort();
                equipments[i].minLevel = dis.readByte();
                equipments[i].flipped = dis.readByte();
                equipments[i].span = dis.readShort();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }

    public final void loadItemData() {
        // Record layout: a short count, then for each record a skipped byte, a name and a
        // description each as a short length followed by UTF-8 bytes, type, targetType and special
        // bytes, a skipped byte, hp and mp base shorts, hp and mp percent bytes, a cureType byte,
        // a price short and a trailing skipped byte.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try {
            short count = dis.readShort();
            items = new Equipment[count];
            // The general bag is emptied whenever the item table is loaded.
            bagItems = new Vector();
            for (int i = 0; i < items.length; i++) {
                items[i] = new Equipment(this);
                dis.readByte();
                short len = dis.readShort();
                byte[] b1 = new byte[len];
                dis.readFully(b1);
                items[i].name = new String(b1, "UTF-8");
                len = dis.readShort();
                byte[] b2 = new byte[len];
                dis.readFully(b2);
                items[i].description = new String(b2, "UTF-8");
                items[i].type = dis.readByte();
                items[i].targetType = dis.readByte();
                items[i].special = dis.readByte();
                dis.readByte();
                items[i].hpBase = dis.readShort();
                items[i].mpBase = dis.readShort();
                items[i].hpPercent = dis.readByte();
                items[i].mpPercent = dis.readByte();
                items[i].cureType = dis.readByte();
                items[i].price = dis.readShort();
                dis.readByte();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("item data error!");
        }
    }

    public final void loadFighterData() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try {
            short count = dis.readShort();
            GameDataTables.fighterNames = new String[count];
            GameDataTables.fighterSkills = new byte[count][];
            GameDataTables.fighterStats = new int[count][12];
            GameDataTables.fighterIds = new byte[count];
            for (int i = 0; i < GameDataTables.fighterNames.length; i++) {
                byte id = dis.readByte();
                GameDataTables.fighterIds[i] = id;

                byte[] nameBuf = new byte[dis.readShort()];
                dis.readFully(nameBuf);
                GameDataTables.fighterNames[i] = new String(nameBuf, "UTF-8");

                // The skill list is a UTF-8 string. The literal NULL stores null, and anything
                // else is split on commas into byte ids.
                byte[] idsBuf = new byte[dis.readShort()];
                dis.readFully(idsBuf);
                String idStr = new String(idsBuf, "UTF-8");
                if (idStr.equals("NULL")) {
                    GameDataTables.fighterSkills[i] = null;
                } else {
                    String[] parts = StringUtil.split(idStr, ",");
                    GameDataTables.fighterSkills[i] = new byte[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        GameDataTables.fighterSkills[i][j] = (byte) StringUtil.toInt(parts[j]);
                    }
                }

                // Twelve stat columns with mixed widths: two bytes, an int, four shorts, three
                // bytes, a short and a byte, read in that order.
                GameDataTables.fighterStats[i][0] = dis.readByte();
                GameDataTables.fighterStats[i][1] = dis.readByte();
                GameDataTables.fighterStats[i][2] = dis.readInt();
                GameDataTables.fighterStats[i][3] = dis.readShort();
                GameDataTables.fighterStats[i][4] = dis.readShort();
                GameDataTables.fighterStats[i][5] = dis.readShort();
                GameDataTables.fighterStats[i][6] = dis.readShort();
                GameDataTables.fighterStats[i][7] = dis.readByte();
                GameDataTables.fighterStats[i][8] = dis.readByte();
                GameDataTables.fighterStats[i][9] = dis.readByte();
                GameDataTables.fighterStats[i][10] = dis.readShort();
                GameDataTables.fighterStats[i][11] = dis.readByte();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("fighter data error!");
        }
    }

    public final boolean canUseSkill(Fighter self, SpriteInfo skill, boolean enemyTurn) {
        unitScale = 1;
        // useMode 0 can never be used. hp, mp and rage must each be at least the cost, so an exact
        // amount is enough. Mode 3 works on any turn, mode 2 only when enemyTurn is set, and mode
        // 1 only when it is not.
        if (skill.useMode != 0 && self.hp >= skill.hpCost / unitScale
                && self.mp >= skill.mpCost / unitScale
                && self.rage >= skill.rageCost / unitScale) {
            if (skill.useMode == 3) {
                return true;
            }
            if (enemyTurn) {
                return skill.useMode == 2;
            }
            return skill.useMode == 1;
        }
        return false;
    }

    /**
     * The costs are deducted without a check. hp is floored at 1, so paying a cost can never kill
     * the fighter, and mp and rage are floored at 0.
     */
    final void applySkillCost(Fighter self, SpriteInfo skill) {
        unitScale = 1;
        self.hp -= skill.hpCost / unitScale;
        self.mp -= skill.mpCost / unitScale;
        self.rage -= skill.rageCost / unitScale;
        self.hp = Math.max(1, self.hp);
        self.mp = Math.max(0, self.mp);
        self.rage = (byte) Math.max(0, self.rage);
    }

    static void applyFighterSkillFx(byte cureType, Fighter self) {
        // cureType 1 resets the fighter's action to 0. Types 2, 3 and 4 replace that status slot
        // with a zeroed pair, and 7 does this to all three. Any other value changes nothing.
        switch (cureType) {
            case 1:
                self.setAction((byte) 0);
                return;

            case 2:
                self.statusEffects[2] = new short[2];
                return;

            case 3:
                self.statusEffects[3] = new short[2];
                return;

            case 4:
                self.statusEffects[4] = new short[2];
                return;

            case 7:
                self.statusEffects[4] = new short[2];
                self.statusEffects[2] = new short[2];
                self.statusEffects[3] = new short[2];
                return;
        }
    }

    public final void loadSkillData() {
        // After the name and label, nine fields are read: seven bytes, a statusPower short and a
        // statusTurns byte. Then come two comma lists, where NULL means null, for hit frames as
        // bytes and hit values as shorts. Last are cureType, three cost shorts, shakeFrame and a
        // skipped byte.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
        try {
            short count = dis.readShort();
            skills = new SpriteInfo[count];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = new SpriteInfo(this);
                skills[i].id = dis.readShort();
                short len = dis.readShort();
                byte[] b1 = new byte[len];
                dis.readFully(b1);
                skills[i].name = new String(b1, "UTF-8");
                len = dis.readShort();
                b1 = new byte[len];
                dis.readFully(b1);
                skills[i].label = new String(b1, "UTF-8");

                skills[i].targetType = dis.readByte();
                skills[i].useMode = dis.readByte();
                skills[i].damageType = dis.readByte();
                skills[i].actionType = dis.readByte();
                skills[i].effect = dis.readByte();
                skills[i].statusType = dis.readByte();
                skills[i].statusChance = dis.readByte();
                skills[i].statusPower = dis.readShort();
                skills[i].statusTurns = dis.readByte();

                len = dis.readShort();
                b1 = new byte[len];
                dis.readFully(b1);
                String str = new String(b1, "UTF-8");
                if (str.equals("NULL")) {
                    skills[i].hitFrames = null;
                } else {
                    String[] split = StringUtil.split(str, ",");
                    skills[i].hitFrames = new byte[split.length];
                    for (int j = 0; j < split.length; j++) {
                        skills[i].hitFrames[j] = (byte) StringUtil.toInt(split[j]);
                    }
                }

                len = dis.readShort();
                b1 = new byte[len];
                dis.readFully(b1);
                str = new String(b1, "UTF-8");
                if (str.equals("NULL")) {
                    skills[i].hitValues = null;
                } else {
                    String[] split = StringUtil.split(str, ",");
                    skills[i].hitValues = new short[split.length];
                    for (int j = 0; j < split.length; j++) {
                        skills[i].hitValues[j] = (short) StringUtil.toInt(split[j]);
                    }
                }

                skills[i].cureType = dis.readByte();
                skills[i].hpCost = dis.readShort();
                skills[i].mpCost = dis.readShort();
                skills[i].rageCost = dis.readShort();
                skills[i].shakeFrame = dis.readByte();
                dis.readByte();
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println("skill data error!");
        }
    }

    public final short[][] readShortTable(String filePath) {
        InputStream is = getClass().getResourceAsStream(filePath);
        // A missing resource gives null. A read error prints a stack trace and returns the rows
        // read so far, with later rows left null.
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        short[][] result = null;
        try {
            short count = dis.readShort();
            result = new short[count][];
            for (int i = 0; i < count; i++) {
                // Each row is prefixed by a length byte, so a row holds at most 127 shorts.
                byte len = dis.readByte();
                result[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    result[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private byte[][][] readByteCube(String filePath) {
        InputStream is = getClass().getResourceAsStream(filePath);
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        byte[][][] result = null;

        try {
            byte count = dis.readByte();
            // There are always 20 slots. Each record names its slot with a byte, which must be 0
            // to 19, followed by a frame count and that many 7-byte rows. Slots not named stay
            // null.
            result = new byte[20][][];

            for (int i = 0; i < count; i++) {
                byte k = dis.readByte();
                byte len = dis.readByte();
                result[k] = new byte[len][7];
                for (int j = 0; j < len; j++) {
                    for (int v = 0; v < 7; v++) {
                        result[k][j][v] = dis.readByte();
                    }
                }
            }

            dis.close();
        } catch (Exception ex) {
            System.out.println("not find file:" + filePath);
            ex.printStackTrace();
        }
        return result;
    }

    private byte[][] readByteMatrix(String filePath) {
        InputStream is = getClass().getResourceAsStream(filePath);
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        byte[][] result = null;

        try {
            // A short count followed by exactly four bytes per row.
            short count = dis.readShort();
            result = new byte[count][4];

            for (int i = 0; i < count; i++) {
                result[i][0] = dis.readByte();
                result[i][1] = dis.readByte();
                result[i][2] = dis.readByte();
                result[i][3] = dis.readByte();
            }

            dis.close();
        } catch (Exception ex) {
            System.out.println("not find file:" + filePath);
            ex.printStackTrace();
        }
        return result;
    }

    private byte[][] readByteJagged(String filePath) {
        InputStream is = getClass().getResourceAsStream(filePath);
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        byte[][] result = null;

        try {
            byte count = dis.readByte();
            result = new byte[count][];

            for (int i = 0; i < count; i++) {
                // Each row's length byte counts groups of five bytes, so a length byte of 3 reads
                // 15 bytes.
                int total = dis.readByte() * 5;
                result[i] = new byte[total];
                for (int j = 0; j < total; j++) {
                    result[i][j] = dis.readByte();
                }
            }

            dis.close();
        } catch (Exception ex) {
            System.out.println("not find file:" + filePath);
            ex.printStackTrace();
        }

        return result;
    }

    static boolean anyFighterReady() {
        // True as soon as any fighter's readiness reaches Fighter.readyThreshold, which
        // updateWorld resets to 90.
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].readiness >= Fighter.readyThreshold) {
                return true;
            }
        }
        return false;
    }

    public final void drawMenuIcon(int screenX, int screenY, int state, int icon, int reserved) {
        // State 0 uses depth offset 0 and every other state uses 15. The offset lowers the queue
        // depth below 5000 and also shifts the marker right.
        int depth = state == 0 ? 0 : 15;
        switch (state) {
            case 0:
                // State 0 adds the animated glow from animRects under the full 163 by 39 panel.
                // State 1 draws a smaller 133 by 35 region taken from 39 pixels down.
                SpriteBank.queueImageInts(142, screenX - 6, screenY - 9, animRects[(DisplayMetrics.tick % 8) / 2], 20, (byte) 0, 5000 - depth);
                SpriteBank.queueImageRegion(132, screenX - 25, screenY, 0, 0, 163, 39, 20, (byte) 0, 5000 - depth);
                break;

            case 1:
                SpriteBank.queueImageRegion(132, screenX, screenY, 0, 39, 133, 35, 20, (byte) 0, 5000 - depth);
                break;
        }
        // icon selects a 17-pixel-tall row of the image. Values of 5 and above draw no marker.
        if (icon < 5) {
            SpriteBank.queueImageRegion(35, screenX + depth + 14, screenY + 27, 0, icon * 17, 37, 17, 36, (byte) 0, 5000 - depth);
        }
    }

    public static void addFlag(int flag, boolean groupA) {
        // -1 is ignored. A duplicate flag is appended again, not rejected.
        if (flag == -1) {
            return;
        }
        if (groupA) {
        	flagsA = appendByteOrNull(flagsA, (byte) flag);
        } else {
            flagsB = appendByteOrNull(flagsB, (byte) flag);
        }
    }

    public static void removeFlag(int flag, boolean groupA) {
        if (groupA) {
        	// Every occurrence of the flag is removed, and a list that ends up empty becomes null.
        	flagsA = removeFromArray(flagsA, (byte) flag);
        } else {
            flagsB = removeFromArray(flagsB, (byte) flag);
        }
    }

    private static byte[] appendByteOrNull(byte[] arr, byte value) {
        byte[] result;

        if (arr == null) {
            result = new byte[1];
            result[0] = value;
            return result;
        }

        // System.arraycopy copies the old bytes before the new value is placed in the last slot.
        int len = arr.length;
        result = new byte[len + 1];
        System.arraycopy(arr, 0, result, 0, len);
        result[len] = value;
        return result;
    }

    private static byte[] removeFromArray(byte[] arr, byte value) {
        if (arr == null) {
            return arr;
        }

        // Two passes: the first counts the bytes to keep so the result can be sized exactly, the
        // second copies them. Removing 3 from {3, 5, 3} gives {5}.
        int kept = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != value) {
                kept++;
            }
        }

        if (kept == 0) {
            return null;
        }

        byte[] result = new byte[kept];
        int idx = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != value) {
                result[idx] = arr[i];
                idx++;
            }
        }

        return result;
    }

    public static String getSkillLabel(int id) {
        // id % 6 picks the stat and id / 6 + 1 picks the tier, with every id of 12 or more getting
        // tier 3. For example id 9 gives remainder 3 and tier 2. A remainder of 0, or a negative
        // id, returns the empty string.
        switch (id % 6) {
            case 0:
                break;

            case 1:
                if (id / 6 + 1 == 1) {
                    return "暴击 +15";
                }
                if (id / 6 + 1 == 2) {
                    return "暴击 +30";
                }
                return "暴击 +45";

            case 2:
                if (id / 6 + 1 == 1) {
                    return "躲闪 +15";
                }
                if (id / 6 + 1 == 2) {
                    return "躲闪 +30";
                }
                return "躲闪 +45";

            case 3:
                if (id / 6 + 1 == 1) {
                    return "攻击 +20";
                }
                if (id / 6 + 1 == 2) {
                    return "攻击 +40";
                }
                return "攻击 +60";

            case 4:
                if (id / 6 + 1 == 1) {
                    return "魔法 +50";
                }
                if (id / 6 + 1 == 2) {
                    return "魔法 +100";
                }
                return "魔法 +150";

            case 5:
                if (id / 6 + 1 == 1) {
                    return "生命 +100";
                }
                if (id / 6 + 1 == 2) {
                    return "生命 +200";
                }
                return "生命 +300";
        }

        return "";
    }

    public static int getRankColor(int rank) {
        // Ranks 1 to 5, 7 to 11 and above 12 each get their own colour. Ranks 0, 6 and 12, and
        // negative ranks, fall through to the last value.
        if (rank > 0 && rank < 6) {
            return 6995820;
        }
        if (rank > 6 && rank < 12) {
            return 150415;
        }
        if (rank > 12) {
            return 8459956;
        }
        return 16777215;
    }

    public static void drawCursorBars(int y, int reserved) {
        // The same image is queued at x 0 and x 120 at depth 31. The second copy passes byte flag
        // 1 instead of 0.
        SpriteBank.queueImage(163, 0, y, 20, (byte) 0, 31);
        SpriteBank.queueImage(163, 120, y, 20, (byte) 1, 31);
    }

    /**
     * The percent of damage a defence value takes off, in bands of different slope: a percent
     * for every 2 points up to 40, every 3 up to 70, every 8 up to 230, then every 10. For
     * example, 40 gives 20, 70 gives 30, 230 gives 50 and 330 gives 60.
     */
    public static byte defensePercent(int defense) {
        // The cast to byte keeps the result correct only for defence up to 1009, where the last
        // band reaches 127.
        if (defense <= 40) {
            return (byte) (defense / 2);
        }
        if (defense > 40 && defense <= 70) {
            return (byte) (20 + (defense - 40) / 3);
        }
        if (defense > 70 && defense <= 230) {
            return (byte) (30 + (defense - 70) / 8);
        }
        return (byte) (50 + (defense - 230) / 10);
    }

    public static void reviveCurrentNpc() {
        // Only a current npc in state -2 is changed: its next state is set to -1 and its animation
        // restarts from frame 0.
        if (npcs[currentNpc].state == -2) {
            npcs[currentNpc].setNextState(-1);
            npcs[currentNpc].animFrame = 0;
        }
    }
}
