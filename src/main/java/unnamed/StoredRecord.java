/*
 * Parses one stored record from bytes, in a fixed order. The fields read are a skipped flag, the
 * enabled flag, a UTF name, an index that is present only when the version is non-zero, a
 * timestamp, a skipped long, a 16-byte digest, the size and a skipped trailing byte.
 */
package unnamed;

final class StoredRecord {
    public int size;
    public String name;
    public long timestamp;
    public byte[] digest = new byte[16];
    public int index;
    public boolean enabled;

    StoredRecord(ScanStore store, byte[] data, int version)
    throws java.io.IOException {
        java.io.DataInputStream stream = null;

        try {
            stream = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(data));
            stream.readBoolean();
            enabled = stream.readBoolean();
            name = stream.readUTF();
            // Version 0 records have no index field, so index becomes 0.
            if(version == 0) {
                index = 0;
            } else {
                index = stream.readInt();
            }
            timestamp = stream.readLong();
            stream.readLong();
            stream.read(digest, 0, 16);
            // A failure reading the size or the trailing byte is printed and ignored, so a shorter
            // record still loads with size 0; failures on earlier fields throw.
            try {
                size = stream.readInt();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                stream.readByte();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } finally {
            try { if(stream != null) stream.close(); } catch(Exception e) { }
        }
    }
}
