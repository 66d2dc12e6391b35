/*
 * Keeps thumbnail images in memory keyed by a CRC of their bytes, and persists encoded ones in the
 * record store named by DATABASE_NAME. The one shared instance builds the CRC table and loads
 * every stored record into the Hashtable. When that store is missing, records from the store
 * "thumbs" are re-added through addEncodedThumbnail and that store is deleted. Each record holds a
 * four-byte big-endian key followed by the encoded image.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ThumbnailCache {
    private static String DATABASE_NAME = "thumbsdb";
    private static ThumbnailCache db = null;
    private final int[] crcTable = new int[256];
    /**
     * Maps an Integer key to a PixelImage; both scaled getters only accept keys present here.
     */
    private final Hashtable entries;

    public static final ThumbnailCache getInstance() {
        if (db == null) {
            db = new ThumbnailCache();
        }
        return db;
    }

    private ThumbnailCache() {
        // CRC-32 lookup table
        int r;
        // Each entry is the byte shifted right eight times, with the constant xored in whenever
        // the bit shifted out is 1.
        for (int i = 0; i <= 255; i++) {
            r = i;
            for (int j = 8; j > 0; j--) {
                if ((r & 1) == 1) {
                    r = (r >>> 1) ^ -306674912;
                } else {
                    r >>>= 1;
                }
            }
            this.crcTable[i] = r;
        }
        // entries must exist before loadEntries runs, because migrating the old store adds to it
        // through storeThumbnail.
        this.entries = new Hashtable();
        loadEntries();
    }

    /**
     * Folds each byte into the register through the table, starting from all ones and returning
     * the register without a final inversion. Null gives 0, which addEncodedThumbnail never
     * stores, and an empty array gives -1.
     */
    private final int computeCrc(byte[] b, int offset) {
        if (b == null) {
            return 0;
        }
        int i = 0;
        int crc = -1;
        int len = b.length;
        while (true) {
            if (len-- == 0) {
                return crc;
            }
            crc = (crc >>> 8) ^ this.crcTable[(crc ^ b[i]) & 255];
            i++;
        }
    }

    /**
     * Copies each record of the store "thumbs" through addEncodedThumbnail, which keys it by CRC
     * and skips keys already known. On every path it then destroys the enumeration, closes the
     * store and deletes it. Record store errors end quietly after that cleanup, and other
     * throwables are rethrown.
     */
    private final void deleteLegacyStore() {
        RecordStore rs = null;
        RecordEnumeration enumeration = null;
        try {
            rs = RecordStore.openRecordStore("thumbs", false);
            enumeration = rs.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                addEncodedThumbnail(rs.getRecord(enumeration.nextRecordId()));
            }
            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
            } catch (Exception e) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            try {
                RecordStore.deleteRecordStore("thumbs");
            } catch (RecordStoreNotFoundException e3) {
            } catch (RecordStoreException e4) {
            }
        } catch (RecordStoreException e5) {
            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
            } catch (Exception e6) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e7) {
            }
            try {
                RecordStore.deleteRecordStore("thumbs");
            } catch (RecordStoreNotFoundException e8) {
            } catch (RecordStoreException e9) {
            }
        } catch (Throwable th) {
            try {
                if (enumeration != null) {
                    enumeration.destroy();
                }
            } catch (Exception e10) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e11) {
            }
            try {
                RecordStore.deleteRecordStore("thumbs");
            } catch (RecordStoreNotFoundException e12) {
            } catch (RecordStoreException e13) {
            }
            throw th;
        }
    }

    /**
     * Opens the store without creating it and caches each record. A missing store starts the
     * migration instead, and other store errors keep whatever was loaded so far.
     */
    private final void loadEntries() {
        RecordStore rs = null;
        RecordEnumeration enumeration = null;
        byte[] b = null;
        try {
            rs = RecordStore.openRecordStore(DATABASE_NAME, false, 0, false);
            enumeration = rs.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                b = enumeration.nextRecord();
                // the first four bytes of a record hold its key
                Integer keyInt = new Integer(((b[0] & 255) << 24) + ((b[1] & 255) << 16) + ((b[2] & 255) << 8) + (b[3] & 255));
                PixelImage image = new PixelImage(b, 4, true);
                this.entries.put(keyInt, image);
            }
            enumeration.destroy();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e2) {
                }
            }
        } catch (RecordStoreNotFoundException e) {
            // storeThumbnail is where the store gets created, so its absence means no thumbnail
            // has been stored yet.
            deleteLegacyStore();
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e3) {
                } catch (RecordStoreException e4) {
                }
            }
        } catch (RecordStoreException e5) {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e6) {
                } catch (RecordStoreException e7) {
                }
            }
        } catch (Throwable th) {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e8) {
                } catch (RecordStoreException e9) {
                }
            }
            throw th;
        }
    }

    /**
     * Returns the id of the first record accepted by an IdRecordFilter for key, or -1. The
     * enumeration is destroyed even if enumerating throws, and store errors reach the caller.
     */
    private static int findRecordId(RecordStore rs, int key) throws RecordStoreException {
        RecordEnumeration enumeration = null;
        int value = -1;
        try {
            enumeration = rs.enumerateRecords(new IdRecordFilter(key), null, true);
            if (enumeration.hasNextElement()) {
                value = enumeration.nextRecordId();
            }
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        return value;
    }

    /**
     * Decodes the record for key past its four-byte prefix. Returns null when the store is
     * missing, has no such record, or fails.
     */
    private final PixelImage loadThumbnail(int key) {
        PixelImage image = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(DATABASE_NAME, false, 0, false);
            int id = findRecordId(rs, key);
            if (id != -1) {
                byte[] record = rs.getRecord(id);
                image = new PixelImage(record, 4, true);
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e2) {
            }
            return image;
        } catch (RecordStoreException e3) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e4) {
            } catch (RecordStoreException e5) {
            }
        } catch (Throwable th) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e6) {
            } catch (RecordStoreException e7) {
            }
            throw th;
        }
        return image;
    }

    /**
     * Creates the store if needed. Returns key if the record already exists, leaving entries
     * untouched, or after caching and writing it; returns 0 when opening or writing fails.
     */
    private final int storeThumbnail(byte[] data, int key) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(DATABASE_NAME, true);
            if (findRecordId(rs, key) != -1) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e2) {
                }
                return key;
            }
            PixelImage image = new PixelImage(data, true);
            Integer keyInt = new Integer(key);
            // The image is cached before the record is written, so a failed write returns 0 but
            // leaves it in memory.
            this.entries.put(keyInt, image);
            // the key is stored in front of the data
            byte[] b = new byte[(data.length + 4)];
            b[0] = (byte) (key >>> 24);
            b[1] = (byte) (key >> 16);
            b[2] = (byte) (key >> 8);
            b[3] = (byte) key;
            System.arraycopy(data, 0, b, 4, data.length);
            rs.addRecord(b, 0, b.length);
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e3) {
            } catch (RecordStoreException e4) {
            }
            return key;
        } catch (RecordStoreNotFoundException e5) {
            key = 0;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e6) {
            } catch (RecordStoreException e7) {
            }
        } catch (RecordStoreFullException e8) {
            key = 0;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e9) {
            } catch (RecordStoreException e10) {
            }
        } catch (RecordStoreException e11) {
            key = 0;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e12) {
            } catch (RecordStoreException e13) {
            }
        } catch (Throwable th) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e14) {
            } catch (RecordStoreException e15) {
            }
            throw th;
        }
        return key;
    }

    /**
     * Reads from the store for keys already in entries, so images from addBitmap, which are never
     * stored, give null. The scaled result is not cached.
     */
    public final PixelImage loadScaledThumbnail(Integer key, int width, int height) {
        PixelImage image = null;
        if (key != null && this.entries.containsKey(key)) {
            image = loadThumbnail(key.intValue());
        }
        if (image != null) {
            return scale(image, width, height, true);
        }
        return null;
    }

    /**
     * Returns null for an unknown key. An image larger than the bounds on either side is scaled
     * and replaces the cached one, so later calls with larger bounds get the smaller copy.
     */
    public final PixelImage getScaledThumbnail(Integer key, int width, int height) {
        PixelImage thumb = null;
        if (key != null && this.entries.containsKey(key)) {
            thumb = (PixelImage) this.entries.get(key);
            if (thumb == null) {
                thumb = scale(loadThumbnail(key.intValue()), width, height, true);
                this.entries.put(key, thumb);
            } else if (thumb.getHeight() > height || thumb.getWidth() > width) {
                thumb = scale(thumb, width, height, true);
                this.entries.put(key, thumb);
            }
        }
        return thumb;
    }

    /**
     * Returns the CRC even when storing fails, and skips storing when that key is already cached
     * or the input is null.
     */
    public final int addEncodedThumbnail(byte[] thumbnail) {
        int crc = computeCrc(thumbnail, 0);
        if (crc != 0 && !this.entries.containsKey(new Integer(crc))) {
            storeThumbnail(thumbnail, crc);
        }
        return crc;
    }

    /**
     * Keys the image by the CRC of its packed pixels and keeps it only in memory, replacing any
     * image with that key.
     */
    public final int addBitmap(PixelImage image) {
        int[] ia = new int[(image.getWidth() * image.getHeight())];
        image.readPixels(ia, 0, 0, image.getWidth(), image.getHeight());
        byte[] raw = PixelImage.packArgbToBytes(ia, 0, ia.length);
        int crc = computeCrc(raw, 0);
        this.entries.put(new Integer(crc), image);
        return crc;
    }

    /**
     * Fits the bitmap's proportions inside maxWidth by maxHeight. Returns the bitmap itself when
     * it matches the bounds or the computed size.
     */
    public static PixelImage scale(PixelImage bitmap, int maxWidth, int maxHeight, boolean mantainAspectRatio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int nWidth = maxWidth;
        int nHeight = maxHeight;
        // compare the two ratios in fixed point to keep the aspect ratio
        if ((maxWidth * 16384) / width < (maxHeight * 16384) / height) {
            // Example: 200 by 100 into 50 by 50 compares 4096 with 8192, so height becomes 100 *
            // 50 / 200 = 25, giving 50 by 25.
            nHeight = (height * maxWidth) / width;
        } else {
            nWidth = (width * maxHeight) / height;
        }
        if ((maxWidth == width && maxHeight == height) || (width == nWidth && height == nHeight)) {
            return bitmap;
        }
        if (nHeight != 0 && nWidth != 0) {
            return new PixelImage(ImageScaler.scaleImage(bitmap, maxWidth, maxHeight), nWidth, nHeight);
        }
        // A side that rounds to 0, as for 1000 by 1 into 50 by 50, yields a 1 by 1 image.
        return new PixelImage(1, 1);
    }
}
