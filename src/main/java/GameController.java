/*
 * Holds the static helpers that the game's screens share, and keeps every piece of state in
 * GameState fields rather than in its own. Resource loading follows a strict order. showMessage
 * opens a pack and fills GameState.loadedResources; takeResource hands one slot to the caller and
 * nulls it; releaseResources then drops the rest. The methods cover the startup load steps, the
 * intro and menus, the dance minigame (updateGameState, paintGame, paintHud), projectiles and
 * impacts, mission objectives, music playback, the pooled entity lists per layer, and lookups into
 * the block map and tile pixels.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameController
{

	/**
	 * Takes a sprite from the pool into layer 2 and spawns it near the player on a two-row grid.
	 * The column is pickupCount/2*3 pixels and the row is pickupCount%2*3 pixels, so the fourth
	 * pickup (count 3) sits 3 pixels right of and 3 below the player's pixel position. The type
	 * goes into stats[0] and the sprite is appended to GameState.pickups. allocEntity's result is
	 * used without a null check, so the pool must have a free sprite.
	 */
	public static void spawnPickup(int type) {
		Sprite pickup;
		(pickup = (allocEntity(2))).spawn((byte)8, (GameState.player.posX >> 8) + (GameState.pickupCount / 2) * 3, (GameState.player.posY >> 8) + (GameState.pickupCount % 2) * 3, GameState.spriteSets[4], 4, (byte)1, 2, 1792, Short.MAX_VALUE, 35, -1);
		pickup.setHeading(0);
		pickup.stats[0] = (short)type;
		pickup.attrs[3] = 3;
		pickup.changeState((byte)3, GameState.player);
		pickup.flags |= 0x800000;
		GameState.pickups[GameState.pickupCount] = pickup;
		GameState.pickupCount++;
	}
	
	/**
	 * Maps held keys to an even heading from 0 to 14, or -1 when nothing matches or when the
	 * player's attrs[6] is 5. updatePlayerMovement repeats the same mask table inline, so a change
	 * to the mapping must be made in both places.
	 */
	public static int getMoveDirection() {
		if (GameState.player.attrs[6] == 5) {
			return -1;
		}

		// The tests run in a fixed priority, so when several masks are held only the first match
		// counts. For example, keys hitting both 0x2040 and 0x1010 give 0.
		if ((GameState.keysHeld & 0x2040) != 0)
			return 0;
		else if ((GameState.keysHeld & 0x1010) != 0)
			return 8;
		else if ((GameState.keysHeld & 0x404) != 0)
			return 4;
		else if ((GameState.keysHeld & 0x900) != 0)
			return 12;
		else if ((GameState.keysHeld & 8) != 0)
			return 2;
		else if ((GameState.keysHeld & 2) != 0)
			return 6;
		else if ((GameState.keysHeld & 0x80) != 0)
			return 10;
		else if ((GameState.keysHeld & 0x200) != 0)
			return 14;
		else
			return -1;
	}

	/**
	 * Paints one minimap pixel per tile for the half-open ranges [x0,x1) and [y0,y1). The colour
	 * comes from minimapColors, indexed by the tile id that tileAt returns at that cell scaled by
	 * minimapScale.
	 */
	public static void paintTileRegion(int x0, int y0, int x1, int y1) {
		if (x0 == x1 || y0 == y1)
			return;
		for (int i = x0; i < x1; i++) {
			// Java's % keeps the sign of the dividend, so a negative index is shifted back into
			// 0..35. For example, i = -1 gives -1 % 36 = -1, which becomes 35. This wraps the
			// region onto the 36x36 minimap surface.
			int x = i % 36;
			if (x < 0)
				x += 36;
			for (int j = y0; j < y1; j++) {
				// The cell index times minimapScale is shifted left 8 bits to get the fixed-point
				// world coordinate that tileAt expects.
				int id = GameLoop.tileAt(i * GameState.minimapScale << 8, j * GameState.minimapScale << 8);
				int y = j % 36;
				if (y < 0)
					y += 36;
				GameState.minimapGraphics.setColor(GameState.minimapColors[id]);
				GameState.minimapGraphics.fillRect(x, y, 1, 1);
			}
		}
	}

	/**
	 * Releases entities from layer 3 only when includePlayer is true, and from layers 2 and 3 when
	 * it is false. The exempt sprite is never released, and neither are entities with attrs[0] ==
	 * 10.
	 */
	public static void clearEntities(Sprite exempt, boolean skipTransient, boolean includePlayer) {
		int firstLayer;
		if (includePlayer)
			firstLayer = 3;
		else
			firstLayer = 2;
		for (int layer = firstLayer; layer <= 3; layer++) {
			Sprite current = GameState.layerHeads[layer];
			for (Sprite next; current != null; current = next) {
				// The successor is read before releaseEntity runs, because releasing unlinks the
				// current node and would otherwise break the walk.
				next = current.next;
				// When skipTransient is set, only entities overlapping exempt are removed, so
				// exempt must then be non-null. On layer 2 the player is always kept.
				if (exempt != current && (!skipTransient || exempt.overlapsEntity(current))
						&& (layer != 2 || current != GameState.player) && current.attrs[0] != 10) {
					if (current == GameState.player) {
						if (GameState.interruptedTrack == 1)
							stopSound();
						GameState.player.interact(2, null);
					}
					GameScreen.releaseEntity(layer, current);
				}
			}
		}
	}

	public static void playEvent(int id, int x, int y, boolean initialDelay) {
		GameState.triggerEvent(id, x, y, initialDelay, 5);
	}

	/**
	 * Returns entry id of text bank 0, which load step 1 of processLoadState fills from the pack.
	 */
	public static byte[] loadResource(int id) {
		return GameState.getText(0, id);
	}

	/**
	 * Intersects the rectangle (srcX, srcY, width, height) first with the view clip and then with
	 * the AnimationData clip, sets that as the screen clip, and draws the whole image top-left
	 * anchored (anchor 20) at destX, destY. Only the part inside the clip shows.
	 */
	public static void drawClippedImage(Image src, int srcX, int srcY, int width, int height,
			int destX, int destY) {
		// Trimming the left or top edge also shrinks the size by the same amount. For example,
		// srcX 2 against viewClipX 10 takes 8 off width and moves srcX to 10.
		if (srcX < GameState.viewClipX) {
			width -= GameState.viewClipX - srcX;
			srcX = GameState.viewClipX;
		}
		if (srcY < GameState.viewClipY) {
			height -= GameState.viewClipY - srcY;
			srcY = GameState.viewClipY;
		}
		if (srcX + width > GameState.viewClipX + GameState.viewClipW)
			width = GameState.viewClipX + GameState.viewClipW - srcX;
		if (srcY + height > GameState.viewClipY + GameState.viewClipH)
			height = GameState.viewClipY + GameState.viewClipH - srcY;
		if (width <= 0 || height <= 0)
			return;
		// Clamps to the AnimationData clip as max of the starts and min of the ends. Any exception
		// from setClip falls back to the full 128x160 screen.
		int x0 = srcX > AnimationData.clipX ? srcX : AnimationData.clipX;
		int y0 = srcY > AnimationData.clipY ? srcY : AnimationData.clipY;
		int x1 = (srcX + width > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
				: srcX + width);
		int y1 = (srcY + height > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight
				: srcY + height);
		try {
			GameState.screenGraphics.setClip(x0, y0, x1 - x0, y1 - y0);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.drawImage(src, destX, destY, 20);
	}

	/**
	 * Blends each 8-bit channel as (c0*t + c1*(255-t)) / 255, so t = 255 gives c0 and t = 0 gives
	 * c1. For example, with red channels of 200 and 100 at t = 128: (200*128 + 100*127) / 255 =
	 * 150.
	 */
	private static int blendColor(int c0, int c1, int t) {
		return ((((c0 >> 16) & 0xff) * t + ((c1 >> 16) & 0xff) * (256 - 1 - t)) / 255 & 0xff) << 16
				| ((((c0 >> 8) & 0xff) * t + ((c1 >> 8) & 0xff) * (256 - 1 - t)) / 255 & 0xff) << 8
				| (((c0 & 0xff) * t + (c1 & 0xff) * (256 - 1 - t)) / 255 & 0xff);
	}

	/**
	 * The last two entries of currentMenu are the soft-key label ids. When the selected entry has
	 * bit 0x10000 set, a label of 47 is swapped for 7 before the bar and labels are drawn.
	 */
	private static void renderFrame(Graphics g) {
		GameState.leftSoftKey = GameState.currentMenu[GameState.currentMenu.length - 2];
		GameState.rightSoftKey = GameState.currentMenu[GameState.currentMenu.length - 1];
		if ((GameState.currentMenu[GameState.menuSelection] & 0x10000) != 0) {
			if (GameState.leftSoftKey == 47)
				GameState.leftSoftKey = 7;
			if (GameState.rightSoftKey == 47)
				GameState.rightSoftKey = 7;
		}
		GameState.drawSoftKeyBar(g);
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		GameState.drawSoftKeyLabels(GameState.leftSoftKey, GameState.rightSoftKey);
	}

	/**
	 * Clears the back buffer to black and, unless the title sprite is missing or splashVariant is
	 * 1, draws title frame 2 at the screen centre. AnimationData is pointed at the buffer for the
	 * duration of the call and reset afterwards.
	 */
	public static void drawSplash() {
		AnimationData.setTarget(GameState.bufferGraphics);
		try {
			GameState.bufferGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.bufferGraphics.setClip(0, 0, 128, 160);
		}
		GameState.bufferGraphics.setColor(0);
		GameState.bufferGraphics.fillRect(0, 0, 128, 160);
		if (GameState.titleSprite != null && GameState.splashVariant != 1) {
			try {
				GameState.bufferGraphics.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				GameState.bufferGraphics.setClip(0, 0, 128, 160);
			}
			GameState.bufferGraphics.setColor(0);
			GameState.bufferGraphics.fillRect(0, 0, 128, 160);
			GameState.titleSprite.drawFrame(2, 128 / 2, 160 / 2, 0);
		}
		AnimationData.resetTarget();
	}

	/**
	 * Runs only while roundResult is 0. A rival at or ahead of checkpointProgress (or flagged 127
	 * by onEntityArrived) sends challenge mode to the continue menu. Otherwise the player wins a
	 * prize. In every case except the early return, messages are cleared, roundTimer is set to
	 * 5000 and the level is reset.
	 */
	public static void beginRound() {
		if (GameState.roundResult == 0) {
			if (GameState.rivalProgress > GameState.checkpointProgress || GameState.rivalProgress == 127) {
				if (GameState.challengeMode && GameState.currentMenu != GameState.resultMenu) {
					GameState.openMenu(GameState.continueMenu, GameState.continueLayout);
					GameState.setScreen(3);
					return;
				}
			} else {
				// Prizes are drawn from a five-entry table in turn. After the fifth,
				// progressFlags[8] is cleared and the index wraps to 0; for example, index 4
				// becomes 5, clears the flag, then 5 % 5 gives 0.
				GameState.roundResult = GameState.prizeTable[GameState.prizeIndex];
				GameState.prizeIndex++;
				if (GameState.prizeIndex >= 5)
					GameState.progressFlags[8] = 0;
				GameState.prizeIndex %= 5;
				GameLoop.addMoney(GameState.roundResult);
				updateHud();
			}
			GameState.messageText = "";
			GameState.subMessageText = "";
			GameState.summaryText = "";
			GameState.messageScroll = 0;
			GameState.roundTimer = 5000;
			GameLoop.resetLevel();
		}
	}

	/**
	 * Sets the view rectangle in both pixels and 8-bit fixed point, then stores the remaining four
	 * arguments as attempt charges (which also become the maximum), retries, attempt time limit
	 * and timer cap. The attempt and camera lift are reset before the screen clip is rebuilt.
	 */
	public static void setupLevel(int x, int y, int w, int h, int actorX, int actorY,
			int leftBound, int rightBound) {
		GameState.viewX = x;
		GameState.viewY = y;
		GameState.viewWidth = w;
		GameState.viewHeight = h;
		GameState.viewXFixed = x << 8;
		GameState.viewYFixed = y << 8;
		GameState.viewWidthFixed = w << 8;
		GameState.viewHeightFixed = h << 8;
		GameState.attemptCharges = (byte) actorX;
		GameState.attemptChargesMax = GameState.attemptCharges;
		GameState.retriesLeft = (byte) actorY;
		GameState.attemptTimeLimit = (short) leftBound;
		GameState.timerCap = (short) rightBound;
		GameState.attemptActive = false;
		GameState.cameraLift = 0;
		GameState.cameraLiftSpeed = 0;
		System.gc();
		// In fullscreen the clip is the part of (0,0)-(128,142) inside the AnimationData clip, and
		// it is filled black. Otherwise spareGraphics, if any, replaces screenGraphics once and is
		// nulled. The clip starts at y 13, and settleFrames is set to 10.
		if (GameState.fullscreenView) {
			if (GameState.screenGraphics != null) {
				int x0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
				int y0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
				int x1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
						: 128;
				int y1 = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight
						: 142;
				try {
					GameState.screenGraphics.setClip(x0, y0, x1 - x0, y1 - y0);
				} catch (Exception e) {
					GameState.screenGraphics.setClip(0, 0, 128, 160);
				}
				GameState.screenGraphics.setColor(0);
				GameState.screenGraphics.fillRect(0, 0, 128, 160);
			}
		} else {
			System.gc();
			if (GameState.spareGraphics != null) {
				GameState.screenGraphics = GameState.spareGraphics;
				GameState.spareGraphics = null;
			}
			if (GameState.screenGraphics != null) {
				int x0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
				int y0 = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
				int x1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
						: 128;
				int y1 = 142 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight
						: 142;
				try {
					GameState.screenGraphics.setClip(x0, y0, x1 - x0, y1 - y0);
				} catch (Exception e) {
					GameState.screenGraphics.setClip(0, 0, 128, 160);
				}
			}
			GameState.settleFrames = 10;
		}
		GameState.cursorCellX = GameState.cursorCellY = -1;
	}

	/**
	 * Draws an edge marker for each layer 2 or 3 entity with flag 0x800, other than the player,
	 * that is far from the view centre but still inside the world. The world spans 65536 x 66048
	 * fixed units, which is 256 x 258 pixels.
	 */
	public static void drawOffscreenMarkers(boolean active, int iconId) {
		int limitX = GameState.viewWidth / 2;
		int limitY = GameState.viewHeight / 2;
		for (int layer = 2; layer <= 3; layer++) {
			Sprite e = GameState.layerHeads[layer];
			for (; e != null; e = e.next) {
				if ((e.flags & 0x800) == 2048 && e != GameState.player) {
					int ex = e.getCenterX();
					int ey = e.getCenterY();
					int actorX = GameState.worldOriginX + GameState.viewXFixed + GameState.viewWidthFixed / 2;
					int actorY = GameState.worldOriginY + GameState.viewYFixed + GameState.viewHeightFixed / 2;
					// The offsets are fixed-point differences shifted down to pixels, measured
					// from the centre of the view rectangle in world space.
					int deltaX = ex - actorX >> 8;
					int deltaY = ey - actorY >> 8;
					// The far test compares squared distance with limitX*limitY. With a 100x80
					// view that threshold is 50*40 = 2000, so an entity about 45 pixels away or
					// more qualifies. A marker is drawn only if markersEnabled is set and flag
					// 0x1000 is clear.
					if (active && deltaX * deltaX + deltaY * deltaY > limitX * limitY && ex > GameState.worldOriginX
							&& ex < GameState.worldOriginX + 65536 && ey > GameState.worldOriginY
							&& ey < GameState.worldOriginY + 66048) {
						int sprite = iconId;
						if (GameState.markersEnabled && (e.flags & 0x1800) == 2048)
							GameScene.drawEdgeMarker(deltaX, deltaY, 0 + GameState.viewX / 2 + limitX,
									GameState.viewY / 2 + limitY + 12, sprite, limitX, limitY, 10, -1, true);
					}
				}
			}
		}
	}

	/**
	 * Marks a running round as failed (-1) and starts the same 5000 result timer and message reset
	 * that beginRound uses. It does nothing once a result is set.
	 */
	public static void cancelRound() {
		if (GameState.roundResult == 0) {
			GameState.roundResult = -1;
			GameState.roundTimer = 5000;
			GameState.messageText = "";
			GameState.subMessageText = "";
			GameState.summaryText = "";
			GameState.messageScroll = 0;
			GameLoop.resetLevel();
		}
	}

	/**
	 * Maps loadStep onto a 0..128 bar width. The normal scale is 6 steps, and the quick-load scale
	 * is 22 steps offset by 17; for example, step 3 gives 64 normally, and step 5 gives 128*22/22
	 * = 128 on quick load.
	 */
	public static void drawFade() {
		if (GameState.bufferImage == null)
			return;
		int progress;
		if (!GameState.quickLoad)
			progress = 128 * GameState.loadStep / 6;
		else
			progress = 128 * (GameState.loadStep + 17) / 22;
		try {
			GameState.bufferGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.bufferGraphics.setClip(0, 0, 128, 160);
		}
		GameState.bufferGraphics.setColor(0);
		GameState.bufferGraphics.fillRect(0, 0, 128, 160);
		GameLoop.drawLoadingBar(progress);
	}

	/**
	 * Loads the shared animation data and the two fonts from the "/c" pack, each only if not
	 * already present. The pack is then released.
	 */
	private static void loadAssets() {
		showMessage("/c");
		byte[] tmp;
		if (AnimationData.sharedData == null)
			AnimationData.sharedData = takeResource(5);
		if (GameState.mainFont == null) {
			tmp = takeResource(0);
			GameState.mainFont = new AnimationData();
			GameState.mainFont.load(tmp, 0);
			System.gc();
			GameState.mainFont.buildCache(0, 0, -1, -1);
			GameState.mainFont.lineSpacing = 4;
			GameState.defaultFont = GameState.mainFont;
		}
		if (GameState.smallFont == null) {
			tmp = takeResource(4);
			GameState.smallFont = new AnimationData();
			GameState.smallFont.load(tmp, 0);
		}
		// This drops every slot still held in loadedResources, so anything needed from this pack
		// must be taken before this line.
		releaseResources();
	}

	/**
	 * Picks one of three scales for the loading bar. For the loading menu it is 22 steps; in
	 * challenge mode it is 57 steps. Otherwise it is 224*(loadStep-17)/40; for example, step 37
	 * gives 112.
	 */
	public static void setFadeLevel() {
		int progress;
		if (GameState.currentMenu == GameState.loadingMenu)
			progress = 128 * GameState.loadStep / 22;
		else if (GameState.challengeMode)
			progress = 128 * GameState.loadStep / 57;
		else
			progress = 224 * (GameState.loadStep - 17) / 40;
		GameLoop.drawLoadingBar(progress);
	}

	/**
	 * Clears the given graphics to black and draws whichever intro phase stateFrame selects. Phase
	 * 0 advances and draws the intro animation, phase 1 shows the logo, and phase 2 shows
	 * messageText wrapped to 113 pixels. Nothing is drawn once introPlayer has been released.
	 */
	public static void drawLoadingProgress(Graphics g) {
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		if (GameState.introPlayer == null)
			return;
		if (GameState.stateFrame == 0) {
			GameState.introPlayer.update();
			GameState.introPlayer.draw();
		}
		if (GameState.stateFrame == 1)
			GameState.logoSprite.drawFrame(0, 128 / 2, 160 / 2, 0);
		if (GameState.stateFrame == 2) {
			GameState.mainFont.setPalette(0);
			short[] d = GameState.mainFont.wrapText(
					AnimationData.toBytes(GameState.messageText), 113);
			GameState.mainFont.drawWrapped(AnimationData.toBytes(GameState.messageText), d, 128 / 2,
					160 / 2, 0, -1, 3);
		}
	}

	/**
	 * Drives the intro as a three-phase state machine on each call. On the first call it loads the
	 * intro and logo. Phase 0 ends when the animation finishes and stamps stateStartTime. Phase 1
	 * waits 2000 ms, then loads text and fonts. Phase 2 ends 8000 ms after that stamp, switches to
	 * screen 1 and frees the intro assets.
	 */
	public static void loadStage() {
		byte[] tmp;
		if (GameState.introSprite == null) {
			showMessage("/t");
			tmp = takeResource(1);
			GameState.introSprite = new AnimationData();
			GameState.introSprite.load(tmp, 0);
			GameState.introSprite.buildCache(0, 0, -1, -1);
			GameState.introSprite.prepareImages();
			GameState.introPlayer = new AnimationPlayer(GameState.introSprite, 128 / 2, 160 / 2);
			tmp = takeResource(2);
			GameState.logoSprite = new AnimationData();
			GameState.logoSprite.load(tmp, 0);
			releaseResources();
			GameState.stateFrame = 0;
		}

		// stateStartTime is set only here, so both later waits count from the end of the
		// animation. That gives phase 2 about 6000 ms of its own.
		if (GameState.stateFrame == 0 && GameState.introPlayer.isFinished()) {
			GameState.stateFrame++;
			GameState.stateStartTime = System.currentTimeMillis();
		}
		if (GameState.stateFrame == 1) {
			if (System.currentTimeMillis() - GameState.stateStartTime > 2000) {
				showMessage("/o");
				GameLoop.loadTextBank(1, takeResource(38), null);
				releaseResources();
				GameState.messageText = "";
				// Joins text bank 1 entries 22 to 31 with single spaces. The separator test
				// compares references with the literal "", so messageText must be reset to that
				// literal, not to a built empty string, for "empty" to be recognised here and
				// elsewhere.
				for (int i = 0; i < 10; i++) {
					if (GameState.messageText != "")
						GameState.messageText = GameState.messageText + " ";
					GameState.messageText = GameState.messageText
							+ AnimationData.toText(GameState.getText(1, 22 + i));
				}
				GameLoop.unloadTileData(1);
				loadAssets();
				GameState.stateFrame++;
			}
		}
		if (GameState.stateFrame == 2) {
			if (System.currentTimeMillis() - GameState.stateStartTime > 2000 + 8 * 750) {
				GameState.setScreen(1);
				GameState.introSprite = null;
				GameState.introPlayer = null;
				GameState.logoSprite = null;
				System.gc();
			}
		}
	}

	/**
	 * For the 7-int nav record at offset row in column col, checks each direction whose bit (1 <<
	 * dir*2) is set and whose link half-word is still negative. It either links that side to a
	 * matching record in the neighbouring column or clears both bits of that direction.
	 */
	public static void resolveBlockedSides(int col, int row) {
		if (GameState.navCells[col] == null)
			return;
		// Column steps per direction: 0 moves +1, 1 moves -8, 2 moves -1 and 3 moves +8. Columns
		// therefore form a grid eight wide, 40 columns in all, and dir^2 is the opposite
		// direction.
		int[] dirDX = {1, -8, -1, 8};
		for (int dir = 0; dir < 4; dir++) {
			// Links live in the record's sixth and seventh ints: the high half of the sixth for
			// dir 0, its low half for dir 1, the high half of the seventh for dir 2 and its low
			// half for dir 3. A non-negative half means the side is already linked and is skipped.
			if ((GameState.navCells[col][row + 2] & 1 << dir * 2) != 0) {
				switch (dir) {
					case 0:
						if ((short) (GameState.navCells[col][row + 5] >> 16) >= 0)
							continue;
						break;
					case 1:
						if ((short) GameState.navCells[col][row + 5] >= 0)
							continue;
						break;
					case 2:
						if ((short) (GameState.navCells[col][row + 6] >> 16) >= 0)
							continue;
						break;
					case 3:
						if ((short) GameState.navCells[col][row + 6] >= 0)
							continue;
						break;
				}
				int neighborCol = col + dirDX[dir];
				if (neighborCol < 0 || neighborCol >= 40
						|| GameState.navCells[neighborCol] == null) {
					GameState.navCells[col][row + 2] &= ~(3 << dir * 2);
				} else if ((dir == 0 && col % 8 == 7)
						|| (dir == 2 && col % 8 == 0)) {
					// Moving +1 from a column with col%8 == 7, or -1 from one with col%8 == 0,
					// would wrap onto the next grid row. Those sides are cleared instead. For
					// example, col 7 stepping to 8 is rejected.
					GameState.navCells[col][row + 2] &= ~(3 << dir * 2);
				} else {
					// A candidate record must share the coordinate across the edge and lie on the
					// far side of it. For dir 0 that means equal y and x >= leftX; for dir 1,
					// equal x and y <= leftY; dir 2 and dir 3 mirror these.
					int leftX = GameState.navCells[col][row + 0];
					int leftY = GameState.navCells[col][row + 1];
					boolean linked = false;
					// A link is packed as record number (offset/7) in the low byte and column in
					// the high byte. For example, offset 14 in column 9 gives 2 | 9<<8 = 0x0902.
					short dy0 = (short) (row / 7 & 0xff
							| (col & 0xff) << 8);
					for (int j = 0; !linked && j < GameState.navCells[neighborCol].length; j += 7) {
						switch (dir) {
							case 0:
								if (GameState.navCells[neighborCol][j + 1] != leftY
										|| GameState.navCells[neighborCol][j + 0] < leftX)
									continue;
								break;
							case 1:
								if (GameState.navCells[neighborCol][j + 0] != leftX
										|| GameState.navCells[neighborCol][j + 1] > leftY)
									continue;
								break;
							case 2:
								if (GameState.navCells[neighborCol][j + 1] != leftY
										|| GameState.navCells[neighborCol][j + 0] > leftX)
									continue;
								break;
							case 3:
								if (GameState.navCells[neighborCol][j + 0] != leftX
										|| GameState.navCells[neighborCol][j + 1] < leftY)
									continue;
								break;
						}
						// The neighbour is accepted only if the opposite side of its record has
						// its second bit (2 << opposite*2) set. Both records then get the other's
						// packed link in the matching half-word, and the scan stops at the first
						// match.
						if ((GameState.navCells[neighborCol][j + 2] & 2 << (dir ^ 2) * 2) != 0) {
							short dy1 = (short) (j / 7 & 0xff
									| (neighborCol & 0xff) << 8);
							switch (dir) {
								case 0:
									GameState.navCells[col][row + 5] = dy1 << 16
											| (GameState.navCells[col][row + 5] & 0xffff);
									GameState.navCells[neighborCol][j + 6] = dy0
											<< 16
											| (GameState.navCells[neighborCol][j + 6] & 0xffff);
									break;
								case 1:
									GameState.navCells[col][row + 5] = GameState.navCells[col][row + 5]
											& ~0xffff | dy1;
									GameState.navCells[neighborCol][j + 6] = GameState.navCells[neighborCol][j
											+ 6]
											& ~0xffff | dy0;
									break;
								case 2:
									GameState.navCells[col][row + 6] = dy1 << 16
											| (GameState.navCells[col][row + 6] & 0xffff);
									GameState.navCells[neighborCol][j + 5] = dy0
											<< 16
											| (GameState.navCells[neighborCol][j + 5] & 0xffff);
									break;
								case 3:
									GameState.navCells[col][row + 6] = GameState.navCells[col][row + 6]
											& ~0xffff | dy1;
									GameState.navCells[neighborCol][j + 5] = GameState.navCells[neighborCol][j
											+ 5]
											& ~0xffff | dy0;
									break;
							}
							linked = true;
						}
					}
					// If no neighbour record accepted the link, both bits for this direction are
					// cleared so later passes skip it.
					if (!linked)
						GameState.navCells[col][row + 2] &= ~(3 << dir * 2);
				}
			}
		}
	}

	/**
	 * Leaving challenge mode forgets all tracked entities. Each sprite-set-loaded flag is then
	 * rebuilt from whether that set is present, except index 6, which is always marked not loaded.
	 */
	public static void resetActiveFlags() {
		if (GameState.challengeMode) {
			GameState.challengeMode = false;
			for (int i = 0; i < GameState.trackedEntities.length; i++)
				GameState.trackedEntities[i] = null;
		}
		for (int i = 0; i < GameState.spriteSetLoaded.length; i++) {
			if (i != 6)
				GameState.spriteSetLoaded[i] = (GameState.spriteSets[i] != null);
			else
				GameState.spriteSetLoaded[i] = false;
		}
	}

	/**
	 * Enters the in-game screen. It clears the pending action and idle time, stops audio, frees
	 * note set 0, and makes the default font active with 3-pixel line spacing.
	 */
	public static void startGame() {
		GameState.pendingAction = -1;
		GameState.idleTime = 0L;
		GameState.inGame = true;
		stopSound();
		releaseNoteSet(0);
		System.gc();
		GameState.setScreen(4);
		GameState.activeFont = GameState.defaultFont;
		GameState.activeFont.lineSpacing = 3;
	}

	/**
	 * Sets the screen clip for the next game frame. While fullRedrawFrames is non-negative and
	 * redraws are not skipped, it also clears the whole screen, forces a full redraw and marks
	 * every dirty flag.
	 */
	public static void setupViewClip() {
		if (!GameState.skipRedraw && GameState.fullRedrawFrames >= 0) {
			GameState.fullRedrawFrames--;
			try {
				GameState.screenGraphics.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				GameState.screenGraphics.setClip(0, 0, 128, 160);
			}
			GameState.screenGraphics.setColor(0);
			GameState.screenGraphics.fillRect(0, 0, 128, 160);
			GameState.redrawAll();
			GameState.dirtyFlags = -1;
		}

		if (!GameState.cutsceneActive && GameState.missionId >= 0 && !GameState.challengeMode
				&& (GameState.targetHealth >= 0 || GameState.roundResult == 0 && GameState.roundTimer > 0)) {
			if (GameState.fullscreenView) {
				try {
					GameState.screenGraphics.setClip(0, 12, 128, 130);
				} catch (Exception e) {
					GameState.screenGraphics.setClip(0, 0, 128, 160);
				}
			} else {
				try {
					GameState.screenGraphics.setClip(0, 25, 128, 160 - 17 - 26);
				} catch (Exception e) {
					GameState.screenGraphics.setClip(0, 0, 128, 160);
				}
			}
		}

		// The final clip runs from y 13 to 142. In fullscreen view with a message showing during a
		// running round, the height instead follows messageBoxHeight minus one text line, plus
		// 120.
		if (!GameState.fullscreenView || GameState.messageText == "" || GameState.roundResult != 0) {
			try {
				GameState.screenGraphics.setClip(0, 13, 128, 142 - 13);
			} catch (Exception e) {
				GameState.screenGraphics.setClip(0, 0, 128, 160);
			}
		} else {
			try {
				GameState.screenGraphics.setClip(
						0,
						13,
						128,
						GameState.messageBoxHeight - AnimationData.lineHeight + 124
								- 4);
			} catch (Exception e) {
				GameState.screenGraphics.setClip(0, 0, 128, 160);
			}
		}
	}

	/**
	 * Fills the first eight entries of beatSequence with the values 4, 6, 8 and 2, rerolling any
	 * pick that would make three equal beats in a row. For example, after 4, 4 the third pick can
	 * only be 6, 8 or 2.
	 */
	public static void shuffleBeats() {
		byte[] beatTypes = {4, 6, 8, 2};
		for (int i = 0; i < 8; i++) {
			do {
				GameState.beatSequence[i] = beatTypes[randomRange(0, 4)];
			}
			while (i >= 2
					&& GameState.beatSequence[i] == GameState.beatSequence[i - 1]
					&& GameState.beatSequence[i] == GameState.beatSequence[i - 2]);
		}
		// Restarts with a one-beat sequence and danceState 0, which paintGame turns into the
		// demonstration phase on its next call.
		GameState.sequenceLength = 1;
		GameState.danceState = 0;
	}

	/**
	 * Paints the dance screen. The HUD, and the dance floor during demonstration, are drawn into
	 * the back buffer, which is then blitted to g. The call also advances stateFrame and the
	 * message queue, and returns at once until updateGameState has done its one-time setup.
	 */
	public static void paintGame(Graphics g) {
		if (GameState.needsDanceInit)
			return;
		AnimationData.setTarget(GameState.bufferGraphics);
		paintHud(GameState.bufferGraphics);
		AnimationData.resetTarget();
		// State 0 is set up here rather than in updateGameState: full HUD repaint, sprite palette
		// 0, timer and cursor reset, then state 3 (demonstration).
		if (GameState.danceState == 0) {
			GameState.dirtyFlags |= 0x1;
			GameState.spriteSets[3].setPalette(0);
			GameState.dirtyFlags |= 0xffff;
			GameState.danceTimer = 0L;
			GameState.danceCursor = -1;
			GameState.danceState = 3;
		}
		if (GameState.danceState == 3) {
			AnimationData.setTarget(GameState.bufferGraphics);
			GameLoop.drawDanceFloor(GameState.bufferGraphics);
			AnimationData.resetTarget();
		}
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		// When the message box closes during this frame, the whole HUD is marked dirty so the area
		// it covered is repainted.
		boolean wasMessageActive = GameState.messageText != "";
		GameState.stateFrame++;
		if (!GameScene.updateMessages())
			GameState.messageText = "";
		if (wasMessageActive && GameState.messageText == "")
			GameState.dirtyFlags |= 0xffff;
	}

	/**
	 * Runs the dance minigame logic once per frame. The first call loads the dance sprites and
	 * note sets 7 to 12. State 3 shows the pattern for a while, state 1 reads the player's input
	 * against beatSequence, and state 2 finishes and releases the dance assets.
	 */
	public static void updateGameState() {
		if (GameState.needsDanceInit) {
			if (GameState.spriteSets[3] == null) {
				showMessage("/d");
				byte[] tmp = takeResource(3);
				GameState.spriteSets[3] = new AnimationData();
				GameState.spriteSets[3].load(tmp, 0);
				releaseResources();
			}
			if (GameState.soundData == null || GameState.soundData[7] == null) {
				showMessage("/n");
				for (int i = 7; i <= 12; i++)
					loadNoteSet(i);
				releaseResources();
				System.gc();
			}
		}
		GameState.needsDanceInit = false;
		if (!GameState.paused)
			GameState.danceTimer += GameState.frameMillis;
		// Each one-time tutorial text is keyed by its own bit in tutorialShown. While any message
		// is up, the demonstration timer is held at 0.
		if (GameState.danceState == 3) {
			if ((GameState.tutorialShown & 0x1) == 0) {
				GameState.loadStep = 0;
				GameState.messageText = AnimationData.toText(GameState.getText(1, 4));
				GameState.tutorialShown |= 0x1;
			}
			if (GameState.messageText == "") {
				int elapsed = (int)GameState.danceTimer;
				// The demonstration lasts 1000 + 1000*(1 + max(1, sequenceLength)) units of
				// danceTimer, which adds frameMillis per unpaused frame. For example,
				// sequenceLength 3 waits 5000 before input opens.
				if (elapsed > 1000 + (1000 * (1 + (
						(1 > GameState.sequenceLength) ? 1 : GameState.sequenceLength
				)))) {
					GameState.beatIndex = 0;
					GameState.dirtyFlags |= 0xffff;
					GameState.danceState = 1;
				}
			} else {
				GameState.danceTimer = 0L;
			}
		}
		if (GameState.danceState == 1) {
			if ((GameState.tutorialShown & 0x2) == 0) {
				GameState.loadStep = 0;
				GameState.messageText = AnimationData.toText(GameState.getText(1, 5));
				GameState.tutorialShown |= 0x2;
			}
			if (GameState.messageText == "") {
				// The expected key is the bit numbered by the beat value (1 << 4 for beat 4). Key
				// bit 0 is the paid skip, which also counts as a correct step.
				if ((GameState.keysPressed & 1 << GameState.beatSequence[GameState.beatIndex]) != 0
						|| (GameState.keysPressed & 1) != 0) {
					int hitPanel = -1;
					GameState.flashKey = GameState.beatSequence[GameState.beatIndex];
					GameState.flashFrames = 3;
					// A skip costs 100 times skipCosts[skipCostLevel] from cash plus pending cash.
					// If that is not enough, text 208 is shown and the frame ends without
					// advancing. Otherwise the cost is paid and the level rises until it reaches
					// the last table entry.
					if ((GameState.keysPressed & 1) != 0) {
						if (GameState.cash[GameState.profile]
								+ GameState.pendingCash < 100 * GameState.skipCosts[GameState.skipCostLevel]) {
							GameState.loadStep = 0;
							GameState.messageText = AnimationData.toText((loadResource(208)));
							GameState.lastPurchase = -1;
							GameState.flashFrames = -1;
							return;
						}
						hitPanel = 11;
						GameState.dirtyFlags |= 0xffff;
						GameLoop.addMoney(-100 * GameState.skipCosts[GameState.skipCostLevel]);
						if (GameState.skipCostLevel < GameState.skipCosts.length - 1)
							GameState.skipCostLevel++;
					}
					// Beats 2, 4, 8 and 6 map to sound effects 7, 8, 9 and 10. A skip plays 11.
					if (hitPanel == -1) {
						int noteIndex = 0;
						if (GameState.beatSequence[GameState.beatIndex] == 4)
							noteIndex = 1;
						if (GameState.beatSequence[GameState.beatIndex] == 8)
							noteIndex = 2;
						if (GameState.beatSequence[GameState.beatIndex] == 6)
							noteIndex = 3;
						hitPanel = 7 + noteIndex;
					}
					startSfx(hitPanel);
					GameState.dirtyFlags |= 0x4;
					if ((GameState.tutorialShown & 0x4) == 0) {
						GameState.loadStep = 0;
						GameState.messageText = AnimationData.toText(GameState.getText(1, 6));
						GameState.tutorialShown |= 0x4;
					}
					GameState.beatIndex++;
					if (GameState.sequenceLength < GameState.beatIndex)
						GameState.sequenceLength = GameState.beatIndex;
					if (GameState.beatIndex >= GameState.sequenceLength) {
						// Completing the current sequence closes part of the gap to 100. For
						// example, score 0 with danceSteps 8 at beatIndex 1 adds 100/8 = 12. The
						// divisor stays at least 1 while beatIndex does not exceed danceSteps.
						GameState.danceScore += (100 - GameState.danceScore)
								/ (GameState.danceSteps + 1 - GameState.beatIndex);
						if (GameState.danceScore > 100)
							GameState.danceScore = 100;
						GameState.dirtyFlags |= 0xffff;
						// After the last step the dance ends in state 2. A visible partner in a
						// type 5 objective forces a perfect 100. Otherwise the sequence grows by
						// one and the demonstration replays.
						if (GameState.beatIndex >= GameState.danceSteps) {
							if (GameState.dancePartner != null && GameState.objectiveType == 5
									&& (GameState.dancePartner.flags & 0x800) != 0)
								GameState.danceScore = 100;
							GameState.danceTimer = 0L;
							GameState.danceState = 2;
						} else {
							GameState.sequenceLength++;
							GameState.danceTimer = 0L;
							GameState.danceCursor = -1;
							GameState.danceState = 3;
						}
					}
				} else if ((GameState.keysPressed & 0x154) != 0) {
					// a direction other than the expected beat was pressed
					startSfx(12);
					// The wrong key is shown by flashing its panel. Its value is the bit number
					// pressed (bit 4 gives panel 4), matching the beat numbering.
					int wrongPanel = 0;
					if ((GameState.keysPressed & 4) != 0)
						wrongPanel = 2;
					if ((GameState.keysPressed & 0x10) != 0)
						wrongPanel = 4;
					if ((GameState.keysPressed & 0x40) != 0)
						wrongPanel = 6;
					if ((GameState.keysPressed & 0x100) != 0)
						wrongPanel = 8;
					GameState.flashKey = wrongPanel;
					GameState.flashFrames = 3;
					GameState.sequenceLength = 0;
					if ((GameState.tutorialShown & 0x8) == 0) {
						GameState.loadStep = 0;
						GameState.messageText = AnimationData.toText(GameState.getText(1, 7));
						GameState.tutorialShown |= 0x8;
					}
					// shuffleBeats draws a new pattern and sets danceState to 0, so the next
					// paintGame restarts the demonstration. The score falls back to
					// previousDanceScore.
					shuffleBeats();
					GameState.dirtyFlags |= 0x1;
					GameState.spriteSets[3].setPalette(1);
					GameState.danceScore = GameState.previousDanceScore;
					GameState.previousDanceScore = GameState.danceScore;
					GameState.beatIndex = 0;
				}
			}
		}

		// Once the finish has lasted past 1000 units: announce it, count a win for profile 0 (free
		// play or mission by missionId sign), clear partner flag bit 0x20000, restore the
		// objective target's saved state, run command 19, and free the dance sprites and note
		// sets.
		if (GameState.danceState == 2) {
			int elapsed;
			if ((elapsed = (int)GameState.danceTimer) > 1000) {
				queueMessage(AnimationData.toText(loadResource(379)), 1, true);
				if (GameState.profile == 0 && GameState.dancePartner != null) {
					if (GameState.missionId < 0)
						GameState.dancesWonFree++;
					else
						GameState.dancesWonMission++;
					GameState.dancePartner.flags &= 0xfffdffff;
					GameState.dancePartner = (Sprite) null;
				}
				if (GameState.objectiveTarget != null
						&& (GameState.objectiveTarget.flags & 0x8000000) != 0)
					GameState.objectiveTarget.changeState(
							GameState.objectiveTarget.attrs[7], GameState.objectiveTarget.target);
				GameLoop.handleCommand(19);
				GameState.spriteSets[3] = null;
				for (int i = 7; i <= 12; i++)
					releaseNoteSet(i);
			}
		}
		// The pause keys open the pause menu only during input and only when no message is
		// showing.
		if ((GameState.keysPressed & 0x408000) != 0 && GameState.danceState == 1) {
			if (GameState.messageText == "") {
				GameState.openMenu(GameState.pauseMenu, (!GameState.directRender
						? GameState.bufferedLayout
						: GameState.directLayout));
				GameState.setScreen(3);
			}
		}
	}

	/**
	 * Advances every live projectile (x >= 0) in records of six ints: fixed-point x, y, velocity
	 * x, y, an unused-here field, and age. Each call moves it by velocity*125 in sub-steps and
	 * hit-tests every sub-step. Impacts are then aged.
	 */
	public static void updateProjectiles() {
		for (int i = 0; i < GameState.projectiles.length; i += 6) {
			if (GameState.projectiles[i] >= 0) {
				boolean hit = false;
				int endX = GameState.projectiles[i + 0] + GameState.projectiles[i + 2] * 125;
				int endY = GameState.projectiles[i + 1] + GameState.projectiles[i + 3] * 125;
				do {
					int dx = endX - GameState.projectiles[i + 0];
					int dy = endY - GameState.projectiles[i + 1];
					// Each sub-step is the remaining distance clamped per axis to 2048 fixed units
					// (8 pixels) with its sign kept. For example, a 5000-unit move is walked as
					// 2048, 2048, then 904.
					dx = (int) (((dx > 0) ? 1 : ((dx == 0) ? 0 : -1)) * (
							((dx > 0) ? dx : -dx) > 2048 ? 2048 : ((dx > 0) ? dx : -dx)
					));
					dy = (int) (((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)) * (
							((dy > 0) ? dy : -dy) > 2048 ? 2048 : ((dy > 0) ? dy : -dy)
					));
					// Projectiles owned by the player, or by a sprite with attrs[6] == 4, test
					// entities on layers 3 down to 1. Reaching the player or another attrs[6] == 4
					// sprite ends the scan of that layer only. Any other projectile tests the
					// player alone.
					if (GameState.projectileOwners[i / 6] == GameState.player
							|| GameState.projectileOwners[i / 6].attrs[6] == 4) {
						for (int layer = 3; !hit && layer >= 1; layer--) {
							Sprite e = GameState.layerHeads[layer];
							for (; !hit && e != null; e = e.next) {
								if (e == GameState.player
										|| e.attrs[6] == 4)
									break;
								hit = GameScreen.hitTest(i, e, dx, dy);
							}
						}
					} else {
						hit = GameScreen.hitTest(i, GameState.player, dx, dy);
					}
					// A hit leaves the projectile at the sub-step before contact. Without a hit
					// the loop runs until the endpoint is reached exactly.
					if (!hit) {
						GameState.projectiles[i + 0] += dx;
						GameState.projectiles[i + 1] += dy;
					}
				} while (!hit && (GameState.projectiles[i + 0] != endX
						|| GameState.projectiles[i + 1] != endY));
				// Leaving the 128x129 pixel window at the camera frees the slot by setting x and y
				// to -1, which the x >= 0 test treats as empty. Age still grows by 125.
				if (GameState.projectiles[i + 0] >> 8 > GameState.cameraX + 128
						|| GameState.projectiles[i + 1] >> 8 > GameState.cameraY + 129
						|| GameState.projectiles[i + 0] >> 8 < GameState.cameraX
						|| GameState.projectiles[i + 1] >> 8 < GameState.cameraY) {
					GameState.projectiles[i + 0] = -1;
					GameState.projectiles[i + 1] = -1;
				}
				GameState.projectiles[i + 5] += 125;
			}
		}

		// Impacts are records of four ints: x, y, type and age. Type 2 expires after an age of 300
		// and type 1 after 400; other types are never expired by this loop.
		for (int i = 0; i < GameState.impacts.length; i += 4) {
			if (GameState.impacts[i] != -1) {
				GameState.impacts[i + 3] += 125;
				if (GameState.impacts[i + 2] == 2 && GameState.impacts[i + 3] > 300
						|| GameState.impacts[i + 2] == 1
						&& GameState.impacts[i + 3] > 400) {
					GameState.impacts[i] = -1;
				}
			}
		}
	}

	public static final void setWorldMode(int i) {
		GameScreen.applyWorldMode(i);
	}

	/**
	 * Performs the work for the current loadStep: 0 sets up input and randomness, 1 loads tables
	 * and text, 2 loads fonts, 4 and 5 load the title sprite, 6 loads note sets. The caller
	 * advances loadStep. Once the step passes 7, the sound prompt or the main menu opens.
	 */
	public static void processLoadState() {
		switch (GameState.loadStep) {
			case 0:
				GameState.selectedOption = -1;
				GameState.appVersion = ((MIDlet) GloftAMGA.instance)
						.getAppProperty(GameState.versionPropertyKey);
				GameState.activeFont = null;
				System.gc();
				initRandom();
				GameState.startupPhase = 1;
				GameLoop.resetInput();
				if (GameState.askSoundOnStart) {
					GameState.bufferGraphics.setColor(0);
					try {
						GameState.bufferGraphics.setClip(0, 0, 128, 160);
					} catch (Exception e) {
						GameState.bufferGraphics.setClip(0, 0, 128, 160);
					}
					GameState.bufferGraphics.fillRect(0, 0, 128, 160);
				}
				break;

			case 1:
				// Sprite.dirVectors serves as the loaded-once marker for the whole table set from
				// pack "/e". Its three blobs are unpacked, then each table is handed to its static
				// field by index.
				if (Sprite.dirVectors == null) {
					showMessage("/e");
					byte[][] byteBlobs = loadByteArrays(0);
					short[][] shortBlobs = loadShortArrays(1);
					int[][] intBlobs = loadIntArrays(2);
					releaseResources();
					Sprite.dirVectors = shortBlobs[0];
					Sprite.altDirVectors = shortBlobs[1];
					GameState.entityShorts2 = shortBlobs[2];
					GameState.entityShorts3 = shortBlobs[3];
					GameState.entityShorts4 = shortBlobs[4];
					GameState.entityShorts5 = shortBlobs[5];
					GameState.entityShorts6 = shortBlobs[6];
					GameState.entityShorts7 = shortBlobs[7];
					GameState.entityShorts8 = shortBlobs[8];
					GameState.entityShorts9 = shortBlobs[9];
					GameState.entityShorts10 = shortBlobs[10];
					GameState.entityShorts11 = shortBlobs[11];
					GameState.entityShorts12 = shortBlobs[12];
					GameState.entityShorts13 = shortBlobs[13];
					GameState.entityShorts14 = shortBlobs[14];
					GameState.entityInts0 = intBlobs[0];
					GameState.comboBonusTable = intBlobs[1];
					GameState.entityInts2 = intBlobs[2];
					GameState.minimapColors = intBlobs[3];
					GameState.entityBytes0 = byteBlobs[0];
					GameState.entityBytes1 = byteBlobs[1];
					GameState.entityBytes2 = byteBlobs[2];
					GameState.counterRefills = byteBlobs[3];
					GameState.spriteSetLoaded = new boolean[14];
					Sprite.turnOffsets = byteBlobs[4];
					GameState.entityBytes5 = byteBlobs[5];
					GameState.entityBytes6 = byteBlobs[6];
					GameState.comboMultiplierTable = byteBlobs[7];
					GameState.skipCosts = byteBlobs[8];
					GameState.entityBytes9 = byteBlobs[9];
					GameState.entityBytes10 = byteBlobs[10];
					GameState.entityBytes11 = byteBlobs[11];
					GameState.entityBytes12 = byteBlobs[12];
					GameState.entityBytes13 = byteBlobs[13];
					GameState.initTables();
					System.gc();
				}
				// The text bank is reloaded on every pass through this step, even when the tables
				// were already present.
				showMessage("/o");
				GameLoop.loadTextBank(0, takeResource(39), null);
				releaseResources();
				break;

			case 2:
				loadAssets();
				break;

			// Step 4 builds the title image cache. Step 5 loads the sprite only if step 4 did not.
			case 4:
				if (GameState.titleSprite == null) {
					showMessage("/t");
					byte[] tmp = takeResource(0);
					GameState.titleSprite = new AnimationData();
					GameState.titleSprite.load(tmp, 0);
					GameState.titleSprite.buildCache(0, 0, -1, -1);
					GameState.titleSprite.prepareImages();
				}
				releaseResources();
				break;

			case 5:
				if (GameState.titleSprite == null) {
					showMessage("/t");
					byte[] tmp = takeResource(0);
					GameState.titleSprite = new AnimationData();
					GameState.titleSprite.load(tmp, 0);
					releaseResources();
				}
				break;

			// Asks for all sixteen note sets. loadNoteSet ignores index 15.
			case 6:
				for (int i = 0; i < 16; i++)
					loadNoteSet(i);
				releaseResources();
				break;
		}

		System.gc();
		// With the sound prompt the volume is forced to 0 before the prompt menu opens. Otherwise
		// the main menu opens, and with autoResume the saved session is restored on top of it.
		if (GameState.loadStep > 7) {
			if (GameState.askSoundOnStart) {
				GameScene.setHudVisible(false);
				GameState.volumeLevel = 0;
				GameState.setScreen(3);
				GameScene.enterMenu(GameState.soundPromptMenu, 2, GameState.soundPromptLayout);
			} else {
				GameScene.setHudVisible(true);
				if (GameState.autoResume) {
					GameState.setScreen(3);
					GameScene.enterMenu(GameState.mainMenu, 1, GameState.bufferedLayout);
					GameState.resumeGame();
					GameLoop.restoreSession();
				} else {
					GameState.setScreen(3);
					GameScene.enterMenu(GameState.mainMenu, 1, GameState.bufferedLayout);
				}
			}
		}
	}

	/**
	 * Draws the menu-specific background under the items, chosen by which menu array is current.
	 * When isTransition is set, the first three cases draw their opening panel first.
	 */
	public static void paintMenu(Graphics g, boolean isTransition) {
		// The list menu highlights a 10-pixel row starting at y 51. For example, selection 2 fills
		// y 71 to 80.
		if (GameState.currentMenu == GameState.listMenu) {
			if (isTransition)
				GameScene.drawPanel(g, GameState.menuFrames[3]);
			g.setColor(GameState.highlightColor());
			g.fillRect(2, 51 + GameState.menuSelection * 10, 124, 10);
			GameScene.drawPanel(g, GameState.menuFrames[6]);
		} else if (GameState.currentMenu == GameState.settingsMenu) {
			if (isTransition)
				GameScene.drawPanel(g, GameState.menuFrames[8]);
			GameState.beginSettingsDraw();
			try {
				g.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				g.setClip(0, 0, 128, 160);
			}
			// Settings mode 0 highlights a row, mode 1 draws the vibration toggle, and mode 2
			// shows settingValue. The toggle's edge flags are read at index (menuSelection-1)*2+1;
			// the shift by 1 is the same doubling.
			if (GameState.settingsMode == 0) {
				g.setColor(GameState.highlightColor());
				g.fillRect(1, 47 + GameState.menuSelection * 10 + 0, 125, 10);
			} else if (GameState.settingsMode == 1) {
				GameScreen.drawToggleRow(150, 151, GameState.vibrationOn ? 0 : 1, true,
						GameState.settingsLeftFlags[(GameState.menuSelection - 1 << 1) + 1] != 0,
						GameState.settingsRightFlags[(GameState.menuSelection - 1) * 2 + 1] != 0);
			} else if (GameState.settingsMode == 2) {
				g.setColor(GameState.highlightColor());
				g.fillRect(14, 33, 71, 9);
				GameState.menuFont.drawString(new StringBuffer().append("").append(GameState.settingValue).toString(), 49, 37, 3);
			}
			GameState.endSettingsDraw();
			GameScene.drawPanel(g, GameState.menuFrames[10]);
		} else if (GameState.currentMenu == GameState.saveSlotMenu) {
			if (isTransition)
				GameScene.drawPanel(g, GameState.menuFrames[12]);
			g.setColor(GameState.highlightColor());
			// Save slots are 60-pixel rows starting at y 61 for selection 1.
			g.fillRect(2, 61 + (GameState.menuSelection - 1) * 60, 124, 60);
			GameScene.drawPanel(g, GameState.menuFrames[14]);
		} else if (GameState.currentMenu == GameState.pauseMenu
				|| GameState.currentMenu == GameState.confirmQuitMenu
				|| GameState.currentMenu == GameState.helpMenu
				|| GameState.currentMenu == GameState.highScoreMenu
				|| GameState.currentMenu == GameState.confirmMenu
				|| GameState.currentMenu == GameState.continueMenu
				|| GameState.currentMenu == GameState.creditsMenu) {
			// Dialog-style menus only blank the top 13 and bottom 18 pixel bars. The credits menu
			// also draws scroll arrows and returns.
			g.setColor(0);
			g.fillRect(0, 0, 128, 13);
			g.fillRect(0, 142, 128, 18);
			if (GameState.currentMenu == GameState.creditsMenu) {
				GameState.drawScrollArrows(23, 137);
				return;
			}
		} else {
			try {
				int x0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
				int y0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
				int x1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX
						+ AnimationData.clipWidth
						: 128;
				int y1 = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY
						+ AnimationData.clipHeight
						: 160;
				try {
					g.setClip(x0, y0, x1 - x0, y1 - y0);
				} catch (Exception e) {
					g.setClip(0, 0, 128, 160);
				}
			} catch (Exception e) {
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 13);
			g.fillRect(0, 142, 128, 18);
			// The last two entries are soft keys, so the scan stops at length-3. firstEntry is the
			// first visible entry whose low 16 bits are not 7, and lastEntry ends as the count of
			// visible entries minus one.
			int firstEntry = -1;
			int lastEntry = -1;
			for (int i = 0; i <= GameState.currentMenu.length - 3; i++) {
				if ((GameState.currentMenu[i] & 0x20000) == 0) {
					if (firstEntry == -1 && (GameState.currentMenu[i] & 0xffff) != 7) {
						firstEntry = i;
					}
					lastEntry++;
				}
			}
			// Layout rows are triples with y in the second slot. The box runs from 16 pixels above
			// the first entry to 16 below the last and is filled black with a white outline.
			int top = GameState.currentLayout[firstEntry * 3 + 1] - 14 - 2;
			int bottom = GameState.currentLayout[lastEntry * 3 + 1] + 16;
			g.setColor(0);
			g.fillRect(6, top, 116, bottom - top);
			g.setColor(0x00FFFFFF);
			g.drawRect(6, top, 116, bottom - top);
		}
	}

	/**
	 * Opens the resource pack named by id, filling loadedResources for takeResource.
	 */
	public static void showMessage(String id) {
		GameState.openPack(id, -1L);
	}

	/**
	 * Drops the open pack stream and every untaken resource so the memory can be collected.
	 * takeResource must not be called again until another pack is opened.
	 */
	public static void releaseResources() {
		GameState.packStream = null;
		GameState.loadedResources = (byte[][]) null;
		GameState.loadedCount = 0;
		System.gc();
	}

	/**
	 * Hands over slot id and nulls it, so each slot can be taken once. A second take of the same
	 * slot returns null.
	 */
	public static byte[] takeResource(int id) {
		byte[] data = GameState.loadedResources[id];
		GameState.loadedResources[id] = null;
		return data;
	}

	/**
	 * Resets the selection to 2 for any of the listed dialog menus and leaves it unchanged for all
	 * others. It is used when the game pauses.
	 */
	public static int filterState(int[] menu, int current) {
		if (menu == GameState.soundPromptMenu || menu == GameState.newGameMenu || menu == GameState.loadingMenu
				|| menu == GameState.pauseMenu || menu == GameState.restartMenu || menu == GameState.confirmQuitMenu
				|| menu == GameState.cancelMenu || menu == GameState.loadMenu || menu == GameState.highScoreMenu
				|| menu == GameState.continueMenu || menu == GameState.resultMenu || menu == GameState.exitMenu) {
			return 2;
		}
		return current;
	}

	/**
	 * The first byte is an unsigned length from 0 to 255. That many following bytes are copied
	 * out; for example, a block starting 3, a, b, c returns {a, b, c}.
	 */
	public static byte[] readResourceBlock(int index) {
		byte[] temp = takeResource(index);
		int size = temp[0] & 0xff;
		byte[] dst = new byte[size];
		System.arraycopy(temp, 1, dst, 0, size);
		return dst;
	}

	public static short[] loadShortArray(int index) {
		byte[] temp = takeResource(index);
		return GameState.readShorts(temp, 1, temp[0] & 0xff);
	}

	/**
	 * Format: an unsigned count byte, then for each array a length byte and that many bytes. For
	 * example, 2, 1, x, 2, y, z yields {x} and {y, z}.
	 */
	public static byte[][] loadByteArrays(int index) {
		int pos = 0;
		byte[] temp = takeResource(index);
		byte[][] result = new byte[temp[pos++] & 0xff][];
		for (int i = 0; i < result.length; i++) {
			int len = temp[pos++] & 0xff;
			result[i] = new byte[len];
			System.arraycopy(temp, pos, result[i], 0, len);
			pos += len;
		}
		return result;
	}

	/**
	 * As loadByteArrays, but each length counts shorts, so the read position moves 2*len bytes per
	 * array.
	 */
	public static short[][] loadShortArrays(int index) {
		int pos = 0;
		byte[] temp = takeResource(index);
		short[][] result = new short[temp[pos++] & 0xff][];
		for (int i = 0; i < result.length; i++) {
			int len = temp[pos++] & 0xff;
			result[i] = GameState.readShorts(temp, pos, len);
			pos += len * 2;
		}
		return result;
	}

	/**
	 * As loadByteArrays, but each length counts ints, so the read position moves 4*len bytes per
	 * array.
	 */
	public static int[][] loadIntArrays(int index) {
		int pos = 0;
		byte[] temp = takeResource(index);
		int[][] result = new int[temp[pos++] & 0xff][];
		for (int i = 0; i < result.length; i++) {
			int len = temp[pos++] & 0xff;
			result[i] = GameState.readInts(temp, pos, len);
			pos += len * 4;
		}
		return result;
	}

	/**
	 * Loads the sine table from pack "/a" and seeds the generator from the clock. It runs only
	 * once, since a present table returns at once.
	 */
	private static void initRandom() {
		if (GameState.sineTable != null)
			return;
		showMessage("/a");
		GameState.sineTable = GameState.readSineTable(takeResource(0));
		releaseResources();
		GameState.random = new Random(System.currentTimeMillis());
		System.gc();
	}

	/**
	 * Returns a value from i inclusive to j exclusive, using the absolute value of nextInt modulo
	 * j-i. For example, (0, 4) gives 0 to 3. When i equals j it returns j.
	 */
	public static int randomRange(int i, int j) {
		int len = j - i;
		if (j != i) {
			int val;
			if ((val = GameState.random.nextInt()) < 0)
				val *= -1;
			val %= len;
			val += i;
			return val;
		}
		return j;
	}

	/**
	 * The table holds 256 steps per turn, so 64 is a quarter turn, and cosine(a) reads sine at 64
	 * - a.
	 */
	public static int cosine(int angle) {
		return sine(64 - angle);
	}

	/**
	 * The angle is masked to its low 8 bits, so any int, including a negative one, wraps into the
	 * 256-entry table.
	 */
	public static int sine(int angle) {
		return GameState.sineTable[angle & 0xff];
	}

	/**
	 * Computes floor(sqrt(v)) for non-negative v one result bit at a time, from bit 15 down to bit
	 * 0. At each step the code keeps the bit when the remainder still holds (2t + b)*b, which is
	 * (t+b)^2 - t^2. For example, v = 10 gives t = 2 at b = 2 (remainder 6), then t = 3 at b = 1
	 * (remainder 1).
	 */
	public static int integerSqrt(int v) {
		long t = 0, b = 0x8000, c = 15;
		do {
			// The shift by c equals multiplying by b, because b is 2^c throughout; both are halved
			// together.
			long shifted = ((t << 1) + b) << (int)c--;
			if (v >= shifted) {
				t += b;
				v = (int)(v - shifted);
			}
		} while ((b >>= 1) > 0);

		return (int)t;
	}

	/**
	 * Repaints only the dance HUD parts whose bits are set in dirtyFlags, then clears all flags.
	 * Bit 0 is the header sprite, bit 1 the rating and score bar, bit 2 the step row, and bit 3
	 * the arrow pad. All 16 low bits set means a full repaint with background, title and cash.
	 */
	private static void paintHud(Graphics g) {
		AnimationData.clipX = 0;
		AnimationData.clipY = 0;
		AnimationData.clipWidth = 128;
		AnimationData.clipHeight = 160;
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		if ((GameState.dirtyFlags & 0xffff) == 0xffff) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 128, 160);
			if (GameState.titleTextId != -1) {
				GameState.menuFont.drawText(loadResource(GameState.titleTextId), 128 / 2, 2, 17);
			}
			GameState.menuFont.drawString(new StringBuffer().append(AnimationData.toText(loadResource(149))).append(GameState.formatCash(GameState.cash[GameState.profile] + GameState.pendingCash)).toString(), 1, 159, 36);
			if (GameState.danceState == 1) {
				GameState.drawSoftKeyLabels(46, 7);
			}
		}
		if ((GameState.dirtyFlags & (1 << 0)) != 0) {
			GameState.spriteSets[3].drawFrame(30, 2, 7, 0);
		}
		if ((GameState.dirtyFlags & (1 << 1)) != 0) {
			int iStar;
			iStar = 0;
			// Ratings step at 35, 50, 75 and 100 percent. For example, a score of 60 selects text
			// 362.
			if (GameState.danceScore >= 100)
				iStar = 4;
			else if (GameState.danceScore >= 75)
				iStar = 3;
			else if (GameState.danceScore >= 50)
				iStar = 2;
			else if (GameState.danceScore >= 35)
				iStar = 1;
			GameState.menuFont.drawText(GameState.concat((loadResource(359)), loadResource(360 + iStar)), 22 + 8, 8 + 3, 20);

			g.setColor(-7126779);
			g.drawRect(41, 19, 65, 4);
			g.setColor(-694769);
			g.drawRect(42, 20, 63, 2);
			// The gradient stretches with the score. At a score of 50 the divisor is 62, so the
			// right end (i = 104) gets t = 250. At 100 the divisor is 124, and the bar ends near
			// the middle of the blend. Below 50 the blend ends before the right end, and t stays
			// at 255 from there; at 0 the divisor is kept at 1.
			for (int i = 43; i < 105; i++) {
				g.setColor(blendColor(-9433072, -14651376, Math.min(255, (
						i - 41 - 2) * 255 / Math.max(1, 62 + (GameState.danceScore - 50) * 62 / 50))
				));
				g.drawLine(i, 21, i, 22);
			}
			GameState.menuFont.drawString(new StringBuffer().append("").append(GameState.danceScore).append("%").toString(), 65 + 8, 24, 17);
		}
		if ((GameState.dirtyFlags & (1 << 2)) != 0) {
			drawOverlayRow();
			// Centres a row of 10-pixel cells with 1-pixel gaps. For example, 8 steps need 87
			// pixels, so the row starts at x 20. Steps already played show their beat, the current
			// step shows marker -1, and later ones show -2.
			int iStartX = 128 - (GameState.danceSteps * 10 + 1 * (GameState.danceSteps - 1)) >> 1;
			for (int i = 0; i < GameState.danceSteps; i++) {
				byte arrowType = -2;
				boolean isPlayable = false;
				if (i == GameState.beatIndex) {
					arrowType = -1;
				} else if (i < GameState.beatIndex) {
					isPlayable = true;
					arrowType = GameState.beatSequence[i];
				}
				GameLoop.drawArrow(iStartX + i * (10 + 1) + 5, 142 + 1, arrowType, isPlayable ? 1 : 0, false);
			}
		}
		// A pending flash lights the panel whose bit matches flashKey and counts flashFrames down.
		// The skip key lights from live input, which is ignored during a message or once the
		// demonstration is past 300.
		if ((GameState.dirtyFlags & (1 << 3)) != 0 || GameState.flashFrames >= 0) {
			int keys = GameState.keysPressed;
			if (GameState.danceState == 3 && GameState.danceTimer > 300L)
				keys = 0;
			else if (GameState.messageText != "") {
				keys = 0;
			}
			int flashType = 0;
			if (GameState.flashFrames > 0) {
				flashType = GameState.flashKey;
				GameState.flashFrames--;
			}
			GameLoop.drawArrow(85 - 40, 46 + 19, 4, (1 << flashType & 0x10) != 0 ? 2 : 1, true);
			GameLoop.drawArrow(85 - 2, 46 + 19, 6, (1 << flashType & 0x40) != 0 ? 2 : 1, true);
			GameLoop.drawArrow(85 - 21, 46, 2, (1 << flashType & 0x4) != 0 ? 2 : 1, true);
			GameLoop.drawArrow(85 - 21, 46 + 38, 8, (1 << flashType & 0x100) != 0 ? 2 : 1, true);
			GameLoop.drawArrow(85 - 21, 46 + 66, 0, (keys & 0x1) != 0 ? 2 : 1, true);

			GameState.drawLabel(85 - 21, 46 + 73, loadResource(358));
			GameState.drawLabel(85 - 21, 46 + 82, AnimationData.toBytes(GameState.formatCash(100 * GameState.skipCosts[GameState.skipCostLevel])));
		}
		// While a message is up, the bottom bar is redrawn black with a red rule so the message
		// soft keys replace the dance labels.
		if (GameState.messageText != "") {
			g.setColor(0x00000000);
			g.fillRect(0, 142, 128, 18);
			g.setColor(0xff0000);
			g.fillRect(0, 144, 128, 1);
			GameState.drawSoftKeys(g, 7, 75, 76);
		}
		GameState.dirtyFlags = 0;
	}

	/**
	 * Draws the frame behind each step cell with the same centring as the step row: the left end,
	 * the middle pieces, and the right end.
	 */
	public static void drawOverlayRow() {
		int gemXBase = 128 - (GameState.danceSteps * 10 + 1 * (GameState.danceSteps - 1)) >> 1;
		for (int i = 0; i < GameState.danceSteps; i++) {
			int overlayType = 19;
			if (i == 0)
				overlayType = 18;
			if (i == GameState.danceSteps - 1)
				overlayType = 20;
			GameState.spriteSets[3].drawFrame(overlayType, gemXBase + i * (10 + 1) + 5, 142 + 1, 0);
		}
	}

	/**
	 * Shows the mission's briefing text (index capped at 39) at the top, then the summary text
	 * paged 15 lines at a time from y 80. The more-pages soft key appears only while later pages
	 * remain.
	 */
	public static void paintSummary(Graphics g) {
		g.setColor(0);
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.fillRect(0, 0, 128, 160);
		GameState.activeFont.setPalette(3);
		if (GameState.missionId >= 0) {
			int missionIndex = GameState.missionId;
			if (missionIndex >= 39)
				missionIndex = 39;
			else if (missionIndex >= 38)
				missionIndex = 38;
			byte[] tmp = loadResource(314 + missionIndex);
			GameState.activeFont.setPalette(3);
			short[] lines = GameState.activeFont.wrapText(tmp, 116 + 2);
			GameState.activeFont.drawWrapped(tmp, lines, 128 / 2, 5, 0, -1, 17);
		}
		byte[] fmt = AnimationData.toBytes(GameState.summaryText);
		GameState.activeFont.setPalette(0);
		short[] summaryLines = GameState.activeFont.wrapText(fmt, 116 + 2);
		// textLineCount comes from the wrap result's first entry. For example, 32 lines give pages
		// 0 to 2, because (32-1)/15 = 2.
		GameState.textLineCount = summaryLines[0];
		GameState.activeFont.drawWrapped(fmt, summaryLines, 128 / 2, 80, GameState.textPage * 15, 15, 3);
		if (GameState.textPage < (GameState.textLineCount - 1) / 15)
			GameState.drawSoftKeys(g, 46, 75, 7);
		else
			GameState.drawSoftKeyLabels(46, 7);
	}

	/**
	 * The close keys play sound 13 and close the dialog. The page keys advance one page, but never
	 * past the last one computed by paintSummary.
	 */
	public static void handleSummaryInput() {
		if ((GameState.keysPressed & 0x408000) != 0) {
			startSfx(13);
			GameState.closeDialog();
		}
		if ((GameState.keysPressed & 0x4020) != 0) {
			if (GameState.textPage < (GameState.textLineCount - 1) / 15) {
				GameState.textPage++;
			}
		}
	}

	/**
	 * Rebuilds the help screen in the back buffer only while dirtyFlags is non-zero, then blits
	 * the buffer every call. The alternate help text is used while altHelpPending is positive.
	 */
	public static void paintOverlay(Graphics g) {
		if (GameState.dirtyFlags != 0) {
			AnimationData.setTarget(GameState.bufferGraphics);
			try {
				GameState.bufferGraphics.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				GameState.bufferGraphics.setClip(0, 0, 128, 160);
			}
			GameState.bufferGraphics.setColor(0);
			GameState.bufferGraphics.fillRect(0, 0, 128, 160);
			int textID = GameState.helpTextId;
			if (GameState.altHelpPending > 0) {
				textID = GameState.altHelpTextId;
			}
			byte[] textBytes = loadResource(textID);
			short[] lines = GameState.activeFont.wrapText(textBytes, 120);
			GameState.textLineCount = lines[0];
			GameState.activeFont.drawWrapped(textBytes, lines, 128 / 2, 80, GameState.textPage * 15, 15, 3);
			GameState.drawSoftKeyLabels(7, 53 - 5);
			GameState.dirtyFlags = 0;
			AnimationData.resetTarget();
		}
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
	}

	/**
	 * The close keys play sound 13 and close the help dialog.
	 */
	public static void handleOverlayInput() {
		if ((GameState.keysPressed & 0x408000) != 0) {
			startSfx(13);
			GameState.closeDialog();
		}
	}

	/**
	 * Computes menu row positions into directLayout or bufferedLayout, whichever the render mode
	 * uses. Rows are 14 pixels tall and centred in the 160-pixel screen.
	 */
	private static void layoutMenu() {
		// Hidden entries (bit 0x20000) among the items are subtracted. A title, meaning entry 0
		// whose low 16 bits are not 7, adds three rows of space.
		GameState.menuRows = GameState.currentMenu.length - 3;
		for (int i = 1; i < GameState.currentMenu.length - 2; i++) {
			if ((GameState.currentMenu[i] & 0x20000) != 0)
				GameState.menuRows--;
		}
		boolean hasTitle = false;
		if ((GameState.currentMenu[0] & 0xffff) != 7) {
			hasTitle = true;
			GameState.menuRows += 3;
		}
		GameState.menuHeight = (9 + 5) * GameState.menuRows;
		// For example, four visible items plus a title make 7 rows, 98 pixels tall, so topY is 31
		// and the title sits at y 42.
		int topY = 160 - GameState.menuHeight >> 1;
		int[] layoutRef = GameState.directLayout;
		if (!GameState.directRender)
			layoutRef = GameState.bufferedLayout;
		if (hasTitle)
			layoutRef[1] = topY + (9 + 5) / 2 + 2 + 2;
		for (int i = 0; i < GameState.menuRows; i++) {
			// With a title, the first two rows are spacing, so row i fills item slot i-2. The y
			// goes into the second int of slot triple 3 + slot*3.
			int slot = i;
			if (hasTitle)
				slot = i - 2;
			if (slot >= 0)
				layoutRef[3 + slot * 3 + 1] = topY + i * (9 + 5) + 1 + (9 + 5) / 2;
		}
	}

	/**
	 * When paused, the hover is cleared and dialog menus reset to selection 2. While a popup is
	 * showing, any key dismisses it and sets loadStep to -1, which makes the next paintFrame do a
	 * full repaint; otherwise normal menu input runs.
	 */
	public static void updateMenuState() {
		if (GameState.paused) {
			GameState.menuHighlight = -1;
			GameState.menuSelection = filterState(GameState.currentMenu,
					GameState.menuSelection);
		}
		if (GameState.loadStep == 1 && GameState.currentMenu == GameState.mainMenu)
			GameState.askSoundOnStart = false;
		if (GameState.popupTextId >= 0) {
			if (GameState.keysPressed != 0) {
				GameState.popupTextId = -1;
				GameState.loadStep = -1;
			}
		} else {
			GameScreen.handleMenuInput();
		}
	}

	/**
	 * In menus loadStep acts as the repaint request: -1 becomes 0, and 0 triggers a full repaint.
	 * Direct mode paints on g; buffered mode paints into the back buffer and blits it. Items are
	 * then drawn on g, and any popup text is drawn last in a box.
	 */
	public static void paintFrame(Graphics g) {
		if (GameState.loadStep == -1)
			GameState.loadStep = 0;
		layoutMenu();
		if (GameState.directRender) {
			AnimationData.clipX = 0;
			AnimationData.clipY = 0;
			AnimationData.clipWidth = 128;
			AnimationData.clipHeight = 160;
			try {
				g.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				g.setClip(0, 0, 128, 160);
			}
			if (GameState.loadStep == 0) {
				try {
					GameScreen.drawMenuScreen(g);
					paintMenu(g, false);
					GameLoop.drawMenuHeader(g);
					GameScreen.updateMenuAnimation();
					renderFrame(g);
				} catch (Exception e) {
					// If the full direct repaint throws, both redraw counters and loadStep are set
					// to -1 so the next frame tries the full repaint again.
					GameState.menuRedraw = GameState.softKeyRedraw = -1;
					GameState.loadStep = -1;
				}
			} else if (GameState.menuRedraw != 0) {
				GameLoop.drawMenuHeader(g);
				GameScene.drawMenuItems(g, GameState.menuHighlight, true);
				GameState.menuRedraw = 0;
			}
		} else {
			if (GameState.loadStep == 0) {
				AnimationData.setTarget(GameState.bufferGraphics);
				GameLoop.drawMenuBackdrop();
				GameScreen.updateMenuAnimation();
				renderFrame(GameState.bufferGraphics);
				AnimationData.setTarget(g);
				GameState.menuRedraw = 0;
			} else if (GameState.menuRedraw != 0) {
				GameScene.drawMenuItems(GameState.bufferGraphics, GameState.menuHighlight, false);
				GameState.menuRedraw = 0;
			}
			g.drawImage(GameState.bufferImage, 0, 0, 20);
		}
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		AnimationData.setTarget(g);
		GameScene.drawMenuItems(g, GameState.menuSelection, GameState.directRender);
		// The popup is drawn as an outlined white box about 115x49 pixels, with text wrapped to
		// 111 pixels and centred on the screen.
		if (GameState.popupTextId > 0) {
			try {
				g.setClip(0, 0, 128, 160);
			} catch (Exception e) {
				g.setClip(0, 0, 128, 160);
			}
			g.setColor(0);
			g.drawRect(6, 55, 115, 48 + 1);
			g.setColor(0xffffff);
			g.fillRect(6 + 1, 55 + 1, 115 - 1, 48);
			GameState.menuFont.drawTextBox(loadResource(GameState.popupTextId), 128 / 2, 160 / 2, 3, 115 - 4, false);
		}
	}

	/**
	 * Allocates the 16-slot sound table on first use and clears both track markers. Each call
	 * reopens pack "/n" and takes slot index; the caller must release the pack afterwards.
	 */
	public static void loadNoteSet(int index) {
		if (index == 15)
			return;
		if (GameState.soundData == null) {
			GameState.soundData = new byte[16][];
			GameState.interruptedTrack = GameState.currentTrack = -1;
		}
		showMessage("/n");
		GameState.soundData[index] = takeResource(index);
	}

	public static void releaseNoteSet(int index) {
		if (GameState.soundData != null)
			GameState.soundData[index] = (byte[]) null;
	}

	/**
	 * Plays the effect with its stored parameters from sfxParams.
	 */
	public static void startSfx(int index) {
		GameState.playSound(index, GameState.sfxParams[index]);
	}

	public static void stopSound() {
		GameState.stopAudio(255);
	}

	/**
	 * Starts at most one pending track per call. A queued track moves to the request only while
	 * audio is not busy, and a request wins over the fallback. Each is cleared once used.
	 */
	public static void playMusic() {
		if (GameState.queuedTrack != -1 && !GameState.audioBusy) {
			GameState.requestedTrack = GameState.queuedTrack;
			GameState.queuedTrack = -1;
		}

		int musicIndex = -1;
		if (GameState.requestedTrack != -1) {
			musicIndex = GameState.requestedTrack;
			GameState.requestedTrack = -1;
		} else if (GameState.fallbackTrack != -1) {
			musicIndex = GameState.fallbackTrack;
			GameState.fallbackTrack = -1;
		}
		if (musicIndex == -1)
			return;

		int track = musicIndex;
		Player player = GameState.musicPlayer;
		int prevStream = GameState.currentTrack;
		try {
			// A new track stops the current audio and builds a new player from the stored bytes.
			// Data starting with the standard MIDI header "MThd" is played as MIDI; anything else
			// as WAV.
			if (prevStream != track) {
				GameState.stopAudio(2);

				String format = "audio/x-wav";
				if ((char) GameState.soundData[track][0] == 'M'
						&& (char) GameState.soundData[track][1] == 'T'
						&& (char) GameState.soundData[track][2] == 'h'
						&& (char) GameState.soundData[track][3] == 'd') {
					format = "audio/midi";
				}

				if (player != null)
					player.close();
				player = Manager.createPlayer(new ByteArrayInputStream(
						GameState.soundData[track]), format);
			}
			if (player == null)
				return;

			if (prevStream != track) {
				GameState.currentTrack = track;
				player.realize();
				player.prefetch();
			}

			// Every track except 1 gets a loop count of 1.
			if (track != 1)
				player.setLoopCount(1);

			// Volume levels 0 to 3 map to 0, 33, 66 and 99 on the 0 to 100 VolumeControl scale.
			GameState.musicPlayer = player;
			((VolumeControl) ((Controllable) GameState.musicPlayer)
					.getControl("VolumeControl")).setLevel(33 * GameState.volumeLevel);
			player.start();
		} catch (Exception e) {
			// If playback fails, a track below 5 is recorded as interrupted; any other is recorded
			// as current, so the same request does not rebuild its player next time.
			if (track < 5)
				GameState.interruptedTrack = track;
			else
				GameState.currentTrack = track;
		}
	}

	/**
	 * Reports true only when the low byte of mask is non-zero and the music player is in the
	 * started state (400).
	 */
	public static boolean isPlaying(int mask) {
		if ((mask & 0xff) != 0 && GameState.musicPlayer != null) {
			if (GameState.musicPlayer.getState() == 400)
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * While music plays, the current track is remembered as interrupted. Track 0 is also queued
	 * again so playMusic restarts it.
	 */
	public static void resumeMusic() {
		if (isPlaying(1)) {
			GameState.interruptedTrack = GameState.currentTrack;
			if (GameState.interruptedTrack == 0)
				GameState.queuedTrack = GameState.interruptedTrack;
		}
	}

	/**
	 * Cycles the volume through 0, 1, 2, 3 and back to 0, stopping all sound. On the sound menu at
	 * a non-zero level it plays a preview: effect 13 when rendering directly, effect 0 otherwise.
	 */
	public static void toggleVolume() {
		GameState.volumeLevel++;
		GameState.volumeLevel %= 4;
		stopSound();
		if (GameState.volumeLevel != 0) {
			if (GameState.currentMenu == GameState.soundMenu) {
				if (GameState.directRender) {
					startSfx(13);
					return;
				}
				startSfx(0);
			}
		}
	}

	/**
	 * Draws the title frames over black. The prompt text switches palette every 8 frames,
	 * following bit 3 of frameCounter, which makes it blink.
	 */
	public static void paintTitle(Graphics g) {
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		try {
			g.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			g.setClip(0, 0, 128, 160);
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		GameState.titleSprite.drawFrame(0, 128 / 2, 160 / 2, 0);
		GameState.titleSprite.drawFrame(1, 128 / 2, 160 / 2, 0);
		GameState.mainFont.setPalette((GameState.frameCounter & 0x8L) == 0L ? 3 : 0);
		GameState.mainFont.drawText(loadResource(5), 128 / 2, 120, 17);
	}

	/**
	 * Either key in mask 0x4020 leaves the title for the main menu.
	 */
	public static void handleTitleInput() {
		if ((GameState.keysPressed & 0x4020) != 0) {
			GameState.setScreen(3);
			GameState.openMenu(GameState.mainMenu, GameState.bufferedLayout);
		}
	}

	/**
	 * Drops the combo by one level. At 0 or below the level and bonus become 0; otherwise the
	 * bonus is read from the table and a message is queued. The multiplier is taken from its table
	 * at the final level.
	 */
	public static void decrementCombo() {
		GameState.comboLevel--;
		GameState.dirtyFlags |= 0x10;
		if (GameState.comboLevel <= 0) {
			GameState.comboBonus = GameState.comboLevel = 0;
		} else {
			GameState.comboBonus = GameState.comboBonusTable[GameState.comboLevel];
			queueMessage(new StringBuffer().append(AnimationData.toText(loadResource(92))).append(" -").toString(), 1, true);
		}
		GameState.comboMultiplier = GameState.comboMultiplierTable[GameState.comboLevel];
	}

	/**
	 * Score = min(25, cash/100000) + 75*perfect/60, where perfect counts mission results equal to
	 * 2. For example, 1,234,567 cash gives 12, and 30 perfect missions add 37, for 49.
	 */
	public static byte computeScore() {
		int score = 25 > (GameState.cash[GameState.profile]
				+ GameState.pendingCash) / 100000 ? (GameState.cash[GameState.profile]
						+ GameState.pendingCash) / 100000 : 25;
		int perfectCount = 0;
		for (int i = 0; i < 60; i++) {
			int result;
			// Results are packed four per byte, two bits each, lowest pair first. Mission i is
			// bits (i%4)*2 of byte i/4, so 60 missions use 15 bytes.
			if ((result = (GameState.missionResults[i / 4] & 0xff) >> (i % 4) * 2 & 3) == 2)
				perfectCount++;
		}
		score = score + 75 * perfectCount / 60;
		return (byte) score;
	}

	/**
	 * Each counter packs a refill count in its high 16 bits and a value in its low 16. When the
	 * value is empty and refills remain, one refill is used. For example, 0x00020000 with a refill
	 * of 5 becomes 0x00010005.
	 */
	public static void refreshCounters() {
		for (int i = 1; i < 5; i++) {
			int v;
			if (((v = GameState.profileCounters[GameState.profile][i]) & 0xffff) == 0
					&& (v & 0xffff0000) != 0) {
				v -= 1 << 16;
				int flags;
				flags = v & ~0xffff;
				v = flags + GameState.counterRefills[i];
				GameState.profileCounters[GameState.profile][i] = v;
			}
		}
	}

	/**
	 * Draws the closing-window transition. A black frame closes toward the centre of the 129-pixel
	 * play area, with a gray gradient band across y 57 to 100, the player and text 96 drawn over
	 * it, and the HUD bars blanked last.
	 */
	public static void paintTransition() {
		if (GameState.stateFrame < 0)
			GameState.stateFrame = 0;
		// The window shrinks by 3/80 of its size per frame and is clamped at 0. For example, frame
		// 26 leaves 128 - 124 = 4 pixels of width, and frame 27 closes it.
		int squareW = 0 > 128 - 128 * GameState.stateFrame
				* 3 / 80 ? 0 : 128 - 128 * GameState.stateFrame * 3
						/ 80;
		int squareH = 0 > 129 - 129 * GameState.stateFrame
				* 3 / 80 ? 0 : 129 - 129 * GameState.stateFrame * 3
						/ 80;
		int squareX = 0 + (128 - squareW) / 2;
		int squareY = 13 + (129 - squareH) / 2;
		int cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
		int cy0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
		int cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX
				+ AnimationData.clipWidth
				: 128;
		int cy1 = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY
				+ AnimationData.clipHeight
				: 160;
		try {
			GameState.screenGraphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 13, 128, squareY - 13);
		GameState.screenGraphics.fillRect(0, squareY, squareX - 0, squareH);
		GameState.screenGraphics.fillRect(squareX + squareW, squareY, 128 - squareX
				- squareW, squareH);
		GameState.screenGraphics.fillRect(0, squareY + squareH, 128, 129);
		GameState.screenGraphics.fillRect(0, 0, 128, 13);
		GameState.screenGraphics.fillRect(0, 142, 128, 18);
		// The band is drawn in 3-pixel stripes whose gray rises from 0 toward 150 across the
		// width.
		for (int i = 0; i < 128; i += 3) {
			GameState.screenGraphics.setColor(150 * i / 128, 150 * i / 128, 150 * i / 128);
			GameState.screenGraphics.fillRect(i, 57, 3, 43);
		}
		GameState.screenGraphics.setColor(200, 200, 200);
		GameState.screenGraphics.drawLine(0, 57, 128, 57);
		GameState.screenGraphics.setColor(0, 0, 0);
		GameState.screenGraphics.drawLine(0, 100, 128, 100);
		if (GameState.player != null) {
			GameState.spriteSets[9].drawFrame(0, (GameState.player.posX >> 8) + GameState.screenOffsetX, (GameState.player.posY >> 8) + GameState.screenOffsetY + 2, 0);
			GameState.player.paint(false);
		}
		GameState.bigFont.drawText(loadResource(96), 64, 79, 3);
		cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
		cy0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
		cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX
				+ AnimationData.clipWidth
				: 128;
		cy1 = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY
				+ AnimationData.clipHeight
				: 160;
		try {
			GameState.screenGraphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 0, 128, 25);
		GameState.screenGraphics.fillRect(0, 142, 128, 18);
		GameState.drawSoftKeys(GameState.screenGraphics, -1, 75, -1);
	}

	/**
	 * Draws the failure band: red falls from 146 toward 0 across the width while green and blue
	 * rise from 10 toward 40. Text 97 goes over it, then the HUD bars are blanked and the soft
	 * keys redrawn.
	 */
	public static void paintFailBanner() {
		for (int i = 0; i < 128; i += 3) {
			GameState.screenGraphics.setColor(255 - (109 + 146 * i / 128), 10 + 30 * i / 128, 10 + 30 * i / 128);
			GameState.screenGraphics.fillRect(i, 57, 3, 43);
		}
		GameState.screenGraphics.setColor(255, 100, 100);
		GameState.screenGraphics.drawLine(0, 57, 128, 57);
		GameState.screenGraphics.setColor(35, 0, 0);
		GameState.screenGraphics.drawLine(0, 100, 128, 100);
		GameState.bigFont.setPalette(3);
		GameState.bigFont.drawText(loadResource(97), 64, 79, 3);
		GameState.bigFont.setPalette(0);
		int cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
		int cy0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
		int cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth : 128;
		int cy1 = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY + AnimationData.clipHeight : 160;
		try {
			GameState.screenGraphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 0, 128, 25);
		GameState.screenGraphics.fillRect(0, 142, 128, 18);
		GameState.drawSoftKeys(GameState.screenGraphics, -1, 75, -1);
	}

	/**
	 * Draws the result screen: a win shows its title and amount, and a loss shows its reason. It
	 * plays the result sound once and shows the continue prompt as roundTimer runs down. Once the
	 * timer ends and stateFrame passes 62, the round is cleared or, on a failed challenge, the
	 * player's energy is drained.
	 */
	public static void paintRoundResult() {
		if (GameState.roundResult > 0) {
			GameState.challengeMode = false;
			if (GameState.roundResult != 2) {
				int y;
				if (GameState.stateFrame > 10) {
					GameState.bigFont.setPalette(0);
					y = 50;
					int sprite = 44 + 74;
					// The win title is text 118, or 121 for mission 1001. It appears after 10
					// frames; the amount appears after 26 frames and its flanking icons after 20,
					// except for results 1 and 2.
					if (GameState.missionId == 1001)
						sprite += 3;
					byte[] tmp = loadResource(sprite);
					GameState.bigFont.drawText(tmp, 128 / 2, y, 3);
				}
			}
			if (GameState.roundResult != 1 && GameState.roundResult != 2) {
				if (GameState.stateFrame > 20 + 6)
					GameState.scoreFont.drawString((new StringBuffer().append("+").append(GameLoop.formatNumber(GameState.roundResult))).toString(), 128 / 2, 72, 3);
				if (GameState.stateFrame > 20) {
					GameState.spriteSets[7].drawFrame(5, (128 - AnimationData.lastTextWidth - 22) / 2,
							72, 0);
					GameState.spriteSets[7].drawFrame(5, (128 + AnimationData.lastTextWidth + 22) / 2,
							72, 0);
				}
			}
		} else {
			// The failure title is text 119, or 122 when failedByTime is set. A reason text, if
			// set, is appended after a newline.
			int sprite = 116 + 3;
			if (GameState.failedByTime)
				sprite += 3;
			byte[] tmp = loadResource(sprite);
			if (GameState.failReasonTextId != -1) {
				byte[] withNewline;
				tmp = GameState.concat(
						(withNewline = GameState.concat(
								tmp,
								AnimationData.toBytes("\n"))),
						loadResource(GameState.failReasonTextId));
			}
			short[] lines = GameState.bigFont.wrapText(tmp, 116 + 8);
			GameState.bigFont.setPalette(0);
			GameState.bigFont.drawWrapped(tmp, lines, 128 / 2, 45 + 13, 0, -1, 3);
		}
		// roundTimer equal to 5000 means the result has just been set, so the one-shot flag is
		// re-armed. On the first frame after that, the sound plays and the profile snapshot, HUD
		// and message queue are reset.
		if (GameState.roundTimer == 5000) {
			GameState.resultSoundPlayed = false;
		} else if (!GameState.resultSoundPlayed) {
			if (GameState.roundResult > 0)
				startSfx(3);
			else
				startSfx(4);
			GameState.profileSnapshot = GameState.profileSnapshots[GameState.profile];
			GameScene.setHudVisible(true);
			clearMessages();
			GameState.resultSoundPlayed = true;
		}
		if (GameState.roundTimer < 3000) {
			GameState.drawPrompt(112, 160 - (16 + 16));
			GameState.bigFont.setPalette(0);
			GameState.bigFont.drawText(loadResource(120), 128 / 2, 120, 3);
		}
		if (GameState.roundTimer <= 0) {
			if (GameState.stateFrame > 62) {
				GameState.dirtyFlags = -1;
				if (GameState.challengeMode && GameState.roundResult <= 0) {
					GameState.playerControl = false;
					GameState.player.energy = 0;
				} else {
					GameState.roundResult = 0;
					GameState.missionId = -1;
					GameState.messageText = "";
					GameState.subMessageText = "";
					GameState.messageScroll = 0;
				}
			}
		}
		clearHudBars(false);
	}

	/**
	 * Draws the top mission bar and returns true when it should warn. The bar is up to 36 pixels
	 * inside a white box. The warning adds a red screen border and dirty bit 0x200. It is skipped
	 * in challenge mode, without a mission, or while a fullscreen message shows.
	 */
	public static boolean paintStatusBar() {
		boolean ret = false;
		if (!GameState.challengeMode) {
			if (GameState.missionId >= 0 && GameState.statusBarVisible) {
				if ((GameState.targetHealth >= 0 || GameState.roundResult == 0 && GameState.roundTimer > 0)
						&& (!GameState.fullscreenView || GameState.messageText == "")) {
					int cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
					int cy0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
					int cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX
							+ AnimationData.clipWidth
							: 128;
					int cy1 = 25 > AnimationData.clipY
							+ AnimationData.clipHeight ? AnimationData.clipY
							+ AnimationData.clipHeight
							: 25;
					try {
						GameState.screenGraphics.setClip(cx0, cy0, cx1 - cx0, cy1
								- cy0);
					} catch (Exception e) {
						GameState.screenGraphics.setClip(0, 0, 128, 160);
					}
					GameState.screenGraphics.setColor(0);
					GameState.screenGraphics.fillRect(0, 5 + 5, 128, 14 + 1);
					if (GameState.objectiveLabel != null) {
						AnimationData.setTarget(GameState.screenGraphics);
						GameState.activeFont.setPalette(0);
						GameState.activeFont.drawString(GameState.objectiveLabel, 3, 44 - 32, 6);
						AnimationData.resetTarget();
					}
					if (GameState.objectiveType == 34) {
						GameState.activeFont.setPalette(0);
						GameState.activeFont.drawString(GameState.formatCash(GameState.collectedCount), (49 - 16),
								20, 6);
					} else {
						GameState.screenGraphics.setColor(16777215);
						GameState.screenGraphics.fillRect(3, 3, 20 * 2 - 2, 6);
						GameState.screenGraphics.setColor(16711680);
						int x_w = 0;
						// Negative targetHealth means a timer mission, where the bar shows
						// roundTimer against targetHealthMax and warns below a fifth. For example,
						// 1500 of 10000 fills 5 pixels and warns.
						if (GameState.targetHealth < 0) {
							x_w += 36 * GameState.roundTimer / GameState.targetHealthMax;
							if (GameState.roundTimer * 5 < GameState.targetHealthMax)
								ret = true;
						} else {
							// Objective type 2 warns above half, type 13 outside the middle half,
							// and every other type below a fifth.
							if (GameState.objectiveType == 2)
								ret = GameState.targetHealth * 2 > GameState.targetHealthMax;
							else if (GameState.objectiveType == 13) {
								ret = (GameState.targetHealth * 4 < GameState.targetHealthMax)
										|| (GameState.targetHealth * 4 > GameState.targetHealthMax * 3);
							} else {
								ret = GameState.targetHealth * 5 < GameState.targetHealthMax;
							}
							// A warning bar blinks by drawing zero width on frames where
							// frameCounter % (1 + 30*health/max) is 0. For example, 10 of 100
							// gives every fourth frame, and 0 gives every frame.
							if (ret
									&& GameState.frameCounter
									% (1 + 30 * GameState.targetHealth / GameState.targetHealthMax) == 0L) {
								x_w += 0;
							} else {
								x_w += 36 * GameState.targetHealth / GameState.targetHealthMax;
							}
						}
						int y_h = 4;
						GameState.screenGraphics.fillRect(4, 4, x_w, y_h);
						if (ret) {
							cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
							cy0 = 0 > AnimationData.clipY ? 0 : AnimationData.clipY;
							cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX
									+ AnimationData.clipWidth
									: 128;
							cy1 = 160 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY
									+ AnimationData.clipHeight
									: 160;
							try {
								GameState.screenGraphics.setClip(cx0, cy0, cx1
										- cx0, cy1
										- cy0);
							} catch (Exception e) {
								GameState.screenGraphics.setClip(0, 0, 128, 160);
							}
							GameState.screenGraphics.setColor(16711680);
							GameState.screenGraphics.drawRect(0, 0, 127, 159);
							GameState.dirtyFlags |= 0x200;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Blanks the top 13-pixel bar when show is true and the bottom 18-pixel bar when it is false.
	 * setColor ignores the high byte, so 0xff000000 is plain black.
	 */
	public static void setOverlayVisible(boolean show) {
		if (show) {
			GameState.screenGraphics.setColor(0xff000000);
			GameState.screenGraphics.fillRect(0, 0, 128, 13);
		} else {
			GameState.screenGraphics.setColor(0xff000000);
			GameState.screenGraphics.fillRect(0, 142, 128, 18);
		}
	}

	/**
	 * Fills red across the full width strictly between y0 and y1. It then draws a light line at y0
	 * and a dark line at y1, both only from x0 to x1.
	 */
	public static void drawHudLine(int x0, int y0, int x1, int y1) {
		y0++;
		int fillHeight = y1 - y0;
		GameState.screenGraphics.setColor(0xff0000);
		GameState.screenGraphics.fillRect(0, y0, 128, fillHeight);
		y0--;
		GameState.screenGraphics.setColor(237, 155, 178);
		GameState.screenGraphics.drawLine(x0, y0, x1, y0);
		GameState.screenGraphics.setColor(54, 20, 57);
		GameState.screenGraphics.drawLine(x0, y1, x1, y1);
	}

	/**
	 * With clearQueue the head message is replaced in place and the rest are kept, with the count
	 * at least 1. Otherwise the text is appended, and when that would exceed five, the oldest are
	 * dropped first.
	 */
	public static void queueMessage(String text, int priority, boolean clearQueue) {
		if (clearQueue) {
			GameState.messageAge = 0;
			GameState.messageQueue[0] = text;
			GameState.messagePriorities[0] = priority;
			if (GameState.messageCount == 0)
				GameState.messageCount = 1;
			GameState.dirtyFlags |= 0x1;
		} else {
			GameState.messageCount++;
			// For example, with five queued the count becomes 6, one dequeue shifts everything
			// down to 5, and the new text lands in slot 4.
			for (; GameState.messageCount > 5; dequeueMessage())
				;
			GameState.messageQueue[GameState.messageCount - 1] = text;
			GameState.messagePriorities[GameState.messageCount - 1] = priority;
			if (GameState.messageCount == 1) {
				GameState.messageAge = 0;
				GameState.dirtyFlags |= 0x1;
			}
		}
	}

	/**
	 * Removes the head by shifting slots 1 to 4 down one place and marks the message area dirty.
	 * It does nothing on an empty queue.
	 */
	public static void dequeueMessage() {
		if (GameState.messageCount > 0) {
			GameState.messageCount--;
			for (int i = 1; i < 5; i++) {
				GameState.messageQueue[i - 1] = GameState.messageQueue[i];
				GameState.messagePriorities[i - 1] = GameState.messagePriorities[i];
			}
			GameState.dirtyFlags |= 0x1;
		}
	}

	public static void clearMessages() {
		for (; GameState.messageCount > 0; dequeueMessage())
			;
	}

	/**
	 * Blanks the top 25 and bottom 18 pixel bars, optionally redraws the soft keys, then limits
	 * the clip to the play area from y 13 to 142 inside the AnimationData clip.
	 */
	public static void clearHudBars(boolean drawBackground) {
		try {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
		GameState.screenGraphics.setColor(0);
		GameState.screenGraphics.fillRect(0, 0, 128, 25);
		GameState.screenGraphics.fillRect(0, 160 - 18, 128, 18);
		if (drawBackground) {
			GameState.drawSoftKeys(GameState.screenGraphics, -1, -1, 76);
		}
		int cx0 = 0 > AnimationData.clipX ? 0 : AnimationData.clipX;
		int cy0 = 13 > AnimationData.clipY ? 13 : AnimationData.clipY;
		int cx1 = 128 > AnimationData.clipX + AnimationData.clipWidth ? AnimationData.clipX + AnimationData.clipWidth
				: 128;
		int cy1 = 160 - 18 > AnimationData.clipY + AnimationData.clipHeight ? AnimationData.clipY
				+ AnimationData.clipHeight
				: 160 - 18;
		try {
			GameState.screenGraphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
		} catch (Exception e) {
			GameState.screenGraphics.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Clears the summary, resets the mission state, plays effect 2 and refreshes the HUD.
	 */
	public static void beginMission() {
		GameState.summaryText = "";
		GameScreen.resetMission();
		startSfx(2);
		updateHud();
	}

	/**
	 * Tests the current objective once per frame and returns true when it is met. Some cases also
	 * fail the mission or update progress as a side effect. Unlisted types, and cases that fall
	 * through to the end, return false.
	 */
	public static boolean checkObjective() {
		switch (GameState.objectiveType) {
			// Types 1 and 27 are met when every layer 2 entity with flag 0x800 also has 0x1000.
			// Type 1 also requires canAct.
			case 1:
				if (!canAct())
					return false;
				Sprite item = GameState.layerHeads[2];
				for (; item != null; item = item.next) {
					if ((item.flags & 0x800) != 0 && (item.flags & 0x1000) == 0)
						return false;
				}
				return true;

			// Met once the target has flag 0x4000000 and has held its state for more than 2000.
			// The status bar is then cleared by setting targetHealth to -1.
			case 2:
				if (!canAct()) {
					return false;
				}
				if (GameState.objectiveTarget != null
						&& (GameState.objectiveTarget.flags & 0x4000000) != 0
						&& GameState.objectiveTarget.stateTime > 2000) {
					GameState.dirtyFlags |= 0x431;
					GameState.targetHealth = -1;
					return true;
				}
				break;

			case 4:
				if (!canAct())
					return false;
				if (GameState.player.overlapsBox(GameState.targetAreaX,
						GameState.targetAreaY, GameState.targetAreaX + (GameState.targetAreaW << 8),
						GameState.targetAreaY + (GameState.targetAreaH << 8))) {
					return true;
				}
				break;

			// The dance objective fails if its partner is gone or has no stats[0] left, and
			// succeeds only at a perfect danceScore of 100.
			case 5:
				if (GameState.objectiveTarget == null || GameState.objectiveTarget.stats[0] <= 0) {
					GameLoop.failMission();
					return false;
				}
				if (GameState.danceScore == 100) {
					return true;
				}
				return false;

			case 6:
				if (GameState.objectiveTarget != null && GameState.objectiveTarget.stats[0] > 0
						&& GameState.cash[GameState.profile] + GameState.pendingCash >= GameState.objectiveGoal) {
					if (GameState.objectiveGoal == -1)
						return true;
					return false;
				}
				if (GameState.cash[GameState.profile] + GameState.pendingCash < GameState.objectiveGoal)
					GameState.failReasonTextId = 208;
				GameLoop.failMission();
				return false;

			// On reaching the area the player is made to interact and gets flags 0xc0804 with
			// lastCell 100, and the objective completes in the same frame.
			case 11:
				{
					boolean reached;
					if (reached = canAct() && GameState.player.overlapsBox(GameState.targetAreaX,
							GameState.targetAreaY, GameState.targetAreaX + (GameState.targetAreaW << 8),
							GameState.targetAreaY + (GameState.targetAreaH << 8))) {
						Sprite arrived = GameState.player;
						GameState.player.interact(2, null);
						arrived.flags |= 0xc0804;
						arrived.lastCell = 100;
					}
					return reached;
				}

			// Waits while the target still has route points left (attrs[18] below its route
			// length, unless attrs[2] is -1), then clears the status bar and completes.
			case 13:
				if (GameState.objectiveTarget.attrs[2] != -1
						&& GameState.objectiveTarget.attrs[18] < GameState.routes[GameState.objectiveTarget.attrs[2]].length) {
					return false;
				}
				if (!canAct()) {
					return false;
				}
				GameState.dirtyFlags |= 0x431;
				GameState.targetHealth = -1;
				GameState.objectiveLabel = "";
				return true;

			case 27:
				item = GameState.layerHeads[2];
				for (; item != null; item = item.next) {
					if ((item.flags & 0x800) != 0 && (item.flags & 0x1000) == 0)
						return false;
				}
				return true;

			case 8:
			case 9:
				if (canAct() && GameState.objectiveTarget == null)
					return true;
				return false;

			// Java's && binds before ||, so a set freeFlags entry completes this objective
			// whatever missionId is.
			case 35:
				if (GameState.missionId >= 0
						&& GameState.missionFlags[GameState.objectiveParam] == 1 || GameState.freeFlags[GameState.objectiveParam] == 1) {
					return true;
				}
				return false;

			// Each checkpoint advances progress by two route entries. The player's slot in
			// trackedEntities is found by a scan, which assumes the player is listed. Until the
			// route ends, the next checkpoint is spawned and the previous area is remembered.
			case 17:
				if (GameState.checkpointProgress >= GameState.routes[GameState.routeIndex].length) {
					return true;
				}

				if (GameState.player.overlapsBox(GameState.targetAreaX,
						GameState.targetAreaY, GameState.targetAreaX + (GameState.targetAreaW << 8),
						GameState.targetAreaY + (GameState.targetAreaH << 8))) {
					GameState.checkpointProgress += 2;
					int ci;
					for (ci = 0; GameState.trackedEntities[ci] != GameState.player; ci++)
						;
					GameState.routeProgress[ci] = GameState.checkpointProgress;
					if (GameState.checkpointProgress >= GameState.routes[GameState.routeIndex].length) {
						return true;
					}
					GameLoop.nextCheckpoint();
					queueMessage(new String((loadResource(142))), 1, true);
					GameState.lastAreaX = GameState.targetAreaX;
					GameState.lastAreaY = GameState.targetAreaY;
					GameState.lastAreaW = GameState.targetAreaW;
					GameState.lastAreaH = GameState.targetAreaH;
					GameScreen.spawnCheckpoint();
				}
				break;

			// In a scripted scene the player's energy is driven to 0 in steps of 128 per frame, or
			// at once when attrs[0] is 4. Reaching 0 advances the script, and completion then
			// waits until the scene reports done.
			case 22:
				if (GameState.player.energy != 0) {
					if (GameState.player.attrs[0] == 4) {
						GameState.player.setEnergy(0);
					} else if (GameState.player.energy > 0) {
						GameState.player.loseEnergy(128);
					} else {
						GameState.player.gainEnergy(128);
					}
					if (GameState.player.energy == 0) {
						GameLoop.stepScript();
					}
					return false;
				}
				GameState.player.updateFrame();
				if (GameScreen.isSceneDone()) {
					GameState.cutsceneActive = false;
					GameState.inputLocked = false;
					GameState.dirtyFlags = (-1);
					return true;
				}
				break;

			case 34:
				if (GameState.collectedCount >= GameState.objectiveGoal)
					return true;
				break;

			case 36:
				if (GameState.targetHealthMax >= GameState.objectiveParam)
					return true;
				break;

			case 33:
				if (!canAct())
					return false;
				if (GameState.player.overlapsBox(GameState.targetAreaX,
						GameState.targetAreaY, GameState.targetAreaX + (GameState.targetAreaW << 8),
						GameState.targetAreaY + (GameState.targetAreaH << 8))) {
					if (GameState.objectiveParam == -1)
						return true;
					GameState.openMenu(GameState.saveSlotMenu, GameState.saveSlotLayout);
					GameState.setScreen(3);
				}
				break;

			// Pressing a key in mask 0x4020 while the flagged target is visible captures the view:
			// it is converted to gray in the back buffer and the timer is set to 4000. The
			// objective completes once the timer drops below 2000.
			case 37:
				if (GameState.objectiveGoal == 0 && (GameState.keysHeld & 0x4020) != 0) {
					if (GameState.isVisible(GameState.objectiveTarget)
							&& (GameState.objectiveTarget.flags & 131072) != 0) {
						GameState.objectiveGoal = 1;
						GameState.roundTimer = 4000;
						int[] pix = new int[GameState.viewWidth * GameState.viewHeight];
						try {
							GameState.bufferGraphics.setClip(0, 0, 128, 160);
						} catch (Exception e) {
							GameState.bufferGraphics.setClip(0, 0, 128, 160);
						}
						GameState.bufferImage.getRGB(pix, 0, GameState.viewWidth, 0, 0, GameState.viewWidth, GameState.viewHeight);
						for (int i = 0; i < GameState.viewWidth
								* GameState.viewHeight; i++) {
							// Gray is the mean of the three channels. Subtracting 0x1000000 from a
							// value under 2^24 wraps to the same gray with alpha 0xFF; for
							// example, v = 100 gives 0xFF646464.
							int v = ((pix[i] & 0xff) + (pix[i] >> 8 & 0xff) + (pix[i] >> 16 & 0xff)) / 3;
							pix[i] = (v + (v << 8) + (v << 16)) - 16777216;
						}
						GameState.bufferGraphics.drawRGB(pix, 0, GameState.viewWidth, 0, 0, GameState.viewWidth, GameState.viewHeight, false);
					}
				}
				if (GameState.objectiveGoal == 1
						&& GameState.roundTimer < 2000) {
					GameState.roundTimer = 0;
					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Returns false if any enabled rule is broken. Bit 2 forbids being in a vehicle. Bit 1
	 * requires a vehicle without player flag 0x400. Bit 4 requires zero energy. Bit 0x10 requires
	 * player attrs[0] of 3 with flag 0x800.
	 */
	public static boolean canAct() {
		if (((GameState.objectiveRules & 2) == 2 && GameState.inVehicle)
				|| ((GameState.objectiveRules & 1) == 1 && (!GameState.inVehicle || (GameState.player.flags & 0x400) != 0))
				|| ((GameState.objectiveRules & 4) == 4 && GameState.player.energy != 0)
				|| ((GameState.objectiveRules & 0x10) == 16 && (GameState.player.attrs[0] != 3 || (GameState.player.flags & 0x800) == 0))) {
			return false;
		}
		return true;
	}

	/**
	 * A tracked entity that finishes its route ahead of the player's checkpointProgress sets
	 * rivalProgress to 127, which beginRound treats as a loss.
	 */
	public static void onEntityArrived(Sprite e) {
		if (e.attrs[18] >= GameState.routes[e.attrs[2]].length
				&& e.attrs[18] > GameState.checkpointProgress)
			GameState.rivalProgress = 127;
		GameLoop.nextCheckpoint();
	}

	/**
	 * Returns the first entity on the layer with flag 0x800, matching lastCell and, unless type is
	 * negative, matching attrs[0]. It returns null when none match.
	 */
	public static Sprite findEntity(int layer, int type, int id) {
		Sprite e = GameState.layerHeads[layer];
		for (; e != null; e = e.next)
			if ((type < 0 || e.attrs[0] == type) && (e.flags & 0x800) == 2048
					&& e.lastCell == id)
				return e;

		return null;
	}

	public static void updateHud() {
		GameScene.refreshHud();
	}

	/**
	 * Starts a fresh game for profile 0 in district 26 as mission 37. Path state is cleared, the
	 * pedestrian becomes the player unless in a vehicle, the world is rebuilt, and every dirty bit
	 * is set.
	 */
	public static void resetPlayerState() {
		GameState.currentDistrict = 26;
		GameState.homeDistrict = GameState.currentDistrict;
		GameState.pathTarget = null;
		GameState.pathCache = null;
		if (!GameState.inVehicle)
			GameState.player = GameState.pedestrian;
		GameState.profile = 0;
		GameScene.resetWorld(true);
		GameState.autoResume = false;
		GameState.missionId = 37;
		beginMission();
		GameState.dirtyFlags |= 0xffffffff;
	}

	/**
	 * Vertex tables are chosen by the block's shape (the low 5 bits of blockMap) and hold four
	 * values per vertex: x, y, a packed flags/attribute word, and an index. Coordinates are
	 * shifted to fixed point and offset by the block's origin.
	 */
	public static int tileX(int cellId, int vertexIdx) {
		return (GameState.shapeVertices[GameState.blockMap[cellId] & 0x1f][vertexIdx * 4
				+ 0] << 8)
				+ (GameState.blockOffsetX[cellId] << 8);
	}

	public static int tileY(int cellId, int vertexIdx) {
		return (GameState.shapeVertices[GameState.blockMap[cellId] & 0x1f][vertexIdx * 4
				+ 1] << 8)
				+ (GameState.blockOffsetY[cellId] << 8);
	}

	/**
	 * The third vertex value packs flags in its low byte and the attribute in the next byte, which
	 * tileAttr reads.
	 */
	public static int tileFlags(int cellId, int vertexIdx) {
		return GameState.shapeVertices[GameState.blockMap[cellId] & 0x1f][vertexIdx * 4
				+ 2] & 0xff;
	}

	public static int tileAttr(int cellId, int vertexIdx) {
		return GameState.shapeVertices[GameState.blockMap[cellId] & 0x1f][vertexIdx * 4
				+ 2] >> 8 & 0xff;
	}

	public static int tileIndex(int cellId, int vertexIdx) {
		return GameState.shapeVertices[GameState.blockMap[cellId] & 0x1f][vertexIdx * 4
				+ 3];
	}

	/**
	 * Stores the target's box as a fixed-point top-left corner, with width and height in pixels.
	 * This matches checkObjective, which shifts W and H left 8 bits before testing overlap.
	 */
	public static void captureTargetBounds() {
		if (GameState.objectiveTarget != null) {
			GameState.targetAreaX = GameState.objectiveTarget.getCenterX();
			GameState.targetAreaY = GameState.objectiveTarget.getCenterY();
			GameState.targetAreaW = GameState.objectiveTarget.dims[0] >> 8;
			GameState.targetAreaH = GameState.objectiveTarget.dims[1] >> 8;
			GameState.targetAreaX -= GameState.objectiveTarget.dims[0] / 2;
			GameState.targetAreaY -= GameState.objectiveTarget.dims[1] / 2;
		}
	}

	/**
	 * Releases every stored pickup back to layer 2 and resets the count. After a slot is nulled,
	 * i-- makes the loop look at the same, now empty, slot once more before moving on.
	 */
	public static void releasePickups() {
		for (int i = 0; i < GameState.pickupCount; i++) {
			if (GameState.pickups[i] != null) {
				GameScreen.releaseEntity(2, GameState.pickups[i]);
				GameState.pickups[i] = (Sprite) null;
				i--;
			}
		}
		GameState.pickupCount = 0;
	}

	/**
	 * For profile 0 outside challenge mode, stores the first three pickups' stats[0] as bytes,
	 * using 0 for empty slots.
	 */
	public static void savePickupHealth() {
		if (GameState.profile != 0)
			return;
		if (GameState.challengeMode)
			return;

		for (int i = 0; i < 3; i++) {
			if (GameState.pickups[i] != null)
				GameState.pickupHealth[i] = (byte) GameState.pickups[i].stats[0];
			else
				GameState.pickupHealth[i] = 0;
		}
	}

	/**
	 * Leaves fullscreen with an empty view rectangle and places the camera 64 pixels left and 64.5
	 * pixels (16512 fixed units) above the player. It then removes layer 2 and 3 entities
	 * overlapping the player and returns control with the player's flags set to exactly 2.
	 */
	public static void resetToPlayerView() {
		GameState.fullscreenView = false;
		setupLevel(0, 0, 0, 0, 0, 0, 0, 0);
		GameLoop.clampCamera(GameState.player.posX - 64 * 256,
				GameState.player.posY - 16512);
		clearEntities(GameState.player, true, false);
		GameState.playerControl = true;
		GameState.player.flags = 2;
		GameState.player.updateFrame();
	}

	/**
	 * Draws a square block of 12-pixel tiles from the view's top-left in world space, clamped at
	 * 0. The count is (viewWidth-1)/12 + 2 in both directions; for example, width 128 draws 12 x
	 * 12 tiles.
	 */
	public static void drawVisibleTiles() {
		int x = (GameState.viewX + GameState.cameraX) / 12;
		int y = (GameState.viewY + GameState.cameraY) / 12;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		int w = (GameState.viewWidth - 1) / 12 + 1 + 1;
		AnimationData.setTarget(GameState.bufferGraphics);
		for (int tx = x; tx < x + w; tx++) {
			for (int ty = y; ty < y + w; ty++)
				GameLoop.drawTile(tx, ty);
		}
		AnimationData.resetTarget();
	}

	/**
	 * Moves the view by camera velocity times 125 and keeps it inside the 65536 x 66048 world with
	 * room for twice the view size. It then applies the lift and a small wobble.
	 */
	public static void updateCamera() {
		GameState.viewXFixed += GameState.cameraVelX * 125;
		GameState.viewYFixed += GameState.cameraVelY * 125;
		if (GameState.viewXFixed < 0) {
			GameState.viewXFixed = 0;
		} else if (GameState.viewXFixed + GameState.viewWidthFixed * 2 >= 65536) {
			GameState.viewXFixed = 65536 - GameState.viewWidthFixed * 2 - 1;
		}
		if (GameState.viewYFixed < 0) {
			GameState.viewYFixed = 0;
		} else if (GameState.viewYFixed + GameState.viewHeightFixed * 2 >= 66048) {
			GameState.viewYFixed = 66048 - GameState.viewHeightFixed * 2 - 1;
		}
		// The lift decays by 6 each call, and below 4608 its speed also loses two fifths per call.
		// A negative lift with no speed left is zeroed.
		if (GameState.cameraLiftSpeed > 0 || GameState.cameraLift > 0) {
			GameState.cameraLift += GameState.cameraLiftSpeed * 125;
			GameState.cameraLiftSpeed -= 6;
			if (GameState.cameraLift < 2 * 2304) {
				GameState.cameraLiftSpeed -= GameState.cameraLiftSpeed * 2 / 5;
			}
		} else if (GameState.cameraLift < 0) {
			GameState.cameraLift = 0;
			GameState.cameraLiftSpeed = 0;
		}
		// The wobble reads the sine table at 10x and 15x the frame count, halved, and halved again
		// while the camera moves. It is added into the fixed view position, and the lift is
		// subtracted only from the pixel y.
		int shakeX = sine((int)(GameState.frameCounter & 0xffff) * 10) / 2;
		int shakeY = cosine((int)(GameState.frameCounter & 0xffff) * 15) / 2;
		if (GameState.cameraVelX != 0 || GameState.cameraVelY != 0) {
			shakeX /= 2;
			shakeY /= 2;
		}
		GameState.viewXFixed += shakeX;
		GameState.viewYFixed += shakeY;
		GameState.viewX = GameState.viewXFixed >> 8;
		GameState.viewY = GameState.viewYFixed - GameState.cameraLift >> 8;
	}

	/**
	 * Advances the player's state time, steers from held keys, builds speed, and damps velocity by
	 * a quarter each call. It also handles a timed attempt running out, then checks collisions.
	 */
	public static void updatePlayerMovement() {
		if (GameState.attemptActive || GameState.player.stateTime < GameState.timerCap)
			GameState.player.stateTime += 125;
		int heading = -1;
		if ((GameState.keysHeld & 0x2040) != 0)
			heading = 0;
		else if ((GameState.keysHeld & 0x1010) != 0)
			heading = 8;
		else if ((GameState.keysHeld & 0x404) != 0)
			heading = 4;
		else if ((GameState.keysHeld & 0x900) != 0)
			heading = 12;
		else if ((GameState.keysHeld & 8) != 0)
			heading = 2;
		else if ((GameState.keysHeld & 2) != 0)
			heading = 6;
		else if ((GameState.keysHeld & 0x80) != 0)
			heading = 10;
		else if ((GameState.keysHeld & 0x200) != 0)
			heading = 14;
		if (GameState.keysHeld != 0) {
			GameState.holdFrames++;
		} else {
			GameState.holdFrames = 0;
		}
		int energy;
		// Energy ramps up over consecutive held frames and is capped at stats[5]. For example,
		// stats[5] of 400 gives 100, 200, 300, then 400 from the fourth frame.
		if ((energy = 2 * GameState.player.stats[5] * GameState.holdFrames * 125 / 1000) > GameState.player.stats[5])
			energy = GameState.player.stats[5];
		if (heading >= 0) {
			GameState.player.setHeading(heading);
			GameState.player.energy = energy;
			GameState.player.velX += (Sprite.dirVectors[GameState.player.attrs[1] * 2]
					* (GameState.player.energy / 100)) / 3;
			GameState.player.velY += (Sprite.dirVectors[GameState.player.attrs[1] * 2 + 1]
					* (GameState.player.energy / 100)) / 3;
		}
		GameState.player.velX *= 3;
		GameState.player.velY *= 3;
		GameState.player.velX /= 4;
		GameState.player.velY /= 4;
		GameState.cameraVelX = (GameState.player.velX >> 8) * 12 / 16;
		GameState.cameraVelY = (GameState.player.velY >> 8) * 12 / 16;
		// When the attempt time is exceeded, zero retries fails the mission with text 382, and a
		// positive count spends one retry and refills the charges. A negative count leaves both
		// unchanged.
		if (GameState.attemptActive
				&& GameState.player.stateTime > GameState.attemptTimeLimit) {
			GameState.attemptActive = false;
			if (GameState.retriesLeft == 0) {
				GameState.failReasonTextId = 382;
				GameLoop.failMission();
			} else if (GameState.retriesLeft > 0) {
				GameState.retriesLeft--;
				GameState.attemptCharges = GameState.attemptChargesMax;
			}
			GameState.dirtyFlags |= 0x4;
		}
		if (GameScreen.checkCollisions())
			return;
	}

	/**
	 * Plots a single red pixel at the centre of the view in the back buffer.
	 */
	public static void drawCrosshair() {
		GameState.bufferGraphics.setColor(16711680);
		GameState.bufferGraphics.drawLine(GameState.viewWidth / 2, GameState.viewHeight / 2,
				GameState.viewWidth / 2, GameState.viewHeight / 2);
	}

	public static void sampleColor(@SuppressWarnings("unused") Sprite e) {
		GameState.bufferImage.getRGB(GameState.samplePixel, 0, 1, GameState.viewWidth / 2,
				GameState.viewHeight / 2, 1, 1);
		@SuppressWarnings("unused")
		int c1 = GameState.bufferGraphics.getDisplayColor(16711680);
		@SuppressWarnings("unused")
		int c2 = GameState.bufferGraphics.getDisplayColor(6579300);
	}

	/**
	 * Fills the pool with 48 fresh sprites, all free, and zeroes the five layer counts.
	 */
	public static void initEntityPool() {
		for (int i = 0; i < 16 * 3; i++)
			GameState.entityPool[i] = new Sprite();
		for (int i = 0; i < 5; i++)
			GameState.layerCounts[i] = 0;
		GameState.poolFree = 16 * 3;
		System.gc();
	}

	/**
	 * Releases every entity on all five layers, sparing the player unless force is set, then
	 * empties each head. A spared player stays out of the pool but is no longer on any list.
	 */
	public static void clearAllLayers(boolean force) {
		for (int layer = 0; layer < 5; layer++) {
			Sprite e = GameState.layerHeads[layer];
			for (Sprite nextEl; e != null; e = nextEl) {
				nextEl = e.next;
				if (force || e != GameState.player)
					GameScreen.releaseEntity(layer, e);
			}
			GameState.layerHeads[layer] = (Sprite) null;
		}
	}

	/**
	 * Pops the top free sprite and pushes it on the front of the layer's doubly linked list. It
	 * returns null when the pool is empty.
	 */
	public static Sprite allocEntity(int layer) {
		Sprite e;
		if (GameState.poolFree <= 0)
			return null;
		GameState.poolFree--;
		GameState.layerCounts[layer]++;
		e = GameState.entityPool[GameState.poolFree];
		GameState.entityPool[GameState.poolFree] = (Sprite) null;
		e.next = GameState.layerHeads[layer];
		GameState.layerHeads[layer] = e;
		if (e.next != null)
			e.next.prev = e;
		return e;
	}

	/**
	 * Returns the living entity (stats[0] > 0, flag 4 clear) with the smallest squared distance to
	 * the player, strictly below the starting bound, or null. On layer 3 the radius squared is
	 * subtracted first, so large entities count as nearer.
	 */
	public static Sprite findNearestEntity(int layer, int currentDistanceSq) {
		Sprite e = GameState.layerHeads[layer];
		Sprite best = null;
		for (; e != null; e = e.next) {
			if ((e.flags & 0x4) == 0 && e.stats[0] > 0) {
				int dist = e.distanceSquaredTo(GameState.player);
				int r = e.dims[2] / 2 >> 8;
				if (layer == 3)
					dist -= r * r;
				if (dist < currentDistanceSq) {
					currentDistanceSq = dist;
					best = e;
				}
			}
		}
		return best;
	}

	/**
	 * Picks one of two directions from 0 to 3 based on the player's heading group (attrs[1]
	 * rounded down to a multiple of 4). Group 0 gives 1 or 3, 4 gives 0 or 1, 8 gives 0 or 2, and
	 * 12 gives 2 or 3; any other value returns the raw 0 or 1.
	 */
	public static int randomDirection() {
		int dir = randomRange(0, 2);
		switch (GameState.player.attrs[1] >> 2 << 2) {
			case 0:
				dir = dir * 2 + 1;
				break;
			case 4:
				break;
			case 8:
				dir *= 2;
				break;
			case 12:
				dir += 2;
				break;
		}
		return dir;
	}

	public static Sprite spawnBullet(int idx) {
		Sprite bullet;
		(bullet = allocEntity(3)).attrs[16] = (byte) idx;
		// bulletSpecs holds four values per bullet type. The first selects the sprite set and the
		// fourth is passed to spawn. Type 0 also gets flag 0x20, and the pool must have a free
		// sprite.
		bullet.spawn((byte)6, GameState.player.posX >> 8, GameState.player.posY >> 8,
				GameState.spriteSets[GameState.bulletSpecs[idx * 4]],
				GameState.bulletSpecs[idx * 4 + 3], (byte)1, 3, 3300, 500, 56 + 14, -1);
		if (idx == 0)
			bullet.flags |= 0x20;
		return bullet;
	}

	/**
	 * Marks every projectile slot free by setting x and y to -1, zeroes velocity and age, clears
	 * owners, and frees all impacts.
	 */
	public static void resetProjectiles() {
		for (int i = 0; i < GameState.projectiles.length; i += 6) {
			GameState.projectiles[i + 0] = -1;
			GameState.projectiles[i + 1] = -1;
			GameState.projectiles[i + 2] = 0;
			GameState.projectiles[i + 3] = 0;
			GameState.projectiles[i + 4] = -1;
			GameState.projectiles[i + 5] = 0;
			GameState.projectileOwners[i / 6] = (Sprite) null;
		}
		for (int i = 0; i < GameState.impacts.length; i += 4)
			GameState.impacts[i] = -1;
	}

	/**
	 * Origin 0 also spawns an explosion, tied to the player in fullscreen view. The impact is
	 * recorded in the first free slot, or over slot 0 when all are in use.
	 */
	public static void addEffect(int x, int y, int originId) {
		int i;
		if (originId == 0) {
			if (GameState.fullscreenView)
				GameScene.spawnExplosion(x, y, 0, 192 * 64, GameState.player);
			else
				GameScene.spawnExplosion(x, y, 0, 192 * 64, null);
		}

		for (i = 0; i < GameState.impacts.length
				&& GameState.impacts[i] != -1; i += 4)
			;
		if (i == GameState.impacts.length)
			i = 0;
		GameState.impacts[i + 0] = x;
		GameState.impacts[i + 1] = y;
		GameState.impacts[i + 2] = originId;
		GameState.impacts[i + 3] = 0;
	}

	/**
	 * Loads the map sprite from slot idx and its data from slot idx+1 of the open pack, only once.
	 * If anything throws, both are cleared.
	 */
	public static void loadSprite(int idx) {
		if (GameState.mapSprite != null)
			return;
		try {
			byte[] tmp = takeResource(idx);
			GameState.mapSprite = new AnimationData();
			GameState.mapSprite.load(tmp, 0);
			GameState.mapSprite.buildCache(0, 0, -1, -1);
			GameState.mapSprite.prepareImages();
			GameState.mapSpriteData = takeResource(idx + 1);
		} catch (Exception e) {
			clearTileData();
		}
	}

	/**
	 * Copies 18 tiles of 32x32 pixel bytes (18 KB), then 2 extra bits per pixel (4.5 KB), skipping
	 * a 2-byte header. If anything throws, the tileset is cleared.
	 */
	public static void loadTileset(int idx) {
		if (GameState.tilePixels != null)
			return;
		try {
			int pos = 0;
			byte[] tmp = takeResource(idx);
			GameState.tilePixels = new byte[18 << 10];
			System.arraycopy(tmp, pos + 2, GameState.tilePixels, 0, 18 << 10);
			GameState.tileHighBits = new byte[18 << 8];
			System.arraycopy(tmp, pos + 2 + (18 << 10), GameState.tileHighBits, 0,
					18 << 8);
		} catch (Exception e) {
			clearTileset();
		}
	}

	/**
	 * Copies the 8 x 5 block map (40 bytes) after a 5-byte header. It leaves blockMap null on
	 * failure.
	 */
	public static void loadPalette(int idx) {
		if (GameState.blockMap != null)
			return;
		try {
			int pos = 0;
			byte[] tmp = takeResource(idx);
			GameState.blockMap = new byte[5 * 8];
			System.arraycopy(tmp, pos + 5, GameState.blockMap, 0, 5 * 8);
		} catch (Exception e) {
			GameState.blockMap = null;
		}
	}

	public static void clearTileData() {
		GameState.mapSprite = null;
		GameState.mapSpriteData = null;
	}

	public static void clearTileset() {
		if (GameState.tilePixels == null)
			return;
		GameState.tileHighBits = GameState.tilePixels = (byte[]) null;
		GameState.mapSpriteData = null;
	}

	/**
	 * Blocks are 384 pixels square in rows of eight. For example, pixel (800, 400) gives column 2
	 * and row 1, so index 10.
	 */
	public static int tileIndexAt(int x, int y) {
		return (x >> 8) / 384 + (y >> 8) / 384 * 8;
	}

	public static int tileSprite(int x, int y) {
		return GameState.blockMap[tileIndexAt(x, y)] & 0x1f;
	}

	public static int tileAnim(int x, int y) {
		return GameState.blockMap[tileIndexAt(x, y)] >> 5 & 0x7;
	}

	/**
	 * Here blocks are 32 pixels square, eight per row, and each pixel's 8-bit value comes from the
	 * block's tile data. Two extra bits come from the packed table, four pixels per byte, with the
	 * first pixel in the top bits. They are placed at bits 16 and 17 of the result.
	 */
	public static int pixelAt(int x, int y) {
		int tileX = x / 32, tileY = y / 32;
		int px = x % 32, py = y % 32;
		int sprite = GameState.blockMap[tileX + tileY * 8] & 0x1f;
		int pos = px + py * 32, color;
		// For example, pixel offset 5 reads high-bits byte 1 shifted right by (3-1)*2 = 4.
		return (color = GameState.tilePixels[sprite * 1024 + pos] & 0xff) | (GameState.tileHighBits[sprite * 256 + pos / 4] >>> (3 - (pos % 4)) * 2 & 0x3) << 16;
	}
}
