package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Accepts a record whose first four bytes, big-endian, equal the key.
 */
final class IdRecordFilter implements RecordFilter {
    private final int key;

    public IdRecordFilter(int key) {
        this.key = key;
    }

    public final boolean matches(byte[] b) {
        return b.length >= 4
                && (((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255)) == key;
    }
}
