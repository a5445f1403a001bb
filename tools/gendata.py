#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources/.

Run from anywhere: python3 tools/gendata.py

Every layout below is the one its reader in src/main/java reads; the reader is named at each
writer. The content is the plainest working game: two small levels, the hero and two NPC
sprites, three party members and three enemies, a few skills, items and pieces of equipment,
blank placeholder pictures (one flat colour each) and short MIDI tunes. After writing, the
files are read back the way the game reads them and checked (see check_all at the end).
"""

import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
JAVA = os.path.join(ROOT, 'src', 'main', 'java')


# ---------------------------------------------------------------------------------------------
# Big-endian writers (java.io.DataInputStream order)
# ---------------------------------------------------------------------------------------------

class Out(object):
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v if v < 128 else v - 256)
        return self

    def ubyte(self, v):
        self.b += struct.pack('>B', v)
        return self

    def short(self, v):
        self.b += struct.pack('>h', v if v < 32768 else v - 65536)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        """A short byte length, then the UTF-8 bytes."""
        data = s.encode('utf-8')
        self.short(len(data))
        self.b += data
        return self

    def raw(self, data):
        self.b += data
        return self


WRITTEN = set()


def write(path, data):
    full = os.path.join(RES, path.lstrip('/'))
    WRITTEN.add(os.path.normpath(full))
    d = os.path.dirname(full)
    if not os.path.isdir(d):
        os.makedirs(d)
    with open(full, 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------------------------------------
# PNG (colour type 6, RGBA, 8 bits): one flat colour per picture
# ---------------------------------------------------------------------------------------------

def png(width, height, rgba):
    def chunk(kind, data):
        c = struct.pack('>I', len(data)) + kind + data
        return c + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\x00' + bytes(rgba) * width
    raw = row * height
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def png_size(data):
    return struct.unpack('>II', data[16:24])


def colour_of(name):
    """A steady colour for a name that no table below sets."""
    h = zlib.crc32(name.encode('utf-8'))
    return (64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f), 255)


# ---------------------------------------------------------------------------------------------
# /images/<name>.png for every SpriteBank.resourceNames entry
# ---------------------------------------------------------------------------------------------

def resource_names():
    """SpriteBank.resourceNames, read from the source so every entry gets its picture."""
    with open(os.path.join(JAVA, 'SpriteBank.java'), encoding='utf-8') as f:
        src = f.read()
    m = re.search(r'resourceNames\s*=\s*\{(.*?)\};', src, re.S)
    return re.findall(r'"([^"]*)"', m.group(1))


CLEAR = (0, 0, 0, 0)
DEFAULT_SIZE = (32, 32)

# Size (at least every region cut from it, or the size its whole-picture draw implies) and colour
# of the pictures the code uses; the call that sets each is named. Pictures drawn whole over the
# whole view of the map are transparent. Every other picture is DEFAULT_SIZE in its own colour.
IMAGES = {
    # GameMap.loadLevel objectTable: objects drawn whole, their box is w x h
    '00cs': (48, 32, None), '01s1': (48, 32, None), '02s2': (32, 16, None),
    '03s3': (32, 16, None), '04s4': (32, 16, None), '05fd': (16, 16, None),
    '06sj': (48, 32, None), '07mz': (16, 16, None), '08dx': (32, 48, None),
    '09men': (32, 16, None), '10hw': (48, 32, None),
    # object 11 is 48x40, and object slot 0 cuts (44 * 0..1, 0, 44, 29) from it
    '11cs': (88, 40, None),
    '13ss': (16, 32, None), '14zt': (32, 31, None), '15hl': (16, 16, None),
    '16chuang': (32, 48, None), '17chuang1': (32, 48, None), '18gz': (48, 32, None),
    '19hm': (16, 64, None), '20pf': (64, 16, None), '21ping': (16, 16, None),
    '22zz': (16, 32, None), '23lw': (16, 16, None),
    # object slot 23 cuts (14 * 0..2, 0, 14, 22)
    '24huo': (42, 22, None),
    '26jj': (96, 16, None), '27fy': (16, 16, None), '28qg': (16, 16, None),
    '29yao': (16, 16, None), '30kuang': (16, 16, None), '31fmt': (16, 16, None),
    # BattleScreen.render: backgrounds drawn whole over the view; bbg3 also gives
    # (48 * 0..2, 0, 48, 94) and bbg4 (48 * 0..2, 0, 48, 64)
    'bbg1': (240, 320, (58, 84, 52, 255)), 'bbg2': (240, 320, (70, 62, 90, 255)),
    'bbg3': (240, 320, (52, 70, 96, 255)), 'bbg4': (240, 320, (88, 70, 52, 255)),
    # GameWorld.render: map event marker (17 * 0..2, 0, 17, 31)
    'bomb': (51, 31, (200, 40, 40, 255)),
    # GameWorld.drawMenuIcon and BattleScreen menus: (0, 17 * 0..4, 37, 17)
    'bt_actbar': (37, 85, None),
    # BattleScreen.drawArrow (16 * 0..2, 0, 16, 13), drawActorMarker (34 * 0..3, 0, 34, 20)
    'bt_arrow1': (48, 13, (255, 230, 60, 255)), 'bt_arrow2': (136, 20, (255, 230, 60, 255)),
    # BattleScreen.render: the bottom box, drawn twice 33 pixels apart
    'bt_mainbox': (240, 33, (40, 40, 72, 255)),
    # PaymentScreen.render: the two halves of the sending box
    'bt_name': (48, 24, (40, 40, 72, 255)),
    # BattleScreen floating numbers: digit d at (13 * d, 0, 13, 17)
    'bt_num1': (130, 17, (255, 80, 60, 255)), 'bt_num2': (130, 17, (80, 255, 120, 255)),
    # GameMap.showMessage: chapter pictures at the top of the view
    'cg1': (240, 60, None), 'cg2': (240, 60, None), 'cg3': (240, 60, None),
    # BattleScreen.drawItemMenu: (0, 0, 72, 24)
    'choose': (72, 24, (255, 255, 255, 96)),
    # GameMap.paint effectType 2
    'cloud': (64, 32, (240, 240, 240, 160)),
    # Sprite.draw action icons (21 * 0..3, 0, 21, 19..25)
    'face1': (84, 25, None), 'face2': (84, 25, None), 'face3': (84, 25, None),
    'face4': (84, 25, None), 'face5': (84, 25, None), 'face6': (84, 25, None),
    'face7': (84, 25, None), 'face8': (84, 25, None),
    # GameWorld.drawMenuIcon: (0, 0, 163, 39) and (0, 39, 133, 35); the command wheel, seen
    # through
    'fd': (163, 74, (90, 60, 40, 128)),
    # Sprite.draw quest light (44 * 0..2, 0, 44, 43)
    'guang': (132, 43, (255, 255, 160, 128)),
    # SpriteBank.queueImageInts: (0, 0..161, 160, 53..54); the battle's command wheel, seen
    # through
    'jianhuo': (160, 214, (200, 120, 40, 96)),
    # Sprite.draw type 36: (0, 0, 118, 15) and (0, 16, 118, 13)
    'k2': (118, 29, None),
    # GameMap.paint spotlight corner, 90 x 90, over the whole view
    'look': (90, 90, CLEAR),
    # GameMap.paint map arrows (frameTable: up to 93 x 89)
    'maparrow1': (93, 89, (255, 255, 0, 128)),
    # GameWorld.drawCursorBars: two halves side by side
    'phenix': (120, 24, (255, 200, 80, 128)),
    # GameMap.paint marker (22 * 0..3, 0, 22, 57)
    's99': (88, 57, None),
    # GameMap.paint effectType 1: drawn whole over the whole view
    'sun': (240, 320, CLEAR),
    # BattleScreen item and skill menus: the panel drawn whole at (x + 32, y + 58)
    'sys_k1': (176, 204, (30, 30, 60, 255)),
    # DisplayMetrics.queueBox: the corner picture of every panel box (backgroundId), drawn
    # whole at the four corners
    'ui_jt': (8, 8, (120, 80, 40, 255)),
    # DisplayMetrics.queueBox: the bars along the box edges, their height the border
    'ui_bar1': (16, 3, (120, 80, 40, 255)), 'ui_bar2': (16, 3, (120, 80, 40, 255)),
    # DisplayMetrics.drawTitle: the title picture, drawn whole under the menu
    'openimg': (240, 320, (24, 32, 64, 255)),
    # Sprite.draw actions 8, 9: (0, 0, 22, 17) and (0, 17, 22, 23)
    'tasksub': (22, 40, None),
    # PaymentScreen.render: background tiles
    'ui_arrow2': (40, 35, (60, 40, 30, 255)),
    # GameWorld.render: encounter indicator (0, 0, 19, 20)
    'ui_word': (19, 20, (220, 60, 60, 255)),
    # GameWorld.drawFighterFx stage 30
    'yj': (110, 140, None),
}


# ---------------------------------------------------------------------------------------------
# Map tiles: /imgMapPackage.dat (SpriteBank.loadImageSheet) and /map/<baseName>.dat
# (GameMap.loadMap)
# ---------------------------------------------------------------------------------------------

WALK = 0x8000    # attribute bit 15: walkable (GameMap.isWalkable)
ABOVE = 0x4000   # attribute bit 14: drawn above the sprites (GameMap.paint)

# name: (colour, attribute). A 16 x 16 flat picture each.
TILES = {
    'grass': ((78, 150, 62, 255), WALK),
    'path': ((190, 160, 110, 255), WALK),
    'rock': ((110, 110, 118, 255), 0),
    'water': ((50, 90, 190, 255), 0),
    'door': ((120, 70, 30, 255), WALK),
    'floor': ((150, 130, 100, 255), WALK),
    'wall': ((90, 60, 50, 255), 0),
    'tree': ((30, 90, 40, 255), ABOVE),
    'flower': ((220, 120, 170, 255), WALK),
}

TILE = 16

# Ground layer (layer 0) and overlay layer (layer 1) characters.
GROUND = {'.': 'grass', ':': 'path', '#': 'rock', '~': 'water', 'D': 'door', '_': 'floor',
          'W': 'wall', 'T': 'grass', 'f': 'grass'}
OVERLAY = {'T': 'tree', 'f': 'flower'}


def map_file(rows):
    """GameMap.loadMap: layer count, then per layer columns, rows, tile width and height, the
    cells column by column (low 6 bits the tile's index in this layer's name list, -1 empty), and
    the layer's (name, attribute) list."""
    height = len(rows)
    width = len(rows[0])
    for r in rows:
        assert len(r) == width, r
    o = Out()
    o.ubyte(2)
    for table in (GROUND, OVERLAY):
        names = []
        for ch in sorted(set(''.join(rows))):
            if ch in table and table[ch] not in names:
                names.append(table[ch])
        o.ubyte(width).ubyte(height).byte(TILE).byte(TILE)
        for col in range(width):
            for row in range(height):
                ch = rows[row][col]
                o.ubyte(names.index(table[ch]) if ch in table else 0xff)
        o.short(len(names))
        for n in names:
            data = n.encode('utf-8')
            o.byte(len(data)).raw(data).short(TILES[n][1])
    return o.b


