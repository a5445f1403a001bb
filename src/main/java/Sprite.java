/**
 * A map sprite. It holds the sprite's position, facing, action state and
 * animation frame, moves it over the map and draws it from the frame tables.
 */
public final class Sprite {
    private GameWorld world;
    /**
     * Number of update calls per walking step. Each walking step moves the sprite once and ticks
     * the frame timer once. It comes from delayValues, so index 0 gives 5 calls per step and index
     * 4 gives 1.
     */
    private int animDelay;
    private int animTimer;
    /**
     * Divisor for the tile width that gives the pixels per step. stepSize is the value in use;
     * baseStep is the configured value, copied into stepSize each time the sprite sits on a cell.
     */
    private int stepSize;
    private int baseStep;
    /**
     * Pixels moved per walking step, recomputed each update as tileWidth / stepSize. For a tile
     * width of 16 and a stepSize of 4, this is 4, so a tile takes four steps.
     */
    private int moveStep;
    /**
     * Direction that picks the frame row: 0 up, 1 right, 2 down, 3 left. pendingDirIndex is copied
     * into it only when the sprite is on a cell.
     */
    int dirIndex;
    int pendingDirIndex;
    int posX;
    int posY;
    /**
     * Direction that drives the movement deltas. It follows targetDir at each cell, and it can
     * differ from dirIndex when walking in reverse.
     */
    int curDir;
    int targetDir;
    /**
     * Reset to 0 at the start of each update, then set equal to posX and posY at its end.
     */
    int drawX;
    int drawY;
    private int dirDeltaX = 0;
    private int dirDeltaY = 0;
    /**
     * -1 is idle and -2 is walking. Any other value is used directly as a row index into the
     * sprite's frame table. nextState is copied into state only on a cell.
     */
    byte state;
    byte nextState;
    private byte frameImage;
    /**
     * Index of the current frame within the row of the current state.
     */
    int animFrame;
    byte startDirBias;
    /**
     * Walking frames wrap back to frame 0 once animFrame reaches this count.
     */
    private byte frameLimit;
    short imageIndex;
    boolean blocked;
    int spriteType;
    boolean visible = true;
    private boolean hasShadow;
    private byte offsetX;
    private byte offsetY;
    /**
     * Updates left before animFrame advances. It is reloaded from frame column 2 only after it
     * runs out.
     */
    byte frameTimer = 0;
    private byte flip;
    private short typeCode;  // sprite data id
    /**
     * -1 means no action icon is drawn above the sprite.
     */
    private int actionType = -1;
    private int actionFrame;
    private boolean moving;
    private int targetX;
    private int targetY;
    int destX;
    int destY;
    boolean atCell;  // sprite has reached its destination cell
    boolean moveRequested;
    /**
     * Names in direction-index order, matching the values passed to setFacing.
     */
    private static String[] dirNames = {
        "up", "right", "down", "left"
    };
    /**
     * Larger values give a smaller moveStep and so slower walking. Index 0 (16) moves tileWidth /
     * 16 pixels per step.
     */
    private static byte[] stepValues = {
        16, 8, 4, 2, 1
    };
    /**
     * Index 0 waits 5 updates between steps, and index 4 waits 1.
     */
    private static byte[] delayValues = {
        5, 4, 3, 2, 1
    };
    /**
     * Counts down once per cell reached while walking under waitFor. The wait ends when it is zero
     * and the sprite is on a cell.
     */
    private int waitCount;
    private boolean waiting;
    private boolean actionQueued;
    private boolean canStep;  // if can step
    /**
     * Resumed with callbackArg when a scripted move, wait, action icon or queued action finishes,
     * then cleared.
     */
    private StringUtil callback;
    private short callbackArg;

    /**
     * Only stores the world. configure or placeAt must set position and type before update or draw
     * is useful.
     */
    public Sprite(GameWorld world, int index) {
        this.world = world;
    }

