import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScene {
    public static void drawSlot(Graphics g, int index, boolean redrawBackground) {
        if (!Game.slotsLocked && Game.slotCount > 0 && index >= 0) {
            int item = Game.slots[index];
            int layout = Game.slotLayoutIndex(index);
            int x = Game.slotData[layout * 3];
            int y = Game.slotData[layout * 3 + 1];
            int anchor = Game.slotData[layout * 3 + 2];
            int state;
            Game.selectedSlotState = state = Game.getSlotState(item, index);
            if (redrawBackground) {
                int top = y;
                int height = Game.getLineHeight() + Game.getLineGap();
                if ((anchor & 2) == 2) {
                    top -= height / 2;
                } else if ((anchor & 0x20) == 32) {
                    top -= height;
                }

                AnimationData.clipX = 0;
                AnimationData.clipY = top;
                AnimationData.clipWidth = 128;
                AnimationData.clipHeight = height;
                try {
                    g.setClip(0, top, 128, height);
                } catch (Exception e) {
                    g.setClip(0, 0, 128, 160);
                }
                GameScreen.paintMenu(g);

                AnimationData.clipX = 0;
                AnimationData.clipY = top;
                AnimationData.clipWidth = 128;
                AnimationData.clipHeight = height;
                try {
                    g.setClip(0, top, 128, height);
                } catch (Exception e) {
                    g.setClip(0, 0, 128, 160);
                }
                GameController.paintMenu(g, true);

                AnimationData.clipX = 0;
                AnimationData.clipY = top;
                AnimationData.clipWidth = 128;
                AnimationData.clipHeight = height;
                try {
                    g.setClip(0, top, 128, height);
                } catch (Exception e) {
                    g.setClip(0, 0, 128, 160);
                }
                GameLoop.paintStatusLine(g);
            }

            int icon;
            if ((icon = Game.lookupResource(item & 0xffff)) >= 0) {
                Game.animations[0].draw(icon, 0, x, y, 0);
                return;
            }

            byte[] text;
            if (Game.cursorSlot == index) {
                text = Game.loadBytes(item & 0xffff);
            } else {
                text = GameScreen.getLabelBytes(item & 0xffff);
            }

            Game.menuFont.prepare(text);
            Game.menuFont.setPalette(state);
            int textTop = y;
            if ((anchor & 0x20) != 0) {
                textTop -= AnimationData.itemHeight;
            } else if ((anchor & 2) != 0) {
                textTop -= AnimationData.itemHeight >> 1;
            }

            if (index == Game.selectedSlot) {
                try {
                    g.setClip(0, textTop - 2, 128, AnimationData.itemHeight + 4);
                } catch (Exception e) {
                    g.setClip(0, 0, 128, 160);
                }

                if (!Game.useSecondaryFont && Game.slots != Game.slotsBackup) {
                    Game.slotRenderer.drawFrame(0, 64, 80, 0);
                }

                try {
                    g.setClip(0, 0, 128, 160);
                } catch (Exception e) {
                    g.setClip(0, 0, 128, 160);
                }
            } else {
                int width;
                if ((width = GameScreen.getMusicForScreen()) != -1) {
                    g.setColor(16711680);
                    g.fillRect(64 - width / 2 + 1, textTop - 2, width - 2, AnimationData.itemHeight + 4);
                }
            }

            Game.menuFont.drawText(text, x, y, anchor);
        }
    }

    public static boolean checkBlockHits(int[] bounds, Sprite mover) {
        AnimationData blockAnim = Game.animations[8];
        if (mover != null) {
            mover.flags &= 0xdfffffff;
        }

        for (int i = 0; i < Game.queueSize; i++) {
            if (Game.queue[i] == -1) {
                Game.queue[i] = -2;
                break;
            }
        }

        for (int i = 0; i < Game.queueSize; i++) {
            if (Game.queue[i] != -2) {
                if (Game.queue[i] == -1) {
                    return false;
                }

                // queue entries pack offset (12 bits), block (10 bits) and area (10 bits)
                int offset = Game.queue[i] >> 20 & 0xfff;
                int block = Game.queue[i] >> 10 & 0x3ff;
                int area = Game.queue[i] & 0x3ff;
                if (Game.loadedBlocks[block] != null) {
                    short[] data = Game.blockData[block];
                    int baseX = Game.offsetX[area];
                    int baseY = Game.offsetY[area];
                    short owner;
                    if (((owner = data[offset + 5]) < 0 || owner == area) && (mover == null
                            ? Sprite.overlapsBounds(bounds, data[offset + 9] + baseX, data[offset + 10] + baseY, data[offset + 11] + baseX, data[offset + 12] + baseY)
                            : Sprite.overlapsSwathRect(data[offset + 9] + baseX, data[offset + 10] + baseY, data[offset + 11] + baseX, data[offset + 12] + baseY))) {
                        short blockFlags = data[offset + 4];
                        data[offset + 4] &= ~0x10;
                        short kind = data[offset + 2];
                        int frame = data[offset + 3];
                        short sequence = data[offset + 6];
                        if (data[offset + 7] != 0) {
                            kind = -1;
                            frame = -1;
                            sequence = data[offset + 7];
                        }

                        int blockX = data[offset + 0] + baseX;
                        int blockY = data[offset + 1] + baseY;
                        if (frame == -1) {
                            frame = blockAnim.findFrame(sequence, 0);
                        }

                        byte frameType = blockAnim.frameTypes[blockAnim.frameModules[blockAnim.frameOffsets[frame]] & 0xff];
                        if (kind == -1 && ((frameType & 0xff) == 255 || (frameType & 0xff) == 254)) {
                            blockAnim.getBounds(Game.tmpBox, frame, 0, blockX, blockY, blockFlags);
                            if (mover == null) {
                                if (Sprite.overlapsBoxes(bounds, Game.tmpBox)) {
                                    return true;
                                }
                            } else if (Sprite.overlapsSwath(Game.tmpBox)) {
                                if ((mover.flags & 3) == 3 && frame >= 28 && frame <= 39) {
                                    if (data[offset + 7] == 0) {
                                        Game.markBlockChanged(block, offset);
                                        if (frame < 34) {
                                            data[offset + 7] = 16;
                                        } else {
                                            data[offset + 7] = 15;
                                        }

                                        int cameraX = Game.cameraX;
                                        int cameraY = Game.cameraY;
                                        int tileX = cameraX / 12;
                                        int tileY = cameraY / 12;
                                        refreshTiles(tileX, tileY, tileX + 12, tileY + 12);
                                        data[offset + 8] = 0;
                                        blockAnim.getBoundsAt(Game.tmpBox, frame, blockX, blockY);
                                        Game.updateBlockBounds(block, offset / 13, Game.tmpBox);
                                    }

                                    return false;
                                }

                                if ((frameType & 0xff) == 254) {
                                    mover.flags |= 0x20000000;
                                    Game.savedBox[0] = Game.tmpBox[0];
                                    Game.savedBox[1] = Game.tmpBox[1];
                                    Game.savedBox[2] = Game.tmpBox[2];
                                    Game.savedBox[3] = Game.tmpBox[3];
                                }

                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public static void pushEntities(int x, int y, int force, int radius, Sprite source) {
        boolean playerDone = false;
        int lastList = 3;
        if (force == 0) {
            lastList = 2;
        }

        for (int list = 2; list <= lastList; list++) {
            Sprite entity = Game.lists[list];
            while (entity != null) {
                int dx = entity.posX - x >> 8;
                int dy = entity.posY - y >> 8;
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int strength;
                    int pushX = (strength = Sprite.speedTable[0][6] * (radiusSq - distSq) / (radiusSq * 100) * force * 2 / 3) * dx
                            / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    int pushY = strength * dy / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (entity.attrs[0] == 6) {
                                entity.changeState((byte) 12, source);
                            }

                            entity.velX += pushX / ((entity.dims[2] >> 8) + 1) * 16 / 12;
                            entity.velY += pushY / ((entity.dims[2] >> 8) + 1) * 16 / 12;
                            GameScreen.handleSpriteMove(entity, source);
                        }

                        if (source == Game.player) {
                            GameScreen.addExperience(3);
                        }

                        entity.takeDamage((radiusSq - distSq) * force / radiusSq);
                    } else if (Game.stepType != 5 || entity != Game.target) {
                        if (force > 0) {
                            entity.flags &= ~0x18;
                            entity.flags &= ~0x100;
                            entity.flags &= ~0x200;
                            if (entity.attrs[0] != 3) {
                                entity.flags |= 0x400;
                            }

                            if (entity.attrs[0] == 4) {
                                Game.controlsEnabled = false;
                                Game.vehicle = null;
                                Game.lockedTarget = null;
                            }

                            entity.velX += pushX / 21 * 16 / 12;
                            entity.velY += pushY / 21 * 16 / 12;
                            GameScreen.handleSpriteMove(entity, source);
                            if (entity.attrs[0] == 8) {
                                if ((entity.velX > 0 ? entity.velX : -entity.velX) > (entity.velY > 0 ? entity.velY : -entity.velY)) {
                                    if (entity.velX > 0) {
                                        entity.attrs[1] = 0;
                                    } else {
                                        entity.attrs[1] = 8;
                                    }
                                } else if (entity.velY > 0) {
                                    entity.attrs[1] = 12;
                                } else {
                                    entity.attrs[1] = 4;
                                }
                            }

                            entity.updateFrame();
                            if (Game.levelIndex != -1 && entity != null && (entity.flags & 0x1000) != 0) {
                                GameLoop.startLevel();
                            }
                        }

                        entity.interact(9 | ((radiusSq - distSq * 3) * force > 0 ? (radiusSq - distSq * 3) * force : -((radiusSq - distSq * 3) * force)) / radiusSq << 8,
                                source);
                    }
                }

                if (playerDone && entity == Game.player) {
                    entity = null;
                    continue;
                }

                entity = entity.next;
                // the player is not in the lists, so it is visited once after the last list entry
                if (!playerDone && entity == null && !Game.cutsceneMode) {
                    entity = Game.player;
                    playerDone = true;
                }
            }
        }
    }

    public static Sprite spawnMover(int type, int point, int area, int heading, int owner, int behavior) {
        short anim = Game.spawnTypes[type * 4];
        short sequence = Game.spawnTypes[type * 4 + 3];
        Sprite mover = GameController.allocEntity(3);
        mover.place((byte) 6, -1, -1, Game.animations[anim], sequence, (byte) 1, 2051, 2350, 500, 70, owner);
        if (type == 0) {
            mover.flags |= 0x20;
        }

        mover.attrs[6] = (byte) behavior;
        int exits = -1;
        int direction = heading >> 2 ^ 2;
        if (area >= 0 && point >= 0) {
            exits = Game.spawnPoints[area][point * 7 + 2];
            mover.setHeading(heading);
            mover.setPositionFromCell(area, point, direction);
        } else {
            mover.setHeading(heading);
            mover.setPositionNegated(area, point);
        }

        mover.updateFrame();
        mover.attrs[17] = mover.attrs[1];
        mover.aimAt(area, point, direction);
        mover.angle = 256 - mover.attrs[1] * 16 << 8;
        if (Game.cinematic) {
            // line the cars up side by side behind each other
            int minSize = mover.dims[0] > mover.dims[1] ? mover.dims[1] : mover.dims[0];
            int spacing = (mover.dims[0] > mover.dims[1] ? mover.dims[0] : mover.dims[1]) << 1;
            int stepX = Sprite.altDirVectors[mover.attrs[1] * 2] > 0 ? 1 : Sprite.altDirVectors[mover.attrs[1] * 2] == 0 ? 0 : -1;
            int stepY = Sprite.altDirVectors[mover.attrs[1] * 2 + 1] > 0 ? 1 : Sprite.altDirVectors[mover.attrs[1] * 2 + 1] == 0 ? 0 : -1;
            mover.posX += stepX * Game.spawnCounter * spacing;
            mover.posY += stepY * Game.spawnCounter * spacing;
            if ((Game.spawnCounter & 1) != 0) {
                mover.posX += stepY * (minSize * 3) / 2;
                mover.posY += stepX * (minSize * 3) / 2;
            }

            mover.stats[4] += (1 - Game.spawnCounter) * (mover.stats[4] / 10);
            mover.stats[5] -= (Game.spawnCounter - 1) * (mover.stats[5] / 10);
            Game.raceEntities[Game.spawnCounter] = mover;
        } else if (exits != -1 && (exits & 2 << direction * 2) != 0) {
            short packed;
            byte edgeArea = (byte) ((packed = EntityLogic.getPackedByte(area, point, direction)) >>> 8);
            short edgeIndex;
            int moveX;
            int moveY;
            int step;
            if ((edgeIndex = (short) (packed & 0xff)) >= 0 && edgeArea >= 0) {
                moveX = EntityLogic.getRegionEdgeX(edgeArea, edgeIndex, direction, 0) - mover.posX;
                moveY = EntityLogic.getRegionEdgeY(edgeArea, edgeIndex, direction, 0) - mover.posY;
                step = 0;
            } else {
                moveX = 0;
                moveY = 0;
                step = 5;
            }

            boolean blocked;
            int startX = mover.posX;
            int startY = mover.posY;
            do {
                mover.posX = startX + moveX * step / 5;
                mover.posY = startY + moveY * step / 5;
                blocked = false;
                for (Sprite other = Game.lists[3]; other != null; other = other.next) {
                    if (other != mover && other.overlapsEntity(mover)) {
                        blocked = true;
                        break;
                    }
                }
            } while (++step <= 5 && blocked);
        }

        mover.attrs[8] = (byte) owner;
        mover.attrs[16] = (byte) type;
        GameController.spawnAt(mover, true, false);
        mover.prev = Game.spawnCounter++;
        return mover;
    }

    public static void tickGame() {
        Game.cinematicStart = true;
        Game.useSecondaryFont = false;
        if (Game.roundActive && Game.missionOutcome == 0) {
            if (Game.idleTicks == 0) {
                Game.idleTicks--;
                Game.idleStart = System.currentTimeMillis();
            } else if (Game.idleTicks == -1) {
                if (Game.frameTime < Game.idleStart) {
                    Game.idleStart = Game.frameTime;
                }

                if (Game.frameTime - Game.idleStart >= 10000L && Game.idleStart > 0L) {
                    GameController.clearMessages();
                    if (Game.pendingCheckpoint != -1) {
                        Game.openMenu(Game.continueMenu, Game.menuLayout);
                        Game.setState(3);
                    } else {
                        GameScreen.startLevel();
                        Game.slots = Game.resultMenu;
                        Game.setState(4);
                    }

                    Game.idleStart = 0L;
                }

                return;
            }
        }

        if (!Game.paused) {
            Game.dialogTick++;
            Game.tickCount++;
            Game.playTicks++;
        }

        if (Game.frozen) {
            return;
        }

        if (Game.cancelRequested) {
            Game.cancelRequested = false;
            GameController.cancelRound();
            return;
        }

        GameController.snapshotLevels();
        if (!Game.cutsceneMode) {
            if (!Game.paused) {
                GameScreen.updateCamera();
            }

            Game.drawOffsetX = -Game.cameraX + 0;
            Game.drawOffsetY = -Game.cameraY + 13;
        } else {
            Game.drawOffsetX = -(Game.cameraX + Game.cutsceneOffsetX);
            Game.drawOffsetY = -(Game.cameraY + Game.cutsceneOffsetY);
            GameController.updateScroll();
        }

        GameScreen.updateCooldowns();
        EntityLogic.tickBlink();
        GameScreen.updateTimers();
        if (Game.cutsceneMode) {
            GameController.updatePlayer();
        } else if (!Game.playerLocked) {
            GameLoop.updateFrame();
            Game.player.updateTargetPosition();
            Game.player.collideWith(Game.lists[0], true, false);
        }

        if (Game.state != 5) {
            return;
        }

        GameScreen.updateEntities();
        GameController.updateProjectiles();
        if (!Game.cutsceneMode && !Game.autoWalk) {
            GameScreen.updateAiTargets();
            if (Game.levelIndex < 0) {
                Game.freeRoamTime += 125L;
            }

            Game.totalPlayTime += 125L;
            if (Game.idleTicks > 0) {
                Game.idleTicks--;
            }
        }

        if ((Game.keysPressed & 0x408000) == 0 && !Game.softKeyPressed || Game.autoWalk || Game.missionOutcome != 0
                || Game.dialogText != "" || Game.stepType == 37 && Game.stepParam == 1 || Game.playerDead
                || Game.missionFailed || Game.roundActive) {
            return;
        }

        GameController.stopSound();
        Game.openMenu(Game.pauseMenu, Game.pauseLayout);
        Game.setState(3);
    }

    public static boolean saveOrLoad(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("AmericanGangster", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                Game.saveBuffer[0] = (byte) Game.optionFlags;
                Game.saveBuffer[2] = Game.difficulty;
                Game.saveBuffer[189] = Game.playerCharacter;
                Game.saveBuffer[190] = (byte) (Game.vibrationEnabled ? 1 : 0);
                if (Game.characterMoney[Game.playerCharacter] > 999999999) {
                    Game.characterMoney[Game.playerCharacter] = 999999999;
                }

                Game.saveBuffer[3] = (byte) (Game.characterMoney[0] >>> 24);
                Game.saveBuffer[4] = (byte) (Game.characterMoney[0] >>> 16);
                Game.saveBuffer[5] = (byte) (Game.characterMoney[0] >>> 8);
                Game.saveBuffer[6] = (byte) (Game.characterMoney[0] & 0xff);
                Game.saveBuffer[7] = (byte) (Game.characterMoney[1] >>> 24);
                Game.saveBuffer[8] = (byte) (Game.characterMoney[1] >>> 16);
                Game.saveBuffer[9] = (byte) (Game.characterMoney[1] >>> 8);
                Game.saveBuffer[10] = (byte) (Game.characterMoney[1] & 0xff);
                Game.saveBuffer[11] = Game.playerCharacter;
                Game.saveBuffer[12] = Game.characterSprites[0];
                Game.saveBuffer[13] = Game.characterSprites[1];
                Game.saveBuffer[14] = (byte) Game.reputation;
                Game.saveBuffer[15] = (byte) Game.playerHealth;
                System.arraycopy(Game.henchmen, 0, Game.saveBuffer, 16, 3);
                System.arraycopy(Game.missionStates, 0, Game.saveBuffer, 19, 15);
                Game.rank = GameController.computeScore();
                Game.saveBuffer[34] = Game.rank;
                Game.saveBuffer[35] = (byte) Game.sideJobCount;
                Game.saveBuffer[36] = (byte) Game.raceCount;
                Game.saveBuffer[37] = (byte) Game.extraCount;
                Game.saveBuffer[38] = 0;
                Game.saveBuffer[39] = 0;
                int byteIndex = 0;
                for (int i = 0; i < 11; i++) {
                    if (i != 0 && i % 8 == 0) {
                        byteIndex++;
                    }

                    Game.saveBuffer[38 + byteIndex] |= Game.unlockedItems[i] << i - byteIndex * 8;
                }

                for (int i = 0; i < 11; i++) {
                    Game.saveBuffer[42 + i * 4] = (byte) (Game.bestTimes[i] >>> 24);
                    Game.saveBuffer[42 + i * 4 + 1] = (byte) (Game.bestTimes[i] >>> 16);
                    Game.saveBuffer[42 + i * 4 + 2] = (byte) (Game.bestTimes[i] >>> 8);
                    Game.saveBuffer[42 + i * 4 + 3] = (byte) (Game.bestTimes[i] & 0xff);
                }

                for (int i = 0; i < 11; i++) {
                    Game.saveBuffer[86 + i] = Game.itemCounts[i];
                }

                Game.saveBuffer[97] = (byte) Game.respect;
                for (int i = 0; i < 5; i++) {
                    Game.saveBuffer[98 + i * 4] = (byte) (Game.weaponAmmo[0][i] >>> 24);
                    Game.saveBuffer[98 + i * 4 + 1] = (byte) (Game.weaponAmmo[0][i] >>> 16);
                    Game.saveBuffer[98 + i * 4 + 2] = (byte) (Game.weaponAmmo[0][i] >>> 8);
                    Game.saveBuffer[98 + i * 4 + 3] = (byte) (Game.weaponAmmo[0][i] & 0xff);
                    Game.saveBuffer[118 + i * 4] = (byte) (Game.weaponAmmo[1][i] >>> 24);
                    Game.saveBuffer[118 + i * 4 + 1] = (byte) (Game.weaponAmmo[1][i] >>> 16);
                    Game.saveBuffer[118 + i * 4 + 2] = (byte) (Game.weaponAmmo[1][i] >>> 8);
                    Game.saveBuffer[118 + i * 4 + 3] = (byte) (Game.weaponAmmo[1][i] & 0xff);
                }

                Game.saveBuffer[138] = Game.savedSpawnPoint;
                Game.saveBuffer[139] = Game.savedSpawnArea;
                for (int i = 0; i < 14; i++) {
                    Game.saveBuffer[140 + i * 2] = (byte) (Game.prices[i] >>> 8);
                    Game.saveBuffer[140 + i * 2 + 1] = (byte) (Game.prices[i] & 0xff);
                }

                for (int i = 0; i < 7; i++) {
                    Game.saveBuffer[168 + i] = Game.upgrades[i];
                }

                int seconds = (int) (Game.freeRoamTime / 1000L);
                Game.saveBuffer[182] = (byte) (seconds >>> 24);
                Game.saveBuffer[183] = (byte) (seconds >>> 16);
                Game.saveBuffer[184] = (byte) (seconds >>> 8);
                Game.saveBuffer[185] = (byte) (seconds & 0xff);
                Game.saveBuffer[187] = (byte) (Game.gameCompleted ? 1 : 0);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), Game.saveBuffer, 0, Game.saveBuffer.length);
                    return true;
                }

                store.addRecord(Game.saveBuffer, 0, Game.saveBuffer.length);
                return true;
            }

            try {
                byte[] record;
                if ((record = store.getRecord(enumeration.nextRecordId())).length == 191) {
                    Game.optionFlags = record[0] & 0xff;
                    Game.difficulty = record[2];
                    Game.playerCharacter = record[189];
                    Game.vibrationEnabled = record[190] == 1;
                    Game.characterMoney[0] = (record[3] & 0xff) << 24 | (record[4] & 0xff) << 16 | (record[5] & 0xff) << 8
                            | record[6] & 0xff;
                    Game.characterMoney[1] = (record[7] & 0xff) << 24 | (record[8] & 0xff) << 16 | (record[9] & 0xff) << 8
                            | record[10] & 0xff;
                    Game.playerCharacter = record[11];
                    Game.characterSprites[0] = record[12];
                    Game.characterSprites[1] = record[13];
                    Game.reputation = record[14];
                    Game.playerHealth = (short) record[15];
                    System.arraycopy(record, 16, Game.henchmen, 0, 3);
                    System.arraycopy(record, 19, Game.missionStates, 0, 15);
                    Game.rank = record[34];
                    Game.sideJobCount = record[35];
                    Game.raceCount = record[36];
                    Game.extraCount = record[37];
                    int byteIndex = 0;
                    for (int i = 0; i < 11; i++) {
                        if (i != 0 && i % 8 == 0) {
                            byteIndex++;
                        }

                        Game.unlockedItems[i] = (byte) (record[38 + byteIndex] >> i - byteIndex * 8 & 1);
                    }

                    for (int i = 0; i < 11; i++) {
                        Game.bestTimes[i] = (record[42 + i * 4] & 0xff) << 24 | (record[42 + i * 4 + 1] & 0xff) << 16
                                | (record[42 + i * 4 + 2] & 0xff) << 8 | record[42 + i * 4 + 3] & 0xff;
                    }

                    for (int i = 0; i < 11; i++) {
                        Game.itemCounts[i] = record[86 + i];
                    }

                    Game.respect = record[97] & 0xff;
                    for (int i = 0; i < 5; i++) {
                        Game.weaponAmmo[0][i] = (record[98 + i * 4] & 0xff) << 24 | (record[98 + i * 4 + 1] & 0xff) << 16
                                | (record[98 + i * 4 + 2] & 0xff) << 8 | record[98 + i * 4 + 3] & 0xff;
                        Game.weaponAmmo[1][i] = (record[118 + i * 4] & 0xff) << 24 | (record[118 + i * 4 + 1] & 0xff) << 16
                                | (record[118 + i * 4 + 2] & 0xff) << 8 | record[118 + i * 4 + 3] & 0xff;
                    }

                    Game.weaponAmmo[0][1] = Game.defaultAmmo[1];
                    Game.weaponAmmo[1][1] = Game.defaultAmmo[1];
                    Game.spawnPoint = record[138];
                    Game.spawnArea = record[139];
                    Game.savedSpawnPoint = Game.spawnPoint;
                    Game.savedSpawnArea = Game.spawnArea;
                    for (int i = 0; i < 14; i++) {
                        Game.prices[i] = (short) ((record[140 + i * 2] & 0xff) << 8 | record[140 + i * 2 + 1] & 0xff);
                    }

                    for (int i = 0; i < 7; i++) {
                        Game.upgrades[i] = record[168 + i];
                    }

                    Game.freeRoamTime = ((record[182] & 0xff) << 24 | (record[183] & 0xff) << 16 | (record[184] & 0xff) << 8
                            | record[185] & 0xff) * 1000L;
                    Game.gameCompleted = record[187] != 0;
                    if ((Game.missionStates[0] & 3) == 2) {
                        Game.tutorialDone = true;
                    }

                    return true;
                }
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

            System.gc();
        }

        return false;
    }

    public static void processStep() {
        if (Game.levelIndex < 0) {
            return;
        }

        if (Game.levelIndex == 1001) {
            GameController.beginRound();
            return;
        }

        if (Game.scriptPos < Game.scripts[Game.levelIndex].length) {
            Game.scriptPos += Game.stepTable[Game.scripts[Game.levelIndex][Game.scriptPos]];
        } else {
            Game.scriptPos = Game.scripts[Game.levelIndex].length;
        }

        int pos = Game.scriptPos;
        if (Game.cinematic && (Game.triggerValue > Game.triggerLimit || Game.triggerValue == 127)) {
            GameLoop.startLevel();
            return;
        }

        if (pos >= Game.scripts[Game.levelIndex].length) {
            if (Game.cinematic) {
                Game.player.setMode(0);
            }

            advanceLevel();
            Game.levelIndex = GameLoop.findNextEntry(false);
            return;
        }

        short[] script = Game.scripts[Game.levelIndex];
        int previous = Game.stepType;
        Game.stepType = script[pos];
        if (pos + 1 < Game.scripts[Game.levelIndex].length) {
            Game.nextStep = script[pos + 1];
        } else {
            Game.nextStep = 0;
        }

        Game.arrowBlinkTime = 3000;
        switch (Game.stepType) {
            case 1:
                Game.target = null;
                Game.zoneX = -65535;
                Game.zoneY = -65535;
                break;
            case 2:
                Game.timerMode = 0;
                Game.timerTotal = 1500;
                Game.target = GameController.findEntity(3, -1, script[pos + 2]);
                Game.targetId = script[pos + 3];
                Game.stepParam = script[pos + 4];
                if (Game.target == null) {
                    Game.target = GameController.findEntity(2, -1, Game.targetId);
                    if (Game.target == null) {
                        GameLoop.startLevel();
                        return;
                    }
                }

                Game.targetState = Game.target.attrs[2];
                if ((Game.target.flags & 0x4000000) != 0 && Game.target.alertTime > 2000) {
                    GameScreen.addCandidate(2, Game.target);
                    processStep();
                }
                break;
            case 3:
                Game.target = GameController.findEntity(3, -1, script[pos + 1]);
                Game.timerMode = 7000;
                Game.timerTotal = 7000;
                Game.timerLabel = AnimationData.decode(GameController.loadResource(107));
                Game.target.flags |= 4;
                Game.dirtyFlags |= 0x20;
                break;
            case 4:
                GameLoop.setZone(script[pos + 3], script[pos + 2]);
                Game.stepParam = script[pos + 4];
                Game.target = null;
                break;
            case 5:
                Game.target = GameController.findEntity(2, -1, script[pos + 1]);
                GameController.focusTarget();
                Game.stepParam = -1;
                if ((Game.target.flags & 0x20000) == 0) {
                    Game.target.changeState((byte) 1, Game.target.owner);
                }

                Game.followMin = script[pos + 2];
                Game.followMax = script[pos + 3];
                Game.resetFollow();
                break;
            case 6:
                Game.target = GameController.findEntity(2, -1, script[pos + 1]);
                GameController.focusTarget();
                Game.stepParam = script[pos + 2];
                break;
            case 8:
                Game.target = GameController.findEntity(0, 2, script[pos + 2]);
                GameController.focusTarget();
                break;
            case 9:
                Game.target = GameController.findEntity(3, -1, script[pos + 1]);
                if (Game.target == null) {
                    GameLoop.startLevel();
                    return;
                }

                GameController.focusTarget();
                break;
            case 10:
                GameLoop.setZone(script[pos + 3], script[pos + 2]);
                Game.target = null;
                break;
            case 11:
                GameLoop.setZone(script[pos + 2], script[pos + 1]);
                Game.nextStep = 6;
                Game.target = null;
                break;
            case 12:
                for (Sprite entity = Game.lists[3]; entity != null; entity = entity.next) {
                    if ((entity.flags & 0x800) == 2048 && entity.prev >= 100) {
                        entity.flags &= ~0x800;
                    }
                }

                processStep();
                break;
            case 13:
                if (Game.target == null) {
                    Game.target = GameController.findEntity(3, -1, script[pos + 2]);
                }

                Game.timerMode = 1500;
                Game.timerTotal = Game.timerMode * 2;
                Game.timerLabel = AnimationData.decode(GameController.loadResource(112));
                break;
            case 14:
                if (Game.countdown <= 0) {
                    Game.countdown = 0;
                    Game.timerTotal = 0;
                }

                Game.countdown += script[pos + 1] * 1000;
                if (Game.timerMode < 0) {
                    Game.timerTotal += script[pos + 1] * 1000;
                    Game.timerLabel = AnimationData.decode(Game.getString(1, script[pos + 2]));
                }

                processStep();
                break;
            case 15:
                Game.countdown = 0;
                Game.timerMode = -1;
                Game.dirtyFlags |= 0x431;
                processStep();
                break;
            case 16:
                Game.raceLength = script[pos + 2];
                Game.triggerLimit = 0;
                Game.triggerValue = -1;
                GameScreen.resetRace();
                GameController.snapshotLevels();
                GameController.setRaceMode(true);
                Game.cinematic = true;
                processStep();
                return;
            case 17:
                Game.countdown = 4000;
                Game.triggerValue = -1;
                startRound(false);
                break;
            case 18:
                Game.pendingUnlocks[8] = 1;
                Game.openMenu(Game.endingMenu, Game.menuLayout);
                Game.setState(3);
                break;
            case 19:
                Game.objectiveText = AnimationData.decode(Game.getString(1, script[pos + 1]));
                processStep();
                break;
            case 20:
            case 21:
                if (previous != 20 && previous != 21 && previous != 24) {
                    Game.dialogTick = 0;
                } else {
                    Game.dialogTick = 4;
                }

                Game.dialogText = AnimationData.decode(Game.getString(1, script[pos + 1]));
                if (script[pos + 2] >= 0) {
                    Game.dialogText = new StringBuffer().append("\u0001\u0003").append(AnimationData.decode(GameController.loadResource(script[pos + 2])))
                            .append(":\u0001\0\n").append(Game.dialogText).toString();
                }

                Game.dialogScroll = 0;
                if (!Game.cutsceneMode) {
                    Game.dialogIndex = script[pos + 2];
                } else {
                    Game.dialogIndex = 1;
                }

                Game.dialogNext = script[pos + 3];
                if (Game.stepType == 21) {
                    Game.portraitAnim = script[pos + 4];
                    Game.portraitSeq = script[pos + 5];
                    break;
                }

                Game.portraitAnim = -1;
                break;
            case 22:
                Game.walkTargetX = script[pos + 1];
                Game.walkTargetY = script[pos + 2];
                Game.walkDirection = script[pos + 3];
                Game.walkStep = -1;
                Game.autoWalk = true;
                Game.player.setSpeed(128);
                Game.player.flags &= ~0x1c8;
                Game.player.updateFrame();
                break;
            case 23:
                Game.hintX = script[pos + 1];
                Game.hintY = script[pos + 2];
                Game.hintTime = script[pos + 4];
                Game.hintText = AnimationData.decode(Game.getString(1, script[pos + 3]));
                processStep();
                break;
            case 24:
                if (previous != 20 && previous != 21 && previous != 24) {
                    Game.dialogTick = 0;
                } else {
                    Game.dialogTick = 4;
                }

                Game.choiceTitle = AnimationData.decode(Game.getString(1, script[pos + 1]));
                Game.choiceYes = AnimationData.decode(Game.getString(1, script[pos + 2]));
                Game.choiceNo = AnimationData.decode(Game.getString(1, script[pos + 3]));
                Game.choiceMission = script[pos + 4];
                Game.dialogIndex = script[pos + 5];
                break;
            case 25:
                Game.vehicle = null;
                Game.lockedTarget = null;
                Game.dirtyFlags = -1;
                Game.scrollX = GameController.tileX(script[pos + 3], script[pos + 2]);
                Game.scrollY = GameController.tileY(script[pos + 3], script[pos + 2]);
                Game.cameraX = Game.scrollX - 16384 >> 8;
                Game.cameraY = Game.scrollY - 16512 >> 8;
                GameScreen.updateTileIndexes();
                Game.scrollX = Game.cameraX << 8;
                Game.scrollY = Game.cameraY << 8;
                if (script[pos + 4] >= 0 && script[pos + 5] >= 0) {
                    Game.player.posX = GameController.tileX(script[pos + 5], script[pos + 4]) + (GameController.tileWidth(script[pos + 5], script[pos + 4]) / 2 << 8);
                    Game.player.posY = GameController.tileY(script[pos + 5], script[pos + 4]) + (GameController.tileHeight(script[pos + 5], script[pos + 4]) / 2 << 8);
                }

                Game.cutsceneMode = true;
                GameController.setupCutsceneView(46, 46, 68, 50, 1, 36, 500, 200);
                processStep();
                break;
            case 26:
                GameController.skipScene();
                processStep();
                break;
            case 27:
                Game.countdown = script[pos + 1] * 1000;
                Game.timerTotal = Game.countdown;
                Game.timerMode = -1;
                Game.timerLabel = AnimationData.decode(GameController.loadResource(115));
                break;
            case 28:
            case 29:
                GameLoop.applyEffect(script[pos + 1]);
                processStep();
                break;
            case 30:
                GameLoop.addMoney(script[pos + 1]);
                processStep();
                break;
            case 32: {
                Sprite entity;
                if ((entity = GameController.findEntity(3, -1, script[pos + 1])) == null) {
                    entity = GameController.findEntity(2, -1, script[pos + 1]);
                } else {
                    entity.stats[5] = 2475;
                    if (script[pos + 2] == 5) {
                        entity.pathIndex = 0;
                        entity.resetPath();
                    }
                }

                if (entity != null) {
                    entity.attrs[2] = -1;
                    if (script[pos + 2] != -1) {
                        entity.attrs[0] = (byte) script[pos + 2];
                    }

                    if (script[pos + 3] != -1) {
                        entity.attrs[6] = (byte) script[pos + 3];
                        if (entity.attrs[6] == 9 || entity.attrs[6] == 8) {
                            entity.setTarget(Game.player);
                        }
                    }
                }

                processStep();
                break;
            }
            case 33:
                GameLoop.setZone(script[pos + 3], script[pos + 2]);
                Game.target = null;
                if (Game.stepType == 33) {
                    Game.stepArgA = script[pos + 4];
                    Game.stepArgB = script[pos + 5];
                    Game.stepArgC = script[pos + 6];
                }
                break;
            case 34:
                Game.deliveryCount = 0;
                Game.timerMode = 0;
                Game.stepParam = script[pos + 1];
                Game.timerLabel = AnimationData.decode(GameController.loadResource(117));
                break;
            case 35:
            case 36:
                Game.zoneEntered = false;
                Game.timerTotal = 0;
                Game.stepArgA = script[pos + 1];
                break;
            case 37:
                Game.target = GameController.findEntity(2, -1, script[pos + 1]);
                Game.timerTotal = script[pos + 2];
                Game.stepParam = 0;
                break;
            case 38:
                if (!Game.onFoot) {
                    Game.player.interact(2, null);
                }

                if (Game.player.stats[0] > 0) {
                    Game.gameCompleted = true;
                    Game.pendingCheckpoint = script[pos + 1];
                    Game.roundActive = true;
                }

                processStep();
                return;
            case 39: {
                int mission;
                int slot = (mission = Game.levelIndex + Game.episode * 38) / 4;
                // each mission uses two bits: 1 = available, 2 = completed
                Game.missionStates[slot] &= ~(3 << mission % 4 * 2);
                Game.missionStates[slot] |= 2 << mission % 4 * 2;
                Game.levelIndex++;
                Game.scriptPos = 0;
                Game.missionStates[Game.levelIndex / 4] &= ~(3 << Game.levelIndex % 4 * 2);
                Game.missionStates[Game.levelIndex / 4] |= 1 << Game.levelIndex % 4 * 2;
                GameScreen.saveProgress();
                processStep();
                break;
            }
            default:
                break;
        }

        Game.dirtyFlags |= 0x20;
    }

    public static void updateMenus() {
        if (Game.debugFlags[0]) {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 40, 128, 80);
            Game.graphics.setColor(16777215);
            Game.graphics.drawString("Mission unlocking", 64, 40, 17);
            Game.graphics.drawString(new StringBuffer().append("Unlock #").append(Game.cheatIndex).toString(), 64, 70, 17);
            Game.graphics.drawString(AnimationData.decode(GameController.loadResource(314 + Game.cheatIndex)), 64, 90, 17);
            if ((Game.keysPressed & 0x1010) != 0) {
                Game.cheatIndex--;
                if (Game.cheatIndex < 0) {
                    Game.cheatIndex = 37;
                    return;
                }
            } else {
                if ((Game.keysPressed & 0x2040) != 0) {
                    Game.cheatIndex++;
                    Game.cheatIndex %= 38;
                    return;
                }

                if ((Game.keysPressed & 0x4020) != 0) {
                    for (int mission = 0; mission < 60; mission++) {
                        int state;
                        if (mission < Game.cheatIndex) {
                            state = 2;
                        } else if (mission == Game.cheatIndex) {
                            state = 1;
                        } else {
                            state = 0;
                        }

                        Game.missionStates[mission / 4] &= (byte) ~(3 << mission % 4 * 2);
                        Game.missionStates[mission / 4] |= (byte) (state << mission % 4 * 2);
                    }

                    if (Game.cheatIndex > 9 && (Game.cheatIndex < 17 || Game.cheatIndex > 23) && (Game.cheatIndex < 28 || Game.cheatIndex > 31)
                            && Game.cheatIndex != 37) {
                        Game.playerCharacter = 1;
                        Game.spawnArea = 31;
                        Game.savedSpawnArea = 31;
                    } else {
                        Game.playerCharacter = 0;
                        Game.spawnArea = 26;
                        Game.savedSpawnArea = 26;
                    }

                    Game.player.attrs[13] = Game.characterSprites[Game.playerCharacter];
                    Game.levelIndex = -1;
                    Game.selectedRoute = -1;
                    Game.selectedStop = -1;
                    GameScreen.updateTileWindow();
                    Game.dirtyFlags |= 0xffffffff;
                    int type = Game.areaTypes[Game.spawnArea] & 0x1f;
                    short spawnX = Game.spawnTable[type][Game.spawnPoint * 3 + 0];
                    short spawnY = Game.spawnTable[type][Game.spawnPoint * 3 + 1];
                    int x = spawnX + Game.offsetX[Game.spawnArea];
                    int y = spawnY + Game.offsetY[Game.spawnArea];
                    Game.player.pathIndex = 0;
                    Game.player.resetPath();
                    if (!Game.onFoot) {
                        Game.player.interact(2, null);
                    }

                    Game.player.posX = x << 8;
                    Game.player.posY = y << 8;
                    Game.player.stats[0] = Game.player.stats[1];
                    Game.player.flags = 2;
                    Game.controlsEnabled = true;
                    Game.cameraTargetX = Game.player.posX - 16384;
                    Game.cameraTargetY = Game.player.posY - 16512;
                    GameLoop.clampCamera(Game.cameraTargetX, Game.cameraTargetY);
                    Game.comboCount = 0;
                    if (Game.playerCharacter == 0) {
                        for (int i = 0; i < 3; i++) {
                            if (Game.henchmen[i] > 0) {
                                GameController.spawnPickup(Game.henchmen[i]);
                            }
                        }
                    } else {
                        GameController.removeAllEntities();
                    }

                    Game.debugFlags[0] = false;
                    Game.cheatIndex = 0;
                    saveOrLoad(true);
                    return;
                }

                if ((Game.keysPressed & 1) != 0) {
                    Game.debugFlags[0] = false;
                    Game.cheatIndex = 0;
                }
            }

            return;
        }

        if (Game.debugFlags[10]) {
            Game.dialogIndex = -1;
            Game.dialogTick = 5;
            Game.portraitAnim = -1;
            drawDialog();
            try {
                Game.graphics.setClip(0, 0, 128, 160);
            } catch (Exception e) {
                Game.graphics.setClip(0, 0, 128, 160);
            }

            Game.graphics.drawString(AnimationData.decode(GameController.loadResource(314 + Game.debugScript)), 64, 10, 17);
            Game.graphics.drawString(new StringBuffer().append("String #").append(Game.cheatIndex).toString(), 64, 20, 17);
            if ((Game.keysPressed & 0x404) != 0) {
                Game.debugScript--;
                if (Game.debugScript < 0) {
                    Game.debugScript = 36;
                }

                GameController.showMessage("/o");
                GameLoop.loadTileData(1, GameController.loadResourceBlock(0 + Game.debugScript), null);
                GameController.releaseResources();
                Game.cheatIndex = 0;
                Game.dialogScroll = 0;
                Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
            }

            if ((Game.keysPressed & 0x900) != 0) {
                Game.debugScript++;
                if (Game.debugScript >= 36) {
                    Game.debugScript = 0;
                }

                GameController.showMessage("/o");
                GameLoop.loadTileData(1, GameController.loadResourceBlock(0 + Game.debugScript), null);
                GameController.releaseResources();
                Game.cheatIndex = 0;
                Game.dialogScroll = 0;
                Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
            }

            if ((Game.keysPressed & 0x1010) != 0) {
                Game.cheatIndex--;
                if (Game.cheatIndex < 0) {
                    Game.cheatIndex = 0;
                }

                Game.dialogScroll = 0;
                Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
                return;
            }

            if ((Game.keysPressed & 0x2040) != 0) {
                Game.cheatIndex++;
                Game.dialogScroll = 0;
                Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
                if (Game.dialogText != null) {
                    Game.dialogText = Game.dialogText.trim();
                }

                if (Game.dialogText == "" || Game.dialogText == null) {
                    Game.cheatIndex--;
                    Game.dialogScroll = 0;
                    Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
                    return;
                }
            } else if ((Game.keysPressed & 1) != 0) {
                Game.debugFlags[10] = false;
                Game.cheatIndex = 0;
                Game.dialogText = "";
                if (Game.levelIndex != -1) {
                    int mission = Game.levelIndex + Game.episode * 38;
                    GameController.showMessage("/o");
                    GameLoop.loadTileData(1, GameController.loadResourceBlock(0 + mission), null);
                    GameController.releaseResources();
                }
            }

            return;
        }

        if (Game.cheatIndex < 4) {
            Game.cheatEnabled = false;
            if (Game.keysPressed != 0) {
                // the cheat code is four key indexes packed into one value
                if ((Game.keysPressed & 1 << (int) (302188807L >> (4 - Game.cheatIndex - 1 << 3) & 0xffL)) != 0) {
                    Game.cheatIndex++;
                } else {
                    Game.cheatIndex = 0;
                }
            }
        } else {
            Game.cheatEnabled = true;
        }

        if (Game.cheatEnabled) {
            if ((Game.keysPressed & 1) != 0) {
                Game.debugFlags[0] = true;
                Game.cheatIndex = 0;
                for (int mission = 0; mission < 60; mission++) {
                    if ((((Game.missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 3) & 1) == 1) {
                        Game.cheatIndex = mission;
                        return;
                    }
                }

                return;
            }

            if ((Game.keysPressed & 2) != 0) {
                Game.debugFlags[1] = !Game.debugFlags[1];
            }

            if ((Game.keysPressed & 4) != 0) {
                Game.debugFlags[2] = !Game.debugFlags[2];
            }

            if ((Game.keysPressed & 8) != 0) {
                Game.debugFlags[3] = !Game.debugFlags[3];
                Game.heat = 0;
                Game.wantedLevel = 0;
            }

            if ((Game.keysPressed & 0x10) != 0) {
                for (int slot = 1; slot < 5; slot++) {
                    if (slot < 4 || Game.playerCharacter == 0) {
                        Game.weaponAmmo[Game.playerCharacter][slot] += 262144;
                        Game.weaponAmmo[Game.playerCharacter][slot] &= ~0xffff;
                        Game.weaponAmmo[Game.playerCharacter][slot] += Game.defaultAmmo[slot];
                    }
                }

                Game.weaponAmmo[Game.playerCharacter][1] &= 0xffff;
            }

            if ((Game.keysPressed & 0x20) != 0) {
                GameLoop.addMoney(10000);
            }

            if ((Game.keysPressed & 0x40) != 0) {
                Sprite spawned = GameController.allocEntity(3);
                spawned.place((byte) 5, (Game.player.posX >> 8) + GameController.randomRange(-10, 11), (Game.player.posY >> 8) + GameController.randomRange(10, 20),
                        Game.animations[Game.spawnTypes[Game.spawnTypes.length - 3]], Game.spawnTypes[Game.spawnTypes.length - 1], (byte) 1, 3, 3300, 500, 70, -1);
                spawned.attrs[1] = (byte) (GameController.randomRange(0, 4) * 4);
                spawned.flags |= 0x100000;
                spawned.attrs[16] = (byte) ((Game.spawnTypes.length - 3) / 4);
                spawned.updateFrame();
            }

            if ((Game.keysPressed & 0x80) != 0) {
                for (int i = 0; i < 11; i++) {
                    Game.unlockedItems[i] = 1;
                    Game.pendingUnlocks[i] = 1;
                }

                if (Game.levelIndex >= 0) {
                    advanceLevel();
                }
            }

            if ((Game.keysPressed & 0x100) != 0 && Game.levelIndex >= 0) {
                GameLoop.startLevel();
            }

            if ((Game.keysPressed & 0x200) != 0) {
                Game.debugFlags[9] = !Game.debugFlags[9];
                Game.heat = 0;
                Game.wantedLevel = 0;
            }

            if ((Game.keysPressed & 0x80000) != 0) {
                Game.debugScript = 0;
                GameController.showMessage("/o");
                GameLoop.loadTileData(1, GameController.loadResourceBlock(0 + Game.debugScript), null);
                GameController.releaseResources();
                Game.cheatIndex = 0;
                Game.dialogScroll = 0;
                Game.dialogText = AnimationData.decode(Game.getString(1, Game.cheatIndex));
                Game.debugFlags[10] = true;
            }

            if ((Game.keysPressed & 0x40000) != 0) {
                Game.wantedDecay = -2000;
                Game.policeRatio = 100;
                Game.wantedLevel = 5;
                Game.heat = 2 * Game.wantedThresholds[4];
                Game.dirtyFlags |= 0x10;
            }

            if (Game.keysPressed != 0) {
                Game.dirtyFlags = -1;
                Game.cheatIndex = 0;
            }
        }
    }

    public static void renderCommands(Graphics g, int[] commands) {
        int pos = 0;
        while (pos < commands.length) {
            if (commands[pos] == 7) {
                pos += 2;
                continue;
            }

            if (commands[pos] == 0) {
                g.setColor(commands[pos + 1]);
                g.fillRect(commands[pos + 2], commands[pos + 3], commands[pos + 4], commands[pos + 5]);
                pos += 6;
                continue;
            }

            if (commands[pos] == 1) {
                g.setColor(commands[pos + 1]);
                g.drawRect(commands[pos + 2], commands[pos + 3], commands[pos + 4], commands[pos + 5]);
                pos += 6;
                continue;
            }

            if (commands[pos] == 6) {
                // vertical gradient between two colors
                int fromColor = commands[pos + 1];
                int toColor = commands[pos + 2];
                int rows = commands[pos + 4];
                for (int row = 0; row < rows; row++) {
                    int color = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        int value;
                        if ((value = ((fromColor & 255 << 8 * channel) * (rows - row) + (toColor & 255 << 8 * channel) * row) / rows >> 8 * channel) > 255) {
                            value = 255;
                        }

                        color += (value & 0xff) << 8 * channel;
                    }

                    g.setColor(color);
                    g.drawLine(0, commands[pos + 3] + row, 128, commands[pos + 3] + row);
                }

                pos += 5;
                continue;
            }

            if (commands[pos] != 2 && commands[pos] != 3) {
                if (commands[pos] != 4 && commands[pos] != 10) {
                    if (commands[pos] == 8) {
                        GameController.playEvent(commands[pos + 1], commands[pos + 2], Game.wantedLevel, false);
                        pos += 3;
                        continue;
                    }

                    if (commands[pos] == 9) {
                        int palette;
                        if ((palette = commands[pos + 2]) == -1) {
                            palette = Game.selectedSlotState;
                        }

                        Game.font.setPalette(palette);
                        GameScreen.drawItemSlot(commands[pos + 3], commands[pos + 4], commands[pos + 5], commands[pos + 6], commands[pos + 1], false);
                        pos += 7;
                        continue;
                    }

                    if (commands[pos] == 5) {
                        // two rows of a black and white checkerboard
                        for (int row = 0; row < 2; row++) {
                            boolean white = row == 0;
                            for (int x = 0; x < 128; x += 8) {
                                g.setColor(white ? 16777215 : 0);
                                g.fillRect(x, commands[pos + 1] + row * 8, 8, 8);
                                white = !white;
                            }
                        }

                        pos += 2;
                        continue;
                    }

                    pos++;
                    continue;
                }

                int anim = commands[pos + 1];
                int frame = commands[pos + 2];
                if (commands[pos] == 10 && frame == 0) {
                    frame = Game.stepArgA;
                }

                if (anim < 0) {
                    anim = Game.typeTable[Game.currentType * 4];
                }

                if (Game.animations[anim] != null) {
                    if (anim == 13) {
                        Game.animations[anim].setPalette(Game.overlayFrame);
                    }

                    Game.animations[anim].draw(frame, 0, commands[pos + 3], commands[pos + 4], 0);
                }

                pos += 5;
                continue;
            }

            int palette;
            if ((palette = commands[pos + 2]) == -1) {
                palette = Game.selectedSlotState;
            }

            Game.font.setPalette(palette);
            byte[] text;
            if (commands[pos] == 2) {
                text = GameController.loadResource(commands[pos + 1]);
            } else {
                text = GameScreen.getStatText(commands[pos + 1]);
            }

            if (text != null) {
                if (commands[pos + 1] >= 143 && commands[pos + 1] <= 147) {
                    Game.titleFont.setPalette(palette);
                    Game.titleFont.drawTextBox(text, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                } else if (commands[pos + 1] != 11 && commands[pos + 1] != 12) {
                    Game.font.drawTextBox(text, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                } else {
                    Game.font.setPalette(2);
                    Game.font.drawTextBox(text, commands[pos + 3], commands[pos + 4], commands[pos + 6], commands[pos + 5], false);
                    Game.font.setPalette(0);
                }
            }

            pos += 7;
        }
    }

    public static void drawTargets() {
        if (!Game.autoWalk && !Game.cutsceneMode && Game.missionOutcome == 0 && Game.episode >= 0 && !Game.playerDead && !Game.missionFailed) {
            int markX = Game.offsetX[35] + 192;
            int markY = Game.offsetY[35] + 192;
            Game.markerIcon = 53;
            GameScreen.drawCursor(markX - Game.mapScrollX, markY - Game.mapScrollY, false);
            markX = Game.offsetX[12] + 132;
            markY = Game.offsetY[12] + 324;
            Game.markerIcon = 54;
            GameScreen.drawCursor(markX - Game.mapScrollX, markY - Game.mapScrollY, false);
            markX = Game.offsetX[6] + 192;
            markY = Game.offsetY[6] + 192;
            Game.markerIcon = 46;
            GameScreen.drawCursor(markX - Game.mapScrollX, markY - Game.mapScrollY, false);
            if (Game.playerCharacter == 0) {
                markX = Game.offsetX[31] + 192;
                markY = Game.offsetY[31] + 192;
                Game.markerIcon = 45;
                GameScreen.drawCursor(markX - Game.mapScrollX, markY - Game.mapScrollY, false);
            }

            if (Game.levelIndex >= 0) {
                if (Game.stepType == 34 || Game.stepType == 35) {
                    return;
                }

                if (Game.stepType == 10 || Game.stepType == 4 || Game.stepType == 11 || Game.stepType == 33 || Game.stepType == 17) {
                    Game.graphics.setColor(16711935);
                    int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                    int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                    int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        Game.graphics.setClip(left, top, right - left, bottom - top);
                    } catch (Exception e) {
                        Game.graphics.setClip(0, 0, 128, 160);
                    }

                    Game.markerIcon = 50;
                    GameScreen.drawCursor((Game.zoneX >> 8) - Game.mapScrollX + Game.zoneWidth / 2, (Game.zoneY >> 8) - Game.mapScrollY + Game.zoneHeight / 2, true);
                    int pulse = (int) ((Game.tick & 0xfL) * 255L / 15L);
                    Game.graphics.setColor(pulse, 0, pulse);
                    Game.arrowIcon = 29;
                    drawPointer(Game.zoneX + (Game.zoneWidth / 2 << 8), Game.zoneY + (Game.zoneHeight / 2 << 8) - 3072, true, false, false, true, false);
                    if (Game.stepType != 10 && (Game.stepType != 4 || (Game.nextStep & 2) != 2)) {
                        return;
                    }
                }

                if (Game.target != null && (Game.target.attrs[0] == 2 || Game.target.stats[0] > 0) && (Game.target.flags & 0x800) != 0
                        && (Game.target.flags & 0x1000) == 0) {
                    if (Game.stepType != 1 && Game.stepType != 2) {
                        Game.graphics.setColor(16776960);
                        Game.markerIcon = 50;
                    } else {
                        Game.graphics.setColor(16711680);
                        Game.markerIcon = 51;
                    }

                    int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                    int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                    int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                    try {
                        Game.graphics.setClip(left, top, right - left, bottom - top);
                    } catch (Exception e) {
                        Game.graphics.setClip(0, 0, 128, 160);
                    }

                    int targetX = Game.target.centerX();
                    int targetY = Game.target.centerY();
                    GameScreen.drawCursor((targetX >> 8) - Game.mapScrollX, (targetY >> 8) - Game.mapScrollY, true);
                    int pulse = (int) ((Game.tick & 0xfL) * 255L / 15L);
                    if (Game.stepType != 1 && Game.stepType != 2) {
                        Game.graphics.setColor(pulse, pulse, 0);
                        Game.arrowIcon = 28;
                    } else {
                        Game.graphics.setColor(pulse, 0, 0);
                        Game.arrowIcon = 29;
                    }

                    drawPointer(targetX, targetY - 3072, false, false, false, Game.stepType != 10,
                            Game.target != null && ((Game.target.flags & 0xc020000) != 0 || Game.stepType == 5 || Game.stepType == 6));
                    return;
                }

                if (Game.stepType == 20 || Game.stepType == 21 || Game.stepType == 24) {
                    return;
                }

                for (int rank = 0; rank < 3; rank++) {
                    Game.nearestDistances[rank] = -1;
                    Game.nearestEntities[rank] = null;
                }

                boolean labelShown = false;
                for (int list = 0; list < 4; list++) {
                    Sprite entity = Game.lists[list];
                    while (entity != null) {
                        if ((entity.flags & 0x800) == 2048 && entity != Game.player && (entity.flags & 0x1000) == 0) {
                            if (Game.stepType == 4 && list != 3) {
                                entity = entity.next;
                                continue;
                            }

                            if (Game.stepType == 1 && entity.attrs[0] == 8 || Game.stepType == 2) {
                                Game.graphics.setColor(16711680);
                                Game.markerIcon = 51;
                            } else {
                                Game.graphics.setColor(16776960);
                                Game.markerIcon = 50;
                            }

                            int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                            int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                            int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                            int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                            try {
                                Game.graphics.setClip(left, top, right - left, bottom - top);
                            } catch (Exception e) {
                                Game.graphics.setClip(0, 0, 128, 160);
                            }

                            int entityX = entity.centerX();
                            int entityY = entity.centerY();
                            GameScreen.drawCursor((entityX >> 8) - Game.mapScrollX, (entityY >> 8) - Game.mapScrollY, true);
                            // keep the three nearest marked entities, sorted by distance
                            int distance = entity.distanceSquaredTo(Game.player);
                            int rank;
                            for (rank = 0; rank < 3 && Game.nearestDistances[rank] != -1 && distance >= Game.nearestDistances[rank]; rank++) {
                            }

                            if (rank < 3) {
                                for (int i = 2; i > rank; i--) {
                                    Game.nearestEntities[i] = Game.nearestEntities[i - 1];
                                    Game.nearestDistances[i] = Game.nearestDistances[i - 1];
                                }

                                Game.nearestEntities[rank] = entity;
                                Game.nearestDistances[rank] = distance;
                            }
                        }

                        entity = entity.next;
                    }
                }

                for (int rank = 0; rank < 3; rank++) {
                    Sprite entity;
                    if (Game.nearestDistances[rank] != -1 && (entity = Game.nearestEntities[rank]).stats[0] > 0) {
                        int pulse = (int) ((Game.tick & 0xfL) * 255L / 15L);
                        if (Game.stepType == 1 && entity.attrs[0] == 8 || Game.stepType == 2) {
                            Game.graphics.setColor(pulse, 0, 0);
                            Game.arrowIcon = 29;
                        } else {
                            Game.graphics.setColor(pulse, pulse, 0);
                            Game.arrowIcon = 28;
                        }

                        int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                        int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                        int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                        try {
                            Game.graphics.setClip(left, top, right - left, bottom - top);
                        } catch (Exception e) {
                            Game.graphics.setClip(0, 0, 128, 160);
                        }

                        drawPointer(entity.centerX(), entity.centerY() - 3072, false, false, false, !labelShown && Game.stepType != 10, false);
                        if (!labelShown) {
                            labelShown = true;
                        }

                        Game.nearestDistances[rank] = -1;
                        Game.nearestEntities[rank] = null;
                    }
                }
            } else {
                int first = Game.episode * 38;
                int last = first + 38;
                for (int mission = first; mission < last; mission++) {
                    if ((((Game.missionStates[mission / 4] & 0xff) >> mission % 4 * 2) & 1) == 1) {
                        short column = Game.scripts[mission - first][2];
                        short row = Game.scripts[mission - first][1];
                        int x = GameController.tileX(column, row) >> 8;
                        int y = GameController.tileY(column, row) >> 8;
                        Game.graphics.setColor(41215);
                        int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                        int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                        int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                        int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                        try {
                            Game.graphics.setClip(left, top, right - left, bottom - top);
                        } catch (Exception e) {
                            Game.graphics.setClip(0, 0, 128, 160);
                        }

                        Game.markerIcon = 49;
                        GameScreen.drawCursor(x - Game.mapScrollX, y - Game.mapScrollY, true);
                        drawPointer(x + 12 << 8, y + 12 << 8, false, true, false, false, false);
                    }
                }
            }
        }
    }

    public static boolean drawDialog() {
        if (Game.cinematic && Game.missionOutcome == 0 && Game.countdown > 0) {
            if (Game.countdown < 4000) {
                Game.dialogFont.drawString(new StringBuffer().append("").append(Game.countdown / 1000).toString(), 64, 80, 3);
                Game.countdown -= 125;
                if ((Game.keysPressed & 0x408000) != 0 || Game.softKeyPressed) {
                    GameController.stopSound();
                    Game.openMenu(Game.pauseMenu, Game.pauseLayout);
                    Game.setState(3);
                }

                return true;
            }

            Game.countdown -= 125;
        }

        int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
        int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
        int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
        int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
        try {
            Game.graphics.setClip(left, top, right - left, bottom - top);
        } catch (Exception e) {
            Game.graphics.setClip(0, 0, 128, 160);
        }

        if (Game.dialogText != "" && Game.missionOutcome == 0) {
            byte[] text = AnimationData.encode(Game.dialogText);
            if (Game.lastDialogText != Game.dialogText) {
                Game.lastDialogText = Game.dialogText;
                AnimationData.textMode = 4;
                short[] lines;
                Game.dialogLines = new short[(lines = Game.dialogFont.wrapLines(text, 124)).length];
                for (int i = 0; i < lines.length; i++) {
                    Game.dialogLines[i] = lines[i];
                }
            }

            if (Game.cutsceneMode) {
                Game.dialogOffset = 0;
                if (Game.dialogIndex < 20) {
                    Game.dialogOffset = 60 - 3 * Game.dialogIndex;
                } else if (Game.dialogIndex > 100) {
                    if (GameLoop.updateMessageState(false, true)) {
                        Game.dialogOffset = (Game.dialogIndex - 100) * 3;
                    } else {
                        Game.dialogIndex = 20;
                    }
                }

                if (Game.dialogIndex > 120) {
                    Game.dialogText = "";
                    Game.dialogScroll = 0;
                    Game.dialogIndex = 0;
                }

                left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                bottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
                try {
                    Game.graphics.setClip(left, top, right - left, bottom - top);
                } catch (Exception e) {
                    Game.graphics.setClip(0, 0, 128, 160);
                }

                Game.dialogFont.drawScrollingString(Game.dialogText, 2, 137 + Game.dialogOffset, 36, 124, Game.dialogScroll, Game.dialogScroll + 4, true);
                if (Game.dialogIndex == 0) {
                    GameController.flushAnimations();
                }

                Game.dialogIndex++;
                return false;
            }

            if (Game.dialogTick > 1) {
                if ((Game.keysPressed & 0x4020) != 0) {
                    Game.playSelectSound();
                    if (Game.state != 5 && Game.stateTicks <= 15) {
                        Game.dialogTick = 4;
                    } else if (GameLoop.updateMessageState(false, false)) {
                        if (Game.dialogText != "") {
                            return drawDialog();
                        }

                        return true;
                    }
                }

                if ((Game.keysPressed & 0x810000) != 0) {
                    if (Game.dialogTick > 4) {
                        while (!GameLoop.updateMessageState(true, false)) {
                        }

                        return true;
                    }

                    Game.dialogTick = 4;
                }

                if (Game.state == 5) {
                    try {
                        Game.graphics.setClip(0, 0, 128, 160);
                    } catch (Exception e) {
                        Game.graphics.setClip(0, 0, 128, 160);
                    }

                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 0, 128, 25);
                    Game.graphics.fillRect(0, 142, 128, 18);
                    if (Game.levelIndex >= 0) {
                        int titleIndex;
                        if ((titleIndex = Game.levelIndex) >= 39) {
                            titleIndex = 39;
                        } else if (titleIndex >= 38) {
                            titleIndex = 38;
                        }

                        byte[] title = GameController.loadResource(314 + titleIndex);
                        Game.font.setPalette(0);
                        short[] lines = Game.font.wrapLines(title, 118);
                        Game.font.drawLines(title, lines, 2, 11, 0, -1, 6);
                    }

                    Game.drawSoftKeys(Game.graphics, 7, 75, 76);
                    left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                    top = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
                    right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                    bottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
                    try {
                        Game.graphics.setClip(left, top, right - left, bottom - top);
                    } catch (Exception e) {
                        Game.graphics.setClip(0, 0, 128, 160);
                    }
                }

                if (Game.dialogTick < 4) {
                    // the dialog box opens over the first ticks
                    int halfHeight;
                    if (Game.dialogTick < 2) {
                        halfHeight = 2;
                    } else {
                        halfHeight = 28 * (Game.dialogTick - 2) / 2;
                    }

                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 112 - halfHeight - 1, 128, 2 * halfHeight + 3);
                    Game.graphics.setColor(15138816);
                    Game.graphics.drawLine(0, 112 - halfHeight, 128, 112 - halfHeight);
                    Game.graphics.setColor(3932160);
                    Game.graphics.drawLine(0, 112 + halfHeight, 128, 112 + halfHeight);
                } else {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 83, 128, 59);
                    Game.graphics.setColor(15138816);
                    Game.graphics.drawLine(0, 84, 128, 84);
                    Game.graphics.setColor(3932160);
                    Game.graphics.drawLine(0, 140, 128, 140);
                    Game.dialogFont.drawLines(text, Game.dialogLines, 2, 94, Game.dialogScroll, 4, 20);
                    if (Game.portraitAnim != -1) {
                        Game.animations[Game.portraitAnim].draw(Game.portraitSeq, ((int) Game.tick & 0xff) % Game.animations[Game.portraitAnim].frameCounts[Game.portraitSeq], 96, 130, 0);
                    }

                    if (Game.dialogIndex >= 0) {
                        try {
                            Game.graphics.setClip(0, 0, 128, 160);
                        } catch (Exception e) {
                            Game.graphics.setClip(0, 0, 128, 160);
                        }

                        Game.graphics.setColor(0);
                    }
                }

                return true;
            }
        }

        if (Game.choiceTitle != "" && Game.dialogTick > 1) {
            if ((Game.keysPressed & 0x404) != 0 || (Game.keysPressed & 0x900) != 0) {
                Game.choiceYesSelected = !Game.choiceYesSelected;
            }

            if ((Game.keysPressed & 0x814020) != 0) {
                Game.hintText = "";
                Game.choiceTitle = "";
                Game.choiceYes = "";
                Game.choiceNo = "";
                if (Game.dialogTick > 4) {
                    if (!Game.choiceYesSelected) {
                        if (Game.state == 5) {
                            GameController.flushAnimations();
                        }

                        return true;
                    }

                    Game.levelIndex = Game.choiceMission;
                    Game.scriptPos = 0;
                    GameController.flushAnimations();
                } else {
                    Game.dialogTick = 4;
                }
            }

            left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
            top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
            right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
            bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
            try {
                Game.graphics.setClip(left, top, right - left, bottom - top);
            } catch (Exception e) {
                Game.graphics.setClip(0, 0, 128, 160);
            }

            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 128, 25);
            Game.graphics.fillRect(0, 142, 128, 18);
            int titleIndex;
            if ((titleIndex = Game.levelIndex) >= 39) {
                titleIndex = 39;
            } else if (titleIndex >= 38) {
                titleIndex = 38;
            }

            Game.font.drawText(GameController.loadResource(314 + titleIndex), 2, 11, 20);
            Game.drawSoftKeys(Game.graphics, -1, -1, 47);
            left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
            top = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
            right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
            bottom = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 142;
            try {
                Game.graphics.setClip(left, top, right - left, bottom - top);
            } catch (Exception e) {
                Game.graphics.setClip(0, 0, 128, 160);
            }

            if (Game.dialogTick < 4) {
                int halfHeight;
                if (Game.dialogTick < 2) {
                    halfHeight = 2;
                } else {
                    halfHeight = 28 * (Game.dialogTick - 2) / 2;
                }

                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 80 - halfHeight - 1, 128, 2 * halfHeight + 3);
                Game.graphics.setColor(16711904);
                Game.graphics.drawLine(0, 80 - halfHeight, 128, 80 - halfHeight);
                Game.graphics.setColor(11796732);
                Game.graphics.drawLine(0, 80 + halfHeight, 128, 80 + halfHeight);
            } else {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 51, 128, 59);
                Game.graphics.setColor(16711904);
                Game.graphics.drawLine(0, 52, 128, 52);
                Game.graphics.setColor(11796732);
                Game.graphics.drawLine(0, 108, 128, 108);
                Game.menuFont.setPalette(0);
                int highlightY = 80;
                if (!Game.choiceYesSelected) {
                    highlightY = 96;
                }

                Game.graphics.setColor(16711680);
                Game.graphics.fillRect(0, highlightY - 7, 128, 15);
                Game.font.drawString(Game.choiceTitle, 2, 58, 20);
                Game.font.drawString(Game.choiceYes, 2, 80, 6);
                Game.font.drawString(Game.choiceNo, 2, 96, 6);
                Game.font.setPalette(0);
            }

            return true;
        }

        if (Game.missionOutcome != 0) {
            if (Game.countdown != 5000) {
                Game.countdown -= 125;
                if ((Game.keysPressed & 0x810000) != 0) {
                    if (Game.missionOutcome > 0 && Game.dialogTick < 32) {
                        Game.dialogTick = 32;
                    } else {
                        Game.countdown = -1;
                        Game.dialogTick = 63;
                    }

                    Game.playSelectSound();
                }
            }

            return false;
        }

        return false;
    }

    public static void spawnFromBlocks(int areaType, int area) {
        int baseX = Game.offsetX[area];
        int baseY = Game.offsetY[area];
        if (Game.pedSpawns != null && Game.pedSpawns[areaType] != null) {
            short[] spawns = Game.pedSpawns[areaType];
            // flag spawn entries whose entity is still alive so they are not spawned twice
            for (Sprite entity = Game.lists[3]; entity != null; entity = entity.next) {
                if (entity.attrs[0] == 5 && (entity.flags & 0x800) == 0 && entity.cellKey != -1 && entity.cellKey >> 16 == area) {
                    spawns[(entity.cellKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }

            for (int pos = 0; pos < spawns.length; pos += 3) {
                if ((spawns[pos + 2] & 0x4000) == 0) {
                    int type = spawns[pos + 2] & 0xff;
                    if (Game.spawnTypes[type * 4] != -1) {
                        Sprite spawned = GameController.allocEntity(3);
                        spawned.place((byte) 5, spawns[pos + 0] + baseX, spawns[pos + 1] + baseY, Game.animations[Game.spawnTypes[type * 4]], Game.spawnTypes[type * 4 + 3],
                                (byte) 1, 3, 3300, 500, 70, -1);
                        spawned.attrs[16] = (byte) type;
                        spawned.setHeading(spawns[pos + 2] >> 8);
                        if (spawned.attrs[16] == 0) {
                            spawned.flags |= 0x20;
                        }

                        spawned.updateFrame();
                        spawned.cellKey = areaType & 0xff | (pos / 3 & 0xff) << 8 | (area & 0xff) << 16;
                    }
                } else {
                    spawns[pos + 2] &= ~0x4000;
                }
            }
        }

        if (Game.pickupSpawns != null && Game.pickupSpawns[areaType] != null) {
            short[] spawns = Game.pickupSpawns[areaType];
            for (Sprite entity = Game.lists[2]; entity != null; entity = entity.next) {
                if (entity.attrs[0] == 10 && (entity.flags & 0x800) == 0 && entity.cellKey != -1 && entity.cellKey >> 16 == area) {
                    spawns[(entity.cellKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }

            for (int pos = 0; pos < spawns.length; pos += 6) {
                if ((spawns[pos + 2] & 0x80) == 0) {
                    if (spawns[pos + 3] < 0 || spawns[pos + 3] >> 8 == area
                            && (Game.levelIndex >= 0 && Game.pendingUnlocks[spawns[pos + 3] & 0xf] == 1 || Game.unlockedItems[spawns[pos + 3] & 0xf] == 1)) {
                        Sprite spawned = GameController.allocEntity(2);
                        spawned.place((byte) 10, spawns[pos + 0] + baseX, spawns[pos + 1] + baseY, Game.animations[4], spawns[pos + 2], (byte) 1, 0, -1,
                                -1, 35, -1);
                        spawned.cellKey = areaType & 0xff | (pos / 6 & 0xff) << 8 | (area & 0xff) << 16;
                    }
                } else {
                    spawns[pos + 2] &= ~0x80;
                }
            }
        }

        if (!Game.cinematic && Game.itemSpawns != null && Game.itemSpawns[areaType] != null) {
            short[] spawns = Game.itemSpawns[areaType];
            for (Sprite entity = Game.lists[2]; entity != null; entity = entity.next) {
                if (entity.attrs[0] == 10 && (entity.flags & 0x800) == 0 && entity.cellKey != -1 && entity.cellKey >> 16 == area) {
                    spawns[(entity.cellKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }

            for (int pos = 0; pos < spawns.length; pos += 6) {
                if ((spawns[pos + 2] & 0x80) == 0) {
                    if ((spawns[pos + 3] < 0 || spawns[pos + 3] >> 8 == area
                            && (Game.levelIndex >= 0 && Game.pendingUnlocks[spawns[pos + 3] & 0xf] == 1 || Game.unlockedItems[spawns[pos + 3] & 0xf] == 1))
                            && ((spawns[pos + 3] & 0xf) != 9 && (spawns[pos + 3] & 0xf) != 10 ? Game.playerCharacter != 1 : Game.playerCharacter != 0)) {
                        Sprite spawned = GameController.allocEntity(2);
                        spawned.place((byte) 10, spawns[pos + 0] + baseX, spawns[pos + 1] + baseY, Game.animations[4], spawns[pos + 2], (byte) 1, 0, -1,
                                -1, 35, -1);
                        spawned.cellKey = areaType & 0xff | (pos / 6 & 0xff) << 8 | (area & 0xff) << 16;
                    }
                } else {
                    spawns[pos + 2] &= ~0x80;
                }
            }
        }

        if (Game.vehicleSpawns != null && Game.vehicleSpawns[areaType] != null) {
            short[] spawns = Game.vehicleSpawns[areaType];
            for (Sprite entity = Game.lists[0]; entity != null; entity = entity.next) {
                if (entity.attrs[0] == 2 && (entity.flags & 0x800) == 0 && entity.cellKey != -1 && entity.cellKey >> 16 == area) {
                    spawns[(entity.cellKey >> 8 & 0xff) * 4 + 2] |= 0x80;
                }
            }

            for (int pos = 0; pos < spawns.length; pos += 4) {
                if (spawns[pos + 3] < 0 || spawns[pos + 3] == area) {
                    if ((spawns[pos + 2] & 0x80) == 0) {
                        if ((spawns[pos + 2] & ~0x80) == 9) {
                            // this vehicle appears rarely, more likely the longer it has been absent
                            int elapsed = (int) (System.currentTimeMillis() - Game.lastSpecialSpawn);
                            int roll = GameController.randomRange(0, 30000 - (elapsed > 30000 ? 30000 : elapsed));
                            if (Game.playerCharacter == 0 || Game.levelIndex < 24 || roll > 4000) {
                                continue;
                            }

                            Game.lastSpecialSpawn = System.currentTimeMillis();
                        }

                        if ((spawns[pos + 2] & ~0x80) != 8 || Game.playerCharacter != 1) {
                            Sprite spawned = GameController.allocEntity(0);
                            spawned.placeSimple((byte) 2, spawns[pos + 0] + baseX, spawns[pos + 1] + baseY, Game.animations[7], (byte) 0, 0);
                            spawned.attrs[12] = (byte) spawns[pos + 2];
                            spawned.updateFrame();
                            spawned.cellKey = areaType & 0xff | (pos / 4 & 0xff) << 8 | (area & 0xff) << 16;
                        }
                    } else {
                        spawns[pos + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    public static void drawPickups() {
        if (!Game.cutsceneMode && Game.dialogText == "" && !Game.autoWalk && (Game.state == 5 || Game.useSecondaryFont && Game.state != 13)) {
            Game.graphics.setColor(-16777216);
            Game.graphics.fillRect(89, 0, 39, 13);
            int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
            int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
            int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
            int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
            try {
                Game.graphics.setClip(left, top, right - left, bottom - top);
            } catch (Exception e) {
                Game.graphics.setClip(0, 0, 128, 160);
            }

            Game.graphics.setColor(16777215);
            Game.graphics.drawRect(88, 2, 37, 37);
            Game.hudMode = 12;
            GameScreen.drawHealthBar(Game.graphics);
            int frame = Game.stateTicks % 10 > 5 ? 58 : 61;
            Game.animations[1].drawFrame(frame, 107, 21, 0);
        }

        if (Game.itemSpawns != null) {
            for (int area = 0; area < Game.areaTypes.length; area++) {
                int type = Game.areaTypes[area] & 0x1f;
                if (Game.itemSpawns[type] != null) {
                    short[] spawns = Game.itemSpawns[type];
                    for (int pos = 0; pos < spawns.length; pos += 6) {
                        if (spawns[pos + 3] >= 0
                                && (Game.levelIndex >= 0 && Game.pendingUnlocks[spawns[pos + 3] & 0xf] == 1 || Game.unlockedItems[spawns[pos + 3] & 0xf] == 1)
                                && spawns[pos + 3] >> 8 == area) {
                            int group = spawns[pos + 3] >>> 4 & 0xf;
                            int kind = spawns[pos + 3] & 0xf;
                            int x = spawns[pos + 0] + Game.offsetX[area];
                            int y = spawns[pos + 1] + Game.offsetY[area];
                            if (kind != 9 && kind != 10 ? Game.playerCharacter != 1 : Game.playerCharacter != 0) {
                                if (kind == 8 && Game.levelIndex >= 0 && Game.levelIndex != 22) {
                                    continue;
                                }

                                Game.graphics.setColor(16744448);
                                int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                                int top = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
                                int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                                int bottom = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
                                try {
                                    Game.graphics.setClip(left, top, right - left, bottom - top);
                                } catch (Exception e) {
                                    Game.graphics.setClip(0, 0, 128, 160);
                                }

                                if (kind == 8) {
                                    Game.markerIcon = Game.levelIndex >= 0 ? 47 : 48;
                                } else if (kind == 0) {
                                    Game.markerIcon = 55;
                                } else if (kind == 1) {
                                    Game.markerIcon = 56;
                                } else if (kind == 2) {
                                    Game.markerIcon = 57;
                                } else if (kind != 9 && kind != 10) {
                                    Game.markerIcon = group + 40;
                                } else {
                                    Game.markerIcon = 57;
                                }

                                GameScreen.drawCursor(x - Game.mapScrollX, y - Game.mapScrollY, false);
                                if (Game.levelIndex >= 0
                                        && (Game.stepType == 34 && (kind == 1 || kind == 2) || Game.stepType == 35 && group == Game.stepArgA && kind > 2)) {
                                    int pulse = (int) ((Game.tick & 0xfL) * 255L / 15L);
                                    Game.graphics.setColor(pulse, pulse, 0);
                                    Game.arrowIcon = 28;
                                    drawPointer(x << 8, y << 8, true, false, false, true, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawPointer(int x, int y, boolean markerOnly, boolean hideIcon, boolean noArrow, boolean showLabel, boolean hideOnScreen) {
        if (Game.state == 13) {
            return;
        }

        int viewTop = 13;
        int viewHeight = 129;
        int viewHeightFixed = 33024;
        if (Game.timerMode >= 0 || Game.countdown > 0 && Game.missionOutcome == 0) {
            viewTop = 25;
            viewHeight = 117;
            viewHeightFixed = 29952;
        }

        int centerX = Game.scrollX + 16384;
        int centerY = Game.scrollY + viewHeightFixed / 2;
        int dx = x - centerX;
        int dy = y - centerY;
        if ((dx > 0 ? dx : -dx) < 16384 && (dy > 0 ? dy : -dy) < viewHeightFixed / 2) {
            if (!hideOnScreen) {
                int left = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
                int top = viewTop > AnimationData.clipY ? viewTop : AnimationData.clipY;
                int right = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
                int bottom = viewTop + viewHeight > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : viewTop + viewHeight;
                try {
                    Game.graphics.setClip(left, top, right - left, bottom - top);
                } catch (Exception e) {
                    Game.graphics.setClip(0, 0, 128, 160);
                }

                int bob = 8 * GameController.sine(Game.bobPhase * 4 & 0xff) / 3;
                int screenX = (x >> 8) + Game.drawOffsetX;
                int screenY = (y - bob >> 8) + Game.drawOffsetY - 24;
                if (markerOnly) {
                    return;
                }

                if (!hideIcon && (Game.target == null || Game.target.attrs[0] == 2 || Game.target.stats[0] > 0)) {
                    Game.animations[7].drawFrame(Game.arrowIcon, screenX, screenY + 8, 0);
                }
            }

            return;
        }

        if (!Game.cutsceneMode && !noArrow) {
            if ((dx / 129 > 0 ? dx / 129 : -(dx / 129)) < (dy / 128 > 0 ? dy / 128 : -(dy / 128))) {
                // target is above or below the view: arrow on the top or bottom edge
                int arrowX;
                if ((arrowX = (int) (64L + 54L * dx * 128L / (dy * 129 > 0 ? dy * 129 : -(dy * 129)))) + 10 > 89
                        && arrowX - 10 < 125) {
                    arrowX = 78;
                }

                int arrowY;
                int sign;
                if (dy > 0) {
                    arrowY = viewTop + viewHeight - 10 - 1;
                    sign = 1;
                } else {
                    arrowY = viewTop + 10;
                    sign = -1;
                }

                if (showLabel && Game.arrowBlinkTime > 0) {
                    Game.font.setPalette(0);
                    if ((Game.vehicle == null || (Game.player.flags & 0x200) == 0 || Game.controlsEnabled) && (Game.onFoot || (Game.player.flags & 4) == 0)
                            && (Game.levelIndex < 6 || (Game.tick & 1L) == 0L)) {
                        if (sign == 1) {
                            Game.font.drawText(GameController.loadResource(80), arrowX, arrowY - 1, 33);
                        } else {
                            Game.font.drawText(GameController.loadResource(80), arrowX, arrowY + 1, 17);
                        }
                    }

                    Game.arrowBlinkTime -= 125;
                    if ((Game.tick & 1L) != 0L) {
                        return;
                    }
                }

                for (int row = 0; row < 10; row++) {
                    Game.graphics.drawLine(arrowX - (10 - row), arrowY + row * sign, arrowX + (10 - row), arrowY + row * sign);
                }

                Game.graphics.setColor(16777215);
                Game.graphics.drawLine(arrowX - 10, arrowY, arrowX, arrowY + 10 * sign);
                Game.graphics.drawLine(arrowX + 10, arrowY, arrowX, arrowY + 10 * sign);
                Game.graphics.drawLine(arrowX - 10, arrowY, arrowX + 10, arrowY);
                return;
            }

            // target is left or right of the view: arrow on the side edge
            int arrowY;
            if ((arrowY = (int) (viewHeight / 2 + viewTop
                    + (long) ((viewHeight - 20) / 2) * dy * viewHeight / (dx * 128 > 0 ? dx * 128 : -(dx * 128)))) + 10 > 3
                    && arrowY - 10 < 39) {
                arrowY = 49;
            }

            int arrowX;
            int sign;
            if (dx > 0) {
                arrowX = 117;
                sign = 1;
            } else {
                arrowX = 10;
                sign = -1;
            }

            if (showLabel && Game.arrowBlinkTime > 0) {
                Game.font.setPalette(0);
                if ((Game.vehicle == null || (Game.player.flags & 0x200) == 0 || Game.controlsEnabled) && (Game.onFoot || (Game.player.flags & 4) == 0)
                        && (Game.levelIndex < 6 || (Game.tick & 1L) == 0L)) {
                    if (sign == 1) {
                        Game.font.drawText(GameController.loadResource(80), arrowX - 1, arrowY, 10);
                    } else {
                        Game.font.drawText(GameController.loadResource(80), arrowX + 1, arrowY, 6);
                    }
                }

                Game.arrowBlinkTime -= 125;
                if ((Game.tick & 1L) != 0L) {
                    return;
                }
            }

            for (int column = 0; column < 10; column++) {
                Game.graphics.drawLine(arrowX + column * sign, arrowY - (10 - column), arrowX + column * sign, arrowY + (10 - column));
            }

            Game.graphics.setColor(16777215);
            Game.graphics.drawLine(arrowX, arrowY - 10, arrowX + 10 * sign, arrowY);
            Game.graphics.drawLine(arrowX, arrowY + 10, arrowX + 10 * sign, arrowY);
            Game.graphics.drawLine(arrowX, arrowY - 10, arrowX, arrowY + 10);
        }
    }

    public static void refreshTiles(int fromX, int fromY, int toX, int toY) {
        if (toX > 256) {
            toX = 256;
        }

        if (toY > 160) {
            toY = 160;
        }

        if (fromX != toX && fromY != toY) {
            try {
                Game.tileGraphics.setClip(0, 0, 144, 144);
            } catch (Exception e) {
                Game.tileGraphics.setClip(0, 0, 128, 160);
            }

            AnimationData.beginDraw(Game.tileGraphics);
            Game.queueSize = 0;
            for (int tileX = fromX; tileX < toX; tileX++) {
                for (int tileY = fromY; tileY < toY; tileY++) {
                    GameLoop.drawTile(tileX, tileY);
                }
            }

            AnimationData.endDraw();
            GameScreen.drawTileRect(fromX * 12, fromY * 12, toX * 12, toY * 12);
        }
    }

    public static void startRound(boolean fullReset) {
        Game.onFoot = true;
        Game.playerDead = false;
        Game.playerArrested = false;
        Game.controlsEnabled = true;
        Game.missionFailed = false;
        Game.playTicks = 0;
        if (!Game.cinematic) {
            Game.savedPlayer = null;
        }

        Game.autoWalk = false;
        if (fullReset) {
            Game.wantedLevel = 0;
            Game.heat = 0;
            Game.wantedDecay = 0;
        }

        if (Game.levelIndex >= 0 && !Game.cinematic) {
            GameLoop.startLevel();
        }

        Game.dialogTick = 0;
        Game.shopIndex = -1;
        byte spawnArea = Game.spawnArea;
        int type = Game.areaTypes[spawnArea] & 0x1f;
        short spawnX = Game.spawnTable[type][Game.spawnPoint * 3 + 0];
        short spawnY = Game.spawnTable[type][Game.spawnPoint * 3 + 1];
        short spawnHeading = Game.spawnTable[type][Game.spawnPoint * 3 + 2];
        int x = spawnX + Game.offsetX[spawnArea];
        int y = spawnY + Game.offsetY[spawnArea];
        boolean spawnChanged = false;
        if (Game.spawnPoint != Game.savedSpawnPoint || Game.spawnArea != Game.savedSpawnArea) {
            Game.spawnPoint = Game.savedSpawnPoint;
            Game.spawnArea = Game.savedSpawnArea;
            spawnChanged = true;
        }

        if (Game.cinematic) {
            // the player's car is placed behind the last spawned racer
            Sprite entity = Game.lists[3];
            int lastOrder = -1;
            Sprite last = null;
            for (; entity != null; entity = entity.next) {
                if ((entity.flags & 0x800) != 0 && entity.prev > lastOrder) {
                    last = entity;
                    lastOrder = entity.prev;
                }
            }

            Sprite car = GameController.allocEntity(3);
            byte heading = last.attrs[1];
            int distance = (last.dims[0] > last.dims[1] ? last.dims[0] : last.dims[1]) * 8 / 4;
            int stepX = Sprite.altDirVectors[heading * 2] > 0 ? 1 : Sprite.altDirVectors[heading * 2] == 0 ? 0 : -1;
            int stepY = Sprite.altDirVectors[heading * 2 + 1] > 0 ? 1 : Sprite.altDirVectors[heading * 2 + 1] == 0 ? 0 : -1;
            car.place((byte) 5, last.posX + stepX * distance >> 8, last.posY + stepY * distance >> 8, Game.animations[6], 2, (byte) 1, 2051, -1, -1, 70, -1);
            car.attrs[16] = 6;
            car.setHeading(heading);
            Sprite leftVehicle = null;
            if ((Game.player.flags & 3) == 3) {
                leftVehicle = Game.player;
                Game.player.interact(2, null);
            }

            if (leftVehicle != null) {
                GameScreen.addCandidate(3, leftVehicle);
            }

            Game.savedPlayer = Game.player;
            EntityLogic.enterState(car);
            Game.player.interact(1, car);
            Sprite.savedX = Game.player.posX;
            Sprite.savedY = Game.player.posY;
            Sprite.homeX = Game.player.posX;
            Sprite.homeY = Game.player.posY;
            Game.onFoot = false;
            for (int i = 0; i < 4; i++) {
                Game.raceProgress[i] = 0;
            }

            Game.playerSlot = 3;
            Game.raceEntities[Game.playerSlot] = Game.player;
            Sprite.level = 4;
        } else {
            if (Game.player == null) {
                Game.player = new Sprite();
            } else {
                Game.player.reset();
            }

            byte sprite = Game.characterSprites[Game.playerCharacter];
            Game.player.place((byte) 4, x, y, Game.animations[4], sprite, (byte) 1, 2, 1792, 32767, 100, -1);
            Game.player.setHeading(spawnHeading);
            Game.player.stats[0] = Game.playerHealth;
            Game.player.flags &= ~0x18;
            Game.player.attrs[3] = 1;
            Game.weaponAmmo[Game.playerCharacter][1] = Game.defaultAmmo[1];
            GameController.resetWeapons();
            if (Game.playerCharacter == 0) {
                for (int i = 0; i < 3; i++) {
                    if (Game.henchmen[i] > 0) {
                        GameController.spawnPickup(Game.henchmen[i]);
                    }
                }
            }

            Game.currentType = -1;
        }

        Game.cameraTarget = Game.player;
        GameController.snapshotLevels();
        if (spawnChanged) {
            saveOrLoad(true);
        }

        Game.focusEntity = Game.player;
        GameLoop.clampCamera(Game.player.posX - 16384, Game.player.posY - 16512);
        for (int i = 0; i < 4; i++) {
            Game.visibleAreas[i] = -1;
            Game.loadedAreas[i] = -1;
        }

        GameScreen.updateTileIndexes();
        GameLoop.clampCamera(Game.player.posX - 16384, Game.player.posY - 16512);
        Game.spawnInterval = 6;
        Game.maxSpawns = 3;
        Game.policeRatio = Game.policeRatios[0];
        if (Game.cinematic) {
            Game.spawnInterval = 0;
            Game.maxSpawns = 0;
            Game.policeRatio = 0;
        } else {
            GameScreen.resetGameState();
            spawnFromQueue();
        }

        Game.dirtyFlags = -1;
        if (fullReset) {
            if (Game.missionOutcome == 0) {
                Game.levelIndex = -1;
                Game.timerMode = -1;
                Game.dialogText = "";
                Game.objectiveText = "";
                Game.hintText = "";
                Game.choiceTitle = "";
                Game.dialogScroll = 0;
            }

            GameController.clearMessages();
        }
    }

    public static void setSlots(int[] items, int selected, int[] layout) {
        Game.stateTicks = -1;
        Game.resetMenuState();
        Game.useSecondaryFont = false;
        if (Game.overlayCount > 0) {
            for (int i = 0; i <= Game.overlayCount; i++) {
                if (Game.overlayTypes[i] == 5) {
                    Game.useSecondaryFont = true;
                    break;
                }
            }
        }

        if (Game.useSecondaryFont) {
            Game.menuFont = Game.secondaryFont;
        } else {
            Game.menuFont = Game.primaryFont;
            Game.dialogFont = Game.menuFont;
        }

        // 0x20000 marks a disabled menu entry
        if (items == Game.mainMenu) {
            int continueItem;
            if ((continueItem = Game.findItem(items, 9)) != -1) {
                if (!Game.tutorialDone) {
                    items[continueItem] |= 0x20000;
                } else {
                    items[continueItem] &= ~0x20000;
                    if (selected == 1) {
                        selected = continueItem;
                    }
                }
            }

            int extrasItem;
            if ((extrasItem = Game.findItem(items, 10)) != -1) {
                for (int mission = 0; mission < 38; mission++) {
                    if ((((Game.missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 3) & 1) == 1) {
                        Game.highestMission = mission;
                    }
                }

                if (!Game.gameCompleted && Game.highestMission < 5) {
                    items[extrasItem] |= 0x20000;
                } else {
                    items[extrasItem] &= ~0x20000;
                }
            }

            if (!GameController.isPlaying(255)) {
                GameController.startSfx(0);
            }
        }

        if (items == Game.pauseMenu) {
            Game.paused = true;
            int objectiveItem;
            if ((objectiveItem = Game.findItem(items, 72)) != -1) {
                if (Game.objectiveText == "") {
                    items[objectiveItem] |= 0x20000;
                } else {
                    items[objectiveItem] &= ~0x20000;
                }
            }

            int retryItem;
            if ((retryItem = Game.findItem(items, 17)) != -1) {
                if (!Game.cinematic) {
                    items[retryItem] |= 0x20000;
                } else {
                    items[retryItem] &= ~0x20000;
                }
            }

            int skipItem;
            if ((skipItem = Game.findItem(items, 71)) != -1) {
                if (Game.cutsceneMode) {
                    items[skipItem] |= 0x20000;
                } else {
                    items[skipItem] &= ~0x20000;
                }
            }

            int characterItem;
            if ((characterItem = Game.findItem(items, 74)) != -1) {
                if (Game.playerCharacter == 1) {
                    items[characterItem] |= 0x20000;
                } else {
                    items[characterItem] &= ~0x20000;
                }
            }
        }

        int missionItem;
        if (items == Game.missionMenu && (missionItem = Game.findItem(items, 36)) != -1) {
            for (int mission = 0; mission < 38; mission++) {
                if ((((Game.missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 3) & 1) == 1) {
                    Game.highestMission = mission;
                }
            }

            if (Game.highestMission < 4) {
                items[missionItem] |= 0x20000;
            } else {
                items[missionItem] &= ~0x20000;
            }
        }

        int bonusItem;
        if (items == Game.extrasMenu && (bonusItem = Game.findItem(items, 165)) != -1) {
            if (!Game.gameCompleted && Game.highestMission < 26) {
                items[bonusItem] |= 0x20000;
            } else {
                items[bonusItem] &= ~0x20000;
            }
        }

        int cursor = GameController.filterState(items, selected);
        if (items == Game.shopMenu) {
            if (Game.shopIndex >= 0) {
                Game.currentPrices = Game.shopPrices[GameController.tileAnim(Game.player.posX, Game.player.posY)];
            } else {
                Game.currentPrices = Game.shopPrices[0];
            }

            Game.shownPrices = Game.prices;
            for (int i = 0; i < 7; i++) {
                Game.shownPrices[i * 2] = (short) (Game.currentPrices[i * 2] * 4 / 5);
            }

            Game.shopCursor = 0;
        }

        int refillItem;
        if (items == Game.itemMenu && (refillItem = Game.findItem(items, 247)) != -1) {
            if (Game.itemCounts[Game.selectedItem] < 10 && Game.pendingItemCounts[Game.selectedItem] < 10) {
                items[refillItem] &= ~0x20000;
            } else {
                items[refillItem] |= 0x20000;
            }
        }

        Game.slots = items;
        Game.slotData = layout;
        Game.cursorSlot = cursor;
        Game.selectedSlot = -1;
        Game.enabledCount = 0;
        Game.slotCount = 0;
        for (int i = 1; i <= Game.slots.length - 3; i++) {
            if ((Game.slots[i] & 0x20000) == 0) {
                Game.enabledCount++;
                if ((Game.slots[i] & 0x80000) == 0) {
                    Game.slotCount++;
                }
            }
        }

        if (Game.slotCount > 0) {
            while ((Game.slots[Game.cursorSlot] & 0xa0000) != 0) {
                Game.cursorSlot++;
                if (Game.cursorSlot > Game.slots.length - 3) {
                    Game.cursorSlot = 1;
                }
            }
        }

        Game.menuTitle = Game.slots[Game.slots.length - 2];
        Game.menuFooter = Game.slots[Game.slots.length - 1];
    }

    public static void enterMode(int pageType, int pageCount, int extra) {
        Game.resetScreen();
        Game.listTop = -1;
        Game.listSelection = -1;
        Game.setState(10);
        Game.pageIndex = 0;
        Game.pageCount = pageCount;
        Game.pageType = pageType;
        Game.pageScroll = 0;
        if (pageType == 0) {
            Game.pageCount = 1;
            for (int i = 0; i < 11; i++) {
                byte[] entry;
                if ((entry = GameController.loadResource(49 + i)) != null && entry.length == 1 && entry[0] == 42) {
                    Game.pageCount++;
                }
            }
        }
    }

    public static boolean spawnFromQueue() {
        if (Game.maxSpawns - Game.entityCounts[3] > 0) {
            int direction = GameController.randomDirection();
            int area = Game.visibleAreas[direction];
            if (Game.spawnPoints != null && Game.spawnPoints[area] != null) {
                int pointCount;
                if ((pointCount = Game.spawnPoints[area].length / 7) == 0) {
                    return false;
                }

                int bestDistance = 268435455;
                int bestPoint = -1;
                for (int point = 0; point < pointCount; point++) {
                    int distance;
                    if (Game.cutsceneMode) {
                        int offsetX = (EntityLogic.getRegionX(area, point) >> 8) - (Game.scrollX + 32768 >> 8);
                        int offsetY = (EntityLogic.getRegionY(area, point) >> 8) - (Game.scrollY + 33024 >> 8);
                        distance = offsetX * offsetX + offsetY * offsetY;
                    } else {
                        distance = Game.player.distanceSquared(EntityLogic.getRegionX(area, point), EntityLogic.getRegionY(area, point));
                    }

                    if (distance < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestPoint = point;
                    }
                }

                if (bestPoint == -1) {
                    return true;
                }

                int kind;
                if (Game.highestMission <= 5 || Game.policeActive <= 0 || Game.entityCounts[3] == 0 || Game.policeCounts[1] * 100 / Game.entityCounts[3] >= Game.policeRatio) {
                    // weighted random choice among the civilian types
                    int totalWeight = 0;
                    for (int t = 1; t < Game.typeCount; t++) {
                        if ((1 << t & 0x91) != 0) {
                            totalWeight += Game.typeTable[t * 4 + 1];
                        }
                    }

                    int roll = GameController.randomRange(0, totalWeight);
                    for (kind = 1; kind < Game.typeCount; kind++) {
                        if ((1 << kind & 0x91) != 0) {
                            roll -= Game.typeTable[kind * 4 + 1];
                        }

                        if (roll < 0) {
                            break;
                        }
                    }

                    Game.spawnedCount++;
                } else {
                    kind = 0;
                }

                Sprite spawned = GameController.spawnBullet(kind);
                int side = GameController.randomRange(0, 4);
                int exits = Game.spawnPoints[area][bestPoint * 7 + 2];
                int attempts = 0;
                int step = 5;
                do {
                    side++;
                    side %= 4;
                    if ((exits & 2 << side * 2) != 0) {
                        spawned.setHeading((side ^ 2) << 2);
                        spawned.setPositionFromCell(area, bestPoint, side);
                        spawned.updateFrame();
                        short packed;
                        byte edgeArea = (byte) ((packed = EntityLogic.getPackedByte(area, bestPoint, side)) >>> 8);
                        int edgeIndex;
                        int moveX;
                        int moveY;
                        if ((edgeIndex = packed & 0xff) >= 0 && edgeArea >= 0) {
                            moveX = EntityLogic.getRegionEdgeX(edgeArea, edgeIndex, side, 0) - spawned.posX;
                            moveY = EntityLogic.getRegionEdgeY(edgeArea, edgeIndex, side, 0) - spawned.posY;
                            step = 0;
                        } else {
                            moveX = 0;
                            moveY = 0;
                            step = 5;
                        }

                        boolean blocked;
                        int startX = spawned.posX;
                        int startY = spawned.posY;
                        do {
                            spawned.posX = startX + moveX * step / 5;
                            spawned.posY = startY + moveY * step / 5;
                            blocked = false;
                            for (Sprite other = Game.lists[3]; other != null; other = other.next) {
                                if (other != spawned && other.overlapsEntity(spawned)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked || Game.isBlocked(spawned)));
                    }
                } while (attempts++ < 4 && step >= 5);

                if (attempts >= 4) {
                    GameScreen.addCandidate(3, spawned);
                    return true;
                }

                spawned.attrs[17] = (byte) ((side ^ 2) << 2);
                spawned.aimAt(area, bestPoint, side);
                spawned.setTimer(100);
                for (Sprite other = Game.lists[3]; other != null; other = other.next) {
                    if (other != spawned && other.overlapsEntity(spawned)) {
                        GameScreen.addCandidate(3, spawned);
                        return true;
                    }
                }

                return false;
            }

            return false;
        }

        return false;
    }

    public static void markTiles(int fromX, int fromY, int extent, boolean redraw) {
        AnimationData.beginDraw(Game.tileGraphics);
        int startX = fromX / 12 - 1 > Game.cameraX / 12 ? fromX / 12 - 1 : Game.cameraX / 12;
        int startY = fromY / 12 - 1 > Game.cameraY / 12 ? fromY / 12 - 1 : Game.cameraY / 12;
        int endX = extent / 12 > (Game.cameraX + 128) / 12 ? (Game.cameraX + 128) / 12 : extent / 12;
        int endY = extent / 12 > (Game.cameraY + 129) / 12 ? (Game.cameraY + 129) / 12 : extent / 12;
        if (redraw) {
            for (int tileY = startY; tileY <= endY; tileY++) {
                for (int tileX = startX; tileX <= endX; tileX++) {
                    // the tile buffer wraps every 12 tiles
                    int bufferX = tileX % 12;
                    int bufferY = tileY % 12;
                    try {
                        Game.tileGraphics.setClip(bufferX * 12, bufferY * 12, 12, 12);
                    } catch (Exception e) {
                        Game.tileGraphics.setClip(0, 0, 128, 160);
                    }

                    GameLoop.drawTile(tileX, tileY);
                }
            }
        } else {
            for (int tileY = startY; tileY <= endY; tileY++) {
                for (int tileX = startX; tileX <= endX; tileX++) {
                    GameScreen.drawTileAt(tileX * 12, tileY * 12);
                }
            }
        }

        AnimationData.endDraw();
    }

    public static void drawArrowIcon(int dirX, int dirY, int originX, int originY, int color, int alongX, int alongY, int halfWidth, int label, boolean filled) {
        int length = (dirX > 0 ? dirX : -dirX) + (dirY > 0 ? dirY : -dirY);
        int normY = 100 * dirY / length;
        int normX;
        int unitX = normX = 100 * dirX / length;
        int unitY = normY;
        int unitSum;
        if ((unitSum = (unitX > 0 ? unitX : -unitX) + (unitY > 0 ? unitY : -unitY)) == 0) {
            unitSum = 1;
        }

        int shadowX = ((unitY > 0 ? unitY : -unitY) * 2 - 1) / (unitSum + 1);
        int shadowY = (unitX > 0 ? unitX : -unitX) * 2 / (unitSum + 1);
        int squareX = normX * (normX > 0 ? normX : -normX);
        int squareY = normY * (normY > 0 ? normY : -normY);
        int squareSum;
        if ((squareSum = (squareX > 0 ? squareX : -squareX) + (squareY > 0 ? squareY : -squareY)) == 0) {
            squareSum = 1;
        }

        int scaledX = 100 * unitX * unitSum / (squareSum + 1);
        int scaledY = 100 * unitY * unitSum / (squareSum + 1);
        int sumX = scaledX + 100 * unitX / unitSum;
        int sumY = scaledY + 100 * unitY / unitSum;
        int stepX = sumX / 2;
        int stepY = sumY / 2;
        if (filled) {
            Game.graphics.setColor(color);
            for (int row = -(halfWidth - 1); row < halfWidth; row++) {
                int span = halfWidth - 1 - (row > 0 ? row : -row);
                int x1 = originX + (-(stepY * row) / 2 + stepX * (alongX + 5)) / 100;
                int y1 = originY + (stepX * row / 2 + stepY * (alongY + 5)) / 100;
                int x2 = originX + (-(stepY * row) / 2 + stepX * (alongX + 5 + span)) / 100;
                int y2 = originY + (stepX * row / 2 + stepY * (alongY + 5 + span)) / 100;
                Game.graphics.drawLine(x1 + shadowX, y1 + shadowY, x2 + shadowX, y2 + shadowY);
                Game.graphics.drawLine(x1, y1, x2, y2);
            }

            Game.graphics.setColor((color & 0xfefefe) >> 1);
        } else {
            Game.graphics.setColor(0);
        }

        int leftX = originX + (-(stepY * -halfWidth) / 2 + stepX * (alongX + 5)) / 100;
        int leftY = originY + (stepX * -halfWidth / 2 + stepY * (alongY + 5)) / 100;
        int rightX = originX + (-(stepY * halfWidth) / 2 + stepX * (alongX + 5)) / 100;
        int rightY = originY + (stepX * halfWidth / 2 + stepY * (alongY + 5)) / 100;
        int tipX = originX + stepX * (alongX + 5 + (halfWidth + 1)) / 100;
        int tipY = originY + stepY * (alongY + 5 + (halfWidth + 1)) / 100;
        Game.graphics.drawLine(tipX, tipY, leftX, leftY);
        Game.graphics.drawLine(tipX, tipY, rightX, rightY);
        Game.graphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
        Game.graphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
        if (!filled) {
            Game.graphics.setColor(color);
            tipX--;
            tipY--;
            leftX--;
            leftY--;
            rightX--;
            rightY--;
            Game.graphics.drawLine(tipX, tipY, leftX, leftY);
            Game.graphics.drawLine(tipX, tipY, rightX, rightY);
            Game.graphics.drawLine(tipX + shadowX, tipY + shadowY, leftX + shadowX, leftY + shadowY);
            Game.graphics.drawLine(tipX + shadowX, tipY + shadowY, rightX + shadowX, rightY + shadowY);
        }

        if (label != -1) {
            int horizontal;
            if (unitX == 0) {
                horizontal = 1;
            } else if (unitX < 0) {
                horizontal = 8;
            } else {
                horizontal = 4;
            }

            int anchor;
            if (unitY == 0) {
                anchor = horizontal | 2;
            } else if (unitY < 0) {
                anchor = horizontal | 0x20;
            } else {
                anchor = horizontal | 0x10;
            }

            Game.font.drawString(new StringBuffer().append("").append(label).toString(), tipX, tipY, anchor);
        }
    }

    public static Sprite pickTarget(Sprite shooter, int priority, int maxDistance) {
        Sprite best = null;
        int bestDistance = maxDistance;
        int currentPriority = priority;
        byte heading = shooter.attrs[1];
        int direction;
        if (shooter.attrs[0] == 3) {
            if ((Game.keysHeld & 0x4020) != 0) {
                Game.player.attrs[5] = 6;
            }

            direction = heading % 15;
        } else {
            direction = Game.player.quadrant() << 2;
        }

        for (int list = 2; list != 4; list++) {
            for (Sprite other = Game.lists[list]; other != null; other = other.next) {
                if (other.stats[0] > 0 && other.attrs[0] != 10 && (other.flags & 0x40000000) == 0) {
                    int flags = other.flags;
                    if ((shooter != Game.player
                            || other.attrs[6] != 3 && other.attrs[6] != 4 && other.attrs[6] != 2 && (other.flags & 0x800000) == 0)
                            && (Game.wantedLevel != 0 || (flags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
                        accept: {
                            tier4: {
                                tier3: {
                                    tier2: {
                                        switch (currentPriority) {
                                            case 0:
                                                if (Game.playerCharacter == 1 && (flags & 0x20) != 0) {
                                                    break;
                                                }
                                                break accept;
                                            case 1:
                                                break;
                                            case 2:
                                                break tier2;
                                            case 3:
                                                break tier3;
                                            case 4:
                                                break tier4;
                                            default:
                                                continue;
                                        }

                                        if (other.attrs[6] > 7 && (Game.playerCharacter != 1 || (flags & 0x20) == 0)
                                                && (Game.stepType != 2 || Game.target.stats[0] == Game.target.stats[1])) {
                                            break accept;
                                        }
                                    }

                                    if ((flags & 0x20) != 0 && (flags & 0x800) == 0 && Game.playerCharacter == 0) {
                                        break accept;
                                    }
                                }

                                if ((flags & 0x800) != 0 && (flags & 0x1000) == 0 && Game.stepType == 1) {
                                    break accept;
                                }
                            }

                            if ((flags & 0x20000) == 0 || currentPriority != 4) {
                                continue;
                            }
                        }

                        int distance;
                        if (GameScreen.isInDirection(shooter, other, direction) && (distance = other.distanceSquaredTo(Game.player)) > 0 && distance < maxDistance && (distance < bestDistance
                                || best != null && (best.flags & 0x20) != 0 && Game.wantedLevel == 0 || other.attrs[6] > 7 && currentPriority < 1)) {
                            if ((flags & 0x20000) != 0 && priority == 4) {
                                if (distance > bestDistance) {
                                    continue;
                                }

                                currentPriority = 4;
                            } else if (Game.wantedLevel != 0 && (flags & 0x20) != 0) {
                                if (currentPriority > 2 || distance > bestDistance) {
                                    continue;
                                }

                                currentPriority = 2;
                            } else if ((flags & 0x800) != 0) {
                                if (currentPriority > 3 || distance > bestDistance) {
                                    continue;
                                }

                                currentPriority = 3;
                            } else if (other.attrs[6] > 7) {
                                if (currentPriority > 1 || distance > bestDistance) {
                                    continue;
                                }

                                currentPriority = 1;
                            }

                            bestDistance = distance;
                            best = other;
                        }
                    }
                }
            }

            if (best != null) {
                return best;
            }
        }

        if (Game.lockedTarget != null && Game.lockedTarget.stats[0] > 0 && GameScreen.isInDirection(shooter, Game.lockedTarget, direction)
                && (best == null || best.distanceSquaredTo(Game.player) > Game.lockedTarget.distanceSquaredTo(Game.player))) {
            return Game.lockedTarget;
        }

        return best;
    }

    private static void advanceLevel() {
        if (Game.missionOutcome == 0) {
            short[] rewards = Game.missionRewards[Game.levelIndex];
            if (Game.levelIndex == Game.choiceMission && Game.choiceMission != 0) {
                int unlocked;
                int unlockedSlot = (unlocked = 1 + Game.episode * 38) / 4;
                Game.missionStates[unlockedSlot] &= ~(3 << unlocked % 4 * 2);
                Game.missionStates[unlockedSlot] |= 2 << unlocked % 4 * 2;
            }

            int mission;
            int slot = (mission = Game.levelIndex + Game.episode * 38) / 4;
            Game.missionStates[slot] &= ~(3 << mission % 4 * 2);
            Game.missionStates[slot] |= 2 << mission % 4 * 2;
            Game.missionOutcome = 1;
            if (Game.levelIndex == 0 && slot == 0) {
                Game.spawnPoint = Game.startPoints[6];
                Game.spawnArea = Game.startPoints[5];
                Game.savedSpawnPoint = Game.spawnPoint;
                Game.savedSpawnArea = Game.spawnArea;
            }

            if (Game.levelIndex >= 39) {
                Game.sideJobCount++;
                if (Game.sideJobCount >= 5) {
                    Game.pendingUnlocks[10] = 0;
                }

                Game.sideJobCount %= 5;
            }

            if (Game.levelIndex == 38) {
                Game.raceCount++;
                if (Game.raceCount >= 5) {
                    Game.pendingUnlocks[9] = 0;
                }

                Game.raceCount %= 5;
            }

            Game.levelIndex = -1;
            Game.objectiveText = "";
            Game.playerSprite = Game.characterSprites[Game.playerCharacter];
            GameLoop.addMoney(Game.moneyReward);
            Game.respect += Game.respectReward;
            System.arraycopy(Game.pendingUnlocks, 0, Game.unlockedItems, 0, Game.unlockedItems.length);
            System.arraycopy(Game.pendingItemCounts, 0, Game.itemCounts, 0, Game.itemCounts.length);
            System.arraycopy(Game.pendingUpgrades, 0, Game.upgrades, 0, Game.upgrades.length);
            int length = 0;
            for (int pos = 0; pos < rewards.length; pos += length) {
                switch (rewards[pos]) {
                    case 0:
                        if (rewards[pos + 1] != 1 && rewards[pos + 1] != 2) {
                            GameScreen.showReward(6, rewards[pos + 1]);
                        }

                        Game.missionOutcome = rewards[pos + 1];
                        length = 2;
                        break;
                    case 2:
                        GameScreen.showReward(rewards[pos + 1], 1);
                        length = 2;
                        break;
                    case 3: {
                        short unlocked = rewards[pos + 1];
                        Game.missionStates[unlocked / 4] &= ~(3 << unlocked % 4 * 2);
                        Game.missionStates[unlocked / 4] |= 1 << unlocked % 4 * 2;
                        length = 2;
                        break;
                    }
                    case 4: {
                        short locked = rewards[pos + 1];
                        Game.missionStates[locked / 4] &= ~(3 << locked % 4 * 2);
                        length = 2;
                        break;
                    }
                    case 5:
                        Game.pendingUnlocks[rewards[pos + 1]] = 1;
                        spawnFromBlocks(Game.currentAreaType, GameController.tileIndexAt(Game.player.posX, Game.player.posY));
                        length = 2;
                        break;
                    case 6:
                        Game.heat = 0;
                        Game.wantedLevel = 0;
                        Game.dirtyFlags |= 0x10;
                        length = 1;
                        break;
                    case 9:
                        Game.transferArea = (byte) rewards[pos + 1];
                        Game.transferPoint = (byte) rewards[pos + 2];
                        Game.transferX = rewards[pos + 3];
                        Game.transferY = rewards[pos + 5];
                        Game.spawnPoint = 0;
                        Game.spawnArea = Game.transferArea;
                        Game.savedSpawnPoint = Game.spawnPoint;
                        Game.savedSpawnArea = Game.spawnArea;
                        length = 7;
                        break;
                    case 10:
                        Game.spawnPoint = 0;
                        Game.spawnArea = (byte) rewards[pos + 1];
                        length = 2;
                        break;
                    default:
                        break;
                }
            }

            Game.countdown = 5000;
            GameLoop.resetLevelState();
        }
    }

    public static void notifyEvent(Sprite entity, int event) {
        if (Game.escortCount > 0 && Game.playerCharacter == 0) {
            for (int i = 0; i < Game.escortCount; i++) {
                if (event == 1) {
                    Game.escorts[i].interact(1, entity);
                    Game.escorts[i].flags &= ~0x200100;
                } else if (event == 2) {
                    Game.escorts[i].interact(770, entity);
                    Game.escorts[i].tick();
                } else if (event == 4) {
                    if (Game.lockedTarget != null && ((Game.lockedTarget.flags & 0x800) == 2048 || Game.lockedTarget.attrs[6] == 9 || Game.lockedTarget.attrs[6] == 8)) {
                        Game.escorts[i].changeState((byte) 4, Game.lockedTarget);
                    } else {
                        Game.escorts[i].changeState((byte) 3, Game.player);
                    }
                }
            }
        }

        if (Game.escortCount > 0 && Game.playerCharacter == 0 && entity.stats[0] <= 0) {
            for (int i = 0; i < Game.escortCount; i++) {
                if (entity == Game.escorts[i] && (entity.flags & 0x800) != 0) {
                    GameLoop.startLevel();
                    return;
                }
            }
        }

        if (Game.levelIndex < 0) {
            return;
        }

        if (Game.cutsceneMode && (entity.attrs[6] == 3 || entity.attrs[6] == 4) && entity.stats[0] <= 0) {
            GameLoop.startLevel();
            return;
        }

        if (Game.missionOutcome != 0) {
            return;
        }

        short[] script = null;
        if (Game.levelIndex != 1001) {
            script = Game.scripts[Game.levelIndex];
        }

        int pos = Game.scriptPos;
        if (entity == Game.player) {
            switch (event) {
                case 1:
                    if (Game.stepType == 9 && (entity.flags & 0x800) != 0) {
                        Game.target = null;
                        GameController.flushAnimations();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        if ((entity.flags & 0x1000800) == 0) {
            return;
        }

        if (Game.cinematic) {
            if (event == 7) {
                for (int i = 0; i < Game.raceEntities.length; i++) {
                    if (Game.raceEntities[i] == entity) {
                        Game.raceEntities[i] = null;
                        Game.raceProgress[i] = -1;
                        GameLoop.sortRanking();
                    }
                }
            }

            return;
        }

        switch (Game.stepType) {
            case 1:
                if (entity.stats[0] <= 0) {
                    if (entity == Game.target) {
                        Game.target = null;
                    }

                    short conditions;
                    if (((conditions = script[pos + 1]) & 2) == 2 && Game.onFoot || (conditions & 1) == 1 && !Game.onFoot
                            || (conditions & 0x10) == 16 && (Game.player.attrs[0] != 3 || (Game.player.flags & 0x800) == 0)) {
                        GameLoop.startLevel();
                        return;
                    }
                }
                return;
            case 4:
            case 33:
                if (entity.attrs[0] == 5 && entity.stats[0] <= 0 && (script[pos + 1] & 2) == 2) {
                    break;
                }
                return;
            case 6:
                return;
            case 9:
            case 10:
            case 13:
                if ((entity.flags & 3) == 3 && entity.stats[0] <= 0) {
                    if (entity == Game.target) {
                        Game.target = null;
                    }
                    break;
                }
                return;
            case 37:
                if (Game.target.attrs[2] < 4) {
                    Game.countdown = Game.timerTotal;
                    Game.timerLabel = AnimationData.decode(GameController.loadResource(380));
                    Game.target.flags |= 0x20000;
                    return;
                }
                return;
            default:
                return;
        }

        GameLoop.startLevel();
    }
}
