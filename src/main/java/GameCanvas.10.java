/*
 * Runs the game's menu and dialog system on a full-screen 240x320 canvas. Each menu is an int
 * array: slot 0 is the header text id, slots 1 to length-3 are entries (text id in the low 16 bits
 * plus state flags), and the last two are the soft-key ids. A parallel offsets array holds an x,
 * y, anchor triple per visible row. setLayout, pushLayout and popLayout keep a stack of earlier
 * menus, and applyLayout makes one current by recomputing flags and counts. drawHeader and
 * drawItem paint it, drawFooter and drawSoftKeys paint the soft keys, and updateSelection turns
 * key bits into focus moves or handleCommand calls.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static String statusText;
    private static Random random;
    private static int[] levelData;
    private static int menuIndex;
    private static byte[][] tileData;
    private static byte[] stageValues = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
            60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static long lastTickTime = 0L;
    private static boolean paused3 = false;
    private static long startTime = System.currentTimeMillis();
    private static int keysHeld;
    private static int keysPressed;
    private static boolean allUnlocked;
    private static Sprite backdrop;
    private static boolean continueAvailable;
    static Sprite[] sprites = new Sprite[31];
    private static int[] slotData;
    static int scrollX;
    static int scrollY;
    static int scrollWidth;
    static int scrollHeight;
    public static boolean debugMode2 = false;
    static long frameTime = 0L;
    private static long elapsed = 0L;
    private static long lastFrameTime = 0L;
    private static int redrawState;
    private static boolean firstRun2 = true;
    private static boolean optionEnabled = false;
    private static int[] itemOrder = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    private static int itemColor;
    private static boolean loading;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static boolean ready;
    private static byte[] dataBlob;
    private static String pendingText;
    private static int[] confirmDialog;
    private static int[] mainMenu;
    private static int[] extrasMenu;
    private static int[] resetDialog;
    private static int[] levelMenu;
    private static int[] helpMenu;
    private static int[] quitDialog;
    private static int[] pauseMenu;
    private static int[] loadDialog;
    private static int[] restartDialog;
    private static int[] exitDialog;
    private static int[] saveDialog;
    private static int[] retryDialog;
    private static int[] bonusMenu;
    private static int[] abandonDialog;
    private static int[] wideRowOffsets;
    private static int[] tradeMenu;
    private static int[] shopMenu;
    private static int[] tradeDetailMenu;
    private static int[] overwriteDialog;
    private static int[] aboutMenu;
    private static int[] sellDialog;
    private static int[] buyDialog;
    private static int[] itemMenu;
    private static int[] darkHeaderMenu;
    private static int[] creditsMenu;
    private static int[] skipDialog;
    private static int[] replayDialog;
    private static int[] currentLayout;
    private static int[] currentOffsets;
    private static int activeSlot;
    private static int pendingCount;
    private static int selectableCount;
    private static int itemCount;
    private static boolean attackActive;
    private static boolean facingRight;
    private static int difficulty;
    /**
     * Parallel stacks indexed by layoutStack; pushLayout increments the index before writing, so
     * slot 0 is never filled by a push.
     */
    private static int[] layoutIdHistory;
    private static int[][] layoutHistory;
    private static int[][] layoutOffsetHistory;
    private static int[] focusStack;
    private static int layoutStack;
    static boolean maid;
    private static Sprite infoPanel;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int specialItemRow;
    private static int menuCounter;
    private static boolean[] flagTable;
    static Actor player;
    static byte difficulty2;
    static int selectedIndex;
    static int currentSlot;
    private static int bonus;
    private static int[] costTable;
    private static byte cameraMode;
    static String currentText;
    private static Sprite battlePanel;
    static Sprite currentScreen;
    static Sprite textRenderer;
    private static Sprite currentFont;
    public static int dirtyFlags;
    private static int dragOffset;
    private static short[] maxValues;
    private static short[] bonusTable2;
    private static short[] priceTable2;
    static byte[] unlockFlags;
    private static byte[] sessionUnlockFlags;
    private static short[][] statTable;
    private static short[] scratchStats;
    static int sessionIndex;
    private static int highestCleared;
    private static int bonusBase;
    private static int bonusCoins;
    static boolean resumeAvailable;
    static boolean restricted;
    private static String savedName;
    private static int bonusPoints;
    private static final byte[] achievementBits;
    private static byte[] ownedFlags;
    private static byte[] sessionOwnedFlags;
    private static byte[] carriedCounts;
    private static byte[] storedCounts;
    private static int frameIndex;
    private static int layoutId;

    private static void drawResults(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // The results screen is drawn only when dirtyFlags is -1; otherwise the call leaves the
        // screen unchanged.
        if (dirtyFlags == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            textRenderer.drawText(getBlobSegment(0, 74), 120, 10, 17);
            textRenderer.drawText(getBlobSegment(0, 369), 5, 30, 20);
            textRenderer.drawText(new StringBuffer().append("").append(bonus + bonusCoins).toString(), 135, 30, 17);
            // The displayed total is (bonus + bonusCoins) * 50, formatted as a price and
            // right-aligned at x = 235.
            textRenderer.drawText(Sprite.encodeString(formatPrice((bonus + bonusCoins) * 50)), 235, 30, 24);
            int row = 0;
            for (int slot = 3; slot <= 7; slot++) {
                // A slot is listed when it is owned and unlocked, either in the session copies
                // (only when sessionIndex is non-negative) or in the persistent arrays. The unlock
                // arrays start at slot 3, so slot 3 uses unlock index 0, text segment 234 and
                // price priceTable2[1].
                if ((sessionIndex >= 0 && sessionOwnedFlags[slot] == 1 || ownedFlags[slot] == 1)
                        && (sessionIndex >= 0 && sessionUnlockFlags[slot - 3] == 1 || unlockFlags[slot - 3] == 1)) {
                    byte[] name = getBlobSegment(0, 234 + slot - 3);
                    short[] lines = textRenderer.wrapText(name, 140, 320);
                    textRenderer.setColorMode(0);
                    textRenderer.drawLines(name, lines, 5, 60 + row * 30, 0, -1, 6);
                    textRenderer.drawText(Sprite.encodeString(formatPrice(priceTable2[(slot - 3) * 3 + 1])), 230, 60 + row * 30, 10);
                    // row advances only for listed slots, so the list stays packed at 30-pixel
                    // steps starting at y = 60.
                    row++;
                }
            }
            drawSoftKeys(graphics, 46, 7);
        }
    }

    private static void pushLayout() {
        // Increments before storing, so layoutStack always points at the newest saved menu; the
        // caller must then apply a new layout, as setLayout does.
        layoutStack++;
        layoutIdHistory[layoutStack] = layoutId;
        layoutHistory[layoutStack] = currentLayout;
        layoutOffsetHistory[layoutStack] = currentOffsets;
        focusStack[layoutStack] = activeSlot;
        activeSlot = 1;
        frameIndex = 0;
    }

    private static void popLayout() {
        // layoutId is restored first, and layoutStack is decremented only after applyLayout, so
        // its scan of layoutIdHistory for id 5 still includes the entry being restored.
        layoutId = layoutIdHistory[layoutStack];
        // The saved focus goes through resolveFocus, so returning to one of the fixed-focus
        // dialogs lands on entry 2 rather than the remembered entry.
        applyLayout(layoutHistory[layoutStack], focusStack[layoutStack], layoutOffsetHistory[layoutStack]);
        layoutStack--;
        frameIndex = 0;
    }

    private static void setLayout(int[] layout, int[] offsets) {
        pushLayout();
        applyLayout(layout, 1, offsets);
    }

    private static int indexOfItem(int[] layout, int value) {
        // Only entries are searched (1 to length-3), never the header or soft keys. The flag bits
        // are masked off and the first match wins.
        for (int i = 1; i < layout.length - 2; i++) {
            if ((layout[i] & 0xffff) == value) {
                return i;
            }
        }
        return -1;
    }

    // These layouts always start with the second entry focused.
    private static int resolveFocus(int[] layout, int requestedFocus) {
        // Because the requested index is ignored for these arrays, popLayout cannot restore an
        // earlier focus in them.
        if (layout != confirmDialog && layout != quitDialog && layout != saveDialog && layout != resetDialog
                && layout != loadDialog && layout != restartDialog && layout != exitDialog && layout != overwriteDialog
                && layout != sellDialog && layout != buyDialog && layout != replayDialog && layout != skipDialog
                && layout != abandonDialog && layout != retryDialog) {
            return requestedFocus;
        }
        return 2;
    }

    // Entry flags: 0x20000 hides an entry, 0x80000 makes it unselectable, 0x10000 marks it inactive.
    private static void applyLayout(int[] layout, int focusIndex, int[] offsets) {
        frameIndex = -1;
        // flagTable and menuCounter are reset on every layout change, so any state kept in them
        // lasts only while one menu is shown.
        flagTable = new boolean[12];
        for (int i = 0; i < 12; i++) {
            flagTable[i] = false;
        }
        menuCounter = 0;
        maid = false;
        // maid is true when any menu on the stack, including the current top, has layoutId 5. It
        // selects currentFont as the drawing panel, narrower header wrapping, and narrower
        // highlight bars.
        if (layoutStack > 0) {
            for (int i = 0; i <= layoutStack; i++) {
                if (layoutIdHistory[i] == 5) {
                    maid = true;
                    break;
                }
            }
        }
        if (maid) {
            infoPanel = currentFont;
        } else {
            battlePanel = infoPanel = currentScreen;
        }
        if (layout == mainMenu) {
            int continueIndex;
            if ((continueIndex = indexOfItem(layout, 9)) != -1) {
                if (!continueAvailable) {
                    layout[continueIndex] |= 0x20000;
                } else {
                    layout[continueIndex] &= ~0x20000;
                    // Only the default focus of 1 is redirected to the continue entry; a focus
                    // restored by popLayout is kept.
                    if (focusIndex == 1) {
                        focusIndex = continueIndex;
                    }
                }
            }
            if (!Settings.optionEnabled) {
                layout[indexOfItem(layout, 11)] |= 0x20000;
            }
            int extrasIndex;
            if ((extrasIndex = indexOfItem(layout, 10)) != -1) {
                // Two bits per entry; the highest entry with its low bit set counts as cleared.
                for (int i = 0; i < 38; i++) {
                    if ((((achievementBits[i / 4] & 0xff) >> (i % 4 << 1) & 3) & 1) == 1) {
                        highestCleared = i;
                    }
                }
                if (!allUnlocked && highestCleared < 5) {
                    layout[extrasIndex] |= 0x20000;
                } else {
                    layout[extrasIndex] &= ~0x20000;
                }
            }
            // This runs every time the main menu is applied while hasFlag(255) is false.
            if (!hasFlag(255)) {
                triggerEvent(0);
            }
        }
        if (layout == pauseMenu) {
            // Applying the pause menu always sets debugMode2.
            debugMode2 = true;
            int nameIndex;
            if ((nameIndex = indexOfItem(layout, 72)) != -1) {
                if ("".equals(savedName)) {
                    layout[nameIndex] |= 0x20000;
                } else {
                    layout[nameIndex] &= ~0x20000;
                }
            }
            int resumeIndex;
            if ((resumeIndex = indexOfItem(layout, 17)) != -1) {
                if (!resumeAvailable) {
                    layout[resumeIndex] |= 0x20000;
                } else {
                    layout[resumeIndex] &= ~0x20000;
                }
            }
            int restrictedIndex;
            if ((restrictedIndex = indexOfItem(layout, 71)) != -1) {
                if (restricted) {
                    layout[restrictedIndex] |= 0x20000;
                } else {
                    layout[restrictedIndex] &= ~0x20000;
                }
            }
            int difficultyIndex;
            if ((difficultyIndex = indexOfItem(layout, 74)) != -1) {
                if (difficulty2 == 1) {
                    layout[difficultyIndex] |= 0x20000;
                } else {
                    layout[difficultyIndex] &= ~0x20000;
                }
            }
        }
        int levelIndex;
        if (layout == levelMenu && (levelIndex = indexOfItem(layout, 36)) != -1) {
            for (int i = 0; i < 38; i++) {
                if ((((achievementBits[i / 4] & 0xff) >> (i % 4 << 1) & 3) & 1) == 1) {
                    highestCleared = i;
                }
            }
            // The level entry needs highestCleared of at least 4, and allUnlocked does not
            // override this check.
            if (highestCleared < 4) {
                layout[levelIndex] |= 0x20000;
            } else {
                layout[levelIndex] &= ~0x20000;
            }
        }
        int bonusIndex;
        if (layout == bonusMenu && (bonusIndex = indexOfItem(layout, 165)) != -1) {
            // This uses highestCleared as last computed by the main or level menu, since it is not
            // recomputed here. The entry appears at 26 or above, or when allUnlocked is set.
            if (!allUnlocked && highestCleared < 26) {
                layout[bonusIndex] |= 0x20000;
            } else {
                layout[bonusIndex] &= ~0x20000;
            }
        }
        int extraIndex;
        if (layout == extrasMenu && (extraIndex = indexOfItem(layout, 32)) != -1) {
            // The threshold here is 17, also using the last computed highestCleared.
            if (!allUnlocked && highestCleared < 17) {
                layout[extraIndex] |= 0x20000;
            } else {
                layout[extraIndex] &= ~0x20000;
            }
        }
        // Focus is resolved before the shop and item setup below, but it is only stored into
        // activeSlot after those blocks run.
        int resolved = resolveFocus(layout, focusIndex);
        if (layout == shopMenu) {
            if (selectedIndex >= 0) {
                // The stat row comes from the player's sector flags when selectedIndex is
                // non-negative, otherwise row 0. maxValues holds pairs: even index is a price, odd
                // index is a count, and index 14 is read as a separate limit.
                maxValues = statTable[getSectorFlags(player.sectorX, player.sectorY)];
            } else {
                maxValues = statTable[0];
            }
            // bonusTable2 becomes the scratchStats array itself, so the writes below change
            // scratchStats. Only even (price) indices are written; odd counts keep their earlier
            // contents.
            bonusTable2 = scratchStats;
            for (int i = 0; i < 7; i++) {
                // Each price becomes four fifths of the maxValues price using integer division,
                // for example 100 * 4 / 5 = 80 and 7 * 4 / 5 = 5.
                bonusTable2[i << 1] = (short) ((maxValues[i << 1] << 2) / 5);
            }
            // difficulty is reset so the shop opens in plain navigation mode (0); updateSelection
            // treats 1 and 2 as the other shop modes.
            difficulty = 0;
        }
        int buyIndex;
        if (layout == itemMenu && (buyIndex = indexOfItem(layout, 247)) != -1) {
            // The buy entry is visible only while both the carried and stored counts for
            // currentSlot are under 10.
            if (carriedCounts[currentSlot] < 10 && storedCounts[currentSlot] < 10) {
                layout[buyIndex] &= ~0x20000;
            } else {
                layout[buyIndex] |= 0x20000;
            }
        }
        currentLayout = layout;
        currentOffsets = offsets;
        activeSlot = resolved;
        pendingCount = -1;
        selectableCount = 0;
        itemCount = 0;
        // selectableCount counts entries that are not hidden; itemCount additionally excludes
        // unselectable (0x80000) ones.
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            if ((currentLayout[i] & 0x20000) == 0) {
                selectableCount++;
                if ((currentLayout[i] & 0x80000) == 0) {
                    itemCount++;
                }
            }
        }
        // 0xa0000 is the hidden and unselectable bits together. The guard matters: with no
        // selectable entry, this forward, wrapping search would never end.
        if (itemCount > 0) {
            while ((currentLayout[activeSlot] & 0xa0000) != 0) {
                if (++activeSlot > currentLayout.length - 3) {
                    activeSlot = 1;
                }
            }
        }
        softKeyLeft = currentLayout[currentLayout.length - 2];
        softKeyRight = currentLayout[currentLayout.length - 1];
    }

    // The first key is drawn at the bottom right, the second at the bottom left.
    private static void drawSoftKeys(Graphics g, int firstKey, int secondKey) {
        // Key id 7 means no key is drawn. Anchors 36 and 40 are Graphics BOTTOM|LEFT and
        // BOTTOM|RIGHT at the bottom edge, y = 317.
        if (secondKey != 7) {
            infoPanel.setColorMode(0);
            infoPanel.drawText(getBlobSegment(0, secondKey), 3, 317, 36);
        }

        if (firstKey != 7) {
            infoPanel.setColorMode(0);
            infoPanel.drawText(getBlobSegment(0, firstKey), 237, 317, 40);
        }
    }

    private static int itemColorMode(int item) {
        // In the trade, shop and trade-detail menus every entry uses mode 1. Elsewhere, inactive
        // entries use 1, id 11 uses 0, and all others use 3.
        if (currentLayout != tradeMenu && currentLayout != shopMenu && currentLayout != tradeDetailMenu) {
            if ((item & 0x10000) != 0) return 1;
            return (item & 0xffff) == 11 ? 0 : 3;
        }
        return 1;
    }

    private static int digitIndex(int item) {
        // Ids 153 to 159 are drawn as frames 1 to 7 of sprites[0] instead of as text; any other id
        // returns -1.
        if (item >= 153 && item <= 159) {
            return 1 + (item - 153);
        }
        return -1;
    }

    private static int visibleIndex(int absoluteIndex) {
        int visible = absoluteIndex;
        // Subtracts every hidden entry before the given index. For example, with entry 2 hidden,
        // entry 3 maps to visible row 2, which is the offsets triple at 6, 7 and 8.
        for (int i = 1; i < absoluteIndex; i++) {
            if ((currentLayout[i] & 0x20000) != 0) {
                visible--;
            }
        }
        return visible;
    }

    private static void drawHeader(Graphics g) {
        if (paused3) return;
        // Header id 7 means no header. Otherwise the text is wrapped to 206 or 210 pixels,
        // depending on maid, and placed with offsets triple 0.
        if ((currentLayout[0] & 0xffff) != 7) {
            Sprite ctx = infoPanel;
            ctx.setColorMode(currentLayout == darkHeaderMenu ? 0 : 3);
            ctx.setAnchor(4);
            byte[] temp = itemBytes(currentLayout[0]);
            ctx.drawLines(temp, ctx.wrapText(temp, maid ? 206 : 210, 320), currentOffsets[0], currentOffsets[1], 0, -1, currentOffsets[2]);
        }
        int last = currentLayout.length - 3;
        int row = 1;
        // row advances only for visible entries, so the offsets array is indexed by visible row,
        // starting with triple 1 after the header.
        for (int i = 1; i <= last; i++) {
            int item = currentLayout[i];
            if ((item & 0x20000) != 0) continue;
            int x = currentOffsets[row * 3];
            int y = currentOffsets[row * 3 + 1];
            Sprite ctx = infoPanel;
            ctx.setColorMode(itemColorMode(item));
            if (i == activeSlot) ctx = infoPanel;
            // The raw value is compared here, so id 11 matches only when no flag bits are set; the
            // row it occupies is recorded in specialItemRow.
            if (item == 11) {
                specialItemRow = row;
                ctx.drawText(itemBytes(item & 0xffff), x, y, currentOffsets[row * 3 + 2]);
            } else {
                int digit = digitIndex(item & 0xffff);
                if (digit >= 0) {
                    sprites[0].drawFrame(digit, 0, x, y, 0);
                } else {
                    ctx.drawText(itemBytes(item & 0xffff), x, y, currentOffsets[row * 3 + 2]);
                }
            }
            row++;
        }
    }

    private static void drawItem(Graphics g, int index, boolean forceDirty) {
        // This redraws a single entry, either the new focus or the one that just lost it
        // (pendingCount), without repainting the whole menu.
        if (paused3 || itemCount <= 0) return;
        if (index < 0) return;
        int item = currentLayout[index];
        int row = visibleIndex(index);
        int x = currentOffsets[row * 3];
        int y = currentOffsets[row * 3 + 1];
        int anchor = currentOffsets[row * 3 + 2];
        int mode;
        // The entry losing focus gets its normal colour mode. Other entries in ordinary menus get
        // 1 if inactive (except id 11) and 0 otherwise; the shop-style menus always use 0.
        if (index == pendingCount) {
            mode = itemColorMode(item);
        } else if (currentLayout != tradeMenu && currentLayout != shopMenu && currentLayout != tradeDetailMenu) {
            mode = ((item & 0xffff) != 11 && (item & 0x10000) != 0) ? 1 : 0;
        } else {
            mode = 0;
        }
        itemColor = mode;
        if (forceDirty) {
            int top = y;
            // The band height is 22 for the trade and shop menus, 80 for trade detail, and 14
            // otherwise, plus 6 with wideRowOffsets.
            int height = (currentLayout == tradeMenu ? 22 : currentLayout == shopMenu ? 22 : currentLayout == tradeDetailMenu ? 80 : 14)
                    + (currentOffsets == wideRowOffsets ? 6 : 0);
            // The band is moved up to match the text anchor: VCENTER (2) subtracts half, BOTTOM
            // (0x20) subtracts all. For example, y = 150 with VCENTER and height 14 clears rows
            // 143 to 156.
            if ((anchor & 2) == 2) top -= height / 2;
            else if ((anchor & 0x20) == 0x20) top -= height;
            // The Sprite clip and the Graphics clip are both reset before each background layer,
            // so each layer redraws only this band whatever clip the previous layer left behind.
            Sprite.clipX = 0;
            Sprite.clipY = top;
            Sprite.clipWidth = 240;
            Sprite.clipHeight = height;
            g.setClip(0, top, 240, height);
            drawScreen2(g);
            Sprite.clipX = 0;
            Sprite.clipY = top;
            Sprite.clipWidth = 240;
            Sprite.clipHeight = height;
            g.setClip(0, top, 240, height);
            drawOverlay(g, true);
            Sprite.clipX = 0;
            Sprite.clipY = top;
            Sprite.clipWidth = 240;
            Sprite.clipHeight = height;
            g.setClip(0, top, 240, height);
            paintStatus(g);
        }
        int digit = digitIndex(item & 0xffff);
        if (digit >= 0) {
            sprites[0].drawFrame(digit, 0, x, y, 0);
            return;
        }
        byte[] temp;
        if (index == activeSlot) {
            temp = itemBytes(item & 0xffff);
        } else temp = itemBytes(item & 0xffff);
        infoPanel.setText(temp);
        infoPanel.setColorMode(mode);
        int cursorY = y;
        // Sprite.screenState serves as the text line height here, moving the highlight's top edge
        // to the top of the text for bottom or centred anchors.
        if ((anchor & 0x20) != 0) cursorY -= Sprite.screenState;
        else if ((anchor & 2) != 0) cursorY -= Sprite.screenState >> 1;
        if (index == pendingCount) {
            // The entry losing focus has its backdrop region redrawn over a band 2 pixels taller
            // above and below the text.
            g.setClip(0, cursorY - 2, 240, Sprite.screenState + 4);
            if (!maid && currentLayout != confirmDialog) backdrop.drawRegion(0, 120, 160, 0);
            g.setClip(0, 0, 240, 320);
        } else {
            int w;
            if (currentLayout == confirmDialog || currentLayout == mainMenu || currentLayout == extrasMenu
                    || currentLayout == resetDialog || currentLayout == helpMenu || currentLayout == quitDialog
                    || currentLayout == exitDialog || currentLayout == overwriteDialog || currentLayout == aboutMenu
                    || currentLayout == creditsMenu || currentLayout == skipDialog || currentLayout == replayDialog) {
                w = 240;
            } else if (currentLayout == levelMenu || currentLayout == restartDialog || currentLayout == retryDialog) {
                // Bar widths are centred on x = 120. For example, w = 216 fills from x = 13 with
                // width 214, leaving a 1-pixel margin on each side.
                w = maid ? 216 : 240;
            } else if (currentLayout == pauseMenu || currentLayout == saveDialog || currentLayout == bonusMenu
                    || currentLayout == abandonDialog || currentLayout == sellDialog || currentLayout == buyDialog
                    || currentLayout == itemMenu) {
                w = 216;
            } else {
                w = -1;
            }
            if (w != -1) {
                g.setColor(0xff0000);
                g.fillRect(120 - w / 2 + 1, cursorY - 2, w - 2, Sprite.screenState + 4);
            }
        }
        if (item == 11) specialItemRow = row;
        infoPanel.drawText(temp, x, y, anchor);
    }

    private static byte[] itemBytes(int item) {
        // Ids 34, 35 and 36 have a second text segment appended, chosen by menuIndex, firstRun2 or
        // cameraMode. Ids 228 and 246 are replaced by segments picked from bonusBase or
        // currentSlot.
        if (item == 34) {
            return Sprite.encodeString(
                    Sprite.decodeString(getBlobSegment(0, item))
                            + Sprite.decodeString(getBlobSegment(0, 37 + menuIndex)));
        }
        if (item == 35) {
            return Sprite.encodeString(Sprite.decodeString(getBlobSegment(0, item))
                    + Sprite.decodeString(firstRun2 ? getBlobSegment(0, 42) : getBlobSegment(0, 41)));
        }
        if (item == 36) {
            return Sprite.encodeString(
                    Sprite.decodeString(getBlobSegment(0, item)) + Sprite.decodeString(getBlobSegment(0, 44 - cameraMode)));
        }
        if (item == 228) return getBlobSegment(0, bonusBase);
        if (item == 246) return getBlobSegment(0, 234 + currentSlot);
        if (item == 247) {
            // priceTable2 stores three values per slot, and the buy label shows the third one in
            // parentheses.
            return Sprite
                    .encodeString(Sprite.decodeString(getBlobSegment(0, 247)) + "(" + formatPrice(priceTable2[currentSlot * 3 + 2]) + ")");
        }
        return getBlobSegment(0, item);
    }

    private static void drawFooter(Graphics g) {
        // The soft keys are re-read from the layout's last two slots on every draw, so the 47-to-7
        // substitution below never carries over to another entry.
        softKeyLeft = currentLayout[currentLayout.length - 2];
        softKeyRight = currentLayout[currentLayout.length - 1];
        // When the focused entry is inactive, any soft key with id 47 is hidden by turning it into
        // the no-key id 7.
        if ((currentLayout[activeSlot] & 0x10000) != 0) {
            if (softKeyLeft == 47) softKeyLeft = 7;
            if (softKeyRight == 47) softKeyRight = 7;
        }
        Graphics ctx = g;
        if (maid) ctx.setClip(0, 320 - 14, 240, 14);
        g.setClip(0, 0, 240, 320);
        drawSoftKeys(g, softKeyLeft, softKeyRight);
    }

    private static void updateSelection() {
        if (itemCount > 0) {
            // Modes 1 and 2 (and attackActive) replace up/down navigation with the shop's side
            // choice and quantity controls.
            if (attackActive || difficulty == 1 || difficulty == 2) {
                if (difficulty == 2) {
                    // In quantity mode (2), dragOffset is lowered and floored at 0, or raised and
                    // then stepped back if it breaks a limit.
                    if ((keysHeld & 0x1010) != 0) {
                        dragOffset--;
                        if (dragOffset < 0) {
                            dragOffset = 0;
                        }
                    }
                    if ((keysHeld & 0x2040) != 0) {
                        dragOffset++;
                        if (facingRight) {
                            // activeSlot - 1 << 1 parses as (activeSlot - 1) << 1, so activeSlot 2
                            // reads price index 2 and count index 3. Buying (facingRight) caps the
                            // count at maxValues, and count times price at costTable[difficulty2]
                            // + bonusPoints.
                            if (dragOffset > maxValues[(activeSlot - 1 << 1) + 1]
                                    || dragOffset * maxValues[activeSlot - 1 << 1] > costTable[difficulty2] + bonusPoints) {
                                dragOffset--;
                            }
                        } else {
                            // Selling caps the count at bonusTable2, and count times the reduced
                            // price at maxValues[14].
                            if (dragOffset > bonusTable2[(activeSlot - 1 << 1) + 1]
                                    || dragOffset * bonusTable2[activeSlot - 1 << 1] > maxValues[14]) {
                                dragOffset--;
                            }
                        }
                    }
                } else {
                    if ((keysPressed & 0x1010) != 0) {
                        // A side is chosen only if that side has a non-zero count, unless
                        // attackActive is set; redrawState requests a repaint.
                        if (attackActive || maxValues[(activeSlot - 1 << 1) + 1] > 0) {
                            facingRight = true;
                            redrawState = 1;
                        }
                    }
                    if ((keysPressed & 0x2040) != 0) {
                        if (attackActive || bonusTable2[(activeSlot - 1 << 1) + 1] != 0) {
                            facingRight = false;
                            redrawState = 1;
                        }
                    }
                }
            } else {
                if ((keysPressed & 0x404) != 0) {
                    frameIndex = 2;
                    // The old focus is remembered in pendingCount so drawItem can repaint it
                    // unhighlighted.
                    pendingCount = activeSlot;
                    redrawState = 1;
                    // This steps backward, wrapping from 0 to the last entry and skipping hidden
                    // or unselectable entries. It always ends because itemCount > 0 guarantees at
                    // least one eligible entry.
                    do {
                        activeSlot--;
                        if (activeSlot <= 0) {
                            activeSlot = currentLayout.length - 3;
                        }
                    } while ((currentLayout[activeSlot] & 0xa0000) != 0);
                    // If the wrap returns to the same entry (only one eligible), nothing lost
                    // focus, so there is nothing to repaint.
                    if (pendingCount == activeSlot) {
                        pendingCount = -1;
                    }

                } else if ((keysPressed & 0x900) != 0) {
                    frameIndex = 2;
                    pendingCount = activeSlot;
                    redrawState = 1;
                    do {
                        activeSlot++;
                        if (activeSlot > currentLayout.length - 3) {
                            activeSlot = 1;
                        }
                    } while ((currentLayout[activeSlot] & 0xa0000) != 0);
                    if (pendingCount == activeSlot) {
                        pendingCount = -1;
                    }
                }
            }
        }
        // These are if/else branches, so at most one command runs per call, checked in this order:
        // left soft key, right soft key, select.
        if ((keysPressed & 0x408000) != 0) {
            if (softKeyLeft != 7) handleCommand(softKeyLeft);
        } else if ((keysPressed & 0x810000) != 0) {
            // The right soft key dispatches the focused entry's full value, flag bits included,
            // not softKeyRight itself.
            if (softKeyRight != 7) handleCommand(currentLayout[activeSlot]);
        } else if ((keysPressed & 0x4020) != 0) {
            // Select runs the focused entry only when it is not inactive and the menu has a
            // selectable entry.
            if ((currentLayout[activeSlot] & 0x10000) == 0 && itemCount > 0) handleCommand(currentLayout[activeSlot]);
        }
    }

}
