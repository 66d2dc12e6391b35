/*
 * Turns a sampled QR module matrix into bytes in stages the caller runs in order. readFormat takes
 * the error level and mask from the format information. unmaskData then reads the codewords in
 * placement order with the mask removed. getBlockCount and deinterleaveBlock split those codewords
 * into their blocks, and decodeSegments reads a data codeword stream into output bytes. Every
 * stage derives the version from the matrix size as (dim-17)/4, and the blocks and alignment
 * tables are shared across the stages by that version.
 */
package unnamed;

/**
 * QR Code data side for QrDecoder, versions 1 to 17 (ISO/IEC 18004): format information,
 * unmasking and codeword order, block de-interleaving and data segments. Module bitmaps use the
 * layout of MatrixCodeDecoder.setBit with 1 for dark. Error levels are indexes 0 L, 1 M, 2 Q, 3 H.
 */
final class QrDataDecoder {

    private QrDataDecoder() {
    }

    /**
     * Per version and level: check codewords per block, blocks of the short kind, data codewords
     * in a short block, blocks of the long kind (one data codeword more).
     */
    private static final short[][] blocks = {
        {7, 1, 19, 0}, {10, 1, 16, 0}, {13, 1, 13, 0}, {17, 1, 9, 0},
        {10, 1, 34, 0}, {16, 1, 28, 0}, {22, 1, 22, 0}, {28, 1, 16, 0},
        {15, 1, 55, 0}, {26, 1, 44, 0}, {18, 2, 17, 0}, {22, 2, 13, 0},
        {20, 1, 80, 0}, {18, 2, 32, 0}, {26, 2, 24, 0}, {16, 4, 9, 0},
        {26, 1, 108, 0}, {24, 2, 43, 0}, {18, 2, 15, 2}, {22, 2, 11, 2},
        {18, 2, 68, 0}, {16, 4, 27, 0}, {24, 4, 19, 0}, {28, 4, 15, 0},
        {20, 2, 78, 0}, {18, 4, 31, 0}, {18, 2, 14, 4}, {26, 4, 13, 1},
        {24, 2, 97, 0}, {22, 2, 38, 2}, {22, 4, 18, 2}, {26, 4, 14, 2},
        {30, 2, 116, 0}, {22, 3, 36, 2}, {20, 4, 16, 4}, {24, 4, 12, 4},
        {18, 2, 68, 2}, {26, 4, 43, 1}, {24, 6, 19, 2}, {28, 6, 15, 2},
        {20, 4, 81, 0}, {30, 1, 50, 4}, {28, 4, 22, 4}, {24, 3, 12, 8},
        {24, 2, 92, 2}, {22, 6, 36, 2}, {26, 4, 20, 6}, {28, 7, 14, 4},
        {26, 4, 107, 0}, {22, 8, 37, 1}, {24, 8, 20, 4}, {22, 12, 11, 4},
        {30, 3, 115, 1}, {24, 4, 40, 5}, {20, 11, 16, 5}, {24, 11, 12, 5},
        {22, 5, 87, 1}, {24, 5, 41, 5}, {30, 5, 24, 7}, {24, 11, 12, 7},
        {24, 5, 98, 1}, {28, 7, 45, 3}, {24, 15, 19, 2}, {30, 3, 15, 13},
        {28, 1, 107, 5}, {28, 10, 46, 1}, {28, 1, 22, 15}, {28, 2, 14, 17}
    };

    /**
     * Alignment pattern centres beyond 6 for versions 2 to 17 (6 is always the first).
     */
    private static final byte[][] alignment = {
        {}, {18}, {22}, {26}, {30}, {34}, {22, 38}, {24, 42}, {26, 46}, {28, 50}, {30, 54},
        {32, 58}, {34, 62}, {26, 46, 66}, {26, 48, 70}, {26, 50, 74}, {30, 54, 78}
    };

    /**
     * A character's index in this string is its alphanumeric-mode value, 0..44.
     */
    private static final String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * The row is (version-1)*4 + level. Example: dim 25 is version 2, so level Q (2) reads row 6,
     * {22, 1, 22, 0}.
     */
    private static short[] entry(int ecLevel, int dim) {
        return blocks[((dim - 17) / 4 - 1) * 4 + ecLevel];
    }

    /**
     * Argument order is column then row, the same as MatrixCodeDecoder.getBit.
     */
    private static int dark(byte[] bits, int dim, int col, int row) {
        return MatrixCodeDecoder.getBit(bits, dim, col, row);
    }

