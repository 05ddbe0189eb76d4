/*
 * Draws one frame of a 240x320 game screen. drawFrame picks one of three paths: an attract/prompt
 * screen, a switch into mode 17, or the full scene. The full scene draws a wrapping background,
 * map entities, focus markers, map layers, hint arrows, missiles, effects and actors, then result,
 * menu or HUD overlays, and finally flushes. All state lives in static fields shared with the rest
 * of the class, and drawFrame both reads and advances it: counters, timers and compaction of
 * active lists. uiDirtyFlags selects which HUD strips are repainted, and the normal HUD path
 * resets it at the end of each frame. When defeatPending is set, the scene is drawn into
 * backBuffer2 and then composited onto the real Graphics as a centred or offset map view.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static String statusText;
    private static int keyRepeat;
    private static Random random;
    private static int[] keyCodes;
    private static int menuCursor;
    private static byte[][] resourceData;
    static int loadProgress;
    /**
     * Per-index delay bytes; drawFrame does not read this table.
     */
    private static byte[] frameDelays = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
            60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player musicPlayer;
    private static long lastSoundTime = 0L;
    private static int hoverIndex = -1;
    private static boolean paused3 = false;
    private static long startTime2 = System.currentTimeMillis();
    private static int hintMask;
    private static boolean inMenu = false;
    private static boolean needsRedraw;
    /**
     * Sprite sheets addressed by fixed slot numbers, for example 2 for focus markers, 18 for small
     * icons, 20 for map entities and 24 for effect animations.
     */
    static Sprite[] sprites = new Sprite[31];
    static int screenState;
    static int viewMode;
    static int viewParam;
    private static int flashTimer;
    static boolean paused2;
    /**
     * World-to-screen offsets: a world pixel coordinate plus scrollX/scrollY gives its screen
     * position, with the 18-pixel top band already included in scrollY.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Counts down once per frame while it is zero or more, and drives the screen shake through
     * virtualCursorX/Y.
     */
    private static int endingTimer;
    private static int animStep = 0;
    private static int entryCount;
    private static int attackMode;
    private static long lastInputTime = 0L;
    private static boolean firstRun = false;
    public static boolean debugMode2 = false;
    /**
     * Holds the real target Graphics while the defeat view is drawn into backBuffer2; it is
     * non-null only after that redirect in the current frame.
     */
    private static Graphics pendingGraphics;
    private static boolean softKeyVisible = false;
    /**
     * Graphics that HUD and scene helpers draw on; during the defeat view it points at backBuffer2
     * until the composite step switches it back.
     */
    static Graphics screenGraphics = null;
    private static long currentTime;
    private static long frameDelta;
    static long animTick2 = 0L;
    private static long frameTime = 0L;
    private static long elapsed = 0L;
    private static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static boolean loadingBlocked = false;
    private static int[] layerOrder = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    /**
     * Shake offset applied with Graphics.translate before the scene is drawn and undone before the
     * flush.
     */
    private static int virtualCursorX;
    private static int virtualCursorY;
    private static int[][] gridCells;
    static boolean centerCamera = false;
    private static int selectedSlot;
    private static Image logoImage;
    private static byte[] saveData;
    private static byte[] optionData;
    private static boolean soundMuted;
    private static int[] gridX;
    private static int animTick;
    private static int animTarget;
    private static int animStep2;
    private static int[] gridY;
    private static int[] slotValues;
    private static int[] recordScores;
    private static int[] recordTimes;
    private static int[] recordLevels;
    private static int[] recordFlags;
    static boolean demoMode;
    private static Sprite infoPanel;
    static int[][] levelGrid;
    private static short[][] entityData;
    static byte[][] levelBlocks;
    static Actor player;
    static short energy;
    static byte difficulty2;
    static byte[] flags;
    static Actor targetSprite;
    static Actor cardEntry;
    static int rem100;
    private static int flashProgress;
    private static int flashTarget;
    private static int[] itemList;
    static boolean allowDialog;
    static boolean menuOpen;
    static boolean canJump;
    static boolean fadeState;
    static int cursorX2;
    static int cursorY2;
    static int pendingIcon;
    static int pendingIconSlot;
    static int cursorStepX;
    static int cursorStepY;
    private static int[] activeIds;
    private static int[] activeSlots;
    private static int[] levelThresholds;
    private static int hintHeight;
    private static boolean overlayActive;
    static String levelName;
    private static Bubble bubble;
    private static Sprite scoreFont;
    private static Sprite endingSprite;
    private static Sprite helpPanel;
    static Sprite textRenderer;
    private static String[] itemNames;
    private static int[] messageFlags;
    private static int hintTimer;
    private static int displayTimer;
    /**
     * Bitmask of HUD regions to repaint: 0x10 is the top-left header, 1 the score, 4 the
     * bottom-right slot, 0xe (all three bits) clears the whole bottom bar, 0x102 the energy or
     * health gauge; -1 repaints everything.
     */
    public static int uiDirtyFlags;
    private static boolean lastCutsceneFlag;
    public static int bannerY;
    private static short[][] auxLayerA;
    static int selectedIndex;
    private static boolean resetSound;
    static int gameMode;
    private static int deferredKey;
    private static int focusX;
    private static int focusY;
    private static int focusWidth;
    private static int focusHeight;
    private static int pointerDirection;
    private static short actionFlags;
    private static int bubbleX;
    private static int bubbleY;
    private static int bubbleWidth;
    private static int bubbleHeight;
    static boolean loadPending;
    static boolean resumeMode;
    static boolean defeatPending;
    private static byte roundNumber;
    private static int fadeTimer;
    private static int transitionTimer;
    private static int phase;
    static Actor selectedActor;
    private static String currentText;
    private static int dialogPos;
    private static int focusX2;
    private static int focusY2;
    private static String caption;
    private static int captionIcon;
    private static int bonusPoints;
    private static byte menuIndex;
    private static int actionState;
    private static int animDelay;
    private static int chapterCount;
    static int choiceIndex;
    /**
     * Two bits per entry, four entries per byte; drawFrame reads the low bit of each pair for
     * chapter markers, and the low two bits of bytes 0 and 2 to suppress hint arrows.
     */
    private static final byte[] achievementBits;
    private static int rewardBaseX;
    private static int rewardBaseY;
    private static int rewardVelocity;
    private static int rewardPhase;
    private static int rewardEnd;
    private static int rewardStep;
    private static Actor escortTarget;
    private static int portraitX;
    private static int portraitY;
    static int mapWidth;
    static int mapHeight;
    private static byte frameA;
    private static byte frameB;
    private static byte coinsDisplay;
    private static int rewardCount;
    private static short[] activeTriggers;
    /**
     * Six ints per missile: x and y in 8.8 fixed point, a direction vector, a type and a length
     * factor that is divided by 12; a negative x marks a free slot.
     */
    private static final int[] missileData;
    /**
     * Four ints per effect: x and y in 8.8 fixed point, a kind (0, 1 or 2) and a timer; -1 in x
     * marks a free slot.
     */
    private static final int[] effectData2;
    static byte[] mapLayout;
    static int[] originX;
    static int[] originY;
    public static Image backBuffer;
    private static Graphics backBuffer2;
    /**
     * Four ints used as left, top, right and bottom; computeEntityBounds and visitEntitiesAround
     * share it as scratch space.
     */
    static int[] clipRect;
    private static int camTileX;
    private static int camTileY;
    private static int screenId;
    private static int activeCount;
    /**
     * Each entry packs an entityData row in the high 16 bits and a record offset in the low 16;
     * offset/13 gives the record number, so records are 13 shorts long.
     */
    private static int[] activeEntries;
    /**
     * Filled by visitEntitiesAround; each entry packs a record offset in bits 20-31, an entityData
     * row in bits 10-19 and an origin index in bits 0-9, and -1 or -2 are skipped.
     */
    private static int[] drawOrder;
    private static int drawCount;
    private static int dedupCount;
    /**
     * Each key packs a mapLayout index in the high 16 bits and a record offset in the low 16;
     * dedupCount says how many are live.
     */
    private static int[] dedupKeys;

    /**
     * Takes its steps in order: early-return screens first, then per-frame list upkeep, then
     * scene, then overlays and HUD, then undoing the translate and graphics redirects before
     * flushScreen. Skipping the final steps would leave the shake translate or the back-buffer
     * target in place for the next frame.
     */
    private static void drawFrame(Graphics g) {
        // While paused3 is set nothing is drawn or flushed, so the previous frame stays on screen.
        if (paused3) {
            return;
        }
        // Attract screen: shown in the menu when no action result is up, no scan-line transition
        // is running and fewer than 10 seconds have passed since the last input.
        if (inMenu && actionState == 0 && animStep == -1 && currentTime - lastInputTime < 10000L) {
            // Attract screen: the prompt text switches after five seconds
            int screenTop = 0 > Sprite.clipY ? 0 : Sprite.clipY;
            g.setClip(0, screenTop, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                    (320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320) - screenTop);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            sprites[18].paintStill(5, 98, 20, 0);
            sprites[18].paintStill(5, 120, 20, 0);
            sprites[18].paintStill(5, 142, 20, 0);
            byte[] pressKey;
            // The two prompt pairs depend on whether a key is deferred; with no deferred key,
            // backBuffer2 is also cleared to black.
            if (deferredKey != -1) {
                pressKey = getBlobSegment(0, currentTime - lastInputTime < 5000L ? 310 : 311);
            } else {
                pressKey = getBlobSegment(0, currentTime - lastInputTime < 5000L ? 312 : 313);
                backBuffer2.setClip(0, 0, 240, 320);
                backBuffer2.setColor(0);
                backBuffer2.fillRect(0, 0, 240, 320);
            }
            textRenderer.setPalette(0);
            // wrapText returns the line lengths that drawWrapped needs, wrapped at 210 pixels.
            short[] pressKeyW = textRenderer.wrapText(pressKey, 210, 320);
            textRenderer.drawWrapped(pressKey, pressKeyW, 120, 160, 0, -1, 3);
            sprites[6].setVariant(deferredKey != -1 ? 0 : 1);
            sprites[6].paint(0, 0, 100, 310, 0);
            // Takes the first element of the last triple in activeTriggers as a sprite slot: with
            // 9 entries the index is (3-1)*3 = 6. The array needs at least three entries.
            int screenLen = (activeTriggers.length / 3 - 1) * 3;
            short screenId2 = activeTriggers[screenLen];
            sprites[screenId2].paint(0, 0, 140, 300, 0);
            return;
        }
        // A pending animTarget with no selection and no result screen resets the animation
        // counters, saves the layout and switches to mode 17; the frame returns without drawing or
        // flushing.
        if (animTarget != -1 && selectedIndex < 0 && actionState == 0) {
            animStep2 = 0;
            animTick = 0;
            pushLayout();
            setMode(17);
            stopPlayer(255);
            return;
        }
        // Worked shake example: endingTimer 9 gives 9/2%7 = 4 on both axes; bit 0 is set so x
        // becomes -4, bit 1 is clear so y stays 4.
        if (!debugMode2 && endingTimer >= 0) {
            endingTimer--;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            if (endingTimer > 0 && !menuOpen && !fadeState) {
                // Screen shake
                int diffX = endingTimer / 2 % 7;
                int diffY = endingTimer / 2 % 7;
                if ((endingTimer & 1) == 1) {
                    diffX = -diffX;
                }
                if ((endingTimer & 2) == 2) {
                    diffY = -diffY;
                }
                virtualCursorX = diffX;
                virtualCursorY = diffY;
            } else {
                // Once the timer reaches 0, or while a menu or loading screen is up, the shake
                // offset is reset.
                resetCursor();
            }
            // The whole screen is cleared to black each countdown frame, so every HUD region is
            // marked for repaint.
            uiDirtyFlags = -1;
        }
        if (!loadPending && selectedIndex >= 0 && !resumeMode && (transitionTimer >= 0 || actionState == 0 && fadeTimer > 0)) {
            if (defeatPending) {
                screenGraphics.setClip(0, 22, 240, 272);
            } else {
                screenGraphics.setClip(0, 40, 240, 254);
            }
        }
        // While a defeat view shows text, the playfield clip is shortened by the last text height
        // so the scene does not overdraw the text panel.
        if (defeatPending && currentText != "" && actionState == 0) {
            screenGraphics.setClip(0, 18, 240, 271 + hintHeight - Sprite.lastTextHeight - 4);
        } else {
            screenGraphics.setClip(0, 18, 240, 276);
        }
        // Cleared every frame; only the defeat branch below sets it, and the composite step tests
        // it.
        pendingGraphics = null;
        if (dedupCount > 0 && !demoMode && centerCamera) {
            // Pick one random fading-out effect per frame
            int rand = randomInRange(0, dedupCount);
            // An effect is toggled only when rand2 falls below 20 of the 0..500 range, so it
            // happens in a small share of frames.
            int rand2 = randomInRange(0, 500);
            short[][] dm = entityData;
            if (rand2 < 20) {
                // The low 5 bits of the mapLayout entry give the entityData row. At record
                // offset+4, bit 0x20 is flipped and 0x10 is set, then the bounds are recomputed
                // for the changed record.
                int currentTileX = dedupKeys[rand] >> 16 & 0xffff;
                int currentTileY = mapLayout[currentTileX] & 0x1f;
                int currentTileZ = dedupKeys[rand] & 0xffff;
                dm[currentTileY][currentTileZ + 4] ^= 0x20;
                dm[currentTileY][currentTileZ + 4] |= 0x10;
                computeEntityBounds(currentTileX, currentTileZ);
            }
            // Drop effects that left the view
            for (int i = 0; i < dedupCount; i++) {
                int currentTileX = dedupKeys[i] >> 16 & 0xffff;
                int currentTileY = mapLayout[currentTileX] & 0x1f;
                int currentTileZ = dedupKeys[i] & 0xffff;
                // computeEntityBounds leaves map-space bounds in clipRect; they are moved to
                // screen space by subtracting the camera and adding the 18-pixel top band, keeping
                // width and height.
                computeEntityBounds(currentTileX, currentTileZ);
                int dx = clipRect[2] - clipRect[0];
                int dy = clipRect[3] - clipRect[1];
                clipRect[0] = clipRect[0] - camTileX;
                clipRect[1] = clipRect[1] - camTileY + 18;
                clipRect[2] = clipRect[0] + dx;
                clipRect[3] = clipRect[1] + dy;
                // Keys whose bounds miss the playfield (x 0..240, y 18..294) are marked -1, and
                // their 0x20 bit is cleared.
                if (!intersects(clipRect, 0, 18, 240, 276)) {
                    dedupKeys[i] = -1;
                    dm[currentTileY][currentTileZ + 4] &= ~0x20;
                }
            }
            // In-place compaction: j counts the removed keys seen so far, and each survivor moves
            // left by j. For example [a, -1, b] becomes [a, b] with dedupCount 2, keeping order.
            int j = 0;
            for (int i = 0; i < dedupCount; i++) {
                if (dedupKeys[i] == -1) {
                    j++;
                } else {
                    dedupKeys[i - j] = dedupKeys[i];
                }
            }
            dedupCount -= j;
        }
        // Advances each active record's frame counter at offset+8 until it reaches the last frame
        // of the sequence at offset+7; updateRecord is told which record (offset/13) changed.
        if (entityData != null) {
            short[][] dm = entityData;
            Sprite mSp = sprites[20];
            for (int i = 0; i < activeCount; i++) {
                int tile = activeEntries[i] >> 16 & 0xffff;
                int off = activeEntries[i] & 0xffff;
                if ((dm[tile][off + 8] & 0xff) < mSp.getSequenceLength(dm[tile][off + 7]) - 1) {
                    dm[tile][off + 8]++;
                    updateRecord(tile, off / 13);
                }
                // An entry whose row is no longer among activeIds is retired: its sequence and
                // counter are zeroed and it is marked -1. activeIds must have at least
                // activeSlots.length entries.
                int m = 0;
                for (int j = 0; j < activeSlots.length; j++) {
                    if (tile == activeIds[j]) {
                        m = 1;
                        break;
                    }
                }
                if (m == 0) {
                    activeEntries[i] = -1;
                    dm[tile][off + 7] = 0;
                    dm[tile][off + 8] = 0;
                    updateRecord(tile, off / 13);
                }
            }
            // Same order-keeping compaction as for dedupKeys.
            int j = 0;
            for (int i = 0; i < activeCount; i++) {
                if (activeEntries[i] == -1) {
                    j++;
                } else {
                    activeEntries[i - j] = activeEntries[i];
                }
            }
            activeCount -= j;
        }
        // Defeat view: the real screen is cleared, the arrow is drawn unless choiceIndex is 1, and
        // the map is rendered with the portrait offset added to the scroll.
        if (defeatPending) {
            uiDirtyFlags = -1;
            if (!demoMode) {
                drawSelections(true, 0);
            }
            g.setColor(0);
            int sy = 0 > Sprite.clipY ? 0 : Sprite.clipY;
            g.setClip(0, sy, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                    (320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320) - sy);
            g.fillRect(0, 0, 240, 320);
            if (choiceIndex != 1) {
                drawArrow(g, 233, 317, false, 7, 16777215, 16777215);
            }
            scrollX = -(camTileX + portraitX);
            scrollY = -(camTileY + portraitY);
            renderMap();
            // The real Graphics is kept in pendingGraphics, and all later scene drawing goes to
            // backBuffer2 until the composite step switches back.
            pendingGraphics = g;
            screenGraphics = g = backBuffer2;
            Sprite.setGraphics(g);
        } else {
            if (!debugMode2) {
                // Shake offset applied here; it is undone near the end under the same conditions.
                g.translate(virtualCursorX, virtualCursorY);
            }
            int viewTop = 18 > Sprite.clipY ? 18 : Sprite.clipY;
            g.setClip(0, viewTop, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                    (294 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 294) - viewTop);
            scrollX = -camTileX;
            // Adding 18 shifts world rows below the top HUD band.
            scrollY = -camTileY + 18;
            // Background tiles as a 264x308 wrapping image
            int offsetX = camTileX % 264;
            int offsetY = camTileY % 308;
            int cropW = 264 - offsetX;
            int cropX = 264 - cropW;
            int cropH = 308 - offsetY;
            int cropY = 308 - cropH;
            // The four blits are bracketed by beginBackground and endBackground.
            beginBackground();
            drawClippedImage(backBuffer, 0, 18, cropW, cropH, 0 - offsetX, 18 - offsetY);
            drawClippedImage(backBuffer, cropW, 18, cropX, cropH, cropW, 18 - offsetY);
            drawClippedImage(backBuffer, 0, 18 + cropH, cropW, cropY, 0 - offsetX, 18 + cropH);
            drawClippedImage(backBuffer, cropW, 18 + cropH, cropX, cropY, cropW, 18 + cropH);
            endBackground();
            if (entityData != null) {
                short[][] dm = entityData;
                Sprite mSp = sprites[20];
                // Batch mode stays on for the entity loop; the palette is moved up by half of
                // paletteCount when centerCamera is set and alternate palettes exist, and both are
                // restored after the loop.
                Sprite.batchMode = true;
                int oldFrame = mSp.getPalette();
                if (mSp.hasAltPalettes) {
                    if (centerCamera) {
                        mSp.setPalette(mSp.getPalette() + mSp.paletteCount / 2);
                    } else {
                        mSp.setPalette(mSp.getPalette());
                    }
                }
                // visitEntitiesAround fills drawOrder for the full 264x308 background extent and
                // sets drawCount.
                drawCount = 0;
                clipRect[0] = 0;
                clipRect[1] = 0;
                clipRect[2] = 264;
                clipRect[3] = 308;
                visitEntitiesAround(clipRect, -1000000, -1, true, -1);
                for (int j = 0; j < drawCount; j++) {
                    if (drawOrder[j] == -1) continue;
                    if (drawOrder[j] == -2) continue;
                    // Because + binds tighter than >>, the shift is 20. For example 0x00501403
                    // decodes to record offset 5, row 5 and origin 3.
                    int tile = drawOrder[j] >> 10 + 10 & 0xfff;
                    int c = drawOrder[j] >> 10 & 0x3ff;
                    int i = drawOrder[j] & 0x3ff;
                    if (dm[c] == null) continue;

                    int screenX3 = originX[i];
                    int screenY3 = originY[i];

                    short owner;
                    // The owner at offset+5 is negative for no owner; otherwise the record is
                    // drawn only when visited from that origin index, so a record reached from
                    // several origins is drawn once.
                    if ((owner = dm[c][tile + 5]) < 0 || owner == i) {
                        // The base tile at offset+6 is replaced by the sequence at offset+7 when
                        // that is nonzero; -1 means nothing is drawn.
                        short tileId = dm[c][tile + 6];
                        if (dm[c][tile + 7] != 0) tileId = dm[c][tile + 7];
                        if (tileId != -1) {
                            short mat = dm[c][tile + 4];
                            if (dm[c][tile + 7] != 0) tileId = dm[c][tile + 7];

                            // Record x,y plus the origin offset gives the world position, which is
                            // then moved to screen space like the background.
                            int tileX = dm[c][tile + 0] + screenX3;
                            int tileY = dm[c][tile + 1] + screenY3;
                            int screenX2 = tileX - camTileX;
                            int screenY2 = tileY - camTileY + 18;
                            int subframe;

                            // A one-shot sequence shows the frame chosen by its counter and holds
                            // the last frame once finished; otherwise the tile loops with the
                            // global animTick2.
                            if (dm[c][tile + 7] != 0) {
                                if ((dm[c][tile + 8] & 0xff) < mSp.getSequenceLength(dm[c][tile + 7]) - 1)
                                    subframe = mSp.frameAt((int) tileId, (long) (dm[c][tile + 8] & 0xff));
                                else
                                    subframe = mSp.getFrameCount(tileId) - 1;
                            } else
                                subframe = mSp.frameAt(tileId, animTick2);

                            // The low 3 bits of the field at offset+4 are passed as the last paint
                            // argument.
                            mSp.paint(tileId, subframe, screenX2, screenY2, mat & 7);
                        }
                    }
                }
                mSp.setPalette(oldFrame);
                Sprite.batchMode = false;
            }
            int hudTop = 18 > Sprite.clipY ? 18 : Sprite.clipY;
            g.setClip(0, hudTop, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                    (294 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 294) - hudTop);
            // phase advances every frame outside demo mode and drives the blinking and bobbing
            // below.
            if (!demoMode) {
                phase++;
            }
            if (!defeatPending && actionState == 0 && chapterCount >= 0) {
                if (selectedIndex >= 0) {
                    // Focus coordinates are 8.8 fixed point; the marker is drawn only if its
                    // rectangle overlaps x 0..240 and y 18..276.
                    if (gameMode == 10 || gameMode == 4 || gameMode == 11 || gameMode == 33 || gameMode == 17) {
                        int mAnimX = (focusX >> 8) + scrollX;
                        int mAnimY = (focusY >> 8) + scrollY;
                        if (mAnimX < 240 && mAnimX + focusWidth >= 0 && mAnimY < 276 && mAnimY + focusHeight >= 18) {
                            // With a direction set, five dots are placed at the odd tenths (1/10
                            // to 9/10) along one edge: 0 for the right edge, 8 for the left, 4 for
                            // the top, otherwise the bottom. Every tenth phase is skipped to make
                            // them blink.
                            if (pointerDirection != 255 && pointerDirection != -1) {
                                if (phase % 10 != 0) {
                                    bubble.setStyle(6 + (pointerDirection >> 2));
                                    for (int k = 0; k < 5; k++) {
                                        if (pointerDirection == 0) {
                                            bubble.x = mAnimX + focusWidth;
                                            bubble.y = mAnimY + ((k << 1) + 1) * focusHeight / 10;
                                        } else if (pointerDirection == 8) {
                                            bubble.x = mAnimX;
                                            bubble.y = mAnimY + ((k << 1) + 1) * focusHeight / 10;
                                        } else if (pointerDirection == 4) {
                                            bubble.x = mAnimX + ((k << 1) + 1) * focusWidth / 10;
                                            bubble.y = mAnimY;
                                        } else {
                                            bubble.x = mAnimX + ((k << 1) + 1) * focusWidth / 10;
                                            bubble.y = mAnimY + focusHeight;
                                        }
                                        bubble.paint(screenGraphics);
                                    }
                                }
                            } else {
                                // Without a direction, a cursor is centred on the focus; palette 4
                                // is used for a selected non-player actor with flag 0x800,
                                // otherwise palette 2.
                                int frameOffs = 2;
                                if (selectedActor != null && (selectedActor.flags & 0x800) != 0 && selectedActor != player) {
                                    frameOffs = 4;
                                }
                                int idx = (actionFlags & 2) == 0 && !resumeMode ? 1 : 0;
                                // animTick2 is clamped at 0 before choosing a frame.
                                int frame = sprites[2].frameAt(idx, animTick2 < 0L ? 0L : animTick2);
                                sprites[2].setPalette(frameOffs);
                                sprites[2].paint(idx, frame, mAnimX + focusWidth / 2, mAnimY + focusHeight / 2, 0);
                            }
                            // The focus rectangle is marked for redraw whether or not anything was
                            // painted this phase.
                            invalidateRect(mAnimX, mAnimY, focusWidth, focusHeight);
                        }
                        // The second highlight is drawn only on phases 1 and 3; from phase 4 on,
                        // its coordinates are set to -1.
                        int mBubbleX = (bubbleX >> 8) + scrollX;
                        int mBubbleY = (bubbleY >> 8) + scrollY;
                        if (mBubbleX < 240 && mBubbleX + bubbleWidth >= 0 && mBubbleY < 276 && mBubbleY + bubbleHeight >= 18) {
                            if (phase != 1 && phase != 3) {
                                if (phase > 2) {
                                    bubbleX = -1;
                                    bubbleY = -1;
                                }
                            } else {
                                screenGraphics.setColor(16777215);
                                if (!resumeMode) {
                                    // An ellipse is drawn unless the mode is 4 or 33 with action
                                    // flag 2 set and flag 4 clear, in which case a rectangle is
                                    // drawn.
                                    if (gameMode != 4 && gameMode != 33 || (actionFlags & 2) == 0 || (actionFlags & 4) != 0) {
                                        screenGraphics.fillArc(mBubbleX - 1, mBubbleY - 1 + bubbleHeight / 4, bubbleWidth + 2, bubbleHeight / 2 + 2, 0, 360);
                                    } else {
                                        screenGraphics.fillRect(mBubbleX, mBubbleY, bubbleWidth, bubbleHeight);
                                    }
                                }
                            }
                            invalidateRect(mBubbleX, mBubbleY, bubbleWidth, bubbleHeight);
                        }
                    }
                } else {
                    // Chapter markers, two bits per entry
                    int message = chapterCount * 38;
                    // 38 entries per chapter. For chapterCount 2 that is entries 76..113; entry 77
                    // reads byte 19 shifted right by 2.
                    int messageEnd = message + 38;
                    for (int mAnimChapterStart = message; mAnimChapterStart < messageEnd; mAnimChapterStart++) {
                        int n = (achievementBits[mAnimChapterStart / 4] & 0xff) >> (mAnimChapterStart % 4 << 1);
                        if ((n & 1) == 1) {
                            // auxLayerA rows are indexed relative to the chapter start: [1] is the
                            // id, [2] the type and [3] a bubble style (negative for none).
                            short objType = auxLayerA[mAnimChapterStart - message][2];
                            short objId = auxLayerA[mAnimChapterStart - message][1];
                            // getTileX/Y return 8.8 values, while getTileWidth/Height return whole
                            // pixels.
                            int tileX = getTileX(objType, objId) >> 8;
                            int tileY = getTileY(objType, objId) >> 8;
                            int mAnimW = getTileWidth(objType, objId);
                            int mAnimH = getTileHeight(objType, objId);
                            int rangeX = sprites[2].getWidth(0);
                            int rangeY = sprites[2].getHeight(0);
                            int mAnimX = tileX + scrollX;
                            int mAnimY = tileY + scrollY;
                            if (mAnimX <= 240 && mAnimX + mAnimW >= 0 && mAnimY <= 276 && mAnimY + mAnimH >= 18) {
                                // phase*6 & 0xff wraps the angle into 0..255, and the result is
                                // scaled by 255/256.
                                int pulse = xMakeIndex(phase * 6 & 0xff) * 255 / 256;
                                // Screen 13 shows markers as tinted rectangles; other screens use
                                // a marker sprite, with an optional bubble.
                                if (screenId == 13) {
                                    screenGraphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
                                    screenGraphics.fillRect(mAnimX, mAnimY, mAnimW, mAnimH);
                                } else {
                                    int frame = sprites[2].frameAt(0, animTick2 < 0L ? 0L : animTick2);
                                    sprites[2].setPalette(0);
                                    sprites[2].paint(0, frame, mAnimX + mAnimW / 2, mAnimY + mAnimH / 2, 0);
                                    int style;
                                    if ((style = auxLayerA[mAnimChapterStart - message][3]) >= 0) {
                                        // The bubble is raised 28 pixels plus a bob term derived
                                        // from phase*10.
                                        mAnimY -= (14 * xMakeIndex(phase * 10 & 0xff) / 3 >> 8) + 28;
                                        style += 2;
                                        bubble.setStyle(style);
                                        bubble.x = mAnimX + mAnimW / 2;
                                        bubble.y = mAnimY + mAnimH;
                                        bubble.paint(screenGraphics);
                                        bubble.computeBounds();
                                        // The dirty rectangle takes the smaller left and top and
                                        // the larger width and height of the bubble bounds and the
                                        // marker sprite.
                                        addDirtyRect(bubble.bounds[0] > mAnimX + mAnimW / 2 - rangeX / 2 ? mAnimX + mAnimW / 2 - rangeX / 2 : bubble.bounds[0],
                                                bubble.bounds[1] > mAnimY + mAnimH / 2 - rangeY / 2 ? mAnimY + mAnimH / 2 - rangeY / 2
                                                : bubble.bounds[1], bubble.bounds[2] > rangeX ? bubble.bounds[2] : rangeX,
                                                bubble.bounds[3] > rangeY ? bubble.bounds[3] : rangeY);
                                    } else {
                                        addDirtyRect(mAnimX + mAnimW / 2 - rangeX / 2, mAnimY + mAnimH / 2 - rangeY / 2, rangeX, rangeY);
                                    }
                                    // Records the lowest pixel row used by the marker.
                                    trackBottom(mAnimY + rangeY);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Layers, hints, missiles, effects and actors are skipped only on the mode-37 map-choice
        // screen.
        if (gameMode != 37 || choiceIndex != 1) {
            renderLayer(0);
            renderLayer(1);
            if ((player.flags & 0x100) != 0) {
                drawCount = 0;
                // With player flag 0x100, map entities around the player's body bounds are visited
                // again using depth posY>>8, then endOcclusion is called.
                visitEntitiesAround(player.body.getBounds(), player.posY >> 8, 0, false, player.state[6]);
                player.endOcclusion();
            }
            if (pendingIcon != -1) {
                // Icon flies towards the corner slot
                int dxc = cursorX2 - 215 > 0 ? cursorX2 - 215 : -(cursorX2 - 215);
                int dyc = cursorY2 - 305 > 0 ? cursorY2 - 305 : -(cursorY2 - 305);
                int stepX = dxc < cursorStepX ? dxc : cursorStepX;
                int stepY = dyc < cursorStepY ? dyc : cursorStepY;
                if (cursorX2 > 215) {
                    cursorX2 -= stepX;
                }
                if (cursorX2 < 215) {
                    cursorX2 += stepX;
                }
                if (cursorY2 < 305) {
                    cursorY2 += stepY;
                }
                sprites[18].paint(pendingIcon, 0, cursorX2, cursorY2, 0);
                // Arrival is tested on the distances measured before this frame's move; the action
                // is applied once and the icon cleared.
                if (dxc < cursorStepX && dyc < cursorStepY) {
                    applyAction(pendingIcon, pendingIconSlot);
                    pendingIcon = -1;
                }
            }
            // Control hints appear only in modes 4 and 33, while jumping is allowed and nothing is
            // loading, during the first 10 seconds of frameTime, for at most 200 frames per hint
            // set.
            if (canJump && !loadPending && (gameMode == 4 || gameMode == 33)) {
                if ((achievementBits[2] & 3) != 2 && player.state[0] == 3 && frameTime < 10000L && attackMode < 200) {
                    // Both components are scaled by stats[5]/100; yM uses the angle offset against
                    // 64 from xM's angle 256-16*state[1].
                    int xM = player.stats[5] * xMakeIndex(256 - 16 * player.state[1]) / 100;
                    int yM = player.stats[5] * xMakeIndex(64 - (256 - 16 * player.state[1])) / 100;
                    // iMM 1, 3, 5, 7 give (xOffs, yOffs) of (0,1), (1,0), (-1,0) and (0,-1), with
                    // sizes 52, 26, 26 and 52; an arrow is red if hintMask bit iMM+1 is set,
                    // otherwise green.
                    for (int iMM = 1; iMM < 8; iMM += 2) {
                        int color = (hintMask & 1 << 1 + iMM) != 0 ? 16711680 : 65280;
                        int xOffs = -(iMM % 3) + 1;
                        int yOffs = -(iMM / 3) + 1;
                        int size = 26 + (iMM + 6) % 8 / 4 * 26;
                        drawHintArrow(yOffs * xM + xOffs * yM, yOffs * yM - xOffs * xM, (player.posX >> 8) + scrollX, (player.posY >> 8) + scrollY, color, size,
                                size, 16, iMM + 1, false);
                    }
                    attackMode++;
                }
                if ((achievementBits[0] & 3) != 2 && player.state[0] != 3 && frameTime < 10000L && entryCount < 200) {
                    for (int iMM2 = 0; iMM2 < 9; iMM2++) {
                        // Cells of a 3x3 grid around the player, excluding the centre (4): the odd
                        // cells 1, 3, 5, 7 for the first 100 frames, then the corner cells 0, 2,
                        // 6, 8.
                        if (iMM2 != 4 && (entryCount > 100 ? (iMM2 + 5) % 2 != 0 : (iMM2 + 5) % 2 == 0)) {
                            int color = (hintMask & 1 << 1 + iMM2) != 0 ? 16711680 : 65280;
                            drawHintArrow((iMM2 % 3 - 1) * 13, (iMM2 / 3 - 1) * 13, (player.posX >> 8) + scrollX, (player.posY >> 8) + scrollY - 10,
                                    color, 44, 24, 16, iMM2 + 1, false);
                        }
                    }
                    entryCount++;
                }
            }
            // Missiles of type 2 are not drawn; others become a white line whose length is the
            // direction vector times (factor/12), shifted down by 8.
            for (int i = 0; i < missileData.length; i += 6) {
                if (missileData[i] < 0) continue;
                int mis2X = (missileData[i] >> 8) + scrollX;
                int mis2Y = (missileData[i + 1] >> 8) + scrollY;

                if (missileData[i + 4] != 2) {
                    screenGraphics.setColor(16777215);
                    int mis2W = missileData[i + 2] * (missileData[i + 5] / 12) >> 8;
                    int mis2H = missileData[i + 3] * (missileData[i + 5] / 12) >> 8;
                    screenGraphics.drawLine(mis2X, mis2Y, mis2X + mis2W, mis2Y + mis2H);
                }
            }
            for (int i = 0; i < effectData2.length; i += 4) {
                if (effectData2[i] == -1) continue;
                int efdX = (effectData2[i] >> 8) + scrollX;
                int efdY = (effectData2[i + 1] >> 8) + scrollY;
                int efdsh = effectData2[i + 2];
                // Kind 0 shows sprite frame timer/70 and frees the slot once the timer passes the
                // last frame.
                if (efdsh == 0) {
                    int frame;
                    if ((frame = effectData2[i + 3] / 70) >= sprites[24].getFrameCount(0))
                        effectData2[i] = -1;
                    else
                        sprites[24].paint(0, frame, efdX, efdY, 0);
                } else if (efdsh == 1) {
                    // Kind 1 draws five red 2x2 dots spread sideways by efdH and lifted at the
                    // sides by 3 pixels per step from the centre dot.
                    screenGraphics.setColor(16711680);
                    int efdW = (effectData2[i + 3] - 120) / 40;
                    int efdH = effectData2[i + 3] / 40;
                    for (int efdI = 0; efdI < 5; efdI++) {
                        screenGraphics.fillRect(efdX + (efdI - 2) * 3 + (efdI - 2 > 0 ? 1 : efdI - 2 == 0 ? 0 : -1) * efdH,
                                efdY + efdW + -(efdI - 2 > 0 ? efdI - 2 : -(efdI - 2)) * 3, 2, 2);
                    }
                } else if (efdsh == 2) {
                    // Kind 2 draws yellow sparks with a random blue part, pushed out along
                    // Actor.directionOffsets by timer/80 times a random factor.
                    screenGraphics.setColor(16776960 + randomInRange(40, 256));
                    int screenX3 = effectData2[i + 3] / 80;
                    int efdS = screenX3 * randomInRange(1, 4);
                    for (int efdI = 0; efdI < 5; efdI++) {
                        int efdInd = efdI * 3 + i & 0xf;
                        screenGraphics.fillRect(efdX + Actor.directionOffsets[efdInd << 1] * efdS, efdY + Actor.directionOffsets[(efdInd << 1) + 1] * efdS, 2, 2);
                    }
                }
            }
            if (escortTarget != null) {
                // The reward sprite's y uses half the velocity (>>9) of x; rewardPhase advances by
                // rewardStep each frame.
                int rpx = rewardBaseX + (rewardVelocity >> 8) * xMakeIndex(rewardPhase & 0xff);
                int rpy = rewardBaseY + (rewardVelocity >> 9) * xMakeIndex(64 - (rewardPhase & 0xff));
                sprites[19].paintStill(0, (rpx >> 8) + scrollX, (rpy >> 8) + scrollY, 0);
                // Once rewardPhase is 128 or more away from rewardEnd, flag 0x1000000 is set on
                // the target, the escort ends and rewardCount is decremented.
                if (((rewardPhase += rewardStep) - rewardEnd > 0 ? rewardPhase - rewardEnd : -(rewardPhase - rewardEnd)) >= 128) {
                    escortTarget.flags |= 0x1000000;
                    escortTarget = null;
                    rewardCount--;
                }
            }
            // Actors are drawn between map layers 1 and 2, so layer 2 appears over them.
            Actor.drawAll();
            renderLayer(2);
        }
        if (!defeatPending) {
            // While player flag 8 is set, the target flashes and flashTimer counts up; a pending
            // paused2 gives one white flash with the timer capped at 8, and player.state[3] 4
            // suppresses flashing.
            if (targetSprite != null && (player.flags & 8) != 0) {
                flashTimer++;
                if (player.state[3] != 4) {
                    if (paused2) {
                        flashTimer = 8 > flashTimer ? flashTimer : 8;
                        targetSprite.flash(16777215, 6, flashTimer);
                        paused2 = false;
                    } else {
                        targetSprite.flash(-1, 6, flashTimer);
                    }
                }
            } else {
                flashTimer = 0;
            }
            // The marker shows on cardEntry while player.state[0] is 4 and cardEntry is not the
            // selected actor; with no selection, it also must lack flag 0x800.
            if (cardEntry != null && (selectedActor == null || cardEntry != selectedActor) && (selectedActor != null || (cardEntry.flags & 0x800) == 0)
                    && player.state[0] == 4) {
                cardEntry.drawMarker();
            }
        } else if (pendingGraphics != null) {
            if (gameMode == 37 && choiceIndex == 1) {
                // Centres the map in the 240x276 playfield; for a 200-pixel map, ccx is 20. A
                // 2-pixel white frame and a 1-pixel black inset are drawn around it, and
                // drawRegion anchor 20 is TOP|LEFT.
                int ccx = (240 - mapWidth) / 2;
                int ccy = 18 + (276 - mapHeight) / 2;
                screenGraphics = g = pendingGraphics;
                g.setColor(16777215);
                g.fillRect(ccx - 2, ccy - 2, mapWidth + 4, mapHeight + 4);
                g.setColor(0);
                g.fillRect(ccx - 1, ccy - 1, mapWidth + 2, mapHeight + 2);
                g.drawRegion(backBuffer, 0, 0, mapWidth, mapHeight, 0, ccx, ccy, 20);
                infoPanel.setPalette(0);
                infoPanel.drawText(getBlobSegment(0, 381), 120, 270, 17);
            } else {
                if (!demoMode) {
                    drawSelections(false, 0);
                }
                // Switches back to the real Graphics, then blits the back-buffer map at half the
                // portrait offset, 22 pixels down.
                screenGraphics = g = pendingGraphics;
                updateCutscene();
                int mapTop = 18 > Sprite.clipY ? 18 : Sprite.clipY;
                g.setClip(0, mapTop, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                        (294 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 294) - mapTop);
                g.drawRegion(backBuffer, 0, 0, mapWidth, mapHeight, 0, portraitX / 2, portraitY / 2 + 22, 20);
                sprites[3].paintStill(0, portraitX / 2, portraitY / 2 + 22, 0);
                if (!demoMode) {
                    drawSelections(true, 11189247);
                }
                infoPanel.setPalette(0);
                // Coin count anchored at BOTTOM|RIGHT (40) near the bottom-right corner.
                infoPanel.drawString(coinsDisplay + "", 235, 315, 40);
            }
        }
        if (!defeatPending) {
            // Only one overlay is drawn: loading panel, menu, loading screen, result screen, or
            // the normal HUD.
            if (loadPending) {
                drawPanel(!firstRun && (!resumeMode || actionState != -1));
            } else if (menuOpen) {
                drawMenuScreen();
            } else if (fadeState) {
                drawLoadingScreen();
            } else if (actionState != 0) {
                // Result screen: a positive actionState is a score result, a negative one a loss,
                // and 1 and 2 suppress parts. screenState thresholds 10, 20 and 26 stagger the
                // title, ornaments and score.
                if (actionState > 0) {
                    resumeMode = false;
                    if (actionState != 2) {
                        if (screenState > 10) {
                            helpPanel.setPalette(0);
                            int text = 118;
                            if (selectedIndex == 1001) {
                                text = 121;
                            }
                            byte[] h152 = getBlobSegment(0, text);
                            helpPanel.drawText(h152, 120, 90, 3);
                        }
                    }
                    if (actionState != 1 && actionState != 2) {
                        if (screenState > 26) {
                            endingSprite.drawString("+" + formatNumber(actionState), 120, 112, 3);
                        }
                        if (screenState > 20) {
                            // Ornaments sit 11 pixels beyond each side of the last drawn text
                            // width.
                            sprites[18].paintStill(5, (240 - Sprite.lastTextWidth - 22) / 2, 112, 0);
                            sprites[18].paintStill(5, (240 + Sprite.lastTextWidth + 22) / 2, 112, 0);
                        }
                    }
                } else {
                    int text = 119;
                    if (resetSound) {
                        text = 122;
                    }
                    byte[] bytes = getBlobSegment(0, text);
                    // A set animDelay appends another text after a newline.
                    if (animDelay != -1) {
                        bytes = concatBytes(concatBytes(bytes, Sprite.toBytes("\n")), getBlobSegment(0, animDelay));
                    }
                    short[] lens = helpPanel.wrapText(bytes, 236, 320);
                    helpPanel.setPalette(0);
                    helpPanel.drawWrapped(bytes, lens, 120, 98, 0, -1, 3);
                }
                // fadeTimer starts the screen at 5000 and falls by 125 per frame. The frame after
                // 5000 runs the one-shot block once: sound, menuIndex, record sync and message
                // clear.
                if (fadeTimer == 5000) {
                    needsRedraw = false;
                } else if (!needsRedraw) {
                    if (actionState > 0) {
                        requestSound(6);
                    } else {
                        requestSound(7);
                    }
                    menuIndex = flags[difficulty2];
                    syncRecordStore(true);
                    clearMessages();
                    needsRedraw = true;
                }
                // Below 3000, after 16 frames, a band with a prompt is added.
                if (fadeTimer < 3000) {
                    drawBand(232, 248);
                    helpPanel.setPalette(0);
                    helpPanel.drawText(getBlobSegment(0, 120), 120, 240, 3);
                }
                // After 40 frames fadeTimer reaches 0; past screenState 62 the result closes. A
                // loss in resumeMode only disables jumping, while other results clear the
                // selection and texts.
                if (fadeTimer <= 0 && screenState > 62) {
                    uiDirtyFlags = -1;
                    if (resumeMode && actionState <= 0) {
                        canJump = false;
                        player.jumpTimer = 0;
                    } else {
                        actionState = 0;
                        selectedIndex = -1;
                        currentText = "";
                        caption = "";
                        dialogPos = 0;
                    }
                }
                drawPanel(false);
                fadeTimer -= 125;
                // In the menu, a cleared result starts the scan-line transition with animStep 10.
                if (inMenu && actionState == 0) {
                    animStep = 10;
                }
            } else {
                int fullTop = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                int fullRight = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                int fullBottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                screenGraphics.setClip(0, fullTop, fullRight, fullBottom - fullTop);
                if (!demoMode) {
                    displayTimer++;
                }
                // Each queued message is shown for 30 frames, counted in displayTimer, before
                // removeMessage moves on.
                if (hintTimer > 0) {
                    if (displayTimer > 30) {
                        removeMessage();
                        displayTimer = 0;
                    } else if (messageFlags[0] == 1) {
                        uiDirtyFlags |= 1;
                    }
                }
                if (!defeatPending) {
                    // The header animates on even ticks while rem100 is positive and the flash has
                    // not passed the threshold for that level plus 10.
                    boolean hudAnim = rem100 > 0 && (flashTarget < 0 || flashProgress < levelThresholds[rem100 - 1] + 10) && animTick2 % 2L == 0L;
                    if ((uiDirtyFlags & 0x10) == 16 || hudAnim) {
                        int top = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                        int right = 76 > Sprite.clipWidth ? Sprite.clipWidth : 76;
                        int bottom = 18 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 18;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        clearBars(true);
                        drawHeader(8, 8, rem100, hudAnim);
                    }
                    // Only when all of bits 2, 4 and 8 are set is the whole bottom bar cleared.
                    if ((uiDirtyFlags & 0xe) == 14) {
                        int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                        int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                        int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        clearBars(false);
                    }
                    // In resumeMode the bottom-left slot shows roundNumber+1 in place of the item
                    // slot.
                    if (resumeMode) {
                        if ((uiDirtyFlags & 4) == 4) {
                            int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                            int right = 65 > Sprite.clipWidth ? Sprite.clipWidth : 65;
                            int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            screenGraphics.setClip(5, top, right - 5, bottom - top);
                            clearBars(false);
                            drawLabel(15, 305, roundNumber + 1, 68, 4);
                        }
                    } else {
                        if ((uiDirtyFlags & 4) != 0) {
                            int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                            int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                            int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            screenGraphics.setClip(135, top, right - 135, bottom - top);
                            clearBars(false);
                        }
                        if ((uiDirtyFlags & 4) != 0) {
                            int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                            int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                            int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            if (defeatPending) {
                                screenGraphics.setClip(0, top, right, bottom - top);
                                sprites[1].paint(3, 0, 145, 303, 0);
                                drawLabel(215, 311, frameA, 67, coinsDisplay * frameB);
                            } else {
                                screenGraphics.setClip(135, top, right - 135, bottom - top);
                                // The item stack is not drawn while player.state[0] is 3.
                                if (player.state[0] != 3) {
                                    drawStackedItem(215, 305, 168, 318, player.state[3], true);
                                }
                            }
                        }
                    }
                    if ((uiDirtyFlags & 0x102) != 0) {
                        // Energy bar mode: the width is energy*134/100, so energy 50 gives 67
                        // pixels.
                        if (allowDialog) {
                            int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                            int right = 134 > Sprite.clipWidth ? Sprite.clipWidth : 134;
                            int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            screenGraphics.setClip(0, top, right, bottom - top);
                            clearBars(false);
                            screenGraphics.setColor(-65536);
                            screenGraphics.fillRect(0, 302, energy * 134 / 100, 10);
                            sprites[0].paintStill(1, 0, 302, 0);
                        } else {
                            int top = 294 > Sprite.clipY ? 294 : Sprite.clipY;
                            int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                            int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            screenGraphics.setClip(163, top, right - 163, bottom - top);
                            clearBars(false);
                            drawSpeedGauge();
                            int gaugeTop = 295 > Sprite.clipY ? 295 : Sprite.clipY;
                            int gaugeRight = 94 > Sprite.clipWidth ? Sprite.clipWidth : 94;
                            int gaugeBottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                            screenGraphics.setClip(37, gaugeTop, gaugeRight - 37, gaugeBottom - gaugeTop);
                            // Health colour fades from red to green
                            int dyy4 = player.stats[0] * 255 / player.stats[1];
                            screenGraphics.setColor((255 * (255 - dyy4) / 255 & 0xff) << 16
                                    | (255 * dyy4 / 255 & 0xff) << 8);
                            screenGraphics.fillRect(37, 295, 57, 25);
                            sprites[0].paintStill(15, 15, 320, 0);
                        }
                    }
                    // The score, itemList[difficulty2] plus bonusPoints, shows only when no
                    // message is up or the current message has flag 1 set.
                    if (!demoMode && (uiDirtyFlags & 1) == 1) {
                        if (actionState == 0) {
                            if (hintTimer > 0) {
                                int top = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                                int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                                int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                                screenGraphics.setClip(0, top, right, bottom - top);
                                byte[] itemName = Sprite.toBytes(itemNames[0]);
                                textRenderer.setPalette(0);
                                short[] itemNameW = textRenderer.wrapText(itemName, 210, 320);
                                textRenderer.drawWrapped(itemName, itemNameW, 120, 80, 0, -1, 17);
                            }
                            if (hintTimer <= 0 || messageFlags[0] == 1) {
                                int top = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                                int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                                int bottom = 18 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 18;
                                screenGraphics.setClip(76, top, right - 76, bottom - top);
                                clearBars(true);
                                scoreFont.drawString(formatPrice(itemList[difficulty2] + bonusPoints), 186, 3, 24);
                            }
                        }
                        if (menuOpen || fadeState || resumeMode && actionState < 0) {
                            int top = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                            int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                            int bottom = 18 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 18;
                            screenGraphics.setClip(76, top, right - 76, bottom - top);
                            clearBars(true);
                            scoreFont.drawString(formatPrice(itemList[difficulty2] + bonusPoints), 186, 3, 24);
                        }
                    }
                    if (caption != "") {
                        int top = 18 > Sprite.clipY ? 18 : Sprite.clipY;
                        int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                        int bottom = 294 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 294;
                        screenGraphics.setClip(0, top, right, bottom - top);
                        int x3 = getTileX(focusX2, focusY2);
                        int y3 = getTileY(focusX2, focusY2);
                        // Width and height are shifted to 8.8 before halving so the centre is
                        // computed in fixed point; the caption icon toggles every two ticks.
                        int w = getTileWidth(focusX2, focusY2) << 8;
                        int h = getTileHeight(focusX2, focusY2) << 8;
                        int x2 = (x3 + w / 2 >> 8) + scrollX;
                        int y2 = (y3 + h / 2 >> 8) + scrollY;
                        textRenderer.setPalette(0);
                        textRenderer.drawBubbleText(caption, x2, y2, 33, 240, 0, 50, false, true);
                        sprites[1].paint(captionIcon, (int) (animTick2 >> 1 & 1L), x2, y2, 0);
                    }
                }
                // The cutscene result is kept so that the frame where it changes from true to
                // false forces a full repaint.
                boolean c5 = updateCutscene();
                if (!defeatPending) {
                    drawHud();
                }
                int overlayTop = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                int overlayRight = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                int overlayBottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                screenGraphics.setClip(0, overlayTop, overlayRight, overlayBottom - overlayTop);
                drawOverlays();
                if (gameMode == 2 && selectedActor != null && (player.flags & 0x2000000) != 0) {
                    drawHealthBar(selectedActor);
                }
                if (cardEntry != null && (player.flags & 0x200) != 0 && !canJump) {
                    drawHealthBar(cardEntry);
                }
                if (!allowDialog && (player.flags & 4) != 0) {
                    drawHealthBar(player);
                }
                if (softKeyVisible && !loadPending && actionState == 0 && currentText == "" && !menuOpen && !fadeState) {
                    int top = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                    int right = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                    int bottom = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
                    screenGraphics.setClip(0, top, right, bottom - top);
                    drawArrow(screenGraphics, 233, 317, false, 7, 16777215, 16777215);
                }
                // Dirty flags clear here for the next frame, except bit 0x100, which turns into
                // bit 2. Combined with 0x100 being set again on even ticks at low health, the
                // energy bar is redrawn on alternate frames and blinks.
                if ((uiDirtyFlags & 0x100) != 0) {
                    uiDirtyFlags &= ~0x100;
                    uiDirtyFlags |= 2;
                } else {
                    uiDirtyFlags = 0;
                }
                // Blink the energy bar while health is low
                if (allowDialog && player.stats[0] < 20 && (animTick2 & 1L) == 0L) {
                    uiDirtyFlags |= 0x100;
                }
                // With no health bar overlay drawn and bannerY above 18, the banner is reset to
                // 320 and bits 0x431 request header, score and related repaints.
                if ((cardEntry == null || (player.flags & 0x200) == 0 || canJump) && (allowDialog || (player.flags & 4) == 0) && bannerY < 18) {
                    bannerY = 320;
                    uiDirtyFlags |= 0x431;
                }
                if (!c5 && c5 != lastCutsceneFlag) {
                    uiDirtyFlags = -1;
                }
                lastCutsceneFlag = c5;
                // The clip is left at the playfield for drawing that follows.
                int cutTop = 18 > Sprite.clipY ? 18 : Sprite.clipY;
                int cutRight = 240 > Sprite.clipWidth ? Sprite.clipWidth : 240;
                int cutBottom = 294 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 294;
                screenGraphics.setClip(0, cutTop, cutRight, cutBottom - cutTop);
            }
            // Scan lines on screen 5: in the menu the spacing is animStep+1 (11 at animStep 10)
            // and the top 36 and bottom 26 rows are blacked out; elsewhere it is 10-animStep (9 at
            // animStep 1).
            if (!loadPending && screenId == 5 && animStep > 0) {
                // Scan-line transition
                int lineTop = 0 > Sprite.clipY ? 0 : Sprite.clipY;
                g.setClip(0, lineTop, 240 > Sprite.clipWidth ? Sprite.clipWidth : 240,
                        (320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320) - lineTop);
                g.setColor(0);
                int spacing;
                if (inMenu && actionState == 0) {
                    spacing = animStep + 1;
                    g.fillRect(0, 0, 240, 36);
                    g.fillRect(0, 294, 240, 26);
                } else {
                    spacing = 10 - animStep;
                }
                for (int y = 0; y < 320; y += spacing) {
                    g.drawLine(0, y, 240, y);
                }
                uiDirtyFlags = -1;
            }
            // On first run, pending setup is finished after the frame is drawn.
            if (firstRun) {
                finishPending();
            }
        }
        overlayActive = updateOverlay();
        // Undoes the shake translate under the same conditions that applied it.
        if (!defeatPending && !debugMode2) {
            g.translate(-virtualCursorX, -virtualCursorY);
        }
        // Undoes the Sprite.setGraphics redirect to backBuffer2 from the defeat branch.
        if (defeatPending) {
            Sprite.resetGraphics();
        }
        // Pushes the finished frame to the display; the early-return paths never reach this call.
        flushScreen();
    }
}
