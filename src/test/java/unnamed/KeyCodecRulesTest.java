package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The two written forms of a 16-byte code: keyword and number (mode 2), and compact base 36 with
 * ".n" for runs of zeros (mode 1). Splitting a code and entering the parts gives it back.
 */
public class KeyCodecRulesTest {

    static byte[] code(int... bytes) {
        byte[] code = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            code[i] = (byte) bytes[i];
        }
        return code;
    }

    static void assertRoundTrip(byte[] code, int mode) {
        StringBuffer first = new StringBuffer();
        StringBuffer second = new StringBuffer();
        assertEquals(mode, KeyCodec.splitKey(code, first, second));
        assertArrayEquals(first + "|" + second, code, KeyCodec.decodeKey(first.toString(), second.toString()));
    }

    @Test
    public void splitAndEnterGiveTheCodeBack() {
        assertRoundTrip(KeyCodec.decodeKey("zz9a", "12345678901234561"), 2);
        assertRoundTrip(KeyCodec.decodeKey("demo", "9"), 2);
        assertRoundTrip(code(0x80, 0x12, 0x34, 0, 0, 0, 0, 0x56, 0, 0, 0xff, 0xfe, 1, 0, 0, 7), 1);
        assertRoundTrip(code(0x81, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff), 1);
    }

    @Test
    public void anEntryThatCannotBeACodeGivesNone() {
        assertNull(KeyCodec.decodeKey("demo", "99999999999999999999999999999991"));
        assertNull(KeyCodec.decodeKey("de-o", "11"));
        assertNull(KeyCodec.decodeKey("demo", "1a1"));
        assertNull(KeyCodec.decodeKey("", ""));
        assertNull(KeyCodec.decodeKey("zzzzzzzzzzzzzzzzzzzzzzzzz", ""));
    }
}
