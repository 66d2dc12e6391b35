package unnamed;

import javax.microedition.lcdui.game.Sprite;

public interface ScanHost
  extends AppHost
{
  /**
   * ScanCanvas passes 0 to 9 for digit keys and -1 for every other key.
   */
  public boolean setDigit(final int digit);

  /**
   * A value of -1 means no marker is drawn.
   */
  public byte getMarkerFrame();

  public String getMessage();

  /**
   * Fills the buffer with the current scan result.
   * @return 0 on success
   */
  public int readScanResult(final StringBuffer stringBuffer);

  public Sprite getLightSprite();

  public Sprite getStatusSprite();
}
