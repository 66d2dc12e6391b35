/*
 * A full-screen camera scan canvas, used as one shared instance. It draws a preview image centred
 * in the content area, a marker sprite on the image's lower-left corner and a one-line scrolling
 * status bar. In scan mode 1 it also draws a grey bottom bar built from the host's scan result;
 * otherwise the bottom bar shows the host's message. setScanState maps a numeric state to status
 * colour, status text, the command run by FIRE and the command list, then repaints synchronously.
 * Keys and commands are forwarded to the host with screen id 11, except the calibration
 * confirmation, which is resolved here.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

public final class ScanCanvas
  extends Canvas
  implements Refreshable, CommandListener
{
  private static ScanCanvas instance;

  private final ScanHost host;
  private Image image = null;

  private final Sprite lightSprite, statusSprite;
  private final Font font;
  private final int padding;

  /**
   * The command FIRE runs; null makes FIRE do nothing. The constructor's setScanState(13) falls
   * into the default case, which also sets the snapshot command.
   */
  private Command defaultCommand = MainScreen.snapshotCommand;

  private MarqueeText statusBar, infoBar;

  static {
    instance = null;
  }

  /*
   * Regardless of singleton implementation following method is
   * guaranteed to set command list.
   */
  public final static ScanCanvas getInstance(final ScanHost host) {
    // Only the first call's host is kept; later calls just reload that host's menu items for
    // screen 11.
    if (instance == null) instance = new ScanCanvas(host);
    instance.setCommands(instance.host.getMenuItems((byte) 11));
    return instance;
  }

  private ScanCanvas(final ScanHost host) {
    this.host = host;
    setCommandListener(this);

    this.font = Font.getFont(Font.FACE_PROPORTIONAL,
                             Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    // Padding is one eightieth of the shorter screen side: 240x320 gives 3, and sides under 80
    // give 0.
    this.padding = Math.min(getWidth(), getHeight())/80;

    this.lightSprite = this.host.getLightSprite();
    // Either sprite may be null, and every later use checks for that.
    if (this.lightSprite != null) this.lightSprite.setVisible(true);

    this.statusSprite = this.host.getStatusSprite();
    if (this.statusSprite != null) this.statusSprite.setVisible(true);

    this.infoBar = new MarqueeText(this,
                                   this.font,
                                   0,
                                   0xdedede,
                                   (byte) 2,
                                   (byte) 0);
    this.infoBar.enableBackground(true);
    // Initial placement only; paint resets the bar's text area on each frame.
    this.infoBar.setBounds(0, getHeight() - getBarHeight(),
                           getWidth(), getBarHeight());

    this.statusBar = new MarqueeText(this,
                                     this.font,
                                     0,
                                     0xdedede,
                                     (byte) 2,
                                     (byte) 0);
    this.statusBar.setBounds(this.padding, this.padding,
                             getWidth() - this.padding*2, this.font.getHeight());

    /*
     * setScanState() is called to set the initial state and
     * canvas status bar message.
     */
    setScanState(13);
  }

  private final void setCommands(final Vector commands) {
    // Each known command is removed first, so afterwards the canvas carries just the given list
    // whatever an earlier state added.
    removeCommand(BaseScreen.gotoCommand);
    removeCommand(MainScreen.autoFocusCommand);
    removeCommand(BaseScreen.saveUiqCommand);
    removeCommand(BaseScreen.saveCommand);
    removeCommand(BaseScreen.scanCommand);
    removeCommand(MainScreen.cameraStartCommand);
    removeCommand(MainScreen.snapshotCommand);
    removeCommand(BaseScreen.enterCodeCommand);
    removeCommand(BaseScreen.bookmarksCommand);
    removeCommand(BaseScreen.historyCommand);
    removeCommand(BaseScreen.scanListCommand);
    removeCommand(BaseScreen.helpCommand);
    removeCommand(BaseScreen.sendToFriendCommand);
    removeCommand(BaseScreen.aboutCommand);
    removeCommand(BaseScreen.settingsCommand);
    removeCommand(MainScreen.dumpImageCommand);
    removeCommand(BaseScreen.exitCommand);

    // A null list leaves the canvas with none of these commands, which states 10 and 16 rely on.
    if (commands == null) return;

    for (Enumeration e = commands.elements(); e.hasMoreElements();) {
      addCommand((Command) e.nextElement());
    }
  }

  /**
   * The bar is as tall as the tallest of the font, light sprite and status sprite, plus padding on
   * both sides. Font 14, sprites 16 and 20, and padding 3 give 26.
   */
  private final int getBarHeight() {
    final int textHeight = this.font.getHeight();
    final int lightHeight = this.lightSprite != null ?
      this.lightSprite.getHeight() : 0;
    final int statusHeight = this.statusSprite != null ?
      this.statusSprite.getHeight() : 0;

    return lightHeight > statusHeight ?
      (lightHeight > textHeight ?
       2*this.padding + lightHeight : 2*this.padding + textHeight) :
      (statusHeight > textHeight ?
       2*this.padding + statusHeight : 2*this.padding + textHeight);
  }

  private final int getContentHeight() {
    final int height = getHeight();
    // Scan mode 1 reserves the bottom bar; otherwise the content uses the full height.
    if (host.getConfig().getScanMode() == 1) {
      return height - getBarHeight();
    }
    return height;
  }

  public final int getViewWidth() {
    // The view is a square whose side is the smaller of width and content height. For example,
    // 240x320 in mode 1 with a 26-pixel bar gives min(240, 294) = 240.
    return Math.min(getWidth(), getContentHeight());
  }

  public final void setImage(final Image image) {
    this.image = image;
    repaint();
  }

  public final void repaintContent() {
    final int width = getViewWidth();
    // Repaints the strip below the top square: on a 240x320 screen that is y 240 with height 80.
    repaint(0, width, getWidth(), getHeight() - width);
  }

  public final void setScanState(final int state) {
    // The first switch sets colour and FIRE command, plus the message for states 9, 12 and 16. The
    // second switch sets the message for the other states.
    switch (state) {
    case 0:
    case 1:
    case 2:
    case 4:
    case 5:
    case 6:
    case 11:
      this.statusBar.setTextColor(0x00ff00);
      this.defaultCommand = BaseScreen.gotoCommand;
      break;
      
    case 3:
    case 7:
    case 8:
      this.statusBar.setTextColor(0x00ff00);
      this.defaultCommand = MainScreen.cameraStartCommand;
      break;

    case 9:
      this.statusBar.setTextColor(0x00ff00);
      this.defaultCommand = BaseScreen.scanCommand;
      this.statusBar.setText(this.host.getString("click_scanlist_message"));
      break;

    case 10:
    case 15:
      this.statusBar.setTextColor(0x000000);
      this.defaultCommand = null;
      break;

    case 12:
      this.statusBar.setTextColor(0xff0000);
      this.defaultCommand = MainScreen.cameraStartCommand;
      this.statusBar.setText(this.host.getString("startcamera_hint"));
      break;

    case 16:
      this.statusBar.setTextColor(0x000000);
      this.defaultCommand = null;
      this.statusBar.setText(this.host.getString("calibrating"));
      break;

    default:
      this.statusBar.setTextColor(0x000000);
      this.defaultCommand = MainScreen.snapshotCommand;
    }

    switch (state) {
    case 0:
    case 4:
    case 11:
      this.statusBar.setText(this.host.getString("click_message"));
      break;

    case 1:
      this.statusBar.setText(this.host.getString("qrcode_url_message"));
      break;

    case 2:
      this.statusBar.setText(this.host.getString("qrcode_numeric_message"));
      break;

    case 3:
      this.statusBar.setText(this.host.getString("qrcode_other_message"));
      break;

    case 5:
      this.statusBar.setText(this.host.getString("datamatrix_url_message"));
      break;

    case 6:
      this.statusBar.setText(this.host.getString("datamatrix_numeric_message"));
      break;

    case 7:
      this.statusBar.setText(this.host.getString("datamatrix_other_message"));
      break;

    case 8:
      this.statusBar.setText(this.host.getString("added_scanlist_message"));
      break;

    case 9:
    case 12:
      break;

    case 10:
      // States 10 and 16 clear the commands and repaint at once, then return without reloading the
      // menu. State 15 returns without repainting. All three leave FIRE with no command.
      this.statusBar.setText(this.host.getString("wait"));
      /* falls through */
    case 16:
      setCommands(null);
      repaint();
      serviceRepaints();
      /* falls through */
    case 15:
      return;

    default:
      this.statusBar.setText(this.host.getString("aim_message"));
      // Unlisted states drop the preview image, as the constructor's state 13 does.
      this.image = null;
      break;
    }

    // serviceRepaints makes the new status visible before this method returns.
    setCommands(this.host.getMenuItems((byte) 11));
    repaint();
    serviceRepaints();
  }

  protected final void paint(final Graphics graphics) {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.setFont(this.font);

    int contentHeight = getContentHeight();
    String message;

    // The bar spans from the content height to the bottom of the screen.
    if (host.getConfig().getScanMode() == 1) {
      int x = this.padding;
      // A screen height of 320 with content height 294 gives a bar 26 high, centred at 307.
      final int barHeight = getHeight() - contentHeight;
      final int barMiddle = contentHeight + (barHeight >> 1);

      int w = getWidth();

      graphics.setColor(0xdedede);
      graphics.fillRect(0, contentHeight, w, barHeight);

      final StringBuffer buffer = new StringBuffer();
      // Only a zero result fills the bar; otherwise it stays an empty grey strip and the info bar
      // keeps its last text area.
      if (host.readScanResult(buffer) == 0) {
        byte statusFrame, lightFrame;
        int idx;

        graphics.setColor(0x000000);

        /* Format: "<statusFrame>\t<text>\t<lightFrame>" */
        if ((idx = buffer.toString().indexOf("\t")) == -1) {
          // With no tab, the whole buffer is the text, the status sprite shows frame 2, and no
          // light sprite is drawn.
          statusFrame = 2;
          lightFrame = -1;
        } else {
          // A first field that is not a number makes Byte.parseByte throw NumberFormatException
          // out of paint.
          statusFrame = Byte.parseByte(buffer.toString().substring(0, idx));
          // Removes the frame number and its tab, so the buffer now starts at the text.
          buffer.delete(0, "\t".length() + idx);

          if ((idx = buffer.toString().indexOf("\t")) == -1) {
            lightFrame = -1;
          } else {
            // After this step, "3\tABC - x\t1" gives statusFrame 3, lightFrame 1 and the buffer
            // "ABC - x".
            lightFrame = Byte.parseByte(buffer.toString().substring(idx +
                                                                "\t".length()));
            buffer.delete(idx, buffer.length());
          }
        }
        
        // The status sprite sits at the left edge, and the text starts after it.
        if (this.statusSprite != null) {
          this.statusSprite.setVisible(true);

          this.statusSprite.setPosition(x, barMiddle -
                                       (this.statusSprite.getHeight() >> 1));
          this.statusSprite.setFrame(statusFrame);
          this.statusSprite.paint(graphics);
          // w becomes the width right of the sprite. Width 240, padding 3 and a 16-wide sprite
          // give x 19 and w 221.
          x += this.statusSprite.getWidth();
          w -= x;
        }

        // The light sprite is right-aligned, with one padding gap to the screen edge.
        if (lightFrame != -1 && this.lightSprite != null) {
          // Continuing the example, a 16-wide light sprite makes w 202, placing the sprite at 221
          // so that it ends 3 pixels before 240.
          w -= this.padding + this.lightSprite.getWidth();

          this.lightSprite.setFrame(lightFrame);
          this.lightSprite.setPosition(x + w, barMiddle -
                                      (this.lightSprite.getHeight() >> 1));
          this.lightSprite.paint(graphics);
        }

        // Adds a padding gap between the status sprite and the text.
        x += this.padding;

        String regular = null;
        String hyphenated = buffer.toString();
        // The split falls two characters after the first hyphen: "ABC - xyz" gives a fixed part
        // "ABC - " and a scrolling part "xyz". Without a hyphen, the whole text is fixed and the
        // scrolling part is null.
        if ((idx = hyphenated.indexOf('-')) != -1) {
          regular = hyphenated.substring(Math.min(idx + 2, hyphenated.length()));
          hyphenated = hyphenated.substring(0, Math.min(idx + 2, hyphenated.length()));
        }

        graphics.setFont(this.font);
        // The fixed part is drawn vertically centred in the bar. The remaining width, less two
        // paddings, becomes the info bar's area for the scrolling part.
        graphics.drawString(hyphenated, x, contentHeight +
                            (barHeight - this.font.getHeight())/2,
                            Graphics.TOP|Graphics.LEFT);
        x += this.font.stringWidth(hyphenated);
        w -= this.font.stringWidth(hyphenated);

        this.infoBar.setAlignAndMode((byte) 1, (byte) 1);
        this.infoBar.setTextArea(regular, x, contentHeight, w - 2*this.padding,
                                 barHeight);
      }
    } else {
      // Outside mode 1 the content area shrinks by the bar height only when the host has a
      // message. The info bar is given the message, possibly null, in either case.
      if ((message = this.host.getMessage()) != null) {
        contentHeight = getHeight() - getBarHeight();
      }
      this.infoBar.setAlignAndMode((byte) 0, (byte) 2);
      this.infoBar.setTextArea(message, 0, getHeight() - getBarHeight(),
                               getWidth(), getBarHeight());
    }

    this.infoBar.paint(graphics);

    final int x = getWidth() >> 1;
    final int y = contentHeight >> 1;

    // The clip keeps the image, marker and status bar out of the bottom bar; the info bar is
    // painted before the clip is set.
    graphics.setClip(0, 0, getWidth(), contentHeight);

    if (this.image != null) {
      graphics.drawImage(this.image, x, y,
                         Graphics.HCENTER|Graphics.VCENTER);

      byte frame;
      if ((frame = this.host.getMarkerFrame()) != -1 && this.lightSprite != null) {
        // offset is one thirtieth of the image height. A 240x240 image centred at (120,147) with
        // padding 3 and a 16-high sprite puts the marker at (11,240).
        final int offset = this.image.getHeight()/30;
        final int x1 = x + offset + this.padding - (this.image.getWidth() >> 1);
        final int y1 = y + (this.image.getHeight() >> 1) - offset -
          this.padding - this.lightSprite.getHeight();

        this.lightSprite.setPosition(x1, y1);
        this.lightSprite.setFrame(frame);
        this.lightSprite.paint(graphics);
      }
    }

    // When the image plus two padded text lines is taller than the content, the status line moves
    // onto the image's top-left corner, inset like the marker. It is then narrowed by twice that
    // offset plus padding; otherwise it sits at the top of the screen.
    if (this.image != null && this.image.getHeight() +
        2*(this.font.getHeight() + this.padding) > contentHeight) {
      statusBar.setBounds(x + this.padding +
                          this.image.getHeight()/30 - (this.image.getHeight() >> 1),
                          y + this.padding +
                          this.image.getHeight()/30 - (this.image.getHeight() >> 1),
                          this.image.getWidth() - this.image.getHeight()/15 -
                          this.padding*1,
                          this.font.getHeight());
    } else {
      statusBar.setBounds(this.padding, this.padding,
                          getWidth() - (this.padding << 1), this.font.getHeight());
    }

    statusBar.paint(graphics);
  }

  protected final void keyPressed(final int keyCode) {
    switch (keyCode) {
    // Key codes 1 and 6 skip both the digit shortcuts and the FIRE lookup, but still reach
    // setDigit as -1.
    case 1:
    case 6:
      break;
    case KEY_NUM4:
      commandAction(MainScreen.cameraStartCommand, null);
      break;
    case KEY_NUM5:
      commandAction(BaseScreen.gotoCommand, null);
      break;
    case KEY_NUM6:
      commandAction(MainScreen.autoFocusCommand, null);
      break;
    case KEY_NUM7:
      commandAction(BaseScreen.saveUiqCommand, null);
      break;
    default:
      // Other keys are mapped to game actions, and only FIRE acts, running the state's default
      // command.
      switch (getGameAction(keyCode)) {
      case FIRE:
        if (this.defaultCommand != null) {
          commandAction(this.defaultCommand, null);
        }
        break;
      default:
      }
    }

    /* Digit keys are passed on as 0..9, any other key as -1. */
    this.host.setDigit(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ?
                       keyCode - Canvas.KEY_NUM0 : -1);
  }

  protected final void hideNotify() {
    // Both marquee bars are stopped while the canvas is hidden and restarted by showNotify.
    this.infoBar.stop();
    this.statusBar.stop();
  }

  protected final void showNotify() {
    this.infoBar.start();
    this.statusBar.start();
  }

  public final void commandAction(final Command cmd, final Displayable d) {
    if (cmd == BaseScreen.noCommand) {
      // Answering no to calibration restarts the camera rather than passing the no command on.
      this.host.handleCommand(MainScreen.cameraStartCommand, (byte) 11);
      return;
    }

    if (cmd == BaseScreen.yesCommand) {
      // The calibrating state clears the commands and repaints before the host starts calibrating.
      setScanState(16);
      this.host.handleCommand(MainScreen.calibrateCommand, (byte) 11);
      return;
    }

    if (cmd == MainScreen.calibrateCommand) {
      // This canvas is the confirmation's listener, so the yes or no answer comes back to this
      // method.
      host.showConfirmation(this.host.getString("calibrate"),
                    this.host.getString("calibrate_confirmation"), this);
      return;
    }

    this.host.handleCommand(cmd, (byte) 11);
  }

  public final int refresh() {
    // Refreshing only schedules a repaint and always reports 0.
    repaint();
    return 0;
  }
}
