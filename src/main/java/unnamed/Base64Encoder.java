/*
 * Encodes bytes as standard Base64, with the '+' and '/' alphabet and '=' padding. It writes one
 * ASCII byte at a time to an OutputStream and returns how many bytes it wrote.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Encoder {

    private final byte[] alphabet = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '+', '/'};

    private final byte[] reverseTable = new byte[128];

    /**
     * Maps each alphabet character back to its six-bit index; 128 slots suffice because every
     * alphabet character is ASCII.
     */
    private final void buildReverseTable() {
        for (int i = 0; i < this.alphabet.length; i++) {
            this.reverseTable[this.alphabet[i]] = (byte) i;
        }
    }

    public Base64Encoder() {
        this.buildReverseTable();
    }

    /**
     * Encodes len bytes of data starting at offset, turning each three input bytes into four
     * characters; len 0 writes nothing and returns 0.
     */
    public final int encode(final byte[] data,
                            final int offset,
                            final int len,
                            final OutputStream output)
            throws IOException {
        // last marks the end of the whole three-byte groups; for example, len 5 gives leftOver 2
        // and one full group before the tail.
        final int leftOver = len % 3;
        final int last = offset + len - leftOver;
        int i;

        for (i = offset; i < last; i += 3) {
            final int b0 = data[i] & 0xFF,
                    b1 = data[i + 1] & 0xFF,
                    b2 = data[i + 2] & 0xFF;

            // The 24 bits of a group split into four 6-bit indexes, high bits first, and & 0x3F
            // drops bits shifted in from the neighbouring byte.
            output.write(this.alphabet[b0 >>> 2 & 0x3F]);
            output.write(this.alphabet[(b0 << 4 | b1 >>> 4) & 0x3F]);
            output.write(this.alphabet[(b1 << 2 | b2 >>> 6) & 0x3F]);
            output.write(this.alphabet[b2 & 0x3F]);
        }

        // A one-byte tail gives two characters and "==", and a two-byte tail gives three
        // characters and "=", so the output length is always a multiple of four.
        switch (leftOver) {
            case 1: {
                final int b0 = data[last] & 0xFF;
                int b1 = b0 >>> 2 & 0x3F,
                        b2 = b0 << 4 & 0x3F;

                output.write(this.alphabet[b1]);
                output.write(this.alphabet[b2]);

                output.write('=');
                output.write('=');
                break;
            }

            case 2: {
                int b0_ = data[last] & 0xFF,
                        b1_ = data[last + 1] & 0xFF,
                        b0Out = b0_ >>> 2 & 0x3F,
                        b1Out = (b0_ << 4 | b1_ >>> 4) & 0x3F,
                        b2 = b1_ << 2 & 0x3F;

                output.write(this.alphabet[b0Out]);
                output.write(this.alphabet[b1Out]);
                output.write(this.alphabet[b2]);
                output.write('=');
                break;
            }

            case 0:
            default:
                break;
        }

        // Counts four characters per whole group plus four for a padded tail; len 5 gives 4 + 4 =
        // 8.
        return (len / 3 << 2) + ((leftOver == 0) ? 0 : 4);
    }
}
