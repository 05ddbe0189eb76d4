/*
 * Builds level content from byte scripts and places units on the map. runScript walks one script
 * as a stream of opcodes. Each command spawns actors through obtainSprite or createUnit, changes
 * the flags or state of actors it finds by group id, or sets shared static HUD, camera, dialog and
 * mission fields. createUnit places a unit on a cell in one of two ways: in a line-abreast
 * formation while blockInput is set, or otherwise by sliding it toward a tile anchor until no unit
 * in list 3 overlaps it. startConvoy picks a facing from a route's end points, resets the route
 * state, sets blockInput and spawns three units before starting the mission; eventCounter hands
 * out the group ids that findUnit and the script commands later match.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so spawned actors, script commands and the camera all share one set of
 * level state.
 */
public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static Random random;
    private static int[] scratchValues;
    static int tickCount;

    private static int[] dirX = {2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12,  11,  0, 0};
    private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0,-5,-9,-17,-21,-17, -16,-18,-10};
    private static int[] arcStartX = {
        -36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38
    };
    private static int[] arcStartY = {
        39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37
    };
    private static byte[] tileCosts = {
         1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90
    };
    private static Player music;

    private static String versionString = "x.x.x";
    private static Rect currentScreen = null;

    private static int touchY;
    private static int touchX;

    private static SpriteSheet bgSprite;

    /**
     * Entries are picked by spawnData values and by script bytes, so those indexes must stay
     * between 0 and 30.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];

    static int stateValue;
    static int modeValue;
    static int levelValue;

    private static Image backImage;
    private static Image frontImage;
    private static Image overlayImage;

    private static String statusText;

    /**
     * Level grid cells.
     */
    static int[][] cells;

    static short[][] layerNine;
    /**
     * Opcode 1 treats a row's length divided by 5 as the number of cells it can pick from.
     */
    static short[][] collisionMap;
    /**
     * Read at (cell << 2) + 3, so each cell owns four shorts; -1 in that slot means no preset
     * direction.
     */
    private static short[][] frameTable;

    /**
     * A route row holds start cell, start zone, end cell and end zone at indexes 0 to 3, as
     * startConvoy reads them.
     */
    static byte[][] animData;

    static Actor player;
    static byte difficulty;
    /**
     * Indexed by difficulty; opcode 17 writes the current entry and copies it to the player.
     */
    static byte[] animData2;
    static int defaultAlpha;

    private static int bonusTimer;

    private static byte controlMode;

    private static int cameraTileX;
    private static int[] levelThresholds;
    private static int dialogDelay;
    /**
     * Opcode 14 sets bit 0x10 here after it changes defaultAlpha and bonusTimer.
     */
    public static int dirtyFlags;

    /**
     * One opcode stream per index; runScript(i) executes row i.
     */
    private static byte[][] backgroundBytes;
    static int missionTimer;
    private static boolean convoyActive;
    static int missionMode;
    static boolean isTransition;
    static boolean blockInput;
    static boolean aiOnly;

    private static int currentRoute;
    private static byte routeStep;
    private static byte routeMarker;
    static Actor[] actorList;
    private static int convoyTimer;
    static Actor focusUnit;
    static Actor cameraTarget;

    /**
     * Next group id to assign. startConvoy resets it to 0, and during a convoy it is also the
     * formation slot of the unit being placed.
     */
    private static int eventCounter;
    private static String pendingText;
    private static int messageTimer3;
    static int bonusId;
    static int aimIndex;
    private static byte[] currentStates;
    private static Actor bossUnit;
    static Actor followSprite;

    private static boolean hitFound;
    private static int[] animDelays;
    /**
     * Heads of singly linked actor lists, one per list index, walked through next; script commands
     * search lists 0 to 4.
     */
    static Actor[] spriteLists;
    private static int hudTimer;
    public static int hudState;
    private static int historyPos;
    private static int dialogStyle;

    /**
     * Three shorts per unit type; the first, at type * 3, picks the sprite sheet.
     */
    private static short[] spawnData;

    /**
     * Pool of indexes that opcode 1 picks from at random to choose a zone.
     */
    private static byte[] byteG;

    /**
     * Only the low five bits of an entry are used, as a map index.
     */
    static byte[] animMap;

    /**
     * Whole-pixel offsets; opcode 1 shifts them left by 8 to match the scaled coordinates from
     * Actor.tileX and Actor.tileY.
     */
    static int[] tileOffsetX;

    static int[] tileOffsetY;

    /**
     * Spawns a list-3 unit of type i (row i * 3 of spawnData) at cell i2 of zone i3, facing i4,
     * where i4 is a multiple of 4. i5 goes to stateBytes[8] and to triggerEx, and i6 goes to
     * stateBytes[6]. The new unit always takes the current eventCounter as its group id, and
     * eventCounter is then incremented.
     */
    private static Actor createUnit(int i, int i2, int i3, int i4, int i5, int i6) {
        short unitType = spawnData[i * 3];
        Actor act = obtainSprite(3);
        act.triggerEx(
                (byte) 6, -1, -1,
                sprites[unitType], -1,
                (byte) 1, 0x803, 0x92e, 0x1f4, 0x46, i5);
        // Unit type 0 always gets flag 0x20; opcode 0 does the same for script-placed units.
        if (i == 0) {
            act.flags |= 0x20;
        }
        act.stateBytes[6] = (byte) i6;
        int tileFlags = -1;
        // Reduces the facing to a quarter index and flips it to the opposite quarter: i4 = 4 gives
        // baseDir 1 and dir 3, and i4 = 8 gives 2 and 0.
        int baseDir = i4 >> 2;
        int dir = baseDir ^ 2;
        // A negative cell or zone leaves tileFlags at -1, so the anchor slide below never runs for
        // snapped units.
        if (i3 >= 0 && i2 >= 0) {
            // Cells are stored seven ints per cell; slot 2 carries two direction bits for each
            // quarter.
            tileFlags = cells[i3][i2 * 7 + 2];
            act.setDirection(i4);
            act.updatePosition(i3, i2, dir);
        } else {
            act.setDirection(i4);
            act.snapToTile(i3, i2);
        }
        act.updateSprite();
        // stateBytes[1] is the facing index after placement; it is mirrored into slot 17 and
        // drives the angle.
        act.stateBytes[17] = act.stateBytes[1];
        act.chooseFacing(i3, i2, dir);
        // Subtraction binds tighter than the shift, so the result is (256 - facing * 16) << 8; for
        // facing 4 that is 192 << 8 = 49152.
        act.angle = 256 - (act.stateBytes[1] << 4) << 8;

        if (blockInput) {
            // Units are lined up one behind another along their facing
            int minScale = act.envelopeState[0] > act.envelopeState[1] ? act.envelopeState[1] : act.envelopeState[0];
            int maxScale = act.envelopeState[0] > act.envelopeState[1] ? act.envelopeState[0] : act.envelopeState[1];
            // Spacing along the facing is eight fifths of the larger value; for a larger value of
            // 20 it is 32.
            int offset = (maxScale << 3) / 5;
            // Reduces the facing's ampTable components to -1, 0 or 1, so the formation follows the
            // facing's signs only.
            int stepX = (Actor.ampTable[(act.stateBytes[1] << 1)] > 0 ? 1 : (Actor.ampTable[(act.stateBytes[1] << 1)] == 0 ? 0 : -1));
            int stepY = (Actor.ampTable[(act.stateBytes[1] << 1) + 1] > 0 ? 1 : (Actor.ampTable[(act.stateBytes[1] << 1) + 1] == 0 ? 0 : -1));
            // Slot k moves k spacings along the facing; slot 2 with stepX 1 and spacing 32 moves
            // 64 in x.
            act.posX += stepX * eventCounter * offset;
            act.posY += stepY * eventCounter * offset;
            // Odd slots are also pushed by 1.5 times the smaller value, using the swapped step
            // components, so the slots stagger.
            if ((eventCounter & 1) != 0) {
                act.posX += (stepY * (minScale * 3)) / 2;
                act.posY += (stepX * (minScale * 3)) / 2;
            }

            // Both stats shift by a tenth per slot from slot 1: with stats[4] at 100, slot 0 gets
            // 110, slot 1 keeps 100 and slot 2 gets 90, using integer division.
            act.stats[4] += (1 - eventCounter) * (act.stats[4] / 10);
            act.stats[5] -= (eventCounter - 1) * (act.stats[5] / 10);

            // actorList needs a slot for every eventCounter value reached while blockInput is set;
            // startConvoy fills slots 0 to 2.
            actorList[eventCounter] = act;
        } else {
            // Only the upper bit of the two-bit field for the flipped quarter dir allows the
            // anchor slide.
            if (tileFlags != -1 && (tileFlags & (2 << (dir << 1))) != 0) {
                byte baseX;
                short baseY;
                int scaledDiffX;
                int scaledDiffY;
                int step;
                int moved;
                // The anchor is packed as a short whose high byte is x and low byte is y; a high
                // byte that reads negative means no anchor.
                short spriteS = Actor.readFrameShort(i3, i2, dir);
                baseX = (byte) (spriteS >>> 8);
                baseY = (short) (spriteS & 0xff);
                if (baseY >= 0 && baseX >= 0) {
                    scaledDiffX = Actor.computeX(baseX, baseY, dir, 0) - act.posX;
                    scaledDiffY = Actor.computeY(baseX, baseY, dir, 0) - act.posY;
                    step = 0;
                } else {
                    // With no anchor, step starts at 5 and the deltas are zero, so the loop makes
                    // one overlap check without moving.
                    scaledDiffX = 0;
                    scaledDiffY = 0;
                    step = 5;
                }
                // Slide towards the tile anchor until no other unit overlaps
                do {
                    // Moves add up across passes: with a delta of 50, the passes add 0, 10, 20,
                    // 30, 40 and 50. The loop stops at the first pass with no overlap or after the
                    // pass with step 5.
                    act.posX += ((scaledDiffX * step) / 5);
                    act.posY += ((scaledDiffY * step) / 5);
                    moved = 0;
                    // Only units in list 3 are tested for overlap.
                    for (Actor a = spriteLists[3]; a != null; a = a.next) {
                        if (a == act) continue;
                        if (a.overlaps(act)) {
                            moved = 1;
                            break;
                        }
                    }
                    step++;
                } while (step <= 5 && moved != 0);
            }
        }

        act.stateBytes[8] = (byte) i5;
        act.stateBytes[16] = (byte) i;
        clearSprites(act, true, false);
        // The group id is the value before the increment, so convoy units get ids 0, 1 and 2,
        // matching their actorList slots.
        act.groupId = eventCounter;
        eventCounter++;
        return act;
    }

    /**
     * Starts the convoy on route routeIndex (a row of animData); the unit facing comes from the
     * route's start and end cell centres.
     */
    private static void startConvoy(int routeIndex, int option) {
        eventCounter = 0;
        convoyActive = true;
        byte startCell = animData[routeIndex][0];
        byte startZone = animData[routeIndex][1];
        byte endCell = animData[routeIndex][2];
        byte endZone = animData[routeIndex][3];
        // Actor.cellCenterX and cellCenterY take the zone first and the cell second.
        int startX = Actor.cellCenterX(startZone, startCell);
        int startY = Actor.cellCenterY(startZone, startCell);
        int endX = Actor.cellCenterX(endZone, endCell);
        int endY = Actor.cellCenterY(endZone, endCell);
        int dx = endX - startX;
        int dy;
        int dir;
        // Face along the dominant axis of the route
        if (((dy = endY - startY) > 0 ? dy : -dy) > (dx > 0 ? dx : -dx)) {
            // Example: dx = 30 and dy = -50 makes the vertical axis dominant with dy negative, so
            // dir is 4. Equal magnitudes fall through to the horizontal branch.
            if (dy > 0) {
                dir = 12;
            } else {
                dir = 4;
            }
        } else if (dx > 0) {
            dir = 0;
        } else {
            dir = 8;
        }
        currentRoute = routeIndex;
        routeStep = 0;
        routeMarker = -1;
        // Route units, the spawn queue and the camera lock are reset before blockInput is set, so
        // the three spawns below use the formation branch of createUnit.
        resetRouteUnits();
        resetSpawnQueue();
        setCameraLock(false);
        blockInput = true;
        // Three units of type 4 are spawned with stateBytes[6] 14 and the route index as i5; each
        // gets its slot number as its sprite variant.
        for (int k = 0; k < 3; k++) {
            Actor unit;
            if ((unit = createUnit(4, startCell, startZone, dir, routeIndex, 14)) != null) {
                unit.stateBytes[12] = (byte) k;
                unit.sprite.transformMap.setVariant(unit.stateBytes[12]);
            }
        }
        convoyTimer = 4000;
        routeMarker = -1;
        refreshCamera(false);
        // An existing non-negative mission timer is kept; only a negative one is raised to 1001.
        if (missionTimer < 0) {
            missionTimer = 1001;
        }
        missionMode = 17;
        startMission();
    }

    /**
     * Runs a level script: each command is an opcode byte followed by its arguments.
     */
    private static void runScript(int i) {
        // lastActor carries over between commands; opcode 0x21 reads it, and so does the group-id
        // tagging after the switch.
        byte[] src = backgroundBytes[i];
        Actor lastActor = null;
        // Each command sets step to the bytes it uses, the opcode included, so pos lands on the
        // next opcode.
        int step = 0;

        // Commands that end with continue skip the tagging at the bottom of the loop; only opcodes
        // 0, 1, 3 to 5 and 6 reach it.
        for (int pos = 0; pos < src.length; pos += step) {
            switch (src[pos]) {
                // Seven bytes: unit type, cell, zone, direction, stateBytes[8] value and a preset
                // selector. The position is the cell's scaled corner reduced to pixels plus half
                // of getCellFlagA and getCellFlagB.
                case 0: {
                    int px = (toPixelX(src[pos + 3], src[pos + 2]) >> 8) + (getCellFlagA(src[pos + 3], src[pos + 2]) / 2);
                    int py = (toPixelY(src[pos + 3], src[pos + 2]) >> 8) + (getCellFlagB(src[pos + 3], src[pos + 2]) / 2);
                    Actor act = obtainSprite(3);
                    int unitType = src[pos + 1];
                    short s = spawnData[unitType * 3];
                    act.triggerEx((byte) 5, px, py, sprites[s], -1, (byte) 1, 0x803, 0xcec, 0x1f4, 0x46, -1);
                    act.setDirection(src[pos + 4]);
                    if (src[pos + 1] == 0) {
                        act.flags |= 0x20;
                    }
                    act.stateBytes[8] = src[pos + 5];
                    // The preset selector gives 1: flag 0x4; 2: flag 0x4000 and both stats at 35;
                    // 3: both stats at 400 and flag 0x10000; 4: flag 0x8000; 5: both stats at
                    // 32000 and flags 0x4, 0x40000 and 0x80000; 6: flag 0x800000. Any other value
                    // adds nothing.
                    if (src[pos + 6] == 1) {
                        act.flags |= 0x4;
                    } else if (src[pos + 6] == 2) {
                        act.flags |= 0x4000;
                        act.stats[1] = 0x23;
                        act.stats[0] = act.stats[1];
                    } else if (src[pos + 6] == 3) {
                        act.stats[1] = 0x190;
                        act.stats[0] = act.stats[1];
                        act.flags |= 0x10000;
                    } else if (src[pos + 6] == 4) {
                        act.flags |= 0x8000;
                    } else if (src[pos + 6] == 5) {
                        act.stats[1] = 0x7d00;
                        act.stats[0] = act.stats[1];
                        act.flags |= 0x4;
                        act.flags |= 0x40000;
                        act.flags |= 0x80000;
                    } else if (src[pos + 6] == 6) {
                        act.flags |= 0x800000;
                    }
                    act.stateBytes[16] = src[pos + 1];
                    // Every unit placed by opcode 0 is marked with flag 0x100000.
                    act.flags |= 0x100000;
                    clearSprites(act, true, false);
                    lastActor = act;
                    step = 7;
                    break;
                }
                // One byte. Spawns a list-2 actor on a random cell of a random zone from byteG,
                // and in some cases also a linked unit.
                case 1: {
                    int vx, vy;
                    byte r = byteG[randomRange(0, byteG.length - 1)];
                    int mapIndex = animMap[r] & 0x1f;
                    int shot = randomRange(0, 100);
                    if (cells[mapIndex] == null) {
                        shot = 0;
                    }
                    int cellN = randomRange(0, collisionMap[mapIndex].length / 5);
                    // The offsets are shifted by 8 to match the scaled tile coordinates; the actor
                    // is given pixels through >> 8.
                    int mapX = tileOffsetX[r] << 8;
                    int mapY = tileOffsetY[r] << 8;
                    vx = Actor.tileX(mapIndex, cellN) + mapX;
                    vy = Actor.tileY(mapIndex, cellN) + mapY;

                    lastActor = obtainSprite(2);
                    int enemyDelay = 8;
                    // An odd roll switches the fifth triggerEx argument from 8 to 9.
                    if ((shot & 1) == 1) {
                        enemyDelay = 9;
                    }
                    lastActor.triggerEx((byte) 8, vx >> 8, vy >> 8, sprites[6], enemyDelay, (byte) 1, 0x802, animDelays[0], 85, 35, -1);
                    lastActor.placeOnTile(mapIndex, cellN);
                    // randomRange(0, 4) << 2 keeps the facing a multiple of 4.
                    lastActor.setDirection(randomRange(0, 4) << 2);
                    lastActor.stateBytes[3] = 1;
                    lastActor.stateBytes[8] = lastActor.stateBytes[3];
                    lastActor.setState((byte) 0, player);

                    // Below 50 the actor also gets a random unit of type 1 to 8, sent to it
                    // through message 1, and becomes cameraTarget.
                    if (shot < 50) {
                        int spawnUnit = randomRange(1, 8);
                        int e = randomRange(0, cells[mapIndex].length / 7);
                        int r2 = cells[mapIndex][e * 7 + 2];
                        int baseDir;
                        // Picks the first quarter whose two-bit field is non-zero and turns it
                        // into a facing: r2 = 0x30 matches at quarter 2 and gives 8. With no match
                        // the loop ends at 4.
                        for (baseDir = 0; baseDir < 4; baseDir++) {
                            if ((r2 & (3 << (baseDir << 1))) != 0) {
                                baseDir <<= 2;
                                break;
                            }
                        }

                        lastActor.handleMessage(1, createUnit(spawnUnit, e, r, baseDir, -1, 0));
                        cameraTarget = lastActor;
                    }

                    step = 1;

                    break;
                }
                // Seven bytes passed straight to createUnit, which assigns the group id itself;
                // continue then skips the tagging below.
                case 2: {
                    int spawnIndex = src[pos + 1];
                    int cellIndex = src[pos + 2];
                    int mapIndex = src[pos + 3];
                    int dir = src[pos + 4];
                    int arg5 = src[pos + 5];
                    int arg6 = src[pos + 6];
                    createUnit(spawnIndex, cellIndex, mapIndex, dir, arg5, arg6);
                    step = 7;
                    continue;
                }
                // Eight bytes: sheet, fifth triggerEx argument, cell, zone, stateBytes[3], initial
                // state and last triggerEx argument. Opcodes 4 and 5 add bit 0x1000 to the flag
                // word passed to triggerEx.
                case 3:
                case 4:
                case 5: {
                    int px = (toPixelX(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagA(src[pos + 4], src[pos + 3]) / 2;
                    int py = (toPixelY(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagB(src[pos + 4], src[pos + 3]) / 2;
                    byte zone = src[pos + 4];
                    byte cell = src[pos + 3];
                    // The preset facing comes from frameTable; -1 keeps the direction triggerEx
                    // gave.
                    short dstPos0 = frameTable[animMap[zone] & 0x1f][(cell << 2) + 3];
                    lastActor = obtainSprite(2);

                    if (src[pos] == 3) {
                        lastActor.triggerEx((byte) 8, px, py, sprites[src[pos + 1]], src[pos + 2], (byte) 1, 0x802, animDelays[0], 85, 35,
                                src[pos + 7]);
                    } else {
                        lastActor.triggerEx((byte) 8, px, py, sprites[src[pos + 1]], src[pos + 2], (byte) 1, 0x1802, animDelays[0], 85, 35,
                                src[pos + 7]);
                    }
                    if (src[pos + 1] == 7) {
                        lastActor.flags |= 0x80000000;
                    }
                    // Opcode 5 adds flag 0x20000 and a random stats[6] from 300 to 500.
                    if (src[pos] == 5) {
                        lastActor.flags |= 0x20000;
                        lastActor.stats[6] = (short) randomRange(0x12c, 0x1f4);
                    }
                    if (dstPos0 != -1) {
                        lastActor.setDirection(dstPos0 << 2);
                    }
                    lastActor.stateBytes[3] = src[pos + 5];
                    // The offset range always comes from sheet 6, whatever sheet this actor uses.
                    lastActor.setAnimOffset(randomRange(1, sprites[6].paletteCount >> 1));
                    if (lastActor.stateBytes[2] >= 0) {
                        lastActor.advanceFrame();
                    }

                    if (lastActor.stateBytes[3] > 0) {
                        lastActor.stateBytes[8] = lastActor.stateBytes[3];
                    } else {
                        lastActor.stateBytes[8] = -1;
                    }

                    lastActor.setState(src[pos + 6], player);

                    // State 3 clears flag 0x800, so the tagging after the switch gives this actor
                    // no group id. stats[5] becomes 1792 unless aiOnly is set.
                    if (src[pos + 6] == 3) {
                        lastActor.flags = lastActor.flags & ~0x800;
                        if (!aiOnly) {
                            lastActor.stats[5] = 0x700;
                        }
                    }

                    step = 8;

                    break;
                }

                // Six bytes: sheet, stateBytes[12] value, cell, zone and envelopeState[3] value;
                // the actor goes to list 0.
                case 6: {
                    int px = (toPixelX(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagA(src[pos + 4], src[pos + 3]) / 2;
                    int py = (toPixelY(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagB(src[pos + 4], src[pos + 3]) / 2;

                    lastActor = obtainSprite(0);
                    lastActor.trigger((byte) 2, px, py, sprites[src[pos + 1]], 0, (byte) 0, 0x800);
                    lastActor.envelopeState[3] = src[pos + 5];
                    lastActor.stateBytes[12] = src[pos + 2];
                    lastActor.updateSprite();

                    step = 6;

                    break;
                }
                // Three bytes: searches list 2 and then list 3 for a tagged actor with the given
                // group id and makes it focusUnit. If none is found, focusUnit is left as it was.
                case 7: {
                    for (lastActor = spriteLists[2]; lastActor != null; lastActor = lastActor.next) {
                        if ((lastActor.flags & 0x800) != 0 && lastActor.groupId == src[pos + 1]) {
                            focusUnit = lastActor;
                            break;
                        }
                    }
                    if (lastActor == null) {
                        for (lastActor = spriteLists[3]; lastActor != null; lastActor = lastActor.next) {
                            if ((lastActor.flags & 0x800) != 0 && lastActor.groupId == src[pos + 1]) {
                                focusUnit = lastActor;
                                break;
                            }
                        }
                    }
                    if (lastActor != null) {
                        lastActor.stateBytes[2] = src[pos + 2];
                        // An actor in state 5 moves to state 6 with stateBytes[17] cleared to -1.
                        if (lastActor.stateBytes[0] == 5) {
                            lastActor.stateBytes[17] = -1;
                            lastActor.stateBytes[0] = 6;
                        }
                        lastActor.stateBytes[18] = 0;
                        lastActor.health2 = 0;
                        lastActor.cooldown = lastActor.stateBytes[2];
                    }
                    step = 3;
                    continue;
                }

                // Matches the first actor with the group id in lists 0 to 4; flag 0x800 is not
                // required. 0x1c keeps only the lowest two flag bits, 9 sets or clears 0x1000, and
                // 8 sets or clears 0x1800, depending on the second byte.
                case 8:
                case 9:
                case 0x1c: {
                    boolean found = false;
                    for (int list = 0; list < 5 && !found; list++) {
                        lastActor = spriteLists[list];
                        while (lastActor != null) {
                            if (lastActor.groupId == src[pos + 1]) {
                                if (src[pos] == 0x1c) {
                                    lastActor.flags &= 0x3;
                                } else if (src[pos] == 9) {
                                    if (src[pos + 2] == 0) {
                                        lastActor.flags = lastActor.flags & ~0x1000;
                                    } else {
                                        lastActor.flags = lastActor.flags | 0x1000;
                                    }
                                } else {
                                    if (src[pos + 2] == 0) {
                                        lastActor.flags = lastActor.flags & ~0x1800;
                                    } else {
                                        lastActor.flags = lastActor.flags | 0x1800;
                                    }
                                }
                                found = true;
                                break;
                            } else {
                                lastActor = lastActor.next;
                            }
                        }
                    }

                    // 0x1c has no second argument, so it uses two bytes; 8 and 9 use three.
                    step = (src[pos] == 28) ? 2 : 3;

                    continue;
                }
                case 10: {
                    hudTimer = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 11: {
                    hudState = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 12: {
                    historyPos = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 13: {
                    bonusId = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 14: {
                    defaultAlpha = src[pos + 1];
                    if (defaultAlpha > 0) {
                        // Example: defaultAlpha 2 with levelThresholds[1] at 300 gives bonusTimer
                        // 350; zero or negative values clear the timer.
                        bonusTimer = levelThresholds[defaultAlpha - 1] + 50;
                    } else {
                        bonusTimer = 0;
                    }
                    dirtyFlags |= 0x10;
                    step = 2;
                    continue;
                }

                case 15: {
                    // Only the value 1 sets the flag; any other byte clears it.
                    hitFound = (src[pos + 1] == 1);
                    step = 2;
                    continue;
                }
                case 16: {
                    dialogStyle = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 17: {
                    animData2[difficulty] = src[pos + 1];
                    player.stateBytes[13] = animData2[difficulty];
                    step = 2;
                    continue;
                }
                case 18: {
                    // Three bytes: the list-2 unit with the id in the first argument is sent
                    // message 1 with the list-3 unit tagged by the second.
                    Actor targetAct = findUnit(3, -1, src[pos + 2]);
                    lastActor = findUnit(2, -1, src[pos + 1]);
                    lastActor.handleMessage(1, targetAct);
                    step = 3;
                    continue;
                }
                case 19: {
                    // The first argument is used both as the list to search and as the list to
                    // release from.
                    int unitType = src[pos + 1];
                    lastActor = findUnit(unitType, -1, src[pos + 2]);
                    if (lastActor != null) {
                        releaseSprite(unitType, lastActor);
                    }
                    step = 3;
                    continue;
                }
                case 20: {
                    // Repeats are ignored while a follower exists. Otherwise a new Actor takes
                    // over the transform map and stateBytes[13] of the tagged list-2 unit, and
                    // that unit is released.
                    if (followSprite == null) {
                        lastActor = findUnit(2, -1, src[pos + 1]);
                        followSprite = new Actor();
                        followSprite.sprite.transformMap = lastActor.sprite.transformMap;
                        followSprite.stateBytes[0] = 8;
                        followSprite.stateBytes[13] = lastActor.stateBytes[13];
                        followSprite.flags = 0x2;
                        followSprite.stats[0] = 0x23;
                        releaseSprite(2, lastActor);
                    }
                    step = 2;
                    continue;
                }
                case 21: {
                    followSprite = null;
                    step = 1;
                    continue;
                }
                case 22: {
                    bossUnit = null;
                    step = 1;
                    continue;
                }
                case 23: {
                    controlMode = (byte) src[pos + 1];
                    step = 2;
                    continue;
                }

                case 24:
                case 25:
                case 26: {
                    // Moves an actor (or the camera) to the centre of the given cell
                    int px = toPixelX(src[pos + 2], src[pos + 1]) + (getCellFlagA(src[pos + 2], src[pos + 1]) / 2 << 8);
                    int py = toPixelY(src[pos + 2], src[pos + 1]) + (getCellFlagB(src[pos + 2], src[pos + 1]) / 2 << 8);

                    if (src[pos] == 26) {
                        setCamera(px, py);
                        continue;
                    }

                    // Opcode 24 moves the player (three bytes). Opcode 25 moves the unit tagged by
                    // the fourth byte in the list given by the third (five bytes).
                    lastActor = player;
                    if (src[pos] == 25) {
                        lastActor = findUnit(src[pos + 3], -1, src[pos + 4]);
                        step = 5;
                    } else {
                        step = 3;
                    }

                    // setSprite(0) and updateVelocityFromSpeed run before the new position is
                    // written.
                    lastActor.setSprite(0);
                    lastActor.updateVelocityFromSpeed();
                    lastActor.posX = px;
                    lastActor.posY = py;
                    continue;
                }
                // Four bytes: list-2 id, list-3 id and aimIndex. A -1 in either id sends message 2
                // with no target to the player.
                case 27: {
                    aimIndex = src[pos + 3];
                    if (src[pos + 2] == -1 || src[pos + 1] == -1) {
                        player.handleMessage(2, null);
                        step = 4;
                        continue;
                    }
                    Actor targetUnit = findUnit(3, -1, src[pos + 2]);
                    lastActor = findUnit(2, -1, src[pos + 1]);
                    // stats[0] is restored to stats[1] before the list-2 unit is sent message 2
                    // with the list-3 unit as its target.
                    lastActor.stats[0] = lastActor.stats[1];
                    targetUnit.setSprite(0);
                    if (lastActor == null) {
                        targetUnit.handleMessage(2, null);
                    } else {
                        lastActor.handleMessage(2, targetUnit);
                    }
                    step = 4;
                    continue;
                }

                // Releases every untagged actor (group id -1) in lists 0 to 3 except the player.
                // With argument 1, actors in state 10 are kept.
                case 29: {
                    int id2 = src[pos + 1];
                    for (int listIndex = 0; listIndex < 4; listIndex++) {
                        Actor nextAct;
                        for (lastActor = spriteLists[listIndex]; lastActor != null; lastActor = nextAct) {
                            // next is read before the release so the walk still reaches the rest
                            // of the list after an actor is removed.
                            nextAct = lastActor.next;
                            if (lastActor.groupId != -1 || lastActor == player) {
                                continue;
                            }
                            if (id2 != 1 || lastActor.stateBytes[0] != 10) {
                                releaseSprite(listIndex, lastActor);
                            }
                        }
                    }
                    step = 2;
                    continue;
                }

                case 0x1e: {
                    clearSprites(null, false, true);
                    step = 1;
                    continue;
                }
                case 0x1f: {
                    clearSprites(null, false, false);
                    step = 1;
                    continue;
                }
                case 0x20: {
                    // The state flag is set before saveCheckpoint is called with the camera tile
                    // and the player's tile index.
                    int flagIndex = src[pos + 1];
                    currentStates[flagIndex] = 1;
                    saveCheckpoint(cameraTileX, tileIndex(player.posX, player.posY));
                    step = 2;
                    continue;
                }
                case 0x21: {
                    // Spawns the sheet-12 unit only when the player's two lowest flag bits are not
                    // both set.
                    if ((player.flags & 0x3) != 0x3) {
                        int dirValue = src[pos + 3];
                        int px = toPixelX(src[pos + 2], src[pos + 1]) + ((getCellFlagA(src[pos + 2], src[pos + 1]) / 2) << 8);
                        int py = toPixelY(src[pos + 2], src[pos + 1]) + ((getCellFlagB(src[pos + 2], src[pos + 1]) / 2) << 8);
                        Actor arrowAct = obtainSprite(3);
                        arrowAct.triggerEx((byte) 5, px >> 8, py >> 8, sprites[0xc], -1, (byte) 1, 0x3, 0xcec, 0x1f4, 0x46, -1);
                        arrowAct.setDirection(dirValue);
                        arrowAct.stateBytes[17] = lastActor.stateBytes[1];
                        arrowAct.flags |= 0x100000;
                        arrowAct.stateBytes[16] = 3;
                        arrowAct.updateSprite();
                        Actor.setActive(arrowAct);
                        step = 4;
                    }
                    continue;
                }
                case 0x22: {
                    // Sets the facing of the player or of a tagged unit
                    if (src[pos + 2] == -1) {
                        lastActor = player;
                    } else {
                        lastActor = findUnit(src[pos + 1], -1, src[pos + 2]);
                    }
                    if (lastActor != null) {
                        lastActor.setDirection(src[pos + 3]);
                        lastActor.stateBytes[17] = lastActor.stateBytes[1];
                    }
                    step = 4;
                    continue;
                }
                case 35: {
                    isTransition = ((byte) src[pos + 1] == 1);
                    step = 2;
                    continue;
                }
                // Three bytes: loads string id2 from table 1 as pending text, resets messageTimer3
                // and sets dialogDelay, then calls restartLevel2.
                case 0x24: {
                    int id2 = src[pos + 1];
                    pendingText = getStringAt(1, id2);
                    messageTimer3 = 0;
                    dialogDelay = src[pos + 2];
                    restartLevel2();
                    step = 3;
                    continue;
                }
                default: {
                    break;
                }
            }

            // Actors still carrying flag 0x800 after a break-ending command take the next group
            // id, so later commands can address them by id.
            if ((lastActor != null) && ((lastActor.flags & 0x800) != 0)) {
                lastActor.groupId = eventCounter;
                eventCounter++;
            }
        }
    }

    /**
     * Returns the first actor in list listIndex that has flag 0x800, the given group id and,
     * unless i2 is negative, stateBytes[0] equal to i2. Returns null when nothing matches.
     */
    public static Actor findUnit(int listIndex, int i2, int groupId) {
        for (Actor a = spriteLists[listIndex]; a != null; a = a.next) {
            if ((i2 < 0 || a.stateBytes[0] == i2)
                    && (a.flags & 0x800) == 0x800 && a.groupId == groupId) {
                return a;
            }
        }
        return null;
    }
}
