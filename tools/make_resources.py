#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the layouts that their readers expect.

Run from anywhere: python3 tools/make_resources.py. Art is a placeholder: each sprite sheet frame is
a box of one flat colour. Strings are the data files' UTF-16LE strings with a byte length.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def b(v):
    return struct.pack(">b", v)


def s(v):
    return struct.pack(">h", v)


def text(v):
    """StreamUtils.readString: a length byte counting bytes, then UTF-16LE."""
    data = v.encode("utf-16-le")
    assert len(data) < 255, v
    return bytes([len(data)]) + data


HEADER = b"\0\0\0\0"


def shorts(values):
    return HEADER + s(len(values)) + b"".join(s(v) for v in values)


# ---------------------------------------------------------------- images

def png(path, w, h, boxes):
    """boxes: (x, y, w, h, 0xRRGGBB, outline); the rest of the image is transparent."""
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for bx, by, bw, bh, rgb, outline in boxes:
        colour = (rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                if not outline or x in (bx, bx + bw - 1) or y in (by, by + bh - 1):
                    px[y][x] = colour
    raw = b"".join(b"\0" + b"".join(bytes(p) for p in row) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def sheet(sid, w, h, boxes, frames):
    """frames: (x, y, w, h, offset x, offset y) regions of the sheet's image."""
    png("/sheets/%d.png" % sid, w, h, boxes)
    write("/sheets/%d" % sid, s(len(frames)) + b"".join(b"".join(s(v) for v in f) for f in frames))


def flat(sid, w, h, rgb, count=1):
    sheet(sid, w, h, [(0, 0, w, h, rgb, False)], [(0, 0, w, h, 0, 0)] * count)


SW, SH = 176, 220
png("/0.png", SW, SH, [(0, 0, SW, SH, 0x203060, False)])
png("/loadtext.png", 64, 12, [(0, 0, 64, 12, 0xffffff, False)])
png("/logo2.png", 64, 32, [(0, 0, 64, 32, 0xff8000, False)])
png("/logo2a.png", 48, 48, [(0, 0, 48, 48, 0xffffff, False)])
png("/t1.png", 8, 8, [(0, 0, 8, 8, 0xffff00, False)])
png("/t2.png", 8, 8, [(0, 0, 8, 8, 0xff0000, False)])

flat(1, 16, 16, 0x3050ff)            # player walking
flat(2, 16, 16, 0xff4040)            # player walking with the weapon
flat(3, 30, 24, 0x3050ff)            # player in battle
flat(4, 16, 16, 0xc0a040)            # NPC
flat(5, 24, 24, 0xa040c0)            # enemy
flat(6, 8, 8, 0xffa000)              # attack effect, enemy missile
flat(7, 16, 16, 0x808080)            # wall
flat(8, 16, 16, 0x40c0c0)            # portal
flat(57, SW, SH, 0x204020)           # battle backgrounds
flat(58, SW, SH, 0x402010)
flat(59, 4, 4, 0xffff00, 4)          # text box corners
# battle HUD: 0 its frame, 1 the life fill, 2 the bar
sheet(31, 130, 24, [(0, 0, 80, 24, 0xffffff, True), (80, 0, 50, 6, 0xff2020, False), (80, 6, 50, 4, 0x2020ff, False)],
      [(0, 0, 80, 24, 0, 0), (80, 0, 50, 6, 0, 0), (80, 6, 50, 4, 0, 0)])
# field menu: frame 5 the strip, 0-4 the items at their offsets in it
sheet(34, 208, 24, [(0, 0, SW, 24, 0x202060, False), (SW, 0, 32, 20, 0xffff00, False)],
      [(SW, 0, 32, 20, 3 + 35 * i, 2) for i in range(5)] + [(0, 0, SW, 24, 0, 0)])
# main menu: 0-5 selected, 6-11 normal
sheet(60, 160, 16, [(0, 0, 80, 16, 0xffff00, False), (80, 0, 80, 16, 0x6080a0, False)],
      [(0, 0, 80, 16, 0, 0)] * 6 + [(80, 0, 80, 16, 0, 0)] * 6)
# battle menu: attack, item, status, each normal then selected
sheet(64, 96, 14, [(0, 0, 48, 14, 0x6080a0, False), (48, 0, 48, 14, 0xffff00, False)],
      [(0, 0, 48, 14, 0, 0), (48, 0, 48, 14, 0, 0)] * 3)
# option menu: save, music, main menu; the margin lets the selection bar show
sheet(65, 60, 16, [(2, 2, 56, 12, 0x6080a0, False)], [(0, 0, 60, 16, 0, 0)] * 3)

# ---------------------------------------------------------------- settings, text, music

DOWN, UP, LEFT, RIGHT, FIRE, SOFT1, SOFT2 = -2, -1, -3, -4, -5, -6, -7
keys = [SOFT1, SOFT2, FIRE, UP, DOWN, LEFT, RIGHT,   # left soft 32, right soft 64, fire 16, arrows
        ord("1"), ord("2"), ord("3"), ord("4"), ord("5"), ord("6"),  # the digit keys 1 to 9,
        ord("7"), ord("8"), ord("9"), ord("*"), ord("0"), ord("#")]  # then star, 0 and pound
write("/config", HEADER + text("game") + s(SW) + s(SH) + b(0) + b(0) + b(1) + b(0) + b"".join(b(k) for k in keys))

HELP = ("操作说明|方向键或2 4 6 8:移动,选择|确定键或5:交谈,确认|左软键:确认|右软键:菜单,返回|"
        "战斗中用上下键选择,确定键执行|触屏:上方一行为上|中间一行为左,确定,右|下方一行为左软键,下,右软键|||游戏说明|在村子里与人交谈,接受任务。|走进传送点可以去野外,野外会遇到怪物。|"
        "打败怪物可以得到金钱和经验,经验够了就会升级。|商店里可以买药水和装备,也可以把东西卖给商人。|"
        "在菜单里可以查看状态,使用物品,拿起武器,查看任务和保存游戏。")
write("/help.txt", b"\xff\xfe" + HELP.encode("utf-16-le"))

MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
write("/play.mid", MIDI)
write("/fire.mid", MIDI)

# ---------------------------------------------------------------- stats and roles

STATS = [(0, "名字"), (1, "等级"), (2, "生命"), (3, "生命上限"), (4, "魔法"), (5, "魔法上限"), (6, "攻击"),
         (7, "暴击"), (9, "防御"), (10, "速度"), (11, "敏捷"), (12, "金钱"), (13, "控制"), (14, "经验"),
         (15, "升级经验")]
write("/Roles/setup", HEADER + s(len(STATS)) + b"".join(text(n) + b(c) for c, n in STATS))


def role(rid, name, sprite, values, chats=()):
    """values: stat code -> (ValueTable type, text); the name is a text entry of type 1."""
    values = dict(values)
    values[0] = (1, name)
    table = b"".join(b(values.get(c, (0, "0"))[0]) + text(values.get(c, (0, "0"))[1]) for c, _ in STATS)
    write("/Roles/%d" % rid, text(name) + s(sprite) + HEADER + s(len(STATS)) + table + shorts(chats) + shorts([]))


role(0, "勇者", 0, {1: (2, "1,1"), 3: (3, "HL*20+80"), 5: (3, "HL*5+20"), 6: (3, "HL*3+10"), 7: (3, "10"),
                   9: (3, "HL*2+3"), 10: (0, "8"), 11: (3, "10"), 12: (0, "100"), 13: (0, "2"), 15: (2, "20,10")})
ENEMIES = {27: "史莱姆", 28: "野狼", 29: "弓手", 30: "强盗", 31: "毒蛇", 32: "巨熊", 33: "法师",
           34: "山贼头目", 35: "狼王", 36: "魔王"}
for rid, name in ENEMIES.items():
    life = "HL*15+40" if rid >= 34 else "HL*10+20"
    role(rid, name, 27, {1: (3, "HL"), 3: (3, life), 6: (3, "HL*2+8"), 7: (3, "5"), 9: (3, "HL+2"),
                         10: (0, "6"), 11: (0, "6"), 12: (3, "HL*5+10"), 15: (0, "12")})
NPCS = {40: ("村长", [10, 11, 12]), 41: ("胸甲商人", [20]), 42: ("武器商人", [21]), 43: ("杂货商人", [22]),
        44: ("马商", [23]), 45: ("收购商", [24]), 46: ("猎人", [13, 14])}
for rid, (name, chats) in NPCS.items():
    role(rid, name, 4, {}, chats)

# ---------------------------------------------------------------- actions


def frame(bounds, entries):
    """entries: (sheet, sheet frame, x, y)."""
    group = s(len(entries)) + b"".join(b(i) + b(f) + b"\0\0\0" + s(x) + s(y) for i, f, x, y in entries)
    return text("f") + b"".join(s(v) for v in bounds) + b"".join(s(v) for v in bounds) + group


def action(aid, sequences, frames):
    """sequences: (trigger, [frame indices]), each shown for one 80 ms step."""
    data = HEADER + s(len(sequences))
    for trigger, seq in sequences:
        data += text("s") + b(trigger) + s(len(seq)) + b"".join(s(f) + s(1) for f in seq)
    write("/Actions/%d" % aid, data + HEADER + s(len(frames)) + b"".join(frames))


WALK = [(t, [0]) for t in range(1, 9)]
action(0, WALK, [frame((0, 0, 16, 16), [(1, 0, 0, 0)])])
action(2, WALK, [frame((0, 0, 16, 16), [(2, 0, 0, 0)])])
action(3, [(3, [0]), (25, [0, 0]), (26, [0, 0, 0]), (11, [0, 0]), (17, [0, 0, 0])],
       [frame((0, -24, 30, 24), [(3, 0, 0, -24)])])
action(4, [(2, [0])], [frame((0, 0, 16, 16), [(4, 0, 0, 0)])])
action(27, [(4, [0]), (8, [0]), (21, [0, 0, 0]), (12, [0, 0]), (25, [1, 1, 1]), (32, [0, 0, 0])],
       [frame((0, -24, 24, 24), [(5, 0, 0, -24)]), frame((0, 0, 8, 8), [(6, 0, 0, 0)])])
for aid in range(15, 20):
    action(aid, [(0, [0, 0, 0])], [frame((0, 0, 8, 8), [(6, 0, 0, 0)])])

# ---------------------------------------------------------------- maps


def gamemap(mid, name, cols, rows, walls, portals, objects):
    """walls: tile boxes (x, y, w, h); objects: (kind, tile x, tile y, xs, ys, widths, heights)."""
    tiles = [(7, x, y) for wx, wy, ww, wh in walls for x in range(wx, wx + ww) for y in range(wy, wy + wh)]
    tiles += [(8, x, y) for x, y in portals]
    scenery = s(len(tiles)) + b"".join(b(i) + b"\0\0\0\0" + s(x * 16) + s(y * 16) for i, x, y in tiles)
    blocked = s(len(walls)) + b"".join(s(x * 16) + s(y * 16) + s(w * 16) + s(h * 16) for x, y, w, h in walls)
    scene = s(len(objects)) + b"".join(text("o") + s(x * 16) + s(y * 16) + s(16) + s(16) + b(k)
                                       + s(c) + s(d) + s(e) + s(f) for k, x, y, c, d, e, f in objects)
    write("/maps/%d" % mid, text(name) + s(16) + s(16) + s(cols) + s(rows) + scenery + blocked + scene)


START, PORTAL, ACTOR = 2, 1, 3
# start: xs y tile, ys x tile, widths direction; portal: xs y, ys x, widths direction, heights map;
# actor: xs trigger id, ys role, widths direction
gamemap(1, "新手村", 20, 20, [(3, 2, 1, 7)], [(9, 5)], [
    (START, 5, 5, 5, 5, 1, 0), (PORTAL, 9, 5, 2, 2, 3, 0),
    (ACTOR, 5, 3, 1, 40, 1, 0), (ACTOR, 5, 8, 2, 41, 0, 0), (ACTOR, 7, 8, 3, 42, 0, 0),
    (ACTOR, 12, 8, 4, 43, 0, 0), (ACTOR, 14, 8, 5, 44, 0, 0), (ACTOR, 10, 7, 6, 45, 2, 0),
    (ACTOR, 4, 7, 7, 46, 3, 0)])
gamemap(0, "野外", 20, 20, [(10, 10, 2, 2)], [(0, 2)], [(START, 2, 2, 2, 2, 3, 0), (PORTAL, 0, 2, 5, 8, 2, 1)])
gamemap(6, "小屋", 12, 14, [], [(6, 3)], [(START, 3, 3, 3, 3, 1, 0), (PORTAL, 6, 3, 5, 6, 3, 1)])

# ---------------------------------------------------------------- chats, goods, tasks

CHATS = {
    10: "欢迎来到新手村。|野外最近不太平。", 11: "东边的传送点|通往野外。", 12: "受了伤就买些药水吧。",
    13: "我是猎人,|常去野外打猎。", 14: "野外的狼很凶,|出门前多带些药水,|打不过就快跑。",
    20: "欢迎光临胸甲店!#9#0#20,22", 21: "这里是武器店。#17#1#23,24", 22: "杂货店,药品齐全。#33#0#1,3",
    23: "好马出售!#65#1#25", 24: "我收购各种东西。#6#1#0",
    100: "村长正在找你,|去和他谈谈吧。", 101: "和村长谈话。|村长在你的上方。",
    102: "村长:把这封信|交给猎人。", 103: "把书信交给|村里的猎人。",
    104: "猎人:信收到了。|请替我向村长|交三十金钱。", 105: "回去见村长,|交三十金钱。",
    106: "村长:多谢。|以后的事等你|强大了再说。", 107: "等你到了九百|九十九级再来。",
}
for cid, value in CHATS.items():
    write("/Chats/%d" % cid, text(value))

INDEX = {code: i for i, (code, _) in enumerate(STATS)}


def goods(gid, name, kind, price, weight, effects=()):
    """effects: (stat code, Goods type, value)."""
    types, values = [0] * len(STATS), [0] * len(STATS)
    for code, kind_of, value in effects:
        types[INDEX[code]], values[INDEX[code]] = kind_of, value
    write("/Goods/%d" % gid, text(name) + text(name) + b(kind) + s(price) + s(weight) + b(0) + b(0) + b"\0" * 6
          + s(len(STATS)) + b"".join(b(t) + s(v) for t, v in zip(types, values)))


goods(1, "小药水", 1, 10, 5, [(2, 2, 30)])
goods(2, "大药水", 1, 30, 15, [(2, 3, 50)])
goods(3, "魔法药", 1, 20, 10, [(4, 2, 20)])
goods(5, "书信", 0, 0, 0)
goods(20, "皮甲", 2, 50, 25, [(3, 0, 20)])
goods(21, "头盔", 3, 40, 20, [(9, 0, 3)])
goods(22, "铁甲", 2, 80, 40, [(1, 1, 10), (3, 0, 60)])
goods(23, "木剑", 4, 40, 20, [(6, 0, 5)])
goods(24, "铁剑", 4, 120, 60, [(6, 0, 12)])
goods(25, "快马", 3, 90, 45, [(10, 0, 4)])
for gid, name in {31: "狼牙", 33: "熊胆", 34: "蛇皮", 35: "头目令牌", 36: "狼王之牙", 37: "魔王之角"}.items():
    goods(gid, name, 0, 0, 50)


def task(tid, target, reward, duration, required, min_value, bonus, req_items=(), req_goods=(), reward_items=()):
    write("/Task/%d" % tid, text("t") + s(target) + s(0) + s(reward) + s(duration) + s(required) + s(min_value)
          + s(bonus) + shorts(req_items) + shorts(req_goods) + shorts(reward_items))


task(0, 0, 100, 101, 1, 0, 50, reward_items=[1])
task(1, -1, 102, 103, 7, 0, 0, req_items=[5], req_goods=[5])
task(2, -1, 104, 105, 1, 0, -30)
task(3, -1, 106, 107, 1, 999, 0)
