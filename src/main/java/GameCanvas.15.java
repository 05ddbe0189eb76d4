/*
 * Draws the menu, loading and in-game HUD screens of a full-screen canvas game on a 240x320
 * display, keeping all state in static fields that the drawing routines share. The menu and
 * loading screens paint a horizontal gradient band between rows 97 and 140 with a caption taken
 * from blob segment 0. They then repaint the black top and bottom panels and draw a menu label
 * over them. updateMenuState moves paged dialog text forward four units per call and, once the
 * text runs out, resets it and may hand control to the script runner. The HUD helpers draw a timer
 * bar, stacked item icons, a slot row and a five-cell speed gauge, all through screenGraphics,
 * which must be set before any draw call.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static String statusText;
	private static Random random;
	private static byte[][] dataTables;
	static int currentSegment;
	private static long elapsed = 0L;
	private static long startTime = System.currentTimeMillis();
	private static int dropboxLevel;
	static boolean levelDone;
	static Sprite[] sprites = new Sprite[31];
	static int elapsedFrames;
	static int viewOffset;
	static int scrollX;
	static int scrollY;
	private static boolean isLoading = false;
	static Graphics screenGraphics = null;
	static long animTick2 = 0L;
	private static long lastTickTime = 0L;
	private static long frameTime = 0L;

	private static int[] keyMap = {6, 7, 1, 24, 18, 0, 20, 23, 25, 2, 8, 10, 11, 14, 15, 17, 12, 16, 13, 9, 3};

	static boolean centerCamera = false;

	private static byte[] sequence;
	private static byte[] dataBlob;

	private static int[]	columnSpans,
							fieldLayoutC,
							bestTimes,
							gridX;

	static short[][]		levelGrids;

	private static int itemCount2;

	private static boolean[]	keysPressed;
	static Actor player;
	static int[][]			bonusTable;
	static byte				difficulty2;
	static int				attackMode;

	static String currentText;

	private static short[]	enemySpawns;

	private static Overlay leftPanel;
	private static Sprite	helpPanel,
							boldFont,
							battlePanel;
	static Sprite			textRenderer;

	public static int		dirtyFlags;

	private static short[][] attackMode2;

	static int				selectedIndex;
	private static int		cursorIndex;
	static int				gameMode;

	static boolean			autoExit,
							arenaMode,
							defeatPending;

	private static int		fadeTimer,
							bonusTimer;

	private static String	dialogText2;

	private static int		defaultMessageId;

	private static boolean	progressVisible;

	private static String	inputText;	// last message

	private static int		dialogPos,
							labelId,
							actionState,
							screenId;


	private static void drawMenuScreen()
	{
		int i;

		if (elapsedFrames < 0) elapsedFrames = 0;
		// The window shrinks by 9 pixels of width per frame, so it is fully closed after 27
		// frames: 240 - 27*720/80 = -3, clamped to 0.
		int w = 240 - elapsedFrames * 240 * 3 / 80;		if (w < 0) w = 0;
		int h = 276 - elapsedFrames * 276 * 3 / 80;		if (h < 0) h = 0;
		// Centres the window in the 276-row area below the 18-row top panel, e.g. at 10 frames
		// w=150, h=173, x=45, y=51+18=69.
		int x = ((240 - w) >> 1) + 0;
		int y = ((276 - h) >> 1) + 18;

		// The clip is the overlap of Sprite's clip rectangle with the screen, with x always 0 and
		// the width capped at 240.
		int t1 = 0 > Sprite.clipY ? 0 : Sprite.clipY;
		int t2 = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
		int t3 = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
		screenGraphics.setClip(0, t1, t2, t3 - t1);

		// Clear screen
		screenGraphics.setColor(0);
		
		// clear background
		
		screenGraphics.fillRect   	( 0, 18, 240, y - 18 );
		
		// The four rectangles cover everything around the window and leave the window itself
		// unpainted, so the earlier contents stay visible inside it.
		screenGraphics.fillRect   	( 0, y, x, h );
		
		screenGraphics.fillRect   	( x + w, y, 240 - x - w, h );
				
		screenGraphics.fillRect   	( 0, y + h, 240, 276 );
		
		// Clear panels
		screenGraphics.fillRect( 0, 0, 240, 18 );
		screenGraphics.fillRect( 0, 294, 240, 26 );
		
		// draw gradient screen
		for(i = 0; i < 240; i += 3) 
		{ 
			// Grey rises from 0 at the left edge to 148 at column 237 in 3-pixel strips.
			screenGraphics.setColor(150*i/240, 150*i/240, 150*i/240); 
			screenGraphics.fillRect(i, 97, 3, 43); 
		} 
		
		// draw up gradient line
		screenGraphics.setColor(200, 200, 200);
		screenGraphics.drawLine(0, 97, 240, 97);
		
		// draw low gradient line
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.drawLine(0, 140, 240, 140);
		
		if(player != null )
		{
			// draw player
			sprites[21].drawFrame(0, scrollX + (player.posX >> 8), scrollY + (player.posY >> 8) + 2, 0);
			player.draw(false);
		}
		
				
		// draw caption
		battlePanel.drawText(getBlobSegment(0, 96), 120, 119, 3);
		

		// The clip is recomputed and the panels repainted so that nothing drawn above spills into
		// the top 36 rows or the bottom 26.
		int t4 = 0 > Sprite.clipY ? 0 : Sprite.clipY;
		int t5 = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
		int t6 = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
		screenGraphics.setClip(0, t4, t5, t6 - t4);

		
		screenGraphics.setColor(0);
		screenGraphics.fillRect   	(0, 0, 240, 36);	// top panel
		screenGraphics.fillRect   	(0, 294, 240, 26);	// bottom panel
		
		drawMenuLabel(screenGraphics, -1, 75, -1);
	}
	
	private static void drawLoadingScreen()
	{
		int i;

		
		// draw gradient screen
		for(i = 0; i < 240; i += 3) 
		{ 
			// Red falls from 146 at the left to 2 at the right while green and blue rise from 10
			// to 39.
			screenGraphics.setColor(255-(109 + 146*i/240), 10+30*i/240, 10+30*i/240); 
			screenGraphics.fillRect(i, 97, 3, 43); 
		} 
		
		// draw up gradient line
		screenGraphics.setColor(255, 100, 100);
		screenGraphics.drawLine(0, 97, 240, 97);
		
		// draw low gradient line
		screenGraphics.setColor(35, 0, 0);
		screenGraphics.drawLine(0, 140, 240, 140);
		
		
		// The frame advances 3 every 4 ticks and wraps at the frame count of animation 4, e.g.
		// animTick2=10 gives frame 6.
		int frame = ((int)animTick2 >> 2) * 3;
		frame %= sprites[25].getFrameCount(4);
		
		// draw left and right animated character
		sprites[25].drawAnimFrame(4, frame, 120-75, 124, 0);
		sprites[25].drawAnimFrame(4, frame, 120+75, 124, 0);

		// draw caption
		battlePanel.setStyle( 3 );
		
		battlePanel.drawText(getBlobSegment(0, 97), 120, 119, 3);

		// Style 3 is used for the caption only; restoring style 0 keeps later battlePanel text
		// unchanged.
		battlePanel.setStyle( 0 );


		int tol1 = 0 > Sprite.clipY ? 0 : Sprite.clipY;
		int tol2 = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
		int tol3 = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
		screenGraphics.setClip(0, tol1, tol2, tol3 - tol1);

		screenGraphics.setColor(0);
		screenGraphics.fillRect   	(0, 0, 240, 36);	// top panel
		screenGraphics.fillRect   	(0, 294, 240, 26);	// bottom panel
		
		drawMenuLabel(screenGraphics, -1, 75, -1);
	}
	

	/**
	 * Update menu state from new frame
	 * 
	 * @param checkProgressBar
	 * @param screenChanged
	 */
	private static boolean updateMenuState(boolean checkProgressBar, boolean screenChanged)
	{
		// Another page remains when dialogPos+4 < enemySpawns[0], e.g. limit 10: dialogPos 4 gives
		// true, dialogPos 8 gives false. With checkProgressBar set it always stays false.
		boolean hasValidSlide = false;
		if(!checkProgressBar)
		{
			hasValidSlide = dialogPos + 4 < enemySpawns[0];
		}
		
		// Key 10 skips ahead. On the last page it loads the next entry of blob segment 1 and
		// returns true; if pages remain, clearing checkProgressBar makes the call fall through to
		// the plain four-unit advance.
		if(keysPressed[10])
		{
			checkProgressBar = false;
			if(!hasValidSlide)
			{
				itemCount2++;
				inputText = Sprite.decodeText(getBlobSegment(1, itemCount2));
				dialogPos = 0;
				return true;
			}
		}
		
		// advance dialog
		if(checkProgressBar || !hasValidSlide)
		{
			// With screenChanged the text is left as is and only completion is reported.
			if (screenChanged) {
				return true;
			}
			
			inputText = "";
			dialogPos = 0;
			currentText = null;
			
			// Only screen 5 goes on to the script step.
			if (screenId != 5)
			{
				return true;
			}

			if (autoExit)
			{
				// If stepScript returns false, the call falls through and returns false, keeping
				// autoExit set for the next call.
				if (stepScript())
				{
					autoExit = false;
					isLoading = false;
					
					dirtyFlags = -1;
					
					runScript();
					return true;
				}
			}
			else 
			{
				dirtyFlags = -1;
				runScript();
				
				// False is returned only in modes 20 and 21, with checkProgressBar set and further
				// entries after cursorIndex in the selected attackMode2 row.
				if (!checkProgressBar || selectedIndex < 0
					|| cursorIndex + 1 >= attackMode2[selectedIndex].length 
					|| gameMode != 20 && gameMode != 21)
				{
					return true;
				}
			}
		}
		else
		{
			dialogPos += 4;
		}
		
		return false;
	}

	/**
	 * Progress bar
	 */
	private static boolean drawProgressBar()
	{
		boolean pb_draw_blink = false;

		// The bar shows only outside arena mode, with a selection, while visible, and while either
		// bonusTimer is non-negative or action state 0 still has fadeTimer left.
		if (!arenaMode && selectedIndex >= 0 && progressVisible
				&& (bonusTimer >= 0 || actionState == 0 && fadeTimer > 0)
				&& (!defeatPending || inputText == ""))
		{
			int treshold = 5;
			int progressY = 0;
			
			if (defeatPending)
			{
				// When a defeat is pending, the bar moves 18 rows up into the top panel.
				progressY = 18;
			}
			
			int t1 = 0 > Sprite.clipY ? 0 : Sprite.clipY;
			int t2 = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
			// The clip is limited to the top 40 rows.
			int t3 = 40 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 40;
			screenGraphics.setClip(0, t1, t2, t3 - t1);
			
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 18 - progressY, 240, 18 + 4);
			
			if (dialogText2 != null)
			{
				Sprite.beginDraw(screenGraphics);
				textRenderer.setStyle(0); 
				textRenderer.drawString(dialogText2, 3, 18 + 3 + 1 - progressY, 2 * 3);
				Sprite.endDraw();
			}
			
			if (gameMode == 34)
			{
				textRenderer.setStyle(0); 
				textRenderer.drawString(formatPrice(labelId), 3, 18 + 3 * 5 - progressY, 2 * 3);
			}
			else
			{
				screenGraphics.setColor(0xffffff);
				screenGraphics.fillRect(3, 18 + 3 * 4 - progressY, 38, 6);

				screenGraphics.setColor(0xff0000);
				int w;
				// has blinking
				if (bonusTimer < 0)
				{
					// Both timers are divided by defaultMessageId, so it must be non-zero.
					// Example: fadeTimer 15 of 100 gives w=5, and since 75<100 it is below 20% and
					// blinks.
					w = 36 * fadeTimer / defaultMessageId;
					if (fadeTimer * 5 < defaultMessageId)	// 20%
					{
						pb_draw_blink = true;
					}
				}
				else
				{
					// Mode 2 blinks above one half, mode 13 below a quarter or above three
					// quarters, and other modes below a fifth.
					switch (gameMode)
					{		
						case 2:
							pb_draw_blink = (bonusTimer << 1) > defaultMessageId;
							break;
						case 13:
							pb_draw_blink = (bonusTimer << 2) < defaultMessageId
								|| (bonusTimer << 2) > defaultMessageId + (defaultMessageId << 1);
							break;
						default: // other modes
							pb_draw_blink = bonusTimer * treshold < defaultMessageId;
							break;
					}
					
					// While blinking, the fill empties on ticks divisible by
					// 30*bonusTimer/defaultMessageId+1, so it flashes faster as the timer falls,
					// e.g. 10 of 100 gives every 4th tick and 0 gives every tick.
					if (!pb_draw_blink
							|| (animTick2 % (30 * bonusTimer / defaultMessageId + 1)) != 0)
					{
						w = 36 * bonusTimer / defaultMessageId;
					}
					else
					{
						w = 0;	// blinking
					}
				}
				screenGraphics.fillRect(3 + 1, 18 + 3 * 4 + 1 - progressY, w, 6 - 2);
			}

			if (pb_draw_blink)
			{			
				int t4 = 0 > Sprite.clipY ? 0 : Sprite.clipY;
				int t5 = 240 > 0 + Sprite.clipWidth ? 0 + Sprite.clipWidth : 240;
				int t6 = 320 > Sprite.clipY + Sprite.clipHeight ? Sprite.clipY + Sprite.clipHeight : 320;
				screenGraphics.setClip(0, t4, t5, t6 - t4);					
				
            	screenGraphics.setColor(0xff0000);
            	// Blinking also frames the whole screen in red and sets bit 0x200 of dirtyFlags;
            	// the return value reports it.
            	screenGraphics.drawRect(0, 0, 240-1, 320-1);
            	
            	dirtyFlags |= 0x200;
			}
		}		
		return pb_draw_blink;
	}

	private static void drawStackedItem(int x, int y, int x2, int y2,
			int givenWeaponTypeId, boolean isLastImageBroken)
	{
		// Ids of zero or below draw nothing.
		if (givenWeaponTypeId < 0 || givenWeaponTypeId == 0)
		{
			// nothing to draw
		}
		else
		{

			// Each bonusTable entry packs two 16-bit values, the high half shown as "$ n" and the
			// low half as the icon count.
			int entry = bonusTable[difficulty2][givenWeaponTypeId];
			if (isLastImageBroken)
			{
				int maxAmount = entry >> 16;
				if (givenWeaponTypeId == 4)
				{
					// Type 4 displays one more than the stored high value.
					++maxAmount;
				}
				int paintAmount = entry & 0xffff;

				int deltaX = x2, deltaY = y2, type = givenWeaponTypeId, spacing = 0;

				switch (type)
				{
				case 1:
					spacing = 2;
					break;
				case 2:
					spacing = 4;
					break;
				case 3:
					spacing = 2;
					break;
				}

				// Types 1 to 3 draw icons from sprites[0] frames 3 to 5 in rows of up to 15,
				// centred on x2 and stacked upward 4 pixels per extra row. Example: 20 icons of
				// type 2 give x1=x2-37 and y1=y2-4; the second row of 5 is shifted 2 pixels right.
				if (type < 4)
				{
					final int width = 15;
					int amount = paintAmount;
					int w = amount > width ? width : amount;
					int rows = (amount - 1) / width;
					int y1 = deltaY - (rows << 2);
					int x1 = deltaX - (w - 1 + w * spacing) / 2;

					// rows of up to 15 items, each row shifted by half a spacing
					for (int i = 0; amount > 0; i++)
					{

						for (int u = 0; u < w; u++)
						{
							sprites[0].drawFrame(3 + (type - 1), x1 + u * (spacing + 1) + i * spacing / 2, y1 + (i << 2), 0);
						}
						amount -= w;
						w = amount > width ? width : amount;
					}
				}

				if (type != 1)
				{
					sprites[18].drawAnimFrame(givenWeaponTypeId, 0, x, y, 0);
					if (maxAmount > 0)
					{
						boldFont.drawString("$ " + maxAmount, 215, 313, Graphics.TOP | Graphics.HCENTER);
					}
				}
				else
				{
					sprites[18].drawAnimFrame(givenWeaponTypeId, 0, x, y, 0);
					// Type 1 always shows "$ #" in place of a number.
					boldFont.drawString("$ #", 215, 313, Graphics.TOP | Graphics.HCENTER);
				}
			}
			else
			{
				sprites[18].drawAnimFrame(givenWeaponTypeId, 0, x, y, 0);
				// Without the flag, the low half becomes the prefix and the high half the suffix
				// around text 0x43.
				drawLabel(x2, y2 - 1, entry & 0xffff, 0x43, entry >> 16);
			}
		}
	}

	/**
	 * Draw a row of five slots; from the selected slot on, slots are drawn empty
	 * 
	 * @param x
	 * @param y
	 * @param selectedWeaponIndex
	 * @param hideOneWeapon
	 */
	private static void drawSlotRow(int x, int y, int selectedWeaponIndex, boolean hideOneWeapon)
	{
		boolean hasBeenDrawn = true;

		// The row is skipped entirely when difficulty2 is 1.
		if (difficulty2 != 1)
		{
			// Offsets are turned off while drawing and then set to centerCamera.
			Sprite.offsetEnabled = false;

			for (int i = 0; i < 5; i++)
			{
				// hasBeenDrawn is never set back to true, so the first matching slot and every
				// later slot use frame 0. With selectedWeaponIndex 2, slots 0 and 1 show frame 2
				// and slots 2 to 4 show frame 0.
				if (i == selectedWeaponIndex ||	
						i == attackMode - 1 && hideOneWeapon && ((animTick2 / 2) % 2) == 0)
					hasBeenDrawn = false;
				if (hasBeenDrawn)
				{
					leftPanel.sprite.drawFrame(2, x, y, 0);
				}
				else
				{
					leftPanel.sprite.drawFrame(0, x, y, 0);
				}
				x += 15;
			}

			Sprite.offsetEnabled = centerCamera;
		}
	}

	/**
	 * Draw status bar
	 */
	private static void drawSpeedGauge()
	{
		// Only the size of the speed matters to the cells.
		int w = player.speed > 0 ? player.speed : -player.speed;

		screenGraphics.setColor(0xffffff);
		int _y = 307;
		screenGraphics.drawLine(240 - 76, _y - 4 + 4, 240 - 76, _y - 4 + 8);
		
		// Index 6 of the current type row is the full-scale value. Each of the five cells covers a
		// fifth of it and stands one pixel taller than the one before.
		int maxHealth = Actor.typeData[Actor.currentType][6];
		for (int i = 0; i < 5; i++)
		{
			int vertices1 = (maxHealth * i / 5);
			int vertices2 = (maxHealth * (i + 1) / 5);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawRect(240 - 75 + i * 5, _y - i - 1, 5, 4 + i + 1);

			if (vertices2 <= w)
			{
				// full
				if (i > 2)
				{
					// Cells run from green at the left through yellow at cell 2 to red at cell 4.
					screenGraphics.setColor(0xff, ((5 - i - 1) << 1) * 255 / 5, 0);
				}
				else
				{
					screenGraphics.setColor(0xff - (2 - i) * 255 / 5, 0xff, 0);
				}
				screenGraphics.fillRect(240 - 75 + i * 5, _y - i, 5, 4 + i);
			}
			else if (vertices1 < w && vertices2 > w)
			{
				// partial
				if (i > 2)
				{
					screenGraphics.setColor(0xff, ((5 - i - 1) << 1) * 255 / 5, 0);
				}
				else
				{
					screenGraphics.setColor(0xff - (2 - i) * 255 / 5, 0xff, 0);
				}
				// A partial cell fills in proportion to its range, e.g. full scale 100 and speed
				// 50 put cell 2 at 40..60, giving dw=5*10/20=2.
				int dw = (5*(w - vertices1) / (vertices2 - vertices1));
				screenGraphics.fillRect(240 - 75 + i * 5, _y - i, dw, 4 + i);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(240 - 75 + i * 5 + dw, _y - i, 5 - dw, 4 + i);
			}
			else
			{
				// empty
				screenGraphics.setColor(0);
				screenGraphics.fillRect(240 - 75 + i * 5, _y - i, 5, 4 + i);
			}
		}
		// The number shown is (speed/27) squared over 100, e.g. speed 540 gives 20*20/100=4.
		drawLabel(205, 302, -1, -1, player.speed / 27 * (player.speed / 27) / 100);
	}
	
	private static void drawPanel(boolean top)
	{
		// Only the low 24 bits select the colour, so this is black.
		screenGraphics.setColor(0xff000000);
		if (top)
		{
			screenGraphics.fillRect(0, 0, 240, 18);
		}
		else
		{
			screenGraphics.fillRect(0, 320 - 26, 240, 26);
			// The bottom panel also draws frame 14 of sprites[0] at (15, 320).
			sprites[0].drawFrame(14, 15, 320, 0);
		}
	}

	private static void drawBand(int startY, int endY)
	{
		int y 		= startY;
		int x 		= 0;
		int w 		= 240;
		int h 			= endY - startY;
		
		screenGraphics.setColor(0xff0000);
		// The fill starts one row below startY, leaving the light top line and the dark line at
		// endY to frame it.
		screenGraphics.fillRect   	(x, y + 1, w, h - 1); 
		
		screenGraphics.setColor(237, 155, 178);
		screenGraphics.drawLine   	(x, y, x + w, y); 	
		
		screenGraphics.setColor(54, 20, 57);
		screenGraphics.drawLine   	(x, endY, x + w, endY); 		
	}

	private static void fillBand(int startY, int endY)
	{
		int clip 	= 0;
		int y 		= startY;
		int w 		= 240;
		int h 			= endY - startY;
		
		screenGraphics.setColor(0);
		screenGraphics.fillRect   	(clip, y, w, h); 
	}


	private static void drawLabel(int x, int y, int prefix, int textId, int suffix)
	{
		// A prefix or suffix of -1 means absent; the other numbers are joined around the decoded
		// text of segment 0 entry textId.
		if (prefix != -1)
		{
			if (suffix != -1)
			{
				textRenderer.drawString(prefix + Sprite.decodeText(getBlobSegment(0, textId)) + suffix, x, y - 1,
						Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				textRenderer.drawString(prefix + Sprite.decodeText(getBlobSegment(0, textId)), x, y - 1,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			if (suffix != -1)
			{
				textRenderer.drawString(Sprite.decodeText(getBlobSegment(0, textId)) + suffix, x, y - 1,
						Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				// With neither number, helpPanel draws the undecoded segment in place of
				// textRenderer.
				helpPanel.drawText(getBlobSegment(0, textId), x, y - 1,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

	}

}
