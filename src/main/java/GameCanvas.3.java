/*
 * Runs a full-screen game canvas on its own thread and keeps all shared game state in static
 * fields: data tables, sprite sheets, fonts, layout command arrays, sound and key state. The
 * constructor makes the canvas current and starts the thread. Startup then calls loadResources
 * once per value of loadStep, filling tables from resource packs and then fonts and sprites. Once
 * loadStep passes 7, it opens either the language screen or the title screen, depending on first
 * launch and on whether a save exists. While loading, drawLoading paints the back buffer and a
 * progress bar, and drawLayout renders screens that are described as flat int command lists.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so the non-private fields are reachable package-wide without an
 * instance, and each helper works on this one shared state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static Random random;
    /**
     * Filled once in loading step 0 from the first entry of its pack, then kept for the life of
     * the process because that step checks for null first.
     */
    private static int[] globalInts;
    private static int menuState;
    private static byte[][] byteTables;
    static int resumeSoundId;
    private static int currentSoundId;
    private static byte[] stepDelays = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50, 50, 60, 55,
            60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player player;
    private static long soundTime = 0L;
    /**
     * Starts at -1 and receives the id to replay when hideNotify finds sound 0 playing while the
     * canvas is being hidden.
     */
    private static int pendingSoundId = -1;
    private static long startTime = System.currentTimeMillis();
    private static boolean hasSavedGame = false;
    private static Overlay overlay;
    private static SpriteSheet titleSprite;
    static boolean statusFlag;
    /**
     * Holds 31 slots to match the 0..30 loop in loading step 6 and the 31-entry spriteFlags; slot
     * 29 is filled only in step 4, and slot 30 is the one drawLoading animates.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int selectedIndex;
    private static int nextState;
    private static boolean pauseRequested = false;
    public static boolean isActive = false;
    static Graphics screenGraphics = null;
    /**
     * hideNotify sets both hidden flags, but showNotify clears only hidden, so wasHidden stays
     * true after a return until something else resets it.
     */
    private static boolean hidden = false;
    private static boolean wasHidden = false;
    static long frameTime = 0L;
    private static long lastFrameTime = 0L;
    /**
     * showNotify sets both key fields to -1, which marks that no key is pressed or held.
     */
    private static int pressedKey;
    private static int heldKey;
    private static boolean vibrationEnabled = true;
    private static boolean firstLaunch = true;
    private static String appVersion = "x.x.x";
    private static String versionProperty = "MIDlet-Version";
    private static String platform;
    /**
     * Set only by the constructor: true when the platform property contains either of two device
     * names, and false when the property lookup throws.
     */
    private static boolean platformQuirk = false;
    private static int menuOffset;
    private static int menuScroll;
    private static int defaultPalette;
    private static int textOffsetX;
    private static int textOffsetY;
    private static Image splashImage;
    private static byte loadStage;
    private static int[] mainMenuLayout;
    private static int[] optionsLayout;
    private static int[] languageLayout;
    private static int[] titleLayout;
    private static int[] loadingLayout;
    private static int[] titleCommands;
    private static int[] languageCommands;
    private static int[] shopLayout;
    private static int[] upgradeLayout;
    /**
     * drawLayout and drawLoading compare this by reference against the layout arrays to decide
     * which text or indicator to draw, so it must hold the same array object, not a copy.
     */
    private static int[] currentLayout;
    private static int selectedItem;
    private static boolean yesSelected;
    private static int pendingAction;
    private static SpriteSheet smallFont;
    private static boolean setupDone;
    private static boolean loadBonus;
    private static boolean[] spriteFlags;
    static short[] characterData;
    private static short[] bonusTable;
    private static byte characterIndex;
    static short displayCount;
    static byte rankIndex;
    static int animFrame;
    private static int[] rankScores;
    static boolean inDialog;
    static boolean inTransition;
    private static byte[] pathData;
    private static int[] offsetTable;
    static byte[] tileData;
    private static byte[] tileFlags;
    static short[] itemTable;
    private static short[] itemStats;
    static short[] levelTable;
    static short[] levelStats;
    static String message;
    static SpriteSheet largeFont;
    static SpriteSheet textFont;
    private static SpriteSheet menuFont;
    private static SpriteSheet titleFont;
    public static int pointerState;
    private static short[] priceTable;
    static short[] upgradeTable;
    private static short[] statsTable;
    private static short[] recordsTable;
    private static int defaultFrame;
    private static int upgradeId;
    private static int currentPrice;
    private static int bonusScore;
    private static int[] colorTable;
    private static short[] spawnTable;
    static short[] enemyTable;
    static short[] enemyStats;
    private static short[] waveTable;
    private static byte[] animData;
    private static byte[] animFrames;
    private static byte[] dropData;
    private static byte[] spawnData;
    private static byte[] soundData;
    private static short[] effectTable;
    private static byte[] textData;
    private static byte[] layoutData;
    private static byte[] menuData;
    private static byte[] hudData;
    static byte[] endingData;
    private static int[] rectTable;
    public static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static int loadingMode;
    private static int[] frameTable;
    /**
     * Selects which case of loadResources runs; showNotify sets it to -1 in every game state
     * except 1 and 4.
     */
    private static int loadStep;
    private static int gameState;

    /**
     * Returns without vibrating when vibration is off, or in game state 5 while a dialog or
     * transition is active; otherwise the display is asked to vibrate for 200 ms.
     */
    private static void vibrate(int length) {
        if (vibrationEnabled) {
            if (gameState == 5 && (inDialog || inTransition)) {
                return;
            }
            try {
                // Any exception from the vibrate call is swallowed, so a device that cannot
                // vibrate never interrupts the caller.
                Display.getDisplay(GloftAMGA.instance).vibrate(200);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    GameCanvas() {
        Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        try {
            // If the property is null, indexOf throws a NullPointerException; the catch below
            // handles it and leaves platformQuirk false.
            if ((platform = System.getProperty("microedition.platform")).indexOf("Nokia5300") != -1
                    || platform.indexOf("NokiaN93") != -1) {
                platformQuirk = true;
            }
        } catch (Exception e) {
            platformQuirk = false;
        }
        // The thread is started only after platformQuirk is set, so code run by the thread already
        // sees the final value.
        new Thread(this).start();
    }

    public final void hideNotify() {
        resetKeys();
        hidden = true;
        wasHidden = true;
        // The assignment runs only when isSoundPlaying(1) is true, because && short-circuits. For
        // example, if sound 3 is playing, resumeSoundId becomes 3 and pendingSoundId is unchanged;
        // only a playing sound 0 is copied to pendingSoundId.
        if (isSoundPlaying(1) && (resumeSoundId = currentSoundId) == 0) {
            pendingSoundId = resumeSoundId;
        }
        // Sound is stopped after the id is recorded, because stopping it first would make
        // isSoundPlaying report nothing to resume.
        stopSound(255);
    }

    public final void showNotify() {
        hidden = false;
        // States 1 and 4 keep their loadStep, so their loading continues from where it stopped;
        // any other state sets loadStep to -1.
        if (gameState != 1 && gameState != 4) {
            loadStep = -1;
        }
        pressedKey = -1;
        heldKey = -1;
        pointerState = -1;
        resetKeys();
    }

    private static void drawTextWithSoftkeys(Graphics graphics, int left, int textId, int right) {
        smallFont.setPalette(0);
        // Anchor 33 is HCENTER plus BOTTOM, so the text is centred on the 240-pixel-wide screen
        // with its bottom edge at y 317.
        smallFont.drawText(getText(0, textId), 120, 317, 33);
        drawSoftkeys(graphics, left, right);
    }

    static void alert() {
        playSound(21);
        // nextState is set here and acted on later, so the move to state 14 takes effect after the
        // alert sound starts.
        nextState = 14;
        vibrate(200);
    }

    private static void resetMenu() {
        menuOffset = 0;
        menuScroll = 0;
        // A value of -1 means no state change is queued.
        nextState = -1;
    }

    // Performs one step of the startup loading sequence.
    private static void loadResources() {
        // Each call runs only the case for the current loadStep. Steps 7 and above fall to default
        // and run only the garbage collection and the finish check below.
        switch (loadStep) {
            case 0:
                pendingAction = -1;
                // getAppProperty returns null when the manifest has no such attribute, so
                // appVersion can become null here.
                appVersion = ((MIDlet) GloftAMGA.instance).getAppProperty(versionProperty);
                textFont = null;
                System.gc();
                if (globalInts == null) {
                    openPack("/a");
                    byte[] data;
                    // The count passed is the byte length divided by 4, rounded down; a 40-byte
                    // entry gives 10 ints and a 42-byte entry also gives 10.
                    globalInts = toIntArray(data = readEntry(0), 0, data.length / 4);
                    closePack();
                    random = new Random(System.currentTimeMillis());
                    System.gc();
                }
                loadingMode = 1;
                // On first launch the back buffer is filled with black across the whole 240x320
                // area, so the first blit in drawLoading shows black.
                createBuffers();
                if (firstLaunch) {
                    backBufferGraphics.setColor(0);
                    backBufferGraphics.setClip(0, 0, 240, 320);
                    backBufferGraphics.fillRect(0, 0, 240, 320);
                }
                break;
            case 1:
                // The null check on indexTable guards the whole block, so every table below is
                // read from the pack only once.
                if (LevelData.indexTable == null) {
                    openPack("/e");
                    byte[][] bytes = readByteArrays(0);
                    short[][] shorts = readShortArrays(1);
                    int[][] ints = readIntArrays(2);
                    closePack();
                    // Each table is taken by its fixed position in the pack arrays; if the pack
                    // entries are reordered, every assignment after the changed slot gets the
                    // wrong data.
                    LevelData.indexTable = shorts[0];
                    LevelData.propertyTable = shorts[1];
                    spawnTable = shorts[2];
                    enemyTable = shorts[3];
                    enemyStats = shorts[4];
                    waveTable = shorts[5];
                    itemTable = shorts[6];
                    itemStats = shorts[7];
                    levelTable = shorts[8];
                    levelStats = shorts[9];
                    characterData = shorts[10];
                    upgradeTable = shorts[11];
                    priceTable = shorts[12];
                    bonusTable = shorts[13];
                    effectTable = shorts[14];
                    colorTable = ints[0];
                    offsetTable = ints[1];
                    rectTable = ints[2];
                    frameTable = ints[3];
                    animData = bytes[0];
                    animFrames = bytes[1];
                    tileData = bytes[2];
                    tileFlags = bytes[3];
                    spriteFlags = new boolean[31];
                    LevelData.typeTable = bytes[4];
                    pathData = bytes[5];
                    spawnData = bytes[6];
                    dropData = bytes[7];
                    soundData = bytes[8];
                    textData = bytes[9];
                    layoutData = bytes[10];
                    menuData = bytes[11];
                    hudData = bytes[12];
                    endingData = bytes[13];
                    // initTables is called only after every table above has been assigned.
                    initTables();
                    System.gc();
                }
                // The text bank is outside the guard, so it is reloaded each time step 1 runs,
                // even when the tables are already in memory.
                openPack("/o");
                loadTextBank(0, readEntry(39), null);
                closePack();
                break;
            case 2:
                loadFonts();
                break;
            case 3:
                // setupDone makes Intro.init run at most once, even if step 3 is entered again.
                if (!setupDone) {
                    Intro.init();
                    setupDone = true;
                }
                break;
            case 4:
                // The extra sheet in slot 29 is loaded only after the intro has finished and
                // loadBonus is set; loadBonus is set when loadSave(false) fails on first launch.
                // After buildCache, releaseData drops the raw bytes so that only the cache stays
                // in memory.
                if (Intro.finished && loadBonus) {
                    openPack("/b");
                    sprites[29] = new SpriteSheet();
                    sprites[29].load(readEntry(0), 0);
                    sprites[29].buildCache(0, 0, -1, -1);
                    sprites[29].releaseData();
                    closePack();
                }
                if (titleSprite == null) {
                    openPack("/t");
                    byte[] data = readEntry(0);
                    (titleSprite = new SpriteSheet()).load(data, 0);
                    titleSprite.buildCache(0, 0, -1, -1);
                    titleSprite.releaseData();
                }
                closePack();
                break;
            case 5:
                // If step 4 has not already loaded the title sheet, it is loaded here without
                // building a cache.
                if (titleSprite == null) {
                    openPack("/t");
                    byte[] data = readEntry(0);
                    (titleSprite = new SpriteSheet()).load(data, 0);
                    closePack();
                }
                break;
            case 6:
                // Calls loadSprite for every one of the 31 sprite slots in index order.
                for (int index = 0; index < 31; index++) {
                    loadSprite(index);
                }
                closePack();
                break;
            default:
                break;
        }
        // Garbage is collected after every step, so each step starts with the memory the previous
        // one freed.
        System.gc();
        // The finish logic runs only once loadStep exceeds 7. On first launch it shows the
        // language screen. Otherwise it reloads the save and shows the title screen; when a saved
        // game exists, it also restores and resumes that game.
        if (loadStep > 7) {
            if (firstLaunch) {
                if (!loadSave(false)) {
                    loadBonus = true;
                }
                menuState = 0;
                setState(3);
                showScreen(languageLayout, 2, languageCommands);
                return;
            }
            loadSave(true);
            if (hasSavedGame) {
                setState(3);
                showScreen(titleLayout, 1, titleCommands);
                restoreGame();
                resumeGame();
                return;
            }
            setState(3);
            showScreen(titleLayout, 1, titleCommands);
        }
    }

    /**
     * width is the filled length of the progress bar in pixels out of 240; for example, 120 fills
     * half the bar. The same width also clips the animation of sprite 30 so that it is revealed
     * from the left.
     */
    private static void drawLoading(int width) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        // Loading text and the bar are drawn only in state 1 or while the loading layout is
        // current; in every other case only the clipped animation is drawn.
        if (gameState != 1 && currentLayout != loadingLayout) {
            if (sprites[30] != null) {
                screenGraphics.setClip(-1, 0, width, 320);
                sprites[30].drawAnimation(0, 120, 160, 0);
            }
            return;
        }
        if (largeFont != null) {
            largeFont.setPalette(0);
            // Anchor 17 is HCENTER plus TOP, which centres the loading text at x 120 with its top
            // at y 293. smallFont is used when largeFont is not loaded yet.
            largeFont.drawText(getText(0, 0), 120, 293, 17);
        } else if (smallFont != null) {
            smallFont.setPalette(0);
            smallFont.drawText(getText(0, 0), 120, 293, 17);
        }
        // A black track is drawn across the full width first, then the red fill (0xFF0000) over
        // it, so unfilled progress shows as black.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 305, 240, 8);
        screenGraphics.setColor(16711680);
        screenGraphics.fillRect(0, 305, width, 8);
    }

    // Interprets a list of layout commands, each an opcode followed by its arguments.
    private static void drawLayout(Graphics graphics, int[] commands) {
        // Opcodes and their argument counts are 0 (filled rect) and 1 (outline), each with colour,
        // x, y, w, h; 6 is a gradient with 4 args; 8 is an animation with 2; 9 is a panel with 6;
        // 5 is a checkered strip with 1; 4 and 10 draw a sprite frame with 4; 2 and 3 draw text
        // with 6; 7 skips 1 argument. Any other value advances by one, and a truncated command
        // throws ArrayIndexOutOfBoundsException.
        int pos = 0;
        while (pos < commands.length) {
            if (commands[pos] == 7) {
                pos += 2;
                continue;
            }
            if (commands[pos] == 0) {
                graphics.setColor(commands[pos + 1]);
                graphics.fillRect(commands[pos + 2], commands[pos + 3], commands[pos + 4], commands[pos + 5]);
                pos += 6;
                continue;
            }
            if (commands[pos] == 1) {
                graphics.setColor(commands[pos + 1]);
                graphics.drawRect(commands[pos + 2], commands[pos + 3], commands[pos + 4], commands[pos + 5]);
                pos += 6;
                continue;
            }
            if (commands[pos] == 6) {
                // vertical gradient between two colours, blended per channel
                int fromColor = commands[pos + 1];
                int toColor = commands[pos + 2];
                int height = commands[pos + 4];
                for (int row = 0; row < height; row++) {
                    int color = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        int value;
                        // Each channel is masked in place, weighted by the remaining and elapsed
                        // rows, divided by height and shifted down. For a blue channel going from
                        // 255 to 0 over 10 rows, row 5 gives (255*5 + 0*5)/10 = 127.
                        if ((value = (int) (((long) (fromColor & 255 << (channel << 3)) * (height - row) + (long) (toColor & 255 << (channel << 3)) * row) / height >> (channel << 3)))
                                > 255) {
                            value = 255;
                        }
                        color += (value & 0xff) << (channel << 3);
                    }
                    graphics.setColor(color);
                    // Every gradient line spans the full screen width, starting at the y in the
                    // third argument; the command has no x or width argument.
                    graphics.drawLine(0, commands[pos + 3] + row, 240, commands[pos + 3] + row);
                }
                pos += 5;
                continue;
            }
            if (commands[pos] != 2 && commands[pos] != 3) {
                if (commands[pos] != 4 && commands[pos] != 10) {
                    if (commands[pos] == 8) {
                        drawAnim(commands[pos + 1], commands[pos + 2], animFrame, false);
                        pos += 3;
                        continue;
                    }
                    if (commands[pos] == 9) {
                        int palette;
                        // A palette argument of -1 means the current defaultPalette is used.
                        if ((palette = commands[pos + 2]) == -1) {
                            palette = defaultPalette;
                        }
                        textFont.setPalette(palette);
                        drawPanel(commands[pos + 3], commands[pos + 4], commands[pos + 5], commands[pos + 6], commands[pos + 1], false);
                        pos += 7;
                        continue;
                    }
                    if (commands[pos] == 5) {
                        // two rows of a black and white checkered strip
                        for (int line = 0; line < 2; line++) {
                            // The first row starts with white and the second with black, and each
                            // 8-pixel square flips colour, giving 30 squares per row over 240
                            // pixels.
                            int white = line == 0 ? 1 : 0;
                            for (int x = 0; x < 240; x += 8) {
                                graphics.setColor(white != 0 ? 16777215 : 0);
                                graphics.fillRect(x, commands[pos + 1] + (line << 3), 8, 8);
                                white = white == 0 ? 1 : 0;
                            }
                        }
                        pos += 2;
                        continue;
                    }
                    pos++;
                    continue;
                }
                // Arguments are sprite index, frame, x and y. For opcode 10, frame 0 is replaced
                // by defaultFrame.
                int spriteIndex = commands[pos + 1];
                int frame = commands[pos + 2];
                if (commands[pos] == 10 && frame == 0) {
                    frame = defaultFrame;
                }
                if (spriteIndex < 0) {
                    // A negative index selects the current character's sprite; characterData uses
                    // three entries per character, so characterIndex 2 reads characterData[6].
                    spriteIndex = characterData[characterIndex * 3];
                }
                if (sprites[spriteIndex] != null) {
                    if (spriteIndex == 30) {
                        sprites[spriteIndex].setPalette(0);
                    }
                    sprites[spriteIndex].drawFrame(frame, 0, commands[pos + 3], commands[pos + 4], 0);
                    // This checks the original negative argument, not the resolved index, so the
                    // palette is reset only for character 0 when it was drawn through the
                    // negative-index path.
                    if (characterIndex == 0 && commands[pos + 1] < 0) {
                        sprites[spriteIndex].setPalette(0);
                    }
                }
                pos += 5;
                continue;
            }
            // Text arguments are id, palette, x, y and two box values, passed to drawTextBox as
            // the sixth argument before the fifth. Opcode 2 draws a text-bank string by id; opcode
            // 3 builds a value string from the index.
            int palette;
            if ((palette = commands[pos + 2]) == -1) {
                palette = defaultPalette;
            }
            textFont.setPalette(palette);
            Object unusedValue = null;
            byte[] text;
            if (commands[pos] == 2) {
                text = getText(0, commands[pos + 1]);
            } else {
                int index;
                switch (index = commands[pos + 1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Indices 0 to 5 read the even slots of priceTable multiplied by 100;
                        // index 2 reads priceTable[4].
                        text = SpriteSheet.toBytes(formatNumber(priceTable[index << 1] * 100));
                        break;
                    case 6:
                        // The item name depends on the current layout: the shop uses 193 plus
                        // selectedItem minus 1, the upgrade screen uses upgradeId plus 2
                        // (upgradeId 230 gives text 232), and any other layout uses 178 plus
                        // selectedItem minus 1.
                        text = currentLayout == shopLayout ? getText(0, 193 + (selectedItem - 1))
                                : currentLayout == upgradeLayout ? getText(0, 231 + upgradeId - 229) : getText(0, 178 + (selectedItem - 1));
                        break;
                    case 7:
                        text = SpriteSheet.toBytes(formatNumber(rankScores[rankIndex] + bonusScore));
                        break;
                    case 8:
                        text = SpriteSheet.toBytes(formatNumber(statsTable[14]));
                        break;
                    case 9:
                        text = SpriteSheet.toBytes(new StringBuffer().append("").append(displayCount).toString());
                        break;
                    case 10:
                        {
                            int unusedIndex = 0;
                            int price;
                            if (currentLayout == upgradeLayout) {
                                price = currentPrice;
                            } else {
                                // The shift binds more loosely than the subtraction, so
                                // selectedItem 3 reads priceTable[4] and the price shown is that
                                // value times 100.
                                price = priceTable[selectedItem - 1 << 1] * 100;
                            }
                            text = SpriteSheet.toBytes(new StringBuffer().append(SpriteSheet.toText(getText(0, 186))).append(formatNumber(price)).append(" ?")
                                    .toString());
                            break;
                        }
                    case 11:
                        // The highlighted choice is wrapped in "> " and " <": yes (text 18) when
                        // yesSelected is true, and no (text 19) otherwise.
                        text = yesSelected
                                ? SpriteSheet.toBytes(new StringBuffer().append("> ").append(SpriteSheet.toText(getText(0, 18))).append(" <").toString())
                                : getText(0, 18);
                        break;
                    case 12:
                        text = yesSelected ? getText(0, 19)
                                : SpriteSheet.toBytes(new StringBuffer().append("> ").append(SpriteSheet.toText(getText(0, 19))).append(" <").toString());
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // Indices 13 to 19 show formatted even slots of statsTable (15 reads
                        // statsTable[4]); 20 to 26 show the odd slots as plain numbers (22 reads
                        // statsTable[5]).
                        text = SpriteSheet.toBytes(formatNumber(statsTable[index - 13 << 1]));
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        text = SpriteSheet.toBytes(new StringBuffer().append("").append(statsTable[(index - 20 << 1) + 1]).toString());
                        break;
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        text = SpriteSheet.toBytes(new StringBuffer().append("").append(recordsTable[(index - 27 << 1) + 1]).toString());
                        break;
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                        // A record value is shown only if its paired odd slot is positive, and
                        // "--" is shown otherwise; index 35 checks recordsTable[3] and displays
                        // recordsTable[2].
                        text = recordsTable[(index - 34 << 1) + 1] > 0 ? SpriteSheet.toBytes(formatNumber(recordsTable[index - 34 << 1])) : SpriteSheet.toBytes("--");
                        break;
                    case 41:
                        text = SpriteSheet.toBytes(formatNumber(currentPrice));
                        break;
                    default:
                        // An unknown index gives null, so nothing is drawn, but pos still advances
                        // by 7 and the command list stays in step.
                        text = null;
                        break;
                }
            }
            byte[] shown = text;
            if (text != null) {
                // The id range is tested for both text opcodes; ids 143 to 147 are drawn with
                // titleFont in the requested palette.
                if (commands[pos + 1] >= 143 && commands[pos + 1] <= 147) {
                    titleFont.setPalette(palette);
                    titleFont.drawTextBox(shown, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                } else if (commands[pos + 1] != 11 && commands[pos + 1] != 12) {
                    textFont.drawTextBox(shown, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                } else {
                    // The yes/no lines are drawn with palette 2, and palette 0 is set back
                    // afterwards so the next command does not inherit that colour.
                    textFont.setPalette(2);
                    textFont.drawTextBox(shown, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                    textFont.setPalette(0);
                }
            }
            pos += 7;
        }
    }

    /**
     * Each font and the character map is loaded only if it is still null, so repeated calls just
     * open and close the pack. menuFont shares the large font object and its line spacing of 4.
     */
    private static void loadFonts() {
        openPack("/c");
        if (SpriteSheet.charMap == null) {
            SpriteSheet.charMap = readEntry(6);
        }
        if (largeFont == null) {
            byte[] data = readEntry(0);
            (largeFont = new SpriteSheet()).load(data, 0);
            System.gc();
            largeFont.setLineSpacing(4);
            menuFont = largeFont;
        }
        if (titleFont == null) {
            byte[] data = readEntry(5);
            (titleFont = new SpriteSheet()).load(data, 0);
        }
        closePack();
    }
}
