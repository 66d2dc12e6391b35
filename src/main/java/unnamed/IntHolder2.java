package unnamed;

/**
 * Simple class for holding an integer value.
 */
final class IntHolder2 {

    /**
     * Stays 0 after either constructor; the int argument is never stored.
     */
    public int value = 0;

    /**
     * Constructor taking a value; the value is ignored and the holder starts at 0.
     * 
     * @param value Ignored
     */
    IntHolder2(int value) {
    }

    /**
     * Default constructor that initializes value to 0.
     */
    IntHolder2() {
        this(0);
    }
}
