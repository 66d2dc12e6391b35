/*
 * Acts as the link between the screen layer and the stores. The constructor loads localized
 * strings. Once init has run, bookmark, history and scan operations go to the shared ScanStore,
 * image registration goes to ThumbnailCache, and tracking URLs go to the ContentFetcher queues.
 * buildQuery assembles every tracking URL from the settings store, the session bytes and the
 * platform code that a subclass supplies. Most methods check for a missing store, tracker or
 * resources and return false, null or a negative code instead. handleKey runs a small timed state
 * machine whose state it shares with the ClearTask timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the application core: bookmarks, localized strings, session data
 * and tracking requests.
 */
public abstract class BookmarkManager extends CodeRenderer {
    private static String LOGO_PATH = "/logo.png";
    private static String BOOKMARKS_KEY = "BOOKMARKS_CODES";
    private static String SPLASH_KEY = "SPLASH_SCREEN";
    private static String KEYWORD_KEY = "DEFAULT_KEYWORD";
    /**
     * Decoder used by drawSynchronized when the drawing area is large enough; it is created with
     * this manager as its owner.
     */
    private BlockDecoder renderer;
    protected ThumbnailCache thumbnails;
    private ContentFetcher tracker;
    protected ScanStore store;
    protected final SettingsStore session;
    private ResourceDefines resources;
    private PixelImage appIcon;
    protected final AppResources screen;
    /**
     * Digits typed so far in the key sequence, or null when no sequence is in progress; it is set
     * and cleared together with timer and timerTask.
     */
    private String pendingCode = null;
    private Timer timer;
    private TimerTask timerTask;

    protected BookmarkManager(AppResources screen) {
        this.screen = screen;
        renderer = new BlockDecoder(this);
        resources = ResourceDefines.getInstance();
        // Tries the bundle for the device locale first; a locale code of fr gives
        // MobileAccessor.fr, and English is the fallback.
        try {
            resources.load("MobileAccessor." + AppResources.getLocaleCode());
        } catch(java.io.IOException ioe) {
            try {
                resources.load("MobileAccessor.en");
            } catch(java.io.IOException ioe2) {
                // If neither bundle loads, resources is null, so localize returns keys unchanged
                // and the default-bookmark lookups return null or false.
                ResourceDefines.reset();
                resources = null;
            }
        }
        session = SettingsStore.getInstance(this.screen);
    }


    /**
     * Must run before the store, tracker and thumbnail methods are used; until then they return
     * false, null or -1.
     */
    public void init() {
        thumbnails = ThumbnailCache.getInstance();
        tracker = ContentFetcher.getInstance();
        // Fetcher results are reported to the screen, which also serves as the store's resource
        // provider.
        tracker.setListener(screen);
        store = ScanStore.getInstance();
        store.setResources(screen);
        appIcon = screen.loadImage(LOGO_PATH);
    }

    public void shutdown() {
        // Releases the shared instances; the fields keep referring to them until init reassigns
        // them.
        ContentFetcher.shutdown();
        ScanStore.dispose();
        ResourceDefines.reset();
    }

    protected abstract byte getPlatformCode();


    public abstract Object getStatusSprite();

    public abstract Object getLightSprite();

    public abstract int drawRegion(Object surface, Integer key, Point2 maxSize,
                                   Point2 imageSize);

    /**
     * Draws the code with the block decoder when the area is large enough,
     * otherwise through the index kept in the store.
     */
    public final synchronized int drawSynchronized(Object surface, byte[] code, Point2 maxSize, Point2 imageSize) {
        // Worked example: a screen height of 300 gives a margin of 100; an image of 240x320 with a
        // maximum of 100x100 leaves 140 and 220, both at least 100, so the block decoder draws.
        int buffer = screen.getHeight() / 3;
        int codeW = imageSize.x - maxSize.x;
        int codeH = imageSize.y - maxSize.y;
        int result = -1;
        // A null code is replaced by the shared sentinel array, so neither the decoder nor the
        // store lookup receives null.
        byte[] render = code == null ? CodeRenderer.sentinel : code;


        // If either leftover dimension is below a third of the screen height, or there is no
        // decoder, the stored-index path is taken; if there is also no store, the result stays -1.
        if(codeW < buffer || codeH < buffer || renderer == null) {
            if(store!=null) {
            Integer index = store.findIndex(render);
                return drawRegion(surface, index, maxSize, imageSize);
            }
        } else {
            result = renderer.decode(surface, render, maxSize, imageSize);
        }

        return result;
    }

