/*
 * Runs a J2ME game on a 128x160 screen through static routines that keep all their state in the
 * static fields of GameState. They draw a minimap of the tile map into an off-screen image, load
 * and unload game resources in numbered stages, advance and paint each frame, dispatch menu
 * commands, and interpret two byte-coded scripts: level setup records and a camera storyline.
 * processLoadStep does whichever stage GameState.loadStep names, and paintFrame draws sprites
 * through drawSpriteLayer. Positions, camera and velocities are 8.8 fixed point, so a shift right
 * by 8 gives pixels. Text comes from byte banks whose entry offsets setTextBank reads from an
 * index or builds by scanning for terminators.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop {

	/** Draws one 32x32 tile block of the map into the off-screen buffer; step 0 sets up, steps past the last block change the screen. */
	public static void paintMinimapTile() {
		// Step 0 only prepares the buffer. It sets a 144x144 clip, with a full-screen clip if
		// setClip throws. It sets the scale to 96/256 horizontally and 83/256 vertically and
		// resets both cache coordinates to -1. Drawing starts on the following step.
		if (GameState.loadStep == 0) {
			try {
				GameState.offGraphics.setClip(0, 0, 144, 144);
			} catch (Exception e) {
				GameState.offGraphics.setClip(0, 0, 128, 160);
			}
			GameState.viewMode = 22;
			GameState.scaleX = 96;
			GameState.scaleY = 83;
			GameState.cacheX = -1;
			GameState.cacheY = -1;
			return;
		}
		// Each block holds 32x32 = 1024 tile bytes, so step k draws block k-1. With 10240 bytes of
		// tile data, steps 1 to 10 draw blocks 0 to 9 and step 11 switches to screen 13.
		if (GameState.loadStep <= GameState.tileData.length / 1024) {
			int block = GameState.loadStep - 1;
			// Blocks are laid out five per row in 32-pixel cells. Block 7 gets origin (2*32, 1*32)
			// = (64, 32).
			int originX = block % 5 * 32;
			int originY = block / 5 * 32;

			for (int col = 0; col < 32; ++col) {
				for (int row = 0; row < 32; ++row) {
					int value;
					// The tile byte is read column-major inside the block at col + row*32. The
					// value 255 bypasses the palette lookup and takes paletteColors[2] directly.
					if ((value = GameState.tileData[block * 1024 + col + row * 32] & 255) == 255) {
						GameState.offGraphics.setColor(GameState.paletteColors[2]);
					} else {
						// paletteBits packs four 2-bit colour indices per byte, with the first one
						// in the top bits. For value 5, the byte is paletteBits[1] and the shift
						// is (3-1)*2 = 4, so bits 5..4 select one of paletteColors[0..3].
						GameState.offGraphics.setColor(GameState.paletteColors[GameState.paletteBits[value / 4] >> (3 - (value & 3)) * 2 & 3]);
					}
					// Scaling happens before the origin is added. Column 31 maps to 31*96/256 = 11
					// and row 31 maps to 31*83/256 = 10, so several cells share one pixel and the
					// last one drawn wins.
					GameState.offGraphics.fillRect(originX + col * GameState.scaleX / 256, originY + row * GameState.scaleY / 256, 1, 1);
				}
			}
			return;
		}
		GameState.changeScreen(13);
	}

	/** Draws a triangular arrow with an outline. */
	public static void drawArrow(Graphics graphics, int centerX, int centerY, boolean horizontal, int size, int fillColor, int outlineColor) {
		// The outline is drawn first and the fill on top of it. The sign of size picks the
		// direction, because every offset is multiplied by size >= 0 ? 1 : -1, so a negative size
		// mirrors the arrow.
		graphics.setColor(outlineColor);
		// For size 5, headLength is 3. The base line then sits 3 pixels before the centre, and the
		// tip lands exactly on the centre coordinate, since baseX + headLength == centerX.
		int headLength = size / 2 + (size >= 0 ? 1 : -1);
		if (horizontal) {
			int baseX = centerX - headLength;
			graphics.drawLine(baseX, centerY - size / 2, baseX, centerY + size / 2);
			graphics.drawLine(baseX, centerY - size / 2 - (size >= 0 ? 1 : -1), baseX + headLength, centerY);
			graphics.drawLine(baseX, centerY + size / 2 + (size >= 0 ? 1 : -1), baseX + headLength, centerY);
			// The fill starts one pixel inside the base line. The variable reused here, centerX or
			// centerY, is from now on the start of the fill rather than the tip.
			centerX = baseX + (size >= 0 ? 1 : -1);
		} else {
			int baseY = centerY - headLength;
			graphics.drawLine(centerX - size / 2, baseY, centerX + size / 2, baseY);
			graphics.drawLine(centerX - size / 2 - (size >= 0 ? 1 : -1), baseY, centerX, baseY + headLength);
			graphics.drawLine(centerX + size / 2 + (size >= 0 ? 1 : -1), baseY, centerX, baseY + headLength);
			centerY = baseY + (size >= 0 ? 1 : -1);
		}

		graphics.setColor(fillColor);
		// The fill is two pixels narrower and one pixel shorter than the outline. For size 5,
		// innerSize is 3 and innerHead is 2.
		int innerSize = size - 2 * (size >= 0 ? 1 : -1);
		int innerHead = headLength - (innerSize >= 0 ? 1 : -1);

		// The loop stops on != rather than <, so it also counts toward a negative innerSize. An
		// innerSize of 0 draws no fill.
		for (int step = 0; step != innerSize; step += innerSize >= 0 ? 1 : -1) {
			if (horizontal) {
				// Each fill line gets shorter by its distance from the middle. For size 5 the
				// steps 0, 1 and 2 end at start+0, start+1 and start+0, which gives a tapered
				// wedge inside the outline.
				int lineY = centerY + step - innerSize / 2;
				graphics.drawLine(centerX, lineY,
						centerX + innerSize - innerHead - (step - innerSize / 2 > 0 ? step - innerSize / 2 : -(step - innerSize / 2)) * (innerSize >= 0 ? 1 : -1), lineY);
			} else {
				int lineX = centerX + step - innerSize / 2;
				graphics.drawLine(lineX, centerY, lineX,
						centerY + innerSize - innerHead - (step - innerSize / 2 > 0 ? step - innerSize / 2 : -(step - innerSize / 2)) * (innerSize >= 0 ? 1 : -1));
			}
		}
	}

	/** Creates the off-screen buffer if needed and draws all tile blocks into it. */
	public static void buildMinimap() {
		// The 144x160 off-screen image is created only once. Every other routine here draws
		// through GameState.offGraphics, so this must run before them.
		if (GameState.offImage == null) {
			GameState.offImage = Image.createImage(144, 160);
			GameState.offGraphics = GameState.offImage.getGraphics();
			System.gc();
		}

		// The whole map is redrawn here in one pass unless viewMode is 1. The scale is in 1/256
		// units, and the caps keep it at no more than one source cell per pixel.
		if (GameState.viewMode != 1) {
			GameState.scaleX = 96;
			GameState.scaleY = 83;
			if (GameState.scaleX > 256) {
				GameState.scaleX = 256;
			}

			if (GameState.scaleY > 256) {
				GameState.scaleY = 256;
			}

			for (int block = 0; block < GameState.tileData.length / 1024; ++block) {
				// This pass places blocks four per row, where paintMinimapTile places them five
				// per row. Block 5 lands at (32, 32).
				int originX = block % 4 * 32;
				int originY = block / 4 * 32;

				for (int col = 0; col < 32; ++col) {
					for (int row = 0; row < 32; ++row) {
						int value = GameState.tileData[block * 1024 + col + row * 32] & 255;
						// Here 255 gets no special case. It reads the lowest 2-bit entry of
						// paletteBits[63].
						GameState.offGraphics.setColor(GameState.paletteColors[GameState.paletteBits[value / 4] >> (3 - (value & 3)) * 2 & 3]);
						GameState.offGraphics.fillRect(originX + col * GameState.scaleX / 256, originY + row * GameState.scaleY / 256, 1, 1);
					}
				}
			}
		}

		// Both cache coordinates are reset to -1, the same values paintMinimapTile and clampCamera
		// store.
		GameState.cacheX = -1;
		GameState.cacheY = -1;
	}

	/** Draws the context hint strip for the action menu. */
	public static void paintStatusLine(Graphics graphics) {
		// menuTick is reset whenever a softkey strip is drawn. On the menu and game screens, image
		// 7 replaces image 5 while a purchase waits for confirmation (itemPending).
		if (GameState.currentScreen == GameState.screenMenu || GameState.currentScreen == GameState.screenGame) {
			GameState.menuTick = 0;
			GameScene.drawSoftkeys(graphics, GameState.imageTable[GameState.itemPending ? 7 : 5]);
		} else if (GameState.currentScreen == GameState.screenInventory) {
			GameState.menuTick = 0;
			// menuMode 2 is the amount-entry stage of a trade in handleCommand, so it gets its own
			// strip, image 11.
			if (GameState.menuMode == 2) {
				GameScene.drawSoftkeys(graphics, GameState.imageTable[11]);
			} else {
				GameScene.drawSoftkeys(graphics, GameState.imageTable[5]);
			}
		}

		// The dialog, map and stats screens show the selected item's name with its first cost
		// entry. The name is resource 234 + selectedItem and the price is costTable[item*3] * 100;
		// for example, a cost of 12 shows as formatAmount(1200).
		if (GameState.currentScreen == GameState.screenDialog || GameState.currentScreen == GameState.screenMap || GameState.currentScreen == GameState.screenStats) {
			GameState.fontSmall.setStyle(0);
			// The label is wrapped to 106 pixels and drawn around x = 64, y = 74.
			String menuLabel = AnimationData.decodeText(GameController.loadResource(234 + GameState.selectedItem)) + " (" + GameState.formatAmount(GameState.costTable[GameState.selectedItem * 3 + 0] * 100) + ")";
			short[] wrappedLines = GameState.fontLarge.wrapText(AnimationData.toBytes(menuLabel), 106);
			GameState.fontLarge.drawWrappedLines(AnimationData.toBytes(menuLabel), wrappedLines, 64, 74, 0, -1, 17);
		}
	}

	/** Clears the off-screen buffer and draws the overlay if one is active. */
	public static void prepareFrame() {
		// The catch repeats the same clip, so an exception from the first setClip gets one more
		// attempt, and a second failure propagates.
		try {
			GameState.offGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.offGraphics.setClip(0, 0, 128, 160);
		}
		// Both fills give black, because MIDP setColor ignores the top byte of the RGB value.
		// gameState 10 just skips the overlay.
		if (GameState.gameState == 10) {
			GameState.offGraphics.setColor(-16777216);
			GameState.offGraphics.fillRect(0, 0, 128, 160);
		} else {
			GameState.offGraphics.setColor(0);
			GameState.offGraphics.fillRect(0, 0, 128, 160);
			// When an overlay is active, screenOverlay is drawn centred at (64, 80) over the
			// cleared buffer.
			if (GameState.isOverlayActive()) {
				try {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				} catch (Exception e) {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				}
				GameState.offGraphics.setColor(0);
				GameState.offGraphics.fillRect(0, 0, 128, 160);
				GameState.screenOverlay.draw(0, 64, 80, 0);
			}
		}
	}

	/** Advances dialog/message state; returns true when processing may stop. */
	public static boolean updateMessageState(boolean closeRequested, boolean closeOnly) {
		// levelStarts[0] acts here as the line count of the current message, and a page is 4
		// lines. With 10 lines, messageScroll 4 still has more (8 < 10) while messageScroll 8 does
		// not.
		boolean hasMore = false;
		if (!closeRequested) {
			if (GameState.messageScroll + 4 < GameState.levelStarts[0]) {
				hasMore = true;
			}
		}

		// Key 10 cancels a close request. On the last page it moves to the next text entry of bank
		// 1 and returns true without clearing anything.
		if (GameState.keyPressed[10]) {
			closeRequested = false;
			if (!hasMore) {
				++GameState.messageIndex;
				GameState.messageText = AnimationData.decodeText(GameState.loadText(1, GameState.messageIndex));
				GameState.messageScroll = 0;
				return true;
			}
		}

		// This is reached on a close request or on the last page. With closeOnly the message stays
		// in place and true is returned. Otherwise the text, scroll and wrapped lines are cleared.
		if (closeRequested || !hasMore) {
			if (closeOnly) {
				return true;
			}

			GameState.messageText = "";
			GameState.messageScroll = 0;
			GameState.messageLines = null;

			// Only gameState 5 continues into the round and level logic. In any other state,
			// closing the message ends processing.
			if (GameState.gameState != 5) {
				return true;
			}

			// During a round, each closed message runs one stepScript step. Only the end of the
			// script clears the round and dialog flags, marks everything dirty and recentres the
			// camera. Otherwise false is returned so the script keeps going.
			if (GameState.inRound) {
				if (stepScript()) {
					GameState.inRound = false;
					GameState.dialogActive = false;
					GameState.dirtyFlags = -1;
					GameController.resetCamera();
					return true;
				}
			} else {
				GameState.dirtyFlags = -1;
				GameController.resetCamera();
				// Outside a round, true is returned unless the close was requested and the current
				// level has another entry after levelEntry. In that case only gameModes 20 and 21
				// return false.
				if (!closeRequested || GameState.currentLevel < 0 || GameState.levelEntry + 1 >= GameState.levelData[GameState.currentLevel].length) {
					return true;
				}

				if (GameState.gameMode != 20 && GameState.gameMode != 21) {
					return true;
				}
			}
		} else {
			// Advances one 4-line page. The false result tells the caller that the message is
			// still on screen.
			GameState.messageScroll += 4;
		}

		return false;
	}

	/** Draws an icon from animation 3, with a frame when selected. */
	public static void drawIconCursor(int x, int y, int icon, int mode, boolean selected) {
		// The default style 3 also covers any mode besides 0, 1 and 2.
		int style = 3;
		switch (mode) {
			case 0:
				style = 3;
				break;
			case 1:
				// In mode 1 only the even icons 2, 4, 6 and 8 change style (2 when unselected, 3
				// when selected). Other icons keep style 3.
				switch (icon) {
					case 2:
					case 4:
					case 6:
					case 8:
						if (selected) {
							style = 3;
						} else {
							style = 2;
						}
				}
				break;
			case 2:
				style = 2;
		}

		// animations[3] is shared, so its style is set only for these draws and set back to 0 on
		// the last line.
		GameState.animations[3].setStyle(style);
		// A selected icon is drawn large with frame icon at (-13, -13) plus overlay frame 21+icon.
		// An unselected one uses the small frame 9+icon, and a negative icon draws nothing.
		if (selected) {
			GameState.animations[3].draw(icon, x - 13, y - 13, 0);
			GameState.animations[3].draw(21 + icon, x, y - 2, 0);
		} else if (icon >= 0) {
			GameState.animations[3].draw(9 + icon, x - 5, y - 5, 0);
		}
		GameState.animations[3].setStyle(0);
	}

	/** Removes temporary sprites and resets the level's event state. */
	public static void resetLevel() {
		// Only the first four sprite lists are walked. Bit 2048 marks a sprite that carries a
		// script id in lastCell, and clearing it sets lastCell back to -1, so records from the
		// next setup script cannot match stale ids.
		for (int list = 0; list < 4; ++list) {
			Sprite sprite = GameState.spriteLists[list];
			while (sprite != null) {
				if ((sprite.flags & 2048) != 0) {
					sprite.flags &= ~2048;
					sprite.lastCell = -1;
				}

				// Sprites with attrs[13] == 3 or flag 0x4000000 go to registerNode. The successor
				// is read first, so the walk does not rely on sprite.next after the sprite has
				// been handed over.
				if (sprite.attrs[13] == 3 || (sprite.flags & 67108864) != 0) {
					Sprite next = sprite.next;
					GameScreen.registerNode(list, sprite);
					sprite = next;
				} else {
					sprite = sprite.next;
				}
			}
		}
		GameState.pendingChoice = false;
		GameState.pendingTarget = -1;
		GameState.pendingSprite = null;
		GameState.pendingValue = -1;
		// Several HUD dirty bits are set here, but the last line of the method sets dirtyFlags to
		// -1 (all bits) anyway.
		GameState.dirtyFlags |= 1073;
		GameState.alertPoints = 0;
		GameState.dialogText = "";
		GameState.messageLines = null;
		GameState.pendingFlag = 0;
		GameState.isRunning = true;
		GameState.pendingMode = 0;
		GameState.gameMode = -1;
		GameState.inDialog = false;
		GameState.inRound = false;
		GameState.levelTimer = 0;
		// The reward counters go back to their defaults of 6 and 3, and rewardCurrent is re-read
		// for the current alert level.
		if (!GameState.pendingChoice) {
			GameState.rewardLeft = 6;
			GameState.rewardRight = 3;
			GameState.rewardCurrent = GameState.rewardTable[GameState.alertLevel];
		}

		// In the world view the view state is rebuilt before the final full redraw flag is set.
		if (GameState.inWorldView) {
			GameController.refreshWorldView();
		}
		GameState.dirtyFlags = -1;
	}

	/** Loads the text bank and lays out the scrolling text screen. */
	public static void loadLevel() {
		// Resource 38 of archive "/o" becomes text bank 1. A null index makes setTextBank scan the
		// bytes for entry boundaries. The archive is released before any text is read.
		GameController.openArchive("/o");
		setTextBank(1, GameController.loadBytes(38), null);
		GameController.releaseResources();
		GameState.loadText(1, 0);
		GameState.sceneCount = 150;
		// Each of the 150 entries gets a vertical position. Null entries and entries starting with
		// '*' take no space and keep -1. Entries starting with '-' take 8 pixels and also keep -1.
		// Others take 14 pixels and record their offset. For example, "A", "-", "B" give 0, -1 and
		// 22, for a total of 36.
		GameState.entryIndex = new int[GameState.sceneCount];

		int offset = 0;
		for (int entry = 0; entry < GameState.sceneCount; ++entry) {
			GameState.entryIndex[entry] = -1;
			byte[] text;
			if ((text = GameState.loadText(1, 0 + entry)) == null) {
				offset += 0;
			} else if (text[0] == 42) {
				offset += 0;
			} else if (text[0] == 45) {
				offset += 8;
			} else {
				GameState.entryIndex[entry] = offset;
				offset += 14;
			}
		}

		// The height rounds down to a multiple of 14 after adding 80. An offset of 36 gives 116 /
		// 14 * 14 = 112.
		GameState.menuWidth = (offset + 80) / 14 * 14;
		GameState.menuScroll = 0;
		GameState.menuCursor = -1;
		GameState.menuSelect = 0;
		GameState.menuLimit = 512;
		GameState.changeScreen(9);
		GameState.cursorX = -1;
		GameState.cursorY = -1;
		// changeScreen(9) happens before the buffer is cleared, and both cursor coordinates are
		// set to -1.
		try {
			GameState.offGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.offGraphics.setClip(0, 0, 128, 160);
		}
		GameState.offGraphics.setColor(0);
		GameState.offGraphics.fillRect(0, 0, 128, 160);
	}

	/** Draws a text resource with an optional number before and after it. */
	public static void drawNumberLabel(int x, int y, int prefix, int textId, int suffix) {
		// -1 means no number on that side. The number is placed directly against the decoded text
		// with no space; prefix 3 and suffix -1 give "3" followed by the text.
		if (prefix != -1) {
			if (suffix != -1) {
				GameState.fontLarge.drawString(new StringBuffer().append(prefix).append(AnimationData.decodeText(GameController.loadResource(textId))).append(suffix).toString(), x, y - 1, 17);
			} else {
				GameState.fontLarge.drawString(new StringBuffer().append(prefix).append(AnimationData.decodeText(GameController.loadResource(textId))).toString(), x, y - 1, 17);
			}
		} else if (suffix != -1) {
			GameState.fontLarge.drawString(new StringBuffer().append(AnimationData.decodeText(GameController.loadResource(textId))).append(suffix).toString(), x, y - 1, 17);
		} else {
			// With neither number, the raw resource bytes go straight to fontTiny without being
			// decoded into a String.
			GameState.fontTiny.drawText(GameController.loadResource(textId), x, y - 1, 17);
		}
	}

	/** Sorts the ranking and updates the player's place. */
	public static void updateEntities() {
		// An exchange sort puts rankScores in descending order and swaps rankedSprites in step, so
		// each score stays with its sprite. Scores [2, 5, 1, 5] become [5, 5, 2, 1].
		int first;
		for (first = 0; first < 4; ++first) {
			for (int second = first + 1; second < 4; ++second) {
				if (GameState.rankScores[first] < GameState.rankScores[second]) {
					byte score = GameState.rankScores[first];
					GameState.rankScores[first] = GameState.rankScores[second];
					GameState.rankScores[second] = score;
					Sprite sprite = GameState.rankedSprites[first];
					GameState.rankedSprites[first] = GameState.rankedSprites[second];
					GameState.rankedSprites[second] = sprite;
				}
			}
		}

		// bestScore only ever rises and ignores the player's own entry, so it holds the best rival
		// score seen so far.
		for (first = 0; first < 4; ++first) {
			if (GameState.rankedSprites[first] != GameState.player && GameState.bestScore < GameState.rankScores[first]) {
				GameState.bestScore = GameState.rankScores[first];
			}
		}

		byte place;
		// The player must be one of the four ranked sprites. Otherwise the scan runs past the
		// array and throws.
		for (place = 0; GameState.rankedSprites[place] != GameState.player; ++place) {
		}

		// Dirty bit 4 is set only when the player's place actually changes.
		if (GameState.leaderIndex != place) {
			GameState.leaderIndex = place;
			GameState.dirtyFlags |= 4;
		}
	}

	/** Formats a number with '.' as thousands separator. */
	public static String formatNumber(int value) {
		// First the digits of the absolute value are counted. 1234567 has 7 digits.
		String result = "";
		int remaining = value > 0 ? value : -value;

		int digits;
		for (digits = 0; remaining > 0; ++digits) {
			remaining /= 10;
		}

		// Digits are prepended lowest first, and a '.' goes in after every third digit as long as
		// more digits remain. 1234567 becomes "567", then ".567", then "1.234.567".
		int rest = value > 0 ? value : -value;

		for (int digit = 0; digit < digits; ++digit) {
			result = new StringBuffer().append(rest % 10).append(result).toString();
			rest /= 10;
			if (digit % 3 == 2 && rest > 0) {
				result = new StringBuffer().append(".").append(result).toString();
			}
		}

		// Zero gives "0", because the digit loop never ran. For Integer.MIN_VALUE the negation
		// overflows, the loop does not run, and the result is just "-".
		if (value < 0) {
			result = new StringBuffer().append("-").append(result).toString();
		} else if (value == 0) {
			result = new StringBuffer().append("0").append(result).toString();
		}

		return result;
	}

	/** Returns the active level entry the player stands on, or -1. */
	public static int findNextEntry(boolean onlyInWorld) {
		// With onlyInWorld, nothing is found while inside a level, while worldFlag is set, or when
		// no world is loaded.
		if (onlyInWorld && (GameState.currentLevel >= 0 || GameState.worldFlag != 0)) {
			return -1;
		}

		if (onlyInWorld && GameState.worldIndex < 0) {
			return -1;
		}

		// Each world owns 38 consecutive entries. World 2 covers entries 76 to 113, and the
		// returned index is relative to the world's first entry.
		int start = GameState.worldIndex * 38;
		int end = start + 38;

		for (int entry = start; entry < end; ++entry) {
			// flagBits holds a 2-bit state per entry, four per byte, with entry 0 in the low bits.
			// An entry counts as active when the low bit of its state is set. Entry 41 reads
			// flagBits[10] shifted right by 2.
			if (((GameState.flagBits[entry / 4] & 255) >> entry % 4 * 2 & 3 & 1) == 1) {
				int entryX = GameController.tileX(GameState.levelData[entry - start][2], GameState.levelData[entry - start][1]);
				int entryY = GameController.tileY(GameState.levelData[entry - start][2], GameState.levelData[entry - start][1]);
				// entryCursor is updated for every active entry that is tested. After a miss it
				// holds the last active entry of the world, not -1.
				GameState.entryCursor = entry - start;
				// The box is 6144 = 24*256 fixed-point units on each side, which is 24 pixels from
				// the entry's tile position.
				if (GameState.player.boundsCheck(entryX, entryY, entryX + 6144, entryY + 6144)) {
					GameState.foundTarget = true;
					return entry - start;
				}
			}
		}

		return -1;
	}

	/** Centres the camera on the player and clears the per-level flags. */
	public static void startLevel() {
		// A pending retry choice outside the pause screen shows the retry screen and switches to
		// screen 3. The camera and flags are left untouched.
		if (GameState.pendingChoice && GameState.currentScreen != GameState.screenPause) {
			GameState.showScreen(GameState.screenRetry, GameState.returnTransition);
			GameState.changeScreen(3);
			return;
		}
		// The camera's top-left is set 16384 (64 pixels) left of and 16512 (64.5 pixels) above the
		// player's centre. That centres the player horizontally on the 128-pixel screen.
		// clampCamera then keeps it inside the map.
		clampCamera(GameState.player.getCenterX() - 16384, GameState.player.getCenterY() - 16512);
		GameState.camFocus = GameState.player;
		GameState.scrollMode = 0;
		GameState.levelFlags[GameState.currentPlayer] = GameState.defaultLevelFlag;
		// All event flags are cleared. Event indexes 3 to 7 also clear level item flags 0 to 4.
		for (int index = 0; index < GameState.eventFlags.length; ++index) {
			GameState.eventFlags[index] = 0;
			if (index >= 3 && index <= 7) {
				GameState.levelItemFlags[index - 3] = 0;
			}
		}
		GameController.resetScroll();
	}

	/** Draws the shadows and then the sprites of one layer. */
	private static void drawSpriteLayer(int layer) {
		int head;
		// A head index of 0 marks an empty layer. layerLinks forms a circular list of spritePool
		// indexes, masked to a byte, so both passes stop when they return to the head.
		if ((head = GameState.layerHeads[layer]) == 0) {
			return;
		}
		int current = head;
		GameState.drawCount = 0;
		int shadowIndex = 0;
		try {
			do {
				Sprite sprite;
				// First pass: a sprite whose animation differs from attrs[14] is switched to it
				// and rewound. Its screen position is pixel position plus tile offset. Shadows are
				// drawn for visible sprites and for those with flag 0x40000000.
				if ((sprite = GameState.spritePool[current]).mover.animationId != sprite.attrs[14]) {
					sprite.mover.setAnimation(sprite.attrs[14]);
					sprite.resetFrame();
				}
				sprite.mover.screenX = (sprite.posX >> 8) + GameState.tileOffsetX;
				sprite.mover.screenY = (sprite.posY >> 8) + GameState.tileOffsetY;
				int[] outline = sprite.mover.computeBuffer();
				// The player's shadow goes through the wrapped variant using attrs[6]. It is
				// skipped while player flag 0x100 is set or in the world view, matching when the
				// player sprite itself is skipped below.
				if (GameState.isVisible(sprite) || (sprite.flags & 0x40000000) != 0) {
					if (sprite == GameState.player) {
						if ((GameState.player.flags & 0x100) == 0 && !GameState.inWorldView) {
							GameState.drawWrappedLayer(outline, sprite.posY >> 8, shadowIndex++, false, sprite.attrs[6]);
						}
					} else {
						GameState.drawLayer(outline, sprite.posY >> 8, shadowIndex++);
					}
				}
			} while ((current = GameState.layerLinks[current] & 0xff) != head);
		} catch (Exception ignored) {
		}
		// Second pass draws the sprites. Here each sprite has its own try, so one failing draw
		// does not stop the rest, whereas an exception in the shadow pass ended that whole pass.
		int index = head;
		do {
			try {
				Sprite sprite;
				// On layer 1 of the world view in phase 0, every non-player sprite is drawn with a
				// highlight. This needs a full charge, no fire input bits 0x4020, and shots left.
				if ((sprite = GameState.spritePool[index]) != GameState.player && GameState.inWorldView && GameState.worldPhase == 0
						&& GameState.player.chargeTime >= GameState.chargeThreshold && layer == 1
						&& (GameState.inputFlags & 0x4020) == 0 && !GameState.shotsExhausted) {
					GameController.prepareHighlight();
					sprite.draw();
					GameController.highlightSprite(sprite);
				} else if (sprite != GameState.player || (GameState.player.flags & 0x100) == 0 && !GameState.inWorldView) {
					sprite.draw();
				}
			} catch (Exception ignored) {
			}
		} while ((index = GameState.layerLinks[index] & 0xff) != head);
		// After drawing, a charged shot is spent when bits 0x4020 are set in flags. shotsLeft
		// drops, the charge resets, shotsExhausted is set at zero, a 12-tick delay starts, the
		// player stops, and HUD bit 4 is marked.
		if (GameState.inWorldView && layer == 1 && GameState.worldPhase == 0 && (GameState.flags & 0x4020) != 0 && !GameState.shotsExhausted
				&& GameState.player.chargeTime >= GameState.chargeThreshold) {
			GameState.shotsLeft--;
			GameState.player.chargeTime = 0;
			if (GameState.shotsLeft == 0) {
				GameState.shotsExhausted = true;
			}
			GameState.shotDelay = 12;
			GameState.player.velX = 0;
			GameState.player.velY = 0;
			GameState.dirtyFlags |= 4;
		}
	}

	/** Moves the current tile target, remembering the previous one. */
	public static void setTilePosition(int tile, int cell) {
		// The old target and animation offsets are copied before being overwritten, and tileTimer
		// restarts at 0.
		GameState.prevTileX = GameState.curTileX;
		GameState.prevTileY = GameState.curTileY;
		GameState.prevAnimX = GameState.curAnimX;
		GameState.prevAnimY = GameState.curAnimY;
		GameState.tileTimer = 0;
		GameState.curTileX = GameController.tileX(tile, cell);
		GameState.curTileY = GameController.tileY(tile, cell);
		// The tile's set (tileSetIndex & 31) selects a row of tileFlagsTable, which holds four
		// entries per cell. Entry cell*4+2 packs the X offset in its low byte and the Y offset in
		// the next byte, and entry cell*4+3 holds the frame in its low byte.
		GameState.curAnimX = GameState.tileFlagsTable[GameState.tileSetIndex[tile] & 31][cell * 4 + 2] & 255;
		GameState.curAnimY = GameState.tileFlagsTable[GameState.tileSetIndex[tile] & 31][cell * 4 + 2] >> 8 & 255;
		GameState.curFrame = GameState.tileFlagsTable[GameState.tileSetIndex[tile] & 31][cell * 4 + 3] & 255;
		// 255 is kept unchanged; other frames are multiplied by 4. Frame 3 becomes 12.
		if (GameState.curFrame != -1 && GameState.curFrame != 255) {
			GameState.curFrame <<= 2;
		}

	}

	/** Converts a movement vector into a 12-step facing index. */
	public static int directionIndex(int dx, int dy) {
		// The 12 directions run counter-clockwise from 0 = +x: 3 = -y, 6 = -x, 9 = +y. A vector is
		// purely horizontal when |dy| is below 7/25 = 0.28 of |dx|, and purely vertical likewise.
		if ((dx > 0 ? dx : -dx) * 7 > (dy > 0 ? dy : -dy) * 25) {
			if (dx > 0) {
				return 0;
			}

			return 6;
		} else if ((dy > 0 ? dy : -dy) * 7 > (dx > 0 ? dx : -dx) * 25) {
			if (dy > 0) {
				return 9;
			}

			return 3;
		} else if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy)) {
			if (dx > 0) {
				if (dy > 0) {
					return 11;
				}

				return 1;
			} else if (dy > 0) {
				return 7;
			} else {
				return 5;
			}
		} else if (dx > 0) {
			if (dy > 0) {
				return 10;
			}

			return 2;
		} else if (dy > 0) {
			return 8;
		} else {
			return 4;
		}
	}

	/** Sets the camera position, clamped to the map, and refreshes cached state. */
	public static void clampCamera(int camX, int camY) {
		// The camera is clamped to 0..753408 horizontally (2943 pixels) and 0..458240 vertically
		// (1790 pixels). stepScript applies the same bounds to the pan target.
		GameState.camX = camX;
		GameState.camY = camY;
		GameState.camX = 0 > GameState.camX ? 0 : GameState.camX;
		GameState.camY = 0 > GameState.camY ? 0 : GameState.camY;
		GameState.camX = GameState.camX > 753408 ? 753408 : GameState.camX;
		GameState.camY = GameState.camY > 458240 ? 458240 : GameState.camY;
		GameState.camTileX = GameState.camX >> 8;
		GameState.camTileY = GameState.camY >> 8;
		// Target and current position are made equal and velocity is zeroed, so no earlier pan
		// continues after a jump.
		GameState.targetCamX = GameState.camX;
		GameState.targetCamY = GameState.camY;
		GameState.camVelX = 0;
		GameState.camVelY = 0;
		GameState.cacheX = -1;
		GameState.cacheY = -1;
		GameScreen.updateTileIndexes();
		// The tile indexes are always refreshed, but in gameState 6 the background is not redrawn.
		if (GameState.gameState != 6) {
			GameScreen.drawBackground();
		}

	}

	/** Reveals the collected reward icons one after another. */
	public static void drawRewards(Graphics graphics) {
		// startX centres rewardCount icons 10 pixels wide with 1-pixel gaps. The subtraction binds
		// before the shift, so 8 icons give (128 - 87) >> 1 = 20.
		int elapsed = (int) GameState.gameTime;
		int startX = 128 - (GameState.rewardCount * 10 + 1 * (GameState.rewardCount - 1)) >> 1;

		// At least one slot is visited even when rewardSlots is 0, so the slot icons still appear
		// after 500 of elapsed time.
		for (int slot = 0; slot < (1 > GameState.rewardSlots ? 1 : GameState.rewardSlots); ++slot) {
			if (slot == 0 && elapsed > 500) {
				GameController.paintSlotIcons();
			}

			// Slot i appears once elapsed passes 2000 + 1000*i, so slot 0 appears at 2000 and slot
			// 1 at 3000.
			if (elapsed > 1000 + (slot + 1) * 1000) {
				drawIconCursor(startX + slot * 11 + 5, 143, GameState.rewardTypes[slot], 1, false);
				// Only a slot beyond rewardShown triggers its sound and animation, so each reveal
				// plays once. Type 4 plays effect 8, type 8 plays effect 9, type 6 plays effect
				// 10, and any other type plays effect 7.
				if (slot > GameState.rewardShown) {
					GameState.setAnimationIndex(2);
					int sound = 0;
					if (GameState.rewardTypes[slot] == 4) {
						sound = 1;
					}

					if (GameState.rewardTypes[slot] == 8) {
						sound = 2;
					}

					if (GameState.rewardTypes[slot] == 6) {
						sound = 3;
					}

					GameController.startSfx(7 + sound);
					GameState.rewardShown = slot;
					GameState.rewardCurType = GameState.rewardTypes[slot];
					GameState.rewardAnim = 3;
				}
			}
		}

	}

	/** Draws one map tile; the tile code holds the frame in the low and the transform in the high 16 bits. */
	public static void drawMapTile(int column, int row) {
		int code;
		// The shift is signed, so a tile code with bit 31 set gives a negative transform.
		int frame = (code = GameController.tileCode(column, row)) & 0xffff;
		int transform = code >> 16;
		int worldX = column * 12;
		int worldY = row * 12;
		int drawX;
		int drawY;
		// Outside the world view the tile goes into a 12x12-tile window that wraps every 12
		// columns and rows, at 0..132 pixels. In the world view it is placed relative to the
		// camera and world offset.
		if (!GameState.inWorldView) {
			drawX = column % 12 * 12;
			drawY = row % 12 * 12;
		} else {
			drawX = worldX - (GameState.worldOffsetX + GameState.camTileX);
			drawY = worldY - (GameState.worldOffsetY + GameState.camTileY);
		}
		GameState.tileSheet.drawTile(frame, drawX, drawY, transform);
	}

	/** Selects the next weapon slot that has ammo. */
	public static boolean cycleWeapon(int step) {
		// Slot 0's ammo is cleared, so the search below always passes over it.
		GameState.ammo[GameState.currentPlayer][0] = 0;
		byte previous = GameState.player.attrs[3];
		// The search steps through the slots modulo 5 until it finds one with ammo or returns to
		// the starting slot. From slot 2 with ammo only in slot 4 and step 1, it visits 3 and
		// stops at 4.
		do {
			GameState.player.attrs[3] += step;
			GameState.player.attrs[3] %= 5;
		} while (GameState.ammo[GameState.currentPlayer][GameState.player.attrs[3]] <= 0 && previous != GameState.player.attrs[3]);
		GameState.dirtyFlags |= 4;
		// If no other slot had ammo, the search ends back at the start, and slot 1 is forced
		// instead.
		if (GameState.player.attrs[3] == previous) {
			GameState.player.attrs[3] = 1;
		}
		// Selecting slot 4 clears player flag bits 0x18.
		if (GameState.player.attrs[3] == 4) {
			GameState.player.flags &= ~0x18;
		}
		GameController.refreshWeapon();
		// The result is always false.
		return false;
	}

	/** Adds money, to the level purse while in a level, keeping the total between 0 and 999999999. */
	public static void addMoney(int amount) {
		// Inside a level (currentLevel >= 0 and worldFlag 0), changes go to the level purse
		// pendingFlag. Otherwise they go to the player's money.
		if (GameState.currentLevel >= 0 && GameState.worldFlag == 0) {
			GameState.pendingFlag += amount;
		} else {
			GameState.money[GameState.currentPlayer] += amount;
		}
		// The purse plus money may not exceed 999999999. With money 999999000, purse 500 and +600,
		// the purse becomes 1100 and is then cut to 999.
		if (GameState.money[GameState.currentPlayer] + GameState.pendingFlag > 999999999) {
			if (GameState.currentLevel >= 0 && GameState.worldFlag == 0) {
				GameState.pendingFlag = 999999999 - GameState.money[GameState.currentPlayer];
			} else {
				GameState.money[GameState.currentPlayer] = 999999999;
			}
		}
		// Outside a level the money is kept at 0 or above.
		if (GameState.money[GameState.currentPlayer] < 0 && (GameState.currentLevel < 0 || GameState.worldFlag != 0)) {
			GameState.money[GameState.currentPlayer] = 0;
		}
		// Inside a level the purse may go negative, but only as far as -money, so the combined
		// total stays at 0 or above.
		if (GameState.money[GameState.currentPlayer] + GameState.pendingFlag < 0 && GameState.currentLevel >= 0 && GameState.worldFlag == 0) {
			GameState.pendingFlag = -GameState.money[GameState.currentPlayer];
		}
	}

	/** Builds the start offsets of the zero-terminated entries of a text bank; bytes 1 and 2 escape the next byte. */
	private static void buildTextOffsets(int bank) {
		// The first pass counts zero terminators. Bytes 1 and 2 escape the following byte, so a
		// zero right after them does not end an entry.
		int length = GameState.textBanks[bank].length;
		int count = 0;
		for (int pos = 0; pos < length; pos++) {
			byte value;
			if ((value = GameState.textBanks[bank][pos]) != 1 && value != 2) {
				if (value == 0) {
					count++;
				}
			} else {
				// This skips the escaped byte. Both passes must skip in the same way, or the
				// second pass would write past the array sized by the first.
				pos++;
			}
		}
		// Each offset is the position right after a terminator. "AB\0C\0" gives [3, 5], so entry 0
		// has no offset stored and the last offset can equal the bank length.
		GameState.textOffsets[bank] = new short[count];
		int entry = 0;
		for (int pos = 0; pos < length; pos++) {
			byte value;
			if ((value = GameState.textBanks[bank][pos]) != 1 && value != 2) {
				if (value == 0) {
					GameState.textOffsets[bank][entry++] = (short) (pos + 1);
				}
			} else {
				pos++;
			}
		}
	}

	/** Stores a text bank and its offsets, reading them from the index data or building them. */
	public static void setTextBank(int bank, byte[] data, byte[] index) {
		// The bank is stored first, so buildTextOffsets can read it when no index is given.
		GameState.textBanks[bank] = data;
		if (index != null) {
			// The index starts with a 16-bit little-endian count, followed by that many 16-bit
			// little-endian offsets. Bytes 2 and 3 hold entry 0.
			int count = index[0] & 0xff | (index[1] & 0xff) << 8;
			GameState.textOffsets[bank] = new short[count];
			for (int entry = 0; entry < count; entry++) {
				// The cast to short makes any offset above 32767 negative.
				GameState.textOffsets[bank][entry] = (short) ((index[entry * 2 + 2] & 0xff) + ((index[entry * 2 + 3] & 0xff) << 8));
			}
		} else {
			buildTextOffsets(bank);
		}
	}

	/** Frees a text bank. */
	public static void releaseTextBank(int bank) {
		// Both references are dropped together, so offsets never outlive their bank. System.gc()
		// is then requested.
		GameState.textOffsets[bank] = null;
		GameState.textBanks[bank] = null;
		System.gc();
	}

	/** Lowers the alert points and drops the alert level while they are below its threshold. */
	private static void updateLevelProgress(int amount) {
		// The level drops while its points are below the threshold of the level beneath it. With
		// thresholds [100, 200, 300], level 3 and points 250, subtracting 60 leaves 190. That is
		// below 300 and 200 but not 100, so the level ends at 1.
		GameState.alertPoints -= amount;
		int previousLevel = GameState.alertLevel;
		while (GameState.alertLevel >= 1 && GameState.alertPoints < GameState.alertThresholds[GameState.alertLevel - 1]) {
			GameState.alertLevel--;
		}
		// At level 0 the points are reset to 0, so they never carry a negative balance.
		if (GameState.alertLevel <= 0) {
			GameState.alertPoints = 0;
			GameState.alertLevel = 0;
		}
		// A level change marks HUD bit 0x10. Resource 92 followed by " -" is shown only if some
		// alert level remains.
		if (previousLevel != GameState.alertLevel) {
			GameState.dirtyFlags |= 0x10;
			if (GameState.alertLevel != 0) {
				GameController.showMessage(new StringBuffer().append(AnimationData.decodeText(GameController.loadResource(92))).append(" -").toString(), 1, true);
			}
		}
		// rewardCurrent follows the alert level on every call, changed or not.
		GameState.rewardCurrent = GameState.rewardTable[GameState.alertLevel];
	}

	/** Returns the terrain type at a world position; 2 outside the map. */
	public static int terrainAt(int worldX, int worldY) {
		// Any negative coordinate counts as outside the map and returns 2.
		if (worldX >= 0 && worldY >= 0) {
			// Tiles are 12 pixels, and the map is 256 columns by 160 rows in 32x32-tile blocks, 8
			// blocks per row. worldX 100000 is pixel 390, column 32, so block column 1, cell 0.
			int column = (worldX >> 8) / 12;
			int row = (worldY >> 8) / 12;
			if (column < 256 && row < 160) {
				int blockX = column / 32;
				int blockY = row / 32;
				int cellX = column % 32;
				int cellY = row % 32;
				// tileSetIndex maps the block position to one of up to 32 stored tile blocks,
				// which lets several map blocks share one block of tile bytes.
				int block = GameState.tileSetIndex[blockX + blockY * 8] & 0x1f;
				int value;
				// The value 255 maps directly to terrain 1.
				if ((value = GameState.tileData[block * 1024 + (cellX + cellY * 32)] & 0xff) == 255) {
					return 1;
				}
				// Other values take their 2-bit entry from paletteBits, the same lookup the
				// minimap uses for its colours, so the result is 0 to 3.
				return GameState.paletteBits[value / 4] >> (3 - (value & 3)) * 2 & 3;
			}
			return 2;
		}
		return 2;
	}

	/** Draws the loading screen with its progress bar. */
	public static void paintLoadingProgress(int progress) {
		// The screen is drawn from the finished off-screen image. Only the progress graphic or the
		// progress bar is added on top.
		try {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.drawImage(GameState.offImage, 0, 0, 20);
		// While loading inside a running game, only a slice of loading animation 13 is shown. The
		// clip starts 57 pixels off screen with width progress, so progress 100 reveals screen
		// columns 0 to 42.
		if (GameState.gameState != 1 && GameState.currentScreen != GameState.screenMainMenu) {
			if (GameState.animations[13] != null) {
				try {
					GameState.screenGraphics.setClip(-57, 0, progress, 160);
				} catch (Exception e) {
					GameState.screenGraphics.setClip(0, 0, 128, 160);
				}
				GameState.animations[13].draw(0, 64, 80, 0);
			}
			return;
		}
		// On the title screen, text resource 0 is drawn with whichever of fontMedium or fontSmall
		// is loaded. With neither, no text is drawn.
		if (GameState.fontMedium != null) {
			GameState.fontMedium.setStyle(0);
			GameState.fontMedium.drawText(GameController.loadResource(0), 64, 137, 17);
		} else if (GameState.fontSmall != null) {
			GameState.fontSmall.setStyle(0);
			GameState.fontSmall.drawText(GameController.loadResource(0), 64, 137, 17);
		}
		// An 8-pixel bar at y 149: the full width is cleared to black, then progress pixels are
		// filled red, so a full bar needs progress 128.
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 149, 128, 8);
		GameState.screenGraphics.setColor(16711680);
		GameState.screenGraphics.fillRect(0, 149, progress, 8);
	}

	/** Renders the scene, overlays, and sprites for the current frame. */
	public static void paintFrame(Graphics graphics) {
		// cursorBlink halts all drawing. Command 22 sets it after saving and dropping the audio
		// objects.
		if (GameState.cursorBlink) {
			return;
		}

		// This screen replaces the scene while a dialog is open outside the world, no transition
		// is running and the last input came less than 10 seconds ago. The clip is the changed
		// area in AnimationData, limited to the screen.
		if (GameState.dialogOpen && GameState.worldFlag == 0 && GameState.transitionStep == -1 && GameState.timeStamp - GameState.lastInput < 10000L) {
			int left = 0 > AnimationData.x ? 0 : AnimationData.x;
			int top = 0 > AnimationData.y ? 0 : AnimationData.y;
			int right = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
			int bottom = 160 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 160;

			try {
				graphics.setClip(left, top, right - left, bottom - top);
			} catch (Exception e) {
				graphics.setClip(0, 0, 128, 160);
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			GameState.animations[7].draw(5, 42, 20, 0);
			GameState.animations[7].draw(5, 64, 20, 0);
			GameState.animations[7].draw(5, 86, 20, 0);
			byte[] text;
			// dialogStep picks between two text pairs. Within each pair, the first text is used
			// for the first 5 seconds after input and the second after that. Without a dialog
			// step, the off-screen buffer is also cleared.
			if (GameState.dialogStep != -1) {
				text = GameController.loadResource(GameState.timeStamp - GameState.lastInput < 5000L ? 310 : 311);
			} else {
				text = GameController.loadResource(GameState.timeStamp - GameState.lastInput < 5000L ? 312 : 313);
				try {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				} catch (Exception e) {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				}

				GameState.offGraphics.setColor(0);
				GameState.offGraphics.fillRect(0, 0, 128, 160);
			}

			GameState.fontLarge.setStyle(0);
			short[] lines = GameState.fontLarge.wrapText(text, 118);
			GameState.fontLarge.drawWrappedLines(text, lines, 64, 80, 0, -1, 3);
			// offsetX of animation 4 is 0 during a dialog step and 1 otherwise.
			GameState.animations[4].offsetX = GameState.dialogStep != -1 ? 0 : 1;
			GameState.animations[4].drawAnimation(0, 0, 44, 150, 0);
			// spriteIds holds 4 shorts per entry, and the last entry's first short names the
			// animation. With 40 shorts there are 10 entries and the last starts at 36.
			int lastEntry = (GameState.spriteIds.length / 4 - 1) * 4;
			short animationId = GameState.spriteIds[lastEntry];
			GameState.animations[animationId].drawAnimation(0, 0, 84, 140, 0);
			return;
		}
		// A pending level, while outside a level, switches to screen 17 and starts music instead
		// of drawing this frame.
		if (GameState.pendingLevel != -1 && GameState.currentLevel < 0 && GameState.worldFlag == 0) {
			GameState.pendingX = 0;
			GameState.pendingY = 0;
			GameState.updateTimers();
			GameState.changeScreen(17);
			GameController.playMusic();
			return;
		}
		// The dialog box is painted and the camera is updated before any scene drawing.
		GameController.paintDialogBox();
		GameState.tileGraphics = null;
		GameScreen.updateCamera();
		// The world view draws the background into the screen graphics. It then keeps that screen
		// graphics in tileGraphics and sends every later draw to the off-screen buffer, which is
		// copied back near the end of this method.
		if (GameState.inWorldView) {
			GameState.dirtyFlags |= 0xffffffff;
			if (!GameState.fadeActive) {
				GameController.setOverlayVisible(true, 0);
			}

			graphics.setColor(0);
			int left = 0 > AnimationData.x ? 0 : AnimationData.x;
			int top = 0 > AnimationData.y ? 0 : AnimationData.y;
			int right = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
			int bottom = 160 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 160;

			try {
				graphics.setClip(left, top, right - left, bottom - top);
			} catch (Exception e) {
				graphics.setClip(0, 0, 128, 160);
			}

			graphics.fillRect(0, 0, 128, 160);
			// The small downward arrow in the bottom-right corner is left out when pendingTarget
			// is 1.
			if (GameState.pendingTarget != 1) {
				drawArrow(graphics, 122, 157, false, 5, 16777215, 16777215);
			}

			// The tile offset subtracts both the camera and the world offset, and drawSpriteLayer
			// uses it to place sprites.
			GameState.tileOffsetX = -(GameState.camTileX + GameState.worldOffsetX);
			GameState.tileOffsetY = -(GameState.camTileY + GameState.worldOffsetY);
			GameScreen.drawBackground();
			GameState.tileGraphics = graphics;
			GameState.screenGraphics = graphics = GameState.offGraphics;
			AnimationData.paintOverlay(graphics);
		} else {
			// The translation shifts the whole scene and is undone near the end of the method
			// under the same condition.
			if (!GameState.noTranslate) {
				graphics.translate(GameState.translateX, GameState.translateY);
			}

			// Outside the world view the play area is clipped to rows 13 to 141, keeping the bands
			// above and below free for the HUD. The tile offset adds 13 to match.
			int left = 0 > AnimationData.x ? 0 : AnimationData.x;
			int top = 13 > AnimationData.y ? 13 : AnimationData.y;
			int right = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
			int bottom = 142 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 142;

			try {
				graphics.setClip(left, top, right - left, bottom - top);
			} catch (Exception e) {
				graphics.setClip(0, 0, 128, 160);
			}

			GameState.tileOffsetX = -GameState.camTileX + 0;
			GameState.tileOffsetY = -GameState.camTileY + 13;
			GameScreen.drawTileBackground();
			int markerLeft = 0 > AnimationData.x ? 0 : AnimationData.x;
			int markerTop = 13 > AnimationData.y ? 13 : AnimationData.y;
			int markerRight = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
			int markerBottom = 142 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 142;

			try {
				graphics.setClip(markerLeft, markerTop, markerRight - markerLeft, markerBottom - markerTop);
			} catch (Exception e) {
				graphics.setClip(0, 0, 128, 160);
			}

			// The clip is rebuilt before the markers, because drawing the tile background may
			// leave a different clip behind.
			GameScreen.drawMarkers();
		}

		// Sprites are skipped entirely when gameMode is 37 with pendingTarget 1, the case that
		// later shows the framed off-screen view.
		if (GameState.gameMode != 37 || GameState.pendingTarget != 1) {
			drawSpriteLayer(0);
			drawSpriteLayer(1);
			// A player with flag 0x100 is drawn again here, after layers 0 and 1, so it appears on
			// top of them. Its normal draw is skipped inside drawSpriteLayer.
			if ((GameState.player.flags & 256) != 0) {
				GameState.drawCount = 0;
				GameState.drawWrappedLayer(GameState.player.mover.computeBuffer(), GameState.player.posY >> 8, 0, false, GameState.player.attrs[6]);
				GameState.player.draw();
			}

			// The aim marker slides toward (106, 148) by at most aimSpeed per axis each frame.
			// Vertically it only moves down. From x 120 at speed 5 it moves to 115.
			if (GameState.aimTargetX != -1) {
				int distanceX = GameState.aimX - 106 > 0 ? GameState.aimX - 106 : -(GameState.aimX - 106);
				int distanceY = GameState.aimY - 148 > 0 ? GameState.aimY - 148 : -(GameState.aimY - 148);
				int stepX = distanceX < GameState.aimSpeedX ? distanceX : GameState.aimSpeedX;
				int stepY = distanceY < GameState.aimSpeedY ? distanceY : GameState.aimSpeedY;
				if (GameState.aimX > 106) {
					GameState.aimX -= stepX;
				}

				if (GameState.aimX < 106) {
					GameState.aimX += stepX;
				}

				if (GameState.aimY < 148) {
					GameState.aimY += stepY;
				}

				GameState.animations[7].drawAnimation(GameState.aimTargetX, 0, GameState.aimX, GameState.aimY, 0);
				// The distance tested was measured before the move, so the marker registers and
				// clears one frame after it comes within one speed step.
				if (distanceX < GameState.aimSpeedX && distanceY < GameState.aimSpeedY) {
					GameScreen.registerAim(GameState.aimTargetX, GameState.aimTargetY);
					GameState.aimTargetX = -1;
				}
			}

			// cheatFlag is set by stepScript when a storyline script ends. These hint drawings
			// need it, no round running, and gameMode 4 or 33. sparkCount and pulseCount limit
			// each group to 200 frames.
			if (GameState.cheatFlag && !GameState.inRound && (GameState.gameMode == 4 || GameState.gameMode == 33)) {
				if ((GameState.flagBits[2] & 3) != 2 && GameState.player.attrs[0] == 3 && GameState.sparkTimer < 10000L && GameState.sparkCount < 200) {
					// The offset is a vector rotated by the player's heading attrs[1] and scaled
					// by stats[5]/100. Keys 1, 3, 5 and 7 place it in the four quarter-turn
					// rotations around the player.
					int offsetX = GameState.player.stats[5] * GameController.sine(256 - 16 * GameState.player.attrs[1]) / 100;
					int offsetY = GameState.player.stats[5] * GameController.cosine(256 - 16 * GameState.player.attrs[1]) / 100;

					for (int key = 1; key < 8; key += 2) {
						int color = (GameState.flags & 1 << 1 + key) != 0 ? 16711680 : 65280;
						int sideX = -(key % 3) + 1;
						int sideY = -(key / 3) + 1;
						// Keys 1 and 7 get size 36 and keys 3 and 5 get size 18. The colour is
						// 0xFF0000 when flag bit 1+key is set and 0x00FF00 otherwise.
						int size = 18 + (key + 6) % 8 / 4 * 18;
						GameScene.drawHint(sideY * offsetX + sideX * offsetY, sideY * offsetY - sideX * offsetX, (GameState.player.posX >> 8) + GameState.tileOffsetX,
								(GameState.player.posY >> 8) + GameState.tileOffsetY, color, size, size, 11, key + 1, false);
					}

					++GameState.sparkCount;
				}

				// The second group uses a 3x3 grid with 13-pixel spacing, 10 pixels above the
				// player. The centre key 4 is always skipped.
				if ((GameState.flagBits[0] & 3) != 2 && GameState.player.attrs[0] != 3 && GameState.sparkTimer < 10000L && GameState.pulseCount < 200) {
					for (int key = 0; key < 9; ++key) {
						// For the first 100 frames the edge keys 1, 3, 5 and 7 are drawn, and
						// after that the corner keys 0, 2, 6 and 8.
						if (key != 4 && (GameState.pulseCount > 100 ? (key + 5) % 2 != 0 : (key + 5) % 2 == 0)) {
							int color = (GameState.flags & 1 << 1 + key) != 0 ? 16711680 : 65280;
							GameScene.drawHint((key % 3 - 1) * 13, (key / 3 - 1) * 13, (GameState.player.posX >> 8) + GameState.tileOffsetX,
									(GameState.player.posY >> 8) + GameState.tileOffsetY - 10, color, 30, 17, 11, key + 1, false);
						}
					}

					++GameState.pulseCount;
				}
			}

			// Effects and sprite list drawings come before layer 2, so layer 2 sprites cover them.
			GameScreen.drawEffects();
			EntityLogic.drawSprites();
			drawSpriteLayer(2);
		}

		if (!GameState.inWorldView) {
			// statTimer counts frames while the player has flag 8. A blink frame caps it at 8 and
			// draws the marker white, then clears the blink. Weapon slot 4 shows no marker.
			if (GameState.statSprite != null && (GameState.player.flags & 8) != 0) {
				++GameState.statTimer;
				if (GameState.player.attrs[3] != 4) {
					if (GameState.statBlink) {
						GameState.statTimer = 8 > GameState.statTimer ? GameState.statTimer : 8;
						EntityLogic.drawMarker(GameState.statSprite, 16777215, 6, GameState.statTimer);
						GameState.statBlink = false;
					} else {
						EntityLogic.drawMarker(GameState.statSprite, -1, 6, GameState.statTimer);
					}
				}
			} else {
				GameState.statTimer = 0;
			}

			// The dialog sprite is highlighted only when the player state attrs[0] is 4. It must
			// also differ from the pending sprite, and with no pending sprite it must not carry a
			// script id.
			if (GameState.dialogSprite != null && (GameState.pendingSprite == null || GameState.dialogSprite != GameState.pendingSprite) && (GameState.pendingSprite != null || (GameState.dialogSprite.flags & 2048) == 0)
					&& GameState.player.attrs[0] == 4) {
				GameState.dialogSprite.drawHighlight();
			}
		} else if (GameState.tileGraphics != null) {
			// Framed view: the off-screen image is copied centred into a 128x129 area below row
			// 13, inside a 2-pixel white frame with a black border. screenW 100 gives left = 14.
			if (GameState.gameMode == 37 && GameState.pendingTarget == 1) {
				int left = 0 + (128 - GameState.screenW) / 2;
				int top = 13 + (129 - GameState.screenH) / 2;
				GameState.screenGraphics = graphics = GameState.tileGraphics;
				graphics.setColor(16777215);
				graphics.fillRect(left - 2, top - 2, GameState.screenW + 4, GameState.screenH + 4);
				graphics.setColor(0);
				graphics.fillRect(left - 2 + 1, top - 2 + 1, GameState.screenW + 2, GameState.screenH + 2);
				// The copy uses anchor TOP|LEFT (20) at the computed corner.
				graphics.drawRegion(GameState.offImage, 0, 0, GameState.screenW, GameState.screenH, 0, left, top, 20);
				GameState.fontSmall.setStyle(0);
				GameState.fontSmall.drawText(GameController.loadResource(381), 64, 110, 17);
			} else {
				// The overlay is hidden while the copy is made and shown again afterwards with
				// colour 0xAABBFF, unless a fade is active.
				if (!GameState.fadeActive) {
					GameController.setOverlayVisible(false, 0);
				}

				GameState.screenGraphics = graphics = GameState.tileGraphics;
				GameController.computeHeadingToTarget();
				int left = 0 > AnimationData.x ? 0 : AnimationData.x;
				int top = 13 > AnimationData.y ? 13 : AnimationData.y;
				int right = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
				int bottom = 142 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 142;

				try {
					graphics.setClip(left, top, right - left, bottom - top);
				} catch (Exception e) {
					graphics.setClip(0, 0, 128, 160);
				}

				// The image and frame 0 of animation 2 are both placed at half the world offset,
				// 12 pixels down.
				graphics.drawRegion(GameState.offImage, 0, 0, GameState.screenW, GameState.screenH, 0, GameState.worldOffsetX / 2 + 0, GameState.worldOffsetY / 2 + 12, 20);
				GameState.animations[2].draw(0, GameState.worldOffsetX / 2 + 0, GameState.worldOffsetY / 2 + 12, 0);
				if (!GameState.fadeActive) {
					GameController.setOverlayVisible(true, 11189247);
				}

				GameState.fontSmall.setStyle(0);
				// The round score is anchored BOTTOM|RIGHT (40) at (123, 155).
				GameState.fontSmall.drawString(new StringBuffer().append(GameState.roundScore).append("").toString(), 123, 155, 40);
			}
		}

		if (!GameState.inWorldView) {
			GameScreen.paintHud();
			// A transition draws black horizontal lines over the whole screen and marks everything
			// dirty.
			if (!GameState.inRound && GameState.gameState == 5 && GameState.transitionStep > 0) {
				int left = 0 > AnimationData.x ? 0 : AnimationData.x;
				int top = 0 > AnimationData.y ? 0 : AnimationData.y;
				int right = 128 > AnimationData.x + AnimationData.w ? AnimationData.x + AnimationData.w : 128;
				int bottom = 160 > AnimationData.y + AnimationData.h ? AnimationData.y + AnimationData.h : 160;

				try {
					graphics.setClip(left, top, right - left, bottom - top);
				} catch (Exception e) {
					graphics.setClip(0, 0, 128, 160);
				}

				graphics.setColor(0);
				int spacing;
				// In the dialog state the lines start far apart and get closer (spacing step + 1),
				// and black bands cover rows 0 to 24 and 142 to 159. Otherwise the spacing shrinks
				// as 10 - step, so step 3 gives lines every 7 pixels.
				if (GameState.dialogOpen && GameState.worldFlag == 0) {
					spacing = GameState.transitionStep + 1;
					graphics.fillRect(0, 0, 128, 25);
					graphics.fillRect(0, 142, 128, 18);
				} else {
					spacing = 10 - GameState.transitionStep;
				}

				for (int lineY = 0; lineY < 160; lineY += spacing) {
					graphics.drawLine(0, lineY, 128, lineY);
				}

				GameState.dirtyFlags = -1;
			}
		}

		// The hint state is stored for the next update before the translation is undone.
		GameState.hintsActive = GameScene.hasActiveHints();
		// This undoes the translation applied before the scene under the same condition, so the
		// HUD of the next frame starts untranslated.
		if (!GameState.inWorldView && !GameState.noTranslate) {
			graphics.translate(-GameState.translateX, -GameState.translateY);
		}

		// In the world view AnimationData.flush() ends the frame's overlay drawing; endFrame then
		// closes the frame.
		if (GameState.inWorldView) {
			AnimationData.flush();
		}

		GameScene.endFrame();
	}

	/** Runs one step of loading or unloading the game resources. */
	public static void processLoadStep() {
		// Step 0 starts loading, by jumping to 17, unless the main menu is current or a retry
		// choice is pending. In that case it confirms the exit, stays at 0 and falls into the
		// teardown of case 0.
		if (GameState.loadStep == 0) {
			if (GameState.currentScreen != GameState.screenMainMenu && !GameState.pendingChoice) {
				GameState.loadStep = 17;
			} else {
				GameController.confirmExit();
				GameController.playMusic();
				GameState.loadStep = 0;
			}
		}
		// The ranges 2..15, 23..36 and 37..50 each share one case, which subtracts the range
		// start. loadStep 30 runs case 23 for animation 7. Steps 37 to 50 do nothing.
		int step = GameState.loadStep;
		if (GameState.loadStep >= 2 && GameState.loadStep < 16) {
			step = 2;
		} else if (GameState.loadStep >= 23 && GameState.loadStep < 37) {
			step = 23;
		} else if (GameState.loadStep >= 37 && GameState.loadStep < 51) {
			step = 37;
		}
		switch (step) {
			case 0:
				// Teardown: level references are cleared, text bank 1 is freed and the round
				// cancelled. resetLevel runs before the player and other sprite references are
				// dropped, because it walks the sprite lists.
				GameState.sceneCache = null;
				GameState.sceneBuffer = null;
				GameState.highlightRow = -1;
				GameState.highlightColumn = -1;
				Sprite.sharedBuffer = null;
				GameState.sceneData = null;
				GameState.imageTable = null;
				GameState.fontTitle = null;
				GameState.fontSymbols = null;
				GameState.regionOriginX = null;
				GameState.regionOriginY = null;
				GameState.levelStarts = null;
				releaseTextBank(1);
				GameState.templateSprite = null;
				GameState.spawnTables = null;
				GameState.pathTables = null;
				GameController.cancelRound(true);
				resetLevel();
				GameState.player = null;
				GameState.partnerSprite = null;
				GameState.statSprite = null;
				GameState.dialogSprite = null;
				GameState.shopSprite = null;
				GameState.camFocus = null;
				return;
			case 1:
				// The sound, resource slots, sprite lists and tables are released, then the
				// sprite, tile and logic modules are reset.
				GameState.releaseSounds();
				for (int index = 0; index < 48; index++) {
					GameState.resourceSlots[index] = null;
				}
				for (int index = 0; index < 5; index++) {
					GameState.spriteLists[index] = null;
				}
				GameState.layerHeads = null;
				GameState.spriteIds = null;
				GameState.stockTable = null;
				GameState.costTable = null;
				GameState.tileSetIndex = null;
				GameController.releaseSprites();
				GameController.releaseTiles();
				EntityLogic.reset();
				GameController.updateInventory();
				return;
			case 2: {
				// Each of these steps frees one animation, 0 to 13.
				byte animationIndex = (byte) (GameState.loadStep - 2);
				GameState.animations[animationIndex] = null;
				return;
			}
			// The last teardown step drops the level tables, unloads sounds 1 to 15 and starts
			// music. From the main menu it sets returnToMenu and switches to screen 1.
			case 16:
				GameState.cursorInstance = null;
				GameState.markerInstance = null;
				GameState.fontTiny = null;
				GameState.spawnGroups = null;
				GameState.spawnRules = null;
				GameState.tileDataList = null;
				GameState.frameTables = null;
				GameState.frameOffsets = null;
				GameState.collisionTables = null;
				GameState.collisionOffsets = null;
				GameState.animationTables = null;
				GameState.animationOffsets = null;
				GameState.tileCells = null;
				GameState.tileFlagsTable = null;
				GameState.levelData = null;
				GameState.scriptData = null;
				GameState.levelPaths = null;
				GameState.scriptBlocks = null;
				Sprite.behaviorTables = null;
				Sprite.behaviorOffsets = null;
				System.gc();
				GameState.levelTable = null;
				GameController.playMusic();
				for (int sound = 1; sound < 16; sound++) {
					GameController.unloadSound(sound);
				}
				if (GameState.currentScreen == GameState.screenMainMenu) {
					GameState.returnToMenu = true;
					GameState.changeScreen(1);
					System.gc();
					return;
				}
				break;
			case 17: {
				// This step loads animation 13, which paintLoadingProgress shows, and imageTable
				// from "/p". It loads the fonts and draws the loading texts into the off-screen
				// buffer, then resets the input, objectives and level state.
				GameController.openArchive("/p");
				byte[] data = GameController.loadBytes(0);
				GameState.animations[13] = new AnimationData();
				GameState.animations[13].load(data, 0);
				GameState.imageTable = GameController.loadIntTable(1);
				GameController.releaseResources();
				GameController.loadFonts();
				GameState.screenOverlay = null;
				if (GameState.fontLarge != null) {
					AnimationData.paintOverlay(GameState.offGraphics);
					GameState.fontLarge.setStyle(0);
					GameState.fontLarge.drawText(GameController.loadResource(0), 8, 20, 20);
					GameState.fontLarge.drawTextBox(GameController.loadResource(62), 8, 60, 20, 115, false);
					GameState.fontLarge.drawTextBox(GameController.loadResource(63), 8, 85, 20, 115, false);
					AnimationData.flush();
				}
				System.gc();
				GameState.cacheX = -1;
				GameState.cacheY = -1;
				GameState.currentLevel = -1;
				GameState.loadStartTime = System.currentTimeMillis();
				GameState.resetInput();
				GameController.resetObjectives();
				GameState.aimTargetX = -1;
				Sprite.activeCount = 0;
				Sprite.frozen = false;
				return;
			}
			case 18:
				GameController.openArchive("/e");
				// levelTable drives later steps. Entry 2 names the tile graphics, entry 0 the tile
				// set, entry 1 the tile map, entry 3 the area and entry 4 the world.
				GameState.levelTable = GameController.loadTable(7);
				GameController.releaseResources();
				return;
			case 19:
				GameController.openArchive("/g");
				GameController.loadTileGraphics(GameState.levelTable[2]);
				GameController.releaseResources();
				return;
			// Archive "/h" stays open into step 21, which reads the tile map from it and releases
			// it.
			case 20:
				GameController.openArchive("/h");
				GameController.loadTileSet(GameState.levelTable[0]);
				return;
			case 21:
				GameController.loadTileMap(GameState.levelTable[1]);
				GameController.releaseResources();
				// The 40 regions sit 8 per row, 384 pixels (32 tiles of 12 pixels) apart. Region 9
				// starts at (384, 384).
				GameState.regionOriginX = new int[40];
				GameState.regionOriginY = new int[40];
				for (int region = 0; region < GameState.regionOriginX.length; region++) {
					GameState.regionOriginX[region] = region % 8 * 384;
					GameState.regionOriginY[region] = region / 8 * 384;
				}
				break;
			case 22:
				GameController.openArchive("/e");
				GameState.stockTable = GameController.loadTable(12);
				GameState.costTable = GameController.loadShortTable(13);
				GameController.releaseResources();
				// openArchiveIndex -1 makes the first animation step open its archive.
				GameState.openArchiveIndex = -1;
				GameScreen.resetTiles();
				return;
			case 23: {
				// animationNeeded decides which of the 14 animations this step loads.
				byte animationIndex = (byte) (GameState.loadStep - 23);
				if (GameState.animationNeeded[animationIndex]) {
					// find the archive holding this animation and its first index there
					int archive = 0;
					int base;
					// The archive is found by summing animationCounts. With counts [5, 6],
					// animation 7 lies in archive 1, base 5, at local index 2.
					for (base = 0; archive < GameState.animationArchives.length && animationIndex >= base + GameState.animationCounts[archive]; base += GameState.animationCounts[archive++]) {
					}
					// The archive is switched only when it differs from the open one, so
					// consecutive animations from one archive share a single open. An index past
					// all archives returns without loading.
					if (GameState.openArchiveIndex != archive) {
						GameState.openArchiveIndex = archive;
						GameController.releaseResources();
						if (GameState.openArchiveIndex >= GameState.animationArchives.length) {
							return;
						}
						GameController.openArchive(GameState.animationArchives[GameState.openArchiveIndex]);
					}
					byte[] data = GameController.loadBytes(animationIndex - base);
					GameState.animations[animationIndex] = new AnimationData();
					GameState.animations[animationIndex].load(data, 0);
					// Animations listed in sharedAnimations skip initRegion and finishLoad here.
					boolean unshared = true;
					for (int index = 0; index < GameState.sharedAnimations.length; index++) {
						if (animationIndex == GameState.sharedAnimations[index]) {
							unshared = false;
						}
					}
					if (unshared) {
						GameState.animations[animationIndex].initRegion(0, 0, -1, -1);
						GameState.animations[animationIndex].finishLoad();
						return;
					}
				}
				break;
			}
			case 37:
				return;
			case 51:
				GameController.releaseResources();
				GameController.openArchive("/mm");
				// frameRanges holds triples (animation, first, last). Resources first to last-1 of
				// "/mm" are loaded into that animation as frames 0 onward.
				for (int range = 0; range < GameState.frameRanges.length / 3; range++) {
					short first = GameState.frameRanges[range * 3 + 1];
					short last = GameState.frameRanges[range * 3 + 2];
					for (int frame = first; frame < last; frame++) {
						GameState.animations[GameState.frameRanges[range * 3]].loadFrame(frame - first, GameController.loadBytes(frame));
					}
				}
				GameController.releaseResources();
				return;
			case 52:
				// Sounds 7 to 12 are cleared instead of loaded; the others up to 15 are loaded.
				for (int sound = 1; sound < 16; sound++) {
					if (7 <= sound && sound <= 12) {
						GameState.soundData[sound] = null;
					} else {
						GameController.loadSound(sound);
					}
				}
				GameController.releaseResources();
				return;
			case 53: {
				GameState.cacheX = -1;
				GameState.cacheY = -1;
				GameController.openArchive("/c");
				byte[] tinyData = GameController.loadBytes(1);
				GameState.fontTiny = new AnimationData();
				GameState.fontTiny.load(tinyData, 0);
				byte[] titleData = GameController.loadBytes(2);
				GameState.fontTitle = new AnimationData();
				GameState.fontTitle.load(titleData, 0);
				GameState.fontCurrent = GameState.fontMedium;
				byte[] symbolData = GameController.loadBytes(3);
				GameState.fontSymbols = new AnimationData();
				GameState.fontSymbols.load(symbolData, 0);
				GameState.fontLarge.setStyle(0);
				GameState.cursorInstance = new AnimationInstance(GameState.animations[0], 0, 0);
				// This instance for animation 7 is created but not stored.
				new AnimationInstance(GameState.animations[7], 0, 0);
				GameState.markerInstance = new AnimationInstance(GameState.animations[1], 0, 0);
				GameState.markerInstance.setMode(1);
				return;
			}
			case 54:
				GameController.openArchive("/e");
				// A negative world index skips the three world tables. Otherwise the world number
				// offsets the resource ids, so world w reads 3+w, 4+w and 5+w.
				GameState.worldIndex = GameState.levelTable[4];
				if (GameState.worldIndex >= 0) {
					GameState.levelData = GameController.loadShortMatrix(3 + GameState.worldIndex);
					GameState.scriptData = GameController.loadByteMatrix(4 + GameState.worldIndex);
					GameState.levelPaths = GameController.loadShortMatrix(5 + GameState.worldIndex);
				}
				GameState.scriptBlocks = GameController.loadByteMatrix(6);
				GameState.spawnGroups = GameController.loadByteMatrix(8);
				GameState.spawnRules = GameController.loadByteMatrix(9);
				Sprite.behaviorTables = GameController.loadShortMatrix(10);
				Sprite.behaviorOffsets = GameController.loadShortMatrix(11);
				GameController.releaseResources();
				GameController.initLevel();
				GameScreen.loadArea(GameState.levelTable[3]);
				GameScreen.initSprites();
				// The template sprite is placed with no animation and position -1.
				GameState.templateSprite = new Sprite();
				GameState.templateSprite.placeStatic((byte) 1, -1, -1, null, (byte) -1, 0);
				return;
			case 55:
				if (GameState.tileDataList != null) {
					GameScreen.buildRoutes();
					return;
				}
				break;
			case 56:
				EntityLogic.initialize();
				return;
			case 57:
				// Final step: the loading graphic is released, the level state and status reset,
				// and screen 5 started. flagBits[0] == 1 queues level 126 as the tutorial for
				// player 0.
				GameState.sparkTimer = 0L;
				GameState.levelTime = 0L;
				GameScene.resetHints(!GameState.pendingChoice);
				GameState.animations[13] = null;
				GameState.resetLevelState();
				GameState.frameCount = 0;
				GameState.updateStatus();
				GameState.animations[13] = null;
				GameState.scrollMode = 0;
				GameState.resumeCount = -1;
				GameState.changeScreen(5);
				GameState.updateTimers();
				// lastInput restarts only outside the main menu, which feeds the 5- and 10-second
				// checks in paintFrame.
				if (GameState.flagBits[0] == 1) {
					GameState.tutorialStep = 27;
					GameState.currentPlayer = 0;
					GameState.pendingLevel = 126;
					GameState.pendingLevelEntry = -1;
				}
				GameState.dirtyFlags = -1;
				if (GameState.currentScreen != GameState.screenMainMenu) {
					GameState.lastInput = System.currentTimeMillis();
				}
				GameController.playMusic();
				break;
			default:
				break;
		}
	}

	/** Advances simulation, timers, camera, scripts, and player state. */
	public static void updateFrame() {
		// The player is kept within 1..786176 by 1..491264, which is pixels 0 to 3071 by 0 to
		// 1919, the 256x160 map of 12-pixel tiles that terrainAt reads.
		GameState.player.posX = 1 > GameState.player.posX ? 1 : GameState.player.posX;
		GameState.player.posX = GameState.player.posX > 786176 ? 786176 : GameState.player.posX;
		GameState.player.posY = 1 > GameState.player.posY ? 1 : GameState.player.posY;
		GameState.player.posY = GameState.player.posY > 491264 ? 491264 : GameState.player.posY;
		GameScreen.updateTileIndexes();
		// Screen shake decays by 125 per frame down to 0. The same amount of 125 is added to
		// alertTimer below.
		Sprite.shakeLevel -= 125;
		Sprite.shakeLevel = Sprite.shakeLevel > 0 ? Sprite.shakeLevel : 0;
		if (GameScreen.isLoading()) {
			return;
		}

		// Dirty bit 0x10 is set when a negative timer is within one step of 0.
		if (GameState.alertLevel > 0) {
			if (GameState.alertTimer < 0 && 125 >= -GameState.alertTimer) {
				GameState.dirtyFlags |= 0x10;
			}

			// Each full 200 of the timer lowers the alert points by 1. From 0 the timer runs 125,
			// 250 (one drop, leaving 50), 175, 300 (one drop, leaving 100).
			if (!GameState.paused) {
				GameState.alertTimer += 125;
				while (GameState.alertTimer >= 200) {
					updateLevelProgress(1);
					GameState.alertTimer -= 200;
				}
			}
		}

		// Standing on the last entry (37) outside a level opens dialog step 37 if the intro was
		// seen, and otherwise paints the intro.
		if (!GameState.dialogOpen && GameState.currentLevel == -1 && GameState.entryCursor == 37) {
			if (GameState.sawIntro) {
				GameState.dialogOpen = true;
				GameState.dialogStep = 37;
			} else {
				GameController.paintIntro();
			}
		}

		// In normal play the player update runs, or the demo update when the player has no
		// control. A locked or paused dialog, or a negative worldFlag on entry 0, instead freezes
		// the player and leaves only the camera moving.
		if (!GameState.dialogLocked && !GameState.dialogPaused && (GameState.worldFlag >= 0 || GameState.entryCursor != 0)) {
			if (GameState.playerControl) {
				GameState.updatePlayer();
				GameScreen.updateScroll();
				if (GameState.gameState != 5) {
					return;
				}
			} else {
				GameScreen.updateDemo();
				GameState.shopMode = -1;
			}
		} else {
			GameState.statSprite = null;
			GameState.dialogSprite = null;
			GameState.player.setEnergy(0);
			GameScreen.scrollCamera();
			// The frozen state ends after 80 ticks, or after 1 tick with fire input, or after 30
			// ticks in the negative-world case on entry 0. The bonus then comes from levelTable
			// entries 10/9 when locked or 8/7 when paused, and the 14 counters reset.
			if (GameState.levelTimer > 80 || GameState.levelTimer > 1 && (GameState.inputFlags & 0x4020) != 0 || GameState.worldFlag < 0 && GameState.entryCursor == 0 && GameState.levelTimer > 30) {
				GameController.cancelRound(false);
				if (GameState.dialogLocked) {
					GameState.bonusA = GameState.levelTable[10];
					GameState.bonusB = GameState.levelTable[9];
				} else if (GameState.dialogPaused) {
					GameState.bonusA = GameState.levelTable[8];
					GameState.bonusB = GameState.levelTable[7];
				}

				for (int index = 0; index < 14; ++index) {
					GameState.counters[index] = 0;
				}

				GameState.fadeTimer = 100;
				GameController.clearMessages();
				GameController.flushAnimations();
				GameScene.resetHints(true);
				if (GameState.entryCursor == 0) {
					GameState.currentLevel = 0;
					GameController.resetText();
				}
				return;
			}
		}

		// The camera follows the player unless a stat sprite is shown while the player is still
		// and lacks flag 0x200000.
		if (GameState.statSprite == null || GameState.player.velX != 0 || GameState.player.velY != 0 || (GameState.player.flags & 0x200000) != 0) {
			GameScreen.scrollCamera();
		}

		// The area name is shown when the player enters a new area, but only while the low five
		// bits of keyState are clear. The name is resource 160 + area.
		if ((GameState.keyState & 0x1fL) == 0L) {
			int area = GameController.tileAnim(GameState.player.posX, GameState.player.posY);
			if (GameState.lastArea != area) {
				GameController.showMessage(AnimationData.decodeText(GameController.loadResource(160 + area)), 1, false);
				GameState.lastArea = area;
				GameState.lastAreaSprite = GameState.player;
			}
		}

		// Energy at 0 or below triggers interaction 7 for the player, unless the dialog is locked
		// or the player has no control.
		if (!GameState.dialogLocked && GameState.player.stats[0] <= 0 && GameState.playerControl) {
			GameState.player.interact(7, null);
		}
	}

	/** Handles a menu command; commands with bit 16 set are ignored. */
	public static void handleCommand(int id) {
		// Bit 0x10000 marks an ignored command. Only the low 16 bits select the case.
		if ((id & 0x10000) != 0) {
			return;
		}
		int command;
		switch (command = id & 0xffff) {
			case 3:
			case 4: {
				// Commands 3 and 4 set menuOffset to 0 and 3.
				GameState.menuOffset = 3 * (command - 3);
				GameScene.clear(true);
				GameController.startSfx(0);
				GameState.changeScreen(2);
				break;
			}
			case 8:
				// With help shown, command 8 opens the help screen. Otherwise it stops the level
				// and confirms the exit.
				if (GameState.helpShown) {
					GameState.showScreen(GameState.screenHelp, GameState.plainTransition);
					break;
				}
				GameScreen.stopLevel();
				GameController.confirmExit();
				break;
			case 9:
				GameController.confirmExit();
				break;
			case 10:
				GameState.showScreen(GameState.screenAbout, GameState.plainTransition);
				break;
			case 12:
				if (GameState.fadeActive) {
					GameState.showScreen(GameState.screenSettings, GameState.fadeTransition);
					break;
				}
				GameState.showScreen(GameState.screenSettings, GameState.plainTransition);
				break;
			case 13:
				GameScene.openPanel(0, 0, 13);
				break;
			case 14:
				GameState.updateTimers();
				loadLevel();
				break;
			case 15:
				if (GameState.fadeActive) {
					GameState.showScreen(GameState.screenControls, GameState.fadeTransition);
					break;
				}
				GameState.showScreen(GameState.screenControls, GameState.plainTransition);
				break;
			case 17:
				GameState.showScreen(GameState.screenPause, GameState.fadeTransition);
				break;
			case 18:
				if (GameState.currentLevel != -1) {
					GameState.levelFlags[GameState.currentPlayer] = GameState.defaultLevelFlag;
				}
				GameState.inWorldView = false;
				try {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				} catch (Exception e) {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				}
				GameState.offGraphics.setColor(0);
				GameState.offGraphics.fillRect(0, 0, 128, 160);
				GameState.changeScreen(4);
				break;
			case 19:
			case 21:
			case 24:
			case 30:
			case 45:
			case 46:
			case 70:
			case 95:
			case 124:
			case 125:
			case 241:
			case 245:
			case 253:
			case 371:
				// In trade modes 1 and 2 these back commands only return to mode 0. Otherwise the
				// first press cancels a pending purchase, and only a later press closes the menu.
				if (GameState.menuMode != 1 && GameState.menuMode != 2) {
					if (GameState.itemPending) {
						GameState.itemPending = false;
						GameState.cursorY = 1;
						break;
					}
					// On the game screen the player's X is moved back to the tile target minus its
					// animation X offset, and the camera jumps to the player.
					if (GameState.currentScreen == GameState.screenGame) {
						GameState.player.posX = GameState.curTileX - (GameState.curAnimX << 8);
						GameState.targetCamX = GameState.player.getCenterX() - 16384;
						GameState.targetCamY = GameState.player.getCenterY() - 16512;
						clampCamera(GameState.targetCamX, GameState.targetCamY);
					}
					// 125 respawns at the checkpoint. 124 leaves the level through startLevel and
					// clears the pending choice and world.
					if (command == 125) {
						GameController.resetObjectives();
						GameScreen.spawnAt(0 + GameState.checkpoint, 3);
						GameState.updateStatus();
					}
					if (command == 124) {
						GameState.pendingChoice = false;
						startLevel();
						GameState.currentLevel = -1;
						GameState.pendingWorld = -1;
					}
					if (GameState.currentScreen == GameState.screenResults && GameState.currentLevel >= 0) {
						GameController.cancelRound(false);
						startLevel();
					}
					GameState.closeMenu();
					// A fade is ended only when resumeCount is 0 or below, but the background is
					// redrawn whenever a fade was active.
					if (GameState.fadeActive) {
						if (GameState.resumeCount <= 0) {
							GameState.noTranslate = false;
							GameState.fadeActive = false;
						}
						GameState.cacheX = -1;
						GameState.cacheY = -1;
						GameScreen.drawBackground();
					}
					GameState.dirtyFlags |= 0xffffffff;
					break;
				}
				// Trade modes end here; loadStep -1 does not match any stage case in
				// processLoadStep.
				GameState.menuMode = 0;
				GameState.loadStep = -1;
				break;
			case 22: {
				if (GameState.currentLevel != -1) {
					GameState.levelFlags[GameState.currentPlayer] = GameState.defaultLevelFlag;
				}
				GameScene.clear(true);
				GameState.saveProgress();
				GameState.musicPlayer = null;
				GameState.soundBank = null;
				GameState.screenOverlay = null;
				// After saving and dropping the music and sound objects, cursorBlink stops
				// paintFrame.
				GameState.cursorBlink = true;
				break;
			}
			case 25:
				if (GameState.currentLevel != -1) {
					startLevel();
				}
				GameState.closeMenu();
				GameState.pendingChoice = false;
				GameState.pendingWorld = -1;
				// Command 70 goes through the shared back branch, which closes the menu or resets
				// trade mode.
				handleCommand(70);
				break;
			case 27:
				GameState.menuOpen = false;
				GameState.closeMenu();
				break;
			case 28:
				GameState.closeMenu();
				GameState.messageText = "";
				GameState.messageLines = null;
				handleCommand(19);
				GameState.animations[3] = null;
				break;
			case 29:
				GameState.showScreen(GameState.screenHelp, GameState.plainTransition);
				break;
			case 31:
				GameScreen.stopLevel();
				GameController.confirmExit();
				break;
			case 33:
				GameState.rewardCount = 8;
				GameState.rewardMessage = -1;
				GameState.resetRewards();
				GameState.menuOpen = true;
				GameState.updateTimers();
				GameState.changeScreen(15);
				break;
			case 34:
				GameController.toggleSound();
				GameState.loadStep = 0;
				break;
			case 36:
				GameState.optionToggle = (byte) (1 - GameState.optionToggle);
				GameState.loadStep = 0;
				break;
			case 47:
				if (GameState.menuItemCount > 0) {
					// currentScreen is indexed by menuIndex here, and that entry is dispatched as
					// a command.
					handleCommand(GameState.currentScreen[GameState.menuIndex]);
				}
				break;
			case 71:
				GameState.updateTimers();
				GameState.changeScreen(12);
				break;
			case 72:
				GameState.pendingY = 0;
				GameState.updateTimers();
				GameState.changeScreen(14);
				break;
			case 73:
				GameState.showScreen(GameState.screenMainMenu, GameState.fadeTransition);
				break;
			case 74:
				GameState.updateTimers();
				GameState.changeScreen(18);
				GameState.dirtyFlags |= 0xffffffff;
				break;
			case 153:
			case 154:
			case 155:
			case 156:
			case 157:
			case 158:
			case 159:
				// Mode 2 carries out the trade. Each command names a goods pair [price, quantity]
				// at slot = (command - 153) * 2; command 155 uses indexes 4 and 5. direction is +1
				// for buying and -1 for selling.
				if (GameState.menuMode == 2) {
					int direction = 1;
					int slot = (command - 153) * 2;
					if (!GameState.buying) {
						direction = -1;
					}
					if (direction > 0 && GameState.tradeAmount > 0) {
						// A purchase sets the player's resale price to 4/5 of the shop price. A
						// shop price of 50 gives 40.
						GameState.playerGoods[slot] = (short) (GameState.shopGoods[slot] * 4 / 5);
					}
					GameState.playerGoods[slot + 1] += direction * GameState.tradeAmount;
					GameState.shopGoods[slot + 1] -= direction * GameState.tradeAmount;
					if (GameState.gameMode == 34 && command == 153) {
						if (GameState.buying) {
							GameState.tradeBalance -= GameState.shopGoods[slot] * GameState.tradeAmount;
						} else {
							GameState.tradeBalance += GameState.playerGoods[slot] * GameState.tradeAmount;
						}
					}
					// Stock is kept per goods type and area, 4 shorts per record: index slot/2*3 +
					// area. Only records with entry 3 equal to 0 track a count, and a count that
					// reaches 0 becomes -1.
					int area = GameController.tileAnim(GameState.player.posX, GameState.player.posY);
					int stockIndex = slot / 2 * 3 + area;
					if (GameState.stockTable[stockIndex * 4 + 3] == 0) {
						GameState.stockTable[stockIndex * 4 + 2] -= direction * GameState.tradeAmount;
						if (GameState.stockTable[stockIndex * 4 + 2] == 0) {
							GameState.stockTable[stockIndex * 4 + 2] = -1;
						}
					}
					// A sale pays the player's price and a purchase charges the shop price. Buying
					// 3 at 50 adds 150 to shopGoods[14] and takes 150 from the player; selling 2
					// at 40 does the reverse with 80.
					if (direction == -1) {
						GameState.shopGoods[14] += direction * (GameState.playerGoods[slot] * GameState.tradeAmount);
						addMoney(-(direction * (GameState.playerGoods[slot] * GameState.tradeAmount)));
					} else {
						GameState.shopGoods[14] += direction * (GameState.shopGoods[slot] * GameState.tradeAmount);
						addMoney(-(direction * (GameState.shopGoods[slot] * GameState.tradeAmount)));
					}
					// When the player has none left, the stored resale price is cleared.
					if (GameState.playerGoods[slot + 1] == 0) {
						GameState.playerGoods[slot] = 0;
					}
					GameState.menuMode = 0;
					GameState.loadStep = -1;
					break;
				}
				// Mode 1 leads to amount entry with the amount at 0. Goods that neither side holds
				// are ignored. menuIndex 1 maps to pair index 0.
				if (GameState.menuMode == 1) {
					GameState.menuMode = 2;
					GameState.tradeAmount = 0;
					GameState.cursorY = 1;
					break;
				}
				if (GameState.shopGoods[(GameState.menuIndex - 1 << 1) + 1] <= 0 && GameState.playerGoods[(GameState.menuIndex - 1 << 1) + 1] <= 0) {
					break;
				}
				// shopMode 2 only allows buying. Otherwise mode 1 starts, buying if the shop has
				// stock and selling if not.
				if (GameState.shopMode == 2) {
					if (GameState.shopGoods[(GameState.menuIndex - 1 << 1) + 1] > 0) {
						GameState.buying = true;
						GameState.menuMode = 2;
						GameState.tradeAmount = 0;
						GameState.cursorY = 1;
					}
					break;
				}
				GameState.menuMode = 1;
				if (GameState.shopGoods[(GameState.menuIndex - 1 << 1) + 1] > 0) {
					GameState.buying = true;
					break;
				}
				GameState.buying = false;
				break;
			case 187:
			case 188:
			case 189:
			case 190:
			case 191:
			case 192:
			case 228: {
				// These items are bought in two presses. The first press checks them and sets
				// itemPending. The second, while buying, applies the effect and charges.
				if (GameState.itemPending) {
					if (!GameState.buying) {
						GameState.itemPending = false;
						GameState.cursorY = 1;
						break;
					}
					// Item 187 heals 30, up to 100, and copies the value to the player's health
					// stat. Item 188 clears the alert.
					if (command == 187) {
						GameState.fadeTimer += 30;
						if (GameState.fadeTimer > 100) {
							GameState.fadeTimer = 100;
						}
						GameState.player.stats[0] = GameState.fadeTimer;
					}
					if (command == 188) {
						GameState.alertLevel = 0;
						GameState.alertPoints = 0;
					}
					if (command >= 189 && command <= 191) {
						int weapon = 2;
						if (command == 190) {
							weapon = 3;
						}
						if (command == 191) {
							weapon = 4;
						}
						// the upper 16 bits count packs, the lower ones the rounds
						int packs = GameState.ammo[GameState.currentPlayer][weapon] + 262144 & ~0xffff;
						// Ammo 0x00050003 gives packs 0x00090000, four more, and the rounds are
						// replaced by ammoPerPack. Buying a higher weapon switches to it when the
						// player has control.
						GameState.ammo[GameState.currentPlayer][weapon] = packs + GameState.ammoPerPack[weapon];
						if (GameState.playerControl && GameState.player.attrs[3] < weapon) {
							GameState.player.attrs[3] = (byte) weapon;
						}
					}
					if (command == 192) {
						GameController.grantBonus(35);
					}
					if (command == 228) {
						addMoney(-GameState.repairCost);
					} else {
						// Prices are itemPrices[(command - 187) * 2] * 100. Command 189 uses
						// itemPrices[4]. Command 228 charges repairCost and also closes the shop
						// offer.
						addMoney(-GameState.itemPrices[command - 187 << 1] * 100);
					}
					GameState.itemPending = false;
					GameState.loadStep = -1;
					if (command == 228) {
						GameState.shopOffer = -1;
						GameState.closeMenu();
						GameState.fadeActive = false;
					}
					break;
				}
				// These refusals set messageId and return before the final sound: full health
				// (211), no alert (210), bonus limit (215). Too little money (208) breaks instead,
				// so the sound still plays.
				if (command == 187 && GameState.fadeTimer >= 100) {
					GameState.messageId = 211;
					return;
				}
				if (command == 188 && GameState.alertLevel < 1) {
					GameState.messageId = 210;
					return;
				}
				if (command == 192 && GameState.bonusCount >= 3) {
					GameState.messageId = 215;
					return;
				}
				int price;
				if (command == 228) {
					price = GameState.repairCost;
				} else {
					price = GameState.itemPrices[command - 187 << 1] * 100;
				}
				// Funds are money plus the level purse, the same total that addMoney keeps at 0 or
				// above.
				if (GameState.money[GameState.currentPlayer] + GameState.pendingFlag < price) {
					GameState.messageId = 208;
					break;
				}
				GameState.messageId = -1;
				GameState.itemPending = true;
				GameState.buying = true;
				GameState.cursorY = 1;
				GameState.updateStatus();
				break;
			}
			case 242:
				// Paying pendingTarget needs money plus purse. Either way, command 19 closes the
				// menu afterwards.
				if (GameState.pendingTarget <= GameState.money[GameState.currentPlayer] + GameState.pendingFlag) {
					addMoney(-GameState.pendingTarget);
					GameState.pendingTarget = -1;
				} else {
					GameController.showMessage(AnimationData.decodeText(GameController.loadResource(208)), 1, false);
				}
				handleCommand(19);
				break;
			case 244:
				GameState.closeMenu();
				GameState.fadeActive = false;
				// The 1000 is checked against money alone, not the purse, and is subtracted
				// directly rather than through addMoney.
				if (GameState.money[GameState.currentPlayer] >= 1000) {
					GameState.money[GameState.currentPlayer] -= 1000;
					GameState.noTranslate = false;
					GameScreen.spawnAt(0 + GameState.checkpoint, 3);
					break;
				}
				GameController.showMessage(AnimationData.decodeText(GameController.loadResource(208)), 1, true);
				break;
			case 247:
				GameController.updateInventory();
				// One unit costs costTable[item*3+2]. It is counted in levelItemCounts inside a
				// level and in itemCounts outside.
				if (GameState.costTable[GameState.selectedItem * 3 + 2] > GameState.money[GameState.currentPlayer] + GameState.pendingFlag) {
					GameController.showMessage(AnimationData.decodeText(GameController.loadResource(208)), 1, true);
				} else {
					addMoney(-GameState.costTable[GameState.selectedItem * 3 + 2]);
					if (GameState.currentLevel != -1) {
						GameState.levelItemCounts[GameState.selectedItem]++;
					} else {
						GameState.itemCounts[GameState.selectedItem]++;
					}
					GameController.showMessage(AnimationData.decodeText(GameController.loadResource(249)), 1, true);
				}
				GameState.closeMenu();
				GameState.dirtyFlags |= 0xffffffff;
				break;
			case 248:
				GameState.showScreen(GameState.screenMap, GameState.mapTransition);
				break;
			case 254:
				// The flag of the current scope counts: levelItemFlags inside a level, itemFlags
				// outside. A set flag is cleared with a refund of costTable[i * 3] * 100 plus costTable[i *
				// 3 + 2] per unit held; an unset flag is set and the first amount charged.
				if (GameState.currentLevel >= 0 && GameState.levelItemFlags[GameState.selectedItem] == 1 || GameState.currentLevel < 0 && GameState.itemFlags[GameState.selectedItem] == 1) {
					if (GameState.currentLevel >= 0) {
						GameState.levelItemFlags[GameState.selectedItem] = 0;
					} else {
						GameState.itemFlags[GameState.selectedItem] = 0;
					}
					addMoney(GameState.costTable[GameState.selectedItem * 3 + 0] * 100);
					byte count = GameState.itemCounts[GameState.selectedItem];
					if (GameState.currentLevel != -1) {
						count = GameState.levelItemCounts[GameState.selectedItem];
					}
					addMoney(GameState.costTable[GameState.selectedItem * 3 + 2] * count);
					GameState.itemCounts[GameState.selectedItem] = GameState.levelItemCounts[GameState.selectedItem] = 0;
					GameController.updateInventory();
					GameController.showMessage(AnimationData.decodeText(GameController.loadResource(251)), 1, true);
					GameState.closeMenu();
				} else {
					if (GameState.currentLevel >= 0) {
						GameState.levelItemFlags[GameState.selectedItem] = 1;
					} else {
						GameState.itemFlags[GameState.selectedItem] = 1;
					}
					addMoney(-GameState.costTable[GameState.selectedItem * 3 + 0] * 100);
				}
				// Command 70 runs the shared back branch after either outcome.
				handleCommand(70);
				break;
			case 256:
				GameState.closeMenu();
				GameState.dirtyFlags |= 0xffffffff;
				// Only a sprite with flag 0x20000, which opcode 5 of loadLevelData sets together
				// with a random stats[6] of 300 to 500, opens the inventory. Its stats[6] is
				// copied to vendorData[0][14].
				if ((GameState.shopSprite.flags & 0x20000) != 0) {
					GameState.vendorData[0][14] = GameState.shopSprite.stats[6];
					GameState.showScreen(GameState.screenInventory, GameState.inventoryTransition);
					GameState.changeScreen(3);
				}
				break;
			case 257:
				// Default message 369 and 8 rewards are filled in only when unset.
				if (GameState.rewardMessage == -1) {
					GameState.rewardMessage = 369;
				}
				if (GameState.rewardCount == 0) {
					GameState.rewardCount = 8;
				}
				GameState.resetRewards();
				GameState.fadeActive = true;
				GameState.menuOpen = true;
				GameState.changeScreen(15);
				break;
			case 259:
				GameScreen.stopLevel();
				try {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				} catch (Exception e) {
					GameState.offGraphics.setClip(0, 0, 128, 160);
				}
				GameState.offGraphics.setColor(0);
				GameState.offGraphics.fillRect(0, 0, 128, 160);
				GameState.currentScreen = GameState.screenMainMenu;
				GameState.changeScreen(4);
				break;
			case 260: {
				GameState.sawIntro = false;
				GameController.paintIntro();
				GameScene.clear(true);
				GameState.closeMenu();
				break;
			}
			case 372:
				// Upgrade level n costs 100 * upgradePrices[n] from money plus purse. Too little
				// money shows message 208 and goes back through command 19.
				if (GameState.money[GameState.currentPlayer] + GameState.pendingFlag >= 100 * GameState.upgradePrices[GameState.upgradeLevel]) {
					GameState.changeScreen(15);
					GameState.upgradeProgress = 50;
					GameState.upgradeTarget = 50;
					addMoney(-100 * GameState.upgradePrices[GameState.upgradeLevel]);
					GameState.upgradeLevel++;
					break;
				}
				GameController.showMessage(AnimationData.decodeText(GameController.loadResource(208)), 1, true);
				handleCommand(19);
				break;
			default:
				break;
		}
		// Except for 4 and 46, every command that reaches this point plays effect 13, including
		// unknown ones. Handlers that return early play nothing.
		if (command != 4 && command != 46) {
			GameController.startSfx(13);
		}
	}

	/** Runs the setup script of a level entry. */
	public static void loadLevelData(int levelIndex) {
		// The script is a sequence of records, each an opcode byte followed by operands.
		// payloadStart holds the current record's length, which the loop adds to move to the next
		// record.
		byte[] level = GameState.scriptData[levelIndex];
		Sprite entity = null;

		int payloadStart = 0;

		// Records ending in break fall through to the end of the loop, where a sprite carrying
		// flag 2048 gets the next sequential script id; records ending in continue skip that. An
		// unknown opcode reuses the previous record length, and one at the very start advances by
		// 0.
		for (int read = 0; read < level.length; read += payloadStart) {
			switch (level[read]) {
				case 0: {
					// Spawn points are the tile's pixel position plus half its width and height.
					// Here they are in pixels, because place takes pixel coordinates.
					int spawnX = GameController.tileX(level[read + 3], level[read + 2]) >> 8;
					spawnX += GameController.tileFlags(level[read + 3], level[read + 2]) / 2;
					int spawnY = GameController.tileY(level[read + 3], level[read + 2]) >> 8;
					spawnY += GameController.tileAttr(level[read + 3], level[read + 2]) / 2;
					// Record 0 is 7 bytes: type, cell, tile, heading, attrs[8], variant. Variants
					// 1 to 6 add flags and, for 2, 3 and 5, set both health stats to 35, 400 or
					// 32000.
					entity = GameController.allocEntity(3);
					short animationId = GameState.spriteIds[level[read + 1] * 4];
					short frame = GameState.spriteIds[level[read + 1] * 4 + 3];
					entity.place((byte) 5, spawnX, spawnY, GameState.animations[animationId], frame, (byte) 1, 2051, 3300, 500, 70, -1);
					entity.setHeading(level[read + 4]);
					if (level[read + 1] == 0) {
						entity.flags |= 32;
					}

					entity.attrs[8] = level[read + 5];
					if (level[read + 6] == 1) {
						entity.flags |= 4;
					} else if (level[read + 6] == 2) {
						entity.flags |= 16384;
						entity.stats[1] = 35;
						entity.stats[0] = 35;
					} else if (level[read + 6] == 3) {
						entity.stats[1] = 400;
						entity.stats[0] = 400;
						entity.flags |= 65536;
					} else if (level[read + 6] == 4) {
						entity.flags |= 32768;
					} else if (level[read + 6] == 5) {
						entity.stats[1] = 32000;
						entity.stats[0] = 32000;
						entity.flags |= 4;
						entity.flags |= 786432;
					} else if (level[read + 6] == 6) {
						entity.flags |= 8388608;
					}

					// attrs[16] keeps the type byte, and flag 0x100000 marks the sprite as created
					// by a script.
					entity.attrs[16] = level[read + 1];
					entity.flags |= 1048576;
					GameController.clearEntities(entity, true, false);
					payloadStart = 7;
					break;
				}
				case 1: {
					// Record 1 is a single byte. The sprite is placed at a random cell of a random
					// region's tile set, offset by the region origin.
					byte region = GameState.randomRegions[GameController.randomRange(0, GameState.randomRegions.length - 1)];
					int tileSet = GameState.tileSetIndex[region] & 31;
					int chance = GameController.randomRange(0, 100);
					if (GameState.tileDataList[tileSet] == null) {
						chance = 0;
					}

					int cell = GameController.randomRange(0, GameState.tileCells[tileSet].length / 5);
					int originX = GameState.regionOriginX[region] << 8;
					int originY = GameState.regionOriginY[region] << 8;
					int spawnX = EntityLogic.getTileX(tileSet, cell) + originX;
					int spawnY = EntityLogic.getTileY(tileSet, cell) + originY;
					(entity = GameController.allocEntity(2))
							.place((byte) 8, spawnX >> 8, spawnY >> 8, GameState.animations[4], 4, (byte) 1, 2050, GameState.baseSpeeds[0], 85, 35, -1);
					entity.setTargetCell(tileSet, cell);
					entity.setHeading(GameController.randomRange(0, 4) << 2);
					entity.attrs[3] = 1;
					entity.attrs[8] = entity.attrs[3];
					entity.changeState((byte) 0, GameState.player);
					if (chance < 50) {
						int targetType = GameController.randomRange(1, 8);
						int route = GameController.randomRange(0, GameState.tileDataList[tileSet].length / 7);
						int exits = GameState.tileDataList[tileSet][route * 7 + 2];
						int direction;
						// The first of four 2-bit exit fields that is non-zero gives the
						// direction, times 4. Exits 0b1100 give direction 1, which becomes 4. With
						// no exit set, the loop ends with direction 4.
						for (direction = 0; direction < 4; ++direction) {
							if ((exits & 3 << (direction << 1)) != 0) {
								direction <<= 2;
								break;
							}
						}

						entity.interact(1, GameScene.createTarget(targetType, route, region, direction, -1, 0));
						GameState.lastSpawn = entity;
					}

					payloadStart = 1;
					break;
				}
				case 2: {
					// Record 2 (7 bytes) only creates a target and never gets a script id.
					GameScene.createTarget(level[read + 1], level[read + 2], level[read + 3], level[read + 4], level[read + 5], level[read + 6]);
					payloadStart = 7;
					continue;
				}
				case 3:
				case 4:
				case 5: {
					// Records 3 to 5 are 8 bytes: animation, frame, cell, tile, attrs[3], state,
					// last place argument. Opcode 3 passes flag word 2050, while 4 and 5 pass
					// 6146, which adds bit 0x1000.
					int spawnX = GameController.tileX(level[read + 4], level[read + 3]) >> 8;
					spawnX += GameController.tileFlags(level[read + 4], level[read + 3]) / 2;
					int spawnY = GameController.tileY(level[read + 4], level[read + 3]) >> 8;
					spawnY += GameController.tileAttr(level[read + 4], level[read + 3]) / 2;
					int heading = GameController.tileIndex(level[read + 4], level[read + 3]);
					entity = GameController.allocEntity(2);
					if (level[read] == 3) {
						entity.place((byte) 8, spawnX, spawnY, GameState.animations[level[read + 1]], level[read + 2], (byte) 1, 2050, GameState.baseSpeeds[0], 85, 35,
								level[read + 7]);
					} else {
						entity.place((byte) 8, spawnX, spawnY, GameState.animations[level[read + 1]], level[read + 2], (byte) 1, 6146, GameState.baseSpeeds[0], 85, 35,
								level[read + 7]);
					}

					if (level[read + 1] == 5) {
						entity.flags |= 0x80000000;
					}

					// Opcode 5 also marks the sprite with 0x20000 and a random stats[6] of 300 to
					// 500, which command 256 later reads.
					if (level[read] == 5) {
						entity.flags |= 131072;
						entity.stats[6] = (short) GameController.randomRange(300, 500);
					}

					if (heading != -1) {
						entity.setHeading(heading << 2);
					}

					entity.attrs[3] = level[read + 5];
					// A script already assigned in attrs[2] is advanced once. attrs[8] copies a
					// positive attrs[3] and is -1 otherwise.
					if (entity.attrs[2] >= 0) {
						entity.advanceScript();
					}

					if (entity.attrs[3] > 0) {
						entity.attrs[8] = entity.attrs[3];
					} else {
						entity.attrs[8] = -1;
					}

					// State 3 clears the script-id flag 0x800, so this sprite gets no id. Outside
					// the world view it also sets stats[5] to 1792.
					entity.changeState(level[read + 6], GameState.player);
					if (level[read + 6] == 3) {
						entity.flags &= ~0x800;
						if (!GameState.inWorldView) {
							entity.stats[5] = 1792;
						}
					}

					payloadStart = 8;
					break;
				}
				case 6: {
					int spawnX = GameController.tileX(level[read + 4], level[read + 3]) >> 8;
					spawnX += GameController.tileFlags(level[read + 4], level[read + 3]) / 2;
					int spawnY = GameController.tileY(level[read + 4], level[read + 3]) >> 8;
					spawnY += GameController.tileAttr(level[read + 4], level[read + 3]) / 2;
					entity = GameController.allocEntity(0);
					// Record 6 (6 bytes) places a static sprite with flag word 2048, sets dims[3]
					// and attrs[12], and sets up its frame.
					entity.placeStatic((byte) 2, spawnX, spawnY, GameState.animations[level[read + 1]], (byte) 0, 2048);
					entity.dims[3] = level[read + 5];
					entity.attrs[12] = level[read + 2];
					entity.initFrame();
					payloadStart = 6;
					break;
				}
				case 7: {
					// Record 7 looks in list 2 and then list 3 for the sprite with the given
					// script id, and makes it the pending sprite.
					for (entity = GameState.spriteLists[2]; entity != null; entity = entity.next) {
						if ((entity.flags & 2048) != 0 && entity.lastCell == level[read + 1]) {
							GameState.pendingSprite = entity;
							break;
						}
					}

					if (entity == null) {
						for (entity = GameState.spriteLists[3]; entity != null; entity = entity.next) {
							if ((entity.flags & 2048) != 0 && entity.lastCell == level[read + 1]) {
								GameState.pendingSprite = entity;
								break;
							}
						}
					}

					if (entity != null) {
						entity.attrs[2] = level[read + 2];
						// The found sprite takes the new script from byte 2. A sprite in state 5
						// moves to state 6 with attrs[17] at -1, and its links restart at that
						// script.
						if (entity.attrs[0] == 5) {
							entity.attrs[17] = -1;
							entity.attrs[0] = 6;
						}

						entity.attrs[18] = 0;
						entity.linkB = 0;
						entity.linkA = entity.attrs[2];
					}

					payloadStart = 3;
					continue;
				}
				case 8:
				case 9:
				case 28: {
					boolean found = false;

					// The first sprite in lists 0 to 4 with a matching id is changed. Opcode 28
					// keeps only the two lowest flag bits. Opcode 9 sets or clears 0x1000, and
					// opcode 8 sets or clears 0x1800, as byte 2 is non-zero or zero.
					for (int list = 0; list < 5 && !found; ++list) {
						entity = GameState.spriteLists[list];

						while (entity != null) {
							if (entity.lastCell != level[read + 1]) {
								entity = entity.next;
								continue;
							}

							if (level[read] == 28) {
								entity.flags &= 3;
							} else if (level[read] == 9) {
								if (level[read + 2] == 0) {
									entity.flags &= ~0x1000;
								} else {
									entity.flags |= 0x1000;
								}
							} else if (level[read + 2] == 0) {
								entity.flags &= ~0x1800;
							} else {
								entity.flags |= 0x1800;
							}

							found = true;
							break;
						}
					}

					// Record 28 has no value byte, so it is 2 bytes long; records 8 and 9 are 3.
					payloadStart = level[read] == 28 ? 2 : 3;
					continue;
				}
				case 10:
					GameState.rewardLeft = level[read + 1];
					payloadStart = 2;
					continue;
				case 11:
					GameState.rewardRight = level[read + 1];
					payloadStart = 2;
					continue;
				case 12:
					GameState.rewardCurrent = level[read + 1];
					payloadStart = 2;
					continue;
				case 13:
					GameState.pendingTarget = level[read + 1];
					payloadStart = 2;
					continue;
				case 14:
					// Points are set 50 above the threshold of the level below, so the level does
					// not fall on the next decrement.
					GameState.alertLevel = level[read + 1];
					if (GameState.alertLevel > 0) {
						GameState.alertPoints = GameState.alertThresholds[GameState.alertLevel - 1] + 50;
					} else {
						GameState.alertPoints = 0;
					}

					GameState.dirtyFlags |= 16;
					payloadStart = 2;
					continue;
				case 15:
					GameState.foundTarget = level[read + 1] == 1;
					payloadStart = 2;
					continue;
				case 17:
					GameState.levelFlags[GameState.currentPlayer] = level[read + 1];
					GameState.player.attrs[13] = GameState.levelFlags[GameState.currentPlayer];
					payloadStart = 2;
					continue;
				case 18: {
					Sprite target = GameController.findEntity(3, -1, level[read + 2]);
					(entity = GameController.findEntity(2, -1, level[read + 1])).interact(1, target);
					payloadStart = 3;
					continue;
				}
				case 19:
					if ((entity = GameController.findEntity(level[read + 1], -1, level[read + 2])) != null) {
						GameScreen.registerNode((int) level[read + 1], entity);
					}

					payloadStart = 3;
					continue;
				case 23:
					GameState.optionToggle = level[read + 1];
					payloadStart = 2;
					continue;
				case 24:
				case 25:
				case 26: {
					// Records 24 to 26 compute a fixed-point point, not pixels: 26 moves only the
					// camera, 24 moves the player, and 25 moves the sprite found by list and id in
					// bytes 3 and 4.
					int spawnX = GameController.tileX(level[read + 2], level[read + 1]) + (GameController.tileFlags(level[read + 2], level[read + 1]) / 2 << 8);
					int spawnY = GameController.tileY(level[read + 2], level[read + 1]) + (GameController.tileAttr(level[read + 2], level[read + 1]) / 2 << 8);
					if (level[read] == 26) {
						clampCamera(spawnX, spawnY);
						payloadStart = 3;
						continue;
					}
					entity = GameState.player;
					if (level[read] == 25) {
						entity = GameController.findEntity(level[read + 3], -1, level[read + 4]);
						payloadStart = 5;
					} else {
						payloadStart = 3;
					}

					entity.setEnergy(0);
					entity.refreshVelocity();
					entity.posX = spawnX;
					entity.posY = spawnY;
					continue;
				}
				case 27:
					// With both ids set, the attacker's health is refilled and the target's energy
					// cleared. Without an attacker, the target acts alone. Without ids, the player
					// starts interaction 2.
					GameState.combatMode = level[read + 3];
					if (level[read + 2] != -1 && level[read + 1] != -1) {
						Sprite target = GameController.findEntity(3, -1, level[read + 2]);
						entity = GameController.findEntity(2, -1, level[read + 1]);
						if (entity != null) {
							entity.stats[0] = entity.stats[1];
						}
						target.setEnergy(0);
						if (entity == null) {
							target.interact(2, null);
						} else {
							entity.interact(2, target);
						}

						payloadStart = 4;
						continue;
					}
					GameState.player.interact(2, null);
					payloadStart = 4;
					continue;
				case 29:
					// Removes every sprite in lists 0 to 3 that has no script id, except the
					// player. With byte 1 equal to 1, sprites in state 10 are kept too.
					for (int list = 0; list < 4; ++list) {
						Sprite next;
						for (entity = GameState.spriteLists[list]; entity != null; entity = next) {
							next = entity.next;
							if (entity.lastCell == -1 && entity != GameState.player && (level[read + 1] != 1 || entity.attrs[0] != 10)) {
								GameScreen.registerNode(list, entity);
							}
						}
					}

					payloadStart = 2;
					continue;
				case 30:
					GameController.clearEntities(null, false, true);
					payloadStart = 1;
					continue;
				case 31:
					GameController.clearEntities(null, false, false);
					payloadStart = 1;
					continue;
				case 32:
					GameState.eventFlags[level[read + 1]] = 1;
					GameScene.reportLocation(GameState.missionId, GameController.getMoveDirection(GameState.player.posX, GameState.player.posY));
					payloadStart = 2;
					continue;
				case 33:
					// A fixed spawn with animation 6, unless the player has both low flag bits
					// set. The record is 4 bytes either way.
					if ((GameState.player.flags & 3) != 3) {
						int spawnX = GameController.tileX(level[read + 2], level[read + 1]) + (GameController.tileFlags(level[read + 2], level[read + 1]) / 2 << 8);
						int spawnY = GameController.tileY(level[read + 2], level[read + 1]) + (GameController.tileAttr(level[read + 2], level[read + 1]) / 2 << 8);
						Sprite spawned;
						(spawned = GameController.allocEntity(3)).place((byte) 5, spawnX >> 8, spawnY >> 8, GameState.animations[6], 2, (byte) 1, 3, 3300, 500, 70, -1);
						spawned.setHeading(level[read + 3]);
						spawned.attrs[17] = spawned.attrs[1];
						spawned.flags |= 1048576;
						spawned.attrs[16] = 6;
						spawned.initFrame();
						EntityLogic.enterState(spawned);
						payloadStart = 4;
					}
					payloadStart = 4;
					continue;
				case 34:
					// An id of -1 targets the player. attrs[17] copies the new heading.
					if (level[read + 2] == -1) {
						entity = GameState.player;
					} else {
						entity = GameController.findEntity(level[read + 1], -1, level[read + 2]);
					}

					if (entity != null) {
						entity.setHeading(level[read + 3]);
						entity.attrs[17] = entity.attrs[1];
					}

					payloadStart = 4;
					continue;
				case 35:
					GameState.inDialog = level[read + 1] == 1;
					payloadStart = 2;
					continue;
				case 36:
					// The message comes from text bank 1, which loadLevel fills, and startLevel
					// then recentres the camera.
					GameState.messageText = AnimationData.decodeText(GameState.loadText(1, level[read + 1]));
					GameState.messageScroll = 0;
					GameState.messageDelay = level[read + 2];
					startLevel();
					payloadStart = 3;
					continue;
				default:
					break;
			}

			// entity still refers to the last sprite created or found, so opcodes that end in
			// break tag it only when it carries flag 2048.
			if (entity != null && (entity.flags & 2048) != 0) {
				entity.lastCell = GameState.nextScriptId++;
			}
		}

	}

	/** Steps through the scripted storyline and updates the camera target; returns true when the script ends. */
	public static boolean stepScript() {
		// scriptSkip gives the length of each opcode's record, so the position moves past the
		// previous record before the next one is read.
		byte[] script = GameState.scriptBlocks[GameState.scriptIndex];
		// A negative scriptPos means the script has not started, so the first call reads offset 0.
		if (GameState.scriptPos < 0) {
			GameState.scriptPos = 0;
		} else {
			GameState.scriptPos += GameState.scriptSkip[script[GameState.scriptPos]];
		}

		// At the end the hint overlays in paintFrame are enabled, panning stops and the camera
		// follows the player.
		if (GameState.scriptPos >= script.length) {
			GameState.cheatFlag = true;
			GameState.scrollMode = 0;
			GameState.camFocus = GameState.player;
			return true;
		}
		byte opcode;
		switch (opcode = script[GameState.scriptPos]) {
			// Opcodes 3 and 5 pan smoothly (scrollMode 2) and then share the focus logic below.
			case 3:
			case 5:
				GameState.scrollMode = 2;
				// falls through
			case 0:
			case 2:
			case 12:
				if (opcode != 5 && opcode != 2) {
					// Byte 1 picks the list: 0 for list 2, 1 for list 3, 2 for list 0. The sprite
					// is matched by the script id in byte 2. Opcodes 2 and 5 focus the player
					// instead.
					int list = -1;
					if (script[GameState.scriptPos + 1] == 0) {
						list = 2;
					} else if (script[GameState.scriptPos + 1] == 1) {
						list = 3;
					} else if (script[GameState.scriptPos + 1] == 2) {
						list = 0;
					}

					Sprite focus;
					for (focus = GameState.spriteLists[list]; focus != null && ((focus.flags & 2048) == 0 || focus.lastCell != script[GameState.scriptPos + 2]); focus = focus.next) {
					}

					GameState.camFocus = focus;
				} else {
					GameState.camFocus = GameState.player;
				}

				// Opcode 12 only changes the focus and leaves the camera target where it was.
				if (opcode != 12) {
					GameState.targetCamX = GameState.camFocus.getCenterX() - 16384;
					GameState.targetCamY = GameState.camFocus.getCenterY() - 16512;
				}
				break;
			case 4:
				GameState.scrollMode = 2;
				// falls through
			case 1:
				// Kind 3 targets the centre of a tile cell, and kind 4 a cell of a region's tile
				// set plus the region origin. Any other kind leaves the target and only applies
				// the offset.
				if (script[GameState.scriptPos + 1] == 3) {
					GameState.targetCamX = GameController.tileX(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2])
							+ (GameController.tileFlags(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2]) / 2 << 8);
					GameState.targetCamY = GameController.tileY(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2])
							+ (GameController.tileAttr(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2]) / 2 << 8);
				} else if (script[GameState.scriptPos + 1] == 4) {
					byte region = script[GameState.scriptPos + 3];
					int tileSet;
					GameState.targetCamX = EntityLogic.getTileX(tileSet = GameState.tileSetIndex[region] & 31, script[GameState.scriptPos + 2]) + (GameState.regionOriginX[region] << 8);
					GameState.targetCamY = EntityLogic.getTileY(tileSet, script[GameState.scriptPos + 2]) + (GameState.regionOriginY[region] << 8);
				}

				// The same centring offset as startLevel: 64 pixels left and 64.5 pixels up.
				GameState.targetCamX -= 16384;
				GameState.targetCamY -= 16512;
				break;
			case 6:
			case 7:
				// Byte 1 counts seconds, converted to milliseconds. 0 or less stores -1. Both
				// opcodes switch to scrollMode 1.
				if (script[GameState.scriptPos + 1] > 0) {
					GameState.scriptTimer = script[GameState.scriptPos + 1] * 1000;
				} else {
					GameState.scriptTimer = -1;
				}

				GameState.scrollMode = 1;
				break;
			case 8:
				GameState.scriptTimer = script[GameState.scriptPos + 1] * 1000;
				break;
			case 10:
				GameState.levelTimer = 0;
				GameState.messageText = AnimationData.decodeText(GameState.loadText(1, script[GameState.scriptPos + 1]));
				GameState.messageScroll = 0;
				GameState.messageDelay = script[GameState.scriptPos + 2];
				break;
			default:
				break;
		}

		// The target uses the same limits as clampCamera, so a pan never aims outside the map.
		GameState.targetCamX = 0 > GameState.targetCamX ? 0 : GameState.targetCamX;
		GameState.targetCamY = 0 > GameState.targetCamY ? 0 : GameState.targetCamY;
		GameState.targetCamX = GameState.targetCamX > 753408 ? 753408 : GameState.targetCamX;
		GameState.targetCamY = GameState.targetCamY > 458240 ? 458240 : GameState.targetCamY;
		// Opcodes 8, 10 and 11 leave the velocity as it was. Other opcodes compute a pan speed in
		// scrollMode 2 and stop the camera otherwise.
		if (opcode != 8 && opcode != 11 && opcode != 10) {
			if (GameState.scrollMode == 2) {
				// The divisor gives a fixed fraction of the distance per step. A 100000 distance
				// gives 8, and 8*125 = 1000 is below 3072, so the speed becomes 24. A 500000
				// distance gives 40, which passes the test unchanged.
				GameState.camVelX = (GameState.targetCamX - GameState.camX) / 12500;
				GameState.camVelY = (GameState.targetCamY - GameState.camY) / 12500;
				// slow pans get a minimum speed
				if (GameState.camVelX != 0 && (GameState.camVelX * 125 > 0 ? GameState.camVelX * 125 : -(GameState.camVelX * 125)) < 3072) {
					if (GameState.camVelX < 0) {
						GameState.camVelX = -24;
					} else {
						GameState.camVelX = 24;
					}
				}

				if (GameState.camVelY != 0 && (GameState.camVelY * 125 > 0 ? GameState.camVelY * 125 : -(GameState.camVelY * 125)) < 3072) {
					if (GameState.camVelY < 0) {
						GameState.camVelY = -24;
					} else {
						GameState.camVelY = 24;
					}
				}
			} else {
				GameState.camVelX = 0;
				GameState.camVelY = 0;
			}
		}

		// false means the script continues; only reaching its end returns true.
		return false;
	}

}
