/*
 * Field list of the version-C piece whose level loader, updateState(), moved to GameEngine as
 * runLoadStep2() (its step description went with it).
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

  private static Random random;
  private static int[] valueTable;
  private static int menuIndex;
  private static byte[][] tileData;
  static int gameMode;
  private static Player player;
  private static boolean playing;
  private static long startTime = System.currentTimeMillis();
  private static int drawOffset;
  private static Sprite cursorSprite;
  private static Overlay overlay;
  private static Sprite backdrop;
  /**
   * Indexed by slot number 0 to 30; steps 2 to 32 null one slot each and steps 40 to 70 load one
   * slot each.
   */
  static Sprite[] sprites = new Sprite[31];
  private static int[] lineBuffer;
  static int frameCounter;
  static boolean muteAudio;
  private static int cursorXBase;
  private static long lastInputTime = 0L;
  private static boolean firstRun = false;
  private static long pauseTime;
  private static long frameTime = 0L;
  private static long elapsed = 0L;
  private static int actionCode;
  private static boolean levelLoaded = false;
  private static String versionKey = "MIDlet-Version";
  private static boolean gameOver = false;
  // sprite slots whose frames are not cached right after loading
  private static int[] keyMap = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
  private static int baseIndex;
  /**
   * Index into labels of the resource file currently open while slots load; step 39 sets it to -1
   * so the first enabled slot always opens its file.
   */
  private static int hitIndex;
  private static int[][] mapTiles;
  private static int keysUpPending;
  static boolean centerCamera = false;
  private static Image logoImage;
  private static Graphics imageGraphics;
  private static int lastMapX;
  private static int lastMapY;
  private static int[] argbTable;
  private static int[] itemList;
  private static int animTarget;
  private static int animDirection;
  private static byte playerState;
  private static int[] animOffsets;
  private static int[] initialSnapshot;
  private static int[] currentLayout;
  private static int lastAction;
  /**
   * One entry per area in an 8-wide, 5-high grid; each node takes 7 ints: x, y, direction bits,
   * two packed byte quads, and two packed link pairs.
   */
  static int[][] boardLayout;
  private static short[][] fontFrames;
  private static short[][] entityData;
  private static short[][] buildingSlots;
  private static short[][] itemFrames;
  private static short[][] bulletFrames;
  static short[][] doorFrames;
  static short[][] levelColumns;
  private static short[][] effectFrames;
  /**
   * Filled from chunk 8 of the "/e" resource in step 105.
   */
  static byte[][] levelData;
  static byte[][] dialogText;
  private static byte[] levelHeader;
  private static String[] labels;
  /**
   * Number of consecutive sprite slots held by each labels entry; step 40 sums these to map a slot
   * to a file and chunk.
   */
  private static int[] resourceSizes;
  /**
   * Per slot, whether step 40 plus slot loads it; step 39 recomputes the whole array.
   */
  private static boolean[] enabledFlags;
  static short[] levelStats;
  /**
   * Triples of slot, first chunk and end chunk (exclusive) that step 102 reads from "/mm" as
   * palettes.
   */
  private static short[] mapTriggers;
  static Actor targetSprite;
  static Actor currentSprite;
  static byte difficulty2;
  static Actor cachedActor;
  static Actor heldActor;
  static Actor linkedActor;
  private static Actor playerEntity;
  static int pendingIcon;
  static String currentText;
  private static short[] enemySpawns;
  private static Overlay leftPanel;
  private static Overlay bubble;
  private static Sprite viewport;
  private static Sprite helpPanel;
  private static Sprite endingSprite;
  private static Sprite battlePanel;
  static Sprite textRenderer;
  public static int stateFlags;
  private static short[] priceTable2;
  private static byte[] eventBytes;
  private static short[][] auxLayerA;
  private static byte[][] regionMaps;
  private static short[][] regionShapes;
  private static byte[][] colorRamps;
  static int selectedIndex;
  private static int startMode;
  static boolean resumeMode;
  static Actor[] actorSlots;
  private static String statusText;
  private static int chapterCount;
  private static final byte[] achievementBits = new byte[15];
  /**
   * Holds 48 actors; step 105 refills it and step 1 empties it.
   */
  private static final Actor[] particlePool = new Actor[48];
  private static int poolSize;
  static Actor[] spriteLists;
  private static int[] bulletTimers;
  private static int objectCount;
  private static short[] activeTriggers;
  private static long lastFrameMillis;
  private static Sprite activeLayer;
  private static byte[] menuBitmap;
  private static byte[] tileBitmap;
  private static byte[] maskBitmap;
  /**
   * 40 bytes, one per area; the low five bits choose which node group from the record file the
   * area receives.
   */
  static byte[] mapLayout;
  /**
   * World origin of each area; areas are 704 units apart on both axes.
   */
  static int[] originX;
  static int[] originY;
  // heads of the linked lists kept in listLinks
  private static int[] listHeads;
  /**
   * First free entry in listLinks; 0 ends a chain, so entry 0 is never part of any chain.
   */
  private static int freeListHead;
  /**
   * Next-index links shared by the free list and the lists headed in listHeads; sized to match
   * entityPool.
   */
  private static int[] listLinks;
  private static Actor[] entityPool;
  private static Graphics miniMapGraphics;
  private static int cachedX;
  private static int cachedY;
  static int[] clipRect;
  private static byte menuState;
  static Actor actor;
  private static int frameIndex;
  private static int screenId;
  /**
   * Per entity group, 256 ints, each packing a cell's start << 11 | end into that group's
   * cellEntries.
   */
  private static int[][] cellIndexTable;
  private static short[][] cellEntries;

}
