/**
 * A battle fighter: a party member or an enemy. It holds the fighter's stats for its level (read
 * from the fighter.dat tables), its battle state (hp, mp, rage, statuses, turn flags), its place
 * and facing on the battle field, and plays its state animations from the fighter frame tables.
 */
public final class Fighter {
    /**
     * The level cap. A purchase raises it to 90.
     */
    static int maxLevel = 80;
    /**
     * The readiness a fighter needs to be ready. The world tick sets it to 90.
     */
    static int readyThreshold = 90;
    /**
     * Pixels a fighter covers per tick when it runs to a spot.
     */
    private static final int RUN_SPEED = 16;

    /**
     * Row of this fighter in the fighter.dat tables, -1 until setIndex.
     */
    private int row = -1;
    /**
     * Position of fighterKind in GameDataTables.fighterKinds, the index of its frame tables.
     */
    private int spriteType = -1;
    private short imageIndex = -1;

    String name;
    /**
     * The fighter's look: its image is "f" + fighterKind. It also picks the attack skill, the
     * skills learnt by level and the drop table.
     */
    byte fighterKind;
    byte level;
    /**
     * A party member's experience, or the experience an enemy gives.
     */
    int exp;
    /**
     * Experience needed for the next level.
     */
    int expCost;
    int hp;
    int mp;
    int maxHp;
    int maxMp;
    int attack;
    int defense;
    int magicAttack;
    int magicDefense;
    byte attackBonus;
    byte magicBonus;
    byte damageReduction;
    byte magicReduction;
    byte critChance;
    byte evasion;
    /**
     * Turn order: the living fighter with the highest initiative acts first.
     */
    byte initiative;
    byte escapeChance;
    int goldDrop;
    /**
     * An enemy's skill choice rule, read by BattleScreen.
     */
    byte pattern;
    boolean poisonImmune;
    boolean sleepImmune;
    boolean stunImmune;
    /**
     * Rage, 0 to 100. Hits build it up and skills may cost it.
     */
    byte rage;
    boolean rageBoost;
    /**
     * Skills offered in battle: the row's skills followed by the learnt ones.
     */
    byte[] skills;
    byte[] learnedSkills;
    /**
     * One row per status type, {turns left, power}.
     */
    short[][] statusEffects;
    byte[][] wornPieces;
    int readiness;
    int turnMeter;

    boolean turnDone;
    boolean hit;
    boolean critical;
    short[] damageValues;
    int posX;
    int posY;
    int homeX;
    int homeY;
    boolean facingRight;
    byte currentState;
    int animStep;
    /**
     * Frame numbers of the current state, one per animation step.
     */
    byte[] frames;
    /**
     * Drawing offsets {dx, dy} of each step.
     */
    private byte[][] offsets;
    private int targetX;
    private int targetY;
    private boolean finished;

    public Fighter(GameWorld world) {
    }

    /**
     * Sets up a fighter that lasts one battle, an enemy or a guest, from its fighter.dat id.
     */
    public final void configure(short id) {
        byte index = GameWorld.indexOfByte(id, GameDataTables.fighterIds);
        // An unknown id is printed and leaves the fighter as it was.
        if (index == -1) {
            System.out.println("not find the fighter!!  :: " + id);
            return;
        }
        setIndex(index);
    }

    /**
     * Sets the fighter up from row index of the fighter.dat tables: name, look, level and
     * experience, then its stats for the level, with full hp and mp, standing idle.
     */
    public final void setIndex(short index) {
        row = index;
        int[] data = GameDataTables.fighterStats[index];
        name = GameDataTables.fighterNames[index];
        fighterKind = (byte) data[0];
        level = (byte) data[1];
        exp = data[2];
        spriteType = GameWorld.indexOfByte(fighterKind, GameDataTables.fighterKinds);
        // With spriteType -1 the fighter still fights but render draws nothing.
        if (spriteType == -1) {
            System.out.println("not find the Fighter`s type!!  :: " + fighterKind);
        }
        imageIndex = GameWorld.indexOfName("f" + fighterKind);
        // Eight status types, all cleared.
        statusEffects = new short[8][2];
        // refresh sets the maxima before hp and mp are filled from them.
        refresh();
        hp = maxHp;
        mp = maxMp;
        setState((byte) 0);
    }

