package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * Sorts by ascending getPosition(). Both records are fully parsed on every comparison.
 */
final class RecordOrderComparator implements RecordComparator {
    @Override
    public final int compare(final byte[] rec1, final byte[] rec2) {
        final Bookmark b1 = Bookmark.fromBytes(rec1);
        final Bookmark b2 = Bookmark.fromBytes(rec2);
        if (b1.getPosition() < b2.getPosition()) {
            return -1;
        }
        if (b1.getPosition() == b2.getPosition()) {
            return 0;
        }
        return 1;
    }
}
