# Writes every data file, placeholder image and silent music file under src/main/resources.
# Layouts follow the readers in src/main/java (GameLoader, Game, ItemData, ScriptRunner, Task, ...).
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')


def put(path, data):
    full = OUT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# --- value writers (big-endian, as DataInputStream reads them) ---
def s16(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)
def b(*vs): return bytes(v & 0xFF for v in vs)
def utf(s): e = s.encode('utf-8'); return struct.pack('>H', len(e)) + e
def txt(s): return [ord(c) for c in s]                     # text as UTF-16 code units
def hl(v): return [(v >> 8) & 0xFF, v & 0xFF]               # 16-bit value as (hi, lo) bytes
def stable(rows): return s16(len(rows)) + b''.join(s16(len(r)) + b''.join(s16(x) for x in r) for r in rows)
def btable(rows): return s16(len(rows)) + b''.join(s16(len(r)) + b(*r) for r in rows)
def strings(l): return s16(len(l)) + b''.join(utf(x) for x in l)
def scube(t): return s16(len(t)) + b''.join(stable(x) for x in t)
def bcube(t): return s16(len(t)) + b''.join(btable(x) for x in t)
def rle(frames): return [1] * len(frames) + list(frames)    # one tick-group per frame id


# --- sprite sheet formats ---
def byteanim(regions, frames, seqs):        # ByteAnimation (/n/face, /n/effect, /u/p, /u/sShop)
    return (b(len(regions)) + b''.join(b(*r) for r in regions)
            + b(len(frames)) + b''.join(b(len(f)) + b''.join(b(*p) for p in f) for f in frames)
            + b(len(seqs)) + b''.join(b(len(q)) + b(*q) for q in seqs))

def unit(regions, frames, seqs, boxes):     # map unit /n/<id>.hy: ByteAnimation part + hitboxes
    return byteanim(regions, frames, seqs) + stable(boxes)

def shortanim(regions, frames, seqs):       # ShortAnimation (/u/ut, /u/ui, /u/shuzi, /c/change)
    return (s16(len(regions)) + b''.join(b''.join(s16(x) for x in r) for r in regions)
            + s16(len(frames)) + b''.join(s16(len(f)) + b''.join(b''.join(s16(x) for x in p) for p in f) for f in frames)
            + stable(seqs))

def sprite(regions, frames):                # Sprite /c/<name>.hy
    return (b(len(regions)) + b''.join(b''.join(s16(x) for x in r) for r in regions)
            + b(len(frames)) + b''.join(b(len(f)) + b''.join(b''.join(s16(x) for x in p) for p in f) for f in frames))

def heroanim(frames, seqs, boxes):          # /n/hero<h>.hy: composite frames {slot, frame, dx, dy}
    return (s16(len(frames)) + b''.join(b(len(f)) + b''.join(b(*p) for p in f) for f in frames)
            + stable(seqs) + stable(boxes))


# --- PNG (RGBA, flat rectangles) and MIDI ---
def png(path, w, h, bg, rects=()):
    px = [[bg] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, min(y0 + rh, h)):
            for x in range(x0, min(x0 + rw, w)):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', c) for c in row) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    put(path + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def rgb(c): return (c << 8) | 0xFF        # opaque colour
CLEAR = 0

def midi(path):                             # type 0, one track: tempo, one beat of silence, end
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    put(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)

def frame(c, w, h, edge=2):                 # an outlined box, clear inside
    return [(0, 0, w, edge, c), (0, h - edge, w, edge, c), (0, 0, edge, h, c), (w - edge, 0, edge, h, c)]


# ================= images =================
for name, c in (('l0', 0xFFFFFF), ('l1', 0x202040), ('l', 0x402020), ('cv', 0x204020)):
    png('/l/' + name, 176, 208, rgb(c))
