#!/usr/bin/env python3
"""Builds the program's bundled resources into src/main/resources.

Writes, in the formats the loaders read:
  /r.pk          the resource pack (ResourceCache.loadPack): the UI string table, an empty
                 embedded-resource map and no base URL section;
  /0.uct /1.uct  the two built-in themes (SettingsStore.applyThemeData): colour table, no images;
  /<id>.png      blank placeholder art for the image ids (SettingsStore.getLargeImage), the splash
                 logo (30) and the two probe images t and g (DeviceProfile).

Run from the repository root: python3 tools/make-resources.py
"""
import gzip
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# UI strings, by id. Each label is worded from what the code that reads it does with it.
# Ids 640 and up are the main canvas's own labels (App).
STRINGS = {
    1: "Back",
    2: "Folder:",
    3: "Options",
    4: "Back",
    5: "Add bookmark",
    6: "Add folder",
    7: "Edit",
    8: "Move up",
    9: "Move down",
    10: "Move to folder",
    11: "Delete",
    12: "Folder",
    13: "Bookmark added",
    14: "Bookmark saved",
    15: "Name and address must not be empty",
    16: "Save",
    17: "Edit bookmark",
    18: "Edit folder",
    19: "Select",
    20: "Delete this bookmark?",
    21: "Bookmarks",
    22: "Please enter a name",
    23: "Sync",
    24: "Open in new window",
    25: "Replace the existing bookmark?",
    26: "Add to speed dial",
    27: "A bookmark with this name exists",
    28: "Added",
    29: "Browse...",
    30: "Enter address",
    32: "Choose",
    35: "History",
    36: "Move to top",
    37: "Move to bottom",
    38: "Themes",
    39: "Use",
    41: "no free theme slot",
    43: "Theme installed",
    44: "Theme could not be installed",
    47: "not a valid theme file",
    52: "Current theme",
    59: "OK",
    60: "Delete",
    63: "Home page",
    65: "Saved",
    66: "Delete the selected file?",
    67: "Could not open ",
    94: "Options",
    96: "Paste",
    99: "Operation failed",
    102: "The form could not be sent",
    106: "Select to open",
    110: "Text",
    113: "Starting camera...",
    114: "Photo ",
    115: "No camera found",
    116: "Taking photo...",
    117: "Press 5 or the centre key to take a photo.",
    118: "Save keeps the photo for the form field.",
    119: "Retake discards it and starts again.",
    120: "Exit returns to the page.",
    122: "Choose file",
    123: "Take photo",
    124: "Yes",
    125: "No",
    130: "Tip: hold a number key to open its speed dial entry",
    131: "Tip: press a number key to open its speed dial entry",
    132: "File too large, the limit is ",
    133: "This file type is not accepted",
    140: "Untitled",
    141: "Save the login for this site?",
    142: "Update the saved login for this site?",
    143: "Error: ",
    144: "Connecting...",
    145: "Sending request...",
    146: "Receiving data...",
    147: "Connection timed out",
    148: "Server error",
    149: "Could not connect",
    150: "Starting...",
    151: "Loading ",
    152: "Please wait. ",
    153: "Loading was cancelled",
    154: "Loading, please wait...",
    155: "step ",
    156: " of 4",
    157: "Saving...",
    158: "Saving failed",
    159: "Retry",
    160: "Back",
    162: "Done",
    163: "Open in new window",
    164: "Input method",
    165: "Clear",
    166: "Close",
    167: "Delete",
    168: "Loading...",
    169: "Not enough storage space",
    185: "Page info",
    221: "Speed dial",
    222: "Edit speed dial",
    223: "Name",
    224: "Address",
    225: "Recommended",
    226: "More sites",
    227: "Already in speed dial",
    228: "Enter name and address",
    241: "Search",
    243: "not a valid theme",
    245: "Full screen",
    247: "Exit",
    252: "New window",
    254: "theme storage failed",
    255: "* kept as the path of its file",
    258: "Copy",
    260: "Find in page",
    263: "Play",
    264: "To phone",
    267: "Theme file missing",
    274: "Select text",
    282: "Menu",
    283: "Cancel",
    286: "OK",
    287: "Back",
    289: "Choose",
    290: "Previous",
    291: "Shoot",
    292: "Retake",
    293: "Accept",
    294: "Next",
    297: "Paste",
    298: "Input history",
    299: "Back",
    300: "Menu",
    301: "Scroll up",
    302: "Next window",
    303: "Scroll left",
    305: "Scroll right",
    306: "Previous page",
    307: "Scroll down",
    308: "Next page",
    309: "Reload",
    310: "Reload",
    311: "Copy link",
    312: "Windows",
    313: "Previous window",
    314: "History back",
    315: "Update",
    316: "Day mode",
    317: "Night mode",
    318: "Night mode",
    # the tip for the first shortcut key pressed (LocaleSupport.handleSpecialKey), 319-327 on the
    # keypad layout, 328-334 on the QWERTY one: the key the layout binds to the action, and the action
    319: "0: Back",
    320: "9: Next page",
    321: "7: Previous page",
    322: "*: Send form",
    323: "Windows",
    324: "3: Next window",
    325: "#2: Bookmarks",
    326: "#1: Copy link",
    327: "#4: Add bookmark",
    328: "M: Back",
    329: "U: Send form",
    330: "N: Next page",
    331: "V: Previous page",
    332: "I: Windows",
    333: "J: Copy link",
    334: "Y: Next window",
    337: "No text selected",
    341: "Not now",
    355: "Loading was cancelled",
    357: "Day mode",
    361: "Page source",
    362: "Delete this folder and its bookmarks?",
    363: "Home",
    364: "http://127.0.0.1/",
    365: "V9.5.0.449",
    366: "9.5.0.449",
    369: "0",
    370: "",
    371: "",
    372: "",
    376: "Back",
    377: "Switch theme",
    379: "Saved pages",
    384: "Switch the language to English?",
    385: "Switch the language to the default?",
    391: "Edit",
    392: "No suggestions",
    393: "Previous",
    395: "Shortcut keys",
    410: "Tap again to exit",
    416: "Downloads",
    419: "Day",
    420: "Night",
    421: "Go",
    426: "Next",
    427: "Back",
    428: "Select the file to send",
    429: "The image cannot be shown",
    430: "Not enough memory to open the file",
    439: "Choose file...",
    464: "Copy text",
    471: "Shortcut keys changed",
    472: "Save image",
    474: "Background colour",
    487: "The name must not contain ` or |",
    496: "Save for this session",
    497: "This is a secure page.",
    503: "Delete the selected downloads?",
    511: "Bookmarks",
    512: "Add bookmark",
    513: "Save image",
    524: "View",
    525: "New folder",
    526: "Delete",
    527: "Copy",
    528: "Paste",
    529: "Rename",
    530: "Properties",
    531: "Folder",
    532: "Size",
    533: "Modified",
    534: "Readable",
    535: "Writable",
    536: "Hidden",
    537: "Name",
    539: "Copy a file first",
    540: "Use this folder",
    541: "Close",
    542: "Choose",
    543: "View",
    544: "File pasted",
    550: "File copied",
    552: "Could not save the file",
    553: "A file with this name exists",
    555: " failed",
    559: "Download finished",
    560: "Stop this download?",
    562: "Pictures",
    563: "Music",
    564: "Themes",
    565: "Other",
    566: "Videos",
    574: "Page saved",
    575: "This saved page is out of date. Open it online:",
    576: "Download details",
    577: "Pause",
    578: "Resume",
    579: "Sort by",
    580: "Delete",
    581: "Waiting",
    582: "Paused",
    583: "Failed",
    584: "Also delete the file",
    585: "Details",
    586: "Saved as",
    587: "Downloaded",
    588: "Delete all",
    589: "Resumable",
    590: "Retry",
    592: "Delete finished",
    593: "Downloading",
    594: "Finished",
    595: "Start all",
    596: "Pause all",
    597: "By name",
    598: "By date",
    601: "Open",
    602: "Cloud",
    603: "Done",
    604: "Waiting",
    605: "Connecting",
    606: "Failed",
    607: "Paused",
    608: "Stopped",
    609: "Queued",
    610: "Saving",
    611: "Retrying",
    612: "Left:",
    613: "Time left",
    614: "Time left",
    615: "days",
    616: "s",
    617: "min",
    618: "h",
    619: "About",
    620: "Stop",
    621: "Refresh",
    622: "Rename",
    623: "Save as",
    624: "Fetch again",
    625: "Speed",
    626: "Done",
    627: "Total",
    628: "Preparing",
    629: "KB/s",
    630: "Unknown",
    631: "Resuming",
    632: "Server error",
    633: "Download paused",
    634: "The download could not start",
    635: "The memory card is full",
    636: "The file could not be written",
    637: "The connection was lost",
    638: "The server refused the download",
    # The main canvas's own labels (App).
    640: "Go",
    641: "More",
    642: "Close",
    643: "Details",
    644: "Next",
    645: "Open",
    646: "Clear",
    647: "Copy",
    648: "Paste",
    649: "Back",
    650: "Forward",
    651: "Reload",
    652: "Bookmarks",
    653: "Windows",
    654: "Next window",
    655: "Previous window",
    656: "Memory monitor",
    657: "Exit",
    658: "Please wait...",
    659: "Not enough memory",
    660: "Saved pages",
    661: "File manager",
    # The settings page's rows and choices (App.showSettings) and the settings submenu's rows.
    670: "Loading",
    671: "Through the server",
    672: "Direct",
    673: "Images",
    674: "Show",
    675: "Hide",
    676: "Font size",
    677: "Smallest",
    678: "Small",
    679: "Medium",
    680: "Large",
    681: "Larger",
    682: "Largest",
    683: "Remember logins",
    684: "Ask",
    685: "Always",
    686: "Never",
    687: "Theme colour",
    688: "Light grey",
    689: "Grey",
    690: "Purple",
    691: "Beige",
    692: "Pink",
    693: "Yellow",
    694: "Light blue",
    695: "Blue",
    696: "Saved pages folder",
    697: "Default settings",
    698: "Zoom off",
    699: "Zoom on",
    700: "No images",
    701: "Navigation 1",
    702: "Navigation 2",
    703: "Navigation 3",
    704: "Download folder",
    705: "Settings",
    706: "Done",
    707: "Save page",
}
STRING_COUNT = 708


