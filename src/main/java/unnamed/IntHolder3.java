/*
 * Holds one int, starting at 0, that the static getValue and setValue read and write.
 */
package unnamed;

final class IntHolder3 {
    private int value = 0;

    IntHolder3(int value) {
    }

    IntHolder3() {
        this(0);
    }

    static int getValue(IntHolder3 intHolder) {
        return intHolder.value;
    }

    static int setValue(IntHolder3 intHolder, int newValue) {
        intHolder.value = newValue;
        return newValue;
    }
}
