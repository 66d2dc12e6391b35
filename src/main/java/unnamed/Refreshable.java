package unnamed;

/**
 * ScanCanvas repaints here and always returns 0.
 */
public interface Refreshable {
  /**
   * Asks to redraw component(s).
   */
  public int refresh();
}
