/*
 * MakeLevels: writes the level files level0.bin .. level12.bin of the game from the ASCII maps
 * below. It fails loudly on a map that is not 32 x 16, on an unknown char and on an X, enemy or item
 * that the heroes cannot reach on foot. Needs Java 17 (single-file launch, text block). Run
 * from the checkout: java tools/MakeLevels.java src/main/resources
 */
import java.io.*;
import java.util.*;

public class MakeLevels
{
    static final int W = 32, H = 16;

    // The maps three abreast, levels 3k, 3k + 1 and 3k + 2, one char a tile, row = y. Tiles:
    // . grass, : grass (base frame 1), , dirt, = asphalt, ~ river, | fence, o object, # wall,
    // _ floor. On grass: A B C heroes 0-2, s soldier, m minion, + medkit, g grenade, d document,
    // b barrel, X exit (even levels). Odd levels end when every m is dead.
    static final String MAPS = """
        ........:.......~~.............. ...........~~................... .......~~..........~~...........
        ..oo............~~......o....... ..oo.......~~................... ..o....~~..........~~.......o...
        ................~~...........s.. ...........~~.....######........ .......~~...s......~~...........
        ..A.+...........~~.....#####.... ...........~~.....#____#....m... ..A....==..........~~...######..
        ..B.g...|||||...==.....#___#.... ...........~~.....#____#........ ..B....==..........==...#____#..
        ..C.d.b.........==.....#____.... ...........==.....#_m__#........ ..C....~~..........==...#____#..
        ................~~.....#####.... ..A........==.....##_###........ .......~~....|||...~~...#__m_#..
        ..........:.....~~.............. ..B........~~................... ..:....~~..........~~...###_##..
        .......o........~~....X......... ..C........~~..........|||||.... .......~~..o.......~~...........
        ................~~.............. ...........~~...........s....... .+.....~~..........~~.....X.....
        ....|||.........~~.....o........ ..:........~~.................o. .......~~....oo....~~...........
        ................~~..........m... ...........~~..:......m......... .......~~..........~~...........
        .......:........~~.............. ..oo.......~~................... ..g....~~...:......~~......s....
        ..oo............~~.........oo... .....+.....~~.........oo........ .......~~...s......~~...........
        ................~~.............. ...........~~................... ..o....~~..........~~...........
        ........o.......~~.............. ...........~~................... .......~~..........~~...........

        ................~~.............. ..........~~.................... ....................~~..........
        ..o.............~~....|||||||... ..o.......~~.......#####........ ..o.................~~..........
        ................~~....|.....|... ..........~~.......#___#....o... ..........#########.~~..........
        ....:...........~~....|..m..|... ..A.......~~.......#_+_#........ ..A.......#___m___#.~~....m.....
        ..A.............~~....|.....|... ..........~~.......##_##........ ..B.......#_______#.==..........
        ..B.............~~....|||.|||... ..C.......~~.................... ..C.......#___+___#.==.....o....
        ................~~.............. ================================ ..........####_####.~~..........
        ........+.......==.......s...... ================================ ....................~~..........
        ................==.............. ..........~~...s.........s...... ...|||..............~~...s......
        ..o.............~~....#####..... ..........~~.................... ....................~~..........
        ................~~....#___#..m.. ..:.......~~...|||||............ .......o............~~.....m....
        ......|||.......~~....#_m_#..... ..........~~..........o.....X... ....................~~..........
        ................~~....#___#..... ...g......~~.................... ..:..........m......~~..........
        ................~~....##_##..... ..........~~.........m.......... ....................~~.....oo...
        ..o.......s.....~~.............. ..o.......~~.......oo......s.... ..o.................~~..........
        ................~~.............. ..........~~.................... ....................~~..........

        ................................ ..o...o.....~~....o....o....o... ..............~~................
        ..o.........|||||............... ......o.....~~..o............... ..o...........~~.....,,,,,,.....
        ..A.....................s....... ..o.........~~.....oo....m...o.. ..A...........~~...,,,,,,m,,,...
        ..B....................####..... ..A...o.....~~..o............... ..............~~...,,,o,,,,,,s..
        ......+................#__#..... ..B.........~~......o...o...s... ..C...........~~...,,,,,,,,o,,..
        .......................#__#..m.. .....o......==.................. .....,,,......~~.....,,,,,,.....
        ................o......##_#..... ..o.........==....o...####..o... ....,,,,,.....==................
        ~~~~~~~~~~==~~~~~~~~~~~~~~~~~~~~ .......o....~~........#__#...... .....,,,......==.......s........
        ~~~~~~~~~~==~~~~~~~~~~~~~~~~~~~~ ..+.........~~...s....#_g#..o... ..............~~...........####.
        ................................ ....|||.....~~..o.....#__#...... ..+...|||.....~~...........#__#.
        ...........:.........s.......... ..o.........~~........##_#...... ..............~~..o....m...#+_#.
        ......o......................... .......o....~~....o.........o... ..............~~...........#_##.
        .....................oo.....X... ..o.........~~...........m...... ......o.......~~..........X.....
        .............m.................. ......o.....~~.....oo........... ..............~~....s...........
        ..o.....................s....... ..o.........~~...o..........s... ..o...........~~.............o..
        ................................ ......o.....~~.................. ..............~~................

        .........~~..................... ......................~~........ .........~~...........~~........
        ..o......~~......#####.......... ..o...................~~....o... ..o......~~...........~~....m...
        .........~~......#_m_#....o..... ..A.........s.........~~........ ..A......~~....s......~~........
        ..A......~~......#___#.......... ..B...................~~..s..... .........~~...........~~........
        ..B......~~......##_##.....s.... ......|||||...........~~........ ..C......~~....####...==........
        ..C......==..................... ......................~~...####. .........==....#__#...==..s.....
        .........==....================= .....+.........o......==...#__#. .........==....#_m#...~~........
        .........~~....=................ ......................==...#__#. ..g......~~....#__#...~~........
        ..+......~~....=....#######..... ..o.........m.........~~...#_##. .........~~....##_#...~~........
        .........~~....=....#_____#..... ......................~~........ .........~~...........~~..|||...
        ...|||...~~....=s...#__m__#..m.. .........oo...........~~...X.... ...o.....~~...o.......~~........
        .........~~....=....#_____#..... ..............s.......~~........ .........~~...........~~...m....
        ..o......~~....=....###_###..... ......................~~..m..... .........~~...........~~........
        .........~~..o.=................ ..o...................~~........ ..+......~~...........~~.....s..
        .........~~....=..m.......oo.... ...........:..........~~....s... ..o......~~.........o.~~........
        .........~~....=................ ......................~~........ .........~~...........~~........

        ..........~~.........~~.........
        ..o.......~~.........~~..####...
        ..A.......~~...s.....~~..#__#...
        ..B.......~~.........~~..#__#.s.
        ..C.......~~.........==..##_#...
        ..........==.........==.........
        ..........==...m.....~~....o....
        ..+.......~~.........~~.........
        ..........~~..|||....~~..s......
        ...o......~~.........~~.........
        ..........~~...o.....~~......X..
        ..........~~.........~~.........
        ..g.......~~...s.....~~...m.....
        ..........~~.........~~.........
        ..o.......~~.........~~....oo...
        ..........~~.........~~.........
        """;

