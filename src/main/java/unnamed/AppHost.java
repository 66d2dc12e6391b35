/*
 * Host callbacks for screens: icon size, menu items by type, strings by key, configuration,
 * command dispatch and confirmation dialogs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public interface AppHost {

    int getIconSize();

    Vector getMenuItems(byte menuType);

    String getString(String key);

    ServerConfig getConfig();

    boolean handleCommand(Command cmd, byte screenType);

    public void showConfirmation(String title, String text, Object listener);

}
