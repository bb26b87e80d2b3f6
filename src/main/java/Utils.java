/*
 * Every table reader and save writer shares one layout: a signed 16-bit count, then the elements
 * or, for nested tables, each row's own count and elements, so write(short[][]) is read back by
 * readShortTable and write(int[][]) by readValues. The trigonometry takes whole degrees, reads a
 * 0..90 quarter table and returns values scaled by 1024.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// Static helpers: image loading, random numbers, x1024 trigonometry, data table readers and save writers.
public final class Utils {
    private static final Random rng = new Random();
    // sin of 0..90 degrees, x1024
    private static final short[] sinTable = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };

    /**
     * Appends ".png" and returns null on any failure, so callers must handle a missing image.
     */
    public static Image loadImage(final String base) {
        try {
            return Image.createImage(base + ".png");
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * For n = max - min + 1, nextInt() % n lies in -(n-1)..n-1 and abs folds it into 0..n-1, so
     * random(0, 99) gives 0..99 inclusive; max must be at least min.
     */
    public static int random(final int min, final int max) {
        return min + Math.abs(rng.nextInt() % (max - min + 1));
    }

    /**
     * Masking stops a negative byte from sign-extending: hi 0x12 and lo -1 give 0x12FF, 4863.
     */
    public static int combineBytes(final int hi, final int lo) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    /**
     * Folds any degree count into 0..359, then mirrors it onto the quarter table: sin(150) reads
     * entry 30, 512; sin(-30) becomes 330 and gives minus entry 30, -512.
     */
    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return sinTable[deg];
        }
        if (deg <= 180) {
            return sinTable[180 - deg];
        }
        if (deg <= 270) {
            return -sinTable[deg - 180];
        }
        return -sinTable[360 - deg];
    }

    /**
     * cos(0) is sin(90), 1024.
     */
    public static int cos(final int deg) {
        return sin(deg + 90);
    }

    public static int angleTo(final int dx, final int dy) {
        final int ax = Math.abs(dx);
        final int ay = Math.abs(dy);
        // The angle in 0..90 whose sin : cos ratio is closest to ay : ax, then its quadrant (y down).
        int best = 0;
        for (int a = 1; a <= 90; ++a) {
            // Minimising |ax sin a - ay cos a| picks the a whose tangent is nearest ay / ax; ties
            // keep the smaller angle. dx 10, dy 10 gives 45; dx -10, dy 10 gives 135; dx -10, dy
            // -10 gives 225.
            if (Math.abs(ax * sinTable[a] - ay * sinTable[90 - a]) < Math.abs(ax * sinTable[best] - ay * sinTable[90 - best])) {
                best = a;
            }
        }
        if (dx < 0) {
            best = 180 - best;
        }
        if (dy < 0) {
            best = 360 - best;
        }
        // dy < 0 with best 0, as for dx 1000, dy -1, yields 360, which the modulo turns back into
        // 0; dx 0, dy 0 returns 0.
        return best % 360;
    }

    /**
     * Linear: base 5 at level 3 gives 15.
     */
    public static int scaleStat(final int base, final int level) {
        return base * level;
    }

    /**
     * Counts come from readShort, so a count above 32767 reads as negative and array creation
     * throws; a stream that ends early throws EOFException.
     */
    public static short[][] readShortTable(final DataInputStream in) throws IOException {
        final short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static byte[][] readByteTable(final DataInputStream in) throws IOException {
        final byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[in.readShort()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = in.readByte();
            }
        }
        return table;
    }

    /**
     * Each string is read with readUTF: a 16-bit byte length, then modified UTF-8.
     */
    public static String[] readStrings(final DataInputStream in) throws IOException {
        final String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /**
     * A count of tables, each laid out as readByteTable expects; Task.load reads /d/task.hy this
     * way.
     */
    public static byte[][][] readByteCube(final DataInputStream in) throws IOException {
        final byte[][][] cube = new byte[in.readShort()][][];
        for (int i = 0; i < cube.length; ++i) {
            cube[i] = readByteTable(in);
        }
        return cube;
    }

    public static short[][][] readShortCube(final DataInputStream in) throws IOException {
        final short[][][] cube = new short[in.readShort()][][];
        for (int i = 0; i < cube.length; ++i) {
            cube[i] = readShortTable(in);
        }
        return cube;
    }

    public static boolean[] readBooleans(final DataInputStream in) throws IOException {
        final boolean[] values = new boolean[in.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    public static byte[] readBytes(final DataInputStream in) throws IOException {
        final byte[] values = new byte[in.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readByte();
        }
        return values;
    }

    public static int[][] readValues(final DataInputStream in) throws IOException {
        final int[][] table = new int[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new int[in.readShort()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = in.readInt();
            }
        }
        return table;
    }

    /**
     * Each writer mirrors a reader, readBooleans here; writeShort keeps only the low 16 bits of a
     * length, so lengths must stay at or below 32767 to read back.
     */
    public static void write(final DataOutputStream out, final boolean[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeBoolean(values[i]);
        }
    }

    public static void write(final DataOutputStream out, final byte[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeByte(values[i]);
        }
    }

    public static void write(final DataOutputStream out, final short[][] table) throws IOException {
        out.writeShort(table.length);
        for (int i = 0; i < table.length; ++i) {
            out.writeShort(table[i].length);
            for (int j = 0; j < table[i].length; ++j) {
                out.writeShort(table[i][j]);
            }
        }
    }

    public static void write(final DataOutputStream out, final short[][][] cube) throws IOException {
        out.writeShort(cube.length);
        for (int i = 0; i < cube.length; ++i) {
            write(out, cube[i]);
        }
    }

    public static void write(final DataOutputStream out, final int[][] table) throws IOException {
        out.writeShort(table.length);
        for (int i = 0; i < table.length; ++i) {
            out.writeShort(table[i].length);
            for (int j = 0; j < table[i].length; ++j) {
                out.writeInt(table[i][j]);
            }
        }
    }
}
