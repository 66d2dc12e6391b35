package unnamed;

/**
 * Turns a GS1 element string (FNC1 232 first, 29 between fields of variable length) into
 * readable text such as "(01)09501101530003(10)AB12".
 */
final class Gs1Parser {

    private Gs1Parser() {
    }

    /**
     * Length of the application identifier that starts with these two digits.
     */
    private static int identifierLength(int prefix) {
        if (prefix <= 22 || prefix == 30 || prefix == 37 || prefix >= 90) {
            return 2;
        }
        if ((prefix >= 23 && prefix <= 25) || (prefix >= 40 && prefix <= 42)) {
            return 3;
        }
        return 4;
    }

    /**
     * Data length of the fields whose length the GS1 specifications fix, -1 for the others.
     */
    private static int fixedLength(int prefix) {
        switch (prefix) {
            case 0: return 18;
            case 1: case 2: case 3: return 14;
            case 4: return 16;
            case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: return 6;
            case 20: return 2;
            case 31: case 32: case 33: case 34: case 35: case 36: return 6;
            case 41: return 13;
            default: return -1;
        }
    }

    /**
     * Appends the fields to buf. Returns their count, or -1 when the data is not a GS1 string.
     */
    static int toText(byte[] data, StringBuffer buf) {
        if (data == null || data.length < 3 || data[0] != (byte) 232) {
            return -1;
        }
        int count = 0;
        int i = 1;
        while (i < data.length) {
            if (data[i] == 29) {
                i++;
                continue;
            }
            if (i + 1 >= data.length || data[i] < '0' || data[i] > '9' || data[i + 1] < '0' || data[i + 1] > '9') {
                return -1;
            }
            int prefix = (data[i] - '0') * 10 + data[i + 1] - '0';
            int end = Math.min(i + identifierLength(prefix), data.length);
            buf.append('(').append(new String(data, i, end - i)).append(')');
            i = end;
            int fixed = fixedLength(prefix);
            end = fixed < 0 ? i : Math.min(i + fixed, data.length);
            while (fixed < 0 && end < data.length && data[end] != 29) {
                end++;
            }
            buf.append(new String(data, i, end - i));
            i = end;
            count++;
        }
        return count;
    }
}
