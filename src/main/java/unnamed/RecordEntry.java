package unnamed;

/**
 * Data class representing a record entry from RMS storage.
 * 
 * Stores raw record data along with a type identifier. Used as an intermediate
 * representation between RMS storage and higher-level data structures.
 */
public final class RecordEntry {

    /**
     * type and data are final and fixed at construction. name, info and payload start null, and
     * label holds whatever was passed, null included.
     */
    private final int type;    // Record type identifier
    private String name;       // Optional name field
    private final byte[] data; // Raw record data
    private String label;      // Optional label field
    private String info = null;    // Optional info string
    private byte[] payload = null; // Optional additional payload

    /**
     * Constructor that creates a record entry with type, data, and label.
     * 
     * @param type Record type identifier
     * @param data Raw record data
     * @param label Optional label string
     */
    public RecordEntry(int type, byte[] data, String label) {
        this.type = type;
        // Stores the caller's array itself, not a copy, so later changes to it show through
        // getData.
        this.data = data;
        this.label = label;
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
     * Gets the optional info string.
     * 
     * @return Info string, or null if not set
     */
    public final String getInfo() {
        return info;
    }

    /**
     * Sets the optional info string.
     * 
     * @param info Info string to store
     */
    public final void setInfo(String info) {
        this.info = info;
    }

    /**
     * Sets the label string.
     * 
     * @param label Label string to store
     */
    public final void setLabel(String label) {
        this.label = label;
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
     * Gets the optional name string.
     * 
     * @return Name string, or null if not set
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the optional name string.
     * 
     * @param name Name string to store
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the label string.
     * 
     * @return Label string, or null if not set
     */
    public final String getLabel() {
        return label;
    }
}
