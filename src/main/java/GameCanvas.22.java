/*
 * Keeps the game world in static state and draws it. Actors live in sorted, circular, doubly
 * linked lists built over a fixed pool of slots. The tile map is read as sectors of 32 x 32 cells,
 * and positions are 8.8 fixed point, so `>> 8` gives pixels. Text comes from byte blobs split at
 * zero bytes. An explosion walks actor lists 2 and 3 and the player, pushing and hurting each
 * actor in range and re-placing it through resolvePush. Each frame, drawLayer draws one list in
 * order and handles scope firing, and redrawTiles refreshes part of a back buffer that wraps at
 * 264 x 308 pixels.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static String statusText;
    private static Random random;
    private static byte[][] levelData;
    static int gameState;
    private static Player music;
    private static long startTime = System.currentTimeMillis();
    private static int pressedKeys;
    private static int heldKeys;
    private static Overlay overlay;
    static Sprite[] sprites = new Sprite[31];
    static int levelIndex;
    static boolean soundOn;
    static int viewOffsetX;
    static int viewOffsetY;
    public static boolean debugMode = false;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    private static String versionKey = "MIDlet-Version";
    private static int[] keyMap = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    private static int boundsLeft;
    private static int boundsBottom;
    private static int cellHeight;
    static boolean alternateFrame = false;
    private static int mapScale;
    private static int minimapScaleX;
    private static int minimapScaleY;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] tileFlags;
    private static byte difficulty;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnType;
    static int[][] boardLayout;
    private static short[][] objectData;
    static byte[][] mapLayers;
    private static String[] labels;
    static Actor player;
    static Actor grabbedActor;
    static Actor grabTarget;
    static boolean outOfAmmo;
    static boolean grabbing;
    static String resourcePath;
    public static int eventFlags;
    static int pendingExit;
    static int gameMode;
    static boolean scopeMode;
    static Actor protectedActor;
    static int screenWidth;
    static int screenHeight;
    private static int recoilTimer;
    private static int scopeDelay;
    private static byte ammo;
    private static short chargeThreshold;
    private static int[] pixelBuffer;
    static Actor[] actorLists;
    private static Sprite activeLayer;
    private static byte[] tileAttributes;
    private static byte[] tileMap;
    private static byte[] tileImageData;
    static byte[] mapLayout;
    static int[] originX;
    static int[] originY;
    private static byte[][] levelBlobs;
    private static short[][] levelOffsets;
    /**
     * Slot index of each list's head, where 0 means the list is empty; for that reason slot 0 is
     * never handed out.
     */
    private static int[] listHeads;
    /**
     * First free slot in the pool, with 0 ending the free chain; free slots store the next free
     * slot as a plain index in entityLinks.
     */
    private static int freeListHead;
    // Each entry packs the previous slot in bits 8-15 and the next slot in bits 0-7.
    private static int[] entityLinks;
    /**
     * Actor held by each slot, indexed the same way as entityLinks.
     */
    private static Actor[] entityPool;
    public static Image backBuffer;
    private static Graphics backGraphics;
    private static int cachedX;
    private static int cachedY;
    private static int mapMode;
    private static int[] paletteColors;
    /**
     * Entries packed by collectObjects and read in redrawTiles, where -1 ends the walk and -2
     * marks an entry to skip.
     */
    private static int[] drawOrder;
    private static int drawCount;
    private static int dedupCount;
    /**
     * Each key packs an origin index in the upper 16 bits and a record offset in the lower bits,
     * with at most 50 keys stored.
     */
    private static int[] dedupKeys;

    /**
     * Pushes and hurts actors within radius of (x, y); all four are 8.8 fixed point. It walks list
     * 2, then the player once, then list 3 when force is nonzero. List 3 actors take a push scaled
     * down by stats[2] and direct damage. List 2 and the player take a fixed-scale push and a
     * packed hit value.
     */
    static void applyExplosion(int x, int y, int force, int radius, Actor source) {
        int playerDone = 0;
        // With zero force only list 2 is visited, so list 3 actors are neither pushed nor damaged.
        int lastList = 3;
        if (force == 0) {
            lastList = 2;
        }
        for (int list = 2; list <= lastList; list++) {
            Actor target = actorLists[list];
            if (list == 2 && target == null && !scopeMode) {
                target = player;
                playerDone = 1;
            }
            while (target != null) {
                // Offsets are cut to whole pixels before squaring so the squares stay well inside
                // int range across the map.
                int dx = target.x - x >> 8;
                int dy = target.y - y >> 8;
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int strength;
                    // Strength falls off linearly toward the edge, and the push splits it by each
                    // axis's share of the Manhattan distance; the +1 avoids dividing by zero at
                    // the centre. Example: typeStats 200, radiusSq 100, dx 6, dy 0 (distSq 36),
                    // force 10 gives 200*64/10000 = 1, times 10 = 10, shifted to 20, /3 = 6, and
                    // pushX = 6*6/7 = 5, then << 8 = 1280.
                    int pushX = (strength = (Actor.typeStats[0][6] * (radiusSq - distSq) / (radiusSq * 100) * force << 1) / 3) * dx
                            / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    int pushY = strength * dy / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (target.state[0] == 6) {
                                target.trigger((byte) 12, source);
                            }
                            // A larger whole part of stats[2] shrinks the change in velocity; the
                            // +1 keeps the divisor nonzero.
                            target.velocityX += (pushX / ((target.stats[2] >> 8) + 1) << 4) / 22;
                            target.velocityY += (pushY / ((target.stats[2] >> 8) + 1) << 4) / 22;
                            // Re-places the actor at its current spot, which may kill it if that
                            // spot is blocked.
                            resolvePush(target, source);
                        }
                        if (source == player) {
                            advanceProgress(3);
                        }
                        // Damage runs from full force at the centre to zero at the edge. Example:
                        // radiusSq 100, distSq 36, force 10 gives 64*10/100 = 6.
                        target.damage((radiusSq - distSq) * force / radiusSq);
                    } else if (gameMode != 5 || target != protectedActor) {
                        if (force > 0) {
                            // Clears flag bits 0x18, 0x100 and 0x200, then sets 0x400 unless
                            // state[0] is 3.
                            target.flags &= ~0x18;
                            target.flags &= ~0x100;
                            target.flags &= ~0x200;
                            if (target.state[0] != 3) {
                                target.flags |= 0x400;
                            }
                            // An actor in state 4 drops any grab in progress, so all three grab
                            // globals are cleared together.
                            if (target.state[0] == 4) {
                                grabbing = false;
                                grabTarget = null;
                                grabbedActor = null;
                            }
                            // Uses a fixed divisor of 39 where list 3 uses a per-actor stat.
                            target.velocityX += (pushX / 39 << 4) / 22;
                            target.velocityY += (pushY / 39 << 4) / 22;
                            resolvePush(target, source);
                            if (target.state[0] == 8) {
                                // face along the stronger push axis
                                if ((target.velocityX > 0 ? target.velocityX : -target.velocityX) > (target.velocityY > 0 ? target.velocityY : -target.velocityY)) {
                                    if (target.velocityX > 0) {
                                        target.state[1] = 0;
                                    } else {
                                        target.state[1] = 8;
                                    }
                                } else if (target.velocityY > 0) {
                                    target.state[1] = 12;
                                } else {
                                    target.state[1] = 4;
                                }
                            }
                            // Motion is applied at once, so the exit check that follows sees where
                            // the push left the actor.
                            target.updateMotion();
                            // When an exit is pending and the pushed actor has flag 0x1000, the
                            // level ends.
                            if (pendingExit != -1 && target != null && (target.flags & 0x1000) != 0) {
                                exitLevel();
                            }
                        }
                        // Packs 9 into the low bits and the scaled magnitude above bit 8. Example:
                        // radiusSq 100, distSq 10, force 10 gives (100-30)*10/100 = 7, so the
                        // value is 9 | 7 << 8 = 1801.
                        target.hit(9 | ((radiusSq - distSq * 3) * force > 0 ? (radiusSq - distSq * 3) * force : -((radiusSq - distSq * 3) * force)) / radiusSq << 8,
                                source);
                    }
                }
                // Once the player has been handled, its own next link is not followed, which ends
                // the walk of the current list.
                if (playerDone != 0 && target == player) {
                    target = null;
                    continue;
                }
                target = target.next;
                // the player is not in the lists, so visit it once after the first list ends
                if (playerDone == 0 && target == null && !scopeMode) {
                    target = player;
                    playerDone = 1;
                }
            }
        }
    }

    /**
     * Resets the actor but keeps its position, facing and animation frame, then tests that spot
     * for blocking. The test runs before velocity and move state are put back, so it sees the
     * actor with reset motion. A blocked actor is killed. Otherwise its motion is restored, and an
     * actor in state 6 is triggered with event 12. Anything reset() clears that is not copied back
     * stays at its reset value.
     */
    private static void resolvePush(Actor actor, Actor source) {
        int x = actor.x;
        int y = actor.y;
        int velocityX = actor.velocityX;
        int velocityY = actor.velocityY;
        int moveState = actor.moveState;
        int moveTimer = actor.moveTimer;
        byte direction = actor.state[1];
        int animFrame = actor.animFrame;
        actor.reset();
        actor.x = x;
        actor.y = y;
        actor.state[1] = direction;
        actor.animFrame = animFrame;
        if (actor.isBlocked(false)) {
            actor.kill(0);
            return;
        }
        actor.velocityX = velocityX;
        actor.velocityY = velocityY;
        actor.moveState = moveState;
        actor.moveTimer = moveTimer;
        if (actor.state[0] == 6) {
            actor.trigger((byte) 12, source);
        }
    }

    private static void releaseLayer() {
        activeLayer = null;
        tileAttributes = null;
    }

    /**
     * Dropping the tile map also drops the tile image data and attributes, since tile lookups need
     * all three.
     */
    private static void releaseTileMap() {
        if (tileMap != null) {
            tileMap = null;
            tileImageData = null;
            tileAttributes = null;
        }
    }

    /**
     * Sectors are 704 pixels square (32 cells of 22 px) and laid out 8 per row. Example: pixel
     * (1000, 1500) gives 1000/704 = 1 and 1500/704 = 2, so index 1 + (2 << 3) = 17.
     */
    static int sectorIndex(int x, int y) {
        return (x >> 8) / 704 + ((y >> 8) / 704 << 3);
    }

    static int sectorTile(int x, int y) {
        // The low 5 bits of a layout byte select one of up to 32 tile blocks of 1024 bytes in
        // tileMap.
        return mapLayout[sectorIndex(x, y)] & 0x1f;
    }

    private static int sectorAttribute(int x, int y) {
        // Masking with 7 keeps the top three bits even though the byte is sign-extended by the
        // shift.
        return mapLayout[sectorIndex(x, y)] >> 5 & 7;
    }

    /**
     * Returns 2 for points off the map, meaning negative or past 256 columns by 160 rows. It
     * returns 1 for tile 255, and otherwise the tile's 2-bit attribute. Example: pixel (1000, 300)
     * is column 45, row 13, so sector (1, 0) and cell (13, 13); the tile index is read at block *
     * 1024 + 13 + 13 * 32.
     */
    static int tileTypeAt(int x, int y) {
        if (x >= 0 && y >= 0) {
            int column = (x >> 8) / 22;
            int row = (y >> 8) / 22;
            if (column < 256 && row < 160) {
                int sectorX = column / 32;
                int sectorY = row / 32;
                int cellX = column % 32;
                int cellY = row % 32;
                int sector = mapLayout[sectorX + (sectorY << 3)] & 0x1f;
                int tile;
                if ((tile = tileMap[(sector << 10) + (cellX + (cellY << 5))] & 0xff) == 255) {
                    return 1;
                }
                // four 2-bit attributes per byte
                return tileAttributes[tile / 4] >> (3 - (tile & 3) << 1) & 3;
            }
            return 2;
        }
        return 2;
    }

    /**
     * Splits the blob at zero bytes in two passes, first counting the entries and then storing the
     * offset just past each zero. A byte of 1 or 2 makes the scan skip the byte after it, so a
     * zero there does not end an entry. Example: bytes {65, 66, 0, 67, 0} give offsets {3, 5}.
     * Offsets are kept as shorts and read back with & 0xffff, so they hold up to 65535.
     */
    private static void setLevelBlob(int index, byte[] data, byte[] extra) {
        levelBlobs[index] = data;
        int blob = index;
        int length = levelBlobs[blob].length;
        int count = 0;
        for (int pos = 0; pos < length; pos++) {
            byte value;
            if ((value = levelBlobs[blob][pos]) != 1 && value != 2) {
                if (value == 0) {
                    count++;
                }
            } else {
                pos++;
            }
        }
        levelOffsets[blob] = new short[count];
        int entry = 0;
        for (int pos = 0; pos < length; pos++) {
            byte value;
            if ((value = levelBlobs[blob][pos]) != 1 && value != 2) {
                if (value == 0) {
                    levelOffsets[blob][entry++] = (short) (pos + 1);
                }
            } else {
                pos++;
            }
        }
    }

    /**
     * Drops blob 1 and its offsets, then asks for garbage collection so that memory can be
     * reclaimed before the next load.
     */
    private static void freeLevelBlob(int index) {
        levelOffsets[1] = null;
        levelBlobs[1] = null;
        System.gc();
    }

    /**
     * A null array counts as empty, and the result is always a new array, even when both inputs
     * are null.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        int firstLength = 0;
        int secondLength = 0;
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        byte[] result = new byte[firstLength + secondLength];
        if (first != null) {
            System.arraycopy(first, 0, result, 0, firstLength);
        }
        if (second != null) {
            System.arraycopy(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    private static byte[] concat(byte[] first, String text) {
        return concat(first, Sprite.toBytes(text));
    }

    /**
     * Entries come from blob 0 by index.
     */
    static byte[] getText(int index) {
        return getBlobEntry(0, index);
    }

    /**
     * Entry index runs from the previous offset to one before its own, leaving out the zero.
     * Example: with offsets {3, 5}, entry 0 is bytes 0-1 and entry 1 is byte 3. A bad blob or
     * index, a missing blob and an empty entry all return a single space, so callers never get a
     * zero-length array.
     */
    private static byte[] getBlobEntry(int blob, int index) {
        if (blob >= 0 && blob < 3 && levelBlobs[blob] != null && index >= 0 && index < levelOffsets[blob].length) {
            int start = index == 0 ? 0 : levelOffsets[blob][index - 1] & 0xffff;
            int length;
            if ((length = (levelOffsets[blob][index] & 0xffff) - start - 1) == 0) {
                byte[] result;
                (result = new byte[1])[0] = 32;
                return result;
            }
            byte[] result = new byte[length];
            System.arraycopy(levelBlobs[blob], start, result, 0, length);
            return result;
        }
        byte[] result;
        (result = new byte[1])[0] = 32;
        return result;
    }

    /**
     * Walks the layer's circular list twice. The first pass brings each actor's animation and
     * screen position up to date and registers the visible ones in list order; flag 0x40000000
     * registers an actor even when it is off screen. The second pass draws them. The player is
     * left out while flag 0x100 is set or scope mode is on. After drawing, layer 1 handles a scope
     * shot.
     */
    private static void drawLayer(int layer) {
        int head;
        if ((head = listHeads[layer]) == 0) {
            return;
        }
        int index = head;
        drawCount = 0;
        int order = 0;
        do {
            Actor actor;
            // The animation is switched only when state[14] names a different one, so a running
            // animation is not restarted every frame.
            if ((actor = entityPool[index]).animation.animationId != actor.state[14]) {
                actor.animation.setAnimation(actor.state[14]);
                actor.syncAnimation();
            }
            // Screen position is the pixel part of the world position plus the view offset.
            actor.animation.x = (actor.x >> 8) + viewOffsetX;
            actor.animation.y = (actor.y >> 8) + viewOffsetY;
            int[] bounds = actor.animation.getBounds();
            if (isVisible(actor) || (actor.flags & 0x40000000) != 0) {
                if (actor == player) {
                    if ((player.flags & 0x100) == 0 && !scopeMode) {
                        registerPlayerDrawable(bounds, actor.y >> 8, order++, false, actor.state[6]);
                    }
                } else {
                    registerDrawable(bounds, actor.y >> 8, order++);
                }
            }
        } while ((index = entityLinks[index] & 0xff) != head);
        int current = head;
        // Any exception thrown while drawing abandons the rest of this layer for the frame without
        // reporting it.
        try {
            do {
                Actor actor;
                if ((actor = entityPool[current]) != player && scopeMode && scopeDelay == 0 && player.chargeTimer >= chargeThreshold && layer == 1 && (heldKeys & 0x4020) == 0 && !outOfAmmo) {
                    backGraphics.setColor(16711680);
                    backGraphics.drawLine(screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2);
                    actor.draw();
                    Actor aimed = actor;
                    backBuffer.getRGB(pixelBuffer, 0, 1, screenWidth / 2, screenHeight / 2, 1, 1);
                    backGraphics.getDisplayColor(16711680);
                    backGraphics.getDisplayColor(6579300);
                } else if (actor != player || (player.flags & 0x100) == 0 && !scopeMode) {
                    actor.draw();
                }
            } while ((current = entityLinks[current] & 0xff) != head);
        } catch (Exception ignored) {}
        // A shot needs scope mode, layer 1, no scope delay, a newly pressed fire key (mask
        // 0x4020), ammo left and a full charge. It spends one ammo, clears the charge, sets
        // recoilTimer to 22, stops the player and raises event bit 4. Reaching zero ammo sets
        // outOfAmmo, which blocks further shots.
        if (scopeMode && layer == 1 && scopeDelay == 0 && (pressedKeys & 0x4020) != 0 && !outOfAmmo && player.chargeTimer >= chargeThreshold) {
            ammo--;
            player.chargeTimer = 0;
            if (ammo == 0) {
                outOfAmmo = true;
            }
            recoilTimer = 22;
            player.velocityX = 0;
            player.velocityY = 0;
            eventFlags |= 4;
        }
    }

    private static void releaseEntityLists() {
        entityLinks = null;
        entityPool = null;
    }

    /**
     * Takes a slot from the free chain and inserts the actor in front of the first entry it
     * drawsBefore, keeping each list sorted. If it sorts before the head it becomes the new head.
     * If it sorts before no entry, the walk wraps to the head and the actor lands at the tail.
     * Returns 0, adding nothing, when the pool is full.
     */
    static byte addToList(byte list, Actor actor) {
        if (freeListHead == 0) {
            return 0;
        }
        int slot = freeListHead;
        freeListHead = entityLinks[slot];
        entityPool[slot] = actor;
        int head;
        if ((head = listHeads[list]) != 0) {
            int current = head;
            do {
                if (actor.drawsBefore(entityPool[current])) {
                    if (current == head) {
                        listHeads[list] = slot;
                    }
                    break;
                }
            } while ((current = entityLinks[current] & 0xff) != head);
            // Splices the slot between current and its predecessor. Example: list 1 <-> 2, with
            // new slot 3 sorting before 2, makes slot 1 point next to 3, slot 2 point back to 3,
            // and slot 3 hold 1 << 8 | 2.
            int previous = entityLinks[current] >>> 8;
            entityLinks[previous] = entityLinks[previous] & 0xff00 | slot;
            entityLinks[current] = slot << 8 | entityLinks[current] & 0xff;
            entityLinks[slot] = previous << 8 | current;
        } else {
            listHeads[list] = slot;
            // A lone entry links to itself in both directions.
            entityLinks[slot] = slot << 8 | slot;
        }
        return (byte) slot;
    }

    /**
     * Moves one slot after its sort key changes, either backward or forward but not both in one
     * call. Returns early when its previous slot is itself, as in a one-entry list.
     */
    private static void resortInList(byte list, byte slot) {
        int links;
        int next = (links = entityLinks[slot]) & 0xff;
        int previous;
        if ((previous = links >>> 8) == slot) {
            return;
        }
        int head = listHeads[list];
        // Moving backward: the slot is unlinked, then the walk goes back while it still sorts
        // before its predecessor. Passing the head makes the slot the new head, placed just after
        // the tail.
        if (slot != head && entityPool[slot].drawsBefore(entityPool[previous])) {
            entityLinks[previous] = entityLinks[previous] & 0xff00 | next;
            entityLinks[next] = previous << 8 | entityLinks[next] & 0xff;
            for (; entityPool[slot].drawsBefore(entityPool[previous]); previous = entityLinks[previous] >>> 8) {
                if (previous == head) {
                    listHeads[list] = slot;
                    previous = entityLinks[previous] >>> 8;
                    break;
                }
            }
            int after = entityLinks[previous] & 0xff;
            entityLinks[previous] = entityLinks[previous] & 0xff00 | slot;
            entityLinks[after] = slot << 8 | entityLinks[after] & 0xff;
            entityLinks[slot] = previous << 8 | after;
            return;
        }
        // Moving forward: the slot is unlinked, and if it was the head its successor takes over.
        // The walk goes on until an entry it sorts before or a return to the head, and the slot is
        // inserted before that point.
        if (next != head && !entityPool[slot].drawsBefore(entityPool[next])) {
            entityLinks[previous] = entityLinks[previous] & 0xff00 | next;
            entityLinks[next] = previous << 8 | entityLinks[next] & 0xff;
            if (slot == listHeads[list]) {
                listHeads[list] = next;
                head = next;
            }
            while (!entityPool[slot].drawsBefore(entityPool[next]) && (next = entityLinks[next] & 0xff) != head) {}
            int before = entityLinks[next] >>> 8;
            entityLinks[before] = entityLinks[before] & 0xff00 | slot;
            entityLinks[next] = slot << 8 | entityLinks[next] & 0xff;
            entityLinks[slot] = before << 8 | next;
        }
    }

    /**
     * Ignores a negative list or slot 0, which mean the actor is not in any list. Removing the
     * only entry empties the list, and the slot is then pushed onto the free chain.
     */
    static void removeFromList(byte list, byte slot) {
        if (list >= 0 && slot != 0) {
            int links;
            int next = (links = entityLinks[slot]) & 0xff;
            int previous;
            if ((previous = links >>> 8) == slot) {
                listHeads[list] = 0;
            } else {
                entityLinks[previous] = entityLinks[previous] & 0xff00 | next;
                entityLinks[next] = previous << 8 | entityLinks[next] & 0xff;
                if (slot == listHeads[list]) {
                    listHeads[list] = next;
                }
            }
            entityLinks[slot] = freeListHead;
            freeListHead = slot;
            return;
        }
    }

    /**
     * Creates the 264 x 320 back buffer only once. Unless mapMode is 1, it plots each tile as one
     * pixel coloured by its 2-bit attribute, with sectors placed 32 pixels apart and 8 across.
     * Cells are compressed by 180/256 across and 232/256 down; for example cell 31 lands
     * 31*180/256 = 21 pixels across.
     */
    private static void initBackBuffer() {
        if (backBuffer == null) {
            backGraphics = (backBuffer = Image.createImage(264, 320)).getGraphics();
            System.gc();
        }
        if (mapMode != 1) {
            minimapScaleX = 180;
            minimapScaleY = 232;
            if (minimapScaleX > 256) {
                minimapScaleX = 256;
            }
            if (minimapScaleY > 256) {
                minimapScaleY = 256;
            }
            for (int sector = 0; sector < tileMap.length / 1024; sector++) {
                int left = sector % 8 << 5;
                int top = sector / 8 << 5;
                for (int cellX = 0; cellX < 32; cellX++) {
                    for (int cellY = 0; cellY < 32; cellY++) {
                        int tile = tileMap[(sector << 10) + cellX + (cellY << 5)] & 0xff;
                        backGraphics.setColor(paletteColors[tileAttributes[tile / 4] >> (3 - (tile & 3) << 1) & 3]);
                        backGraphics.fillRect(left + cellX * minimapScaleX / 256, top + cellY * minimapScaleY / 256, 1, 1);
                    }
                }
            }
        }
        // Both are reset to -1 after the buffer has been redrawn.
        cachedX = -1;
        cachedY = -1;
    }

    /**
     * Redraws the cell range [left, right) x [top, bottom), clamped to the 256 x 160 map, into the
     * back buffer: first the tiles, then every object whose box overlaps that pixel area. An empty
     * range draws nothing.
     */
    private static void redrawTiles(int left, int top, int right, int bottom) {
        if (right > 256) {
            right = 256;
        }
        if (bottom > 160) {
            bottom = 160;
        }
        if (left != right && top != bottom) {
            backGraphics.setClip(0, 0, 264, 308);
            Sprite.begin(backGraphics);
            drawCount = 0;
            for (int column = left; column < right; column++) {
                for (int row = top; row < bottom; row++) {
                    drawTile(column, row);
                }
            }
            Sprite.end();
            Sprite.drawingMap = true;
            int bottomPx = bottom * 22;
            int rightPx = right * 22;
            int topPx = top * 22;
            int leftPx = left * 22;
            if (objectData != null) {
                Sprite tileSprite;
                int savedFrame = (tileSprite = sprites[20]).getFrame();
                // When alternateFrame is set, an animated tile sprite uses the second half of its
                // frames; the saved frame is put back after the objects are drawn.
                if (tileSprite.animated) {
                    if (alternateFrame) {
                        tileSprite.setFrame(tileSprite.getFrame() + tileSprite.frameCount / 2);
                    } else {
                        tileSprite.setFrame(tileSprite.getFrame());
                    }
                }
                Sprite.begin(backGraphics);
                drawCount = 0;
                // The query rectangle is shifted by the view offset and padded by one cell (22 px)
                // on every side, so objects just outside the edge are found.
                collectObjects(leftPx + viewOffsetX - 22, topPx + viewOffsetY - 22, rightPx - leftPx + 44, bottomPx - topPx + 44);
                // The first -1 marker is changed to -2, so the pass below skips it and only a
                // second -1 stops the walk.
                for (int n = 0; n < drawCount; n++) {
                    if (drawOrder[n] == -1) {
                        drawOrder[n] = -2;
                        break;
                    }
                }
                for (int n = 0; n < drawCount; n++) {
                    if (drawOrder[n] != -2) {
                        if (drawOrder[n] == -1) {
                            break;
                        }
                        // entry packs record offset, object table index and origin index
                        int offset = drawOrder[n] >> 20 & 0xfff;
                        // Example: an entry of (12 << 20) | (3 << 10) | 5 gives record offset 12,
                        // object 3 and origin 5.
                        int objectIndex = drawOrder[n] >> 10 & 0x3ff;
                        int originIndex = drawOrder[n] & 0x3ff;
                        short[] record;
                        if ((record = objectData[objectIndex]) != null) {
                            int baseX = originX[originIndex];
                            int baseY = originY[originIndex];
                            short owner;
                            // An object is drawn only when its owner field is negative or matches
                            // this origin, and its field 7 is zero.
                            if (((owner = record[offset + 5]) < 0 || owner == originIndex) && record[offset + 7] == 0) {
                                int drawX = record[offset] + baseX;
                                int drawY = record[offset + 1] + baseY;
                                short kind = record[offset + 3];
                                int boxLeft = record[offset + 9] + baseX;
                                int boxTop = record[offset + 10] + baseY;
                                int boxRight = record[offset + 11] + baseX;
                                int boxBottom = record[offset + 12] + baseY;
                                // Skips objects whose box misses the redrawn pixel rectangle; the
                                // box is then clipped to that rectangle.
                                if (boxRight > leftPx && boxLeft < rightPx && boxBottom > topPx && boxTop < bottomPx) {
                                    int clipLeft = boxLeft > leftPx ? boxLeft : leftPx;
                                    int clipRight = boxRight > rightPx ? rightPx : boxRight;
                                    int clipTop = boxTop > topPx ? boxTop : topPx;
                                    int clipBottom = boxBottom > bottomPx ? bottomPx : boxBottom;
                                    // the back buffer wraps around at 264 x 308
                                    int wrapLeft = clipLeft % 264;
                                    int wrapRight = clipRight % 264;
                                    int wrapTop = clipTop % 308;
                                    int wrapBottom = clipBottom % 308;
                                    // The first time a kind 0-5 object at a given origin and
                                    // offset is seen, bit 0x20 of its field 4 is cleared. Once 50
                                    // keys are stored, no further bits are cleared.
                                    if (kind >= 0 && kind < 6) {
                                        int recordOffset = offset;
                                        int origin = originIndex;
                                        int key = originIndex << 16 | recordOffset;
                                        int k;
                                        for (k = 0; k < dedupCount && key != dedupKeys[k]; k++) {}
                                        int added;
                                        if (k >= dedupCount && dedupCount < 50) {
                                            dedupKeys[dedupCount++] = key;
                                            added = 1;
                                        } else {
                                            added = 0;
                                        }
                                        if (added != 0) {
                                            record[offset + 4] &= ~0x20;
                                        }
                                    }
                                    // A clipped box that crosses a wrap edge has its end smaller
                                    // than its start and is drawn in two or four pieces, each with
                                    // its own clip and shifted back by 264 or 308. Example:
                                    // clipLeft 250 and clipRight 280 wrap to 250 and 16, so the
                                    // object is drawn once at columns 250-264 and again 264 pixels
                                    // to the left for columns 0-16.
                                    if (wrapLeft < wrapRight) {
                                        if (wrapTop < wrapBottom) {
                                            backGraphics.setClip(wrapLeft, wrapTop, wrapRight - wrapLeft, wrapBottom - wrapTop);
                                            drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop));
                                        } else {
                                            backGraphics.setClip(wrapLeft, wrapTop, wrapRight - wrapLeft, 308 - wrapTop);
                                            drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop));
                                            backGraphics.setClip(wrapLeft, 0, wrapRight - wrapLeft, wrapBottom);
                                            drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop) - 308);
                                        }
                                    } else if (wrapTop < wrapBottom) {
                                        backGraphics.setClip(wrapLeft, wrapTop, 264 - wrapLeft, wrapBottom - wrapTop);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop));
                                        backGraphics.setClip(0, wrapTop, wrapRight, wrapBottom - wrapTop);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft) - 264, wrapTop + (drawY - clipTop));
                                    } else {
                                        backGraphics.setClip(wrapLeft, wrapTop, 264 - wrapLeft, 308 - wrapTop);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop));
                                        backGraphics.setClip(wrapLeft, 0, 264 - wrapLeft, wrapBottom);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft), wrapTop + (drawY - clipTop) - 308);
                                        backGraphics.setClip(0, wrapTop, wrapRight, 308 - wrapTop);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft) - 264, wrapTop + (drawY - clipTop));
                                        backGraphics.setClip(0, 0, wrapRight, wrapBottom);
                                        drawObject(record, offset, wrapLeft + (drawX - clipLeft) - 264, wrapTop + (drawY - clipTop) - 308);
                                    }
                                }
                            }
                        }
                    }
                }
                Sprite.end();
                tileSprite.setFrame(savedFrame);
                backGraphics.setClip(0, 0, 264, 308);
            }
            Sprite.drawingMap = false;
            return;
        }
    }
}