    private String buildQuery(byte[] key, byte uid,
                              int loyalty, int flags) {
        // loyalty and flags are cast to byte, so values above 127 wrap, and each URL is stamped
        // with the current time in milliseconds.
        return ResultUrlBuilder.buildResultUrl(session.getServerAddress(),
        session.getServerPath(), key, System.currentTimeMillis(), getSessionBytes(),
        null, session.getClientId(),
        getPlatformCode(), screen.getAppVersionBytes(),
        (byte)loyalty, (byte)flags,
        session.getOperatorId(), uid);
    }

    private byte[] getSessionBytes() {
        byte[] sessionData;
        // With no settings store, the device identifier stands in as the session data.
        if(session == null) {
            sessionData = screen.getDeviceIdBytes();
        } else {
            sessionData = session.getSessionBytes();
        }
        return sessionData;
    }

    protected final String getSessionString() {
        // Decodes the bytes with the platform default charset.
        return new String(getSessionBytes());
    }

    public final int send(byte[] key, byte uid,
                                 int loyalty) {
        if(key == null) {
            return -1;
        }
        // send always passes flag value 0, whereas queued scans pass 3 and fetches pass 2.
        String url = buildQuery(key, uid, loyalty, 0);
        if(url == null) {
            return -2;
        }

        // length counts the slashes before the query string and stops at three; param marks the
        // end of the scheme, which is the only part lowercased.
        int length = 0;
        int param = url.indexOf(':');
        int pos = url.indexOf('?');
        if(pos != -1) {
           String base = url.substring(0, pos);
           int slash = base.indexOf('/');
           while(length < 3 && slash != -1) {
               length++;
               base = base.substring(slash + 1);
               slash = base.indexOf('/');
           }
        } else {
           length = 3;
        }

        if(length == 3) {
            url = url.substring(0, param).toLowerCase() +
                    url.substring(param);
        } else {
            url = url.substring(0, param).toLowerCase() +
                    url.substring(param, pos) + '/' + url.substring(pos);
        }

        // Return codes: 0 means the screen accepted the URL, -1 no key, -2 no URL, -3 the open
        // failed.
        if(screen.openUrl(url)) {
            return 0;
        } else {
            return -3;
        }
    }


    public final String getSessionId() {
        // Hex text of the same bytes that go into every tracking URL.
        return ResultUrlBuilder.toHex(getSessionBytes());
    }

    public final String localize(String key) {
        if(resources == null) {
            return key;
        } else {
            return resources.getString(key);
        }
    }

    public final SettingsStore getSession() {
        if(session == null) {
            return null;
        } else {
            return session;
        }
    }

    public final boolean setOption(int key, byte value) {
        if(session == null) {
            return false;
        } else {
            return session.setSetting(key, value);
        }
    }

    public final boolean commit() {
        if(session == null) {
            return false;
        } else {
            return session.save();
        }
    }

    public final String getBookmarkTitle(byte[] key) {
        if(key == null || store == null) {
            return localize("bookmark_default_title");
        }
        // Lookup order: a title stored for the key, then a name built from the key, then the
        // localized default.
        String title = store.findTitle(key);
        if(title != null) {
            return title;
        }

        title = findName(key);
        if(title == null) {
            StringBuffer buffer = new StringBuffer(localize("bookmark_default_title"));
            // With 3 bookmarks stored, the fallback reads as the default title followed by " 3";
            // with none, the number is left off.
            int c = store.countBookmarks();
            if(c > 0) {
                buffer.append(' ').append(c);
            }
            return buffer.toString();
        } else {
            return title;
        }
    }