def string_block():
    """int count, byte 0, UTF text (all strings joined), then count short lengths."""
    texts = [STRINGS.get(i, "") for i in range(STRING_COUNT)]
    joined = "".join(texts)
    out = struct.pack(">i", STRING_COUNT)
    encoded = java_utf(joined)
    if len(encoded) - 2 <= 0xFFFF:
        out += b"\x00" + encoded
    else:
        out += b"\x01" + struct.pack(">i", len(joined)) + b"".join(struct.pack(">H", ord(c)) for c in joined)
    for t in texts:
        out += struct.pack(">h", len(t))
    return out


def java_utf(s):
    """DataOutputStream.writeUTF: short length then modified UTF-8."""
    data = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            data += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return struct.pack(">H", len(data)) + bytes(data)


def resource_pack():
    """Header UTF, byte, byte, section count, UTF; then sections of (type byte, int length, data)."""
    strings = string_block()
    resources = struct.pack(">h", 0)
    out = java_utf("r.pk") + b"\x01\x00" + bytes([2]) + java_utf("")
    out += b"\x00" + struct.pack(">i", len(strings)) + strings
    out += b"\x01" + struct.pack(">i", len(resources)) + resources
    return out


# ---------------------------------------------------------------------------------------------
# Themes: int 64700, int 1, int 1, three UTFs (the name, a second text, and the header text that
# may carry "locale-" names), a short-prefixed
# body, then, gzip-compressed, short colour count + that many ints, then the image count byte
# (no images).
COLOR_COUNT = 494


