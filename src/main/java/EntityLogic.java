/*
 * Gathers static routines that act on Sprite objects through GameEngine's shared state. They cover
 * handing player control to another sprite and back, reading packed level records from layerNine
 * and cells, and running an eight-slot pool of effect animations tracked by bits in
 * Sprite.spawnCount. They also step, collide and integrate sprite motion, draw health markers, and
 * dispatch messages. A message is an int whose low byte picks the command and whose second byte
 * carries an amount such as damage; handleMessage, handleCommand and handleAction each switch on
 * that low byte for a different kind of sprite. Positions are 8.8 fixed point, so one whole unit
 * is 256, and initSprites must run before the slot-pool methods touch Sprite.movers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static methods and declares no fields; all the state these methods change lives in
 * GameEngine and Sprite statics or in the Sprite objects passed in.
 */
public final class EntityLogic {

    // =========================================================
    // Entity state management
    // =========================================================

    public static void enterState(Sprite sprite) {
        // Hands player control to the given sprite. The outgoing player is parked in
        // GameEngine.enemyActor, which is where handleCommand case 2 later finds it to hand
        // control back.
        GameEngine.enemyActor = GameEngine.player;
        // The outgoing player's slot, named by attrs[10] and attrs[9], is released, and the two
        // attributes are set to 0 and -1 so the parked sprite keeps no reference to it.
        GameEngine.freeSlot(GameEngine.player.attrs[10], GameEngine.player.attrs[9]);
        GameEngine.player.attrs[9] = 0;
        GameEngine.player.attrs[10] = -1;
        GameEngine.player = sprite;
        GameEngine.focusSprite = GameEngine.player;
        // Mode 3 is the driven mode: applyPhysics steers a mode-3 sprite from Sprite.lastDirection
        // and its gear in attrs[19], and setTarget fires weapon 3 for it. Gear, turn rate and
        // attrs[6] start at zero, and lastCell -1 keeps setTarget's cell test from excluding this
        // sprite as a target.
        sprite.attrs[0] = 3;
        sprite.attrs[19] = 0;
        sprite.turnRate = 0;
        sprite.lastCell = -1;
        sprite.attrs[6] = 0;
        sprite.render();
        // Landing is disabled and actionActive switched on before checkReady, so stepEntity sends
        // the new player straight to moveAndCollide unless flag 0x200 or 0x400 is set.
        GameEngine.canLand = false;
        GameEngine.actionActive = true;
        GameEngine.checkReady();
    }

    // =========================================================
    // Collision and spatial helpers
    // =========================================================

    // -- tile reference queries --

    public static int getTileX(int level, int index)
        { return GameEngine.layerNine[level][index * 5 + 0] << 8; }

    /**
     * Each layerNine record spans five entries: entry 0 is X and entry 1 is Y in whole units,
     * while entries 2 and 3 each pack two bytes read by getPackedByte. The shift by 8 turns units
     * into fixed point, so a stored X of 10 comes back as 2560.
     */
    public static int getTileY(int level, int index)
        { return GameEngine.layerNine[level][index * 5 + 1] << 8; }

    /**
     * byteSelect 0 and 1 pick the low and high byte of entry 2, and 2 and 3 the low and high byte
     * of entry 3. A level or index outside the arrays yields -1; a stored byte of 0xff also comes
     * back as -1 after the byte cast.
     */
    public static byte getPackedByte(int level, int index, int byteSelect)
    {
        if (level < 0 || level >= GameEngine.layerNine.length)
        {
            return -1;
        }
        if (byteSelect < 2)
        {
            // The index parameter is reused as the array offset, so the bounds test covers the
            // actual element read. Example: index 3 with byteSelect 1 reads offset 17 and returns
            // its bits 8 to 15.
            if ((index = index * 5 + 2) < 0 || index >= GameEngine.layerNine[level].length)
            {
                return -1;
            }
            return (byte) (GameEngine.layerNine[level][index] >>> (byteSelect * 8) & 0xff);
        }
        else
        {
            if ((index = index * 5 + 3) < 0 || index >= GameEngine.layerNine[level].length)
            {
                return -1;
            }
            return (byte) (GameEngine.layerNine[level][index] >>> ((byteSelect - 2) * 8) & 0xff);
        }
    }

    // -- region boundary queries --

    public static int getRegionX(int level, int index)
        { return GameEngine.cells[level][index * 7 + 0] << 8; }

    /**
     * Each cells record spans seven ints: entries 0 and 1 are X and Y in whole units, entries 3
     * and 4 carry four biased edge bytes each, and entries 5 and 6 each hold two 16-bit bounds.
     */
    public static int getRegionY(int level, int index)
        { return GameEngine.cells[level][index * 7 + 1] << 8; }

    /**
     * Bounds 0 and 1 are the upper and lower halves of entry 5, and bounds 2 and 3 those of entry
     * 6; any other bound value returns 0. The short cast makes a half of 0x8000 or more negative.
     */
    public static short getRegionBound(int level, int index, int bound)
    {
        short shift = 0;
        if (bound == 0)
        {
            shift = (short) (GameEngine.cells[level][index * 7 + 5] >>> 16);
        }
        else if (bound == 1)
        {
            shift = (short) (GameEngine.cells[level][index * 7 + 5] & 0xffff);
        }
        else if (bound == 2)
        {
            shift = (short) (GameEngine.cells[level][index * 7 + 6] >>> 16);
        }
        else if (bound == 3)
        {
            shift = (short) (GameEngine.cells[level][index * 7 + 6] & 0xffff);
        }
        return shift;
    }

    /**
     * Edge 0 adds half of size and edge 2 subtracts it, both in fixed point; edges 1 and 3 take
     * the offset alone, and any other edge returns the bare region X. Example: size 20 at edge 0
     * adds 10 units, which is 2560.
     */
    public static int getRegionEdgeX(int level, int index, int edge, int size)
    {
        int position = getRegionX(level, index);
        if (edge == 0)
        {
            // Edge offsets are bytes biased by 128 in 22-unit steps. Example: byte 130 gives 44
            // units, 11264 in fixed point. X uses the top and second-lowest bytes of entries 3 and
            // 4; Y uses the other two.
            position += (((GameEngine.cells[level][index * 7 + 3] >>> 24) - 128) * 22) << 8;
            position += (size >> 1) << 8;
        }
        else if (edge == 1)
        {
            position += (((GameEngine.cells[level][index * 7 + 4] >>> 24) - 128) * 22) << 8;
        }
        else if (edge == 2)
        {
            position += (((GameEngine.cells[level][index * 7 + 3] >>> 8 & 0xff) - 128) * 22) << 8;
            position -= (size >> 1) << 8;
        }
        else if (edge == 3)
        {
            position += (((GameEngine.cells[level][index * 7 + 4] >>> 8 & 0xff) - 128) * 22) << 8;
        }
        return position;
    }

    /**
     * Mirrors getRegionEdgeX on the Y axis, using bits 16 to 23 and 0 to 7 of entries 3 and 4.
     * Here edge 1 subtracts half of size and edge 3 adds it, while edges 0 and 2 take the offset
     * alone.
     */
    public static int getRegionEdgeY(int level, int index, int edge, int size)
    {
        int position = getRegionY(level, index);
        if (edge == 0)
        {
            position += (((GameEngine.cells[level][index * 7 + 3] >>> 16 & 0xff) - 128) * 22) << 8;
        }
        else if (edge == 1)
        {
            position += (((GameEngine.cells[level][index * 7 + 4] >>> 16 & 0xff) - 128) * 22) << 8;
            position -= (size >> 1) << 8;
        }
        else if (edge == 2)
        {
            position += (((GameEngine.cells[level][index * 7 + 3] & 0xff) - 128) * 22) << 8;
        }
        else if (edge == 3)
        {
            position += (((GameEngine.cells[level][index * 7 + 4] & 0xff) - 128) * 22) << 8;
            position += (size >> 1) << 8;
        }
        return position;
    }

    /**
     * advance the blink timer by 125 per call, toggling the ready
     * flag every 8000.
     */
    public static void tickBlink()
    {
        // The amount above 8000 is carried rather than dropped, so from zero the flag flips once
        // every 64 calls, since 64 times 125 is 8000.
        Sprite.idleTicks += 125;
        if (Sprite.idleTicks >= 8000)
        {
            Sprite.ready = !Sprite.ready;
            Sprite.idleTicks -= 8000;
        }
    }

    // =========================================================
    // Sprite slots
    // =========================================================

    /** Initialize the 8 entity sprite slots and reset spawn bitmask. */
    public static void initSprites()
    {
        // Bit i of Sprite.spawnCount marks slot i as in use. Every slot gets a fresh AnimPlayer on
        // sheet 22 with sequence 24, and zeroing the mask marks all eight free.
        for (int i = 0; i < 8; i++)
        {
            Sprite.movers[i] = new AnimPlayer();
            Sprite.movers[i].setSheet(GameEngine.sprites[22]);
            Sprite.movers[i].setSequence(24);
        }
        Sprite.spawnCount = 0;
    }

    /** Release all entity sprite slots and reset spawn bitmask. */
    public static void clearSprites()
    {
        for (int i = 0; i < 8; i++)
        {
            // Afterwards the movers are null, so allocSprite and positionSprite must not run again
            // until initSprites rebuilds them; drawSprites skips every slot because the mask is
            // now zero.
            Sprite.movers[i] = null;
        }
        Sprite.spawnCount = 0;
        System.gc();
    }

    public static void drawSprites()
    {
        for (int i = 0; i < 8; i++)
        {
            // Only slots whose spawnCount bit is set are painted, and they are advanced only while
            // debugDraw is off.
            if ((Sprite.spawnCount & 1 << i) != 0)
            {
                int x = Sprite.movers[i].x;
                int y = Sprite.movers[i].y;
                // Positions are stored as world fixed point. They are swapped to screen pixels
                // only for paint() and restored before update().
                Sprite.movers[i].x = (x >> 8) + GameEngine.cameraX4;
                Sprite.movers[i].y = (y >> 8) + GameEngine.cameraY4;
                Sprite.movers[i].paint(GameEngine.screenGraphics);
                Sprite.movers[i].x = x;
                Sprite.movers[i].y = y;
                if (!GameEngine.debugDraw)
                {
                    Sprite.movers[i].update();
                }
            }
        }
    }

