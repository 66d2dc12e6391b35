/*
 * Holds an integer error code with its message in two public, mutable fields.
 */
package unnamed;

public final class ErrorInfo {

    public int code;
    public String message;

    public ErrorInfo(final int code,
                     final String message) {
        this.code = code;
        this.message = message;
    }
}
