import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop. Each paint runs one frame of the current mode, queues its drawing
 * in SpriteBank and draws the queue in depth order. Key events are kept until the next frame and
 * handed to the current mode there, so a mode sees keys only inside its own frame.
 * Modes: 0 title, 7 map, 15 level load, 16 chapter title, 22 battle, 23 battle start, 50 dialog,
 * 63 message, 70 payment screen, 98 purchase list; the party menu: 80 its choices, 81 the bags,
 * 82 the member an item is used on, 83 the worn pieces (member * 3 + slot), 84 the pieces to wear.
 */
public class DisplayMetrics extends Canvas {
    /**
     * The canvas the constructor made last; static code reaches the running canvas through it.
     */
    static DisplayMetrics current;
    static byte mode;
    /** The one frame counter for animations; the level load sets it back to 0. */
    static int tick;
    /** Set while pop-up messages are waiting; refresh draws them. */
    static boolean dirty;
    /** Cursor of the purchase list. */
    static int slot;
    static String dialogTitle;
    static String[] dialogLines;
    /** The dialog line on show; each line is one page. */
    static int dialogIndex;
    /** The right soft key closes a skippable dialog at once. */
    static boolean dialogSkippable;
    static String messageText;
    /** The page of messageText on show. */
    static int messageIndex;
    /** Cursor of the bag list; consumeFromBag puts it back to 0 when its row is used up. */
    int bagIndex;
    /** Cursor of the equipment list; consumeFromBag puts it back to 0. */
    int pieceIndex;
    /** Corner image of the panel boxes (ui_jt); queueBox takes it as its second argument. */
    static int backgroundId = 223;
    /** The mode that was on show when showScreen last switched. */
    static byte currentScreen;
    /** Cursors of the party menu's choices, of the party member picked and of the worn pieces. */
    private static int menuIndex;
    private static int memberIndex;
    private static int equipIndex;

    private static Graphics graphics;
    private static GameWorld world;
    private static PaymentScreen payment;
    /** Pop-up messages, one String[] a box, shown one after another. */
    private static Vector popups = new Vector();
    private static int popupTimer;
    private static String[] titleItems = {"新游戏", "继续游戏", "更多游戏", "退出游戏"};
    private static int titleIndex;
    /** Key events since the last frame: the code and whether it was a press. */
    private int[] keyCodes = new int[16];
    private boolean[] keyPresses = new boolean[16];
    private int keyCount;
    /** The direction key held in a battle, 0 when none, and when it last went to the battle. */
    private int heldKey;
    private long heldTime;

    /**
     * Loads the game data and opens on the title. GameWorld's battle screen takes GameUi.instance
     * in its constructor, so the panel is made first.
     */
    public DisplayMetrics() {
        // Full screen before anything is drawn, so the layout's 240 by 320 arithmetic below covers
        // the whole canvas.
        setFullScreenMode(true);
        current = this;
        // Made before GameWorld, whose battle screen reads GameUi.instance as it is built.
        GameUi.instance = new GameUi();
        world = new GameWorld();
        world.loadEquipData();
        world.loadItemData();
        world.loadFighterData();
        world.loadSkillData();
        world.loadSprites();
        world.initFighters();
        payment = new PaymentScreen();
        mode = 0;
    }