    /**
     * Reads both copies of the 15-bit format information and takes the valid word nearest to
     * either, within three differing bits. Returns -1 when none is that near or the size is
     * outside versions 1 to 17.
     */
    static int readFormat(byte[] bits, int dim, int[] ecLevel, int[] mask, int[] version) {
        // Sizes 21, 25, ..., 85 are versions 1 to 17. Any other size has no table rows.
        if (dim < 21 || dim > 85 || (dim - 17) % 4 != 0) {
            return -1;
        }
        // The first copy wraps the top-left finder: row 8 across columns 0..8, then column 8 up
        // rows 7..0, skipping the timing modules at index 6, for 8 + 7 bits. The first bit read
        // ends up most significant.
        int first = 0, second = 0;
        for (int i = 0; i <= 8; i++) {
            if (i != 6) {
                first = first << 1 | dark(bits, dim, i, 8);
            }
        }
        for (int j = 7; j >= 0; j--) {
            if (j != 6) {
                first = first << 1 | dark(bits, dim, 8, j);
            }
        }
        // The second copy is split: column 8 up from the bottom for 7 bits, then row 8 across the
        // last 8 columns.
        for (int j = dim - 1; j >= dim - 7; j--) {
            second = second << 1 | dark(bits, dim, 8, j);
        }
        for (int i = dim - 8; i < dim; i++) {
            second = second << 1 | dark(bits, dim, i, 8);
        }
        // bestDistance starts at 4, so only words within three bits are accepted. Because the
        // comparison is strict, a tie keeps the lower data value.
        int best = -1, bestDistance = 4;
        // Builds all 32 valid format words. The BCH remainder uses the standard's generator 0x537,
        // and the data plus remainder is XORed with the mask 0x5412.
        for (int data = 0; data < 32; data++) {
            int code = data << 10;
            for (int b = 14; b >= 10; b--) {
                if ((code >> b & 1) != 0) {
                    code ^= 0x537 << (b - 10);
                }
            }
            code = (data << 10 | code) ^ 0x5412;
            int distance = Math.min(bitCount(code ^ first), bitCount(code ^ second));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = data;
            }
        }
        if (best == -1) {
            return -1;
        }
        // The top two data bits are the level code, with 00 M, 01 L, 10 H and 11 Q, and the table
        // maps them to indexes L 0, M 1, Q 2, H 3. Example: best 0b10101 gives H (3) and mask 5.
        // The version comes from the size, not from the version information.
        ecLevel[0] = new int[] {1, 0, 3, 2}[best >> 3];
        mask[0] = best & 7;
        version[0] = (dim - 17) / 4;
        return 0;
    }

    /**
     * Each pass clears the lowest set bit, so the loop runs once per set bit.
     */
    private static int bitCount(int v) {
        int n = 0;
        for (; v != 0; v &= v - 1) {
            n++;
        }
        return n;
    }

    /**
     * True for the finder, separator, format, timing, alignment and version modules.
     */
    private static boolean isFunction(int dim, int col, int row) {
        // The three 9x9 or 8x9 corner boxes cover the finders, separators and format modules (the
        // bottom-left one includes the dark module). All of row 6 and column 6 are timing.
        if ((col < 9 && row < 9) || (col < 9 && row >= dim - 8) || (col >= dim - 8 && row < 9)
                || col == 6 || row == 6) {
            return true;
        }
        int version = (dim - 17) / 4;
        // From version 7 on, the two version-information blocks sit beside the top-right and
        // bottom-left finders.
        if (version >= 7 && ((col < 6 && row >= dim - 11) || (row < 6 && col >= dim - 11))) {
            return true;
        }
        byte[] centres = alignment[version - 1];
        // Alignment centres form a grid over 6 plus the version's list. The three grid points that
        // fall on finders are skipped, and version 1 has no list and no alignment patterns.
        // Example version 2: of (6,6), (6,18) and (18,6), none counts, so only (18,18) marks
        // columns and rows 16..20.
        for (int a = -1; a < centres.length; a++) {
            for (int b = -1; b < centres.length; b++) {
                int x = a < 0 ? 6 : centres[a], y = b < 0 ? 6 : centres[b];
                boolean onFinder = (x == 6 && y == 6) || (x == 6 && b == centres.length - 1)
                        || (y == 6 && a == centres.length - 1);
                if (centres.length > 0 && !onFinder && Math.abs(col - x) <= 2 && Math.abs(row - y) <= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These are the eight standard mask conditions, with row i and column j. True means the
     * module's bit is flipped.
     */
    private static boolean masked(int mask, int row, int col) {
        switch (mask) {
            case 0: return (row + col) % 2 == 0;
            case 1: return row % 2 == 0;
            case 2: return col % 3 == 0;
            case 3: return (row + col) % 3 == 0;
            case 4: return (row / 2 + col / 3) % 2 == 0;
            case 5: return row * col % 2 + row * col % 3 == 0;
            case 6: return (row * col % 2 + row * col % 3) % 2 == 0;
            default: return ((row + col) % 2 + row * col % 3) % 2 == 0;
        }
    }

    /**
     * Reads the codewords in their placement order, two columns at a time from the right, with
     * the mask removed. Returns 0, or -1 when codewords does not hold them all.
     */
    static int unmaskData(byte[] bits, int dim, int mask, byte[] codewords) {
        // Bits are packed most significant first. Leftover bits that never fill a byte, the
        // remainder bits, are dropped at the end.
        int count = 0, value = 0, read = 0;
        boolean up = true;
        for (int col = dim - 1; col > 0; col -= 2) {
            // Column 6 is timing, so from there on pairs shift left by one and become (5,4),
            // (3,2), (1,0).
            if (col == 6) {
                col--;
            }
            for (int k = 0; k < dim; k++) {
                // The first pair runs upward from the bottom-right corner, and the direction flips
                // after each pair. Within a row the right column is read first.
                int row = up ? dim - 1 - k : k;
                for (int c = 0; c < 2; c++) {
                    if (!isFunction(dim, col - c, row)) {
                        int bit = dark(bits, dim, col - c, row) ^ (masked(mask, row, col - c) ? 1 : 0);
                        value = value << 1 | bit;
                        if (++count == 8) {
                            if (read == codewords.length) {
                                return -1;
                            }
                            codewords[read++] = (byte) value;
                            count = 0;
                            value = 0;
                        }
                    }
                }
            }
            up = !up;
        }
        return 0;
    }

    /**
     * Counts short blocks plus long blocks.
     */
    static int getBlockCount(int ecLevel, int dim) {
        short[] e = entry(ecLevel, dim);
        return e[1] + e[3];
    }

    static int getEcCodewordsPerBlock(int ecLevel, int dim) {
        return entry(ecLevel, dim)[0];
    }

    /**
     * Copies block number blockNo, data then check codewords, out of the interleaved codewords.
     */
    static void deinterleaveBlock(byte[] codewords, int dim, int ecLevel, int blockNo, byte[] block, int[] blockLength) {
        // Data codewords are interleaved one round per index, block by block, so codeword i of a
        // block sits at i*count + blockNo. Long blocks come after short ones. Only they take part
        // in the last data round, at e[2]*count + (blockNo - e[1]). Check codewords follow all the
        // data, e[0] per block, interleaved the same way. block must hold dataLength + e[0] bytes.
        short[] e = entry(ecLevel, dim);
        int count = e[1] + e[3];
        int dataLength = e[2] + (blockNo < e[1] ? 0 : 1);
        // Example version 5 Q {18, 2, 15, 2}: count 4 and totalData 62. Block 3 takes data from
        // i*4+3, its extra codeword from 61, and checks from 65 + i*4, so blockLength is 34.
        int totalData = e[1] * e[2] + e[3] * (e[2] + 1);
        for (int i = 0; i < e[2]; i++) {
            block[i] = codewords[i * count + blockNo];
        }
        if (blockNo >= e[1]) {
            block[e[2]] = codewords[e[2] * count + blockNo - e[1]];
        }
        for (int i = 0; i < e[0]; i++) {
            block[dataLength + i] = codewords[totalData + i * count + blockNo];
        }
        blockLength[0] = dataLength + e[0];
    }

    /**
     * Decodes the numeric, alphanumeric, byte and Kanji segments into out (Kanji as its Shift JIS
     * bytes). ECI designators are read and passed over; FNC1 in first position starts the output
     * with 232, as DataMatrixDecoder marks a GS1 string. Returns 0, or -1 on a bad segment or
     * when out is too small.
     */
    static int decodeSegments(byte[] data, int dim, byte[] out, int[] length) {
        // e holds the bit offset that MatrixCodeDecoder.readBits reads from and moves forward.
        int version = (dim - 17) / 4;
        int size = 0;
        int[] e = {0};
        int end = 0;
        // The bit limit is the largest data capacity among the version's four levels, capped by
        // the length of data.
        for (int level = 0; level < 4; level++) {
            short[] b = blocks[(version - 1) * 4 + level];
            end = Math.max(end, (b[1] * b[2] + b[3] * (b[2] + 1)) * 8);
        }
        end = Math.min(end, data.length * 8);
        // Character-count fields are longer from version 10 on.
        int group = version < 10 ? 0 : 1;
        // With fewer than 4 bits left there is no room for a mode indicator, so decoding ends as
        // at a terminator.
        while (end - e[0] >= 4) {
            int mode = MatrixCodeDecoder.readBits(data, e, 4);
            if (mode == 0) {
                break;
            }
            int count;
            switch (mode) {
                case 1:
                    // Numeric mode packs 3 digits in 10 bits, 2 in 7 and 1 in 4, which is
                    // digits*3+1. Example count 5: 10 bits for three digits, then 7 for two.
                    count = MatrixCodeDecoder.readBits(data, e, 10 + 2 * group);
                    for (; count > 0; count -= 3) {
                        int digits = Math.min(count, 3);
                        int value = MatrixCodeDecoder.readBits(data, e, digits * 3 + 1);
                        for (int d = digits - 1; d >= 0; d--) {
                            if (size == out.length) {
                                return -1;
                            }
                            // Writes the group's digits from the highest place. Example 123 gives
                            // '1', '2', '3'.
                            int div = d == 2 ? 100 : d == 1 ? 10 : 1;
                            out[size++] = (byte) ('0' + value / div % 10);
                        }
                    }
                    break;
                case 2:
                    count = MatrixCodeDecoder.readBits(data, e, 9 + 2 * group);
                    for (; count > 0; count -= 2) {
                        // A pair is 45*first + second in 11 bits, and a lone last character uses 6
                        // bits. Example 779 gives 17 'H' and 14 'E'.
                        int value = MatrixCodeDecoder.readBits(data, e, count > 1 ? 11 : 6);
                        if (size + 2 > out.length || value >= (count > 1 ? 45 * 45 : 45)) {
                            return -1;
                        }
                        if (count > 1) {
                            out[size++] = (byte) alphanumeric.charAt(value / 45);
                        }
                        out[size++] = (byte) alphanumeric.charAt(value % 45);
                    }
                    break;
                case 4:
                    // A byte-mode count takes 8 bits below version 10, else 16.
                    count = MatrixCodeDecoder.readBits(data, e, group == 0 ? 8 : 16);
                    for (; count > 0; count--) {
                        if (size == out.length) {
                            return -1;
                        }
                        out[size++] = (byte) MatrixCodeDecoder.readBits(data, e, 8);
                    }
                    break;
                case 8:
                    count = MatrixCodeDecoder.readBits(data, e, 8 + 2 * group);
                    for (; count > 0; count--) {
                        int value = MatrixCodeDecoder.readBits(data, e, 13);
                        // The 13-bit value splits into a high byte value/0xC0 and a low byte
                        // value%0xC0. It is then shifted into one of the two Shift JIS ranges.
                        // Example 193 gives 0x0101, plus 0x8140, which is 0x8241.
                        int sjis = (value / 0xC0) << 8 | value % 0xC0;
                        sjis += sjis < 0x1F00 ? 0x8140 : 0xC140;
                        if (size + 2 > out.length) {
                            return -1;
                        }
                        out[size++] = (byte) (sjis >> 8);
                        out[size++] = (byte) sjis;
                    }
                    break;
                case 7:
                    // An ECI designator of 1, 2 or 3 bytes is chosen by its leading bits, 0, 10 or
                    // 110. The extra bytes are read only to skip them.
                    int first = MatrixCodeDecoder.readBits(data, e, 8);
                    if ((first & 0x80) != 0) {
                        MatrixCodeDecoder.readBits(data, e, (first & 0x40) == 0 ? 8 : 16);
                    }
                    break;
                case 5:
                    // A 232 is written only if nothing has been output yet.
                    if (size == 0) {
                        out[size++] = (byte) 232;
                    }
                    break;
                case 9:
                    // FNC1 in second position carries an 8-bit application indicator, which is
                    // skipped.
                    MatrixCodeDecoder.readBits(data, e, 8);
                    break;
                case 3:
                    // Structured append carries 16 bits of sequence and parity information, which
                    // are skipped.
                    MatrixCodeDecoder.readBits(data, e, 16);
                    break;
                default:
                    return -1;
            }
            // A segment that read past the bit limit fails the whole decode, and length is left
            // unset.
            if (e[0] > end) {
                return -1;
            }
        }
        length[0] = size;
        return 0;
    }
}
