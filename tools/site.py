#!/usr/bin/env python3
"""Writes a small web site (a WML deck, two XHTML pages, a PNG) into the folder given and serves it
on 127.0.0.1 at the port given, with the WML content type: the pages the run and the tests load."""
import http.server, os, struct, sys, zlib

def png(width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))

PAGES = {
    "index.wml": """<?xml version="1.0"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml><card id="main" title="WML test">
<p>Hello from a WML deck.</p>
<p><img src="red.png" alt="red"/></p>
<p><a href="next.html">Next page</a></p>
</card></wml>
""",
    "index.html": """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html PUBLIC "-//WAPFORUM//DTD XHTML Mobile 1.0//EN" "http://www.wapforum.org/DTD/xhtml-mobile10.dtd">
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>XHTML test</title></head>
<body><p>Hello from an XHTML page.</p>
<p><img src="red.png" alt="red"/></p>
<p><a href="next.html">Next page</a></p>
<form action="next.html" method="get"><input type="text" name="q"/><input type="submit" value="Go"/></form>
</body></html>
""",
    "next.html": """<html><head><title>Second page</title></head>
<body><p>This is the second page.</p><a href="index.html">Back to the first</a></body></html>
""",
}

def write(folder):
    os.makedirs(folder, exist_ok=True)
    for name, text in PAGES.items():
        with open(os.path.join(folder, name), "w") as f:
            f.write(text)
    with open(os.path.join(folder, "red.png"), "wb") as f:
        f.write(png(24, 16, (220, 30, 30)))

if __name__ == "__main__":
    folder, port = sys.argv[1], int(sys.argv[2])
    write(folder)
    os.chdir(folder)
    handler = http.server.SimpleHTTPRequestHandler
    handler.extensions_map[".wml"] = "text/vnd.wap.wml"
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