    /**
     * Configure the sprite from its parameters.
     */
    public final void configure(short[] params) {
        StringUtil.getString(params[0]);
        // The shadow is drawn only when param 1 reads as zero.
        this.hasShadow = StringUtil.getInt(params[1]) == 0;
        this.visible = StringUtil.parseBool(params[2]);
        // 0 when param 3 parses true, otherwise -1.
        this.startDirBias = (byte) (StringUtil.parseBool(params[3]) ? 0 : -1);
        this.blocked = StringUtil.parseBool(params[4]);

        // always false
        this.blocked = false;
        this.typeCode = params[5];
        // Params 6 and 7 must be 0 to 4. They index the five-entry step and delay tables, and any
        // other value throws.
        this.baseStep = this.stepSize = stepValues[StringUtil.getInt(params[6])];
        this.animDelay = delayValues[StringUtil.getInt(params[7])];
        // Both start idle, so no state change fires on the first update.
        this.nextState = this.state = -1;
        this.animFrame = GameWorld.randomUpTo(1);
        this.frameLimit = 8;
        this.frameTimer = 0;
        this.animTimer = 0;

        // get correspond sprite type and image
        short[] extra = StringUtil.getShortArray(this.typeCode);
        // Entry 0 is the sprite kind, 1 and 2 the position, 4 a height subtracted from y, and 5
        // the starting direction.
        byte type = (byte) extra[0];
        this.spriteType = GameWorld.indexOfByte(type,
                GameDataTables.spriteKinds);
        // Returning here leaves position and direction unset.
        if (this.spriteType == -1) {
            System.out.println("not find the Sprtie`s type!!  "
                    + " :: " + type);
            return;
        }
        // The image is looked up by name built from the kind, so kind 12 looks for "s12". -1 means
        // not found, and draw then skips the sprite.
        this.imageIndex = GameWorld.indexOfName("s"
                + type);
        if (this.imageIndex == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }

        this.posX = extra[1];
        // For extra[2] = 100 and extra[4] = 32, posY is 100 - 32 + 16 = 84.
        this.posY = extra[2] - extra[4] + 16;
        this.targetDir = this.curDir = extra[5];
        // All four direction fields start equal, so nothing turns on the first cell check.
        this.pendingDirIndex = this.dirIndex = this.curDir;
        // Setting the destination to the current position makes the first update see the sprite as
        // on its cell.
        this.updateDestination();
    }

    /**
     * Start the sprite`s action
     * Starting another action replaces the old one
     */
    public final void startAction(int actionType) {
        // draw reads actionType and advances actionFrame. Icons 0 to 7 play once; 8 to 10 stay
        // until replaced.
        this.actionType = actionType;
        this.actionFrame = 0;
    }

    /**
     * Reset the sprite`s destination to its current position.
     */
    public final void updateDestination() {
        this.destX = this.posX;
        // destY is kept one below posY. The cell test compares posY with destY + 1, and getDestY
        // adds the 1 back.
        this.destY = this.posY - 1;
    }

    /**
     * Reads spriteFrames[kind][state][animFrame][column]. Columns: 0 image, 1 flip, 2 duration, 3
     * and 4 x offset unflipped and flipped, 5 y offset. A kind with no table gives 0. A state with
     * no row uses row 0, with animFrame wrapped by its length.
     */
    private byte lookupFrame(byte state, byte frame) {

        if(GameDataTables.spriteFrames[this.spriteType]==null){
            return 0;
        }

        if (GameDataTables.spriteFrames[this.spriteType][state] == null) {
            return GameDataTables.spriteFrames[this.spriteType][0][
                    this.animFrame % GameDataTables.spriteFrames[this.spriteType][0]
                    .length][frame];
        }
        return GameDataTables.spriteFrames[this.spriteType][state][this.animFrame][frame];
    }

    /**
     * Load related frame of the sprite.
     */
    private void loadFrame(byte frameIndex, boolean flag) {
        // Caches image, flip and offsets for draw. frameIndex is a row index, passed where
        // lookupFrame expects a state.
        this.frameImage = this.lookupFrame(frameIndex, (byte) 0);
        // When flag is set, the stored flip bit is inverted, so one side-facing row serves both
        // left and right.
        this.flip = (byte) (flag ? (this.lookupFrame(frameIndex, (byte) 1) ^ 1)
                : this.lookupFrame(frameIndex, (byte) 1));
        // Offsets are stored negated. A flipped frame takes its x offset from column 4 instead of
        // 3.
        this.offsetX = (byte) (-this.lookupFrame(frameIndex, (byte) (flag
                ? 4 : 3)));
        this.offsetY = (byte) (-this.lookupFrame(frameIndex, (byte) 5));
        // The duration is loaded only when the previous one has run out, so a frame stays up for
        // its full count.
        if (this.frameTimer <= 0) {
            this.frameTimer = this.lookupFrame(frameIndex, (byte) 2);
        }
    }

