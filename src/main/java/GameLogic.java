/*
 * Runs a level's logic through static helpers: staged loading, decoding level tables, running
 * mission scripts, placing and moving units, saving progress and drawing text, menus and map
 * overlays. All state lives in GameCanvas static fields. A unit is a slot index whose fields sit
 * in unitData (35 bytes each) and unitStats (11 ints each), and byte 16 links it into per-kind
 * lists headed by unitListHeads. Loading steps (runInitStage, runLoadStage, reloadGraphics,
 * unloadLevel) each do the step chosen by menuIndex, then advance it and redraw the progress bar,
 * so callers invoke them repeatedly. Mission flow goes through advanceScript, which walks
 * frameSets[actionCode] and can call runScript, placeUnit or completeLevel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static. Unit b owns unitData[b*35 .. b*35+34] and unitStats[b*11 .. b*11+10],
 * and the lists are walked by following byte 16 until it is -1.
 */
public final class GameLogic
{
	/**
	 * Runs command list i of shapeRight to place or update units for a mission. The list is a run
	 * of entries [step, opcode, args...]. The loop reads step, moves index onto the opcode, reads
	 * arguments from index+1 upward, then adds step, so step counts the opcode plus its arguments.
	 * With step 7 the arguments are at index+1..index+6 and the next step word is at index+7.
	 * Opcodes without a case are skipped by the same step.
	 */
	private static void runScript(int i)
	{
		short as[] = GameCanvas.shapeRight[i];
		// b holds the unit created or found by the current command, or -1; the check after the
		// switch uses it to hand out script ids.
		byte 	b = -1;
		// Reset before the commands run; advanceScript step 24 sets it, and handleCommand and
		// drawMenu treat -1 as making command 20 unavailable.
		GameCanvas.frameCounter = -1;
		// cx and cy carry over between commands, so opcode 1 passes whatever cy an earlier
		// placement left behind.
		int 	cx = 0, cy = 0;
		short	step;

		for (int index = 0; index < as.length; index += step)
		{
			step = as[index];
			index++;
			switch (as[index])
			{
				case 0:
				{
					// Tile positions come back in fixed point with 8 fraction bits, so the shift
					// gives whole pixels. Adding half the tile size centres the unit, and initUnit
					// shifts the result back up by 8.
					cx = GameCanvas.tilePixelX(as[index + 3], as[index + 2]) >> 8;
					cx += GameCanvas.tileWidth(as[index + 3], as[index + 2]) / 2;
					cy = GameCanvas.tilePixelY(as[index + 3], as[index + 2]) >> 8;
					cy += GameCanvas.tileHeight(as[index + 3], as[index + 2]) / 2;
					// Spawns into list 3 as type 5 with sprite 3, the first argument as variant,
					// 120 life and mode 0. Flags 2051 include bit 0x800, which marks the unit as
					// script-tracked so it gets an id after the switch.
					initUnit(b = GameCanvas.allocUnit(3), (byte)5, cx, cy, (short)3, 0, as[index + 1], (byte)1, 2051, 120, 0);

					// Variant picks unitData byte 6: 1 gives 40, 2 gives 34, anything else 28.
					// spawnEntities and spawnCompanion use the same mapping, and moveUnit compares
					// a quarter of this value with byte 13.
					if (as[index + 1] == 1)
						GameCanvas.unitData[6 + b * 35] = 40;
					else
					if (as[index + 1] == 2)
						GameCanvas.unitData[6 + b * 35] = 34;
					else
						GameCanvas.unitData[6 + b * 35] = 28;

					GameCanvas.spriteState[GameCanvas.unitData[18 + b * 35] << 2] = 6;
					// The fourth argument is divided by 4 and scaled to the 12-step direction
					// range, e.g. 8 gives 2*3 = 6 and 12 gives 9; 16 wraps to 0 because of the %
					// 12.
					GameCanvas.setUnitState(b, (as[index + 4] >> 2) * 3 % 12);
					GameCanvas.unitData[0 + b * 35] = 1;
					GameCanvas.unitData[27 + b * 35] = (byte)as[index + 5];
					// Sixth argument: 1 adds flag 4; 2 adds flag 0x2000 and replaces both current
					// and maximum life (bytes 29 and 30) with 85, overriding the 120 set by
					// initUnit.
					if (as[index + 6] == 1)
						GameCanvas.unitStats[4 + b * 11] |= 4;
					else
					if (as[index + 6] == 2)
					{
						GameCanvas.unitStats[4 + b * 11] |= 0x2000;
						GameCanvas.unitData[30 + b * 35] = 85;
						GameCanvas.unitData[29 + b * 35] = 85;
					}
					// reassignUnits runs before flag 0x80000 is added, so it sees the unit without
					// that flag.
					GameCanvas.reassignUnits(b);
					GameCanvas.unitStats[4 + b * 11] |= 0x80000;
					break;
				}

				case 1:
				{
					// Opcode 1 creates a type 6 unit in mode 2. x is passed as -1 and y as the
					// leftover cy, and setUnitPosition is then called with the cell and record
					// from the arguments.
					initUnit(b = GameCanvas.allocUnit(3), (byte)6, -1, cy, (short)3, 0, as[index + 1], (byte)1, 2051, 120, 2);

					GameCanvas.spriteState[GameCanvas.unitData[18 + b * 35] << 2] = 6;
					if (as[index + 1] == 2)
						GameCanvas.unitData[6 + b * 35] = 34;
					else
					if (as[index + 1] == 1)
						GameCanvas.unitData[6 + b * 35] = 40;
					else
						GameCanvas.unitData[6 + b * 35] = 28;

					GameCanvas.unitData[26 + b * 35] = (byte)as[index + 6];
					short row = as[index + 3];
					short col = as[index + 2];
					// links is the flag word of record col in cell row of costTable (7 ints per
					// record). Bit 2<<side*2 is the same per-direction bit that linkNeighbors
					// requires on the far end of a link.
					int links = GameCanvas.costTable[row][col * 7 + 2];
					// side is the direction index (0 right, 1 up, 2 left, 3 down, as in
					// linkNeighbors) opposite the fourth argument divided by 4: argument 4 gives 1
					// ^ 2 = 3.
					int side = as[index + 4] >> 2 ^ 2;
					GameCanvas.setUnitState(b, (as[index + 4] >> 2) * 3 % 12);
					GameCanvas.setUnitPosition(b, row, col, side);
					// Byte 1 takes a copy of byte 0 before setUnitGoal runs, the same order opcode
					// 4 uses.
					GameCanvas.unitData[1 + b * 35] = GameCanvas.unitData[0 + b * 35];
					GameCanvas.setUnitGoal(b, row, col, side);
					if ((links & 2 << side * 2) != 0)
					{
						// getFrameValue packs a sector in bits 8-15 and a slot in bits 0-7. The
						// sector is read as a signed byte, so a value with bit 15 set counts as
						// negative.
						int frame = GameCanvas.getFrameValue(row, col, side);
						byte sector = (byte)(frame >>> 8);
						int slot;
						int dx;
						int dy;
						int k;
						// With a valid sector, dx and dy are the distance from the current
						// position to the offset point and k starts at 0. Otherwise the move is
						// zero and k starts at 5, so the loop below tests overlap once and stops.
						if ((slot = frame & 0xff) >= 0 && sector >= 0)
						{
							dx = GameCanvas.getOffsetX((int)sector, slot, side, 0) - GameCanvas.unitStats[0 + b * 11];
							dy = GameCanvas.tileOffset((int)sector, slot, side, 0) - GameCanvas.unitStats[1 + b * 11];
							k = 0;
						}
						else
						{
							dx = 0;
							dy = 0;
							k = 5;
						}
						boolean flag;
						// step towards the linked cell until the unit no longer overlaps another one
						do
						{
							// Each pass adds dx*k/5 with k growing: the first pass adds nothing,
							// the second a fifth of dx, the third two fifths. The loop ends when
							// no unit in list 3 overlaps or after the pass with k = 5.
							GameCanvas.unitStats[0 + b * 11] += dx * k / 5;
							GameCanvas.unitStats[1 + b * 11] += dy * k / 5;
							flag = false;
							for (byte other = GameCanvas.unitListHeads[3]; other != -1; other = GameCanvas.unitData[16 + other * 35])
							{
								if (other != b && GameCanvas.unitsOverlap(other, b))
								{
									flag = true;
									break;
								}
							}
						} while (++k <= 5 && flag);
					}
					GameCanvas.unitData[27 + b * 35] = (byte)as[index + 5];
					GameCanvas.reassignUnits(b);
					break;
				}

				case 2:
				{
					// Opcode 2 places a list 2 unit of type 8 at the centre of tile (fourth, third
					// argument). Its base flags 2049 include bit 0x800. A second argument of 1
					// swaps in 2081, which keeps 0x800, and 2 to 4 each add one high flag bit.
					cx = GameCanvas.tilePixelX(as[index + 4], as[index + 3]) >> 8;
					cx += GameCanvas.tileWidth(as[index + 4], as[index + 3]) / 2;
					cy = GameCanvas.tilePixelY(as[index + 4], as[index + 3]) >> 8;
					cy += GameCanvas.tileHeight(as[index + 4], as[index + 3]) / 2;
					b = GameCanvas.allocUnit(2);
					int flags = 2049;

					switch (as[index + 2])
					{
						case 1:
							flags = 2081;
							break;

						case 2:
							flags |= 0x2000000;
							break;

						case 3:
							flags |= 0x10000000;
							break;

						case 4:
							flags |= 0x20000000;
							break;
					}
					initUnit(b, (byte)8, cx, cy, (short)1, 0, -1, (byte)1, flags, 35, 5);
					GameCanvas.unitData[25 + b * 35] = (byte)as[index + 5];
					GameCanvas.unitData[6 + b * 35] = 4;
					// Byte 27 mirrors byte 25; both come from the fifth argument.
					GameCanvas.unitData[27 + b * 35] = GameCanvas.unitData[25 + b * 35];
					GameCanvas.setUnitVariant(b, (byte)as[index + 6]);

					// Variant 3 removes the tracking bit, so such a unit gets no id after the
					// switch. Variant -1 stays tracked and gains flag 0x1000000.
					if (as[index + 6] == 3)
					{
						GameCanvas.unitStats[4 + b * 11] &= ~0x800;
						break;
					}
					if (as[index + 6] == -1)
						GameCanvas.unitStats[4 + b * 11] |= 0x1000000;
					break;
				}

				case 3:
				{
					cx = GameCanvas.tilePixelX(as[index + 4], as[index + 3]) >> 8;
					cx += GameCanvas.tileWidth(as[index + 4], as[index + 3]) / 2;
					cy = GameCanvas.tilePixelY(as[index + 4], as[index + 3]) >> 8;
					cy += GameCanvas.tileHeight(as[index + 4], as[index + 3]) / 2;
					// Opcode 3 places a list 0 unit of type 2 with sprite 4, kind from the second
					// argument, slot kind 0 and flag 0x800 only. initUnit fills byte 28 randomly
					// for kind 2, but the fifth argument overwrites it.
					initUnit(b = GameCanvas.allocUnit(0), (byte)2, cx, cy, (short)4, as[index + 2], -1, (byte)0, 2048, -1, -1);
					GameCanvas.unitData[28 + b * 35] = (byte)as[index + 5];
					break;
				}

				case 4:
					// Opcode 4 looks up a tracked unit by script id, first in list 2 and then in
					// list 3. An unknown id ends the whole command list through resetTurn, and the
					// remaining commands are not run.
					for (b = GameCanvas.unitListHeads[2]; b != -1; b = GameCanvas.unitData[16 + b * 35])
					{
						if ((GameCanvas.unitStats[4 + b * 11] & 0x800) != 0 && GameCanvas.unitStats[5 + b * 11] == as[index + 1])
						{
							GameCanvas.lastAction = b;
							break;
						}
					}
					if (b == -1)
					{
						for (b = GameCanvas.unitListHeads[3]; b != -1; b = GameCanvas.unitData[16 + b * 35])
						{
							if ((GameCanvas.unitStats[4 + b * 11] & 0x800) != 0 && GameCanvas.unitStats[5 + b * 11] == as[index + 1])
							{
								GameCanvas.lastAction = b;
								break;
							}
						}
					}
					if (b < 0)
					{
						GameCanvas.resetTurn();
						return;
					}
					// A found type 5 unit becomes type 6 in mode 2, with state 3 and a goal of the
					// sector it stands in, record 0, side 1.
					if (GameCanvas.unitData[19 + b * 35] == 5)
					{
						int sector = GameCanvas.sectorAt(GameCanvas.unitStats[0 + b * 11], GameCanvas.unitStats[1 + b * 11]);
						GameCanvas.setUnitState(b, 3);
						GameCanvas.unitData[1 + b * 35] = GameCanvas.unitData[0 + b * 35];
						GameCanvas.setUnitGoal(b, sector, 0, 1);
						GameCanvas.unitData[2 + b * 35] = 2;
						GameCanvas.unitData[19 + b * 35] = 6;
					}
					break;

				case 8:
					GameCanvas.enemySpawnBase = as[index + 1];
					break;

				case 9:
					GameCanvas.alphaLevel = as[index + 1];
					break;

				case 10:
					GameCanvas.brightLevel = as[index + 1];
					break;

				case 11:
					GameCanvas.attackMode = as[index + 1];
					// heatPoints is seeded at a thousand per level before updateHeat runs, e.g.
					// level 2 gives 2000.
					GameCanvas.heatPoints = GameCanvas.attackMode * 1000;
					GameCanvas.updateHeat();
					break;
			}
			// A unit left in b with the tracking bit receives the next animStep value as its
			// script id in unitStats slot 5, so ids follow command order. Opcode 4 and
			// advanceScript step 10 compare against this slot. Clearing b stops a later command
			// that creates no unit from numbering it again.
			if (b != -1 && (GameCanvas.unitStats[4 + b * 11] & 0x800) != 0)
			{
				GameCanvas.unitStats[5 + b * 11] = GameCanvas.animStep++;
				b = -1;
			}
		}
	}

	/**
	 * Links record j (an int offset, a multiple of 7) of cell i in costTable to matching records
	 * of the four neighbouring cells. There are 40 cells, 8 per row, so the neighbour offsets are
	 * +1, -8, -1 and +8. In the flag word, bit 1<<2k asks for a link in direction k and bit 2<<2k
	 * accepts one. A link is a short of (cell << 8 | record): right and up go in the high and low
	 * halves of word 5, left and down in word 6. A direction that finds no partner has both its
	 * bits cleared.
	 */
	public static void linkNeighbors(int i, int j)
	{
		// Cells without records have a null row and are skipped.
		if (GameCanvas.costTable[i] == null)
			return;
		//                 R   U   L  D
		int dx[] = {  1, -8, -1,  8};
		for (int k = 0; k < 4; k++)
		{
			if ((GameCanvas.costTable[i][j + 2] & 1 << k * 2) == 0)
				continue;
			switch (k)
			{
				case 0:
					// A non-negative half is a link already stored, possibly from the neighbour's
					// side, so it is not searched again; loadLevelData starts both link words at
					// -1.
					if ((short)(GameCanvas.costTable[i][j + 5] >> 16) >= 0)
						continue;
					break;

				case 1:
					if ((short)GameCanvas.costTable[i][j + 5] >= 0)
						continue;
					break;

				case 2:
					if ((short)(GameCanvas.costTable[i][j + 6] >> 16) >= 0)
						continue;
					break;

				case 3:
					if ((short)GameCanvas.costTable[i][j + 6] >= 0)
						continue;
					break;
			}
			int i1;
			// Stepping above the first row or below the last, or into a cell without records,
			// drops the direction.
			if ((i1 = i + dx[k]) < 0 || i1 >= 40 || GameCanvas.costTable[i1] == null)
			{
				GameCanvas.costTable[i][j + 2] &= ~(3 << k * 2);
				continue;
			}
			// Stops right moves from column 7 and left moves from column 0 from wrapping into the
			// next row: cell 7 plus 1 would otherwise reach cell 8, the first cell of the next
			// row.
			if (k == 0 && i % 8 == 7 ||
			    k == 2 && i % 8 == 0)
			{
				GameCanvas.costTable[i][j + 2] &= ~(3 << k * 2);
				continue;
			}
			int i2 = GameCanvas.costTable[i][j + 0];
			int i3 = GameCanvas.costTable[i][j + 1];
			// word0 points back to this record: cell 13 with offset 14 (record 2) packs to 0x0D02.
			short word0 = (short)((j / 7 & 0xff) | ((i & 0xff) << 8));
			boolean flag = false;
			// The first record in the neighbour cell that passes both tests is used, and flag ends
			// the search.
			for (int j1 = 0; !flag && j1 < GameCanvas.costTable[i1].length; j1 += 7)
			{
				// A candidate must share the axis coordinate and lie on the right side: for right
				// the same y and an x not smaller than ours, for up the same x and a y not larger,
				// mirrored for left and down.
				switch (k)
				{
					case 0:
						if (GameCanvas.costTable[i1][j1 + 1] != i3 || GameCanvas.costTable[i1][j1 + 0] < i2)
							continue;
						break;

					case 1:
						if (GameCanvas.costTable[i1][j1 + 0] != i2 || GameCanvas.costTable[i1][j1 + 1] > i3)
							continue;
						break;

					case 2:
						if (GameCanvas.costTable[i1][j1 + 1] != i3 || GameCanvas.costTable[i1][j1 + 0] > i2)
							continue;
						break;

					case 3:
						if (GameCanvas.costTable[i1][j1 + 0] != i2 || GameCanvas.costTable[i1][j1 + 1] < i3)
							continue;
						break;
				}
				// k ^ 2 gives the opposite direction (0 and 2, 1 and 3), and the candidate must
				// accept links from that side.
				if ((GameCanvas.costTable[i1][j1 + 2] & 2 << (k ^ 2) * 2) == 0)
					continue;
				short word1 = (short)((j1 / 7 & 0xff) | ((i1 & 0xff) << 8));
				// Both ends are written so each record points at the other, and the other half of
				// each word is kept.
				switch (k)
				{
					case 0:
						GameCanvas.costTable[i][j + 5] = (word1 << 16) | GameCanvas.costTable[i][j + 5] & 0xffff;
						GameCanvas.costTable[i1][j1 + 6] = (word0 << 16) | GameCanvas.costTable[i1][j1 + 6] & 0xffff;
						break;

					case 1:
						GameCanvas.costTable[i][j + 5] = GameCanvas.costTable[i][j + 5] & ~0xffff | word1;
						GameCanvas.costTable[i1][j1 + 6] = GameCanvas.costTable[i1][j1 + 6] & ~0xffff | word0;
						break;

					case 2:
						GameCanvas.costTable[i][j + 6] = (word1 << 16) | GameCanvas.costTable[i][j + 6] & 0xffff;
						GameCanvas.costTable[i1][j1 + 5] = (word0 << 16) | GameCanvas.costTable[i1][j1 + 5] & 0xffff;
						break;

					case 3:
						GameCanvas.costTable[i][j + 6] = GameCanvas.costTable[i][j + 6] & ~0xffff | word1;
						GameCanvas.costTable[i1][j1 + 5] = GameCanvas.costTable[i1][j1 + 5] & ~0xffff | word0;
						break;
				}
				flag = true;
			}
			if (!flag)
				GameCanvas.costTable[i][j + 2] &= ~(3 << k * 2);
		}
	}

