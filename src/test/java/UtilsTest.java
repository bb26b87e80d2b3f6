/*
 * Checks the Utils helpers: the stream readers against hand-written or Utils-written bytes, the
 * random range, and the fixed-point trigonometry. Each stream test fills its own in-memory buffer,
 * reads it back in the same order it was written, and ends with read() returning -1 so every
 * reader consumed exactly its bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules the data files, the save records, the dice and the aiming rest on. */
public class UtilsTest {
    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void tablesReadAsShortCountThenEachRowsLengthAndValues() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Short table: count 2, then row {-300} as length 1 plus value, then row {7, 8}.
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(-300);
        out.writeShort(2);
        out.writeShort(7);
        out.writeShort(8);
        // Byte table: a short count of 1 and a short row length of 2, followed by two single
        // bytes.
        out.writeShort(1);
        out.writeShort(2);
        out.writeByte(-1);
        out.writeByte(5);
        out.writeShort(1);
        out.writeUTF("Tiêu Viêm");
        DataInputStream in = in(bytes.toByteArray());
        assertArrayEquals(new short[][] { { -300 }, { 7, 8 } }, Utils.readShortTable(in));
        assertArrayEquals(new byte[][] { { -1, 5 } }, Utils.readByteTable(in));
        assertArrayEquals(new String[] { "Tiêu Viêm" }, Utils.readStrings(in));
        assertEquals(-1, in.read());
        // The low byte -12 is taken as unsigned 0xF4, so 1 and -12 give 0x01F4, which is 500.
        assertEquals("high byte first", 0x01F4, Utils.combineBytes(1, -12));
    }

    @Test
    public void saveWritersAndReadersAreMirrors() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean[] flags = { true, false, true };
        byte[] levels = { 1, 0, -3 };
        // The empty second row checks that a zero-length row survives the round trip.
        short[][] rows = { { 1, 2, 3 }, {} };
        short[][][] bag = { { { 3, 0, 5 } }, { { 2, 0, 1 }, { 4, 0, 2 } } };
        // 100000 is beyond the short range, so readValues must give back full ints.
        int[][] skills = { { -1, 0, 0 }, { 100000, 2, 3 } };
        Utils.write(out, flags);
        Utils.write(out, levels);
        Utils.write(out, rows);
        Utils.write(out, bag);
        Utils.write(out, skills);
        DataInputStream in = in(bytes.toByteArray());
        assertArrayEquals(flags, Utils.readBooleans(in));
        assertArrayEquals(levels, Utils.readBytes(in));
        assertArrayEquals(rows, Utils.readShortTable(in));
        assertArrayEquals(bag, Utils.readShortCube(in));
        assertArrayEquals(skills, Utils.readValues(in));
        assertEquals(-1, in.read());
    }

    @Test
    public void randomStaysWithinBothBoundsIncludingNegativeOnes() {
        boolean sawMin = false, sawMax = false;
        // Over 2000 draws from five values, both inclusive ends turn up.
        for (int i = 0; i < 2000; i++) {
            int r = Utils.random(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            sawMin |= r == -2;
            sawMax |= r == 2;
        }
        assertTrue(sawMin && sawMax);
    }

    @Test
    public void trigonometryIsScaledBy1024AndAnglesPointDownTheScreen() {
        // Sines are scaled by 1024, and 390 degrees wraps round to 30.
        assertEquals(1024, Utils.sin(90));
        assertEquals(-1024, Utils.sin(-90));
        assertEquals(-1024, Utils.cos(180));
        assertEquals(Utils.sin(30), Utils.sin(390));
        // Angles are whole degrees with y growing downward, so (0, 5) is 90 and a zero vector
        // gives 0.
        assertEquals(0, Utils.angleTo(5, 0));
        assertEquals(90, Utils.angleTo(0, 5));
        assertEquals(180, Utils.angleTo(-5, 0));
        assertEquals(270, Utils.angleTo(0, -5));
        assertEquals(225, Utils.angleTo(-3, -3));
        assertEquals(0, Utils.angleTo(0, 0));
    }
}
