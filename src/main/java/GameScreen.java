/*
 * Runs the per-frame work of the game screen on shared static state held in GameState: scrolling
 * and repainting a 144x144 wrapping map buffer and a 36x36 wrapping minimap, drawing tile objects,
 * HUD, menus, credits, mission markers and effects, reading keys for walking, driving and menus,
 * steering the camera, spawning, despawning and depth-sorting entities, and applying mission and
 * wanted-level rules. Positions are mostly kept in 1/256-pixel units and shifted right by 8 before
 * drawing. Because both buffers wrap, world coordinates are reduced modulo 144 or 36 and every
 * redraw is split into up to four clipped pieces. loadMapData fills tileObjects and pathNodes,
 * which linkPathNodes and buildTileIndex then read, and the per-frame methods rely on the slot
 * zones that updateTileIndexes keeps current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields of its own: every method is static and talks to the others only through GameState,
 * so a value written by one call, such as tileRefs or hudDirty, is what the next call reads.
 */
public final class GameScreen {

    /**
     * Collects tile references overlapping the given bounds into GameState.tileRefs with fixed
     * extra arguments; isBlockedByTiles zeroes tileRefCount before calling this and then tests the
     * collected refs with GameScene.intersectsTiles.
     */
    private static void prepareTileBuffer(int[] bounds) {
        GameState.collectTileRefs(bounds, -1000000, -1, false, -1);
    }

    /**
     * Draws the current frame of every animated tile object (field 6, or the one-shot field 7)
     * inside the 144x144 area around the camera. redrawTileCell and redrawTileObjects put only
     * still images into the map buffer, so these frames are drawn fresh on each call, after
     * drawMapBuffer has copied the buffer.
     */
    private static void drawTileFrames() {
        if (GameState.tileObjects == null) {
            return;
        }
        short[][] tiles = GameState.tileObjects;
        AnimationData sheet;
        // Sheet 8 is the tile-object sheet; its palette is saved here and restored after the loop
        // so any palette change made while drawing does not leak to later users of the sheet.
        int savedPalette = (sheet = GameState.spriteSheets[8]).palette;
        GameState.tileRefCount = 0;
        // tileRefCount is reset first so refs left over from an earlier collection are not drawn
        // again.
        GameState.collectTileRefsInRect(0, 0, 144, 144, -1000000, -1, true);
        for (int ref = 0; ref < GameState.tileRefCount; ref++) {
            // -1 and -2 are marker values rather than refs: drawTileOverlays and redrawTileObjects
            // stop at -1 and use -2 for entries already handled, and both are skipped here.
            if (GameState.tileRefs[ref] != -1 && GameState.tileRefs[ref] != -2) {
                // Each ref packs the object offset in bits 20–31, the section in bits 10–19 and
                // the zone in bits 0–9. Example: (26 << 20) | (3 << 10) | 5 gives offset 26 (the
                // third 13-short record), section 3, zone 5.
                int offset = GameState.tileRefs[ref] >> 20 & 0xfff;
                int section = GameState.tileRefs[ref] >> 10 & 0x3ff;
                int zone = GameState.tileRefs[ref] & 0x3ff;
                if (tiles[section] != null) {
                    int originX = GameState.zoneOriginX[zone];
                    int originY = GameState.zoneOriginY[zone];
                    short owner;
                    // Field 5 of a record limits which zone may draw it: a negative value lets any
                    // zone that uses this section draw it, otherwise only the zone with that
                    // number does.
                    if ((owner = tiles[section][offset + 5]) < 0 || owner == zone) {
                        short anim = tiles[section][offset + 6];
                        // A non-zero field 7 is a one-shot animation that replaces the looping
                        // animation in field 6.
                        if (tiles[section][offset + 7] != 0) {
                            anim = tiles[section][offset + 7];
                        }
                        if (anim != -1) {
                            short transform = tiles[section][offset + 4];
                            if (tiles[section][offset + 7] != 0) {
                                anim = tiles[section][offset + 7];
                            }
                            int worldX = tiles[section][offset + 0] + originX;
                            int worldY = tiles[section][offset + 1] + originY;
                            int screenX = worldX - GameState.cameraX + 0;
                            // The map view starts at screen row 13, the same top edge used by the
                            // view clip (rows 13 to 142) in drawHud and drawMinimap.
                            int screenY = worldY - GameState.cameraY + 13;
                            int frame;
                            // One-shot animations step by the low byte of field 8: while that step
                            // is below the sequence length minus one its frame is used, otherwise
                            // the last frame is held. Example: length 4 and step 3 gives 3 < 3
                            // false, so getFrameCount - 1 is drawn. Looping animations are timed
                            // by tickCount instead.
                            if (tiles[section][offset + 7] != 0) {
                                if ((tiles[section][offset + 8] & 0xff) < sheet.getSequenceLength(tiles[section][offset + 7]) - 1) {
                                    frame = sheet.getFrameAt(anim, tiles[section][offset + 8] & 0xff);
                                } else {
                                    frame = sheet.getFrameCount(anim) - 1;
                                }
                            } else {
                                frame = sheet.getFrameAt(anim, GameState.tickCount);
                            }
                            // Only the low three bits of field 4 are a transform; drawTileOverlays
                            // uses bit 0x10 of the same field as a separate flag.
                            sheet.drawFrame(anim, frame, screenX, screenY, transform & 7);
                        }
                    }
                }
            }
        }
        sheet.setPalette(savedPalette);
    }

    /**
     * Recomputes the screen-independent bounds of object index in section and stores them in
     * fields 9–12 of its 13-short record; updateAnimatedTiles calls it after changing fields 7 or
     * 8 so redrawTileObjects and overlap tests see the size of the frame now shown.
     */
    private static void advanceTileAnimation(int section, int index) {
        int offset = index * 13;
        short transform = GameState.tileObjects[section][offset + 4];
        short transformedImage = GameState.tileObjects[section][offset + 2];
        short image = GameState.tileObjects[section][offset + 3];
        short anim = GameState.tileObjects[section][offset + 6];
        // An active one-shot animation hides both still images locally, so the animated branch
        // below is taken and the bounds follow the current frame.
        if (GameState.tileObjects[section][offset + 7] != 0) {
            transformedImage = -1;
            image = -1;
            anim = GameState.tileObjects[section][offset + 7];
        }
        short x = GameState.tileObjects[section][offset + 0];
        short y = GameState.tileObjects[section][offset + 1];
        // The first non -1 source wins: transformed image, then plain image, then animation. If
        // all three are -1, no branch runs and fields 9–12 receive whatever boundsBuffer last
        // held.
        if (transformedImage != -1) {
            GameState.spriteSheets[8].getTransformedBounds(GameState.boundsBuffer, transformedImage, x, y, transform);
        } else if (image != -1) {
            GameState.spriteSheets[8].getImageBounds(GameState.boundsBuffer, image, x, y);
        } else if (anim != -1) {
            int frame;
            if (GameState.tileObjects[section][offset + 7] != 0) {
                if ((GameState.tileObjects[section][offset + 8] & 0xff) < GameState.spriteSheets[8].getSequenceLength(GameState.tileObjects[section][offset + 7]) - 1) {
                    frame = GameState.spriteSheets[8].getFrameAt(anim, GameState.tileObjects[section][offset + 8] & 0xff);
                } else {
                    frame = GameState.spriteSheets[8].getFrameCount(anim) - 1;
                }
            } else {
                frame = GameState.spriteSheets[8].getFrameAt(anim, GameState.tickCount);
            }
            GameState.spriteSheets[8].getAnimationFrameBounds(GameState.boundsBuffer, anim, frame, x, y, transform & 7);
        }
        // Bounds are narrowed to short, matching the type of the tile-object table.
        GameState.tileObjects[section][offset + 9] = (short) GameState.boundsBuffer[0];
        GameState.tileObjects[section][offset + 10] = (short) GameState.boundsBuffer[1];
        GameState.tileObjects[section][offset + 11] = (short) GameState.boundsBuffer[2];
        GameState.tileObjects[section][offset + 12] = (short) GameState.boundsBuffer[3];
    }

    /**
     * Keeps the 36x36 minimap image in step with the player, redrawing only the map cells that
     * scroll into view. The image is used as a ring: drawMinimap shows it starting at left mod 36
     * and top mod 36, so a move of a few cells needs only thin strips redrawn.
     */
    private static void updateScrollBuffer() {
        if (GameState.minimapImage == null) {
            // The image and its Graphics are created on first use and reused afterwards.
            GameState.minimapImage = Image.createImage(36, 36);
            GameState.minimapGraphics = GameState.minimapImage.getGraphics();
        }
        // left and top are the minimap cells of the window's top-left corner, 18 cells before the
        // player's cell so the player sits in the middle. Example: player pixel x 720 at scale 4
        // gives 180 - 18 = 162.
        int left = ((GameState.player.x >> 8) / GameState.minimapScale - 18) / 1 * 1;
        int top = ((GameState.player.y >> 8) / GameState.minimapScale - 18) / 1 * 1;
        // Same window as last time: nothing has scrolled, so no cell is redrawn.
        if (left == GameState.minimapX && top == GameState.minimapY) {
            GameState.minimapX = left;
            GameState.minimapY = top;
            return;
        }
        // A scale change makes every cached cell wrong, so the remembered origin is set to -1, -1,
        // which forces the full redraw below.
        if (GameState.minimapScale != GameState.lastMinimapScale) {
            GameState.minimapX = -1;
            GameState.minimapY = -1;
            GameState.lastMinimapScale = GameState.minimapScale;
        }
        // A full redraw is needed when the origin is unset or the window moved 36 or more cells on
        // either axis, since the old and new windows then share no cells.
        if (GameState.minimapX == -1 && GameState.minimapY == -1
                || (left - GameState.minimapX > 0 ? left - GameState.minimapX : -(left - GameState.minimapX)) >= 36
                || (top - GameState.minimapY > 0 ? top - GameState.minimapY : -(top - GameState.minimapY)) >= 36) {
            GameController.drawMinimapArea(left, top, left + 36, top + 36);
        } else {
            // Otherwise two strips are redrawn: a vertical one covering the newly exposed columns
            // over the whole new height, and a horizontal one covering the newly exposed rows over
            // the columns both windows share. minX and maxX are the smaller and larger of the old
            // and new left edges.
            int minX = left >= GameState.minimapX ? GameState.minimapX : left;
            int minY = top >= GameState.minimapY ? GameState.minimapY : top;
            int maxX = left + GameState.minimapX - minX;
            int maxY = top + GameState.minimapY - minY;
            int stripLeft;
            // Moving right, new columns start at minX + 36; moving left they start at minX; the
            // width is the distance moved. Example: old left 100, new 103 gives columns 136 to
            // 139, the right edge of the new window 103..139.
            int stripRight = (stripLeft = GameState.minimapX < left ? minX + 36 : minX) - minX + maxX;
            if (stripLeft == stripRight) {
                if (left > GameState.minimapX) {
                    stripLeft--;
                } else if (left < GameState.minimapX) {
                    stripRight++;
                }
            }
            int stripTop;
            // Both choices equal the new top, so the vertical strip spans the new window's full 36
            // rows and also covers the corner the horizontal strip leaves out.
            int stripBase = stripTop = GameState.minimapY <= top ? maxY : minY;
            GameController.drawMinimapArea(stripLeft, stripTop, stripRight, stripBase + 36);
            // The horizontal strip runs from the larger left edge to the smaller left edge plus
            // 36, which is the span of columns present in both windows. Example: old top 50, new
            // top 53 gives rows 86 to 89.
            int rowLeft = maxX;
            int rowRight = minX + 36;
            int rowTop = GameState.minimapY < top ? minY + 36 : minY;
            int rowBottom = GameState.minimapY < top ? maxY + 36 : maxY;
            if (rowTop == rowBottom) {
                if (top > GameState.minimapY) {
                    rowTop--;
                } else if (top < GameState.minimapY) {
                    rowBottom++;
                }
            }
            GameController.drawMinimapArea(rowLeft, rowTop, rowRight, rowBottom);
        }
        // The new origin is kept so the next call can compute how far the window moved.
        GameState.minimapX = left;
        GameState.minimapY = top;
    }

