package unnamed;

/**
 * Buffer for storing decoded barcode data and results.
 * 
 * Contains the decoded data bytes, length, error code, and flags from barcode
 * decoding operations.
 */
public final class ResultBuffer {

    /**
     * Always 256 bytes. For encoding 6, detect writes a 16-byte packed header over the start and
     * sets length to 16.
     */
    public byte[] data = new byte[256];  // Decoded data buffer (max 256 bytes)
    public int length;                   // Length of decoded data in bytes
    public int errorCode;                // Error code from decoding operation
    public int flags;                    // Additional flags

    /**
     * Constructor that initializes the result buffer.
     */
    public ResultBuffer() {
    }
}