def tile_package():
    """SpriteBank.loadImageSheet: the short 'A', the picture count, each name (byte length and
    UTF-8), then a (start, end) int pair per picture counted from the end of that table, then
    the PNG data."""
    names = sorted(TILES)
    pngs = [png(TILE, TILE, TILES[n][0]) for n in names]
    o = Out()
    o.short(ord('A')).short(len(names))
    for n in names:
        data = n.encode('utf-8')
        o.ubyte(len(data)).raw(data)
    pos = 0
    for p in pngs:
        o.int(pos).int(pos + len(p))
        pos += len(p)
    for p in pngs:
        o.raw(p)
    return o.b


# ---------------------------------------------------------------------------------------------
# The levels
# ---------------------------------------------------------------------------------------------

# The levels' ranks are their ids in /SPackage.dat: GameWorld.saveSlot holds the rank of the
# level on show (Flags.load(GameWorld.saveSlot) in the level load), GameWorld.resetGame sets it
# to 0 for a new game, and the scripts' level change sets it to the target's rank.
# Level 1 (rank 0), a village. The player (NPC row 0) starts at column 6, row 8, facing right
# along the path; the village head stands on the path at column 9, row 8. The doorway to level 2
# is the 'D' at column 29, row 14.
LEVEL1_MAP = [
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
    'T............................T',
    'T..WWWWWW.........~~~~~......T',
    'T..W____W........~~~~~~~.....T',
    'T..W____W.........~~~~~......T',
    'T..WWW_WW....................T',
    'T.....:......f..........f....T',
    'T.....:......................T',
    'T.....::::::::::::::.........T',
    'T.....:............:.........T',
    'T..f..:....###.....:.........T',
    'T.....:....###.....:.....f...T',
    'T.....:............:.........T',
    'T.....:............:.........T',
    'T.....:::::::::::::::::::::::D',
    'T............................T',
    'T....T.......f...............T',
    'T............................T',
    'T.........TT.........###.....T',
    'T.........TT.................T',
    'T............................T',
    'T...~~~~.....................T',
    'T...~~~~~........f...........T',
    'T....~~~.....................T',
    'T............................T',
    'T.......f............T.......T',
    'T............................T',
    'T............................T',
    'T............................T',
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
]

# Level 2 (rank 1), the wild. The doorway back to level 1 is the 'D' at column 0, row 14; the
# player arrives at column 1, row 14. The open field on the right holds the map events.
LEVEL2_MAP = [
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
    'T......T...........##........T',
    'T..................##........T',
    'T....f.......................T',
    'T..........T.................T',
    'T............................T',
    'T.....##.....................T',
    'T.....##..........f..........T',
    'T............................T',
    'T............................T',
    'T.......~~~~.................T',
    'T.......~~~~~................T',
    'T........~~~.................T',
    'T............................T',
    'D::::::::::::................T',
    'T............................T',
    'T............................T',
    'T.........f..................T',
    'T............................T',
    'T.....T.................##...T',
    'T.......................##...T',
    'T............................T',
    'T............................T',
    'T...##.......................T',
    'T............................T',
    'T...............f............T',
    'T............................T',
    'T............................T',
    'T............................T',
    'TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT',
]

# Facing codes of Sprite and of the map events' file rows: 0 up, 1 right, 2 down, 3 left.
UP, RIGHT, DOWN, LEFT = 0, 1, 2, 3

# Doorways, for the scripts: standing on 'cell' of level 'rank' moves the player to level 'to',
# at 'arrive' (column, row, facing). Pixel spot of a cell: Sprite posX = column * 16, posY =
# row * 16 + 16 (the cell's bottom edge); setPendingTarget takes those pixels.
DOORS = [
    {'rank': 0, 'cell': (29, 14), 'to': 1, 'arrive': (1, 14, RIGHT)},
    {'rank': 1, 'cell': (0, 14), 'to': 0, 'arrive': (28, 14, LEFT)},
]


def cell_x(col):
    return col * TILE


def cell_y(row):
    """Sprite posY of a sprite standing on the row."""
    return row * TILE + TILE


# Sprite kinds (GameDataTables.spriteKinds values, picture s<kind>): 0 the hero (the party's
# leader is NPC row 0 on every level, GameWorld.currentNpc = 0), 1 the villager, 2 the wanderer.
SPRITE_KINDS = [0, 1, 2]

# NPC rows (Sprite.configure), one level each. Row 0 is the player.
#   name: Sprite.configure param 0 (a string), shadow: param 1 (0 draws one),
#   visible: param 2, bias: param 3, blocked: param 4, kind/col/row/facing: param 5 (the short
#   array {kind, x, y, 0, 0, facing}), step: param 6 (index into Sprite.stepValues), delay:
#   param 7 (index into Sprite.delayValues).
NPCS = {
    0: [
        {'name': '云天', 'kind': 0, 'col': 6, 'row': 8, 'facing': RIGHT, 'step': 2, 'delay': 3},
        {'name': '村长', 'kind': 1, 'col': 9, 'row': 8, 'facing': LEFT, 'step': 2, 'delay': 2},
    ],
    1: [
        {'name': '云天', 'kind': 0, 'col': 1, 'row': 14, 'facing': RIGHT, 'step': 2, 'delay': 3},
        {'name': '游商', 'kind': 2, 'col': 4, 'row': 12, 'facing': DOWN, 'step': 2, 'delay': 2},
    ],
}

# Level config (GameMap.applyConfig): stage (music /mid/<stage>.mid and /data/y<stage>.bin),
# area name, map base name, map effect type, battle background index, spawn count, and the
# encounter enemies (fighter ids drawn for a map event's battle).
LEVELS = {
    0: {'stage': 1, 'label': '青石村', 'base': 'village', 'effect': 0, 'background': 0,
        'spawns': 0, 'enemies': [3], 'map': LEVEL1_MAP,
        # /data/<base>.bin objects: (object id of GameMap's objectTable, column, row, flip)
        'objects': [(2, 12, 5, 0), (7, 15, 12, 0), (13, 24, 10, 0)],
        # /data/md_<base>.bin markers: (x, y)
        'markers': [(cell_x(29), cell_y(14))],
        # /data/y<stage>.bin: (kind, x, y); a kind other than 0 sparkles (effect 16)
        'sparks': [(1, cell_x(29), cell_y(14) - 16)],
        # /data/b<base>.bin map events: (column, row, facing or -1 standing)
        'events': []},
    1: {'stage': 2, 'label': '落霞坡', 'base': 'wild', 'effect': 0, 'background': 1,
        'spawns': 3, 'enemies': [3, 4, 5], 'map': LEVEL2_MAP,
        'objects': [(28, 3, 16, 0)],
        'markers': [(cell_x(0), cell_y(14))],
        'sparks': [(1, cell_x(0), cell_y(14) - 16)],
        'events': [(16, 9, RIGHT), (22, 16, DOWN), (12, 22, -1), (20, 25, LEFT)]},
}


