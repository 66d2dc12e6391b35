/*
 * Shows the configuration's current values as exclusive choice groups. On the save command it
 * writes each selection back to the application under a numeric option slot. Each group's initial
 * selection comes from a ServerConfig getter, so stored values must be valid indexes into the
 * two-entry lists. Every command, save included, is then passed to the application's handler with
 * code 6.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Settings screen.
 */
public final class SettingsForm extends Form implements CommandListener {

  /**
   * Supplies localized strings, the configuration, option storage and command handling.
   */
  private final Notifier app;

  private final ServerConfig settings;

  private ChoiceGroup appSetting,
                      connSetting,
                      modeSetting,
                      fetchSetting,
                      audioSetting,
                      autoFocusSetting,
                      encSetting,
                      serverSetting,
                      serverAltSetting;


  public SettingsForm(Notifier app) {
    super(app.getString("settings_command"));

    this.app = app;
    this.settings = app.getConfig();

    // Every choice list has two entries, so each selection index is 0 or 1.
    String appChoices[] =
    { app.getString("opt_normal"),
      app.getString("opt_scan") };

    String conChoices[] =
    { app.getString("opt_manual"),
      app.getString("opt_auto") };

    String modeChoices[] =
    { app.getString("opt_off"),
      app.getString("opt_on") };

    String encChoices[] =
    { app.getString("no_encryption_command"),
      app.getString("rsa_encryption_command") };


    appSetting = new ChoiceGroup(app.getString("app_setting"),
                                  Choice.EXCLUSIVE,
                                  appChoices, null);

    appSetting.setSelectedIndex(settings.getScanMode(), true);

    append(appSetting);

    connSetting = new ChoiceGroup(app.getString("conn_setting"),
                                  Choice.EXCLUSIVE,
                                  conChoices, null);

    connSetting.setSelectedIndex(settings.getConnectionMode(), true);

    append(connSetting);

    // Submit and fetch modes reuse the manual/automatic labels of the connection group.
    modeSetting = new ChoiceGroup(app.getString("mode_setting"),
                                  Choice.EXCLUSIVE,
                                  conChoices, null);

    modeSetting.setSelectedIndex(settings.getSubmitMode(), true);

    append(modeSetting);

    fetchSetting = new ChoiceGroup(app.getString("fetch_setting"),
                                   Choice.EXCLUSIVE,
                                   conChoices, null);

    fetchSetting.setSelectedIndex(settings.getFetchMode(), true);

    append(fetchSetting);

    audioSetting = new ChoiceGroup(app.getString("audio_setting"),
                                   Choice.EXCLUSIVE,
                                   modeChoices, null);

    audioSetting.setSelectedIndex(settings.getAudioMode(), true);

    append(audioSetting);


    // The auto-focus group exists only when the app reports ready at construction; commandAction
    // checks it for null before reading it.
    if (app.isReady())
    {
      autoFocusSetting = new ChoiceGroup(app.getString("auto_focus_setting"),
                                         Choice.EXCLUSIVE,
                                         modeChoices, null);

      autoFocusSetting.setSelectedIndex(settings.getAutoFocus(), true);

      append(autoFocusSetting);
    }

    // Server lists and encryption appear only with debug enabled. The same flag is read again at
    // save time to decide whether slots 7 to 9 are written.
    if (settings.isDebugEnabled())
    {
      serverSetting = new ChoiceGroup(app.getString("serv_setting"),
                                Choice.EXCLUSIVE,
                                ServerConfig.getServerNames(), null);

      serverSetting.setSelectedIndex(settings.getServerIndex(), true);

      append(serverSetting);

      serverAltSetting = new ChoiceGroup(app.getString("serv_setting"),
                                Choice.EXCLUSIVE,
                                ServerConfig.getDevServerNames(), null);

      serverAltSetting.setSelectedIndex(settings.getDevServerIndex(), true);

      append(serverAltSetting);

      encSetting = new ChoiceGroup(app.getString("enc_setting"),
                                   Choice.EXCLUSIVE,
                                   encChoices, null);

      encSetting.setSelectedIndex(settings.getEncryption(), true);

      append(encSetting);
    }

    setCommandListener(this);

    addCommand(BaseScreen.saveUiqCommand);
    addCommand(BaseScreen.backCommand);
  }

  public final void commandAction(Command cmd, Displayable screen) {

    if (cmd == BaseScreen.saveUiqCommand) {
      // Slots do not follow form order: 1 is fetch, 2 connection, 3 submit mode. Slot 4 is not
      // written here.
      app.setOption(0, (byte)appSetting.getSelectedIndex());
      app.setOption(1, (byte)fetchSetting.getSelectedIndex());
      app.setOption(2, (byte)connSetting.getSelectedIndex());
      app.setOption(3, (byte)modeSetting.getSelectedIndex());
      app.setOption(5, (byte)audioSetting.getSelectedIndex());

      if (autoFocusSetting != null)
        app.setOption(6, (byte)autoFocusSetting.getSelectedIndex());

      if (settings.isDebugEnabled())
      {
        app.setOption(7, (byte)serverSetting.getSelectedIndex());
        app.setOption(8, (byte)serverAltSetting.getSelectedIndex());
        app.setOption(9, (byte)encSetting.getSelectedIndex());
      }
    }

    // Runs after the save branch, so the handler sees the stored options; back and any other
    // command reach it too.
    app.handleCommand(cmd, (byte)6);
  }
}
