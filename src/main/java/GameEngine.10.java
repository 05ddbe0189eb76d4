/*
 * Runs the game's menu screens on a fixed 240×298 canvas. Each menu is an int array: a title id,
 * then option ids with flag bits, then two soft-key ids. startMenu saves the current menu on a
 * stack and opens a new one, and popState restores it. setMenu decides from game state which
 * options are hidden, then picks the first selectable entry. drawMenuItems paints the whole list
 * and registers one touch region per option, drawItem repaints a single row with its highlight,
 * and drawSoftKeyBar draws the bottom labels. All of this shares static state: the current menu,
 * its position table, the selection and the stack depth.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements IndexTable, Runnable {

    private static int[] xTilesPerRow;
    private static int frame;
    private static byte[][] byteTables;

    // --- 音乐 ---
    private static Player music;

    // --- 运行标志和循环 ---
    private static boolean paused2 = false;
    private static long frameStartTime = 0L;

    private static Rect nextScreen = null;
    private static boolean isLoaded;

    // --- 资源 ---
    private static SpriteSheet menuScreen;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    private static boolean continueAvailable;

    static SpriteSheet[] sprites = new SpriteSheet[31];

    static int expressionId;
    static int comboCount;
    public static boolean debugDraw = false;

    // --- 动画与渲染 ---
    private static long frameDelta;
    private static long lastTickTime = 0L;
    private static long lastFrameTime = 0L;

    private static boolean toggleOn = true;
    private static boolean needsReset = true;
    private static boolean declined = false;
    private static int briefScroll;
    private static boolean firstRun = true;
    static int selectedActor;
    /**
     * Paired by index with yOffsets: sixteen x offsets that go with the sixteen y offsets below.
     */
    private static int[] xOffsets = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};
    private static int[] yOffsets = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int defaultColor;
    static int expressionTimer;
    private static String labelText;

    // --- 菜单与用户界面 ---
    // 菜单数组：[0] 为标题，[1 .. length-3] 为选项，最后两项为两个软键的文字 ID。
    // 选项中 0x20000 表示隐藏，0x80000 表示不可选中。
    private static int[] keyCodesLeft;
    private static int[] dirY;
    private static int[] equipItems;
    private static int[] cursorItems;
    private static int[] spellItems;
    private static int[] confirmTableA;
    private static int[] questItems;
    private static int[] frameSequence;
    private static int[] buyItems;
    private static int[] optionItems;
    private static int[] animDefeat;
    private static int[] expectedLevel;
    private static int[] statusItems;
    private static int[] mapItems;
    private static int[] bufferA;
    private static int[] tallLayout;
    private static int[] actionTableA;
    private static int[] battleStatusItems;
    private static int[] screenLevels;
    private static int[] cancelTableA;
    private static int[] doorItems2;
    private static int[] attackTableA;
    private static int[] doorItems;
    private static int[] blockTableA;
    private static int[] introFrames;
    private static int[] eventItems;
    private static int[] npcItems;
    private static int[] deathFrames;
    private static int[] currentMenu;
    /**
     * Holds triples of x, y and anchor. Triple 0 places the title, and triple n places the n-th
     * visible option, so hidden options take no triple.
     */
    private static int[] currentPositions; // 渲染坐标数组
    private static int selectedIndex2; // 当前选中项的索引
    private static int drawStep;
    private static int visibleCount;
    private static int selectableCount;
    private static int battleStatusStep;
    /**
     * The four saved arrays form one stack indexed by hitCount2. pushState increments before it
     * writes, so the first push fills slot 1.
     */
    private static int[] savedMenuIds;
    private static int[][] savedMenus;
    private static int[][] savedPositions;
    private static int[] savedFlags;
    private static int hitCount2; // 菜单栈深度
    static boolean compactLayout;
    private static SpriteSheet font;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int selectedEntry;
    private static int menuCounter;
    private static boolean[] flags3;

    // --- 英雄（玩家）状态 ---
    static Actor player;
    static byte difficulty;
    static int pendingAction;
    static int heroIndex;
    private static int gold;
    private static byte controlMode;

    // --- 图形与字体 ---
    private static SpriteSheet activeFont;
    private static SpriteSheet bigFont;
    static SpriteSheet fontRenderer;
    private static SpriteSheet currentPanel;

    /**
     * drawSummary paints only while this is -1.
     */
    public static int dirtyFlags;
    private static short[] currentRow;
    private static short[] scaledRow;
    /**
     * Holds one triple per item. Entry 1 is the price listed in the summary, and entry 2 is the
     * price appended to label 244 for the current hero.
     */
    private static short[] costTable2;
    static byte[] flagBytes;
    private static byte[] enemyKinds;
    private static short[][] resultTable;
    private static short[] comboValues;
    static int currentLevel;
    private static int activeIndex;
    private static int cueB;
    private static int pauseTimer;
    static boolean blockInput;
    static boolean aiOnly;
    private static String briefingTitle;

    // --- 状态与标志 ---
    private static final byte[] bitFlags; // 按位存储的标志数组，每字节 4 个 2 位值
    private static byte[] eventFlags;
    private static byte[] currentStates;
    private static byte[] initialCounters;
    private static byte[] currentCounters;
    private static int lastAction2;
    private static int screenMode;

    /**
     * Draws the full summary page only when dirtyFlags is -1. It shows a count (gold + pauseTimer)
     * and that count times 50 as a price; a count of 3 prints "3" and formatPrice(150).
     */
    private static void drawSummary(Graphics g) {
        g.setClip(0, 0, 240, 298);
        if (dirtyFlags == -1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 298);
            fontRenderer.drawText(getStringAt(0, 71), 120, 10, 17);
            fontRenderer.drawText(getStringAt(0, 366), 5, 30, 20);
            fontRenderer.drawText(gold + pauseTimer + "", 135, 30, 17);
            fontRenderer.drawText(formatPrice((gold + pauseTimer) * 50), 235, 30, 24);
            int y = 0;
            // Items 3..7 map to string ids 231..235 and cost triples 0..4. A row appears only if
            // it passes both the state test and the kind test, and listed rows stack 30 px apart
            // from y = 60.
            for (int i = 3; i <= 7; i++) {
                if ((currentLevel >= 0 && currentStates[i] == 1 || eventFlags[i] == 1)
                        && (currentLevel >= 0 && enemyKinds[i - 3] == 1 || flagBytes[i - 3] == 1)) {
                    String descText = getStringAt(0, 231 + i - 3);
                    short[] words = fontRenderer.wrapText(descText, 140, 298);
                    fontRenderer.setPalette(0);
                    fontRenderer.drawWrappedText(descText, words, 5, 60 + y * 30, 0, -1, 6);
                    fontRenderer.drawText(formatPrice(costTable2[(i - 3) * 3 + 1]), 230, 60 + y * 30, 10);
                    y++;
                }
            }
            drawSoftKeys(g, 46, 7);
        }
    }

    /**
     * Saves only the current screen. The caller must then install the new menu, as startMenu does
     * through setMenu.
     */
    private static void pushState() {
        hitCount2++;
        savedMenuIds[hitCount2] = screenMode;
        savedMenus[hitCount2] = currentMenu;
        savedPositions[hitCount2] = currentPositions;
        savedFlags[hitCount2] = selectedIndex2;
        // The selection restarts at the first option slot for whatever menu comes next.
        selectedIndex2 = 1;
        lastAction2 = 0;
    }

    /**
     * Restoring goes through setMenu, so hidden flags are recomputed from the current game state.
     * The saved selection is passed as the preferred index, but chooseMenuFlag may still override
     * it.
     */
    private static void popState() {
        screenMode = savedMenuIds[hitCount2];
        setMenu(savedMenus[hitCount2], savedFlags[hitCount2], savedPositions[hitCount2]);
        hitCount2--;
        lastAction2 = 0;
    }

    private static void startMenu(int[] menu, int[] pos) {
        pushState();
        setMenu(menu, 1, pos);
    }

    /**
     * Searches only the option slots 1..length-3, comparing the low 16 bits so that flag bits are
     * ignored. It returns the first match, or -1 when the id is absent.
     */
    private static int findItemIndex(int[] menu, int item) {
        for (int i = 1; i < menu.length - 2; i++) {
            if ((menu[i] & 0xFFFF) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For the fourteen listed menus the initial selection is forced to index 2, the second option
     * slot. Every other menu keeps the caller's value, for example 1 from startMenu or the saved
     * index from popState.
     */
    private static int chooseMenuFlag(int[] menu, int value) {
        if (menu != keyCodesLeft && menu != questItems && menu != expectedLevel
            && menu != cursorItems && menu != buyItems && menu != optionItems
            && menu != animDefeat && menu != cancelTableA && menu != attackTableA
            && menu != doorItems && menu != deathFrames && menu != npcItems
            && menu != bufferA && menu != statusItems) {
            return value;
        }

        return 2;
    }

    /**
     * The value argument is the preferred selected index. It may be changed by the continue rule
     * or by chooseMenuFlag, and later moved forward past hidden or disabled entries.
     */
    private static void setMenu(int[] menu, int value, int[] pos) {
        int i;
        lastAction2 = -1;

        flags3 = new boolean[12];
        for (i = 0; i < 12; i++) {
            flags3[i] = false;
        }
        menuCounter = 0;
        compactLayout = false;
        // The smaller panel font is used whenever any stacked screen, including slot 0, has mode
        // 5. The scan runs only when at least one menu has been pushed.
        if (hitCount2 > 0) {
            for (i = 0; i <= hitCount2; i++) {
                if (savedMenuIds[i] == 5) {
                    compactLayout = true;
                    break;
                }
            }
        }
        if (compactLayout) {
            font = currentPanel;
        } else {
            activeFont = font = bigFont;
        }
        if (menu == dirY) {
            i = findItemIndex(menu, 9);
            if (i != -1) {
                if (!continueAvailable) {
                    menu[i] |= 0x20000;
                } else {
                    // This mask clears only the 0x20000 hidden bit and leaves the item id and
                    // other flags intact.
                    menu[i] &= 0xFFFDFFFF;
                    // When continue is offered and the caller did not ask for a particular row,
                    // the cursor starts on the continue entry.
                    if (value == 1) {
                        value = i;
                    }
                }
            }
            if (!Urls.enabled) {
                menu[findItemIndex(menu, 11)] |= 0x20000;
            }
            i = findItemIndex(menu, 10);
            if (i != -1) {
                // 取最后一个低位为 1 的 2 位标志的索引
                for (int j = 0; j < 38; j++) {
                    // Worked example for j = 6: byte 1 is read, the shift is (6 % 4) * 2 = 4, and
                    // bits 4–5 give the 2-bit value. activeIndex ends as the last j whose low bit
                    // is set, and keeps its old value if none is set.
                    int flagsByIdx = bitFlags[j / 4] & 0xFF;
                    int flags = flagsByIdx >> (j % 4 << 1) & 3;
                    if ((flags & 1) == 1) {
                        activeIndex = j;
                    }
                }
                if (isLoaded || activeIndex >= 5) {
                    menu[i] &= 0xFFFDFFFF;
                } else {
                    menu[i] |= 0x20000;
                }
            }
            if (!isPlaying(255) && firstRun) {
                System.out.println("121212121212");
                queueSound(0);
                firstRun = false;
            }
        }
        if (menu == frameSequence) {
            debugDraw = true;
            i = findItemIndex(menu, 69);
            if (i != -1) {
                if (briefingTitle == "") {
                    menu[i] |= 0x20000;
                } else {
                    menu[i] &= 0xFFFDFFFF;
                }
            }
            i = findItemIndex(menu, 17);
            if (i != -1) {
                if (!blockInput) {
                    menu[i] |= 0x20000;
                } else {
                    menu[i] &= 0xFFFDFFFF;
                }
            }
            i = findItemIndex(menu, 68);
            if (i != -1) {
                if (aiOnly) {
                    menu[i] |= 0x20000;
                } else {
                    menu[i] &= 0xFFFDFFFF;
                }
            }
            i = findItemIndex(menu, 71);
            if (i != -1) {
                if (difficulty == 1) {
                    menu[i] |= 0x20000;
                } else {
                    menu[i] &= 0xFFFDFFFF;
                }
            }
        }
        if (menu == spellItems) {
            i = findItemIndex(menu, 36);
            if (i != -1) {
                // This repeats the same bitFlags scan. Unlock thresholds are 4 here, 5 for option
                // 10 above, 17 for equipItems and 26 for mapItems.
                for (int j = 0; j < 38; j++) {
                    int flagsByIdx = bitFlags[j / 4] & 0xFF;
                    int flags = flagsByIdx >> (j % 4 << 1) & 3;
                    if ((flags & 1) == 1) {
                        activeIndex = j;
                    }
                }
                if (activeIndex >= 4) {
                    menu[i] &= 0xFFFDFFFF;
                } else {
                    menu[i] |= 0x20000;
                }
            }
        }
        // activeIndex is not rescanned here, so the result depends on the value left by an earlier
        // scan in dirY or spellItems.
        if (menu == mapItems) {
            i = findItemIndex(menu, 162);
            if (i != -1) {
                if (isLoaded || activeIndex >= 26) {
                    menu[i] &= 0xFFFDFFFF;
                } else {
                    menu[i] |= 0x20000;
                }
            }
        }
        if (menu == equipItems) {
            i = findItemIndex(menu, 32);
            if (i != -1) {
                if (isLoaded || activeIndex >= 17) {
                    menu[i] &= 0xFFFDFFFF;
                } else {
                    menu[i] |= 0x20000;
                }
            }
        }
        int first = chooseMenuFlag(menu, value);
        if (menu == battleStatusItems) {
            if (pendingAction >= 0) {
                currentRow = resultTable[pickElement(player.posX, player.posY)];
            } else {
                currentRow = resultTable[0];
            }
            // scaledRow aliases comboValues, so these writes change comboValues itself. Only even
            // entries are scaled by 4/5; for example 10 becomes 40/5 = 8. Odd entries keep their
            // previous contents.
            scaledRow = comboValues;
            for (int j = 0; j < 7; j++) {
                scaledRow[j << 1] = (short) ((currentRow[j << 1] << 2) / 5);
            }
            battleStatusStep = 0;
        }
        if (menu == blockTableA) {
            i = findItemIndex(menu, 244);
            if (i != -1) {
                // The purchase option is hidden once either counter for the current hero reaches
                // 10.
                if (initialCounters[heroIndex] >= 10 || currentCounters[heroIndex] >= 10) {
                    menu[i] |= 0x20000;
                } else {
                    menu[i] &= 0xFFFDFFFF;
                }
            }
        }
        currentMenu = menu;
        currentPositions = pos;

        selectedIndex2 = first;

        drawStep = -1;
        visibleCount = selectableCount = 0;
        // visibleCount counts options without the hidden bit. selectableCount counts the subset
        // that also lacks the 0x80000 disabled bit.
        for (i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                visibleCount++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    selectableCount++;
                }
            }
        }
        // 0xA0000 tests both the hidden and the disabled bits. The selection wraps from the last
        // option back to 1, and the selectableCount guard ensures the loop has an entry to stop
        // on.
        if (selectableCount > 0) {
            // 跳过隐藏或不可选中的选项
            while ((currentMenu[selectedIndex2] & 0xA0000) != 0) {
                if (++selectedIndex2 > currentMenu.length - 3) {
                    selectedIndex2 = 1;
                }
            }
        }
        // The last two array entries are string ids for the two soft keys. The value 7 means the
        // key is left blank.
        softKeyLeft = currentMenu[currentMenu.length - 2];
        softKeyRight = currentMenu[currentMenu.length - 1];
    }

    // 第二个参数的文字画在左下角，第一个参数的文字画在右下角
    private static void drawSoftKeys(Graphics g, int keyLeft, int keyRight) {
        if (keyRight != 7) {
            font.setPalette(0);
            font.drawText(getStringAt(0, keyRight), 1, 296, 36);
            removeEvent(10);
            addEvent(0, 298 - font.getLineHeight(), 60, font.getLineHeight(), 10);
        }
        if (keyLeft != 7) {
            font.setPalette(0);
            font.drawText(getStringAt(0, keyLeft), 239, 296, 40);
            removeEvent(11);
            addEvent(180, 298 - font.getLineHeight(), 60, font.getLineHeight(), 11);
        }
        // Records the top y of the soft-key line for other code to use.
        briefScroll = 298 - font.getLineHeight();
    }

    /**
     * Returns a palette index. The three list menus, and any option carrying the 0x10000 flag, use
     * palette 1; option 11 uses 0; everything else uses 3.
     */
    private static int itemStyle(int value) {
        if (currentMenu == actionTableA || currentMenu == battleStatusItems || currentMenu == screenLevels) {
            return 1;
        }
        if ((value & 0x10000) != 0) {
            return 1;
        }
        if ((value & 0xFFFF) == 11) {
            return 0;
        }

        return 3;
    }

    /**
     * Ids 150..156 are drawn as icons 1..7 from sprites[0] instead of text; for example 153 gives
     * 4. Any other id returns -1.
     */
    private static int spriteIndex(int value) {
        if (value < 150 || value > 156) {
            return -1;
        }
        return 1 + (value - 150);
    }

    private static void drawMenuItems(Graphics g) {
        if (paused2) {
            return;
        }
        // A title id of 7 means the menu has no title. The title wraps at 206 px in compact layout
        // and 210 px otherwise.
        if ((currentMenu[0] & 0xFFFF) != 7) {
            SpriteSheet sheet = font;
            sheet.setPalette(currentMenu == introFrames ? 0 : 3);
            sheet.setLineSpacing(4);
            String text = itemText(currentMenu[0]);
            short[] wrapped = sheet.wrapText(text, compactLayout ? 206 : 210, 298);
            sheet.drawWrappedText(text, wrapped, currentPositions[0], currentPositions[1], 0, -1, currentPositions[2]);
        }
        int lastItem = currentMenu.length - 3;
        // Touch regions 0..9 are cleared before the options re-register their own.
        for (int j = 0; j <= 9; j++) {
            removeEvent(j);
        }
        int idx = 1;
        int slot = 0;
        // idx counts only visible options and selects the position triple. slot advances for every
        // option, so each region id equals the option's array index.
        for (int i = 1; i <= lastItem; i++) {
            int item;
            if (((item = currentMenu[i]) & 0x20000) != 0) {
                slot++;
            } else {
                int textX = currentPositions[idx * 3];
                int textY = currentPositions[idx * 3 + 1];
                SpriteSheet sheet = font;
                sheet.setPalette(itemStyle(item));
                if (i == selectedIndex2) {
                    sheet = font;
                }

                // This compares the whole value, so only a plain 11 with no flag bits records
                // selectedEntry.
                if (item == 11) {
                    selectedEntry = idx;
                    sheet.drawText(itemText(item & 0xFFFF), textX, textY, currentPositions[idx * 3 + 2]);
                } else {
                    int spriteIdx = spriteIndex(item & 0xFFFF);
                    if (spriteIdx >= 0) {
                        sprites[0].drawElement(spriteIdx, 0, textX, textY, 0);
                    } else {
                        sheet.drawText(itemText(item & 0xFFFF), textX, textY, currentPositions[idx * 3 + 2]);
                    }
                }
                slot++;
                // Each region is a full-width band 16 px high. With anchor 3 (HCENTER|VCENTER) it
                // starts 8 px above textY so that it stays centred on the text.
                addEvent(0, currentPositions[idx * 3 + 2] == 3 ? textY - 8 : textY, 240, 16, 0 + slot);
                System.out.println("MENU DRAW::: X" + textX + "    Y:" + textY + "    ALLIG " + currentPositions[idx * 3 + 2] + "  J: " + idx + "   i:" + i + "   k: " + slot);
                idx++;
            }
        }
    }

    /**
     * index is an option's array index. Hidden options before it are subtracted to find its
     * visible row in currentPositions; for example, index 4 with one hidden option before it uses
     * row 3.
     */
    private static void drawItem(Graphics g, int index, boolean highlight) {
        if (paused2 || selectableCount <= 0 || index < 0) {
            return;
        }
        int item2 = currentMenu[index];
        int row = index;
        int i = 1;
        while (i < index) {
            if ((currentMenu[i] & 0x20000) != 0) {
                row--;
            }
            i++;
        }
        int textX = currentPositions[row * 3];
        int textY = currentPositions[row * 3 + 1];
        int alignment = currentPositions[row * 3 + 2];
        // Picks the text palette: the drawStep row takes itemStyle's choice, and other rows use 0,
        // or 1 for flagged items other than 11.
        if (index == drawStep) {
            i = itemStyle(item2);
        } else if (currentMenu == actionTableA || currentMenu == battleStatusItems || currentMenu == screenLevels) {
            i = 0;
        } else if ((item2 & 0xFFFF) != 11 && (item2 & 0x10000) != 0) {
            i = 1;
        } else {
            i = 0;
        }
        defaultColor = i;
        // The highlight band is 14 px by default, 22 px for actionTableA and battleStatusItems, 80
        // px for screenLevels, and 6 px more with tallLayout. It is lifted by half its height for
        // VCENTER or by its full height for BOTTOM; a 14 px band at VCENTER starts at textY - 7.
        if (highlight) {
            int titleY = textY;
            int j = 14;
            if (currentMenu == actionTableA) {
                j = 22;
            } else if (currentMenu == battleStatusItems) {
                j = 22;
            } else if (currentMenu == screenLevels) {
                j = 80;
            }
            if (currentPositions == tallLayout) {
                j += 6;
            }
            if ((alignment & 2) == 2) {
                titleY -= j / 2;
            } else if ((alignment & 32) == 32) {
                titleY -= j;
            }
            // The same band is given through SpriteSheet fields and the clip before each of the
            // three paint passes, so the screen, the backdrop and the overlay are all restored
            // inside that strip only.
            SpriteSheet.lastX = 0;
            SpriteSheet.lastY = titleY;
            SpriteSheet.tempX = 240;
            SpriteSheet.tempY = j;
            g.setClip(0, titleY, 240, j);
            paintScreen(g);
            SpriteSheet.lastX = 0;
            SpriteSheet.lastY = titleY;
            SpriteSheet.tempX = 240;
            SpriteSheet.tempY = j;
            g.setClip(0, titleY, 240, j);
            drawBackdrop(g, true);

            SpriteSheet.lastX = 0;
            SpriteSheet.lastY = titleY;
            SpriteSheet.tempX = 240;
            SpriteSheet.tempY = j;
            g.setClip(0, titleY, 240, j);
            paintOverlay(g);
        }
        // Icon options end after the sprite is drawn, with no text or bar.
        int spriteIdx = spriteIndex(item2 & 0xFFFF);
        if (spriteIdx >= 0) {
            sprites[0].drawElement(spriteIdx, 0, textX, textY, 0);
            return;
        }

        String text1;//绘制文字
        if (selectedIndex2 == index) {
            text1 = itemText(item2 & 0xFFFF);
        } else {
            text1 = itemText(item2 & 0xFFFF);
        }
        // The SpriteSheet.textHeight read below is taken after measuring this label, and it sizes
        // the bar so that it matches the text.
        font.measureText(text1);
        font.setPalette(i);
        int textY2 = textY;
        if ((alignment & 32) != 0) {
            textY2 -= SpriteSheet.textHeight;
        } else if ((alignment & 2) != 0) {
            textY2 -= SpriteSheet.textHeight >> 1;
        }
        // The drawStep row gets the background sprite clipped to the text band instead of a colour
        // bar. It is skipped in compact layout and for keyCodesLeft, and the clip is reset to the
        // full screen afterwards.
        if (index == drawStep) {
            g.setClip(0, textY2 - 2, 240, SpriteSheet.textHeight + 4);
            if (!compactLayout && currentMenu != keyCodesLeft) {
                bgSprite.drawSequence(0, 120, 149, 0);
            }
            g.setClip(0, 0, 240, 298);
        } else {
            // Bar width depends on the menu: 240 or 216, or compact-dependent for the three middle
            // menus, and -1 means no bar. The bar is centred on x = 120 and inset by 1 px; at
            // width 216 it covers x = 13 to 227.
            int highlightW = -1;
            if (currentMenu == keyCodesLeft || currentMenu == dirY || currentMenu == equipItems
                || currentMenu == cursorItems || currentMenu == confirmTableA || currentMenu == questItems
                || currentMenu == animDefeat || currentMenu == cancelTableA || currentMenu == doorItems2
                || currentMenu == eventItems || currentMenu == npcItems || currentMenu == deathFrames) {
                highlightW = 240;
            } else if (currentMenu != spellItems && currentMenu != optionItems
                && currentMenu != statusItems) {
                if (currentMenu == frameSequence || currentMenu == expectedLevel
                    || currentMenu == mapItems || currentMenu == bufferA
                    || currentMenu == attackTableA || currentMenu == doorItems
                    || currentMenu == blockTableA) {
                    highlightW = 216;
                }
            } else {
                highlightW = compactLayout ? 216 : 240;
            }
            if (highlightW != -1) {
                // 16711680 is 0xFF0000, pure red.
                g.setColor(16711680);
                g.fillRect(120 - highlightW / 2 + 1, textY2 - 2, highlightW - 2, SpriteSheet.textHeight + 4);
            }
        }
        if (item2 == 11) {
            selectedEntry = row;
        }
        font.drawText(text1, textX, textY, alignment);
    }


    /**
     * Builds an option label from the string table. Options 34, 35 and 36 append a current-setting
     * string chosen by frame, toggleOn or controlMode. Option 225 shows string cueB, 243 shows the
     * hero's string 231 + heroIndex, and 244 adds that hero's price in parentheses.
     */
    private static String itemText(int value) {
        if (value == 34) {
            return getStringAt(0, value) + getStringAt(0, 37 + frame);
        } else if (value == 35) {
            return getStringAt(0, value) + (toggleOn ? getStringAt(0, 42) : getStringAt(0, 41));
        } else if (value == 36) {
            return getStringAt(0, value) + getStringAt(0, 44 - controlMode);
        } else {
            if (value == 225) {
                return getStringAt(0, cueB);
            } else if (value == 243) {
                return getStringAt(0, 231 + heroIndex);
            } else if (value == 244) {
                return getStringAt(0, 244) + "(" + formatPrice(costTable2[heroIndex * 3 + 2]) + ")";
            } else {
                return getStringAt(0, value);
            }
        }
    }

    /**
     * The labels are re-read from the menu every time because they are changed below. When the
     * selected option has the 0x10000 flag, a key labelled 47 is switched to 7 and so is not
     * drawn.
     */
    private static void drawSoftKeyBar(Graphics g) {
        softKeyLeft = currentMenu[currentMenu.length - 2];
        softKeyRight = currentMenu[currentMenu.length - 1];
        if ((currentMenu[selectedIndex2] & 0x10000) != 0) {
            if (softKeyLeft == 47) {
                softKeyLeft = 7;
            }
            if (softKeyRight == 47) {
                softKeyRight = 7;
            }
        }
        if (compactLayout) {
            g.setClip(0, 284, 240, 14);
        }
        g.setClip(0, 0, 240, 298);
        drawSoftKeys(g, softKeyLeft, softKeyRight);
    }
}
