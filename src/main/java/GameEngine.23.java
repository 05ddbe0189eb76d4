/*
 * Runs the game's camera, its scripted camera sequences and two text screens: a scrolling list and
 * a paged text block. Positions are fixed-point values with 8 fractional bits, so x >> 8 gives
 * pixels. setCamera snaps the view at once and clamps it to the world bounds. updateCamera and the
 * script opcodes only set a goal and a velocity in camGoalX/Y and camVelocityX/Y. stepScript is
 * the per-tick entry for a script: it runs the current opcode and calls advanceScript to decode
 * the next one. paintScroll and paintText draw text into the wrapping off-screen buffer drawn
 * through drawGraphics, which paintScroll then copies to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable {

    private static int[] scratch;
    private static boolean paused2 = false;
    private static int heldKeys;
    private static int flags;
    private static Rect currentScreen = null;
    private static long lastTickTime = 0L;
    private static boolean inMenu = false;
    static boolean dirty;
    static int stage;
    private static long animClock;
    private static long pauseTime = 0L;
    private static int cursorX;
    private static int cursorY;
    /**
     * Appended to string 2 by both paintScroll and paintText.
     */
    private static String versionString = "x.x.x";
    private static boolean backRequested = false;
    private static boolean exitRequested = false;
    private static int speed = 1;
    private static int actionCode = -1;
    private static int frameDelay = 30;
    private static int[] dirX = {2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0};
    private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int[] curveY = new int[]{29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32};
    private static int[] arcStartX = new int[]{-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
    private static int[] arcStartY = new int[]{39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37};
    private static Image bgImage;
    private static Image backgroundImage;
    private static Image iconImage;
    private static byte[] keyBuffer;
    private static String statusText;
    private static SpriteSheet font;
    static Actor player;
    static short health;
    static byte difficulty;
    static byte[] animData2;
    static boolean actionActive;
    private static long lastPressTime;
    private static int dialogDelay;
    private static SpriteSheet bigFont;
    public static int dirtyFlags;
    private static byte[][] scripts;
    static boolean aiOnly;
    private static String pendingText;
    private static int messageTimer3;
    private static int cullLeft;
    private static int cullTop;
    private static int cullWidth;
    private static int cullHeight;
    static Actor[] spriteLists;
    private static byte[] byteI;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    private static Image tileImage;
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    /**
     * Pixel copy of cameraX/cameraY (fixed-point >> 8), kept in step by setCamera.
     */
    private static int cameraX3;
    private static int cameraY3;
    /**
     * Camera top-left in 8-bit fixed point, clamped by setCamera to 0..1380096 horizontally and
     * 0..835840 vertically.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Target top-left the camera is steered toward; advanceScript clamps it to the same range as
     * cameraX/cameraY.
     */
    static int camGoalX;
    static int camGoalY;
    private static int camVelocityX;
    private static int camVelocityY;
    /**
     * 0 follows the player, 1 is set by wait opcodes 6 and 7, 2 means a scripted move is in
     * progress, and 3 holds the view; updateCamera does nothing in states 2 and 3.
     */
    private static byte cameraState;
    /**
     * Index into scripts of the running script; eventSlot is the byte offset of its current
     * opcode, with -1 meaning no opcode has been decoded yet.
     */
    private static int eventX;
    private static int eventSlot;
    /**
     * Script to chain to, or -1; set to -1 once stepScript has started it.
     */
    private static int eventCol;
    /**
     * Script to run through runScript when a sequence is cut short, or -1; set to -1 after it
     * runs.
     */
    private static int eventRow;
    /**
     * Countdown for timed waits, loaded as seconds * 1000 and decremented by 125 on each
     * stepScript call.
     */
    private static int waitTimer;
    static Actor focusSprite;
    /**
     * Pixel offset of each scroll line within the whole scroll, or -1 for lines that are not
     * drawn.
     */
    private static int[] itemList;
    private static int scrollHeight;
    /**
     * Current scroll offset in pixels, wrapping to 0 at scrollHeight.
     */
    private static int scrollPos;
    private static int lastRow;
    /**
     * Which of the 12 bands of 22 pixels in the wrapping buffer is the current top band.
     */
    private static int rowIndex;
    private static int scrollSpeed;
    private static int lineCount;
    /**
     * Section of the paged text to show, counting '*' separator lines from 0; hintY2 is the first
     * string index and hintX2 the number of strings.
     */
    private static int firstVisible;
    private static int hintX2;
    private static int hintY2;
    private static int lastAction2;
    private static int screenMode;

    // Draws into the wrapping tile buffer, repeating the line across its right and bottom edges.
    static void drawThickLine(int sx1, int sy1, int sx2, int sy2, int lineStride, int color) {
        // Snap the camera to the 22-pixel grid. The buffer is 264 by 286 (12 by 13 cells), so
        // originX/originY is where that grid corner lands inside it; for example cameraX3 = 500
        // gives baseX = 484 and originX = 484 % 264 = 220.
        int baseX = cameraX3 / 22 * 22;
        int baseY = cameraY3 / 22 * 22;
        int relX = (sx1 >> 8) - baseX;
        int relY = (sy1 >> 8) - baseY;
        int regionW = 264;
        int regionH = 286;
        int originX = baseX % regionW;
        int originY = baseY % regionH;
        int startX = relX + originX;
        int startY = relY + originY;
        int endX = startX + (sx2 - sx1 >> 8);
        int endY = startY + (sy2 - sy1 >> 8);
        drawGraphics.setColor(color);
        drawGraphics.setClip(originX, originY, regionW - originX, regionH - originY);
        // Each copy shifts one pixel right and half a pixel down, so lineStride sets the
        // thickness.
        for (int i = 0; i < lineStride; i++) {
            drawGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
        }
        // A line that crosses the buffer's right edge is drawn again shifted left by regionW. A
        // line that also crosses the bottom is drawn a third time into the top-left corner.
        if (startX > regionW - originX || endX > regionW - originX) {
            drawGraphics.setClip(0, originY, originX, regionH - originY);
            for (int i = 0; i < lineStride; i++) {
                drawGraphics.drawLine(startX + i - regionW, startY + i / 2, endX + i - regionW, endY + i / 2);
            }
            if (startY > regionH - originY || endY > regionH - originY) {
                drawGraphics.setClip(0, 0, originX, originY);
                for (int i = 0; i < lineStride; i++) {
                    drawGraphics.drawLine(startX + i - regionW, startY + i / 2 - regionH, endX + i - regionW, endY + i / 2 - regionH);
                }
            }
        }
        if (startY > regionH - originY || endY > regionH - originY) {
            drawGraphics.setClip(originX, 0, regionW - originX, originY);
            for (int i = 0; i < lineStride; i++) {
                drawGraphics.drawLine(startX + i, startY + i / 2 - regionH, endX + i, endY + i / 2 - regionH);
            }
        }
        // Restore the full-buffer clip so later drawing is not cut by the wrap clips.
        drawGraphics.setClip(0, 0, regionW, regionH);
    }

    /**
     * 61440 and 65024 are 240 and 254 shifted left by 8, so this tests a strict 240 by 254 pixel
     * window past the camera corner.
     */
    private static boolean isInCameraView(int x, int y) {
        return x < cameraX + 61440 && y < cameraY + 65024 && x > cameraX && y > cameraY;
    }

    /**
     * Measures the sprite's box from pos - stats[2..3], with width and height taken from
     * envelopeState. The box must overlap the view with a strict inequality on every side. In
     * aiOnly mode the view is replaced by the cullLeft/cullTop/cullWidth/cullHeight rectangle
     * offset from the camera.
     */
    public static boolean isSpriteVisible(Actor sprite) {
        if (!aiOnly) {
            if (sprite.posX - sprite.stats[2] + sprite.envelopeState[0] <= cameraX || sprite.posY - sprite.stats[3] + sprite.envelopeState[1] <= cameraY || sprite.posX - sprite.stats[2] >= cameraX + 61440 || sprite.posY - sprite.stats[3] >= cameraY + 65024) {
                return false;
            }
            return true;
        }
        if (sprite.posX - sprite.stats[2] + sprite.envelopeState[0] <= cameraX + cullLeft || sprite.posY - sprite.stats[3] + sprite.envelopeState[1] <= cameraY + cullTop || sprite.posX - sprite.stats[2] >= cameraX + cullLeft + cullWidth || sprite.posY - sprite.stats[3] >= cameraY + cullTop + cullHeight) {
            return false;
        }
        return true;
    }

    /**
     * Jumps the camera instead of easing it. It also makes the goal equal the position and zeroes
     * the velocity, so no leftover motion continues.
     */
    static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        cameraX = 0 > cameraX ? 0 : cameraX;
        cameraY = 0 > cameraY ? 0 : cameraY;
        cameraX = cameraX > 1380096 ? 1380096 : cameraX;
        cameraY = cameraY > 835840 ? 835840 : cameraY;
        cameraX3 = cameraX >> 8;
        cameraY3 = cameraY >> 8;
        camGoalX = cameraX;
        camGoalY = cameraY;
        camVelocityX = 0;
        camVelocityY = 0;
        // -1 never matches a real cell, so refreshCellCache treats every cell as changed.
        lastCellX = -1;
        lastCellY = -1;
        refreshCellCache();
        if (screenMode != 6) updateView();
    }

    /**
     * Computes only the goal and velocity; nothing here moves cameraX/cameraY.
     */
    private static void updateCamera() {
        if (cameraState == 3) return;
        if (cameraState == 2) return;
        int velX = focusSprite.velX;
        int velY = focusSprite.velY;
        if (cameraState == 0) {
            // A player in state (flags & 3) == 3 with no velocity on an axis gets a default lead
            // from its facing. Clearing the low two bits of stateBytes[1] >> 2 leaves multiples of
            // 4, and only 0, 4, 8 and 12 get a lead; values in between get none.
            if (focusSprite == player && (focusSprite.flags & 3) == 3) {
                int direction;
                int horizontalSpeed = 0;
                int verticalSpeed = 0;
                direction = ((focusSprite.stateBytes[1] >> 2) << 2);
                if (direction == 0) {
                    horizontalSpeed = 10 << 8;
                }
                if (direction == 8) {
                    horizontalSpeed = -10 << 8;
                }
                if (direction == 4) {
                    verticalSpeed = -15 << 8;
                }
                if (direction == 12) {
                    verticalSpeed = 15 << 8;
                }
                velX = velX == 0 ? horizontalSpeed : velX;
                velY = velY == 0 ? verticalSpeed : velY;
            } else if ((player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
                camVelocityX = 0;
                camVelocityY = 0;
                return;
            }
        }
        // Lead amount: derived from health for actors in state 3, otherwise 10.
        int animFrame = (focusSprite.flags & 3) == 3 ? (focusSprite.health << 4) / 22 * 20 / Actor.cosTable[0][6] : 10;
        // Scales pixel velocity by 22/16; for example velX = 2560 is 10 pixels, giving 10 * 22 /
        // 16 = 13.
        camVelocityX = (velX >> 8) * 22 / 16;
        camVelocityY = (velY >> 8) * 22 / 16;
        // For 200 clock units after a key press there is no lead and no velocity.
        if (focusSprite == player && animClock - lastPressTime >= 0L && animClock - lastPressTime < 200L) {
            animFrame = 0;
            camVelocityX = 0;
            camVelocityY = 0;
        }
        byte direction = focusSprite.stateBytes[1];
        // A non-negative Actor.currentMode overrides the facing and reverses the lead.
        if (Actor.currentMode >= 0) {
            direction = Actor.currentMode;
            animFrame = -animFrame;
        }
        if (focusSprite != player && (focusSprite.flags & 3) != 3) {
            // Subtracting 30720 and 32512 (120 and 127 shifted left by 8) puts the actor's center
            // in the middle of the 240 by 254 view.
            camGoalX = focusSprite.getCenterX() - 30720;
            camGoalY = focusSprite.getCenterY() - 32512;
            return;
        }
        // The facing, times 16, becomes an angle for peekCos; only the signs of the two results
        // are used, adding a fixed offset of ±5632 (11 << 9) on each axis.
        int dir = 256 - (direction << 4);
        int peekCosSin = peekCos(dir + 0);
        dir = 64 - (256 - (direction << 4));
        int peekSinCos = peekCos(dir + 0);
        int horizontalExtension = 0;
        int verticalExtension = 0;
        if (peekCosSin != 0) {
            horizontalExtension = 11 << 9;
            horizontalExtension *= peekCosSin >= 0 ? 1 : -1;
        }
        if (peekSinCos != 0) {
            verticalExtension = 11 << 9;
            verticalExtension *= peekSinCos >= 0 ? 1 : -1;
        }
        camGoalX = horizontalExtension + focusSprite.getCenterX() - 30720 + animFrame * 22 / 16 * 240 * peekCosSin / 50;
        camGoalY = verticalExtension + focusSprite.getCenterY() - 32512 + animFrame * 22 / 16 * 254 * peekSinCos / 50;
    }

    /**
     * Called once per tick while a script runs. It returns true when the script has ended and the
     * camera is back on the player, and false while the script is still waiting.
     */
    private static boolean stepScript() {
        byte[] script = scripts[eventX];
        actionCode = peekEvent();
        // Action code 10 drops the current screen and asks for the back path below.
        if (actionCode == 10) {
            currentScreen = null;
            backRequested = true;
        }
        System.out.println("HIIIIIIII CAMERA UPDATE ::::::::::::::::::::" + actionCode);
        // Interrupting a script first runs the pending eventRow script. If eventCol is set, that
        // script starts from its first opcode and is stepped straight away. Otherwise the camera
        // snaps back to the player and eventSlot is moved past the end, so later calls return
        // true.
        if ((flags & 0x810000) != 0 || backRequested) {
            System.out.println("FDSJGSOAGHAO$#^@@@@@@@@@@@@@@@)*#^^^^^^^^^^^^^^^^^^^^^^#############33333333");
            backRequested = false;
            if (eventRow != -1) {
                runScript(eventRow);
                eventRow = -1;
            }
            if (eventCol != -1) {
                cameraState = 3;
                eventX = eventCol;
                eventSlot = -1;
                eventCol = -1;
                advanceScript();
                clearKeyState();
                return stepScript();
            }
            cameraState = 0;
            focusSprite = player;
            camGoalX = focusSprite.getCenterX() - 30720;
            camGoalY = focusSprite.getCenterY() - 32512;
            camVelocityX = 0;
            camVelocityY = 0;
            setCamera(camGoalX, camGoalY);
            eventSlot = script.length;
            return true;
        }
        if (eventSlot >= script.length) {
            cameraState = 0;
            focusSprite = player;
            return true;
        }
        // In state 2 the script holds until something outside this method leaves that state.
        if (cameraState == 2) {
            return false;
        }
        if (eventSlot >= 0) {
            switch (script[eventSlot]) {
                case 0: 
                case 1: 
                case 2: {
                    // Opcodes 0 to 2 jump straight to the goal chosen by advanceScript, then hold.
                    setCamera(camGoalX, camGoalY);
                    cameraState = 3;
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    // Follow opcodes end the whole script early when the focus is missing, when
                    // its stateBytes[2] is -1, or, for opcode 7, when its stateBytes[6] is 2.
                    if (focusSprite == null) {
                        cameraState = 0;
                        focusSprite = player;
                        return true;
                    }
                    if (focusSprite.stateBytes[2] == -1) {
                        cameraState = 0;
                        focusSprite = player;
                        return true;
                    }
                    if (script[eventSlot] == 7 && focusSprite.stateBytes[6] == 2) {
                        cameraState = 0;
                        focusSprite = player;
                        return true;
                    }
                    updateCamera();
                    // With a positive seconds byte, waitTimer is seconds * 1000 and drops 125 per
                    // call, so a 2-second wait lasts 16 calls.
                    if (script[eventSlot + 1] > 0) {
                        if ((waitTimer -= 125) > 0) {
                            return false;
                        }
                        break;
                    }
                    if (focusSprite.stateBytes[2] != -1) {
                        return false;
                    }
                    break;
                }
                case 10: {
                    return false;
                }
                case 11: {
                    // Opcode 11 waits while any actor in list 2 has stateBytes[6] == 10 and is
                    // either always counted (flag 0x1000000 clear) or currently visible.
                    Actor boss = spriteLists[2];
                    while (boss != null) {
                        if (boss.stateBytes[6] == 10 && ((boss.flags & 0x1000000) == 0 || isSpriteVisible(boss))) {
                            return false;
                        }
                        boss = boss.next;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return advanceScript();
    }

    /**
     * Moves to the next opcode and prepares its state. The step size comes from byteI, indexed by
     * the current opcode, so every opcode's length must be listed there. It returns true only when
     * the script runs out.
     */
    private static boolean advanceScript() {
        byte[] script = scripts[eventX];
        if (eventSlot < 0) {
            eventSlot = 0;
        } else {
            eventSlot += byteI[script[eventSlot]];
        }
        if (eventSlot >= script.length) {
            actionActive = true;
            cameraState = 0;
            focusSprite = player;
            return true;
        }
        byte type = script[eventSlot];
        switch (type) {
            // Opcodes 3 and 5 do what 0 and 2 do, but also start a scripted move.
            case 3: 
            case 5: 
                cameraState = 2;
                // fall through
            case 0: 
            case 2: 
            case 12: {
                // Opcodes 0, 3 and 12 focus the first actor with flag 0x800 and a groupId equal to
                // the third byte, found in the list chosen by the second byte. If none matches,
                // the focus becomes null. Opcodes 2 and 5 focus the player.
                if (type != 5 && type != 2) {
                    Actor newFocus;
                    int listIndex = -1;
                    if (script[eventSlot + 1] == 0) {
                        listIndex = 2;
                    } else if (script[eventSlot + 1] == 1) {
                        listIndex = 3;
                    } else if (script[eventSlot + 1] == 2) {
                        listIndex = 0;
                    }
                    for (newFocus = spriteLists[listIndex]; newFocus != null; newFocus = newFocus.next) {
                        if ((newFocus.flags & 0x800) == 0 || newFocus.groupId != script[eventSlot + 2]) continue;
                        break;
                    }
                    focusSprite = newFocus;
                } else {
                    focusSprite = player;
                }
                // Opcode 12 changes the focus but keeps the current goal.
                if (type != 12) {
                    camGoalX = focusSprite.getCenterX() - 30720;
                    camGoalY = focusSprite.getCenterY() - 32512;
                }
                break;
            }
            case 4: 
                cameraState = 2;
                // fall through
            case 1: {
                // Mode 3 aims at a map cell, given as bytes 3 and 2, plus half its size. Mode 4
                // aims at an animated tile through animMap and the tile offsets. Both then
                // subtract half the view so the point ends up centered.
                if (script[eventSlot + 1] == 3) {
                    camGoalX = toPixelX(script[eventSlot + 3], script[eventSlot + 2]) + (getCellFlagA(script[eventSlot + 3], script[eventSlot + 2]) / 2 << 8);
                    camGoalY = toPixelY(script[eventSlot + 3], script[eventSlot + 2]) + (getCellFlagB(script[eventSlot + 3], script[eventSlot + 2]) / 2 << 8);
                } else if (script[eventSlot + 1] == 4) {
                    byte anim = script[eventSlot + 3];
                    int cell = animMap[anim] & 0x1F;
                    camGoalX = Actor.tileX(cell, script[eventSlot + 2]) + (tileOffsetX[anim] << 8);
                    camGoalY = Actor.tileY(cell, script[eventSlot + 2]) + (tileOffsetY[anim] << 8);
                }
                camGoalX -= 30720;
                camGoalY -= 32512;
                break;
            }
            case 6: 
            case 7: {
                if (script[eventSlot + 1] > 0) {
                    waitTimer = script[eventSlot + 1] * 1000;
                } else {
                    waitTimer = -1;
                }
                cameraState = 1;
                break;
            }
            case 8: {
                waitTimer = script[eventSlot + 1] * 1000;
                break;
            }
            case 10: {
                stage = 0;
                pendingText = getStringAt(1, script[eventSlot + 1]);
                messageTimer3 = 0;
                dialogDelay = script[eventSlot + 2];
                break;
            }
            default:
                break;
        }
        camGoalX = 0 > camGoalX ? 0 : camGoalX;
        camGoalY = 0 > camGoalY ? 0 : camGoalY;
        camGoalX = camGoalX > 1380096 ? 1380096 : camGoalX;
        camGoalY = camGoalY > 835840 ? 835840 : camGoalY;
        // Opcodes 8, 10 and 11 set no velocity.
        if (type == 8 || type == 11 || type == 10) {
            return false;
        }
        if (cameraState == 2) {
            // Covers the distance in 12500 units per step of speed. Any nonzero result smaller
            // than 45 in size (|v| * 125 < 5632) is raised to ±45; for example a distance of
            // 100000 gives 8, which becomes 45.
            camVelocityX = (camGoalX - cameraX) / 12500;
            camVelocityY = (camGoalY - cameraY) / 12500;
            if (camVelocityX != 0 && (camVelocityX * 125 > 0 ? camVelocityX * 125 : -(camVelocityX * 125)) < 5632) {
                if (camVelocityX < 0) {
                    camVelocityX = -45;
                } else {
                    camVelocityX = 45;
                }
            }
            if (camVelocityY != 0 && (camVelocityY * 125 > 0 ? camVelocityY * 125 : -(camVelocityY * 125)) < 5632) {
                if (camVelocityY < 0) {
                    camVelocityY = -45;
                } else {
                    camVelocityY = 45;
                }
            }
        } else {
            camVelocityX = 0;
            camVelocityY = 0;
        }
        return false;
    }

    /**
     * Sets up the scrolling screen. It loads the 129 strings of table 1 from resource chunk 38 and
     * lays them out top to bottom, then switches to mode 9.
     */
    private static void initGame() {
        int i;
        int total;
        String curStr;
        try {
            System.out.println("Tomas in start about ");
            loadResource("/o");
            buildStringTable(1, takeChunk(38), null);
            unloadResource();
            getStringAt(1, 0);
            lineCount = 129;
            itemList = new int[129];
            total = 0;
            i = 0;
            // A '-' line is an 8-pixel gap, '*' lines get no space, and any other line takes 20
            // pixels starting at the running total.
            while (i < lineCount) {
                itemList[i] = -1;
                curStr = getStringAt(1, 0 + i);
                System.out.println("----------->>" + curStr + "         " + curStr.charAt(0));
                if (curStr != "" && curStr.charAt(0) != '*') {
                    if (curStr.charAt(0) == '-') {
                        total += 8;
                    } else {
                        itemList[i] = total;
                        total += 20;
                    }
                }
                ++i;
            }
            // Adds 149 and rounds down to a whole 22-pixel band; for example a total of 1000 gives
            // 1149 / 22 = 52 bands, or 1144.
            scrollHeight = (total + 149) / 22 * 22;
            scrollPos = 0;
            lastRow = -1;
            rowIndex = 0;
            scrollSpeed = 512;
            GameEngine.setMode(9);
            // -1 makes the first paintScroll clear the screen and draw the soft keys.
            cursorY = -1;
            cursorX = -1;
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Called every frame in mode 9. It redraws one 22-pixel band of the ring buffer when the
     * scroll crosses a band edge, then copies the ring to the screen in two parts.
     */
    private static void paintScroll(Graphics g) {
        System.out.println("tomas in paint about ");
        if (cursorY != 0) {
            cursorY = 0;
            g.setClip(0, 0, 240, 298);
            // -16777216 is 0xFF000000, opaque black.
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 298);
            if (inMenu) {
                drawSoftKeys(g, 7, 48);
            } else {
                drawSoftKeys(g, 46, 7);
            }
        }
        int targetSpeed = 512;
        // Keys 0x900 raise the target speed to 2048 (8 pixels per frame); keys 0x404 halve it.
        if ((heldKeys & 0x900) != 0) {
            targetSpeed = 8 << 8;
        }
        if ((heldKeys & 0x404) != 0) {
            targetSpeed >>= 1;
        }
        // Moves a quarter of the way to the target each frame, then snaps when within 4; for
        // example going from 512 toward 2048 gives (1536 + 2048) >> 2 = 896.
        scrollSpeed = 3 * scrollSpeed + targetSpeed >> 2;
        if ((scrollSpeed - targetSpeed > 0 ? scrollSpeed - targetSpeed : -(scrollSpeed - targetSpeed)) < 4) {
            scrollSpeed = targetSpeed;
        }
        if ((scrollPos += scrollSpeed >> 8) >= scrollHeight) {
            lastRow = -1;
            scrollPos = 0;
        }
        int row = scrollPos / 22;
        int skipLines = scrollPos % 22;
        if (row != lastRow) {
            int clipY;
            lastRow = row;
            // rowIndex cycles through the 12 bands of the 264-pixel buffer. The band just before
            // it, wrapping from 0 to 11, is cleared and filled with the lines that overlap pixel
            // rows y1 - 20 to y1 + 22.
            if (++rowIndex == 12) {
                rowIndex = 0;
            }
            if ((clipY = (rowIndex - 1) * 22) < 0) {
                clipY += 264;
            }
            drawGraphics.setClip(0, clipY, 240, 22);
            drawGraphics.setColor(-16777216);
            drawGraphics.fillRect(0, clipY, 240, 22);
            int y1 = row * 22;
            for (int i = 0; i < lineCount; ++i) {
                int y2;
                if ((y2 = itemList[i]) < 0 || y2 + 20 < y1) continue;
                // itemList offsets only grow with the index, so once one starts below the band no
                // later line can be in it.
                if (y2 > y1 + 22) break;
                bigFont.setPalette(0);
                SpriteSheet.setGraphics(drawGraphics);
                if (i == 2) {
                    String temp = getStringAt(1, 0 + i) + versionString;
                    bigFont.drawText(temp, 120, clipY + y2 - y1, 0x11);
                } else {
                    bigFont.drawText(getStringAt(1, 0 + i), 120, clipY + y2 - y1, 0x11);
                }
                SpriteSheet.restoreGraphics();
            }
        }
        // Splits the copy at the ring's wrap point. The first part starts at the current band,
        // shifted up by the scroll within the band, and the second part fills the rest of the
        // 242-pixel area at y = 28 from the top of the buffer.
        int clipY = rowIndex * 22;
        int h = 264 - clipY - skipLines;
        if (h > 0) {
            if (h > 242) {
                h = 242;
            }
            g.setClip(0, 28, 240, h);
            g.drawImage(tileImage, 0, 28 - skipLines - clipY, Graphics.TOP | Graphics.LEFT);
        }
        if (h < 242) {
            g.setClip(0, 28 + h, 240, 242 - h);
            g.drawImage(tileImage, 0, 28 + h, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 298);
    }

    /**
     * Draws one section of table 0, strings hintY2 to hintY2 + hintX2 - 1. Sections are split by
     * strings that are exactly "*". Section 0 starts at the first string, and section n starts
     * after the n-th separator.
     */
    private static void paintText(Graphics g) {
        String text2;
        if (screenMode == 10) {
            font.setLineSpacing(2);
        } else {
            font.setLineSpacing(1);
        }
        int startLine = 0;
        int endLine;
        int sCount = 0;
        if (firstVisible != 0) {
            for (int i = 0; i < hintX2; ++i) {
                String curStr;
                if ((curStr = getStringAt(0, hintY2 + i)) == "" || curStr.length() != 1 || curStr.charAt(0) != '*') continue;
                if (++sCount == firstVisible) {
                    startLine = i + 1;
                    break;
                }
            }
        }
        // The section ends at the next separator, or at hintX2 if there is none.
        endLine = hintX2;
        for (int i = startLine + 1; i < hintX2; ++i) {
            String curStr;
            if ((curStr = getStringAt(0, hintY2 + i)) == "" || curStr.length() != 1 || curStr.charAt(0) != '*') continue;
            endLine = i;
            break;
        }
        text2 = "";
        String text = "";
        // Joins the lines with newlines. String 2 of table 0 gets the version appended. If the
        // section is empty, text2 stays "" and nothing visible is drawn.
        for (int i = startLine; i < endLine; ++i) {
            text = concatStrings(text, getStringAt(0, hintY2 + i));
            if (i == 2 && hintY2 == 0) {
                text = concatStrings(text, versionString);
            }
            if (i != endLine - 1) {
                text = concatStrings(text, "\n");
            }
            String dummyText = concatStrings(text, "  ");
            byte[] input;
            // the two padding bytes become the text's end markers
            (input = SpriteSheet.toBytes(dummyText))[input.length - 2] = 1;
            input[input.length - 1] = -1;
            text = text2 = SpriteSheet.toLatin1String(input);
        }
        // Wraps to 222 pixels wide and draws around the point (120, 150).
        short[] dimensions = font.wrapText(text2, 222, 298);
        SpriteSheet.setGraphics(drawGraphics);
        font.drawWrappedText(text2, dimensions, 120, 150, 0, -1, 3);
        SpriteSheet.restoreGraphics();
    }

    /**
     * Setting all 16 low bits of dirtyFlags and resetting lastAction2 makes the next frame treat
     * everything as changed.
     */
    private static void setMode(int mode) {
        lastAction2 = -1;
        GameEngine.dirtyFlags = 65535;
        screenMode = mode;
    }
}
