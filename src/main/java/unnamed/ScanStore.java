package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * ScanStore is implemented as a singleton, only one instance can exist at
 * any one time. It manages the history, bookmark and scan list record stores,
 * keeping at most one of them open at a time. It also acts as the record
 * filter that matches records starting with the current digest.
 */
public final class ScanStore implements RecordFilter {

    // store types
    private static final int STORE_HISTORY = 0;
    private static final int STORE_BOOKMARKS = 1;
    private static final int STORE_SCANLIST = 2;

    // singleton global to the application
    private static ScanStore instance = null;

    /**
     * The instance is created on first use, and creating it loads the image index from all stores.
     */
    public static final ScanStore getInstance() {
        if (ScanStore.instance == null) {
            ScanStore.instance = new ScanStore();
        }
        return ScanStore.instance;
    }

    public static final void dispose() {
        // The instance is dropped after closing its store, so the next getInstance builds a new
        // one and reloads the index.
        ScanStore.instance.closeStore();
        ScanStore.instance = null;
    }
    private AppResources resources = null;

    // image id for each digest, the key is the digest in hex
    private final Hashtable indexByKey;

    private static String historyDbName = "historydb";
    private static String bookmarkDbName = "bookamrksdb";
    private static String scanListDbName = "scanlistdb";

    private ScanStore() {
        indexByKey = new Hashtable();
        // The index is filled before any caller can look up image ids.
        loadIndex();
    }

