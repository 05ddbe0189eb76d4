/*
 * Runs the shared per-frame game simulation on a canvas: it spawns units at cell exits, fills
 * cells from per-cell placement tables, moves projectiles and timed effects, applies area pushes
 * and damage, and looks up terrain from a block and tile map. All state is static. Actors live in
 * linked lists headed by spriteLists, while projectiles and effects are fixed-size records in flat
 * int arrays. Positions are fixed point with 8 fractional bits, so >> 8 gives whole units.
 * updateProjectiles calls moveProjectile for each sub-step, which may call addEffect, which may
 * call pushNearbyUnits.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
  private static Random random;
  private static int[] scratch;
  private static byte[] tileCosts;
  private static SpriteSheet bgSprite;
  static SpriteSheet[] sprites = new SpriteSheet[31];
  static int comboCount;
  static boolean flagSix = false;
  static int cameraY4;
  private static int hitCount;
  private static int elapsed;
  private static int cursorX;
  private static int cursorY;
  static int selectedIndex2;
  private static int[] dirX;
  private static int[] dirY;
  private static String levelName;
  static int[][] cells;
  /**
   * Per-cell item placements, four shorts per entry: x, y, a type word whose bit 0x80 marks an
   * item still alive, and a slot where a negative value matches any slot.
   */
  private static short[][] layerFive;
  /**
   * Per-cell unit placements, three shorts per entry: x, y, and a word with the unit type in the
   * low byte, the direction in the high byte and bit 0x4000 as the still-alive marker.
   */
  private static short[][] layerSix;
  /**
   * Six shorts per entry: x, y, a word passed to trigger with bit 0x80 as the still-alive marker,
   * and a condition word that is either negative (always) or holds a slot in its high byte and a
   * currentStates/eventFlags index in its low nibble.
   */
  private static short[][] barrierTiles;
  /**
   * Same six-short layout as barrierTiles, but entries are also filtered by difficulty when
   * spawned.
   */
  static short[][] collisionMap;
  static byte[][] animData;
  private static boolean[] revealed;
  static short[] frameData;
  static Actor player;
  static byte difficulty;
  static byte[] animData2;
  static Actor targetSprite;
  static Actor attackTarget;
  static boolean actionActive;
  private static int[] currentCellIds;
  static short[] sprites4;
  static int currentLevel3;
  private static int activeIndex;
  static int gameMode;
  static boolean blockInput;
  static boolean aiOnly;
  static Actor focusUnit;
  private static byte[] eventFlags;
  private static byte[] currentStates;
  private static short[] projectileSpeed;
  private static short[] tileD;
  /**
   * Heads of actor lists linked through next; spawnTileObjects puts units in list 3, state-10
   * objects in list 2 and items in list 0.
   */
  static Actor[] spriteLists;
  private static int[] listCounts;
  private static int[] lossCounts;
  private static int incomeTimer;
  public static int hudState;
  private static int historyPos;
  private static int maxType;
  private static short[] spawnData;
  /**
   * Time in milliseconds of the last type-9 item spawn; the longer ago it was, the likelier the
   * next one.
   */
  private static long frameStartTime2;
  private static int moveCount;
  /**
   * Records of six ints: x, y, velX, velY, kind (the owner's stateBytes[3]) and age; an x of -1
   * marks a free record.
   */
  private static final int[] projectileData;
  /**
   * One owner per projectileData record, stored at record start / 6.
   */
  private static final Actor[] projectileOwners;
  /**
   * Records of four ints: x, y, kind and age; an x of -1 marks a free record.
   */
  private static final int[] effectData;
  private static SpriteSheet logoSprite;
  /**
   * Packed 2-bit terrain values, four tile indices per byte, read by terrainAt.
   */
  private static byte[] paletteBits;
  /**
   * 1024 tile indices (32 by 32) per block type, read by terrainAt.
   */
  private static byte[] pixelData;
  private static byte[] attrBits;
  /**
   * One byte per 704-unit block, eight blocks per row; the low 5 bits are the block type and bits
   * 5 to 7 the team.
   */
  static byte[] animMap;
  /**
   * Per-slot offsets added to every position read from the placement tables.
   */
  static int[] tileOffsetX;
  static int[] tileOffsetY;
  /**
   * Top-left corner, in whole units, of the 240 by 254 window that projectiles are culled against.
   */
  private static int cameraX3;
  private static int cameraY3;
  static int cameraX;
  static int cameraY;

  /**
   * Returns false when there is no room in list 3, when the cell has no data or exits, or after a
   * successful spawn. It returns true when no exit has a positive distance or when the new unit is
   * released again because no free spot was found.
   */
  private static boolean spawnAiUnit() {
    // hudState acts as the cap on the number of units in list 3.
    if (hudState - listCounts[3] > 0) {
      int spawnType = pickSpawnType();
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
            int deltaX = (Actor.frameBaseX(cellId, exit) >> 8) - (cameraX + 61440 >> 8);
            int deltaY = (Actor.frameBaseY(cellId, exit) >> 8) - (cameraY + 65024 >> 8);
            distance = deltaX * deltaX + deltaY * deltaY;
          } else distance = player.distanceSquaredToPoint(Actor.frameBaseX(cellId, exit), Actor.frameBaseY(cellId, exit));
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
        Actor spawned;
        (spawned = obtainSprite(3)).stateBytes[16] = (byte) unitType;
        spawned.trigger((byte) 6, player.posX >> 8, player.posY >> 8, sprites[spawnData[unitType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
        if (unitType == 0) spawned.flags |= 0x20;
        // Type 0 units keep their default mode.
        if (spawned.stateBytes[16] != 0) spawned.setMode(randomRange(1, spawned.getStream().paletteCount >> 1));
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
            spawned.setDirection((direction ^ 2) << 2);
            spawned.moveToCellExit(cellId, exitIndex, direction);
            spawned.updateSprite();
            short link;
            // The high byte of the link is a signed cell number, where a negative value means no
            // linked cell, and the low byte is the exit in that cell.
            byte linkedCell = (byte) ((link = Actor.readFrameShort(cellId, exitIndex, direction)) >>> 8);
            int linkedExit;
            int offsetX;
            int offsetY;
            if ((linkedExit = link & 0xff) >= 0 && linkedCell >= 0) {
              offsetX = Actor.computeX(linkedCell, linkedExit, direction, 0) - spawned.posX;
              offsetY = Actor.computeY(linkedCell, linkedExit, direction, 0) - spawned.posY;
              step = 0;
            } else {
              offsetX = 0;
              offsetY = 0;
              step = 5;
            }
            boolean blocked;
            // walk towards the linked exit until the unit no longer overlaps anything
            do {
              // Each step moves by step fifths of the offset toward the linked exit, and the moves
              // add up over the loop.
              spawned.posX += offsetX * step / 5;
              spawned.posY += offsetY * step / 5;
              blocked = false;
              for (Actor other = spriteLists[3]; other != null; other = other.next) {
                if (other != spawned && other.collidesWith(spawned)) {
                  blocked = true;
                  break;
                }
              }
            } while (++step <= 5 && (blocked || isActorBlocked(spawned)));
          }
        } while (attempts++ < 4 && step >= 5);
        // attempts reaches 4 after the fourth pass, and the unit is then returned to pool 3.
        if (attempts >= 4) {
          releaseSprite(3, spawned);
          return true;
        }
        // The facing is stored so that it can be read back after the move logic changes it.
        spawned.stateBytes[17] = (byte) ((direction ^ 2) << 2);
        spawned.bindToCell(cellId, exitIndex, direction);
        spawned.setTimer(100);
        // A last overlap check against every other unit in list 3, after binding to the cell.
        for (Actor other = spriteLists[3]; other != null; other = other.next) {
          if (other != spawned && other.collidesWith(spawned)) {
            releaseSprite(3, spawned);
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
      for (Actor actor = spriteLists[3]; actor != null; actor = actor.next) {
        // cachedKey packs the cell into bits 0 to 7, the entry number into bits 8 to 15 and the
        // slot into bits 16 and up, so >> 16 yields the slot and >> 8 & 0xff the entry.
        if (actor.stateBytes[0] == 5 && (actor.flags & 0x800) == 0 && actor.cachedKey != -1 && actor.cachedKey >> 16 == slot) {
          entries[(actor.cachedKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
        }
      }

      for (int index = 0; index < entries.length; index += 3) {
        if ((entries[index + 2] & 0x4000) == 0) {
          int unitType = entries[index + 2] & 0xff;
          if (spawnData[unitType * 3] != -1) {
            Actor unit;
            (unit = obtainSprite(3)).trigger((byte) 5, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[spawnData[unitType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
            unit.stateBytes[16] = (byte) unitType;
            unit.setDirection(entries[index + 2] >> 8);
            if (unit.stateBytes[16] == 0) unit.flags |= 0x20;

            unit.updateSprite();
            // Example: cell 3, third entry (index 6) and slot 1 give 0x010203.
            unit.cachedKey = cell & 0xff | (index / 3 & 0xff) << 8 | (slot & 0xff) << 16;
            unit.setMode(randomRange(0, unit.getStream().paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x4000;
      }
    }
    if (barrierTiles != null && barrierTiles[cell] != null) {
      short[] entries = barrierTiles[cell];
      for (Actor actor = spriteLists[2]; actor != null; actor = actor.next) {
        if (actor.stateBytes[0] == 10 && (actor.flags & 0x800) == 0 && actor.cachedKey != -1 && actor.cachedKey >> 16 == slot) {
          entries[(actor.cachedKey >> 8 & 0xff) * 6 + 2] |= 0x80;
        }
      }

      for (int index = 0; index < entries.length; index += 6) {
        if ((entries[index + 2] & 0x80) == 0) {
          // && binds tighter than ||, so a negative condition word always passes. Otherwise the
          // slot must match and either currentStates (only while currentLevel3 >= 0) or eventFlags
          // must be 1 at the low-nibble index.
          if (entries[index + 3] < 0 || entries[index + 3] >> 8 == slot
              && (currentLevel3 >= 0 && currentStates[entries[index + 3] & 0xf] == 1 || eventFlags[entries[index + 3] & 0xf] == 1)) {
            Actor barrier;
            (barrier = obtainSprite(2)).trigger((byte) 10, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[6], entries[index + 2], (byte) 1, 0, -1, -1, 35, -1);
            barrier.cachedKey = cell & 0xff | (index / 6 & 0xff) << 8 | (slot & 0xff) << 16;
            barrier.setMode(randomRange(1, sprites[6].paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x80;
      }
    }

    if (!blockInput && collisionMap != null && collisionMap[cell] != null) {
      short[] entries = collisionMap[cell];
      // The same list-2 state-10 actors mark this table as well, using the same entry numbering.
      for (Actor actor = spriteLists[2]; actor != null; actor = actor.next) {
        if (actor.stateBytes[0] == 10 && (actor.flags & 0x800) == 0 && actor.cachedKey != -1 && actor.cachedKey >> 16 == slot) {
          entries[(actor.cachedKey >> 8 & 0xff) * 6 + 2] |= 0x80;
        }
      }

      for (int index = 0; index < entries.length; index += 6) {
        if ((entries[index + 2] & 0x80) == 0) {
          // types 9 and 10 appear on every difficulty except 0, the others on every difficulty except 1
          if ((entries[index + 3] < 0 || entries[index + 3] >> 8 == slot
              && (currentLevel3 >= 0 && currentStates[entries[index + 3] & 0xf] == 1 || eventFlags[entries[index + 3] & 0xf] == 1))
              && ((entries[index + 3] & 0xf) != 9 && (entries[index + 3] & 0xf) != 10 ? difficulty != 1 : difficulty != 0)) {
            Actor barrier;
            (barrier = obtainSprite(2)).trigger((byte) 10, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[6], entries[index + 2], (byte) 1, 0, -1, -1, 35, -1);
            barrier.cachedKey = cell & 0xff | (index / 6 & 0xff) << 8 | (slot & 0xff) << 16;
            barrier.setMode(randomRange(1, sprites[6].paletteCount >> 1));
          }
        } else entries[index + 2] &= ~0x80;
      }
    }

    if (layerFive != null && layerFive[cell] != null) {
      short[] entries = layerFive[cell];
      for (Actor actor = spriteLists[0]; actor != null; actor = actor.next) {
        if (actor.stateBytes[0] == 2 && (actor.flags & 0x800) == 0 && actor.cachedKey != -1 && actor.cachedKey >> 16 == slot) {
          // Entries here are four shorts long, so the entry number is scaled by << 2.
          entries[((actor.cachedKey >> 8 & 0xff) << 2) + 2] |= 0x80;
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
              Actor item;
              (item = obtainSprite(0)).trigger((byte) 2, entries[index] + offsetX, entries[index + 1] + offsetY, sprites[18], 0, (byte) 0, 0);
              item.stateBytes[12] = (byte) entries[index + 2];
              item.updateSprite();
              item.cachedKey = cell & 0xff | (index / 4 & 0xff) << 8 | (slot & 0xff) << 16;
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
  static void addProjectile(int x, int y, int velX, int velY, Actor owner) {
    int slot;
    for (slot = 0; slot < projectileData.length && projectileData[slot] != -1; slot += 6) {}

    if (slot == projectileData.length) slot = 0;

    projectileData[slot] = x;
    projectileData[slot + 1] = y;
    projectileData[slot + 2] = velX;
    projectileData[slot + 3] = velY;
    projectileData[slot + 4] = owner.stateBytes[3];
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
          if (projectileOwners[index / 6] != player && projectileOwners[index / 6].stateBytes[6] != 4) {
            hit = moveProjectile(index, player, stepX, stepY);
          } else {
            for (int list = 3; !hit && list >= 1; list--) {
              Actor actor = spriteLists[list];
              // The scan of a list stops at the first actor that is the player or has
              // stateBytes[6] equal to 4; actors before it are tested one by one.
              for (; !hit && actor != null && actor != player && actor.stateBytes[6] != 4; hit = moveProjectile(index, actor, stepX, stepY), actor = actor.next) {}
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
  private static boolean moveProjectile(int index, Actor target, int stepX, int stepY) {
    if (target.overlapsArea(projectileData[index], projectileData[index + 1], projectileData[index] + stepX, projectileData[index + 1] + stepY)) {
      int damage;
      // Damage is the kind's projectileSpeed divided by the age, which is floored at 100. For
      // example, a value of 5000 at age 251 gives 19, and at age 1 gives 50.
      if ((damage = projectileSpeed[projectileData[index + 4]] / (projectileData[index + 5] > 100 ? projectileData[index + 5] : 100)) != 0) {
        boolean noEffect = false;
        if (target.stateBytes[0] == 8 || target.stateBytes[0] == 4) noEffect = true;

        if (!noEffect) addEffect(target.getCenterX(), target.getCenterY(), 0);

        // The message packs code 6 in the low byte and the damage in bits 8 to 15, so damage above
        // 255 wraps.
        target.handleMessage(6 | (damage & 0xff) << 8, projectileOwners[index / 6]);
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
  static void pushNearbyUnits(int x, int y, int force, int radius, Actor source) {
    boolean playerVisited = false;
    int lastList = 3;
    if (force == 0) lastList = 2;

    for (int list = 2; list <= lastList; list++) {
      Actor actor = spriteLists[list];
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
          int pushX = (push = (Actor.cosTable[0][6] * (radiusSq - distanceSq) / (radiusSq * 100) * force << 1) / 3) * deltaX
              / ((deltaX > 0 ? deltaX : -deltaX) + (deltaY > 0 ? deltaY : -deltaY) + 1) << 8;
          int pushY = push * deltaY / ((deltaX > 0 ? deltaX : -deltaX) + (deltaY > 0 ? deltaY : -deltaY) + 1) << 8;
          if (list == 3) {
            if (pushX != 0 || pushY != 0) {
              if (actor.stateBytes[0] == 6) actor.setState((byte) 12, source);

              // Units resist the push in proportion to envelopeState[2] in whole units.
              actor.velX += (pushX / ((actor.envelopeState[2] >> 8) + 1) << 4) / 22;
              actor.velY += (pushY / ((actor.envelopeState[2] >> 8) + 1) << 4) / 22;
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
              if (actor.stateBytes[0] != 3) actor.flags |= 0x400;

              if (actor.stateBytes[0] == 4) {
                actionActive = false;
                attackTarget = null;
                targetSprite = null;
              }

              actor.velX += (pushX / 39 << 4) / 22;
              actor.velY += (pushY / 39 << 4) / 22;
              revertIfBlocked(actor, source);
              // face the direction of the push
              if (actor.stateBytes[0] == 8) {
                if ((actor.velX > 0 ? actor.velX : -actor.velX) > (actor.velY > 0 ? actor.velY : -actor.velY)) {
                  if (actor.velX > 0) actor.stateBytes[1] = 0;
                  else actor.stateBytes[1] = 8;
                } else if (actor.velY > 0) actor.stateBytes[1] = 12;
                else actor.stateBytes[1] = 4;
              }

              actor.updateSprite();
              // Pushing an actor with flag 0x1000 during a level restarts the level.
              if (currentLevel3 != -1 && actor != null && (actor.flags & 0x1000) != 0) restartLevel2();
            }

            // The value |r² - 3d²| * force / r² is sent shifted into bits 8 and up with no 0xff
            // mask.
            actor.handleMessage(9 | ((radiusSq - distanceSq * 3) * force > 0 ? (radiusSq - distanceSq * 3) * force : -((radiusSq - distanceSq * 3) * force)) / radiusSq << 8,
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
          // If list 2 is empty its loop never runs, so the player is appended after list 3
          // instead; with aiOnly it is never visited.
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
  private static void revertIfBlocked(Actor actor, Actor source) {
    int posX = actor.posX;
    int posY = actor.posY;
    int velX = actor.velX;
    int velY = actor.velY;
    int health = actor.health;
    int delay = actor.delay;
    byte facing = actor.stateBytes[1];
    int angle = actor.angle;
    actor.reset();
    actor.posX = posX;
    actor.posY = posY;
    actor.stateBytes[1] = facing;
    actor.angle = angle;
    // A true result kills the actor, and its saved velocity, health and delay are not restored.
    if (actor.moveAndCollide(false)) {
      actor.setHealth(0);
      return;
    }
    actor.velX = velX;
    actor.velY = velY;
    actor.health = health;
    actor.delay = delay;
    if (actor.stateBytes[0] == 6) actor.setState((byte) 12, source);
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
}