png('/l/c', 176, 16, rgb(0x808080))
png('/l/menu', 150, 175, rgb(0xC0C080), [(0, 25 * k, 150, 25, rgb(0xA0A060)) for k in range(1, 7, 2)])
png('/l/bn', 95, 24, rgb(0xFFFF00), [(19 * k, 0, 19, 24, rgb(0xC0C000)) for k in range(1, 5, 2)])
png('/u/loading1', 160, 152, rgb(0x303030))
png('/u/loading2', 160, 152, rgb(0x60A0FF))
png('/u/tt0', 200, 120, rgb(0x604830))     # story 0's picture
for n, (cw, ch) in enumerate([(18, 22), (6, 8), (6, 7), (12, 17), (9, 12), (5, 7), (24, 31)]):
    png('/u/n%d' % n, 20 * cw, ch, rgb(0xF0F0F0), [(cw * k, 0, cw, ch, rgb(0xB0B0B0)) for k in range(1, 20, 2)])
png('/u/shuzi', 180, 35, rgb(0xFFFFFF), [(18 * k, 21, 18, 14, rgb(0xC0C0C0)) for k in range(1, 10, 2)])
png('/u/ut', 320, 240, rgb(0x3050A0))      # frame 0: the menu pages' full-screen background; frame 40 backs the dialog box (176x65); frame 49 (sequence 0) the gauge pointer
for name, c in (('ui', 0x30A0A0), ('p', 0xE0E040), ('sShop', 0xA040A0)):
    png('/u/' + name, 16, 16, rgb(c))
png('/n/face', 16, 16, rgb(0xFFFFFF))
png('/n/effect', 16, 16, rgb(0x80FFFF))
png('/n/1', 32, 24, rgb(0x20A040), [(16, 0, 16, 24, rgb(0x20A0A0))])          # NPCs 10 and 11
png('/n/2', 64, 48, CLEAR, [(0, 0, 16, 24, rgb(0xC02020))] + [(16 + x, y, w, h, c) for x, y, w, h, c in frame(rgb(0xFF8000), 48, 48)])
png('/n/3', 32, 16, rgb(0x8B5A2B), [(16, 0, 16, 16, rgb(0xD2B48C))])          # chest closed / open
png('/c/h0', 16, 24, rgb(0x2060E0))
png('/c/s0', 16, 16, rgb(0x909090))
png('/c/w0', 16, 16, rgb(0x707070))
png('/c/e0', 48, 48, CLEAR, frame(rgb(0xFFF080), 48, 48))
for n, c in ((1, 0xFF6000), (2, 0xFF2020), (4, 0xA040FF)):
    png('/c/e%d' % n, 48, 48, CLEAR, frame(rgb(c), 48, 48))
png('/c/change', 16, 16, rgb(0xFFFFFF))
for m, floor, wall in ((1, 0x6B8E23, 0x505050), (2, 0x8B7D6B, 0x404060)):
    png('/m/%dm' % m, 48, 16, rgb(floor), [(16, 0, 16, 16, rgb(wall)), (32, 0, 16, 16, rgb(0xFFD700))])
    png('/m/%dc' % m, 16, 16, CLEAR, [(5, 5, 6, 6, rgb(0xFF80C0))])
for m in (1, 2, 3):                          # title music 1, stage music 2 and 3
    midi('/m/%d.mid' % m)

# ================= UI and effect sheets =================
sq = [16, 16, 0, 0]
put('/n/face.hy', byteanim([sq], [[[0, 0, -8, -8]]], [rle([0] * 4)] * 9))
put('/n/effect.hy', byteanim([sq], [[[0, 0, -8, -8]]], [rle([0] * 4)] * 7))
put('/u/p.hy', byteanim([sq], [[[0, 0, -8, -8]]] * 47, [rle([k]) for k in range(47)]))
put('/u/sShop.hy', byteanim([sq], [[[0, 0, -8, -8]]] * 16, [rle([0])]))
put('/u/ut.hy', shortanim([sq] * 33 + [[65, 176, 0, 0], [240, 320, 0, 0], [12, 4, 0, 0]],
                          [[[34, 0, -160, -120]]] + [[[0, 0, 0, 0]]] * 39 + [[[33, 0, -88, -65]]] + [[[0, 0, 0, 0]]] * 8 + [[[35, 0, -2, -12]]], [rle([49])]))