    // Tile shorts of the map chars, fog bit aside: bits 0-2 terrain, 3 base frame, 4-5 overlay
    // layer, 6-8 overlay frame, 12 double wall. Units, items and markers stand on plain grass.
    static final String CHARS = ".:,=_~|o#";
    static final int[] TILES = { 0, 8, 1, 2, 3, 1 << 6, 1 << 4 | 1 << 6, 3 << 4 | 1 << 6,
        3 | 1 << 4 | 1 << 6 | 1 << 12 };

    // Item records: itemType, frame, usage, amount, reach, cost, damage, primed.
    static final int[] RIFLE = { 4, 1, 1, 0, 5, 4, 60, 0 },
        SOLDIER_RIFLE = { 4, 1, 1, 0, 5, 4, 40, 0 },
        GRENADE = { 4, 2, 0, 0, 4, 4, 80, 0 }, PISTOL = { 4, 3, 1, 0, 4, 3, 25, 0 },
        MEDKIT = { 2, 0, 1, 100, 0, 0, 0, 0 }, DOCUMENT = { 2, 1, 2, 0, 0, 0, 0, 0 },
        BARREL = { 3, 31, 0, 0, 0, 0, 0, 1 };
    static final int[][] GROUND = { MEDKIT, GRENADE, DOCUMENT, BARREL }; // + g d b
    static final int[][][] KITS = { { RIFLE, GRENADE, MEDKIT }, { RIFLE, MEDKIT }, { RIFLE } };

