#!/usr/bin/env python3
"""Stand-in game data: writes two plain placeholder maps under stubs/host/data/ in the formats the client's
world/ readers parse (GatFile, GndFile, RswFile), and the tables the map entry reads:

- field01.{gat,gnd,rsw}, field02.{gat,gnd,rsw}: 40x40 flat cells, all walkable (type 0) but the few listed in
  BLOCKED; the ground is 20x20 GND cubes at height 0, one surface with texture placeholder/ground.bmp and one
  plain lightmap; RSW 2.1 with no water in reach, one light and no objects
- texture/placeholder/ground.bmp: a 32x32 plain 24-bit BMP
- texture/유저인터페이스/map/midgard.bmp: the world map, a plain sea with one solid square per map, where
  src/main/assets/worldmap_sections.json puts that map's section (WORLD)
- texture/유저인터페이스/basic_interface/sys_close_{off,on}.bmp: the title bar's close button, a plain 12x12
  square each, dark off and red on
- texture/effect/pok3.tga: the spark that Fire Bolt drops onto its target (SkillFxController), a plain 16x16
  orange square, 32-bit
- mapnametable.txt (map display names) and mp3nametable.txt (field01 plays BGM/01.mp3)

stubs/MapStub.kt reads the .gat files back for walkability. Run from the project root:
python3 stubs/gen_placeholder_maps.py
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "host", "data")
SIZE = 40
TEXTURE = "placeholder/ground.bmp"
BLOCKED = {
    "field01": [(15, 25), (16, 25), (17, 25), (25, 10), (25, 11)],
    "field02": [(10, 10), (11, 10), (12, 10)],
}
NAMES = {"field01": "Stand-in Field", "field02": "Stand-in Field 2"}
WORLD_SIZE = (128, 64)
WORLD = {"field01": (16, 16, 32, 32), "field02": (80, 16, 32, 32)}  # left, top, width, height


def fixed(text, length):
    return text.encode("ascii").ljust(length, b"\0")


def gat(blocked):
    out = b"GRAT" + bytes([1, 2]) + struct.pack("<ii", SIZE, SIZE)
    for y in range(SIZE):
        for x in range(SIZE):
            out += struct.pack("<4fi", 0, 0, 0, 0, 1 if (x, y) in blocked else 0)
    return out


def gnd():
    cubes = SIZE // 2
    out = b"GRGN" + bytes([1, 7]) + struct.pack("<iif", cubes, cubes, 10.0)
    out += struct.pack("<ii", 1, 80) + fixed(TEXTURE, 80)
    out += struct.pack("<iiii", 1, 8, 8, 1) + bytes([255]) * 64 + bytes(64 * 3)  # one lightmap: no shadow
    out += struct.pack("<i", 1) + struct.pack("<8f", 0, 1, 0, 1, 0, 0, 1, 1) + struct.pack("<hh", 0, 0)
    out += bytes([255, 255, 255, 255])
    out += struct.pack("<4fiii", 0, 0, 0, 0, 0, -1, -1) * (cubes * cubes)
    return out


def rsw(name):
    out = b"GRSW" + bytes([2, 1]) + fixed("", 40) + fixed(name + ".gnd", 40) + fixed(name + ".gat", 40)
    out += fixed("", 40)
    out += struct.pack("<fifffi", 10.0, 0, 1.0, 2.0, 50.0, 3)  # water below the flat ground: no water mesh
    out += struct.pack("<ii", 45, 45) + struct.pack("<3f", 1, 1, 1) + struct.pack("<3f", 0.3, 0.3, 0.3)
    out += struct.pack("<f", 0.5) + struct.pack("<iiii", -500, 500, -500, 500) + struct.pack("<i", 0)
    return out


def bmp(width, height, rgb):
    row = bytes([rgb[2], rgb[1], rgb[0]]) * width
    pixels = row * height
    header = b"BM" + struct.pack("<IHHI", 54 + len(pixels), 0, 0, 54)
    info = struct.pack("<IiiHHIIiiII", 40, width, height, 1, 24, 0, len(pixels), 2835, 2835, 0, 0)
    return header + info + pixels


def tga(width, height, rgb):
    header = struct.pack("<BBBHHBHHHHBB", 0, 0, 2, 0, 0, 0, 0, 0, width, height, 32, 0x28)  # top row first
    return header + bytes([rgb[2], rgb[1], rgb[0], 255]) * (width * height)


def world_bmp(sea, land):
    width, height = WORLD_SIZE

    def colour(x, y):
        on_land = any(l <= x < l + w and t <= y < t + h for l, t, w, h in WORLD.values())
        return bytes(reversed(land if on_land else sea))

    pixels = b"".join(colour(x, y) for y in reversed(range(height)) for x in range(width))  # bottom row first
    header = b"BM" + struct.pack("<IHHI", 54 + len(pixels), 0, 0, 54)
    info = struct.pack("<IiiHHIIiiII", 40, width, height, 1, 24, 0, len(pixels), 2835, 2835, 0, 0)
    return header + info + pixels


def write(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


for name, blocked in BLOCKED.items():
    write(name + ".gat", gat(set(blocked)))
    write(name + ".gnd", gnd())
    write(name + ".rsw", rsw(name))
write("texture/" + TEXTURE, bmp(32, 32, (110, 140, 80)))
write("texture/유저인터페이스/map/midgard.bmp", world_bmp((60, 90, 150), (110, 140, 80)))
write("texture/유저인터페이스/basic_interface/sys_close_off.bmp", bmp(12, 12, (70, 80, 110)))
write("texture/유저인터페이스/basic_interface/sys_close_on.bmp", bmp(12, 12, (200, 60, 60)))
write("texture/effect/pok3.tga", tga(16, 16, (255, 150, 40)))
write("mapnametable.txt", "".join("%s.rsw#%s#\n" % (n, t) for n, t in NAMES.items()).encode())
write("mp3nametable.txt", b"field01.rsw#bgm\\01.mp3#\n")