    /**
     * Builds a display title from the two parts of the key, keeping at most
     * the last 15 characters of the second part; null if the key has no such form.
     */
    public final String findName(byte[] key) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        // Only a split result of 2 yields a name. For a second part of 20 characters, offset is 5,
        // so characters 5 to 19 follow the first part after a hyphen. An empty second part leaves
        // just the first part.
        switch(KeyCodec.splitKey(key, sb, buffer)) {
            case 2:
                if(buffer.length() != 0) {
                    if(buffer.length() > 15) {
                        String string = buffer.toString();
                        int offset = buffer.length() - 15;
                        sb.append("-").append(string.substring(offset));
                    } else {
                        sb.append("-").append(buffer.toString());
                    }
                }
                return sb.toString();
            default: return null;
        }
    }

    public static int decodeEntry(byte[] key, StringBuffer buf) {
        return Gs1Parser.toText(key, buf);
    }

    public final byte[] encodeKeyValue(String key, String value) {
        return KeyCodec.decodeKey(key, value);
    }

    public final int splitCode(byte[] key, StringBuffer sb, StringBuffer valueBuf) {
           return KeyCodec.splitKey(key, sb, valueBuf);
    }

    public final boolean isValidCode(byte[] key) {
        ScanOptions codec = KeyCodec.readHeader(key);
		// Only a header whose index field equals 1 counts as a valid code.
		return codec.index == 1;
	}

    public final PixelImage getAppIcon() {
        return appIcon;
    }

    public final int registerImage(byte[] image) {
        if(thumbnails == null) {
            return -1;
        }
        return thumbnails.addEncodedThumbnail(image);
    }

    public final boolean isBookmarkListFull() {
        if(store == null) {
            return false;
        } else {
            return store.isBookmarksFull();
        }
    }

    public final boolean containsBookmark(byte[] key) {
        if(store == null) {
            return false;
        } else {
            return null != store.findBookmark(key);
        }
    }

    public final boolean moveDown(int key) {
        if(store == null) {
            return false;
        } else {
            return store.swapWithNext(key);
        }
    }

    public final boolean moveUp(int key) {
        if(store == null) {
            return false;
        } else {
            return store.swapWithPrevious(key);
        }
    }

    public final byte[][] getDefaultBookmarks() {
        if(resources == null) {
            return null;
        }
        // Parsed from the bundled header resource under BOOKMARKS_KEY.
        return resources.getByteArrays("/MADefaultBookmarks.h", BOOKMARKS_KEY);
    }

    public final String getDefaultKeyword() {
        if(resources == null) {
            return null;
        }
        // A value found neither in the bundle nor in the header is stored as an empty string under
        // the same key that this first lookup reads.
        String value = resources.getStringOrNull(KEYWORD_KEY);
        if(value == null) {
            value = resources.getStringResource("/MADefaultBookmarks.h",
                    KEYWORD_KEY);
            if(value == null) {
                value = "";
            }
            resources.put(KEYWORD_KEY, value);
        }
        return value;
    }

    public final boolean isSplashScreenEnabled() {
        if(resources == null) {
            return false;
        }
        Integer flag = resources.getIntegerResource("/MADefaultBookmarks.h", SPLASH_KEY);
        // Only the integer 1 enables the splash screen; an absent or other value disables it.
        return flag != null && flag.intValue() == 1;
    }

    public final java.util.Vector  getBookmarks() {
        if(store == null) {
            return null;
        } else {
            return store.getBookmarks();
        }
    }

    public final java.util.Vector  getHistory() {
        if(store == null) {
            return null;
        } else {
            return store.getHistory();
        }
    }

    public final java.util.Vector getScanList() {
        if(store == null) {
            return null;
        } else {
            return store.getScanList();
        }
    }

    public final boolean addToHistory(byte[] key) {
        if(store == null) {
            return false;
        } else {
            return store.saveHistory(key);
        }
    }

    public final boolean saveEntry(byte[] key, String name) {
        if(store == null) {
            return false;
        } else {
            return store.saveBookmark(key, name);
        }
    }

    public final boolean scanCode(byte[] key, int loyalty) {
        if(store == null) {
            return false;
        }
        // saveScan returns the stored record. Only in connection mode 1 is the tracking request
        // queued at once; otherwise the scan waits for sendAll, which queues flagged scans with
        // the same type, loyalty and flags.
        Bookmark record = store.saveScan(key, loyalty);
        if(record == null) {
            return false;
        }
        if(session.getConnectionMode() == 1) {
             String url = buildQuery(record.getData(), (byte)0,  record.getImageId(), 3);
             tracker.enqueue(new RecordEntry(2, record.getData(), url));
        }
        return true;
    }

    public final boolean updateBookmark(byte[] key, String title, int imageId) {
        if(store == null) {
            return false;
        }
        Bookmark record = store.findBookmark(key);
        if(record != null) {
            record.setName(title);
            // An imageId of 0 keeps the record's current image.
            if(imageId != 0) {
                record.setImageId(imageId);
            }
            return store.updateBookmark(record);
        }
        return false;
    }

    public final boolean updateHistory(byte[] key, String title, int imageId) {
        if(store == null) {
            return false;
        }
        Bookmark record = store.findHistory(key);
        if(record != null) {
            record.setName(title);
            if(imageId != 0) {
                record.setImageId(imageId);
            }
            // A title update on a history entry always sets status 1; updateScan sets 1 when
            // keeping the scan and 8 when not.
            record.setStatus(1);
            return store.updateHistory(record);
        }
        return false;
    }

    public final boolean updateScan(byte[] key, String title, int imageId, boolean keep) {
        if(store == null) {
            return false;
        }
        Bookmark record = store.findScan(key);
        if(record != null) {
            if(keep) {
                record.setName(title);
                if(imageId != 0) {
                    record.setImageId(imageId);
                }
                record.setStatus(1);
             } else {
                 record.setStatus(8);
             }
             return store.updateScan(record);
        }
        return false;
    }

    public final boolean updateEntry(Bookmark item) {
        if(store == null) {
            return false;
        } else {
            return store.updateBookmark(item);
        }
    }

    public final boolean deleteBookmark(int uid) {
        if(tracker != null) {
            // The tracker's urgent queue is cleared before the deletion, even when there is no
            // store.
            tracker.clearUrgent();
        }
        if(store == null) {
            return false;
        } else {
            return store.deleteBookmark(uid);
        }
    }

    public final boolean clearHistory() {
        if(tracker != null) {
            // Each clear empties a tracker queue first: history clears the low queue, the scan
            // list the high queue.
            tracker.clearLowQueue();
        }
        if(store == null) {
            return false;
        } else {
            return store.clearHistory();
        }
    }

    public final boolean clearScanList() {
        if(tracker != null) {
            tracker.clearHighQueue();
        }
        if(store == null) {
            return false;
        } else {
            return store.clearScanList();
        }
    }

    public final boolean fetchEntry(Bookmark record) {
        if(tracker == null) {
            return false;
        }
        // A single fetch is queued with type 0 and loyalty 6; false means enqueue returned a
        // non-zero code.
        String url = buildQuery(record.getData(), (byte)0,  6, 2);
        if(tracker.enqueue(new RecordEntry(0, record.getData(), url)) != 0) {
            return false;
        }
        return true;
    }

    public final boolean fetchAll() {
        if(tracker == null || store == null) {
            return false;
        } else {
            // Every flagged history entry is queued with type 1 and loyalty 5; the result is true
            // whatever enqueue returns.
            java.util.Vector entries = store.getFlaggedHistory();
            int n = entries.size();
            for(int i = 0; i < n; i++) {
                Bookmark entry = (Bookmark)entries.elementAt(i);
                String url = buildQuery(entry.getData(), (byte)0,  5, 2);
                tracker.enqueue(new RecordEntry(1, entry.getData(), url));
            }
            return true;
        }
    }

    public final boolean sendAll() {
        if(tracker == null || store == null) {
            return false;
        } else {
            java.util.Vector entries = store.getFlaggedScanList();
            int n = entries.size();
            for(int i = 0; i < n; i++) {
                Bookmark entry = (Bookmark)entries.elementAt(i);
                String url = buildQuery(entry.getData(), (byte)0,  entry.getImageId(), 3);
                tracker.enqueue(new RecordEntry(2, entry.getData(), url));
            }
            return true;
        }
    }

    public final boolean hasChanges() {
        if(store == null) {
            return true;
        }
        // For example, 5 scans with 5 flagged means no changes; any mismatch, or a missing store,
        // counts as changed.
        if(store.countScanFlagged() == store.getScanCount()) {
            return false;
        }
        return true;
    }


    /**
     * Appends "status TAB flagged / count - name", with an optional TAB 0 when the last scan's
     * data is a valid code; -1 to -5 report no buffer, no store, a bad count, a bad flagged count
     * or no last scan.
     */
    public final int describeState(StringBuffer sb) {
        if(sb == null) {
            return -1;
        } else if(store == null) {
            return -2;
        } else {
            int count = store.getScanCount();
            if(count < 0) {
                return -3;
            } else if(count == 0) {
                // With no scans, the text is just "2 TAB 0 / 0".
                sb.append(2).append("\t").
                        append(count).append(" / ").append(count);
            } else {
                int flagged = store.countScanFlagged();
                if(flagged < 0) {
                    return -4;
                }
                Bookmark last = store.getLastScan();
                if(last == null) {
                    return -5;
                } else if((last.getStatus() & 1) != 0) {
                        sb.append(1);
                } else if((last.getStatus() & 2) != 0) {
                        sb.append(2);
                } else {
                    sb.append(0);
                }
                sb.append("\t").append(flagged).append(" / ").append(count);
                sb.append(" - ").append(last.getName());
                if(isValidCode(last.getData())) {
                    sb.append("\t").append(0);
                }
            }
        }
        return 0;
    }


    /**
     * Follows the key sequence 8-2-3-3-7; the complete sequence changes a
     * screen option. A wrong key or the 10 second timeout resets it.
     */
    public final int handleKey(int code) {
        if(pendingCode != null) {
            boolean valid = false;
            // Each digit is accepted only when the digits before it match exactly; any other code
            // falls through to a reset.
            switch(code) {
                case 2:
                    if(pendingCode.compareTo("8") == 0) {
                        pendingCode += code;
                        valid = true;
                    }
                    break;
                case 3:
                    if(pendingCode.compareTo("82") == 0
                            || pendingCode.compareTo("823") == 0) {
                        pendingCode += code;
                        valid = true;
                    }
                    break;
                case 7:
                    // The full sequence sets option 11 to the opposite of the current debug
                    // setting. valid stays false, so the state is reset and -1 returned here as
                    // well.
                    if(pendingCode.compareTo("8233") == 0) {
                        screen.setOption(11, (byte) (session.isDebugEnabled() ? 0 : 1));
                    }
                    break;
                default:
                    valid = false;
                    break;
            }
            if(!valid) {
                // Cancelling first stops the timeout from firing; running the task directly then
                // clears the state on this thread.
                timer.cancel();
                timerTask.run();
            }
            return valid ? 0 : -1;
        } else {
            if(code == 8) {
                // A new Timer is created each time because a cancelled java.util.Timer cannot
                // schedule again; the sequence expires after 10000 ms.
                timer = new Timer();
                timerTask = new ClearTask(this);
                timer.schedule(timerTask, 10000);
                pendingCode = new String();
                pendingCode += code;
                return 0;
            }
            return -1;
        }
    }

	
	  /**
	   * Runs on the Timer thread on timeout, or on the caller's thread after a wrong key. It cancels
	   * the timer and drops the pending digits and both timer references.
	   */
	  private static class ClearTask extends java.util.TimerTask {
        private BookmarkManager manager;

        private ClearTask(BookmarkManager manager) {
            this.manager = manager;
        }

        public void run() {
            // Ends the timer's thread too; on a wrong key it is already cancelled.
            if (manager.timer != null) {
                manager.timer.cancel();
            }
            manager.pendingCode = null;
            manager.timer = null;
            manager.timerTask = null;
        }
    }
}
