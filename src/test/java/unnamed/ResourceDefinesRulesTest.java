package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The defines files the app reads its start-up settings and default bookmarks from: arrays of one
 * entry and values aligned with several spaces.
 */
public class ResourceDefinesRulesTest {

    @Test
    public void valuesAsWritten() {
        ResourceDefines defines = ResourceDefines.getInstance();
        assertArrayEquals(new byte[][] { { 0x2a } }, defines.getByteArrays("/defines.h", "ONE"));
        assertArrayEquals(new byte[][] { { 1 }, { 2, 3 } }, defines.getByteArrays("/defines.h", "PAIRS"));
        assertEquals(Integer.valueOf(7), defines.getIntegerResource("/defines.h", "ALIGNED"));
        assertEquals("two words", defines.getStringResource("/defines.h", "TEXT"));
    }
}