    /**
     * Paints one frame of the scrolling credits: eases the scroll speed toward a target set by
     * keys, advances the scroll, renders each newly reached 14-pixel text line into a ring of ten
     * 14-pixel rows in GameState.bufferImage, and copies that ring to the screen area from row 17
     * in two pieces.
     */
    public static void paintFrame(Graphics graphics) {
        if (GameState.screenClearPending != 0) {
            GameState.screenClearPending = 0;
            try {
                graphics.setClip(0, 0, 128, 160);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            // Graphics.setColor(int) uses the low 24 bits as RGB, so -16777216 (0xFF000000) paints
            // black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            // The soft-key labels are drawn with their two arguments swapped when softKeysSwapped
            // is set.
            if (GameState.softKeysSwapped) {
                GameState.drawSoftKeys(7, 48);
            } else {
                GameState.drawSoftKeys(46, 7);
            }
        }
        // The target speed is in 1/256 pixel per call: 512 is 2 pixels. In keyCodeToMask bits,
        // 0x900 is digit key 8 or key code -2 and raises it to 2048; 0x404 is digit key 2 or key
        // code -1 and halves it, so holding both gives 1024.
        int speed = 512;
        if ((GameState.keysHeld & 0x900) != 0) {
            speed = 2048;
        }
        if ((GameState.keysHeld & 0x404) != 0) {
            speed >>= 1;
        }
        // The speed moves a quarter of the way to the target each call: (3 * old + target) >> 2.
        // Example: from 512 toward 2048 gives (1536 + 2048) >> 2 = 896.
        GameState.creditsSpeed = 3 * GameState.creditsSpeed + speed >> 2;
        // Integer easing can stop short of the target, e.g. from 2045 toward 2048 it computes
        // (6135 + 2048) >> 2 = 2045 again, so within 4 the speed snaps to the target.
        if ((GameState.creditsSpeed - speed > 0 ? GameState.creditsSpeed - speed : -(GameState.creditsSpeed - speed)) < 4) {
            GameState.creditsSpeed = speed;
        }
        // Only whole pixels are added to the scroll; the fractional 8 bits of creditsSpeed are
        // dropped each call.
        GameState.creditsScroll += GameState.creditsSpeed >> 8;
        if (GameState.creditsScroll >= GameState.creditsHeight) {
            GameState.creditsLine = -1;
            GameState.creditsScroll = 0;
        }
        int line = GameState.creditsScroll / 14;
        int lineOffset = GameState.creditsScroll % 14;
        // The ring index advances once per new line and wraps after 10, so the ten rows of 14
        // pixels (140 in all) hold the most recent lines.
        if (line != GameState.creditsLine) {
            GameState.creditsLine = line;
            GameState.creditsBufferRow++;
            if (GameState.creditsBufferRow == 10) {
                GameState.creditsBufferRow = 0;
            }
            int rowY;
            // The new line is written to the row before the current ring index; for index 0 that
            // is -14 + 140 = 126, the last row.
            if ((rowY = (GameState.creditsBufferRow - 1) * 14) < 0) {
                rowY += 140;
            }
            try {
                GameState.bufferGraphics.setClip(0, rowY, 128, 14);
            } catch (Exception ex) {
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
            }
            GameState.bufferGraphics.setColor(-16777216);
            GameState.bufferGraphics.fillRect(0, rowY, 128, 14);
            // Entries whose position band overlaps the line's 14-pixel band are drawn into the
            // ring row. The loop stops at the first entry starting below the band, so creditsLineY
            // must be in ascending order for every entry to be reached.
            int lineTop = line * 14;
            for (int entry = 0; entry < GameState.creditsLineCount; entry++) {
                int entryY = GameState.creditsLineY[entry];
                entryY += 3;
                if (entryY >= 0 && entryY + 14 >= lineTop) {
                    if (entryY > lineTop + 14) {
                        break;
                    }
                    GameState.creditsFont.setPalette(0);
                    AnimationData.beginDraw(GameState.bufferGraphics);
                    if (entry == 2) {
                        String text = new StringBuffer().append(AnimationData.toText(GameState.getText(1, 0 + entry)))
                                .append(GameState.textSuffix).toString();
                        GameState.creditsFont.drawText(AnimationData.toBytes(text), 64, rowY + entryY - lineTop, 17);
                    } else {
                        GameState.creditsFont.drawText(GameState.getText(1, 0 + entry), 64, rowY + entryY - lineTop, 17);
                    }
                    AnimationData.endDraw();
                }
            }
        }
        // The ring row holding the top visible line is placed at screen row 17 minus the in-line
        // offset. The first copy shows from that row to the ring's end, at most 126 rows; the
        // second copy fills the rest from the ring's start. Example: index 8 (row 112) with offset
        // 5 gives 140 - 112 - 5 = 23 rows, then 103 rows from the ring top at screen row 40.
        int rowOffset = GameState.creditsBufferRow * 14;
        int remaining;
        int visible;
        if ((visible = (remaining = 140 - rowOffset) - lineOffset) > 0) {
            if (visible > 126) {
                visible = 126;
            }
            try {
                graphics.setClip(0, 17, 128, visible);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(GameState.bufferImage, 0, 17 - lineOffset - rowOffset, 20);
        }
        if (visible < 126) {
            try {
                graphics.setClip(0, 17 + visible, 128, 126 - visible);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.drawImage(GameState.bufferImage, 0, 17 + visible, 20);
        }
        // The clip is put back to the full 128x160 screen for whatever draws next.
        try {
            graphics.setClip(0, 0, 128, 160);
        } catch (Exception ex) {
            graphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Applies a pickup or reward command and shows its message. Command 4 does nothing; every
     * other command takes its text from string 80 + command, and all but command 6 end by showing
     * that text.
     */
    public static void handleCommand(int command, int amount) {
        if (command == 4) {
            return;
        }
        String message = AnimationData.toText(GameController.getString(81 + (command - 1)));
        switch (command) {
            case 1:
            case 2:
            case 3:
                {
                    // Commands 1 to 3 map to item slots 1 to 3. A slot value keeps the spare clip
                    // count in its high 16 bits and loaded rounds in its low 16 bits.
                    int slot = 1 + (command - 1);
                    int current = GameState.itemSlots[GameState.characterIndex][slot];
                    int added = amount;
                    if (command != 1) {
                        int updated;
                        // An empty slot gets one clip loaded to full capacity and amount - 1
                        // spares. Example: amount 3 and capacity 30 gives (2 << 16) | 30. If that
                        // slot is the weapon in hand, reloading is set so updatePlayer runs its
                        // reload step.
                        if (current == 0) {
                            updated = added - 1 << 16 | GameState.itemCapacity[slot];
                            if (slot == GameState.player.attributes[3]) {
                                GameState.reloading = true;
                            }
                        } else {
                            int clips;
                            // A slot that already holds something gains amount spare clips, capped
                            // at 4095, while its loaded rounds stay as they were. Example: (2 <<
                            // 16) | 10 plus 3 gives (5 << 16) | 10.
                            int total = (clips = current >> 16) + added;
                            int rounds;
                            updated = (rounds = current & 0xffff) + ((total > 4095 ? 4095 : total) << 16);
                        }
                        GameState.itemSlots[GameState.characterIndex][slot] = updated;
                    }
                    // On foot, picking up a higher-numbered slot than the one in hand switches to
                    // it; command 1 only does this switch and leaves the slot value untouched.
                    if (GameState.onFoot && GameState.player.attributes[3] < slot && slot <= 4) {
                        GameState.player.attributes[3] = (byte) slot;
                    }
                    // Bit 4 of hudDirty makes drawHud redraw the weapon area on the next frame.
                    GameState.hudDirty |= 4;
                    break;
                }
            case 6:
                // Money rewards show the formatted amount followed by string 86 and return early,
                // so the generic message is not shown as well.
                GameLoop.addMoney(amount);
                GameController.showMessage(new StringBuffer().append(GameState.formatAmount(amount)).append(" ")
                        .append(AnimationData.toText(GameController.getString(86))).toString(), 1, false);
                return;
            case 7:
                {
                    // Adds a random bonus to one of the odd entries of statCounters (index stat *
                    // 2 + 1).
                    int stat = GameController.randomRange(0, 7);
                    int bonus = GameController.randomRange(1, 16);
                    GameState.statCounters[stat * 2 + 1] += bonus;
                    break;
                }
            case 8:
                GameController.applyBonus();
                break;
            case 9:
                // In mission type 36 each such pickup counts toward the goal, and the message gets
                // a second line reading count / goal.
                if (GameState.missionType == 36) {
                    GameState.missionCount++;
                    message = new StringBuffer().append(message).append("\n").append(GameState.missionCount).append(" / ")
                            .append(GameState.missionGoal).toString();
                }
                break;
            case 10:
                // Restores the player to full health: stats[1] is the maximum, and playerHealth
                // mirrors stats[0] for the HUD bar redrawn through bit 2.
                GameState.player.stats[0] = GameState.player.stats[1];
                GameState.playerHealth = GameState.player.stats[0];
                GameState.hudDirty |= 2;
                break;
            default:
                break;
        }
        // The last argument is true here and false for money rewards; its meaning is defined by
        // GameController.showMessage.
        GameController.showMessage(message, 1, true);
    }

    /**
     * Handles menu keys for one frame: moves the selection, changes the buy or sell quantity or
     * mode in shop menus, and runs the commands bound to the soft keys and the select key. Entries
     * 1 to length - 3 of currentMenu are the items; entry 0 is the title drawn by drawSprites.
     */
    public static void updateSelection() {
        if (GameState.menuItemCount > 0) {
            // Normal menus move the selection; with menuFocus 2 the quantity is adjusted; with
            // menuFocus 1 or unlimitedTrade the buy or sell mode is chosen.
            if (!GameState.unlimitedTrade && GameState.menuFocus != 1 && GameState.menuFocus != 2) {
                // In keyCodeToMask bits, 0x404 (digit 2 or code -1) moves up and 0x900 (digit 8 or
                // code -2) moves down, wrapping between the first and last item.
                if ((GameState.keysPressed & 0x404) != 0) {
                    GameState.menuTransition = 2;
                    GameState.previousSelection = GameState.selection;
                    GameState.menuDirty = 1;
                    // Items with bit 0x20000 or 0x80000 set are skipped. At least one item must
                    // have neither bit, or this loop never ends.
                    do {
                        GameState.selection--;
                        if (GameState.selection <= 0) {
                            GameState.selection = GameState.currentMenu.length - 3;
                        }
                    } while ((GameState.currentMenu[GameState.selection] & 0xa0000) != 0);
                    // When the selection comes back to where it started there is no previous item
                    // to animate away from, so previousSelection becomes -1.
                    if (GameState.previousSelection == GameState.selection) {
                        GameState.previousSelection = -1;
                    }
                } else if ((GameState.keysPressed & 0x900) != 0) {
                    GameState.menuTransition = 2;
                    GameState.previousSelection = GameState.selection;
                    GameState.menuDirty = 1;
                    do {
                        GameState.selection++;
                        if (GameState.selection > GameState.currentMenu.length - 3) {
                            GameState.selection = 1;
                        }
                    } while ((GameState.currentMenu[GameState.selection] & 0xa0000) != 0);
                    if (GameState.previousSelection == GameState.selection) {
                        GameState.previousSelection = -1;
                    }
                }
            } else if (GameState.menuFocus == 2) {
                // Quantity changes use held keys, so it repeats every frame while held: 0x1010
                // (digit 4 or code -3) lowers it, never below 0.
                if ((GameState.keysHeld & 0x1010) != 0) {
                    GameState.quantity--;
                    if (GameState.quantity < 0) {
                        GameState.quantity = 0;
                    }
                }
                // 0x2040 (digit 6 or code -4) raises it, then undoes the step if it passes the
                // stock for the item or what can be afforded. Indexes are (selection - 1) * 2 for
                // the unit value and + 1 for the stock; e.g. selection 3 uses entries 4 and 5.
                if ((GameState.keysHeld & 0x2040) != 0) {
                    GameState.quantity++;
                    if (GameState.buying) {
                        // When buying, the cost is checked against the character's money plus
                        // missionMoney.
                        if (GameState.quantity > GameState.buyTable[(GameState.selection - 1 << 1) + 1]
                                || GameState.quantity * GameState.buyTable[GameState.selection - 1 << 1]
                                        > GameState.money[GameState.characterIndex] + GameState.missionMoney) {
                            GameState.quantity--;
                        }
                    } else if (GameState.quantity > GameState.sellTable[(GameState.selection - 1 << 1) + 1]
                            || GameState.quantity * GameState.sellTable[GameState.selection - 1 << 1] > GameState.buyTable[14]) {
                        GameState.quantity--;
                    }
                }
            } else {
                // The same left and right keys pick buying or selling, each only when
                // unlimitedTrade is set or the matching table shows stock.
                if ((GameState.keysPressed & 0x1010) != 0
                        && (GameState.unlimitedTrade || GameState.buyTable[(GameState.selection - 1 << 1) + 1] > 0)) {
                    GameState.buying = true;
                    GameState.menuDirty = 1;
                }
                if ((GameState.keysPressed & 0x2040) != 0
                        && (GameState.unlimitedTrade || GameState.sellTable[(GameState.selection - 1 << 1) + 1] != 0)) {
                    GameState.buying = false;
                    GameState.menuDirty = 1;
                }
            }
        }
        // 0x408000 is key code -7 or -11 and runs leftCommand; 0x810000 is code -6 or -8 and runs
        // the selected entry, not rightCommand. A value of 7 in either command disables that key.
        if ((GameState.keysPressed & 0x408000) != 0) {
            if (GameState.leftCommand != 7) {
                GameLoop.executeCommand(GameState.leftCommand);
                return;
            }
        } else if ((GameState.keysPressed & 0x810000) != 0) {
            if (GameState.rightCommand != 7) {
                GameLoop.executeCommand(GameState.currentMenu[GameState.selection]);
                return;
            }
        } else if ((GameState.keysPressed & 0x4020) != 0 && (GameState.currentMenu[GameState.selection] & 0x10000) == 0
                && GameState.menuItemCount > 0) {
            GameLoop.executeCommand(GameState.currentMenu[GameState.selection]);
        }
    }

    /**
     * Draws an image (anim < 0, frame is then the image index) or an animation frame into the
     * 144x144 wrapping map buffer at world position x, y in 1/256 pixels, then marks the affected
     * columns dirty. The buffer is a ring, so a sprite crossing its right or bottom edge is drawn
     * up to four times, each copy clipped to one quadrant.
     */
    public static void drawWrappedLayer(AnimationData sheet, int anim, int frame, int x, int y, int transform) {
        int savedPalette = sheet.palette;
        if (anim < 0) {
            sheet.getImageBounds(GameState.layerBounds, frame, x, y);
        } else {
            sheet.getAnimationFrameBounds(GameState.layerBounds, anim, frame, x, y, transform);
        }
        // The buffer's content is aligned to 12-pixel tiles, so the camera is snapped down to a
        // tile boundary. Example: cameraX 170 gives tileLeft 168.
        int tileLeft = GameState.cameraX / 12 * 12;
        int tileTop = GameState.cameraY / 12 * 12;
        int boundsLeft = (GameState.layerBounds[0] >> 8) - tileLeft;
        int boundsTop = (GameState.layerBounds[1] >> 8) - tileTop;
        int drawX = (x >> 8) - tileLeft;
        int drawY = (y >> 8) - tileTop;
        // wrapX and wrapY are where tileLeft and tileTop fall inside the ring. Example: tileLeft
        // 168 gives wrapX 24, so pixels 0..119 from tileLeft map to buffer columns 24..143 and the
        // rest wrap to 0.
        int wrapX = tileLeft % 144;
        int wrapY = tileTop % 144;
        int bufferX = drawX + wrapX;
        int bufferY = drawY + wrapY;
        int boundsRight = boundsLeft + (GameState.layerBounds[2] - GameState.layerBounds[0]);
        int boundsBottom = boundsTop + (GameState.layerBounds[3] - GameState.layerBounds[1]);
        // spanX and spanY are the room from the wrap point to the ring's right and bottom edges;
        // bounds beyond them continue at buffer position minus 144.
        int spanX = 144 - wrapX;
        int spanY = 144 - wrapY;
        AnimationData.beginDraw(GameState.bufferGraphics);
        // Top-left copy: the part of the bounds inside the unwrapped quadrant.
        if (boundsLeft < spanX && boundsTop < spanY) {
            try {
                GameState.bufferGraphics.setClip(wrapX, wrapY, spanX, spanY);
            } catch (Exception ex) {
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
            }
            if (anim < 0) {
                sheet.drawImage(frame, bufferX, bufferY, transform);
            } else {
                sheet.drawFrame(anim, frame, bufferX, bufferY, transform);
            }
        }
        // Right overflow: the same sprite shifted left by 144 and clipped to the columns before
        // wrapX.
        if (boundsRight > spanX && boundsTop < spanY) {
            try {
                GameState.bufferGraphics.setClip(0, wrapY, wrapX, spanY);
            } catch (Exception ex) {
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
            }
            if (anim < 0) {
                sheet.drawImage(frame, bufferX - 144, bufferY, transform);
            } else {
                sheet.drawFrame(anim, frame, bufferX - 144, bufferY, transform);
            }
        }
        // Corner overflow: shifted by 144 on both axes.
        if (boundsRight > spanX && boundsBottom > spanY) {
            try {
                GameState.bufferGraphics.setClip(0, 0, wrapX, wrapY);
            } catch (Exception ex) {
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
            }
            if (anim < 0) {
                sheet.drawImage(frame, bufferX - 144, bufferY - 144, transform);
            } else {
                sheet.drawFrame(anim, frame, bufferX - 144, bufferY - 144, transform);
            }
        }
        // Bottom overflow: shifted up by 144 and clipped to the rows before wrapY.
        if (boundsLeft < spanX && boundsBottom > spanY) {
            try {
                GameState.bufferGraphics.setClip(wrapX, 0, spanX, wrapY);
            } catch (Exception ex) {
                GameState.bufferGraphics.setClip(0, 0, 128, 160);
            }
            if (anim < 0) {
                sheet.drawImage(frame, bufferX, bufferY - 144, transform);
            } else {
                sheet.drawFrame(anim, frame, bufferX, bufferY - 144, transform);
            }
        }
        // After drawing, the palette is restored and the clip reset to the whole 144x144 buffer so
        // later buffer drawing is not limited to the last quadrant.
        AnimationData.endDraw();
        sheet.setPalette(savedPalette);
        try {
            GameState.bufferGraphics.setClip(0, 0, 144, 144);
        } catch (Exception ex) {
            GameState.bufferGraphics.setClip(0, 0, 128, 160);
        }
        // Passes the left and top pixel of the bounds and the right edge (left plus width) to
        // GameScene.markDirtyColumns.
        GameScene.markDirtyColumns(GameState.layerBounds[0] >> 8, GameState.layerBounds[1] >> 8,
                (GameState.layerBounds[0] >> 8) + (GameState.layerBounds[2] - GameState.layerBounds[0]), false);
    }

    /**
     * Rerolls trade prices and stock when a refresh is due, the player's district changed, the
     * nearby NPC changed, or interactionType is 2. Results go into priceTable rows;
     * currentDistrict and lastNpc are updated at the end so the next call only rerolls on a new
     * change.
     */
    public static void updatePrices() {
        int district = GameController.getDistrictAt(GameState.player.x, GameState.player.y);
        if (GameState.isPriceRefreshDue() || GameState.currentDistrict != district || GameState.lastNpc != GameState.nearbyNpc
                || GameState.interactionType == 2) {
            // Every NPC in list 2 carrying flag 0x20000 gets a new stats[6] from randomRange(300,
            // 500); spawnEnemy gives the same range when it sets that flag.
            for (Sprite npc = GameState.entityLists[2]; npc != null; npc = npc.next) {
                if ((npc.flags & 0x20000) != 0) {
                    npc.stats[6] = (short) GameController.randomRange(300, 500);
                }
            }
            // Away from a shop and still in the same district, only row 0 is filled: entry 14
            // takes the nearby NPC's stats[6] (0 if none), and the seven items use npcPriceData.
            if (GameState.interactionType < 0 && GameState.currentDistrict == district) {
                GameState.priceTable[0][14] = GameState.nearbyNpc != null ? GameState.nearbyNpc.stats[6] : (short) 0;
                for (int item = 0; item < 7; item++) {
                    // Each item gets its own variation, randomRange(0, 200) - 100, passed to both
                    // computePrice (written to odd entries) and computeStock (written to even
                    // entries).
                    int variation = GameController.randomRange(0, 200) - 100;
                    GameState.priceTable[0][item * 2 + 1] = (short) GameState.computePrice(GameState.npcPriceData, item, variation);
                    GameState.priceTable[0][item * 2] = (short) GameState.computeStock(GameState.npcPriceData, item, variation);
                }
            } else {
                // Otherwise three rows are filled, one per shop; marketData has 4 shorts per entry
                // and entry item * 3 + shop.
                for (int shop = 0; shop < 3; shop++) {
                    int baseVariation = GameController.randomRange(0, 200) - 100;
                    GameState.priceTable[shop][14] = (short) GameState.computeBasePrice(shop, baseVariation);
                    for (int item = 0; item < 7; item++) {
                        int entry = item * 3 + shop;
                        int variation = GameController.randomRange(0, 200) - 100;
                        GameState.priceTable[shop][item * 2 + 1] = (short) GameState.computePrice(GameState.marketData, entry, variation);
                        GameState.priceTable[shop][item * 2] = (short) GameState.computeStock(GameState.marketData, entry, variation);
                        // With the same NPC as last time, a marketData entry whose third short is
                        // non-zero and fourth short is zero has its third short counted up by one,
                        // to at most 50; a value of -1 first becomes 0, so -1 ends as 1.
                        if (GameState.lastNpc == GameState.nearbyNpc && GameState.marketData[entry * 4 + 2] != 0
                                && GameState.marketData[entry * 4 + 3] == 0) {
                            if (GameState.marketData[entry * 4 + 2] == -1) {
                                GameState.marketData[entry * 4 + 2] = 0;
                            }
                            GameState.marketData[entry * 4 + 2]++;
                            if (GameState.marketData[entry * 4 + 2] > 50) {
                                GameState.marketData[entry * 4 + 2] = 50;
                            }
                        }
                    }
                }
            }
            // Remembering the NPC and district here is what stops the next call from rerolling
            // again until one of them changes.
            GameState.lastNpc = GameState.nearbyNpc;
            GameState.currentDistrict = (byte) district;
        }
    }

    /**
     * Sets cameraGoalX and cameraGoalY (1/256 pixels) ahead of cameraTarget in its direction of
     * travel, and cameraVelX and cameraVelY from its velocity; updateCamera then moves toward
     * them. Camera modes 2 and 3 are left untouched.
     */
    public static void updateCameraTarget() {
        if (GameState.cameraMode != 3 && GameState.cameraMode != 2) {
            int velocityX = GameState.cameraTarget.velocityX;
            int velocityY = GameState.cameraTarget.velocityY;
            // In mode 0, a player in a vehicle (flags & 3 == 3) with a zero velocity component
            // looks ahead by a default for its direction rounded down to a multiple of 4: 0 gives
            // +2560 x, 8 gives -2560 x, 4 gives -3840 y, 12 gives +3840 y.
            if (GameState.cameraMode == 0) {
                if (GameState.cameraTarget == GameState.player && (GameState.cameraTarget.flags & 3) == 3) {
                    int defaultX = 0;
                    int defaultY = 0;
                    int direction;
                    if ((direction = GameState.cameraTarget.attributes[1] >> 2 << 2) == 0) {
                        defaultX = 2560;
                    }
                    if (direction == 8) {
                        defaultX = -2560;
                    }
                    if (direction == 4) {
                        defaultY = -3840;
                    }
                    if (direction == 12) {
                        defaultY = 3840;
                    }
                    velocityX = velocityX == 0 ? defaultX : velocityX;
                    velocityY = velocityY == 0 ? defaultY : velocityY;
                } else if ((GameState.player.flags & 8) == 0 && GameState.player.velocityX == 0 && GameState.player.velocityY == 0) {
                    GameState.cameraVelX = 0;
                    GameState.cameraVelY = 0;
                    return;
                }
            }
            // Vehicle look-ahead grows with speed relative to vehicleStats[0][6]. Example: speed
            // 600 with 1200 gives 600 * 16 / 12 * 20 / 1200 = 13. Other targets use 10.
            int lookAhead;
            if ((GameState.cameraTarget.flags & 3) == 3) {
                lookAhead = GameState.cameraTarget.speed * 16 / 12 * 20 / Sprite.vehicleStats[0][6];
            } else {
                lookAhead = 10;
            }
            // Camera velocity is the target's velocity in whole pixels scaled by 12/16.
            GameState.cameraVelX = (velocityX >> 8) * 12 / 16;
            GameState.cameraVelY = (velocityY >> 8) * 12 / 16;
            // For 200 time units after the player's last turn (lastTurnTime is set in
            // updatePlayer), look-ahead and velocity are zero so the view does not swing while
            // turning.
            if (GameState.cameraTarget == GameState.player && GameState.currentTime - GameState.lastTurnTime >= 0L
                    && GameState.currentTime - GameState.lastTurnTime < 200L) {
                lookAhead = 0;
                GameState.cameraVelX = 0;
                GameState.cameraVelY = 0;
            }
            // While reversing (reverseDirection set in updateDriving) the reverse direction is
            // used and look-ahead points backward.
            byte direction = GameState.cameraTarget.attributes[1];
            if (Sprite.reverseDirection >= 0) {
                direction = Sprite.reverseDirection;
                lookAhead *= -1;
            }
            // A target that is neither the player nor in a vehicle is simply centered: 16384 and
            // 16512 are 64 and 64.5 pixels, half of the 128 by 129 map view.
            if (GameState.cameraTarget != GameState.player && (GameState.cameraTarget.flags & 3) != 3) {
                GameState.cameraGoalX = GameState.cameraTarget.getCenterX() - 16384;
                GameState.cameraGoalY = GameState.cameraTarget.getCenterY() - 16512;
                return;
            }
            // The direction is one of 16 steps; the same 256 - direction * 16 angle form is used
            // for vehicle heading in updateDriving.
            int dirX = GameController.sine(256 - direction * 16);
            int dirY = GameController.cosine(256 - direction * 16);
            int offsetX = 0;
            int offsetY = 0;
            if (dirX != 0) {
                offsetX = (dirX >= 0 ? 1 : -1) * 3072;
            }
            if (dirY != 0) {
                offsetY = (dirY >= 0 ? 1 : -1) * 3072;
            }
            // The goal adds a fixed 3072 (12 pixels) toward each non-zero axis of travel plus the
            // scaled look-ahead; y uses 129 where x uses 128.
            GameState.cameraGoalX = offsetX + GameState.cameraTarget.getCenterX() - 16384 + lookAhead * 12 / 16 * 128 * dirX / 50;
            GameState.cameraGoalY = offsetY + GameState.cameraTarget.getCenterY() - 16512 + lookAhead * 12 / 16 * 129 * dirY / 50;
        }
    }

    /**
     * Initializes a recycled pedestrian as a cop or civilian at x, y (1/256 pixels) and sets its
     * weapon (attributes[3]), a secondary value in attributes[8], flags and sometimes hostile
     * behavior. pathInfo is passed through to initialize; trySpawnEntity passes -1, which
     * updateEntities treats as a free roamer for despawning.
     */
    public static void spawnEnemy(Sprite npc, int x, int y, boolean isCop, int pathInfo) {
        int weak = 0;
        int sheetIndex = 4;
        if (GameController.randomRange(0, 100) < 50) {}
        int type = 4;
        // Cops use type 2. Otherwise, when randomRange(0, 100) is below 30, the NPC is one of
        // types 0 or 1 from sheet 5 and marked weak; all others are type 4 from sheet 4.
        if (isCop) {
            type = 2;
        } else if (GameController.randomRange(0, 100) < 30) {
            type = GameController.randomRange(0, 1);
            sheetIndex = 5;
            weak = 1;
        }
        // Weak NPCs get half the health listed for their type.
        int health = GameState.typeHealth[type] / (weak != 0 ? 2 : 1);
        npc.initialize((byte) 8, x >> 8, y >> 8, GameState.spriteSheets[sheetIndex], type, (byte) 1, 2, health, 85, 35, pathInfo);
        // Cops carry flag 0x20, which updateEntities counts and addExperience reacts to, and a
        // weapon slot set by wanted level: 1 below level 3, 2 at level 3, 3 above.
        if (isCop) {
            npc.flags |= 0x20;
            if (GameState.wantedLevel < 3) {
                npc.attributes[3] = 1;
            } else if (GameState.wantedLevel == 3) {
                npc.attributes[3] = 2;
            } else {
                npc.attributes[3] = 3;
            }
            npc.attributes[8] = (byte) (npc.attributes[3] - 1);
            return;
        }
        // Weak NPCs are unarmed, get flag 0x80000000, and sometimes a random attributes[8] in
        // randomRange(6, 8).
        if (weak != 0) {
            npc.attributes[3] = 0;
            if (GameController.randomRange(0, 100) < 25) {
                npc.attributes[8] = (byte) GameController.randomRange(6, 8);
            }
            npc.flags |= 0x80000000;
            return;
        }
        // roll is a percentage draw reused below for the hostility test and the weighted pick.
        int roll = GameController.randomRange(0, 100);
        byte weapon = 0;
        // Every 20th regular spawn, when unlock 1 is held (the mission snapshot while a mission
        // runs, or the live value) and the first character is played, gets flag 0x20000, value 3
        // and a stats[6] in randomRange(300, 500); updatePrices rerolls that stat for NPCs with
        // this flag.
        GameState.specialSpawnCounter++;
        if (GameState.specialSpawnCounter >= 20 && (GameState.missionIndex >= 0 && GameState.savedUnlocks[1] == 1 || GameState.unlocks[1] == 1)
                && GameState.characterIndex == 0) {
            weapon = 3;
            npc.flags |= 0x20000;
            GameState.specialSpawnCounter = 0;
            npc.stats[6] = (short) GameController.randomRange(300, 500);
        } else {
            npc.flags &= ~0x20000;
            // aggressionTable is indexed by the aggression percentage scaled to the table length.
            // A roll below that entry makes the NPC attack the player (behavior 9) and rerolls
            // from typeWeights[0] to 100.
            if (roll < GameState.aggressionTable[GameState.aggression * GameState.aggressionTable.length / 100]) {
                npc.setBehavior((byte) 9, GameState.player);
                roll = GameController.randomRange(GameState.typeWeights[0], 100);
            }
            // Weighted pick: weights are subtracted until roll goes negative, then the index is
            // stepped back. Example: weights 50, 30, 20 and roll 60 gives 10 then -20, weapon 2,
            // stepped back to 1.
            while (roll >= 0) {
                roll -= GameState.typeWeights[weapon];
                weapon++;
            }
            if (weapon > 0) {
                weapon--;
            }
        }
        // Regular NPCs hold weapon slot 1; the picked value only reaches attributes[8], as weapon
        // - 1, when both the 25 and the 20 checks below pass.
        npc.attributes[3] = 1;
        if (GameController.randomRange(0, 100) < 25) {
            if (GameController.randomRange(0, 100) < 20) {
                npc.attributes[8] = (byte) (weapon - 1);
                return;
            }
            npc.attributes[8] = (byte) GameController.randomRange(6, 8);
        }
    }

    /**
     * Draws five stepped speed bars and a numeric readout for the player's vehicle in the bottom
     * HUD. Each bar covers a fifth of vehicleStats[vehicleType][6] and is full, partly filled or
     * black.
     */
    private static void drawSpeedometer() {
        int speed = GameState.player.speed > 0 ? GameState.player.speed : -GameState.player.speed;
        GameState.screenGraphics.setColor(16777215);
        GameState.screenGraphics.drawLine(86, 151, 86, 153);
        short maxSpeed = Sprite.vehicleStats[Sprite.vehicleType][6];
        for (int bar = 0; bar < 5; bar++) {
            // Example: maximum 1000 gives bar 2 the range 400 to 600.
            int low = maxSpeed * bar / 5;
            int high = maxSpeed * (bar + 1) / 5;
            GameState.screenGraphics.setColor(16777215);
            GameState.screenGraphics.drawRect(87 + bar * 4, 151 - bar - 1, 4, 2 + bar + 1);
            // Full bars fade from green-yellow to red: bars 0 to 2 get red 153, 204, 255 with
            // green 255, bars 3 and 4 get green 102 and 0 with red 255.
            if (high <= speed) {
                if (bar > 2) {
                    GameState.screenGraphics.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
                } else {
                    GameState.screenGraphics.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
                }
                GameState.screenGraphics.fillRect(87 + bar * 4, 151 - bar, 4, 2 + bar);
            } else if (low < speed && high > speed) {
                if (bar > 2) {
                    GameState.screenGraphics.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
                } else {
                    GameState.screenGraphics.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
                }
                int filled = 4 * (speed - low) / (high - low);
                GameState.screenGraphics.fillRect(87 + bar * 4, 151 - bar, filled, 2 + bar);
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(87 + bar * 4 + filled, 151 - bar, 4 - filled, 2 + bar);
            } else {
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(87 + bar * 4, 151 - bar, 4, 2 + bar);
            }
        }
        int scaled;
        int squared;
        // The readout shows (speed / 27) squared / 100. Example: speed 540 gives 20 * 20 / 100 =
        // 4.
        GameLoop.drawCounter(117, 147, -1, -1, (squared = (scaled = GameState.player.speed / 27) * scaled) / 100);
    }

    /**
     * Scrolls the 144x144 map buffer to the camera, redrawing only the 12-pixel tiles that come
     * into view, in the same way updateScrollBuffer does for the minimap. Setting bufferTileX and
     * bufferTileY to -1 before calling forces a full redraw, as startLevel does.
     */
    public static void drawBackground() {
        // In scene mode the scene camera is updated instead, except in mission type 37 with
        // missionScore 1, and no tiles are redrawn.
        if (GameState.sceneMode) {
            if (GameState.missionType != 37 || GameState.missionScore != 1) {
                GameController.updateSceneCamera();
            }
            return;
        }
        // Entering another section invalidates the whole buffer.
        if (GameState.currentSection != GameState.lastSection) {
            GameState.bufferTileX = -1;
            GameState.bufferTileY = -1;
            GameLoop.resetScrollBuffer();
            GameState.lastSection = GameState.currentSection;
        }
        // Section 22 is never scrolled or redrawn here.
        if (GameState.currentSection == 22) {
            return;
        }
        int cameraX = GameState.cameraX;
        int cameraY = GameState.cameraY;
        // Tile coordinates are camera pixels divided by 12; the old tile position comes from the
        // last camera pixels kept in bufferPixelX and bufferPixelY.
        int tileX = cameraX / 12;
        int tileY = cameraY / 12;
        int oldTileX = GameState.bufferPixelX / 12;
        int oldTileY = GameState.bufferPixelY / 12;
        // Still in the same tile: only the pixel position is updated, since drawMapBuffer handles
        // the sub-tile offset.
        if (tileX == GameState.bufferTileX && tileY == GameState.bufferTileY) {
            GameState.bufferPixelX = cameraX;
            GameState.bufferPixelY = cameraY;
            return;
        }
        // A full redraw of 12x12 tiles happens when nothing is cached or the camera moved 12 tiles
        // or more on either axis.
        if (GameState.bufferTileX == -1 && GameState.bufferTileY == -1
                || (tileX - oldTileX > 0 ? tileX - oldTileX : -(tileX - oldTileX)) >= 12
                || (tileY - oldTileY > 0 ? tileY - oldTileY : -(tileY - oldTileY)) >= 12) {
            GameScene.redrawTiles(tileX, tileY, tileX + 12, tileY + 12);
        } else {
            // The rest mirrors updateScrollBuffer: minX and maxX are the smaller and larger tile
            // columns, and the direction of motion is judged from the pixel camera.
            int minX = cameraX >= GameState.bufferPixelX ? oldTileX : tileX;
            int minY = cameraY >= GameState.bufferPixelY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int stripLeft;
            // Moving right, new columns start at minX + 12; moving left at minX. Example: from
            // tile 20 to 22 gives columns 32 to 34.
            int stripRight = (stripLeft = GameState.bufferPixelX < cameraX ? minX + 12 : minX) - minX + maxX;
            if (stripLeft == stripRight) {
                if (cameraX > GameState.bufferPixelX) {
                    stripLeft--;
                } else if (cameraX < GameState.bufferPixelX) {
                    stripRight++;
                }
            }
            int stripTop;
            // stripTop is the new top tile, so the vertical strip covers the full new height,
            // corners included.
            int stripBase = stripTop = GameState.bufferPixelY <= cameraY ? maxY : minY;
            GameScene.redrawTiles(stripLeft, stripTop, stripRight, stripBase + 12);
            // The horizontal strip covers the columns both windows share, over the newly exposed
            // rows.
            int rowLeft = maxX;
            int rowRight = minX + 12;
            int rowTop = GameState.bufferPixelY < cameraY ? minY + 12 : minY;
            int rowBottom = GameState.bufferPixelY < cameraY ? maxY + 12 : maxY;
            if (rowTop == rowBottom) {
                if (cameraY > GameState.bufferPixelY) {
                    rowTop--;
                } else if (cameraY < GameState.bufferPixelY) {
                    rowBottom++;
                }
            }
            GameScene.redrawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
        // Both tile and pixel positions are saved; the tile pair is what the early return compares
        // against.
        GameState.bufferTileX = tileX;
        GameState.bufferTileY = tileY;
        GameState.bufferPixelX = cameraX;
        GameState.bufferPixelY = cameraY;
    }

    /**
     * Tries once to add a pedestrian at a spawn point near one of the four view slots, returning
     * true only when one was placed without collisions. Nothing happens when list 2 already holds
     * pedestrianLimit entries or more.
     */
    public static boolean trySpawnEntity() {
        int missing;
        if ((missing = GameState.pedestrianLimit - GameState.entityCounts[2]) > 0) {
            int attempts = 0;
            // pickSpawnSlot chooses one of the four slots kept by updateTileIndexes; if its
            // section has no spawn points, the player's section is used instead.
            int slot = GameController.pickSpawnSlot();
            int section = GameState.slotSection[slot];
            if (GameState.spawnPoints[section] == null) {
                section = GameState.playerSection;
                if (GameState.spawnPoints[section] == null) {
                    return false;
                }
            }
            // Spawn-point coordinates are relative to the zone origin, so the origin is shifted
            // into 1/256 pixels and added.
            int originX = GameState.zoneOriginX[GameState.slotZone[slot]] << 8;
            int originY = GameState.zoneOriginY[GameState.slotZone[slot]] << 8;
            int pointCount;
            // Spawn points are 5 shorts each; a section with none gives up.
            if ((pointCount = GameState.spawnPoints[section].length / 5) == 0) {
                return false;
            }
            int point = GameController.randomRange(0, pointCount);
            int pointX;
            int pointY;
            int distance;
            // Starting after a random point, points are tried in turn, wrapping at the end. A
            // point is rejected when either corner test (12 pixels left and 24 up, or 12 right) is
            // on screen, or its distance is negative or beyond despawnDistances[2] * 12. In scene
            // mode the distance is a squared pixel distance from a point offset from cameraFixedX
            // and cameraFixedY.
            do {
                point++;
                point %= pointCount;
                pointX = EntityLogic.spawnPointX(section, point) + originX;
                pointY = EntityLogic.spawnPointY(section, point) + originY;
                if (GameState.sceneMode) {
                    int dx = (pointX >> 8) - (GameState.cameraFixedX + 32768 >> 8);
                    int dy = (pointY >> 8) - (GameState.cameraFixedY + 33024 >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = GameState.player.distanceToPoint(pointX, pointY);
                }
            } while (attempts++ < pointCount
                    && (GameState.isVisible(pointX - 3072, pointY - 6144) || GameState.isVisible(pointX + 3072, pointY)
                            || distance < 0 || distance > GameState.despawnDistances[2] * 12));
            // Every point was tried without success.
            if (attempts >= pointCount) {
                return false;
            }
            int spawnX = EntityLogic.spawnPointX(section, point) + originX;
            int spawnY = EntityLogic.spawnPointY(section, point) + originY;
            // Past progress level 5, the new pedestrian is a cop when cop spawning is in its
            // active phase (copTimer above 0) and cops make up no more than copRatio percent of
            // list 2, or when the slot's zone is 31 and fewer than 3 cops exist. The
            // entityCounts[2] != 0 test guards the division.
            boolean isCop = GameState.progressLevel > 5 && GameState.entityCounts[2] != 0
                    && (GameState.copTimer > 0 && GameState.copCounts[0] * 100 / GameState.entityCounts[2] <= GameState.copRatio
                            || GameState.slotZone[slot] == 31 && GameState.copCounts[0] < 3);
            // The position is moved by randomRange(-768, 1024), a few pixels, so pedestrians at
            // the same point do not stack exactly.
            int jitterX = spawnX + GameController.randomRange(-768, 1024);
            int jitterY = spawnY + GameController.randomRange(-768, 1024);
            Sprite npc;
            // allocateEntity(2) puts the new sprite in list 2, so a failed placement must be
            // undone with removeFromList on that list.
            spawnEnemy(npc = GameController.allocateEntity(2), jitterX, jitterY, isCop, -1);
            npc.setPathNode(section, point);
            npc.setDirection(GameController.randomRange(0, 4) << 2);
            npc.refreshFrame();
            // The pedestrian is kept only if it overlaps neither the map nor anything in list 3.
            if (!npc.collidesWithMap(false) && !npc.collidesWithList(GameState.entityLists[3], true, false)) {
                return true;
            }
            removeFromList(2, npc);
            return false;
        }
        return false;
    }

    /**
     * Updates every entity in the five lists for one frame, counts active cops, decides whether a
     * cop can see the player, despawns distant entities every third call, and re-sorts draw order.
     * The next link is read before each update or removal so unlinking the current entity does not
     * break the walk.
     */
    public static void updateEntities() {
        GameState.playerWitnessed = false;
        // cleanupTimer drops by 125 per call and is reset to 300 once it reaches 0 or less: 300,
        // 175, 50, -75 (cleanup), 300, so despawning runs on every third call.
        GameState.cleanupTimer -= 125;
        GameState.copCounts[0] = 0;
        GameState.copCounts[1] = 0;
        GameState.nearbyNpc = null;
        for (int list = 0; list < 5; list++) {
            Sprite next;
            for (Sprite entity = GameState.entityLists[list]; entity != null; entity = next) {
                next = entity.next;
                // Entities with attributes[10] equal to -1 skip their update but are still counted
                // and checked for despawning.
                if (entity.attributes[10] != -1) {
                    entity.update();
                }
                // Cops (flag 0x20) not in states 5 or 3 are counted while no death or arrest
                // sequence runs: copCounts[0] for state 8, copCounts[1] for the rest.
                // trySpawnEntity reads copCounts[0].
                if ((entity.flags & 0x20) != 0 && entity.attributes[0] != 5 && entity.attributes[0] != 3 && !GameState.deathSequence
                        && !GameState.arrestSequence) {
                    GameState.copCounts[entity.attributes[0] == 8 ? 0 : 1]++;
                    if (GameState.isWitness(entity)) {
                        GameState.playerWitnessed = true;
                    }
                }
                // Only entities with a non-zero state, not at zero health unless stats[1] is also
                // 0 or less, without flags 0x800 or 0x800000, and with attributes[6] other than 3
                // and 4 may be despawned.
                if (GameState.cleanupTimer <= 0 && entity.attributes[0] != 0 && (entity.stats[1] <= 0 || entity.stats[0] > 0)
                        && (entity.flags & 0x800) == 0 && entity.attributes[6] != 3 && entity.attributes[6] != 4
                        && (entity.flags & 0x800000) == 0) {
                    // Free roamers (pathInfo -1) are removed beyond despawnDistances[list] from
                    // the player, or from the camera point in scene mode.
                    if (entity.pathInfo == -1) {
                        int distance;
                        if (GameState.sceneMode) {
                            int dx = entity.x - (GameState.cameraFixedX + 32768) >> 8;
                            int dy = entity.y - (GameState.cameraFixedY + 33024) >> 8;
                            distance = dx * dx + dy * dy;
                        } else {
                            distance = GameState.player.distanceTo(entity);
                        }
                        if (distance > GameState.despawnDistances[list]) {
                            removeFromList(list, entity);
                        }
                    } else {
                        // Path-bound entities keep their zone in the high 16 bits of pathInfo and
                        // are removed once no slot zone matches it.
                        int zone = entity.pathInfo >> 16;
                        int found = 0;
                        for (int slot = 0; found == 0 && slot < 4; slot++) {
                            if (GameState.slotZone[slot] == zone) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            removeFromList(list, entity);
                        }
                    }
                }
            }
        }
        // Second pass: every entity with a sort slot (attributes[9] non-zero) is moved to its
        // correct place in draw list attributes[10], after all positions for the frame are final.
        for (int list = 0; list < 5; list++) {
            Sprite next;
            for (Sprite entity = GameState.entityLists[list]; entity != null; entity = next) {
                next = entity.next;
                if (entity.attributes[9] != 0) {
                    mergeSets(entity.attributes[10], entity.attributes[9]);
                }
            }
        }
        if (GameState.cleanupTimer <= 0) {
            GameState.cleanupTimer = 300;
        }
    }

    /**
     * Respawns the player after pressing a soft key (0x810000) or the select key (0x4020): presses
     * are counted until the delay is met, then the world, camera, character and weapons are reset
     * at the spawn point.
     */
    public static void startLevel() {
        // Each qualifying press is counted rather than elapsed time; with respawnDelay 46 the
        // first three presses only count, since (46 - 1) / 15 = 3.
        if ((GameState.keysPressed & 0x810000) != 0 || (GameState.keysPressed & 0x4020) != 0) {
            GameState.hudDirty = 1;
            if (GameState.respawnTicks < (GameState.respawnDelay - 1) / 15) {
                GameState.respawnTicks++;
                return;
            }
            GameState.respawnTicks = 0;
            // respawnMode -1 needs one completed count before respawning, any other mode two.
            if (++GameState.respawnStep >= (GameState.respawnMode == -1 ? 1 : 2)) {
                // Clearing the tile position makes drawBackground redraw the whole map buffer, and
                // hudDirty with all bits set redraws the whole HUD.
                GameState.bufferTileX = -1;
                GameState.bufferTileY = -1;
                drawBackground();
                GameState.hudDirty |= 0xffffffff;
                GameState.respawnState = -1;
                // The spawn section is the low 5 bits of the zone's section entry; spawnPositions
                // holds 3 shorts per point, relative to the zone origin.
                int section = GameState.zoneSections[GameState.spawnZone] & 0x1f;
                short spawnX = GameState.spawnPositions[section][GameState.spawnIndex * 3 + 0];
                short spawnY = GameState.spawnPositions[section][GameState.spawnIndex * 3 + 1];
                int worldX = spawnX + GameState.zoneOriginX[GameState.spawnZone];
                int worldY = spawnY + GameState.zoneOriginY[GameState.spawnZone];
                GameState.player.speed = 0;
                GameState.player.resetMotion();
                // Event 2 is the same one updateDriving sends when key 0 is pressed, used here to
                // take the player out of a vehicle.
                if (!GameState.onFoot) {
                    GameState.player.handleEvent(2, null);
                }
                GameState.player.x = worldX << 8;
                GameState.player.y = worldY << 8;
                // Health is restored to the maximum in stats[1], and flags set to exactly 2.
                GameState.player.stats[0] = GameState.player.stats[1];
                GameState.player.flags = 2;
                GameState.controlEnabled = true;
                GameController.resetCameraState();
                GameState.refreshView();
                // The goal puts the player at the center of the 128 by 129 view (16384 and 16512
                // are 64 and 64.5 pixels), and setCameraPosition jumps there without easing.
                GameState.cameraGoalX = GameState.player.x - 16384;
                GameState.cameraGoalY = GameState.player.y - 16512;
                GameLoop.setCameraPosition(GameState.cameraGoalX, GameState.cameraGoalY);
                GameState.cameraMode = 0;
                GameState.characterIndex = GameState.spawnCharacter;
                GameState.player.attributes[13] = GameState.characterSkins[GameState.characterIndex];
                // The first character gets back up to three weapons listed in restoreItems; the
                // other character loses all weapons.
                if (GameState.characterIndex == 0) {
                    for (int item = 0; item < 3; item++) {
                        if (GameState.restoreItems[item] > 0) {
                            GameController.restoreWeapon(GameState.restoreItems[item]);
                        }
                    }
                } else {
                    GameController.clearWeapons();
                }
                GameState.player.attributes[3] = 1;
                GameState.hudDirty = -1;
                // For character 1 a mask of 0 makes the flag test true, so every entity in all
                // five lists is removed.
                if (GameState.characterIndex == 1) {
                    Object o = null;
                    for (int list = 0; list < 5; list++) {
                        Sprite next;
                        for (Sprite entity = GameState.entityLists[list]; entity != null; entity = next) {
                            next = entity.next;
                            if ((entity.flags & 0) == 0) {
                                removeFromList(list, entity);
                            }
                        }
                    }
                }
                GameState.resetEffects();
                GameState.paused = false;
                // progressFlags[0] values 1 and 3 add three traffic vehicles at once.
                if (GameState.progressFlags[0] == 1 || GameState.progressFlags[0] == 3) {
                    for (int car = 0; car < 3; car++) {
                        GameScene.spawnTraffic();
                    }
                }
            }
        }
    }

    /**
     * Draws a labelled 36-pixel progress bar above an entity for an action measured by
     * actionProgress, and for a walking entity completes the action when the bar is full. Nothing
     * is drawn while paused.
     */
    private static void drawProgressBar(Sprite entity) {
        if (GameState.paused) {
            return;
        }
        try {
            GameState.screenGraphics.setClip(0, 13, 128, 129);
        } catch (Exception ex) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
        // walking is set for entities not in a vehicle (flags & 3 below 3); each case uses a
        // different bounds offset to find the top of the entity.
        int walking = (entity.flags & 3) < 3 ? 1 : 0;
        int centerX = (entity.x >> 8) + GameState.screenOffsetX;
        // The bar sits at the top of the entity on screen but never above row 16, so its label
        // stays clear of the top HUD.
        int barY = (entity.y - (walking != 0 ? entity.boundsOffsets[0] : entity.boundsOffsets[3]) >> 8) + GameState.screenOffsetY > 16
                ? (entity.y - (walking != 0 ? entity.boundsOffsets[0] : entity.boundsOffsets[3]) >> 8) + GameState.screenOffsetY : 16;
        int progress = GameState.actionProgress;
        int label;
        int color;
        // Walking entities use string 100 in blue (255); state 3 uses string 97 in blue; others
        // are orange (0xFF8C2D) with strings 102 for state 5 (progress counts double), 97 for the
        // target of mission type 2, else 101 or 103 by character.
        if (walking != 0) {
            label = 100;
            color = 255;
        } else if (entity.attributes[0] == 3) {
            label = 97;
            color = 255;
        } else {
            if (entity.attributes[0] == 5) {
                progress *= 2;
                label = 102;
            } else if (GameState.missionType == 2 && GameState.missionTarget == entity) {
                label = 97;
            } else if (GameState.characterIndex == 0) {
                label = 101;
            } else {
                label = 103;
            }
            color = 16746029;
        }
        int filled;
        // progress * 12 / 500 pixels are filled, capped at 36. The cap is reached only above 36,
        // e.g. progress 1542 gives 37. A walking entity then gets flag 0x4000000, the player loses
        // flag 0x2000000 and the entity's actionTimer is reset; updatePlayer will not start the
        // action again on an entity with flag 0x4000000.
        if ((filled = progress * 12 / 500) > 36) {
            filled = 36;
            if (walking != 0) {
                entity.flags |= 0x4000000;
                GameState.player.flags &= 0xfdffffff;
                entity.actionTimer = 0;
            }
        }
        GameState.screenGraphics.setColor(16777215);
        GameState.screenGraphics.fillRect(centerX - 18 - 1, barY - 3, 38, 6);
        GameState.screenGraphics.setColor(color);
        GameState.screenGraphics.fillRect(centerX - 18, barY - 2, filled, 4);
        // barTop records how high the bar reached; drawHud repairs the top HUD once it is below
        // row 13 and the bar is gone.
        GameState.barTop = barY - 11;
        GameState.hudFont.drawText(GameController.getString(label), centerX, barY - 4, 33);
        try {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        } catch (Exception ex) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Runs one step of the current cutscene script and returns true when the cutscene has ended.
     * Steps are bytes in cutscenes[cutsceneIndex], and cutsceneStep -1 means the first step has
     * not started.
     */
    public static boolean updateCutscene() {
        byte[] script = GameState.cutscenes[GameState.cutsceneIndex];
        // A soft key press (0x810000) skips: a pending event is cancelled, then either the queued
        // next cutscene is started, or the camera snaps back to the player and the step is moved
        // past the script's end.
        if ((GameState.keysPressed & 0x810000) != 0) {
            if (GameState.pendingCutsceneEvent != -1) {
                GameLoop.cancelCutsceneEvent(GameState.pendingCutsceneEvent);
                GameState.pendingCutsceneEvent = -1;
            }
            // The recursive call sees the same keysPressed, so it takes the skip branch again for
            // the newly started cutscene.
            if (GameState.nextCutscene != -1) {
                GameState.cameraMode = 3;
                GameState.cutsceneIndex = GameState.nextCutscene;
                GameState.cutsceneStep = -1;
                GameState.nextCutscene = -1;
                GameLoop.advanceCutscene();
                GameState.refreshView();
                return updateCutscene();
            }
            GameState.cameraMode = 0;
            GameState.cameraTarget = GameState.player;
            GameState.cameraGoalX = GameState.cameraTarget.getCenterX() - 16384;
            GameState.cameraGoalY = GameState.cameraTarget.getCenterY() - 16512;
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            GameLoop.setCameraPosition(GameState.cameraGoalX, GameState.cameraGoalY);
            GameState.cutsceneStep = script.length;
            return true;
        }
        // Once past the end the camera returns to following the player.
        if (GameState.cutsceneStep >= script.length) {
            GameState.cameraMode = 0;
            GameState.cameraTarget = GameState.player;
            return true;
        }
        // Mode 2 is an eased camera move; updateCamera switches it to 3 when the camera arrives,
        // and the script waits until then.
        if (GameState.cameraMode == 2) {
            return false;
        }
        if (GameState.cutsceneStep >= 0) {
            switch (script[GameState.cutsceneStep]) {
                // Steps 0 to 2 place the camera at its goal immediately and hold it there (mode
                // 3).
                case 0:
                case 1:
                case 2:
                    GameLoop.setCameraPosition(GameState.cameraGoalX, GameState.cameraGoalY);
                    GameState.cameraMode = 3;
                    break;
                // Steps 6 to 8 follow cameraTarget; the cutscene ends when the target is gone, its
                // attributes[2] is -1, or for step 7 when its attributes[6] is 2.
                case 6:
                case 7:
                case 8:
                    if (GameState.cameraTarget == null) {
                        GameState.cameraMode = 0;
                        GameState.cameraTarget = GameState.player;
                        return true;
                    }
                    if (GameState.cameraTarget.attributes[2] == -1) {
                        GameState.cameraMode = 0;
                        GameState.cameraTarget = GameState.player;
                        return true;
                    }
                    if (script[GameState.cutsceneStep] == 7 && GameState.cameraTarget.attributes[6] == 2) {
                        GameState.cameraMode = 0;
                        GameState.cameraTarget = GameState.player;
                        return true;
                    }
                    updateCameraTarget();
                    // The byte after the step is a duration. With 0 or less the step waits; since
                    // attributes[2] is -1 was tested above, the wait ends only on a later call,
                    // when that test ends the cutscene.
                    if (script[GameState.cutsceneStep + 1] <= 0) {
                        if (GameState.cameraTarget.attributes[2] != -1) {
                            return false;
                        }
                        break;
                    }
                    // A positive duration counts cutsceneTimer down by 125 per call and moves on
                    // when it runs out.
                    GameState.cutsceneTimer -= 125;
                    if (GameState.cutsceneTimer > 0) {
                        return false;
                    }
                    break;
                // Step 10 waits indefinitely; only a skip ends it.
                case 10:
                    return false;
                default:
                    break;
            }
        }
        return GameLoop.advanceCutscene();
    }

    /**
     * Draws one weapon slot: its icon from sheet 7 and either round pips plus a clip count
     * (detailed) or a compact counter. Slot 0 and negative slots draw nothing.
     */
    public static void drawItemSlot(int iconX, int iconY, int textX, int textY, int slot, boolean detailed) {
        if (slot >= 0 && slot != 0) {
            int value = GameState.itemSlots[GameState.characterIndex][slot];
            if (detailed) {
                // The high 16 bits of the slot value are spare clips; slot 4 shows one more than
                // stored.
                int clips = value >> 16;
                if (slot == 4) {
                    clips++;
                }
                drawAmmoPips(slot, textX, textY, value & 0xffff);
                GameState.spriteSheets[7].drawFrame(slot, 0, iconX, iconY, 0);
                // Slot 1 always shows the fixed text instead of a count, matching resetGameState,
                // which gives slot 1 a full load and no spare clips.
                if (slot == 1) {
                    GameState.smallFont.drawString("$ #", 106, 155, 17);
                    return;
                }
                if (clips > 0) {
                    GameState.smallFont.drawString(new StringBuffer().append("$ ").append(clips).toString(), 106, 155, 17);
                    return;
                }
            } else {
                GameState.spriteSheets[7].drawFrame(slot, 0, iconX, iconY, 0);
                GameLoop.drawCounter(textX, textY - 1, value & 0xffff, 67, value >> 16);
            }
            return;
        }
    }

    // Moves an entity within its circular draw-order list so the list stays sorted.
    private static void mergeSets(byte list, byte slot) {
        // Each sortLinks entry packs the previous slot in bits 8–15 and the next slot in bits 0–7
        // of a ring; slot 0 means none, as sortHeads 0 is an empty list and isInDirection returns
        // 0 when no slot is free.
        int link;
        int next = (link = GameState.sortLinks[slot]) & 0xff;
        int prev;
        // When prev equals next the ring holds at most two entries and no move is made.
        if ((prev = link >>> 8) == next) {
            return;
        }
        int head = GameState.sortHeads[list];
        // If the entity should now be behind its predecessor, it is unlinked and the walk goes
        // backward until an entry it is not behind; passing the head makes it the new head and
        // places it after the tail.
        if (slot != head && GameState.sortedEntities[slot].isBehind(GameState.sortedEntities[prev])) {
            GameState.sortLinks[prev] = GameState.sortLinks[prev] & 0xff00 | next;
            GameState.sortLinks[next] = prev << 8 | GameState.sortLinks[next] & 0xff;
            for (; GameState.sortedEntities[slot].isBehind(GameState.sortedEntities[prev]); prev = GameState.sortLinks[prev] >>> 8) {
                if (prev == head) {
                    GameState.sortHeads[list] = slot;
                    prev = GameState.sortLinks[prev] >>> 8;
                    break;
                }
            }
            // Re-inserts the slot between prev and the entry that followed prev.
            int after = GameState.sortLinks[prev] & 0xff;
            GameState.sortLinks[prev] = GameState.sortLinks[prev] & 0xff00 | slot;
            GameState.sortLinks[after] = slot << 8 | GameState.sortLinks[after] & 0xff;
            GameState.sortLinks[slot] = prev << 8 | after;
            return;
        }
        // Otherwise, if it is no longer behind its successor, it is unlinked and the walk goes
        // forward; if it was the head, its successor becomes head first.
        if (next != head && !GameState.sortedEntities[slot].isBehind(GameState.sortedEntities[next])) {
            GameState.sortLinks[prev] = GameState.sortLinks[prev] & 0xff00 | next;
            GameState.sortLinks[next] = prev << 8 | GameState.sortLinks[next] & 0xff;
            if (slot == GameState.sortHeads[list]) {
                GameState.sortHeads[list] = next;
                head = next;
            }
            // The forward walk stops at the first entry the slot is behind, or on returning to the
            // head, so the slot is then inserted just before that entry (before the head means at
            // the tail).
            while (!GameState.sortedEntities[slot].isBehind(GameState.sortedEntities[next])
                    && (next = GameState.sortLinks[next] & 0xff) != head) {}
            int before = GameState.sortLinks[next] >>> 8;
            GameState.sortLinks[before] = GameState.sortLinks[before] & 0xff00 | slot;
            GameState.sortLinks[next] = slot << 8 | GameState.sortLinks[next] & 0xff;
            GameState.sortLinks[slot] = before << 8 | next;
        }
    }

    /**
     * Raises the wanted level for a crime code: codes below 10 add points from crimeValues and
     * step up a level at each threshold, 13 adds a level at once, and other codes of 10 and above
     * only start level 1. Nothing happens with flag 3 set, for character 1, in scene mode, in a
     * vehicle with flag 0x8000, or when no cop saw the player (playerWitnessed, set in
     * updateEntities).
     */
    public static void addExperience(int crime) {
        if (!GameState.isFlagSet(3) && GameState.characterIndex != 1) {
            if (!GameState.onFoot && (GameState.player.flags & 0x8000) != 0 || GameState.sceneMode) {
                return;
            }
            if (!GameState.playerWitnessed) {
                return;
            }
            // A positive wantedTimer is cancelled; every rise below sets it to -2000, and drawHud
            // makes the stars blink while it is negative.
            if (GameState.wantedTimer > 0) {
                GameState.wantedTimer = 0;
            }
            // At level 5 a crime only refills the points to the level's threshold and restarts the
            // timer.
            if (GameState.wantedLevel == 5) {
                GameState.wantedPoints = GameState.wantedThresholds[GameState.wantedLevel];
                GameState.wantedTimer = -2000;
                return;
            }
            // Code 13 raises the level by one but caps it at 4, and sets the points to the new
            // level's threshold.
            if (crime >= 10) {
                if (crime == 13) {
                    GameState.wantedLevel++;
                    GameState.wantedTimer = -2000;
                    GameState.wantedLevel = GameState.wantedLevel > 4 ? 4 : GameState.wantedLevel;
                    GameState.hudDirty |= 0x10;
                    GameState.wantedPoints = GameState.wantedThresholds[GameState.wantedLevel];
                    GameState.copRatio = GameState.copRatios[GameState.wantedLevel];
                    return;
                }
                // Other codes of 10 and above act only at level 0, or at level 1 with code 15: the
                // level becomes 1 with 140 points and a message. updatePlayer sends code 11 while
                // aiming at a cop.
                if (GameState.wantedLevel == 0 || GameState.wantedLevel == 1 && crime == 15) {
                    GameState.wantedLevel = 1;
                    GameState.wantedTimer = -2000;
                    GameState.hudDirty |= 0x10;
                    GameState.wantedPoints = 140;
                    GameController.showMessage(new StringBuffer().append(AnimationData.toText(GameController.getString(92)))
                            .append(" +").toString(), 1, true);
                    GameState.copRatio = GameState.copRatios[GameState.wantedLevel];
                    return;
                }
            } else {
                // crimeValues has five columns per crime, one per wanted level 0 to 4. Example:
                // crime 2 at level 1 with value 3 adds 30 points; reaching wantedThresholds[1]
                // moves to level 2.
                GameState.wantedPoints += 10 * GameState.crimeValues[crime * 5 + GameState.wantedLevel];
                if (GameState.wantedPoints >= GameState.wantedThresholds[GameState.wantedLevel]) {
                    GameState.wantedLevel++;
                    GameState.wantedTimer = -2000;
                    GameState.hudDirty |= 0x10;
                    GameController.showMessage(new StringBuffer().append(AnimationData.toText(GameController.getString(92)))
                            .append(" +").toString(), 1, true);
                    GameState.copRatio = GameState.copRatios[GameState.wantedLevel];
                }
            }
            return;
        }
    }

    // Returns the closest node lying in the given direction, packed as (zone << 8 | node), or -1.
    private static short findNearestNode(int zone, int offset, int direction) {
        // Field 2 of a node holds exit bits, bit direction * 2 for each direction; without that
        // bit there is no neighbour that way.
        if ((GameState.pathNodes[zone][offset + 2] & 1 << direction * 2) == 0) {
            return -1;
        }
        int nodeX = GameState.pathNodes[zone][offset + 0];
        int nodeY = GameState.pathNodes[zone][offset + 1];
        // Nodes are 7 ints each: x, y, exit bits, two packed byte fields, and the two neighbour
        // fields filled by linkPathNodes. The start value 0x0FFFFFFF exceeds any expected squared
        // distance.
        int bestDistance = 268435455;
        byte best = -1;
        byte zoneByte = (byte) zone;
        for (int other = 0; other < GameState.pathNodes[zone].length; other += 7) {
            if (other != offset) {
                // Candidates must lie on the same row or column on the right side: 0 same y with
                // larger or equal x, 1 same x with smaller or equal y, 2 same y with smaller or
                // equal x, 3 same x with larger or equal y.
                switch (direction) {
                    case 0:
                        if (GameState.pathNodes[zone][other + 1] == nodeY && GameState.pathNodes[zone][other + 0] >= nodeX) {
                            break;
                        }
                        continue;
                    case 1:
                        if (GameState.pathNodes[zone][other + 0] == nodeX && GameState.pathNodes[zone][other + 1] <= nodeY) {
                            break;
                        }
                        continue;
                    case 2:
                        if (GameState.pathNodes[zone][other + 1] == nodeY && GameState.pathNodes[zone][other + 0] <= nodeX) {
                            break;
                        }
                        continue;
                    case 3:
                        if (GameState.pathNodes[zone][other + 0] == nodeX && GameState.pathNodes[zone][other + 1] >= nodeY) {
                            break;
                        }
                        continue;
                    default:
                        break;
                }
                int dxSquared;
                int distance;
                // The nearest candidate by squared distance wins; on a tie the earlier node is
                // kept.
                if ((distance = (dxSquared = (GameState.pathNodes[zone][other + 0] - nodeX) * (GameState.pathNodes[zone][other + 0] - nodeX))
                        + (GameState.pathNodes[zone][other + 1] - nodeY) * (GameState.pathNodes[zone][other + 1] - nodeY)) < bestDistance) {
                    bestDistance = distance;
                    best = (byte) (other / 7);
                }
            }
        }
        if (best == -1) {
            return -1;
        }
        // The result packs the zone in the high byte and the node index (offset / 7) in the low
        // byte.
        return (short) (best & 0xff | (zoneByte & 0xff) << 8);
    }

    /**
     * Draws two 33x9 choice buttons side by side with labels. The selected one is highlighted when
     * active and light blue (0x5199E5) otherwise; unselected buttons are blue (0x3069BB) when
     * enabled and grey (0x444444) when not.
     */
    public static void drawChoiceButtons(int leftLabel, int rightLabel, int selected, boolean active, boolean leftEnabled,
            boolean rightEnabled) {
        if (selected == 0) {
            if (active) {
                GameState.screenGraphics.setColor(GameState.getHighlightColor());
            } else {
                GameState.screenGraphics.setColor(5347813);
            }
        } else if (leftEnabled) {
            GameState.screenGraphics.setColor(3172795);
        } else {
            GameState.screenGraphics.setColor(4473924);
        }
        // The left button is at x 14 and the right one at x 50, both at y 33; labels are centered
        // at 30 and 66, the middle of each.
        GameState.screenGraphics.fillRect(14, 33, 33, 9);
        if (selected == 1) {
            if (active) {
                GameState.screenGraphics.setColor(GameState.getHighlightColor());
            } else {
                GameState.screenGraphics.setColor(5347813);
            }
        } else if (rightEnabled) {
            GameState.screenGraphics.setColor(3172795);
        } else {
            GameState.screenGraphics.setColor(4473924);
        }
        GameState.screenGraphics.fillRect(50, 33, 33, 9);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.drawRect(14, 33, 33, 9);
        GameState.screenGraphics.drawRect(50, 33, 33, 9);
        // The lines along the bottom and right edges form a one-pixel shadow under each button.
        GameState.screenGraphics.setColor(3242445);
        GameState.screenGraphics.drawLine(15, 43, 48, 43);
        GameState.screenGraphics.drawLine(48, 34, 48, 42);
        GameState.screenGraphics.drawLine(51, 43, 84, 43);
        GameState.screenGraphics.drawLine(84, 34, 84, 42);
        GameState.hudFont.setPalette(0);
        GameState.hudFont.drawText(GameController.getString(leftLabel), 30, 37, 3);
        GameState.hudFont.drawText(GameController.getString(rightLabel), 66, 37, 3);
    }

    /**
     * Returns the display bytes for a menu label, building composite text for a few labels that
     * show a current value, and the plain string for all others.
     */
    public static byte[] getLabelBytes(int label) {
        // Label 34 is followed by one of the strings from 37 on, picked by optionValue; label 36
        // by string 44 minus controlScheme.
        if (label == 34) {
            return AnimationData.toBytes(new StringBuffer().append(AnimationData.toText(GameController.getString(label)))
                    .append(AnimationData.toText(GameController.getString(37 + GameState.optionValue))).toString());
        }
        if (label == 36) {
            return AnimationData.toBytes(new StringBuffer().append(AnimationData.toText(GameController.getString(label)))
                    .append(AnimationData.toText(GameController.getString(44 - GameState.controlScheme))).toString());
        }
        // Labels 228 and 246 are replaced by the string for selectedEntry and the property name at
        // 234 + propertyIndex (the same base drawStatsScreen uses).
        if (label == 228) {
            return GameController.getString(GameState.selectedEntry);
        }
        if (label == 246) {
            return GameController.getString(234 + GameState.propertyIndex);
        }
        // Label 247 appends the property's third value in parentheses, formatted as an amount.
        if (label == 247) {
            return AnimationData.toBytes(new StringBuffer().append(AnimationData.toText(GameController.getString(247))).append("(")
                    .append(GameState.formatAmount(GameState.propertyData[GameState.propertyIndex * 3 + 2])).append(")").toString());
        }
        return GameController.getString(label);
    }

    /**
     * Resets everything for a new game: money, health, character, progress, stats, unlocks,
     * weapons, properties, spawn point and mission.
     */
    public static void resetGameState() {
        GameState.playTime = 0L;
        GameState.scoreTimer = 0;
        GameState.scoreCounter = 0;
        GameState.progressLevel = -1;
        GameState.bonusMissionIndex = 0;
        GameState.statsCompleted = 0;
        GameState.statsFailed = 0;
        // Both characters start with 10 money and playerHealth starts at 100.
        GameState.money[0] = 10;
        GameState.money[1] = 10;
        GameState.playerHealth = 100;
        GameState.characterIndex = 0;
        GameState.spawnCharacter = 0;
        GameState.newGame = true;
        GameState.characterSkins[0] = 1;
        GameState.characterSkins[1] = 0;
        GameState.saveRevision = 0;
        for (int index = 0; index < GameState.progressFlags.length; index++) {
            GameState.progressFlags[index] = 0;
        }
        // Progress flags hold 2 bits per mission; entry 0 is set to 1 after clearing, which
        // startLevel reads to decide on spawning traffic.
        GameState.progressFlags[0] = 1;
        for (int index = 0; index < 14; index++) {
            GameState.statCounters[index] = 0;
        }
        for (int index = 0; index < 11; index++) {
            GameState.unlocks[index] = 0;
            GameState.collectedItems[index] = 0;
            GameState.upgrades[index] = 0;
        }
        GameState.rescueCount = 0;
        for (int index = 0; index < 5; index++) {
            GameState.itemSlots[0][index] = 0;
            GameState.itemSlots[1][index] = 0;
        }
        for (int index = 0; index < 7; index++) {
            GameState.ownedProperties[index] = 0;
        }
        for (int index = 0; index < 3; index++) {
            GameState.restoreItems[index] = 0;
        }
        GameController.clearWeapons();
        GameController.clearMissionState();
        // After the clear calls, slot 1 of both characters gets one full load and no spare clips
        // (the clip count is in the high 16 bits).
        GameState.itemSlots[0][1] = GameState.itemCapacity[1];
        GameState.itemSlots[1][1] = GameState.itemCapacity[1];
        // The start point is spawn index 0 in zone 27, and the saved copies match so a reload
        // starts there too.
        GameState.spawnZone = 27;
        GameState.spawnIndex = 0;
        GameState.savedSpawnIndex = GameState.spawnIndex;
        GameState.savedSpawnZone = GameState.spawnZone;
        GameState.missionIndex = -1;
        GameState.statusText = "";
        GameState.controlScheme = 0;
        GameState.gameStarted = false;
        // missionIndex -1 means no mission, which the other methods test for.
        GameScene.reset(true);
    }

    /**
     * Turns a key code into one bit of the key masks used throughout: the Canvas digit codes 48 to
     * 57 give bits 0 to 9, 42 (KEY_STAR) bit 18, 35 (KEY_POUND) bit 19, and codes -1, -2, -3, -4,
     * -5, -7, -6, 255, 10, 11, -11, -8 give bits 10 to 17 and 20 to 23. Combined masks pair a
     * digit with another code, e.g. 0x4020 is digit 5 or code -5. Unknown codes give 0.
     */
    public static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -11:
                return 4194304;
            case -8:
                return 8388608;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    /**
     * Recomputes the player's section and 384-pixel block origin, and for four slot points around
     * the camera their section and zone, loading a zone's data when a slot enters a zone no slot
     * held before.
     */
    public static void updateTileIndexes() {
        GameState.playerSection = GameController.getSectionAt(GameState.player.x, GameState.player.y);
        // The block origin is the player's pixel position rounded down to a multiple of 384, the
        // block size that buildTileIndex uses.
        GameState.blockOriginX = (GameState.player.x >> 8) / 384 * 384;
        GameState.blockOriginY = (GameState.player.y >> 8) / 384 * 384;
        for (int slot = 0; slot < 4; slot++) {
            // Each slot point is the view center (camera plus 64 pixels) plus that slot's offset,
            // in 1/256 pixels.
            int rawX = (GameState.cameraX + 64 << 8) + (GameState.slotOffsets[slot * 2] << 8);
            int rawY = (GameState.cameraY + 64 << 8) + (GameState.slotOffsets[slot * 2 + 1] << 8);
            int lowX;
            // Points are clamped to pixels 1 to 3071 horizontally (786176 / 256) and 1 to 1919
            // vertically (491264 / 256) so the lookups stay on the map.
            int clampedX = (lowX = 256 > rawX ? 256 : rawX) > 786176 ? 786176 : lowX;
            int lowY;
            int clampedY = (lowY = 256 > rawY ? 256 : rawY) > 491264 ? 491264 : lowY;
            GameState.slotSection[slot] = GameController.getSectionAt(clampedX, clampedY);
            GameState.previousSlotZone[slot] = GameState.slotZone[slot];
            GameState.slotZone[slot] = GameController.getZoneAt(clampedX, clampedY);
            // A changed zone is loaded only if no slot had it before and no other slot has it now,
            // so a zone is not loaded twice when slots trade places.
            if (GameState.previousSlotZone[slot] != GameState.slotZone[slot]) {
                int loaded = 0;
                for (int other = 0; loaded == 0 && other < 4; other++) {
                    if (GameState.previousSlotZone[other] == GameState.slotZone[slot]
                            || other != slot && GameState.slotZone[other] == GameState.slotZone[slot]) {
                        loaded = 1;
                    }
                }
                if (loaded == 0) {
                    GameScene.loadZone(GameState.slotSection[slot], GameState.slotZone[slot]);
                }
            }
        }
    }

    /**
     * Draws the stats screen: rescues with their 50-per-rescue value and each owned, unlocked
     * property with its value. The whole screen is redrawn only when hudDirty is -1, i.e. all bits
     * set.
     */
    public static void drawStatsScreen(Graphics graphics) {
        try {
            graphics.setClip(0, 0, 128, 160);
        } catch (Exception ex) {
            graphics.setClip(0, 0, 128, 160);
        }
        if ((GameState.hudDirty & ~0) == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            GameState.hudFont.drawText(GameController.getString(74), 64, 10, 17);
            GameState.hudFont.drawText(GameController.getString(369), 2, 30, 20);
            // Rescues include those from the current mission; each counts as 50 in the amount
            // column.
            GameState.hudFont.drawString(new StringBuffer().append("").append(GameState.rescueCount + GameState.missionRescues).toString(),
                    64, 30, 17);
            GameState.hudFont.drawText(AnimationData.toBytes(GameState.formatAmount((GameState.rescueCount + GameState.missionRescues) * 50)),
                    126, 30, 24);
            int row = 0;
            // Properties 3 to 7 map to entries 0 to 4 of the ownership arrays; during a mission
            // the saved snapshot also counts. Shown rows advance 12 pixels from y 60.
            for (int property = 3; property <= 7; property++) {
                if ((GameState.missionIndex >= 0 && GameState.savedUnlocks[property] == 1 || GameState.unlocks[property] == 1)
                        && (GameState.missionIndex >= 0 && GameState.savedOwnedProperties[property - 3] == 1
                                || GameState.ownedProperties[property - 3] == 1)) {
                    byte[] name = GameController.getString(234 + property - 3);
                    short[] lines = GameState.hudFont.wrapLines(name, 88);
                    GameState.hudFont.setPalette(0);
                    // Names wrap at 88 pixels so they leave room for the value right-aligned at x
                    // 126.
                    GameState.hudFont.drawWrapped(name, lines, 2, 60 + row * 12, 0, -1, 6);
                    GameState.hudFont.drawText(AnimationData.toBytes(GameState.formatAmount(GameState.propertyData[(property - 3) * 3 + 1])),
                            126, 60 + row * 12, 10);
                    row++;
                }
            }
            GameState.drawSoftKeys(46, 7);
        }
    }

    /**
     * Draws the background for the current menu: shop menus draw layout panels (the weapon shop
     * uses panel 7 instead of 5 with unlimitedTrade), other menus a dark blue fill (63) with a
     * frame box for some, and the blank menu plain black.
     */
    public static void drawMenuBackground(Graphics graphics) {
        if (GameState.currentMenu == GameState.weaponShopMenu) {
            GameState.panelMode = 1;
            GameScene.drawPanel(graphics, GameState.menuPanels[3]);
            GameScene.drawPanel(graphics, GameState.menuPanels[4]);
            GameScene.drawPanel(graphics, GameState.menuPanels[GameState.unlimitedTrade ? 7 : 5]);
            return;
        }
        if (GameState.currentMenu == GameState.vehicleShopMenu) {
            GameState.panelMode = 1;
            GameScene.drawPanel(graphics, GameState.menuPanels[8]);
            GameScene.drawPanel(graphics, GameState.menuPanels[9]);
            return;
        }
        if (GameState.currentMenu == GameState.garageMenu) {
            GameState.panelMode = 1;
            GameScene.drawPanel(graphics, GameState.menuPanels[12]);
            GameScene.drawPanel(graphics, GameState.menuPanels[13]);
            return;
        }
        if (GameState.currentMenu != GameState.blankMenu) {
            graphics.setColor(63);
            graphics.fillRect(0, 0, 128, 160);
            // The delivery menu shows an icon and the mission score as an amount.
            if (GameState.currentMenu == GameState.deliveryMenu) {
                GameState.drawFrameBox(18, 142);
                GameState.spriteSheets[7].drawImage(22, 64, 72, 0);
                GameState.menuFont.setPalette(0);
                GameState.menuFont.drawString(GameState.formatAmount(GameState.missionScore), 64, 84, 17);
                return;
            }
            if (GameState.currentMenu == GameState.infoMenu || GameState.currentMenu == GameState.talkMenu
                    || GameState.currentMenu == GameState.saveMenu || GameState.currentMenu == GameState.raceResultMenu) {
                GameState.drawFrameBox(38, 121);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Draws the current menu's title and items. Layout comes from menuLayout in triples (x, y,
     * anchor), with triple 0 for the title and one triple per shown item.
     */
    public static void drawSprites() {
        if (GameState.menuHidden) {
            return;
        }
        int column = 0;
        int row = 0;
        // The title is left out when the low 16 bits of entry 0 equal 7.
        if ((GameState.currentMenu[0] & 0xffff) != 7) {
            AnimationData titleFont;
            (titleFont = GameState.getTitleFont()).setPalette(GameState.getTitleColor());
            titleFont.lineSpacing = 3;
            byte[] title = getLabelBytes(GameState.currentMenu[0]);
            // Title text wraps at 106 pixels while paused and 118 otherwise.
            titleFont.drawWrapped(title, titleFont.wrapLines(title, GameState.paused ? 106 : 118), GameState.menuLayout[0],
                    GameState.menuLayout[1], 0, -1, GameState.menuLayout[2]);
        }
        // Entries 1 to length - 3 are items; the last two entries are not drawn here.
        int last = GameState.currentMenu.length - 3;
        int slot = 1;
        for (int item = 1; item <= last; item++) {
            int entry;
            // Items with bit 0x20000 are hidden and do not use a layout triple, so later items
            // move up.
            if (((entry = GameState.currentMenu[item]) & 0x20000) == 0) {
                int x = GameState.menuLayout[slot * 3];
                int y = GameState.menuLayout[slot * 3 + 1];
                AnimationData font;
                (font = GameState.menuFont).setPalette(GameState.getItemColor(entry));
                if (item == GameState.selection) {
                    font = GameState.menuFont;
                }
                int icon;
                // An item with a menu icon is drawn as that frame from sheet 0 instead of its
                // text.
                if ((icon = GameState.getMenuIcon(entry & 0xffff)) >= 0) {
                    GameState.spriteSheets[0].drawFrame(icon, 0, x, y, 0);
                } else {
                    font.drawText(getLabelBytes(entry & 0xffff), x, y, GameState.menuLayout[slot * 3 + 2]);
                }
                slot++;
            }
        }
    }

    /**
     * Builds the text of the current dialog page from dialogLineCount lines and draws it wrapped
     * and centered into the buffer. Pages are separated by lines holding the single byte 42.
     */
    public static void drawDialogText() {
        if (GameState.screenType == 10) {
            GameState.menuFont.lineSpacing = 2;
        } else {
            GameState.menuFont.lineSpacing = 1;
        }
        int first = 0;
        int lineTotal = 0;
        int separators = 0;
        // For page n the text starts after the n-th separator; page 0 starts at the first line.
        if (GameState.dialogPage != 0) {
            for (int line = 0; line < GameState.dialogLineCount; line++) {
                byte[] text;
                if ((text = GameState.getText(GameState.dialogTable, GameState.dialogStart + line)) != null && text.length == 1
                        && text[0] == 42) {
                    separators++;
                    if (separators == GameState.dialogPage) {
                        first = line + 1;
                        break;
                    }
                }
            }
        }
        // The page ends at the next separator, or at the last line if there is none.
        int end = GameState.dialogLineCount;
        for (int line = first + 1; line < GameState.dialogLineCount; line++) {
            byte[] text;
            if ((text = GameState.getText(GameState.dialogTable, GameState.dialogStart + line)) != null && text.length == 1
                    && text[0] == 42) {
                end = line;
                break;
            }
        }
        String s = "";
        byte[] text = AnimationData.toBytes("");
        for (int line = first; line < end; line++) {
            byte[] joined = GameState.appendBytes(text, GameState.getText(GameState.dialogTable, GameState.dialogStart + line));
            if (line == 2 && GameState.dialogStart == 0) {
                joined = GameState.appendString(joined, GameState.textSuffix);
            }
            if (line != end - 1) {
                joined = GameState.appendString(joined, "\n");
            }
            (text = GameState.appendString(joined, "  "))[text.length - 2] = 1;
            text[text.length - 1] = -1;
        }
        // Wrapped to 126 pixels and drawn into bufferGraphics centered on x 64 from y 81.
        short[] lines = GameState.menuFont.wrapLines(text, 126);
        AnimationData.beginDraw(GameState.bufferGraphics);
        GameState.menuFont.drawWrapped(text, lines, 64, 81, 0, -1, 3);
        AnimationData.endDraw();
    }

    /**
     * Moves the route marker to the current route step and picks the arrow direction toward the
     * next step, saving the old marker rectangle so drawMissionMarkers can erase it.
     */
    public static void loadMovePath() {
        GameState.previousMarkerX = GameState.markerX;
        GameState.previousMarkerY = GameState.markerY;
        GameState.previousMarkerWidth = GameState.markerWidth;
        GameState.previousMarkerHeight = GameState.markerHeight;
        GameState.markerTicks = 0;
        // The marker is a 96x96 pixel box; subtracting 12288 (48 pixels) centers it on the node.
        GameState.markerWidth = 96;
        GameState.markerHeight = 96;
        // Routes are pairs of bytes: node index, then section.
        byte sectionRef = GameState.routes[GameState.routeIndex][GameState.routeStep + 1];
        byte nodeRef = GameState.routes[GameState.routeIndex][GameState.routeStep + 0];
        GameState.markerX = EntityLogic.nodeX(sectionRef, nodeRef) - 12288;
        GameState.markerY = EntityLogic.nodeY(sectionRef, nodeRef) - 12288;
        GameState.markerDirection = -1;
        // On the last step markerDirection stays -1 and no arrows are drawn. Otherwise horizontal
        // movement wins: right 0, left 8, else up 4 or down 12, the same direction numbering as
        // sprites.
        if (GameState.routeStep + 2 < GameState.routes[GameState.routeIndex].length) {
            byte nextSection = GameState.routes[GameState.routeIndex][GameState.routeStep + 2 + 1];
            byte nextNode = GameState.routes[GameState.routeIndex][GameState.routeStep + 2 + 0];
            int stepX = EntityLogic.nodeX(nextSection, nextNode) - 12288 - GameState.markerX > 0 ? 1
                    : EntityLogic.nodeX(nextSection, nextNode) - 12288 - GameState.markerX == 0 ? 0 : -1;
            int stepY = EntityLogic.nodeY(nextSection, nextNode) - 12288 - GameState.markerY > 0 ? 1
                    : EntityLogic.nodeY(nextSection, nextNode) - 12288 - GameState.markerY == 0 ? 0 : -1;
            if (stepX == 1) {
                GameState.markerDirection = 0;
                return;
            }
            if (stepX == -1) {
                GameState.markerDirection = 8;
                return;
            }
            if (stepY == -1) {
                GameState.markerDirection = 4;
                return;
            }
            if (stepY == 1) {
                GameState.markerDirection = 12;
            }
        }
    }

    /**
     * Draws the marker icon on the full map (screenType 13) or on the 36x36 minimap at the top
     * right, optionally pinned to the minimap edge when off it. Nothing is drawn on the map
     * screen, or while dialog text is showing and no mission end state is active.
     */
    public static void drawCursor(int x, int y, boolean clampToEdge) {
        if (!GameState.mapScreen && (GameState.dialogText == "" || GameState.missionState != 0)) {
            int screenX;
            int screenY;
            // Full map: the position is split into 12-pixel cells, each scaled to mapCellWidth by
            // mapCellHeight, plus the scaled remainder within the cell; the icon is offset 2
            // pixels up and left.
            if (GameState.screenType == 13) {
                int worldX = x + GameState.blockOriginX;
                int worldY = y + GameState.blockOriginY;
                int cellX = worldX / 12 >> 8;
                int remX = worldX - (cellX * 12 << 8);
                int cellY = worldY / 12 >> 8;
                int remY = worldY - (cellY * 12 << 8);
                screenX = GameState.mapOriginX + cellX * GameState.mapCellWidth + (remX * GameState.mapCellWidth / 12 >> 8) - 2;
                screenY = GameState.mapOriginY + cellY * GameState.mapCellHeight + (remY * GameState.mapCellHeight / 12 >> 8) - 2;
            } else {
                // Minimap: the offset from the player is divided by minimapScale and placed around
                // the minimap center, 18 pixels inside the box from 89 to 125 and 3 to 39.
                screenX = 89 + (x + GameState.blockOriginX - (GameState.player.x >> 8)) / GameState.minimapScale + 18;
                screenY = 3 + (y + GameState.blockOriginY - (GameState.player.y >> 8)) / GameState.minimapScale + 18;
                int unusedX = 0;
                int unusedY = 0;
                int halfWidth = GameState.spriteSheets[1].getImageWidth(GameState.markerIcon) / 2;
                int halfHeight = GameState.spriteSheets[1].getImageHeight(GameState.markerIcon) / 2;
                // An icon that would stick out of the box is skipped, or with clampToEdge moved in
                // by half its size so it rests on the edge.
                if (screenX < 89 + halfWidth || screenX >= 125 - halfWidth || screenY < 3 + halfHeight || screenY >= 39 - halfHeight) {
                    if (!clampToEdge) {
                        return;
                    }
                    if (screenX < 89 + halfWidth) {
                        screenX = 89 + halfWidth;
                    }
                    if (screenX >= 125 - halfWidth) {
                        screenX = 125 - halfWidth;
                    }
                    if (screenY < 3 + halfHeight) {
                        screenY = 3 + halfHeight;
                    }
                    if (screenY >= 39 - halfHeight) {
                        screenY = 39 - halfHeight;
                    }
                }
            }
            GameState.spriteSheets[1].drawImage(GameState.markerIcon, screenX, screenY, 0);
            return;
        }
    }

    /**
     * Prepares the current mission: resets per-mission counters and text, snapshots unlocks,
     * upgrades and properties, loads the mission script and marks the mission in progressFlags.
     */
    public static void resetLevel() {
        GameState.playerSkin = GameState.characterSkins[GameState.characterIndex];
        GameState.wantedPoints = 0;
        GameState.hudDirty |= 0x10;
        GameState.missionTicks = 0;
        GameState.missionState = 0;
        GameState.missionMoney = 0;
        GameState.missionExtra = 0;
        GameState.missionMessage = -1;
        GameState.missionScore = -1;
        GameState.missionTime = 0;
        GameState.convoyCount = 0;
        GameState.missionRescues = 0;
        // The saved copies are what other methods read while missionIndex is 0 or more, so changes
        // made during the mission stay in the live arrays until it ends.
        System.arraycopy(GameState.unlocks, 0, GameState.savedUnlocks, 0, GameState.unlocks.length);
        System.arraycopy(GameState.upgrades, 0, GameState.savedUpgrades, 0, GameState.upgrades.length);
        System.arraycopy(GameState.ownedProperties, 0, GameState.savedOwnedProperties, 0, GameState.ownedProperties.length);
        GameState.missionFresh = true;
        GameState.statusText = "";
        GameState.missionPhase = 0;
        GameState.scoreTimer = 0;
        GameState.scoreCounter = 0;
        GameState.convoyActive = false;
        GameState.convoyFinished = false;
        GameState.missionScore = -1;
        GameState.missionDelay = 3000;
        GameState.missionType = GameState.missionTable[GameState.missionIndex][0];
        // Missions are numbered 38 per episode; global 38 runs script 10 and 39 or above script
        // 25, others their own number.
        int mission = GameState.missionIndex + GameState.episode * 38;
        int flagIndex = mission;
        int script = mission;
        if (mission == 38) {
            script = 10;
        }
        if (script >= 39) {
            script = 25;
        }
        GameController.openResource("/o");
        GameLoop.loadScript(1, GameController.readResource(0 + script), null);
        GameController.closeResource();
        // Each mission has 2 bits in progressFlags, four per entry; both are set. Example: mission
        // 9 uses entry 2, bits 2 and 3. drawMissionMarkers shows the missions whose low bit is
        // set.
        int flagByte = flagIndex / 4;
        GameState.progressFlags[flagByte] &= ~(3 << flagIndex % 4 * 2);
        GameState.progressFlags[flagByte] |= 3 << flagIndex % 4 * 2;
        // The old marker rectangle is placed off screen so nothing is erased on the first frame.
        GameState.previousMarkerX = -128;
        GameState.previousMarkerY = -160;
        GameState.transitionTicks = 50;
    }

    /**
     * Starts a race along route with count convoy vehicles: sets up the route marker, clears the
     * mission state, disables chasing and traffic, and spawns the vehicles at the route start
     * facing the second node.
     */
    public static void loadLevel(int route, int count) {
        GameState.convoyCount = 0;
        GameState.convoyActive = true;
        // Routes hold (node, section) byte pairs; the first two pairs give the starting direction.
        byte startNode = GameState.routes[route][0];
        byte startSection = GameState.routes[route][1];
        byte nextNode = GameState.routes[route][2];
        byte nextSection = GameState.routes[route][3];
        int startX = EntityLogic.nodeX(startSection, startNode);
        int startY = EntityLogic.nodeY(startSection, startNode);
        int nextX = EntityLogic.nodeX(nextSection, nextNode);
        int nextY = EntityLogic.nodeY(nextSection, nextNode);
        int dx = nextX - startX;
        int dy;
        int direction;
        // The larger axis decides the direction, with x winning ties: down 12, up 4, right 0, left
        // 8.
        if (((dy = nextY - startY) > 0 ? dy : -dy) > (dx > 0 ? dx : -dx)) {
            if (dy > 0) {
                direction = 12;
            } else {
                direction = 4;
            }
        } else if (dx > 0) {
            direction = 0;
        } else {
            direction = 8;
        }
        GameState.routeIndex = route;
        GameState.routeStep = 0;
        GameState.routeLimit = -1;
        loadMovePath();
        GameController.clearMissionState();
        GameController.setChaseEnabled(false);
        GameState.raceMode = true;
        // Each vehicle gets its index in attributes[12] and uses it as its palette. A failed spawn
        // is skipped, so fewer vehicles than count may exist.
        for (int index = 0; index < count; index++) {
            Sprite vehicle;
            if ((vehicle = GameScene.spawnConvoyVehicle(4, startNode, startSection, direction, route, 14)) != null) {
                vehicle.attributes[12] = (byte) index;
                vehicle.animator.sheet.setPalette(vehicle.attributes[12]);
            }
        }
        GameState.missionTime = 4000;
        GameState.routeLimit = -1;
        GameScene.setTrafficEnabled(false);
        // Without a mission, index 1001 is used; updateMission skips timer and type handling for
        // 1001.
        if (GameState.missionIndex < 0) {
            GameState.missionIndex = 1001;
        }
        GameState.missionType = 17;
        GameState.startMissionTimer();
    }

    /**
     * Tests whether target lies on the side of a line through origin that faces one of 16
     * directions, using signed offsets with y growing down. Each sector is a half-plane, not a
     * narrow wedge: 0 is dx > 0, 4 dy < 0, 8 dx < 0, 12 dy > 0, and the others use slopes 2, 1 and
     * 1/2. Example: dx 10, dy -5 passes sector 2 (-5 < 10) and fails 12. Unknown sectors give
     * false.
     */
    public static boolean isInSector(Sprite origin, Sprite target, int sector) {
        int dx = target.x - origin.x;
        int dy = target.y - origin.y;
        switch (sector) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < 2 * dx) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (2 * dy < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
                break;
            case 5:
                if (2 * dy < -dx) {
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
                if (dy > 2 * dx) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (2 * dy > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (2 * dy > -dx) {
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

    /**
     * Starts a projectile at x, y with direction dirX, dirY, the owner's weapon, a random spread
     * and age 1. Projectiles are 6 ints each: x, y, dx, dy, weapon, age; an x of -1 marks a free
     * slot.
     */
    public static void addProjectile(int x, int y, int dirX, int dirY, Sprite owner) {
        int slot;
        // The first free slot is used; if none is free, slot 0 is overwritten.
        for (slot = 0; slot < GameState.projectiles.length && GameState.projectiles[slot] != -1; slot += 6) {}
        if (slot >= GameState.projectiles.length) {
            slot = 0;
        }
        GameState.projectiles[slot + 0] = x;
        GameState.projectiles[slot + 1] = y;
        GameState.projectiles[slot + 2] = dirX;
        GameState.projectiles[slot + 3] = dirY;
        GameState.projectiles[slot + 4] = owner.attributes[3];
        GameState.projectiles[slot + 5] = 1;
        // Spread depends on the weapon and on whether the player or an NPC fired; both direction
        // components get an independent random offset within it.
        short spread;
        if (owner == GameState.player) {
            spread = GameState.playerSpread[GameState.projectiles[slot + 4]];
        } else {
            spread = GameState.npcSpread[GameState.projectiles[slot + 4]];
        }
        GameState.projectiles[slot + 2] += GameController.randomRange(-spread, spread);
        GameState.projectiles[slot + 3] += GameController.randomRange(-spread, spread);
        // The owner is kept per slot so checkProjectileHit can tell the victim who fired.
        GameState.projectileOwners[slot / 6] = owner;
    }

    // Inserts an entity into the circular draw-order list, keeping it sorted.
    public static byte isInDirection(byte list, Sprite entity) {
        // Slot 0 is never used, so a free-list head of 0 means no slot is left and the entity is
        // not inserted.
        if (GameState.freeSortSlot == 0) {
            return 0;
        }
        int slot = GameState.freeSortSlot;
        // Free slots are chained through sortLinks, so popping one reads the next free slot from
        // the popped slot's link.
        GameState.freeSortSlot = GameState.sortLinks[slot];
        GameState.sortedEntities[slot] = entity;
        int head;
        // The walk from the head finds the first entry the new entity is behind and inserts before
        // it, becoming head if that was the head; if none is found it returns to the head and the
        // entity goes in before it, at the tail.
        if ((head = GameState.sortHeads[list]) != 0) {
            int current = head;
            do {
                if (entity.isBehind(GameState.sortedEntities[current])) {
                    if (current == head) {
                        GameState.sortHeads[list] = slot;
                    }
                    break;
                }
            } while ((current = GameState.sortLinks[current] & 0xff) != head);
            int before = GameState.sortLinks[current] >>> 8;
            GameState.sortLinks[before] = GameState.sortLinks[before] & 0xff00 | slot;
            GameState.sortLinks[current] = slot << 8 | GameState.sortLinks[current] & 0xff;
            GameState.sortLinks[slot] = before << 8 | current;
        } else {
            // An empty list becomes a ring of one entry whose previous and next are itself.
            GameState.sortHeads[list] = slot;
            GameState.sortLinks[slot] = slot << 8 | slot;
        }
        // The returned slot is what the entity keeps in attributes[9] for mergeSets.
        return (byte) (slot & 0xff);
    }

    /**
     * Takes an entity out of list and returns it to the free pool. Every global reference to it is
     * cleared first, and the camera falls back to the player, so nothing keeps pointing at a
     * recycled sprite.
     */
    public static void removeFromList(int list, Sprite entity) {
        if (entity == GameState.targetedEntity) {
            GameState.targetedEntity = null;
        }
        if (entity == GameState.nearbyVehicle) {
            GameState.nearbyVehicle = null;
        }
        if (entity == GameState.nearbyNpc) {
            GameState.nearbyNpc = null;
        }
        if (entity == GameState.missionTarget) {
            GameState.missionTarget = null;
        }
        if (entity == GameState.cameraTarget) {
            GameState.cameraTarget = GameState.player;
        }
        // The lists are doubly linked with the head's previous at null; removing the head moves
        // the head to the next entity.
        if (entity == GameState.entityLists[list]) {
            GameState.entityLists[list] = entity.next;
            if (GameState.entityLists[list] != null) {
                GameState.entityLists[list].previous = null;
            }
        } else {
            if (entity.previous != null) {
                entity.previous.next = entity.next;
            }
            if (entity.next != null) {
                entity.next.previous = entity.previous;
            }
        }
        // The released sprite goes onto the freeEntities stack for allocateEntity to reuse.
        entity.release();
        GameState.entityCounts[list]--;
        GameState.freeEntities[GameState.freeEntityCount] = entity;
        GameState.freeEntityCount++;
    }

    /**
     * Tests whether projectile slot moving by dx, dy this step crosses entity, and if so deals
     * damage and frees the projectile. Damage is weaponDamage for the weapon divided by the age,
     * but never by less than 100. Example: 5000 at age 1 gives 50.
     */
    public static boolean checkProjectileHit(int slot, Sprite entity, int dx, int dy) {
        if (entity.intersectsSegment(GameState.projectiles[slot + 0], GameState.projectiles[slot + 1],
                GameState.projectiles[slot + 0] + dx, GameState.projectiles[slot + 1] + dy)) {
            int damage;
            // Damage that rounds to 0 hits without any effect or event, but still frees the
            // projectile.
            if ((damage = GameState.weaponDamage[GameState.projectiles[slot + 4]]
                    / (GameState.projectiles[slot + 5] > 100 ? GameState.projectiles[slot + 5] : 100)) != 0) {
                int noEffect = 0;
                if (entity.attributes[0] == 8 || entity.attributes[0] == 4) {
                    noEffect = 1;
                }
                if (noEffect != 1) {
                    GameController.spawnHitEffect(entity.getCenterX(), entity.getCenterY(), 0);
                }
                // Event 6 carries damage in bits 8 to 15, so only values 0 to 255 arrive intact.
                entity.handleEvent(6 | (damage & 0xff) << 8, GameState.projectileOwners[slot / 6]);
            }
            // Setting x and y to -1 frees the slot for addProjectile and hides it in drawEffects.
            GameState.projectiles[slot + 0] = -1;
            GameState.projectiles[slot + 1] = -1;
            return true;
        }
        return false;
    }

    /**
     * Tests whether an entity overlaps a blocking tile object, using its three parts for a vehicle
     * and its whole bounds otherwise. Entities with attributes[6] equal to 10, and all entities
     * when no tile objects are loaded, are never blocked.
     */
    public static boolean isBlockedByTiles(Sprite entity) {
        if (GameState.tileObjects != null && entity != null && entity.attributes[6] != 10) {
            // The array returned by getBounds is written with part rectangles in screen
            // coordinates for vehicles, so its contents change.
            int[] bounds = entity.animator.getBounds();
            GameState.tileRefCount = 0;
            // Vehicle parts come from Sprite.partX, partY, partWidth and partHeight in 1/256
            // pixels and are tested one by one; the first overlap returns true.
            if ((entity.flags & 3) == 3) {
                for (int part = 0; part < 3; part++) {
                    bounds[0] = (Sprite.partX[part] >> 8) + GameState.screenOffsetX;
                    bounds[1] = (Sprite.partY[part] >> 8) + GameState.screenOffsetY;
                    bounds[2] = bounds[0] + (Sprite.partWidth[part] >> 8);
                    bounds[3] = bounds[1] + (Sprite.partHeight[part] >> 8);
                    prepareTileBuffer(bounds);
                    if (GameScene.intersectsTiles(bounds, entity)) {
                        return true;
                    }
                }
            } else {
                prepareTileBuffer(bounds);
                if (GameScene.intersectsTiles(bounds, entity)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Backs an entity out of a collision: update runs to get new motion, then position, direction
     * and heading are restored. If the old position hits the map, the entity stops; otherwise the
     * old velocity, speed and turn state are restored as well.
     */
    public static void resolveCollision(Sprite entity, Sprite other) {
        int oldX = entity.x;
        int oldY = entity.y;
        int oldVelocityX = entity.velocityX;
        int oldVelocityY = entity.velocityY;
        int oldSpeed = entity.speed;
        int oldTurnState = entity.turnState;
        byte oldDirection = entity.attributes[1];
        int oldHeading = entity.heading;
        entity.update();
        entity.x = oldX;
        entity.y = oldY;
        entity.attributes[1] = oldDirection;
        entity.heading = oldHeading;
        if (entity.collidesWithMap(false)) {
            entity.setSpeed(0);
            return;
        }
        entity.velocityX = oldVelocityX;
        entity.velocityY = oldVelocityY;
        entity.speed = oldSpeed;
        entity.turnState = oldTurnState;
        // An entity in state 6 reacts to the other sprite with behavior 12.
        if (entity.attributes[0] == 6) {
            entity.setBehavior((byte) 12, other);
        }
    }

    /**
     * Moves an entity from one list to the front of another without releasing it, keeping both
     * counts and the previous links in step.
     */
    public static void moveToList(int fromList, Sprite entity, int toList) {
        if (entity == GameState.entityLists[fromList]) {
            GameState.entityLists[fromList] = entity.next;
            if (GameState.entityLists[fromList] != null) {
                GameState.entityLists[fromList].previous = null;
            }
        } else {
            if (entity.previous != null) {
                entity.previous.next = entity.next;
            }
            if (entity.next != null) {
                entity.next.previous = entity.previous;
            }
        }
        GameState.entityCounts[fromList]--;
        GameState.entityCounts[toList]++;
        entity.next = GameState.entityLists[toList];
        entity.previous = null;
        GameState.entityLists[toList] = entity;
        if (entity.next != null) {
            entity.next.previous = entity;
        }
    }

    /**
     * Removes an entity from the chasers array by shifting the later entries down one place; only
     * done while the first character is played.
     */
    public static void removeCandidate(Sprite entity) {
        if (GameState.characterIndex != 0) {
            return;
        }
        for (int index = 0; index < GameState.chaserCount; index++) {
            if (entity == GameState.chasers[index]) {
                for (int next = index + 1; next < GameState.chaserCount; next++) {
                    GameState.chasers[next - 1] = GameState.chasers[next];
                }
                GameState.chaserCount--;
                GameState.chasers[GameState.chaserCount] = null;
            }
        }
    }

    /**
     * Draws the HUD for one frame and the world sprites between its parts. Each part is redrawn
     * only when its bit in hudDirty is set, clipped to that part's area intersected with the
     * current clip; afterwards the bits are cleared except those that must carry over.
     */
    public static void drawHud() {
        if (GameState.mapScreen) {
            GameController.drawMap(!GameState.raceMode || GameState.missionState != -1);
            return;
        }
        if (GameState.deathSequence) {
            GameController.updateDeathSequence();
            return;
        }
        if (GameState.arrestSequence) {
            GameController.updateArrestSequence();
            return;
        }
        // While a mission end state is showing, only its screen runs and missionTime keeps
        // dropping; idleState becomes 10 when soft keys are swapped and the end state has just
        // cleared.
        if (GameState.missionState != 0) {
            GameController.updateMissionEnd();
            GameState.missionTime -= 125;
            if (GameState.softKeysSwapped && GameState.missionState == 0) {
                GameState.idleState = 10;
            }
            return;
        }
        // Every clip below is a HUD rectangle intersected with AnimationData's clip rectangle; on
        // any exception the clip falls back to the whole 128x160 screen.
        int screenLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
        int screenTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
        int screenRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
        int screenBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
        try {
            GameState.screenGraphics.setClip(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
        } catch (Exception ex) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
        // messageTicks counts frames the current message has shown; above 30 the next message is
        // taken. Messages with flag 1 keep bit 1 set so they are redrawn each frame.
        if (!GameState.paused) {
            GameState.messageTicks++;
        }
        if (GameState.messageCount > 0) {
            if (GameState.messageTicks > 30) {
                GameController.nextMessage();
                GameState.messageTicks = 0;
            } else if (GameState.messageFlags[0] == 1) {
                GameState.hudDirty |= 1;
            }
        }
        // Stars blink on even ticks while the wanted level is above 0 and either wantedTimer is
        // negative (just raised) or the points are within 10 of the previous level's threshold.
        if (!GameState.sceneMode) {
            boolean blink = GameState.wantedLevel > 0
                    && (GameState.wantedTimer < 0 || GameState.wantedPoints < GameState.wantedThresholds[GameState.wantedLevel - 1] + 10)
                    && GameState.tickCount % 2L == 0L;
            // Bit 0x10 redraws the stars in the top-left area (0 to 41 by 0 to 13).
            if ((GameState.hudDirty & 0x10) == 16 || blink) {
                int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                int clipTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                int clipRight = 41 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 41;
                int clipBottom = 13 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 13;
                try {
                    GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                } catch (Exception ex) {
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                }
                GameController.drawHudBackground(true);
                GameController.drawWantedStars(5, 4, GameState.wantedLevel, blink);
            }
            // Bits 2, 4 and 8 together redraw the whole bottom HUD background (rows 142 to 160).
            if ((GameState.hudDirty & 0xe) == 14) {
                int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                try {
                    GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                } catch (Exception ex) {
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                }
                GameController.drawHudBackground(false);
            }
            // In a race the weapon area is replaced by a lap counter between x 36 and 96.
            if (GameState.raceMode) {
                if ((GameState.hudDirty & 4) == 4) {
                    int clipLeft = 36 > AnimationData.clipX ? 36 : AnimationData.clipX;
                    int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                    int clipRight = 96 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 96;
                    int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameController.drawHudBackground(false);
                    GameLoop.drawCounter(50, 148, GameState.lapIndex + 1, 68, 4);
                }
            } else {
                // Bit 4 clears the weapon area (x 74 to 128) and then draws either the scene
                // counter or the held weapon, except for a player in state 3.
                if ((GameState.hudDirty & 4) != 0) {
                    int clipLeft = 74 > AnimationData.clipX ? 74 : AnimationData.clipX;
                    int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                    int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameController.drawHudBackground(false);
                }
                if ((GameState.hudDirty & 4) != 0) {
                    if (GameState.sceneMode) {
                        int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                        int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                        int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                        try {
                            GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                        } catch (Exception ex) {
                            GameState.screenGraphics.setClip(0, 0, 128, 160);
                        }
                        GameState.spriteSheets[1].drawFrame(3, 0, 84, 146, 0);
                        GameLoop.drawCounter(106, 151, GameState.sceneIcon, 67, GameState.sceneCount * GameState.sceneMultiplier);
                    } else {
                        int clipLeft = 74 > AnimationData.clipX ? 74 : AnimationData.clipX;
                        int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                        int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                        try {
                            GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                        } catch (Exception ex) {
                            GameState.screenGraphics.setClip(0, 0, 128, 160);
                        }
                        if (GameState.player.attributes[0] != 3) {
                            drawItemSlot(106, 148, 87, 157, GameState.player.attributes[3], true);
                        }
                    }
                }
            }
            // Bit 2 or 0x100 redraws health: on foot a bar for playerHealth out of 100, in a
            // vehicle the speedometer and a bar for the vehicle's health out of stats[1].
            if ((GameState.hudDirty & 0x102) != 0) {
                if (GameState.onFoot) {
                    int clipLeft = 2 > AnimationData.clipX ? 2 : AnimationData.clipX;
                    int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                    int clipRight = 74 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 74;
                    int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameController.drawHudBackground(false);
                    GameState.drawBar(4, 146, GameState.playerHealth, 100, -13529592);
                } else {
                    int clipLeft = 77 > AnimationData.clipX ? 77 : AnimationData.clipX;
                    int clipTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                    int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameController.drawHudBackground(false);
                    drawSpeedometer();
                    int healthLeft = 2 > AnimationData.clipX ? 2 : AnimationData.clipX;
                    int healthTop = 142 > AnimationData.clipY ? 142 : AnimationData.clipY;
                    int healthRight = 74 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 74;
                    int healthBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        GameState.screenGraphics.setClip(healthLeft, healthTop, healthRight - healthLeft, healthBottom - healthTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameState.drawBar(4, 146, GameState.player.stats[0], GameState.player.stats[1], -65536);
                }
            }
            // Bit 1 redraws the message area and money, unless paused. Messages show wrapped at
            // 118 pixels centered at y 40; money shows when no message is queued or the message
            // has flag 1.
            if (!GameState.paused && (GameState.hudDirty & 1) == 1) {
                if (GameState.missionState == 0) {
                    if (GameState.messageCount > 0) {
                        int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                        int clipTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                        int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                        try {
                            GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                        } catch (Exception ex) {
                            GameState.screenGraphics.setClip(0, 0, 128, 160);
                        }
                        byte[] text = AnimationData.toBytes(GameState.messages[0]);
                        GameState.hudFont.setPalette(0);
                        short[] lines = GameState.hudFont.wrapLines(text, 118);
                        GameState.hudFont.drawWrapped(text, lines, 64, 40, 0, -1, 17);
                    }
                    if (GameState.messageCount <= 0 || GameState.messageFlags[0] == 1) {
                        int clipLeft = 41 > AnimationData.clipX ? 41 : AnimationData.clipX;
                        int clipTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                        int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int clipBottom = 13 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 13;
                        try {
                            GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                        } catch (Exception ex) {
                            GameState.screenGraphics.setClip(0, 0, 128, 160);
                        }
                        GameController.drawHudBackground(true);
                        GameState.moneyFont.drawString(GameState.formatAmount(GameState.money[GameState.characterIndex] + GameState.missionMoney),
                                86, 1, 24);
                    }
                }
                // During death, arrest, or a race that ended (missionState below 0) money is
                // redrawn as well.
                if (GameState.deathSequence || GameState.arrestSequence || GameState.raceMode && GameState.missionState < 0) {
                    int clipLeft = 41 > AnimationData.clipX ? 41 : AnimationData.clipX;
                    int clipTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                    int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    int clipBottom = 13 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 13;
                    try {
                        GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    } catch (Exception ex) {
                        GameState.screenGraphics.setClip(0, 0, 128, 160);
                    }
                    GameController.drawHudBackground(true);
                    GameState.moneyFont.drawString(GameState.formatAmount(GameState.money[GameState.characterIndex] + GameState.missionMoney),
                            86, 1, 24);
                }
            }
            // A marker label is drawn centered over its map object, with an icon that switches
            // frame every 2 ticks.
            if (GameState.markerLabel != "") {
                int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                int clipTop = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
                int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                int clipBottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
                try {
                    GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                } catch (Exception ex) {
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                }
                int objX = GameController.objectX(GameState.markerSection, GameState.markerObject);
                int objY = GameController.objectY(GameState.markerSection, GameState.markerObject);
                int objWidth = GameController.objectWidth(GameState.markerSection, GameState.markerObject) << 8;
                int objHeight = GameController.objectHeight(GameState.markerSection, GameState.markerObject) << 8;
                int labelX = (objX + objWidth / 2 >> 8) + GameState.screenOffsetX;
                int labelY = (objY + objHeight / 2 >> 8) + GameState.screenOffsetY;
                GameState.hudFont.setPalette(0);
                GameState.hudFont.drawStringBox(GameState.markerLabel, labelX, labelY, 33, 128, 0, 50);
                GameState.spriteSheets[1].drawFrame(GameState.markerIconId, (int) (GameState.tickCount >> 1 & 1L), labelX, labelY, 0);
            }
        }
        // isMessageShowing is read before drawing the sprites so a message that just closed is
        // seen below.
        boolean messageShowing = GameController.isMessageShowing();
        if (!GameState.sceneMode) {
            GameScene.drawEntities();
        }
        int fullLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
        int fullTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
        int fullRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
        int fullBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
        try {
            GameState.screenGraphics.setClip(fullLeft, fullTop, fullRight - fullLeft, fullBottom - fullTop);
        } catch (Exception ex) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
        GameScene.drawForeground();
        // Progress bars are shown for the mission-type-2 target during an action (player flag
        // 0x2000000), for a vehicle being entered, and for the player in a vehicle with flag 4.
        if (GameState.missionType == 2 && GameState.missionTarget != null && (GameState.player.flags & 0x2000000) != 0) {
            drawProgressBar(GameState.missionTarget);
        }
        if (GameState.nearbyVehicle != null && (GameState.player.flags & 0x200) != 0 && !GameState.controlEnabled) {
            drawProgressBar(GameState.nearbyVehicle);
        }
        if (!GameState.onFoot && (GameState.player.flags & 4) != 0) {
            drawProgressBar(GameState.player);
        }
        if (GameState.showIndicator && !GameState.mapScreen && GameState.missionState == 0 && GameState.dialogText == ""
                && !GameState.deathSequence && !GameState.arrestSequence) {
            int clipLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
            int clipTop = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
            int clipRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
            int clipBottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
            try {
                GameState.screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            } catch (Exception ex) {
                GameState.screenGraphics.setClip(0, 0, 128, 160);
            }
            GameLoop.drawIndicator(GameState.screenGraphics, 122, 157, false, 5, 16777215, 16777215);
        }
        // Bit 0x100 turns into bit 2 for one more frame, and otherwise all bits are cleared.
        if ((GameState.hudDirty & 0x100) != 0) {
            GameState.hudDirty &= ~0x100;
            GameState.hudDirty |= 2;
        } else {
            GameState.hudDirty &= 0;
        }
        // On foot with stats[0] below 20, 0x100 is set on even ticks, so the health bar is redrawn
        // on alternating frames.
        if (GameState.onFoot && GameState.player.stats[0] < 20 && (GameState.tickCount & 1L) == 0L) {
            GameState.hudDirty |= 0x100;
        }
        // When no progress bar is shown any more but the last one reached above row 13, the HUD
        // parts under it are marked dirty (0x431) and barTop reset.
        if ((GameState.nearbyVehicle == null || (GameState.player.flags & 0x200) == 0 || GameState.controlEnabled)
                && (GameState.onFoot || (GameState.player.flags & 4) == 0) && GameState.barTop < 13) {
            GameState.barTop = 160;
            GameState.hudDirty |= 0x431;
        }
        // When a message has just closed, hudDirty gets all bits set so the whole HUD is redrawn
        // over where it was.
        if (!messageShowing && messageShowing != GameState.messageWasShowing) {
            GameState.hudDirty |= 0xffffffff;
        }
        GameState.messageWasShowing = messageShowing;
        // The clip ends on the map view (rows 13 to 142) for drawing that follows.
        int viewLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
        int viewTop = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
        int viewRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
        int viewBottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
        try {
            GameState.screenGraphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
        } catch (Exception ex) {
            GameState.screenGraphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Runs the player for one frame. With control enabled the player is on foot: reloading,
     * interaction prompts and menus, weapon switching, targeting, attacks, and movement. Without
     * control the player is entering or leaving a vehicle, or driving when flag 0x400 is set, and
     * only that transition is advanced.
     */
    public static void updatePlayer() {
        if (GameState.controlEnabled) {
            byte weapon = GameState.player.attributes[3];
            // Reloading refills the weapon in hand over reloadTimes[weapon] of actionTimer,
            // showing a partial load meanwhile.
            if (GameState.reloading) {
                // With spare clips left (high 16 bits), the loaded rounds are cleared and rebuilt
                // each frame.
                if ((GameState.itemSlots[GameState.characterIndex][weapon] & ~0xffff) != 0) {
                    GameState.itemSlots[GameState.characterIndex][weapon] &= ~0xffff;
                    // When the time is up, one spare clip is used (65536 is one in the high 16
                    // bits) and the weapon gets its full capacity.
                    if (GameState.player.actionTimer > GameState.reloadTimes[weapon]) {
                        GameState.itemSlots[GameState.characterIndex][weapon] -= 65536;
                        GameState.itemSlots[GameState.characterIndex][weapon] |= GameState.itemCapacity[weapon];
                        GameState.reloading = false;
                        GameState.player.actionTimer = 0;
                    } else {
                        // Meanwhile the shown rounds grow with time. Example: capacity 30, reload
                        // time 1000, actionTimer 500 gives 15.
                        GameState.itemSlots[GameState.characterIndex][weapon] |= GameState.itemCapacity[weapon] * GameState.player.actionTimer
                                / GameState.reloadTimes[weapon];
                    }
                    GameState.hudDirty |= 4;
                } else {
                    GameState.reloading = false;
                    GameState.player.actionTimer = 0;
                }
            }
            // Weapon 4 fires only when its attack animation has finished; flag 8 is then cleared
            // and an effect from sheet 7 is placed at the player.
            if ((GameState.player.flags & 8) != 0 && weapon == 4 && GameState.player.animator.isFinished()) {
                GameState.player.handleEvent(4, null);
                GameState.player.flags &= ~8;
                GameState.attackTimer = 0;
                Sprite effect;
                (effect = GameController.allocateEntity(0)).initializeEffect((byte) 2, GameState.player.x >> 8, GameState.player.y >> 8,
                        GameState.spriteSheets[7], (byte) 0, 0);
                effect.attributes[12] = 4;
                effect.frameCounter = 0;
                effect.halt();
            }
            // nearbyVehicle is the nearest entity of list 3 within 8748; nearTarget is set in
            // mission types 5 and 6 when the target is within 675.
            GameState.nearbyVehicle = GameController.findNearest(3, 8748);
            // The interaction prompt wins over a vehicle only when it is closer than the vehicle.
            int nearTarget = GameState.missionType != 5 && GameState.missionType != 6 || GameState.missionTarget == null
                    || GameState.player.distanceTo(GameState.missionTarget) >= 675 ? 0 : 1;
            // The prompt (string 94) is shown for property points not owned, or outside a
            // mission's start, or for types 2 or less or 8 and more.
            if (GameState.interactionType != -1 && (GameState.nearbyVehicle == null || GameState.nearbyVehicle.distanceTo(GameState.player)
                    > GameState.player.distanceToPoint(GameState.interactionX, GameState.interactionY))) {
                if (GameState.missionFresh
                        || (GameState.missionIndex < 0 || GameState.savedOwnedProperties[GameState.propertyIndex] != 1)
                                && GameState.ownedProperties[GameState.propertyIndex] != 1
                        || GameState.interactionType <= 2 || GameState.interactionType >= 8) {
                    if (GameState.messageCount == 0) {
                        GameController.showMessage(AnimationData.toText(GameController.getString(94)), 1, true);
                        // messageTicks is set to 29 and lowered each frame while the prompt is
                        // queued, offsetting drawHud's increment so it never passes 30 and the
                        // prompt stays up while the player stands there.
                        GameState.messageTicks = 29;
                    } else {
                        GameState.messageTicks--;
                    }
                }
            } else if (GameState.nearbyNpc == null && nearTarget == 0) {
                if (GameState.missionIndex == -1) {
                    GameState.missionIndex = GameLoop.findAvailableMission(true);
                    if (GameState.missionIndex != -1) {
                        GameController.startMission();
                    }
                }
            } else {
                if (GameState.missionType == 5) {
                    GameState.nearbyNpc = GameState.missionTarget;
                }
                // An NPC closer than the vehicle takes precedence, so the vehicle is dropped and
                // the talk prompt shown.
                if (GameState.nearbyNpc != null && GameState.nearbyVehicle != null
                        && GameState.nearbyNpc.distanceTo(GameState.player) < GameState.nearbyVehicle.distanceTo(GameState.player)) {
                    GameState.nearbyVehicle = null;
                }
                if (GameState.nearbyVehicle == null) {
                    if (GameState.messageCount == 0) {
                        GameController.showMessage(AnimationData.toText(GameController.getString(94)), 1, true);
                        GameState.messageTicks = 29;
                    } else {
                        GameState.messageTicks--;
                    }
                }
            }
            if (GameState.nearbyVehicle != null) {
                GameState.player.faceToward(GameState.nearbyVehicle.getCenterX(), GameState.nearbyVehicle.getCenterY());
            }
            // Key # (0x80000) switches to weapon 1 and key * (0x40000) to weapon 4, but not while
            // reloading; a successful switch ends the frame.
            if ((GameState.keysPressed & 0x80000) != 0 && !GameState.reloading && GameLoop.switchWeapon(1)) {
                return;
            }
            if ((GameState.keysPressed & 0x40000) != 0 && !GameState.reloading && GameLoop.switchWeapon(4)) {
                return;
            }
            // The select key next to a mission-type-2 target within 675 starts the timed action
            // drawn by drawProgressBar. Both sprites get flag 0x2000000, actionProgress restarts
            // at 0, and the player holds weapon 1. The target must be reachable, not in state 6,
            // hurt, and not already done (0x4000000) or flagged 0x400.
            if ((GameState.keysPressed & 0x4020) != 0) {
                boolean blocked;
                if (GameState.missionTarget != null && GameState.player.distanceTo(GameState.missionTarget) < 675
                        && !(blocked = GameState.player.isPathBlocked(GameState.missionTarget.x, GameState.missionTarget.y))
                        && GameState.missionType == 2 && GameState.missionTarget.attributes[0] != 6
                        && GameState.missionTarget.stats[0] < GameState.missionTarget.stats[1] && (GameState.player.flags & 0x2000000) == 0
                        && (GameState.missionTarget.flags & 0x4000000) == 0 && (GameState.missionTarget.flags & 0x400) == 0) {
                    GameState.actionProgress = 0;
                    GameState.player.flags |= 0x2000000;
                    GameState.missionTarget.flags |= 0x2000000;
                    GameState.player.flags &= ~0x18;
                    GameState.player.flags |= 8;
                    GameState.player.attributes[3] = 1;
                    GameState.hudDirty |= 4;
                    return;
                }
            } else if (GameState.keysPressed != 0) {
                GameState.player.flags &= 0xfdffffff;
                if (GameState.targetedEntity != null && GameState.missionTarget != null && (GameState.missionTarget.flags & 0x2000000) != 0) {
                    GameState.missionTarget.flags &= 0xfdffffff;
                    GameState.missionTarget.speed = GameState.missionTarget.stats[5];
                    GameState.missionTarget.setBehavior((byte) 7, GameState.player);
                }
            }
            // While attacking (flag 8), not in state 5 and not in an action, the nearest target
            // within 9075 is picked each frame; holding select fires at it, except with weapon 4,
            // which fires when its animation ends.
            if ((GameState.player.flags & 8) != 0 && GameState.player.attributes[6] != 5 && (GameState.player.flags & 0x2000000) == 0) {
                GameState.player.flags &= ~0x18;
                GameState.player.flags |= 8;
                GameState.targetedEntity = GameScene.findTarget(GameState.player, 0, 9075);
                if ((GameState.keysHeld & 0x4020) != 0 && GameState.player.attributes[3] != 4) {
                    GameState.player.handleEvent(4, GameState.targetedEntity);
                }
            } else if ((GameState.keysPressed & 0x4020) != 0) {
                GameState.player.flags &= ~0x18;
                GameState.player.flags |= 8;
                GameState.player.halt();
                GameScene.emitAttack(GameState.player.x, GameState.player.y, 0, 9216, GameState.player);
            }
            // Aiming at a cop not in state 5 reports crime 11 to addExperience, which at wanted
            // level 0 raises it to 1.
            if (GameState.targetedEntity != null && (GameState.player.flags & 0x2000000) == 0 && (GameState.targetedEntity.flags & 0x20) == 32
                    && GameState.targetedEntity.attributes[0] != 5) {
                addExperience(11);
            }
            // Key 0 (bit 0) interacts: delivery menu next to a mission-type-6 target, else by
            // interactionType, else entering a vehicle or talking to an NPC.
            if ((GameState.keysPressed & 1) != 0) {
                if (GameState.missionType == 6 && GameState.missionTarget != null && GameState.player.distanceTo(GameState.missionTarget) < 675) {
                    GameState.openMenu(GameState.deliveryMenu, GameState.deliveryLayout);
                    GameState.setScreen(3);
                    return;
                }
                // interactionType 3 to 7 are properties, 1 and 2 the vehicle shop, 8 saving, 9 and
                // 10 special missions, others the weapon shop.
                if (GameState.interactionType >= 0) {
                    if (GameState.interactionType >= 3 && GameState.interactionType <= 7) {
                        // A property opens its menu when owned (from the snapshot during a
                        // mission) or when its price times 100 is within money plus missionMoney;
                        // otherwise the no-funds menu opens. An owned property only opens while
                        // missionFresh is set.
                        if (GameState.missionIndex >= 0 && GameState.savedOwnedProperties[GameState.propertyIndex] == 1
                                || GameState.ownedProperties[GameState.propertyIndex] == 1
                                || GameState.propertyData[GameState.propertyIndex * 3 + 0] * 100
                                        <= GameState.money[GameState.characterIndex] + GameState.missionMoney) {
                            if (GameState.missionIndex >= 0 && GameState.savedOwnedProperties[GameState.propertyIndex] == 1
                                    || GameState.ownedProperties[GameState.propertyIndex] == 1) {
                                if (!GameState.missionFresh) {
                                    return;
                                }
                                GameState.openMenu(GameState.ownedPropertyMenu, GameState.ownedPropertyLayout);
                            } else {
                                GameState.openMenu(GameState.buyPropertyMenu, GameState.buyPropertyLayout);
                            }
                        } else {
                            GameState.openMenu(GameState.noFundsMenu, GameState.noFundsLayout);
                        }
                    } else if (GameState.interactionType != 1 && GameState.interactionType != 2) {
                        if (GameState.interactionType == 8) {
                            GameState.openMenu(GameState.saveMenu, GameState.dialogLayout);
                        } else {
                            if (GameState.interactionType == 9) {
                                GameState.missionIndex = 38;
                                GameController.startMission();
                                return;
                            }
                            if (GameState.interactionType == 10) {
                                GameState.missionIndex = 39 + GameState.bonusMissionIndex;
                                GameController.startMission();
                                return;
                            }
                            GameState.openMenu(GameState.weaponShopMenu, GameState.weaponShopLayout);
                        }
                    } else {
                        GameState.openMenu(GameState.vehicleShopMenu, GameState.vehicleShopLayout);
                    }
                    GameState.setScreen(3);
                    return;
                }
                // Entering a vehicle needs a clear path; the weapon is set back to 1 when it is
                // outside 1 to 3, and control passes to the entering sequence.
                if (GameState.nearbyVehicle != null && !GameState.player.isPathBlocked(GameState.nearbyVehicle.x, GameState.nearbyVehicle.y)) {
                    if (GameState.player.attributes[3] < 1 || GameState.player.attributes[3] >= 4) {
                        GameState.player.attributes[3] = 1;
                        GameState.hudDirty |= 4;
                    }
                    GameState.controlEnabled = false;
                    GameState.player.enterVehicle(GameState.nearbyVehicle);
                    GameState.targetedEntity = null;
                } else if (GameState.nearbyNpc != null) {
                    if ((GameState.nearbyNpc.flags & 0x800) == 0) {
                        GameState.menuTitle = 369;
                    }
                    GameState.openMenu(GameState.talkMenu, GameState.dialogLayout);
                    GameState.setScreen(3);
                    return;
                }
            }
            // interactionType is cleared each frame, so a new value must be set before the next
            // call for a prompt or shop to appear.
            GameState.interactionType = -1;
            int direction;
            // A new direction records lastTurnTime, which updateCameraTarget reads to hold the
            // camera during a turn.
            if ((direction = GameController.readDirection()) >= 0) {
                if (direction != GameState.player.attributes[1]) {
                    GameState.lastTurnTime = GameState.currentTime;
                }
                // A target outside the half-plane the player now faces (isInSector) is dropped.
                if (GameState.targetedEntity != null && !isInSector(GameState.player, GameState.targetedEntity, direction)) {
                    GameState.targetedEntity = null;
                }
                GameState.player.flags &= ~0x18;
                GameState.player.setDirection(direction);
                GameState.player.increaseSpeed(61439);
            } else {
                // When stopping, the camera target is updated while the speed is still non-zero.
                if (GameState.player.speed != 0) {
                    updateCameraTarget();
                    GameState.player.setSpeed(0);
                }
                GameState.player.halt();
            }
            // Standing still with a target, the player turns to aim at it.
            if (GameState.targetedEntity != null && GameState.player.velocityX == 0 && GameState.player.velocityY == 0) {
                GameState.aimAt(GameState.targetedEntity);
            }
            // After the update the player is re-sorted in its draw list.
            GameState.player.update();
            mergeSets(GameState.player.attributes[10], GameState.player.attributes[9]);
            return;
        }
        // Flag 0x400 marks the player as driving under another method's control; only the update,
        // re-sort and camera follow happen here.
        if ((GameState.player.flags & 0x400) != 0) {
            GameState.player.update();
            mergeSets(GameState.player.attributes[10], GameState.player.attributes[9]);
            updateCameraTarget();
            return;
        }
        // Once a vehicle exit has finished with no vehicle near, control returns with flags set to
        // exactly 2.
        if (GameState.nearbyVehicle == null && GameState.player.isExitFinished()) {
            GameState.controlEnabled = true;
            GameState.player.flags = 2;
            GameState.player.halt();
            return;
        }
        // Any digit key (0x3ff) while entering a vehicle cancels it: the vehicle goes back to
        // behavior 0 and the player regains control.
        if (GameState.nearbyVehicle != null && (GameState.keysPressed & 0x3ff) != 0) {
            GameState.controlEnabled = true;
            GameState.nearbyVehicle.setBehavior((byte) 0, null);
            GameState.player.flags = 2;
            GameState.player.halt();
            return;
        }
        // Otherwise the entering sequence continues: event 1 toward the vehicle each frame.
        GameState.player.update();
        mergeSets(GameState.player.attributes[10], GameState.player.attributes[9]);
        if (GameState.nearbyVehicle != null) {
            GameState.player.handleEvent(1, GameState.nearbyVehicle);
        }
    }

    /**
     * Draws mission markers: during a mission the target box with direction arrows or pulsing
     * rings and a flash where the previous box was, and outside missions a pulsing marker on the
     * start point of each available mission of the episode. markerTicks advances every unpaused
     * frame and paces all of this.
     */
    public static void drawMissionMarkers() {
        if (!GameState.paused) {
            GameState.markerTicks++;
        }
        if (!GameState.sceneMode && GameState.missionState == 0 && GameState.episode >= 0) {
            if (GameState.missionIndex >= 0) {
                // Mission types 10, 4, 11, 33 and 17 use the box set by loadMovePath; markerX and
                // markerY are in 1/256 pixels.
                if (GameState.missionType == 10 || GameState.missionType == 4 || GameState.missionType == 11 || GameState.missionType == 33
                        || GameState.missionType == 17) {
                    int worldX = GameState.markerX >> 8;
                    int worldY = GameState.markerY >> 8;
                    int screenX = worldX + GameState.screenOffsetX;
                    int screenY = worldY + GameState.screenOffsetY;
                    // The box is drawn only when it overlaps the map view, x 0 to 128 and y 13 to
                    // 129.
                    if (screenX < 128 && screenX + GameState.markerWidth >= 0 && screenY < 129 && screenY + GameState.markerHeight >= 13) {
                        // A direction (neither -1 nor 255) draws five arrows along the box side
                        // facing the next node, using arrow frame 6 + direction / 4.
                        if (GameState.markerDirection != 255 && GameState.markerDirection != -1) {
                            // The arrows are left out when markerTicks is a multiple of 10, so
                            // they flicker on one frame in ten.
                            if (GameState.markerTicks % 10 != 0) {
                                GameState.arrow.setFrame(6 + (GameState.markerDirection >> 2));
                                // Arrows are spaced at 1/10, 3/10, 5/10, 7/10 and 9/10 along the
                                // side.
                                for (int step = 0; step < 5; step++) {
                                    if (GameState.markerDirection == 0) {
                                        GameState.arrow.x = screenX + GameState.markerWidth;
                                        GameState.arrow.y = screenY + (2 * step + 1) * GameState.markerHeight / 10;
                                    } else if (GameState.markerDirection == 8) {
                                        GameState.arrow.x = screenX;
                                        GameState.arrow.y = screenY + (2 * step + 1) * GameState.markerHeight / 10;
                                    } else if (GameState.markerDirection == 4) {
                                        GameState.arrow.x = screenX + (2 * step + 1) * GameState.markerWidth / 10;
                                        GameState.arrow.y = screenY;
                                    } else {
                                        GameState.arrow.x = screenX + (2 * step + 1) * GameState.markerWidth / 10;
                                        GameState.arrow.y = screenY + GameState.markerHeight;
                                    }
                                    GameState.arrow.draw();
                                }
                            }
                        } else {
                            // Rings are yellow (0xFFFF00) when the target has flag 0x800 and is
                            // not the player, magenta (0xFF00FF) otherwise.
                            int color = GameState.missionTarget != null && (GameState.missionTarget.flags & 0x800) != 0
                                    && GameState.missionTarget != GameState.player ? 16776960 : 16711935;
                            // pulse is |((tickCount >> 1) % 6) - 3|, cycling 3, 2, 1, 0, 1, 2 and
                            // changing every two ticks; rings grow by 2 * pulse.
                            int pulse = (int) ((GameState.tickCount >> 1) % 6L) - 3 > 0 ? (int) ((GameState.tickCount >> 1) % 6L) - 3
                                    : -((int) ((GameState.tickCount >> 1) % 6L) - 3);
                            int large;
                            // Rings are 30x20 with markerFlags bit 2 or in a race, else 20x16.
                            int ringWidth = (large = (GameState.markerFlags & 2) == 0 && !GameState.raceMode ? 0 : 1) != 0 ? 30 : 20;
                            int ringHeight = large != 0 ? 20 : 16;
                            // The first ring is black and the other two in color, each one pixel
                            // higher, giving a shadowed outline.
                            for (int ring = 0; ring < 3; ring++) {
                                GameState.screenGraphics.setColor(ring == 0 ? 0 : color);
                                GameState.screenGraphics.drawArc(screenX + GameState.markerWidth / 2 - ringWidth / 2 - pulse,
                                        screenY + GameState.markerHeight / 2 - ringHeight / 2 - ring - pulse, ringWidth + 2 * pulse,
                                        ringHeight + 2 * pulse, 0, 360);
                            }
                        }
                        // The box area is marked dirty so it is repainted next frame.
                        GameState.markDirtyRect(screenX, screenY, GameState.markerWidth, GameState.markerHeight);
                    }
                    // The previous box flashes white on ticks 1 and 3 after loadMovePath, as an
                    // ellipse or, in types 4 and 33 with markerFlags bit 2 and not bit 4, a
                    // rectangle; from tick 4 it is forgotten.
                    int previousX = (GameState.previousMarkerX >> 8) + GameState.screenOffsetX;
                    int previousY = (GameState.previousMarkerY >> 8) + GameState.screenOffsetY;
                    if (previousX < 128 && previousX + GameState.previousMarkerWidth >= 0 && previousY < 129
                            && previousY + GameState.previousMarkerHeight >= 13) {
                        if (GameState.markerTicks != 1 && GameState.markerTicks != 3) {
                            if (GameState.markerTicks > 2) {
                                GameState.previousMarkerX = -1;
                                GameState.previousMarkerY = -1;
                            }
                        } else {
                            GameState.screenGraphics.setColor(16777215);
                            if (!GameState.raceMode) {
                                if (GameState.missionType != 4 && GameState.missionType != 33 || (GameState.markerFlags & 2) == 0
                                        || (GameState.markerFlags & 4) != 0) {
                                    GameState.screenGraphics.fillArc(previousX - 1, previousY - 1 + GameState.previousMarkerHeight / 4,
                                            GameState.previousMarkerWidth + 2, GameState.previousMarkerHeight / 2 + 2, 0, 360);
                                } else {
                                    GameState.screenGraphics.fillRect(previousX, previousY, GameState.previousMarkerWidth,
                                            GameState.previousMarkerHeight);
                                }
                            }
                        }
                        GameState.markDirtyRect(previousX, previousY, GameState.previousMarkerWidth, GameState.previousMarkerHeight);
                        return;
                    }
                }
            } else {
                // Without a mission, each of the episode's 38 missions whose low progress bit is
                // set gets a marker on its start object.
                int firstMission;
                int lastMission = (firstMission = GameState.episode * 38) + 38;
                for (int mission = firstMission; mission < lastMission; mission++) {
                    int state;
                    // progressFlags uses the global mission number, while missionTable is indexed
                    // within the episode.
                    if (((state = (GameState.progressFlags[mission / 4] & 0xff) >> mission % 4 * 2) & 1) == 1) {
                        short sectionRef = GameState.missionTable[mission - firstMission][2];
                        short objectRef = GameState.missionTable[mission - firstMission][1];
                        int objX = GameController.objectX(sectionRef, objectRef) >> 8;
                        int objY = GameController.objectY(sectionRef, objectRef) >> 8;
                        int objWidth = GameController.objectWidth(sectionRef, objectRef);
                        int objHeight = GameController.objectHeight(sectionRef, objectRef);
                        int screenX = objX + GameState.screenOffsetX;
                        int screenY = objY + GameState.screenOffsetY;
                        // Markers are drawn only when the object overlaps the map view.
                        if (screenX <= 128 && screenX + objWidth >= 0 && screenY <= 129 && screenY + objHeight >= 13) {
                            // wave follows a sine of markerTicks and sets the brightness of the
                            // full-map marker fill.
                            int wave = GameController.sine(GameState.markerTicks * 6 & 0xff) * 255 / 256;
                            // On the full map (screenType 13) the whole object is filled in a
                            // pulsing light blue.
                            if (GameState.screenType == 13) {
                                GameState.screenGraphics.setColor(127 + wave / 2, 191 + wave / 4, 255);
                                GameState.screenGraphics.fillRect(screenX, screenY, objWidth, objHeight);
                            } else {
                                int pulse = (int) ((GameState.tickCount >> 1) % 6L) - 3 > 0 ? (int) ((GameState.tickCount >> 1) % 6L) - 3
                                        : -((int) ((GameState.tickCount >> 1) % 6L) - 3);
                                for (int ring = 0; ring < 3; ring++) {
                                    GameState.screenGraphics.setColor(ring == 0 ? 0 : -11887170);
                                    GameState.screenGraphics.drawArc(screenX + objWidth / 2 - 15 - pulse, screenY + objHeight / 2 - 10 - ring - pulse,
                                            30 + 2 * pulse, 20 + 2 * pulse, 0, 360);
                                }
                                int icon;
                                if ((icon = GameState.missionTable[mission - firstMission][3]) >= 0) {
                                    // Missions with an icon (missionTable entry 3 is 0 or more)
                                    // show it bobbing 16 pixels or more above the object; the
                                    // frame is the icon plus 2.
                                    screenY -= (8 * GameController.sine(GameState.markerTicks * 10 & 0xff) / 3 >> 8) + 16;
                                    icon += 2;
                                    GameState.arrow.setFrame(icon);
                                    GameState.arrow.x = screenX + objWidth / 2;
                                    GameState.arrow.y = screenY + objHeight;
                                    GameState.arrow.draw();
                                    GameState.arrow.updateBounds();
                                    // The tiles under the union of the icon and the ring box are
                                    // collected so they can be redrawn next frame.
                                    GameState.collectTilesInScreenRect(
                                            GameState.arrow.bounds[0] > screenX + objWidth / 2 - 15 ? screenX + objWidth / 2 - 15 : GameState.arrow.bounds[0],
                                            GameState.arrow.bounds[1] > screenY + objHeight / 2 - 10 ? screenY + objHeight / 2 - 10 : GameState.arrow.bounds[1],
                                            GameState.arrow.bounds[2] > 30 ? GameState.arrow.bounds[2] : 30,
                                            GameState.arrow.bounds[3] > 20 ? GameState.arrow.bounds[3] : 20);
                                } else {
                                    GameState.collectTilesInScreenRect(screenX + objWidth / 2 - 15, screenY + objHeight / 2 - 10, 30, 20);
                                }
                                GameController.extendMarkerArea(screenY + 20);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Checks the running mission's goal; if reached, opens the race result menu for races that
     * finished within the route limit (or a limit of 127), otherwise completes the mission.
     * Returns true while the map screen is shown, so the caller can skip the rest of the frame.
     */
    public static boolean checkMissionComplete() {
        if (GameState.missionIndex >= 0) {
            if (GameState.missionState == 0 && GameController.isMissionGoalReached()) {
                if (GameState.missionType == 4) {
                    GameController.showMessage(AnimationData.toText(GameController.getString(142)), 1, true);
                }
                if (GameState.missionType == 17 && (GameState.routeLimit > GameState.routeStep || GameState.routeLimit == 127)) {
                    GameState.openMenu(GameState.raceResultMenu, GameState.dialogLayout);
                    GameState.setScreen(3);
                } else {
                    GameController.completeMission();
                }
            }
            if (GameState.mapScreen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the player's vehicle for one frame: auto-braking, objective checks, exiting, reversing,
     * and acceleration and steering under either control scheme.
     */
    public static void updateDriving() {
        if (GameState.controlEnabled) {
            // Auto-brake moves speed 64 closer to 0 each frame, up when reversing and down
            // otherwise.
            if (GameState.autoBrake) {
                if (GameState.player.speed < 0) {
                    GameState.player.increaseSpeed(64);
                } else {
                    GameState.player.decreaseSpeed(64);
                }
            }
            // Mission type 10 completes when the vehicle (flag 0x800) touches the marker box and
            // the objective is met; flag 4 is then set.
            if (GameState.missionType == 10 && (GameState.player.flags & 0x800) != 0
                    && GameState.player.intersectsSegment(GameState.markerX, GameState.markerY,
                            GameState.markerX + (GameState.markerWidth << 8), GameState.markerY + (GameState.markerHeight << 8))
                    && GameController.isObjectiveReached()) {
                GameState.player.flags |= 4;
                GameController.completeMission();
            }
            if (GameState.missionType == 9 && (GameState.player.flags & 0x800) != 0 && GameController.isObjectiveReached()) {
                GameState.missionTarget = null;
                GameController.completeMission();
            }
            GameState.nearbyVehicle = null;
            // Key 0 exits the vehicle (event 2), but not in a race.
            if (!GameState.raceMode && (GameState.keysPressed & 1) != 0) {
                GameState.player.handleEvent(2, null);
            }
            // A reverse started below runs once steerTicks reaches 10: the vehicle turns until it
            // faces reverseDirection, then the reverse ends and speed changes sign.
            if (Sprite.reverseDirection >= 0 && GameState.steerTicks >= 10) {
                if (GameState.player.attributes[1] != Sprite.reverseDirection) {
                    GameState.player.updateReverse(false, GameState.player.flags);
                } else {
                    Sprite.reverseDirection = -1;
                    GameState.player.speed *= -1;
                }
            } else if (GameState.controlScheme == 1) {
                Sprite.accelerating = false;
                Sprite.braking = false;
                Sprite.handbraking = false;
                Sprite.drifting = false;
                if ((GameState.keysHeld & 0x404) != 0) {
                    Sprite.accelerating = true;
                    GameState.player.accelerate(1);
                } else if ((GameState.keysHeld & 0x900) != 0) {
                    Sprite.braking = true;
                    GameState.player.accelerate(-1);
                } else if ((GameState.keysHeld & 0x80000) != 0) {
                    Sprite.handbraking = true;
                    GameState.player.accelerate(-1);
                    if (GameState.player.speed <= 0) {
                        GameState.player.attributes[19] = 0;
                        GameState.player.speed = 0;
                    }
                }
                // 0x2040 (digit 6 or code -4) and 0x1010 (digit 4 or code -3) steer opposite ways;
                // pressing both at once steers neither.
                if ((GameState.keysHeld & 0x2040) != 0 && (GameState.keysHeld & 0x1010) == 0) {
                    // A fresh press while moving forward with |velocityX| + |velocityY| of 512 or
                    // more snaps one direction step at once (a drift). 15 is -1 in 16 steps.
                    // Example: direction 3 with 0x1010 becomes 4, heading (256 - 64) << 8 = 49152.
                    if ((GameState.keysPressed & 0x2040) != 0 && GameState.player.speed > 0
                            && (GameState.player.velocityX > 0 ? GameState.player.velocityX : -GameState.player.velocityX)
                                    + (GameState.player.velocityY > 0 ? GameState.player.velocityY : -GameState.player.velocityY) >= 512) {
                        Sprite.drifting = true;
                        GameState.player.attributes[1] += 15;
                        GameState.player.attributes[1] &= 0xf;
                        GameState.player.heading = 256 - GameState.player.attributes[1] * 16 << 8;
                        GameState.player.turnState = 1;
                    } else {
                        GameState.player.steer(1);
                    }
                } else if ((GameState.keysHeld & 0x1010) != 0 && (GameState.keysHeld & 0x2040) == 0) {
                    if ((GameState.keysPressed & 0x1010) != 0 && GameState.player.speed > 0
                            && (GameState.player.velocityX > 0 ? GameState.player.velocityX : -GameState.player.velocityX)
                                    + (GameState.player.velocityY > 0 ? GameState.player.velocityY : -GameState.player.velocityY) >= 512) {
                        Sprite.drifting = true;
                        GameState.player.attributes[1]++;
                        GameState.player.attributes[1] &= 0xf;
                        GameState.player.heading = 256 - GameState.player.attributes[1] * 16 << 8;
                        GameState.player.turnState = 1;
                    } else {
                        GameState.player.steer(-1);
                    }
                } else if ((GameState.keysHeld & 0x3050) == 0) {
                    GameState.player.steer(0);
                }
            } else {
                // Control scheme 0 is directional: the vehicle turns toward the direction pressed.
                int direction;
                if ((direction = GameController.readDirection()) >= 0) {
                    int turn;
                    // A difference of 7 to 9 of 16 steps means roughly opposite, so the vehicle
                    // brakes; once rolling backward toward a new direction, a reverse is started
                    // with steerTicks at 0.
                    if (((turn = direction - GameState.player.attributes[1]) > 0 ? turn : -turn) >= 7 && (turn > 0 ? turn : -turn) <= 9) {
                        Sprite.braking = true;
                        GameState.player.accelerate(-1);
                        GameState.player.steer(0);
                        if (GameState.player.speed < 0 && Sprite.reverseDirection != direction) {
                            GameState.player.accelerate(-1);
                            GameState.steerTicks = 0;
                            Sprite.reverseDirection = (byte) direction;
                        }
                    } else {
                        // It accelerates when aligned (difference 0, or up to 1 for odd
                        // directions) or while attributes[19] is 2 or less.
                        if ((turn > 0 ? turn : -turn) <= (GameState.player.attributes[1] & 1) || GameState.player.attributes[19] <= 2) {
                            Sprite.accelerating = true;
                            GameState.player.accelerate(1);
                        }
                        if ((turn > 0 ? turn : -turn) == 0) {
                            GameState.player.steer(0);
                        } else {
                            // Above 8 steps the turn goes the short way round across the wrap.
                            // Example: current 14, pressed 1 gives -13, so steer(-1), the same way
                            // as +3 from 2 to 5.
                            GameState.player.steer((turn > 0 ? turn : -turn) > 8 ? turn >= 0 ? 1 : -1 : -(turn >= 0 ? 1 : -1));
                        }
                    }
                } else if ((GameState.keysHeld & 0x80000) != 0) {
                    Sprite.handbraking = true;
                    GameState.player.accelerate(-1);
                    if (GameState.player.speed <= 0) {
                        GameState.player.attributes[19] = 0;
                        GameState.player.speed = 0;
                    }
                } else {
                    Sprite.accelerating = false;
                    Sprite.handbraking = false;
                    Sprite.braking = false;
                    Sprite.drifting = false;
                    updateCameraTarget();
                    GameState.player.steer(0);
                }
            }
            // Auto-brake ends once the player accelerates forward or brakes while reversing.
            if (Sprite.accelerating && GameState.player.speed > 0 || Sprite.braking && GameState.player.speed < 0) {
                GameState.autoBrake = false;
            }
        }
    }

    /**
     * Loads the map data resource from file "/f" and splits it into per-section tables: spawn
     * positions, tile objects, triggers, signs, pickups, routes, spawn points and lights, plus
     * path nodes per zone. Any exception while opening or reading leaves all tables as they were.
     */
    public static void loadMapData(int resource) {
        short[][][] tables = new short[12][][];
        // Shorts stored per record for each record type; types 0, 1 and 4 are not stored through
        // this table, and type 0 goes to pathNodes instead.
        int[] stride = {-1, -1, 3, 13, -1, 4, 3, 6, 6, 5, 4, 3};
        short[] values = new short[11];
        short[] target = null;
        byte[] data;
        int pos;
        int section;
        try {
            GameController.openResource("/f");
            data = GameController.readResource(resource);
            GameController.closeResource();
            pos = 0;
            section = 0;
        } catch (Exception ex) {
            return;
        }
        // The data is a run of section blocks, one per section in order. Each starts with a 16-bit
        // little-endian record total, then groups: type byte, 16-bit count, field-count byte, and
        // count records of that many 16-bit little-endian values.
        while (pos < data.length) {
            int blockSize = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
            short count;
            for (int read = 0; read < blockSize; read += count) {
                short type = (short) (data[pos++] & 0xff);
                count = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                short fieldCount = (short) (data[pos++] & 0xff);
                if (type == 0) {
                    if (GameState.pathNodes == null) {
                        GameState.pathNodes = new int[40][];
                    }
                } else {
                    if (tables[type] == null) {
                        tables[type] = new short[18][];
                    }
                    tables[type][section] = new short[count * stride[type]];
                    target = tables[type][section];
                }
                // Records are read into values first; the stored layout depends on the type.
                for (short record = 0; record < count; record++) {
                    for (short field = 0; field < fieldCount; field++) {
                        values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                    }
                    if (type == 0) {
                        for (int zone = 0; zone < 40; zone++) {
                            // Path nodes are copied into every zone whose section (low 5 bits of
                            // zoneSections) is this section, with x and y made absolute by that
                            // zone's origin.
                            if ((GameState.zoneSections[zone] & 0x1f) == section) {
                                if (GameState.pathNodes[zone] == null) {
                                    GameState.pathNodes[zone] = new int[count * 7];
                                }
                                // A node whose x is already non-zero is left as it is.
                                if (GameState.pathNodes[zone][record * 7] == 0) {
                                    GameState.pathNodes[zone][record * 7 + 0] = values[0] + GameState.zoneOriginX[zone];
                                    GameState.pathNodes[zone][record * 7 + 1] = values[1] + GameState.zoneOriginY[zone];
                                    // Fields 3 and 4 each pack four signed values as bytes shifted
                                    // by 128. Example: -5 is stored as 123.
                                    GameState.pathNodes[zone][record * 7 + 3] = (values[3] + 128 & 0xff) << 24 | (values[2] + 128 & 0xff) << 16
                                            | (values[5] + 128 & 0xff) << 8 | values[4] + 128 & 0xff;
                                    GameState.pathNodes[zone][record * 7 + 4] = (values[6] + 128 & 0xff) << 24 | (values[7] + 128 & 0xff) << 16
                                            | (values[8] + 128 & 0xff) << 8 | values[9] + 128 & 0xff;
                                    // Field 2 keeps the exit bits that findNearestNode tests.
                                    GameState.pathNodes[zone][record * 7 + 2] = values[10] & 0xff;
                                    // Neighbour fields start at -1 and are filled by
                                    // linkPathNodes.
                                    GameState.pathNodes[zone][record * 7 + 5] = -1;
                                    GameState.pathNodes[zone][record * 7 + 6] = -1;
                                }
                            }
                        }
                    } else {
                        // Fields 0 and 1 are copied as they are for every stored type; the rest
                        // depends on the type.
                        target[record * stride[type]] = values[0];
                        target[record * stride[type] + 1] = values[1];
                        switch (type) {
                            case 2:
                            case 3:
                            case 5:
                            case 9:
                            case 11:
                                for (short field = 2; field < fieldCount; field++) {
                                    target[record * stride[type] + field] = values[field];
                                }
                                break;
                            case 6:
                                // Some types join two values into one short as low and high byte;
                                // type 7 starts its fourth field at -1.
                                target[record * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                                break;
                            case 7:
                                target[record * 6 + 2] = values[2];
                                target[record * 6 + 3] = -1;
                                break;
                            case 8:
                                target[record * 6 + 2] = values[2];
                                target[record * 6 + 3] = (short) (values[3] | values[4] << 8);
                                target[record * 6 + 4] = (short) (values[5] & 0xff | values[6] << 8);
                                target[record * 6 + 5] = (short) (values[7] | values[8] << 8);
                                break;
                            case 10:
                                target[record * 4 + 2] = (short) (values[2] | values[3] << 8);
                                target[record * 4 + 3] = values[4];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            section++;
        }
        // Only some of the tables built are published; each is an array of 18 sections.
        GameState.spawnPositions = tables[2];
        GameState.tileObjects = tables[3];
        GameState.triggerData = tables[5];
        GameState.signData = tables[6];
        GameState.pickupData = tables[7];
        GameState.routeData = tables[8];
        GameState.spawnPoints = tables[9];
        GameState.lightData = tables[10];
        System.gc();
    }

    /**
     * Runs mission rules each frame: resets chasers, counts down the mission timer, and applies
     * the rules of mission types 2, 3, 8, 9 and 13. Missions numbered 1001, or not in their
     * running state, skip the timer and the type rules.
     */
    public static void updateMission() {
        // Chasers waiting near the player (state 8) are sent back to behavior 3 toward the player.
        if (GameState.chaserCount > 0 && GameState.characterIndex == 0) {
            for (int index = 0; index < GameState.chaserCount; index++) {
                if (GameState.chasers[index].target == GameState.player && GameState.chasers[index].attributes[6] == 8) {
                    GameState.chasers[index].setBehavior((byte) 3, GameState.player);
                }
            }
        }
        if (GameState.missionIndex >= 0 && GameState.missionState == 0 && GameState.missionIndex != 1001) {
            // The timer does not run while dialog text shows in scene mode; running out ends the
            // mission, with message 383 for type 37.
            if (GameState.missionTime > 0) {
                if (!GameState.sceneMode || GameState.dialogText == "") {
                    GameState.missionTime -= 125;
                }
                if (GameState.missionTime <= 0) {
                    if (GameState.missionType == 37) {
                        GameState.missionMessage = 383;
                    }
                    GameLoop.endMission();
                    return;
                }
            }
            switch (GameState.missionType) {
                case 2:
                    {
                        // Type 2: the player must keep the target in range. missionValue is
                        // distance scaled so the cap of 3000000 equals missionCount; the mission
                        // ends once it reaches the count. Example: count 100 and distance 1500000
                        // give 50.
                        long distance = 0L;
                        if (GameState.missionTarget != null) {
                            distance = GameState.player.distanceTo(GameState.missionTarget);
                        }
                        GameState.hudDirty |= 0x20;
                        if (distance > 3000000L) {
                            distance = 3000000L;
                        }
                        GameState.missionStatusText = AnimationData.toText(GameController.getString(111));
                        GameState.missionValue = (int) (GameState.missionCount * distance / 3000000L);
                        if (GameState.missionTarget != null && GameState.missionTarget.stats[0] > 0 && GameState.missionValue < GameState.missionCount) {
                            // While the target is alive and in range: if hurt it stops dead;
                            // within 7500 it stops and faces the player (state 8); otherwise it
                            // resumes its saved path or, without one, switches to state 7. While
                            // moving on a path its node and step are saved.
                            if (GameState.missionTarget.attributes[0] != 6) {
                                if (GameState.missionTarget.stats[0] < GameState.missionTarget.stats[1]) {
                                    GameState.missionTarget.speed = 0;
                                    GameState.missionTarget.resetMotion();
                                    GameState.missionTarget.attributes[6] = 0;
                                    GameState.missionTarget.setBehavior((byte) 0, null);
                                } else if (distance <= 7500L) {
                                    if (GameState.missionTarget.attributes[6] != 5 && (GameState.missionTarget.flags & 0x400) == 0) {
                                        GameState.missionTarget.attributes[6] = 8;
                                        GameState.missionTarget.attributes[2] = -1;
                                        GameState.missionTarget.speed = 0;
                                        GameState.missionTarget.resetMotion();
                                        GameState.missionTarget.target = GameState.player;
                                        GameState.missionTarget.setEnabled(false);
                                        GameState.missionTarget.halt();
                                    }
                                } else if (GameState.missionTarget.attributes[2] == -1) {
                                    if (GameState.savedPathNode == -1) {
                                        GameState.missionTarget.attributes[6] = 7;
                                    } else {
                                        GameState.missionTarget.attributes[2] = (byte) GameState.savedPathNode;
                                        GameState.missionTarget.attributes[18] = (byte) GameState.savedPathStep;
                                        GameState.missionTarget.resumePath();
                                    }
                                } else {
                                    GameState.savedPathNode = GameState.missionTarget.attributes[2];
                                    GameState.savedPathStep = GameState.missionTarget.attributes[18];
                                }
                            }
                            // A target in state 6 at half health or less becomes harmless (state
                            // 5) and a new entity of escapeType, spawned by event 1794 next to it,
                            // takes over as mission target. If none can be spawned the mission
                            // ends.
                            if (GameState.missionTarget.attributes[0] == 6 && GameState.missionTarget.stats[0] <= GameState.missionTarget.stats[1] >> 1) {
                                GameState.missionTarget.flags &= ~0x800;
                                Sprite escapee;
                                if ((escapee = GameController.spawnEntity(2, -1, GameState.escapeType)) == null) {
                                    GameLoop.endMission();
                                    return;
                                }
                                escapee.handleEvent(1794, GameState.missionTarget);
                                escapee.attributes[2] = -1;
                                GameState.savedPathNode = -1;
                                GameState.savedPathStep = -1;
                                GameState.missionTarget.attributes[0] = 5;
                                GameState.missionTarget.attributes[6] = 0;
                                GameState.missionTarget = escapee;
                                return;
                            }
                            break;
                        }
                        // Reached here when the target is dead or out of range; message 137 is
                        // used when the range was exceeded.
                        if (GameState.missionValue >= GameState.missionCount) {
                            GameState.missionMessage = 137;
                        }
                        GameLoop.endMission();
                        return;
                    }
                // Type 3: missionValue counts down by 125; at zero an attack with reach 30000 is
                // emitted at the target and the mission completes, unless the player has died.
                case 3:
                    if (GameState.missionValue > 0) {
                        GameState.missionValue -= 125;
                        if (GameState.missionValue <= 0) {
                            if (GameState.missionTarget != null) {
                                GameScene.emitAttack(GameState.missionTarget.x, GameState.missionTarget.y, 100, 30000, null);
                                GameState.missionTarget.handleEvent(7, null);
                            }
                            if (GameState.player.stats[0] <= 0) {
                                GameLoop.endMission();
                                return;
                            }
                            GameState.missionValue = -1;
                            GameController.completeMission();
                            return;
                        }
                    }
                    break;
                case 8:
                case 9:
                    GameController.updateChase();
                    return;
                // Type 13: the player must stay near a moving target. The close range is 6075, or
                // 10800 when the target faces direction group 0 or 2.
                case 13:
                    {
                        int distance = GameState.player.distanceTo(GameState.missionTarget);
                        GameState.hudDirty |= 0x20;
                        int closeRange = 6075;
                        if (GameState.missionTarget.attributes[1] >> 2 == 0 || GameState.missionTarget.attributes[1] >> 2 == 2) {
                            closeRange = 10800;
                        }
                        // Too close drains missionValue by 125.
                        if (distance < closeRange) {
                            GameState.missionValue -= 125;
                            GameState.missionStatusText = AnimationData.toText(GameController.getString(109));
                        } else if (distance < 46875) {
                            if (GameState.missionValue - 62 > GameState.missionCount / 2) {
                                GameState.missionValue -= 62;
                            } else if (GameState.missionValue + 62 < GameState.missionCount / 2) {
                                GameState.missionValue += 62;
                            }
                            GameState.missionStatusText = AnimationData.toText(GameController.getString(108));
                        } else if (GameState.missionStatusText != null
                                && GameState.missionStatusText.compareTo(AnimationData.toText(GameController.getString(112))) != 0) {
                            // Farther away the value rises by 31 up to missionCount, unless the
                            // status text equals string 112.
                            GameState.missionValue += 31;
                            GameState.missionValue = GameState.missionValue > GameState.missionCount ? GameState.missionCount : GameState.missionValue;
                            GameState.missionStatusText = new String(GameController.getString(110));
                        }
                        // The mission ends at 0, at the full count, or when both the player and the
                        // target carry flag 0x200000.
                        if (GameState.missionValue > 0 && GameState.missionValue != GameState.missionCount
                                && ((GameState.player.flags & 0x200000) == 0 || (GameState.missionTarget.flags & 0x200000) == 0)) {
                            break;
                        }
                        GameLoop.endMission();
                        return;
                    }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Fills every path node's neighbour fields: field 5 holds the east and north results and field
     * 6 the west and south results, each a 16-bit (zone << 8 | node) or 0xFFFF when none.
     */
    public static void linkPathNodes() {
        for (int zone = 0; zone < GameState.pathNodes.length; zone++) {
            if (GameState.pathNodes[zone] != null) {
                for (int offset = 0; offset < GameState.pathNodes[zone].length; offset += 7) {
                    short east = findNearestNode(zone, offset, 0);
                    short north = findNearestNode(zone, offset, 1);
                    GameState.pathNodes[zone][offset + 5] = (east & 0xffff) << 16 | north & 0xffff;
                    short west = findNearestNode(zone, offset, 2);
                    short south = findNearestNode(zone, offset, 3);
                    GameState.pathNodes[zone][offset + 6] = (west & 0xffff) << 16 | south & 0xffff;
                }
            }
        }
        // linkNode runs in a second pass, after the direct neighbours of every node in every zone
        // are filled.
        for (int zone = 0; zone < GameState.pathNodes.length; zone++) {
            if (GameState.pathNodes[zone] != null) {
                for (int offset = 0; offset < GameState.pathNodes[zone].length; offset += 7) {
                    GameController.linkNode(zone, offset);
                }
            }
        }
    }

    /**
     * Redraws the still tile objects overlapping the world rectangle left, top to right, bottom
     * into the 144x144 map buffer, at the rectangle's position modulo 144. Objects playing a
     * one-shot animation (field 7) are skipped.
     */
    public static void redrawTileObjects(int left, int top, int right, int bottom) {
        if (GameState.tileObjects == null) {
            return;
        }
        AnimationData sheet;
        int savedPalette = (sheet = GameState.spriteSheets[8]).palette;
        AnimationData.beginDraw(GameState.bufferGraphics);
        // tileRefCount is reset so only refs collected for this rectangle are drawn.
        GameState.tileRefCount = 0;
        GameState.collectTilesInScreenRect(left + GameState.screenOffsetX, top + GameState.screenOffsetY, right - left, bottom - top);
        // The first -1 marker is turned into -2, so the drawing loop passes it and stops only at
        // the next -1.
        for (int ref = 0; ref < GameState.tileRefCount; ref++) {
            if (GameState.tileRefs[ref] == -1) {
                GameState.tileRefs[ref] = -2;
                break;
            }
        }
        for (int ref = 0; ref < GameState.tileRefCount; ref++) {
            if (GameState.tileRefs[ref] != -2) {
                if (GameState.tileRefs[ref] == -1) {
                    break;
                }
                int offset = GameState.tileRefs[ref] >> 20 & 0xfff;
                int section = GameState.tileRefs[ref] >> 10 & 0x3ff;
                int zone = GameState.tileRefs[ref] & 0x3ff;
                short[] objects;
                if ((objects = GameState.tileObjects[section]) != null) {
                    int originX = GameState.zoneOriginX[zone];
                    int originY = GameState.zoneOriginY[zone];
                    short owner;
                    // Same ownership rule as drawTileFrames: field 5 negative or equal to the
                    // zone.
                    if (((owner = objects[offset + 5]) < 0 || owner == zone) && objects[offset + 7] == 0) {
                        int objX = objects[offset + 0] + originX;
                        int objY = objects[offset + 1] + originY;
                        int boundsLeft = objects[offset + 9] + originX;
                        int boundsTop = objects[offset + 10] + originY;
                        int boundsRight = objects[offset + 11] + originX;
                        int boundsBottom = objects[offset + 12] + originY;
                        // Bounds from fields 9 to 12 are zone-relative; the part of the object
                        // inside the rectangle becomes the clip.
                        if (boundsRight > left && boundsLeft < right && boundsBottom > top && boundsTop < bottom) {
                            int clipLeft = boundsLeft > left ? boundsLeft : left;
                            int clipRight = boundsRight > right ? right : boundsRight;
                            int clipTop = boundsTop > top ? boundsTop : top;
                            int clipBottom = boundsBottom > bottom ? bottom : boundsBottom;
                            // A clipped span that wraps past 144 on either axis gives wrapped end
                            // below wrapped start, and the object is drawn in two or four pieces.
                            // Example: columns 130 to 150 map to 130 and 6, so pieces go to
                            // columns 130 to 143 and 0 to 5, the second drawn 144 further left.
                            int wrapLeft = clipLeft % 144;
                            int wrapRight = clipRight % 144;
                            int wrapTop = clipTop % 144;
                            int wrapBottom = clipBottom % 144;
                            // No wrap on either axis: one piece.
                            if (wrapLeft < wrapRight) {
                                if (wrapTop < wrapBottom) {
                                    try {
                                        GameState.bufferGraphics.setClip(wrapLeft, wrapTop, wrapRight - wrapLeft, wrapBottom - wrapTop);
                                    } catch (Exception ex) {
                                        GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                    }
                                    GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop));
                                } else {
                                    try {
                                        GameState.bufferGraphics.setClip(wrapLeft, wrapTop, wrapRight - wrapLeft, 144 - wrapTop);
                                    } catch (Exception ex) {
                                        GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                    }
                                    GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop));
                                    try {
                                        GameState.bufferGraphics.setClip(wrapLeft, 0, wrapRight - wrapLeft, wrapBottom);
                                    } catch (Exception ex) {
                                        GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                    }
                                    GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop) - 144);
                                }
                            } else if (wrapTop < wrapBottom) {
                                try {
                                    GameState.bufferGraphics.setClip(wrapLeft, wrapTop, 144 - wrapLeft, wrapBottom - wrapTop);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop));
                                try {
                                    GameState.bufferGraphics.setClip(0, wrapTop, wrapRight, wrapBottom - wrapTop);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft) - 144, wrapTop + (objY - clipTop));
                            } else {
                                try {
                                    GameState.bufferGraphics.setClip(wrapLeft, wrapTop, 144 - wrapLeft, 144 - wrapTop);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop));
                                try {
                                    GameState.bufferGraphics.setClip(wrapLeft, 0, 144 - wrapLeft, wrapBottom);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft), wrapTop + (objY - clipTop) - 144);
                                try {
                                    GameState.bufferGraphics.setClip(0, wrapTop, wrapRight, 144 - wrapTop);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft) - 144, wrapTop + (objY - clipTop));
                                try {
                                    GameState.bufferGraphics.setClip(0, 0, wrapRight, wrapBottom);
                                } catch (Exception ex) {
                                    GameState.bufferGraphics.setClip(0, 0, 128, 160);
                                }
                                GameState.drawTileObject(objects, offset, wrapLeft + (objX - clipLeft) - 144, wrapTop + (objY - clipTop) - 144);
                            }
                        }
                    }
                }
            }
        }
        // The palette is restored and the clip reset to the whole buffer for later drawing.
        AnimationData.endDraw();
        sheet.setPalette(savedPalette);
        try {
            GameState.bufferGraphics.setClip(0, 0, 144, 144);
        } catch (Exception ex) {
            GameState.bufferGraphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Moves the fixed-point camera toward cameraGoalX and cameraGoalY, clamps it to the map,
     * converts it to pixels and scrolls the map buffer.
     */
    public static void updateCamera() {
        // Within 768 (3 pixels) on both axes the camera stops; a mode-2 move counts as arrived and
        // becomes mode 3, which updateCutscene waits for.
        if ((GameState.cameraFixedX - GameState.cameraGoalX > 0 ? GameState.cameraFixedX - GameState.cameraGoalX
                : -(GameState.cameraFixedX - GameState.cameraGoalX)) < 768
                && (GameState.cameraFixedY - GameState.cameraGoalY > 0 ? GameState.cameraFixedY - GameState.cameraGoalY
                        : -(GameState.cameraFixedY - GameState.cameraGoalY)) < 768) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            drawBackground();
            if (GameState.cameraMode == 2) {
                GameState.cameraMode = 3;
            }
            return;
        }
        // Following an idle walking player with a valid buffer, the camera stays put this frame.
        if (GameState.cameraMode == 0 && (GameState.player.flags & 8) == 0 && GameState.player.velocityX == 0 && GameState.player.velocityY == 0
                && (GameState.cameraTarget.flags & 3) != 3 && GameState.bufferTileX != -1 && GameState.bufferTileY != -1) {
            return;
        }
        int oldX = GameState.cameraFixedX;
        int oldY = GameState.cameraFixedY;
        if (GameState.cameraMode == 2) {
            // Mission 0 eases by 10% of the gap each frame: (goal * 2 + position * 18) / 20.
            if (GameState.missionIndex == 0) {
                GameState.cameraFixedX = (GameState.cameraGoalX * 2 + GameState.cameraFixedX * 18) / 20;
                GameState.cameraFixedY = (GameState.cameraGoalY * 2 + GameState.cameraFixedY * 18) / 20;
            } else {
                // Other mode-2 moves go at constant velocity; once the gap is no more than one
                // step, velocity becomes gap / 250, so each later step covers half the remaining
                // gap until velocity rounds to 0.
                GameState.cameraFixedX += GameState.cameraVelX * 125;
                GameState.cameraFixedY += GameState.cameraVelY * 125;
                if (GameState.cameraVelX != 0 && (GameState.cameraFixedX - GameState.cameraGoalX > 0 ? GameState.cameraFixedX - GameState.cameraGoalX
                        : -(GameState.cameraFixedX - GameState.cameraGoalX))
                        <= (GameState.cameraVelX * 125 > 0 ? GameState.cameraVelX * 125 : -(GameState.cameraVelX * 125))) {
                    GameState.cameraVelX = (GameState.cameraGoalX - GameState.cameraFixedX) / 250;
                }
                if (GameState.cameraVelY != 0 && (GameState.cameraFixedY - GameState.cameraGoalY > 0 ? GameState.cameraFixedY - GameState.cameraGoalY
                        : -(GameState.cameraFixedY - GameState.cameraGoalY))
                        <= (GameState.cameraVelY * 125 > 0 ? GameState.cameraVelY * 125 : -(GameState.cameraVelY * 125))) {
                    GameState.cameraVelY = (GameState.cameraGoalY - GameState.cameraFixedY) / 250;
                }
            }
            // Both velocities at zero ends the move.
            if (GameState.cameraVelX == 0 && GameState.cameraVelY == 0) {
                GameState.cameraMode = 3;
            }
        } else {
            // Following: velocity plus 125/900 (about 14%) of the gap each frame.
            GameState.cameraFixedX += GameState.cameraVelX * 125;
            GameState.cameraFixedY += GameState.cameraVelY * 125;
            GameState.cameraFixedX += (GameState.cameraGoalX - GameState.cameraFixedX) * 125 / 900;
            GameState.cameraFixedY += (GameState.cameraGoalY - GameState.cameraFixedY) * 125 / 900;
        }
        // The camera is kept within 0 to 2943 pixels horizontally (753408 / 256) and 0 to 1790
        // pixels vertically (458240 / 256).
        GameState.cameraFixedX = 0 > GameState.cameraFixedX ? 0 : GameState.cameraFixedX;
        GameState.cameraFixedY = 0 > GameState.cameraFixedY ? 0 : GameState.cameraFixedY;
        GameState.cameraFixedX = GameState.cameraFixedX > 753408 ? 753408 : GameState.cameraFixedX;
        GameState.cameraFixedY = GameState.cameraFixedY > 458240 ? 458240 : GameState.cameraFixedY;
        // Walking in mode 0, this frame's move is undone and the velocity cleared when the camera
        // is more than 16384 from centered on the player horizontally with getCenterX between 0
        // and 3072, or more than 16512 vertically with getCenterY between 0 and 1920.
        if (GameState.cameraMode == 0 && GameState.onFoot
                && ((GameState.cameraFixedX - GameState.player.getCenterX() + 16384 > 0 ? GameState.cameraFixedX - GameState.player.getCenterX() + 16384
                        : -(GameState.cameraFixedX - GameState.player.getCenterX() + 16384)) > 16384
                        && GameState.player.getCenterX() > 0 && GameState.player.getCenterX() < 3072
                        || (GameState.cameraFixedY - GameState.player.getCenterY() + 16512 > 0
                                ? GameState.cameraFixedY - GameState.player.getCenterY() + 16512
                                : -(GameState.cameraFixedY - GameState.player.getCenterY() + 16512)) > 16512
                                && GameState.player.getCenterY() > 0 && GameState.player.getCenterY() < 1920)) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            GameState.cameraFixedX = oldX;
            GameState.cameraFixedY = oldY;
        }
        // cameraX and cameraY are whole pixels used by all drawing; drawBackground then brings the
        // buffer up to date.
        GameState.cameraX = GameState.cameraFixedX >> 8;
        GameState.cameraY = GameState.cameraFixedY >> 8;
        drawBackground();
    }

    /**
     * Returns the display bytes for a menu value placeholder: prices, descriptions, money, health,
     * buy and sell labels, table prices and stock, and the garage price. Codes outside 0 to 41
     * give null.
     */
    public static byte[] getMenuValue(int entry) {
        switch (entry) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Entries 0 to 5 are upgrade prices, the even entries of upgradePrices times 100.
                return AnimationData.toBytes(GameState.formatAmount(GameState.upgradePrices[entry - 0 << 1] * 100));
            // Entry 6 is the description of the selected item, from a string range that depends on
            // the menu.
            case 6:
                if (GameState.currentMenu == GameState.weaponShopMenu) {
                    return GameController.getString(193 + (GameState.selection - 1));
                }
                if (GameState.currentMenu == GameState.garageMenu) {
                    return GameController.getString(231 + GameState.selectedEntry - 229);
                }
                return GameController.getString(178 + (GameState.selection - 1));
            case 7:
                return AnimationData.toBytes(GameState.formatAmount(GameState.money[GameState.characterIndex] + GameState.missionMoney));
            case 8:
                return AnimationData.toBytes(GameState.formatAmount(GameState.buyTable[14]));
            case 9:
                return AnimationData.toBytes(new StringBuffer().append("").append(GameState.playerHealth).toString());
            // Entry 10 asks to confirm a price: the garage price in the garage, otherwise the
            // selected upgrade's price times 100.
            case 10:
                {
                    int unused = 0;
                    int price;
                    if (GameState.currentMenu == GameState.garageMenu) {
                        price = GameState.garagePrice;
                    } else {
                        price = GameState.upgradePrices[GameState.selection - 1 << 1] * 100;
                    }
                    return AnimationData.toBytes(new StringBuffer().append(AnimationData.toText(GameController.getString(186)))
                            .append(GameState.formatAmount(price)).append(" ?").toString());
                }
            // Entries 11 and 12 mark the active mode, buying or selling, with "> " and " <".
            case 11:
                if (GameState.buying) {
                    return AnimationData.toBytes(new StringBuffer().append("> ").append(AnimationData.toText(GameController.getString(18)))
                            .append(" <").toString());
                }
                return GameController.getString(18);
            case 12:
                if (GameState.buying) {
                    return GameController.getString(19);
                }
                return AnimationData.toBytes(new StringBuffer().append("> ").append(AnimationData.toText(GameController.getString(19)))
                        .append(" <").toString());
            // Entries 13 to 19 show the even entries of buyTable as amounts and entries 20 to 26
            // its odd entries as plain numbers. Example: entry 15 shows buyTable[4].
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return AnimationData.toBytes(GameState.formatAmount(GameState.buyTable[entry - 13 << 1]));
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return AnimationData.toBytes(new StringBuffer().append("").append(GameState.buyTable[(entry - 20 << 1) + 1]).toString());
            // Entries 27 to 33 show the odd entries of sellTable; entries 34 to 40 its even
            // entries as amounts, or "--" when the matching odd entry is 0 or less.
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                return AnimationData.toBytes(new StringBuffer().append("").append(GameState.sellTable[(entry - 27 << 1) + 1]).toString());
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                if (GameState.sellTable[(entry - 34 << 1) + 1] > 0) {
                    return AnimationData.toBytes(GameState.formatAmount(GameState.sellTable[entry - 34 << 1]));
                }
                return AnimationData.toBytes("--");
            case 41:
                return AnimationData.toBytes(GameState.formatAmount(GameState.garagePrice));
            default:
                return null;
        }
    }

    /**
     * Advances every running one-shot tile animation by one step and stops those whose section is
     * no longer loaded by any slot, then compacts the list. Entries pack the section in the high
     * 16 bits and the record offset in the low 16.
     */
    public static void updateAnimatedTiles() {
        if (GameState.tileObjects == null) {
            return;
        }
        short[][] tiles = GameState.tileObjects;
        AnimationData sheet = GameState.spriteSheets[8];
        for (int index = 0; index < GameState.animatedTileCount; index++) {
            int section = GameState.animatedTiles[index] >> 16 & 0xffff;
            int offset = GameState.animatedTiles[index] & 0xffff;
            // The step in field 8 advances only up to the last step of the sequence; a finished
            // animation holds there and stays listed until its section unloads.
            if ((tiles[section][offset + 8] & 0xff) < sheet.getSequenceLength(tiles[section][offset + 7]) - 1) {
                tiles[section][offset + 8]++;
                advanceTileAnimation(section, offset / 13);
            }
            // An entry whose section is in no slot is marked -1, its animation fields cleared and
            // its bounds recomputed for the still image.
            int loaded = 0;
            for (int slot = 0; slot < GameState.slotZone.length; slot++) {
                if (section == GameState.slotSection[slot]) {
                    loaded = 1;
                    break;
                }
            }
            if (loaded == 0) {
                GameState.animatedTiles[index] = -1;
                tiles[section][offset + 7] = 0;
                tiles[section][offset + 8] = 0;
                advanceTileAnimation(section, offset / 13);
            }
        }
        // Entries marked -1 are removed by shifting later ones down. Example: [a, -1, b] becomes
        // [a, b] with count 2.
        int removed = 0;
        for (int index = 0; index < GameState.animatedTileCount; index++) {
            if (GameState.animatedTiles[index] == -1) {
                removed++;
            } else {
                GameState.animatedTiles[index - removed] = GameState.animatedTiles[index];
            }
        }
        GameState.animatedTileCount -= removed;
    }

    /**
     * Brings the minimap image up to date and draws it in the 36x36 box at screen x 89 and y 3.
     * The image is a ring, so it is drawn in up to four clipped pieces, each clip intersected with
     * AnimationData's clip.
     */
    public static void drawMinimap(Graphics graphics) {
        updateScrollBuffer();
        int left = (GameState.player.x >> 8) / GameState.minimapScale - 18;
        int top = (GameState.player.y >> 8) / GameState.minimapScale - 18;
        // Java's % keeps the sign of negative values, so negative remainders get 36 added.
        // Example: -5 gives -5 and becomes 31.
        int wrapX = left % 36;
        int wrapY = top % 36;
        if (wrapX < 0) {
            wrapX += 36;
        }
        if (wrapY < 0) {
            wrapY += 36;
        }
        // The first width runs from the wrap point to the image's right edge, the second from its
        // left edge. Example: wrapX 10 gives 26 columns at screen x 89 and 10 at x 115.
        int firstWidth = 36 - wrapX;
        int secondWidth = 36 - firstWidth;
        int firstHeight = 36 - wrapY;
        int secondHeight = 36 - firstHeight;
        // Top-left piece: the image is drawn shifted by the wrap point so cell wrapX lands on x
        // 89.
        if (firstWidth > 0 && firstHeight > 0) {
            int clipLeft = 89 > AnimationData.clipX ? 89 : AnimationData.clipX;
            int clipTop = 3 > AnimationData.clipY ? 3 : AnimationData.clipY;
            int clipRight = 89 + firstWidth > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 89 + firstWidth;
            int clipBottom = 3 + firstHeight > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 3 + firstHeight;
            try {
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.drawImage(GameState.minimapImage, 89 - wrapX, 3 - wrapY, 20);
        }
        // The right piece draws the image from its left edge after the first width.
        if (secondWidth > 0 && firstHeight > 0) {
            int clipLeft = 89 + firstWidth > AnimationData.clipX ? 89 + firstWidth : AnimationData.clipX;
            int clipTop = 3 > AnimationData.clipY ? 3 : AnimationData.clipY;
            int clipRight = 89 + firstWidth + secondWidth > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
                    : 89 + firstWidth + secondWidth;
            int clipBottom = 3 + firstHeight > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 3 + firstHeight;
            try {
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.drawImage(GameState.minimapImage, 89 + firstWidth, 3 - wrapY, 20);
        }
        // The bottom piece draws the image from its top after the first height.
        if (firstWidth > 0 && secondHeight > 0) {
            int clipLeft = 89 > AnimationData.clipX ? 89 : AnimationData.clipX;
            int clipTop = 3 + firstHeight > AnimationData.clipY ? 3 + firstHeight : AnimationData.clipY;
            int clipRight = 89 + firstWidth > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 89 + firstWidth;
            int clipBottom = 3 + firstHeight + secondHeight > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight
                    : 3 + firstHeight + secondHeight;
            try {
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.drawImage(GameState.minimapImage, 89 - wrapX, 3 + firstHeight, 20);
        }
        if (secondWidth > 0 && secondHeight > 0) {
            int clipLeft = 89 + firstWidth > AnimationData.clipX ? 89 + firstWidth : AnimationData.clipX;
            int clipTop = 3 + firstHeight > AnimationData.clipY ? 3 + firstHeight : AnimationData.clipY;
            int clipRight = 89 + firstWidth + secondWidth > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
                    : 89 + firstWidth + secondWidth;
            int clipBottom = 3 + firstHeight + secondHeight > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight
                    : 3 + firstHeight + secondHeight;
            try {
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            } catch (Exception ex) {
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.drawImage(GameState.minimapImage, 89 + firstWidth, 3 + firstHeight, 20);
        }
        // The clip ends on the map view for the drawing that follows.
        int viewLeft = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
        int viewTop = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
        int viewRight = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
        int viewBottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
        try {
            graphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
        } catch (Exception ex) {
            graphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Copies the 144x144 ring buffer to the screen from row 13 in four pieces, so the buffer point
     * matching the camera lands at the top-left of the view, then draws animated tile frames over
     * it.
     */
    public static void drawMapBuffer() {
        // The camera is clamped to 0 or more in updateCamera, so these remainders are never
        // negative.
        int wrapX = GameState.cameraX % 144;
        int wrapY = GameState.cameraY % 144;
        int firstWidth = 144 - wrapX;
        int secondWidth = 144 - firstWidth;
        int firstHeight = 144 - wrapY;
        int secondHeight = 144 - firstHeight;
        // The four copies run between lockBuffer and unlockBuffer.
        GameState.lockBuffer();
        GameController.drawImageRegion(GameState.bufferImage, 0, 13, firstWidth, firstHeight, 0 - wrapX, 13 - wrapY);
        GameController.drawImageRegion(GameState.bufferImage, 0 + firstWidth, 13, secondWidth, firstHeight, 0 + firstWidth, 13 - wrapY);
        GameController.drawImageRegion(GameState.bufferImage, 0, 13 + firstHeight, firstWidth, secondHeight, 0 - wrapX, 13 + firstHeight);
        GameController.drawImageRegion(GameState.bufferImage, 0 + firstWidth, 13 + firstHeight, secondWidth, secondHeight, 0 + firstWidth,
                13 + firstHeight);
        GameState.unlockBuffer();
        // Animated frames are drawn after the copy, on top of the still map.
        drawTileFrames();
    }

    /**
     * Draws tile objects that belong in front of sprites: those whose world y is below maxY, plus
     * image 26, but not images 181 to 187. Each ref handled is marked -2 and bit 0x10 of its field
     * 4 cleared, so it is not drawn again in the same frame.
     */
    public static void drawTileOverlays(int maxY) {
        if (GameState.tileObjects == null) {
            return;
        }
        short[][] tiles = GameState.tileObjects;
        AnimationData sheet;
        int savedPalette = (sheet = GameState.spriteSheets[8]).palette;
        // The first -1 marker is turned into -2, so the loop passes it and stops only at the next
        // -1.
        for (int ref = 0; ref < GameState.tileRefCount; ref++) {
            if (GameState.tileRefs[ref] == -1) {
                GameState.tileRefs[ref] = -2;
                break;
            }
        }
        // Any exception inside the loop is printed, and the palette is still restored afterwards.
        try {
            for (int ref = 0; ref < GameState.tileRefCount; ref++) {
                if (GameState.tileRefs[ref] != -2) {
                    if (GameState.tileRefs[ref] == -1) {
                        break;
                    }
                    int offset = GameState.tileRefs[ref] >> 20 & 0xfff;
                    int section = GameState.tileRefs[ref] >> 10 & 0x3ff;
                    int zone = GameState.tileRefs[ref] & 0x3ff;
                    if (tiles[section] != null) {
                        int originX = GameState.zoneOriginX[zone];
                        int originY = GameState.zoneOriginY[zone];
                        short owner;
                        if ((owner = tiles[section][offset + 5]) < 0 || owner == zone) {
                            short transform = tiles[section][offset + 4];
                            short transformedImage = tiles[section][offset + 2];
                            short image = tiles[section][offset + 3];
                            short anim = tiles[section][offset + 6];
                            // An active one-shot animation replaces both still images.
                            if (tiles[section][offset + 7] != 0) {
                                transformedImage = -1;
                                image = -1;
                                anim = tiles[section][offset + 7];
                            }
                            int worldX = tiles[section][offset + 0] + originX;
                            int worldY = tiles[section][offset + 1] + originY;
                            int screenX = worldX - GameState.cameraX + 0;
                            int screenY = worldY - GameState.cameraY + 13;
                            if ((worldY > maxY || image == 26) && (image < 181 || image > 187)) {
                                // Objects with a transformed image are skipped before the ref is
                                // marked, so they stay in the list for a later call.
                                if (transformedImage != -1) {
                                    continue;
                                }
                                if (image != -1) {
                                    sheet.drawImage(image, screenX, screenY, transform & 7);
                                } else {
                                    int frame;
                                    if (tiles[section][offset + 7] != 0) {
                                        if ((tiles[section][offset + 8] & 0xff) < sheet.getSequenceLength(tiles[section][offset + 7]) - 1) {
                                            frame = sheet.getFrameAt(anim, tiles[section][offset + 8] & 0xff);
                                        } else {
                                            frame = sheet.getFrameCount(anim) - 1;
                                        }
                                    } else {
                                        frame = sheet.getFrameAt(anim, GameState.tickCount);
                                    }
                                    sheet.drawFrame(anim, frame, screenX, screenY, transform & 7);
                                }
                            }
                            // Bit 0x10 of field 4 is cleared here whether or not the object was
                            // drawn.
                            tiles[section][offset + 4] &= ~0x10;
                            GameState.tileRefs[ref] = -2;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(ex).append(" for trames paint 1").toString());
        }
        sheet.setPalette(savedPalette);
    }

    /**
     * Draws projectiles as white lines and the effects list: animations, falling red dots and
     * yellow sparks.
     */
    public static void drawEffects() {
        for (int slot = 0; slot < GameState.projectiles.length; slot += 6) {
            // Active projectiles have x 0 or more; weapon 2 leaves no visible trace.
            if (GameState.projectiles[slot] >= 0) {
                int screenX = (GameState.projectiles[slot + 0] >> 8) + GameState.screenOffsetX;
                int screenY = (GameState.projectiles[slot + 1] >> 8) + GameState.screenOffsetY;
                if (GameState.projectiles[slot + 4] != 2) {
                    GameState.screenGraphics.setColor(16777215);
                    // Trace length is the direction scaled by age / 12, shifted into pixels, so
                    // older projectiles leave longer traces.
                    int lengthX = GameState.projectiles[slot + 2] * (GameState.projectiles[slot + 5] / 12) >> 8;
                    int lengthY = GameState.projectiles[slot + 3] * (GameState.projectiles[slot + 5] / 12) >> 8;
                    GameState.screenGraphics.drawLine(screenX, screenY, screenX + lengthX, screenY + lengthY);
                }
            }
        }
        // Effects are 4 ints each: x, y, type and a time counter; x -1 marks a free slot.
        for (int slot = 0; slot < GameState.effects.length; slot += 4) {
            if (GameState.effects[slot] != -1) {
                int screenX = (GameState.effects[slot + 0] >> 8) + GameState.screenOffsetX;
                int screenY = (GameState.effects[slot + 1] >> 8) + GameState.screenOffsetY;
                // Type 0 plays animation 0 of sheet 11 at one frame per 70 counter units and frees
                // itself after the last frame.
                if (GameState.effects[slot + 2] == 0) {
                    int frame;
                    if ((frame = GameState.effects[slot + 3] / 70) >= GameState.spriteSheets[11].getFrameCount(0)) {
                        GameState.effects[slot] = -1;
                    } else {
                        GameState.spriteSheets[11].drawFrame(0, frame, screenX, screenY, 0);
                    }
                } else if (GameState.effects[slot + 2] == 1) {
                    GameState.screenGraphics.setColor(16711680);
                    // Type 1 draws five red 2x2 dots in a V; they drop by (time - 120) / 40 and
                    // spread sideways by time / 40.
                    int rise = (GameState.effects[slot + 3] - 120) / 40;
                    int spread = GameState.effects[slot + 3] / 40;
                    for (int dot = 0; dot < 5; dot++) {
                        GameState.screenGraphics.fillRect(screenX + (dot - 2) * 3 + (dot - 2 > 0 ? 1 : dot - 2 == 0 ? 0 : -1) * spread,
                                screenY + rise + -(dot - 2 > 0 ? dot - 2 : -(dot - 2)) * 3, 2, 2);
                    }
                } else if (GameState.effects[slot + 2] == 2) {
                    GameState.screenGraphics.setColor(16776960 + GameController.randomRange(40, 256));
                    int radius;
                    int distance = (radius = GameState.effects[slot + 3] / 80) * GameController.randomRange(1, 4);
                    for (int spark = 0; spark < 5; spark++) {
                        int index = spark * 3 + slot & 0xf;
                        GameState.screenGraphics.fillRect(screenX + Sprite.scatterOffsets[index * 2] * distance,
                                screenY + Sprite.scatterOffsets[index * 2 + 1] * distance, 2, 2);
                    }
                }
            }
        }
    }

    /**
     * Redraws one 12x12 cell at world pixel x, y in the ring buffer, at x and y modulo 144,
     * drawing every still tile object from the four slot sections that overlaps the cell. Objects
     * shown only as animations, or playing a one-shot animation, are not drawn here.
     */
    public static void redrawTileCell(int x, int y) {
        if (GameState.tileObjects == null) {
            return;
        }
        AnimationData sheet;
        int savedPalette = (sheet = GameState.spriteSheets[8]).palette;
        short[][] tiles = GameState.tileObjects;
        // The clip keeps every object to this one cell, so neighbouring cells in the buffer are
        // untouched.
        int wrapX = x % 144;
        int wrapY = y % 144;
        try {
            GameState.bufferGraphics.setClip(wrapX, wrapY, 12, 12);
        } catch (Exception ex) {
            GameState.bufferGraphics.setClip(0, 0, 128, 160);
        }
        for (int slot = 0; slot < GameState.slotZone.length; slot++) {
            int zone = GameState.slotZone[slot];
            int section = GameState.slotSection[slot];
            if (tiles[section] != null) {
                int originX = GameState.zoneOriginX[zone];
                int originY = GameState.zoneOriginY[zone];
                for (int offset = 0; offset < tiles[section].length; offset += 13) {
                    short owner;
                    // Same ownership rule as drawTileFrames, and objects in a one-shot animation
                    // are skipped.
                    if (((owner = tiles[section][offset + 5]) < 0 || owner == zone) && tiles[section][offset + 7] == 0) {
                        int objX = tiles[section][offset + 0] + originX;
                        int objY = tiles[section][offset + 1] + originY;
                        short transformedImage = tiles[section][offset + 2];
                        short image = tiles[section][offset + 3];
                        short transform = tiles[section][offset + 4];
                        int dx = objX - x;
                        int dy = objY - y;
                        // Transformed images are drawn with the full transform, plain images with
                        // only its low three bits.
                        if (transformedImage != -1) {
                            sheet.getTransformedBounds(GameState.boundsBuffer, transformedImage, objX, objY, transform);
                            if (GameState.boundsIntersect(GameState.boundsBuffer, x, y, x + 12, y + 12)) {
                                sheet.drawTransformed(transformedImage, wrapX + dx, wrapY + dy, transform);
                            }
                        } else if (image != -1) {
                            sheet.getImageBounds(GameState.boundsBuffer, image, objX, objY);
                            if (GameState.boundsIntersect(GameState.boundsBuffer, x, y, x + 12, y + 12)) {
                                sheet.drawImage(image, wrapX + dx, wrapY + dy, transform & 7);
                            }
                        }
                    }
                }
            }
        }
        sheet.setPalette(savedPalette);
        try {
            GameState.bufferGraphics.setClip(0, 0, 144, 144);
        } catch (Exception ex) {
            GameState.bufferGraphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Builds, for each of 18 sections, a 16 by 16 grid of 24-pixel cells over the 384-pixel block
     * and the list of objects overlapping each cell, so lookups need not scan every object.
     * Objects drawn with a transformed image are not indexed.
     */
    public static final void buildTileIndex() {
        // Working buffer shared by all sections; a section with more than 1536 entries ends the
        // whole build early, leaving that section's list unset.
        short[] found = new short[1536];
        AnimationData sheet = GameState.spriteSheets[8];
        GameState.tileGrid = new int[18][];
        GameState.tileLists = new short[18][];
        for (int section = 0; section < 18; section++) {
            short[] objects;
            if ((objects = GameState.tileObjects[section]) != null) {
                GameState.tileGrid[section] = new int[256];
                short count = 0;
                for (int cell = 0; cell < 256; cell++) {
                    short cellX = (short) (cell % 16 * 24);
                    short cellY = (short) (cell / 16 * 24);
                    short start = count;
                    for (int offset = 0; offset < objects.length; offset += 13) {
                        short transformedImage = objects[offset + 2];
                        int image = objects[offset + 3];
                        short anim = objects[offset + 6];
                        // Objects shown only as an animation are sized by the image of its first
                        // frame; adjustObjectBounds may then change the bounds.
                        if (transformedImage == -1) {
                            if (image == -1) {
                                image = sheet.getAnimationImage(anim, 0);
                            }
                            sheet.getImageBounds(GameState.boundsBuffer, image, objects[offset + 0], objects[offset + 1]);
                            GameState.adjustObjectBounds(section, offset / 13, GameState.boundsBuffer);
                            if (GameState.boundsIntersect(GameState.boundsBuffer, cellX, cellY, cellX + 24, cellY + 24)) {
                                // Objects lying fully inside the 0 to 384 block are stored as
                                // their index; objects crossing its edge are stored negated.
                                if (GameState.boundsBuffer[0] >= 0 && GameState.boundsBuffer[1] >= 0 && GameState.boundsBuffer[2] <= 384
                                        && GameState.boundsBuffer[3] <= 384) {
                                    found[count] = (short) (offset / 13);
                                } else {
                                    found[count] = (short) (-offset / 13);
                                }
                                if (++count >= found.length) {
                                    return;
                                }
                            }
                        }
                    }
                    // A grid cell packs the start of its run in the high bits (from bit 11) and
                    // the end in the low 11 bits; the cell's objects are entries start up to end -
                    // 1. Example: start 10, end 13 gives (10 << 11) | 13 = 20493.
                    GameState.tileGrid[section][cell] = start << 11 | count & 0x7ff;
                }
                // Only the used part of the working buffer is copied into the section's list.
                GameState.tileLists[section] = new short[count];
                System.arraycopy(found, 0, GameState.tileLists[section], 0, count);
            }
        }
    }

    /**
     * Returns the width used to lay out the current menu: 128 for full-screen menus, 116 for the
     * menus of the second group and for pause or settings while paused, 128 for those two
     * otherwise, and -1 for menus in neither group.
     */
    public static int getMenuWidth() {
        if (GameState.currentMenu != GameState.mainMenu && GameState.currentMenu != GameState.optionsMenu
                && GameState.currentMenu != GameState.helpMenu && GameState.currentMenu != GameState.blankMenu
                && GameState.currentMenu != GameState.aboutMenu && GameState.currentMenu != GameState.confirmMenu
                && GameState.currentMenu != GameState.deliveryMenu && GameState.currentMenu != GameState.talkMenu
                && GameState.currentMenu != GameState.saveMenu && GameState.currentMenu != GameState.raceResultMenu
                && GameState.currentMenu != GameState.infoMenu) {
            if (GameState.currentMenu != GameState.pauseMenu && GameState.currentMenu != GameState.settingsMenu) {
                if (GameState.currentMenu != GameState.loadMenu && GameState.currentMenu != GameState.slotMenu
                        && GameState.currentMenu != GameState.statsMenu && GameState.currentMenu != GameState.controlsMenu
                        && GameState.currentMenu != GameState.buyPropertyMenu && GameState.currentMenu != GameState.sellPropertyMenu
                        && GameState.currentMenu != GameState.ownedPropertyMenu) {
                    return -1;
                }
                return 116;
            }
            if (GameState.paused) {
                return 116;
            }
            return 128;
        }
        return 128;
    }

    /**
     * Draws loaded rounds as rows of up to 15 pips above baseY, centered on centerX, for slots 1
     * to 3; other slots and 0 rounds draw nothing. Each slot has its own pip image and gap.
     */
    private static void drawAmmoPips(int slot, int centerX, int baseY, int rounds) {
        int unused = 0;
        int spacing = 0;
        // Gap between pips: 2 for slot 1, 4 for slot 2, 1 for slot 3.
        switch (slot) {
            case 1:
                spacing = 2;
                break;
            case 2:
                spacing = 4;
                break;
            case 3:
                spacing = 1;
                break;
            default:
                break;
        }
        if (slot < 4) {
            int remaining = rounds;
            // The first row holds up to 15 pips; extra rows stack 4 pixels apart so the last row
            // sits at baseY. Example: 20 rounds give a row of 15 at baseY - 4 and a row of 5 at
            // baseY.
            int perRow = rounds > 15 ? 15 : remaining;
            int top = baseY - (remaining - 1) / 15 * 4;
            // Centering uses the first row's count; each later row shifts right by half the gap.
            int left = centerX - ((perRow - 1) * 1 + perRow * spacing) / 2;
            int row = 0;
            while (remaining > 0) {
                for (int pip = 0; pip < perRow; pip++) {
                    GameState.spriteSheets[0].drawImage(2 + (slot - 1), left + pip * (spacing + 1) + row * spacing / 2, top + row * 4, 0);
                }
                perRow = (remaining -= perRow) > 15 ? 15 : remaining;
                row++;
            }
        }
    }

    /**
     * Marks which of the 14 sprite sheets still need loading. When the first resource path is
     * "/k", sheets listed in the default requests (4 ints per request, sheet first) are needed if
     * not yet loaded; otherwise mask 0xff7 marks sheets 0 to 11 except 3.
     */
    public static void updateSheetLoadFlags() {
        GameState.sheetRequestCount = GameState.defaultSheetRequests.length / 4;
        GameState.sheetRequests = GameState.defaultSheetRequests;
        for (int sheet = 0; sheet < 14; sheet++) {
            if (GameState.resourcePaths[0] == "/k") {
                GameState.sheetNeeded[sheet] = false;
                for (int request = 0; request < GameState.sheetRequestCount * 4; request += 4) {
                    if (GameState.sheetRequests[request] == sheet) {
                        GameState.sheetNeeded[sheet] = GameState.spriteSheets[sheet] == null;
                        break;
                    }
                }
            } else {
                GameState.sheetNeeded[sheet] = (0xff7 & 1 << sheet) != 0 && GameState.spriteSheets[sheet] == null;
            }
        }
    }

    /**
     * Counts down the pedestrian, vehicle and cop timers by 125 per call. When a spawn timer runs
     * out, up to three spawns are tried; only when fewer than three succeed is it reset to 100
     * plus randomRange(0, 100), so a full batch makes the next call try again at once.
     */
    public static void updateSpawning() {
        GameState.pedSpawnTimer -= 125;
        if (GameState.pedSpawnTimer <= 0) {
            int spawned;
            for (spawned = 0; spawned < 3 && trySpawnEntity(); spawned++) {}
            if (spawned < 3) {
                GameState.pedSpawnTimer = 100 + GameController.randomRange(0, 100);
            }
        }
        GameState.carSpawnTimer -= 125;
        if (GameState.carSpawnTimer <= 0) {
            int spawned;
            for (spawned = 0; spawned < 3 && GameScene.trySpawnVehicle(); spawned++) {}
            if (spawned < 3) {
                GameState.carSpawnTimer = 100 + GameController.randomRange(0, 100);
            }
        }
        // copTimer swings between plus and minus copIntervals times 1000 for the wanted level:
        // positive is the phase in which trySpawnEntity may add cops. Example: interval 5 gives 40
        // calls positive, then about 40 below zero before it jumps back to 5000.
        GameState.copTimer -= 125;
        if (GameState.copTimer < -GameState.copIntervals[GameState.wantedLevel] * 1000) {
            GameState.copTimer = GameState.copIntervals[GameState.wantedLevel] * 1000;
        }
    }
}