put('/u/ui.hy', shortanim([sq], [[[0, 0, 0, 0]]] * 23, [rle([0])]))
put('/u/shuzi.hy', shortanim([sq], [[[0, 0, 0, 0]]], [rle([0])]))
put('/c/change.hy', shortanim([sq], [[[0, 0, 0, 0]]], [rle([0])]))

# ================= hero =================
put('/c/h0.hy', sprite([[24, 16, 0, 0]], [[[0, 0, 0, 0]]]))
for name in ('s0', 'w0'):
    put('/c/%s.hy' % name, sprite([sq], [[[0, 0, 0, 0]]]))
for name in ('e0', 'e1', 'e2', 'e4'):
    put('/c/%s.hy' % name, sprite([[48, 48, 0, 0]], [[[0, 0, 0, 0]]]))
# frames: 0 idle body, 1 walking body, 2 slash (slot 3); the menu pages draw steps 0-3 of sequence 1.
# Hitbox rows: 0-3 hit box, 4-7 body/feet.
# The idle feet box is 2 px wider than the walking one, so a hero stopped flush against an NPC or
# chest overlaps it and Game.updateTick finds it as the touch target.
put('/n/hero0.hy', heroanim([[[0, 0, -8, -24]], [[0, 0, -8, -24]], [[3, 0, -24, -32]]],
                            [rle([0]), rle([1] * 4), rle([2] * 3)],
                            [[-24, 0, -8, 8, -10, 2, -9, 9], [-24, 0, -8, 8, -8, 0, -7, 7], [-32, 16, -24, 24, -8, 0, -7, 7]]))

# ================= map units (sheet /n/<id/10>.png) =================
feet = [-8, 0, -7, 7]
put('/n/10.hy', unit([[24, 16, 0, 0]], [[[0, 0, -8, -24]]], [rle([0])], [feet + feet]))
put('/n/11.hy', unit([[24, 16, 16, 0]], [[[0, 0, -8, -24]]], [rle([0])], [feet + feet]))
put('/n/20.hy', unit([[24, 16, 0, 0], [48, 48, 16, 0]], [[[0, 0, -8, -24]], [[1, 0, -24, -32]]],
                     [rle([0]), rle([1, 1, 1])], [[-24, 0, -8, 8] + feet, [-32, 16, -24, 24] + feet]))
box = [-12, 0, -8, 8]
put('/n/30.hy', unit([sq, [16, 16, 16, 0]], [[[0, 0, -8, -16]], [[1, 0, -8, -16]]], [rle([0]), rle([1])], [box + box] * 2))

# ================= tables =================
put('/s/arg.hy', b(0))
put('/w/wn.hy', stable([txt(''), txt('Thôn nhỏ'), txt(''), txt('Hậu sơn')]))
put('/s/h.hy', stable([txt('?')] * 231))
put('/s/nh.hy', btable([]))
put('/s/n.hy', strings(['', 'Lão nhân', 'Tiểu cô nương']))
put('/s/t.hy', stable([txt(''), txt('Diệt trừ sói xám')])
    + stable([txt(''), txt('Lão nhân nhờ ngươi diệt con sói xám ở phía đông nam thôn.')]))
put('/s/wm.hy', stable([[0, 80, 120], [1, 32, 120]]))

