import javax.microedition.lcdui.Graphics;

public final class EntityLogic {

    // =========================================================
    // Entity state management
    // =========================================================

    public static void enterState(Sprite sprite) {
        // Release the old player's node slot and mark it slot-less (-1) before control passes to
        // the new sprite.
        GameState.prevPlayer = GameState.player;
        GameState.releaseSlot(GameState.player.attrs[10], GameState.player.attrs[9]);
        GameState.player.attrs[9] = 0;
        GameState.player.attrs[10] = -1;
        GameState.player = sprite;
        GameState.focus = GameState.player;
        sprite.attrs[0] = 3;
        sprite.attrs[19] = 0;
        sprite.turnRate = 0;
        // -1 forces the current cell to be recomputed on the next move.
        sprite.lastCell = -1;
        sprite.attrs[6] = 0;
        sprite.updateFrame();
        GameState.roundActive = false;
        GameState.idle = true;
        GameState.refreshView();
    }

    // =========================================================
    // Collision and spatial helpers
    // =========================================================

    // -- tile reference queries --

    public static int getTileX(int level, int index)
        { return GameState.tileData[level][index * 5 + 0] << 8; }

    public static int getTileY(int level, int index)
        { return GameState.tileData[level][index * 5 + 1] << 8; }

    public static byte getPackedByte(int level, int index, int byteSelect)
    {
        // -1 is returned both for input out of range and for a stored byte of 0xff.
        if (level < 0 || level >= GameState.tileData.length)
        {
            return -1;
        }
        if (byteSelect < 2)
        {
            if ((index = index * 5 + 2) < 0 || index >= GameState.tileData[level].length)
            {
                return -1;
            }
            // Records are five entries long. Entries 2 and 3 each pack two bytes. Example: 0x1234
            // gives 0x34 for select 0 and 0x12 for select 1.
            return (byte) (GameState.tileData[level][index] >>> (byteSelect * 8) & 0xff);
        }
        else
        {
            if ((index = index * 5 + 3) < 0 || index >= GameState.tileData[level].length)
            {
                return -1;
            }
            return (byte) (GameState.tileData[level][index] >>> ((byteSelect - 2) * 8) & 0xff);
        }
    }

    // -- region boundary queries --

    public static int getRegionX(int level, int index)
        { return GameState.spriteData[level][index * 7 + 0] << 8; }

    public static int getRegionY(int level, int index)
        { return GameState.spriteData[level][index * 7 + 1] << 8; }

    public static short getRegionBound(int level, int index, int bound)
    {
        short shift = 0;
        if (bound == 0)
        {
            // Entries 5 and 6 each pack two signed 16-bit bounds, high half first. Any other bound
            // value returns 0.
            shift = (short) (GameState.spriteData[level][index * 7 + 5] >>> 16);
        }
        else if (bound == 1)
        {
            shift = (short) (GameState.spriteData[level][index * 7 + 5] & 0xffff);
        }
        else if (bound == 2)
        {
            shift = (short) (GameState.spriteData[level][index * 7 + 6] >>> 16);
        }
        else if (bound == 3)
        {
            shift = (short) (GameState.spriteData[level][index * 7 + 6] & 0xffff);
        }
        return shift;
    }

    public static int getRegionEdgeX(int level, int index, int edge, int size)
    {
        int position = getRegionX(level, index);
        if (edge == 0)
        {
            // Edge offsets are bytes biased by 128 in 12-unit steps. Example: byte 130 gives 24
            // units, 6144 in fixed point. X uses the top and second-lowest bytes of entries 3 and
            // 4; Y uses the other two.
            position += (((GameState.spriteData[level][index * 7 + 3] >>> 24) - 128) * 12) << 8;
            position += (size >> 1) << 8;
        }
        else if (edge == 1)
        {
            position += (((GameState.spriteData[level][index * 7 + 4] >>> 24) - 128) * 12) << 8;
        }
        else if (edge == 2)
        {
            position += (((GameState.spriteData[level][index * 7 + 3] >>> 8 & 0xff) - 128) * 12) << 8;
            position -= (size >> 1) << 8;
        }
        else if (edge == 3)
        {
            position += (((GameState.spriteData[level][index * 7 + 4] >>> 8 & 0xff) - 128) * 12) << 8;
        }
        return position;
    }

