/*
 * Draws screen layers for a 240 by 298 canvas: a closing-window band with the player and a
 * caption, a red title band, a charge or timer bar along the top, and the bottom HUD with a weapon
 * icon, ammo rounds, slot pips and a five-step power meter. It also draws a 48 by 48 minimap in
 * the upper-right corner and markers for level entries over the play area. Every method paints
 * through the shared static screenGraphics and reads shared static state such as player,
 * frameCounter, gameMode and difficulty, so screenGraphics, the fonts and the sprite sheets must
 * be set before any of them runs. Many steps rebuild a clip from SpriteSheet.lastY, tempX and
 * tempY before filling, which replaces whatever clip an earlier call left behind. tickCharge is
 * the one step that draws nothing: it advances a text reveal timer and returns true on the paths
 * that finish or replace the current text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable
{
    private static int[] scratch;
    private static byte[][] tileData;
    private static int stageNumber;
    private static SpriteSheet bgSprite;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    /**
     * Drives how far the drawBackground window has closed; negatives are clamped to 0, and the
     * window reaches zero width at 27.
     */
    static int stage;
    /**
     * Pixel offsets added to the player's position when drawBackground places the player and
     * sprite 21.
     */
    static int cameraX4;
    static int cameraY4;
    public static boolean running = false;
    private static boolean dialogPending = false;
    static Graphics screenGraphics = null;
    /**
     * Used here as a clock for blinking, pulsing and animation frames.
     */
    static long frameCounter = 0L;
    private static boolean repaintPending = false;
    private static boolean resetPending = false;
    private static boolean pausePending = false;
    private static boolean resumePending = false;
    static boolean effectsEnabled = false;
    /**
     * Off-screen 48 by 48 buffer for the minimap, created on first use in drawMinimap and then
     * kept; minimapGraphics is its Graphics.
     */
    private static Image minimapImage;
    private static Graphics minimapGraphics;
    /**
     * Minimap origin, in cells, that the buffer currently holds; -1 in both coordinates forces a
     * full redraw.
     */
    private static int minimapX;
    private static int minimapY;
    /**
     * Set to 16 world pixels per cell on every draw; lastMinimapScale keeps the value the buffer
     * was drawn at, so a change invalidates the buffer.
     */
    private static int minimapScale;
    private static int lastMinimapScale;
    private static byte[] extraBytes;
    static boolean compactLayout;
    /**
     * Per-slot marker lists, indexed by the low five bits of an animMap entry; each list is a flat
     * run of six-short records.
     */
    static short[][] collisionMap;
    private static int drawStep;
    private static boolean[] flags3;
    static Actor player;
    /**
     * Indexed by difficulty, then by weapon id; each value packs rounds and spare clips.
     */
    static int[][] levelFlags;
    static byte difficulty;
    static int selectedSlot;
    private static int cameraX2;
    private static int cameraY2;
    static String message;
    /**
     * Its first element is the limit that tickCharge moves messageTimer3 toward in steps of 4.
     */
    private static short[] chargeLimits;
    private static Hud hud;
    private static SpriteSheet activeFont;
    private static SpriteSheet ammoFont;
    private static SpriteSheet introSprite;
    static SpriteSheet fontRenderer;
    /**
     * Bit flags; tickCharge sets all of them with -1, and drawChargeBar adds 512 when the bar is
     * critical.
     */
    public static int dirtyFlags;
    private static int markerStyle;
    private static int markerFrame;
    /**
     * Indexed by currentLevel3; tickCharge checks whether scriptIndex + 1 still fits inside the
     * selected row.
     */
    private static short[][] eventScripts;
    static int currentLevel3;
    private static int scriptIndex;
    static int gameMode;
    private static int currentLevelVariation;
    static boolean charge1;
    static boolean blockInput;
    static boolean aiOnly;
    /**
     * Fills the bar when continueIndex is negative; collected is the full-bar value in both bar
     * modes.
     */
    private static int cooldownTimer;
    private static int continueIndex;
    private static String message2;
    private static int collected;
    private static boolean showTimer;
    private static String pendingText;
    private static int messageTimer3;
    private static int cutCounter;
    private static int pauseDepth;
    private static byte[] eventFlags;
    private static byte[] currentStates;
    static byte[] animMap;
    /**
     * Per-layer offsets added to marker coordinates before the camera is subtracted.
     */
    static int[] offX;
    static int[] offY;
    private static int blinkCounter;
    private static int screenMode;

    /**
     * Frames a centred window in black, paints a grey band with the player and a caption, then
     * blacks out the top 36 and bottom 26 rows again.
     */
    private static void drawBackground()
    {
        if (stage < 0)
            stage = 0;

        // The visible window shrinks as the stage counter grows
        int width = 0 > 240 - 240 * stage * 3 / 80 ? 0 : 240 - 240 * stage * 3 / 80;
        // Both sizes are max(0, full - full*stage*3/80): at stage 10 the width is 240 - 90 = 150
        // and the height is 254 - 95 = 159, and the width hits 0 at stage 27 because 240*81/80 =
        // 243.
        int height = 0 > 254 - 254 * stage * 3 / 80 ? 0 : 254 - 254 * stage * 3 / 80;

        // Centres the window in the 240 by 254 area below the 18-pixel top bar; stage 10 gives
        // left 45 and top 18 + 95/2 = 65.
        int left = 0 + (240 - width) / 2;
        int top = 18 + (254 - height) / 2;

        // The clip is the full 240 by 298 screen cut down to the rows from SpriteSheet.lastY to
        // lastY + tempY and the columns below tempX, so the fills below land only inside that
        // rectangle.
        int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
        int clipW = 0+SpriteSheet.tempX;
        if(240<clipW) clipW = 240;

        int clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;

        screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

        screenGraphics.setColor(0);
        // This fill covers the rows from the bar at 18 down to the window; the next three fill the
        // left side, the right side and everything below.
        screenGraphics.fillRect(0, 18, 240, top - 18); //Top

        screenGraphics.fillRect(0, top, left, height); //Left

        screenGraphics.fillRect(left + width, top, 240 - left - width, height); //Right

        screenGraphics.fillRect(0, top + height, 240, 254); //down

        screenGraphics.fillRect(0, 0, 240, 18); //top

        screenGraphics.fillRect(0, 272, 240, 26); //down

        // Horizontal grey ramp in 3-pixel columns, from black at x 0 to level 148 at x 237,
        // filling rows 91 to 133.
        for(int x = 0; x < 240; x += 3)
        {
            screenGraphics.setColor(150 * x / 240, 150 * x / 240, 150 * x / 240);
            screenGraphics.fillRect(x, 91, 3, 43);
        }

        // Light edge along the top of the band, then a black edge along the bottom.
        screenGraphics.setColor(200, 200, 200);
        screenGraphics.drawLine(0, 91, 240, 91);

        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawLine(0, 134, 240, 134);

        if(player != null)
        {
            // Positions are shifted right by 8 to get pixels; sprite 21 sits 2 pixels below the
            // player and is drawn first, so the player covers it.
            sprites[21].drawSequence(0, (player.posX >> 8) + cameraX4, (player.posY >> 8) + cameraY4 + 2, 0);
            player.draw(false);
        }

        introSprite.drawText(getStringAt(0, 93), 120, 113, 3);

        // The clip is rebuilt after the sprite and text calls, then the top 36 rows are cleared,
        // which also covers the old 18-pixel bar.
        clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
        clipW = 0+SpriteSheet.tempX;
        if(240<clipW) clipW = 240;

        clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;

        screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 36); //Top
        screenGraphics.fillRect(0, 272, 240, 26); //down

        drawOfferText(screenGraphics, -1, 24*3, -1);
    }

    /**
     * Paints the same band as drawBackground in red, with an animated sprite on each side of a
     * caption, then clears the top and bottom bars.
     */
    private static void drawIntro()
    {
        for(int x = 0; x < 240; x += 3)
        {
            // Red falls from 146 at x 0 to 2 at x 237, while green and blue rise from 10 to 39.
            screenGraphics.setColor(255 - (109 + (146 * x) / 240), (10 + (30 * x) / 240), (10 + (30 * x) / 240));
            screenGraphics.fillRect(x, 91, 3, 43);
        }

        screenGraphics.setColor(255, 100, 100);
        screenGraphics.drawLine(0, 91, 240, 91);

        screenGraphics.setColor(35, 0, 0);
        screenGraphics.drawLine(0, 134, 240, 134);

        // The sequence steps 3 elements every 4 frames and wraps at its length; both side sprites
        // share this frame and sit at 45 and 195, symmetric about the caption centre at 120.
        int frame = ((int)frameCounter >> 2) * 3 % sprites[25].getSequenceLength(4);

        sprites[25].drawElement(4, frame, 45, 118, 0);
        sprites[25].drawElement(4, frame, 195, 118, 0);

        // Palette 3 is used only for this caption and is set back to 0 afterwards, so later text
        // is unaffected.
        introSprite.setPalette(3);
        introSprite.drawText(getStringAt(0, 94), 120, 113, 3);

        introSprite.setPalette(0);

        int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
        int clipW = 0+SpriteSheet.tempX;
        if(240<clipW) clipW = 240;

        int clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;

        screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 36); //Top
        screenGraphics.fillRect(0, 272, 240, 26); //down

        drawOfferText(screenGraphics, -1, 24*3, -1);
    }

    /**
     * Grows messageTimer3 by 4 per call while the current text is still being revealed and returns
     * false; once the reveal is done, or isOffer is set, it clears the text and returns true on
     * the finishing paths.
     */
    private static boolean tickCharge(boolean isOffer, boolean skipRun) {
        int chargeNorm = 0;

        if (!isOffer) {
            // 1 while another step of 4 stays under chargeLimits[0]; with a limit of 20, a timer
            // of 12 moves to 16, and at 16 the check 20 < 20 fails.
            chargeNorm = messageTimer3 + 4 < chargeLimits[0] ? 1 : 0;
        }

        // With flags3[10] set, a finished reveal loads the next string from getStringAt(1, ...)
        // and restarts the timer instead of clearing; an unfinished one keeps counting, because
        // isOffer is forced false.
        if (flags3[10]) {
            isOffer = false;

            if (chargeNorm == 0) {
                drawStep++;
                pendingText = getStringAt(1, drawStep);
                messageTimer3 = 0;
                return true;
            }
        }

        if (!isOffer && chargeNorm != 0) {
            messageTimer3 += 4;
        } else {
            // skipRun returns before any state is cleared.
            if (skipRun) {
                return true;
            }
            // Arriving here with isOffer set clears the text even if the timer had steps left.
            pendingText = "";
            messageTimer3 = 0;
            message = null;
            // Outside screen mode 5 nothing more is done after the clear.
            if (screenMode != 5) {
                return true;
            }
            // With charge1 set, only a successful tryCloseMenu returns true; otherwise the method
            // ends with false.
            if (charge1) {
                if (tryCloseMenu()) {
                    charge1 = false;
                    dialogPending = false;
                    // -1 sets every dirty bit before refreshScreen runs.
                    dirtyFlags = -1;
                    refreshScreen();
                    return true;
                }
            } else {
                dirtyFlags = -1;
                refreshScreen();
                // Returns false only when an offer can continue: currentLevel3 is valid, its
                // script row holds another entry after scriptIndex, and gameMode is 20 or 21.
                if (!isOffer || currentLevel3 < 0 || scriptIndex + 1 >= eventScripts[currentLevel3].length
                        || gameMode != 20 && gameMode != 21) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Draws the top bar in one of three forms (a price in gameMode 34, a cooldown bar, or a
     * continue bar) and returns true when the bar is critical.
     */
    private static boolean drawChargeBar() {
        boolean flag = false;

        // Drawn only when input is not blocked, a level script is selected and showTimer is set,
        // and then only for a continue count or, with no pause, a running cooldown.
        if(!blockInput && currentLevel3 >= 0 && showTimer)
        {
            if(continueIndex >= 0 || (pauseDepth == 0 && cooldownTimer > 0))
            {
                if(!aiOnly || pendingText == "")
                {
                    // With aiOnly the bar moves up 18 pixels into the top bar, so it spans rows 0
                    // to 12 instead of 18 to 30.
                    int shift = aiOnly? 18 : 0;

                    int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
                    int clipW = 0+SpriteSheet.tempX;
                    if(240<clipW) clipW = 240;

                    // The clip stops at row 30, the bottom of the unshifted band.
                    int clipBottom = 30>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:30;

                    screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 18 - shift, 240, 12);

                    if(message2 != null)
                    {
                        SpriteSheet.setGraphics(screenGraphics);
                        fontRenderer.setPalette(0);
                        fontRenderer.drawText(message2, 44, 24 - shift, 6);
                        SpriteSheet.restoreGraphics();
                    }

                    if(gameMode == 34)
                    {
                        fontRenderer.setPalette(0);
                        // Price mode shows cutCounter as text and never marks the bar critical.
                        fontRenderer.drawText(formatPrice(cutCounter), 3, 23 - shift, 6);
                    } else
                    {
                        // Otherwise the bar is a white 38 by 7 box holding a red fill that is at
                        // most 36 pixels wide and inset by one pixel.
                        int barWidth = 0;
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.fillRect(3, 20 - shift, 38, 7);
                        screenGraphics.setColor(0xff0000);

                        if(continueIndex < 0)
                        {
                            // collected is a divisor here and must be non-zero; a cooldown of 50
                            // out of 100 fills 18 pixels, and anything under a fifth, such as 19
                            // out of 100, is critical.
                            barWidth = (36 * cooldownTimer) / collected;
                            if(cooldownTimer * 5 < collected)
                                flag = true;
                        } else
                        {

                            // Critical rules per mode: gameMode 2 is critical above one half,
                            // gameMode 13 outside the range from a quarter to three quarters, and
                            // every other mode below a fifth.
                            if(gameMode == 2)
                                flag = continueIndex << 1 > collected;

                            else
                            if(gameMode == 13)
                                flag = continueIndex << 2 < collected || continueIndex << 2 > collected * 3;

                            else flag = continueIndex * 5 < collected;

                            // A critical bar blinks faster the closer it gets to empty
                            if(flag && frameCounter % (long)((30 * continueIndex) / collected + 1) == 0L)
                                barWidth = 0;
                            else
                                barWidth = (36 * continueIndex) / collected;
                        }

                        // On blink frames the width is 0; the period is 30*continueIndex/collected
                        // + 1 frames, so 10 out of 100 blanks the bar every 4th frame and 0 blanks
                        // it on every frame.
                        screenGraphics.fillRect(4, 21 - shift, barWidth, 5);

                        if(flag)
                        {
                            // A critical bar also outlines the whole 240 by 298 screen in red,
                            // under a clip rebuilt to full height, and sets dirty bit 512.
                            clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
                            clipW = 0+SpriteSheet.tempX;
                            if(240<clipW) clipW = 240;
                            clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;

                            screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);
                            screenGraphics.setColor(0xff0000);
                            screenGraphics.drawRect(0, 0, 239, 297);
                            dirtyFlags |= 512;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Draws a weapon icon with its ammo; the selected weapon gets round icons, a clip counter and
     * a repaint of the region from its corner to 230, 288, while any other weapon gets a text
     * label.
     */
    private static void drawWeapon(int x, int y, int ammoX, int ammoY, int weaponId, boolean selected) {
        System.out.println(new StringBuffer().append("XXXX ").append(x).append("YYYY").append(y).append("TXTXTXTX")
                .append(ammoX).append("TYTYTYTY").append(ammoY).toString());
        // No weapon is drawn for an id of 0 or below.
        if (weaponId >= 0 && weaponId != 0) {
            // Low 16 bits: rounds, high 16 bits: spare clips
            int ammo = levelFlags[difficulty][weaponId];
            if (selected) {
                int clips = ammo >> 16;
                if (weaponId == 4) {
                    // Weapon 4 shows one more clip than it stores.
                    clips++;
                }
                drawAmmoIcons(weaponId, ammoX, ammoY, ammo & 0xffff);
                sprites[18].drawElement(weaponId, 0, x, y, 0);
                if (weaponId == 1) {
                    // Weapon 1 shows # in place of a clip count, and the other weapons hide the
                    // count when it is zero.
                    ammoFont.drawText("$ #", 215, 291, 17);
                } else if (clips > 0) {
                    ammoFont.drawText(new StringBuffer().append("$ ").append(clips).toString(), 215, 291, 17);
                }
                System.out.println(new StringBuffer().append("DRAW WEAPON ").append(x - 15).append("  ")
                        .append(y - 10).append("   ").append(230 - (x - 15)).append("    ").append(288 - (y - 10))
                        .toString());
                markDirty(25);
                markDirty(14);
                // The region runs from 15 pixels left of and 10 above the icon to x 230 and y 288;
                // an icon at 200, 280 gives a width of 45 and a height of 18.
                repaintRegion(x - 15, y - 10, 230 - (x - 15), 288 - (y - 10), 25);
                return;
            }
            sprites[18].drawElement(weaponId, 0, x, y, 0);
            // An unselected weapon shows its rounds, string 64 and its spare clips as one label
            // through drawLabel.
            drawLabel(ammoX, ammoY - 1, ammo & 0xffff, 64, ammo >> 16);
            return;
        }
    }

    /**
     * Lays out one icon per round, centred on centerX, with the rows stacked so that the last row
     * ends at y.
     */
    private static void drawAmmoIcons(int weaponId, int centerX, int y, int count) {
        int spacing = 0;
        // Extra pixels between icons for each weapon; each icon advances spacing + 1 pixels.
        switch (weaponId) {
            case 1:
                spacing = 2;
                break;
            case 2:
                spacing = 4;
                break;
            case 3:
                spacing = 2;
                break;
            default:
                break;
        }
        // Weapon 4 and above draw no round icons.
        if (weaponId < 4) {
            // Rounds are laid out in rows of at most 15
            int remaining = count;
            int perRow = count > 15 ? 15 : remaining;
            // Rows sit 4 pixels apart and the first row is raised 4 pixels for each extra row; 20
            // rounds of weapon 2 give rows of 15 and 5, with the top at y - 4 and the left edge at
            // centerX - 37.
            int top = y - ((remaining - 1) / 15 << 2);
            int left = centerX - (perRow - 1 + perRow * spacing) / 2;
            int row = 0;
            while (remaining > 0) {
                for (int n = 0; n < perRow; n++) {
                    // Icons use sequences 3 to 5; each later row keeps the first row's left edge
                    // and moves right by spacing/2 per row.
                    sprites[0].drawSequence(3 + (weaponId - 1), left + n * (spacing + 1) + row * spacing / 2, top + (row << 2), 0);
                }
                // After the first row, perRow is the smaller of 15 and what remains; a count of 0
                // or less draws nothing.
                perRow = (remaining -= perRow) > 15 ? 15 : remaining;
                row++;
            }
        }
    }

    /**
     * Draws five slot pips 15 pixels apart, starting at x, with sprite effects switched off
     * meanwhile; nothing is drawn at difficulty 1.
     */
    private static void drawSlotRow(int x, int y, int selected, boolean blink) {
        if (difficulty != 1) {
            SpriteSheet.effectsEnabled = false;
            int filled = 1;
            for (int slot = 0; slot < 5; slot++) {
                // Once a pip matches, filled stays 0, so that slot and every slot after it use
                // sequence 0; with selected 2, slots 0 and 1 use sequence 2 and slots 2 to 4 use
                // sequence 0. With blink set, the switch can happen at selectedSlot - 1 instead,
                // on alternate pairs of frames.
                if (slot == selected || slot == selectedSlot - 1 && blink && frameCounter / 2L % 2L == 0L) {
                    filled = 0;
                }
                if (filled != 0) {
                    hud.slotSprites.drawSequence(2, x, y, 0);
                } else {
                    hud.slotSprites.drawSequence(0, x, y, 0);
                }
                x += 15;
            }
            // Restores the sprite-sheet flag from this class's effectsEnabled, not from the value
            // it held before the call.
            SpriteSheet.effectsEnabled = effectsEnabled;
        }
    }

    /**
     * Draws a five-step power meter at 165, 285 whose segments each grow one pixel taller,
     * coloured from green through yellow to red, and prints a number derived from health beside
     * it.
     */
    private static void drawPowerMeter()
    {
        // A negative health reads as its magnitude.
        int power = player.health>0? player.health : -player.health;
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(164, 285, 164, 289);

        // The meter's full value comes from Actor.cosTable[Actor.frameOffset][6]; segment k covers
        // max*k/5 up to max*(k+1)/5.
        for (short max = Actor.cosTable[Actor.frameOffset][6], k = 0; k < 5; ++k) {
            int low = max * k / 5;
            int high = max * (k+1) / 5;

            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(165 + k * 5, 285 - k-1, 5, 4 + k+1);

            // With max 100 and power 50, segments 0 and 1 are full, segment 2 (40 to 60) gets
            // 5*10/20 = 2 pixels, and segments 3 and 4 are black; a power that sits exactly on a
            // segment's lower bound leaves that segment black.
            if (high <= power) {
                // Segments 0 to 2 keep green at 255 and raise red through 153, 204 and 255;
                // segments 3 and 4 keep red and drop green to 102, then 0.
                if (k > 2) screenGraphics.setColor(255, (5 - k - 1 << 1) * 255 / 5, 0);
                else screenGraphics.setColor(255 - (2 - k) * 255 / 5, 255, 0);
                screenGraphics.fillRect(165 + k * 5, 285 - k, 5, 4 + k);
            } else if (low < power && high > power) {
                int partWidth = (int)(5 * (power - low) / (high - low));
                if (k > 2) screenGraphics.setColor(255, (5 - k - 1 << 1) * 255 / 5, 0);
                else screenGraphics.setColor(255 - (2 - k) * 255 / 5, 255, 0);

                screenGraphics.fillRect(165 + k * 5, 285 - k, partWidth, 4 + k);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(165 + k * 5 + partWidth, 285 - k, 5 - partWidth, 4 + k);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(165 + k * 5, 285 - k, 5, 4 + k);
            }
        }
        // Squares health/27 and divides by 100, so a health of 270 gives 1; with prefix and text
        // id both -1, drawLabel appends the number to getStringAt(0, -1).
        int dmg = player.health / 27 * (player.health / 27) / 100;
        drawLabel(205, 280, -1, -1, (dmg));
    }

    /**
     * Clears the top 18 rows or the bottom 26; MIDP setColor ignores the high byte, so the colour
     * is black. The bottom variant also draws sequence 14 of sprite sheet 0 at its lower edge.
     */
    private static void fillHudBar(boolean top){
        if(top) {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 240, 18);
        } else {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 272, 240, 26);
            sprites[0].drawSequence(14, 15, 298, 0);
        }

    }

    /**
     * Fills the rows strictly between top and bottom with red, then draws a pink line at top and a
     * dark line at bottom.
     */
    private static void drawDivider(int top, int bottom){
        screenGraphics.setColor(0xff0000);
        screenGraphics.fillRect(0, top+1, 240, bottom-(top+1));
        screenGraphics.setColor(237, 155, 178); screenGraphics.drawLine(0, top, 240, top);
        screenGraphics.setColor(54, 20, 57); screenGraphics.drawLine(0, bottom, 240, bottom);
    }

    private static void fillBlackBand(int top, int bottom){
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, top, 240, bottom - top);
    }

    /**
     * Builds a label from getStringAt(0, textId), with prefix in front and suffix after whenever
     * either one is not -1, drawn 1 pixel above y with fontRenderer; only when both are -1 is the
     * plain string drawn with activeFont. Prefix 12 and suffix 3 give 12, then the string, then 3.
     */
    private static void drawLabel(int x, int y, int prefix, int textId, int suffix){
        if(prefix != -1)
        {
            if(suffix != -1)
            {
                fontRenderer.drawText(prefix+SpriteSheet.identityString(getStringAt(0, textId))+suffix, x, y-1, 17);
                return;
            }
            fontRenderer.drawText(prefix+SpriteSheet.identityString(getStringAt(0, textId)), x, y-1, 17);
            return;
        }
        if(suffix != -1)
        {
            fontRenderer.drawText(SpriteSheet.identityString(getStringAt(0, textId)) + suffix, x, y-1, 17);
            return;
        }
        activeFont.drawText(getStringAt(0, textId), x, y-1, 17);
    }

    /**
     * Draws the minimap when no text is pending and the screen mode allows it, then, whenever
     * collisionMap is present, draws markers for active level entries over the play area.
     */
    private static void drawMinimap() {
        // Shown in screen mode 5, or with the compact layout in any mode except 13.
        if (!aiOnly && pendingText == "" && !charge1 && (screenMode == 5 || (compactLayout && screenMode != 13))) {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(189, 0, 51, 18);

            int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
            int clipW = 0+SpriteSheet.tempX;
            if(240<clipW) clipW = 240;
            int clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;
            screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

            screenGraphics.setColor(0xffffff);
            // drawRect covers one pixel more than its size, so this frame encloses the 48 by 48
            // image drawn from 189, 3.
            screenGraphics.drawRect(188, 2, 49, 49);

            // Each minimap cell stands for 16 world pixels.
            minimapScale = 16;
            Graphics mapGraphics = screenGraphics;
            if (minimapImage == null) {
                // The buffer is created once and reused on later calls.
                minimapGraphics = (minimapImage = Image.createImage(48, 48)).getGraphics();
            }

            // Top-left tile of the 48x48 view centred on the player
            int originX = (player.posX >> 8) / minimapScale - 24;
            // A player at world pixel 800, 320 gives an origin of 26, -4, so the view covers cells
            // 26 to 73 across and -4 to 43 down.
            int originY = (player.posY >> 8) / minimapScale - 24;
            if (originX != minimapX || originY != minimapY) {
                // A scale change invalidates the buffer through the -1 marker.
                if (minimapScale != lastMinimapScale) {
                    minimapX = -1;
                    minimapY = -1;
                    lastMinimapScale = minimapScale;
                }
                // A full redraw is needed when the buffer is invalid, or when the view moved 48
                // cells or more on either axis, because then none of the held cells is still
                // visible.
                if (minimapX == -1 && minimapY == -1 || (originX - minimapX > 0 ? originX - minimapX : -(originX - minimapX)) >= 48
                        || (originY - minimapY > 0 ? originY - minimapY : -(originY - minimapY)) >= 48) {
                    drawMinimapTiles(originX, originY, originX + 48, originY + 48);
                } else {
                    // Only the strips that scrolled into view are redrawn
                    int minX = originX >= minimapX ? minimapX : originX;
                    int minY = originY >= minimapY ? minimapY : originY;
                    // Moving from origin 26 to 28 with y at 10 gives a min of 26 and a max of 28,
                    // so the first call draws columns 74 to 76 over rows 10 to 58, and the second
                    // call gets an empty row range from 10 to 10.
                    int maxX = originX + minimapX - minX;
                    int maxY = originY + minimapY - minY;
                    int colStart;
                    int colEnd = (colStart = minimapX < originX ? minX + 48 : minX) - minX + maxX;
                    if (colStart == colEnd) {
                        if (originX > minimapX) {
                            colStart--;
                        } else if (originX < minimapX) {
                            colEnd++;
                        }
                    }
                    int rowStart;
                    int rowEnd = rowStart = minimapY <= originY ? maxY : minY;
                    drawMinimapTiles(colStart, rowStart, colEnd, rowEnd + 48);
                    int stripLeft = maxX;
                    int stripRight = minX + 48;
                    // Rows entering from below start at minY + 48, rows from above start at minY,
                    // and the strip spans columns maxX to minX + 48.
                    int stripTop = minimapY < originY ? minY + 48 : minY;
                    int stripBottom = minimapY < originY ? maxY + 48 : maxY;
                    if (stripTop == stripBottom) {
                        if (originY > minimapY) {
                            stripTop--;
                        } else if (originY < minimapY) {
                            stripBottom++;
                        }
                    }
                    drawMinimapTiles(stripLeft, stripTop, stripRight, stripBottom);
                }
            }
            // Stores the origin now held by the buffer, for comparison on the next call.
            minimapX = originX;
            minimapY = originY;

            // The buffer wraps around, so it is drawn in up to four pieces
            int viewX = (player.posX >> 8) / minimapScale - 24;
            int viewY = (player.posY >> 8) / minimapScale - 24;
            // Cell c is kept at buffer position c mod 48; Java's % keeps the sign, so a view at -5
            // is moved to 43.
            int shiftX = viewX % 48;
            int shiftY = viewY % 48;
            if (shiftX < 0) {
                shiftX += 48;
            }
            if (shiftY < 0) {
                shiftY += 48;
            }
            // With viewX 26, the first piece shows buffer columns 26 to 47 at screen 189 to 210,
            // and the wrapped piece shows columns 0 to 25 from 211; at a shift of 0 only the first
            // piece is drawn.
            int firstW = 48 - shiftX;
            int wrapW = 48 - firstW;
            int firstH = 48 - shiftY;
            int wrapH = 48 - firstH;
            if (firstW > 0 && firstH > 0) {
                int pieceY = 3 > SpriteSheet.lastY ? 3 : SpriteSheet.lastY;
                // Each piece's clip is its screen rectangle cut to the SpriteSheet rectangle;
                // anchor 20 is Graphics.TOP | Graphics.LEFT.
                mapGraphics.setClip(189, pieceY, (189 + firstW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW) - 189,
                        (3 + firstH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH) - pieceY);
                mapGraphics.drawImage(minimapImage, 189 - shiftX, 3 - shiftY, 20);
            }
            if (wrapW > 0 && firstH > 0) {
                int pieceX = 189 + firstW > 0 ? 189 + firstW : 0;
                int pieceY = 3 > SpriteSheet.lastY ? 3 : SpriteSheet.lastY;
                mapGraphics.setClip(pieceX, pieceY, (189 + firstW + wrapW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW + wrapW) - pieceX,
                        (3 + firstH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH) - pieceY);
                mapGraphics.drawImage(minimapImage, 189 + firstW, 3 - shiftY, 20);
            }
            if (firstW > 0 && wrapH > 0) {
                int pieceY = 3 + firstH > SpriteSheet.lastY ? 3 + firstH : SpriteSheet.lastY;
                mapGraphics.setClip(189, pieceY, (189 + firstW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW) - 189,
                        (3 + firstH + wrapH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH + wrapH) - pieceY);
                mapGraphics.drawImage(minimapImage, 189 - shiftX, 3 + firstH, 20);
            }
            if (wrapW > 0 && wrapH > 0) {
                int pieceX = 189 + firstW > 0 ? 189 + firstW : 0;
                int pieceY = 3 + firstH > SpriteSheet.lastY ? 3 + firstH : SpriteSheet.lastY;
                mapGraphics.setClip(pieceX, pieceY, (189 + firstW + wrapW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW + wrapW) - pieceX,
                        (3 + firstH + wrapH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH + wrapH) - pieceY);
                mapGraphics.drawImage(minimapImage, 189 + firstW, 3 + firstH, 20);
            }
            // Restores the clip to play rows 18 to 272 before the player icon and the markers are
            // drawn.
            int playY = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
            mapGraphics.setClip(0, playY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240,
                    (272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272) - playY);
            // Sequence 58 shows for 4 of every 10 counter values and sequence 61 for the rest.
            int playerIcon = blinkCounter % 10 > 5 ? 58 : 61;
            sprites[1].drawSequence(playerIcon, 213, 27, 0);
        }

        // Markers are drawn even when the minimap above was skipped.
        if (collisionMap != null) {
            for (int layer = 0; layer < animMap.length; ++layer) {
                // Masking to five bits keeps the slot within 0 to 31.
                int slot = animMap[layer] & 0x1F;
                if (collisionMap[slot] != null) {
                    short[] entries = collisionMap[slot];
                    // Each entry holds six shorts: x, y, ?, packed info, ...
                    for (int n = 0; n < entries.length; n += 6) {
                        // An entry counts when its packed value is non-negative, the state byte
                        // for its low four bits is 1 in currentStates (with a level selected) or
                        // in eventFlags, and its bits from 8 up equal this layer.
                        if (entries[n + 3] >= 0 && (currentLevel3 >= 0 && currentStates[entries[n + 3] & 0xF] == 1 || eventFlags[entries[n + 3] & 0xF] == 1) && entries[n + 3] >> 8 == layer) {
                            int variant = entries[n + 3] >>> 4 & 0xF;
                            int type = entries[n + 3] & 0xF;
                            int markX = entries[n] + offX[layer];
                            int markY = entries[n + 1] + offY[layer];
                            // Types 9 and 10 are hidden at difficulty 0, and all other types at
                            // difficulty 1.
                            if (type != 9 && type != 10 ? difficulty != 1 : difficulty != 0) {
                                if (type == 8 && currentLevel3 >= 0 && currentLevel3 != 22) {
                                    // This return ends the whole method, so no later entry or
                                    // layer gets a marker on this call.
                                    return;
                                }
                                screenGraphics.setColor(0xff8000);

                                int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
                                int clipW = 0+SpriteSheet.tempX;
                                if(240<clipW) clipW = 240;
                                int clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;
                                screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

                                // markerFrame is set here, before drawSelection runs; types other
                                // than 0, 1, 2, 8, 9 and 10 take 40 plus the variant.
                                if (type == 8) {
                                    markerFrame = currentLevel3 >= 0 ? 47 : 48;
                                } else if (type == 0) {
                                    markerFrame = 55;
                                } else if (type == 1) {
                                    markerFrame = 56;
                                } else if (type == 2) {
                                    markerFrame = 57;
                                } else if (type != 9 && type != 10) {
                                    markerFrame = variant + 40;
                                } else {
                                    markerFrame = 57;
                                }
                                // Marker coordinates are world pixels plus the layer offset, minus
                                // the camera.
                                drawSelection(markX - cameraX2, markY - cameraY2, false);
                                // Targets pulse in gameMode 34 for types 1 and 2, and in gameMode
                                // 35 for types above 2 whose variant equals currentLevelVariation.
                                if (currentLevel3 >= 0 && ((gameMode == 34 && (type == 1 || type == 2)) || (gameMode == 35 && variant == currentLevelVariation && type > 2))) {
                                    // Yellow pulse over 16 frames; a counter value of 8 gives
                                    // 8*255/15 = 136.
                                    int pulse = (int)((frameCounter & 15L) * 255L / 15L);
                                    screenGraphics.setColor(pulse, pulse, 0);
                                    markerStyle = 29;
                                    // Coordinates are shifted left by 8 to return to the player's
                                    // fixed-point scale.
                                    drawOffscreenArrow(markX << 8, markY << 8, true, false, false, true, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
