/*
 * Decodes a packed sprite byte array into a Sprite's frame tables, palette, entry and frame-data
 * blocks, per-direction ARGB colours and pixel chunks, then builds the lcdui Image cache from
 * them. decode reads through the static Sprite.data buffer with the shared cursor Sprite.pos, in a
 * fixed section order, and buildImages needs the frame tables, colours and origin that decode
 * fills. Both methods also use the static Sprite.index and Sprite.outCount as loop counters, so
 * calls must not overlap.
 */
import javax.microedition.lcdui.Image;

public final class SpriteDecoder {
	public static void decode(Sprite sprite, byte[] dat) {
		Sprite.data = dat;
		Sprite.pos = 0;
		// A first byte of exactly 1 selects the extended layout, which adds tile ids, tile flags,
		// an origin and a single shared pixel chunk.
		sprite.extended = (Sprite.data[Sprite.pos++] & 255) == 1;
		sprite.frameCount = Sprite.readShort();
		short entryTotal;
		short offsetCount;
		short frameDataCount;
		if (sprite.frameCount > 0) {
			if (sprite.extended) {
				sprite.frameTileIds = new byte[sprite.frameCount];
				sprite.tileFlags = new byte[sprite.frameCount];
			}

			sprite.frameX = new byte[sprite.frameCount];
			sprite.frameY = new byte[sprite.frameCount];
			sprite.frameKind = new byte[sprite.frameCount];
			sprite.slotIndex = new byte[sprite.frameCount];
			Sprite.outCount = 0;
			Sprite.index = 0;

			while (Sprite.index < sprite.frameCount) {
				byte marker = Sprite.data[Sprite.pos++];
				sprite.slotIndex[Sprite.index] = 0;
				// Any marker other than -1 or -2 starts a plain frame. In the extended layout the
				// marker is the tile id; otherwise it is the x value itself.
				if (marker != -1 && marker != -2) {
					sprite.frameKind[Sprite.index] = 0;
					if (sprite.extended) {
						sprite.frameTileIds[Sprite.index] = (byte) (marker & 255);
						sprite.tileFlags[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
						sprite.frameX[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
						sprite.frameY[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
					} else {
						sprite.frameX[Sprite.index] = marker;
						sprite.frameY[Sprite.index] = Sprite.data[Sprite.pos++];
					}
				} else {
					// Records the palette index this frame's colour will get, since outCount grows
					// by four per coloured frame.
					sprite.slotIndex[Sprite.index] = (byte) (Sprite.outCount >> 2);
					// each nibble is expanded to a full 8-bit channel
					byte firstPair = Sprite.data[Sprite.pos++];
					// For example a pair byte of 0x3C gives lowFirst 0xCC and highFirst 0x33.
					int lowFirst = ((firstPair & 15) << 4) + (firstPair & 15);
					int highFirst = ((firstPair & 240) >> 4) + (firstPair & 240);
					byte secondPair = Sprite.data[Sprite.pos++];
					int lowSecond = ((secondPair & 15) << 4) + (secondPair & 15);
					int highSecond = ((secondPair & 240) >> 4) + (secondPair & 240);
					if (sprite.extended) {
						sprite.frameTileIds[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
						sprite.tileFlags[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
					}

					sprite.frameX[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
					sprite.frameY[Sprite.index] = (byte) (Sprite.data[Sprite.pos++] & 255);
					// The four channels are queued in reverse read order, so the packing loop
					// below makes highSecond the top byte of the palette int.
					Sprite.tempBytes[Sprite.outCount++] = (byte) highSecond;
					Sprite.tempBytes[Sprite.outCount++] = (byte) lowSecond;
					Sprite.tempBytes[Sprite.outCount++] = (byte) highFirst;
					Sprite.tempBytes[Sprite.outCount++] = (byte) lowFirst;
					if (marker == -1) {
						sprite.frameKind[Sprite.index] = 2;
					} else if (marker == -2) {
						sprite.frameKind[Sprite.index] = 1;
					}
				}

				++Sprite.index;
			}

			// Packs each group of four queued bytes big-endian into one int, so the palette has
			// exactly one entry per -1 or -2 frame.
			if (Sprite.outCount > 0) {
				int paletteSize = Sprite.outCount >> 2;
				sprite.palette = new int[paletteSize];

				for (int i = 0; i < paletteSize; ++i) {
					Sprite.tempOffset = i << 2;
					sprite.palette[i] = (Sprite.tempBytes[Sprite.tempOffset] & 255) << 24 | (Sprite.tempBytes[Sprite.tempOffset + 1] & 255) << 16 | (Sprite.tempBytes[Sprite.tempOffset + 2] & 255) << 8 | Sprite.tempBytes[Sprite.tempOffset + 3] & 255;
				}
			}
		}

		if ((entryTotal = Sprite.readShort()) > 0) {
			sprite.entryCount = entryTotal;
			// The values 2n and 3n are the start offsets of the third and fourth quarters of the
			// 4n-byte entryData block.
			sprite.halfEntryCount = (short) (entryTotal << 1);
			sprite.tripleEntryCount = (short) (entryTotal * 3);
			sprite.entryData = new byte[entryTotal << 2];
			System.arraycopy(Sprite.data, Sprite.pos, sprite.entryData, 0, sprite.entryData.length);
			Sprite.pos += sprite.entryData.length;
		}

		if ((offsetCount = Sprite.readShort()) > 0) {
			// One extra slot holds entryTotal as an end sentinel, so group i spans entryOffsets[i]
			// up to entryOffsets[i + 1].
			sprite.entryOffsets = new short[offsetCount + 1];

			for (Sprite.index = 0; Sprite.index < offsetCount; ++Sprite.index) {
				sprite.entryOffsets[Sprite.index] = Sprite.readShort();
			}

			sprite.entryOffsets[offsetCount] = entryTotal;
		}

		if ((frameDataCount = Sprite.readShort()) > 0) {
			// Each frame-data record is 5 bytes, and these strides are the starts of the third,
			// fourth and fifth fifths of frameData.
			sprite.frameDataStride2 = (short) (frameDataCount << 1);
			sprite.frameDataStride3 = (short) (frameDataCount * 3);
			sprite.frameDataStride4 = (short) (frameDataCount << 2);
			sprite.frameData = new byte[frameDataCount * 5];
			System.arraycopy(Sprite.data, Sprite.pos, sprite.frameData, 0, sprite.frameData.length);
			Sprite.pos += sprite.frameData.length;
		}

		short frameOffsetCount;
		if ((frameOffsetCount = Sprite.readShort()) > 0) {
			sprite.frameOffsets = new short[frameOffsetCount + 1];

			for (Sprite.index = 0; Sprite.index < frameOffsetCount; ++Sprite.index) {
				sprite.frameOffsets[Sprite.index] = Sprite.readShort();
			}

			// The end sentinel is frameDataCount, which mirrors the entryOffsets layout.
			sprite.frameOffsets[frameOffsetCount] = frameDataCount;
		}

		if (sprite.extended) {
			sprite.originX = (short) (Sprite.data[Sprite.pos++] & 255);
			sprite.originY = (short) (Sprite.data[Sprite.pos++] & 255);
		}

		sprite.directionCount = Sprite.data[Sprite.pos++] & 255;
		int colorsPerDirection = Sprite.data[Sprite.pos++] & 255;
		if (sprite.directionCount != 0) {
			// frameColors stays null when the count is zero, and the loop below then does not run.
			sprite.frameColors = new int[sprite.directionCount][];
		}

		for (Sprite.index = 0; Sprite.index < sprite.directionCount; ++Sprite.index) {
			sprite.frameColors[Sprite.index] = new int[colorsPerDirection];

			for (int colorIndex = 0; colorIndex < colorsPerDirection; ++colorIndex) {
				short color = Sprite.readShort();
				// An alpha nibble below 0xF marks the sprite as translucent.
				if ((color & '\uf000') != '\uf000') {
					sprite.hasAlpha = true;
				}

				// ARGB4444 expanded to ARGB8888
				sprite.frameColors[Sprite.index][colorIndex] = (color & '\uf000') << 16 | (color & '\uf000') << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
			}
		}

		if (sprite.frameCount > 0) {
			if (sprite.extended) {
				sprite.chunkOffsets = new short[1];
				sprite.chunkOffsets[0] = 0;
				// The chunk length is read as two bytes, low byte first.
				int chunkSize = (Sprite.data[Sprite.pos++] & 255) + ((Sprite.data[Sprite.pos++] & 255) << 8);
				sprite.chunkData = new byte[chunkSize];
				System.arraycopy(Sprite.data, Sprite.pos, sprite.chunkData, 0, chunkSize);
			} else {
				// One chunk per frame goes into a single buffer, and chunkOffsets records where
				// each one starts.
				sprite.chunkOffsets = new short[sprite.frameCount];
				int totalSize = 0;
				// A separate cursor is used so this sizing pass leaves Sprite.pos at the first
				// length field for the copy pass.
				int scanPos = Sprite.pos;

				// first pass: sum chunk lengths to size the buffer
				for (Sprite.index = 0; Sprite.index < sprite.frameCount; ++Sprite.index) {
					int chunkSize = (Sprite.data[scanPos++] & 255) + ((Sprite.data[scanPos++] & 255) << 8);
					sprite.chunkOffsets[Sprite.index] = (short) totalSize;
					scanPos += chunkSize;
					totalSize += chunkSize;
				}

				sprite.chunkData = new byte[totalSize];

				for (Sprite.index = 0; Sprite.index < sprite.frameCount; ++Sprite.index) {
					short length = Sprite.readShort();
					// Masking with 0xFFFF reads the stored short offset as unsigned, so offsets up
					// to 65535 remain valid.
					System.arraycopy(Sprite.data, Sprite.pos, sprite.chunkData, sprite.chunkOffsets[Sprite.index] & '\uffff', length);
					Sprite.pos += length;
				}
			}
		}

		// Releases the input buffer once every section has been consumed, before finishLoad runs.
		Sprite.data = null;
		sprite.finishLoad();
	}

	public static void buildImages(Sprite sprite, int directionMask, int startFrame, int endFrame, int reuseLimit, int reuseDirection) {
		if (sprite.frameCount != 0) {
			sprite.flagMasks = sprite.computeFlags();
			// -1 means up to the last frame, and startFrame and endFrame are both inclusive.
			if (endFrame == -1) {
				endFrame = sprite.frameCount - 1;
			}

			if (directionMask < 1) {
				// A mask of zero or below selects every direction bit from 0 to 15.
				directionMask = '\uffff';
			}

			int usedFlags = 0;
			if (sprite.images == null) {
				sprite.images = new Image[sprite.directionCount][];
			}

			if (sprite.extended) {
				// ORs together the flip bits that any frame in the range uses, so only those of
				// the four flip variants are built.
				for (Sprite.index = startFrame; Sprite.index <= endFrame; ++Sprite.index) {
					usedFlags |= sprite.flagMasks[Sprite.index];
				}

				for (Sprite.outCount = 0; Sprite.outCount < sprite.directionCount; ++Sprite.outCount) {
					// A direction whose image array already exists is skipped entirely, so images
					// are never rebuilt.
					if ((1 << Sprite.outCount & directionMask) != 0 && sprite.images[Sprite.outCount] == null) {
						if (sprite.images[Sprite.outCount] == null) {
							sprite.images[Sprite.outCount] = new Image[4];
						}

						for (int flip = 0; flip < 4; ++flip) {
							if ((1 << flip & usedFlags) != 0) {
								// Any positive reuseLimit makes each direction except 0 and
								// reuseDirection share reuseDirection's image for that flip.
								if (reuseLimit > 0 && Sprite.outCount > 0 && Sprite.outCount != reuseDirection) {
									sprite.images[Sprite.outCount][flip] = sprite.images[reuseDirection][flip];
								} else {
									// The extended layout builds one image per flip from frame 0,
									// placed at the decoded origin.
									sprite.images[Sprite.outCount][flip] = sprite.createImage(Sprite.outCount, 0, sprite.originX, sprite.originY, false, flip);
								}
							}
						}
					}
				}
			} else {
				for (Sprite.outCount = 0; Sprite.outCount < sprite.directionCount; ++Sprite.outCount) {
					if ((1 << Sprite.outCount & directionMask) != 0 && sprite.images[Sprite.outCount] == null) {
						if (sprite.images[Sprite.outCount] == null) {
							// Slot 4 * frame + flip holds each variant, so frame 2 with flip 1
							// goes into slot 9.
							sprite.images[Sprite.outCount] = new Image[sprite.frameCount * 4];
						}

						boolean doFlash = false;

						for (Sprite.index = startFrame; Sprite.index <= endFrame; ++Sprite.index) {
							for (int flip = 0; flip < 4; ++flip) {
								// Only plain frames of kind 0 get images, and only for the flip
								// bits set in that frame's mask.
								if ((1 << flip & sprite.flagMasks[Sprite.index]) != 0 && sprite.frameKind[Sprite.index] == 0) {
									int x = sprite.frameX[Sprite.index] & 255;
									int y = sprite.frameY[Sprite.index] & 255;
									// For direction 1 and up, frames below reuseLimit share
									// reuseDirection's images.
									if (Sprite.outCount > 0 && Sprite.index < reuseLimit) {
										sprite.images[Sprite.outCount][4 * Sprite.index + flip] = sprite.images[reuseDirection][4 * Sprite.index + flip];
									} else {
										sprite.images[Sprite.outCount][4 * Sprite.index + flip] = sprite.createImage(Sprite.outCount, Sprite.index, x, y, doFlash, flip);
										// Only the first image created for each direction is built
										// with doFlash false.
										doFlash = true;
									}
								}
							}
						}
					}
				}
			}
		}

	}
}