    public static int getRegionEdgeY(int level, int index, int edge, int size)
    {
        int position = getRegionY(level, index);
        if (edge == 0)
        {
            position += (((GameState.spriteData[level][index * 7 + 3] >>> 16 & 0xff) - 128) * 12) << 8;
        }
        else if (edge == 1)
        {
            position += (((GameState.spriteData[level][index * 7 + 4] >>> 16 & 0xff) - 128) * 12) << 8;
            position -= (size >> 1) << 8;
        }
        else if (edge == 2)
        {
            position += (((GameState.spriteData[level][index * 7 + 3] & 0xff) - 128) * 12) << 8;
        }
        else if (edge == 3)
        {
            position += (((GameState.spriteData[level][index * 7 + 4] & 0xff) - 128) * 12) << 8;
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
        // The ready flag toggles every 64 calls.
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
        for (int i = 0; i < 8; i++)
        {
            Sprite.movers[i] = new AnimationPlayer();
            Sprite.movers[i].setData(GameState.animData[10]);
            Sprite.movers[i].setSequence(24);
        }
        // spawnCount is a bitmask; bit i set means slot i is in use.
        Sprite.spawnCount = 0;
    }

    /** Release all entity sprite slots and reset spawn bitmask. */
    public static void clearSprites()
    {
        // Slots stay null until initSprites runs again, so drawing or allocating before then
        // fails.
        for (int i = 0; i < 8; i++)
        {
            Sprite.movers[i] = null;
        }
        Sprite.spawnCount = 0;
        System.gc();
    }

    public static void drawSprites()
    {
        for (int i = 0; i < 8; i++)
        {
            if ((Sprite.spawnCount & 1 << i) != 0)
            {
                int x = Sprite.movers[i].posX;
                int y = Sprite.movers[i].posY;
                // Positions are stored as world fixed point. They are swapped to screen pixels
                // only for draw() and restored before update().
                Sprite.movers[i].posX = (x >> 8) + GameState.camX;
                Sprite.movers[i].posY = (y >> 8) + GameState.camY;
                Sprite.movers[i].draw();
                Sprite.movers[i].posX = x;
                Sprite.movers[i].posY = y;
                if (!GameState.freezeAnims)
                {
                    Sprite.movers[i].update();
                }
            }
        }
    }

    public static void positionSprite(int index, Sprite sprite)
    {
        // only reposition once the slot's animation has finished.
        if (Sprite.movers[index].isFinished())
        {
            Sprite.movers[index].posX = sprite.getCenterX() +
                    (sprite.dims[2] / 3 >> 8) * Controller.sine(sprite.angle >> 8);
            Sprite.movers[index].posY = sprite.getCenterY() +
                    (sprite.dims[2] / 3 >> 8) * Controller.cosine(sprite.angle >> 8);
        }
    }

    public static byte allocSprite(Sprite sprite)
    {
        // find a free slot.
        for (byte i = 0; i < 8; i++)
        {
            if ((Sprite.spawnCount & 1 << i) == 0)
            {
                Sprite.movers[i].posX = sprite.getCenterX() +
                        (sprite.dims[2] / 3 >> 8) * Controller.sine(sprite.angle >> 8);
                Sprite.movers[i].posY = sprite.getCenterY() +
                        (sprite.dims[2] / 3 >> 8) * Controller.cosine(sprite.angle >> 8);
                // Claims the lowest free of the eight slots. Returns -1 when all eight bits are
                // set.
                Sprite.spawnCount |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    public static void freeSprite(int index)
        { Sprite.spawnCount &= ~(1 << index); }

    // =========================================================
    // Movement and collision
    // =========================================================

    public static void computeCorners(Sprite sprite, int index, int[] x, int[] y, int[] w, int[] h)
    {
        for (int i = 0; i < index; i++)
        {
            // get hitbox bounds from the sprite's current frame in the animation player.
            sprite.mover.data.getFrameBox(GameState.boundsBox, sprite.attrs[1], i, 0, 0, 0);

            // transform to world coordinates (fixed-point).
            x[i] = sprite.posX + (GameState.boundsBox[0] << 8);
            y[i] = sprite.posY + (GameState.boundsBox[1] << 8);
            // Subtraction binds tighter than the shift, so this is the width converted to fixed
            // point. The shared boundsBox is overwritten each pass.
            w[i] = GameState.boundsBox[2] - GameState.boundsBox[0] << 8;
            h[i] = GameState.boundsBox[3] - GameState.boundsBox[1] << 8;
        }
    }

    public static void stepEntity(Sprite sprite)
    {
        // 0x200 holds the sprite completely still; nothing below runs.
        if ((sprite.flags & 0x200) == 512)
        {
            return;
        }

        if ((sprite.flags & 0x400) == 1024)
        {
            GameState.idle = false;
        }

        if (!GameState.idle)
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
                        sprite.applyVelocity();
                        sprite.prepareCollision();
                        sprite.moveWithCollision(true);
                        sprite.resolveOverlap(GameState.probes[3], true, true);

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
                        sprite.velX -= 28 * (((sprite.velX >> 8) * 125) / speed);
                        sprite.velY -= 28 * (((sprite.velY >> 8) * 125) / speed);

                        // snap to zero on overshoot
                        if (xDir * sprite.velX < 0) sprite.velX = 0;
                        if (yDir * sprite.velY < 0) sprite.velY = 0;
                        sprite.velX = 1;
                        sprite.velY = 1;
                        sprite.stateTime = 0;
                        return;
                    }

                    // After 1000 of stateTime the launch ends. The player's heading advances one
                    // of 16 steps, wrapping at 16. The launch flag clears only if the sprite still
                    // has health; otherwise message 7 is sent.
                    if (sprite.stateTime > 1000)
                    {
                        sprite.velX = 0;
                        sprite.velY = 0;
                        GameState.player.attrs[1]++;
                        GameState.player.attrs[1] &= 0xf;
                        if (sprite.stats[0] > 0)
                        {
                            sprite.flags &= ~0x400;
                        }
                        if (sprite.stats[0] <= 0)
                        {
                            sprite.stats[0] = 0;
                            sprite.interact(7, null);
                        }
                        GameState.idle = true;
                        sprite.updateFrame();
                    }
                    return;
                }
            }

            sprite.updateTargetPosition();
            sprite.steer(200);

            // Keep accelerating while more than 5 units from the target (squared distance 25).
            // Near the target, or with none, slow down.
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

        sprite.moveAndCollide();
    }

    public static short findTarget(Sprite sprite, int levelSelect, int densitySelect, int direction)
    {
        // direction deltas: right, up, left, down
        int[] dirDelta = {1, -8, -1, 8};
        // subX and subY are the reference record's position in whole units, matching the tileData
        // values they are compared with below.
        short subX = GameState.tileData[levelSelect][densitySelect * 5 + 0];
        short subY = GameState.tileData[levelSelect][densitySelect * 5 + 1];
        int cellIndex = Controller.tileIndexAt(sprite.posX, sprite.posY);
        int neighborIndex;
        neighborIndex = cellIndex + dirDelta[direction];
        // Drift is ±384 units per axis, taken from the sign of the direction vector. It moves the
        // search origin back against the travel direction before candidates are compared.
        int driftX = (Sprite.dirVectors[direction * 4 * 2] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2] == 0 ? 0 : -1) * 384;
        int driftY = (Sprite.dirVectors[direction * 4 * 2 + 1] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2 + 1] == 0 ? 0 : -1) * 384;
        int neighborLevel;

