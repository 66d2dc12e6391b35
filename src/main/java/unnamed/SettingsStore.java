package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings, set by their keys (0 scan mode, 1 fetch, 2 connection, 3 submit mode, 5 audio,
 * 6 autofocus, 7 server, 8 development server, 9 encryption, 10 licence accepted, 11 debug) and
 * kept in the record store "settings" with the device's session id.
 */
public final class SettingsStore extends ServerConfig {

    private static final String STORE_NAME = "settings";

    private static SettingsStore instance = null;

    private final AppResources screen;
    private byte level;
    private byte[] sessionBytes;

    /**
     * One instance for a screen, loaded from the record store when the screen first asks.
     */
    public static final SettingsStore getInstance(AppResources screen) {
        if (instance == null || instance.screen != screen) {
            instance = new SettingsStore(screen);
        }
        return instance;
    }

    /**
     * The first start has no record yet: the session id is taken from the device id then and
     * saved at once, so it stays the same from then on.
     */
    private SettingsStore(AppResources screen) {
        this.screen = screen;
        byte[] record = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                record = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        if (record == null || record.length < 12) {
            sessionBytes = screen.getDeviceIdBytes();
            save();
            return;
        }
        for (int key = 0; key < 12; key++) {
            setSetting(key, record[key]);
        }
        sessionBytes = new byte[record.length - 12];
        System.arraycopy(record, 12, sessionBytes, 0, sessionBytes.length);
    }

    /**
     * Returns false for a key that names no setting.
     */
    public final boolean setSetting(int key, byte value) {
        switch (key) {
            case 0: scanMode = value; break;
            case 1: fetchMode = value; break;
            case 2: connectionMode = value; break;
            case 3: submitMode = value; break;
            case 5: audioMode = value; break;
            case 6: autoFocus = value; break;
            case 7: serverIndex = value; break;
            case 8: devServerIndex = value; break;
            case 9: encryption = value; break;
            case 10: level = value; break;
            case 11: debugEnabled = value == 1; break;
            default: return false;
        }
        return true;
    }

    public final boolean save() {
        byte[] record = new byte[12 + sessionBytes.length];
        byte[] values = { scanMode, fetchMode, connectionMode, submitMode, 0, audioMode, autoFocus, serverIndex,
                devServerIndex, encryption, level, (byte) (debugEnabled ? 1 : 0) };
        System.arraycopy(values, 0, record, 0, 12);
        System.arraycopy(sessionBytes, 0, record, 12, sessionBytes.length);
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * 1 once the licence was accepted.
     */
    public final byte getLevel() {
        return level;
    }

    public final byte[] getSessionBytes() {
        return sessionBytes;
    }

    /**
     * Scheme and host of the selected server URL.
     */
    public final String getServerAddress() {
        String url = getServerUrl();
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return slash == -1 ? url : url.substring(0, slash);
    }

    /**
     * The selected server URL past its host.
     */
    public final String getServerPath() {
        return getServerUrl().substring(getServerAddress().length());
    }

    public final byte getClientId() {
        return screen.getCustomizationVersion();
    }

    public final String getOperatorId() {
        return screen.getAppProperty("MIDlet-Vendor");
    }
}
