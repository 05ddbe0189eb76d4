/*
 * Keeps all game state in static fields of one MIDP Canvas that is also a Runnable: input and
 * pointer tracking, menus, maps, actors, sound and render buffers. The static initializer at the
 * end fills the starting values and lookup tables once. Because every field is static, every
 * instance and any thread running this Runnable share one copy, so no field here belongs to a
 * single object. Field initializers run in text order and the static block runs after all of them,
 * so each array has its final length before any other code of the class can read it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
    static int currentSound;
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
    // -1: no touch point (pointerReleased sets the same), until the first touch
    private static int touchX = -1;
    private static int touchY = -1;
    private static boolean dragAllowed = true;
    private static boolean started;
    private static long lastTickTime;
    private static Rect nextScreen;
    // true: no touch to turn into keys (pointerReleased sets the same), until the first touch
    private static boolean blocked2 = true;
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
    static Sprite player;
    static Sprite enemyActor;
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
    static Sprite targetSprite;
    static Sprite attackTarget;
    static Sprite dialogC;
    private static Sprite bossActor;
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
    static SpriteSheet currentPanel;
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
    private static Sprite killedActor;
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
    static Sprite[] actorList;
    private static Sprite[] nearestSprites;
    private static int[] nearestDistances;
    private static int cooldownTimer;
    private static int continueIndex;
    private static String message2;
    private static int collected;
    private static boolean resourcesLoaded;
    private static int moved2;
    static Sprite focusUnit;
    static int spawnType;
    static Sprite cameraTarget;
    private static int eventCounter;
    static int lives;
    static Sprite[] queue;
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
    private static Sprite bossUnit;
    static Sprite followSprite;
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
    private static final Sprite[] enemyPool;
    private static int poolSize;
    static Sprite[] spriteLists;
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
    private static final Sprite[] projectileOwners;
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
    private static Sprite[] entityPool;
    static Image tileImage;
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
    static Sprite focusSprite;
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

    private static boolean touchedTopLeft = false;
    private static boolean touchedTop = false;
    private static boolean touchedTopRight = false;
    private static boolean touchedLeft = false;
    private static boolean touchedCenter = false;
    private static boolean touchedRight = false;
    private static boolean touchedBottomLeft = false;
    private static boolean touchedBottom = false;
    private static boolean touchedBottomRight = false;
    private static int rowCount;
    private static int rowHeightTotal;
    private static int bossEffectCount;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean actionQueued = false;
    private static int livesLeft;
	private static boolean touchPending = false;

    private static boolean mafiaNoticed;
    private static boolean recent;
    private static String statusMessage;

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
        actorList = new Sprite[4];
        nearestSprites = new Sprite[3];
        nearestDistances = new int[3];
        resourcesLoaded = true;
        cameraTarget = null;
        queue = new Sprite[3];
        bits = new byte[3];
        captionA = "";
        captionB = "";
        hasMoved = false;
        aimIndex = -1;
        lastSpriteId = -1;
        savedSubstate = -1;
        pixelBuffer = new int[1];
        jumpHoldFrames = 0;
        enemyPool = new Sprite[48];
        spriteLists = new Sprite[5];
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
        projectileOwners = new Sprite[16];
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

    // ---- members from GameEngine.2.java ----
/*
 * Handles pointer release, a queue of Rect events and the mapping of key codes to bit flags for a
 * Canvas game loop. All state is static and shared: messages holds queued Rect events,
 * currentScreen holds the current event read by peekEvent and takeEvent, and pendingKey, flags2
 * and the nine touched flags record input. addEvent and removeEvent change the queue, and adding
 * an event also drops the current one.
 */
    /**
     * Marks the pointer as up and sets touchX and touchY to -1, the value for no touch point,
     * before the pending key is handled.
     */
    protected final void pointerReleased(int x, int y) {
        blocked2 = true;
        touchX = -1;
        touchY = -1;

        // A pendingKey of 32 is not cleared like other keys: bit 0x20 is set in flags2 and
        // pendingKey goes back to -1.
        if (pendingKey != 32)
            clearKeyState();
        else {
            flags2 |= 0x20;
            pendingKey = -1;
        }
        pointerState = 0;
        dragState = 1;
        System.out.println("Ponter Released");
        // All nine region flags are cleared, so no region still reads as touched after release.
        touchedTopLeft = touchedTop = touchedTopRight = touchedLeft = touchedCenter = touchedRight = touchedBottomLeft = touchedBottom = touchedBottomRight = false;
    }

    /**
     * Appends the event to the end of messages and sets currentScreen to null, so peekEvent and
     * takeEvent return -1 until a current event is set again.
     */
    private static final void addEvent(int type, int x, int y, int w, int h) {
        Rect event = new Rect(type, x, y, w, h);
        messages.addElement(event);
        currentScreen = null;
    }

    // Removes the most recently added event of the given type
    private static final void removeEvent(int type) {
        // Scans from the newest element backwards, so only the most recent matching event is
        // removed. An empty queue starts at -1 and the loop is skipped.
        int index = messages.size() - 1;
        while (index >= 0) {
            Rect event;
            if ((event = (Rect) messages.elementAt(index)).tag == type) {
                messages.removeElementAt(index);
                return;
            }
            --index;
        }
    }

    /**
     * Unlike takeEvent, this leaves currentScreen in place, so repeated calls return the same
     * type, or -1 when there is none.
     */
    private static int peekEvent() {
        int event = -1;
        if (currentScreen != null) {
            event = currentScreen.tag;
        }
        return event;
    }

    // Returns the current event type and clears it
    private static final int takeEvent()
    {
        int event = -1;
        if (currentScreen != null) {
            event = currentScreen.tag;
            currentScreen = null;
        }
        return event;
    }


    // Maps a key code to its bit in the key flag mask
    private static final int keyToFlag(int keyCode)
    {
        // Negative key codes other than -11 and -8 are mapped by their absolute value
        if (keyCode < 0 && keyCode != -11 && keyCode != -8) {
            keyCode = -keyCode;
        }
        // For example, 50 gives 0x0000004, and -50 is first turned into 50 and gives the same bit.
        // Any code with no case returns 0, so OR-ing it into a mask changes nothing.
        switch (keyCode) {
            case 35:
                return 0x0080000;
            case 10:
                return 0x0100000;
            case 42:
                return 0x0040000;
            case -8:
                return 0x0800000;
            case 55:
                return 0x0000080;
            case 56:
                return 0x0000100;
            case 57:
                return 0x0000200;

            case 48:
                return 0x0000001;
            case 49:
                return 0x0000002;
            case 50:
                return 0x0000004;
            case 51:
                return 0x0000008;
            case 52:
                return 0x0000010;
            case 53:
                return 0x0000020;
            case 54:
                return 0x0000040;

            case 11:
                return 0x0200000;
            case 1:
                return 0x0000400;
            case 5:
                return 0x0004000;
            case 6:
                return 0x0010000;
            case 2:
                return 0x0000800;
            case 3:
                return 0x0001000;
            case 4:
                return 0x0002000;
            case 7:
                return 0x0008000;
            case -11:
                return 0x0400000;
            case 255:
                return 0x0020000;
            default:
                return 0;
        }
    }




    // ---- members from GameEngine.3.java ----
/*
 * Draws one frame of the game's current screen on a 240 by 298 canvas. paint picks a screen by
 * screenMode: opening animation, loading bars, title, menus, level map, briefing text, in-game
 * panel, grid picker, text pages, high scores or summary. All state is static and set outside
 * paint. Some screens draw straight to the canvas; others draw into drawGraphics and then copy
 * tileImage to the screen, so the copy must come after the drawing. A paint only draws when
 * frameDrawn is set and dirty2 is clear, and it clears frameDrawn. Touch regions are registered
 * with addEvent and removeEvent while a screen is drawn.
 */
    /**
     * Draws the screen chosen by screenMode with the canvas Graphics given by the system, then
     * does memory cleanup. Every branch sets its own clip, as the clip left by the previous branch
     * or frame is not relied on.
     */
    public final void paint(Graphics m)
    {
        // Counts 1 to 49 and wraps, so animFrame % 5 == 0 holds on 9 of every 49 paints.
        if (++animFrame == 50)
            animFrame = 1;
        if (frameDrawn)
        {
            if (!dirty2)
            {
                // Cleared before drawing so a later repaint request with no new frame ready draws
                // nothing.
                frameDrawn = false;

                screenGraphics = m;
                // Sprite drawing goes through SpriteSheet, so it must point at this frame's
                // Graphics before any branch runs.
                SpriteSheet.setGraphics(m);


                // default breaks out of this label, so unknown modes draw nothing but still reach
                // the cleanup after the try.
                show:
                try
                {
                    switch (screenMode)
                    {
                        case 0:
                        {
                            Graphics g = screenGraphics;
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);

                            // With no animation set, the frame stays plain black.
                            if (currentScreen2 != null)
                            {

                                if (stage == 0)
                                {
                                    // The animation moves one step per paint, so its speed follows
                                    // the repaint rate.
                                    currentScreen2.update();
                                    currentScreen2.paint(g);
                                }
                                if (stage == 1)
                                {
                                    // (120, 149) is the centre of the 240 by 298 screen, used as
                                    // the anchor point by most screens below.
                                    bottomLayer.drawSequence(0, 120, 149, 0);
                                }
                                if (stage == 2)
                                {
                                    bigFont.setPalette(0);
                                    // Wrapped to 238 pixels so text keeps a one-pixel margin each
                                    // side.
                                    short[] r = bigFont.wrapText(pendingText, 238, 298);
                                    bigFont.drawWrappedText(pendingText, r, 120, 149, 0, -1, 3);
                                }

                            }

                            break;
                        }
                        case 1:
                        {
                            Graphics g = screenGraphics;
                            if (tileImage != null)
                            {
                                int r;
                                if (!debugMode)
                                {
                                    // Six steps fill the 240-pixel bar: lastAction2 = 3 gives
                                    // 3*240/6 = 120 pixels, half full.
                                    r = (lastAction2 * 240 / 6);
                                }
                                else
                                {
                                    // The bar starts near full here: lastAction2 = 0 gives
                                    // 34*240/39 = 209 and lastAction2 = 5 gives 240.
                                    r = ((34 + lastAction2) * 240) / (38 + 1);
                                }

                                drawGraphics.setClip(0, 0, 240, 298);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 298);
                                drawProgressBar(r);
                            }

                            break;
                        }
                        case 2:
                        {
                            Graphics g = screenGraphics;

                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);
                            bgSprite.drawSequence(0, 120, 149, 0);
                            bgSprite.drawSequence(1, 120, 149, 0);
                            // Bit 3 of frameCounter flips the palette every 8 counts, which makes
                            // the prompt blink.
                            bigFont.setPalette((frameCounter & 8) == 0 ? 3 : 0);

                            bigFont.drawText(getStringAt(0, 5), 120, 223, 17);

                            // Region 14 is removed before it is added again, as this screen
                            // registers it on every paint.
                            removeEvent(14);
                            addEvent(0, 0, 240, 298, 14);
                            break;
                        }
                        case 3:
                        {
                            Graphics g = screenGraphics;
                            if (lastAction2 == -1)
                                lastAction2 = 0;
                            cursorX = -1;
                            cursorY = -1;

                            lastAction2 = 0;
                            // Rows are the items between the first entry and the last two: a menu
                            // of length 8 gives 5 rows, or 4 if one of its items carries bit
                            // 0x20000.
                            rowCount = menuLayout.length - 3;

                            for (int i = 1; i < menuLayout.length - 2; i++)
                            {
                                if ((menuLayout[i] & 0x20000) != 0)
                                    rowCount--;
                            }

                            // Set when the menu has no title bar item; three extra rows are reserved
                            boolean noTitle = false;

                            // Without a title item three more rows are reserved and the title y is
                            // set by hand below.
                            if ((menuLayout[0] & 0xffff) != 7)
                            {
                                noTitle = true;
                                rowCount += 3;
                            }

                            // Rows are 18 pixels high and the block is centred: 5 rows take 90
                            // pixels, so y4 = (298 - 90) >> 1 = 104.
                            rowHeightTotal = rowCount * 18;
                            int y4 = (298 - rowHeightTotal) >> 1;

                            int[] p = animNormalB;
                            if (!menuChanged)
                                p = animNormalA;


                            // Title y: 4 pixels into the block plus half a row.
                            if (noTitle)
                                p[1] = y4 + 4 + 9;

                            // Each row's y is the middle of its 18-pixel band; with a title, row i
                            // holds item i - 2, so item 0 lands at y4 + 2*18 + 10, which is 150
                            // when y4 is 104.
                            for (int i = 0; i < rowCount; i++)
                            {
                                int j = i;
                                if (noTitle)
                                    j -= 2;
                                if (j >= 0)
                                    p[3 + j * 3 + 1] = y4 + i * 18 + 1 + 18 / 2;
                            }

                            // The compact layout draws straight onto the canvas; the other one
                            // redraws into drawGraphics and copies tileImage.
                            if (menuChanged)
                            {
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                g.setClip(0, 0, 240, 298);
                                // lastAction2 was zeroed above, so this path is the one taken and
                                // the full menu is painted.
                                if (lastAction2 == 0)
                                {
                                    System.out.println("222222222222");
                                    paintScreen(g);
                                    drawMenuScreen(g, false);
                                    paintOverlay(g);
                                    drawMenuItems(g);
                                    drawSoftKeyBar(g);
                                }
                                else if (cursorX != 0)
                                {
                                    System.out.println("3333333333333");
                                    paintOverlay(g);
                                    drawItem(g, menuOriginY, true);
                                    cursorX = 0;
                                }
                            }
                            else
                            {
                                if (lastAction2 == 0)
                                {
                                    System.out.println("5555555555555");
                                    // SpriteSheet is pointed at the buffer while the menu is drawn
                                    // and back at the canvas before the copy.
                                    SpriteSheet.setGraphics(drawGraphics);
                                    clearBackground(true);
                                    drawMenuItems(drawGraphics);
                                    drawSoftKeyBar(drawGraphics);
                                    SpriteSheet.setGraphics(g);
                                    cursorX = 0;
                                }
                                else if (cursorX != 0)
                                {
                                    System.out.println("44444444444444");
                                    drawItem(drawGraphics, menuOriginY, false);
                                    cursorX = 0;
                                }
                                // Anchor 0x14 is TOP | LEFT, so the buffer covers the canvas from
                                // (0, 0).
                                g.drawImage(tileImage, 0, 0, 0x14);
                            }
                            {
                                {
                                    g.setClip(0, 0, 240, 298);
                                    SpriteSheet.setGraphics(g);
                                    // The selected item is drawn on the canvas after the copy so
                                    // it sits on top of the buffered menu.
                                    drawItem(g, menuOriginX, menuChanged);

                                    if (PromoMenu.hasEntries)
                                    {
                                        if (menuLayout == bgmIndices)
                                        {
                                            if (hasCursor)
                                            {
                                                // measureText leaves the width in
                                                // SpriteSheet.textWidth; subtracting half of it from
                                                // the item's centre x puts the marker at the left
                                                // end of the text.
                                                menuSprite.measureText(itemText(11));
                                                int x = menuValues[selectedEntry * 3] - (SpriteSheet.textWidth >> 1);
                                                int y1 = menuValues[selectedEntry * 3 + 1];

                                                // Drawn only when animFrame is a multiple of 5,
                                                // which makes the marker flicker.
                                                if (animFrame % 5 == 0)
                                                {
                                                    sprites[29].drawSequence(0, x, y1, 0);
                                                }
                                            }

                                        }
                                    }
                                }
                            }


                            // A one-pixel black frame (12, 124, 215, 49) with a white fill one
                            // pixel inside it, with the text centred at (120, 149) and wrapped to
                            // 211 pixels.
                            if (messageTimer2 > 0)
                            {
                                g.setClip(0, 0, 240, 298);
                                g.setColor(0);
                                g.drawRect(12, 124, 215, 49);
                                g.setColor(0xffffff);
                                g.fillRect(13, 125, 214, 48);

                                menuSprite.drawTextAt(getStringAt(0, messageTimer2), 120, 149, 3, 211, false);
                            }


                            break;
                        }
                        case 4:
                        {
                            Graphics g = screenGraphics;

                            // Three progress scales share this screen: 39 steps for the
                            // expectedLevel menu, 108 steps when blockInput is set, and otherwise
                            // steps 34 to 108 mapped onto 224 pixels (34 gives 0, 108 gives 224).
                            if (menuLayout == expectedLevel)
                            {
                                int r = (lastAction2 * 240 / 39);
                                drawProgressBar(r);
                            }
                            else if (blockInput)
                            {
                                int r = (lastAction2 * 240 / 108);
                                drawProgressBar(r);
                            }
                            else
                            {
                                int r = ((lastAction2 - 34) * 224 / 74);
                                drawProgressBar(r);
                            }

                            break;
                        }
                        case 5:
                            // These SpriteSheet fields are set to the whole screen, as modes 12
                            // and 13 do too, before their drawing calls.
                            SpriteSheet.lastX = 0;
                            SpriteSheet.lastY = 0;
                            SpriteSheet.tempX = 240;
                            SpriteSheet.tempY = 298;
                            screenGraphics.setClip(0, 0, 240, 298);
                            renderScene(screenGraphics);
                            break;
                        case 7:
                            PromoMenu.paint(screenGraphics);
                            break;
                        case 8:
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 298);
                            menuSprite.drawText(getStringAt(0, 58), 120, 99, 3);
                            // The prompt shows for 8 of every 16 counts of frameCounter.
                            if ((frameCounter % 16) < 8)
                            {
                                menuSprite.drawText(getStringAt(0, 5), 120, 198, 3);
                            }
                            messages.removeAllElements();
                            System.gc();
                            // One full-screen region with id 14 makes any touch on this screen
                            // count.
                            addEvent(0, 0, 240, 298, 14);
                            break;
                        case 9:
                            paintScroll(screenGraphics);
                            break;
                        case 10:
                        {
                            Graphics g = screenGraphics;
                            // Page text, arrows and soft keys are redrawn only when cursorX asks
                            // for it.
                            if (cursorX != 0)
                            {
                                clearBackground(false);
                                drawSoftKeys(drawGraphics, 46, 7);

                                menuSprite.setLineSpacing(2);
                                menuSprite.setPalette(3);

                                switch (itemCount2)
                                {
                                    case 0:
                                        // (2 * 2) << 1 gives a hint x of 8; only case 0 sets a
                                        // position here.
                                        hintX2 = (2 * 2) << 1;
                                        hintY2 = 49;
                                        break;
                                }

                                paintText(g);

                                // Both arrow regions are dropped first so an arrow that is no
                                // longer drawn can no longer be touched.
                                removeEvent(12);
                                removeEvent(13);

                                if (firstVisible > 0)
                                {
                                    drawArrow(drawGraphics, 120, 10, false, -7, 0xffffff, 0xff0000);
                                    // Region 12 is a 20 by 20 box from (110, 10), under the up
                                    // arrow at the top centre.
                                    addEvent(120 - 10, 10, 20, 20, 12);
                                }

                                if (firstVisible < menuPageCount - 1)
                                {
                                    drawArrow(drawGraphics, 120, 298 - 10, false, 7, 0xffffff, 0xff0000);
                                    // Region 13 is a 20 by 20 box from (110, 278), reaching the
                                    // bottom edge under the down arrow at y 288.
                                    addEvent(120 - 10, 298 - 10 - 10, 20, 20, 13);
                                }


                            }

                            // The buffer is copied to the canvas only on frames that redrew it,
                            // and cursorX is cleared so later frames skip both steps.
                            if (cursorX != 0)
                            {
                                cursorX = 0;
                                g.drawImage(tileImage, 0, 0, 0x14);

                                drawSoftKeys(drawGraphics, 46, 7);
                            }
                            break;
                        }
                        case 12:
                        {
                            Graphics g = screenGraphics;
                            SpriteSheet.lastX = 0;
                            SpriteSheet.lastY = 0;
                            SpriteSheet.tempX = 240;
                            SpriteSheet.tempY = 298;
                            g.setClip(0, 0, 240, 298);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 298);

                            drawDivider(141, 157);
                            // String 0 is drawn at the screen centre, between the divider bounds
                            // 141 and 157.
                            fontRenderer.drawText(getStringAt(0, 0), 240 / 2, 298 >> 1, 3);

                            break;
                        }
                        case 13:
                        {
                            Graphics g = screenGraphics;
                            g.setClip(0, 0, 240, 298);
                            // The map, legend and soft keys are drawn only while lastAction2 is 0
                            // or less; later frames draw just the blinking player marker over
                            // them.
                            if (lastAction2 <= 0)
                            {
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                screenGraphics.setClip(0, 0, 240, 298);

                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, 240, 298);

                                // 256*cellWidth >> 8 equals cellWidth, so the map is centred:
                                // cellWidth = 160 gives boardX = 40 and tiles 20 pixels wide.
                                boardX = (240 - ((256 * cellWidth) >> 8)) / 2;
                                boardY = 1;

                                Graphics p = screenGraphics;
                                int width = (cellWidth << 5) >> 8;
                                int height = (cellHeight << 5) >> 8;

                                // 8 x 5 map tiles taken from a sheet of 32 pixel cells
                                for (int side = 0; side < 8; side++)
                                {
                                    int px = side * width;
                                    for (int row = 0; row < 5; row++)
                                    {
                                        // Tile ids 0 to 31 index a sheet 8 tiles wide: id 10 is
                                        // read from (64, 32).
                                        int id = animMap[side + (row << 3)] & 0x1f;
                                        p.drawRegion(tileImage, (id % 8) << 5, (id / 8) << 5, width, height, 0,
                                                (boardX + px), (boardY + row * height), 20);
                                    }
                                }

                                drawMinimap();
                                paintSprites();


                                // Clip is the SpriteSheet rectangle cut to the screen: y from
                                // max(0, lastY), width min(240, tempX), bottom min(298, lastY +
                                // tempY).
                                int minY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                                int maxX = 240 > (0 + SpriteSheet.tempX) ? 0 + SpriteSheet.tempX : 240;
                                int maxY = 298 > (SpriteSheet.lastY + SpriteSheet.tempY) ? (SpriteSheet.lastY + SpriteSheet.tempY) : 298;

                                screenGraphics.setClip(0, minY, maxX, maxY - minY);

                                // Legend rows are 12 pixels apart from y 133, each label at x 40
                                // with TOP | LEFT anchoring and its icon at x 30 one pixel lower.
                                fontRenderer.drawText(getStringAt(0, 293), 40, 133, 4 | 16);
                                fontRenderer.drawText(getStringAt(0, 295), 40, 145, 4 | 16);
                                sprites[1].drawSequence(40, 30, 146, 0);


                                fontRenderer.drawText(getStringAt(0, 294), 40, 157, 4 | 16);
                                sprites[1].drawSequence(49, 30, 158, 0);


                                fontRenderer.drawText(getStringAt(0, 298), 40, 169, 4 | 16);
                                sprites[1].drawSequence(50, 30, 170, 0);

                                fontRenderer.drawText(getStringAt(0, 297), 40, 181, 4 | 16);
                                sprites[1].drawSequence(51, 30, 182, 0);


                                fontRenderer.drawText(getStringAt(0, 299), 40, 193, 4 | 16);
                                sprites[1].drawSequence(45, 30, 194, 0);

                                fontRenderer.drawText(getStringAt(0, 300), 40, 205, 4 | 16);
                                sprites[1].drawSequence(46, 30, 206, 0);


                                fontRenderer.drawText(getStringAt(0, 301), 40, 217, 4 | 16);
                                sprites[1].drawSequence(54, 30, 218, 0);


                                fontRenderer.drawText(getStringAt(0, 302), 40, 229, 4 | 16);
                                sprites[1].drawSequence(53, 30, 230, 0);


                                fontRenderer.drawText(getStringAt(0, 303), 40, 241, 4 | 16);
                                sprites[1].drawSequence(57, 30, 242, 0);


                                fontRenderer.drawText(getStringAt(0, 304), 40, 253, 4 | 16);
                                sprites[1].drawSequence(55, 30, 254, 0);

                                fontRenderer.drawText(getStringAt(0, 305), 40, 265, 4 | 16);
                                sprites[1].drawSequence(56, 30, 266, 0);

                                fontRenderer.drawText(getStringAt(0, 306), 40, 277, 4 | 16);
                                sprites[1].drawSequence(currentLevel3 == -1 ? 48 : 47, 30, 278, 0);


                                drawSoftKeys(g, 46, 7);
                            }

                            // Player position: whole map cell plus the offset inside it
                            int bx = ((player.posX >> 8) >> 8) / 22;
                            int xx = (player.posX >> 8) - ((bx * 22) << 8);
                            int cy = ((player.posY >> 8) >> 8) / 22;
                            int yy = (player.posY >> 8) - ((cy * 22) << 8);
                            // Cell index times cellWidth plus the offset scaled from 22 units to
                            // cellWidth; with cellWidth 20 the example gives boardX + 40 + 5 - 2.
                            int ax = boardX + bx * cellWidth + ((xx * cellWidth / 22) >> 8) - 2;
                            int ay = boardY + cy * cellHeight + ((yy * cellHeight / 22) >> 8) - 2;

                            // Frame 58 shows when lastAction2 % 10 is 6 to 9, frame 61 otherwise,
                            // making the marker blink.
                            int ff = (lastAction2 % 10) > 5 ? 58 : 61;
                            sprites[1].drawSequence(ff, ax, ay, 0);

                            // The same marker is repeated beside the legend's first row.
                            sprites[1].drawSequence(ff, 30, 134, 0);


                            break;
                        }
                        case 14:
                        {
                            Graphics g = screenGraphics;

                            System.out.println("BRIEFING SECTION PAINT");

                            g.setColor(0);
                            g.setClip(0, 0, 240, 298);
                            g.fillRect(0, 0, 240, 298);

                            fontRenderer.setPalette(3);
                            if (currentLevel3 >= 0)
                            {
                                // Levels 39 and above share the text for 39; below that the level
                                // number is used as it is.
                                int mlevel = currentLevel3;
                                if (mlevel >= 39)
                                    mlevel = 39;
                                else if (mlevel >= 38)
                                    mlevel = 38;

                                String leveltxt = getStringAt(0, 311 + mlevel);

                                fontRenderer.setPalette(3);
                                short[] r = fontRenderer.wrapText(leveltxt, 210, 298);
                                // Level text is wrapped to 210 pixels and hangs from y 5, anchored
                                // TOP | HCENTER.
                                fontRenderer.drawWrappedText(leveltxt, r, 120, 5, 0, -1, 1 | 16);


                            }
                            removeEvent(14);
                            // Touches count only above scrollOffset2 - 2.
                            addEvent(0, 0, 240, briefScroll - 2, 14);
                            String text = briefingTitle;


                            fontRenderer.setPalette(0);

                            short[] lines = fontRenderer.wrapText(text, 210, 298);
                            moveLimit = lines[0];

                            // Shows 15 lines starting at moveTimer * 15, so moveTimer is the page
                            // number.
                            fontRenderer.drawWrappedText(text, lines, 120, 149, moveTimer * 15, 15, 3);


                            // More pages follow while moveTimer is below (moveLimit - 1) / 15:
                            // with 40 lines the pages are 0 to 2, so pages 0 and 1 show the
                            // overlay and page 2 the soft keys.
                            if (moveTimer < (moveLimit - 1) / 15)
                            {
                                drawOverlay(g, 46, 72, 7);
                                break;
                            }


                            drawSoftKeys(g, 46, 7);

                            break;
                        }
                        case 15:
                        {
                            Graphics g = screenGraphics;
                            // The panel is built in drawGraphics and then copied to the canvas.
                            if (!needsLoad)
                            {
                                SpriteSheet.setGraphics(drawGraphics);
                                Graphics p = drawGraphics;
                                SpriteSheet.lastX = 0;
                                SpriteSheet.lastY = 0;
                                SpriteSheet.tempX = 240;
                                SpriteSheet.tempY = 298;
                                p.setClip(0, 0, 240, 298);
                                if ((dirtyFlags & 0xffff) == 0xffff)
                                {
                                    // Only the low 24 bits are used as the colour, so this fills
                                    // black.
                                    p.setColor(0xff000000);
                                    p.fillRect(0, 0, 240, 298);
                                    if (endTimer != -1)
                                        menuSprite.drawText(getStringAt(0, endTimer),
                                                240 / 2, 4, 1 | 16);

                                    // Anchor 36 is LEFT | BOTTOM, so the cost line sits on the
                                    // bottom edge at x 10.
                                    menuSprite.drawText(getStringAt(0, 146) + formatPrice(costTable[difficulty] + bonusAmount), 10, 296, 36);

                                    if (exitCode == (1))
                                        drawSoftKeys(p, 46, 7);

                                }

                                if ((dirtyFlags & 1) != 0)
                                {
                                    sprites[5].drawSequence(30, 20 / 4, 5 * 3, 0);
                                }
                                if ((dirtyFlags & (1 << 1)) != 0)
                                {
                                    int i = 0;
                                    // Highest bound reached wins: 60 percent gives i = 2 and
                                    // string 359.
                                    if (viewHeight2 >= 100)
                                        i = 4;
                                    else if (viewHeight2 >= 75)
                                        i = 3;
                                    else if (viewHeight2 >= 50)
                                        i = 2;
                                    else if (viewHeight2 >= 35)
                                        i = 1;
                                    menuSprite.drawText(concatStrings(getStringAt(0, 356), getStringAt(0, 357 + i)), 69, 26, 20);
                                    menuSprite.drawText("" + viewHeight2 + "%", 50 - 20, 75, 1 | 16);
                                }
                                if ((dirtyFlags & (1 << 2)) != 0)
                                {
                                    drawSequenceSlots();
                                    // The row is centred with 19-pixel icons and 2-pixel gaps: 5
                                    // icons take 95 + 8 = 103 pixels, so offx = (240 - 103) >> 1 =
                                    // 68 and icon centres are offx + i*21 + 9.
                                    int offx = (240 - ((itemCount) * 19 + ((2) * (itemCount - 1)))) >> 1;
                                    for (int i = 0; i < itemCount; i++)
                                    {
                                        int idx = 0;
                                        int trt = -2;
                                        // Current icon gets trt -1, earlier ones their keyBuffer
                                        // value with style 1, later ones trt -2 with style 0.
                                        if (i == selectedIndex)
                                        {
                                            idx = 0;
                                            trt = -1;
                                        }
                                        else if (i < selectedIndex)
                                        {
                                            idx = 1;
                                            trt = keyBuffer[i];
                                        }
                                        drawSymbol(p, offx + i * 21 + 9, 55, trt, idx, false);
                                    }
                                }
                                if ((dirtyFlags & (1 << 3)) != 0 || flashTicks >= 0)
                                {
                                    int f = flags;
                                    // The centre icon is shown unlit once the run has gone past
                                    // 300 or while pendingText is shown.
                                    if ((exitCode == 3 && startTime2 > 300 || pendingText != ""))
                                        f = 0;
                                    int soft = 0;
                                    // soft stays 0 unless a flash is running; bit 0 matches none
                                    // of the bits 2, 4, 6 or 8, so no direction icon lights.
                                    if (flashTicks > 0)
                                    {
                                        soft = buttonBits;
                                        flashTicks--;
                                    }
                                    // Direction icons form a cross around (120, 140): 4 left, 6
                                    // right, 2 up, 8 down, each drawn in style 2 when its bit
                                    // matches soft.
                                    drawSymbol(p, 85, 140, 4, ((1 << soft) & (1 << 4)) != 0 ? 2 : 1, true);
                                    drawSymbol(p, 155, 140, 6, ((1 << soft) & (1 << 6)) != 0 ? 2 : 1, true);
                                    drawSymbol(p, 120, 105, 2, ((1 << soft) & (1 << 2)) != 0 ? 2 : 1, true);
                                    drawSymbol(p, 120, 175, 8, ((1 << soft) & (1 << 8)) != 0 ? 2 : 1, true);

                                    drawSymbol(p, 120, 230 + 5, 0, ((f & (1 << 0)) != 0) ? 2 : 1, true);
                                    drawCenteredText(p, 120, 230 + 5 - 4, getStringAt(0, 355));
                                    drawCenteredText(p, 120, 230 + 11 + 1, formatPrice(100 * byteE[difficultyIndex]));
                                }
                                if (pendingText != "")
                                {
                                    p.setColor(0);
                                    p.fillRect(0, 272, 240, 26);
                                    p.setColor(16711680);
                                    p.fillRect(0, 274, 240, 1);
                                    drawOverlay(p, 14 / 2, 144 / 2, 146 / 2);
                                    removeEvent(14);
                                    addEvent(0, 0, 240, 298 - 14, 14);
                                }
                                // Flags are cleared after drawing, so later frames redraw only
                                // parts flagged since.
                                dirtyFlags = 0;
                                SpriteSheet.restoreGraphics();

                                // exitCode 0 starts the panel: everything is flagged for the next
                                // frame, the counters are reset and the state moves to 3.
                                if (exitCode == (0))
                                {
                                    dirtyFlags |= (1 << (0));
                                    sprites[5].setPalette(0);
                                    dirtyFlags |= 0xffff;
                                    startTime2 = 0;
                                    lastSelectionId = -1;
                                    exitCode = 3;
                                }
                                if (exitCode == 3)
                                {
                                    SpriteSheet.setGraphics(drawGraphics);
                                    // In state 3 the sequence bar is drawn into the buffer on
                                    // every frame, whatever the flags say.
                                    drawSequence(drawGraphics);
                                    SpriteSheet.restoreGraphics();
                                }
                                g.setClip(0, 0, 240, 298);
                                // Anchor 0 is treated as TOP | LEFT, so the buffer covers the
                                // canvas.
                                g.drawImage(tileImage, 0, 0, 0);

                                boolean wasInput = false;

                                if (pendingText != "")
                                    wasInput = true;
                                stage++;
                                // When renderFrame returns false the bottom text is dropped; if
                                // text was shown before, the whole panel is flagged so its bar is
                                // cleared next frame.
                                boolean running = renderFrame();
                                if (!running)
                                {
                                    pendingText = "";
                                }
                                if (wasInput && pendingText == "")
                                {
                                    dirtyFlags |= 0xffff;
                                }

                            }
                            break;
                        }
                        case 16:
                        {
                            Graphics g = screenGraphics;
                            {
                                // drawScreen draws with dialogFont; font is then set back to
                                // fontBase, which the rest of this branch and other screens use.
                                menuSprite = fontBase;
                                SpriteSheet.setGraphics(drawGraphics);
                                drawScreen(drawGraphics);

                                SpriteSheet.restoreGraphics();
                                menuSprite = fontBase;
                                g.setClip(0, 0, 240, 298);
                                g.drawImage(tileImage, 0, 0, 0);
                                // Blinking corner brackets around the selected cell
                                if (lastAction2 % 10 < 5)
                                {
                                    g.setColor(-51712);
                                    // The cell box runs from xx to xx + 14 and each corner gets an
                                    // L of two 5-pixel strokes.
                                    int xx = 15 + cursorCol * 15 - 1;
                                    int yy = 30 + cursorRow * 15 - 1;

                                    g.drawLine(xx, yy, xx + 4, yy);
                                    g.drawLine(xx, yy, xx, yy + 4);

                                    g.drawLine(xx, yy + 8 + 1, xx, yy + 13 + 1);
                                    g.drawLine(xx, yy + 13 + 1, xx + 4, yy + 13 + 1);

                                    g.drawLine(xx + 8 + 1, yy, xx + 13 + 1, yy);
                                    g.drawLine(xx + 13 + 1, yy, xx + 13 + 1, yy + 4);

                                    g.drawLine(xx + 8 + 1, yy + 13 + 1, xx + 13 + 1, yy + 13 + 1);
                                    g.drawLine(xx + 13 + 1, yy + 8 + 1, xx + 13 + 1, yy + 13 + 1);
                                }

                                // Page box: "label n/total" is 1-based, so levelIndex 0 of 3 pages
                                // shows "1/3".
                                if (exitCode == (2))
                                {
                                    g.setColor(-2613);
                                    g.fillRect(15, 119, 210, 60);
                                    g.setColor(0);
                                    g.drawRect(15, 119, 210, 60);
                                    String text3;
                                    if (multiPage)
                                        text3 = (getStringAt(2, 68)) + (" ") + (levelIndex + 1) + "/" + levelIndexes.length;
                                    else
                                        text3 = getStringAt(2, 67);
                                    short[] r = menuSprite.wrapText(text3, 200, 298);

                                    menuSprite.drawWrappedText(text3, r, 240 / 2, 298 >> 1, 0, 10, 3);
                                }
                                if (exitCode == (5))
                                {
                                    g.setColor(-2613);
                                    g.fillRect(15, 119, 210, 60);
                                    g.setColor(0);
                                    g.drawRect(15, 119, 210, 60);

                                    // Four lines of levelName from line messageTimer3, centred in
                                    // the box.
                                    menuSprite.drawWrappedText(levelName, chargeLimits2, 240 / 2, 298 >> 1, messageTimer3, 4, 3);
                                    drawSoftKeys(g, 7, 48);
                                }
                                else if (exitCode == ((1)))
                                {
                                    drawSoftKeys(g, 46, 7);
                                }
                                else if (exitCode == ((2)))
                                {
                                    // The last page gets its own right soft key.
                                    if (levelIndex == levelIndexes.length - (1))
                                    {
                                        drawSoftKeys(g, 7, 9);
                                    }
                                    else
                                    {
                                        drawSoftKeys(g, 7, 48);

                                    }
                                }


                            }
                            break;
                        }

                        case 17:
                        {
                            Graphics g = screenGraphics;
                            // Text is redrawn into the buffer only when flagged, while the copy
                            // below runs on every frame.
                            if (dirtyFlags != 0)
                            {
                                SpriteSheet.setGraphics(drawGraphics);
                                drawGraphics.setClip(0, 0, 240, 298);
                                drawGraphics.setColor(0);
                                drawGraphics.fillRect(0, 0, 240, 298);

                                {
                                    int id = animPhase;
                                    if (overrideTicks > 0)
                                        id = animLimit;
                                    {
                                        String text = getStringAt(0, id);

                                        // Wrapped to 232 pixels and shown in 15-line pages, with
                                        // moveLimit taking the line count as in mode 14.
                                        short[] r = activeFont.wrapText(text, 232, 298);
                                        moveLimit = r[0];
                                        activeFont.drawWrappedText(text, r, (240 / 2), (298 >> 1), moveTimer * 15, 15, 3);
                                    }
                                }


                                drawSoftKeys(drawGraphics, 7, 48);

                                dirtyFlags = 0;
                                SpriteSheet.restoreGraphics();
                            }
                            g.setClip(0, 0, 240, 298);
                            g.drawImage(tileImage, 0, 0, 0);
                            break;
                        }
                        case 18:
                            drawSummary(screenGraphics);
                            break;
                        default:
                            break show;
                    }
                }
                catch (Exception e)
                {

                }
                queueSize = 0;
                // Garbage collection is asked for when free heap is under 250 KB, i.e. fewer than
                // 256000 bytes.
                long freeKb = Runtime.getRuntime().freeMemory() / 1024;
                if (freeKb < 250)
                {
                    System.gc();
                }
                screenGraphics = null;
                return;
            }
        }


    }


    // ---- members from GameEngine.4.java ----
/*
 * A full-screen MIDP canvas that owns the game's state in static fields, runs its own thread, and
 * loads data in numbered stages before opening the first menu. runLoadStep does one stage per
 * call, chosen by lastAction2, and drawProgressBar shows how far loading has got. Each stage
 * follows the same pattern: loadResource opens an archive, takeChunk and its siblings pull pieces
 * out by index, and unloadResource closes it. The pieces are then kept in static tables shared
 * with Actor and SpriteSheet. drawCommands interprets integer layout lists for menus, reading from
 * those tables and registering touch areas through addEvent and removeEvent. hideNotify and
 * showNotify reset input and sound when the canvas loses or regains the screen.
 */
/**
 * The constructor makes this canvas the current displayable and starts a thread whose target is
 * this same object, so painting and the loop share the static state below with no locking.
 */
    /**
     * Vibrates for a fixed 200 ms only when hints are enabled, and never in screen mode 5 once
     * gameOver2 or bossFlag is set. The argument has no effect on the duration. Any exception from
     * the display is swallowed, so a device that cannot vibrate does not interrupt the caller.
     */
    private static void vibrate2(int unused) {
        if (hintsEnabled) {
            if (screenMode == 5 && (gameOver2 || bossFlag)) {
                return;
            }
            try {
                Display.getDisplay(GloftAMGA.instance).vibrate(200);
            } catch (Exception _ex) {
                return;
            }
        }
    }

    GameEngine() {
        Display.getDisplay(GloftAMGA.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Called by the platform when the canvas is hidden. The playing sound must be checked with
     * isPlaying(1) and remembered before stopPlayer(255) runs, because after the stop there is
     * nothing left to query. For example, if sound 0 was playing, failedSound and pendingScreen
     * both become 0.
     */
    public final void hideNotify() {
        clearKeyState();
        dirty2 = true;
        ready = true;
        if (isPlaying(1)) {
            failedSound = currentSound;
            if (failedSound == 0) {
                pendingScreen = failedSound;
            }
        }
        stopPlayer(255);
    }

    /**
     * Called when the canvas is shown again. dirtyFlags becomes -1, which sets every bit. The
     * cursor moves to (-1,-1), outside the 240-wide screen. lastAction2 is kept in screen modes 1
     * and 4, so a load in progress resumes at its current stage; in every other mode it is reset
     * to -1.
     */
    public final void showNotify() {
        dirty2 = false;
        if (screenMode != 1 && screenMode != 4) {
            lastAction2 = -1;
        }
        cursorX = -1;
        cursorY = -1;
        dirtyFlags = -1;
        clearKeyState();
        frameCounter2 = 0;
    }

    /**
     * Draws a string from table 0 at (127, 296) with anchor 33, which is HCENTER|BOTTOM, so the
     * text sits centred just above the bottom edge. It then hands the soft-key drawing to
     * drawSoftKeys with the same graphics and offsets.
     */
    private static void drawOverlay(Graphics graphics, int xOffset, int labelIndex, int x) {

        menuSprite.setPalette(0);
        menuSprite.drawText(getStringAt(0, labelIndex), 127, 296, 33);
        drawSoftKeys(graphics, xOffset, x);
    }

    /**
     * Queues sound 16, sets lastRound to 14, and asks for a vibration, which vibrate2 may
     * still skip.
     */
    static void beginStage() {
        queueSound(16);
        lastRound = 14;
        vibrate2(200);
    }

    /**
     * lastRound -1 stands apart from beginStage's 14.
     */
    private static void resetCounters() {
        scrollX = 0;
        scrollY = 0;
        lastRound = -1;
    }

    /**
     * Performs a single loading stage, chosen by lastAction2, and expects the caller to advance
     * lastAction2 between calls. Stages 0 to 6 load data; stage 7 matches no case. Every call ends
     * with System.gc so the next stage starts with as much free heap as possible.
     */
    private static void runLoadStep() {
        switch (lastAction2) {
            case 0:
                hitCount2 = -1;
                // getAppProperty returns null when the descriptor has no such key, so
                // versionString can be null after this line.
                versionString = ((MIDlet) GloftAMGA.instance).getAppProperty(midletVersionKey);
                fontRenderer = null;
                System.gc();
                if (scratch == null) {
                    loadResource("/a");
                    byte[] data;
                    // Reads four bytes per int, so a 40-byte chunk gives 10 ints.
                    scratch = readInts(data = takeChunk(0), 0, data.length / 4);
                    unloadResource();
                    // The generator is seeded from the clock once, in the same guarded block, so
                    // later passes through stage 0 keep the same sequence.
                    random = new Random(System.currentTimeMillis());
                    System.gc();
                }
                // When active is set, the background image is built and then cleared to black over
                // the full 240x298 area before any loading graphics are drawn on it.
                drawState = 1;
                buildBackground();
                if (active) {
                    drawGraphics.setColor(0);
                    drawGraphics.setClip(0, 0, 240, 298);
                    drawGraphics.fillRect(0, 0, 240, 298);

                }
                break;
            case 1:
                // Actor.dirDeltaX serves as the marker for the whole "/e" archive. Every table
                // below is assigned in the same block, so one null check covers them all. The
                // index order must match the archive's layout.
                if (Sprite.dirVectors == null) {
                    loadResource("/e");
                    byte[][] bytes = takeByteArrays(0);
                    short[][] shorts = takeShortArrays(1);
                    int[][] ints = takeIntArrays(2);
                    unloadResource();
                    Sprite.dirVectors = shorts[0];
                    Sprite.altDirVectors = shorts[1];
                    projectileSpeed = shorts[2];
                    tileB = shorts[3];
                    tileC = shorts[4];
                    tileD = shorts[5];
                    sprites1 = shorts[6];
                    chargeLimits = shorts[7];
                    sprites3 = shorts[8];
                    sprites4 = shorts[9];
                    frameData = shorts[10];
                    tileSet = shorts[11];
                    priceTable = shorts[12];
                    levelFlags2 = shorts[13];
                    baseValues = shorts[14];
                    animDelays = ints[0];
                    levelThresholds = ints[1];
                    colorTable = ints[2];
                    clipStack = ints[3];
                    byteA = bytes[0];
                    byteB = bytes[1];
                    dataB = bytes[2];
                    chargeRates = bytes[3];
                    // Sized to 31 entries, the same as the sprites array.
                    revealed = new boolean[31];
                    Sprite.turnOffsets = bytes[4];
                    dataA = bytes[5];
                    byteD = bytes[6];
                    byteC = bytes[7];
                    byteE = bytes[8];
                    byteF = bytes[9];
                    byteG = bytes[10];
                    byteH = bytes[11];
                    byteI = bytes[12];
                    byteJ = bytes[13];
                    // Runs only after every table above has been assigned.
                    initActorPool();
                    System.gc();
                }
                // Unlike the tables above, the string table is rebuilt from chunk 39 of "/o" every
                // time stage 1 runs.
                loadResource("/o");
                buildStringTable(0, takeChunk(39), null);
                unloadResource();
                break;
            case 2:
                loadMenuAssets();
                break;
            case 3:
                // hudReady makes PromoMenu.loadConfig run once per session, even if this stage is
                // reached again.
                if (!hudReady) {
                    PromoMenu.loadConfig();
                    hudReady = true;
                }
                break;
            case 4:
                // Sprite 29 is loaded only when PromoMenu has entries and hasCursor is set. Its frame
                // is built right away, and releaseCache is then called on the sheet.
                if (PromoMenu.hasEntries && hasCursor) {
                    loadResource("/b");
                    sprites[29] = new SpriteSheet();
                    sprites[29].loadData(takeChunk(0), 0);
                    sprites[29].buildFrame(0, 0, -1, -1);
                    sprites[29].releaseCache();
                    unloadResource();
                }
                // bgSprite is loaded at most once. The unloadResource after this block runs
                // whether or not either branch opened an archive.
                if (bgSprite == null) {
                    loadResource("/t");
                    byte[] data = takeChunk(0);
                    (bgSprite = new SpriteSheet()).loadData(data, 0);
                    bgSprite.buildFrame(0, 0, -1, -1);
                    bgSprite.releaseCache();
                }
                unloadResource();
                break;
            case 5:
                // Loads the background sheet here if stage 4 did not, but without building a
                // frame.
                if (bgSprite == null) {
                    loadResource("/t");
                    byte[] data;
                    (bgSprite = new SpriteSheet()).loadData(data = takeChunk(0), 0);
                    unloadResource();
                }
                break;
            case 6:
                // Loads sound slots 0 to 24 in order. unloadResource follows the loop once rather
                // than after each sound.
                for (int i = 0; i < 25; i++) {
                    loadSound(i);
                }
                unloadResource();
                break;
        }
        System.gc();
        // Stages 0 to 7 return here. Only a value above 7, for example 8, goes on to choose the
        // first screen.
        if (lastAction2 <= 7) {
            return;
        }
        // When active, a false result from syncSaveData(false) sets hasCursor, and the menu built
        // from keyCodesLeft and buyLayout opens in mode 3 with frame reset to 0. Otherwise
        // syncSaveData(true) runs. Then, if inMenu is set, the state is pushed and the game starts
        // straight after the bgmIndices menu is set up.
        if (active) {
            if (!syncSaveData(false)) {
                hasCursor = true;
            }
            frame = 0;
            setMode(3);
            setMenu(keyCodesLeft, 2, buyLayout);
        } else {
            syncSaveData(true);
            if (inMenu) {
                setMode(3);
                setMenu(bgmIndices, 1, animNormalA);
                pushState();
                initGame();
            } else {
                setMode(3);
                setMenu(bgmIndices, 1, animNormalA);
            }
        }
    }

    /**
     * Paints one loading frame. tileImage is drawn first at the origin with anchor 20, which is
     * TOP|LEFT. In screen mode 1, or while the current menu is expectedLevel, a centred label and
     * an 8-pixel bar are drawn at y=285. Otherwise the bar is shown by clipping sprite 30.
     */
    private static void drawProgressBar(int width) {
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.drawImage(tileImage, 0, 0, 20);
        if (screenMode == 1 || menuLayout == expectedLevel) {

            // bigFont is preferred, and font is the fallback. If neither is loaded, only the bar
            // is drawn.
            if (bigFont != null) {
                bigFont.setPalette(0);
                bigFont.drawText(getStringAt(0, 0), 120, 273, 17);
            } else if (menuSprite != null) {
                menuSprite.setPalette(0);
                menuSprite.drawText(getStringAt(0, 0), 120, 273, 17);
            }
            screenGraphics.setColor(0);
            // The black strip always spans the full 240 pixels, and the red fill covers width
            // pixels over it. A width of 120 therefore fills half the bar.
            screenGraphics.fillRect(0, 285, 240, 8);
            screenGraphics.setColor(0xff0000);
            screenGraphics.fillRect(0, 285, width, 8);
            return;
        } else {
            if (sprites[30] != null) {
                // The clip starts at x=-1 and is width pixels wide, so only the left part of
                // sprite 30's sequence appears, and more of it shows as width grows.
                screenGraphics.setClip(-1, 0, width, 298);
                sprites[30].drawSequence(0, 120, 149, 0);
            }

        }

    }

    // Runs a layout command list: each opcode is followed by its operands.
    private static void drawCommands(Graphics graphics, int[] commands) {

        int index = 0;
        // Operand counts, including the opcode word: 7 takes 2, 0 and 1 take 6, 6 takes 5, 2 and 3
        // take 7, 4 and 10 take 5, 8 takes 3, 9 takes 7, 5 takes 2, and any other value takes 1. A
        // list whose operands are cut short reads past the end of the array.
        while (index < commands.length) {
            // Opcode 7 draws nothing; it skips itself and one operand.
            if (commands[index] == 7) {
                index += 2;
            } else if (commands[index] == 0) {
                graphics.setColor(commands[index + 1]);
                graphics.fillRect(commands[index + 2], commands[index + 3], commands[index + 4], commands[index + 5]);
                index += 6;
            } else if (commands[index] == 1) {
                graphics.setColor(commands[index + 1]);
                graphics.drawRect(commands[index + 2], commands[index + 3], commands[index + 4], commands[index + 5]);
                index += 6;
            } else if (commands[index] == 6) {
                // Vertical gradient from startColor to endColor, one line per step
                int startColor = commands[index + 1];
                int endColor = commands[index + 2];
                // Operand 3 is the first y, and operand 4 is both the number of lines and the
                // divisor. With a step count of 0 the loop never runs, so no division by zero
                // happens.
                int steps = commands[index + 4];


                for (int step = 0; step < steps; step++) {

                    int rgb = 0;

                    for (int channel = 0; channel < 3; channel++) {
                        int value;
                        // Each channel is masked in place, weighted by the remaining and elapsed
                        // steps, divided by steps and shifted back down. Example: start 0x0000FF,
                        // end 0x000000, 4 steps, step 1 gives blue = (255*3 + 0*1)/4 = 191.
                        if ((value = (int) (((long) (startColor & 0xff << (channel << 3)) * (steps - step) + (long) (endColor & 0xff << (channel << 3)) * step) / steps >> (channel << 3))) > 255) {
                            value = 255;
                        }

                        rgb += (value & 0xff) << (channel << 3);
                    }

                    graphics.setColor(rgb);
                    graphics.drawLine(0, commands[index + 3] + step, 240, commands[index + 3] + step);
                }

                index += 5;
            } else if (commands[index] == 2 || commands[index] == 3) {
                int color;
                // A colour of -1 in the list means the shared defaultColor.
                if ((color = commands[index + 2]) == -1) {
                    color = defaultColor;
                }

                fontRenderer.setPalette(color);
                Object unused = null;
                String label;

                // Opcode 2 prints a table-0 string by id. Opcode 3 computes its text from a kind
                // code in the switch below.
                if (commands[index] == 2) {
                    label = getStringAt(0, commands[index + 1]);
                } else {
                    int kind;

                    switch (kind = commands[index + 1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Kinds 0 to 5 read the even entries of priceTable and multiply by
                            // 100. For example, kind 2 reads priceTable[4].
                            label = formatPrice(priceTable[kind << 1] * 100);
                            break;

                        case 6:
                            // The string id depends on the current menu: actionTableA uses
                            // 189+focusIndex, screenLevels uses cueB+2, and any other menu uses
                            // 174+focusIndex. For example, focusIndex 1 on another menu gives 175.
                            label = menuLayout == actionTableA ? getStringAt(0, 190 + (menuOriginX - 1)) : menuLayout == screenLevels ? getStringAt(0, 228 + cueB - 226) : getStringAt(0, 175 + (menuOriginX - 1));
                            break;

                        case 7:
                            label = formatPrice(costTable[difficulty] + bonusAmount);
                            break;

                        case 8:
                            label = formatPrice(tileMap[14]);
                            break;

                        case 9:
                            label = (new StringBuffer()).append("").append(health).toString();
                            break;

                        case 10:
                            int padding = 0;

                            if (menuLayout == screenLevels) {
                                padding = cueC;

                            } else {
                                // The minus is applied before the shift, so focusIndex 3 reads
                                // priceTable[4].
                                padding = priceTable[menuOriginX - 1 << 1] * 100;

                            }

                            label = (new StringBuffer()).append(getStringAt(0, 183)).append(formatPrice(padding)).append(" ?").toString();
                            break;

                        case 11:
                            // Kinds 11 and 12 form a pair. buying wraps 11 in "> <" markers, and
                            // otherwise 12 gets them, so exactly one of the two always looks
                            // selected.
                            label = menuLocked ? (new StringBuffer()).append("> ").append(getStringAt(0, 18)).append(" <").toString() : getStringAt(0, 18);
                            break;

                        case 12:
                            label = menuLocked ? getStringAt(0, 19) : (new StringBuffer()).append("> ").append(getStringAt(0, 19)).append(" <").toString();
                            break;

                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            // currentRow is read in pairs. Kinds 13 to 19 format the even entry of
                            // pair kind-13 as a price, so kind 15 reads currentRow[4]. Kinds 20 to
                            // 26 print the odd entry as a number, so kind 22 reads currentRow[5].
                            label = formatPrice(tileMap[kind - 13 << 1]);
                            break;

                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            label = (new StringBuffer()).append("").append(tileMap[(kind - 20 << 1) + 1]).toString();
                            break;

                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            label = (new StringBuffer()).append("").append(spriteCodes[(kind - 27 << 1) + 1]).toString();
                            break;

                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                            // The even entry of scaledRow is formatted only when its paired odd
                            // entry is positive; otherwise "--" is shown.
                            label = spriteCodes[(kind - 34 << 1) + 1] > 0 ? formatPrice(spriteCodes[kind - 34 << 1]) : "--";
                            break;

                        case 41:
                            label = formatPrice(cueC);
                            break;

                        default:
                            label = null;
                            break;
                    }
                }

                String text = label;

                // A null label draws nothing and registers no touch area, but the index still
                // moves on by 7.
                if (label != null) {
                    // Kinds 11 and 12 are drawn in palette 2, and palette 0 is restored
                    // afterwards. Each also clears touch slots 0 to 9 and its own slot before
                    // registering itself again, so redrawing every frame never adds the same area
                    // twice.
                    if (commands[index + 1] == 11 || commands[index + 1] == 12) {

                        System.out.println("Buy menu )))))))))");
                        fontRenderer.setPalette(2);

                        System.out.println((new StringBuffer()).append(commands[index + 3]).append("   ").append(commands[index + 4]).append("   ").append(commands[index + 5]).append("    ").append(commands[index + 6]).toString());
                        fontRenderer.drawTextAt(text, commands[index + 3], commands[index + 4], commands[index + 6], commands[index + 5], false);

                        if (commands[index + 1] == 11) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(27);
                            // Event 27 gets a 20x14 box that starts 10 pixels left of and 7 pixels
                            // above the text point. Event 28's box starts at the text's y without
                            // the 7-pixel lift.
                            addEvent(commands[index + 3] - 10, commands[index + 4] - 7, 20, 14, 27);
                        }

                        if (commands[index + 1] == 12) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(28);
                            addEvent(commands[index + 3] - 10, commands[index + 4], 20, 14, 28);
                        }

                        fontRenderer.setPalette(0);
                    } else {
                        // String ids 64 and 66 register 12x12 boxes centred on the text point, as
                        // events 27 and 28. Only opcode 2 reaches this, because opcode 3 returns a
                        // null label for those codes.
                        if (commands[index + 1] == 64) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(27);
                            addEvent(commands[index + 3] - 6, commands[index + 4] - 6, 12, 12, 27);

                        }
                        if (commands[index + 1] == 66) {
                            for (int slot = 0; slot <= 9; slot++) {
                                removeEvent(slot);
                            }
                            removeEvent(28);
                            addEvent(commands[index + 3] - 6, commands[index + 4] - 6, 12, 12, 28);
                        }
                        fontRenderer.drawTextAt(text, commands[index + 3], commands[index + 4], commands[index + 6], commands[index + 5], false);

                    }
                }

                index += 7;
            } else {
                if (commands[index] == 4 || commands[index] == 10) {
                    int spriteIndex = commands[index + 1];
                    int param = commands[index + 2];

                    // For opcode 10, a frame of 0 means the current bonusAmount2.
                    if (commands[index] == 10 && param == 0) {
                        param = bonusAmount2;
                    }

                    // A negative sprite index selects by difficulty2: for example, difficulty2 2
                    // uses frameData[6].
                    if (spriteIndex < 0) {
                        spriteIndex = frameData[difficulty2 * 3];
                    }

                    // A slot that has not been loaded is skipped, but its five words are still
                    // consumed.
                    if (sprites[spriteIndex] != null) {
                        if (spriteIndex == 30) {
                            sprites[spriteIndex].setPalette(0);
                        }

                        sprites[spriteIndex].drawElement(param, 0, commands[index + 3], commands[index + 4], 0);

                        if (difficulty2 == 0 && commands[index + 1] < 0) {
                            sprites[spriteIndex].setPalette(0);
                        }
                    }

                    index += 5;
                } else if (commands[index] == 8) {
                    // Draws with the shared defaultAlpha rather than a value from the list.
                    drawSlotRow(commands[index + 1], commands[index + 2], defaultAlpha, false);
                    index += 3;
                } else if (commands[index] == 9) {
                    int color;
                    if ((color = commands[index + 2]) == -1) {
                        color = defaultColor;
                    }

                    fontRenderer.setPalette(color);
                    drawWeapon(commands[index + 3], commands[index + 4], commands[index + 5], commands[index + 6], commands[index + 1], false);
                    index += 7;
                } else if (commands[index] == 5) {
                    // Two rows of black and white checker squares
                    for (int row = 0; row < 2; row++) {
                        // Each row has 30 squares of 8 pixels across the 240-pixel width. The
                        // first row starts white and the second, 8 pixels lower, starts black, so
                        // the colours alternate in both directions.
                        int parity = row == 0 ? 1 : 0;

                        for (int col = 0; col < 240; col += 8) {
                            graphics.setColor(parity != 0 ? 0xffffff : 0);
                            graphics.fillRect(col, commands[index + 1] + (row << 3), 8, 8);
                            parity = parity == 0 ? 1 : 0;
                        }
                    }

                    index += 2;
                } else {
                    // An unknown opcode advances by a single word.
                    index++;
                }
            }
        }
    }


    /**
     * Opens "/c" once and takes chunk 6 as the shared character map, chunk 0 as bigFont and chunk
     * 5 as fontBase. Each is taken only if not already set, so calling this again reloads nothing
     * but still opens and closes the archive. bigFont gets a line spacing of 4 and also becomes
     * currentPanel2.
     */
    private static void loadMenuAssets() {
        loadResource("/c");
        if (SpriteSheet.charMap == null) {
            SpriteSheet.charMap = takeChunk(6);
        }
        if (bigFont == null) {
            byte[] data = takeChunk(0);
            (bigFont = new SpriteSheet()).loadData(data, 0);
            System.gc();
            bigFont.setLineSpacing(4);
            currentPanel = bigFont;
        }
        if (fontBase == null) {
            byte[] data = takeChunk(5);
            (fontBase = new SpriteSheet()).loadData(data, 0);
        }
        unloadResource();
    }


  // The level loader and resetToTitle, moved from version C (GameCanvas.4.java updateState,
  // GameCanvas.5.java resetState2).
  /*
   * Releases and loads level data in numbered steps, one step per runLoadStep2 call, with
   * lastAction2 choosing the step (the run loop advances it once per frame in mode 4). Steps 0 to
   * 33 drop images, pools and tables, and steps 2 to 32 each clear one sprite slot. Steps 34 to 39
   * prepare the screen, level header, layer, map and tile bitmaps and event data, and steps 40 to
   * 70 each load one sprite slot. Steps 102 to 108 add remaps and sounds, load panels, parse the
   * level records, build the node link graph and reset play state. All steps share static fields:
   * headerBytes supplies chunk numbers to later steps, currentLevel remembers the open resource
   * file between slot steps, and a resource opened by loadResource stays current until
   * unloadResource(), so step order matters.
   */
  // Runs one step of releasing or loading game data; lastAction2 selects the step.
  private static void runLoadStep2() {
    int first = 0;
    int second = 0;
    // Step 0 chooses the path: for a new layout that is not a resume, every release step is
    // skipped and lastAction2 becomes 34, so step 34 runs in this same call; otherwise slots are
    // flagged and step 0 releases.
    if (lastAction2 == 0) {
      if (menuLayout != expectedLevel && !blockInput) {
        lastAction2 = 34;
      } else {
        if (blockInput) {
          blockInput = false;
          for (int k = 0; k < actorList.length; k++) {
            actorList[k] = null;
          }
        }
        // Flags each slot that currently holds a sprite; slots 9, 12, 13, 15 and 25 are always
        // unflagged.
        for (int k = 0; k < revealed.length; k++) {
          if (k != 9 && k != 15 && k != 12 && k != 13 && k != 25) {
            revealed[k] = sprites[k] != null;
          } else {
            revealed[k] = false;
          }
        }
        stopPlayer(255);
        lastAction2 = 0;
      }
    }
    // Folds ranges into one case each: 2 to 32 null slot lastAction2-2, 40 to 70 load slot
    // lastAction2-40, 71 to 101 do nothing; e.g. lastAction2 45 runs case 40 for slot 5.
    int step = lastAction2;
    if (lastAction2 >= 2 && lastAction2 < 33) {
      step = 2;
    } else if (lastAction2 >= 40 && lastAction2 < 71) {
      step = 40;
    } else if (lastAction2 >= 71 && lastAction2 < 102) {
      step = 71;
    }
    switch (step) {
      case 0:
        {
          backBuffer3 = null;
          backBuffer = null;
          menuX = -1;
          menuY = -1;
          Sprite.lastCollider = null;
          message2 = null;
          mapTiles = null;
          hintFont = null;
          iconSprite = null;
          tileOffsetX = null;
          tileOffsetY = null;
          tileFlags = null;
          chargeLimits2 = null;
          releaseLevelText(1);
          bossActor = null;
          cellIndex = null;
          cellSprites = null;
          clearActors(true);
          resetState();
          player = null;
          enemyActor = null;
          targetSprite = null;
          attackTarget = null;
          dialogC = null;
          focusSprite = null;
          return;
        }
      case 1:
        {
          clearKeyState();

          // Step 1 empties the actor pool and sprite lists and drops the list heads, spawn
          // table, market and price tables and animMap before the helpers release map buffers and
          // actors.
          for (int i = 0; i < 48; i++) {
            enemyPool[i] = null;
          }

          for (int i = 0; i < 5; i++) {
            spriteLists[i] = null;
          }

          hashHeads = null;
          spawnData = null;
          statsB = null;
          costTable2 = null;
          animMap = null;

          clearTileCache();
          clearMapCache();
          EntityLogic.clearSprites();
          resetCounters();
          return;
        }
      case 2:
        {
          // lastAction2 values 2 to 32 give slots 0 to 30.
          final byte slot = (byte) (lastAction2 - 2);
          sprites[slot] = null;
          return;
        }
      case 33:
        {
          // Drops the parsed level tables, including Sprite's shared speed and stats tables, then
          // runs unloadSound on sound slots 1 to 24.
          mainPanel = null;
          menuPanel = null;
          introSprite = null;
          animData = null;
          animTable = null;
          cells = null;
          layerTwo = null;
          spriteData = null;
          layerFive = null;
          layerSix = null;
          barrierTiles = null;
          collisionMap = null;
          layerNine = null;
          frameTable = null;
          foreground = null;
          backgroundBytes = null;
          levelCommands = null;
          scripts = null;
          Sprite.speedTable = null;
          Sprite.statsTable = null;
          System.gc();
          headerBytes = null;
          stopPlayer(255);
          for (int i = 1; i < 25; i++) {
            unloadSound(i);
          }
          // Returning to the expectedLevel menu's caller ends loading here: muted is set and mode
          // 1 entered, so none of the load steps in this call follow.
          if (menuLayout == expectedLevel) {
            centerView = false;
            muted = true;
            setMode(1);
            System.gc();
            return;
          }
          break;
        }
      case 34:
        {
          // Sprite slot 30 comes from chunk 0 of "/p", and mapTiles from chunk 1 of the same
          // resource.
          loadResource("/p");
          final byte[] p = takeChunk(0);
          sprites[30] = new SpriteSheet();
          sprites[30].loadData(p, 0);

          mapTiles = takeIntArrays(1);
          unloadResource();

          SpriteSheet.setGraphics(drawGraphics);

          drawGraphics.setClip(0, 0, 240, 298);
          drawGraphics.setColor(0x000000);
          drawGraphics.fillRect(0, 0, 240, 298);
          // Clears the 240x298 image to black and, unless screenMode is 1, draws bgSprite frame 2
          // at its centre (120,149); bgSprite and slot 29 are then dropped.
          if (bgSprite != null && screenMode != 1) {
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0x000000);
            drawGraphics.fillRect(0, 0, 240, 298);

            bgSprite.drawSequence(2, 120, 149, 0);
          }
          SpriteSheet.restoreGraphics();

          bgSprite = null;
          sprites[29] = null;
          sprites[29] = null;

          // Text uses strings 0, 62 and 63 of table 0; the last is wrapped within a width of 220.
          if (fontRenderer != null) {
            SpriteSheet.setGraphics(drawGraphics);
            fontRenderer.setPalette(0);

            fontRenderer.drawText(getStringAt(0, 0), 0x0f, 37, 20);

            fontRenderer.drawText(getStringAt(0, 62), 0x0f, 120, 20);

            fontRenderer.drawTextAt(getStringAt(0, 63), 15, 145, 20, 220, false);
            SpriteSheet.restoreGraphics();
          }

          System.gc();
          // -1 marks no cached map position and no running level.
          lastCellX = -1;
          lastCellY = -1;
          currentLevel3 = -1;
          frameStartTime2 = System.currentTimeMillis();
          if (hashHeads == null) {
            hashHeads = new int[3];
          }
          for (int i = 0; i < 3; i++) {
            hashHeads[i] = 0;
          }
          if (freeList == null) {
            freeList = new int[255];
            entityPool = new Sprite[255];
          }
          // chain all pool entries into the free list
          freeHead = 1;
          // Entries 1 to 254 form the chain 1, 2, ..., 254, and entry 254 points to 0, the
          // terminator.
          for (int i = 1; i < 254; i++) {
            freeList[i] = i + 1;
          }
          freeList[254] = 0;
          resetProjectiles();

          nextActorSlot = -1;
          Sprite.idleTicks = 0;
          Sprite.ready = false;
          tileFlags = new int[240];
          return;
        }
      case 35:
        {
          loadResource("/e");
          // Sized chunk 7 picks chunks for later steps: byte 0 map layout, 1 tile bitmaps, 2
          // layer, 3 record chunk in "/f", 4 chapter offset.
          headerBytes = takeSizedChunk(7);
          unloadResource();
          return;
        }
      case 36:
        {
          loadResource("/g");

          final byte b1 = headerBytes[2];
          // The layer loads only while logoSprite is null and is kept across levels; if reading
          // it throws, the map cache is cleared.
          if (logoSprite == null) {
            try {
              final byte[] p = takeChunk(b1);
              logoSprite = new SpriteSheet();
              logoSprite.needsRedraw = true;
              logoSprite.loadData(p, 0);
              paletteBits = takeChunk(b1 + 1);
            } catch (final Exception e) {
              clearMapCache();
            }
          }
          unloadResource();
          return;
        }
      case 37:
        {
          loadResource("/h");
          final byte b1 = headerBytes[0];
          // Copies 40 bytes from offset 5 of the chunk. No unloadResource() follows, so "/h" stays
          // open for step 38; the break leaves the switch just as return does.
          if (animMap == null) {
            try {
              int offset = 0;
              final byte[] p = takeChunk(b1);
              animMap = new byte[40];
              System.arraycopy(p, 5, animMap, 0, 40);
              break;
            } catch (final Exception ex) {
              animMap = null;
            }
          }
          return;
        }
      case 38:
        {
          final byte b1 = headerBytes[1];

          // Reads chunk headerBytes[1] from the "/h" resource left open by step 37, so this step
          // must follow it directly. The mask starts right after the tiles at 2 + 18432 = 18434
          // and is a quarter of their size.
          if (pixelData == null) {
            try {
              int offset = 0;
              final byte[] p = takeChunk(b1);

              pixelData = new byte[18432];
              System.arraycopy(p, 2, pixelData, 0, 18432);

              attrBits = new byte[4608];

              System.arraycopy(p, 18434, attrBits, 0, 4608);
            } catch (final Exception ex) {
              clearTileCache();
            }
          }
          unloadResource();

          tileOffsetX = new int[40];
          tileOffsetY = new int[40];
          // Areas form an 8-wide grid of 704-unit squares; area 13 is column 5, row 1, origin
          // (3520, 704).
          for (int i = 0; i < tileOffsetX.length; i++) {
            tileOffsetX[i] = i % 8 * 704;
            tileOffsetY[i] = i / 8 * 704;
          }
          return;
        }
      case 39:
        {
          loadResource("/e");
          statsB = takeSizedChunk(12);

          int chunkId = 13;
          final byte[] p;
          // The first byte of chunk 13 counts the shorts that follow from offset 1.
          final int count = (p = takeChunk(13))[0] & 0xff;

          costTable2 = readShorts(p, 1, count);
          unloadResource();
          currentLevel = -1;

          // frameData holds triples; the first value of each triple is matched against slot
          // numbers below.
          maxType = frameData.length / 3;
          spawnData = frameData;

          for (int j = 0; j < 31; j++) {
            // With "/k" as the first label, a slot is enabled only if some triple names it and it
            // is not loaded; otherwise mask 0x1bffffdf enables every unloaded slot except 5, 26,
            // 29 and 30.
            if (labels[0] == "/k") {
              revealed[j] = false;
              for (int m = 0; m < maxType * 3; m += 3) {
                if (spawnData[m] == j) {
                  revealed[j] = sprites[j] == null;
                  break;
                }
              }

            } else {
              revealed[j] =
                  ((0x1bffffdf & (1 << (j))) != 0) && (sprites[j] == null);
            }
          }
          return;
        }
      case 40:
        {
          final byte slot = (byte) (lastAction2 - 40);
          // Disabled slots do nothing, so their step passes without loading.
          if (!revealed[slot]) {
            break;
          }
          // find the resource file holding this slot and its first slot number
          int localHitIndex = 0;
          int firstSlot;
          // Walks resourceSizes until the slot falls inside a file; firstSlot ends as that file's first
          // slot. With sizes {10, 12}, slot 14 passes 10, then 14 < 22, so file 1, chunk 14 - 10 =
          // 4.
          for (firstSlot = 0; localHitIndex < labels.length; localHitIndex++) {
            if (slot < (firstSlot + resourceSizes[localHitIndex])) {
              break;
            }
            firstSlot += resourceSizes[localHitIndex];
          }
          // A file opens only when the slot lies in a different file from the last one, so
          // consecutive slots in one file share one load; a slot beyond all files stops here.
          if (currentLevel != localHitIndex) {
            currentLevel = localHitIndex;
            unloadResource();
            if (currentLevel >= labels.length) {
              break;
            }
            loadResource(labels[currentLevel]);
          }
          final byte[] p = takeChunk(slot - firstSlot);
          sprites[slot] = new SpriteSheet();
          // Mask 0x500000 sets needsRedraw only for slots 20 and 22.
          sprites[slot].needsRedraw = ((0x500000 & (1 << (slot))) != 0);
          sprites[slot].loadData(p, 0);
          final byte loadedSlot = slot;
          boolean buildPalettes;

          if ((slot >= 9) && (loadedSlot <= 17)) {
            sprites[loadedSlot].clearTransparent();
          }
          if (loadedSlot == 27) {
            sprites[loadedSlot].applyAlpha(0, 40);
          }
          if (loadedSlot == 28) {
            sprites[loadedSlot].applyAlpha(0, 25);
          }
          buildPalettes = true;
          int l3 = 0;

          // Slots listed in IndexTable.indices skip building. Other slots build palettes: for
          // slots 9 to 17 every palette but 0, otherwise palette 0 and, for the needsRedraw slots,
          // palette 1 too, then releaseCache.
          for (int r = 0; r < indices.length; r++) {
            if (loadedSlot == indices[r]) {
              buildPalettes = false;
            }
          }

          if (buildPalettes) {

            if ((loadedSlot >= 9) && (loadedSlot <= 17)) {
              for (int i = 1; i < sprites[loadedSlot].paletteCount; i++) {
                sprites[loadedSlot].buildFrame(i, 0, -1, -1);
              }
            } else {
              sprites[loadedSlot].buildFrame(0, 0, -1, -1);
              if ((0x500000 & (1 << (loadedSlot))) != 0) {
                sprites[loadedSlot].buildFrame(1, 0, -1, -1);
              }
            }

            sprites[loadedSlot].releaseCache();
          }
          return;
        }
      case 71:
        return;
      case 102:
        {
          unloadResource();
          loadResource("/mm");
          // Each triple names a slot and a chunk range; e.g. (4, 10, 13) loads chunks 10, 11 and
          // 12 into sprite 4 as remap tables 0, 1 and 2. The named slot must already hold a sprite.
          for (int tripleIdx = 0; tripleIdx < (levelFlags2.length / 3); tripleIdx++) {
            final short firstChunk = levelFlags2[tripleIdx * 3 + 1];
            final short endChunk = levelFlags2[tripleIdx * 3 + 2];
            for (int chunk = firstChunk; chunk < endChunk; chunk++) {
              sprites[levelFlags2[tripleIdx * 3]].loadRemap(chunk - firstChunk, takeChunk(chunk));
            }
          }
          unloadResource();
          return;
        }
      case 103:
        {
          // Slots 8 to 13 (the memory game's sounds) drop their tileData entry; every other slot
          // from 1 to 24 goes through loadSound.
          for (int soundSlot = 1; soundSlot < 25; soundSlot++) {
            if (((8 <= soundSlot) && (soundSlot <= 13))) {
              tileData[soundSlot] = null;
            } else {
              loadSound(soundSlot);
            }
          }
          unloadResource();
          return;
        }
      case 104:
        {
          lastCellX = -1;
          lastCellY = -1;
          loadResource("/c");
          // Chunks 1 to 4 of "/c" become introSprite, hintFont, activeFont and iconSprite;
          // fontRenderer must be set before this step.
          final byte[] p1 = takeChunk(1);
          introSprite = new SpriteSheet();
          introSprite.loadData(p1, 0);
          final byte[] p = takeChunk(2);
          hintFont = new SpriteSheet();
          hintFont.loadData(p, 0);
          final byte[] p2 = takeChunk(3);
          activeFont = new SpriteSheet();
          activeFont.loadData(p2, 0);
          final byte[] p3 = takeChunk(4);
          iconSprite = new SpriteSheet();
          iconSprite.loadData(p3, 0);

          fontRenderer.setPalette(0);

          mainPanel = new AnimPlayer(sprites[0], 0, 0);
          new AnimPlayer(sprites[18], 0, 0);
          menuPanel = new AnimPlayer(sprites[1], 0, 0);
          menuPanel.setSequence(1);
          return;
        }
      case 105:
        {
          loadResource("/e");
          // A negative headerBytes[4] skips the three chapter tables; otherwise they come from
          // chunks 3+n, 4+n and 5+n, e.g. n = 2 reads 5, 6 and 7.
          if ((levelTheme = headerBytes[4]) >= 0) {
            foreground = takeShortArrays(3 + levelTheme);
            backgroundBytes = takeByteArrays(4 + levelTheme);
            levelCommands = takeShortArrays(5 + levelTheme);
          }
          scripts = takeByteArrays(6);
          animData = takeByteArrays(8);
          animTable = takeByteArrays(9);
          Sprite.speedTable = takeShortArrays(10);
          Sprite.statsTable = takeShortArrays(11);
          unloadResource();
          initActorPool();
          final byte b3 = headerBytes[3];
          final short[][][] array3 = new short[12][][];
          // number of shorts stored per record for each record type
          final int[] array = {-1, -1, 3, 13, -1, 4, 3, 6, 6, 5, 4, 3};
          final short[] array4 = new short[11];
          short[] array5 = null;
          parse:
          {
            byte[] b4;
            int tileIdx;
            int groupIndex;
            try {
              // If the record chunk cannot be read, parsing is skipped and the typed tables are
              // left unassigned.
              loadResource("/f");
              b4 = takeChunk(b3);
              unloadResource();
              tileIdx = 0;
              groupIndex = 0;
            } catch (final Exception ex) {
              break parse;
            }
            // Each group starts with a 2-byte little-endian total record count, followed by blocks
            // of a type byte, a 2-byte record count and a field-count byte, each block followed by
            // its records as little-endian shorts. groupIndex is the group index and advances once per
            // group.
            while (tileIdx < b4.length) {
              // E.g. bytes 0x05 0x01 give 5 + 256 = 261 records for the group.
              final int groupRecords = (b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8);
              short blockRecords;
              for (int recordsRead = 0; recordsRead < groupRecords; recordsRead += blockRecords) {
                final short n4 = (short) (b4[tileIdx++] & 0xff);
                blockRecords = (short) ((b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8));
                final short n5 = (short) (b4[tileIdx++] & 0xff);
                // Type 0 blocks hold navigation nodes for cells; other types fill a per-group
                // table with array[type] shorts per record.
                if (n4 == 0) {
                  if (cells == null) {
                    cells = new int[40][];
                  }
                } else {
                  if (array3[n4] == null) {
                    array3[n4] = new short[18][];
                  }
                  array3[n4][groupIndex] = new short[blockRecords * array[n4]];
                  array5 = array3[n4][groupIndex];
                }
                for (short tileY = 0; tileY < blockRecords; tileY++) {
                  for (short tileX = 0; tileX < n5; tileX++) {
                    array4[tileX] = (short) ((b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8));
                  }
                  if (n4 == 0) {
                    // A node group goes into every area whose animMap entry names it in the low
                    // five bits, shifted by that area's origin, so several areas can share one
                    // group.
                    for (int area = 0; area < 40; area++) {
                      if ((animMap[area] & 0x1f) == groupIndex) {
                        if (cells[area] == null) {
                          cells[area] = new int[blockRecords * 7];
                        }
                        // A slot whose x is nonzero is left alone, so for each node index the
                        // first group written to an area is kept.
                        if (cells[area][tileY * 7] != 0) {
                          continue;
                        }
                        cells[area][tileY * 7] = array4[0] + tileOffsetX[area];
                        cells[area][tileY * 7 + 1] = array4[1] + tileOffsetY[area];
                        // Fields 2 to 9 are signed bytes stored plus 128 as unsigned bytes, packed
                        // four per int in the orders 3,2,5,4 and 6,7,8,9; e.g. -128 becomes 0x00
                        // and 127 becomes 0xff.
                        cells[area][tileY * 7 + 3] = (((array4[3] + 128) & 0xff) << 24) | (((array4[2] + 128) & 0xff) << 16) | (((array4[5] + 128) & 0xff) << 8) | ((array4[4] + 128) & 0xff);
                        cells[area][tileY * 7 + 4] = (((array4[6] + 128) & 0xff) << 24) | (((array4[7] + 128) & 0xff) << 16) | (((array4[8] + 128) & 0xff) << 8) | ((array4[9] + 128) & 0xff);
                        // Field 10's low byte holds two bits per direction; both link words start
                        // at -1, meaning no link.
                        cells[area][tileY * 7 + 2] = (array4[10] & 0xff);
                        cells[area][tileY * 7 + 5] = -1;
                        cells[area][tileY * 7 + 6] = -1;
                      }
                    }
                  } else {
                    // Every record type keeps fields 0 and 1 as its first two shorts.
                    array5[tileY * array[n4]] = array4[0];
                    array5[tileY * array[n4] + 1] = array4[1];
                    switch (n4) {
                      case 2:
                      case 3:
                      case 5:
                      case 9:
                      case 11:
                        {
                          for (short m = 2; m < n5; m++) {
                            array5[tileY * array[n4] + m] = array4[m];
                          }
                          break;
                        }
                      case 6:
                        {
                          // Type 6 joins the low byte of field 2 with field 3 shifted up 8 into
                          // one short.
                          array5[tileY * 3 + 2] = (short) (((array4[2] & 0xff) | (array4[3] << 8)));
                          break;
                        }
                      case 7:
                        {
                          // Type 7 keeps field 2 and sets its fourth short to -1.
                          array5[tileY * 6 + 2] = array4[2];
                          array5[tileY * 6 + 3] = -1;
                          break;
                        }
                      case 8:
                        {
                          array5[tileY * 6 + 2] = array4[2];
                          // Type 8 joins fields 3 and 4, 5 and 6, and 7 and 8 into shorts, each
                          // pair low byte first.
                          array5[tileY * 6 + 3] = (short) (array4[3] | array4[4] << 8);
                          array5[tileY * 6 + 4] = (short) ((array4[5] & 0xff) | (array4[6] << 8));
                          array5[tileY * 6 + 5] = (short) (array4[7] | (array4[8] << 8));
                          break;
                        }
                      case 10:
                        {
                          // Type 10 uses 4 shorts per record, so tileY << 2 is its record start.
                          array5[(tileY << 2) + 2] = (short) (array4[2] | (array4[3] << 8));
                          array5[(tileY << 2) + 3] = array4[4];
                          break;
                        }
                      default:
                        break;
                    }
                  }
                }
              }
              ++groupIndex;
            }
            // Tables for types 2, 3 and 5 to 10 are published; spriteData (type 3) uses 13 shorts
            // per record, the stride the cell index below relies on.
            layerTwo = array3[2];
            spriteData = array3[3];
            layerFive = array3[5];
            layerSix = array3[6];
            barrierTiles = array3[7];
            collisionMap = array3[8];
            layerNine = array3[9];
            frameTable = array3[10];
            System.gc();
          }
          // index the records of each layer by the 44x44 cells they overlap (sprite slot 20
          // supplies the frames whose bounds decide which cells a record covers)
          maketab();
          bossActor = new Sprite();
          bossActor.place((byte) 1, -1, -1, null, -1, (byte) -1, 0);
          return;
        }
      case 106:
        {
          // Each node first gets its nearest node per direction inside its own area: word 5 holds
          // right in the high half and up in the low half, word 6 holds left and down; the second
          // pass treats a negative half as no link and links nodes at the borders of neighbouring
          // areas in both directions.
          if (cells != null) {
            buildCellConnections();
            return;
          }
          // With no cells there are no nodes to link, so the step ends without changes.
          break;
        }
      case 107:
        {
          EntityLogic.initSprites();
          return;
        }
      case 108:
        {
          frameStartTime = 0L;
          pauseTime = 0L;
          // startLevel receives true for a fresh start and false when resuming.
          startLevel(!blockInput);

          sprites[30] = null;
          storeFollowerTypes();
          clearKeyState();
          sprites[30] = null;

          cameraState = 0x0;
          hitCount2 = -1;
          setMode(5);
          pushState();

          // When bitFlags[0] is 1, the start area, difficulty and the two text ids shown in mode
          // 17 are preset.
          if (bitFlags[0] == 1) {
            heroState = 0x1b;
            difficulty = 0;
            animPhase = 126;
            animLimit = -1;
          }

          dirtyFlags = -1;

          // startTime is stamped only when the menu is not expectedLevel.
          if (menuLayout != expectedLevel) {
            startTime = System.currentTimeMillis();
          }
          stopPlayer(0xff);
          break;
        }
      default:
        break;
    }
  }

  /**
   * bigFont is dropped before System.gc() so that this field no longer holds it when collection is
   * requested. currentPanel must be non-null, or setPalette throws NullPointerException.
   */
  private static void resetToTitle() {
    difficulty2 = -1;
    idleTime2 = 0L;
    canAttack = true;
    bigFont = null;
    stopPlayer(255);
    unloadSound(0);
    System.gc();
    setMode(4);
    fontRenderer = currentPanel;
    fontRenderer.setPalette(3);
  }

    // ---- members from GameEngine.5.java ----
/*
 * Builds a link graph between map cells and draws arrow heads on a Canvas. Cells live in mapCells
 * as seven-int records grouped by map area. buildCellConnections first calls findNearestCell to
 * link each cell to the nearest cell of its own group in each of four directions, packing the
 * results into record slots 5 and 6. A second pass then fills directions that are still empty with
 * a cell from the neighbouring group and writes the reverse link into that cell as well. drawArrow
 * renders through the shared static Graphics g, which must be assigned before it is called.
 */
    /**
     * The passes must run in this order. The first pass writes -1 into every unresolved half of
     * slots 5 and 6, and the second pass treats any half >= 0 as already linked, so a default zero
     * would pass for a link to record 0 of group 0.
     */
    private static void buildCellConnections() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                continue;
            }
            for (int cellIdx = 0; cellIdx < cells[i].length; cellIdx += 7) {
                short nearestUp = findNearestCell(i, cellIdx, 0);
                short nearestRight = findNearestCell(i, cellIdx, 1);
                // Masking with 0xFFFF stops a -1 from sign-extending over the high half; a
                // direction 0 result of 0x0203 with a direction 1 result of -1 packs as
                // 0x0203FFFF.
                cells[i][cellIdx + 5] = (((int) nearestUp) & 0xFFFF) << 16 | (((int) nearestRight) & 0xFFFF);
                short nearestDown = findNearestCell(i, cellIdx, 2);
                short nearestLeft = findNearestCell(i, cellIdx, 3);
                cells[i][cellIdx + 6] = (((int) nearestDown) & 0xFFFF) << 16 | (((int) nearestLeft) & 0xFFFF);
            }
        }

        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                continue;
            }
            for (int cellIdx = 0; cellIdx < cells[i].length; cellIdx += 7) {
                int cellOffset = cellIdx;
                int cellGroup = i;
                if (cells[cellGroup] == null) {
                    continue;
                }
                // Group step per direction on a map 8 groups wide
                int[] dirStep = { 1, -8, -1, 8 };
                // Directions are 0 right (+1 group), 1 up (-8), 2 left (-1) and 3 down (+8), which
                // matches the axis tests in the scan below.
                for (int dir = 0; dir < 4; dir++) {
                    // Ignore if this direction not set in cell attribute
                    if ((cells[cellGroup][cellOffset + 2] & (1 << (dir << 1))) == 0) {
                        continue;
                    }
                    // Nothing to do if this direction already set in the cell nearest matrix
                    if (dir == 0) {
                        // Arithmetic >> 16 and the (short) cast both sign-extend, so an empty half
                        // reads -1 and a stored link, whose group byte is below 40, reads
                        // non-negative.
                        if ((cells[cellGroup][cellOffset + 5] >> 16) >= 0) continue;
                    } else if (dir == 1) {
                        if (((short) cells[cellGroup][cellOffset + 5]) >= 0) continue;
                    } else if (dir == 2) {
                        if ((cells[cellGroup][cellOffset + 6] >> 16) >= 0) continue;
                    } else if (dir == 3) {
                        if (((short) cells[cellGroup][cellOffset + 6]) >= 0) continue;
                    }
                    // Get the group.
                    int adjacentGroup = cellGroup + dirStep[dir];
                    // Clearing both attribute bits of the direction removes that exit for every
                    // later check.
                    if (adjacentGroup < 0 || adjacentGroup >= 40 || cells[adjacentGroup] == null) {
                        cells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                        continue;
                    }
                    // Groups on the right or left edge of the map have no neighbour in that direction
                    if ((dir == 0) && ((cellGroup % 8) == (8 - 1)) ||
                            (dir == 2) && ((cellGroup % 8) == 0)) {
                        // The bounds test alone misses row wrap: from group 7, direction 0 gives
                        // group 8, which is the first group of the next row.
                        cells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                        continue;
                    }
                    int posX = cells[cellGroup][cellOffset];
                    int posY = cells[cellGroup][cellOffset + 1];
                    // Packed like findNearestCell's result; a record at offset 21 of group 9 packs
                    // as 0x0903.
                    short from = (short) (((cellIdx / 7) & 0xFF) | 
                            ((cellGroup & 0xFF) << 8));
                    boolean bConn = false;
                    // This scan takes the first aligned record in array order, not the nearest
                    // one.
                    for (int rec = 0; !bConn && rec < cells[adjacentGroup].length; rec += 7) {
                        if (dir == 0) {  // rightward
                            if ((cells[adjacentGroup][rec + 1] != posY) || (cells[adjacentGroup][rec] < posX)) {
                                continue;
                            }
                        } else if (dir == 1) {  // upward
                            if ((cells[adjacentGroup][rec] != posX) || (cells[adjacentGroup][rec + 1] > posY)) {
                                continue;
                            }
                        } else if (dir == 2) {  // leftward
                            if ((cells[adjacentGroup][rec + 1] != posY) || (cells[adjacentGroup][rec] > posX)) {
                                continue;
                            }
                        } else if (dir == 3) {  // downward
                            if ((cells[adjacentGroup][rec] != posX) || (cells[adjacentGroup][rec + 1] < posY)) {
                                continue;
                            }
                        }
                        // Ignore if the target cell is not connected to the current cell
                        if ((cells[adjacentGroup][rec + 2] & (2 << ((dir ^ 2) << 1))) == 0) {
                            continue;
                        }
                        // A target reaches here only if it has bit 2 << ((dir ^ 2) << 1) set, the
                        // second bit of the opposite direction; dir ^ 2 maps 0 to 2 and 1 to 3.
                        short to = (short) (((rec / 7) & 0xFF) | 
                                ((adjacentGroup & 0xFF) << 8));
                        if (dir == 0) {
                            // The reverse link overwrites the target's opposite half, which also
                            // makes the target skip that direction when its own turn comes.
                            cells[cellGroup][cellOffset + 5] = (((int) to) << 16) | (cells[cellGroup][cellOffset + 5] & 0xFFFF);
                            cells[adjacentGroup][rec + 6] = (((int) from) << 16) | (cells[adjacentGroup][rec + 6] & 0xFFFF);
                        } else if (dir == 1) {
                            cells[cellGroup][cellOffset + 5] = ((cells[cellGroup][cellOffset + 5] & 0xFFFF0000) | to);
                            cells[adjacentGroup][rec + 6] = ((cells[adjacentGroup][rec + 6] & 0xFFFF0000) | from);
                        } else if (dir == 2) {
                            cells[cellGroup][cellOffset + 6] = (((int) to) << 16) | (cells[cellGroup][cellOffset + 6] & 0xFFFF);
                            cells[adjacentGroup][rec + 5] = (((int) from) << 16) | (cells[adjacentGroup][rec + 5] & 0xFFFF);
                        } else if (dir == 3) {
                            cells[cellGroup][cellOffset + 6] = (cells[cellGroup][cellOffset + 6] & 0xFFFF0000) | to;
                            cells[adjacentGroup][rec + 5] = (cells[adjacentGroup][rec + 5] & 0xFFFF0000) | from;
                        }
                        bConn = true;
                    }
                    // A direction with neither a same-group link nor a cross-group link loses both
                    // of its attribute bits.
                    if (!bConn) {  // no connection established
                        cells[cellGroup][cellOffset + 2] &= ~(3 << (dir << 1));
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when exit bit 1 << (2*dir) is clear or when no other record lies on that side of
     * the same row or column. Otherwise it returns the packed link of the record with the smallest
     * squared distance, and the first one wins a tie. A record at the same position matches with
     * distance 0.
     */
    private static short findNearestCell(int group, int cellIdx, int dir) {
        if ((cells[group][cellIdx + 2] & (1 << (dir << 1))) == 0) {
            return -1;
        }
        int posX = cells[group][cellIdx];
        int posY = cells[group][cellIdx + 1];
        // Any squared distance below 0xFFFFFFF replaces this starting value.
        int bestDist = 0xFFFFFFF;
        byte bestIdx = -1;
        byte g = (byte) group;
        for (int i = 0; i < cells[group].length; i += 7) {
            if (i == cellIdx) {
                continue;
            }
            if (dir == 0) {
                if ((cells[group][i + 1] != posY) || (cells[group][i] < posX)) {
                    continue;
                }
            } else if (dir == 1) {
                if ((cells[group][i] != posX) || (cells[group][i + 1] > posY)) {
                    continue;
                }
            } else if (dir == 2) {
                if ((cells[group][i + 1] != posY) || (cells[group][i] > posX)) {
                    continue;
                }
            } else if (dir == 3) {
                if ((cells[group][i] != posX) || (cells[group][i + 1] < posY)) {
                    continue;
                }
            }
            int distance = ((cells[group][i] - posX) * (cells[group][i] - posX)) + 
                    ((cells[group][i + 1] - posY) * (cells[group][i + 1] - posY));
            if (distance < bestDist) {
                bestDist = distance;
                bestIdx = (byte) (i / 7);
            }
        }
        if (bestIdx == -1) {
            return -1;
        } else {
            return (short) ((bestIdx & 0xFF) | ((g & 0xFF) << 8));
        }
    }

    /**
     * Draws an arrow head pointing along (fromX, fromY), with its base about toX+5 pixels (x) and
     * toY+5 pixels (y) past (curX, curY); rate sets both the head's half-width and its length.
     * With bShadow it fills the head in color and outlines it at half brightness. Without bShadow
     * it draws a black outline plus a coloured copy. fromX and fromY must not both be zero,
     * because dist is a divisor.
     */
    private static void drawArrow(int fromX, int fromY, int curX, int curY, int color,
            int toX, int toY,  int rate, int ofs, boolean bShadow) {
        int dist = ((fromX > 0 ? fromX : -fromX) + (fromY > 0 ? fromY : -fromY));

        // sinVal and cosVal are hundredths of the Manhattan length, so |sinVal|+|cosVal| is about
        // 100; for (3, 1), dist is 4, cosVal is 75 and sinVal is 25.
        int sinVal = (100 * fromY) / dist;
        int cosVal = (100 * fromX) / dist;
        int adjSinVal = (sinVal > 0) ? sinVal : -sinVal;
        int adjCosVal = (cosVal > 0) ? cosVal : -cosVal;
        int absSum = adjCosVal + adjSinVal;
        if (absSum == 0) {
            absSum = 1;
        }
        // Each shadow offset is 0 or 1 pixel and is set on the axis across the main direction,
        // which thickens the lines. For (3, 1), shadowSin = 49/101 = 0 and shadowCos = 150/101 =
        // 1; a vertical (0, 5) gives shadowSin 1 and shadowCos 0.
        int shadowSin = ((2 * adjSinVal) - 1) / (absSum + 1);
        int shadowCos = (2 * adjCosVal) / (absSum + 1);
        int cosSquared = cosVal * ((cosVal > 0) ? cosVal : -cosVal);
        int sinSquared = sinVal * ((sinVal > 0) ? sinVal : -sinVal);
        int adjCosSq = (cosSquared > 0) ? cosSquared : -cosSquared;
        int adjSinSq = (sinSquared > 0) ? sinSquared : -sinSquared;
        int sqSum = adjCosSq + adjSinSq;
        if (sqSum == 0) {
            sqSum = 1;
        }
        // These steps rescale the Manhattan-based vector to a Euclidean length near 100. For (3,
        // 1), sqSum is 6250, innerX1 = 750000/6251 = 119 and innerY1 = 39, then innerX2 = 194 and
        // innerY2 = 64, giving midX 97 and midY 32, a length of about 102.
        int innerX1 = (100 * cosVal * absSum) / (sqSum + 1);
        int innerY1 = (100 * sinVal * absSum) / (sqSum + 1);
        int innerX2 = innerX1 + (100 * cosVal) / absSum;
        int innerY2 = innerY1 + (100 * sinVal) / absSum;
        int midX = innerX2 / 2;
        int midY = innerY2 / 2;

        // Fill the arrow head in the colour, then outline it darker
        int i;

        if (bShadow) {
            screenGraphics.setColor(color);
            // Each pass draws a line outward from the base, shifted about i/2 pixels across the
            // direction, with length rate-1-|i|. Rate 3 gives lengths 0, 1, 2, 1, 0, which forms a
            // triangle. Each line is drawn again at the shadow offset to close gaps.
            for (i = -(rate - 1); i < rate; i++) {
                int width = (rate - 1) - ((i > 0) ? i : -i);
                int x1 = curX + (((-midY * i) / 2) + (midX * (toX + 5))) / 100;
                int y1 = curY + (((midX * i) / 2) + (midY * (toY + 5))) / 100;
                int x2 = curX + (((-midY * i) / 2) + (midX * (toX + 5 + width))) / 100;
                int y2 = curY + (((midX * i) / 2) + (midY * (toY + 5 + width))) / 100;
                screenGraphics.drawLine(x1 + shadowSin, y1 + shadowCos, x2 + shadowSin, y2 + shadowCos);
                screenGraphics.drawLine(x1, y1, x2, y2);
            }
            // Halves each RGB channel; clearing each channel's low bit first keeps it from
            // shifting into the channel below, so 0xFF8040 becomes 0x7F4020.
            screenGraphics.setColor((color & 0xFEFEFE) >> 1);
        } else {
            screenGraphics.setColor(0);
        }

        // Outline of the arrow head
        int lineX1 = curX + (((-midY * (-rate)) / 2) + (midX * (toX + 5))) / 100;
        // The two line points are the base corners, about rate/2 pixels to either side, and the
        // end point is the tip, rate+1 past the base, one step beyond the longest fill line.
        int lineY1 = curY + (((midX * (-rate)) / 2) + (midY * (toY + 5))) / 100;
        int lineX2 = curX + (((-midY * rate) / 2) + (midX * (toX + 5))) / 100;
        int lineY2 = curY + (((midX * rate) / 2) + (midY * (toY + 5))) / 100;
        int endX = curX + (midX * (toX + 5 + (rate + 1))) / 100;
        int endY = curY + (midY * (toY + 5 + (rate + 1))) / 100;
        screenGraphics.drawLine(endX, endY, lineX1, lineY1);
        screenGraphics.drawLine(endX, endY, lineX2, lineY2);
        // Doubling each edge at the shadow offset gives the outline the same two-pixel stroke as
        // the fill.
        screenGraphics.drawLine(endX + shadowSin, endY + shadowCos, lineX1 + shadowSin, lineY1 + shadowCos);
        screenGraphics.drawLine(endX + shadowSin, endY + shadowCos, lineX2 + shadowSin, lineY2 + shadowCos);

        // Without fill, redraw the outline in the colour one pixel up and left of the black one
        if (!bShadow) {
            screenGraphics.setColor(color);
            // Moving every point up and left by one pixel leaves the black outline showing below
            // and to the right as a drop shadow.
            endX--;
            endY--;
            lineX1--;
            lineY1--;
            lineX2--;
            lineY2--;
            screenGraphics.drawLine(endX, endY, lineX1, lineY1);
            screenGraphics.drawLine(endX, endY, lineX2, lineY2);
            screenGraphics.drawLine(endX + shadowSin, endY + shadowCos, lineX1 + shadowSin, lineY1 + shadowCos);
            screenGraphics.drawLine(endX + shadowSin, endY + shadowCos, lineX2 + shadowSin, lineY2 + shadowCos);
        }
    }



    // ---- members from GameEngine.6.java ----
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
    /**
     * Needs screenGraphics, drawGraphics, player and the sprite sheets to be set up first. It
     * returns at once while paused, so no state advances on paused frames.
     */
    private static void renderScene(Graphics gfx) {
        if (paused2) {
            return;
        }
        // Notice screen: shown while hudVisible is set, nothing is paused, flashTimer is -1 and
        // fewer than 10000 ms have passed since startTime. The string id switches after 5000 ms,
        // and the pair used depends on lastKeyCode. For example, with lastKeyCode -1 and 6200 ms
        // elapsed, string 310 is shown.
        if (inMenu && pauseDepth == 0 && flashTimer == -1 && animClock - startTime < 10000L) {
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
        if (clipCount > 0 && !menuChanged && centerView) {
            int pick = randomRange(0, clipCount);
            int roll = randomRange(0, 500);
            short[][] data = spriteData;
            if (roll < 20) {
                int element = clipKeys[pick] >> 16 & 0xffff;
                int row = animMap[element] & 0x1f;
                int offset = clipKeys[pick] & 0xffff;
                data[row][offset + 4] ^= 0x20;
                data[row][offset + 4] |= 0x10;
                drawTile(element, offset);
            }
            // Each tracked rect is moved from world to screen space, keeping its width and height.
            // Entries that no longer touch the play area from y 18 down to 272 are marked -1 and
            // lose bit 0x20.
            for (int k = 0; k < clipCount; k++) {
                int element = clipKeys[k] >> 16 & 0xffff;
                int row = animMap[element] & 0x1f;
                int offset = clipKeys[k] & 0xffff;
                drawTile(element, offset);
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
            if (!menuChanged) {
                drawRadarMarkers(true, 0);
            }
            gfx.setColor(0);
            int clipX = 0;
            int clipY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
            gfx.setClip(0, clipY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298) - clipY);
            gfx.fillRect(0, 0, 240, 298);
            if (bonusId != 1) {
                drawArrow(gfx, 233, 295, false, 7, 16777215, 16777215);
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
            if (!menuChanged) {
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
                                        collectRegion(menuPanel.buffer[0] > screenX + cellW / 2 - markW / 2 ? screenX + cellW / 2 - markW / 2 : menuPanel.buffer[0],
                                                menuPanel.buffer[1] > screenY + cellH / 2 - markH / 2 ? screenY + cellH / 2 - markH / 2
                                                : menuPanel.buffer[1], menuPanel.buffer[2] > markW ? menuPanel.buffer[2] : markW,
                                                menuPanel.buffer[3] > markH ? menuPanel.buffer[3] : markH);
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
                collectRectFiltered(rect = player.mover.render(), player.posY >> 8, 0, false, player.attrs[6]);
                player.paint();
            }
            // banner flies towards the corner, then its step is applied
            if (nextActorSlot != -1) {
                int distX = pauseTicks - 215 > 0 ? pauseTicks - 215 : -(pauseTicks - 215);
                int distY = animSpeed - 283 > 0 ? animSpeed - 283 : -(animSpeed - 283);
                int stepX = distX < cameraZoom ? distX : cameraZoom;
                int stepY = distY < fadeStep ? distY : fadeStep;
                if (pauseTicks > 215) {
                    pauseTicks -= stepX;
                }
                if (pauseTicks < 215) {
                    pauseTicks += stepX;
                }
                if (animSpeed < 283) {
                    animSpeed += stepY;
                }
                sprites[18].drawElement(nextActorSlot, 0, pauseTicks, animSpeed, 0);
                if (distX < cameraZoom && distY < fadeStep) {
                    applyStep(nextActorSlot, pushCount);
                    nextActorSlot = -1;
                }
            }
            // Arrow hints in modes 4 and 33, each set limited to 200 frames by its own counter and
            // cut off once bitFlags marks it with value 2.
            if (actionActive && !checkpointFlag && (gameMode == 4 || gameMode == 33)) {
                if ((bitFlags[2] & 3) != 2 && player.attrs[0] == 3 && frameStartTime < 10000L && elapsed < 200) {
                    // Facing comes from stateBytes[1] in 16-unit steps on a 256-step circle,
                    // scaled by stats[5]/100. k 1, 3, 5 and 7 rotate it to forward, two sides and
                    // back. Forward and back arrows are 52 pixels, side arrows 26. An arrow turns
                    // red while its heldKeys bit 1+k is set, otherwise it is green.
                    int dirX = player.stats[5] * sine(256 - 16 * player.attrs[1]) / 100;
                    int dirY = player.stats[5] * sine(64 - (256 - 16 * player.attrs[1])) / 100;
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
                if ((bitFlags[0] & 3) != 2 && player.attrs[0] != 3 && frameStartTime < 10000L && hitCount < 200) {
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
                            screenGraphics.fillRect(effectX + Sprite.altDirVectors[dir << 1] * scatter, effectY + Sprite.altDirVectors[(dir << 1) + 1] * scatter, 2, 2);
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
            EntityLogic.drawSprites();
            drawGroup(2);
        }
        if (!aiOnly) {
            // attackCooldown counts frames while a target is shown. A pending flagSix clamps it to
            // 8 and draws the marker white for one frame before the flag is cleared. Without a
            // target, the marker state and the -250 positions are reset.
            if (targetSprite != null && (player.flags & 8) != 0) {
                attackCooldown++;
                if (player.attrs[3] != 4) {
                    blocked = true;
                    if (flagSix) {
                        attackCooldown = 8 > attackCooldown ? attackCooldown : 8;
                        EntityLogic.drawMarker(targetSprite, 16777215, 6, attackCooldown);
                        flagSix = false;
                    } else {
                        EntityLogic.drawMarker(targetSprite, -1, 6, attackCooldown);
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
                    && player.attrs[0] == 4) {
                attackTarget.drawFrameOverlay();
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
                menuSprite.setPalette(0);
                menuSprite.drawText(getStringAt(0, 378), 120, 248, 17);
            } else {
                if (!menuChanged) {
                    drawRadarMarkers(false, 0);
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
                if (!menuChanged) {
                    drawRadarMarkers(true, 11189247);
                }
                menuSprite.setPalette(0);
                menuSprite.drawText(fadeSpeed + "", 235, 298 - 5, 40);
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
                    if (hasCheckpoint) {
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
                        player.energy = 0;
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
                if (inMenu && pauseDepth == 0) {
                    flashTimer = 10;
                }
            } else {
                int clipX = 0;
                int clipY = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                int clipW = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int clipBottom = 298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298;
                screenGraphics.setClip(0, clipY, clipW, clipBottom - clipY);
                if (!menuChanged) {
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
                                if (player.attrs[0] != 3) {
                                    drawWeapon(215, 298 - 15, 168, 296, player.attrs[3], true);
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
                    if (!menuChanged && (dirtyFlags & 1) == 1) {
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
                    drawArrow(screenGraphics, 233, 295, false, 7, 16777215, 16777215);
                }
                // End-of-frame flag rollover: a set 0x100 becomes bit 2, so the health area
                // repaints next frame; otherwise all flags clear. Health under 20 sets 0x100 again
                // on even frames, which gives a blink.
                if ((dirtyFlags & 0x100) != 0) {
                    dirtyFlags = dirtyFlags & ~0x100 | 2;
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
                if (!charging && charging != keyPressed) {
                    int previousFlags = dirtyFlags;
                    dirtyFlags = -1;
                }
                keyPressed = charging;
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
                if (inMenu && pauseDepth == 0) {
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
        hideHud = renderFrame();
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
        if (!menuChanged) {
            addEvent(228, 298 - 25, 12, 25, 26);
            // A pointer inside x 202 to 228 and y 273 to 293 while active acts like a held key:
            // keyHold and actionFlags both get 0x40000.
            if (mapHeight >= 202 && mapHeight <= 228 && lastKey >= 298 - 25 && lastKey <= 298 - 5 && blocked2) {
                keyHold = 262144;
                actionFlags |= 0x40000;
            }
            // The chat bubble shows in player state 4 during an action, near dialogC or the stored
            // hint point, when the squared distance is below 2500. hintX/hintY keep dialogC's last
            // position after dialogC clears. Images change only on odd animFrame % 8, so even
            // values reuse the last one.
            if (player.attrs[0] == 4 && actionActive && (dialogC != null || hintX != -1 && hintY != -1)) {
                if (dialogC != null) {
                    hintX = dialogC.posX;
                    hintY = dialogC.posY;
                }
                System.out.println(new StringBuffer().append("Interactuion 2222222222222222222      ")
                        .append(player.distanceSquared(hintX, hintY)).append("    ").append((hintX >> 8) - cameraX3).append("   ").append((hintY >> 8) - cameraY3)
                        .toString());
                if (player.distanceSquared(hintX, hintY) < 2500) {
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
            if (player.attrs[0] == 4 && actionActive && pendingAction != -1 && player.distanceSquared(hintTileX, hintTileY) <= 2500) {
                System.out.println(new StringBuffer().append("Interactuion 111111111111111111   ")
                        .append(player.distanceSquared(hintTileX, hintTileY)).toString());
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
            if (screenMode != 5 || lastKey >= 265 || lastKey <= 26 || hideHud) {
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
                screenGraphics.drawImage(bgImage, mapHeight, lastKey, 3);
            }
            if (dragState == 2) {
                if (pointerState % 8 == 1 || pointerState % 8 == 2) {
                    screenGraphics.drawImage(bgImage, mapHeight, lastKey, 3);
                }
                if (pointerState % 8 == 3 || pointerState % 8 == 4) {
                    screenGraphics.drawImage(backBuffer2, mapHeight, lastKey, 3);
                }
                if (pointerState % 8 == 5 || pointerState % 8 == 6) {
                    screenGraphics.drawImage(fontImage, mapHeight, lastKey, 3);
                }
                if (pointerState % 8 == 7 || pointerState % 8 == 0) {
                    screenGraphics.drawImage(backgroundImage, mapHeight, lastKey, 3);
                }
                pointerState++;
            }
            if (dragState == 1) {
                if (pointerState == 0) {
                    screenGraphics.drawImage(bgImage, mapHeight, lastKey, 3);
                }
                if (pointerState == 1) {
                    screenGraphics.drawImage(backBuffer2, mapHeight, lastKey, 3);
                }
                if (pointerState == 2) {
                    screenGraphics.drawImage(fontImage, mapHeight, lastKey, 3);
                }
                if (pointerState == 3) {
                    screenGraphics.drawImage(backgroundImage, mapHeight, lastKey, 3);
                }
                pointerState++;
            }
        }
    }


    // ---- members from GameEngine.7.java ----
/*
 * Runs one game tick on a MIDP Canvas, with all state kept in static fields shared across ticks.
 * In touch mode (screenMode 5), the touch point held in mapHeight/lastKey is first turned into
 * synthetic key bits in keyHold and actionFlags, and keyHold is kept in lastAction for the next
 * tick. The tick then handles the idle-menu timeout, a view phase that alternates on pauseTime,
 * camera easing and clamping, and a drifting scroll offset in aiOnly mode. After that it moves the
 * player or the AI craft, updates sprites, projectiles and clocks, and finally checks whether to
 * open the menu. World positions are stored shifted left by 8, so ">> 8" gives pixels and 125 is
 * the per-tick time step.
 */
	/**
	 * Advances the game by one tick. The order matters: touch translation first, then the camera,
	 * then the player, sprites and clocks, and last the event and menu check.
	 */
	private static void tick2() {
		int j = 26;
		if (!blocked2 && screenMode == 5) {

			// Offset from the touch point to the player, in pixels. A positive dx means the touch
			// lies to the player's left.
			int dx = (player.posX >> 8) - (cameraX3 + mapHeight);
			int dy = (player.posY >> 8) - (cameraY3 + lastKey);

			// Default dead zone; case 3 widens it to 32 on both axes.
			frameDelay = 22;
			frameRate = 26;

			// Translate the touch point into key presses for the player's current state
			switch (player.attrs[0]) {

				case 3:

					frameDelay = 32;
					frameRate = 32;
					// Touches with lastKey above 272 are ignored in this state.
					if (lastKey > 272) {
						break;
					}

					int _tx = (player.posX >> 8) - (cameraX3 + mapHeight);
					// The Y reference sits 10 px below the player, and another 5 px lower when
					// facing 0 or 8.
					int _ty = ((player.posY >> 8) + 10) - (cameraY3 + lastKey);
					if (player.attrs[1] == 0 || player.attrs[1] == 8) {
						_ty += 5;
					}

					byte prevDir = player.attrs[1];
					int keyData = 0;

					// First box, in screen pixels with exclusive bounds. Example: facing 0 with
					// the player at screen (100,100) gives x 64..102 and y 94..129.
					int c1x1 = (player.posX >> 8) - (cameraX3) + xOffsets[player.attrs[1]];
					int c1x2 = (player.posX >> 8) - (cameraX3) + dirX[player.attrs[1]];

					int c1y1 = (player.posY >> 8) - cameraY3 + dirY[player.attrs[1]];
					int c1y2 = (player.posY >> 8) - cameraY3 + curveY[player.attrs[1]];

					int c2x1 = (player.posX >> 8) - (cameraX3) + arcStartX[player.attrs[1]];
					int c2x2 = (player.posX >> 8) - (cameraX3) + arcStartY[player.attrs[1]];

					int c2y1 = (player.posY >> 8) - cameraY3 + angleOffsets[player.attrs[1]];
					int c2y2 = (player.posY >> 8) - cameraY3 + arcRadius[player.attrs[1]];

					// A touch inside the first box, with nonzero health, sets bit 0x80000 and
					// blocked2. A touch inside the second box sets bit 1 only when lastAction is
					// -1. Any other touch falls to the 8-sector steering below.
					if (player.energy != 0 && mapHeight > c1x1 && mapHeight < c1x2 && lastKey > c1y1
							&& lastKey < c1y2) {
						keyHold = 524288;
						actionFlags |= 0x80000;
						blocked2 = true;
						keyData = 10;
						System.out.println("Breakkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
					} else if (mapHeight > c2x1 && mapHeight < c2x2 && lastKey > c2y1 && lastKey < c2y2) {
						if (lastAction == -1) {
							keyHold = 1;
							actionFlags |= 1;
							blocked2 = true;
							keyData = 0;
						}
					} else {
						int _tdx = (_tx > 0) ? _tx : -_tx;
						int _tdy = (_ty > 0) ? _ty : -_ty;

						// If both |_tx| < frameRate and |_ty| < frameDelay, no sector is chosen
						// and keyHold keeps its old value. Example: _tx=40 and _ty=40 with both
						// thresholds at 32 lands in sector keyData 1.
						if (_tdx >= frameRate || _tdy >= frameDelay) {
							if (_tx > frameRate) {

								if (_ty > frameDelay) {

									// Every sector follows one pattern. If the facing already lies
									// in the sector's arc, bit 4 is set and the facing snaps to
									// the sector direction (6 here). If the facing lies in the
									// opposite arc, bit 0x100 is set and it snaps to the opposite
									// direction (14). Otherwise bit 0x40 or 0x10 is chosen from
									// the facing half.
									keyData = 1;
									if (player.attrs[1] > 4
											&& player.attrs[1] < 8) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(6);

									} else if (player.attrs[1] > 12) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(14);

									} else if (player.attrs[1] >> 1 <= 3
											|| player.attrs[1] >> 1 >= 7) {
										// A negative stateBytes[19] swaps which of 0x40 and 0x10
										// is used, so the same turn maps to the other bit.
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}

								} else if (_ty < -frameDelay) {
									// Sector 7 uses the same pattern with directions 10 and 2.
									keyData = 7;
									if (player.attrs[1] > 8
											&& player.attrs[1] < 12) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(10);

									} else if (player.attrs[1] < 4) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(2);

									} else if (player.attrs[1] >> 1 <= 5
											&& player.attrs[1] >> 1 >= 2) {
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								} else {
									// Sector 4 (horizontal only) snaps to 8 or 0. Facing values
									// below 2 or above 14 count as the opposite arc.
									keyData = 4;
									if (player.attrs[1] > 6
											&& player.attrs[1] < 10) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(8);

									} else if (player.attrs[1] < 2
											|| player.attrs[1] > 14) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(0);

									} else if (player.attrs[1] >> 1 <= 4) {
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else if (_tx < -frameRate) {
								if (_ty > frameDelay) {
									// Sectors 3, 9 and 6 mirror sectors 1, 7 and 4 for touches on
									// the other side of the player.
									keyData = 3;
									if (player.attrs[1] < 4
											&& player.attrs[1] > 0) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(2);

									} else if (player.attrs[1] > 8
											&& player.attrs[1] < 12) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(10);

									} else if (player.attrs[1] >> 1 <= 1
											|| player.attrs[1] >> 1 >= 5) {
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}

								} else if (_ty < -frameDelay) {
									keyData = 9;
									if (player.attrs[1] > 12) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(14);

									} else if (player.attrs[1] > 4
											&& player.attrs[1] < 8) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(6);

									} else if (player.attrs[1] >> 1 >= 3) {
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								} else {
									keyData = 6;
									if (player.attrs[1] > 14
											|| player.attrs[1] < 2) {
										keyHold = 4;
										actionFlags |= 4;
										player.setHeading(0);

									} else if (player.attrs[1] > 6
											&& player.attrs[1] < 10) {
										keyHold = 256;
										actionFlags |= 0x100;
										player.setHeading(8);

									} else if (player.attrs[1] >> 1 >= 4) {
										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else if (_ty > frameDelay) {
								// Vertical-only sectors 2 and 8 snap to 4 or 12.
								keyData = 2;
								if (player.attrs[1] > 2
										&& player.attrs[1] < 6) {
									keyHold = 4;
									actionFlags |= 4;
									player.setHeading(4);

								} else if (player.attrs[1] > 10
										&& player.attrs[1] < 14) {

									keyHold = 256;
									actionFlags |= 0x100;
									player.setHeading(12);
								} else {
									int _tdir = player.attrs[1] >> 1;
									if (_tdir >= 6 || _tdir <= 2) {

										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}

							} else {

								keyData = 8;
								if (player.attrs[1] > 10
										&& player.attrs[1] < 14) {
									keyHold = 4;
									actionFlags |= 4;
									player.setHeading(12);

								} else if (player.attrs[1] > 2
										&& player.attrs[1] < 6) {
									keyHold = 256;
									actionFlags |= 0x100;
									player.setHeading(4);

								} else {
									if (player.attrs[1] >> 1 <= 6
											&& player.attrs[1] >> 1 >= 2) {

										if (player.attrs[19] < 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									} else {
										if (player.attrs[19] >= 0) {
											keyHold = 64;
											actionFlags |= 0x40;
										} else {
											keyHold = 16;
											actionFlags |= 0x10;
										}

									}
								}
							}
						}

					}

					System.out.println("TTTTTTTTTTTTTTp " + keyData + " pp " + keyHold + " dir " + player.attrs[1]
							+ " prevDir " + prevDir + " Gear " + player.attrs[19]);
					// Any keyHold other than 16 or 64, including 4, 0x100 and the box bits, also
					// sets 0x10 and 0x40 in flags2.
					if (keyHold != -1) {
						if (keyHold == 16) {
							System.out.println("Pressed 44444444");
						} else if (keyHold == 64) {
							System.out.println("Pressed 6666666666");
						} else {
							System.out.println("Pressed 222222222222222222");
							flags2 |= 0x10;
							flags2 |= 0x40;
						}
					}
					break;
				case 4:
					if (lastKey > 272) {
						break;
					}
					int distX = frameRate;
					int distY = frameDelay;

					// While actionActive is false, case 4 produces no key at all.
					if (!actionActive) {
						System.out.println("1");
						break;
					}

					// Because of short-circuiting, tryStep is only called when stateBytes[6] is
					// not 5. A touch within 20 px on both axes of a point 30 px above the player
					// fires bit 1 once, since canHit is cleared.
					if ((player.attrs[6] == 5 || player.tryStep()) && canHit) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0)
							c1x = -c1x;
						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0)
							c1y = -c1y;
						if (c1x <= 20 && c1y <= 20) {

							actionFlags |= 1;

							canHit = false;
							break;
						}
					}

					// Squared distance below 2500 means within 50 of the hint point. A hit clears
					// chatShownA, so the prompt fires only once.
					if (chatShownA && (dialogC != null || (hintX != -1 && hintY != -1))
							&& player.distanceSquared(hintX, hintY) < 2500) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0) {
							c1x = -c1x;
						}

						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0) {
							c1y = -c1y;
						}

						if (c1x <= 20 && c1y <= 20) {
							actionFlags |= 1;
							chatShownA = false;
							break;
						}
					}
					// Same touch test for chatShownB, but here the distance limit of 2500 is
					// inclusive.
					if (chatShownB && player.distanceSquared(hintTileX, hintTileY) <= 2500) {
						int c1x = (touchX - ((player.posX >> 8) - cameraX3));
						if (c1x < 0) {
							c1x = -c1x;
						}

						int c1y = (touchY - ((player.posY >> 8) - cameraY3 - 30));
						if (c1y < 0) {
							c1y = -c1y;
						}

						if (c1x <= 20 && c1y <= 20) {
							actionFlags |= 1;
							chatShownB = false;
							break;
						}

					}

					// distX/distY start at the thresholds and are replaced by the touch offset to
					// the attack target's centre. With no target, the branch at 623 cannot match
					// because it requires attackTarget.
					if (attackTarget != null) {
						System.out.println("2");
						distX = (attackTarget.getCenterX() >> 8) - (cameraX3 + mapHeight);
						distY = (attackTarget.getCenterY() >> 8) - (cameraY3 + lastKey);
					}

					boolean isAttackBoss = false;
					// When the touch is outside the dead zone, player flag 8 is set and
					// stateBytes[3] is 4, the offsets are retargeted to bossActor and the dead
					// zone shrinks to 2 px.
					if (!aiOnly
							&& ((dx > 0 ? dx : -dx) >= frameRate || (dy > 0 ? dy : -dy) >= frameDelay)
							&& (player.flags & 8) != 0 && player.attrs[3] == 4) {
						System.out.println("3");
						frameDelay = 2;
						frameRate = 2;
						dx = (bossActor.posX >> 8) - (cameraX3 + mapHeight);
						dy = (bossActor.posY >> 8) - (cameraY3 + lastKey);
						isAttackBoss = true;
					}

					// In aiOnly mode, the offset is simply the negated touch point and the dead
					// zone is 1 px.
					if (aiOnly) {
						System.out.println("4");
						frameDelay = 1;
						frameRate = 1;
						dx = 0 - mapHeight;
						dy = 0 - lastKey;
					}

					// The branches are tried in order and the first match wins: aiOnly near point,
					// then target in reach, then boss in reach, then dead zone or goal, then
					// steering.
					if (aiOnly && ((dx > 0 ? dx : -dx)) < 25 && ((dy > 0 ? dy : -dy)) < 25
							&& (lastAction == -1 || lastAction == 32)) {
						System.out.println("5");
						keyHold = 32;
						actionFlags |= 0x20;
						pendingKey = keyHold;

					} else if (!aiOnly
							&& isAttackBoss == false && lastAction == -1 && attackTarget != null
							&& ((distX) > 0 ? (distX) : -(distX)) < 40
							&& ((distY) > 0 ? (distY) : -(distY)) < 40
							&& blocked == false) {
						System.out.println("6");
						keyHold = 1;
						actionFlags |= 1;
						blocked2 = true;

					} else if (isAttackBoss && (dx > 0 ? dx : -dx) < 25 && (dy > 0 ? dy : -dy) < 25
							&& (lastAction == -1 || lastAction == 32)) {

						System.out.println("8");
						keyHold = 262144;
						actionFlags |= 0x40000;

					} else if (((dx > 0 ? dx : -dx) < frameRate && (dy > 0 ? dy : -dy) < frameDelay)
							|| (targetSprite != null && (goalX - mapHeight > 0 ? goalX - mapHeight
									: -(goalX - mapHeight)) < 20
									&& (selectedIndex2 - lastKey > 0 ? selectedIndex2 - lastKey : -(selectedIndex2
											- lastKey)) < 20)) {
						System.out.println("9");
						if (lastAction == -1 || lastAction == 32) {
							if (!isAttackBoss && pendingAction == -1) {
								if (!isAttackBoss) {
									keyHold = 32;
									actionFlags |= 0x20;
									pendingKey = keyHold;
								}
							} else {
								keyHold = 32;
								actionFlags |= 0x20;
								pendingKey = keyHold;
							}
						}

					} else if (lastAction != 32 && dx > frameRate) {
						System.out.println("10");
						System.out.println(
								"111111111111111111111444444444444444444444447777777777777777");
						if (dy > frameDelay) {
							System.out.println("10 :::: 1");
							keyHold = 2;
							actionFlags |= 2;
						} else if (dy < -frameDelay) {
							System.out.println("10::::::2");
							keyHold = 128;
							actionFlags |= 0x80;
						} else {
							System.out.println("10 :::::3");
							keyHold = 16;
							actionFlags |= 0x10;
						}

					} else if (lastAction != 32 && dx < -frameRate) {
						System.out.println("11");
						System.out.println(
								"333333333333333333333333333336666666666666666666666666666666999999999999999999999999");
						if (dy > frameDelay) {
							keyHold = 8;
							actionFlags |= 8;
						} else if (dy < -frameDelay) {
							keyHold = 512;
							actionFlags |= 0x200;
						} else {
							keyHold = 64;
							actionFlags |= 0x40;
						}

					} else if (lastAction != 32) {
						System.out.println("12");
						System.out.println(
								"2222222222222222222222222288888888888888888888888888888");
						if (dy > frameDelay) {
							keyHold = 4;
							actionFlags |= 4;
						} else {
							keyHold = 256;
							actionFlags |= 0x100;
						}

					}

					if (keyHold != -1) {
						System.out.println("13");
					}
					System.out.println("KEy Pressed " + keyHold + " pr " + lastAction + " dx " + dx + " dy " + dy
							+ " tx " + mapHeight + " ty " + lastKey + " cx "
							+ 0 + " cy " + 0);
					break;
				default:
					break;

			}
			// Stored for the next tick's lastAction checks.
			lastAction = keyHold;
		}
		// tileFlags is dropped once, and the collector is asked to reclaim it.
		if (tileFlags != null) {
			tileFlags = null;
			System.gc();
		}

		hasSound = true;
		menuChanged = false;

		// Menu idle timeout. The first tick sets flashTimer to -1 and stamps startTime. Later
		// ticks wait 10 s of animClock, then open one of two menus depending on lastKeyCode. While
		// flashTimer is -1, the tick returns here and skips everything below.
		if (inMenu && pauseDepth == 0) {
			if (flashTimer == 0) {
				flashTimer--;
				startTime = System.currentTimeMillis();
			} else if (flashTimer == -1) {

				if (animClock < startTime) {
					startTime = animClock;
				}

				if ((animClock - startTime) >= 10 * 1000L && startTime > 0) {
					clearMessages();

					if (lastKeyCode != -1) {
						startMenu(deathFrames, bufferB);
						setMode(3);
					} else {
						resetState2();
						menuLayout = expectedLevel;
						setMode(4);
					}

					// With startTime back at 0, the startTime > 0 test keeps the timeout from
					// firing again.
					startTime = 0;
				}
				return;
			}
		}

		// The phase flips every 120000 of pauseTime. At 125 per tick, that is every 960 ticks.
		// flags3[5] forces phase 1.
		int treeState = (int) (pauseTime / 120000L) & 1;
		if (visibleFlags[5]) {
			treeState = 1;
		}

		if (treeState == 0) {
			if (centerView) {

				// Resetting lastCellX/Y to -1 defeats the camera idle skip below, so the view is
				// recomputed on the tick the phase changes.
				lastCellX = -1;
				lastCellY = -1;

			}
			SpriteSheet.effectEnabled = false;
			centerView = false;
			hourOfDay = -1;
		} else {
			if (!centerView) {
				spawnWave();
			}

			if (!centerView) {
				lastCellX = -1;
				lastCellY = -1;
			}

			SpriteSheet.effectEnabled = true;
			centerView = true;
			// Seconds mod 120, divided by 15, gives 0–7, and values 4–7 fold back to 3–0, so
			// hourOfDay rises and then falls. Example: 75 s gives 5, which folds to 8-5-1 = 2.
			int cycleSecond = (int) ((pauseTime / 1000L) % 120L);
			hourOfDay = cycleSecond / 15;
			if (hourOfDay >= 4) {
				hourOfDay = (8 - hourOfDay) - 1;
			}
		}
		if (centerView) {
			logoSprite.setPalette(1);
		} else {
			logoSprite.setPalette(0);
		}

		if (!debugDraw) {
			stage++;
			comboCount++;
			actionCounter++;
		}
		// With hideHud set, the tick ends here, so the camera, player and clocks do not advance.
		if (hideHud) {
			return;
		}

		storeFollowerTypes();
		if (!aiOnly) {
			if (!debugDraw) {
				// Within 768 units (3 px) of the goal on both axes, the camera stops, and state 2
				// counts as arrived and becomes 3.
				if ((cursorSlot - tileCursorY > 0 ? cursorSlot - tileCursorY : -(cursorSlot - tileCursorY)) < 768 &&
						(tileCursorX - rowSlot > 0 ? tileCursorX - rowSlot : -(tileCursorX - rowSlot)) < 768) {
					camVelocityX = 0;
					camVelocityY = 0;

					updateView();

					if (cameraState == 2) {
						cameraState = 3;
					}

				} else {
					// The camera stays put when it is idle (state 0), the player is still with
					// flag 8 clear, focusSprite lacks both bits of 3, and the last cell is known.
					if (!(cameraState == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0 &&
							(focusSprite.flags & 3) != 3 && lastCellX != -1 && lastCellY != -1)) {

						int prevCamX = cursorSlot;
						int prevCamY = tileCursorX;

						if (cameraState == 2) {
							if (currentLevel3 == 0) {
								// Moves one tenth of the remaining gap each tick. Example: camera
								// 0 and goal 2000 gives (4000 + 0) / 20 = 200.
								cursorSlot = (((tileCursorY << 1) + cursorSlot * 18) / 20);
								tileCursorX = (((rowSlot << 1) + tileCursorX * 18) / 20);
							} else {

								cursorSlot += camVelocityX * 125;
								tileCursorX += camVelocityY * 125;

								// Once within one step of the goal, velocity is recomputed as
								// gap/250, so the next step covers half the gap. Gaps under 250
								// give 0, and then state 3 is reached.
								if (camVelocityX != 0
										&& (cursorSlot - tileCursorY > 0 ? cursorSlot - tileCursorY : -(cursorSlot - tileCursorY)) <= (
												camVelocityX * 125 > 0 ? camVelocityX * 125
														: -(camVelocityX * 125))) {

									camVelocityX = (tileCursorY - cursorSlot) / 250;
								}

								if (camVelocityY != 0
										&& (tileCursorX - rowSlot > 0 ? tileCursorX - rowSlot : -(tileCursorX - rowSlot)) <= (
												camVelocityY * 125 > 0 ? camVelocityY * 125
														: -(camVelocityY * 125))) {

									camVelocityY = (rowSlot - tileCursorX) / 250;
								}
							}

							if (camVelocityX == 0 && camVelocityY == 0) {
								cameraState = 3;
							}

						} else {
							// Outside state 2, the velocity step is added, plus 125/900 (about
							// 14%) of the gap.
							cursorSlot += camVelocityX * 125;
							tileCursorX += camVelocityY * 125;

							cursorSlot += (tileCursorY - cursorSlot) * 125 / 900;
							tileCursorX += (rowSlot - tileCursorX) * 125 / 900;
						}

						// Clamped to the fixed bounds 0..1380096 and 0..835840 before the player
						// check.
						cursorSlot = (0 > cursorSlot) ? 0 : cursorSlot;
						tileCursorX = (0 > tileCursorX) ? 0 : tileCursorX;

						cursorSlot = (cursorSlot > 1380096) ? 1380096 : cursorSlot;
						tileCursorX = (tileCursorX > 835840) ? 835840 : tileCursorX;

						// Undo the move if the player would leave the visible area
						if (cameraState == 0 && canLand && ((cursorSlot - player.getCenterX() + 30720 > 0
								? cursorSlot - player.getCenterX() + 30720
								: -(cursorSlot - player.getCenterX() + 30720)) > 30720
								&& player.getCenterX() > 0 && player.getCenterX() < 5632
								|| (tileCursorX - player.getCenterY() + 32512 > 0
										? tileCursorX - player.getCenterY() + 32512
										: -(tileCursorX - player.getCenterY() + 32512)) > 32512
										&& player.getCenterY() > 0 && player.getCenterY() < 3520)) {

							// The test |cameraX - cx + 30720| > 30720 holds when the player's
							// centre is left of cameraX or more than 61440 to its right. In that
							// case the saved prevCamX/prevCamY position is restored.
							camVelocityX = 0;
							camVelocityY = 0;

							cursorSlot = prevCamX;
							tileCursorX = prevCamY;
						}

						// Pixel camera position, taken only after clamping and the restore.
						cameraX3 = cursorSlot >> 8;
						cameraY3 = tileCursorX >> 8;
						updateView();
					}
				}
			}
			// Draw offset is the negated camera, with Y moved down 18 px.
			cameraX4 = (-cameraX3);
			cameraY4 = (-cameraY3) + 18;

		} else {
			cameraX4 = (-(cameraX3 + scrollX2));
			cameraY4 = (-(cameraY3 + scrollY2));

			// In aiOnly mode, cullLeft/cullTop drift by push * 125 and are kept so that the offset
			// plus twice the width or height stays below 122880 or 130048.
			cullLeft = cullLeft + (pushX * 125);
			cullTop = cullTop + (pushY * 125);
			if (cullLeft < 0)
				cullLeft = 0;
			else if ((cullLeft + (cullWidth << 1)) >= 122880)
				cullLeft = 122880 - (cullWidth << 1) - 1;
			if (cullTop < 0)
				cullTop = 0;
			else if (cullTop + (cullHeight << 1) >= 130048)
				cullTop = 130048 - (cullHeight << 1) - 1;
			// Bounce: bounceOffset grows by animTimer*125 while animTimer loses 11 per tick, and
			// below 8448 it also loses 2/5 of itself. Example: animTimer 100 gives offset 12500
			// and timer 89.
			if (animTimer > 0 || bounceOffset > 0) {
				bounceOffset = bounceOffset + (animTimer * 125);
				animTimer = animTimer - 11;
				if (bounceOffset < 8448)
					animTimer -= (animTimer << 1) / 5;
			} else if (bounceOffset < 0) {
				bounceOffset = 0;
				animTimer = 0;
			}
			// Sine wobble indexed from the low 16 bits of frameCounter. It is halved again while
			// pushing.
			int wobbleX = sine((int) (frameCounter & 0xffffL) * 10) / 2;
			int wobbleY = sine(64 - (int) (frameCounter & 0xffffL) * 15) / 2;
			if (pushX != 0 || pushY != 0) {
				wobbleX /= 2;
				wobbleY /= 2;
			}

			cullLeft += wobbleX;
			cullTop += wobbleY;

			scrollX2 = (cullLeft >> 8);
			scrollY2 = (cullTop - bounceOffset) >> 8;
		}
		updateSpawning();
		EntityLogic.tickBlink();

		updateGameState();

		if (aiOnly) {

			// player.frame advances 125 per tick while gameOver3 is set or it is below minDamage.
			if (gameOver3 || player.stateTime < minDamage) {
				player.stateTime += 125;

			}

			int dir = -1;

			// Held-key masks map to eight directions. The first matching mask wins, and the
			// combined masks (0x2040, 0x1010, 0x404, 0x900) are checked before the single bits.
			if ((heldKeys & 0x2040) != 0) {
				dir = 0;
			} else if ((heldKeys & 0x1010) != 0) {
				dir = 8;
			} else if ((heldKeys & 0x404) != 0) {
				dir = 4;
			} else if ((heldKeys & 0x900) != 0) {
				dir = 12;
			} else if ((heldKeys & 8) != 0) {
				dir = 2;
			} else if ((heldKeys & 2) != 0) {
				dir = 6;
			} else if ((heldKeys & 0x80) != 0) {
				dir = 10;
			} else if ((heldKeys & 0x200) != 0) {
				dir = 14;
			}

			// holdEnergy ramps linearly with hold time up to stats[5]. Example: with stats[5]=300, two
			// ticks give 2*300*2*125/1000 = 150, and four ticks reach the cap of 300.
			if (heldKeys != 0) {
				jumpHoldFrames++;
			} else {
				jumpHoldFrames = 0;
			}

			int holdEnergy = (2 * player.stats[5] * jumpHoldFrames * 125) / 1000;
			if (holdEnergy > player.stats[5]) {
				holdEnergy = player.stats[5];
			}
			if (dir >= 0) {
				player.setHeading(dir);

				player.energy = holdEnergy;
				// The direction vector is taken from Actor.dirDeltaX pairs at index dir*2 and
				// dir*2+1. Integer health/100 means health under 100 adds nothing.
				player.velX += (Sprite.dirVectors[player.attrs[1] << 1] * (player.energy / 100)) / 3;
				player.velY += (Sprite.dirVectors[(player.attrs[1] << 1) + 1] * (player.energy / 100)) / 3;
			}
			// Velocity keeps 3/4 of itself each tick, and pushX/pushY are 22/16 of the pixel
			// velocity.
			player.velX *= 3;
			player.velY *= 3;
			player.velX /= 4;
			player.velY /= 4;

			pushX = ((player.velX >> 8) * 22) / 16;
			pushY = ((player.velY >> 8) * 22) / 16;

			// Once frame passes maxDamage: fadeSpeed 0 restarts the level with delayI 379, while a
			// positive fadeSpeed is spent and the gear restored. Bit 4 of dirtyFlags is raised in
			// both cases.
			if (gameOver3 && player.stateTime > maxDamage) {
				gameOver3 = false;
				if (fadeSpeed == 0) {
					delayI = 379;
					restartLevel2();
				} else if (fadeSpeed > 0) {
					fadeSpeed--;
					currentGear = defaultGear;
				}
				dirtyFlags |= 4;
			}
			if (checkTrigger()) {
			}
		} else {
			// Outside aiOnly mode, the player reads the controls, moves, and collides against
			// spriteLists[0].
			tick();
			player.updateTargetPosition();
			player.collideWithSprites(spriteLists[0], true, false);
		}
		// Sprites, projectiles, clocks and the menu check run only in screenMode 5.
		if (!(screenMode == 5)) {
			return;
		}

		updateActors();
		updateProjectiles();
		// Clocks advance 125 per tick unless in aiOnly mode or at a checkpoint. frameStartTime
		// advances only while currentLevel3 is negative, and flashTimer counts down to 0.
		if (!(aiOnly) && !checkpointFlag) {
			updateStats();
			if (currentLevel3 < 0) {
				frameStartTime += 125L;
			}
			pauseTime += 125L;
			if (flashTimer > 0) {
				flashTimer--;
			}
		}
		// Event 0x1a requests an exit and drops currentScreen.
		if ((actionCode = peekEvent()) == 0x1a) {
			exitRequested2 = true;
			currentScreen = null;
		}
		// The menu opens only when none of the blocking states hold. Otherwise exitRequested2
		// stays set, and the request is retried on later ticks.
		if ((flags & 0x408000) != 0 || ready || exitRequested2) {
			if (!checkpointFlag && pauseDepth == 0 && pendingText == "" && (gameMode != 37 || bonusId != 1)
					&& !gameOver2 && !bossFlag && !inMenu && animPhase == -1) {
				exitRequested2 = false;
				stopPlayer(255);

				startMenu(frameSequence, animNormalB);
				setMode(3);
			}
		}
	}


    // ---- members from GameEngine.8.java ----
/*
 * Runs several screens from static state on a Canvas: a map renderer that paints one 32x32 block
 * per call, a wrapping noise tile painter, a repeat-the-sequence memory game and the setup of a
 * timed round. The memory game cycles through phase 3, phase 1 and phase 2. Phase 3 reveals the
 * first shownLength symbols of an 8-symbol sequence, one per second. Phase 1 waits for the player
 * to match them by key or by touching a button, and phase 2 awards the result and frees the game's
 * graphics. drawSequence and updateMemoryGame share elapsed, shownLength, lastShownStep and
 * highlightKey, and startMemoryGame must run before updateMemoryGame. startMiniGame loads its
 * table and text and allocates cells and colors before resetRound writes into them.
 */
    /**
     * Does one unit of map work chosen by renderStep: step 0 sets the clip, margin and a 180/256
     * by 196/256 scale and resets the cursor; steps 1 to mapPixels.length / 1024 draw one block
     * each; any later step calls setState(13).
     */
    private static void renderMapStep() {
        if (lastAction2 == 0) {
            drawGraphics.setClip(0, 0, 264, 286);
            drawState = 22;
            cellWidth = 180;
            cellHeight = 196;
            // Scales are fractions of 256, so the clamp keeps a block from being drawn larger than
            // its source.
            if (cellWidth > 256) {
                cellWidth = 256;
            }
            if (cellHeight > 256) {
                cellHeight = 256;
            }
            lastCellX = -1;
            lastCellY = -1;
            return;
        }
        // Each step draws one 32x32 block of the map; blocks are laid out 8 per row
        if (lastAction2 <= pixelData.length / 1024) {
            int block;
            // Block 9, for example, sits at column 1, row 1, giving left = 32 and top = 32; these
            // origins are not scaled, only the offsets inside a block are.
            int left = (block = lastAction2 - 1) % 8 << 5;
            int top = block / 8 << 5;
            for (int px = 0; px < 32; px++) {
                for (int py = 0; py < 32; py++) {
                    int value;
                    // Each block owns 1024 bytes stored row by row, so pixel (px, py) of block b
                    // is at b * 1024 + py * 32 + px; byte 255 always paints palette[2].
                    if ((value = pixelData[(block << 10) + px + (py << 5)] & 0xff) == 255) {
                        drawGraphics.setColor(clipStack[2]);
                    } else {
                        // four 2-bit palette indices are packed into each byte
                        drawGraphics.setColor(clipStack[paletteBits[value / 4] >> (3 - (value & 3) << 1) & 3]);
                    }
                    // With mapScaleX 180, px = 31 gives 31 * 180 / 256 = 21, so a 32-pixel block
                    // row spans 22 target pixels and several source pixels can hit the same one,
                    // the last drawn winning.
                    drawGraphics.fillRect(left + px * cellWidth / 256, top + py * cellHeight / 256, 1, 1);
                }
            }
        } else {
            setMode(13);
        }
    }

    /**
     * Paints every pixel in [startX, endX) by [startY, endY) into a 48x48 tile that wraps,
     * colouring each with palette[noise(...)], so noise must return a valid palette index; an
     * empty range on either axis draws nothing.
     */
    private static void drawNoiseTile(int startX, int startY, int endX, int endY) {
        if (startX != endX && startY != endY) {
            for (int x = startX; x < endX; x++) {
                int tileX;
                // Java's % keeps the sign of x, so negatives are shifted up: x = -5 gives -5 + 48
                // = 43.
                if ((tileX = x % 48) < 0) {
                    tileX += 48;
                }
                for (int y = startY; y < endY; y++) {
                    int shade = terrainAt(x * cellSize << 8, y * cellSize << 8);
                    int tileY;
                    if ((tileY = y % 48) < 0) {
                        tileY += 48;
                    }
                    backBuffer.setColor(clipStack[shade]);
                    backBuffer.fillRect(tileX, tileY, 1, 1);
                }
            }
            return;
        }
    }

    /**
     * Resets odds, skip cost and text state and builds the first sequence; mode 4 clears hintFlags
     * so every hint appears once, while any other mode sets all bits and shows none.
     */
    private static void startMemoryGame() {
        viewHeight2 = 50;
        progressBase = 50;
        selectedIndex = 0;
        pendingText = "";
        difficultyIndex = 0;
        dialogDelay = -1;
        if (currentLevel3 == 4) {
            progress = 0;
        } else {
            progress = 255;
        }
        generateSequence();
        stopPlayer(255);
    }

    /**
     * Fills the first 8 entries of sequence, then restarts the reveal at one symbol in phase 0;
     * symbols 2, 4, 6 and 8 double as bit numbers into keyStates.
     */
    private static void generateSequence() {
        byte[] symbols = {4, 6, 8, 2};
        for (int step = 0; step < 8; step++) {
            // no symbol may appear three times in a row
            do {
                // randomInt(0, 4) indexes a four-entry array, so its upper bound must be
                // exclusive.
                keyBuffer[step] = symbols[randomRange(0, 4)];
            } while (step >= 2 && keyBuffer[step] == keyBuffer[step - 1] && keyBuffer[step] == keyBuffer[step - 2]);
        }
        maxStep = 1;
        exitCode = 0;
    }

    /**
     * Runs one frame: handles dismiss and cancel keys, reloads graphics when needsReload is set,
     * advances elapsed, then runs phases 3, 1 and 2 in that order, so phase 3 can hand over to
     * phase 1 within the same call.
     */
    private static void updateMemoryGame() {
        if ((actionCode = peekEvent()) == 11 && exitCode == 1 && pendingText == "") {
            exitRequested = true;
            currentScreen = null;
        } else if (actionCode == 14 && pendingText != "") {
            removeEvent(14);
            currentScreen = null;
            actionFlags |= 0x20;
        } else if (actionCode == 10 && pendingText != "") {
            currentScreen = null;
            actionFlags |= 0x10000;
        }
        // Sprite sheet 5 and resources 8 to 13 load only when missing, and phase 2 frees them, so
        // needsReload must be set again before another game uses them.
        if (needsLoad) {
            if (sprites[5] == null) {
                loadResource("/d");
                byte[] data = takeChunk(5);
                sprites[5] = new SpriteSheet();
                sprites[5].loadData(data, 0);
                unloadResource();
            }
            if (tileData == null || tileData[8] == null) {
                loadResource("/n");
                for (int id = 8; id <= 13; id++) {
                    loadSound(id);
                }
                unloadResource();
                System.gc();
            }
        }
        needsLoad = false;
        // A paused timer also freezes the reveal and the phase 2 delay, since both read elapsed.
        if (!ready) {
            startTime2 += frameDelta;
        }
        if (exitCode == 3) {
            if ((progress & 1) == 0) {
                System.out.println("PRESSED 55555555555555");
                lastAction2 = 0;
                pendingText = getStringAt(1, 4);
                progress |= 1;
            }
            // While a hint is up elapsed stays 0, so the reveal starts only after it closes; with
            // shownLength 3 the symbols appear after 2000, 3000 and 4000 ms and input opens after
            // 5000 ms, matching drawSequence.
            if (pendingText == "") {
                int time;
                if ((time = (int) startTime2) > 1000 + ((1 > maxStep ? 1 : maxStep) + 1) * 1000) {
                    selectedIndex = 0;
                    dirtyFlags |= 0xffff;
                    exitCode = 1;
                }
            } else {
                startTime2 = 0L;
            }
        }
        if (exitCode == 1) {
            int count = 0;
            int touched = -1;
            System.out.println("check checkc check check check ");
            // A touch counts when the pointer is within 25 pixels of a button centre on both axes;
            // buttons are tried from 0 to 4 and the first hit wins, so buttonX and buttonY need at
            // least 5 entries.
            for (int button = 0; button <= 4; button++) {
                if ((sizeTableX[button] - touchX > 0 ? sizeTableX[button] - touchX : -(sizeTableX[button] - touchX)) <= 25
                        && (sizeTableY[button] - touchY > 0 ? sizeTableY[button] - touchY : -(sizeTableY[button] - touchY)) <= 25) {
                    touched = button;
                    System.out.println(new StringBuffer()
                            .append("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS          ").append(touched)
                            .toString());
                    break;
                }
            }
            int pressed = touched;
            if (touched != -1) {
                System.out.println(new StringBuffer().append("--------------------------------->>>>").append(pressed)
                        .toString());
                // a touched button acts like the matching key
                switch (pressed) {
                    case 0:
                        actionFlags |= 4;
                        break;
                    case 1:
                        actionFlags |= 0x10;
                        break;
                    case 2:
                        actionFlags |= 0x40;
                        break;
                    case 3:
                        actionFlags |= 0x100;
                        break;
                    case 4:
                        actionFlags |= 1;
                        break;
                    default:
                        break;
                }
            }
            if ((progress & 2) == 0) {
                lastAction2 = 0;
                pendingText = getStringAt(1, 5);
                progress |= 2;
            }
            if (pendingText == "") {
                // Nothing happens until the expected symbol's bit or the pay bit 0 is held; any
                // other symbol bit within 0x154 counts as a mistake.
                if ((flags & 1 << keyBuffer[selectedIndex]) == 0 && (flags & 1) == 0) {
                    if ((flags & 0x154) != 0) {
                        // wrong key: the sequence starts over
                        queueSound(13);
                        // The reported key is the symbol whose bit is set, the last tested winning
                        // if several are held: bit 0x10 gives 4, bit 0x100 gives 8.
                        int wrongKey = 0;
                        if ((flags & 4) != 0) {
                            wrongKey = 2;
                        }
                        if ((flags & 0x10) != 0) {
                            wrongKey = 4;
                        }
                        if ((flags & 0x40) != 0) {
                            wrongKey = 6;
                        }
                        if ((flags & 0x100) != 0) {
                            wrongKey = 8;
                        }
                        buttonBits = wrongKey;
                        flashTicks = 3;
                        // generateSequence below sets shownLength back to 1 and phase to 0, and
                        // successRate falls back to initialRate.
                        maxStep = 0;
                        if ((progress & 8) == 0) {
                            lastAction2 = 0;
                            pendingText = getStringAt(1, 7);
                            progress |= 8;
                        }
                        generateSequence();
                        dirtyFlags |= 1;
                        sprites[5].setPalette(1);
                        progressBase = viewHeight2 = progressBase;
                        selectedIndex = 0;
                    }
                } else {
                    int sound = -1;
                    buttonBits = keyBuffer[selectedIndex];
                    flashTicks = 3;
                    if ((flags & 1) != 0) {
                        // paying skips the current step
                        if (costTable[difficulty] + bonusAmount < 100 * byteE[difficultyIndex]) {
                            lastAction2 = 0;
                            pendingText = getStringAt(0, 205);
                            choiceA = -1;
                            flashTicks = -1;
                            return;
                        }
                        sound = 12;
                        dirtyFlags |= 0xffff;
                        addScore(-100 * byteE[difficultyIndex]);
                        // Each paid skip moves to the next cost entry, stopping at the last one,
                        // so skips never get cheaper.
                        if (difficultyIndex < byteE.length - 1) {
                            difficultyIndex++;
                        }
                    }
                    if (sound == -1) {
                        // Tones follow the symbol: 2 gives sound 8, 4 gives 9, 8 gives 10 and 6
                        // gives 11; a paid skip plays 12 instead.
                        int tone = 0;
                        if (keyBuffer[selectedIndex] == 4) {
                            tone = 1;
                        }
                        if (keyBuffer[selectedIndex] == 8) {
                            tone = 2;
                        }
                        if (keyBuffer[selectedIndex] == 6) {
                            tone = 3;
                        }
                        sound = 8 + tone;
                    }
                    queueSound(sound);
                    dirtyFlags |= 4;
                    if ((progress & 4) == 0) {
                        lastAction2 = 0;
                        pendingText = getStringAt(1, 6);
                        progress |= 4;
                    }
                    selectedIndex++;
                    if (maxStep < selectedIndex) {
                        maxStep = selectedIndex;
                    }
                    if (selectedIndex >= maxStep) {
                        // Repeating the whole revealed prefix adds the remaining gap divided by
                        // the symbols still to come plus one: from 50, with sequenceLength 8 and
                        // sequencePos 3, it adds 50 / 6 = 8 to reach 58; at sequencePos 8 the
                        // divisor is 1 and it reaches 100.
                        if ((viewHeight2 += (100 - viewHeight2) / (itemCount - selectedIndex + 1)) > 100) {
                            viewHeight2 = 100;
                        }
                        dirtyFlags |= 0xffff;
                        // A complete sequence moves to phase 2; otherwise one more symbol is
                        // revealed, and lastShownStep = -1 makes drawSequence replay every tone
                        // from the start.
                        if (selectedIndex >= itemCount) {
                            if (dialogC != null && gameMode == 5 && (dialogC.flags & 0x800) != 0) {
                                viewHeight2 = 100;
                            }
                            startTime2 = 0L;
                            exitCode = 2;
                        } else {
                            maxStep++;
                            startTime2 = 0L;
                            lastSelectionId = -1;
                            exitCode = 3;
                        }
                    }
                }
            }
        }
        int time;
        // One second after completion the result is shown, a player 0 win counts as a challenge
        // win when mode is negative, the target is released and sprite sheet 5 and resources 8 to
        // 13 are freed.
        if (exitCode == 2 && (time = (int) startTime2) > 1000) {
            showMessage(getStringAt(0, 376), 1, true);
            if (difficulty == 0 && dialogC != null) {
                if (currentLevel3 < 0) {
                    gold++;
                } else {
                    pauseTimer++;
                }
                dialogC.flags &= ~0x20000;
                dialogC = null;
            }
            if (focusUnit != null && (focusUnit.flags & 0x8000000) != 0) {
                focusUnit.changeState(focusUnit.attrs[7], focusUnit.target);
            }
            runCommand(19);
            sprites[5] = null;
            for (int id = 8; id <= 13; id++) {
                unloadSound(id);
            }
        }
        // Cancelling works only while waiting for input with no text pending; it opens the quit
        // menu introFrames with the normal or alternate layout, then setMode(3).
        if (((flags & 0x408000) != 0 || exitRequested) && exitCode == 1 && pendingText == "") {
            exitRequested = false;
            startMenu(introFrames, menuChanged ? animNormalB : animNormalA);
            setMode(3);
        }
    }

    /**
     * Reveals the first shownLength symbols, at least one: slots appear after 500 ms and symbol i
     * after 1000 + (i + 1) * 1000 ms; the first frame showing a new symbol plays its tone and
     * highlights it, and lastShownStep keeps that to once per reveal.
     */
    private static void drawSequence(Graphics graphics) {
        int time = (int) startTime2;
        // Centres the row in 240 pixels: symbols are 19 wide with 2-pixel gaps, so 8 take 166 and
        // left = (240 - 166) >> 1 = 37; steps are 21 apart and +9 reaches a symbol's centre.
        int left = 240 - (itemCount * 19 + 2 * (itemCount - 1)) >> 1;
        for (int step = 0; step < (1 > maxStep ? 1 : maxStep); step++) {
            if (step == 0 && time > 500) {
                drawSequenceSlots();
            }
            // one more symbol is revealed every second
            if (time > 1000 + (step + 1) * 1000) {
                drawSymbol(graphics, left + step * 21 + 9, 55, keyBuffer[step], 1, false);
                if (step > lastSelectionId) {
                    stopPlayer(2);
                    int tone = 0;
                    if (keyBuffer[step] == 4) {
                        tone = 1;
                    }
                    if (keyBuffer[step] == 8) {
                        tone = 2;
                    }
                    if (keyBuffer[step] == 6) {
                        tone = 3;
                    }
                    queueSound(8 + tone);
                    lastSelectionId = step;
                    buttonBits = keyBuffer[step];
                    flashTicks = 3;
                }
            }
        }
    }

    /**
     * Frame 18 marks the first slot, 20 the last and 19 those between; with sequenceLength 1 the
     * lone slot gets 20 because the last-step test runs second.
     */
    private static void drawSequenceSlots() {
        int left = 240 - (itemCount * 19 + 2 * (itemCount - 1)) >> 1;
        for (int step = 0; step < itemCount; step++) {
            int frame = 19;
            if (step == 0) {
                frame = 18;
            }
            if (step == itemCount - 1) {
                frame = 20;
            }
            // The +27 matches the shift drawSymbol gives small symbols, keeping each symbol over
            // its slot.
            sprites[5].drawFrame(frame, left + step * 21 + 9 + 27, 55, 0);
        }
    }

    /**
     * Draws from sprite sheet 5 centred on (x, y): large symbols use frame symbol in a 50-pixel
     * box, small ones frame 9 + symbol shifted by 27, and a negative small symbol draws nothing.
     * Style 0 uses palette 3, style 2 palette 2, and style 1 palette 2 for small symbols 2, 4, 6
     * and 8 and 3 otherwise; palette 0 is always restored afterwards.
     */
    private static void drawSymbol(Graphics graphics, int x, int y, int symbol, int style, boolean large) {
        int paletteIndex = 3;
        System.out.println(new StringBuffer().append(" XXXX MINI").append(x).append("    ").append(y)
                .append("   NOOO").append(symbol).append("   ").append(style).toString());
        switch (style) {
            case 0:
                paletteIndex = 3;
                break;
            case 1:
                switch (symbol) {
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        paletteIndex = large ? 3 : 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                paletteIndex = 2;
                break;
            default:
                break;
        }
        sprites[5].setPalette(paletteIndex);
        if (large) {
            sprites[5].drawFrame(symbol, x - 25, y - 25, 0);
        } else if (symbol >= 0) {
            sprites[5].drawFrame(9 + symbol, x - 9 + 27, y - 9, 0);
        }
        sprites[5].setPalette(0);
    }

    /**
     * Text is placed at x = 120, the middle of the 240-pixel layout drawSequence uses, at the
     * given y.
     */
    private static void drawCenteredText(Graphics graphics, int x, int y, String text) {
        fontBase.drawText(text, 120, y, 3);
    }

    /**
     * Level comes from difficulty but is forced to 1 once streak reaches 1: level 0 gives 3 or 5,
     * level 1 gives 1, 3, 5 or 7, higher levels 0 to 7, given randomInt's exclusive upper bound.
     */
    private static int randomSymbol() {
        int symbolLevel = levelIndex;
        if (bufferFlags >= 1) {
            symbolLevel = 1;
        }
        int symbol;
        switch (symbolLevel) {
            case 0:
                symbol = 3 + 2 * randomRange(0, 2);
                break;
            case 1:
                symbol = 1 + 2 * randomRange(0, 4);
                break;
            default:
                symbol = randomRange(0, 8);
                break;
        }
        return symbol;
    }

    /**
     * roundTime comes from roundTimes by difficulty, or its last entry when difficulty is off; the
     * first 10 colours keep their RGB but get alpha 0xff; scores, counters and message are
     * cleared, phase ends at 6 and every dirty bit is set.
     */
    private static void resetRound() {
        if (multiPage) {
            speedIndex = levelIndexes[levelIndex];
        } else {
            speedIndex = levelIndexes[levelIndexes.length - 1];
        }
        for (int index = 0; index < 10; index++) {
            colorCache[index] = colorCache[index] & 0xffffff | 0xff000000;
        }
        exitCode = 1;
        dirtyFlags = 65535;
        for (int index = 0; index < board.length; index++) {
            board[index] = 33554176;
        }
        frameCounter4 = 0;
        startTime2 = System.currentTimeMillis();
        elapsedSec = 0;
        angle = 360;
        bufferFlags = 0;
        lastCell = 255;
        dirCode = -1;
        statusText = "";
        highlightIndex = 0;
        delayCounter = 0;
        pressCount = 0;
        exitCode = 6;
        stopPlayer(255);
    }

    /**
     * Loads table 2 from resource 40 of /o and two texts as bytes, then allocates cells and colors
     * before resetRound, which writes all 196 cells and the first 10 colours.
     */
    private static void startMiniGame(boolean enabled) {
        multiPage = enabled;
        loadResource("/o");
        buildStringTable(2, takeChunk(40), null);
        unloadResource();
        pieceSetA = SpriteSheet.toBytes(getStringAt(2, 72));
        helpBytes = SpriteSheet.toBytes(getStringAt(2, 73));
        board = new int[196];
        colorCache = new int[10];
        levelIndex = 0;
        resetRound();
    }


    // ---- members from GameEngine.9.java ----
/*
 * Runs a word-search puzzle on a 14 by 14 letter grid, and also the step that returns from a pause
 * screen to an actor-based level. updateState is the per-tick logic. In mode 6 it places words one
 * at a time and then fills the rest of the grid with letters. Mode 5 pages a wrapped message, mode
 * 1 handles the cursor, touches and letter selection against the placed words, and mode 2 waits
 * for a key once every word is found. It asks for repaints by setting bits in dirtyFlags, which
 * drawScreen paints and then clears, while drawCell repaints single cells at once.
 */
/**
 * Every member is static, so there is one board, one word table and one set of timers at a time;
 * apart from the drawCell calls made inside updateState, painting waits until drawScreen next
 * runs.
 */
    /**
     * Runs one tick of the puzzle, branching on exitCode; the mode blocks are tested in turn
     * within one call, so a mode set by the building block at the end only takes effect on the
     * next call.
     */
    private static void updateState() {
        // Events 10 and 11 become backRequested and exitRequested, which the mode 2 and mode 1
        // blocks below consume; currentScreen is dropped in both cases.
        actionCode = peekEvent();
        if(actionCode == 10) {
            backRequested = true;
            currentScreen = null;
        } else
        if(actionCode == 11) {
            exitRequested = true;
            currentScreen = null;
        }
        if(exitCode == 1)
        {
            // A touch counts only inside the grid and not on the 3-pixel gap after each 13-pixel
            // cell; e.g. touchX 47 and touchY 64 leave remainders 2 and 4, giving column 47/15-1 =
            // 2 and row 64/15-2 = 2.
            if(touchX >= 15 && touchX <= 222 && touchY >= 30 && touchY <= 237 && !blocked2 && touchX % 15 <= 12 && touchY % 15 <= 12)
            {
                prevRow = cursorCol;
                prevCol = cursorRow;
                cursorCol = touchX / 15 - 1;
                cursorRow = touchY / 15 - 2;
                moved = true;
            }
            // A touch on the cell the cursor already held sets bit 0x20 in actionFlags, and
            // clearing moved reports it only once.
            if(prevRow == cursorCol && prevCol == cursorRow && moved)
            {
                System.out.println("Heloo hrw ");
                actionFlags |= 0x20;
                moved = false;
            }
            // Remaining seconds by the clock; the cast applies before the division, so the elapsed
            // milliseconds are truncated to int first.
            int secondsLeft = 360 - (int)(System.currentTimeMillis() - startTime2) / 1000;
            // elapsedSec goes up once whenever this value differs from angle, which drawScreen
            // resyncs on each timer repaint requested here, so it tracks seconds as long as
            // repaints keep up.
            if(angle != secondsLeft)
            {
                elapsedSec++;
                dirtyFlags |= 0x10;
            }
            // Any key press clears the direction and the bit tests below set it again; when
            // several direction bits are set, the last test, down, wins.
            if(pressedKey != 0)
                dirCode = -1;
            if((flags & 0x1010) != 0)
            {
                lastAction2 = 2;
                dirCode = 8;
            }
            if((flags & 0x2040) != 0)
            {
                lastAction2 = 2;
                dirCode = 0;
            }
            if((flags & 0x404) != 0)
            {
                lastAction2 = 2;
                dirCode = 4;
            }
            if((flags & 0x900) != 0)
            {
                lastAction2 = 2;
                dirCode = 12;
            }
            // A step happens only in a call where a direction bit set lastAction2 to 2, and
            // zeroing it afterwards stops a dirCode left from an earlier call from moving the
            // cursor again; each step is clamped to 0..13.
            if(dirCode == 8 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorCol--;
                if(cursorCol < 0)
                    cursorCol = 0;
            }
            if(dirCode == 0 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorCol++;
                if(cursorCol >= 14)
                    cursorCol = 13;
            }
            if(dirCode == 4 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorRow--;
                if(cursorRow < 0)
                    cursorRow = 0;
            }
            if(dirCode == 12 && lastAction2 >= 2)
            {
                lastAction2 = 0;
                cursorRow++;
                if(cursorRow >= 14)
                    cursorRow = 13;
            }
            // When the countdown runs out, the typed letters and the word in progress are dropped;
            // the status box is repainted on every tick meanwhile so its blink can change.
            if(delayCounter > 0)
            {
                delayCounter -= 125;
                if(delayCounter <= 0)
                {
                    statusText = "";
                    lastCell = 255;
                }
                dirtyFlags |= 1;
            }
            // Select toggles bit 1 of the cursor cell; state is the new low byte of that cell.
            if((flags & 0x4020) != 0)
            {
                dirtyFlags |= 1;
                int state = (board[cursorRow * 14 + cursorCol] & 0xff) ^ 1;
                board[cursorRow * 14 + cursorCol] = board[cursorRow * 14 + cursorCol] & 0xffffff00 | state & 0xff;
                // Deselecting with at most one letter matched just resets the attempt and returns,
                // which skips the time-out and exit checks for this tick.
                if(highlightIndex <= 1 && (state & 1) == 0)
                {
                    statusText = "";
                    highlightIndex = 0;
                    SpriteSheet.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    SpriteSheet.restoreGraphics();
                    return;
                }
                // Cells of found words (bit 2) and selections during the pause after a found word
                // are only repainted, with no matching, and also return early.
                if((state & 2) != 0 || delayCounter > 0)
                {
                    SpriteSheet.setGraphics(drawGraphics);
                    drawCell(drawGraphics, cursorRow, cursorCol);
                    SpriteSheet.restoreGraphics();
                    return;
                }
                // wordIndex is the cell's word index (255 for filler) and letterCode its letter code.
                int wordIndex = board[cursorRow * 14 + cursorCol] >> 16 & 0xff;
                int letterCode = board[cursorRow * 14 + cursorCol] >> 24 & 0xff;
                // Selecting a filler cell or a cell of another word restarts the attempt from this
                // cell.
                if(wordIndex == 255 || lastCell != wordIndex)
                {
                    statusText = "";
                    highlightIndex = 0;
                    startRow = cursorCol;
                    startCol = cursorRow;
                }
                boolean deselectOthers = true;
                // Matching goes on only from a word's first cell (bit 4) or from an attempt
                // already under way.
                if(wordIndex != 255 && ((state & 4) != 0 || highlightIndex != 0))
                {
                    int col = colorCache[wordIndex] >> 8 & 0xff;
                    int row = colorCache[wordIndex] & 0xff;
                    int wordDir = colorCache[wordIndex] >> 16 & 0xff;
                    int wordStringIndex = colorCache[wordIndex] >> 24 & 0xff;
                    String word = getStringAt(2, 0 + (wordStringIndex & 0xff));
                    // The letter must be the one the word expects next, and the cell must touch
                    // the last accepted one, diagonals included; e.g. a last cell at column 3, row
                    // 5 accepts any cell in columns 2..4 and rows 4..6.
                    if((word.charAt(highlightIndex) & 0xff) == letterCode && (startRow - cursorCol > 0 ? startRow - cursorCol : -(startRow - cursorCol)) <= 1 && (startCol - cursorRow > 0 ? startCol - cursorRow : -(startCol - cursorRow)) <= 1)
                    {
                        startRow = cursorCol;
                        startCol = cursorRow;
                        if(highlightIndex != 0)
                            deselectOthers = false;
                        // Walks the word from its first cell in its direction; the word counts as
                        // found only when every one of its cells is selected.
                        int selectedCount = 0;
                        for(; selectedCount < word.length(); selectedCount++)
                        {
                            int walkBits = board[row * 14 + col] & 0xff;
                            if((walkBits & 1) == 0)
                                break;
                            col += dirX2[wordDir];
                            row += dirY2[wordDir];
                        }

                        // 0xa repaints the score and the word list. Words with a string index
                        // below 10 score 100 and others 10 per letter, so a 6-letter word at index
                        // 12 gives 60.
                        if(selectedCount == word.length())
                        {
                            dirtyFlags |= 0xa;
                            int scoredIndex = colorCache[wordIndex] >> 24 & 0xff;
                            if(scoredIndex < 10)
                                frameCounter4 += 100;
                            else
                                frameCounter4 += 10 * word.length();
                            col = colorCache[wordIndex] >> 8 & 0xff;
                            row = colorCache[wordIndex] & 0xff;
                            // Marks every cell of the word as found (bit 2) and repaints each one
                            // at once.
                            for(int letterIdx = 0; letterIdx < word.length(); letterIdx++)
                            {
                                int markBits = board[row * 14 + col] & 0xff;
                                markBits |= 2;
                                board[row * 14 + col] = board[row * 14 + col] & 0xffffff00 | markBits & 0xff;
                                SpriteSheet.setGraphics(drawGraphics);
                                drawCell(drawGraphics, row, col);
                                SpriteSheet.restoreGraphics();
                                col += dirX2[wordDir];
                                row += dirY2[wordDir];
                            }

                            // The puzzle is solved when the first cell of every word has bit 2;
                            // each remaining second by the clock then adds 10, e.g. 42 seconds
                            // left add 420, and mode 2 begins.
                            int checkSlot;
                            for(checkSlot = 0; checkSlot < speedIndex; checkSlot++)
                            {
                                int firstCol = colorCache[checkSlot] >> 8 & 0xff;
                                int firstRow = colorCache[checkSlot] & 0xff;
                                if((board[firstRow * 14 + firstCol] & 2) == 0)
                                    break;
                            }

                            if(checkSlot == speedIndex)
                            {
                                if(secondsLeft > 0)
                                    frameCounter4 += secondsLeft * 10;
                                exitCode = 2;
                                clearKeyState();
                            }
                            // 2000 ms at 125 per tick keeps the found-word pause, and the status
                            // blink, going for 16 ticks.
                            delayCounter = 2000;
                        }
                        highlightIndex++;
                    } else
                    {
                        // A wrong letter or a cell too far away ends the attempt; wordIndex = 255 makes
                        // lastCell forget the word.
                        statusText = "";
                        wordIndex = 255;
                    }
                }
                // Unless a match past the first letter is going on, every other selected cell is
                // deselected and repainted, so a new attempt starts with only the cursor cell
                // selected.
                if(deselectOthers)
                {
                    // A cell that is not a word's first cell cannot start a word, so lastCell is
                    // set to none.
                    if((board[cursorRow * 14 + cursorCol] & 4) == 0)
                        wordIndex = 255;
                    for(int row = 0; row < 14; row++)
                    {
                        for(int col = 0; col < 14; col++)
                        {
                            if(row == cursorRow && col == cursorCol)
                                continue;
                            int otherBits = board[row * 14 + col] & 0xff;
                            if((otherBits & 1) == 0)
                                continue;
                            otherBits &= 0xfffffffe;
                            board[row * 14 + col] = board[row * 14 + col] & 0xffffff00 | otherBits & 0xff;
                            SpriteSheet.setGraphics(drawGraphics);
                            drawCell(drawGraphics, row, col);
                            SpriteSheet.restoreGraphics();
                        }

                    }

                }
                // Letter code 1 is never appended; other codes are added to statusText by
                // appending one raw byte and converting back to a string.
                if(letterCode != 1)
                {
                    byte textBytes[] = SpriteSheet.toBytes(statusText);
                    byte newBytes[] = new byte[textBytes.length + 1];
                    int byteIdx = 0;
                    for(; byteIdx < textBytes.length; byteIdx++)
                        newBytes[byteIdx] = textBytes[byteIdx];

                    newBytes[textBytes.length] = (byte)letterCode;
                    statusText = SpriteSheet.toLatin1String(newBytes);
                }
                SpriteSheet.setGraphics(drawGraphics);
                drawCell(drawGraphics, cursorRow, cursorCol);
                SpriteSheet.restoreGraphics();
                lastCell = wordIndex;
            }
            // When all 360 seconds are used, the round ends in mode 4 with the animDefeat menu.
            if(360 - elapsedSec <= 0)
            {
                exitCode = 4;
                startMenu(animDefeat, menuChanged ? animNormalB : animNormalA);
                setMode(3);
            }
            // Keys in 0x408000 or an exit request open the menu with animWin instead.
            if((flags & 0x408000) != 0 || exitRequested)
            {
                exitRequested = false;
                startMenu(animWin, menuChanged ? animNormalB : animNormalA);
                setMode(3);
            }
        }
        // In mode 2 a confirm, select or back moves on to the next level while multiPage has one
        // left; after the last level the view is rebuilt with a full repaint before popState.
        if(exitCode == 2 && ((flags & 0x810000) != 0 || (flags & 0x4020) != 0 || backRequested))
        {
            backRequested = false;
            if(multiPage)
            {
                if(levelIndex != levelIndexes.length - 1)
                {
                    levelIndex++;
                    resetRound();
                    return;
                }
                lastCellX = -1;
                lastCellY = -1;
                debugDraw = true;
                updateView();
                int prevDirtyFlags = dirtyFlags;
                // dirtyFlags -1 makes the next drawScreen clear the whole background and redraw
                // every part.
                dirtyFlags = -1;
            }
            popState();
        }
        // Each confirm moves the wrapped message on by 4 until that would reach chargeLimits2[0];
        // then play starts in mode 1 and syncSaveData(true) runs.
        if(exitCode == 5 && ((flags & 0x810000) != 0 || (flags & 0x4020) != 0))
            if(messageTimer3 + 4 < chargeLimits2[0])
            {
                messageTimer3 += 4;
            } else
            {
                exitCode = 1;
                syncSaveData(true);
            }
        // Building mode repaints the whole grid every tick, and because drawCell shows random
        // letters in this mode, the grid flickers while words are placed.
        if(exitCode == 6)
        {
            // A build that failed on an earlier tick is restarted here through resetGame2 before
            // anything else happens.
            if(needsReload)
            {
                resetRound();
                needsReload = false;
            }
            delayCounter -= 125;
            dirtyFlags |= 4;
            if(delayCounter < 0)
            {
                // fillSlot is the slot being filled; the labelled loop retries up to 30 times, after
                // which the board is rebuilt on the next tick.
                int fillSlot = pressCount++;
                int tries = 0;
                boolean flag = true;
label0:
                while(flag) 
                {
                    if(++tries > 30)
                    {
                        needsReload = true;
                        flag = false;
                    } else
                    {
                        flag = false;
                        // Slots below wordCount take a string index from randomRange(0, 67),
                        // keeping only strings of 13 letters or fewer.
                        if(fillSlot < speedIndex)
                        {
                            int picked = randomRange(0, 67);
                            int wordLength = getStringAt(2, 0 + picked).length();
                            if(wordLength > 13)
                            {
                                flag = true;
                                continue;
                            }
                            // Slot fillSlot shares a row of the word list with slot fillSlot - 3, since
                            // drawScreen places slot l by l % 3, so their combined length is kept
                            // at 19 or less.
                            if(fillSlot > 2)
                            {
                                int rowMateIndex = colorCache[fillSlot - 3] >> 24 & 0xff;
                                if(getStringAt(2, 0 + (rowMateIndex & 0xff)).length() + wordLength > 19)
                                {
                                    flag = true;
                                    continue;
                                }
                            }
                            colorCache[fillSlot] = colorCache[fillSlot] & 0xffffff | (picked & 0xff) << 24;
                        } else
                        {
                            // Slots at or past wordCount take an index from randomRange(0, 16).
                            int picked = randomRange(0, 16);
                            colorCache[fillSlot] = colorCache[fillSlot] & 0xffffff | (picked & 0xff) << 24;
                        }
                        // A string equal to an earlier slot's, whether by index or by
                        // SpriteSheet.identityString, forces a retry that counts toward the 30.
                        for(int earlierSlot = 0; earlierSlot < fillSlot; earlierSlot++)
                        {
                            if((colorCache[earlierSlot] >> 24 & 0xff) != (colorCache[fillSlot] >> 24 & 0xff))
                            {
                                int earlierIndex = colorCache[earlierSlot] >> 24 & 0xff;
                                int ownIndex = colorCache[fillSlot] >> 24 & 0xff;
                                if(SpriteSheet.identityString(getStringAt(2, 0 + (earlierIndex & 0xff))).compareTo(SpriteSheet.identityString(getStringAt(2, 0 + (ownIndex & 0xff)))) != 0)
                                    continue;
                            }
                            flag = true;
                            break;
                        }

                        // Placement takes a direction from pickRandomStep and tries random start
                        // cells, changing direction after 20 misses and giving up after 300, which
                        // schedules a rebuild.
                        if(!flag)
                        {
                            int attempts = 0;
                            int dir = randomSymbol();
                            int missesLeft = 20;
                            String word = getStringAt(2, (colorCache[fillSlot] >> 24 & 0xff));
                            int col;
                            int row;
                            do
                            {
                                if(++attempts > 300)
                                {
                                    needsReload = true;
                                    break label0;
                                }
                                flag = true;
                                col = randomRange(0, 14);
                                row = randomRange(0, 14);
                                int checkCol = col;
                                int checkRow = row;
                                // Every cell along the word must be on the grid and still hold
                                // letter code 1, the free mark, so placed words never share cells.
                                for(int step = 0; step < word.length(); step++)
                                {
                                    if(checkCol < 0 || checkRow < 0 || checkCol >= 14 || checkRow >= 14)
                                        flag = false;
                                    else
                                    if((board[checkRow * 14 + checkCol] >> 24 & 0xff) != 1)
                                        flag = false;
                                    else
                                    {
                                        checkCol += dirX2[dir];
                                        checkRow += dirY2[dir];
                                    }
                                }

                                if(!flag)
                                {
                                    missesLeft--;
                                    if(missesLeft == 0)
                                    {
                                        dir = randomSymbol();
                                        missesLeft = 20;
                                    }
                                }
                                // bufferFlags counts placements whose direction code is even.
                                if(flag)
                                    if(dir % 2 == 0)
                                        bufferFlags++;
                            } while(!flag);
                            // Records the start column, start row and direction in the word's
                            // colorCache entry.
                            colorCache[fillSlot] = colorCache[fillSlot] & 0xffff00ff | (col & 0xff) << 8;
                            colorCache[fillSlot] = colorCache[fillSlot] & 0xffffff00 | row & 0xff;
                            colorCache[fillSlot] = colorCache[fillSlot] & 0xff00ffff | (dir & 0xff) << 16;
                            // Writes each letter as its character byte, as the filler letters
                            // are, together with the word index; the first cell's low byte
                            // becomes exactly 4, marking the start and clearing its other state
                            // bits.
                            for(int pos = 0; pos < word.length(); pos++)
                            {
                                board[row * 14 + col] = board[row * 14 + col] & 0xffffff | word.charAt(pos) << 24;
                                board[row * 14 + col] = board[row * 14 + col] & 0xff00ffff | fillSlot << 16;
                                if(pos == 0)
                                {
                                    board[row * 14 + col] = board[row * 14 + col] & 0xffffff00 | 4;
                                }
                                col += dirX2[dir];
                                row += dirY2[dir];
                            }

                            // Only one word is placed each time the countdown expires.
                            break;
                        }
                    }
                }
                dirtyFlags |= 8;
                // After exactly 10 placements, a multi-page game shows string 74 once, wrapped to
                // 200 by 298 pixels, in mode 5; otherwise play starts at once.
                if(pressCount == 10)
                {
                    if(multiPage && !loaded)
                    {
                        levelName = getStringAt(2, 74);
                        SpriteSheet.tabStop = 4;
                        short messageLines[] = menuSprite.wrapText(levelName, 200, 298);
                        chargeLimits2 = new short[messageLines.length];
                        for(int lineIdx = 0; lineIdx < messageLines.length; lineIdx++)
                            chargeLimits2[lineIdx] = messageLines[lineIdx];

                        messageTimer3 = 0;
                        exitCode = 5;
                        loaded = true;
                    } else
                    {
                        exitCode = 1;
                    }
                    // Free cells are filled column by column, switching between pieceSetA and
                    // helpBytes; nextFromSetA carries across columns and is also set by a placed letter
                    // whose code contains all the bits of some helpBytes entry.
                    boolean nextFromSetA = true;
                    for(int col = 0; col < 14; col++)
                    {
                        int row = 0;
                        for(; row < 14; row++)
                        {
                            int letter = board[row * 14 + col] >> 24 & 0xff;
                            if(letter != 1)
                            {
                                nextFromSetA = false;
                                for(int helpIdx = 0; helpIdx < helpBytes.length; helpIdx++)
                                    if((letter & (helpBytes[helpIdx] & 0xff)) == (helpBytes[helpIdx] & 0xff))
                                        nextFromSetA = true;

                            } else
                            {
                                if(nextFromSetA)
                                {
                                    int pieceIdx = randomRange(0, pieceSetA.length);
                                    letter = pieceSetA[pieceIdx] & 0xff;
                                    nextFromSetA = false;
                                } else
                                {
                                    int helpPick = randomRange(0, helpBytes.length);
                                    letter = helpBytes[helpPick] & 0xff;
                                    nextFromSetA = true;
                                }
                                board[row * 14 + col] = board[row * 14 + col] & 0xffffff | letter << 24;
                            }
                        }

                    }

                }
                // 200 ms lasts two ticks (75, then -50), so one word appears every second tick.
                delayCounter = 200;
            }
        }
    }

    /**
     * Paints the grid cell at row i, column j, at x 15 + 15j and y 30 + 15i, the same mapping the
     * touch code inverts; e.g. row 2, column 3 sits at (60, 60). It also switches the shared font
     * to boardFont, which drawScreen then uses.
     */
    private static void drawCell(Graphics graphics, int i, int j) {
        menuSprite = fontBase;
        graphics.setColor(-2955102);
        int cellX = 15 + j * 15;
        int cellY = 30 + i * 15;
        graphics.fillRect(cellX, cellY, 13, 13);
        menuSprite.setPalette(1);
        // Found cells get a 13-pixel fill with a border and selected cells a 12-pixel fill with a
        // border; found takes priority.
        if((board[i * 14 + j] & 2) != 0)
        {
            graphics.setColor(-4930417);
            graphics.fillRect(cellX, cellY, 13, 13);
            graphics.setColor(-8025747);
            graphics.drawRect(cellX, cellY, 13, 13);
        } else
        if((board[i * 14 + j] & 1) != 0)
        {
            graphics.setColor(-14633472);
            graphics.fillRect(cellX, cellY, 12, 12);
            graphics.setColor(-2556160);
            graphics.drawRect(cellX, cellY, 12, 12);
        }
        // While building, a random letter is drawn in place of the cell's own, centred about 6
        // pixels in.
        if(exitCode == 6)
            menuSprite.drawText("" + (char)randomRange(65, 91), cellX + 6, cellY + 6 + 1, 3);
        else
        {
            // Otherwise the stored letter code goes to drawBytes as a single byte.
            byte letterBytes[] = new byte[1];
            letterBytes[0] = (byte)(board[i * 14 + j] >> 24 & 0xff);
            menuSprite.drawBytes(letterBytes, cellX + 6, cellY + 6 + 1, 3);
        }
    }

    /**
     * Repaints only the parts asked for in dirtyFlags and clears every request at the end, so each
     * request paints once.
     */
    private static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
        // dirtyFlags -1 has all 16 low bits set, which first clears the whole 240 by 298 area.
        if((dirtyFlags & 0xffff) == 65535)
        {
            graphics.setColor(-2613);
            graphics.fillRect(0, 0, 240, 298);
        }
        if((dirtyFlags & 1) != 0)
        {
            graphics.setColor(-2955102);
            graphics.fillRect(15, 8, 134, 17);
            // After a found word the status text blinks: with the countdown falling by 125 per
            // tick, it is hidden while delayCounter % 500 is 250 or more, e.g. hidden at 1875 and
            // 1750, shown at 1625 and 1500.
            if(delayCounter <= 0 || delayCounter % 500 < 250)
                menuSprite.drawText(statusText + "_", 17, 16, 6);
        }
        if((dirtyFlags & 2) != 0)
        {
            String separator;
            // If two text lines fit in 29 pixels, the label and score go on separate lines;
            // otherwise they share one line centred on y 16.
            if(29 >= menuSprite.getLineHeight() << 1)
            {
                graphics.setColor(-2613);
                graphics.fillRect(138, 0, 60, 29);
                separator = "\n";
            } else
            {
                separator = " ";
                graphics.setColor(-2613);
                graphics.fillRect(138, 16 - menuSprite.getLineHeight() / 2, 60, 29);
            }
            String scoreText = getStringAt(2, 70) + separator + frameCounter4;
            short scoreLines[] = menuSprite.wrapText(scoreText, 240, 298);
            menuSprite.drawWrappedText(scoreText, scoreLines, 168, 16, 0, 10, 3);
        }
        if((dirtyFlags & 4) != 0)
        {
            for(int i = 0; i < 14; i++)
            {
                for(int j = 0; j < 14; j++)
                    drawCell(graphics, i, j);

            }

        }
        // Also resyncs angle to the clock, so updateState counts the next second from here.
        if((dirtyFlags & 0x10) != 0)
        {
            angle = 360 - (int)(System.currentTimeMillis() - startTime2) / 1000;
            int k = 360 - elapsedSec;
            graphics.setColor(-7767475);
            graphics.fillRect(192, 8, 30, 17);
            graphics.setColor(-13028840);
            graphics.drawRect(192, 8, 30, 17);
            menuSprite.setPalette(0);
            menuSprite.drawText(getStringAt(2, 69), -250, 11, 20);
            // Remaining time as minutes and zero-padded seconds, e.g. 65 gives "1:05".
            menuSprite.drawText(k / 60 + ":" + (k % 60 < 10 ? "0" + k % 60 : "" + k % 60), 207, 11, 17);
        }
        if((dirtyFlags & 8) != 0)
        {
            graphics.setColor(-7426958);
            graphics.fillRect(15, 240, 210, 40);
            graphics.setColor(-11049673);
            graphics.drawRect(15, 240, 210, 40);
            // Word slots 0-2 are left-aligned at x 25 and slots from 3 on right-aligned at x 215,
            // on rows 247, 260 and 273 for l % 3 of 0, 1 and 2.
            for(int l = 0; l < speedIndex; l++)
            {
                // A word counts as found when its first cell has bit 2; it then gets a line
                // SpriteSheet.textWidth long through it, drawn leftward for the right column.
                boolean found = (board[(colorCache[l] & 0xff) * 14 + (colorCache[l] >> 8 & 0xff)] & 2) != 0;
                int lineY = 240 + 10 * (l % 3 + 1) + 3 * (l % 3 - 1);
                int textX = 25;
                int anchor = 6;
                if(l >= 3)
                {
                    textX = 215;
                    anchor = 10;
                }
                menuSprite.drawText(getStringAt(2, colorCache[l] >> 24 & 0xff), textX, lineY, anchor);
                if(found)
                {
                    graphics.setColor(0);
                    if(l >= 3)
                        graphics.drawLine(textX - SpriteSheet.textWidth, lineY, textX, lineY);
                    else
                        graphics.drawLine(textX, lineY, textX + SpriteSheet.textWidth, lineY);
                }
            }

        }
        dirtyFlags = 0;
    }

    /**
     * Handles confirm presses on a screen that ends by putting the player back into an actor-based
     * level; event 10, back, is the only event acted on here.
     */
    private static void updateMove() {
        actionCode = peekEvent();
        if(actionCode == 10)
        {
            currentScreen = null;
            backRequested = true;
        }
        if((flags & 0x810000) != 0 || (flags & 0x4020) != 0 || backRequested)
        {
            backRequested = false;
            dirtyFlags = 1;
            // Presses are counted first: with moveLimit 46 the limit is 45 / 15 = 3, so three
            // presses only count and the fourth goes on.
            if(moveTimer < (moveLimit - 1) / 15)
            {
                moveTimer++;
                return;
            }
            moveTimer = 0;
            // The press-count cycle must then complete once, or twice when animLimit is not -1,
            // before the level resumes.
            overrideTicks++;
            if(overrideTicks >= (animLimit == -1 ? 1 : 2))
            {
                lastCellX = -1;
                lastCellY = -1;
                updateView();
                int prevDirtyFlags = dirtyFlags;
                dirtyFlags = -1;
                animPhase = -1;
                // The respawn point comes from layerTwo: the row is the low 5 bits of
                // animMap[keyRight] and the entry starts at keyLeft * 3, whose first two values
                // are x and y before the tile offsets are added.
                int layerRow = animMap[keyRight] & 0x1f;
                short nodeX = layerTwo[layerRow][keyLeft * 3];
                short nodeY = layerTwo[layerRow][keyLeft * 3 + 1];
                int respawnX = nodeX + tileOffsetX[keyRight];
                int respawnY = nodeY + tileOffsetY[keyRight];
                player.energy = 0;
                player.refreshVelocity();
                if(!canLand)
                    player.interact(2, null);
                // Positions are kept shifted left by 8; the camera goal subtracts 30720 and 32512,
                // which are 120 and 127 after the same shift.
                player.posX = respawnX << 8;
                player.posY = respawnY << 8;
                player.stats[0] = player.stats[1];
                player.flags = 2;
                actionActive = true;
                clearMessages();
                clearKeyState();
                tileCursorY = player.posX - 30720;
                rowSlot = player.posY - 32512;
                setCamera(tileCursorY, rowSlot);
                cameraState = 0;
                // lastSlot becomes difficulty; slot 0 spawns the positive entries of bits, and
                // other slots call clearQueue.
                difficulty = lastSlot;
                player.attrs[13] = animData2[difficulty];
                if(difficulty == 0)
                {
                    for(int followerSlot = 0; followerSlot < 3; followerSlot++)
                    {
                        if(bits[followerSlot] > 0)
                            addFollower(bits[followerSlot]);
                    }

                } else
                {
                    clearFollowers();
                }
                player.attrs[3] = 1;
                dirtyFlags = -1;
                if(difficulty == 1)
                {
                    // Slot 1 releases every actor in the five sprite lists; next is read before
                    // releaseSprite, so the walk does not rely on the released node.
                    for(int listIdx = 0; listIdx < 5; listIdx++)
                    {
                        Sprite actor = spriteLists[listIdx];
                        while(actor != null) 
                        {
                            Sprite nextActor = actor.next;
                            freeActor(listIdx, actor);
                            actor = nextActor;
                        }
                    }
                }
                popState();
                menuChanged = false;
                // Start modes 1 and 3 run tick2 three times right after the level resumes.
                if(bitFlags[0] == 1 || bitFlags[0] == 3)
                {
                    for(int pass = 0; pass < 3; pass++)
                        tick2();
                }
            }
        }
    }



    // ---- members from GameEngine.10.java ----
/*
 * Runs the game's menu screens on a fixed 240×298 canvas. Each menu is an int array: a title id,
 * then option ids with flag bits, then two soft-key ids. startMenu saves the current menu on a
 * stack and opens a new one, and popState restores it. setMenu decides from game state which
 * options are hidden, then picks the first selectable entry. drawMenuItems paints the whole list
 * and registers one touch region per option, drawItem repaints a single row with its highlight,
 * and drawSoftKeyBar draws the bottom labels. All of this shares static state: the current menu,
 * its position table, the selection and the stack depth.
 */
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
                if ((currentLevel3 >= 0 && currentStates[i] == 1 || eventFlags[i] == 1)
                        && (currentLevel3 >= 0 && enemyKinds[i - 3] == 1 || flagBytes[i - 3] == 1)) {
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
        savedMenus[hitCount2] = menuLayout;
        savedPositions[hitCount2] = menuValues;
        savedFlags[hitCount2] = menuOriginX;
        // The selection restarts at the first option slot for whatever menu comes next.
        menuOriginX = 1;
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
        if (menu != keyCodesLeft && menu != buyItems && menu != expectedLevel
            && menu != introFrames && menu != optionItems && menu != animDefeat
            && menu != animWin && menu != cancelTableA && menu != attackTableA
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

        visibleFlags = new boolean[12];
        for (i = 0; i < 12; i++) {
            visibleFlags[i] = false;
        }
        drawStep = 0;
        menuChanged = false;
        // The smaller panel font is used whenever any stacked screen, including slot 0, has mode
        // 5. The scan runs only when at least one menu has been pushed.
        if (hitCount2 > 0) {
            for (i = 0; i <= hitCount2; i++) {
                if (savedMenuIds[i] == 5) {
                    menuChanged = true;
                    break;
                }
            }
        }
        if (menuChanged) {
            menuSprite = currentPanel;
        } else {
            activeFont = menuSprite = bigFont;
        }
        if (menu == bgmIndices) {
            i = findItemIndex(menu, 9);
            if (i != -1) {
                if (!muted) {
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
            if (!PromoMenu.hasEntries) {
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
                if ("".equals(briefingTitle)) {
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
                tileMap = resultTable[tileTeam(player.posX, player.posY)];
            } else {
                tileMap = resultTable[0];
            }
            // scaledRow aliases comboValues, so these writes change comboValues itself. Only even
            // entries are scaled by 4/5; for example 10 becomes 40/5 = 8. Odd entries keep their
            // previous contents.
            spriteCodes = comboValues;
            for (int j = 0; j < 7; j++) {
                spriteCodes[j << 1] = (short) ((tileMap[j << 1] << 2) / 5);
            }
            pageOffset = 0;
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
        menuLayout = menu;
        menuValues = pos;

        menuOriginX = first;

        menuOriginY = -1;
        menuSpacing = menuLength = 0;
        // visibleCount counts options without the hidden bit. selectableCount counts the subset
        // that also lacks the 0x80000 disabled bit.
        for (i = 1; i <= menuLayout.length - 3; i++) {
            if ((menuLayout[i] & 0x20000) == 0) {
                menuSpacing++;
                if ((menuLayout[i] & 0x80000) == 0) {
                    menuLength++;
                }
            }
        }
        // 0xA0000 tests both the hidden and the disabled bits. The selection wraps from the last
        // option back to 1, and the selectableCount guard ensures the loop has an entry to stop
        // on.
        if (menuLength > 0) {
            // 跳过隐藏或不可选中的选项
            while ((menuLayout[menuOriginX] & 0xA0000) != 0) {
                if (++menuOriginX > menuLayout.length - 3) {
                    menuOriginX = 1;
                }
            }
        }
        // The last two array entries are string ids for the two soft keys. The value 7 means the
        // key is left blank.
        softKeyLeft = menuLayout[menuLayout.length - 2];
        softKeyRight = menuLayout[menuLayout.length - 1];
    }

    // 第二个参数的文字画在左下角，第一个参数的文字画在右下角
    private static void drawSoftKeys(Graphics g, int keyLeft, int keyRight) {
        if (keyRight != 7) {
            menuSprite.setPalette(0);
            menuSprite.drawText(getStringAt(0, keyRight), 1, 296, 36);
            removeEvent(10);
            addEvent(0, 298 - menuSprite.getLineHeight(), 60, menuSprite.getLineHeight(), 10);
        }
        if (keyLeft != 7) {
            menuSprite.setPalette(0);
            menuSprite.drawText(getStringAt(0, keyLeft), 239, 296, 40);
            removeEvent(11);
            addEvent(180, 298 - menuSprite.getLineHeight(), 60, menuSprite.getLineHeight(), 11);
        }
        // Records the top y of the soft-key line for other code to use.
        briefScroll = 298 - menuSprite.getLineHeight();
    }

    /**
     * Returns a palette index. The three list menus, and any option carrying the 0x10000 flag, use
     * palette 1; option 11 uses 0; everything else uses 3.
     */
    private static int itemStyle(int value) {
        if (menuLayout == actionTableA || menuLayout == battleStatusItems || menuLayout == screenLevels) {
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
        if ((menuLayout[0] & 0xFFFF) != 7) {
            SpriteSheet sheet = menuSprite;
            sheet.setPalette(menuLayout == cursorItems ? 0 : 3);
            sheet.setLineSpacing(4);
            String text = itemText(menuLayout[0]);
            short[] wrapped = sheet.wrapText(text, menuChanged ? 206 : 210, 298);
            sheet.drawWrappedText(text, wrapped, menuValues[0], menuValues[1], 0, -1, menuValues[2]);
        }
        int lastItem = menuLayout.length - 3;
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
            if (((item = menuLayout[i]) & 0x20000) != 0) {
                slot++;
            } else {
                int textX = menuValues[idx * 3];
                int textY = menuValues[idx * 3 + 1];
                SpriteSheet sheet = menuSprite;
                sheet.setPalette(itemStyle(item));
                if (i == menuOriginX) {
                    sheet = menuSprite;
                }

                // This compares the whole value, so only a plain 11 with no flag bits records
                // selectedEntry.
                if (item == 11) {
                    selectedEntry = idx;
                    sheet.drawText(itemText(item & 0xFFFF), textX, textY, menuValues[idx * 3 + 2]);
                } else {
                    int spriteIdx = spriteIndex(item & 0xFFFF);
                    if (spriteIdx >= 0) {
                        sprites[0].drawElement(spriteIdx, 0, textX, textY, 0);
                    } else {
                        sheet.drawText(itemText(item & 0xFFFF), textX, textY, menuValues[idx * 3 + 2]);
                    }
                }
                slot++;
                // Each region is a full-width band 16 px high. With anchor 3 (HCENTER|VCENTER) it
                // starts 8 px above textY so that it stays centred on the text.
                addEvent(0, menuValues[idx * 3 + 2] == 3 ? textY - 8 : textY, 240, 16, 0 + slot);
                System.out.println("MENU DRAW::: X" + textX + "    Y:" + textY + "    ALLIG " + menuValues[idx * 3 + 2] + "  J: " + idx + "   i:" + i + "   k: " + slot);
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
        if (paused2 || menuLength <= 0 || index < 0) {
            return;
        }
        int item2 = menuLayout[index];
        int row = index;
        int i = 1;
        while (i < index) {
            if ((menuLayout[i] & 0x20000) != 0) {
                row--;
            }
            i++;
        }
        int textX = menuValues[row * 3];
        int textY = menuValues[row * 3 + 1];
        int alignment = menuValues[row * 3 + 2];
        // Picks the text palette: the drawStep row takes itemStyle's choice, and other rows use 0,
        // or 1 for flagged items other than 11.
        if (index == menuOriginY) {
            i = itemStyle(item2);
        } else if (menuLayout == actionTableA || menuLayout == battleStatusItems || menuLayout == screenLevels) {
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
            if (menuLayout == actionTableA) {
                j = 22;
            } else if (menuLayout == battleStatusItems) {
                j = 22;
            } else if (menuLayout == screenLevels) {
                j = 80;
            }
            if (menuValues == buyLayout) {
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
            drawMenuScreen(g, true);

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
        if (menuOriginX == index) {
            text1 = itemText(item2 & 0xFFFF);
        } else {
            text1 = itemText(item2 & 0xFFFF);
        }
        // The SpriteSheet.textHeight read below is taken after measuring this label, and it sizes
        // the bar so that it matches the text.
        menuSprite.measureText(text1);
        menuSprite.setPalette(i);
        int textY2 = textY;
        if ((alignment & 32) != 0) {
            textY2 -= SpriteSheet.textHeight;
        } else if ((alignment & 2) != 0) {
            textY2 -= SpriteSheet.textHeight >> 1;
        }
        // The drawStep row gets the background sprite clipped to the text band instead of a colour
        // bar. It is skipped in compact layout and for keyCodesLeft, and the clip is reset to the
        // full screen afterwards.
        if (index == menuOriginY) {
            g.setClip(0, textY2 - 2, 240, SpriteSheet.textHeight + 4);
            if (!menuChanged && menuLayout != keyCodesLeft) {
                bgSprite.drawSequence(0, 120, 149, 0);
            }
            g.setClip(0, 0, 240, 298);
        } else {
            // Bar width depends on the menu: 240 or 216, or compact-dependent for the three middle
            // menus, and -1 means no bar. The bar is centred on x = 120 and inset by 1 px; at
            // width 216 it covers x = 13 to 227.
            int highlightW = -1;
            if (menuLayout == keyCodesLeft || menuLayout == bgmIndices || menuLayout == equipItems
                || menuLayout == introFrames || menuLayout == questItems || menuLayout == buyItems
                || menuLayout == animWin || menuLayout == cancelTableA || menuLayout == confirmTableA
                || menuLayout == eventItems || menuLayout == npcItems || menuLayout == deathFrames) {
                highlightW = 240;
            } else if (menuLayout != spellItems && menuLayout != animDefeat
                && menuLayout != statusItems) {
                if (menuLayout == frameSequence || menuLayout == expectedLevel
                    || menuLayout == mapItems || menuLayout == bufferA
                    || menuLayout == attackTableA || menuLayout == doorItems
                    || menuLayout == blockTableA) {
                    highlightW = 216;
                }
            } else {
                highlightW = menuChanged ? 216 : 240;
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
        menuSprite.drawText(text1, textX, textY, alignment);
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
            return getStringAt(0, value) + (hintsEnabled ? getStringAt(0, 42) : getStringAt(0, 41));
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
        softKeyLeft = menuLayout[menuLayout.length - 2];
        softKeyRight = menuLayout[menuLayout.length - 1];
        if ((menuLayout[menuOriginX] & 0x10000) != 0) {
            if (softKeyLeft == 47) {
                softKeyLeft = 7;
            }
            if (softKeyRight == 47) {
                softKeyRight = 7;
            }
        }
        if (menuChanged) {
            g.setClip(0, 284, 240, 14);
        }
        g.setClip(0, 0, 240, 298);
        drawSoftKeys(g, softKeyLeft, softKeyRight);
    }


    // ---- members from GameEngine.11.java ----
/*
 * Drives the menu layer of a static game canvas. processKeys turns the latest event id and the key
 * bit masks in flags and heldKeys into focus moves, amount changes or one command, and runCommand
 * then acts on the shared static state. paintScreen draws the backdrop chosen by which array
 * currentMenu refers to. Every field is static, so menus, trades and the shop all read and write
 * the same values. A trade moves through frameCounter5 stages 0, 1 and 2, with buying giving the
 * direction and bussinessScore the amount.
 */
    /**
     * Takes one event and sets the matching request flag. It then applies either trade input or a
     * focus step, and finally runs at most one command: the exit key first, then the back key,
     * then confirm.
     */
    private static void processKeys() {

        actionCode = takeEvent();
        System.out.println("SID------>" + actionCode);

        // ids 0-9 pick a menu entry directly, higher ids are soft keys and arrows
        if (actionCode >= 0 && actionCode <= 9)
        {
            // Picking the already focused id confirms it; any other id moves focus there and keeps
            // the old index in highlightIndex2.
            if (actionCode == menuOriginX)
            {
                confirmPending = true;
            } else
            {
                menuOriginY = menuOriginX;
                menuOriginX = actionCode;
            }
            cursorX = 1;
            // lastAction2 is 0 after a direct pick, 2 after a stepped move and -1 after a finished
            // trade or purchase.
            lastAction2 = 0;
        } else
        if (actionCode == 10)
        {
            backRequested = true;
        } else
        if (actionCode == 11)
        {
            exitRequested = true;
        } else
        if (actionCode == 27)
        {
            // Outside stage 2, action 27 means back when speed is 1. Otherwise it raises
            // helpShown, which stage 2 reads as decrease and stage 1 reads as buy.
            if (pageOffset != 2)
            {
                if (speed == 1)
                {
                    backRequested = true;
                    speed = 1;
                } else
                {
                    helpShown = true;
                }
            } else
            {
                helpShown = true;
            }
        } else
        if (actionCode == 28)
        {
            // Action 28 mirrors 27: it means exit when speed is 2, otherwise it raises
            // levelLoaded, read as increase in stage 2 and as sell in stage 1.
            if (pageOffset != 2)
            {
                if (speed == 2)
                {
                    exitRequested = true;
                    speed = 1;
                } else
                {
                    levelLoaded = true;
                }
            } else
            {
                levelLoaded = true;
            }
        } else
        if (actionCode == 29)
        {
            // Action 29 means back when speed is 1, otherwise it raises paused, which stage 1
            // reads as buy.
            if (speed == 1)
            {
                backRequested = true;
                speed = 1;
            } else
            {
                paused = true;
            }
        } else
        if (actionCode == 30)
        {
            // Action 30 means back when speed is 2, otherwise it raises closing, which stage 1
            // reads as sell.
            if (speed == 2)
            {
                backRequested = true;
                speed = 1;
            } else
            {
                closing = true;
            }
        }
        if (menuLength > 0)
        {
            int counter = 0;
            // Trade input replaces focus stepping while a shop item waits for confirmation or a
            // trade is in stage 1 or 2.
            if (menuOpen || pageOffset == 1 || pageOffset == 2)
            {
                // Stage 2 tests heldKeys, while every other branch here tests flags.
                if (pageOffset == 2)
                {
                    System.out.println("HIIII IIII IIII BUY SELL 111111111111");
                    if ((heldKeys & 0x1010) != 0 || helpShown)
                    {
                        helpShown = false;
                        if (--bussinessScore < 0)
                            bussinessScore = 0;
                    }
                    if ((heldKeys & 0x2040) != 0 || levelLoaded)
                    {
                        levelLoaded = false;
                        bussinessScore++;
                        // step back when the amount exceeds the stock or what can be paid
                        if (menuLocked)
                        {
                            // Example: buying at focus 2 reads price currentRow[2] and stock
                            // currentRow[3]. With a price of 40, stock of 5 and funds of 150,
                            // raising the amount to 4 costs 160, which exceeds 150, so the amount
                            // drops back to 3.
                            if (bussinessScore > tileMap[(((menuOriginX - 1) << 1) + 1)] || bussinessScore * tileMap[(menuOriginX - 1) << 1] > costTable[difficulty] + bonusAmount)
                            {
                                bussinessScore--;
                            }
                        } else
                        if (bussinessScore > spriteCodes[(((menuOriginX - 1) << 1) + 1)] || bussinessScore * spriteCodes[(menuOriginX - 1) << 1] > tileMap[14])
                        {
                            // When selling, the caps are the quantity the player holds in
                            // scaledRow and the market cash in currentRow[14].
                            bussinessScore--;
                        }
                    }
                } else
                {
                    System.out.println("HIIII IIII IIII BUY SELL 22222222222222222");
                    // Buy is only allowed when purchasing is set or the market has stock, and sell
                    // only when purchasing is set or the player holds some. Each choice resets
                    // cursorX and records itself in speed.
                    if ((flags & 0x1010) != 0 || helpShown || paused)
                    {
                        helpShown = false;
                        paused = false;
                        if (menuOpen || tileMap[(((menuOriginX - 1) << 1) + 1)] > 0)
                        {
                            menuLocked = true;
                            cursorX = 1;
                            speed = 1;
                        }
                    }
                    if ((flags & 0x2040) != 0 || levelLoaded || closing)
                    {
                        levelLoaded = false;
                        closing = false;
                        if (menuOpen || spriteCodes[(((menuOriginX - 1) << 1) + 1)] != 0)
                        {
                            menuLocked = false;
                            cursorX = 1;
                            speed = 2;
                        }
                    }
                }
            } else
            {
                // Plain menu navigation: step focus back or forward, wrapping between 1 and length
                // - 3.
                if ((flags & 0x404) != 0)
                {
                    System.out.println("MENU UPDATE UP");
                    lastAction2 = 2;
                    menuOriginY = menuOriginX;
                    cursorX = 1;
                    do
                    {
                        if (--menuOriginX <= 0)
                            menuOriginX = menuLayout.length - 3;
                    } while ((menuLayout[menuOriginX] & 0xa0000) != 0);
                    // A step that wrapped all the way back to the starting entry leaves nothing to
                    // highlight.
                    if (menuOriginY == menuOriginX)
                    {
                        menuOriginY = -1;
                    }
                } else
                if ((flags & 0x900) != 0)
                {
                    System.out.println("MENU UPDATE DOWN");
                    lastAction2 = 2;
                    menuOriginY = menuOriginX;
                    cursorX = 1;
                    do
                    {
                        if (++menuOriginX > menuLayout.length - 3)
                            menuOriginX = 1;
                    } while ((menuLayout[menuOriginX] & 0xa0000) != 0);
                    if (menuOriginY == menuOriginX)
                    {
                        menuOriginY = -1;
                    }
                }
            }
        }

        // Only one of the three branches runs per call, and each one first removes events 0 to 9.
        if ((flags & 0x408000) != 0 || exitRequested)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            exitRequested = false;
            // A soft key value of 7 means nothing is run.
            if (softKeyLeft != 7)
                runCommand(softKeyLeft);
        } else
        if ((flags & 0x810000) != 0 || backRequested)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            backRequested = false;
            if (softKeyRight != 7)
                runCommand(menuLayout[menuOriginX]);
        } else
        if ((flags & 0x4020) != 0 || confirmPending)
        {
            for (int i = 0; i <= 9; i++)
                removeEvent(i);

            confirmPending = false;
            // Confirm skips entries with bit 16 set and menus with no selectable entries.
            if ((menuLayout[menuOriginX] & 0x10000) == 0 && menuLength > 0)
                runCommand(menuLayout[menuOriginX]);
        }
    }

    /**
     * Runs command i. The low 16 bits pick the case, and afterwards sound 17 is queued for every
     * id except 4, 8, 9 and 46, unless the case returned early. Cases switch modes, open menus
     * through startMenu or push and pop state. Several cases finish by calling runCommand again
     * with 19 or 67, which close the current menu.
     */
    private static void runCommand(int i)
    {
        // bit 16 marks an entry that cannot be chosen
        if ((i & 0x10000) != 0)
            return;
        switch ((i &= 0xffff))
        {
        case 3:
        case 4:
            // Commands 3 and 4 set frame to 0 or 3. Sound 0 is queued only on the first such
            // command after firstRun was last set, and command 18 sets it again.
            frame = 3 * (i - 3);
            syncSaveData(true);
            if (firstRun)
            {
                queueSound(0);
                firstRun = false;
            }
            setMode(2);
            break;

        case 8:
            // With muted set, command 8 opens buyItems instead of resetting to the title.
            if (muted)
            {
                startMenu(buyItems, animNormalA);
                break;
            }
            resetState2();
            resetToTitle();
            break;

        case 9:
            resetToTitle();
            break;

        case 10:
            startMenu(equipItems, animNormalA);
            break;

        case 11:
            if (PromoMenu.hasEntries)
            {
                // Before the link opens, this saves, stops playback, closes the music, unloads
                // sound slots 0 to 24, drops the sprite and font references (but currentPanel, the
                // font the promotion draws with and releases) and calls System.gc.
                pushState();
                setMode(7);
                hasCursor = false;
                syncSaveData(true);
                stopPlayer(255);
                if (music != null)
                {
                    music.close();
                    music = null;
                }
                for (int sound = 0; sound < 25; sound++)
                    unloadSound(sound);

                sprites[29] = null;
                bgSprite = null;
                menuSprite = null;
                introSprite = null;
                hintFont = null;
                iconSprite = null;
                activeFont = null;
                bigFont = null;
                fontRenderer = null;
                fontBase = null;
                System.gc();
                String url;
                PromoMenu.startScreen(url = getStringAt(0, 0), 0);
            }
            break;

        case 12:
            if (menuChanged)
                startMenu(spellItems, animNormalB);
            else
                startMenu(spellItems, animNormalA);
            break;

        case 13:
        {
            int k = 13;
            int top = 0;
            int bottom = 0;
            pushState();
            // Mode 10 starts on page 0 with both cursors at -1, and menuPageCount starts at 1
            // before the count of marker lines.
            cursorY = -1;
            cursorX = -1;
            setMode(10);
            firstVisible = 0;
            menuPageCount = 0;
            itemCount2 = 0;
            hoverIndex = 0;
            menuPageCount = 1;
            // every "*" line among strings 49-56 adds a page
            for (int j = 0; j < 8; j++)
            {
                String s;
                if ((s = getStringAt(0, 49 + j)) != "" && s.length() == 1 && s.charAt(0) == '*')
                    menuPageCount++;
            }
            break;
        }

        case 14:
            pushState();
            initGame();
            break;

        case 15:
            if (menuChanged)
                startMenu(statusItems, animNormalB);
            else
                startMenu(statusItems, animNormalA);
            break;

        case 17:
            startMenu(bufferA, animNormalB);
            break;

        case 18:
            // When currentLevel3 is set, difficulty3 is stored into animData2 first; the 240x298
            // area is then blanked and mode 4 starts with firstRun set again.
            if (currentLevel3 != -1)
                animData2[difficulty] = difficulty3;
            aiOnly = false;
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            firstRun = true;
            setMode(4);
            break;

        case 19:
        case 21:
        case 24:
        case 30:
        case 45:
        case 46:
        case 67:
        case 92:
        case 121:
        case 122:
        case 238:
        case 242:
        case 250:
        case 368:
        case 371:
        case 374:
        case 375:
        {
            // Close commands. Outside a trade, the first close only cancels a pending shop
            // confirmation; a later one runs per-command cleanup and pops state. Inside trade
            // stage 1 or 2, closing only returns to stage 0.
            if (pageOffset != 1 && pageOffset != 2)
            {
                if (menuOpen)
                {
                    menuOpen = false;
                    cursorX = 1;
                    break;
                }
                if (menuLayout == screenLevels)
                {
                    // Closing screenLevels moves the player to cursorX2 - (cursorW << 8) and aims
                    // the camera 0x7800 left of and 0x7f00 above the player's center.
                    player.posX = cursorX2 - (cursorW << 8);
                    tileCursorY = player.getCenterX() - 0x7800;
                    rowSlot = player.getCenterY() - 0x7f00;
                    setCamera(tileCursorY, rowSlot);
                }
                // 374 and 371 pop one extra state, so they leave two levels.
                if (i == 374 || i == 371)
                    popState();
                if (i == 122)
                {
                    resetProjectiles();
                    startConvoy(0 + bonus3, 3);
                    clearKeyState();
                }
                if (i == 121)
                {
                    blockInput = false;
                    restartLevel2();
                    currentLevel3 = -1;
                    delayI = -1;
                }
                if (menuLayout == eventItems && currentLevel3 >= 0)
                {
                    clearActors(false);
                    restartLevel2();
                }
                popState();
                // compactLayout and debugDraw stay on while hitCount2 is positive, and the
                // remembered cell is set to -1 before updateView runs.
                if (menuChanged)
                {
                    if (hitCount2 <= 0)
                    {
                        debugDraw = false;
                        menuChanged = false;
                    }
                    lastCellX = -1;
                    lastCellY = -1;
                    updateView();
                }
                int temp = dirtyFlags;
                // -1 sets every bit of dirtyFlags.
                dirtyFlags = -1;
                break;
            }
            pageOffset = 0;
            lastAction2 = -1;
            break;
        }

        case 22:
        {
            // Stores difficulty3 when a level is running, saves, then releases the shared buffers
            // and marks paused2.
            if (currentLevel3 != -1)
                animData2[difficulty] = difficulty3;
            syncSaveData(true);
            clearPools();
            hashHeads = null;
            scratch = null;
            random = null;
            bgSprite = null;
            paused2 = true;
            break;
        }

        case 25:
            // Restarts a running level and pops state, then closes through command 67.
            if (currentLevel3 != -1)
                restartLevel2();
            popState();
            blockInput = false;
            delayI = -1;
            runCommand(67);
            break;

        case 27:
            needsLoad = false;
            popState();
            break;

        case 28:
            popState();
            // Clears the pending text and message, closes through 19 and then drops sprites[5].
            pendingText = "";
            message = null;
            runCommand(19);
            sprites[5] = null;
            break;

        case 29:
            startMenu(buyItems, animNormalA);
            break;

        case 31:
            resetState2();
            resetToTitle();
            break;

        case 32:
            startMiniGame(false);
            pushState();
            setMode(16);
            break;

        case 33:
            itemCount = 8;
            endTimer = -1;
            startMemoryGame();
            needsLoad = true;
            pushState();
            setMode(15);
            break;

        case 34:
            // frame cycles 0, 1, 2, 3, 0. Playback stops every time, and a sound is queued again
            // only for a non-zero frame on the animDefeat menu: 17 in compact layout, 0 otherwise.
            frame = ++frame % 4;
            stopPlayer(255);
            if (frame != 0 && menuLayout == spellItems)
                if (menuChanged)
                    queueSound(17);
                else
                    queueSound(0);
            lastAction2 = 0;
            break;

        case 35:
            hintsEnabled = !hintsEnabled;
            lastAction2 = 0;
            vibrate2(200);
            break;

        case 36:
            // 1 - controlMode switches between 0 and 1.
            controlMode = (byte)(1 - controlMode);
            lastAction2 = 0;
            break;

        case 47:
            if (menuLength > 0)
                runCommand(menuLayout[menuOriginX]);
            break;

        case 68:
            pushState();
            setMode(12);
            break;

        case 69:
            moveTimer = 0;
            pushState();
            setMode(14);
            break;

        case 70:
            startMenu(expectedLevel, animNormalB);
            break;

        case 71:
        {
            pushState();
            setMode(18);
            int temp2 = dirtyFlags;
            dirtyFlags = -1;
            break;
        }

        case 150:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
            // Trade commands map to item k = i - 150. The first run enters stage 1, or goes
            // straight to stage 2 when pendingAction is 2 and the market has stock. The next run
            // enters stage 2, and the one after applies the amount.
            if (pageOffset == 2)
            {
                int sign = 1;
                // Precedence makes this (i - 150) << 1, so command 152 uses indexes 4 and 5.
                int slot = i - 150 << 1;
                if (!menuLocked)
                    sign = -1;
                if (sign > 0 && bussinessScore > 0)
                    spriteCodes[slot] = (short)((tileMap[slot] << 2) / 5);
                // The quantity moves between the rows: plus the amount to the player and minus it
                // from the market when buying, the reverse when selling.
                spriteCodes[slot + 1] += sign * bussinessScore;
                tileMap[slot + 1] -= sign * bussinessScore;
                // For command 150 in gameMode 34, cutCounter falls by the buy total and rises by
                // the sale total.
                if (gameMode == 34 && i == 150)
                    if (menuLocked)
                        cutCounter -= tileMap[slot] * bussinessScore;
                    else
                        cutCounter += spriteCodes[slot] * bussinessScore;
                int team = tileTeam(player.posX, player.posY);
                // cell = item * 3 + team, and statsB holds four bytes per cell; item 1 on team 2
                // is cell 5, bytes 20 to 23. Byte 2 changes only while byte 3 is 0, and a result
                // of 0 is stored as -1.
                int cell = slot / 2 * 3 + team;
                if (statsB[(cell << 2) + 3] == 0)
                {
                    statsB[(cell << 2) + 2] -= sign * bussinessScore;
                    if (statsB[(cell << 2) + 2] == 0)
                        statsB[(cell << 2) + 2] = -1;
                }
                // Selling 3 at a price of 40 takes 120 from currentRow[14] and adds 120 to the
                // score. Buying 3 at 50 adds 150 to currentRow[14] and subtracts 150 from the
                // score.
                if (sign == -1)
                {
                    tileMap[14] += sign * (spriteCodes[slot] * bussinessScore);
                    addScore(-(sign * (spriteCodes[slot] * bussinessScore)));
                } else
                {
                    tileMap[14] += sign * (tileMap[slot] * bussinessScore);
                    addScore(-(sign * (tileMap[slot] * bussinessScore)));
                }
                // When the player's quantity reaches 0, its sale price resets to 0 as well.
                if (spriteCodes[slot + 1] == 0)
                    spriteCodes[slot] = 0;
                pageOffset = 0;
                lastAction2 = -1;
                break;
            }
            if (pageOffset == 1)
            {
                pageOffset = 2;
                bussinessScore = 0;
                cursorX = 1;
                break;
            }
            // Stages 0 and 1 read the focused entry rather than i, and do nothing for an item that
            // neither side holds.
            if (tileMap[((menuOriginX - 1 << 1) + 1)] <= 0 && spriteCodes[(menuOriginX - 1 << 1) + 1] <= 0)
                break;
            if (pendingAction == 2)
            {
                if (tileMap[(((menuOriginX - 1) << 1) + 1)] > 0)
                {
                    menuLocked = true;
                    pageOffset = 2;
                    bussinessScore = 0;
                    cursorX = 1;
                }
                break;
            }
            // Stage 1 starts on buy when the market has stock, otherwise on sell.
            pageOffset = 1;
            if (tileMap[(((menuOriginX - 1) << 1) + 1)] > 0)
            {
                menuLocked = true;
                break;
            }
            menuLocked = false;
            break;

        case 184:
        case 185:
        case 186:
        case 187:
        case 188:
        case 189:
        case 225:
        {
            // Shop items. The first run checks limits and funds and sets purchasing. A second run
            // with buying still true applies the item and charges for it; declining in between
            // only clears purchasing.
            if (menuOpen)
            {
                if (!menuLocked)
                {
                    menuOpen = false;
                    cursorX = 1;
                    break;
                }
                if (i == 184)
                {
                    // Health rises by 30 and is capped at 100: 85 becomes 115, which is cut to
                    // 100. The result is copied into the player's stat 0.
                    if ((health += 30) > 100)
                        health = 100;
                    player.stats[0] = health;
                }
                if (i == 185)
                {
                    defaultAlpha = 0;
                    bonusTimer = 0;
                }
                if (i >= 186 && i <= 188)
                {
                    // Commands 186, 187 and 188 use levelFlags slots 2, 3 and 4.
                    int slot = 2;
                    if (i == 187)
                        slot = 3;
                    if (i == 188)
                        slot = 4;
                    // upper half counts the charges, lower half takes the charge rate
                    int value = ((levelFlags[difficulty][slot] + 262144) & ~0xffff) + chargeRates[slot];
                    // 262144 is 0x40000. Example: 0x20005 + 0x40000 = 0x60005, masking gives
                    // 0x60000, and the rate is added, so each purchase adds 4 to the upper half
                    // and replaces the lower half.
                    levelFlags[difficulty][slot] = value;
                    // With canLand set, the player's stateBytes[3] is only ever raised to the
                    // slot, never lowered.
                    if (canLand && player.attrs[3] < slot)
                        player.attrs[3] = (byte)slot;
                }
                if (i == 189)
                    addFollower(35);
                // Command 225 costs cueC. The others cost priceTable[(i - 184) * 2] * 100, so 186
                // reads priceTable[4].
                if (i == 225)
                    addScore(-cueC);
                else
                    addScore(-priceTable[i - 184 << 1] * 100);
                menuOpen = false;
                lastAction2 = -1;
                if (i == 225)
                {
                    bonusAmount2 = -1;
                    popState();
                    menuChanged = false;
                }
                break;
            }
            // Refusals for full health, defaultAlpha below 1 or three or more lives return before
            // the closing sound. Lack of funds breaks instead and still queues it.
            if (i == 184 && health >= 100)
            {
                messageTimer2 = 208;
                return;
            }
            if (i == 185 && defaultAlpha < 1)
            {
                messageTimer2 = 207;
                return;
            }
            if (i == 189 && lives >= 3)
            {
                messageTimer2 = 212;
                return;
            }
            int cost = 0;
            if (i == 225)
                cost = cueC;
            else
                cost = priceTable[i - 184 << 1] * 100;
            if (costTable[difficulty] + bonusAmount < cost)
            {
                messageTimer2 = 205;
                break;
            }
            messageTimer2 = -1;
            menuOpen = true;
            menuLocked = true;
            cursorX = 1;
            clearKeyState();
            break;
        }

        case 239:
            // Pays bonusId when funds allow and then sets it to -1; either way the menu closes
            // through 19.
            if (bonusId > costTable[difficulty] + bonusAmount)
            {
                showMessage(getStringAt(0, 205), 1, false);
            } else
            {
                addScore(-bonusId);
                bonusId = -1;
            }
            runCommand(19);
            break;

        case 241:
            popState();
            menuChanged = false;
            // Command 241 takes a flat 1000 from costTable alone and ignores bonusAmount.
            if (costTable[difficulty] >= 1000)
            {
                costTable[difficulty] -= 1000;
                debugDraw = false;
                startConvoy(0 + bonus3, 3);
            } else
            {
                showMessage(getStringAt(0, 205), 1, true);
            }
            break;

        case 244:
        {
            clearMessages();
            // Buys one counter step for heroIndex, counted in currentCounters while a level runs
            // and in initialCounters otherwise.
            if (costTable2[heroIndex * 3 + 2] > costTable[difficulty] + bonusAmount)
            {
                showMessage(getStringAt(0, 205), 1, true);
            } else
            {
                addScore(-costTable2[heroIndex * 3 + 2]);
                if (currentLevel3 != -1)
                    currentCounters[heroIndex]++;
                else
                    initialCounters[heroIndex]++;
                showMessage(getStringAt(0, 246), 1, true);
            }
            popState();
            int temp3 = dirtyFlags;
            dirtyFlags = -1;
            break;
        }

        case 245:
            startMenu(doorItems, attackTableB);
            break;

        case 251:
            // The release branch runs when the flag of the current scope is 1: enemyKinds during
            // a level, flagBytes otherwise. A release refunds the price times 100 plus the
            // step cost times the counter, then zeroes both counters.
            if (currentLevel3 >= 0 && enemyKinds[heroIndex] == 1 || currentLevel3 < 0 && flagBytes[heroIndex] == 1)
            {
                if (currentLevel3 >= 0)
                    enemyKinds[heroIndex] = 0;
                else
                    flagBytes[heroIndex] = 0;
                addScore(costTable2[heroIndex * 3] * 100);
                byte count = initialCounters[heroIndex];
                if (currentLevel3 != -1)
                    count = currentCounters[heroIndex];
                addScore(costTable2[heroIndex * 3 + 2] * count);
                initialCounters[heroIndex] = currentCounters[heroIndex] = 0;
                clearMessages();
                showMessage(getStringAt(0, 248), 1, true);
                popState();
            } else
            {
                // Otherwise the entry is marked owned and its price times 100 is charged.
                if (currentLevel3 >= 0)
                    enemyKinds[heroIndex] = 1;
                else
                    flagBytes[heroIndex] = 1;
                addScore(-costTable2[heroIndex * 3] * 100);
            }
            runCommand(67);
            break;

        case 253:
        {
            popState();
            int temp4 = dirtyFlags;
            dirtyFlags = -1;
            // Only a dialogC with flag bit 0x20000 opens battleStatusItems in mode 3, and its stat
            // 6 is copied into resultTable[0][14] first.
            if ((dialogC.flags & 0x20000) != 0)
            {
                resultTable[0][14] = dialogC.stats[6];
                startMenu(battleStatusItems, dirTableB);
                setMode(3);
            }
            break;
        }

        case 254:
            // endTimer is set to 366 only while it is -1, and itemCount goes back to 8 only after
            // reaching 0.
            if (endTimer == -1)
                endTimer = 366;
            if (itemCount == 0)
                itemCount = 8;
            startMemoryGame();
            menuChanged = true;
            needsLoad = true;
            setMode(15);
            break;

        case 256:
            resetState2();
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            menuLayout = expectedLevel;
            setMode(4);
            break;

        case 257:
            autoSave = false;
            resetGame();
            syncSaveData(true);
            popState();
            break;

        case 369:
            // The price is 100 times byteE[difficultyIndex], so a value of 3 costs 300. Each
            // success advances difficultyIndex, so the next purchase reads the next entry.
            if (costTable[difficulty] + bonusAmount >= 100 * byteE[difficultyIndex])
            {
                setMode(15);
                viewHeight2 = 50;
                progressBase = 50;
                addScore(-100 * byteE[difficultyIndex]);
                difficultyIndex++;
                break;
            }
            showMessage(getStringAt(0, 205), 1, true);
            runCommand(19);
            break;

        case 372:
            resetRound();
            popState();
            break;

        default:
            break;
        }
        // Compares the masked id; ids with bit 16 set already returned above.
        if (i != 4 && i != 46 && i != 9 && i != 8)
            queueSound(17);
    }

    /**
     * Picks the backdrop by which array currentMenu is. Three menus draw map tile lists with
     * defaultColor 1, three blank the 240x298 screen, and all others redraw the scene with
     * debugDraw set.
     */
    private static void paintScreen(Graphics gfx)
    {
        if (menuLayout == actionTableA)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[3]);
            drawCommands(gfx, mapTiles[4]);
            // The third list switches to mapTiles[7] while a purchase waits for confirmation.
            drawCommands(gfx, mapTiles[menuOpen ? 7 : 5]);
        } else
        if (menuLayout == battleStatusItems)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[8]);
            drawCommands(gfx, mapTiles[9]);
        } else
        if (menuLayout == screenLevels)
        {
            defaultColor = 1;
            drawCommands(gfx, mapTiles[12]);
            drawCommands(gfx, mapTiles[13]);
        } else
        if (menuLayout == introFrames || menuLayout == animWin || menuLayout == animDefeat)
        {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 298);
        } else
        {
            // other menus are drawn over the running scene
            debugDraw = true;
            renderScene(gfx);
            if (menuLayout == cancelTableA)
            {
                // cancelTableA shows bonusId, formatted as a price, over a band from
                // fillBlackBand(87, 211) at x 120.
                fillBlackBand(87, 211);
                sprites[18].drawSequence(22, 120, 141, 0);
                menuSprite.setPalette(0);
                menuSprite.drawText(formatPrice(bonusId), 120, 153, 17);
            } else
            if (menuLayout == deathFrames || menuLayout == confirmTableA || menuLayout == eventItems || menuLayout == npcItems)
                fillBlackBand(97, 201);
        }
    }



    // ---- members from GameEngine.12.java ----
/*
 * Draws the menu screens and overlays, runs a hidden debug screen, starts levels and keeps score,
 * all through static state shared with the rest of the game. The drawing code picks its layout by
 * comparing currentMenu by reference against a set of int[] tables. It draws through Graphics
 * objects held in fields, so screenGraphics and drawGraphics must be set before any drawing method
 * runs. The debug handler reads the input bit mask in flags and steps through modes using flags3
 * and drawStep. startLevel places the player, resets the camera and refreshes the cell cache in a
 * fixed order, and addScore splits points between a per-level bonus and the stored total.
 */
    /**
     * Paints the backdrop for currentMenu under its entries. When b is true the static frame
     * command list (mapTiles[3], [8] or [12]) is drawn first; the focus row is then filled with
     * pulseColor() and overdrawn by the entry commands.
     */
    private static void drawMenuScreen(final Graphics graphics, final boolean b) {
        if (menuLayout == actionTableA) {
            if (b) {
                drawCommands(graphics, mapTiles[3]);
            }
            graphics.setColor(pulseColor());
            // Rows are 22 pixels tall from y 78, so focusIndex 2 fills y 122 to 144.
            graphics.fillRect(5, 78 + menuOriginX * 22, 230, 22);
            drawCommands(graphics, mapTiles[6]);
        }
        else if (menuLayout == battleStatusItems) {
            if (b) {
                drawCommands(graphics, mapTiles[8]);
            }
            // The button page draws through screenGraphics, so its clip is saved here and restored
            // afterwards, with the full 240x298 screen opened in between.
            saveClip();
            graphics.setClip(0, 0, 240, 298);
            if (pageOffset == 0) {
                graphics.setColor(pulseColor());
                graphics.fillRect(5, 78 + menuOriginX * 22, 230, 22);
            }
            else if (pageOffset == 1) {
                // n chooses which button carries the pulsing highlight: the left one when buying,
                // otherwise the right one.
                final int n = menuLocked ? 0 : 1;
                // (focusIndex - 1 << 1) + 1 parses as (focusIndex - 1) * 2 + 1, the odd slot of
                // the row's pair, so focusIndex 3 reads slot 5. A nonzero slot enables the
                // matching button.
                final int n2 = (tileMap[(menuOriginX - 1 << 1) + 1] == 0) ? 0 : 1;
                final int n3 = (spriteCodes[(menuOriginX - 1 << 1) + 1] == 0) ? 0 : 1;
                int n12 = n2;
                int n5 = 1;
                int n6 = n;
                int n13 = 148;
                int n14 = 147;
                // Touch regions 0 to 9 are removed so that only the button regions registered
                // below answer input.
                for (int i = 0; i <= 9; ++i) {
                    removeEvent(i);
                }
                System.out.println("Bussiness button ");
                // Region 29 always covers the left button. Region 30 for the right button is
                // registered only when that button is enabled and not highlighted.
                removeEvent(29);
                addEvent(60, 279, 62, 17, 29);
                // Left button fill: the pulsing colour when highlighted, 0x3069BB when its row
                // slot is nonzero, otherwise 0x444444 gray.
                if (n6 == 0) {
                    screenGraphics.setColor(pulseColor());
                }
                else if (n12 != 0) {
                    screenGraphics.setColor(3172795);
                }
                else {
                    screenGraphics.setColor(4473924);
                }
                screenGraphics.fillRect(60, 279, 62, 17);
                if (n6 == 1) {
                    screenGraphics.setColor(pulseColor());
                }
                else if (n3 != 0) {
                    screenGraphics.setColor(3172795);
                    removeEvent(30);
                    addEvent(125, 279, 62, 17, 30);
                }
                else {
                    screenGraphics.setColor(4473924);
                }
                screenGraphics.fillRect(125, 279, 62, 17);
                // Black outlines, then a one-pixel line in 0x3179CD along the bottom and right
                // edge of each button.
                screenGraphics.setColor(0);
                screenGraphics.drawRect(60, 279, 62, 17);
                screenGraphics.drawRect(125, 279, 62, 17);
                screenGraphics.setColor(3242445);
                screenGraphics.drawLine(61, 297, 123, 297);
                screenGraphics.drawLine(123, 280, 123, 296);
                screenGraphics.drawLine(126, 297, 188, 297);
                screenGraphics.drawLine(188, 280, 188, 296);
                fontRenderer.setPalette(0);
                // The labels sit at x 91 and 156, the midpoints of the two 62-pixel buttons (60 +
                // 31 and 125 + 31).
                fontRenderer.drawText(getStringAt(0, 147), 91, 287, 3);
                fontRenderer.drawText(getStringAt(0, 148), 156, 287, 3);
            }
            else if (pageOffset == 2) {
                graphics.setColor(pulseColor());
                graphics.fillRect(49, 52, 90, 16);
                // The score becomes text by appending it to an empty string and is drawn at x 94,
                // the centre of the 90-pixel field that starts at 49.
                menuSprite.drawText(new StringBuffer().append("").append(bussinessScore).toString(), 94, 60, 3);
            }
            restoreClip();
            drawCommands(graphics, mapTiles[10]);
        }
        else if (menuLayout == screenLevels) {
            if (b) {
                drawCommands(graphics, mapTiles[12]);
            }
            graphics.setColor(pulseColor());
            graphics.fillRect(5, 100 + (menuOriginX - 1) * 80, 230, 80);
            drawCommands(graphics, mapTiles[14]);
        }
        else if (menuLayout != introFrames && menuLayout != animWin && menuLayout != cancelTableA && menuLayout != confirmTableA && menuLayout != deathFrames && menuLayout != eventItems && menuLayout != npcItems && menuLayout != cursorItems) {
            int left = 0;
            // The clip is the screen intersected with the SpriteSheet view: top is max(0, viewY),
            // width is min(240, viewWidth), and the bottom is min(298, viewY + viewHeight).
            int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
            graphics.setClip(left, top, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240, (298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 298) - top);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 18);
            graphics.fillRect(0, 272, 240, 26);
            int first = -1;
            int last = -1;
            // Only entries without bit 0x20000 are counted. first becomes the first such entry
            // whose low 16 bits are not 7, and last ends at the count minus one. The bound length
            // - 3 leaves the table's final two ints out.
            for (int j = 0; j <= menuLayout.length - 3; j++) {
                if ((menuLayout[j] & 0x20000) == 0x0) {
                    if (first == -1 && (menuLayout[j] & 0xFFFF) != 0x7) {
                        first = j;
                    }
                    last++;
                }
            }
            // The box reaches 20 pixels above the first counted entry's y and 20 below the last
            // one's, so y values 100 and 188 give a box from 80 to 208.
            final int n7 = menuValues[first * 3 + 1] - 20;
            final int n8 = menuValues[last * 3 + 1] + 20;
            graphics.setColor(0);
            graphics.fillRect(12, n7, 216, n8 - n7);
            graphics.setColor(16777215);
            graphics.drawRect(12, n7, 216, n8 - n7);
        }
        else {
            // Full-screen menus get only the two black bands; cursorItems also gets drawMenuFrame.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 18);
            graphics.fillRect(0, 272, 240, 26);
            if (menuLayout == cursorItems) {
                fillBlackBand(69, 229);
            }
        }
    }

    /**
     * Draws the command layer over the menu. The bottom commands come from mapTiles[7] while
     * purchasing and [5] otherwise, or [11] on the score page. For the attack, door and cursor
     * menus it also draws the hero's name and price, wrapped to 206 pixels.
     */
    private static void paintOverlay(final Graphics graphics) {
        if (menuLayout == actionTableA || menuLayout == screenLevels) {
            defaultColor = 0;
            drawCommands(graphics, mapTiles[menuOpen ? 7 : 5]);
        }
        else if (menuLayout == battleStatusItems) {
            defaultColor = 0;
            if (pageOffset == 2) {
                drawCommands(graphics, mapTiles[11]);
            }
            else {
                drawCommands(graphics, mapTiles[5]);
            }
        }
        if (menuLayout == attackTableA || menuLayout == doorItems || menuLayout == cursorItems) {
            menuSprite.setPalette(0);
            // The price is the first of the hero's three costTable2 entries times 100, passed to
            // formatPrice; a stored 25 is formatted as 2500.
            final String str = new StringBuffer().append(getStringAt(0, 231 + heroIndex)).append(" (").append(formatPrice(costTable2[heroIndex * 3] * 100)).append(")").toString();
            final short[] wrapText = fontRenderer.wrapText(str, 206, 298);
            fontRenderer.drawWrappedText(str, wrapText, 120, 143, 0, -1, 17);
        }
    }

    /**
     * Fills the whole 240x298 screen black. In screenMode 10 it stops there. For the listed
     * title-style menus it also draws sequence 0 of bgSprite at (120, 149), the centre of the
     * screen.
     */
    private static void clearBackground(final boolean b) {
        drawGraphics.setClip(0, 0, 240, 298);
        if (screenMode == 10) {
            // setColor(int) ignores the top byte, so 0xFF000000 is the same black as 0.
            drawGraphics.setColor(-16777216);
            drawGraphics.fillRect(0, 0, 240, 298);
            return;
        }
        drawGraphics.setColor(0);
        drawGraphics.fillRect(0, 0, 240, 298);
        final boolean b2 = menuLayout == bgmIndices || menuLayout == spellItems || menuLayout == buyItems || menuLayout == equipItems || menuLayout == statusItems || menuLayout == introFrames || menuLayout == animDefeat || menuLayout == animWin;
        if (b2) {
            drawGraphics.setClip(0, 0, 240, 298);
            drawGraphics.setColor(0);
            drawGraphics.fillRect(0, 0, 240, 298);
            bgSprite.drawSequence(0, 120, 0 + 149, 0);
        }
    }

    /**
     * saveClip and restoreClip share a single set of four fields, so a second save before the
     * restore overwrites the first; calls must be paired without nesting.
     */
    static void saveClip() {
        clipX = screenGraphics.getClipX();
        clipY = screenGraphics.getClipY();
        clipWidth = screenGraphics.getClipWidth();
        clipHeight = screenGraphics.getClipHeight();
    }

    static void restoreClip() {
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Runs the hidden debug screen from the input mask. While flags3[0] is set it shows a mission
     * picker, and while flags3[10] is set a string browser. Otherwise it checks the unlock key
     * sequence and, once that is complete, turns single input bits into debug toggles and actions.
     */
    private static void updateMissionSelect() {
        if (visibleFlags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 74, 240, 149);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Mission unlocking", 120, 74, 17);
            screenGraphics.drawString(new StringBuffer().append("Unlock #").append(drawStep).toString(), 120, 139, 17);
            screenGraphics.drawString(getStringAt(0, 311 + drawStep), 120, 159, 17);
            // In the picker, the 0x1010 bits step back and 0x2040 step forward through 38 entries,
            // 0x4020 applies the choice and bit 0x1 leaves.
            if ((flags & 0x1010) != 0x0) {
                // Stepping back from 0 wraps to 37; the forward step uses modulo 38, so 37 goes to
                // 0.
                if (--drawStep < 0) {
                    drawStep = 37;
                }
            }
            else if ((flags & 0x2040) != 0x0) {
                drawStep = ++drawStep % 38;
            }
            else if ((flags & 0x4020) != 0x0) {
                // two bits per mission: 2 = done, 1 = current, 0 = locked
                for (int i = 0; i < 60; ++i) {
                    int n = 0;
                    if (i < drawStep) {
                        n = 2;
                    }
                    else if (i == drawStep) {
                        n = 1;
                    }
                    // Clears, then sets, the two bits of mission i; for example, i 6 uses byte 1
                    // at shift (6 % 4) * 2 = 4.
                    bitFlags[i / 4] &= (byte)~(3 << (i % 4 << 1));
                    bitFlags[i / 4] |= (byte)(n << (i % 4 << 1));
                }
                // Missions 0-9, 17-23, 28-31 and 37 run at difficulty 0 in area 26, and all others
                // at difficulty 1 in area 31. Setting keyRight and its saved copy together keeps
                // startLevel's restore check from seeing a change.
                if (drawStep <= 9 || (drawStep >= 17 && drawStep <= 23) || (drawStep >= 28 && drawStep <= 31) || drawStep == 37) {
                    difficulty = 0;
                    keyRight = (keyRightSaved = 26);
                }
                else {
                    difficulty = 1;
                    keyRight = (keyRightSaved = 31);
                }
                player.attrs[13] = animData2[difficulty];
                // -1 marks "no level" for the currentLevel3 >= 0 checks used elsewhere, and clears
                // the cached cell coordinates.
                currentLevel3 = (lastCellX = (lastCellY = -1));
                updateView();
                final int previousDirtyFlags = dirtyFlags;
                dirtyFlags = -1;
                // Spawn point: the low five bits of animMap for the area select a layerTwo table
                // of three shorts per entry (x, y, direction), indexed by keyLeft, and the area's
                // tile offset is added.
                final int tileSet = animMap[keyRight] & 0x1F;
                final short spawnX = layerTwo[tileSet][keyLeft * 3];
                final short spawnY = layerTwo[tileSet][keyLeft * 3 + 1];
                final int n6 = spawnX + tileOffsetX[keyRight];
                final int n7 = spawnY + tileOffsetY[keyRight];
                player.energy = 0;
                player.refreshVelocity();
                if (!canLand) {
                    player.interact(2, null);
                }
                // Positions are fixed point with 8 fractional bits, so tile coordinate 50 is
                // stored as 12800.
                player.posX = n6 << 8;
                player.posY = n7 << 8;
                player.stats[0] = player.stats[1];
                player.flags = 2;
                actionActive = true;
                // The camera goal sits 120 pixels left of the player (30720 = 120 << 8) and 127
                // above (32512 = 127 << 8), which puts the player near the middle of the 240x298
                // view.
                tileCursorY = player.posX - 30720;
                rowSlot = player.posY - 32512;
                setCamera(tileCursorY, rowSlot);
                cameraState = 0;
                if (difficulty == 0) {
                    // At difficulty 0, up to three units listed in bits are spawned, skipping
                    // entries that are zero or negative.
                    for (int j = 0; j < 3; ++j) {
                        if (bits[j] > 0) {
                            addFollower(bits[j]);
                        }
                    }
                }
                else {
                    clearFollowers();
                }
                visibleFlags[0] = false;
                drawStep = 0;
                syncSaveData(true);
            }
            else if ((flags & 0x1) != 0x0) {
                visibleFlags[0] = false;
                drawStep = 0;
            }
            return;
        }
        // String browser: 0x404 and 0x900 switch between string chunks of resource /o and rebuild
        // table 1 each time, while 0x1010 and 0x2040 step through the strings of the current
        // chunk.
        if (visibleFlags[10]) {
            dialogDelay = -1;
            stage = 9;
            choiceA = -1;
            renderFrame();
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.drawString(getStringAt(0, 311 + stringIndex), 120, 10, 17);
            screenGraphics.drawString(new StringBuffer().append("String #").append(drawStep).toString(), 120, 20, 17);
            if ((flags & 0x404) != 0x0) {
                if (--stringIndex < 0) {
                    stringIndex = 36;
                }
                // The chunk is taken while /o is loaded, and the resource is released only after
                // buildStringTable has consumed it.
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            if ((flags & 0x900) != 0x0) {
                if (++stringIndex >= 36) {
                    stringIndex = 0;
                }
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            if ((flags & 0x1010) != 0x0) {
                if (--drawStep < 0) {
                    drawStep = 0;
                }
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
            }
            else if ((flags & 0x2040) != 0x0) {
                // A forward step that lands on a null or blank string steps back again, so
                // drawStep stays on the last non-blank entry.
                ++drawStep;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
                if (pendingText != null) {
                    pendingText = pendingText.trim();
                }
                if (pendingText == null || pendingText.length() == 0) {
                    --drawStep;
                    messageTimer3 = 0;
                    pendingText = getStringAt(1, drawStep);
                }
            }
            else if ((flags & 0x1) != 0x0) {
                visibleFlags[10] = false;
                drawStep = 0;
                pendingText = "";
                // On leaving, table 1 is rebuilt for the current level from chunk currentLevel3 +
                // levelTheme * 38, so level 5 in theme 1 loads chunk 43.
                if (currentLevel3 != -1) {
                    loadResource("/o");
                    buildStringTable(1, takeChunk(0 + currentLevel3 + levelTheme * 38), null);
                    unloadResource();
                }
            }
            return;
        }
        // key sequence that enables the debug options
        if (drawStep < 4) {
            pendingClose = false;
            if (flags != 0x0) {
                // Each step uses one byte of the constant, highest byte first (a shift of (3 -
                // drawStep) * 8), as the bit number the input must contain. Any other nonzero
                // input restarts at step 0, and empty input leaves the count unchanged.
                if ((flags & 1 << (int) (302188807L >> (4 - drawStep - 1 << 3) & 0xFFL)) != 0x0) {
                    ++drawStep;
                }
                else {
                    drawStep = 0;
                }
            }
        }
        else {
            pendingClose = true;
        }
        // After four matching inputs, each set bit of flags fires its own action below, and
        // several can fire in the same call.
        if (pendingClose) {
            if ((flags & 0x1) != 0x0) {
                visibleFlags[0] = true;
                drawStep = 0;
                // The picker opens on the first mission whose two-bit state has bit 0 set (state 1
                // or 3), or on 0 if there is none.
                for (int k = 0; k < 60; ++k) {
                    if ((((bitFlags[k / 4] & 0xFF) >> (k % 4 << 1) & 0x3) & 0x1) == 0x1) {
                        drawStep = k;
                        return;
                    }
                }
                return;
            }
            if ((flags & 0x2) != 0x0) {
                visibleFlags[1] = !visibleFlags[1];
            }
            if ((flags & 0x4) != 0x0) {
                visibleFlags[2] = !visibleFlags[2];
            }
            if ((flags & 0x8) != 0x0) {
                visibleFlags[3] = !visibleFlags[3];
                bonusTimer = 0;
                defaultAlpha = 0;
            }
            if ((flags & 0x10) != 0x0) {
                // For slots 1 to 4 (slot 4 only at difficulty 0), the upper 16 bits gain 4 (262144
                // = 4 << 16) and the lower half is replaced by chargeRates. Slot 1 then keeps only
                // its lower half, so 0x00020005 with rate 9 ends as 0x00000009.
                for (int l = 1; l < 5; ++l) {
                    if (l < 4 || difficulty == 0) {
                        levelFlags[difficulty][l] += 262144;
                        levelFlags[difficulty][l] &= ~0xFFFF;
                        levelFlags[difficulty][l] += chargeRates[l];
                    }
                }
                levelFlags[difficulty][1] &= 0xFFFF;
            }
            if ((flags & 0x20) != 0x0) {
                addScore(10000);
                visibleFlags[5] = !visibleFlags[5];
            }
            if ((flags & 0x40) != 0x0) {
                // Takes an actor from pool 3 near the player, using the last triple of spawnData.
                // stateBytes[16] stores that triple's index, so a length of 12 gives 3.
                final Sprite actor = allocActor(3);
                actor.spawn((byte)5, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20), sprites[spawnData[spawnData.length - 3]], -1, (byte)1, 3, 3300, 500, 70, -1);
                actor.attrs[1] = (byte)(randomRange(0, 4) << 2);
                actor.flags |= 0x100000;
                actor.attrs[16] = (byte)((spawnData.length - 3) / 3);
                actor.render();
            }
            if ((flags & 0x80) != 0x0) {
                // All 11 event and state entries become 1; applyLevelData applies them only while
                // a level is loaded.
                for (int n12 = 0; n12 < 11; ++n12) {
                    eventFlags[n12] = 1;
                    currentStates[n12] = 1;
                }
                if (currentLevel3 >= 0) {
                    applyLevelData();
                }
            }
            if ((flags & 0x100) != 0x0 && currentLevel3 >= 0) {
                restartLevel2();
            }
            if ((flags & 0x200) != 0x0) {
                visibleFlags[9] = !visibleFlags[9];
                bonusTimer = 0;
                defaultAlpha = 0;
            }
            if ((flags & 0x80000) != 0x0) {
                stringIndex = 0;
                loadResource("/o");
                buildStringTable(1, takeChunk(0 + stringIndex), null);
                unloadResource();
                drawStep = 0;
                messageTimer3 = 0;
                pendingText = getStringAt(1, drawStep);
                visibleFlags[10] = true;
            }
            if ((flags & 0x40000) != 0x0) {
                progressTimer = -2000;
                historyPos = 100;
                defaultAlpha = 5;
                bonusTimer = 2 * levelThresholds[4];
                dirtyFlags |= 0x10;
            }
            // Any input on the unlocked screen forces a full redraw and resets drawStep, so the
            // unlock sequence has to be entered again before the next action.
            if (flags != 0x0) {
                dirtyFlags = -1;
                drawStep = 0;
            }
        }
    }

    /**
     * Reads a debug toggle; updateMissionSelect flips indices 1, 2, 3, 5 and 9, and uses 0 and 10
     * for its picker and browser modes.
     */
    public static boolean isFlagSet(final int n) {
        return visibleFlags[n];
    }

    /**
     * Resets per-level state and places the player. b marks a fresh start that also clears the
     * timers, and when pauseDepth is 0 the level text too. With blockInput set, the current player
     * is handed to a new actor spawned ahead of the highest-group flagged actor in list 3 instead
     * of being rebuilt.
     */
    private static void startLevel(final boolean b) {
        canLand = true;
        gameOver2 = false;
        gameOver3 = false;
        actionActive = true;
        bossFlag = false;
        actionCounter = 0;
        // Under blockInput, enemyActor is not cleared here; it is set to the current player during
        // the handover below.
        if (!blockInput) {
            enemyActor = null;
        }
        checkpointFlag = false;
        if (b) {
            defaultAlpha = 0;
            bonusTimer = 0;
            progressTimer = 0;
        }
        if (currentLevel3 >= 0 && !blockInput) {
            restartLevel2();
        }
        stage = 0;
        pendingAction = -1;
        final byte area = keyRight;
        final int tileSet = animMap[area] & 0x1F;
        final short spawnX = layerTwo[tileSet][keyLeft * 3];
        final short spawnY = layerTwo[tileSet][keyLeft * 3 + 1];
        final short spawnDir = layerTwo[tileSet][keyLeft * 3 + 2];
        final int n5 = spawnX + tileOffsetX[area];
        final int n6 = spawnY + tileOffsetY[area];
        boolean b3 = false;
        if (keyLeft != keyLeftSaved || keyRight != keyRightSaved) {
            keyLeft = keyLeftSaved;
            keyRight = keyRightSaved;
            b3 = true;
        }
        if (blockInput) {
            // Finds the actor in list 3 with flag 0x800 and the highest groupId; on a tie the
            // earlier one stays because the comparison is strict.
            Sprite node = spriteLists[3];
            int bestGroup = -1;
            Sprite best = null;
            for (; node != null; node = node.next) {
                if ((node.flags & 0x800) != 0x0 && node.lastCell > bestGroup) {
                    best = node;
                    bestGroup = node.lastCell;
                }
            }
            final Sprite spawned = allocActor(3);
            final byte dir = best.attrs[1];
            // reach is twice the larger envelopeState value (<< 3, then / 4), so 40 and 25 give
            // 80. It is added in posX's fixed-point units before the >> 8.
            final int reach = ((best.dims[0] > best.dims[1] ? best.dims[0] : best.dims[1]) << 3) / 4;
            // Only the signs of the direction's ampTable pair are used, so the spawn is pushed by
            // reach along each axis that the direction moves on.
            final int signX = Sprite.altDirVectors[dir << 1] > 0 ? 1 : Sprite.altDirVectors[dir << 1] == 0 ? 0 : -1;
            final int signY = Sprite.altDirVectors[(dir << 1) + 1] > 0 ? 1 : Sprite.altDirVectors[(dir << 1) + 1] == 0 ? 0 : -1;
            spawned.spawn((byte)5, best.posX + signX * reach >> 8, best.posY + signY * reach >> 8, sprites[12], -1, (byte)1, 2051, -1, -1, 70, -1);
            spawned.attrs[16] = 3;
            spawned.setHeading(dir);
            Sprite released = null;
            // A player with both low flag bits set is detached with message 2 and returned to pool
            // 3 before control passes to the spawned actor.
            if ((player.flags & 0x3) == 0x3) {
                released = player;
                player.interact(2, null);
            }
            if (released != null) {
                freeActor(3, released);
            }
            enemyActor = player;
            EntityLogic.enterState(spawned);
            player.interact(1, spawned);
            Sprite.savedX = player.posX;
            Sprite.savedY = player.posY;
            Sprite.homeX = player.posX;
            Sprite.homeY = player.posY;
            canLand = false;
            // priorityValues is cleared and actorList slot 3 becomes the player, matching
            // primaryIndex 3.
            for (int i = 0; i < 4; ++i) {
                priorityValues[i] = 0;
            }
            primaryIndex = 3;
            actorList[primaryIndex] = player;
            Sprite.level = 3;
        }
        else {
            // The Actor object is reused across levels; only the first start allocates one.
            if (player == null) {
                player = new Sprite();
            }
            else {
                player.reset();
            }
            final byte b5 = animData2[difficulty];
            player.spawn((byte)4, n5, n6, sprites[6], b5, (byte)1, 2, 1792, 32767, 100, -1);
            player.setHeading(spawnDir);
            player.stats[0] = health;
            player.flags &= ~0x18;
            player.attrs[3] = 1;
            // Slot 1 is set to its charge rate alone, which also clears any count held in the
            // upper half.
            levelFlags[difficulty][1] = chargeRates[1];
            refillCharges();
            if (difficulty == 0) {
                for (int j = 0; j < 3; ++j) {
                    if (bits[j] > 0) {
                        addFollower(bits[j]);
                    }
                }
            }
            difficulty2 = -1;
        }
        killedActor = player;
        storeFollowerTypes();
        // The save is synced only when the key pair had to be restored from the saved copies.
        if (b3) {
            syncSaveData(true);
        }
        focusSprite = player;
        // The camera is set, all four cell ids are cleared to -1 before refreshCellCache, and the
        // camera is set again afterwards.
        setCamera(player.posX - 30720, player.posY - 32512);
        for (int k = 0; k < 4; ++k) {
            currentCellIds[k] = -1;
            prevCellIds[k] = -1;
        }
        refreshCellCache();
        setCamera(player.posX - 30720, player.posY - 32512);
        // The HUD starts with timer 6 and state 3. A blockInput handover zeroes them and skips
        // wave and AI spawning.
        hudTimer = 6;
        hudState = 3;
        historyPos = byteC[0];
        dialogStyle = 0;
        bonus = 0;
        if (blockInput) {
            hudTimer = 0;
            hudState = 0;
            historyPos = 0;
        }
        else {
            spawnEnemy();
            spawnAiUnit();
        }
        dirtyFlags = -1;
        if (b) {
            if (pauseDepth == 0) {
                currentLevel3 = -1;
                continueIndex = -1;
                pendingText = "";
                briefingTitle = "";
                captionA = "";
                captionB = "";
                messageTimer3 = 0;
            }
            clearMessages();
        }
    }

    /**
     * While inside a level that is not paused, n goes into bonusAmount; otherwise it goes straight
     * into costTable for the difficulty. The sum of the two is kept within 0 to 999999999.
     */
    private static void addScore(final int n) {
        if (currentLevel3 >= 0 && pauseDepth == 0) {
            bonusAmount += n;
        }
        else {
            costTable[difficulty] += n;
        }
        // When the cap is passed inside a level, bonusAmount takes the remainder: costTable
        // 999999000 with bonusAmount 500 plus 800 leaves bonusAmount 999.
        if (costTable[difficulty] + bonusAmount > 999999999) {
            if (currentLevel3 >= 0 && pauseDepth == 0) {
                bonusAmount = 999999999 - costTable[difficulty];
            }
            else {
                costTable[difficulty] = 999999999;
            }
        }
        // Negative totals are raised to 0. Outside a level costTable itself is clamped; inside
        // one, bonusAmount is lowered so the sum is 0, so costTable 300 with bonusAmount -500
        // becomes -300.
        if (costTable[difficulty] < 0 && (currentLevel3 < 0 || pauseDepth != 0)) {
            costTable[difficulty] = 0;
        }
        if (costTable[difficulty] + bonusAmount < 0 && currentLevel3 >= 0 && pauseDepth == 0) {
            bonusAmount = -costTable[difficulty];
        }
    }


    // ---- members from GameEngine.13.java ----
/*
 * Runs the per-tick update of the player and the world: it clamps the player's position, loads map
 * blocks that come into view, drains or raises a wanted level, and then branches on whether the
 * player is on foot, driving, or dead or arrested. Every piece of state is a static field shared
 * between the methods. tick reads input bits held in flags, currentKeys and the touch coordinates,
 * and it sets bits in dirtyFlags to mark HUD parts for redraw. handleKeyPress adds crime points
 * that the decay loop in tick later drains. The position clamp at the start of tick runs before
 * refreshCellCache, so the map lookups always get in-range coordinates.
 */
/**
 * Holds all game state in static fields and drives it from tick. Positions are fixed-point values
 * whose whole part is obtained by shifting right by 8.
 */
    // Tracks the map blocks under the four screen corners and loads any that became visible.
    private static void refreshCellCache() {
        // Snaps the block origin down to a multiple of 704 whole units. For example, 1500 becomes
        // 1408.
        cameraTileX = tileType(player.posX, player.posY);
        cameraX2 = (player.posX >> 8) / 704 * 704;
        cameraY2 = (player.posY >> 8) / 704 * 704;
        for (int corner = 0; corner < 4; corner++) {
            // The view centre is the camera plus 120 and 127 whole units. The same offsets, 30720
            // and 32512 in fixed point, appear in the lock-on framing in tick.
            int cornerX = (cameraX3 + 120 << 8) + (cameraOffsets[corner << 1] << 8);
            int cornerY = (cameraY3 + 127 << 8) + (cameraOffsets[(corner << 1) + 1] << 8);
            int lowX;
            // Clamps each corner to the range 256 to 1441536 in x and 256 to 900864 in y, so a
            // corner beyond the map edge reads the edge cell.
            int clampedX = (lowX = 256 > cornerX ? 256 : cornerX) > 1441536 ? 1441536 : lowX;
            int lowY;
            int clampedY = (lowY = 256 > cornerY ? 256 : cornerY) > 900864 ? 900864 : lowY;
            cellIds[corner] = tileType(clampedX, clampedY);
            prevCellIds[corner] = currentCellIds[corner];
            currentCellIds[corner] = tileIndex(clampedX, clampedY);
            // A block is loaded only when it is new to this corner and no other corner's previous
            // or current entry already names it. This way, a block that two corners move into is
            // not loaded twice.
            if (prevCellIds[corner] != currentCellIds[corner]) {
                int alreadyLoaded = 0;
                for (int other = 0; alreadyLoaded == 0 && other < 4; other++) {
                    if (prevCellIds[other] == currentCellIds[corner] || other != corner && currentCellIds[other] == currentCellIds[corner]) {
                        alreadyLoaded = 1;
                    }
                }
                if (alreadyLoaded == 0) {
                    spawnTileObjects(cellIds[corner], currentCellIds[corner]);
                }
            }
        }
    }

    /**
     * Advances the game by one tick. It returns early when the game is suspended, when the player
     * is on foot and gameState is not 5, and after a respawn. The shared camera, zone and death
     * checks run only on the remaining paths.
     */
    private static void tick() {
        // The clamp keeps the position at least 1 and at most the same upper bounds that
        // refreshCellCache uses, before any cell lookup.
        player.posX = 1 > player.posX ? 1 : player.posX;
        player.posX = player.posX > 1441536 ? 1441536 : player.posX;
        player.posY = 1 > player.posY ? 1 : player.posY;
        player.posY = player.posY > 900864 ? 900864 : player.posY;
        refreshCellCache();
        // Counts the shared cooldown down by 125 per tick and stops it at 0.
        Sprite.tickCounter = (Sprite.tickCounter -= 125) > 0 ? Sprite.tickCounter : 0;
        if (checkTrigger()) {
            return;
        }
        if (defaultAlpha > 0) {
            // True only on the last tick before a crime delay ends, when counter is between -125
            // and -1. The HUD is marked dirty just as decay is about to resume.
            if (progressTimer < 0 && 125 >= -progressTimer) {
                dirtyFlags |= 0x10;
            }
            if (!dirty) {
                progressTimer += 125;
                // Can remove several points in one tick. For example, a counter of 150 plus 125
                // gives 275, so one point is removed and 75 is carried over.
                while (progressTimer >= 200) {
                    int step = 1;
                    bonusTimer--;
                    int previousLevel = defaultAlpha;
                    // A single point loss can drop more than one level if the points fall below
                    // several thresholds.
                    while (defaultAlpha >= 1 && bonusTimer < levelThresholds[defaultAlpha - 1]) {
                        defaultAlpha--;
                    }
                    if (defaultAlpha <= 0) {
                        bonusTimer = 0;
                        defaultAlpha = 0;
                    }
                    if (previousLevel != defaultAlpha) {
                        dirtyFlags |= 0x10;
                        if (defaultAlpha != 0) {
                            showMessage(new StringBuffer().append(getStringAt(0, 89)).append(" -").toString(), 1, true);
                        }
                    }
                    // Updates the icon after every point step, even when the level stays the same.
                    historyPos = byteC[defaultAlpha];
                    progressTimer -= 200;
                }
            }
        }
        if (!inMenu && currentLevel3 == -1 && activeIndex == 37) {
            // Setting inMenu stops this check from firing again on the next tick while the save is
            // pending.
            if (autoSave) {
                inMenu = true;
                lastKeyCode = 37;
            } else {
                resetGame();
            }
        }
        // Normal play runs only when the player is alive, not arrested, and either has lives left
        // or missionState is nonzero. Otherwise control goes to the respawn branch.
        if (!gameOver2 && !bossFlag && (livesLeft >= 0 || activeIndex != 0)) {
            if (canLand) {
                if (isPlaying(1) && currentSound == 1) {
                    stopPlayer(1);
                }
                // Uses a labelled block so that opening a menu, starting a grab or entering state
                // 5 skips movement with break control, while the gameState check after the block
                // still runs.
                control: {
                    if (actionActive) {
                        byte weapon = player.attrs[3];
                        if (gameOver3) {
                            // Charging needs a nonzero upper count. The low bits are cleared and
                            // then either refilled pro rata or, once player.frame passes the
                            // limit, set to the full rate while one unit is taken from the count.
                            // For example, a rate of 100, a limit of 20 and frame 5 store 25.
                            if ((levelFlags[difficulty][weapon] & ~0xffff) != 0) {
                                levelFlags[difficulty][weapon] &= ~0xffff;
                                if (player.stateTime > chargeLimits[weapon]) {
                                    levelFlags[difficulty][weapon] -= 65536;
                                    levelFlags[difficulty][weapon] |= chargeRates[weapon];
                                    gameOver3 = false;
                                    player.stateTime = 0;
                                } else {
                                    levelFlags[difficulty][weapon] |= chargeRates[weapon] * player.stateTime / chargeLimits[weapon];
                                }
                                dirtyFlags |= 4;
                            } else {
                                gameOver3 = false;
                                player.stateTime = 0;
                            }
                        }
                        // Once the animation for weapon 4 finishes, the player switches to action
                        // 4, the flag is cleared, and a new actor is spawned at the player's
                        // position using sprite sheet 18.
                        if ((player.flags & 8) != 0 && weapon == 4 && player.mover.isFinished()) {
                            player.interact(4, null);
                            player.flags &= ~8;
                            actionCounter = 0;
                            Sprite spawned;
                            (spawned = allocActor(0)).place((byte) 2, player.posX >> 8, player.posY >> 8, sprites[18], 0, (byte) 0, 0);
                            spawned.attrs[12] = 4;
                            spawned.age = 0;
                            spawned.render();
                        }
                        attackTarget = findNearestTarget(3, 16038);
                        // Set to 1 only when the objective type is 5 or 6 and its actor is closer
                        // than 1237.
                        int nearObjective = gameMode != 5 && gameMode != 6 || focusUnit == null || player.distanceSquaredTo(focusUnit) >= 1237 ? 0 : 1;
                        // The interaction prompt appears only when the interaction point is closer
                        // than the nearest enemy. The prompt is shown once when promptState is 0,
                        // and otherwise promptTimer counts down.
                        if (pendingAction != -1 && (attackTarget == null || attackTarget.distanceSquaredTo(player) > player.distanceSquared(hintTileX, hintTileY))) {
                            if (canAttack || (currentLevel3 < 0 || enemyKinds[heroIndex] != 1) && flagBytes[heroIndex] != 1 || pendingAction <= 2 || pendingAction >= 8) {
                                if (messageCount == 0) {
                                    System.out.println("INTERACTION INTERACTION");
                                    showMessage(getStringAt(0, 91), 1, true);
                                    messageTimer = 29;
                                } else {
                                    messageTimer--;
                                }
                            }
                        } else if (dialogC == null && nearObjective == 0) {
                            // When nothing is near, this looks for a script only if none is
                            // running, and starts the script it finds.
                            if (currentLevel3 == -1 && (currentLevel3 = findHitTile(true)) != -1) {
                                restartLevel();
                            }
                        } else {
                            // Objective type 5 makes the objective actor stand in for the nearby
                            // vehicle. A vehicle closer than the enemy then takes precedence,
                            // because the enemy is dropped.
                            if (gameMode == 5) {
                                dialogC = focusUnit;
                            }
                            if (dialogC != null && attackTarget != null && dialogC.distanceSquaredTo(player) < attackTarget.distanceSquaredTo(player)) {
                                attackTarget = null;
                            }
                            if (attackTarget == null) {
                                if (messageCount == 0) {
                                    System.out.println("INTERACTION INTERACTION22222222222222");
                                    showMessage(getStringAt(0, 91), 1, true);
                                    // screenGraphics is set only while paint runs.
                                    if (screenGraphics != null) {
                                        screenGraphics.setColor(255, 255, 255);
                                        screenGraphics.setClip(0, 0, 240, 298);
                                        screenGraphics.fillArc(115, 69, 15, 15, 0, 360);
                                    }
                                    messageTimer = 29;
                                } else {
                                    messageTimer--;
                                }
                            }
                        }
                        if (attackTarget != null) {
                            player.setTarget(attackTarget.getCenterX(), attackTarget.getCenterY());
                        }
                        if ((flags & 0x80000) != 0 && !gameOver3) {
                            cycleSlot(1);
                        }
                        if ((flags & 0x40000) != 0 && !gameOver3) {
                            cycleSlot(4);
                        }
                        // Starts a grab only on objective type 2, when the actor is within 1237,
                        // unobstructed, not in state 6, and has stats[0] below stats[1], and when
                        // neither side is already grabbing or flagged. Both actors get bit
                        // 0x2000000, which later tests treat as an active hold.
                        if ((flags & 0x4020) != 0) {
                            boolean obstructed;
                            if (focusUnit != null && player.distanceSquaredTo(focusUnit) < 1237 && !(obstructed = player.sweepTo(focusUnit.posX, focusUnit.posY))
                                    && gameMode == 2 && focusUnit.attrs[0] != 6 && focusUnit.stats[0] < focusUnit.stats[1]
                                    && (player.flags & 0x2000000) == 0 && (focusUnit.flags & 0x4000000) == 0 && (focusUnit.flags & 0x400) == 0) {
                                holdTimer = 0;
                                player.flags |= 0x2000000;
                                focusUnit.flags |= 0x2000000;
                                player.flags &= ~0x18;
                                player.flags |= 8;
                                player.attrs[3] = 1;
                                dirtyFlags |= 4;
                                break control;
                            }
                        } else if (flags != 0 || touchX != -1 || touchY != -1) {
                            player.flags &= 0xfdffffff;
                            if (targetSprite != null && focusUnit != null && (focusUnit.flags & 0x2000000) != 0) {
                                focusUnit.flags &= 0xfdffffff;
                                focusUnit.energy = focusUnit.stats[5];
                                focusUnit.changeState((byte) 7, player);
                            }
                        }
                        // While in mode 8 and not holding, the target is chosen again each tick
                        // within range 16637. Action 4 is triggered only while the 0x4020 keys are
                        // held and the current weapon is not already 4.
                        if ((player.flags & 8) != 0 && player.attrs[6] != 5 && (player.flags & 0x2000000) == 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                            targetSprite = findTarget(player, 0, 16637);
                            if ((heldKeys & 0x4020) != 0 && player.attrs[3] != 4) {
                                player.interact(4, targetSprite);
                            }
                        } else if ((flags & 0x4020) != 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                            player.render();
                            pushNearbyUnits(player.posX, player.posY, 0, 16896, player);
                        }
                        // Locking onto a target that has flag 0x20 and is not in state 5 counts as
                        // crime type 11 for the wanted level.
                        if (targetSprite != null && (player.flags & 0x2000000) == 0 && (targetSprite.flags & 0x20) == 32 && targetSprite.attrs[0] != 5) {
                            handleKeyPress(11);
                        }
                        if ((flags & 1) != 0) {
                            confirmPending = false;
                            if (gameMode == 6 && focusUnit != null && player.distanceSquaredTo(focusUnit) < 1237) {
                                startMenu(cancelTableA, cancelTableB);
                                setMode(3);
                                break control;
                            }
                            if (pendingAction >= 0) {
                                if (pendingAction >= 3 && pendingAction <= 7) {
                                    // The property price is propertyData[index*3] times 100
                                    // against money plus bonusMoney. For example, a stored value
                                    // of 50 needs 5000. Owned properties, or properties unlocked
                                    // while a script runs, open the owned menu only when
                                    // allowOwnedEntry is set.
                                    if (currentLevel3 >= 0 && enemyKinds[heroIndex] == 1 || flagBytes[heroIndex] == 1
                                            || costTable2[heroIndex * 3] * 100 <= costTable[difficulty] + bonusAmount) {
                                        if (currentLevel3 >= 0 && enemyKinds[heroIndex] == 1 || flagBytes[heroIndex] == 1) {
                                            if (!canAttack) {
                                                break control;
                                            }
                                            startMenu(blockTableA, blockTableB);
                                        } else {
                                            startMenu(attackTableA, attackTableB);
                                        }
                                    } else {
                                        startMenu(cursorItems, fleeTableB);
                                    }
                                } else if (pendingAction != 1 && pendingAction != 2) {
                                    if (pendingAction == 8) {
                                        startMenu(eventItems, bufferB);
                                    } else {
                                        if (pendingAction == 9) {
                                            // Type 9 always runs script 38. Type 10 runs script 39
                                            // plus missionVariant. Both skip the menu.
                                            currentLevel3 = 38;
                                            restartLevel();
                                            break control;
                                        }
                                        if (pendingAction == 10) {
                                            currentLevel3 = 39 + bonus1;
                                            restartLevel();
                                            break control;
                                        }
                                        startMenu(actionTableA, actionTableB);
                                    }
                                } else {
                                    startMenu(battleStatusItems, dirTableB);
                                }
                                setMode(3);
                                break control;
                            }
                            if ((player.flags & 8) == 0 && (player.attrs[6] == 5 || player.tryStep())) {
                                // Rounds the facing down to a multiple of 4 (for example, 7
                                // becomes 4) and saves it in stateBytes[17] before entering state
                                // 5.
                                player.attrs[1] = (byte) (player.attrs[1] >> 2 << 2);
                                player.attrs[17] = player.attrs[1];
                                if (player.attrs[6] != 5) {
                                    player.changeState((byte) 5, player.target);
                                }
                                break control;
                            }
                            if (attackTarget != null && !player.sweepTo(attackTarget.posX, attackTarget.posY)) {
                                // An attack move resets the weapon to 1 unless it is already in
                                // the range 1 to 3.
                                if (player.attrs[3] < 1 || player.attrs[3] >= 4) {
                                    player.attrs[3] = 1;
                                    dirtyFlags |= 4;
                                }
                                actionActive = false;
                                player.setTarget(attackTarget);
                                targetSprite = null;
                            } else if (dialogC != null) {
                                // Vehicles without flag 0x800 also start dialogTimer at 366 before
                                // the vehicle menu opens.
                                if ((dialogC.flags & 0x800) == 0) {
                                    endTimer = 366;
                                }
                                startMenu(confirmTableA, bufferB);
                                setMode(3);
                                break control;
                            }
                        }
                        // Cleared before movement, so a value of -1 means no interaction point
                        // until it is set again.
                        pendingAction = -1;
                        int direction;
                        if ((direction = findDirection()) >= 0) {
                            if (direction != player.attrs[1]) {
                                idleTime = animClock;
                            }
                            // Turning away from a locked target releases the lock.
                            if (targetSprite != null && !isInDirection(player, targetSprite, direction)) {
                                targetSprite = null;
                            }
                            player.flags &= ~0x18;
                            player.setHeading(direction);
                            player.gainEnergy(61439);
                        } else {
                            if (player.energy != 0) {
                                updateCamera();
                                player.setEnergy(0);
                            }
                            player.render();
                        }
                        if (targetSprite != null && player.velX == 0 && player.velY == 0) {
                            Sprite target;
                            int targetX = (target = targetSprite).getCenterX();
                            int targetY = target.getCenterY();
                            int playerX = player.posX;
                            int playerY = player.posY;
                            // Centre the view between the player and the locked target, keeping the player on screen.
                            tileCursorY = (targetX + playerX) / 2 - 30720;
                            rowSlot = (targetY + playerY) / 2 - 32512;
                            if (tileCursorY + 61440 < playerX) {
                                tileCursorY = playerX - 46080;
                            } else if (playerX < tileCursorY) {
                                tileCursorY = playerX - 15360;
                            }
                            if (rowSlot + 65024 < playerY) {
                                rowSlot = playerY - 48768;
                            } else if (playerY < rowSlot) {
                                rowSlot = playerY - 16256;
                            }
                            camVelocityX = 0;
                            camVelocityY = 0;
                        }
                        player.tick();
                        moveSlot(player.attrs[10], player.attrs[9]);
                    } else if ((player.flags & 0x400) != 0) {
                        player.tick();
                        moveSlot(player.attrs[10], player.attrs[9]);
                        updateCamera();
                    } else if (attackTarget == null && player.isHeadingAhead()) {
                        actionActive = true;
                        player.flags = 2;
                        player.render();
                    } else if (attackTarget != null && (flags & 0x3ff) != 0) {
                        actionActive = true;
                        attackTarget.changeState((byte) 0, null);
                        player.flags = 2;
                        player.render();
                    } else {
                        player.tick();
                        moveSlot(player.attrs[10], player.attrs[9]);
                        if (attackTarget != null) {
                            player.interact(1, attackTarget);
                        }
                    }
                }
                // Returns early when gameState is not 5, which skips the shared camera, zone and
                // death checks below.
                if (screenMode != 5) {
                    return;
                }
            } else {
                if (actionActive) {
                    // With autoMove set, the speed is pushed further in its current sign: it is
                    // dampened while reversing and boosted while going forward.
                    if (autoMove) {
                        if (player.energy < 0) {
                            player.gainEnergy(64);
                        } else {
                            player.loseEnergy(64);
                        }
                    }
                    // The goal rectangle's width and height are in whole units and are converted
                    // to fixed point before the containment test. Reaching it sets player flag 4
                    // and runs the script.
                    if (gameMode == 10 && (player.flags & 0x800) != 0 && player.overlapsRect(cursorX2, cursorY2, cursorX2 + (cursorW << 8), cursorY2 + (cursorH << 8)) && isActionAllowed()) {
                        player.flags |= 4;
                        runScript();
                    }
                    if (gameMode == 9 && (player.flags & 0x800) != 0 && isActionAllowed()) {
                        focusUnit = null;
                        runScript();
                    }
                    attackTarget = null;
                    if (!blockInput && (flags & 1) != 0) {
                        confirmPending = false;
                        actionQueued = false;
                        player.interact(2, null);
                    }
                    // A pending reverse turns the vehicle step by step until it faces the recorded
                    // direction. It then clears the request and flips the sign of the speed.
                    if (Sprite.lastDirection >= 0 && comboCount >= 10) {
                        if (player.attrs[1] != Sprite.lastDirection) {
                            player.rotateRight(false, player.flags);
                        } else {
                            Sprite.lastDirection = -1;
                            Sprite driver = player;
                            driver.energy = -driver.energy;
                        }
                    } else if (controlMode == 1) {
                        Sprite.boostAllowed = false;
                        Sprite.paused = false;
                        Sprite.muted = false;
                        Sprite.frozen = false;
                        if ((heldKeys & 0x404) != 0) {
                            Sprite.boostAllowed = true;
                            player.adjustThrottle(1);
                        } else if ((heldKeys & 0x900) != 0) {
                            Sprite.paused = true;
                            player.adjustThrottle(-1);
                        } else if ((heldKeys & 0x80000) != 0) {
                            Sprite.muted = true;
                            player.adjustThrottle(-1);
                            if (player.energy <= 0) {
                                player.attrs[19] = 0;
                                player.energy = 0;
                            }
                        }
                        if ((heldKeys & 0x2040) != 0 && (heldKeys & 0x1010) == 0) {
                            // Drifting requires the steering bit to be newly set in flags, the
                            // speed to be forward, and the sum of absolute velocities to reach
                            // 512. Otherwise this is plain steering.
                            if ((flags & 0x2040) != 0 && player.energy > 0
                                    && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                                Sprite.frozen = true;
                                // Adding 15 and masking with 0xf steps the 16-way heading down by
                                // one with wraparound (0 becomes 15). The angle is (256 -
                                // heading*16) << 8, so heading 3 gives 208 << 8.
                                player.attrs[1] += 15;
                                player.attrs[1] &= 0xf;
                                player.angle = 256 - (player.attrs[1] << 4) << 8;
                                player.turnRate = 1;
                            } else {
                                player.updateSpin(1);
                            }
                        } else if ((heldKeys & 0x1010) != 0 && (heldKeys & 0x2040) == 0) {
                            if ((flags & 0x1010) != 0 && player.energy > 0
                                    && (player.velX > 0 ? player.velX : -player.velX) + (player.velY > 0 ? player.velY : -player.velY) >= 512) {
                                Sprite.frozen = true;
                                player.attrs[1]++;
                                player.attrs[1] &= 0xf;
                                player.angle = 256 - (player.attrs[1] << 4) << 8;
                                player.turnRate = 1;
                            } else {
                                player.updateSpin(-1);
                            }
                        } else if ((heldKeys & 0x3050) == 0) {
                            player.updateSpin(0);
                        }
                    } else {
                        int direction;
                        if ((direction = findDirection()) >= 0) {
                            int turn;
                            // A turn of 7 to 9 steps on the 16-way heading means the input points
                            // roughly backwards, so the vehicle reverses. When it is already
                            // moving backwards, the new direction is stored for the reverse turn
                            // and reverseTimer restarts.
                            if (((turn = direction - player.attrs[1]) > 0 ? turn : -turn) >= 7 && (turn > 0 ? turn : -turn) <= 9) {
                                Sprite.paused = true;
                                player.adjustThrottle(-1);
                                player.updateSpin(0);
                                if (player.energy < 0 && Sprite.lastDirection != direction) {
                                    player.adjustThrottle(-1);
                                    comboCount = 0;
                                    Sprite.lastDirection = (byte) direction;
                                }
                            } else {
                                // Accelerates only when facing the input exactly (within 1 step on
                                // odd headings), or while stateBytes[19] is at most 2.
                                if ((turn > 0 ? turn : -turn) <= (player.attrs[1] & 1) || player.attrs[19] <= 2) {
                                    Sprite.boostAllowed = true;
                                    player.adjustThrottle(1);
                                }
                                if ((turn > 0 ? turn : -turn) == 0) {
                                    player.updateSpin(0);
                                } else {
                                    // Steers the short way round. For a small turn the sign is
                                    // flipped, and a turn over 8 wraps around. Heading 2 to
                                    // direction 4 gives steer(-1), and heading 14 to direction 1
                                    // (turn -13) also gives steer(-1).
                                    player.updateSpin((turn > 0 ? turn : -turn) > 8 ? turn >= 0 ? 1 : -1 : -(turn >= 0 ? 1 : -1));
                                }
                            }
                        } else if ((heldKeys & 0x80000) != 0) {
                            Sprite.muted = true;
                            player.adjustThrottle(-1);
                            if (player.energy <= 0) {
                                player.attrs[19] = 0;
                                player.energy = 0;
                            }
                        } else {
                            Sprite.boostAllowed = false;
                            Sprite.muted = false;
                            Sprite.paused = false;
                            Sprite.frozen = false;
                            updateCamera();
                            player.updateSpin(0);
                        }
                    }
                    // Cancels autoMove once the player is actively pushing in the direction the
                    // vehicle is already moving.
                    if (Sprite.boostAllowed && player.energy > 0 || Sprite.paused && player.energy < 0) {
                        autoMove = false;
                    }
                }
                pendingAction = -1;
            }
        } else {
            targetSprite = null;
            attackTarget = null;
            player.setEnergy(0);
            updateCamera();
            // Respawn happens after 80 ticks, after 1 tick when input is pressed, or after 30
            // ticks when lives are gone and missionState is 0.
            if (stage > 80 || stage > 1 && ((flags & 0x4020) != 0 || touchX != -1 || touchY != -1) || livesLeft < 0 && activeIndex == 0 && stage > 30) {
                clearActors(false);
                if (gameOver2) {
                    // Death and arrest read different header bytes for the respawn cell, with x
                    // and y taken from adjacent entries.
                    keyLeft = headerBytes[10];
                    keyRight = headerBytes[9];
                } else if (bossFlag) {
                    keyLeft = headerBytes[8];
                    keyRight = headerBytes[7];
                }
                for (int stat = 0; stat < 14; stat++) {
                    comboValues[stat] = 0;
                }
                health = 100;
                clearFollowers();
                storeFollowerTypes();
                startLevel(true);
                if (activeIndex == 0) {
                    currentLevel3 = 0;
                    restartLevel();
                }
                return;
            }
        }
        // The camera follows the player except while a stationary player has a locked target,
        // where the framing above applies. Flag 0x200000 forces the camera to follow anyway.
        if (targetSprite == null || player.velX != 0 || player.velY != 0 || (player.flags & 0x200000) != 0) {
            updateCamera();
        }
        if ((frameCounter & 0x1fL) == 0L) {
            // When the zone changes, shows the zone's name text at index 157 plus the zone number.
            int zone = tileTeam(player.posX, player.posY);
            if (lastLocationId != zone) {
                showMessage(getStringAt(0, 157 + zone), 1, false);
                lastLocationId = zone;
                killedActor = player;
            }
        }
        // Only an on-foot player with no health left enters action 7. The playerDead test keeps
        // this from repeating.
        if (!gameOver2 && player.stats[0] <= 0 && canLand) {
            player.interact(7, null);
        }
    }

    static void checkReady() {
        // Queues sound 1 while the player is driving and the sound is not already playing, which
        // pairs with tick stopping it on foot.
        if (!canLand && !isPlaying(1)) {
            queueSound(1);
        }
    }

    /**
     * Adds wanted-level points for crime type `type`. Types below 10 are weighted per level, 13
     * raises the level by one, and other types of 10 or more only start level 1. It does nothing
     * when featureFlags[3] is set, on difficulty 1, when wantedLocked is set, in a vehicle with
     * flag 0x8000, or when no police are watching.
     */
    static void handleKeyPress(int type) {
        if (!visibleFlags[3] && difficulty != 1) {
            if (!canLand && (player.flags & 0x8000) != 0 || aiOnly) {
                return;
            }
            if (!dirty) {
                return;
            }
            // Any crime cancels accumulated decay progress. The -2000 set below then holds the
            // level.
            if (progressTimer > 0) {
                progressTimer = 0;
            }
            // At the top level, points are pinned to that level's threshold and the decay delay
            // restarts.
            if (defaultAlpha == 5) {
                bonusTimer = levelThresholds[defaultAlpha];
                progressTimer = -2000;
                return;
            }
            if (type >= 10) {
                if (type == 13) {
                    defaultAlpha++;
                    progressTimer = -2000;
                    // Type 13 raises the level by one but caps it at 4, then sets the points to
                    // that level's threshold.
                    defaultAlpha = defaultAlpha > 4 ? 4 : defaultAlpha;
                    dirtyFlags |= 0x10;
                    bonusTimer = levelThresholds[defaultAlpha];
                    historyPos = byteC[defaultAlpha];
                    return;
                }
                // Starts level 1 with 140 points from level 0, or from level 1 when the type is
                // 15. At higher levels these types change nothing.
                if (defaultAlpha == 0 || defaultAlpha == 1 && type == 15) {
                    defaultAlpha = 1;
                    progressTimer = -2000;
                    dirtyFlags |= 0x10;
                    bonusTimer = 140;
                    showMessage(new StringBuffer().append(getStringAt(0, 89)).append(" +").toString(), 1, true);
                    historyPos = byteC[defaultAlpha];
                    return;
                }
            } else if ((bonusTimer += 10 * dataA[type * 5 + defaultAlpha]) >= levelThresholds[defaultAlpha]) {
                defaultAlpha++;
                progressTimer = -2000;
                dirtyFlags |= 0x10;
                showMessage(new StringBuffer().append(getStringAt(0, 89)).append(" +").toString(), 1, true);
                historyPos = byteC[defaultAlpha];
            }
            return;
        }
    }


    // ---- members from GameEngine.14.java ----
/*
 * Runs the per-frame game logic of a MIDP canvas game, with all of its state held in static fields
 * shared by every method. applyStep applies one scripted reward or penalty to charges, money,
 * skills, level or health, then posts a message. checkTrigger tests the current mission's win
 * rule, chosen by gameMode, and either opens a menu or resumes the script. cycleSlot and
 * refillCharges keep the packed per-slot charge table consistent. renderFrame turns pending touch
 * events into flags, then draws the countdown, scrolling or boxed dialogue, briefing bars or pause
 * handling, returning early once an overlay owns the frame.
 */
	/**
	 * Step 4 is ignored with no message; step 6 posts its own money message and returns; every
	 * other step ends by showing string 78 + stepIndex - 1, possibly extended with a counter.
	 */
	static void applyStep(int stepIndex, int amount) {

        if (stepIndex == 4) return;

        String targ = getStringAt(0, 78 + (stepIndex - 1));

        switch (stepIndex) {
            case 1:
            case 2:
            case 3: {
                queueSound(19);

                // Steps 1 to 3 map to slots 1 to 3; step 1 only plays the sound and may auto-equip
                // slot 1.
                int slot = 1 + (stepIndex - 1);
                // High 16 bits hold the charge count, low 16 bits the recharge rate
                int charge = levelFlags[difficulty][slot];
                int count = amount;

                // An empty slot takes the first unit as the charge in use, so amount 3 stores 2 in
                // the high half plus chargeRates[slot] in the low half; emptying the active slot
                // is flagged.
                if (stepIndex != 1) {
                    int newCharge;
                    if (charge == 0) {
                        newCharge = (count - 1) << 16 | chargeRates[slot];
                        if (slot == player.attrs[3]) {
                            gameOver3 = true;
                        }
                    } else {
                        // The stored count is capped at 4095; for example, 0x00020005 plus 3
                        // becomes 0x00050005 with the low half kept.
                        int total = (charge >> 16) + count;
                        newCharge = (charge & 0xffff) + ((total > 4095 ? 4095 : total) << 16);
                    }
                    levelFlags[difficulty][slot] = newCharge;
                }

                // Switches the player only upward to the new slot, and never past slot 4.
                if (canLand && player.attrs[3] < slot && slot <= 4) {
                    player.attrs[3] = (byte) slot;
                }

                dirtyFlags |= 4;
                break;
            }
            case 6:
                addScore(amount);
                showMessage(formatPrice(amount) + " " + getStringAt(0, 83), 1, false);
                return;

            case 7: {
                // Raise a random skill by a random amount
                int skill = randomRange(0, 7);
                int bonus = randomRange(1, 16);

                comboValues[(skill << 1) + 1] += bonus;
                break;
            }
            case 8:
                queueSound(14);

                // Lowering the level clamps at 0 with experience 0, so levelRanks is never indexed
                // below zero.
                defaultAlpha--;
                dirtyFlags |= 0x10;

                if (defaultAlpha <= 0) {
                    bonusTimer = 0;
                    defaultAlpha = 0;
                } else {
                    bonusTimer = levelThresholds[defaultAlpha];
                    showMessage(getStringAt(0, 89) + " -", 1, true);
                }

                historyPos = byteC[defaultAlpha];
                break;
            case 9:
                // Only collection mission 36 counts, for example adding a third line "3 / 5";
                // checkTrigger ends that mission once collected reaches targetCount.
                if (gameMode == 36) {
                    collected++;
                    targ = targ + "\n" + collected + " / " + bonusAmount2;
                }
                break;

            case 10:
                // Actor recovers full health
                queueSound(18);

                // stats[1] is the maximum; the global health mirrors the new current value.
                player.stats[0] = player.stats[1];
                health = player.stats[0];
                dirtyFlags |= 2;
                break;
            default:
                break;
        }
        showMessage(targ, 1, true);

    }

	/**
	 * Turns held key bits into even direction codes 0–14, with masks joining two key bits per
	 * direction. Cardinal codes 0, 8, 4 and 12 are tested before diagonals, so the first match in
	 * this order wins when several keys are held. Returns -1 in state 5 or with no key.
	 */
	private static int findDirection() {
		if (player.attrs[6] == 5) return -1;
		if ((heldKeys & 0x2040) != 0) { return 0;}
		else if ((heldKeys & 0x1010) != 0) { return 8;}
		else if ((heldKeys & 0x0404) != 0) { return 4;}
		else if ((heldKeys & 0x0900) != 0) { return 12;}
		else if ((heldKeys & 0x0008) != 0) { return 2;}
		else if ((heldKeys & 0x0002) != 0) { return 6;}
		else if ((heldKeys & 0x0080) != 0) { return 10;}
		else if ((heldKeys & 0x0200) != 0) { return 14;}
		return -1;
	}

	/**
	 * Runs only while missionIndex >= 0, and tests rules only when not paused. Each case sets done
	 * and leaves the labeled block; cases that merely break the switch fall through to done =
	 * false. On success the script resumes, or in review mode a menu opens. Returns missionActive
	 * so callers can tell a scripted sequence still owns the frame.
	 */
	private static boolean checkTrigger() {

		if (currentLevel3 >= 0) {
			if (pauseDepth == 0) {
				boolean done;
				checks: {
					rules: switch (gameMode) {
						case 1:
							// Done once no actor in list 2 has bit 0x800 set with 0x1000 clear;
							// while actions are blocked the rule is simply not met.
							if (isActionAllowed()) {
								Sprite actor = spriteLists[2];
								while (true) {
									if (actor == null) {
										done = true;
										break checks;
									}
									if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
										break;
									}
									actor = actor.next;
								}
							}
							break;
						case 2:
							// Done after the focus unit carries bit 0x4000000 and its timer passes
							// 2000; nextStep is reset to -1.
							if (isActionAllowed() && focusUnit != null && (focusUnit.flags & 0x4000000) != 0
									&& focusUnit.stateTime > 2000) {
								continueIndex = -1;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						case 4:
							done = isActionAllowed()
									&& player.overlapsRect(cursorX2, cursorY2, cursorX2 + (cursorW << 8), cursorY2 + (cursorH << 8));
							break checks;
						case 5:
							// Survive rule: while the focus unit lives, success waits for
							// timerPercent to reach 100; its death fails the mission.
							if (focusUnit != null && focusUnit.stats[0] > 0) {
								done = viewHeight2 == 100;
								break checks;
							}
							restartLevel2();
							break;
						case 6:
							// Fails as soon as the focus unit dies or costTable plus bonusKills
							// drops below goal, adding penaltyTime 205 in the latter case; it only
							// succeeds when goal is -1.
							if (focusUnit != null && focusUnit.stats[0] > 0
									&& costTable[difficulty] + bonusAmount >= bonusId) {
								done = bonusId == -1;
								break checks;
							}
							if (costTable[difficulty] + bonusAmount < bonusId) {
								delayI = 205;
							}
							restartLevel2();
							break;
						case 7:
							done = exitCode == 2;
							break checks;
						case 8:
						case 9:
							done = isActionAllowed() && focusUnit == null;
							break checks;
						case 11: {
							boolean reached = isActionAllowed()
									&& player.overlapsRect(cursorX2, cursorY2, cursorX2 + (cursorW << 8), cursorY2 + (cursorH << 8));
							// On reaching the zone the player receives message 2 and its flags and
							// action are forced to 0xc0804 and 100 before the script continues.
							if (reached) {
								Sprite target = player;
								player.interact(2, null);
								target.flags |= 0xc0804;
								target.lastCell = 100;
							}
							done = reached;
							break checks;
						}
						case 13:
							// Done when the focus unit has no animation (stateBytes[2] == -1) or
							// its step index stateBytes[18] has reached that animation's length,
							// and actions are allowed.
							if (focusUnit.attrs[2] != -1
									&& focusUnit.attrs[18] < animData[focusUnit.attrs[2]].length
									|| !isActionAllowed()) {
								done = false;
								break checks;
							}
							continueIndex = -1;
							message2 = "";
							done = true;
							break checks;
						case 17:
							// Review mode: every zone visit advances progress by 2 through
							// animData[reviewIndex] and finishes once it reaches the array length.
							if (cursorX3 >= animData[currentLevel2].length) {
								done = true;
								break checks;
							}
							if (player.overlapsRect(cursorX2, cursorY2, cursorX2 + (cursorW << 8), cursorY2 + (cursorH << 8))) {
								cursorX3 += 2;
								int actorIndex;
								// Finds the player's slot in actorList; the loop ends only at the
								// player entry.
								for (actorIndex = 0; actorList[actorIndex] != player; actorIndex++) {}
								priorityValues[actorIndex] = cursorX3;
								if (cursorX3 >= animData[currentLevel2].length) {
									done = true;
									break checks;
								}
								refreshPriority();
								showMessage(getStringAt(0, 139), 1, true);
								// The current zone is saved before refreshZone so the previous
								// area stays recorded.
								hudLeft = cursorX2;
								hudTop = cursorY2;
								prevW = cursorW;
								prevH = cursorH;
								updatePathSegment();
							}
							done = false;
							break checks;
						case 22:
							// Scripted walk: moves 128 units per frame toward zero remaining
							// distance, or first resets to animation 0 when in state 4; the script
							// is advanced the frame the distance hits 0.
							if (player.energy != 0) {
								if (player.attrs[0] == 4) {
									player.setEnergy(0);
								} else if (player.energy > 0) {
									player.loseEnergy(128);
								} else {
									player.gainEnergy(128);
								}
								if (player.energy == 0) {
									advanceScript();
								}
								done = false;
								break checks;
							}
							player.render();
							// Once in place, the sequence ends when stepScript reports completion,
							// which unlocks input and flags every part dirty.
							if (stepScript()) {
								checkpointFlag = false;
								hasSound = false;
								dirtyFlags = -1;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						case 27:
							// Same rule as mode 1 but without the isActionAllowed gate; finding a
							// live actor breaks the switch, so done stays false.
							for (Sprite actor = spriteLists[2]; actor != null; actor = actor.next) {
								if ((actor.flags & 0x800) != 0 && (actor.flags & 0x1000) == 0) {
									break rules;
								}
							}
							done = true;
							break checks;
						case 33:
							if (isActionAllowed()
									&& player.overlapsRect(cursorX2, cursorY2, cursorX2 + (cursorW << 8), cursorY2 + (cursorH << 8))) {
								// targetCount -1 means entering the zone completes; otherwise the
								// retry menu opens in mode 3 and the rule stays unmet.
								if (bonusAmount2 == -1) {
									done = true;
									break checks;
								}
								startMenu(screenLevels, sfxYs);
								setMode(3);
							}
							break;
						case 34:
							done = cutCounter >= bonusId;
							break checks;
						case 35:
							// missionIndex is already non-negative here, so either flag at
							// targetCount being 1 completes.
							done = currentLevel3 >= 0 && enemyKinds[bonusAmount2] == 1 || flagBytes[bonusAmount2] == 1;
							break checks;
						case 36:
							done = collected >= bonusAmount2;
							break checks;
						case 37:
							// A press of 0x4020 while the focus unit is visible with bit 0x20000
							// starts a 4000 countdown once, since goal becomes 1.
							if (bonusId == 0 && (heldKeys & 0x4020) != 0 && isSpriteVisible(focusUnit)
									&& (focusUnit.flags & 0x20000) != 0) {
								queueSound(20);
								bonusId = 1;
								cooldownTimer = 4000;

								// Turn the scene image to grayscale
								int[] scratchPix = new int[viewWidth * viewHeight];
								drawGraphics.setClip(0, 0, 240, 298);
								tileImage.getRGB(scratchPix, 0, viewWidth, 0, 0, viewWidth, viewHeight);
								for (int i = 0; i < viewWidth * viewHeight; i++) {
									// Averages the three channels; for example 0x336699 gives
									// (153+102+51)/3 = 102, stored as 0x666666; subtracting
									// 0x01000000 makes the top byte 0xFF so the pixel is fully
									// opaque.
									int avg = ((scratchPix[i] & 0xff) + (scratchPix[i] >> 8 & 0xff)
											+ (scratchPix[i] >> 16 & 0xff)) / 3;
									scratchPix[i] = avg + (avg << 8) + (avg << 16) - 16777216;
								}
								drawGraphics.drawRGB(scratchPix, 0, viewWidth, 0, 0, viewWidth, viewHeight, false);
							}
							// Completes after the countdown falls below 2000, which is 16
							// decrements of 125 from 4000.
							if (bonusId == 1 && cooldownTimer < 2000) {
								cooldownTimer = 0;
								done = true;
								break checks;
							}
							done = false;
							break checks;
						default:
							break;
					}
					done = false;
				}
				if (done) {
					if (gameMode == 4) {
						showMessage(getStringAt(0, 139), 1, true);
					}
					// In review mode a menu is offered while progress is under reviewLimit, or
					// always when reviewLimit is 127; otherwise the script resumes.
					if (gameMode == 17 && (cursorY3 > cursorX3 || cursorY3 == 127)) {
						startMenu(npcItems, bufferB);
						setMode(3);
					} else {
						runScript();
					}
				}
			}
			if (checkpointFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For slots 1–4, a slot whose low half is spent but whose high half is not loses one stored
	 * unit and gets chargeRates[slot] in its low half.
	 */
	public static void refillCharges() {
		for (int slot = 1; slot < 5; slot++) {
			int charge = levelFlags[difficulty][slot];
			// Empty rate but charges left: use one charge and restore the rate
			if ((charge & 0xffff) == 0 && (charge & ~0xffff) != 0) {
				// For example, 0x00030000 becomes 0x0002 in the high half plus the slot's rate.
				levelFlags[difficulty][slot] = ((charge - 65536) & ~0xffff) + chargeRates[slot];
			}
		}
	}

	/**
	 * Clears slot 0, then steps the active slot by step modulo 5 until it finds an entry above 0
	 * or returns to the start. For example, from slot 2 with step 1, an empty slot 3 and a charged
	 * slot 4 end on slot 4. A full loop falls back to slot 1. It always returns false.
	 */
	private static boolean cycleSlot(int step) {
		levelFlags[difficulty][0] = 0;
		byte startSlot = player.attrs[3];
		do {
			player.attrs[3] += step;
			player.attrs[3] %= 5;
		} while (levelFlags[difficulty][player.attrs[3]] <= 0 && startSlot != player.attrs[3]);
		dirtyFlags |= 4;
		if (player.attrs[3] == startSlot) {
			player.attrs[3] = 1;
		}
		// Selecting slot 4 clears player flag bits 0x18.
		if (player.attrs[3] == 4) {
			player.flags &= ~0x18;
		}
		refillCharges();
		return false;
	}

	private static boolean renderFrame() {

		// Event codes 10, 11, 14 and 26 each drop the current screen and raise a request flag that
		// the branches below consume.
		if ((actionCode = peekEvent()) == 10) {
			currentScreen = null;
			backRequested = true;
		} else if (actionCode == 11) {
			currentScreen = null;
			exitRequested = true;
		} else if (actionCode == 14) {
			currentScreen = null;
			resumeRequested = true;
		} else if (actionCode == 26) {
			currentScreen = null;
			exitRequested2 = true;
		}

		System.out.println("------------------------------------------------>" + actionCode);

		// Counts down in 125 steps. Above 4000 it only decrements; below 4000 it draws the whole
		// seconds (3875 shows 3), lets the abort keys open the abort menu, and takes over the
		// frame.
		if (blockInput && pauseDepth == 0 && cooldownTimer > 0) {

			if (cooldownTimer < 4000) {
				activeFont.drawText("" + (cooldownTimer / 1000), 120, 149, 3);
				cooldownTimer -= 125;

				if ((flags & 0x408000) != 0 || ready || exitRequested2) {
					exitRequested2 = false;
					stopPlayer(255);
					startMenu(frameSequence, animNormalB);
					setMode(3);
				}

				return true;
			}
			cooldownTimer -= 125;
		}

		// Intersects SpriteSheet's clip with the 240×298 screen.
		int ypos = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
		int width = 240 > SpriteSheet.tempX ? SpriteSheet.tempX : 240;
		int height = 298 > SpriteSheet.lastY + SpriteSheet.tempY
				? SpriteSheet.lastY + SpriteSheet.tempY
				: 298;

		screenGraphics.setClip(0, ypos, width, height - ypos);

		if (pendingText != "" && pauseDepth == 0) {

			String targ2 = pendingText;

			// Wrap the text again only when it changed
			if (message != pendingText) {

				// Wrapping is cached: it is redone only when a different string object becomes
				// pending, and the break table is copied into lineBreaks.
				message = pendingText;
				SpriteSheet.tabStop = 4;

				short[] dataTemp = activeFont.wrapText(targ2, 236, 298);
				chargeLimits2 = new short[dataTemp.length];

				for (int i = 0; i < dataTemp.length; i++) {
					chargeLimits2[i] = dataTemp[i];
				}
			}

			// Slide timing: ticks 0–19 move the text in from offset 60 (tick 10 is 30); ticks
			// 20–100 hold it. After 100, text with more lines slides out (tick 110 is 30);
			// otherwise the tick returns to 20. Past 120 the text is cleared.
			if (aiOnly) {

				shakeOffset = 0;

				if (dialogDelay < 20) {
					shakeOffset = 60 - 3 * dialogDelay;
				} else if (dialogDelay > 100) {

					if (tickCharge(false, true)) {
						shakeOffset = (dialogDelay - 100) * 3;
					}

					else {
						dialogDelay = 20;
					}
				}

				if (dialogDelay > 120) {
					pendingText = "";
					messageTimer3 = 0;
					dialogDelay = 0;
				}

				int ypos2 = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
				int width2 = 240 > SpriteSheet.tempX ? SpriteSheet.tempX : 240;
				int height2 = 272 > SpriteSheet.lastY + SpriteSheet.tempY
						? SpriteSheet.lastY + SpriteSheet.tempY
						: 272;

				screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);
				activeFont.drawTextRange(pendingText, 2, 267 + shakeOffset, 36, 236,
						messageTimer3, messageTimer3 + 4, true);

				// dialogTick is 0 on the first frame and again right after the text clears, so the
				// script runs at both points.
				if (dialogDelay == 0) {
					runScript();
				}

				dialogDelay++;
				return false;
			}

			System.out.println("??????????????????????????????" + stage);

			if (stage > 1) {

				System.out.println("INSIDEEEEEEEEEEEEEEEE");

				// Confirm keys or a touch on the text skip the opening bars outside briefing mode
				// while lastAction is 15 or lower. Otherwise they page the text; when more text
				// remains, the frame is redrawn at once.
				if ((flags & 0x4020) != 0 || resumeRequested) {

					resumeRequested = false;
					clearKeyState();
					removeEvent(14);
					touchPending = false;

					System.out.println("HELOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

					if (screenMode != 5 && lastAction2 <= 15) {
						stage = 8;
					} else if (tickCharge(false, false)) {
						if (pendingText != "")
							return renderFrame();
						return true;
					}
				}
				if ((flags & 0x810000) != 0 || backRequested) {

					backRequested = false;
					removeEvent(14);
					touchPending = false;

					System.out.println("HELOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO SKIPSKIP");
					// Skip to the end of the message
					if (stage > 8) {
						// Past the opening (stage above 8), skip pages through until advanceText
						// reports the end.
						while (!tickCharge(true, false)) {}
						return true;
					}
					stage = 8;
				}

				// Briefing layout: black bands top and bottom, the mission title (index capped at
				// 39), an overlay, and a touch region for event 14 that ends at briefScroll - 2.
				// The clip then shrinks to 18–272.
				if (screenMode == 5) {

					screenGraphics.setClip(0, 0, 240, 298);

					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 36);
					screenGraphics.fillRect(0, 272, 240, 26);

					if (currentLevel3 >= 0) {
						int h2 = currentLevel3;
						if (h2 >= 39) {
							h2 = 39;
						} else if (h2 >= 38) {
							h2 = 38;
						}
						String title = getStringAt(0, 311 + h2);

						fontRenderer.setPalette(0);
						short[] titleBreaks = fontRenderer.wrapText(title, 210, 298);
						fontRenderer.drawWrappedText(title, titleBreaks, 2, 8, 0, -1, 6);
					}

					System.out.println("Hiiiiiiiiiiiiiiiiiiiiiiiiiiregistering");
					drawOverlay(screenGraphics, 7, 72, 73);

					removeEvent(14);
					addEvent(0, 0, 240, briefScroll - 2, 14);

					int ypos2 = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
					int width2 = 240 > SpriteSheet.tempX ? SpriteSheet.tempX : 240;
					int height2 = 272 > SpriteSheet.lastY + SpriteSheet.tempY
							? SpriteSheet.lastY + SpriteSheet.tempY
							: 272;

					screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);
				}

				if (stage < 8) {

					// Opening bars grow from the centre line
					int barHeight;
					if (stage < 4) {
						barHeight = 2;
					} else {
						barHeight = 40 * (stage - 4) / 4;
					}

					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 230 - barHeight - 1, 240, (barHeight << 1) + 3);

					screenGraphics.setColor(0xE70000);
					screenGraphics.drawLine(0, 230 - barHeight, 240, 230 - barHeight);

					screenGraphics.setColor(0x3C0000);
					screenGraphics.drawLine(0, 230 + barHeight, 240, 230 + barHeight);
				}

				else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 189, 240, 83);

					screenGraphics.setColor(0xE70000);
					screenGraphics.drawLine(0, 190, 240, 190);

					screenGraphics.setColor(0x3C0000);
					screenGraphics.drawLine(0, 270, 240, 270);

					// Shows four lines from textLine; the portrait animates from the low byte of
					// frameCounter wrapped to its frame count.
					activeFont.drawWrappedText(targ2, chargeLimits2, 2, 200, messageTimer3, 4, 20);

					if (choiceA != -1) {
						sprites[choiceA].drawElement(choiceB,
								((int) frameCounter & 0xff) % sprites[choiceA].getSequenceLength(choiceB),
								180, 255, 0);
					}

					// The speaker marker sits on the left at x 2 or, when dialogSide is 1, on the
					// right at x 178, over a 62-pixel black square.
					if (dialogDelay >= 0) {
						screenGraphics.setClip(0, 0, 240, 298);

						screenGraphics.setColor(0);
						int xPos = 2;
						if (dialogSpeed == 1) {
							xPos = 178;
						}
						screenGraphics.fillRect(xPos - 1, 127, 62, 62);
						sprites[8].drawSequence(dialogDelay, xPos, 128, 0);
					}
				}
				return true;
			}
		}
		if (captionB != "" && stage > 1) {

			hasMoved = false;
			System.out.println("---------------------------------------------->" + hasMoved);

			int ypos2 = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
			int width2 = 240 > SpriteSheet.tempX ? SpriteSheet.tempX : 240;
			int height2 = 298 > SpriteSheet.lastY + SpriteSheet.tempY
					? SpriteSheet.lastY + SpriteSheet.tempY
					: 298;

			screenGraphics.setClip(0, ypos2, width2, height2 - ypos2);

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 36);
			screenGraphics.fillRect(0, 272, 240, 26);

			int h2 = currentLevel3;
			if (h2 >= 39) {
				h2 = 39;
			} else if (h2 >= 38) {
				h2 = 38;
			}
			fontRenderer.drawText(getStringAt(0, 311 + h2), 2, 8, 20);

			drawOverlay(screenGraphics, -1, -1, 47);

			int ypos3 = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
			int width3 = 240 > SpriteSheet.tempX ? SpriteSheet.tempX : 240;
			int height3 = 272 > SpriteSheet.lastY + SpriteSheet.tempY
					? SpriteSheet.lastY + SpriteSheet.tempY
					: 272;

			screenGraphics.setClip(0, ypos3, width3, height3 - ypos3);

			if (stage < 8) {
				int barHeight;
				if (stage < 4) {
					barHeight = 2;
				} else {
					barHeight = 40 * (stage - 4) / 4;
				}

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 149 - barHeight - 1, 240, (barHeight << 1) + 3);

				screenGraphics.setColor(0xFF00E0);
				screenGraphics.drawLine(0, 149 - barHeight, 240, 149 - barHeight);

				screenGraphics.setColor(0xB400FC);
				screenGraphics.drawLine(0, 149 + barHeight, 240, 149 + barHeight);
			}
			else {
				backRequested = false;
				captionA = "";
				captionB = "";

				if (stage > 8) {

					if (screenMode == 5) {
						runScript();
					}
					return true;
				}
				stage = 8;
			}
			return true;
		}

		// While paused, a countdown of 5000 is held unchanged. Skip jumps a positive pause below
		// stage 32 to stage 32; otherwise it ends the pause at stage 63 with countdown -1.
		if (pauseDepth != 0) {
			if (cooldownTimer != 5000) {
				cooldownTimer -= 125;
				if ((flags & 0x810000) != 0 || backRequested) {
					backRequested = false;

					if (pauseDepth > 0 && stage < 32) {
						stage = 32;
					} else {
						cooldownTimer = -1;
						stage = 63;
					}
					clearKeyState();
				}
			}
			return false;
		}

		return false;
	}


    // ---- members from GameEngine.15.java ----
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
            player.paint(false);
        }

        bigFont.drawText(getStringAt(0, 93), 120, 113, 3);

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

        drawOverlay(screenGraphics, -1, 24*3, -1);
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
        bigFont.setPalette(3);
        bigFont.drawText(getStringAt(0, 94), 120, 113, 3);

        bigFont.setPalette(0);

        int clipY = 0>SpriteSheet.lastY?0:SpriteSheet.lastY;
        int clipW = 0+SpriteSheet.tempX;
        if(240<clipW) clipW = 240;

        int clipBottom = 298>SpriteSheet.lastY+SpriteSheet.tempY?SpriteSheet.lastY+SpriteSheet.tempY:298;

        screenGraphics.setClip(0, clipY, clipW-0, clipBottom-clipY);

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 36); //Top
        screenGraphics.fillRect(0, 272, 240, 26); //down

        drawOverlay(screenGraphics, -1, 24*3, -1);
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
            chargeNorm = messageTimer3 + 4 < chargeLimits2[0] ? 1 : 0;
        }

        // With flags3[10] set, a finished reveal loads the next string from getStringAt(1, ...)
        // and restarts the timer instead of clearing; an unfinished one keeps counting, because
        // isOffer is forced false.
        if (visibleFlags[10]) {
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
            if (checkpointFlag) {
                if (advanceScript()) {
                    checkpointFlag = false;
                    hasSound = false;
                    // -1 sets every dirty bit before refreshScreen runs.
                    dirtyFlags = -1;
                    runScript();
                    return true;
                }
            } else {
                dirtyFlags = -1;
                runScript();
                // Returns false only when an offer can continue: currentLevel3 is valid, its
                // script row holds another entry after scriptIndex, and gameMode is 20 or 21.
                if (!isOffer || currentLevel3 < 0 || frameIndex + 1 >= foreground[currentLevel3].length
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
        boolean critical = false;

        // Drawn only when input is not blocked, a level script is selected and showTimer is set,
        // and then only for a continue count or, with no pause, a running cooldown.
        if(!blockInput && currentLevel3 >= 0 && resourcesLoaded)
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
                                critical = true;
                        } else
                        {

                            // Critical rules per mode: gameMode 2 is critical above one half,
                            // gameMode 13 outside the range from a quarter to three quarters, and
                            // every other mode below a fifth.
                            if(gameMode == 2)
                                critical = continueIndex << 1 > collected;

                            else
                            if(gameMode == 13)
                                critical = continueIndex << 2 < collected || continueIndex << 2 > collected * 3;

                            else critical = continueIndex * 5 < collected;

                            // A critical bar blinks faster the closer it gets to empty
                            if(critical && frameCounter % (long)((30 * continueIndex) / collected + 1) == 0L)
                                barWidth = 0;
                            else
                                barWidth = (36 * continueIndex) / collected;
                        }

                        // On blink frames the width is 0; the period is 30*continueIndex/collected
                        // + 1 frames, so 10 out of 100 blanks the bar every 4th frame and 0 blanks
                        // it on every frame.
                        screenGraphics.fillRect(4, 21 - shift, barWidth, 5);

                        if(critical)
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

        return critical;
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
                    hintFont.drawText("$ #", 215, 291, 17);
                } else if (clips > 0) {
                    hintFont.drawText(new StringBuffer().append("$ ").append(clips).toString(), 215, 291, 17);
                }
                System.out.println(new StringBuffer().append("DRAW WEAPON ").append(x - 15).append("  ")
                        .append(y - 10).append("   ").append(230 - (x - 15)).append("    ").append(288 - (y - 10))
                        .toString());
                removeEvent(25);
                removeEvent(14);
                // The region runs from 15 pixels left of and 10 above the icon to x 230 and y 288;
                // an icon at 200, 280 gives a width of 45 and a height of 18.
                addEvent(x - 15, y - 10, 230 - (x - 15), 288 - (y - 10), 25);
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
            SpriteSheet.effectEnabled = false;
            int filled = 1;
            for (int slot = 0; slot < 5; slot++) {
                // Once a pip matches, filled stays 0, so that slot and every slot after it use
                // sequence 0; with selected 2, slots 0 and 1 use sequence 2 and slots 2 to 4 use
                // sequence 0. With blink set, the switch can happen at selectedSlot - 1 instead,
                // on alternate pairs of frames.
                if (slot == selected || slot == defaultAlpha - 1 && blink && frameCounter / 2L % 2L == 0L) {
                    filled = 0;
                }
                if (filled != 0) {
                    mainPanel.sheet.drawSequence(2, x, y, 0);
                } else {
                    mainPanel.sheet.drawSequence(0, x, y, 0);
                }
                x += 15;
            }
            // Restores the sprite-sheet flag from this class's effectsEnabled, not from the value
            // it held before the call.
            SpriteSheet.effectEnabled = centerView;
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
        int power = player.energy>0? player.energy : -player.energy;
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(164, 285, 164, 289);

        // The meter's full value comes from Actor.cosTable[Actor.frameOffset][6]; segment k covers
        // max*k/5 up to max*(k+1)/5.
        for (short max = Sprite.speedTable[Sprite.level][6], k = 0; k < 5; ++k) {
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
        int dmg = player.energy / 27 * (player.energy / 27) / 100;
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
        introSprite.drawText(getStringAt(0, textId), x, y-1, 17);
    }

    /**
     * Draws the minimap when no text is pending and the screen mode allows it, then, whenever
     * collisionMap is present, draws markers for active level entries over the play area.
     */
    private static void drawMinimap() {
        // Shown in screen mode 5, or with the compact layout in any mode except 13.
        if (!aiOnly && pendingText == "" && !checkpointFlag && (screenMode == 5 || (menuChanged && screenMode != 13))) {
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
            cellSize = 16;
            Graphics mapGraphics = screenGraphics;
            if (backBuffer3 == null) {
                // The buffer is created once and reused on later calls.
                backBuffer = (backBuffer3 = Image.createImage(48, 48)).getGraphics();
            }

            // Top-left tile of the 48x48 view centred on the player
            int originX = (player.posX >> 8) / cellSize - 24;
            // A player at world pixel 800, 320 gives an origin of 26, -4, so the view covers cells
            // 26 to 73 across and -4 to 43 down.
            int originY = (player.posY >> 8) / cellSize - 24;
            if (originX != menuX || originY != menuY) {
                // A scale change invalidates the buffer through the -1 marker.
                if (cellSize != minimapPrevScale) {
                    menuX = -1;
                    menuY = -1;
                    minimapPrevScale = cellSize;
                }
                // A full redraw is needed when the buffer is invalid, or when the view moved 48
                // cells or more on either axis, because then none of the held cells is still
                // visible.
                if (menuX == -1 && menuY == -1 || (originX - menuX > 0 ? originX - menuX : -(originX - menuX)) >= 48
                        || (originY - menuY > 0 ? originY - menuY : -(originY - menuY)) >= 48) {
                    drawNoiseTile(originX, originY, originX + 48, originY + 48);
                } else {
                    // Only the strips that scrolled into view are redrawn
                    int minX = originX >= menuX ? menuX : originX;
                    int minY = originY >= menuY ? menuY : originY;
                    // Moving from origin 26 to 28 with y at 10 gives a min of 26 and a max of 28,
                    // so the first call draws columns 74 to 76 over rows 10 to 58, and the second
                    // call gets an empty row range from 10 to 10.
                    int maxX = originX + menuX - minX;
                    int maxY = originY + menuY - minY;
                    int colStart;
                    int colEnd = (colStart = menuX < originX ? minX + 48 : minX) - minX + maxX;
                    if (colStart == colEnd) {
                        if (originX > menuX) {
                            colStart--;
                        } else if (originX < menuX) {
                            colEnd++;
                        }
                    }
                    int rowStart;
                    int rowEnd = rowStart = menuY <= originY ? maxY : minY;
                    drawNoiseTile(colStart, rowStart, colEnd, rowEnd + 48);
                    int stripLeft = maxX;
                    int stripRight = minX + 48;
                    // Rows entering from below start at minY + 48, rows from above start at minY,
                    // and the strip spans columns maxX to minX + 48.
                    int stripTop = menuY < originY ? minY + 48 : minY;
                    int stripBottom = menuY < originY ? maxY + 48 : maxY;
                    if (stripTop == stripBottom) {
                        if (originY > menuY) {
                            stripTop--;
                        } else if (originY < menuY) {
                            stripBottom++;
                        }
                    }
                    drawNoiseTile(stripLeft, stripTop, stripRight, stripBottom);
                }
            }
            // Stores the origin now held by the buffer, for comparison on the next call.
            menuX = originX;
            menuY = originY;

            // The buffer wraps around, so it is drawn in up to four pieces
            int viewX = (player.posX >> 8) / cellSize - 24;
            int viewY = (player.posY >> 8) / cellSize - 24;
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
                mapGraphics.drawImage(backBuffer3, 189 - shiftX, 3 - shiftY, 20);
            }
            if (wrapW > 0 && firstH > 0) {
                int pieceX = 189 + firstW > 0 ? 189 + firstW : 0;
                int pieceY = 3 > SpriteSheet.lastY ? 3 : SpriteSheet.lastY;
                mapGraphics.setClip(pieceX, pieceY, (189 + firstW + wrapW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW + wrapW) - pieceX,
                        (3 + firstH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH) - pieceY);
                mapGraphics.drawImage(backBuffer3, 189 + firstW, 3 - shiftY, 20);
            }
            if (firstW > 0 && wrapH > 0) {
                int pieceY = 3 + firstH > SpriteSheet.lastY ? 3 + firstH : SpriteSheet.lastY;
                mapGraphics.setClip(189, pieceY, (189 + firstW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW) - 189,
                        (3 + firstH + wrapH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH + wrapH) - pieceY);
                mapGraphics.drawImage(backBuffer3, 189 - shiftX, 3 + firstH, 20);
            }
            if (wrapW > 0 && wrapH > 0) {
                int pieceX = 189 + firstW > 0 ? 189 + firstW : 0;
                int pieceY = 3 + firstH > SpriteSheet.lastY ? 3 + firstH : SpriteSheet.lastY;
                mapGraphics.setClip(pieceX, pieceY, (189 + firstW + wrapW > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 189 + firstW + wrapW) - pieceX,
                        (3 + firstH + wrapH > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 3 + firstH + wrapH) - pieceY);
                mapGraphics.drawImage(backBuffer3, 189 + firstW, 3 + firstH, 20);
            }
            // Restores the clip to play rows 18 to 272 before the player icon and the markers are
            // drawn.
            int playY = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
            mapGraphics.setClip(0, playY, 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240,
                    (272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272) - playY);
            // Sequence 58 shows for 4 of every 10 counter values and sequence 61 for the rest.
            int playerIcon = lastAction2 % 10 > 5 ? 58 : 61;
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
                            int markX = entries[n] + tileOffsetX[layer];
                            int markY = entries[n + 1] + tileOffsetY[layer];
                            // Types 9 and 10 are hidden at difficulty 0, and all other types at
                            // difficulty 1.
                            if (type != 9 && type != 10 ? difficulty != 1 : difficulty != 0) {
                                if (type == 8 && currentLevel3 >= 0 && currentLevel3 != 22) {
                                    continue;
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
                                    drawMode = currentLevel3 >= 0 ? 47 : 48;
                                } else if (type == 0) {
                                    drawMode = 55;
                                } else if (type == 1) {
                                    drawMode = 56;
                                } else if (type == 2) {
                                    drawMode = 57;
                                } else if (type != 9 && type != 10) {
                                    drawMode = variant + 40;
                                } else {
                                    drawMode = 57;
                                }
                                // Marker coordinates are world pixels plus the layer offset, minus
                                // the camera.
                                drawSelection(markX - cameraX2, markY - cameraY2, false);
                                // Targets pulse in gameMode 34 for types 1 and 2, and in gameMode
                                // 35 for types above 2 whose variant equals currentLevelVariation.
                                if (currentLevel3 >= 0 && ((gameMode == 34 && (type == 1 || type == 2)) || (gameMode == 35 && variant == bonusAmount2 && type > 2))) {
                                    // Yellow pulse over 16 frames; a counter value of 8 gives
                                    // 8*255/15 = 136.
                                    int pulse = (int)((frameCounter & 15L) * 255L / 15L);
                                    screenGraphics.setColor(pulse, pulse, 0);
                                    effectFrame = 29;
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


    // ---- members from GameEngine.16.java ----
/*
 * Draws in-game markers, edge arrows, health bars and the HUD frame for a canvas game, and also
 * keeps a short on-screen message queue and rerolled stat tables. Every member here is static, so
 * all methods share one game state. World positions are held scaled by 256; drawing code shifts
 * them right by 8 and adds cameraX4/cameraY4 to get screen pixels, then draws through the shared
 * screenGraphics. drawHud sets the play-area clip that the later marker and arrow drawing works
 * inside. Queue changes set bit 0x1 of dirtyFlags. updateStats and findHitTile read the player's
 * position to refresh stat rows and to find an overlapped tile.
 */
/**
 * The methods shown here assume that screenGraphics, player, fontRenderer and the sprite sheets
 * they index are already set before they are called.
 */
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
        if (GameEngine.continueIndex >= 0 || (GameEngine.cooldownTimer > 0 && GameEngine.pauseDepth == 0)) {
            n3 = 30;
            n4 = 242;
            n5 = 61952;
        }
        // Screen centre in scaled units: 240*128 is half of 240 pixels times 256.
        final int n6 = GameEngine.cursorSlot + 240 * 128;
        final int n7 = GameEngine.tileCursorX + n5 / 2;
        final int n8 = n - n6;
        final int n9 = n2 - n7;
        // The target counts as on screen when its distance from the centre is less than half the
        // width and half the height on both axes.
        if (((n8 > 0) ? n8 : (-n8)) < 240 * 128 && ((n9 > 0) ? n9 : (-n9)) < n5 / 2) {
            // target is on screen: draw the bobbing marker above it
            if (!b5) {
                final int clipLeft = 0;
                final int n10 = (n3 > SpriteSheet.lastY) ? n3 : SpriteSheet.lastY;
                final int n11 = (240 > clipLeft + SpriteSheet.tempX) ? (clipLeft + SpriteSheet.tempX) : 240;
                final int n12 = (n3 + n4 > SpriteSheet.lastY + SpriteSheet.tempY) ? (SpriteSheet.lastY + SpriteSheet.tempY) : (n3 + n4);
                GameEngine.screenGraphics.setClip(clipLeft, n10, n11, n12 - n10);
                // The bob offset is circleStep of bobPhase*4 wrapped to 0..255, scaled by 14/3. It
                // is subtracted before the shift, so the marker rises and falls above the target.
                final int n13 = 14 * sine(GameEngine.moved2 << 2 & 0xFF) / 3;
                final int n14 = (n >> 8) + GameEngine.cameraX4;
                final int n15 = (n2 - n13 >> 8) + GameEngine.cameraY4 - 42;
                // The marker is drawn only when b and b2 are both false and there is no focus
                // unit, or the focus unit is in state 2 or has positive stats[0].
                if (!b && !b2 && (GameEngine.focusUnit == null || GameEngine.focusUnit.attrs[0] == 2 || GameEngine.focusUnit.stats[0] > 0)) {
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
                GameEngine.fontRenderer.setPalette(0);
                if ((GameEngine.attackTarget == null || (GameEngine.player.flags & 0x200) == 0x0 || GameEngine.actionActive) && (GameEngine.canLand || (GameEngine.player.flags & 0x4) == 0x0) && (GameEngine.currentLevel3 < 6 || (GameEngine.frameCounter & 0x1L) == 0x0L)) {
                    if (n12 == 1) {
                        GameEngine.fontRenderer.drawText(getStringAt(0, 77), n10, n11 - 1, 33);
                    }
                    else {
                        GameEngine.fontRenderer.drawText(getStringAt(0, 77), n10, n11 + 1, 17);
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
            GameEngine.fontRenderer.setPalette(0);
            if ((GameEngine.attackTarget == null || (GameEngine.player.flags & 0x200) == 0x0 || GameEngine.actionActive) && (GameEngine.canLand || (GameEngine.player.flags & 0x4) == 0x0) && (GameEngine.currentLevel3 < 6 || (GameEngine.frameCounter & 0x1L) == 0x0L)) {
                if (n15 == 1) {
                    GameEngine.fontRenderer.drawText(getStringAt(0, 77), n14 - 1, n13, 10);
                }
                else {
                    GameEngine.fontRenderer.drawText(getStringAt(0, 77), n14 + 1, n13, 6);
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
    private static void drawHealthBar(final Sprite actor) {
        if (GameEngine.menuChanged) {
            return;
        }
        GameEngine.screenGraphics.setClip(0, 18, 240, 254);
        // When the actor's low two flag bits are below 3, offsets[0] is used instead of
        // offsets[3], and the label and colour differ.
        final boolean b = (actor.flags & 0x3) < 3;
        final int n = (actor.posX >> 8) + GameEngine.cameraX4;
        int n2 = (actor.posY - (b ? actor.dims[0] : actor.dims[3]) >> 8) + GameEngine.cameraY4;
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
        else if (actor.attrs[0] == 3) {
            n4 = 94;
            n5 = 255;
        }
        else {
            // In state 5 the timer counts double, so the bar fills twice as fast.
            if (actor.attrs[0] == 5) {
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
                actor.stateTime = 0;
            }
        }
        GameEngine.screenGraphics.setColor(16777215);
        // A 68x6 white frame surrounds the 66x4 fill. nameLabelY records a row 11 above the bar
        // centre for other drawing.
        GameEngine.screenGraphics.fillRect(n - 33 - 1, n2 - 3, 68, 6);
        GameEngine.screenGraphics.setColor(n5);
        GameEngine.screenGraphics.fillRect(n - 33, n2 - 2, i, 4);
        GameEngine.nameLabelY = n2 - 11;
        GameEngine.fontRenderer.drawText(getStringAt(0, n4), n, n2 - 4, 33);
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
        final int n = (18 > SpriteSheet.lastY) ? 18 : SpriteSheet.lastY;
        final int n2 = (240 > SpriteSheet.tempX) ? SpriteSheet.tempX : 240;
        final int n3 = (272 > SpriteSheet.lastY + SpriteSheet.tempY) ? (SpriteSheet.lastY + SpriteSheet.tempY) : 272;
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
        addScore((GameEngine.gold + GameEngine.pauseTimer) * 50);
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
        if (System.currentTimeMillis() - GameEngine.idleTime2 >= 30000L) {
            GameEngine.idleTime2 = System.currentTimeMillis();
            n = 1;
        }
        if (n != 0 || GameEngine.lastSnapshotKey != tileTeam || GameEngine.killedActor != GameEngine.dialogC || GameEngine.pendingAction == 2) {
            // Actors in list 2 with flag 0x20000 get a fresh stats[6] from randomRange(300, 500).
            for (Sprite actor = GameEngine.spriteLists[2]; actor != null; actor = actor.next) {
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
                        if (GameEngine.killedActor == GameEngine.dialogC && GameEngine.statsB[(n8 << 2) + 2] != 0 && GameEngine.statsB[(n8 << 2) + 3] == 0) {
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
            GameEngine.killedActor = GameEngine.dialogC;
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
            if (GameEngine.player.overlapsRect(pixelX, pixelY, pixelX + 24 * 256, pixelY + 24 * 256)) {
                GameEngine.hitFound = true;
                return i - startIndex;
            }
        }
        return -1;
    }


    // ---- members from GameEngine.17.java ----
/*
 * Runs the per-tick objective logic for the current level, draws the selection markers and
 * off-screen arrows over it, and resets level state when a level starts. updateGameState counts
 * down timers and steers the focus unit according to gameMode, and handleSpriteEvent reacts to
 * unit events; both end the objective through restartLevel2 once their conditions are met.
 * paintSprites draws either the reached-level markers, the cursor, the focus unit or the three
 * nearest tagged actors, and reads the camera and clip fields. All state is static and shared, so
 * resetLevel must run before the tick methods read the working arrays it refills.
 */
	/**
	 * Called once per tick; queue reactions run first and even while paused, while everything
	 * after the level check is skipped outside an active objective.
	 */
	private static void updateGameState() {
		int i;
		// Each queued actor that targets the player while in state 8 is put back to state 3 toward
		// the player on every call.
		if (lives > 0 && difficulty == 0) {
			for (i = 0; i < lives; i += 1) {
				if (queue[i].target == player && queue[i].attrs[6] == 8) {
					queue[i].changeState((byte) 3, player);
				}
			}
		}

		if (currentLevel3 < 0 || pauseDepth != 0 || currentLevel3 == 1001) {
			return;
		}

		if (cooldownTimer > 0) {
			if (!aiOnly || pendingText == "") {
				cooldownTimer -= 125;
			}

			// On expiry, mode 37 first sets delayI to 380 so that restartLevel2 sees it.
			if (cooldownTimer <= 0) {
				if (gameMode == 37) {
					delayI = 380;
				}

				restartLevel2();
				return;
			}
		}

		// dialogStyle acts as a target for bonus; a value of zero or less disables this exit.
		if (dialogStyle > 0 && bonus >= dialogStyle) {
			restartLevel2();
			return;
		}

		int distance;
		int threshold;
		Sprite sprite;
		if (followSprite != null) {
			for (sprite = spriteLists[2]; sprite != null; sprite = sprite.next) {
				if ((sprite.flags & 16777216) == 0) {
					switch (sprite.attrs[6]) {
					case 10: // '\n'
						i = followSprite.distanceSquaredTo(sprite);
						// The squared distance must be below 3437, and a non-null bossUnit blocks
						// any further capture, so only the first sprite that qualifies is taken.
						if (i < 3437 && bossUnit == null) {
							Sprite actor = sprite;
							int centerX = sprite.getCenterX();
							int centerY = actor.getCenterY();
							// Angles run 0 to 255 per turn, so sine(64 - a) serves as the cosine;
							// the player heading in stateBytes[1] is scaled by 16 onto that range.
							int offsetX = 50 * sine(256 - (player.attrs[1] << 4));
							int offsetY = 25
									* sine(64 - (256 - (player.attrs[1] << 4)));
							int anchorX = player.posX - offsetX;
							int anchorY = player.posY - offsetY;
							bossUnit = actor;
							orbitStartAngle = 0;
							// The sprite's animation id and frame are saved so that mode 2 can
							// restore them after the unit has been switched to -1.
							lastSpriteId = actor.attrs[2];
							savedSubstate = actor.attrs[18];

							// The shift binds after the addition, so this is the midpoint: an
							// anchor of 1000 and a centre of 3000 give 2000.
							orbitCenterX = anchorX + centerX >> 1;
							orbitCenterY = anchorY + centerY >> 1;
							// The radius is half the anchor-to-sprite distance: dx 600 and dy 800
							// give isqrt(1000000) = 1000, so the radius is 500.
							int dx = anchorX - centerX;
							if (dx <= 0) {
								dx = -dx;
							}
							int dy = anchorY - centerY;
							if (dy <= 0) {
								dy = -dy;
							}
							orbitRadius = isqrt(dx * dx + dy * dy) >> 1;

							// find the angle on the orbit closest to the anchor point
							for (int angle = 0; angle < 256; angle++) {
								// The loop stops at the first angle whose orbit point lies within
								// 768 of the anchor on both axes; if none does, the start angle
								// stays 0 and the end angle keeps its previous value.
								int pointX = orbitCenterX
										+ (orbitRadius >> 8)
										* sine(angle);
								int pointY = orbitCenterY
										+ (orbitRadius >> 8)
										* sine(64 - angle);
								int diffX = anchorX - pointX;
								if (diffX <= 0) {
									diffX = -diffX;
								}
								int diffY = anchorY - pointY;
								if (diffY <= 0) {
									diffY = -diffY;
								}
								if (diffX < 768 && diffY < 768) {
									orbitStartAngle = angle;
									orbitEndAngle = angle;
									break;
								}
							}

							// An end angle from 64 to 192 makes the orbit step +10 per update; any
							// other angle makes it step -10.
							if (orbitEndAngle >= 64 && orbitEndAngle <= 192) {
								orbitDirection = 10;
							} else {
								orbitDirection = -10;
							}
						}
						break;
					}
				}
			}

		}

		switch (gameMode) {
		case 7: // '\007'
			// Mode 7 ends only when exitCode is 4 or 1.
			if (exitCode == 4 || exitCode == 1) {
				restartLevel2();
				break;
			}
			break;

		case 8: // '\b'
		case 9: // '\t'
			centerOnTarget();
			break;

		case 3: // '\003'
			// Mode 3 counts continueIndex down by 125 per call; at expiry it pushes units away
			// from the focus unit, then either restarts (player dead) or advances the script.
			if (continueIndex > 0) {
				continueIndex -= 125;
				if (continueIndex <= 0) {
					if (focusUnit != null) {
						pushNearbyUnits(focusUnit.posX, focusUnit.posY, 100, 55000,
								null);
						focusUnit.interact(7, null);
					}

					if (player.stats[0] <= 0) {
						restartLevel2();
						break;
					}

					// Setting -1 makes the > 0 test fail, so the expiry block runs only once.
					continueIndex = -1;
					runScript();
				}
				break;
			}
			break;

		case 2: // '\002'
			long max;
			if (focusUnit != null) {
				max = player.distanceSquaredTo(focusUnit);
			} else {
				max = 0L;
			}

			// Progress is scaled from the squared distance, which is capped at 5500000 and
			// computed in long to avoid overflow: with collected 1000 and a distance of 2750000,
			// continueIndex becomes 500.
			dirtyFlags |= 32;
			if (max > 5500000L) {
				max = 5500000L;
			}

			message2 = getStringAt(0, 108);
			continueIndex = (int) ((long) collected * max / 5500000L);

			if (focusUnit != null && focusUnit.stats[0] > 0
					&& continueIndex < collected) {
				if (focusUnit.attrs[0] != 6) {
					// A focus unit below its stats[1] value is stopped, given zero health and put
					// in state 0.
					if (focusUnit.stats[0] < focusUnit.stats[1]) {
						focusUnit.energy = 0;
						focusUnit.refreshVelocity();
						focusUnit.attrs[6] = 0;
						focusUnit.changeState((byte) 0, null);
					} else if (max <= 13750L) {
						if (focusUnit.attrs[6] != 5
								&& (focusUnit.flags & 1024) == 0) {
							focusUnit.attrs[6] = 8;
							focusUnit.attrs[2] = -1;
							focusUnit.energy = 0;
							focusUnit.refreshVelocity();
							focusUnit.target = player;
							focusUnit.tryAttack(false);
							focusUnit.render();
						}
					} else if (focusUnit.attrs[2] == -1) {
						if (lastSpriteId == -1) {
							focusUnit.attrs[6] = 7;
						} else {
							focusUnit.attrs[2] = (byte) lastSpriteId;
							focusUnit.attrs[18] = (byte) savedSubstate;
							focusUnit.loadScriptStep();
						}
					} else {
						lastSpriteId = focusUnit.attrs[2];
						savedSubstate = focusUnit.attrs[18];
					}

				}

				// A state-6 unit at half its stats[1] or less (100 when stats[1] is 200) passes
				// the focus to the next unit of spawnType; the objective ends if there is none.
				if (focusUnit.attrs[0] == 6
						&& focusUnit.stats[0] <= focusUnit.stats[1] >> 1) {
					focusUnit.flags &= 0xfffff7ff;
					Sprite unit1;
					if ((unit1 = findUnit(2, -1, spawnType)) == null) {
						restartLevel2();
					} else {
						unit1.interact(1794, focusUnit);
						unit1.attrs[2] = -1;
						lastSpriteId = -1;
						savedSubstate = -1;

						focusUnit.attrs[0] = 5;
						focusUnit.attrs[6] = 0;
						focusUnit = unit1;
					}

				}
			} else {
				// When progress reaches collected, delayI is set to 134 before the restart; a dead
				// focus unit restarts without it.
				if (continueIndex >= collected) {
					delayI = 134;
				}

				restartLevel2();
			}
			break;

		case 13: // '\r'
			distance = player.distanceSquaredTo(focusUnit);
			dirtyFlags |= 32;
			// The threshold widens to 19800 when the unit's heading quadrant (stateBytes[1] >> 2)
			// is 0 or 2.
			threshold = 11137;
			if (focusUnit.attrs[1] >> 2 == 0
					|| focusUnit.attrs[1] >> 2 == 2) {
				threshold = 19800;
			}
			// Close range drains progress by 125, middle range pulls it by 62 toward collected/2
			// (700 becomes 638 when collected is 1000), and far range raises it by 31, capped at
			// collected.
			if (distance < threshold) {
				continueIndex -= 125;
				message2 = getStringAt(0, 106);
			} else if (distance < 85937) {
				if (continueIndex - 62 > collected / 2) {
					continueIndex -= 62;
				} else if (continueIndex + 62 < collected / 2) {
					continueIndex += 62;
				}
				message2 = getStringAt(0, 105);
			} else if (message2 != null
					&& message2.compareTo(getStringAt(0, 109)) != 0) {
				continueIndex += 31;
				continueIndex = continueIndex <= collected ? continueIndex
						: collected;
				message2 = getStringAt(0, 107);
			}
			// The mode ends when progress reaches 0 or exactly collected, or when both player and
			// focus unit carry flag 2097152.
			if (continueIndex <= 0 || continueIndex == collected
					|| (player.flags & 2097152) != 0
					&& (focusUnit.flags & 2097152) != 0) {
				restartLevel2();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each set bit of actionMask forbids one situation, and any match returns false: for example,
	 * a mask of 6 with canLand true gives false through bit 2.
	 */
	private static boolean isActionAllowed() {
		if (((actionMask & 2) == 2 && canLand)
				|| ((actionMask & 1) == 1 && (!canLand || (player.flags & 1024) != 0))
				|| ((actionMask & 4) == 4 && player.energy != 0)
				|| ((actionMask & 0x10) == 16 && (player.attrs[0] != 3 || (player.flags & 2048) == 0))) {
			return false;
		}
		return true;
	}

	/**
	 * Draws nothing during checkpoints, AI-only play, pauses, a negative theme, or either
	 * game-over flag.
	 */
	private static void paintSprites() {
		if (checkpointFlag || aiOnly || pauseDepth != 0 || levelTheme < 0
				|| gameOver2 || bossFlag) {
			return;
		}
		// The fixed markers sit at tile offsets plus a pixel offset, minus the camera; marker 31
		// is drawn only on difficulty 0.
		int i = tileOffsetX[35] + 352;
		int j = tileOffsetY[35] + 352;
		drawMode = 53;
		drawSelection(i - cameraX2, j - cameraY2, false);
		i = tileOffsetX[12] + 242;
		j = tileOffsetY[12] + 594;
		drawMode = 54;
		drawSelection(i - cameraX2, j - cameraY2, false);
		i = tileOffsetX[6] + 352;
		j = tileOffsetY[6] + 352;
		drawMode = 46;
		drawSelection(i - cameraX2, j - cameraY2, false);
		if (difficulty == 0) {
			i = tileOffsetX[31] + 352;
			j = tileOffsetY[31] + 352;
			drawMode = 45;
			drawSelection(i - cameraX2, j - cameraY2, false);
		}
		// Outside a level, each reached level of the current theme (38 per theme) gets a marker
		// and arrow, and drawing stops there.
		if (currentLevel3 < 0) {
			int first = levelTheme * 38;
			int end = first + 38;
			for (int index = first; index < end; index++) {
				// two bits per level; the low bit marks it as reached
				if (((bitFlags[index / 4] & 255) >> (index % 4 << 1) & 1) == 1) {
					// Column comes from foreground[][2] and row from [1]; the pixel result is
					// shifted down by 8 and shifted back up for drawOffscreenArrow.
					short tileCol = foreground[index - first][2];
					short tileRow = foreground[index - first][1];
					int pixelX = toPixelX(tileCol, tileRow) >> 8;
					int pixelY = toPixelY(tileCol, tileRow) >> 8;
					screenGraphics.setColor(41215);
					// The clip is x 0, y max(0, lastY), width min(240, tempX) and height min(298,
					// lastY + tempY) - max(0, lastY); a lastY of -10 with a tempY of 100 gives y 0
					// and height 90.
					screenGraphics.setClip(0,
							0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
									+ SpriteSheet.tempY
									: 298)
									- (0 > SpriteSheet.lastY ? 0
											: SpriteSheet.lastY));
					drawMode = 49;
					drawSelection(pixelX - cameraX2, pixelY - cameraY2, true);
					drawOffscreenArrow(pixelX + 12 << 8, pixelY + 12 << 8, false,
							true, false, false, false);
				}
			}

			return;
		}

		if (gameMode == 34 || gameMode == 35) {
			return;
		}

		// Cursor modes mark the cursor centre with an arrow 5632 above it in the same 8-bit
		// shifted units; only mode 10, and mode 4 with mask bit 2, go on to draw more.
		if (gameMode == 10 || gameMode == 4 || gameMode == 11
				|| gameMode == 33 || gameMode == 17) {
			screenGraphics.setColor(0xff00ff);
			screenGraphics
					.setClip(
							0,
							0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
									+ SpriteSheet.tempY
									: 298)
									- (0 > SpriteSheet.lastY ? 0
											: SpriteSheet.lastY));
			drawMode = 50;
			drawSelection((cursorX2 >> 8) - cameraX2 + cursorW / 2,
					(cursorY2 >> 8) - cameraY2 + cursorH / 2, true);
			// The pulse ramps from 0 to 255 over 16 frames: frame 8 gives 136 and frame 15 gives
			// 255.
			int pulse = (int) (255L * (frameCounter & 15L) / 15L);
			screenGraphics.setColor(pulse, 0, pulse);
			effectFrame = 30;
			drawOffscreenArrow(cursorX2 + (cursorW / 2 << 8),
					(cursorY2 + (cursorH / 2 << 8)) - 5632, true, false, false,
					true, false);
			if (gameMode != 10 && (gameMode != 4 || (actionMask & 2) != 2)) {
				return;
			}
		}

		// A tagged, visible focus unit is drawn alone, red in modes 1 and 2 and yellow otherwise,
		// and the nearest-actor scan is skipped.
		if (focusUnit != null
				&& (focusUnit.attrs[0] == 2 || focusUnit.stats[0] > 0)
				&& (focusUnit.flags & 2048) != 0
				&& (focusUnit.flags & 4096) == 0) {
			if (gameMode == 1 || gameMode == 2) {
				screenGraphics.setColor(0xff0000);
				drawMode = 51;
			} else {
				screenGraphics.setColor(0xffff00);
				drawMode = 50;
			}

			screenGraphics.setClip(0, 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
							240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
									: 240,
							(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY
									: 298) - (0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY));
			int centerX = focusUnit.getCenterX();
			int centerY = focusUnit.getCenterY();
			drawSelection((centerX >> 8) - cameraX2, (centerY >> 8) - cameraY2, true);
			int pulse = (int) (255L * (frameCounter & 15L) / 15L);
			if (gameMode == 1 || gameMode == 2) {
				screenGraphics.setColor(pulse, 0, 0);
				effectFrame = 30;
			} else {
				screenGraphics.setColor(pulse, pulse, 0);
				effectFrame = 29;
			}
			drawOffscreenArrow(centerX, centerY - 5632, false, false, false, gameMode != 10, focusUnit != null && ((focusUnit.flags & 0xc020000) != 0 || gameMode == 5 || gameMode == 6));
			return;
		}
		if (gameMode == 20 || gameMode == 21 || gameMode == 24) {
			return;
		}
		// keep the three visible sprites nearest to the player, sorted by distance
		for (int sel = 0; sel < 3; sel++) {
			nearestDistances[sel] = -1;
			nearestSprites[sel] = null;
		}
		int mobCount = 0;
		// Only tagged actors other than the player, with flag 4096 clear, are marked and ranked;
		// mode 4 considers list 3 alone.
		for (int list = 0; list < 4; list++) {
			Sprite sprite = spriteLists[list];
			while (sprite != null) {
				if ((sprite.flags & 2048) == 2048 && sprite != player
						&& (sprite.flags & 4096) == 0) {
					if (gameMode == 4 && list != 3) {
						sprite = sprite.next;
						continue;
					}
					if ((gameMode == 1 && sprite.attrs[0] == 8)
							|| gameMode == 2) {
						screenGraphics.setColor(0xff0000);
						drawMode = 51;
					} else {
						screenGraphics.setColor(0xffff00);
						drawMode = 50;
					}
					screenGraphics
							.setClip(
									0,
									0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
									240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
											: 240,
									(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
											+ SpriteSheet.tempY
											: 298)
											- (0 > SpriteSheet.lastY ? 0
													: SpriteSheet.lastY));
					int centerX = sprite.getCenterX();
					int centerY = sprite.getCenterY();
					drawSelection((centerX >> 8) - cameraX2, (centerY >> 8) - cameraY2,
							true);
					int distance = sprite.distanceSquaredTo(player);
					int slot;
					// The first empty slot or the first larger distance wins, and ties go after:
					// with [100, 400, -1], a distance of 250 takes slot 1 and moves 400 into slot
					// 2.
					for (slot = 0; slot < 3 && nearestDistances[slot] != -1
							&& distance >= nearestDistances[slot]; slot++) {
					}

					if (slot < 3) {
						int shift = 2;
						while (shift > slot) {
							nearestSprites[shift] = nearestSprites[shift - 1];
							nearestDistances[shift] = nearestDistances[shift - 1];

							shift--;
						}
						nearestSprites[slot] = sprite;
						nearestDistances[slot] = distance;
					}
				}
				sprite = sprite.next;
			}
		}
		// Only actors still alive get arrows, and only the first of them drawn gets the extra flag
		// through mobCount.
		for (int sel = 0; sel < 3; sel++) {
			Sprite sprite;
			if (nearestDistances[sel] != -1
					&& (sprite = nearestSprites[sel]).stats[0] > 0) {
				int pulse = (int) (255L * (frameCounter & 15L) / 15L);
				if ((gameMode == 1 && sprite.attrs[0] == 8) || gameMode == 2) {
					screenGraphics.setColor(pulse, 0, 0);
					effectFrame = 30;
				} else {
					screenGraphics.setColor(pulse, pulse, 0);
					effectFrame = 29;
				}
				screenGraphics
						.setClip(
								0,
								0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY,
								240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX
										: 240,
								(298 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
										+ SpriteSheet.tempY
										: 298)
										- (0 > SpriteSheet.lastY ? 0
												: SpriteSheet.lastY));
				drawOffscreenArrow(sprite.getCenterX(),
						sprite.getCenterY() - 5632, false, false, false, (mobCount == 0 && gameMode != 10), false);
				if (mobCount == 0) {
					mobCount = 1;
				}
				nearestDistances[sel] = -1;
				nearestSprites[sel] = null;
			}
		}
	}

	/**
	 * When a unit's frame index reaches past its animation length and past cursorX3, cursorY3 is
	 * raised to 127 before the re-ranking.
	 */
	public static void onUnitChanged(Sprite actor) {
		if ((actor.attrs[18] >= animData[actor.attrs[2]].length)
				&& (actor.attrs[18] > cursorX3)) {
			cursorY3 = 127;
		}
		refreshPriority();
	}

	/**
	 * A pairwise exchange sort over four slots keeps actors aligned with their priorities, and
	 * cursorY3 is only ever raised here; the player must be present in actorList, otherwise the
	 * final scan runs past the end.
	 */
	private static void refreshPriority() {
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				if (priorityValues[i] < priorityValues[j]) {
					byte b = priorityValues[i];
					priorityValues[i] = priorityValues[j];
					priorityValues[j] = b;
					Sprite tmpActor = actorList[i];
					actorList[i] = actorList[j];
					actorList[j] = tmpActor;
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			if ((actorList[i] != player) && (cursorY3 < priorityValues[i])) {
				cursorY3 = priorityValues[i];
			}
		}

		byte b = 0;
		while (actorList[b] != player) {
			b = (byte) (b + 1);
		}
		// Dirty bit 4 is set only when the player's slot actually changes.
		if (primaryIndex != b) {
			primaryIndex = b;
			dirtyFlags |= 4;
		}
	}

	public static void handleSpriteEvent(Sprite unit, int event) {
		int i;
		if (lives > 0 && difficulty == 0) {
			for (i = 0; i < lives; i++) {
				// Event 1 sends message 1 and clears flag bits 0x200000 and 0x100; event 2 sends
				// 770; event 4 targets targetSprite if it is tagged or in state 8 or 9, otherwise
				// the player.
				if (event == 1) {
					queue[i].interact(1, unit);
					queue[i].flags &= -2097409;
				} else if (event == 2) {
					queue[i].interact(770, unit);
					queue[i].tick();
				} else if (event == 4) {
					if ((targetSprite != null)
							&& (((targetSprite.flags & 2048) == 2048)
									|| (targetSprite.attrs[6] == 9) || (targetSprite.attrs[6] == 8)))
						queue[i].changeState((byte) 4, targetSprite);
					else
						queue[i].changeState((byte) 3, player);
				}
			}
		}

		// The death of a tagged queue member ends the objective immediately.
		if ((lives > 0) && (difficulty == 0) && (unit.stats[0] <= 0)) {
			for (i = 0; i < lives; i++) {
				if ((unit == queue[i]) && ((unit.flags & 2048) != 0)) {
					restartLevel2();
					return;
				}
			}
		}

		if (currentLevel3 < 0) {
			return;
		}

		if ((aiOnly) && ((unit.attrs[6] == 3) || (unit.attrs[6] == 4))
				&& (unit.stats[0] <= 0)) {
			restartLevel2();
			return;
		}

		if (pauseDepth != 0) {
			return;
		}

		short[] levelRow = null;
		if (currentLevel3 != 1001) {
			levelRow = foreground[currentLevel3];
		}
		// levelRow[step + 1] holds the condition mask for the current step, using the same bits as
		// actionMask.
		int step = frameIndex;
		if (unit == player) {
			switch (event) {
			case 1:
				if ((gameMode == 9) && ((unit.flags & 2048) != 0)) {
					focusUnit = null;
					runScript();
					return;
				}
				break;
			default:
				break;
			}
		}

		// Units with neither flag 0x800 nor 0x1000000 trigger no objective logic.
		if ((unit.flags & 0x1000800) == 0)
			return;
		// While input is blocked, only event 7 is handled: the unit's slot is emptied, its
		// priority set to -1 and the order rebuilt.
		if (blockInput) {
			if (event == 7) {
				for (int slot = 0; slot < actorList.length; slot++) {
					if (actorList[slot] == unit) {
						actorList[slot] = null;
						priorityValues[slot] = -1;
						refreshPriority();
					}

				}

			}

			return;
		}

		switch (gameMode) {
		case 1: // '\001'
			if (unit.stats[0] <= 0) {
				if (unit == focusUnit) {
					focusUnit = null;
				}
				short condition;
				if ((((condition = levelRow[step + 1]) & 2) == 2 && canLand)
						|| ((condition & 1) == 1 && !canLand)
						|| ((condition & 0x10) == 16 && (player.attrs[0] != 3 || (player.flags & 2048) == 0))) {
					restartLevel2();
					return;
				}
			}
			return;

		case 4: // '\004'
		case 33: // '!'
			// Modes 4 and 33 end only when a dead state-5 unit falls on a step whose mask has bit
			// 2.
			if (unit.attrs[0] == 5 && unit.stats[0] <= 0
					&& (levelRow[step + 1] & 2) == 2)
				break;
			return;

		case 6: // '\006'
			return;

		case 9: // '\t'
		case 10: // '\n'
		case 13: // '\r'
			if ((unit.flags & 3) == 3 && unit.stats[0] <= 0) {
				if (unit == focusUnit) {
					focusUnit = null;
				}
				break;
			}
			return;

		case 37: // '%'
			// Mode 37 starts the countdown that updateGameState runs, by loading cooldownTimer
			// with collected.
			if (focusUnit.attrs[2] < 4) {
				cooldownTimer = collected;
				message2 = getStringAt(0, 377);
				focusUnit.flags |= 131072;
				return;
			}
			return;

		default:
			return;
		}
		// Reached only through a break, that is when a case confirmed the end condition.
		restartLevel2();
	}

	/**
	 * resetLevel refills the working arrays and clears the per-level counters; gameMode comes from
	 * column 0 of the level's foreground row.
	 */
	private static void resetLevel() {
		difficulty3 = animData2[difficulty];
		bonusTimer = 0;

		dirtyFlags |= 16;

		frameIndex = 0;
		pauseDepth = 0;
		bonusAmount = 0;

		cutCounter = 0;
		delayI = -1;
		bonusId = -1;
		cooldownTimer = 0;
		eventCounter = 0;
		pauseTimer = 0;

		System.arraycopy(eventFlags, 0, currentStates, 0, eventFlags.length);

		System.arraycopy(initialCounters, 0, currentCounters, 0,
				initialCounters.length);

		System.arraycopy(flagBytes, 0, enemyKinds, 0, flagBytes.length);

		canAttack = true;
		briefingTitle = "";

		itemCount = 0;
		hitCount = 0;
		elapsed = 0;

		hasCheckpoint = false;
		isTransition = false;

		bonusId = -1;
		cooldown = 3000;

		gameMode = foreground[currentLevel3][0];
		int i = currentLevel3 + levelTheme * 38;

		int j = i;
		// The text chunk index maps entry 38 to chunk 10 and every entry from 39 up to chunk 25;
		// the resource must stay loaded between loadResource and unloadResource.
		if (i == 38) {
			i = 10;
		}

		if (i >= 39) {
			i = 25;
		}

		loadResource("/o");

		byte[] chunk = takeChunk(0 + i);
		buildStringTable(1, chunk, null);
		unloadResource();

		// Both bits of entry j are set: j = 41 gives byte 10 and shift 2, so the mask is binary
		// 1100.
		int k = j / 4;
		bitFlags[k] = (byte) (bitFlags[k] & (byte) ~(3 << (j % 4 << 1)));
		bitFlags[k] = (byte) (bitFlags[k] | (byte) (3 << (j % 4 << 1)));
		hudLeft = -240;
		hudTop = -298;
		viewHeight2 = 50;
	}

	/**
	 * Clears the title, resets the level, queues sound 2 and then hands over to the script.
	 */
	private static void restartLevel() {
		briefingTitle = "";
		resetLevel();
		queueSound(2);
		runScript();
	}


    // ---- members from GameEngine.18.java ----
/*
 * Builds level content from byte scripts and places units on the map. runScript walks one script
 * as a stream of opcodes. Each command spawns actors through obtainSprite or createUnit, changes
 * the flags or state of actors it finds by group id, or sets shared static HUD, camera, dialog and
 * mission fields. createUnit places a unit on a cell in one of two ways: in a line-abreast
 * formation while blockInput is set, or otherwise by sliding it toward a tile anchor until no unit
 * in list 3 overlaps it. startConvoy picks a facing from a route's end points, resets the route
 * state, sets blockInput and spawns three units before starting the mission; eventCounter hands
 * out the group ids that findUnit and the script commands later match.
 */
/**
 * Every field is static, so spawned actors, script commands and the camera all share one set of
 * level state.
 */
    /**
     * Spawns a list-3 unit of type typeIdx (row typeIdx * 3 of spawnData) at cell cellNo of zone
     * zoneNo, facing heading, where heading is a multiple of 4. scriptId goes to stateBytes[8] and
     * to triggerEx, and mode goes to stateBytes[6]. The new unit always takes the current
     * eventCounter as its group id, and eventCounter is then incremented.
     */
    private static Sprite createUnit(int typeIdx, int cellNo, int zoneNo, int heading, int scriptId, int mode) {
        short unitType = spawnData[typeIdx * 3];
        Sprite act = allocActor(3);
        act.spawn(
                (byte) 6, -1, -1,
                sprites[unitType], -1,
                (byte) 1, 0x803, 0x92e, 0x1f4, 0x46, scriptId);
        // Unit type 0 always gets flag 0x20; opcode 0 does the same for script-placed units.
        if (typeIdx == 0) {
            act.flags |= 0x20;
        }
        act.attrs[6] = (byte) mode;
        int tileFlags = -1;
        // Reduces the facing to a quarter index and flips it to the opposite quarter: heading = 4 gives
        // baseDir 1 and dir 3, and heading = 8 gives 2 and 0.
        int baseDir = heading >> 2;
        int dir = baseDir ^ 2;
        // A negative cell or zone leaves tileFlags at -1, so the anchor slide below never runs for
        // snapped units.
        if (zoneNo >= 0 && cellNo >= 0) {
            // Cells are stored seven ints per cell; slot 2 carries two direction bits for each
            // quarter.
            tileFlags = cells[zoneNo][cellNo * 7 + 2];
            act.setHeading(heading);
            act.placeAtNode(zoneNo, cellNo, dir);
        } else {
            act.setHeading(heading);
            act.placeAtTile(zoneNo, cellNo);
        }
        act.render();
        // stateBytes[1] is the facing index after placement; it is mirrored into slot 17 and
        // drives the angle.
        act.attrs[17] = act.attrs[1];
        act.aimAt(zoneNo, cellNo, dir);
        // Subtraction binds tighter than the shift, so the result is (256 - facing * 16) << 8; for
        // facing 4 that is 192 << 8 = 49152.
        act.angle = 256 - (act.attrs[1] << 4) << 8;

        if (blockInput) {
            // Units are lined up one behind another along their facing
            int minScale = act.dims[0] > act.dims[1] ? act.dims[1] : act.dims[0];
            int maxScale = act.dims[0] > act.dims[1] ? act.dims[0] : act.dims[1];
            // Spacing along the facing is eight fifths of the larger value; for a larger value of
            // 20 it is 32.
            int offset = (maxScale << 3) / 5;
            // Reduces the facing's ampTable components to -1, 0 or 1, so the formation follows the
            // facing's signs only.
            int stepX = (Sprite.altDirVectors[(act.attrs[1] << 1)] > 0 ? 1 : (Sprite.altDirVectors[(act.attrs[1] << 1)] == 0 ? 0 : -1));
            int stepY = (Sprite.altDirVectors[(act.attrs[1] << 1) + 1] > 0 ? 1 : (Sprite.altDirVectors[(act.attrs[1] << 1) + 1] == 0 ? 0 : -1));
            // Slot k moves k spacings along the facing; slot 2 with stepX 1 and spacing 32 moves
            // 64 in x.
            act.posX += stepX * eventCounter * offset;
            act.posY += stepY * eventCounter * offset;
            // Odd slots are also pushed by 1.5 times the smaller value, using the swapped step
            // components, so the slots stagger.
            if ((eventCounter & 1) != 0) {
                act.posX += (stepY * (minScale * 3)) / 2;
                act.posY += (stepX * (minScale * 3)) / 2;
            }

            // Both stats shift by a tenth per slot from slot 1: with stats[4] at 100, slot 0 gets
            // 110, slot 1 keeps 100 and slot 2 gets 90, using integer division.
            act.stats[4] += (1 - eventCounter) * (act.stats[4] / 10);
            act.stats[5] -= (eventCounter - 1) * (act.stats[5] / 10);

            // actorList needs a slot for every eventCounter value reached while blockInput is set;
            // startConvoy fills slots 0 to 2.
            actorList[eventCounter] = act;
        } else {
            // Only the upper bit of the two-bit field for the flipped quarter dir allows the
            // anchor slide.
            if (tileFlags != -1 && (tileFlags & (2 << (dir << 1))) != 0) {
                byte baseX;
                short baseY;
                int scaledDiffX;
                int scaledDiffY;
                int step;
                int moved;
                // The anchor is packed as a short whose high byte is x and low byte is y; a high
                // byte that reads negative means no anchor.
                short spriteS = EntityLogic.getRegionBound(zoneNo, cellNo, dir);
                baseX = (byte) (spriteS >>> 8);
                baseY = (short) (spriteS & 0xff);
                if (baseY >= 0 && baseX >= 0) {
                    scaledDiffX = EntityLogic.getRegionEdgeX(baseX, baseY, dir, 0) - act.posX;
                    scaledDiffY = EntityLogic.getRegionEdgeY(baseX, baseY, dir, 0) - act.posY;
                    step = 0;
                } else {
                    // With no anchor, step starts at 5 and the deltas are zero, so the loop makes
                    // one overlap check without moving.
                    scaledDiffX = 0;
                    scaledDiffY = 0;
                    step = 5;
                }
                int startX = act.posX;
                int startY = act.posY;
                // Slide towards the tile anchor until no other unit overlaps
                do {
                    // Each pass places the unit step fifths of the delta from its start: with a
                    // delta of 50, at 0, 10, 20, 30, 40 and 50. The loop stops at the first pass
                    // with no overlap or after the pass with step 5.
                    act.posX = startX + ((scaledDiffX * step) / 5);
                    act.posY = startY + ((scaledDiffY * step) / 5);
                    moved = 0;
                    // Only units in list 3 are tested for overlap.
                    for (Sprite a = spriteLists[3]; a != null; a = a.next) {
                        if (a == act) continue;
                        if (a.overlaps(act)) {
                            moved = 1;
                            break;
                        }
                    }
                    step++;
                } while (step <= 5 && moved != 0);
            }
        }

        act.attrs[8] = (byte) scriptId;
        act.attrs[16] = (byte) typeIdx;
        clearSprites(act, true, false);
        // The group id is the value before the increment, so convoy units get ids 0, 1 and 2,
        // matching their actorList slots.
        act.lastCell = eventCounter;
        eventCounter++;
        return act;
    }

    /**
     * Starts the convoy on route routeIndex (a row of animData); the unit facing comes from the
     * route's start and end cell centres.
     */
    private static void startConvoy(int routeIndex, int option) {
        eventCounter = 0;
        hasCheckpoint = true;
        byte startCell = animData[routeIndex][0];
        byte startZone = animData[routeIndex][1];
        byte endCell = animData[routeIndex][2];
        byte endZone = animData[routeIndex][3];
        // Actor.cellCenterX and cellCenterY take the zone first and the cell second.
        int startX = EntityLogic.getRegionX(startZone, startCell);
        int startY = EntityLogic.getRegionY(startZone, startCell);
        int endX = EntityLogic.getRegionX(endZone, endCell);
        int endY = EntityLogic.getRegionY(endZone, endCell);
        int dx = endX - startX;
        int dy;
        int dir;
        // Face along the dominant axis of the route
        if (((dy = endY - startY) > 0 ? dy : -dy) > (dx > 0 ? dx : -dx)) {
            // Example: dx = 30 and dy = -50 makes the vertical axis dominant with dy negative, so
            // dir is 4. Equal magnitudes fall through to the horizontal branch.
            if (dy > 0) {
                dir = 12;
            } else {
                dir = 4;
            }
        } else if (dx > 0) {
            dir = 0;
        } else {
            dir = 8;
        }
        currentLevel2 = routeIndex;
        cursorX3 = 0;
        cursorY3 = -1;
        // Route units, the spawn queue and the camera lock are reset before blockInput is set, so
        // the three spawns below use the formation branch of createUnit.
        updatePathSegment();
        storeFollowerTypes();
        clearActors(false);
        blockInput = true;
        // Three units of type 4 are spawned with stateBytes[6] 14 and the route index as i5; each
        // gets its slot number as its sprite variant.
        for (int k = 0; k < 3; k++) {
            Sprite unit;
            if ((unit = createUnit(4, startCell, startZone, dir, routeIndex, 14)) != null) {
                unit.attrs[12] = (byte) k;
                unit.mover.sheet.setRemapIndex(unit.attrs[12]);
            }
        }
        cooldownTimer = 4000;
        cursorY3 = -1;
        startLevel(false);
        // An existing non-negative mission timer is kept; only a negative one is raised to 1001.
        if (currentLevel3 < 0) {
            currentLevel3 = 1001;
        }
        gameMode = 17;
        resetCounters();
    }

    /**
     * Runs a level script: each command is an opcode byte followed by its arguments.
     */
    private static void runScript(int i) {
        // lastActor carries over between commands; the group-id tagging after the switch reads
        // it.
        byte[] src = backgroundBytes[i];
        Sprite lastActor = null;
        // Each command sets step to the bytes it uses, the opcode included, so pos lands on the
        // next opcode.
        int step = 0;

        // Commands that end with continue skip the tagging at the bottom of the loop; only opcodes
        // 0, 1, 3 to 5 and 6 reach it.
        for (int pos = 0; pos < src.length; pos += step) {
            switch (src[pos]) {
                // Seven bytes: unit type, cell, zone, direction, stateBytes[8] value and a preset
                // selector. The position is the cell's scaled corner reduced to pixels plus half
                // of getCellFlagA and getCellFlagB.
                case 0: {
                    int px = (toPixelX(src[pos + 3], src[pos + 2]) >> 8) + (getCellFlagA(src[pos + 3], src[pos + 2]) / 2);
                    int py = (toPixelY(src[pos + 3], src[pos + 2]) >> 8) + (getCellFlagB(src[pos + 3], src[pos + 2]) / 2);
                    Sprite act = allocActor(3);
                    int unitType = src[pos + 1];
                    short s = spawnData[unitType * 3];
                    act.spawn((byte) 5, px, py, sprites[s], -1, (byte) 1, 0x803, 0xcec, 0x1f4, 0x46, -1);
                    act.setHeading(src[pos + 4]);
                    if (src[pos + 1] == 0) {
                        act.flags |= 0x20;
                    }
                    act.attrs[8] = src[pos + 5];
                    // The preset selector gives 1: flag 0x4; 2: flag 0x4000 and both stats at 35;
                    // 3: both stats at 400 and flag 0x10000; 4: flag 0x8000; 5: both stats at
                    // 32000 and flags 0x4, 0x40000 and 0x80000; 6: flag 0x800000. Any other value
                    // adds nothing.
                    if (src[pos + 6] == 1) {
                        act.flags |= 0x4;
                    } else if (src[pos + 6] == 2) {
                        act.flags |= 0x4000;
                        act.stats[1] = 0x23;
                        act.stats[0] = act.stats[1];
                    } else if (src[pos + 6] == 3) {
                        act.stats[1] = 0x190;
                        act.stats[0] = act.stats[1];
                        act.flags |= 0x10000;
                    } else if (src[pos + 6] == 4) {
                        act.flags |= 0x8000;
                    } else if (src[pos + 6] == 5) {
                        act.stats[1] = 0x7d00;
                        act.stats[0] = act.stats[1];
                        act.flags |= 0x4;
                        act.flags |= 0x40000;
                        act.flags |= 0x80000;
                    } else if (src[pos + 6] == 6) {
                        act.flags |= 0x800000;
                    }
                    act.attrs[16] = src[pos + 1];
                    // Every unit placed by opcode 0 is marked with flag 0x100000.
                    act.flags |= 0x100000;
                    clearSprites(act, true, false);
                    lastActor = act;
                    step = 7;
                    break;
                }
                // One byte. Spawns a list-2 actor on a random cell of a random zone from byteG,
                // and in some cases also a linked unit.
                case 1: {
                    int vx, vy;
                    byte r = byteG[randomRange(0, byteG.length - 1)];
                    int mapIndex = animMap[r] & 0x1f;
                    int shot = randomRange(0, 100);
                    if (cells[mapIndex] == null) {
                        shot = 0;
                    }
                    int cellN = randomRange(0, layerNine[mapIndex].length / 5);
                    // The offsets are shifted by 8 to match the scaled tile coordinates; the actor
                    // is given pixels through >> 8.
                    int mapX = tileOffsetX[r] << 8;
                    int mapY = tileOffsetY[r] << 8;
                    vx = EntityLogic.getTileX(mapIndex, cellN) + mapX;
                    vy = EntityLogic.getTileY(mapIndex, cellN) + mapY;

                    lastActor = allocActor(2);
                    int enemyDelay = 8;
                    // An odd roll switches the fifth triggerEx argument from 8 to 9.
                    if ((shot & 1) == 1) {
                        enemyDelay = 9;
                    }
                    lastActor.spawn((byte) 8, vx >> 8, vy >> 8, sprites[6], enemyDelay, (byte) 1, 0x802, animDelays[0], 85, 35, -1);
                    lastActor.setTargetCell(mapIndex, cellN);
                    // randomRange(0, 4) << 2 keeps the facing a multiple of 4.
                    lastActor.setHeading(randomRange(0, 4) << 2);
                    lastActor.attrs[3] = 1;
                    lastActor.attrs[8] = lastActor.attrs[3];
                    lastActor.changeState((byte) 0, player);

                    // Below 50 the actor also gets a random unit of type 1 to 8, sent to it
                    // through message 1, and becomes cameraTarget.
                    if (shot < 50 && cells[mapIndex] != null) {
                        int spawnUnit = randomRange(1, 8);
                        int e = randomRange(0, cells[mapIndex].length / 7);
                        int r2 = cells[mapIndex][e * 7 + 2];
                        int baseDir;
                        // Picks the first quarter whose two-bit field is non-zero and turns it
                        // into a facing: r2 = 0x30 matches at quarter 2 and gives 8. With no match
                        // the loop ends at 4.
                        for (baseDir = 0; baseDir < 4; baseDir++) {
                            if ((r2 & (3 << (baseDir << 1))) != 0) {
                                baseDir <<= 2;
                                break;
                            }
                        }

                        lastActor.interact(1, createUnit(spawnUnit, e, r, baseDir, -1, 0));
                        cameraTarget = lastActor;
                    }

                    step = 1;

                    break;
                }
                // Seven bytes passed straight to createUnit, which assigns the group id itself;
                // continue then skips the tagging below.
                case 2: {
                    int spawnIndex = src[pos + 1];
                    int cellIndex = src[pos + 2];
                    int mapIndex = src[pos + 3];
                    int dir = src[pos + 4];
                    int arg5 = src[pos + 5];
                    int arg6 = src[pos + 6];
                    createUnit(spawnIndex, cellIndex, mapIndex, dir, arg5, arg6);
                    step = 7;
                    continue;
                }
                // Eight bytes: sheet, fifth triggerEx argument, cell, zone, stateBytes[3], initial
                // state and last triggerEx argument. Opcodes 4 and 5 add bit 0x1000 to the flag
                // word passed to triggerEx.
                case 3:
                case 4:
                case 5: {
                    int px = (toPixelX(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagA(src[pos + 4], src[pos + 3]) / 2;
                    int py = (toPixelY(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagB(src[pos + 4], src[pos + 3]) / 2;
                    byte zone = src[pos + 4];
                    byte cell = src[pos + 3];
                    // The preset facing comes from frameTable; -1 keeps the direction triggerEx
                    // gave.
                    short dstPos0 = frameTable[animMap[zone] & 0x1f][(cell << 2) + 3];
                    lastActor = allocActor(2);

                    if (src[pos] == 3) {
                        lastActor.spawn((byte) 8, px, py, sprites[src[pos + 1]], src[pos + 2], (byte) 1, 0x802, animDelays[0], 85, 35,
                                src[pos + 7]);
                    } else {
                        lastActor.spawn((byte) 8, px, py, sprites[src[pos + 1]], src[pos + 2], (byte) 1, 0x1802, animDelays[0], 85, 35,
                                src[pos + 7]);
                    }
                    if (src[pos + 1] == 7) {
                        lastActor.flags |= 0x80000000;
                    }
                    // Opcode 5 adds flag 0x20000 and a random stats[6] from 300 to 500.
                    if (src[pos] == 5) {
                        lastActor.flags |= 0x20000;
                        lastActor.stats[6] = (short) randomRange(0x12c, 0x1f4);
                    }
                    if (dstPos0 != -1) {
                        lastActor.setHeading(dstPos0 << 2);
                    }
                    lastActor.attrs[3] = src[pos + 5];
                    // The offset range always comes from sheet 6, whatever sheet this actor uses.
                    lastActor.setMode(randomRange(1, sprites[6].paletteCount >> 1));
                    if (lastActor.attrs[2] >= 0) {
                        lastActor.advanceScript();
                    }

                    if (lastActor.attrs[3] > 0) {
                        lastActor.attrs[8] = lastActor.attrs[3];
                    } else {
                        lastActor.attrs[8] = -1;
                    }

                    lastActor.changeState(src[pos + 6], player);

                    // State 3 clears flag 0x800, so the tagging after the switch gives this actor
                    // no group id. stats[5] becomes 1792 unless aiOnly is set.
                    if (src[pos + 6] == 3) {
                        lastActor.flags = lastActor.flags & ~0x800;
                        if (!aiOnly) {
                            lastActor.stats[5] = 0x700;
                        }
                    }

                    step = 8;

                    break;
                }

                // Six bytes: sheet, stateBytes[12] value, cell, zone and envelopeState[3] value;
                // the actor goes to list 0.
                case 6: {
                    int px = (toPixelX(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagA(src[pos + 4], src[pos + 3]) / 2;
                    int py = (toPixelY(src[pos + 4], src[pos + 3]) >> 8) + getCellFlagB(src[pos + 4], src[pos + 3]) / 2;

                    lastActor = allocActor(0);
                    lastActor.place((byte) 2, px, py, sprites[src[pos + 1]], 0, (byte) 0, 0x800);
                    lastActor.dims[3] = src[pos + 5];
                    lastActor.attrs[12] = src[pos + 2];
                    lastActor.render();

                    step = 6;

                    break;
                }
                // Three bytes: searches list 2 and then list 3 for a tagged actor with the given
                // group id and makes it focusUnit. If none is found, focusUnit is left as it was.
                case 7: {
                    for (lastActor = spriteLists[2]; lastActor != null; lastActor = lastActor.next) {
                        if ((lastActor.flags & 0x800) != 0 && lastActor.lastCell == src[pos + 1]) {
                            focusUnit = lastActor;
                            break;
                        }
                    }
                    if (lastActor == null) {
                        for (lastActor = spriteLists[3]; lastActor != null; lastActor = lastActor.next) {
                            if ((lastActor.flags & 0x800) != 0 && lastActor.lastCell == src[pos + 1]) {
                                focusUnit = lastActor;
                                break;
                            }
                        }
                    }
                    if (lastActor != null) {
                        lastActor.attrs[2] = src[pos + 2];
                        // An actor in state 5 moves to state 6 with stateBytes[17] cleared to -1.
                        if (lastActor.attrs[0] == 5) {
                            lastActor.attrs[17] = -1;
                            lastActor.attrs[0] = 6;
                        }
                        lastActor.attrs[18] = 0;
                        lastActor.linkB = 0;
                        lastActor.linkA = lastActor.attrs[2];
                    }
                    step = 3;
                    continue;
                }

                // Matches the first actor with the group id in lists 0 to 4; flag 0x800 is not
                // required. 0x1c keeps only the lowest two flag bits, 9 sets or clears 0x1000, and
                // 8 sets or clears 0x1800, depending on the second byte.
                case 8:
                case 9:
                case 0x1c: {
                    boolean found = false;
                    for (int list = 0; list < 5 && !found; list++) {
                        lastActor = spriteLists[list];
                        while (lastActor != null) {
                            if (lastActor.lastCell == src[pos + 1]) {
                                if (src[pos] == 0x1c) {
                                    lastActor.flags &= 0x3;
                                } else if (src[pos] == 9) {
                                    if (src[pos + 2] == 0) {
                                        lastActor.flags = lastActor.flags & ~0x1000;
                                    } else {
                                        lastActor.flags = lastActor.flags | 0x1000;
                                    }
                                } else {
                                    if (src[pos + 2] == 0) {
                                        lastActor.flags = lastActor.flags & ~0x1800;
                                    } else {
                                        lastActor.flags = lastActor.flags | 0x1800;
                                    }
                                }
                                found = true;
                                break;
                            } else {
                                lastActor = lastActor.next;
                            }
                        }
                    }

                    // 0x1c has no second argument, so it uses two bytes; 8 and 9 use three.
                    step = (src[pos] == 28) ? 2 : 3;

                    continue;
                }
                case 10: {
                    hudTimer = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 11: {
                    hudState = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 12: {
                    historyPos = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 13: {
                    bonusId = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 14: {
                    defaultAlpha = src[pos + 1];
                    if (defaultAlpha > 0) {
                        // Example: defaultAlpha 2 with levelThresholds[1] at 300 gives bonusTimer
                        // 350; zero or negative values clear the timer.
                        bonusTimer = levelThresholds[defaultAlpha - 1] + 50;
                    } else {
                        bonusTimer = 0;
                    }
                    dirtyFlags |= 0x10;
                    step = 2;
                    continue;
                }

                case 15: {
                    // Only the value 1 sets the flag; any other byte clears it.
                    hitFound = (src[pos + 1] == 1);
                    step = 2;
                    continue;
                }
                case 16: {
                    dialogStyle = src[pos + 1];
                    step = 2;
                    continue;
                }
                case 17: {
                    animData2[difficulty] = src[pos + 1];
                    player.attrs[13] = animData2[difficulty];
                    step = 2;
                    continue;
                }
                case 18: {
                    // Three bytes: the list-2 unit with the id in the first argument is sent
                    // message 1 with the list-3 unit tagged by the second.
                    Sprite targetAct = findUnit(3, -1, src[pos + 2]);
                    lastActor = findUnit(2, -1, src[pos + 1]);
                    lastActor.interact(1, targetAct);
                    step = 3;
                    continue;
                }
                case 19: {
                    // The first argument is used both as the list to search and as the list to
                    // release from.
                    int unitType = src[pos + 1];
                    lastActor = findUnit(unitType, -1, src[pos + 2]);
                    if (lastActor != null) {
                        freeActor(unitType, lastActor);
                    }
                    step = 3;
                    continue;
                }
                case 20: {
                    // Repeats are ignored while a follower exists. Otherwise a new Actor takes
                    // over the transform map and stateBytes[13] of the tagged list-2 unit, and
                    // that unit is released.
                    if (followSprite == null) {
                        lastActor = findUnit(2, -1, src[pos + 1]);
                        followSprite = new Sprite();
                        followSprite.mover.sheet = lastActor.mover.sheet;
                        followSprite.attrs[0] = 8;
                        followSprite.attrs[13] = lastActor.attrs[13];
                        followSprite.flags = 0x2;
                        followSprite.stats[0] = 0x23;
                        freeActor(2, lastActor);
                    }
                    step = 2;
                    continue;
                }
                case 21: {
                    followSprite = null;
                    step = 1;
                    continue;
                }
                case 22: {
                    bossUnit = null;
                    step = 1;
                    continue;
                }
                case 23: {
                    controlMode = (byte) src[pos + 1];
                    step = 2;
                    continue;
                }

                case 24:
                case 25:
                case 26: {
                    // Moves an actor (or the camera) to the centre of the given cell
                    int px = toPixelX(src[pos + 2], src[pos + 1]) + (getCellFlagA(src[pos + 2], src[pos + 1]) / 2 << 8);
                    int py = toPixelY(src[pos + 2], src[pos + 1]) + (getCellFlagB(src[pos + 2], src[pos + 1]) / 2 << 8);

                    if (src[pos] == 26) {
                        setCamera(px, py);
                        step = 3;
                        continue;
                    }

                    // Opcode 24 moves the player (three bytes). Opcode 25 moves the unit tagged by
                    // the fourth byte in the list given by the third (five bytes).
                    lastActor = player;
                    if (src[pos] == 25) {
                        lastActor = findUnit(src[pos + 3], -1, src[pos + 4]);
                        step = 5;
                    } else {
                        step = 3;
                    }

                    // setSprite(0) and updateVelocityFromSpeed run before the new position is
                    // written.
                    lastActor.setEnergy(0);
                    lastActor.refreshVelocity();
                    lastActor.posX = px;
                    lastActor.posY = py;
                    continue;
                }
                // Four bytes: list-2 id, list-3 id and aimIndex. A -1 in either id sends message 2
                // with no target to the player.
                case 27: {
                    aimIndex = src[pos + 3];
                    if (src[pos + 2] == -1 || src[pos + 1] == -1) {
                        player.interact(2, null);
                        step = 4;
                        continue;
                    }
                    Sprite targetUnit = findUnit(3, -1, src[pos + 2]);
                    lastActor = findUnit(2, -1, src[pos + 1]);
                    targetUnit.setEnergy(0);
                    if (lastActor == null) {
                        targetUnit.interact(2, null);
                    } else {
                        // stats[0] is restored to stats[1] before the list-2 unit is sent message 2
                        // with the list-3 unit as its target.
                        lastActor.stats[0] = lastActor.stats[1];
                        lastActor.interact(2, targetUnit);
                    }
                    step = 4;
                    continue;
                }

                // Releases every untagged actor (group id -1) in lists 0 to 3 except the player.
                // With argument 1, actors in state 10 are kept.
                case 29: {
                    int id2 = src[pos + 1];
                    for (int listIndex = 0; listIndex < 4; listIndex++) {
                        Sprite nextAct;
                        for (lastActor = spriteLists[listIndex]; lastActor != null; lastActor = nextAct) {
                            // next is read before the release so the walk still reaches the rest
                            // of the list after an actor is removed.
                            nextAct = lastActor.next;
                            if (lastActor.lastCell != -1 || lastActor == player) {
                                continue;
                            }
                            if (id2 != 1 || lastActor.attrs[0] != 10) {
                                freeActor(listIndex, lastActor);
                            }
                        }
                    }
                    step = 2;
                    continue;
                }

                case 0x1e: {
                    clearSprites(null, false, true);
                    step = 1;
                    continue;
                }
                case 0x1f: {
                    clearSprites(null, false, false);
                    step = 1;
                    continue;
                }
                case 0x20: {
                    // The state flag is set before saveCheckpoint is called with the camera tile
                    // and the player's tile index.
                    int flagIndex = src[pos + 1];
                    currentStates[flagIndex] = 1;
                    spawnTileObjects(cameraTileX, tileIndex(player.posX, player.posY));
                    step = 2;
                    continue;
                }
                case 0x21: {
                    // Spawns the sheet-12 unit only when the player's two lowest flag bits are not
                    // both set.
                    if ((player.flags & 0x3) != 0x3) {
                        int dirValue = src[pos + 3];
                        int px = toPixelX(src[pos + 2], src[pos + 1]) + ((getCellFlagA(src[pos + 2], src[pos + 1]) / 2) << 8);
                        int py = toPixelY(src[pos + 2], src[pos + 1]) + ((getCellFlagB(src[pos + 2], src[pos + 1]) / 2) << 8);
                        Sprite arrowAct = allocActor(3);
                        arrowAct.spawn((byte) 5, px >> 8, py >> 8, sprites[0xc], -1, (byte) 1, 0x3, 0xcec, 0x1f4, 0x46, -1);
                        arrowAct.setHeading(dirValue);
                        arrowAct.attrs[17] = arrowAct.attrs[1];
                        arrowAct.flags |= 0x100000;
                        arrowAct.attrs[16] = 3;
                        arrowAct.render();
                        EntityLogic.enterState(arrowAct);
                    }
                    step = 4;
                    continue;
                }
                case 0x22: {
                    // Sets the facing of the player or of a tagged unit
                    if (src[pos + 2] == -1) {
                        lastActor = player;
                    } else {
                        lastActor = findUnit(src[pos + 1], -1, src[pos + 2]);
                    }
                    if (lastActor != null) {
                        lastActor.setHeading(src[pos + 3]);
                        lastActor.attrs[17] = lastActor.attrs[1];
                    }
                    step = 4;
                    continue;
                }
                case 35: {
                    isTransition = ((byte) src[pos + 1] == 1);
                    step = 2;
                    continue;
                }
                // Three bytes: loads string id2 from table 1 as pending text, resets messageTimer3
                // and sets dialogDelay, then calls restartLevel2.
                case 0x24: {
                    int id2 = src[pos + 1];
                    pendingText = getStringAt(1, id2);
                    messageTimer3 = 0;
                    dialogDelay = src[pos + 2];
                    restartLevel2();
                    step = 3;
                    continue;
                }
                default: {
                    break;
                }
            }

            // Actors still carrying flag 0x800 after a break-ending command take the next group
            // id, so later commands can address them by id.
            if ((lastActor != null) && ((lastActor.flags & 0x800) != 0)) {
                lastActor.lastCell = eventCounter;
                eventCounter++;
            }
        }
    }

    /**
     * Returns the first actor in list listIndex that has flag 0x800, the given group id and,
     * unless state is negative, stateBytes[0] equal to state. Returns null when nothing matches.
     */
    public static Sprite findUnit(int listIndex, int state, int groupId) {
        for (Sprite a = spriteLists[listIndex]; a != null; a = a.next) {
            if ((state < 0 || a.attrs[0] == state)
                    && (a.flags & 0x800) == 0x800 && a.lastCell == groupId) {
                return a;
            }
        }
        return null;
    }


    // ---- members from GameEngine.19.java ----
/*
 * Runs the scripted part of each level and keeps the per-level progress record that the scripts
 * update. Each level has a short[] script in foreground, indexed by currentLevel3. runScript steps
 * through it one command at a time. A command either waits, by setting a focus rectangle, a
 * dialog, a timer or a path, or it chains straight into the next one. When a script runs out,
 * applyLevelData commits the level's counters, marks it completed in the two-bit bitFlags table
 * and interprets the level's entry in levelCommands. resetState and restartLevel2 then clear all
 * scripted state, which lives in static fields shared by every method. Cell positions are turned
 * into coordinates scaled by 256 through frameTable, animMap and the tile offset tables.
 */
/**
 * Every field and method is static, so there is one set of game state that the script interpreter,
 * the progress bookkeeping and the sprite lists all read and write directly.
 */
    private static void runScript() {

        // A negative index means no script is active, so there is nothing to step.
        if (currentLevel3 < 0)
            return;

        // Queue mode. It needs no script, only pauseDepth, the keyQueue cycle and the path cursor.
        if (currentLevel3 == 1001) {

            if (pauseDepth == 0) {
                // This branch runs while the path is not finished: cursorY3 has not passed
                // cursorX3 and is not the 127 end mark.
                if (cursorY3 <= cursorX3 && cursorY3 != 127) {
                    // bonus3 walks keyQueue positions 0 to 4. On reaching 5 it clears
                    // eventFlags[8] and wraps through the modulo. For example, bonus3 4 reads
                    // keyQueue[4], becomes 5, clears the flag, then wraps to 0.
                    pauseDepth = keyQueue[bonus3];
                    bonus3++;
                    if (bonus3 >= 5) {
                        eventFlags[8] = 0;
                    }
                    bonus3 %= 5;

                    // addScore comes before the recursive step, so the next command already sees
                    // the updated score.
                    addScore(pauseDepth);
                    // recursive call
                    runScript();
                } else if (blockInput && menuLayout != bufferA) {
                    // When following a path with a non-default event set, the event menu opens in
                    // mode 3 instead of the reset below.
                    startMenu(npcItems, bufferB);
                    setMode(3);

                    return;
                }

                // Clearing the texts and arming a 5000 timer before resetState leaves no dialog or
                // caption from the queue behind.
                pendingText = "";
                captionA = "";
                briefingTitle = "";
                messageTimer3 = 0;

                cooldownTimer = 5000;

                resetState();
            }
            return;
        }

        // Advances past the command at frameIndex by its length from byteH before running the
        // command it lands on. So after frameIndex is set to 0, the entry at 0 is skipped by byteH
        // of its value. Clamping to the length makes the end test below fire.
        if (frameIndex < foreground[currentLevel3].length) {
            frameIndex += byteH[foreground[currentLevel3][frameIndex]];
        } else {
            frameIndex = foreground[currentLevel3].length;
        }
        int frameNow = frameIndex;

        // path finished while following it
        if (blockInput == true) {
            // While a path is being followed, reaching its end restarts the level through
            // restartLevel2 rather than moving to the next command.
            if (cursorY3 > cursorX3 || cursorY3 == 127) {
                restartLevel2();
                return;
            }
        }

        // script finished: go to the next one
        if ((frameNow) >= foreground[currentLevel3].length) {
            // If the script ends while a path is still being followed, the player's health is set
            // to 0 before the level is committed.
            if (blockInput == true) {
                player.setEnergy(0);
            }
            // applyLevelData sets currentLevel3 to -1, and findHitTile then chooses what runs
            // next.
            applyLevelData();
            currentLevel3 = findHitTile(false);
            return;
        }

        short[] script = foreground[currentLevel3];
        int prevMode = gameMode;
        // prevMode keeps the previous command's opcode so the text commands can tell whether they
        // follow another text.
        gameMode = script[frameNow];

        // The element after the opcode doubles as actionMask. It is 0 when the opcode is the
        // script's last element.
        if ((frameNow + 1) < foreground[currentLevel3].length) {
            actionMask = script[frameNow + 1];
        } else
            actionMask = 0;

        // Every command restarts this 3000 cooldown, no matter which case runs below.
        cooldown = 3000;

        switch (gameMode) {
            case 1:
                focusUnit = null;
                // With no focus unit the cursor is parked at -65535, the negation of -1 >>> 16
                // (65535).
                cursorX2 = -(-1 >>> 16);
                cursorY2 = -(-1 >>> 16);
                break;

            case 2:
                continueIndex = 0;
                collected = 1500;

                // The focus is looked up in list 3 by the id in argument 2. Failing that, it is
                // looked up in list 2 by spawnType. If neither exists the level restarts and this
                // command does nothing more.
                focusUnit = findUnit(3, -1, script[frameNow + 2]);
                spawnType = script[frameNow + 3];
                bonusId = script[frameNow + 4];
                if (focusUnit == null) {
                    if ((focusUnit = findUnit(2, -1, spawnType)) == null) {
                        restartLevel2();
                        return;
                    }
                }

                lastSpriteId = focusUnit.attrs[2];
                // A unit already flagged 0x4000000 whose frame is past 2000 is released, and the
                // script moves on at once.
                if ((focusUnit.flags & 0x4000000) != 0 && focusUnit.stateTime > 2000) {
                    freeActor(2, focusUnit);
                    runScript();
                }
                break;

            case 3:
                focusUnit = findUnit(3, -1, script[frameNow + 1]);
                continueIndex = 7000;
                collected = 7000;
                // Sets the focus with equal 7000 timers and message 104 from string table 0. It
                // also sets flag 4 on the unit and marks dirty bit 0x20.
                message2 = getStringAt(0, 104);
                if (focusUnit != null) {
                    focusUnit.flags |= 4;
                }
                dirtyFlags |= 0x20;
                break;

            case 4:
                // Note the argument order: argument 3 becomes the animMap index and argument 2 the
                // frame within that entry.
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                bonusId = script[frameNow + 4];
                focusUnit = null;

                break;

            case 5:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                centerOnTarget();
                bonusId = -1;
                // The unit's state is set to 1 toward its target unless flag 0x20000 is set.
                // eventCol2 and eventCol3 come from arguments 2 and 3.
                if ((focusUnit.flags & 0x20000) == 0) {
                    focusUnit.changeState((byte) 1, focusUnit.target);
                }
                itemCount = script[frameNow + 2];
                endTimer = script[frameNow + 3];
                startMemoryGame();
                break;

            case 6:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                centerOnTarget();
                bonusId = script[frameNow + 2];
                break;

            case 7:
                // Starts a game, saves state through pushState and switches to mode 16 with
                // compactLayout set.
                startMiniGame(true);
                pushState();

                menuChanged = true;
                setMode(16);

                break;

            case 8:
                // Unlike most commands, this one looks the unit up with second argument 2 and uses
                // script argument 2 as the id.
                focusUnit = findUnit(0, 2, script[frameNow + 2]);
                centerOnTarget();
                break;

            case 9:
                // A missing unit restarts the level instead of leaving the focus empty.
                if ((focusUnit = findUnit(3, -1, script[frameNow + 1])) == null) {
                    restartLevel2();
                    return;
                }
                centerOnTarget();
                break;

            case 10:
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                focusUnit = null;
                break;

            case 11:
                setPlayerPosition(script[frameNow + 2], script[frameNow + 1]);
                actionMask = 6;
                focusUnit = null;
                break;

            case 12:
                // clear the marker flag of the flagged units
                for (Sprite sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
                    // Only units that carry the 0x800 marker and have a groupId of at least 100
                    // lose the marker. The script then continues immediately.
                    if ((sprite.flags & 0x800) == 2048
                            && sprite.lastCell >= 100) {
                        sprite.flags &= ~0x800;
                    }
                }
                runScript();
                break;

            case 13:
                if (focusUnit == null) {
                    focusUnit = findUnit(3, -1, script[frameNow + 2]);
                }
                continueIndex = 1500;
                collected = 1500 << 1;
                message2 = getStringAt(0, 109);
                break;

            case 14:
                // Timer extension in seconds. If the timer has run out, it and collected start
                // again from 0. For example, argument 3 on an expired timer gives cooldownTimer
                // 3000.
                if (cooldownTimer <= 0) {
                    cooldownTimer = 0;
                    collected = 0;
                }
                cooldownTimer += script[frameNow + 1] * 1000;

                // A negative continueIndex, as set by cases 15 and 27, also grows collected and
                // replaces message2 with a string from table 1.
                if (continueIndex < 0) {
                    collected += script[frameNow + 1] * 1000;
                    message2 = getStringAt(1, script[frameNow + 2]);
                }

                runScript();
                break;

            case 15:
                cooldownTimer = 0;
                continueIndex = -1;

                runScript();
                break;

            case 16:
                // Path mode. currentLevel2 picks the path in animData. cursorX3 0 is its first
                // point, and cursorY3 -1 means no point has been passed yet.
                currentLevel2 = script[frameNow + 2];
                cursorX3 = 0;
                cursorY3 = -1;
                // The first segment is set up before the queue health update, the path activation
                // and blockInput, so the cursor already shows the first point.
                updatePathSegment();

                storeFollowerTypes();
                clearActors(true);
                blockInput = true;

                // Path mode returns after recursing, so the dirty flag at the end is set only by
                // the recursive call.
                runScript();

                return;

            case 17:
                cooldownTimer = 4000;
                cursorY3 = -1;
                // A 4000 timer and a reset path cursor come before startLevel(false).
                startLevel(false);
                break;

            case 18:
                // Sets state 8 and opens the success menu in mode 3.
                currentStates[8] = 1;

                startMenu(eventItems, bufferB);
                setMode(3);

                break;

            case 19:
                // Stores the briefing title from string table 1 and chains on.
                briefingTitle = getStringAt(1, script[frameNow + 1]);

                runScript();
                break;

            case 24:  // text + tutor text
                // Same dialog continuation rule as cases 20 and 21. Arguments 2 and 3 are fetched
                // but not stored, argument 4 sets tutorLevel and argument 5 sets the delay.
                if ((prevMode != 20) && (prevMode != 21) && (prevMode != 24))
                    stage = (0);
                else
                    stage = (8);

                captionB = getStringAt(1, script[frameNow + 1]);
                getStringAt(1, script[frameNow + 2]);
                getStringAt(1, script[frameNow + 3]);

                doorLevel = (script[frameNow + 4]);

                dialogDelay = script[frameNow + 5];
                break;

            // A text that does not directly follow a text command (20, 21 or 24) starts at stage
            // 0. A chained text starts at stage 8.
            case 20: // text
            case 21: // text + options

                // in case of multiple texts in a row
                if ((prevMode != 20) && (prevMode != 21) && (prevMode != 24))
                    stage = (0);
                else
                    stage = (8);

                // messageTimer3 restarts for every new text. When aiOnly is set, the script's
                // delay is replaced by 1.
                pendingText = getStringAt(1, script[frameNow + 1]);
                messageTimer3 = 0;
                if (!aiOnly)
                    dialogDelay = script[frameNow + 2];
                else
                    dialogDelay = 1;
                dialogSpeed = script[frameNow + 3];

                // Only type 21 carries two choice values. Every other text sets choiceA to -1 to
                // mean no options.
                if (gameMode == 21) {
                    choiceA = script[frameNow + 4];
                    choiceB = script[frameNow + 5];
                } else
                    choiceA = (-1);

                break;

            case 22:
                // Stores the door's level, column and row with no slot chosen yet. It then sets
                // checkpointFlag and applies 128 damage.
                eventX = script[frameNow + 1];
                eventCol = script[frameNow + 2];
                eventRow = script[frameNow + 3];
                eventSlot = -1;

                checkpointFlag = true;
                player.setEnergy(128);

                // Clears flag bits 0x1c8 on the player and refreshes its sprite so the change
                // shows.
                player.flags &= ~0x1c8;
                player.render();
                break;

            case 23:
                fadeB = script[frameNow + 1];
                fadeA = script[frameNow + 2];
                doorCol = script[frameNow + 4];
                captionA = getStringAt(1, script[frameNow + 3]);

                runScript();
                break;

            case 25:
                attackTarget = null;
                targetSprite = null;
                // Drops both targets and marks everything dirty, since the camera jumps.
                dirtyFlags = ~(0);

                // set correct camera position
                cursorSlot = toPixelX(script[frameNow + 3], script[frameNow + 2]);
                tileCursorX = toPixelY(script[frameNow + 3], script[frameNow + 2]);

                // The camera is moved into units of 256 after an offset. refreshCellCache reads
                // these values, and shifting back aligns the camera to a multiple of 256. For
                // example, cameraX 40960 gives cameraX3 (40960 - 30720) >> 8 = 40, and cameraX
                // becomes 10240.
                cameraX3 = (cursorSlot - 30720) >> 8;
                cameraY3 = (tileCursorX - 32512) >> 8;
                refreshCellCache();
                cursorSlot = (cameraX3) << 8;
                tileCursorX = (cameraY3) << 8;

                // Only when both cell arguments are non-negative is the player moved, to the
                // cell's origin plus half its stored width and height.
                if ((script[frameNow + 4] >= 0) && (script[frameNow + 5] >= 0)) {
                    player.posX = (toPixelX(script[frameNow + 5], script[frameNow + 4])
                            + ((getCellFlagA(script[frameNow + 5], script[frameNow + 4]) / 2) << 8));
                    player.posY = (toPixelY(script[frameNow + 5], script[frameNow + 4])
                            + ((getCellFlagB(script[frameNow + 5], script[frameNow + 4]) / 2) << 8));
                }

                // Enters aiOnly mode with a fixed viewport. resetState later calls resetLevel2
                // because aiOnly is set.
                aiOnly = true;
                setViewport(87, 94, 68, 50, 1, 36, 500, 200);
                runScript();
                break;

            case 26:
                resetViewport();
                runScript();
                break;

            case 27:
                // Sets a countdown of whole seconds: argument 5 gives 5000 for both collected and
                // cooldownTimer.
                collected = cooldownTimer = (script[frameNow + 1] * 1000);
                continueIndex = -1;

                message2 = getStringAt(0, 112);
                break;

            case 28:
            case 29:
                // Opcodes 28 and 29 both fire the event named by argument 1 and chain on.
                handleKeyPress(script[frameNow + 1]);
                runScript();
                break;

            case 30:
                addScore(script[frameNow + 1]);
                runScript();
                break;

            case 32:
                {
                    Sprite sprite2;
                    // The unit is looked up in list 3 first, then in list 2. Only a list 3 unit
                    // gets stats[5] set, and its health zeroed when the new state is 5.
                    if ((sprite2 = findUnit(3, -1, script[frameNow + 1])) == null) {
                        sprite2 = findUnit(2, -1, script[frameNow + 1]);
                    } else {
                        sprite2.stats[5] = 2475;
                        if (script[frameNow + 2] == 5) {
                            sprite2.energy = 0;
                            sprite2.refreshVelocity();
                        }
                    }

                    // A value of -1 in arguments 2 or 3 leaves that state byte as it is.
                    // stateBytes[2] is always set to -1.
                    if (sprite2 != null) {
                        sprite2.attrs[2] = (-1);
                        if (script[frameNow + 2] != -1)
                            sprite2.attrs[0] = (byte) (script[frameNow + 2]);
                        if (script[frameNow + 3] != -1) {
                            sprite2.attrs[6] = (byte) (script[frameNow + 3]);
                            // State 8 or 9 in stateBytes[6] makes the unit follow the player.
                            if ((sprite2.attrs[6] == 9) || (sprite2.attrs[6] == 8)) {
                                sprite2.setTarget(player);
                            }
                        }
                    }

                    runScript();
                    break;
                }

            case 33:
                setPlayerPosition(script[frameNow + 3], script[frameNow + 2]);
                focusUnit = null;

                if (gameMode == 33) {
                    // Stores three values from arguments 4 to 6 after moving the focus like case
                    // 4.
                    bonusAmount2 = script[frameNow + 4];
                    cueB = script[frameNow + 5];
                    cueC = script[frameNow + 6];
                }
                break;

            case 34:
                cutCounter = 0;
                continueIndex = 0;
                bonusId = script[frameNow + 1];
                // Resets the counters, stores bonusId and shows message 114 from table 0.
                message2 = getStringAt(0, 114);
                break;

            case 35:
            case 36:
                // Opcodes 35 and 36 disable attacking and zero collected, keeping argument 1 in
                // bonusAmount2.
                canAttack = false;
                collected = 0;
                bonusAmount2 = script[frameNow + 1];
                break;

            case 37:
                focusUnit = findUnit(2, -1, script[frameNow + 1]);
                collected = script[frameNow + 2];
                bonusId = 0;
                break;

            case 38:
                // When canLand is false, message 2 goes to the player first. The flags below are
                // set only while the player's stats[0] is above 0.
                if (!canLand) {
                    player.interact(2, null);
                }

                if (player.stats[0] > 0) {
                    isLoaded = true;
                    lastKeyCode = script[frameNow + 1];
                    inMenu = true;
                }
                runScript();
                return;

            case 39:
                {
                    // mark the current level as completed
                    int slot = (currentLevel3) + (levelTheme) * 38;
                    // Marks slot currentLevel3 + levelTheme * 38 as completed. Clearing both bits
                    // before setting 0x02 leaves exactly the value 2. For example, slot 41 uses
                    // byte 10 with shift 2 and ends up with bits 0x08.
                    int byteIndex = (slot / (1 << 2));
                    bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
                    bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));

                    // Skips scripts that are null or shorter than byteH[0] until a usable one is
                    // found. The next level is then marked 1 (enabled) by its raw index, without
                    // the theme offset.
                    do {
                        currentLevel3++;
                    } while (foreground[currentLevel3] == null
                            || foreground[currentLevel3].length < byteH[0]);
                    frameIndex = 0;

                    // mark next level as enabled
                    bitFlags[currentLevel3 / (1 << 2)] &=
                            ~(0x03 << ((currentLevel3 % (1 << 2)) << 1));
                    bitFlags[currentLevel3 / (1 << 2)] |=
                            (0x01 << ((currentLevel3 % (1 << 2)) << 1));

                    // frameIndex is 0 and the level is reset before recursing, so the new script
                    // starts from its first command.
                    resetLevel();
                    runScript();
                    break;
                }
        }

        // Bit 0x20 is set after every command that reaches the end of the switch, so the display
        // picks up the new script state.
        dirtyFlags |= 0x20;
    }

    private static void resetGame() {
        // keyRight and its saved copy both start at 26, and difficulty at 0.
        keyRight = 26;
        keyRightSaved = 26;

        targetSprite = null;
        attackTarget = null;

        // When canLand is false, enemyActor becomes the player before the level starts.
        if (!canLand) {
            player = enemyActor;
        }

        difficulty = 0;
        startLevel(true);
        inMenu = false;

        // Script 37 is the one selected before restartLevel runs. All dirty bits are then set.
        currentLevel3 = 37;

        restartLevel();

        int previousFlags = dirtyFlags;
        dirtyFlags = ~(0);
    }

    private static void applyLevelData() {
        // Commits a level only once: pauseDepth leaves 0 here and only restartLevel2 or the queue
        // mode moves it again.
        if (pauseDepth == 0) {
            short[] commands = levelCommands[currentLevel3];

            // Finishing the tutor level also marks slot 1 of the current theme as completed.
            if ((currentLevel3 == doorLevel) && (doorLevel != 0)) {
                int slot = ((1) + (levelTheme) * 38);
                int byteIndex = (slot / (1 << 2));
                bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
                bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));
            }

            // mark current level as completed
            int slot = (currentLevel3) + (levelTheme) * 38;
            int byteIndex = (slot / (1 << 2));
            bitFlags[byteIndex] &= ~(0x03 << ((slot % (1 << 2)) << 1));
            bitFlags[byteIndex] |= (0x02 << ((slot % (1 << 2)) << 1));

            pauseDepth = 1;
            // byteIndex is 0 only for slots 0 to 3, so level 0 of theme 0 loads both key values
            // from headerBytes and their saved copies.
            if ((currentLevel3 == 0) && (byteIndex == 0)) {
                keyLeft = headerBytes[6];
                keyRight = headerBytes[5];

                keyLeftSaved = keyLeft;
                keyRightSaved = keyRight;
            }

            // Levels 38 and at least 39 each count completions modulo 5. On reaching 5 the count
            // clears currentStates[9] or [10] and wraps to 0.
            if (currentLevel3 >= 39) {
                // counts up to 5 only
                bonus1++;
                if (bonus1 >= 5) {
                    currentStates[10] = 0;
                }
                bonus1 %= 5;
            }

            if (currentLevel3 == 38) {
                bonus2++;
                if (bonus2 >= 5) {
                    currentStates[9] = 0;
                }
                bonus2 %= 5;
            }

            // currentLevel3 becomes -1 so runScript stops until the caller chooses a new script.
            currentLevel3 = (-1);
            briefingTitle = "";
            // Snapshot for restartLevel2. The live counters and flags are then copied into their
            // committed arrays.
            difficulty3 = animData2[difficulty];
            addScore(bonusAmount);
            gold += pauseTimer;
            System.arraycopy(currentStates, 0, eventFlags, 0, eventFlags.length);
            System.arraycopy(currentCounters, 0, initialCounters, 0, initialCounters.length);
            System.arraycopy(enemyKinds, 0, flagBytes, 0, flagBytes.length);

            // interpret the level commands
            int pos = (0);
            int step = 0;

            // Commands have variable length, set by step. An opcode not listed advances by the
            // step of the command before it.
            while (pos < commands.length) {
                switch (commands[pos]) {
                    case 0:
                        // Opcode 0 sets pauseDepth. Values other than 1 and 2 also go to
                        // applyStep(6, value).
                        if (commands[pos + 1] != 1 &&
                                commands[pos + 1] != 2)
                            applyStep(6, commands[pos + 1]);
                        pauseDepth = commands[pos + 1];
                        step = 2;
                        break;
                    case 2:
                        applyStep(commands[pos + 1], 1);
                        step = 2;
                        break;
                    case 3:
                        {
                            int i;
                            i = commands[pos + 1];
                            // Opcode 3 marks a slot as enabled, value 1. Opcode 4 clears both
                            // bits, value 0. Both use the raw slot index.
                            bitFlags[i / (1 << 2)] &= ~(0x03 << ((i % (1 << 2)) << 1));
                            bitFlags[i / (1 << 2)] |= (0x01 << ((i % (1 << 2)) << 1));
                            step = 2;
                        }
                        break;
                    case 4:
                        {
                            int i;
                            i = commands[pos + 1];
                            bitFlags[i / (1 << 2)] &= ~(0x03 << ((i % (1 << 2)) << 1));
                            step = 2;
                        }
                        break;
                    case 5:
                        // Opcode 5 sets a kept state (the live ones are already committed
                        // above) and spawns objects on the player's tile in spawnLayer.
                        eventFlags[commands[pos + 1]] = 1;
                        spawnTileObjects(cameraTileX, tileIndex(player.posX, player.posY));
                        step = 2;
                        break;

                    case 6:
                        bonusTimer = 0;
                        defaultAlpha = 0;
                        dirtyFlags |= 0x10;
                        step = 1;
                        break;
                    case 9:
                        // Opcode 9 uses seven shorts. Arguments 4 and 6 are skipped. Its first
                        // argument becomes keyRight with keyLeft 0, mirrored into the saved
                        // copies.
                        heroState = (byte) (commands[pos + 1]);
                        lastSlot = (byte) (commands[pos + 2]);
                        animPhase = commands[pos + 3];
                        animLimit = commands[pos + 5];

                        keyLeft = (0);
                        keyRight = (heroState);
                        keyLeftSaved = keyLeft;
                        keyRightSaved = keyRight;
                        step = 7;
                        break;

                    case 10:
                        keyLeft = (0);
                        keyRight = (byte) (commands[pos + 1]);
                        step = 2;
                        break;
                    default:
                        break;
                }
                pos += step;
            }

            // The timer is armed and all script state is cleared once the command list has been
            // applied.
            cooldownTimer = 5000;
            resetState();
        }
    }

    static void restartLevel2() {
        // With a path active and a non-default event set, the event menu opens and nothing is
        // reset.
        if (blockInput && menuLayout != bufferA) {
            startMenu(npcItems, bufferB);
            setMode(3);
            return;
        }
        // The camera returns to the player's center minus the same offsets that case 25 uses.
        setCamera(player.getCenterX() - 30720, player.getCenterY() - 32512);
        focusSprite = player;
        cameraState = 0;
        // Undoes changes since the last commit by restoring the snapshot and zeroing the live
        // states. Entries 3 to 7 also zero enemyKinds 0 to 4.
        animData2[difficulty] = difficulty3;
        for (int i = 0; i < currentStates.length; i++) {
            currentStates[i] = 0;
            if (i >= 3 && i <= 7) {
                enemyKinds[i - 3] = 0;
            }
        }
        // Only an open level (pauseDepth 0) is closed with -1 and cleared. A committed level keeps
        // its state.
        if (pauseDepth == 0) {
            pauseDepth = -1;
            cooldownTimer = 5000;
            pendingText = "";
            captionA = "";
            briefingTitle = "";
            messageTimer3 = 0;
            resetState();
        }
    }

    private static void resetState() {
        // Walks all four sprite lists. It clears the 0x800 marker together with groupId, and
        // releases sprites whose stateBytes[13] is 4 or that carry flag 0x4000000.
        for (int listIndex = 0; listIndex < 4; listIndex++) {
            Sprite sprite = spriteLists[listIndex];
            while (sprite != null) {
                if ((sprite.flags & 0x800) != 0) {
                    sprite.flags &= ~0x800;
                    sprite.lastCell = (-1);
                }
                if ((sprite.attrs[13] != 4) && ((sprite.flags & 0x4000000) == 0)) {
                    sprite = sprite.next;
                } else {
                    // next is read before releaseSprite so the walk continues even after the
                    // sprite is taken out of its list.
                    Sprite nextSprite = sprite.next;
                    freeActor(listIndex, sprite);
                    sprite = nextSprite;
                }
            }
        }
        // Returns every script field to idle: no path, no focus, no bonus, gameMode -1, stage 0.
        blockInput = false;
        bonusId = -1;

        focusUnit = null;
        continueIndex = (-1);
        bonusTimer = 0;
        followSprite = null;

        captionA = "";
        message = null;
        bonusAmount = 0;

        canAttack = true;
        pauseTimer = 0;
        gameMode = -1;

        isTransition = false;
        checkpointFlag = false;

        stage = (0);

        dialogStyle = 0;

        bonus = 0;

        if (!blockInput) {
            hudTimer = 6;
            hudState = 3;
            historyPos = byteC[defaultAlpha];
        }
        // Leaving aiOnly mode goes through resetLevel2.
        if (aiOnly) {
            resetViewport();
        }

        // All dirty bits are set so everything is redrawn after the reset.
        dirtyFlags = ~(0);
    }

    private static void setPlayerPosition(int x, int y) {
        hudLeft = cursorX2;
        hudTop = cursorY2;
        prevW = cursorW;
        prevH = cursorH;
        moved2 = 0;

        // frameTable rows hold four shorts per frame: x, y, then width in the low byte and height
        // in the high byte, then the sprite frame in the low byte of the fourth.
        cursorX2 = (toPixelX(x, y));
        cursorY2 = (toPixelY(x, y));
        cursorW = (frameTable[animMap[x] & 0x1F][(y << 2) + 2] & 0xFF);
        cursorH = ((frameTable[animMap[x] & 0x1F][(y << 2) + 2] >> 8) & 0xFF);

        // After the 0xFF mask the value is 0 to 255. 0xFF is kept as it is, and other values are
        // multiplied by 4. For example, 3 becomes 12.
        spriteFrame = ((frameTable[animMap[x] & 0x1F][(y << 2) + 3] & 0xFF));
        if (spriteFrame != -1 && spriteFrame != 0xFF)
            spriteFrame <<= 2;
    }

    private static void updatePathSegment() {
        hudLeft = cursorX2;
        hudTop = cursorY2;
        prevW = cursorW;
        prevH = cursorH;
        moved2 = 0;

        // Path segments always use a fixed 176 by 176 cursor.
        cursorW = 176;
        cursorH = 176;

        byte x, yl;
        // Each path point is two bytes at cursorX3, with the x byte second. Actor.unpackX and
        // Actor.unpackY turn them into coordinates, which are then moved by 44 << 9 (22528).
        x = (animData[currentLevel2][cursorX3 + 1]);
        yl = (animData[currentLevel2][cursorX3 + 0]);

        cursorX2 = ((EntityLogic.getRegionX(x, yl) - (44 << 9)));
        cursorY2 = ((EntityLogic.getRegionY(x, yl) - (44 << 9)));

        spriteFrame = -1;

        // direction towards the next path point
        if (cursorX3 + 2 < animData[currentLevel2].length) {
            int dxs, dys;
            x = (animData[currentLevel2][cursorX3 + 2 + 1]);
            yl = (animData[currentLevel2][cursorX3 + 2 + 0]);

            dxs = ((EntityLogic.getRegionX(x, yl) - (44 << 9) - (cursorX2)) >
                    0 ? 1 : (EntityLogic.getRegionX(x, yl) - (44 << 9) - (cursorX2)) == 0 ? 0 : -1);
            dys = ((EntityLogic.getRegionY(x, yl) - (44 << 9) - (cursorY2)) >
                    0 ? 1 : (EntityLogic.getRegionY(x, yl) - (44 << 9) - (cursorY2)) == 0 ? 0 : -1);

            if (dxs == 1) {
                spriteFrame = (0);
            } else if (dxs == -1) {
                spriteFrame = ((4 << 1));
            } else if (dys == -1) {
                spriteFrame = ((4));
            } else if (dys == 1) {
                spriteFrame = (((4) | (4 << 1)));
            }
        }
    }

    static int toPixelX(int spr, int frame) {
        // Cell coordinates from frameTable plus the tile offset, both multiplied by 256. For
        // example, entry 10 with offset 2 gives 3072.
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2)]) << 8)
                + ((tileOffsetX[spr]) << 8);
    }

    static int toPixelY(int spr, int frame) {
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2) + 1]) << 8)
                + ((tileOffsetY[spr]) << 8);
    }

    static int getCellFlagA(int spr, int frame) {
        // Width byte of the cell's third entry. getCellFlagB returns the height byte.
        return (frameTable[animMap[spr] & 0x1F][(frame << 2) + 2] & 0xFF);
    }

    static int getCellFlagB(int spr, int frame) {
        return ((frameTable[animMap[spr] & 0x1F][(frame << 2) + 2] >> 8) & 0xFF);
    }

    private static void centerOnTarget() {
        if (focusUnit != null) {
            // The unit's center minus half its scaled size gives its top-left corner. cursorW and
            // cursorH are the size divided by 256.
            cursorX2 = focusUnit.getCenterX();
            cursorY2 = focusUnit.getCenterY();
            cursorW = focusUnit.dims[0] >> 8;
            cursorH = focusUnit.dims[1] >> 8;

            cursorX2 -= (focusUnit.dims[0] / 2);
            cursorY2 -= (focusUnit.dims[1] / 2);
        }
    }

    private static void clearSprites(Sprite subject, boolean coll, boolean withPlayerType) {
        // Clears lists 2 and 3, or only list 3 when withPlayerType is true.
        int listIdx = 2;
        if (withPlayerType) {
            listIdx = 3;
        }
        for (; listIdx <= 3; listIdx++) {
            Sprite other = spriteLists[listIdx];
            while (other != null) {
                Sprite nextSprite = other.next;
                // Skips the subject itself, non-overlapping sprites when coll is set, the player
                // found in list 2, and sprites in state 10.
                if ((subject == other) || ((coll == true) && (!subject.overlaps(other)))
                        || (((listIdx == 2) && (other == player)))) {
                    other = nextSprite;
                    continue;
                }
                if (other.attrs[0] == 10) {
                    other = nextSprite;
                    continue;
                }
                // Before the player is released it gets message 2, with sound event 255 first when
                // failedSound is 1.
                if (other == player) {
                    if (failedSound == 1) {
                        stopPlayer(255);
                    }
                    player.interact(2, null);
                }
                // nextSprite was saved before the release, so the loop keeps walking the list.
                freeActor(listIdx, other);
                other = nextSprite;
            }
        }
    }


    // ---- members from GameEngine.20.java ----
/*
 * Runs the actor side of a game canvas: a fixed pool of 48 Actor objects is handed out into five
 * doubly linked lists, and each update culls, counts and spawns those actors. allocActor and
 * freeActor move actors between the pool stack and the lists and must be given the same list
 * index; freeActor also clears any global reference, such as markedTarget or cameraTarget, that
 * points at the freed actor. updateActors and updateSpawning count their timers down by 125 per
 * call, so culling and spawning run every few calls rather than on every one. Spawning picks a
 * zone from the player's heading, a free spawn point from that zone's table, and a type and rank
 * from weighted tables in setupEnemy. Viewport and positions are kept shifted left by 8, and
 * findTarget and drawRadarMarkers combine those shifted values with cameraX and cameraY.
 */
    /**
     * Does nothing outside gameMode 0. On a match the later followers shift down one slot and the
     * old last slot is nulled, so slots 0 to followerCount-1 stay filled in join order.
     */
    public static void removeFollower(Sprite actor) {
        if (difficulty != 0) {
            return;
        }
        for (int i = 0; i < lives; i++) {
            if (actor == queue[i]) {
                for (int k = i + 1; k < lives; k++) {
                    queue[k - 1] = queue[k];
                }
                lives--;
                queue[lives] = null;
            }
        }
    }

    /**
     * Returns each follower to the pool through list 2, the list addFollower allocated it from.
     */
    private static void clearFollowers() {
        for (int i = 0; i < lives; ++i) {
            if (queue[i] != null) {
                freeActor(2, queue[i]);
                queue[i] = null;
                i--;
            }
        }
        lives = 0;
    }

    /**
     * Snapshots stats[0] of the first three follower slots into followerTypes, using 0 for an
     * empty slot; outside gameMode 0 or while inventoryLocked the stored types are left as they
     * were.
     */
    private static void storeFollowerTypes() {
        if (difficulty != 0)
            return;
        if (blockInput)
            return;
        for (int i = 0; i < 3; ++i) {
            if (queue[i] != null)
                bits[i] = (byte) queue[i].stats[0];
            else
                bits[i] = 0;
        }
    }

    private static void addFollower(int type) {
        Sprite actor = allocActor(2);
        // followers are placed in a two-column grid beside the player
        actor.spawn((byte) 8, (player.posX >> 8) + lives / 2 * 5, (player.posY >> 8) + lives % 2 * 5, sprites[6], 3, (byte) 1, 2, 1792, 32767, 35, -1);
        actor.setMode(randomRange(1, sprites[6].paletteCount >> 1));
        actor.setHeading(0);
        actor.stats[0] = (short) type;
        actor.attrs[3] = 3;
        actor.changeState((byte) 3, player);
        // The 0x800000 bit keeps followers out of the cull in updateActors and out of the player's
        // target search in findTarget.
        actor.flags |= 0x800000;
        queue[lives] = actor;
        lives++;
    }

    /**
     * Stores the viewport both in pixels and shifted left by 8 so it can be added straight to the
     * shifted camera coordinates, and clears the scroll steps and marker selection.
     */
    private static void setViewport(int x, int y, int width, int height, int mode, int style, int offsetX, int offsetY) {
        scrollX2 = x;
        scrollY2 = y;
        viewWidth = width;
        viewHeight = height;
        cullLeft = x << 8;
        cullTop = y << 8;
        cullWidth = width << 8;
        cullHeight = height << 8;
        defaultGear = currentGear = (byte) mode;
        fadeSpeed = (byte) style;
        minDamage = (short) offsetX;
        maxDamage = (short) offsetY;
        gameOver3 = false;
        bounceOffset = 0;
        animTimer = 0;
        System.gc();
        if (aiOnly) {
            if (screenGraphics != null) {
                // The clip runs from max(0, screenTop) down to min(272, screenTop + screenHeight)
                // and is min(240, screenWidth) wide; for example screenTop 10 and screenHeight 300
                // give top 10 and bottom 272.
                int top = 0 > SpriteSheet.lastY ? 0 : SpriteSheet.lastY;
                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int bottom = 272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272;
                screenGraphics.setClip(0, top, right, bottom - top);
                screenGraphics.setColor(0);
                // Map view fills the whole 240 by 298 area black, although only the clip region is
                // actually painted.
                screenGraphics.fillRect(0, 0, 240, 298);
            }
        } else {
            System.gc();
            // Any Graphics held in savedGraphics becomes the drawing context again, and the saved
            // slot is cleared.
            if (cachedGraphics != null) {
                screenGraphics = cachedGraphics;
                cachedGraphics = null;
            }
            if (screenGraphics != null) {
                // The normal view keeps at least the top 18 rows outside the clip.
                int top = 18 > SpriteSheet.lastY ? 18 : SpriteSheet.lastY;
                int right = 240 > 0 + SpriteSheet.tempX ? 0 + SpriteSheet.tempX : 240;
                int bottom = 272 > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY + SpriteSheet.tempY : 272;
                screenGraphics.setClip(0, top, right, bottom - top);
            }
            flashTimer = 10;
        }
        lastCellX = -1;
        lastCellY = -1;
    }

    /**
     * Leaves map view, collapses the viewport to zero size and recentres the camera on the player.
     */
    private static void resetViewport() {
        aiOnly = false;
        setViewport(0, 0, 0, 0, 0, 0, 0, 0);
        // 30720 and 32512 are 120 and 127 shifted left by 8, so the player ends up 120 pixels
        // right of and 127 pixels below the camera origin.
        setCamera(player.posX - 30720, player.posY - 32512);
        clearSprites(player, true, false);
        actionActive = true;
        // Assigning 2 replaces every other flag bit the player had, not just one.
        player.flags = 2;
        player.render();
    }

    /**
     * Walks lists 2 and 3 for non-player actors with the 0x800 bit and, when enabled, draws an
     * edge marker toward each one that lies outside the view.
     */
    private static void drawRadarMarkers(boolean enabled, int color) {
        int shown = 0;
        for (int list = 2; list <= 3; list++) {
            for (Sprite actor = spriteLists[list]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) == 2048 && actor != player) {
                    int centerX = actor.getCenterX();
                    int centerY = actor.getCenterY();
                    int viewCenterX = cursorSlot + cullLeft + cullWidth / 2;
                    int viewCenterY = tileCursorX + cullTop + cullHeight / 2;
                    // dx and dy are the actor's pixel offset from the viewport centre, brought out
                    // of shifted form by >> 8.
                    int dx = centerX - viewCenterX >> 8;
                    int dy = centerY - viewCenterY >> 8;
                    // Example: viewWidth 100 and viewHeight 60 give a threshold of 50*30 = 1500,
                    // so an actor at dx 40, dy 0 (1600) gets a marker and one at dx 30, dy 20
                    // (1300) does not; 122880 and 130048 are 480 and 508 pixels shifted left by 8.
                    int halfWidth = viewWidth / 2;
                    int halfHeight = viewHeight / 2;
                    // only actors outside the view ellipse but still on the visible map area
                    if (enabled && dx * dx + dy * dy > halfWidth * halfHeight && centerX > cursorSlot && centerX < cursorSlot + 122880 && centerY > tileCursorX
                            && centerY < tileCursorX + 130048) {
                        int markerColor = color;
                        // Markers also need showMarkers and the 0x1000 bit clear.
                        if (hitFound && (actor.flags & 0x1800) == 2048) {
                            drawArrow(dx, dy, 0 + scrollX2 / 2 + halfWidth, scrollY2 / 2 + halfHeight + 12, markerColor, halfWidth, halfHeight, 15, -1, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the alert counts and threatPresent from scratch, culls distant or out-of-zone
     * actors when cullTimer has run out, then updates squads in a second pass.
     */
    private static void updateActors() {
        dirty = false;
        // Taking 125 here and refilling to 300 at the end makes culling run on every third call:
        // 300, 175, 50, then -75 triggers it.
        spawnCooldown -= 125;
        lossCounts[0] = 0;
        lossCounts[1] = 0;
        dialogC = null;
        for (int i = 0; i < 5; i++) {
            Sprite following;
            for (Sprite actor = spriteLists[i]; actor != null; actor = following) {
                // next is read before the actor can be freed, because freeActor relinks and resets
                // it.
                following = actor.next;
                if (actor.attrs[10] != -1)
                    actor.tick();
                // Only 0x20-flagged actors whose props[0] is neither 5 nor 3 are counted, and
                // nothing is counted while suspendAlerts or alertsDisabled holds, which also keeps
                // threatPresent false.
                if ((actor.flags & 0x20) != 0 && actor.attrs[0] != 5 && actor.attrs[0] != 3 && !gameOver2 && !bossFlag) {
                    lossCounts[actor.attrs[0] == 8 ? 0 : 1]++;
                    if (isSpriteVisible(actor))
                        dirty = true;
                }
                // Culling skips actors with props[0] 0, with the 0x800 or 0x800000 bit, with
                // props[6] 3 or 4, and those whose stats[1] is positive while stats[0] is not.
                if (spawnCooldown <= 0 && actor.attrs[0] != 0 && (actor.stats[1] <= 0 || actor.stats[0] > 0) && (actor.flags & 0x800) == 0
                        && actor.attrs[6] != 3 && actor.attrs[6] != 4 && (actor.flags & 0x800000) == 0) {
                    if (actor.cellKey == -1) {
                        int distSq;
                        if (aiOnly) {
                            // In map view distance is measured from the point 240, 254 pixels past
                            // the camera origin (61440 and 65024 shifted right by 8) rather than
                            // from the player; either way a squared pixel distance is compared
                            // with cullDistances for the actor's list.
                            int dx = actor.posX - (cursorSlot + 61440) >> 8;
                            int dy = actor.posY - (tileCursorX + 65024) >> 8;
                            distSq = dx * dx + dy * dy;
                        } else {
                            distSq = player.distanceSquaredTo(actor);
                        }
                        if (distSq > colorTable[i])
                            freeActor(i, actor);
                    } else {
                        // actors bound to a zone are removed once that zone is no longer active
                        int zoneId = actor.cellKey >> 16;
                        // The zone id is the top 16 bits of groupId and must match one of the four
                        // activeZones entries for the actor to stay.
                        boolean zoneActive = false;
                        for (int l = 0; !zoneActive && l < 4; l++)
                            if (currentCellIds[l] == zoneId)
                                zoneActive = true;
                        if (!zoneActive)
                            freeActor(i, actor);
                    }
                }
            }
        }
        // Squads are updated in a separate pass after culling, so updateSquad is only reached
        // through actors that survived it.
        for (int listIdx = 0; listIdx < 5; listIdx++) {
            Sprite following;
            for (Sprite actor = spriteLists[listIdx]; actor != null; actor = following) {
                following = actor.next;
                if (actor.attrs[9] != 0) {
                    moveSlot(actor.attrs[10], actor.attrs[9]);
                }
            }
        }
        if (spawnCooldown <= 0) {
            spawnCooldown = 300;
        }
    }

    /**
     * Fills all 48 pool slots with new actors and zeroes the list counts; the actorLists heads are
     * not changed here.
     */
    private static void initActorPool() {
        for (int i = 0; i < 48; i++)
            enemyPool[i] = new Sprite();
        for (int j = 0; j < 5; j++)
            listCounts[j] = 0;
        poolSize = 48;
        System.gc();
    }

    /**
     * With includePlayer false the player is passed over by freeActor, but every list head is still set to
     * null afterwards.
     */
    private static void clearActors(boolean includePlayer) {
        for (int i = 0; i < 5; i++) {
            Sprite nextActor;
            for (Sprite actor = spriteLists[i]; actor != null; actor = nextActor) {
                nextActor = actor.next;
                if (!includePlayer && actor == player) {
                    continue;
                }
                freeActor(i, actor);
            }
            spriteLists[i] = null;
        }
    }

    /**
     * Pops the top pooled actor and pushes it onto the head of list i; returns null once all 48
     * are in use. The actor must later be freed with the same list index.
     */
    static Sprite allocActor(int i) {
        if (poolSize <= 0)
            return null;
        poolSize--;
        listCounts[i]++;
        Sprite actor = enemyPool[poolSize];
        enemyPool[poolSize] = null;
        actor.next = spriteLists[i];
        spriteLists[i] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
        return actor;
    }

    /**
     * Unlinks the actor from list 2 and pushes it onto the head of list 0, moving one from
     * listCounts[2] to listCounts[0].
     */
    static void moveToIdleList(int list, Sprite actor, int targetList) {
        if (actor == spriteLists[2]) {
            spriteLists[2] = actor.next;
            if (spriteLists[2] != null)
                spriteLists[2].prev = null;
        } else {
            if (actor.prev != null)
                actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        listCounts[2]--;
        listCounts[0]++;

        actor.next = spriteLists[0];
        // prev is cleared because the actor becomes the new head.
        actor.prev = null;
        spriteLists[0] = actor;

        if (actor.next != null)
            actor.next.prev = actor;
    }

    /**
     * Clearing every global that points at the actor keeps them off a reset pool object that
     * allocActor may hand out again; the camera falls back to the player rather than to null.
     */
    static void freeActor(int j, Sprite actor) {
        if (actor == targetSprite)
            targetSprite = null;
        if (actor == attackTarget)
            attackTarget = null;
        if (actor == dialogC)
            dialogC = null;
        if (actor == focusUnit)
            focusUnit = null;
        if (actor == focusSprite)
            focusSprite = player;
        if (actor == spriteLists[j]) {
            spriteLists[j] = actor.next;
            if (spriteLists[j] != null)
                spriteLists[j].prev = null;
        } else {
            if (actor.prev != null)
                actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        // reset runs after unlinking, and the actor goes back on top of the pool stack, so the
        // next allocActor returns it first.
        actor.reset();
        listCounts[j]--;
        enemyPool[poolSize] = actor;
        poolSize++;
    }

    /**
     * Scans list 3 for living actors without the 4 bit and returns the one whose squared distance
     * from the player minus its squared half-width (bounds[2] halved, then >> 8) is smallest and
     * below 16038, or null if none qualify.
     */
    private static Sprite findNearestTarget(int x, int y) {
        Sprite actor = spriteLists[3];
        Sprite nearest = null;
        int bestDist = 16038;
        for (; actor != null; actor = actor.next) {
            if ((actor.flags & 4) == 0 && actor.stats[0] > 0) {
                int distSq = actor.distanceSquaredTo(player);
                int radius = actor.dims[2] / 2 >> 8;
                int edgeDist;
                if ((edgeDist = distSq - radius * radius) < bestDist) {
                    bestDist = edgeDist;
                    nearest = actor;
                }
            }
        }
        return nearest;
    }

    /**
     * Tests whether other lies in the half-plane that sector i faces from actor, with j and k the
     * x and y differences and y growing downward. For example j 10, k 5 passes sectors 0 and 1 (5
     * < 20) but fails sector 4. Values outside 0 to 15 always return false.
     */
    private static boolean isInDirection(Sprite actor, Sprite other, int i) {
        int j = other.posX - actor.posX;
        int k = other.posY - actor.posY;
        // direction is one of 16 sectors, 0 pointing right and 4 pointing up
        switch (i) {
            case 0:
                if (j > 0) return true;
                break;
            case 1:
                if (k < j << 1) return true;
                break;
            case 2:
                if (k < j) return true;
                break;
            case 3:
                if (k << 1 < j) return true;
                break;
            case 4:
                if (k < 0) return true;
                break;
            case 5:
                if (k << 1 < -j) return true;
                break;
            case 6:
                if (k < -j) return true;
                break;
            case 7:
                if (k < -2 * j) return true;
                break;
            case 8:
                if (j < 0) return true;
                break;
            case 9:
                if (k > j << 1) return true;
                break;
            case 10:
                if (k > j) return true;
                break;
            case 11:
                if (k << 1 > j) return true;
                break;
            case 12:
                if (k > 0) return true;
                break;
            case 13:
                if (k << 1 > -j) return true;
                break;
            case 14:
                if (k > -j) return true;
                break;
            case 15:
                if (k > 2 * -j) return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scans list 2, then list 3, for a living target inside the shooter's facing sector whose
     * squared distance from the player is below range. A candidate's class sets a priority, and
     * once the priority has risen, lower classes are rejected. markedTarget can replace the result
     * when it is nearer.
     */
    static Sprite findTarget(Sprite shooter, int mode, int range) {
        Sprite best = null;
        int bestDistance = range;
        int priority = 0;
        byte heading = shooter.attrs[1];
        int direction;
        if (shooter.attrs[0] == 3) {
            // With bits 0x4020 set in keyState, the player's props[5] is set to 6 before
            // targeting.
            if ((heldKeys & 0x4020) != 0) {
                player.attrs[5] = 6;
            }
            // A props[0] 3 shooter uses its own heading mod 16; any other shooter takes the
            // player's heading times four, which lands on sectors 0, 4, 8 and 12.
            direction = heading % 16;
        } else {
            direction = player.getFacing() << 2;
        }
        for (int list = 2; list != 4; list++) {
            for (Sprite candidate = spriteLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.stats[0] > 0 && candidate.attrs[0] != 10 && (candidate.flags & 0x40000000) == 0) {
                    int flags = candidate.flags;
                    // The player never targets props[6] 2, 3 or 4 or 0x800000-flagged actors; on
                    // difficulty 0 a 0x20-flagged candidate is skipped once the best so far lacks
                    // that bit.
                    if ((shooter != player || candidate.attrs[6] != 3 && candidate.attrs[6] != 4 && candidate.attrs[6] != 2 && (candidate.flags & 0x800000) == 0)
                            && (defaultAlpha != 0 || (flags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
                        // each block rejects candidates that rank below the current priority
                        eligible: {
                            checkSpecial: {
                                checkPatrol: {
                                    checkAlerted: {
                                        // The switch enters the chain at the block for the current
                                        // priority: 0 accepts anything except 0x20 candidates in
                                        // gameMode 1, 1 starts at the props[6] > 7 test, 2 at the
                                        // 0x20 test, 3 at the 0x800 test and 4 at the final
                                        // 0x20000 test. A failed test falls through to the next
                                        // one, and the last rejects with continue.
                                        switch (priority) {
                                            case 0:
                                                if (difficulty == 1 && (flags & 0x20) != 0) {
                                                    break;
                                                }
                                                break eligible;
                                            case 1:
                                                break;
                                            case 2:
                                                break checkAlerted;
                                            case 3:
                                                break checkPatrol;
                                            case 4:
                                                break checkSpecial;
                                            default:
                                                continue;
                                        }
                                        if (candidate.attrs[6] > 7 && (difficulty != 1 || (flags & 0x20) == 0)
                                                && (gameMode != 2 || focusUnit == null || focusUnit.stats[0] == focusUnit.stats[1])) {
                                            break eligible;
                                        }
                                    }
                                    if ((flags & 0x20) != 0 && (flags & 0x800) == 0 && difficulty == 0) {
                                        break eligible;
                                    }
                                }
                                if ((flags & 0x800) != 0 && (flags & 0x1000) == 0 && gameMode == 1) {
                                    break eligible;
                                }
                            }
                            if ((flags & 0x20000) == 0 || priority != 4) {
                                continue;
                            }
                        }
                        int distance;
                        // A candidate must be in the facing sector with a positive squared
                        // distance below range, and must beat the best distance unless the best is
                        // 0x20-flagged on difficulty 0 or the candidate has props[6] > 7 while
                        // priority is still 0.
                        if (isInDirection(shooter, candidate, direction) && (distance = candidate.distanceSquaredTo(player)) > 0 && distance < range && (distance < bestDistance
                                || best != null && (best.flags & 0x20) != 0 && defaultAlpha == 0 || candidate.attrs[6] > 7 && priority < 1)) {
                            // Priority ranks are 1 for props[6] > 7, 2 for 0x20 on nonzero
                            // difficulty and 3 for 0x800; a candidate is skipped when the priority
                            // already exceeds its rank or it is farther than the best, and other
                            // candidates leave the priority unchanged.
                            if (defaultAlpha != 0 && (flags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((flags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.attrs[6] > 7) {
                                if (priority > 1 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
            // Any hit in list 2 ends the search before list 3 is scanned.
            if (best != null) {
                return best;
            }
        }
        // markedTarget wins when alive, in the sector and nearer the player than the chosen
        // target, even outside range.
        if (targetSprite != null && targetSprite.stats[0] > 0 && isInDirection(shooter, targetSprite, direction) && (best == null || best.distanceSquaredTo(player) > targetSprite.distanceSquaredTo(player))) {
            return targetSprite;
        }
        return best;
    }

    /**
     * Each call takes 125 from three timers. spawnTimer triggers one spawnEnemy attempt and
     * refills to 100 plus randomRange(0, 100), so the next attempt comes one or two calls later.
     */
    private static void updateSpawning() {
        if ((buildTimer -= 125) <= 0) {
            int tries = 0;
            spawnEnemy();
            buildTimer = 100 + randomRange(0, 100);
        }
        if ((attackTimer -= 125) <= 0) {
            int spawned;
            // Up to three ambient spawns are tried per expiry; the timer is refilled only when
            // fewer than three succeed, so after three successes another batch is tried on the
            // next call.
            for (spawned = 0; spawned < 3 && spawnAiUnit(); spawned++) {}
            if (spawned < 3) {
                attackTimer = 100 + randomRange(0, 100);
            }
        }
        // The timer swings from s*1000 down past -s*1000, where s is
        // escalationSeconds[difficulty], and is then reset; with s 20 a swing takes about 320
        // calls, roughly half of them positive, which is when spawnEnemy allows escalation-based
        // alerted spawns.
        if ((incomeTimer -= 125) < -byteD[defaultAlpha] * 1000) {
            incomeTimer = byteD[defaultAlpha] * 1000;
        }
    }

    /**
     * The player's heading is rounded down to a multiple of 4; for picks 0 and 1, heading 0 gives
     * zones 1 and 3, 4 gives 0 and 1, 8 gives 0 and 2, and 12 gives 2 and 3.
     */
    private static int pickSpawnZone() {
        int pick = randomRange(0, 2);
        switch (player.attrs[1] >> 2 << 2) {
            case 0:
                return (pick << 1) + 1;
            case 4:
                return pick;
            case 8:
                return pick << 1;
            case 12:
                return pick + 2;
            default:
                return pick;
        }
    }

    /**
     * Only acts while list 2 holds fewer than maxEnemies actors. Each spawn point spans five
     * entries of spawnPoints[table], so the entry count over five is the number of points, and
     * point positions are offset by the active zone's origin shifted left by 8.
     */
    private static boolean spawnEnemy() {
        int missing;
        if ((missing = hudTimer - listCounts[2]) > 0) {
            int tries = 0;
            int zone = pickSpawnZone();
            int table = cellIds[zone];
            if (layerNine[table] == null) {
                table = cameraTileX;
                if (layerNine[table] == null) {
                    return false;
                }
            }
            int originX = tileOffsetX[currentCellIds[zone]] << 8;
            int originY = tileOffsetY[currentCellIds[zone]] << 8;
            int pointCount;
            if ((pointCount = layerNine[table].length / 5) == 0) {
                return false;
            }
            int point = randomRange(0, pointCount);
            int px;
            int py;
            int distance;
            // search the spawn points for a free one within range
            do {
                // The search starts just after a random point and wraps, testing at most
                // pointCount points; a point is rejected when the probe 12 pixels left and 24 up
                // or the one 12 pixels right is blocked, or its squared distance is negative or
                // above 22 times cullDistances[2].
                point++;
                point %= pointCount;
                px = EntityLogic.getTileX(table, point) + originX;
                py = EntityLogic.getTileY(table, point) + originY;
                if (aiOnly) {
                    int dx = (px >> 8) - (cursorSlot + 61440 >> 8);
                    int dy = (py >> 8) - (tileCursorX + 65024 >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceSquared(px, py);
                }
            } while (tries++ < pointCount && (isInCameraView(px - 3072, py - 6144) || isInCameraView(px + 3072, py) || distance < 0 || distance > colorTable[2] * 22));
            if (tries > pointCount) {
                return false;
            }
            int spawnX = EntityLogic.getTileX(table, point) + originX;
            int spawnY = EntityLogic.getTileY(table, point) + originY;
            // Example: listCounts[2] 8 and alertCounts[0] 2 give 2*100/8 = 25, so with
            // escalationTimer positive and alertPercentLimit 30 the enemy spawns alerted; zone 31
            // instead allows it while fewer than three are counted.
            boolean alerted = activeIndex > 5 && listCounts[2] != 0
                    && (incomeTimer > 0 && lossCounts[0] * 100 / listCounts[2] <= historyPos || currentCellIds[zone] == 31 && lossCounts[0] < 3);
            // The jitter of randomRange(-768, 1024) moves the spawn by about 3 pixels left to 4
            // pixels right, and likewise vertically.
            int x = spawnX + randomRange(-768, 1024);
            int y = spawnY + randomRange(-768, 1024);
            Sprite actor;
            setupEnemy(actor = allocActor(2), x, y, alerted, -1);
            actor.setTargetCell(table, point);
            actor.setHeading(randomRange(0, 4) << 2);
            actor.prepareCollision();
            // An actor that is neither placeable nor colliding with list 3 stays in list 2; any
            // other goes straight back to the pool.
            if (!actor.collideWithMap(false) && !actor.collideWithSprites(spriteLists[3], true, false)) {
                return true;
            }
            freeActor(2, actor);
            return false;
        }
        return false;
    }

    /**
     * Chooses type, sprite sheet, health and the props[3] and props[8] values: alerted spawns get
     * type 2 and the 0x20 bit, about 30% of the rest become half-health sheet 7 variants, and
     * plain spawns draw a weighted rank.
     */
    static void setupEnemy(Sprite actor, int x, int y, boolean alerted, int unusedFlag) {
        int variant = 0;
        int sheet = 6;
        int type = randomRange(0, 100) < 50 ? 11 : 10;
        if (alerted) {
            type = 2;
        } else if (randomRange(0, 100) < 30) {
            type = randomRange(0, 2);
            sheet = 7;
            variant = 1;
        }
        // Sheet 7 variants get half health; for example baseHealth 90 gives 45.
        int health = animDelays[type] / (variant != 0 ? 2 : 1);
        actor.spawn((byte) 8, x >> 8, y >> 8, sprites[sheet], type, (byte) 1, 2, health, 85, 35, -1);
        if (!alerted) {
            actor.setMode(randomRange(1, sprites[6].paletteCount >> 1));
        }
        // difficulty below 3 gives props[3] 1, difficulty 3 gives 2, higher gives 3, and props[8]
        // is always one less.
        if (alerted) {
            actor.flags |= 0x20;
            if (defaultAlpha < 3) {
                actor.attrs[3] = 1;
            } else if (defaultAlpha == 3) {
                actor.attrs[3] = 2;
            } else {
                actor.attrs[3] = 3;
            }
            actor.attrs[8] = (byte) (actor.attrs[3] - 1);
            return;
        }
        if (variant != 0) {
            actor.attrs[3] = 0;
            if (randomRange(0, 100) < 25) {
                actor.attrs[8] = (byte) randomRange(6, 8);
            }
            actor.flags |= 0x80000000;
            return;
        }
        int roll = randomRange(0, 100);
        byte rank = 0;
        // specialSpawnCounter grows on every plain spawn that reaches here; the 20th or later
        // qualifies in gameMode 0 when slot 1 is equipped with an item selected, or unlocked, and
        // the counter then resets to 0.
        if (++moveCount >= 20 && (currentLevel3 >= 0 && currentStates[1] == 1 || eventFlags[1] == 1) && difficulty == 0) {
            rank = 3;
            actor.flags |= 0x20000;
            moveCount = 0;
            actor.stats[6] = (short) randomRange(300, 500);
        } else {
            actor.flags &= ~0x20000;
            // chaseChances is indexed by progress (the static rank, the completion percent, not
            // the local rank): with 5 entries and 60 percent the index is 60*5/100 = 3. A chasing
            // enemy rerolls from rankWeights[0], so the roll stays non-negative after the first
            // subtraction and its rank ends at 1 or higher.
            if (roll < byteB[GameEngine.rank * byteB.length / 100]) {
                actor.changeState((byte) 9, player);
                roll = randomRange(byteA[0], 100);
            }
            // weighted pick of the rank
            while (roll >= 0) {
                // Example with weights 40, 30, 20, 10 and roll 55: 55-40 = 15 (rank 1), 15-30 =
                // -15 (rank 2), the loop ends, and the decrement gives rank 1.
                roll -= byteA[rank];
                rank++;
            }
            if (rank > 0) {
                rank--;
            }
        }
        // The rank reaches the actor only through props[8]: a roll below 25 sets props[8], to rank
        // - 1 when a second roll is below 20, otherwise to randomRange(6, 8).
        actor.attrs[3] = 1;
        if (randomRange(0, 100) < 25) {
            if (randomRange(0, 100) < 20) {
                actor.attrs[8] = (byte) (rank - 1);
                return;
            }
            actor.attrs[8] = (byte) randomRange(6, 8);
        }
    }


    // ---- members from GameEngine.21.java ----
/*
 * Runs the shared per-frame game simulation on a canvas: it spawns units at cell exits, fills
 * cells from per-cell placement tables, moves projectiles and timed effects, applies area pushes
 * and damage, and looks up terrain from a block and tile map. All state is static. Actors live in
 * linked lists headed by spriteLists, while projectiles and effects are fixed-size records in flat
 * int arrays. Positions are fixed point with 8 fractional bits, so >> 8 gives whole units.
 * updateProjectiles calls moveProjectile for each sub-step, which may call addEffect, which may
 * call pushNearbyUnits.
 */
  /**
   * Returns false when there is no room in list 3, when the cell has no data or exits, or after a
   * successful spawn. It returns true when no exit has a positive distance or when the new unit is
   * released again because no free spot was found.
   */
  private static boolean spawnAiUnit() {
    // hudState acts as the cap on the number of units in list 3.
    if (hudState - listCounts[3] > 0) {
      int spawnType = pickSpawnZone();
      int cellId = currentCellIds[spawnType];
      if (cells != null && cells[cellId] != null) {
        int exitCount;
        // Each exit takes seven entries in the cell array, and the entry at offset 2 is its
        // direction mask.
        if ((exitCount = cells[cellId].length / 7) == 0) return false;
        // Only a strictly positive distance is accepted, so an exit lying exactly at the reference
        // point is never chosen.
        int bestDistance = 268435455;
        int bestExit = -1;
        // pick the cell exit closest to the camera (AI only) or to the player
        for (int exit = 0; exit < exitCount; exit++) {
          int distance;
          if (aiOnly) {
            // Because + binds tighter than >>, this is the camera position in whole units plus 240
            // (plus 254 for y).
            int deltaX = (EntityLogic.getRegionX(cellId, exit) >> 8) - (cursorSlot + 61440 >> 8);
            int deltaY = (EntityLogic.getRegionY(cellId, exit) >> 8) - (tileCursorX + 65024 >> 8);
            distance = deltaX * deltaX + deltaY * deltaY;
          } else distance = player.distanceSquared(EntityLogic.getRegionX(cellId, exit), EntityLogic.getRegionY(cellId, exit));
          if (distance < bestDistance && distance > 0) {
            bestDistance = distance;
            bestExit = exit;
          }
        }
        int exitIndex = bestExit;
        if (bestExit == -1) return true;
        int unitType;
        // The listCounts[3] == 0 test must come before the division to avoid dividing by zero.
        // Type 0 is chosen only when the loss percentage lossCounts[1] * 100 / listCounts[3] is
        // below historyPos and the other three guards fail.
        if (activeIndex <= 5 || incomeTimer <= 0 || listCounts[3] == 0 || lossCounts[1] * 100 / listCounts[3] >= historyPos) {
          // weighted random choice among the enabled unit types
          int totalWeight = 0;
          // The 0x1ff mask limits the choice to types 1 to 8 even when maxType is larger.
          for (int type = 1; type < maxType; type++) if ((1 << type & 0x1ff) != 0) totalWeight += frameData[type * 3 + 1];

          int roll = randomRange(0, totalWeight);

          for (unitType = 1; unitType < maxType; unitType++) {
            if ((1 << unitType & 0x1ff) != 0) roll -= frameData[unitType * 3 + 1];
            // Example: types 1 and 2 with weights 2 and 3 and a roll of 3 give 3 - 2 = 1, then 1 -
            // 3 = -2, so type 2 is chosen.
            if (roll < 0) break;
          }

          moveCount++;
        } else {
          unitType = 0;
        }
        Sprite spawned;
        (spawned = allocActor(3)).attrs[16] = (byte) unitType;
        spawned.spawn((byte) 6, player.posX >> 8, player.posY >> 8, sprites[spawnData[unitType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
        if (unitType == 0) spawned.flags |= 0x20;
        // Type 0 units keep their default mode.
        if (spawned.attrs[16] != 0) spawned.setMode(randomRange(1, spawned.mover.sheet.paletteCount >> 1));
        int direction = randomRange(0, 4);
        int exitMask = cells[cellId][exitIndex * 7 + 2];
        int attempts = 0;
        int step = 5;
        // Directions are tried in turn starting one past a random one, and each pass is one
        // attempt.
        do {
          direction++;
          direction %= 4;
          // Direction d is enabled when bit 2 << 2d is set, so directions 0 to 3 use bits 1, 3, 5
          // and 7.
          if ((exitMask & 2 << (direction << 1)) != 0) {
            // d ^ 2 swaps 0 with 2 and 1 with 3, so the unit faces away from the exit it is placed
            // at.
            spawned.setHeading((direction ^ 2) << 2);
            spawned.placeAtNode(cellId, exitIndex, direction);
            spawned.render();
            short link;
            // The high byte of the link is a signed cell number, where a negative value means no
            // linked cell, and the low byte is the exit in that cell.
            byte linkedCell = (byte) ((link = EntityLogic.getRegionBound(cellId, exitIndex, direction)) >>> 8);
            int linkedExit;
            int offsetX;
            int offsetY;
            if ((linkedExit = link & 0xff) >= 0 && linkedCell >= 0) {
              offsetX = EntityLogic.getRegionEdgeX(linkedCell, linkedExit, direction, 0) - spawned.posX;
              offsetY = EntityLogic.getRegionEdgeY(linkedCell, linkedExit, direction, 0) - spawned.posY;
              step = 0;
            } else {
              offsetX = 0;
              offsetY = 0;
              step = 5;
            }
            boolean blocked;
            int startX = spawned.posX;
            int startY = spawned.posY;
            // walk towards the linked exit until the unit no longer overlaps anything
            do {
              // Each step places the unit step fifths of the offset from its start toward the
              // linked exit.
              spawned.posX = startX + offsetX * step / 5;
              spawned.posY = startY + offsetY * step / 5;
              blocked = false;
              for (Sprite other = spriteLists[3]; other != null; other = other.next) {
                if (other != spawned && other.overlaps(spawned)) {
                  blocked = true;
                  break;
                }
              }
            } while (++step <= 5 && (blocked || collidesWith(spawned)));
          }
        } while (attempts++ < 4 && step >= 5);
        // step stays at 5 or more when no pass found a free spot, and the unit is then returned to
        // pool 3.
        if (step >= 5) {
          freeActor(3, spawned);
          return true;
        }
        // The facing is stored so that it can be read back after the move logic changes it.
        spawned.attrs[17] = (byte) ((direction ^ 2) << 2);
        spawned.aimAt(cellId, exitIndex, direction);
        spawned.setEnergy(100);
        // A last overlap check against every other unit in list 3, after binding to the cell.
        for (Sprite other = spriteLists[3]; other != null; other = other.next) {
          if (other != spawned && other.overlaps(spawned)) {
            freeActor(3, spawned);
            return true;
          }
        }
        return false;
      }
      return false;
    }
    return false;
  }

  /**
   * For each table, live actors first mark the entries they came from, and only unmarked entries
   * are spawned. Every marker met in the spawn loop is cleared, so each call starts from a clean
   * table.
   */
  private static void spawnTileObjects(int cell, int slot) {
    int offsetX = tileOffsetX[slot];
    int offsetY = tileOffsetY[slot];
    if (layerSix != null && layerSix[cell] != null) {
      short[] entries = layerSix[cell];
      // mark entries whose unit is still alive so they are not spawned twice
      for (Sprite actor = spriteLists[3]; actor != null; actor = actor.next) {
        // cachedKey packs the cell into bits 0 to 7, the entry number into bits 8 to 15 and the
        // slot into bits 16 and up, so >> 16 yields the slot and >> 8 & 0xff the entry.
        if (actor.attrs[0] == 5 && (actor.flags & 0x800) == 0 && actor.cellKey != -1 && actor.cellKey >> 16 == slot) {
          entries[(actor.cellKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
        }
      }

      for (int index = 0; index < entries.length; index += 3) {
        if ((entries[index + 2] & 0x4000) == 0) {
          int unitType = entries[index + 2] & 0xff;
          if (spawnData[unitType * 3] != -1) {
            Sprite unit;
            (unit = allocActor(3)).spawn((byte) 5, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[spawnData[unitType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
            unit.attrs[16] = (byte) unitType;
            unit.setHeading(entries[index + 2] >> 8);
            if (unit.attrs[16] == 0) unit.flags |= 0x20;

            unit.render();
            // Example: cell 3, third entry (index 6) and slot 1 give 0x010203.
            unit.cellKey = cell & 0xff | (index / 3 & 0xff) << 8 | (slot & 0xff) << 16;
            unit.setMode(randomRange(0, unit.mover.sheet.paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x4000;
      }
    }
    if (barrierTiles != null && barrierTiles[cell] != null) {
      short[] entries = barrierTiles[cell];
      for (Sprite actor = spriteLists[2]; actor != null; actor = actor.next) {
        if (actor.attrs[0] == 10 && (actor.flags & 0x800) == 0 && actor.cellKey != -1 && actor.cellKey >> 16 == slot) {
          entries[(actor.cellKey >> 8 & 0xff) * 6 + 2] |= 0x80;
        }
      }

      for (int index = 0; index < entries.length; index += 6) {
        if ((entries[index + 2] & 0x80) == 0) {
          // && binds tighter than ||, so a negative condition word always passes. Otherwise the
          // slot must match and either currentStates (only while currentLevel3 >= 0) or eventFlags
          // must be 1 at the low-nibble index.
          if (entries[index + 3] < 0 || entries[index + 3] >> 8 == slot
              && (currentLevel3 >= 0 && currentStates[entries[index + 3] & 0xf] == 1 || eventFlags[entries[index + 3] & 0xf] == 1)) {
            Sprite barrier;
            (barrier = allocActor(2)).spawn((byte) 10, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[6], entries[index + 2], (byte) 1, 0, -1, -1, 35, -1);
            barrier.cellKey = cell & 0xff | (index / 6 & 0xff) << 8 | (slot & 0xff) << 16;
            barrier.setMode(randomRange(1, sprites[6].paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x80;
      }
    }

    if (!blockInput && collisionMap != null && collisionMap[cell] != null) {
      short[] entries = collisionMap[cell];
      // The same list-2 state-10 actors mark this table as well, using the same entry numbering.
      for (Sprite actor = spriteLists[2]; actor != null; actor = actor.next) {
        if (actor.attrs[0] == 10 && (actor.flags & 0x800) == 0 && actor.cellKey != -1 && actor.cellKey >> 16 == slot) {
          entries[(actor.cellKey >> 8 & 0xff) * 6 + 2] |= 0x80;
        }
      }

      for (int index = 0; index < entries.length; index += 6) {
        if ((entries[index + 2] & 0x80) == 0) {
          // types 9 and 10 appear on every difficulty except 0, the others on every difficulty except 1
          if ((entries[index + 3] < 0 || entries[index + 3] >> 8 == slot
              && (currentLevel3 >= 0 && currentStates[entries[index + 3] & 0xf] == 1 || eventFlags[entries[index + 3] & 0xf] == 1))
              && ((entries[index + 3] & 0xf) != 9 && (entries[index + 3] & 0xf) != 10 ? difficulty != 1 : difficulty != 0)) {
            Sprite barrier;
            (barrier = allocActor(2)).spawn((byte) 10, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[6], entries[index + 2], (byte) 1, 0, -1, -1, 35, -1);
            barrier.cellKey = cell & 0xff | (index / 6 & 0xff) << 8 | (slot & 0xff) << 16;
            barrier.setMode(randomRange(1, sprites[6].paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x80;
      }
    }

    if (layerFive != null && layerFive[cell] != null) {
      short[] entries = layerFive[cell];
      for (Sprite actor = spriteLists[0]; actor != null; actor = actor.next) {
        if (actor.attrs[0] == 2 && (actor.flags & 0x800) == 0 && actor.cellKey != -1 && actor.cellKey >> 16 == slot) {
          // Entries here are four shorts long, so the entry number is scaled by << 2.
          entries[((actor.cellKey >> 8 & 0xff) << 2) + 2] |= 0x80;
        }
      }

      for (int index = 0; index < entries.length; index += 4) {
        // Entries for other slots are skipped completely, so their marker bit is left as it was.
        if (entries[index + 3] < 0 || entries[index + 3] == slot) {
          if ((entries[index + 2] & 0x80) == 0) {
            if ((entries[index + 2] & ~0x80) == 9) {
              // type 9 only appears now and then, more often the longer it has been absent
              int sinceLast = (int) (System.currentTimeMillis() - frameStartTime2);
              // The range shrinks as time passes. At 27000 ms the range is 3000, so the roll never
              // exceeds 4000 and the item always appears once difficulty and level allow it. Just
              // after a spawn the range is 30000.
              int roll = randomRange(0, 30000 - (sinceLast > 30000 ? 30000 : sinceLast));
              if (difficulty == 0 || currentLevel3 < 24 || roll > 4000) continue;

              frameStartTime2 = System.currentTimeMillis();
            }

            // Type 8 items are left out on difficulty 1.
            if ((entries[index + 2] & ~0x80) != 8 || difficulty != 1) {
              Sprite item;
              (item = allocActor(0)).place((byte) 2, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[18], 0, (byte) 0, 0);
              item.attrs[12] = (byte) entries[index + 2];
              item.render();
              item.cellKey = cell & 0xff | (index / 4 & 0xff) << 8 | (slot & 0xff) << 16;
            }
          } else entries[index + 2] &= ~0x80;
        }
      }
    }
  }

  /**
   * Frees every projectile and effect record and drops the owner references.
   */
  private static void resetProjectiles() {
    for (int index = 0; index < projectileData.length; index += 6) {
      projectileData[index] = -1;
      projectileData[index + 1] = -1;
      projectileData[index + 2] = 0;
      projectileData[index + 3] = 0;
      projectileData[index + 4] = -1;
      projectileData[index + 5] = 0;
      projectileOwners[index / 6] = null;
    }

    for (int index = 0; index < effectData.length; index += 4) effectData[index] = -1;

  }

  /**
   * Takes the first free record, or overwrites record 0 when all are in use. Its velocity is
   * jittered by the spread of its kind: from sprites4 for the player and from tileD for everyone
   * else.
   */
  static void addProjectile(int x, int y, int velX, int velY, Sprite owner) {
    int slot;
    for (slot = 0; slot < projectileData.length && projectileData[slot] != -1; slot += 6) {}

    if (slot == projectileData.length) slot = 0;

    projectileData[slot] = x;
    projectileData[slot + 1] = y;
    projectileData[slot + 2] = velX;
    projectileData[slot + 3] = velY;
    projectileData[slot + 4] = owner.attrs[3];
    // Age starts at 1 and grows by 125 per update, which lowers damage in moveProjectile.
    projectileData[slot + 5] = 1;
    short spread;
    if (owner == player) spread = sprites4[projectileData[slot + 4]];
    else spread = tileD[projectileData[slot + 4]];

    projectileData[slot + 2] += randomRange(-spread, spread);
    projectileData[slot + 3] += randomRange(-spread, spread);
    projectileOwners[slot / 6] = owner;
  }

  /**
   * Kind 0 first pushes nearby list-2 actors with force 0 inside a radius of 88 whole units, and
   * uses the player as the source only in aiOnly mode.
   */
  static void addEffect(int x, int y, int kind) {
    if (kind == 0) {
      if (aiOnly) pushNearbyUnits(x, y, 0, 22528, player);
      else pushNearbyUnits(x, y, 0, 22528, null);

    }

    int slot;
    for (slot = 0; slot < effectData.length && effectData[slot] != -1; slot += 4) {}

    if (slot == effectData.length) slot = 0;

    effectData[slot] = x;
    effectData[slot + 1] = y;
    effectData[slot + 2] = kind;
    effectData[slot + 3] = 0;
  }

  private static void updateProjectiles() {
    for (int index = 0; index < projectileData.length; index += 6) {
      if (projectileData[index] >= 0) {
        boolean hit = false;
        // The frame move is the velocity times 125, the same amount that is added to the age.
        int targetX = projectileData[index] + projectileData[index + 2] * 125;
        int targetY = projectileData[index + 1] + projectileData[index + 3] * 125;

        // advance in steps of at most 2048 so no actor is skipped
        do {
          int remainingX = targetX - projectileData[index];
          int remainingY = targetY - projectileData[index + 1];
          // Each axis moves by its sign times min(|remaining|, 2048). For example, a remaining
          // 5000 gives steps of 2048, 2048 and 904.
          int stepX = (remainingX > 0 ? 1 : remainingX == 0 ? 0 : -1) * ((remainingX > 0 ? remainingX : -remainingX) > 2048 ? 2048 : remainingX > 0 ? remainingX : -remainingX);
          int stepY = (remainingY > 0 ? 1 : remainingY == 0 ? 0 : -1) * ((remainingY > 0 ? remainingY : -remainingY) > 2048 ? 2048 : remainingY > 0 ? remainingY : -remainingY);
          // A projectile from a non-player owner whose stateBytes[6] is not 4 is tested only
          // against the player.
          if (projectileOwners[index / 6] != player && projectileOwners[index / 6].attrs[6] != 4) {
            hit = moveProjectile(index, player, stepX, stepY);
          } else {
            for (int list = 3; !hit && list >= 1; list--) {
              Sprite actor = spriteLists[list];
              // The scan of a list stops at the first actor that is the player or has
              // stateBytes[6] equal to 4; actors before it are tested one by one.
              for (; !hit && actor != null && actor != player && actor.attrs[6] != 4; hit = moveProjectile(index, actor, stepX, stepY), actor = actor.next) {}
            }
          }

          if (!hit) {
            projectileData[index] += stepX;
            projectileData[index + 1] += stepY;
          }
        } while (!hit && (projectileData[index] != targetX || projectileData[index + 1] != targetY));

        // Projectiles that leave the camera window are freed after the move.
        if (projectileData[index] >> 8 > cameraX3 + 240 || projectileData[index + 1] >> 8 > cameraY3 + 254 || projectileData[index] >> 8 < cameraX3
            || projectileData[index + 1] >> 8 < cameraY3) {
          projectileData[index] = -1;
          projectileData[index + 1] = -1;
        }

        projectileData[index + 5] += 125;
      }
    }

    for (int index = 0; index < effectData.length; index += 4) {
      if (effectData[index] != -1) {
        effectData[index + 3] += 125;
        // Kind 2 effects end after an age of 300 and kind 1 effects after 400; other kinds have no
        // expiry here.
        if (effectData[index + 2] == 2 && effectData[index + 3] > 300 || effectData[index + 2] == 1 && effectData[index + 3] > 400) effectData[index] = -1;
      }
    }

  }

  /**
   * The hit test uses the segment from the current point to the point one step ahead.
   */
  private static boolean moveProjectile(int index, Sprite target, int stepX, int stepY) {
    if (target.overlapsRect(projectileData[index], projectileData[index + 1], projectileData[index] + stepX, projectileData[index + 1] + stepY)) {
      int damage;
      // Damage is the kind's projectileSpeed divided by the age, which is floored at 100. For
      // example, a value of 5000 at age 251 gives 19, and at age 1 gives 50.
      if ((damage = projectileSpeed[projectileData[index + 4]] / (projectileData[index + 5] > 100 ? projectileData[index + 5] : 100)) != 0) {
        boolean noEffect = false;
        if (target.attrs[0] == 8 || target.attrs[0] == 4) noEffect = true;

        if (!noEffect) addEffect(target.getCenterX(), target.getCenterY(), 0);

        // The message packs code 6 in the low byte and the damage in bits 8 to 15, so damage above
        // 255 wraps.
        target.interact(6 | (damage & 0xff) << 8, projectileOwners[index / 6]);
      }

      // The projectile is used up on any overlap, even when the damage rounds to zero.
      projectileData[index] = -1;
      projectileData[index + 1] = -1;
      return true;
    }
    return false;
  }

  /**
   * Distances are measured in whole units. A force of 0 visits only list 2, while a positive force
   * also visits list 3, where actors are damaged.
   */
  static void pushNearbyUnits(int x, int y, int force, int radius, Sprite source) {
    boolean playerVisited = false;
    int lastList = 3;
    if (force == 0) lastList = 2;

    for (int list = 2; list <= lastList; list++) {
      Sprite actor = spriteLists[list];
      if (list == 2 && actor == null && !aiOnly) {
        actor = player;
        playerVisited = true;
      }
      while (actor != null) {
        int deltaX = actor.posX - x >> 8;
        int deltaY = actor.posY - y >> 8;
        int distanceSq = deltaX * deltaX + deltaY * deltaY;
        int radiusSq = (radius >> 8) * (radius >> 8);
        if (distanceSq < radiusSq) {
          int push;
          // The push magnitude falls off linearly from the centre to the radius. It is then split
          // between x and y in proportion to deltaX and deltaY over |deltaX| + |deltaY| + 1, which
          // avoids division by zero at the centre, and scaled back to fixed point.
          int pushX = (push = (Sprite.speedTable[0][6] * (radiusSq - distanceSq) / (radiusSq * 100) * force << 1) / 3) * deltaX
              / ((deltaX > 0 ? deltaX : -deltaX) + (deltaY > 0 ? deltaY : -deltaY) + 1) << 8;
          int pushY = push * deltaY / ((deltaX > 0 ? deltaX : -deltaX) + (deltaY > 0 ? deltaY : -deltaY) + 1) << 8;
          if (list == 3) {
            if (pushX != 0 || pushY != 0) {
              if (actor.attrs[0] == 6) actor.changeState((byte) 12, source);

              // Units resist the push in proportion to envelopeState[2] in whole units.
              actor.velX += (pushX / ((actor.dims[2] >> 8) + 1) << 4) / 22;
              actor.velY += (pushY / ((actor.dims[2] >> 8) + 1) << 4) / 22;
              revertIfBlocked(actor, source);
            }

            if (source == player) handleKeyPress(3);

            // Example: radius 88 (22528), distance 44 gives (7744 - 1936) * force / 7744, about
            // three quarters of the force.
            actor.takeDamage((radiusSq - distanceSq) * force / radiusSq);
          } else if (gameMode != 5 || actor != focusUnit) {
            if (force > 0) {
              actor.flags &= ~0x18;
              actor.flags &= ~0x100;
              actor.flags &= ~0x200;
              if (actor.attrs[0] != 3) actor.flags |= 0x400;

              if (actor.attrs[0] == 4) {
                actionActive = false;
                attackTarget = null;
                targetSprite = null;
              }

              actor.velX += (pushX / 39 << 4) / 22;
              actor.velY += (pushY / 39 << 4) / 22;
              revertIfBlocked(actor, source);
              // face the direction of the push
              if (actor.attrs[0] == 8) {
                if ((actor.velX > 0 ? actor.velX : -actor.velX) > (actor.velY > 0 ? actor.velY : -actor.velY)) {
                  if (actor.velX > 0) actor.attrs[1] = 0;
                  else actor.attrs[1] = 8;
                } else if (actor.velY > 0) actor.attrs[1] = 12;
                else actor.attrs[1] = 4;
              }

              actor.render();
              // Pushing an actor with flag 0x1000 during a level restarts the level.
              if (currentLevel3 != -1 && actor != null && (actor.flags & 0x1000) != 0) restartLevel2();
            }

            // The value |r² - 3d²| * force / r² is sent shifted into bits 8 and up with no 0xff
            // mask.
            actor.interact(9 | ((radiusSq - distanceSq * 3) * force > 0 ? (radiusSq - distanceSq * 3) * force : -((radiusSq - distanceSq * 3) * force)) / radiusSq << 8,
                source);
          }
        }

        // After the player has been visited, the list walk ends instead of following its next
        // link.
        if (playerVisited && actor == player) {
          actor = null;
          continue;
        }
        actor = actor.next;
        // the player is not in the lists, so it is checked once after the first list
        if (!playerVisited && actor == null && !aiOnly) {
          // If list 2 is empty, the player is visited before its walk instead; with aiOnly it is
          // never visited.
          actor = player;
          playerVisited = true;
        }
      }
    }
  }

  /**
   * The collision move runs on the reset actor with only its position, facing and angle put back.
   * Velocity, health and delay are restored afterwards, and only if the move reported no
   * collision.
   */
  private static void revertIfBlocked(Sprite actor, Sprite source) {
    int posX = actor.posX;
    int posY = actor.posY;
    int velX = actor.velX;
    int velY = actor.velY;
    int health = actor.energy;
    int delay = actor.turnRate;
    byte facing = actor.attrs[1];
    int angle = actor.angle;
    actor.moveAndCollide();
    actor.posX = posX;
    actor.posY = posY;
    actor.attrs[1] = facing;
    actor.angle = angle;
    // A true result kills the actor, and its saved velocity, health and delay are not restored.
    if (actor.collideWithMap(false)) {
      actor.setEnergy(0);
      return;
    }
    actor.velX = velX;
    actor.velY = velY;
    actor.energy = health;
    actor.turnRate = delay;
    if (actor.attrs[0] == 6) actor.changeState((byte) 12, source);
  }

  private static void clearMapCache() {
    logoSprite = null;
    paletteBits = null;
  }

  /**
   * Drops the tile data only when it is loaded; paletteBits is dropped with it.
   */
  private static void clearTileCache() {
    if (pixelData != null) {
      pixelData = null;
      attrBits = null;
      paletteBits = null;
    }

  }

  /**
   * Blocks are 704 units square, eight per row. For example, x = 1500 and y = 800 (whole units)
   * give 2 + 1 * 8 = 10.
   */
  static int tileIndex(int x, int y) {
    return (x >> 8) / 704 + ((y >> 8) / 704 << 3);
  }

  static int tileType(int x, int y) {
    return animMap[tileIndex(x, y)] & 0x1f;
  }

  private static int tileTeam(int x, int y) {
    // The arithmetic shift may bring in sign bits, which & 7 removes.
    return animMap[tileIndex(x, y)] >> 5 & 7;
  }

  static int terrainAt(int x, int y) {
    if (x >= 0 && y >= 0) {
      int column = (x >> 8) / 22;
      int row = (y >> 8) / 22;
      // Positions outside the 256 by 160 tile map (22 units per tile) return 2.
      if (column < 256 && row < 160) {
        int blockX = column / 32;
        int blockY = row / 32;
        int localX = column % 32;
        int localY = row % 32;
        int block = animMap[blockX + (blockY << 3)] & 0x1f;
        int tile;
        // Tile value 255 gives terrain 1. Otherwise tile 6, for example, reads paletteBits[1]
        // shifted right by (3 - 2) << 1 = 2, so the first of each four tiles sits in the top two
        // bits.
        if ((tile = pixelData[(block << 10) + (localX + (localY << 5))] & 0xff) == 255) return 1;
        // four 2-bit terrain values per byte
        return paletteBits[tile / 4] >> (3 - (tile & 3) << 1) & 3;
      }
      return 2;
    }
    return 2;
  }


  static {
    // Constant tables filled once at class load: dirX and dirY are parallel arrays of sixteen
    // entries, and tileCosts holds 29 values.
    tileCosts = new byte[]{1, 40, 40, 30, 30, 30, 30, 30, 80, 70, 70, 70, 70, 70, 70, 60, 60, 55, 60, 60, 60, 60, 90, 90, 90, 90, 90, 90, 90};
    dirX = new int[]{2, 0, 0, 10, 18, 25, 36, 39, 38, 39, 38, 24, 12, 11, 0, 0};
    dirY = new int[]{-6, 0, 10, 10, 15, 10, 10, 0, -5, -9, -17, -21, -17, -16, -18, -10};
  }


    // ---- members from GameEngine.22.java ----
/*
 * Keeps per-level text and actor draw lists, and paints a scrolling tile map into a 264x286
 * off-screen image that wraps at its edges. Byte tables of zero-terminated strings are split into
 * textTable and read back through getString. Actors sit in fixed entityPool slots, linked per
 * group into circular rings in freeList ordered by isAbove; unused slots chain from freeHead.
 * drawGroup walks one ring to collect and refresh its actors. updateView compares the camera's
 * 22-pixel cell with the last one drawn and has drawRegion repaint the whole view or only the
 * strips that scrolled in. drawRegion fills cells through drawCell, then overlays map pieces with
 * clips split at the wrap edges.
 */
// Game canvas: sprite lists, string table, tile-map drawing and view updates.
    /**
     * Makes two passes over the same bytes. A 1 or 2 byte also swallows the byte after it, so a 0
     * in that position does not end a string. Bytes after the last 0 are dropped. For source
     * {'H','i',0,'A',0}: the 0 at i=2 stores end 3, giving start 0 and length 2, "Hi"; the 0 at
     * i=4 stores end 5, giving start 3 and length 1, "A". Escape bytes stay inside the strings.
     */
    private static void buildStringTable(int index, byte[] source, byte[] token1) {
        int length = source.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = source[i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
        }
        // The array is sized by the first pass, so both passes must skip escape pairs in exactly
        // the same way or counter would run past the end.
        textTable[index] = new String[count];
        short[] tempTable = new short[count];
        int counter = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = source[i]) == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                // End offsets are kept as shorts and read back with & 65535, so they stay correct
                // for source arrays up to 65535 bytes.
                tempTable[counter] = (short)(i + 1);
                // A string starts one byte after the previous terminator, or at 0 for the first
                // string.
                int pos = (counter == 0) ? 0 : (tempTable[counter - 1] & 65535);
                int len = (tempTable[counter] & 65535) - pos - 1;
                try {
                    textTable[index][counter] = new String(source, pos, len, "ISO8859_1");
                } catch (Exception ex) {
                    // An unsupported encoding leaves a visible placeholder instead of a hole in
                    // the table.
                    textTable[index][counter] = "(!)";
                }
                counter++;
            }
        }
        System.gc();
        System.gc();
    }

    private static void releaseLevelText(int index) {
        levelTiles[1] = null;
        textTable[1] = null;
        System.gc();
    }

    private static String concatStrings(String src, String append) {
        return new StringBuffer().append(src).append(append).toString();
    }

    static String getString(int index) {
        return getStringAt(0, index);
    }

    /**
     * Returns "" rather than throwing for a bad table number, a missing table or an index out of
     * range. Reading entry 317 of table 0 also sets busy as a side effect.
     */
    private static String getStringAt(int tableType, int index) {
        if (tableType == 0 && index == 317) {
            busy = true;
        }
        if (tableType >= 0 && tableType < 3 && textTable[tableType] != null && 
                index >= 0 && index < textTable[tableType].length)
            return textTable[tableType][index];
        else
            return "";
    }

    /**
     * The first pass walks the group's ring from its head and places each actor's sprite at its
     * position with the low 8 bits dropped, plus the camera offset. Actors that are visible, or
     * that have flag bit 30 set, have their bounds collected with a rising sequence number. The
     * player is collected only while flag bit 256 is clear and aiOnly is off. The second pass
     * refreshes the same actors in the same order, under the same rule for the player.
     */
    private static void drawGroup(int group) {
        int index;
        if ((index = hashHeads[group]) == 0)
            return;
        final int first = index;
        queueSize = 0;
        int Data = 0;
        do {
            Sprite oid;
            // Stays in step with the actor's stateBytes[14]: only when they differ is the remap
            // index set again and the sprite synced.
            if ((oid = entityPool[index]).mover.sequence != oid.attrs[14]) {
                oid.mover.setSequence(oid.attrs[14]);
                oid.syncToMover();
            }
            oid.mover.x = (oid.posX >> 8) + cameraX4;
            oid.mover.y = (oid.posY >> 8) + cameraY4;
            int bounds[] = oid.mover.render();
            if (isSpriteVisible(oid) || (oid.flags & 1073741824) != 0) 
            {
                if (oid == player) {
                    if ((player.flags & 256) == 0 && !aiOnly) {
                        collectRectFiltered(bounds, oid.posY >> 8, Data++, false, oid.attrs[6]);
                    }
                } else {
                    collectRectLimited(bounds, oid.posY >> 8, Data++);
                }
            }
        } while ((index = freeList[index] & 255) != first);
        index = first;
        try {
            do
            {
                Sprite oid;
                if ((oid = entityPool[index]) != player && aiOnly && bounceOffset == 0 && player.stateTime >= maxDamage && group == 1 && (flags & 16416) == 0 && !gameOver3)
                {
                    // Probes a pixel of the off-screen buffer; the results are not used.
                    drawGraphics.setColor(16711680);
                    drawGraphics.drawLine(viewWidth / 2, viewHeight / 2, viewWidth / 2, viewHeight / 2);
                    oid.paint();
                    Sprite dish = oid;
                    tileImage.getRGB(pixelBuffer, 0, 1, viewWidth / 2, viewHeight / 2, 1, 1);
                    drawGraphics.getDisplayColor(16711680);
                    drawGraphics.getDisplayColor(6579300);
                } else
                if (oid != player || (player.flags & 256) == 0 && !aiOnly)
                    oid.paint();
            } while ((index = freeList[index] & 255) != first);
        }
        catch(Exception context) { }
        // Runs once per call, after both passes. When it runs, currentGear drops by one, and
        // reaching 0 sets gameOver3. The player's frame and velocity are zeroed, animTimer
        // restarts at 22 and dirtyFlags bit 4 is set.
        if (aiOnly && group == 1 && bounceOffset == 0 && (heldKeys & 16416) != 0 && !gameOver3 && player.stateTime >= maxDamage)
        {
            currentGear--;
            player.stateTime = 0;
            if (currentGear == 0)
                gameOver3 = true;
            animTimer = 22;
            player.velX = 0;
            player.velY = 0;
            dirtyFlags |= 4;
        }
    }

    private static void clearPools() {
        freeList = null;
        entityPool = null;
    }

    // Each freeList entry links a slot into a ring: previous slot in bits 8-15, next slot in bits 0-7.
    static byte allocSlot(byte group, Sprite oid) {
        if (freeHead == 0) {
            return 0;
        } else {
            int param0 = freeHead;
            // Pops the slot from the free chain; its freeList entry is overwritten with ring links
            // below.
            freeHead = freeList[param0];
            entityPool[param0] = oid;
            int n;
            if ((n = hashHeads[group]) != 0) {
                int n2 = n;

                do {
                    if (oid.drawsBefore(entityPool[n2])) {
                        if (n2 == n)
                            hashHeads[group] = param0;
                        break;
                    }
                } while ((n2 = freeList[n2] & 255) != n);

                // n3 is the predecessor of n2; the new slot is spliced between n3 and n2. The
                // 65280 mask keeps a neighbour's other link byte.
                int n3 = freeList[n2] >>> 8;
                freeList[n3] = freeList[n3] & 65280 | param0;
                freeList[n2] = param0 << 8 | freeList[n2] & 255;
                freeList[param0] = n3 << 8 | n2;
            } else {
                hashHeads[group] = param0;
                // A lone member points to itself in both directions, which is what freeSlot and
                // moveSlot test to detect a ring of one.
                freeList[param0] = param0 << 8 | param0;
            }
            return (byte)param0;
        }
    }

    /**
     * Re-sorts slot group within the ring of group bl after its ordering against its neighbours
     * may have changed. It returns at once when the previous link is the slot itself, which means
     * a ring of one. Otherwise the slot moves toward the head while it is above its
     * predecessor, or toward the tail while it is not above its successor.
     */
    private static void moveSlot(byte bl, byte group) {
        int n;
        int n2 = (n = freeList[group]) & 255;
        int nextIndex;
        if ((nextIndex = n >>> 8) == group)
            return;
        int n3;
        if (group != (n3 = hashHeads[bl])
                && entityPool[group].drawsBefore(entityPool[nextIndex])) {
            // Unlinks the slot by joining its predecessor and successor before searching for the
            // new place.
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            while (entityPool[group].drawsBefore(entityPool[nextIndex])) {
                // Passing the head makes the slot the new head. Stepping back to the tail then
                // places the slot after the tail, which is the same as before the old head.
                if (nextIndex == n3) {
                    hashHeads[bl] = group;
                    nextIndex = freeList[nextIndex] >>> 8;
                    break;
                }
                nextIndex = freeList[nextIndex] >>> 8;
            }
            int newNextIndex = freeList[nextIndex] & 255;
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | group;
            freeList[newNextIndex] = (group << 8 | freeList[newNextIndex]
                    & 255);
            freeList[group] = (nextIndex << 8 | newNextIndex);
        } else if (n2 != n3
                && !entityPool[group].drawsBefore(entityPool[n2])) {
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            // If the slot being moved down was the head, its successor takes over as head before
            // the walk, so the head stays valid.
            if (group == hashHeads[bl])
                n3 = hashHeads[bl] = n2;
            while (!entityPool[group].drawsBefore(entityPool[n2])) {
                n2 = freeList[n2] & 255;
                // The walk stops on wrapping to the head, so a slot above no one ends up at the
                // tail.
                if (n2 == n3)
                    break;
            }
            int newNextIndex = freeList[n2] >>> 8;
            freeList[newNextIndex] = (freeList[newNextIndex] & 65280) | group;
            freeList[n2] = (group << 8 | freeList[n2] & 255);
            freeList[group] = (newNextIndex << 8 | n2);
        }
    }

    /**
     * Ignores a negative group or slot 0. A slot whose previous link points to itself was alone,
     * so the group becomes empty. Otherwise its neighbours are joined and the head advances if the
     * slot was the head. The slot is then pushed onto the free chain, which overwrites its ring
     * links.
     */
    static void freeSlot(byte group, byte index) {
        if (group < 0 || index == 0)
            return;
        int n;
        int n2 = (n = freeList[index]) & 255;
        int nextIndex;
        if ((nextIndex = n >>> 8) == index) {
            hashHeads[group] = 0;
        } else {
            freeList[nextIndex] = (freeList[nextIndex] & 65280) | n2;
            freeList[n2] = (nextIndex << 8 | freeList[n2] & 255);
            if (index == hashHeads[group])
                hashHeads[group] = n2;
        }
        freeList[index] = freeHead;
        freeHead = index;
    }

    private static void buildBackground() {
        if (tileImage == null) {
            // The image is created only once, then kept and reused.
            drawGraphics = (tileImage = Image.createImage(264, 298)).getGraphics();
            System.gc();
        }
        if (drawState != 1) {
            cellWidth = 180;
            cellHeight = 196;
            if (cellWidth > 256)
                cellWidth = 256;
            if (cellHeight > 256)
                cellHeight = 256;
            // Each 1024-byte block of pixelData is a 32x32 grid of cells, laid out eight blocks
            // per row at a 32-pixel pitch. Inside a block, loop variable y walks columns and x
            // walks rows, scaled by 180/256 and 196/256; for example y=31 lands 21 pixels right of
            // the block's origin.
            for (int i = 0; i < pixelData.length / 1024; i++) {
                int blockX = (i % 8) << 5;
                int blockY = (i / 8) << 5;
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        int index = pixelData[(i << 10) + y + (x << 5)] & 0xFF;
                        // paletteBits packs four 2-bit values per byte, highest bits first: index
                        // 6 reads byte 1 shifted right by 2, and the result picks one of four
                        // extraTable colours.
                        drawGraphics.setColor(clipStack[(paletteBits[index / 4] >> (3 - (index & 3) << 1)) & 3]);
                        drawGraphics.fillRect(blockX + y * cellWidth / 256, blockY + x
                                * cellHeight / 256, 1, 1);
                    }
                }
            }
        }
        // Setting -1 makes the next updateView call repaint the whole view rather than strips.
        lastCellX = -1;
        lastCellY = -1;
    }

    /**
     * Takes a cell rectangle with inclusive starts and exclusive ends, clamped to 256 columns and
     * 160 rows, and returns when it is empty. Cells are drawn first; then, if spriteData exists,
     * pieces found in the pixel rectangle widened by one 22-pixel cell on each side are drawn over
     * them. sprites[20]'s palette is shifted by half its count while centerView is set on a sheet
     * needing redraw, and restored at the end.
     */
    private static void drawRegion(int x1, int y1, int x2, int y2) {
        if (x2 > 256)
            x2 = 256;
        if (y2 > 160)
            y2 = 160;
        if (x1 == x2 || y1 == y2)
            return;
        drawGraphics.setClip(0, 0, 264, 286);
        SpriteSheet.setGraphics(drawGraphics);
        queueSize = 0;
        for (int col = x1; col < x2; col++) {
            for (int row = y1; row < y2; row++) {
                drawCell(col, row);
            }
        }
        SpriteSheet.restoreGraphics();
        SpriteSheet.outlineActive = true;
        final int bottomEnd = (y2 * 22);
        final int rightEnd = (x2 * 22);
        final int topEnd = (y1 * 22);
        final int leftEnd = (x1 * 22);
        if (spriteData != null) {
            int oldPalette;
            SpriteSheet sheet;
            oldPalette = (sheet = sprites[20]).getPalette();
            if (sheet.needsRedraw) {
                if (centerView) {
                    sheet.setPalette(sheet.getPalette()
                            + sheet.paletteCount / 2);
                } else {
                    sheet.setPalette(sheet.getPalette());
                }
            }
            SpriteSheet.setGraphics(drawGraphics);
            queueSize = 0;
            collectRegion(leftEnd + cameraX4 - 22, topEnd
                    + cameraY4 - 22, rightEnd - leftEnd
                    + 44, bottomEnd - topEnd + 44);
            // The first -1 marker becomes -2 and is skipped; the next -1 ends the drawing loop, so
            // entries after it are ignored.
            for (int i = 0; i < queueSize; i++) {
                if (drawQueue[i] == -1) {
                    drawQueue[i] = -2;
                    break;
                }
            }
            for (int i = 0; i < queueSize; i++) {
                if (drawQueue[i] == -2)
                    continue;
                if (drawQueue[i] == -1)
                    break;
                int Offset = drawQueue[i] >> 20 & 4095;
                int posData = drawQueue[i] >> 10 & 1023;
                int index = drawQueue[i] & 1023;
                short Data[];
                if ((Data = spriteData[posData]) != null) {
                    final int x = tileOffsetX[index];
                    final int y = tileOffsetY[index];
                    short ownerIndex;
                    // A piece is drawn only by its owning tile, or by any tile when the owner
                    // field is negative, and only when field 7 is zero.
                    if ((ownerIndex = Data[Offset + 5]) < 0 || ownerIndex == index)
                        if (Data[Offset + 7] == 0) {
                            int x1_ = Data[Offset] + x;
                            int y1_ = Data[Offset + 1] + y;
                            short kind = Data[Offset + 3];
                            int x2_ = Data[Offset + 9] + x;
                            int y2_ = Data[Offset + 10] + y;
                            int x3 = Data[Offset + 11] + x;
                            int y3 = Data[Offset + 12] + y;
                            // The piece's bounding box, taken from fields 9-12 and offset by its
                            // tile, is skipped when it misses the region and otherwise cut to the
                            // region before being reduced modulo the buffer size.
                            if (x3 <= leftEnd || x2_ >= rightEnd || y3 <= topEnd || y2_ >= bottomEnd)
                                continue;
                            int left = x2_ > leftEnd ? x2_ : leftEnd;
                            int right = x3 > rightEnd ? rightEnd : x3;
                            int top = y2_ > topEnd ? y2_ : topEnd;
                            int bottom = y3 > bottomEnd ? bottomEnd : y3;
                            int leftMod = left % 264;
                            int rightMod = right % 264;
                            int topMod = top % 286;
                            int bottomMod = bottom % 286;
                            if (kind >= 0 && kind < 6) {
                                int off = Offset;
                                int doubleIndex = index << 16 | off;
                                int keyIdx;
                                for (keyIdx = 0; keyIdx < clipCount
                                        && doubleIndex != clipKeys[keyIdx]; keyIdx++)
                                    ;
                                boolean firstRecord;
                                if (keyIdx < clipCount || clipCount >= 50) {
                                    firstRecord = false;
                                } else {
                                    clipKeys[clipCount++] = doubleIndex;
                                    firstRecord = true;
                                }
                                // -33 clears bit 32 of field 4, but only the first time this piece
                                // is recorded while fewer than 50 keys are held.
                                if (firstRecord)
                                    Data[Offset + 4] &= -33;
                            }
                            // The off-screen buffer wraps at 264x286, so a piece crossing an edge is drawn in parts.
                            if (leftMod < rightMod) {
                                if (topMod < bottomMod) {
                                    drawGraphics.setClip(leftMod, topMod, rightMod - leftMod, bottomMod - topMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                } else {
                                    drawGraphics.setClip(leftMod, topMod, rightMod - leftMod, 286 - topMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                    drawGraphics.setClip(leftMod, 0, rightMod - leftMod, bottomMod);
                                    drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top) - 286);
                                }
                            } else if (topMod < bottomMod) {
                                drawGraphics.setClip(leftMod, topMod, 264 - leftMod, bottomMod - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                drawGraphics.setClip(0, topMod, rightMod, bottomMod - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top));
                            } else {
                                drawGraphics.setClip(leftMod, topMod, 264 - leftMod, 286 - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top));
                                drawGraphics.setClip(leftMod, 0, 264 - leftMod, bottomMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left), topMod + (y1_ - top) - 286);
                                drawGraphics.setClip(0, topMod, rightMod, 286 - topMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top));
                                drawGraphics.setClip(0, 0, rightMod, bottomMod);
                                drawEntry(Data, Offset, leftMod + (x1_ - left) - 264, topMod + (y1_ - top) - 286);
                            }
                        }
                }
            }
            SpriteSheet.restoreGraphics();
            sheet.setPalette(oldPalette);
            drawGraphics.setClip(0, 0, 264, 286);
        }
        SpriteSheet.outlineActive = false;
    }

    /**
     * With aiOnly set, the visible cells are drawn directly, positioned relative to the scroll and
     * camera. Otherwise the wrapped buffer is updated incrementally: a change of drawState
     * rebuilds the background, and drawState 22 skips drawing.
     */
    private static void updateView() {
        if (aiOnly) {
            if (gameMode == 37 && bonusId == 1)
                return;
            int startX = (scrollX2 + cameraX3) / 22;
            int startY = (scrollY2 + cameraY3) / 22;
            if (startX < 0)
                startX = 0;
            if (startY < 0)
                startY = 0;
            // With viewWidth 176 this gives 175/22 + 2 = 9 cells; the same count is used for both
            // columns and rows.
            int count = (viewWidth - 1) / 22 + 2;
            SpriteSheet.setGraphics(drawGraphics);
            for (int col = startX; col < startX + count; col++) {
                for (int row = startY; row < startY + count; row++) {
                    drawCell(col, row);
                }
            }
            SpriteSheet.restoreGraphics();
            return;
        } else {
            if (drawState != lastViewMode) {
                lastCellX = -1;
                lastCellY = -1;
                buildBackground();
                lastViewMode = drawState;
            }
            if (drawState == 22)
                return;
            int newCellX = cameraX3;
            int newCellY = cameraY3;
            int x = newCellX / 22;
            int y = newCellY / 22;
            int lastX = lastTouchX / 22;
            int lastY = lastTouchY / 22;
            // Same cell as last time: only the pixel position is remembered, so the next scroll
            // direction is measured from it.
            if (x == lastCellX && y == lastCellY) {
                lastTouchX = newCellX;
                lastTouchY = newCellY;
                return;
            }
            // The buffer holds 12 columns by 13 rows of 22-pixel cells. The first draw, or a jump
            // of 12 columns or 13 rows, repaints all of it.
            if (lastCellX == -1 && lastCellY == -1 || (x - lastX > 0 ? x - lastX : -(x - lastX)) >= 12
                    || (y - lastY > 0 ? y - lastY : -(y - lastY)) >= 13) {
                drawRegion(x, y, x + 12, y + 13);
            } else {
                // Redraw only the strips of cells that scrolled into view.
                int minCol = newCellX >= lastTouchX ? lastX : x;
                int minRow = newCellY >= lastTouchY ? lastY : y;
                int maxCol = x + lastX - minCol;
                int maxRow = y + lastY - minRow;
                int colFrom = lastTouchX < newCellX ? minCol + 12 : minCol;
                int colTo = colFrom - minCol + maxCol;
                // When the camera moves within one cell column, the strip would be zero columns
                // wide, so it is widened by one toward the side the camera moved.
                if (colFrom == colTo) {
                    if (newCellX > lastTouchX)
                        colFrom--;
                    else if (newCellX < lastTouchX)
                        colTo++;
                }
                int rowStart = lastTouchY <= newCellY ? maxRow : minRow;
                drawRegion(colFrom, rowStart, colTo, rowStart + 13);
                int rowFrom = lastTouchY < newCellY ? minRow + 13 : minRow;
                int rowTo = lastTouchY < newCellY ? maxRow + 13 : maxRow;
                if (rowFrom == rowTo) {
                    if (newCellY > lastTouchY)
                        rowFrom--;
                    else if (newCellY < lastTouchY)
                        rowTo++;
                }
                drawRegion(maxCol, rowFrom, minCol + 12, rowTo);
            }
            // Both the cell and the pixel position are stored, so the next call's lastX and lastY
            // match lastCellX and lastCellY.
            lastCellX = x;
            lastCellY = y;
            lastTouchX = newCellX;
            lastTouchY = newCellY;

        }
    }

    /**
     * The map is eight 32x32-cell blocks wide, and animMap picks the pixelData block for each one.
     * Every cell takes its frame from pixelData and a 2-bit value from attrBits, packed four per
     * byte with the highest bits first. Example: cell (40,5) is in block column 1 at cell column
     * 8, and lands at buffer x = 40 % 12 * 22 = 88 when aiOnly is off.
     */
    private static void drawCell(int x, int y) {
        int blockX = x / 32;
        int blockY = y / 32;
        int cellX = x % 32;
        int cellY = y % 32;
        int imageIndex = animMap[blockX + (blockY << 3)] & 31;
        int lookIndex = cellX + (cellY << 5);
        int combined = 
            (pixelData[(imageIndex << 10) + lookIndex] & 0xFF)
            | (attrBits[(imageIndex << 8) + lookIndex / 4] 
                >>> (3 - lookIndex % 4 << 1) & 3) << 16;
        int frameIdx = combined & 65535;
        int group = combined >> 16;
        int pixelX = x * 22;
        int pixelY = y * 22;
        int drawX, drawY;
        if (!aiOnly) { 
            drawX = x % 12 * 22;
            drawY = y % 13 * 22;
        } else {
            drawX = pixelX - (scrollX2 + cameraX3);
            drawY = pixelY - (scrollY2 + cameraY3);
        }
        logoSprite.drawSequenceFlipped(frameIdx, drawX, drawY, group);
    }

    /**
     * Treats clipX and clipY as a width and height. It trims the rectangle horizontally to
     * 0..clipWidth2 and vertically to clipX2..clipX2+clipHeight2, then intersects it with
     * SpriteSheet's tempX, lastY and tempY area. Nothing is drawn when the result is empty. Anchor
     * 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static void drawClippedImage(Image image, int x, int y, int clipX, int clipY, int dx, int dy) {
        if (x < 0) {
            clipX += x;
            x = 0;
        }
        if (y < clipX2) {
            clipY = clipY - clipX2 + y;
            y = clipX2;
        }
        if (x + clipX > 0 + clipWidth2) {
            clipX = 0 + clipWidth2 - x;
        }
        if (y + clipY > clipX2 + clipHeight2) {
            clipY = clipX2 + clipHeight2 - y;
        }
        if (clipX <= 0 || clipY <= 0)
            return;
        int clipLeft = x > 0 ? x : 0;
        int clipTop = y > SpriteSheet.lastY ? y : SpriteSheet.lastY;
        int clipRight = x + clipX > 0 + SpriteSheet.tempX ? 0
                + SpriteSheet.tempX : x + clipX;
        int clipBottom = y + clipY > SpriteSheet.lastY + SpriteSheet.tempY ? SpriteSheet.lastY
                + SpriteSheet.tempY
                : y + clipY;
        screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        screenGraphics.drawImage(image, dx, dy, 20);
    }

    /**
     * Draws element 25 of the sprite into the wrapped buffer at offsetX, offsetY, whose low 8 bits
     * are dropped, relative to the camera rounded down to whole cells. For example, cameraX3 100
     * gives tileCamX 88. The palette is shifted the same way as in drawRegion and then restored.
     */
    static void drawLayerAt(SpriteSheet sprite, int arg1, int animFrame,
            int offsetX, int offsetY, int flag) {
        int oldPaletteVal = sprite.getPalette();
        if (sprite.needsRedraw) {
            if (centerView) {
                sprite.setPalette(sprite.getPalette() + sprite.paletteCount
                        / 2);
            } else {
                sprite.setPalette(sprite.getPalette());
            }
        }
        sprite.measureBounds(tmpCoords, 25, 0, offsetX, offsetY, 0);
        int tileCamX = cameraX3 / 22 * 22;
        int tileCamY = cameraY3 / 22 * 22;
        int bgMinX = (tmpCoords[0] >> 8) - tileCamX;
        int bgMinY = (tmpCoords[1] >> 8) - tileCamY;
        int bgMaxX = (offsetX >> 8) - tileCamX;
        int bgMaxY = (offsetY >> 8) - tileCamY;
        int modX = tileCamX % 264;
        int modY = tileCamY % 286;
        int clampedX = bgMaxX + modX;
        int clampedY = bgMaxY + modY;
        int unclampedX = bgMinX + (tmpCoords[2] - tmpCoords[0]);
        int unclampedY = bgMinY + (tmpCoords[3] - tmpCoords[1]);
        int viewW = 264 - modX;
        int viewH = 286 - modY;
        SpriteSheet.setGraphics(drawGraphics);
        // Each of up to four draws covers one quadrant of the wrap: as drawn, beyond the right
        // edge shifted by -264, beyond the bottom shifted by -286, or both.
        if (bgMinX < viewW && bgMinY < viewH) {
            drawGraphics.setClip(modX, modY, viewW, viewH);
            sprite.drawElement(25, 0, clampedX, clampedY, 0);
        }
        if (unclampedX > viewW && bgMinY < viewH) {
            drawGraphics.setClip(0, modY, modX, viewH);
            sprite.drawElement(25, 0, clampedX - 264, clampedY, 0);
        }
        if (unclampedX > viewW && unclampedY > viewH) {
            drawGraphics.setClip(0, 0, modX, modY);
            sprite.drawElement(25, 0, clampedX - 264, clampedY - 286, 0);
        }
        if (bgMinX < viewW && unclampedY > viewH) {
            drawGraphics.setClip(modX, 0, viewW, modY);
            sprite.drawElement(25, 0, clampedX, clampedY - 286, 0);
        }
        SpriteSheet.restoreGraphics();
        sprite.setPalette(oldPaletteVal);
        // Every drawing path resets the clip to the whole buffer, which the next drawing code in
        // the buffer expects.
        drawGraphics.setClip(0, 0, 264, 286);
    }



    // ---- members from GameEngine.23.java ----
/*
 * Runs the game's camera, its scripted camera sequences and two text screens: a scrolling list and
 * a paged text block. Positions are fixed-point values with 8 fractional bits, so x >> 8 gives
 * pixels. setCamera snaps the view at once and clamps it to the world bounds. updateCamera and the
 * script opcodes only set a goal and a velocity in camGoalX/Y and camVelocityX/Y. stepScript is
 * the per-tick entry for a script: it runs the current opcode and calls advanceScript to decode
 * the next one. paintScroll and paintText draw text into the wrapping off-screen buffer drawn
 * through drawGraphics, which paintScroll then copies to the screen.
 */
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
        return x < cursorSlot + 61440 && y < tileCursorX + 65024 && x > cursorSlot && y > tileCursorX;
    }

    /**
     * Measures the sprite's box from pos - stats[2..3], with width and height taken from
     * envelopeState. The box must overlap the view with a strict inequality on every side. In
     * aiOnly mode the view is replaced by the cullLeft/cullTop/cullWidth/cullHeight rectangle
     * offset from the camera.
     */
    public static boolean isSpriteVisible(Sprite sprite) {
        if (!aiOnly) {
            if (sprite.posX - sprite.stats[2] + sprite.dims[0] <= cursorSlot || sprite.posY - sprite.stats[3] + sprite.dims[1] <= tileCursorX || sprite.posX - sprite.stats[2] >= cursorSlot + 61440 || sprite.posY - sprite.stats[3] >= tileCursorX + 65024) {
                return false;
            }
            return true;
        }
        if (sprite.posX - sprite.stats[2] + sprite.dims[0] <= cursorSlot + cullLeft || sprite.posY - sprite.stats[3] + sprite.dims[1] <= tileCursorX + cullTop || sprite.posX - sprite.stats[2] >= cursorSlot + cullLeft + cullWidth || sprite.posY - sprite.stats[3] >= tileCursorX + cullTop + cullHeight) {
            return false;
        }
        return true;
    }

    /**
     * Jumps the camera instead of easing it. It also makes the goal equal the position and zeroes
     * the velocity, so no leftover motion continues.
     */
    static void setCamera(int x, int y) {
        cursorSlot = x;
        tileCursorX = y;
        cursorSlot = 0 > cursorSlot ? 0 : cursorSlot;
        tileCursorX = 0 > tileCursorX ? 0 : tileCursorX;
        cursorSlot = cursorSlot > 1380096 ? 1380096 : cursorSlot;
        tileCursorX = tileCursorX > 835840 ? 835840 : tileCursorX;
        cameraX3 = cursorSlot >> 8;
        cameraY3 = tileCursorX >> 8;
        tileCursorY = cursorSlot;
        rowSlot = tileCursorX;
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
                direction = ((focusSprite.attrs[1] >> 2) << 2);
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
        int animFrame = (focusSprite.flags & 3) == 3 ? (focusSprite.energy << 4) / 22 * 20 / Sprite.speedTable[0][6] : 10;
        // Scales pixel velocity by 22/16; for example velX = 2560 is 10 pixels, giving 10 * 22 /
        // 16 = 13.
        camVelocityX = (velX >> 8) * 22 / 16;
        camVelocityY = (velY >> 8) * 22 / 16;
        // For 200 clock units after a key press there is no lead and no velocity.
        if (focusSprite == player && animClock - idleTime >= 0L && animClock - idleTime < 200L) {
            animFrame = 0;
            camVelocityX = 0;
            camVelocityY = 0;
        }
        byte direction = focusSprite.attrs[1];
        // A non-negative Actor.currentMode overrides the facing and reverses the lead.
        if (Sprite.lastDirection >= 0) {
            direction = Sprite.lastDirection;
            animFrame = -animFrame;
        }
        if (focusSprite != player && (focusSprite.flags & 3) != 3) {
            // Subtracting 30720 and 32512 (120 and 127 shifted left by 8) puts the actor's center
            // in the middle of the 240 by 254 view.
            tileCursorY = focusSprite.getCenterX() - 30720;
            rowSlot = focusSprite.getCenterY() - 32512;
            return;
        }
        // The facing, times 16, becomes an angle for peekCos; only the signs of the two results
        // are used, adding a fixed offset of ±5632 (11 << 9) on each axis.
        int dir = 256 - (direction << 4);
        int peekCosSin = sine(dir + 0);
        dir = 64 - (256 - (direction << 4));
        int peekSinCos = sine(dir + 0);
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
        tileCursorY = horizontalExtension + focusSprite.getCenterX() - 30720 + animFrame * 22 / 16 * 240 * peekCosSin / 50;
        rowSlot = verticalExtension + focusSprite.getCenterY() - 32512 + animFrame * 22 / 16 * 254 * peekSinCos / 50;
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
            tileCursorY = focusSprite.getCenterX() - 30720;
            rowSlot = focusSprite.getCenterY() - 32512;
            camVelocityX = 0;
            camVelocityY = 0;
            setCamera(tileCursorY, rowSlot);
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
                    setCamera(tileCursorY, rowSlot);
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
                    if (focusSprite.attrs[2] == -1) {
                        cameraState = 0;
                        focusSprite = player;
                        return true;
                    }
                    if (script[eventSlot] == 7 && focusSprite.attrs[6] == 2) {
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
                    if (focusSprite.attrs[2] != -1) {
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
                    Sprite boss = spriteLists[2];
                    while (boss != null) {
                        if (boss.attrs[6] == 10 && ((boss.flags & 0x1000000) == 0 || isSpriteVisible(boss))) {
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
                    Sprite newFocus;
                    int listIndex = -1;
                    if (script[eventSlot + 1] == 0) {
                        listIndex = 2;
                    } else if (script[eventSlot + 1] == 1) {
                        listIndex = 3;
                    } else if (script[eventSlot + 1] == 2) {
                        listIndex = 0;
                    }
                    for (newFocus = spriteLists[listIndex]; newFocus != null; newFocus = newFocus.next) {
                        if ((newFocus.flags & 0x800) == 0 || newFocus.lastCell != script[eventSlot + 2]) continue;
                        break;
                    }
                    focusSprite = newFocus;
                } else {
                    focusSprite = player;
                }
                // Opcode 12 changes the focus but keeps the current goal.
                if (type != 12) {
                    tileCursorY = focusSprite.getCenterX() - 30720;
                    rowSlot = focusSprite.getCenterY() - 32512;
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
                    tileCursorY = toPixelX(script[eventSlot + 3], script[eventSlot + 2]) + (getCellFlagA(script[eventSlot + 3], script[eventSlot + 2]) / 2 << 8);
                    rowSlot = toPixelY(script[eventSlot + 3], script[eventSlot + 2]) + (getCellFlagB(script[eventSlot + 3], script[eventSlot + 2]) / 2 << 8);
                } else if (script[eventSlot + 1] == 4) {
                    byte anim = script[eventSlot + 3];
                    int cell = animMap[anim] & 0x1F;
                    tileCursorY = EntityLogic.getTileX(cell, script[eventSlot + 2]) + (tileOffsetX[anim] << 8);
                    rowSlot = EntityLogic.getTileY(cell, script[eventSlot + 2]) + (tileOffsetY[anim] << 8);
                }
                tileCursorY -= 30720;
                rowSlot -= 32512;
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
        tileCursorY = 0 > tileCursorY ? 0 : tileCursorY;
        rowSlot = 0 > rowSlot ? 0 : rowSlot;
        tileCursorY = tileCursorY > 1380096 ? 1380096 : tileCursorY;
        rowSlot = rowSlot > 835840 ? 835840 : rowSlot;
        // Opcodes 8, 10 and 11 set no velocity.
        if (type == 8 || type == 11 || type == 10) {
            return false;
        }
        if (cameraState == 2) {
            // Covers the distance in 12500 units per step of speed. Any nonzero result smaller
            // than 45 in size (|v| * 125 < 5632) is raised to ±45; for example a distance of
            // 100000 gives 8, which becomes 45.
            camVelocityX = (tileCursorY - cursorSlot) / 12500;
            camVelocityY = (rowSlot - tileCursorX) / 12500;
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
            menuSprite.setLineSpacing(2);
        } else {
            menuSprite.setLineSpacing(1);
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
        short[] dimensions = menuSprite.wrapText(text2, 222, 298);
        SpriteSheet.setGraphics(drawGraphics);
        menuSprite.drawWrappedText(text2, dimensions, 120, 150, 0, -1, 3);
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


    // ---- members from GameEngine.24.java ----
/*
 * Holds the game's global state in static fields. It saves that state to, and loads it from, a
 * single record with a fixed 191-byte layout in the MIDP record store, and it resets the state for
 * a new game. It also builds the per-tile lookup tables and the draw queue used to paint map
 * sprites. maketab must run after sprite sheet 20 and spriteData are ready, because
 * collectRectFiltered reads the cellIndex and cellSprites tables it fills. renderRegion empties
 * drawQueue before collectRegion adds to it. dirtyRect is shared scratch space for maketab and
 * collectRegion, and collectRectFiltered rewrites the rect it is given.
 */
/////////////////////////////////////////////////////////////////
// GameEngine Основной класс движка игры
/////////////////////////////////////////////////////////////////
    // save (true) or load (false) the game state in the record store
    private static boolean syncSaveData(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        boolean done = false;
        try {
            // Only the first record in the enumeration is used, so one save slot always holds the
            // whole state.
            enumeration = (store = RecordStore.openRecordStore("AmericanGangster", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) frame;
                saveBuffer[1] = (byte) (hintsEnabled ? 1 : 0);
                saveBuffer[2] = controlMode;
                // activeCharacter is written both here and at byte 11, so both bytes hold the same
                // value.
                saveBuffer[189] = difficulty;
                saveBuffer[190] = (byte) (autoSave ? 1 : 0);
                // Only the active slot is capped to nine digits before it is written; the other
                // slot is written as it is.
                if (costTable[difficulty] > 999999999) {
                    costTable[difficulty] = 999999999;
                }
                // Each int is stored big-endian in four bytes. For example, 70000 (0x00011170) is
                // written as 0, 1, 17, 112.
                saveBuffer[3] = (byte) (costTable[0] >> 24);
                saveBuffer[4] = (byte) (costTable[0] >>> 16);
                saveBuffer[5] = (byte) (costTable[0] >>> 8);
                saveBuffer[6] = (byte) costTable[0];
                saveBuffer[7] = (byte) (costTable[1] >> 24);
                saveBuffer[8] = (byte) (costTable[1] >>> 16);
                saveBuffer[9] = (byte) (costTable[1] >>> 8);
                saveBuffer[10] = (byte) costTable[1];
                saveBuffer[11] = difficulty;
                saveBuffer[12] = animData2[0];
                saveBuffer[13] = animData2[1];
                saveBuffer[14] = (byte) difficultyIndex;
                saveBuffer[15] = (byte) health;
                System.arraycopy(bits, 0, saveBuffer, 16, 3);
                System.arraycopy(bitFlags, 0, saveBuffer, 19, 15);
                // One point per 100000 of money plus bonus, at most 25. For example, 1,234,567
                // gives 12.
                int moneyScore = 25 > (costTable[difficulty] + bonusAmount) / 100000
                        ? (costTable[difficulty] + bonusAmount) / 100000 : 25;
                // count the entries whose 2-bit state is 2
                int completed = 0;
                for (int i = 0; i < 60; i++) {
                    // Entry i sits in byte i/4, at bit 2*(i%4). For example, entry 5 is bits 2 and
                    // 3 of meta[1].
                    if (((bitFlags[i / 4] & 0xff) >> (i % 4 << 1) & 3) == 2) {
                        completed++;
                    }
                }
                // Up to 75 points come from the 60 entries. For example, 30 completed entries give
                // 30*75/60 = 37, and with 12 money points the score is 49.
                rank = (byte) (moneyScore + completed * 75 / 60);
                saveBuffer[34] = rank;
                saveBuffer[35] = (byte) bonus1;
                saveBuffer[36] = (byte) bonus2;
                saveBuffer[37] = (byte) bonus3;
                // one bit per entry, packed from byte 38 on
                saveBuffer[38] = 0;
                saveBuffer[39] = 0;
                // Entries 0 to 7 go to bits 0 to 7 of byte 38, and entries 8 to 10 go to bits 0 to
                // 2 of byte 39.
                int byteIndex = 0;
                for (int i = 0; i < 11; i++) {
                    if (i != 0 && i % 8 == 0) {
                        byteIndex++;
                    }
                    // Only bit 0 of each last_count value is kept on load, so these are treated as
                    // 0 or 1 flags.
                    saveBuffer[38 + byteIndex] |= eventFlags[i] << i - (byteIndex << 3);
                }
                for (int i = 0; i < 11; i++) {
                    // Bytes 42 to 85 hold the eleven values, four bytes each.
                    saveBuffer[42 + (i << 2)] = (byte) (scores[i] >> 24);
                    saveBuffer[42 + (i << 2) + 1] = (byte) (scores[i] >>> 16);
                    saveBuffer[42 + (i << 2) + 2] = (byte) (scores[i] >>> 8);
                    saveBuffer[42 + (i << 2) + 3] = (byte) scores[i];
                }
                for (int i = 0; i < 11; i++) {
                    saveBuffer[86 + i] = initialCounters[i];
                }
                // One byte, read back as 0 to 255.
                saveBuffer[97] = (byte) gold;
                for (int i = 0; i < 5; i++) {
                    saveBuffer[98 + (i << 2)] = (byte) (levelFlags[0][i] >> 24);
                    saveBuffer[98 + (i << 2) + 1] = (byte) (levelFlags[0][i] >>> 16);
                    saveBuffer[98 + (i << 2) + 2] = (byte) (levelFlags[0][i] >>> 8);
                    saveBuffer[98 + (i << 2) + 3] = (byte) levelFlags[0][i];
                    saveBuffer[118 + (i << 2)] = (byte) (levelFlags[1][i] >> 24);
                    saveBuffer[118 + (i << 2) + 1] = (byte) (levelFlags[1][i] >>> 16);
                    saveBuffer[118 + (i << 2) + 2] = (byte) (levelFlags[1][i] >>> 8);
                    saveBuffer[118 + (i << 2) + 3] = (byte) levelFlags[1][i];
                }
                // The current range is saved, but on load it becomes both the range and the
                // current range.
                saveBuffer[138] = keyLeftSaved;
                saveBuffer[139] = keyRightSaved;
                for (int i = 0; i < 14; i++) {
                    // Each short takes two big-endian bytes, 140 to 167. On load they are joined
                    // without sign extension, so the 16 bits come back exactly.
                    saveBuffer[140 + (i << 1)] = (byte) (comboValues[i] >>> 8);
                    saveBuffer[140 + (i << 1) + 1] = (byte) comboValues[i];
                }
                for (int i = 0; i < 7; i++) {
                    saveBuffer[168 + i] = flagBytes[i];
                }
                // time is stored in seconds
                int seconds = (int) (frameStartTime / 1000L);
                saveBuffer[182] = (byte) (seconds >> 24);
                saveBuffer[183] = (byte) (seconds >>> 16);
                saveBuffer[184] = (byte) (seconds >>> 8);
                saveBuffer[185] = (byte) seconds;
                saveBuffer[186] = (byte) (muted ? 1 : 0);
                saveBuffer[187] = (byte) (mafiaNoticed ? 1 : 0);
                saveBuffer[188] = (byte) (isLoaded ? 1 : 0);
                // An existing record is overwritten in place; a record is added only when the
                // store is empty.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                done = true;
            } else {
                try {
                    byte[] record;
                    // A record of any other length is ignored: done stays false and no field is
                    // changed.
                    if ((record = store.getRecord(enumeration.nextRecordId())).length == 191) {
                        frame = record[0] & 0xff;
                        hintsEnabled = record[1] == 1;
                        controlMode = record[2];
                        // Overwritten a few lines below by byte 11, which holds the same value.
                        difficulty = record[189];
                        autoSave = record[190] == 1;
                        costTable[0] = (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8
                                | record[6] & 0xff;
                        costTable[1] = (record[7] & 0xff) << 24 | (record[8] & 0xff) << 16 | (record[9] & 0xff) << 8
                                | record[10] & 0xff;
                        difficulty = record[11];
                        animData2[0] = record[12];
                        animData2[1] = record[13];
                        difficultyIndex = record[14];
                        health = (short) record[15];
                        System.arraycopy(record, 16, bits, 0, 3);
                        System.arraycopy(record, 19, bitFlags, 0, 15);
                        rank = record[34];
                        bonus1 = record[35];
                        bonus2 = record[36];
                        bonus3 = record[37];
                        int byteIndex = 0;
                        for (int i = 0; i < 11; i++) {
                            if (i != 0 && i % 8 == 0) {
                                byteIndex++;
                            }
                            // Reverses the bit packing of the save. For example, entry 9 reads bit
                            // 1 of byte 39.
                            eventFlags[i] = (byte) (record[38 + byteIndex] >> i - (byteIndex << 3) & 1);
                        }
                        for (int i = 0; i < 11; i++) {
                            scores[i] = (record[42 + (i << 2)] & 0xff) << 24
                                    | (record[42 + (i << 2) + 1] & 0xff) << 16
                                    | (record[42 + (i << 2) + 2] & 0xff) << 8 | record[42 + (i << 2) + 3] & 0xff;
                        }
                        for (int i = 0; i < 11; i++) {
                            initialCounters[i] = record[86 + i];
                        }
                        gold = record[97] & 0xff;
                        for (int i = 0; i < 5; i++) {
                            levelFlags[0][i] = (record[98 + (i << 2)] & 0xff) << 24
                                    | (record[98 + (i << 2) + 1] & 0xff) << 16
                                    | (record[98 + (i << 2) + 2] & 0xff) << 8 | record[98 + (i << 2) + 3] & 0xff;
                            levelFlags[1][i] = (record[118 + (i << 2)] & 0xff) << 24
                                    | (record[118 + (i << 2) + 1] & 0xff) << 16
                                    | (record[118 + (i << 2) + 2] & 0xff) << 8 | record[118 + (i << 2) + 3] & 0xff;
                        }
                        // Slot 1 of each debt row is never taken from the record.
                        levelFlags[0][1] = chargeRates[1];
                        levelFlags[1][1] = chargeRates[1];
                        // Both the range and the current range are set from the same two saved
                        // bytes.
                        keyLeft = record[138];
                        keyRight = record[139];
                        keyLeftSaved = keyLeft;
                        keyRightSaved = keyRight;
                        for (int i = 0; i < 14; i++) {
                            comboValues[i] = (short) ((record[140 + (i << 1)] & 0xff) << 8
                                    | record[140 + (i << 1) + 1] & 0xff);
                        }
                        for (int i = 0; i < 7; i++) {
                            flagBytes[i] = record[168 + i];
                        }
                        // The saved seconds are turned back into milliseconds.
                        frameStartTime = ((record[182] & 0xff) << 24 | (record[183] & 0xff) << 16 | (record[184] & 0xff) << 8
                                | record[185] & 0xff) * 1000;
                        muted = record[186] != 0;
                        mafiaNoticed = record[187] != 0;
                        isLoaded = record[188] != 0;
                        // Set when entry 0 of the 2-bit states holds state 2; it is never cleared
                        // here.
                        if ((bitFlags[0] & 3) == 2) {
                            recent = true;
                        }
                        done = true;
                    }
                } catch (InvalidRecordIDException e) {
                    // no saved record yet
                    enumeration.reset();
                }
            }
        } catch (RecordStoreException e) {
            // the record store could not be used
            done = false;
        } finally {
            // Runs on every path, so the enumeration and the store are released even after an
            // exception.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            // Asks the VM to reclaim the record buffers.
            System.gc();
        }
        // True only when a full save was written or a 191-byte record was loaded.
        return done;
    }

    // начальное состояние новой игры
    private static void resetState2() {
        frameStartTime = 0L;
        hitCount = 0;
        elapsed = 0;
        activeIndex = -1;
        bonus1 = 0;
        bonus2 = 0;
        bonus3 = 0;
        costTable[0] = 10;
        costTable[1] = 10;
        health = 100;
        difficulty = 0;
        lastSlot = 0;
        autoSave = true;
        animData2[0] = 3;
        animData2[1] = 0;
        difficultyIndex = 0;
        isLoaded = false;

        for (int w = 0; w < bitFlags.length; w++) {
            bitFlags[w] = 0;
        }
        // Entry 0 starts in state 1, and every other entry starts in state 0.
        bitFlags[0] = 0x1;

        for (int w = 0; w < 14; w++) {
            comboValues[w] = 0;
        }

        for (int i = 0; i < 11; i++) {
            eventFlags[i] = 0;
            scores[i] = 0;
            initialCounters[i] = 0;
        }

        gold = 0;
        for (int x = 0; x < 5; x++) {
            levelFlags[0][x] = 0;
            levelFlags[1][x] = 0;
        }

        for (int k = 0; k < 7; k++) {
            flagBytes[k] = 0;
        }

        for (int w = 0; w < 3; w++) {
            bits[w] = 0;
        }

        clearFollowers();
        storeFollowerTypes();

        // Same default as the load path uses for slot 1.
        levelFlags[0][1] = chargeRates[1];
        levelFlags[1][1] = chargeRates[1];

        keyRight = 27;
        keyLeft = 0;
        keyLeftSaved = 0;
        keyRightSaved = keyRight;
        currentLevel3 = -1;
        statusMessage = "";
        controlMode = 0;
        recent = false;

        // The fresh state is written at once, replacing any existing saved game.
        syncSaveData(true);

        // Cleared after the save; this field is not part of the record.
        pauseTime = 0L;
        SpriteSheet.effectActive = false;
    }

    // entry: описание спрайта, offset: начало записи в нём
    private static void drawEntry(short[] entry, int offset, int screenX, int screenY) {

        SpriteSheet item_ss;

        // Reads fields 2, 3 and 4 of the record that starts at offset.
        short frameId = entry[offset + 2],
                seqId = entry[offset + 3],
                flags = entry[offset + 4];

        item_ss = sprites[20];

        // A frame wins over a sequence; only the low three bits of the flags are passed on as the
        // draw transform.
        if (frameId != -1) {
            item_ss.drawFrame(frameId, screenX, screenY,
                    flags & 0x07);
            return;
        }
        if (seqId != -1) {
            item_ss.drawSequence(seqId, screenX, screenY, flags & 0x07);
        }
    }

    // ==================================================================
    // tabulate tile-sprite pairs
    private static final void maketab() {
        // One shared buffer of 1536 entries for each tile type. Slice ends are stored in 11 bits,
        // and 1536 fits below the 2047 limit.
        short[] spriteSequence = new short[1536];
        SpriteSheet s = sprites[20];

        // Tile types whose spriteData entry is null keep null rows here, and collectRectFiltered
        // skips them.
        cellIndex = new int[18][];
        cellSprites = new short[18][];

        for (int sprite_type = 0;
                sprite_type < 18;
                sprite_type++) {
            short[] spr;

            if ((spr = spriteData[sprite_type]) == null) {
                continue;
            }
            // The 256 cells form a 16 by 16 grid of 44-pixel cells, 704 pixels on each side.
            cellIndex[sprite_type] = new int[256];

            // по всем клеткам
            int cursor = 0;
            for (int cell = 0; cell < 256; cell++) {

                // For example, cell 37 has its corner at x = 5*44 = 220 and y = 2*44 = 88.
                short cell_x = (short) ((cell % 16) * 44);  // левая граница клетки
                short cell_y = (short) ((cell / 16) * 44);  // верхняя граница клетки

                // The cursor runs on across all cells of the type, so each cell owns the slice
                // from start_o up to the cursor.
                short start_o = (short) cursor;

                int spriteOffset;
                // записи спрайтов по 13 значений
                for (int i = 0; i < spr.length; i += 13) {
                    spriteOffset = i;
                    short frame = spr[spriteOffset + 2];
                    int seq_off = spr[spriteOffset + 3];
                    short trans = spr[spriteOffset + 6];
                    // Only sequence sprites are tabulated; single-frame records are left out of
                    // the table.
                    if (frame != -1) {
                        continue;
                    }
                    // With no sequence given, the sequence is looked up from the trans field.
                    if (seq_off == -1) {
                        seq_off = s.getElementIndex(trans, 0);
                    }

                    // Fills dirtyRect with the sprite's bounds, using its position and flags.
                    s.measureSequence(dirtyRect, seq_off,
                            spr[spriteOffset], spr[spriteOffset + 1],
                            spr[spriteOffset + 4]);

                    // translate rect
                    setTileCoords(sprite_type, i / 13, dirtyRect);

                    // вхождение спрайта в область клетки
                    if (!intersects(dirtyRect,
                            cell_x, cell_y,
                            (cell_x + 44), (cell_y + 44))) {
                        continue;
                    }
                    // спрайт в области тайла

                    if ((dirtyRect[0] < 0)
                            || (dirtyRect[1] < 0)
                            || (dirtyRect[2] > 704)
                            || (dirtyRect[3] > 704)) {
                        // выезжает за границы
                        spriteSequence[cursor] = (short) -(i / 13);
                    } else {
                        // A record that stays inside the tile is stored as a positive number;
                        // readers take the absolute value, then multiply by 13 to get its offset.
                        spriteSequence[cursor] = (short) ((i / 13));
                    }

                    cursor++;
                    // When the buffer is full, the build stops completely.
                    if (cursor >= spriteSequence.length) {
                        return;
                    }
                } //end for i
                // start in bits 11..21, end in bits 0..10
                cellIndex[sprite_type][cell] = (start_o << 11) | (cursor & 0x7ff);
            } // end cell

            // локальный кэш спрайтов для текущего типа карты/тайла
            cellSprites[sprite_type] = new short[cursor];
            // Only the used part of the buffer is copied, so the next tile type can reuse it.
            System.arraycopy(spriteSequence, 0, cellSprites[sprite_type], 0, cursor);

        } // end values

    }

    // добавить все спрайты, проходящие через rect
    // в список на отрисовку
    private static void collectRect(int[] rect) {
        // -1000000 turns off the y-line cut, and id -1 makes a match in any group count as a
        // duplicate.
        collectRectFiltered(rect, -1000000, -1, false, -1);
    }

    /**
     * The y-line cut applies at xoff, and duplicates are checked only within group id.
     */
    private static void collectRectLimited(int[] rect, int xoff, int id) {
        collectRectFiltered(rect, xoff, id, false, -1);
    }

    /**
     * Each call opens a new group in drawQueue and walks the rectangle in 44-pixel steps. For
     * every tile, it adds the sprites that overlap the cell being visited, as long as they pass
     * the filters and are not already queued. Each group is kept in ascending order of the
     * sprite's bottom y. The rect array is changed in place.
     */
    private static void collectRectFiltered(int[] rect, int xoff, int id, boolean onlyHitEffect, int hint) {

        final int item_mask = 0x3ff;

        // separator
        drawQueue[queueSize++] = -1;
        // From here on, rect is clamped to the 128 by 80 tile map of 44-pixel tiles.
        rect[0] -= cameraX4;
        rect[1] -= cameraY4;
        rect[2] -= cameraX4;
        rect[3] -= cameraY4;

        // The left and top edges are clamped to 0.
        if (rect[0] < 0) {
            rect[0] = 0;
        }
        if (rect[1] < 0) {
            rect[1] = 0;
        }

        // The right and bottom edges are clamped to the last pixel of the 128 by 80 map.
        if (rect[2] >= (128 * 44)) {
            rect[2] = (128 * 44) - 1;
        }
        if (rect[3] >= (80 * 44)) {
            rect[3] = (80 * 44) - 1;
        }

        // Rounds up to whole tiles. For example, a width of 100 gives (100+43)/44 = 3 steps.
        int xrx = (rect[2] - rect[0] + 44 - 1) / 44;
        int yrx = (rect[3] - rect[1] + 44 - 1) / 44;
        if ((xrx <= 0) || (yrx <= 0)) {
            return;
        }

        int yyl = rect[1];
        // The loops are inclusive, and the last step is clamped to the edge. With width 100, x
        // takes the values 0, 44, 88 and then 100, so the right edge is always sampled.
        for (int t = 0; t <= yrx; t++) {
            int xwl = rect[0];
            for (int rr = 0; rr <= xrx; rr++) {

                // Pixel coordinates are shifted left by 8 before they are passed to tileIndex.
                int tiles = tileIndex(xwl << 8, yyl << 8);
                int tile_id = animMap[tiles] & 0x1f;

                if (cellIndex[tile_id] != null) {
                    int offsetX = tileOffsetX[tiles];
                    int offsetY = tileOffsetY[tiles];

                    int x = (xwl - offsetX) / 44;
                    int y = (yyl - offsetY) / 44;

                    // The cell number within the tile's 16 by 16 grid, matching the layout that
                    // maketab built.
                    int dsa = (y << 4) + x;

                    // Bit 22 lies above the two 11-bit fields, so marking the cell does not change
                    // the decoded slice.
                    cellIndex[tile_id][dsa] |= 0x00400000;
                    // for each sprite in sequence
                    int ww = (cellIndex[tile_id][dsa] >> 11) & 0x7ff;
                    int ww2 = cellIndex[tile_id][dsa] & 0x7ff;

                    short[] ital = spriteData[tile_id];
                    for (int t2 = ww; t2 < ww2; t2++) {

                        short m;
                        // Record numbers may be stored negative, so the absolute value is taken
                        // before it becomes a record offset.
                        int sid = ((m = cellSprites[tile_id][t2]) > 0 ? m : -m) * 13;

                        // In effect mode, a record is kept if it has a trans value or an effect
                        // marker. Otherwise only records without an effect marker are kept.
                        if (onlyHitEffect) {
                            if (ital[sid + 6] == -1) {
                                if (ital[sid + 7] == 0) {
                                    continue;
                                }
                            }
                        } else {
                            if (ital[sid + 7] != 0) {
                                continue;
                            }
                        }

                        short flags = ital[sid + 4];
                        int seqIndex = ital[sid + 3];
                        // Effect sprites use -1 as their sequence when the filters below are
                        // checked.
                        if (ital[sid + 7] != 0) {
                            seqIndex = -1;
                        }

                        // Flag 0x20 moves the sequence to the one three places later.
                        if ((flags & 0x20) != 0) {
                            seqIndex += 3;
                        }

                        // спрайты выше линии xoff и hidestand не рисуем
                        boolean cond = (xoff != -1000000) && (ital[sid + 1] + offsetY <= xoff)
                                && ((ital[sid + 1] + offsetY <= xoff - 30) || (seqIndex != 26))
                                && (ital[sid + 7] == 0);
                        // Sequences 181 to 187 are always left out, whatever the y line is.
                        cond = cond || ((seqIndex >= 181) && (seqIndex <= 187));
                        // Hint 5 also leaves out sequences 58 to 64.
                        if ((hint == 5) && ((seqIndex >= 58) && (seqIndex <= 64))) {
                            cond = true;
                        }

                        if (cond) {
                            continue;
                        }

                        // спрайт + тип + тайл
                        int item = (sid & 0xfff) << 20 | (tile_id & item_mask) << 10 | tiles & item_mask;

                        // check for duplicates
                        boolean add = true;
                        // The match ignores the low 10 bits, so the same record of the same tile
                        // type counts as a duplicate whatever the tile position. Only the first
                        // match is examined.
                        for (int t3 = 0, group = -1; t3 < queueSize; t3++) {
                            // separator
                            if (drawQueue[t3] == -1) {
                                // Groups are counted from 0, because the count starts at -1 and
                                // goes up at each separator.
                                group++;
                            } else if (drawQueue[t3] != -2
                                    && (drawQueue[t3] & ~item_mask) == (item & ~item_mask)) {
                                // A match in another group blocks the add only when id is -1.
                                if ((id == group) || (id == -1)) {
                                    add = false;
                                }
                                break;
                            }
                        }
                        if (add) {
                            // keep the current group sorted by sprite y
                            int qq;
                            // Moves later items of the current group up by one until the new
                            // item's y is greater. An item with equal y goes before the item
                            // already queued.
                            for (qq = queueSize; qq > 0 && drawQueue[qq - 1] != -1
                                    && ital[sid + 1] + offsetY
                                    <= spriteData[drawQueue[qq - 1] >> 10 & item_mask][(drawQueue[qq - 1] >> 20 & 0xfff) + 1]
                                    + tileOffsetY[drawQueue[qq - 1] & item_mask]; qq--) {
                                drawQueue[qq] = drawQueue[qq - 1];
                            }
                            drawQueue[qq] = item;
                            queueSize++;
                        }
                    }
                }
                // Steps one tile to the right, but never past the right edge.
                xwl += 44;
                if (xwl >= rect[2]) {
                    xwl = rect[2];
                }
            } // end for tiles
            // Steps one tile down, but never past the bottom edge.
            yyl += 44;
            if (yyl >= rect[3]) {
                yyl = rect[3];
            }
        } // end for rect

    } // end collect_rect

    /**
     * The third and fourth arguments are passed on to collectRegion as a width and a height.
     */
    private static void renderRegion(int x1, int y1, int x2, int y2) {
        // drawing queue
        queueSize = 0;

        // add all tiles contained in line x1,y1,x2,y2
        // + needed sprites
        collectRegion(x1, y1, x2, y2);

        // The value passed is y1 plus half of y2.
        paintObjects(y1 + y2 / 2);

    }

    // сформировать спиок на отрисовку и
    // добавить в него все тайлы и спрайты
    // в прямоугольнике x, y, ширина x1, высота y1
    static final void collectRegion(int x, int y, int x1, int y1) {
        // These sentinels turn off both the y-line cut and the group limit of the duplicate check.
        int centreY = -1;
        int z = -1000000;

        // The width and height become the right and bottom edges.
        dirtyRect[0] = x;
        dirtyRect[1] = y;
        dirtyRect[2] = x + x1;
        dirtyRect[3] = y + y1;
        // This does not clear drawQueue. Callers such as renderRegion reset queueSize first, and
        // each call adds one new group.
        collectRectLimited(dirtyRect, z, centreY);
    }


    // ---- members from GameEngine.25.java ----
/*
 * Draws and hit-tests map objects held as 13-short records in spriteData, all through sprite sheet
 * 20. Both paintObjects and checkTileHit walk drawQueue, whose entries pack a record offset, a
 * spriteData row and a tile index. Each entry's position adds that tile's tileOffsetX/Y to the
 * record's own x,y. collidesWith resets queueSize and calls collectRect with an actor's bounds
 * before checkTileHit scans the queue. checkTileHit tests the stored box in record shorts 9..12
 * first and then a freshly measured rectangle. dirtyRect, savedCoords and markedKeys are shared
 * scratch and result state between these methods.
 */
    /**
     * Draws queued objects whose y is below scrollY2, except sequence 26, which is always drawn if
     * in range, and sequences 181..187, which never are.
     */
    static final void paintObjects(int scrollY2) {
        if (spriteData == null)
            return;

        short[][] savedData = spriteData;
        SpriteSheet sheet = sprites[20];
        int savedPalette = sheet.getPalette();
        if (sheet.needsRedraw) {
            // A centered view shifts the palette by half the palette count; the original is
            // restored after the loop.
            if (centerView) {
                sheet.setPalette(sheet.getPalette() + sheet.paletteCount / 2);
            } else {
                sheet.setPalette(sheet.getPalette());
            }
        }

        // Turn the first end marker into a skip marker
        for (int si = 0; si < queueSize; si++) {
            if (drawQueue[si] == -1) {
                drawQueue[si] = -2;
                break;
            }
        }

        try {
            for (int i = 0; i < queueSize; i++) {
                int encoded = drawQueue[i];
                if (encoded == -2) {
                    continue;
                }
                if (encoded == -1) {  // end sentinel
                    break;
                }

                // Bits 20-31 give the short offset, 10-19 the row and 0-9 the tile. Example: (26
                // << 20) | (3 << 10) | 7 gives offset 26 (record 2), row 3, tile 7.
                int offset = encoded >> 20 & 0xFFF;
                int dataIdx = (encoded >> 10) & 0x3FF;
                int tileIdx = encoded & 0x3FF;

                if (savedData[dataIdx] == null)
                    continue;

                int wx = tileOffsetX[tileIdx];
                int wy = tileOffsetY[tileIdx];

                // A record either belongs to every tile (negative owner) or only to the tile
                // stored in short 5, so shared objects are not drawn once per covering tile.
                if (savedData[dataIdx][offset + 5] < 0 ||
                     savedData[dataIdx][offset + 5] == tileIdx) {
                    short flags = savedData[dataIdx][offset + 4];
                    boolean dynamic = (flags & 0x20) != 0;
                    short frameIdx = savedData[dataIdx][offset + 2];
                    int seqIdx = savedData[dataIdx][offset + 3];
                    short animInst = savedData[dataIdx][offset + 6];

                    // A nonzero override animation replaces the record's own frame, sequence and
                    // animation.
                    if (savedData[dataIdx][offset + 7] != 0) {
                        frameIdx = -1;
                        seqIdx = -1;
                        animInst = savedData[dataIdx][offset + 7];
                    }

                    // Flag 0x20 selects the variant three sequences further on.
                    if (dynamic && seqIdx != -1) seqIdx += 3;

                    int sx = wx + savedData[dataIdx][offset];
                    int sy = wy + savedData[dataIdx][offset + 1];

                    int drawX = sx - cameraX3;
                    int drawY = sy - cameraY3 + 18;

                    if ((sy > scrollY2 || seqIdx == 26) &&
                        (seqIdx < 181 || seqIdx > 187)) {

                        // Entries with a frame index reach this point but are left unmarked, so
                        // they stay live in the queue.
                        if (frameIdx != -1) continue;

                        if (seqIdx != -1) {
                            sheet.drawSequence(seqIdx, drawX, drawY,
                                              flags & 0x07);
                        } else {
                            int el;
                            // With no override, the element follows the global frameCounter. With
                            // an override, it follows the record's counter until the last element,
                            // which is then held. Example: duration 5 and counter 3 picks by 3;
                            // counter 4 or more gives the final element.
                            if (savedData[dataIdx][offset + 7] == 0) {
                                el = sheet.pickElement((int) animInst,
                                    frameCounter);
                            } else if ((savedData[dataIdx][offset + 8] & 0xFF) <
                                sheet.getDuration(savedData[dataIdx][offset + 7]) - 1) {
                                el = sheet.pickElement((int) animInst,
                                    (long) (savedData[dataIdx][offset + 8] & 0xFF));
                            } else {
                                el = sheet.getSequenceLength(animInst) - 1;
                            }
                            sheet.drawElement(animInst, el, drawX, drawY,
                                flags & 0x07);
                        }
                    }

                    // Clearing 0x10 and marking the entry -2 keeps it from being drawn again in
                    // the same pass.
                    savedData[dataIdx][offset + 4] &= ~0x10;
                    drawQueue[i] = -2;
                }
            }
        } catch (Exception e) {
            // Any exception aborts the rest of the pass, but the palette is still restored below.
            System.out.println(e + " for trames paint 1");
        }

        sheet.setPalette(savedPalette);
    }

    // ── Collision detection ──────────────────────────────────────────

    static boolean collidesWith(Sprite component) {
        // Actors with state byte 6 equal to 10 never collide.
        if (spriteData == null || component == null)
            return false;
        if (component.attrs[6] == 10)
            return false;

        int[] bounds = component.mover.render();
        queueSize = 0;

        // When both low flag bits are set, the actor is tested as three boxes. Each box is stored
        // in 8-bit fixed point, so boxX 0x1400 is 20, and is then moved by cameraX4/Y4. The array
        // from getBounds is rewritten in place.
        if ((component.flags & 0x03) == 0x03) {
            // Multi-box collision
            for (int c = 0; c < 3; c++) {
                bounds[0] = Sprite.swathX[c] >> 8;
                bounds[1] = Sprite.swathY[c] >> 8;
                bounds[2] = bounds[0] + (Sprite.swathW[c] >> 8);
                bounds[3] = bounds[1] + (Sprite.swathH[c] >> 8);
                bounds[0] += cameraX4;
                bounds[1] += cameraY4;
                bounds[2] += cameraX4;
                bounds[3] += cameraY4;
                collectRect(bounds);
                if (checkTileHit(bounds, component))
                    return true;
            }
            return false;
        }

        collectRect(bounds);
        return checkTileHit(bounds, component);
    }

    /**
     * Returns true on the first solid overlap. Trigger tiles return false after arming.
     */
    private static boolean checkTileHit(int[] localF, Sprite component) {
        SpriteSheet sheet = sprites[20];

        if (component != null) {
            // Bit 29 is cleared up front and set again only when a 0xFE part is hit.
            component.flags &= ~(1 << 29);
        }

        // Turn the first end marker into a skip marker
        for (int si = 0; si < queueSize; si++) {
            if (drawQueue[si] == -1) {
                drawQueue[si] = -2;
                break;
            }
        }

        for (int i = 0; i < queueSize; i++) {
            int encoded = drawQueue[i];
            if (encoded == -2) {
                continue;
            }
            if (encoded == -1) {  // end sentinel
                break;
            }

            int offset = encoded >> 20 & 0xFFF;
            int dataIdx = (encoded >> 10) & 0x3FF;
            int tileIdx = encoded & 0x3FF;

            // Rows without a cellIndex entry are skipped, even if spriteData holds records for
            // them.
            if (cellIndex[dataIdx] == null)
                continue;

            short[] data = spriteData[dataIdx];
            int wx = tileOffsetX[tileIdx];
            int wy = tileOffsetY[tileIdx];

            if (data[offset + 5] >= 0 && data[offset + 5] != tileIdx)
                continue;

            // Coarse test against the stored box in shorts 9..12. A null actor is tested with a
            // plain rectangle intersection.
            if (component == null) {
                if (!Sprite.rectsOverlap(localF,
                    data[offset + 9] + wx,
                    data[offset + 10] + wy,
                    data[offset + 11] + wx,
                    data[offset + 12] + wy))
                    continue;
            } else {
                if (!component.overlapsSwath(data[offset + 9] + wx,
                    data[offset + 10] + wy,
                    data[offset + 11] + wx,
                    data[offset + 12] + wy))
                    continue;
            }

            short flags = data[offset + 4];
            data[offset + 4] &= ~0x10;
            short frameIdx = data[offset + 2];
            int seqIdx = data[offset + 3];
            short animInst = data[offset + 6];
            if (data[offset + 7] != 0) {
                frameIdx = -1;
                seqIdx = -1;
                animInst = data[offset + 7];
            }

            int sx = wx + data[offset];
            int sy = wy + data[offset + 1];
            if (seqIdx == -1)
                seqIdx = sheet.getElementIndex(animInst, 0);

            // The first part of the sequence decides solidity: only 0xFF and 0xFE block, and
            // entries with a frame index are ignored.
            byte mask = sheet.frameHidden[sheet.partIndex[sheet.partOffset[seqIdx]] & 0xFF];
            if (frameIdx != -1 || (mask & 0xFF) != 0xFF && (mask & 0xFF) != 0xFE)
                continue;

            // Fine test against the measured, flip-aware rectangle.
            sheet.measureBoundsFlipped(dirtyRect, seqIdx, 0, sx, sy,
                flags);

            if (component == null) {
                if (Sprite.rectsOverlap(localF, dirtyRect))
                    return true;
                continue;
            }

            if (!component.overlapsSwath(dirtyRect))
                continue;

            // A multi-box actor touching a trigger tile (sequences 28..39)
            // arms it once and records its key.
            if ((component.flags & 0x03) == 0x03 &&
                seqIdx >= 28 && seqIdx <= 39) {
                // A trigger arms only while no override is running. Sequences 28-33 get override
                // 16 and 34-39 get 15, the counter restarts, and the view area is redrawn in
                // 22-pixel cells. Example: cameraX3 100 gives cells 4 to 16.
                if (data[offset + 7] == 0) {
                    {
                        int sheetCopy = dataIdx;
                        int combined = sheetCopy << 16 | offset;
                        int found;
                        for (found = 0; found < markCount; found++) {
                            if (combined == markedKeys[found])
                                break;
                        }
                        if (found >= markCount && markCount < 50) {
                            markedKeys[markCount++] = combined;
                        }
                    }
                    if (seqIdx < 34) {
                        data[offset + 7] = 16;
                    } else {
                        data[offset + 7] = 15;
                    }
                    int dy1 = cameraX3, dz1 = cameraY3;
                    int cx = dy1 / 22, cy = dz1 / 22;
                    drawRegion(cx, cy, cx + 12, cy + 13);
                    data[offset + 8] = 0;
                    sheet.measureSequence(dirtyRect, seqIdx, data[offset], data[offset + 1],
                        flags);
                    // offset / 13 turns the short offset into the record index that setTileCoords
                    // expects.
                    setTileCoords(dataIdx, offset / 13, dirtyRect);
                }
                return false;
            }

            // 0xFE parts are solid and also flag the actor and save the hit rectangle.
            if ((mask & 0xFF) == 0xFE) {
                component.flags |= 0x20000000;
                savedCoords[0] = dirtyRect[0];
                savedCoords[1] = dirtyRect[1];
                savedCoords[2] = dirtyRect[2];
                savedCoords[3] = dirtyRect[3];
            }
            return true;
        }
        return false;
    }

    /**
     * offset is a record index here. The bounding box is recomputed from the record's own x,y
     * without any tile offset and stored back, truncated to shorts.
     */
    private static void updateTileSprite(int sheetIdx, int offset) {
        int fd = offset * 13;  // per-entry record size
        short flags = spriteData[sheetIdx][fd + 4];
        short seqIdx = spriteData[sheetIdx][fd + 2];
        short frameIdx = spriteData[sheetIdx][fd + 3];
        short animInst = spriteData[sheetIdx][fd + 6];
        if (spriteData[sheetIdx][fd + 7] != 0) {
            seqIdx = -1;
            frameIdx = -1;
            animInst = spriteData[sheetIdx][fd + 7];
        }
        short sx = spriteData[sheetIdx][fd];
        short sy = spriteData[sheetIdx][fd + 1];
        // Measurement priority: short 2, then short 3, then the animation. If all three are -1,
        // whatever dirtyRect already held is stored.
        if (seqIdx != -1) {
            sprites[20].measureFrame(dirtyRect, seqIdx, sx,
                sy, flags);
        } else if (frameIdx != -1) {
            sprites[20].measureSequence(dirtyRect, frameIdx, sx, sy,
                flags);
        } else if (animInst != -1) {
            int el;
            if (spriteData[sheetIdx][fd + 7] == 0)
                el = sprites[20].pickElement((int) animInst,
                        frameCounter);
            else if ((spriteData[sheetIdx][fd + 8] & 0xFF) <
                    sprites[20].getDuration(spriteData[sheetIdx][fd + 7]) - 1)
                el = sprites[20].pickElement((int) animInst,
                        (long) (spriteData[sheetIdx][fd + 8] & 0xFF));
            else
                el = sprites[20].getSequenceLength(animInst) - 1;
            sprites[20].measureBounds(dirtyRect, animInst, el,
                sx, sy, flags & 0x07);
        }

        spriteData[sheetIdx][fd + 9] = (short) dirtyRect[0];
        spriteData[sheetIdx][fd + 10] = (short) dirtyRect[1];
        spriteData[sheetIdx][fd + 11] = (short) dirtyRect[2];
        spriteData[sheetIdx][fd + 12] = (short) dirtyRect[3];
    }

    /**
     * offset is a record index; the values are cast to short with no range check.
     */
    private static void setTileCoords(int sheetIdx, int offset, int[] frame) {
        int fd = offset * 13;  // per-entry record size
        spriteData[sheetIdx][fd + 9] = (short) frame[0];
        spriteData[sheetIdx][fd + 10] = (short) frame[1];
        spriteData[sheetIdx][fd + 11] = (short) frame[2];
        spriteData[sheetIdx][fd + 12] = (short) frame[3];
    }

    // ── Tile bounds ─────────────────────────────────────────────────

    private static void drawTile(int cellIdx, int offset) {
        SpriteSheet sheet = sprites[20];
        short[][] data = spriteData;
        // The row comes from the low five bits of animMap, so only rows 0 to 31 are reachable.
        int di = animMap[cellIdx] & 0x1F;
        int wx = tileOffsetX[cellIdx];
        int wy = tileOffsetY[cellIdx];
        int sx = data[di][offset] + wx;
        int sy = data[di][offset + 1] + wy;
        short si = data[di][offset + 3];
        int fi = data[di][offset + 4] & 0x07;
        sheet.measureSequence(dirtyRect, si, sx, sy,
            fi);
    }



    // ---- members from src/GameEngine.java ----
/*
 * Runs the game as a full-screen canvas whose run loop does one update, one sound step and one
 * repaint per frame, paced to at least 125 ms. Resources come from archives of little-endian
 * offset tables: loadResource keeps one archive's entries in chunks, and the take* helpers hand
 * out single entries and clear them. Each frame does work chosen by screenMode, and most modes
 * react to the bitmasks that the key callbacks build. Sounds are queued with queueSound and played
 * on a single Player. Key and pointer callbacks only record state in static fields, which the loop
 * reads on its next frame.
 */
	/**
	 * Checks for strict overlap with rect laid out as {left, top, right, bottom}; edges that only
	 * touch do not count, e.g. rect {0,0,10,10} against left 10 gives false.
	 */
	private static boolean intersects(int[] rect, int left, int top,
			int right, int bottom) {
		return rect[0] < right && rect[2] > left && rect[1] < bottom
				&& rect[3] > top;
	}

	// archive layout: 16-bit entry count, 32-bit offsets, then the entry data
	static void loadResource(String name) {
		// An archive is read again only when loadedArchive does not contain this path as a
		// substring; otherwise the chunks already held are kept.
		String path = name;

		long mask = -1L;
		if (currentResource == null || currentResource.indexOf(path) == -1) {
			// Only one archive is held at a time, so any entries not yet taken from the previous
			// archive are dropped here.
			unloadResource();
			currentResource = path;

			InputStream stream = null;
			try {

				int size = 0;
				int[] offsets;

				stream = path.getClass()
						.getResourceAsStream(path);

				// Entry count and offsets are little-endian, e.g. bytes 03 00 give count 3.
				count = stream.read()
						& 255;
				count += (stream.read() & 255) << 8;
				offsets = new int[count];

				for (int i = 0; i < count; i++) {
					int value = stream.read() & 255;
					int byte1 = stream.read() & 255;
					int byte2 = stream.read() & 255;
					int byte3 = stream.read() & 255;
					value += byte1 << 8;
					value += byte2 << 16;
					value += byte3 << 24;
					offsets[i] = value;
				}

				chunks = new byte[count][];

				// Entry i spans offsets[i] to offsets[i+1], so the final offset only bounds the
				// one before it; entries of size zero stay null.
				for (int i = 0; i < count - 1; i++) {
					if ((size = offsets[i + 1] - offsets[i]) > 0) {
						if ((mask & 1L << i) != 0L) {
							chunks[i] = new byte[size];
							new DataInputStream(stream).readFully(chunks[i]);
						} else {
							stream.skip((long) size);
						}
					}
				}

			} catch (Exception ignored) {
				;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ignored) {
					}
				}
			}

			System.gc();
		}
	}

	static void unloadResource() {

		currentResource = null;
		chunks = null;
		count = 0;
		System.gc();

	}

	/**
	 * Moves ownership of the entry to the caller and clears its slot, so a second take of the same
	 * index returns null.
	 */
	static byte[] takeChunk(int index) {
		byte[] chunk = chunks[index];
		chunks[index] = null;
		return chunk;
	}

	/**
	 * The first byte gives the length (0..255) and that many bytes follow.
	 */
	private static byte[] takeSizedChunk(int index) {
		byte[] chunk = takeChunk(index);
		byte[] result = new byte[chunk[0] & 255];
		System.arraycopy(chunk, 1, result, 0, result.length);
		return result;
	}

	/**
	 * Layout: one count byte, then for each array a length byte followed by its bytes.
	 */
	private static byte[][] takeByteArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		byte[][] result = new byte[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = new byte[length & 255];
			System.arraycopy(chunk, pos, result[i], 0, length & 255);
			pos += length & 255;
		}

		return result;
	}

	/**
	 * Same layout as takeByteArrays, but each length counts 16-bit values, so the position
	 * advances by twice the length.
	 */
	private static short[][] takeShortArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		short[][] result = new short[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = readShorts(chunk, pos, length & 255);
			pos += (length & 255) << 1;
		}

		return result;
	}

	/**
	 * Each length counts 32-bit values, so the position advances by four times the length.
	 */
	private static int[][] takeIntArrays(int index) {
		byte[] chunk = takeChunk(index);
		int pos = 0;
		int[][] result = new int[chunk[pos++] & 255][];

		for (int i = 0; i < result.length; i++) {
			byte length = chunk[pos++];
			result[i] = readInts(chunk, pos, length & 255);
			pos += (length & 255) << 2;
		}

		return result;
	}

	/**
	 * Little-endian pairs, e.g. bytes 0x34 0x12 give 0x1234; the cast to short makes values above
	 * 0x7FFF negative.
	 */
	private static short[] readShorts(byte[] data, int offset, int length) {
		short[] result = new short[length];

		for (int i = 0; i < length; i++) {
			int value = data[offset++] & 255;
			value |= (data[offset++] & 255) << 8;
			result[i] = (short) value;
		}

		return result;
	}

	private static int[] readInts(byte[] data, int offset, int length) {
		int[] result = new int[length];

		for (int i = 0; i < length; i++) {
			int value = data[offset++] & 255;
			value |= (data[offset++] & 255) << 8;
			value |= (data[offset++] & 255) << 16;
			value |= (data[offset++] & 255) << 24;
			result[i] = value;
		}

		return result;
	}

	/**
	 * Returns a value from min up to but not including max, e.g. (3, 7) gives 3..6; equal bounds
	 * return that bound.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int value = ((value = random.nextInt()) < 0) ? -value : value;
			return min + (value % (max - min));
		} else {
			return max;
		}
	}

	/**
	 * Angles wrap at 256 through the & 255 in sine, and cosine reads the table at 64 minus the
	 * angle, a quarter of that period.
	 */
	static int cosine(int angle) {
		return sine(64 - angle);
	}

	static int sine(int angle) {
		return scratch[angle & 255];
	}

	/**
	 * Maps a vector to one of 12 sectors going counter-clockwise with screen y pointing down: 0 is
	 * right, 3 up, 6 left, 9 down. A vector counts as straight when one axis is more than 25/7
	 * times the other; e.g. (10, -2) gives 70 > 50, so 0, while (10, 5) is diagonal with |dx|
	 * larger, so 11.
	 */
	static int directionOf(int dx, int dy) {
		return (((dx > 0) ? dx : -dx) * 7 > (dy > 0 ? dy : -dy) * 25) ? ((dx > 0) ? 0 : 6)
				: (((dy > 0) ? dy : -dy) * 7 > (dx > 0 ? dx : -dx) * 25) ? ((dy > 0) ? 9
						: 3)
						: (((dx > 0) ? dx : -dx) > (dy > 0 ? dy
								: -dy)) ? ((dx > 0) ? ((dy > 0) ? 11
								: 1) : ((dy > 0) ? 7 : 5)) : ((dx > 0) ? ((dy > 0) ? 10 : 2)
								: ((dy > 0) ? 8 : 4));
	}

	/**
	 * Bit-by-bit integer square root over a 16-bit result: for each bit, trial is (2*root + bit) *
	 * bit, the growth of root squared if that bit is set. E.g. n = 10: bit 2 gives trial 4, root
	 * 2, n 6; bit 1 gives trial 5, root 3, n 1; result 3. Negative n never passes a trial and
	 * yields 0.
	 */
	static int isqrt(int n) {
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		long current;
		do {
			current = shift--;
			long trial = (root << 1) + bit << (int) current;
			if (n >= trial) {
				root += bit;
				n = (int) (n - trial);
			}
		} while ((bit >>= 1L) > 0L);
		return (int) root;

	}

	// digits grouped in threes with '.' separators
	private static String formatNumber(int value) {
		// Digits are counted first so the loop knows when to stop; e.g. 1234567 has 7 digits and
		// builds "567", then ".567", and finally "1.234.567".
		String text = "";
		int rest = value > 0 ? value : -value;
		int digits = 0;
		while (rest > 0) {
			rest /= 10;
			digits++;
		}

		rest = value > 0 ? value : -value;

		for (int i = 0; i < digits; i++) {
			text = rest % 10 + text;
			rest /= 10;
			if (i % 3 == 2 && rest > 0) {
				text = "." + text;
			}
		}

		if (value < 0) {
			text = "-" + text;
		} else if (value == 0) {
			text = "0" + text;
		}

		return text;
	}

	/**
	 * Adds a dollar sign to the grouped number, e.g. 1500 becomes "$1.500".
	 */
	private static String formatPrice(int value) {
		String text = "$" + formatNumber(value);

		return new String(text);
	}

	/**
	 * Index 15 is never loaded. The table of 25 sound slots is created on first use, and the data
	 * is taken from archive "/n", which drops any other archive held.
	 */
	private static void loadSound(int index) {
		if (index != 15) {
			if (tileData == null) {
				tileData = new byte[25][];
				failedSound = -1;
				currentSound = -1;
			}

			loadResource("/n");
			tileData[index] = takeChunk(index);
		}
	}

	private static void unloadSound(int index) {
		if (tileData != null) {
			tileData[index] = null;
		}

	}

	/**
	 * frame also sets the playback volume (10 * frame), so at 0 nothing is queued. While a sound
	 * is playing, a request is dropped if its priority value is larger or it is the same sound;
	 * e.g. with sound 8 (80) playing, sound 1 (40) is queued but sound 22 (90) is not.
	 */
	static void queueSound(int index) {
		byte priority = tileCosts[index];
		if (frame != 0) {
			int sound = index;

			try {
				byte effective = priority > 0 ? priority : tileCosts[sound];
				if (currentSound >= 0 && isPlaying(255)
						&& (effective > tileCosts[currentSound] || sound == currentSound)) {
					return;
				}
				// Only the latest request survives; the run loop starts it on a later frame.
				lastScreen = sound;
			} catch (Exception ignored) {
			}

		}
	}

	static void stopSound() {
		stopPlayer(255);
	}

	/**
	 * Any nonzero low byte in mask stops and frees the player and clears both current and pending
	 * sound.
	 */
	private static void stopPlayer(int mask) {
		try {
			if ((mask &= 255) != 0) {
				currentSound = -1;
				lastScreen = -1;
				if (music != null) {
					music.stop();
					music.deallocate();
					music.close();
					music = null;
				}
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * 400 is Player.STARTED in the media API, so this is true only while the player is actually
	 * running.
	 */
	private static boolean isPlaying(int mask) {
		return (mask &= 255) == 0 || music == null ? false : music
				.getState() == 400;
	}

	/**
	 * Brings the canvas back onto the display only after suspend; the run loop skips its frame
	 * work while dirty2 is set.
	 */
	public final void resume() {
		if (dirty2) {
			dirty2 = false;
			Display.getDisplay(GloftAMGA.instance).setCurrent(this);
		}

		this.repaint();
	}

	public final void suspend() {
		dirty2 = true;
	}

	public final void shutdown() {
		// Mode -1 matches no case, so later frames do no mode work.
		screenMode = -1;
		Display.getDisplay(GloftAMGA.instance).setCurrent(null);
		stopPlayer(255);
		syncSaveData(true);
	}

	public final void run() {

		setMode(0);

		this.setFullScreenMode(true);

		animClock = System.currentTimeMillis();

		while (true) {
			// The loop runs until paused2 is set, then stops sound and destroys the app once.
			while (!paused2) {
				try {
					long now = System.currentTimeMillis();
					frameDelta = now - animClock;
					animClock = now;
					Thread.yield();
					if (dirty2) {
						continue;
					}

					int previousKeys = heldKeys;
					// Releases are applied before presses, so a key pressed and released between
					// two frames still shows as held for one frame. Keeping those release bits in
					// flags2 removes the key on the next frame.
					synchronized (GameEngine.class) {
						heldKeys &= ~flags2;
						heldKeys |= actionFlags;
						flags2 &= actionFlags;
						actionFlags = 0;
					}
					flags = heldKeys & ~previousKeys;
					pressedKey = previousKeys & ~heldKeys;

					frameDrawn = false;
					lastAction2++;

					if (!menuChanged && !checkpointFlag) {
						frameCounter = (long) lastAction2;
					}

					try {
						switch (screenMode) {
						case 0:
							if (menuScreen == null) {
								loadResource("/t");
								byte[] screenData = takeChunk(1);
								menuScreen = new SpriteSheet();
								menuScreen.loadData(screenData, 0);
								menuScreen.buildFrame(0, 0,
										-1, -1);
								menuScreen.releaseCache();
								currentScreen2 = new AnimPlayer(menuScreen,
										120, 149);
								byte[] layerData = takeChunk(2);
								bottomLayer = new SpriteSheet();
								bottomLayer.loadData(layerData, 0);
								unloadResource();
								stage = 0;
							}

							// Splash stages: wait for the intro animation, then 2 seconds later
							// load texts and menu assets, then move to mode 1 at 8 seconds after
							// the same start time.
							if (stage == 0 && currentScreen2.isFinished()) {
								stage++;
								startTime = System.currentTimeMillis();
							}
							// wait 2 seconds
							if (stage == 1
									&& System.currentTimeMillis() - startTime > 2000L) {
								loadResource("/o");
								buildStringTable(1, takeChunk(38), null);
								unloadResource();
								pendingText = "";
								// Joins strings 21 to 28 of table 1 with single spaces; the first
								// string gets no leading space.
								for (int i = 0; i < 8; i++) {
									if (pendingText != "") {
										pendingText += " ";
									}
									pendingText += getStringAt(1, i + 21);
								}
								releaseLevelText(1);
								loadMenuAssets();
								stage++;
							}
							// wait 8 seconds
							if (stage == 2
									&& System.currentTimeMillis() - startTime > 8000L) {
								setMode(1);
								menuScreen = null;
								currentScreen2 = null;
								bottomLayer = null;
								System.gc();
							}
							break;
						case 1:
							runLoadStep();
							break;
						case 2:
							if ((actionCode = takeEvent()) == 14) {
								resumeRequested = true;
							}

							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								removeEvent(14);
								setMode(3);
								startMenu(bgmIndices, animNormalA);
							}
							break;
						case 3:
							if (ready) {
								menuOriginY = -1;
								menuOriginX = chooseMenuFlag(menuLayout,
										menuOriginX);
							}

							if (lastAction2 == 1 && menuLayout == bgmIndices) {
								active = false;
							}

							if (messageTimer2 < 0) {
								processKeys();
							} else if (flags != 0 || touchX != -1
									|| touchY != -1) {
								messageTimer2 = -1;
								lastAction2 = -1;
							}
							break;
						case 4:
							try {
								runLoadStep2();
							} catch (Exception loadError) {
								loadError.printStackTrace();
								System.out
										.println("EXception ++++" + loadError);
							}
							break;
						case 5:
							tick2();
							break;

						case 7: {
							int pressed = flags;
							// The first matching key group in this order decides the code passed
							// to PromoMenu.update; no match passes 0.
							int key = (pressed & 4112) != 0 ? 23 :
									((pressed & 8256) != 0 ? 24 :
										((pressed & 1028) != 0 ? 21 :
											((pressed & 2304) != 0 ? 32 :
												((pressed & 81952) != 0 ? 25 :
													((pressed & 4227072) != 0 ? 26 : ((pressed & 524288) != 0 ? 11 : 0))))));

							if (PromoMenu.update(key)) {
								debugMode = false;
								setMode(1);
							}
							break;
						}

						case 8:
							if ((actionCode = takeEvent()) == 14) {
								resumeRequested = true;
							}
							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								runCommand(11);
							}
							break;

						case 9:
							if ((actionCode = takeEvent()) == 10) {
								backRequested = true;
							} else if (actionCode == 11) {
								exitRequested = true;
							}

							// The exit key leaves this screen only outside the submenu, and the
							// back key works only inside it, returning to mode 8 or the main menu.
							if (((flags & 4227072) != 0 || exitRequested) && !inMenu) {
								exitRequested = false;
								releaseLevelText(1);
								itemList = null;
								System.gc();
								queueSound(17);
								popState();
							} else if (((flags & 8454144) != 0 || backRequested) && inMenu) {
								backRequested = false;
								releaseLevelText(1);
								itemList = null;
								inMenu = false;
								hitCount2 = -1;
								lastAction2 = 0;
								if (PromoMenu.hasEntries) {
									setMode(8);
								} else {
									setMode(3);
									startMenu(bgmIndices, animNormalA);
								}
							}
							break;
						case 10:

							if ((actionCode = takeEvent()) == 11) {
								exitRequested = true;
							} else if (actionCode == 12) {
								gameOver = true;
							} else if (actionCode == 13) {
								hudVisible = true;
							}

							if ((flags & 1028) != 0 || gameOver) {
								gameOver = false;
								cursorY = cursorX = -1;
								// Page index stays clamped to 0..menuPageCount-1, e.g. with 3
								// pages, pressing next on page 2 keeps page 2.
								if (--firstVisible < 0) {
									firstVisible = 0;
								}
							}

							if ((flags & 2304) != 0 || hudVisible) {
								hudVisible = false;
								cursorY = cursorX = -1;
								if (++firstVisible >= menuPageCount) {
									firstVisible = menuPageCount - 1;
								}
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								removeEvent(12);
								removeEvent(13);
								if (menuChanged) {
									int previousFlags = dirtyFlags;
									dirtyFlags = -1;
									lastCellX = lastCellY = -1;
									updateView();
								}

								queueSound(17);
								cursorY = cursorX = -1;
								popState();
							}

							if (itemCount2 == 0) {
								cursorY = -1;
							}
							break;
						case 12:
							renderMapStep();
							break;
						case 13: {
							if ((actionCode = peekEvent()) == 11) {
								exitRequested = true;
								currentScreen = null;
							} else if (actionCode == 10) {
								backRequested = true;
								currentScreen = null;
							}

							if (ready) {
								dirtyFlags = '\uff00';
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								drawState = 1;
								queueSound(17);
								popState();
								int previousFlags = dirtyFlags;
								dirtyFlags = -1;
								lastCellX = lastCellY = -1;
								updateView();
							}
							break;
						}
						case 14:
							if ((actionCode = peekEvent()) == 11) {
								currentScreen = null;
								exitRequested = true;
							} else if (actionCode == 14) {
								currentScreen = null;
								resumeRequested = true;
							}

							System.out.println(":::::::::::::::::::::::::::::::::::::::" + actionCode);

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								queueSound(17);
								popState();
							}

							if ((flags & 16416) != 0 || resumeRequested) {
								resumeRequested = false;
								// Caps moveTimer at (moveLimit - 1) / 15, e.g. a moveLimit of 46
								// allows up to 3.
								if (moveTimer < (moveLimit - 1) / 15) {
									moveTimer++;
								}
							}
							break;
						case 15:
							updateMemoryGame();
							break;
						case 16:
							updateState();
							break;
						case 17:
							updateMove();
							break;
						case 18:
							if ((actionCode = peekEvent()) == 11) {
								exitRequested = true;
								currentScreen = null;
							}

							if ((flags & 4227072) != 0 || exitRequested) {
								exitRequested = false;
								removeEvent(11);
								queueSound(17);
								popState();
							}
							break;
						default:
							break;
						}

					} catch (Exception ignored) {
					}

					ready = false;
					// Sound work starts on the seventh frame; resetting the counter to 6
					// afterwards makes it run on every later frame.
					if (frameCounter2++ >= 6) {
						// A pending sound is moved to lastState only while the canvas is not
						// suspended, and it takes precedence over a queued sound.
						if (pendingScreen != -1 && !dirty2) {
							lastState = pendingScreen;
							pendingScreen = -1;
						}

						int soundToPlay = -1;
						if (lastState != -1) {
							soundToPlay = lastState;
							lastState = -1;
						} else if (lastScreen != -1) {
							soundToPlay = lastScreen;
							lastScreen = -1;
						}

						if (soundToPlay != -1) {
							int sound = soundToPlay;
							Player newPlayer = music;
							String contentType = null;
							int playing = currentSound;

							try {
								// A new player is built only when the requested sound differs from
								// the current one; otherwise the existing player is restarted.
								if (playing != sound) {
									stopPlayer(2);
									// MIDI data starts with the "MThd" header
									boolean isMidi = false;
									if ((char) tileData[sound][0] == 'M'
											&& (char) tileData[sound][1] == 'T'
											&& (char) tileData[sound][2] == 'h'
											&& (char) tileData[sound][3] == 'd') {
										isMidi = true;
									}

									if (newPlayer != null) {
										newPlayer.close();
									}

									contentType = isMidi ? "audio/midi" : "audio/x-wav";
									newPlayer = Manager
											.createPlayer(
													new ByteArrayInputStream(
															tileData[sound]),
													contentType);
								}

								if (newPlayer != null) {
									if (playing != sound) {
										currentSound = sound;
										newPlayer.realize();
										newPlayer.prefetch();
									}

									// Sound 1 is the only sound that does not get a loop count of
									// 1 here.
									if (sound != 1) {
										newPlayer.setLoopCount(1);
									}

									music = newPlayer;
									VolumeControl volume = (VolumeControl) ((Controllable) newPlayer)
											.getControl("VolumeControl");
									volume.setLevel(10 * frame);
									newPlayer.start();
								}
							} catch (Exception playError) {
								if (newPlayer != null && newPlayer != music) {
									newPlayer.close();
								}
								// On failure, indices below 6 are recorded in failedSound; others
								// are marked current so the same request does not keep retrying.
								if (sound < 6) {
									failedSound = sound;
								} else {
									currentSound = sound;
								}
							}
						}

						frameCounter2 = 6;
					}

					frameDrawn = true;
					this.repaint();
					this.serviceRepaints();
					debugDraw = false;

					try {
						// Sleeps in 5 ms steps until 125 ms have passed since this frame began;
						// the check on time >= animClock ends the wait if the clock moves
						// backwards.
						for (long time = System.currentTimeMillis(); time
								- animClock < 125L
								&& time >= animClock; time = System
								.currentTimeMillis()) {
							Thread.sleep(5L);
						}
					} catch (Exception ignored) {
					}

					// A pending exit URL ends the frame loop.
					if (PromoMenu.launchUrl != null) {
						paused2 = true;
					}
				} catch (Exception ignored) {
					;
				}
			}

			stopPlayer(255);
			GloftAMGA.instance.destroyApp(true);
			return;
		}
	}

	private static void clearKeyState() {
		heldKeys = pressedKey = actionFlags = flags2 = 0;
		flags = 0;
		flags2 = 0;
	}

	/**
	 * Presses are only recorded here and take effect on the next frame; keyHold is reset to -1.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (GameEngine.class) {
			actionFlags |= keyToFlag(keyCode);
		}
		keyHold = -1;
	}

	protected final void keyReleased(int keyCode) {
		synchronized (GameEngine.class) {
			flags2 |= keyToFlag(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		started = false;
		blocked2 = false;
		lastAction = -1;
		pointerState = 0;
		dragState = 0;
		if (started && dragAllowed
				&& System.currentTimeMillis() - lastTickTime > 500L) {
			nextScreen = null;
			started = false;
			currentScreen = null;
			return;
		}
		// mapHeight and lastKey keep copies of the touch point alongside touchX and touchY.
		mapHeight = touchX = x;
		lastKey = touchY = y;
		// Hit-tests from the newest area back, selecting the first area that contains the point.
		for (int i = messages.size() - 1; i >= 0; --i) {
			Rect area;
			if ((area = (Rect) messages.elementAt(i)).contains(x,
					y)) {
				currentScreen = area;
				nextScreen = area;
				return;
			}
		}
	}

	/**
	 * lastTickTime records when a drag began, because started stays true until the next press.
	 */
	protected final void pointerDragged(int x, int y) {
		if (!started) {
			lastTickTime = System.currentTimeMillis();
		}

		blocked2 = false;
		started = true;
		dragState = 2;
		// On mode 3 a drag does not move the touch point or change the selected area.
		if (screenMode == 3) {
			System.out.println("Inside Dragged ");
			dragAllowed = false;
		} else {
			dragAllowed = true;
		}

		if (dragAllowed) {
			mapHeight = touchX = x;
			lastKey = touchY = y;

			for (int i = messages.size() - 1; i >= 0; --i) {
				Rect area;
				if ((area = (Rect) messages.elementAt(i)).contains(x,
						y) && area != nextScreen) {
					currentScreen = area;
					nextScreen = area;
					return;
				}
			}

		}
	}


}