def short_table(rows):
    """GameWorld.readShortTable: a short row count, then per row a byte length and shorts."""
    o = Out()
    o.short(len(rows))
    for r in rows:
        o.byte(len(r))
        for v in r:
            o.short(v)
    return o.b


# ---------------------------------------------------------------------------------------------
# /SPackage.dat (Flags.load)
# ---------------------------------------------------------------------------------------------

def level_scripts(rank):
    """Each level's scripts and the pools they use, as Flags.load hands them to StringUtil.

    Returns {'scripts': [(codes, frame_rows)], 'strings': [...], 'ints': [...],
    'shorts': [[...]]}. The pool entries listed here come first in each pool, so their indices
    are the ones the scripts use; the level config and NPC rows are added after them. A script's
    codes[0] gives its role (StringUtil.typeOf: 0 the level's main script, 1 stepped every tick);
    frame row k holds the operands of codes[k]. The opcodes and their operands are StringUtil's
    (its class comment lists them). Below, a script is written as a list of instructions
    (name, operand...), where a string operand 'label:X' marks the instruction that follows and
    '@X' is that instruction's index; S(text) is a strings index, I(number) an ints index, R(row)
    a shortRows index.

    Level 1 (rank 0): the village head (NPC 1) talks, gives rations, a sword, gold and a letter,
    takes one ration back, shows the way out with a camera pan, walks away and waits; talking
    again he says the flag's other lines (then teaches a skill, then lends the incense that turns
    encounters into gold). The east doorway leads to level 2. Level 2 (rank 1): the merchant
    (NPC 1) takes the letter, pays, lets his niece join, and is the save point; a spot on the path
    starts the scripted battle; the west doorway leads back.
    """
    ops = {'MAIN': 0, 'TICK': 1, 'END': 2, 'JUMP': 3, 'IF_FLAG': 4, 'SET_FLAG': 5, 'TALK': 6,
           'CELL': 7, 'DIALOG': 8, 'MESSAGE': 9, 'POPUP': 10, 'GIVE_ITEM': 11, 'GIVE_EQUIP': 12,
           'GOLD': 13, 'TAKE_ITEM': 14, 'MOVE': 15, 'WALK': 16, 'ACTION': 17, 'ICON': 18,
           'PLACE': 19, 'HIDE': 20, 'FACE': 21, 'SPEED': 22, 'CAMERA': 23, 'LEVEL': 24,
           'SAVE': 25, 'BATTLE': 26, 'MARK': 27, 'UNMARK': 28, 'LEARN': 29, 'FLASH': 30,
           'SHAKE': 31, 'MUSIC': 32, 'WAIT': 33, 'CONTROL': 34, 'ENCOUNTERS': 35, 'CHAPTER': 36,
           'QUEST': 37, 'REVIVE': 38, 'OVERLAY': 39, 'PARTY': 40}
    strings, ints, shorts = [], [], []

    def S(text):
        if text not in strings:
            strings.append(text)
        return strings.index(text)

    def I(value):
        ints.append(value)
        return len(ints) - 1

    def R(row):
        shorts.append(list(row))
        return len(shorts) - 1

    def assemble(lines):
        labels, code = {}, []
        for line in lines:
            if isinstance(line, str):
                labels[line[len('label:'):]] = len(code)
            else:
                code.append(line)
        codes, frames = [], []
        for line in code:
            codes.append(ops[line[0]])
            frames.append([labels[v[1:]] if isinstance(v, str) else v for v in line[1:]])
        return codes, frames

    def say(who, *lines):
        return ('DIALOG', S(who), 0) + tuple(S(t) for t in lines)

    def x(col):
        return cell_x(col)

    def y(row):
        return cell_y(row)

    PLAYER, NPC = 0, 1
    # GameDataTables.itemNames (GameWorld.itemBag) and equip.dat ids
    RATIONS, LETTER, SWORD = 3, 2, 0
    HEAL = 3
    # Flags.values bytes (73 is GameMap's)
    L1_SEEN, TALKED, HEAD_MOVED, HAS_LETTER, LETTER_GIVEN, REWARD, INCENSE, L2_SEEN, SNAKE = \
        range(1, 10)
    # Marks (GameWorld.addFlag): 1 the letter errand, in group A while open, then 2 in group B
    ERRAND, ERRAND_DONE = 1, 2

    def door(rank_from):
        d = [d for d in DOORS if d['rank'] == rank_from][0]
        col, row, facing = d['arrive']
        return [('TICK',),
                ('CELL', x(d['cell'][0]), y(d['cell'][1])),
                ('CONTROL', 0),
                ('REVIVE',),
                ('WAIT', 4),
                ('HIDE', PLAYER),
                ('WAIT', 6),
                ('LEVEL', d['to'], x(col), y(row), facing),
                ('END',)]

    def chapter(flag, col, row, phase, text):
        return [('TICK',),
                ('IF_FLAG', flag, 1, '@end'),
                ('CELL', x(col), y(row)),
                ('SET_FLAG', flag, 1),
                ('CHAPTER', phase, S(text)),
                'label:end',
                ('END',)]

    if rank == 0:
        head = NPCS[0][NPC]
        post = (12, 6)
        main = [('MAIN',),
                ('IF_FLAG', HEAD_MOVED, 0, '@end'),
                ('PLACE', NPC, x(post[0]), y(post[1]), DOWN),
                'label:end',
                ('END',)]
        talk = [('TICK',),
                ('TALK', NPC),
                ('IF_FLAG', TALKED, 1, '@second'),
                ('CONTROL', 0),
                ('ICON', NPC, 0, 1),
                say('村长', '云天，你总算来了。', '这些东西你拿去防身。'),
                ('GIVE_ITEM', RATIONS, 3),
                ('WAIT', 45),
                ('GIVE_EQUIP', SWORD),
                ('WAIT', 45),
                ('GOLD', 100),
                ('WAIT', 45),
                ('GIVE_ITEM', LETTER, 1),
                ('SET_FLAG', HAS_LETTER, 1),
                ('MARK', ERRAND, 1),
                ('WAIT', 45),
                say('村长', '哎呀，干粮多给了一包，', '村里还要用，还我一包吧。'),
                ('TAKE_ITEM', RATIONS, 1),
                ('POPUP', S('交还干粮X1')),
                ('WAIT', 45),
                say('村长', '把信交给落霞坡的游商。', '出村的路在东边，你看——'),
                # the camera shows the east doorway, then comes back to the player
                ('CAMERA', x(29) + 8, y(14) - 8, 1),
                ('WAIT', 30),
                ('CAMERA', -1, 0, 1),
                ('SET_FLAG', TALKED, 1),
                # he walks off slowly along the path, then up to his post, nods and waits there
                ('SPEED', NPC, 1, 1),
                ('FACE', NPC, RIGHT),
                ('WALK', NPC, 0, post[0] - head['col'], 1),
                ('MOVE', NPC, x(post[0]), y(post[1]), 1),
                ('FACE', NPC, DOWN),
                ('ACTION', NPC, 6, 1),
                ('MOVE', NPC, x(post[0]), y(post[1]), 1),
                ('SET_FLAG', HEAD_MOVED, 1),
                ('WAIT', 20),
                ('CONTROL', 1),
                ('END',),
                'label:second',
                ('IF_FLAG', LETTER_GIVEN, 1, '@third'),
                ('DIALOG', S('村长'), 1, S('信送到了吗？'), S('落霞坡就在村子东边。')),
                ('END',),
                'label:third',
                ('IF_FLAG', REWARD, 1, '@fourth'),
                say('村长', '信送到了，辛苦你了！', '我把回春术传给你。'),
                ('LEARN', 0, HEAL),
                ('POPUP', S('云天学会了回春术')),
                ('SET_FLAG', REWARD, 1),
                ('END',),
                'label:fourth',
                ('IF_FLAG', INCENSE, 1, '@fifth'),
                say('村长', '带上这炷驱妖香，', '妖怪见了你只会丢下钱财逃走。'),
                ('QUEST', 1),
                ('SET_FLAG', INCENSE, 1),
                ('END',),
                'label:fifth',
                say('村长', '驱妖香我先收回了。'),
                ('QUEST', 0),
                ('SET_FLAG', INCENSE, 0),
                ('END',)]
        start = NPCS[0][PLAYER]
        scripts = [main,
                   chapter(L1_SEEN, start['col'], start['row'], 0, '第一章 青石村：村长有事相托。'),
                   talk,
                   door(0)]
    else:
        arrive = [d for d in DOORS if d['to'] == 1][0]['arrive']
        main = [('MAIN',),
                ('ENCOUNTERS', 1),
                ('OVERLAY', 0),
                ('END',)]
        merchant = [('TICK',),
                    ('TALK', NPC),
                    ('CONTROL', 0),
                    ('IF_FLAG', HAS_LETTER, 0, '@save'),
                    say('游商', '这是……青石村村长的信？', '多谢你跑这一趟，这是谢礼。'),
                    ('TAKE_ITEM', LETTER, 1),
                    ('POPUP', S('交出村长的信X1')),
                    ('SET_FLAG', HAS_LETTER, 0),
                    ('SET_FLAG', LETTER_GIVEN, 1),
                    ('UNMARK', ERRAND, 1),
                    ('MARK', ERRAND_DONE, 0),
                    ('WAIT', 45),
                    ('GOLD', 200),
                    ('WAIT', 45),
                    say('游商', '我侄女青萝想出去历练，', '就让她跟着你吧。'),
                    ('PARTY', R([0, 1])),
                    ('POPUP', S('青萝加入了队伍')),
                    ('WAIT', 45),
                    'label:save',
                    say('游商', '走南闯北，记下行程最要紧。', '我替你记下了。'),
                    ('SAVE',),
                    ('END',)]
        ambush = (8, 14)
        battle = [('TICK',),
                  ('IF_FLAG', SNAKE, 1, '@end'),
                  ('CELL', x(ambush[0]), y(ambush[1])),
                  ('CONTROL', 0),
                  ('REVIVE',),
                  ('ENCOUNTERS', 0),
                  ('OVERLAY', 1),
                  ('SHAKE', 20),
                  ('FLASH', 6, I(0xc00000)),
                  ('WAIT', 20),
                  ('MESSAGE', S('一股妖气扑面而来，蛇精拦住了去路！')),
                  ('SET_FLAG', SNAKE, 1),
                  ('MUSIC', 5, -1),
                  ('BATTLE', 1, 0, 5, 4),
                  'label:end',
                  ('END',)]
        scripts = [main,
                   chapter(L2_SEEN, arrive[0], arrive[1], 1, '第二章 落霞坡：把信交给游商。'),
                   merchant,
                   battle,
                   door(1)]
    return {'scripts': [assemble(s) for s in scripts], 'strings': strings, 'ints': ints,
            'shorts': shorts}