    /**
     * Update the sprite frame according to the player movement. Based on this,
     * the sprite position would be calculated.
     */
    public final void update() {
        // A wait ends only after its cell count reaches zero and the sprite stands on a cell.
        // targetDir is then reset to dirIndex, so after a reversed walk the movement direction
        // matches the facing again.
        if (this.waiting) {
            if (this.waitCount == 0 && this.posX == this.destX
                    && this.posY == this.destY + 1) {
                this.nextState = -1;
                this.waiting = false;
                this.targetDir = this.dirIndex;
                this.fireCallback();
            }
        } else if (this.moving) {
            // Steers one axis at a time, x before y. From (0,0) to (32,16) it faces right until
            // posX is 32, then down until posY is 16, then goes idle and fires the callback.
            if (this.posX < this.targetX) {
                this.setFacing(1);
            } else if (this.posX > this.targetX) {
                this.setFacing(3);
            } else if (this.posY < this.targetY) {
                this.setFacing(2);
            } else if (this.posY > this.targetY) {
                this.setFacing(0);
            } else {
                this.nextState = -1;
                this.moving = false;
                this.fireCallback();
            }
        }
        this.drawX = this.drawY = 0;
        {
            // True when the sprite stands exactly on its destination cell. Direction, speed and
            // state changes below take effect only then, so the sprite never turns or changes
            // speed partway across a tile.
            this.atCell = this.posX == this.destX
                    && this.posY == this.destY + 1;
            if (this.atCell) {
                // A walking sprite with moveRequested set drops to idle at the cell, but not
                // during a scripted move or wait.
                if (this.state == -2 && this.moveRequested) {
                    if (!this.moving && !this.waiting) {
                        this.nextState = -1;
                        this.moveRequested = false;
                        this.animFrame = 0;
                    }
                }
                // Any state change restarts the animation from frame 0 with a fresh duration.
                if (this.state != this.nextState) {
                    this.frameTimer = 0;
                    this.animFrame = 0;
                    this.state = this.nextState;
                }
                this.dirIndex = this.pendingDirIndex;
                this.curDir = this.targetDir;
                this.stepSize = this.baseStep;
            }
            // Recomputed every update because stepSize may have just been reset from baseStep.
            this.moveStep = GameMap.tileWidth / this.stepSize;
            switch (this.state) {
                case -2: {
                    // Walking rows: 4 up, 3 down, 5 sideways. Row 5 is mirrored for right.
                    switch (this.dirIndex) {
                        case 0: {
                            this.loadFrame((byte) 4, false);
                            break;
                        }
                        case 1: {
                            this.loadFrame((byte) 5, true);
                            break;
                        }
                        case 2: {
                            this.loadFrame((byte) 3, false);
                            break;
                        }
                        case 3: {
                            this.loadFrame((byte) 5, false);
                            break;
                        }
                    }
                    // Deltas come from curDir, not dirIndex, so a reversed wait walks away from
                    // the direction the sprite faces.
                    this.dirDeltaX = this.curDir == 1 ? 1
                            : (this.curDir == 3 ? -1 : 0);
                    this.dirDeltaY = this.curDir == 2 ? 1
                            : (this.curDir == 0 ? -1 : 0);
                    // On a cell, the next cell one tile ahead must be walkable and hold no NPC and
                    // no active object. If it passes, the destination advances one tile; otherwise
                    // the sprite stays. From destX 32 facing right with a 16-pixel tile, it checks
                    // x 48.
                    if (this.atCell) {
                        int dx = this.dirDeltaX * GameMap.tileWidth;
                        int dy = this.dirDeltaY * GameMap.tileWidth;
                        if (GameWorld.viewport.isWalkable(this.destX + dx,
                                this.destY + dy)
                                && GameWorld.findNpcAt(this.destX + dx,
                                this.destY + dy) == -1 && GameWorld.viewport.findActiveAt(
                                this.destX + dx,
                                this.destY + dy) == -1) {
                            this.destX += dx;
                            this.destY += dy;
                            this.canStep = true;
                        } else {
                            this.canStep = false;
                        }
                        // Each cell reached uses one count of the wait.
                        if (this.waitCount > 0) {
                            this.waitCount--;
                        }
                    }
                    // Moves only on updates where animTimer is 0, so with animDelay 3 it moves on
                    // updates 1, 4, 7 and so on. When canStep is false the sprite walks in place.
                    if (this.canStep && this.animTimer == 0) {
                        this.posX += this.dirDeltaX * this.moveStep;
                        this.posY += this.dirDeltaY * this.moveStep;
                    }
                    // The frame timer ticks once per step. animFrame advances when the timer runs
                    // out and wraps at frameLimit.
                    if (++this.animTimer >= this.animDelay) {
                        this.animTimer = 0;
                        --this.frameTimer;
                        if (this.frameTimer <= 0) {
                            ++this.animFrame;
                        }
                        if (this.animFrame == this.frameLimit) {
                            this.animFrame = this.frameTimer = 0;
                        }
                    }
                    break;
                }
                case -1: {
                    // Idle rows: 1 up, 0 down, 2 sideways, mirrored for right.
                    switch (this.dirIndex) {
                        case 0: {
                            this.loadFrame((byte) 1, false);
                            break;
                        }
                        case 1: {
                            this.loadFrame((byte) 2, true);
                            break;
                        }
                        case 2: {
                            this.loadFrame((byte) 0, false);
                            break;
                        }
                        case 3: {
                            this.loadFrame((byte) 2, false);
                            break;
                        }
                    }
                    // Idle clears any move request, so requestMove only affects a walk that is
                    // under way.
                    this.moveRequested = false;
                    --this.frameTimer;
                    if (this.frameTimer <= 0) {
                        ++this.animFrame;
                    }
                    // Idle wraps by the length of row 0. A kind with no table compares against 0
                    // instead.
                    if (this.animFrame == (GameDataTables.spriteFrames[this.spriteType] == null ? 0
                            : GameDataTables.spriteFrames[this.spriteType][0].length)) {
                        this.animFrame = 0;
                        this.frameTimer = 0;
                    }
                    break;
                }
                default: {
                    // Other states use the state value as the row, mirrored when facing right.
                    this.loadFrame((byte) this.state, this.dirIndex == 1);
                    // The eight offsets sum to -32 and move destY along with posY, so the sprite
                    // keeps counting as on its cell while it hops. The end-of-row branch then
                    // snaps posY back to destY + 1.
                    if (this.spriteType == 6 && this.state == 8) {
                        int[] v = {
                            -6, -5, -3, -2, -2, -3, -5, -6
                        };
                        this.destY += v[this.animFrame];
                        this.posY += v[this.animFrame];
                    }
                    // The row length is taken the same way as in lookupFrame, with row 0 standing
                    // in for a missing row.
                    if (++this.animFrame >= (GameDataTables.spriteFrames[this.spriteType] == null ? 0
                            : (GameDataTables.spriteFrames[this.spriteType][this.state] == null ? GameDataTables.spriteFrames[this.spriteType][0].length
                            : GameDataTables.spriteFrames[this.spriteType][this.state].length))) {
                        // State 10 holds its last frame. State 8 falls through into default, so
                        // animFrame still returns to 0 after kind 6 is snapped to its cell and set
                        // to go idle.
                        switch (this.state) {
                            case 10: {
                                this.animFrame = (GameDataTables.spriteFrames[this.spriteType] == null ? 0
                                        : (GameDataTables.spriteFrames[this.spriteType][this.state] == null ? GameDataTables.spriteFrames[this.spriteType][0].length
                                        : GameDataTables.spriteFrames[this.spriteType][this.state].length))
                                        - 1;
                                break;
                            }
                            case 8: {
                                if (this.spriteType == 6) {
                                    this.posX = this.destX;
                                    this.posY = this.destY + 1;
                                    this.nextState = -1;
                                }
                            }
                            default: {
                                this.animFrame = 0;
                            }
                        }
                        // A queued action fires its callback once its row has played through.
                        if (this.actionQueued) {
                            this.fireCallback();
                            this.actionQueued = false;
                        }
                    }
                }
            }
        }
        // drawX and drawY were zeroed above, so they end up equal to posX and posY.
        this.drawX += this.posX;
        this.drawY += this.posY;
    }

