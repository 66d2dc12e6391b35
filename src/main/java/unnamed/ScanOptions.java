/*
 * Holds a scan mode and index; a new instance starts with mode 1 and index 0.
 */
package unnamed;

public final class ScanOptions
{
  public int mode;

  public int index;

  public ScanOptions() {
    this.mode = 1;
    this.index = 0;
  }
}
