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
        self.types = []               # module type bytes (0 drawn; 0xFE a fence, never drawn)
        self.frames = []              # list of parts (module, x, y, flags)
        self.anims = []               # list of elements (frame, ticks, dx, dy, flags)

    def module(self, w, h, pixels, kind=0):
        assert 0 <= w <= 255 and 0 <= h <= 255 and w * h <= 16384 and len(pixels) == w * h
        self.modules.append((w, h, pixels))
        self.types.append(kind)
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
        pixels = box_pixels(w, h, index)
        parts = []
        for top in range(0, h, band):
            bh = min(band, h - top)
            parts.append((self.module(w, bh, pixels[top * w:(top + bh) * w]), x, y + top, 0))
        return self.frame(parts)

    def to_bytes(self):
        out = bytearray()
        typed = any(self.types)
        out += struct.pack("<I", 0x400 | typed << 7)    # flags word 1: parts at s16 offsets,
        out += struct.pack("<H", len(self.modules))     # 0x80: module type bytes
        out += bytes(m[0] for m in self.modules)
        out += bytes(m[1] for m in self.modules)
        if typed:
            out += bytes(self.types) + bytes(len(self.modules))   # types, then unread bytes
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


def box_sheet(colour, size, count):
    """A blank sheet of `count` boxes of `size`: frame i shows module i centred on the point
    it is drawn at, animation i shows frame i."""
    s = Sheet(palettes_for(colour))
    w, h = size
    for i in range(count):
        s.frame([(s.module(w, h, box_pixels(w, h)), -(w // 2), -(h // 2), 0)])
        s.anim([(i, 2, 0, 0, 0)])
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
    1: "SHOP", 6: "MARKET", 16: "OFFER", 57: "Money:",      # layout titles (/p chunk 1)
    62: "Next: the city",            # level loading screen heading
    63: "Tip: the pause menu holds the city map and the briefing.",   # loading screen tip
    126: "A new life starts in the city. Find the marker to begin.",   # new-game story page
    64: "-", 65: "/", 66: "+",       # number separators; minus/plus touch boxes in layouts
    67: "Resume", 68: "City map", 69: "Briefing", 70: "Quit to menu", 71: "Properties",  # pause
    72: "Press 5",                   # game-over screen bottom line; dialog "next" prompt
    73: "Skip",                      # dialog left soft key: skip the text
    76: "Quit to the main menu?",
    77: "0",                         # hint drawn by an interaction target
    78: "Ammo 1", 79: "Ammo 2", 80: "Ammo 3", 81: "Pickup 4", 82: "Pickup 5",
    83: "cash", 84: "Skill up", 85: "Wanted down", 86: "Item", 87: "Health",   # pickups
    89: "Wanted",                    # wanted level +/- message
    91: "Press 0",                   # interaction prompt
    92: "OK",
    93: "Game over", 94: "Boss",     # captions
    95: "No ammo",                   # no weapon has ammo left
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
    226: "The item", 228: "The item the mission asks you to buy.",   # scripted purchase
    237: "Pay the ransom?", 238: "No", 239: "Pay",
    240: "Convoy job for $1000?", 241: "Accept", 242: "Decline",
    243: "Property", 244: "Upgrade ", 245: "Sell", 246: "Upgraded",
    247: "Sell this property?", 248: "Property sold", 249: "Buy this property?",
    250: "No", 251: "Yes",
    252: "A street dealer", 253: "Trade", 254: "Win him over",   # deal menu: memory game, trade
    255: "The end. Keep playing?", 256: "Main menu", 257: "Keep playing",
    307: "The story is over.", 308: "Thanks for playing.", 309: "Game over.", 310: "Try again.",
    351: "Chapter 2", 352: "The story goes on with the other character.",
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
    MAIN_TEXT[196 + i] = "Car %d" % (i + 1)                  # car names (unit types)
for i in range(18):
    MAIN_TEXT[157 + i] = "Zone %d" % i                       # zone name on entering it
for i in range(5):
    MAIN_TEXT[231 + i] = "Property %d" % (i + 1)             # property names
# City map legend (string: icon of sprite 1): 293 heading, 295: 40 property, 294: 49, 298: 50,
# 297: 51, 299: 45, 300: 46, 301: 54, 302: 53, 303: 57 market 2 / job, 304: 55 shop,
# 305: 56 market, 306: 47/48 convoy.
MAIN_TEXT.update({293: "LEGEND", 294: "Map icon 49", 295: "Property", 296: "Map icon",
                  297: "Map icon 51", 298: "Map icon 50", 299: "Map icon 45", 300: "Map icon 46",
                  301: "Map icon 54", 302: "Map icon 53", 303: "Job", 304: "Shop",
                  305: "Market", 306: "Convoy"})
MISSION_NAMES = {0: "The walk", 1: "The run", 2: "The deal", 3: "The end", 4: "Errand", 6: "The ransom",
                 37: "Free play", 38: "Job", 39: "Jobs"}
for i in range(40):                                          # mission names (38, 39 = the jobs)
    MAIN_TEXT[311 + i] = MISSION_NAMES.get(i, "Mission %d" % i)
MAIN_COUNT = 400


def main_text():
    return [MAIN_TEXT.get(i, "Text %d" % i) for i in range(MAIN_COUNT)]


def credits_text():
    """/o 38, read as table 1 by the About screen (129 lines; line 2 gets MIDlet-Version; a
    line starting "-" is a gap, "*" hides it) and by the splash (lines 21-28 joined)."""
    lines = ["ABOUT", "GloftAMGA", "Version ", "-", "A city game for", "MIDP 2.0 phones", "-",
             "PROGRAM", "Version B", "-", "DATA", "tools/makedata.py", "-", "PLACEHOLDERS",
             "Art, text and sound", "are placeholders", "-", "-", "-", "-", "-"]
    lines += ["This", "build", "runs", "on", "placeholder", "data", "from", "makedata."]
    while len(lines) < 128:
        lines.append("-" if len(lines) % 2 else "Credits line %d" % len(lines))
    lines.append("THE END")
    return lines


# Word search (table 2): words 0-66 (A-Z, at most 9 letters, all different; none holds a B or
# a C). The game takes words of up to 13 letters, and two that share a row of the list at most
# 19 together, which any two of 9 keep. The board keeps each letter as its character byte, 1
# marking a free cell.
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


# ---------------------------------------------------------------------------------------------
# /e chunks 0-2: the game tables read at boot (runLoadStep stage 1)
# ---------------------------------------------------------------------------------------------

LEVEL_OP_LEN = 7      # every level-script command takes 7 shorts (byteH), args at +1..+6
CAMERA_OP_LEN = 4     # every camera-script command takes 4 bytes (byteI), args at +1..+3


def tables_bytes():
    """takeByteArrays(0), in the order runLoadStep assigns them."""
    return byte_arrays([
        [40, 30, 20, 10] + [10] * 12,              # 0 byteA: rank weights (roll 0..99)
        [0, 10, 20, 30, 40, 40],                   # 1 byteB: chase chance by progress (index percent * 6 / 100)
        [1] * 8,                                   # 2 dataB
        [0, 12, 30, 6, 4, 4, 4, 4],                # 3 chargeRates: rounds per clip, slots 0-4
        [0, 1, -1, 2] * 4,                         # 4 Sprite.turnOffsets: 4 tries per row
        [10] * 80,                                 # 5 dataA: crime weight per type and level
        [10] * 8,                                  # 6 byteD: wanted decay seconds per level
        [30] * 8,                                  # 7 byteC: wanted escalation seconds
        [5] * 8,                                   # 8 byteE: memory-game skip price / 100
        [v for k in range(7) for v in (20 + 10 * k, 20, 10, 10)],  # 9 byteF: goods price, stock
        [START_AREA - 1, START_AREA, START_AREA + 1],   # 10 byteG: areas for random passers-by
        [LEVEL_OP_LEN] * 40,                       # 11 byteH: level-script command lengths
        [CAMERA_OP_LEN] * 13,                      # 12 byteI: camera-script command lengths
        [1] * 8,                                   # 13 byteJ
    ])


def tables_shorts():
    """takeShortArrays(1). Directions: 16 headings, 0 = right, 4 = up (screen y down)."""
    def dirs(scale):
        return [v for d in range(16) for v in (round(scale * math.cos(2 * math.pi * d / 16)),
                                                 -round(scale * math.sin(2 * math.pi * d / 16)))]
    # (sprite slot, weight, name string 196 + row: taking the car picks that row of the speed
    # and gear tables, Sprite.level)
    unit_types = [v for t in range(10) for v in (9 + t % 9, 10, 196 + t % 6)]
    return short_arrays([
        dirs(256),                                 # 0 Sprite.dirVectors: velocity per heading
        dirs(2),                                   # 1 Sprite.altDirVectors: heading signs, small
                                                   #   steps (spark offsets in px)
        [1500] * 8,                                # 2 projectileSpeed: damage x 100 per type
        [1000] * 8,                                # 3 tileB: others' time between shots
        [100] * 8,                                 # 4 tileC: others' shot speed (x 125/256 px)
        [4] * 8,                                   # 5 tileD: spread of others' shots
        [1] * 8,                                   # 6 sprites1
        [100] * 8,                                 # 7 chargeLimits (a divisor)
        [100] * 8,                                 # 8 sprites3: the player's shot speed
        [2] * 8,                                   # 9 sprites4: spread of the player's shots
        unit_types,                                # 10 frameData = spawnData: unit types
        [1] * 8,                                   # 11 tileSet
        [5, 0, 10, 0, 2, 0, 3, 0, 4, 0, 20, 0, 10, 0, 10, 0],  # 12 priceTable: shop prices / 100
        [],                                        # 13 levelFlags2: no /mm chunks
        [1000, 200] * 3,                           # 14 baseValues: market cash per team
    ])


def tables_ints():
    """takeIntArrays(2)."""
    return int_arrays([
        [1000] * 12,                               # 0 animDelays: passers-by's top speed per type
                                                   #   (Sprite.spawn's topSpeed; the player walks at 1792)
        [100, 200, 400, 800, 1600, 3200, 6400, 12800],  # 1 levelThresholds: wanted levels
        [160000] * 5,                              # 2 colorTable: squared cull distance per list
        [0xFF505050, 0xFF808080, 0xFF307030, 0xFF3050A0],  # 3 clipStack: minimap colours
    ])


# ---------------------------------------------------------------------------------------------
# Boot and menu packs
# ---------------------------------------------------------------------------------------------

def sine_table():
    """/a chunk 0: 256 ints, sine(a) = table[a & 255] at scale 256. The code moves heading h
    (0 right, 4 up, as Sprite.dirVectors) by x = sine(256 - 16h), y = sine(64 - (256 - 16h)),
    so table[0] is the peak: the table is a cosine."""
    return b"".join(struct.pack("<i", round(256 * math.cos(2 * math.pi * i / 256))) for i in range(256))


def title_sheets():
    """/t: 0 = menu backdrop (frame 0 fills the 240 x 298 screen, frame 1 is the title box,
    frame 2 the level loading picture), 1 = intro animation (animation 0 ends after 16 ticks),
    2 = still splash picture. All are drawn at the screen centre (120, 149)."""
    back = Sheet(palettes_for(0x203050))
    back.box_frame(240, 298, -120, -149)
    back.box_frame(200, 60, -100, -130)
    back.box_frame(240, 298, -120, -149)
    back.anim([(0, 1, 0, 0, 0)])
    intro = Sheet(palettes_for(0x604020))
    intro.box_frame(160, 80, -80, -40)
    intro.anim([(0, 4, 0, 0, 0)] * 4)
    still = Sheet(palettes_for(0x305030))
    still.box_frame(240, 298, -120, -149)
    still.anim([(0, 1, 0, 0, 0)])
    return [back.to_bytes(), intro.to_bytes(), still.to_bytes()]


def fonts():
    """/c: 0 = big font (menus), 1-4 = the four fonts the level loader makes, 5 = dialog and
    word-search font, 6 = charMap."""
    font = font_sheet(2).to_bytes()
    return [font] * 6 + [char_map()]


def sounds():
    """/n: 25 sounds (index = entry). 0 title music, 1 engine (looped), 2 mission start,
    4 complete, 5 failed, 8-11 memory-game tones, 12 paid skip, 13 wrong key, 14 wanted down,
    17 menu click, 18 healed, 19 ammo, 20 photo."""
    return [midi(60 + i) for i in range(25)]


def pictures():
    """The PNGs the gameplay screen loads: speech bubbles and fence icons over the player,
    and the touch marker animation."""
    files = {}
    for i in range(1, 5):
        files["chat%d.png" % i] = png(24, 30, (255, 255, 255, 160))
    for i in range(1, 3):
        files["fence%d.png" % i] = png(20, 20, (255, 200, 0, 160))
    for name, size in (("big", 40), ("medium", 30), ("small", 20), ("block", 10)):
        files[name + ".png"] = png(size, size, (255, 255, 255, 96))
    return files


def promo_pack():
    """/dataIGP (the promotion screen, PromoMenu): chunk 0 text blocks, 2 eight icons,
    3-5 game thumbnails, 6 title image, 7-9 item images. An image record is u16 length + PNG."""
    labels = ["GAME ONE", "GAME TWO", "GAME THREE", "OPERATOR OFFER", "NEW GAMES", "BEST SELLERS",
              "MORE", "OPEN LINK", "GET IT", "ITEM 1", "ITEM 2", "ITEM 3", "ITEM 4", "ALL NEW",
              "ITEM 5", "ITEM 6", "ITEM 7", "ITEM 8", "ALL BEST", "GAME OF THE WEEK", "ACTION",
              "OPERATOR"]
    text = b""
    ends = []
    for label in labels:
        text += label.encode("latin-1") + b"\0"          # the last byte of a block is dropped
        ends.append(len(text))
    block0 = (struct.pack("<HH", 0, len(text)) + text + struct.pack("<HH", 0, len(labels))
              + shorts(ends[:-1]))

    def images(*sizes):
        return b"".join(struct.pack("<H", len(p)) + p for p in (png(w, h, (90, 90, 160, 255)) for w, h in sizes))

    icons = images((12, 16), (12, 16), (12, 16), (12, 16), (16, 12), (16, 12), (64, 24), (24, 24))
    return pack([block0, b"", icons, images((64, 48)), images((64, 48)), images((64, 48)),
                 images((120, 60)), images(*[(24, 24)] * 4), images(*[(24, 24)] * 4),
                 images(*[(24, 24)] * 3)])


JAD = """MIDlet-1: GloftAMGA, , GloftAMGA
MIDlet-Name: GloftAMGA
MIDlet-Vendor: GloftAMGA
MIDlet-Version: 1.0.0
MicroEdition-Configuration: CLDC-1.1
MicroEdition-Profile: MIDP-2.0
URL-GANG: http://localhost/promo/game1
URL-MMN: http://localhost/promo/game2
URL-BRBO: http://localhost/promo/game3
URL-OPERATOR: http://localhost/promo/operator
URL-PROMO: http://localhost/promo/offer
URL-PT: OPERATOR OFFER\\nON THIS MACHINE
URL-WN: http://localhost/promo/new
URL-WN-RF07: http://localhost/promo/new/1
URL-WN-DOGZ: http://localhost/promo/new/2
URL-WN-DRIV: http://localhost/promo/new/3
URL-WN-BUBA: http://localhost/promo/new/4
URL-BS: http://localhost/promo/best
URL-BS-BBRK: http://localhost/promo/best/1
URL-BS-STTH: http://localhost/promo/best/2
URL-BS-ASP3: http://localhost/promo/best/3
URL-BS-MHMP: http://localhost/promo/best/4
URL-GOTW: http://localhost/promo/week
URL-ACTION: http://localhost/promo/action
"""


# ---------------------------------------------------------------------------------------------
# The world. 40 areas in 8 columns x 5 rows, each 704 x 704 px = 32 x 32 tiles of 22 px.
# Every area uses map block 0 and record group 0 (animMap low 5 bits); the interaction points
# carry their own area, so they stand only in the start area.
# ---------------------------------------------------------------------------------------------

TILE = 22
START_AREA = 27                  # a new game starts in area 27 (column 3, row 3), resetState2
ROAD, PAVEMENT, BUILDING, WATER = 0, 1, 2, 3   # tile index = minimap/terrain class (paletteBits)


def block_tiles():
    """Map block 0: a road cross through the middle (so roads meet the neighbours' roads),
    one building in each quarter, pavement around."""
    def tile(x, y):
        if 14 <= x <= 17 or 14 <= y <= 17:
            return ROAD
        if (3 <= x <= 10 or 21 <= x <= 28) and (3 <= y <= 10 or 21 <= y <= 28):
            return BUILDING
        return PAVEMENT
    return [tile(x, y) for y in range(32) for x in range(32)]


def area_layout():
    """/h layout chunk: bytes 5..44 = animMap[40]: bits 0-4 map block and record group, bits
    5-7 the area's team (the trade prices' row, 0..2). Areas get teams 1 and 2 only: row 0 is
    also the street traders' row, which updateStats refills from byteF with no market cash."""
    return bytes(5) + bytes((0 | (1 + a % 2) << 5) for a in range(40))


def tile_map():
    """/h map chunk: 2 unread bytes, 18 blocks x 1024 tile indices, 18 x 256 bytes of 2-bit
    flip codes (none)."""
    blocks = bytes(block_tiles()) + bytes(17 * 1024)
    return bytes(2) + blocks + bytes(18 * 256)


def tileset():
    """/g: the tileset (frame t shows tile t; a flat 22 x 22 box per class) and 2 bits per tile
    index giving its class (tile t has class t & 3)."""
    colours = [0x606060, 0xA0A090, 0x805030, 0x3050C0]
    s = Sheet([[TRANSPARENT] + [0xFF000000 | c for c in colours] + [BLACK]] * 2)
    for c in range(4):
        s.module(TILE, TILE, [1 + c] * (TILE * TILE))
    for t in range(256):
        s.frame([(t & 3, 0, 0, 0)])
    s.anim([(0, 1, 0, 0, 0)])
    return [s.to_bytes(), bytes([0x1B] * 64)]


# Places (record type 10): mission markers and the (place, area) arguments of scripts.
# Pavement runs along tile rows and columns 0-2, 11-13, 18-20 and 29-31 (px 0-65, 242-307,
# 396-461, 638-703); the road cross is at 308-395. Interaction points answer within 50 px.
PLACES = [(264, 130), (440, 130), (264, 580), (440, 580), (30, 30), (670, 30), (30, 670), (670, 670),
          (280, 670)]    # 8: where the ransom's kidnapper stands (no mission's marker)
SPAWNS = [(275, 275, 0), (420, 275, 8), (275, 420, 0), (420, 420, 8)]   # record type 2


def record(kind, rows):
    """One block of a record group: u8 type, u16 count, u8 fields, then the shorts."""
    fields = len(rows[0])
    assert fields <= 11 and all(len(r) == fields for r in rows)
    return bytes([kind]) + struct.pack("<H", len(rows)) + bytes([fields]) + shorts(v for r in rows for v in r)


def world_records():
    """/f: the record file, one group (group 0, used by every area). Block types: 0 road nodes,
    2 spawn points, 3 map decor, 5 pickups, 6 parked cars, 8 interaction points,
    9 passer-by spawn points, 10 places."""
    c, e = 352, (11, 693)
    # node: x, y, 8 signed bytes (unused here), exits: 2 bits per direction (0 right, 1 up,
    # 2 left, 3 down): bit 2d = way out, bit 2d+1 = may link to the next area.
    nodes = [(c, c, 0x55), (e[1], c, 0x10 | 0x03), (e[0], c, 0x01 | 0x30),
             (c, e[0], 0x40 | 0x0C), (c, e[1], 0x04 | 0xC0)]
    s = START_AREA
    # interaction points: x, y, frame, id | state << 4, area, then the box the player must touch
    # (Sprite.tick, state 10): x and y offset from the point, width, height (a 40 x 40 box)
    points = [
        (100, 275, 0, 0, s, -20, -20, 40, 40),      # 0 shop
        (220, 275, 1, 1, s, -20, -20, 40, 40),      # 1 market
        (470, 275, 2, 3, s, -20, -20, 40, 40),      # 3 property (the first of five)
        (590, 275, 3, 8, s, -20, -20, 40, 40),      # 8 convoy offer
        (100, 430, 4, 9, s, -20, -20, 40, 40),      # 9 job (level 38), character 1 only
        (590, 430, 5, 10, s, -20, -20, 40, 40),     # 10 jobs (levels 39-43), character 1 only
    ]
    blocks = [
        record(0, [(x, y, 0, 0, 0, 0, 0, 0, 0, 0, bits) for x, y, bits in nodes]),
        record(2, SPAWNS),
        # x, y, module, frame, flip, area, anim, ...; the fence lies across the east pavement column
        record(3, [(150, 150, -1, 0, 0, -1, -1, 0, 0), (671, 153, -1, FENCE_FRAME, 0, -1, -1, 0, 0)]),
        record(5, [(630, 275, 1, -1)]),                           # x, y, item type, area (-1 any)
        # x, y, unit type, direction: on the west road, off the convoy's way north
        record(6, [(180, 352, 1, 0)]),
        # no barriers (type 7): the code spawns them as state-10 actors numbered like the
        # interaction points, and every state-10 actor reads its entry from the interaction-point
        # table, so a barrier would hide point 0 and act as that point itself.
        record(8, points),
        record(9, [(275, 100, 0, 0, 0), (420, 600, 0, 0, 0)]),
        record(10, [(x, y, 24 | 24 << 8, 0) for x, y in PLACES]),
    ]
    count = sum(struct.unpack_from("<H", b, 1)[0] for b in blocks)
    return struct.pack("<H", count) + b"".join(blocks)


# Sprite slots: the size of each slot's blank boxes (most code draws them by composed frame,
# centred on the point it gives; people stand on it, the dialog portrait (8) hangs from it;
# cars (9-17) are centred and long along their heading (car_size); sprite 5 (memory game)
# draws modules 0-8 at 50 x 50 and 9-17 at 18 x 18).
SLOT_SIZE = {0: (16, 16), 1: (8, 8), 2: (16, 16), 3: (24, 24), 4: (12, 20), 6: (14, 22),
             7: (14, 22), 8: (60, 60), 18: (12, 12), 19: (16, 16), 20: (44, 44), 21: (14, 6),
             24: (24, 24), 25: (24, 24), 27: (12, 20), 28: (12, 20),
             13: (10, 12)}     # convoy cars (unit type 4): small, so that the convoy's formation
                               # (createUnit, startLevel) leaves the player in the first checkpoint
SLOT_COLOUR = {0: 0xC0C0C0, 1: 0xFFFF00, 2: 0xFF4040, 5: 0x40A0FF, 6: 0xFF8000, 8: 0xE0C0A0,
               18: 0x40FF40, 20: 0x704020, 21: 0x202020}
FEET = {6, 7, 8, 27, 28}
# The fence, a decor frame of slot 20 (the code leaves frames 58-64 out of what it draws over a
# climbing player): its first part, a module of type 0xFE, is what the map collision reads as a
# fence; the second is the drawn box.
FENCE_FRAME, FENCE_SIZE = 58, (66, 6)


def car_size(frame):
    """A car seen from above, drawn by its heading (frame = heading, 0 right, 4 up): long along
    the heading. The player gets in from a point half the car's size to its side (Sprite.
    updateTargetPosition), which must lie within 1.25 x half the car's width at heading 0 (its
    spawn frame, dims[2]) of the car's point (EntityLogic.handleAction 1)."""
    h = frame % 16
    return (24, 16) if h in (0, 1, 7, 8, 9, 15) else (16, 24) if h in (3, 4, 5, 11, 12, 13) else (20, 20)


def slot_sheet(slot):
    """A blank sheet for sprite slot `slot`: 64 boxes (module i, frame i) and 256 animations
    (animation i shows frame i % 64 for 2 ticks)."""
    s = Sheet(palettes_for(SLOT_COLOUR.get(slot, 0x8080FF if 9 <= slot <= 17 else 0xFF80FF)))
    for i in range(64):
        if (slot, i) == (20, FENCE_FRAME):
            w, h = FENCE_SIZE
            s.frame([(s.module(w, h, [1] * (w * h), 0xFE), -(w // 2), -(h // 2), 0),
                     (s.module(w, h, box_pixels(w, h)), -(w // 2), -(h // 2), 0)])
            continue
        if slot == 5:
            w, h = (50, 50) if i < 9 else (18, 18)
        else:
            w, h = SLOT_SIZE.get(slot, car_size(i) if 9 <= slot <= 17 else (16, 16))
        x, y = (-(w // 2), -h) if slot in FEET else (0, 0) if slot in (5, 8) else (-(w // 2), -(h // 2))
        # sprite 0 frame 2 is the HUD's lit wanted-level pip (drawSlotRow), frame 0 the unlit one
        s.frame([(s.module(w, h, box_pixels(w, h, 3 if (slot, i) == (0, 2) else 1)), x, y, 0)])
    for i in range(256):
        s.anim([(i % 64, 2, 0, 0, 0)])
    return s.to_bytes()


def loading_bar():
    """/p chunk 0, sprite 30: the level loading picture, drawn at (120, 149) under a clip that
    grows from the left to x = 223. The bar is 28 blocks of 8 x 12: SpriteSheet skips a block
    outside the clip, and MicroEmulator's drawRGB ignores the clip, so one box would show full."""
    s = Sheet(palettes_for(0xC00000))
    block = s.module(8, 12, box_pixels(8, 12))
    s.frame([(block, -114 + 8 * k, 120, 0) for k in range(28)])
    s.anim([(0, 1, 0, 0, 0)])
    return s.to_bytes()


def layouts():
    """/p chunk 1, mapTiles: layout command lists drawn under the shop (lists 3-7), market
    (5, 8-11) and scripted purchase (5, 7, 12-14) menus. Commands: 0 fillRect(colour, x, y, w, h);
    1 drawRect(same); 2 text(string id, palette, x, y, width, anchor); 3 label(kind, palette, x,
    y, width, anchor), kinds: 0-5 shop prices, 6 focused item's text, 7 money, 10 "buy for",
    13-19 market prices, 20-26 market stock, 41 purchase price. Anchor 1 centre, 2 middle,
    8 right. Palette -1 = the menu's colour."""
    def text(sid, x, y, anchor=3):
        return [2, sid, -1, x, y, 220, anchor]

    def label(kind, x, y, anchor=3):
        return [3, kind, -1, x, y, 220, anchor]

    backdrop = [0, 0x202040, 0, 18, 240, 254, 1, 0xFFFFFF, 4, 74, 231, 176]
    money = text(57, 8, 40, 2) + label(7, 232, 40, 10)
    lists = [[] for _ in range(15)]
    lists[3] = backdrop + text(1, 120, 60)                         # shop
    lists[4] = money
    lists[5] = label(6, 120, 264)                                   # focused item's text
    lists[6] = [v for k in range(6) for v in label(k, 232, 111 + 22 * k, 10)]
    lists[7] = label(10, 120, 264)                                  # "Buy for $N ?"
    lists[8] = backdrop + text(6, 120, 60)                         # market
    lists[9] = money
    lists[10] = [v for k in range(7) for v in label(13 + k, 160, 111 + 22 * k, 10) + label(20 + k, 232, 111 + 22 * k, 10)]
    lists[11] = text(18, 60, 264) + text(19, 180, 264)
    lists[12] = backdrop + text(16, 120, 60)                        # scripted purchase
    lists[13] = money
    lists[14] = label(41, 120, 200)
    return int_arrays(lists)


# ---------------------------------------------------------------------------------------------
# The story (/e chunks 3-13) and the texts of each mission (/o 0-37)
#
# A level script is a list of commands of LEVEL_OP_LEN shorts: the opcode, then its arguments.
# Command 0 is a header that never runs: [objective, marker place, marker area]. Each later
# command is the current objective; it ends when its rule is met (checkTrigger) or at once for
# the commands that chain on (19 briefing, 30 money, 14/15/27 timers, ...). At the end of the
# script the level's completion commands (/e chunk 5) run. Places are (place, area) pairs:
# record type 10 entries of the area's record group.
# ---------------------------------------------------------------------------------------------

LEVELS = 44                 # 0-37 story, 38 repeatable job, 39-43 its variants


def cmd(op, *args):
    assert len(args) < LEVEL_OP_LEN
    return [op] + list(args) + [0] * (LEVEL_OP_LEN - 1 - len(args))


def story():
    """Level scripts (foreground), completion commands (levelCommands) and the text table of
    each level. Text 0 is the briefing title, 1.. the lines the script shows; 4-7 are the
    memory game's hints in every table (read as table 1 while a level runs).

    A new game enables level 0 (bitFlags) and shows table-0 text 126. The chain:
    0 walk (then 39 starts 1 at once, with no commit: no reward) -> 1 timed run, can fail
    (failure and retry at its marker); its end opens the shop, market, property, convoy and job
    points (completion opcode 5) and level 2 -> 2 scripted purchase (objective 33); its end switches to the next chapter (opcode 9: texts 351, 352, character 1)
    and opens level 3 -> 3 the last walk, then the ending (38); its end opens level 37 ->
    37 "keep playing" after the ending (resetGame runs it); it opens levels 4, 5 and 6 -> 4 a
    repeatable job; 5 the word search (script command 7, objective 7), marker at place 1;
    6 the ransom (objective 6), marker at place 7: a dialog tells to skip the call, then its
    cut-in (command 22, camera script 0: the camera pans to place 8, then a call, text 1) spawns
    the kidnapper (spawn script 0) only when the player skips it (left soft key); read to its
    end instead, it leaves no kidnapper and the mission fails. Then a dialog, and key 0 next to
    him offers to pay.
    Text 0 of a level is its briefing (command 19; the pause menu's briefing shows it).
    Levels 38 and 39-43 are the jobs of interaction points 9 and 10."""
    s = START_AREA
    scripts, commands, texts = {}, {}, {}
    scripts[0] = [cmd(0, 0, s), cmd(19, 0), cmd(20, 1, 0, 0), cmd(4, 0, 2, s, -1), cmd(39)]
    texts[0] = ["Walk to the marked place south of the start.", "Go to the marked place."]
    scripts[1] = [cmd(0, 1, s), cmd(19, 0), cmd(20, 1, 0, 0), cmd(27, 8), cmd(4, 0, 3, s, -1), cmd(30, 1000)]
    commands[1] = [5, 0, 5, 1, 5, 3, 5, 8, 5, 9, 5, 10, 3, 2]
    texts[1] = ["Run to the marked place south of here before the clock runs out.",
                "Reach the place within 8 seconds."]
    scripts[2] = [cmd(0, 2, s), cmd(19, 0), cmd(20, 1, 0, 0), cmd(33, 0, 6, s, 0, 226, 800)]
    commands[2] = [3, 3, 9, s, 1, 351, 0, 352, 0]
    texts[2] = ["Buy the item at the marked place in the south-west corner.",
                "Go to the marked place and buy the item there."]
    scripts[3] = [cmd(0, 4, s), cmd(19, 0), cmd(20, 1, 0, 0), cmd(4, 0, 5, s, -1), cmd(38, 1)]
    commands[3] = [3, 37]
    texts[3] = ["Walk to the marked place in the north-east corner.", "One last walk, then the story ends."]
    scripts[37] = [cmd(0, 0, s), cmd(19, 0), cmd(20, 1, 0, 0)]
    commands[37] = [3, 4, 3, 5, 3, 6]
    texts[37] = ["The story is over. The city is yours.", "The story is over. The city is yours."]
    scripts[4] = [cmd(0, 3, s), cmd(19, 0), cmd(4, 0, 1, s, -1), cmd(30, 250)]
    commands[4] = [3, 4]
    texts[4] = ["Reach the marked place and get paid.", "Reach the place and get paid."]
    scripts[5] = [cmd(0, 1, s), cmd(19, 0), cmd(7), cmd(30, 500)]
    texts[5] = ["Find the hidden words.", "Find the hidden words."]
    scripts[6] = [cmd(0, 7, s), cmd(19, 0), cmd(20, 8, 0, 0), cmd(22, 0, -1, 0), cmd(20, 2, 0, 0), cmd(6, 0, 200),
                  cmd(20, 3, 0, 0), cmd(30, 100)]
    texts[6] = ["A man is held for ransom. Pay $200 to the kidnapper.",
                "A call: the kidnapper wants his money.",
                "He waits at the marked place. Press 0 next to him to pay.", "He is free.",
                "A call comes. Skip it (left soft key) while the camera moves, to meet him."]
    for level in [38] + list(range(39, LEVELS)):
        scripts[level] = [cmd(0, 0, s), cmd(19, 0), cmd(4, 0, 3, s, -1), cmd(30, 250)]
    hints = ["Watch the symbols.", "Repeat them with 2 4 6 8.", "Wrong key: start over.", "0 pays to skip one."]
    tables = []
    for level in range(38):
        own = texts.get(level, ["Mission %d" % level, "Mission %d text" % level])
        t = (own + ["Mission %d text %d" % (level, i) for i in range(len(own), 4)])[:4] + hints + own[4:]
        t += ["Mission %d text %d" % (level, i) for i in range(len(t), 16)]
        tables.append(t)
    # The repeatable jobs read text chunk 10 (level 38) and 25 (levels 39+).
    for chunk in (10, 25):
        tables[chunk][0:2] = ["Reach the marked place and get paid.", "Reach the place and get paid."]
    rows = [[v for c in scripts.get(level, [cmd(0, 0, s)]) for v in c] for level in range(LEVELS)]
    cmds = [commands.get(level, []) for level in range(LEVELS)]
    return rows, cmds, tables


# Camera scripts (/e 6) of command 22, CAMERA_OP_LEN bytes a command: 4 pans the camera to a
# place (mode 3: place, area), 10 shows text [1] of the level.
CAMERA_SCRIPTS = [[4, 3, 8, START_AREA, 10, 1, 0, 0]] + [[] for _ in range(7)]
# Spawn scripts (/e 4), run when the player skips a command-22 cut-in: 3 spawns a person
# (sheet, palette, place, area, weapon, state, route -1 = none), tagged with the next group id.
SPAWN_SCRIPTS = [[3, 6, 0, 8, START_AREA, 0, 0, -1]] + [[] for _ in range(7)]


def level_tables():
    """/e: 0-2 boot tables; 3 level scripts; 4 spawn scripts; 5 completion commands; 6 camera
    scripts; 7 header; 8 routes; 9 (unread); 10 speedTable and 11 statsTable of the world
    objects; 12 market stats; 13 property prices."""
    rows, cmds, _ = story()
    header = [0, 1, 0, 0, 0, START_AREA, 0, START_AREA, 1, START_AREA, 2]
    # header: /h layout chunk, /h map chunk, /g tileset chunk, /f record chunk, level-table
    # offset n (chunks 3+n..5+n), start area, start spawn point, then the (area, spawn point)
    # pairs used after an arrest and after death.
    # convoy routes (animData), (road node, area) pairs: from the start area's centre north to
    # the centre of the area above; the first pair is where the convoy starts
    routes = [[0, START_AREA, 3, START_AREA, 0, START_AREA - 8]] * 5
    # Per vehicle level, indexed by gear + 1 (Sprite.adjustThrottle): speeds [0] reverse top
    # speed (negative), [1] neutral (0), [2..6] top speed of gears 1-5; accels [0] reverse step
    # (negative), [1] neutral (0: the first step out of neutral, either way, uses this row),
    # [2] gear 1 and the brake, [3..6] gears 2-5.
    speeds = [[-1000, 0, 800, 1500, 2200, 2800, 3300]] * 6
    accels = [[-150, 0, 200, 150, 120, 100, 80]] * 6
    # level 3 is also the convoy's car (startLevel): it pulls away as fast as the convoy's own
    # cars (createUnit: about 500 a step), which start right behind it
    accels[3] = [-150, 0, 600, 500, 450, 400, 350]
    # market stats (statsB), per good j and team t (entry j * 3 + t): price, price spread,
    # stock, stock spread; a stock without spread is kept: trades move it and it regrows by one
    # at each refresh (updateStats)
    market = [v for j in range(7) for t in range(3) for v in (10 + 5 * j, 5, 10, 0)]
    properties = [v for h in range(5) for v in (5 + 5 * h, 50 + 25 * h, 250 + 250 * h)]   # price/100, income, upgrade
    return [
        tables_bytes(), tables_shorts(), tables_ints(),
        short_arrays(rows),
        byte_arrays(SPAWN_SCRIPTS),
        short_arrays(cmds),
        byte_arrays(CAMERA_SCRIPTS),
        sized(header),
        byte_arrays(routes),
        byte_arrays([[0]]),
        short_arrays(speeds),
        short_arrays(accels),
        sized(market),
        bytes([len(properties)]) + shorts(properties),
    ]


def texts():
    """/o: 0-37 mission texts, 38 credits, 39 main texts (table 0), 40 word search."""
    _, _, tables = story()
    return [strings(t) for t in tables] + [strings(credits_text()), strings(main_text()),
                                          strings(word_text())]


def world_files():
    return {
        "d": pack([slot_sheet(s) for s in range(0, 6)]),
        "i": pack([slot_sheet(s) for s in range(6, 8)]),
        "j": pack([slot_sheet(8)]),
        "k": pack([slot_sheet(s) for s in range(9, 18)]),
        "l": pack([slot_sheet(s) for s in range(18, 21)]),
        "m": pack([slot_sheet(s) for s in range(21, 29)]),
        "p": pack([loading_bar(), layouts()]),
        "e": pack(level_tables()),
        "f": pack([world_records()]),
        "g": pack(tileset()),
        "h": pack([area_layout(), tile_map()]),
        "mm": pack([bytes(4)]),
        "o": pack(texts()),
    }


# ---------------------------------------------------------------------------------------------
# Writing
# ---------------------------------------------------------------------------------------------

def files():
    out = {
        "a": pack([sine_table()]),
        "b": pack([box_sheet(0xFFE000, (12, 12), 1).to_bytes()]),
        "c": pack(fonts()),
        "n": pack(sounds()),
        "t": pack(title_sheets()),
        "dataIGP": promo_pack(),
        "GloftAMGA.jad": JAD.encode("latin-1"),
    }
    out.update(pictures())
    out.update(world_files())
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files().items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-16s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
