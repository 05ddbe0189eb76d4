/*
 * Loads a packed binary sprite sheet into parallel lookup tables and draws from it through a MIDP
 * Graphics. Frames are rectangles of palette-indexed pixels. Composite sequences place frames or
 * nested sequences at offsets, and weighted element lists offset and pick composites. loadData
 * fills the tables and the compressed pixels, buildFrame may turn frames into Images per palette,
 * and releaseCache then drops the source data. Drawing descends drawElement, drawSequence,
 * drawPart and drawFrame; the measure methods reuse that path with the static drawMode at 1 so
 * only the static bounds grow. The same sheet serves as a bitmap font: wrapText fills the shared
 * lineBreaks table, which drawWrappedText and drawText read through the static lineStart and
 * lineEnd.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    /**
     * Maps the three flip bits (bit 0 horizontal mirror, bit 1 vertical mirror, bit 2 axis swap)
     * to the transform constants Graphics.drawRegion takes. For example, flips 1 gives 2, the MIDP
     * Sprite.TRANS_MIRROR value, and flips 3 gives 3, TRANS_ROT180.
     */
    private static int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Minimum capacity of rowBuffer; drawFrame raises it when an axis-swapped frame has more
     * pixels, so it only grows.
     */
    private static int bufferSize = 16384;
    /**
     * Scratch output of decodePixels, shared by every sheet and overwritten on each decode.
     */
    private static int[] cacheBuffer = new int[bufferSize];
    /**
     * Scratch output for axis-swapped frames in drawFrame, allocated on first use and replaced by
     * a larger array when bufferSize outgrows it.
     */
    private static int[] rowBuffer = null;
    /**
     * Sizes the per-frame tables, rowOffsets and each pageRemap slot.
     */
    int frameCount;
    /**
     * Source position of each frame inside the single sheet image, read as byte or 16-bit values
     * depending on header flags; allocated only when flag bit 2 or 32 is set.
     */
    private short[] regionX;
    private short[] regionY;
    /**
     * Sizes are stored as bytes and always read with & 255, so 0 to 255 pixels; a zero width or
     * height makes drawFrame skip the frame.
     */
    private byte[] frameWidth;
    private byte[] frameHeight;
    /**
     * Non-zero entries mark frames that drawFrame does not paint and buildFrame does not turn into
     * images; read only with flag bit 128.
     */
    byte[] frameHidden;
    /**
     * Parts per composite sequence. partOffset holds the running sum, so sequence s owns part
     * slots partOffset[s] to partOffset[s] + count - 1.
     */
    private byte[] partCounts;
    short[] partOffset;
    /**
     * Low 8 bits of the frame or sequence each part draws; bits 6 and 7 of partFlags supply bits 8
     * and 9, so indices reach 1023.
     */
    byte[] partIndex;
    private short[] partX;
    private short[] partY;
    /**
     * Palette switched to before each part is drawn; present only with flag bit 16384.
     */
    private byte[] partPage;
    /**
     * The low four bits are XORed into the flips, bit 16 makes the part a nested sequence instead
     * of a frame, and bits 6 and 7 extend the index.
     */
    private byte[] partFlags;
    /**
     * Entries per weighted sequence; sequenceStart holds the running sum into the element tables,
     * as partOffset does for parts.
     */
    byte[] sequenceLength;
    private short[] sequenceStart;
    /**
     * Per element: the target composite (bits 6 and 7 of elementFlags add the high index bits), a
     * weight used for picking and duration, an x and y offset, and flags whose low four bits are
     * XORed into the flips.
     */
    private byte[] elementIndex;
    private byte[] elementWeight;
    private byte[] elementDx;
    private byte[] elementDy;
    private byte[] elementFlags;
    /**
     * Up to 16 frame-to-frame remap tables; remapIndex selects the one drawFrame applies, and -1
     * turns remapping off.
     */
    private short[][] pageRemap;
    private int remapIndex;
    /**
     * Two 32-bit header words ORed together during loading. Bit tests throughout pick table
     * layouts, the palette path (16777216) or the single-image path (536870912).
     */
    private int flags;
    /**
     * Two parallel palette sets of up to 16 each; palettes feeds decoding, and clearTransparent
     * and applyAlpha keep paletteCopy in step with it.
     */
    private int[][] paletteCopy;
    private int[][] palettes;
    /**
     * Per-palette bytes that buildFrame copies into the stored image before creating it.
     */
    private byte[] rawImages;
    int paletteCount;
    private int paletteSize;
    private int currentPalette;
    /**
     * Set when any loaded palette entry is not fully opaque; drawRGB then processes alpha for
     * every decoded frame.
     */
    private boolean hasTransparency;
    /**
     * Encoding code that decodePixels switches on; with 25840, indexMask and indexShift split each
     * byte into an index and a run.
     */
    private short compression;
    private int indexMask;
    private int indexShift;
    /**
     * Compressed pixels of all frames back to back, or the stored image bytes on the single-image
     * path; rowOffsets gives each frame's start, and releaseCache sets both to null.
     */
    private byte[] pixelData;
    private int[] rowOffsets;
    private Image[][] images;
    /**
     * 0 draws and 1 only measures. It is static and shared by all sheets, and each measure method
     * sets it to 1 around its draw call and back to 0.
     */
    private static int drawMode = 0;
    /**
     * Box grown by drawFrame while drawMode is 1; each measure method first seeds it with large
     * opposite sentinels.
     */
    private static int boundMinX;
    private static int boundMinY;
    private static int boundMaxX;
    private static int boundMaxY;
    /**
     * effectLevel and the three flags below make drawFrame substitute frames from other sheets in
     * GameEngine.sprites.
     */
    public static int effectLevel;
    public static boolean effectEnabled = false;
    public static boolean effectActive = false;
    public static boolean outlineActive = false;
    public boolean needsRedraw;
    /**
     * Target of every draw; setGraphics keeps one earlier value in savedGraphics, so only one
     * level can be restored.
     */
    private static Graphics graphics;
    private static Graphics savedGraphics;
    /**
     * Maps a character code above 32 to the composite sequence drawn as its glyph. Sequence 0 acts
     * as the space, and its first part's x offset acts as the gap between glyphs.
     */
    static byte[] charMap;
    /**
     * Extra pixels between text lines, added to the height of sequence 0.
     */
    private int lineSpacing = 0;
    // [0] holds the line count, followed by pairs of (end index, pixel width)
    private static short[] lineBreaks = new short[100];
    /**
     * Line-count multiple that a tab pads to in wrapText; it is used with %, so it must be
     * non-zero for text containing a tab.
     */
    static int tabStop;
    /**
     * Character range that drawText and measureText work on; -1 means the start or end of the
     * string. drawWrappedText sets both per line and resets them afterwards.
     */
    private static int lineStart = -1;
    private static int lineEnd = -1;
    /**
     * Palette restored after text drawing and selected by control code 1 with argument 255.
     */
    private int savedFrame;
    /**
     * True once drawText has run; drawWrappedText clears it before each line so palette changes
     * made by code 1 carry on to the next line.
     */
    private boolean drawingLine;
    static int lastX;
    static int lastY;
    /**
     * Results of measureText.
     */
    static int textWidth;
    static int textHeight;
    static int tempX;
    static int tempY;

    /**
     * Reads the sheet in one forward pass: header word and frame count, frame tables, part tables,
     * composite counts, element tables, weighted sequence lengths, a second flag word, then
     * palettes plus compressed pixels or a stored image with per-palette patches. Every multi-byte
     * value is little endian. Any exception, such as reading past the end of data, is caught
     * silently and leaves the fields read so far in place.
     */
    final void loadData(byte[] data, int pos) {
        try {
            System.gc();
            // the header is read from the start of the buffer
            ++pos;
            int n1 = data[0] & 255;
            ++pos;
            n1 |= (data[1] & 255) << 8;
            ++pos;
            n1 |= (data[2] & 255) << 16;
            ++pos;
            flags = n1 | (data[3] & 255) << 24;
            ++pos;
            n1 = data[4] & 255;
            ++pos;
            // After these six header bytes pos sits six past its starting value, and the tables
            // are read from there.
            frameCount = n1 + ((data[5] & 255) << 8);
            if (frameCount > 0) {
                // Region positions are byte-wide with flag 2 or 16-bit with flag 32; with both
                // set, the 16-bit values overwrite the byte ones.
                if ((flags & 2) != 0 || (flags & 32) != 0) {
                    regionX = new short[frameCount];
                    regionY = new short[frameCount];
                }
                if ((flags & 2) != 0) {
                    for (int i = 0; i < frameCount; ++i) {
                        regionX[i] = (short) (data[pos++] & 255);
                    }
                    for (int i = 0; i < frameCount; ++i) {
                        regionY[i] = (short) (data[pos++] & 255);
                    }
                }
                if ((flags & 32) != 0) {
                    for (int i = 0; i < frameCount; ++i) {
                        regionX[i] = (short) (data[pos++] & 255 | (data[pos++] & 255) << 8);
                    }
                    for (int i = 0; i < frameCount; ++i) {
                        regionY[i] = (short) (data[pos++] & 255 | (data[pos++] & 255) << 8);
                    }
                }
                frameWidth = new byte[frameCount];
                for (int i = 0; i < frameCount; ++i) {
                    frameWidth[i] = data[pos++];
                }
                frameHeight = new byte[frameCount];
                for (int i = 0; i < frameCount; ++i) {
                    frameHeight[i] = data[pos++];
                }
                if ((flags & 128) != 0) {
                    frameHidden = new byte[frameCount];
                    for (int i = 0; i < frameCount; ++i) {
                        frameHidden[i] = data[pos++];
                    }
                    // After the hidden table, a further frameCount bytes are skipped.
                    pos += frameCount;
                }
            }
            // Total part count across all composite sequences, as a 16-bit value.
            int numElements = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (numElements > 0) {
                partIndex = new byte[numElements];
                for (int i = 0; i < numElements; ++i) {
                    partIndex[i] = data[pos++];
                }
                partX = new short[numElements];
                for (int i = 0; i < numElements; ++i) {
                    // With flag 1024 offsets are 16-bit little endian; otherwise they are signed
                    // bytes, -128 to 127.
                    if ((flags & 1024) != 0) {
                        partX[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    } else {
                        partX[i] = (short) data[pos++];
                    }
                }
                partY = new short[numElements];
                for (int i = 0; i < numElements; ++i) {
                    if ((flags & 1024) != 0) {
                        partY[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    } else {
                        partY[i] = (short) data[pos++];
                    }
                }
                if ((flags & 16384) != 0) {
                    partPage = new byte[numElements];
                    for (int i = 0; i < numElements; ++i) {
                        partPage[i] = data[pos++];
                    }
                }
                partFlags = new byte[numElements];
                for (int i = 0; i < numElements; ++i) {
                    partFlags[i] = data[pos++];
                }
            }
            int numSequences = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (numSequences > 0) {
                partCounts = new byte[numSequences];
                partOffset = new short[numSequences];
                // Counts are read unsigned and summed, so counts 3, 2, 4 give offsets 0, 3, 5.
                short offset = 0;
                for (int i = 0; i < numSequences; ++i) {
                    partCounts[i] = data[pos++];
                    partOffset[i] = offset;
                    offset += partCounts[i] & 255;
                }
            }
            // The element fields follow as five byte arrays of numEntries each, one array per
            // field.
            int numEntries = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (numEntries > 0) {
                elementIndex = new byte[numEntries];
                for (int i = 0; i < numEntries; ++i) {
                    elementIndex[i] = data[pos++];
                }
                elementWeight = new byte[numEntries];
                for (int i = 0; i < numEntries; ++i) {
                    elementWeight[i] = data[pos++];
                }
                elementDx = new byte[numEntries];
                for (int i = 0; i < numEntries; ++i) {
                    elementDx[i] = data[pos++];
                }
                elementDy = new byte[numEntries];
                for (int i = 0; i < numEntries; ++i) {
                    elementDy[i] = data[pos++];
                }
                elementFlags = new byte[numEntries];
                for (int i = 0; i < numEntries; ++i) {
                    elementFlags[i] = data[pos++];
                }
            }
            int numSequenceEntries = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (numSequenceEntries > 0) {
                sequenceLength = new byte[numSequenceEntries];
                sequenceStart = new short[numSequenceEntries];
                short offset = 0;
                for (int i = 0; i < numSequenceEntries; ++i) {
                    sequenceLength[i] = data[pos++];
                    sequenceStart[i] = offset;
                    // The length is added as an unsigned byte, so sequences of up to 255 entries
                    // give correct later starts.
                    offset += sequenceLength[i] & 255;
                }
            }
            // The second flag word is ORed in, so bits from both words are tested on flags alike.
            flags |= data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            if ((flags & 16777216) != 0) {
                short paletteFormat = (short) (data[pos++] & 255 | (data[pos++] & 255) << 8);
                // The palette arrays below have 16 slots; a larger count throws, and the catch
                // ends loading.
                paletteCount = data[pos++] & 255;
                paletteSize = data[pos++] & 255;
                // A stored size of 0 stands for 256 entries, the one value a byte cannot hold.
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                palettes = new int[16][];
                paletteCopy = new int[16][];
                for (int p = 0; p < paletteCount; ++p) {
                    palettes[p] = new int[paletteSize];
                    paletteCopy[p] = new int[paletteSize];
                    if (paletteFormat == -30584) {
                        // 32-bit ARGB entries
                        for (int i = 0; i < paletteSize; ++i) {
                            int r = data[pos++] & 255;
                            // Bytes are summed little endian, so the first lands in bits 0-7 and
                            // the fourth in bits 24-31, the alpha of the int; a top byte below 255
                            // marks the sheet as transparent.
                            int g = r + ((data[pos++] & 255) << 8);
                            int b = g + ((data[pos++] & 255) << 16);
                            int a = b + ((data[pos++] & 255) << 24);
                            if ((a & -16777216) != -16777216) {
                                hasTransparency = true;
                            }
                            palettes[p][i] = a;
                            paletteCopy[p][i] = a;
                        }
                    } else if (paletteFormat == 17476) {
                        // 16-bit ARGB4444 entries
                        for (int i = 0; i < paletteSize; ++i) {
                            int value = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                            if ((value & 61440) != 61440) {
                                hasTransparency = true;
                            }
                            // Each 4-bit channel is copied into both nibbles of its 8-bit channel,
                            // in effect multiplied by 17: nibbles 15, 8, 12, 4 become 255, 136,
                            // 204, 68.
                            int color = (value & 61440) << 16 | (value & 61440) << 12 | (value & 3840) << 12 | (value & 3840) << 8 | (value & 240) << 8 | (value & 240) << 4 | (value & 15) << 4 | value & 15;
                            palettes[p][i] = color;
                            paletteCopy[p][i] = color;
                        }
                    } else if (paletteFormat == 25861) {
                        // 16-bit RGB565 entries, magenta marks transparency
                        for (int i = 0; i < paletteSize; ++i) {
                            int value = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                            int alpha = -16777216;
                            if (value == 63519) {
                                alpha = 0;
                                hasTransparency = true;
                            }
                            // Each 5- or 6-bit channel is shifted up, and its top bits are
                            // repeated underneath, so red 31 and green 63 both become 255. Entry
                            // 63519 gets alpha 0 instead of 255.
                            int color = alpha | (value & 63488) << 8 | (value & 57344) << 3 | (value & 2016) << 5 | (value & 1536) >> 1 | (value & 31) << 3 | (value & 28) >> 2;
                            palettes[p][i] = color;
                            paletteCopy[p][i] = color;
                        }
                    }
                }
                compression = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                // Counts the bits of the largest index. For paletteSize 16, bits starts at 15 and
                // the loop runs four times, giving indexMask 15 and indexShift 4; paletteSize 256
                // gives 255 and 8, leaving no run bits.
                if (compression == 25840) {
                    int bits = paletteSize - 1;
                    indexMask = 1;
                    indexShift = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        indexMask <<= 1;
                        ++indexShift;
                    }
                    --indexMask;
                }
                // Runs two passes. The first only sums the 2-byte length prefixes, to size
                // pixelData in one allocation and record each frame's start; the second copies
                // each frame's bytes after its prefix. Lengths 10 and 6 give rowOffsets 0 and 10
                // and a 16-byte array.
                if (frameCount > 0) {
                    rowOffsets = new int[frameCount];
                    int total = 0;
                    int scan = pos;
                    for (int i = 0; i < frameCount; ++i) {
                        int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                        rowOffsets[i] = total;
                        scan += length;
                        total += length;
                    }
                    pixelData = new byte[total];
                    for (int i = 0; i < frameCount; ++i) {
                        int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        System.arraycopy(data, pos, pixelData, rowOffsets[i], length);
                        pos += length;
                    }
                }
            }
            if ((flags & 536870912) != 0) {
                // On the single-image path, a 16-bit length and the image bytes come first, then
                // the palette count and size read as above.
                int imageSize = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                pixelData = new byte[imageSize];
                System.arraycopy(data, pos, pixelData, 0, imageSize);
                pos += imageSize;
                paletteCount = data[pos++] & 255;
                paletteSize = data[pos++] & 255;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // Each palette block holds paletteSize*3+4 bytes followed by paletteSize+4 bytes;
                // for 16 colours that is 52 + 20 = 72 bytes, times paletteCount.
                int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
                rawImages = new byte[paletteCount * entrySize];
                System.arraycopy(data, pos, rawImages, 0, paletteCount * entrySize);
            }
            // Remap slots are reset by each load, so loadRemap must be called after loadData.
            pageRemap = new short[16][];
            remapIndex = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Creates cached Images for one palette. On the palette path, frames 0 to maxFrame (-1 for
     * all) are shared from images[srcPalette] when srcPalette is 0 or more; otherwise they are
     * decoded with currentPalette switched to palette for the duration. On the single-image path,
     * that palette's block is written into the stored image and one Image is made from it. It
     * needs pixelData and palettes, so it must run before releaseCache.
     */
    final void buildFrame(int palette, int reserved, int maxFrame, int srcPalette) {
        if (frameCount != 0) {
            if (maxFrame == -1) {
                maxFrame = frameCount - 1;
            }
            if (images == null) {
                // The outer array is sized by paletteCount, so palette must be below paletteCount.
                images = new Image[paletteCount][];
            }
            if ((flags & 16777216) != 0) {
                if (images[palette] == null) {
                    images[palette] = new Image[frameCount];
                }
                // Only references are copied, so both palettes show the same pixels, and
                // srcPalette must already be built up to maxFrame.
                if (srcPalette >= 0) {
                    for (int i = 0; i <= maxFrame; ++i) {
                        images[palette][i] = images[srcPalette][i];
                    }
                } else {
                    int previousPalette = currentPalette;
                    currentPalette = palette;
                    System.gc();
                    for (int frame = 0; frame <= maxFrame; ++frame) {
                        // Hidden and empty frames keep a null slot; drawFrame returns for them
                        // before it looks at the cache.
                        if ((flags & 128) == 0 || frameHidden[frame] == 0) {
                            int width = frameWidth[frame] & 255;
                            int height = frameHeight[frame] & 255;
                            int[] pixels;
                            if (width > 0 && height > 0 && (pixels = decodePixels(frame, 0)) != null) {
                                boolean hasAlpha = false;
                                // The scan stops at the first pixel whose top byte is not 255;
                                // only then does createRGBImage keep per-pixel alpha.
                                for (int px = width * height, j = 0; j < px; ++j) {
                                    if ((pixels[j] & -16777216) != -16777216) {
                                        hasAlpha = true;
                                        break;
                                    }
                                }
                                images[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                            }
                        }
                    }
                    System.gc();
                    currentPalette = previousPalette;
                }
            }
            if ((flags & 536870912) != 0) {
                try {
                    if (images[palette] == null) {
                        images[palette] = new Image[1];
                    }
                    // patch the palette and transparency chunks of the stored image
                    int paletteBytes = paletteSize * 3 + 4;
                    int alphaBytes = paletteSize + 4;
                    // With paletteSize 16 and palette 2, the block starts at 2 * 72 = 144. Its
                    // first 52 bytes go to pixelData from index 41, and the next 20 go to index 41
                    // + 52 + 8 = 101. A later call for another palette overwrites the same bytes.
                    System.arraycopy(rawImages, palette * (paletteBytes + alphaBytes), pixelData, 41, paletteBytes);
                    System.arraycopy(rawImages, palette * (paletteBytes + alphaBytes) + paletteBytes, pixelData, 41 + paletteBytes + 8, alphaBytes);
                    images[palette][0] = Image.createImage(pixelData, 0, pixelData.length);
                } catch (Exception e) {
                }
            }
            System.gc();
        }
    }

    /**
     * Drops the source data once images are built. Afterwards decodePixels returns null, so frames
     * without a cached Image are not drawn. clearTransparent and applyAlpha need palettes, so they
     * must run before this.
     */
    final void releaseCache() {
        if ((flags & 536870912) != 0) {
            rawImages = null;
        }
        pixelData = null;
        rowOffsets = null;
        palettes = null;
        System.gc();
    }

    /**
     * Fills the slot with the identity mapping, then applies each 4-byte record of remapData: a
     * 16-bit source frame and a 16-bit target frame, little endian. Bytes 5,0,9,0 make frame 5
     * draw as frame 9. A slot outside 0 to 15 or a frame at or above frameCount throws; the
     * exception is printed and the remaining records are skipped. A null remapData leaves the slot
     * unchanged.
     */
    final void loadRemap(int slot, byte[] remapData) {
        if (remapData == null) {
            return;
        }
        try {
            if (pageRemap[slot] == null) {
                pageRemap[slot] = new short[frameCount];
            }
            for (short frame = 0; frame < frameCount; ++frame) {
                pageRemap[slot][frame] = frame;
            }
            int pos = 0;
            while (pos < remapData.length) {
                int from = (remapData[pos++] & 255) + ((remapData[pos++] & 255) << 8);
                int to = (remapData[pos++] & 255) + ((remapData[pos++] & 255) << 8);
                pageRemap[slot][from] = (short) to;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the slot drawFrame uses; -1 disables remapping, and a slot that was never loaded is
     * ignored.
     */
    final void setRemapIndex(int remapIndex) {
        this.remapIndex = remapIndex;
    }

    /**
     * Weights are unsigned bytes, 0 to 255.
     */
    final int getElementWeight(int sequence, int element) {
        return elementWeight[sequenceStart[sequence] + element] & 255;
    }

    /**
     * Picks an element with probability proportional to its weight: rnd is reduced modulo the
     * total, then weights are subtracted until it goes negative. With weights 2, 3, 5 and seed 17,
     * rnd is 7 and falls to 5, 2, then -3; index stops at 3, so element 2 is returned. A negative
     * seed keeps rnd negative and returns -1, and a zero total throws ArithmeticException.
     */
    final int pickElement(int sequence, long randomSeed) {
        int total = 0;
        int index = 0;

        long rnd;
        for (rnd = randomSeed; index < this.getSequenceLength(sequence); ++index) {
            total += this.getElementWeight(sequence, index);
        }
        rnd %= (long) total;

        for (index = 0; rnd >= 0L && index < this.getSequenceLength(sequence); ++index) {
            rnd -= (long) this.getElementWeight(sequence, index);
        }
        return index - 1;
    }

    final int getSequenceLength(int sequence) {
        return sequenceLength[sequence] & 255;
    }

    final int frameWidth(int frame) {
        return frameWidth[frame] & 255;
    }

    final int frameHeight(int frame) {
        return frameHeight[frame] & 255;
    }

    /**
     * Width of the sequence's drawn box at the origin without flips. A sequence with nothing
     * visible returns the difference of the sentinels, -52428800.
     */
    final int getBoundsWidth(int sequence) {
        short i = 0;
        int[] bounds = new int[4];
        this.measureSequence(bounds, sequence, i, i, i);
        return bounds[2] - bounds[0];
    }

    final int getBoundsHeight(int sequence) {
        short i = 0;
        int[] bounds = new int[4];
        this.measureSequence(bounds, sequence, i, i, i);
        return bounds[3] - bounds[1];
    }

    /**
     * Only the low 8 bits are returned; drawElement adds the high bits from elementFlags itself.
     */
    final int getElementIndex(int sequence, int element) {
        // This reads the given element of the sequence.
        return elementIndex[sequenceStart[sequence] + element] & 255;
    }

    /**
     * Each measure method seeds the static bounds with opposite sentinels, sets drawMode to 1 so
     * drawFrame only grows the box, and runs its draw call. It then restores drawMode 0 and copies
     * minX, minY, maxX, maxY into outBounds, which needs at least four slots. This one goes
     * through drawElement.
     */
    final void measureBounds(int[] outBounds, int index, int element, int x, int y, int flips) {
        boundMinX = boundMinY = 102400;
        boundMaxX = boundMaxY = -102400;
        drawMode = 1;
        this.drawElement(index, element, x, y, flips);
        drawMode = 0;
        outBounds[0] = boundMinX;
        outBounds[1] = boundMinY;
        outBounds[2] = boundMaxX;
        outBounds[3] = boundMaxY;
    }

    /**
     * Uses wider sentinels than the other measure methods; an empty result keeps min above max.
     */
    final void measureSequence(int[] outBounds, int index, int x, int y, int flips) {
        boundMinX = boundMinY = 26214400;
        boundMaxX = boundMaxY = -26214400;
        drawMode = 1;
        this.drawSequence(index, x, y, flips);
        drawMode = 0;
        outBounds[0] = boundMinX;
        outBounds[1] = boundMinY;
        outBounds[2] = boundMaxX;
        outBounds[3] = boundMaxY;
    }

    /**
     * Measures a single part by calling drawPart directly.
     */
    final void measureBoundsFlipped(int[] outBounds, int index, int element, int x, int y, int flips) {
        boundMinX = boundMinY = 102400;
        boundMaxX = boundMaxY = -102400;
        drawMode = 1;
        this.drawPart(index, element, x, y, flips);
        drawMode = 0;
        outBounds[0] = boundMinX;
        outBounds[1] = boundMinY;
        outBounds[2] = boundMaxX;
        outBounds[3] = boundMaxY;
    }

    /**
     * Measures one frame after remapping; hidden frames still count, since measuring returns
     * before the hidden test.
     */
    final void measureFrame(int[] outBounds, int frame, int x, int y, int flips) {
        boundMinX = boundMinY = 102400;
        boundMaxX = boundMaxY = -102400;
        drawMode = 1;
        this.drawFrame(frame, x, y, flips);
        drawMode = 0;
        outBounds[0] = boundMinX;
        outBounds[1] = boundMinY;
        outBounds[2] = boundMaxX;
        outBounds[3] = boundMaxY;
    }

    /**
     * Same sum pickElement reduces its seed by; weights 2, 3, 5 give 10.
     */
    final int getDuration(int sequence) {
        int sum = 0;
        for (int i = 0; i < this.getSequenceLength(sequence); ++i) {
            sum += this.getElementWeight(sequence, i);
        }
        return sum;
    }

    /**
     * Only one earlier target is kept: after two calls in a row, restoreGraphics returns to the
     * first call's argument, not the one before it.
     */
    static void setGraphics(Graphics g) {
        savedGraphics = graphics;
        graphics = g;
    }

    static void restoreGraphics() {
        graphics = savedGraphics;
    }

    /**
     * Adds the element's offset, negated on each mirrored axis, then draws the target composite
     * with the element's low four flag bits XORed in. In flips ^ a & 15 the & binds first.
     */
    final void drawElement(int sequence, int element, int x, int y, int flips) {
        int ofs = sequenceStart[sequence] + element;
        int frame = elementIndex[ofs] & 255;
        frame |= (elementFlags[ofs] & 192) << 2;
        int newX;
        int newY;
        if ((flips & 4) != 0) {
            newX = (flips & 1) != 0 ? x - elementDx[ofs] : x + elementDx[ofs];
            newY = (flips & 2) != 0 ? y - elementDy[ofs] : y + elementDy[ofs];
        } else {
            newX = (flips & 1) != 0 ? x - elementDx[ofs] : x + elementDx[ofs];
            newY = (flips & 2) != 0 ? y - elementDy[ofs] : y + elementDy[ofs];
        }
        this.drawSequence(frame, newX, newY, flips ^ elementFlags[ofs] & 15);
    }

    /**
     * Draws the parts in stored order, so later parts paint over earlier ones.
     */
    final void drawSequence(int sequenceIndex, int x, int y, int flips) {
        int partCount = partCounts[sequenceIndex] & 255;
        for (int i = 0; i < partCount; i++) {
            this.drawPart(sequenceIndex, i, x, y, flips);
        }
    }

    /**
     * Mirrors the part's offset with the flips. For a frame target, a mirrored axis also subtracts
     * the frame's size, so the frame lands on the other side of the anchor. With flip bit 4, the x
     * offset moves the y position and the y offset moves x. For example, x 100, partX 3, width 10
     * and flips 1 draw the frame over 87 to 97 instead of 103 to 113.
     */
    private void drawPart(int sequenceIndex, int partIndex, int x, int y, int flips) {
        int partOffset = this.partOffset[sequenceIndex] + partIndex;
        int partFlags = this.partFlags[partOffset] & 255;
        int frame = this.partIndex[partOffset] & 255;
        frame |= (partFlags & 192) << 2;
        int newX;
        int newY;
        // Nothing here restores currentPalette, so the switch lasts beyond this part.
        if ((flags & 16384) != 0) {
            currentPalette = partPage[partOffset] & 255;
        }
        if ((flips & 4) != 0) {
            if ((partFlags & 16) != 0) {
                newY = (flips & 1) != 0 ? y - partX[partOffset] : y + partX[partOffset];
                newX = (flips & 2) != 0 ? x - partY[partOffset] : x + partY[partOffset];
            } else {
                newY = (flips & 1) != 0 ? y - (partX[partOffset] + (frameWidth[frame] & 255)) : y + partX[partOffset];
                newX = (flips & 2) != 0 ? x - (partY[partOffset] + (frameHeight[frame] & 255)) : x + partY[partOffset];
            }
        } else {
            if ((partFlags & 16) != 0) {
                newX = (flips & 1) != 0 ? x - partX[partOffset] : x + partX[partOffset];
                newY = (flips & 2) != 0 ? y - partY[partOffset] : y + partY[partOffset];
            } else {
                newX = (flips & 1) != 0 ? x - (partX[partOffset] + (frameWidth[frame] & 255)) : x + partX[partOffset];
                newY = (flips & 2) != 0 ? y - (partY[partOffset] + (frameHeight[frame] & 255)) : y + partY[partOffset];
            }
        }
        if ((partFlags & 16) != 0) {
            this.drawSequence(frame, newX, newY, flips ^ partFlags & 15);
        } else {
            this.drawFrame(frame, newX, newY, flips ^ partFlags & 15);
        }
    }

    /**
     * Draws every part at x, y itself, without part offsets. A part with flag bit 4 swaps the
     * horizontal and vertical flip bits, and the swap stays in flips for the parts after it.
     */
    final void drawSequenceFlipped(int sequenceIndex, int x, int y, int flips) {
        int partCount = partCounts[sequenceIndex] & 255;

        int frame;
        int flags;
        int ofs;
        for (int i = 0; i < partCount; i++) {
            ofs = partOffset[sequenceIndex] + i;
            flags = partFlags[ofs] & 255;
            frame = partIndex[ofs] & 255;
            frame |= (flags & 192) << 2;
            if ((flags & 4) != 0) {
                flips = flips & -4 | (flips & 1) << 1 | (flips & 2) >> 1;
            }
            this.drawFrame(frame, x, y, flips ^ flags & 15);
        }
    }

    /**
     * Draws one frame at x, y, or in measure mode only extends the static bounds. Before painting,
     * it may hand the frame to another sheet in GameEngine.sprites when an effect flag is on, and
     * it skips hidden frames and frames outside the clip. It then draws from the single sheet
     * image, from a cached Image, or from pixels decoded and transformed on the spot.
     */
    final void drawFrame(int frameIndex, int x, int y, int flips) {
        // Remapping comes first, so size, region and pixels all come from the target frame.
        if (this.remapIndex >= 0 && pageRemap[remapIndex] != null) {
            frameIndex = pageRemap[remapIndex][frameIndex];
        }
        int width = frameWidth[frameIndex] & 255;
        int height = frameHeight[frameIndex] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Measuring returns before the hidden-frame test, so hidden frames still count towards
        // bounds.
        if (drawMode == 1) {
            if (x < boundMinX) {
                boundMinX = x;
            }
            if (y < boundMinY) {
                boundMinY = y;
            }
            if (x + width > boundMaxX) {
                boundMaxX = x + width;
            }
            if (y + height > boundMaxY) {
                boundMaxY = y + height;
            }
            return;
        }
        // The flag is cleared during the nested call so the other sheet does not apply the same
        // substitution again, then set back.
        if (SpriteSheet.effectActive && effectEnabled && (frameIndex < 12 || 20 <= frameIndex && frameIndex <= 24)) {
            SpriteSheet.effectActive = false;
            GameEngine.sprites[27].drawFrame(frameIndex, x, y, flips);
            SpriteSheet.effectActive = true;
            return;
        }
        // The period is 6 minus effectLevel capped at 5. Level 2 gives 4, so frames 12 to 16 come
        // from the other sheet while frameCounter % 8 is 4 to 7, half of the time; level 5 or more
        // alternates every frame.
        int blinkPeriod = 6 - (5 > SpriteSheet.effectLevel ? SpriteSheet.effectLevel : 5);
        if (SpriteSheet.effectActive && (SpriteSheet.effectLevel > 0 ? SpriteSheet.effectLevel : -SpriteSheet.effectLevel) > 0 && GameEngine.frameCounter % (blinkPeriod << 1) >= blinkPeriod && frameIndex >= 12 && frameIndex < 17) {
            SpriteSheet.effectActive = false;
            GameEngine.sprites[4].drawFrame(frameIndex - 12, x, y, flips);
            SpriteSheet.effectActive = true;
            return;
        }
        if (SpriteSheet.outlineActive && effectEnabled && frameIndex < 7) {
            SpriteSheet.outlineActive = false;
            GameEngine.sprites[28].drawFrame(frameIndex, x, y, flips);
            SpriteSheet.outlineActive = true;
            return;
        }
        if ((flags & 128) != 0 && frameHidden[frameIndex] != 0) {
            return;
        }
        // Culling uses strict < on the left and top, so a frame whose right edge equals the clip's
        // left edge is still sent to the graphics.
        if (drawMode == 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            if (x + width < clipX || y + height < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                return;
            }
        }
        Image img = null;
        if ((flags & 536870912) != 0) {
            // Builds the sheet image for the current palette on first use.
            if (images == null || images[currentPalette] == null) {
                this.buildFrame(currentPalette, 0, 0, 0);
            }
            Image sheet = images[currentPalette][0];
            switch (drawMode) {
                case 0:
                    // Masking with 65535 keeps stored 16-bit positions above 32767 positive.
                    graphics.drawRegion(sheet, regionX[frameIndex] & 65535, regionY[frameIndex] & 65535, width, height, transformMap[flips & 7], x, y, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        if ((flags & 16777216) != 0) {
            // Without a cached Image, the frame is decoded into the shared cacheBuffer on every
            // draw.
            if (images != null && images[currentPalette] != null) {
                img = images[currentPalette][frameIndex];
            }
            if (img == null) {
                int[] pixels;
                if ((pixels = this.decodePixels(frameIndex, flips)) == null) {
                    return;
                }
                // Each axis-swapped case reads the decoded buffer with a stride of height and
                // writes rowBuffer row by row, height rows of width pixels, which drawRGB then
                // reads with scanlength width.
                if ((flips & 4) != 0) {
                    int outPos = 0;
                    if (width * height > bufferSize) {
                        bufferSize = width * height;
                    }
                    if (rowBuffer == null) {
                        rowBuffer = new int[bufferSize];
                    } else if (bufferSize > rowBuffer.length) {
                        rowBuffer = new int[bufferSize];
                    }
                    switch (flips & 7) {
                        case 4:
                            for (int row = 0; row < height; ++row) {
                                for (int col = 0; col < width; ++col) {
                                    rowBuffer[outPos++] = pixels[(width - 1 - col) * height + row];
                                }
                            }
                            break;
                        case 5:
                            for (int row = 0; row < height; ++row) {
                                for (int col = 0; col < width; ++col) {
                                    rowBuffer[outPos++] = pixels[(width - 1 - col) * height + (height - 1 - row)];
                                }
                            }
                            break;
                        case 6:
                            for (int row = 0; row < height; ++row) {
                                for (int col = 0; col < width; ++col) {
                                    rowBuffer[outPos++] = pixels[col * height + row];
                                }
                            }
                            break;
                        case 7:
                            for (int row = 0; row < height; ++row) {
                                for (int col = 0; col < width; ++col) {
                                    rowBuffer[outPos++] = pixels[col * height + (height - 1 - row)];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    pixels = rowBuffer;
                } else {
                    // Mirrors are applied in place in the decoded buffer. Case 1 reverses each
                    // row, case 2 swaps row r with row height-1-r, and case 3 reverses the whole
                    // frame, giving both mirrors at once.
                    switch (flips & 3) {
                        case 1:
                            for (int row = 0; row < height; row++) {
                                int right = (row + 1) * width;
                                int left = row * width;
                                for (int k = 0; k < width / 2; k++) {
                                    right--;
                                    int swap = pixels[right];
                                    pixels[right] = pixels[left];
                                    pixels[left] = swap;
                                    left++;
                                }
                            }
                            break;
                        case 2:
                            for (int row = 0; row < height / 2; row++) {
                                int bottom = (height - row - 1) * width - 1;
                                int top = row * width;
                                for (int k = 0; k < width; k++) {
                                    bottom++;
                                    int swap = pixels[bottom];
                                    pixels[bottom] = pixels[top];
                                    pixels[top] = swap;
                                    top++;
                                }
                            }
                            break;
                        case 3:
                            for (int row = 0; row < (height + 1) / 2; row++) {
                                int end = (height - row) * width;
                                int top = row * width;
                                for (int k = 0; k < width && top < end; k++) {
                                    end--;
                                    int swap = pixels[end];
                                    pixels[end] = pixels[top];
                                    pixels[top] = swap;
                                    top++;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Left and top clipping starts later in the pixel array: x -3 on a 10-wide frame
                // gives srcX 3, drawW 7 and x 0, so drawRGB begins at offset srcY * 10 + 3.
                int drawW = width;
                int drawH = height;
                int srcX = 0;
                int srcY = 0;
                if (x < 0) {
                    drawW += x;
                    srcX = -x;
                    x = 0;
                }
                if (y < 0) {
                    drawH += y;
                    srcY = -y;
                    y = 0;
                }
                // The far edges are cut at the clip too: MIDP clips drawRGB, MicroEmulator does
                // not and throws past the right or bottom edge of the screen (a frame pinned to
                // the minimap's right edge ends at x 241).
                if (x + drawW > graphics.getClipX() + graphics.getClipWidth()) {
                    drawW = graphics.getClipX() + graphics.getClipWidth() - x;
                }
                if (y + drawH > graphics.getClipY() + graphics.getClipHeight()) {
                    drawH = graphics.getClipY() + graphics.getClipHeight() - y;
                }
                // A frame clipped away entirely draws nothing.
                if (drawW > 0 && drawH > 0) {
                    graphics.drawRGB(pixels, srcY * width + srcX, width, x, y, drawW, drawH, hasTransparency);
                }
                return;
            }
            // A cached Image with no flips is drawn directly; otherwise drawRegion applies the
            // transform from transformMap.
            switch (drawMode) {
                case 0:
                    if ((flips & 7) == 0) {
                        graphics.drawImage(img, x, y, 0);
                        return;
                    }
                    graphics.drawRegion(img, 0, 0, width, height, transformMap[flips & 7], x, y, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a frame into cacheBuffer as colours of currentPalette, row by row, and returns that
     * buffer. It returns null when the pixel data was released or the palette slot is empty. Each
     * compression code has its own byte layout below.
     */
    private int[] decodePixels(int index, int flips) {
        if (pixelData != null && rowOffsets != null) {
            int width = frameWidth[index] & 255;
            int height = frameHeight[index] & 255;
            byte[] src = pixelData;
            int srcPos = rowOffsets[index];
            int out = 0;
            int pixelsCount = width * height;
            // Every call decodes into the same static buffer, which grows to fit a larger frame
            // (with room for the packed formats that write a few pixels past the end). Callers
            // must use the result before decoding again.
            if (pixelsCount + 7 > cacheBuffer.length) {
                cacheBuffer = new int[pixelsCount + 7];
            }
            int[] pixels = cacheBuffer;
            int[] palette;
            if ((palette = palettes[currentPalette]) == null) {
                return null;
            }
            if (compression == 25840) {
                // packed run length and palette index in one byte
                while (out < pixelsCount) {
                    int value = src[srcPos++] & 255;
                    int color = palette[value & indexMask];
                    int run = value >> indexShift;
                    // run-- >= 0 writes run + 1 pixels. With indexShift 4, byte 53 gives
                    // palette[5] four times, and a run of 0 still writes one pixel.
                    while (run-- >= 0) {
                        pixels[out++] = color;
                    }
                }
            } else if (compression == 10225) {
                while (out < pixelsCount) {
                    int value;
                    if ((value = src[srcPos++] & 255) > 127) {
                        int color = palette[src[srcPos++] & 255];
                        value -= 128;
                        while (value-- > 0) {
                            pixels[out++] = color;
                        }
                    } else {
                        pixels[out++] = palette[value];
                    }
                }
            } else if (compression == 22258) {
                while (out < pixelsCount) {
                    int value;
                    if ((value = src[srcPos++] & 255) > 127) {
                        value -= 128;
                        while (value-- > 0) {
                            pixels[out++] = palette[src[srcPos++] & 255];
                        }
                    } else {
                        int color = palette[src[srcPos++] & 255];
                        while (value-- > 0) {
                            pixels[out++] = color;
                        }
                    }
                }
            } else if (compression == 5632) {
                while (out < pixelsCount) {
                    pixels[out++] = palette[src[srcPos] >> 4 & 15];
                    pixels[out++] = palette[src[srcPos] & 15];
                    ++srcPos;
                }
            } else {
                if (compression == 2048) {
                    // 3 bits per pixel, 8 pixels in 3 bytes
                    while (out < pixelsCount) {
                        pixels[out++] = palette[src[srcPos] >> 5 & 7];
                        pixels[out++] = palette[src[srcPos] >> 2 & 7];
                        if (out >= pixelsCount) {
                            return pixels;
                        }
                        // The third index spans two bytes: the first byte's low two bits become
                        // its top bits, and the second byte's top bit becomes its lowest. The
                        // sixth index likewise takes one bit from the second byte and two from the
                        // third. The checks after the second and fifth pixel stop before a byte
                        // past the frame is read.
                        int high = src[srcPos] << 1 & 6;
                        ++srcPos;
                        pixels[out++] = palette[high | src[srcPos] >> 7 & 1];
                        pixels[out++] = palette[src[srcPos] >> 4 & 7];
                        pixels[out++] = palette[src[srcPos] >> 1 & 7];
                        if (out >= pixelsCount) {
                            return pixels;
                        }
                        int high2 = src[srcPos] << 2 & 4;
                        ++srcPos;
                        pixels[out++] = palette[high2 | src[srcPos] >> 6 & 3];
                        pixels[out++] = palette[src[srcPos] >> 3 & 7];
                        pixels[out++] = palette[src[srcPos] & 7];
                        ++srcPos;
                    }
                    return pixels;
                }
                // Four 2-bit indices per byte, most significant first; up to three extra pixels
                // may be written past the frame.
                if (compression == 1024) {
                    for (; out < pixelsCount; ++srcPos) {
                        pixels[out++] = palette[src[srcPos] >> 6 & 3];
                        pixels[out++] = palette[src[srcPos] >> 4 & 3];
                        pixels[out++] = palette[src[srcPos] >> 2 & 3];
                        pixels[out++] = palette[src[srcPos] & 3];
                    }
                } else if (compression == 512) {
                    // Eight 1-bit indices per byte, most significant first; up to seven extra
                    // pixels may be written, the reason for the buffer's seven spare slots.
                    for (; out < pixelsCount; ++srcPos) {
                        pixels[out++] = palette[src[srcPos] >> 7 & 1];
                        pixels[out++] = palette[src[srcPos] >> 6 & 1];
                        pixels[out++] = palette[src[srcPos] >> 5 & 1];
                        pixels[out++] = palette[src[srcPos] >> 4 & 1];
                        pixels[out++] = palette[src[srcPos] >> 3 & 1];
                        pixels[out++] = palette[src[srcPos] >> 2 & 1];
                        pixels[out++] = palette[src[srcPos] >> 1 & 1];
                        pixels[out++] = palette[src[srcPos] & 1];
                    }
                } else if (compression == 22018) {
                    // One byte per index, uncompressed.
                    while (out < pixelsCount) {
                        pixels[out++] = palette[src[srcPos++] & 255];
                    }
                }
            }
            return pixels;
        }
        return null;
    }

    final void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * The height of sequence 0, the space glyph, serves as the line height.
     */
    final int getLineHeight() {
        return this.getBoundsHeight(0);
    }

    /**
     * Splits text into lines no wider than maxWidth and writes them to the static lineBreaks: slot
     * 0 gets the line count, and each line adds its end index and pixel width. A glyph advances by
     * its bounds width, its first part's x offset and the gap; a space advances by its width plus
     * the gap. Lines break after the last space when a word overflows, at a newline, or at a tab,
     * which also pads with empty lines. The array is shared and holds at most 49 lines, and a
     * later call overwrites it.
     */
    final short[] wrapText(String text, int maxWidth, int reserved) {
        int length = text.length();
        short lineWidth = 0;
        short outIndex = 1;
        short lastSpace = 0;
        short wordWidth = 0;
        int canBreak = 0;
        for (int i = 0; i < length; i++) {
            int ch = text.charAt(i) & 255;
            if (ch == 32) {
                lineWidth += this.getBoundsWidth(0) + partX[partOffset[0]];
                lastSpace = (short) i;
                wordWidth = 0;
                canBreak = 1;
                // A space that pushes the line past maxWidth ends it there. Trailing spaces are
                // removed from the width, and i moves to the last of the following spaces so the
                // loop resumes after them. The break index is the first character after those
                // spaces.
                if (lineWidth > maxWidth) {
                    canBreak = 0;
                    int j = lastSpace;
                    while (j >= 0 && (text.charAt(j) & 255) == 32) {
                        j--;
                        lineWidth -= this.getBoundsWidth(0) + partX[partOffset[0]];
                    }
                    for (; lastSpace < length && (text.charAt(lastSpace) & 255) == 32; lastSpace++) {
                    }
                    i = --lastSpace;
                    lineBreaks[outIndex++] = (short) (lastSpace + 1);
                    lineBreaks[outIndex++] = lineWidth;
                    lineWidth = 0;
                }
            } else if (ch != 10 && ch != 9) {
                int charIdx;
                if (ch < 32) {
                    if (ch == 1) {
                        i++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    i++;
                    charIdx = text.charAt(i) & 255;
                } else {
                    charIdx = charMap[ch] & 255;
                }
                // Indices beyond the sequence count fall back to sequence 0.
                if (charIdx >= partCounts.length) {
                    charIdx = 0;
                }
                int advance;
                if (charIdx == 0) {
                    advance = this.getBoundsWidth(0) + partX[partOffset[0]];
                } else {
                    advance = this.getBoundsWidth(charIdx) + partX[partOffset[charIdx]] + partX[partOffset[0]];
                }
                wordWidth += advance;
                // When a word overflows a line that already had a space, the line ends at
                // lastSpace + 1, and its width drops the word and the trailing spaces. i returns
                // to lastSpace so the word is measured again on the next line; without an earlier
                // space, the word stays on the line. With maxWidth 40, 6-pixel letters and a
                // 4-pixel space, "aaaa bbbb" reaches 46 at the third b, so the line ends at 5 with
                // width 46 - 18 - 4 = 24.
                if ((lineWidth += advance) > maxWidth && canBreak != 0) {
                    canBreak = 0;
                    int j = lastSpace;
                    while (j >= 0 && (text.charAt(j) & 255) == 32) {
                        j--;
                        lineWidth -= this.getBoundsWidth(0) + partX[partOffset[0]];
                    }
                    lineBreaks[outIndex++] = (short) (lastSpace + 1);
                    lineBreaks[outIndex++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                }
            } else {
                // A newline or tab ends the line at its own index, so the next line starts with
                // that character; drawWrappedText steps over a leading newline.
                lineBreaks[outIndex++] = (short) i;
                lineBreaks[outIndex++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                // (outIndex - 1) / 2 is the number of lines so far; with tabStop 4 and 2 lines,
                // two empty lines of width -1 are added to reach 4, and a count already at a
                // multiple adds none.
                if (ch == 9) {
                    // pad with empty lines up to the next tab stop
                    for (int line = (outIndex - 1) / 2; line % tabStop != 0; line++) {
                        lineBreaks[outIndex++] = (short) i;
                        lineBreaks[outIndex++] = -1;
                    }
                }
            }
        }
        // A last line of zero width, such as after a final newline, is not recorded.
        if (lineWidth != 0) {
            lineBreaks[outIndex++] = (short) length;
            lineBreaks[outIndex++] = lineWidth;
        }
        // outIndex is always 2n + 1 here, so halving gives n lines.
        lineBreaks[0] = (short) (outIndex / 2);
        return lineBreaks;
    }

    /**
     * Draws lines startLine onwards, maxLines of them, from a wrapText result (lineBreaks itself
     * when lineInfo is null). It sets lineStart and lineEnd for each line and calls drawText, one
     * line height apart. Flags 32 and 2 move the block up by all or half of its extra height, and
     * per line flags 8 and 1 shift left by the full or half stored width. Palette changes from
     * code 1 carry across lines, and the starting palette is restored at the end.
     */
    final void drawWrappedText(String text, short[] lineInfo, int x, int y, int startLine, int maxLines, int drawFlags) {
        if (lineInfo == null) {
            lineInfo = lineBreaks;
        }
        short lineCount = lineInfo[0];
        // A negative maxLines, or one running past the end, means all remaining lines.
        if (maxLines < 0 || maxLines > lineCount - startLine) {
            maxLines = lineCount - startLine;
        }
        int lineHeight = this.getBoundsHeight(0) + lineSpacing;
        if ((drawFlags & 32) != 0) {
            y -= lineHeight * (maxLines - 1);
        } else if ((drawFlags & 2) != 0) {
            y -= lineHeight * (maxLines - 1) >> 1;
        }
        savedFrame = currentPalette;
        int drawn = 0;
        for (int lineIdx = startLine; drawn < maxLines; ++lineIdx) {
            lineStart = lineIdx > 0 ? lineInfo[(lineIdx - 1 << 1) + 1] : 0;
            lineEnd = lineInfo[(lineIdx << 1) + 1];
            // A line ended by a newline leaves that newline as the next line's first character, so
            // it is stepped over.
            if (text.charAt(lineStart) == '\n') {
                ++lineStart;
            }
            int drawLineX = x;
            int drawLineY = y + drawn * lineHeight;
            if ((drawFlags & 43) != 0) {
                if ((drawFlags & 8) != 0) {
                    drawLineX -= lineInfo[lineIdx + 1 << 1];
                } else if ((drawFlags & 1) != 0) {
                    drawLineX -= lineInfo[lineIdx + 1 << 1] >> 1;
                }
                if ((drawFlags & 32) != 0) {
                    // The per-line vertical shift uses the height of sequence 1, while the block
                    // shift above uses sequence 0.
                    drawLineY -= this.getBoundsHeight(1);
                } else if ((drawFlags & 2) != 0) {
                    drawLineY -= this.getBoundsHeight(1) >> 1;
                }
            }
            drawingLine = false;
            // Flags 0, as alignment has already been applied here.
            this.drawText(text, drawLineX, drawLineY, 0);
            ++drawn;
        }
        lineStart = lineEnd = -1;
        currentPalette = savedFrame;
    }

    /**
     * Computes textWidth and textHeight for text, or for the lineStart..lineEnd slice when set,
     * with the advances drawText uses. Each newline adds lineSpacing plus a line height, a space
     * in the last position is not counted, and the final gap is removed. Glyphs 5 and 6 wide with
     * first-part offsets 0 and a gap of 1 give 6 + 7 - 1 = 12.
     */
    final void measureText(String text) {
        textWidth = 0;
        textHeight = this.getBoundsHeight(0);
        int lineWidth = 0;
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : text.length();
        for (int i = start; i < end; ++i) {
            int ch = text.charAt(i) & 255;
            int glyph;
            if (ch > 32) {
                glyph = charMap[ch] & 255;
            } else {
                if (ch == 32) {
                    if (i < end - 1) {
                        lineWidth += this.getBoundsWidth(0) + partX[partOffset[0]];
                    }
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += lineSpacing + this.getBoundsHeight(0);
                    continue;
                }
                if (ch == 1) {
                    ++i;
                    continue;
                }
                // Other codes below 32 add nothing.
                if (ch != 2) {
                    continue;
                }
                ++i;
                glyph = text.charAt(i) & 255;
            }
            int glyphIdx = glyph;
            if (glyph == 0) {
                lineWidth += this.getBoundsWidth(0) + partX[partOffset[0]];
            } else {
                lineWidth += this.getBoundsWidth(glyphIdx) + partX[partOffset[glyph]] + partX[partOffset[0]];
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            textWidth -= partX[partOffset[0]];
        }
    }

    /**
     * Draws text, or the lineStart..lineEnd slice, glyph by glyph with drawSequence, advancing the
     * pen as measureText does. With any of flags 1, 2, 8 or 32, it first measures and shifts the
     * start. Code 1 plus a character selects that palette if below paletteCount, or savedFrame for
     * 255; code 2 plus a character draws that sequence index directly. The pen starts above y by
     * the first part's y offset of sequence 0.
     */
    final void drawText(String text, int x, int y, int drawFlags) {
        boolean wasDrawing = drawingLine;
        drawingLine = true;
        int drawY = y - partY[partOffset[0]];
        if ((drawFlags & 43) != 0) {
            this.measureText(text);
            if ((drawFlags & 8) != 0) {
                x -= textWidth;
            } else if ((drawFlags & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((drawFlags & 32) != 0) {
                drawY -= textHeight;
            } else if ((drawFlags & 2) != 0) {
                drawY -= textHeight >> 1;
            }
        }
        int penX = x;
        int penY = drawY;
        // If drawingLine was already true, the palette is saved here and restored at the end, so
        // colour codes do not outlast the call. drawWrappedText clears drawingLine, so its lines
        // skip both steps, and any call after the first standalone one saves and restores.
        if (wasDrawing) {
            savedFrame = currentPalette;
        }
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : text.length();
        for (int i = start; i < end; ++i) {
            int ch = text.charAt(i) & 255;
            int glyph;
            if (ch > 32) {
                glyph = charMap[ch] & 255;
            } else {
                if (ch == 32) {
                    penX += this.getBoundsWidth(0) + partX[partOffset[0]];
                    continue;
                }
                if (ch == 10) {
                    penX = x;
                    penY += lineSpacing + this.getBoundsHeight(0);
                    continue;
                }
                if (ch == 1) {
                    ++i;
                    int idx = text.charAt(i) & 255;
                    if (idx == 255) {
                        currentPalette = savedFrame;
                        continue;
                    }
                    if (idx < paletteCount) {
                        currentPalette = idx;
                    }
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                ++i;
                glyph = text.charAt(i) & 255;
            }
            int glyphIdx = glyph;
            // Glyphs are drawn at the pen position without flips.
            this.drawSequence(glyph, penX, penY, 0);
            if (glyphIdx == 0) {
                penX += this.getBoundsWidth(0) + partX[partOffset[0]];
            } else {
                penX += this.getBoundsWidth(glyphIdx) + partX[partOffset[glyph]] + partX[partOffset[0]];
            }
        }
        if (wasDrawing) {
            currentPalette = savedFrame;
        }
        this.getBoundsHeight(0);
    }

    final int drawTextAt(String text, int x, int y, int drawFlags, int maxWidth, boolean centered) {
        return this.drawTextRange(text, x, y, drawFlags, maxWidth, 0, 50, false);
    }

    final int drawTextRange(String text, int x, int y, int drawFlags, int maxWidth, int startLine, int endLine, boolean centered) {
        return this.drawTextBlock(text, x, y, drawFlags, maxWidth, startLine, endLine, centered, false);
    }

    /**
     * Wraps text to maxWidth and draws lines startLine to endLine - 1; the shared lineBreaks keeps
     * the wrap result afterwards.
     */
    final int drawTextBlock(String text, int x, int y, int drawFlags, int maxWidth, int startLine, int endLine, boolean centered, boolean reverse) {
        short[] lineInfo = this.wrapText(text, maxWidth, 298);
        this.drawWrappedText(text, lineInfo, x, y, startLine, endLine - startLine, drawFlags);
        return 0;
    }

    /**
     * Encodes each character as one ISO-8859-1 byte; if that encoding is unsupported, the
     * default-charset bytes of "???" are returned.
     */
    public static byte[] toBytes(String str) {
        byte[] bytes;

        try {
            bytes = str.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            bytes = "???".getBytes();
        }

        return bytes;
    }

    /**
     * Decodes each byte as one ISO-8859-1 character, falling back to the platform default charset
     * if that fails.
     */
    public static String toLatin1String(byte[] src) {
        String result;

        try {
            result = new String(src, 0, src.length, "ISO8859_1");
        } catch (Exception e) {
            result = new String(src, 0, src.length);
        }

        return result;
    }

    /**
     * Returns its argument unchanged.
     */
    public static String identityString(String str) {
        return str;
    }

    /**
     * Draws the bytes as Latin-1 text with flags 3, shifted left and up by half its measured width
     * and height.
     */
    final void drawBytes(byte[] textBytes, int x, int y, int reserved) {
        this.drawText(toLatin1String(textBytes), x, y, 3);
    }

    /**
     * Indices at or above paletteCount are ignored, keeping the current palette.
     */
    final void setPalette(int index) {
        if (index < paletteCount) {
            currentPalette = index;
        }
    }

    final int getPalette() {
        return currentPalette;
    }

    /**
     * Replaces every entry equal to -16711936 with 0, fully transparent, in both palette sets.
     * Only frames decoded afterwards change, since Images built by buildFrame keep their pixels.
     */
    final void clearTransparent() {
        for (int i = 0; i < palettes.length; i++) {
            if (palettes[i] != null) {
                for (int j = 0; j < palettes[i].length; ++j) {
                    if (palettes[i][j] == -16711936) {
                        palettes[i][j] = 0;
                    }
                    if (paletteCopy[i][j] == -16711936) {
                        paletteCopy[i][j] = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the alpha byte of every palette-0 entry to bits, except entries whose RGB part is
     * 16711935, and copies each result into paletteCopy; bits 128 gives alpha 128. Only palette 0
     * changes, and cached Images keep their old pixels.
     */
    final void applyAlpha(int factor, int bits) {
        int alpha = bits << 24;
        for (int i = 0; i < palettes[0].length; i++) {
            if ((palettes[0][i] & 16777215) != 16711935) {
                palettes[0][i] = alpha | palettes[0][i] & 16777215;
                paletteCopy[0][i] = palettes[0][i];
            }
        }
    }
}