# items: per type, names (row 2id name, 2id+1 text) then data
# data: icon, level, price, colour, extra length, n effects, (effect kind, amount) x n
# medicine: name, text, icon, effect kind (16 hp, 23 a skill point), amount
medicine = [('Hồi Huyết tán', 'Hồi 100 sinh mệnh', 3, 16, 100)] + [('Đan dược %d' % k, 'Hồi 10 sinh mệnh', 3, 16, 10) for k in range(1, 20)]
medicine[2] = ('Phần Huyết tán', 'Thêm một điểm kỹ năng', 11, 23, 1)
medicine[19] = ('Huyết Liên đan', 'Hồi 300 sinh mệnh', 12, 16, 300)
items = [
    [('Thiết kiếm', 'Vũ khí, có thể cường hóa', [0, 1, 100, 0, 0, 4, 9, 10, 1, 5, 2, 5, 3, 5]),
     ('Mộc kiếm', 'Vũ khí', [1, 1, 50, 0, 0, 1, 9, 5])],
    [('Thảo dược', 'Nguyên liệu luyện đan', [2, 1, 10, 1, 0, 0])],
    [(n, d, [icon, 1, 20, 2, 0, 1, kind, v]) for n, d, icon, kind, v in medicine],
    [('Cường hóa thạch', 'Dùng để cường hóa vũ khí', [5, 1, 50, 3, 0, 0])],
]
put('/d/i.hy', b''.join(stable([txt(s) for n, d, _ in t for s in (n, d)]) + stable([r for _, _, r in t]) for t in items))
# level, gold, equipped (type, id), bag (type, id, count), shortcut slots (type, id)
put('/d/init.hy', s16(1) + i32(1000) + b(1) + s16(1) + s16(0)
    + b(2) + s16(3) + s16(0) + s16(3) + s16(2) + s16(0) + s16(2)
    + b(2) + s16(3) + s16(0) + s16(8) + s16(2))
# skills: names, texts, rows {task state, unlock level, bonus, bonus per level, energy, icon, cooldown}
put('/d/hs.hy', stable([txt(s) for s in ('Hỏa quyền', 'Phong bộ', 'Hỏa cầu', 'Thiết bích', 'Biến thân')])
    + stable([txt(s) for s in ('Đánh mạnh một quyền.', 'Bước nhanh như gió.', 'Bắn một quả cầu lửa về phía trước.',
                               'Thân cứng như sắt.', 'Biến thành dị hỏa.')])
    + stable([[0, 1, 10, 5, 20, 6, 25], [0, 5, 10, 5, 20, 7, 25], [0, 1, 20, 5, 20, 8, 25],
              [0, 10, 10, 5, 20, 9, 25], [0, 1, 0, 0, 0, 10, 50]]))
put('/d/df.hy', stable([txt(s) for k in range(1, 5) for s in ('Dị hỏa %d' % k, 'Hình thái %d' % k, 'Tăng sức mạnh khi biến thân.')])
    + stable([[0]] * 4))
# recipes: 2 text rows each; data {reward, n, (material id, count) x n}, -1 = empty. Recipe r brews
# item (3, r); recipes 0 and 1 are paid ones, so the free one is 2.
recipes = [[1, 1, 0, 2]] * 3 + [[-1, 0]] * 17
put('/d/mmi.hy', stable([txt(s) for k in range(20) for s in ((medicine[k][0], 'Cần 2 Thảo dược') if k < 3 else ('', ''))])
    + stable(recipes))
put('/d/bfont.hy', stable([txt('Chú ý!')]))
# buffs {chance %, duration, n, (effect, amount) x n}; row 1 = untargetable for 10 ticks (one hit per swing)
put('/d/bf.hy', stable([[0, 0, 0], [100, 10, 1, 0, 0]] + [[0, 0, 0]] * 62))
# hero forms 0..4 (menu fire forms 1..4): {max energy, stat 0, step, stats 1-6, stats 7-11 (x level), stats 12-15}
# actions {sequence, direction mode}: 0 idle, 1 walk, 2 attack pose, 3 mode switch, 4 slash
acts = [0, 0, 1, 0, 0, 0, 0, 0, 2, 0] + [0] * 22
put('/d/hero.hy', strings(['Thiếu hiệp'])
    + stable([[200, 2, 4, 5, 5, 5, 5, 5, 5, 100, 10, 20, 10, 10, 0, 0, 0, 0]] + [[200, 2, 4, 5, 5, 5, 5, 5, 5, 100, 10, 30, 10, 10, 0, 0, 0, 0]] * 4)
    + stable([acts] * 5))