    /**
     * Places slot index one third of dims[2] away from the sprite centre along its angle.
     * dims[2]/3 is cut to whole units before it is multiplied by the sine or cosine of the angle's
     * high byte; for example, dims[2] of 7680 gives a factor of 10. allocSprite uses the same
     * formula.
     */
    public static void positionSprite(int index, Sprite sprite)
    {
        // only reposition once the slot's animation has finished.
        if (Sprite.movers[index].isFinished())
        {
            Sprite.movers[index].x = sprite.getCenterX() +
                    (sprite.dims[2] / 3 >> 8) * GameEngine.sine(sprite.angle >> 8);
            Sprite.movers[index].y = sprite.getCenterY() +
                    (sprite.dims[2] / 3 >> 8) * GameEngine.cosine(sprite.angle >> 8);
        }
    }

    /**
     * Takes the lowest clear bit, sets it and returns its index; -1 means all eight slots are
     * busy. Example: spawnCount 0b0111 returns slot 3 and leaves 0b1111. The slot is only placed
     * here; its sequence is not set again.
     */
    public static byte allocSprite(Sprite sprite)
    {
        // find a free slot.
        for (byte i = 0; i < 8; i++)
        {
            if ((Sprite.spawnCount & 1 << i) == 0)
            {
                Sprite.movers[i].x = sprite.getCenterX() +
                        (sprite.dims[2] / 3 >> 8) * GameEngine.sine(sprite.angle >> 8);
                Sprite.movers[i].y = sprite.getCenterY() +
                        (sprite.dims[2] / 3 >> 8) * GameEngine.cosine(sprite.angle >> 8);
                Sprite.spawnCount |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the slot's bit only. The AnimPlayer stays allocated and keeps its position until the
     * next allocSprite, and freeing a slot that is already free changes nothing.
     */
    public static void freeSprite(int index)
        { Sprite.spawnCount &= ~(1 << index); }

    // =========================================================
    // Movement and collision
    // =========================================================

    public static void computeCorners(Sprite sprite, int index, int[] x, int[] y, int[] w, int[] h)
    {
        // Fills one box for each i from 0 to index-1, so x, y, w and h must each hold at least
        // index entries, and an index of 0 fills nothing. attrs[1] is the frame passed to
        // measureBounds, which leaves left, top, right and bottom in whole units relative to the
        // sprite in GameEngine.dirtyRect.
        for (int i = 0; i < index; i++)
        {
            // get hitbox bounds from the sprite's current frame in the animation player.
            sprite.mover.sheet.measureBounds(GameEngine.dirtyRect, sprite.attrs[1], i, 0, 0, 0);

            // transform to world coordinates (fixed-point).
            x[i] = sprite.posX + (GameEngine.dirtyRect[0] << 8);
            y[i] = sprite.posY + (GameEngine.dirtyRect[1] << 8);
            // Subtraction binds tighter than the shift, so this is the width converted to fixed
            // point. The shared dirtyRect is overwritten each pass.
            w[i] = GameEngine.dirtyRect[2] - GameEngine.dirtyRect[0] << 8;
            h[i] = GameEngine.dirtyRect[3] - GameEngine.dirtyRect[1] << 8;
        }
    }

    public static void stepEntity(Sprite sprite)
    {
        // Mode 5 climbs over the fence that tryStep found: 3 units a step along attrs[17], with
        // no energy and no push-back, until the fence flags the sprite no more; then the sprite
        // is back in the mode it had before.
        if (sprite.attrs[6] == 5)
        {
            sprite.posX += Sprite.dirVectors[sprite.attrs[17] * 2] * 3;
            sprite.posY += Sprite.dirVectors[sprite.attrs[17] * 2 + 1] * 3;
            // prepareCollision runs between each move and the collision query, the same order
            // tryMove uses when it tests a side.
            sprite.prepareCollision();
            GameEngine.collidesWith(sprite);
            if ((sprite.flags & 0x20000000) == 0)
            {
                sprite.changeState(sprite.attrs[7], sprite.target);
            }
            return;
        }

        // Flag 0x200 halts stepping entirely. handleAction case 1 sets it on the player while it
        // holds a responder and clears it when the hold ends.
        if ((sprite.flags & 0x200) == 512)
        {
            return;
        }

        // Flag 0x400 marks a launched sprite. handleAction cases 10 and 11 set it, and so does
        // handleCommand case 2 when the exit is strong, and it forces actionActive off so the
        // branches below run.
        if ((sprite.flags & 0x400) == 1024)
        {
            GameEngine.actionActive = false;
        }

        // With actionActive off there are three paths: flag 0x100 only integrates velocity, flag
        // 0x400 runs the launch slide and recovery, and any other sprite steers toward its target
        // and then falls through to moveAndCollide.
        if (!GameEngine.actionActive)
        {
            if ((sprite.flags & 0x100) == 256)
            {
                // integrate velocity
                sprite.applyVelocity();
                return;
            }
            else
            {
                if ((sprite.flags & 0x400) == 1024)
                {
                    // still launching, keep applying velocity
                    if (sprite.velX != 1 && sprite.velY != 1)
                    {
                        // The slide runs while neither velocity component is exactly 1. That pair
                        // is the rest marker written below, so the slide ends once both whole
                        // parts have decayed to zero.
                        sprite.applyVelocity();
                        sprite.prepareCollision();
                        sprite.collideWithMap(true);
                        sprite.collideWithSprites(GameEngine.spriteLists[3], true, true);

                        // compute directional sign for deceleration direction
                        int yDir;
                        int xDir = sprite.velX >= 0 ? 1 : -1;
                        if (sprite.velY >= 0)
                        {
                            yDir = 1;
                        }
                        else
                        {
                            yDir = -1;
                        }

                        // compute deceleration based on total speed
                        int speed = (xDir * sprite.velX + yDir * sprite.velY >> 8) + 1;
                        // Each axis loses 28 times its share of the total speed, scaled by 125.
                        // Example: velX 2560 and velY 0 give a speed of 11, so velX drops by 28 ×
                        // (10 × 125 / 11) = 28 × 113 = 3164 to -604. The overshoot check then
                        // resets velX to 0, and the rest marker follows.
                        sprite.velX -= 28 * (((sprite.velX >> 8) * 125) / speed);
                        sprite.velY -= 28 * (((sprite.velY >> 8) * 125) / speed);

                        // snap to zero on overshoot
                        if (xDir * sprite.velX < 0) sprite.velX = 0;
                        if (yDir * sprite.velY < 0) sprite.velY = 0;
                        if ((sprite.velX >> 8) == 0 && (sprite.velY >> 8) == 0)
                        {
                            sprite.velX = 1;
                            sprite.velY = 1;
                        }
                        // stateTime is zeroed on every slide step, so the wait below counts only
                        // the time spent at rest.
                        sprite.stateTime = 0;
                        return;
                    }

                    // After more than 1000 of stateTime at rest the sprite stops and the player's
                    // heading turns one step, wrapping 15 to 0. With health left, flag 0x400 is
                    // cleared; at zero health the sprite gets message 7. In both cases
                    // actionActive comes back on.
                    if (sprite.stateTime > 1000)
                    {
                        sprite.velX = 0;
                        sprite.velY = 0;
                        GameEngine.player.attrs[1]++;
                        GameEngine.player.attrs[1] &= 0xf;
                        if (sprite.stats[0] > 0)
                        {
                            sprite.flags &= ~0x400;
                        }
                        if (sprite.stats[0] <= 0)
                        {
                            sprite.stats[0] = 0;
                            sprite.interact(7, null);
                        }
                        GameEngine.actionActive = true;
                        sprite.render();
                    }
                    return;
                }
            }

            // Steering path for sprites that are neither integrating nor launched. The target
            // position is refreshed and steer runs with 200; energy then rises by 100 while the
            // squared distance to the target is above 25, and otherwise falls by 300, which also
            // happens when there is no target.
            sprite.updateTargetPosition();
            sprite.steer(200);

            if (sprite.target != null && sprite.distanceSquaredTo(sprite.target) > 25)
            {
                // far from target, build speed
                sprite.gainEnergy(100);
            }
            else
            {
                sprite.loseEnergy(300);
            }
        }

        // Reached when actionActive is on or after the steering path; the early returns above skip
        // it.
        sprite.moveAndCollide();
    }

    public static short findTarget(Sprite sprite, int levelSelect, int densitySelect, int direction)
    {
        // direction deltas: right, up, left, down
        int[] dirDelta = {1, -8, -1, 8};
        // subX and subY are the reference record's position in whole units, matching the layerNine
        // values they are compared with below.
        short subX = GameEngine.layerNine[levelSelect][densitySelect * 5 + 0];
        short subY = GameEngine.layerNine[levelSelect][densitySelect * 5 + 1];
        // Cells form an 8-wide grid of 40 cells in five rows, so dirDelta moves one column for
        // directions 0 and 2 and one row for directions 1 and 3.
        int cellIndex = GameEngine.tileIndex(sprite.posX, sprite.posY);
        int neighborIndex;
        neighborIndex = cellIndex + dirDelta[direction];
        // Drift is ±704 units per axis, taken from the sign of the direction vector. It moves the
        // search origin back against the travel direction before candidates are compared.
        int driftX = (Sprite.dirVectors[direction * 4 * 2] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2] == 0 ? 0 : -1) * 704;
        int driftY = (Sprite.dirVectors[direction * 4 * 2 + 1] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2 + 1] == 0 ? 0 : -1) * 704;
        int neighborLevel;

        // A horizontal move must stay on the same row, and every result must fall within 0 to 39.
        // Example: from cell 15, direction 0 gives 16, which is on row 2 rather than 1, so the
        // result is -1. From cell 0, direction 2 gives -1; Java division puts that on row 0, and
        // the range check rejects it.
        if ((direction & 1) == 1 || cellIndex / 8 == neighborIndex / 8)
        {
            if (neighborIndex >= 0 && neighborIndex < 40)
            {
                // The low 5 bits of a cell select its layerNine level.
                neighborLevel = GameEngine.animMap[neighborIndex] & 0x1f;
            }
            else
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }

        if (GameEngine.layerNine[neighborLevel] == null)
        {
            return -1;
        }

        int bestIndex = -1;
        // Only candidates whose summed axis distance is below 75 can win. A candidate must sit on
        // the same side as the direction vector on each axis; on an axis where that vector is
        // zero, the offset must be exactly zero.
        int bestDistance = 75;
        for (int i = 0; i < GameEngine.layerNine[neighborLevel].length; i += 5)
        {
            int jSubX = (GameEngine.layerNine[neighborLevel][i + 0] - (subX - driftX));
            int jSubY = (GameEngine.layerNine[neighborLevel][i + 1] - (subY - driftY));
            if ((jSubX > 0 ? 1 : jSubX == 0 ? 0 : -1) == (Sprite.dirVectors[direction * 4 * 2] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2] == 0 ? 0 : -1) && (jSubY > 0 ? 1 : jSubY == 0 ? 0 : -1) == (Sprite.dirVectors[direction * 4 * 2 + 1] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2 + 1] == 0 ? 0 : -1))
            {
                int distance = (jSubX > 0 ? jSubX : -jSubX) + (jSubY > 0 ? jSubY : -jSubY);
                if (distance < bestDistance)
                {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex >= 0)
        {
            // The result packs the record number in the low byte and the neighbour cell above it.
            // Example: a best entry at offset 15 is record 3, and with neighbour cell 17 the
            // result is 3 | 17<<8 = 4355. Record numbers above 255 lose their upper bits.
            return (short) (bestIndex / 5 & 0xff | neighborIndex << 8);
        }
        else
        {
            return -1;
        }
    }

    // =========================================================
    // Drawing
    // =========================================================

    // draws four arrow marks around the sprite, colored by health unless a color is given
    public static void drawMarker(Sprite sprite, int colorSelect, int levelSelect, int drawTimer)
    {
        // The screen position is the centre in whole units plus the camera offsets.
        int wx = sprite.getCenterX() >> 8;
        int wy = sprite.getCenterY() >> 8;
        int px = wx + GameEngine.cameraX4;
        int py = wy + GameEngine.cameraY4;
        Graphics g = GameEngine.screenGraphics;

        if (colorSelect >= 0)
        {
            g.setColor(colorSelect);
        }
        else if (sprite.stats[0] <= 0)
        {
            g.setColor(0);
        }
        else
        {
            // stats[0] is current health and stats[1] the maximum. Below half, red stays full and
            // green grows; from half up, green stays full and red shrinks. Example with a maximum
            // of 100: health 30 gives (255, 76, 0), and health 80 gives (179, 255, 0).
            int half = sprite.stats[1] / 2;
            if (sprite.stats[0] < half)
            {
                g.setColor(255, sprite.stats[0] * 255 / sprite.stats[1], 0);
            }
            else
            {
                g.setColor(255 - (sprite.stats[0] - half) * 255 / sprite.stats[1], 255, 0);
            }
        }

        // Once the timer passes 12, the marks sit 2 × levelSelect from the centre; before that
        // they start farther out and close in. Example with levelSelect 10: timer 0 gives 250,
        // timer 4 gives 50, timer 12 gives 19, and later timers give 20.
        int cornerDist = drawTimer > 12
            ? levelSelect * 2
            : levelSelect * 2 * 25 / ((drawTimer + 1) * 2);

        // The four passes draw strokes of 7, 5, 3 and 1 pixels, each one pixel nearer the centre,
        // so each mark is a small filled triangle pointing at the sprite.
        for (byte j = 0; j < 4; j++)
        {
            g.drawLine(px - cornerDist + (j - 0), py - 3 + j, px - cornerDist + (j - 0), py + 3 - j);
            g.drawLine(px + cornerDist - (j - 0), py - 3 + j, px + cornerDist - (j - 0), py + 3 - j);
            g.drawLine(px - 3 + j, py - cornerDist + (j - 0), px + 3 - j, py - cornerDist + (j - 0));
            g.drawLine(px - 3 + j, py + cornerDist - (j - 0), px + 3 - j, py + cornerDist - (j - 0));
        }
    }

    // =========================================================
    // Physics
    // =========================================================

    // computes push-out offsets against blocking tiles and boxes; returns true on contact
    public static boolean resolveCollisions(Sprite sprite)
    {
        boolean found = false;
        // collidesWith's result does two jobs here. Overlap with the box in dirtyRect counts only
        // when it is true, and it also decides how repeated hits on one push slot combine.
        boolean checkTiles = GameEngine.collidesWith(sprite);
        // Swaths are scanned in order. The first swath with any hit sets the push and ends the
        // loop, leaving swathIndex on that swath, or at swathCount when nothing was hit.
        for (sprite.swathIndex = 0; sprite.swathIndex < Sprite.swathCount; ++sprite.swathIndex)
        {
            for (byte i = 0; i < 4; ++i)
                Sprite.windChange[i] = 0;

            // The swath's offset from the first swath serves as the lever arm for the spin added
            // on each hit.
            int relX = Sprite.swathX[sprite.swathIndex] - Sprite.swathX[0];
            int relY = Sprite.swathY[sprite.swathIndex] - Sprite.swathY[0];

            for (byte j = 0; j < 4; ++j)
            {
                // Corner j is on the left for even j and the right for odd j, and at the top for j
                // below 2 and the bottom otherwise.
                int quadX = Sprite.swathX[sprite.swathIndex] + j % 2 * Sprite.swathW[sprite.swathIndex];
                int quadY = Sprite.swathY[sprite.swathIndex] + j / 2 * Sprite.swathH[sprite.swathIndex];

                int cell = GameEngine.terrainAt(quadX, quadY);

                // spareBuffer is the quarter of the swath at corner j, in whole units, padded by
                // one unit on the right and bottom edges.
                Sprite.spareBuffer[0] = (Sprite.swathX[sprite.swathIndex] + j % 2 * (Sprite.swathW[sprite.swathIndex] >> 1)) >> 8;
                Sprite.spareBuffer[1] = (Sprite.swathY[sprite.swathIndex] + j / 2 * (Sprite.swathH[sprite.swathIndex] >> 1)) >> 8;
                Sprite.spareBuffer[2] = Sprite.spareBuffer[0] + (Sprite.swathW[sprite.swathIndex] >> 1 >> 8) + 1;
                Sprite.spareBuffer[3] = Sprite.spareBuffer[1] + (Sprite.swathH[sprite.swathIndex] >> 1 >> 8) + 1;

                // Box overlap counts only when collidesWith returned true. Tile value 2 blocks
                // regardless.
                boolean inside = checkTiles && Sprite.rectsOverlap(Sprite.spareBuffer, GameEngine.dirtyRect);

                if (cell == 2 || inside)
                {
                    // Flag 0x200000 reports contact. applyPhysics reads it after moving, and it is
                    // cleared at the end when nothing was hit.
                    sprite.flags |= 0x200000;

                    // Wrap negative corner coordinates up by one 22-unit tile (5632 in 8.8 fixed
                    // point) so the modulo-22 tile offsets below stay non-negative for corners
                    // down to 22 units left of or above zero.
                    if (quadX < 0)
                        quadX += 5632;
                    if (quadY < 0)
                        quadY += 5632;

                    int penalty = 0;
                    int edgePenalty = 0;

                    // For a box, top corners push toward the box's bottom edge and bottom corners
                    // toward its top edge, with matching pushes on X. Example: a box spanning 100
                    // to 130 and a top corner at 120 give a penalty of 10.
                    if (inside)
                    {
                        if (j / 2 == 0)
                            penalty = GameEngine.dirtyRect[3] - (quadY >> 8);
                        else
                            penalty = GameEngine.dirtyRect[1] - (quadY >> 8);

                        if (j % 2 == 0)
                            edgePenalty = GameEngine.dirtyRect[2] - (quadX >> 8);
                        else
                            edgePenalty = GameEngine.dirtyRect[0] - (quadX >> 8);

                        // When the box is more than 22 units both wide and tall, only the smaller
                        // push survives. Example: a penalty of 5 and an edgePenalty of -12 keep
                        // the 5 and zero the -12.
                        if (GameEngine.dirtyRect[2] - GameEngine.dirtyRect[0] > 22 && GameEngine.dirtyRect[3] - GameEngine.dirtyRect[1] > 22)
                        {
                            if ((penalty > 0 ? penalty : -penalty) > (edgePenalty > 0 ? edgePenalty : -edgePenalty))
                                penalty = 0;
                            else
                                edgePenalty = 0;
                        }
                    }
                    else
                    {
                        // Blocking-tile push-out uses 22-unit tiles. Top corners push down by the
                        // distance to the tile's bottom edge, and bottom corners push up by the
                        // distance past its top edge. Example: quadY at 30 units gives 22-8-1 = 13
                        // for a top corner and 0-8-1 = -9 for a bottom corner.
                        penalty = 22 * (1 - j / 2) - (quadY >> 8) % 22 - 1;
                        edgePenalty = 22 * (1 - j % 2) - (quadX >> 8) % 22 - 1;
                    }

                    // windChange[0..1] hold horizontal pushes indexed by corner row, and
                    // windChange[2..3] hold vertical pushes indexed by corner column. Without box
                    // checks, a second hit on the same slot cancels the push to 0. With box
                    // checks, the later corner overwrites it.
                    if (Sprite.windChange[2 + j % 2] != 0 && !checkTiles)
                        Sprite.windChange[2 + j % 2] = 0;
                    else
                        Sprite.windChange[2 + j % 2] = penalty;

                    if (Sprite.windChange[j / 2] != 0 && !checkTiles)
                        Sprite.windChange[j / 2] = 0;
                    else
                        Sprite.windChange[j / 2] = edgePenalty;

                    found = true;

                    // speed is the sign of energy, so reversing flips the spin. Top corners add
                    // half of relX and bottom corners subtract it; left corners subtract half of
                    // relY and right corners add it. Example: relX 1024 at a top corner with
                    // forward energy adds 512.
                    int speed = sprite.energy >= 0 ? 1 : -1;

                    if (j / 2 == 0)
                        sprite.spinDir += relX * speed / 2;
                    else
                        sprite.spinDir -= relX * speed / 2;
                    if (j % 2 == 0)
                        sprite.spinDir -= relY * speed / 2;
                    else
                        sprite.spinDir += relY * speed / 2;
                }
            }

            if (!found)
                continue;

            // On each axis the push with the larger magnitude wins, and a tie takes the second
            // slot; pushLimitX and pushLimitY hold the magnitudes.
            sprite.pushX = (Sprite.windChange[0] > 0 ? Sprite.windChange[0] : -Sprite.windChange[0]) > (Sprite.windChange[1] > 0 ? Sprite.windChange[1] : -Sprite.windChange[1]) ? Sprite.windChange[0] : Sprite.windChange[1];
            sprite.pushY = (Sprite.windChange[2] > 0 ? Sprite.windChange[2] : -Sprite.windChange[2]) > (Sprite.windChange[3] > 0 ? Sprite.windChange[3] : -Sprite.windChange[3]) ? Sprite.windChange[2] : Sprite.windChange[3];

            sprite.pushLimitX = sprite.pushX > 0 ? sprite.pushX : -sprite.pushX;
            sprite.pushLimitY = sprite.pushY > 0 ? sprite.pushY : -sprite.pushY;

            break;
        }

        if (found)
        {
            return true;
        }
        else
        {
            sprite.flags &= ~0x200000;
            return false;
        }
    }

    public static void applyPhysics(Sprite sprite)
    {
        // A maximum of 32000 pins health at 32000 on every call.
        if (sprite.stats[1] == 32000)
            sprite.stats[0] = 32000;

        // Mode 3 with a direction set drives velocity straight from energy along one of 16
        // directions, doubled and divided by 100. Any contact during this move stops it: energy,
        // gear and direction are reset and dirty bit 2 is raised.
        if (sprite.attrs[0] == 3 && Sprite.lastDirection >= 0)
        {
            sprite.velX = sprite.energy * 2 * GameEngine.sine(128 - 16 * Sprite.lastDirection) / 100;
            sprite.velY = sprite.energy * 2 * GameEngine.cosine(128 - 16 * Sprite.lastDirection) / 100;

            // The contact flag is cleared first so the test below sees only what this move sets.
            sprite.flags &= ~0x200000;

            sprite.moveAndCollide();

            if ((sprite.flags & 0x200000) != 0)
            {
                sprite.energy = 0;
                sprite.attrs[19] = 0;
                GameEngine.dirtyFlags |= 2;
                Sprite.lastDirection = -1;
            }
        }
        else
        {
            int targetX = 0;
            int targetY = 0;
            int incrementDelta = 0;
            int slowDelta = 0;

            if (sprite.energy != 0)
            {
                // The target velocity points along heading attrs[1], 16 sine steps per heading.
                // While flag 0x400000 is set, acceleration works toward a quarter of it.
                targetX = sprite.energy * GameEngine.sine(256 - 16 * sprite.attrs[1]) / 100;
                targetY = sprite.energy * GameEngine.cosine(256 - 16 * sprite.attrs[1]) / 100;
                int newX = targetX, newY = targetY;
                if ((sprite.flags & 0x400000) != 0)
                {
                    newX >>= 2;
                    newY >>= 2;
                }

                // Velocity gains 125/1024 of the target only when the target opposes it, the
                // velocity is zero, or the target is at least as large; the zero case
                // short-circuits before the division. Example: newX 2048 with velX 1000 adds 250,
                // but with velX 3000 the quotient is 0 and nothing is added.
                if (newX != 0 && sprite.velX != newX)
                {
                    if (newX * sprite.velX <= 0 || newX / sprite.velX > 0)
                    {
                        sprite.velX += newX * 125 >> 10;
                    }
                }

                if (newY != 0 && sprite.velY != newY)
                {
                    if (newY * sprite.velY <= 0 || newY / sprite.velY > 0)
                    {
                        sprite.velY += newY * 125 >> 10;
                    }
                }
            }

            // The turn step is 1.25 times turnRate, capped at ±16 while Sprite.paused is set.
            int frameTime = sprite.turnRate * 125 / 100;

            if (Sprite.paused && (frameTime > 0 ? frameTime : -frameTime) > 16)
            {
                frameTime = 16 * (frameTime >= 0 ? 1 : -1);
            }

            // Downshift for the driven mode: starting from gear attrs[19], step down until energy
            // reaches that gear's speedTable threshold or gear 0 is reached. A changed gear is
            // stored and adjustThrottle(1) runs. Example: gear 3 with energy below the thresholds
            // of gears 3 and 2 but not gear 1 ends at gear 1.
            if (!Sprite.boostAllowed && frameTime < 1024 && sprite.attrs[0] == 3 && sprite.attrs[19] > 0 && !GameEngine.autoMove)
            {
                byte chosen;

                for (chosen = sprite.attrs[19]; chosen > 0 && sprite.energy < Sprite.speedTable[Sprite.level][chosen]; --chosen)
                    ;

                if (sprite.attrs[19] != chosen)
                {
                    sprite.attrs[19] = chosen;
                    sprite.adjustThrottle(1);
                }
            }

            if (sprite.velX != 0 || sprite.velY != 0)
            {
                sprite.moveAndCollide();

                // If both velocity components are under 512 after moving, the sprite comes to rest
                // and the rest of the update is skipped. A mode-3 sprite escapes this only while
                // boostAllowed or frozen is set.
                if ((sprite.velX > 0 ? sprite.velX : -sprite.velX) < 512 && (sprite.velY > 0 ? sprite.velY : -sprite.velY) < 512 && (sprite.attrs[0] != 3 || !Sprite.boostAllowed && !Sprite.frozen))
                {
                    sprite.attrs[19] = 0;
                    sprite.setEnergy(0);
                    GameEngine.dirtyFlags |= 2;
                    return;
                }

                if (sprite.turnRate != 0)
                {
                    // The heading is saved so that render runs only when the turn changes it.
                    byte heading = sprite.attrs[1];

                    sprite.angle += frameTime;

                    if (sprite.attrs[0] == 3)
                    {
                        // Turning in mode 3 scales energy by the sine of the turn step. This
                        // happens only when energy is above half the gear-2 threshold, and the
                        // result never falls below that half plus one.
                        int retaining = sprite.energy * GameEngine.sine(frameTime >> 8) >> 8;

                        int minSpeed = Sprite.speedTable[Sprite.level][2] / 2;

                        if (sprite.energy > minSpeed)
                        {
                            sprite.energy = retaining > minSpeed + 1 ? retaining : minSpeed + 1;
                            GameEngine.dirtyFlags |= 2;
                        }
                    }

                    if (sprite.angle < 0)
                        sprite.angle += 65536;
                    else if (sprite.angle >= 65536)
                        sprite.angle -= 65536;

                    // The heading comes from the angle's high byte in 16 sectors of 16. Example: a
                    // high byte of 64 gives (192 + 248) / 16 = 27, and 27 & 15 = 11.
                    sprite.attrs[1] = (byte)(((256 - (sprite.angle >> 8)) + 256 - 8) / 16 & 0xf);

                    if (sprite.attrs[1] != heading)
                        sprite.render();

                    // Above 32 the turn rate decays by frameTime/16, or by twice that without flag
                    // 0x400000; at 32 or below it stops. Example: turnRate 160 gives a frameTime
                    // of 200, so it drops by 25 to 135.
                    if ((sprite.turnRate > 0 ? sprite.turnRate : -sprite.turnRate) > 32)
                    {
                        if ((sprite.flags & 0x400000) != 0)
                            sprite.turnRate -= frameTime / 16;
                        else
                            sprite.turnRate -= 2 * frameTime / 16;
                    }
                    else
                    {
                        sprite.turnRate = 0;
                    }
                }

                int dX = sprite.velX - targetX;
                int dY = sprite.velY - targetY;

                int absX = dX > 0 ? dX : -dX;
                int absY = dY > 0 ? dY : -dY;

                if (dX != 0 || dY != 0)
                {
                    // maxImpulse is column 2 of the current level's statsTable row times 4, cut to
                    // two thirds under flag 0x400000. It is split across the axes in proportion to
                    // each axis's error. Example: maxImpulse 400 with dX 3000 and dY 1000 gives
                    // impulses of 375 and 125, so velX falls by 750.
                    int maxImpulse = Sprite.statsTable[Sprite.level][2] * 4;

                    if ((sprite.flags & 0x400000) != 0)
                        maxImpulse = maxImpulse * 2 / 3;

                    int impulseX = dX * maxImpulse * 125 / (100 * (absY + absX));
                    int impulseY = dY * maxImpulse * 125 / (100 * (absY + absX));

                    // An axis within 1024 of its target snaps to it; a larger error shrinks by
                    // twice the impulse.
                    if (absX < 1024)
                        sprite.velX = targetX;
                    else
                        sprite.velX -= 2 * impulseX;

                    if (absY < 1024)
                        sprite.velY = targetY;
                    else
                        sprite.velY -= 2 * impulseY;

                    // Flag 0x400000 is set when energy is negative and one and a half times the
                    // combined impulse exceeds maxImpulse. On later calls it quarters
                    // acceleration, cuts maxImpulse and halves the turn decay.
                    if (sprite.energy < 0 && ((impulseX > 0 ? impulseX : -impulseX) + (impulseY > 0 ? impulseY : -impulseY)) * 3 / 2 > maxImpulse)
                        sprite.flags |= 0x400000;
                    else
                        sprite.flags &= ~0x400000;
                }
                else
                {
                    sprite.turnRate = 0;
                    sprite.flags &= ~0x400000;
                }
            }
            else
            {
                sprite.flags &= ~0x400000;
            }

            // Outside mode 3, energy decays by 250/1600 of itself on each call: 1000 drops by 156
            // to 844, and any magnitude under 7 goes straight to 0. In mode 3, only an energy
            // under half the gear-2 threshold decays, by (energy + 1) × 125 / 200, so 100 loses
            // 63.
            if (sprite.energy != 0)
            {
                if (sprite.attrs[0] != 3)
                {
                    int offset = sprite.energy * 125 * 2 / 1600;

                    if (offset == 0)
                        sprite.energy = 0;
                    else
                        sprite.energy -= offset;
                }
                else if ((sprite.energy > 0 ? sprite.energy : -sprite.energy) < Sprite.speedTable[Sprite.level][2] / 2 && !Sprite.boostAllowed && !Sprite.muted && !Sprite.frozen)
                {
                    sprite.energy -= (sprite.energy + 1) * 125 / 200;
                    GameEngine.dirtyFlags |= 2;
                }
            }

            // The heading is recomputed from the final angle. Example: a high byte of 64 gives 256
            // - 64 + 7 = 199, and 199 >> 4 = 12.
            int angle = 256 - (sprite.angle >> 8) + 7;
            int skyDirection = (angle >> 4) & 0xf;
            if (sprite.attrs[1] != skyDirection)
            {
                sprite.attrs[1] = (byte) skyDirection;
                sprite.render();
            }
        }
    }

    public static void resetEntity(Sprite sprite)
    {
        // Takes the sprite out of play. It moves to idle list 2, gets message 12 unless aiOnly is
        // set, and triggers event 7; its old slot is freed and a new one from group 0 is recorded
        // in attrs[9]. Mode 9, zeroed motion and health and a cleared flag 0x20 follow, and the
        // heading is rounded down to a multiple of 4, so 7 becomes 4.
        GameEngine.dirtyFlags |= 0x400;
        GameEngine.moveToIdleList(2, sprite, 0);
        if (!GameEngine.aiOnly)
            sprite.interact(12, null);
        GameEngine.handleSpriteEvent(sprite, 7);
        GameEngine.freeSlot(sprite.attrs[10], sprite.attrs[9]);
        sprite.attrs[9] = GameEngine.allocSlot((byte)0, sprite);
        sprite.attrs[10] = 0;
        sprite.attrs[0] = 9;
        sprite.stateTime = 0;
        sprite.targetX = 3000;
        sprite.flags &= ~0x20;
        sprite.stats[0] = 0;
        sprite.velX = 0;
        sprite.velY = 0;
        sprite.energy = 0;
        sprite.attrs[1] = (byte)(sprite.attrs[1] & 0xfc);
        sprite.render();
    }

    // =========================================================
    // Message handling
    // =========================================================

    // switch the sprite to state 7 with the effect animation and spawn a burst
    private static void respawnEntity(Sprite sprite)
    {
        // Clears bit 1<<11, the bit handleMessage gives a new focus unit. The stage start and the
        // sheet-22 draw happen only outside aiOnly, but pushNearbyUnits runs in every case.
        sprite.setState((byte)7);
        sprite.flags &= ~(1 << 11);
        sprite.attrs[15] = 0;
        sprite.setMap(GameEngine.sprites[22]);
        sprite.render();
        if (!GameEngine.aiOnly && GameEngine.isSpriteVisible(sprite))
            GameEngine.beginStage();
        if (!GameEngine.aiOnly)
            GameEngine.drawLayerAt(GameEngine.sprites[22], 25, 0, sprite.posX, sprite.posY, 0);
        sprite.energy = 0;
        sprite.age = 0;
        GameEngine.pushNearbyUnits(sprite.posX, sprite.posY, 25, 55000, sprite);
    }

    public static void handleMessage(Sprite sprite, int entity, Sprite param)
    {
        // The low byte of the message picks the case; cases 6 and 9 take their damage from the
        // second byte.
        switch (entity & 0xff)
        {
            case 2:
                // A sprite already in mode 5 ignores message 2.
                if (sprite.attrs[0] != 5)
                {
                    // While input is blocked, the sprite only drops to mode 5.
                    if (GameEngine.blockInput)
                    {
                        sprite.attrs[0] = 5;
                        sprite.attrs[6] = 0;
                        return;
                    }
                    else
                    {
                        // In game mode 2 the focus unit hands focus to cameraTarget, which is
                        // consumed here, or to a unit found by findUnit. If there is neither, the
                        // level restarts.
                        if (GameEngine.gameMode == 2 && sprite == GameEngine.focusUnit)
                        {
                            sprite.flags &= ~(1 << 11);
                            Sprite newPartner;
                            if (GameEngine.cameraTarget != null)
                            {
                                newPartner = GameEngine.cameraTarget;
                                GameEngine.cameraTarget = null;
                            }
                            else
                            {
                                newPartner = GameEngine.findUnit(2, -1, GameEngine.spawnType);
                            }
                            if (newPartner == null)
                            {
                                GameEngine.restartLevel2();
                                return;
                            }
                            // 1794 is command 2 with 7 in the second byte.
                            newPartner.interact(1794, sprite);
                            newPartner.attrs[2] = -1;
                            GameEngine.lastSpriteId = -1;
                            GameEngine.savedSubstate = -1;
                            sprite.attrs[0] = 5;
                            sprite.attrs[6] = 0;
                            GameEngine.focusUnit = newPartner;
                        }
                        else
                        {
                            // Otherwise a kind-2 actor in mode 8 is set up at the sprite's
                            // position and placed beside it by tryMove, which accepts mode 8. If
                            // tryMove fails, the actor is freed and the sprite keeps its mode.
                            Sprite newEnemy = GameEngine.allocActor(2);
                            newEnemy.attrs[0] = 8;
                            newEnemy.flags = 2;

                            GameEngine.setupEnemy(newEnemy, sprite.posX, sprite.posY, (sprite.flags & 0x20) == 32, -1);

                            if (!tryMove(newEnemy, sprite, true))
                            {
                                GameEngine.freeActor(2, newEnemy);
                            }
                            else
                            {
                                byte oldMode = sprite.attrs[6];
                                sprite.attrs[0] = 5;
                                sprite.attrs[6] = 0;

                                // Without flag 0x20, the new actor starts in state 7, or 9 when
                                // the old mode was 9, with energy from stats[5] and an age of
                                // -400. With the flag, it starts in state 9 with no energy and an
                                // age taken from tileB by its attrs[3].
                                if ((sprite.flags & 0x20) == 0)
                                {
                                    if (oldMode == 9)
                                        newEnemy.changeState((byte)9, param);
                                    else
                                        newEnemy.changeState((byte)7, param);
                                    newEnemy.energy = newEnemy.stats[5];
                                    newEnemy.age = -400;
                                }
                                else
                                {
                                    newEnemy.changeState((byte)9, param);
                                    newEnemy.energy = 0;
                                    newEnemy.age = GameEngine.tileB[newEnemy.attrs[3]];
                                }

                                // Focus passes to the new actor, which also receives bit 0x800.
                                if (GameEngine.gameMode == 2 && sprite == GameEngine.focusUnit)
                                {
                                    newEnemy.flags |= 0x800;
                                    GameEngine.focusUnit = newEnemy;
                                }
                                newEnemy.render();
                            }
                            return;
                        }
                    }
                }
                break;

            case 3:
                // Key press 4 always happens, plus 5 for a sprite with flag 0x20 that is not in
                // mode 5. param is marked with 0x100000, which handleAction case 1 checks before
                // sending message 3 again, and state 11 is entered only once.
                GameEngine.handleKeyPress(4);
                if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                {
                    GameEngine.handleKeyPress(5);
                }
                param.flags |= 0x100000;
                if (sprite.attrs[6] != 11)
                    sprite.changeState((byte)11, param);
                break;

            case 6:
                // Damage comes from the second byte, with extra key presses when health reaches
                // zero in mode 6. A focus sprite also forwards the message to handleSpriteEvent
                // and skips the rest.
                sprite.takeDamage((entity >> 8) & 0xff);
                GameEngine.handleKeyPress(3);
                if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                {
                    GameEngine.handleKeyPress(8);
                }
                if (sprite.stats[0] <= 0 && sprite.attrs[0] == 6)
                {
                    GameEngine.handleKeyPress(7);
                    if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                    {
                        GameEngine.handleKeyPress(9);
                    }
                }
                if ((sprite.flags & 0x800) != 0)
                {
                    GameEngine.handleSpriteEvent(sprite, entity);
                    return;
                }
                break;

            case 7:
                // For a focus sprite outside game mode 3, the level restarts when currentLevel3 is
                // set and the event is forwarded. Every sprite then goes through respawnEntity.
                if ((sprite.flags & 0x800) != 0 && GameEngine.gameMode != 3)
                {
                    if (GameEngine.currentLevel3 != -1)
                    {
                        GameEngine.restartLevel2();
                    }

                    GameEngine.handleSpriteEvent(sprite, entity);
                }
                respawnEntity(sprite);

                return;

            case 9:
                if (GameEngine.aiOnly)
                {
                    return;
                }
                else
                {
                    sprite.takeDamage((entity >> 8) & 0xff);
                }
                break;

            default:
                break;
        }
    }

    // message handler for a sprite the player has taken over
    public static void handleCommand(Sprite sprite, int command, Sprite responder)
    {
        switch(command&0xff)
        {
        case 2: {
            sprite.flags&=~8;
            sprite.flags&=~4;
            // Exit from a taken-over sprite: the parked actor that enterState stored in enemyActor
            // must fit beside it through tryMove, or nothing changes.
            if(!tryMove(GameEngine.enemyActor,sprite,true)) break;
            if(GameEngine.currentSound==1) GameEngine.stopSound();
            int respawnX=GameEngine.enemyActor.posX;
            int respawnY=GameEngine.enemyActor.posY;
            // Exit strength grows with the square of the player's energy: 1350 gives (50 × 50) /
            // 100 = 25, the threshold below, and 2700 gives 100.
            int charmStrength=(GameEngine.player.energy/27)*(GameEngine.player.energy/27)/100;
            GameEngine.handleSpriteEvent(sprite,2);
            sprite.attrs[0]=5;
            // Control returns to the parked actor, and enemyActor is cleared.
            GameEngine.player=GameEngine.enemyActor;
            GameEngine.enemyActor=null;
            GameEngine.focusSprite=GameEngine.player;
            if(!GameEngine.isTransition)
            {
                // Camera target sits 120 units left of and 127 units above the player.
                GameEngine.tileCursorY=GameEngine.player.posX-30720;
                GameEngine.rowSlot=GameEngine.player.posY-32512;
                GameEngine.setCamera(GameEngine.tileCursorY,GameEngine.rowSlot);
            }
            // The sprite's state is copied onto the player and then overridden: mode 4, flags 2,
            // health from GameEngine.health out of 100, and energy 1.
            sprite.copyTo(GameEngine.player);
            GameEngine.player.attrs[0]=4;
            GameEngine.player.flags=2;
            GameEngine.player.stats[0]=GameEngine.health;
            GameEngine.player.stats[1]=100;
            GameEngine.player.energy=1;
            // The heading turns four steps and is then rounded down to a multiple of 4, so 3
            // becomes 7 and then 4.
            GameEngine.player.attrs[1]=(byte)((GameEngine.player.attrs[1]+4)&0xf);
            GameEngine.player.attrs[1]=(byte)(GameEngine.player.attrs[1]&~0x3);
            // At strength 25 or more the player is launched: flag 0x400 and actionActive off send
            // stepEntity into the slide, and command 9 deals (strength - 20) / 5 damage, so
            // strength 100 costs 16.
            if(charmStrength>=25)
            {
                GameEngine.player.flags|=1<<10;
                GameEngine.actionActive=false;
                handleAction(GameEngine.player, 9 | ((charmStrength-20)/5)<<8, null);
                GameEngine.addEffect(GameEngine.player.getCenterX(), GameEngine.player.getCenterY(), 1);
            }
            else GameEngine.player.refreshVelocity();
            GameEngine.player.render();
            GameEngine.refillCharges();
            // The position saved from the parked actor before copyTo is written back.
            GameEngine.player.posX=respawnX;
            GameEngine.player.posY=respawnY;
            // The player's slot is swapped for a new one from group 1.
            GameEngine.freeSlot(GameEngine.player.attrs[10],GameEngine.player.attrs[9]);
            GameEngine.player.attrs[9]=GameEngine.allocSlot((byte)1,GameEngine.player);
            GameEngine.player.attrs[10]=1;
            GameEngine.canLand=true;
            GameEngine.dirtyFlags|=0x4;
            GameEngine.dirtyFlags|=0x2;
            // Every dirty bit ends up set.
            GameEngine.dirtyFlags|=0xFFFFFFFF;
            // On difficulty 0, each of the first lives entries of queue switches to state 3 with
            // the player as its target.
            if(GameEngine.difficulty==0)
                for(int z=0;z<GameEngine.lives;z++)
                    GameEngine.queue[z].changeState((byte)3,GameEngine.player);
        }
        break;
        case 4:
            setTarget(sprite,responder);
            return;
        case 6:
            GameEngine.dirtyFlags|=0xe;
            // The dirty bits are set even when damage is blocked by isFlagSet.
            if(GameEngine.isFlagSet(1)) break;
            sprite.takeDamage(command>>8&0xff);
            break;
        case 7:
            // The sprite sends message 2 to itself before respawning, and the player receives the
            // death message only while input is not blocked.
            sprite.interact(2,sprite);
            if(GameEngine.blockInput)
            {
                GameEngine.restartLevel2();
            }
            respawnEntity(sprite);
            if(!GameEngine.blockInput) GameEngine.player.interact(7,null);
            break;
        case 10: {
            // Below gear 3, the first call sets flag 4 and restarts holdTimer. A later call, once
            // holdTimer has reached 1500, sends 2 to the sprite and 10 to the player, and flag
            // 0x2000 is set either way.
            if(sprite.attrs[19]<3) {
                if((sprite.flags&0x4)!=0x4)
                {
                    sprite.flags|=4;
                    GameEngine.holdTimer=0;
                }
                else if(GameEngine.holdTimer>=1500)
                {
                    sprite.interact(2,responder);
                    GameEngine.player.interact(10,responder);
                }
            }
            sprite.flags|=0x2000;
            break;
        }
        default: break;
        case 9: if(GameEngine.aiOnly) break; sprite.takeDamage(command>>8&0xff); break;
        }
    }

    public static void fireProjectile(Sprite sprite)
    {

        // Only a sprite on screen fires.
        if(!GameEngine.isSpriteVisible(sprite))
            return;

        // Bits 0x18 are the ones setTarget tests before re-rendering.
        sprite.flags |= 0x18;

        // weapon 0 falls back to weapon 1.
        if(sprite.attrs[3] == 0)
        {
            sprite.attrs[3] = 1;
        }

        if(GameEngine.isTransition)
        {
            GameEngine.queueSound(15);
        }

        // compute entity center in world coordinates.
        int x = sprite.posX - sprite.stats[2] + (sprite.dims[0] / 2);
        int y = sprite.posY - sprite.stats[3] + (sprite.dims[1] / 2);

        // offset toward the edge facing the current direction.
        x += -(Sprite.altDirVectors[sprite.attrs[1] * 2] > 0 ? 1 : Sprite.altDirVectors[sprite.attrs[1] * 2] == 0 ? 0 : -1) * (sprite.dims[0] / 2);
        y += -(Sprite.altDirVectors[sprite.attrs[1] * 2 + 1] > 0 ? 1 : Sprite.altDirVectors[sprite.attrs[1] * 2 + 1] == 0 ? 0 : -1) * (sprite.dims[1] / 2);

        // aim point: the target's center, or a point ahead in the facing direction.
        int vectorX = 0;
        int vectorY = 0;

        // Without a target, the aim point lies 64 vector steps ahead, in the same direction the
        // muzzle offset used.
        if(sprite.target == null)
        {
            vectorX = x - Sprite.altDirVectors[sprite.attrs[1] * 2] * 64;
            vectorY = y - Sprite.altDirVectors[sprite.attrs[1] * 2 + 1] * 64;
        }
        else
        {
            vectorX = sprite.target.getCenterX();
            vectorY = sprite.target.getCenterY();
        }

        int x2 = 0;
        int y2 = 0;

        vectorX = vectorX - x;
        vectorY = vectorY - y;

        // projectile speed: player and other sprites use separate tables.
        short speed;

        if(sprite == GameEngine.player)
        {
            // The player's projectile speed comes from sprites3 by weapon; other sprites use
            // tileC.
            speed = GameEngine.sprites3[sprite.attrs[3]];
        }
        else
        {
            speed = GameEngine.tileC[sprite.attrs[3]];
        }

        int v2 = 0;

        // launch along the normalized aim vector.
        if((v2 = GameEngine.isqrt(vectorX * vectorX + vectorY * vectorY)) > 0)
        {
            // The aim vector is scaled to the speed. Example: (3000, 4000) has length 5000, so a
            // speed of 200 gives (120, 160). A zero-length aim fires nothing.
            x2 = vectorX * speed / v2;
            y2 = vectorY * speed / v2;

            GameEngine.addProjectile(x, y, x2, y2, sprite);

            // weapon 3 also fires a half-speed projectile.
            if(sprite.attrs[3] == 3)
            {
                GameEngine.addProjectile(x, y, x2 / 2, y2 / 2, sprite);
            }
        }
    }

    // fires the current weapon at the target, or toward the view edge when there is none
    private static void setTarget(Sprite sprite, Sprite target)
    {
        // The target is stored even when firing is then refused.
        sprite.target = target;
        byte weaponType = sprite.attrs[3];
        // Mode 3 fires weapon 3 whatever attrs[3] holds.
        if (sprite.attrs[0] == 3)
            weaponType = 3;
        if (GameEngine.gameOver3)
        {
            return;
        }
        else
        {
            // Targets with attrs[13] of 3 or flag 0x1000 are never fired at. Targets on a cell
            // under defaultAlpha 0 are skipped unless the mode is 1, or the mode is 2 and the
            // target is below full health.
            if (target != null && (target.attrs[13] == 3 || (target.flags & 0x1000) != 0) || target != null && target.lastCell >= 0 && GameEngine.defaultAlpha == 0 && GameEngine.gameMode != 1 && (GameEngine.gameMode != 2 || target.stats[0] < target.stats[1]))
                return;

            // Cooldown: stateTime must exceed the weapon's sprites1 entry, and it is zeroed once
            // it does, before ammo is checked, so an empty weapon still restarts the wait.
            if (sprite.stateTime > GameEngine.sprites1[weaponType])
            {
                // The player's animation restarts from frame 0, except for weapon 3 while its tick
                // is 0 or 1.
                if (weaponType != 3 || GameEngine.player.mover.tick > 1)
                {
                    GameEngine.player.mover.frame = 0;
                    GameEngine.player.mover.tick = 0;
                }

                if (GameEngine.player.attrs[3] == 1)
                    GameEngine.queueSound(15);

                int weaponData = GameEngine.levelFlags[GameEngine.difficulty][weaponType];

                sprite.stateTime = 0;

                if (weaponData <= 0)
                {
                    return;
                }
                else
                {
                    --weaponData;

                    if (weaponType == 1)
                    {
                        // Weapon 1 keeps its count in the low 16 bits and gets bit 16 set from its
                        // first shot on. Example: 5 becomes 4 | 0x10000.
                        int label = weaponData & 0xffff;
                        weaponData = label | 0x10000;
                    }

                    if (weaponData < 0)
                        return;

                    GameEngine.levelFlags[GameEngine.difficulty][weaponType] = weaponData;
                    GameEngine.dirtyFlags |= 4;

                    // A zero count with upper bits set stops further firing through gameOver3.
                    // Because weapon 1 carries bit 16 after every shot, its last round triggers
                    // this.
                    if ((weaponData & 0xffff) == 0 && (weaponData & ~0xffff) != 0)
                        GameEngine.gameOver3 = true;

                    if ((sprite.flags & 0x18) != 24)
                    {
                        sprite.flags |= 0x18;
                        sprite.render();
                    }

                    GameEngine.handleSpriteEvent(GameEngine.player, 4);
                    GameEngine.flagSix = true;
                    GameEngine.handleKeyPress(2);
                    // Nearby units are pushed with 22528 either way; only under aiOnly is the
                    // shooter passed as the last argument.
                    if (GameEngine.aiOnly)
                        GameEngine.pushNearbyUnits(sprite.posX, sprite.posY, 0, 22528, sprite);
                    else
                        GameEngine.pushNearbyUnits(sprite.posX, sprite.posY, 0, 22528, null);
                    if (target != null)
                    {
                        int dist = sprite.distanceSquaredTo(target);
                        // With a target, weapon 4 spends ammo and plays the shot here but deals no
                        // damage and adds no effect.
                        if (weaponType != 4)
                        {
                            // missed shot
                            if (dist > 1237 && GameEngine.randomRange(0, 100) < GameEngine.dataB[weaponType])
                            {
                                if (weaponType > 1)
                                {
                                    GameEngine.addEffect(target.getCenterX() + (GameEngine.randomRange(-32, 33) << 8), target.getCenterY() + (GameEngine.randomRange(-32, 33) << 8), 0);
                                }
                                return;
                            }

                            int dx = sprite.posX - target.posX;
                            int dy = sprite.posY - target.posY;
                            int reward = GameEngine.tileSet[weaponType];

                            // A focus unit in game mode 2 takes only 1 damage.
                            if (GameEngine.gameMode == 2 && GameEngine.focusUnit == target)
                            {
                                reward = 1;
                            }

                            // A mode-8 target gets a hit effect 8 units from its centre, on the
                            // side away from the shooter when the X gap is the larger one. Hits at
                            // a squared distance under 1237 add 15 damage.
                            if (target.attrs[0] == 8)
                            {
                                int vx = 0;
                                int vy = 0;
                                if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy))
                                {
                                    vx = -(dx >= 0 ? 1 : -1) * 2048;
                                }
                                else
                                {
                                    vy = -(dx >= 0 ? 1 : -1) * 2048;
                                }
                                GameEngine.addEffect(target.getCenterX() + vx, target.getCenterY() + vy, 1);
                                if (dist < 1237)
                                {
                                    reward += 15;
                                }
                            }
                            else if (target.attrs[0] == 6 || target.attrs[0] == 5)
                            {
                                int vx = 0;
                                int vy = 0;
                                if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy))
                                {
                                    vx = -(dx >= 0 ? 1 : -1) * 2048;
                                }
                                else
                                {
                                    vy = -(dx >= 0 ? 1 : -1) * 2048;
                                }
                                GameEngine.addEffect(target.getCenterX() + vx, target.getCenterY() + vy, 0);
                            }

                            // Weapons above 1 add a second effect 10 to 24 units out from the
                            // target, on the shooter's side.
                            if (weaponType > 1)
                            {
                                GameEngine.addEffect(target.getCenterX() + (dx >= 0 ? 1 : -1) * (GameEngine.randomRange(10, 24) << 8), target.getCenterY() + (dy >= 0 ? 1 : -1) * (GameEngine.randomRange(10, 24) << 8), 0);
                            }
                            // The damage goes out as message 6 with the reward in the second byte.
                            target.interact(6 | (reward & 0xff) << 8, sprite);
                            return;
                        }
                    }
                    else if (weaponType >= 1)
                    {
                        int aimX = -1;
                        int aimY = -1;
                        switch (sprite.getFacing())
                        {
                            case 0:
                                // Without a target, aim at the view edge in the sprite's quadrant,
                                // 10 units inside a 240 x 254 unit view.
                                aimX = GameEngine.cursorSlot + 61440 - 2560;
                                aimY = sprite.posY;
                                break;
                            case 1:
                                aimX = sprite.posX;
                                aimY = GameEngine.tileCursorX + 2560;
                                break;
                            case 2:
                                aimX = GameEngine.cursorSlot + 2560;
                                aimY = sprite.posY;
                                break;
                            case 3:
                                aimX = sprite.posX;
                                aimY = GameEngine.tileCursorX + 65024 - 2560;
                                break;
                            default:
                                break;
                        }
                        // No effect is added when the shooter is within 32 units horizontally and
                        // 40 vertically of the aim point, and weapon 4 never adds one.
                        if ((sprite.posX - aimX > 0 ? sprite.posX - aimX : -(sprite.posX - aimX)) <= 8192
                                && (sprite.posY - aimY > 0 ? sprite.posY - aimY : -(sprite.posY - aimY)) <= 10240)
                        {
                            return;
                        }
                        if (weaponType == 4)
                        {
                            return;
                        }
                        GameEngine.addEffect(aimX, aimY, 0);
                    }
                }
            }
        }
    }

    // message handler for the player sprite
    public static void handleAction(Sprite sprite,int command,Sprite responder)
    {
        // no handling while attrs[6] is 5.
        if(sprite.attrs[6]==5) return;

        switch(command&0xff)
        {
            case 1: {
                int distSq=sprite.distanceSquaredTo(responder);
                // Beyond a squared distance of 16875, or on a negative result, the approach is
                // dropped and the player's hold flags are cleared.
                if(distSq<0 || distSq>16875) {
                    GameEngine.actionActive=true;
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.render();break;
                }
                GameEngine.actionActive=false;
                sprite.target=responder;
                // Reach is five quarters of the responder's half width in units. Example: dims[2]
                // of 10240 gives 25, so the player keeps approaching while the squared distance
                // exceeds 625.
                int r=(responder.dims[2]/2>>8)*5/4;
                if(distSq>r*r) {
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.render();
                    break;
                }
                else if(responder.energy>1366) {
                    // A responder with energy above 1366 cannot be held: the player lets go, all
                    // targets clear and the responder enters mode 13.
                    GameEngine.actionActive=true;
                    sprite.target=null;
                    GameEngine.attackTarget=null;
                    GameEngine.holdTimer=0;
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.render();
                    responder.attrs[6]=13;
                    break;
                }
                else if((sprite.flags&0x200)==0) {
                    // First contact tells the responder once through message 3. The player then
                    // stops and sets 0x200, which freezes stepEntity, and holdTimer restarts.
                    if((responder.flags&0x100000)==0) responder.interact(3,sprite);
                    if(responder.attrs[0]!=5) sprite.flags|=8;
                    sprite.energy=0;sprite.refreshVelocity();
                    sprite.render();
                    sprite.flags|=0x200;GameEngine.holdTimer=0;
                    break;
                }
                else if(responder.attrs[0]==6) {
                    // A responder in mode 6 releases the player if it is the mode-2 focus and
                    // holdTimer reaches 1500, or if it has flag 0x20 and holdTimer passes 375,
                    // with key press 11. Otherwise it gets message 2 at 1500 and is taken over.
                    if(GameEngine.gameMode==2&&GameEngine.focusUnit==responder&&GameEngine.holdTimer>=1500) {
                        responder.interact(2,responder);
                        GameEngine.actionActive=true;
                        sprite.flags&=~0x200;sprite.flags=2;sprite.render();
                        break;
                    }
                    if((responder.flags&0x20)==0x20&&GameEngine.holdTimer>375) {
                        responder.interact(2,responder);
                        GameEngine.handleKeyPress(11);
                        GameEngine.actionActive=true;sprite.flags=2;sprite.render();break;
                    }
                    if(GameEngine.holdTimer<1500) break;
                    responder.interact(2,responder);
                }
                else if(GameEngine.holdTimer<750) break;
                // Other responders are taken over once holdTimer reaches 750. Takeover gives a
                // first-time key press 0, marker 0x100000, and a one-time bonus from attrs[8],
                // where 6 draws 5 to 30 and other values 1 to 5; then enterState runs.
                if((responder.flags&0x100000)!=0x100000) {
                    GameEngine.handleKeyPress(0);
                }
                responder.flags|=0x100000;
                if(responder.attrs[8]>=0) {
                    if(responder.attrs[8]==6)
                        GameEngine.applyStep(6,GameEngine.randomRange(5,30));
                    else GameEngine.applyStep(responder.attrs[8],GameEngine.randomRange(1,5));
                    responder.attrs[8]=-1;
                }
                enterState(responder);
                GameEngine.handleSpriteEvent(responder,1);
                // responder.attrs[16] selects a three-entry frameData record. Its third entry
                // picks the message string and, minus 196, the gear table row.
                GameEngine.showMessage(GameEngine.getString(GameEngine.frameData[responder.attrs[16]*3+2]),1,true);
                // A nameLabelY under 18 is reset to 298, together with dirty bits 0x431.
                if(GameEngine.nameLabelY<18) {GameEngine.nameLabelY=298;GameEngine.dirtyFlags|=0x431;}
                // Gear table row comes from the responder's index entry, offset by 196.
                Sprite.level=GameEngine.frameData[responder.attrs[16]*3+2]-196;
                Sprite.lastDirection=-1;
                GameEngine.dirtyFlags|=4;
                GameEngine.dirtyFlags|=2;
                GameEngine.dirtyFlags|=0xFFFFFFFF;
                break;
            }
            case 4: {
                setTarget(sprite,responder);
                // switch to the next weapon that still has ammo
                if(GameEngine.levelFlags[GameEngine.difficulty][sprite.attrs[3]]<=0
                   && sprite.attrs[3]!=0 && sprite.attrs[3]!=1) {
                    // Cycles modulo 5 to the next weapon with ammo. Example: weapon 3 empty, 4
                    // empty and 0 loaded switches to 0. A full circle shows message 95 and falls
                    // back to weapon 1, and weapons 0 and 1 never start the search.
                    byte firstType=sprite.attrs[3];
                    do {
                        sprite.attrs[3]++;sprite.attrs[3]%=5;
                    } while(GameEngine.levelFlags[GameEngine.difficulty][sprite.attrs[3]]<=0
                            && sprite.attrs[3]!=firstType);
                    if(sprite.attrs[3]==firstType) {
                        GameEngine.showMessage(GameEngine.getString(95),1,true);
                        sprite.attrs[3]=1;
                    }
                    else {GameEngine.dirtyFlags|=0x4;}
                }
                break;
            }
            case 6:
                // While actionActive is off and an attack target exists, each hit costs 6 more. At
                // zero health the death message follows; otherwise alertTarget gets the whole
                // command.
                if(GameEngine.isFlagSet(1)) break;
                sprite.stats[0]-=command>>8&0xff;
                if(!GameEngine.actionActive && GameEngine.attackTarget!=null)
                    sprite.stats[0]-=6;
                GameEngine.dirtyFlags|=2;
                GameEngine.dirtyFlags|=0x100;
                if(sprite.stats[0]<=0) {sprite.stats[0]=0;sprite.interact(7,responder);break;}
                sprite.alertTarget(responder,command);
                break;
            case 7: {
                // Death is handled once; gameOver2 blocks repeats.
                if(GameEngine.gameOver2) break;
                // Death zeroes energy and health, sets flags to 2 and records the killer as
                // enemyActor when one is given. It also stops sound, queues sound 6 and clears the
                // stage and combo counters.
                sprite.energy=0;
                sprite.flags=2;
                sprite.stats[0]=0;
                GameEngine.health=0;
                sprite.refreshVelocity();
                sprite.render();
                if(GameEngine.aiOnly==false)
                    GameEngine.drawLayerAt(GameEngine.sprites[21],0,0,sprite.posX,sprite.posY+2,0);
                if(responder!=null) GameEngine.enemyActor=responder;
                GameEngine.gameOver2=true;
                GameEngine.stopSound();
                GameEngine.queueSound(6);
                GameEngine.stage=0;
                GameEngine.comboCount=0;
                GameEngine.actionCounter=0;
                if(GameEngine.currentLevel3>=0) GameEngine.restartLevel2();
                break;
            }
            case 9: {
                if(GameEngine.aiOnly) break;
                if(GameEngine.isFlagSet(1)) break;
                // The unsigned shift gives the same value as the signed one after masking. Dirty
                // bit 0x100 is raised only for nonzero damage.
                sprite.stats[0]-=command>>>8&0xff;
                GameEngine.dirtyFlags|=2;
                if((command>>>8&0xff)>0) GameEngine.dirtyFlags|=0x100;
                if(sprite.stats[0]<=0) {sprite.stats[0]=0;sprite.interact(7,null);break;}
                break;
            }
            case 10: {
                // Stops the player and marks it launched with 0x400 so stepEntity runs the slide.
                // It also sets bossFlag, resets to weapon 1 and empties weapons 1 to 4 for the
                // current difficulty.
                sprite.energy=0;
                sprite.flags=2;
                sprite.flags|=0x400;
                sprite.refreshVelocity();
                sprite.render();
                GameEngine.bossFlag=true;
                GameEngine.stopSound();
                GameEngine.stage=0;
                GameEngine.comboCount=0;
                GameEngine.actionCounter=0;
                GameEngine.player.attrs[3]=1;
                for(int j=1;j<5;j++) GameEngine.levelFlags[GameEngine.difficulty][j]=0;
                if(GameEngine.currentLevel3>=0) GameEngine.restartLevel2();
                break;
            }
            case 11: {
                // steerToward runs first. A responder whose summed speed exceeds 2560 hits a
                // player that is not yet launched with 2569, which is command 9 with 10 damage,
                // and adds an effect 8 units out on the side away from the responder.
                sprite.steerToward(responder,false);
                if((sprite.flags&0x400)==0
                   && (responder.velX>0?responder.velX:-responder.velX)+(responder.velY>0?responder.velY:-responder.velY)>2560) {
                    handleAction(sprite,2569,responder);
                    int kickX=(sprite.posX-responder.posX>=0?1:-1)*2048;
                    int kickY=sprite.posY-responder.posY>=0?1:-1;
                    GameEngine.addEffect(sprite.getCenterX()+kickX,sprite.getCenterY()+kickY*2048,1);
                }
                sprite.energy=0;
                // Flags reduce to 2 plus any 0x100 already set, then 0x400 is added, so stepEntity
                // either integrates or slides; target fields clear and actionActive goes off.
                sprite.flags=2|sprite.flags&0x100;
                sprite.flags|=0x400;
                GameEngine.attackTarget=null;
                GameEngine.targetSprite=null;
                GameEngine.actionActive=false;
                sprite.render();
                break;
            }
            default: break;
        }
    }

    // places sprite on one of the four sides of the anchor sprite, trying each side in turn
    public static boolean tryMove(Sprite sprite, Sprite anchor, boolean force)
    {
        // Only sprites in states 8 or 4 can be placed, and an anchor is required. aimIndex is
        // reset to -1 on every exit.
        if (anchor != null && (sprite.attrs[0] == 8 || sprite.attrs[0] == 4))
        {
            // angle is the anchor heading times 16, the scale handed to sine and cosine below.
            int angle = anchor.attrs[1] * 16;
            int side = 0;
            int tries = 0;
            // With aimIndex set, the first side tried depends on aimIndex and the anchor heading
            // rounded down to a multiple of 4. Example: aimIndex 4 with heading 9 gives quadrant 8
            // and starts at side 1.
            if (GameEngine.aimIndex != -1)
            {
                switch (GameEngine.aimIndex)
                {
                    case 0:
                        switch (anchor.attrs[1] >> 2 << 2)
                        {
                            case 0: side = 2; break;
                            case 4: side = 1; break;
                            case 8: side = 3; break;
                            case 12: side = 0; break;
                            default: break;
                        }
                        break;
                    case 4:
                        switch (anchor.attrs[1] >> 2 << 2)
                        {
                            case 0: side = 0; break;
                            case 4: side = 2; break;
                            case 8: side = 1; break;
                            case 12: side = 3; break;
                            default: break;
                        }
                        break;
                    case 8:
                        switch (anchor.attrs[1] >> 2 << 2)
                        {
                            case 0: side = 3; break;
                            case 4: side = 0; break;
                            case 8: side = 2; break;
                            case 12: side = 1; break;
                            default: break;
                        }
                        break;
                    case 12:
                        switch (anchor.attrs[1] >> 2 << 2)
                        {
                            case 0: side = 1; break;
                            case 4: side = 3; break;
                            case 8: side = 0; break;
                            case 12: side = 2; break;
                            default: break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Up to four sides are tried, wrapping from 3 back to 0. Side 0 is skipped unless
            // force is set or aimIndex was given, and a skip still uses up a try.
            while (tries < 4)
            {
                attempt:
                {
                    int offX;
                    int offY;
                    if ((side %= 4) == 0)
                    {
                        // side 0 is only used when forced or requested
                        if (!force && GameEngine.aimIndex == -1)
                        {
                            break attempt;
                        }
                        // Each side offsets the sprite from the anchor by the anchor's dims[2] and
                        // dims[3] rotated by angle, plus a gap of 13 by 10 units (3328 and 2560).
                        // It also sets the sprite's heading relative to the anchor: +4 for side 0,
                        // +12 for side 1, unchanged for side 2 and +8 for side 3.
                        int baseX = anchor.dims[2] * GameEngine.sine(angle) / 12 - anchor.dims[3] * GameEngine.cosine(angle) / 2 >> 8;
                        int baseY = -anchor.dims[3] * GameEngine.sine(angle) / 2 - anchor.dims[2] * GameEngine.cosine(angle) / 12 >> 8;
                        offX = baseX - (3328 * GameEngine.cosine(angle) >> 8);
                        offY = baseY - (2560 * GameEngine.sine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 4 & 0xf);
                    }
                    else if (side == 1)
                    {
                        int baseX = anchor.dims[2] * GameEngine.sine(angle) / 12 + anchor.dims[3] * GameEngine.cosine(angle) / 2 >> 8;
                        int baseY = anchor.dims[3] * GameEngine.sine(angle) / 2 - anchor.dims[2] * GameEngine.cosine(angle) / 12 >> 8;
                        offX = baseX + (3328 * GameEngine.cosine(angle) >> 8);
                        offY = baseY + (2560 * GameEngine.sine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 12 & 0xf);
                    }
                    else if (side == 2)
                    {
                        int baseX = anchor.dims[2] * GameEngine.sine(angle) / 2 - anchor.dims[3] * GameEngine.cosine(angle) / 12 >> 8;
                        int baseY = -anchor.dims[3] * GameEngine.sine(angle) / 12 - anchor.dims[2] * GameEngine.cosine(angle) / 2 >> 8;
                        offX = baseX + (3328 * GameEngine.sine(angle) >> 8);
                        offY = baseY - (2560 * GameEngine.cosine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 0 & 0xf);
                    }
                    else
                    {
                        int baseX = -anchor.dims[2] * GameEngine.sine(angle) / 2 - anchor.dims[3] * GameEngine.cosine(angle) / 12 >> 8;
                        int baseY = -anchor.dims[3] * GameEngine.sine(angle) / 12 + anchor.dims[2] * GameEngine.cosine(angle) / 2 >> 8;
                        offX = baseX - (3328 * GameEngine.sine(angle) >> 8);
                        offY = baseY + (2560 * GameEngine.cosine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 8 & 0xf);
                    }
                    sprite.posX = anchor.posX + offX;
                    sprite.posY = anchor.posY + offY;
                    sprite.prepareCollision();
                    // A side is accepted when collideWithMap reports false and either
                    // collideWithSprites reports false or a player with no health is waiting on a
                    // pending death.
                    if (!sprite.collideWithMap(false) && (GameEngine.player == sprite && sprite.stats[0] <= 0 && GameEngine.blockInput || !sprite.collideWithSprites(GameEngine.spriteLists[3], true, false)))
                    {
                        break;
                    }
                    // A blocked fourth try returns false. A blocked earlier try moves on to the
                    // next side, and the sprite stays at the blocked spot until that side is
                    // placed.
                    if (tries == 3)
                    {
                        GameEngine.aimIndex = -1;
                        return false;
                    }
                }
                tries++;
                side++;
            }
            // Reaching here means a side was accepted or the tries ran out through skips; in both
            // cases aimIndex is cleared and true is returned.
            GameEngine.aimIndex = -1;
            return true;
        }
        GameEngine.aimIndex = -1;
        return false;
    }
}
