/*
 * Runs a promotional menu screen. loadConfig reads application properties into up to seven
 * entries: ids 0 to 3 are single links and ids 4 to 6 are lists of links. startScreen resets the
 * view, and update is then called repeatedly. It first loads packed text and images one step per
 * call while paint shows a progress bar, and then handles keys: one pair of keys cycles the
 * entries, two others move the focus inside a list, and 6 or 25 stores the chosen link in
 * launchUrl. paint rebuilds an offscreen image only when needsRedraw is set, then blits it with
 * animated overlays. After key 26 the next update releases everything loaded and returns true.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PromoMenu
{

	/**
	 * readPos is a read cursor shared by readUnsignedShort, readImage and the chunk parsing in
	 * update, and each loading step resets it to 0. rowHeight is one text line plus its spacing,
	 * taken at load step 3.
	 */
	private static int	readPos,
		rowHeight;
	private static SpriteSheet menu;
	private static int counter;
	/**
	 * renderBlock stores one width per wrapped line plus a trailing 0, so a block must wrap to at
	 * most 9 lines to fit the 10 slots made in startScreen.
	 */
	private static int[] lineWidths;
	private static int blockHeight, maxWidth;
	/**
	 * A one-shot flag: when it is set, the next renderBlock only measures lineCount, maxWidth and
	 * blockHeight, then clears the flag without drawing.
	 */
	private static boolean skipRender;
	private static int lineCount;
	/**
	 * Property prefixes indexed by category group, used when no template is configured.
	 */
	private static String[] urlPrefixes = { "URL-WN", "URL-BS", "URL" };

	private static String	templateUrl;
	/**
	 * Set only when URL-TEMPLATE-GAME exists. Links then come from semicolon-separated name=value
	 * lists put into a template, instead of one property per link.
	 */
	private static boolean hasTemplate;

	private static byte[] dataBlock;
	/**
	 * All text blocks sit back to back in dataBlock. blockEnds[i] is the offset just past block i
	 * and its one separator byte.
	 */
	private static short[] blockEnds;

	private static int	arrowTimer;
	private static boolean scrollLeft, scrollRight;

	private static int	highlightColor;

	/**
	 * Output for the caller. It is set when a non-empty link is selected and is never cleared
	 * here.
	 */
	static String	launchUrl;
	static boolean	hasEntries;

	/**
	 * 0 while loading, 1 while interactive, 3 while releasing resources.
	 */
	private static int	state;

	private static int	selected;
	private static int	cursor;
	private static int	step,
		stepLimit;
	private static int	entryCount;
	/**
	 * Entry ids in the order loadConfig found them. cursor indexes this array, and selected holds
	 * the id it points at.
	 */
	private static int[] entryIndices;


	/**
	 * An offscreen buffer borrowed from GameEngine.tileImage. paint rebuilds it only while
	 * needsRedraw is set.
	 */
	private static Image	screenImage;
	private static Graphics	screenGraphics;
	private static boolean	needsRedraw;

	/**
	 * icons holds the 8 shared images from chunk 2, and thumbnails holds one image per entry id.
	 */
	private static Image[] icons, thumbnails;
	private static Image[][] itemImages;
	private static String[][] itemLabels;
	/**
	 * itemLabels[g] keeps only the usable links, packed from slot 0. itemSlots[g] maps a packed
	 * index back to the name's position, and itemPositions[g] maps a name position to its text
	 * block index.
	 */
	private static int[][] itemSlots, itemPositions;
	private static int[] itemCounts;
	private static int	group,
		groupSize,
		visibleCount;

	private static int	scrollOffset,
		focusIndex;

	private static String[] urls;
	private static int currentEntry;

	private static boolean hasUrl;
	/**
	 * Bit 1 draws icons[5] at the bottom left, and bit 2 draws icons[4] at the bottom right.
	 */
	private static byte flags;

	private static boolean isGroup, isSingle;
	/**
	 * iconIndex is the text block shown in the flashing box, and box* is that box's rectangle.
	 */
	private static int	iconIndex,
		boxWidth,
		boxHeight,
		boxX,
		boxY;

	private static Image	titleImage;
	private static String	promoText;
	private static String	statusText;
	private static String	operatorCode;

	private static int readUnsignedShort(byte[] data)
	{
		// Little-endian: the bytes 0x34 then 0x12 give 0x1234.
		return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
	}

	private static Image readImage(byte[] data)
	{
		// Each image is stored as a two-byte length followed by that many bytes of image data.
		int length = readUnsignedShort(data);
		Image image = Image.createImage(data, readPos, length);
		readPos += length;
		return image;
	}

	private static void drawBlock(int index, Graphics graphics, int x, int y, int anchor)
	{
		// With blockEnds {5, 9}, block 0 is bytes 0..3 (5-0-1 = 4) and block 1 starts at 5 with
		// length 3. The byte before each end is a separator that is not drawn, and an empty block
		// draws nothing.
		int start = (index == 0 ? 0 : (blockEnds[index - 1] & 0xFFFF));
		int len = (blockEnds[index] & 0xFFFF) - start - 1;
		if (len == 0) {
			return;
		}
		renderBlock(dataBlock, start, len, graphics, x, y, anchor);
	}

	private static void renderBlock(byte[] data, int offset, int length, Graphics graphics, int x, int y, int anchor)
	{
		byte[] block = new byte[length];
		System.arraycopy(data, offset, block, 0, length);
		String text = SpriteSheet.toLatin1String(block);
		// Wraps to the 240 by 298 screen; lines[0] is the line count.
		short[] lines = menu.wrapText(text, 240, 298);
		lineCount = (lines[0]);
		maxWidth = 0;
		for (int i = 0; i < lineCount; i++) {
			// Line widths sit at even offsets after the count: line i is at lines[(i + 1) * 2].
			lineWidths[i] = lines[i + 1 << 1];
			if (maxWidth < lineWidths[i]) {
				maxWidth = lineWidths[i];
			}
		}
		// With line height 10 and spacing 2, three lines give 2 + 12*2 = 26.
		blockHeight = menu.getLineSpacing() + ((menu.getLineHeight() + menu.getLineSpacing()) * (lineCount - 1));
		lineWidths[lineCount] = 0;
		if (skipRender) {
			skipRender = false;
			return;
		}
		SpriteSheet.setGraphics(graphics);
		menu.setPalette(0);
		menu.drawWrappedText(text, null, x, y, 0, -1, anchor);
		SpriteSheet.restoreGraphics();
	}

	public static void loadConfig()
	{
		// Entries 0..2 come from these names, and entry 3 from PROMO.
		String[] groups = { "GANG", "MMN", "BRBO" };
		entryCount = 0;
		entryIndices = new int[7];
		urls = new String[7];
		String[][] categories = {
			{ "RF07", "DOGZ", "DRIV", "BUBA", "WN" },
			{ "BBRK", "STTH", "ASP3", "MHMP", "BS" },
			{ "GOTW", "ACTION", "OPERATOR" }
		};
		itemLabels = new String[3][];
		itemSlots = new int[3][];
		itemPositions = new int[3][];
		itemCounts = new int[3];
		try {
			// getAppProperty returns null for an absent property, so trim throws and the catch
			// leaves hasTemplate false.
			templateUrl = ((MIDlet) (GloftAMGA.instance)).getAppProperty("URL-TEMPLATE-GAME").trim();
			hasTemplate = true;
		} catch (Exception e) {
		}
		for (int i = 0; i < 3; i++) {
			loadUrl(i, groups[i], 2, "IGP-PROMOS", templateUrl);
		}
		String operator = null;
		try {
			if (isUsable(operator = ((MIDlet) (GloftAMGA.instance)).getAppProperty("URL-OPERATOR"), 7)) {
				operatorCode = operator;
			}
			String promo = ((MIDlet) (GloftAMGA.instance)).getAppProperty("URL-PT");
			promoText = "";
			int length = promo.length();
			// Turns the two characters backslash and n (or N) into a newline, so the text A\nB
			// becomes two lines.
			for (int i = 0; i < length; i++) {
				char character = promo.charAt(i);
				if (i < (length - 1)
					&& character == '\\'
					&& (promo.charAt(i + 1) == 'n' || promo.charAt(i + 1) == 'N')) {
					promoText = promoText + '\n';
					i++;
				} else {
					promoText = promoText + character;
				}
			}
			// The text is dropped when it is blank, DEL, NO or 0.
			if (!isUsable(promoText = promoText.toUpperCase(), 7)) {
				promoText = null;
			}
		} catch (Exception e) {
		}
		// Entry 3 exists only with a usable operator code, whose template puts the category value
		// after &ctg=.
		if (isUsable(operatorCode, 7)) {
			loadUrl(3, "PROMO", 7, "IGP-CATEGORIES", operatorCode + "&ctg=XXXX");
		}
		// These groups become entry ids 4, 5 and 6, with text blocks numbered from 9, 14 and 19.
		// For example, DRIV at position 2 of group 0 uses block 11.
		loadCategory(0, categories[0], 4, 5, 9, "IGP-WN");
		loadCategory(1, categories[1], 5, 5, 14, "IGP-BS");
		loadCategory(2, categories[2], 6, 3, 19, "IGP-CATEGORIES");
		hasEntries = (entryCount > 0);
		// Loading runs steps 0 through 12 before the menu opens.
		stepLimit = 12;
	}


	/**
	 * Values are trimmed and compared case-insensitively. Bit 1 rejects null and blank values, bit
	 * 2 rejects DEL, and bit 4 rejects NO and 0. Null passes when bit 1 is clear.
	 */
	private static boolean isUsable(String value, int flags)
	{
		if (value == null) {
			if ((flags & 1) == 0) {
				return true;
			}
			return false;
		}
		String trimmed = value.trim();
		if (((flags & 1) != 0 && trimmed.length() == 0)
			|| ((flags & 2) != 0 && trimmed.toUpperCase().compareTo("DEL") == 0)
			|| ((flags & 4) != 0 && (trimmed.toUpperCase().compareTo("NO") == 0 || trimmed.toUpperCase().compareTo("0") == 0))) {
			return false;
		}
		return true;
	}


	/**
	 * Finds name= in params and takes the value up to the next semicolon or the end. For example,
	 * WN=abc;BS=x with the template pre-XXXX-post gives pre-abc-post. Blank, 0 or NO give "".
	 */
	private static String extractParam(String params, String name, String template)
	{
		String result = "";
		try {
			if (template != null && params != null && name != null) {
				int idx = params.indexOf(name + "=");
				String tpl = template.trim();
				if (idx >= 0 && tpl.length() > 0) {
					int start = idx + (name.length() + 1);
					int end = params.indexOf(";", start);
					if (end < 0) {
						end = params.length();
					}
					result = (params.substring(start, end)).trim();
					if (result.length() == 0 || result.compareTo("0") == 0 || result.toUpperCase().compareTo("NO") == 0) {
						result = "";
					} else if (result.toUpperCase().compareTo("DEL") != 0) {
						// A template without XXXX makes substring throw, and the catch turns the
						// result into "".
						int pos = tpl.indexOf("XXXX");
						result = (tpl.substring(0, pos)) + result + tpl.substring(pos + "XXXX".length());
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}


	private static void loadUrl(int index, String name, int flags, String property, String template)
	{
		try {
			if (hasTemplate) {
				urls[index] = extractParam(((MIDlet) (GloftAMGA.instance)).getAppProperty(property), name, template);
			} else {
				urls[index] = ((MIDlet) (GloftAMGA.instance)).getAppProperty("URL-" + name);
			}
			// The entry is counted before NO or 0 is blanked. Such an entry still shows, but
			// selecting it sets no link, because launchUrl needs a non-empty string.
			if (isUsable(urls[index], flags)) {
				entryIndices[entryCount++] = index;
				if (urls[index].toUpperCase().compareTo("NO") == 0 || urls[index].toUpperCase().compareTo("0") == 0) {
					urls[index] = "";
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Fills one group's packed link list and adds the group's entry id when at least one link is
	 * usable.
	 */
	private static void loadCategory(int group, String[] names, int index, int count, int itemOffset, String property)
	{
		itemLabels[group] = new String[count];
		itemSlots[group] = new int[count];
		itemPositions[group] = new int[count];
		int valid = 0;
		String template = "";
		if (hasTemplate) {
			try {
				property = ((MIDlet) (GloftAMGA.instance)).getAppProperty(property);
				if (group != 2) {
					template = templateUrl;
				} else if (operatorCode.length() > 0) {
					template = operatorCode + "&ctg=XXXX";
				}
			} catch (Exception e) {
			}
		}
		for (int j = 0; j < names.length; j++) {
			try {
				String value = "";
				// The last name of groups 0 and 1 is the group's own link, read from URL-WN or
				// URL-BS, or else from IGP-CATEGORIES.
				if (group != 2 && j == (count - 1)) {
					if (!hasTemplate) {
						value = ((MIDlet) (GloftAMGA.instance)).getAppProperty(urlPrefixes[group]);
					} else if (operatorCode.length() > 0) {
						value = extractParam(((MIDlet) (GloftAMGA.instance)).getAppProperty("IGP-CATEGORIES"), names[j], operatorCode + "&ctg=XXXX");
					}
				} else if (hasTemplate) {
					// OPERATOR takes the operator code itself rather than a templated value.
					if (names[j].compareTo("OPERATOR") == 0) {
						value = operatorCode;
					} else {
						value = extractParam(property, names[j], template);
					}
				} else {
					value = ((MIDlet) (GloftAMGA.instance)).getAppProperty(urlPrefixes[group] + "-" + names[j]);
				}
				if (isUsable(value, 7)) {
					itemLabels[group][valid] = value;
					itemSlots[group][valid++] = j;
					itemPositions[group][j] = itemOffset + j;
				}
			} catch (Exception e) {
			}
		}
		if (valid > 0) {
			entryIndices[entryCount++] = index;
			itemCounts[group] = valid;
		}
	}

	public static void startScreen(String text, int mode)
	{
		statusText = text;
		step = -1;
		state = 0;
		cursor = 0;
		// Starts on the first entry found. The loading counter begins at -1 so that the first
		// update runs step 0.
		selected = entryIndices[0];
		scrollOffset = 0;
		focusIndex = 0;
		counter = 0;
		lineWidths = new int[10];
		screenImage = GameEngine.tileImage;
		screenGraphics = GameEngine.tileImage.getGraphics();
	}


	/**
	 * Returns true when there is nothing to show or after resources are released, and false
	 * otherwise.
	 */
	public static boolean update(int key)
	{
		if (!hasEntries) {
			return true;
		}
		switch (state) {

			case 0:

				// On call 13, step becomes 12 and resources are unloaded. Call 14 sees 12 >= 12
				// and opens the menu.
				if (step++ >= stepLimit) {

					setupSelection();
					state = 1;
					needsRedraw = true;
				} else {

					int stepNow = step;
					readPos = 0;
					int i = 0,
						index = stepNow - 5,
						blockIndex = 0,
						row = 0,
						count = 0;
					// Steps 6 to 11 serve entry ids 1 to 6. For an absent id, the break leaves the
					// state switch and skips the step. A present id first gets icons[6] as its
					// thumbnail; steps 6 and 7 then replace it, and steps 8 to 11 keep it.
					if (index > 0 && stepNow < 12) {
						boolean found = false;
						for (int k = 0; k < entryCount; k++) {
							if (entryIndices[k] == index) {
								found = true;
								break;
							}
						}
						if (!found) {
							break;
						}
						thumbnails[index] = icons[6];
					}
					switch (stepNow) {

						case 0:

							icons = new Image[8];
							thumbnails = new Image[7];
							itemImages = new Image[3][];
							itemImages[0] = new Image[5];
							itemImages[1] = new Image[5];
							itemImages[2] = new Image[3];
							break;


						// Load IGP data
						case 1:

							GameEngine.loadResource("/dataIGP");
							break;


						case 2:

							byte[] bytes;
							// The layout of chunk 0 is: an ignored short, the text length, the
							// text, another ignored short, the block count N, and then N-1 block
							// ends.
							readUnsignedShort(bytes = GameEngine.takeChunk(0));
							dataBlock = new byte[readUnsignedShort(bytes)];
							System.arraycopy(bytes, readPos, dataBlock, 0, dataBlock.length);
							readPos += dataBlock.length;
							readUnsignedShort(bytes);
							blockEnds = new short[((bytes[readPos++] & 0xFF) | ((bytes[readPos++] & 0xFF) << 8))];
							for (int k = 0; k < blockEnds.length - 1; k++) {
								blockEnds[k] = (short) ((bytes[readPos++] & 0xFF) + ((bytes[readPos++] & 0xFF) << 8));
							}
							// The last block ends at the end of the text.
							blockEnds[blockEnds.length - 1] = (short) dataBlock.length;
							break;


						case 3:

							menu = GameEngine.currentPanel;
							rowHeight = menu.getLineSpacing() + menu.getLineHeight();
							break;


						case 4:

							bytes = GameEngine.takeChunk(2);
							while (i < 8) {
								icons[i++] = readImage(bytes);
							}
							break;


						case 8:

							titleImage = readImage(bytes = GameEngine.takeChunk(6));
							break;


						// Cases 9 and 10 fall through into 11, which shares the loading loop. Each
						// case sets its row, image count and chunk only when it matches stepNow.
						case 9:
							count = 4;
							blockIndex = 7;
						case 10:

							if (stepNow == 10) {
								row = 1;
								count = 4;
								blockIndex = 8;
							}
						case 11:

							if (stepNow == 11) {
								row = 2;
								count = 3;
								blockIndex = 9;
							}
							bytes = GameEngine.takeChunk(blockIndex);
							while (i < count) {
								itemImages[row][i++] = readImage(bytes);
							}
							// Rows 0 and 1 have five names, and only four images are read. The
							// fifth slot, the group link, uses icons[7].
							if (stepNow != 11) {
								itemImages[row][i] = icons[7];
							}
							break;


						case 12:

							GameEngine.unloadResource();
							break;


						// Steps 5, 6 and 7 read the thumbnails for entries 0, 1 and 2 from chunks
						// 3, 4 and 5.
						default:

							thumbnails[index] = readImage(GameEngine.takeChunk(3 + index));
							break;
					}
				}
				break;


			case 1:

				switch (key) {
					case 3:
					case 21:
						if (isGroup && focusIndex > 0) {

							// Scrolls up when the focus moves above the first visible row.
							if (--focusIndex - scrollOffset < 0) {
								scrollOffset--;
							}
							needsRedraw = true;
						}
						break;
					case 5:
					case 23:

						// Left cycles the cursor backward then falls into the right case, which
						// skips its own move for a Left key, and rebuilds the
						// selection.
						if (entryCount > 1) {

							// Wraps from the first entry to the last.
							if (cursor-- == 0) {
								cursor = entryCount - 1;
							}
							scrollLeft = true;
						} else {
							break;
						}
					case 7:
					case 24:

						if (entryCount > 1) {
							if (key == 7 || key == 24) {

								if (cursor++ == (entryCount - 1)) {
									cursor = 0;
								}
								scrollRight = true;
							}

							scrollOffset = 0;
							focusIndex = 0;
							setupSelection();
						}
						break;
					case 6:
					case 25:
						// A list uses its focused link, and any other entry uses its own URL.
						String selectedUrl = urls[selected];
						if (isGroup) {
							selectedUrl = itemLabels[group][focusIndex];
						}
						if (selectedUrl != null && selectedUrl.length() > 0) {
							launchUrl = selectedUrl;
						}
						break;
					case 9:
					case 32:
						if (isGroup && (focusIndex < (groupSize - 1))) {

							if (++focusIndex - scrollOffset >= visibleCount) {
								scrollOffset++;
							}
							needsRedraw = true;
						}
						break;
					case 26:
						// Releasing happens on the next update call, which then reports
						// completion.
						state = 3;
						break;
				}
				break;


			case 3:

				// Clears every reference so the memory can be reclaimed, and hands the panel back
				// by nulling GameEngine.currentPanel.
				GameEngine.unloadResource();
				for (int linkIndex = 0; linkIndex < 8; linkIndex++) {
					icons[linkIndex] = null;
				}
				icons = null;
				for (int linkIndex = 0; linkIndex < 7; linkIndex++) {
					thumbnails[linkIndex] = null;
				}
				thumbnails = null;
				titleImage = null;
				for (int linkIndex = 0; linkIndex < itemImages.length; linkIndex++) {
					if (itemImages[linkIndex] != null) {
						for (int slot = 0; slot < itemImages[linkIndex].length; slot++) {
							itemImages[linkIndex][slot] = null;
						}
					}
				}
				itemImages = null;
				blockEnds = null;
				dataBlock = null;
				lineWidths = null;
				screenImage = null;
				screenGraphics = null;
				statusText = null;
				menu = null;
				GameEngine.currentPanel = null;
				System.gc();
				return true;
		}
		return false;
	}


	private static void setupSelection()
	{
		needsRedraw = true;
		// Reads the entry at the cursor and resets the list focus, so each entry change starts at
		// the list's top.
		selected = entryIndices[cursor];
		flags = 0;
		currentEntry = selected;
		focusIndex = 0;
		groupSize = 0;
		scrollOffset = 0;
		isGroup = false;
		hasUrl = (urls[selected] != null && urls[selected].length() > 0 && urls[selected].compareTo("DEL") != 0);
		highlightColor = 16711680;
		if (selected == 4) {
			group = 0;
			isGroup = true;
		}
		if (selected == 5) {
			group = 1;
			isGroup = true;
		}
		// The operator list always shows the flashing box, even without its own URL.
		if (selected == 6) {
			group = 2;
			isGroup = true;
			hasUrl = true;
		}
		if (isGroup) {
			groupSize = itemCounts[group];
		}
		if (hasUrl || isGroup) {
			flags |= 1;
		}
		flags |= 2;
		iconIndex = 7;
		// Entries 0 to 2 show block 8 in the box, and all others show block 7.
		if (isSingle = (selected < 3)) {
			iconIndex = 8;
		}
		// Measures the box text without drawing it.
		skipRender = true;
		drawBlock(iconIndex, null, 0, 0, 3);
		boxWidth = maxWidth + 4;
		boxHeight = blockHeight + 4;
		// With maxWidth 100, boxWidth is 104 and boxX is 68. With blockHeight 26, boxY is 134 when
		// single, or 298 - 30 - 5 = 263 otherwise.
		boxX = 120 - boxWidth / 2;
		boxY = 149 - boxHeight / 2;
		if (!isSingle) {
			boxY = 298 - boxHeight - 5;
		}
	}

	public static void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 298);
		if (!hasEntries) {
			return;
		}
		switch (state) {
			case 0:

				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 298);
				int stepNow = step,
				    stepMax = stepLimit,
				    progress = stepNow,
				    barWidth = 180,
				    barY = 149;
				if (progress > stepMax) {
					progress = stepMax;
				}
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(30, barY, barWidth, 6);
				// Fill runs from 1 to 177 pixels across the 176 inside the frame; step 6 of 12
				// gives 89.
				int filled = 1 + 176 * progress / stepMax;
				graphics.setColor(0xFF0000);
				graphics.fillRect(32, barY + 2, filled, 3);
				if (statusText != null && !statusText.trim().equals("")) {
					graphics.setColor(0xFFFFFF);
					graphics.setFont(Font.getFont(0, 0, 8));
					graphics.drawString(statusText, 120, barY - 5, 33);
				}
				break;
			case 1:

				screenGraphics.setClip(0, 0, 240, 298);
				if (needsRedraw) {
					int topColor = 201756,
					    bottomColor = 35031,
					    textColor = 16777215;
					// Entry 3 uses its own pair of gradient colours.
					if (selected == 3) {
						topColor = 16756742;
						bottomColor = 16052737;
					}
					Graphics g = screenGraphics;
					int rectX = 0,
					    rectW = 240,
					    rectH = 298,
					    half = rectH / 2,
					    topR = topColor >> 16,
					    topG = topColor >> 8 & 0xFF,
					    topB = topColor & 0xFF,
					    bottomR = bottomColor >> 16,
					    bottomG = bottomColor >> 8 & 0xFF,
					    bottomB = bottomColor & 0xFF,
					    deltaR = bottomR - topR,
					    deltaG = bottomG - topG,
					    deltaB = bottomB - topB,
					    red = topR,
					    green = topG,
					    blue = topB,
					    offset;
					// background gradient: the upper half runs toward the bottom colour, the lower half runs back from it
					for (int lineY = 0; lineY < rectH; lineY++) {

						// With half 149: row 148 uses offset 148, nearly the full bottom colour;
						// row 149 is exactly the bottom colour; row 297 uses offset -148, nearly
						// back at the top colour.
						if (lineY < half) {
							offset = lineY;
						} else if (lineY == half) {
							red = bottomR;
							green = bottomG;
							blue = bottomB;
							offset = 0;
						} else {
							offset = half - lineY;
						}
						g.setColor(red + deltaR * offset / half, green + deltaG * offset / half, blue + deltaB * offset / half);
						g.drawLine(rectX, lineY, rectX + rectW, lineY);
					}
					Graphics screen = screenGraphics;
					if ((flags & 1) != 0) {
						screen.drawImage(icons[5], 4, 294, 36);
					}
					if ((flags & 2) != 0) {
						screen.drawImage(icons[4], 236, 294, 40);
					}
					int iconY = 2,
					    titleY = 28,
					    titleAnchor = 17;
					boolean hasIcon = (thumbnails[selected] != null);
					if (isSingle) {
						iconY = 50;
						// The title sits below the thumbnail; a thumbnail 60 pixels high gives
						// titleY = (348 + 60) / 2 = 204.
						titleY = (348 + thumbnails[selected].getHeight()) / 2;
						titleAnchor = 3;
					} else if (!isGroup) {
						titleY = 149;
						titleAnchor = 3;
					}
					if (selected == 3) {
						if (promoText != null && promoText.length() > 0) {
							titleY = 137;
							// The promo text is centred at 207, and the title image moves up to
							// 137 above it.
							renderBlock(SpriteSheet.toBytes(promoText), 0, promoText.length(), screenGraphics, 120, 207, 3);
						}
						screenGraphics.drawImage(titleImage, 120, titleY, 3);
					}
					if (isGroup) {
						// Rows are at least three text lines high or as tall as the first item
						// image, plus a margin.
						int rowSpacing = Math.max((3 * rowHeight), itemImages[group][itemSlots[group][0]].getHeight());
						skipRender = true;
						drawBlock(currentEntry, null, 0, 0, 0);
						int listTop = titleY + blockHeight,
						    listHeight = (298 - listTop) - 4;
						if (group == 2) {
							rowSpacing += 16;
							listHeight = (boxY - listTop) - 4;
						} else {
							rowSpacing += 24;
						}
						visibleCount = groupSize;
						// With listHeight 200, rowSpacing 50 and five items, 200/50 = 4 < 5, so
						// visibleCount = 178/50 = 3. The 22 pixels leave room for the arrows drawn
						// 11 above and below the list.
						if ((listHeight / rowSpacing) < groupSize) {
							visibleCount = (listHeight - 22) / rowSpacing;
						}
						int listY = listTop + ((listHeight - visibleCount * rowSpacing) / 2 + 2);
						if (visibleCount < groupSize) {

							if (focusIndex > 0) {
								drawArrow(screenGraphics, 120, listY - 11, 16, 65535, true, false);
							}
							if (focusIndex < groupSize - 1) {
								drawArrow(screenGraphics, 120, listY + visibleCount * rowSpacing + 11, 16, 65535, true, true);
							}
						}
						int rowY = listY + rowSpacing / 2;
						for (int r = scrollOffset; r < scrollOffset + visibleCount; r++) {

							int slot = itemSlots[group][r];
							screenGraphics.drawImage(itemImages[group][slot], 25, rowY, 6);
							drawBlock(itemPositions[group][slot], screenGraphics, 25 + itemImages[group][slot].getWidth() + 2, rowY, 6);
							rowY += rowSpacing;
						}
						int sel = focusIndex - scrollOffset,
						    rowH = rowSpacing,
						    selY = listY + rowSpacing * sel;
						screenGraphics.setColor(textColor);
						screenGraphics.drawRect(23, selY, 194, rowH);
					}
					if (hasIcon) {
						screenGraphics.drawImage(thumbnails[selected], 120, iconY, 17);
					}
					drawBlock(currentEntry, screenGraphics, 120, titleY, titleAnchor);
				}
				graphics.drawImage(screenImage, 0, 0, 0);
				// Shows the box only during the second half of each second, which makes it flash.
				if (System.currentTimeMillis() % 1000L > 500L && hasUrl) {
					graphics.setColor(highlightColor);
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					drawBlock(iconIndex, graphics, 120, boxY + (boxHeight >> 1), 3);
				}
				if (entryCount > 1) {
					// (t/50)%14 runs 0..13; subtracting 7 and taking abs goes 7 down to 0 and
					// back, so the final value swings between -3 and 4.
					int sway = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
					int leftIdx = 1,
					    rightIdx = 3;
					if (scrollLeft) {
						leftIdx = 0;
						arrowTimer++;
					}
					graphics.drawImage(icons[leftIdx], 2 + sway, 149, 6);
					if (scrollRight) {
						rightIdx = 2;
						arrowTimer++;
					}
					graphics.drawImage(icons[rightIdx], 238 - sway, 149, 10);
					// The pressed arrow images stay up for about five paints, and both flags share
					// one timer.
					if (arrowTimer > 4) {
						scrollRight = scrollLeft = false;
						arrowTimer = 0;
					}
				}
				break;
		}
		// Cleared after every paint, so the buffer is rebuilt only after a change.
		needsRedraw = false;
	}

	/**
	 * Draws a white triangle with a coloured one inset by a pixel; x and size are not used and it
	 * is always centred at 120.
	 */
	private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean unused, boolean upward)
	{
		// A negative dir puts the base above y instead of below it.
		int dir = (upward ? -1 : 1);
		graphics.setColor(16777215);
		graphics.fillTriangle(120, y, 113, y + 7 * dir, 127, y + 7 * dir);
		graphics.setColor(color);
		graphics.fillTriangle(120, y + 1 * dir, 115, y + 7 * dir - 1 * dir, 125, y + 7 * dir - 1 * dir);
	}
}