    // Unit stats by kind (0 hero, 1 soldier, 2 minion): level, strength, range.
    static final int[][] STATS = { { 3, 6, 6 }, { 2, 3, 6 }, { 1, 2, 5 } };

    static DataOutputStream out;
    static int nextItem;

    public static void main(String[] args) throws IOException
    {
        String[] lines = MAPS.split("\n");
        for (int n = 0; n < 13; n++)
        {
            char[][] map = new char[W][H];
            for (int y = 0; y < H; y++)
            {
                int line = Math.min(n / 3 * (H + 1) + y, lines.length - 1);
                String[] abreast = lines[line].split(" ");
                String row = n % 3 < abreast.length ? abreast[n % 3] : "";
                check(row.length() == W, n, "row " + y + " is not " + W + " chars: '" + row + "'");
                for (int x = 0; x < W; x++)
                    check((CHARS + "ABCsm+gdbX").indexOf(map[x][y] = row.charAt(x)) >= 0, n,
                        "bad char at " + x + "," + y);
            }
            nextItem = 100;
            out = new DataOutputStream(new FileOutputStream(args[0] + "/level" + n + ".bin"));
            writeLevel(n, map);
            out.close();
        }
    }

    static void check(boolean ok, int n, String what)
    {
        if (!ok)
            throw new IllegalStateException("level " + n + ": " + what);
    }

    static int tile(char c)
    {
        return CHARS.indexOf(c) < 0 ? 0 : TILES[CHARS.indexOf(c)];
    }

    static boolean walkable(int t)
    {
        return (t >> 6 & 7) == 0 || (t & 7) != 3 && (t >> 4 & 3) == 2;
    }

