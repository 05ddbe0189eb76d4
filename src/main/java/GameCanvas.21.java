/*
 * Runs enemy population and projectile logic on shared static state. Enemies come from two
 * sources. spawnRoomObjects replays per-room spawn records, and spawnFromNode places extra enemies
 * at path nodes near the hero or camera; initEnemy sets type, strength and rank. Spawned actors
 * are taken from per-kind linked lists in actorLists, and spawn records use flag bits so entries
 * already alive are not created twice. Shots and sparks live in flat int arrays where -1 marks a
 * free slot: addShot and addSpark fill them, updateShots advances them each tick, and checkShotHit
 * passes damage to the actor hit.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
 private static String text;
 private static Random random;
 private static int[] intTable;
 private static byte[][] byteTables;
 static int gameState;
 private static byte[] stageValues = {
      1, 40, 40, 30, 30,
      30, 30, 30, 80, 70,
      70, 70, 70, 70, 70,
      60, 50, 50, 50, 50,
      60, 55, 60, 60, 60,
      60, 60, 90, 90, 90,
      90, 90, 90, 90
 };
 private static Player musicPlayer;
 private static long startTime = System.currentTimeMillis();
 private static Sprite currentSprite;
 static Sprite[] sprites = new Sprite[31];
 static int frameCounter;
 static boolean paused;
 static Graphics graphics = null;
 private static long lastTime = 0L;
 private static int offsetX;
 private static int offsetY;
 static boolean loaded = false;
 private static Image image;
 private static byte subState;
 private static String title;
 static int[][] areaNodes;
 private static short[][] itemSpawns;
 private static short[][] enemySpawns;
 private static short[][] objectSpawns;
 static short[][] extraObjectSpawns;
 static short[] spawnWeights;
 static Actor hero;
 static short timerValue;
 static byte phase;
 static byte[] flagBytes;
 static int difficulty;
 private static byte progress;
 private static int[] areaIds;
 static short[] heroSpread;
 static int missionIndex;
 private static int waveCount;
 static boolean extrasDisabled;
 static boolean freeCamera;
 private static byte[] unlockedFlags;
 private static byte[] missionFlags;
 private static int[] enemyStrength;
 private static short[] weaponDamage;
 private static short[] enemySpread;
 /**
  * Heads of singly linked actor lists chained through next, indexed by kind; the code here uses 0
  * for items, 2 for objects, 3 for enemies and scans 1 to 3 for shot targets.
  */
 static Actor[] actorLists;
 private static int[] totalCounts;
 private static int[] killCounts;
 private static int bonusCount;
 public static int maxEnemies;
 private static int bonusPercent;
 private static int typeCount;
 private static short[] enemyTable;
 /**
  * Time of the last type 9 item spawn; the gap since then raises the chance of the next one.
  */
 private static long lastSpecialSpawn;
 private static byte[] rankWeights;
 private static byte[] rankThresholds;
 private static int randomSpawns;
 /**
  * Counts initEnemy calls that reach rank selection; at 20, if the unlock condition and phase 0
  * hold, the next enemy becomes rank 3 and the count restarts.
  */
 private static int eliteCounter;
 // six ints per shot: x, y, dx, dy, weapon, age
 private static final int[] shots;
 private static final Actor[] shotOwners;
 // four ints per spark: x, y, type, age
 private static final int[] sparks;
 static int[] roomX;
 static int[] roomY;
 private static int viewX;
 private static int viewY;
 static int cameraX;
 static int cameraY;

 /**
  * Positions arrive shifted left by 8 and are shifted back before init. Type is 10 or 11 at even
  * odds; a leader always gets type 2; otherwise a 30% roll picks a low type on sprite 7 with half
  * the table strength.
  */
 static void initEnemy(Actor actor, int x, int y, boolean leader, int index) {
  int halved = 0;
  int spriteIndex = 6;
  int type = rand(0, 100) < 50?11:10;
  if(leader) {
   type = 2;
  } else if(rand(0, 100) < 30) {
   type = rand(0, 2);
   spriteIndex = 7;
   halved = 1;
  }
  int strength = enemyStrength[type] / (halved != 0?2:1);
  actor.init((byte)8, x >> 8, y >> 8, sprites[spriteIndex], type, (byte)1, 2, strength, 85, 35, -1);
  if(!leader)
   actor.setFrameOffset(rand(1, (sprites[6]).size >> 1));
  if(leader) {
   actor.flags |= 32;
   // Leader params[3] follows difficulty (below 3 gives 1, exactly 3 gives 2, higher gives 3), and
   // params[8] is one less.
   if(difficulty < 3)
    (actor.params)[3] = (byte)1;
   else if(difficulty == 3)
    (actor.params)[3] = (byte)2;
   else
    (actor.params)[3] = (byte)3;
   (actor.params)[8] = (byte)((actor.params)[3] - 1);
   return;
  }
  if(halved != 0) {
   (actor.params)[3] = (byte)0;
   if(rand(0, 100) < 25)
    (actor.params)[8] = (byte)rand(6, 8);
   // Sets the sign bit to mark the halved variant.
   actor.flags |= -2147483648;
   return;
  }
  int roll = rand(0, 100);
  byte rank = 0;
  // The counter increments before the other tests, so calls where the unlock or phase check fails
  // still advance it.
  if(++eliteCounter >= 20 && (missionIndex >= 0 && missionFlags[1] == 1 || unlockedFlags[1] == 1) && phase == 0) {
   rank = 3;
   actor.flags |= 131072;
   eliteCounter = 0;
   (actor.counters)[6] = (short)rand(300, 500);
  } else {
   actor.flags &= -131073;
   // The threshold index scales progress to the table length, e.g. progress 50 with 4 thresholds
   // reads index 2. Passing the roll sets action 9 towards the hero and rerolls above the first
   // weight.
   if(roll < rankThresholds[progress * rankThresholds.length / 100]) {
    actor.setAction((byte)9, hero);
    roll = rand(rankWeights[0], 100);
   }
   // Weighted walk: with weights {40,30,30} and roll 55, 55-40=15 leaves rank 1, 15-30 goes
   // negative at rank 2, and the decrement gives rank 1.
   while(roll >= 0)
    roll -= rankWeights[rank++];
   if(rank > 0)
    rank--;
  }
  (actor.params)[3] = (byte)1;
  // params[3] is always 1 here; the rank only reaches params[8], on a 25% then 20% roll.
  if(rand(0, 100) < 25) {
   if(rand(0, 100) < 20)
    (actor.params)[8] = (byte)(rank - 1);
   else
    (actor.params)[8] = (byte)rand(6, 8);
  }
 }

 /**
  * Returns false when no slot is free, the area has no nodes, or the enemy was placed without
  * overlap. Returns true for a failed attempt: no usable node, no free direction after four tries,
  * or a collision with another enemy.
  */
 private static boolean spawnFromNode() {
  int free = maxEnemies - totalCounts[3];
  if(free > 0) {
   int areaIndex = selectArea();
   int area = areaIds[areaIndex];
   if(areaNodes == null || areaNodes[area] == null)
    return false;
   // Each node takes seven entries in areaNodes; the entry at offset 2 holds exit bits.
   int nodeCount = areaNodes[area].length / 7;
   if(nodeCount == 0)
    return false;
   int node = 0;
   // Large start value so the first positive distance replaces it; distance 0 is skipped, so a
   // node exactly under the reference point is never chosen.
   int bestDistance = 268435455;
   int nearest = -1;
   for(int n = 0; n < nodeCount; n++) {
    int distance;
    if(freeCamera) {
     int dx = (Actor.nodeX(area, n) >> 8) - (cameraX + 61440 >> 8);
     int dy = (Actor.nodeY(area, n) >> 8) - (cameraY + 70656 >> 8);
     distance = dx * dx + dy * dy;
    } else
     distance = hero.distanceTo(Actor.nodeX(area, n), Actor.nodeY(area, n));
    if(distance < bestDistance && distance > 0) {
     bestDistance = distance;
     nearest = n;
    }
   }
   node = nearest;
   if(nearest == -1)
    return true;
   int type;
   // Forces type 0 when the kill ratio is low, e.g. killCounts[1]=3 of totalCounts[3]=10 gives 30,
   // below a bonusPercent of 40.
   if(waveCount > 5 && bonusCount > 0 && totalCounts[3] != 0 && (killCounts[1] * 100) / totalCounts[3] < bonusPercent)
    type = 0;
   else {
    int totalWeight = 0;
    for(int t = 1; t < typeCount; t++) {
     // Mask 511 admits only types 1 to 8; each weight sits at spawnWeights[t*3+1] and
     // enemyTable[t*3] gives the sprite index.
     if((1 << t & 511) != 0)
      totalWeight += spawnWeights[t * 3 + 1];
    }
    int roll = rand(0, totalWeight);
    for(type = 1; type < typeCount; type++) {
     if((1 << type & 511) != 0)
      roll -= spawnWeights[type * 3 + 1];
     if(roll < 0)
      break;
    }
    randomSpawns++;
   }
   int heroX = hero.x >> 8;
   int heroY = hero.y >> 8;
   int savedX = heroX;
   int savedY = heroY;
   Actor spawned = obtainActor(3);
   (spawned.params)[16] = (byte)type;
   spawned.init((byte)6, hero.x >> 8, hero.y >> 8, sprites[enemyTable[type * 3]], -1, (byte)1, 3, 3300, 500, 70, -1);
   if(type == 0)
    spawned.flags |= 32;
   if((spawned.params)[16] != 0)
    spawned.setFrameOffset(rand(1, spawned.getSprite().size >> 1));
   Actor walker = spawned;
   int dir = rand(0, 4);
   // Each direction owns a bit pair; bit 2<<(dir*2) is tested, i.e. bits 2, 8, 32 and 128 for
   // directions 0 to 3.
   int exits = areaNodes[area][node * 7 + 2];
   int tries = 0;
   int step = 5;
   do {
    dir++;
    dir %= 4;
    if((exits & 2 << (dir << 1)) != 0) {
     // Faces the opposite direction (dir^2), scaled by 4.
     walker.setDirection((dir ^ 0x2) << 2);
     walker.placeAtNode(area, node, dir);
     walker.reset();
     short link = Actor.nodeLink(area, node, dir);
     byte linkArea = (byte)(link >>> 8);
     int linkNode = link & 255;
     int moveX;
     int moveY;
     // With a valid link, step restarts at 0 so the inner loop can nudge the enemy towards the
     // linked node; without one, step stays 5 and the outer loop tries the next direction.
     if(linkNode >= 0 && linkArea >= 0) {
      moveX = Actor.linkX(linkArea, linkNode, dir, 0) - walker.x;
      moveY = Actor.linkY(linkArea, linkNode, dir, 0) - walker.y;
      step = 0;
     } else {
      moveX = 0;
      moveY = 0;
      step = 5;
     }
     // step towards the linked node until the spawn spot is free
     boolean blocked;
     int startX = walker.x;
     int startY = walker.y;
     do {
      walker.x = startX + moveX * step / 5;
      walker.y = startY + moveY * step / 5;
      blocked = false;
      Actor other = (actorLists)[3];
      while(other != null) {
       if(other != walker && (other.collidesWith(walker))) {
        blocked = true;
        break;
       }
       other = other.next;
      }
     } while(++step <= 5 && (blocked || isBlocked(walker)));
    }
   } while(tries++ < 4 && step >= 5);
   // After four directions fail, the actor goes back to list 3 unused.
   if(step >= 5) {
    freeActor(3, walker);
    return true;
   }
   (walker.params)[17] = (byte)((dir ^ 0x2) << 2);
   walker.setPath(area, node, dir);
   walker.setSpeed(100);
   // Final overlap check after the path is set; an overlap frees the actor and counts as a failed
   // attempt.
   Actor other = (actorLists)[3];
   while(other != null) {
    if(other != walker && (other.collidesWith(walker))) {
     freeActor(3, walker);
     return true;
    }
    other = other.next;
   }
   return false;
  }
  return false;
 }

 /**
  * For each record type, live actors whose spawnId slot matches mark their record with a flag bit
  * (16384 or 128). Marked records are skipped and the flag is cleared, so the next call checks
  * again from scratch.
  */
 private static void spawnRoomObjects(int room, int slot) {
  int baseX = roomX[slot];
  int baseY = roomY[slot];
  if(enemySpawns != null && enemySpawns[room] != null) {
   short[] data = enemySpawns[room];
   Actor actor = (actorLists)[3];
   while(actor != null) {
    if((actor.params)[0] == 5 && (actor.flags & 2048) == 0) {
     if(actor.spawnId != -1 && actor.spawnId >> 16 == slot)
      data[(actor.spawnId >> 8 & 255) * 3 + 2] |= 16384;
    }
    actor = actor.next;
   }
   for(int pos = 0; pos < data.length; pos += 3) {
    if((data[pos + 2] & 16384) == 0) {
     int type = data[pos + 2] & 255;
     if(enemyTable[type * 3] != -1) {
      Actor spawned = obtainActor(3);
      spawned.init((byte)5, data[pos] + baseX, data[pos + 1] + baseY, sprites[enemyTable[type * 3]], -1, (byte)1, 3, 3300, 500, 70, -1);
      (spawned.params)[16] = (byte)type;
      spawned.setDirection(data[pos + 2] >> 8);
      if((spawned.params)[16] == 0)
       spawned.flags |= 32;
      spawned.reset();
      // Packs room, record index and slot, e.g. room 3, record 2, slot 1 gives 3 | 512 | 65536 =
      // 66051.
      spawned.spawnId = room & 255 | (pos / 3 & 255) << 8 | (slot & 255) << 16;
      spawned.setFrameOffset(rand(0, spawned.getSprite().size >> 1));
     }
    } else
     data[pos + 2] &= 49151;
   }
  }
  if(objectSpawns != null && objectSpawns[room] != null) {
   short[] data = objectSpawns[room];
   Actor actor = (actorLists)[2];
   while(actor != null) {
    if((actor.params)[0] == 10 && (actor.flags & 2048) == 0) {
     if(actor.spawnId != -1 && actor.spawnId >> 16 == slot)
      data[(actor.spawnId >> 8 & 255) * 6 + 2] |= 128;
    }
    actor = actor.next;
   }
   for(int pos = 0; pos < data.length; pos += 6) {
    if((data[pos + 2] & 128) == 0) {
     // A negative condition word spawns unconditionally; otherwise its high byte must equal the
     // slot and its low nibble must name a set mission or unlock flag.
     if(data[pos + 3] < 0 || data[pos + 3] >> 8 == slot && (missionIndex >= 0 && missionFlags[data[pos + 3] & 15] == 1 || unlockedFlags[data[pos + 3] & 15] == 1)) {
      Actor spawned = obtainActor(2);
      spawned.init((byte)10, data[pos] + baseX, data[pos + 1] + baseY, sprites[6], data[pos + 2], (byte)1, 0, -1, -1, 35, -1);
      spawned.spawnId = room & 255 | (pos / 6 & 255) << 8 | (slot & 255) << 16;
      spawned.setFrameOffset(rand(1, (sprites[6]).size >> 1));
     }
    } else
     data[pos + 2] &= 65407;
   }
  }
  if(!extrasDisabled && extraObjectSpawns != null && extraObjectSpawns[room] != null) {
   short[] data = extraObjectSpawns[room];
   Actor actor = (actorLists)[2];
   while(actor != null) {
    if((actor.params)[0] == 10 && (actor.flags & 2048) == 0) {
     if(actor.spawnId != -1 && actor.spawnId >> 16 == slot)
      data[(actor.spawnId >> 8 & 255) * 6 + 2] |= 128;
    }
    actor = actor.next;
   }
   for(int pos = 0; pos < data.length; pos += 6) {
    if((data[pos + 2] & 128) == 0) {
     // Extra objects whose condition nibble is 9 or 10 appear only outside phase 0; all others
     // only outside phase 1.
     if((data[pos + 3] < 0 || data[pos + 3] >> 8 == slot && (missionIndex >= 0 && missionFlags[data[pos + 3] & 15] == 1 || unlockedFlags[data[pos + 3] & 15] == 1)) && ((data[pos + 3] & 15) != 9 && (data[pos + 3] & 15) != 10?phase != 1:phase != 0)) {
      Actor spawned = obtainActor(2);
      spawned.init((byte)10, data[pos] + baseX, data[pos + 1] + baseY, sprites[6], data[pos + 2], (byte)1, 0, -1, -1, 35, -1);
      spawned.spawnId = room & 255 | (pos / 6 & 255) << 8 | (slot & 255) << 16;
      spawned.setFrameOffset(rand(1, (sprites[6]).size >> 1));
     }
    } else
     data[pos + 2] &= 65407;
   }
  }
  if(itemSpawns != null && itemSpawns[room] != null) {
   short[] data = itemSpawns[room];
   Actor actor = (actorLists)[0];
   while(actor != null) {
    if((actor.params)[0] == 2 && (actor.flags & 2048) == 0) {
     if(actor.spawnId != -1 && actor.spawnId >> 16 == slot)
      data[((actor.spawnId >> 8 & 255) << 2) + 2] |= 128;
    }
    actor = actor.next;
   }
   // Item records are four entries: x, y, type with flag bit 128, and a slot condition where
   // negative means any slot.
   for(int pos = 0; pos < data.length; pos += 4) {
    if(data[pos + 3] < 0 || data[pos + 3] == slot) {
     if((data[pos + 2] & 128) == 0) {
      if((data[pos + 2] & 65407) == 9) {
       // the longer since the last one, the likelier another appears
       int elapsed = (int)Math.min(System.currentTimeMillis() - lastSpecialSpawn, 30000L);
       // The range shrinks with elapsed time: after 26000 ms the roll tops out at 4000 and always
       // passes; right after a spawn it rarely does.
       int roll = rand(0, 30000 - (elapsed > 30000?30000:elapsed));
       if(phase != 0 && missionIndex >= 24 && roll <= 4000)
        lastSpecialSpawn = System.currentTimeMillis();
       else
        continue;
      }
      // Type 8 items are not spawned during phase 1.
      if((data[pos + 2] & 65407) != 8 || phase != 1) {
       Actor spawned = obtainActor(0);
       spawned.init((byte)2, data[pos] + baseX, data[pos + 1] + baseY, sprites[18], 0, (byte)0, 0);
       (spawned.params)[12] = (byte)data[pos + 2];
       spawned.reset();
       spawned.spawnId = room & 255 | (pos / 4 & 255) << 8 | (slot & 255) << 16;
      }
     } else
      data[pos + 2] &= 65407;
    }
   }
  }
 }

 /**
  * Writes -1 into every x entry, the only free marker addShot, addSpark and updateShots recognise.
  */
 private static void clearShots() {
  for(int i = 0; i < shots.length; i += 6) {
   shots[i] = -1;
   shots[i + 1] = -1;
   shots[i + 2] = 0;
   shots[i + 3] = 0;
   shots[i + 4] = -1;
   shots[i + 5] = 0;
   shotOwners[i / 6] = null;
  }
  for(int i = 0; i < sparks.length; i += 4)
   sparks[i] = -1;
 }

 /**
  * Takes the first free slot, or overwrites slot 0 when all are taken. Weapon comes from
  * owner.params[3] and picks both spread and later damage; age starts at 1.
  */
 static void addShot(int x, int y, int dx, int dy, Actor owner) {
  int slot;
  for(slot = 0; slot < shots.length && shots[slot] != -1; slot += 6) {
  }
  if(slot >= shots.length)
   slot = 0;
  shots[slot] = x;
  shots[slot + 1] = y;
  shots[slot + 2] = dx;
  shots[slot + 3] = dy;
  shots[slot + 4] = (owner.params)[3];
  shots[slot + 5] = 1;
  short spread;
  if(owner == hero)
   spread = heroSpread[shots[slot + 4]];
  else
   spread = enemySpread[shots[slot + 4]];
  shots[slot + 2] += rand(-spread, spread);
  shots[slot + 3] += rand(-spread, spread);
  shotOwners[slot / 6] = owner;
 }

 /**
  * Type 0 sparks also alert actors within 22528 of the point, passing the hero only in free camera
  * mode.
  */
 static void addSpark(int x, int y, int type) {
  if(type == 0) {
   if(freeCamera)
    alertActors(x, y, 0, 22528, hero);
   else
    alertActors(x, y, 0, 22528, null);
  }
  int slot;
  for(slot = 0; slot < sparks.length && sparks[slot] != -1; slot += 4) {
  }
  if(slot == sparks.length)
   slot = 0;
  sparks[slot] = x;
  sparks[slot + 1] = y;
  sparks[slot + 2] = type;
  sparks[slot + 3] = 0;
 }

 /**
  * Each update a shot travels its velocity times 125, tested for hits along the way; its age grows
  * by 125 per update.
  */
 private static void updateShots() {
  for(int i = 0; i < shots.length; i += 6) {
   if(shots[i] >= 0) {
    boolean hit = false;
    int targetX = shots[i] + shots[i + 2] * 125;
    int targetY = shots[i + 1] + shots[i + 3] * 125;
    // advance in steps of at most 2048 so no target is skipped
    do {
     int restX = targetX - shots[i];
     int restY = targetY - shots[i + 1];
     // Clamps each axis step to 2048 keeping the sign, e.g. a 5000 move goes 2048, 2048, 904.
     int stepX = (restX > 0?1:(restX == 0?0:-1)) * ((restX > 0?restX:-restX) > 2048?2048:(restX > 0?restX:-restX));
     int stepY = (restY > 0?1:(restY == 0?0:-1)) * ((restY > 0?restY:-restY) > 2048?2048:(restY > 0?restY:-restY));
     // Shots from actors other than the hero can hit only the hero, unless the owner's params[6]
     // is 4; those shots and the hero's test lists 3 down to 1.
     if(shotOwners[i / 6] != hero && shotOwners[i / 6].params[6] != 4)
      hit = checkShotHit(i, hero, stepX, stepY);
     else {
      for(int list = 3; !hit && list >= 1; list--) {
       Actor target = (actorLists)[list];
       while(!hit && target != null) {
        // Reaching the hero or a params[6]==4 actor ends the scan of that list.
        if(target != hero && target.params[6] != 4) {
         hit = checkShotHit(i, target, stepX, stepY);
         target = target.next;
        } else
         break;
       }
      }
     }
     if(!hit) {
      shots[i] += stepX;
      shots[i + 1] += stepY;
     }
    } while(!hit && (shots[i] != targetX || shots[i + 1] != targetY));
    // Shots leaving the view rectangle are freed.
    if(shots[i] >> 8 > viewX + 240 || shots[i + 1] >> 8 > viewY + 276 || shots[i] >> 8 < viewX || shots[i + 1] >> 8 < viewY) {
     shots[i] = -1;
     shots[i + 1] = -1;
    }
    shots[i + 5] += 125;
   }
  }
  for(int i = 0; i < sparks.length; i += 4) {
   if(sparks[i] != -1) {
    sparks[i + 3] += 125;
    // Type 2 sparks expire after age 300 and type 1 after age 400.
    if((sparks[i + 2] == 2 && sparks[i + 3] > 300) || (sparks[i + 2] == 1 && sparks[i + 3] > 400))
     sparks[i] = -1;
   }
  }
 }

 /**
  * Any intersection with the step segment removes the shot, even when the damage works out to 0.
  */
 private static boolean checkShotHit(int i, Actor target, int stepX, int stepY) {
  if(target.intersects(shots[i], shots[i + 1], shots[i] + stepX, shots[i + 1] + stepY)) {
   // Damage drops with age but never with a divisor below 100: weapon damage 5000 gives 50 at age
   // 1, then 5000/126=39 after one update.
   int damage = weaponDamage[shots[i + 4]] / (shots[i + 5] > 100?shots[i + 5]:100);
   if(damage != 0) {
    int noSpark = 0;
    if((target.params)[0] == 8 || (target.params)[0] == 4)
     noSpark = 1;
    if(noSpark != 1)
     addSpark(target.getCenterX(), target.getCenterY(), 0);
    // Low byte 6 with damage in the next byte, so 39 becomes 6|39<<8 = 9990; damage above 255
    // keeps only its low 8 bits.
    target.takeHit(6 | (damage & 255) << 8, shotOwners[i / 6]);
   }
   shots[i] = -1;
   shots[i + 1] = -1;
   return true;
  }
  return false;
 }

}
