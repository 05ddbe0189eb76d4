/*
 * Runs a full-screen game canvas that keeps all game state in static fields, alongside the logic
 * for missions, races and on-screen markers. Missions are grouped by area: each area owns 38 rows
 * of missionTable and 38 two-bit entries in missionStates, packed four per byte.
 * findMissionInRange and drawMarkers scan those entries, startMission resets the per-mission state
 * and runs the mission's script, and onEntityEvent ends the mission when its type's condition is
 * met. refreshStatTable rerolls statTable with random variation, while sortRanking keeps the race
 * order. The drawing helpers paint through the shared graphics field, so it must be set before
 * they run.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    private static String infoText;
    private static Random random;
    static int gameState;
    private static int trackIndex;
    private static Player musicPlayer;
    private static int queuedSound = -1;
    private static int playingSound = -1;
    private static int loopSound = -1;
    private static long startTime = System.currentTimeMillis();
    private static int keyState;
    private static TextRenderer smallFont;
    static boolean soundEnabled;
    static boolean vibraEnabled;
    private static int hintTimer;
    private static int hintIndex;
    private static long lastTick = 0L;
    public static boolean paused = false;
    static Graphics graphics = null;
    static long frameCount = 0L;
    private static long lastFrameTime = 0L;
    private static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static int[] screenOrder = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    static int transitionTimer;
    private static int textOffset;
    private static int[] tileMap;
    private static byte[] tileFlags;
    private static int[] palette;
    static byte[][] waypoints;
    private static boolean[] unlocked;
    static short[] levelData;
    static Entity hero;
    static byte chapter;
    static byte[] chapterLimits;
    static Entity targetEntity;
    static Entity activeEnemySlot;
    static int lastCommand;
    private static int objectiveStep;
    static boolean detected;
    static boolean cutsceneActive;
    static boolean dialogActive;
    private static int cameraX;
    private static int cameraY;
    static String titleText;
    static TextRenderer textRenderer;
    /**
     * Bit field of pending updates: sortRanking sets bit 4 when the player's rank changes, and
     * startMission sets bit 0x10.
     */
    public static int dirtyFlags;
    private static int missionTimer;
    private static int markerFrame;
    private static int iconFrame;
    private static long lastUpdateMs;
    static byte[] savedFlags;
    private static byte[] missionFlags;
    private static byte[] bgLayer;
    private static Entity previousEnemy;
    private static byte lastTurnKey;
    private static short[][] statTable;
    private static short[][] missionTable;
    static int activeMission;
    private static boolean missionDone;
    private static int nearMission;
    private static int missionStep;
    static int missionType;
    static boolean missionSuccess;
    private static int missionCounter;
    private static int targetX;
    private static int targetY;
    private static int targetWidth;
    private static int targetHeight;
    private static short conditionFlags;
    private static int panX;
    private static int panY;
    private static boolean showBriefing;
    static boolean freeRoam;
    static boolean raceMode;
    static boolean huntMode;
    private static byte lapCount;
    private static byte leadScore;
    private static byte playerRank;
    /**
     * Parallel to racers: sortRanking swaps both arrays together, so index i of each always refers
     * to the same racer.
     */
    static byte[] raceScores;
    static Entity[] racers;
    /**
     * Scratch buffers for drawMarkers holding the three nearest marked entities; a distance of -1
     * marks an empty slot, and the slots are cleared again after each frame's pointers are drawn.
     */
    private static Entity[] nearestTargets;
    private static int[] nearestDistances;
    private static int messageId;
    private static String messageString;
    private static int pendingMessageId;
    static Entity missionTarget;
    private static int bonusCounter;
    static int squadSize;
    static Entity[] squad;
    private static String inputText;
    private static int killCount;
    private static int hitCount;
    private static byte chapterLimit;
    private static int missionPhase;
    private static int selectedItem;
    private static int area;
    static int pendingArea;
    /**
     * Two bits per mission, four missions per byte, indexed by area * 38 + mission; bit 0 marks a
     * mission that can be shown or entered, and startMission sets both bits.
     */
    private static byte[] missionStates;
    private static byte[] baseInventory;
    private static byte[] inventory;
    private static byte[] baseUpgrades;
    private static byte[] upgrades;
    private static boolean missionInRange;
    static Entity[] commandSlots;
    private static short[] baseStats;
    private static byte[] dataTable;
    static int[] landmarkX;
    static int[] landmarkY;
    private static int blinkCounter;

    /**
     * Rerolls statTable when 30 seconds have passed, the hero's region has changed, the active
     * enemy slot has changed, or lastCommand is 2; otherwise it leaves the table untouched.
     */
    private static void refreshStatTable() {
        int region = regionAt(hero.cellX, hero.cellY);
        int expired;
        if (System.currentTimeMillis() - lastUpdateMs >= 30000L) {
            lastUpdateMs = System.currentTimeMillis();
            expired = 1;
        } else {
            expired = 0;
        }
        // lastTurnKey and previousEnemy hold the values from the previous refresh, so this test
        // notices a move to another region or a new enemy.
        if (expired != 0 || lastTurnKey != region || previousEnemy != activeEnemySlot || lastCommand == 2) {
            // Walks the linked list in commandSlots[2] and gives every entity with flag 0x20000 a
            // fresh stats[6] from randomRange(300, 500); onEntityEvent sets that flag for mission
            // type 37.
            for (Entity entity = commandSlots[2]; entity != null; entity = entity.next) {
                if ((entity.flags & 0x20000) != 0) {
                    entity.stats[6] = (short) randomRange(300, 500);
                }
            }
            // In the same region with a negative lastCommand, only row 0 is rebuilt, from
            // dataTable; every other trigger rebuilds rows 0 to 2 from bgLayer.
            if (lastCommand < 0 && lastTurnKey == region) {
                statTable[0][14] = activeEnemySlot != null ? activeEnemySlot.stats[6] : (short) 0;
                for (int slot = 0; slot < 7; slot++) {
                    int variation = randomRange(0, 200) - 100;
                    // Each slot fills two adjacent cells, odd then even, using the same variation,
                    // so the pair moves together.
                    statTable[0][(slot << 1) + 1] = (short) varySecondary(dataTable, slot, variation);
                    statTable[0][slot << 1] = (short) varyPrimary(dataTable, slot, variation);
                }
            } else {
                for (int row = 0; row < 3; row++) {
                    int variation = randomRange(0, 200) - 100;
                    short[] values = statTable[row];
                    int spread;
                    if (variation < 0) {
                        // spread mirrors variation, keeping its sign while shrinking as the
                        // variation grows: variation -30 gives spread -70, and variation 30 gives
                        // spread 70.
                        spread = -100 - variation;
                    } else {
                        spread = 100 - variation;
                    }
                    // Column 14 holds base plus delta * spread / 100, clamped at zero; for example
                    // baseStats 50 and 20 with variation 30 give spread 70 and a value of 50 + 14
                    // = 64.
                    values[14] = (short) (baseStats[row << 1] + baseStats[(row << 1) + 1] * spread / 100 > 0
                            ? baseStats[row << 1] + baseStats[(row << 1) + 1] * spread / 100 : 0);
                    for (int slot = 0; slot < 7; slot++) {
                        // bgLayer holds four bytes per entry, with entries ordered slot-major, so
                        // slot 2 of row 1 reads entry 7, which starts at byte 28.
                        int index = slot * 3 + row;
                        int itemVariation = randomRange(0, 200) - 100;
                        statTable[row][(slot << 1) + 1] = (short) varySecondary(bgLayer, index, itemVariation);
                        statTable[row][slot << 1] = (short) varyPrimary(bgLayer, index, itemVariation);
                        // While the enemy is unchanged, byte 2 of an entry grows by one each
                        // refresh as long as byte 3 is zero and byte 2 is non-zero, capped at 50;
                        // a value of -1 is first reset to 0, so it becomes 1.
                        if (previousEnemy == activeEnemySlot && bgLayer[(index << 2) + 2] != 0 && bgLayer[(index << 2) + 3] == 0) {
                            if (bgLayer[(index << 2) + 2] == -1) {
                                bgLayer[(index << 2) + 2] = 0;
                            }
                            bgLayer[(index << 2) + 2]++;
                            if (bgLayer[(index << 2) + 2] > 50) {
                                bgLayer[(index << 2) + 2] = 50;
                            }
                        }
                    }
                }
            }
            // These values are stored only after a refresh, so the next call compares against the
            // state the table was last built from.
            previousEnemy = activeEnemySlot;
            lastTurnKey = (byte) region;
        }
    }

    /**
     * Returns byte 0 plus byte 1 scaled by variation percent, clamped at zero; bytes 40 and 10
     * with variation -50 give 40 - 5 = 35, since Java's integer division truncates toward zero and
     * bytes are signed.
     */
    private static int varyPrimary(byte[] table, int index, int variation) {
        return 0 > table[index << 2] + table[(index << 2) + 1] * variation / 100 ? 0 : table[index << 2] + table[(index << 2) + 1] * variation / 100;
    }

    /**
     * Uses bytes 2 and 3 of the entry with the mirrored spread, so a large variation moves the
     * primary value a lot and this one a little; bytes 20 and 10 with variation 80 give spread 20
     * and a result of 22.
     */
    private static int varySecondary(byte[] table, int index, int variation) {
        int spread;
        if (variation < 0) {
            spread = -100 - variation;
        } else {
            spread = 100 - variation;
        }
        return table[(index << 2) + 2] + table[(index << 2) + 3] * spread / 100 > 0
                ? table[(index << 2) + 2] + table[(index << 2) + 3] * spread / 100 : 0;
    }

    /**
     * The low four bits of blinkCounter form a ramp: values 0 to 7 raise the red and green bytes
     * by up to 128 and 96, and values 8 to 15 lower them again; a counter of 3 adds 54 and 41,
     * while 11 adds 74 and 55.
     */
    private static int pulseColor() {
        if ((blinkCounter & 0xf) > 7) {
            return 4286975 + (128 - 128 * (blinkCounter & 7) / 7 << 16) + (96 - 96 * (blinkCounter & 7) / 7 << 8);
        }
        return 4286975 + (128 * (blinkCounter & 7) / 7 << 16) + (96 * (blinkCounter & 7) / 7 << 8);
    }

    /**
     * Paints two fixed-position buttons, labelled with text entries 150 and 151; the button whose
     * index equals selected gets the pulsing colour when highlight is set, and each other button
     * is coloured by its enabled flag.
     */
    private static void drawChoiceButtons(int left, int top, int selected, boolean highlight, boolean firstEnabled, boolean secondEnabled) {
        if (selected == 0) {
            if (highlight) {
                graphics.setColor(pulseColor());
            } else {
                graphics.setColor(5347813);
            }
        } else if (firstEnabled) {
            graphics.setColor(3172795);
        } else {
            graphics.setColor(4473924);
        }
        graphics.fillRect(60, 301, 62, 17);
        if (selected == 1) {
            if (highlight) {
                graphics.setColor(pulseColor());
            } else {
                graphics.setColor(5347813);
            }
        } else if (secondEnabled) {
            graphics.setColor(3172795);
        } else {
            graphics.setColor(4473924);
        }
        graphics.fillRect(125, 301, 62, 17);
        graphics.setColor(0);
        graphics.drawRect(60, 301, 62, 17);
        graphics.drawRect(125, 301, 62, 17);
        // These lines run just below and along the right edge of each button, one pixel outside
        // the filled area, giving a shadow edge.
        graphics.setColor(3242445);
        graphics.drawLine(61, 319, 123, 319);
        graphics.drawLine(123, 302, 123, 318);
        graphics.drawLine(126, 319, 188, 319);
        graphics.drawLine(188, 302, 188, 318);
        textRenderer.setStyle(0);
        textRenderer.drawText(loadText(0, 150), 91, 309, 3);
        textRenderer.drawText(loadText(0, 151), 156, 309, 3);
    }

    /**
     * Returns the area-relative index of the first mission in the current area that has bit 0 set
     * and whose 6144-unit square (24 pixels after the >>8 used for drawing) overlaps the hero, or
     * -1 if none does; with checkIdle it also returns -1 while a mission is running, its phase is
     * non-zero or no area is set.
     */
    private static int findMissionInRange(boolean checkIdle) {
        if (checkIdle && (activeMission >= 0 || missionPhase != 0)) {
            return -1;
        }
        if (checkIdle && area < 0) {
            return -1;
        }
        // Area 2, for example, scans global indices 76 to 113, which live in missionStates bytes
        // 19 to 28.
        int first = area * 38;
        int end = first + 38;
        for (int index = first; index < end; index++) {
            // each mission keeps two state bits; only those with the low bit set are checked
            int state = (missionStates[index / 4] & 0xff) >> (index % 4 << 1) & 3;
            if ((state & 1) == 1) {
                int worldX = tileToWorldX(missionTable[index - first][2], missionTable[index - first][1]);
                int worldY = tileToWorldY(missionTable[index - first][2], missionTable[index - first][1]);
                // nearMission is written before the overlap test, so after a miss it holds the
                // last shown mission that was checked; missionInRange is only ever set here, never
                // cleared.
                nearMission = index - first;
                if (hero.overlaps(worldX, worldY, worldX + 6144, worldY + 6144)) {
                    missionInRange = true;
                    return index - first;
                }
            }
        }
        return -1;
    }

    /**
     * Each set bit of conditionFlags adds a requirement: bit 2 fails once detected, bit 1 fails if
     * not detected or the hero has flag 0x400, bit 4 fails if hero.mountState() is non-zero, and
     * bit 0x10 fails unless hero.attributes[0] is 3 with flag 0x800.
     */
    private static boolean conditionsHold() {
        if ((conditionFlags & 2) == 2 && detected || (conditionFlags & 1) == 1 && (!detected || (hero.flags & 0x400) != 0)
                || (conditionFlags & 4) == 4 && hero.mountState() != 0
                || (conditionFlags & 0x10) == 16 && (hero.attributes[0] != 3 || (hero.flags & 0x800) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Draws only outside free roam, hunt mode, cutscenes and dialogs, while the mission phase is 0
     * and an area is set; it draws fixed landmark icons first, then either active-mission markers
     * or the icons of missions that can be started.
     */
    private static void drawMarkers() {
        if (!freeRoam && !huntMode && missionPhase == 0 && area >= 0 && !cutsceneActive && !dialogActive) {
            int iconX = landmarkX[35] + 352;
            int iconY = landmarkY[35] + 352;
            iconFrame = 53;
            drawIcon(iconX - cameraX, iconY - cameraY, false);
            iconX = landmarkX[12] + 242;
            iconY = landmarkY[12] + 594;
            iconFrame = 54;
            drawIcon(iconX - cameraX, iconY - cameraY, false);
            iconX = landmarkX[6] + 352;
            iconY = landmarkY[6] + 352;
            iconFrame = 46;
            drawIcon(iconX - cameraX, iconY - cameraY, false);
            // The fourth landmark icon appears only in chapter 0.
            if (chapter == 0) {
                iconX = landmarkX[31] + 352;
                iconY = landmarkY[31] + 352;
                iconFrame = 45;
                drawIcon(iconX - cameraX, iconY - cameraY, false);
            }
            if (activeMission >= 0) {
                // Mission types 34 and 35 show the landmarks only, with no target markers.
                if (missionType != 34 && missionType != 35) {
                    // For these area-target types the icon sits at the centre of the target
                    // rectangle; targetX and targetY are fixed-point (shifted right by 8 for
                    // pixels), while the width and height are already in pixels.
                    if (missionType == 10 || missionType == 4 || missionType == 11 || missionType == 33 || missionType == 17) {
                        graphics.setColor(16711935);
                        int left = 0;
                        // The clip is the 240 x 320 screen cut to the TextRenderer clip region,
                        // with its top held at zero or below it.
                        int top = 0 > TextRenderer.clipTop ? 0 : TextRenderer.clipTop;
                        int right = 240 > 0 + TextRenderer.clipWidth ? 0 + TextRenderer.clipWidth : 240;
                        int bottom = 320 > TextRenderer.clipTop + TextRenderer.clipHeight ? TextRenderer.clipTop + TextRenderer.clipHeight : 320;
                        graphics.setClip(left, top, right, bottom - top);
                        iconFrame = 50;
                        drawIcon((targetX >> 8) - cameraX + targetWidth / 2, (targetY >> 8) - cameraY + targetHeight / 2, true);
                        // The shade cycles from 0 to 255 over 16 frames; frame 7, for example,
                        // gives 7 * 255 / 15 = 119.
                        int shade = (int) ((frameCount & 0xfL) * 255L / 15L);
                        graphics.setColor(shade, 0, shade);
                        markerFrame = 30;
                        // The pointer is aimed 5632 fixed-point units, or 22 pixels, above the
                        // target's centre.
                        drawPointer(targetX + (targetWidth / 2 << 8), targetY + (targetHeight / 2 << 8) - 5632, true, false, false, true, false);
                        // Only type 10, and type 4 when condition bit 2 is set, go on to mark
                        // entities as well as the area.
                        if (missionType != 10 && (missionType != 4 || (conditionFlags & 2) != 2)) {
                            return;
                        }
                    }
                    // The single mission target is marked when it is alive or has attributes[0]
                    // equal to 2, carries flag 0x800, and lacks flag 0x1000; marking it ends the
                    // drawing for this frame.
                    if (missionTarget != null && (missionTarget.attributes[0] == 2 || missionTarget.stats[0] > 0) && (missionTarget.flags & 0x800) != 0
                            && (missionTarget.flags & 0x1000) == 0) {
                        if (missionType != 1 && missionType != 2) {
                            graphics.setColor(16776960);
                            iconFrame = 50;
                        } else {
                            graphics.setColor(16711680);
                            iconFrame = 51;
                        }
                        int left = 0;
                        int top = 0 > TextRenderer.clipTop ? 0 : TextRenderer.clipTop;
                        int right = 240 > 0 + TextRenderer.clipWidth ? 0 + TextRenderer.clipWidth : 240;
                        int bottom = 320 > TextRenderer.clipTop + TextRenderer.clipHeight ? TextRenderer.clipTop + TextRenderer.clipHeight : 320;
                        graphics.setClip(left, top, right, bottom - top);
                        int x = missionTarget.getX();
                        int y = missionTarget.getY();
                        drawIcon((x >> 8) - cameraX, (y >> 8) - cameraY, true);
                        int shade = (int) ((frameCount & 0xfL) * 255L / 15L);
                        if (missionType != 1 && missionType != 2) {
                            graphics.setColor(shade, shade, 0);
                            markerFrame = 29;
                        } else {
                            graphics.setColor(shade, 0, 0);
                            markerFrame = 30;
                        }
                        drawPointer(x, y - 5632, false, false, false, missionType != 10,
                                missionTarget != null && ((missionTarget.flags & 0xc020000) != 0 || missionType == 5 || missionType == 6));
                        return;
                    }
                    // Types 20, 21 and 24 draw no entity markers.
                    if (missionType != 20 && missionType != 21 && missionType != 24) {
                        for (int slot = 0; slot < 3; slot++) {
                            nearestDistances[slot] = -1;
                            nearestTargets[slot] = null;
                        }
                        int drawn = 0;
                        // Every marked entity in the four command lists gets an icon, but pointers
                        // are drawn only for the three nearest to the hero.
                        for (int group = 0; group < 4; group++) {
                            Entity entity = commandSlots[group];
                            while (entity != null) {
                                if ((entity.flags & 0x800) == 2048 && entity != hero && (entity.flags & 0x1000) == 0) {
                                    // Type 4 marks only the entities in group 3.
                                    if (missionType == 4 && group != 3) {
                                        entity = entity.next;
                                        continue;
                                    }
                                    if (missionType == 1 && entity.attributes[0] == 8 || missionType == 2) {
                                        graphics.setColor(16711680);
                                        iconFrame = 51;
                                    } else {
                                        graphics.setColor(16776960);
                                        iconFrame = 50;
                                    }
                                    int left = 0;
                                    int top = 0 > TextRenderer.clipTop ? 0 : TextRenderer.clipTop;
                                    int right = 240 > 0 + TextRenderer.clipWidth ? 0 + TextRenderer.clipWidth : 240;
                                    int bottom = 320 > TextRenderer.clipTop + TextRenderer.clipHeight ? TextRenderer.clipTop + TextRenderer.clipHeight : 320;
                                    graphics.setClip(left, top, right, bottom - top);
                                    int x = entity.getX();
                                    int y = entity.getY();
                                    drawIcon((x >> 8) - cameraX, (y >> 8) - cameraY, true);
                                    int distance = entity.distanceTo(hero);
                                    // keep the three closest targets, nearest first
                                    int insertAt;
                                    // This is an insertion into a sorted list of at most three
                                    // entries: with distances [10, 30, -1] a new distance of 20
                                    // stops at slot 1, 30 shifts into slot 2, and the result is
                                    // [10, 20, 30]; equal distances go after existing ones.
                                    for (insertAt = 0; insertAt < 3 && nearestDistances[insertAt] != -1 && distance >= nearestDistances[insertAt]; insertAt++) {}
                                    if (insertAt < 3) {
                                        for (int shift = 2; shift > insertAt; shift--) {
                                            nearestTargets[shift] = nearestTargets[shift - 1];
                                            nearestDistances[shift] = nearestDistances[shift - 1];
                                        }
                                        nearestTargets[insertAt] = entity;
                                        nearestDistances[insertAt] = distance;
                                    }
                                }
                                entity = entity.next;
                            }
                        }
                        // Pointers are drawn nearest first, so only the nearest living one gets
                        // the emphasis argument (never for type 10); clearing each slot leaves the
                        // buffers empty for the next frame.
                        for (int slot = 0; slot < 3; slot++) {
                            Entity entity;
                            if (nearestDistances[slot] != -1 && (entity = nearestTargets[slot]).stats[0] > 0) {
                                int shade = (int) ((frameCount & 0xfL) * 255L / 15L);
                                if (missionType == 1 && entity.attributes[0] == 8 || missionType == 2) {
                                    graphics.setColor(shade, 0, 0);
                                    markerFrame = 30;
                                } else {
                                    graphics.setColor(shade, shade, 0);
                                    markerFrame = 29;
                                }
                                int top = 0 > TextRenderer.clipTop ? 0 : TextRenderer.clipTop;
                                int right = 240 > 0 + TextRenderer.clipWidth ? 0 + TextRenderer.clipWidth : 240;
                                int bottom = 320 > TextRenderer.clipTop + TextRenderer.clipHeight ? TextRenderer.clipTop + TextRenderer.clipHeight : 320;
                                graphics.setClip(0, top, right, bottom - top);
                                drawPointer(entity.getX(), entity.getY() - 5632, false, false, false, drawn == 0 && missionType != 10, false);
                                if (drawn == 0) {
                                    drawn = 1;
                                }
                                nearestDistances[slot] = -1;
                                nearestTargets[slot] = null;
                            }
                        }
                    }
                }
                return;
            }
            // With no active mission, every shown mission in the area gets an icon at its tile
            // position.
            int first = area * 38;
            int end = first + 38;
            for (int index = first; index < end; index++) {
                // Only bit 0 is tested here, so leaving out the & 3 mask gives the same result as
                // in findMissionInRange.
                int state = (missionStates[index / 4] & 0xff) >> (index % 4 << 1);
                if ((state & 1) == 1) {
                    short tileColumn = missionTable[index - first][2];
                    short tileRow = missionTable[index - first][1];
                    int x = tileToWorldX(tileColumn, tileRow) >> 8;
                    int y = tileToWorldY(tileColumn, tileRow) >> 8;
                    graphics.setColor(41215);
                    int top = 0 > TextRenderer.clipTop ? 0 : TextRenderer.clipTop;
                    int right = 240 > 0 + TextRenderer.clipWidth ? 0 + TextRenderer.clipWidth : 240;
                    int bottom = 320 > TextRenderer.clipTop + TextRenderer.clipHeight ? TextRenderer.clipTop + TextRenderer.clipHeight : 320;
                    graphics.setClip(0, top, right, bottom - top);
                    iconFrame = 49;
                    drawIcon(x - cameraX, y - cameraY, true);
                    // Java shift precedence makes this (x + 12) << 8, turning the pixel point 12
                    // pixels into the tile back into fixed-point units.
                    drawPointer(x + 12 << 8, y + 12 << 8, false, true, false, false, false);
                }
            }
        }
    }

    /**
     * When a racer's attributes[18] reaches the waypoint count of its route and passes lapCount,
     * leadScore is pinned at 127, the largest byte value, before the ranking is re-sorted.
     */
    public static void onRacerProgress(Entity racer) {
        if (racer.attributes[18] >= waypoints[racer.attributes[2]].length && racer.attributes[18] > lapCount) {
            leadScore = 127;
        }
        sortRanking();
    }

    /**
     * Sorts the four racers by score, highest first, swapping racers in step with raceScores so
     * the two arrays stay paired.
     */
    private static void sortRanking() {
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (raceScores[i] < raceScores[j]) {
                    byte score = raceScores[i];
                    raceScores[i] = raceScores[j];
                    raceScores[j] = score;
                    Entity racer = racers[i];
                    racers[i] = racers[j];
                    racers[j] = racer;
                }
            }
        }
        // leadScore rises to the best score among the other racers; this loop never lowers it.
        for (int i = 0; i < 4; i++) {
            if (racers[i] != hero && leadScore < raceScores[i]) {
                leadScore = raceScores[i];
            }
        }
        byte rank;
        // Requires the hero to be in racers, because the loop stops only on finding it; the rank
        // is the hero's position after sorting.
        for (rank = 0; racers[rank] != hero; rank++) {}
        // Bit 4 of dirtyFlags is raised only when the rank actually changes.
        if (playerRank != rank) {
            playerRank = rank;
            dirtyFlags |= 4;
        }
    }

    /**
     * In chapter 0, events 1, 2 and 4 are first relayed to each squad member; event 4 orders an
     * attack on targetEntity when it qualifies, and otherwise orders the squad to the hero.
     */
    public static void onEntityEvent(Entity entity, int event) {
        if (squadSize > 0 && chapter == 0) {
            for (int member = 0; member < squadSize; member++) {
                if (event == 1) {
                    squad[member].signal(1, entity);
                    squad[member].flags &= ~0x200100;
                } else if (event == 2) {
                    squad[member].signal(770, entity);
                    squad[member].activate();
                } else if (event == 4) {
                    if (targetEntity != null && ((targetEntity.flags & 0x800) == 2048 || targetEntity.attributes[6] == 9 || targetEntity.attributes[6] == 8)) {
                        squad[member].setOrder((byte) 4, targetEntity);
                    } else {
                        squad[member].setOrder((byte) 3, hero);
                    }
                }
            }
        }
        // Any marked squad member dropping to zero stats[0] or below ends the mission at once.
        if (squadSize > 0 && chapter == 0 && entity.stats[0] <= 0) {
            for (int member = 0; member < squadSize; member++) {
                if (entity == squad[member] && (entity.flags & 0x800) != 0) {
                    endMission();
                    return;
                }
            }
        }
        if (activeMission < 0) {
            return;
        }
        if (huntMode && (entity.attributes[6] == 3 || entity.attributes[6] == 4) && entity.stats[0] <= 0) {
            endMission();
            return;
        }
        if (missionPhase != 0) {
            return;
        }
        short[] mission = null;
        // Mission 1001 has no missionTable row, so mission stays null for it.
        if (activeMission != 1001) {
            mission = missionTable[activeMission];
        }
        int step = missionStep;
        if (entity == hero) {
            switch (event) {
                case 1:
                    if (missionType == 9 && (entity.flags & 0x800) != 0) {
                        missionTarget = null;
                        pickNextTarget();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // From here on, only entities carrying flag 0x800 or 0x1000000 can affect the mission.
        if ((entity.flags & 0x1000800) == 0) {
            return;
        }
        if (raceMode) {
            // Event 7 removes the racer, setting its score to -1 so the re-sort moves that slot to
            // the end.
            if (event == 7) {
                for (int i = 0; i < racers.length; i++) {
                    if (racers[i] == entity) {
                        racers[i] = null;
                        raceScores[i] = -1;
                        sortRanking();
                    }
                }
            }
            return;
        }
        // A case that breaks reaches endMission below, and a case that returns leaves the mission
        // running.
        switch (missionType) {
            case 1:
                if (entity.stats[0] <= 0) {
                    if (entity == missionTarget) {
                        missionTarget = null;
                    }
                    short condition = mission[step + 1];
                    // The mission's condition word at step + 1 uses the same bits as
                    // conditionFlags, but bit 1 here ignores the hero's 0x400 flag.
                    if ((condition & 2) == 2 && detected || (condition & 1) == 1 && !detected
                            || (condition & 0x10) == 16 && (hero.attributes[0] != 3 || (hero.flags & 0x800) == 0)) {
                        endMission();
                    }
                    return;
                }
                return;
            case 4:
            case 33:
                if (entity.attributes[0] == 5 && entity.stats[0] <= 0 && (mission[step + 1] & 2) == 2) {
                    break;
                }
                return;
            case 6:
                return;
            case 9:
            case 10:
            case 13:
                // These types end on the death of any entity that has both low flag bits set.
                if ((entity.flags & 3) == 3 && entity.stats[0] <= 0) {
                    if (entity == missionTarget) {
                        missionTarget = null;
                    }
                    break;
                }
                return;
            case 37:
                // Type 37 never ends the mission here; it queues message 380 and flags the target
                // with 0x20000, so refreshStatTable will reroll its stats[6] when it sits in
                // commandSlots[2].
                if (missionTarget.attributes[2] < 4) {
                    messageId = pendingMessageId;
                    messageString = TextRenderer.decode(loadText(0, 380));
                    missionTarget.flags |= 0x20000;
                    return;
                }
                return;
            default:
                return;
        }
        endMission();
    }

    /**
     * Requires activeMission and area to be set; it clears the per-mission counters and text, then
     * copies the base inventory, upgrades and flags into working arrays so the mission changes
     * only the copies.
     */
    private static void startMission() {
        chapterLimit = chapterLimits[chapter];
        objectiveStep = 0;
        dirtyFlags |= 0x10;
        missionStep = 0;
        missionPhase = 0;
        hitCount = 0;
        killCount = 0;
        selectedItem = -1;
        pendingArea = -1;
        messageId = 0;
        bonusCounter = 0;
        missionCounter = 0;
        System.arraycopy(baseInventory, 0, inventory, 0, baseInventory.length);
        System.arraycopy(baseUpgrades, 0, upgrades, 0, baseUpgrades.length);
        System.arraycopy(savedFlags, 0, missionFlags, 0, savedFlags.length);
        showBriefing = true;
        inputText = "";
        textOffset = 0;
        hintTimer = 0;
        hintIndex = 0;
        missionDone = false;
        missionSuccess = false;
        pendingArea = -1;
        missionTimer = 3000;
        missionType = missionTable[activeMission][0];
        // Script numbers follow the global index, except that 38 maps to 10 and anything from 39
        // up maps to 25; area 1 with mission 5 gives index 43 and therefore script 25.
        int missionIndex = activeMission + area * 38;
        int stateIndex = missionIndex;
        int scriptIndex = missionIndex;
        if (missionIndex == 38) {
            scriptIndex = 10;
        }
        if (scriptIndex >= 39) {
            scriptIndex = 25;
        }
        // The script entry is loaded and run between openPack and closePack.
        openPack("/o");
        runScript(1, loadEntry(0 + scriptIndex), null);
        closePack();
        // Clears the mission's two state bits and then sets both; index 43, for example, uses byte
        // 10 at shift 6.
        int byteIndex = stateIndex / 4;
        missionStates[byteIndex] &= ~(3 << (stateIndex % 4 << 1));
        missionStates[byteIndex] |= 3 << (stateIndex % 4 << 1);
        // The view starts one screen width and height (240 by 320) away, with 50 ticks of
        // transition.
        panX = -240;
        panY = -320;
        transitionTimer = 50;
    }
}
