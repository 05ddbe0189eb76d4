import javax.microedition.lcdui.Graphics;

/**
 * Instances are reused: reset returns one to idle defaults, and spawn or place activates it again.
 */
public final class Sprite {
    /**
     * World position in pixels shifted left by 8. spawn stores cell << 8, and drawing uses posX >>
     * 8 plus the camera offset, so posX 25600 is pixel 100.
     */
    public int posX;
    public int posY;
    /**
     * Velocity is added on each move through applyVelocity's ×125/256×22/16 scale. refreshVelocity
     * rebuilds it from heading and energy, so a direct write to velX/velY lasts only until the
     * next refresh.
     */
    public int velX;
    public int velY;
    /**
     * Bit set read all over the class. The low two bits are the body type, where 3 is the
     * three-box body measured by EntityLogic.computeCorners. 0x18 is the attack pose checked by
     * render and gainEnergy, 0x100 marks a detour, 0x200000 is set on a bump, 0x40000/0x80000 lock
     * the X/Y axis after a push, 0x10000000 marks a glide, and the sign bit gives render six
     * sequences per facing instead of ten.
     */
    public int flags;
    /**
     * moveAndCollide sets this to -1 as soon as tileIndex of the position differs from the bits
     * above 16, so the slot is dropped when the sprite leaves that tile.
     */
    public int cellKey;      // packed item slot (region << 16 | entry << 8 | table) or -1
    /**
     * handleAction's drop (action 12) keeps its drop kind in attrs[8] only while this is negative;
     * any value of 0 or more cancels the drop.
     */
    public int lastCell;
    /**
     * Energy is negative when reversing; adjustThrottle lowers it, and clampEnergy keeps it
     * between -stats[5]/3 and stats[5]. refreshVelocity uses energy / 100, so energies under 100
     * in size give zero velocity.
     */
    public int energy;       // scalar speed
    /**
     * Byte slots as the code uses them: [0] state for tick and interact, [1] heading 0..15, [2]
     * script index or -1, [3] turn sign or attack kind, [4]/[5] node and shape or tile, [6]
     * behaviour mode with the mode left behind in [7], [8] drop kind, [9]/[10] engine slot and its
     * kind, [11] EntityLogic sprite handle, [12] item kind or frame, [13] palette, [14] chosen
     * sequence, [15] wreck frame, [17] desired heading, [18] script position, [19] gear.
     */
    public byte[] attrs;
    public short[] stats;    // [0] health, [1] max health, [2]/[3] hitbox offset, [4] acceleration, [5] top speed
    public int[] dims;       // [0]/[1] hitbox size, [2]/[3] collision extent
    /**
     * Derived from the heading as (256 - heading*16) << 8, so heading 4 gives 49152. The high byte
     * is the table index that updateTargetPosition passes to sine and cosine.
     */
    public int angle;
    /**
     * stateTime and age rise by 125 per tick. Behaviour routines act once stateTime reaches 200
     * and then zero it, so from 0 the counts go 125, 250 and a decision runs about every second
     * tick.
     */
    public int stateTime;
    public int age;
    /**
     * Target point in world fixed point, but some states reuse it. Tick state 9 treats targetX as
     * a lifetime, and script op 8 keeps its wait length in targetX and the time waited so far in
     * targetY.
     */
    public int targetX;
    public int targetY;
    public int waypointX;    // also used as a pause length
    public int waypointY;    // also used as a pause timer
    public Sprite target;
    /**
     * Set by loadScriptStep when the script gives a negative node or tile, which means the target
     * came from direct cell coordinates. avoidObstacle then skips the road-node lookup.
     */
    public boolean reversed;
    /**
     * Chain links for the lists in GameEngine.spriteLists; collideWithSprites follows next when
     * followChain is true.
     */
    public Sprite prev;
    public Sprite next;
    public int linkA;        // script index saved while detouring
    public int linkB;        // script position saved while detouring
    /**
     * avoidObstacle turns right while this is true and left otherwise. It is toggled when the
     * heading swings to the opposite of prevHeading or of prevHeadingTop.
     */
    public boolean facingFlip;
    /**
     * Heading recorded after each steering decision in stepAi and chase. avoidObstacle compares
     * the new quarter heading against its opposite.
     */
    public byte prevHeading;
    /**
     * stepAi and chase store the heading here and toggle facingFlip when the heading, rounded down
     * to a multiple of 4, equals this value plus 8 mod 16.
     */
    public byte prevHeadingTop;
    /**
     * Rows per level. speedTable[level][gear] are the speeds that adjustThrottle and the gear drop
     * compare energy with. statsTable[level][gear] is the throttle step per call, and column 2 is
     * the brake step.
     */
    public static short[][] speedTable;
    public static short[][] statsTable;
    public static int level;
    /**
     * Spin added to angle in resolveMapCollision. updateSpin builds it from energy,
     * collideWithSprites sets it from the impact lever, and setEnergy zeroes it.
     */
    public int turnRate;
    /**
     * Lets adjustThrottle shift up while below gear 5, instead of capping energy at the current
     * gear's speed.
     */
    public static boolean boostAllowed;
    public static boolean paused;
    public static boolean muted;
    public static boolean frozen;
    /**
     * Reset to -1 by rotateRight when it is asked to turn a stopped sprite without ignoreStall.
     */
    public static byte lastDirection = -1;
    /**
     * Animation player whose x/y are screen pixels. They are set from posX >> 8 plus the camera
     * offset before each render, measurement or paint.
     */
    public AnimPlayer mover = new AnimPlayer();
    /**
     * Rows of four turn offsets in quarter turns. wander and patrol pick a row at random and try
     * its entries in order until the road has an exit that way.
     */
    public static byte[] turnOffsets;
    public static int tickCounter;
    /**
     * Two shorts (x, y) per heading, read at [heading*2] and [heading*2+1]. steer picks 0 for a
     * target at larger x, 8 for smaller x, 12 for larger y and 4 for smaller y.
     */
    public static short[] dirVectors;
    public static short[] altDirVectors;
    /**
     * Scratch boxes for the moving sprite, filled by prepareCollision: swathCount boxes (0, 1 or
     * 3) in fixed point, shared by all sprites.
     */
    public static int[] swathX = new int[3];
    public static int[] swathY = new int[3];
    public static int[] swathW = new int[3];
    public static int[] swathH = new int[3];
    /**
     * Scratch boxes for the other sprite in collideWithSprites: either one hitbox, or three from
     * computeCorners when the other is a three-box body.
     */
    public static int[] sideH = new int[3];
    public static int[] sideW = new int[3];
    public static int swathCount;
    /**
     * Half the collision extent height, set by prepareCollision; it is 0 for sprites without a
     * swath.
     */
    public static int halfHeight;
    /**
     * Position before the current move, restored by moveAndCollide, slideOnBlock, sweepTo and
     * tryStep. sweepTo also writes it, so its value is the start of the latest sweep or move.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Angle before the collision; resolveMapCollision puts it back before it adds any spin.
     */
    public static int savedAngle;
    public static int[] sideXs = new int[4];
    public static int[] sideYs = new int[4];
    /**
     * Last sprite touched by collideWithSprites. resolveMapCollision clears it, and avoidObstacle
     * backs off only when it is set.
     */
    public static Sprite lastCollider;
    public static final int[] windChange = new int[4];
    /**
     * The player's last position and angle at which collideWithMap found no terrain. homeTimer
     * counts colliding calls before the player is snapped back there.
     */
    public static int homeX;
    public static int homeY;
    public static int homeAngle;
    public static int homeTimer;
    public static int[] spareBuffer = new int[4];
    /**
     * Push-out distances and limits, in pixels, read by resolveMapCollision after a terrain hit;
     * the smaller limit decides which axis gets pushed.
     */
    public int pushX;
    public int pushY;
    public int pushLimitX;
    public int pushLimitY;
    /**
     * Sign of the spin that resolveMapCollision applies after a terrain hit; 0 means no spin.
     */
    public int spinDir;
    /**
     * Index of the swath box at which resolveMapCollision places the hit effect.
     */
    public int swathIndex;
    /**
     * patrol holds a sprite still at a node while this differs from whether the heading's value-4
     * bit is clear, until idleTicks passes 7200.
     */
    public static boolean ready;
    public static int idleTicks;
    public static AnimPlayer[] movers = new AnimPlayer[8];
    public static int spawnCount;

    /**
     * Sizes the attribute arrays, then calls reset so a new sprite has the same idle defaults as a
     * released one.
     */
    public Sprite() {
        this.attrs = new byte[20];
        this.stats = new short[7];
        this.dims = new int[4];
        reset();
    }

    /**
     * Activates a pooled sprite at a cell position (cell << 8). The map must be set before
     * registering and before the three-box branch reads mover.sheet. render runs last, once stats
     * are final.
     */
    public final void spawn(byte state, int cellX, int cellY, SpriteSheet map, int palette, byte kind, int flags, int topSpeed, int acceleration, int health, int script) {
        this.attrs[0] = state;
        // Health goes through a byte cast, so only -128..127 survive; 200 would become -56.
        // Current health then starts equal to this maximum.
        this.stats[1] = (short) ((byte) health);
        this.attrs[13] = (byte) palette;
        this.posX = cellX << 8;
        this.posY = cellY << 8;
        this.flags = flags;
        this.stats[0] = this.stats[1];
        this.attrs[2] = (byte) script;
        // Body type 2 starts with script position -1, and other scripted bodies start at 0.
        // advanceScript turns -1 into 0 without stepping but steps past the op at 0, so the two
        // begin one op apart.
        if ((flags & 3) == 2) {
            this.attrs[18] = -1;
        } else if (this.attrs[2] >= 0) {
            this.attrs[18] = 0;
        }
        this.attrs[12] = 0;
        setMap(map);
        // allocSlot's index goes to attrs[9] with its kind in attrs[10]; reset and handleAction
        // hand both back to GameEngine.freeSlot.
        this.attrs[9] = GameEngine.allocSlot(kind, this);
        this.attrs[10] = kind;
        // For three-box bodies, attrs[12] becomes the last frame index and sequence 0 is measured
        // by syncToMover. The collision extent is then the full width by 7/10 of the height, so a
        // height of 2560 gives 1792.
        if ((this.flags & 3) == 3) {
            this.attrs[12] = (byte) (this.mover.sheet.frameCount - 1);
            this.mover.setSequence(0);
            syncToMover();
            this.dims[2] = this.dims[0];
            this.dims[3] = this.dims[1] * 7 / 10;
            this.attrs[15] = -1;
        }
        // stats[5] caps gainEnergy and clampEnergy, and stats[4] limits the gain per call.
        this.stats[5] = (short) topSpeed;
        this.stats[4] = (short) acceleration;
        render();
    }

    /**
     * Activates a scenery object with health -1 and no script. With a null map it gets no engine
     * slot and no sequence, so attrs[9] stays 0 and reset frees nothing.
     */
    public final void place(byte state, int cellX, int cellY, SpriteSheet map, int palette, byte kind, int flags) {
        this.attrs[0] = state;
        this.stats[1] = -1;
        this.attrs[13] = (byte) palette;
        this.posX = cellX << 8;
        this.posY = cellY << 8;
        this.flags = flags;
        this.stats[0] = -1;
        this.attrs[2] = -1;
        this.attrs[12] = 0;
        setMap(map);
        if (map != null) {
            this.attrs[9] = GameEngine.allocSlot(kind, this);
            this.attrs[10] = kind;
            render();
        }
    }

    /**
     * Copies position, velocity, heading, energy, flags and health only. dims, the script and the
     * other attrs keep the target's values, which is why the drop in handleAction sets them
     * afterwards.
     */
    public final void copyTo(Sprite o) {
        o.posX = posX;
        o.posY = posY;
        o.velX = velX;
        o.velY = velY;
        o.attrs[1] = attrs[1];
        o.energy = energy;
        o.flags = flags;
        o.stats[0] = stats[0];
        o.stats[1] = stats[1];
        o.angle = angle;
    }

    /**
     * Releases the EntityLogic handle and the engine slot before attrs[11] and attrs[9] are
     * overwritten, because their values are lost afterwards. Hitbox and extent sizes default to 1
     * rather than 0, and GameEngine also drops the sprite from its followers.
     */
    public final void reset() {
        if (this.attrs[11] >= 0) {
            EntityLogic.freeSprite(this.attrs[11]);
        }
        this.attrs[0] = 0;
        this.posX = 0;
        this.posY = 0;
        this.cellKey = -1;
        this.lastCell = -1;
        this.attrs[4] = -1;
        this.attrs[12] = 0;
        this.mover.setSheet(null);
        // Slot 0 counts as no slot.
        if (this.attrs[9] > 0) {
            GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
        }
        this.attrs[9] = 0;
        this.attrs[10] = -1;
        this.dims[0] = 1;
        this.dims[1] = 1;
        this.dims[2] = 1;
        this.dims[3] = 1;
        this.flags = 0;
        this.stats[5] = 0;
        this.stats[4] = 0;
        this.attrs[2] = -1;
        this.attrs[18] = -1;
        this.prev = null;
        this.next = null;
        this.velX = 0;
        this.velY = 0;
        this.attrs[1] = 0;
        this.energy = 0;
        this.stateTime = 0;
        this.attrs[6] = 0;
        this.target = null;
        this.attrs[3] = -1;
        this.waypointX = -1;
        this.waypointY = -1;
        this.attrs[8] = -1;
        this.attrs[11] = -1;
        this.attrs[15] = -1;
        this.attrs[19] = 0;
        this.turnRate = 0;
        this.angle = 0;
        GameEngine.removeFollower(this);
    }

    /**
     * Changes attrs[0] only and keeps the mode in attrs[6] and the target. stateTime restarts so
     * that timed states count from the change.
     */
    public final void setState(byte behavior) {
        this.attrs[0] = behavior;
        this.stateTime = 0;
        return;
    }

    // Picks a palette variant of the map, like spawn's palette argument.
    public final void setMode(int palette) {
        // Stored as a byte and applied by drawSprite on the next paint.
        this.attrs[13] = (byte) palette;
    }

    /**
     * The mover works in screen pixels: world pixel plus the GameEngine camera offset.
     */
    public final void setMap(SpriteSheet map) {
        this.mover.setSheet(map);
        this.mover.x = ((this.posX >> 8) + GameEngine.cameraX4);
        this.mover.y = ((this.posY >> 8) + GameEngine.cameraY4);
    }

    public final void adjustThrottle(int input) {
        // gear is the old attrs[19] plus one, taken before the neutral case below may change
        // attrs[19]. It is the table column used throughout this call.
        int gear = this.attrs[19] + 1;
        // From neutral (0), the input itself becomes the gear, so a first input of -1 selects
        // reverse and +1 selects gear 1.
        if (this.attrs[19] == 0) {
            this.attrs[19] = (byte) input;
        }
        int oldEnergy = this.energy;
        // Steps are table values scaled by 125/100, so 80 gives 100.
        int step = Sprite.statsTable[Sprite.level][gear] * 125 / 100;
        int brake = Sprite.statsTable[Sprite.level][2] * 125 / 100;

        if (input > 0) {
            // In reverse, a forward input brakes by twice the brake step. Once energy reaches the
            // next column's speed it is clamped there and the gear returns to neutral.
            if (this.attrs[19] == -1) {
                this.energy += 2 * brake;
                if (this.energy >= Sprite.speedTable[Sprite.level][gear + 1]) {
                    this.energy = Sprite.speedTable[Sprite.level][gear + 1];
                    this.attrs[19] = 0;
                }
            } else {
                // In a forward gear, energy rises by step. At the gear's speed the gear shifts up
                // if boostAllowed and below 5; otherwise energy is clamped to that speed.
                this.energy += step;
                if (this.energy >= Sprite.speedTable[Sprite.level][gear]) {
                    if ((this.attrs[19] < 5) && Sprite.boostAllowed) {
                        this.attrs[19]++;
                    } else {
                        this.energy = Sprite.speedTable[Sprite.level][gear];
                    }
                }
            }
        } else if (input < 0) {
            // A reverse input while already in reverse adds step, and energy is clamped once it is
            // at or below the gear's column value.
            if (this.attrs[19] == -1) {
                this.energy += step;
                if (this.energy <= Sprite.speedTable[Sprite.level][gear]) {
                    this.energy = Sprite.speedTable[Sprite.level][gear];
                }
            } else {
                // Braking in a forward gear: when energy falls to the lower gear's speed it is
                // clamped there and the gear drops by one.
                this.energy -= 2 * brake;
                if (gear >= 1 && this.energy <= Sprite.speedTable[Sprite.level][gear - 1]) {
                    this.energy = Sprite.speedTable[Sprite.level][gear - 1];
                    this.attrs[19]--;
                }
            }
        }

        // Any change of gear or energy sets bit 2 of GameEngine.dirtyFlags.
        if ((this.attrs[19] + 1 != gear) || (oldEnergy != this.energy)) {
            GameEngine.dirtyFlags |= 2;
        }
    }

    /**
     * Grows turnRate in the input's direction toward two thirds of a speed-scaled energy; zero
     * input stops the spin at once.
     */
    public final void updateSpin(int input) {
        if (input == 0) {
            this.turnRate = 0;
            return;
        }
        int tmp = this.energy;
        // Low speeds turn relatively harder: negative energy is scaled by 1.7, below speedTable
        // column 2 by 1.5, and below column 3 by 1.25. For example 1000 below column 2 becomes
        // 1500, each call adds 937, and growth stops once |turnRate| reaches 1000, so two calls
        // give 1874.
        if (this.energy < 0) {
            this.energy *= 17;
            this.energy /= 10;
        } else if (this.energy < Sprite.speedTable[Sprite.level][2]) {
            this.energy *= 3;
            this.energy /= 2;
        } else if (this.energy < Sprite.speedTable[Sprite.level][3]) {
            this.energy *= 5;
            this.energy /= 4;
        }
        if (input > 0) {
            if (Math.abs(this.turnRate) < Math.abs(this.energy * 2 / 3)) {
                this.turnRate += this.energy * 125 / 200;
            }
        } else if (Math.abs(this.turnRate) < Math.abs(this.energy * 2 / 3)) {
            this.turnRate -= this.energy * 125 / 200;
        }
        // Energy is put back, so the scaling only affects turnRate.
        this.energy = tmp;
    }

