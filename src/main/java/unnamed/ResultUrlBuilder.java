package unnamed;

/**
 * Builds the URL a code opens or reports to, and tells what kind of text a scanned payload holds.
 */
public final class ResultUrlBuilder {

    private ResultUrlBuilder() {
    }

    /**
     * Kind of a payload: 1 digits only, 2 an http URL, 3 an https URL, 4 a web address starting
     * "www.", 5 a GS1 element string (led by the FNC1 value 232), 0 any other text.
     */
    public static int classify(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        if (data[0] == (byte) 232) {
            return 5;
        }
        String text = new String(data).toLowerCase();
        if (text.startsWith("http://")) {
            return 2;
        }
        if (text.startsWith("https://")) {
            return 3;
        }
        if (text.startsWith("www.")) {
            return 4;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] < '0' || data[i] > '9') {
                return 0;
            }
        }
        return 1;
    }

    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; data != null && i < data.length; i++) {
            sb.append("0123456789abcdef".charAt(data[i] >> 4 & 15));
            sb.append("0123456789abcdef".charAt(data[i] & 15));
        }
        return sb.toString();
    }

    /**
     * A web address read from a QR (uid 6) or Data Matrix (uid 5) code is opened as it is, "www."
     * getting "http://" in front. Any other code goes to the code server: address and path, then
     * the code and the other values as query parameters; extra, when set, is appended as it is.
     */
    public static String buildResultUrl(String address, String path, byte[] code, long time, byte[] session,
            String extra, byte clientId, byte platform, byte[] clientInfo, byte loyalty, byte flags,
            String operatorId, byte uid) {
        if (uid == 5 || uid == 6) {
            switch (classify(code)) {
                case 2:
                case 3:
                    return new String(code);
                case 4:
                    return "http://" + new String(code);
            }
        }
        StringBuffer url = new StringBuffer(address);
        url.append(path);
        url.append("?c=").append(toHex(code));
        url.append("&m=").append(uid);
        url.append("&t=").append(time);
        url.append("&s=").append(toHex(session));
        url.append("&i=").append(clientId);
        url.append("&p=").append(platform);
        url.append("&v=").append(toHex(clientInfo));
        url.append("&l=").append(loyalty);
        url.append("&f=").append(flags);
        if (operatorId != null) {
            url.append("&o=").append(operatorId);
        }
        if (extra != null) {
            url.append(extra);
        }
        return url.toString();
    }
}