	/**
	 * Draws or measures s with the bitmap font and, in wrap mode, breaks it into lines and pages,
	 * returning the string as edited. GameCanvas.checkNeeded measures only, leaving the widest
	 * line in lastSelected and the height in colIndex. GameCanvas.defeat suppresses drawing and
	 * records break positions in lineWidths. Otherwise glyphs are filled in the palette row chosen
	 * by cursorY. hoverIndex and bestSpawn, when not negative, limit the range of characters
	 * handled, as drawText sets them for each line.
	 */
	public static final String wrapText(String s, int x, int y, int anchor)
	{
		// victory is per-call state: a tab in wrap mode sets it to force a break, and taking that
		// break clears it.
		GameCanvas.victory = false;
		y += 0;
		// The bits follow the MIDP Graphics anchors: 1 HCENTER, 2 VCENTER, 8 RIGHT, 0x20 BOTTOM,
		// so 0x2b covers every anchor that needs the text size. With anchor 17 and a measured
		// width of 40, x moves left by 20.
		if ((anchor & 0x2b) != 0)
		{
			// measure the text first, then shift by the anchor
			GameCanvas.checkNeeded = true;
			// The nested call uses anchor 0, so it cannot recurse again, and it runs with
			// checkNeeded set, so it draws nothing.
			wrapText(s, 0, 0, 0);
			if ((anchor & 8) != 0)
				x -= GameCanvas.lastSelected;
			else
			if ((anchor & 1) != 0)
				x -= GameCanvas.lastSelected >> 1;
			if ((anchor & 0x20) != 0)
				y -= GameCanvas.colIndex;
			else
			if ((anchor & 2) != 0)
				y -= GameCanvas.colIndex >> 1;
			// Cleared so the pass below draws at the shifted position.
			GameCanvas.checkNeeded = false;
		}
		if (GameCanvas.checkNeeded)
		{
			// Measuring starts from zero width and one line of height; charCount - 1 is the line
			// height throughout this method.
			GameCanvas.lastSelected = 0;
			GameCanvas.colIndex = GameCanvas.charCount - 1;
		}
		int currentX = x;
		int currentY = y;
		int startIndex = GameCanvas.hoverIndex >= 0 ? GameCanvas.hoverIndex : 0;
		int endIndex = GameCanvas.bestSpawn >= 0 ? (int)GameCanvas.bestSpawn : s.length();
		for (int k = startIndex; k < endIndex; k++)
		{
			char c;
			if ((c = s.charAt(k)) > ' ')
			{
				// charIndex maps a character code to a glyph number through a byte table, so the
				// codes used must be below its length.
				int fontIndex = GameCanvas.charIndex[c] & 0xff;
				if (!GameCanvas.checkNeeded && !GameCanvas.defeat)
				{
					// Glyph layout: a header byte whose high nibble is the advance, low three bits
					// a vertical offset and bit 8 the offset's sign; then gridSize 4-bit rectangle
					// counts, two per byte; then two bytes per rectangle.
					int glyphStart = GameCanvas.charMap[fontIndex];
					int glyphOffset = GameCanvas.charWidths[glyphStart] & 7;
					if ((GameCanvas.charWidths[glyphStart] & 8) != 0)
					{
						glyphOffset = -glyphOffset;
					}
					glyphStart++;
					for (int row = 0; row < GameCanvas.gridSize; row += 2)
					{
						// Counts are unpacked into saveBuffer, one per palette colour, high nibble
						// first.
						GameCanvas.saveBuffer[row] = (byte)((GameCanvas.charWidths[glyphStart] & 0xf0) >> 4);
						GameCanvas.saveBuffer[row + 1] = (byte)(GameCanvas.charWidths[glyphStart++] & 0xf);
					}

					for (int x0 = 0; x0 < GameCanvas.gridSize; x0++)
					{
						// Colour entries equal to this sentinel are not painted. Their rectangles
						// are skipped at two bytes each, so glyphStart stays aligned with the next
						// colour's data.
						if (GameCanvas.gridValues[GameCanvas.cursorY][x0] == 15728880)
						{
							glyphStart += GameCanvas.saveBuffer[x0] << 1;
						}
						else
						{
							Sprite.graphics.setColor(GameCanvas.gridValues[GameCanvas.cursorY][x0]);
							for (int j1 = 0; j1 < GameCanvas.saveBuffer[x0]; j1++)
							{
								// Each rectangle packs x and y into one byte and width and height
								// into the next, all 0-15 pixels relative to the pen.
								int fillX = (GameCanvas.charWidths[glyphStart] & 0xf0) >> 4;
								int fillY = GameCanvas.charWidths[glyphStart++] & 0xf;
								int fillW = (GameCanvas.charWidths[glyphStart] & 0xf0) >> 4;
								int fillH = GameCanvas.charWidths[glyphStart++] & 0xf;
								Sprite.graphics.fillRect(currentX + fillX, currentY + fillY + glyphOffset, fillW, fillH);
							}
						}
					}
				}
				// The pen moves by the glyph's width nibble, one pixel less unless busy is set: a
				// width of 6 moves it 5.
				currentX += ((GameCanvas.charWidths[GameCanvas.charMap[fontIndex]] & 0xf0) >> 4) + 0 + 0 - (GameCanvas.busy ? 0 : 1);
				// Wrap mode, after each visible glyph: going past lineSpacing pixels from x, or a
				// pending tab, turns the last recorded break into a newline (a space for a tab)
				// and resumes scanning after it on a new line. Going past fillAmount pixels of
				// height, or the tab, closes the page by moving its break index past the break
				// character and restarting at the top.
				if (GameCanvas.defeat)
				{
					if (currentX >= x + GameCanvas.lineSpacing || GameCanvas.victory)
					{
						s = s.substring(0, GameCanvas.lineWidths[GameCanvas.lineCount])
									+ (GameCanvas.victory ? " " : "\n") +
									s.substring(GameCanvas.lineWidths[GameCanvas.lineCount] + 1, s.length());
						currentX = x;
						currentY += 1 + (GameCanvas.charCount - 1);
						k = GameCanvas.lineWidths[GameCanvas.lineCount] + 1;
					}
					if (currentY >= y + GameCanvas.fillAmount || GameCanvas.victory)
					{
						GameCanvas.lineWidths[GameCanvas.lineCount]++;
						GameCanvas.lineCount++;
						currentY = y;
						GameCanvas.victory = false;
					}
				}
			}
			else
			if (c == ' ' || c == '\t')
			{
				if (GameCanvas.defeat)
				{
					// Each space or tab records its index as the current page's latest break
					// candidate.
					GameCanvas.lineWidths[GameCanvas.lineCount] = (short)k;
					if (c == '\t')
						GameCanvas.victory = true;
				}
				// Spaces advance by the width of glyph 0.
				currentX += ((GameCanvas.charWidths[GameCanvas.charMap[0]] & 0xf0) >> 4) + 0 + (GameCanvas.busy ? 0 : -1);
			}
			else
			if (c == '\n')
			{
				// Only the measuring pass tracks size: the widest line so far, and one more line
				// height per newline.
				if (GameCanvas.checkNeeded)
				{
					if (currentX > GameCanvas.lastSelected)
						GameCanvas.lastSelected = (short)currentX;
					GameCanvas.colIndex += 1 + (GameCanvas.charCount - 1);
				}
				currentX = x;
				currentY += 1 + (GameCanvas.charCount - 1);
			}
			else
			if (!GameCanvas.checkNeeded)
			{
				// control characters select the text colour
				switch (c)
				{
					case 1:
						GameCanvas.cursorY = 1;
						break;

					case 2:
						GameCanvas.cursorY = 0;
						break;

					case 3:
						GameCanvas.cursorY = 2;
						break;

					case 4:
						GameCanvas.cursorY = 3;
						break;
				}
			}
		}

		// The last page ends at the string length, so lineWidths[lineCount] bounds the final page.
		GameCanvas.lineWidths[GameCanvas.lineCount] = (short)s.length();
		if (GameCanvas.checkNeeded)
		{
			if (currentX > GameCanvas.lastSelected)
				GameCanvas.lastSelected = (short)currentX;
			if (GameCanvas.lastSelected > 0)
				GameCanvas.lastSelected -= 0;
		}
		return s;
	}

	/**
	 * Moves the mission script frameSets[actionCode] to its next entry and performs it. Entries
	 * are [length, opcode, args...], where length counts the words after itself, and
	 * currentFrameIndex points at the current length word. Steps that only change state recurse
	 * straight to the next entry. Steps that wait for something (a cursor target or a dialog)
	 * return and are advanced by a later call, as applyAction does.
	 */
	public static void advanceScript()
	{
		if (GameCanvas.actionCode < 0)
			return;
		GameCanvas.battleMode = false;
		// With currentFrameIndex at a length word of 3, the next entry starts 4 words further on.
		GameCanvas.currentFrameIndex += GameCanvas.frameSets[GameCanvas.actionCode][GameCanvas.currentFrameIndex] + 1;
		int i;
		// Passing the last entry completes the mission only while the player unit still has life
		// in byte 29.
		if ((i = GameCanvas.currentFrameIndex + 1) >= GameCanvas.frameSets[GameCanvas.actionCode].length && GameCanvas.unitData[29 + GameCanvas.playerIndex * 35] > 0)
		{
			completeLevel();
			GameCanvas.playClip(1);
			return;
		}
		short aword[] = GameCanvas.frameSets[GameCanvas.actionCode];
		// dropRate keeps the current opcode so applyAction can tell what the script waits for.
		// pieceScale takes the previous step's first argument before conditionMask takes the new
		// one.
		GameCanvas.dropRate = aword[i];
		GameCanvas.pieceScale = GameCanvas.conditionMask;
		if (i + 1 < GameCanvas.frameSets[GameCanvas.actionCode].length)
		{
			GameCanvas.conditionMask = aword[i + 1];
		}
		else
		{
			GameCanvas.conditionMask = 0;
		}
		// dirty survives only across dialog steps, so a dialog the player skipped also skips the
		// dialog steps right after it.
		if (GameCanvas.dropRate != 16)
			GameCanvas.dirty = false;
		switch (GameCanvas.dropRate)
		{
			case 1:
				// Step 1 aims the cursor at the third and second arguments, in that order, and
				// waits with no target unit.
				GameCanvas.setCursor(aword[i + 3], aword[i + 2]);
				GameCanvas.lastAction = -1;
				return;

			case 2:
				// Steps 2, 4 and 8/25 target the unit whose id is the second argument in lists 0,
				// 3 and 2 respectively, move the cursor onto it and wait.
				GameCanvas.lastAction = GameCanvas.findUnit(0, -1, aword[i + 2]);
				GameCanvas.syncCursorToUnit();
				return;

			case 4:
				GameCanvas.lastAction = GameCanvas.findUnit(3, -1, aword[i + 2]);
				GameCanvas.syncCursorToUnit();
				return;

			case 8:
			case 25:
				GameCanvas.lastAction = GameCanvas.findUnit(2, -1, aword[i + 2]);
				GameCanvas.syncCursorToUnit();
				return;

			case 9:
				GameCanvas.lastAction = -1;
				// Step 9 waits without a target and parks the cursor far outside the map.
				GameCanvas.cursorX = -65535;
				GameCanvas.cursorY2 = -65535;
				return;

			case 10:
				// Step 10 searches only list 3 for a tracked unit with the given id; if none
				// matches, lastAction keeps its previous value.
				for (byte byte0 = GameCanvas.unitListHeads[3]; byte0 != -1; byte0 = GameCanvas.unitData[16 + byte0 * 35])
				{
					if ((GameCanvas.unitStats[4 + byte0 * 11] & 0x800) == 2048
							&& GameCanvas.unitStats[5 + byte0 * 11] == aword[i + 2])
					{
						GameCanvas.lastAction = byte0;
						break;
					}
				}
				GameCanvas.syncCursorToUnit();
				return;

			case 12:
				// Step 12 extends a timer by the first argument in thousands (5 adds 5000),
				// restarting from zero if it had run out, then continues straight on.
				if (GameCanvas.dirtyTimer <= 0)
				{
					GameCanvas.dirtyTimer = 0;
					GameCanvas.flashTimer = 0;
				}
				GameCanvas.dirtyTimer += aword[i + 1] * 1000;
				if (GameCanvas.pauseTimer < 0)
					GameCanvas.flashTimer += aword[i + 1] * 1000;
				advanceScript();
				return;

			case 13:
				// Step 13 stops the timer and continues through the recursion at the end.
				GameCanvas.dirtyTimer = 0;
				GameCanvas.pauseTimer = -1;
				break;

			case 16:
			{
				// Step 16 opens a dialog unless dirty is still set from a dialog the player
				// skipped, in which case the step is passed over.
				GameCanvas.lastActionTime = 0L;
				if (GameCanvas.dirty)
				{
					advanceScript();
				}
				else
				{
					// The first three arguments go to missionStatus 1, 0 and 2 in that order. Mode
					// 3 is stored as 0 with battleMode set, and mode 2 gets a 15-tick countdown
					// that updateDialog counts down.
					GameCanvas.missionStatus[0] = aword[GameCanvas.currentFrameIndex + 3];
					GameCanvas.missionStatus[2] = aword[GameCanvas.currentFrameIndex + 4];
					GameCanvas.missionStatus[1] = aword[GameCanvas.currentFrameIndex + 2];
					if (GameCanvas.missionStatus[1] == 3)
					{
						GameCanvas.missionStatus[1] = 0;
						GameCanvas.battleMode = true;
					}
					if (GameCanvas.missionStatus[1] == 2)
						GameCanvas.countdownTicks = 15L;
					GameCanvas.missionStatus[3] = 1;
					GameCanvas.dialogPage = 0;
					GameCanvas.refreshLabel();
				}
				GameCanvas.needsRedraw = true;
				return;
			}

			case 18:
				// Step 18 runs command list shapeRight[first argument], then continues.
				runScript(aword[i + 1]);
				break;

			case 20:
				// Step 20 moves the player with placeUnit using the first three arguments, then
				// continues.
				placeUnit(aword[GameCanvas.currentFrameIndex + 2], aword[GameCanvas.currentFrameIndex + 3], aword[GameCanvas.currentFrameIndex + 4]);
				break;

			case 21:
			{
				byte unit;
				// Step 21 frees the list 2 unit with that id, if one exists, then continues.
				if ((unit = GameCanvas.findUnit(2, -1, aword[i + 1])) > -1)
					GameCanvas.freeUnit(2, unit);
				advanceScript();
				return;
			}

			case 22:
				// Step 22 ends the sequence: it sets up the next screen state and stops advancing.
				GameCanvas.stopClip();
				GameCanvas.currentTick = 0;
				GameCanvas.frameCounter = 49;
				GameCanvas.menuIndex = 0;
				GameCanvas.nextState = 2;
				GameCanvas.nextUnit = 12;
				return;

			case 23:
				GameCanvas.gameOver2 = true;
				break;

			case 24:
				GameCanvas.frameCounter = aword[i + 1];
				break;
		}
		// Every step that breaks out of the switch, unknown opcodes included, goes on to the next
		// entry, so a long run of immediate steps nests as deep recursion.
		advanceScript();
	}