def theme(name, background, text, line):
    colors = [text] * COLOR_COUNT
    for i in BACKGROUNDS:
        colors[i] = background
    for i in LINES:
        colors[i] = line
    body = b""
    out = struct.pack(">iii", 64700, 1, 1) + java_utf(name) + java_utf("") + java_utf(name)
    out += struct.pack(">h", len(body)) + body
    # after the header the theme is read through ByteReader, so the rest is gzip
    rest = struct.pack(">h", COLOR_COUNT) + b"".join(struct.pack(">i", c) for c in colors) + b"\x00"
    return out + gzip.compress(rest, mtime=0)


# Colour-table entries the code fills areas with (backgrounds: the fill* calls that follow them,
# 247 the page background, 389-396 copied from 17 for older themes, 458-465 the choice rows' bands,
# 488/489 the download bars, 198-201 the bands of the download list's tab headers, 326 the text of a
# list row on its focus band 25) and draws frames, lines, the focus frame (21, 25), the menus' frames
# (37, 38), shortcut boxes (43-50), greyed-out rows (31, 39), highlight bands (29, 53-56) and
# speed-dial cells (304-306) with; every other entry is used for text.
BACKGROUNDS = [3, 11, 17, 26, 28, 30, 43, 46, 49, 64, 65, 66, 151, 170, 173, 174, 189, 198, 199, 200, 201, 213, 247, 298, 304, 305, 306, 326, 336, 365,
               369, 389, 390, 391, 392, 393, 394, 395, 396, 430, 431, 444, 448, 449, 458, 459, 460, 461,
               462, 463, 464, 465, 466, 486, 487, 488, 489, 491]