    /**
     * One frame: the waiting keys, the mode's work and drawing, the pop-ups, then the queue.
     */
    protected synchronized void paint(Graphics g) {
        graphics = g;
        // The clip is widened and the canvas cleared each frame, whatever region the repaint asked
        // for, as every frame draws the whole screen.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Keys are handled under the lock addKey takes, so events arriving meanwhile wait rather
        // than land in slots that are then dropped by the reset below.
        synchronized (keyCodes) {
            for (int i = 0; i < keyCount; i++) {
                if (keyPresses[i]) {
                    keyEvent(keyCodes[i]);
                } else {
                    // Releasing the held direction key stops the battle repeat; releasing any
                    // other key leaves it.
                    if (keyCodes[i] == heldKey) {
                        heldKey = 0;
                    }
                    // A walk ends at the next cell, also when the key comes up while a dialog
                    // holds the map.
                    if (GameWorld.npcs != null) {
                        GameWorld.updateCurrentNpc();
                    }
                }
            }
            keyCount = 0;
        }
        // The pop-up check below goes by the mode this frame started in, even when the mode's work
        // switched it (23 to 22, 15 to 7).
        byte frameMode = mode;
        switch (frameMode) {
            case 0:
                drawTitle();
                break;
            case 7:
                world.updateWorld();
                // A confirm press is offered to the TALK triggers for one frame.
                StringUtil.talkKey = false;
                world.render(g);
                Effects.update();
                GameWorld.tickEffect();
                break;
            case 15:
                // The level's block of /SPackage.dat is read after step 20 has written a requested
                // save and before step 25 places the player among the NPCs.
                if (world.stepCount == 22) {
                    try {
                        // A failed read is printed and the load goes on.
                        Flags.load(GameWorld.saveSlot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Once handleState reports the load done, the map starts its animation from frame
                // 0.
                if (world.handleState()) {
                    setMode((byte) 7);
                    world.animFrame = 0;
                    world.animPlaying = true;
                }
                // Depth 9999 puts the loading text above everything the load queued.
                SpriteBank.queueText((byte) 4, "载入中...", GameMap.cameraX + 120, GameMap.cameraY + 160, 33, 0xffffff, 9999);
                break;
            case 16:
                world.render(g);
                GameWorld.viewport.showMessage();
                break;
            case 23:
                // enterBattle leaves the battle before its start (state -1); it opens at state 0
                // with no result.
                BattleScreen.battleResult = -1;
                world.enterBattle();
                world.scene.setState((byte) 0);
                setMode((byte) 22);
                break;
            case 22:
                // A held direction key repeats every GameUi.waitTime ms (the bag list and the shop
                // grid set it).
                if (heldKey != 0 && System.currentTimeMillis() - heldTime >= GameUi.waitTime) {
                    heldTime = System.currentTimeMillis();
                    world.scene.onKey(heldKey);
                }
                world.scene.update();
                world.scene.render();
                Effects.update();
                break;
            case 50:
                world.render(g);
                drawDialog();
                break;
            case 63:
                world.render(g);
                drawMessage();
                break;
            case 70:
                payment.render(GameMap.cameraX, GameMap.cameraY);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 98:
                world.render(g);
                drawMenu();
                break;
        }
        // GameWorld.render draws the pop-ups itself on the modes that show the map.
        if (dirty && frameMode != 7 && frameMode != 16 && frameMode != 50 && frameMode != 63 && frameMode < 80) {
            refresh();
        }
        flush();
        // drawDialog blinks its arrow on this count.
        tick++;
    }

    protected void keyPressed(int keyCode) {
        addKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        addKey(keyCode, false);
    }

    private void addKey(int keyCode, boolean pressed) {
        synchronized (keyCodes) {
            // Events past 16 in one frame are dropped.
            if (keyCount < keyCodes.length) {
                keyCodes[keyCount] = keyCode;
                keyPresses[keyCount] = pressed;
                keyCount++;
            }
        }
    }

    protected void hideNotify() {
        Sound.pause();
    }

    protected void showNotify() {
        Sound.resume();
    }

    /** Confirm: the centre key, 5, or the left soft key. */
    private static boolean isConfirm(int key) {
        return key == -5 || key == 53 || key == -6;
    }

    /** Moves a menu cursor over count rows on up/down (arrows, 2, 8), wrapping at both ends. */
    private static int moveCursor(int key, int index, int count) {
        if (key == -1 || key == 50) {
            // Adding count - 1 keeps the result from going negative: index 0 of 4 rows goes to 3.
            // count must be above 0, as % by 0 throws.
            return (index + count - 1) % count;
        }
        if (key == -2 || key == 56) {
            return (index + 1) % count;
        }
        return index;
    }

    /** Hands a key press to the current mode. */
    private void keyEvent(int key) {
        switch (mode) {
            case 0:
                if (isConfirm(key)) {
                    selectTitle();
                } else {
                    titleIndex = moveCursor(key, titleIndex, titleItems.length);
                }
                break;
            case 7:
                // The soft keys open their screens only while the player stands on a cell and
                // has control.
                if ((key == -6 || key == -7) && (!GameWorld.npcs[GameWorld.currentNpc].atCell || !Flags.enabled || StringUtil.busy)) {
                    break;
                }
                if (key == -6) {
                    // showScreen records 7 as currentScreen, the mode that 返回 in mode 70 goes back
                    // to.
                    slot = 0;
                    showScreen((byte) 98);
                } else if (key == -7) {
                    menuIndex = 0;
                    setMode((byte) 80);
                } else if (key == -5 || key == 53) {
                    StringUtil.talkKey = true;
                } else {
                    GameWorld.updateCurrentNpcStep(key);
                }
                break;
            case 80:
                // && binds before ||: the right soft key, or confirm on row 2 (返回), goes back to
                // the map.
                if (key == -7 || isConfirm(key) && menuIndex == 2) {
                    setMode((byte) 7);
                } else if (isConfirm(key)) {
                    // Row 0 opens the bags and row 1 the worn pieces, each from its first row.
                    bagIndex = 0;
                    equipIndex = 0;
                    setMode((byte) (menuIndex == 0 ? 81 : 83));
                } else {
                    menuIndex = moveCursor(key, menuIndex, 3);
                }
                break;
            case 81:
                if (key == -7) {
                    setMode((byte) 80);
                } else if (isConfirm(key) && bagIndex < GameWorld.bagItems.size() && restores(bagItem())) {
                    memberIndex = 0;
                    setMode((byte) 82);
                } else if (GameWorld.bagItems.size() + GameWorld.itemBag.size() > 0) {
                    bagIndex = moveCursor(key, bagIndex, GameWorld.bagItems.size() + GameWorld.itemBag.size());
                }
                break;
            case 82:
                if (key == -7) {
                    setMode((byte) 81);
                } else if (isConfirm(key)) {
                    useItem(GameWorld.fighters[GameWorld.partyIds[memberIndex]]);
                } else {
                    memberIndex = moveCursor(key, memberIndex, GameWorld.partyIds.length);
                }
                break;
            case 83:
                if (key == -7) {
                    setMode((byte) 80);
                } else if (isConfirm(key)) {
                    pieceIndex = 0;
                    setMode((byte) 84);
                } else {
                    // Three rows a member: row 7 is member 2, slot 1.
                    equipIndex = moveCursor(key, equipIndex, GameWorld.partyIds.length * 3);
                }
                break;
            case 84:
                // Taken before the key is handled, so pieceIndex is checked against the rows on
                // show.
                int[] pieces = wearable();
                if (key == -7) {
                    setMode((byte) 83);
                } else if (isConfirm(key) && pieces.length > 0) {
                    wear(pieces[pieceIndex]);
                } else if (pieces.length > 0) {
                    pieceIndex = moveCursor(key, pieceIndex, pieces.length);
                }
                break;
            case 16:
                // The chapter picture gives way to its text (GameMap.showMessage opens it as a
                // message); with no text left, the map comes back.
                if (isConfirm(key)) {
                    if (GameMap.phase != -1 && GameMap.message != null) {
                        GameMap.phase = -1;
                    } else {
                        setMode((byte) 7);
                    }
                }
                break;
            case 22:
                // A battle held for its help (suspended) starts on a key.
                if (BattleScreen.suspended) {
                    BattleScreen.suspended = false;
                } else {
                    world.scene.onKey(key);
                    // Arrows (-1 to -4) and 2, 4, 6, 8 repeat while held; other keys go to the
                    // battle once.
                    if (key >= -4 && key <= -1 || key == 50 || key == 52 || key == 54 || key == 56) {
                        heldKey = key;
                        heldTime = System.currentTimeMillis();
                    }
                }
                break;
            case 50:
                if (isConfirm(key)) {
                    dialogIndex++;
                    // Past the last line the dialog closes and the map comes back.
                    if (dialogIndex >= dialogLines.length) {
                        setMode((byte) 7);
                    }
                } else if (key == -7 && dialogSkippable) {
                    setMode((byte) 7);
                }
                break;
            case 63:
                if (isConfirm(key)) {
                    messageIndex++;
                    // Five rows of 12 characters a page: 61 characters make 6 rows, so the second
                    // confirm closes it.
                    if (messageIndex * 5 >= splitText(messageText, 12).length) {
                        setMode((byte) 7);
                    }
                }
                break;
            case 70:
                payment.handleKey(key);
                // 返回 on an item whose cancel names no screen goes back where the payment came from.
                if (key == -7 && mode == 70 && !payment.confirmShown) {
                    setMode(currentScreen);
                }
                break;
            case 98:
                if (key == -7) {
                    setMode((byte) 7);
                } else if (isConfirm(key)) {
                    byte[] items = listItems();
                    // The rows after the payment items hold only the save row.
                    if (slot < items.length) {
                        payment.selectItem(items[slot]);
                    } else {
                        saveGame();
                        showMessages(new String[]{"保存成功"});
                    }
                } else {
                    slot = moveCursor(key, slot, listRows().length);
                }
                break;
        }
    }

    /**
     * New game starts the first level (the rank resetGame sets) through the level load; continue
     * reads the save back and loads the saved level, or says there is none.
     */
    private void selectTitle() {
        switch (titleIndex) {
            case 0:
                // Continue also starts from resetGame before the save is read.
                GameWorld.resetGame();
                setMode((byte) 15);
                break;
            case 1:
                GameWorld.resetGame();
                if (Flags.readSlot()) {
                    setMode((byte) 15);
                } else {
                    showMessages(new String[]{"没有存档"});
                }
                break;
            case 2:
                GameMIDlet.instance.openGamePortal();
                break;
            case 3:
                GameMIDlet.exitApp();
                break;
        }
    }

    private void drawTitle() {
        int x = GameMap.cameraX;
        int y = GameMap.cameraY;
        // Anchor 17 is HCENTER | TOP; x + 120 is the middle of the 240-pixel layout.
        SpriteBank.queueImage(162, x + 120, y, 17, (byte) 0, 1);
        for (int i = 0; i < titleItems.length; i++) {
            if (i == titleIndex) {
                // The chosen row gets a box behind it and black text; the others are white on the
                // picture.
                queueBox((short) 218, backgroundId, x + 60, y + 180 + i * 28, 120, 24, 15062383, 10);
            }
            SpriteBank.queueText((byte) 4, titleItems[i], x + 120, y + 184 + i * 28, 17, i == titleIndex ? 0 : 0xffffff, 10);
        }
    }

    /** The dialog box at the foot of the screen: the speaker, then the current line wrapped. */
    private void drawDialog() {
        int x = GameMap.cameraX;
        int y = GameMap.cameraY + 200;
        queueBox((short) 218, backgroundId, x + 4, y, 232, 116, 15062383, 9500);
        if (dialogTitle != null) {
            SpriteBank.queueText((byte) 4, dialogTitle, x + 14, y + 8, 20, 0x800000, 9500);
        }
        // 13 characters a row and at most 4 rows a line; rows past the fourth are not drawn.
        String[] lines = splitText(dialogLines[dialogIndex], 13);
        for (int i = 0; i < lines.length && i < 4; i++) {
            SpriteBank.queueText((byte) 4, lines[i], x + 14, y + 30 + i * 20, 20, 0, 9500);
        }
        // The arrow shows 5 frames of every 10.
        if (tick % 10 < 5) {
            SpriteBank.queueText((byte) 4, "▼", x + 226, y + 112, 40, 0, 9500);
        }
    }

    /** The message box in the middle of the screen, five wrapped rows a page. */
    private void drawMessage() {
        String[] lines = splitText(messageText, 12);
        int x = GameMap.cameraX;
        int y = GameMap.cameraY + 100;
        queueBox((short) 218, backgroundId, x + 16, y, 208, 120, 15062383, 9500);
        // Page messageIndex shows rows messageIndex * 5 to messageIndex * 5 + 4, fewer on the last
        // page.
        for (int i = 0; i < 5 && messageIndex * 5 + i < lines.length; i++) {
            SpriteBank.queueText((byte) 4, lines[messageIndex * 5 + i], x + 120, y + 10 + i * 20, 17, 0, 9500);
        }
    }

    /**
     * The payment rows the list offers: all but the revive (2) and the battle shop (80), whose
     * purchase goes back to a battle.
     */
    private static byte[] listItems() {
        // Two rows fewer, one each for ids 2 and 80.
        byte[] items = new byte[PaymentScreen.itemNames.length - 2];
        for (int i = 0, n = 0; i < PaymentScreen.itemNames.length; i++) {
            if (i != PaymentScreen.indexOfId(2) && i != PaymentScreen.indexOfId(80)) {
                items[n++] = (byte) i;
            }
        }
        return items;
    }

    /** The purchase list: the items it offers by name, and saving once that purchase is on. */
    private static String[] listRows() {
        byte[] items = listItems();
        // The save row is added when PaymentScreen.isAvailable(3) is false.
        String[] rows = new String[items.length + (PaymentScreen.isAvailable(3) ? 0 : 1)];
        for (int i = 0; i < items.length; i++) {
            rows[i] = PaymentScreen.itemNames[items[i]];
        }
        if (rows.length > items.length) {
            rows[items.length] = "保存进度";
        }
        return rows;
    }

    /**
     * Draws the screen of a menu mode: the purchase list, or the party menu, which shows the
     * picked member's figures above its lists.
     */
    private void drawMenu() {
        switch (mode) {
            case 80:
                drawList(new String[]{"物品", "装备", "返回"}, menuIndex, -1);
                break;
            case 81:
                drawList(itemRows(), bagIndex, -1);
                break;
            case 82:
                drawStats(GameWorld.fighters[GameWorld.partyIds[memberIndex]]);
                String[] names = new String[GameWorld.partyIds.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = GameWorld.fighters[GameWorld.partyIds[i]].name;
                }
                drawList(names, memberIndex, 70);
                break;
            case 83:
            case 84:
                // Both modes show the member of the worn row picked; mode 84 lists only pieces for
                // that member and slot.
                drawStats(GameWorld.fighters[GameWorld.partyIds[equipIndex / 3]]);
                int[] pieces = wearable();
                String[] rows = new String[mode == 83 ? GameWorld.partyIds.length * 3 : pieces.length];
                for (int i = 0; i < rows.length; i++) {
                    byte[] piece = mode == 83 ? GameWorld.fighters[GameWorld.partyIds[i / 3]].wornPieces[i % 3]
                            : (byte[]) GameWorld.equipBag.elementAt(pieces[i]);
                    rows[i] = (mode == 83 ? GameWorld.fighters[GameWorld.partyIds[i / 3]].name + " " + SLOTS[i % 3] + " " : "")
                            + (piece[0] == 0 ? "无" : GameWorld.equipments[piece[2]].label);
                }
                drawList(rows, mode == 83 ? equipIndex : pieceIndex, 70);
                break;
            default:
                drawList(listRows(), slot, -1);
                break;
        }
    }

    private static final String[] SLOTS = {"武器", "护甲", "饰品"};

    /** A party member's level, attack, defence, hp and mp in a box at the top of the screen. */
    private static void drawStats(Fighter fighter) {
        int x = GameMap.cameraX;
        int y = GameMap.cameraY;
        queueBox((short) 218, backgroundId, x + 4, y + 4, 232, 56, 15062383, 9400);
        SpriteBank.queueText((byte) 4, fighter.name + " " + fighter.level + "级 攻击" + fighter.attack + " 防御" + fighter.defense,
                x + 14, y + 10, 20, 0, 9400);
        SpriteBank.queueText((byte) 4, "气血" + fighter.hp + "/" + fighter.maxHp + " 灵力" + fighter.mp + "/" + fighter.maxMp,
                x + 14, y + 32, 20, 0, 9400);
    }

    /**
     * Draws up to 12 rows with the cursor row marked, scrolled so it shows, from top (-1: in the
     * middle of the screen).
     */
    private void drawList(String[] rows, int cursor, int top) {
        int x = GameMap.cameraX;
        int y = GameMap.cameraY;
        int shown = Math.min(rows.length, 12);
        // Once the cursor passes row 11 it stays on the last of the 12 rows shown: cursor 15 shows
        // rows 4 to 15.
        int first = Math.max(0, cursor - 11);
        if (top < 0) {
            // Centred in the 320-pixel height: 5 rows give (320 - 110 - 20) / 2 = 95.
            top = (320 - shown * 22 - 20) / 2;
        }
        queueBox((short) 218, backgroundId, x + 30, y + top, 180, shown * 22 + 20, 0x202040, 9400);
        for (int i = 0; i < shown; i++) {
            if (first + i == cursor) {
                SpriteBank.queueRect((byte) 1, x + 40, y + top + 8 + i * 22, 160, 22, true, 0, 15062383, 9400);
            }
            SpriteBank.queueText((byte) 4, rows[first + i], x + 120, y + top + 10 + i * 22, 17, first + i == cursor ? 0 : 0xffffff, 9400);
        }
        // Soft key labels in the bottom corners (anchors LEFT | BOTTOM and RIGHT | BOTTOM).
        SpriteBank.queueText((byte) 4, "确定", x + 2, y + 318, 36, 0xfff8a9, 9400);
        SpriteBank.queueText((byte) 4, "返回", x + 238, y + 318, 40, 0xfff8a9, 9400);
    }

    /** The bag list: the battle items (bagItems), then what scripts and drops give (itemBag). */
    private static String[] itemRows() {
        int items = GameWorld.bagItems.size();
        String[] rows = new String[items + GameWorld.itemBag.size()];
        for (int i = 0; i < rows.length; i++) {
            byte[] row = (byte[]) (i < items ? GameWorld.bagItems.elementAt(i) : GameWorld.itemBag.elementAt(i - items));
            // The two bags name their rows from different tables; row[0] is the count, row[2] the
            // id.
            rows[i] = (i < items ? GameWorld.items[row[2]].name : GameDataTables.itemNames[row[2]]) + " X" + row[0];
        }
        return rows;
    }

    private Equipment bagItem() {
        // Valid only for bagIndex below bagItems.size(); the bag list checks that before calling.
        return GameWorld.items[((byte[]) GameWorld.bagItems.elementAt(bagIndex))[2]];
    }

    private static boolean restores(Equipment item) {
        return item.hpBase > 0 || item.hpPercent > 0 || item.mpBase > 0 || item.mpPercent > 0;
    }

    /**
     * Uses the bag list's item on a party member by the battle item's rule: a revive only on the
     * fallen, the others on the living, and nothing on a member it would not change. The picker
     * stays until the row is used up; then the bag list comes back.
     */
    private void useItem(Fighter fighter) {
        Equipment item = bagItem();
        // Read as (targetType == 5) != (hp <= 0): a revive on the living or another item on the
        // fallen is refused.
        if (item.targetType == 5 != fighter.hp <= 0) {
            showMessages(new String[]{"目标不符合"});
        } else if ((item.hpBase > 0 || item.hpPercent > 0) && fighter.hp == fighter.maxHp) {
            showMessages(new String[]{"气血已满"});
        } else if ((item.mpBase > 0 || item.mpPercent > 0) && fighter.mp == fighter.maxMp) {
            showMessages(new String[]{"灵力已满"});
        } else {
            // Both are capped at their maximum; an item that restores only one leaves the other as
            // it was.
            fighter.hp = Math.min(fighter.maxHp, fighter.hp + GameWorld.calcPercent(item.hpPercent, fighter.maxHp, item.hpBase));
            fighter.mp = Math.min(fighter.maxMp, fighter.mp + GameWorld.calcPercent(item.mpPercent, fighter.maxMp, item.mpBase));
            // 81 is the mode to go back to once the row is used up.
            GameWorld.instance.consumeFromBag(bagIndex, 1, (byte) 81, true, GameWorld.bagItems);
        }
    }

    /**
     * The equipBag rows the member of the worn piece picked may wear in its slot: pieces of that
     * slot, made for that member, that need no higher level than the member's.
     */
    private static int[] wearable() {
        Fighter fighter = GameWorld.fighters[GameWorld.partyIds[equipIndex / 3]];
        int[] rows = new int[0];
        for (int i = 0; i < GameWorld.equipBag.size(); i++) {
            FrameInfo piece = GameWorld.equipments[((byte[]) GameWorld.equipBag.elementAt(i))[2]];
            // Slot is equipIndex % 3 and the member equipIndex / 3, the worn row picked in mode
            // 83.
            if (piece.slot == equipIndex % 3 && piece.wearer == GameWorld.partyIds[equipIndex / 3] && piece.minLevel <= fighter.level) {
                int[] more = new int[rows.length + 1];
                System.arraycopy(rows, 0, more, 0, rows.length);
                more[rows.length] = i;
                rows = more;
            }
        }
        return rows;
    }

    /**
     * Puts on the equipBag row given in the picked slot; the piece worn there goes back to the bag
     * and the worn pieces come back on show.
     */
    private void wear(int index) {
        Fighter fighter = GameWorld.fighters[GameWorld.partyIds[equipIndex / 3]];
        byte[] worn = fighter.wornPieces[equipIndex % 3];
        byte[] row = (byte[]) GameWorld.equipBag.elementAt(index);
        // The worn copy takes count 1 and the row's other bytes; the bag row loses one.
        fighter.wornPieces[equipIndex % 3] = new byte[]{1, row[1], row[2], row[3]};
        GameWorld.instance.consumeFromBag(index, 1, (byte) 83, true, GameWorld.equipBag);
        // An empty slot (count 0) puts nothing back in the bag.
        if (worn[0] != 0) {
            GameWorld.addToEquipBag(worn);
        }
        // Attack and defence are recomputed with the new piece; hp and mp are left as they are.
        fighter.refresh();
    }

    /**
     * Draws the front pop-up box and ages it; each box stays 40 frames, then the next one shows.
     */
    void refresh() {
        // Called only while dirty, and dirty is true only while popups holds a box, so element 0
        // exists.
        String[] lines = (String[]) popups.elementAt(0);
        // 20 pixels a line plus 12: two lines make a 52-pixel box, centred in the 320-pixel
        // height.
        int h = lines.length * 20 + 12;
        int x = GameMap.cameraX;
        int y = GameMap.cameraY + (320 - h) / 2;
        queueBox((short) 218, backgroundId, x + 30, y, 180, h, 15062383, 9900);
        for (int i = 0; i < lines.length; i++) {
            SpriteBank.queueText((byte) 4, lines[i], x + 120, y + 6 + i * 20, 17, 0, 9900);
        }
        if (++popupTimer >= 40) {
            popupTimer = 0;
            popups.removeElementAt(0);
            dirty = !popups.isEmpty();
        }
    }

    static void showMessages(String[] lines) {
        popups.addElement(lines);
        dirty = true;
    }

    /**
     * Level loads start at step 0. A lost battle (BattleScreen.battleResult 0) first offers the
     * revive purchase (item 2): bought, the battle goes on; cancelled, the level reloads, and the
     * reload brings the party back on its feet and a script's battle back to be met again. Mode
     * 23 clears the result, as an escape leaves it as it was.
     */
    static void setMode(byte newMode) {
        if (newMode == 15 && (mode == 22 || mode == 70) && BattleScreen.battleResult == 0) {
            // The offer comes only straight from a battle; from mode 70 (the revive turned down)
            // the level reloads.
            if (mode == 22 && PaymentScreen.isAvailable(2)) {
                payment.selectItem(PaymentScreen.indexOfId(2));
                // The mode is left to selectItem and no load starts.
                return;
            }
            GameWorld.refillFighters();
            BattleScreen.battleResult = -1;
            // A battle that a script started (it is still busy) is met again: the flags go back
            // to what they were before that script.
            if (StringUtil.busy) {
                // triggerFlags holds the flags from before the script; copying them back lets it
                // run again.
                System.arraycopy(StringUtil.triggerFlags, 0, Flags.values, 0, Flags.values.length);
            }
        }
        if (newMode == 15) {
            // Every level load, from any caller, starts at step 0.
            world.stepCount = 0;
        }
        mode = newMode;
    }

    /** Switches to a screen and remembers the one it leaves in currentScreen. */
    static void showScreen(byte screen) {
        // Taken before setMode changes mode.
        currentScreen = mode;
        setMode(screen);
    }

    /** Cuts text into lines of at most width characters. */
    static String[] splitText(String text, int width) {
        // Rounds up: 25 characters at width 12 give 3 lines of 12, 12 and 1. Empty text gives no
        // lines.
        String[] lines = new String[(text.length() + width - 1) / width];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(i * width, Math.min(text.length(), (i + 1) * width));
        }
        return lines;
    }

    /**
     * Writes the game to the save the level load writes, with the player where he stands on the
     * map (a battle leaves the map sprite where the battle began).
     */
    static void saveGame() {
        Sprite player = GameWorld.npcs[GameWorld.currentNpc];
        GameWorld.setPendingTarget(player.posX, player.posY, player.curDir, player.visible);
        try {
            Flags.writeSlot(GameWorld.saveSlot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Revives the party and lets the battle go on, with no result yet, from the choice of the next
     * fighter.
     */
    static void refreshState() {
        GameWorld.refillFighters();
        BattleScreen.battleResult = -1;
        for (int i = 0; i < GameWorld.fighters.length; i++) {
            GameWorld.fighters[i].setState((byte) 0);
        }
        world.scene.setState((byte) 1);
    }

    /**
     * A panel box: a rect filled with color, the bar image id along its edges (its height is the
     * border, turned a quarter for the sides) and the image given as corners, all at one depth.
     */
    static void queueBox(short id, int image, int x, int y, int w, int h, int color, int depth) {
        // The fill is queued first, so at the same depth it lies under the edges and corners.
        SpriteBank.queueRect((byte) 1, x, y, w, h, true, 0, color, depth);
        Image bar = SpriteBank.getImage(id);
        int barW = bar.getWidth();
        int barH = bar.getHeight();
        // The bar is tiled along the top and bottom, the last tile cut to fit: a 50-pixel bar
        // covers 232 pixels with four whole tiles and one of 32.
        for (int i = 0; i < w; i += barW) {
            SpriteBank.queueImageRegion(id, x + i, y, 0, 0, Math.min(barW, w - i), barH, 20, (byte) 0, depth);
            SpriteBank.queueImageRegion(id, x + i, y + h - barH, 0, 0, Math.min(barW, w - i), barH, 20, (byte) 2, depth);
        }
        // The sides step by barW because the turned bar spans barW down and barH across.
        for (int i = 0; i < h; i += barW) {
            SpriteBank.queueImageRegion(id, x, y + i, 0, 0, Math.min(barW, h - i), barH, 20, (byte) 4, depth);
            SpriteBank.queueImageRegion(id, x + w - barH, y + i, 0, 0, Math.min(barW, h - i), barH, 20, (byte) 4, depth);
        }
        // Each corner is anchored to its own corner of the box (LEFT | TOP, RIGHT | TOP, LEFT |
        // BOTTOM, RIGHT | BOTTOM) with its own transform.
        SpriteBank.queueImage(image, x, y, 20, (byte) 0, depth);
        SpriteBank.queueImage(image, x + w, y, 24, (byte) 1, depth);
        SpriteBank.queueImage(image, x, y + h, 36, (byte) 2, depth);
        SpriteBank.queueImage(image, x + w, y + h, 40, (byte) 3, depth);
    }

    /**
     * Draws SpriteBank's queue on this frame's Graphics, lowest depth first; items of one depth
     * keep the order they were queued in. The queue is empty afterwards.
     */
    static void flush() {
        int[] order = SpriteBank.drawOrder;
        int count = SpriteBank.queueCount;
        // Insertion sort with a strict >, so items of equal depth keep their queue order.
        for (int i = 1; i < count; i++) {
            int item = order[i];
            int j = i - 1;
            while (j >= 0 && SpriteBank.depth[order[j]] > SpriteBank.depth[item]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = item;
        }
        for (int i = 0; i < count; i++) {
            // graphics is the one paint set this frame.
            SpriteBank.drawQueued(graphics, order[i]);
        }
        SpriteBank.queueCount = 0;
    }
}
