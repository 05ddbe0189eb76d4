#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/.

    python3 tools/makedata.py

Every file the game loads is made here, in its plainest working form: art is blank (flat boxes of
the size the code draws), each text is a short label of what the code uses it for, sounds are one
MIDI note, and the world is a small city that holds one of each thing the game's jobs need.
The formats follow the code that reads them (GameEngine: loadResource, take*Chunk, readShorts,
readInts, buildStringTable, runLoadStep, loadMenuAssets, loadSound; SpriteSheet.loadData).
Standard library only; the output is the same on every run.
"""
import math
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
OUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------------------------------------
# Containers (GameEngine.loadResource and the take* readers)
# ---------------------------------------------------------------------------------------------

def pack(entries):
    """u16 count of offsets (entries + 1), u32 offsets, then the entries back to back.
    An entry of size 0 stays null in the game (takeChunk returns null)."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    return head + b"".join(entries)


def byte_arrays(arrays):
    """takeByteArrays: u8 count, then per array u8 length and the bytes."""
    assert len(arrays) <= 255
    out = bytearray([len(arrays)])
    for a in arrays:
        assert len(a) <= 255, len(a)
        out.append(len(a))
        out += bytes(v & 255 for v in a)
    return bytes(out)


def short_arrays(arrays):
    """takeShortArrays: u8 count, then per array u8 length and that many s16 LE."""
    assert len(arrays) <= 255
    out = bytearray([len(arrays)])
    for a in arrays:
        assert len(a) <= 255, len(a)
        out.append(len(a))
        out += b"".join(struct.pack("<H", v & 0xFFFF) for v in a)
    return bytes(out)


def int_arrays(arrays):
    """takeIntArrays: u8 count, then per array u8 length and that many s32 LE."""
    assert len(arrays) <= 255
    out = bytearray([len(arrays)])
    for a in arrays:
        assert len(a) <= 255, len(a)
        out.append(len(a))
        out += b"".join(struct.pack("<I", v & 0xFFFFFFFF) for v in a)
    return bytes(out)


def sized(data):
    """takeSizedChunk: u8 length, then the bytes."""
    assert len(data) <= 255
    return bytes([len(data)]) + bytes(v & 255 for v in data)


def shorts(values):
    return b"".join(struct.pack("<H", v & 0xFFFF) for v in values)


def strings(texts):
    """buildStringTable: ISO-8859-1 strings, each ended by a 0 byte. A string that exists must
    not be empty: the code tests "no text" by identity with the literal ""."""
    for t in texts:
        assert t, "empty string"
    return b"".join(t.encode("latin-1") + b"\0" for t in texts)


# ---------------------------------------------------------------------------------------------
# Sprite sheets (SpriteSheet.loadData)
#
# SpriteSheet's words: a "frame" there is a module (one image rectangle), a "sequence" is a
# composed frame made of parts, an "element" is one step of an animation. Below: module,
# frame and animation.
# ---------------------------------------------------------------------------------------------

TRANSPARENT = 0x00000000
BLACK = 0xFF000000
WHITE = 0xFFFFFFFF


