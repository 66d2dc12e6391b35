/*
 * Holds setting bytes and data arrays for subclasses to fill, plus two tables of server addresses
 * stored in rot13 form, which the getters turn back on each call. The index fields choose the
 * table entry, and an index outside its table throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public class ServerConfig {
    
    private static String serverUrls[] = {"http://mrgnflfgrz.pbaaivfvba.qr/pnyy.nfck", "http://pf.orrgntt.pbz/i/", "http://pf.orrgntt.pbz/e/", "http://jvagrfg.mrgnqri.pu/e/"};
    private static String devServerUrls[] = {"http://f%%%.orrgntt.pbz/e/", "http://f%%%.mrgnqri.pu/e/"};
    
    /**
     * Rotates each ASCII letter 13 places within its case and leaves other characters alone, so
     * applying it twice gives back the input; 'a' becomes 'n', and 'z' + 13 is 135, above 122, so
     * 26 is taken off to give 'm'.
     */
    private static String rot13(String s) {
        char t;
        int k;

        StringBuffer sb = new StringBuffer(s);
        // the scheme prefix is left as it is
        for (int i = s.startsWith("http://") ? 7 : 0 ; i < sb.length() ; i++) {
            if ((t = sb.charAt(i)) >= 'A' && t <= 'Z' || (t >= 'a' && t <= 'z')) {
                k = Character.isLowerCase(t)?122:90;
                if ((t = (char) (t + 13)) > k) {
                    t = (char) (t - 26);
                }
                sb.setCharAt(i, t);
            }
        }

        return sb.toString();
    }
    
    protected byte[] tagData;
    protected byte[] demoData;
    protected byte scanMode;
    protected byte connectionMode;
    protected byte submitMode;
    protected byte serverIndex;
    protected byte devServerIndex;
    
    protected byte encryption;
    protected byte fetchMode;
    protected byte devFlag;
    protected byte audioMode;
    protected byte autoFocus;
    
    protected boolean debugEnabled = false;
    
    public final String getServerUrl() {
        // Decodes on every call; nothing is cached.
        return rot13(serverUrls[serverIndex]);
    }
    
    public final String getDevServerUrl() {
        return rot13(devServerUrls[devServerIndex]);
    }
    
    public static String[] getServerNames() {
        // Returns a new array on each call, with four names for the four entries of serverUrls.
        return new String[]{"VerifyServer", "DemoServer", "TagServer", "DevTagServer"};
    }
    
    public static String[] getDevServerNames() {
        // Two names, matching the two entries of devServerUrls.
        return new String[]{"TagServer", "DevTagServer"};
    }
    
    public final byte getServerIndex() {
        return serverIndex;
    }
    
    public final byte getDevServerIndex() {
        return devServerIndex;
    }
    
    public final byte getScanMode() {
        return scanMode;
    }
    
    public final byte getEncryption() {
        return encryption;
    }
    
    public final byte getFetchMode() {
        return fetchMode;
    }
    
    public final boolean isDebugEnabled() {
        return debugEnabled;
    }
    
    public final byte getDevFlag() {
        return devFlag;
    }
    
    public final byte getConnectionMode() {
        return connectionMode;
    }
    
    public final byte getSubmitMode() {
        return submitMode;
    }
    
    public final byte getAudioMode() {
        return audioMode;
    }
    
    public final byte getAutoFocus() {
        return autoFocus;
    }
    
    public final byte[] getTagData() {
        return tagData;
    }
    
    public final byte[] getDemoData() {
        return demoData;
    }
}
