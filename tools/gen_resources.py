#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ (run from anywhere).

All art and music are BLANK placeholders: PNGs are fully transparent, of the size the code
cuts from; MIDI files play three short notes; the bitmap font has blank glyphs, and every
text table holds placeholder glyph rows (small glyph indices), not real text.

Written now (start + main menu):
  logo/l0, l00, l000, l1, lhjbg, lhj0..6, last, more .png   splash and menu images
  j/n0..n6.png           digit strips (DrawUtil.sizeTable)
  logo/soundAsk, j/title, j/ui, j/ut, j/p  .a + .png        FrameAnimation sheets
  j/font.u               bitmap font (DrawUtil.loadFont)
  data/wi.d, piw.d, miw.d, wn.d, wm.d                       label and map tables
  j/<N>m.mid             music tracks (MidiPlayer)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GLYPHS = 32          # glyphs in the font; placeholder rows use indices below this
LABEL = (1, 2)       # placeholder glyph row
STAGES = 8           # stage ids 0..STAGES-1 have a name (wn.d) and a map room (wm.d)


def put(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, w, h, rgba=0):
    """<path>.png, w x h, one RGBA colour (0: transparent)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + struct.pack('>I', rgba) * w) * h
    put(path + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sheet(path, cells, frames, seqs=((0,),)):
    """FrameAnimation.load: <path>.a and a blank <path>.png covering every cell.
    .a: short 0, short 0 (no 6-byte cells or parts); ubyte cell count, cells [h, w, srcX, srcY]
    (all cut at 0,0; drawFrame reads w and h as signed bytes, so at most 127); ubyte frame count,
    each a ubyte part count and parts [cell, flip, dx, dy] (dx, dy signed); ubyte sequence count,
    each a ubyte length 2n, n repeat counts, then n frame indices."""
    assert all(0 < w < 128 and 0 < h < 128 for w, h in cells)
    b = struct.pack('>hhB', 0, 0, len(cells)) + b''.join(bytes((h, w, 0, 0)) for w, h in cells)
    b += bytes([len(frames)])
    for f in frames:
        b += bytes([len(f)]) + b''.join(struct.pack('>BBbb', c, 0, dx, dy) for c, dx, dy in f)
    b += bytes([len(seqs)]) + b''.join(bytes([2 * len(s)] + [1] * len(s) + list(s)) for s in seqs)
    put(path + '.a', b)
    png(path, max(w for w, h in cells), max(h for w, h in cells))


def frame_list(count, **frames):
    """count frames, empty (no parts) unless given as f<index>=[(cell, dx, dy), ...]."""
    return [frames.get('f%d' % i, []) for i in range(count)]


def shorts(row):
    return struct.pack('>%dh' % len(row), *row)


def rows_body(rows):
    return b''.join(bytes([len(r)]) + shorts(r) for r in rows)


def short_matrix(rows):
    """GraphicsUtil.readShortMatrix: short count, each row a ubyte length and shorts."""
    return struct.pack('>h', len(rows)) + rows_body(rows)


def short_cube(groups):
    """GraphicsUtil.readShortCube: short count, each group a ubyte row count and rows as above."""
    return struct.pack('>h', len(groups)) + b''.join(bytes([len(g)]) + rows_body(g) for g in groups)


def byte_matrix(rows):
    """GraphicsUtil.readByteMatrix: short count, each row a ubyte length and bytes."""
    return struct.pack('>h', len(rows)) + b''.join(bytes([len(r)]) + bytes(v & 255 for v in r) for r in rows)


def font(path, glyphs):
    """DrawUtil.loadFont: int byte count, then 18 bytes per 11x11 glyph (blank)."""
    put(path, struct.pack('>i', 18 * glyphs) + bytes(18 * glyphs))


def midi(path, notes=(60, 64, 67)):
    """Standard MIDI file, format 0, one track: the notes, a quarter note each."""
    trk = b''.join(bytes((0, 0x90, n, 64, 96, 0x80, n, 0)) for n in notes) + b'\0\xff\x2f\0'
    put(path, b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(trk)) + trk)


def main():
    # Splash (SplashScreen.load) and main menu (SplashScreen2.enter) images.
    for name, w, h in (('l0', 120, 60), ('l00', 120, 60), ('l000', 120, 60), ('lhjbg', 240, 320),
                       ('l1', 240, 320), ('last', 200, 120), ('more', 200, 120)):
        png('logo/' + name, w, h)
    for i in range(7):
        png('logo/lhj%d' % i, 60, 60)
    # Digit strips: cell k of strip i is k * width; digits 0..9, cells 10..13 for drawAligned
    # and drawDefaultIcon (n0 at 180, 40 x 22).
    for i, (w, h) in enumerate(((18, 22), (6, 8), (6, 7), (12, 17), (9, 12), (5, 7), (24, 31))):
        png('j/n%d' % i, w * 14, h)

    # Sound question: frame 0 the bottom bar at (120, 320), cells 0 and 1 the soft-key icons.
    sheet('logo/soundAsk', [(22, 20), (22, 20), (120, 30)], [[(2, -120, -30), (2, 0, -30)]])
    # Title scroll: 0 / 5 the left / right top caps, 1 the sliding roller (centred), 2 / 3 the
    # bottom caps.
    cap_l, cap_r = [(0, -12, -10)], [(0, 0, -10)]
    sheet('j/title', [(12, 20), (100, 12)], frame_list(6, f0=cap_l, f1=[(1, -50, -6)], f2=cap_l,
                                                       f3=cap_r, f5=cap_r))
    # UI / HUD: 0, 2, 3 skill-slot marks (centred); 1 the top-left HUD panel at (0, y), which
    # the skill page also draws as a slot; 9 / 10 the hp / stamina fills; 8 / 27 the bottom
    # bar's left half at (0, 320) and right half at (240, 320).
    slot = [(0, -8, -8)]
    sheet('j/ui', [(16, 16), (120, 50), (55, 5), (120, 32)],
          frame_list(28, f0=slot, f1=[(1, 0, 0)], f2=slot, f3=slot, f8=[(3, 0, -32)],
                     f9=[(2, 56, 8)], f10=[(2, 54, 19)], f27=[(3, -120, -32)]))
    # Menu icons (MenuScreen.levelData records 5/8): 0, 13, 15 backgrounds centred at (120, 160)
    # (240 x 254: 4-byte parts reach offsets -128..127 only);
    # 2..7 tab icons, 11, 12 item slots (centred); 16 the portrait frame at (162, 143).
    screen = [(0, dx, dy) for dx in (-120, 0) for dy in (-127, 0)]
    icon = [(1, -12, -12)]
    sheet('j/ut', [(120, 127), (24, 24), (60, 80)],
          frame_list(17, f0=screen, f13=screen, f15=screen, f16=[(2, -30, -72)],
                     **{'f%d' % i: icon for i in (2, 3, 4, 5, 6, 7, 11, 12)}))
    # Item and skill icons (MenuScreen.drawIcon): 16 frames, 20 x 20 from the top-left.
    sheet('j/p', [(20, 20)], [[(0, 0, 0)]] * 16)

    font('j/font.u', GLYPHS)
    # MenuScreen.frameTable[group][i]: rows per group cover the largest index read.
    put('data/wi.d', short_cube([[LABEL] * n for n in (1, 13, 20, 8, 1, 7, 6, 14, 5)]))
    put('data/piw.d', short_matrix([LABEL] * 8))    # GameWorld history labels 0..7
    put('data/miw.d', short_matrix([LABEL] * 13))   # SplashScreen2.menuIcons[menuItems[i]], values 1..12
    put('data/wn.d', short_matrix([LABEL] * STAGES))  # stage names by stage id
    # wm.d: room ranges [first, last] (rooms first..last drawn while first <= levelIndex < last),
    # then rooms [x, y, w, h, mark] in 30 px map units (mark -2 = quest room), row = stage id.
    put('data/wm.d', short_matrix([(0, STAGES)])
        + short_matrix([(i % 3 * 2, i // 3 * 2, 2, 2, 0) for i in range(STAGES + 1)]))

    # GameData2.loadArgs: the stage a new game starts on.
    put('id/arg.s', bytes([1]))

    # Music: 1 menu / sound off, 6 sound on; 2..5 for stage music (map level byte).
    for track in range(1, 7):
        midi('j/%dm.mid' % track)


if __name__ == '__main__':
    main()
