/*
 * Draws one game frame onto the canvas Graphics each time renderScene runs. It first picks one of
 * several exclusive paths: a timed notice screen, a one-frame switch into mode 17, or the normal
 * frame. The normal frame does clip bookkeeping and tile-animation upkeep, then draws the world.
 * The world goes either straight to the screen or, when aiOnly is set, into the offscreen
 * drawGraphics first and is then copied back. Actors, effects, HUD strips chosen by the dirtyFlags
 * bitmask, a line fade and touch overlays follow, in that order. Almost all state is static and
 * shared across frames: frame counters, camera offsets and dirtyFlags carry over from one call to
 * the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static Random random;
    private static int[] scratch;
    private static byte[][] tileData;
    static int failedSound;
    private static int lastState = -1;
    private static boolean frameDrawn;
    private static boolean paused = false;
    private static int heldKeys;
    private static int actionFlags;
    private static int pointerX;
    private static int pointerY;
    private static long lastTickTime = 0L;
    private static Scene currentScene = null;
    private static boolean active;
    private static boolean hudVisible = false;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    private static boolean muted;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int stage;
    static int comboCount;
    private static int attackCooldown;
    static boolean flagSix;
    /**
     * Negated camera offset for the current frame. Adding it to a world pixel position gives the
     * screen position; renderScene sets it before any overlay that reads it.
     */
    static int cameraX4;
    static int cameraY4;
    /**
     * Countdown for the end-of-round screen shake. While it is zero or more it is decremented once
     * per frame, and its value sets the shake size and direction.
     */
    private static int lastRound;
    /**
     * The notice screen shows only while this is -1. Values above zero drive the horizontal line
     * fade, and it is set to 10 when the pause screen runs with hudVisible set.
     */
    private static int flashTimer = 0;
    private static int hitCount;
    private static int elapsed;
    private static long startTime = 0L;
    public static boolean debugDraw = false;
    private static Graphics cachedGraphics;
    private static boolean hasSound = false;
    static Graphics screenGraphics = null;
    private static long animClock;
    private static long lastPaintTime;
    static long frameCounter = 0L;
    private static long frameStartTime = 0L;
    private static long resumeTime = 0L;
    private static boolean running = true;
    private static String versionString = "x.x.x";
    private static String midletVersionKey = "MIDlet-Version";
    private static boolean resumeRequested = false;
    private static boolean helpShown = false;
    private static boolean levelLoaded = false;
    private static boolean menuShown = false;
    private static boolean exitRequested = false;
    private static boolean closing = false;
    private static boolean restartRequested = false;
    private static boolean busy = false;
    private static int speed = 1;
    static int goalX;
    static int selectedIndex2;
    private static int[] xOffsets = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};
    private static int[] arcStartY = {39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37};
    private static int[] angleOffsets = {-4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6};
    private static int keyHold = 0;
    /**
     * Frame counter for the pointer marker animation. renderScene increments it every frame while
     * dragState is 1 or 2.
     */
    private static int pointerState = -1;
    /**
     * Chooses how the pointer marker is drawn: 0 gives a fixed image, 2 cycles four images, 1
     * steps through them once.
     */
    private static int dragState = -1;
    private static int hintX = -1;
    private static int hintY = -1;
    private static boolean chatShownA = false;
    private static boolean chatShownB = false;
    private static boolean canHit = false;
    private static boolean blocked = false;
    private static Image fontImage;
    private static Image bgImage;
    private static Image backBuffer2;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static int animFrame = 0;
    private static int scrollX;
    private static int scrollY;
    static boolean centerView = false;
    static int cursorIndex;
    private static byte[] helpBytes;
    private static String statusText;
    private static int moveTimer;
    private static int animPhase;
    private static int overrideTicks;
    static boolean compactLayout;
    private static SpriteSheet font;
    private static short[][] spriteData;
    static Actor player;
    static short health;
    static byte difficulty;
    static byte[] animData2;
    static Actor targetSprite;
    static Actor attackTarget;
    static Actor dialogC;
    static int pendingAction;
    static int hintTileX;
    static int hintTileY;
    static int defaultAlpha;
    private static int bonusTimer;
    private static int progressTimer;
    private static int[] costTable;
    static boolean canLand;
    static boolean gameOver2;
    static boolean actionActive;
    static boolean bossFlag;
    static int bannerX;
    static int bannerY;
    static int nextActorSlot;
    static int stepAmount;
    static int bannerStepX;
    static int bannerStepY;
    private static int[] cellIds;
    private static int[] currentCellIds;
    private static int[] levelThresholds;
    private static int shakeOffset;
    private static boolean hideHud;
    static String titleText;
    private static AnimPlayer menuPanel;
    private static SpriteSheet introSprite;
    private static SpriteSheet iconSprite;
    private static SpriteSheet activeFont;
    static SpriteSheet fontRenderer;
    private static String[] labels2;
    private static int[] messageTimes;
    private static int messageCount;
    private static int messageTimer;
    /**
     * Bitmask of HUD regions to repaint this frame; -1 repaints everything. Bit 0x10 is the
     * top-left slot row, bits 2, 4 and 8 together mean the whole bottom bar, 4 is the weapon area,
     * 2 or 0x100 is the health or meter area, and 1 is the message and price strip. renderScene
     * clears it at the end of each normal frame.
     */
    public static int dirtyFlags;
    private static boolean lastChargeState;
    public static int nameLabelY;
    private static short[][] foreground;
    static int currentLevel3;
    private static boolean fromMenu;
    static int gameMode;
    private static int lastKeyCode;
    private static int cursorX2;
    private static int cursorY2;
    private static int cursorW;
    private static int cursorH;
    private static int spriteFrame;
    private static short actionMask;
    private static int hudLeft;
    private static int hudTop;
    private static int prevW;
    private static int prevH;
    static boolean checkpointFlag;
    static boolean blockInput;
    static boolean aiOnly;
    private static byte primaryIndex;
    private static int cooldownTimer;
    private static int continueIndex;
    private static int moved2;
    static Actor focusUnit;
    private static String pendingText;
    private static int messageTimer3;
    private static int fadeA;
    private static int fadeB;
    private static String captionA;
    private static int doorCol;
    private static int bonusAmount;
    private static byte difficulty3;
    private static int pauseDepth;
    private static int delayI;
    private static int levelTheme;
    static int bonusId;
    /**
     * Packs two-bit entries four to a byte: entry i sits in byte i/4 at bit shift (i%4)*2.
     */
    private static final byte[] bitFlags;
    private static int orbitCenterX;
    private static int orbitCenterY;
    private static int orbitRadius;
    private static int orbitStartAngle;
    private static int orbitEndAngle;
    private static int orbitDirection;
    private static Actor bossUnit;
    private static int scrollX2;
    private static int scrollY2;
    static int viewWidth;
    static int viewHeight;
    private static byte currentGear;
    private static byte defaultGear;
    private static byte fadeSpeed;
    private static int bossEffectCount;
    private static short[] spawnData;
    /**
     * Projectile records of six ints: fixed-point x and y, a direction pair, a type and a length
     * value. A negative x marks an empty record.
     */
    private static final int[] projectileData;
    /**
     * Effect records of four ints: fixed-point x and y, a kind and an age. An x of -1 marks an
     * empty record.
     */
    private static final int[] effectData;
    static byte[] elementSprite;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    private static Image tileImage;
    private static Graphics drawGraphics;
    /**
     * Rectangle stored as left, top, right, bottom, so width is [2]-[0]. computeTileRect writes it
     * and the clip loop reads it.
     */
    static int[] dirtyRect;
    /**
     * World pixel position of the view's top-left corner. Screen coordinates are world minus this,
     * plus 18 on y for the top HUD band.
     */
    private static int cameraX3;
    private static int cameraY3;
    private static int screenMode;
    private static int markCount;
    /**
     * Each entry packs a spriteData row in the high 16 bits and a short offset into that row in
     * the low 16 bits; markCount entries are in use.
     */
    private static int[] markedKeys;

    /**
     * Needs screenGraphics, drawGraphics, player and the sprite sheets to be set up first. It
     * returns at once while paused, so no state advances on paused frames.
     */
    private static void renderScene(Graphics gfx) {
        if (paused) {
            return;
        }
        // Notice screen: shown while hudVisible is set, nothing is paused, flashTimer is -1 and
        // fewer than 10000 ms have passed since startTime. The string id switches after 5000 ms,
        // and the pair used depends on lastKeyCode. For example, with lastKeyCode -1 and 6200 ms
        // elapsed, string 310 is shown.
        if (hudVisible && pauseDepth == 0 && flashTimer == -1 && animClock - startTime < 10000L) {
            int clipX = 0;
            // Every clip in this method is the intersection of the target box with the SpriteSheet
            // rectangle: top = max(box top, lastY), width = min(box width, tempX), bottom =
            // min(box bottom, lastY + tempY).
            int clipY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
            gfx.setClip(0, clipY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298) - clipY);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 298);
            sprites[18].drawSequence(5, 98, 20, 0);
            sprites[18].drawSequence(5, 120, 20, 0);
            sprites[18].drawSequence(5, 142, 20, 0);
            Object unusedRef = null;
            String text;
            if (lastKeyCode != -1) {
                text = getStringAt(0, animClock - startTime < 5000L ? 307 : 308);
            } else {
                // Without a key code the offscreen drawGraphics is also cleared, so a later
                // composite does not show stale content.
                text = getStringAt(0, animClock - startTime < 5000L ? 309 : 310);
                drawGraphics.setClip(0, 0, 240, 298);
                drawGraphics.setColor(0);
                drawGraphics.fillRect(0, 0, 240, 298);
            }
            fontRenderer.setPalette(0);
            short[] lines = fontRenderer.wrapText(text, 210, 298);
            fontRenderer.drawWrappedText(text, lines, 120, 149, 0, -1, 3);
            // The icon's remap index follows the same key-code test as the text, 0 or 1.
            sprites[6].setRemapIndex(lastKeyCode != -1 ? 0 : 1);
            sprites[6].drawElement(0, 0, 100, 288, 0);
            // spawnData is read as triples; this is the index of the first value of the last
            // triple. For length 12 it is (4 - 1) * 3 = 9, and that value picks the sprite sheet
            // drawn.
            int lastSpawn = (spawnData.length / 3 - 1) * 3;
            short spawnSprite = spawnData[lastSpawn];
            sprites[spawnSprite].drawElement(0, 0, 140, 278, 0);
            return;
        }
        // With animPhase set, no current level and no pause, the timers are zeroed and the state
        // is pushed before entering mode 17. The frame ends without drawing anything.
        if (animPhase != -1 && currentLevel3 < 0 && pauseDepth == 0) {
            overrideTicks = 0;
            moveTimer = 0;
            pushState();
            setMode(17);
            stopPlayer(255);
            return;
        }
        // screen shake after a round ends
        if (!debugDraw && lastRound >= 0) {
            lastRound--;
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 298);
            if (lastRound > 0 && !gameOver2 && !bossFlag) {
                int baseX = 0;
                int baseY = 0;
                int shakeX = lastRound / 2 % 7;
                int shakeY = lastRound / 2 % 7;
                if ((lastRound & 1) == 1) {
                    shakeX = -shakeX;
                }
                if ((lastRound & 2) == 2) {
                    shakeY = -shakeY;
                }
                scrollX = shakeX;
                scrollY = shakeY;
            } else {
                resetCounters();
            }
            // Forces every HUD strip to repaint after the screen was cleared.
            dirtyFlags = -1;
        }
        if (!checkpointFlag && currentLevel3 >= 0 && !blockInput && (continueIndex >= 0 || pauseDepth == 0 && cooldownTimer > 0)) {
            if (aiOnly) {
                screenGraphics.setClip(0, 12, 240, 298 - 26 - 12);
            } else {
                screenGraphics.setClip(0, 30, 240, 298 - 26 - 30);
            }
        }
        // pendingText is reset to the literal "" in this method, and != compares references, so
        // this test means any text other than that literal.
        if (aiOnly && pendingText != "" && pauseDepth == 0) {
            screenGraphics.setClip(0, 18, 240, 249 + shakeOffset - SpriteSheet.textHeight - 4);
        } else {
            screenGraphics.setClip(0, 18, 240, 254);
        }
        // Cleared every frame. Only the aiOnly path sets it, and a non-null value later tells the
        // compositing step that the world was drawn offscreen.
        cachedGraphics = null;
        // random flicker of clipped tiles, then drop the ones that left the view
        if (clipCount > 0 && !compactLayout && centerView) {
            int pick = randomRange(0, clipCount);
            int roll = randomRange(0, 500);
            short[][] data = spriteData;
            if (roll < 20) {
                int element = clipKeys[pick] >> 16 & 0xffff;
                int row = elementSprite[element] & 0x1f;
                int offset = clipKeys[pick] & 0xffff;
                data[row][offset + 4] ^= 0x20;
                data[row][offset + 4] |= 0x10;
                computeTileRect(element, offset);
            }
            // Each tracked rect is moved from world to screen space, keeping its width and height.
            // Entries that no longer touch the play area from y 18 down to 272 are marked -1 and
            // lose bit 0x20.
            for (int k = 0; k < clipCount; k++) {
                int element = clipKeys[k] >> 16 & 0xffff;
                int row = elementSprite[element] & 0x1f;
                int offset = clipKeys[k] & 0xffff;
                computeTileRect(element, offset);
                int rectW = dirtyRect[2] - dirtyRect[0];
                int rectH = dirtyRect[3] - dirtyRect[1];
                dirtyRect[0] = dirtyRect[0] - cameraX3;
                dirtyRect[1] = dirtyRect[1] - cameraY3 + 18;
                dirtyRect[2] = dirtyRect[0] + rectW;
                dirtyRect[3] = dirtyRect[1] + rectH;
                if (!intersects(dirtyRect, 0, 18, 240, 298 - 26 - 18)) {
                    clipKeys[k] = -1;
                    data[row][offset + 4] &= ~0x20;
                }
            }
            // In-place compaction that keeps order: each kept entry moves left by the number
            // removed before it. For example, [a, -1, b] becomes [a, b] and clipCount drops from 3
            // to 2.
            int removed = 0;
            for (int k = 0; k < clipCount; k++) {
                if (clipKeys[k] == -1) {
                    removed++;
                } else {
                    clipKeys[k - removed] = clipKeys[k];
                }
            }
            clipCount -= removed;
        }
        // advance one-shot tile animations and drop those whose cell is gone
        if (spriteData != null) {
            short[][] data = spriteData;
            SpriteSheet tiles = sprites[20];
            for (int k = 0; k < markCount; k++) {
                int row = markedKeys[k] >> 16 & 0xffff;
                int offset = markedKeys[k] & 0xffff;
                if ((data[row][offset + 8] & 0xff) < tiles.getDuration(data[row][offset + 7]) - 1) {
                    data[row][offset + 8]++;
                    // updateTileSprite is given offset/13 as the tile index, so each tile record
                    // spans 13 shorts.
                    updateTileSprite(row, offset / 13);
                }
                // The row stays tracked only while it appears among the first
                // currentCellIds.length entries of cellIds.
                int found = 0;
                for (int c = 0; c < currentCellIds.length; c++) {
                    if (row == cellIds[c]) {
                        found = 1;
                        break;
                    }
                }
                // A dropped tile gets sequence and counter 0, so it falls back to its base
                // sequence at +6.
                if (found == 0) {
                    markedKeys[k] = -1;
                    data[row][offset + 7] = 0;
                    data[row][offset + 8] = 0;
                    updateTileSprite(row, offset / 13);
                }
            }
            // Same order-keeping compaction as the clip list above.
            int removed = 0;
            for (int k = 0; k < markCount; k++) {
                if (markedKeys[k] == -1) {
                    removed++;
                } else {
                    markedKeys[k - removed] = markedKeys[k];
                }
            }
            markCount -= removed;
        }
        // Offscreen path: all HUD strips are marked dirty and the real screen is cleared. The
        // camera also includes scrollX2/scrollY2. From here on, screenGraphics and the SpriteSheet
        // target point at drawGraphics; SpriteSheet.restoreGraphics near the end undoes the
        // SpriteSheet part.
        if (aiOnly) {
            int previousFlags = dirtyFlags;
            dirtyFlags = -1;
            if (!compactLayout) {
                drawSelectionRings(true, 0);
            }
            gfx.setColor(0);
            int clipX = 0;
            int clipY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
            gfx.setClip(0, clipY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298) - clipY);
            gfx.fillRect(0, 0, 240, 298);
            if (bonusId != 1) {
                drawCornerIcon(gfx, 233, 295, false, 7, 16777215, 16777215);
            }
            cameraX4 = -(cameraX3 + scrollX2);
            cameraY4 = -(cameraY3 + scrollY2);
            updateView();
            // Keeps the real screen Graphics so the offscreen result can be copied onto it later
            // in this frame.
            cachedGraphics = gfx;
            screenGraphics = gfx = drawGraphics;
            SpriteSheet.setGraphics(gfx);
        } else {
            // Shake offset for this frame. The translate is undone near the end under the same
            // !aiOnly && !debugDraw test.
            if (!debugDraw) {
                gfx.translate(scrollX, scrollY);
            }
            int clipX = 0;
            int clipY = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
            gfx.setClip(0, clipY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 - 26 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298 - 26) - clipY);
            cameraX4 = -cameraX3;
            cameraY4 = -cameraY3 + 18;
            Graphics unusedGraphics = gfx;
            // the background image wraps around, so it is drawn in four pieces
            int tileX = cameraX3 % 264;
            int tileY = cameraY3 % 286;
            int firstW = 264 - tileX;
            int secondW = 264 - firstW;
            int firstH = 286 - tileY;
            int secondH = 286 - firstH;
            // Clip is saved and restored around the four pieces because drawClippedImage sets its
            // own clip.
            saveClip();
            drawClippedImage(tileImage, 0, 18, firstW, firstH, 0 - tileX, 18 - tileY);
            drawClippedImage(tileImage, 0 + firstW, 18, secondW, firstH, 0 + firstW, 18 - tileY);
            drawClippedImage(tileImage, 0, 18 + firstH, firstW, secondH, 0 - tileX, 18 + firstH);
            drawClippedImage(tileImage, 0 + firstW, 18 + firstH, secondW, secondH, 0 + firstW, 18 + firstH);
            restoreClip();
            if (spriteData != null) {
                short[][] data = spriteData;
                SpriteSheet tiles = sprites[20];
                // Tiles are drawn with outline mode on. When the sheet needs a redraw and
                // centerView is set, the palette is shifted by half the palette count;
                // savedPalette restores it afterwards.
                SpriteSheet.outlineActive = true;
                int savedPalette = tiles.getPalette();
                if (tiles.needsRedraw) {
                    if (centerView) {
                        tiles.setPalette(tiles.getPalette() + tiles.paletteCount / 2);
                    } else {
                        tiles.setPalette(tiles.getPalette());
                    }
                }
                queueSize = 0;
                int unusedFlag = 1;
                int unusedLayer = -1;
                int minDepth = -1000000;
                int viewH = 286;
                int viewW = 264;
                int unusedA = 0;
                int unusedB = 0;
                // The query rectangle covers the whole 264x286 background and the depth floor is
                // very low, so collectRectFiltered fills drawQueue and queueSize with every tile
                // it selects.
                dirtyRect[0] = 0;
                dirtyRect[1] = 0;
                dirtyRect[2] = 264;
                dirtyRect[3] = 286;
                int[] rect = dirtyRect;
                boolean filter = true;
                int layer = -1;
                int depth = minDepth;
                int[] unusedRect = rect;
                collectRectFiltered(rect, depth, layer, filter, -1);
                // Each queue entry packs a record offset in bits 20 and up, a row in bits 10 to 19
                // and a cell in bits 0 to 9; -1 and -2 are skipped. For example, (13 << 20) | (2
                // << 10) | 7 decodes to offset 13, row 2, cell 7.
                for (int entry = 0; entry < queueSize; entry++) {
                    if (drawQueue[entry] != -1 && drawQueue[entry] != -2) {
                        int offset = drawQueue[entry] >> 20 & 0xfff;
                        int row = drawQueue[entry] >> 10 & 0x3ff;
                        int cell = drawQueue[entry] & 0x3ff;
                        if (data[row] != null) {
                            int offX = tileOffsetX[cell];
                            int offY = tileOffsetY[cell];
                            short owner;
                            // Short +5 names the owning cell. A tile is drawn only from its owner,
                            // or from any cell when the owner is negative, so a tile spread over
                            // several cells is drawn once.
                            if ((owner = data[row][offset + 5]) < 0 || owner == cell) {
                                // Base sequence from +6; a non-zero one-shot at +7 replaces it,
                                // and -1 means nothing is drawn.
                                short seq = data[row][offset + 6];
                                if (data[row][offset + 7] != 0) {
                                    seq = data[row][offset + 7];
                                }
                                if (seq != -1) {
                                    short transform = data[row][offset + 4];
                                    if (data[row][offset + 7] != 0) {
                                        seq = data[row][offset + 7];
                                    }
                                    int worldX = data[row][offset] + offX;
                                    int worldY = data[row][offset + 1] + offY;
                                    int screenX = worldX - cameraX3;
                                    int screenY = worldY - cameraY3 + 18;
                                    // A one-shot sequence follows its own counter until duration
                                    // minus one and then holds its last frame. Base sequences
                                    // follow the global frameCounter.
                                    int frame;
                                    if (data[row][offset + 7] != 0) {
                                        if ((data[row][offset + 8] & 0xff) < tiles.getDuration(data[row][offset + 7]) - 1) {
                                            frame = tiles.pickElement((int) seq, (long) (data[row][offset + 8] & 0xff));
                                        } else {
                                            frame = tiles.getSequenceLength(seq) - 1;
                                        }
                                    } else {
                                        frame = tiles.pickElement(seq, frameCounter);
                                    }
                                    // Only the low three bits of the transform word are passed;
                                    // bits 0x10 and 0x20 are flicker flags.
                                    tiles.drawElement(seq, frame, screenX, screenY, transform & 7);
                                }
                            }
                        }
                    }
                }
                tiles.setPalette(savedPalette);
                SpriteSheet.outlineActive = false;
            }
            int sceneClipTop = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
            gfx.setClip(0, sceneClipTop, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 - 26 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298 - 26) - sceneClipTop);
            // moved2 ticks once per frame and acts as the blink clock for the cursor and mark
            // overlays below.
            if (!compactLayout) {
                moved2++;
            }
            if (!aiOnly && pauseDepth == 0 && levelTheme >= 0) {
                if (currentLevel3 >= 0) {
                    if (gameMode == 10 || gameMode == 4 || gameMode == 11 || gameMode == 33 || gameMode == 17) {
                        // Cursor position is 8.8 fixed point, so >> 8 gives world pixels and
                        // cameraX4/cameraY4 turn them into screen pixels. It is drawn only if part
                        // of it lies within x 0 to 240 and y 18 to 272.
                        int cursorPixelX = cursorX2 >> 8;
                        int cursorPixelY = cursorY2 >> 8;
                        int cursorScreenX = cursorPixelX + cameraX4;
                        int cursorScreenY = cursorPixelY + cameraY4;
                        if (cursorScreenX < 240 && cursorScreenX + cursorW >= 0 && cursorScreenY < 298 - 26 && cursorScreenY + cursorH >= 18) {
                            // Edge arrows: five markers at (2k+1)/10 along one side, that is 1/10,
                            // 3/10 and so on up to 9/10. spriteFrame 0 means the right edge, 8 the
                            // left, 4 the top, anything else the bottom, and the sequence is 6 +
                            // spriteFrame/4. For cursorH 50 and k 2 the y offset is 25. Frames
                            // where moved2 % 10 is 0 skip drawing, which gives a blink.
                            if (spriteFrame != 255 && spriteFrame != -1) {
                                if (moved2 % 10 != 0) {
                                    menuPanel.setSequence(6 + (spriteFrame >> 2));
                                    for (int k = 0; k < 5; k++) {
                                        if (spriteFrame == 0) {
                                            menuPanel.x = cursorScreenX + cursorW;
                                            menuPanel.y = cursorScreenY + ((k << 1) + 1) * cursorH / 10;
                                        } else if (spriteFrame == 8) {
                                            menuPanel.x = cursorScreenX;
                                            menuPanel.y = cursorScreenY + ((k << 1) + 1) * cursorH / 10;
                                        } else if (spriteFrame == 4) {
                                            menuPanel.x = cursorScreenX + ((k << 1) + 1) * cursorW / 10;
                                            menuPanel.y = cursorScreenY;
                                        } else {
                                            menuPanel.x = cursorScreenX + ((k << 1) + 1) * cursorW / 10;
                                            menuPanel.y = cursorScreenY + cursorH;
                                        }
                                        menuPanel.paint(screenGraphics);
                                    }
                                }
                            } else {
                                // Otherwise a ring is drawn at the cursor centre, using palette 4
                                // for a focus unit with flag 0x800 that is not the player. The
                                // double ternary gives sequence 1 when actionMask bit 2 is clear
                                // and input is not blocked, and sequence 0 otherwise.
                                int palette = 2;
                                if (focusUnit != null && (focusUnit.flags & 0x800) != 0 && focusUnit != player) {
                                    palette = 4;
                                }
                                int unused = 0;
                                int selected;
                                int seq = (selected = (actionMask & 2) == 0 && !blockInput ? 0 : 1) != 0 ? 0 : 1;
                                int frame = sprites[2].pickElement(seq, frameCounter < 0L ? 0L : frameCounter);
                                sprites[2].setPalette(palette);
                                sprites[2].drawElement(seq, frame, cursorScreenX + cursorW / 2, cursorScreenY + cursorH / 2, 0);
                            }
                            renderRegion(cursorScreenX, cursorScreenY, cursorW, cursorH);
                        }
                        // The previous mark, at hudLeft/hudTop in fixed point, is painted white
                        // only on frames where moved2 is 1 or 3. On later frames with moved2 above
                        // 2 it is cleared to -1, so it stops being drawn. It is an ellipse over
                        // the middle half of its height, except in modes 4 and 33 when actionMask
                        // has bit 2 set and bit 4 clear, where it is a filled rectangle.
                        int markX = (hudLeft >> 8) + cameraX4;
                        int markY = (hudTop >> 8) + cameraY4;
                        if (markX < 240 && markX + prevW >= 0 && markY < 298 - 26 && markY + prevH >= 18) {
                            if (moved2 != 1 && moved2 != 3) {
                                if (moved2 > 2) {
                                    hudLeft = -1;
                                    hudTop = -1;
                                }
                            } else {
                                screenGraphics.setColor(16777215);
                                if (!blockInput) {
                                    if (gameMode != 4 && gameMode != 33 || (actionMask & 2) == 0 || (actionMask & 4) != 0) {
                                        screenGraphics.fillArc(markX - 1, markY - 1 + prevH / 4, prevW + 2, prevH / 2 + 2, 0, 360);
                                    } else {
                                        screenGraphics.fillRect(markX, markY, prevW, prevH);
                                    }
                                }
                            }
                            renderRegion(markX, markY, prevW, prevH);
                        }
                    }
                } else {
                    // each theme has 38 two-bit entries in bitFlags
                    int first;
                    int end = (first = levelTheme * 38) + 38;
                    for (int idx = first; idx < end; idx++) {
                        int bits;
                        if (((bits = (bitFlags[idx / 4] & 0xff) >> (idx % 4 << 1)) & 1) == 1) {
                            short cellX = foreground[idx - first][2];
                            short cellY = foreground[idx - first][1];
                            int pixelX = toPixelX(cellX, cellY) >> 8;
                            int pixelY = toPixelY(cellX, cellY) >> 8;
                            int cellW = getCellFlagA(cellX, cellY);
                            int cellH = getCellFlagB(cellX, cellY);
                            int unused = 0;
                            int markW = sprites[2].getBoundsWidth(0);
                            int markH = sprites[2].getBoundsHeight(0);
                            int screenX = pixelX + cameraX4;
                            int screenY = pixelY + cameraY4;
                            if (screenX <= 240 && screenX + cellW >= 0 && screenY <= 298 - 26 && screenY + cellH >= 18) {
                                // pulse follows sine on a 256-step angle scaled by 255/256. In
                                // screenMode 13 it tints a filled cell rectangle from light blue
                                // towards white instead of drawing the mark.
                                int pulse = sine(moved2 * 6 & 0xff) * 255 / 256;
                                if (screenMode == 13) {
                                    screenGraphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
                                    screenGraphics.fillRect(screenX, screenY, cellW, cellH);
                                } else {
                                    int frame = sprites[2].pickElement(0, frameCounter < 0L ? 0L : frameCounter);
                                    sprites[2].setPalette(0);
                                    sprites[2].drawElement(0, frame, screenX + cellW / 2, screenY + cellH / 2, 0);
                                    int label;
                                    if ((label = foreground[idx - first][3]) >= 0) {
                                        // The label bobs above the mark: it is lifted 28 pixels
                                        // plus a sine term that swings with moved2.
                                        screenY -= (14 * sine(moved2 * 10 & 0xff) / 3 >> 8) + 28;
                                        label += 2;
                                        menuPanel.setSequence(label);
                                        menuPanel.x = screenX + cellW / 2;
                                        menuPanel.y = screenY + cellH;
                                        menuPanel.paint(screenGraphics);
                                        menuPanel.render();
                                        // The region passed on uses the smaller left and top and
                                        // the larger width and height of the label bounds and the
                                        // mark, per axis, so both are repainted.
                                        collectRegion(menuPanel.bounds[0] > screenX + cellW / 2 - markW / 2 ? screenX + cellW / 2 - markW / 2 : menuPanel.bounds[0],
                                                menuPanel.bounds[1] > screenY + cellH / 2 - markH / 2 ? screenY + cellH / 2 - markH / 2
                                                : menuPanel.bounds[1], menuPanel.bounds[2] > markW ? menuPanel.bounds[2] : markW,
                                                menuPanel.bounds[3] > markH ? menuPanel.bounds[3] : markH);
                                    } else {
                                        collectRegion(screenX + cellW / 2 - markW / 2, screenY + cellH / 2 - markH / 2, markW, markH);
                                    }
                                    // Objects are painted with the mark's bottom edge as their
                                    // depth limit, so the ones in front of it cover it.
                                    paintObjects(screenY + markH);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Mode 37 with bonusId 1 shows only the framed preview below, so actors and effects are
        // skipped.
        if (gameMode != 37 || bonusId != 1) {
            drawGroup(0);
            drawGroup(1);
            // With player flag 0x100, the queue is rebuilt from everything overlapping the
            // player's sprite pixels at depth posY >> 8, and then the player is refreshed.
            if ((player.flags & 0x100) != 0) {
                queueSize = 0;
                int[] rect;
                collectRectFiltered(rect = player.sprite.getPixels(), player.posY >> 8, 0, false, player.stateBytes[6]);
                player.refresh();
            }
            // banner flies towards the corner, then its step is applied
            if (nextActorSlot != -1) {
                int distX = bannerX - 215 > 0 ? bannerX - 215 : -(bannerX - 215);
                int distY = bannerY - 283 > 0 ? bannerY - 283 : -(bannerY - 283);
                int stepX = distX < bannerStepX ? distX : bannerStepX;
                int stepY = distY < bannerStepY ? distY : bannerStepY;
                if (bannerX > 215) {
                    bannerX -= stepX;
                }
                if (bannerX < 215) {
                    bannerX += stepX;
                }
                if (bannerY < 283) {
                    bannerY += stepY;
                }
                sprites[18].drawElement(nextActorSlot, 0, bannerX, bannerY, 0);
                if (distX < bannerStepX && distY < bannerStepY) {
                    applyStep(nextActorSlot, stepAmount);
                    nextActorSlot = -1;
                }
            }
            // Arrow hints in modes 4 and 33, each set limited to 200 frames by its own counter and
            // cut off once bitFlags marks it with value 2.
            if (actionActive && !checkpointFlag && (gameMode == 4 || gameMode == 33)) {
                if ((bitFlags[2] & 3) != 2 && player.stateBytes[0] == 3 && frameStartTime < 10000L && elapsed < 200) {
                    // Facing comes from stateBytes[1] in 16-unit steps on a 256-step circle,
                    // scaled by stats[5]/100. k 1, 3, 5 and 7 rotate it to forward, two sides and
                    // back. Forward and back arrows are 52 pixels, side arrows 26. An arrow turns
                    // red while its heldKeys bit 1+k is set, otherwise it is green.
                    int dirX = player.stats[5] * sine(256 - 16 * player.stateBytes[1]) / 100;
                    int dirY = player.stats[5] * sine(64 - (256 - 16 * player.stateBytes[1])) / 100;
                    for (int k = 1; k < 8; k += 2) {
                        int color = (heldKeys & 1 << 1 + k) != 0 ? 16711680 : 65280;
                        int sideX = -(k % 3) + 1;
                        int sideY = -(k / 3) + 1;
                        int size = 26 + (k + 6) % 8 / 4 * 26;
                        drawArrow(sideY * dirX + sideX * dirY, sideY * dirY - sideX * dirX, (player.posX >> 8) + cameraX4, (player.posY >> 8) + cameraY4, color, size, size,
                                16, k + 1, false);
                    }
                    elapsed++;
                }
                // 3x3 pad around the player, centre skipped. For the first 100 frames the odd k
                // (straight directions) are drawn, after that the even k (diagonals), each offset
                // 13 pixels times the grid step.
                if ((bitFlags[0] & 3) != 2 && player.stateBytes[0] != 3 && frameStartTime < 10000L && hitCount < 200) {
                    for (int k = 0; k < 9; k++) {
                        if (k != 4 && (hitCount > 100 ? (k + 5) % 2 != 0 : (k + 5) % 2 == 0)) {
                            int color = (heldKeys & 1 << 1 + k) != 0 ? 16711680 : 65280;
                            drawArrow((k % 3 - 1) * 13, (k / 3 - 1) * 13, (player.posX >> 8) + cameraX4, (player.posY >> 8) + cameraY4 - 10, color,
                                    44, 24, 16, k + 1, false);
                        }
                    }
                    hitCount++;
                }
            }
            // Line length is direction times length/12, shifted down 8. With [5] 120 and a
            // direction x of 256, dx is 10 pixels. Type 2 records are skipped.
            for (int k = 0; k < projectileData.length; k += 6) {
                if (projectileData[k] >= 0) {
                    int lineX = (projectileData[k] >> 8) + cameraX4;
                    int lineY = (projectileData[k + 1] >> 8) + cameraY4;
                    if (projectileData[k + 4] != 2) {
                        screenGraphics.setColor(16777215);
                        int dx = projectileData[k + 2] * (projectileData[k + 5] / 12) >> 8;
                        int dy = projectileData[k + 3] * (projectileData[k + 5] / 12) >> 8;
                        screenGraphics.drawLine(lineX, lineY, lineX + dx, lineY + dy);
                    }
                }
            }
            // Kind 0 plays sprite frames at one per 70 age units and frees the record once the
            // frame passes the sequence length; age 210 shows frame 3.
            for (int k = 0; k < effectData.length; k += 4) {
                if (effectData[k] != -1) {
                    int effectX = (effectData[k] >> 8) + cameraX4;
                    int effectY = (effectData[k + 1] >> 8) + cameraY4;
                    if (effectData[k + 2] == 0) {
                        int frame;
                        if ((frame = effectData[k + 3] / 70) >= sprites[24].getSequenceLength(0)) {
                            effectData[k] = -1;
                        } else {
                            sprites[24].drawElement(0, frame, effectX, effectY, 0);
                        }
                    } else if (effectData[k + 2] == 1) {
                        // Five red dots in a V: d = dot-2 runs from -2 to 2, x moves 3d plus
                        // sign(d)*spread and y rises by 3|d|. With age 200, spread is 5 and rise
                        // is 2, so the outer right dot sits at +11, -4.
                        screenGraphics.setColor(16711680);
                        int rise = (effectData[k + 3] - 120) / 40;
                        int spread = effectData[k + 3] / 40;
                        for (int dot = 0; dot < 5; dot++) {
                            screenGraphics.fillRect(effectX + (dot - 2) * 3 + (dot - 2 > 0 ? 1 : dot - 2 == 0 ? 0 : -1) * spread,
                                    effectY + rise + -(dot - 2 > 0 ? dot - 2 : -(dot - 2)) * 3, 2, 2);
                        }
                    } else if (effectData[k + 2] == 2) {
                        // Kind 2 draws yellow dots with a random blue part from 40 up. They
                        // scatter along ampTable direction pairs at a radius of age/80 times a
                        // random factor, and the direction index is dot*3 + k wrapped to 16.
                        screenGraphics.setColor(16776960 + randomRange(40, 256));
                        int radius;
                        int scatter = (radius = effectData[k + 3] / 80) * randomRange(1, 4);
                        for (int dot = 0; dot < 5; dot++) {
                            int dir = dot * 3 + k & 0xf;
                            screenGraphics.fillRect(effectX + Actor.ampTable[dir << 1] * scatter, effectY + Actor.ampTable[(dir << 1) + 1] * scatter, 2, 2);
                        }
                    }
                }
            }
            if (bossUnit != null) {
                // The boss effect travels an ellipse whose vertical radius is half the horizontal
                // one (>> 9 against >> 8). Once the advanced angle is 128 or more away from the
                // end angle, half of the 256-step circle, the unit gets flag 0x1000000 and the
                // orbit ends.
                int orbitX = orbitCenterX + (orbitRadius >> 8) * sine(orbitStartAngle & 0xff);
                int orbitY = orbitCenterY + (orbitRadius >> 9) * sine(64 - (orbitStartAngle & 0xff));
                sprites[19].drawSequence(0, (orbitX >> 8) + cameraX4, (orbitY >> 8) + cameraY4, 0);
                if (((orbitStartAngle += orbitDirection) - orbitEndAngle > 0 ? orbitStartAngle - orbitEndAngle : -(orbitStartAngle - orbitEndAngle)) >= 128) {
                    bossUnit.flags |= 0x1000000;
                    bossUnit = null;
                    bossEffectCount--;
                }
            }
            // Actor sprites are drawn before group 2, so group 2 lies on top of them.
            Actor.drawSprites();
            drawGroup(2);
        }
        if (!aiOnly) {
            // attackCooldown counts frames while a target is shown. A pending flagSix clamps it to
            // 8 and draws the marker white for one frame before the flag is cleared. Without a
            // target, the marker state and the -250 positions are reset.
            if (targetSprite != null && (player.flags & 8) != 0) {
                attackCooldown++;
                if (player.stateBytes[3] != 4) {
                    blocked = true;
                    if (flagSix) {
                        attackCooldown = 8 > attackCooldown ? attackCooldown : 8;
                        targetSprite.drawTargetMarker(16777215, 6, attackCooldown);
                        flagSix = false;
                    } else {
                        targetSprite.drawTargetMarker(-1, 6, attackCooldown);
                    }
                }
            } else {
                blocked = false;
                selectedIndex2 = -250;
                goalX = -250;
                attackCooldown = 0;
            }
            // The attack target gets its own sprite pass in player state 4, unless it is the focus
            // unit or, with no focus unit, it has flag 0x800.
            if (attackTarget != null && (focusUnit == null || attackTarget != focusUnit) && (focusUnit != null || (attackTarget.flags & 0x800) == 0)
                    && player.stateBytes[0] == 4) {
                attackTarget.drawSprite();
            }
        } else if (cachedGraphics != null) {
            if (gameMode == 37 && bonusId == 1) {
                // The preview is centred in the play area with a 1-pixel white border around a
                // 1-pixel black frame. For viewWidth 200: frameX is 20, white covers x 18 to 221,
                // black starts at 19, and the image starts at 20.
                int frameX = 0 + (240 - viewWidth) / 2;
                int frameY = 18 + (298 - 26 - 18 - viewHeight) / 2;
                screenGraphics = gfx = cachedGraphics;
                gfx.setColor(16777215);
                gfx.fillRect(frameX - 2, frameY - 2, viewWidth + 4, viewHeight + 4);
                gfx.setColor(0);
                gfx.fillRect(frameX - 2 + 1, frameY - 2 + 1, viewWidth + 2, viewHeight + 2);
                gfx.drawRegion(tileImage, 0, 0, viewWidth, viewHeight, 0, frameX, frameY, 20);
                font.setPalette(0);
                font.drawText(getStringAt(0, 378), 120, 248, 17);
            } else {
                if (!compactLayout) {
                    drawSelectionRings(false, 0);
                }
                // screenGraphics returns to the real screen here, so the charge bar and every
                // later HUD draw land on the canvas.
                screenGraphics = gfx = cachedGraphics;
                drawChargeBar();
                int clipX = 0;
                int clipY = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
                gfx.setClip(0, clipY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 - 26 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298 - 26) - clipY);
                gfx.drawRegion(tileImage, 0, 0, viewWidth, viewHeight, 0, scrollX2 / 2, scrollY2 / 2 + 12, 20);
                sprites[3].drawSequence(0, scrollX2 / 2, scrollY2 / 2 + 12, 0);
                if (!compactLayout) {
                    drawSelectionRings(true, 11189247);
                }
                font.setPalette(0);
                font.drawText(fadeSpeed + "", 235, 298 - 5, 40);
            }
        }
        // Exactly one HUD variant runs per frame, in priority order: checkpoint HUD, game-over
        // background, intro, pause or result screen, then the normal HUD.
        if (!aiOnly) {
            if (checkpointFlag && !busy) {
                drawHud(!blockInput || pauseDepth != -1);
            } else if (gameOver2) {
                drawBackground();
            } else if (bossFlag) {
                drawIntro();
            } else if (pauseDepth != 0) {
                // Positive depth: a title after stage 10, with string 118 instead of 115 at level
                // 1001. Depths other than 1 and 2 add "+number" after stage 26 and two side
                // sprites after stage 20, placed 11 pixels outside SpriteSheet.textWidth. For a
                // width of 40 they go at x 89 and 151.
                if (pauseDepth > 0) {
                    blockInput = false;
                    if (pauseDepth != 2) {
                        int unused = 0;
                        if (stage > 10) {
                            activeFont.setPalette(0);
                            int textId = 115;
                            if (currentLevel3 == 1001) {
                                textId = 118;
                            }
                            String title = getStringAt(0, textId);
                            activeFont.drawText(title, 120, 84, 3);
                        }
                    }
                    if (pauseDepth != 1 && pauseDepth != 2) {
                        if (stage > 26) {
                            iconSprite.drawText("+" + formatNumber(pauseDepth), 120, 106, 3);
                        }
                        if (stage > 20) {
                            sprites[18].drawSequence(5, (240 - SpriteSheet.textWidth - 22) / 2, 106, 0);
                            sprites[18].drawSequence(5, (240 + SpriteSheet.textWidth + 22) / 2, 106, 0);
                        }
                    }
                } else {
                    // Negative depth shows message 116, or 119 when coming from the menu. When
                    // delayI is set, a second string follows on a new line.
                    int textId = 116;
                    if (fromMenu) {
                        textId = 119;
                    }
                    String message = getStringAt(0, textId);
                    if (delayI != -1) {
                        String withBreak;
                        message = concatStrings(withBreak = concatStrings(message, "\n"), getStringAt(0, delayI));
                    }
                    short[] lines = activeFont.wrapText(message, 236, 298);
                    activeFont.setPalette(0);
                    activeFont.drawWrappedText(message, lines, 120, 92, 0, -1, 3);
                }
                // muted works as a one-shot latch. A cooldownTimer of exactly 5000 re-arms it, and
                // the next frame queues sound 4 or 5, stores difficulty3, saves, clears messages
                // and latches. Since the timer drops 125 per frame, starting at 5000 the sound
                // plays at 4875.
                if (cooldownTimer == 5000) {
                    muted = false;
                } else if (!muted) {
                    if (pauseDepth > 0) {
                        queueSound(4);
                    } else {
                        queueSound(5);
                    }
                    difficulty3 = animData2[difficulty];
                    syncSaveData(true);
                    clearMessages();
                    muted = true;
                }
                // The prompt appears once the timer is under 3000, which is 17 frames after
                // starting at 5000.
                if (cooldownTimer < 3000) {
                    drawDivider(215, 231);
                    activeFont.setPalette(0);
                    activeFont.drawText(getStringAt(0, 117), 120, 223, 3);
                }
                // When the timer runs out after stage 62, a blocked non-positive depth ends the
                // action and zeroes player health. Otherwise the pause and level are cleared.
                // Strings go back to the literal "" that the != "" tests compare against.
                if (cooldownTimer <= 0 && stage > 62) {
                    dirtyFlags = -1;
                    if (blockInput && pauseDepth <= 0) {
                        actionActive = false;
                        player.health = 0;
                    } else {
                        pauseDepth = 0;
                        currentLevel3 = -1;
                        pendingText = "";
                        captionA = "";
                        messageTimer3 = 0;
                    }
                }
                drawHud(false);
                cooldownTimer -= 125;
                // Arms the line fade with 10 when the notice screen is enabled.
                if (hudVisible && pauseDepth == 0) {
                    flashTimer = 10;
                }
            } else {
                int clipX = 0;
                int clipY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                int clipW = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int clipBottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                screenGraphics.setClip(0, clipY, clipW, clipBottom - clipY);
                if (!compactLayout) {
                    // messageTimer counts frames. After 30 frames the front message is dismissed;
                    // a front message whose time entry is 1 keeps bit 1 set so its text stays
                    // drawn.
                    messageTimer++;
                }
                if (messageCount > 0) {
                    if (messageTimer > 30) {
                        dismissMessage();
                        messageTimer = 0;
                    } else if (messageTimes[0] == 1) {
                        dirtyFlags |= 1;
                    }
                }
                if (!aiOnly) {
                    // Blinks on even frames when defaultAlpha is above 0 and either the progress
                    // timer is negative or bonusTimer is within 10 of the threshold for level
                    // defaultAlpha. The defaultAlpha test comes first, so index -1 is never read.
                    boolean blink = defaultAlpha > 0 && (progressTimer < 0 || bonusTimer < levelThresholds[defaultAlpha - 1] + 10) && frameCounter % 2L == 0L;
                    // Each HUD strip sets its own clip, refills its background with fillHudBar and
                    // redraws only that strip. This one covers the top left, 76x18.
                    if ((dirtyFlags & 0x10) == 16 || blink) {
                        int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                        int right = 76 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 76;
                        int bottom = 18 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 18;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        fillHudBar(true);
                        drawSlotRow(8, 8, defaultAlpha, blink);
                    }
                    // Only when bits 2, 4 and 8 are all set does the whole bottom bar get
                    // refilled.
                    if ((dirtyFlags & 0xe) == 14) {
                        int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                        int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                        int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        fillHudBar(false);
                    }
                    // With input blocked, the left slot from x 5 to 65 shows primaryIndex + 1.
                    if (blockInput) {
                        if ((dirtyFlags & 4) == 4) {
                            int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                            int right = 65 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 65;
                            int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                            screenGraphics.setClip(5, top, right - 5, bottom - top);
                            fillHudBar(false);
                            drawLabel(15, 298 - 15, primaryIndex + 1, 65, 4);
                        }
                    } else {
                        if ((dirtyFlags & 4) != 0) {
                            int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                            int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                            int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                            screenGraphics.setClip(135, top, right - 135, bottom - top);
                            fillHudBar(false);
                        }
                        if ((dirtyFlags & 4) != 0) {
                            System.out.println("Weapon  sssssssssssssssss");
                            if (aiOnly) {
                                int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                                int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                                screenGraphics.setClip(0, top, right, bottom - top);
                                sprites[1].drawElement(3, 0, 145, 281, 0);
                                drawLabel(215, 289, currentGear, 64, fadeSpeed * defaultGear);
                            } else {
                                int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                                int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                                screenGraphics.setClip(135, top, right - 135, bottom - top);
                                // The weapon is drawn in the area right of x 135, except in player
                                // state 3.
                                if (player.stateBytes[0] != 3) {
                                    drawWeapon(215, 298 - 15, 168, 296, player.stateBytes[3], true);
                                }
                            }
                        }
                    }
                    if ((dirtyFlags & 0x102) != 0) {
                        // When canLand is set, a red health bar 133 pixels at full is drawn;
                        // health 50 gives 66 pixels.
                        if (canLand) {
                            int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                            int right = 133 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 133;
                            int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                            screenGraphics.setClip(0, top, right, bottom - top);
                            fillHudBar(false);
                            int barY = 283;
                            int barX = 0;
                            screenGraphics.setColor(-65536);
                            screenGraphics.fillRect(0, 283, health * 133 / 100, 10);
                            sprites[0].drawSequence(1, 0, 283, 0);
                        } else {
                            int top = 272 > SpriteSheet.lastY ? 272 : SpriteSheet.lastY;
                            int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                            int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                            screenGraphics.setClip(163, top, right - 163, bottom - top);
                            fillHudBar(false);
                            drawPowerMeter();
                            int meterTop = 273 > SpriteSheet.lastY ? 273 : SpriteSheet.lastY;
                            int meterRight = 94 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 94;
                            int meterBottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                            screenGraphics.setClip(37, meterTop, meterRight - 37, meterBottom - meterTop);
                            Graphics meterGraphics = screenGraphics;
                            // blend from red to green by the player's remaining stat
                            int ratio = player.stats[0] * 255 / player.stats[1];
                            int lowColor = 16711680;
                            int highColor = 65280;
                            meterGraphics.setColor(((0 + 255 * (255 - ratio)) / 255 & 0xff) << 16
                                    | ((255 * ratio + 0 * (255 - ratio)) / 255 & 0xff) << 8
                                    | (0 + 0 * (255 - ratio)) / 255 & 0xff);
                            screenGraphics.fillRect(37, 273, 57, 25);
                            sprites[0].drawSequence(15, 15, 298, 0);
                        }
                    }
                    // Bit 1 repaints the front message and the price, costTable[difficulty] plus
                    // bonusAmount, at the top right. The price also repaints on game over, boss
                    // and blocked-result frames.
                    if (!compactLayout && (dirtyFlags & 1) == 1) {
                        if (pauseDepth == 0) {
                            if (messageCount > 0) {
                                int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                                int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                                screenGraphics.setClip(0, top, right, bottom - top);
                                String message = labels2[0];
                                fontRenderer.setPalette(0);
                                short[] lines = fontRenderer.wrapText(message, 210, 298);
                                fontRenderer.drawWrappedText(message, lines, 120, 74, 0, -1, 17);
                            }
                            if (messageCount <= 0 || messageTimes[0] == 1) {
                                int unusedX = 0;
                                int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                                int bottom = 18 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 18;
                                screenGraphics.setClip(76, top, right - 76, bottom - top);
                                fillHudBar(true);
                                introSprite.drawText(formatPrice(costTable[difficulty] + bonusAmount), 186, 3, 24);
                            }
                        }
                        if (gameOver2 || bossFlag || blockInput && pauseDepth < 0) {
                            int unusedX = 0;
                            int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                            int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                            int bottom = 18 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 18;
                            screenGraphics.setClip(76, top, right - 76, bottom - top);
                            fillHudBar(true);
                            introSprite.drawText(formatPrice(costTable[difficulty] + bonusAmount), 186, 3, 24);
                        }
                    }
                    // The caption is centred on cell (fadeA, fadeB). Width and height are moved
                    // into fixed point with << 8 so the centre can be taken before the single >>
                    // 8. The doorCol icon alternates frames every two frames.
                    if (captionA != "") {
                        int unusedX = 0;
                        int top = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
                        int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                        int bottom = 272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        int cellX = toPixelX(fadeA, fadeB);
                        int cellY = toPixelY(fadeA, fadeB);
                        int cellW = getCellFlagA(fadeA, fadeB) << 8;
                        int cellH = getCellFlagB(fadeA, fadeB) << 8;
                        int labelX = (cellX + cellW / 2 >> 8) + cameraX4;
                        int labelY = (cellY + cellH / 2 >> 8) + cameraY4;
                        fontRenderer.setPalette(0);
                        fontRenderer.drawTextBlock(captionA, labelX, labelY, 33, 240, 0, 50, false, true);
                        sprites[1].drawElement(doorCol, (int) (frameCounter >> 1 & 1L), labelX, labelY, 0);
                    }
                }
                // When charging turns from true to false, everything is marked dirty below so the
                // area the bar covered is repainted.
                boolean charging = drawChargeBar();
                if (!aiOnly) {
                    drawMinimap();
                }
                int fullTop = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                int fullRight = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int fullBottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                screenGraphics.setClip(0, fullTop, fullRight, fullBottom - fullTop);
                paintSprites();
                if (gameMode == 2 && focusUnit != null && (player.flags & 0x2000000) != 0) {
                    drawHealthBar(focusUnit);
                }
                if (attackTarget != null && (player.flags & 0x200) != 0 && !actionActive) {
                    drawHealthBar(attackTarget);
                }
                if (!canLand && (player.flags & 4) != 0) {
                    drawHealthBar(player);
                }
                if (hasSound && !checkpointFlag && pauseDepth == 0 && pendingText == "" && !gameOver2 && !bossFlag) {
                    int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                    int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                    int bottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                    screenGraphics.setClip(0, top, right, bottom - top);
                    drawCornerIcon(screenGraphics, 233, 295, false, 7, 16777215, 16777215);
                }
                // End-of-frame flag rollover: a set 0x100 becomes bit 2, so the health area
                // repaints next frame; otherwise all flags clear. Health under 20 sets 0x100 again
                // on even frames, which gives a blink.
                if ((dirtyFlags & 0x100) != 0) {
                    dirtyFlags = (dirtyFlags &= ~0x100) | 2;
                } else {
                    int previousFlags = dirtyFlags;
                    dirtyFlags = 0;
                }
                if (canLand && player.stats[0] < 20 && (frameCounter & 1L) == 0L) {
                    dirtyFlags |= 0x100;
                }
                // When no health bar overlay is active and nameLabelY is above 18, it resets to
                // 298 and bits 0x431 are marked dirty.
                if ((attackTarget == null || (player.flags & 0x200) == 0 || actionActive) && (canLand || (player.flags & 4) == 0) && nameLabelY < 18) {
                    nameLabelY = 298;
                    dirtyFlags |= 0x431;
                }
                if (!charging && charging != lastChargeState) {
                    int previousFlags = dirtyFlags;
                    dirtyFlags = -1;
                }
                lastChargeState = charging;
                int sceneTop = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
                int sceneRight = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int sceneBottom = 272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272;
                screenGraphics.setClip(0, sceneTop, sceneRight, sceneBottom - sceneTop);
            }
            // horizontal line fade
            if (!checkpointFlag && screenMode == 5 && flashTimer > 0) {
                int fadeX = 0;
                int fadeTop = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                gfx.setClip(0, fadeTop, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298) - fadeTop);
                gfx.setColor(0);
                int step;
                if (hudVisible && pauseDepth == 0) {
                    step = flashTimer + 1;
                    gfx.fillRect(0, 0, 240, 36);
                    gfx.fillRect(0, 272, 240, 26);
                } else {
                    step = 10 - flashTimer;
                }
                for (int lineY = 0; lineY < 298; lineY += step) {
                    gfx.drawLine(0, lineY, 240, lineY);
                }
                dirtyFlags = -1;
            }
        }
        // Read by the touch-marker test below.
        hideHud = shouldHideHud();
        if (!aiOnly && !debugDraw) {
            gfx.translate(-scrollX, -scrollY);
        }
        if (aiOnly) {
            // Pairs with SpriteSheet.setGraphics in the offscreen path.
            SpriteSheet.restoreGraphics();
        }
        updateMissionSelect();
        // Touch region 26, 12x25 at (228, 273), is removed and added again every frame unless
        // compactLayout is set.
        removeEvent(26);
        if (!compactLayout) {
            addEvent(228, 298 - 25, 12, 25, 26);
            // A pointer inside x 202 to 228 and y 273 to 293 while active acts like a held key:
            // keyHold and actionFlags both get 0x40000.
            if (pointerX >= 202 && pointerX <= 228 && pointerY >= 298 - 25 && pointerY <= 298 - 5 && active) {
                keyHold = 262144;
                actionFlags |= 0x40000;
            }
            // The chat bubble shows in player state 4 during an action, near dialogC or the stored
            // hint point, when the squared distance is below 2500. hintX/hintY keep dialogC's last
            // position after dialogC clears. Images change only on odd animFrame % 8, so even
            // values reuse the last one.
            if (player.stateBytes[0] == 4 && actionActive && (dialogC != null || hintX != -1 && hintY != -1)) {
                if (dialogC != null) {
                    hintX = dialogC.posX;
                    hintY = dialogC.posY;
                }
                System.out.println(new StringBuffer().append("Interactuion 2222222222222222222      ")
                        .append(player.distanceSquaredToPoint(hintX, hintY)).append("    ").append((hintX >> 8) - cameraX3).append("   ").append((hintY >> 8) - cameraY3)
                        .toString());
                if (player.distanceSquaredToPoint(hintX, hintY) < 2500) {
                    try {
                        if (animFrame % 8 == 1) {
                            backgroundImage2 = Image.createImage("/chat1.png");
                        } else if (animFrame % 8 == 3) {
                            backgroundImage2 = Image.createImage("/chat2.png");
                        } else if (animFrame % 8 == 5) {
                            backgroundImage2 = Image.createImage("/chat3.png");
                        } else if (animFrame % 8 == 7) {
                            backgroundImage2 = Image.createImage("/chat4.png");
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Exception ").append(e).toString());
                    }
                    gfx.drawImage(backgroundImage2, (player.posX >> 8) - cameraX3 - 10, (player.posY >> 8) - cameraY3 - 40, 0);
                    chatShownA = true;
                }
            }
            // Second bubble test, against the hint tile for a pending action, with <= instead of
            // <.
            if (player.stateBytes[0] == 4 && actionActive && pendingAction != -1 && player.distanceSquaredToPoint(hintTileX, hintTileY) <= 2500) {
                System.out.println(new StringBuffer().append("Interactuion 111111111111111111   ")
                        .append(player.distanceSquaredToPoint(hintTileX, hintTileY)).toString());
                try {
                    if (animFrame % 8 == 1) {
                        backgroundImage2 = Image.createImage("/chat1.png");
                    } else if (animFrame % 8 == 3) {
                        backgroundImage2 = Image.createImage("/chat2.png");
                    } else if (animFrame % 8 == 5) {
                        backgroundImage2 = Image.createImage("/chat3.png");
                    } else if (animFrame % 8 == 7) {
                        backgroundImage2 = Image.createImage("/chat4.png");
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Exception ").append(e).toString());
                }
                gfx.drawImage(backgroundImage2, (player.posX >> 8) - cameraX3 - 10, (player.posY >> 8) - cameraY3 - 40, 0);
                chatShownB = true;
            }
            // When tryStep reports true, a fence icon is drawn above the player; the second fence
            // image is used when animFrame % 5 is 0.
            if (actionActive && player.tryStep()) {
                System.out.println("HIIIIIIIIII FENCE AHEADDDD");
                try {
                    if (animFrame % 5 == 0) {
                        iconImage = Image.createImage("/fence2.png");
                    } else {
                        iconImage = Image.createImage("/fence1.png");
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Exception ").append(e).toString());
                }
                gfx.drawImage(iconImage, (player.posX >> 8) - cameraX3 - 10, (player.posY >> 8) - cameraY3 - 40, 0);
                canHit = true;
            }
            // The touch marker is drawn only in screenMode 5, with pointerY from 27 to 264 and the
            // HUD not hidden.
            if (screenMode != 5 || pointerY >= 265 || pointerY <= 26 || hideHud) {
                return;
            }
            try {
                // Each image is loaded once, on first use, and kept in its static field.
                if (fontImage == null) {
                    fontImage = Image.createImage("/small.png");
                }
                if (bgImage == null) {
                    bgImage = Image.createImage("/big.png");
                }
                if (backBuffer2 == null) {
                    backBuffer2 = Image.createImage("/medium.png");
                }
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage("/block.png");
                }
            } catch (Exception e) {
                Exception error = e;
                e.printStackTrace();
            }
            // pointer marker: fixed, cycling or shrinking once
            if (dragState == 0) {
                screenGraphics.drawImage(bgImage, pointerX, pointerY, 3);
            }
            if (dragState == 2) {
                if (pointerState % 8 == 1 || pointerState % 8 == 2) {
                    screenGraphics.drawImage(bgImage, pointerX, pointerY, 3);
                }
                if (pointerState % 8 == 3 || pointerState % 8 == 4) {
                    screenGraphics.drawImage(backBuffer2, pointerX, pointerY, 3);
                }
                if (pointerState % 8 == 5 || pointerState % 8 == 6) {
                    screenGraphics.drawImage(fontImage, pointerX, pointerY, 3);
                }
                if (pointerState % 8 == 7 || pointerState % 8 == 0) {
                    screenGraphics.drawImage(backgroundImage, pointerX, pointerY, 3);
                }
                pointerState++;
            }
            if (dragState == 1) {
                if (pointerState == 0) {
                    screenGraphics.drawImage(bgImage, pointerX, pointerY, 3);
                }
                if (pointerState == 1) {
                    screenGraphics.drawImage(backBuffer2, pointerX, pointerY, 3);
                }
                if (pointerState == 2) {
                    screenGraphics.drawImage(fontImage, pointerX, pointerY, 3);
                }
                if (pointerState == 3) {
                    screenGraphics.drawImage(backgroundImage, pointerX, pointerY, 3);
                }
                pointerState++;
            }
        }
    }
}
