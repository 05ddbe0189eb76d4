/*
 * Keeps the game's entities in a fixed pool and in five doubly linked lists (indices 0 to 4), and
 * handles spawning, despawning, targeting, companions and the on-screen area on a Nokia
 * full-screen canvas. allocEntity takes an entity from the pool and pushes it on a list;
 * freeEntity unlinks it, clears every static field that still points at it and pushes it back.
 * updateEntities runs once per tick: it counts enemies, frees entities that are too far away or
 * outside the active regions, and rebuilds entity links. trySpawnEnemy refills list 2 up to
 * maxEnemies from spawn tables tied to the four active regions. findTarget scans lists 2 and 3 for
 * the best target in a facing direction.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Positions such as x, y, cameraX and the areaFixed fields are fixed point with 8 fractional bits,
 * so a shift right by 8 gives pixels; for example 30720 >> 8 is 120.
 */
public final class GameCanvas
    extends FullCanvas
    implements Runnable {
  private static String titleText;
  private static Random random;
  private static int[] valueTable;
  static int feedbackMode;
  private static Player player;
  private static long lastTime = 0L;
  private static long startTime = System.currentTimeMillis();
  private static int keyFlags;
  private static Sprite currentSprite;
  private static Screen screen;
  static boolean enemyVisible;
  /**
   * Slot 6 holds the sprite that addCompanion gives every companion.
   */
  static Sprite[] sprites = new Sprite[31];
  static int counter;
  static boolean stateFlag;
  private static int tickCount;
  private static int redrawFrames = 0;
  private static int stepCount;
  private static int stepLimit;
  private static Graphics savedGraphics;
  static Graphics graphics = null;
  static long frameTime = 0L;
  private static long lastFrameTime = 0L;
  private static long elapsedTime = 0L;
  private static int frameCount;
  private static String statusText;
  /**
   * A fixed ordering of indices; no method in this class reads it.
   */
  private static int[] indexOrder = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
  static boolean ready = false;
  private static Image image;
  private static int[] pixels;
  private static byte[] data;
  private static int[] intBuffer;
  /**
   * Each table stores five shorts per spawn point, so trySpawnEnemy takes the point count as
   * length / 5; a null entry counts as an empty table.
   */
  static short[][] spawnTables;
  private static String[] texts;
  static Entity hero;
  static short storedValue;
  static byte gameMode;
  static Entity specialTarget;
  static Entity markedEntity;
  static Entity lastEntity;
  static int targetMode;
  static boolean countingBlocked;
  static boolean areaActive;
  static boolean sceneReset;
  static boolean countingPaused;
  private static int defaultSpawnTable;
  /**
   * Indexed by the region number from pickRegion (0 to 3), in parallel with activeRegions.
   */
  private static int[] spawnTableIds;
  /**
   * The four region ids now active; updateEntities frees an entity whose origin region is not
   * among them.
   */
  private static int[] activeRegions;
  private static int spawnLevel;
  static int targetFilter;
  private static int targetX;
  private static int targetY;
  private static int targetWidth;
  private static int targetHeight;
  static boolean companionsLocked;
  static boolean freeCamera;
  static Entity[] entities;
  static Entity target;
  static int companionCount;
  static Entity[] companions;
  private static byte[] companionTypes;
  private static int areaX;
  private static int areaY;
  static int areaWidth;
  static int areaHeight;
  private static int areaTimer;
  private static int areaStep;
  private static int areaFixedX;
  private static int areaFixedY;
  private static int areaFixedWidth;
  private static int areaFixedHeight;
  private static byte areaType;
  private static byte currentAreaType;
  private static byte areaParam;
  private static short areaLimit;
  private static short areaExtra;
  private static boolean pointersEnabled;
  /**
   * Stack of free entities; poolSize is both the count and the next free slot.
   */
  private static final Entity[] entityPool;
  private static int poolSize;
  /**
   * Heads of the five lists; entities are chained through next and prev, with prev of the head set
   * to null.
   */
  static Entity[] entityLists;
  /**
   * Live entity count per list, kept in step with every link and unlink.
   */
  private static int[] listCounts;
  /**
   * Slot 0 counts live enemies with attrs[0] == 8 and slot 1 counts other enemies; both are
   * rebuilt from zero on each updateEntities call.
   */
  private static int[] enemyCounts;
  /**
   * Drops by 125 per updateEntities call and is reset to 300 after a cleanup pass, so after a
   * reset cleanup runs every third call: 300, 175, 50, then -75 triggers it.
   */
  private static int cleanupTimer;
  private static int specialEnabled;
  private static int maxEnemies;
  private static int specialPercent;
  /**
   * Squared pixel distances, one per list, beyond which an entity with no origin is freed;
   * trySpawnEnemy also uses entry 2, scaled by 22, as its spawn range.
   */
  private static int[] despawnDistances;
  static int[] regionX;
  static int[] regionY;
  private static int markerX;
  private static int markerY;
  static int cameraX;
  static int cameraY;
  static Entity focusEntity;

  /**
   * With no target, the previous bounds stay in place. The top-left corner is found by taking half
   * of bounds from the centre, while width and height are shifted down by 8.
   */
  private static void updateTargetBounds() {
    if (target != null) {
      targetX = target.getCenterX();
      targetY = target.getCenterY();
      targetWidth = target.bounds[0] >> 8;
      targetHeight = target.bounds[1] >> 8;
      targetX -= target.bounds[0] / 2;
      targetY -= target.bounds[1] / 2;
    }
  }

  /**
   * The next link is saved before each freeEntity call, because freeing unlinks the entity and
   * hands it back to the pool. Entities with attrs[0] == 10 and the entity itself are always kept.
   * In list 2 the hero is kept too; found in list 3, the hero gets feedback and state 2 before it
   * is freed.
   */
  private static void clearAround(Entity entity, boolean touchingOnly, boolean objectsOnly) {
    int listIndex = 2;
    if (objectsOnly) {
      listIndex = 3;
    }
    for (; listIndex <= 3; listIndex++) {
      Entity next;
      for (Entity other = entityLists[listIndex]; other != null; other = next) {
        next = other.next;
        if (entity != other && (!touchingOnly || entity.overlaps(other)) && (listIndex != 2 || other != hero)
            && other.attrs[0] != 10) {
          if (other == hero) {
            if (feedbackMode == 1) {
              feedback(255);
            }
            hero.setState(2, null);
          }
          freeEntity(listIndex, other);
        }
      }
    }
  }

  /**
   * Only works in game mode 0. It shifts later slots down one place to close the gap and nulls the
   * slot that falls out of use, so the array stays packed from index 0.
   */
  public static void removeCompanion(Entity entity) {
    if (gameMode != 0) {
      return;
    }
    for (int i1 = 0; i1 < companionCount; i1++) {
      if (entity == companions[i1]) {
        for (int i2 = i1 + 1; i2 < companionCount; i2++) {
          companions[i2 - 1] = companions[i2];
        }
        companionCount--;
        companions[companionCount] = null;
      }
    }
  }

  /**
   * Each companion is freed from list 2, so it must be linked there. The slot is nulled before the
   * index steps back, which means the next pass sees null and moves on.
   */
  private static void releaseCompanions() {
    for (int i1 = 0; i1 < companionCount; i1++) {
      if (companions[i1] != null) {
        freeEntity(2, companions[i1]);
        companions[i1] = null;
        i1--;
      }
    }
    companionCount = 0;
  }

  /**
   * Records the stats[0] type of slots 0 to 2, with 0 for an empty slot. Nothing is written
   * outside game mode 0 or while companionsLocked is set.
   */
  private static void saveCompanions() {
    if (gameMode != 0) {
      return;
    }
    if (companionsLocked) {
      return;
    }
    for (int i1 = 0; i1 < 3; i1++) {
      if (companions[i1] != null) {
        companionTypes[i1] = (byte) companions[i1].stats[0];
      }
      else {
        companionTypes[i1] = 0;
      }
    }
  }

  private static void addCompanion(int type) {
    // With companionCount 0, 1, 2 and 3 the offsets from the hero's pixel position are (0,0),
    // (0,5), (5,0) and (5,5).
    Entity companion = allocEntity(2);
    // companions are placed on a grid of two columns next to the hero
    companion.init((byte) 8, (hero.x >> 8) + companionCount / 2 * 5, (hero.y >> 8) + companionCount % 2 * 5,
                   sprites[6], 3, (byte) 1, 2, 1792, 32767, 35, -1);
    // The start frame is drawn with randomInt between 1 and half the frame count of sprites[6], so
    // the companions need not animate in step.
    companion.setFrame(randomInt(1, sprites[6].frameCount >> 1));
    companion.setDirection(0);
    companion.stats[0] = (short) type;
    companion.attrs[3] = 3;
    companion.setBehavior((byte) 3, hero);
    // Flag 0x800000 keeps a companion out of updateEntities cleanup and out of findTarget when the
    // hero is the source.
    companion.flags |= 0x800000;
    companions[companionCount] = companion;
    companionCount++;
  }

  /**
   * Stores the area both in pixels and shifted left by 8, because drawPointers compares it with
   * fixed-point camera and entity positions. It also clears the area's state and counters, then
   * sets the clip for the current camera mode.
   */
  private static void setArea(int x, int y, int width, int height, int type, int param, int limit, int extra) {
    areaX = x;
    areaY = y;
    areaWidth = width;
    areaHeight = height;
    areaFixedX = x << 8;
    areaFixedY = y << 8;
    areaFixedWidth = width << 8;
    areaFixedHeight = height << 8;
    currentAreaType = areaType = (byte) type;
    areaParam = (byte) param;
    areaLimit = (short) limit;
    areaExtra = (short) extra;
    areaActive = false;
    areaStep = 0;
    areaTimer = 0;
    System.gc();
    if (freeCamera) {
      if (graphics != null) {
        // The clip is the view rectangle cut to 240 by 294, with its top at least 0. For example,
        // viewTop 10 with viewHeight 300 gives a clip from 10 to 294, which is 284 rows high.
        int clipTop = 0 > Sprite.viewTop ? 0 : Sprite.viewTop;
        int clipRight = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
        int clipBottom = 294 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 294;
        graphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        graphics.setColor(0);
        // With a free camera, the whole 240 by 320 screen is filled with colour 0 inside that
        // clip.
        graphics.fillRect(0, 0, 240, 320);
      }
    }
    else {
      System.gc();
      if (savedGraphics != null) {
        graphics = savedGraphics;
        savedGraphics = null;
      }
      if (graphics != null) {
        // In the fixed camera mode the clip top is at least 18. Setting redrawFrames to 10 asks
        // for ten frames to be redrawn.
        int clipTop = 18 > Sprite.viewTop ? 18 : Sprite.viewTop;
        int clipRight = 240 > 0 + Sprite.viewWidth ? 0 + Sprite.viewWidth : 240;
        int clipBottom = 294 > Sprite.viewTop + Sprite.viewHeight ? Sprite.viewTop + Sprite.viewHeight : 294;
        graphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
      }
      redrawFrames = 10;
    }
    markerX = -1;
    markerY = -1;
  }

  /**
   * Places the camera so the hero sits 120 pixels right of and 138 pixels below its origin (30720
   * >> 8 and 35328 >> 8). It then frees everything in lists 2 and 3 that overlaps the hero, except
   * entities with attrs[0] == 10. Assigning 2 to hero.flags replaces all of the hero's earlier
   * flags.
   */
  private static void resetArea() {
    freeCamera = false;
    setArea(0, 0, 0, 0, 0, 0, 0, 0);
    setCamera(hero.x - 30720, hero.y - 35328);
    clearAround(hero, true, false);
    sceneReset = true;
    hero.flags = 2;
    hero.update();
  }

  // draws markers towards flagged entities that lie outside the area's ellipse
  private static void drawPointers(boolean enabled, int color) {
    int unusedCount = 0;
    for (int listIndex = 2; listIndex <= 3; listIndex++) {
      for (Entity entity = entityLists[listIndex]; entity != null; entity = entity.next) {
        if ((entity.flags & 0x800) == 2048 && entity != hero) {
          int centerX = entity.getCenterX();
          int centerY = entity.getCenterY();
          // Both centres are fixed point, so after the shift dx and dy are pixel offsets from the
          // area's centre.
          int areaCenterX = cameraX + areaFixedX + areaFixedWidth / 2;
          int areaCenterY = cameraY + areaFixedY + areaFixedHeight / 2;
          int dx = centerX - areaCenterX >> 8;
          int dy = centerY - areaCenterY >> 8;
          int halfWidth = areaWidth / 2;
          int halfHeight = areaHeight / 2;
          // The outside test compares dx² + dy² with halfWidth × halfHeight. For a 60 by 40 area
          // that threshold is 30 × 20 = 600, about 24.5 pixels. Entities must also lie inside the
          // 480 by 552 pixel box that starts at the camera.
          if (enabled && dx * dx + dy * dy > halfWidth * halfHeight && centerX > cameraX
              && centerX < cameraX + 122880 && centerY > cameraY && centerY < cameraY + 141312) {
            int pointerColor = color;
            // Only entities with 0x800 set and 0x1000 clear get a marker, and only while
            // pointersEnabled is set.
            if (pointersEnabled && (entity.flags & 0x1800) == 2048) {
              drawPointer(dx, dy, 0 + areaX / 2 + halfWidth, areaY / 2 + halfHeight + 22, pointerColor, halfWidth,
                          halfHeight, 15, -1, true);
            }
          }
        }
      }
    }
  }

  private static void updateEntities() {
    enemyVisible = false;
    // Enemy counts are taken only for entities flagged 0x20 whose attrs[0] is neither 5 nor 3, and
    // only while counting is neither blocked nor paused.
    cleanupTimer -= 125;
    enemyCounts[0] = 0;
    enemyCounts[1] = 0;
    lastEntity = null;
    for (int listIndex = 0; listIndex < 5; listIndex++) {
      Entity next;
      for (Entity entity = entityLists[listIndex]; entity != null; entity = next) {
        next = entity.next;
        if (entity.attrs[10] != -1) {
          entity.releaseLink();
        }
        if ((entity.flags & 0x20) != 0 && entity.attrs[0] != 5 && entity.attrs[0] != 3 && !countingBlocked
            && !countingPaused) {
          enemyCounts[entity.attrs[0] == 8 ? 0 : 1]++;
          if (isVisible(entity)) {
            enemyVisible = true;
          }
        }
        // Cleanup spares entities with attrs[0] == 0, flag 0x800, attrs[6] of 3 or 4, or the
        // companion flag. It also spares those with stats[1] above 0 and stats[0] at or below 0.
        if (cleanupTimer <= 0 && entity.attrs[0] != 0 && (entity.stats[1] <= 0 || entity.stats[0] > 0)
            && (entity.flags & 0x800) == 0 && entity.attrs[6] != 3 && entity.attrs[6] != 4
            && (entity.flags & 0x800000) == 0) {
          // An entity with no origin is freed by distance. With a free camera that distance is the
          // squared pixel distance to the point 240, 276 pixels from the camera (61440 and 70656
          // shifted down by 8); otherwise it is the squared distance to the hero.
          if (entity.origin == -1) {
            int distance;
            if (freeCamera) {
              int dx = entity.x - (cameraX + 61440) >> 8;
              int dy = entity.y - (cameraY + 70656) >> 8;
              distance = dx * dx + dy * dy;
            }
            else {
              distance = hero.distanceSq(entity);
            }
            if (distance > despawnDistances[listIndex]) {
              freeEntity(listIndex, entity);
            }
          }
          else {
            // The upper 16 bits of origin hold the region id. The entity survives only if that id
            // is one of the four activeRegions.
            int region = entity.origin >> 16;
            int found = 0;
            for (int i = 0; found == 0 && i < 4; i++) {
              if (activeRegions[i] == region) {
                found = 1;
              }
            }
            if (found == 0) {
              freeEntity(listIndex, entity);
            }
          }
        }
      }
    }
    // Links released in the first pass are rebuilt here, after cleanup. Entities freed this tick
    // are no longer in any list, so their links are not made again.
    for (int listIndex = 0; listIndex < 5; listIndex++) {
      Entity next;
      for (Entity entity = entityLists[listIndex]; entity != null; entity = next) {
        next = entity.next;
        if (entity.attrs[9] != 0) {
          linkEntity(entity.attrs[10], entity.attrs[9]);
        }
      }
    }
    if (cleanupTimer <= 0) {
      cleanupTimer = 300;
    }
  }

  /**
   * When the hero is kept, nulling each head afterwards detaches the hero from its list as well.
   * It is not returned to the pool, and its list count is not lowered.
   */
  private static void clearEntities(boolean includeHero) {
    for (int listIndex = 0; listIndex < 5; listIndex++) {
      Entity next;
      for (Entity entity = entityLists[listIndex]; entity != null; entity = next) {
        next = entity.next;
        if (includeHero || entity != hero) {
          freeEntity(listIndex, entity);
        }
      }
      entityLists[listIndex] = null;
    }
  }

  // takes an entity from the pool and links it at the head of the given list
  static Entity allocEntity(int listIndex) {
    // Returns null once the pool is empty, so callers get nothing to initialise. On success the
    // list count rises and the entity becomes the new head.
    if (poolSize <= 0) {
      return null;
    }
    poolSize--;
    listCounts[listIndex]++;
    Entity entity = entityPool[poolSize];
    entityPool[poolSize] = null;
    entity.next = entityLists[listIndex];
    entityLists[listIndex] = entity;
    if (entity.next != null) {
      entity.next.prev = entity;
    }
    return entity;
  }

  // moves an entity from list 2 to the head of list 0
  static void deactivate(int listIndex, Entity entity, int unusedArg) {
    // Both the unlink and the count changes assume the entity is in list 2, whatever listIndex
    // says.
    if (entity == entityLists[2]) {
      entityLists[2] = entity.next;
      if (entityLists[2] != null) {
        entityLists[2].prev = null;
      }
    }
    else {
      if (entity.prev != null) {
        entity.prev.next = entity.next;
      }
      if (entity.next != null) {
        entity.next.prev = entity.prev;
      }
    }
    listCounts[2]--;
    listCounts[0]++;
    entity.next = entityLists[0];
    entity.prev = null;
    entityLists[0] = entity;
    if (entity.next != null) {
      entity.next.prev = entity;
    }
  }

  // unlinks an entity from its list and returns it to the pool
  static void freeEntity(int listIndex, Entity entity) {
    // Every static field that points at the entity is cleared before reuse; focusEntity falls back
    // to the hero rather than to null. listIndex must be the list the entity is in, or the head
    // case and the counts go wrong.
    if (entity == specialTarget) {
      specialTarget = null;
    }
    if (entity == markedEntity) {
      markedEntity = null;
    }
    if (entity == lastEntity) {
      lastEntity = null;
    }
    if (entity == target) {
      target = null;
    }
    if (entity == focusEntity) {
      focusEntity = hero;
    }
    if (entity == entityLists[listIndex]) {
      entityLists[listIndex] = entity.next;
      if (entityLists[listIndex] != null) {
        entityLists[listIndex].prev = null;
      }
    }
    else {
      if (entity.prev != null) {
        entity.prev.next = entity.next;
      }
      if (entity.next != null) {
        entity.next.prev = entity.prev;
      }
    }
    entity.reset();
    listCounts[listIndex]--;
    entityPool[poolSize] = entity;
    poolSize++;
  }

  private static Entity findNearestObject(int unusedX, int unusedY) {
    Entity entity = entityLists[3];
    Entity nearest = null;
    // Only candidates whose gap is below 16038 count. For example, a squared distance of 400 with
    // bounds[2] of 2560 gives a radius of 5 pixels and a gap of 375.
    int best = 16038;
    for (; entity != null; entity = entity.next) {
      if ((entity.flags & 4) == 0 && entity.stats[0] > 0) {
        int distance = entity.distanceSq(hero);
        int radius = entity.bounds[2] / 2 >> 8;
        int gap;
        if ((gap = distance - radius * radius) < best) {
          best = gap;
          nearest = entity;
        }
      }
    }
    return nearest;
  }

  // tests whether other lies on the side given by one of 16 directions
  private static boolean isInDirection(Entity source, Entity other, int direction) {
    // Each direction picks a half-plane through the source. Directions 0, 4, 8 and 12 need dx > 0,
    // dy < 0, dx < 0 and dy > 0; the cases between them tilt the dividing line using slopes of 2,
    // 1 and 1/2. For dx = 3 and dy = 5, case 2 (dy < dx) fails and case 10 (dy > dx) holds.
    int dx = other.x - source.x;
    int dy = other.y - source.y;
    switch (direction) {
      case 0:
        if (dx > 0) {
          return true;
        }
        break;
      case 1:
        if (dy < dx << 1) {
          return true;
        }
        break;
      case 2:
        if (dy < dx) {
          return true;
        }
        break;
      case 3:
        if (dy << 1 < dx) {
          return true;
        }
        break;
      case 4:
        if (dy < 0) {
          return true;
        }
        break;
      case 5:
        if (dy << 1 < -dx) {
          return true;
        }
        break;
      case 6:
        if (dy < -dx) {
          return true;
        }
        break;
      case 7:
        if (dy < -2 * dx) {
          return true;
        }
        break;
      case 8:
        if (dx < 0) {
          return true;
        }
        break;
      case 9:
        if (dy > dx << 1) {
          return true;
        }
        break;
      case 10:
        if (dy > dx) {
          return true;
        }
        break;
      case 11:
        if (dy << 1 > dx) {
          return true;
        }
        break;
      case 12:
        if (dy > 0) {
          return true;
        }
        break;
      case 13:
        if (dy << 1 > -dx) {
          return true;
        }
        break;
      case 14:
        if (dy > -dx) {
          return true;
        }
        break;
      case 15:
        if (dy > 2 * -dx) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  static Entity findTarget(Entity source, int unusedArg, int maxDistance) {
    Entity found = null;
    int best = maxDistance;
    int priority = 0;
    // A source with attrs[0] == 3 uses its own attrs[1] modulo 16 as the direction. Any other
    // source uses the hero's direction shifted left by 2, so a direction of 1 becomes 4.
    byte sourceDirection = source.attrs[1];
    int direction;
    if (source.attrs[0] == 3) {
      if ((keyFlags & 0x4020) != 0) {
        hero.attrs[5] = 6;
      }
      direction = sourceDirection % 16;
    }
    else {
      direction = hero.getDirection() << 2;
    }
    // List 2 is scanned before list 3, and a hit in list 2 is returned without scanning list 3.
    for (int listIndex = 2; listIndex != 4; listIndex++) {
      for (Entity candidate = entityLists[listIndex]; candidate != null; candidate = candidate.next) {
        if (candidate.stats[0] > 0 && candidate.attrs[0] != 10 && (candidate.flags & 0x40000000) == 0) {
          int flags = candidate.flags;
          if ((source != hero || candidate.attrs[6] != 3 && candidate.attrs[6] != 4 && candidate.attrs[6] != 2
               && (candidate.flags & 0x800000) == 0)
              && (targetMode != 0 || (flags & 0x20) == 0 || found == null || (found.flags & 0x20) != 0)) {
            eligible: {
              checkTier4: {
                checkTier3: {
                  checkTier2: {
                    // The priority reached so far picks the first tier check to run. At 0,
                    // anything is eligible, except that in game mode 1 an entity flagged 0x20 must
                    // pass the later tiers. At 1 to 3 a candidate must pass that tier or a later
                    // one. At 4 only flag 0x20000 makes it eligible.
                    switch (priority) {
                      case 0:
                        if (gameMode == 1 && (flags & 0x20) != 0) {
                          break;
                        }
                        break eligible;
                      case 1:
                        break;
                      case 2:
                        break checkTier2;
                      case 3:
                        break checkTier3;
                      case 4:
                        break checkTier4;
                      default:
                        continue;
                    }
                    if (candidate.attrs[6] > 7 && (gameMode != 1 || (flags & 0x20) == 0)
                        && (targetFilter != 2 || target == null || target.stats[0] == target.stats[1])) {
                      break eligible;
                    }
                  }
                  if ((flags & 0x20) != 0 && (flags & 0x800) == 0 && gameMode == 0) {
                    break eligible;
                  }
                }
                if ((flags & 0x800) != 0 && (flags & 0x1000) == 0 && targetFilter == 1) {
                  break eligible;
                }
              }
              if ((flags & 0x20000) == 0 || priority != 4) {
                continue;
              }
            }
            int distance;
            if (isInDirection(source, candidate, direction) && (distance = candidate.distanceSq(hero)) > 0
                && distance < maxDistance && (distance < best
                || found != null && (found.flags & 0x20) != 0 && targetMode == 0
                || candidate.attrs[6] > 7 && priority < 1)) {
              // Taking a candidate of a given kind raises priority to 2, 3 or 1. After that only
              // candidates that pass the same tier or a later one are considered, and one that is
              // farther than the current best is skipped.
              if (targetMode != 0 && (flags & 0x20) != 0) {
                if (priority > 2 || distance > best) {
                  continue;
                }
                priority = 2;
              }
              else if ((flags & 0x800) != 0) {
                if (priority > 3 || distance > best) {
                  continue;
                }
                priority = 3;
              }
              else if (candidate.attrs[6] > 7) {
                if (priority > 1 || distance > best) {
                  continue;
                }
                priority = 1;
              }
              best = distance;
              found = candidate;
            }
          }
        }
      }
      if (found != null) {
        return found;
      }
    }
    // specialTarget replaces the result when it is alive, lies in the direction, and is closer to
    // the hero than the result, or when there is no result.
    if (specialTarget != null && specialTarget.stats[0] > 0 && isInDirection(source, specialTarget, direction)
        && (found == null || found.distanceSq(hero) > specialTarget.distanceSq(hero))) {
      return specialTarget;
    }
    return found;
  }

  private static int pickRegion() {
    int value = randomInt(0, 2);
    // The shift down and back up by 2 rounds the hero's direction down to a multiple of 4. If
    // value is 0 or 1, direction 0 yields region 1 or 3, 4 yields 0 or 1, 8 yields 0 or 2, and 12
    // yields 2 or 3.
    switch (hero.attrs[1] >> 2 << 2) {
      case 0:
        return (value << 1) + 1;
      case 4:
        return value;
      case 8:
        return value << 1;
      case 12:
        return value + 2;
      default:
        return value;
    }
  }

  private static boolean trySpawnEnemy() {
    int missing;
    // Nothing is spawned unless list 2 holds fewer than maxEnemies entities.
    if ((missing = maxEnemies - listCounts[2]) > 0) {
      int attempts = 0;
      int region = pickRegion();
      int table = spawnTableIds[region];
      if (spawnTables[table] == null) {
        table = defaultSpawnTable;
        if (spawnTables[table] == null) {
          return false;
        }
      }
      int baseX = regionX[activeRegions[region]] << 8;
      int baseY = regionY[activeRegions[region]] << 8;
      int pointCount;
      if ((pointCount = spawnTables[table].length / 5) == 0) {
        return false;
      }
      int point = randomInt(0, pointCount);
      int spawnX;
      int spawnY;
      int distance;
      // look for a free spawn point within range, starting at a random one
      do {
        // Each try first steps to the next point, wrapping around with modulo, so at most
        // pointCount points are tried. A point is rejected if either of the two probe positions is
        // blocked: 12 pixels left and 24 up, or 12 pixels right. It is also rejected if its
        // squared distance is negative, which happens when the products overflow, or is beyond 22
        // times despawnDistances[2].
        point++;
        point %= pointCount;
        spawnX = Entity.spawnX(table, point) + baseX;
        spawnY = Entity.spawnY(table, point) + baseY;
        if (freeCamera) {
          int dx = (spawnX >> 8) - (cameraX + 61440 >> 8);
          int dy = (spawnY >> 8) - (cameraY + 70656 >> 8);
          distance = dx * dx + dy * dy;
        }
        else {
          distance = hero.distanceSqTo(spawnX, spawnY);
        }
      } while (attempts++ < pointCount && (isBlocked(spawnX - 3072, spawnY - 6144) || isBlocked(spawnX + 3072, spawnY)
               || distance < 0 || distance > despawnDistances[2] * 22));
      if (attempts > pointCount) {
        return false;
      }
      int pointX = Entity.spawnX(table, point) + baseX;
      int pointY = Entity.spawnY(table, point) + baseY;
      // A special enemy needs spawnLevel above 5. The check on listCounts[2] keeps the percentage
      // from dividing by zero. For example, 2 type-8 enemies out of 8 is 25%, which qualifies when
      // specialPercent is 30. In region 31, having fewer than 3 type-8 enemies is enough instead.
      boolean special = spawnLevel > 5 && listCounts[2] != 0
          && (specialEnabled > 0 && enemyCounts[0] * 100 / listCounts[2] <= specialPercent
              || activeRegions[region] == 31 && enemyCounts[0] < 3);
      // Adds a random offset of about 3 to 4 pixels, in fixed point, to each coordinate of the
      // chosen point.
      int x = pointX + randomInt(-768, 1024);
      int y = pointY + randomInt(-768, 1024);
      Entity enemy;
      setupEnemy(enemy = allocEntity(2), x, y, special, -1);
      enemy.setSpawn(table, point);
      enemy.setDirection(randomInt(0, 4) << 2);
      enemy.activate();
      if (!enemy.fitsTerrain(false) && !enemy.collidesWith(entityLists[3], true, false)) {
        return true;
      }
      freeEntity(2, enemy);
      return false;
    }
    return false;
  }
}