class Sheet:
    def __init__(self, palettes):
        self.palettes = palettes      # list of palettes, each a list of ARGB colours
        self.modules = []             # (width, height, pixel indices row-major)
        self.frames = []              # list of parts (module, x, y, flags)
        self.anims = []               # list of elements (frame, ticks, dx, dy, flags)

    def module(self, w, h, pixels):
        assert 0 <= w <= 255 and 0 <= h <= 255 and w * h <= 16384 and len(pixels) == w * h
        self.modules.append((w, h, pixels))
        return len(self.modules) - 1

    def frame(self, parts):
        assert 1 <= len(parts) <= 255
        self.frames.append(parts)
        return len(self.frames) - 1

    def anim(self, elements):
        assert 1 <= len(elements) <= 127 and all(e[1] > 0 for e in elements)
        self.anims.append(elements)
        return len(self.anims) - 1

    def box_frame(self, w, h, x, y, index=1):
        """One frame showing a blank box of w x h whose top-left is at (x, y) from the anchor.
        Boxes over 16384 pixels (the decoder's buffer) are cut into bands."""
        band = max(1, min(h, 16384 // max(w, 1)))
        parts = []
        for top in range(0, h, band):
            bh = min(band, h - top)
            parts.append((self.module(w, bh, box_pixels(w, bh, index)), x, y + top, 0))
        return self.frame(parts)

    def to_bytes(self):
        out = bytearray()
        out += struct.pack("<I", 0x400)                 # flags word 1: parts at s16 offsets
        out += struct.pack("<H", len(self.modules))
        out += bytes(m[0] for m in self.modules)
        out += bytes(m[1] for m in self.modules)
        parts = [p for f in self.frames for p in f]
        out += struct.pack("<H", len(parts))
        out += bytes(p[0] & 255 for p in parts)
        out += b"".join(struct.pack("<h", p[1]) for p in parts)
        out += b"".join(struct.pack("<h", p[2]) for p in parts)
        out += bytes((p[3] & 0x3F) | ((p[0] >> 8) << 6) for p in parts)
        out += struct.pack("<H", len(self.frames))
        out += bytes(len(f) for f in self.frames)
        elems = [e for a in self.anims for e in a]
        out += struct.pack("<H", len(elems))
        out += bytes(e[0] & 255 for e in elems)
        out += bytes(e[1] for e in elems)
        out += bytes(e[2] & 255 for e in elems)
        out += bytes(e[3] & 255 for e in elems)
        out += bytes((e[4] & 0x3F) | ((e[0] >> 8) << 6) for e in elems)
        out += struct.pack("<H", len(self.anims))
        out += bytes(len(a) for a in self.anims)
        out += struct.pack("<I", 0x01000000)            # flags word 2: indexed pixels
        size = len(self.palettes[0])
        assert 2 <= size <= 16 and 1 <= len(self.palettes) <= 16
        out += struct.pack("<H", 0x8888)                # palette entries are ARGB8888
        out += bytes([len(self.palettes), size])
        for pal in self.palettes:
            assert len(pal) == size
            out += b"".join(struct.pack("<I", c) for c in pal)
        out += struct.pack("<H", 0x64F0)                # pixels: one byte per run
        shift = (size - 1).bit_length()
        for w, h, pixels in self.modules:
            data = rle(pixels, shift)
            out += struct.pack("<H", len(data)) + data
        return bytes(out)


def rle(pixels, shift):
    """Compression 0x64F0: each byte holds a palette index in its low `shift` bits and the run
    length less one above them."""
    longest = (255 >> shift) + 1
    out = bytearray()
    i = 0
    while i < len(pixels):
        run = 1
        while i + run < len(pixels) and pixels[i + run] == pixels[i] and run < longest:
            run += 1
        out.append(pixels[i] | (run - 1) << shift)
        i += run
    return bytes(out)


def box_pixels(w, h, index=1):
    """A blank box: colour `index` with a one-pixel border of colour 2, so boxes side by side
    stay apart."""
    if w < 3 or h < 3:
        return [index] * (w * h)
    return [2 if x in (0, w - 1) or y in (0, h - 1) else index for y in range(h) for x in range(w)]


def palettes_for(colour):
    """Four palettes (the code switches among palettes 0..3): transparent, the sheet's colour
    in four shades, black border, white."""
    r, g, b = colour >> 16 & 255, colour >> 8 & 255, colour & 255
    out = []
    for k in (100, 75, 130, 55):
        c = 0xFF000000 | min(255, r * k // 100) << 16 | min(255, g * k // 100) << 8 | min(255, b * k // 100)
        out.append([TRANSPARENT, c, BLACK, WHITE])
    return out


def box_sheet(colour, size, count, anchor="centre", anim_len=1):
    """A blank sheet with `count` modules, frames and animations: frame i is a box of `size`
    showing module i, animation i shows frame i (anim_len steps of 2 ticks). The anchor is the
    box's centre, or its bottom middle ("feet") for things standing on the map."""
    s = Sheet(palettes_for(colour))
    w, h = size
    x, y = (-(w // 2), -h) if anchor == "feet" else (-(w // 2), -(h // 2))
    for i in range(count):
        m = s.module(w, h, box_pixels(w, h))
        s.frame([(m, x, y, 0)])
    for i in range(count):
        s.anim([(i, 2, 0, 0, 0)] * anim_len)
    return s


# ---------------------------------------------------------------------------------------------
# Fonts (/c). drawText: glyph = charMap[code] for codes above 32; space advances by the width of
# frame 0 plus the gap (x of frame 0's part); the line height is frame 0's height.
# ---------------------------------------------------------------------------------------------

# Upper-case letters, digits and signs, 3 x 5 dots each (lower case uses the upper-case glyph).
GLYPHS = {
    "A": ".#. #.# ### #.# #.#", "B": "##. #.# ##. #.# ##.", "C": ".## #.. #.. #.. .##",
    "D": "##. #.# #.# #.# ##.", "E": "### #.. ##. #.. ###", "F": "### #.. ##. #.. #..",
    "G": ".## #.. #.# #.# .##", "H": "#.# #.# ### #.# #.#", "I": "### .#. .#. .#. ###",
    "J": "..# ..# ..# #.# .#.", "K": "#.# #.# ##. #.# #.#", "L": "#.. #.. #.. #.. ###",
    "M": "#.# ### #.# #.# #.#", "N": "##. #.# #.# #.# #.#", "O": ".#. #.# #.# #.# .#.",
    "P": "##. #.# ##. #.. #..", "Q": ".#. #.# #.# ##. .##", "R": "##. #.# ##. #.# #.#",
    "S": ".## #.. .#. ..# ##.", "T": "### .#. .#. .#. .#.", "U": "#.# #.# #.# #.# ###",
    "V": "#.# #.# #.# #.# .#.", "W": "#.# #.# #.# ### #.#", "X": "#.# #.# .#. #.# #.#",
    "Y": "#.# #.# .#. .#. .#.", "Z": "### ..# .#. #.. ###",
    "0": "### #.# #.# #.# ###", "1": ".#. ##. .#. .#. ###", "2": "##. ..# .#. #.. ###",
    "3": "##. ..# .#. ..# ##.", "4": "#.# #.# ### ..# ..#", "5": "### #.. ##. ..# ##.",
    "6": ".## #.. ### #.# ###", "7": "### ..# .#. .#. .#.", "8": "### #.# ### #.# ###",
    "9": "### #.# ### ..# ##.",
    ".": "... ... ... ... .#.", ",": "... ... ... .#. #..", ":": "... .#. ... .#. ...",
    ";": "... .#. ... .#. #..", "!": ".#. .#. .#. ... .#.", "?": "##. ..# .#. ... .#.",
    "-": "... ... ### ... ...", "+": "... .#. ### .#. ...", "/": "..# ..# .#. #.. #..",
    "(": ".#. #.. #.. #.. .#.", ")": ".#. ..# ..# ..# .#.", "$": ".## ##. .#. .## ##.",
    "'": ".#. .#. ... ... ...", '"': "#.# #.# ... ... ...", "*": "... #.# .#. #.# ...",
    "%": "#.# ..# .#. #.. #.#", "<": "..# .#. #.. .#. ..#", ">": "#.. .#. ..# .#. #..",
    "=": "... ### ... ### ...", "#": "#.# ### #.# ### #.#", "&": ".#. #.# .#. #.# .##",
    "_": "... ... ... ... ###", "[": "##. #.. #.. #.. ##.", "]": ".## ..# ..# ..# .##",
}
GLYPH_ORDER = sorted(GLYPHS)     # frame 1 + i shows GLYPH_ORDER[i]; frame 0 is the space

# Font palettes: transparent, letter colour, black shadow. The code picks palettes 0..3.
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFF60FF60, 0xFF80C0FF]


def char_map():
    """/c chunk 6, SpriteSheet.charMap: 256 bytes, character code -> glyph frame (0 = none)."""
    m = bytearray(256)
    for i, ch in enumerate(GLYPH_ORDER):
        m[ord(ch)] = 1 + i
        if ch.isalpha():
            m[ord(ch.lower())] = 1 + i
    return bytes(m)


def font_sheet(scale):
    """Frame 0 is the space (a transparent module; its part x is the gap between letters);
    frame 1 + i is glyph GLYPH_ORDER[i], drawn with a one-pixel shadow."""
    s = Sheet([[TRANSPARENT, c, BLACK] for c in FONT_COLOURS])
    gw, gh = 3 * scale + 1, 5 * scale + 1
    space = s.module(2 * scale, gh, [0] * (2 * scale * gh))
    s.frame([(space, scale // 2 + 1, 0, 0)])
    for ch in GLYPH_ORDER:
        rows = GLYPHS[ch].split()
        on = lambda x, y: 0 <= x < 3 * scale and 0 <= y < 5 * scale and rows[y // scale][x // scale] == "#"
        pixels = [1 if on(x, y) else 2 if on(x - 1, y - 1) else 0 for y in range(gh) for x in range(gw)]
        s.frame([(s.module(gw, gh, pixels), 0, 0, 0)])
    s.anim([(0, 1, 0, 0, 0)])
    return s


# ---------------------------------------------------------------------------------------------
# Sounds (/n) and pictures (PNG)
# ---------------------------------------------------------------------------------------------

def midi(note, ticks=24):
    """A type-0 MIDI file with one note (the loop plays MIDI when the data starts with MThd)."""
    track = bytes([0x00, 0x90, note, 0x50, ticks, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def png(w, h, rgba):
    """An RGBA PNG of w x h filled with one colour, written with zlib."""
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Texts (/o). Table 0 = /o 39 (menus and game messages), table 1 = /o 0..37 (one per mission)
# or /o 38 (credits and splash), table 2 = /o 40 (word search).
# ---------------------------------------------------------------------------------------------

MAIN_TEXT = {
    0: "Loading...",                 # loading caption (drawProgressBar, map render)
    2: "Sound?", 3: "Sound off", 4: "Sound on",            # first menu after loading
    5: "Press 5",                    # title prompt, promotion prompt
    7: "-",                          # menu id 7 = no title / no soft key (not drawn)
    8: "New game", 9: "Continue", 10: "Extras", 11: "More games", 12: "Options",
    13: "Help", 14: "About", 15: "Exit",                   # main menu
    17: "Abandon job",               # pause menu, while a convoy job runs
    18: "Yes", 19: "No",             # quit-to-menu answers; buy/sell toggles in layout lists
    20: "Exit the game?", 21: "No", 22: "Yes",
    23: "Abandon this job?", 24: "No", 25: "Yes",
    26: "Quit the mini-game?", 27: "No", 28: "Yes",
    29: "Start over? Saved progress is lost.", 30: "No", 31: "Yes",
    32: "Word search", 33: "Memory game",                  # Extras
    34: "Sound: ", 35: "Vibration: ", 36: "Controls: ",    # Options (value appended)
    37: "off", 38: "low", 39: "medium", 40: "high",        # sound levels
    41: "off", 42: "on",                                   # vibration
    43: "steer", 44: "point",                              # control schemes 1 and 0
    45: "Done", 46: "Back", 47: "Select", 48: "Next",      # soft keys
    # Help pages: strings 49-56, pages split by a line that is only "*".
    49: "HELP", 50: "Walk or drive with the arrows or 2 4 6 8. 5 attacks, 0 talks or acts.",
    51: "*", 52: "The pause menu (right soft key) holds the city map and the mission briefing.",
    53: "*", 54: "Shops, trade points and properties open with 0 when you stand at them.",
    55: "*", 56: "Extras: word search and memory game.",
    58: "Visit the promotion?",      # promotion prompt after the ending
    64: "-", 65: "/", 66: "+",       # number separators; minus/plus touch boxes in layouts
    67: "Resume", 68: "City map", 69: "Briefing", 70: "Quit to menu", 71: "Properties",  # pause
    72: "Press 5",                   # game-over screen bottom line
    76: "Quit to the main menu?",
    77: "0",                         # hint drawn by an interaction target
    78: "Ammo 1", 79: "Ammo 2", 80: "Ammo 3", 81: "Pickup 4", 82: "Pickup 5",
    83: "cash", 84: "Skill up", 85: "Wanted down", 86: "Item", 87: "Health",   # pickups
    89: "Wanted",                    # wanted level +/- message
    91: "Press 0",                   # interaction prompt
    92: "OK",
    93: "Game over", 94: "Boss",     # captions
    104: "Follow the target", 105: "Too far", 106: "Too close", 107: "Keep up",
    108: "Chase the target", 109: "Tail the target", 112: "Time left", 114: "Pay up",
    115: "Mission complete", 116: "Mission failed", 117: "Press 5",
    118: "Job complete", 119: "Job failed",
    120: "Convoy lost. Retry?", 121: "Give up", 122: "Retry",
    134: "The target got away",      # failure reason
    139: "Next stop",                # convoy route point reached
    146: "Cash: ",
    147: "Buy", 148: "Sell",         # trade buttons
    183: "Buy for ",                 # shop confirm: "Buy for $N ?"
    184: "Health +30", 185: "Clear wanted", 186: "Ammo 2", 187: "Ammo 3", 188: "Ammo 4",
    189: "Bodyguard",                # shop items
    205: "Not enough money", 207: "You are not wanted", 208: "Health is full",
    212: "Too many bodyguards",
    225: "Item",                     # scripted purchase (shows string cueB)
    226: "Scripted item", 227: "Scripted item 2",
    228: "Scripted item text", 229: "Scripted item text 2",
    237: "Pay the ransom?", 238: "No", 239: "Pay",
    240: "Convoy job for $1000?", 241: "Accept", 242: "Decline",
    243: "Property", 244: "Upgrade ", 245: "Sell", 246: "Upgraded",
    247: "Sell this property?", 248: "Property sold", 249: "Buy this property?",
    250: "No", 251: "Yes",
    252: "Take this car?", 253: "Trade", 254: "Take it",
    255: "The end. Keep playing?", 256: "Main menu", 257: "Keep playing",
    307: "Ending A", 308: "Ending A, part 2", 309: "Ending B", 310: "Ending B, part 2",
    355: "Skip", 356: "Success: ", 357: "poor", 358: "fair", 359: "good", 360: "great",
    361: "perfect",
    366: "Memory game",              # mini-game title; property summary count label
    367: "Pay to skip?", 368: "No", 369: "Pay",
    370: "Time is up. Again?", 371: "Leave", 372: "New board",
    373: "Leave the word search?", 374: "Leave", 375: "Continue",
    376: "Memory game won", 377: "Take the photo", 378: "Photo taken",
    379: "Vehicle wrecked", 380: "Time is up",
}
for i in range(7):
    MAIN_TEXT[150 + i] = "Good %d" % (i + 1)                 # trade goods (drawn as icons)
    MAIN_TEXT[175 + i] = "Good %d for sale" % (i + 1)        # trade goods, layout kind 6
for i in range(6):
    MAIN_TEXT[190 + i] = "Shop item %d" % (i + 1)            # shop, layout kind 6
for i in range(18):
    MAIN_TEXT[157 + i] = "Zone %d" % i                       # zone name on entering it
for i in range(5):
    MAIN_TEXT[231 + i] = "Property %d" % (i + 1)             # property names
for i, icon in enumerate([0, 40, 49, 51, 50, 45, 46, 54, 53, 57, 55, 56, 0, 0]):
    MAIN_TEXT[293 + i] = "Map legend %d" % (i + 1)           # city map legend
for i in range(40):
    MAIN_TEXT[311 + i] = "Mission %d" % i                    # mission names
MAIN_COUNT = 400


def main_text():
    return [MAIN_TEXT.get(i, "Text %d" % i) for i in range(MAIN_COUNT)]


def credits_text():
    """/o 38, read as table 1 by the About screen (129 lines; line 2 gets MIDlet-Version; a
    line starting "-" is a gap, "*" hides it) and by the splash (lines 21-28 joined)."""
    lines = ["ABOUT", "GloftAMGA", "Version ", "-", "A city game for MIDP 2.0 phones,",
             "played on a 240 x 298 touch screen.", "-", "PROGRAM", "Version B of the game",
             "-", "DATA", "tools/makedata.py", "-", "PLACEHOLDERS", "Art, text and sound",
             "are blank placeholders", "-", "-", "-", "-", "-"]
    lines += ["This", "build", "runs", "on", "placeholder", "data", "from", "makedata."]
    while len(lines) < 128:
        lines.append("-" if len(lines) % 2 else "Credits line %d" % len(lines))
    lines.append("THE END")
    return lines


# Word search (table 2): words 0-66 (A-Z, at most 13 letters, all different); none holds a B or
# a C, whose letter codes (letter - 'A' = 1, 2) the board uses as its free mark and the text
# code as escapes.
WORDS = ("STREET ROAD MONEY HOUSE LORRY PHONE MAP DEAL SHOP TRADE TOWN PARK GANG HEIST TAXI "
         "SIREN ALARM DRIVER ROUTE GUARDS MARKET GOODS VALUE PROFIT LOAN RENT SAFE VAULT LOOT "
         "GUARD PATROL RADIO SIGNAL MOTOR ENGINE WHEEL TIRE FUEL GARAGE TUNNEL HARDWARE HOTEL "
         "DINER WAITER TOKEN SHADOW NIGHT LIGHT STORM RIVER PORT MOTEL HIGHWAY PLAZA TOWER "
         "SQUARE ALLEY QUEEN KING JOKER DOLLAR EURO POUND YEN ISLAND HILL WATER").split()
WORD_TEXT = {67: "Word search", 68: "Round", 69: "Time", 70: "Score", 71: "Words",
             72: "TNRSLDMPHGKWYFV",     # letters that fill the free cells
             73: "AEIOU",
             74: "Find the words hidden in the grid. Select their letters one after another."}


def word_text():
    words = WORDS[:67]
    assert len(words) == 67 and len(set(words)) == 67
    assert all(w.isalpha() and w.isupper() and len(w) <= 9 and "B" not in w and "C" not in w for w in words)
    return words + [WORD_TEXT[i] for i in range(67, 75)]
