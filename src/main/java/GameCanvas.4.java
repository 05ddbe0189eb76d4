/*
 * Releases and loads level data in numbered steps, one step per updateState call, with frameIndex
 * choosing the step. Steps 0 to 33 drop images, pools and tables, and steps 2 to 32 each clear one
 * sprite slot. Steps 34 to 39 prepare the screen, level header, layer, map and tile bitmaps and
 * event data, and steps 40 to 70 each load one sprite slot. Steps 102 to 108 add palettes and
 * sounds, load panels, parse the level records, build the node link graph and reset play state.
 * All steps share static fields: levelHeader supplies chunk numbers to later steps, hitIndex
 * remembers the open resource file between slot steps, and a resource opened by loadResource stays
 * current until clear(), so step order matters.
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
  private static final byte[] achievementBits;
  /**
   * Holds 48 actors; step 105 refills it and step 1 empties it.
   */
  private static final Actor[] particlePool;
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

  // Runs one step of releasing or loading game data; frameIndex selects the step.
  private static void updateState() {
    int first = 0;
    int second = 0;
    // Step 0 chooses the path: for a new layout that is not a resume, every release step is
    // skipped and frameIndex becomes 34, so step 34 runs in this same call; otherwise slots are
    // flagged and step 0 releases.
    if (frameIndex == 0) {
      if (currentLayout != initialSnapshot && !resumeMode) {
        frameIndex = 34;
      } else {
        if (resumeMode) {
          resumeMode = false;
          for (int k = 0; k < actorSlots.length; k++) {
            actorSlots[k] = null;
          }
        }
        // Flags each slot that currently holds a sprite; slots 9, 12, 13, 15 and 25 are always
        // unflagged.
        for (int k = 0; k < enabledFlags.length; k++) {
          if (k != 9 && k != 15 && k != 12 && k != 13 && k != 25) {
            enabledFlags[k] = sprites[k] != null;
          } else {
            enabledFlags[k] = false;
          }
        }
        stopPlayer(255);
        frameIndex = 0;
      }
    }
    // Folds ranges into one case each: 2 to 32 null slot frameIndex-2, 40 to 70 load slot
    // frameIndex-40, 71 to 101 do nothing; e.g. frameIndex 45 runs case 40 for slot 5.
    int step = frameIndex;
    if (frameIndex >= 2 && frameIndex < 33) {
      step = 2;
    } else if (frameIndex >= 40 && frameIndex < 71) {
      step = 40;
    } else if (frameIndex >= 71 && frameIndex < 102) {
      step = 71;
    }
    switch (step) {
      case 0:
        {
          logoImage = null;
          imageGraphics = null;
          lastMapX = -1;
          lastMapY = -1;
          Actor.cache = null;
          statusText = null;
          mapTiles = null;
          helpPanel = null;
          endingSprite = null;
          originX = null;
          originY = null;
          lineBuffer = null;
          enemySpawns = null;
          releaseGroup(1);
          playerEntity = null;
          cellIndexTable = null;
          cellEntries = null;
          resetAudio(true);
          releaseData();
          targetSprite = null;
          currentSprite = null;
          cachedActor = null;
          heldActor = null;
          linkedActor = null;
          actor = null;
          return;
        }
      case 1:
        {
          resetKeys();

          // Step 1 empties the particle pool and sprite lists and drops the list heads, trigger
          // and event tables and mapLayout before the helpers release map buffers and actors.
          for (int i = 0; i < 48; i++) {
            particlePool[i] = null;
          }

          for (int i = 0; i < 5; i++) {
            spriteLists[i] = null;
          }

          listHeads = null;
          activeTriggers = null;
          eventBytes = null;
          priceTable2 = null;
          mapLayout = null;

          releaseMapBuffers();
          clearMapCache();
          Actor.releaseAll();
          resetCursor();
          return;
        }
      case 2:
        {
          // Frame indexes 2 to 32 give slots 0 to 30.
          final byte slot = (byte) (frameIndex - 2);
          sprites[slot] = null;
          return;
        }
      case 33:
        {
          // Drops the parsed level tables, including Actor's shared animation and frame data, then
          // runs unloadSlot on slots 1 to 30.
          leftPanel = null;
          bubble = null;
          viewport = null;
          levelData = null;
          dialogText = null;
          boardLayout = null;
          fontFrames = null;
          entityData = null;
          buildingSlots = null;
          itemFrames = null;
          bulletFrames = null;
          doorFrames = null;
          levelColumns = null;
          effectFrames = null;
          auxLayerA = null;
          regionMaps = null;
          regionShapes = null;
          colorRamps = null;
          Actor.animData = null;
          Actor.frameData = null;
          System.gc();
          levelHeader = null;
          stopPlayer(255);
          for (int i = 1; i < 31; i++) {
            unloadSlot(i);
          }
          // Returning to the initial layout ends loading here: levelLoaded is set and mode 1
          // entered, so none of the load steps in this call follow.
          if (currentLayout == initialSnapshot) {
            centerCamera = false;
            levelLoaded = true;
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
          sprites[30] = new Sprite();
          sprites[30].load(p, 0);

          mapTiles = readIntArrays(1);
          clear();

          Sprite.beginDraw(miniMapGraphics);

          miniMapGraphics.setClip(0, 0, 240, 320);
          miniMapGraphics.setColor(0x000000);
          miniMapGraphics.fillRect(0, 0, 240, 320);
          // Clears the 240x320 image to black and, unless screenId is 1, draws backdrop frame 2 at
          // its centre (120,160); the backdrop and slot 29 are then dropped.
          if (backdrop != null && screenId != 1) {
            miniMapGraphics.setClip(0, 0, 240, 320);
            miniMapGraphics.setColor(0x000000);
            miniMapGraphics.fillRect(0, 0, 240, 320);

            backdrop.drawFrame(2, 120, 160, 0);
          }
          Sprite.endDraw();

          backdrop = null;
          sprites[29] = null;
          sprites[29] = null;

          // Text uses blob segments 0, 62 and 63; the last is wrapped within a width of 220.
          if (textRenderer != null) {
            Sprite.beginDraw(miniMapGraphics);
            textRenderer.setStyle(0);

            textRenderer.drawText(getBlobSegment(0, 0), 0x0f, 37, 20);

            textRenderer.drawText(getBlobSegment(0, 62), 0x0f, 120, 20);

            textRenderer.drawWrappedText(getBlobSegment(0, 63), 15, 145, 20, 220, false);
            Sprite.endDraw();
          }

          System.gc();
          // -1 marks no cached map position and no selection.
          cachedX = -1;
          cachedY = -1;
          selectedIndex = -1;
          lastFrameMillis = System.currentTimeMillis();
          if (listHeads == null) {
            listHeads = new int[3];
          }
          for (int i = 0; i < 3; i++) {
            listHeads[i] = 0;
          }
          if (listLinks == null) {
            listLinks = new int[255];
            entityPool = new Actor[255];
          }
          // chain all pool entries into the free list
          freeListHead = 1;
          // Entries 1 to 254 form the chain 1, 2, ..., 254, and entry 254 points to 0, the
          // terminator.
          for (int i = 1; i < 254; i++) {
            listLinks[i] = i + 1;
          }
          listLinks[254] = 0;
          clearProjectiles();

          pendingIcon = -1;
          Actor.activeCount = 0;
          Actor.updating = false;
          lineBuffer = new int[240];
          return;
        }
      case 35:
        {
          loadResource("/e");
          // Seven bytes that pick chunks for later steps: byte 0 map layout, 1 tile bitmaps, 2
          // layer, 3 record chunk in "/f", 4 chapter offset.
          levelHeader = readBytes(7);
          clear();
          return;
        }
      case 36:
        {
          loadResource("/g");

          final byte b1 = levelHeader[2];
          // The layer loads only while activeLayer is null and is kept across levels; if reading
          // it throws, the map cache is cleared.
          if (activeLayer == null) {
            try {
              final byte[] p = takeChunk(b1);
              activeLayer = new Sprite();
              activeLayer.hasAlpha = true;
              activeLayer.load(p, 0);
              menuBitmap = takeChunk(b1 + 1);
            } catch (final Exception e) {
              clearMapCache();
            }
          }
          clear();
          return;
        }
      case 37:
        {
          loadResource("/h");
          final byte b1 = levelHeader[0];
          // Copies 40 bytes from offset 5 of the chunk. No clear() follows, so "/h" stays open for
          // step 38; the break leaves the switch just as return does.
          if (mapLayout == null) {
            try {
              int offset = 0;
              final byte[] p = takeChunk(b1);
              mapLayout = new byte[40];
              System.arraycopy(p, 5, mapLayout, 0, 40);
              break;
            } catch (final Exception ex) {
              mapLayout = null;
            }
          }
          return;
        }
      case 38:
        {
          final byte b1 = levelHeader[1];

          // Reads chunk levelHeader[1] from the "/h" resource left open by step 37, so this step
          // must follow it directly. The mask starts right after the tiles at 2 + 18432 = 18434
          // and is a quarter of their size.
          if (tileBitmap == null) {
            try {
              int offset = 0;
              final byte[] p = takeChunk(b1);

              tileBitmap = new byte[18432];
              System.arraycopy(p, 2, tileBitmap, 0, 18432);

              maskBitmap = new byte[4608];

              System.arraycopy(p, 18434, maskBitmap, 0, 4608);
            } catch (final Exception ex) {
              releaseMapBuffers();
            }
          }
          clear();

          originX = new int[40];
          originY = new int[40];
          // Areas form an 8-wide grid of 704-unit squares; area 13 is column 5, row 1, origin
          // (3520, 704).
          for (int i = 0; i < originX.length; i++) {
            originX[i] = i % 8 * 704;
            originY[i] = i / 8 * 704;
          }
          return;
        }
      case 39:
        {
          loadResource("/e");
          eventBytes = readBytes(12);

          int chunkId = 13;
          final byte[] p;
          // The first byte of chunk 13 counts the shorts that follow from offset 1.
          final int count = (p = takeChunk(13))[0] & 0xff;

          priceTable2 = readShortArray(p, 1, count);
          clear();
          hitIndex = -1;

          // levelStats holds triples; the first value of each triple is matched against slot
          // numbers below.
          objectCount = levelStats.length / 3;
          activeTriggers = levelStats;

          for (int j = 0; j < 31; j++) {
            // With "/k" as the first label, a slot is enabled only if some triple names it and it
            // is not loaded; otherwise mask 0x1bffffdf enables every unloaded slot except 5, 26,
            // 29 and 30.
            if (labels[0] == "/k") {
              enabledFlags[j] = false;
              for (int m = 0; m < objectCount * 3; m += 3) {
                if (activeTriggers[m] == j) {
                  enabledFlags[j] = sprites[j] == null;
                  break;
                }
              }

            } else {
              enabledFlags[j] =
                  ((0x1bffffdf & (1 << (j))) != 0) && (sprites[j] == null);
            }
          }
          return;
        }
      case 40:
        {
          final byte slot = (byte) (frameIndex - 40);
          // Disabled slots do nothing, so their frame index passes without loading.
          if (!enabledFlags[slot]) {
            break;
          }
          // find the resource file holding this slot and its first slot number
          int localHitIndex = 0;
          int l4;
          // Walks resourceSizes until the slot falls inside a file; l4 ends as that file's first
          // slot. With sizes {10, 12}, slot 14 passes 10, then 14 < 22, so file 1, chunk 14 - 10 =
          // 4.
          for (l4 = 0; localHitIndex < labels.length; localHitIndex++) {
            if (slot < (l4 + resourceSizes[localHitIndex])) {
              break;
            }
            l4 += resourceSizes[localHitIndex];
          }
          // A file opens only when the slot lies in a different file from the last one, so
          // consecutive slots in one file share one load; a slot beyond all files stops here.
          if (hitIndex != localHitIndex) {
            hitIndex = localHitIndex;
            clear();
            if (hitIndex >= labels.length) {
              break;
            }
            loadResource(labels[hitIndex]);
          }
          final byte[] p = takeChunk(slot - l4);
          sprites[slot] = new Sprite();
          // Mask 0x500000 gives alpha only to slots 20 and 22.
          sprites[slot].hasAlpha = ((0x500000 & (1 << (slot))) != 0);
          sprites[slot].load(p, 0);
          final byte l2 = slot;
          boolean flag;

          if ((slot >= 9) && (l2 <= 17)) {
            sprites[l2].initFrames();
          }
          if (l2 == 27) {
            sprites[l2].setTiming(0, 40);
          }
          if (l2 == 28) {
            sprites[l2].setTiming(0, 25);
          }
          flag = true;
          int l3 = 0;

          // Slots listed in keyMap skip caching. Other slots cache frames: for slots 9 to 17 every
          // frame but 0, otherwise frame 0 and, for the alpha slots, frame 1 too, then
          // finishCache.
          for (int r = 0; r < keyMap.length; r++) {
            if (l2 == keyMap[r]) {
              flag = false;
            }
          }

          if (flag) {

            if ((l2 >= 9) && (l2 <= 17)) {
              for (int i = 1; i < sprites[l2].frameCount; i++) {
                sprites[l2].cacheFrame(i, 0, -1, -1);
              }
            } else {
              sprites[l2].cacheFrame(0, 0, -1, -1);
              if ((0x500000 & (1 << (l2))) != 0) {
                sprites[l2].cacheFrame(1, 0, -1, -1);
              }
            }

            sprites[l2].finishCache();
          }
          return;
        }
      case 71:
        return;
      case 102:
        {
          clear();
          loadResource("/mm");
          // Each triple names a slot and a chunk range; e.g. (4, 10, 13) adds chunks 10, 11 and 12
          // to sprite 4 as palettes 0, 1 and 2. The named slot must already hold a sprite.
          for (int i3 = 0; i3 < (mapTriggers.length / 3); i3++) {
            final short word4 = mapTriggers[i3 * 3 + 1];
            final short word5 = mapTriggers[i3 * 3 + 2];
            for (int word6 = word4; word6 < word5; word6++) {
              sprites[mapTriggers[i3 * 3]].addPalette(word6 - word4, takeChunk(word6));
            }
          }
          clear();
          return;
        }
      case 103:
        {
          // Slots 10 to 15 drop their tileData entry; every other slot from 1 to 30 goes through
          // loadSound.
          for (int i3 = 1; i3 < 31; i3++) {
            if (((10 <= i3) && (i3 <= 15))) {
              tileData[i3] = null;
            } else {
              loadSound(i3);
            }
          }
          clear();
          return;
        }
      case 104:
        {
          cachedX = -1;
          cachedY = -1;
          loadResource("/c");
          // Chunks 1 to 4 of "/c" become the viewport, help, battle and ending sprites;
          // textRenderer must be set before this step.
          final byte[] p1 = takeChunk(1);
          viewport = new Sprite();
          viewport.load(p1, 0);
          final byte[] p = takeChunk(2);
          helpPanel = new Sprite();
          helpPanel.load(p, 0);
          final byte[] p2 = takeChunk(3);
          battlePanel = new Sprite();
          battlePanel.load(p2, 0);
          final byte[] p3 = takeChunk(4);
          endingSprite = new Sprite();
          endingSprite.load(p3, 0);

          textRenderer.setStyle(0);

          leftPanel = new Overlay(sprites[0], 0, 0);
          new Overlay(sprites[18], 0, 0);
          bubble = new Overlay(sprites[1], 0, 0);
          bubble.select(1);
          return;
        }
      case 105:
        {
          loadResource("/e");
          // A negative levelHeader[4] skips the three chapter tables; otherwise they come from
          // chunks 3+n, 4+n and 5+n, e.g. n = 2 reads 5, 6 and 7.
          if ((chapterCount = levelHeader[4]) >= 0) {
            auxLayerA = readShortArrays(3 + chapterCount);
            regionMaps = readByteArrays(4 + chapterCount);
            regionShapes = readShortArrays(5 + chapterCount);
          }
          colorRamps = readByteArrays(6);
          levelData = readByteArrays(8);
          dialogText = readByteArrays(9);
          Actor.animData = readShortArrays(10);
          Actor.frameData = readShortArrays(11);
          clear();
          for (int i3 = 0; i3 < 48; i3++) {
            particlePool[i3] = new Actor();
          }
          for (int i3 = 0; i3 < 5; i3++) {
            bulletTimers[i3] = 0;
          }
          // Matches the 48 actors just created.
          poolSize = 48;
          System.gc();
          final byte b3 = levelHeader[3];
          final short[][][] array3 = new short[12][][];
          // number of shorts stored per record for each record type
          final int[] array = {-1, -1, 3, 13, -1, 4, 3, 6, 6, 5, 4, 3};
          final short[] array4 = new short[11];
          short[] array5 = null;
          parse:
          {
            byte[] b4;
            int tileIdx;
            int word2;
            try {
              // If the record chunk cannot be read, parsing is skipped and the typed tables are
              // left unassigned.
              loadResource("/f");
              b4 = takeChunk(b3);
              clear();
              tileIdx = 0;
              word2 = 0;
            } catch (final Exception ex) {
              break parse;
            }
            // Each group starts with a 2-byte little-endian total record count, followed by blocks
            // of a type byte, a 2-byte record count and a field-count byte, each block followed by
            // its records as little-endian shorts. word2 is the group index and advances once per
            // group.
            while (tileIdx < b4.length) {
              // E.g. bytes 0x05 0x01 give 5 + 256 = 261 records for the group.
              final int k3 = (b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8);
              short word3;
              for (int i4 = 0; i4 < k3; i4 += word3) {
                final short n4 = (short) (b4[tileIdx++] & 0xff);
                word3 = (short) ((b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8));
                final short n5 = (short) (b4[tileIdx++] & 0xff);
                // Type 0 blocks hold navigation nodes for boardLayout; other types fill a
                // per-group table with array[type] shorts per record.
                if (n4 == 0) {
                  if (boardLayout == null) {
                    boardLayout = new int[40][];
                  }
                } else {
                  if (array3[n4] == null) {
                    array3[n4] = new short[18][];
                  }
                  array3[n4][word2] = new short[word3 * array[n4]];
                  array5 = array3[n4][word2];
                }
                for (short tileY = 0; tileY < word3; tileY++) {
                  for (short tileX = 0; tileX < n5; tileX++) {
                    array4[tileX] = (short) ((b4[tileIdx++] & 0xff) | ((b4[tileIdx++] & 0xff) << 8));
                  }
                  if (n4 == 0) {
                    // A node group goes into every area whose mapLayout entry names it in the low
                    // five bits, shifted by that area's origin, so several areas can share one
                    // group.
                    for (int k4 = 0; k4 < 40; k4++) {
                      if ((mapLayout[k4] & 0x1f) == word2) {
                        if (boardLayout[k4] == null) {
                          boardLayout[k4] = new int[word3 * 7];
                        }
                        // A slot whose x is nonzero is left alone, so for each node index the
                        // first group written to an area is kept.
                        if (boardLayout[k4][tileY * 7] != 0) {
                          continue;
                        }
                        boardLayout[k4][tileY * 7] = array4[0] + originX[k4];
                        boardLayout[k4][tileY * 7 + 1] = array4[1] + originY[k4];
                        // Fields 2 to 9 are signed bytes stored plus 128 as unsigned bytes, packed
                        // four per int in the orders 3,2,5,4 and 6,7,8,9; e.g. -128 becomes 0x00
                        // and 127 becomes 0xff.
                        boardLayout[k4][tileY * 7 + 3] = (((array4[3] + 128) & 0xff) << 24) | (((array4[2] + 128) & 0xff) << 16) | (((array4[5] + 128) & 0xff) << 8) | ((array4[4] + 128) & 0xff);
                        boardLayout[k4][tileY * 7 + 4] = (((array4[6] + 128) & 0xff) << 24) | (((array4[7] + 128) & 0xff) << 16) | (((array4[8] + 128) & 0xff) << 8) | ((array4[9] + 128) & 0xff);
                        // Field 10's low byte holds two bits per direction; both link words start
                        // at -1, meaning no link.
                        boardLayout[k4][tileY * 7 + 2] = (array4[10] & 0xff);
                        boardLayout[k4][tileY * 7 + 5] = -1;
                        boardLayout[k4][tileY * 7 + 6] = -1;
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
              ++word2;
            }
            // Tables for types 2, 3 and 5 to 10 are published; entityData (type 3) uses 13 shorts
            // per record, the stride the cell index below relies on.
            fontFrames = array3[2];
            entityData = array3[3];
            buildingSlots = array3[5];
            itemFrames = array3[6];
            bulletFrames = array3[7];
            doorFrames = array3[8];
            levelColumns = array3[9];
            effectFrames = array3[10];
            System.gc();
          }
          // index the records of each layer by the 44x44 cells they overlap
          final short[] array6 = new short[1536];
          // Sprite slot 20 supplies the frames whose bounds decide which cells a record covers.
          final Sprite lb = sprites[20];
          cellIndexTable = new int[18][];
          cellEntries = new short[18][];
          cells:
          for (int l5 = 0; l5 < 18; l5++) {
            final short[] records;
            if ((records = entityData[l5]) == null) {
              continue;
            }
            cellIndexTable[l5] = new int[256];
            short word3 = 0;
            // Cells form a 16x16 grid of 44 units covering one 704-unit area; cell 17 spans x 44
            // to 88 and y 44 to 88.
            for (int l6 = 0; l6 < 256; l6++) {
              final short n4 = (short) (l6 % 16 * 44);
              final short n5 = (short) (l6 / 16 * 44);
              final short word4 = word3;
              for (int l7 = 0; l7 < records.length; l7 += 13) {
                final short n6 = records[l7 + 2];
                int frame = records[l7 + 3];
                final short n7 = records[l7 + 6];
                // Only records whose field 2 is -1 are indexed; field 3 gives the frame, or if it
                // is -1 the frame comes from sprite 20 using field 6.
                if (n6 == -1) {
                  if (frame == -1) {
                    frame = lb.getFrame(n7, 0);
                  }
                  lb.getBounds(clipRect, frame, records[l7], records[l7 + 1], records[l7 + 4]);
                  setRecordBounds(l5, l7 / 13, clipRect);
                  if (intersects(clipRect, n4, n5, n4 + 44, n5 + 44)) {
                    // Entries are record indexes, positive when the bounds lie within 0 to 704 on
                    // both axes and negated when they extend past them.
                    if (clipRect[0] >= 0 && clipRect[1] >= 0 && clipRect[2] <= 704 && clipRect[3] <= 704) {
                      array6[word3] = (short) (l7 / 13);
                    } else {
                      array6[word3] = (short) (-l7 / 13);
                    }
                    // Each group gets up to 1536 scratch entries; filling them stops indexing for
                    // all later groups, leaving their tables null and this group's cellEntries
                    // unset.
                    if (++word3 >= array6.length) {
                      break cells;
                    }
                  }
                }
              }
              // Start and end both fit in 11 bits because the buffer holds 1536; cell entries 100,
              // 101 and 102 give (100 << 11) | 103 = 204903.
              cellIndexTable[l5][l6] = ((word4 << 11) | (word3 & 0x7ff));
            }
            cellEntries[l5] = new short[word3];
            System.arraycopy(array6, 0, cellEntries[l5], 0, word3);
          }
          playerEntity = new Actor();
          playerEntity.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
          return;
        }
      case 106:
        {
          // Each node first gets its nearest node per direction inside its own area: word 5 holds
          // right in the high half and up in the low half, word 6 holds left and down; the pass
          // below treats a negative half as no link.
          if (boardLayout != null) {
            for (int i4 = 0; i4 < boardLayout.length; i4++) {
              if (boardLayout[i4] != null) {
                for (int l8 = 0; l8 < boardLayout[i4].length; l8 += 7) {
                  final short right = findNearestPoint(i4, l8, 0);
                  final short up = findNearestPoint(i4, l8, 1);
                  boardLayout[i4][l8 + 5] = ((right & 0xffff) << 16) | (up & 0xffff);
                  final short left = findNearestPoint(i4, l8, 2);
                  final short down = findNearestPoint(i4, l8, 3);
                  boardLayout[i4][l8 + 6] = ((left & 0xffff) << 16) | (down & 0xffff);
                }
              }
            }
            // link nodes at the borders of neighbouring areas in both directions
            for (int word3 = 0; word3 < boardLayout.length; word3++) {
              if (boardLayout[word3] != null) {
                for (int word2 = 0; word2 < boardLayout[word3].length; word2 += 7) {
                  final int n3 = word2;
                  final int n4 = word3;
                  if (boardLayout[n4] != null) {
                    // Directions 0 to 3 step to areas +1, -8, -1 and +8 in the 8-wide grid; each
                    // direction owns two bits of word 2 at shift 2 times the direction.
                    final int[] array7 = {1, -8, -1, 8};
                    for (int n5 = 0; n5 < 4; n5++) {
                      // Only directions with their low bit set and still without a link inside the
                      // area are resolved across areas.
                      if ((boardLayout[n4][n3 + 2] & (1 << (n5 << 1))) != 0x0) {
                        switch (n5) {
                          case 0:
                            {
                              if ((boardLayout[n4][n3 + 5] >> 16) >= 0) {
                                continue;
                              }
                              break;
                            }
                          case 1:
                            {
                              if (((short) boardLayout[n4][n3 + 5]) >= 0) {
                                continue;
                              }
                              break;
                            }
                          case 2:
                            {
                              if ((boardLayout[n4][n3 + 6] >> 16) >= 0) {
                                continue;
                              }
                              break;
                            }
                          case 3:
                            {
                              if (((short) boardLayout[n4][n3 + 6]) >= 0) {
                                continue;
                              }
                              break;
                            }
                          default:
                            break;
                        }
                        final int n6;
                        // A missing neighbour area, or a step off a row edge (column 7 going +1,
                        // column 0 going -1), clears both bits of that direction.
                        if ((n6 = n4 + array7[n5]) < 0 || n6 >= 40 || boardLayout[n6] == null) {
                          boardLayout[n4][n3 + 2] &= ~(3 << (n5 << 1));
                        } else if ((n5 == 0 && n4 % 8 == 7) || (n5 == 2 && n4 % 8 == 0)) {
                          boardLayout[n4][n3 + 2] &= ~(3 << (n5 << 1));
                        } else {
                          final int nodeX = boardLayout[n4][n3];
                          final int nodeY = boardLayout[n4][n3 + 1];
                          // A node id packs the node index in the low byte and the area in the
                          // high byte; node 3 of area 12 is 3 | 12 << 8 = 3075.
                          final short n7 = (short) (((n3 / 7) & 0xff) | ((n4 & 0xff) << 8));
                          boolean linked = false;
                          // A candidate must share the row or column and lie on the far side in
                          // that direction; the first one whose opposite direction (dir ^ 2) has
                          // its high bit set is linked, not necessarily the nearest.
                          for (int w = 0; !linked && w < boardLayout[n6].length; w += 7) {
                            switch (n5) {
                              case 0:
                                {
                                  if (boardLayout[n6][w + 1] != nodeY || boardLayout[n6][w] < nodeX) {
                                    continue;
                                  }
                                  break;
                                }
                              case 1:
                                {
                                  if (boardLayout[n6][w] != nodeX || boardLayout[n6][w + 1] > nodeY) {
                                    continue;
                                  }
                                  break;
                                }
                              case 2:
                                {
                                  if (boardLayout[n6][w + 1] != nodeY || boardLayout[n6][w] > nodeX) {
                                    continue;
                                  }
                                  break;
                                }
                              case 3:
                                {
                                  if (boardLayout[n6][w] != nodeX || boardLayout[n6][w + 1] < nodeY) {
                                    continue;
                                  }
                                  break;
                                }
                              default:
                                break;
                            }
                            if ((boardLayout[n6][w + 2] & (2 << ((n5 ^ 0x2) << 1))) != 0x0) {
                              final short n8 = (short) (((w / 7) & 0xff) | ((n6 & 0xff) << 8));
                              switch (n5) {
                                case 0:
                                  {
                                    // A link sets this node's half for the direction and the
                                    // neighbour's opposite half, e.g. right here and left there,
                                    // so the two nodes point at each other.
                                    boardLayout[n4][n3 + 5] = ((n8 << 16) | (boardLayout[n4][n3 + 5] & 0xffff));
                                    boardLayout[n6][w + 6] = ((n7 << 16) | (boardLayout[n6][w + 6] & 0xffff));
                                    break;
                                  }
                                case 1:
                                  {
                                    boardLayout[n4][n3 + 5] = ((boardLayout[n4][n3 + 5] & 0xffff0000) | n8);
                                    boardLayout[n6][w + 6] = ((boardLayout[n6][w + 6] & 0xffff0000) | n7);
                                    break;
                                  }
                                case 2:
                                  {
                                    boardLayout[n4][n3 + 6] = ((n8 << 16) | (boardLayout[n4][n3 + 6] & 0xffff));
                                    boardLayout[n6][w + 5] = ((n7 << 16) | (boardLayout[n6][w + 5] & 0xffff));
                                    break;
                                  }
                                case 3:
                                  {
                                    boardLayout[n4][n3 + 6] = ((boardLayout[n4][n3 + 6] & 0xffff0000) | n8);
                                    boardLayout[n6][w + 5] = ((boardLayout[n6][w + 5] & 0xffff0000) | n7);
                                    break;
                                  }
                                default:
                                  break;
                              }
                              linked = true;
                            }
                          }
                          // With no matching node, both bits of the direction are cleared, closing
                          // that exit.
                          if (!linked) {
                            boardLayout[n4][n3 + 2] &= ~(3 << (n5 << 1));
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            return;
          }
          // With no boardLayout there are no nodes to link, so the step ends without changes.
          break;
        }
      case 107:
        {
          Actor.initLevel();
          return;
        }
      case 108:
        {
          frameTime = 0L;
          elapsed = 0L;
          // resetLevel receives true for a fresh start and false when resuming.
          resetLevel(!resumeMode);

          sprites[30] = null;
          resetView();
          cursorXBase = 0;
          resetInput();
          sprites[30] = null;

          menuState = 0x0;
          lastAction = -1;
          setMode(5);
          pushLayout();

          // When achievementBits[0] is 1, the player state, difficulty2 and animation target and
          // direction are preset.
          if (achievementBits[0] == 1) {
            playerState = 0x1b;
            difficulty2 = 0;
            animTarget = 126;
            animDirection = -1;
          }

          stateFlags = -1;
          // firstRun is true only when startMode is 0.
          if (startMode == 0) {
            firstRun = true;
          } else {
            firstRun = false;
          }

          // lastInputTime is stamped only when the layout differs from the initial snapshot.
          if (currentLayout != initialSnapshot) {
            lastInputTime = System.currentTimeMillis();
          }
          stopPlayer(0xff);
          break;
        }
      default:
        break;
    }
  }

}
