package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Record store filter for filtering bookmark records by type.
 * 
 * Implements the RecordFilter interface to allow filtering record store
 * queries to only return records matching a specific type flag.
 */
final class RecordTypeFilter implements RecordFilter {

    private final int mask;  // Bitmask for type matching

    /**
     * Creates a filter for a specific record type.
     * 
     * @param mask Bitmask representing the record type to filter
     */
    public RecordTypeFilter(int mask) {
        this.mask = mask;
    }

    /**
     * Checks if a record matches this filter.
     * 
     * Parses the record data to extract the type flags and compares
     * against the filter mask.
     * 
     * @param data Raw record data
     * @return true if the record's type flags match this filter
     */
    public final boolean matches(byte[] data) {
        Bookmark bookmark = Bookmark.fromBytes(data);
        // Accepts a record whose flags share any bit with mask, so a mask with several bits
        // matches any of those types, and mask 0 matches nothing.
        return (bookmark.getStatus() & mask) != 0;
    }
}
