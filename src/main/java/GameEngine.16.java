/*
 * Draws in-game markers, edge arrows, health bars and the HUD frame for a canvas game, and also
 * keeps a short on-screen message queue and rerolled stat tables. Every member here is static, so
 * all methods share one game state. World positions are held scaled by 256; drawing code shifts
 * them right by 8 and adds cameraX4/cameraY4 to get screen pixels, then draws through the shared
 * screenGraphics. drawHud sets the play-area clip that the later marker and arrow drawing works
 * inside. Queue changes set bit 0x1 of dirtyFlags. updateStats and findHitTile read the player's
 * position to refresh stat rows and to find an overlapped tile.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The methods shown here assume that screenGraphics, player, fontRenderer and the sprite sheets
 * they index are already set before they are called.
 */
public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static int count;
    private static int[] scratch;
    private static int frame;
    private static long lastTickTime = 0L;
    static SpriteSheet[] sprites = new SpriteSheet[31];
    /**
     * Pixel offsets that are added after a scaled position is shifted right by 8, turning world
     * pixels into screen pixels.
     */
    static int cameraX4;
    static int cameraY4;
    static Graphics screenGraphics = null;
    static long frameCounter = 0L;
    private static String versionString = "x.x.x";
    private static boolean paused = false;
    private static boolean closing = false;
    private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int[] arcStartX = {-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
    private static Image fontImage;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static int boardX;
    private static int boardY;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellSize;
    static boolean compactLayout;
    static int[][] cells;
    static Actor player;
    static byte difficulty;
    static int holdTimer;
    static Actor attackTarget;
    static Actor dialogC;
    static int pendingAction;
    private static int gold;
    static boolean canLand;
    static boolean actionActive;
    /**
     * Offsets added to the scaled position in drawSelection before it is mapped onto the board
     * grid or the minimap.
     */
    private static int cameraX2;
    private static int cameraY2;
    static SpriteSheet fontRenderer;
    private static String[] labels2;
    /**
     * Parallel to labels2: slot k holds the text of the k-th queued message, and this array holds
     * its counter, which is set to 1 when the message is queued.
     */
    private static int[] messageTimes;
    private static int messageCount;
    private static int messageTimer;
    public static int dirtyFlags;
    private static int cooldown;
    private static int effectFrame;
    private static int drawMode;
    public static int nameLabelY;
    private static long idleTime;
    private static short[] costTable2;
    static byte[] flagBytes;
    private static byte[] enemyKinds;
    private static byte[] statsB;
    private static Actor lastPlayer;
    private static byte lastSnapshotKey;
    private static short[][] resultTable;
    private static short[][] foreground;
    static int currentLevel3;
    private static int activeIndex;
    static int gameMode;
    private static int cellHeight2Value;
    static boolean checkpointFlag;
    static boolean aiOnly;
    private static int pauseTimer;
    private static int cooldownTimer;
    private static int bobPhase;
    static Actor focusUnit;
    private static String pendingText;
    private static int pauseDepth;
    private static int levelTheme;
    /**
     * Packs four 2-bit entries per byte, read in findHitTile.
     */
    private static final byte[] bitFlags;
    private static byte[] eventFlags;
    private static byte[] currentStates;
    private static boolean hitFound;
    static Actor[] spriteLists;
    private static short[] baseValues;
    private static byte[] byteF;
    static int cameraX;
    static int cameraY;
    private static int lastAction2;
    private static int screenMode;

    /**
     * Draws frame drawMode of sprite sheet 1 as a selection marker. It is skipped while
     * checkpointFlag is set. In screen mode 13 the position is mapped onto the board grid;
     * otherwise it is mapped onto the 48-pixel minimap, relative to the player.
     */
    private static void drawSelection(int n, int n2, final boolean b) {
        if (!checkpointFlag && (pendingText == "" || pauseDepth != 0)) {
            int n3;
            int n4;
            if (screenMode == 13) {
                final int n5 = n + GameEngine.cameraX2;
                final int n6 = n2 + GameEngine.cameraY2;
                // A tile spans 22 units of 256. For n5 = 12800 this gives 12800/22 = 581, and
                // 581>>8 = 2, so tile 2; the remainder is 12800 - 11264 = 1536. With cellWidth 22
                // the remainder adds 1536*22/22>>8 = 6 pixels inside the cell.
                final int n7 = n5 / 22 >> 8;
                final int n8 = n5 - (n7 * 22 << 8);
                final int n9 = n6 / 22 >> 8;
                final int n10 = n6 - (n9 * 22 << 8);
                n3 = GameEngine.boardX + n7 * GameEngine.cellWidth + (n8 * GameEngine.cellWidth / 22 >> 8) - 2;
                n4 = GameEngine.boardY + n9 * GameEngine.cellHeight + (n10 * GameEngine.cellHeight / 22 >> 8) - 2;
            }
            else {
                // position on the minimap, clamped to its border when requested
                n3 = 189 + (n + GameEngine.cameraX2 - (GameEngine.player.posX >> 8)) / GameEngine.cellSize + 24;
                n4 = 3 + (n2 + GameEngine.cameraY2 - (GameEngine.player.posY >> 8)) / GameEngine.cellSize + 24;
                int i = 0;
                int j = 0;
                final int n11 = GameEngine.sprites[1].frameWidth(drawMode) / 2;
                final int n12 = GameEngine.sprites[1].frameHeight(drawMode) / 2;
                // The minimap covers x 189..237 and y 3..51. The half sprite size keeps the whole
                // sprite inside it. With b false an outside target is not drawn; with b true it is
                // pinned to the nearest edge.
                if (n3 < 189 + n11 || n3 >= 237 - n11 || n4 < 3 + n12 || n4 >= 51 - n12) {
                    if (!b) {
                        return;
                    }
                    if (n3 < 189 + n11) {
                        n3 = 189 + n11;
                    }
                    if (n3 >= 237 - n11) {
                        n3 = 237 - n11;
                    }
                    if (n4 < 3 + n12) {
                        n4 = 3 + n12;
                    }
                    if (n4 >= 51 - n12) {
                        n4 = 51 - n12;
                    }
                }
            }
            GameEngine.sprites[1].drawFrame(drawMode, n3, n4, 0);
        }
    }

    private static void drawOffscreenArrow(int n, int n2, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        if (GameEngine.screenMode == 13) {
            return;
        }
        // n3 is the play area's top row and n4 its height; n5 is that height scaled by 256
        // (254*256 = 65024).
        int n3 = 18;
        int n4 = 254;
        int n5 = 65024;
        // While cooldownTimer is non-negative, or pauseTimer runs at pause depth zero, the area
        // starts 12 rows lower: top 30, height 242, scaled 61952.
        if (GameEngine.cooldownTimer >= 0 || (GameEngine.pauseTimer > 0 && GameEngine.pauseDepth == 0)) {
            n3 = 30;
            n4 = 242;
            n5 = 61952;
        }
        // Screen centre in scaled units: 240*128 is half of 240 pixels times 256.
        final int n6 = GameEngine.cameraX + 240 * 128;
        final int n7 = GameEngine.cameraY + n5 / 2;
        final int n8 = n - n6;
        final int n9 = n2 - n7;
        // The target counts as on screen when its distance from the centre is less than half the
        // width and half the height on both axes.
        if (((n8 > 0) ? n8 : (-n8)) < 240 * 128 && ((n9 > 0) ? n9 : (-n9)) < n5 / 2) {
            // target is on screen: draw the bobbing marker above it
            if (!b5) {
                final int clipLeft = 0;
                final int n10 = (n3 > SpriteSheet.clipY) ? n3 : SpriteSheet.clipY;
                final int n11 = (240 > clipLeft + SpriteSheet.clipWidth) ? (clipLeft + SpriteSheet.clipWidth) : 240;
                final int n12 = (n3 + n4 > SpriteSheet.clipY + SpriteSheet.clipHeight) ? (SpriteSheet.clipY + SpriteSheet.clipHeight) : (n3 + n4);
                GameEngine.screenGraphics.setClip(clipLeft, n10, n11, n12 - n10);
                // The bob offset is circleStep of bobPhase*4 wrapped to 0..255, scaled by 14/3. It
                // is subtracted before the shift, so the marker rises and falls above the target.
                final int n13 = 14 * circleStep(GameEngine.bobPhase << 2 & 0xFF) / 3;
                final int n14 = (n >> 8) + GameEngine.cameraX4;
                final int n15 = (n2 - n13 >> 8) + GameEngine.cameraY4 - 42;
                // The marker is drawn only when b and b2 are both false and there is no focus
                // unit, or the focus unit is in state 2 or has positive stats[0].
                if (!b && !b2 && (GameEngine.focusUnit == null || GameEngine.focusUnit.states[0] == 2 || GameEngine.focusUnit.stats[0] > 0)) {
                    GameEngine.sprites[18].drawFrame(GameEngine.effectFrame, n14, n15 + 14, 0);
                }
            }
            return;
        }
        if (GameEngine.aiOnly) {
            return;
        }
        // target is off screen: point an arrow at it from the nearest screen edge
        if (((n8 / 254 > 0) ? (n8 / 254) : (-(n8 / 254))) < ((n9 / 240 > 0) ? (n9 / 240) : (-(n9 / 240)))) {
            // The x position along the edge is 120 plus 105 times the slope. The math is done in
            // long to avoid overflow. For n8 = n9 > 0: 120 + 25200/254 = 219.
            int n10 = (int)(120L + 105L * n8 * 240L / ((n9 * 254 > 0) ? (n9 * 254) : (-(n9 * 254))));
            // An arrow that would overlap the minimap columns is moved to x 173. Its 15-pixel half
            // width then ends at 188, just left of the minimap.
            if (n10 + 15 > 189 && n10 - 15 < 237) {
                n10 = 173;
            }
            int n11;
            int n12;
            // At the bottom edge the arrow base sits 16 rows above the play-area bottom and n12 =
            // 1 steps downward; at the top it sits 15 rows below the top and points up.
            if (n9 > 0) {
                n11 = n3 + n4 - 15 - 1;
                n12 = 1;
            }
            else {
                n11 = n3 + 15;
                n12 = -1;
            }
            // While cooldown is positive and b4 is set, string 77 is drawn beside the arrow when
            // the conditions hold. Each call lowers cooldown by 125, and on odd frames the arrow
            // itself is skipped, so it blinks.
            if (b4 && GameEngine.cooldown > 0) {
                GameEngine.fontRenderer.setStyle(0);
                if ((GameEngine.attackTarget == null || (GameEngine.player.flags & 0x200) == 0x0 || GameEngine.actionActive) && (GameEngine.canLand || (GameEngine.player.flags & 0x4) == 0x0) && (GameEngine.currentLevel3 < 6 || (GameEngine.frameCounter & 0x1L) == 0x0L)) {
                    if (n12 == 1) {
                        GameEngine.fontRenderer.drawString(getStringAt(0, 77), n10, n11 - 1, 33);
                    }
                    else {
                        GameEngine.fontRenderer.drawString(getStringAt(0, 77), n10, n11 + 1, 17);
                    }
                }
                GameEngine.cooldown -= 125;
                if ((GameEngine.frameCounter & 0x1L) != 0x0L) {
                    return;
                }
            }
            // Fills the triangle with 15 horizontal lines that narrow by one pixel per step toward
            // the tip, in the current colour. It then outlines it in white.
            for (int i = 0; i < 15; ++i) {
                GameEngine.screenGraphics.drawLine(n10 - (15 - i), n11 + i * n12, n10 + (15 - i), n11 + i * n12);
            }
            GameEngine.screenGraphics.setColor(16777215);
            GameEngine.screenGraphics.drawLine(n10 - 15, n11, n10, n11 + 15 * n12);
            GameEngine.screenGraphics.drawLine(n10 + 15, n11, n10, n11 + 15 * n12);
            GameEngine.screenGraphics.drawLine(n10 - 15, n11, n10 + 15, n11);
            return;
        }
        // The y position on a side edge is the play-area centre plus (n4-30)/2 times the slope
        // |n9*n4/(n8*240)|.
        int n13 = (int)(n4 / 2 + n3 + (long)((n4 - 30) / 2) * n9 * n4 / ((n8 * 240 > 0) ? (n8 * 240) : (-(n8 * 240))));
        // An arrow that would overlap the minimap rows 3..51 is moved down to y 66, so its top is
        // at row 51.
        if (n13 + 15 > 3 && n13 - 15 < 51) {
            n13 = 66;
        }
        int n14;
        int n15;
        // On the right the arrow base is at x 224 and points right; on the left it is at x 15 and
        // points left.
        if (n8 > 0) {
            n14 = 224;
            n15 = 1;
        }
        else {
            n14 = 15;
            n15 = -1;
        }
        if (b4 && GameEngine.cooldown > 0) {
            GameEngine.fontRenderer.setStyle(0);
            if ((GameEngine.attackTarget == null || (GameEngine.player.flags & 0x200) == 0x0 || GameEngine.actionActive) && (GameEngine.canLand || (GameEngine.player.flags & 0x4) == 0x0) && (GameEngine.currentLevel3 < 6 || (GameEngine.frameCounter & 0x1L) == 0x0L)) {
                if (n15 == 1) {
                    GameEngine.fontRenderer.drawString(getStringAt(0, 77), n14 - 1, n13, 10);
                }
                else {
                    GameEngine.fontRenderer.drawString(getStringAt(0, 77), n14 + 1, n13, 6);
                }
            }
            GameEngine.cooldown -= 125;
            if ((GameEngine.frameCounter & 0x1L) != 0x0L) {
                return;
            }
        }
        for (int j = 0; j < 15; ++j) {
            GameEngine.screenGraphics.drawLine(n14 + j * n15, n13 - (15 - j), n14 + j * n15, n13 + (15 - j));
        }
        GameEngine.screenGraphics.setColor(16777215);
        GameEngine.screenGraphics.drawLine(n14, n13 - 15, n14 + 15 * n15, n13);
        GameEngine.screenGraphics.drawLine(n14, n13 + 15, n14 + 15 * n15, n13);
        GameEngine.screenGraphics.drawLine(n14, n13 - 15, n14, n13 + 15);
    }

    /**
     * Draws a 66-pixel progress bar with a label above an actor. The fill width is
     * holdTimer*22/500, so 500 gives 22 pixels, and the bar is full from 1500.
     */
    private static void drawHealthBar(final Actor actor) {
        if (GameEngine.compactLayout) {
            return;
        }
        GameEngine.screenGraphics.setClip(0, 18, 240, 254);
        // When the actor's low two flag bits are below 3, offsets[0] is used instead of
        // offsets[3], and the label and colour differ.
        final boolean b = (actor.flags & 0x3) < 3;
        final int n = (actor.posX >> 8) + GameEngine.cameraX4;
        int n2 = (actor.posY - (b ? actor.offsets[0] : actor.offsets[3]) >> 8) + GameEngine.cameraY4;
        // Keeps the bar at row 16 or lower so it stays below the top of the screen.
        if (n2 < 16) {
            n2 = 16;
        }
        int n3 = GameEngine.holdTimer;
        int n4;
        int n5;
        if (b) {
            n4 = 97;
            n5 = 255;
        }
        else if (actor.states[0] == 3) {
            n4 = 94;
            n5 = 255;
        }
        else {
            // In state 5 the timer counts double, so the bar fills twice as fast.
            if (actor.states[0] == 5) {
                n3 <<= 1;
                n4 = 99;
            }
            else if (GameEngine.gameMode == 2 && GameEngine.focusUnit == actor) {
                n4 = 94;
            }
            else if (GameEngine.difficulty == 0) {
                n4 = 98;
            }
            else {
                n4 = 100;
            }
            n5 = 16746029;
        }
        int i;
        if ((i = n3 * 22 / 500) > 66) {
            i = 66;
            // When the bar fills for such an actor, it sets actor flag 0x4000000, clears bit
            // 0x2000000 of the player's flags (0xFDFFFFFF) and resets actor.timer.
            if (b) {
                actor.flags |= 0x4000000;
                GameEngine.player.flags &= 0xFDFFFFFF;
                actor.timer = 0;
            }
        }
        GameEngine.screenGraphics.setColor(16777215);
        // A 68x6 white frame surrounds the 66x4 fill. nameLabelY records a row 11 above the bar
        // centre for other drawing.
        GameEngine.screenGraphics.fillRect(n - 33 - 1, n2 - 3, 68, 6);
        GameEngine.screenGraphics.setColor(n5);
        GameEngine.screenGraphics.fillRect(n - 33, n2 - 2, i, 4);
        GameEngine.nameLabelY = n2 - 11;
        GameEngine.fontRenderer.drawString(getStringAt(0, n4), n, n2 - 4, 33);
        // Restores the full 240x298 clip for whatever is drawn next.
        GameEngine.screenGraphics.setClip(0, 0, 240, 298);
    }

    /**
     * With b set, s replaces the head message and its timer restarts. Otherwise s is appended, and
     * the oldest entries are dropped while more than five would be queued.
     */
    static void showMessage(final String s, final int n, final boolean b) {
        if (b) {
            GameEngine.messageTimer = 0;
            GameEngine.labels2[0] = s;
            GameEngine.messageTimes[0] = 1;
            if (GameEngine.messageCount == 0) {
                GameEngine.messageCount = 1;
            }
            GameEngine.dirtyFlags |= 0x1;
        }
        else {
            // With five queued, the count becomes 6, one dismiss brings it to 5, and s lands in
            // slot 4.
            ++GameEngine.messageCount;
            while (GameEngine.messageCount > 5) {
                dismissMessage();
            }
            GameEngine.labels2[GameEngine.messageCount - 1] = s;
            GameEngine.messageTimes[GameEngine.messageCount - 1] = 1;
            if (GameEngine.messageCount == 1) {
                GameEngine.messageTimer = 0;
                GameEngine.dirtyFlags |= 0x1;
            }
        }
    }

    /**
     * Drops the head message by shifting slots 1..4 down one place. The last slot keeps its old
     * content, but the lower count hides it.
     */
    private static void dismissMessage() {
        if (GameEngine.messageCount > 0) {
            final int count_ = GameEngine.messageCount - 1;
            GameEngine.messageCount = count_;
            for (int i = 1; i < 5; ++i) {
                GameEngine.labels2[i - 1] = GameEngine.labels2[i];
                GameEngine.messageTimes[i - 1] = GameEngine.messageTimes[i];
            }
            GameEngine.dirtyFlags |= 0x1;
        }
    }

    private static void clearMessages() {
        while (GameEngine.messageCount > 0) {
            dismissMessage();
        }
    }

    /**
     * Draws a triangle of width n3 with its tip at (n, n2): an outline in colour n5 and a fill in
     * colour n4. A negative n3 flips the direction. For n3 = 10, the base spans n-5..n+5 six rows
     * above the tip. The fill is 8 columns, each shorter the farther it is from the centre.
     */
    private static void drawArrow(final Graphics graphics, final int n, final int n2, final boolean b, final int n3, final int n4, final int n5) {
        graphics.setColor(n5);
        final int n6 = n3 / 2 + ((n3 >= 0) ? 1 : -1);
        final int n7 = n2 - n6;
        graphics.drawLine(n - n3 / 2, n7, n + n3 / 2, n7);
        graphics.drawLine(n - n3 / 2 - ((n3 >= 0) ? 1 : -1), n7, n, n7 + n6);
        graphics.drawLine(n + n3 / 2 + ((n3 >= 0) ? 1 : -1), n7, n, n7 + n6);
        final int n8 = n7 + ((n3 >= 0) ? 1 : -1);
        graphics.setColor(n4);
        final int n9 = n3 - 2 * ((n3 >= 0) ? 1 : -1);
        final int n10 = n6 - ((n9 >= 0) ? 1 : -1);
        for (int i = 0; i != n9; i += ((n9 >= 0) ? 1 : -1)) {
            final int n11 = n + i - n9 / 2;
            graphics.drawLine(n11, n8, n11, n8 + n9 - n10 - ((i - n9 / 2 > 0) ? (i - n9 / 2) : (-(i - n9 / 2))) * ((n9 >= 0) ? 1 : -1));
        }
    }

    /**
     * Blacks out the top 36 and bottom 26 rows and, when b is set, draws overlay 73. It then clips
     * to rows 18..272, intersected with the sprite clip, for the play area.
     */
    private static void drawHud(final boolean b) {
        GameEngine.screenGraphics.setClip(0, 0, 240, 298);
        GameEngine.screenGraphics.setColor(0);
        GameEngine.screenGraphics.fillRect(0, 0, 240, 36);
        GameEngine.screenGraphics.fillRect(0, 272, 240, 26);
        if (b) {
            drawOverlay(GameEngine.screenGraphics, -1, -1, 73);
        }
        // restrict drawing to the play area inside the current sprite clip
        final int n = (18 > SpriteSheet.clipY) ? 18 : SpriteSheet.clipY;
        final int n2 = (240 > SpriteSheet.clipWidth) ? SpriteSheet.clipWidth : 240;
        final int n3 = (272 > SpriteSheet.clipY + SpriteSheet.clipHeight) ? (SpriteSheet.clipY + SpriteSheet.clipHeight) : 272;
        GameEngine.screenGraphics.setClip(0, n, n2, n3 - n);
    }

    /**
     * Awards (gold + cellHeight2Value)*50 points, then the costTable2 entry (i-3)*3+1 for each
     * qualifying slot 3..7 (slot 3 uses entry 1, slot 7 uses entry 13). It does nothing at
     * difficulty 1.
     */
    private static void spawnWave() {
        if (GameEngine.difficulty == 1) {
            return;
        }
        addScore((GameEngine.gold + GameEngine.cellHeight2Value) * 50);
        for (int i = 3; i <= 7; ++i) {
            // When currentLevel3 is negative, currentStates and enemyKinds are ignored, and only
            // eventFlags and flagBytes decide.
            if (((GameEngine.currentLevel3 >= 0 && GameEngine.currentStates[i] == 1) || GameEngine.eventFlags[i] == 1) && ((GameEngine.currentLevel3 >= 0 && GameEngine.enemyKinds[i - 3] == 1) || GameEngine.flagBytes[i - 3] == 1)) {
                addScore(costTable2[(i - 3) * 3 + 1]);
            }
        }
        final int n = 1073;
        dirtyFlags |= n;
    }

    /**
     * Rerolls stat rows when 30 seconds have passed since the last idle reset, the player's tile
     * team changes, dialogC changes, or pendingAction is 2.
     */
    private static void updateStats() {
        final int tileTeam = tileTeam(GameEngine.player.posX, GameEngine.player.posY);
        int n = 0;
        if (System.currentTimeMillis() - GameEngine.idleTime >= 30000L) {
            GameEngine.idleTime = System.currentTimeMillis();
            n = 1;
        }
        if (n != 0 || GameEngine.lastSnapshotKey != tileTeam || GameEngine.lastPlayer != GameEngine.dialogC || GameEngine.pendingAction == 2) {
            // Actors in list 2 with flag 0x20000 get a fresh stats[6] from randomRange(300, 500).
            for (Actor actor = GameEngine.spriteLists[2]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x20000) != 0x0) {
                    actor.stats[6] = (short)randomRange(300, 500);
                }
            }
            if (GameEngine.pendingAction >= 0 || GameEngine.lastSnapshotKey != tileTeam) {
                for (int i = 0; i < 3; ++i) {
                    // The roll lies in -100..100. The mirrored n6 is large when the roll is near
                    // zero: a roll of 30 gives 70, and -30 gives -70.
                    final int n3 = randomRange(0, 200) - 100;
                    final short[] array = GameEngine.resultTable[i];
                    final int n4 = 14;
                    final int n5 = i << 1;
                    final int n6 = (n3 < 0) ? (-100 - n3) : (100 - n3);
                    final int n7;
                    // Entry 14 is base plus spread*n6/100, clamped at zero. For base 50, spread 20
                    // and n6 70 the result is 64.
                    array[n4] = (short)((n7 = GameEngine.baseValues[n5] + GameEngine.baseValues[n5 + 1] * n6 / 100) > 0 ? n7 : 0);
                    for (int j = 0; j < 7; ++j) {
                        // statsB holds four bytes per entry: value, value spread, bonus and bonus
                        // spread. Entry j*3+i interleaves the three rows.
                        final int n8 = j * 3 + i;
                        final int n11 = randomRange(0, 200) - 100;
                        GameEngine.resultTable[i][(j << 1) + 1] = (short)statBonus(GameEngine.statsB, n8, n11);
                        GameEngine.resultTable[i][j << 1] = (short)statValue(GameEngine.statsB, n8, n11);
                        // While dialogC is unchanged, a nonzero bonus with zero spread grows by
                        // one per refresh, capped at 50. A value of -1 is first reset to 0, so it
                        // becomes 1.
                        if (GameEngine.lastPlayer == GameEngine.dialogC && GameEngine.statsB[(n8 << 2) + 2] != 0 && GameEngine.statsB[(n8 << 2) + 3] == 0) {
                            if (GameEngine.statsB[(n8 << 2) + 2] == -1) {
                                GameEngine.statsB[(n8 << 2) + 2] = 0;
                            }
                            ++GameEngine.statsB[(n8 << 2) + 2];
                            if (GameEngine.statsB[(n8 << 2) + 2] > 50) {
                                GameEngine.statsB[(n8 << 2) + 2] = 50;
                            }
                        }
                    }
                }
            }
            else {
                // Otherwise only row 0 is rebuilt, from byteF and dialogC's stats[6], or 0 when
                // dialogC is null.
                GameEngine.resultTable[0][14] = ((GameEngine.dialogC != null) ? GameEngine.dialogC.stats[6] : 0);
                for (int k = 0; k < 7; ++k) {
                    final int n14 = randomRange(0, 200) - 100;
                    GameEngine.resultTable[0][(k << 1) + 1] = (short)statBonus(GameEngine.byteF, k, n14);
                    GameEngine.resultTable[0][k << 1] = (short)statValue(GameEngine.byteF, k, n14);
                }
            }
            // Stores the key that the next call compares against to detect a change.
            GameEngine.lastPlayer = GameEngine.dialogC;
            GameEngine.lastSnapshotKey = (byte)tileTeam;
        }
    }

    private static int statValue(final byte[] array, final int n, final int n2) {
        final int n3;
        // Base plus spread*roll/100, never below zero. Base 10, spread 20 and roll -60 give -2,
        // which becomes 0. The bytes are signed.
        return (n3 = array[n << 2] + array[(n << 2) + 1] * n2 / 100) > 0 ? n3 : 0;
    }

    private static int statBonus(final byte[] array, final int n, final int n2) {
        // Uses the mirrored roll, so the bonus is largest when statValue's roll is near zero.
        final int n3 = (n2 < 0) ? (-100 - n2) : (100 - n2);
        final int n4;
        return (n4 = array[(n << 2) + 2] + array[(n << 2) + 3] * n3 / 100) > 0 ? n4 : 0;
    }

    /**
     * Over the low 4 bits of lastAction2, the colour ramps up for steps 0..7 and back down for
     * 8..15. Step 7 adds 128 to bits 16–23 and 96 to bits 8–15 of the base colour.
     */
    private static int pulseColor() {
        if ((GameEngine.lastAction2 & 0xF) > 7) {
            return 4286975 + (128 - 128 * (GameEngine.lastAction2 & 0x7) / 7 << 16) + (96 - 96 * (GameEngine.lastAction2 & 0x7) / 7 << 8);
        }
        return 4286975 + (128 * (GameEngine.lastAction2 & 0x7) / 7 << 16) + (96 * (GameEngine.lastAction2 & 0x7) / 7 << 8);
    }

    /**
     * Returns the index within the current theme's 38 entries of the first hittable tile the
     * player overlaps, or -1. With b set, it gives up when currentLevel3 is non-negative, the
     * pause depth is nonzero, or levelTheme is negative.
     */
    private static int findHitTile(final boolean b) {
        if (b && (GameEngine.currentLevel3 >= 0 || GameEngine.pauseDepth != 0)) {
            return -1;
        }
        if (b && GameEngine.levelTheme < 0) {
            return -1;
        }
        final int levelTheme = GameEngine.levelTheme;
        // Theme t covers flag indices t*38..t*38+37; theme 2 covers 76..113. Index i lives in byte
        // i/4 at bit offset (i%4)*2.
        final int startIndex = levelTheme * 38;
        final int n = startIndex + 38;
        for (int i = startIndex; i < n; ++i) {
            // two bits per tile, the low bit marks a tile that can be hit
            final int n2 = ((GameEngine.bitFlags[i / 4] & 0xFF) >> (i % 4 << 1) & 0x3) & 0x1;
            if (n2 != 1) {
                continue;
            }
            // Columns 2 and 1 of the theme-relative foreground row give the tile's scaled
            // position. The test box is 24 pixels scaled by 256.
            final int pixelX = toPixelX(GameEngine.foreground[i - startIndex][2], GameEngine.foreground[i - startIndex][1]);
            final int pixelY = toPixelY(GameEngine.foreground[i - startIndex][2], GameEngine.foreground[i - startIndex][1]);
            // Set for every hittable tile checked, so after a miss it holds the last one tested.
            GameEngine.activeIndex = i - startIndex;
            if (GameEngine.player.intersects(pixelX, pixelY, pixelX + 24 * 256, pixelY + 24 * 256)) {
                GameEngine.hitFound = true;
                return i - startIndex;
            }
        }
        return -1;
    }
}
