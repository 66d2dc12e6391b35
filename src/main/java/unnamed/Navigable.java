package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Owner of the about form: the values it shows and the handler of its commands.
 */
public interface Navigable {

    String getString(String key);

    PixelImage getAppIcon();

    byte[] getAppVersionBytes();

    byte getCustomizationVersion();

    byte getStoredVersion();

    String getDeviceKey();

    String getPlatformName();

    boolean handleCommand(Command cmd, byte screenType);
}
