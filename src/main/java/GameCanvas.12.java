/*
 * Holds the game's shared state in static fields and drives a full-screen canvas. It draws menu
 * overlays and clears the screen. It runs a hidden key sequence that opens a mission-unlocking
 * page, a text-browsing page and several toggles. It also starts a level with the player on foot
 * or in a vehicle, keeps scores within bounds and loads map sectors around the camera. Almost
 * everything is static, so startLevel, handleDebugKeys and updateSectors all read and write the
 * same area, spawn, camera and mission fields. The spawn, area and mission tables must therefore
 * be filled before any of them runs. Actor positions are fixed point with 8 fractional bits, so a
 * pixel coordinate is shifted left by 8 before it is stored on an actor.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so the state behaves as a single shared game whatever number of
 * canvas instances exist.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static String messageText;
    private static Random random;
    private static int tickCount;
    static int appState;
    private static byte[] stateDurations = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 50, 50, 50,
            50, 60, 55, 60, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player musicPlayer;
    private static long lastFrameTime = 0L;
    private static boolean paused = false;
    private static long startTime = System.currentTimeMillis();
    private static int keysPressed;
    private static int keysHeld;
    private static boolean running;
    private static boolean initialized = false;
    private static Animation animation;
    private static Sprite menuBackground;
    private static boolean levelLoaded;
    static boolean soundEnabled;
    /**
     * Slot 6 is the sprite the on-foot player is initialised with, and slot 12 is used for a
     * vehicle placed by startLevel.
     */
    static Sprite[] sprites = new Sprite[31];
    static int gameMode;
    static int levelTimer;
    private static int frameIndex = 0;
    private static int frameSkip;
    public static boolean paintPending = false;
    static Graphics canvasGraphics = null;
    private static long lastTick = 0L;
    private static long nextTick = 0L;
    private static String errorText;
    private static int[][] menuFrames;
    private static int menuScroll;
    private static int menuSelection;
    private static Image bufferImage;
    private static int[] menuMain;
    private static int[] menuOptions;
    private static int[] menuSound;
    private static int[] menuControls;
    private static String titleText;
    private static boolean menuChanged;
    private static boolean menuAnimating;
    private static int[] enumMENU_LANGUAGE;
    private static int[] enumMENU_HELP;
    private static int[] enumMENU_STAGE;
    private static int[] enumMENU_ABOUT_1;
    private static int[] enumMENU_GAME;
    private static int[] enumMENU_MANUAL;
    private static int[] enumMENU_COMMAND;
    private static int[] enumMENU_PAUSE;
    private static int[] enumMENU_ABOUT_2;
    private static int[] enumMENU_SHOP;
    private static int[] enumMENU_UPGRADE;
    private static int[] enumMENU_GARAGE;
    private static int[] enumMENU_BUY_WEAPONS;
    private static int[] enumMENU_BUY_ARMOR;
    private static int[] enumMENU_BUY_ITEMS;
    private static int[] menuStage;
    private static boolean shopUnlocked;
    private static int menuVariant;
    private static Sprite menuCursor;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static short[][] spawnPoints;
    static short[][] mapLayers;
    static short[][] mapObjects;
    private static int cheatIndex;
    private static int debugLevel;
    private static boolean cheatActive;
    private static boolean[] debugFlags;
    static Actor playerActor;
    static Actor mountedActor;
    private static byte spawnIndex;
    private static byte areaIndex;
    private static byte nextSpawnIndex;
    private static byte nextAreaIndex;
    private static byte pendingEvent;
    /**
     * Indexed by character and then stat. The cheat handler treats each value as two 16-bit
     * halves: it adds to the high half and rewrites the low half from defaultStats.
     */
    static int[][] playerStats;
    static short playerAnim;
    static byte characterIndex;
    static byte[] characterTypes;
    static int selectedTarget;
    static int shopItem;
    static int powerUpType;
    private static int powerUpTimer;
    private static int powerUpValue;
    /**
     * One running score per character. addScore keeps it together with missionScore within
     * 0..999,999,999.
     */
    private static int[] scores;
    static boolean onFoot;
    static boolean gameOver;
    static boolean levelComplete;
    static boolean cameraSnap;
    static boolean levelEnding;
    private static int playerTile;
    /**
     * Holds an x,y pixel pair per corner, four corners in all. The pair is added to the
     * screen-centre point (camera plus 120,138) to find the map point that corner watches.
     */
    private static int[] cameraOffsets;
    private static int[] cornerTiles;
    /**
     * Holds sector ids per corner from the last two updateSectors calls. startLevel sets both to
     * -1 so that every corner counts as changed on the next update.
     */
    private static int[] previousSectors;
    private static int[] currentSectors;
    private static int sectorX;
    private static int sectorY;
    private static int[] powerUpDurations;
    private static byte[] defaultStats;
    private static int pendingMenu;
    static String currentText;
    static Sprite textFont;
    /**
     * Bit mask of screen parts to redraw. -1 marks everything, and the power-up cheat sets only
     * 0x10.
     */
    public static int redrawFlags;
    private static short[] shopPrices;
    private static Actor cameraTarget;
    static int currentMission;
    static boolean dialogActive;
    static boolean inVehicle;
    private static byte playerSlot;
    static final byte[] vehicleDamage;
    static Actor[] actorSlots;
    private static int missionTarget;
    private static byte[] equippedWeapons;
    private static String dialogText;
    private static String speakerName;
    private static int dialogScroll;
    private static int dialogChoice;
    private static String objectiveText;
    private static String hintText;
    private static int missionScore;
    private static int missionMode;
    private static int missionSet;
    /**
     * Packs 2 bits per mission and 4 missions per byte. For example, mission 6 lives in byte 1 at
     * bits 4–5. A state with the low bit set is what the unlock page searches for.
     */
    private static final byte[] missionProgress;
    private static byte[] weaponsOwned;
    private static byte[] weaponsSeen;
    static Actor[] actorLists;
    private static int hudHealth;
    public static int hudArmor;
    private static int hudAmmo;
    private static int hudTimer;
    static int hudFlash;
    private static short[] spawnTable;
    private static byte[] startValues;
    /**
     * Only the low 5 bits of each entry are used, and they pick the row of spawnPoints for that
     * area.
     */
    static byte[] areaSectors;
    static int[] areaOffsetX;
    static int[] areaOffsetY;
    public static Image screenImage;
    private static Graphics screenGraphics;
    private static int cachedTileX;
    private static int cachedTileY;
    private static int cameraX;
    private static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    private static byte scrollSpeed;
    static Actor focusActor;
    private static int rbinMode;

    /**
     * Shop and garage menus draw frame 7 when shopUnlocked is set and frame 5 otherwise. The
     * upgrade menu draws frame 11 for menuVariant 2 and frame 5 otherwise. Each of these resets
     * menuScroll to 0, and other menus draw no frame here.
     */
    private static void drawMenuOverlay(Graphics graphics) {
        if (menuStage != enumMENU_SHOP && menuStage != enumMENU_GARAGE) {
            if (menuStage == enumMENU_UPGRADE) {
                menuScroll = 0;
                if (menuVariant == 2) {
                    drawMenuFrame(graphics, menuFrames[11]);
                } else {
                    drawMenuFrame(graphics, menuFrames[5]);
                }
            }
        } else {
            menuScroll = 0;
            drawMenuFrame(graphics, menuFrames[shopUnlocked ? 7 : 5]);
        }
        // shop menus show the selected item's name and price
        if (menuStage == enumMENU_BUY_WEAPONS || menuStage == enumMENU_BUY_ARMOR || menuStage == enumMENU_BUY_ITEMS) {
            menuCursor.setPalette(0);
            // The item name is text entry 234 + shopItem. Prices sit at every third entry of
            // shopPrices and are scaled by 100 before formatting, so shopItem 2 reads
            // shopPrices[6].
            String label = new StringBuffer().append(Sprite.decodeString(getText(0, 234 + shopItem))).append(" (")
                    .append(formatPrice(shopPrices[shopItem * 3] * 100)).append(")").toString();
            // The label is encoded twice because wrap and drawText each take the encoded form.
            // Line breaks come from a 206-pixel width before drawing at x 120, y 154.
            short[] lineBreaks = textFont.wrap(Sprite.encode(label), 206, 320);
            textFont.drawText(Sprite.encode(label), lineBreaks, 120, 154, 0, -1, 17);
        }
    }

    private static void clearScreen(boolean all) {
        // The clip is reset to the full 240×320 screen first, so a clip left by earlier drawing
        // can't leave part of the old frame showing.
        screenGraphics.setClip(0, 0, 240, 320);
        // In rbinMode 10 the screen is filled with this colour and the menu background is never
        // drawn.
        if (rbinMode == 10) {
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 0, 240, 320);
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        // Only these menus, the help, game, manual, stage, about, command and pause screens, get
        // the full background sprite on top of the black fill.
        boolean hasBackground = menuStage == enumMENU_HELP || menuStage == enumMENU_GAME
                || menuStage == enumMENU_MANUAL || menuStage == enumMENU_STAGE || menuStage == enumMENU_ABOUT_2
                || menuStage == enumMENU_ABOUT_1 || menuStage == enumMENU_COMMAND || menuStage == enumMENU_PAUSE;
        if (hasBackground) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            menuBackground.draw(0, 120, 160, 0);
        }
    }

    /**
     * Pairs with restoreClip. Before any saveClip the saved fields are all zero, so restoring then
     * would leave a 0×0 clip and nothing would draw.
     */
    static void saveClip() {
        savedClipX = canvasGraphics.getClipX();
        savedClipY = canvasGraphics.getClipY();
        savedClipWidth = canvasGraphics.getClipWidth();
        savedClipHeight = canvasGraphics.getClipHeight();
    }

    static void restoreClip() {
        canvasGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Works in three modes with this priority: the unlock page while debugFlags[0] is set, the
     * text browser while debugFlags[10] is set, and otherwise key-sequence matching and toggles.
     * It draws straight onto canvasGraphics, so canvasGraphics must be valid when this is called.
     */
    private static void handleDebugKeys() {
        if (debugFlags[0]) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 80, 240, 160);
            canvasGraphics.setColor(16777215);
            // drawString anchor 17 is horizontal centre plus top, so each line is centred on x
            // 120.
            canvasGraphics.drawString("Mission unlocking", 120, 80, 17);
            canvasGraphics.drawString(new StringBuffer().append("Unlock #").append(cheatIndex).toString(), 120, 150, 17);
            canvasGraphics.drawString(Sprite.decodeString(getText(0, 314 + cheatIndex)), 120, 170, 17);
            // Each mask covers two key bits, so either of two keys works. Stepping back below 0
            // wraps to 37.
            if ((keysPressed & 0x1010) != 0) {
                if (--cheatIndex < 0) {
                    cheatIndex = 37;
                    return;
                }
            } else {
                if ((keysPressed & 0x2040) != 0) {
                    // Pre-increment and modulo wrap forward, so 37 becomes 38 % 38 = 0.
                    cheatIndex = ++cheatIndex % 38;
                    return;
                }
                if ((keysPressed & 0x4020) != 0) {
                    // two bits per mission: earlier missions done, the chosen one open, later ones locked
                    for (int mission = 0; mission < 60; mission++) {
                        int state;
                        if (mission < cheatIndex) {
                            state = 2;
                        } else if (mission == cheatIndex) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        // Clears the mission's 2-bit field before OR-ing the new state in. For
                        // mission 5 that is byte 1 with shift (5 % 4) << 1 = 2, clearing with ~(3
                        // << 2).
                        missionProgress[mission / 4] &= (byte) ~(3 << (mission % 4 << 1));
                        missionProgress[mission / 4] |= (byte) (state << (mission % 4 << 1));
                    }
                    // Indices 10–16, 24–27 and 32–36 switch to character 1 in area 31. All others,
                    // 0–9, 17–23, 28–31 and 37, use character 0 in area 26.
                    if (cheatIndex > 9 && (cheatIndex < 17 || cheatIndex > 23) && (cheatIndex < 28 || cheatIndex > 31)
                            && cheatIndex != 37) {
                        characterIndex = 1;
                        areaIndex = 31;
                        nextAreaIndex = 31;
                    } else {
                        characterIndex = 0;
                        areaIndex = 26;
                        nextAreaIndex = 26;
                    }
                    playerActor.params[13] = characterTypes[characterIndex];
                    currentMission = -1;
                    // Set to -1 so they don't match any earlier cached tile position.
                    cachedTileX = -1;
                    cachedTileY = -1;
                    refreshMissions();
                    int previousFlags = redrawFlags;
                    redrawFlags = -1;
                    int sector = areaSectors[areaIndex] & 0x1f;
                    // Each spawnPoints row holds x, y, direction triples per spawn index. The area
                    // offset turns the spawn into a world pixel position.
                    short spawnX = spawnPoints[sector][spawnIndex * 3];
                    short spawnY = spawnPoints[sector][spawnIndex * 3 + 1];
                    int x = spawnX + areaOffsetX[areaIndex];
                    int y = spawnY + areaOffsetY[areaIndex];
                    playerActor.state = 0;
                    playerActor.stop();
                    if (!onFoot) {
                        playerActor.attach(2, null);
                    }
                    playerActor.x = x << 8;
                    playerActor.y = y << 8;
                    playerActor.animations[0] = playerActor.animations[1];
                    playerActor.flags = 2;
                    cameraSnap = true;
                    // 30720 is 120 << 8 and 35328 is 138 << 8. They place the player at screen
                    // point (120,138), the same centre updateSectors measures its corners from.
                    cameraTargetX = playerActor.x - 30720;
                    cameraTargetY = playerActor.y - 35328;
                    setCamera(cameraTargetX, cameraTargetY);
                    scrollSpeed = 0;
                    // Character 0 gets back the weapons in its three equipped slots, and a slot
                    // counts only when its value is above 0. Other characters go through
                    // initCharacterLoadout.
                    if (characterIndex == 0) {
                        for (int slot = 0; slot < 3; slot++) {
                            if (equippedWeapons[slot] > 0) {
                                giveWeapon(equippedWeapons[slot]);
                            }
                        }
                    } else {
                        initCharacterLoadout();
                    }
                    debugFlags[0] = false;
                    cheatIndex = 0;
                    // The area is loaded last, after the player, camera and weapons are all set
                    // for the new spot.
                    loadArea(true);
                    return;
                }
                if ((keysPressed & 1) != 0) {
                    debugFlags[0] = false;
                    cheatIndex = 0;
                }
            }
            return;
        }
        // While browsing, gameMode is forced to 9 and the dialog is closed on every frame. The
        // page shows the chunk's title and the current string number.
        if (debugFlags[10]) {
            pendingMenu = -1;
            gameMode = 9;
            dialogChoice = -1;
            closeDialog();
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.drawString(Sprite.decodeString(getText(0, 314 + debugLevel)), 120, 10, 17);
            canvasGraphics.drawString(new StringBuffer().append("String #").append(cheatIndex).toString(), 120, 20, 17);
            // Steps the text chunk down or up and reloads "/o" into level data slot 1, starting
            // again at string 0. Going below 0 gives 36, and going up wraps to 0 once it reaches
            // 36.
            if ((keysPressed & 0x404) != 0) {
                if (--debugLevel < 0) {
                    debugLevel = 36;
                }
                loadResource("/o");
                setLevelData(1, takeChunk(0 + debugLevel), null);
                clear();
                cheatIndex = 0;
                dialogScroll = 0;
                dialogText = Sprite.decodeString(getText(1, cheatIndex));
            }
            if ((keysPressed & 0x900) != 0) {
                if (++debugLevel >= 36) {
                    debugLevel = 0;
                }
                loadResource("/o");
                setLevelData(1, takeChunk(0 + debugLevel), null);
                clear();
                cheatIndex = 0;
                dialogScroll = 0;
                dialogText = Sprite.decodeString(getText(1, cheatIndex));
            }
            // Stepping back stops at string 0 rather than wrapping.
            if ((keysPressed & 0x1010) != 0) {
                if (--cheatIndex < 0) {
                    cheatIndex = 0;
                }
                dialogScroll = 0;
                dialogText = Sprite.decodeString(getText(1, cheatIndex));
                return;
            }
            if ((keysPressed & 0x2040) != 0) {
                cheatIndex++;
                dialogScroll = 0;
                // The text is trimmed so that a string of only spaces also counts as past the end.
                if ((dialogText = Sprite.decodeString(getText(1, cheatIndex))) != null) {
                    dialogText = dialogText.trim();
                }
                // past the last string: step back to it
                if (dialogText == null || dialogText.length() == 0) {
                    cheatIndex--;
                    dialogScroll = 0;
                    dialogText = Sprite.decodeString(getText(1, cheatIndex));
                    return;
                }
            } else if ((keysPressed & 1) != 0) {
                debugFlags[10] = false;
                cheatIndex = 0;
                dialogText = "";
                if (currentMission != -1) {
                    // Reloads the text for the mission in progress. Chunks are laid out 38 per
                    // mission set, so mission 5 in set 1 loads chunk 43.
                    int chunk = currentMission + missionSet * 38;
                    loadResource("/o");
                    setLevelData(1, takeChunk(0 + chunk), null);
                    clear();
                }
            }
            return;
        }
        // Each key that matches the next step of the sequence advances cheatIndex, and any other
        // key resets it to 0. After four matches cheatActive turns on.
        if (cheatIndex < 4) {
            cheatActive = false;
            if (keysPressed != 0) {
                // the cheat key sequence is packed one key bit number per byte
                if ((keysPressed & 1 << (int) (302188807L >> (4 - cheatIndex - 1 << 3) & 0xffL)) != 0) {
                    cheatIndex++;
                } else {
                    cheatIndex = 0;
                }
            }
        } else {
            cheatActive = true;
        }
        if (cheatActive) {
            // Opens the unlock page at the first mission whose state has its low bit set. If none
            // has, it opens at 0.
            if ((keysPressed & 1) != 0) {
                debugFlags[0] = true;
                cheatIndex = 0;
                for (int mission = 0; mission < 60; mission++) {
                    int state = (missionProgress[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
                    if ((state & 1) == 1) {
                        cheatIndex = mission;
                        return;
                    }
                }
                return;
            }
            if ((keysPressed & 2) != 0) {
                debugFlags[1] = !debugFlags[1];
            }
            if ((keysPressed & 4) != 0) {
                debugFlags[2] = !debugFlags[2];
            }
            if ((keysPressed & 8) != 0) {
                debugFlags[3] = !debugFlags[3];
                powerUpTimer = 0;
                powerUpType = 0;
            }
            if ((keysPressed & 0x10) != 0) {
                // 262144 is 4 << 16, so stats 1–3 (and stat 4 for character 0 only) gain 4 in the
                // high half and get their default in the low half. Stat 1 is then cut back to only
                // its low half.
                for (int stat = 1; stat < 5; stat++) {
                    if (stat < 4 || characterIndex == 0) {
                        playerStats[characterIndex][stat] += 262144;
                        playerStats[characterIndex][stat] &= ~0xffff;
                        playerStats[characterIndex][stat] += defaultStats[stat];
                    }
                }
                playerStats[characterIndex][1] &= 0xffff;
            }
            if ((keysPressed & 0x20) != 0) {
                addScore(10000);
                debugFlags[5] = !debugFlags[5];
            }
            if ((keysPressed & 0x40) != 0) {
                // Adds an actor to list 3, the list startLevel searches for vehicles, close to the
                // player. It uses the entry three from the end of spawnTable, and params[16]
                // stores that entry's triple index.
                Actor actor = allocateActor(3);
                actor.init((byte) 5, (playerActor.x >> 8) + randomInRange(-10, 11),
                        (playerActor.y >> 8) + randomInRange(10, 20), sprites[spawnTable[spawnTable.length - 3]], -1,
                        (byte) 1, 3, 3300, 500, 70, -1);
                actor.params[1] = (byte) (randomInRange(0, 4) << 2);
                actor.flags |= 0x100000;
                actor.params[16] = (byte) ((spawnTable.length - 3) / 3);
                actor.activate();
            }
            if ((keysPressed & 0x80) != 0) {
                // Marks all 11 weapons as owned and seen. Weapons are refilled only while a
                // mission is running.
                for (int weapon = 0; weapon < 11; weapon++) {
                    weaponsOwned[weapon] = 1;
                    weaponsSeen[weapon] = 1;
                }
                if (currentMission >= 0) {
                    refillWeapons();
                }
            }
            if ((keysPressed & 0x100) != 0 && currentMission >= 0) {
                cancelMission();
            }
            if ((keysPressed & 0x200) != 0) {
                debugFlags[9] = !debugFlags[9];
                powerUpTimer = 0;
                powerUpType = 0;
            }
            // Opens the text browser at chunk 0 and string 0.
            if ((keysPressed & 0x80000) != 0) {
                debugLevel = 0;
                loadResource("/o");
                setLevelData(1, takeChunk(0 + debugLevel), null);
                clear();
                cheatIndex = 0;
                dialogScroll = 0;
                dialogText = Sprite.decodeString(getText(1, cheatIndex));
                debugFlags[10] = true;
            }
            if ((keysPressed & 0x40000) != 0) {
                // Starts power-up 5 for twice the length of powerUpDurations[4] and marks the 0x10
                // redraw bit.
                powerUpValue = -2000;
                hudAmmo = 100;
                powerUpType = 5;
                powerUpTimer = 2 * powerUpDurations[4];
                redrawFlags |= 0x10;
            }
            // Any key press while active resets cheatIndex, so the sequence must be entered again
            // before the next toggle.
            if (keysPressed != 0) {
                redrawFlags = -1;
                cheatIndex = 0;
            }
        }
    }

    /**
     * There is no bounds check, so an index beyond debugFlags throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isFlagSet(int index) {
        return debugFlags[index];
    }

    /**
     * Resets play state and places the player. With fullReset it also clears the power-up and, in
     * mission mode 0, the mission texts.
     */
    private static void startLevel(boolean fullReset) {
        onFoot = true;
        gameOver = false;
        levelComplete = false;
        cameraSnap = true;
        levelEnding = false;
        levelTimer = 0;
        // The mounted actor is kept only when the level restarts in a vehicle.
        if (!inVehicle) {
            mountedActor = null;
        }
        dialogActive = false;
        if (fullReset) {
            powerUpType = 0;
            powerUpTimer = 0;
            powerUpValue = 0;
        }
        if (currentMission >= 0 && !inVehicle) {
            cancelMission();
        }
        gameMode = 0;
        selectedTarget = -1;
        // The spawn position is read from the current area and spawn before the pending ones are
        // adopted below. areaChanged then decides whether loadArea runs.
        byte area = areaIndex;
        int sector = areaSectors[area] & 0x1f;
        short spawnX = spawnPoints[sector][spawnIndex * 3];
        short spawnY = spawnPoints[sector][spawnIndex * 3 + 1];
        short spawnDirection = spawnPoints[sector][spawnIndex * 3 + 2];
        int x = spawnX + areaOffsetX[area];
        int y = spawnY + areaOffsetY[area];
        int areaChanged = 0;
        if (spawnIndex != nextSpawnIndex || areaIndex != nextAreaIndex) {
            spawnIndex = nextSpawnIndex;
            areaIndex = nextAreaIndex;
            areaChanged = 1;
        }
        if (inVehicle) {
            // pick the most recent vehicle and place a new one just in front of it
            Actor candidate = actorLists[3];
            int bestOrder = -1;
            Actor vehicle = null;
            for (; candidate != null; candidate = candidate.next) {
                if ((candidate.flags & 0x800) != 0 && candidate.order > bestOrder) {
                    vehicle = candidate;
                    bestOrder = candidate.order;
                }
            }
            Actor newVehicle = allocateActor(3);
            byte direction = vehicle.params[1];
            int largest = vehicle.size[0] > vehicle.size[1] ? vehicle.size[0] : vehicle.size[1];
            // The distance is twice the larger of the two sizes, so sizes 24 and 40 give 80. It is
            // added to the fixed-point position before shifting down to pixels.
            int distance = (largest << 3) / 4;
            // Only the sign of each direction-table component is used, so a diagonal moves the
            // same distance on both axes.
            int stepX = Actor.directionTable[direction << 1] > 0 ? 1
                    : Actor.directionTable[direction << 1] == 0 ? 0 : -1;
            int stepY = Actor.directionTable[(direction << 1) + 1] > 0 ? 1
                    : Actor.directionTable[(direction << 1) + 1] == 0 ? 0 : -1;
            newVehicle.init((byte) 5, vehicle.x + stepX * distance >> 8, vehicle.y + stepY * distance >> 8, sprites[12],
                    -1, (byte) 1, 2051, -1, -1, 70, -1);
            newVehicle.params[16] = 3;
            newVehicle.setDirection(direction);
            Actor passenger = null;
            // When both low flag bits are set, the player is detached and put back in list 3
            // before being attached to the new vehicle.
            if ((playerActor.flags & 3) == 3) {
                passenger = playerActor;
                playerActor.attach(2, null);
            }
            if (passenger != null) {
                addToList(3, passenger);
            }
            mountedActor = playerActor;
            Actor.register(newVehicle);
            // The follow and anchor points start at the player's own position once the player is
            // attached to the new vehicle.
            playerActor.attach(1, newVehicle);
            Actor.followX = playerActor.x;
            Actor.followY = playerActor.y;
            Actor.anchorX = playerActor.x;
            Actor.anchorY = playerActor.y;
            onFoot = false;
            // Clears all four vehicle damage slots and gives the player actor slot 3.
            for (int slot = 0; slot < 4; slot++) {
                vehicleDamage[slot] = 0;
            }
            playerSlot = 3;
            actorSlots[playerSlot] = playerActor;
            Actor.controlledSlot = 3;
        } else {
            // The existing player actor is reset and reused, and a new one is created only on the
            // first start.
            if (playerActor == null) {
                playerActor = new Actor();
            } else {
                playerActor.reset();
            }
            byte type = characterTypes[characterIndex];
            playerActor.init((byte) 4, x, y, sprites[6], type, (byte) 1, 2, 1792, 32767, 100, -1);
            playerActor.setDirection(spawnDirection);
            playerActor.animations[0] = playerAnim;
            playerActor.flags &= ~0x18;
            playerActor.params[3] = 1;
            // Stat 1 for the current character is restored to its default on every on-foot start.
            playerStats[characterIndex][1] = defaultStats[1];
            resetPlayerState();
            if (characterIndex == 0) {
                for (int slot = 0; slot < 3; slot++) {
                    if (equippedWeapons[slot] > 0) {
                        giveWeapon(equippedWeapons[slot]);
                    }
                }
            }
            pendingEvent = -1;
        }
        cameraTarget = playerActor;
        // Sectors are set to -1 so the update sees every corner as changed. The camera is set both
        // before and after that update.
        resetView();
        if (areaChanged != 0) {
            loadArea(true);
        }
        focusActor = playerActor;
        setCamera(playerActor.x - 30720, playerActor.y - 35328);
        for (int corner = 0; corner < 4; corner++) {
            currentSectors[corner] = -1;
            previousSectors[corner] = -1;
        }
        updateSectors();
        setCamera(playerActor.x - 30720, playerActor.y - 35328);
        hudHealth = 6;
        hudArmor = 3;
        // The HUD starts from fixed values and the first start value. In a vehicle these are
        // zeroed and no vehicles or people are placed.
        hudAmmo = startValues[0];
        hudTimer = 0;
        hudFlash = 0;
        if (inVehicle) {
            hudHealth = 0;
            hudArmor = 0;
            hudAmmo = 0;
        } else {
            populateVehicles();
            populatePeople();
        }
        redrawFlags = -1;
        // In mission mode 0 a full reset drops the current mission and all of its text.
        // initMissionState runs for every full reset.
        if (fullReset) {
            if (missionMode == 0) {
                currentMission = -1;
                missionTarget = -1;
                dialogText = "";
                speakerName = "";
                objectiveText = "";
                hintText = "";
                dialogScroll = 0;
            }
            initMissionState();
        }
    }

    /**
     * In a mission running in mode 0, points go to missionScore, and otherwise to the character's
     * score. The sum is capped at 999,999,999. For example, a score of 999,999,000 with
     * missionScore 500 plus 1000 gives missionScore 999.
     */
    private static void addScore(int amount) {
        if (currentMission >= 0 && missionMode == 0) {
            missionScore += amount;
        } else {
            scores[characterIndex] += amount;
        }
        if (scores[characterIndex] + missionScore > 999999999) {
            if (currentMission >= 0 && missionMode == 0) {
                missionScore = 999999999 - scores[characterIndex];
            } else {
                scores[characterIndex] = 999999999;
            }
        }
        // Outside such a mission the score can't drop below 0. Inside one, missionScore is raised
        // so that the sum stays at 0 or more.
        if (scores[characterIndex] < 0 && (currentMission < 0 || missionMode != 0)) {
            scores[characterIndex] = 0;
        }
        if (scores[characterIndex] + missionScore < 0 && currentMission >= 0 && missionMode == 0) {
            missionScore = -scores[characterIndex];
        }
    }

    /**
     * Finds the tiles and sectors under the player and under four camera corners, and loads each
     * corner's sector when it changes.
     */
    private static void updateSectors() {
        playerTile = tileIndexAt(playerActor.x, playerActor.y);
        // Snaps the player's pixel position down to a multiple of 704. For example, 1500 becomes
        // 1408.
        sectorX = (playerActor.x >> 8) / 704 * 704;
        sectorY = (playerActor.y >> 8) / 704 * 704;
        for (int corner = 0; corner < 4; corner++) {
            int cornerX = (cameraX + 120 << 8) + (cameraOffsets[corner << 1] << 8);
            int cornerY = (cameraY + 138 << 8) + (cameraOffsets[(corner << 1) + 1] << 8);
            // Clamps each corner to x 256..1441536 and y 256..900864 in fixed point, which is
            // 1..5631 and 1..3519 pixels.
            int lowX = 256 > cornerX ? 256 : cornerX;
            int clampedX = lowX > 1441536 ? 1441536 : lowX;
            int lowY = 256 > cornerY ? 256 : cornerY;
            int clampedY = lowY > 900864 ? 900864 : lowY;
            cornerTiles[corner] = tileIndexAt(clampedX, clampedY);
            previousSectors[corner] = currentSectors[corner];
            currentSectors[corner] = sectorAt(clampedX, clampedY);
            // A changed corner loads its sector only if no corner held it on the last update and
            // no other corner holds it now, so a shared sector is loaded once.
            if (previousSectors[corner] != currentSectors[corner]) {
                // load the sector only if no other corner already holds it
                int alreadyLoaded = 0;
                for (int other = 0; alreadyLoaded == 0 && other < 4; other++) {
                    if (previousSectors[other] == currentSectors[corner]
                            || other != corner && currentSectors[other] == currentSectors[corner]) {
                        alreadyLoaded = 1;
                    }
                }
                if (alreadyLoaded == 0) {
                    loadSector(cornerTiles[corner], currentSectors[corner]);
                }
            }
        }
    }
}
