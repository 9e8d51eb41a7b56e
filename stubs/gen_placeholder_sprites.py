#!/usr/bin/env python3
"""Stand-in game data: writes plain placeholder character sprites (SPR 2.0 + ACT 2.3, one solid shape
each) under stubs/host/data/sprite/ at the paths JobSprites names:

- the novice male body   sprite/인간족/몸통/남/초보자_남.{spr,act}  (a 24x48 block, feet at the origin)
- male head file 2       sprite/인간족/머리통/남/2_남.{spr,act}    (hair style 0 or 1; a 16x16 block)
- the ground shadow      sprite/shadow.{spr,act}                   (a 20x8 block at half alpha)
- the damage digits      sprite/이펙트/숫자.spr                     (0-9: ten 6x8 blocks, for the combat numbers)

Character ACTs hold 13 actions x 8 directions of one frame each; the body frame's attach point is where
the head's attach point goes. Run from the project root: python3 stubs/gen_placeholder_sprites.py
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "host", "data")


def spr(width, height, index, rgb, frames=1):
    """SPR 2.0: [frames] indexed frames filled with palette [index] = [rgb]; index 0 is the transparent colour."""
    out = b"SP" + bytes([0, 2]) + struct.pack("<HH", frames, 0)
    out += (struct.pack("<HH", width, height) + bytes([index]) * (width * height)) * frames
    palette = bytearray(1024)
    palette[0:4] = bytes([255, 0, 255, 0])
    palette[index * 4:index * 4 + 4] = bytes(rgb) + b"\0"
    return out + bytes(palette)


def act(actions, x, y, attach, alpha=255, delay=4.0):
    """ACT 2.3: [actions] actions of one frame, each one clip of sprite 0 centred at (x, y)."""
    out = b"AC" + bytes([3, 2]) + struct.pack("<H", actions) + bytes(10)
    for _ in range(actions):
        out += struct.pack("<i", 1) + bytes(32) + struct.pack("<i", 1)
        out += struct.pack("<iiii", x, y, 0, 0) + bytes([255, 255, 255, alpha])
        out += struct.pack("<fii", 1.0, 0, 0)
        out += struct.pack("<i", -1)  # event id: none
        out += struct.pack("<i", 1) + struct.pack("<iiii", 0, attach[0], attach[1], 0)
    out += struct.pack("<i", 0)  # no sounds
    out += struct.pack("<%df" % actions, *([delay] * actions))
    return out


def write(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


CHARACTER_ACTIONS = 13 * 8
body = "sprite/인간족/몸통/남/초보자_남"
write(body + ".spr", spr(24, 48, 1, (70, 110, 200)))
write(body + ".act", act(CHARACTER_ACTIONS, 0, -24, (0, -48)))
head = "sprite/인간족/머리통/남/2_남"
write(head + ".spr", spr(16, 16, 2, (230, 190, 150)))
write(head + ".act", act(CHARACTER_ACTIONS, 0, -8, (0, 0)))
write("sprite/shadow.spr", spr(20, 8, 1, (0, 0, 0)))
write("sprite/shadow.act", act(1, 0, 0, (0, 0), alpha=128))
write("sprite/이펙트/숫자.spr", spr(6, 8, 1, (255, 255, 255), frames=10))
