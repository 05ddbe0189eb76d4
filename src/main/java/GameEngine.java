/*
 * Keeps all game state in static fields of one MIDP Canvas that is also a Runnable: input and
 * pointer tracking, menus, maps, actors, sound and render buffers. The static initializer at the
 * end fills the starting values and lookup tables once. Because every field is static, every
 * instance and any thread running this Runnable share one copy, so no field here belongs to a
 * single object. Field initializers run in text order and the static block runs after all of them,
 * so each array has its final length before any other code of the class can read it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extending Canvas lets the engine itself be shown on the display and receive key and pointer
 * events. Implementing Runnable lets the same object be handed to a Thread. Any constants
 * IndexTable declares are inherited and can be used here without qualification.
 */
public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static String currentResource;
    private static int count;
    private static byte[][] chunks;
    private static Random random;
    private static int[] scratch;
    private static int frame;
    private static byte[][] tileData;
    static int failedSound;
    private static int currentSound;
    /**
     * Twenty-nine byte entries. Index 0 is 1 and every other entry is between 30 and 90, for
     * example index 8 gives 80 and indices 3 to 7 give 30. Every value is below 127, so the byte
     * literals need no cast.
     */
    private static byte[] tileCosts = {1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    private static Player music;
    /**
     * Starts at -1, like lastScreen and pendingScreen. No array index can equal -1, so the first
     * comparison against a real nonnegative state or screen number sees a change.
     */
    private static int lastState = -1;
    private static int lastScreen = -1;
    private static int pendingScreen = -1;
    private static boolean frameDrawn;
    private static boolean paused2;
    private static int heldKeys;
    private static int flags;
    private static int pressedKey;
    private static int actionFlags;
    private static int flags2;
    /**
     * The 10 is only the initial capacity. Vector enlarges its backing array when more elements
     * are added, so it is not a limit on the number of messages.
     */
    private static Vector messages = new Vector(10);
    private static Rect currentScreen;
    private static int mapHeight;
    private static int lastKey;
    private static int touchX;
    private static int touchY;
    private static boolean dragAllowed = true;
    private static boolean started;
    private static long lastTickTime;
    private static Rect nextScreen;
    private static boolean blocked2;
    private static int pendingKey = -1;
    private static boolean isLoaded;
    private static boolean inMenu;
    private static SpriteSheet menuScreen;
    private static AnimPlayer currentScreen2;
    private static SpriteSheet bgSprite;
    private static SpriteSheet bottomLayer;
    private static boolean muted;
    static boolean dirty;
    /**
     * Thirty-one slots, each null until a SpriteSheet is stored in it. Any read of a slot before
     * it is filled gets null.
     */
    static SpriteSheet[] sprites = new SpriteSheet[31];
    static int stage;
    static int actionCounter;
    static int comboCount;
    private static int attackCooldown;
    static boolean flagSix;
    static int cameraX4;
    static int cameraY4;
    private static int lastRound;
    private static int flashTimer;
    private static int hitCount;
    private static int elapsed;
    private static long startTime;
    public static boolean debugDraw;
    private static Graphics cachedGraphics;
    private static boolean hasSound;
    static Graphics screenGraphics;
    private static boolean dirty2;
    private static boolean ready;
    private static long animClock;
    private static long frameDelta;
    static long frameCounter;
    private static long frameStartTime;
    private static long pauseTime;
    private static int cursorX;
    private static int cursorY;
    /**
     * These start true, along with dragAllowed and firstRun above and hasCursor and
     * resourcesLoaded set in the static block. Every other boolean field here starts false by Java
     * default.
     */
    private static boolean hintsEnabled = true;
    private static boolean active = true;
    private static boolean debugMode;
    private static String versionString = "x.x.x";
    /**
     * MIDlet-Version is the standard MIDP attribute naming a suite's version in its application
     * descriptor and JAR manifest. It is the key to pass when that version is read.
     */
    private static String midletVersionKey = "MIDlet-Version";
    private static int frameCounter2;
    private static int briefScroll;
    private static boolean confirmPending;
    private static boolean backRequested;
    private static boolean exitRequested;
    private static boolean gameOver;
    private static boolean hudVisible;
    private static boolean resumeRequested;
    private static boolean helpShown;
    private static boolean levelLoaded;
    private static boolean paused;
    private static boolean closing;
    private static boolean firstRun = true;
    private static boolean busy;
    private static int speed = 1;
    private static boolean waitingForInput;
    private static boolean actionAHeld;
    private static boolean actionBHeld;
    private static boolean actionCHeld;
    private static boolean actionDHeld;
    private static boolean actionEHeld;
    private static boolean actionFHeld;
    private static boolean actionGHeld;
    private static boolean actionHHeld;
    private static boolean actionIHeld;
    private static boolean exitRequested2;
    private static int actionCode = -1;
    static int goalX;
    static int selectedIndex2;
    private static boolean musicMuted;
    private static int frameDelay = 30;
    private static int frameRate = 30;
    private static int frameCounter3;
    /**
     * xOffsets, dirX, dirY, curveY, arcStartX, arcStartY, angleOffsets and arcRadius each hold
     * exactly 16 entries, so one index from 0 to 15 reads a matching value from all eight. Index
     * 4, for example, gives -16, 18, 15, 50, -17, 15, -23 and 48. Index 16 or any negative index
     * throws ArrayIndexOutOfBoundsException in every one of them.
     */
    private static int[] xOffsets = {-36, -38, -36, -25, -16, -12, 0, 4, 4, 7, 4, -10, -17, -27, -36, -38};
    private static int[] dirX = {2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0};
    private static int[] dirY = {-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
    private static int[] curveY = {29, 39, 49, 47, 50, 49, 47, 39, 30, 22, 14, 8, 16, 10, 10, 32};
    private static int[] arcStartX = {-36, -33, -25, -13, -17, -24, -30, -36, -42, -38, -30, -21, -16, -26, -33, -38};
    private static int[] arcStartY = {39, 45, 24, 20, 15, 20, 30, 36, 39, 40, 32, 18, 17, 28, 25, 37};
    private static int[] angleOffsets = {-4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6};
    /**
     * Unlike the other fifteen-plus-one tables above, every value here is positive, ranging from
     * 28 to 52.
     */
    private static int[] arcRadius = {28, 31, 33, 41, 48, 45, 36, 33, 30, 30, 35, 37, 52, 46, 45, 38};
    private static int keyHold;
    private static int lastAction;
    private static int pointerState = -1;
    private static int dragState = -1;
    private static int prevRow;
    private static int prevCol;
    private static int hintX = -1;
    private static int hintY = -1;
    private static boolean moved;
    private static boolean chatShownA;
    private static boolean chatShownB;
    private static boolean canHit;
    private static boolean blocked;
    private static Image fontImage;
    private static Image bgImage;
    private static Image backBuffer2;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static int animFrame;
    private static int scrollX;
    private static int scrollY;
    private static int currentLevel;
    private static int[][] mapTiles;
    private static int defaultColor;
    private static int[] tileFlags;
    static boolean centerView;
    private static int hourOfDay;
    private static int boardX;
    private static int boardY;
    private static int cellWidth;
    private static int cellHeight;
    private static Image backBuffer3;
    private static Graphics backBuffer;
    private static int menuX;
    private static int menuY;
    private static int cellSize;
    private static int minimapPrevScale;
    private static int endTimer;
    private static int selectedIndex;
    static int viewHeight2;
    private static int progressBase;
    private static int itemCount;
    private static int progress;
    private static int lastSelectionId;
    private static int buttonBits;
    private static int flashTicks;
    private static int difficultyIndex;
    private static byte[] keyBuffer;
    private static int maxStep;
    private static boolean needsLoad;
    private static int[] sizeTableX;
    private static int[] sizeTableY;
    private static int[] dirX2;
    private static int[] dirY2;
    private static boolean needsReload;
    private static byte[] pieceSetA;
    private static byte[] helpBytes;
    private static int[] board;
    private static int cursorRow;
    private static int cursorCol;
    private static int lastCell;
    private static byte bufferFlags;
    private static int[] colorCache;
    private static int speedIndex;
    private static int frameCounter4;
    private static byte dirCode;
    private static long startTime2;
    private static int angle;
    private static int elapsedSec;
    private static int exitCode;
    private static String statusText;
    private static int highlightIndex;
    private static int startRow;
    private static int startCol;
    private static int delayCounter;
    private static boolean loaded;
    private static boolean multiPage;
    private static int levelIndex;
    private static int[] levelIndexes;
    private static int pressCount;
    private static String levelName;
    private static int moveTimer;
    private static int moveLimit;
    private static int animPhase;
    private static int animLimit;
    private static byte heroState;
    private static int overrideTicks;
    private static int[] keyCodesLeft;
    private static int[] bgmIndices;
    private static int[] equipItems;
    private static int[] introFrames;
    private static int[] spellItems;
    private static int[] questItems;
    private static int[] buyItems;
    private static int[] frameSequence;
    private static int[] optionItems;
    private static int[] animDefeat;
    private static int[] animWin;
    private static int[] expectedLevel;
    private static int[] statusItems;
    private static int[] mapItems;
    private static int[] bufferA;
    private static int[] animNormalA;
    private static int[] animNormalB;
    private static int[] buyLayout;
    private static int[] actionTableA;
    private static int[] actionTableB;
    private static int[] battleStatusItems;
    private static int[] dirTableB;
    private static int[] screenLevels;
    private static int[] sfxYs;
    private static int[] cancelTableA;
    private static int[] cancelTableB;
    private static int[] confirmTableA;
    private static int[] bufferB;
    private static int[] attackTableA;
    private static int[] doorItems;
    private static int[] attackTableB;
    private static int[] blockTableA;
    private static int[] blockTableB;
    private static int[] cursorItems;
    private static int[] fleeTableB;
    private static int[] eventItems;
    private static int[] npcItems;
    private static int[] deathFrames;
    private static int[] menuLayout;
    private static int[] menuValues;
    private static int menuOriginX;
    private static int menuOriginY;
    private static int menuSpacing;
    private static int menuLength;
    private static int menuOffset;
    private static boolean menuOpen;
    private static boolean menuLocked;
    private static int pageOffset;
    private static int messageTimer2;
    private static int[] savedMenuIds;
    private static int[][] savedMenus;
    private static int[][] savedPositions;
    private static int[] savedFlags;
    private static int hitCount2;
    static boolean menuChanged;
    private static SpriteSheet menuSprite;
    private static int boxLeft;
    private static int boxTop;
    private static int boxRight;
    private static int boxBottom;
    private static int innerLeft;
    private static int innerTop;
    private static int innerRight;
    private static int innerBottom;
    private static boolean hudReady;
    private static boolean hasCursor;
    private static int selectedEntry;
    static int[][] cells;
    private static short[][] layerTwo;
    private static short[][] spriteData;
    private static short[][] layerFive;
    private static short[][] layerSix;
    private static short[][] barrierTiles;
    static short[][] collisionMap;
    static short[][] layerNine;
    private static short[][] frameTable;
    static byte[][] animData;
    static byte[][] animTable;
    private static byte[] headerBytes;
    private static String[] labels;
    private static int[] resourceSizes;
    private static boolean[] revealed;
    static short[] frameData;
    private static short[] levelFlags2;
    private static short[] keyQueue;
    private static int drawStep;
    private static int stringIndex;
    private static boolean pendingClose;
    private static boolean[] visibleFlags;
    static Actor player;
    static Actor enemyActor;
    private static byte keyLeft;
    private static byte keyRight;
    private static byte keyLeftSaved;
    private static byte keyRightSaved;
    private static byte difficulty2;
    private static boolean autoSave;
    static int[][] levelFlags;
    static short health;
    static byte difficulty;
    private static byte lastSlot;
    static byte[] animData2;
    static int holdTimer;
    static Actor targetSprite;
    static Actor attackTarget;
    static Actor dialogC;
    private static Actor bossActor;
    static boolean autoMove;
    static int pendingAction;
    static int heroIndex;
    static int hintTileX;
    static int hintTileY;
    private static int gold;
    static int defaultAlpha;
    private static int bonusTimer;
    private static int progressTimer;
    private static int[] costTable;
    private static byte rank;
    static boolean canLand;
    static boolean gameOver2;
    static boolean gameOver3;
    static boolean actionActive;
    static boolean bossFlag;
    private static byte controlMode;
    private static int cameraTileX;
    private static int lastLocationId;
    static int pauseTicks;
    static int animSpeed;
    static int nextActorSlot;
    static int pushCount;
    static int cameraZoom;
    static int fadeStep;
    private static long idleTime;
    private static int[] cameraOffsets;
    private static int[] cellIds;
    private static int[] prevCellIds;
    private static int[] currentCellIds;
    private static int cameraX2;
    private static int cameraY2;
    private static byte[] dataA;
    private static int[] levelThresholds;
    static byte[] dataB;
    private static byte[] chargeRates;
    static short[] sprites1;
    private static short[] chargeLimits;
    static short[] sprites3;
    static short[] sprites4;
    private static int dialogDelay;
    private static int dialogSpeed;
    private static int shakeOffset;
    private static boolean hideHud;
    static String message;
    private static short[] chargeLimits2;
    private static AnimPlayer mainPanel;
    private static AnimPlayer menuPanel;
    private static SpriteSheet introSprite;
    private static SpriteSheet hintFont;
    private static SpriteSheet iconSprite;
    private static SpriteSheet activeFont;
    private static SpriteSheet bigFont;
    static SpriteSheet fontRenderer;
    private static SpriteSheet currentPanel;
    private static SpriteSheet fontBase;
    private static String[] labels2;
    private static int[] messageTimes;
    private static int messageCount;
    private static int messageTimer;
    public static int dirtyFlags;
    private static int cooldown;
    private static boolean keyPressed;
    private static int effectFrame;
    private static int drawMode;
    public static int nameLabelY;
    private static short[] priceTable;
    private static long idleTime2;
    private static int bussinessScore;
    static short[] tileSet;
    private static short[] tileMap;
    private static short[] spriteCodes;
    private static short[] costTable2;
    static byte[] flagBytes;
    private static byte[] enemyKinds;
    private static byte[] statsB;
    private static Actor killedActor;
    private static byte lastSnapshotKey;
    private static short[][] resultTable;
    private static short[] comboValues;
    private static short[][] foreground;
    private static byte[][] backgroundBytes;
    private static short[][] levelCommands;
    private static byte[][] scripts;
    static int currentLevel3;
    private static boolean hasCheckpoint;
    private static int activeIndex;
    private static int frameIndex;
    static int gameMode;
    private static int bonus1;
    private static int bonus2;
    private static int bonus3;
    static boolean isTransition;
    private static int bonusAmount2;
    private static int cueB;
    private static int cueC;
    private static int lastKeyCode;
    private static int pauseTimer;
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
    private static boolean canAttack;
    static boolean checkpointFlag;
    static boolean blockInput;
    static boolean aiOnly;
    private static int currentLevel2;
    private static byte cursorX3;
    private static byte cursorY3;
    private static byte primaryIndex;
    /**
     * Blank static final, so Java requires exactly one assignment, made in the static initializer
     * below. The same holds for enemyPool, projectileData, projectileOwners and effectData. Only
     * the array references are fixed; their elements stay writable.
     */
    static final byte[] priorityValues;
    static Actor[] actorList;
    private static Actor[] nearestSprites;
    private static int[] nearestDistances;
    private static int cooldownTimer;
    private static int continueIndex;
    private static String message2;
    private static int collected;
    private static boolean resourcesLoaded;
    private static int moved2;
    static Actor focusUnit;
    static int spawnType;
    static Actor cameraTarget;
    private static int eventCounter;
    static int lives;
    static Actor[] queue;
    private static byte[] bits;
    private static String pendingText;
    private static String briefingTitle;
    private static int messageTimer3;
    private static int choiceA;
    private static int choiceB;
    private static int fadeA;
    private static int fadeB;
    private static String captionA;
    private static String captionB;
    private static int doorLevel;
    private static boolean hasMoved;
    private static int doorCol;
    private static int cutCounter;
    private static int bonusAmount;
    private static byte difficulty3;
    private static int pauseDepth;
    private static int delayI;
    private static int levelTheme;
    static int bonusId;
    static int aimIndex;
    /**
     * Final with its initializer, so this reference to a zero-filled 15-byte array can never be
     * replaced, though its bytes can still change.
     */
    private static final byte[] bitFlags = new byte[15];
    /**
     * eventFlags, currentStates, initialCounters, currentCounters and scores all have 11 entries
     * and start zero-filled. Any index from 0 to 10 is therefore valid in all five at once.
     */
    private static byte[] eventFlags = new byte[11];
    private static byte[] currentStates = new byte[11];
    private static byte[] initialCounters = new byte[11];
    private static byte[] currentCounters = new byte[11];
    private static int[] scores = new int[11];
    static int lastSpriteId;
    static int savedSubstate;
    private static int orbitCenterX;
    private static int orbitCenterY;
    private static int orbitRadius;
    private static int orbitStartAngle;
    private static int orbitEndAngle;
    private static int orbitDirection;
    private static Actor bossUnit;
    static Actor followSprite;
    private static int scrollX2;
    private static int scrollY2;
    static int viewWidth;
    static int viewHeight;
    private static int animTimer;
    private static int bounceOffset;
    private static int cullLeft;
    private static int cullTop;
    private static int cullWidth;
    private static int cullHeight;
    private static int pushX;
    private static int pushY;
    private static byte currentGear;
    private static byte defaultGear;
    private static byte fadeSpeed;
    private static short minDamage;
    private static short maxDamage;
    private static boolean hitFound;
    private static int[] pixelBuffer;
    private static int jumpHoldFrames;
    private static int[] animDelays;
    private static short[] projectileSpeed;
    static short[] tileB;
    static short[] tileC;
    private static short[] tileD;
    /**
     * Forty-eight Actor slots created in the static block, each null until an Actor is stored. The
     * array can never hold more than 48.
     */
    private static final Actor[] enemyPool;
    private static int poolSize;
    static Actor[] spriteLists;
    private static int[] listCounts;
    private static int[] lossCounts;
    private static int spawnCooldown;
    private static int buildTimer;
    private static int attackTimer;
    private static int incomeTimer;
    private static int hudTimer;
    public static int hudState;
    private static int historyPos;
    private static int dialogStyle;
    static int bonus;
    private static int maxType;
    private static int maxCount;
    private static short[] spawnData;
    private static long frameStartTime2;
    private static byte[] byteA;
    private static byte[] byteB;
    private static byte[] byteC;
    private static byte[] byteD;
    private static byte[] byteE;
    private static short[] baseValues;
    private static byte[] byteF;
    private static byte[] byteG;
    private static byte[] byteH;
    private static byte[] byteI;
    static byte[] byteJ;
    private static int[] colorTable;
    private static int moveCount;
    private static int bossCounter;
    private static final int[] projectileData;
    private static final Actor[] projectileOwners;
    private static final int[] effectData;
    private static SpriteSheet logoSprite;
    private static byte[] paletteBits;
    private static byte[] pixelData;
    private static byte[] attrBits;
    static byte[] animMap;
    static int[] tileOffsetX;
    static int[] tileOffsetY;
    private static String[][] textTable;
    private static short[][] levelTiles;
    private static int[] hashHeads;
    private static int freeHead;
    private static int[] freeList;
    private static Actor[] entityPool;
    private static Image tileImage;
    private static Graphics drawGraphics;
    private static int lastCellX;
    private static int lastCellY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int drawState;
    private static int lastViewMode;
    static int[] dirtyRect;
    static int[] savedCoords;
    private static int[] clipStack;
    private static int clickCount;
    private static int clipX2;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int[] tmpCoords;
    private static int cameraX3;
    private static int cameraY3;
    static int cursorSlot;
    static int tileCursorX;
    static int tileCursorY;
    static int rowSlot;
    private static int camVelocityX;
    private static int camVelocityY;
    private static byte cameraState;
    private static int eventX;
    private static int eventSlot;
    private static int eventCol;
    private static int eventRow;
    private static int waitTimer;
    static Actor focusSprite;
    private static int[] itemList;
    private static int scrollHeight;
    private static int scrollPos;
    private static int lastRow;
    private static int rowIndex;
    private static int scrollSpeed;
    private static int lineCount;
    private static int firstVisible;
    private static int menuPageCount;
    private static int itemCount2;
    private static int hintX2;
    private static int hintY2;
    private static int hoverIndex;
    private static int lastAction2;
    private static int screenMode;
    private static byte[] saveBuffer;
    private static int[][] cellIndex;
    private static short[][] cellSprites;
    private static int markCount;
    private static int[] markedKeys;
    private static int[] drawQueue;
    private static int queueSize;
    static int[] colorTable2;
    private static int clipCount;
    private static int[] clipKeys;

    static {
        int[] codes = {1342177480, 1644167368, 1560281288, 2130706632};
        // Runs once, when the class is initialized. It comes last in the text, so it runs after
        // every field initializer above. Fields declared without an initializer, such as menuX or
        // sizeTableX, get their starting values here instead.
        menuX = -1;
        menuY = -1;
        cellSize = 44;
        endTimer = -1;
        keyBuffer = new byte[8];
        needsLoad = false;
        // sizeTableX and sizeTableY are paired by index into five pairs: (120, 105), (85, 140),
        // (155, 140), (120, 175) and (120, 235). The two arrays must stay the same length for the
        // pairing to hold.
        sizeTableX = new int[]{120, 85, 155, 120, 120};
        sizeTableY = new int[]{105, 140, 140, 175, 235};
        // dirX2 and dirY2 together give the eight neighbouring offsets of a grid cell, each
        // exactly once, and (0, 0) never appears. Index 0 is (-1, -1), index 3 is (0, 1), index 5
        // is (1, 0) and index 7 is (0, -1). Going from index 0 to 7 and back to 0 circles the
        // neighbours once, and each step changes one coordinate by 1.
        dirX2 = new int[]{-1, -1, -1, 0, 1, 1, 1, 0};
        dirY2 = new int[]{-1, 0, 1, 1, 1, 0, -1, -1};
        needsReload = false;
        levelIndexes = new int[]{3, 4, 6};
        animPhase = -1;
        animLimit = -1;
        // Most of the short int lists from here on end in 47. The entry before it is usually 46,
        // but it is 7 in keyCodesLeft, bgmIndices, animDefeat, npcItems and deathFrames, and 45 in
        // battleStatusItems. The entries before that pair differ from list to list. cursorItems is
        // the exception, with no 47 at all.
        keyCodesLeft = new int[]{2, 4, 3, 7, 47};
        bgmIndices = new int[]{7, 8, 131081, 11, 10, 12, 13, 14, 15, 7, 47};
        equipItems = new int[]{10, 32, 33, 46, 47};
        // Several lists open with three values in the order n, n+2, n+1. Examples are introFrames
        // with 26, 28, 27, buyItems with 29, 31, 30, statusItems with 20, 22, 21 and cancelTableA
        // with 237, 239, 238.
        introFrames = new int[]{26, 28, 27, 46, 47};
        spellItems = new int[]{12, 34, 35, 46, 47};
        questItems = new int[]{7, 37, 38, 39, 40, 46, 47};
        buyItems = new int[]{29, 31, 30, 46, 47};
        frameSequence = new int[]{7, 67, 17, 68, 12, 69, 71, 13, 70, 15, 46, 47};
        optionItems = new int[]{367, 369, 368, 46, 47};
        animDefeat = new int[]{370, 372, 371, 7, 47};
        animWin = new int[]{373, 374, 375, 46, 47};
        expectedLevel = new int[]{76, 18, 19, 46, 47};
        statusItems = new int[]{20, 22, 21, 46, 47};
        mapItems = new int[]{160, 161, 162, 46, 47};
        bufferA = new int[]{23, 25, 24, 46, 47};
        // Repeats the triple 120, -1, 17 nine times, 27 ints in all. Read three at a time, the
        // group count is the length divided by 3, so 27 gives 9.
        animNormalA = new int[]{120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120, -1, 17, 120,
                -1, 17, 120, -1, 17};
        // Same shape with a third value of 3 instead of 17, repeated sixteen times: 48 / 3 = 16
        // groups.
        animNormalB = new int[]{120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3,
                120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3, 120, -1, 3};
        // Three triples whose first and third values are constant (120 and 3) while the middle
        // values are 156, 206 and 228.
        buyLayout = new int[]{120, 156, 3, 120, 206, 3, 120, 228, 3};
        actionTableA = new int[]{7, 184, 185, 186, 187, 188, 189, 46, 47};
        // Eight triples, each starting with 7 and ending with 6. The middle value is -1 in the
        // first and last triple. In the six inner triples it rises by 22, from 111 to 221, so
        // inner triple k, counting from 1, has 89 + 22 × k; k = 6 gives 221.
        actionTableB = new int[]{7, -1, 6, 7, 111, 6, 7, 133, 6, 7, 155, 6, 7, 177, 6, 7, 199, 6, 7, 221, 6, 7, -1, 6};
        battleStatusItems = new int[]{7, 150, 151, 152, 153, 154, 155, 156, 45, 47};
        // Same shape as actionTableB but each triple starts with 25. Only the first triple has -1
        // in the middle and 6 at the end. The other seven have 3 at the end and middle values
        // rising by 22 from 111 to 243 (111 + 22 × 6 = 243).
        dirTableB = new int[]{25, -1, 6, 25, 111, 3, 25, 133, 3, 25, 155, 3, 25, 177, 3, 25, 199, 3, 25, 221, 3, 25, 243, 3};
        screenLevels = new int[]{7, 225, 46, 47};
        sfxYs = new int[]{59, -1, 3, 59, 140, 3};
        cancelTableA = new int[]{237, 239, 238, 46, 47};
        // Three triples in which the first, with 17 at the end, has middle value 101 and the next
        // two, with 3, step by 22 from 181 to 203. bufferB repeats this with 161 and 183.
        // attackTableB and blockTableB start from 89 and step by 17 and 18. fleeTableB stops after
        // two triples.
        cancelTableB = new int[]{120, 101, 17, 120, 181, 3, 120, 203, 3};
        confirmTableA = new int[]{252, 254, 253, 46, 47};
        bufferB = new int[]{120, 101, 17, 120, 161, 3, 120, 183, 3};
        attackTableA = new int[]{249, 251, 250, 46, 47};
        doorItems = new int[]{247, 251, 250, 46, 47};
        attackTableB = new int[]{120, 89, 17, 120, 192, 3, 120, 209, 3};
        blockTableA = new int[]{243, 244, 245, 46, 47};
        blockTableB = new int[]{120, 89, 17, 120, 151, 3, 120, 169, 3};
        // Unlike its neighbours, this list has four entries and no trailing 47, and its last two
        // entries are both 7.
        cursorItems = new int[]{205, 92, 7, 7};
        fleeTableB = new int[]{120, 89, 17, 120, 196, 3};
        eventItems = new int[]{240, 241, 242, 46, 47};
        npcItems = new int[]{120, 122, 121, 7, 47};
        deathFrames = new int[]{255, 257, 256, 7, 47};
        menuOffset = 0;
        messageTimer2 = -1;
        // savedMenuIds, savedMenus, savedPositions and savedFlags each get eight slots, so
        // together they hold at most eight saved entries side by side. savedMenus and
        // savedPositions only allocate their outer array, so each row is null until an int[] is
        // stored there.
        savedMenuIds = new int[8];
        savedMenus = new int[8][];
        savedPositions = new int[8][];
        savedFlags = new int[8];
        hitCount2 = -1;
        hudReady = false;
        hasCursor = true;
        selectedEntry = 0;
        // labels and resourceSizes both have seven entries and line up by index; for example,
        // labels[3] pairs with resourceSizes[3], which is 9. The seven sizes add up to
        // 6+2+1+9+3+8+2 = 31.
        labels = new String[]{"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
        resourceSizes = new int[]{6, 2, 1, 9, 3, 8, 2};
        // Strictly increasing from 1000 to 10000, all within short range (at most 32767). Each
        // step is at least 1.5 times the one before: 1500 / 1000 = 1.5 and 2500 / 1500 ≈ 1.67, and
        // the last two steps each double the value.
        keyQueue = new short[]{1000, 1500, 2500, 5000, 10000};
        int[] indices = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 11};
        player = null;
        enemyActor = null;
        // Both rows of five ints are allocated here and start at zero, unlike savedMenus, whose
        // rows start null.
        levelFlags = new int[2][5];
        animData2 = new byte[2];
        bossActor = null;
        costTable = new int[2];
        controlMode = 0;
        lastLocationId = -1;
        // Four pairs, one for each sign combination of ±352: (-352, -352), (352, -352), (-352,
        // 352) and (352, 352). Pair i sits at indices 2i and 2i + 1, so i = 2 reads indices 4 and
        // 5 and gives (-352, 352).
        cameraOffsets = new int[]{-352, -352, 352, -352, -352, 352, 352, 352};
        cellIds = new int[4];
        prevCellIds = new int[4];
        currentCellIds = new int[4];
        dialogDelay = -1;
        // labels2 and messageTimes both have five slots. Each labels2 entry stays null and each
        // time stays 0 until set.
        labels2 = new String[5];
        messageTimes = new int[5];
        messageCount = 0;
        messageTimer = 0;
        keyPressed = false;
        nameLabelY = 298;
        flagBytes = new byte[7];
        enemyKinds = new byte[7];
        // Fully allocated: three rows of fifteen shorts, all zero, so no row is ever null.
        resultTable = new short[3][15];
        comboValues = new short[14];
        currentLevel3 = -1;
        activeIndex = -1;
        priorityValues = new byte[4];
        actorList = new Actor[4];
        nearestSprites = new Actor[3];
        nearestDistances = new int[3];
        resourcesLoaded = true;
        cameraTarget = null;
        queue = new Actor[3];
        bits = new byte[3];
        captionA = "";
        captionB = "";
        hasMoved = false;
        aimIndex = -1;
        lastSpriteId = -1;
        savedSubstate = -1;
        pixelBuffer = new int[1];
        jumpHoldFrames = 0;
        enemyPool = new Actor[48];
        spriteLists = new Actor[5];
        listCounts = new int[5];
        lossCounts = new int[2];
        buildTimer = 0;
        attackTimer = 0;
        incomeTimer = 0;
        moveCount = 0;
        bossCounter = 0;
        // Created here and zero-filled: 96 ints for projectileData, 16 Actor slots for
        // projectileOwners and 64 ints for effectData. These lengths are hard capacities, because
        // Java arrays never grow.
        projectileData = new int[96];
        projectileOwners = new Actor[16];
        effectData = new int[64];
        tileOffsetX = null;
        tileOffsetY = null;
        // Only the outer arrays of three are created. Each row is null until assigned, so reading
        // textTable[i][j] or levelTiles[i][j] before then throws NullPointerException.
        textTable = new String[3][];
        levelTiles = new short[3][];
        drawState = 1;
        lastViewMode = 1;
        // dirtyRect, savedCoords, tmpCoords and colorTable2 are each four zero-filled ints.
        dirtyRect = new int[4];
        savedCoords = new int[4];
        clickCount = 0;
        clipX2 = 18;
        clipWidth2 = 240;
        clipHeight2 = 254;
        tmpCoords = new int[4];
        eventX = -1;
        eventSlot = -1;
        eventCol = -1;
        eventRow = -1;
        // Fixed at 191 bytes. Writing past index 190 throws ArrayIndexOutOfBoundsException, so
        // anything packed into it must fit in that length.
        saveBuffer = new byte[191];
        markedKeys = new int[50];
        // drawQueue has 500 ints, while markedKeys and clipKeys have 50 each. None of these arrays
        // can grow, so these are their hard capacities.
        drawQueue = new int[500];
        colorTable2 = new int[4];
        clipKeys = new int[50];
    }
}