	/**
	 * Saves (flag true) or loads (flag false) progress as record 1 of the store, through the byte
	 * array cellFlags. Layout: bytes 0-3, 4-7 and 8-11 hold levelRank, comboCount and lastAttack
	 * big-endian; 12 blinkOn; 13 onward dirtyBits; 23-30 the two counters; 31-35 hintIndex2,
	 * ammoCount, cursorIndex, bonusMission and loaded. highScore is the live score of whichever
	 * mode bonusMission selects, so it is stored into, or restored from, that mode's field. Any
	 * exception ends the call silently.
	 */
	public static void syncRecordStore(boolean flag)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("GloftAMGA", true);
			if (flag)
			{
				// The cap keeps the score to nine digits: 1234567890 is saved as 999999999.
				if (GameCanvas.highScore > 999999999)
					GameCanvas.highScore = 999999999;
	
				if (GameCanvas.bonusMission)
					GameCanvas.comboCount = GameCanvas.highScore;
				else
					GameCanvas.levelRank = GameCanvas.highScore;

				// Big-endian packing: levelRank 0x01020304 is written as the bytes 1, 2, 3, 4.
				GameCanvas.cellFlags[0] = (byte)(GameCanvas.levelRank >>> 24);
				GameCanvas.cellFlags[1] = (byte)(GameCanvas.levelRank >>> 16);
				GameCanvas.cellFlags[2] = (byte)(GameCanvas.levelRank >>> 8);
				GameCanvas.cellFlags[3] = (byte)(GameCanvas.levelRank & 0xff);
	
				GameCanvas.cellFlags[4] = (byte)(GameCanvas.comboCount >>> 24);
				GameCanvas.cellFlags[5] = (byte)(GameCanvas.comboCount >>> 16);
				GameCanvas.cellFlags[6] = (byte)(GameCanvas.comboCount >>> 8);
				GameCanvas.cellFlags[7] = (byte)(GameCanvas.comboCount & 0xff);

				GameCanvas.cellFlags[8] = (byte)(GameCanvas.lastAttack >>> 24);
				GameCanvas.cellFlags[9] = (byte)(GameCanvas.lastAttack >>> 16);
				GameCanvas.cellFlags[10] = (byte)(GameCanvas.lastAttack >>> 8);
				GameCanvas.cellFlags[11] = (byte)(GameCanvas.lastAttack & 0xff);

				GameCanvas.cellFlags[12] = (byte)(GameCanvas.blinkOn ? 1 : 0);

				// dirtyBits must fit in bytes 13-22, because the counters start at byte 23.
				for (int i = 0; i < GameCanvas.dirtyBits.length; i++)
					GameCanvas.cellFlags[13 + i] = GameCanvas.dirtyBits[i];

				for (int j = 0; j < 2; j++)
				{
					GameCanvas.cellFlags[23 + j * 4] = (byte)(GameCanvas.counters[j] >>> 24);
					GameCanvas.cellFlags[23 + j * 4 + 1] = (byte)(GameCanvas.counters[j] >>> 16);
					GameCanvas.cellFlags[23 + j * 4 + 2] = (byte)(GameCanvas.counters[j] >>> 8);
					GameCanvas.cellFlags[23 + j * 4 + 3] = (byte)(GameCanvas.counters[j] & 0xff);
				}

				GameCanvas.cellFlags[31] = GameCanvas.hintIndex2;
				GameCanvas.cellFlags[32] = GameCanvas.ammoCount;
				GameCanvas.cellFlags[33] = GameCanvas.cursorIndex;
				GameCanvas.cellFlags[34] = (byte)(GameCanvas.bonusMission ? 1 : 0);
				GameCanvas.cellFlags[35] = (byte)(GameCanvas.loaded ? 1 : 0);
				// The first record added to a store gets id 1, so later saves overwrite record 1.
				if (recordstore.getNumRecords() == 0)
					recordstore.addRecord(GameCanvas.cellFlags, 0, GameCanvas.cellFlags.length);
				else
					recordstore.setRecord(1, GameCanvas.cellFlags, 0, GameCanvas.cellFlags.length);
			}
			else
			{
				// Loading from an empty store leaves every field as it was.
				if (recordstore.getNumRecords() < 1)
				{
					recordstore.closeRecordStore();
					return;
				}
				// cellFlags is replaced by the stored array, so its length becomes that of the
				// saved record.
				GameCanvas.cellFlags = recordstore.getRecord(1);
				// & 0xff stops each byte from sign-extending before the shift; without it a byte
				// 0x80 would fill the upper bits with ones.
				GameCanvas.levelRank = ((GameCanvas.cellFlags[0] & 0xff) << 24) | ((GameCanvas.cellFlags[1] & 0xff) << 16) | ((GameCanvas.cellFlags[2] & 0xff) << 8) | (GameCanvas.cellFlags[3] & 0xff);
				GameCanvas.comboCount = ((GameCanvas.cellFlags[4] & 0xff) << 24) | ((GameCanvas.cellFlags[5] & 0xff) << 16) | ((GameCanvas.cellFlags[6] & 0xff) << 8) | (GameCanvas.cellFlags[7] & 0xff);
				GameCanvas.lastAttack = ((GameCanvas.cellFlags[8] & 0xff) << 24) | ((GameCanvas.cellFlags[9] & 0xff) << 16) | ((GameCanvas.cellFlags[10] & 0xff) << 8) | (GameCanvas.cellFlags[11] & 0xff);
				GameCanvas.blinkOn = GameCanvas.cellFlags[12] == 1;
				for (int k = 0; k < GameCanvas.dirtyBits.length; k++)
					GameCanvas.dirtyBits[k] = GameCanvas.cellFlags[13 + k];
				for (int l = 0; l < 2; l++)
					GameCanvas.counters[l] = ((GameCanvas.cellFlags[23 + l * 4] & 0xff) << 24) | ((GameCanvas.cellFlags[23 + l * 4 + 1] & 0xff) << 16) | ((GameCanvas.cellFlags[23 + l * 4 + 2] & 0xff) << 8) | (GameCanvas.cellFlags[23 + l * 4 + 3] & 0xff);
				GameCanvas.hintIndex2 = GameCanvas.cellFlags[31];
				GameCanvas.ammoCount = GameCanvas.cellFlags[32];
				GameCanvas.cursorIndex = GameCanvas.cellFlags[33];
				GameCanvas.bonusMission = GameCanvas.cellFlags[34] == 1;
				if (GameCanvas.bonusMission)
					GameCanvas.highScore = GameCanvas.comboCount;
				else
					GameCanvas.highScore = GameCanvas.levelRank;
				GameCanvas.loaded = GameCanvas.cellFlags[35] == 1;
			}
			recordstore.closeRecordStore();
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * Decodes the level table entry into costTable and the per-group tables. The data is a run of
	 * groups numbered from 0. Each group starts with a byte giving its total record count,
	 * followed by blocks of (type, count, fields) bytes with count records of fields little-endian
	 * shorts, read until the block counts add up to that total. Type 0 records hold cell geometry
	 * and are copied to every cell of the group. Types 1-6 go to aword[type][group] with the
	 * record stride from ai.
	 */
	private static void loadLevelData(byte abyte0[])
	{
		short aword[][][] = new short[7][][];
		// Shorts per record for each type; type 0 instead uses a fixed 7 ints per record in
		// costTable.
		int ai[] = {
			-1, 3, 4, 3, 5, 2, 4
		};
		short values[] = new short[11];
		short table[] = null;
		int pos = 0;
		int group = 0;
		while (pos < abyte0.length)
		{
			byte blocks = abyte0[pos++];
			short count;
			for (int j = 0; j < blocks; j += count)
			{
				short type = (short)(abyte0[pos++] & 0xff);
				count = (short)(abyte0[pos++] & 0xff);
				short fields = (short)(abyte0[pos++] & 0xff);
				if (type == 0)
				{
					// costTable is created once, with one row per cell (40 cells).
					if (GameCanvas.costTable == null)
						GameCanvas.costTable = new int[40][];
				}
				else
				{
					if (aword[type] == null)
						aword[type] = new short[16][];
					// Each type has room for 16 groups.
					aword[type][group] = new short[count * ai[type]];
					table = aword[type][group];
				}
				for (short n = 0; n < count; n++)
				{
					for (short f = 0; f < fields; f++)
						values[f] = (short)((abyte0[pos++] & 0xff) | ((abyte0[pos++] & 0xff) << 8));

					if (type == 0)
					{
						for (int cell = 0; cell < 40; cell++)
						{
							// The low five bits of packedC give a cell's group, so one set of
							// geometry records is copied into every cell of that group.
							if ((GameCanvas.packedC[cell] & 0x1f) != group)
								continue;
							if (GameCanvas.costTable[cell] == null)
								GameCanvas.costTable[cell] = new int[count * 7];
							// A record whose first word is already non-zero keeps its contents, so
							// the first group to fill a cell wins.
							if (GameCanvas.costTable[cell][n * 7] == 0)
							{
								// Words 0 and 1 are positions offset by the cell origin. Words 3
								// and 4 each pack four signed values biased by 128 into bytes, so
								// -3 is stored as 125. Word 2 keeps the link flags read by
								// linkNeighbors. Words 5 and 6 start at -1, meaning no neighbour.
								GameCanvas.costTable[cell][n * 7 + 0] = values[0] + GameCanvas.cellToX(cell);
								GameCanvas.costTable[cell][n * 7 + 1] = values[1] + GameCanvas.cellToY(cell);
								GameCanvas.costTable[cell][n * 7 + 3] = ((values[3] + 128 & 0xff) << 24) | ((values[2] + 128 & 0xff) << 16) | ((values[5] + 128 & 0xff) << 8) | (values[4] + 128 & 0xff);
								GameCanvas.costTable[cell][n * 7 + 4] = ((values[6] + 128 & 0xff) << 24) | ((values[7] + 128 & 0xff) << 16) | ((values[8] + 128 & 0xff) << 8) | (values[9] + 128 & 0xff);
								GameCanvas.costTable[cell][n * 7 + 2] = values[10] & 0xff;
								GameCanvas.costTable[cell][n * 7 + 5] = -1;
								GameCanvas.costTable[cell][n * 7 + 6] = -1;
							}
						}
					}
					else
					{
						// The first two fields are stored unchanged for every type.
						table[n * ai[type]] = values[0];
						table[n * ai[type] + 1] = values[1];
						switch (type)
						{
							case 1:
							case 2:
							case 5:
								for (short f = 2; f < fields; f++)
									table[n * ai[type] + f] = values[f];
								break;

							case 3:
								// Type 3 merges two byte fields into one short, with the low byte
								// from the third field.
								table[n * 3 + 2] = (short)(values[2] & 0xff | values[3] << 8);
								break;

							case 6:
								// Type 6 merges the third and fourth fields the same way and keeps
								// the fifth.
								table[n * 4 + 2] = (short)(values[2] | (values[3] << 8));
								table[n * 4 + 3] = values[4];
								break;
						}
					}
				}
			}
			group++;
		}

		// Types 1, 2, 3, 5 and 6 are published; group g of each is reached as table[g].
		GameCanvas.pieceTable = aword[1];
		GameCanvas.rotateTable = aword[2];
		GameCanvas.kickTable = aword[3];
		GameCanvas.holdTable = aword[5];
		GameCanvas.nextTable = aword[6];
		System.gc();
	}

	/**
	 * Tries to set unit byte0 (type 8 or 4 only) down beside unit i and returns whether a free
	 * spot was found. Byte 8 of unit i indexes the 12 direction entries, and the two sides are 3
	 * and 9 steps from it (0 gives 3 and 9); flag picks which side is tried first. Each side is
	 * probed at twice, and placed at three times, the offset from column 2 of the direction
	 * tables. A blocked type 4 unit also tries column 0. On success the unit stays at the new
	 * spot; otherwise its position is restored.
	 */
	public static boolean tryMoveUnit(byte byte0, int i, boolean flag)
	{
		if (GameCanvas.unitData[19 + byte0 * 35] != 8 && GameCanvas.unitData[19 + byte0 * 35] != 4)
			return false;
		GameCanvas.unitStats[4 + byte0 * 11] &= ~3;
		int j = GameCanvas.unitStats[0 + byte0 * 11];
		int k = GameCanvas.unitStats[1 + byte0 * 11];
		for (int l = 0; l < 2; l++)
		{
			int i1;
			int j1;
			if (l == 0 && flag || l == 1 && !flag)
			{
				i1 = GameCanvas.cosTable[(GameCanvas.unitData[8 + i * 35] + 3) % 12][2];
				j1 = GameCanvas.dirDy[(GameCanvas.unitData[8 + i * 35] + 3) % 12][2];
			}
			else
			{
				i1 = GameCanvas.cosTable[(GameCanvas.unitData[8 + i * 35] + 9) % 12][2];
				j1 = GameCanvas.dirDy[(GameCanvas.unitData[8 + i * 35] + 9) % 12][2];
			}
			GameCanvas.unitData[0 + byte0 * 35] = 0;
			GameCanvas.unitStats[0 + byte0 * 11] += i1 * 2;
			GameCanvas.unitStats[1 + byte0 * 11] += j1 * 2;
			// The probe at twice the offset and the final spot at three times must both avoid
			// blocked tiles, and at the final spot the unit must not collide with list 3.
			// lastDirection holds i only during that collision test.
			boolean flag1 = GameCanvas.isBlockedTile(GameCanvas.unitStats[0 + byte0 * 11], GameCanvas.unitStats[1 + byte0 * 11]);
			GameCanvas.unitStats[0 + byte0 * 11] = j + i1 * 3;
			GameCanvas.unitStats[1 + byte0 * 11] = k + j1 * 3;
			GameCanvas.lastDirection = (byte)i;
			flag1 |= GameCanvas.isBlockedTile(GameCanvas.unitStats[0 + byte0 * 11], GameCanvas.unitStats[1 + byte0 * 11]) || GameCanvas.moveUnit(byte0, GameCanvas.unitListHeads[3], true, false);
			GameCanvas.lastDirection = -1;
			if (!flag1)
				return true;
			if (GameCanvas.unitData[19 + byte0 * 35] == 4)
			{
				GameCanvas.unitStats[0 + byte0 * 11] = j;
				GameCanvas.unitStats[1 + byte0 * 11] = k;
				if (l == 0 && flag || l == 1 && !flag)
				{
					i1 = GameCanvas.cosTable[(GameCanvas.unitData[8 + i * 35] + 3) % 12][0];
					j1 = GameCanvas.dirDy[(GameCanvas.unitData[8 + i * 35] + 3) % 12][0];
				}
				else
				{
					i1 = GameCanvas.cosTable[(GameCanvas.unitData[8 + i * 35] + 9) % 12][0];
					j1 = GameCanvas.dirDy[(GameCanvas.unitData[8 + i * 35] + 9) % 12][0];
				}
				GameCanvas.unitData[0 + byte0 * 35] = 0;
				GameCanvas.unitStats[0 + byte0 * 11] += i1 * 2;
				GameCanvas.unitStats[1 + byte0 * 11] += j1 * 2;
				flag1 = GameCanvas.isBlockedTile(GameCanvas.unitStats[0 + byte0 * 11], GameCanvas.unitStats[1 + byte0 * 11]);
				GameCanvas.unitStats[0 + byte0 * 11] = j + i1 * 3;
				GameCanvas.unitStats[1 + byte0 * 11] = k + j1 * 3;
				GameCanvas.lastDirection = (byte)i;
				flag1 |= GameCanvas.isBlockedTile(GameCanvas.unitStats[0 + byte0 * 11], GameCanvas.unitStats[1 + byte0 * 11]) || GameCanvas.moveUnit(byte0, GameCanvas.unitListHeads[3], true, false);
				GameCanvas.lastDirection = -1;
				if (!flag1)
					return true;
			}
			GameCanvas.unitStats[0 + byte0 * 11] = j;
			GameCanvas.unitStats[1 + byte0 * 11] = k;
		}

		return false;
	}