class Pool(object):
    """The three pools of a level block; the short operands of the config and NPC rows are pool
    indices (StringUtil.getInt / getString / getShortArray read ints[i], strings[i],
    shortRows[i])."""

    def __init__(self, strings, ints, shorts):
        self.strings = list(strings)
        self.ints = list(ints)
        self.shorts = [list(r) for r in shorts]

    def s(self, value):
        self.strings.append(value)
        return len(self.strings) - 1

    def i(self, value):
        self.ints.append(int(value))
        return len(self.ints) - 1

    def a(self, values):
        self.shorts.append(list(values))
        return len(self.shorts) - 1


def level_block(rank):
    lv = LEVELS[rank]
    sc = level_scripts(rank)
    pool = Pool(sc['strings'], sc['ints'], sc['shorts'])
    config = [pool.i(lv['stage']), pool.s(lv['label']), pool.s(lv['base']), pool.i(lv['effect']),
              pool.i(lv['background']), pool.i(lv['spawns']), pool.a(lv['enemies'])]
    rows = []
    for n in NPCS[rank]:
        rows.append([pool.s(n['name']), pool.i(n.get('shadow', 0)),
                     pool.i(1 if n.get('visible', True) else 0), pool.i(n.get('bias', 1)),
                     pool.i(n.get('blocked', 0)),
                     pool.a([n['kind'], cell_x(n['col']), cell_y(n['row']) - TILE, 0, 0,
                             n['facing']]),
                     pool.i(n['step']), pool.i(n['delay'])])
    o = Out()
    o.short(len(config))
    for v in config:
        o.short(v)
    o.short(len(rows))
    for r in rows:
        o.short(len(r))
        for v in r:
            o.short(v)
    o.short(len(sc['scripts']))
    for codes, frames in sc['scripts']:
        o.short(len(codes))
        for v in codes:
            o.short(v)
        o.short(len(frames))
        for f in frames:
            o.short(len(f))
            for v in f:
                o.short(v)
    o.short(len(pool.strings))
    for s in pool.strings:
        o.utf(s)
    o.short(len(pool.ints))
    for v in pool.ints:
        o.int(v)
    o.short(len(pool.shorts))
    for r in pool.shorts:
        o.short(len(r))
        for v in r:
            o.short(v)
    return o.b


def spackage():
    """Flags.load: the char 'a', a short block count, (rank, size) short pairs, then the
    blocks back to back in that order."""
    blocks = [(rank, level_block(rank)) for rank in sorted(LEVELS)]
    o = Out()
    o.short(ord('a')).short(len(blocks))
    for rank, b in blocks:
        assert len(b) < 32768
        o.short(rank).short(len(b))
    for rank, b in blocks:
        o.raw(b)
    return o.b


# ---------------------------------------------------------------------------------------------
# Frame tables (GameWorld.loadSprites): <p><k>_c.bin clip rectangles (readByteMatrix),
# <p><k>_f.bin frames of parts (readByteJagged), <p><k>_m.bin animation rows (readByteCube)
# ---------------------------------------------------------------------------------------------

def byte_matrix(rects):
    """readByteMatrix: a short count, then 4 bytes a row (x, y, width, height)."""
    o = Out()
    o.short(len(rects))
    for r in rects:
        for v in r:
            o.ubyte(v)
    return o.b


def byte_jagged(frames):
    """readByteJagged: a byte count, then per frame a byte part count and 5 bytes a part
    (clip index, x offset, y offset, mirrored x offset, transform)."""
    o = Out()
    o.byte(len(frames))
    for parts in frames:
        o.byte(len(parts))
        for p in parts:
            for v in p:
                o.byte(v)
    return o.b


def byte_cube(slots):
    """readByteCube: a byte slot count, then per slot its key (0..19), a byte row count and 7
    bytes a row (frame, mirror, duration, x offset, mirrored x offset, y offset, unused)."""
    o = Out()
    o.byte(len(slots))
    for key in sorted(slots):
        rows = slots[key]
        o.byte(key).byte(len(rows))
        for r in rows:
            for v in r:
                o.byte(v)
    return o.b


# Map sprites: s<kind>.png holds three rows (down, up, side facing left) of three 16 x 24 cells
# (standing, left foot, right foot). The frame's bottom-left part sits 8 pixels left of the
# cell's centre; the rows' y offset -6 puts the feet 2 pixels above the cell's bottom edge.
SW, SH = 16, 24