# enemy type 0 (= unit dataId): {level, flags, stats 1-6, stats 7-11 (x level), stats 12-15}
put('/d/enemy.hy', strings(['Sói xám']) + stable([[1, 0, 3, 3, 3, 3, 3, 3, 50, 5, 10, 5, 5, 0, 0, 0, 0]])
    + btable([[0, 0, 0, 0, 0, 0, 0, 0, 1, 0] + [0] * 22]))
put('/d/shop.hy', bcube([[[3, 0], [2, 0], [4, 0], [1, 1]], [[3, 0], [3, 19], [2, 0]]]))   # tab 0 the menu's store, tab 1 the elder's shop
put('/d/es.hy', bcube([[[1, 1]]] * 5))
# per stage: min and max level, then drop tables [table][slot] {type, id, amount, chance per mille}
put('/d/s0.hy', s16(1) + s16(63) + scube([[[3, 0, 1, 1000], [7, 0, 50, 1000]], [[2, 0, 1, 1000]]]))
put('/d/s1.hy', s16(1) + s16(63) + scube([[[3, 0, 1, 1000]]]))

# action programs (Task): id 1 enemy AI, 100 skills, 101 hero 0 attacks. Ops: 0 END, 1 GOTO s,
# 2 WAIT n, 3 ACT a, 5 FACE, 6 WALK, 8 HIT a,type,var,motion,speed,life,bf,pctHi,pctLo,link,
# 9 IF cond,arg,s (0 near, 1 dead, 2 fire), 10 HIDE, 11 DROP table (ItemData.dropLoot),
# 12 PROGRESS n (experience, Game.addProgress).
HIT = lambda a, typ, motion, speed, life, bf, pct: [8, a, typ, 0, motion, speed, life, bf] + hl(pct) + [-1]
task = [[] for _ in range(102)]
task[1] = [[9, 1, 0, 3, 9, 0, 32, 1, 9, 0, 200, 2, 3, 0, 2, 10, 1, 0],
           [5, 3, 2] + HIT(4, 1, 3, 0, 0, -1, 100) + [2, 6, 3, 0, 2, 20, 1, 0],
           [6, 1, 0],
           [10, 11, 1, 12, 40, 0]]
task[100] = [[3, 2] + HIT(4, 9, 0, 6, 20, 1, 200) + [2, 6, 3, 0, 0]]
task[101] = [[3, 2] + HIT(4, 7, 3, 0, 0, 1, 100) + [2, 6, 9, 2, 0, 1, 3, 0, 0],
             [3, 2] + HIT(4, 7, 3, 0, 0, 1, 120) + [2, 6, 3, 0, 0]]
put('/d/task.hy', bcube(task))

# ================= stages =================
def flags(kind, tl, b12=0, b13=0, b15=0, box=(0, 0, 0, 0)):
    return [0, kind] + sum((hl(v) for v in box), []) + hl(tl) + [b12, b13, 0, b15]

def stage(n, title, sub, music, units):
    put('/w/%d.hy' % n, utf(title) + utf(sub) + b(music, n + 1, n + 1, n + 1, len(units))
        + b''.join(s16(i) + s16(x) + s16(y) + b(len(f)) + b(*f) for i, x, y, f in units))