	/**
	 * Carries out a menu command whose id is in the low 16 bits of i; id 0 does nothing. A return
	 * ends at once. Breaking out of the switch falls into the second switch on missionId, which
	 * closes or replaces the current menu. Breaking out of loadGame skips that switch and reloads
	 * the saved game, but only when the store already holds a record.
	 */
	public static void handleCommand(int i)
	{
		GameCanvas.selectCommands(0, 1);
		if ((i & 0xffff) == 0)
			return;
		loadGame:
		{
			int cmd;
			switch (cmd = i & 0xffff)
			{
				// Command 1 runs the command of the highlighted menu entry.
				case 1:
					handleCommand(GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.direction]);
					return;

				case 2:
				case 18:
					GameCanvas.popState();
					// Returning to state 7 clears the map cursor and pending keys and restores the
					// saved tick count.
					if (GameCanvas.nextUnit == 7)
					{
						GameCanvas.mapCursorX = -1;
						GameCanvas.mapCursorY = -1;
						GameCanvas.currentTick = GameCanvas.savedStateTicks;
						GameCanvas.isPaused = false;
						GameCanvas.heldKeys = 0;
						GameCanvas.pressedKeys = 0;
						GameCanvas.keyReleased = 0;
					}
					return;

				case 5:
					// Command 5 acts only in the paged menus 6 to 8.
					if (GameCanvas.missionId != 6 && GameCanvas.missionId != 7 && GameCanvas.missionId != 8)
						return;
					GameCanvas.clearPage();
					GameCanvas.popState();
					GameCanvas.cursorY = 0;
					GameCanvas.currentTick = 0;
					return;

				case 8:
					GameCanvas.pushState();
					GameCanvas.setMission((byte)1, (byte)2);
					return;

				case 9:
					try
					{
						// On a first play there is nothing to load, so progress is reset and saved
						// first, and the common load path then reads that fresh record back.
						if (!GameCanvas.loaded)
						{
							GameCanvas.resetProgress();
							GameCanvas.loaded = true;
							GameCanvas.nextState = 0;
							syncRecordStore(true);
							break loadGame;
						}
						GameCanvas.pushState();
						GameCanvas.setMission((byte)2, (byte)2);
						return;
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
						break loadGame;
					}

				case 10:
					break loadGame;

				case 12:
					GameCanvas.setPageRange(0, 18);
					GameCanvas.pushState();
					GameCanvas.setMission((byte)6, (byte)1);
					return;

				case 13:
					GameCanvas.setPageRange(18, 2);
					GameCanvas.pushState();
					if (GameCanvas.isPaused)
					{
						GameCanvas.setMission((byte)8, (byte)1);
						return;
					}
					GameCanvas.setMission((byte)7, (byte)1);
					return;

				case 14:
					GameCanvas.pushState();
					GameCanvas.setMission((byte)0, (byte)2);
					return;

				case 15:
					GameCanvas.currentTick = 0;
					// Command 15 toggles flags2[0] (index cmd - 15 is 0), and turning it off stops
					// the current clip. Menus 4 and 5 then play clip 0 and menu 9 plays clip 9.
					GameCanvas.flags2[cmd - 15] = !GameCanvas.flags2[cmd - 15];
					if (!GameCanvas.flags2[0])
						GameCanvas.stopClip();
					if (GameCanvas.missionId != 4 && GameCanvas.missionId != 5)
					{
						if (GameCanvas.missionId == 9)
							GameCanvas.playClip(9);
						return;
					}
					GameCanvas.playClip(0);
					return;

				case 19:
					GameCanvas.pushState();
					// Command 19 sets the map scale to 128/256 across and 147/256 down, with the
					// same clamps renderMapCache applies, then switches to state 4.
					GameCanvas.scrollX = 128;
					GameCanvas.scrollY = 147;
					if (GameCanvas.scrollX > 256)
						GameCanvas.scrollX = 256;
					if (GameCanvas.scrollY > 256)
						GameCanvas.scrollY = 256;
					GameCanvas.currentTick = 0;
					GameCanvas.nextUnit = 4;
					return;

				case 20:
					// Command 20 opens state 19 only while a mission runs and its script has set
					// frameCounter.
					if (GameCanvas.actionCode >= 0 && GameCanvas.frameCounter != -1)
					{
						GameCanvas.pushState();
						GameCanvas.animating = true;
						GameCanvas.nextUnit = 19;
					}
					return;

				case 23:
					break;

				case 24:
					// Command 24 depends on the menu: menu 0 saves only if a record exists and
					// moves to state 10; menu 1 moves to state 12; menu 2 starts a new game, saves
					// it and loads it back through command 10; other menus fall to the second
					// switch.
					switch (GameCanvas.missionId)
					{
						case 0:
							try
							{
								RecordStore recordstore = RecordStore.openRecordStore("GloftAMGA", true);
								int records = recordstore.getNumRecords();
								recordstore.closeRecordStore();
								if (records >= 1)
									syncRecordStore(true);
							}
							catch (Exception exception) {}
							GameCanvas.stopClip();
							GameCanvas.nextUnit = 10;
							return;

						case 1:
							GameCanvas.stopClip();
							GameCanvas.menuIndex = 0;
							GameCanvas.nextUnit = 12;
							return;

						case 2:
							GameCanvas.resetProgress();
							GameCanvas.loaded = true;
							GameCanvas.nextState = 0;
							syncRecordStore(true);
							handleCommand(10);
							return;
					}
					break;

				default:
					return;
			}
			switch (GameCanvas.missionId)
			{
				case 0:
				case 1:
				case 2:
					GameCanvas.popState();
					return;

				case 3:
					// In menu 3 the choice is kept in flags2[0]: command 24 sets it and command 23
					// clears it.
					GameCanvas.flags2[0] = cmd == 24;
					GameCanvas.menuIndex = 0;
					GameCanvas.nextUnit = 13;
					return;

				default:
					GameCanvas.setMission((byte)4, (byte)1);
					return;
			}
		}
		// Load path: checks for a record with its own open and close, then sets state 3 and reads
		// the record through syncRecordStore(false).
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("GloftAMGA", true);
			int records = recordstore.getNumRecords();
			recordstore.closeRecordStore();
			if (records < 1)
				return;
			GameCanvas.currentTick = 0;
			GameCanvas.nextUnit = 3;
			GameCanvas.menuIndex = 0;
			syncRecordStore(false);
		}
		catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	/**
	 * Draws a marker for the world point (i, j), given in fixed point with 8 fraction bits, in the
	 * play area from y 14 to 121. Within 64 pixels across and 54 down of the view centre, the
	 * point is drawn in place: as layer 5 module 11 when flag1 is set, not at all when flag is
	 * set, otherwise as a small downward triangle. Farther away, an arrow on the border points
	 * towards it. Nothing is drawn while missionId is 10.
	 */
	public static void drawTargetMarker(int i, int j, boolean flag, boolean flag1)
	{
		if (GameCanvas.missionId == 10)
			return;
		// menuCursor and menuTick act as the view's top-left in pixels; adding 64 and 54 pixels
		// (16384 and 13824 in fixed point) gives its centre.
		int viewX = (GameCanvas.menuCursor << 8) + 16384;
		int viewY = (GameCanvas.menuTick << 8) + 13824;
		int dx = i - viewX;
		int dy = j - viewY;
		GameCanvas.graphics.setClip(0, 14, 128, 108);
		if ((dx >= 0 ? dx : -dx) < 16384 && (dy >= 0 ? dy : -dy) < 13824)
		{
			int i3 = (i >> 8) + GameCanvas.cameraShiftX;
			int k3 = (j >> 8) + GameCanvas.cameraShiftY - 12;
			if (flag1)
			{
				GameCanvas.layers[5].drawModule(11, i3, k3 + 5, 0);
				return;
			}
			if (flag)
				return;
			int k4 = k3 - 11;
			// Nine rows narrowing from 7 pixels to 1 ((9 - row) / 3 each side: 3, 2, 2, 2, 1, 1,
			// 1, 0, 0), drawn in the caller's colour.
			for (int i5 = 0; i5 < 9; i5++)
				GameCanvas.graphics.drawLine(i3 - (9 - i5) / 3, k4 + i5, i3 + (9 - i5) / 3, k4 + i5);

			return;
		}
		// off screen: draw an arrow on the border pointing towards the target
		if ((dx / 108 >= 0 ? dx / 108 : -(dx / 108)) < (dy / 128 >= 0 ? dy / 128 : -(dy / 128)))
		{
			// x is 64 plus 58 pixels times dx/|dy| scaled by 128/108: dx of half |dy| gives 64 +
			// 34 = 98.
			int i3 = (int)(64L + 58L * dx * 128L / (dy * 108 >= 0 ? dy * 108 : -(dy * 108)));
			int k3;
			int sign;
			// Bottom edge at y 115 with the tip pointing down, or top edge at y 20 pointing up;
			// sign sets which way the rows grow.
			if (dy > 0)
			{
				k3 = 115;
				sign = 1;
			}
			else
			{
				k3 = 20;
				sign = -1;
			}
			for (int j5 = 0; j5 < 6; j5++)
				GameCanvas.graphics.drawLine(i3 - (6 - j5), k3 + j5 * sign, i3 + (6 - j5), k3 + j5 * sign);

			// The arrow is filled in the caller's colour and outlined in white.
			GameCanvas.graphics.setColor(0xffffff);
			GameCanvas.graphics.drawLine(i3 - 6, k3, i3, k3 + 6 * sign);
			GameCanvas.graphics.drawLine(i3 + 6, k3, i3, k3 + 6 * sign);
			GameCanvas.graphics.drawLine(i3 - 6, k3, i3 + 6, k3);
			return;
		}
		// An off-screen point with dx of 0 takes the branch above, so dx*128 is not zero here. y
		// is 68 plus 48 pixels times dy/|dx| scaled by 108/128, with the arrow at x 121 pointing
		// right or at x 6 pointing left.
		int i3 = (int)(68 + 48L * dy * 108 / (dx * 128 >= 0 ? dx * 128 : -(dx * 128)));
		int k3;
		int sign;
		if (dx > 0)
		{
			k3 = 121;
			sign = 1;
		}
		else
		{
			k3 = 6;
			sign = -1;
		}
		for (int l5 = 0; l5 < 6; l5++)
			GameCanvas.graphics.drawLine(k3 + l5 * sign, i3 - (6 - l5), k3 + l5 * sign, i3 + (6 - l5));

		GameCanvas.graphics.setColor(0xffffff);
		GameCanvas.graphics.drawLine(k3, i3 - 6, k3 + 6 * sign, i3);
		GameCanvas.graphics.drawLine(k3, i3 + 6, k3 + 6 * sign, i3);
		GameCanvas.graphics.drawLine(k3, i3 - 6, k3, i3 + 6);
	}

	/**
	 * Fills cell j of area i from kickTable[i] and rotateTable[i], creating units for entries that
	 * are not already alive. A spawned unit gets the id area | entry << 8 | cell << 16 in
	 * unitStats slot 5, e.g. area 3, entry 2, cell 13 gives 0x0D0203. Live units are matched back
	 * to their entries through that id and marked with a temporary bit so they are not spawned
	 * twice. Units with the tracking bit are never counted as live.
	 */
	public static void spawnEntities(int i, int j)
	{
		// l and i1 are the cell's origin, added to each entry's relative position.
		int l = GameCanvas.cellToX(j);
		int i1 = GameCanvas.cellToY(j);
		if (GameCanvas.kickTable != null && GameCanvas.kickTable[i] != null)
		{
			short as[] = GameCanvas.kickTable[i];
			for (byte byte0 = GameCanvas.unitListHeads[3]; byte0 != -1; byte0 = GameCanvas.unitData[16 + byte0 * 35])
			{
				// Only type 5 units whose id names this cell count. Bits 8-15 of the id pick the
				// entry, whose third word gets the mark bit 0x4000.
				if (GameCanvas.unitData[19 + byte0 * 35] == 5 && (GameCanvas.unitStats[4 + byte0 * 11] & 0x800) == 0 && GameCanvas.unitStats[5 + byte0 * 11] != -1
						&& GameCanvas.unitStats[5 + byte0 * 11] >> 16 == j)
					as[((GameCanvas.unitStats[5 + byte0 * 11] >> 8) & 0xff) * 3 + 2] |= 0x4000;
			}

			for (int i2 = 0; i2 < as.length; i2 += 3)
			{
				if ((as[i2 + 2] & 0x4000) == 0)
				{
					byte byte1;
					if ((byte1 = GameCanvas.allocUnit(3)) != -1)
					{
						// Entries are three shorts: relative x, y, and a word with the variant in
						// its low byte and a facing in its high byte, scaled as in runScript.
						// Spawned units get flags 3, which lacks the tracking bit.
						initUnit(byte1, (byte)5, as[i2 + 0] + l, as[i2 + 1] + i1, (short)3, 0, as[i2 + 2] & 0xff, (byte)1, 3, 120, 0);
						if ((as[i2 + 2] & 0xff) == 2)
							GameCanvas.unitData[6 + byte1 * 35] = 34;
						else
						if ((as[i2 + 2] & 0xff) == 1)
							GameCanvas.unitData[6 + byte1 * 35] = 40;
						else
							GameCanvas.unitData[6 + byte1 * 35] = 28;
						GameCanvas.spriteState[GameCanvas.unitData[18 + byte1 * 35] << 2] = 6;
						GameCanvas.setUnitState(byte1, (as[i2 + 2] >> 8 >> 2) * 3 % 12);
						GameCanvas.unitStats[5 + byte1 * 11] = (i & 0xff) | ((i2 / 3 & 0xff) << 8) | ((j & 0xff) << 16);
					}
				}
				else
				{
					// Marked entries are unmarked so the next call tests them again.
					as[i2 + 2] &= ~0x4000;
				}
			}
		}
		if (GameCanvas.rotateTable != null && GameCanvas.rotateTable[i] != null)
		{
			short as1[] = GameCanvas.rotateTable[i];
			// rotateTable entries are four shorts: x, y, a word whose low byte becomes the unit's
			// kind and whose bit 0x100 is the mark, and a cell filter where a negative value means
			// any cell.
			for (byte byte2 = GameCanvas.unitListHeads[0]; byte2 != -1; byte2 = GameCanvas.unitData[16 + byte2 * 35])
			{
				if (GameCanvas.unitData[19 + byte2 * 35] == 2 && (GameCanvas.unitStats[4 + byte2 * 11] & 0x800) == 0 && GameCanvas.unitStats[5 + byte2 * 11] != -1
						&& GameCanvas.unitStats[5 + byte2 * 11] >> 16 == j)
					as1[((GameCanvas.unitStats[5 + byte2 * 11] >> 8) & 0xff) * 4 + 2] |= 0x100;
			}

			for (int j2 = 0; j2 < as1.length; j2 += 4)
			{
				if (as1[j2 + 3] < 0 || as1[j2 + 3] == j)
				{
					if ((as1[j2 + 2] & 0x100) == 0)
					{
						byte byte3;
						if ((byte3 = GameCanvas.allocUnit(0)) != -1)
						{
							initUnit(byte3, (byte)2, as1[j2 + 0] + l, as1[j2 + 1] + i1, (short)4, as1[j2 + 2], -1, (byte)0, 0, -1, -1);
							GameCanvas.unitStats[5 + byte3 * 11] = (i & 0xff) | ((j2 / 4 & 0xff) << 8) | ((j & 0xff) << 16);
						}
					}
					else
					{
						// Masking with 0xff removes the mark together with every other high bit.
						as1[j2 + 2] &= 0xff;
					}
				}
			}
		}
	}

	/**
	 * Performs one loading step chosen by menuIndex, then advances menuIndex and redraws the
	 * progress bar; the caller repeats it until the default step starts play. Steps 2-5 and 12
	 * read entries of the archive loaded in step 1, so no other archive may be loaded between
	 * them. Progress is menuIndex out of 17: after step 8 it shows 9*100/17 = 52 percent.
	 */
	public static void runLoadStage()
	{
		switch (GameCanvas.menuIndex)
		{
			case 0:
				break;

			case 1:
				loadResourceArchive("/d2");
				break;

			case 2:
				GameCanvas.layers[4] = new Sprite(GameCanvas.levelData[0], -1, 4);
				break;

			case 3:
				GameCanvas.layers[5] = new Sprite(GameCanvas.levelData[1], -1, 5);
				break;

			case 4:
				GameCanvas.layers[6] = new Sprite(GameCanvas.levelData[2], -1, 6);
				break;

			case 5:
				GameCanvas.layers[1] = new Sprite();
				GameCanvas.layers[1].layerId = 1;
				SpriteDecoder.decode(GameCanvas.layers[1], GameCanvas.levelData[3]);
				GameCanvas.layers[2] = new Sprite();
				GameCanvas.layers[2].layerId = 2;
				SpriteDecoder.decode(GameCanvas.layers[2], GameCanvas.levelData[4]);
				break;

			case 6:
				SpriteDecoder.buildImages(GameCanvas.layers[1], 1, 0, -1, 0, -1);
				SpriteDecoder.buildImages(GameCanvas.layers[2], 1, 0, -1, 0, -1);
				break;

			case 7:
				SpriteDecoder.buildImages(GameCanvas.layers[1], 2, 0, -1, 66, 0);
				SpriteDecoder.buildImages(GameCanvas.layers[2], 2, 0, -1, 82, 0);
				break;

			case 8:
				SpriteDecoder.buildImages(GameCanvas.layers[1], 4, 0, -1, 0, -1);
				SpriteDecoder.buildImages(GameCanvas.layers[2], 4, 0, -1, 0, -1);
				break;

			case 9:
				SpriteDecoder.buildImages(GameCanvas.layers[1], 8, 0, -1, 66, 2);
				SpriteDecoder.buildImages(GameCanvas.layers[2], 8, 0, -1, 0, -1);
				break;

			case 10:
				SpriteDecoder.buildImages(GameCanvas.layers[1], 16, 0, -1, 66, 2);
				SpriteDecoder.buildImages(GameCanvas.layers[2], 16, 0, -1, 0, -1);
				break;

			case 11:
				GameCanvas.layers[1].setAnimation(1, 77, 84);
				GameCanvas.layers[1].setAnimation(2, 77, 84);
				GameCanvas.layers[1].setAnimation(3, 77, 84);
				GameCanvas.layers[1].setAnimation(4, 77, 84);
				GameCanvas.layers[1].build();
				break;

			case 12:
				GameCanvas.layers[3] = new Sprite();
				GameCanvas.layers[3].layerId = 3;
				SpriteDecoder.decode(GameCanvas.layers[3], GameCanvas.levelData[5]);
				break;

			case 13:
				GameCanvas.layers[3].setFrameRange(6, 3);
				break;

			case 14:
				SpriteDecoder.buildImages(GameCanvas.layers[3], -1, 0, -1, 0, -1);
				GameCanvas.layers[3].build();
				break;

			case 15:
				// Step 15 precomputes the 12 direction offsets at three scales (4, 10 and 8, in
				// column order) for x and y; tryMoveUnit reads columns 0 and 2.
				GameCanvas.releaseBuffers();
				GameCanvas.cosTable = new int[12][3];
				GameCanvas.dirDy = new int[12][3];
				for (int i = 0; i < 12; i++)
				{
					GameCanvas.cosTable[i][0] = GameCanvas.directionDx(i, 4);
					GameCanvas.cosTable[i][1] = GameCanvas.directionDx(i, 10);
					GameCanvas.cosTable[i][2] = GameCanvas.directionDx(i, 8);
					GameCanvas.dirDy[i][0] = GameCanvas.directionDy(i, 4);
					GameCanvas.dirDy[i][1] = GameCanvas.directionDy(i, 10);
					GameCanvas.dirDy[i][2] = GameCanvas.directionDy(i, 8);
				}
				break;

			default:
				// Any step past 15 starts play, on every such call.
				GameCanvas.playClip(0);
				GameCanvas.nextUnit = 1;
				GameCanvas.startTime = System.currentTimeMillis();
				break;
		}
		GameCanvas.menuIndex++;
		GameCanvas.cursor = GameCanvas.menuIndex * 100 / 17;
		drawProgressBar();
		System.gc();
	}

	/**
	 * Frees every unit and places a new player at the spawn point: record hintIndex2 of pieceTable
	 * for the group of cell ammoCount, holding x and y relative to the cell origin and a facing
	 * word scaled as in runScript. Script state and the heat level are reset.
	 */
	public static void resetLevel()
	{
		// Before any progress, with nothing running and the states of missions 0 and 1 (low four
		// bits of dirtyBits[0]) below 2, the spawn is forced to cell 27, entry 0.
		if (!GameCanvas.running && !GameCanvas.alternateMode && (GameCanvas.dirtyBits[0] & 0xff & 0xf) < 2)
		{
			GameCanvas.ammoCount = 27;
			GameCanvas.hintIndex2 = 0;
		}
		GameCanvas.running = false;
		GameCanvas.itemPickedUp = false;
		GameCanvas.alternateMode = false;
		GameCanvas.lastPlayerIndex = -1;
		GameCanvas.attackMode = 0;
		GameCanvas.heatPoints = 0;
		GameCanvas.lastActionTime = 0L;
		byte area = GameCanvas.ammoCount;
		int group = GameCanvas.packedC[area] & 0x1f;
		short px = GameCanvas.pieceTable[group][GameCanvas.hintIndex2 * 3 + 0];
		short py = GameCanvas.pieceTable[group][GameCanvas.hintIndex2 * 3 + 1];
		// A facing word of 8 gives (8 >> 2) * 3 % 12 = 6.
		int k = (GameCanvas.pieceTable[group][GameCanvas.hintIndex2 * 3 + 2] >> 2) * 3 % 12;
		int i = px + GameCanvas.cellToX(area);
		int j = py + GameCanvas.cellToY(area);
		for (int l = 0; l < 5; l++)
		{
			byte byte0;
			// The next link is read before the unit is freed, so the walk does not depend on the
			// freed slot.
			for (byte byte1 = GameCanvas.unitListHeads[l]; byte1 != -1; byte1 = byte0)
			{
				byte0 = GameCanvas.unitData[16 + byte1 * 35];
				GameCanvas.freeUnit(l, byte1);
			}

		}

		GameCanvas.playerIndex = GameCanvas.allocUnit(2);
		// The record is read after the spawn position was computed, so the position uses the
		// ammoCount and hintIndex2 held before the load; the loaded cursorIndex does set the
		// player's life below.
		syncRecordStore(false);
		initUnit(GameCanvas.playerIndex, (byte)4, i, j, (short)1, 0, -1, (byte)1, 2, 100, 5);
		GameCanvas.setUnitState(GameCanvas.playerIndex, k);
		// Byte 0 % 12 / 3 * 8 picks one of four frame bases: 7 gives 2 * 8 = 16.
		GameCanvas.setSlotFrame(GameCanvas.unitData[17 + GameCanvas.playerIndex * 35], 0 + GameCanvas.unitData[0 + GameCanvas.playerIndex * 35] % 12 / 3 * 8);
		GameCanvas.unitData[29 + GameCanvas.playerIndex * 35] = GameCanvas.cursorIndex;
		GameCanvas.unitData[6 + GameCanvas.playerIndex * 35] = 8;
		GameCanvas.unitData[25 + GameCanvas.playerIndex * 35] = 0;
		// The view is placed 64 pixels left of and 54 above the player, matching the view centre
		// used by drawTargetMarker, once before updateSpots and once after.
		GameCanvas.setViewPosition(GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11] - 16384, GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11] - 13824);
		for (int i1 = 0; i1 < 4; i1++)
		{
			GameCanvas.indexOffsets[i1] = -1;
			GameCanvas.pointY[i1] = -1;
		}

		GameCanvas.updateSpots();
		GameCanvas.setViewPosition(GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11] - 16384, GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11] - 13824);
		GameCanvas.enemySpawnBase = 10;
		GameCanvas.alphaLevel = 6;
		GameCanvas.brightLevel = GameCanvas.glyphWidths[14];
		GameCanvas.actionCode = -1;
		GameCanvas.pauseTimer = -1;
		GameCanvas.missionState = 0;
		GameCanvas.pairIndex[0] = 0;
	}

	/**
	 * Performs one step of entering a level, chosen by menuIndex as in runLoadStage, with progress
	 * out of 17. Step 1 loads archive /d3, and steps 2-8 take its entries: packedC, packedB (only
	 * if not yet set), packedA, the level tables and three script sets. Step 9 loads /d5 or /d4 by
	 * blinkOn for layer 7. Step 12 sizes the unit arrays for 30 units (1050 bytes at 35 each, 330
	 * ints at 11, 300 shorts at 10). Step 14 calls resetLevel and step 16 marks the level ready.
	 */
	public static void runInitStage()
	{
		switch (GameCanvas.menuIndex)
		{
			case 0:
				GameCanvas.stopClip();
				GameCanvas.lastDirection = -1;
				GameCanvas.displayLabel = null;
				GameCanvas.randomRange(0, 4);
				GameCanvas.needsRedraw = true;
				GameCanvas.costTable = null;
				GameCanvas.dropRate = -1;
				GameCanvas.layers[0] = null;
				break;
			case 1:
				loadResourceArchive("/d3");
				break;
			case 2:
				GameCanvas.packedC = GameCanvas.levelData[0];
				break;
			case 3:
				if (GameCanvas.packedB == null)
					GameCanvas.packedB = GameCanvas.levelData[1];
				break;
			case 4:
				GameCanvas.packedA = GameCanvas.levelData[2];
				break;
			case 5:
				loadLevelData(GameCanvas.levelData[3]);
				break;
			case 6:
				GameCanvas.frameSets = parseSequences(GameCanvas.levelData[4]);
				break;
			case 7:
				GameCanvas.shapeRight = parseSequences(GameCanvas.levelData[5]);
				break;
			case 8:
				GameCanvas.shapeDown = parseSequences(GameCanvas.levelData[6]);
				GameCanvas.releaseBuffers();
				break;
			case 9:
				if (GameCanvas.blinkOn)
					loadResourceArchive("/d5");
				else
					loadResourceArchive("/d4");
				GameCanvas.layers[7] = new Sprite();
				break;
			case 10:
				GameCanvas.layers[7].layerId = 7;
				SpriteDecoder.decode(GameCanvas.layers[7], GameCanvas.levelData[0]);
				GameCanvas.releaseBuffers();
				break;
			case 11:
				SpriteDecoder.buildImages(GameCanvas.layers[7], -1, 0, -1, 0, -1);
				GameCanvas.layers[7].build();
				break;
			case 12:
				GameCanvas.clearUnits();
				GameCanvas.lastPositions = new int[120];
				GameCanvas.spriteState = new byte[240];
				GameCanvas.unitData = new byte[1050];
				GameCanvas.playerShorts = new short[300];
				GameCanvas.unitStats = new int[330];
				GameCanvas.initUnits();
				break;
			case 13:
				GameCanvas.releaseUnitList();
				GameCanvas.initUnitList();
				break;
			case 14:
				resetLevel();
				break;
			case 15:
				GameCanvas.computeWaypoints();
				break;
			case 16:
				GameCanvas.isPaused = false;
				GameCanvas.missionStatus[0] = -1;
				GameCanvas.countdownTicks = 0L;
				if (GameCanvas.bonusMission)
					GameCanvas.highScore = GameCanvas.comboCount;
				else
					GameCanvas.highScore = GameCanvas.levelRank;
				GameCanvas.savedStage = GameCanvas.highScore;
				GameCanvas.startTime = System.currentTimeMillis();
				GameCanvas.currentTick = 0;
				GameCanvas.nextUnit = 7;
				GameCanvas.levelReady = true;
				break;
		}
		GameCanvas.menuIndex++;
		GameCanvas.cursor = GameCanvas.menuIndex * 100 / 17;
		drawProgressBar();
		System.gc();
	}

	/**
	 * Reports whether unit byte0 has reached the point in stats 6 and 7, within 32 pixels (8192 in
	 * fixed point) on both axes, and remembers where that success happened in stats 2 and 3. A
	 * unit still within 32 pixels of the remembered spot on both axes gets false, so one arrival
	 * is reported once. Moving more than 32 pixels away on both axes clears the remembered spot to
	 * 0.
	 */
	public static boolean isNearTarget(byte byte0)
	{
		if ((GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11] >= 0 ? GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11] : -(GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11])) <= 8192 && (GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11] >= 0 ? GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11] : -(GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11])) <= 8192)
			return false;
		if ((GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11] >= 0 ? GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11] : -(GameCanvas.unitStats[2 + byte0 * 11] - GameCanvas.unitStats[0 + byte0 * 11])) > 8192 && (GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11] >= 0 ? GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11] : -(GameCanvas.unitStats[3 + byte0 * 11] - GameCanvas.unitStats[1 + byte0 * 11])) > 8192)
			GameCanvas.unitStats[2 + byte0 * 11] = GameCanvas.unitStats[3 + byte0 * 11] = 0;
		if (GameCanvas.unitStats[0 + byte0 * 11] > GameCanvas.unitStats[6 + byte0 * 11] - 8192 && GameCanvas.unitStats[0 + byte0 * 11] < GameCanvas.unitStats[6 + byte0 * 11] + 8192 && GameCanvas.unitStats[1 + byte0 * 11] > GameCanvas.unitStats[7 + byte0 * 11] - 8192 && GameCanvas.unitStats[1 + byte0 * 11] < GameCanvas.unitStats[7 + byte0 * 11] + 8192)
		{
			GameCanvas.unitStats[2 + byte0 * 11] = GameCanvas.unitStats[0 + byte0 * 11];
			GameCanvas.unitStats[3 + byte0 * 11] = GameCanvas.unitStats[1 + byte0 * 11];
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Runs one step of the start-up screen per call: steps 0-7 load images, audio, text and the
	 * font, and later calls only wait. nextFrameTime is the time since step 0. The first 3 seconds
	 * show the image from /g and the next 3 the image from /u. Then text 50 is shown once the text
	 * has loaded, and after 9 seconds the images are dropped and menu 3 opens.
	 */
	public static void updateSplash()
	{
		GameCanvas.nextFrameTime = System.currentTimeMillis() - GameCanvas.elapsedTime2;
		switch (GameCanvas.menuIndex)
		{
			case 0:
				GameCanvas.nextFrameTime = 0L;
				try
				{
					// A failed load leaves the field unchanged.
					GameCanvas.backgroundImage = Image.createImage("/g");
				}
				catch (Exception exception) {}
				GameCanvas.elapsedTime2 = System.currentTimeMillis();
				break;

			case 1:
				try
				{
					GameCanvas.iconImage = Image.createImage("/u");
				}
				catch (Exception exception1) {}
				break;

			case 2:
				GameCanvas.loadAudio(11);
				break;

			case 3:
				loadResourceArchive("/t");
				GameCanvas.activeData = GameCanvas.levelData[1];
				GameCanvas.buildLineOffsets(GameCanvas.activeData, 0);
				GameCanvas.releaseBuffers();
				GameCanvas.initCommands();
				break;

			case 4:
			{
				loadResourceArchive("/d1");
				loadFont(GameCanvas.levelData[0]);
				GameCanvas.charIndex = GameCanvas.levelData[1];
				break;
			}
			case 5:
				GameCanvas.layers[0] = new Sprite(GameCanvas.levelData[2], -1, 0);
				break;

			case 6:
				GameCanvas.initImages();
				break;

			case 7:
			{
				// glyphHeights holds a leading zero and then a 16-bit big-endian running total per
				// text chunk: chunks of 300 and 200 bytes give 0, 300 (bytes 0x01, 0x2C) and 500.
				// Totals must stay below 65536.
				GameCanvas.glyphHeights = new byte[GameCanvas.textChunks.length + 1 << 1];
				int i = 0;
				for (int j = 0; j < GameCanvas.glyphHeights.length / 2 - 1; j++)
				{
					i += GameCanvas.textChunks[j].length;
					GameCanvas.glyphHeights[j + 1 << 1] = (byte)(i >> 8);
					GameCanvas.glyphHeights[(j + 1 << 1) + 1] = (byte)(i & 0xff);
				}

				GameCanvas.glyphWidths = GameCanvas.levelData[3];
				GameCanvas.random = new Random(System.currentTimeMillis());
				// Saved progress is loaded before the menu opens.
				syncRecordStore(false);
				GameCanvas.releaseBuffers();
				break;
			}
			default:
				if (GameCanvas.nextFrameTime > 9000L)
				{
					GameCanvas.backgroundImage = null;
					GameCanvas.iconImage = null;
					GameCanvas.isPaused = false;
					GameCanvas.currentTick = 0;
					GameCanvas.nextUnit = 2;
					GameCanvas.setMission((byte)3, (byte)2);
				}
				break;
		}
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.setClip(0, 0, 128, 144);
		GameCanvas.graphics.fillRect(0, 0, 128, 144);
		if (GameCanvas.nextFrameTime < 3000L)
			GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 9, 58, 0);
		else
		if (GameCanvas.nextFrameTime < 6000L && GameCanvas.menuIndex > 0)
			GameCanvas.graphics.drawImage(GameCanvas.iconImage, 13, 40, 0);
		else
		if (GameCanvas.menuIndex > 3)
		{
			// The five-argument GameCanvas.wrapText breaks the text for the box, and drawText
			// renders it centred on both axes (anchor 3).
			String s = GameCanvas.wrapText(GameCanvas.getText(50), 2, 2, 122, 142);
			drawText(s, 64, 72, 3);
		}
		GameCanvas.menuIndex++;
		System.gc();
	}

	/**
	 * Draws and runs the mission dialog opened by advanceScript step 16. missionStatus[1] is the
	 * mode: 0 waits for keys and can span several pages, 2 shows labelText while a countdown runs,
	 * and other values only draw the text. The text is rebuilt only when needsRedraw is set, but
	 * input is handled on every call.
	 */
	public static void updateDialog()
	{
		if (GameCanvas.needsRedraw)
		{
			// Modes 0 and 2 black out a 14-pixel top bar and a 22-pixel bottom bar. Mode 0 also
			// prints text 42 with the mission number (actionCode + 1), unless missionStatus[2] is
			// -2, and text 32 at the bottom.
			if (GameCanvas.missionStatus[1] == 0 || GameCanvas.missionStatus[1] == 2)
			{
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 128, 14);
				GameCanvas.graphics.fillRect(0, 122, 128, 22);
				GameCanvas.cursorY = 4;
				GameCanvas.selectCommands(0, 5);
				if (GameCanvas.missionStatus[1] != 2)
				{
					if (GameCanvas.missionStatus[2] != -2)
					{
						String s = (new StringBuffer()).append(GameCanvas.getText(42)).append(" ").append(GameCanvas.actionCode + 1).toString();
						wrapText(s, 2, 7, 6);
					}
					GameCanvas.paintBackground();
					wrapText(GameCanvas.getText(32), 64, 133, 3);
				}
			}
			if (GameCanvas.missionStatus[1] == 2)
			{
				GameCanvas.cursorY = 4;
				drawText(GameCanvas.labelText, 64, 56, 3);
				GameCanvas.cursorY = 0;
				GameCanvas.heatPoints = 0;
				GameCanvas.attackMode = 0;
			}
			else
			{
				// The label is wrapped into pages, and page dialogPage is cut out between its two
				// break offsets. lineCount is kept as the page count, then the page is prefixed
				// with text 60 + missionStatus[2] and wrapped again.
				if (GameCanvas.missionStatus[2] >= 0)
				{
					GameCanvas.labelText = GameCanvas.wrapText(GameCanvas.displayLabel, 2, 2, 120, 36);
					GameCanvas.labelText = GameCanvas.displayLabel.substring(GameCanvas.lineWidths[GameCanvas.dialogPage], GameCanvas.lineWidths[GameCanvas.dialogPage + 1]);
					GameCanvas.byteState = (byte)GameCanvas.lineCount;
					GameCanvas.labelText = (new StringBuffer()).append(GameCanvas.getText(60 + GameCanvas.missionStatus[2])).append("\n").append(GameCanvas.labelText).toString();
					GameCanvas.labelText = GameCanvas.wrapText(GameCanvas.labelText, 2, 2, 120, 36);
				}
				GameCanvas.cursorY = 0;
				drawText(GameCanvas.labelText, 64, 72, 3);
			}
			GameCanvas.needsRedraw = false;
		}
		int i;
		// A running countdown drops by one per call. In mode 2 the dialog closes when it reaches 0
		// or key 0x1000 is pressed; other modes ignore input until it has run out.
		if (GameCanvas.countdownTicks > 0L)
		{
			GameCanvas.countdownTicks--;
			if (GameCanvas.missionStatus[1] != 2)
				return;
			if (GameCanvas.countdownTicks > 0L && (GameCanvas.pressedKeys & 0x1000) == 0)
			{
				GameCanvas.needsRedraw = true;
				return;
			}
			GameCanvas.countdownTicks = 0L;
			GameCanvas.closeDialog();
		}
		else
		{
			if (GameCanvas.missionStatus[1] != 0)
				return;
			i = 0;
			// Keys 0x40020 turn the page, or close on the last page. Key 0x1000 closes at once and
			// sets dirty, which makes advanceScript skip the dialog steps that follow directly.
			if ((GameCanvas.pressedKeys & 0x40020) != 0)
			{
				if (GameCanvas.dialogPage < GameCanvas.byteState - 1)
				{
					GameCanvas.dialogPage++;
					GameCanvas.needsRedraw = true;
				}
				else
				{
					i = 1;
				}
			}
			else
			if ((GameCanvas.pressedKeys & 0x1000) != 0)
			{
				i = 1;
				GameCanvas.dirty = true;
			}
			if (i != 0)
				GameCanvas.closeDialog();
		}
		GameCanvas.updateSoftKeys();
	}

	/**
	 * Reports event i for unit byte0 to the running script, using dropRate as the step being
	 * waited for. Event 1 advances a step 10 waiting on this unit, or a step 4 waiting on the
	 * player. Event 7 on a tracked unit calls resetTurn unless step 9 or 10 is waiting without bit
	 * 0x10 in conditionMask. A tracked unit with no life left then ends the turn: during step 4
	 * when both low flag bits are also set, and during steps 8-10 when isInputAllowed returns
	 * false.
	 */
	public static void applyAction(byte byte0, int i)
	{
		if (GameCanvas.actionCode < 0)
			return;
		switch (i)
		{
			case 1:
				if (GameCanvas.dropRate == 10 && GameCanvas.lastAction == byte0)
				{
					advanceScript();
					return;
				}
				if (byte0 != GameCanvas.playerIndex || GameCanvas.dropRate != 4 || byte0 != GameCanvas.lastAction)
					break;
				GameCanvas.lastAction = -1;
				advanceScript();
				return;

			case 7:
				if ((GameCanvas.dropRate != 10 && GameCanvas.dropRate != 9 || (GameCanvas.conditionMask & 0x10) == 16)
						&& (GameCanvas.unitStats[4 + byte0 * 11] & 0x800) != 0)
					GameCanvas.resetTurn();
				break;
		}
		if ((GameCanvas.unitStats[4 + byte0 * 11] & 0x800) == 0)
			return;
		switch (GameCanvas.dropRate)
		{
			case 1:
				return;

			case 4:
				if ((GameCanvas.unitStats[4 + byte0 * 11] & 3) == 3 && GameCanvas.unitData[29 + byte0 * 35] <= 0)
				{
					if (byte0 == GameCanvas.lastAction)
						GameCanvas.lastAction = -1;
					break;
				}
				return;

			case 8:
			case 9:
			case 10:
				if (GameCanvas.unitData[29 + byte0 * 35] <= 0)
				{
					if (byte0 == GameCanvas.lastAction)
						GameCanvas.lastAction = -1;
					if (!GameCanvas.isInputAllowed())
						break;
				}
				return;

			default:
				return;
		}
		GameCanvas.resetTurn();
	}

	/**
	 * Grants reward i with amount j and shows item 54 + i. Options 0 and 1 fill counters[i],
	 * packed as a total in the high 16 bits and a unit size glyphWidths[4 + i] in the low bits.
	 * Option 2 adds j to savedStage, 3 lowers attackMode by one (not below 0) and resets
	 * heatPoints to match, and 4 refills the player's life to its maximum.
	 */
	public static void applyMenuOption(int i, int j)
	{
		int k = 54 + i;
		switch (i)
		{
			case 0:
			case 1:
			{
				int slot = 0 + (i - 0);
				int l = GameCanvas.counters[slot];
				int amount = j * GameCanvas.glyphWidths[4 + slot];
				int value;
				if (l == 0)
				{
					value = (short)(amount - GameCanvas.glyphWidths[4 + slot] << 16 | GameCanvas.glyphWidths[4 + slot]);
					if (slot == GameCanvas.unitData[25 + GameCanvas.playerIndex * 35])
					{
						GameCanvas.unitStats[8 + GameCanvas.playerIndex * 11] = GameCanvas.currentTick;
						GameCanvas.itemPickedUp = true;
					}
				}
				else
				{
					// A refill adds j units to the stored total, capped at 50 units and at 4095:
					// unit size 10, total 100 and j = 3 give 130.
					int total = (l >> 16) + amount;
					int capped = 50 * GameCanvas.glyphWidths[4 + slot] > total ? total : 50 * GameCanvas.glyphWidths[4 + slot];
					value = (l & 0xffff) + ((capped > 4095 ? 4095 : capped) << 16);
				}
				GameCanvas.counters[slot] = value;
				// The player switches to this slot when its current slot (byte 25) is lower and
				// its two low flag bits are not both set.
				if ((GameCanvas.unitStats[4 + GameCanvas.playerIndex * 11] & 3) != 3 && GameCanvas.unitData[25 + GameCanvas.playerIndex * 35] < slot && slot < 2)
					GameCanvas.unitData[25 + GameCanvas.playerIndex * 35] = (byte)slot;
				GameCanvas.playClip(10);
				break;
			}

			case 2:
				GameCanvas.savedStage += j;
				GameCanvas.selectItem(56);
				GameCanvas.playClip(7);
				return;

			case 3:
				GameCanvas.attackMode--;
				if (GameCanvas.attackMode < 0)
					GameCanvas.attackMode = 0;
				GameCanvas.heatPoints = GameCanvas.attackMode * 1000;
				GameCanvas.playClip(6);
				break;

			case 4:
				GameCanvas.unitData[29 + GameCanvas.playerIndex * 35] = GameCanvas.unitData[30 + GameCanvas.playerIndex * 35];
				GameCanvas.playClip(8);
				break;
		}
		GameCanvas.selectItem(k);
	}

	/**
	 * Handles one frame of input for the menu of missionId. Its spawnTable row holds a title text
	 * id, the entries, then command indices for keys 0x2000 and 0x1000; entries with bit 0x8000
	 * are hidden. direction is the highlighted entry, counting from 1.
	 */
	public static void runStage()
	{
		byte byte0 = (byte)(GameCanvas.spawnTable[GameCanvas.missionId].length - 3);
		if (GameCanvas.pressedKeys != 0)
			GameCanvas.currentTick = 1;
		// Keys 0x4004 move up and the other keys in 0xc104 move down, skipping hidden entries and
		// wrapping: with 4 entries, down from 4 gives 4 % 4 + 1 = 1 and up from 1 wraps to 4.
		if (byte0 > 0 && (GameCanvas.pressedKeys & 0xc104) != 0)
			if ((GameCanvas.pressedKeys & 0x4004) != 0)
			{
				GameCanvas.direction--;
				while ((GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.direction] & 0x8000) != 0)
					GameCanvas.direction--;
				if (GameCanvas.direction <= 0)
					GameCanvas.direction = byte0;
			}
			else
			{
				while ((GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.direction + 1] & 0x8000) != 0)
					GameCanvas.direction++;
				GameCanvas.direction = (byte)(GameCanvas.direction % byte0 + 1);
			}
		// The trailing indices are mapped through directionOrder before reaching handleCommand.
		if ((GameCanvas.pressedKeys & 0x1000) != 0)
			handleCommand(GameCanvas.directionOrder[GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.spawnTable[GameCanvas.missionId].length - 1]]);
		// In the paged menus 6 to 8 key 0x2000 moves to the next page instead.
		if ((GameCanvas.pressedKeys & 0x2000) != 0)
			if (GameCanvas.missionId == 6 || GameCanvas.missionId == 7 || GameCanvas.missionId == 8)
			{
				if (GameCanvas.stage > 1)
				{
					GameCanvas.currentTick = 0;
					if (GameCanvas.menuPrevState < GameCanvas.menuState - 1)
						GameCanvas.menuPrevState++;
				}
			}
			else
			{
				handleCommand(GameCanvas.directionOrder[GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.spawnTable[GameCanvas.missionId].length - 2]]);
			}
		// Select keys run the highlighted entry, except in menus 6, 7 and 8.
		if ((GameCanvas.pressedKeys & 0x40020) != 0 &&
				GameCanvas.missionId != 6 &&
				GameCanvas.missionId != 7)
		{
			if (GameCanvas.missionId == 8)
				return;
			handleCommand(GameCanvas.spawnTable[GameCanvas.missionId][GameCanvas.direction]);
		}
	}

	/**
	 * Hands control from the player unit to the unit in lastPlayerIndex. That unit is moved to the
	 * player's position and then set beside it with tryMoveUnit. Only if that succeeds does the
	 * old player become a type 5 unit carrying the new unit's id, and playerIndex switch over.
	 * Without flag, an old-player byte 13 above a quarter of the new unit's byte 6 costs half its
	 * value in life: byte 6 of 28 sets the limit at 7, so 10 costs 5.
	 */
	public static void moveUnit(boolean flag)
	{
		GameCanvas.copyObjectPosition(GameCanvas.playerIndex, GameCanvas.lastPlayerIndex);
		if (tryMoveUnit(GameCanvas.lastPlayerIndex, GameCanvas.playerIndex, true))
		{
			GameCanvas.unitData[19 + GameCanvas.playerIndex * 35] = 5;
			GameCanvas.unitStats[5 + GameCanvas.playerIndex * 11] = GameCanvas.unitStats[5 + GameCanvas.lastPlayerIndex * 11];
			if (GameCanvas.unitData[2 + GameCanvas.playerIndex * 35] != 4)
				GameCanvas.unitData[2 + GameCanvas.playerIndex * 35] = 0;
			GameCanvas.carrySlots[1] = -1;
			GameCanvas.unitData[23 + GameCanvas.lastPlayerIndex * 35] = 1;
			GameCanvas.unitData[22 + GameCanvas.lastPlayerIndex * 35] = GameCanvas.allocUnitSlot((byte)1, GameCanvas.lastPlayerIndex);
			applyAction(GameCanvas.playerIndex, 2);
			byte byte0 = GameCanvas.unitData[13 + GameCanvas.playerIndex * 35];
			GameCanvas.playerIndex = GameCanvas.lastPlayerIndex;
			GameCanvas.unitStats[4 + GameCanvas.playerIndex * 11] = 1;
			GameCanvas.unitData[19 + GameCanvas.playerIndex * 35] = 4;
			if (!flag && byte0 > GameCanvas.unitData[6 + GameCanvas.playerIndex * 35] >> 2)
			{
				GameCanvas.unitData[29 + GameCanvas.playerIndex * 35] -= byte0 >> 1;
				GameCanvas.freeUnitSlot(GameCanvas.unitData[23 + GameCanvas.playerIndex * 35], GameCanvas.unitData[22 + GameCanvas.playerIndex * 35]);
				GameCanvas.unitData[22 + GameCanvas.playerIndex * 35] = GameCanvas.allocUnitSlot((byte)0, GameCanvas.playerIndex);
				GameCanvas.unitData[23 + GameCanvas.playerIndex * 35] = 0;
				GameCanvas.unitStats[8 + GameCanvas.playerIndex * 11] = GameCanvas.currentTick;
				GameCanvas.unitData[2 + GameCanvas.playerIndex * 35] = 9;
			}
			else
			{
				GameCanvas.unitData[2 + GameCanvas.playerIndex * 35] = 5;
				GameCanvas.setSlotFrame(GameCanvas.unitData[17 + GameCanvas.playerIndex * 35], 0 + GameCanvas.unitData[0 + GameCanvas.playerIndex * 35] % 12 / 3 * 8);
			}
			GameCanvas.lastPlayerIndex = -1;
		}
	}

	/**
	 * Finishes the running mission: marks it done, runs its reward list shapeDown[actionCode]
	 * (entry format as in runScript), shows the last reward and, when another mission follows,
	 * sets the spawn for it and saves. Mission states use two bits per mission in dirtyBits, four
	 * missions per byte, so mission 5 uses bits 2-3 of byte 1. Completion writes state 2,
	 * startMission writes 3, and reward opcode 2 writes 1 for another mission.
	 */
	private static void completeLevel()
	{
		short as[] = GameCanvas.shapeDown[GameCanvas.actionCode];
		int i = GameCanvas.actionCode / 4;
		GameCanvas.dirtyBits[i] &= ~(3 << GameCanvas.actionCode % 4 * 2);
		GameCanvas.dirtyBits[i] |= 2 << GameCanvas.actionCode % 4 * 2;
		GameCanvas.missionState = 1;
		GameCanvas.countdownTicks = 15L;
		int finished = GameCanvas.actionCode;
		GameCanvas.actionCode = -1;
		short reward = 0;
		short step;
		// Reward opcodes: 0 adds score through option 2, 1 grants the option named by the
		// argument, 2 sets another mission's state to 1, and 3 respawns the entities of the
		// player's sector.
		for (int j = 0; j < as.length; j += step)
		{
			step = as[j];
			j++;
			switch (as[j])
			{
				case 0:
					reward = as[j + 1];
					applyMenuOption(2, reward);
					break;

				case 1:
					applyMenuOption(as[j + 1], 1);
					break;

				case 2:
				{
					short mission = as[j + 1];
					GameCanvas.dirtyBits[mission / 4] &= ~(3 << mission % 4 * 2);
					GameCanvas.dirtyBits[mission / 4] |= 1 << mission % 4 * 2;
					break;
				}

				case 3:
					spawnEntities(GameCanvas.currentArea, GameCanvas.sectorAt(GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11], GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11]));
					break;
			}
		}
		GameCanvas.showReward(reward);
		GameCanvas.heatPoints = 0;
		GameCanvas.attackMode = 0;
		GameCanvas.highScore = GameCanvas.savedStage;
		// The next spawn cell is word 4 of the next mission's script, or word 9 when that script
		// opens with a placeUnit step (opcode 20), which skips that five-word entry.
		if (finished + 1 < GameCanvas.frameSets.length)
		{
			int k = 0;
			if (GameCanvas.frameSets[finished + 1][1] == 20)
				k = 5;
			GameCanvas.hintIndex2 = 0;
			GameCanvas.ammoCount = (byte)GameCanvas.frameSets[finished + 1][4 + k];
			syncRecordStore(true);
		}
		clearSelection();
		GameCanvas.levelReady = true;
	}

	/**
	 * Fills the screen, draws the cell overview and a legend of four labels (texts 78-81) with
	 * coloured squares. The overview origin centres the scaled width and raises the scaled height
	 * from 91; with scrollX 128 and scrollY 147, as handleCommand and renderMapCache set them,
	 * both origins are 0.
	 */
	private static void drawMapScreen()
	{
		Graphics g = GameCanvas.graphics;
		g.setClip(0, 0, 128, 144);
		g.setColor(2389247);
		g.fillRect(0, 0, 128, 144);
		GameCanvas.levelWidth = (128 - (256 * GameCanvas.scrollX >> 8)) / 2;
		GameCanvas.levelHeight = 91 - (160 * GameCanvas.scrollY >> 8);
		drawTiles(g);
		g.setClip(0, 0, 128, 144);
		wrapText(GameCanvas.getText(78), 25, 94, 20);
		g.setColor(255);
		g.fillRect(19, 95, 4, 4);
		g.setColor(0);
		g.drawRect(18, 94, 5, 5);
		wrapText(GameCanvas.getText(79), 25, 100, 20);
		g.setColor(32896);
		g.fillRect(19, 101, 4, 4);
		g.setColor(0);
		g.drawRect(18, 100, 5, 5);
		wrapText(GameCanvas.getText(80), 25, 106, 20);
		g.setColor(16711935);
		g.fillRect(19, 107, 4, 4);
		g.setColor(0);
		g.drawRect(18, 106, 5, 5);
		wrapText(GameCanvas.getText(81), 25, 112, 20);
		g.setColor(16711680);
		g.fillRect(19, 113, 4, 4);
		g.setColor(0);
		g.drawRect(18, 112, 5, 5);
	}

	/**
	 * Decodes the bitmap font. The first byte gives the palette count (high nibble) and colours
	 * per palette (low nibble, gridSize). Each colour follows as two bytes whose four nibbles,
	 * each shifted up 4, become the four bytes of a 32-bit value: 0xF8, 0x40 gives 0xF0804000.
	 * Then come the glyph count, the line height plus one (charCount) and the glyph records,
	 * copied to charWidths.
	 */
	private static void loadFont(byte abyte0[])
	{
		GameCanvas.paletteCount = (abyte0[0] & 0xf0) >> 4;
		GameCanvas.gridSize = abyte0[0] & 0xf;
		GameCanvas.gridValues = new int[GameCanvas.paletteCount][GameCanvas.gridSize];
		for (int i = 0; i < GameCanvas.paletteCount; i++)
		{
			for (int j = 0; j < GameCanvas.gridSize; j++)
			{
				int k = (i * GameCanvas.gridSize + j << 1) + 1;
				int c0 = abyte0[k] & 0xf0;
				int c1 = (abyte0[k] & 0xf) << 4;
				int c2 = abyte0[k + 1] & 0xf0;
				int c3 = (abyte0[k + 1] & 0xf) << 4;
				GameCanvas.gridValues[i][j] = (c0 << 24) + (c1 << 16) + (c2 << 8) + c3;
			}
		}
		int pos = 1 + (GameCanvas.paletteCount * GameCanvas.gridSize << 1);
		GameCanvas.glyphCount = abyte0[pos++] & 0xff;
		GameCanvas.charCount = abyte0[pos++];
		GameCanvas.charWidths = new byte[abyte0.length - pos];
		System.arraycopy(abyte0, pos, GameCanvas.charWidths, 0, GameCanvas.charWidths.length);
		GameCanvas.charMap = new short[GameCanvas.glyphCount];
		short offset = 0;
		// charMap gets each glyph's start. A glyph is one header byte, gridSize/2 rounded up count
		// bytes, then two bytes per rectangle, so with gridSize 3 and 4 rectangles it takes 1 + 2
		// + 8 = 11 bytes.
		for (int j = 0; j < GameCanvas.glyphCount; j++)
		{
			GameCanvas.charMap[j] = offset;
			short start = (short)(offset + 1);
			int rects = 0;
			for (int k = 0; k < GameCanvas.gridSize; k += 2)
			{
				// Both nibbles of each count byte are summed, so with an odd gridSize the spare
				// low nibble must be zero.
				rects = rects + ((GameCanvas.charWidths[start + (k >> 1)] & 0xf0) >> 4) + (GameCanvas.charWidths[start + (k >> 1)] & 0xf);
			}
			offset = (short)(start + ((rects << 1) + (GameCanvas.gridSize >> 1) + GameCanvas.gridSize % 2));
		}
	}

	/**
	 * Fills the fields of an allocated unit slot and registers it. x and y are pixels, stored
	 * shifted left by 8, and current life starts at maxLife. Kind 2 gets a random byte 28 from
	 * randomRange(5, 20) and other kinds get 0. maxLife, kind and variant are stored as bytes, so
	 * they must lie in -128..127. The slot from allocUnitSlot is stored after the sprite is set,
	 * and registerUnit runs last.
	 */
	public static void initUnit(byte unit, byte type, int x, int y, short sprite, int kind, int variant, byte slotKind, int flags, int maxLife, int mode)
	{
		GameCanvas.unitData[19 + unit * 35] = type;
		GameCanvas.unitData[30 + unit * 35] = (byte)maxLife;
		GameCanvas.unitData[2 + unit * 35] = (byte)mode;
		GameCanvas.unitData[24 + unit * 35] = (byte)kind;
		GameCanvas.unitData[3 + unit * 35] = (byte)variant;
		GameCanvas.unitData[28 + unit * 35] = (byte)(GameCanvas.unitData[24 + unit * 35] == 2 ? GameCanvas.randomRange(5, 20) : 0);
		GameCanvas.unitData[7 + unit * 35] = 0;
		GameCanvas.unitData[8 + unit * 35] = 0;
		GameCanvas.unitData[34 + unit * 35] = 0;
		GameCanvas.unitData[13 + unit * 35] = 0;
		GameCanvas.unitData[4 + unit * 35] = 0;
		for (int i = 0; i < 8; i++)
			GameCanvas.playerShorts[0 + i + unit * 10] = -1;
		GameCanvas.unitStats[6 + unit * 11] = -1;
		GameCanvas.unitStats[0 + unit * 11] = x << 8;
		GameCanvas.unitStats[1 + unit * 11] = y << 8;
		GameCanvas.unitStats[4 + unit * 11] = flags;
		GameCanvas.unitData[29 + unit * 35] = GameCanvas.unitData[30 + unit * 35];
		GameCanvas.setUnitSprite(unit, sprite);
		GameCanvas.unitData[22 + unit * 35] = GameCanvas.allocUnitSlot(slotKind, unit);
		GameCanvas.unitData[23 + unit * 35] = slotKind;
		GameCanvas.registerUnit(unit);
	}

	/**
	 * Draws the entries of the spawnTable row for missionId, 10 pixels apart and centred on the
	 * low byte of i. With base 72 and 4 entries the top is 52 and the entries sit at 55, 65, 75
	 * and 85, each 10 lower when the row has a title. A non-zero high half of i fixes x (bits
	 * 24-31) and y (bits 16-23) with left anchoring. The highlighted entry uses palette 0 between
	 * > and <, or palette 5 when it is an unavailable command 20; the others use palette 1.
	 */
	public static void drawMenu(int i)
	{
		int position = i >> 16;
		int top = (i & 0xff) - (GameCanvas.spawnTable[GameCanvas.missionId].length - 3) * 10 / 2;
		if (GameCanvas.spawnTable[GameCanvas.missionId][0] != 0)
		{
			top += 10;
			GameCanvas.cursorY = 1;
			if (GameCanvas.missionId != 4)
				drawText(GameCanvas.getText(GameCanvas.spawnTable[GameCanvas.missionId][0]), 64, 10, 17);
			GameCanvas.cursorY = 0;
		}
		int y = top - 7;
		int line = 1;
		for (int j = 1; j <= GameCanvas.spawnTable[GameCanvas.missionId].length - 3; j++)
		{
			// items with bit 0x8000 are hidden
			if ((GameCanvas.spawnTable[GameCanvas.missionId][j] & 0x8000) == 0)
			{
				int item = GameCanvas.spawnTable[GameCanvas.missionId][j] & 0xffff;
				if (GameCanvas.direction == j)
				{
					GameCanvas.cursorY = 0;
					if (item == 20 && (GameCanvas.actionCode < 0 || GameCanvas.frameCounter == -1))
						GameCanvas.cursorY = 5;
				}
				else
				{
					GameCanvas.cursorY = 1;
				}
				int x = 64;
				String s = GameCanvas.getMenuLabel(item & 0xffff);
				int anchor = 17;
				if (position != 0)
				{
					x = position >> 8 & 0xff;
					y = position & 0xff;
					anchor = 20;
				}
				if (GameCanvas.direction == j)
					s = (new StringBuffer()).append("> ").append(s).append(" <").toString();
				drawText(s, x, y + line * 10, anchor);
				GameCanvas.cursorY = 0;
				line++;
			}
		}
	}

	/**
	 * Performs one step of returning to play after a menu, with progress out of 6. The steps
	 * reload layer 7 from /d5 or /d4 by blinkOn, save progress, build the images and the map
	 * cache, then switch to state 7. Step 0 places its label 5 pixels higher unless nextUnit is 3,
	 * and pendingRedraws is set to 2 on every step.
	 */
	public static void reloadGraphics()
	{
		switch (GameCanvas.menuIndex)
		{
			case 0:
			{
				GameCanvas.graphics.setClip(0, 0, 128, 144);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 128, 144);
				wrapText(GameCanvas.getText(30), 64, 128 + (GameCanvas.nextUnit == 3 ? 0 : -5), 17);
				GameCanvas.layers[7] = null;
				GameCanvas.selectCommands(0, 1);
				break;
			}
			case 1:
				if (GameCanvas.blinkOn)
					loadResourceArchive("/d5");
				else
					loadResourceArchive("/d4");
				GameCanvas.layers[7] = new Sprite();
				break;
			case 2:
				GameCanvas.layers[7].layerId = 7;
				SpriteDecoder.decode(GameCanvas.layers[7], GameCanvas.levelData[0]);
				GameCanvas.releaseBuffers();
				break;
			case 3:
				syncRecordStore(true);
				break;
			case 4:
				SpriteDecoder.buildImages(GameCanvas.layers[7], -1, 0, -1, 0, -1);
				GameCanvas.layers[7].build();
				GameCanvas.mapCursorX = -1;
				GameCanvas.mapCursorY = -1;
				GameCanvas.refreshMapCache();
				break;
			default:
				GameCanvas.needsRedraw = true;
				GameCanvas.currentTick = 0;
				GameCanvas.nextUnit = 7;
				break;
		}
		GameCanvas.pendingRedraws = 2;
		GameCanvas.menuIndex++;
		GameCanvas.cursor = GameCanvas.menuIndex * 100 / 6;
		drawProgressBar();
		System.gc();
	}

	/**
	 * Paints the per-group map blocks into the cache image. packedB holds one 32 by 32 byte block
	 * per group (1024 bytes, row by row), placed four blocks per row of the cache, and each byte
	 * is a tile number. Tile 255 uses mapColors[2]. Any other tile takes a 2-bit colour index from
	 * packedA, four tiles per byte with the first in the top bits, so tile 5 uses bits 4-5 of
	 * packedA[1].
	 */
	public static void renderMapCache()
	{
		GameCanvas.mapGraphics.setClip(0, 0, 140, 120);
		GameCanvas.scrollX = 128;
		GameCanvas.scrollY = 147;
		if (GameCanvas.scrollX > 256)
			GameCanvas.scrollX = 256;
		if (GameCanvas.scrollY > 256)
			GameCanvas.scrollY = 256;
		GameCanvas.mapCursorX = -1;
		GameCanvas.mapCursorY = -1;
		for (int i = 0; i < GameCanvas.packedB.length / 1024; i++)
		{
			int left = i % 4 * 32;
			int top = i / 4 * 32;
			for (int j = 0; j < 32; j++)
			{
				for (int k = 0; k < 32; k++)
				{
					int value;
					if ((value = GameCanvas.packedB[i * 1024 + j + k * 32] & 0xff) == 255)
						GameCanvas.mapGraphics.setColor(GameCanvas.mapColors[2]);
					else
						GameCanvas.mapGraphics.setColor(GameCanvas.mapColors[GameCanvas.packedA[value / 4] >> (3 - (value & 3)) * 2 & 3]);
					GameCanvas.mapGraphics.fillRect(left + j * GameCanvas.scrollX / 256, top + k * GameCanvas.scrollY / 256, 1, 1);
				}
			}
		}
	}

	/**
	 * Performs one step of leaving a level, with progress out of 5. Step 1 saves progress and
	 * drops the units, tables and layer 7; step 2 reloads /d1 for layer 0; step 3 loads audio.
	 * Later calls open menu 5 when loaded is set, or menu 4 otherwise, and nextState 2
	 * additionally resets progress and moves to state 9.
	 */
	public static void unloadLevel()
	{
		switch (GameCanvas.menuIndex)
		{
			case 0:
				GameCanvas.selectCommands(0, 1);
				break;
			case 1:
				syncRecordStore(true);
				GameCanvas.isPaused = false;
				GameCanvas.selectedIndex = -1;
				GameCanvas.clearUnits();
				clearSelection();
				GameCanvas.releaseUnitList();
				GameCanvas.packedC = null;
				GameCanvas.releaseTiles();
				GameCanvas.packedA = null;
				GameCanvas.frameSets = null;
				GameCanvas.shapeRight = null;
				GameCanvas.shapeDown = null;
				GameCanvas.clearUnits();
				GameCanvas.costTable = null;
				GameCanvas.pieceTable = null;
				GameCanvas.rotateTable = null;
				GameCanvas.kickTable = null;
				GameCanvas.holdTable = null;
				GameCanvas.nextTable = null;
				GameCanvas.missionText = null;
				GameCanvas.layers[7] = null;
				break;
			case 2:
			{
				loadResourceArchive("/d1");
				GameCanvas.layers[0] = new Sprite(GameCanvas.levelData[2], -1, 0);
				GameCanvas.releaseBuffers();
				break;
			}
			case 3:
				GameCanvas.loadAudio(1);
				break;
			default:
				GameCanvas.nextUnit = 2;
				GameCanvas.playClip(0);
				try
				{
					if (GameCanvas.loaded)
						GameCanvas.setMission((byte)5, (byte)2);
					else
						GameCanvas.setMission((byte)4, (byte)1);
					if (GameCanvas.nextState == 2)
					{
						GameCanvas.resetProgress();
						GameCanvas.nextUnit = 9;
					}
				}
				catch (Exception exception) {}
				break;
		}
		GameCanvas.menuIndex++;
		GameCanvas.cursor = GameCanvas.menuIndex * 100 / 5;
		drawProgressBar();
		System.gc();
	}

	/**
	 * Moves the player to the centre of tile (s2, s1) for a script step and switches the scoring
	 * mode. The current highScore is stored in the old mode's field, s selects the new mode (0
	 * normal, anything else bonus), and highScore and savedStage are reloaded from that mode's
	 * field. A player of type 3 is first handed over with moveUnit(true). Life and cursorIndex are
	 * reset to 100.
	 */
	public static void placeUnit(short s, short s1, short s2)
	{
		if (GameCanvas.bonusMission)
			GameCanvas.comboCount = GameCanvas.highScore;
		else
			GameCanvas.levelRank = GameCanvas.highScore;
		if (s == 0)
			GameCanvas.bonusMission = false;
		else
			GameCanvas.bonusMission = true;
		if (GameCanvas.bonusMission)
			GameCanvas.highScore = GameCanvas.comboCount;
		else
			GameCanvas.highScore = GameCanvas.levelRank;
		GameCanvas.savedStage = GameCanvas.highScore;
		if (GameCanvas.unitData[19 + GameCanvas.playerIndex * 35] == 3)
			moveUnit(true);
		int x = (GameCanvas.tilePixelX(s2, s1) >> 8) + GameCanvas.tileWidth(s2, s1) / 2;
		int y = (GameCanvas.tilePixelY(s2, s1) >> 8) + GameCanvas.tileHeight(s2, s1) / 2;
		GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11] = x << 8;
		GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11] = y << 8;
		GameCanvas.unitData[2 + GameCanvas.playerIndex * 35] = 5;
		GameCanvas.setViewPosition(GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11] - 16384, GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11] - 13824);
		GameCanvas.unitData[29 + GameCanvas.playerIndex * 35] = 100;
		GameCanvas.cursorIndex = 100;
	}

	/**
	 * Loads every entry of an archive resource into levelData and returns false on any failure, a
	 * missing resource included. The header is a 16-bit little-endian entry count and that many
	 * 32-bit little-endian offsets. Entry i spans offset i to offset i+1, so the last offset only
	 * marks the end, and entries are read back to back, so the data must follow in order. A
	 * zero-length entry stays null. Example: count 3 with offsets 0, 100, 100 loads 100 bytes into
	 * entry 0 and leaves entries 1 and 2 null.
	 */
	public static boolean loadResourceArchive(String s)
	{
		GameCanvas.releaseBuffers();
		try
		{
			InputStream in = "a".getClass().getResourceAsStream(s);
			// header: entry count, then one 32-bit offset per entry
			GameCanvas.entryCount = in.read() & 0xff;
			GameCanvas.entryCount += (in.read() & 0xff) << 8;
			GameCanvas.entryOffsets = new int[GameCanvas.entryCount];
			for (int i = 0; i < GameCanvas.entryCount; i++)
			{
				GameCanvas.entryOffsets[i] = in.read() & 0xff;
				GameCanvas.entryOffsets[i] += (in.read() & 0xff) << 8;
				GameCanvas.entryOffsets[i] += (in.read() & 0xff) << 16;
				GameCanvas.entryOffsets[i] += (in.read() & 0xff) << 24;
			}
			GameCanvas.levelData = new byte[GameCanvas.entryCount][];
			for (int i = 0; i < GameCanvas.entryCount - 1; i++)
			{
				int size;
				if ((size = GameCanvas.entryOffsets[i + 1] - GameCanvas.entryOffsets[i]) > 0)
				{
					GameCanvas.levelData[i] = new byte[size];
					new DataInputStream(in).readFully(GameCanvas.levelData[i]);
				}
			}
			in.close();
			System.gc();
			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	/**
	 * Starts mission actionCode. It loads the mission's text from /mt and points the script at its
	 * first entry, with dropRate set to that entry's opcode. It also records state 3 for the
	 * mission in dirtyBits and clears the tracking bit in list 3, so units left from earlier
	 * missions no longer match script ids.
	 */
	public static void startMission()
	{
		GameCanvas.highScore = GameCanvas.savedStage;
		GameCanvas.playClip(3);
		GameCanvas.missionText = null;
		loadResourceArchive("/mt");
		GameCanvas.missionText = GameCanvas.levelData[GameCanvas.actionCode];
		GameCanvas.buildLineOffsets(GameCanvas.missionText, 1);
		GameCanvas.releaseBuffers();
		GameCanvas.currentFrameIndex = 0;
		GameCanvas.missionState = 0;
		GameCanvas.dirtyTimer = 0;
		GameCanvas.animStep = 0;
		GameCanvas.dirty = false;
		GameCanvas.dropRate = GameCanvas.frameSets[GameCanvas.actionCode][1];
		int i = GameCanvas.actionCode / 4;
		GameCanvas.dirtyBits[i] &= ~(3 << GameCanvas.actionCode % 4 * 2);
		GameCanvas.dirtyBits[i] |= 3 << GameCanvas.actionCode % 4 * 2;
		GameCanvas.popupX = -128;
		GameCanvas.popupY = -144;
		for (byte byte0 = GameCanvas.unitListHeads[3]; byte0 != -1; byte0 = GameCanvas.unitData[16 + byte0 * 35])
			GameCanvas.unitStats[4 + byte0 * 11] &= ~0x800;
	}

	/**
	 * Adds heat for event i while heat is enabled outside bonus missions: 1 adds 20, 2 adds 40, 3
	 * adds 100, 4 and 7 add 60, 5 adds 200, 9 adds 140, 11 adds 50, and other events add nothing.
	 * brightLevel follows glyphWidths[14 + attackMode]. A change of attackMode across updateHeat
	 * plays clip 5 and shows item 38.
	 */
	public static void addHeat(int i)
	{
		if (GameCanvas.heatEnabled && !GameCanvas.bonusMission)
		{
			int oldLevel = GameCanvas.attackMode;
			switch (i)
			{
				case 1:
					GameCanvas.heatPoints += 20;
					break;
				case 2:
					GameCanvas.heatPoints += 40;
					break;
				case 3:
					GameCanvas.heatPoints += 100;
					break;
				case 4:
					GameCanvas.heatPoints += 60;
					break;
				case 5:
					GameCanvas.heatPoints += 200;
					break;
				case 7:
					GameCanvas.heatPoints += 60;
					break;
				case 9:
					GameCanvas.heatPoints += 140;
					break;
				case 11:
					GameCanvas.heatPoints += 50;
					break;
			}
			GameCanvas.updateHeat();
			GameCanvas.brightLevel = GameCanvas.glyphWidths[14 + GameCanvas.attackMode];
			if (oldLevel != GameCanvas.attackMode)
			{
				GameCanvas.playClip(5);
				GameCanvas.selectItem(38);
			}
		}
	}

	/**
	 * Creates a list 3 unit of type 6 at the player's pixel position with sprite i and variant j,
	 * or returns -1 when no slot is free. Variant 2 gets byte 6 set to 34, flag 0x20 and byte 27
	 * set to 1. Other variants get byte 6 set to 28 and, from two separate random draws, byte 27
	 * set to 0 at a 5 in 100 chance, otherwise to 2 when the second draw is below 15.
	 */
	public static byte spawnCompanion(int i, int j)
	{
		byte unit;
		if ((unit = GameCanvas.allocUnit(3)) == -1)
			return -1;
		initUnit(unit, (byte)6, GameCanvas.unitStats[0 + GameCanvas.playerIndex * 11] >> 8, GameCanvas.unitStats[1 + GameCanvas.playerIndex * 11] >> 8, (short)i, 0, j, (byte)1, 3, 120, 2);
		GameCanvas.spriteState[GameCanvas.unitData[18 + unit * 35] << 2] = 6;
		if (j == 2)
		{
			GameCanvas.unitData[6 + unit * 35] = 34;
			GameCanvas.unitStats[4 + unit * 11] |= 0x20;
			GameCanvas.unitData[27 + unit * 35] = 1;
		}
		else
		{
			GameCanvas.unitData[6 + unit * 35] = 28;
			if (GameCanvas.randomRange(0, 100) < 5)
				GameCanvas.unitData[27 + unit * 35] = 0;
			else
			if (GameCanvas.randomRange(0, 100) - 5 < 10)
				GameCanvas.unitData[27 + unit * 35] = 2;
		}
		return unit;
	}

	/**
	 * Draws the map screen and its markers. Red (0xFF0000) marks tracked units of lists 2 and 3 in
	 * mode 10, except the player and lastPlayerIndex. Magenta (0xFF00FF) marks the script cursor
	 * during a mission, or teal (0x008080) the tile (ammoCount, hintIndex2) otherwise. The player
	 * is drawn last in blue so it stays on top.
	 */
	public static void drawMap(Graphics g)
	{
		g.setClip(0, 0, 128, 144);
		drawMapScreen();
		for (int i = 0; i <= 3; i++)
		{
			byte unit = GameCanvas.unitListHeads[i];
			while (unit != -1)
			{
				// lastPlayerIndex is skipped, and the walk still follows its link.
				if (unit != GameCanvas.lastPlayerIndex && unit != GameCanvas.lastPlayerIndex)
				{
					byte next = GameCanvas.unitData[16 + unit * 35];
					if ((GameCanvas.unitStats[4 + unit * 11] & 0x800) != 0 && (i == 2 || i == 3) && GameCanvas.unitData[2 + unit * 35] == 10
							&& unit != GameCanvas.playerIndex)
						GameCanvas.drawUnitOnMap(unit, 16711680, g);
					unit = next;
					continue;
				}
				unit = GameCanvas.unitData[16 + unit * 35];
			}
		}
		if (GameCanvas.actionCode >= 0)
			drawCursor(GameCanvas.cursorX, GameCanvas.cursorY2, 16711935, g);
		else
			drawCursor(GameCanvas.tilePixelX(GameCanvas.ammoCount, GameCanvas.hintIndex2), GameCanvas.tilePixelY(GameCanvas.ammoCount, GameCanvas.hintIndex2), 32896, g);
		GameCanvas.drawUnitOnMap(GameCanvas.playerIndex, 255, g);
	}

	/**
	 * Draws multi-line text by calling wrapText once per line. Each call is limited to its line
	 * through hoverIndex and bestSpawn, and both are reset to -1 afterwards. At most 100 lines fit
	 * the ends array. For bottom or vertically centred anchors, y is first raised by the height of
	 * all lines after the first, or half of it: 3 lines of height 10 with anchor 3 raise it 10,
	 * and wrapText centres each line itself.
	 */
	public static final void drawText(String s, int x, int y, int anchor)
	{
		int lines = 0;
		int ends[] = new int[100];
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '\n')
				ends[lines++] = i;
		}
		ends[lines++] = s.length();
		int lineHeight = GameCanvas.lineGap + (GameCanvas.charCount - 1);
		if ((anchor & 0x20) != 0)
			y -= lineHeight * (lines - 1);
		else
		if ((anchor & 2) != 0)
			y -= lineHeight * (lines - 1) >> 1;
		for (int i = 0; i < lines; i++)
		{
			GameCanvas.hoverIndex = (short)(i > 0 ? ends[i - 1] + 1 : 0);
			GameCanvas.bestSpawn = (short)ends[i];
			wrapText(s, x, y + i * lineHeight, anchor);
		}
		GameCanvas.hoverIndex = -1;
		GameCanvas.bestSpawn = -1;
	}

	/**
	 * Redraws the loading screen: label text 30 and a bar whose red fill is cursor percent of 64
	 * pixels, centred on x 64, so 50 percent fills 32 pixels from 48 to 79.
	 */
	private static void drawProgressBar()
	{
		GameCanvas.graphics.setClip(0, 0, 128, 144);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, 144);
		wrapText(GameCanvas.getText(30), 64, 128, 17);
		GameCanvas.graphics.setColor(0x848484);
		GameCanvas.graphics.drawRect(30, 136, 67, 5);
		int i = GameCanvas.cursor * 64 / 100;
		GameCanvas.graphics.setColor(0xff0d0d);
		GameCanvas.graphics.drawLine(64 - (i >> 1), 138, (64 + (i >> 1)) - 1, 138);
		GameCanvas.graphics.setColor(0xff0000);
		GameCanvas.graphics.drawLine(64 - (i >> 1), 139, (64 + (i >> 1)) - 1, 139);
	}

	/**
	 * Draws the 8 by 5 cell overview at (levelWidth, levelHeight). Each cell is scrollX*32/256 by
	 * scrollY*32/256 pixels (16 by 18 for 128 and 147) and shows its group's cache block through a
	 * clip rectangle on the cache image, whose blocks sit four per row, 32 pixels apart.
	 */
	private static void drawTiles(Graphics g)
	{
		int i = GameCanvas.scrollX * 32 >> 8;
		int j = GameCanvas.scrollY * 32 >> 8;
		for (int k = 0; k < 8; k++)
		{
			for (int l = 0; l < 5; l++)
			{
				int i1 = GameCanvas.packedC[k + l * 8] & 0x1f;
				int ox = k * i;
				int oy = l * j;
				g.setClip(GameCanvas.levelWidth + ox, GameCanvas.levelHeight + oy, i, j);
				g.drawImage(GameCanvas.cacheImage, GameCanvas.levelWidth + ox - i1 % 4 * 32, GameCanvas.levelHeight + oy - i1 / 4 * 32, 20);
			}

		}

	}

	/**
	 * Installs exitCommand2 and helpCommand on the game canvas as the current pair, removing the
	 * previous pair first; if they are already installed nothing changes.
	 */
	public static void refreshCommands()
	{
		if (GameCanvas.exitCommand == GameCanvas.exitCommand2 && GameCanvas.backCommand == GameCanvas.helpCommand)
			return;
		if (GameCanvas.exitCommand != null)
			((Displayable) (GloftAMGA.gameCanvas)).removeCommand(GameCanvas.exitCommand);
		if (GameCanvas.backCommand != null)
			((Displayable) (GloftAMGA.gameCanvas)).removeCommand(GameCanvas.backCommand);
		GameCanvas.exitCommand = GameCanvas.exitCommand2;
		GameCanvas.backCommand = GameCanvas.helpCommand;
		((Displayable) (GloftAMGA.gameCanvas)).addCommand(GameCanvas.exitCommand);
		((Displayable) (GloftAMGA.gameCanvas)).addCommand(GameCanvas.backCommand);
	}

	/**
	 * Records the unit's fixed-point position in lastPositions under its slot (byte 17, two ints
	 * per slot). It then draws animation 0 of layer 5 four pixels above the unit, with the frame
	 * taken from the low byte of frameCount.
	 */
	public static void drawUnitMarker(byte byte0)
	{
		GameCanvas.lastPositions[GameCanvas.unitData[17 + byte0 * 35] << 1] = GameCanvas.unitStats[0 + byte0 * 11];
		GameCanvas.lastPositions[(GameCanvas.unitData[17 + byte0 * 35] << 1) + 1] = GameCanvas.unitStats[1 + byte0 * 11];
		int i = GameCanvas.unitStats[0 + byte0 * 11] >> 8;
		int j = (GameCanvas.unitStats[1 + byte0 * 11] >> 8) - 4;
		int k = i + GameCanvas.cameraShiftX;
		int l = j + GameCanvas.cameraShiftY;
		GameCanvas.layers[5].drawFrame(0, (GameCanvas.frameCount & 0xff) % GameCanvas.layers[5].getFrameCount(0), k, l);
	}

	/**
	 * Ends script tracking for every unit in lists 0-3 by removing bit 0x800 and the id. It also
	 * clears the script state and restores enemySpawnBase, alphaLevel and brightLevel to the
	 * values resetLevel uses. It returns early when the unit lists do not exist yet.
	 */
	public static void clearSelection()
	{
		if (GameCanvas.unitListHeads == null)
			return;
		for (int i = 0; i <= 3; i++)
		{
			for (byte byte0 = GameCanvas.unitListHeads[i]; byte0 != -1; byte0 = GameCanvas.unitData[16 + byte0 * 35])
				if ((GameCanvas.unitStats[4 + byte0 * 11] & 0x800) != 0)
				{
					GameCanvas.unitStats[4 + byte0 * 11] &= ~0x800;
					GameCanvas.unitStats[5 + byte0 * 11] = -1;
				}

		}

		GameCanvas.lastAction = -1;
		GameCanvas.pauseTimer = -1;
		GameCanvas.actionCode = -1;
		GameCanvas.enemySpawnBase = 10;
		GameCanvas.alphaLevel = 6;
		GameCanvas.brightLevel = GameCanvas.glyphWidths[14 + GameCanvas.attackMode];
	}

	/**
	 * Draws a 4 by 4 square centred on the map position of the fixed-point point (i, j). Each
	 * pixel coordinate is split into whole steps of 2560 pixels, each worth scrollX (or scrollY)
	 * map pixels, plus a remainder scaled by scroll/2560: pixel 440 with scrollX 128 lands
	 * 440*128/10 >> 8 = 22 pixels right of levelWidth.
	 */
	public static void drawCursor(int i, int j, int k, Graphics g)
	{
		int l = (i >> 8 >> 8) / 10;
		int i1 = (i >> 8) - (l * 10 << 8);
		int j1 = (j >> 8 >> 8) / 10;
		int k1 = (j >> 8) - (j1 * 10 << 8);
		int x = GameCanvas.levelWidth + l * GameCanvas.scrollX + (i1 * GameCanvas.scrollX / 10 >> 8) - 2;
		int y = GameCanvas.levelHeight + j1 * GameCanvas.scrollY + (k1 * GameCanvas.scrollY / 10 >> 8) - 2;
		g.setColor(k);
		g.fillRect(x, y, 4, 4);
	}

	/**
	 * Reads a table of short sequences. Byte 1 gives the count (byte 0 is not read), and each
	 * sequence is a length byte followed by that many little-endian shorts. Example: the bytes 0,
	 * 1, 2, 0x10, 0x00, 0xFF, 0xFF give one sequence {16, -1}.
	 */
	private static short[][] parseSequences(byte abyte0[])
	{
		int i = 2;
		int count;
		short aword[][] = new short[count = abyte0[1] & 0xff][];
		for (int j = 0; j < count; j++)
		{
			int len = abyte0[i++] & 0xff;
			aword[j] = new short[len];
			for (int k = 0; k < len; k++)
				aword[j][k] = (short)((abyte0[i++] & 0xff) | ((abyte0[i++] & 0xff) << 8));
		}
		return aword;
	}

}
