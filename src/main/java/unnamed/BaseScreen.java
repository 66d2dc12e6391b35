/*
 * Acts as the application's central screen controller: after the constructor measures the splash
 * canvas, initialize must run to set the store and build every shared Command from localized
 * strings, because handleCommand returns false while store is null. handleAction runs the numbered
 * lifecycle actions: start the splash, shut down, or run the default command. commandAction
 * forwards each command, tagged with the current state, to handleCommand. handleCommand dispatches
 * first on the command's identity and then on the state, reading input from entryForm and
 * bookmarkList and replacing them as screens open. handleRecordEvent rebuilds the visible list
 * when a matching data change arrives.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Base screen: creates the shared commands and routes them by the current state.
public abstract class BaseScreen extends AppResources implements CodeProvider, CommandListener, 
		Notifier, Navigable {
	/**
	 * Taken once from the splash canvas at construction; getIconSize and getScreenWidth derive
	 * from it and never see later size changes.
	 */
	private final int screenWidth;
	/**
	 * Used for the Display, platform requests, application properties and notifyDestroyed.
	 */
	protected final MIDlet midlet;
	/**
	 * Set only by enterCodeCommand; the state 0 branches read barcode data and timers from it, so
	 * they expect the entry form to have been opened.
	 */
	private CodeEntryForm entryForm = null;
	/**
	 * Replaced each time a list is shown or rebuilt; every list-based branch reads its selection
	 * from whichever list was built last.
	 */
	private ItemListCanvas bookmarkList = null;
	private SplashCanvas canvas = null;
	/**
	 * Compared with the state passed to handleCommand: a back command carrying the same state runs
	 * defaultCommand instead of a per-state step.
	 */
	protected byte state = 1;
	/**
	 * Set to licenceCommand by initialize; action 3, back, accept and cancel all run whatever it
	 * holds.
	 */
	protected Command defaultCommand;
	/**
	 * iconPaths[0] has a size suffix appended when the splash starts, so it is expected to hold a
	 * path prefix.
	 */
	protected String[] iconPaths, helpTitles, helpKeys, helpBodies;
	protected int[] helpSizes;
	/**
	 * Two-step splash flag: a back in state 8 that arrives while it is false only sets it and
	 * returns true; once it is true, the same back removes the skip command and runs
	 * defaultCommand.
	 */
	private boolean exitPending = false;
	public static Command gotoCommand, scanCommand, sendCommand, saveUiqCommand, saveCommand, enterCodeCommand,
			bookmarksCommand, historyCommand, scanListCommand, helpCommand, sendToFriendCommand, aboutCommand, 
			settingsCommand, backCommand, exitCommand, helpOnlineCommand, fullCommand, drawCommand,
			renameCommand, fetchCommand, fetchsCommand, deleteCommand, deleteAllCommand, 
			moveUpCommand, moveDownCommand, licenceCommand, acceptCommand, cancelCommand, 
			yesCommand, noCommand;
	/**
	 * Added to the splash canvas only while the slideshow runs; it advances the slideshow.
	 */
	private static Command skipCommand;

	/**
	 * The canvas is created here so its width can be stored before initialize has set the store.
	 */
	protected BaseScreen(MIDlet midlet) {
		this.midlet = midlet;
		canvas = new SplashCanvas(this);
		screenWidth = canvas.getWidth();
	}
	
	/**
	 * Rebuilds every static command on each call; goto, scan and help online get both short and
	 * long labels, and the lower priority numbers mark the more important commands.
	 */
	protected final void initialize(SpriteLayer store) {
		this.store = store;
		gotoCommand = new Command(getString("goto_command_short"), 
				getString("goto_command"), Command.OK, 1);
		scanCommand = new Command(getString("scan_command_short"), 
				getString("scan_command"), Command.OK, 2);
		sendCommand = new Command(getString("send_command"),
				Command.SCREEN, 2);
		saveUiqCommand = new Command(getString("save_command_uiq"), 
				Command.OK, 2);
		saveCommand = new Command(getString("save_command"), 
				Command.OK, 2);
		enterCodeCommand = new Command(getString("enter_code_command"), 
				Command.SCREEN, 3);
		bookmarksCommand = new Command(getString("bookmarks_command"), 
				Command.SCREEN, 3);
		historyCommand = new Command(getString("history_command"), 
				Command.SCREEN, 3);
		scanListCommand = new Command(getString("scanlist_command"), 
				Command.SCREEN, 4);
		helpCommand = new Command(getString("help_command"), 
				Command.SCREEN, 5);
		sendToFriendCommand = new Command(getString("send_to_friend_command"), 
				Command.SCREEN, 5);
		aboutCommand = new Command(getString("about_command"), 
				Command.SCREEN, 5);
		settingsCommand = new Command(getString("settings_command"), 
				Command.SCREEN, 5);
		backCommand = new Command(getString("back"), Command.BACK, 1);
		exitCommand = new Command(getString("exit_command"), Command.BACK, 1);
		helpOnlineCommand = new Command(getString("help_online_command_short"), 
				getString("help_online_command"), Command.HELP, 1);
		fullCommand = new Command(getString("full_command"), 
				Command.HELP, 1);
		drawCommand = new Command(getString("draw_command"), 
				Command.SCREEN, 2);
		renameCommand = new Command(getString("rename_command"), 
				Command.SCREEN, 2);
		fetchCommand = new Command(getString("fetch_command"), 
				Command.SCREEN, 4);
		fetchsCommand = new Command(getString("fetchs_command"), 
				Command.SCREEN, 4);
		deleteCommand = new Command(getString("delete_command"), 
				Command.SCREEN, 3);
		deleteAllCommand = new Command(getString("delete_all_command"), 
				Command.SCREEN, 3);
		moveUpCommand = new Command(getString("list_mvup_command"), 
				Command.SCREEN, 5);
		moveDownCommand = new Command(getString("list_mvdown_command"), 
				Command.SCREEN, 5);
		licenceCommand = new Command(getString("licence_commmand"), 
				Command.OK, 1);
		acceptCommand = new Command(getString("accept"), 
				Command.OK, 1);
		cancelCommand = new Command(getString("cancel"), 
				Command.CANCEL, 1);
		yesCommand = new Command(getString("command_yes"), 
				Command.OK, 1);
		noCommand = new Command(getString("command_no"), 
				Command.OK, 1);
		skipCommand = new Command(getString("skip_command"), 
				Command.CANCEL, 1);
		defaultCommand = licenceCommand;
	}
	
	protected final String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	/**
	 * Returns false only when the platform throws ConnectionNotFoundException; true means the
	 * request was handed over, not that the URL opened.
	 */
	protected final boolean openUrl(String url) {
		try {
			midlet.platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns null on an IOException instead of propagating it.
	 */
	protected final PixelImage loadImage(String path) {
		try {
			Image m;
			if ((m = Image.createImage(path)) == null)
				return null;
			return new PixelImage(m);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Null until initialize has set the store.
	 */
	public final Sprite getLightSprite() {
		if (store == null)
			return null;
		return (Sprite) store.getLightSprite();
	}

	public final Sprite getStatusSprite() {
		if (store == null)
			return null;
		return (Sprite) store.getStatusSprite();
	}

	/**
	 * Action 0 starts the splash or skips it, actions 1 and 2 both shut down and destroy the
	 * MIDlet, and action 3 runs defaultCommand with the current state; any other value returns
	 * false.
	 */
	public boolean handleAction(int action) {
        boolean handled = false;
		switch (action) {
		case 0:
			// start the splash slideshow when the store is ready
			if (store != null && store.isSplashScreenEnabled()) {
				Display.getDisplay(midlet).setCurrent(canvas);
				// The smaller side picks the icon: 240x320 gives 240 > 176, so the 170x170 icon;
				// 176x208 gives 176, which is not greater, so the 100x100 icon.
				if (Math.min(canvas.getWidth(), canvas.getHeight()) > 176)
					iconPaths[0] += "170x170.png";
				else
					iconPaths[0] += "100x100.png";
				
				canvas.startSlideshow(iconPaths, 
						helpTitles, helpSizes);
			} else {
				exitPending = true;
			}

			// Runs after the slideshow starts, so the view is built while the splash is showing.
			setupView();
			if (!exitPending) {
				exitPending = true;
				canvas.addCommand(skipCommand);
				break;
			}
			// Without a splash, a back in state 8 moves straight on to the default command.
			handled = handleCommand(backCommand, (byte) 8);
			break;

		case 1:
			// Needs a non-null store; the store shuts down before the MIDlet reports itself
			// destroyed.
			store.shutdown();
			midlet.notifyDestroyed();
			System.gc();
			break;

		case 2:
			handled = handleAction(1);
			break;

		case 3:
			handled = handleCommand(defaultCommand, state);
			break;
		}

		return handled;
	}

	protected abstract void setupView();
	
	/**
	 * Does nothing unless listener is a CommandListener; the yes and no commands go to that
	 * listener, not to this screen.
	 */
	public final void showConfirmation(String title, String text, Object listener) {
		if (listener == null || !(listener instanceof CommandListener))
			return;
		
		Alert alert = new Alert(title, text, null, 
				AlertType.CONFIRMATION);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener((CommandListener) listener);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	public final void showInfo(String title, String text) {
		// Shows for 2500 ms and then returns to the displayable that was current.
		showAlert(title, text, 2500, null);
	}

	/**
	 * With a nextDisplayable the display moves there when the alert ends; otherwise it returns to
	 * the previous screen.
	 */
	public final void showAlert(String title, String text, int duration,
			Displayable nextDisplayable) {
		Alert alert = new Alert(title, text, null, 
				AlertType.INFO);
		alert.setTimeout(duration);
		if (nextDisplayable != null)
			Display.getDisplay(midlet).setCurrent(alert,
					nextDisplayable);
		else
			Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * FOREVER keeps the error on screen until the user dismisses it.
	 */
	public final void showError(String title, String text) {
		Alert alert = new Alert(title, text, null, 
				AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * Does nothing unless cmdAction is a CommandListener and cmd is a Command.
	 */
	public final void showCommandAlert(String title, String text,
			Object cmdAction, Object cmd) {
		if (cmdAction == null || !(cmdAction instanceof CommandListener) 
				|| cmd == null || !(cmd instanceof Command))
			return;
		
		Alert alert = new Alert(title, text, null, 
				AlertType.CONFIRMATION);
		alert.addCommand(new Command(getString(""), 
				Command.OK, 1));
		alert.addCommand((Command) cmd);
		alert.setCommandListener((CommandListener) cmdAction);
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	/**
	 * Callers in this class pass the current state as type, so inputForm.getKind later reports the
	 * state the form was opened from (0 to 3).
	 */
	public final InputForm showForm(String title, String text, byte type) {
		InputForm form = new InputForm(this, null, title, text, type);
		Display.getDisplay(midlet).setCurrent(form);
		return form;
	}
	
	/**
	 * Every command reaching this listener uses the current state, not the state of the screen
	 * that raised it.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		handleCommand(cmd, state);
	}

	/**
	 * Only state 0 has a menu; every other state returns null. The scan list entry appears only
	 * when the scan mode is 1.
	 */
	public Vector getMenuItems(byte state) {
		Vector item = null;
		switch (state) {
		case 0:
			item = new Vector();
			item.addElement(bookmarksCommand);
			item.addElement(historyCommand);
			if (getConfig().getScanMode() == 1)
				item.addElement(scanListCommand);
			item.addElement(helpCommand);
			item.addElement(sendToFriendCommand);
			item.addElement(aboutCommand);
			item.addElement(settingsCommand);
			item.addElement(exitCommand);
			break;
		}
		
		return item;
	}
	
	/**
	 * Commands are matched by reference against the static fields, so only instances created by
	 * initialize are recognised.
	 */
	public boolean handleCommand(Command cmd, byte state) {
		boolean ok = false;

		if (store == null)
			return false;

		if (cmd == exitCommand) {
			ok = handleAction(1);
		} else if (cmd == gotoCommand) {
			byte[] payload = null;
			// The state picks both the payload source and the mode passed to send: 0 uses the
			// entry form with 3 for a known name or 4 otherwise, 1 uses 6, 2 uses 5 and 3 uses 7;
			// a return of 0 counts as success.
			switch (state) {
			case 0:
				payload = entryForm.getBarcodeData();
				if (payload != null) {
					if (store.findName(payload) != null) {
						if (store.send(payload, (byte) 0, 3) == 0)
							ok = true;
					} else {
						if (store.send(payload, (byte) 0, 4) == 0)
							ok = true;
					}
				}
				break;
				
			case 1:
				payload = 
						bookmarkList.getSelectedItem().getData();
				if (store.send(payload, (byte) 0, 6) == 0)
					ok = true;
				break;
				
			case 2:
				payload = 
						bookmarkList.getSelectedItem().getData();
				if (store.send(payload, (byte) 0, 5) == 0)
					ok = true;
				break;
				
			case 3:
				payload = bookmarkList.getSelectedItem().getData();
				if (store.send(payload, (byte) 0, 7) == 0)
					ok = true;
				break;
				
			// State 7 hands the command to the list itself; ok stays false, so nothing is added to
			// history.
			case 7:
				bookmarkList.commandAction(cmd, null);
				break;
				
			default:
				return false;
			}
			
			// A successful send records the payload in history and then runs exit, which ends the
			// application.
			if (ok) {
				store.addToHistory(payload);
				handleCommand(exitCommand, state);
			}
		} else if (cmd == saveUiqCommand || cmd == saveCommand) {
			if (state == 10) {
				// a title form is open; store the entered title
				String newEntry = inputForm.getText();
				// The kind is the state that opened the form: 0 saves the entry-form code, 1
				// renames the selected item, and 2 or 3 save the selected item.
				switch (inputForm.getKind()) {
				case 0:
					ok = store.saveEntry(
							entryForm.getBarcodeData(), newEntry);
					Display.getDisplay(midlet).setCurrent(entryForm);
					// Restarts the entry form timer that was running before the title form
					// replaced it.
					entryForm.startTimer();
					break;

				case 1:
					Bookmark foundEntry = 
							bookmarkList.getSelectedItem();
					// Only a changed title is written; an identical title skips the update but
					// still returns to the list.
					if (foundEntry.getName().compareTo(newEntry) != 0) {
						foundEntry.setName(newEntry);
						ok = store.updateEntry(foundEntry);
						bookmarkList.select(
								bookmarkList.getSelectedIndex());
					}

					Display.getDisplay(midlet).setCurrent(
							bookmarkList);
					break;
					
				case 2:
				case 3:
					ok = store.saveEntry(
							bookmarkList.getSelectedItem().getData(), newEntry);
					Display.getDisplay(midlet).setCurrent(bookmarkList);
					break;
				}
			} else if (state == 6) {
				// State 6 commits the store, checks feature 2 and then goes back.
				ok = store.commit();
				checkFeature(2);
				handleCommand(backCommand, state);
			} else {
				// ask for a title before adding a new bookmark
				byte[] payload = null;
				String title = "";
				// The title form is pre-filled with the stored title for an entry-form code, or
				// with the list item's own name in states 2 and 3.
				switch (state) {
				case 0:
					payload = entryForm.getBarcodeData();
					title = store.getBookmarkTitle(payload);
					ok = true;
					break;

				case 2:
				case 3:
					payload = bookmarkList.getSelectedItem().getData();
					title = bookmarkList.getSelectedItem().getName();
					ok = true;
					break;
				}
				// Duplicate bookmarks and a full bookmark list stop here with an info alert,
				// before any form is shown.
				if (store.containsBookmark(payload)) {
					showInfo(null, getString("bookmarks_already_exist_msg"));
					return ok;
				}
				if (store.isBookmarkListFull()) {
					showInfo(null, getString("bookmarks_full_msg"));
					return ok;
				}
				// Passing state as the form type is what lets the state 10 branch route the result
				// by getKind.
				inputForm = showForm(getString("insert_title_text"), title, state);
			}
		} else if (cmd == scanCommand) {
			byte[] payload = null;
			// Same mode mapping as goto, except that state 3 has no scan branch and leaves ok
			// false.
			switch (state) {
			case 0:
				payload = entryForm.getBarcodeData();
				if (store.findName(payload) != null) {
					ok = store.scanCode(payload, 3);
				} else {
					ok = store.scanCode(payload, 4);
				}
				break;
				
			case 1:
				ok = store.scanCode(bookmarkList.getSelectedItem()
						.getData(), 6);
				break;
				
			case 2:
				ok = store.scanCode(bookmarkList.getSelectedItem()
						.getData(), 5);
				break;
			}
		} else if (cmd == backCommand) { 
			if (this.state == state) {
				ok = handleCommand(defaultCommand, state);
			} else {
				switch (state) {
				// State 8 is the splash; state 11 shows the camera starting footer while the
				// default command runs.
				case 8:
					if (!exitPending) {
						exitPending = true;
						return true;
					}
					this.canvas.removeCommand(skipCommand);
					if (this.state == 11)
						this.canvas.setFooter(
								getString("camera_starting_text"));
					return handleCommand(defaultCommand, state);
					
				case 9:
					// State 9 goes to the about form rather than the default command.
					return handleCommand(aboutCommand, state);

				case 0:
					// The entry form's timer is stopped before leaving it.
					entryForm.stopTimer();
					ok = handleCommand(defaultCommand, state);
					break;
					
				case 1: 
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					ok = handleCommand(defaultCommand, state);
					break;
				
				// State 7 returns from the preview to the list without running the default
				// command.
				case 7:
					Display.getDisplay(midlet).setCurrent(bookmarkList);
					break;
				}
			}
		} else if (cmd == drawCommand) {
			// Also used by move up and move down in state 7 to step the preview through the list.
			Bookmark entry = bookmarkList.getSelectedItem();
			Display.getDisplay(midlet).setCurrent(new PreviewCanvas(this, 
					entry.getName(), entry.getData()));
		} else if (cmd == enterCodeCommand) {
			entryForm = CodeEntryForm.getInstance(this);
			Display.getDisplay(midlet).setCurrent(entryForm);
			ok = true;
		} else if (cmd == aboutCommand) {
			Display.getDisplay(midlet).setCurrent(new AboutForm(this));
			ok = true;
		} else if (cmd == bookmarksCommand) {
			// Bookmarks, history and the scan list are shown with mode bytes 1, 2 and 3;
			// handleRecordEvent compares getMode against these values.
			bookmarkList = ItemListCanvas.show(this, 
					store.getBookmarks(), getStore(), 1, 
					(byte) 1);
			Display.getDisplay(midlet).setCurrent(bookmarkList);
			ok = true;
		} else if (cmd == historyCommand) {
			bookmarkList = ItemListCanvas.show(this, 
					store.getHistory(), getStore(),1, (byte) 2);
			Display.getDisplay(midlet).setCurrent(bookmarkList);
			ok = true;
		} else if (cmd == scanListCommand) {
			bookmarkList = ItemListCanvas.show(this, 
					store.getScanList(), getStore(), 0, 
					(byte) 3);
			Display.getDisplay(midlet).setCurrent(bookmarkList);
			ok = true;
		} else if (cmd == settingsCommand) {
			Display.getDisplay(midlet).setCurrent(new SettingsForm(this));
			ok = true;
		} else if (cmd == skipCommand) {
			if (canvas != null) {
				canvas.advance();
				ok = true;
			}
		} else if (cmd == deleteCommand) {
			// Selection moves back one place, so deleting index 3 reselects 2 and deleting index 0
			// keeps 0; the bookmark list is always the one rebuilt.
			int index = bookmarkList.getSelectedIndex();
			store.deleteBookmark(index);
			if (index > 0)
				index--;
			bookmarkList = ItemListCanvas.show(this, 
					store.getBookmarks(), getStore(), index,
					1, (byte) 1);
			Display.getDisplay(midlet).setCurrent(bookmarkList);
		} else if (cmd == deleteAllCommand) {
			// State 2 clears history; every other state clears the scan list.
			if (state == 2) {
				store.clearHistory();
				bookmarkList = ItemListCanvas.show(this, 
						store.getHistory(), getStore(),
						1, (byte) 2);
			} else {
				store.clearScanList();
				bookmarkList = ItemListCanvas.show(this, 
						store.getScanList(), getStore(),
						0, (byte) 3);
			}
			Display.getDisplay(midlet).setCurrent(bookmarkList);
		} else if (cmd == moveUpCommand) {
			// At index 0 nothing happens and ok stays false; in state 7 the preview steps to the
			// previous item, otherwise the store moves the bookmark and the rebuilt list follows
			// it, so index 4 becomes 3.
			int index = bookmarkList.getSelectedIndex();
			if (index - 1 >= 0) {
				if (state == 7) {
					bookmarkList.select(index - 1);
					handleCommand(drawCommand, state);
				} else {
					if (store.moveUp(index))
						bookmarkList = ItemListCanvas.show(this, 
								store.getBookmarks(), getStore(), 
								index - 1, 1, (byte) 1);
				}
				ok = true;
			}
		} else if (cmd == moveDownCommand) {
			int index = bookmarkList.getSelectedIndex();
			// The upper bound is the list's item count, so the last item cannot move down.
			if (index + 1 < bookmarkList.getItemCount()) {
				if (state == 7) {
					bookmarkList.select(index + 1);
					handleCommand(drawCommand, state);
				} else {
					if (store.moveDown(index))
						bookmarkList = ItemListCanvas.show(this, 
								store.getBookmarks(), getStore(), 
								index + 1, 1, (byte) 1);
				}
				ok = true;
			}
		} else if (cmd == licenceCommand) {
			Display.getDisplay(midlet).setCurrent(
					new LicenceForm(this, defaultCommand == licenceCommand));
			ok = true;
		} else if (cmd == acceptCommand) {
			// The commit happens only when setOption(10, 1) passes; defaultCommand runs and
			// ok is true either way.
			if (store.setOption(10, (byte) 1)) {
				store.commit();
			}
			handleCommand(defaultCommand, this.state);
			ok = true;
		} else if (cmd == cancelCommand) {
			// In state 10 the cancel returns to the screen the form came from by its kind; in any
			// other state it exits the application.
			switch (state) {
			case 10:
				switch (inputForm.getKind()) {
				case 1:
				case 2:
				case 3:
					Display.getDisplay(midlet).setCurrent(bookmarkList);
					break;

				case 0:
					Display.getDisplay(midlet).setCurrent(entryForm);
					entryForm.startTimer();
					break;

				default:
					handleCommand(defaultCommand, this.state);
					break;
				}
				ok = true;
				break;
			default:
				handleCommand(exitCommand, state);
				break;
			}
		} else if (cmd == noCommand) {
            // A no answer in states 1 to 3 returns to the list; other states leave ok false.
            switch (state) {
            case 1:
            case 2:
            case 3:
                Display.getDisplay(midlet).setCurrent(bookmarkList);
                ok = true;
                break;
            }
		} else if (cmd == renameCommand) {
			inputForm = showForm(
					getString("insert_title_text"), 
					bookmarkList.getSelectedItem().getName(),
					state);
			ok = true;
		} else if (cmd == fetchCommand) {
			// The fetch and send results come straight from the store.
			ok = store.fetchEntry(bookmarkList.getSelectedItem());
		} else if (cmd == fetchsCommand) {
			ok = store.fetchAll();
		} else if (cmd == sendCommand) {
			ok = store.sendAll();
		} else if (cmd == fullCommand) {
			// The application exits only when the platform accepts the URL; ok is true either way.
			if (openUrl(licenceUrl + getDeviceKey()))
				handleCommand(exitCommand, state);
			ok = true;
		} else if (cmd == helpOnlineCommand) {
			// Help online and send to friend go through store.send with mode 7 and exit only when
			// it returns 0.
			if (store.send(this.helpUrl, (byte) 0, 7) == 0)
				handleCommand(exitCommand, state);
			ok = true;
		} else if (cmd == sendToFriendCommand) {
			if (store.send(friendUrl, (byte) 0, 7) == 0)
				handleCommand(exitCommand, state);
			ok = true;
		} else if (cmd == helpCommand) {
			Display.getDisplay(midlet).setCurrent(new HelpForm(this, 
					helpKeys, helpBodies));
			ok = true;
		}
		return ok;
	}

	public final int getIconSize() {
		// Integer arithmetic truncates: width 240 gives 4080 / 80 = 51, and width 176 gives 2992 /
		// 80 = 37.
		return (17 * screenWidth) / 80;
	}

	/**
	 * Always false at this level.
	 */
	public boolean isReady() {
		return false;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getHeight() {
		// Read live from the canvas, unlike the width, which is fixed at construction.
		return canvas.getHeight();
	}
	
	// Called when a data change event happens; may rebuild the visible list.
	public boolean handleRecordEvent(int state, RecordEntry event) {
		// The superclass result is kept only when a list is shown and the event applies to it;
		// otherwise the method returns false.
		boolean ok = super.handleRecordEvent(state, event);
		if (bookmarkList != null && bookmarkList.isShown()) {
			// In state 0, event types 0, 1 and 2 rebuild the bookmark, history or scan list only
			// when the visible list has the matching mode, keeping its selected index.
			if (state == 0) {
				int lastIndex = bookmarkList.getSelectedIndex();
				switch (event.getType()) {
				case 0:
					if (bookmarkList.getMode() == 1)
						bookmarkList = ItemListCanvas.show(this, 
								store.getBookmarks(), getStore(), lastIndex,
								1, (byte) 1);
					else
						ok = false;
					break;

				case 1:
					if (bookmarkList.getMode() == 2)
						bookmarkList = ItemListCanvas.show(this, 
								store.getHistory(), getStore(), lastIndex,
								1, (byte) 2);
					else
						ok = false;
					break;

				case 2:
					if (bookmarkList.getMode() == 3)
						bookmarkList = ItemListCanvas.show(this, 
								store.getScanList(), getStore(), lastIndex,
								0, (byte) 3);
					else
						ok = false;
					break;
					
				default:
					ok = false;
				}
			} else if (bookmarkList.getMode() == 3 && event.getType() == 2) {
				switch (state) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					bookmarkList = ItemListCanvas.show(this, 
							store.getScanList(), getStore(), 
							bookmarkList.getSelectedIndex(), 0, 
							(byte) 3);
					break;
				}
			}
		} else
			ok = false;
		return ok;
	}
}
