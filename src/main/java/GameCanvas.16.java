/*
 * Draws the in-game overlays of a fixed 240x320 full-screen canvas and keeps a short queue of
 * status messages. The overlays are a scrolling minimap in the top-right corner with door icons,
 * arrows at the screen edge pointing at off-screen targets, actor health bars and black panel
 * bands. All state is static and shared: drawHud rebuilds the minimap from a wrapping 48x48 image,
 * then passes each visible door to drawIconAt and highlighted ones to drawPointer. World positions
 * are 8-bit fixed point and are shifted right by 8 to get pixels. Each step intersects its clip
 * with the Sprite clip rectangle, and screenGraphics must be set before any drawing method runs.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static String statusText;

	private static int entryCount;

	private static Random random;

	private static int menuIndex;

	static int frameCount;

	private static Player music;

	/**
	 * Taken once, when the class is loaded.
	 */
	private static long startTime = System.currentTimeMillis();

	static Sprite[] sprites = new Sprite[31];

	static int scrollX;

	static int scrollY;

	static Graphics screenGraphics = null;

	static long animTick2 = 0L;

	private static long frameTime = 0L;

	private static int[] keyMap =
	{
		6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3
	};

	private static int animFrame;

	private static int boardOriginY;

	private static int boundsBottom;

	private static int cellHeight;

	private static Image logoImage;

	private static Graphics miniMapGraphics;

	private static int lastMapX;

	private static int lastMapY;

	/**
	 * Number of world pixels per minimap pixel; it starts at 44, as the class's static block sets
	 * it, and drawHud sets it to 16 when it draws the minimap, so it is never zero when anything
	 * divides by it.
	 */
	private static int miniScale = 44;

	/**
	 * Scale the minimap image was last drawn at; a change forces a full redraw.
	 */
	private static int lastScale;

	/**
	 * The minimap's image buffer, created on first use and drawn through miniMapGraphics.
	 */
	private static byte[] dataBlob;

	private static int[] gridY;

	static boolean demoMode;

	static short[][] doorFrames;

	static Actor player;

	static byte difficulty2;

	static int hitCounter;

	static Actor cardEntry;

	static boolean allowDialog;

	static boolean canJump;

	private static int cameraX3;

	private static int cameraY4;

	static String currentText;

	static Sprite textRenderer;

	private static String[] itemNames;

	private static int[] messageFlags;

	/**
	 * Number of queued messages, kept between 0 and 5 by addMessage and removeMessage.
	 */
	private static int hintTimer;

	private static int idleTimer;

	/**
	 * Bit 1 is set whenever the message queue changes.
	 */
	public static int dirtyFlags;

	private static int cooldown;

	private static int colorIndex;

	private static int iconIndex;

	public static int bannerY;

	static int selectedIndex;

	static int gameMode;

	private static int defaultHue;

	static boolean confirmPending;

	static boolean defeatPending;

	private static int fadeTimer;

	private static int bonusTimer;

	private static int alpha;

	static Actor selectedActor;

	private static String dialogText3;

	private static int actionState;

	private static byte[] initialStats;

	private static byte[] eventFlags;

	static byte[] mapLayout;

	static int[] originX;

	static int[] originY;

	/**
	 * Left edge of the view in 8-bit fixed point; drawPointer adds half the 240-pixel width (30720
	 * = 120 << 8) to get the view centre.
	 */
	static int worldX;

	static int worldY;

	private static int frameIndex;

	private static int screenId;

	private static void drawHud()
	{
		if (!defeatPending && dialogText3 == "" && !confirmPending && (screenId == 5 || demoMode && screenId != 13))
		{
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(189, 0, 51, 18);
			// This min/max pattern intersects the wanted rectangle with the Sprite clip, so later
			// drawing never goes outside it.
			int clipY = 0 > Sprite.clipTop ? 0 : Sprite.clipTop;
			int clipWidth = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
			int clipBottom = 320 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 320;
			screenGraphics.setClip(0, clipY, clipWidth, clipBottom - clipY);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(188, 2, 49, 49);
			miniScale = 16;
			Graphics g = screenGraphics;
			if (logoImage == null)
			{
				miniMapGraphics = (logoImage = Image.createImage(48, 48)).getGraphics();
			}
			// Minimap origin, centred on the player
			int x = (player.x >> 8) / miniScale - 24;
			int y = (player.y >> 8) / miniScale - 24;
			if (x != lastMapX || y != lastMapY)
			{
				if (miniScale != lastScale)
				{
					// Setting both to -1 makes the next test take the full-redraw branch.
					lastMapX = lastMapY = -1;
					lastScale = miniScale;
				}
				// A first draw, or a jump of 48 or more on either axis, leaves no part of the
				// buffer reusable, so all of it is redrawn.
				if (lastMapX == -1 && lastMapY == -1 || (x - lastMapX > 0 ? x - lastMapX : -(x - lastMapX)) >= 48
							|| (y - lastMapY > 0 ? y - lastMapY : -(y - lastMapY)) >= 48)
				{
					drawGrid(x, y, x + 48, y + 48);
				}
				else
				{
					// Only the newly exposed column and row of the buffer are redrawn
					int x1 = x >= lastMapX ? lastMapX : x;
					int y1 = y >= lastMapY ? lastMapY : y;
					int x2 = x + lastMapX - x1;
					int y2 = y + lastMapY - y1;
					int columnLeft = lastMapX < x ? x1 + 48 : x1;
					int columnRight = columnLeft - x1 + x2;
					// When x did not change the column is empty, so it is widened by one in the
					// direction of travel, and the row below is handled the same way.
					if (columnLeft == columnRight)
					{
						if (x > lastMapX)
						{
							columnLeft--;
						}
						else if (x < lastMapX)
						{
							columnRight++;
						}
					}
					int columnTop = lastMapY <= y ? y2 : y1;
					drawGrid(columnLeft, columnTop, columnRight, columnTop + 48);
					int rowTop = lastMapY < y ? y1 + 48 : y1;
					int rowBottom = lastMapY < y ? y2 + 48 : y2;
					if (rowTop == rowBottom)
					{
						if (y > lastMapY)
						{
							rowTop--;
						}
						else if (y < lastMapY)
						{
							rowBottom++;
						}
					}
					drawGrid(x2, rowTop, x1 + 48, rowBottom);
				}
			}
			lastMapX = x;
			lastMapY = y;
			x = (player.x >> 8) / miniScale - 24;
			y = (player.y >> 8) / miniScale - 24;
			// The buffer is used as a torus: map column c is stored at c mod 48, so a scroll only
			// rewrites the exposed strip. The mod is made non-negative because Java's % keeps the
			// sign of a negative x.
			int mxo = x % 48;
			int myo = y % 48;
			if (mxo < 0)
			{
				mxo += 48;
			}
			if (myo < 0)
			{
				myo += 48;
			}
			int sw1 = 48 - mxo;
			int sw2 = 48 - sw1;
			int sh1 = 48 - myo;
			int sh2 = 48 - sh1;
			// The buffer wraps around, so it is drawn in up to four pieces
			if (sw1 > 0 && sh1 > 0)
			{
				int pieceTop = 3 > Sprite.clipTop ? 3 : Sprite.clipTop;
				g.setClip(189, pieceTop, (189 + sw1 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 189 + sw1) - 189,
							(3 + sh1 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 3 + sh1) - pieceTop);
				g.drawImage(logoImage, 189 - mxo, 3 - myo, Graphics.TOP | Graphics.LEFT);
			}
			if (sw2 > 0 && sh1 > 0)
			{
				int pieceLeft = 189 + sw1 > 0 ? 189 + sw1 : 0;
				int pieceTop = 3 > Sprite.clipTop ? 3 : Sprite.clipTop;
				g.setClip(pieceLeft, pieceTop, (189 + sw1 + sw2 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 189 + sw1 + sw2) - pieceLeft,
							(3 + sh1 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 3 + sh1) - pieceTop);
				g.drawImage(logoImage, 189 + sw1, 3 - myo, Graphics.TOP | Graphics.LEFT);
			}
			if (sw1 > 0 && sh2 > 0)
			{
				int pieceTop = 3 + sh1 > Sprite.clipTop ? 3 + sh1 : Sprite.clipTop;
				g.setClip(189, pieceTop, (189 + sw1 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 189 + sw1) - 189,
							(3 + sh1 + sh2 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 3 + sh1 + sh2) - pieceTop);
				g.drawImage(logoImage, 189 - mxo, 3 + sh1, Graphics.TOP | Graphics.LEFT);
			}
			if (sw2 > 0 && sh2 > 0)
			{
				int pieceLeft = 189 + sw1 > 0 ? 189 + sw1 : 0;
				int pieceTop = 3 + sh1 > Sprite.clipTop ? 3 + sh1 : Sprite.clipTop;
				g.setClip(pieceLeft, pieceTop, (189 + sw1 + sw2 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 189 + sw1 + sw2) - pieceLeft,
							(3 + sh1 + sh2 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 3 + sh1 + sh2) - pieceTop);
				g.drawImage(logoImage, 189 + sw1, 3 + sh1, Graphics.TOP | Graphics.LEFT);
			}
			int viewTop = 18 > Sprite.clipTop ? 18 : Sprite.clipTop;
			g.setClip(0, viewTop, 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240,
						(294 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 294) - viewTop);
			// Blinking player marker at the minimap centre (189 + 24, 3 + 24), switching frames
			// every few values of frameIndex.
			int markerFrame = frameIndex % 10 > 5 ? 58 : 61;
			sprites[1].drawFrame(markerFrame, 213, 27, 0);
		}
		if (doorFrames != null)
		{
			for (int i = 0; i < mapLayout.length; i++)
			{
				// The low 5 bits of a layout entry pick that cell's door list. Each door record is
				// 6 shorts: x, y at 0 and 1, and at 3 a packed word with the id in bits 0..3, a
				// state in bits 4..7 and the owning layout index above bit 8.
				int gridId = mapLayout[i] & ((1 << 5) - 1);
				if (doorFrames[gridId] == null)
				{
					continue;
				}
				short[] door = doorFrames[gridId];
				for (int j = 0; j < door.length; j += 6)
				{
					if (door[j + 3] < 0)
					{
						continue;
					}
					// A door shows when its id is set in eventFlags while selectedIndex >= 0, or
					// set in initialStats; only the owning layout cell draws it, so a shared
					// record is not drawn twice.
					if ((selectedIndex >= 0 && eventFlags[door[j + 3] & ((1 << 4) - 1)] == 1) ||
								initialStats[door[j + 3] & ((1 << 4) - 1)] == 1)
					{
						if ((door[j + 3] >> 8) != i)
						{
							continue;
						}
						int doorState = (door[j + 3] >>> 4) & ((1 << 4) - 1);
						int doorId = door[j + 3] & ((1 << 4) - 1);
						int doorX = door[j] + originX[i];
						int doorY = door[j + 1] + originY[i];
						// Ids 9 and 10 are hidden when difficulty2 is 0 and all other ids when it
						// is 1.
						if ((((doorId == 9 || doorId == 10) ? difficulty2 != 0 : difficulty2 != 1)))
						{
							if (doorId == 8 && (selectedIndex >= 0 && selectedIndex != 22))
							{
								// This returns from drawHud itself, so no later doors are drawn
								// this frame.
								return;
							}
							screenGraphics.setColor(0xff8000);
							int clipY = 0 > Sprite.clipTop ? 0 : Sprite.clipTop;
							int clipWidth = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
							int clipBottom = 320 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 320;
							screenGraphics.setClip(0, clipY, clipWidth, clipBottom - clipY);
							if (doorId == 8)
							{
								iconIndex = selectedIndex >= 0 ? 47 : 48;
							}
							else if (doorId == 0)
							{
								iconIndex = 55;
							}
							else if (doorId == 1)
							{
								iconIndex = 56;
							}
							else if (doorId == 2)
							{
								iconIndex = 57;
							}
							else if (doorId == 9 || doorId == 10)
							{
								iconIndex = 57;
							}
							else
							{
								iconIndex = doorState + 40;
							}
							drawIconAt(doorX - cameraX3, doorY - cameraY4, false);
							if (selectedIndex >= 0 && (gameMode == 34 && (doorId == 1 || doorId == 2) ||
										gameMode == 35 && doorState == defaultHue && doorId > 2))
							{
								// Brightness pulses with the low 4 bits of animTick2: 0..15 maps
								// to 0..255, e.g. 8 gives 136. The yellow stays as the current
								// colour for the arrow fill in drawPointer.
								int intensity = (int)((animTick2 & 0xfL) * 255L / 15L);
								screenGraphics.setColor(intensity, intensity, 0);
								colorIndex = 29;
								drawPointer(doorX << 8, doorY << 8, true, false, false, true, false);
							}
						}
					}
				}
			}
		}
	}

	private static void drawIconAt(int x, int y, boolean flag)
	{
		// Nothing is drawn during a confirmation, or while dialog text is shown and actionState is
		// 0.
		if (!confirmPending && (dialogText3 == "" || actionState != 0))
		{
			int iconX;
			int iconY;
			if (screenId == 13)
			{
				// Map view: cells are 22 units wide in 8-bit fixed point
				int posX = x + cameraX3;
				int posY = y + cameraY4;
				// posX / 22 >> 8 equals posX / (22 << 8). Example: posX = 6000 gives cell 1 with
				// remainder 368, and the remainder is scaled into one cell of boundsBottom pixels,
				// with animFrame and boardOriginY as the board's origin.
				int mx = posX / 22 >> 8;
				int restX = posX - (mx * 22 << 8);
				int my = posY / 22 >> 8;
				int restY = posY - (my * 22 << 8);
				iconX = animFrame + mx * boundsBottom + (restX * boundsBottom / 22 >> 8) - 2;
				iconY = boardOriginY + my * cellHeight + (restY * cellHeight / 22 >> 8) - 2;
			}
			else
			{
				// Offset from the player shrunk by miniScale and placed around the minimap centre
				// at (213, 27).
				iconX = 189 + (x + cameraX3 - (player.x >> 8)) / miniScale + 24;
				iconY = 3 + (y + cameraY4 - (player.y >> 8)) / miniScale + 24;
				int pw = sprites[1].getFrameWidth(iconIndex) / 2;
				int ph = sprites[1].getFrameHeight(iconIndex) / 2;
				// Icons whose half-size frame would cross the minimap edge are skipped unless flag
				// is set, in which case they are clamped; with pw = 3, iconX ends up in 192..234.
				if (iconX < 189 + pw || iconX >= 237 - pw ||
							iconY < 3 + ph || iconY >= 51 - ph)
				{
					if (!flag)
					{
						return;
					}
					if (iconX < 189 + pw)
					{
						iconX = 189 + pw;
					}
					if (iconX >= 237 - pw)
					{
						iconX = 237 - pw;
					}
					if (iconY < 3 + ph)
					{
						iconY = 3 + ph;
					}
					if (iconY >= 51 - ph)
					{
						iconY = 51 - ph;
					}
				}
			}
			sprites[1].drawFrame(iconIndex, iconX, iconY, 0);
		}
	}

	private static void drawPointer(int x, int y, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5)
	{
		if (screenId == 13)
		{
			return;
		}
		// Play area is rows 18..294; areaHeightFixed is the same height in 8-bit fixed point (276
		// << 8).
		int areaTop = 18;
		int areaHeight = 276;
		int areaHeightFixed = 70656;
		// While a banner is up, the top of the area moves down to row 40 (254 << 8 = 65024).
		if (bonusTimer >= 0 || fadeTimer > 0 && actionState == 0)
		{
			areaTop = 40;
			areaHeight = 254;
			areaHeightFixed = 65024;
		}
		int centerX = worldX + 30720;
		int centerY = worldY + areaHeightFixed / 2;
		int offsetX = x - centerX;
		int offsetY = y - centerY;
		// Target lies inside the play area; only a marker above it is drawn, and only when flag,
		// flag2 and flag5 are all false.
		if ((offsetX > 0 ? offsetX : -offsetX) < 30720 && (offsetY > 0 ? offsetY : -offsetY) < areaHeightFixed / 2)
		{
			if (!flag5)
			{
				int clipTop = areaTop > Sprite.clipTop ? areaTop : Sprite.clipTop;
				int clipWidth = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
				int clipBottom = areaTop + areaHeight > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : areaTop + areaHeight;
				screenGraphics.setClip(0, clipTop, clipWidth, clipBottom - clipTop);
				int myHeight = 14 * sin(alpha << 2 & 0xff) / 3;
				int markerX = (x >> 8) + scrollX;
				int markerY = (y - myHeight >> 8) + scrollY - 42;
				if (!flag && !flag2 && (selectedActor == null || selectedActor.kinds[0] == 2 || selectedActor.hitPoints[0] > 0))
				{
					sprites[18].drawFrame(colorIndex, markerX, markerY + 14, 0);
				}
			}
			return;
		}
		if (defeatPending)
		{
			return;
		}
		// Target is off screen: draw an arrow at the screen edge pointing towards it
		if ((offsetX / 276 > 0 ? offsetX / 276 : -(offsetX / 276)) < (offsetY / 240 > 0 ? offsetY / 240 : -(offsetY / 240)))
		{
			// Slope of the offset scaled to the half-width; 105 = 120 - 15 keeps the 15-pixel
			// arrow on screen. offsetY is never zero here, since this branch needs |offsetY| / 240
			// > 0.
			int arrowX = (int)(120L + 105L * offsetX * 240L / (offsetY * 276 > 0 ? offsetY * 276 : -(offsetY * 276)));
			// An arrow that would overlap the minimap columns 189..237 is moved to x 173, just
			// left of it.
			if (arrowX + 15 > 189 && arrowX - 15 < 237)
			{
				arrowX = 173;
			}
			int arrowY;
			int pull_dir;
			if (offsetY > 0)
			{
				arrowY = areaTop + areaHeight - 15 - 1;
				pull_dir = 1;
			}
			else
			{
				arrowY = areaTop + 15;
				pull_dir = -1;
			}
			// While cooldown lasts, the text from getBlobSegment(0, 80) is shown beside the arrow.
			// Each call takes 125 off cooldown, and on odd animTick2 the arrow itself is skipped,
			// so it blinks.
			if (flag4 && cooldown > 0)
			{
				textRenderer.setPalette(0);
				if ((cardEntry == null || (player.flags & 0x200) == 0 || canJump) && (allowDialog || (player.flags & 4) == 0)
							&& (selectedIndex < 6 || (animTick2 & 1L) == 0L))
				{
					if (pull_dir == 1)
					{
						textRenderer.drawText(getBlobSegment(0, 80), arrowX, arrowY - 1, Graphics.BOTTOM | Graphics.HCENTER);
					}
					else
					{
						textRenderer.drawText(getBlobSegment(0, 80), arrowX, arrowY + 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
				cooldown -= 125;
				if ((animTick2 & 1L) != 0L)
				{
					return;
				}
			}
			// 15 shrinking lines fill a triangle in the caller's colour, pointing outward along
			// pull_dir; a white outline follows.
			for (int i = 0; i < 15; i++)
			{
				screenGraphics.drawLine(arrowX - (15 - i), arrowY + i * pull_dir, arrowX + (15 - i), arrowY + i * pull_dir);
			}
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawLine(arrowX - 15, arrowY, arrowX, arrowY + 15 * pull_dir);
			screenGraphics.drawLine(arrowX + 15, arrowY, arrowX, arrowY + 15 * pull_dir);
			screenGraphics.drawLine(arrowX - 15, arrowY, arrowX + 15, arrowY);
			return;
		}
		// offsetX is never zero here: when |offsetX| < 30720, |offsetX| / 276 stays at most 111
		// while |offsetY| / 240 is at least 135, so the vertical branch was taken.
		int arrowY = (int)(areaHeight / 2 + areaTop + (long)((areaHeight - 30) / 2) * offsetY * areaHeight
					/ (offsetX * 240 > 0 ? offsetX * 240 : -(offsetX * 240)));
		// An arrow that would overlap the minimap rows 3..51 is moved down to y 66.
		if (arrowY + 15 > 3 && arrowY - 15 < 51)
		{
			arrowY = 66;
		}
		int arrowX;
		int pull_dir;
		if (offsetX > 0)
		{
			// 224 and 15 keep the 15-pixel arrow just inside the right or left edge.
			arrowX = 224;
			pull_dir = 1;
		}
		else
		{
			arrowX = 15;
			pull_dir = -1;
		}
		if (flag4 && cooldown > 0)
		{
			textRenderer.setPalette(0);
			if ((cardEntry == null || (player.flags & 0x200) == 0 || canJump) && (allowDialog || (player.flags & 4) == 0)
						&& (selectedIndex < 6 || (animTick2 & 1L) == 0L))
			{
				if (pull_dir == 1)
				{
					textRenderer.drawText(getBlobSegment(0, 80), arrowX - 1, arrowY, Graphics.RIGHT | Graphics.VCENTER);
				}
				else
				{
					textRenderer.drawText(getBlobSegment(0, 80), arrowX + 1, arrowY, Graphics.LEFT | Graphics.VCENTER);
				}
			}
			cooldown -= 125;
			if ((animTick2 & 1L) != 0L)
			{
				return;
			}
		}
		for (int i = 0; i < 15; i++)
		{
			screenGraphics.drawLine(arrowX + i * pull_dir, arrowY - (15 - i), arrowX + i * pull_dir, arrowY + (15 - i));
		}
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawLine(arrowX, arrowY - 15, arrowX + 15 * pull_dir, arrowY);
		screenGraphics.drawLine(arrowX, arrowY + 15, arrowX + 15 * pull_dir, arrowY);
		screenGraphics.drawLine(arrowX, arrowY - 15, arrowX, arrowY + 15);
	}

	private static void drawHealthBar(Actor actor)
	{
		if (demoMode)
		{
			return;
		}
		screenGraphics.setClip(0, 18, 240, 276);
		// Actors whose low two flag bits are not both set count as enemies here; the two kinds use
		// different height entries for the bar's position.
		boolean ENEMY_ACTOR = (actor.flags & 3) < 3;
		int x = (actor.x >> 8) + scrollX;
		int y = (actor.y - (ENEMY_ACTOR ? actor.heights[0] : actor.heights[3]) >> 8) + scrollY;
		// Keeps the bar below the top band.
		if (y < 16)
		{
			y = 16;
		}
		int health = hitCounter;
		int bigImage;
		int healthColor;
		if (ENEMY_ACTOR)
		{
			bigImage = 100;
			healthColor = 0x0000ff;
		}
		else if (actor.kinds[0] == 3)
		{
			bigImage = 97;
			healthColor = 0x0000ff;
		}
		else
		{
			if (actor.kinds[0] == 5)
			{
				// For kind 5 the value is doubled, so the bar fills twice as fast.
				health <<= 1;
				bigImage = 102;
			}
			else if (gameMode == 2 && selectedActor == actor)
			{
				bigImage = 97;
			}
			else if (difficulty2 == 0)
			{
				bigImage = 101;
			}
			else
			{
				bigImage = 103;
			}
			healthColor = 0xff862d;
		}
		// 22 pixels per 500 points, capped at 66. Example: hitCounter 750 gives 33 pixels, half
		// the bar; 1500 or more fills it.
		int healthSize = health * 22 / 500;
		if (healthSize > 66)
		{
			healthSize = 66;
			// For an enemy, a full bar sets flag 0x4000000 on the actor, clears 0x2000000 on the
			// player and resets the actor's counter.
			if (ENEMY_ACTOR)
			{
				actor.flags |= 0x4000000;
				player.flags &= 0xfdffffff;
				actor.counter = 0;
			}
		}
		screenGraphics.setColor(0xffffff);
		// White frame 68 pixels wide centred on x, with the coloured bar inset by one pixel.
		screenGraphics.fillRect(x - 33 - 1, y - 3, 68, 6);
		screenGraphics.setColor(healthColor);
		screenGraphics.fillRect(x - 33, y - 2, healthSize, 4);
		// The bar's top position, kept for other drawing code.
		bannerY = y - 11;
		textRenderer.drawText(getBlobSegment(0, bigImage), x, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
		// Clip is restored to the whole screen for whatever draws next.
		screenGraphics.setClip(0, 0, 240, 320);
	}

	static void addMessage(String string, int color, boolean to_front)
	{
		// Front messages replace slot 0 and leave the rest of the queue alone, counting it as at
		// least one entry.
		if (to_front)
		{
			idleTimer = 0;
			itemNames[0] = string;
			messageFlags[0] = 1;
			if (hintTimer == 0)
			{
				hintTimer++;
			}
			dirtyFlags |= 1;
		}
		else
		{
			hintTimer++;
			// A sixth message drops the oldest, so the new one lands in slot 4.
			while (hintTimer > 5)
			{
				removeMessage();
			}
			itemNames[hintTimer - 1] = string;
			messageFlags[hintTimer - 1] = 1;
			// If the queue was empty, the idle timer restarts for the new message.
			if (hintTimer == 1)
			{
				idleTimer = 0;
				dirtyFlags |= 1;
			}
		}
	}

	private static void removeMessage()
	{
		if (hintTimer > 0)
		{
			hintTimer--;
			// Shifts every slot down by one; the last slot keeps its old value, which now lies
			// past the count.
			for (int i = 1; i < 5; i++)
			{
				itemNames[i - 1] = itemNames[i];
				messageFlags[i - 1] = messageFlags[i];
			}
			dirtyFlags |= 1;
		}
	}

	private static void clearMessages()
	{
		while (hintTimer > 0)
		{
			removeMessage();
		}
	}

	private static void drawArrow(Graphics g, int x, int y, boolean flag, int length, int shaft_color, int point_color)
	{
		g.setColor(point_color);
		// The sign of length sets the direction: positive draws a triangle pointing down with its
		// tip at the given y. First the outline is drawn in point_color, then the inside is filled
		// with shaft_color.
		int sign = length >= 0 ? 1 : -1;
		int point_height = length / 2 + sign;
		y -= point_height;
		g.drawLine(x - length / 2, y, x + length / 2, y);
		g.drawLine(x - length / 2 - sign, y, x, y + point_height);
		g.drawLine(x + length / 2 + sign, y, x, y + point_height);
		y += sign;
		g.setColor(shaft_color);
		length -= 2 * sign;
		sign = length >= 0 ? 1 : -1;
		point_height -= sign;
		// Example with length 10: the outline spans y - 6 to y, then 8 columns fill from y - 5 to
		// y - 2 - |offset|, narrowing towards the tip.
		for (int i = 0; i != length; i += sign)
		{
			int lineX = x + i - length / 2;
			int offset = i - length / 2;
			g.drawLine(lineX, y, lineX, y + length - point_height - (offset > 0 ? offset : -offset) * sign);
		}
	}

	private static void drawPanel(boolean blind)
	{
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0x000000);
		// Black bands over the top 36 and bottom 26 rows frame the play area.
		screenGraphics.fillRect(0, 0, 240, 36);
		screenGraphics.fillRect(0, 294, 240, 26);
		if (blind)
		{
			drawMenuLabel(screenGraphics, -1, -1, 76);
		}
		// Leaves the clip on the play area, rows 18..294, for the world drawing that follows.
		int clipY = 18 > Sprite.clipTop ? 18 : Sprite.clipTop;
		int clipWidth = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
		int clipBottom = 294 > Sprite.clipTop + Sprite.clipHeight ? Sprite.clipTop + Sprite.clipHeight : 294;
		screenGraphics.setClip(0, clipY, clipWidth, clipBottom - clipY);
	}
}
