/*
 * Shows one shared, scrollable list of Bookmark rows, each with an icon, a name and a formatted
 * timestamp. The static show method reuses the single instance and copies the items into it. It
 * then sets the title and commands for the mode, recomputes the layout through sizeChanged and
 * selects a row. select moves the scroll window and positions the two MarqueeText labels for the
 * selected row, and paint draws the rows from that shared state. Commands and keys are passed to
 * the AppHost with the current mode. Delete actions first pass through a confirmation, whose yes
 * command is then turned into the real delete.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ItemListCanvas extends Canvas implements Refreshable,
		CommandListener {

	/**
	 * Appended to a name or date that paint has cut short to fit its row.
	 */
	private static String ellipsis = "...";

	/**
	 * Measured in the name font and reserved during truncation of both name and date text.
	 */
	private final int ellipsisWidth;

	/**
	 * Created on the first call to show and reused by every later call.
	 */
	private static ItemListCanvas instance = null;

	private final AppHost controller;

	private final BookmarkManager renderer;

	private final Calendar calendar = Calendar.getInstance();

	private final Font nameFont;

	private final Font dateFont;

	private final Vector items = new Vector();

	private final Sprite flagSprite;

	private final Sprite iconSprite;

	/**
	 * Starts at 0, so the first show with mode 1, 2 or 3 always sets a title. Other values set no
	 * title and add no mode-specific commands.
	 */
	private byte mode;

	/**
	 * 0 draws a status sprite frame at half icon size; any other value lets the renderer draw the
	 * icon at full size.
	 */
	private int layout = 0;

	/**
	 * -1 means no selection; paint resets it to -1 whenever the list is empty.
	 */
	private int selected = -1;

	private int scrollTop = 0;

	private int listHeight;

	private int gap;

	/**
	 * Pixel length of the scroll bar thumb, set only when the items overflow the visible rows.
	 */
	private int scrollBarHeight;

	/**
	 * Pixels of scroll track per item; the thumb's offset is scrollStep times scrollTop.
	 */
	private int scrollStep;

	private int margin;

	private int visibleRows;

	private int itemWidth;

	private int rowHeight;

	private int textX;

	private int textWidth;

	private int iconWidth;

	/**
	 * Room kept at the row's right edge for the flag sprite.
	 */
	private int iconPad;

	private MarqueeText nameLabel;

	private MarqueeText dateLabel;

	public static final ItemListCanvas show(AppHost controller, Vector items,
			BookmarkManager renderer, int selected, int layout, byte mode) {

		if (ItemListCanvas.instance == null) {
			instance = new ItemListCanvas(controller, renderer);
		}

		// Only the element references are copied, so later changes to the caller's Vector do not
		// reach the shown list.
		instance.items.removeAllElements();
		if (items != null) {
			for (int i = 0; i < items.size(); ++i) {
				instance.items.addElement(items.elementAt(i));
			}
		}

		// The title is rewritten only when the mode differs from the one already shown.
		if (instance.mode != mode) {
			instance.mode = mode;
			switch (instance.mode) {
			case 1:
				instance.setTitle(controller.getString("bookmarks_command"));
				break;
			case 2:
				instance.setTitle(controller.getString("history_command"));
				break;
			case 3:
				instance.setTitle(controller.getString("scanlist_command"));
				break;
			}
		}

		instance.layout = layout;
		// visibleRows, rowHeight and the text widths depend on the layout and the item count, so
		// they must be recomputed before select uses them.
		instance.sizeChanged(instance.getWidth(), instance.getHeight());

		// select returns -1 for an out-of-range index, such as an empty list, and then does not
		// repaint, so the repaint happens here.
		if (instance.select(selected) == -1 && instance.isShown()) {
			instance.repaint();
		}

		// Every mode-specific command is removed first, so switching modes never leaves commands
		// from the previous mode behind.
		instance.removeCommand(BaseScreen.scanCommand);
		instance.removeCommand(BaseScreen.saveCommand);
		instance.removeCommand(BaseScreen.fetchCommand);
		instance.removeCommand(BaseScreen.deleteCommand);
		instance.removeCommand(BaseScreen.moveUpCommand);
		instance.removeCommand(BaseScreen.moveDownCommand);
		instance.removeCommand(BaseScreen.fetchsCommand);
		instance.removeCommand(BaseScreen.deleteAllCommand);
		instance.removeCommand(BaseScreen.renameCommand);
		instance.removeCommand(BaseScreen.sendCommand);

		if (instance.items.isEmpty() == true) {
			instance.removeCommand(BaseScreen.gotoCommand);
			instance.removeCommand(BaseScreen.drawCommand);
		} else {
			instance.addCommand(BaseScreen.gotoCommand);
			// The scan command appears only when the configured scan mode is 1, and never in mode
			// 3.
			if (instance.controller.getConfig().getScanMode() == 1
					&& instance.mode != 3) {
				instance.addCommand(BaseScreen.scanCommand);
			}
			instance.addCommand(BaseScreen.drawCommand);

			switch (instance.mode) {
			case 1:
				instance.addCommand(BaseScreen.fetchCommand);
				instance.addCommand(BaseScreen.renameCommand);
				instance.addCommand(BaseScreen.deleteCommand);
				instance.addCommand(BaseScreen.moveUpCommand);
				instance.addCommand(BaseScreen.moveDownCommand);
				break;
			case 2:
				instance.addCommand(BaseScreen.saveCommand);
				instance.addCommand(BaseScreen.fetchsCommand);
				instance.addCommand(BaseScreen.deleteAllCommand);
				break;
			case 3:
				instance.addCommand(BaseScreen.saveCommand);
				instance.addCommand(BaseScreen.sendCommand);
				instance.addCommand(BaseScreen.deleteAllCommand);
			}
		}

		instance.addCommand(BaseScreen.backCommand);
		instance.setCommandListener(instance);

		return instance;
	}

	/**
	 * Selects the first item by default.
	 */
	public static final ItemListCanvas show(AppHost controller, Vector items,
			BookmarkManager renderer, int layout, byte mode) {
		return ItemListCanvas.show(controller, items, renderer, 0, layout, mode);
	}

	private ItemListCanvas(AppHost controller, BookmarkManager renderer) {
		this.controller = controller;
		this.renderer = renderer;

		// Both sprites stay hidden until paint positions and shows them.
		this.flagSprite = (Sprite) this.renderer.getLightSprite();
		this.flagSprite.setVisible(false);
		this.flagSprite.setFrame(0);

		this.iconSprite = (Sprite) this.renderer.getStatusSprite();
		this.iconSprite.setVisible(false);

		this.nameFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.dateFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		this.ellipsisWidth = this.nameFont.stringWidth(ellipsis);

		// These labels draw the selected row's text, while paint truncates the text of all other
		// rows.
		this.nameLabel = new MarqueeText(this, this.nameFont, 0xFFFFFF, 0);
		this.dateLabel = new MarqueeText(this, this.dateFont, 0xFFFFFF, 0);
	}

	/**
	 * Builds "dd/MM/yy HH:mm" in the default time zone. After the four-digit year is appended,
	 * deleting the span from length-4 to length-2 removes its first two digits. The shared
	 * calendar field is reused for each call.
	 */
	private String formatDate(long date) {

		calendar.setTime(new Date(date));

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);

		StringBuffer dateText = new StringBuffer();
		if (day < 10) {
			dateText.append('0');
		}
		dateText.append(day);
		dateText.append('/');
		if (month < 10) {
			dateText.append('0');
		}
		dateText.append(month);
		dateText.append('/');
		dateText.append(year);
		// Keep only the last two digits of the year
		dateText.delete(dateText.length() - 4, dateText.length() - 2);
		dateText.append(' ');
		if (hours < 10) {
			dateText.append('0');
		}
		dateText.append(hours);
		dateText.append(':');
		if (minutes < 10) {
			dateText.append('0');
		}
		dateText.append(minutes);

		return dateText.toString();
	}

	/**
	 * Returns -1 and changes nothing for an index outside the list; otherwise returns 0. With 4
	 * visible rows, scrollTop 0 and a selection of 6, the second branch sets scrollTop to 3, so
	 * rows 3 to 6 are shown. The third branch pulls scrollTop back when the window runs past the
	 * end of a list that has shrunk.
	 */
	public final int select(int item) {

		if (item < 0 || item >= items.size()) {
			return -1;
		}

		selected = item;

		if (scrollTop > selected) {
			scrollTop = selected;
		} else if (selected >= (scrollTop + visibleRows)) {
			scrollTop = selected - visibleRows + 1;
		} else if ((scrollTop + ((visibleRows > items.size()) ? items.size()
				: visibleRows)) > items.size()) {
			scrollTop = Math.max(0, items.size() - visibleRows);
		}

		Bookmark bookmark = this.getSelectedItem();
		if (bookmark == null) {
			nameLabel.setText(null);
			dateLabel.setText(null);
		} else {
			// The width rule matches paint, so the labels cover the same text column as the
			// truncated rows.
			int rowOrigin = (selected - scrollTop) * rowHeight;
			int width = textWidth;
			if (renderer.isValidCode(bookmark.getData()) == true
					&& flagSprite.getHeight() > nameFont.getHeight()) {
				width -= iconPad;
			}
			nameLabel.setTextArea(bookmark.getName(), textX, rowOrigin, width,
					nameFont.getHeight());
			dateLabel.setTextArea(formatDate(bookmark.getTimestamp()), textX, rowOrigin
					+ nameFont.getHeight(), width, nameFont.getHeight());
		}

		if (this.isShown() == true) {
			this.repaint();
		}

		return 0;
	}

	/**
	 * Returns null when nothing is selected or the list is empty.
	 */
	public final Bookmark getSelectedItem() {

		if (selected < 0 || items.isEmpty() == true) {
			return null;
		}
		return (Bookmark) items.elementAt(selected);
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final byte getMode() {
		return mode;
	}

	public final void commandAction(Command cmd, Displayable screen) {
		if (cmd == BaseScreen.deleteCommand) {
			// Asks for confirmation with the selected item's name; the actual delete is issued
			// only when yesCommand comes back.
			controller.showConfirmation(controller.getString("delete_command"),
					controller.getString("delete_confirmation")
							+ ' '
							+ ((Bookmark) items.elementAt(selected))
									.getName(), this);
			return;
		} else if (cmd == BaseScreen.deleteAllCommand) {
			controller.showConfirmation(controller.getString("delete_command"),
					controller.getString("delete_all_confirmation"),
					this);
			return;
		} else if (cmd == BaseScreen.yesCommand) {
			// Mode 1 deletes one bookmark, modes 2 and 3 clear the whole list, and any other mode
			// does nothing.
			switch (mode) {
			case 1:
				controller.handleCommand(BaseScreen.deleteCommand, mode);
				break;
			case 2:
			case 3:
				controller.handleCommand(BaseScreen.deleteAllCommand,
						mode);
				break;
			}
			return;
		}

		controller.handleCommand(cmd, mode);

	}

	protected final void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		// For example, with w=240 the margin is 3. With a name font height of 16, a date font
		// height of 12 and h=300, visibleRows is 300/37=8 and rowHeight is 37.
		margin = w / 80;

		visibleRows = h / (nameFont.getHeight() + dateFont.getHeight() + 3
				* margin);
		rowHeight = h / visibleRows;

		itemWidth = w;

		if (layout == 0) {
			iconWidth = iconPad = controller.getIconSize() / 2;
		} else {
			iconWidth = controller.getIconSize();
			iconPad = (iconWidth >> 1);
		}

		textX = 2 * margin + iconWidth;
		textWidth = itemWidth - textX - 3 * margin;

		listHeight = h - 2 * margin;
		gap = 3 * margin;
		// With 20 items, listHeight 294 gives scrollStep (294-6)/20=14 and a thumb of 112. The
		// text also shrinks by gap to leave room for the bar.
		if (visibleRows < items.size()) {
			scrollStep = (listHeight - 2 * margin) / items.size();
			scrollBarHeight = scrollStep * visibleRows;
			textWidth -= gap;
		}
	}

	protected final synchronized void paint(Graphics g) {

		// Besides drawing the caption, clears the selection and scroll state; show calls
		// sizeChanged each time, which recomputes visibleRows.
		if (items.isEmpty() == true) {
			String caption = controller.getString("caption_empty");

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0);

			g.setFont(nameFont);
			g.drawString(caption, this.getWidth() >> 1, 0, Graphics.TOP
					| Graphics.HCENTER);

			visibleRows = 0;
			scrollTop = 0;
			selected = -1;

			return;
		}

		// Draws at most visibleRows rows starting at scrollTop.
		int count = (visibleRows > items.size()) ? items.size() : visibleRows;
		Point2 origin = new Point2(0, 0);
		for (int i = 0; i < count; ++i) {

			int index = scrollTop + i;

			g.setClip(origin.x, origin.y, itemWidth, rowHeight);

			Bookmark bookmark = ((Bookmark) items.elementAt(index));
			String name = bookmark.getName();
			String date = formatDate(bookmark.getTimestamp());

			// The selected row is drawn black so the white marquee text stands out; other rows
			// alternate grey by index parity.
			if (index == selected) {
				g.setColor(0);
			} else {
				if (index % 2 == 0) {
					g.setColor(0xDEDEDE);
				} else {
					g.setColor(0xB0B0B0);
				}
			}
			g.fillRect(origin.x, origin.y, itemWidth, rowHeight);

			Point2 topLeft = new Point2(origin.x + margin, origin.y + margin);
			Point2 topRight = new Point2(topLeft.x + iconWidth, topLeft.y
					+ rowHeight - margin);
			if (layout == 0) {
				iconSprite.setVisible(true);

				int flags = bookmark.getStatus();
				// Bit 8 takes priority over bit 1; frame 2 is used when neither is set.
				if ((flags & 8) != 0) {
					iconSprite.setFrame(0);
				} else if ((flags & 1) != 0) {
					iconSprite.setFrame(1);
				} else {
					iconSprite.setFrame(2);
				}

				iconSprite.setPosition(topLeft.x, topLeft.y + margin);
				iconSprite.paint(g);
			} else {
				renderer.drawSynchronized(g, bookmark.getData(),
						topLeft, topRight);
			}

			int width = textWidth;
			boolean hasFlags = renderer
					.isValidCode(bookmark.getData());
			// The flag is drawn only for rows whose data the renderer accepts. The text narrows
			// only when the sprite is taller than the name font, the same rule select uses.
			if (hasFlags == true) {
				flagSprite.setVisible(true);
				flagSprite.setFrame(0);
				flagSprite.setPosition(origin.x + itemWidth - iconPad - gap,
						origin.y
						+ (rowHeight - iconPad - margin - margin));
				flagSprite.paint(g);
				if (flagSprite.getHeight() > nameFont.getHeight()) {
					width -= iconPad;
				}
			}

			if (index == selected) {
				nameLabel.setText(name);
				nameLabel.paint(g);
				dateLabel.setText(date);
				dateLabel.paint(g);
			} else {

				int nWidth = nameFont.stringWidth(name);
				int dWidth = dateFont.stringWidth(date);
				int x = textX;

				g.setColor(0);

				// Removes two characters at a time until the text plus the ellipsis fits within
				// width.
				if (nWidth > width) {
					while (nameFont.stringWidth(name) > (width - ellipsisWidth)) {
						name = name.substring(0, name.length() - 2);
					}
					name += ellipsis;
				}
				if (dWidth > width) {
					while (dateFont.stringWidth(date) > (width - ellipsisWidth)) {
						date = date.substring(0, date.length() - 2);
					}
					date += ellipsis;
				}

				// Clips the text to its column so it cannot draw over the icon or the flag.
				g.setClip(textX, origin.y, width, rowHeight);

				g.setFont(nameFont);
				g.drawString(name, x, origin.y + margin, Graphics.TOP
						| Graphics.LEFT);
				g.setFont(dateFont);
				g.drawString(date, x, origin.y + margin
						+ nameFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			origin.y += rowHeight;
		}

		// The clip is reset because the last row's clip would hide the scroll bar.
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		// Continuing the example, scrollTop 5 puts the thumb at y=6+70=76.
		if (visibleRows < items.size()) {
			g.setColor(0xEEEEEE);
			g.fillRect(this.getWidth() - 3 * margin, margin, 3 * margin,
					listHeight);
			g.setColor(0);
			g.fillRect(this.getWidth() - 2 * margin, 2 * margin + scrollStep
					* scrollTop, 2 * margin, scrollBarHeight);
		} else if (count != visibleRows) {

			// origin.y is already below the last drawn row, so this blanks the unused space
			// beneath a short list.
			g.setColor(0xFFFFFF);
			g.fillRect(origin.x, origin.y, itemWidth, rowHeight
					* (visibleRows - count));
		}
	}

	protected final void keyPressed(int key) {

		if (items.isEmpty() == true) {
			return;
		}

		// These digits are checked before game actions, so they do not also act as the UP, DOWN or
		// FIRE they map to on many handsets.
		switch (key) {
		case Canvas.KEY_NUM7:
			if (mode == 2
					|| mode == 3) {
				controller.handleCommand(BaseScreen.saveUiqCommand,
						mode);
			}
			super.keyPressed(key);
			return;
		case Canvas.KEY_NUM5:
			commandAction(BaseScreen.gotoCommand, null);
			super.keyPressed(key);
			return;
		case Canvas.KEY_NUM2:
			if (mode == 1) {
				controller.handleCommand(BaseScreen.moveUpCommand, mode);
			}
			super.keyPressed(key);
			return;
		case Canvas.KEY_NUM8:
			if (mode == 1) {
				controller.handleCommand(BaseScreen.moveDownCommand, mode);
			}
			super.keyPressed(key);
			return;
		}

		switch (this.getGameAction(key)) {
		// Wraps around: UP on item 0 fails in select and jumps to the last item.
		case Canvas.UP:
			if (select(selected - 1) == -1) {
				select(items.size() - 1);
			}
			break;
		case Canvas.DOWN:
			if (select(selected + 1) == -1) {
				select(0);
			}
			break;
		case Canvas.FIRE:
			commandAction(BaseScreen.drawCommand, null);
			break;
		}

		super.keyPressed(key);
	}

	/**
	 * The marquee labels animate only while the canvas is shown.
	 */
	protected final void showNotify() {
		nameLabel.start();
		dateLabel.start();
	}

	protected final void hideNotify() {
		nameLabel.stop();
		dateLabel.stop();
	}

	/**
	 * Always returns 0.
	 */
	public final int refresh() {
		this.repaint();
		return 0;
	}

}