LINES = [12, 21, 25, 29, 31, 37, 38, 39, 44, 47, 50, 53, 54, 55, 56, 57, 61, 62, 63, 142, 148, 167, 175, 176, 184, 186, 187, 197, 202,
         203, 215, 251, 252, 279, 291, 307, 323, 397, 417, 419, 420, 426, 427, 429, 432,
         440, 441, 442, 446, 447, 450, 451, 457, 481, 482, 483]
# the search box's engine tab (SuggestionMenu: its fill colours 434 and 436)
BACKGROUNDS += [434, 436]
# the pressed (or key-focused) toolbar button (Popup type 2) over its bar (323)
BACKGROUNDS += [423]
# the find bar (WordSuggester): its bands 152-161 behind the counter (414-416); the page's other hits
# are boxed in 414
BACKGROUNDS += list(range(152, 162))
LINES += [414]


# ---------------------------------------------------------------------------------------------
# Blank (fully transparent) PNG placeholders, and the one probe image.
def png(width, height, rgba=b"\x00\x00\x00\x00"):
    raw = b"".join(b"\x00" + rgba * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


IMAGE_SIZES = {11: (16, 16), 30: (96, 32)}


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"r.pk": resource_pack(),
             "0.uct": theme(STRINGS[419], 0xFFFFFF, 0x000000, 0x808080),
             "1.uct": theme(STRINGS[420], 0x202020, 0xE0E0E0, 0x808080),
             "t.png": png(1, 1),
             # DeviceProfile's alpha probe: a half-transparent red pixel reads back as 0 only on
             # phones that drop partly transparent pixels.
             "g.png": png(1, 1, b"\xff\x00\x00\x80")}
    for i in range(105):
        if 39 <= i <= 44:
            continue  # SettingsStore.getLargeImage never loads these ids
        w, h = IMAGE_SIZES.get(i, (16, 16))
        files["%d.png" % i] = png(w, h)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