    static void writeLevel(int n, char[][] map) throws IOException
    {
        // Sort the map's pieces by their index in "ABCsm+gdbX", in reading order.
        int[][] hero = new int[3][];
        List<int[]> heroes = new ArrayList<>(), enemies = new ArrayList<>();
        List<int[]> items = new ArrayList<>();
        List<int[]> goals = new ArrayList<>(); // what must be reachable: all but heroes and barrels
        int[] exit = null;
        int minions = 0;
        for (int i = 0; i < W * H; i++)
        {
            int[] p = { i % W, i / W, "ABCsm+gdbX".indexOf(map[i % W][i / W]) };
            if (p[2] >= 0 && p[2] < 3)
                hero[p[2]] = p;
            else if (p[2] >= 3 && p[2] < 5)
                enemies.add(p);
            else if (p[2] >= 5 && p[2] < 9)
                items.add(p);
            exit = p[2] == 9 ? p : exit;
            minions += p[2] == 4 ? 1 : 0;
            if (p[2] >= 3 && p[2] != 8)
                goals.add(p);
        }
        for (int[] h : hero)
            if (h != null)
                heroes.add(h);

        // Flood fill on foot from the heroes, eight ways like GameMap.findPath.
        boolean[][] reach = new boolean[W][H];
        List<int[]> queue = new ArrayList<>(heroes);
        for (int i = 0; i < queue.size(); i++)
            for (int d = 0; d < 9; d++)
            {
                int x = queue.get(i)[0] + d % 3 - 1, y = queue.get(i)[1] + d / 3 - 1;
                if (x >= 0 && x < W && y >= 0 && y < H && !reach[x][y] && walkable(tile(map[x][y])))
                {
                    reach[x][y] = true;
                    queue.add(new int[] { x, y });
                }
            }
        for (int[] g : goals)
            check(reach[g[0]][g[1]], n,
                map[g[0]][g[1]] + " at " + g[0] + "," + g[1] + " is unreachable");
        check(hero[0] != null && (n % 2 == 0) == (exit != null), n, "needs A and an X on even levels only");

        // Opening event (155, the purchase, on level 2: every way out of level 1 leads there), then
        // the triggers (level change, defeat) as Effect.read reads them.
        put("ss", n == 2 ? 155 : 100 + n, 2);
        put("sbibsbs", -1, 1, -1, exit != null ? 1 : 4, -1, n == 12 ? 127 : n + 1, -1);
        if (exit != null)
            put("bb", exit[0], exit[1]);
        else
            put("s", 0);                                   // amount: no minion left
        put("sbibbs", 200, 2, -1, 2, 0, heroes.size());
        for (int[] h : heroes)
            put("s", h[2]);

        // Tiles, x-major, every one fogged.
        put("ss", W, H);
        for (int i = 0; i < W * H; i++)
            put("s", tile(map[i / H][i % H]) | 0x8000);

        // Units as Unit.read reads them: the heroes, then the enemies with ids 10 and up.
        put("s", heroes.size() + enemies.size());
        for (int[] h : heroes)
            unit(h[2], h, 0, null, KITS[h[2]]);
        for (int i = 0; i < enemies.size(); i++)
        {
            int[] e = enemies.get(i);
            if (e[2] == 3)
                unit(10 + i, e, 1, patrol(map, reach, e), SOLDIER_RIFLE);
            else
                unit(10 + i, e, 2, null, PISTOL);
        }

        put("s", items.size());
        for (int[] i : items)
            item(GROUND[i[2] - 5], i);
        System.out.println("level" + n + ".bin: " + heroes.size() + " heroes, " + (enemies.size()
            - minions) + " soldiers, " + minions + " minions, " + items.size() + " items");
    }

    // Writes each value as a byte (b), short (s) or int (i), big-endian.
    static void put(String format, int... values) throws IOException
    {
        for (int i = 0; i < format.length(); i++)
            if (format.charAt(i) == 'b')
                out.writeByte(values[i]);
            else if (format.charAt(i) == 's')
                out.writeShort(values[i]);
            else
                out.writeInt(values[i]);
    }

    // A unit with its items and its TurnOrder: a patrol to end and back, or none (kind 0).
    static void unit(int id, int[] p, int kind, int[] end, int[]... items) throws IOException
    {
        int[] stats = STATS[kind];
        put("bsbbbbbbbbs", 1, id, p[0], p[1], stats[0], stats[1], stats[2], 1, kind,
            kind == 0 ? 1 : 0, items.length);
        for (int[] item : items)
            item(item, p);
        if (end == null)
            put("bi", 0, 0);
        else
            put("bbbbbbi", 1, 2, p[0], p[1], end[0], end[1], 0);
    }

    // An item record as Piece.read reads it; fuseCount 0, not detonated.
    static void item(int[] r, int[] p) throws IOException
    {
        put("bsbbbbsbbsbbb", r[0], nextItem++, p[0], p[1], r[1], r[2], r[3], r[4], r[5], r[6], r[7],
            0, 0);
    }

    // A soldier's patrol end: the nearest free tile on foot 3 or 4 columns beside it, left first.
    static int[] patrol(char[][] map, boolean[][] reach, int[] p)
    {
        for (int d : new int[] { -3, 3, -4, 4 })
        {
            int x = p[0] + d;
            if (x >= 0 && x < W && reach[x][p[1]] && ".:,=_".indexOf(map[x][p[1]]) >= 0)
                return new int[] { x, p[1] };
        }
        return null;
    }
}
