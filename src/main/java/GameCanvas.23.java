/*
 * Draws and scrolls the tile map and runs the scripted camera for a full-screen MIDP game canvas.
 * The map is kept in a 264x308-pixel back buffer of 12x14 tiles, each 22 pixels, and the buffer
 * wraps in both axes. renderMap repaints only the tile strips a scroll exposes, through drawTile,
 * while drawWrappedLayer and drawThickLine draw into every wrapped quadrant they cross. World
 * positions are 8.8 fixed point, and setCamera clamps them and forces a repaint. Camera scripts
 * are byte sequences: stepScript moves to each op and sets the camera target, and updateScript is
 * polled to wait on the current op or to skip the sequence on a key press.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method reads and writes the same camera, buffer and script fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static Random random;
    private static long startTime = System.currentTimeMillis();
    private static int keysPressed;
    static int elapsedFrames;
    static int tickCount;
    static Graphics screenGraphics = null;
    private static long currentTime;
    private static long frameDelta;
    private static long frameTime = 0L;
    private static int cacheX;
    private static int cacheY;
    private static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static int[] keyMap = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};
    static boolean centerCamera = false;
    private static int keyUp;
    private static int keyDown;
    private static int keyLeft;
    private static int keyRight;
    static int progress;
    private static byte[] resourceData;
    private static byte[] extraData;
    private static int[] argbTable;
    private static int[] animOffsets;
    private static boolean fadeActive;
    private static int[] intBuffer;
    static short[][] levelScripts;
    static Actor player;
    static boolean canJump;
    private static long lastRegionTime;
    private static int actionTimer;
    static String currentText;
    static Sprite currentScreen;
    /**
     * Camera script sequences, indexed by fadeStep; each op is a code byte followed by operand
     * bytes.
     */
    private static byte[][] colorRamps;
    static int gameMode;
    static boolean defeatPending;
    static Actor[] actorSlots;
    private static String dialogText;
    private static int dialogPos;
    static int pendingCost;
    private static int portraitX;
    private static int portraitY;
    static int viewportWidth;
    private static int viewPxX;
    private static int viewPxY;
    private static int viewPxW;
    private static int viewPxH;
    static Actor[] spriteLists;
    /**
     * Length in bytes of each script op, indexed by op code; stepScript adds it to fadeTarget to
     * reach the next op.
     */
    private static byte[] effectData;
    private static Sprite activeLayer;
    /**
     * Tile ids, 1024 bytes per map block of 32x32 tiles stored row by row, read by drawTile.
     */
    private static byte[] tileBitmap;
    /**
     * Two-bit tile attributes, 256 bytes per block, four tiles per byte with the first tile in the
     * top two bits.
     */
    private static byte[] maskBitmap;
    /**
     * Block layout of the map, eight blocks per row; only the low five bits of an entry are used
     * to select block data.
     */
    static byte[] mapLayout;
    static int[] originX;
    static int[] originY;
    private static Graphics bufferGraphics;
    /**
     * Tile column and row the wrapped buffer was last filled for; -1 in either one makes renderMap
     * repaint the whole buffer.
     */
    private static int cachedX;
    private static int cachedY;
    /**
     * Camera pixel position at the last renderMap call, compared with the new position to find the
     * scroll direction.
     */
    private static int lastPosX;
    private static int lastPosY;
    /**
     * When loadStage differs from appliedZoom, renderMap rebuilds the back buffer through
     * initOffscreen; a loadStage of 22 stops map drawing.
     */
    private static int loadStage;
    private static int appliedZoom;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Scratch rectangle filled by the layer bounds calls: left, top, right, bottom in 8.8 fixed
     * point.
     */
    private static int[] tmpPos;
    /**
     * Camera top-left in whole pixels, which is worldX and worldY shifted right by 8.
     */
    private static int camTileX;
    private static int camTileY;
    static int worldX;
    static int worldY;
    /**
     * Camera target in 8.8 fixed point: the top-left corner that centres on, or leads, the focused
     * actor or script point.
     */
    static int playerWorldX;
    static int playerWorldY;
    /**
     * Camera step set by updateActor and stepScript; it is zeroed whenever the camera snaps.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Script camera state: 0 after a script ends or is skipped, 1 while following an actor during
     * a wait, 2 while panning, 3 after a snap.
     */
    private static byte cameraFrame;
    /**
     * Index in colorRamps of the running sequence.
     */
    private static int fadeStep;
    /**
     * Cursor into the running sequence: -1 before its first op, and at or past its length once it
     * is finished.
     */
    private static int fadeTarget;
    /**
     * Sequence to chain to when the player skips, or -1 if there is none.
     */
    private static int fadeCount;
    /**
     * Script id run once when the player skips, or -1.
     */
    private static int fadeDelay;
    /**
     * Remaining wait for ops 6 to 8: the op's operand times 1000, counted down by 125 on each
     * updateScript call; -1 means no timed wait.
     */
    private static int waitTicks;
    static Actor focusActor;
    /**
     * Y offset of each text line, or -1 for lines that are skipped.
     */
    private static int[] cachedRows;
    private static int lineLimit;
    private static int scrollPos;
    private static int lineIndex;
    private static int scrollSpeed;
    private static int scrollScale;
    private static int lineCount;
    private static int screenId;

    /**
     * In defeatPending mode, tiles are drawn straight to their screen positions on every call.
     * Otherwise the wrapped buffer is updated incrementally, and tiles are repainted only when the
     * camera crosses a tile boundary.
     */
    private static void renderMap() {
        if (defeatPending) {
            if (gameMode != 37 || pendingCost != 1) {
                // Converts the on-screen origin to its top-left tile; it is clamped at 0 so
                // negative offsets never index before the map.
                int startX = (portraitX + camTileX) / 22;
                int startY = (portraitY + camTileY) / 22;
                if (startX < 0) {
                    startX = 0;
                }

                if (startY < 0) {
                    startY = 0;
                }

                // One tile more than the viewport spans, plus one for a partial tile, so a
                // viewport 240 pixels wide draws (239/22)+2 = 12 columns.
                int span = (viewportWidth - 1) / 22 + 2;
                Sprite.beginDraw(bufferGraphics);

                for (int col = startX; col < startX + span; ++col) {
                    for (int row = startY; row < startY + span; ++row) {
                        drawTile(col, row);
                    }
                }

                Sprite.endDraw();
            }
        } else {
            // A zoom or stage change invalidates the buffer: both cache coordinates are set to -1
            // so the full repaint below runs.
            if (loadStage != appliedZoom) {
                cachedY = -1;
                cachedX = -1;
                initOffscreen();
                appliedZoom = loadStage;
            }

            if (loadStage == 22) {
                return;
            }

            int newCamX = camTileX;
            int newCamY = camTileY;
            int tileX = newCamX / 22;
            int tileY = newCamY / 22;
            int lastTileX = lastPosX / 22;
            int lastTileY = lastPosY / 22;
            // The camera is still inside the cached tile, so only the sub-tile position is
            // recorded and nothing is repainted.
            if (tileX == cachedX && tileY == cachedY) {
                lastPosX = newCamX;
                lastPosY = newCamY;
                return;
            }

            // Small scroll: redraw only the strips that entered the wrapped 12x14 tile buffer
            if (cachedX != -1 || cachedY != -1) {
                // The strip update runs only if the move is under a buffer's width (12 columns)
                // and height (14 rows); larger jumps fall through to a full repaint.
                if ((tileX - lastTileX > 0 ? tileX - lastTileX : -(tileX - lastTileX)) < 12) {
                    if ((tileY - lastTileY > 0 ? tileY - lastTileY : -(tileY - lastTileY)) < 14) {
                        // anchorX and anchorY are the lower of the old and new tile indices, and
                        // otherX and otherY are the higher. For a move from column 5 to 7, anchor
                        // is 5, other is 7, and the strip covers columns 17 to 19 after the right
                        // edge.
                        int anchorX = newCamX >= lastPosX ? lastTileX : tileX;
                        int anchorY = newCamY >= lastPosY ? lastTileY : tileY;
                        int otherX = tileX + lastTileX - anchorX;
                        int otherY = tileY + lastTileY - anchorY;
                        int x1;
                        int x2;
                        if (lastPosX < newCamX) {
                            x1 = anchorX + 12;
                            x2 = x1 - anchorX + otherX;
                        } else {
                            x1 = anchorX;
                            x2 = anchorX - anchorX + otherX;
                        }

                        // A sub-tile move with no whole-column change still widens the strip by
                        // one column on the leading side, so the edge column is refreshed.
                        if (x1 == x2) {
                            if (newCamX > lastPosX) {
                                --x1;
                            } else if (newCamX < lastPosX) {
                                ++x2;
                            }
                        }

                        int x3;
                        int x4;
                        if (lastPosY <= newCamY) {
                            x3 = otherY;
                            x4 = otherY;
                        } else {
                            x3 = anchorY;
                            x4 = anchorY;
                        }

                        // First pass: the vertical strip of new columns, over the full 14-row
                        // height.
                        renderRegion(x1, x3, x2, x4 + 14);
                        // Second pass: the horizontal strip of new rows, across the columns
                        // between the two positions.
                        x1 = otherX;
                        x2 = anchorX + 12;
                        if (lastPosY < newCamY) {
                            x3 = anchorY + 14;
                            x4 = otherY + 14;
                        } else {
                            x3 = anchorY;
                            x4 = otherY;
                        }

                        if (x3 == x4) {
                            if (newCamY > lastPosY) {
                                --x3;
                            } else if (newCamY < lastPosY) {
                                ++x4;
                            }
                        }

                        renderRegion(x1, x3, x2, x4);
                        cachedX = tileX;
                        cachedY = tileY;
                        lastPosX = newCamX;
                        lastPosY = newCamY;
                        return;
                    }
                }
            }

            // Full repaint of the 12x14 tile window that starts at the camera's tile.
            renderRegion(tileX, tileY, tileX + 12, tileY + 14);
            cachedX = tileX;
            cachedY = tileY;
            lastPosX = newCamX;
            lastPosY = newCamY;
        }
    }

    /**
     * Reads one tile from the map, two levels deep (block, then tile inside the block), and paints
     * it with activeLayer. Tiles 32 wide are assumed per block; x and y must be non-negative and
     * within the layout.
     */
    private static void drawTile(int x, int y) {
        int py = y;
        int px = x;
        int blockX = x / 32;
        int blockY = py / 32;
        int inX = px % 32;
        int inY = py % 32;
        int block = mapLayout[blockX + (blockY << 3)] & 31;
        int inIndex = inX + (inY << 5);
        // Tile index inside the block is row times 32 plus column, so tile (3,2) is at 67.
        int low = tileBitmap[(block << 10) + inIndex] & 255;
        // Low byte is the tile id, two bits per tile in the mask give its attribute
        int packed = low | (maskBitmap[(block << 8) + inIndex / 4] >>> (3 - inIndex % 4 << 1) & 3) << 16;
        int tileId = packed & '\uffff';
        int tileAttr = packed >> 16;
        int worldPxX = x * 22;
        int worldPxY = y * 22;
        int drawX;
        int drawY;
        if (!defeatPending) {
            // In buffer mode, a tile's position is its index modulo the buffer size in tiles,
            // which makes the buffer wrap. Tile column 13 lands at buffer x 22.
            drawX = x % 12 * 22;
            drawY = y % 14 * 22;
        } else {
            drawX = worldPxX - (portraitX + camTileX);
            drawY = worldPxY - (portraitY + camTileY);
        }

        activeLayer.paintTile(tileId, drawX, drawY, tileAttr);
    }

    /**
     * Clamps the rectangle (x,y,w,h) first to this class's clip fields and then to Sprite's clip.
     * It draws the image anchored at (dx,dy) with TOP|LEFT (20), so only the clipped part shows,
     * and it draws nothing if the rectangle is empty.
     */
    private static void drawClippedImage(Image image, int x, int y, int w, int h, int dx, int dy) {
        if (x < 0) {
            w += x;
            x = 0;
        }

        // Moving the top edge down to clipY shrinks the height by the same amount.
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }

        if (x + w > 0 + clipWidth) {
            w = 0 + clipWidth - x;
        }

        if (y + h > clipY + clipHeight) {
            h = clipY + clipHeight - y;
        }

        if (w > 0 && h > 0) {
            int left = x > 0 ? x : 0;
            int top = y > Sprite.clipTop ? y : Sprite.clipTop;
            int right = x + w > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : x + w;
            int bottom = y + h > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : y + h;
            screenGraphics.setClip(left, top, right - left, bottom - top);
            screenGraphics.drawImage(image, dx, dy, 20);
        }
    }

    /**
     * Draws a sprite, or one part of it, into the wrapped back buffer. It projects the sprite's
     * world position into buffer space and repeats the draw in each of the four quadrants it
     * overlaps, each with its own clip.
     */
    static void drawWrappedLayer(Sprite layer, int index, int unusedA, int posX, int posY, int unusedB) {
        int savedX = layer.getFrame();
        // For looping layers with centerCamera set, the frame is advanced by half frameCount only
        // for this draw; savedX restores it afterwards.
        if (layer.looping) {
            if (centerCamera) {
                layer.setFrame(layer.getFrame() + layer.frameCount / 2);
            } else {
                layer.setFrame(layer.getFrame());
            }
        }

        if (index < 0) {
            layer.getBounds(tmpPos, 0, posX, posY, 0);
        } else {
            layer.getPartBounds(tmpPos, index, 0, posX, posY, 0);
        }

        // baseX is the camera's x snapped to the tile grid. For camTileX 300 it is 286, modX is
        // 286 % 264 = 22, and spanX is 242. World x 286 lands at buffer column 22, and anything
        // more than 242 pixels further right wraps to column 0.
        int baseX = camTileX / 22 * 22;
        int baseY = camTileY / 22 * 22;
        int left0 = (tmpPos[0] >> 8) - baseX;
        int top0 = (tmpPos[1] >> 8) - baseY;
        int right0 = (posX >> 8) - baseX;
        int bottom0 = (posY >> 8) - baseY;
        int modX = baseX % 264;
        int modY = baseY % 308;
        int drawX = right0 + modX;
        int drawY = bottom0 + modY;
        // Right and bottom edges relative to the snapped base, used to decide whether the sprite
        // reaches past the wrap seam.
        int right1 = left0 + (tmpPos[2] - tmpPos[0]);
        int bottom1 = top0 + (tmpPos[3] - tmpPos[1]);
        int spanX = 264 - modX;
        int spanY = 308 - modY;
        // The back buffer wraps at 264x308: draw into every quadrant the layer overlaps
        Sprite.beginDraw(bufferGraphics);
        if (left0 < spanX && top0 < spanY) {
            bufferGraphics.setClip(modX, modY, spanX, spanY);
            if (index < 0) {
                layer.draw(0, drawX, drawY, 0);
            } else {
                layer.drawPart(index, 0, drawX, drawY, 0);
            }
        }

        // Right part beyond the seam: drawn 264 pixels to the left, clipped to buffer columns 0 to
        // modX.
        if (right1 > spanX && top0 < spanY) {
            bufferGraphics.setClip(0, modY, modX, spanY);
            if (index < 0) {
                layer.draw(0, drawX - 264, drawY, 0);
            } else {
                layer.drawPart(index, 0, drawX - 264, drawY, 0);
            }
        }

        // Corner beyond both seams, shifted in x and y.
        if (right1 > spanX && bottom1 > spanY) {
            bufferGraphics.setClip(0, 0, modX, modY);
            if (index < 0) {
                layer.draw(0, drawX - 264, drawY - 308, 0);
            } else {
                layer.drawPart(index, 0, drawX - 264, drawY - 308, 0);
            }
        }

        if (left0 < spanX && bottom1 > spanY) {
            bufferGraphics.setClip(modX, 0, spanX, modY);
            if (index < 0) {
                layer.draw(0, drawX, drawY - 308, 0);
            } else {
                layer.drawPart(index, 0, drawX, drawY - 308, 0);
            }
        }

        Sprite.endDraw();
        layer.setFrame(savedX);
        // Resets the clip to the whole buffer so later tile painting is not limited by the last
        // quadrant.
        bufferGraphics.setClip(0, 0, 264, 308);
    }

    /**
     * Draws a line into the wrapped buffer with the same projection as drawWrappedLayer. Thickness
     * is made from that many parallel lines, each offset by i pixels in x and i/2 in y; the line
     * is redrawn shifted by 264 or 308 when an endpoint is past the tested limits.
     */
    static void drawThickLine(int x1, int y1, int x2, int y2, int thickness, int color) {
        int baseX = camTileX / 22 * 22;
        int baseY = camTileY / 22 * 22;
        int sx = (x1 >> 8) - baseX;
        int sy = (y1 >> 8) - baseY;
        int modX = baseX % 264;
        int modY = baseY % 308;
        int startX = sx + modX;
        int startY = sy + modY;
        // Endpoint deltas are taken in 8.8 units and shifted down to pixels.
        int endX = startX + (x2 - x1 >> 8);
        int endY = startY + (y2 - y1 >> 8);
        bufferGraphics.setColor(color);
        bufferGraphics.setClip(modX, modY, 264 - modX, 308 - modY);

        int i;
        for (i = 0; i < thickness; ++i) {
            bufferGraphics.drawLine(startX + i, startY + i / 2, endX + i, endY + i / 2);
        }

        if (startX > 264 - modX || endX > 264 - modX) {
            bufferGraphics.setClip(0, modY, modX, 308 - modY);

            for (i = 0; i < thickness; ++i) {
                bufferGraphics.drawLine(startX + i - 264, startY + i / 2, endX + i - 264, endY + i / 2);
            }

            if (startY > 308 - modY || endY > 308 - modY) {
                bufferGraphics.setClip(0, 0, modX, modY);

                for (i = 0; i < thickness; ++i) {
                    bufferGraphics.drawLine(startX + i - 264, startY + i / 2 - 308, endX + i - 264, endY + i / 2 - 308);
                }
            }
        }

        if (startY > 308 - modY || endY > 308 - modY) {
            bufferGraphics.setClip(modX, 0, 264 - modX, modY);

            for (i = 0; i < thickness; ++i) {
                bufferGraphics.drawLine(startX + i, startY + i / 2 - 308, endX + i, endY + i / 2 - 308);
            }
        }

        bufferGraphics.setClip(0, 0, 264, 308);
    }

    /**
     * True only when the point lies strictly inside the 240x276-pixel view (61440 and 70656 in 8.8
     * units) from the camera's top-left corner.
     */
    private static boolean isInView(int x, int y) {
        if (x < worldX + 61440 && y < worldY + 70656 && x > worldX && y > worldY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the actor's frame box (left x - frameOffset[2], width frameSize[0]) for overlap with
     * the view. It returns false only if the box lies wholly on one side. A box that just touches
     * an edge counts as outside.
     */
    public static boolean isVisible(Actor actor) {
        if (!defeatPending) {
            if (actor.x - actor.frameOffset[2] + actor.frameSize[0] <= worldX
                    || actor.y - actor.frameOffset[3] + actor.frameSize[1] <= worldY
                    || actor.x - actor.frameOffset[2] >= worldX + 61440
                    || actor.y - actor.frameOffset[3] >= worldY + 70656) {
                return false;
            }
        } else if (actor.x - actor.frameOffset[2] + actor.frameSize[0] <= worldX + viewPxX
                || actor.y - actor.frameOffset[3] + actor.frameSize[1] <= worldY + viewPxY
                || actor.x - actor.frameOffset[2] >= worldX + viewPxX + viewPxW
                || actor.y - actor.frameOffset[3] >= worldY + viewPxY + viewPxH) {
            return false;
        }

        return true;
    }

    /**
     * Snaps the camera immediately. It clamps to the map range, aligns the target with the new
     * position so no follow movement is pending, invalidates the tile cache and repaints the map
     * unless screen 6 is showing.
     */
    static void setCamera(int x, int y) {
        worldX = x;
        worldY = y;
        worldX = 0 > worldX ? 0 : worldX;
        worldY = 0 > worldY ? 0 : worldY;
        worldX = worldX > 1380096 ? 1380096 : worldX;
        worldY = worldY > 830208 ? 830208 : worldY;
        camTileX = worldX >> 8;
        camTileY = worldY >> 8;
        playerWorldX = worldX;
        playerWorldY = worldY;
        shakeX = 0;
        shakeY = 0;
        cachedY = cachedX = -1;
        updateScrollTiles();
        if (screenId != 6) {
            renderMap();
        }

    }

    /**
     * Works out the follow target for focusActor. It does nothing while a script is panning (2) or
     * has just snapped (3). A moving actor is led ahead in its facing direction by an amount
     * scaled by its speed.
     */
    private static void updateActor() {
        if (cameraFrame != 3 && cameraFrame != 2) {
            int velX = focusActor.velX;
            int velY = focusActor.velY;
            if (cameraFrame == 0) {
                if (focusActor == player && (focusActor.flags & 3) == 3) {
                    int offX = 0;
                    int offY = 0;
                    int dir;
                    // Facing is rounded down to a multiple of 4; 0, 8, 4 and 12 give offsets of
                    // +10, -10, -15 and +15 pixels. These stand in for velocity only while the
                    // player is standing still.
                    if ((dir = focusActor.attrs[1] >> 2 << 2) == 0) {
                        offX = 2560;
                    }

                    if (dir == 8) {
                        offX = -2560;
                    }

                    if (dir == 4) {
                        offY = -3840;
                    }

                    if (dir == 12) {
                        offY = 3840;
                    }

                    velX = velX == 0 ? offX : velX;
                    velY = velY == 0 ? offY : velY;
                } else if ((player.flags & 8) == 0 && player.velX == 0 && player.velY == 0) {
                    shakeX = 0;
                    shakeY = 0;
                    return;
                }
            }

            int speed;
            if ((focusActor.flags & 3) == 3) {
                // Actors with both low flag bits get a speed scaled against typeTable[0][6]; every
                // other actor uses a fixed 10.
                speed = (focusActor.moveSpeed << 4) / 22 * 20 / Actor.typeTable[0][6];
            } else {
                speed = 10;
            }

            shakeX = (velX >> 8) * 22 / 16;
            shakeY = (velY >> 8) * 22 / 16;
            // Within 200 ms after lastRegionTime the player gets no lead and no step, so the
            // camera does not jump on a region change.
            if (focusActor == player && currentTime - lastRegionTime >= 0L && currentTime - lastRegionTime < 200L) {
                speed = 0;
                shakeX = 0;
                shakeY = 0;
            }

            byte facing = focusActor.attrs[1];
            // A forced direction overrides the facing and negates the speed, so the lead points
            // backwards.
            if (Actor.forcedDirection >= 0) {
                facing = Actor.forcedDirection;
                speed = -speed;
            }

            if (focusActor != player && (focusActor.flags & 3) != 3) {
                // Subtracting half the view size (120 and 138 pixels in 8.8) turns the actor's
                // centre into the camera's top-left corner.
                playerWorldX = focusActor.getCenterX() - 30720;
                playerWorldY = focusActor.getCenterY() - 35328;
            } else {
                int stepX = lookup(256 - (facing << 4));
                int stepY = lookup(64 - (256 - (facing << 4)));
                int offsetX = 0;
                int offsetY = 0;
                if (stepX != 0) {
                    // Leads by one tile (5632 = 22 pixels in 8.8) in the sign of each nonzero step
                    // component, plus a term that grows with speed.
                    offsetX = (stepX >= 0 ? 1 : -1) * 5632;
                }

                if (stepY != 0) {
                    offsetY = (stepY >= 0 ? 1 : -1) * 5632;
                }

                // Lead the camera ahead of the actor in the facing direction
                playerWorldX = offsetX + focusActor.getCenterX() - 30720 + speed * 22 / 16 * 240 * stepX / 50;
                playerWorldY = offsetY + focusActor.getCenterY() - 35328 + speed * 22 / 16 * 276 * stepY / 50;
            }
        }
    }

    /**
     * Polled each update while a script runs. It returns true once the sequence has finished or
     * been skipped, and false while the current op is still waiting. Any key in the skip mask ends
     * or chains the sequence.
     */
    private static boolean updateScript() {
        byte[] seq = colorRamps[fadeStep];
        if ((keysPressed & 8454144) != 0) {
            // On skip, the pending script id runs once and is cleared, so a second key press
            // cannot run it again.
            if (fadeDelay != -1) {
                runScript(fadeDelay);
                fadeDelay = -1;
            }

            // A queued follow-up sequence replaces the current one. It starts from cursor -1
            // through stepScript, and the method recurses once with keys cleared so the new first
            // op is evaluated at once.
            if (fadeCount != -1) {
                cameraFrame = 3;
                fadeStep = fadeCount;
                fadeTarget = -1;
                fadeCount = -1;
                stepScript();
                resetKeys();
                return updateScript();
            } else {
                cameraFrame = 0;
                playerWorldX = (focusActor = player).getCenterX() - 30720;
                playerWorldY = focusActor.getCenterY() - 35328;
                shakeX = 0;
                shakeY = 0;
                setCamera(playerWorldX, playerWorldY);
                // Moves the cursor to the end, so the next call sees a finished sequence.
                fadeTarget = seq.length;
                return true;
            }
        } else if (fadeTarget >= seq.length) {
            cameraFrame = 0;
            focusActor = player;
            return true;
        } else if (cameraFrame == 2) {
            return false;
        } else {
            if (fadeTarget >= 0) {
                Actor actor;
                switch (seq[fadeTarget]) {
                    case 0:
                    case 1:
                    case 2:
                        // Ops 0 to 2 snap the camera to the target that stepScript set.
                        setCamera(playerWorldX, playerWorldY);
                        cameraFrame = 3;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        if (focusActor == null) {
                            cameraFrame = 0;
                            focusActor = player;
                            return true;
                        }

                        // The focused actor having attrs[2] of -1, or op 7 on an actor whose
                        // attrs[6] is 2, ends the whole sequence and gives the camera back to the
                        // player.
                        if (focusActor.attrs[2] == -1) {
                            cameraFrame = 0;
                            focusActor = player;
                            return true;
                        }

                        if (seq[fadeTarget] == 7 && focusActor.attrs[6] == 2) {
                            cameraFrame = 0;
                            focusActor = player;
                            return true;
                        }

                        updateActor();
                        // With a duration, each call takes 125 from waitTicks; operand 3 gives
                        // 3000, which expires after 24 calls. Without one, this op never advances
                        // and waits until the check above ends the sequence.
                        if (seq[fadeTarget + 1] > 0) {
                            if ((waitTicks -= 125) > 0) {
                                return false;
                            }
                        } else if (focusActor.attrs[2] != -1) {
                            return false;
                        }
                        break;
                    case 10:
                        return false;
                    case 11:
                        // Op 11 waits while any actor of type 10 in list 2 is missing flag
                        // 16777216 or is still on screen.
                        for (actor = spriteLists[2]; actor != null; actor = actor.next) {
                            if (actor.attrs[6] == 10) {
                                if ((actor.flags & 16777216) == 0) {
                                    return false;
                                }

                                if (isVisible(actor)) {
                                    return false;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            return stepScript();
        }
    }

    /**
     * Advances the cursor by the length of the current op, or starts at 0 from -1, then applies
     * the new op. It sets focus, target, pan state, wait time or dialog text, and then derives the
     * pan step. Returns true only when the sequence has run out.
     */
    private static boolean stepScript() {
        byte[] seq = colorRamps[fadeStep];
        if (fadeTarget < 0) {
            fadeTarget = 0;
        } else {
            fadeTarget += effectData[seq[fadeTarget]];
        }

        if (fadeTarget >= seq.length) {
            canJump = true;
            cameraFrame = 0;
            focusActor = player;
            return true;
        } else {
            byte op;
            switch (op = seq[fadeTarget]) {
                case 3:
                case 5:
                    // Ops 3, 4 and 5 mark the move as a pan (state 2), which updateScript waits
                    // on; 0, 1 and 2 set the same target but are snapped by updateScript.
                    cameraFrame = 2;
                    // falls through
                case 0:
                case 2:
                case 12:
                    if (op != 5 && op != 2) {
                        int listIndex = -1;
                        // Operand 1 selects the list to search (0 gives list 2, 1 gives list 3, 2
                        // gives list 0). The first actor with flag 2048 whose tag equals operand 2
                        // becomes the focus.
                        if (seq[fadeTarget + 1] == 0) {
                            listIndex = 2;
                        } else if (seq[fadeTarget + 1] == 1) {
                            listIndex = 3;
                        } else if (seq[fadeTarget + 1] == 2) {
                            listIndex = 0;
                        }

                        Actor found;
                        for (found = spriteLists[listIndex]; found != null && ((found.flags & 2048) == 0 || found.tag != seq[fadeTarget + 2]); found = found.next) {
                        }

                        focusActor = found;
                    } else {
                        focusActor = player;
                    }

                    // Op 12 only changes focus; the camera target is left where it was.
                    if (op != 12) {
                        playerWorldX = focusActor.getCenterX() - 30720;
                        playerWorldY = focusActor.getCenterY() - 35328;
                    }
                    break;
                case 4:
                    cameraFrame = 2;
                    // falls through
                case 1:
                    if (seq[fadeTarget + 1] == 3) {
                        // Operand 3 aims at the centre of a tile rectangle; half of its pixel size
                        // is shifted into 8.8 units.
                        playerWorldX = computeTileX(seq[fadeTarget + 3], seq[fadeTarget + 2]) + (getTileWidth(seq[fadeTarget + 3], seq[fadeTarget + 2]) / 2 << 8);
                        playerWorldY = computeTileY(seq[fadeTarget + 3], seq[fadeTarget + 2]) + (getTileHeight(seq[fadeTarget + 3], seq[fadeTarget + 2]) / 2 << 8);
                    } else if (seq[fadeTarget + 1] == 4) {
                        byte srcIdx = seq[fadeTarget + 3];
                        int idx;
                        // Operand 4 aims at a marker in the map block at srcIdx, offset by that
                        // block's origin in pixels.
                        playerWorldX = Actor.markerX(idx = mapLayout[srcIdx] & 31, seq[fadeTarget + 2]) + (originX[srcIdx] << 8);
                        playerWorldY = Actor.markerY(idx, seq[fadeTarget + 2]) + (originY[srcIdx] << 8);
                    }

                    playerWorldX -= 30720;
                    playerWorldY -= 35328;
                    break;
                case 6:
                case 7:
                    if (seq[fadeTarget + 1] > 0) {
                        // Operand seconds-style units become waitTicks at 1000 each; 0 or less
                        // gives -1, meaning wait until the actor condition ends the script.
                        waitTicks = seq[fadeTarget + 1] * 1000;
                    } else {
                        waitTicks = -1;
                    }

                    cameraFrame = 1;
                    break;
                case 8:
                    waitTicks = seq[fadeTarget + 1] * 1000;
                    break;
                case 10:
                    elapsedFrames = 0;
                    // Op 10 shows dialog from segment operand 1 of blob 1, with operand 2 as the
                    // timer; updateScript then holds on this op.
                    dialogText = Sprite.decodeString(getBlobSegment(1, seq[fadeTarget + 1]));
                    dialogPos = 0;
                    actionTimer = seq[fadeTarget + 2];
                    break;
                default:
                    break;
            }

            // The target is clamped to the same range as setCamera, so pans never aim outside the
            // map.
            playerWorldX = 0 > playerWorldX ? 0 : playerWorldX;
            playerWorldY = 0 > playerWorldY ? 0 : playerWorldY;
            playerWorldX = playerWorldX > 1380096 ? 1380096 : playerWorldX;
            playerWorldY = playerWorldY > 830208 ? 830208 : playerWorldY;
            if (op != 8 && op != 11 && op != 10) {
                if (cameraFrame == 2) {
                    // The pan step is the distance divided by 12500. A distance of 100000 gives 8,
                    // and since 8*125 = 1000 is under 5632 it is raised to 45. A distance of
                    // 1000000 gives 80 and stays 80, and under 12500 it truncates to 0.
                    shakeX = (playerWorldX - worldX) / 12500;
                    shakeY = (playerWorldY - worldY) / 12500;
                    if (shakeX != 0 && (shakeX * 125 > 0 ? shakeX * 125 : -(shakeX * 125)) < 5632) {
                        if (shakeX < 0) {
                            shakeX = -45;
                        } else {
                            shakeX = 45;
                        }
                    }

                    if (shakeY != 0 && (shakeY * 125 > 0 ? shakeY * 125 : -(shakeY * 125)) < 5632) {
                        if (shakeY < 0) {
                            shakeY = -45;
                        } else {
                            shakeY = 45;
                        }
                    }
                } else {
                    shakeX = 0;
                    shakeY = 0;
                }
            }

            return false;
        }
    }

    /**
     * Builds the scrolling text screen. It loads entry 38 of archive "/o" into blob 1 and lays out
     * 150 lines. Every segment must have at least one byte, because its first byte picks the line
     * kind.
     */
    private static void initTextScreen() {
        openArchive("/o");
        setBlob(1, readEntry(38), null);
        closeArchive();
        getBlobSegment(1, 0);
        lineCount = 150;
        cachedRows = new int[150];
        int rowY = 0;
        for (int line = 0; line < lineCount; line++) {
            cachedRows[line] = -1;
            byte[] text;
            // '*' lines are skipped, '-' lines only add a small gap
            if ((text = getBlobSegment(1, 0 + line))[0] != 42) {
                if (text[0] == 45) {
                    rowY += 8;
                } else {
                    cachedRows[line] = rowY;
                    rowY += 20;
                }
            }
        }
        // The scroll limit is the text height plus 160, rounded down to whole tiles: a rowY of
        // 2000 gives 2160/22*22 = 2156.
        lineLimit = (rowY + 160) / 22 * 22;
        scrollPos = 0;
        lineIndex = -1;
        scrollSpeed = 0;
        scrollScale = 512;
        setScreen(9);
        // Invalidates the scroll cache and clears the full 240x320 buffer to black, so the first
        // frame starts from an empty screen.
        cacheY = -1;
        cacheX = -1;
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }
}
