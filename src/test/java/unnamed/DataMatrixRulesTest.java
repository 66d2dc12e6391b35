/*
 * Feeds codeword sequences straight to DataMatrixDecoder.decode and compares the text, or null on
 * failure. It also checks which module cells placeModules assigns to the first codeword.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Data Matrix codeword rules (ISO/IEC 16022 5.2): the text and byte modes and their latches, and
 * the placement of the codewords in the symbol.
 */
public class DataMatrixRulesTest {

    static String decode(int... codewords) {
        byte[] in = new byte[codewords.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) codewords[i];
        }
        byte[] out = new byte[64];
        int[] length = { 0 };
        if (new DataMatrixDecoder().decode(in, in.length, out, length, new int[1]) != 0) {
            return null;
        }
        return new String(out, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void upperShiftAdds128() {
        assertEquals("\u00c1", decode(235, 66));
    }

    @Test
    public void c40KeepsTwoCodewordsAsAPairAndOneAsAscii() {
        assertEquals("ABCDEF", decode(230, 89, 233, 109, 36));
        assertEquals("ABCD", decode(230, 89, 233, 69));
    }

    @Test
    public void x12DecodesItsOwnSet() {
        assertEquals("AB1D", decode(238, 89, 222, 254, 69));
    }

    @Test
    public void edifactUnlatchReturnsToAsciiAtTheNextCodeword() {
        assertEquals("ABC", decode(240, 4, 39, 192, 68));
        assertEquals("CD", decode(240, 124, 68, 69));
    }

    @Test
    public void aTruncatedSegmentFails() {
        // Each sequence ends partway through a segment, so decode must return nonzero rather than
        // partial text.
        assertNull(decode(240, 4));
        assertNull(decode(231, 49, 66));
    }

    @Test
    public void theCornerNoCodewordReachesStaysOutOfTheFirstCodeword() {
        // A 10 by 10 symbol gives 100 cells. placeModules fills each cell with a bit index, and
        // cells with 0 to 7 are counted as the first codeword's eight bits. Negative entries are
        // skipped, and the test expects exactly eight counted cells.
        short[] modules = new short[100];
        new DataMatrixDecoder().placeModules(modules, 10, 10);
        int first = 0;
        for (short module : modules) {
            first += module >= 0 && module < 8 ? 1 : 0;
        }
        assertEquals(8, first);
    }
}