def sprite_tables():
    rects = []
    for row in range(3):
        for col in range(3):
            rects.append((col * SW, row * SH, SW, SH))
    frames = [[(i, -SW // 2, 0, -SW // 2, 0)] for i in range(len(rects))]

    def rows(facing_row, seq, duration):
        return [(facing_row * 3 + f, 0, duration, 0, 0, -6, 0) for f in seq]
    slots = {
        # Sprite.update state -1 (idle): 0 down, 1 up, 2 side; equal lengths (wrapped at slot 0)
        0: rows(0, [0, 0], 12), 1: rows(1, [0, 0], 12), 2: rows(2, [0, 0], 12),
        # state -2 (walking): 3 down, 4 up, 5 side; 8 rows (Sprite.frameLimit)
        3: rows(0, [1, 1, 0, 0, 2, 2, 0, 0], 1),
        4: rows(1, [1, 1, 0, 0, 2, 2, 0, 0], 1),
        5: rows(2, [1, 1, 0, 0, 2, 2, 0, 0], 1),
        # action states 6..10 (Sprite.queueAction): nod, look around, jump, bow, fall (10 holds
        # its last row)
        6: rows(0, [1, 0, 1, 0], 2),
        7: rows(0, [0, 0], 4) + rows(2, [0, 0], 4) + rows(1, [0, 0], 4),
        8: [(0, 0, 2, 0, 0, -6 + dy, 0) for dy in (2, 4, 6, 8, 8, 6, 4, 2)],
        9: rows(1, [0, 0, 0], 3),
        10: rows(0, [1, 2, 0], 3),
    }
    return byte_matrix(rects), byte_jagged(frames), byte_cube(slots), (3 * SW, 3 * SH)


# Effects: e<k>.png (the picture eft<k>) is two 32 x 32 cells; frames alternate between them,
# each frame one part with its bottom-left 16 pixels left of the effect's spot.
EW, EH = 32, 32


def effect_tables():
    rects = [(0, 0, EW, EH), (EW, 0, EW, EH)]
    frames = [[(0, -EW // 2, EH // 2, -EW // 2, 0)], [(1, -EW // 2, EH // 2, -EW // 2, 0)]]
    rows = [(f % 2, 0, 1, 0, 0, 0, 0) for f in range(6)]
    return byte_matrix(rects), byte_jagged(frames), byte_cube({0: rows}), (2 * EW, EH)


# Battle fighters (Fighter.render): f<k>.png is four 32 x 48 cells (0 standing, 1 running,
# 2 striking or casting, 3 hurt), facing left; frames are one part each, its bottom-left 16
# pixels left of the fighter's spot, so the feet stand on it.
FW, FH = 32, 48


def fighter_tables():
    rects = [(i * FW, 0, FW, FH) for i in range(4)]
    frames = [[(i, -FW // 2, 0, -FW // 2, 0)] for i in range(4)]
    return byte_matrix(rects), byte_jagged(frames), (4 * FW, FH)


# Fighter state steps (Fighter.loadFrames): /data/adjust<i>.bin, 0 the party, 1 the enemies, 2
# the enemies of a battle that cannot be escaped; rows {state, frame, dx, dy}, a state's rows in
# file order are its steps (dx points away from the foes). Idle (0) and return (6) loop; hurt
# (2), brace (3) and dodge or flee (7) go back to idle; the others hold their last step, and the
# attacks (5, 8, 9, 10) and the charge (12) end their battle phase there. The flee needs ten
# steps: BattleScreen rolls the escape on step 1 and decides on step 9. The hit frames of the
# skills below fall inside these steps.
FIGHTER_STEPS = {
    0: [(0, 0, 0)] * 6 + [(0, 0, -1)] * 6,
    1: [(2, 0, 0)] * 4,
    2: [(3, 2, 0), (3, 4, 0), (3, 4, 0), (3, 2, 0)],
    3: [(3, 1, 0)] * 3,
    4: [(3, 0, 0)] * 8,
    5: [(1, 0, 0)] * 5 + [(2, -4, 0), (2, -6, 0), (2, -6, 0), (2, -4, 0), (2, 0, 0)],
    6: [(1, 0, 0), (1, 0, -1)] * 2,
    7: [(1, 2, 0), (1, 4, 0), (1, 6, 0), (1, 8, 0), (1, 8, 0), (1, 8, 0), (1, 6, 0), (1, 4, 0),
        (1, 2, 0), (0, 0, 0)],
    8: [(1, 0, 0)] * 4 + [(2, 0, 0)] * 6,
    9: [(1, 0, 0)] * 4 + [(2, 0, -2), (2, 0, -4), (2, 0, -4), (2, 0, -2), (2, 0, 0), (2, 0, 0)],
    10: [(1, 0, 0)] * 3 + [(2, -8, 0), (2, -8, 0), (2, -4, 0), (2, -8, 0), (2, -8, 0),
                           (2, -4, 0), (2, 0, 0)],
    12: [(2, 0, 0), (2, 0, -1), (2, 0, -2), (2, 0, -2), (2, 0, -1), (2, 0, 0)],
}


def adjust_table(i):
    rows = []
    for state in sorted(FIGHTER_STEPS):
        for frame, dx, dy in FIGHTER_STEPS[state]:
            rows.append((state, frame, dx & 0xff, dy & 0xff))
    return byte_matrix(rows)


# ---------------------------------------------------------------------------------------------
# skill.dat (GameWorld.loadSkillData); a record's index is its skill id
# ---------------------------------------------------------------------------------------------

# target: 0 self, 1 one ally, 2 all allies, 3 one enemy, 4 all enemies, 5 a fallen ally, 6 all
# use: 0 never in the list, 1 on the player's turn, 2 on the enemy's turn, 3 both
# damage: 0 the hit values as they are, 1 physical (can miss), 2 physical (sure), 3 magic,
#         4 heal (percent of the target's max hp)
# move: the BattleScreen case 5 action: 0 charge, 1 ranged, 2 to the middle, 3 effect on the
#       target, 4 spell with GameWorld.drawFighterFx(effect), 5 spell with drawStage(effect),
#       6 escape, 7 dash
# effect: the effect type on each hit (move 0..3, 6, 7) or the drawFighterFx / drawStage number;
#       none may spawn the effect types Effects draws from GameDataTables' short tables (5, 15,
#       23, 35, 38, 47: drawFighterFx 10, 25 and 30 do), which no data fills
# status: 0 none, 2 poison, 3 sleep, 4 stun, 5 attack up, 6 guard; chance %, power, turns
# hits: the hit frames (BattleScreen.applyEffects counts its calls: the frames of the attack
#       state for moves 0, 1, 2, 7, of the drawFighterFx stage for moves 3, 4); values: the
#       power % of each hit. Moves 3 and 4 need an effect: its stage ends their phase.
# fx: GameWorld.applyFighterSkillFx on the target (2 cure poison, 3 sleep, 4 stun, 7 all)
# hp / mp / sp: the costs; shake: the hit frame that shakes the targets (0 none)
def skill(name, label, target, use, damage, move, effect, hits, values, status=0, chance=0,
          power=0, turns=0, fx=0, hp=0, mp=0, sp=0, shake=0):
    return dict(name=name, label=label, target=target, use=use, damage=damage, move=move,
                effect=effect, hits=hits, values=values, status=status, chance=chance,
                power=power, turns=turns, fx=fx, hp=hp, mp=mp, sp=sp, shake=shake)


SKILLS = [
    # 0..4: party kind 0 (the hero): 0 his attack, 1..4 learnt at levels 5, 20, 35, 50
    skill('攻击', '普通攻击', 3, 0, 1, 0, 2, [7], [100]),
    skill('定身咒', '使敌人昏迷两回合', 3, 1, 3, 4, 18, [10], [40], status=4, chance=80,
          power=1, turns=2, mp=8),
    skill('烈火符', '以烈火攻击全体敌人', 4, 1, 3, 4, 4, [8], [110], mp=14),
    skill('回春术', '恢复一名同伴四成气血', 1, 1, 4, 4, 15, [3], [40], mp=5),
    skill('雷霆万钧', '雷电攻击全体敌人', 4, 1, 3, 4, 9, [6], [120], mp=20, shake=6),
    # 5..9: party kind 2: 5 the attack, 6..9 learnt
    skill('刺击', '普通攻击', 3, 0, 1, 0, 2, [7], [100]),
    skill('毒镖', '使敌人中毒', 3, 1, 1, 1, 2, [6], [80], status=2, chance=70, power=5, turns=3,
          mp=4),
    skill('疾风刺', '连续两次攻击', 3, 1, 1, 7, 2, [5, 8], [70, 70], mp=8),
    skill('护体', '提升自身防御', 0, 1, 0, 3, 15, [3], [0], status=6, chance=100, power=30,
          turns=3, mp=6),
    skill('破军', '攻击全体敌人', 4, 1, 2, 2, 2, [6], [90], mp=15),
    # 10..14: party kind 1: 10 the attack, 11..14 learnt
    skill('掌击', '普通攻击', 3, 0, 1, 0, 2, [7], [100]),
    skill('冰针', '以寒冰攻击一个敌人', 3, 1, 3, 4, 19, [6], [130], mp=5),
    skill('清心咒', '解除一名同伴的异常状态', 1, 1, 0, 4, 15, [3], [0], fx=7, mp=4),
    skill('催眠曲', '使全体敌人睡眠', 4, 1, 3, 4, 18, [10], [10], status=3, chance=60, power=1,
          turns=2, mp=10),
    skill('甘霖', '恢复全体同伴气血', 2, 1, 4, 4, 15, [3], [35], mp=16),
    # 15..18: the enemies' skills
    skill('撕咬', '普通攻击', 3, 2, 1, 0, 2, [7], [100]),
    skill('毒牙', '使目标中毒', 3, 2, 1, 0, 2, [7], [80], status=2, chance=60, power=5, turns=3),
    skill('迷魂花粉', '使目标睡眠', 3, 2, 3, 4, 18, [10], [30], status=3, chance=50, power=1,
          turns=2),
    skill('妖火', '以妖火攻击全体', 4, 2, 3, 4, 4, [8], [60]),
    # 19: escape (BattleScreen command 4)
    skill('逃跑', '逃离战斗', 0, 0, 0, 6, 0, [0], [0]),
    # 20: the hero's first spell (his fighter.dat row); a row holds no skill its owner learns later
    skill('火符', '以火焰攻击一个敌人', 3, 1, 3, 4, 4, [8], [150], mp=6),
]


def skill_dat():
    """GameWorld.loadSkillData, in file order: id, name, label, targetType, useMode, damageType,
    actionType (the move), effect, statusType, statusChance, statusPower (a short), statusTurns,
    hitFrames, hitValues, cureType (fx), hpCost / mpCost / rageCost, shakeFrame, a spare
    byte."""
    o = Out()
    o.short(len(SKILLS))
    for i, s in enumerate(SKILLS):
        o.short(i).utf(s['name']).utf(s['label'])
        o.byte(s['target']).byte(s['use']).byte(s['damage']).byte(s['move']).byte(s['effect'])
        o.byte(s['status']).byte(s['chance']).short(s['power']).byte(s['turns'])
        o.utf(','.join(str(v) for v in s['hits']) if s['hits'] else 'NULL')
        o.utf(','.join(str(v) for v in s['values']) if s['values'] else 'NULL')
        o.byte(s['fx']).short(s['hp']).short(s['mp']).short(s['sp']).byte(s['shake']).byte(0)
    return o.b


# ---------------------------------------------------------------------------------------------
# item.dat (GameWorld.loadItemData): the battle items (GameWorld.bagItems); a record's index is
# its item id. The shop grid (BattleScreen state 12) offers ids 0..10. What scripts give and
# enemies drop is another bag (GameWorld.itemBag), named by GameDataTables.itemNames.
# ---------------------------------------------------------------------------------------------

# target: as for skills; special 1: cannot be used in battle; fx: the cureType of
# applyFighterSkillFx; hp / mp: restored points; hp% / mp%: restored percent of the maximum
def item(name, text, target, price, hp=0, mp=0, hpp=0, mpp=0, fx=0, special=0, kind=0):
    return dict(name=name, text=text, target=target, price=price, hp=hp, mp=mp, hpp=hpp,
                mpp=mpp, fx=fx, special=special, kind=kind)


ITEMS = [
    item('金创药', '恢复一名同伴60点气血', 1, 50, hp=60),
    item('回灵散', '恢复一名同伴30点灵力', 1, 60, mp=30),
    item('大还丹', '恢复一名同伴五成气血', 1, 150, hpp=50),
    item('疗伤散', '恢复全体同伴40点气血', 2, 200, hp=40),
    item('还魂丹', '复活一名同伴', 5, 300, hpp=30),
    item('解毒草', '解除中毒', 1, 30, fx=2),
    item('醒神香', '解除睡眠', 1, 30, fx=3),
    item('万灵丹', '解除一切异常并恢复100点气血', 1, 250, hp=100, fx=7),
    item('灵芝', '恢复一名同伴五成灵力', 1, 180, mpp=50),
    item('人参', '恢复一名同伴150点气血', 1, 120, hp=150),
    item('雪莲', '恢复一名同伴60点灵力', 1, 100, mp=60),
]


def item_dat():
    """GameWorld.loadItemData, in file order: a spare byte, name, description, type (the kind),
    targetType, special, a spare byte, hpBase (hp points, a short), mpBase (mp points),
    hpPercent, mpPercent, cureType (fx), price, a spare byte."""
    o = Out()
    o.short(len(ITEMS))
    for it in ITEMS:
        o.byte(0).utf(it['name']).utf(it['text'])
        o.byte(it['kind']).byte(it['target']).byte(it['special']).byte(0)
        o.short(it['hp']).short(it['mp']).byte(it['hpp']).byte(it['mpp']).byte(it['fx'])
        o.short(it['price']).byte(0)
    return o.b


# ---------------------------------------------------------------------------------------------
# equip.dat (GameWorld.loadEquipData): equipment; a record's index is its id
# ---------------------------------------------------------------------------------------------

# slot: 0 weapon, 1 armour, 2 charm; who: the party member (fighter id) who can wear it;
# atk / dfn: the bonuses; level: the level needed; price
EQUIPS = [
    dict(name='木剑', slot=0, who=0, atk=8, dfn=0, level=1, price=80),
    dict(name='布衣', slot=1, who=0, atk=0, dfn=6, level=1, price=60),
    dict(name='护身符', slot=2, who=0, atk=2, dfn=2, level=3, price=150),
    dict(name='铁剑', slot=0, who=0, atk=18, dfn=0, level=8, price=300),
]


def equip_dat():
    """GameWorld.loadEquipData, in file order: the id (a short the loader skips), label, slot,
    wearer (who), attack (a short), defense, minLevel (level), flipped (a spare byte), span
    (price)."""
    o = Out()
    o.short(len(EQUIPS))
    for i, e in enumerate(EQUIPS):
        o.short(i).utf(e['name'])
        o.byte(e['slot']).byte(e['who']).short(e['atk']).short(e['dfn'])
        o.byte(e['level']).byte(0).short(e['price'])
    return o.b


# ---------------------------------------------------------------------------------------------
# fighter.dat (GameWorld.loadFighterData): fighters 0..2 are the party (GameWorld.initFighters),
# the rest enemies; a record's index is its fighter id
# ---------------------------------------------------------------------------------------------

# The hero starts with the fire spell (skill 20); the village head teaches him the heal (skill 3)
# and he learns the stun (skill 1) at level 5. 青萝 joins with the cure and learns the ice
# needle (skill 11) at level 5. A party row holds none of the skills its owner learns by level.
# kind: Fighter.fighterKind: its picture f<kind> and frame files (GameDataTables.fighterKinds),
# its drops (GameDataTables.dropTable), and for the party (0..2) the attack skill and the skills
# learnt by level (BattleScreen.getSkillCode, findLearnableSkill). skills: the skill ids
# (fighterSkills). The stats are the row's at its level (Fighter.refresh scales them); exp is a
# party member's experience or the experience an enemy gives; flags: 16 poison-proof, 32
# sleep-proof, 64 stun-proof, 128 rage boost, added to the enemy's pattern (BattleScreen case 3).
FIGHTERS = [
    dict(name='云天', skills=[20], kind=0, level=4, exp=0, hp=200, mp=40, atk=30, dfn=14,
         crit=8, evade=8, speed=20, gold=0, pattern=0),
    dict(name='青萝', skills=[12], kind=1, level=4, exp=0, hp=150, mp=60, atk=22, dfn=10,
         crit=5, evade=10, speed=24, gold=0, pattern=0),
    dict(name='石峰', skills=[], kind=2, level=4, exp=0, hp=220, mp=30, atk=34, dfn=16,
         crit=10, evade=5, speed=16, gold=0, pattern=0),
    dict(name='野狼', skills=[15, 16], kind=3, level=3, exp=45, hp=50, mp=0, atk=12, dfn=6,
         crit=5, evade=10, speed=22, gold=30, pattern=0),
    dict(name='花妖', skills=[15, 17], kind=4, level=4, exp=50, hp=60, mp=30, atk=11, dfn=8,
         crit=5, evade=5, speed=18, gold=40, pattern=1 | 32),
    dict(name='蛇精', skills=[15, 16, 18], kind=5, level=5, exp=60, hp=80, mp=40, atk=14,
         dfn=10, crit=8, evade=8, speed=15, gold=50, pattern=3 | 16),
]

# Fighter pictures and frame files: every fighter's kind.
FIGHTER_SHEETS = sorted(set(f['kind'] for f in FIGHTERS))

# GameDataTables.fighterStats columns as Fighter reads them: (field, size in bytes) in file order
FIGHTER_COLUMNS = [('kind', 1), ('level', 1), ('exp', 4), ('hp', 2), ('mp', 2), ('atk', 2),
                   ('dfn', 2), ('crit', 1), ('evade', 1), ('speed', 1), ('gold', 2),
                   ('pattern', 1)]


def fighter_dat():
    """GameWorld.loadFighterData, in file order: the id byte, name, the skill ids ("NULL" or
    comma-separated), then the twelve fighterStats numbers (byte, byte, int, 4 shorts, 3 bytes,
    short, byte)."""
    o = Out()
    o.short(len(FIGHTERS))
    for i, f in enumerate(FIGHTERS):
        o.byte(i).utf(f['name'])
        o.utf(','.join(str(v) for v in f['skills']) if f['skills'] else 'NULL')
        for field, size in FIGHTER_COLUMNS:
            {1: o.byte, 2: o.short, 4: o.int}[size](f[field])
    return o.b


# ---------------------------------------------------------------------------------------------
# /payPoint.txt (PaymentScreen.loadItems): two key=value lines, then one row per purchase:
# divisor#sms body#number#item id#price#reset#name#details. No line ends in a carriage return
# and the file has no last newline (an empty row would not parse).
# ---------------------------------------------------------------------------------------------

PAY_NUMBER = '10660000'
PURCHASES = [
    # (item id, price, reset after use, name, details)
    (0, 4, 0, '三倍经验', '开启后战斗获得的经验变为三倍。'),
    (1, 4, 0, '三倍金钱', '开启后战斗获得的金钱变为三倍。'),
    (2, 2, 1, '全体复活', '战斗失败时全体同伴复活，气血和灵力全满，当前的战斗继续进行。'
                          '不购买则回到地图，重新载入本关。每次战斗失败时都可以购买，购买后立即生效。'),
    (3, 2, 0, '随时保存', '开启后在菜单中随时可以保存进度。'),
    (4, 2, 0, '不遇敌', '开启后在野外不再遇到敌人。'),
    (5, 2, 1, '等级提升', '队伍中每位同伴立即提升3级。'),
    (6, 2, 1, '金钱礼包', '立即获得30000两金钱。'),
    (10, 4, 0, '正式版', '开启全部游戏内容。'),
    (20, 2, 0, '等级上限', '开放更高的等级上限。'),
    (46, 2, 0, '百货店', '开启百货店。'),
    (47, 2, 0, '食材店', '开启食材店。'),
    (48, 2, 0, '秘籍店', '开启秘籍店。'),
    (49, 2, 0, '菜谱店', '开启菜谱店。'),
    (80, 2, 1, '随身商店', '在战斗中打开商店购买物品。'),
    (81, 2, 0, '后续剧情', '开启后续剧情。'),
    (82, 2, 0, '百货公司', '开通百货公司。'),
    (83, 2, 0, '双倍经验', '开启后战斗获得的经验变为双倍。'),
    (84, 2, 0, '双倍金钱', '开启后战斗获得的金钱变为双倍。'),
    (85, 4, 0, '三倍经验', '开启后战斗获得的经验变为三倍。'),
    (86, 4, 0, '三倍金钱', '开启后战斗获得的金钱变为三倍。'),
]


def pay_points():
    lines = ['confirmOnLastPage=false', 'resetCounts=true']
    for item_id, price, reset, name, details in PURCHASES:
        lines.append('#'.join([str(price), 'BUY%02d' % item_id, PAY_NUMBER, str(item_id),
                               str(price), str(reset), name, details]))
    return '\n'.join(lines).encode('utf-8')


# ---------------------------------------------------------------------------------------------
# /mid/<track>.mid (Sound.play): each level's stage and 5 for battles. Format 0, one track.
# ---------------------------------------------------------------------------------------------

def varlen(v):
    out = [v & 0x7f]
    v >>= 7
    while v:
        out.insert(0, 0x80 | (v & 0x7f))
        v >>= 7
    return bytes(out)


def midi(program, tempo_us, notes):
    """notes: (note, length in ticks) with 96 ticks a quarter; note 0 rests."""
    ev = bytearray()
    ev += varlen(0) + b'\xff\x51\x03' + struct.pack('>I', tempo_us)[1:]
    ev += varlen(0) + bytes([0xc0, program])
    rest = 0
    for note, length in notes:
        if note == 0:
            rest += length
            continue
        ev += varlen(rest) + bytes([0x90, note, 96])
        ev += varlen(length) + bytes([0x80, note, 64])
        rest = 0
    ev += varlen(rest) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


TRACKS = {
    # level 1: a calm village tune (flute)
    1: midi(73, 600000, [(67, 96), (69, 96), (72, 192), (69, 96), (67, 96), (64, 192),
                         (62, 96), (64, 96), (67, 96), (69, 96), (67, 384)]),
    # level 2: the wild (strings)
    2: midi(48, 550000, [(57, 144), (60, 48), (64, 192), (62, 96), (60, 96), (59, 192),
                         (57, 96), (55, 96), (57, 384)]),
    # 5: battle (brass, quick)
    5: midi(61, 400000, [(60, 48), (60, 48), (67, 96), (65, 48), (64, 48), (62, 96),
                         (60, 48), (62, 48), (64, 48), (67, 48), (72, 192)]),
}


# ---------------------------------------------------------------------------------------------
# Writing everything
# ---------------------------------------------------------------------------------------------

# Effect types that Effects.update draws from GameDataTables' short tables, not from frame files.
SHORT_TABLE_EFFECTS = (5, 15, 23, 35, 38, 47)


def effect_numbers(names):
    """The effect types with a picture eft<k> and frame files e<k> (GameDataTables.effectTypeIds
    may list any of them)."""
    return sorted(int(n[3:]) for n in names
                  if re.match(r'^eft\d+$', n) and int(n[3:]) not in SHORT_TABLE_EFFECTS)


def image_specs():
    """name -> (width, height, colour) for every SpriteBank.resourceNames entry."""
    names = resource_names()
    specs = {}
    for n in names:
        w, h, c = IMAGES.get(n, DEFAULT_SIZE + (None,))
        specs[n] = [w, h, c or colour_of(n)]
    s_size = sprite_tables()[3]
    for k in SPRITE_KINDS:
        specs['s%d' % k][0:2] = s_size
    specs['s0'][2] = (245, 245, 245, 255)
    specs['s1'][2] = (200, 60, 50, 255)
    specs['s2'][2] = (150, 70, 170, 255)
    e_size = effect_tables()[3]
    for k in effect_numbers(names):
        n = 'eft%d' % k
        specs[n][0] = max(specs[n][0], e_size[0])
        specs[n][1] = max(specs[n][1], e_size[1])
        specs[n][2] = specs[n][2][:3] + (200,)
    f_size = fighter_tables()[2]
    for k in set(FIGHTER_SHEETS):
        specs['f%d' % k][0:2] = f_size
    return names, specs


def generate():
    names, specs = image_specs()
    for n in names:
        w, h, c = specs[n]
        write('images/%s.png' % n, png(w, h, c))

    write('imgMapPackage.dat', tile_package())
    for rank in sorted(LEVELS):
        lv = LEVELS[rank]
        write('map/%s.dat' % lv['base'], map_file(lv['map']))
        write('data/%s.bin' % lv['base'],
              short_table([(oid, cell_x(c), cell_y(r), flip) for oid, c, r, flip in lv['objects']]))
        write('data/md_%s.bin' % lv['base'], short_table(lv['markers']))
        write('data/y%d.bin' % lv['stage'], short_table(lv['sparks']))
        write('data/b%s.bin' % lv['base'],
              short_table([(i, cell_x(c) + TILE // 2, cell_y(r) - TILE // 2, d)
                           for i, (c, r, d) in enumerate(lv['events'])]))
    write('SPackage.dat', spackage())

    c, f, m, _ = sprite_tables()
    for k in SPRITE_KINDS:
        write('data/s%d_c.bin' % k, c)
        write('data/s%d_f.bin' % k, f)
        write('data/s%d_m.bin' % k, m)
    c, f, _ = fighter_tables()
    for k in FIGHTER_SHEETS:
        write('data/f%d_c.bin' % k, c)
        write('data/f%d_f.bin' % k, f)
    for i in range(3):
        write('data/adjust%d.bin' % i, adjust_table(i))
    c, f, m, _ = effect_tables()
    for k in effect_numbers(names):
        write('data/e%d_c.bin' % k, c)
        write('data/e%d_f.bin' % k, f)
        write('data/e%d_m.bin' % k, m)

    write('skill.dat', skill_dat())
    write('item.dat', item_dat())
    write('equip.dat', equip_dat())
    write('fighter.dat', fighter_dat())
    write('payPoint.txt', pay_points())
    for track, data in TRACKS.items():
        write('mid/%d.mid' % track, data)

    # Files of an earlier run that this one no longer writes go.
    for d, _, files in os.walk(RES):
        for f in files:
            full = os.path.normpath(os.path.join(d, f))
            if full not in WRITTEN:
                os.remove(full)


# ---------------------------------------------------------------------------------------------
# Reading back, the way the game reads
# ---------------------------------------------------------------------------------------------

class In(object):
    def __init__(self, data):
        self.d = bytes(data)
        self.p = 0

    def take(self, n):
        assert self.p + n <= len(self.d), 'read past the end'
        v = self.d[self.p:self.p + n]
        self.p += n
        return v

    def byte(self):
        return struct.unpack('>b', self.take(1))[0]

    def ubyte(self):
        return self.take(1)[0]

    def short(self):
        return struct.unpack('>h', self.take(2))[0]

    def int(self):
        return struct.unpack('>i', self.take(4))[0]

    def utf(self):
        return self.take(self.short()).decode('utf-8')

    def done(self):
        return self.p == len(self.d)


def read(path):
    with open(os.path.join(RES, path.lstrip('/')), 'rb') as f:
        return f.read()


def exists(path):
    return os.path.isfile(os.path.join(RES, path.lstrip('/')))


def read_short_table(path):
    if not exists(path):
        return None
    s = In(read(path))
    rows = [[s.short() for _ in range(s.byte())] for _ in range(s.short())]
    assert s.done(), path
    return rows


def read_byte_matrix(path):
    if not exists(path):
        return None
    s = In(read(path))
    rows = [tuple(s.ubyte() for _ in range(4)) for _ in range(s.short())]
    assert s.done(), path
    return rows


def read_byte_jagged(path):
    if not exists(path):
        return None
    s = In(read(path))
    frames = []
    for _ in range(s.byte()):
        n = s.byte() * 5
        part = [s.byte() for _ in range(n)]
        frames.append([part[i:i + 5] for i in range(0, n, 5)])
    assert s.done(), path
    return frames


def read_byte_cube(path):
    if not exists(path):
        return None
    s = In(read(path))
    slots = [None] * 20
    for _ in range(s.byte()):
        k = s.byte()
        slots[k] = [[s.byte() for _ in range(7)] for _ in range(s.byte())]
    assert s.done(), path
    return slots


def check_frames(prefix, k, picture, specs):
    """The clip rectangles lie inside the picture and every part names one of them."""
    rects = read_byte_matrix('data/%s%d_c.bin' % (prefix, k))
    frames = read_byte_jagged('data/%s%d_f.bin' % (prefix, k))
    w, h = specs[picture][0:2]
    for r in rects or []:
        assert r[0] + r[2] <= w and r[1] + r[3] <= h, (picture, r, w, h)
    for parts in frames or []:
        for p in parts:
            assert 0 <= (p[0] & 0xff) < len(rects), (prefix, k, p)
    return rects, frames


def check_all():
    names, specs = image_specs()
    for n in names:
        data = read('images/%s.png' % n)
        assert png_size(data) == tuple(specs[n][0:2]), n

    # Tile package and maps: every name a map layer lists is in the package, once.
    s = In(read('imgMapPackage.dat'))
    assert s.short() == ord('A')
    pkg = [s.take(s.ubyte()).decode('utf-8') for _ in range(s.short())]
    table = [(s.int(), s.int()) for _ in pkg]
    data_start = s.p
    for name, (b, e) in zip(pkg, table):
        assert read('imgMapPackage.dat')[data_start + b:data_start + b + 8] == b'\x89PNG\r\n\x1a\n'
    assert data_start + table[-1][1] == len(read('imgMapPackage.dat'))

    # SPackage: the table, and each rank's block read to its end.
    s = In(read('SPackage.dat'))
    assert s.short() == ord('a')
    count = s.short()
    heads = [(s.short(), s.short()) for _ in range(count)]
    start = s.p
    offset = 0
    for rank, size in heads:
        b = In(s.d[start + offset:start + offset + size])
        config = [b.short() for _ in range(b.short())]
        npcs = [[b.short() for _ in range(b.short())] for _ in range(b.short())]
        scripts = []
        for _ in range(b.short()):
            codes = [b.short() for _ in range(b.short())]
            frames = [[b.short() for _ in range(b.short())] for _ in range(b.short())]
            scripts.append((codes, frames))
            assert codes, 'a script needs codes[0]'
        strings = [b.utf() for _ in range(b.short())]
        ints = [b.int() for _ in range(b.short())]
        shorts = [[b.short() for _ in range(b.short())] for _ in range(b.short())]
        assert b.done(), rank
        offset += size
        lv = LEVELS[rank]
        stage, label, base = ints[config[0]], strings[config[1]], strings[config[2]]
        assert (stage, label, base) == (lv['stage'], lv['label'], lv['base'])
        extras = shorts[config[6]]
        for e in extras:
            assert 0 <= e < len(FIGHTERS)
        assert exists('mid/%d.mid' % stage)

        # GameMap.loadMap / loadLevel
        m = In(read('map/%s.dat' % base))
        layers = m.ubyte()
        assert layers == 2, 'mapImages holds groups 1 and 2 only; paint checks layer 1'
        dims = None
        cells = []
        attrs = []
        for layer in range(layers):
            cols, rows, tw, th = m.ubyte(), m.ubyte(), m.byte(), m.byte()
            assert dims in (None, (cols, rows)) and tw == th == TILE
            dims = (cols, rows)
            cells.append(m.take(cols * rows))
            listed = []
            la = []
            for _ in range(m.short()):
                listed.append(m.take(m.byte()).decode('utf-8'))
                la.append(m.short() & 0xffff)
            assert len(set(listed)) == len(listed) and all(n in pkg for n in listed), listed
            for c in cells[-1]:
                assert c == 0xff or (c & 0x3f) < len(listed)
            attrs.append(la)
        assert m.done()
        cols, rows = dims
        assert cols * TILE >= 240 and rows * TILE >= 320

        def walkable(x, y):
            if not (0 <= x <= cols * TILE - TILE and TILE - 1 <= y <= rows * TILE):
                return False
            for layer in (1, 0):
                idx = x // TILE * rows + y // TILE
                c = cells[layer][idx] if 0 <= idx < len(cells[layer]) else 0xff
                if c != 0xff:
                    return bool(attrs[layer][c & 0x3f] & WALK)
            return True

        # NPC rows: the player and every NPC stand on walkable cells.
        for row in npcs:
            assert len(row) == 8
            extra = shorts[row[5]]
            assert extra[0] in SPRITE_KINDS and 0 <= ints[row[6]] <= 4 and 0 <= ints[row[7]] <= 4
            pos_x, pos_y = extra[1], extra[2] - extra[4] + 16
            assert walkable(pos_x, pos_y - 1), (rank, extra)
        for door in DOORS:
            if door['rank'] == rank:
                c, r = door['cell']
                assert walkable(cell_x(c), cell_y(r) - 1), door
                tc, tr, _ = door['arrive']
                assert LEVELS[door['to']]['map'][tr][tc] in '.:_Df', door
        for oid, x, y, flip in read_short_table('data/%s.bin' % base):
            pass
        assert read_short_table('data/md_%s.bin' % base) is not None
        assert read_short_table('data/y%d.bin' % stage) is not None
        events = read_short_table('data/b%s.bin' % base)
        for ev in events or []:
            assert len(ev) >= 4 and ev[3] in (-1, 0, 1, 2, 3)

    # Sprites: idle slots 0..2 as long as slot 0, walking slots 3..5 eight rows.
    for k in SPRITE_KINDS:
        rects, frames = check_frames('s', k, 's%d' % k, specs)
        slots = read_byte_cube('data/s%d_m.bin' % k)
        for st in (0, 1, 2):
            assert len(slots[st]) >= len(slots[0])
        for st in (3, 4, 5):
            assert len(slots[st]) >= 8
        for sl in slots:
            for r in sl or []:
                assert 0 <= r[0] < len(frames) and r[2] > 0
    for k in set(FIGHTER_SHEETS):
        check_frames('f', k, 'f%d' % k, specs)
    for i in range(3):
        assert read_byte_matrix('data/adjust%d.bin' % i) is not None
    for k in effect_numbers(names):
        rects, frames = check_frames('e', k, 'eft%d' % k, specs)
        slots = read_byte_cube('data/e%d_m.bin' % k)
        assert slots[0], 'Effects.update reads slot 0'
        for r in slots[0]:
            assert 0 <= r[0] < len(frames)

    # Skills: a spell's hits fall inside its GameWorld.drawFighterFx stage (the stage's
    # frameLimit), whose end moves the action on; no skill spawns a short-table effect.
    fx_frames = {4: 16, 6: 27, 7: 27, 9: 12, 11: 30, 12: 21, 13: 37, 15: 6, 16: 11, 18: 20,
                 19: 12, 20: 8, 21: 5, 22: 12, 24: 10}
    for sk in SKILLS:
        if sk['move'] in (3, 4):
            assert sk['effect'] in fx_frames, sk['name']
            assert max(sk['hits']) < fx_frames[sk['effect']], sk['name']
        else:
            assert sk['move'] != 5 and sk['effect'] not in SHORT_TABLE_EFFECTS, sk['name']
    for f in FIGHTERS:
        assert all(0 <= v < len(SKILLS) for v in f['skills'])

    # skill.dat
    s = In(read('skill.dat'))
    n = s.short()
    assert n == len(SKILLS) and n > 19
    for i in range(n):
        assert s.short() == i
        s.utf(), s.utf()
        [s.byte() for _ in range(7)], s.short(), s.byte()
        hits = s.utf()
        values = s.utf()
        assert hits != 'NULL' and values != 'NULL', 'BattleScreen reads both arrays'
        assert len(hits.split(',')) == len(values.split(','))
        s.byte(), s.short(), s.short(), s.short(), s.byte(), s.byte()
    assert s.done()

    # item.dat
    s = In(read('item.dat'))
    n = s.short()
    assert n >= 11, 'the shop grid lists ids 0..10'
    for _ in range(n):
        s.byte(), s.utf(), s.utf(), s.byte(), s.byte(), s.byte(), s.byte()
        s.short(), s.short(), s.byte(), s.byte(), s.byte(), s.short(), s.byte()
    assert s.done()

    # equip.dat
    s = In(read('equip.dat'))
    for _ in range(s.short()):
        s.short(), s.utf(), s.byte(), s.byte(), s.short(), s.short(), s.byte(), s.byte(), s.short()
    assert s.done()

    # fighter.dat: the three party records first; every listed skill exists.
    s = In(read('fighter.dat'))
    n = s.short()
    assert n >= 3
    for i in range(n):
        assert s.byte() == i
        s.utf()
        ids = s.utf()
        if ids != 'NULL':
            assert all(0 <= int(v) < len(SKILLS) for v in ids.split(','))
        s.byte(), s.byte(), s.int(), s.short(), s.short(), s.short(), s.short()
        s.byte(), s.byte(), s.byte(), s.short(), s.byte()
    assert s.done()

    # payPoint.txt
    lines = read('payPoint.txt').decode('utf-8').split('\n')
    assert all(len(l.split('=')) == 2 for l in lines[:2])
    for l in lines[2:]:
        f = l.split('#')
        assert len(f) == 8 and int(f[0]) > 0 and 0 <= int(f[3]) < 128 and 0 < int(f[4]) < 128
        assert '\r' not in l and f[2].strip()

    # MIDI
    for track in TRACKS:
        d = read('mid/%d.mid' % track)
        assert d[:4] == b'MThd' and d[14:18] == b'MTrk' and d.endswith(b'\xff\x2f\x00')


if __name__ == '__main__':
    generate()
    check_all()
    print('wrote and checked', RES)