        // Cells form an 8-wide grid of 40 (5 rows). Horizontal steps must stay in the same row, so
        // stepping right from column 7 does not wrap to the next row. Vertical steps are limited
        // only by the 0..39 range.
        if ((direction & 1) == 1 || cellIndex / 8 == neighborIndex / 8)
        {
            if (neighborIndex >= 0 && neighborIndex < 40)
            {
                // The low 5 bits of a cell select its tileData level.
                neighborLevel = GameState.cellMap[neighborIndex] & 0x1f;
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

        if (GameState.tileData[neighborLevel] == null)
        {
            return -1;
        }

        int bestIndex = -1;
        int bestDistance = 75;
        for (int i = 0; i < GameState.tileData[neighborLevel].length; i += 5)
        {
            int jSubX = (GameState.tileData[neighborLevel][i + 0] - (subX - driftX));
            int jSubY = (GameState.tileData[neighborLevel][i + 1] - (subY - driftY));
            // A candidate must lie on the same side as the direction vector on each axis. A zero
            // vector component requires an exact match on that axis.
            if ((jSubX > 0 ? 1 : jSubX == 0 ? 0 : -1) == (Sprite.dirVectors[direction * 4 * 2] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2] == 0 ? 0 : -1) && (jSubY > 0 ? 1 : jSubY == 0 ? 0 : -1) == (Sprite.dirVectors[direction * 4 * 2 + 1] > 0 ? 1 : Sprite.dirVectors[direction * 4 * 2 + 1] == 0 ? 0 : -1))
            {
                // Manhattan distance in whole units. Only candidates closer than 75 are
                // considered.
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
            // Packed result: record number in the low byte and neighbor cell above it. Example:
            // cell 13, record 4 gives (13 << 8) | 4 = 3332. Record numbers above 255 are truncated
            // by the mask.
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
        int wx = sprite.getCenterX() >> 8;
        int wy = sprite.getCenterY() >> 8;
        int px = wx + GameState.camX;
        int py = wy + GameState.camY;
        Graphics g = GameState.graphics;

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
            // stats[1] must be non-zero once health is positive. Below half health the color ramps
            // red to yellow, above it yellow to green. Example: 25/100 gives (255,63,0) and 75/100
            // gives (192,255,0).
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

        // Marks close in over the first 13 ticks. Example: levelSelect 10 gives 250 at tick 0, 50
        // at tick 4 and 20 from tick 13.
        int cornerDist = drawTimer > 12
            ? levelSelect * 2
            : levelSelect * 2 * 25 / ((drawTimer + 1) * 2);

        // Each mark is four shrinking lines, forming a small triangle that points at the sprite
        // center.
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
        boolean checkTiles = GameScreen.checkCollision(sprite);
        // Swaths are tested in order and the loop stops at the first one with any contact.
        // swathIndex is left pointing at that swath, or at swathCount when nothing touched. found
        // is never reset between swaths.
        for (sprite.swathIndex = 0; sprite.swathIndex < Sprite.swathCount; ++sprite.swathIndex)
        {
            for (byte i = 0; i < 4; ++i)
                Sprite.offsets[i] = 0;

            int relX = Sprite.swathX[sprite.swathIndex] - Sprite.swathX[0];
            int relY = Sprite.swathY[sprite.swathIndex] - Sprite.swathY[0];

            for (byte j = 0; j < 4; ++j)
            {
                int quadX = Sprite.swathX[sprite.swathIndex] + j % 2 * Sprite.swathW[sprite.swathIndex];
                int quadY = Sprite.swathY[sprite.swathIndex] + j / 2 * Sprite.swathH[sprite.swathIndex];

                int cell = GameLoop.tileAt(quadX, quadY);

                // tmpBox is the quarter of the swath at corner j, in whole units, padded by one
                // unit on the right and bottom edges.
                Sprite.tmpBox[0] = (Sprite.swathX[sprite.swathIndex] + j % 2 * (Sprite.swathW[sprite.swathIndex] >> 1)) >> 8;
                Sprite.tmpBox[1] = (Sprite.swathY[sprite.swathIndex] + j / 2 * (Sprite.swathH[sprite.swathIndex] >> 1)) >> 8;
                Sprite.tmpBox[2] = Sprite.tmpBox[0] + (Sprite.swathW[sprite.swathIndex] >> 1 >> 8) + 1;
                Sprite.tmpBox[3] = Sprite.tmpBox[1] + (Sprite.swathH[sprite.swathIndex] >> 1 >> 8) + 1;

                // Box overlap counts only when checkCollision returned true. Tile value 2 blocks
                // regardless.
                boolean inside = checkTiles && Sprite.overlapsBoxes(Sprite.tmpBox, GameState.boundsBox);

                if (cell == 2 || inside)
                {
                    sprite.flags |= 0x200000;

                    // Wrap negative corner coordinates up by one 12-unit tile (3072 in 8.8 fixed
                    // point) so the modulo-12 tile offsets below stay non-negative for corners
                    // down to 12 units left of or above zero.
                    if (quadX < 0)
                        quadX += 3072;
                    if (quadY < 0)
                        quadY += 3072;

                    int penalty = 0;
                    int edgePenalty = 0;

                    if (inside)
                    {
                        if (j / 2 == 0)
                            penalty = GameState.boundsBox[3] - (quadY >> 8);
                        else
                            penalty = GameState.boundsBox[1] - (quadY >> 8);

                        if (j % 2 == 0)
                            edgePenalty = GameState.boundsBox[2] - (quadX >> 8);
                        else
                            edgePenalty = GameState.boundsBox[0] - (quadX >> 8);

                        // When the blocking box is wider and taller than one tile, only the
                        // smaller push-out axis is kept, so the sprite slides out along the
                        // shallower side instead of being pushed diagonally.
                        if (GameState.boundsBox[2] - GameState.boundsBox[0] > 12 && GameState.boundsBox[3] - GameState.boundsBox[1] > 12)
                        {
                            if ((penalty > 0 ? penalty : -penalty) > (edgePenalty > 0 ? edgePenalty : -edgePenalty))
                                penalty = 0;
                            else
                                edgePenalty = 0;
                        }
                    }
                    else
                    {
                        // Blocking-tile push-out uses 12-unit tiles. Top corners push down by the
                        // distance to the tile's bottom edge, and bottom corners push up by the
                        // distance past its top edge. Example: quadY at 30 units gives 12-6-1 = 5
                        // for a top corner and 0-6-1 = -7 for a bottom corner.
                        penalty = 12 * (1 - j / 2) - (quadY >> 8) % 12 - 1;
                        edgePenalty = 12 * (1 - j % 2) - (quadX >> 8) % 12 - 1;
                    }

                    // offsets[0..1] hold horizontal pushes indexed by corner row, and
                    // offsets[2..3] hold vertical pushes indexed by corner column. Without box
                    // checks, a second hit on the same slot cancels the push to 0. With box
                    // checks, the later corner overwrites it.
                    if (Sprite.offsets[2 + j % 2] != 0 && !checkTiles)
                        Sprite.offsets[2 + j % 2] = 0;
                    else
                        Sprite.offsets[2 + j % 2] = penalty;

                    if (Sprite.offsets[j / 2] != 0 && !checkTiles)
                        Sprite.offsets[j / 2] = 0;
                    else
                        Sprite.offsets[j / 2] = edgePenalty;

                    found = true;

                    // Spin is driven by this swath's offset from swath 0, and its sign follows the
                    // sign of energy. Swath 0 itself has relX = relY = 0 and never adds spin.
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

            sprite.pushX = (Sprite.offsets[0] > 0 ? Sprite.offsets[0] : -Sprite.offsets[0]) > (Sprite.offsets[1] > 0 ? Sprite.offsets[1] : -Sprite.offsets[1]) ? Sprite.offsets[0] : Sprite.offsets[1];
            sprite.pushY = (Sprite.offsets[2] > 0 ? Sprite.offsets[2] : -Sprite.offsets[2]) > (Sprite.offsets[3] > 0 ? Sprite.offsets[3] : -Sprite.offsets[3]) ? Sprite.offsets[2] : Sprite.offsets[3];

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
            // 0x200000 is the contact flag. It is set on any hit above and cleared only here, when
            // no swath touched anything.
            sprite.flags &= ~0x200000;
            return false;
        }
    }

    public static void applyPhysics(Sprite sprite)
    {
        // A maximum of 32000 refills health on every call.
        if (sprite.stats[1] == 32000)
            sprite.stats[0] = 32000;

        if (sprite.attrs[0] == 3 && Sprite.lastDirection >= 0)
        {
            // Direct drive in state 3: velocity is set along one of 16 directions, 16 angle units
            // apart, with magnitude 2*energy/100 of the sine scale.
            sprite.velX = sprite.energy * 2 * Controller.sine(128 - 16 * Sprite.lastDirection) / 100;
            sprite.velY = sprite.energy * 2 * Controller.cosine(128 - 16 * Sprite.lastDirection) / 100;

            // Clear the contact flag first so only this move's collision counts. A hit stops the
            // sprite, drops the gear and cancels the held direction.
            sprite.flags &= ~0x200000;

            sprite.moveAndCollide();

            if ((sprite.flags & 0x200000) != 0)
            {
                sprite.energy = 0;
                sprite.attrs[19] = 0;
                GameState.dirtyFlags |= 2;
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
                targetX = sprite.energy * Controller.sine(256 - 16 * sprite.attrs[1]) / 100;
                targetY = sprite.energy * Controller.cosine(256 - 16 * sprite.attrs[1]) / 100;
                int newX = targetX, newY = targetY;
                // 0x400000 is the skid flag. While it is set, the heading target is cut to a
                // quarter, the turn-rate decay is halved and maxImpulse drops to two thirds.
                if ((sprite.flags & 0x400000) != 0)
                {
                    newX >>= 2;
                    newY >>= 2;
                }

                // Accelerate toward the heading target by about 12% (125/1024) per call. This
                // happens only when the current component is zero, opposite in sign, or no larger
                // in magnitude than the target. The product test runs first, so a zero velX never
                // reaches the division.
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

            // Turn applied this call is 1.25 times turnRate. It is capped at ±16 while paused.
            int frameTime = sprite.turnRate * 125 / 100;

            if (Sprite.paused && (frameTime > 0 ? frameTime : -frameTime) > 16)
            {
                frameTime = 16 * (frameTime >= 0 ? 1 : -1);
            }

            if (!Sprite.boostAllowed && frameTime < 1024 && sprite.attrs[0] == 3 && sprite.attrs[19] > 0 && !GameState.noBoost)
            {
                byte chosen;

                // Step the gear in attrs[19] down until energy reaches that gear's speedTable
                // entry, or until gear 0. adjustThrottle runs only if the gear actually changed.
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

                // Both velocity components under 2 units (512) stop the sprite outright. Gear and
                // energy are cleared and the method returns early, so turning, energy decay and
                // the facing update below are skipped. For state 3 this happens only when neither
                // boost nor alarm is active.
                if ((sprite.velX > 0 ? sprite.velX : -sprite.velX) < 512 && (sprite.velY > 0 ? sprite.velY : -sprite.velY) < 512 && (sprite.attrs[0] != 3 || !Sprite.boostAllowed && !Sprite.alarmed))
                {
                    sprite.attrs[19] = 0;
                    sprite.setEnergy(0);
                    GameState.dirtyFlags |= 2;
                    return;
                }

                if (sprite.turnRate != 0)
                {
                    byte heading = sprite.attrs[1];

                    sprite.angle += frameTime;

                    if (sprite.attrs[0] == 3)
                    {
                        // Turning bleeds speed in state 3. Energy is scaled by the sine of the
                        // turn step but never drops below half of gear 2's speed plus one. Energy
                        // already at or below that floor is untouched.
                        int retaining = sprite.energy * Controller.sine(frameTime >> 8) >> 8;

                        int minSpeed = Sprite.speedTable[Sprite.level][2] / 2;

                        if (sprite.energy > minSpeed)
                        {
                            sprite.energy = retaining > minSpeed + 1 ? retaining : minSpeed + 1;
                            GameState.dirtyFlags |= 2;
                        }
                    }

                    // angle stays in 0..65535 as 8.8 fixed point with 256 whole units per turn, so
                    // angle >> 8 indexes the sine table directly.
                    if (sprite.angle < 0)
                        sprite.angle += 65536;
                    else if (sprite.angle >= 65536)
                        sprite.angle -= 65536;

                    sprite.attrs[1] = (byte)(((256 - (sprite.angle >> 8)) + 256 - 8) / 16 & 0xf);

                    if (sprite.attrs[1] != heading)
                        sprite.updateFrame();

                    // Turn rate decays by a sixteenth of the applied turn (an eighth when not
                    // skidding) and is zeroed once within ±32.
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
                    int maxImpulse = Sprite.accelTable[Sprite.level][2] * 4;

                    if ((sprite.flags & 0x400000) != 0)
                        maxImpulse = maxImpulse * 2 / 3;

                    // Each impulse component is proportional to that axis's share of the total
                    // error. Example: dX=3000, dY=1000, maxImpulse=400 gives impulseX =
                    // 3000*400*125/(100*4000) = 375. The divisor is never zero because dX or dY is
                    // non-zero here.
                    int impulseX = dX * maxImpulse * 125 / (100 * (absY + absX));
                    int impulseY = dY * maxImpulse * 125 / (100 * (absY + absX));

                    // Components within 4 units (1024) of the target snap onto it. Larger errors
                    // close by twice the impulse.
                    if (absX < 1024)
                        sprite.velX = targetX;
                    else
                        sprite.velX -= 2 * impulseX;

                    if (absY < 1024)
                        sprite.velY = targetY;
                    else
                        sprite.velY -= 2 * impulseY;

                    // Skidding starts only while reversing (negative energy) with a large impulse,
                    // where one and a half times the impulse sum exceeds maxImpulse. Otherwise the
                    // skid flag is cleared.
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

            if (sprite.energy != 0)
            {
                if (sprite.attrs[0] != 3)
                {
                    // Non-state-3 sprites lose energy*250/1600 (about 15.6%) per call. Example:
                    // 1000 drops to 844. Once the loss rounds to 0 (|energy| below 7) energy snaps
                    // to 0.
                    int offset = sprite.energy * 125 * 2 / 1600;

                    if (offset == 0)
                        sprite.energy = 0;
                    else
                        sprite.energy -= offset;
                }
                else if ((sprite.energy > 0 ? sprite.energy : -sprite.energy) < Sprite.speedTable[Sprite.level][2] / 2 && !Sprite.boostAllowed && !Sprite.muted && !Sprite.alarmed)
                {
                    // State 3 coasting below half of gear 2's speed sheds (energy+1)*125/200,
                    // about 62%, per call. Example: 100 drops to 37.
                    sprite.energy -= (sprite.energy + 1) * 125 / 200;
                    GameState.dirtyFlags |= 2;
                }
            }

            // Re-derive the 16-way facing from angle, with +7 rounding to the nearest sixteenth.
            // Example: angle 0 gives 263 >> 4 = 16, masked to 0. Redraw only on change.
            int angle = 256 - (sprite.angle >> 8) + 7;
            int skyDirection = (angle >> 4) & 0xf;
            if (sprite.attrs[1] != skyDirection)
            {
                sprite.attrs[1] = (byte) skyDirection;
                sprite.updateFrame();
            }
        }
    }

    public static void resetEntity(Sprite sprite)
    {
        GameState.dirtyFlags |= 0x400;
        GameScreen.moveToList(2, sprite, 0);
        if (!GameState.quiet)
            sprite.interact(12, null);
        GameScene.notifyEvent(sprite, 7);
        GameState.releaseSlot(sprite.attrs[10], sprite.attrs[9]);
        // Release the old node slot before registering under kind 0.
        sprite.attrs[9] = GameScreen.registerNode((byte)0, sprite);
        sprite.attrs[10] = 0;
        sprite.attrs[0] = 9;
        sprite.stateTime = 0;
        sprite.deathTimer = 3000;
        sprite.flags &= ~0x20;
        sprite.stats[0] = 0;
        sprite.velX = 0;
        sprite.velY = 0;
        sprite.energy = 0;
        // Snap the heading to a multiple of 4 (a quarter turn). Example: 7 becomes 4.
        sprite.attrs[1] = (byte)(sprite.attrs[1] & 0xfc);
        sprite.updateFrame();
    }

    // =========================================================
    // Message handling
    // =========================================================

    // switch the sprite to state 7 with the effect animation and spawn a burst
    private static void respawnEntity(Sprite sprite)
    {
        sprite.setState((byte)7);
        // Clearing bit 11 (0x800) drops any partner marking.
        sprite.flags &= ~(1 << 11);
        sprite.attrs[15] = 0;
        sprite.setAnimation(GameState.animData[10]);
        sprite.updateFrame();
        if (!GameState.quiet && GameState.checkActive(sprite))
            GameState.resetTarget();
        if (!GameState.quiet)
            GameScreen.drawWrappedLayer(GameState.animData[10], 25, 0, sprite.posX, sprite.posY, 0);
        sprite.energy = 0;
        sprite.age = 0;
        GameScene.spawnBurst(sprite.posX, sprite.posY, 25, 30000, sprite);
    }

    public static void handleMessage(Sprite sprite, int entity, Sprite param)
    {
        // The low byte is the message type. Bits 8-15 carry the amount, such as damage.
        switch (entity & 0xff)
        {
            case 2:
                if (sprite.attrs[0] != 5)
                {
                    if (GameState.deathPending)
                    {
                        sprite.attrs[0] = 5;
                        sprite.attrs[6] = 0;
                        return;
                    }
                    else
                    {
                        if (GameState.gameMode == 2 && sprite == GameState.partner)
                        {
                            sprite.flags &= ~(1 << 11);
                            Sprite newPartner;
                            // Partner role passes to the queued sprite or to one found on this
                            // level. With none left, the level restarts.
                            if (GameState.queued != null)
                            {
                                newPartner = GameState.queued;
                                GameState.queued = null;
                            }
                            else
                            {
                                newPartner = Controller.findEntity(2, -1, GameState.levelIndex);
                            }
                            if (newPartner == null)
                            {
                                GameLoop.startLevel();
                                return;
                            }
                            newPartner.interact(1794, sprite);
                            newPartner.attrs[2] = -1;
                            GameState.pendingA = -1;
                            GameState.pendingB = -1;
                            sprite.attrs[0] = 5;
                            sprite.attrs[6] = 0;
                            GameState.partner = newPartner;
                        }
                        else
                        {
                            Sprite newEnemy = Controller.allocEntity(2);
                            newEnemy.attrs[0] = 8;
                            newEnemy.flags = 2;

                            // A replacement sprite in state 8 is placed beside this one. If no
                            // side fits it is released again and this sprite is left unchanged.
                            GameScreen.spawnEnemy(newEnemy, sprite.posX, sprite.posY, (sprite.flags & 0x20) == 32, -1);

                            if (!tryMove(newEnemy, sprite, true))
                            {
                                GameScreen.releaseSprite(2, newEnemy);
                            }
                            else
                            {
                                sprite.attrs[0] = 5;
                                sprite.attrs[6] = 0;

                                if ((sprite.flags & 0x20) == 0)
                                {
                                    if (sprite.attrs[6] == 9)
                                        newEnemy.setState((byte)9, param);
                                    else
                                        newEnemy.setState((byte)7, param);
                                    newEnemy.energy = newEnemy.stats[5];
                                    newEnemy.age = -400;
                                }
                                else
                                {
                                    newEnemy.setState((byte)9, param);
                                    newEnemy.energy = 0;
                                    newEnemy.age = GameState.jumpPower[newEnemy.attrs[3]];
                                }

                                if (GameState.gameMode == 2 && sprite == GameState.partner)
                                {
                                    newEnemy.flags |= 0x800;
                                    GameState.partner = newEnemy;
                                }
                                newEnemy.updateFrame();
                            }
                            return;
                        }
                    }
                }
                break;

            case 3:
                GameScreen.addExperience(4);
                if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                {
                    GameScreen.addExperience(5);
                }
                // param must be non-null here.
                param.flags |= 0x100000;
                if (sprite.attrs[6] != 11)
                    sprite.setState((byte)11, param);
                break;

            case 6:
                sprite.takeDamage((entity >> 8) & 0xff);
                GameScreen.addExperience(3);
                if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                {
                    GameScreen.addExperience(8);
                }
                if (sprite.stats[0] <= 0 && sprite.attrs[0] == 6)
                {
                    GameScreen.addExperience(7);
                    if ((sprite.flags & 0x20) != 0 && sprite.attrs[0] != 5)
                    {
                        GameScreen.addExperience(9);
                    }
                }
                if ((sprite.flags & 0x800) != 0)
                {
                    GameScene.notifyEvent(sprite, entity);
                    return;
                }
                break;

            case 7:
                if ((sprite.flags & 0x800) != 0 && GameState.gameMode != 3)
                {
                    if (GameState.pendingLevel != -1)
                    {
                        GameLoop.startLevel();
                    }

                    GameScene.notifyEvent(sprite, entity);
                }
                respawnEntity(sprite);

                return;

            case 9:
                if (GameState.quiet)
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
            // The original player is placed beside this sprite first. If no side fits, the release
            // is abandoned and nothing else changes.
            if(!tryMove(GameState.prevPlayer,sprite,true)) break;
            if(GameState.musicMode==1) Controller.stopSound();
            int respawnX=GameState.prevPlayer.posX;
            int respawnY=GameState.prevPlayer.posY;
            // Charm strength grows with the square of the current player's energy. Example: energy
            // 1620 gives 60*60/100 = 36. Values of 25 and up relaunch the restored player and
            // damage it by (strength-20)/5, here 3.
            int charmStrength=(GameState.player.energy/27)*(GameState.player.energy/27)/100;
            GameScene.notifyEvent(sprite,2);
            sprite.attrs[0]=5;
            GameState.player=GameState.prevPlayer;
            GameState.prevPlayer=null;
            GameState.focus=GameState.player;
            if(!GameState.lockCamera)
            {
                // Camera target sits 64 units left of and 64.5 units above the player.
                GameState.targetCamX=GameState.player.posX-0x4000;
                GameState.targetCamY=GameState.player.posY-16512;
                GameLoop.clampCamera(GameState.targetCamX,GameState.targetCamY);
            }
            // copyTo overwrites the player, so its position is restored from the placed spot
            // afterwards.
            sprite.copyTo(GameState.player);
            GameState.player.attrs[0]=4;
            GameState.player.flags=2;
            GameState.player.stats[0]=GameState.lastAttack;
            GameState.player.stats[1]=100;
            GameState.player.energy=1;
            // Turn the restored player a quarter turn (4 of 16 headings), then snap it to a
            // cardinal heading.
            GameState.player.attrs[1]=(byte)((GameState.player.attrs[1]+4)&0xf);
            GameState.player.attrs[1]=(byte)(GameState.player.attrs[1]&~0x3);
            if(charmStrength>=25)
            {
                // 0x400 makes stepEntity run the launch sequence for this player.
                GameState.player.flags|=1<<10;
                GameState.idle=false;
                handleAction(GameState.player, 9 | ((charmStrength-20)/5)<<8, null);
                Controller.addEffect(GameState.player.getCenterX(), GameState.player.getCenterY(), 1);
            }
            else GameState.player.refreshVelocity();
            GameState.player.updateFrame();
            Controller.refreshCounters();
            GameState.player.posX=respawnX;
            GameState.player.posY=respawnY;
            // The sprite's old node slot is released before it is registered under kind 1, so the
            // slot is not held twice.
            GameState.releaseSlot(GameState.player.attrs[10],GameState.player.attrs[9]);
            GameState.player.attrs[9]=GameScreen.registerNode((byte)1,GameState.player);
            GameState.player.attrs[10]=1;
            GameState.roundActive=true;
            GameState.dirtyFlags|=0x4;
            GameState.dirtyFlags|=0x2;
            GameState.dirtyFlags|=0xFFFFFFFF;
            if(GameState.stage==0)
                for(int z=0;z<GameState.entityCount;z++)
                    GameState.entities[z].setState((byte)3,GameState.player);
        }
        break;
        case 4:
            setTarget(sprite,responder);
            return;
        case 6:
            GameState.dirtyFlags|=0xe;
            // The dirty bits are set even when damage is blocked by isBusy.
            if(GameState.isBusy(1)) break;
            sprite.takeDamage(command>>8&0xff);
            break;
        case 7:
            sprite.interact(2,sprite);
            if(GameState.deathPending)
            {
                GameLoop.startLevel();
            }
            respawnEntity(sprite);
            if(!GameState.deathPending) GameState.player.interact(7,null);
            break;
        case 10: {
            // Gears below 3 need two calls to eject. The first arms flag 4 and restarts the timer.
            // A later call once the timer reaches 1500 ejects.
            if(sprite.attrs[19]<3) {
                if((sprite.flags&0x4)!=0x4)
                {
                    sprite.flags|=4;
                    GameState.timer=0;
                }
                else if(GameState.timer>=1500)
                {
                    sprite.interact(2,responder);
                    GameState.player.interact(10,responder);
                }
            }
            sprite.flags|=0x2000;
            break;
        }
        default: break;
        case 9: if(GameState.quiet) break; sprite.takeDamage(command>>8&0xff); break;
        }
    }

    public static void fireProjectile(Sprite sprite)
    {

        if(!GameState.checkActive(sprite))
            return;

        sprite.flags |= 0x18;

        // weapon 0 falls back to weapon 1.
        if(sprite.attrs[3] == 0)
        {
            sprite.attrs[3] = 1;
        }

        if(GameState.lockCamera)
        {
            Controller.startSfx(14);
        }

        // compute entity center in world coordinates.
        int x = sprite.posX - sprite.stats[2] + (sprite.dims[0] / 2);
        // Center of the body, then pushed half its size toward the side opposite its facing sign.
        int y = sprite.posY - sprite.stats[3] + (sprite.dims[1] / 2);

        // offset toward the edge facing the current direction.
        x += -(Sprite.altDirVectors[sprite.attrs[1] * 2] > 0 ? 1 : Sprite.altDirVectors[sprite.attrs[1] * 2] == 0 ? 0 : -1) * (sprite.dims[0] / 2);
        y += -(Sprite.altDirVectors[sprite.attrs[1] * 2 + 1] > 0 ? 1 : Sprite.altDirVectors[sprite.attrs[1] * 2 + 1] == 0 ? 0 : -1) * (sprite.dims[1] / 2);

        // aim point: the target's center, or a point ahead in the facing direction.
        int vectorX = 0;
        int vectorY = 0;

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

        if(sprite == GameState.player)
        {
            speed = GameState.playerRange[sprite.attrs[3]];
        }
        else
        {
            speed = GameState.enemyRange[sprite.attrs[3]];
        }

        int v2 = 0;

        // launch along the normalized aim vector.
        if((v2 = Controller.integerSqrt(vectorX * vectorX + vectorY * vectorY)) > 0)
        {
            x2 = vectorX * speed / v2;
            y2 = vectorY * speed / v2;

            GameScreen.addTrackedSprite(x, y, x2, y2, sprite);

            // weapon 3 also fires a half-speed projectile.
            if(sprite.attrs[3] == 3)
            {
                // Weapon 3 adds a second projectile at half speed.
                GameScreen.addTrackedSprite(x, y, x2 / 2, y2 / 2, sprite);
            }
        }
    }

    // fires the current weapon at the target, or toward the view edge when there is none
    private static void setTarget(Sprite sprite, Sprite target)
    {
        sprite.target = target;
        byte weaponType = sprite.attrs[3];
        if (sprite.attrs[0] == 3)
            weaponType = 3;
        if (GameState.outOfAmmo)
        {
            return;
        }
        else
        {
            // Targets with attrs[13] of 3 or flag 0x1000 are never fired at. Targets on a cell
            // under targetMode 0 are skipped unless the mode is 1, or the mode is 2 and the target
            // is below full health.
            if (target != null && (target.attrs[13] == 3 || (target.flags & 0x1000) != 0) || target != null && target.glCell >= 0 && GameState.targetMode == 0 && GameState.gameMode != 1 && (GameState.gameMode != 2 || target.stats[0] < target.stats[1]))
                return;

            // Cooldown: firing needs stateTime above this weapon's threshold. The timer restarts
            // on every attempt past it, including one that finds no ammo.
            if (sprite.stateTime > GameState.thresholds[weaponType])
            {
                if (weaponType != 3 || GameState.player.mover.frameTicks > 1)
                {
                    GameState.player.mover.frame = 0;
                    GameState.player.mover.frameTicks = 0;
                }

                if (GameState.player.attrs[3] == 1)
                    Controller.startSfx(14);

                // Ammo entries keep a count in the low 16 bits and a marker in the bits above.
                int weaponData = GameState.ammo[GameState.stage][weaponType];

                sprite.stateTime = 0;

                if (weaponData <= 0)
                {
                    return;
                }
                else
                {
                    --weaponData;

                    // Weapon 1 always carries bit 16 after a shot. Example: 0x10005 becomes
                    // 0x10004, and its last round leaves 0x10000.
                    if (weaponType == 1)
                    {
                        int label = weaponData & 0xffff;
                        weaponData = label | 0x10000;
                    }

                    if (weaponData < 0)
                        return;

                    GameState.ammo[GameState.stage][weaponType] = weaponData;
                    GameState.dirtyFlags |= 4;

                    // Out-of-ammo is latched only for an entry with an empty count and a marker
                    // set. An unmarked weapon reaching 0 does not set it.
                    if ((weaponData & 0xffff) == 0 && (weaponData & ~0xffff) != 0)
                        GameState.outOfAmmo = true;

                    if ((sprite.flags & 0x18) != 24)
                    {
                        sprite.flags |= 0x18;
                        sprite.updateFrame();
                    }

                    GameScene.notifyEvent(GameState.player, 4);
                    GameState.shotFired = true;
                    GameScreen.addExperience(2);
                    if (GameState.quiet)
                        GameScene.spawnBurst(sprite.posX, sprite.posY, 0, 12288, sprite);
                    else
                        GameScene.spawnBurst(sprite.posX, sprite.posY, 0, 12288, null);
                    if (target != null)
                    {
                        int dist = sprite.distanceSquaredTo(target);
                        if (weaponType != 4)
                        {
                            // missed shot
                            if (dist > 675 && Controller.randomRange(0, 100) < GameState.dropChance[weaponType])
                            {
                                if (weaponType > 1)
                                {
                                    Controller.addEffect(target.getCenterX() + (Controller.randomRange(-32, 33) << 8), target.getCenterY() + (Controller.randomRange(-32, 33) << 8), 0);
                                }
                                return;
                            }

                            int dx = sprite.posX - target.posX;
                            int dy = sprite.posY - target.posY;
                            int reward = GameState.rewardBase[weaponType];

                            if (GameState.gameMode == 2 && GameState.partner == target)
                            {
                                reward = 1;
                            }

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
                                Controller.addEffect(target.getCenterX() + vx, target.getCenterY() + vy, 1);
                                if (dist < 675)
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
                                Controller.addEffect(target.getCenterX() + vx, target.getCenterY() + vy, 0);
                            }

                            if (weaponType > 1)
                            {
                                Controller.addEffect(target.getCenterX() + (dx >= 0 ? 1 : -1) * (Controller.randomRange(10, 24) << 8), target.getCenterY() + (dy >= 0 ? 1 : -1) * (Controller.randomRange(10, 24) << 8), 0);
                            }
                            // Reward rides in bits 8-15 of message 6, so it is cut to 0..255.
                            target.interact(6 | (reward & 0xff) << 8, sprite);
                            return;
                        }
                    }
                    else if (weaponType >= 1)
                    {
                        int aimX = -1;
                        int aimY = -1;
                        switch (sprite.getQuadrant())
                        {
                            case 0:
                                // Without a target, aim at the view edge in the sprite's quadrant,
                                // 10 units inside a 128 x 129 unit view.
                                aimX = GameState.viewX + 32768 - 2560;
                                aimY = sprite.posY;
                                break;
                            case 1:
                                aimX = sprite.posX;
                                aimY = GameState.viewY + 2560;
                                break;
                            case 2:
                                aimX = GameState.viewX + 2560;
                                aimY = sprite.posY;
                                break;
                            case 3:
                                aimX = sprite.posX;
                                aimY = GameState.viewY + 33024 - 2560;
                                break;
                            default:
                                break;
                        }
                        // No effect when the sprite is already within 32 units horizontally and 40
                        // vertically of the aim point.
                        if ((sprite.posX - aimX > 0 ? sprite.posX - aimX : -(sprite.posX - aimX)) <= 8192
                                && (sprite.posY - aimY > 0 ? sprite.posY - aimY : -(sprite.posY - aimY)) <= 10240)
                        {
                            return;
                        }
                        if (weaponType == 4)
                        {
                            return;
                        }
                        Controller.addEffect(aimX, aimY, 0);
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
                // Squared distance beyond 16875 (about 130 units), or negative, abandons the
                // capture.
                int distSq=sprite.distanceSquaredTo(responder);
                if(distSq<0 || distSq>16875) {
                    GameState.idle=true;
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.updateFrame();break;
                }
                GameState.idle=false;
                sprite.target=responder;
                // Capture radius is 1.25 times half the responder's width, in whole units.
                int r=(responder.dims[2]/2>>8)*5/4;
                if(distSq>r*r) {
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.updateFrame();
                    break;
                }
                else if(responder.energy>1366) {
                    GameState.idle=true;
                    sprite.target=null;
                    GameState.lockTarget=null;
                    GameState.timer=0;
                    sprite.flags&=~0x200;sprite.flags&=~8;sprite.updateFrame();
                    responder.attrs[6]=13;
                    break;
                }
                else if((sprite.flags&0x200)==0) {
                    if((responder.flags&0x100000)==0) responder.interact(3,sprite);
                    if(responder.attrs[0]!=5) sprite.flags|=8;
                    sprite.energy=0;sprite.refreshVelocity();
                    sprite.updateFrame();
                    sprite.flags|=0x200;GameState.timer=0;
                    break;
                }
                else if(responder.attrs[0]==6) {
                    // Hold times before takeover: a partner in mode 2 needs 1500 and is released
                    // instead. Responders flagged 0x20 need 375 and are also released. Other state
                    // 6 responders need 1500, and all other states need 750.
                    if(GameState.gameMode==2&&GameState.partner==responder&&GameState.timer>=1500) {
                        responder.interact(2,responder);
                        GameState.idle=true;
                        sprite.flags&=~0x200;sprite.flags=2;sprite.updateFrame();
                        break;
                    }
                    if((responder.flags&0x20)==0x20&&GameState.timer>375) {
                        responder.interact(2,responder);
                        GameScreen.addExperience(11);
                        GameState.idle=true;sprite.flags=2;sprite.updateFrame();break;
                    }
                    if(GameState.timer<1500) break;
                    responder.interact(2,responder);
                }
                else if(GameState.timer<750) break;
                // Experience for a capture is granted once per responder. 0x100000 marks it as
                // already counted.
                if((responder.flags&0x100000)!=0x100000) {
                    GameScreen.addExperience(0);
                }
                responder.flags|=0x100000;
                // A bonus in attrs[8] is paid out once and then cleared to -1.
                if(responder.attrs[8]>=0) {
                    if(responder.attrs[8]==6)
                        GameScreen.handleCommand(6,Controller.randomRange(5,30));
                    else GameScreen.handleCommand(responder.attrs[8],Controller.randomRange(1,5));
                    responder.attrs[8]=-1;
                }
                enterState(responder);
                GameScene.notifyEvent(responder,1);
                Controller.playEvent(AnimationData.getText(Controller.loadResource(GameState.indexTable[responder.attrs[16]*4+2])),1,true);
                if(GameState.flashTimer<13) {GameState.flashTimer=160;GameState.dirtyFlags|=0x431;}
                // Gear table row comes from the responder's index entry, offset by 199.
                Sprite.level=GameState.indexTable[responder.attrs[16]*4+2]-199;
                Sprite.lastDirection=-1;
                GameState.dirtyFlags|=4;
                GameState.dirtyFlags|=2;
                GameState.dirtyFlags|=0xFFFFFFFF;
                break;
            }
            case 4: {
                setTarget(sprite,responder);
                // switch to the next weapon that still has ammo
                if(GameState.ammo[GameState.stage][sprite.attrs[3]]<=0
                   && sprite.attrs[3]!=0 && sprite.attrs[3]!=1) {
                    byte firstType=sprite.attrs[3];
                    do {
                        sprite.attrs[3]++;sprite.attrs[3]%=5;
                    } while(GameState.ammo[GameState.stage][sprite.attrs[3]]<=0
                            && sprite.attrs[3]!=firstType);
                    if(sprite.attrs[3]==firstType) {
                        Controller.playEvent(AnimationData.getText(Controller.loadResource(98)),1,true);
                        sprite.attrs[3]=1;
                    }
                    else {GameState.dirtyFlags|=0x4;}
                }
                break;
            }
            case 6:
                if(GameState.isBusy(1)) break;
                sprite.stats[0]-=command>>8&0xff;
                // Six extra damage while not idle and a lock target is set.
                if(!GameState.idle && GameState.lockTarget!=null)
                    sprite.stats[0]-=6;
                GameState.dirtyFlags|=2;
                GameState.dirtyFlags|=0x100;
                if(sprite.stats[0]<=0) {sprite.stats[0]=0;sprite.interact(7,responder);break;}
                sprite.steerToward(responder,command);
                break;
            case 7: {
                // Death is handled once; gameDone blocks repeats.
                if(GameState.gameDone) break;
                sprite.energy=0;
                sprite.flags=2;
                sprite.stats[0]=0;
                GameState.lastAttack=0;
                sprite.refreshVelocity();
                sprite.updateFrame();
                if(GameState.quiet==false)
                    GameScreen.drawWrappedLayer(GameState.animData[9],0,0,sprite.posX,sprite.posY+2,0);
                if(responder!=null) GameState.prevPlayer=responder;
                GameState.gameDone=true;
                Controller.stopSound();
                Controller.startSfx(5);
                GameState.hitCount=0;
                GameState.coins=0;
                GameState.deaths=0;
                if(GameState.pendingLevel>=0) GameLoop.startLevel();
                break;
            }
            case 9: {
                if(GameState.quiet) break;
                if(GameState.isBusy(1)) break;
                sprite.stats[0]-=command>>>8&0xff;
                GameState.dirtyFlags|=2;
                if((command>>>8&0xff)>0) GameState.dirtyFlags|=0x100;
                if(sprite.stats[0]<=0) {sprite.stats[0]=0;sprite.interact(7,null);break;}
                break;
            }
            case 10: {
                sprite.energy=0;
                sprite.flags=2;
                sprite.flags|=0x400;
                sprite.refreshVelocity();
                sprite.updateFrame();
                GameState.levelClear=true;
                Controller.stopSound();
                GameState.hitCount=0;
                GameState.coins=0;
                GameState.deaths=0;
                GameState.player.attrs[3]=1;
                // Level clear empties weapons 1-4 and selects weapon 1.
                for(int j=1;j<5;j++) GameState.ammo[GameState.stage][j]=0;
                if(GameState.pendingLevel>=0) GameLoop.startLevel();
                break;
            }
            case 11: {
                sprite.bounceOff(responder,false);
                // Only when not already launched (0x400 clear), and hit by a responder whose
                // combined speed exceeds 10 units: 2569 is message 9 with 10 damage in bits 8-15.
                if((sprite.flags&0x400)==0
                   && (responder.velX>0?responder.velX:-responder.velX)+(responder.velY>0?responder.velY:-responder.velY)>2560) {
                    handleAction(sprite,2569,responder);
                    int kickX=(sprite.posX-responder.posX>=0?1:-1)*2048;
                    int kickY=sprite.posY-responder.posY>=0?1:-1;
                    Controller.addEffect(sprite.getCenterX()+kickX,sprite.getCenterY()+kickY*2048,1);
                }
                sprite.energy=0;
                // Keep only flag 0x100 on top of base flag 2, since & binds tighter than |.
                sprite.flags=2|sprite.flags&0x100;
                sprite.flags|=0x400;
                GameState.lockTarget=null;
                GameState.heldSprite=null;
                GameState.idle=false;
                sprite.updateFrame();
                break;
            }
            default: break;
        }
    }

    // places sprite on one of the four sides of the anchor sprite, trying each side in turn
    public static boolean tryMove(Sprite sprite, Sprite anchor, boolean force)
    {
        // Only sprites in states 8 or 4 can be placed, and an anchor is required. placeSide is
        // reset to -1 on every exit.
        if (anchor != null && (sprite.attrs[0] == 8 || sprite.attrs[0] == 4))
        {
            int angle = anchor.attrs[1] * 16;
            int side = 0;
            int tries = 0;
            if (GameState.placeSide != -1)
            {
                switch (GameState.placeSide)
                {
                    case 0:
                        // Requested side is relative to the anchor's heading rounded down to a
                        // multiple of 4 (a quarter turn).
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
            // Up to four sides are tried, starting from the chosen one. On failure the sprite is
            // left at the last tried position.
            while (tries < 4)
            {
                attempt:
                {
                    int offX;
                    int offY;
                    if ((side %= 4) == 0)
                    {
                        // side 0 is only used when forced or requested
                        if (!force && GameState.placeSide == -1)
                        {
                            break attempt;
                        }
                        int baseX = anchor.dims[2] * Controller.sine(angle) / 12 - anchor.dims[3] * Controller.cosine(angle) / 2 >> 8;
                        int baseY = -anchor.dims[3] * Controller.sine(angle) / 2 - anchor.dims[2] * Controller.cosine(angle) / 12 >> 8;
                        // Place the sprite a 13 by 10 unit gap (3328, 2560) beyond the anchor's
                        // box edge, rotated with the anchor's heading.
                        offX = baseX - (3328 * Controller.cosine(angle) >> 8);
                        offY = baseY - (2560 * Controller.sine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 4 & 0xf);
                    }
                    else if (side == 1)
                    {
                        int baseX = anchor.dims[2] * Controller.sine(angle) / 12 + anchor.dims[3] * Controller.cosine(angle) / 2 >> 8;
                        int baseY = anchor.dims[3] * Controller.sine(angle) / 2 - anchor.dims[2] * Controller.cosine(angle) / 12 >> 8;
                        offX = baseX + (3328 * Controller.cosine(angle) >> 8);
                        offY = baseY + (2560 * Controller.sine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 12 & 0xf);
                    }
                    else if (side == 2)
                    {
                        int baseX = anchor.dims[2] * Controller.sine(angle) / 2 - anchor.dims[3] * Controller.cosine(angle) / 12 >> 8;
                        int baseY = -anchor.dims[3] * Controller.sine(angle) / 12 - anchor.dims[2] * Controller.cosine(angle) / 2 >> 8;
                        offX = baseX + (3328 * Controller.sine(angle) >> 8);
                        offY = baseY - (2560 * Controller.cosine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 0 & 0xf);
                    }
                    else
                    {
                        int baseX = -anchor.dims[2] * Controller.sine(angle) / 2 - anchor.dims[3] * Controller.cosine(angle) / 12 >> 8;
                        int baseY = -anchor.dims[3] * Controller.sine(angle) / 12 + anchor.dims[2] * Controller.cosine(angle) / 2 >> 8;
                        offX = baseX - (3328 * Controller.sine(angle) >> 8);
                        offY = baseY + (2560 * Controller.cosine(angle) >> 8);
                        sprite.attrs[1] = (byte) (anchor.attrs[1] + 8 & 0xf);
                    }
                    sprite.posX = anchor.posX + offX;
                    sprite.posY = anchor.posY + offY;
                    sprite.prepareCollision();
                    // A side is accepted when moveWithCollision reports false and either
                    // resolveOverlap reports false or a player with no health is waiting on a
                    // pending death.
                    if (!sprite.moveWithCollision(false) && (GameState.player == sprite && sprite.stats[0] <= 0 && GameState.deathPending || !sprite.resolveOverlap(GameState.probes[3], true, false)))
                    {
                        break;
                    }
                    if (tries == 3)
                    {
                        GameState.placeSide = -1;
                        return false;
                    }
                }
                tries++;
                side++;
            }
            GameState.placeSide = -1;
            return true;
        }
        GameState.placeSide = -1;
        return false;
    }
}