    /**
     * Advances one game step: timers first, then the flag mirrors, then the behaviour for the
     * state in attrs[0].
     */
    public final void tick() {
        this.stateTime += 125;
        this.age += 125;
        // The player advances GameEngine.holdTimer, while other sprites with flag 0x4000000 count
        // stateTime at double rate.
        if (this == GameEngine.player) {
            GameEngine.holdTimer += 125;
        } else if ((this.flags & 0x4000000) != 0) {
            this.stateTime += 125;
        }
        // Mode 1 is mirrored into flag 0x8000000, which drawFrameOverlay turns into sequence 14 of
        // sprites[18].
        if (this.attrs[6] == 1) {
            this.flags |= 0x8000000;
        } else {
            this.flags &= 0xf7ffffff;
        }
        // Flag 0x40000000 zeroes velocity every tick, so only energy-driven refreshes or direct
        // writes move the sprite again.
        if ((this.flags & 0x40000000) != 0) {
            this.velX = 0;
            this.velY = 0;
        }
        switch (this.attrs[0]) {
            // Dropped items. Kind 4 detonates after 5000 of age, while paint shows the seconds
            // left: it pushes nearby units, adds effects, draws a layer and frees itself. Other
            // kinds expire after 25000 of stateTime, unless flag 0x800 is set or they sit on a map
            // cell.
            case 2:
                if (this.attrs[12] == 4) {
                    if (this.age >= 5000) {
                        GameEngine.pushNearbyUnits(this.posX, this.posY, 150, 16875, GameEngine.player);
                        GameEngine.addEffect(this.posX, this.posY, 3);
                        GameEngine.beginStage();
                        GameEngine.drawLayerAt(GameEngine.sprites[22], 25, 0, this.posX, this.posY, 0);
                        GameEngine.freeActor(0, this);
                        return;
                    }
                    break;
                }
                if ((this.flags & 0x800) == 0 && this.cellKey == -1 && this.stateTime > 25000) {
                    GameEngine.freeActor(0, this);
                    return;
                }
                break;
            case 3:
                // waypointY is a timer here. After more than 200, flag 4 clears, and flag 0x2000
                // restarts the timer and clears itself. Gear 3 or more also clears flag 4.
                if ((this.flags & 0x2000) == 0) {
                    this.waypointY += 125;
                    if (this.waypointY > 200) {
                        this.flags &= ~4;
                    }
                } else {
                    this.waypointY = 0;
                    this.flags &= ~0x2000;
                }
                if ((this.attrs[19] >= 3) && ((this.flags & 4) == 4)) {
                    this.flags &= ~4;
                }
                if (GameEngine.dirty && GameEngine.defaultAlpha == 0 && this.attrs[13] == 0) {
                    GameEngine.handleKeyPress(14);
                }
                // fall through
            case 5:
                // States 3 and 5 move through EntityLogic.applyPhysics. takeDamage zeroes age on
                // the killing hit, so a dead body stays 4000 of age. It then releases its
                // EntityLogic sprite and receives action 7.
                EntityLogic.applyPhysics(this);
                if (this.attrs[11] >= 0) {
                    EntityLogic.positionSprite(this.attrs[11], this);
                }
                if ((this.stats[0] <= 0) && (this.age > 4000)) {
                    EntityLogic.freeSprite(this.attrs[11]);
                    this.attrs[11] = -1;
                    this.attrs[15] = -1;
                    interact(7, null);
                    // State 3 stops here after marking dirty bit 2; other states go on to the end
                    // of the switch.
                    if (this.attrs[0] == 3) {
                        GameEngine.dirtyFlags |= 2;
                        return;
                    }
                }
                break;
            case 4:
                // The player-style state hands off to EntityLogic, and its health is published as
                // GameEngine.health, which the pickup check for kind 10 reads.
                EntityLogic.stepEntity(this);
                GameEngine.health = this.stats[0];
                return;
            case 6:
                // Alive: mode 12, and any non-zero mode without a script, hunt. Otherwise the
                // sprite turns to mode 9 against the player when defaultAlpha is 3 or more and
                // flag 0x20 is set. It goes to mode 13 when unscripted and lacking a desired
                // heading or node, and else it patrols.
                if (this.stats[0] > 0) {
                    if (this.attrs[6] != 0 && (this.attrs[6] == 12 || this.attrs[2] < 0)) {
                        hunt();
                    } else {
                        if ((GameEngine.defaultAlpha >= 3) && ((this.flags & 0x20) == 32)) {
                            changeState((byte) 9, GameEngine.player);
                            return;
                        }
                        if (this.attrs[2] < 0 && (this.attrs[17] == -1 || this.attrs[4] == -1)) {
                            changeState((byte) 13, null);
                            return;
                        }
                        patrol();
                    }
                } else {
                    // Dead sprites keep drifting under physics and are released after 4000 of age,
                    // as in state 5.
                    EntityLogic.applyPhysics(this);
                    if (this.age > 4000) {
                        EntityLogic.freeSprite(this.attrs[11]);
                        this.attrs[11] = -1;
                        this.attrs[15] = -1;
                        interact(7, null);
                    }
                }
                // The attached EntityLogic sprite follows the body after every branch.
                if (this.attrs[11] >= 0) {
                    EntityLogic.positionSprite(this.attrs[11], this);
                    return;
                }
                break;
            case 7:
                // A short-lived sprite ends when its animation finishes, or after 2000 of age off
                // screen, unless it is GameEngine.attackTarget.
                if ((GameEngine.attackTarget != this) && (this.mover.isFinished() || (!GameEngine.isSpriteVisible(this) && (this.age > 2000)))) {
                    GameEngine.handleSpriteEvent(this, 7);
                    GameEngine.freeActor(3, this);
                    return;
                }
                break;
            case 8:
                // The attack pose bits are cleared every tick; tryAttack sets them again while the
                // sprite keeps attacking.
                this.flags &= ~0x18;
                // Zero health forces flag 0x400. With 0x400 or the freeze flag set, energy and
                // velocity drop to zero.
                if (this.stats[0] <= 0) {
                    this.flags |= 0x400;
                }
                if (((this.flags & 0x400) != 0) || ((this.flags & 0x40000000) != 0)) {
                    this.energy = 0;
                    refreshVelocity();
                }
                // While 0x400 is set, a live sprite waits 1000 of stateTime and then tests overlap
                // with spriteLists[3]. Still overlapping restarts the wait, otherwise 0x400
                // clears. A dead sprite gets action 7 instead.
                if ((this.flags & 0x400) != 0) {
                    if ((this.stateTime <= 1000) && (this.stats[0] > 0)) {
                        break;
                    }
                    prepareCollision();
                    if (collideWithSprites(GameEngine.spriteLists[3], true, false)) {
                        this.stateTime = 0;
                    } else if (this.stats[0] > 0) {
                        this.flags &= ~0x400;
                    }
                    if (this.stats[0] <= 0) {
                        interact(7, null);
                    }
                    render();
                    return;
                }
                // Flags 0x2000000 or 0x4000000 keep the sprite standing.
                if ((this.flags & 0x6000000) != 0) {
                    this.energy = 0;
                    render();
                    return;
                }
                if (this.attrs[2] >= 0) {
                    stepAi();
                    return;
                }
                // Mode 0 may switch to mode 9 against the player. With flag 0x20000 it marks
                // itself as GameEngine.dialogC within 1518 squared pixels (about 39 px). It
                // wanders unless it is the focus unit.
                if (this.attrs[6] == 0) {
                    if ((GameEngine.defaultAlpha > 0) && ((this.flags & 0x20) != 0) && (!GameEngine.aiOnly)) {
                        changeState((byte) 9, GameEngine.player);
                    }
                    if (((this.flags & 0x20000) != 0) && (distanceSquaredTo(GameEngine.player) < 1518)) {
                        GameEngine.dialogC = this;
                    }
                    if (GameEngine.focusUnit != this) {
                        wander();
                        return;
                    }
                    break;
                }
                chase();
                return;
            case 9:
                // Here targetX holds the lifetime, compared with stateTime.
                if (this.stateTime >= this.targetX) {
                    GameEngine.freeActor(0, this);
                    return;
                }
                break;
            case 10:
                if ((this.flags & 0x800) == 0 && this.cellKey != -1 && GameEngine.canLand) {
                    // cellKey low byte picks the collisionMap row, and bits 8–15 pick a 6-short
                    // entry. [3] holds the content type in its low nibble, the subtype in the next
                    // nibble, and a sign bit that disables pickup.
                    short[] entry = GameEngine.collisionMap[this.cellKey & 0xFF];
                    // Row offset of this item's six-short entry.
                    int i = (this.cellKey >> 8 & 0xFF) * 6;
                    short content = entry[i + 3];
                    // Content types 9 and 10 are skipped while currentLevel3 is 0 or more, and so
                    // is type 8 unless currentLevel3 is 22.
                    if ((content & 0xF) != 9 && (content & 0xF) != 10 || GameEngine.currentLevel3 < 0) {
                        if ((content & 0xF) == 8 && GameEngine.currentLevel3 >= 0 && GameEngine.currentLevel3 != 22) {
                            return;
                        }
                        // entry[i+4] holds a signed x offset in its low byte and a y offset in its
                        // high byte, and entry[i+5] holds width then height, all in pixels and
                        // shifted here to fixed point.
                        int left = this.posX + ((byte) entry[i + 4] << 8);
                        int top = this.posY + (entry[i + 4] >> 8 << 8);
                        if ((byte) content >= 0
                                && GameEngine.player.overlapsRect(left, top, left + ((entry[i + 5] & 0xFF) << 8), top + (entry[i + 5] >>> 8 << 8))) {
                            // When the player's hitbox overlaps the rectangle, the content type,
                            // sub-index and rectangle corner are published for GameEngine to act
                            // on.
                            GameEngine.pendingAction = content & 0xF;
                            GameEngine.heroIndex = content >>> 4 & 0xF;
                            GameEngine.hintTileX = left;
                            GameEngine.hintTileY = top;
                            return;
                        }
                        break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes an action by state: 3, 4, 5 and 6 go to EntityLogic, 8 is handled locally, and any
     * other state ignores it.
     */
    public final void interact(int action, Sprite source) {
        switch (this.attrs[0]) {
            case 3:
                EntityLogic.handleCommand(this, action, source);
                return;
            case 4:
                EntityLogic.handleAction(this, action, source);
                return;
            case 5:
            case 6:
                EntityLogic.handleMessage(this, action, source);
                return;
            case 8:
                handleAction(action, source);
                break;
            default:
                break;
        }
    }

    /**
     * The action's low byte is its kind, and bits 8 to 15 carry an amount or a mode number.
     */
    private void handleAction(int what, Sprite who) {
        switch (what & 0xFF) {
            case 1:
                // Kind 1 gives up the engine slot and rides along with who in mode 2, whose chase
                // step copies who's position.
                GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
                this.attrs[9] = 0;
                this.attrs[10] = -1;
                changeState((byte) 2, who);
                return;
            case 2:
                // Kind 2 applies only in modes 2 and 4. After a successful tryMove the sprite
                // takes a kind-1 slot.
                if (this.attrs[6] != 2 && this.attrs[6] != 4) {
                    return;
                }
                if (EntityLogic.tryMove(this, who, false)) {
                    this.attrs[10] = 1;
                    this.attrs[9] = GameEngine.allocSlot(this.attrs[10], this);
                    boolean isAlly = false;
                    // At difficulty 0, a sprite found among the first GameEngine.lives queue
                    // entries follows the player in mode 3. Others switch to the mode in bits 8
                    // and up, which is 0 for interact(2, null).
                    if (GameEngine.difficulty == 0) {
                        for (int i = 0; i < GameEngine.lives; i++) {
                            if (this == GameEngine.queue[i]) {
                                changeState((byte) 3, GameEngine.player);
                                this.waypointX = -1;
                                this.waypointY = -1;
                                isAlly = true;
                                break;
                            }
                        }
                    }
                    if (!isAlly) {
                        changeState((byte) (what >> 8), who);
                    }
                }
                // Flag 0x100 is cleared whether or not the move succeeded.
                this.flags &= ~0x100;
                return;
            case 6:
                // Kind 6 restarts the level in game modes 5, 6, 9 and 10 for a flag-0x800 sprite
                // whose health would fall below max minus sprites1[1]; in every other case the hit
                // is handled below.
                if ((GameEngine.gameMode != 5 && GameEngine.gameMode != 6 && GameEngine.gameMode != 10 && GameEngine.gameMode != 9)
                        || (this.stats[0] - (what >> 8 & 0xFF) >= this.stats[1] - GameEngine.sprites1[1])
                        || ((this.flags & 0x800) == 0)) {
                    // A flag-0x800 sprite ignores the hit at half health or less in game mode 2,
                    // and in game mode 4 unless bonusId is 1.
                    if (((this.flags & 0x800) != 0) && (this.stats[0] <= this.stats[1] / 2) && (GameEngine.gameMode == 2)) {
                        return;
                    }
                    if ((GameEngine.gameMode == 4) && (GameEngine.bonusId != 1) && ((this.flags & 0x800) != 0)) {
                        break;
                    }
                    // A hit from a sprite without flag 0x1000 stops a scripted or node-following
                    // sprite and drops its script. Mode 0, or any mode but 9 when unscripted,
                    // becomes mode 8 if the sprite has an attack kind and the sign flag is clear,
                    // and mode 7 otherwise.
                    if ((who != null) && ((who.flags & 0x1000) == 0) && ((this.attrs[2] != -1) || (this.attrs[4] != -1))) {
                        setEnergy(0);
                        byte nextMode = this.attrs[6];
                        if (this.attrs[2] >= 0) {
                            this.attrs[2] = -1;
                            if (this.attrs[6] == 0) {
                                nextMode = (this.attrs[3] != 0) && ((this.flags & 0x80000000) == 0) ? (byte) 8 : (byte) 7;
                            }
                        } else if (this.attrs[6] != 9) {
                            nextMode = (this.attrs[3] != 0) && ((this.flags & 0x80000000) == 0) ? (byte) 8 : (byte) 7;
                        }
                        changeState(nextMode, who);
                    }
                    // Damage comes from bits 8 to 15. Reaching 0 clamps health, knocks the sprite
                    // away from who, sets 0x400 and re-renders; a sprite already at 0 skips all of
                    // this.
                    if (this.stats[0] > 0) {
                        this.stats[0] -= what >> 8 & 0xFF;
                        if (this.stats[0] <= 0) {
                            this.stats[0] = 0;
                            steerToward(who, true);
                            this.flags |= 0x400;
                            render();
                        }
                        alertTarget(who, what);
                        return;
                    }
                    break;
                }
                GameEngine.restartLevel2();
                return;
            case 7:
                // Kind 7 resets the entity through EntityLogic, first restarting the level for a
                // flag-0x800 sprite in game mode 4 with bonusId 0.
                if (((this.flags & 0x800) != 0) && GameEngine.gameMode == 4 && GameEngine.bonusId == 0) {
                    GameEngine.restartLevel2();
                }
                EntityLogic.resetEntity(this);
                return;
            case 9: {
                if (GameEngine.aiOnly) {
                    return;
                }
                int damage = what >> 8 & 0xFF;
                // Damage is skipped only for a scripted mode-0 sprite with flag 0x800. Otherwise
                // it lands on the player, on sprites with flag 0x1000000 or 0x800, and on sprites
                // in modes 3, 4, 8 or 9, with health clamped at 0.
                if ((this.flags & 0x800) == 0 || this.attrs[6] != 0 || this.attrs[2] == -1) {
                    if (this == GameEngine.player || (this.flags & 0x1000800) != 0 || this.attrs[6] == 9 || this.attrs[6] == 8
                            || this.attrs[6] == 3 || this.attrs[6] == 4) {
                        this.stats[0] -= damage;
                    }
                    if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                    }
                }
                // Who is alerted when damage was dealt, unless its attack kind is 4.
                if ((damage > 0) && (who != null) && (who.attrs[3] != 4)) {
                    alertTarget(who, what);
                }
                if (GameEngine.aiOnly && this.attrs[6] == 0) {
                    changeState((byte) 7, null);
                } else if ((this.flags & 0x20) == 0 && this.attrs[6] == 0 && (this.flags & 0x800) == 0) {
                    if (this.attrs[3] != 0 && damage != 0) {
                        changeState((byte) 8, who);
                    } else {
                        changeState((byte) 7, who);
                    }
                }
                // The target point becomes who's position, or the sprite's own position when who
                // is null. The flee of mode 7 measures from this point.
                if (who == null) {
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                    return;
                }
                this.targetX = who.posX;
                this.targetY = who.posY;
                return;
            }
            case 11:
                // Kind 11 is a body hit, sent by collideWithSprites from a three-box body. Unless
                // this is a flag-0x800 sprite in game modes 5, 6 or 10, which restarts the level,
                // the sprite is knocked away and hurt through kind 9.
                if (GameEngine.gameMode != 5 && GameEngine.gameMode != 6 && GameEngine.gameMode != 10 || (this.flags & 0x800) == 0) {
                    steerToward(who, false);
                    int hit;
                    // A hitter faster than 2560 in |velX|+|velY| deals damage equal to this
                    // sprite's health (health 30 gives 30 << 8, so damage 30); otherwise damage is
                    // 10. Flag-0x800 sprites in game modes 2 and 4 take none.
                    if (Math.abs(who.velX) + Math.abs(who.velY) > 2560) {
                        hit = this.stats[0] << 8;
                    } else {
                        hit = 2560;
                    }
                    if ((this.flags & 0x800) != 0 && (GameEngine.gameMode == 4 || GameEngine.gameMode == 2)) {
                        hit = 0;
                    }
                    handleAction(9 | hit, who);
                    // Only a hit while 0x400 is clear adds the impact effect 8 px beyond the
                    // centre on this side, sets 0x400, and may drop the script into mode 8 or 7.
                    if ((this.flags & 0x400) == 0) {
                        int offX = (this.posX - who.posX >= 0 ? 1 : -1) * 2048;
                        int offY = (this.posY - who.posY >= 0 ? 1 : -1) * 2048;
                        if ((this.flags & 0x800) != 0) {
                            GameEngine.addEffect(getCenterX() + offX, getCenterY() + offY, 1);
                        }
                        this.flags &= ~0x18;
                        this.flags |= 0x400;
                        if (GameEngine.gameMode != 4 && ((this.attrs[2] >= 0 && (this.flags & 0x800) == 0) || (this.attrs[2] == -1))) {
                            this.attrs[2] = -1;
                            if (this.attrs[6] == 0) {
                                changeState((this.attrs[3] != 0) && ((this.flags & 0x80000000) == 0) ? (byte) 8 : (byte) 7, who);
                            }
                        }
                    }
                    render();
                    return;
                }
                GameEngine.restartLevel2();
                return;
            case 12:
                // Drop kind 1 becomes 6, kinds 2 and 3 stay, and any other kind cancels. A
                // lastCell of 0 or more cancels any drop.
                if (this.lastCell < 0) {
                    if (this.attrs[8] == 1) {
                        this.attrs[8] = 6;
                    } else if (this.attrs[8] < 1 || this.attrs[8] >= 4) {
                        this.attrs[8] = -1;
                    }
                } else {
                    this.attrs[8] = -1;
                }
                // At difficulty 0 a new state-2 item is copied from this sprite and placed 515
                // units (about 2 px) lower. Its kind goes to attrs[12], and its amount to dims[3]:
                // randomRange(5, 30) for kind 6 and randomRange(1, 5) otherwise.
                if (this.attrs[8] >= 0 && GameEngine.difficulty == 0) {
                    Sprite drop = GameEngine.allocActor(0);
                    copyTo(drop);
                    drop.posY += 515;
                    drop.attrs[0] = 2;
                    drop.flags = 0;
                    drop.dims[3] = 1;
                    if (this.attrs[8] == 6) {
                        drop.dims[3] = (short) GameEngine.randomRange(5, 30);
                    } else {
                        drop.dims[3] = (short) GameEngine.randomRange(1, 5);
                    }
                    drop.velX = 0;
                    drop.velY = 0;
                    drop.energy = 0;
                    drop.attrs[1] = 0;
                    drop.setMap(GameEngine.sprites[18]);
                    drop.attrs[12] = this.attrs[8];
                    drop.render();
                    drop.attrs[9] = GameEngine.allocSlot((byte) 0, drop);
                    drop.attrs[10] = 0;
                    this.attrs[8] = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Knocks this sprite away from o. Each axis gets an extra 12 px away from o, and each velocity
     * part is 32 times that axis's share of the Manhattan length. For example, dx 20 px and dy 0
     * give tX 8192, tY 3072, total 45, velX 5824 and velY 2176.
     */
    public final void steerToward(Sprite o, boolean selfOnly) {
        int dx = this.posX - o.posX;
        int dy = this.posY - o.posY;
        int tX = dx + (12 * (dx >= 0 ? 1 : -1) << 8);
        int tY = dy + (12 * (dy >= 0 ? 1 : -1) << 8);
        int total = ((Math.abs(tY) + Math.abs(tX)) >> 8) + 1;

        this.velX = 32 * (tX / total);
        this.velY = 32 * (tY / total);
        // selfOnly returns here, before any sideways push, heading change, slowing of o or move.
        if (selfOnly) {
            return;
        }
        // o's speed across each axis adds a sideways part, so a fast o knocks this sprite further.
        this.velX += (Math.abs(o.velY) * ((tX >> 8) + (tX >= 0 ? 1 : -1))) / (total * 2);
        this.velY += (Math.abs(o.velX) * ((tY >> 8) + (tY >= 0 ? 1 : -1))) / (total * 2);

        // The heading follows the result: 12 for +y, 4 for -y, otherwise 0 or 8 by the sign of
        // velX.
        this.attrs[1] = 0;
        if (this.velY > 0) {
            this.attrs[1] = -4;
        } else if (this.velY < 0) {
            this.attrs[1] = 4;
        } else if (this.velX > 0) {
            this.attrs[1] /= 2;
        } else if (this.velX < 0) {
            this.attrs[1] = (byte) (8 - this.attrs[1] / 2);
        }
        if (this.attrs[1] < 0) {
            this.attrs[1] += 16;
        }
        // o loses a fifth of its speed, and this sprite moves at once with collision.
        o.velX = o.velX * 8 / 10;
        o.velY = o.velY * 8 / 10;
        moveAndCollide();
    }

    /**
     * Ignored for state 3 while GameEngine.isFlagSet(2).
     */
    public final void takeDamage(int amount) {
        if (GameEngine.isFlagSet(2) && this.attrs[0] == 3) {
            return;
        }
        this.stats[0] -= amount;
        if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            // The first lethal hit starts the wreck animation and zeroes age, which tick uses for
            // the 4000 removal delay. Later hits add 50 per damage point to age, so 20 more damage
            // brings removal 1000 closer.
            if (this.attrs[15] < 0) {
                this.attrs[15] = 0;
                this.age = 0;
            } else {
                this.age += 50 * amount;
            }
        } else if (this.attrs[11] < 0 && this.stats[0] <= 23) {
            this.attrs[11] = EntityLogic.allocSprite(this);
        }
        // A flag-0x800 sprite in mode 7 whose script index is not 0 and whose health is under 20
        // is switched to state 6 and sent action 2 through EntityLogic twice.
        if ((this.flags & 0x800) != 0 && this.attrs[2] != 0 && this.attrs[6] == 7 && this.stats[0] < 20) {
            for (int i = 0; i < 2; i++) {
                this.attrs[0] = 6;
                interact(2, null);
            }
        }
    }

    public final void alertTarget(Sprite who, int what) {
        // Only hits from state 3 or 4 sprites are reported, as numbered events to
        // GameEngine.handleKeyPress. Flag-0x20 sprites outside state 5 add more events, and a kill
        // adds the death events and, for flag 0x800, handleSpriteEvent with the action.
        if (who != null && (who.attrs[0] == 4 || who.attrs[0] == 3)) {
            GameEngine.handleKeyPress(6);
            if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
                GameEngine.handleKeyPress(15);
                GameEngine.handleKeyPress(8);
            }
            if (this.stats[0] <= 0) {
                GameEngine.handleKeyPress(7);
                if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
                    GameEngine.handleKeyPress(9);
                }
                if ((this.flags & 0x800) == 2048) {
                    GameEngine.handleSpriteEvent(this, what);
                }
            }
        }
    }

    /**
     * Maps a heading 0..15 to a facing 0..3 as heading >> 2, except for headings with bit 1 set: 2
     * and 14 give 0, and the others give 2. For example 5 gives 1, 6 gives 2 and 14 gives 0.
     */
    public final int getFacing() {
        if ((this.attrs[1] & 2) != 0) {
            if (this.attrs[1] != 2 && this.attrs[1] != 14) {
                return 2;
            }
            return 0;
        }
        return this.attrs[1] >> 2;
    }

    // Picks the animation sequence for the current state into attrs[14]
    public final void render() {
        // Sequence numbers used by the mover; attrs[14] receives the result and -1 is left only
        // for unlisted body types.
        int sequence = -1;
        switch (this.flags & 3) {
            case 0:
                // Body type 0 uses attrs[12] directly. State 10 uses 30, or 39 when dead.
                if (this.attrs[0] == 10) {
                    sequence = 30;
                    if (this.stats[0] <= 0) {
                        sequence += 9;
                    }
                    break;
                }
                sequence = this.attrs[12];
                break;
            case 1:
            case 2:
                // Without the sign flag, each facing owns ten sequences from facing*10. The
                // offsets are +1 for slow, +2 for fast, +6 for the special pose, +8 for flag
                // 0x10000 and +9 for dead, with 40 when knocked. Facing 2 moving at 2000 gives 22.
                if ((this.flags & 0x80000000) == 0) {
                    sequence = getFacing() * 10;
                    if ((this.flags & 0x10000) != 0) {
                        sequence += 8;
                        break;
                    }
                    if ((this.flags & 0x400) == 1024) {
                        sequence = 40;
                        break;
                    }
                    if (this.stats[0] > 0 && (this.flags & 0x40000000) == 0) {
                        // The +6 pose is used by the player carrying 0x100 and by any gliding
                        // sprite; gliding also moves the base to 0.
                        if ((this.flags & 0x100) == 256 && GameEngine.player == this || (this.flags & 0x10000000) == 268435456) {
                            if ((this.flags & 0x10000000) == 268435456) {
                                sequence = 0;
                            }
                            sequence += 6;
                            break;
                        }
                        // Standing still shows the facing's idle sequence, or the attack sequence
                        // from getSlot when flag 8 is set.
                        if (this.energy == 0) {
                            if ((this.flags & 8) == 8) {
                                sequence = getSlot();
                            }
                            break;
                        }
                        // Energies under 1280 show the walk sequence only for non-player sprites;
                        // the player shows +2 whenever it moves.
                        if (this.energy < 1280 && GameEngine.player != this) {
                            sequence++;
                            break;
                        }
                        sequence += 2;
                        break;
                    }
                    sequence += 9;
                    break;
                }
                // With the sign flag the stride is six: 24 when knocked, +1 or +2 by speed, and +4
                // when dead or frozen.
                sequence = getFacing() * 6;
                if ((this.flags & 0x400) == 1024) {
                    sequence = 24;
                    break;
                }
                if (this.stats[0] > 0 && (this.flags & 0x40000000) == 0) {
                    if (this.energy != 0) {
                        if (this.energy < 1280) {
                            sequence++;
                            break;
                        }
                        sequence += 2;
                    }
                    break;
                }
                sequence += 4;
                break;
            case 3:
                // Three-box bodies use the heading as the sequence, and state 7 uses (heading >>
                // 1) + 16.
                if (this.attrs[0] == 7) {
                    sequence = (this.attrs[1] >> 1) + 16;
                    break;
                }
                sequence = this.attrs[1];
                break;
            default:
                break;
        }
        this.attrs[14] = (byte) sequence;
    }

    /**
     * Turns the 12-sector direction toward a sprite into a sequence. sector % 3 picks one of three
     * offsets, and ((sector + 1) % 12) / 3 picks the facing block, so sector 5 gives second +
     * 2*stride. With turn, and offsets below stride, the heading becomes block × 4.
     */
    private int facingSequence(int base, Sprite toward, int first, int second, int third, int stride, boolean turn) {
        int sequence;
        if (toward == null) {
            sequence = base + first;
        } else {
            int sector = GameEngine.directionOf(toward.posX - this.posX, toward.posY - this.posY);
            int offset;
            if (sector % 3 == 0) {
                offset = 0 + first;
            } else if (sector % 3 == 1) {
                offset = 0 + second;
            } else {
                offset = 0 + third;
            }
            sequence = offset + stride * ((sector + 1) % 12 / 3);
            if (turn) {
                this.attrs[1] = (byte) (sequence / stride << 2);
            }
        }
        return sequence;
    }

    /**
     * Attack sequence: kind 4 uses sequence 0, kinds 1 to 3 add kind - 1 to the aimed sequence,
     * and larger kinds add 0. The player aims at targetSprite and others at target, and the
     * heading turns to face it. Kind 2 aiming into block 1 gives 3 + 10 + 1 = 14.
     */
    private int getSlot() {
        if (this.attrs[3] == 4) {
            return 0;
        }
        int base = getFacing() * 10;
        int extra = this.attrs[3] - 1;
        if (this.attrs[3] > 3) {
            extra = 0;
        }
        return facingSequence(base, this == GameEngine.player ? GameEngine.targetSprite : this.target, 3, 3, 3, 10, true) + extra;
    }

    /**
     * Measures the current frame: the mover's screen bounds [left, top, right, bottom] give hitbox
     * size and offset. For example, posX 25600 with camera x 10 and bounds left 98 leaves stats[2]
     * 3072, a 12 px offset, so the hitbox starts at pixel 88.
     */
    public final void syncToMover() {
        this.mover.x = (this.posX >> 8) + GameEngine.cameraX4;
        this.mover.y = (this.posY >> 8) + GameEngine.cameraY4;
        int[] bounds = this.mover.render();
        this.stats[2] = (short) (this.posX - (bounds[0] - GameEngine.cameraX4 << 8));
        this.stats[3] = (short) (this.posY - (bounds[1] - GameEngine.cameraY4 << 8));
        this.dims[0] = bounds[2] - bounds[0] << 8;
        this.dims[1] = bounds[3] - bounds[1] << 8;
    }

    public final void paint() {
        // Full paint, with the clip narrowed around the sprite and scenery painted over it.
        paint(true);
    }

    public final void paint(boolean setClip) {
        int worldX = this.posX;
        int worldY = this.posY;
        Graphics g = GameEngine.screenGraphics;
        // Off-screen sprites are skipped unless the freeze flag 0x40000000 is set.
        if (!GameEngine.isSpriteVisible(this) && (this.flags & 0x40000000) == 0) {
            return;
        }
        // In aiOnly mode drawing uses the full 240×298 clip; restoreClip runs in the final block
        // below.
        if (GameEngine.aiOnly) {
            GameEngine.saveClip();
            try {
                g.setClip(0, 0, 240, 298);
            } catch (Exception ex) {
                g.setClip(0, 0, 240, 298);
            }
        }
        int x = (worldX >> 8) + GameEngine.cameraX4;
        int y = (worldY >> 8) + GameEngine.cameraY4;
        // A bob offset from GameEngine.sine of the frame counter plus the screen position, scaled
        // by 3 >> 8, so items at different positions bob out of step.
        int offset = GameEngine.sine(((int) GameEngine.frameCounter + x - GameEngine.cameraX4 + y - GameEngine.cameraY4 & 0xFF) * 256 / 16 & 0xFF) * 3 >> 8;
        // Map-cell items in state 10 draw as rings and an icon instead of the mover, with the same
        // type filters as tick's state 10.
        if (this.attrs[0] == 10 && (this.flags & 0x800) == 0 && this.cellKey != -1) {
            short[] entry = GameEngine.collisionMap[this.cellKey & 0xFF];
            int i = (this.cellKey >> 8 & 0xFF) * 6;
            byte contentType = (byte) entry[i + 3];
            byte imagePos = (byte) (entry[i + 2] & ~0x80);
            if (((contentType & 0xF) == 9 || (contentType & 0xF) == 10) && GameEngine.currentLevel3 >= 0) {
                return;
            }
            if ((contentType & 0xF) == 8 && GameEngine.currentLevel3 >= 0 && GameEngine.currentLevel3 != 22) {
                return;
            }
            // r cycles 3, 2, 1, 0, 1, 2 every second frame, pulsing three ellipses; the first is
            // drawn in colour 0 and the others in 255.
            int r = Math.abs((int) ((GameEngine.frameCounter >> 1) % 6L) - 3);
            for (int ring = 0; ring < 3; ring++) {
                g.setColor(ring == 0 ? 0 : 255);
                g.drawArc(x - 15 - r, y - 10 - ring - r, 30 + 2 * r, 20 + 2 * r, 0, 360);
            }
            // Only entries with image position 0 draw an icon: type 2 uses element 5 when its
            // tileSet slot is -1, and other non-zero types use dataB. Both are centred on the
            // entry's rectangle and bob.
            if (imagePos == 0) {
                if ((contentType & 0xF) == 2 && GameEngine.tileSet[(contentType >>> 4 & 0xF) * 10 + 5] == -1) {
                    GameEngine.sprites[1].drawElement(5, 0, x + (byte) entry[i + 4] + (entry[i + 5] & 0xFF) / 2, y + (entry[i + 4] >> 8) - offset, 0);
                    return;
                }
                if ((contentType & 0xF) != 0) {
                    GameEngine.sprites[1].drawElement(GameEngine.dataB[contentType & 0xF], 0, x + (byte) entry[i + 4] + (entry[i + 5] & 0xFF) / 2,
                            y + (entry[i + 4] >> 8) - offset, 0);
                }
                return;
            }
        }
        this.mover.x = x;
        this.mover.y = y;
        int[] buffer = this.mover.render();
        // States 8 and 4 get a 5 px high shadow ellipse under the mover's bounds. Its colour
        // depends on the case: attack pose, modes 3 and 4 or flag 0x800000, being
        // GameEngine.targetSprite, flag 0x1000 in aiOnly, or the default.
        if (this.attrs[0] == 8 || this.attrs[0] == 4) {
            // In currentLevel3 4 the player-style state takes its palette from animData2 by
            // difficulty.
            if (this.attrs[0] == 4 && GameEngine.currentLevel3 == 4) {
                this.attrs[13] = GameEngine.animData2[GameEngine.difficulty];
            }
            if (this.attrs[6] != 5) {
                int shadowY = y - 4;
                if ((this.flags & 0x18) == 24) {
                    g.setColor(16777215);
                } else if (this.attrs[0] == 8 && (this.attrs[6] == 3 || this.attrs[6] == 4 || (this.flags & 0x800000) != 0)) {
                    g.setColor(65280);
                } else if (GameEngine.targetSprite == this) {
                    g.setColor(16711680);
                } else if (GameEngine.aiOnly && (this.flags & 0x1000) != 0) {
                    g.setColor(16441133);
                } else {
                    g.setColor(7500402);
                }
                g.fillArc(buffer[0], shadowY + 2, buffer[2] - buffer[0], 5, 0, 360);
            }
        }
        // Kind-4 items show the seconds left 20 px above, so age 1200 shows 3. Other items are
        // raised 4 px plus the bob.
        if (this.attrs[0] == 2) {
            if (this.attrs[12] == 4) {
                GameEngine.fontRenderer.drawText(new StringBuffer().append("").append((5000 - this.age) / 1000).toString(), x, y - 20, 17);
            } else {
                y -= 4 + offset;
            }
        }
        drawSprite(x, y);
        // Dead bodies in states 3, 5 and 6 overlay wreck frames from sprites[22] in the heading's
        // sequence. The frame advances on every second frame and wraps at the sequence length.
        if (this.attrs[0] == 5 || this.attrs[0] == 6 || this.attrs[0] == 3) {
            if (this.attrs[15] >= 0) {
                SpriteSheet wreck = null;
                byte facing = this.attrs[1];
                if (this.stats[0] <= 0) {
                    wreck = GameEngine.sprites[22];
                }
                if (wreck != null) {
                    if (this.attrs[15] >= wreck.getSequenceLength(facing)) {
                        this.attrs[15] = 0;
                    }
                    wreck.drawElement(facing, this.attrs[15], x, y, 0);
                    this.attrs[15] = (byte) (int) (this.attrs[15] + (GameEngine.frameCounter & 1L));
                }
            }
            if (GameEngine.blockInput && this.attrs[2] >= 0) {
                byte index;
                // The sprite must be in GameEngine.actorList, or this search runs off the array.
                // Only the first four get a 1–4 label.
                for (index = 0; GameEngine.actorList[index] != this; index++) {
                }
                if (index <= 3) {
                    GameEngine.fontRenderer.drawText(new StringBuffer().append("").append(index + 1).toString(), x, y - 10, 3);
                }
            }
        }
        // The marker overlay is drawn for flags 0x4000000, 0x8000000 or 0x20000, for mode 10, or
        // for the focus unit in viewHeight2 100 while bonusId is set and debugDraw is off.
        if ((this.flags & 0xC020000) != 0 || this.attrs[6] == 10
                || GameEngine.focusUnit == this && GameEngine.viewHeight2 == 100 && GameEngine.bonusId != -1 && !GameEngine.debugDraw) {
            drawFrameOverlay();
        }
        if (setClip) {
            // colorTable2 serves as scratch for the rectangle [left, top, right, bottom], widened
            // to at least x-9..x+10 and y-4..y+8 around the sprite.
            System.arraycopy(buffer, 0, GameEngine.colorTable2, 0, 4);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            GameEngine.colorTable2[0] = GameEngine.colorTable2[0] > x - 9 ? x - 9 : GameEngine.colorTable2[0];
            GameEngine.colorTable2[1] = GameEngine.colorTable2[1] > y - 4 ? y - 4 : GameEngine.colorTable2[1];
            GameEngine.colorTable2[2] = GameEngine.colorTable2[2] > x + 10 ? GameEngine.colorTable2[2] : x + 10;
            GameEngine.colorTable2[3] = GameEngine.colorTable2[3] > y + 8 ? GameEngine.colorTable2[3] : y + 8;
            // Vertically the clip is kept within rows 18..272.
            GameEngine.colorTable2[1] = GameEngine.colorTable2[1] > 18 ? GameEngine.colorTable2[1] : 18;
            GameEngine.colorTable2[3] = GameEngine.colorTable2[3] > 272 ? 272 : GameEngine.colorTable2[3];
            // The narrowed clip limits GameEngine.paintObjects at the sprite's pixel row to the
            // sprite's area; afterwards the caller's clip is put back.
            if (!GameEngine.aiOnly) {
                try {
                    g.setClip(GameEngine.colorTable2[0], GameEngine.colorTable2[1], GameEngine.colorTable2[2] - GameEngine.colorTable2[0],
                            GameEngine.colorTable2[3] - GameEngine.colorTable2[1]);
                } catch (Exception ex) {
                    g.setClip(0, 0, 240, 298);
                }
            }
            if ((this.flags & 0x10000000) == 0) {
                GameEngine.paintObjects(this.posY >> 8);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Animation advances only while no menu change or message is pending. States 3, 5 and 6
        // hold their frame below 1000 energy in size, and the attack pose in states 4 and 8 loops
        // within the facing or attack sequence.
        if (!GameEngine.menuChanged && GameEngine.message == null) {
            if (this.attrs[0] != 4 && this.attrs[0] != 8) {
                if (this.attrs[0] != 5 && this.attrs[0] != 3 && this.attrs[0] != 6 || Math.abs(this.energy) >= 1000) {
                    this.mover.update();
                }
            } else if ((this.flags & 0x18) != 0) {
                int sequence;
                if ((this.flags & 2) == 2) {
                    sequence = getFacing() * 10;
                } else {
                    sequence = (this.attrs[1] >> 2) * 10;
                }
                if ((this.flags & 8) == 8) {
                    sequence = getSlot();
                }
                this.mover.updateLoopTo(sequence);
            } else {
                this.mover.update();
            }
            if (GameEngine.aiOnly) {
                GameEngine.restoreClip();
            }
        }
    }

    /**
     * Draws a marker at the sprite, lifted by 5/4 of the hitbox top offset unless none of the
     * overlay conditions apply. The first matching case picks the art: the focus unit in game mode
     * 6, flag 0x8000000, flag 0x4000000, aiOnly markers, flag 0x20000 with a bob, then a default
     * loop.
     */
    public final void drawFrameOverlay() {
        if (GameEngine.aiOnly) {
            GameEngine.saveClip();
            try {
                GameEngine.screenGraphics.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
            } catch (Exception ex) {
                GameEngine.screenGraphics.setClip(0, 0, 240, 298);
            }
        }
        this.mover.x = (this.posX >> 8) + GameEngine.cameraX4;
        this.mover.y = (this.posY >> 8) + GameEngine.cameraY4;
        int localX;
        int localY;
        if ((this.flags & 0xC020000) == 0 && this.attrs[6] != 10 && GameEngine.viewHeight2 != 100) {
            localX = this.posX >> 8;
            localY = this.posY >> 8;
        } else {
            localX = this.posX >> 8;
            localY = this.posY - this.stats[3] * 5 / 4 >> 8;
        }
        int x = localX + GameEngine.cameraX4;
        int y = localY + GameEngine.cameraY4;
        if (GameEngine.focusUnit == this && GameEngine.gameMode == 6 && GameEngine.viewHeight2 == 100) {
            byte frames = GameEngine.sprites[18].sequenceLength[15];
            int hold = GameEngine.sprites[18].getElementWeight(15, frames - 1);
            // frame runs through frames + hold steps and holds the last frame after the run; for
            // example, 4 frames with hold 6 show 0 to 3 and then 3 until the cycle of 10 restarts.
            int frame = ((int) GameEngine.frameCounter & 0xFF) % (frames + hold);
            if (frame >= frames) {
                frame = frames - 1;
            }
            GameEngine.sprites[18].drawElement(15, frame, x, y, 0);
        } else if ((this.flags & 0x8000000) != 0) {
            GameEngine.sprites[18].drawElement(14, ((int) GameEngine.frameCounter & 0xFF) % GameEngine.sprites[18].sequenceLength[14], x, y, 0);
        } else if ((this.flags & 0x4000000) != 0) {
            GameEngine.sprites[18].drawSequence(20, x, y, 0);
        } else if (GameEngine.aiOnly) {
            if ((this.flags & 0x20800) == 133120) {
                GameEngine.sprites[3].drawElement(0, ((int) GameEngine.frameCounter & 0xFF) % GameEngine.sprites[3].sequenceLength[0], x, y, 0);
            } else if ((this.flags & 0x1800) == 2048) {
                GameEngine.sprites[1].drawElement(3, 0, x, y, 0);
            }
        } else if ((this.flags & 0x20000) == 131072) {
            int offset = GameEngine.sine(((int) GameEngine.frameCounter & 0xFF) * 256 / 16 & 0xFF) * 3 >> 8;
            GameEngine.sprites[1].drawElement(5, 0, x, y - offset, 0);
        } else {
            GameEngine.sprites[1].drawElement(0, ((int) GameEngine.frameCounter & 0xFF) % GameEngine.sprites[1].sequenceLength[0], x, y, 0);
        }
        if (GameEngine.aiOnly) {
            GameEngine.restoreClip();
        }
    }

    private void drawSprite(int x, int y) {
        // Screen position of the mover, already including the camera offset and any bob.
        this.mover.x = x;
        this.mover.y = y;
        byte palette = this.attrs[13];
        // The palette is set on the shared SpriteSheet right before drawing. The mover's own
        // palette is read before the draw and put back after it.
        int saved = this.mover.sheet.getPalette();
        this.mover.sheet.setPalette(palette);
        this.mover.paint(GameEngine.screenGraphics);
        this.mover.sheet.setPalette(saved);
    }

    /**
     * Switches behaviour mode. Timers, target and the saved previous mode change only when the
     * mode actually differs, while the follow-ups below run on every call.
     */
    public final void changeState(byte mode, Sprite target) {
        if (this.attrs[6] != mode) {
            // attrs[7] keeps the mode being left, which hunt's mode 12 returns to and chase's mode
            // 8 checks.
            if (this.attrs[6] != this.attrs[7]) {
                this.attrs[7] = this.attrs[6];
            }
            this.attrs[6] = mode;
            this.target = target;
            this.stateTime = 0;
            this.age = 0;
        }
        // Mode 0 on non-three-box bodies targets the nearest road node.
        if (this.attrs[6] == 0 && (this.flags & 3) != 3) {
            pickNearestNode();
        }
        // Mode 13 for any sprite but the focus unit needs a road node within 300 px, searched
        // ahead first and then in any direction. With none, the sprite gets action 2 and becomes
        // state 5.
        if (this != GameEngine.focusUnit && this.attrs[6] == 13 && !seekRoad(true) && !seekRoad(false)) {
            interact(2, null);
            this.attrs[0] = 5;
        }
        render();
    }

    /**
     * Regions are 704 px square. Example: pixel 1500 gives origin 1408, returned with 8 fractional
     * bits.
     */
    private int regionOriginX() {
        return (this.posX >> 8) / 704 * 704 << 8;
    }

    private int regionOriginY() {
        return (this.posY >> 8) / 704 * 704 << 8;
    }

    /**
     * The target is a node of the given layout shape, in region-local pixels plus the current
     * region origin. Node and shape are kept for later exit lookups.
     */
    public final void setTargetCell(int shape, int node) {
        this.targetX = EntityLogic.getTileX(shape, node) + regionOriginX();
        this.targetY = EntityLogic.getTileY(shape, node) + regionOriginY();
        this.attrs[4] = (byte) node;
        this.attrs[5] = (byte) shape;
    }

    /**
     * Like setTargetCell, but the offset comes from the named tile's origin, used when the next
     * node lies in another tile.
     */
    private void setTargetCellOf(int tile, int shape, int node) {
        this.targetX = EntityLogic.getTileX(shape, node) + (GameEngine.tileOffsetX[tile] << 8);
        this.targetY = EntityLogic.getTileY(shape, node) + (GameEngine.tileOffsetY[tile] << 8);
        this.attrs[4] = (byte) node;
        this.attrs[5] = (byte) shape;
    }

    private void pickNearestNode() {
        // Position within the 704 px region, in whole pixels, to match the node table.
        int localX = this.posX - regionOriginX() >> 8;
        int localY = this.posY - regionOriginY() >> 8;
        // Only tiles inside animMap are searched.
        if (GameEngine.tileIndex(this.posX, this.posY) >= 0 && GameEngine.tileIndex(this.posX, this.posY) < GameEngine.animMap.length) {
            int shape = GameEngine.tileType(this.posX, this.posY);
            int tile = GameEngine.tileIndex(this.posX, this.posY);
            int best = -1;
            int bestDist = 268435455;
            // If this tile's shape has no node list, the first neighbour among right, up, left and
            // down that has one is used. Left and right must stay in the same row of 8 tiles, and
            // indexes must lie in 0..39.
            if (GameEngine.layerNine[shape] == null) {
                int[] neighbours = {1, -8, -1, 8};
                for (int i = 0; i < 4; i++) {
                    int cell = tile + neighbours[i];
                    if (((i & 1) == 1 || tile / 8 == cell / 8) && cell >= 0 && cell < 40
                            && GameEngine.layerNine[GameEngine.animMap[cell] & 0x1F] != null) {
                        shape = GameEngine.animMap[cell] & 0x1F;
                        break;
                    }
                }
                if (GameEngine.layerNine[shape] == null) {
                    return;
                }
            }
            short[] nodes = GameEngine.layerNine[shape];
            // layerNine rows hold 5 shorts per node: x and y in region pixels first, exits at
            // [4].
            for (int i = 0; i < nodes.length / 5; i++) {
                int dx = nodes[i * 5 + 0] - localX;
                int dy = nodes[i * 5 + 1] - localY;
                // Manhattan distance; the first node with the smallest distance wins ties.
                int dist = Math.abs(dx) + Math.abs(dy);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
            setTargetCell(shape, best);
        }
    }

    /**
     * Places the sprite on a region edge point for a node and side, adjusted by its hitbox size in
     * pixels.
     */
    public final void placeAtNode(int tile, int node, int side) {
        this.posX = EntityLogic.getRegionEdgeX(tile, node, side, this.dims[0] >> 8);
        this.posY = EntityLogic.getRegionEdgeY(tile, node, side, this.dims[1] >> 8);
    }

    public final void placeAtTile(int tile, int node) {
        // Tile and node arrive negated, as in script entries that name direct cells, and are
        // negated back here.
        this.posX = GameEngine.toPixelX(-tile, -node);
        this.posY = GameEngine.toPixelY(-tile, -node);
    }

    /**
     * Prepares a turn toward the desired heading attrs[17] at a node. Already facing it means no
     * waypoint and turn sign 0. Otherwise the waypoint is the point along the current heading
     * where the turn starts: near (a quarter of the hitbox) with sign +1, or far (9/10) with sign
     * -1 for the opposite turn. patrol rotates by that sign.
     */
    public final void aimAt(int tile, int node, int side) {
        if (this.attrs[1] == this.attrs[17]) {
            this.waypointX = -1;
            this.waypointY = -1;
            this.attrs[3] = 0;
        } else {
            int cx;
            int cy;
            if (tile >= 0 && node >= 0) {
                cx = EntityLogic.getRegionX(tile, node);
                cy = EntityLogic.getRegionY(tile, node);
            } else {
                cx = GameEngine.toPixelX(-tile, -node);
                cy = GameEngine.toPixelY(-tile, -node);
            }
            // For a 20 px wide hitbox (5120), far is 4608 and near is 1280.
            int farX = this.dims[0] * 9 / 10;
            int nearX = this.dims[0] * 1 / 4;
            int farY = this.dims[1] * 9 / 10;
            int nearY = this.dims[1] * 1 / 4;
            // Scripted sprites in blockInput mode use the far distance for both turns.
            if (GameEngine.blockInput && this.attrs[2] >= 0) {
                nearX = farX;
                nearY = farY;
            }
            switch (this.attrs[1]) {
                case 0:
                    if (this.attrs[17] == 12) {
                        this.waypointX = cx - farX;
                        this.attrs[3] = -1;
                    } else {
                        this.waypointX = cx - nearX;
                        this.attrs[3] = 1;
                    }
                    this.waypointY = cy;
                    break;
                case 4:
                    this.waypointX = cx;
                    if (this.attrs[17] == 0) {
                        this.waypointY = cy + farY;
                        this.attrs[3] = -1;
                        break;
                    }
                    this.waypointY = cy + nearY;
                    this.attrs[3] = 1;
                    break;
                case 8:
                    if (this.attrs[17] == 4) {
                        this.waypointX = cx + farX;
                        this.attrs[3] = -1;
                    } else {
                        this.waypointX = cx + nearX;
                        this.attrs[3] = 1;
                    }
                    this.waypointY = cy;
                    break;
                case 12:
                    this.waypointX = cx;
                    if (this.attrs[17] == 8) {
                        this.waypointY = cy - farY;
                        this.attrs[3] = -1;
                        break;
                    }
                    this.waypointY = cy - nearY;
                    this.attrs[3] = 1;
                    break;
                default:
                    break;
            }
        }
        // The final target is the node's edge point on the given side, with node and tile kept.
        // Negative arguments name a direct cell point instead.
        if (tile >= 0 && node >= 0) {
            this.targetX = EntityLogic.getRegionEdgeX(tile, node, side, this.dims[0] >> 8);
            this.targetY = EntityLogic.getRegionEdgeY(tile, node, side, this.dims[1] >> 8);
            this.attrs[4] = (byte) node;
            this.attrs[5] = (byte) tile;
            return;
        }
        this.targetX = GameEngine.toPixelX(-tile, -node);
        this.targetY = GameEngine.toPixelY(-tile, -node);
    }

    private boolean seekRoad(boolean ahead) {
        int localX = this.posX >> 8;
        int localY = this.posY >> 8;
        int tile = GameEngine.tileIndex(this.posX, this.posY);
        int bestNode = -1;
        int bestTile = -1;
        int bestDist = 268435455;
        int cell = tile;
        int[] neighbours = {1, -8, -1, 8};
        // Checks this tile first and then the right, up, left and down neighbours. Left and right
        // ones must share the tile's row of 8, and only indexes 0..39 with a node list count.
        for (int i = 0; i < 5; i++) {
            if (((i & 1) == 0 || tile / 8 == cell / 8) && cell >= 0 && cell < 40 && GameEngine.cells[cell] != null) {
                int[] entries = GameEngine.cells[cell];
                int node = 0;
                // cells rows hold 7 ints per node: x and y in pixels come first, and the exit bits
                // are at [2].
                for (int j = 0; j < entries.length; j += 7) {
                    int dx = entries[j + 0] - localX;
                    int dy = entries[j + 1] - localY;
                    // With ahead, a node counts only when its offset has the same x and y signs as
                    // the heading's direction vector.
                    if (!ahead || (dx >= 0 ? 1 : -1) == (dirVectors[this.attrs[1] * 2] >= 0 ? 1 : -1)
                            && (dy >= 0 ? 1 : -1) == (dirVectors[this.attrs[1] * 2 + 1] >= 0 ? 1 : -1)) {
                        int dist = Math.abs(dx) + Math.abs(dy);
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestNode = node;
                            bestTile = cell;
                        }
                    }
                    node++;
                }
            }
            if (i < 4) {
                cell = tile + neighbours[i];
            }
        }
        // The nearest node within 300 px (Manhattan) is taken, and the desired heading points at
        // it along the larger axis.
        if (bestDist <= 300 && bestNode != -1) {
            int found = bestTile;
            this.targetX = EntityLogic.getRegionX(found, bestNode);
            this.targetY = EntityLogic.getRegionY(found, bestNode);
            this.attrs[4] = (byte) bestNode;
            this.attrs[5] = (byte) found;
            int dx = this.targetX - this.posX;
            int dy = this.targetY - this.posY;
            if (Math.abs(dx) > Math.abs(dy)) {
                this.attrs[17] = dx > 0 ? (byte) 0 : (byte) 8;
            } else {
                this.attrs[17] = dy >= 0 ? (byte) 12 : (byte) 4;
            }
            // aimAt reads attrs[1] as the approach heading and attrs[17] as the exit, so the
            // approach direction is written in for the call and the real heading restored
            // afterwards.
            byte heading = this.attrs[1];
            this.attrs[1] = this.attrs[17];
            int arrival = this.attrs[17] >> 2;
            int exit = arrival;
            int exits = GameEngine.cells[this.attrs[5]][this.attrs[4] * 7 + 2];
            // Picks random exits until one whose two-bit field in cells is set. The node
            // must have at least one exit bit set, or this loop never ends.
            for (; (exits & 1 << exit * 2) == 0; exit = GameEngine.randomRange(0, 4)) {
            }
            // arrival ^ 2 below is the opposite quarter (0↔2, 1↔3), the side of the node facing
            // the approach.
            this.attrs[17] = (byte) (exit << 2);
            aimAt(found, bestNode, arrival ^ 2);
            this.attrs[1] = heading;
            return true;
        }
        return false;
    }

    private boolean inRange() {
        // Range scales with top speed. Example: stats[5] 2050 gives 1000 → 1375 → 13750, about 54
        // px. A fresh bump multiplies it by 6.
        int range = (this.stats[5] * 125 >> 8) * 22 / 16 * 10;
        if ((this.flags & 0x200000) != 0) {
            range *= 6;
        }
        // Modes 3 and 4 test one side only, along the heading rounded to a quarter: headings 15,
        // 0, 1 and 2 pass once posX exceeds targetX - range, and similarly for 3–6, 7–10 and
        // 11–14.
        if (this.attrs[6] != 3 && this.attrs[6] != 4) {
            if (this.posX > this.targetX - range && this.posX < this.targetX + range && this.posY > this.targetY - range && this.posY < this.targetY + range) {
                return true;
            }
        } else {
            int quadrant = this.attrs[1] + 1 & 0xF & ~3;
            if (quadrant == 0) {
                if (this.posX > this.targetX - range) {
                    return true;
                }
            } else if (quadrant == 4) {
                if (this.posY < this.targetY + range) {
                    return true;
                }
            } else if (quadrant == 8) {
                if (this.posX < this.targetX + range) {
                    return true;
                }
            } else if (quadrant == 12 && this.posY > this.targetY - range) {
                return true;
            }
        }
        return false;
    }

    private boolean atTarget() {
        // In blockInput, the next scripted node counts as reached when the hitbox touches a 96 px
        // square centred on it (12288 is 48 px). Past the script's end the sprite counts as
        // arrived.
        if (GameEngine.blockInput) {
            if (this.attrs[2] != -1 && this.attrs[18] < GameEngine.animData[this.attrs[2]].length) {
                byte node = GameEngine.animData[this.attrs[2]][this.attrs[18] + 0];
                byte tile = GameEngine.animData[this.attrs[2]][this.attrs[18] + 1];
                int nextX = EntityLogic.getRegionX(tile, node) - 12288;
                int nextY = EntityLogic.getRegionY(tile, node) - 12288;
                return overlapsRect(nextX, nextY, nextX + 24576, nextY + 24576);
            }
            return true;
        }
        // A desired heading of -1 counts as arrived.
        if (this.attrs[17] == -1) {
            return true;
        }
        // Otherwise this is a one-sided test along the desired heading's quarter, with a margin of
        // 3 units, which is under 1/64 px.
        switch (this.attrs[17] + 1 & 0xF & ~3) {
            case 0:
                if (this.posX > this.targetX - 3) {
                    return true;
                }
                break;
            case 4:
                if (this.posY < this.targetY + 3) {
                    return true;
                }
                break;
            case 8:
                if (this.posX < this.targetX + 3) {
                    return true;
                }
                break;
            case 12:
                if (this.posY > this.targetY - 3) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void stepAi() {
        // Between decisions the sprite keeps moving; a decision runs once 200 of stateTime has
        // passed.
        if (this.stateTime < 200) {
            moveAndCollide();
            return;
        }
        boolean followScript = true;
        if (this.attrs[6] == 7 || this.attrs[6] == 8) {
            int dist = distanceSquaredTo(GameEngine.player);
            // In modes 7 and 8 the script is dropped when the player comes within 4800 / 13750
            // squared pixels (about 69 / 117 px), except at distance 0 or in mission type 2 with
            // modeArg not 1.
            followScript = dist <= 0 || GameEngine.gameMode == 2 && GameEngine.bonusId != 1
                    || (this.attrs[6] != 7 || dist >= 4800) && (this.attrs[6] != 8 || dist >= 13750);
        }
        // Dropping the script also clears GameEngine.lastSpriteId.
        if (!followScript) {
            this.attrs[2] = -1;
            GameEngine.lastSpriteId = -1;
            return;
        }
        // Scripts are byte pairs [op, arg, …] stepped by GameEngine.byteJ[op]. attrs[18] is a
        // signed byte, so a script can be at most 127 bytes long.
        if (this.attrs[18] < GameEngine.animTable[this.attrs[2]].length) {
            byte[] script = GameEngine.animTable[this.attrs[2]];
            byte arg = script[this.attrs[18] + 1];
            switch (script[this.attrs[18] + 0]) {
                // Op 2 sets the heading to its argument and moves on at once.
                case 2:
                    setHeading(arg);
                    advanceScript();
                    break;
                // Ops 3, 4, 5 and 7 travel to the point that loadScriptStep set: op 5 at 1280, the
                // others at top speed. Op 7 glides without collision, and op 4 sets 0x10000, which
                // render shows as +8.
                case 3:
                case 4:
                case 5:
                case 7:
                    if (script[this.attrs[18] + 0] == 5) {
                        setEnergy(1280);
                    } else {
                        setEnergy(this.stats[5]);
                    }
                    if (script[this.attrs[18] + 0] == 7) {
                        this.flags |= 0x10000000;
                    }
                    if (script[this.attrs[18] + 0] == 4) {
                        this.flags |= 0x10000;
                    }
                    if ((this.flags & 0x10000000) != 0) {
                        int distX = Math.abs(this.targetX - this.posX);
                        int distY = Math.abs(this.targetY - this.posY);
                        // Glide op (flag 0x10000000) ignores collisions. Each call moves at most
                        // GameEngine.cameraZoom/fadeStep per axis, a tenth of the start distance, so
                        // the sprite arrives in about ten calls.
                        int moveX = distX < GameEngine.cameraZoom ? distX : GameEngine.cameraZoom;
                        // With about 10 steps of a tenth each, the glide reaches the target after
                        // roughly ten decisions, since the step never exceeds the remaining
                        // distance.
                        int moveY = distY < GameEngine.fadeStep ? distY : GameEngine.fadeStep;
                        if (this.posX > this.targetX) {
                            this.posX -= moveX;
                        }
                        if (this.posX < this.targetX) {
                            this.posX += moveX;
                        }
                        if (this.posY < this.targetY) {
                            this.posY += moveY;
                        }
                        if (this.posY > this.targetY) {
                            this.posY -= moveY;
                        }
                    } else {
                        moveAndCollide();
                    }
                    render();
                    // On arrival the glide flag clears and the script moves on. Otherwise a bump
                    // starts a detour, or the sprite steers toward the point and records heading
                    // reversals for avoidObstacle's turn side.
                    if (inRange()) {
                        this.flags &= 0xefffffff;
                        advanceScript();
                        break;
                    }
                    if ((this.flags & 0x10000000) == 0) {
                        if (avoidObstacle()) {
                            return;
                        }
                        steer(200);
                        this.prevHeading = this.attrs[1];
                        if (this.attrs[1] >> 2 << 2 == (this.prevHeadingTop + 8) % 16) {
                            this.prevHeadingTop = this.attrs[1];
                            this.facingFlip = !this.facingFlip;
                        }
                    }
                    break;
                case 6:
                    // Op 6 faces the heading stored in attrs[4] by loadScriptStep and keeps
                    // moving.
                    this.attrs[1] = this.attrs[4];
                    this.target = null;
                    moveAndCollide();
                    break;
                case 8:
                    // Op 8 waits: targetY adds up stateTime until it reaches targetX (argument ×
                    // 1000). With about 250 per decision, an argument of 2 takes 8 decisions.
                    this.targetY += this.stateTime;
                    if (this.targetY >= this.targetX) {
                        advanceScript();
                        return;
                    }
                    break;
                case 10:
                    // Op 10 jumps: it restarts at position 0 and advances over arg ops.
                    this.attrs[18] = 0;
                    for (int i = 0; i < arg; i++) {
                        advanceScript();
                    }
                    break;
                case 11:
                    // Op 11 frees the sprite, or restarts the level for a flag-0x800 sprite in
                    // aiOnly mode.
                    if (GameEngine.aiOnly && (this.flags & 0x800) != 0) {
                        GameEngine.restartLevel2();
                        return;
                    }
                    GameEngine.freeActor(2, this);
                    advanceScript();
                    return;
                case 12: {
                    Sprite nearest;
                    // Op 12 attacks. Flag-0x1000 sprites replace a missing, player or dead target
                    // with GameEngine.findTarget within 18150 (about 135 px). The sprite steers at
                    // the target, and tryAttack(true) advances the script after one shot.
                    if ((this.target == null || this.target == GameEngine.player || this.target.stats[0] <= 0) && (this.flags & 0x1000) != 0
                            && (nearest = GameEngine.findTarget(GameEngine.player, 0, 18150)) != null) {
                        this.target = nearest;
                    }
                    if (this.target != null) {
                        this.targetX = this.target.posX;
                        this.targetY = this.target.posY;
                    }
                    steer(200);
                    tryAttack(true);
                    break;
                }
                case 13:
                    // Op 13 sends action 1 to the state-3 unit numbered by the argument, so this
                    // sprite rides with it.
                    interact(1, GameEngine.findUnit(3, -1, arg));
                    advanceScript();
                    break;
                case 14:
                    // Op 14 freezes the sprite with 0x40000000, health 1 and heading 0.
                    this.flags |= 0x40000000;
                    this.stats[0] = 1;
                    this.attrs[1] = 0;
                    render();
                    advanceScript();
                    break;
                case 15:
                    // Op 15 sends action 7 to the target.
                    if (this.target != null) {
                        this.target.interact(7, null);
                    }
                    advanceScript();
                    return;
                default:
                    break;
            }
        } else {
            // At the script's end, aiOnly mode picks a new script from the heading's quarter
            // (index heading >> 2) and restarts it; otherwise the script is dropped. Either way
            // the mode becomes 0.
            if (GameEngine.aiOnly) {
                this.attrs[2] = (byte) (0 + (this.attrs[1] >> 2));
                this.attrs[18] = 0;
                GameEngine.handleSpriteEvent(this, -1);
            } else {
                this.attrs[2] = -1;
            }
            changeState((byte) 0, null);
        }
        // Ops that return early (8 on completion, 11 and 15) skip this reset, so their next
        // decision can come on the next tick.
        this.stateTime = 0;
    }

    public final void advanceScript() {
        // byteJ[op] is the byte length of the current op, so positions step op by op. -1 means not
        // started and becomes 0 without a step.
        if (this.attrs[2] == -1) {
            return;
        }
        if (this.attrs[18] == -1) {
            this.attrs[18] = 0;
        } else {
            this.attrs[18] += GameEngine.byteJ[GameEngine.animTable[this.attrs[2]][this.attrs[18] + 0]];
        }
        loadScriptStep();
    }

    public final void loadScriptStep() {
        if (this.attrs[2] == -1) {
            return;
        }
        if (this.attrs[18] == -1) {
            this.attrs[18] = 0;
        }
        // The target is cleared first, so ops that set none leave -1.
        this.targetX = -1;
        this.targetY = -1;
        if (this.attrs[18] >= GameEngine.animTable[this.attrs[2]].length) {
            return;
        }
        byte[] script = GameEngine.animTable[this.attrs[2]];
        byte arg = script[this.attrs[18] + 1];
        switch (script[this.attrs[18] + 0]) {
            case 3:
            case 4:
            case 5:
            case 7: {
                byte tile = script[this.attrs[18] + 1 + 1];
                // Move ops read [op, node, tile]. A non-negative node and tile give a node of the
                // tile's road shape offset by the tile origin. Otherwise both are negated into a
                // direct cell point plus half the cell's flag values in pixels, and reversed is
                // set.
                if (tile >= 0 && arg >= 0) {
                    int road = GameEngine.animMap[tile] & 0x1F;
                    this.targetX = EntityLogic.getTileX(road, arg) + (GameEngine.tileOffsetX[tile] << 8);
                    this.targetY = EntityLogic.getTileY(road, arg) + (GameEngine.tileOffsetY[tile] << 8);
                    this.attrs[4] = arg;
                    this.attrs[5] = (byte) road;
                    this.reversed = false;
                } else {
                    int road = GameEngine.animMap[-tile] & 0x1F;
                    this.targetX = GameEngine.toPixelX(-tile, -arg) + (GameEngine.getCellFlagA(-tile, -arg) / 2 << 8);
                    this.targetY = GameEngine.toPixelY(-tile, -arg) + (GameEngine.getCellFlagB(-tile, -arg) / 2 << 8);
                    this.attrs[4] = (byte) -arg;
                    this.attrs[5] = (byte) road;
                    this.reversed = true;
                }
                int distX = Math.abs(this.targetX - this.posX);
                int distY = Math.abs(this.targetY - this.posY);
                // These are static and shared. The pickup fly-in in collideWithSprites also writes
                // cameraZoom/fadeStep, and the last writer wins. Example: 25600 apart gives a step of
                // 2560, while any distance under 10 gives 1.
                GameEngine.cameraZoom = 1 > distX / 10 ? 1 : distX / 10;
                GameEngine.fadeStep = 1 > distY / 10 ? 1 : distY / 10;
                return;
            }
            case 6:
                // Op 6 keeps its argument, a heading, in attrs[4] for stepAi.
                this.attrs[4] = arg;
                return;
            case 8:
                // Op 8 prepares the wait: length in targetX, nothing waited yet, timer zeroed, and
                // the sprite stopped.
                this.targetX = arg * 1000;
                this.targetY = 0;
                this.stateTime = 0;
                setEnergy(0);
                render();
                return;
            case 12:
            case 15:
                // Ops 12 and 15 look up the unit numbered by the argument, first among kind 2 and
                // then kind 3.
                this.target = GameEngine.findUnit(2, -1, arg);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(3, -1, arg);
                }
                break;
            default:
                break;
        }
    }

    // Backs off and turns after bumping into something; true while the detour is in progress
    private boolean avoidObstacle() {
        // A fresh bump (0x200000): step back four direction vectors if a sprite was hit, turn two
        // heading steps to the side facingFlip picks, and clear the bump and 0x20000000 flags.
        if ((this.flags & 0x200000) != 0) {
            if (lastCollider != null) {
                this.posX -= dirVectors[this.attrs[1] * 2] * 4;
                this.posY -= dirVectors[this.attrs[1] * 2 + 1] * 4;
            }
            if (this.facingFlip) {
                rotateRight(true, 2);
            } else {
                rotateLeft(true, 2);
            }
            if (this.attrs[1] >> 2 << 2 == (this.prevHeading + 8) % 16) {
                this.facingFlip = !this.facingFlip;
            }
            this.flags &= 0xdfdfffff;
            // stateTime -200 delays the next decision: -75, 50, 175 and then 300 after four ticks.
            this.stateTime = -200;
            // On the first bump a detour point 24 direction vectors ahead is set, and the script
            // index and position are saved in linkA and linkB; flag 0x100 marks the detour.
            if ((this.flags & 0x100) == 0) {
                this.waypointX = this.posX + dirVectors[this.attrs[1] * 2] * 12 * 2;
                this.waypointY = this.posY + dirVectors[this.attrs[1] * 2 + 1] * 12 * 2;
                this.linkA = this.attrs[2];
                this.linkB = this.attrs[18];
                this.flags |= 0x100;
            } else {
                // On another bump during a detour, a road sprite targets the next node in its new
                // direction. Reversed targets, or directions with no node, get a fresh detour
                // point instead.
                byte node = -1;
                if (!this.reversed) {
                    node = EntityLogic.getPackedByte(this.attrs[5], this.attrs[4], this.attrs[1] >> 2);
                }
                if (node == -1) {
                    this.waypointX = this.posX + dirVectors[this.attrs[1] * 2] * 12 * 2;
                    this.waypointY = this.posY + dirVectors[this.attrs[1] * 2 + 1] * 12 * 2;
                    return true;
                }
                setTargetCell(this.attrs[5], node);
            }
            return true;
        }
        // While detouring, arrival is tested by swapping the detour point into the target for
        // inRange and then restoring the real target. On arrival the saved script resumes at its
        // saved position.
        if ((this.flags & 0x100) != 0) {
            int oldTargetX = this.targetX;
            int oldTargetY = this.targetY;
            this.targetX = this.waypointX;
            this.targetY = this.waypointY;
            if (inRange()) {
                this.flags &= ~0x100;
                this.waypointX = -1;
                this.waypointY = -1;
                if (this.linkA != -1) {
                    this.attrs[2] = (byte) this.linkA;
                    this.attrs[18] = (byte) this.linkB;
                    loadScriptStep();
                }
            }
            this.targetX = oldTargetX;
            this.targetY = oldTargetY;
            // Detouring runs at top speed, and the decision timer restarts.
            gainEnergy(this.stats[5] - this.energy);
            this.stateTime = 0;
            return true;
        }
        return false;
    }

    private void wander() {
        // Moves every tick; the road decisions below run once 200 of stateTime has passed.
        moveAndCollide();
        if (this.stateTime < 200) {
            return;
        }
        this.flags &= ~0x40;
        if (avoidObstacle()) {
            return;
        }
        // A positive waypointX is a pause. Energy drops by up to stats[4] per call until stateTime
        // reaches it, and stateTime keeps counting because this path returns before the reset.
        if (this.waypointX > 0) {
            loseEnergy(this.stats[4]);
            if (this.stateTime < this.waypointX) {
                return;
            }
            this.waypointX = 0;
            this.stateTime = 0;
            this.flags &= ~0x200;
            render();
        }
        // After 20000 of age, a randomRange(0, 100) roll under 15 sets a pause of randomRange(2,
        // 30) × 100.
        if ((this.age > 20000) && (GameEngine.randomRange(0, 100) < 15)) {
            this.waypointX = GameEngine.randomRange(2, 30) * 100;
            this.age = 0;
        }
        int laneVelX = 0;
        int laneVelY = 0;
        // The lane correction works on the axis across the heading: 237 per step, with a 3 px dead
        // band.
        if ((this.attrs[1] & 4) == 0) {
            int dy = this.targetY - this.posY;
            if (Math.abs(dy) <= 768) {
                this.velY = 0;
            } else {
                this.velY = 327 * (dy >= 0 ? 1 : -1) * 16 / 22;
                laneVelY = this.velY;
            }
        } else {
            int dx = this.targetX - this.posX;
            if (Math.abs(dx) <= 768) {
                this.velX = 0;
            } else {
                this.velX = 327 * (dx >= 0 ? 1 : -1) * 16 / 22;
                laneVelX = this.velX;
            }
        }
        // At the target node a new direction is chosen. turnIndex picks a turnOffsets row: a roll
        // under 30 picks rows 2 and 3, and a second roll above 50 moves to the odd row.
        if (inRange()) {
            int shape = this.attrs[5];
            // Exits in layerNine use one bit per direction (1 << dir), unlike the two-bit fields
            // in cells.
            int exits = GameEngine.layerNine[shape][this.attrs[4] * 5 + 4] & 0xFF;
            int turnIndex = 0;
            if (GameEngine.randomRange(0, 100) < 30) {
                turnIndex = 2;
            }
            if (GameEngine.randomRange(0, 100) > 50) {
                turnIndex++;
            }
            int tries = 0;
            int pickedDirection;
            do {
                // Candidates are the quarter heading plus the row's offsets, wrapped into 0..3.
                // They are tried up to four times until layerNine's exit bit for that direction is
                // set.
                pickedDirection = this.attrs[1] / 4 + turnOffsets[turnIndex * 4 + tries++];
                if (pickedDirection < 0) {
                    pickedDirection += 4;
                } else {
                    pickedDirection &= 3;
                }
            } while ((exits & 1 << pickedDirection) == 0 && tries < 4);
            byte node = EntityLogic.getPackedByte(shape, this.attrs[4], pickedDirection);
            byte tile = -1;
            if (node == -1 || tries == 4) {
                // findTarget packs tile << 8 | node, or returns -1.
                short detour = EntityLogic.findTarget(this, shape, this.attrs[4], this.attrs[1] / 4);
                // A missing node or four failed tries fall back to EntityLogic.findTarget, which
                // can name a node in another tile. With no fallback and no node the target is
                // kept.
                if (detour != -1) {
                    tile = (byte) (detour >>> 8);
                    node = (byte) (detour & 0xFF);
                    shape = GameEngine.animMap[tile] & 0x1F;
                } else if (node == -1) {
                    return;
                }
            }
            if (tile == -1) {
                setTargetCell(shape, node);
            } else {
                setTargetCellOf(tile, shape, node);
            }
            // Four failed tries with no detour tile add a pause of randomRange(1, 30) × 500.
            if (tries == 4 && tile == -1) {
                this.waypointX = GameEngine.randomRange(1, 30) * 500;
                this.stateTime = 0;
            }
        }
        // gainEnergy refreshes velocity from the heading, which would wipe the lane correction, so
        // the correction is put back on an axis that the refresh left at 0.
        gainEnergy(this.stats[5] - this.energy);
        if (laneVelX != 0 && this.velX == 0) {
            this.velX = laneVelX;
        }
        if (laneVelY != 0 && this.velY == 0) {
            this.velY = laneVelY;
        }
        steer(200);
        this.stateTime = 0;
    }

    private void chase() {
        // The chase ends when there is no target outside mode 7, or when the target is the player
        // after game over or with the boss flag.
        if (this.target == null && this.attrs[6] != 7
                || this.target == GameEngine.player && (GameEngine.gameOver2 || GameEngine.bossFlag)) {
            changeState((byte) 0, null);
            GameEngine.removeFollower(this);
            return;
        }
        if (this.energy != 0) {
            moveAndCollide();
        }
        // Between decisions the attack pose is cleared.
        if (this.stateTime < 200) {
            this.flags &= ~0x18;
            return;
        }
        // The enemy actor as target, or a state-5 target while GameEngine.canLand, is replaced by
        // the player.
        if (this.target != null) {
            if (this.target == GameEngine.enemyActor) {
                this.target = GameEngine.player;
            } else if ((this.target.attrs[0] == 5) && GameEngine.canLand) {
                this.target = GameEngine.player;
            }
            updateTargetPosition();
        }
        // Mode 8 within 13750 skips obstacle avoidance. waypointY counts toward the pause length in
        // waypointX.
        if (this.attrs[6] == 8 && distanceSquaredTo(this.target) <= 13750 || !avoidObstacle()) {
            // waypointY adds up decision time toward the pause length in waypointX, while energy
            // drops.
            this.waypointY += this.stateTime;
            if (this.waypointX > 0) {
                loseEnergy(this.stats[4]);
                if (this.waypointY < this.waypointX) {
                    return;
                }
                this.waypointX = 0;
                this.waypointY = 0;
                this.flags &= ~0x200;
                render();
            }
            switch (this.attrs[6]) {
                // Mode 2 rides on a state 6 or 3 target by copying its position. Any other target
                // ends the ride with action 2 and mode 0.
                case 2:
                    if (this.target.attrs[0] != 6 && this.target.attrs[0] != 3) {
                        interact(2, null);
                        changeState((byte) 0, null);
                        break;
                    }
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    break;
                case 3: {
                    // Mode 3 follows the player and switches to mode 4 when
                    // GameEngine.targetSprite exists. Within 768 squared pixels (about 28 px) it
                    // stops, braking by at most 700 per call, and otherwise it speeds up while at
                    // or below 1280.
                    if (GameEngine.targetSprite != null) {
                        changeState((byte) 4, GameEngine.targetSprite);
                        break;
                    }
                    this.target = GameEngine.player;
                    steer(200);
                    int dist = distanceSquaredTo(this.target);
                    if (dist > 0 && dist < 768) {
                        if (this.energy >= 0) {
                            loseEnergy(this.energy - 0);
                            render();
                        }
                        break;
                    }
                    if (this.energy <= 1280) {
                        gainEnergy(this.stats[4]);
                        render();
                    }
                    break;
                }
                case 4:
                    // Mode 4 attacks GameEngine.targetSprite while it exists and is not the
                    // player, and otherwise returns to mode 3.
                    this.target = GameEngine.targetSprite;
                    if (this.target != null && this.target != GameEngine.player) {
                        loseEnergy(this.stats[4]);
                        steer(200);
                        tryAttack(false);
                        break;
                    }
                    this.target = null;
                    changeState((byte) 3, GameEngine.player);
                    return;
                // In game mode 2, the focus unit keeps fleeing at any distance.
                case 7:
                    // Flees at 1280 while within 55000 squared px (about 235 px) of the target
                    // point, then idles at 512.
                    if (GameEngine.gameMode == 2 && GameEngine.focusUnit == this || distanceSquared(this.targetX, this.targetY) <= 55000) {
                        turnAwayFromTarget();
                        if (this.energy != 1280) {
                            this.energy = 1280;
                            refreshVelocity();
                            render();
                        }
                        break;
                    }
                    changeState((byte) 0, null);
                    this.energy = 512;
                    refreshVelocity();
                    render();
                    return;
                case 8:
                    // Mode 8 returns to mode 3 if it came from there targeting the player, and
                    // flees in mode 7 without an attack kind. Within 13750 (about 117 px) it stops
                    // and attacks. Out of range, sprites without flag 0x800 give up and the others
                    // run at 1280.
                    if ((this.attrs[7] == 3) && (this.target == GameEngine.player)) {
                        this.target = null;
                        changeState((byte) 3, GameEngine.player);
                        return;
                    }
                    if (this.attrs[3] <= 0) {
                        changeState((byte) 7, this.target);
                        return;
                    }
                    steer(200);
                    if (!GameEngine.debugDraw && distanceSquaredTo(this.target) <= 13750) {
                        this.energy = 0;
                        tryAttack(false);
                        break;
                    }
                    if ((this.flags & 0x800) == 0) {
                        changeState((byte) 0, null);
                        return;
                    }
                    if (!GameEngine.debugDraw && this.energy != 1280) {
                        this.energy = 1280;
                        refreshVelocity();
                        render();
                    }
                    break;
                case 9:
                    // Mode 9 needs a live target, and for flag-0x20 sprites a non-zero
                    // defaultAlpha outside aiOnly. A three-box target within 1875 (about 43 px)
                    // slows the sprite and, with flag 0x20, gets action 10. Within 2700 (about 52
                    // px) it attacks, beyond 4800 (about 69 px) it runs at 1280, and in between it
                    // gains 100.
                    if (this.target.stats[0] > 0 && ((this.flags & 0x20) == 0 || GameEngine.defaultAlpha != 0 && !GameEngine.aiOnly)) {
                        int dist = distanceSquaredTo(this.target);
                        if (((this.target.flags & 3) == 3) && (dist <= 1875) && (this.target.stats[0] > 0)) {
                            loseEnergy(this.stats[4]);
                            if (!GameEngine.debugDraw && (this.flags & 0x20) != 0) {
                                this.target.interact(10, this);
                            }
                            return;
                        }
                        steer(200);
                        if (!GameEngine.debugDraw && ((this.target.flags & 3) < 3 || (this.flags & 0x20) == 0 || GameEngine.defaultAlpha > 2) && dist <= 2700) {
                            loseEnergy(this.stats[4]);
                            tryAttack(false);
                            return;
                        }
                        if (dist > 4800) {
                            if (this.energy != 1280) {
                                this.energy = 1280;
                                refreshVelocity();
                                render();
                            }
                            break;
                        }
                        gainEnergy(100);
                        break;
                    }
                    changeState((byte) 0, null);
                    return;
                default:
                    break;
            }
            // The heading is recorded for avoidObstacle, and facingFlip toggles when the heading
            // reverses.
            this.prevHeading = this.attrs[1];
            if (this.attrs[1] >> 2 << 2 == (this.prevHeadingTop + 8) % 16) {
                this.prevHeadingTop = this.attrs[1];
                this.facingFlip = !this.facingFlip;
            }
            this.stateTime = 0;
        }
    }

    public final void tryAttack(boolean charge) {
        // Fires only while stopped. The first call without charge shows the attack pose.
        if (this.energy > 0) {
            return;
        }
        if (!charge && (this.flags & 8) == 0) {
            this.flags |= 8;
            render();
        }
        // age is the cooldown: a shot needs age to reach tileB for the attack kind, then age and
        // the animation restart. With charge, as in script op 12, the script advances after each
        // shot.
        if (this.age >= GameEngine.tileB[this.attrs[3]]) {
            this.age = 0;
            EntityLogic.fireProjectile(this);
            render();
            this.mover.frame = 0;
            this.mover.tick = 0;
            if (charge) {
                advanceScript();
            }
        }
    }

    private void patrol() {
        // Moves every tick; the decisions below run every 200 of stateTime, or at once in
        // blockInput on arrival.
        if (this.energy != 0) {
            moveAndCollide();
        }
        if (GameEngine.blockInput && atTarget() || this.stateTime >= 200) {
            if (GameEngine.blockInput && this.attrs[2] != -1) {
                GameEngine.onUnitChanged(this);
            }
            if (atTarget()) {
                byte shape = this.attrs[5];
                // At a node the sprite may be held stopped. This happens with hudState set,
                // outside the listed exceptions, while ready differs from whether the heading's
                // value-4 bit is clear (headings 0–3 and 8–11), until idleTicks passes 7200.
                if (GameEngine.hudState != 0 && (GameEngine.gameMode != 2 || GameEngine.focusUnit != this) && !GameEngine.checkpointFlag
                        && !GameEngine.debugDraw
                        && (this.attrs[2] < 0 || this.attrs[6] != 14 && this.attrs[6] != 7 && this.attrs[6] != 9)
                        && ((this.flags & 0x800) == 0 || GameEngine.gameMode != 13)
                        && (ready != ((this.attrs[1] & 4) == 0) || idleTicks > 7200)) {
                    this.energy = 0;
                    refreshVelocity();
                    return;
                }
                // Scripted sprites step two bytes (node, tile) through GameEngine.animData; under
                // blockInput the position is also recorded in priorityValues.
                if (this.attrs[2] != -1) {
                    if (this.attrs[18] < GameEngine.animData[this.attrs[2]].length) {
                        this.attrs[18] += 2;
                    }
                    if (GameEngine.blockInput) {
                        int index;
                        for (index = 0; GameEngine.actorList[index] != this; index++) {
                        }
                        // The sprite must be in GameEngine.actorList, or this search runs off the
                        // array.
                        GameEngine.priorityValues[index] = this.attrs[18];
                    }
                    // Past the end, under blockInput, the sprite brakes (at most 700 per call) and
                    // becomes state 5 with flag 4 once stopped. Otherwise the script is dropped
                    // and braking begins.
                    if (this.attrs[18] >= GameEngine.animData[this.attrs[2]].length) {
                        if (GameEngine.blockInput) {
                            loseEnergy(61439);
                            if (this.energy == 0) {
                                this.attrs[0] = 5;
                                this.flags |= 4;
                                return;
                            }
                        } else {
                            this.attrs[2] = -1;
                            loseEnergy(this.energy);
                        }
                        return;
                    }
                    short node = (short) GameEngine.animData[this.attrs[2]][this.attrs[18] + 0];
                    byte tile = GameEngine.animData[this.attrs[2]][this.attrs[18] + 1];
                    int dx;
                    int dy;
                    // A non-negative node and tile name a region node; negative ones name a direct
                    // cell.
                    if (node >= 0 && tile >= 0) {
                        dx = EntityLogic.getRegionX(tile, node) - this.posX;
                        dy = EntityLogic.getRegionY(tile, node) - this.posY;
                    } else {
                        dx = GameEngine.toPixelX(-tile, -node) - this.posX;
                        dy = GameEngine.toPixelY(-tile, -node) - this.posY;
                    }
                    // The desired heading points along the larger axis, and aimAt targets the node
                    // side facing the approach.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        this.attrs[17] = dx > 0 ? (byte) 0 : (byte) 8;
                    } else {
                        this.attrs[17] = dy > 0 ? (byte) 12 : (byte) 4;
                    }
                    aimAt(tile, node, this.attrs[17] >> 2 ^ 2);
                    // stateTime 133 brings the next decision after one more tick (133 + 125 =
                    // 258).
                    this.stateTime = 133;
                    return;
                }
                // cells exits use two bits per direction.
                int availableDirections = GameEngine.cells[shape][this.attrs[4] * 7 + 2];
                // The random road choice works as in wander, except that a roll under 25 picks
                // rows 2 and 3 and up to five tries are made.
                int turnIndex = 0;
                if (GameEngine.randomRange(0, 100) < 25) {
                    turnIndex = 2;
                }
                if (GameEngine.randomRange(0, 100) > 50) {
                    turnIndex++;
                }
                int tries = 0;
                int dirIndex;
                do {
                    dirIndex = this.attrs[1] / 4 + turnOffsets[turnIndex * 4 + tries++];
                    if (dirIndex < 0) {
                        dirIndex += 4;
                    } else {
                        dirIndex &= 3;
                    }
                } while ((availableDirections & 1 << dirIndex * 2) == 0 && tries <= 4);
                // getRegionBound packs tile << 8 | node; a tile of -1 leaves the sprite where it
                // is.
                short packed = EntityLogic.getRegionBound(shape, this.attrs[4], dirIndex);
                byte tile = (byte) (packed >>> 8);
                short node = (short) (packed & 0xFF);
                if (tile == -1) {
                    return;
                }
                this.attrs[17] = (byte) (dirIndex << 2);
                aimAt(tile, node, dirIndex ^ 2);
            } else if (this.attrs[1] == this.attrs[17]) {
                // When facing the desired heading, the sprite accelerates to 2050 (top speed for
                // blockInput scripts) and centres in its lane.
                short maxSpeed = 2050;
                if (GameEngine.blockInput && this.attrs[2] >= 0) {
                    maxSpeed = this.stats[5];
                }
                if (this.energy < maxSpeed) {
                    gainEnergy(maxSpeed - this.energy);
                }
                alignHeading();
            } else {
                // While turning, speed is held between 800 and 1000 (1000 and 1800 for blockInput
                // scripts).
                int maxSpeed = 1000;
                int minSpeed = 800;
                if (GameEngine.blockInput && this.attrs[2] >= 0) {
                    maxSpeed = 1800;
                    minSpeed = 1000;
                }
                if (this.energy > maxSpeed) {
                    loseEnergy(this.energy - maxSpeed);
                } else if (this.energy < minSpeed) {
                    gainEnergy(maxSpeed - this.energy);
                }
                // Once the waypoint has been passed (waypointX -1), the sprite rotates by its turn
                // sign. stateTime 66 brings the next check two ticks later, at 191 and then 316.
                if (this.waypointX == -1) {
                    if (this.attrs[3] > 0) {
                        rotateRight(false, this.flags);
                    } else {
                        rotateLeft(false, this.flags);
                    }
                    this.stateTime = 66;
                    return;
                }
                // The waypoint counts as passed once the position is beyond it along the current
                // cardinal heading.
                switch (this.attrs[1]) {
                    case 0:
                        if (this.posX >= this.waypointX) {
                            this.waypointX = -1;
                        }
                        break;
                    case 4:
                        if (this.posY <= this.waypointY) {
                            this.waypointX = -1;
                        }
                        break;
                    case 8:
                        if (this.posX <= this.waypointX) {
                            this.waypointX = -1;
                        }
                        break;
                    case 12:
                        if (this.posY >= this.waypointY) {
                            this.waypointX = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            this.stateTime = 0;
        }
    }

    private void hunt() {
        // Mode 12 drifts under EntityLogic.applyPhysics; other modes move only while energy is
        // non-zero.
        if (this.attrs[6] == 12) {
            EntityLogic.applyPhysics(this);
        } else if (this.energy != 0) {
            moveAndCollide();
        }
        // stateTime is not reset here, so after the first 100 a decision runs on every tick until
        // changeState zeroes it.
        if (this.stateTime < 100) {
            return;
        }
        // After game over or with the boss flag, a sprite targeting the player drops to mode 0.
        if (!GameEngine.gameOver2 && !GameEngine.bossFlag || this.target != GameEngine.player) {
            switch (this.attrs[6]) {
                case 9:
                    // Mode 9 pursues the target. It turns at most once per 500 of age and centres
                    // in its lane when aligned.
                    if (this.target == null) {
                        this.attrs[15] = -1;
                        changeState((byte) 0, null);
                        return;
                    }
                    if (this.attrs[15] < 0) {
                        this.attrs[15] = 0;
                    }
                    if (this.target == GameEngine.enemyActor) {
                        this.target = GameEngine.player;
                    } else if ((this.target.attrs[0] == 5) && GameEngine.canLand) {
                        this.target = GameEngine.player;
                    }
                    updateTargetPosition();
                    computeHeadingToTarget();
                    if (this.attrs[17] == this.attrs[1]) {
                        alignHeading();
                    } else if (this.age > 500) {
                        if (this.attrs[3] > 0) {
                            rotateRight(false, this.flags);
                        } else {
                            rotateLeft(false, this.flags);
                        }
                        this.age = 0;
                    }
                    // Near a non-three-box target (under 4800, about 69 px) the sprite brakes to
                    // 500 and then sends itself action 2.
                    if (((this.target.flags & 3) < 3) && (distanceSquaredTo(this.target) < 4800)) {
                        if (this.energy > 500) {
                            loseEnergy(this.energy - 500);
                            return;
                        }
                        interact(2, null);
                        return;
                    }
                    // Without a bump it speeds up; a bump switches it to mode 12.
                    if ((this.flags & 0x200000) == 0) {
                        adjustSpeed(false);
                        return;
                    }
                    changeState((byte) 12, null);
                    break;
                case 11:
                    // Each tick with age in 500..624, which is a single tick at 125 per tick,
                    // gives a randomRange(0, 100) roll of 95 or more a chance to start mode 13 at
                    // 2050. Otherwise the sprite brakes.
                    if ((this.flags & 0x800) == 0 && (this.age >= 500) && (this.age - 125 < 500) && (GameEngine.randomRange(0, 100) >= 95)) {
                        this.energy = 2050;
                        refreshVelocity();
                        changeState((byte) 13, null);
                        return;
                    }
                    loseEnergy(this.energy);
                    return;
                case 12:
                    // After a bump, the sprite waits until both velocity parts are 512 or less and
                    // 500 of stateTime has passed. Unscripted sprites that came from mode 9
                    // chasing a state-3 target send action 2 within 4800 or go back to mode 9;
                    // other unscripted sprites go to mode 13, and scripted ones return to the
                    // previous mode.
                    if (Math.abs(this.velX) <= 512 && Math.abs(this.velY) <= 512 && this.stateTime >= 500) {
                        if (this.attrs[2] == -1) {
                            if (this.attrs[7] == 9 && this.target != null && this.target.attrs[0] == 3) {
                                if (distanceSquaredTo(this.target) < 4800) {
                                    interact(2, this.target);
                                    return;
                                }
                                changeState(this.attrs[7], this.target);
                                return;
                            }
                            changeState((byte) 13, null);
                            return;
                        }
                        changeState(this.attrs[7], null);
                        if (this.attrs[7] != 9 && this.attrs[7] != 7) {
                            break;
                        }
                        interact(2, this.target);
                        return;
                    }
                    break;
                case 13:
                    // Mode 13 heads for the node from seekRoad. A bump slows it, except for the
                    // focus unit in game mode 2. It re-aims every 250 of age, at 1000 while
                    // turning.
                    if ((this.flags & 0x200000) != 0) {
                        if (GameEngine.gameMode != 2 || GameEngine.focusUnit != this) {
                            loseEnergy(256);
                            this.flags &= ~0x200000;
                            return;
                        }
                        this.flags &= ~0x200000;
                    }
                    if (this.age > 250) {
                        computeHeadingToTarget();
                        if (this.attrs[17] != this.attrs[1]) {
                            if (this.attrs[3] > 0) {
                                rotateRight(false, this.flags);
                            } else {
                                rotateLeft(false, this.flags);
                            }
                            adjustSpeed(true);
                        } else {
                            adjustSpeed(false);
                            alignHeading();
                        }
                        this.age = 0;
                    }
                    // It arrives within dims[2] pixels on a cardinal heading and returns to mode
                    // 0.
                    if (distanceSquared(this.targetX, this.targetY) < (this.dims[2] >> 8) * (this.dims[2] >> 8) && (this.attrs[1] & 3) == 0) {
                        changeState((byte) 0, null);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        changeState((byte) 0, null);
    }

    private void adjustSpeed(boolean dodge) {
        // Dodging settles speed at 1000. Otherwise speed rises toward 2050, or 3300 for flag-0x20
        // sprites and the game-mode-2 focus unit, with each step still limited by gainEnergy and
        // loseEnergy.
        if (dodge) {
            if (this.energy > 1000) {
                loseEnergy(this.energy - 1000);
                return;
            }
            if (this.energy < 1000) {
                gainEnergy(1000 - this.energy);
                return;
            }
        } else {
            int speed = 2050;
            if (((this.flags & 0x20) != 0) || ((GameEngine.gameMode == 2) && (GameEngine.focusUnit == this))) {
                speed = 3300;
            }
            if (this.energy < speed) {
                gainEnergy(speed - this.energy);
            }
        }
    }

    // Nudges the sprite back onto the lane centre while moving along an axis
    private void alignHeading() {
        // Diagonal headings are left alone. A horizontal heading corrects y and a vertical one
        // corrects x, at 983 per call outside a 2 px dead band.
        if ((this.attrs[1] & 3) != 0) {
            return;
        }
        if ((this.attrs[1] & 4) == 0) {
            int dy = this.targetY - this.posY;
            if (Math.abs(dy) <= 512) {
                this.velY = 0;
                return;
            }
            this.velY = 983 * (dy >= 0 ? 1 : -1);
            return;
        }
        int dx = this.targetX - this.posX;
        if (Math.abs(dx) <= 512) {
            this.velX = 0;
            return;
        }
        this.velX = 983 * (dx >= 0 ? 1 : -1);
    }

    public final int getCenterX() {
        // stats[2] is the offset from posX to the hitbox's left edge (see syncToMover), so this is
        // the hitbox centre.
        return this.posX - this.stats[2] + this.dims[0] / 2;
    }

    public final int getCenterY() {
        return this.posY - this.stats[3] + this.dims[1] / 2;
    }

    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void setTarget(Sprite target) {
        // Copies the target's current centre into targetX/targetY right away.
        this.target = target;
        updateTargetPosition();
    }

    public final void updateTargetPosition() {
        if (this.target == null) {
            return;
        }
        this.targetX = this.target.getCenterX();
        this.targetY = this.target.getCenterY();
        // A state-4 sprite aiming at a state 5 or 6 body aims at a point half the body's size away
        // along its angle.
        if ((this.attrs[0] == 4) && ((this.target.attrs[0] == 5) || (this.target.attrs[0] == 6))) {
            this.targetX += (this.target.dims[0] / 2 >> 8) * GameEngine.cosine(this.target.angle >> 8);
            this.targetY -= (this.target.dims[1] / 2 >> 8) * GameEngine.sine(this.target.angle >> 8);
        }
    }

    public final void steer(int delay) {
        // Picks a heading toward targetX/targetY, re-evaluated once age passes delay or when
        // stopped. Mode 5 never steers, and render runs on every other call.
        if (this.attrs[6] == 5) {
            return;
        }
        int absX = this.targetX - this.posX;
        int absY = this.targetY - this.posY;
        if (this.age > delay || this.energy == 0) {
            byte lastHeading = this.attrs[1];
            if (Math.abs(absX) > Math.abs(absY)) {
                setHeading(absX > 0 ? 0 : 8);
            } else {
                setHeading(absY >= 0 ? 12 : 4);
            }
            // For a horizontal pick, the y offset decides: above 64 px (16384) the heading stays
            // cardinal, and between about 21 px (5461) and 64 px it takes the diagonal. The same
            // applies to vertical picks. For example, dx 100 px and dy 30 px give heading 14.
            if ((this.attrs[1] & 4) == 0) {
                if (Math.abs(absY) > 16384) {
                    setHeading(absX > 0 ? 0 : 8);
                } else if (Math.abs(absY) > 5461) {
                    if (absX > 0) {
                        setHeading(absY >= 0 ? 14 : 2);
                    } else {
                        setHeading(absY >= 0 ? 10 : 6);
                    }
                }
            } else if (Math.abs(absX) > 16384) {
                setHeading(absY >= 0 ? 12 : 4);
            } else if (Math.abs(absX) > 5461) {
                if (absY >= 0) {
                    setHeading(absX > 0 ? 14 : 10);
                } else {
                    setHeading(absX > 0 ? 2 : 6);
                }
            }
            // Age restarts on a heading change unless the target is within 13750, so close targets
            // can be re-aimed every call.
            if ((lastHeading != this.attrs[1]) && (this.target == null || distanceSquaredTo(this.target) > 13750)) {
                this.age = 0;
            }
        }
        render();
    }

    private void turnAwayFromTarget() {
        // Picks the cardinal pointing away from the target along the larger axis. It runs once age
        // passes 200 or when stopped, and restarts age on a change.
        if (this.age > 200 || this.energy == 0) {
            int dx = this.targetX - this.posX;
            int dy = this.targetY - this.posY;
            byte lastHeading = this.attrs[1];
            if (Math.abs(dx) > Math.abs(dy)) {
                setHeading(dx < 0 ? 0 : 8);
            } else {
                setHeading(dy < 0 ? 12 : 4);
            }
            if (lastHeading != this.attrs[1]) {
                this.age = 0;
            }
        }
    }

    /**
     * Sets the desired heading attrs[17] and the turn sign attrs[3].
     */
    private void computeHeadingToTarget() {
        int dx = this.targetX - this.posX;
        int dy = this.targetY - this.posY;
        // Within the inRange range on one axis, the cardinal along the other axis is used.
        int range = (this.stats[5] * 125 >> 8) * 22 / 16 * 10;
        if (Math.abs(dy) <= range) {
            this.attrs[17] = dx > 0 ? (byte) 0 : (byte) 8;
            return;
        }
        if (Math.abs(dx) <= range) {
            this.attrs[17] = dy > 0 ? (byte) 12 : (byte) 4;
            return;
        }
        // Otherwise slope is |dx/dy| × 256, which gives 3 to 0 steps from the vertical, mirrored
        // into the quadrant. For example, dx 100 px and dy -300 px give slope 85 and heading 3.
        int slope = Math.abs((dx << 8) / dy);
        byte heading;
        if (slope < 128) {
            heading = 3;
        } else if (slope < 256) {
            heading = 2;
        } else if (slope < 384) {
            heading = 1;
        } else {
            heading = 0;
        }
        if (dx > 0) {
            if (dy > 0) {
                heading = (byte) (16 - heading);
            }
        } else if (dy > 0) {
            heading = (byte) (8 + heading);
        } else {
            heading = (byte) (8 - heading);
        }
        this.attrs[17] = (byte) (heading & 0xF);
        // The sign follows the numeric difference from the current heading and flips when going
        // through 16 is shorter; heading 1 from 14 gives +1, which rotateRight applies.
        this.attrs[3] = (byte) (heading - this.attrs[1] > 0 ? 1 : heading - this.attrs[1] == 0 ? 0 : -1);
        if (Math.abs(heading - this.attrs[1]) > Math.abs(heading + 16 - this.attrs[1])) {
            this.attrs[3] *= -1;
        }
    }

    public final int distanceSquaredTo(Sprite target) {
        // Squared pixels. 13750 is about 117 px.
        int dx = target.posX - this.posX >> 8;
        int dy = target.posY - this.posY >> 8;
        return dx * dx + dy * dy;
    }

    public final int distanceSquared(int x, int y) {
        // The same squared-pixel measure as distanceSquaredTo, toward a fixed-point point; 55000
        // is about 235 px.
        int dx = x - this.posX >> 8;
        int dy = y - this.posY >> 8;
        return dx * dx + dy * dy;
    }

    public final void setEnergy(int newEnergy) {
        // Sets speed directly without the stats[5] cap, stops spin and refreshes velocity.
        this.energy = newEnergy;
        this.turnRate = 0;
        refreshVelocity();
    }

    public final void gainEnergy(int amount) {
        // Nothing happens in the attack pose (flags 0x18). Each call adds at most stats[4] and
        // caps the result at stats[5].
        if ((this.flags & 0x18) != 0) {
            return;
        }
        int oldEnergy = this.energy;
        if (this.attrs[0] == 4) {
            // The state-4 sprite pauses at 1792 for 1200 units before accelerating further, unless
            // GameEngine.isTransition.
            if (this.energy == 1792 && (this.stateTime < 1200)) {
                return;
            }
            this.energy += (amount > this.stats[4] ? (int) this.stats[4] : amount);
            // Crossing 1792 stops exactly there and, unless GameEngine.isTransition, restarts
            // stateTime, which begins the 1200 hold.
            if (oldEnergy < 1792 && this.energy >= 1792) {
                this.energy = 1792;
                if (!GameEngine.isTransition) {
                    this.stateTime = 0;
                }
            } else if (this.energy > this.stats[5]) {
                this.energy = this.stats[5];
            }
        } else {
            this.energy += (amount > this.stats[4] ? (int) this.stats[4] : amount);
            if (this.energy > this.stats[5]) {
                this.energy = this.stats[5];
            }
        }
        // An unchanged speed skips the refresh. Starting from rest re-renders so that the moving
        // sequence shows.
        if (this.energy == oldEnergy) {
            return;
        }
        if ((this.flags & 0x18) != 0) {
            this.flags &= ~0x18;
            render();
        } else if (oldEnergy == 0 && this.energy > 0) {
            render();
        }
        refreshVelocity();
    }

    public final void loseEnergy(int amount) {
        // Stopped or reversing sprites are untouched. Each call removes at most 700 and stops at
        // 0, so loseEnergy(61439) from 2000 leaves 1300.
        if (this.energy <= 0) {
            return;
        }
        this.energy -= amount > 700 ? 700 : amount;
        if (this.energy <= 0) {
            this.energy = 0;
            render();
        }
        refreshVelocity();
    }

    public final void refreshVelocity() {
        // The integer energy / 100 scales the heading vector, so energy 1280 uses 12.
        this.velX = dirVectors[this.attrs[1] * 2] * (this.energy / 100);
        this.velY = dirVectors[this.attrs[1] * 2 + 1] * (this.energy / 100);
    }

    public final void applyVelocity() {
        // Moves velocity × 125/256 × 22/16 per call. Example: velX 3000 gives 1464, then 2013.
        this.posX += (this.velX * 125 >> 8) * 22 / 16;
        this.posY += (this.velY * 125 >> 8) * 22 / 16;
    }

    public final boolean sweepTo(int x, int y) {
        // Samples four points from the current position toward x/y (the start and the first three
        // quarter steps, not x/y itself) and reports whether GameEngine.collidesWith sets flag
        // 0x20000000 at any of them. The position is restored afterwards.
        boolean hit = false;
        savedX = this.posX;
        savedY = this.posY;
        int stepX = (x - this.posX) / 4;
        int stepY = (y - this.posY) / 4;
        for (int i = 0; i < 4; i++) {
            prepareCollision();
            GameEngine.collidesWith(this);
            if ((this.flags & 0x20000000) != 0) {
                hit = true;
                break;
            }
            this.posX += stepX;
            this.posY += stepY;
        }
        this.posX = savedX;
        this.posY = savedY;
        return hit;
    }

    public final void moveAndCollide() {
        // The pre-move position and heading are kept for the roll-backs below.
        savedX = this.posX;
        savedY = this.posY;
        byte heading = this.attrs[1];
        // Nothing moves when energy, velocity and spin are all zero, but a resting three-box body
        // still gets a terrain check.
        if (this.energy == 0 && this.velX == 0 && this.velY == 0 && this.turnRate == 0) {
            if ((this.flags & 3) == 3) {
                collideWithMap(true);
            }
            this.flags &= ~0x40;
            return;
        }
        // A map-cell item slot is dropped once the sprite's tile differs from the top bits of
        // cellKey.
        if ((this.flags & 0x800) == 0 && this.cellKey != -1) {
            int tile = GameEngine.tileIndex(this.posX, this.posY);
            if (this.cellKey >> 16 != tile) {
                this.cellKey = -1;
            }
        }
        switch (this.attrs[0]) {
            case 1:
                return;
            // States 3 and 5 always keep the move and respond to contacts by pushing.
            case 3:
            case 5:
                applyVelocity();
                prepareCollision();
                // Three-box bodies in state 3 move without collision while GameEngine.isFlagSet(9).
                if (this.attrs[0] == 3 && GameEngine.isFlagSet(9)) {
                    // With GameEngine flag 9 set, a state-3 body has just moved and its swath is
                    // fresh, but it skips every collision test.
                    return;
                }
                collideWithMap(true);
                collideWithSprites(GameEngine.spriteLists[2], true, true);
                collideWithSprites(GameEngine.spriteLists[3], true, true);
                return;
            case 4:
                // With GameEngine flag 9 set, the player-style state skips to the plain move at
                // the end, with no collision test.
                if (GameEngine.isFlagSet(9)) {
                    break;
                }
                // Otherwise a hit on terrain or spriteLists[3] undoes the move, unless
                // lastCollider is GameEngine.attackTarget. With an active action or flag 0x400 the
                // move goes through slideOnBlock.
                if (!GameEngine.actionActive && (this.flags & 0x400) == 0) {
                    applyVelocity();
                    prepareCollision();
                    if (!collideWithMap(false) && !collideWithSprites(GameEngine.spriteLists[3], true, true)
                            || lastCollider != null && lastCollider == GameEngine.attackTarget) {
                        return;
                    }
                    this.posX = savedX;
                    this.posY = savedY;
                    return;
                }
                slideOnBlock();
                return;
            case 6: {
                // State 6 in any mode but 0 collides with everything and also with the player
                // while GameEngine.canLand.
                if (this.attrs[6] != 0) {
                    applyVelocity();
                    prepareCollision();
                    collideWithMap(true);
                    if (GameEngine.canLand) {
                        collideWithSprites(GameEngine.player, false, true);
                    }
                    collideWithSprites(GameEngine.spriteLists[2], true, true);
                    collideWithSprites(GameEngine.spriteLists[3], true, true);
                    return;
                }
                // Mode 0 probes ahead before moving. While turning at 800..1000 with no waypoint
                // it just moves; otherwise it tests a point dims[2] ahead along its velocity, or a
                // quarter of dims[2] along its heading if that is longer.
                if (this.attrs[1] != this.attrs[17] && this.waypointX == -1 && this.energy >= 800 && this.energy <= 1000) {
                    applyVelocity();
                } else {
                    int movedX = this.dims[2] * this.velX / (Math.abs(this.velX) + Math.abs(this.velY) + 1);
                    int movedY = this.dims[2] * this.velY / (Math.abs(this.velX) + Math.abs(this.velY) + 1);
                    int headX = (this.dims[2] * GameEngine.sine(256 - this.attrs[1] * 16) >> 8) / 4;
                    int headY = (this.dims[2] * GameEngine.cosine(256 - this.attrs[1] * 16) >> 8) / 4;
                    if (Math.abs(headX) + Math.abs(headY) > Math.abs(movedX) + Math.abs(movedY)) {
                        movedX = headX;
                        movedY = headY;
                    }
                    this.posX += movedX;
                    this.posY += movedY;
                }
                prepareCollision();
                if (collideWithSprites(GameEngine.player, false, false) || collideWithSprites(GameEngine.spriteLists[3], true, false)
                        || collideWithSprites(GameEngine.spriteLists[2], true, false)) {
                    // A collider farther from the old position than 1.5 × (dims[2] in px)² slows
                    // the sprite by 12.5% of top speed, and a nearer one by 25%. Under 400 the
                    // sprite stops. With top speed 2050 the cuts are 256 and 512.
                    int dist = lastCollider.distanceSquared(savedX, savedY);
                    if (dist > (this.dims[2] >> 8) * (this.dims[2] >> 8) * 3 / 2) {
                        this.energy -= this.stats[5] * 125 / 1000;
                    } else {
                        this.energy -= 2 * this.stats[5] * 125 / 1000;
                    }
                    if (this.energy < 400) {
                        this.energy = 0;
                    }
                    refreshVelocity();
                    // During a turn the probe is undone and the old heading restored.
                    if (this.attrs[1] != this.attrs[17]) {
                        this.posX = savedX;
                        this.posY = savedY;
                        this.attrs[1] = heading;
                        this.angle = 256 - this.attrs[1] * 16 << 8;
                        refreshVelocity();
                        render();
                        return;
                    }
                }
                // After the probe, the real move is made from the saved position with full
                // collision response.
                this.posX = savedX;
                this.posY = savedY;
                if (this.energy == 0 && this.velX == 0 && this.velY == 0) {
                    return;
                }
                applyVelocity();
                prepareCollision();
                collideWithMap(true);
                collideWithSprites(GameEngine.player, false, true);
                collideWithSprites(GameEngine.spriteLists[3], true, true);
                collideWithSprites(GameEngine.spriteLists[2], true, true);
                return;
            }
            case 8:
                // A gliding state-8 sprite is moved directly by stepAi, so it skips this move. A
                // hit stops it, restores the position and restarts both timers.
                if ((this.flags & 0x10000000) != 0) {
                    return;
                }
                applyVelocity();
                prepareCollision();
                if (!collideWithMap(false) && !collideWithSprites(GameEngine.spriteLists[3], true, true)) {
                    return;
                }
                this.stateTime = 0;
                this.age = 0;
                this.posX = savedX;
                this.posY = savedY;
                this.velX = 0;
                this.velY = 0;
                this.energy = 0;
                return;
            default:
                break;
        }
        // States without a case here move with no collision test.
        applyVelocity();
    }

    /**
     * Moves the player-style state while an action is active or 0x400 is set. On terrain it tries
     * a quarter-turn slide to one side (an eighth on diagonals) and then the other side; flags
     * 0x40 and 0x80 record which side last worked so that side is tried first. Blocked by a
     * sprite, it tries to step out beside a state 5 or 6 body, or shoves a state-8 sprite aside.
     */
    private void slideOnBlock() {
        applyVelocity();
        prepareCollision();
        boolean hitMap = collideWithMap(false);
        if (!hitMap && !collideWithSprites(GameEngine.spriteLists[3], true, false) && !collideWithSprites(GameEngine.spriteLists[2], true, false)) {
            this.flags &= ~0xC0;
            return;
        }
        this.posX = savedX;
        this.posY = savedY;
        if (hitMap) {
            // Each blocked call also shaves 1 off energy.
            this.energy--;
            if ((this.flags & 0x40) == 0 || (this.flags & 0x80) != 0) {
                this.flags &= ~0xC0;
                int turned;
                if ((this.attrs[1] & 2) == 0) {
                    turned = this.attrs[1] + 12;
                } else {
                    turned = this.attrs[1] + 14;
                }
                int dir = turned % 16;
                // On a diagonal heading, a slide whose new heading has the value-4 bit clear moves
                // along x at the current speed. Other slides move at 5 per vector unit.
                if ((this.attrs[1] & 2) != 0 && (dir & 4) == 0) {
                    this.velX = dirVectors[dir * 2] * (this.energy / 100);
                    this.velY = 0;
                } else {
                    this.velX = dirVectors[dir * 2] * 5;
                    this.velY = dirVectors[dir * 2 + 1] * 5;
                }
                applyVelocity();
                prepareCollision();
                if (!collideWithMap(false) && !collideWithSprites(GameEngine.spriteLists[3], true, false)) {
                    this.flags |= 0xC0;
                    return;
                }
                this.posX = savedX;
                this.posY = savedY;
            }
            if ((this.flags & 0x40) == 0 || (this.flags & 0x80) == 0) {
                this.flags &= ~0xC0;
                int turned;
                if ((this.attrs[1] & 2) != 0) {
                    turned = this.attrs[1] + 2;
                } else {
                    turned = this.attrs[1] + 4;
                }
                int dir = turned % 16;
                if ((this.attrs[1] & 2) != 0 && (dir & 4) == 0) {
                    this.velX = dirVectors[dir * 2] * (this.energy / 100);
                    this.velY = 0;
                } else {
                    this.velX = dirVectors[dir * 2] * 5;
                    this.velY = dirVectors[dir * 2 + 1] * 5;
                }
                applyVelocity();
                prepareCollision();
                if (!collideWithMap(true) && !collideWithSprites(GameEngine.spriteLists[3], true, true)) {
                    this.flags |= 0x40;
                    return;
                }
                this.posX = savedX;
                this.posY = savedY;
            }
            this.energy = 0;
            this.velX = 0;
            this.velY = 0;
            return;
        }
        Sprite other = lastCollider;
        if (other != this) {
            switch (other.attrs[0]) {
                case 5:
                case 6: {
                    // The exit point lies beside the other body's box: past its right edge for
                    // facing 0 and before its left edge for 8, by 2305 units (about 9 px), or past
                    // its bottom for 12 and above its top for 4, by 1921 units. Facings 2 and 14
                    // count as 0, and other diagonals as 8.
                    int left = other.posX - other.stats[2];
                    int top = other.posY - other.stats[3];
                    byte facing = this.attrs[1];
                    if ((this.attrs[1] & 2) != 0) {
                        if (this.attrs[1] != 2 && this.attrs[1] != 14) {
                            facing = 8;
                        } else {
                            facing = 0;
                        }
                    }
                    if ((facing & 4) == 0) {
                        this.targetX = left;
                        this.targetY = this.posY;
                        if (facing == 0) {
                            this.targetX += other.dims[0];
                            this.targetX += 1024;
                            this.targetX += 1281;
                        } else {
                            this.targetX -= 1024;
                            this.targetX -= 1281;
                        }
                    } else {
                        this.targetX = this.posX;
                        this.targetY = top;
                        if (facing == 12) {
                            this.targetY += other.dims[1];
                            this.targetY += 897;
                            this.targetY += 1024;
                        } else {
                            this.targetY -= 897;
                            this.targetY -= 1024;
                        }
                    }
                    boolean blocked = sweepTo(this.targetX, this.targetY);
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    prepareCollision();
                    // The exit must be clear of terrain and blockers along the way, and inside x
                    // 12800..1441536 and y 12800..900864.
                    if (!blocked && !collideWithMap(false) && !collideWithSprites(GameEngine.spriteLists[3], true, false) && this.posX >= 12800
                            && this.posY >= 12800 && this.posX <= 1441536 && this.posY <= 900864) {
                        // The exit is taken only after it stays clear for more than 200 of age.
                        // The first clear call starts the count with 0x40; a later one clears the
                        // action and targets and sets off at 1792 in that facing with 0x100.
                        if ((this.flags & 0x40) == 0) {
                            this.age = 0;
                            this.flags |= 0x40;
                        } else if (this.age > 200) {
                            GameEngine.actionActive = false;
                            GameEngine.attackTarget = null;
                            GameEngine.targetSprite = null;
                            this.attrs[1] = facing;
                            this.energy = 1792;
                            refreshVelocity();
                            this.flags &= ~0x40;
                            this.flags |= 0x100;
                        }
                    } else {
                        // A blocked exit leaves a token speed of 1 and clears 0x100.
                        this.velX = 1;
                        this.velY = 1;
                        this.energy = 1;
                        this.flags &= ~0x100;
                    }
                    this.posX = savedX;
                    this.posY = savedY;
                    render();
                    return;
                }
                case 8: {
                    applyVelocity();
                    // A moving state-8 sprite is shoved sideways. side is the sign of where it
                    // lies across this sprite's heading, and its new direction is this heading ± 3
                    // steps at 5 per vector unit, with 0x40 set and its timer restarted. A still
                    // one is left alone while this sprite keeps moving.
                    if (other.velX == 0 && other.velY == 0) {
                        return;
                    }
                    int side;
                    if (altDirVectors[this.attrs[1] * 2] == 0) {
                        side = (this.posX - other.posX >= 0 ? 1 : -1) * (altDirVectors[this.attrs[1] * 2 + 1] >= 0 ? 1 : -1);
                    } else {
                        side = (this.posY - other.posY >= 0 ? 1 : -1) * -(altDirVectors[this.attrs[1] * 2] >= 0 ? 1 : -1);
                    }
                    int dir = this.attrs[1] + side * 3;
                    if (dir < 0) {
                        dir += 16;
                    } else {
                        dir %= 16;
                    }
                    other.energy = 0;
                    other.velX = dirVectors[dir * 2] * 5;
                    other.velY = dirVectors[dir * 2 + 1] * 5;
                    other.flags |= 0x40;
                    other.stateTime = 0;
                    return;
                }
                default:
                    break;
            }
        }
        // Any other collider stops this sprite.
        this.velX = 0;
        this.velY = 0;
        this.energy = 0;
    }

    public final boolean drawsBefore(Sprite other) {
        // Draw order: knocked sprites (0x400) come first, the rest by smaller y.
        if ((this.flags & 0x400) != 0) {
            return true;
        }
        return this.posY < other.posY;
    }

    /**
     * Fence-ahead test for the on-foot player: a fence (a map part of type 0xFE, which sets flag
     * 0x20000000 and copies its box to savedCoords) within 16 units along the heading rounded
     * down to a cardinal, and free ground just past that box, where the climb of mode 5 ends.
     */
    public final boolean tryStep() {
        // Heading rounded down to a cardinal.
        int heading = this.attrs[1] >> 2 << 2;
        int dx = dirVectors[heading * 2];
        int dy = dirVectors[heading * 2 + 1];
        if (this.attrs[0] != 4 || !sweepTo(this.posX + dx * 16, this.posY + dy * 16)) {
            return false;
        }
        // The flags are kept because prepareCollision and resolveCollisions change them.
        int keptFlags = this.flags;
        int[] box = GameEngine.savedCoords;
        // Half the 10 x 7 swath and one unit past the box.
        this.posX = dx > 0 ? box[2] + 6 << 8 : dx < 0 ? box[0] - 6 << 8 : this.posX;
        this.posY = dy > 0 ? box[3] + 5 << 8 : dy < 0 ? box[1] - 5 << 8 : this.posY;
        prepareCollision();
        // The ground counts as free when resolveCollisions finds no terrain at the landing point.
        boolean free = !EntityLogic.resolveCollisions(this);
        this.posX = savedX;
        this.posY = savedY;
        this.flags = keptFlags;
        return free;
    }

    /**
     * True once the sprite has gone past targetX/targetY along its heading's quarter (heading &
     * ~3: 0–3, 4–7, 8–11, 12–15), unlike atTarget, which rounds heading + 1 first.
     */
    public final boolean isHeadingAhead() {
        switch (this.attrs[1] & ~3) {
            case 0:
                if (this.posX > this.targetX) {
                    return true;
                }
                break;
            case 4:
                if (this.posY < this.targetY) {
                    return true;
                }
                break;
            case 8:
                if (this.posX < this.targetX) {
                    return true;
                }
                break;
            case 12:
                if (this.posY > this.targetY) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Turns the other way from rotateRight, by the amount in multiplier's low two bits: 1 gives
     * -4, 2 gives -2, 3 gives -1 and 0 no turn, wrapping with & 0xF. Stopped sprites turn only
     * with ignoreStall. patrol and hunt pass flags, so the body type picks the step size.
     */
    private void rotateLeft(boolean ignoreStall, int multiplier) {
        if (!ignoreStall && (this.energy == 0)) {
            return;
        }
        switch (multiplier & 3) {
            case 1:
                this.attrs[1] += 12;
                break;
            case 2:
                this.attrs[1] += 14;
                break;
            case 3:
                this.attrs[1] += 15;
                break;
            default:
                break;
        }
        this.attrs[1] &= 0xF;
        this.angle = 256 - this.attrs[1] * 16 << 8;
        refreshVelocity();
        render();
    }

    public final void rotateRight(boolean ignoreStall, int multiplier) {
        // Turns by +4, +2 or +1. Asked to turn a stopped sprite without ignoreStall, it instead
        // resets lastDirection and the player's gear, whichever sprite it is called on.
        if (!ignoreStall && (this.energy == 0)) {
            lastDirection = -1;
            GameEngine.player.attrs[19] = 0;
            return;
        }
        switch (multiplier & 3) {
            case 1:
                this.attrs[1] += 4;
                break;
            case 2:
                this.attrs[1] += 2;
                break;
            case 3:
                this.attrs[1]++;
                break;
            default:
                break;
        }
        this.attrs[1] &= 0xF;
        this.angle = 256 - this.attrs[1] * 16 << 8;
        refreshVelocity();
        render();
    }

    public final void setHeading(int heading) {
        // Velocity is refreshed only while energy is positive, so stopped and reversing sprites
        // keep theirs; the angle and sequence always follow the new heading.
        if (this.attrs[1] == heading) {
            return;
        }
        this.attrs[1] = (byte) heading;
        this.angle = 256 - this.attrs[1] * 16 << 8;
        if (this.energy > 0) {
            refreshVelocity();
        }
        render();
    }

    public final void prepareCollision() {
        // Builds the moving sprite's collision boxes in the shared swath arrays and clears the
        // axis locks 0x40000/0x80000. Three-box bodies get three boxes from computeCorners, states
        // 4 and 8 get one 10×7 px box centred on the position, and everything else gets none, so
        // collideWithSprites finds no contact for them.
        savedAngle = this.angle;
        halfHeight = this.dims[3] / 2;
        this.flags &= ~0xC0000;
        if ((this.flags & 3) == 3) {
            swathCount = 3;
            EntityLogic.computeCorners(this, swathCount, swathX, swathY, swathW, swathH);
            return;
        }
        if (this.attrs[0] != 4 && this.attrs[0] != 8) {
            swathCount = 0;
            halfHeight = 0;
            return;
        }
        swathW[0] = 2560;
        swathH[0] = 1792;
        swathCount = 1;
        swathX[0] = this.posX - swathW[0] / 2;
        swathY[0] = this.posY - swathH[0] / 2;
    }

    /**
     * Tests terrain via EntityLogic.resolveCollisions, responds when asked, and keeps the player's
     * last clear position.
     */
    public final boolean collideWithMap(boolean respond) {
        boolean hit = EntityLogic.resolveCollisions(this);
        // A three-box state-3 body that hits is walked from the home position toward its new one,
        // in steps of about half its smaller box side, and stops at the first sample that
        // collides. For example, with half 8 px and 40 px moved in x, spanX is 5 and 6 steps of
        // 1706 are taken.
        if (hit && this.attrs[0] == 3) {
            int dist = distanceSquared(homeX, homeY);
            int box = this.energy > 0 ? 0 : 2;
            int half = (swathW[box] >> 8 > swathH[box] >> 8 ? swathH[box] >> 8 : swathW[box] >> 8) / 2;
            if (dist > half * half && half > 0) {
                int spanX = Math.abs(this.posX - homeX) / (half << 8);
                int spanY = Math.abs(this.posY - homeY) / (half << 8);
                int steps = (spanX > spanY ? spanX : spanY) + 1;
                int stepX = (this.posX - homeX) / steps;
                int stepY = (this.posY - homeY) / steps;
                this.posX = homeX;
                this.posY = homeY;
                while (!EntityLogic.resolveCollisions(this)) {
                    this.posX += stepX;
                    this.posY += stepY;
                }
            }
        }
        // With respond, the push-out, bounce and spin of resolveMapCollision follow.
        if (hit && respond) {
            resolveMapCollision();
        }
        // For the player, a hit halves velocity and energy and counts homeTimer down. The 61st
        // colliding call in a row snaps the player back home, and a clear call saves home and
        // resets the timer to 60.
        if (this == GameEngine.player) {
            if (hit) {
                this.velX >>= 1;
                this.velY >>= 1;
                this.energy >>= 1;
                if (homeTimer <= 0) {
                    this.posX = homeX;
                    this.posY = homeY;
                    this.angle = homeAngle;
                    homeTimer = 60;
                }
                homeTimer--;
            } else {
                homeX = this.posX;
                homeY = this.posY;
                homeAngle = this.angle;
                homeTimer = 60;
            }
        }
        return hit;
    }

    private void resolveMapCollision() {
        if (this.pushX != 0 || this.pushY != 0) {
            if (this.pushX != 0) {
                this.flags |= 0x40000;
            }
            if (this.pushY != 0) {
                this.flags |= 0x80000;
            }
            // The axis with the smaller push limit, or the only non-zero push, is pushed out. The
            // sprite also slides along the other axis by its limit, and velocity on the pushed
            // axis reverses. A three-box body takes damage (|vel| >> 8) × 500 / speedTable[0][6]
            // from that axis.
            if (this.pushX != 0 && this.pushLimitX <= this.pushLimitY || this.pushY == 0) {
                this.posX += this.pushX << 8;
                this.posY += (this.pushLimitX << 8) * (this.pushY > 0 ? 1 : this.pushY == 0 ? 0 : -1);
                if (swathCount == 3) {
                    takeDamage((Math.abs(this.velX) >> 8) * 100 * 5 / speedTable[0][6]);
                }
                this.velX = -this.velX;
                GameEngine.autoMove = true;
            } else {
                this.posY += this.pushY << 8;
                this.posX += (this.pushLimitY << 8) * (this.pushX > 0 ? 1 : this.pushX == 0 ? 0 : -1);
                if (swathCount == 3) {
                    takeDamage((Math.abs(this.velY) >> 8) * 100 * 5 / speedTable[0][6]);
                }
                this.velY = -this.velY;
                GameEngine.autoMove = true;
            }
        }
        // The angle returns to its pre-move value. spinDir then adds a spin as large as energy,
        // and a fifth of it stays in turnRate.
        this.angle = savedAngle;
        if (this.spinDir != 0) {
            this.turnRate = this.energy * (this.spinDir >= 0 ? 1 : -1);
            this.angle += this.turnRate;
            render();
            this.turnRate /= 5;
        }
        // For three-box bodies, energy becomes the velocity projected onto the heading, then
        // clamped, and fast ones add the hit effect at the swathIndex box.
        if (swathCount == 3) {
            if (this.energy > speedTable[level][2]) {
                GameEngine.addEffect(swathX[this.swathIndex] + swathW[this.swathIndex] / 2, swathY[this.swathIndex] + swathH[this.swathIndex] / 2, 2);
            }
            int alongY = this.velY * GameEngine.cosine(256 - this.attrs[1] * 16);
            int alongX = this.velX * GameEngine.sine(256 - this.attrs[1] * 16);
            if (alongX != -alongY) {
                this.energy = (alongY + alongX >> 8) * 100 >> 8;
            } else {
                this.energy = this.velX >> 1;
            }
            clampEnergy();
        }
        // State 3 drops gears until the gear's speed fits the new energy; reverse becomes neutral.
        if (this.attrs[0] == 3) {
            if (this.attrs[19] > 0) {
                while (this.attrs[19] > 0 && speedTable[level][this.attrs[19]] > this.energy) {
                    this.attrs[19]--;
                }
            } else if (this.attrs[19] < 0) {
                this.attrs[19] = 0;
            }
            GameEngine.dirtyFlags |= 2;
        }
        // The bump flag leads avoidObstacle to a detour on the next decision.
        this.flags |= 0x200000;
        lastCollider = null;
    }

    private void clampEnergy() {
        // Forward energy is capped at top speed and reverse at a third of it, so top speed 2050
        // allows down to -683.
        if (this.energy >= 0) {
            this.energy = this.energy > this.stats[5] ? (int) this.stats[5] : this.energy;
            return;
        }
        this.energy = this.energy > -this.stats[5] / 3 ? this.energy : -this.stats[5] / 3;
    }

    /**
     * Tests this sprite's swath against other, and along its chain with followChain. With respond
     * it exchanges velocity, spin and damage and pushes the pair apart. It returns true for a
     * contact it stops at; in chain mode the result is hitSolid, set by three-box contacts with
     * sprites not in state 1.
     */
    public final boolean collideWithSprites(Sprite other, boolean followChain, boolean respond) {
        if (other == null) {
            return false;
        }
        // A resting three-box body finds no contact here.
        if (swathCount == 3 && this.energy == 0 && this.velX == 0 && this.velY == 0 && this.turnRate == 0) {
            return false;
        }
        boolean hitSolid = false;
        while (other != null) {
            // This sprite and items in state 10 are skipped.
            if (other != this && other.attrs[0] != 10) {
                // Broad phase: each side uses the larger of its hitbox and collision extent, and
                // centres closer than half the sum on both axes go on to the box test.
                int reachX = ((this.dims[2] > this.dims[0] ? this.dims[2] : this.dims[0]) + (other.dims[2] > other.dims[0] ? other.dims[2] : other.dims[0])) / 2;
                int reachY = ((this.dims[2] > this.dims[1] ? this.dims[2] : this.dims[1]) + (other.dims[2] > other.dims[1] ? other.dims[2] : other.dims[1])) / 2;
                if (Math.abs(this.posX - other.posX) <= reachX && Math.abs(this.posY - other.posY) <= reachY) {
                    int boxCount;
                    if ((other.flags & 3) == 3) {
                        boxCount = 3;
                        EntityLogic.computeCorners(other, 3, sideXs, sideYs, sideW, sideH);
                    } else {
                        // A mode-2 rider on this three-box body is skipped, and so are state-1
                        // sprites without flag 8.
                        if ((this.flags & 3) == 3 && other.attrs[6] == 2 && other.target == this
                                || other.attrs[0] == 1 && (other.flags & 8) == 0) {
                            if (followChain) {
                                other = other.next;
                                continue;
                            }
                            other = null;
                            continue;
                        }
                        sideYs[0] = other.posY - other.stats[3];
                        sideH[0] = other.dims[1];
                        sideXs[0] = other.posX - other.stats[2];
                        sideW[0] = other.dims[0];
                        // Sprites in states 8, 4 and 1 collide only with their feet: the bottom
                        // quarter of the hitbox and the middle half of its width.
                        if (other.attrs[0] == 8 || other.attrs[0] == 4 || other.attrs[0] == 1) {
                            sideYs[0] += other.dims[1] * 3 / 4;
                            sideH[0] /= 4;
                            sideXs[0] += other.dims[0] / 4;
                            sideW[0] /= 2;
                        }
                        boxCount = 1;
                    }
                    // Every swath box is tested against every box of the other, and the first
                    // overlap ends both loops by setting s and b to -1.
                    for (int s = swathCount - 1; s >= 0; s--) {
                        int left = swathX[s];
                        int top = swathY[s];
                        int right = left + swathW[s];
                        int bottom = top + swathH[s];
                        for (int b = boxCount - 1; b >= 0; b--) {
                            if (sideXs[b] <= right && sideXs[b] + sideW[b] >= left && sideYs[b] <= bottom && sideYs[b] + sideH[b] >= top) {
                                // A three-box body hitting a state-6 sprite with respond sends it
                                // into mode 12, chasing this body.
                                if (respond && swathCount == 3 && other.attrs[0] == 6) {
                                    other.changeState((byte) 12, this);
                                }
                                lastCollider = other;
                                if (swathCount == 3 && other.attrs[0] != 1) {
                                    hitSolid = true;
                                }
                                // The pickup branch runs when this sprite is in state 3 or 4 and
                                // the other is in state 2. In other pairs, a single swath box
                                // meeting a three-box body marks a bump and returns.
                                if (this.attrs[0] != 4 && this.attrs[0] != 3 || other.attrs[0] != 2) {
                                    if (swathCount == 1 && boxCount == 3) {
                                        this.flags |= 0x200000;
                                        lastCollider = other;
                                        return true;
                                    }
                                } else {
                                    // pickups
                                    if (!GameEngine.canLand && other.attrs[12] != 8 || other.attrs[12] == 8 && GameEngine.defaultAlpha == 0
                                            || other.attrs[12] == 10 && GameEngine.health == 100) {
                                        // Filtered items only move on to the next box. They are
                                        // items of any kind but 8 while GameEngine.canLand is
                                        // false, kind 8 while defaultAlpha is 0, and kind 10 at
                                        // full health 100.
                                        continue;
                                    }
                                    // Kind 4 is not picked up. Kinds 1 to 3 start the fly-in
                                    // below, others apply their amount dims[3] through applyStep,
                                    // and the item is then freed.
                                    if (other.attrs[12] != 4) {
                                        if (other.attrs[12] >= 1 && other.attrs[12] < 4) {
                                            if (GameEngine.nextActorSlot == -1) {
                                                // The item's screen position is the fly-in's start
                                                // point.
                                                GameEngine.pauseTicks = (other.posX >> 8) + GameEngine.cameraX4;
                                                GameEngine.animSpeed = (other.posY >> 8) + GameEngine.cameraY4;
                                                // Kinds 1–3 start a fly-to-HUD animation toward
                                                // screen point (215, 283), only when none is already
                                                // running. The step is a tenth of the distance, at
                                                // least 1, and the amount is clamped to 1..5.
                                                int distX = Math.abs(GameEngine.pauseTicks - 215);
                                                int distY = Math.abs(GameEngine.animSpeed - 283);
                                                GameEngine.cameraZoom = 1 > distX / 10 ? 1 : distX / 10;
                                                GameEngine.fadeStep = 1 > distY / 10 ? 1 : distY / 10;
                                                GameEngine.nextActorSlot = other.attrs[12];
                                                GameEngine.pushCount = other.dims[3] > 1 ? other.dims[3] : 1;
                                                GameEngine.pushCount = GameEngine.pushCount > 5 ? 5 : GameEngine.pushCount;
                                            }
                                        } else {
                                            GameEngine.applyStep(other.attrs[12], other.dims[3]);
                                        }
                                        GameEngine.freeActor(0, other);
                                        return true;
                                    }
                                }
                                // Without respond the contact is reported, except that a three-box
                                // body touching a state-1 sprite still goes through the response.
                                if (!respond && (swathCount != 3 || other.attrs[0] != 1)) {
                                    lastCollider = other;
                                    return true;
                                }
                                // The faster of the two gets the bump flag.
                                if (this.energy >= other.energy) {
                                    this.flags |= 0x200000;
                                } else {
                                    other.flags |= 0x200000;
                                }
                                // Body-on-body physics, used when the other is a three-box body.
                                if (boxCount == 3) {
                                    if (this.energy > speedTable[level][2] || other.energy > speedTable[level][2]) {
                                        GameEngine.addEffect((left + sideXs[b] + sideW[b]) / 2, (top + sideYs[b] + sideH[b]) / 2, 2);
                                    }
                                    // The lever is the offset between the boxes, quartered on an
                                    // axis where this sprite moves away from the contact. spin =
                                    // (velY·leverX + velX·leverY) / half the summed extents; it
                                    // goes to the other body with damage unless an axis lock is
                                    // set, quartered if the other has flag 4.
                                    int leverX = swathX[s] - sideXs[0];
                                    int leverY = sideYs[0] - swathY[s];
                                    if ((sideXs[b] - swathX[s]) * this.velX < 0) {
                                        leverX /= 4;
                                    }
                                    if ((sideYs[b] - swathY[s]) * this.velY < 0) {
                                        leverY /= 4;
                                    }
                                    int span = (other.dims[2] + this.dims[2]) / 2;
                                    int speed = Math.abs(this.velX) + Math.abs(this.velY);
                                    int selfMass = speed + 1;
                                    int spin = (this.velY * leverX + this.velX * leverY) / span;
                                    if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                        other.takeDamage(Math.abs(spin * 5 / speedTable[0][6]));
                                        other.turnRate = spin;
                                        if ((other.flags & 4) != 0) {
                                            other.turnRate /= 4;
                                        }
                                    }
                                    // The weights are speeds >> 16, at least 1. Flag 0x10000
                                    // doubles this sprite's weight, and flag 4 on the other makes
                                    // it heavy. Two slow bodies get weights 1 and 1 and shares
                                    // 100/100; with flag 4 on the other the weights are 1 and 300
                                    // and the shares 30000 and 0, so separate moves only this
                                    // sprite.
                                    int otherMass = Math.abs(other.velX) + Math.abs(other.velY) + 1;
                                    int selfWeight = selfMass >> 8 >> 8;
                                    int otherWeight = otherMass >> 8 >> 8;
                                    if ((this.flags & 0x10000) != 0) {
                                        selfWeight = selfWeight * 4 / 2;
                                    }
                                    if ((other.flags & 4) != 0) {
                                        selfWeight /= 1000;
                                        otherWeight += 300;
                                    }
                                    if (selfWeight == 0) {
                                        selfWeight = 1;
                                    }
                                    if (otherWeight == 0) {
                                        otherWeight = 1;
                                    }
                                    int otherShare = otherWeight * 100 / selfWeight;
                                    int selfShare = selfWeight * 100 / otherWeight;
                                    // On an axis where this sprite moves toward the other, both
                                    // take a shared velocity: the spin part keeps this sprite's
                                    // velocity, and the rest is the share-weighted mix. A locked
                                    // axis zeroes both.
                                    if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                        if ((sideXs[0] - swathX[0]) * this.velX > 0) {
                                            int shared = (this.velX * Math.abs(spin) + (other.velX * otherShare + this.velX * selfShare)
                                                    / (otherShare + selfShare) * (speed + 1 - Math.abs(spin))) / (speed + 1);
                                            other.velX = shared;
                                            this.velX = shared;
                                        }
                                    } else {
                                        this.velX = 0;
                                        other.velX = 0;
                                    }
                                    if ((other.flags & 0x80000) == 0 && (this.flags & 0x80000) == 0) {
                                        if ((sideYs[0] - swathY[0]) * this.velY > 0) {
                                            int shared = (this.velY * Math.abs(spin) + (other.velY * otherShare + this.velY * selfShare)
                                                    / (otherShare + selfShare) * (speed + 1 - Math.abs(spin))) / (speed + 1);
                                            other.velY = shared;
                                            this.velY = shared;
                                        }
                                    } else {
                                        this.velY = 0;
                                        other.velY = 0;
                                    }
                                    // Energies are recomputed as velocity projected onto each
                                    // heading, and three-box bodies take damage from the change,
                                    // scaled by 5 / speedTable[0][6].
                                    int otherOld = other.energy;
                                    other.energy = (other.velY * GameEngine.cosine(256 - other.attrs[1] * 16)
                                            + other.velX * GameEngine.sine(256 - other.attrs[1] * 16) >> 8 >> 8) * 100;
                                    other.clampEnergy();
                                    if ((other.flags & 3) == 3) {
                                        other.takeDamage(Math.abs((other.energy - otherOld) * 5 / speedTable[0][6]));
                                    }
                                    int selfOld = this.energy;
                                    this.energy = (this.velY * GameEngine.cosine(256 - this.attrs[1] * 16)
                                            + this.velX * GameEngine.sine(256 - this.attrs[1] * 16) >> 8 >> 8) * 100;
                                    clampEnergy();
                                    if ((this.flags & 3) == 3) {
                                        takeDamage(Math.abs((this.energy - selfOld) * 5 / speedTable[0][6]));
                                    }
                                    // State 3 reports contacts with flag-0x20 sprites through
                                    // handleKeyPress(12) and drops gears as resolveMapCollision
                                    // does.
                                    if (this.attrs[0] == 3) {
                                        if ((other.flags & 0x20) != 0 && other.attrs[0] != 5) {
                                            GameEngine.dirty = true;
                                            GameEngine.handleKeyPress(12);
                                        }
                                        if (this.attrs[19] > 0) {
                                            while (this.attrs[19] > 0 && speedTable[level][this.attrs[19]] > this.energy) {
                                                this.attrs[19]--;
                                            }
                                        } else if (this.attrs[19] < 0) {
                                            this.attrs[19] = 0;
                                        }
                                        GameEngine.dirtyFlags |= 2;
                                    } else if (other.attrs[0] == 3 && (this.flags & 0x20) != 0 && this.attrs[0] != 5) {
                                        GameEngine.dirty = true;
                                        GameEngine.handleKeyPress(12);
                                    }
                                    // The overlap is measured on both axes. The push uses the
                                    // shallower depth on both axes, each with its own sign, so it
                                    // is diagonal.
                                    int overlapX;
                                    if (sideXs[b] >= left) {
                                        overlapX = -(sideXs[b] - right);
                                    } else {
                                        overlapX = -(sideXs[b] + sideW[b] - left);
                                    }
                                    int overlapY;
                                    if (sideYs[b] >= top) {
                                        overlapY = -(sideYs[b] - bottom);
                                    } else {
                                        overlapY = -(sideYs[b] + sideH[b] - top);
                                    }
                                    int depthX = Math.abs(overlapX);
                                    int depthY = Math.abs(overlapY);
                                    if (depthX <= depthY) {
                                        separate(other, overlapX, depthX * (overlapY >= 0 ? 1 : -1), otherShare, selfShare);
                                    } else {
                                        separate(other, depthY * (overlapX >= 0 ? 1 : -1), overlapY, otherShare, selfShare);
                                    }
                                    if (!followChain) {
                                        return true;
                                    }
                                } else if (swathCount == 3 && (other.attrs[0] == 8 || other.attrs[0] == 4)) {
                                    if ((other.flags & 0x40000400) == 0 && ((other.flags & 0x100) == 0 || other.attrs[0] == 8)) {
                                        other.interact(11, this);
                                    }
                                    if (!followChain) {
                                        return hitSolid;
                                    }
                                }
                                s = -1;
                                b = -1;
                            }
                        }
                    }
                }
                if (followChain) {
                    other = other.next;
                    continue;
                }
                other = null;
                continue;
            }
            if (!followChain) {
                return false;
            }
            other = other.next;
        }
        return hitSolid;
    }

    public static boolean overlapsSwath(int[] rect) {
        // rect is [left, top, right, bottom] in pixels, shifted to fixed point, and touching edges
        // count as overlap.
        for (int i = 0; i < swathCount; i++) {
            if (rect[0] << 8 <= swathX[i] + swathW[i] && rect[2] << 8 >= swathX[i] && rect[1] << 8 <= swathY[i] + swathH[i]
                    && rect[3] << 8 >= swathY[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean overlapsSwath(int left, int top, int right, int bottom) {
        for (int i = 0; i < swathCount; i++) {
            if (left << 8 <= swathX[i] + swathW[i] && right << 8 >= swathX[i] && top << 8 <= swathY[i] + swathH[i] && bottom << 8 >= swathY[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean rectsOverlap(int[] a, int[] b) {
        // Inclusive test on [left, top, right, bottom], so touching rectangles count.
        if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]) {
            return true;
        }
        return false;
    }

    public static boolean rectsOverlap(int[] a, int left, int top, int right, int bottom) {
        if (a[0] <= right && a[2] >= left && a[1] <= bottom && a[3] >= top) {
            return true;
        }
        return false;
    }

    public final boolean overlaps(Sprite other) {
        // Strict test on the two hitboxes: boxes that only touch do not overlap, unlike
        // rectsOverlap.
        int left = this.posX - this.stats[2];
        int top = this.posY - this.stats[3];
        int right = left + this.dims[0];
        int bottom = top + this.dims[1];
        int otherLeft = other.posX - other.stats[2];
        int otherTop = other.posY - other.stats[3];
        int otherRight = otherLeft + other.dims[0];
        int otherBottom = otherTop + other.dims[1];
        if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
            return true;
        }
        return false;
    }

    /**
     * Strict test of this hitbox against a fixed-point rectangle, as used by tick's item check and
     * atTarget.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        int selfLeft = this.posX - this.stats[2];
        int selfTop = this.posY - this.stats[3];
        int selfRight = selfLeft + this.dims[0];
        int selfBottom = selfTop + this.dims[1];
        if (selfLeft < right && selfRight > left && selfTop < bottom && selfBottom > top) {
            return true;
        }
        return false;
    }

    // Pushes two overlapping sprites apart, weighted by their shares; locked axes move only the other one
    private void separate(Sprite other, int dx, int dy, int otherShare, int selfShare) {
        // An axis locked on the other body moves only this sprite back by the full push and passes
        // the lock to it; a Y lock ends the call there.
        if ((other.flags & 0xC0000) != 0) {
            if ((other.flags & 0x40000) != 0) {
                this.posX -= dx;
                this.flags |= 0x40000;
            }
            if ((other.flags & 0x80000) != 0) {
                this.posY -= dy;
                this.flags |= 0x80000;
                return;
            }
        } else if ((this.flags & 0xC0000) != 0) {
            // An axis locked on this sprite moves only the other body, by the full push.
            if ((this.flags & 0x40000) != 0) {
                other.posX += dx;
            }
            if ((this.flags & 0x80000) != 0) {
                other.posY += dy;
                return;
            }
        } else {
            // Unlocked, the push is split by share. Example: dx 1000 with shares 33/300 moves
            // other +900 and this −99.
            other.posX += dx * selfShare / (otherShare + selfShare);
            other.posY += dy * selfShare / (otherShare + selfShare);
            this.posX -= dx * otherShare / (otherShare + selfShare);
            this.posY -= dy * otherShare / (otherShare + selfShare);
        }
    }
}