    /**
     * Draw the sprite, its shadow and the icon of its current action.
     */
    public final void draw() {
        // Hidden sprites and sprites whose image was not found draw nothing, action icon included.
        if (this.visible && this.imageIndex != -1) {
            if (this.hasShadow) {
                // Every image this sprite queues gets posY + 30 as its last argument.
                GameWorld.drawArc(this.posX + 8, this.posY - 4 - 4, 16,
                        8, 0, this.posY + 30);
            }
            // Three paths: a kind with no shape table draws the whole image, one with shapes but
            // no images draws a region of the image picked by frameImage, and one with both goes
            // through queueByteFrame.
            if (GameDataTables.spriteShapes[this.spriteType] == null) {
                if (this.spriteType == 37 || this.spriteType == 41) {
                    byte[] bobOffsets = {
                        1, 2, 3, 4, 5, 4, 3, 2, 1
                    };
                    // Offsets cycle with the display tick modulo 9, so tick 13 picks index 4 and
                    // lifts the image by 5.
                    short dY = bobOffsets[DisplayMetrics.tick % bobOffsets.length];
                    // Centers the image on a 16-pixel cell, so an image 10 wide shifts right by 3.
                    SpriteBank.queueImage(this.imageIndex, this.posX + (16
                            - SpriteBank.getImage(this.imageIndex).getWidth()) / 2, this.posY
                            - 4 + dY, 36, (byte) 0, this.posY + 30);
                } else if (this.spriteType == 40) {
                    // Draws two copies 13 pixels apart. The second is queued with flag 1 where the
                    // first passes 0.
                    SpriteBank.queueImage(this.imageIndex, this.posX + (8
                            - SpriteBank.getImage(this.imageIndex).getWidth()), this.posY
                            - 4, 36, (byte) 0, this.posY + 30);
                    SpriteBank.queueImage(this.imageIndex, this.posX + (8
                            - SpriteBank.getImage(this.imageIndex).getWidth()) + 13, this.posY
                            - 4, 36, (byte) 1, this.posY + 30);
                } else {
                    SpriteBank.queueImage(this.imageIndex, this.posX + (16
                            - SpriteBank.getImage(this.imageIndex).getWidth()) / 2, this.posY
                            - 4, 36, (byte) 0, this.posY + 30);
                }
            } else if (GameDataTables.spriteImages[this.spriteType] == null) {
                SpriteBank.queueImageBytes(this.imageIndex, this.posX
                        + this.offsetX + 8, this.posY - 4 + this.offsetY - 4,
                        GameDataTables.spriteShapes[this.spriteType][this.frameImage], 36,
                        this.flip == 0 ? (byte) 0 : (byte) 1, this.posY + 30);
            } else {
                SpriteBank.queueByteFrame(this.imageIndex,
                        GameDataTables.spriteImages[this.spriteType],
                        GameDataTables.spriteShapes[this.spriteType],
                        this.posX
                        + this.offsetX + 8, this.posY - 4 + this.offsetY - 4,
                        this.frameImage,
                        this.flip != 0,
                        this.posY + 30);

                // Adds an overlay above npcs[0] that steps through three 44-pixel-wide cells at x
                // 0, 44 and 88 as the tick advances.
                if (this.spriteType == 0 && GameWorld.questDone && Flags.enabled
                        && !StringUtil.hidden) {
                    int x = GameWorld.npcs[0].posX;
                    int y = GameWorld.npcs[0].posY - 8;
                    SpriteBank.queueImageRegion(133, (x - 14), y, ((DisplayMetrics.tick % 3) * 44), 0, 44, 43, 36, (byte) 0, this.posY + 31);
                }
            }
            if (this.spriteType == 36) {
                // The two rects alternate every two ticks via tick / 2 % 2.
                byte[][] index = {
                    {
                        0, 0, 118, 15
                    },
                    {
                        0, 16, 118, 13
                    }
                };
                SpriteBank.queueImageBytes(144, this.posX + (16
                        - SpriteBank.getImage(this.imageIndex).getWidth()) / 2 + 4,
                        this.posY - 4 + 5, index[DisplayMetrics.tick / 2
                        % 2], 36, (byte) 0, this.posY + 30);
            }
            // Action icons sit 50 pixels above the sprite and 4 to its left.
            int x = this.posX - 4;
            int y = this.posY - 50;
            if (this.actionType != -1) {
                byte[][] iconRects = null;
                byte[] iconFrames = null;
                int iconIndex = -1;
                switch (this.actionType) {
                    // Each frame of iconFrames is shown twice, so the four icon cells play over 8
                    // draw calls.
                    case 0: {
                        // Four cells of one row, 21 pixels apart. Only the height differs between
                        // icons 0 to 7.
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 19
                            },
                            {
                                21, 0, 21, 19
                            },
                            {
                                42, 0, 21, 19
                            },
                            {
                                63, 0, 21, 19
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 124;
                        break;
                    }
                    case 1: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 19
                            },
                            {
                                21, 0, 21, 19
                            },
                            {
                                42, 0, 21, 19
                            },
                            {
                                63, 0, 21, 19
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 125;
                        break;
                    }
                    case 2: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 19
                            },
                            {
                                21, 0, 21, 19
                            },
                            {
                                42, 0, 21, 19
                            },
                            {
                                63, 0, 21, 19
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 126;
                        break;
                    }
                    case 3: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 23
                            },
                            {
                                21, 0, 21, 23
                            },
                            {
                                42, 0, 21, 23
                            },
                            {
                                63, 0, 21, 23
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 127;
                        break;
                    }
                    case 4: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 21
                            },
                            {
                                21, 0, 21, 21
                            },
                            {
                                42, 0, 21, 21
                            },
                            {
                                63, 0, 21, 21
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 128;
                        break;
                    }
                    case 5: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 25
                            },
                            {
                                21, 0, 21, 25
                            },
                            {
                                42, 0, 21, 25
                            },
                            {
                                63, 0, 21, 25
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 129;
                        break;
                    }
                    case 6: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 19
                            },
                            {
                                21, 0, 21, 19
                            },
                            {
                                42, 0, 21, 19
                            },
                            {
                                63, 0, 21, 19
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 130;
                        break;
                    }
                    case 7: {
                        iconRects = new byte[][]{
                            {
                                0, 0, 21, 23
                            },
                            {
                                21, 0, 21, 23
                            },
                            {
                                42, 0, 21, 23
                            },
                            {
                                63, 0, 21, 23
                            }
                        };
                        iconFrames = new byte[]{
                            0, 0, 1, 1, 2, 2, 3, 3
                        };
                        iconIndex = 131;
                        break;
                    }
                    case 8:
                    case 9: {
                        // Actions 8 and 9 use two regions of the same image, rows 0 and 17,
                        // instead of the cell tables.
                        iconIndex = 212;
                        break;
                    }
                    case 10: {
                        iconIndex = 145;
                        break;
                    }
                }
                // actions below 8 play an animated icon once, then fire the callback
                if (this.actionType < 8) {
                    // actionFrame advances once per draw call, not per update. startAction resets
                    // it to 0, and here it also returns to 0 after the last entry so a new action
                    // starts clean.
                    SpriteBank.queueImageBytes(iconIndex, x, y, iconRects[iconFrames[this.actionFrame]], 36, (byte) 0, 9999);
                    if (++this.actionFrame >= iconFrames.length) {
                        this.actionFrame = 0;
                        this.actionType = -1;
                        this.fireCallback();
                    }
                } else if (this.actionType == 8) {
                    // Actions 8 and 9 loop until replaced. They bob by tick % 8 / 4, which is 0 or
                    // 1, and sit 14 pixels lower for kind 29.
                    SpriteBank.queueImageRegion(iconIndex, x, y + (this.spriteType == 29 ? 14 : 0) + (DisplayMetrics.tick % 8 / 4), 0, 0, 22, 17, 36, (byte) 0, 9000);
                } else if (this.actionType == 9) {
                    SpriteBank.queueImageRegion(iconIndex, x, y + (this.spriteType == 29 ? 14 : 0) + (DisplayMetrics.tick % 8 / 4), 0, 17, 22, 23, 36, (byte) 0, 9000);
                } else if (this.actionType == 10) {
                    // Action 10 draws a whole image shifted 2 pixels right, with the same bob.
                    SpriteBank.queueImage(iconIndex, x + 2, y + (DisplayMetrics.tick % 8 / 4), 36, (byte) 0, 9000);
                }
            }
        }
    }

    /**
     * Set the move step
     */
    public final void setStepIndex(int stepIdx) {
        // Indexes past the table are ignored. The new speed reaches stepSize only the next time
        // the sprite is on a cell.
        if (stepIdx >= stepValues.length) {
            return;
        }
        this.baseStep = stepValues[stepIdx];
    }

    /**
     * Set the animation delay of the sprite
     */
    public final void setDelayIndex(int delayIdx) {
        // The new delay applies from the next update, even mid-tile.
        if (delayIdx >= delayValues.length) {
            return;
        }
        this.animDelay = delayValues[delayIdx];
    }

    /**
     * Handle a key press: start walking in the pressed direction.
     */
    public final void handleInput(int keyCode) {
        // Keys are ignored during a scripted move, a wait or a queued action, and when the flag is
        // off.
        if (this.moving || this.actionQueued || this.waiting) {
            return;
        }
        if (!Flags.enabled) {
            return;
        }
        // Each direction accepts two key codes. Other codes change nothing.
        switch (keyCode) {
            case -4:
            case 54: {        // right
                // Walking starts, and the turn applies, the next time the sprite is on a cell.
                this.nextState = -2;
                this.setFacing(1);
                this.stopMoving();
                break;
            }
            case -3:
            case 52: {           // left
                this.nextState = -2;
                this.setFacing(3);
                this.stopMoving();
                break;
            }
            case -2:
            case 56: {           // down
                this.nextState = -2;
                this.setFacing(2);
                this.stopMoving();
                break;
            }
            case -1:
            case 50: {           // up
                this.nextState = -2;
                this.setFacing(0);
                this.stopMoving();
                break;
            }
        }
    }

    // Clear the pending move request; an idle sprite restarts its animation
    private void stopMoving() {
        // An idle sprite also restarts its idle animation from frame 0.
        this.moveRequested = false;
        if (this.state == -1) {
            this.animFrame = 0;
        }
    }

    // Set the sprite movement flags
    public final void requestMove() {
        // Does nothing while the flag is off.
        if (!Flags.enabled) {
            return;
        }
        this.moveRequested = true;
    }

    /**
     * Applied only when the sprite is next on a cell.
     */
    public final void setNextState(int stateIdx) {
        this.nextState = (byte) stateIdx;
    }

    /**
     * The new direction also waits for the next cell. Values are 0 up, 1 right, 2 down, 3 left.
     */
    public final void setFacing(int dirIdx) {
        this.targetDir = dirIdx;
        this.pendingDirIndex = dirIdx;
    }

    /**
     * update then steers toward the target each call and fires the callback on arrival.
     */
    public final void moveTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.nextState = -2;
        this.moving = true;
    }

    /**
     * Walks waitTime cells, then fires the callback. With reverse set, movement flips to the
     * opposite direction (1 becomes 3) while the facing stays.
     */
    public final void waitFor(boolean reverse, int waitTime) {
        if (reverse) {
            this.targetDir = (this.curDir + 2) % 4;
        }
        this.waitCount = waitTime;
        this.nextState = -2;
        this.waiting = true;
    }

    /**
     * The state's animation row plays once at the next cell, and the callback fires when it ends.
     */
    public final void queueAction(int actionType) {
        this.actionQueued = true;
        this.nextState = (byte) actionType;
    }

    /**
     * Reset the sprite position and status
     */
    public final void placeAt(int x, int y, int dirIdx) {
        // Sets every direction field at once, so the new facing applies without waiting for a
        // cell, and makes the new position the destination.
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.curDir = dirIdx;
        this.pendingDirIndex = dirIdx;
        this.targetDir = dirIdx;
        this.dirIndex = dirIdx;
        this.updateDestination();
    }

    /**
     * Hide the sprite
     */
    public final void hide() {
        this.visible = false;
    }

    /**
     * Set the sprite callback function and the callback arg.
     */
    public final void setCallback(StringUtil callback, short arg) {
        // Replaces any callback not yet fired.
        this.callback = callback;
        this.callbackArg = arg;
    }

    // Called when the a callback need to be executed
    private void fireCallback() {
        // Cleared after running, so each setCallback produces one resume.
        this.callback.resume(this.callbackArg);
        this.callback = null;
    }

    /**
     * Return the sprite`s destination coordination.
     */
    public final int getDestX() {
        return this.destX;
    }

    public final int getDestY() {
        // Adds back the 1 that updateDestination takes off, giving the y the sprite will stand at.
        return this.destY + 1;
    }
}