    /**
     * migrate the old scan database to the new model record stores
     * @return false when the old store does not exist, true otherwise
     */
    private boolean migrateCodesStore() {

        final String storeName = "codes";
        // open, convert and delete the old record store..

        // open the old record store without creating it
        RecordStore recordStore = null;
        RecordEnumeration e = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // no sort order and no filter
            e = recordStore.enumerateRecords(null, null, true);

            // using this approach, assume old data was position based there for no specific sort is required
            int enabledIndex = 0;
            // Enabled and disabled records are numbered separately. Old records E, D, E become
            // bookmarks at 0 and 1 and one history entry at 0.
            int disabledIndex = 0;
            boolean enabled;
            while (e.hasNextElement()) {
                try {
                    final byte[] raw = recordStore.getRecord(e.nextRecordId());
                    final StoredRecord old_data = new StoredRecord(this, raw, 0);
                    int index;
                    enabled = false;
                    if (old_data.enabled == true) {
                        index = enabledIndex++;
                        enabled = true;
                    } else {
                        index = disabledIndex++;
                    }
                    // enabled entries become bookmarks, the others go to the history
                    addEntry(enabled == true ? STORE_BOOKMARKS : STORE_HISTORY, new Bookmark(old_data.digest, old_data.timestamp, 0, 0, old_data.name, old_data.size, 1, index));
                } catch (IOException ex1) {
                    // unable to read the old stored record, too bad it's lost
                }
            }

        } // unable to open the record store, just delete it and exit
        catch (RecordStoreFullException ex) {
            return true;
        } catch (RecordStoreNotFoundException ex) {
            // Only a missing "codes" store reports false. The finally block still runs, and its
            // delete call's not-found error is ignored.
            return false;
        } catch (RecordStoreException ex) {
            return true;
        } finally {
            // clean up
            if (e != null) {
                e.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex1) {
                } catch (RecordStoreException ex1) {
                }
            }
            // delete the old and redundant recordstore
            try {
                // The old codes store is removed whatever the outcome above, including read
                // failures.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e2p) {
            } catch (RecordStoreException e2p) {
            }
        }
        return true;
    }

    /**
     * load any old entries from the previous version data store
     * if entries found then migrate this to the current data store and delete
     * old data.
     * @param id specifies the store type of the required data
     * @return false for the scan list, the result of migrating the older
     * codes store when the old store is missing, true otherwise
     */
    private boolean loadEntries(final int id) {
        // convert the store name and flags
        String storeName;
        int flag;
        switch (id) {
            case STORE_HISTORY:
                storeName = "history";
                // Converted history entries get flag 2 and bookmarks get flag 1, the same flags
                // saveHistory and saveBookmark give new entries.
                flag = 2;
                break;
            case STORE_BOOKMARKS:
                storeName = "bookmarks";
                flag = 1;
                break;
            // the old scan list is not converted, it is only deleted
            case STORE_SCANLIST:
                try {
                    // The old scan list is dropped without conversion, and false is returned for
                    // it.
                    RecordStore.deleteRecordStore("scanlist");
                } // unable to open the record store, just delete it and exit
                catch (RecordStoreNotFoundException ex) {
                } catch (RecordStoreException ex) {
                }
                /* fall through into the default case to return false */
            default:
                return false;
        }

        boolean converted = false;

        // open the old record store without creating it
        RecordStore recordStore = null;
        RecordEnumeration e = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // no sort order and no filter
            e = recordStore.enumerateRecords(null, null, true);

            // using this approach, assume old data was position based there for no specific sort is required
            int index = 0;
            // On a fresh enumeration previousRecordId starts from the last record. The walk
            // therefore runs backwards, and the last record in enumeration order gets index 0.
            while (e.hasPreviousElement()) {
                try {
                    final byte[] raw = recordStore.getRecord(e.previousRecordId());
                    final StoredRecord old_data = new StoredRecord(this, raw, 1);

                    // old entries carrying either of these bits are stored with flag 1, the others
                    // with the store's flag
                    int status = flag;
                    if ((old_data.index & 8) != 0 || (old_data.index & 4) != 0) {
                        status = 1;
                    }
                    addEntry(id, new Bookmark(old_data.digest, old_data.timestamp, 0, 0, old_data.name, old_data.size, status, index++));
                } catch (IOException ex1) {
                    // unable to read the old stored record, too bad it's lost
                }
            }
            // An old store that opened but held no records still counts as converted.
            converted = true;

        } // unable to open the record store, just delete it an exit
        catch (RecordStoreFullException ex) {
            // A store that exists but cannot be read also counts as converted. It is deleted below
            // and its data is not kept.
            converted = true;
        } catch (RecordStoreNotFoundException ex) {
            // fall back to the older codes store
            converted = migrateCodesStore();
        } catch (RecordStoreException ex) {
            converted = true;
        } finally {
            // clean up
            if (e != null) {
                e.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex1) {
                } catch (RecordStoreException ex1) {
                }
            }
            // delete the old and redundant recordstore
            try {
                // The old store is deleted on every path, so conversion is tried at most once per
                // old store.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e2) {
            } catch (RecordStoreException e2) {
            }
        }
        // false means nothing was converted. For the bookmark store openStore then adds the
        // default bookmarks.
        return converted;
    }

    /**
     * Opens the record store, this must to be called before it can either read
     * or write data from the record store. Matching close method should be
     * used to free up any resources used. Valid values for open mode:
     * <p><b>STORE_HISTORY</b><br/>
     * <b>STORE_BOOKMARKS</b><br/>
     * <b>STORE_SCANLIST</b><br/>
     *
     * @param openFor Mode to open the record store for.
     * @return true on success, false on failure
     */
    private boolean openStore(final int openFor) {
        // get the db name for the selected type
        String storeName;
        switch (openFor) {
            case STORE_HISTORY:
                storeName = ScanStore.historyDbName;
                break;
            case STORE_BOOKMARKS:
                storeName = ScanStore.bookmarkDbName;
                break;
            case STORE_SCANLIST:
                storeName = ScanStore.scanListDbName;
                break;
            default:
                return false;
        }
        // check if the store is already open, if open then nothing to do
        try {
            // A handle that is still open on the wanted store is reused as is. getName throws when
            // the handle is already closed; that case is ignored, so the code falls through,
            // closes it and opens the store again.
            if (this.store != null && this.store.getName().equals(storeName) == true) {
                return true;
            }
        } catch (RecordStoreNotOpenException e) {
        }
        // close whichever other store is currently open
        closeStore();
        try {
            // open the existing record store.
            this.store = RecordStore.openRecordStore(storeName, false);
            return true;
        } // unable to open the record store
        catch (RecordStoreFullException ex) {
        }// store does not exist, will need to create the record store
        catch (RecordStoreNotFoundException ex) {
            try {
                // this.store is assigned before loadEntries runs. Each migrated record goes
                // through addEntry, which calls openStore again, finds this handle by name and
                // writes into it instead of creating the store a second time.
                this.store = RecordStore.openRecordStore(storeName, true);
                // when no old bookmarks were converted, add the default bookmarks
                if (loadEntries(openFor) == false && openFor == STORE_BOOKMARKS) {
                    // get the default resource data and create new entries
                    byte[][] data = null;
                    // Default bookmarks are only created when resources were set before the
                    // bookmark store was first created. Without them the store stays empty and is
                    // never filled later.
                    if (this.resources == null || (data = this.resources.getDefaultBookmarks()) == null) {
                        return true; // just didn't find an entry no big deal
                    }
                    for (int i = 0; i < data.length; i++) {
                        final StringBuffer host = new StringBuffer();
                        final StringBuffer path = new StringBuffer();
                        this.resources.splitCode(data[i], host, path);
                        int imageId = 0;
                        byte[] image;
                        if ((image = this.resources.readResource(host.toString() + path.toString() + ".png")) != null) {
                            imageId = this.resources.registerImage(image);
                        }
                        // The title key is numbered from 1, so data[0] reads the text
                        // "default_bookmarks1" and data[2] reads "default_bookmarks3".
                        final Bookmark bookmark = new Bookmark(this.resources.getString("default_bookmarks" + (1 + i)), data[i], 1);
                        // imageId holds the id returned by registerImage. It stays 0 when no
                        // png resource named host + path + ".png" exists.
                        bookmark.setImageId(imageId);
                        // Positions follow the order of the resource data, starting at 0.
                        bookmark.setPosition(i);
                        addEntry(STORE_BOOKMARKS, bookmark);
                    }
                }
                return true; // we are opened
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreNotFoundException e) {
                /* We should never hit this case since we pass create=true
                 * In case of failure here just fall through to return false
                 */
            } catch (RecordStoreException e) {
            }
        } catch (RecordStoreException ex) {
        }
        return false;
    }
    private RecordStore store = null;

    /**
     * closes record store
     */
    private boolean closeStore() {
        // When nothing is open there is nothing to close, and this counts as success.
        if (this.store == null) {
            return true;
        }
        boolean status;
        try {
            this.store.closeRecordStore();
            status = true;
        } catch (RecordStoreFullException e) {
            status = false;
        } catch (RecordStoreNotFoundException e) {
            status = false;
        } catch (RecordStoreException e) {
            status = false;
        } finally {
            // The handle is dropped even when the close fails, so the next openStore always opens
            // a new one.
            this.store = null;
        }
        return status;
    }

    /**
     * Rebuilds the digest to image id map from all three stores, opening each only if it already
     * exists.
     */
    private void loadIndex() {
        this.indexByKey.clear();
        // The stores are read in the order history, bookmarks, scan list. For a digest found in
        // several stores, the image id from the later store wins. this.store is left on the last
        // store that opened.
        for (int i = 0; i < 3; i++) {
            closeStore();
            String storeName;
            switch (i) {
                case STORE_HISTORY:
                    storeName = ScanStore.historyDbName;
                    break;
                case STORE_BOOKMARKS:
                    storeName = ScanStore.bookmarkDbName;
                    break;
                case STORE_SCANLIST:
                    storeName = ScanStore.scanListDbName;
                    break;
                default:
                    continue;
            }
            RecordEnumeration enumeration;
            try {
                this.store = RecordStore.openRecordStore(storeName, false);
                // Unreadable records are skipped so that one bad record does not stop the index
                // load.
                enumeration = this.store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    Bookmark entry = null;
                    try {
                        entry = Bookmark.fromBytes(enumeration.nextRecord());
                        putIndex(toHex(entry.getData()), entry.getImageId());
                    } catch (InvalidRecordIDException ex) {
                    } catch (RecordStoreException ex) {
                    }
                }
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreFullException ex) {
            } catch (RecordStoreNotFoundException ex) {
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Returns null when the store cannot be opened. It returns an empty Vector when no record
     * matches. Records that fail to decode are left out.
     */
    private Vector queryEntries(final int openFor, final RecordFilter filter, final RecordComparator sort) {
        if (openStore(openFor) == false) {
            return null;
        }
        Vector rawArray = null;
        RecordEnumeration enumeration;
        try {
            enumeration = this.store.enumerateRecords(filter, sort, true);
            // set the array as the total records returned from store query
            rawArray = new Vector();
            // iterate though all records
            while (enumeration.hasNextElement()) {
                Bookmark entry = null;
                try {
                    entry = Bookmark.fromBytes(enumeration.nextRecord());
                    rawArray.addElement(entry);
                    // catch any error here but carry on, we cannot distroy the array. display as much as we can
                } catch (InvalidRecordIDException ex) {
                } catch (RecordStoreException ex) {
                }
            }
            enumeration.destroy();
        } catch (RecordStoreNotOpenException ex) {
        }
        return rawArray;
    }

    /**
     * add a new entry to the store
     * @param openFor mode to open the store in
     * @param entry the entry to be added
     * @return true on success
     */
    private boolean addEntry(final int openFor, final Bookmark entry) {
        if (openStore(openFor) == false) {
            return false;
        }
        boolean status = true;
        // The index is updated before the write, so it holds this entry's image id even if
        // addRecord fails.
        putIndex(toHex(entry.getData()), entry.getImageId());
        final byte[] data = entry.toBytes();
        try {
            this.store.addRecord(data, 0, data.length);
        } catch (RecordStoreNotOpenException ex) {
            status = false;
        } catch (RecordStoreFullException ex) {
            status = false;
        } catch (RecordStoreException ex) {
            status = false;
        }
        return status;
    }

    /**
     * Always works on the history store, whatever openFor is.
     */
    private boolean deleteOldest(final int openFor) {
        if (openStore(STORE_HISTORY) == false) {
            return false;
        }
        RecordEnumeration enumeration = null;
        try {
            enumeration = this.store.enumerateRecords(null, new RecordOrderComparator2(), false);
            if (enumeration == null) {
                return false;
            }
            // previousRecordId on a fresh enumeration gives the record that sorts last under
            // RecordOrderComparator2. getLastScan takes the opposite end of the same order.
            this.store.deleteRecord(enumeration.previousRecordId());
            return true;
        } catch (RecordStoreNotOpenException ex) {
            return false;
        } catch (InvalidRecordIDException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    private byte[] filterBytes = null;

    /**
     * A record matches when its bytes start with filterBytes. A candidate shorter than the filter
     * never matches. An empty filter matches every record.
     */
    public final boolean matches(final byte[] candidate) {
        if (this.filterBytes.length > candidate.length) {
            return false;
        }
        for (int i = 0, len = this.filterBytes.length; i < len; i++) {
            if (this.filterBytes[i] != candidate[i]) {
                return false;
            }
        }
        return true;
    }

    private Bookmark findEntry(final int openFor, final byte[] digest) {
        if (openStore(openFor) == false) {
            return null;
        }
        RecordEnumeration enumeration = null;
        // matches() reads filterBytes while enumerateRecords runs, so it has to be set to this
        // digest before the enumeration is built.
        this.filterBytes = digest;
        try {
            // for match
            enumeration = this.store.enumerateRecords(this, null, true);
        } catch (RecordStoreNotOpenException ex) {
            return null;
        }
        Bookmark bookmark = null;
        if (enumeration != null && enumeration.numRecords() > 0) {
            try {
                bookmark = Bookmark.fromBytes(enumeration.nextRecord());
            } catch (InvalidRecordIDException ex) {
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
        }
        if (enumeration != null) {
            enumeration.destroy();
        }
        return bookmark;
    }

    private int countByTitle(final int openFor) {
        if (openStore(openFor) == false) {
            return -1;
        }
        int totalByTitle = 0;
        try {
            String defaultTitle;
            if (openFor == STORE_BOOKMARKS) {
                defaultTitle = this.resources.getString("bookmark_default_title");
            } else {
                defaultTitle = this.resources.getString("enter_name_text");
            }
            // no sort order, count the records matching the default title
            final RecordEnumeration enumeration = this.store.enumerateRecords(new PrefixRecordFilter(defaultTitle), null, false);
            // The count becomes the suffix for a new default name.
            totalByTitle = enumeration.numRecords();
        } catch (RecordStoreNotOpenException e) {
            return -1;
        }
        return totalByTitle;
    }

    /**
     * save the image id for the given digest
     * @param title the digest in hex
     * @param index the image id of the entry
     */
    private void putIndex(final String title, final int index) {
        if (title == null) {
            return;
        }
        this.indexByKey.put(title, new Integer(index));
    }

    private static String toHex(final byte[] digest) {
        StringBuffer hex = new StringBuffer();
        int decimal;
        for (int i = 0; i < digest.length; i++) {
            // >>> works on the sign-extended int, so the mask keeps only the high nibble. For
            // example the byte 0xAB (-85) gives 10 here and 11 below, which is written as "ab".
            decimal = (digest[i] >>> 4) & 0xF;
            // 48 is '0' and 97 is 'a', so the output is lowercase hex with two characters per
            // byte. {0x0F, 0xA0} becomes "0fa0".
            hex.append((decimal <= 9) ? (char) (48 + decimal) : (char) (97 + (decimal - 10)));
            decimal = digest[i] & 0xF;
            hex.append((decimal <= 9) ? (char) (48 + decimal) : (char) (97 + (decimal - 10)));
        }
        return hex.toString();
    }

    /**
     * save the value to the history list, taking over the name and flags of
     * an existing bookmark or history entry. we limit the history list to 20
     * entries, the oldest entry is removed when the list is full.
     * @param digest the scanned digest
     * @return status True = data saved false = failed saving history data
     */
    public final boolean saveHistory(final byte[] digest) {
        // look for an existing bookmark first
        Bookmark entry = findBookmark(digest);

        // then for an existing history entry
        if (entry == null) {
            entry = findHistory(digest);
        }

        // new entry
        if (entry == null) {
            // first check on resource state, if null then we cant access the resources and we cant get the name
            if (this.resources == null) {
                return false;
            }
            // try and resolve the name in the resources
            String name;
            if ((name = this.resources.findName(digest)) == null) {
                // check current number of entries holding the default name
                final int duplicate = countByTitle(STORE_HISTORY);
                name = this.resources.getString("enter_name_text");
                // For example, with two entries already starting with the default title, the new
                // entry is named the default title followed by " 2". With none, no suffix is
                // added.
                if (duplicate > 0) {
                    name += " " + duplicate;
                }
            }
            // create a new entry for the history list;
            entry = new Bookmark(name, digest, 2);
        } // entry already exists, just copy its details
        else {
            final Bookmark old = entry;
            // keep the old name and flags
            entry = new Bookmark(old.getName(), digest, old.getStatus());
        }
        // set the image id stored for this digest
        final Integer index = findIndex(digest);
        // The image id comes from the index, so a digest seen in any store keeps its image.
        if (index != null) {
            entry.setImageId(index.intValue());
        }

        // The history store is opened again here because findBookmark may have left the bookmark
        // store open in its place.
        if (openStore(STORE_HISTORY) == false) {
            return false;
        }
        int historyLength = 0;
        try { // access the index method
            historyLength = this.store.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            closeStore();
            return false;
        }
        //  limit the size of history list
        final int RECORD_LIMIT_HISTORY = 20;
        // History is capped at 20. With 20 or more records, one is removed before the add, so a
        // full list stays at 20.
        if (historyLength >= RECORD_LIMIT_HISTORY) {
            // If the oldest entry cannot be removed, the new entry is not added.
            if (deleteOldest(STORE_HISTORY) == false) {
                return false;
            }
        }
        return addEntry(STORE_HISTORY, entry);
    }

    /**
     * Rejects the bookmark when the list holds 20 or more entries or when the digest is already
     * bookmarked. The history entries for the digest then take over its name, flags and image id.
     */
    public final boolean saveBookmark(final byte[] digest, final String name) {
        // check there is an empty slot that we can add the static bookmark
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        // check record store for space.
        int bookmarkLength = 0;
        try { // access the index method
            bookmarkLength = this.store.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            closeStore();
            return false;
        }
        // limit the size of the bookmark list
        final int RECORD_LIMIT_BOOKMARK = 20;
        if (bookmarkLength >= RECORD_LIMIT_BOOKMARK) {
            closeStore();
            return false;
        }
        // find any conflict with existing entry
        if (findBookmark(digest) != null) {
            closeStore();
            return false;
        }
        final Bookmark entry = new Bookmark(name, digest, 1);
        // set the image id stored for this digest
        final Integer index = findIndex(digest);
        if (index != null) {
            entry.setImageId(index.intValue());
        }
        // The new bookmark goes at the end. With 5 bookmarks at positions 0 to 4, it gets position
        // 5. This relies on deleteBookmark keeping positions contiguous.
        entry.setPosition(bookmarkLength);
        if (addEntry(STORE_BOOKMARKS, entry) == false) {
            return false;
        }
        // The result of the history update does not affect the return value.
        updateHistory(entry);
        return true;
    }

    /**
     * Returns null when the list already holds 100 scans, when the digest is already listed, when
     * no resources are set, or when the write fails. Otherwise it returns the stored entry.
     */
    public final Bookmark saveScan(final byte[] digest, final int flag) {
        // check there is an empty slot that we can add the scan
        if (openStore(STORE_SCANLIST) == false) {
            return null;
        }
        // check record store for space.
        int scanCount = 0;
        try { // access the index method
            scanCount = this.store.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            return null;
        }
        // limit the size of the scan list
        final int RECORD_LIMIT_SCAN = 100;
        if (scanCount >= RECORD_LIMIT_SCAN) {
            return null;
        }
        // find any conflict with existing entry
        if (findScan(digest) != null) {
            return null;
        }

        // will need to add the code to scan list with a default tag
        if (this.resources == null) {
            return null;
        }
        // try and resolve the name in the resources
        String name;
        if ((name = this.resources.findName(digest)) == null) {
            // check current number of entries holding the default name
            final int duplicate_name = countByTitle(STORE_SCANLIST);
            name = this.resources.getString("enter_name_text");
            if (duplicate_name > 0) {
                name = name + " " + duplicate_name;
            }
        }

        // Scan entries are created with the caller's flag, unlike history entries, which always
        // start with flag 2 when new.
        final Bookmark entry = new Bookmark(name, digest, flag, 2);

        // set the image id stored for this digest
        final Integer index = findIndex(digest);
        if (index != null) {
            entry.setImageId(index.intValue());
        }

        if (addEntry(STORE_SCANLIST, entry) == false) {
            return null;
        }
        return entry;
    }

    /**
     * check whether the bookmark list has reached its limit.
     * @return true when 20 or more bookmarks are stored
     */
    public final boolean isBookmarksFull() {
        // Returns false when the store cannot be opened. The store is always closed afterwards.
        boolean limited = false;
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        // check record store for space.
        try { // access the index method
            final int bookmarkLength = this.store.getNumRecords();
            // limit the size of the bookmark list
            final int RECORD_LIMIT_BOOKMARK = 20;
            if (bookmarkLength >= RECORD_LIMIT_BOOKMARK) {
                limited = true;
            }
        } catch (RecordStoreNotOpenException ex) {
        } finally {
            closeStore();
        }
        return limited;
    }

    /**
     * get the bookmarks stored in the current store, sorted by their position.
     * @return the bookmarks, null if the store cannot be accessed
     */
    public final Vector getBookmarks() {
        // RecordOrderComparator sorts bookmarks by their stored position.
        return queryEntries(STORE_BOOKMARKS, null, new RecordOrderComparator());
    }

    public final Vector getHistory() {
        return queryEntries(STORE_HISTORY, null, new RecordOrderComparator2());
    }

    public final Vector getFlaggedHistory() {
        return queryEntries(STORE_HISTORY, new RecordTypeFilter(38), null);
    }

    public final Vector getScanList() {
        return queryEntries(STORE_SCANLIST, null, new RecordOrderComparator2());
    }

    public final Vector getFlaggedScanList() {
        return queryEntries(STORE_SCANLIST, new RecordTypeFilter(38), null);
    }

    /**
     * Returns -1 when the store cannot be opened and -2 when the count cannot be read.
     */
    public final int getScanCount() {
        if (openStore(STORE_SCANLIST) == false) {
            return -1;
        }
        try { // access the index method
            return this.store.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            // do nothing
        }
        return -2;
    }

    /**
     * Returns -1 when the store cannot be opened and -2 when the enumeration fails.
     */
    public final int countScanFlagged() {
        if (openStore(STORE_SCANLIST) == false) {
            return -1;
        }
        RecordEnumeration enumeration = null;
        try {
            enumeration = this.store.enumerateRecords(new RecordTypeFilter(1), null, true);
            return enumeration.numRecords();
        } catch (RecordStoreNotOpenException e) {
            return -2;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
    }

    /**
     * Takes the first record under RecordOrderComparator2. It returns null when the list is empty
     * or the record cannot be read.
     */
    public final Bookmark getLastScan() {
        if (openStore(STORE_SCANLIST) == false) {
            return null;
        }
        Bookmark lastBookmark = null;
        RecordEnumeration enumeration = null;
        try {
            enumeration = this.store.enumerateRecords(null, new RecordOrderComparator2(), true);
            if (enumeration.hasNextElement() == true) {
                try { // fetch the string data
                    lastBookmark = Bookmark.fromBytes(enumeration.nextRecord());
                } catch (InvalidRecordIDException ex) {
                } catch (RecordStoreNotOpenException ex) {
                } catch (RecordStoreException ex) {
                }
            }
            enumeration.destroy();
        } catch (RecordStoreNotOpenException e) {
        }
        return lastBookmark;
    }

    /**
     * find the bookmark stored for a digest.
     * @param digest the digest to look for
     * @return the bookmark, null if not found
     */
    public final Bookmark findBookmark(final byte[] digest) {
        return findEntry(STORE_BOOKMARKS, digest);
    }

    public final Bookmark findHistory(final byte[] digest) {
        return findEntry(STORE_HISTORY, digest);
    }

    public final Bookmark findScan(final byte[] digest) {
        return findEntry(STORE_SCANLIST, digest);
    }

    /**
     * delete the bookmark at the specified position and renumber the
     * positions of the bookmarks that follow it.
     * @param index the position of the bookmark to be deleted.
     * @return status result true= data deleted, false= data not deleted.
     */
    public final synchronized boolean deleteBookmark(final int index) {
        // Positions are 0-based in RecordOrderComparator order. An index at or past the end makes
        // nextRecordId throw, and false is returned.
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        RecordEnumeration enumeration = null;
        int nextIndex = 0;
        try {
            enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);
            if (enumeration == null) {
                closeStore();
                return false;
            }
            // Skips the records before the one to delete. Afterwards nextIndex equals index.
            for (; enumeration.hasNextElement() && nextIndex < index;) {
                nextIndex++;
                enumeration.nextRecordId();
            }
            // The enumeration is not kept updated, so removing this record does not reorder the
            // records still to come.
            int idToDelete = enumeration.nextRecordId();
            this.store.deleteRecord(idToDelete);
            // nextIndex does not need to be incremented here as the record is
            // removed from the store, the next record takes over its position.
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (InvalidRecordIDException e) {
            closeStore();
            return false;
        } catch (RecordStoreException e) {
            closeStore();
            return false;
        }

        // renumber the positions of the remaining bookmarks.
        try {
            // Every later bookmark moves down by one. With positions 0 to 4 and index 2, the
            // records at 3 and 4 become 2 and 3.
            while (enumeration.hasNextElement()) {
                byte[] newData = null;
                int recordIndex = enumeration.nextRecordId();
                Bookmark entry = Bookmark.fromBytes(this.store.getRecord(recordIndex));
                entry.setPosition(nextIndex++);
                newData = entry.toBytes();
                this.store.setRecord(recordIndex, newData, 0, newData.length);
            }
        } catch (InvalidRecordIDException e3) {
        } catch (RecordStoreNotOpenException e4) {
        } catch (RecordStoreException e5) {
        } finally {
            closeStore();
        }
        // true is returned once the delete succeeded, even if renumbering stopped partway.
        return true; // always return okay on delete
    }

    /**
     * delete the history record store and all its data.
     * @return true when the store is gone
     */
    public final synchronized boolean clearHistory() {
        // The store is closed first because a record store that is still open cannot be deleted.
        closeStore();
        try { // delete the recordstore and all data
            RecordStore.deleteRecordStore(ScanStore.historyDbName);
        } catch (RecordStoreNotFoundException ex) {
            // A store that does not exist counts as already cleared.
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
        return true;
    }

    public final synchronized boolean clearScanList() {
        closeStore();
        try { // delete the recordstore and all data
            RecordStore.deleteRecordStore(ScanStore.scanListDbName);
        } catch (RecordStoreNotFoundException ex) {
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
        return true;
    }

    /**
     * Only the history store is searched. It returns null when the digest has no history entry.
     */
    public final String findTitle(final byte[] digest) {
        String name = null;
        // find the history entry based on its digest
        final Bookmark match = findHistory(digest);
        if (match != null) {
            name = match.getName();
        }
        return name;
    }

    public final Integer findIndex(final byte[] digest) {
        // The key is the hex text of the digest because byte arrays hash by identity, so two equal
        // digests would never find each other as Hashtable keys.
        final Object index = this.indexByKey.get(toHex(digest));
        if (index == null) {
            return null;
        }
        return ((Integer) index);
    }

// BOOKMARK INDEX SCROLLING
    public final synchronized boolean swapWithNext(final int current) {
        // Swaps only the stored position values of the two records. The record ids and the other
        // data stay as they are.
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        RecordEnumeration enumeration = null;
        try { // enumerate the record store with the given parameters
            enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);
            // current must be between 0 and the record count minus 2, so that a next record
            // exists.
            if (enumeration == null || enumeration.numRecords() - 1 < (current + 1) || current < 0) {
                return false;
            }
            for (int i = 0; enumeration.hasNextElement() && i < current;) {
                i++;
                enumeration.nextRecordId();
            }
            // fetch the current and next item
            final int bookmarkID = enumeration.nextRecordId();
            final int bookmarkID2 = enumeration.nextRecordId();
            final byte[] record = this.store.getRecord(bookmarkID);
            final Bookmark bookmark = Bookmark.fromBytes(record);
            final byte[] record2 = this.store.getRecord(bookmarkID2);
            final Bookmark bookmark2 = Bookmark.fromBytes(record2);
            // swap and update the record store
            int position = bookmark.getPosition();
            bookmark.setPosition(bookmark2.getPosition());
            bookmark2.setPosition(position);
            // set back into the record store
            final byte[] data = bookmark.toBytes();
            this.store.setRecord(bookmarkID, data, 0, data.length);
            final byte[] data2 = bookmark2.toBytes();
            this.store.setRecord(bookmarkID2, data2, 0, data2.length);
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (InvalidRecordIDException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            closeStore();
        }
        return true;
    }

    /**
     * swap the bookmark at the given position with the one before it.
     * @param current The current or last know index position
     * @return status
     */
    public final synchronized boolean swapWithPrevious(final int current) {
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        RecordEnumeration enumeration = null;

        try { // enumerate the record store with the given parameters
            enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);
            // current must be between 1 and the record count minus 1, so that a previous record
            // exists.
            if (enumeration == null || current < 1 || current > enumeration.numRecords() - 1) {
                return false;
            }
            // iterate leaving the last item as the previous record id
            int prevID = 0;
            // After the loop prevID holds the record at position current - 1.
            for (int i = 0; enumeration.hasNextElement() && i < current; i++) {
                prevID = enumeration.nextRecordId();
            }
            final int bookmarkID = enumeration.nextRecordId();
            // fetch the previous and current item
            final byte[] prevRecord = this.store.getRecord(prevID);
            final Bookmark prevBookmark = Bookmark.fromBytes(prevRecord);
            final byte[] record = this.store.getRecord(bookmarkID);
            final Bookmark bookmark = Bookmark.fromBytes(record);
            // swap and update the record store
            int tmp = prevBookmark.getPosition();
            prevBookmark.setPosition(bookmark.getPosition());
            bookmark.setPosition(tmp);

            // set back into the record store
            byte[] data = prevBookmark.toBytes();
            this.store.setRecord(prevID, data, 0, data.length);
            final byte[] data2 = bookmark.toBytes();
            this.store.setRecord(bookmarkID, data2, 0, data2.length);
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (InvalidRecordIDException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            closeStore();
        }
        return true;
    }

    /**
     * set the active resource file, used to resolve the scan result name
     * @param resources The resources that currently need to be access
     */
    public final void setResources(final AppResources resources) {
        // Needed for naming new history and scan entries and for creating the default bookmarks.
        this.resources = resources;
    }

    /**
     * count the bookmarks that carry the default bookmark title
     * @return the count, -1 on failure
     */
    public final int countBookmarks() {
        return countByTitle(STORE_BOOKMARKS);
    }

    /**
     * update an existing bookmark in the store, matched by its digest, and
     * copy its details to the matching history entries.
     * @param entry the new data 
     * @return true on success, false on failure.
     */
    public final boolean updateBookmark(final Bookmark entry) {
        if (openStore(STORE_BOOKMARKS) == false) {
            return false;
        }
        // match the specified record based on the digest
        RecordEnumeration enumeration = null;
        this.filterBytes = entry.getData();
        try {
            // filter on the digest, no sort order
            enumeration = this.store.enumerateRecords(this, null, true);
            // When no bookmark carries the digest, the store is left unchanged, yet true is still
            // returned and history is still updated.
            if (enumeration != null && enumeration.numRecords() > 0) {
                final byte[] data = entry.toBytes();
                // Only the first record with this digest is rewritten, and it is replaced whole by
                // the given entry.
                this.store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            }
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (InvalidRecordIDException e) {
            return false;
        } catch (RecordStoreFullException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            closeStore();
        }

        // now update the history data
        updateHistory(entry);
        return true;
    }

    public final boolean updateHistory(final Bookmark entry) {
        if (openStore(STORE_HISTORY) == false) {
            return false;
        }
        RecordEnumeration enumeration = null;
        this.filterBytes = entry.getData();
        // refresh the index entry for this digest
        putIndex(toHex(entry.getData()), entry.getImageId());
        try { // enumerate the record store with the given parameters
            // Every history record with this digest is updated. Each one keeps its own timestamp
            // and other fields; only the name, image id and flags are copied.
            enumeration = this.store.enumerateRecords(this, null, false);
            while (enumeration.hasNextElement()) {
                try {
                    final int bookmarkId = enumeration.nextRecordId();
                    final byte[] data = this.store.getRecord(bookmarkId);
                    // decode the requested data item and update all scan data
                    final Bookmark bookmark = Bookmark.fromBytes(data);
                    bookmark.setName(entry.getName());
                    bookmark.setImageId(entry.getImageId());
                    bookmark.setStatus(entry.getStatus());
                    final byte[] new_data = bookmark.toBytes();
                    this.store.setRecord(bookmarkId, new_data, 0, new_data.length);
                } catch (InvalidRecordIDException e) {
                } catch (RecordStoreException e) {
                }
            }
            return true;
        } catch (RecordStoreNotOpenException e) {
            return false;
        } finally {
            closeStore();
        }
    }

    public final boolean updateScan(final Bookmark entry) {
        if (openStore(STORE_SCANLIST) == false) {
            return false;
        }
        // match the specified record based on the digest
        RecordEnumeration enumeration = null;
        this.filterBytes = entry.getData();
        try {
            // filter on the digest, no sort order
            enumeration = this.store.enumerateRecords(this, null, true);
            // A digest that is not in the scan list is not treated as an error.
            if (enumeration == null || enumeration.numRecords() <= 0) {
                return true;
            }
            final byte[] data = entry.toBytes();
            // The index is refreshed only after the record was written.
            this.store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            // update the index table for this digest
            putIndex(toHex(entry.getData()), entry.getImageId());

        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (InvalidRecordIDException e) {
            return false;
        } catch (RecordStoreFullException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        return true;
    }
}
