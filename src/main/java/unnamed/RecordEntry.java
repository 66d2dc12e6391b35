package unnamed;

/**
 * Data class representing a record entry from RMS storage.
 * 
 * Stores raw record data along with a type identifier. Used as an intermediate
 * representation between RMS storage and higher-level data structures.
 */
public final class RecordEntry {

    /**
     * type and data are final and fixed at construction. contentType, title and payload start null,
     * and url holds whatever was passed, null included.
     */
    private final int type;    // Record type identifier
    private String contentType; // Content type of the server's answer
    private final byte[] data; // Raw record data
    private String url;         // Address the entry is fetched from
    private String title = null;   // Title from the server's answer
    private byte[] payload = null; // Optional additional payload

    /**
     * Constructor that creates a record entry with type, data, and url.
     * 
     * @param type Record type identifier
     * @param data Raw record data
     * @param url Address the entry is fetched from
     */
    public RecordEntry(int type, byte[] data, String url) {
        this.type = type;
        // Stores the caller's array itself, not a copy, so later changes to it show through
        // getData.
        this.data = data;
        this.url = url;
    }

    /**
     * Gets the optional payload data.
     * 
     * @return Payload byte array, or null if not set
     */
    public final byte[] getPayload() {
        return payload;
    }

    /**
     * Sets the optional payload data.
     * 
     * @param payload Payload byte array to store
     */
    public final void setPayload(byte[] payload) {
        // Keeps the given array by reference, so the caller can still change its contents.
        this.payload = payload;
    }

    /**
     * Gets the title.
     * 
     * @return Title, or null if not set
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     * 
     * @param title Title to store
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the url.
     * 
     * @param url Address to store
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the raw record data.
     * 
     * @return The record data byte array
     */
    public final byte[] getData() {
        // Returns the stored array, so writes by the caller change this entry's data.
        return data;
    }

    /**
     * Gets the record type.
     * 
     * @return The record type
     */
    public final int getType() {
        return type;
    }

    /**
     * Gets the content type.
     * 
     * @return Content type, or null if not set
     */
    public final String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type.
     * 
     * @param contentType Content type to store
     */
    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Gets the url.
     * 
     * @return Url, or null if not set
     */
    public final String getUrl() {
        return url;
    }
}
