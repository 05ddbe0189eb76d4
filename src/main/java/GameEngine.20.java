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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements IndexTable, Runnable {
    private static int[] valueTable;
    private static int keyState;
    private static int pendingKeys;
    private static int releasedKeys;
    private static int activePointerId = -1;
    static boolean threatPresent;
    static SpriteSheet[] spriteSheets = new SpriteSheet[31];
    private static int frameTick;
    static int frameCounter;
    private static int tickCounter;
    private static int refreshCounter = 0;
    private static Graphics savedGraphics;
    static Graphics graphics = null;
    private static int[] offsetTable = {-4, -10, -7, -23, -23, -18, -13, -9, -4, -6, -11, -15, -17, -9, -6, -6};
    private static Image offscreenImage;
    private static String levelName;
    private static int[][] areaData;
    private static short[][] shortTables;
    static short[][] spawnPoints;
    static byte[][] byteTables;
    private static String[] textLines;
    static Actor player;
    static byte gameMode;
    static byte[] modeData;
    static Actor markedTarget;
    static Actor secondaryActor;
    static Actor nearestThreat;
    static int difficulty;
    private static byte progressPercent;
    static boolean suspendAlerts;
    static boolean viewportReady;
    static boolean viewportReset;
    static boolean alertsDisabled;
    private static int defaultSpawnTable;
    private static int[] zoneSpawnTables;
    private static int[] activeZones;
    static int selectedItem;
    private static int waveNumber;
    static int missionType;
    static boolean inventoryLocked;
    static boolean mapView;
    static Actor escortActor;
    static int followerCount;
    /**
     * Followers in join order; removeFollower keeps the filled slots packed at the front, so
     * followerCount is also the index of the first empty slot.
     */
    static Actor[] followers;
    private static byte[] followerTypes;
    private static byte[] unlockedFlags;
    private static byte[] equippedFlags;
    private static int viewX;
    private static int viewY;
    static int viewWidth;
    static int viewHeight;
    private static int viewStepX;
    private static int viewStepY;
    private static int viewXFixed;
    private static int viewYFixed;
    private static int viewWidthFixed;
    private static int viewHeightFixed;
    private static byte viewMode;
    private static byte lastViewMode;
    private static byte viewStyle;
    private static short viewOffsetX;
    private static short viewOffsetY;
    private static boolean showMarkers;
    private static int[] baseHealth;
    /**
     * Stack of free actors: slots below poolFree hold reusable Actor objects, while slots at and
     * above it are null as long as their actors sit in a list.
     */
    private static final Actor[] actorPool;
    private static int poolFree;
    /**
     * Heads of five doubly linked lists joined through next and prev; the index passed to
     * allocActor and freeActor must name the list the actor is actually in.
     */
    static Actor[] actorLists;
    private static int[] listCounts;
    /**
     * Rebuilt on every updateActors call: index 0 counts 0x20-flagged actors whose props[0] is 8,
     * index 1 the rest; spawnEnemy reads index 0 as a share of listCounts[2].
     */
    private static int[] alertCounts;
    private static int cullTimer;
    private static int spawnTimer;
    private static int extraSpawnTimer;
    private static int escalationTimer;
    private static int maxEnemies;
    private static int alertPercentLimit;
    private static byte[] rankWeights;
    private static byte[] chaseChances;
    private static byte[] escalationSeconds;
    private static int[] cullDistances;
    private static int specialSpawnCounter;
    static int[] zoneOriginX;
    static int[] zoneOriginY;
    private static int selectedMarker;
    private static int previousMarker;
    static int cameraX;
    static int cameraY;
    static Actor cameraTarget;

    /**
     * Does nothing outside gameMode 0. On a match the later followers shift down one slot and the
     * old last slot is nulled, so slots 0 to followerCount-1 stay filled in join order.
     */
    public static void removeFollower(Actor actor) {
        if (gameMode != 0) {
            return;
        }
        for (int i = 0; i < followerCount; i++) {
            if (actor == followers[i]) {
                for (int k = i + 1; k < followerCount; k++) {
                    followers[k - 1] = followers[k];
                }
                followerCount--;
                followers[followerCount] = null;
            }
        }
    }

    /**
     * Returns each follower to the pool through list 2, the list addFollower allocated it from.
     */
    private static void clearFollowers() {
        for (int i = 0; i < followerCount; ++i) {
            if (followers[i] != null) {
                freeActor(2, followers[i]);
                followers[i] = null;
                i--;
            }
        }
        followerCount = 0;
    }

    /**
     * Snapshots stats[0] of the first three follower slots into followerTypes, using 0 for an
     * empty slot; outside gameMode 0 or while inventoryLocked the stored types are left as they
     * were.
     */
    private static void storeFollowerTypes() {
        if (gameMode != 0)
            return;
        if (inventoryLocked)
            return;
        for (int i = 0; i < 3; ++i) {
            if (followers[i] != null)
                followerTypes[i] = (byte) followers[i].stats[0];
            else
                followerTypes[i] = 0;
        }
    }

    private static void addFollower(int type) {
        Actor actor = allocActor(2);
        // followers are placed in a two-column grid beside the player
        actor.init((byte) 8, (player.posX >> 8) + followerCount / 2 * 5, (player.posY >> 8) + followerCount % 2 * 5, spriteSheets[6], 3, (byte) 1, 2, 1792, 32767, 35, -1);
        actor.setFrame(randomRange(1, spriteSheets[6].frameCount >> 1));
        actor.setDirection(0);
        actor.stats[0] = (short) type;
        actor.props[3] = 3;
        actor.setBehavior((byte) 3, player);
        // The 0x800000 bit keeps followers out of the cull in updateActors and out of the player's
        // target search in findTarget.
        actor.flags |= 0x800000;
        followers[followerCount] = actor;
        followerCount++;
    }

    /**
     * Stores the viewport both in pixels and shifted left by 8 so it can be added straight to the
     * shifted camera coordinates, and clears the scroll steps and marker selection.
     */
    private static void setViewport(int x, int y, int width, int height, int mode, int style, int offsetX, int offsetY) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        viewXFixed = x << 8;
        viewYFixed = y << 8;
        viewWidthFixed = width << 8;
        viewHeightFixed = height << 8;
        lastViewMode = viewMode = (byte) mode;
        viewStyle = (byte) style;
        viewOffsetX = (short) offsetX;
        viewOffsetY = (short) offsetY;
        viewportReady = false;
        viewStepY = 0;
        viewStepX = 0;
        System.gc();
        if (mapView) {
            if (graphics != null) {
                // The clip runs from max(0, screenTop) down to min(272, screenTop + screenHeight)
                // and is min(240, screenWidth) wide; for example screenTop 10 and screenHeight 300
                // give top 10 and bottom 272.
                int top = 0 > SpriteSheet.screenTop ? 0 : SpriteSheet.screenTop;
                int right = 240 > 0 + SpriteSheet.screenWidth ? 0 + SpriteSheet.screenWidth : 240;
                int bottom = 272 > SpriteSheet.screenTop + SpriteSheet.screenHeight ? SpriteSheet.screenTop + SpriteSheet.screenHeight : 272;
                graphics.setClip(0, top, right, bottom - top);
                graphics.setColor(0);
                // Map view fills the whole 240 by 298 area black, although only the clip region is
                // actually painted.
                graphics.fillRect(0, 0, 240, 298);
            }
        } else {
            System.gc();
            // Any Graphics held in savedGraphics becomes the drawing context again, and the saved
            // slot is cleared.
            if (savedGraphics != null) {
                graphics = savedGraphics;
                savedGraphics = null;
            }
            if (graphics != null) {
                // The normal view keeps at least the top 18 rows outside the clip.
                int top = 18 > SpriteSheet.screenTop ? 18 : SpriteSheet.screenTop;
                int right = 240 > 0 + SpriteSheet.screenWidth ? 0 + SpriteSheet.screenWidth : 240;
                int bottom = 272 > SpriteSheet.screenTop + SpriteSheet.screenHeight ? SpriteSheet.screenTop + SpriteSheet.screenHeight : 272;
                graphics.setClip(0, top, right, bottom - top);
            }
            refreshCounter = 10;
        }
        selectedMarker = -1;
        previousMarker = -1;
    }

    /**
     * Leaves map view, collapses the viewport to zero size and recentres the camera on the player.
     */
    private static void resetViewport() {
        mapView = false;
        setViewport(0, 0, 0, 0, 0, 0, 0, 0);
        // 30720 and 32512 are 120 and 127 shifted left by 8, so the player ends up 120 pixels
        // right of and 127 pixels below the camera origin.
        setCameraPosition(player.posX - 30720, player.posY - 32512);
        focusCamera(player, true, false);
        viewportReset = true;
        // Assigning 2 replaces every other flag bit the player had, not just one.
        player.flags = 2;
        player.refresh();
    }

    /**
     * Walks lists 2 and 3 for non-player actors with the 0x800 bit and, when enabled, draws an
     * edge marker toward each one that lies outside the view.
     */
    private static void drawRadarMarkers(boolean enabled, int color) {
        int shown = 0;
        for (int list = 2; list <= 3; list++) {
            for (Actor actor = actorLists[list]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) == 2048 && actor != player) {
                    int centerX = actor.centerX();
                    int centerY = actor.centerY();
                    int viewCenterX = cameraX + viewXFixed + viewWidthFixed / 2;
                    int viewCenterY = cameraY + viewYFixed + viewHeightFixed / 2;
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
                    if (enabled && dx * dx + dy * dy > halfWidth * halfHeight && centerX > cameraX && centerX < cameraX + 122880 && centerY > cameraY
                            && centerY < cameraY + 130048) {
                        int markerColor = color;
                        // Markers also need showMarkers and the 0x1000 bit clear.
                        if (showMarkers && (actor.flags & 0x1800) == 2048) {
                            drawMarker(dx, dy, 0 + viewX / 2 + halfWidth, viewY / 2 + halfHeight + 12, markerColor, halfWidth, halfHeight, 15, -1, true);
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
        threatPresent = false;
        // Taking 125 here and refilling to 300 at the end makes culling run on every third call:
        // 300, 175, 50, then -75 triggers it.
        cullTimer -= 125;
        alertCounts[0] = 0;
        alertCounts[1] = 0;
        nearestThreat = null;
        for (int i = 0; i < 5; i++) {
            Actor following;
            for (Actor actor = actorLists[i]; actor != null; actor = following) {
                // next is read before the actor can be freed, because freeActor relinks and resets
                // it.
                following = actor.next;
                if (actor.props[10] != -1)
                    actor.syncSquad();
                // Only 0x20-flagged actors whose props[0] is neither 5 nor 3 are counted, and
                // nothing is counted while suspendAlerts or alertsDisabled holds, which also keeps
                // threatPresent false.
                if ((actor.flags & 0x20) != 0 && actor.props[0] != 5 && actor.props[0] != 3 && !suspendAlerts && !alertsDisabled) {
                    alertCounts[actor.props[0] == 8 ? 0 : 1]++;
                    if (isThreatening(actor))
                        threatPresent = true;
                }
                // Culling skips actors with props[0] 0, with the 0x800 or 0x800000 bit, with
                // props[6] 3 or 4, and those whose stats[1] is positive while stats[0] is not.
                if (cullTimer <= 0 && actor.props[0] != 0 && (actor.stats[1] <= 0 || actor.stats[0] > 0) && (actor.flags & 0x800) == 0
                        && actor.props[6] != 3 && actor.props[6] != 4 && (actor.flags & 0x800000) == 0) {
                    if (actor.groupId == -1) {
                        int j;
                        if (mapView) {
                            // In map view distance is measured from the point 240, 254 pixels past
                            // the camera origin (61440 and 65024 shifted right by 8) rather than
                            // from the player; either way a squared pixel distance is compared
                            // with cullDistances for the actor's list.
                            int dx = actor.posX - (cameraX + 61440) >> 8;
                            int dy = actor.posY - (cameraY + 65024) >> 8;
                            j = dx * dx + dy * dy;
                        } else {
                            j = player.distanceSq(actor);
                        }
                        if (j > cullDistances[i])
                            freeActor(i, actor);
                    } else {
                        // actors bound to a zone are removed once that zone is no longer active
                        int k = actor.groupId >> 16;
                        // The zone id is the top 16 bits of groupId and must match one of the four
                        // activeZones entries for the actor to stay.
                        boolean flag = false;
                        for (int l = 0; !flag && l < 4; l++)
                            if (activeZones[l] == k)
                                flag = true;
                        if (!flag)
                            freeActor(i, actor);
                    }
                }
            }
        }
        // Squads are updated in a separate pass after culling, so updateSquad is only reached
        // through actors that survived it.
        for (int k1 = 0; k1 < 5; k1++) {
            Actor following;
            for (Actor actor2 = actorLists[k1]; actor2 != null; actor2 = following) {
                following = actor2.next;
                if (actor2.props[9] != 0) {
                    updateSquad(actor2.props[10], actor2.props[9]);
                }
            }
        }
        if (cullTimer <= 0) {
            cullTimer = 300;
        }
    }

    /**
     * Fills all 48 pool slots with new actors and zeroes the list counts; the actorLists heads are
     * not changed here.
     */
    private static void initActorPool() {
        for (int i = 0; i < 48; i++)
            actorPool[i] = new Actor();
        for (int j = 0; j < 5; j++)
            listCounts[j] = 0;
        poolFree = 48;
        System.gc();
    }

    /**
     * With flag false the player is passed over by freeActor, but every list head is still set to
     * null afterwards.
     */
    private static void clearActors(boolean flag) {
        for (int i = 0; i < 5; i++) {
            Actor actor1;
            for (Actor actor = actorLists[i]; actor != null; actor = actor1) {
                actor1 = actor.next;
                if (!flag && actor == player) {
                    continue;
                }
                freeActor(i, actor);
            }
            actorLists[i] = null;
        }
    }

    /**
     * Pops the top pooled actor and pushes it onto the head of list i; returns null once all 48
     * are in use. The actor must later be freed with the same list index.
     */
    static Actor allocActor(int i) {
        if (poolFree <= 0)
            return null;
        poolFree--;
        listCounts[i]++;
        Actor actor = actorPool[poolFree];
        actorPool[poolFree] = null;
        actor.next = actorLists[i];
        actorLists[i] = actor;
        if (actor.next != null)
            actor.next.prev = actor;
        return actor;
    }

    /**
     * Unlinks the actor from list 2 and pushes it onto the head of list 0, moving one from
     * listCounts[2] to listCounts[0].
     */
    static void moveToIdleList(int list, Actor actor, int targetList) {
        if (actor == actorLists[2]) {
            actorLists[2] = actor.next;
            if (actorLists[2] != null)
                actorLists[2].prev = null;
        } else {
            if (actor.prev != null)
                actor.prev.next = actor.next;
            if (actor.next != null)
                actor.next.prev = actor.prev;
        }
        listCounts[2]--;
        listCounts[0]++;

        actor.next = actorLists[0];
        // prev is cleared because the actor becomes the new head.
        actor.prev = null;
        actorLists[0] = actor;

        if (actor.next != null)
            actor.next.prev = actor;
    }

    /**
     * Clearing every global that points at the actor keeps them off a reset pool object that
     * allocActor may hand out again; the camera falls back to the player rather than to null.
     */
    static void freeActor(int j, Actor actor) {
        if (actor == markedTarget)
            markedTarget = null;
        if (actor == secondaryActor)
            secondaryActor = null;
        if (actor == nearestThreat)
            nearestThreat = null;
        if (actor == escortActor)
            escortActor = null;
        if (actor == cameraTarget)
            cameraTarget = player;
        if (actor == actorLists[j]) {
            actorLists[j] = actor.next;
            if (actorLists[j] != null)
                actorLists[j].prev = null;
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
        actorPool[poolFree] = actor;
        poolFree++;
    }

    /**
     * Scans list 3 for living actors without the 4 bit and returns the one whose squared distance
     * from the player minus its squared half-width (bounds[2] halved, then >> 8) is smallest and
     * below 16038, or null if none qualify.
     */
    private static Actor findNearestTarget(int x, int y) {
        Actor actor = actorLists[3];
        Actor nearest = null;
        int l1 = 16038;
        for (; actor != null; actor = actor.next) {
            if ((actor.flags & 4) == 0 && actor.stats[0] > 0) {
                int j1 = actor.distanceSq(player);
                int radius = actor.bounds[2] / 2 >> 8;
                int i1;
                if ((i1 = j1 - radius * radius) < l1) {
                    l1 = i1;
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
    private static boolean isInDirection(Actor actor, Actor other, int i) {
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
    static Actor findTarget(Actor shooter, int mode, int range) {
        Actor best = null;
        int bestDistance = range;
        int priority = 0;
        byte heading = shooter.props[1];
        int direction;
        if (shooter.props[0] == 3) {
            // With bits 0x4020 set in keyState, the player's props[5] is set to 6 before
            // targeting.
            if ((keyState & 0x4020) != 0) {
                player.props[5] = 6;
            }
            // A props[0] 3 shooter uses its own heading mod 15; any other shooter takes the
            // player's heading times four, which lands on sectors 0, 4, 8 and 12.
            direction = heading % 15;
        } else {
            direction = player.getHeading() << 2;
        }
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = actorLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.stats[0] > 0 && candidate.props[0] != 10 && (candidate.flags & 0x40000000) == 0) {
                    int flags = candidate.flags;
                    // The player never targets props[6] 2, 3 or 4 or 0x800000-flagged actors; on
                    // difficulty 0 a 0x20-flagged candidate is skipped once the best so far lacks
                    // that bit.
                    if ((shooter != player || candidate.props[6] != 3 && candidate.props[6] != 4 && candidate.props[6] != 2 && (candidate.flags & 0x800000) == 0)
                            && (difficulty != 0 || (flags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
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
                                                if (gameMode == 1 && (flags & 0x20) != 0) {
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
                                        if (candidate.props[6] > 7 && (gameMode != 1 || (flags & 0x20) == 0)
                                                && (missionType != 2 || escortActor.stats[0] == escortActor.stats[1])) {
                                            break eligible;
                                        }
                                    }
                                    if ((flags & 0x20) != 0 && (flags & 0x800) == 0 && gameMode == 0) {
                                        break eligible;
                                    }
                                }
                                if ((flags & 0x800) != 0 && (flags & 0x1000) == 0 && missionType == 1) {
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
                        if (isInDirection(shooter, candidate, direction) && (distance = candidate.distanceSq(player)) > 0 && distance < range && (distance < bestDistance
                                || best != null && (best.flags & 0x20) != 0 && difficulty == 0 || candidate.props[6] > 7 && priority < 1)) {
                            // Priority ranks are 1 for props[6] > 7, 2 for 0x20 on nonzero
                            // difficulty and 3 for 0x800; a candidate is skipped when the priority
                            // already exceeds its rank or it is farther than the best, and other
                            // candidates leave the priority unchanged.
                            if (difficulty != 0 && (flags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((flags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.props[6] > 7) {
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
        if (markedTarget != null && markedTarget.stats[0] > 0 && isInDirection(shooter, markedTarget, direction) && (best == null || best.distanceSq(player) > markedTarget.distanceSq(player))) {
            return markedTarget;
        }
        return best;
    }

    /**
     * Each call takes 125 from three timers. spawnTimer triggers one spawnEnemy attempt and
     * refills to 100 plus randomRange(0, 100), so the next attempt comes one or two calls later.
     */
    private static void updateSpawning() {
        if ((spawnTimer -= 125) <= 0) {
            int tries = 0;
            spawnEnemy();
            spawnTimer = 100 + randomRange(0, 100);
        }
        if ((extraSpawnTimer -= 125) <= 0) {
            int spawned;
            // Up to three ambient spawns are tried per expiry; the timer is refilled only when
            // fewer than three succeed, so after three successes another batch is tried on the
            // next call.
            for (spawned = 0; spawned < 3 && spawnAmbient(); spawned++) {}
            if (spawned < 3) {
                extraSpawnTimer = 100 + randomRange(0, 100);
            }
        }
        // The timer swings from s*1000 down past -s*1000, where s is
        // escalationSeconds[difficulty], and is then reset; with s 20 a swing takes about 320
        // calls, roughly half of them positive, which is when spawnEnemy allows escalation-based
        // alerted spawns.
        if ((escalationTimer -= 125) < -escalationSeconds[difficulty] * 1000) {
            escalationTimer = escalationSeconds[difficulty] * 1000;
        }
    }

    /**
     * The player's heading is rounded down to a multiple of 4; for picks 0 and 1, heading 0 gives
     * zones 1 and 3, 4 gives 0 and 1, 8 gives 0 and 2, and 12 gives 2 and 3.
     */
    private static int pickSpawnZone() {
        int pick = randomRange(0, 2);
        switch (player.props[1] >> 2 << 2) {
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
        if ((missing = maxEnemies - listCounts[2]) > 0) {
            int tries = 0;
            int zone = pickSpawnZone();
            int table = zoneSpawnTables[zone];
            if (spawnPoints[table] == null) {
                table = defaultSpawnTable;
                if (spawnPoints[table] == null) {
                    return false;
                }
            }
            int originX = zoneOriginX[activeZones[zone]] << 8;
            int originY = zoneOriginY[activeZones[zone]] << 8;
            int pointCount;
            if ((pointCount = spawnPoints[table].length / 5) == 0) {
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
                px = Actor.spawnPointX(table, point) + originX;
                py = Actor.spawnPointY(table, point) + originY;
                if (mapView) {
                    int dx = (px >> 8) - (cameraX + 61440 >> 8);
                    int dy = (py >> 8) - (cameraY + 65024 >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceSqTo(px, py);
                }
            } while (tries++ < pointCount && (isBlocked(px - 3072, py - 6144) || isBlocked(px + 3072, py) || distance < 0 || distance > cullDistances[2] * 22));
            if (tries >= pointCount) {
                return false;
            }
            int spawnX = Actor.spawnPointX(table, point) + originX;
            int spawnY = Actor.spawnPointY(table, point) + originY;
            // Example: listCounts[2] 8 and alertCounts[0] 2 give 2*100/8 = 25, so with
            // escalationTimer positive and alertPercentLimit 30 the enemy spawns alerted; zone 31
            // instead allows it while fewer than three are counted.
            boolean alerted = waveNumber > 5 && listCounts[2] != 0
                    && (escalationTimer > 0 && alertCounts[0] * 100 / listCounts[2] <= alertPercentLimit || activeZones[zone] == 31 && alertCounts[0] < 3);
            // The jitter of randomRange(-768, 1024) moves the spawn by about 3 pixels left to 4
            // pixels right, and likewise vertically.
            int x = spawnX + randomRange(-768, 1024);
            int y = spawnY + randomRange(-768, 1024);
            Actor actor;
            setupEnemy(actor = allocActor(2), x, y, alerted, -1);
            actor.setSpawnPoint(table, point);
            actor.setDirection(randomRange(0, 4) << 2);
            actor.placeOnMap();
            // An actor that is neither placeable nor colliding with list 3 stays in list 2; any
            // other goes straight back to the pool.
            if (!actor.isPlaceable(false) && !actor.collides(actorLists[3], true, false)) {
                return false;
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
    static void setupEnemy(Actor actor, int x, int y, boolean alerted, int unusedFlag) {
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
        int health = baseHealth[type] / (variant != 0 ? 2 : 1);
        actor.init((byte) 8, x >> 8, y >> 8, spriteSheets[sheet], type, (byte) 1, 2, health, 85, 35, -1);
        if (!alerted) {
            actor.setFrame(randomRange(1, spriteSheets[6].frameCount >> 1));
        }
        // difficulty below 3 gives props[3] 1, difficulty 3 gives 2, higher gives 3, and props[8]
        // is always one less.
        if (alerted) {
            actor.flags |= 0x20;
            if (difficulty < 3) {
                actor.props[3] = 1;
            } else if (difficulty == 3) {
                actor.props[3] = 2;
            } else {
                actor.props[3] = 3;
            }
            actor.props[8] = (byte) (actor.props[3] - 1);
            return;
        }
        if (variant != 0) {
            actor.props[3] = 0;
            if (randomRange(0, 100) < 25) {
                actor.props[8] = (byte) randomRange(6, 8);
            }
            actor.flags |= 0x80000000;
            return;
        }
        int roll = randomRange(0, 100);
        byte rank = 0;
        // specialSpawnCounter grows on every plain spawn that reaches here; the 20th or later
        // qualifies in gameMode 0 when slot 1 is equipped with an item selected, or unlocked, and
        // the counter then resets to 0.
        if (++specialSpawnCounter >= 20 && (selectedItem >= 0 && equippedFlags[1] == 1 || unlockedFlags[1] == 1) && gameMode == 0) {
            rank = 3;
            actor.flags |= 0x20000;
            specialSpawnCounter = 0;
            actor.stats[6] = (short) randomRange(300, 500);
        } else {
            actor.flags &= ~0x20000;
            // chaseChances is indexed by progress: with 5 entries and progressPercent 60 the index
            // is 60*5/100 = 3. A chasing enemy rerolls from rankWeights[0], so the roll stays
            // non-negative after the first subtraction and its rank ends at 1 or higher.
            if (roll < chaseChances[progressPercent * chaseChances.length / 100]) {
                actor.setBehavior((byte) 9, player);
                roll = randomRange(rankWeights[0], 100);
            }
            // weighted pick of the rank
            while (roll >= 0) {
                // Example with weights 40, 30, 20, 10 and roll 55: 55-40 = 15 (rank 1), 15-30 =
                // -15 (rank 2), the loop ends, and the decrement gives rank 1.
                roll -= rankWeights[rank];
                rank++;
            }
            if (rank > 0) {
                rank--;
            }
        }
        // The rank reaches the actor only through props[8]: a roll below 25 sets props[8], to rank
        // - 1 when a second roll is below 20, otherwise to randomRange(6, 8).
        actor.props[3] = 1;
        if (randomRange(0, 100) < 25) {
            if (randomRange(0, 100) < 20) {
                actor.props[8] = (byte) (rank - 1);
                return;
            }
            actor.props[8] = (byte) randomRange(6, 8);
        }
    }
}
