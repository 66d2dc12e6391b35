/*
 * Checked exception that keeps only the message it is given.
 */
package unnamed;

public final class DecodeException extends Exception {
    public DecodeException(final ContentFetcher f, final String msg) {
        super(msg);
    }
}