    /**
     * Recomputes the stats for the current level and what the fighter wears; callers refill hp
     * and mp. The row holds the stats at the row's own level, and each level adds a tenth of the
     * level-1 value: a row of level 1 with 100 hp gives 190 hp at level 10.
     */
    public final void refresh() {
        int[] data = GameDataTables.fighterStats[row];
        int base = data[1] + 9;
        int scale = level + 9;
        // Integer division rounds down: a level-1 row of 55 hp gives 60 at level 2 (605 / 10).
        maxHp = data[3] * scale / base;
        maxMp = data[4] * scale / base;
        attack = data[5] * scale / base;
        defense = data[6] * scale / base;
        // Taken before the pieces below, so magic attack and defence get no bonus from them.
        magicAttack = attack;
        magicDefense = defense;
        // The pieces a party member wears (wornPieces rows {count, kind, id, extra}, count 0 an
        // empty slot) add their attack and defence from equip.dat.
        for (int i = 0; wornPieces != null && i < wornPieces.length; i++) {
            if (wornPieces[i][0] != 0) {
                attack += GameWorld.equipments[wornPieces[i][2]].attack;
                defense += GameWorld.equipments[wornPieces[i][2]].defense;
            }
        }
        critChance = (byte) data[7];
        evasion = (byte) data[8];
        initiative = (byte) data[9];
        // Faster fighters get away more often: initiative 40 gives 70%.
        escapeChance = (byte) (50 + initiative / 2);
        goldDrop = data[10];
        // The last byte holds the pattern in its low 4 bits and one flag in each higher bit.
        pattern = (byte) (data[11] & 15);
        poisonImmune = (data[11] & 16) != 0;
        sleepImmune = (data[11] & 32) != 0;
        stunImmune = (data[11] & 64) != 0;
        rageBoost = (data[11] & 128) != 0;
        expCost = GameWorld.calcLevelExp(level);
        // Rebuilt on each refresh, so a skill added to learnedSkills shows only after the next
        // refresh.
        skills = joinSkills(GameDataTables.fighterSkills[row], learnedSkills);
    }

    /**
     * The row's skills followed by the learnt ones the row does not hold already.
     */
    private static byte[] joinSkills(byte[] own, byte[] learnt) {
        if (own == null) {
            // With nothing to add, the row's own array is returned.
            return learnt;
        }
        byte[] result = own;
        for (int i = 0; learnt != null && i < learnt.length; i++) {
            if (GameWorld.indexOfByte(learnt[i], own) == -1) {
                result = GameWorld.appendByte(result, learnt[i]);
            }
        }
        return result;
    }

    /**
     * Starts a state from its first step. States: 0 idle, 1 cast, 2 hurt, 3 brace, 4 launched, 5
     * rush attack, 6 return home, 7 dodge or flee, 8 ranged attack, 9 group attack, 10 strike, 12
     * charge.
     */
    public final void setState(byte state) {
        // A fighter that leaves the launched state is back on its home spot.
        if (currentState == 4 && state != 4) {
            posX = homeX;
            posY = homeY;
        }
        currentState = state;
        animStep = 0;
        finished = false;
        // Return home runs to the home spot; tick ends the phase on arrival.
        if (state == 6) {
            targetX = homeX;
            targetY = homeY;
        }
        loadFrames(state);
    }

    /**
     * Stands a fallen fighter up again on its home spot, in the given state (the revive effect).
     */
    public final void setAction(byte state) {
        posX = homeX;
        posY = homeY;
        setState(state);
    }

