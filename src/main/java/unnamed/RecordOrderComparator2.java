/*
 * Orders stored Bookmark records for an RMS enumeration by decoded timestamp, larger first, so the
 * newest bookmark comes first.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * Sorts newest first by timestamp.
 */
final class RecordOrderComparator2 implements RecordComparator {
    /**
     * Both records are decoded in full on every comparison.
     */
    public final int compare(final byte[] rec1, final byte[] rec2) {
        final long t1 = Bookmark.fromBytes(rec1).getTimestamp();
        final long t2 = Bookmark.fromBytes(rec2).getTimestamp();
        if (t1 > t2) {
            return RecordComparator.PRECEDES;
        }
        if (t1 == t2) {
            return RecordComparator.EQUIVALENT;
        }
        return RecordComparator.FOLLOWS;
    }
}
