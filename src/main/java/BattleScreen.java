/*
 * Runs one turn-based fight as a byte-coded state machine. onKey reacts to input, update advances
 * the logic once per tick, and render draws the scene; in state 2 render can also pick an
 * auto-battle command, and in state 11 it runs the whole win/loss settlement. startBattle builds
 * and places the party and enemy Fighter arrays. In each round, state 1 picks the living fighter
 * with the highest initiative who has not yet acted, and state 6 applies that fighter's status
 * effects. A command then comes from the menus (2, 4, 7, 10) or from the enemy logic (3), and
 * state 5 plays the skill, applying damage that was worked out before the animation began. The
 * static cursor and phaseTick are shared by every phase and cleared by setState, so their values
 * mean something only inside the current state.
 */
import java.util.Vector;

public final class BattleScreen {
    /**
     * Static, so every instance works with the world passed to the most recent constructor call.
     */
    private static GameWorld game;
    /**
     * Grabbed from GameUi.instance when the object is built; the menus store their indexes and the
     * canUse / confirmed flags on this panel.
     */
    private GameUi panel;
    /**
     * Built by startBattle. An index i here is what selectedIndex holds when it is below 10.
     */
    Fighter[] party;
    /**
     * Built fresh by startBattle for each fight. When an enemy acts, selectedIndex holds its index
     * plus 10.
     */
    Fighter[] enemies;
    /**
     * Assigned only by loadSkill. computeEffects, applyEffects, applySkillStatus and the state 5
     * animation all read it, so it must be loaded before any of them runs.
     */
    private SpriteInfo currentSkill;
    /**
     * Set when an item is confirmed in state 7. The full-HP/MP checks in state 4 and updateItemUse
     * in state 9 read it.
     */
    private Equipment currentItem;
    /**
     * 通用光标：指令、目标、结算流程都会复用
     */
    static int cursor = 0;
    /**
     * Copied from the targetType of the loaded skill or item. Values 0 to 6 choose the target
     * shape in selectTargets, canTarget, isValidTarget and drawTargetCursor, for example 3 for one
     * opponent, 4 for all living opponents and 6 for every fighter.
     */
    public byte targetMode;
    /**
     * Per-state frame counter. setState leaves it as it is, so most transitions set it to 0
     * themselves. States 6 and 9 advance it every tick, state 5 from 2 onward, and state 11 uses
     * it to time a results page before a key may turn it.
     */
    static int phaseTick = 0;
    /**
     * 战斗状态
     */
    static byte state = 0;
    /**
     * Outcome left for the caller of GameUi.endBattle: 0 when every party member is down, 1 after
     * the victory settlement finishes.
     */
    public static int battleResult;
    /**
     * setState records the state being left here. Target selection (state 4) uses it to know
     * whether it came from the command wheel, the skill list or the item list, and cancel returns
     * there.
     */
    private byte lastState = 0;
    /**
     * Checked only in state 2; setState sets it back to true on every transition.
     */
    private boolean acceptInput = true;
    /**
     * When false, the escape command shows a message instead of starting the escape skill.
     */
    static boolean canEscape = true;
    static boolean isInBattle = false;
    /**
     * Switched by key code 57 in any state and cleared by startBattle. While true, state 2
     * commands are chosen by autoSelectTarget.
     */
    private static boolean isAutoBattle;
    /**
     * 战斗总回合数
     */
    private static int turnCount;
    /**
     * While true, update still ticks fighter animations but skips all battle logic, and render
     * darkens the screen and hides the HUD and the start message.
     */
    static boolean suspended;
    /**
     * Result of the single escape roll made in state 5, read once the escape animation reaches
     * step 9.
     */
    private static boolean escaped = false;
    static byte pendingKey = -1;
    /**
     * Lines for the results panel drawn by drawResults. showLevelUp and showSkillLearn set it to
     * null to signal that nothing is left to announce.
     */
    private String[] messages;
    /**
     * Advanced and clamped by drawResults; reset to 0 when a key turns a results page.
     */
    private int scrollTick;
    /**
     * Reward multipliers (1 to 3) recomputed on the first frame of a victory.
     */
    private byte expRate = 1;
    private byte goldRate = 1;
    /**
     * Collects experience earned while fighters[0] is above Fighter.maxLevel.
     */
    private static short overflowExp = 0;
    static int frameCounter = 0;
    static int attackIndex = 0;
    static boolean battleOver = false;
    /**
     * Index within party or enemies chosen by the player, auto battle or pickTarget. selectTargets
     * reads it only for the single-target modes 0, 1, 3 and 5.
     */
    private byte targetIndex;
    /**
     * Counts applyEffects calls during one action, so it measures frames of the hit phase. It is
     * compared with the skill's hitFrames and shakeFrame, and finishActor sets it back to 0.
     */
    private int hitFrame;
    // 漂字每一帧的X、Y偏移
    private byte[][] floatOffsets = {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -8, -15, -20, -23, -24, -25, -25, -25}};
    // 元素为 {数值, 类型, x, y, 帧}
    private Vector floatingTexts = new Vector<>();
    /**
     * Indexed by GameMap.backgroundIndex in render, where image 30 gets a different animated
     * overlay from the others.
     */
    public static final short[] BACKGROUND_IMAGES = {30, 31, 32, 33};
    /**
     * Rebuilt by selectTargets for each action. computeEffects fills each target's damageValues,
     * applyEffects spends them, and state 5 moves the actor next to targets[0].
     */
    Fighter[] targets;
    /**
     * X offsets for the command wheel sliding in. render increments menuSlideStep before reading
     * it, so the frames after startBattle use 200, 150, 90, 20 and then stay at 0.
     */
    private int[] menuSlideX = {240, 200, 150, 90, 20, 0};
    private byte menuSlideStep = 0;
    /**
     * 1 after a down key and -1 after an up key. While it is not 0, confirm is ignored; render
     * moves the cursor and sets this back to 0 when the rotation animation ends.
     */
    private byte cursorDirection = 0;
    /**
     * Frame 0 to 4 of the wheel rotation, used as the row of cursorOffsets.
     */
    private int cursorFrame = 0;
    /**
     * One row per rotation frame. The columns are y shifts for the top, middle and bottom icons,
     * mirrored for the other direction.
     */
    private int[][] cursorOffsets = {{0, 0, 0}, {-3, 7, -7}, {3, 12, -16}, {10, 16, -24}, {20, 20, -30}};
    /**
     * 当前行动者：小于10为我方，否则为敌方序号+10
     */
    byte selectedIndex = 0;

    /**
     * Keeps the world statically and takes the UI singleton. Nothing battle-related is set up
     * until startBattle.
     */
    public BattleScreen(GameWorld world) {
        game = world;
        panel = GameUi.instance;
    }

    /**
     * Fills party and enemies, places them, and resets per-fight flags. It does not set state,
     * cursor or phaseTick, so those keep whatever values they had.
     */
    public final void startBattle(byte[] partyGroup, short[] enemyGroup) {
        // 导入队伍
        party = new Fighter[partyGroup.length];
        for (int i = 0; i < partyGroup.length; i++) {
            // Ids up to 3 reuse the persistent GameWorld.fighters objects, so HP, MP, rage and
            // experience changed in battle stay on them. Higher ids create a temporary Fighter
            // configured from that id.
            if (partyGroup[i] <= 3) {
                party[i] = GameWorld.fighters[partyGroup[i]];
            } else {
                party[i] = new Fighter(game);
                party[i].configure((short) partyGroup[i]);
            }
        }

        // 导入敌人
        enemies = new Fighter[enemyGroup.length];
        for (int i = 0; i < enemyGroup.length; i++) {
            enemies[i] = new Fighter(game);
            enemies[i].configure(enemyGroup[i]);
        }

        // 站位
        switch (party.length) {
            case 1:
                party[0].posX = GameMap.viewWidth - 65;
                party[0].posY = 170;
                break;
            case 2:
                party[0].posX = GameMap.viewWidth - 65;
                party[0].posY = 140;
                party[1].posX = GameMap.viewWidth - 65;
                party[1].posY = 210;
                break;
            case 3:
                party[0].posX = GameMap.viewWidth - 65;
                party[0].posY = 140;
                party[1].posX = GameMap.viewWidth - 40;
                party[1].posY = 170;
                party[2].posX = GameMap.viewWidth - 65;
                party[2].posY = 210;
                break;
            default:
                break;
        }
        // Enemies mirror the party on the left at fixed x 65, with a middle third enemy at x 40.
        switch (enemies.length) {
            case 1:
                enemies[0].posX = 65;
                enemies[0].posY = 170;
                break;
            case 2:
                enemies[0].posX = 65;
                enemies[0].posY = 140;
                enemies[1].posX = 65;
                enemies[1].posY = 210;
                break;
            case 3:
                enemies[0].posX = 65;
                enemies[0].posY = 140;
                enemies[1].posX = 40;
                enemies[1].posY = 170;
                enemies[2].posX = 65;
                enemies[2].posY = 210;
                break;
            default:
                break;
        }
        // 战斗属性
        for (int i = 0; i < party.length; i++) {
            // The starting spot is kept as home so an actor can be put back there, as a failed
            // escape does.
            party[i].homeX = party[i].posX;
            party[i].homeY = party[i].posY;
            party[i].critical = false;
            party[i].hit = false;
            party[i].damageValues = null;
            // Party faces left and enemies face right. Other code uses facingRight as the side
            // test: state 6 sends facing-right actors to enemy logic (3) and the others to the
            // command wheel (2).
            party[i].facingRight = false;
            party[i].turnDone = false;
            party[i].setState((byte) 0);
            // Only party members get a random starting animation step (up to 7); enemies keep what
            // setState gives them.
            party[i].animStep = GameWorld.randomUpTo(7);
            // Status tables start empty at the start of every battle, including for the persistent
            // party members.
            resetStatuses(party[i]);
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].homeX = enemies[i].posX;
            enemies[i].homeY = enemies[i].posY;
            enemies[i].critical = false;
            enemies[i].hit = false;
            enemies[i].damageValues = null;
            enemies[i].facingRight = true;
            enemies[i].turnDone = false;
            enemies[i].setState((byte) 0);
            resetStatuses(enemies[i]);
        }
        // Also clears auto battle, escape and the round counter, and restarts the wheel slide-in.
        resetActionFlags();
        isAutoBattle = false;
        escaped = false;
        GameWorld.inBattle = true;
        turnCount = 0;
        menuSlideStep = 0;
    }

    /**
     * Drops the battle references. After this, update and render must not run until startBattle is
     * called again, because both index party and enemies.
     */
    public final void clear() {
        party = null;
        enemies = null;
        currentSkill = null;
        currentItem = null;
    }

    /**
     * Clears the hit, critical and damage data of one action for everyone. finishActor calls this
     * so values worked out for one actor never leak into the next action.
     */
    private void resetActionFlags() {
        for (int i = 0; i < party.length; i++) {
            party[i].critical = false;
            party[i].hit = false;
            party[i].damageValues = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].critical = false;
            enemies[i].hit = false;
            enemies[i].damageValues = null;
        }
    }

    /**
     * Key code 57 flips auto battle before the state switch, so it works in every state. Inside
     * the switch, break handled and return both end the call.
     */
    public final void onKey(int keyCode) {
        if (keyCode == 57) {
            isAutoBattle = !isAutoBattle;
        }
        handled:
        switch (state) {
            // 玩家指令选择
            case 2:
                // Command wheel input is taken only while acceptInput is true.
                if (acceptInput) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:// 确定
                            // A confirm during the rotation animation is dropped, because cursor
                            // only changes when the animation finishes in render.
                            if (cursorDirection != 0) {
                                return;
                            }
                            // cursor holds the wheel position 0 to 4 that render keeps updated.
                            switch (cursor) {
                                // 攻击
                                case 0:
                                    // setState clears cursor, so the starting target from
                                    // getTargetIndex must be set after it.
                                    loadSkill(getSkillCode(party[selectedIndex]));
                                    setState((byte) 4);
                                    cursor = getTargetIndex();
                                    break;
                                // 法术
                                case 1:
                                    // Opens the skill list at its first entry; state 4 follows
                                    // from there.
                                    setState((byte) 10);
                                    panel.skillCursor = 0;
                                    break;
                                // 道具
                                case 2:
                                    // Opens the bag item list (state 7), starting from the first
                                    // row.
                                    panel.menuIndex = 0;
                                    panel.resetMenu();
                                    GameUi.waitTime = 100;
                                    setState((byte) 7);
                                    break;
                                // Shows a grid built from rows 0 to 10 (state 12); confirming a
                                // row leads to the amount dialog (state 13).
                                case 3:
                                    panel.setItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
                                    panel.menuIndex = 0;
                                    GameUi.waitTime = 250;
                                    setState((byte) 12);
                                    break;
                                // 逃跑
                                case 4:
                                    // Loads skill 19 and plays it in state 5 straight away, with
                                    // no target step. escaped is cleared so an earlier roll cannot
                                    // decide this attempt.
                                    if (canEscape) {
                                        loadSkill(19);
                                        setState((byte) 5);
                                        phaseTick = 0;
                                        escaped = false;
                                        break;
                                    }
                                    DisplayMetrics.showMessages(new String[]{"BOSS战斗不可逃跑"});
                                    break;
                                case 5:
                                    // Loads skill 47 and applies it at once, using the targetIndex
                                    // left from an earlier action; applyEffects turns each landed
                                    // hit of skill 47 into 99999 damage.
                                    loadSkill(47);
                                    selectTargets(targetMode);
                                    computeEffects(party[selectedIndex]);
                                    game.scene.playEvent(47);
                                    phaseTick = 0;
                                    setState((byte) 5);
                                    phaseTick = 0;
                                    return;
                                default:
                                    return;
                            }
                            break handled;
                        // Down rotates the wheel toward lower cursor values (0 wraps to 4), up
                        // toward higher ones; render does the actual change.
                        case -2:
                        case 56:// 下
                            cursorDirection = 1;
                            break handled;
                        case -1:
                        case 50:// 上
                            cursorDirection = -1;
                            break handled;
                        default:
                            break;
                    }
                    // Any other key in state 2 is ignored.
                    return;
                }
                break;

            // 目标选择
            case 4:
                // Target selection, used for wheel attacks, skills (both go through lastState 2 or
                // 10) and items (lastState 7).
                switch (keyCode) {
                    case -11:
                    case -7:// 取消
                        // Going back to the previous menu also resets cursor to 0 through
                        // setState.
                        setState(lastState);
                        break handled;
                    case -6:
                    case -5:
                    case 53:// 确定
                        switch (lastState) {
                            // 作战指令、法术
                            case 2:
                            case 10:
                                // For the all-target modes (0, 2, 4, 6) the cursor value does not
                                // matter and the check always passes.
                                if (isValidTarget(targetMode, cursor)) {
                                    // Order matters here: targets are chosen and all damage is
                                    // worked out before the animation state begins, and the
                                    // skill's cost is paid only once the choice is accepted.
                                    targetIndex = (byte) cursor;
                                    selectTargets(targetMode);
                                    computeEffects(party[selectedIndex]);
                                    setState((byte) 5);
                                    phaseTick = 0;
                                    game.applySkillCost(party[selectedIndex], currentSkill);
                                    break;
                                }
                                DisplayMetrics.showMessages(new String[]{"目标不符合"});
                                break;
                            // 道具使用
                            case 7:
                                if (isValidTarget(targetMode, cursor)) {
                                    targetIndex = (byte) cursor;
                                    // 防止使用无意义的气血、灵力道具
                                    if (targetMode == 1) {
                                        // Single-ally items are refused when the resource they
                                        // restore is already full. An item that restores both HP
                                        // and MP is refused as soon as either one is full.
                                        if ((currentItem.hpBase > 0 || currentItem.hpPercent > 0)
                                                && party[targetIndex].hp == party[targetIndex].maxHp) {
                                            DisplayMetrics.showMessages(new String[]{"气血已满"});
                                            return;
                                        }
                                        if ((currentItem.mpBase > 0 || currentItem.mpPercent > 0)
                                                && party[targetIndex].mp == party[targetIndex].maxMp) {
                                            DisplayMetrics.showMessages(new String[]{"灵力已满"});
                                            return;
                                        }
                                    } else if (targetMode == 2) {
                                        // For whole-party items, the item is refused only when
                                        // every member is full in that resource. For example, with
                                        // three members and two at full HP, fullHp is 2, so a
                                        // healing item still goes through.
                                        byte fullHp = 0;
                                        byte fullMp = 0;
                                        for (int i = 0; i < party.length; i++) {
                                            if ((currentItem.hpBase > 0 || currentItem.hpPercent > 0)
                                                    && party[i].hp == party[i].maxHp) {
                                                fullHp++;
                                            }
                                        }
                                        for (int i = 0; i < party.length; i++) {
                                            if ((currentItem.mpBase > 0 || currentItem.mpPercent > 0)
                                                    && party[i].mp == party[i].maxMp) {
                                                fullMp++;
                                            }
                                        }
                                        if (fullHp == party.length) {
                                            DisplayMetrics.showMessages(new String[]{"气血已满"});
                                            return;
                                        }
                                        if (fullMp == party.length) {
                                            DisplayMetrics.showMessages(new String[]{"灵力已满"});
                                            return;
                                        }
                                    }
                                    // The item is taken from the bag when the target is accepted,
                                    // before the use animation in state 9 applies it.
                                    selectTargets(targetMode);
                                    phaseTick = 0;
                                    game.consumeFromBag(panel.menuItems[panel.menuIndex], 1, (byte) 0, false,
                                            GameWorld.bagItems);
                                    setState((byte) 9);
                                    break;
                                }
                                DisplayMetrics.showMessages(new String[]{"目标不符合"});
                                return;
                            default:
                                return;
                        }
                        break handled;
                    // Moves to the next targetable slot, jumping over at most one that fails
                    // canTarget. With living enemies 0 and 2, down from 0 skips the dead 1 and
                    // lands on 2; if no slot qualifies, the cursor stays put.
                    case -2:
                    case 56:// 下
                        if (canTarget(targetMode, cursor + 1)) {
                            cursor++;
                            break handled;
                        }
                        if (canTarget(targetMode, cursor + 2)) {
                            cursor += 2;
                            break handled;
                        }
                        break;
                    case -1:
                    case 50:// 上
                        // Same rule going up: try the slot just above, then the one two above.
                        if (canTarget(targetMode, cursor - 1)) {
                            cursor--;
                            break handled;
                        }
                        if (canTarget(targetMode, cursor - 2)) {
                            cursor -= 2;
                            break handled;
                        }
                        break;
                    default:
                        break;
                }
                // Keys with no target-selection meaning are ignored.
                return;

            // 道具列表
            case 7:
                // Item list navigation. panel.menuIndex indexes the bag, and drawItemMenu recounts
                // menuCount on every render.
                switch (keyCode) {
                    case -11:
                    case -7:// 取消
                        setState((byte) 2);
                        break handled;
                    case -6:
                    case -5:
                    case 53:// 确定
                        // panel.canUse is recomputed by drawItemMenu each frame. Bag entries are
                        // byte arrays whose index 2 holds the item id.
                        if (panel.canUse) {
                            byte itemId = ((byte[]) GameWorld.bagItems.elementAt(panel.menuItems[panel.menuIndex]))[2];
                            currentItem = GameWorld.items[itemId];
                            targetMode = currentItem.targetType;
                            setState((byte) 4);
                        }
                        break;
                    case -2:
                    case 56:// 下
                        // Stops at the ends instead of wrapping.
                        panel.menuIndex = (byte) (panel.menuIndex == panel.menuCount - 1 ? panel.menuCount - 1
                                : panel.menuIndex + 1);
                        break handled;
                    case -1:
                    case 50:// 上
                        panel.menuIndex = (byte) (panel.menuIndex == 0 ? 0 : panel.menuIndex - 1);
                        break handled;
                    default:
                        break;
                }
                return;

            // 法术列表
            case 10:
                // Skill list navigation using panel.skillCursor, clamped between 0 and skillCount
                // minus 1.
                switch (keyCode) {
                    case -11:
                    case -7:// 取消
                        setState((byte) 2);
                        break handled;
                    case -6:
                    case -5:
                    case 53:// 确定
                        // A fighter with no skill array, or a skill the panel marks as unusable,
                        // cannot be confirmed.
                        if (party[selectedIndex].skills != null && panel.canUse) {
                            loadSkill(party[selectedIndex].skills[panel.skillCursor]);
                            setState((byte) 4);
                            // Set after setState for the same reason as the wheel attack: setState
                            // clears cursor.
                            cursor = getTargetIndex();
                        }
                        break;
                    case -2:
                    case 56:// 下
                        panel.skillCursor = (byte) (panel.skillCursor == panel.skillCount - 1 ? panel.skillCount - 1
                                : panel.skillCursor + 1);
                        break handled;
                    case -1:
                    case 50:// 上
                        panel.skillCursor = (byte) (panel.skillCursor == 0 ? 0 : panel.skillCursor - 1);
                        break handled;
                    default:
                        break;
                }
                return;

            // 结算信息翻页
            case 11:
                // In the settlement state a key turns the page only after the current page has
                // shown for at least 3 frames. Each turn increments cursor, which finishBattle
                // reads as its stage number.
                if (phaseTick >= 3) {
                    cursor++;
                    phaseTick = 0;
                    scrollTick = 0;
                    return;
                }
                break;

            // 物品选择
            case 12:
                // Grid navigation: left and right keys move one row of three, and up and down move
                // one cell, clamped at both ends.
                switch (keyCode) {
                    case -11:
                    case -7:// 取消
                        setState((byte) 2);
                        break handled;
                    case -6:
                    case -5:
                    case 53:// 确定
                        // Only rows whose first byte is non-zero open the amount dialog, which
                        // starts at 1 with the first choice selected.
                        if (panel.menuRows[panel.menuIndex][0] != 0) {
                            panel.amount = 1;
                            panel.confirmChoice = 0;
                            setState((byte) 13);
                        }
                        break;
                    // With 11 cells, index 7 moves to 10, but index 8 stays put because 8 is at
                    // least menuCount minus 3.
                    case -4:
                    case 54:
                        panel.menuIndex = (byte) (panel.menuIndex >= panel.menuCount - 3 ? panel.menuIndex
                                : panel.menuIndex + 3);
                        break handled;
                    case -3:
                    case 52:
                        // Moving back three cells from index 3 or less goes to 0, so 5 becomes 2
                        // and 3 becomes 0.
                        panel.menuIndex = (byte) (panel.menuIndex <= 3 ? 0 : panel.menuIndex - 3);
                        break handled;
                    case -2:
                    case 56:// 下
                        panel.menuIndex = (byte) (panel.menuIndex == panel.menuCount - 1 ? panel.menuCount - 1
                                : panel.menuIndex + 1);
                        break handled;
                    case -1:
                    case 50:// 上
                        panel.menuIndex = (byte) (panel.menuIndex == 0 ? 0 : panel.menuIndex - 1);
                        break handled;
                    default:
                        break;
                }
                return;

            // 数量确认
            case 13:
                // Amount dialog. Only key -7 cancels here; key -11 falls through to the default
                // case.
                switch (keyCode) {
                    case -7:// 取消
                        setState((byte) 12);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirming choice 0 sets panel.confirmed and stays in this state; choice
                        // 1 goes back to the grid.
                        switch (panel.confirmChoice) {
                            // 是
                            case 0:
                                panel.confirmed = true;
                                break;
                            case 1:
                                setState((byte) 12);
                                break handled;
                            default:
                                break;
                        }
                        return;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Any horizontal key toggles between the two choices.
                        panel.confirmChoice = (byte) (panel.confirmChoice == 0 ? 1 : 0);
                        return;
                    case -2:
                    case 56:
                        // The amount wraps within 1 to 9: down from 1 gives 9, and up from 9 gives
                        // 1.
                        panel.amount = (byte) (panel.amount == 1 ? 9 : panel.amount - 1);
                        return;
                    case -1:
                    case 50:
                        panel.amount = (byte) (panel.amount == 9 ? 1 : panel.amount + 1);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps fighterKind to the skill id used for a basic attack; any kind not listed gets skill 0.
     */
    private static byte getSkillCode(Fighter fighter) {
        switch (fighter.fighterKind) {
            case 0:
                return 0;
            case 1:
                return 10;
            case 2:
                return 5;
            case 3:
                return 42;
            default:
                return 0;
        }
    }

    /**
     * Screen shake and fighter animations advance even while suspended; only the state machine
     * below pauses.
     */
    public final void update() {
        GameWorld.updateShake();
        for (int i = 0; i < party.length; i++) {
            party[i].tick();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].tick();
        }
        if (suspended) {
            return;
        }
        switch (state) {
            // 战斗开始
            case 0:
                // State 0 is a 10-tick intro that counts in cursor before the first actor is
                // chosen.
                if (++cursor >= 10) {
                    setState((byte) 1);
                    return;
                }
                break;

            // 选择下一个行动者
            case 1:
                // Defeat or victory both lead to the settlement state; finishBattle tells them
                // apart.
                if (!checkPartyDead()) {
                    // 判断是否敌人全死
                    boolean enemiesDead = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            enemiesDead = false;
                            break;
                        }
                    }
                    if (!enemiesDead) {
                        // 判断是否全都行动完了
                        boolean roundOver = true;
                        // A round is over only when no living fighter on either side is still
                        // waiting to act; fighters who are down do not hold it up.
                        for (int i = 0; i < party.length; i++) {
                            if (!party[i].turnDone && party[i].hp > 0) {
                                roundOver = false;
                                break;
                            }
                        }
                        if (roundOver) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (!enemies[i].turnDone && enemies[i].hp > 0) {
                                    roundOver = false;
                                    break;
                                }
                            }
                            // turnCount goes up once per finished round and drives the turn-based
                            // enemy patterns in state 3.
                            if (roundOver) {
                                turnCount++;
                            }
                        }
                        // 新回合开始，重置行动标记
                        if (roundOver) {
                            // Clearing every flag, including those of fallen fighters, starts the
                            // new round.
                            for (int i = 0; i < party.length; i++) {
                                party[i].turnDone = false;
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].turnDone = false;
                            }
                        }
                        // 寻找敏捷最高且未行动的存活者
                        byte next = 0;
                        // Party members are scanned first and enemies must beat them strictly, so
                        // ties go to the earliest party member. Starting from -1 lets an
                        // initiative of 0 qualify; if no one qualifies, next stays 0.
                        byte bestInitiative = -1;
                        for (int i = 0; i < party.length; i++) {
                            if (!party[i].turnDone && party[i].hp > 0 && party[i].initiative > bestInitiative) {
                                bestInitiative = party[i].initiative;
                                next = (byte) i;
                            }
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].turnDone && enemies[i].hp > 0 && enemies[i].initiative > bestInitiative) {
                                bestInitiative = enemies[i].initiative;
                                next = (byte) (i + 10);
                            }
                        }
                        // The camera goes back to its origin before every turn.
                        GameMap.setCamera(0, 0);
                        selectedIndex = next;
                        // Every actor goes through state 6 for status effects first; state 6 then
                        // sends them to command input (2) or enemy logic (3).
                        setState((byte) 6);
                        phaseTick = 0;
                    } else {
                        setState((byte) 11);
                        phaseTick = 0;
                    }
                } else {
                    setState((byte) 11);
                    phaseTick = 0;
                }
                phaseTick = 0;
                return;

            case 2:
                // 自动战斗
                if (isAutoBattle) {
                    // Auto battle skips the wheel and starts a basic attack on a random living
                    // enemy.
                    autoSelectTarget();
                    return;
                }
                break;

            // 敌人行动
            case 3: {
                // Enemy logic: the pattern chooses a slot in the enemy's skill list, then the
                // target and damage are worked out right away.
                byte enemyIndex = (byte) (selectedIndex - 10);
                Fighter enemy = enemies[enemyIndex];
                byte skillSlot;
                // Patterns mix chance rolls with turnCount cycles. Pattern 3 on turn 5 gives slot
                // 2 because 5 % 3 is 2; on other turns it is slot 0 with 70% chance, otherwise 1.
                // Pattern 7 uses slot 1 on turns ending in 2, slot 2 on turns ending in 9, and
                // slot 0 otherwise.
                switch (enemy.pattern) {
                    case 0:
                        skillSlot = (byte) (SpriteBank.rollChance(40) ? 0 : GameWorld.randomUpTo(enemy.skills.length - 1));
                        break;
                    case 1:
                        skillSlot = (byte) (SpriteBank.rollChance(30) ? 0 : GameWorld.randomUpTo(enemy.skills.length - 1));
                        break;
                    case 2:
                        skillSlot = (byte) (turnCount % 2 == 1 && !SpriteBank.rollChance(30) ? 1 : 0);
                        break;
                    case 3:
                        skillSlot = (byte) (turnCount % 3 == 2 ? 2 : SpriteBank.rollChance(70) ? 0 : 1);
                        break;
                    case 4:
                        skillSlot = (byte) (turnCount % 99 == 1 ? 2 : SpriteBank.rollChance(40) ? 0 : 1);
                        break;
                    case 5:
                        skillSlot = (byte) (turnCount % 5 == 2 ? 2 : SpriteBank.rollChance(40) ? 0 : 1);
                        break;
                    case 6:
                        skillSlot = (byte) (turnCount % 5 == 2 ? 3
                                : SpriteBank.rollChance(40) ? 0 : GameWorld.randomRange(1, 2));
                        break;
                    case 7:
                        skillSlot = turnCount % 10 == 2 ? (byte) 1 : turnCount % 10 == 9 ? (byte) 2 : (byte) 0;
                        break;
                    case 8:
                        skillSlot = turnCount % 5 == 3 ? (byte) 1 : turnCount % 5 == 2 ? (byte) 2 : (byte) 0;
                        break;
                    case 9:
                        skillSlot = turnCount % 5 == 1 ? (byte) 1 : turnCount % 5 == 3 ? (byte) 2 : (byte) 0;
                        break;
                    case 10:
                        skillSlot = turnCount % 14 == 0 ? (byte) 1
                                : turnCount % 14 == 3 ? (byte) 2
                                : turnCount % 14 == 6 ? (byte) 1
                                : turnCount % 14 == 9 ? (byte) 2 : turnCount % 25 == 0 ? (byte) 3 : (byte) 0;
                        break;
                    case 11:
                        skillSlot = (byte) (turnCount % 5 == 1 ? 2 : SpriteBank.rollChance(40) ? 0 : 1);
                        break;
                    default:
                        skillSlot = 0;
                        break;
                }
                // 超出技能列表时退回第一个技能
                byte chosen = skillSlot;
                // A pattern slot beyond the enemy's skill list is logged to the console and
                // replaced by slot 0.
                if (skillSlot > enemy.skills.length - 1) {
                    System.out.println(enemy.name + " skillType: " + chosen + "   出错！！！");
                    chosen = 0;
                }
                // Skill, target, target list and damage are all settled before the animation
                // starts.
                loadSkill(enemy.skills[chosen]);
                targetIndex = pickTarget(targetMode);
                selectTargets(targetMode);
                computeEffects(enemies[enemyIndex]);
                phaseTick = 0;
                setState((byte) 5);
                return;
            }

            // 招式演出
            case 5: {
                // Skill animation. Phases 0 and 1 follow the actor's movement and poses; from
                // phase 2 on, the common tail below counts down to the end of the turn.
                Fighter actor = selectedIndex < 10 ? party[selectedIndex] : enemies[selectedIndex - 10];
                // The actionType of the skill chooses where the actor stands and which poses play.
                switch (currentSkill.actionType) {
                    // 突击
                    case 0:
                        // Melee stands 30 pixels to the side the target faces; kinds 0 and 2 are
                        // then sent to 45 pixels instead. applyEffects runs every tick of phase 0,
                        // so hitFrame counts those ticks and damage lands on the skill's
                        // hitFrames.
                        if (phaseTick == 0) {
                            actor.moveTo(targets[0].posX + (targets[0].facingRight ? 30 : -30), targets[0].posY);
                            if (actor.fighterKind == 0 || actor.fighterKind == 2) {
                                actor.moveTo(targets[0].posX + (targets[0].facingRight ? 45 : -45), targets[0].posY);
                            }
                            changeActorState(actor, (byte) 5);
                            // 未命中的目标做闪避动作
                            if (currentSkill.damageType == 1 && !targets[0].hit) {
                                // Only physical skills (damageType 1) that missed play the
                                // target's dodge pose.
                                changeActorState(targets[0], (byte) 7);
                            }
                            // Called on every tick of phase 0, so hitFrame keeps advancing through
                            // the attack.
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        // Phase 1 only switches the actor to pose 6.
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 6);
                        }
                        break;
                    // 远程
                    case 1:
                        // Ranged attacks keep a distance of 70 pixels, with kind 0 at 50 and kind
                        // 3 at 24.
                        if (phaseTick == 0) {
                            actor.moveTo(targets[0].posX + (targets[0].facingRight ? 70 : -70), targets[0].posY);
                            if (actor.fighterKind == 0) {
                                actor.moveTo(targets[0].posX + (targets[0].facingRight ? 50 : -50), targets[0].posY);
                            }
                            if (actor.fighterKind == 3) {
                                actor.moveTo(targets[0].posX + (targets[0].facingRight ? 24 : -24), targets[0].posY);
                            }
                            changeActorState(actor, (byte) 8);
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 6);
                        }
                        break;
                    // 群战
                    case 2:
                        if (phaseTick == 0) {
                            // Group attacks move the actor to the middle of the view at y 170.
                            actor.moveTo(GameMap.viewWidth / 2, 170);
                            changeActorState(actor, (byte) 9);
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 6);
                        }
                        break;
                    // 特效出在对方身上
                    case 3:
                        // Phase 0 shows the casting pose. Phase 1 draws the effect on the targets
                        // and calls applyEffects on each tick, and only facing-right actors switch
                        // to pose 6 at phase 3.
                        if (phaseTick == 0) {
                            changeActorState(actor, (byte) 12);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 0);
                            if (currentSkill.effect != 0) {
                                game.drawFighterFx(currentSkill.effect, targets);
                            }
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 3 && actor.facingRight) {
                            changeActorState(actor, (byte) 6);
                        }
                        break;
                    // 术法
                    case 4:
                    case 5:
                        // Types 4 and 5 differ only in where the effect is drawn: type 4 on the
                        // targets, type 5 as a stage effect whose side flag comes from
                        // facingRight.
                        if (phaseTick == 0) {
                            changeActorState(actor, (byte) 12);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 1);
                            if (currentSkill.effect != 0) {
                                if (currentSkill.actionType == 4) {
                                    game.drawFighterFx(currentSkill.effect, targets);
                                } else {
                                    game.drawStage(currentSkill.effect, actor.facingRight ? 1 : 0);
                                }
                            }
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        // From phase 2 on, actors not facing right go back to pose 0, while
                        // facing-right actors switch to pose 6 at phase 3.
                        if (phaseTick >= 2) {
                            if (actor.facingRight) {
                                if (phaseTick == 3) {
                                    changeActorState(actor, (byte) 6);
                                }
                                break;
                            }
                            changeActorState(actor, (byte) 0);
                        }
                        break;
                    // 逃跑
                    case 6:
                        // Escape runs entirely in phase 0, driven by the actor's animation step
                        // instead of phaseTick.
                        if (phaseTick == 0) {
                            changeActorState(actor, (byte) 7);
                            panel.showMessage(currentSkill.name);
                            // The roll happens once, when the animation reaches step 1, using the
                            // actor's escapeChance.
                            if (actor.animStep == 1) {
                                escaped = SpriteBank.rollChance(actor.escapeChance);
                            }
                            // Success ends the battle at step 9. On failure the message appears
                            // once at step 9, and when the animation ends the actor returns home
                            // and phaseTick jumps to 3, which skips the status roll made at phase
                            // 2.
                            if (actor.animStep >= 9) {
                                // 逃跑成功
                                if (escaped) {
                                    actor.setState((byte) 0);
                                    GameUi.endBattle((byte) 15);
                                    break;
                                }
                                // 逃跑失败
                                if (actor.animStep == 9) {
                                    DisplayMetrics.showMessages(new String[]{"逃跑失败！"});
                                }
                                if (actor.animStep >= actor.frames.length - 1) {
                                    actor.setState((byte) 0);
                                    actor.posX = actor.homeX;
                                    actor.posY = actor.homeY;
                                    phaseTick = 3;
                                }
                            }
                        }
                        break;
                    case 7:
                        if (phaseTick == 0) {
                            actor.moveTo(targets[0].posX + (targets[0].facingRight ? 70 : -70), targets[0].posY);
                            if (actor.fighterKind == 2) {
                                actor.moveTo(targets[0].posX + (targets[0].facingRight ? 85 : -85), targets[0].posY);
                            }
                            changeActorState(actor, (byte) 10);
                            applyEffects(actor);
                            panel.showMessage(currentSkill.name);
                            break;
                        }
                        if (phaseTick == 1) {
                            changeActorState(actor, (byte) 6);
                        }
                        break;
                    default:
                        break;
                }
                // 命中与状态附加延迟出现
                if (phaseTick >= 2) {
                    // The skill's status and the cure effect on the first target happen exactly
                    // once, on the tick when phaseTick is 2.
                    if (phaseTick == 2) {
                        applySkillStatus(targets);
                        GameWorld.applyFighterSkillFx(currentSkill.cureType, targets[0]);
                    }
                    phaseTick++;
                }
                // From phase 2 the turn ends six ticks later: ticks at 2 through 7 each add one,
                // and the sixth reaches 8.
                if (phaseTick >= 8) {
                    finishActor(actor);
                }
                return;
            }

            // 状态效果
            case 6: {
                // Status phase. Ticks below 15 handle poison, 15 to 21 show stun or sleep, and 22
                // settles the turn. Row [i][0] of statusEffects holds turns left and row [i][1]
                // holds power.
                Fighter actor = selectedIndex < 10 ? party[selectedIndex] : enemies[selectedIndex - 10];
                // 中毒
                if (phaseTick < 15) {
                    // Without poison the timeline skips straight to 15.
                    if (actor.statusEffects[2][0] == 0) {
                        phaseTick = 15;
                    } else {
                        panel.showMessage(actor.name + "毒发");
                        if (phaseTick == 4) {
                            // Poison deals power percent of max HP, at least 1. For example, max
                            // HP 350 at power 5 gives 350 * 5 / 100 = 17.
                            short damage = (short) Math.max(1, actor.maxHp * actor.statusEffects[2][1] / 100);
                            actor.hp -= damage;
                            addFloatingText(damage, 0, actor.posX, actor.posY);
                            changeActorState(actor, (byte) 2);
                            wakeIfHit(actor, damage);
                            // One poison turn is used up each time it deals damage.
                            actor.statusEffects[2][0]--;
                            if (actor.hp <= 0) {
                                // 中毒死亡
                                actor.moveTo(GameWorld.randomRange(10, 12),
                                        GameWorld.randomUpTo(20) * (GameWorld.randomUpTo(1) == 0 ? -1 : 1));
                                changeActorState(actor, (byte) 4);
                                actor.hp = 0;
                                finishActor(actor);
                            } else {
                                changeActorState(actor, (byte) 2);
                            }
                        }
                    }
                }
                // 昏迷或睡眠
                if (phaseTick >= 15) {
                    // Stun (index 4) is checked before sleep (index 3); with neither, the timeline
                    // jumps to 22.
                    if (actor.statusEffects[4][0] > 0) {
                        panel.showMessage(actor.name + "昏迷中");
                    } else if (actor.statusEffects[3][0] > 0) {
                        panel.showMessage(actor.name + "睡眠中");
                    } else {
                        phaseTick = 22;
                    }
                }
                if (phaseTick >= 22) {
                    // 昏迷、睡眠时强制结束回合
                    if (actor.statusEffects[4][0] > 0) {
                        // A stunned or sleeping fighter loses the turn. Only one of the two
                        // counters goes down per turn, stun first.
                        actor.statusEffects[4][0]--;
                        resetEmptyStatuses(actor);
                        finishActor(actor);
                        return;
                    }
                    if (actor.statusEffects[3][0] > 0) {
                        actor.statusEffects[3][0]--;
                        resetEmptyStatuses(actor);
                        finishActor(actor);
                        return;
                    }
                    // 回合倒数
                    if (actor.statusEffects[6][0] > 0) {
                        // The counters at indexes 6 and 5 go down only on turns the fighter
                        // actually acts. computeEffects adds their powers to damage reduction and
                        // attack.
                        actor.statusEffects[6][0]--;
                    }
                    if (actor.statusEffects[5][0] > 0) {
                        actor.statusEffects[5][0]--;
                    }
                    // Clearing the power of expired effects here stops their bonuses from being
                    // used in the next damage calculation.
                    resetEmptyStatuses(actor);
                    // Facing-right actors (enemies) go to the enemy logic; the party goes to the
                    // command wheel.
                    setState(actor.facingRight ? (byte) 3 : (byte) 2);
                    phaseTick = 0;
                }
                phaseTick++;
                break;
            }

            // 道具使用
            case 9:
                // State 9 animates and applies the item chosen in state 4 for the acting party
                // member.
                updateItemUse(party[selectedIndex]);
                return;
            default:
                break;
        }
    }

    /**
     * Uses the actor's basic attack on a random living enemy, retrying the random index until it
     * finds one alive. This needs at least one living enemy, which state 1 makes sure of before
     * any command phase.
     */
    private void autoSelectTarget() {
        loadSkill(getSkillCode(party[selectedIndex]));
        byte target;
        for (target = (byte) GameWorld.randomUpTo(enemies.length - 1); enemies[target].hp <= 0;
                target = (byte) GameWorld.randomUpTo(enemies.length - 1)) {
        }
        targetIndex = target;
        selectTargets(targetMode);
        computeEffects(party[selectedIndex]);
        setState((byte) 5);
        phaseTick = 0;
    }

    /**
     * True when no party member has HP above 0; also true for an empty party.
     */
    final boolean isPartyDead() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Eight status slots of {turns, power}. The slots used here are 2 poison, 3 sleep, 4 stun, 5
     * attack bonus and 6 damage reduction.
     */
    private static void resetStatuses(Fighter fighter) {
        fighter.statusEffects = new short[8][2];
    }

    /**
     * Runs on every rendered frame in state 11. cursor holds the stage (0 summary, 1 to 49
     * level-ups, 50 to 99 skills learned, 100 end), and phaseTick holds the frame within that
     * stage.
     */
    private void finishBattle() {
        for (int i = 0; i < enemies.length; i++) {
            resetStatuses(enemies[i]);
        }
        for (int i = 0; i < party.length; i++) {
            resetStatuses(party[i]);
        }
        // 战斗失败
        if (checkPartyDead()) {
            // On defeat the message stays for 10 frames, counted in cursor, before battleResult is
            // set and the battle ends.
            panel.showMessage("战斗失败！");
            if (++cursor >= 10) {
                cursor = 0;
                if (isPartyDead()) {
                    battleResult = 0;
                } else {
                    battleResult = 2;
                }
                GameUi.endBattle((byte) 15);
            }
        } else {
            // 战斗胜利
            panel.showMessage("战斗胜利！");
            // On the first victory frame the rewards are granted once; later frames only draw the
            // summary.
            if (cursor == 0) {
                if (phaseTick == 0) {
                    // 三倍（0、85）、双倍（83）经验；三倍（1、86）、双倍（84）金钱
                    expRate = (byte) (!PaymentScreen.isAvailable(0) || !PaymentScreen.isAvailable(85) ? 3 : !PaymentScreen.isAvailable(83) ? 2 : 1);
                    goldRate = (byte) (!PaymentScreen.isAvailable(1) || !PaymentScreen.isAvailable(86) ? 3 : !PaymentScreen.isAvailable(84) ? 2 : 1);
                    // 金钱
                    GameWorld.gold += sumGold() * goldRate;
                    // 经验值
                    byte earners = 0;
                    // Each living member below the level cap gets the full experience sum times
                    // expRate; it is not split. For example, enemies worth 30 and 20 at rate 2
                    // give each such member 100.
                    for (int i = 0; i < party.length; i++) {
                        if (party[i].hp > 0 && party[i].level < Fighter.maxLevel) {
                            earners++;
                            party[i].exp += sumExpGain() * expRate;
                        }
                    }
                    // 掉落物品
                    byte[] drops = new byte[enemies.length];
                    // Zero to two drops are shown when there are several enemies; a lone enemy
                    // always gives exactly one.
                    byte dropCount = (byte) GameWorld.randomUpTo(2);
                    if (enemies.length == 1) {
                        dropCount = 1;
                    }
                    // Each enemy gets a candidate drop from the dropTable row for its fighterKind,
                    // in a random column 0 or 1; only the first two candidates are used.
                    for (int i = 0; i < enemies.length; i++) {
                        drops[i] = GameDataTables.dropTable[enemies[i].fighterKind][(byte) GameWorld.randomUpTo(1)];
                    }
                    // The summary shows 0 experience when no member could earn it.
                    messages = new String[]{"战斗胜利",
                            "获得经验" + (earners == 0 ? 0 : sumExpGain() * expRate) + "点",
                            "获得金钱" + sumGold() * goldRate + "两"};
                    if (dropCount == 1) {
                        messages = new String[]{"战斗胜利",
                                "获得经验" + (earners == 0 ? 0 : sumExpGain() * expRate) + "点",
                                "获得金钱" + sumGold() * goldRate + "两",
                                "获得" + GameDataTables.itemNames[drops[0]] + "1"};
                        GameWorld.mergeIntoBag(new byte[]{1, 0, drops[0]}, GameWorld.itemBag);
                    } else if (dropCount == 2) {
                        // 两个掉落相同时合并显示
                        if (drops[0] == drops[1]) {
                            // Two equal drops are listed as one line with a count of 2, but both
                            // are still added to the bag separately.
                            messages = new String[]{"战斗胜利",
                                    "获得经验" + (earners == 0 ? 0 : sumExpGain() * expRate) + "点",
                                    "获得金钱" + sumGold() * goldRate + "两",
                                    "获得" + GameDataTables.itemNames[drops[0]] + "2"};
                        } else {
                            messages = new String[]{"战斗胜利",
                                    "获得经验" + (earners == 0 ? 0 : sumExpGain() * expRate) + "点",
                                    "获得金钱" + sumGold() * goldRate + "两",
                                    "获得" + GameDataTables.itemNames[drops[0]] + "1",
                                    "获得" + GameDataTables.itemNames[drops[1]] + "1"};
                        }
                        GameWorld.mergeIntoBag(new byte[]{1, 0, drops[0]}, GameWorld.itemBag);
                        GameWorld.mergeIntoBag(new byte[]{1, 0, drops[1]}, GameWorld.itemBag);
                    }
                    // Experience earned past the cap by fighters[0] is added up in overflowExp.
                    if (GameWorld.fighters[0].level > Fighter.maxLevel) {
                        overflowExp += sumExpGain() * expRate;
                    }
                } else {
                    // Frames after the first draw the summary panel as it slides in.
                    drawResults();
                }
                phaseTick++;
            } else if (cursor >= 1 && cursor < 50) {
                // 升级
                showLevelUp();
            } else if (cursor >= 50) {
                // 学习技能
                showSkillLearn();
            }
        }
        // The skill stage sets cursor to 100 when it has nothing left to show, which ends a won
        // battle with result 1.
        if (cursor >= 100) {
            phaseTick = 0;
            battleResult = 1;
            GameUi.endBattle((byte) 15);
        }
    }

    // 显示战斗结果
    private void drawResults() {
        // Nothing is drawn when there are no messages, which is how the level-up and skill stages
        // end.
        if (messages == null) {
            return;
        }
        int lineCount = messages.length;
        // Each line adds 20 pixels, so four lines give a panel 100 pixels high.
        int panelHeight = 20 + lineCount * 20;
        // The 168-pixel panel is centred; with a view width of 240 the left edge is at 36.
        short left = (short) ((GameMap.viewWidth - 168) / 2);
        short top = (short) ((GameMap.viewHeight - panelHeight) / 2);
        // 窗口滑入的偏移
        int[] offset = {(GameMap.viewWidth - left) / 2, (GameMap.viewWidth - left) / 4, (GameMap.viewWidth - left) / 8, 0};
        // The panel slides in from the right: with left at 36 the offsets are 102, 51, 25 and then
        // 0 from phaseTick 3 on.
        DisplayMetrics.queueBox((short) 218, DisplayMetrics.backgroundId, GameMap.cameraX + left + offset[Math.min(phaseTick, 3)],
                GameMap.cameraY + top - 6, 168, panelHeight, 15062383, 9999);
        for (int i = 0; i < lineCount; i++) {
            SpriteBank.queueText((byte) 4, messages[i], GameMap.cameraX + left + 84 + offset[Math.min(phaseTick, 3)],
                    GameMap.cameraY + top + 12 + i * 20, 33, 0, 9999);
        }
        // Clamped to the last offset index.
        if (++scrollTick >= offset.length) {
            scrollTick = offset.length - 1;
        }
    }

    // 升级
    private void showLevelUp() {
        // On the first frame of a page, the first member with enough experience gains one level
        // and the search stops. A member with enough for several levels gets one per page, because
        // each page turn adds to cursor and resets phaseTick to run this search again.
        if (phaseTick == 0) {
            messages = null;
            for (int i = 0; i < party.length; i++) {
                // Only members below the cap can level; reaching the cap sets experience to 0.
                if (party[i].exp >= party[i].expCost && party[i].level < Fighter.maxLevel) {
                    party[i].exp -= party[i].expCost;
                    party[i].level++;
                    party[i].level = (byte) Math.min(party[i].level, Fighter.maxLevel);
                    if (party[i].level >= Fighter.maxLevel) {
                        party[i].exp = 0;
                    }
                    // Stats are rebuilt for the new level, then HP and MP are refilled.
                    party[i].refresh();
                    // 加满血蓝
                    party[i].hp = party[i].maxHp;
                    party[i].mp = party[i].maxMp;
                    messages = new String[]{party[i].name + "升到" + party[i].level + "级"};
                    break;
                }
            }
        } else {
            // With no one left to level up, the settlement moves to the skill stage at cursor 50.
            if (messages == null) {
                cursor = 50;
                phaseTick = 0;
                return;
            }
            drawResults();
        }
        phaseTick++;
    }

    /**
     * Levels the fighter up once when gained alone is at least expCost and the cap is not reached.
     * fighter.exp is left as it is unless the cap is reached, in which case it becomes 0.
     */
    public static void tryLevelUp(Fighter fighter, int gained) {
        if (gained >= fighter.expCost && fighter.level < Fighter.maxLevel) {
            fighter.level++;
            fighter.level = (byte) Math.min(fighter.level, Fighter.maxLevel);
            if (fighter.level >= Fighter.maxLevel) {
                fighter.exp = 0;
            }
            fighter.refresh();
            fighter.hp = fighter.maxHp;
            fighter.mp = fighter.maxMp;
        }
    }

    // 学习新技能
    private void showSkillLearn() {
        // Works like showLevelUp: one skill is learned per page by the first member who qualifies,
        // and when no one does, cursor 100 ends the battle.
        if (phaseTick == 0) {
            messages = null;
            for (int i = 0; i < party.length; i++) {
                // findLearnableSkill is called twice; the second call returns the same id because
                // nothing changes in between.
                if (findLearnableSkill(party[i]) != -1) {
                    byte skillId = findLearnableSkill(party[i]);
                    GameWorld.learnSkill(party[i], skillId);
                    messages = new String[]{party[i].name + "学会", GameWorld.skills[skillId].name};
                    break;
                }
            }
        } else {
            if (messages == null) {
                cursor = 100;
                phaseTick = 0;
                return;
            }
            drawResults();
        }
        phaseTick++;
    }

    /**
     * Level thresholds 5, 20, 35 and 50 unlock four skills for each of the kinds 0, 1 and 2. The
     * first one canLearnSkill allows is returned; -1 means none.
     */
    private static byte findLearnableSkill(Fighter fighter) {
        switch (fighter.fighterKind) {
            case 0:
                if (fighter.level >= 5 && GameWorld.canLearnSkill(fighter, 1)) {
                    return 1;
                }
                if (fighter.level >= 20 && GameWorld.canLearnSkill(fighter, 2)) {
                    return 2;
                }
                if (fighter.level >= 35 && GameWorld.canLearnSkill(fighter, 3)) {
                    return 3;
                }
                if (fighter.level >= 50 && GameWorld.canLearnSkill(fighter, 4)) {
                    return 4;
                }
                break;
            case 1:
                if (fighter.level >= 5 && GameWorld.canLearnSkill(fighter, 11)) {
                    return 11;
                }
                if (fighter.level >= 20 && GameWorld.canLearnSkill(fighter, 12)) {
                    return 12;
                }
                if (fighter.level >= 35 && GameWorld.canLearnSkill(fighter, 13)) {
                    return 13;
                }
                if (fighter.level >= 50 && GameWorld.canLearnSkill(fighter, 14)) {
                    return 14;
                }
                break;
            case 2:
                if (fighter.level >= 5 && GameWorld.canLearnSkill(fighter, 6)) {
                    return 6;
                }
                if (fighter.level >= 20 && GameWorld.canLearnSkill(fighter, 7)) {
                    return 7;
                }
                if (fighter.level >= 35 && GameWorld.canLearnSkill(fighter, 8)) {
                    return 8;
                }
                if (fighter.level >= 50 && GameWorld.canLearnSkill(fighter, 9)) {
                    return 9;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Draws the bag list three items per page and updates panel.menuCount and panel.canUse, which
     * onKey in state 7 relies on.
     */
    private void drawItemMenu(int x, int y, int layer) {
        SpriteBank.queueImage(211, x + 32, y + 58, 20, (byte) 0, 803);
        SpriteBank.queueImageRegion(35, x + 32 + 69, y + 58 + 6, 0, 51, 37, 17, 20, (byte) 0, 1620);
        GameUi.drawSoftKeys(-1, 1, true);
        // menuCount is recounted from the bag on every frame, so the list follows bag changes.
        panel.menuCount = (byte) GameWorld.bagItems.size();
        if (panel.menuCount != 0) {
            // 每页显示三项
            for (int i = panel.menuIndex / 3 * 3; i < Math.min(GameWorld.bagItems.size(), panel.menuIndex / 3 * 3 + 3); i++) {
                // menuIndex 4 shows entries 3 to 5 with the highlight on row 1. Each entry holds
                // the count at index 0 and the item id at index 2.
                byte[] entry = (byte[]) GameWorld.bagItems.elementAt(i);
                byte count = entry[0];
                byte itemId = entry[2];
                SpriteBank.queueOutlinedText((byte) 4, GameWorld.items[itemId].name + "X" + count, x + 46 + 32,
                        y + 58 + 44 + GameUi.fontHeight / 2 + (i - panel.menuIndex / 3 * 3) * 22, 36, 0,
                        GameWorld.items[itemId].special != 1 ? 16763905 : 16711680, 805);
            }
            GameUi.drawItemDescription(x + 32 + 15, y + 58 + 110, GameWorld.bagItems, panel.menuIndex, 805);
            // The highlight bar is drawn from two mirrored halves on the selected row.
            SpriteBank.queueImageRegion(46, x + 32 + 28, y + 58 + 34 + 22 * (panel.menuIndex % 3), 0, 0, 72, 24, 20, (byte) 0, 804);
            SpriteBank.queueImageRegion(46, x + 32 + 75, y + 58 + 34 + 22 * (panel.menuIndex % 3), 0, 0, 72, 24, 20, (byte) 1, 804);
            GameUi.drawScrollBar(x + 32 + 155, y + 58 + 38, 20, 60, panel.menuIndex, GameWorld.bagItems.size() - 1, 10062, 805);
            // An item can be used only when its bag row count is non-zero and its special flag is
            // not 1; special items are also drawn in a different colour.
            panel.canUse = panel.bagRows[panel.menuIndex][0] != 0
                    && GameWorld.items[panel.bagRows[panel.menuIndex][2]].special != 1;
        }
        SpriteBank.queueOutlinedText((byte) 4, "金钱", x + 32 + 50, y + 58 + 173, 33, 0, 16763905, 810);
        GameUi.drawMoney(x + 32 + 80, y + 58 + 183, 806);
    }

    /**
     * Replaces every slot whose turn count is 0 with a new zeroed pair, so the leftover power of
     * an expired effect is dropped.
     */
    private static void resetEmptyStatuses(Fighter actor) {
        for (int i = 0; i < actor.statusEffects.length; i++) {
            if (actor.statusEffects[i][0] == 0) {
                actor.statusEffects[i] = new short[2];
            }
        }
    }

    /**
     * Each percent step is integer-divided in turn. Power 100 with 20% defence, a 100% hit, no
     * reduction, no critical, a 2-level advantage and a random roll of 100 gives 80, then 80 * 110
     * / 100 = 88, then 88.
     */
    private static int computeDamage(Fighter attacker, Fighter defender, int power, int defense, int reduction,
            int percent, boolean critical) {
        int damage;
        // A level gap of more than 20 below the defender makes the level factor negative, and any
        // negative result becomes 1; a result of 0 stays 0.
        if ((damage = power * (100 - GameWorld.defensePercent(defense)) / 100 * percent / 100 * (100 - reduction) / 100
                * (critical ? 2 : 1) * (100 + 5 * (attacker.level - defender.level)) / 100
                * GameWorld.randomRange(95, 105) / 100) < 0) {
            return 1;
        }
        return damage;
    }

    /**
     * Works out hit, critical and per-hit damage for every target before the animation, storing
     * them in each target's damageValues for applyEffects to use.
     */
    public final void computeEffects(Fighter attacker) {
        for (int i = 0; i < targets.length; i++) {
            targets[i].damageValues = new short[currentSkill.hitValues.length];
            // 判断命中与暴击
            if (currentSkill.damageType != 1) {
                // Non-physical skills hit every living target, and in mode 5 (fallen allies) dead
                // targets too.
                targets[i].hit = targets[i].hp > 0 || targetMode == 5;
                attacker.critical = SpriteBank.rollChance(attacker.critChance);
            } else {
                // Physical hits miss on a successful evasion roll, except that a stunned or
                // sleeping target is always hit; a dead target is never hit.
                targets[i].hit = (!SpriteBank.rollChance(targets[i].evasion) || targets[i].statusEffects[4][0] != 0
                        || targets[i].statusEffects[3][0] != 0) && targets[i].hp > 0;
                // attacker.critical is rolled again for each target, so each target's damage uses
                // its own roll.
                attacker.critical = SpriteBank.rollChance(attacker.critChance) && targets[i].hit;
            }
            Fighter target = targets[i];
            // One damage value per entry in hitValues, matching one-for-one the skill's hitFrames
            // used by applyEffects.
            for (int j = 0; j < currentSkill.hitValues.length; j++) {
                if (currentSkill.damageType == 0) {
                    // Type 0 uses the listed values as they are, doubled on a critical.
                    target.damageValues[j] = (short) (target.hit ? currentSkill.hitValues[j] * (attacker.critical ? 2 : 1) : 0);
                } else {
                    switch (currentSkill.damageType) {
                        // 物理
                        case 1:
                        // Physical damage: attack raised by the status bonus at index 5 and
                        // attackBonus. For example, attack 120 with +10 and +0 gives 132; the
                        // defender's reduction includes its status power at index 6.
                        case 2:
                            // Any non-zero hit value deals at least 1 when it lands; a miss deals
                            // 0.
                            target.damageValues[j] = (short) Math.max(currentSkill.hitValues[j] == 0 ? 0 : 1,
                                    target.hit
                                    ? computeDamage(attacker, target,
                                            (short) (attacker.attack * (100 + attacker.statusEffects[5][1] + attacker.attackBonus) / 100),
                                            target.defense, target.damageReduction + target.statusEffects[6][1],
                                            currentSkill.hitValues[j], attacker.critical)
                                    : 0);
                            break;
                        // 法术
                        case 3:
                            // Magic damage uses magicAttack with magicBonus against magicDefense
                            // and magicReduction, without the status bonuses.
                            target.damageValues[j] = (short) Math.max(currentSkill.hitValues[j] == 0 ? 0 : 1,
                                    target.hit
                                    ? computeDamage(attacker, target, (short) (attacker.magicAttack * (100 + attacker.magicBonus) / 100),
                                            target.magicDefense, target.magicReduction, currentSkill.hitValues[j], attacker.critical)
                                    : 0);
                            break;
                        // 按最大气血百分比恢复
                        case 4:
                            // Type 4 heals a percent of the target's max HP, so 20 on a fighter
                            // with 300 max HP heals 60, or 120 on a critical.
                            target.damageValues[j] = (short) (target.hit
                                    ? target.maxHp * currentSkill.hitValues[j] / 100 * (attacker.critical ? 2 : 1) : 0);
                            break;
                        default:
                            target.damageValues[j] = 0;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends the current fighter's turn, sends the machine back to choosing the next actor, and
     * clears per-action data.
     */
    private void finishActor(Fighter actor) {
        actor.turnDone = true;
        setState((byte) 1);
        hitFrame = 0;
        resetActionFlags();
        phaseTick = 0;
    }

    // 受到伤害时从睡眠中醒来
    private static void wakeIfHit(Fighter fighter, int damage) {
        // Any non-zero damage clears the sleep slot completely.
        if (damage != 0 && fighter.statusEffects[3][0] != 0) {
            fighter.statusEffects[3] = new short[2];
        }
    }

    /**
     * Called once per animation tick. Hits land on the ticks where hitFrame matches an entry of
     * hitFrames, and that entry's index picks the matching damage value.
     */
    private void applyEffects(Fighter attacker) {
        // On the skill's shakeFrame every target switches to pose 3, hit or not.
        if (currentSkill.shakeFrame != 0 && currentSkill.shakeFrame == hitFrame) {
            for (int i = 0; i < targets.length; i++) {
                changeActorState(targets[i], (byte) 3);
            }
        }
        for (int i = 0; i < currentSkill.hitFrames.length; i++) {
            if (hitFrame == currentSkill.hitFrames[i]) {
                for (int j = 0; j < targets.length; j++) {
                    if (currentSkill.damageType == 4) {
                        // 治疗
                        Fighter target = targets[j];
                        // Healing adds the stored amount, capped at max HP, and shows it as a heal
                        // number.
                        short amount = targets[j].damageValues[i];
                        if (target.hit) {
                            target.hp += amount;
                            target.hp = Math.min(target.hp, target.maxHp);
                            addFloatingText(Math.abs(amount), 1, target.posX, target.posY);
                            GameWorld.applyFighterSkillFx(currentSkill.cureType, target);
                        }
                    } else {
                        Fighter target = targets[j];
                        int damage = targets[j].damageValues[i];
                        // A fighter dies only on the last hit of the skill; an earlier hit that
                        // drops HP to 0 or below just plays the hurt pose.
                        boolean lastHit = i == currentSkill.hitFrames.length - 1;
                        if (target.hit) {
                            // Skill 47 and any negative stored damage become 99999, which is
                            // enough to bring HP to 0 or below.
                            if (currentSkill.id == 47) {
                                damage = 99999;
                            }
                            if (damage < 0) {
                                damage = 99999;
                            }
                            target.hp -= damage;
                            wakeIfHit(target, damage);
                            // A critical shows effect 17 and a full-screen flash on each target
                            // that was hit.
                            if (attacker.critical) {
                                Effects.enqueue(target.posX, target.posY, 17, target.facingRight ? 0 : 1, target.posY + 30);
                                GameWorld.fillScreen(16711680, 350);
                            }
                            // Skills of actionType 4 and 5 draw their effect in state 5 instead,
                            // so they are left out here.
                            if (currentSkill.effect != 0 && currentSkill.actionType != 4 && currentSkill.actionType != 5) {
                                System.out.println(currentSkill.effect);
                                Effects.enqueue(target.posX, target.posY, currentSkill.effect, target.facingRight ? 0 : 1,
                                        target.posY + 31);
                            }
                            if (target.hp <= 0 && lastHit) {
                                target.hp = 0;
                                // A target already in the death pose gets no second number or
                                // knockback.
                                if (target.currentState != 4) {
                                    addFloatingText(Math.abs(damage), 0, target.posX, target.posY);
                                    target.moveTo(GameWorld.randomRange(10, 12),
                                            GameWorld.randomUpTo(20) * (GameWorld.randomUpTo(1) == 0 ? -1 : 1));
                                    target.setState((byte) 4);
                                }
                            } else {
                                // A surviving target plays pose 2 and shows the damage of that
                                // hit.
                                target.setState((byte) 2);
                                addFloatingText(Math.abs(damage), 0, target.posX, target.posY);
                            }
                        }
                    }
                    // 首次命中时增加怒气
                    if (i == 0) {
                        // On the first hit frame only: a landed physical hit gives the attacker 5
                        // rage (8 with rageBoost), and every target that was hit gains 3 (5 with
                        // rageBoost) unless the skill is actionType 4. Rage is capped at 100.
                        if (currentSkill.damageType == 1 && targets[j].hit) {
                            attacker.rage += 5 + (attacker.rageBoost ? 3 : 0);
                            attacker.rage = (byte) Math.min(100, attacker.rage);
                        }
                        Fighter target = targets[j];
                        if (target.hit && currentSkill.actionType != 4) {
                            target.rage += 3 + (target.rageBoost ? 2 : 0);
                            target.rage = (byte) Math.min(100, target.rage);
                        }
                    }
                }
            }
        }
        // Advances even on ticks where nothing lands, so hitFrames are counted from the first
        // applyEffects call of the action.
        hitFrame++;
    }

    /**
     * Tries to give the skill's status to each target: the target must have been hit, still be
     * alive and pass the chance roll. An active effect can be replaced only by one of equal or
     * greater power, and poison, sleep and stun each respect their own immunity flag.
     */
    private void applySkillStatus(Fighter[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            Fighter target = fighters[i];
            boolean applies;
            if (currentSkill.statusType != 0 && target.hit && SpriteBank.rollChance(currentSkill.statusChance)
                    && (target.statusEffects[currentSkill.statusType][0] == 0
                    || target.statusEffects[currentSkill.statusType][1] <= currentSkill.statusPower) && target.hp > 0) {
                switch (currentSkill.statusType) {
                    case 2:
                        applies = !target.poisonImmune;
                        break;
                    case 3:
                        applies = !target.sleepImmune;
                        break;
                    case 4:
                        applies = !target.stunImmune;
                        break;
                    default:
                        applies = true;
                        break;
                }
            } else {
                applies = false;
            }
            if (!applies) {
                continue;
            }
            // Sets the full duration and the skill's power, replacing whatever the slot held
            // before.
            fighters[i].statusEffects[currentSkill.statusType][0] = (short) currentSkill.statusTurns;
            fighters[i].statusEffects[currentSkill.statusType][1] = currentSkill.statusPower;
        }
    }

    /**
     * Item timeline: pose 12 at tick 0, back to pose 0 at 9, HP restored at 14, MP at 18, and the
     * turn ends when the count reaches 23.
     */
    private void updateItemUse(Fighter user) {
        if (phaseTick == 0) {
            changeActorState(user, (byte) 12);
        }
        if (phaseTick == 9) {
            changeActorState(user, (byte) 0);
        }
        if (phaseTick >= 14) {
            for (int i = 0; i < targets.length; i++) {
                // 恢复气血
                if (phaseTick == 14) {
                    short amount;
                    // The amount comes from GameWorld.calcPercent using the item's percent, the
                    // target's maximum and the item's flat base.
                    if ((amount = (short) GameWorld.calcPercent(currentItem.hpPercent, targets[i].maxHp,
                            currentItem.hpBase)) != 0) {
                        addFloatingText(amount, 1, targets[i].posX, targets[i].posY);
                        targets[i].hp += amount;
                        targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
                        targets[i].setState((byte) 0);
                    } else {
                        // With no HP to restore, the tick jumps to 17 and the final increment
                        // makes it 18, so MP is handled on the next tick.
                        phaseTick = 17;
                    }
                }
                // 恢复灵力
                if (phaseTick == 18) {
                    short amount;
                    if ((amount = (short) GameWorld.calcPercent(currentItem.mpPercent, targets[i].maxMp,
                            currentItem.mpBase)) != 0) {
                        addFloatingText(amount, 1, targets[i].posX, targets[i].posY);
                        targets[i].mp += amount;
                        targets[i].mp = Math.min(targets[i].mp, targets[i].maxMp);
                    } else {
                        // With no MP to restore, the tick jumps to 21 and the item ends on the
                        // next tick.
                        phaseTick = 21;
                    }
                }
            }
        }
        // The item's cure effect is shown on the first target before the turn ends.
        if (++phaseTick >= 23) {
            GameWorld.applyFighterSkillFx(currentItem.cureType, targets[0]);
            finishActor(user);
        }
    }

    /**
     * Calls setState only when the pose changes, so the state 5 code can repeat the same call
     * every tick without entering the same state again.
     */
    private static void changeActorState(Fighter fighter, byte newState) {
        if (fighter.currentState != newState) {
            fighter.setState(newState);
        }
    }

    // 添加漂浮字
    private void addFloatingText(int value, int type, int x, int y) {
        // A value of 0 makes no number. Entries are {value, type, x, y, frame}, and render
        // advances the frame.
        if (value == 0) {
            return;
        }
        floatingTexts.addElement(new int[]{value, type, x, y, 0});
    }

    /**
     * Shows a skill's effect on the acting fighter, as a hit shows it on the target.
     */
    final void playEvent(int skillId) {
        // Always uses the acting party member, so it applies only while a party member is acting.
        Fighter actor = party[selectedIndex];
        Effects.enqueue(actor.posX, actor.posY, GameWorld.skills[skillId].effect, actor.facingRight ? 0 : 1, actor.posY + 30);
    }

    /**
     * Every transition clears cursor and records the state being left; callers that need a
     * particular cursor set it afterwards.
     */
    public final void setState(byte newState) {
        cursor = 0;
        lastState = state;
        state = newState;
        acceptInput = true;
    }

    /**
     * Draws the background, fighters, floating numbers and the overlay for the current state. In
     * state 2 with auto battle it also picks the command, and in state 11 it runs the settlement.
     */
    public final void render() {
        short background = BACKGROUND_IMAGES[GameMap.backgroundIndex];
        GameWorld.fillScreen(0, 10);
        SpriteBank.queueImage(background, GameMap.cameraX, GameMap.cameraY, 20, (byte) 0, 10);
        // The overlay strip has three 48-pixel frames; the frame changes every two ticks (source x
        // 0, 48, 96).
        if (background == 30) {
            SpriteBank.queueImageRegion(32, GameMap.cameraX + 160, GameMap.cameraY, 48 * (DisplayMetrics.tick / 2 % 3), 0, 48, 94, 20,
                    (byte) 0, 11);
        } else {
            SpriteBank.queueImageRegion(33, GameMap.cameraX, GameMap.cameraY + 32, 48 * (DisplayMetrics.tick / 2 % 3), 0, 48, 64, 20,
                    (byte) 0, 11);
        }
        SpriteBank.queueImage(38, GameMap.cameraX, GameMap.cameraY + GameMap.viewHeight, 36, (byte) 2, 620);
        SpriteBank.queueImage(38, GameMap.cameraX, GameMap.cameraY + GameMap.viewHeight - 33, 36, (byte) 0, 620);
        if (!suspended) {
            if (isAutoBattle && DisplayMetrics.tick % 6 < 3) {
                SpriteBank.queueOutlinedText((byte) 4, "自动", GameMap.cameraX + 120, GameMap.cameraY + 50, 33, 0, 16711680, 9999);
            }
            int x = GameMap.cameraX;
            int y = GameMap.cameraY + GameMap.viewHeight;
            // 当前行动的我方成员状态
            for (int i = 0; i < party.length; i++) {
                // The status panel is drawn only for the party member who is acting.
                if (state != 0 && selectedIndex <= 10 && selectedIndex == i) {
                    panel.drawFighterStatus(party[i], x, y, 620);
                }
            }
        }
        // 漂浮字
        for (int i = 0; i < floatingTexts.size(); i++) {
            // Numbers rise along floatOffsets[1] over 9 frames. They are centred by their width: 3
            // digits make 3 * 13 + 2 = 41 pixels, so the number starts 20 pixels to the left.
            int[] text = (int[]) floatingTexts.elementAt(i);
            int image = 0;
            // Type 0 uses image 40 and type 1 uses image 41.
            switch (text[1]) {
                case 0:
                    image = 40;
                    break;
                case 1:
                    image = 41;
                    break;
                default:
                    break;
            }
            if (text[1] != 2) {
                byte digits = (byte) SpriteBank.digitCount(text[0]);
                SpriteBank.queueNumber(text[0], image, 0, text[2] - (digits * 13 + (digits - 1)) / 2 + floatOffsets[0][text[4]],
                        text[3] + floatOffsets[1][text[4]], 13, 17, 1, 3, text[3] + 31);
            } else {
                SpriteBank.queueImage(image, text[2] - 6, text[3] + floatOffsets[1][text[4]], 36, (byte) 0, text[3] + 31);
            }
            // Entries are removed after their last offset frame, and i is stepped back so the next
            // entry is not skipped.
            if (++text[4] >= floatOffsets[0].length) {
                floatingTexts.removeElementAt(i);
                i--;
            }
        }
        // Enemies are drawn before the party.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].render();
        }
        for (int i = 0; i < party.length; i++) {
            party[i].render();
        }
        if (suspended) {
            GameWorld.fillScreen(0, 1);
        }
        switch (state) {
            case 0:
                if (!suspended) {
                    panel.showMessage("战斗即将开始！");
                }
                return;
            // 指令转盘
            case 2: {
                // With auto battle on, the wheel is not drawn and the command is chosen right
                // here.
                if (isAutoBattle) {
                    autoSelectTarget();
                    break;
                }
                drawActorMarker(party[selectedIndex].posX, party[selectedIndex].posY);
                panel.showMessage(party[selectedIndex].name + "行动中");
                // The wheel slides in one offset per frame and then stays at the final position.
                if (++menuSlideStep > menuSlideX.length - 1) {
                    menuSlideStep = (byte) (menuSlideX.length - 1);
                }
                int x = GameMap.cameraX + menuSlideX[menuSlideStep];
                int y = GameMap.cameraY;
                // Each row holds three consecutive icon ids, wrapping after 4, for the top, middle
                // and bottom slots.
                byte[][] icons = {{0, 1, 2}, {1, 2, 3}, {2, 3, 4}, {3, 4, 0}, {4, 0, 1}};
                // Down rotation plays five frames of cursorOffsets, then lowers cursor (0 wraps to
                // 4) and clears the direction, which lets confirm work again.
                if (cursorDirection == 1) {
                    if (++cursorFrame > 4) {
                        cursorFrame = 0;
                        cursor = cursor == 0 ? 4 : cursor - 1;
                        cursorDirection = 0;
                    }
                    game.drawMenuIcon(x + 72, y + 115 - 20 + cursorOffsets[cursorFrame][0], cursorFrame > 2 ? 0 : 1,
                            icons[cursor][0], 5000);
                    game.drawMenuIcon(x + 72, y + 115 + cursorOffsets[cursorFrame][1], cursorFrame > 2 ? 1 : 0,
                            icons[cursor][1], 5000);
                    game.drawMenuIcon(x + 72, y + 115 + 20 + cursorOffsets[cursorFrame][2], 1, icons[cursor][2], 5000);
                    break;
                }
                // Up rotation uses the same offsets mirrored and raises cursor (4 wraps to 0).
                if (cursorDirection == -1) {
                    if (++cursorFrame > 4) {
                        cursorFrame = 0;
                        cursor = cursor == 4 ? 0 : cursor + 1;
                        cursorDirection = 0;
                    }
                    game.drawMenuIcon(x + 72, y + 115 - 20 - cursorOffsets[cursorFrame][2], 1, icons[cursor][0], 5000);
                    game.drawMenuIcon(x + 72, y + 115 - cursorOffsets[cursorFrame][1], cursorFrame > 2 ? 1 : 0,
                            icons[cursor][1], 5000);
                    game.drawMenuIcon(x + 72, y + 115 + 20 - cursorOffsets[cursorFrame][0], cursorFrame > 2 ? 0 : 1,
                            icons[cursor][2], 5000);
                    break;
                }
                // At rest the middle slot is drawn with the other style value.
                game.drawMenuIcon(x + 72, y + 115 - 20, 1, icons[cursor][0], 5000);
                game.drawMenuIcon(x + 72, y + 115, 0, icons[cursor][1], 5000);
                game.drawMenuIcon(x + 72, y + 115 + 20, 1, icons[cursor][2], 5000);
                return;
            }
            // The target cursor is drawn only when target selection came from the wheel, the item
            // list or the skill list.
            case 4:
                switch (lastState) {
                    case 2:
                    case 7:
                    case 10:
                        drawTargetCursor(targetMode);
                        return;
                    default:
                        return;
                }
            case 7:
                drawItemMenu(GameMap.cameraX, GameMap.cameraY, 800);
                return;
            case 10: {
                Fighter actor = party[selectedIndex];
                int x = GameMap.cameraX;
                int y = GameMap.cameraY;
                SpriteBank.queueImage(211, x + 32, y + 58, 20, (byte) 0, 803);
                SpriteBank.queueImageRegion(35, x + 32 + 69, y + 58 + 6, 0, 34, 37, 17, 20, (byte) 0, 1620);
                panel.drawSkillList(actor, x + 32, y + 58, 805, true);
                GameUi.drawSoftKeys(-1, 1, true);
                return;
            }
            // Settlement moves forward one step per rendered frame.
            case 11:
                finishBattle();
                return;
            case 12:
                panel.drawItemGrid(GameMap.cameraX, GameMap.cameraY, panel.menuRows, 800);
                return;
            // The confirm dialog is drawn over the item grid.
            case 13:
                panel.drawItemGrid(GameMap.cameraX, GameMap.cameraY, panel.menuRows, 800);
                panel.drawConfirm(GameMap.cameraX, GameMap.cameraY, 810);
                break;
            default:
                break;
        }
    }

    /**
     * Starting cursor for target selection: ally and all-target modes start on the actor's own
     * index, and enemy modes start on the first living enemy. Enemy HP of {0, 30, 10} gives 1; if
     * all are down, 0.
     */
    private int getTargetIndex() {
        switch (targetMode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return selectedIndex;
            case 3:
            case 4:
                // 第一个存活的敌人
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        return (byte) i;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Also sets targetMode from the skill, which is why getTargetIndex and selectTargets run after
     * it.
     */
    public final void loadSkill(int skillId) {
        currentSkill = GameWorld.skills[skillId];
        targetMode = currentSkill.targetType;
    }

    /**
     * Decides where the cursor may move: only single-target modes 1, 3 and 5 allow movement, to
     * living allies, living enemies or fallen allies. All-target modes refuse every move.
     */
    private boolean canTarget(byte mode, int index) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 6:
                return false;
            case 1:
                if (index >= 0 && index <= party.length - 1) {
                    if (party[index].hp > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 3:
                if (index >= 0 && index <= enemies.length - 1) {
                    if (enemies[index].hp > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 5:
                if (index >= 0 && index <= party.length - 1) {
                    if (party[index].hp <= 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Same rule as canTarget, except that all-target modes return true, so they can always be
     * confirmed whatever the cursor value.
     */
    private boolean isValidTarget(byte mode, int index) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 6:
                return true;
            case 1:
                if (index >= 0 && index <= party.length - 1) {
                    if (party[index].hp > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 3:
                if (index >= 0 && index <= enemies.length - 1) {
                    if (enemies[index].hp > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            case 5:
                if (index >= 0 && index <= party.length - 1) {
                    if (party[index].hp <= 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            default:
                return false;
        }
    }

    private void drawTargetCursor(int mode) {
        // 敌人血条
        for (int i = 0; i < enemies.length; i++) {
            // Enemy HP bars are 40 pixels wide at full HP, so 30 of 120 HP draws 10 pixels over
            // the background bar.
            if (enemies[i].hp > 0) {
                SpriteBank.queueRect((byte) 1, enemies[i].posX - 20, enemies[i].posY + 2, 40, 3, true, 20, 15076904,
                        enemies[i].posY + 5);
                SpriteBank.queueRect((byte) 1, enemies[i].posX - 20, enemies[i].posY + 2, 40 * enemies[i].hp / enemies[i].maxHp,
                        3, true, 20, 1423104, enemies[i].posY + 5);
            }
        }
        // The actor marker is drawn under the current actor in every target mode.
        drawActorMarker(party[selectedIndex].posX, party[selectedIndex].posY);
        switch (mode) {
            case 0:
                panel.showMessage(party[selectedIndex].name);
                drawArrow(party[selectedIndex].posX - 30, party[selectedIndex].posY - 25, true);
                return;
            // Ally modes point at the cursor slot from the left; enemy modes point from the right
            // with the arrow mirrored.
            case 1:
            case 5:
                panel.showMessage(party[cursor].name);
                drawArrow(party[cursor].posX - 30, party[cursor].posY - 25, true);
                return;
            case 2:
                panel.showMessage("我方全体");
                for (int i = 0; i < party.length; i++) {
                    if (party[i].hp > 0) {
                        drawArrow(party[i].posX - 30, party[i].posY - 25, true);
                    }
                }
                return;
            case 3:
                panel.showMessage(enemies[cursor].name + " " + enemies[cursor].level + "级");
                drawArrow(enemies[cursor].posX + 30, enemies[cursor].posY - 25, false);
                return;
            case 4:
                panel.showMessage("敌方全体");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        drawArrow(enemies[i].posX + 30, enemies[i].posY - 25, false);
                    }
                }
                return;
            // Mode 6 marks every living fighter on both sides.
            case 6:
                panel.showMessage("全部");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        drawArrow(enemies[i].posX + 30, enemies[i].posY - 25, false);
                    }
                }
                for (int i = 0; i < party.length; i++) {
                    if (party[i].hp > 0) {
                        drawArrow(party[i].posX - 30, party[i].posY - 25, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds targets relative to the acting side. Modes 0, 1 and 5 pick targetIndex from the
     * actor's own side, mode 3 from the other side, modes 2 and 4 take all living members of their
     * side, and mode 6 takes every fighter, fallen ones included.
     */
    public final void selectTargets(int mode) {
        targets = null;
        switch (mode) {
            // 单体
            case 0:
            case 1:
            case 5:
                targets = new Fighter[1];
                targets[0] = selectedIndex < 10 ? party[targetIndex] : enemies[targetIndex];
                return;
            // 己方全体存活者
            case 2: {
                // The array is sized to the living count, and living fighters are packed in order.
                // Party HP {0, 50, 20} gives 2 entries: the first pass skips the dead slot 0 and
                // takes party[1], and the next starts at 1 + 1 and takes party[2].
                targets = new Fighter[countAlive(selectedIndex < 10 ? party : enemies)];
                if (selectedIndex < 10) {
                    byte skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < party.length; j++) {
                            if (party[j].hp > 0) {
                                targets[i] = party[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                    return;
                }
                byte skipped = 0;
                for (int i = 0; i < targets.length; i++) {
                    for (int j = i + skipped; j < enemies.length; j++) {
                        if (enemies[j].hp > 0) {
                            targets[i] = enemies[j];
                            break;
                        }
                        skipped++;
                    }
                }
                return;
            }
            // 对方单体
            case 3:
                targets = new Fighter[1];
                targets[0] = selectedIndex < 10 ? enemies[targetIndex] : party[targetIndex];
                return;
            // 对方全体存活者
            case 4: {
                // Same packing as mode 2, for the side opposite the actor.
                targets = new Fighter[countAlive(selectedIndex < 10 ? enemies : party)];
                if (selectedIndex < 10) {
                    byte skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemies.length; j++) {
                            if (enemies[j].hp > 0) {
                                targets[i] = enemies[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                    return;
                }
                byte skipped = 0;
                for (int i = 0; i < targets.length; i++) {
                    for (int j = i + skipped; j < party.length; j++) {
                        if (party[j].hp > 0) {
                            targets[i] = party[j];
                            break;
                        }
                        skipped++;
                    }
                }
                return;
            }
            // 全部
            case 6:
                // Party first, then enemies, with no HP filter.
                targets = new Fighter[party.length + enemies.length];
                for (int i = 0; i < party.length; i++) {
                    targets[i] = party[i];
                }
                for (int i = party.length; i < targets.length; i++) {
                    targets[i] = enemies[i - party.length];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns how many fighters in the array have HP above 0.
     */
    private static byte countAlive(Fighter[] fighters) {
        byte count = 0;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].hp > 0) {
                count++;
            }
        }
        return count;
    }

    private void drawActorMarker(int x, int y) {
        // Four 34-pixel frames, one per tick.
        byte[] frames = {0, 1, 2, 3};
        SpriteBank.queueImageRegion(37, x - 17, y + 10, 34 * frames[DisplayMetrics.tick % frames.length], 0, 34, 20, 36, (byte) 0, 31);
    }

    private void drawArrow(int x, int y, boolean flipped) {
        // The frame sequence holds each frame for two ticks and runs forward and back; the frame
        // number times 16 gives the source x.
        byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
        SpriteBank.queueImageRegion(36, x - 8, y + 9, frames[DisplayMetrics.tick % frames.length] << 4, 0, 16, 13, 36,
                flipped ? (byte) 1 : (byte) 0, 999);
    }

    // 只计算等级不低于我方最低等级-5的敌人的经验
    private short sumExpGain() {
        // The short sum of enemy experience is multiplied by the rate at each use.
        short sum = 0;
        for (int i = 0; i < enemies.length; i++) {
            // An enemy counts when its level plus 5 is above the lowest party level. With the
            // lowest party member at 20, an enemy at level 15 gives 20, which is not above 20, so
            // it is left out; level 16 counts.
            int enemyLevel = enemies[i].level + 5;
            // The search starts from 82, so only party levels below 82 can lower it.
            short lowestLevel = 82;
            for (int j = 0; j < party.length; j++) {
                if (party[j].level < lowestLevel) {
                    lowestLevel = (short) party[j].level;
                }
            }
            if (enemyLevel > lowestLevel) {
                sum += enemies[i].exp;
            }
        }
        return sum;
    }

    /**
     * Gold is the plain sum of every enemy's goldDrop, dead or alive, before goldRate is applied.
     */
    private short sumGold() {
        short sum = 0;
        for (int i = 0; i < enemies.length; i++) {
            sum += enemies[i].goldDrop;
        }
        return sum;
    }

    /**
     * Same test as isPartyDead: true when no party member has HP above 0.
     */
    private boolean checkPartyDead() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    // 敌人选择目标
    private byte pickTarget(byte mode) {
        // Target index for enemy actors, used by selectTargets. Mode 0 targets the enemy itself,
        // while modes 1 and 3 retry random picks until they reach a living fighter, so that side
        // needs at least one. Modes 2, 4 and 6 return 0 because selectTargets does not use the
        // index for them.
        byte target = 0;
        switch (mode) {
            case 0:
                target = (byte) (selectedIndex - 10);
                break;
            case 1:
                for (target = (byte) GameWorld.randomUpTo(enemies.length - 1); enemies[target].hp <= 0;
                        target = (byte) GameWorld.randomUpTo(enemies.length - 1)) {
                }
                break;
            case 2:
            case 4:
            case 6:
                target = 0;
                break;
            case 3:
                for (target = (byte) GameWorld.randomUpTo(party.length - 1); party[target].hp <= 0;
                        target = (byte) GameWorld.randomUpTo(party.length - 1)) {
                }
                break;
            default:
                break;
        }
        return target;
    }
}