def tilemap(m, w, h, exits):                 # walls round the edge, exit cells (attr 9) in it
    cells = []
    for r in range(h):
        for c in range(w):
            if (c, r) in exits: cells.append((2, 9))
            elif c in (0, w - 1) or r in (0, h - 1): cells.append((1, 0))
            else: cells.append((0, 0xFF))
    deco = {(9, 12), (w - 4, 3)}
    layers = [[t, 0 if (i % w, i // w) in deco else 63] for i, (t, a) in enumerate(cells)]
    put('/m/%d.hy' % m, b(w, h) + b(*sum(layers, [])) + b(*[a for t, a in cells]))

hero = (1, flags(0x20, 0, box=(-8, 0, -7, 7)))
tilemap(1, 14, 16, {(13, 7), (13, 8)})
stage(0, 'Thôn nhỏ', 'Khởi đầu', 2, [(hero[0], 80, 120, hero[1]), (10, 48, 64, flags(0x10, 1)),
                                      (20, 176, 208, flags(0x40, 0, 0, 1, 1, (-8, 0, -7, 7))), (30, 48, 176, flags(0x08, 3))])
tilemap(2, 12, 14, {(0, 6), (0, 7)})
stage(1, 'Hậu sơn', 'Rừng sâu', 3, [(hero[0], 32, 120, hero[1]), (11, 128, 64, flags(0x10, 2))])

# scripts: texts, then one instruction per row. Vars 300-304 (past the quest ids of /s/t.hy).
# Every entry runs [4, 3] (level change 0), which loads the hero's stats and fills hp and energy;
# [28, n] marks stage n on the world map, [42, 0, 1] unlocks the locked menu pages.
def place(x, y): return [2, 0, 6, 0] + hl(x) + hl(y) + [0, 0, -1, 0]
def say(who, text): return [20, 5, who, 0, 0] + hl(text)
put('/s/d0.hy', strings(['Thiếu niên, con sói xám ở phía đông nam thôn đang quấy phá.', 'Ngươi có giúp lão không?',
                         'Giúp', 'Không', 'Đa tạ! Hãy cẩn thận.', 'Thôi vậy, lão tự lo.']))
put('/s/e0.hy', btable([
    [10, 1] + hl(300) + [0], [4, 3], [28, 0], [42, 0, 1], place(80, 120), [26] + hl(300) + [0, 1], [12],   # first visit
    [10, 0], [4, 3], [12],                                                                # later entries
    [18, 5, 1, 0], say(1, 0), [8, 0] + hl(301) + hl(1) + [2],                              # NPC 1
    [29, 1, 1] + hl(301) + [0], [26] + hl(1) + [0, 1], say(1, 4), [30, 1], say(1, 5), [31, 1], [8, 2, 0, 1], [12],   # then his shop
    [16, 9, 1, 0] + hl(32) + hl(120) + [3]]))                                             # exit east
put('/s/tt0.hy', stable([txt(s) for s in ('Hậu sơn quanh năm mây mù bao phủ.', 'Người trong thôn ít khi dám lên đây.',
                                          'Nghe nói rừng sâu có nhiều thảo dược quý,', 'nhưng cũng lắm yêu thú ẩn nấp.', 'Một cơn gió lạnh thổi qua.',
                                          'Thiếu hiệp nắm chặt thanh kiếm,', 'từng bước tiến vào rừng.')]))   # story 0: five lines a page
put('/s/d1.hy', strings(['Hậu sơn có nhiều thảo dược lắm.', 'Ngươi có muốn nhận một bình Hồi Huyết tán không?',
                         'Có', 'Không', 'Hẹn gặp lại.']))
put('/s/e1.hy', btable([
    [10, 1] + hl(304) + [0], [4, 3], [28, 1], place(32, 120), [8, 3, 0, 0], [26] + hl(304) + [0, 1], [12],   # first visit: story 0
    [10, 0], [4, 3], [12],
    [18, 5, 2, 0], say(2, 0), [8, 0] + hl(302) + hl(1) + [2],                              # NPC 2
    [29, 2, 2] + hl(302) + [0] + hl(303) + [0], [5, 0, 3, 0] + hl(1), [5, 0, 9, 0] + hl(1), [26] + hl(303) + [0, 1], [30, 2], say(2, 4), [31, 2],
    [8, 4], [12],                                                                         # then the world map
    [16, 9, 0, 0] + hl(192) + hl(128) + [2]]))                                            # exit west
