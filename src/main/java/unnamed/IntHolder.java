/*
 * Holds one mutable int in a public field that starts at zero.
 */
package unnamed;

final class IntHolder {
    
    public int value = 0;
    
    public IntHolder (int value) {
    }
}