    /**
     * Sets the spot the fighter runs to in its attack states. In the launched state (4) the two
     * values are its flight speed per tick, away from its foes.
     */
    public final void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Reads the steps of a state from the fighter's state table: party members use adjust0,
     * enemies adjust1, and the enemies of a battle that cannot be escaped (a boss) adjust2. Each
     * row is {state, frame, dx, dy}; a state's rows in file order are its steps. A state with no
     * rows plays state 0.
     */
    private void loadFrames(byte state) {
        byte[][] table = GameDataTables.fighterStates[facingRight ? (BattleScreen.canEscape ? 1 : 2) : 0];
        int count = countSteps(table, state);
        if (count == 0) {
            state = 0;
            count = countSteps(table, state);
        }
        // With no rows even for state 0, one step of frame 0 at offset 0 is played.
        if (count == 0) {
            frames = new byte[1];
            offsets = new byte[1][2];
            return;
        }
        frames = new byte[count];
        offsets = new byte[count][2];
        int k = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == state) {
                frames[k] = table[i][1];
                offsets[k][0] = table[i][2];
                offsets[k][1] = table[i][3];
                k++;
            }
        }
    }

    private static int countSteps(byte[][] table, byte state) {
        int count = 0;
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] == state) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Advances one frame: moves the fighter and steps its animation. Idle and return home loop;
     * hurt, brace and dodge go back to idle; the others hold their last step. An attack or the
     * charge ends the actor's current battle phase once it is played and the fighter is on its
     * spot; the return ends it on arrival home.
     */
    public final void tick() {
        boolean arrived = true;
        switch (currentState) {
            case 4:
                // The flight stops once the fighter is well out of view.
                if (posX > -60 && posX < GameMap.viewWidth + 60 && posY > -60 && posY < GameMap.viewHeight + 60) {
                    // Facing right, the fighter flies left; facing left, right.
                    posX += facingRight ? -targetX : targetX;
                    posY += targetY;
                }
                break;
            case 5:
            case 8:
            case 9:
            case 10:
                // arrived stays false while the fighter runs, so a played animation does not end
                // the phase early.
                arrived = runTo(targetX, targetY);
                break;
            case 6:
                if (runTo(homeX, homeY)) {
                    setState((byte) 0);
                    endPhase();
                    return;
                }
                break;
            default:
                break;
        }
        if (++animStep < frames.length) {
            return;
        }
        switch (currentState) {
            case 0:
            case 6:
                animStep %= frames.length;
                return;
            case 2:
            case 3:
            case 7:
                setState((byte) 0);
                return;
            default:
                break;
        }
        // The animation holds its last step until another state is set.
        animStep = frames.length - 1;
        switch (currentState) {
            case 5:
            case 8:
            case 9:
            case 10:
            case 12:
                // finished makes endPhase run once per state, though the last step repeats every
                // tick.
                if (arrived && !finished) {
                    finished = true;
                    endPhase();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the action being played (battle state 5) has phases to end.
     */
    private static void endPhase() {
        if (BattleScreen.state == 5) {
            GameWorld.advanceTurn();
        }
    }

    /**
     * Moves at most RUN_SPEED pixels on each axis toward (x, y); true once there.
     */
    private boolean runTo(int x, int y) {
        // Both axes move at once until each is met: from (0, 0) to (40, 10) takes (16, 10), (32,
        // 10), (40, 10).
        posX += Math.max(-RUN_SPEED, Math.min(RUN_SPEED, x - posX));
        posY += Math.max(-RUN_SPEED, Math.min(RUN_SPEED, y - posY));
        return posX == x && posY == y;
    }

    /**
     * Queues the current step's frame with its feet at (posX, posY), drawn in posY + 30 order as
     * map sprites are. The frames face left and are mirrored for a fighter facing right. A fallen
     * fighter is only drawn while it is hurt or launched.
     */
    public final void render() {
        // && binds before ||: a fallen fighter is hidden unless hurt or launched, and any fighter
        // without frame data is hidden.
        if (hp <= 0 && currentState != 2 && currentState != 4 || spriteType == -1 || imageIndex == -1) {
            return;
        }
        // The modulo keeps the step in range after the frames of a new state are loaded.
        int step = animStep % frames.length;
        int frame = frames[step];
        // The x offset is mirrored with the frame for a fighter facing right.
        int x = posX + (facingRight ? -offsets[step][0] : offsets[step][0]);
        int y = posY + offsets[step][1];
        byte flip = facingRight ? (byte) 1 : (byte) 0;
        if (GameDataTables.fighterShapes[spriteType] == null) {
            SpriteBank.queueImage(imageIndex, x - SpriteBank.getImage(imageIndex).getWidth() / 2, y, 36, flip,
                    posY + 30);
        } else if (GameDataTables.fighterImages[spriteType] == null) {
            byte[] rect = GameDataTables.fighterShapes[spriteType][frame];
            // rect[2] & 0xff reads the width as 0 to 255, so frames wider than 127 still centre on
            // x.
            SpriteBank.queueImageBytes(imageIndex, x - (rect[2] & 0xff) / 2, y, rect, 36, flip, posY + 30);
        } else {
            SpriteBank.queueByteFrame(imageIndex, GameDataTables.fighterImages[spriteType],
                    GameDataTables.fighterShapes[spriteType], x, y, frame, facingRight, posY + 30);
        }
    }
}
