/*
 * Accepts a record when the Bookmark decoded from its bytes has a name starting with the given
 * prefix.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class PrefixRecordFilter implements RecordFilter {
    private final String prefix;

    public PrefixRecordFilter(String prefix) {
        this.prefix = prefix;
    }

    public final boolean matches(byte[] data) {
        return Bookmark.fromBytes(data).getName().startsWith(this.prefix);
    }
}
