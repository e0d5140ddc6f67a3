#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ (run from anywhere).

All art and music are BLANK placeholders: PNGs are fully transparent (bodies and a few menu
frames one flat colour), of the size the code cuts from; MIDI files play three short notes; the
bitmap font has blank glyphs, and every text table holds placeholder glyph rows (small glyph
indices), not real text.

Written now (start + main menu):
  logo/l0, l00, l000, l1, lhjbg, lhj0..6, last, more .png   splash and menu images
  j/n0..n6.png           digit strips (DrawUtil.sizeTable)
  logo/soundAsk, j/title, j/ui, j/ut, j/p  .a + .png        FrameAnimation sheets
  j/font.u               bitmap font (DrawUtil.loadFont)
  data/wi.d, piw.d, miw.d, wn.d, wm.d                       label and map tables
  j/<N>m.mid             music tracks (MidiPlayer)
Stage 1 (stage()): data/init, cef, im, hun, bibf, t, shop, myhd, hero, enemy, sp1, nh .d;
  id/n.s; map/w1.m, m1.m, mpm1/mpc1.png; a/ah<id>.a + ap<id/10>.png per map object;
  a/hero.n, dl<part>.c + part PNGs, face.a, effect.a; scripts id/id0, id1, id10..12, id150 .a
Story (events()): data/ev1, ev2 .d (Dialog's event rows); stage 2: map/w2.m, data/sp2.d,
  script id/id13.a; text screen id/tt0.s over j/tt0.png
Menus (menus(), item_rows, BAG, SKILLS): gear rows, the start bag, skills 2..5, a/w2 part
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


def sheet(path, cells, frames, seqs=((0,),), rgba=0):
    """FrameAnimation.load: <path>.a and a blank <path>.png (one colour rgba) covering every cell.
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
    png(path, max(w for w, h in cells), max(h for w, h in cells), rgba)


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
    # Menu icons (MenuScreen.pageLayouts records 5/8): 0 the background centred at (120, 160)
    # (240 x 254: 4-byte parts reach offsets -128..127 only), opaque, so a menu page clears the
    # page before it; 13, 15 (drawn over pages 2 and 5) empty;
    # 2..7 tab icons, 11, 12 item slots (centred); 16 the portrait frame at (162, 143).
    screen = [(0, dx, dy) for dx in (-120, 0) for dy in (-127, 0)]
    icon = [(1, -12, -12)]
    sheet('j/ut', [(120, 127), (24, 24), (60, 80)],
          frame_list(17, f0=screen, f16=[(2, -30, -72)],
                     **{'f%d' % i: icon for i in (2, 3, 4, 5, 6, 7, 11, 12)}), rgba=0x203040ff)
    # Item and skill icons (MenuScreen.drawIcon): 16 frames, 20 x 20 from the top-left.
    sheet('j/p', [(20, 20)], [[(0, 0, 0)]] * 16)

    font('j/font.u', GLYPHS)
    # MenuScreen.frameTable[group][i]: rows per group cover the largest index read.
    put('data/wi.d', short_cube([[LABEL] * n for n in (1, 13, 20, 8, 1, 7, 6, 14, 5)]))
    put('data/piw.d', short_matrix([LABEL] * 8))    # GameWorld history labels 0..7
    put('data/miw.d', short_matrix([LABEL] * 13))   # SplashScreen2.menuIcons[menuItems[i]], values 1..12
    put('data/wn.d', short_matrix([LABEL] * STAGES))  # stage names by stage id
    # wm.d: room ranges [first, last] (rooms first..last drawn while first <= levelIndex <= last),
    # then rooms [x, y, w, h, mark] in 30 px map units (mark -2 = quest room), row = stage id.
    put('data/wm.d', short_matrix([(0, STAGES)])
        + short_matrix([(i % 3 * 2, i // 3 * 2, 2, 2, 0) for i in range(STAGES + 1)]))

    # GameData.loadArgs: the stage a new game starts on.
    put('id/arg.s', bytes([1]))

    # Music: 1 menu / sound off, 6 sound on; 2..5 for stage music (map level byte).
    for track in range(1, 7):
        midi('j/%dm.mid' % track)
    stage()
    events()
    menus()


def utf(text):
    return struct.pack('>H', len(text.encode())) + text.encode()


def strings(items):
    """GraphicsUtil.readStringArray: short count, UTF strings."""
    return struct.pack('>h', len(items)) + b''.join(utf(t) for t in items)


def byte_cube(groups):
    """GraphicsUtil.readByteCube: short count, each a ubyte row count, rows ubyte length + bytes."""
    return struct.pack('>h', len(groups)) + b''.join(
        bytes([len(g)]) + b''.join(bytes([len(r)] + [v & 255 for v in r]) for r in g) for g in groups)


def pair(v):
    """A short as the byte pair GraphicsUtil.bytePairToInt reads."""
    return [(v >> 8) & 255, v & 255]


def script(n, rows):
    """ScriptRunner / ScriptPlayer program /id/id<n>.a: int row count, rows byte length + bytes."""
    put('id/id%d.a' % n, struct.pack('>i', len(rows)) + b''.join(bytes([len(r)] + [v & 255 for v in r]) for r in rows))


BOX = (-30, 0, -10, 10, -30, 0, -10, 10)   # hit / collision box of every frame
BODY = (20, 30)                             # placeholder body size (w, h), drawn at -10, -30
# Bodies are blank but opaque, one flat colour each, so play can be followed on screen: the hero
# ('h') blue, enemies (ap10, ap11) red, the boss (ap12) purple, chests (ap13) gold, the person
# (ap14) green.
FLAT = {'h': 0x3070F0FF, 'ap10': 0xC03030FF, 'ap11': 0xC03030FF, 'ap12': 0x802080FF, 'ap13': 0xC0A020FF,
        'ap14': 0x30A030FF}


def object_file(oid, nseq):
    """GameData.loadObject: /a/ah<oid>.a (no 6-byte keys; one record, one frame, nseq sequences of
    four frame-0 ticks, one box row: the body, then a reach 15 px wider) and the blank /a/ap<oid/10>.png."""
    b = struct.pack('>hhB', 0, 0, 1) + bytes((BODY[1], BODY[0], 0, 0)) + bytes([1, 1]) + struct.pack('>BBbb', 0, 0, -10, -30)
    b += bytes([nseq]) + bytes([2, 4, 0]) * nseq + struct.pack('>hh', 1, 8) + shorts(BOX[:4] + (-40, 10, -25, 25))
    put('a/ah%d.a' % oid, b)
    png('a/ap%d' % (oid // 10), *BODY, FLAT.get('ap%d' % (oid // 10), 0))


def frame_set(name):
    """FrameSet.load: /a/dl<name>.c (one region [h, w, x, y], one frame of one part at 0, 0) and
    the blank /a/<name>.png."""
    put('a/dl%s.c' % name, bytes([1]) + shorts((BODY[1], BODY[0], 0, 0)) + bytes([1, 1]) + shorts((0, 0, 0, 0)))
    png('a/' + name, *BODY, FLAT.get(name, 0))


def near(kind, rng, label):
    """ScriptRunner opcode 24: jump to label when test kind(rng) gives -1 (near / below)."""
    return [24, kind, -1, rng, rng, 0, 0, label]


GOTO0 = [24, -1, 0, 0, 0, 0, 0, 0]   # opcode 24 type -1: jump to label 0


def damage(filter_, mode, percent, knock):
    """ScriptPlayer opcode 25: damage filter's targets (0 = foes of the actor) by percent."""
    return [25, filter_, mode, 0] + pair(percent) + pair(0) + pair(-20) + [knock] + pair(0) + pair(20)


def stage():
    # Items: type 9 potion, other groups gear (item_rows); start: weapon 1, a bag, two quick slots.
    put('data/init.d', struct.pack('>hib', 1, 1000, 1) + shorts((1, 1))
        + bytes([2 + len(BAG) // 3]) + shorts((9, 1, 5, 1, 2, 1) + BAG)
        + bytes([2]) + shorts((9, 1, 11, 0)))
    put('data/cef.d', byte_matrix([(1, 1, 1)] * 2 + [(2, 1, 1)]))    # weapon id -> w<n>, e1, attack script id1
    put('data/im.d', b''.join(short_matrix([LABEL] * 3) + short_matrix(item_rows(g)) for g in range(1, 10)))
    put('data/hun.d', short_matrix([(1, 2, 0, 0, 0, 0, 0, 0)] * 10))
    put('data/bibf.d', short_matrix([LABEL] * 8))
    put('data/t.d', short_matrix([LABEL] * 4) + short_matrix([(0, 1)] * 4))
    put('data/shop.d', byte_cube([[(9, 1), (1, 2)]]))
    put('data/nh.d', byte_matrix([(1, 0, 0, 0)]))   # portrait 1, group 0: sheet f/0, left
    sheet('f/0', [(20, 20)], [[(0, 0, 0)]])
    put('id/n.s', strings(['', 'NPC1', 'Chest1']))
    # Skills (skillTable): 0 active, jumps to label 1 of id0.a; 1 passive (+5 on stat 8); 2..5 SKILLS.
    put('data/myhd.d', short_matrix([LABEL] * 6) + short_matrix([LABEL] * 6)
        + short_matrix([(1, 1, 5, 1, 20, 0, 40, 100), (-1, 1, 8, 5, 0, 0, 0, 100)] + SKILLS))
    # Hero: value pairs idle seq 0, walk seq 4, step 4 px, attack seq 8 (mode 3).
    put('data/hero.d', strings(['Hero']) + short_matrix([(200, 2, 0, 5, 5, 0, 0, 0, 0, 10, 2, 2, 1, 1, 0, 0, 0, 0)])
        + short_matrix([(0, 0, 4, 4, 4, 4, 8, 8)]))
    # Enemies (rows 0, 1) and boss (row 2): level -1 (hero's, clamped 1..10), exp factor, stats.
    put('data/enemy.d', strings(['Enemy1', 'Enemy2', 'Boss1'])
        + short_matrix([(-1, 2, 3, 3, 0, 0, 0, 0, 5, 2, 1, 1, 1, 0, 0, 0, 0),
                        (-1, 3, 5, 3, 0, 0, 0, 0, 6, 2, 1, 1, 1, 0, 0, 0, 0),
                        (-1, 8, 5, 5, 0, 0, 0, 0, 15, 3, 2, 1, 2, 0, 0, 0, 0)])
        + byte_matrix([(0, 0, 4, 4, 2, 2, 8, 8)] * 3))
    # Drop groups [type, id, base, chance/1000]: 0 potion + gold at 50 %, 1 weapon 2, 2 boss.
    put('data/sp1.d', struct.pack('>hh', 1, 10) + short_cube(
        [[(9, 1, 1, 1000), (10, 0, 20, 500)], [(1, 2, 1, 1000)], [(9, 1, 2, 1000), (10, 0, 100, 1000)]]))

    # Tile map 20 x 25: base layer tile 0, empty upper layer (63); index 1 = wall on the border
    # and on row 16, columns 5..10.
    w, h = 20, 25
    walls = [x in (0, w - 1) or y in (0, h - 1) or (y == 16 and 5 <= x <= 10) for y in range(h) for x in range(w)]
    put('map/m1.m', bytes([w, h]) + bytes([0, 63]) * (w * h) + bytes(int(v) for v in walls))
    png('map/mpm1', 16, 16)
    png('map/mpc1', 16, 16)
    # Map objects: (id, x, y, flags[1], id pair [10..11], [12], [13], [14]).
    objs = [(0, 48, 48, 0x20, 0, 0, 0, 0),      # hero
            (1, 160, 60, 0x02, 0, 0, 0, 0),     # zone, box -16..16
            (100, 120, 200, 0x40, 0, 10, 0, 0),  # enemy row 0, script id10, drop group 0
            (110, 240, 150, 0x40, 1, 11, 0, 0),  # enemy row 1, script id11, drop group 0
            (120, 160, 330, 0x80, 2, 12, 0, 2),  # boss row 2, script id12, drop group 2
            (130, 260, 60, 0x08, 1, 1, 0, 0),    # chest, event flag 1, drop group 1
            (131, 290, 60, 0x08, 2, 1, 1, 0),    # locked chest, event flag 2, drop group 1 (Dialog's offer)
            (140, 60, 300, 0x10, 1, 0, 0, 0),    # person, nameTable[1]
            (1, 280, 360, 0x02, 3, 0, 0, 0),     # zone 3: the way to stage 2 (events())
            (1, 160, 290, 0x02, 2, 0, 0, 0)]     # zone 2: wakes the boss (events())
    b = utf('Stage1') + bytes([2, 1, 1, 1, len(objs)])
    for oid, x, y, kind, ref, b12, b13, b14 in objs:
        box = pair(-16) + pair(16) + pair(-16) + pair(16) if kind == 2 else [0] * 8
        b += struct.pack('>hhh', oid, x, y) + bytes([15, 0, kind] + box + pair(ref) + [b12, b13, b14])
        if oid > 1:
            object_file(oid, 12)
    put('map/w1.m', b)

    # Hero: frame 0 body, frames 1..4 body + weapon + weapon effect facing up, down, left, right;
    # sequences 0..3 idle, 4..7 walk, 8..11 attack; a box row per frame, the attack frames
    # reaching 30 px ahead with entries 4..7 (ScriptPlayer's damage filter 0).
    parts = [[(0, 0, -10, -30)]] + [[(0, 0, -10, -30), (1, 0, 0, -20), (2, 0, 0, -20)]] * 4
    b = struct.pack('>h', 5) + b''.join(bytes([len(f)]) + b''.join(struct.pack('>BBbb', *p) for p in f) for f in parts)
    b += struct.pack('>h', 12) + b''.join(shorts((2, 1 if i < 4 else 4, 0 if i < 8 else i - 7)) for i in range(12))
    reach = [(-60, 0, -10, 10), (-30, 30, -10, 10), (-30, 0, -40, 10), (-30, 0, -10, 40)]
    put('a/hero.n', b + struct.pack('>h', 5) + shorts((8,) + BOX) + b''.join(shorts((8,) + BOX[:4] + r) for r in reach))
    for name in ('h', 'w1', 'e1', 'guiyingmizong', 'meilichanshen', 'dao', 'buff', 'daohun'):
        frame_set(name)
    # face.a (FrameSprite): one tile, one frame, sequences 0..7 of frame 0.
    put('a/face.a', bytes([1, 20, 20, 0, 0, 1, 1, 0, 0, 246, 246, 8]) + bytes([2, 1, 0]) * 8)
    png('a/face', 20, 20)
    sheet('a/effect', [(20, 20)], [[(0, -10, -10)]], [(0, 0, 0)] * 9)

    # ScriptPlayer programs (id150): labels 10 hero hit, 11 hero miss, 12 enemy hit, 13 skill,
    # 14 boss hit + projectile. Each plays mode 3 (attack), waits, deals damage, waits for the
    # animation, goes back to mode 0 and ends.
    def swing(label, *mid):
        return [[20] + pair(label), [22, 3]] + list(mid) + [[26], [21, 0], [31]]
    shot = [29, 3, -1, 1, 1, 0, 0] + pair(100) + pair(100) + pair(0) + pair(-20) + [6] + pair(0) + pair(40) + pair(0)
    script(150, swing(10, [23, 4], damage(0, 0, 100, 6)) + swing(11) + swing(12, [23, 4], damage(0, 0, 100, 4))
           + swing(13, [23, 2], damage(1, 1, 150, 0)) + swing(14, [23, 4], damage(0, 0, 150, 8), shot))
    # Weapon attack (id1, label 0): a foe within 40 px -> hit program 10, else the miss swing 11.
    script(1, [[23, 0], near(0, 40, 2), [31, 11, 11], [32], [23, 2], [31, 10, 10], [32]])
    # Skill (id0, label 1): program 13 (magic damage to foes on screen).
    script(0, [[23, 1], [31, 13, 13], [32]])
    # Enemy AI: 0 loop (dead -> 9, hero within 28 -> 3, within 100 -> 2, else wander 10..30
    # frames and rest), 2 chase 8 frames, 3 attack program and rest, 9 pay experience and drops
    # (opcode 35) and remove itself (44).
    for n, prog, step in ((10, 12, 2), (11, 12, 3), (12, 14, 2)):
        script(n, [[23, 0], near(2, 1, 9), near(10, 28, 3), near(10, 100, 2), [20, 0, 0, step, 10, 30], [21, 0],
                   [28, 10, 30], GOTO0, [23, 2], [20, 4, 0, step, 8, 8], GOTO0,
                   [23, 3], [31, prog, prog], [28, 15, 25], GOTO0, [23, 9], [35], [44]])


def events():
    """Dialog: /data/ev<stage>.d (format in Dialog.java), stage 2 (map/w2.m on stage 1's tile map
    and objects, sp2.d, enemy script id13 that starts scene 0 by opcode 33), text screen tt0."""
    EVENT, END, LABEL, IF_FLAG, IF_DONE, FLAG, PLACE, TEXT, ASK, SCREEN, OFFER, SHOP, MOVE, WAKE, LEARN = range(15)

    def event_file(stage, texts, rows):
        put('data/ev%d.d' % stage, strings(texts) + short_matrix(rows))
    # Flags: 10 the opening was shown (a new game starts at its place), 11 zone 0's text, 12 zone
    # 2 woke the boss (cleared each time the stage loads, when the boss sleeps again).
    event_file(1, ['', '主角', '又是新的一天。山路上妖兽横行,得先找村口的商人准备些药和兵器,听说东边的宝箱里有好东西,办完这些再往南边的出口走。',
                   '地上有新鲜的脚印,前面的宝箱像是被锁上了。', '商人', '你好,旅行者。', '看看我的货物吗?',
                   '那个上锁的宝箱,100金钱我就帮你打开。', '一路小心。'],
               [(EVENT, 0, 0), (FLAG, 12, 0), (IF_FLAG, 10, 1, 1), (PLACE, 48, 48, 1), (FLAG, 10, 1), (TEXT, 1, 0, 0, 1, 2),
                (LABEL, 1), (END,),
                (EVENT, 2, 0), (IF_FLAG, 11, 1, 1), (FLAG, 11, 1), (TEXT, 0, 9, 0, 0, 3), (LEARN, 2), (LABEL, 1),
                (END,),
                (EVENT, 5, 1), (TEXT, 1, 0, 0, 4, 5), (ASK, 6, 1), (SHOP, 0, 0),
                (LABEL, 1), (IF_DONE, 2, 2), (OFFER, 2, 100, 7), (LABEL, 2), (TEXT, 1, 0, 0, 4, 8), (END,),
                (EVENT, 2, 2), (IF_FLAG, 12, 1, 1), (FLAG, 12, 1), (WAKE,), (LABEL, 1), (END,),
                (EVENT, 2, 3), (MOVE, 2, 160, 120, 1)])
    event_file(2, ['', '主角', '这只妖兽挡住了去路!'],
               [(EVENT, 2, 0), (MOVE, 1, 240, 320, 0),
                (EVENT, 6, 0), (SCREEN, 0, 0), (TEXT, 1, 0, 0, 1, 2), (END,)])
    put('id/tt0.s', short_matrix([(1, 2, 3, 4, 5), (6, 7, 8), (9, 10, 11, 12)]))
    png('j/tt0', 240, 320)
    # Stage 2: tile map m1, tilesets 1, music track 3; hero, zone 0 back to stage 1, an enemy
    # (row 0, script id13, drop group 0).
    objs = [(0, 160, 120, 0x20, 0, 0), (1, 160, 48, 0x02, 0, 0), (100, 160, 300, 0x40, 0, 13)]
    b = utf('Stage2') + bytes([3, 1, 1, 1, len(objs)])
    for oid, x, y, kind, ref, b12 in objs:
        box = pair(-16) + pair(16) + pair(-16) + pair(16) if kind == 2 else [0] * 8
        b += struct.pack('>hhh', oid, x, y) + bytes([15, 0, kind] + box + pair(ref) + [b12, 0, 0])
    put('map/w2.m', b)
    put('data/sp2.d', struct.pack('>hh', 1, 10) + short_cube([[(9, 1, 1, 1000), (10, 0, 20, 1000)]]))
    # id13: waits until the hero is within 80 px, plays scene 0 (opcode 33), then the dead check
    # of the other enemies (experience, drops, removal).
    script(13, [[23, 0], near(10, 80, 1), [28, 5, 5], GOTO0, [23, 1], [33, 0],
                [23, 2], near(2, 1, 9), [28, 10, 10], [24, -1, 0, 0, 0, 0, 0, 2], [23, 9], [35], [44]])


# In-game menu content (MenuScreen): gear of every equip type, the bag, six skills.
GEAR_STAT = {1: 8, 2: 11, 3: 7, 4: 9, 5: 10, 6: 1, 7: 2, 8: 11}   # equip type -> stat it raises
BAG = sum(((t, 2, 1) for t in range(2, 9)), ())                    # init.d bag: row 2 of types 2..8
# Skills 2..5 (skillTable; the skill page lays out six): [label or -1 passive, level needed (-b:
# bit b of learnedSkills, set by Dialog's LEARN), stat (passive) or base gain, amount, stamina cost or
# gain per level, icon, cooldown, price].
SKILLS = [(1, 1, 5, 1, 20, 2, 40, 100), (-1, 1, 11, 3, 2, 3, 0, 100),
          (1, 1, 5, 1, 20, 4, 40, 100), (-1, -2, 7, 10, 5, 5, 0, 100)]   # the last one: zone 0 teaches it


def item_rows(g):
    """im.d effect rows of group g: [icon, level needed, price, palette, extra count, pair count,
    stat, amount]. Type 9: potions (pair kind 16 heals by the amount). Types 1..8: rows 0, 1 the
    plain piece (weapon 1 is the start weapon), row 2 a better one; type 2 row 2 needs level 5."""
    if g == 9:
        return [(0, 0, 10, 1, 0, 1, 16, 50)] * 3
    return [(g, 0, 100, 2, 0, 1, GEAR_STAT[g], 5)] * 2 + [(g, 5 if g == 2 else 0, 200, 3, 0, 1, GEAR_STAT[g], 12)]


def menus():
    frame_set('w2')   # the weapon part of weapon 2 (cef.d row 2)


if __name__ == '__main__':
    main()
