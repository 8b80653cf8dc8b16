package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Simple list menu system with optional scrolling.
 */
public final class OptionMenuCanvas extends Canvas {

	
	/** A command with no label. */
	public static final Command emptyCommand = new Command("", Command.SCREEN, 1);

	/** The overlay visual presented on the canvas. */
	public SplashCanvas overlay = null;

	/** Whether something changed that requires a repaint. */
	private boolean needsRepaint;

	/** Bold version of the default font. */
	private static Font boldFont;

	/** The items being presented by the menu. */
	private String[] items;

	/** Second item list. */
	private String[] subItems;

	/** Titles for the menu. */
	private String[] labels;

	/** Margin around the menu edges. */
	private int margin;

	/**
	 * Padding inside the menu (around items). Extra is added to the top and
	 * bottom for titles.
	 */
	private int itemPadding;

	/** Whether to use a scrollbar or not. */
	private boolean showScrollbar;

	/** Index of first visible item. */
	private int topIndex;

	/** Index of currently highlighted menu item. */
	private int selectedIndex;

	/** Amount of space available for menu items. */
	private int listWidth, listHeight;

	/** Number of visible menu items, may be less than items.length. */
	private int visibleRows;

	/** Inset from the top of the canvas. */
	private int topPad;

	/** The number of extra rows needed because of newlines. */
	private int extraRows;

	/** Whether the menu is visible. */
	public boolean visible;

	/** Which items are checked and which are not. Null if not a check box menu. */
	public boolean[] checked;

	/** Which items are enabled/disabled. Null if all items are enabled. */
	public boolean[] enabled;

	/** The values associated with each visible item. */
	public int[] values;

	/** The initially selected index. */
	public int initialSelection;

	/** Map containing offsets of split strings (to simulate newlines). */
	private int[] rowOffsets = new int[15];

	/** Color of the menu background. */
	private int backgroundColor;

	/** Color of the highlighted menu text. */
	private int highlightColor;

	/** Color of the other menu text. */
	private int itemColor;

	/** Whether this menu is a plain text message. */
	private boolean isMessage;

	/** Cursor image. */
	private Image cursorImage;

	/** Cursor image width. */
	private int cursorWidth;

	/** Cursor image height. */
	private int cursorHeight;

	/** The scroll arrow image. */
	private Image scrollArrow;

	/** Scroll arrow image width. */
	private int scrollArrowWidth;

	/** Scroll arrow image height. */
	private int scrollArrowHeight;

	/** The font used for the soft key labels. */
	private static final Font labelFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** The listener for all menu commands (list, soft keys, etc). */
	private CommandListener commandListener;
	/** The command associated with the first soft key. */
	private Command firstCommand;
	/** The command associated with the second soft key. */
	private Command secondCommand;

	/** The command requested for the left soft key. */
	private Command leftCommand;
	/** The command requested for the right soft key. */
	private Command rightCommand;

	/** Font used for text. */
	private static Font menuFont;

	/** The height in pixels of the area above the soft key bar. */
	public int height;

	/** The width in pixels of the canvas. */
	public int width;
	/** The current height in pixels of one line of text in the current font. */
	private int fontHeight;

	private GameMIDletSMITH midlet;

	public OptionMenuCanvas(GameMIDletSMITH newMidlet, Hud hud) {

		super.setFullScreenMode(true);
		midlet = newMidlet;

		topPad = 0;
		selectedIndex = 0;
		menuFont = GameMIDletSMITH.defaultFont;
		fontHeight = menuFont.getHeight();
		boldFont = Font.getFont(menuFont.getFace(), Font.STYLE_BOLD,
				menuFont.getSize());

		labels = new String[2];
		height = 0 + getHeight();
		width = getWidth();
		// Leave room for the soft key bar.
		height -= 16;

		try {
			cursorImage = Image.createImage("/m1.png");
			cursorWidth = cursorImage.getWidth();
			cursorHeight = cursorImage.getHeight();

			// Rows are at least as tall as the cursor so it never overlaps the next row.
			fontHeight = Math.max(fontHeight, cursorHeight);

			scrollArrow = Image.createImage("/m2.png");
			// The arrow image holds both arrows side by side, so one arrow is half its width; the
			// down arrow is drawn shifted left by that half.
			scrollArrowWidth = scrollArrow.getWidth() / 2;
			scrollArrowHeight = scrollArrow.getHeight();
		} catch (Exception e) {
		}

		// Set default style.
		setStyle(9, 5, true, 0xffffff, 0xff0000, 0x000000);
	}

	/**
	 * Set the commands in either the left or right soft key. If cmdRight is set
	 * and cmdLeft is not, then a button without a label will be added to the
	 * left soft key to pad spacing.
	 *
	 * @param cmdLeft
	 *            The command in the left soft key.
	 * @param cmdRight
	 *            The command in the right soft key.
	 */
	public final void setCommands(Command cmdLeft, Command cmdRight) {
		Command tempCmd = null;

		// Swap the commands for soft key placement 0.
		if (GameMIDletSMITH.skPlacement == 0) {
			tempCmd = cmdLeft;
			cmdLeft = cmdRight;
			cmdRight = tempCmd;
			// Ensure the first command is not null.
			if (cmdLeft == null && cmdRight != null) {
				cmdLeft = emptyCommand;
			}
		} else if (GameMIDletSMITH.skPlacement == 1) {
			// Ensure the first command is not null.
			if (cmdLeft == null && cmdRight != null) {
				cmdLeft = emptyCommand;
			}
		}

		// If we have a command in the button, remove the old one.
		if (cmdLeft != leftCommand) {
			// Remove the old command.
			removeCommand(leftCommand);
			// If there is a command, add the new one.
			if (cmdLeft != null) {
				addCommand(cmdLeft);
			}
		}

		// If we have a command in the button, remove the old one.
		if (cmdRight != rightCommand) {
			// Remove the old command.
			removeCommand(rightCommand);
			// If there is a command, add the new one.
			if (cmdRight != null) {
				addCommand(cmdRight);
			}
		}

		leftCommand = cmdLeft;
		rightCommand = cmdRight;

		// No repaint is asked for here while a full repaint is already pending.
		if ((cmdLeft != null || cmdRight != null) && !needsRepaint) {
			repaint();
		}
	}

	/**
	 * Tell the menu that something has changed and needs to be repainted.
	 */
	public final void requestRepaint() {
		needsRepaint = true;
	}

	/**
	 * Called when the canvas needs to be repainted.
	 *
	 * @param g
	 *            The graphics object to use for drawing.
	 */
	public final void paint(Graphics g) {
		// The flag is set first, so with no overlay the background is redrawn on every paint.
		needsRepaint = true;

		// Check to see which overlay we should show.
		if (overlay != null) {
			// The overlay replaces the background drawing and is clipped to the area above the
			// soft key bar.
			g.setClip(SplashCanvas.clipX, SplashCanvas.clipY, width, height);
			// Paint the Overlay.
			overlay.paint(g);

			// If the screen is dirty, repaint it.
		} else if (needsRepaint) {
			needsRepaint = false;
			drawBackground(g);
		}

		if (visible) {
			drawList(g);
		}
		drawSoftKeys(g);
	}

	/**
	 * Clear all menu items.
	 */
	public final void clear() {
		visible = false;
		items = null;
		subItems = null;
		setCommands(null, null);

		labels[0] = labels[1] = null;
	}

	/**
	 * Key releases are ignored.
	 */
	public final void keyReleased(int keyCode) {
	}

	/**
	 * Called when a key is pressed on the keypad of the device. Soft keys are
	 * handled first; otherwise the game action of the key is applied to the
	 * menu when it is visible.
	 *
	 * @param menuKeyCode
	 *            The code of the key that was pressed.
	 */
	public final void keyPressed(int menuKeyCode) {
		int gameAction = 0;

		// Key code -100 triggers the back or exit command.
		if (menuKeyCode == -100) {
			if (leftCommand == midlet.backCommand
					|| rightCommand == midlet.backCommand) {
				midlet.commandAction(midlet.backCommand, this);
				return;
			} else if (leftCommand == midlet.exitCommand
					|| rightCommand == midlet.exitCommand) {
				midlet.commandAction(midlet.exitCommand, this);
				return;
			}
		}

		// Let the soft keys handle the key first.
		boolean actionPerformed = handleSoftKey(menuKeyCode);

		if (actionPerformed) {
			return;
		}

		// Get the game action associated with "menuKeyCode".
		gameAction = getGameAction(menuKeyCode);

		// On screen state 27, number keys 1 to 5 select an item directly.
		if (midlet.screenState == 27
				&& menuKeyCode >= KEY_NUM1
				&& menuKeyCode <= KEY_NUM5) {

			int num = menuKeyCode - KEY_NUM1;

			// Only keys that map onto an existing item select it; items must be set or this
			// throws.
			if (num < items.length) {
				selectedIndex = num;
				gameAction = FIRE;
			}
		}

		// Handle the key press.
		if (visible) {
			actionPerformed = handleAction(gameAction);
		}

		if (actionPerformed) {
			repaint();
		}
	}

	/**
	 * Check whether the menu is visible and its items can be selected.
	 *
	 * @return Whether a selectable list is visible.
	 */
	public final boolean hasSelectableItems() {
		if (visible && !isMessage) {
			return true;
		}
		return false;
	}

	/**
	 * Set the item states (to be called before showList()).
	 *
	 * @param checked
	 *            New checked values.
	 * @param enabled
	 *            New enabled values.
	 * @param values
	 *            New item values.
	 * @param initialSelection
	 *            New initial selection.
	 */
	public final void setItemStates(boolean[] checked, int[] values,
			boolean[] enabled, int initialSelection) {
		this.checked = checked;
		this.values = values;
		this.enabled = enabled;
		this.initialSelection = initialSelection;
	}

	/**
	 * Show a text message.
	 *
	 * @param newItems
	 *            New message set of items.
	 */
	public final void showMessage(String newItems) {
		showTitledMessage(null, null, newItems);
	}

	/**
	 * Show a text message with up to two titles.
	 */
	public final void showTitledMessage(String title, String subtitle, String newItems) {
		// No selections for text message.
		setItemStates(null, null, null, -1);

		// Set the items.
		clear();
		labels[0] = title;
		labels[1] = subtitle;

		// Split the items to fit the screen.
		items = wrapText(newItems, width - 2 * (margin + itemPadding)
				- (showScrollbar ? 5 + scrollArrowWidth + 1 : 0),
				menuFont);
		visible = true;
		isMessage = true;

		// Update the layout.
		layout();
	}

	/**
	 * Show a list of items.
	 *
	 * @param newItems
	 *            The list of items.
	 */
	public final void showItems(String[] newItems) {
		showList(null, null, newItems, false);
	}

	/**
	 * Show a list of items.
	 *
	 * @param title
	 *            The title.
	 * @param subtitle
	 *            The second title.
	 * @param newItems
	 *            The list of items.
	 * @param flag
	 *            Whether the list is a message.
	 */
	public final void showList(String title, String subtitle, String[] newItems,
			boolean flag) {
		// Show the items in a list.
		clear();
		labels[0] = title;
		labels[1] = subtitle;
		items = newItems;
		subItems = null;
		visible = true;
		isMessage = flag;

		// Update the list layout.
		layout();
	}

	/**
	 * The same as showMessage().
	 *
	 * @param newItems
	 *            The message.
	 */
	public final void showText(String newItems) {
		showMessage(newItems);
	}

	/**
	 * Replace the shown items, or show them if there are none yet.
	 *
	 * @param newItems
	 *            The new items.
	 */
	public final void updateItems(String[] newItems) {
		// If the current menu is null, set it.
		if (items == null) {
			showItems(newItems);
			return;
		}

		visible = true;

		// Set the new items.
		items = newItems;
	}

	/**
	 * Set the menu style.
	 *
	 * @param newMargin
	 *            Margin around menu.
	 * @param newItemPadding
	 *            Padding in menu.
	 * @param enableScrollbar
	 *            Whether to draw a scrollbar.
	 * @param newBackgroundColor
	 *            Background color.
	 * @param newHighlightColor
	 *            Color of the highlighted item.
	 * @param newItemColor
	 *            Color of the other items.
	 */
	public final void setStyle(int newMargin, int newItemPadding,
			boolean enableScrollbar, int newBackgroundColor, int newHighlightColor,
			int newItemColor) {
		// Update the style.
		margin = newMargin;
		itemPadding = newItemPadding;
		showScrollbar = enableScrollbar;
		backgroundColor = newBackgroundColor;
		highlightColor = newHighlightColor;
		itemColor = newItemColor;

		// Update the menu layout for the new style.
		layout();
	}

	/**
	 * Layout the menu with the current style.
	 */
	private void layout() {
		// Set the selected items based on the styles.
		if (values != null) {
			// A menu with values starts at index 1, and UP never goes below 1.
			selectedIndex = 1;
			topIndex = 1;
		} else if (initialSelection != -1) {
			topIndex = selectedIndex = initialSelection;
		} else {
			topIndex = selectedIndex = 0;
		}

		// Set the top indent.
		extraRows = 0;
		titleBarHeight = SplashCanvas.clipY;
		if (topPad > 0) {
			titleBarHeight += topPad;
		}

		// Adjust the height and width and draw the menu.
		listHeight = height - titleBarHeight - margin * 2 - 15;
		listWidth = width - margin * 2;

		// Total width available for text/strings.
		if (items != null) {
			// If the menu is not a message, then split the items.
			if (!isMessage) {
				splitItems(items);
			}

			// Set the number of visible rows to show on screen.
			visibleRows = items.length;
		}

		int labelHeight = 0;
		if (labels[0] != null) {
			labelHeight++;
			if (labels[1] != null) {
				labelHeight++;
			}
		}
		// Rows that fit are the list height minus padding and title lines, divided by the line
		// height; example: (200 - 10 - 2*16)/16 gives 9.
		visibleRows = Math.min(visibleRows,
				(listHeight - 2 * itemPadding - (labelHeight) * fontHeight)
						/ fontHeight);
	}

	/**
	 * Splits the the string into different strings, i.e one like "easy\n15",
	 * contains seperated new line feeds.
	 *
	 * @param itemArray
	 *            The full size strings menu.
	 */
	public final void splitItems(String[] itemArray) {
		String[] finalItems = null;
		Vector vItems = new Vector();

		int j = 0;
		int k = 0;
		extraRows = 0;
		// Only the first newline of an item is split, so there are at most two rows an item.
		rowOffsets = new int[itemArray.length * 2];
		// Go through and add any substrings to the array.
		for (int i = 0; i < itemArray.length; i++) {
			if (itemArray[i].indexOf("\n") != -1) {
				vItems.addElement(itemArray[i].substring(0,
						itemArray[i].indexOf("\n")));
				// For an item with one newline, the first row records the offset so far and the
				// second row one more, so getSelectedIndex maps the logical index onto the first
				// of its two rows; only the first newline is split.
				rowOffsets[j++] = k++;
				vItems.addElement(itemArray[i].substring(
						itemArray[i].indexOf("\n") + 1,
						itemArray[i].length()));
				rowOffsets[j++] = k;
				extraRows++;
			} else {
				rowOffsets[j++] = k;
				vItems.addElement(itemArray[i]);
			}
		}

		// Create the new array.
		finalItems = new String[vItems.size()];

		// Add to the items.
		for (int i = 0; i < vItems.size(); i++) {
			finalItems[i] = (String) vItems.elementAt(i);
		}

		items = finalItems;
	}

	/**
	 * Get the selected index.
	 *
	 * @return The selected index.
	 */
	public final int getSelectedIndex() {
		if (selectedIndex < rowOffsets.length) {
			// rowOffsets is kept by row, and a row less its offset is the item it shows; the first
			// row that reaches the selected item is its row in the split items array, and the
			// search ends at the table's last row. An index past the table gives 0.
			int row = selectedIndex;
			while (row < rowOffsets.length - 1 && row - rowOffsets[row] < selectedIndex) {
				row++;
			}
			return row;
		}
		return 0;
	}

	/**
	 * Get the selected item.
	 *
	 * @return The selected item.
	 */
	public final String getSelectedItem() {
		if (items != null && selectedIndex < rowOffsets.length) {
			return items[getSelectedIndex()];
		} else {
			return "";
		}
	}

	/**
	 * Handle key action on menu.
	 *
	 * @param gAction
	 *            The game action to take.
	 */
	private boolean handleAction(int gAction) {
		boolean returnVal = true;
		Command c = null;

		// Handle the action.
		switch (gAction) {
		case Canvas.UP:
			// The minimum index.
			int min = 0;
			if (values != null) {
				min = 1;
			}

			if (enabled != null) {
				// With an enabled table, scanning wraps around the list and stops on the first
				// enabled item; after items.length steps it stops even if none is enabled.
				for (int i = 1; i <= items.length; i++) {
					if (selectedIndex == min) {
						selectedIndex = items.length - 1;
					} else {
						selectedIndex--;
					}

					if (enabled[selectedIndex]) {
						break;
					}
				}
				// With an enabled table the chosen item becomes the top row.
				topIndex = selectedIndex;
			} else if (selectedIndex > min) {
				// Change what is selected.
				selectedIndex--;

				// Scroll the menu.
				if (!isMessage && topIndex > 0) {
					topIndex--;
				}
			}
			break;
		case Canvas.DOWN:

			// The last selectable item.
			int max = items.length - 1 - extraRows;

			// The max index for a message.
			if (isMessage) {
				// Example: 12 wrapped lines with 5 visible rows allow scrolling to index 7, the
				// top of the last page.
				max -= (visibleRows - 1);
			}

			if (enabled != null) {
				for (int i = 1; i <= items.length; i++) {
					if (selectedIndex == items.length - 1) {
						selectedIndex = 0;
					} else {
						selectedIndex++;
					}

					if (enabled[selectedIndex]) {
						break;
					}
				}
				topIndex = selectedIndex;
			} else if (selectedIndex < max) {
				// Change what is selected.
				selectedIndex++;

				// Scroll the menu.
				if (!isMessage && topIndex < visibleRows - 1 - extraRows) {
					topIndex++;
				}
			}
			break;
		case Canvas.FIRE:
			// A menu with this title answers with the list select command.
			if ((labels[0] != null)
					&& labels[0].equals(Constants.selectListTitle)) {
				c = List.SELECT_COMMAND;
			} else {
				c = midlet.selectCommand;
				returnVal = false;
			}
			break;
		case Canvas.LEFT:
			c = midlet.prevCommand;
			break;
		case Canvas.RIGHT:
			c = midlet.nextCommand;
			break;
		default:
			returnVal = false;
			break;
		}
		if (c != null) {
			midlet.commandAction(c, this);
		}
		return returnVal;
	}

	/** The index (y) + height that represents how much space the menu takes up. */
	private int titleBarHeight;

	/**
	 * Draw the options list.
	 *
	 * @param g
	 *            The graphics object for drawing.
	 */
	private void drawList(Graphics g) {
		// Store the old values
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.setFont(menuFont);
		// Draw the background list.
		g.setClip(margin, margin + titleBarHeight, listWidth, listHeight);
		g.setColor(backgroundColor);
		g.fillRect(margin, margin + titleBarHeight, listWidth, listHeight);

		// The first visible item.
		int start = selectedIndex - topIndex;

		// The total number of visible items.
		int end = Math.min(selectedIndex - topIndex + visibleRows,
				items.length);

		int xTitle = margin + itemPadding;
		int wMain = width - xTitle - 2;
		if (checked != null) {
			xTitle += fontHeight;
		}
		int yPixel = margin + titleBarHeight;

		// Draw the titles.
		int labelYPixel = yPixel;
		int labelInc = (fontHeight - 1);
		if (labels[0] != null) {
			// Draw the title.
			g.setFont(menuFont);
			drawText(g, labels[0], width >> 1, labelYPixel + 5, 0xff0000,
					0x000000, Graphics.HCENTER | Graphics.TOP);
			labelYPixel += labelInc + 5;
			if (labels[1] != null) {

				drawText(g, labels[1], width >> 1, labelYPixel, 0xff0000,
						0x000000, Graphics.HCENTER | Graphics.TOP);
				labelYPixel += labelInc;

			}
		}

		// Draw the main items in the menu.
		yPixel = labelYPixel + itemPadding;

		// Leave room for the cursor when the items are selectable.
		if (hasSelectableItems()) {
			xTitle += cursorImage.getWidth() + 5;
		}
		int subWidth = xTitle;

		for (int i = start; i < end; i++, yPixel += fontHeight) {
			int color, background;

			// Check if we should draw an selectable item (i.e. not a text
			// box).
			if (hasSelectableItems() && (i - rowOffsets[i]) == selectedIndex) {
				color = highlightColor;
				background = 0x000000;

				// Draw the cursor onto the screen.

				g.setClip(subWidth - 5 - cursorWidth, yPixel, cursorWidth,
						cursorHeight);
				g.drawImage(cursorImage, subWidth - 5, yPixel,
						Graphics.RIGHT | Graphics.TOP);
				g.setClip(margin, margin + titleBarHeight, listWidth - 2,
						listHeight - 2);
				// If the menu is an message box (i.e. help), then use the
				// selected color.
			} else if (isMessage) {
				color = isMessage ? itemColor : highlightColor;
				background = isMessage ? backgroundColor : 0x000000;
			}
			// Check if the menu has special enabled/disabled items.
			else {
				if (enabled != null) {
					color = enabled[i] ? itemColor : 0xd0d0d0;// gris
				} else {
					color = itemColor;
				}
				background = backgroundColor;
			}

			// If the menu has checkboxes, draw them.
			if (checked != null) {
				int size = fontHeight - 3;
				int xPixel = xTitle - fontHeight;

				g.setColor(color);
				g.drawRect(xPixel + 1, yPixel + 1, size, size);

				if (checked[i]) {
					g.drawLine(xPixel + 1, yPixel + 1, xPixel + 1 + size,
							yPixel + 1 + size);

					g.drawLine(xPixel + 1 + size, yPixel + 1, xPixel + 1, yPixel
							+ 1 + size);
				}
			}

			// Draw the text field.
			drawText(g, items[i], subWidth, yPixel, color, background,
					Graphics.LEFT | Graphics.TOP);

			// If there are values, draw them.
			if (values != null) {
				// If the current index is selected.
				String valString = null;
				if (hasSelectableItems() && (i - rowOffsets[i]) == selectedIndex) {
					valString = "< " + values[i] + " >";
				} else {
					valString = "   " + values[i] + "   ";
				}

				drawText(g, valString, wMain, yPixel, color, background,
						Graphics.RIGHT | Graphics.TOP);
			}

			// If there are sub items, draw them.
			if (subItems != null) {
				drawText(g, subItems[i], wMain, yPixel, color, background,
						Graphics.RIGHT | Graphics.TOP);
			}
		}

		// Check if we should draw the scrollbar.
		if (items.length > visibleRows && showScrollbar) {
			int xPixel = margin + listWidth - 5 - scrollArrowWidth;
			yPixel = margin + titleBarHeight;

			// Set the new y pixel location for the scrollbar(s).
			if (labels[0] != null) {
				yPixel += (labelInc + 5);
				if (labels[1] != null) {
					yPixel += labelInc;
				}
			}

			// Set the new offset for itemPadding.
			yPixel += itemPadding;

			// Draw the up arrow.
			if (start > 0) {
				g.setClip(xPixel, yPixel, scrollArrowWidth, scrollArrowHeight);

				g.drawImage(scrollArrow, xPixel, yPixel, Graphics.TOP
						| Graphics.LEFT);
			}

			// Draw the down arrow (right half of the image).
			if (end < items.length) {

				yPixel += (end - start) * (fontHeight) - scrollArrowHeight - 0;
				g.setClip(xPixel, yPixel, scrollArrowWidth, scrollArrowHeight);

				g.drawImage(scrollArrow, xPixel - scrollArrowWidth, yPixel,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// Restore the previous values.
		g.setClip(0, 0, width, height);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/**
	 * Split the text string into lines of text that fit in the width specified.
	 * Newlines are added whenever found.
	 *
	 * @param text
	 *            The text to split.
	 * @param maxWidth
	 *            The max width of a line.
	 * @param f
	 *            The font in which text is drawn.
	 * @return The list of the split strings.
	 */
	public static final String[] wrapText(String text, int maxWidth, Font f) {
		int       start                 = 0;
		int       wordEnd               = start;
		int       indexEnd              = 0;
		int       width                 = 0;
		int       totalWidth            = 0;
		int       tmpWidth              = 0;
		char      currentChar           = 0;
		String    subStr                = null;
		boolean   isSplit               = false;

		// The end of the string.
		int strLength                   = text.length();
		// Initial capacity is the estimated line count, text width divided by maxWidth, so a zero
		// maxWidth throws; growth is in steps of 4 rows.
		Vector breaksVector         = new Vector((f.stringWidth(text) / maxWidth), 4);

		// Split the text into substrings if it is too big.
		while (indexEnd < strLength) {
			width = 0;
			// wordEnd starts at -1 so a line with no space is cut mid-word; a space at index 0
			// also counts as none because the test is wordEnd > 0.
			wordEnd = -1;

			// Find the next part of the string that fits the width.
			for (; indexEnd < strLength
					&& (currentChar = text.charAt(indexEnd)) != '\n'; indexEnd++) {
				width = f.charWidth(currentChar);

				// If adding the new char doesn't make the sub-string too
				// large.
				if (width + totalWidth <= maxWidth) {
					totalWidth += width;

					// If the pointer is pointing to a space, set wordEnd.
					if (currentChar == ' ') {
						wordEnd = indexEnd;
					}
				} else {
					break;
				}
			}

			isSplit = false;

			// If the string needs to be split.
			if (indexEnd < strLength) {
				// Get the character after the split.
				currentChar = text.charAt(indexEnd);

				// If the string is already split by a space or newline, do not
				// adjust.
				if (currentChar == '\n' || currentChar == ' ') {
					// do nothing here
				} else if (wordEnd > 0) {
					// Breaking at the last space keeps words whole; the space itself is skipped
					// with the index step below.
					indexEnd = wordEnd;
				} else {
					isSplit = true;
				}
			}

			// Add the substring to the list.
			tmpWidth = indexEnd;
			if (tmpWidth > start) {
				subStr = text.substring(start, tmpWidth);
			} else {
				subStr = "";
			}
			breaksVector.addElement(subStr);
			// Skipping one index drops the space or newline at the break; after a forced mid-word
			// cut that skipped character is given back below.
			indexEnd++;
			start = indexEnd;

			// A word cut in the middle keeps its character on the next line.
			if (isSplit) {
				// Stepping start back one keeps the character that overflowed, which the forced
				// cut did not consume, as the first character of the next line.
				start--;
			}
			// The next line's width starts with the character a forced cut carried over.
			totalWidth = isSplit ? f.charWidth(text.charAt(start)) : 0;
		}

		// Set the return value.
		String[] retVal = new String[breaksVector.size()];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = (String) breaksVector.elementAt(i);
		}

		return retVal;
	}

	/**
	 * Draw text at a position on the screen.
	 *
	 * @param g
	 *            The graphics object to use for drawing.
	 * @param s
	 *            The text to draw.
	 * @param x
	 *            The x coordinate of the position.
	 * @param y
	 *            The y coordinate of the position.
	 */
	public static final void drawText(Graphics g, String s, int x, int y,
			int color, int background, int drawType) {
		g.setColor(color);
		// A background value of 0 marks the highlighted style, drawn in bold; the font is always
		// reset to the menu font afterward.
		if (background == 0) {
			g.setFont(boldFont);
		}
		g.drawString(s, x, y, drawType);
		g.setFont(menuFont);
	}

	/**
	 * Draw the white background with a red border.
	 *
	 * @param g
	 *            The graphics object to use for drawing.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(0xffffff);

		g.fillRect(0, 0, width, height);

		// Draw a red border around the game field.
		g.setColor(0xff0000);
		g.drawRect(8, 8, width - 18 + 1, height - 18 + 1);
	}

	/** The padding between the soft key text and screen border. */
	private static final int PADDING = 1;

	/**
	 * Draw the soft key labels.
	 *
	 * @param g
	 *            The graphics object to use for drawing.
	 */
	public final void drawSoftKeys(Graphics g) {
		g.setClip(0, height, width, 16);
		g.setColor(0xffffff);
		g.fillRect(0, height, width, 16);

		g.setColor(0xff0000);
		g.setFont(labelFont);

		// Draw the left soft key label.
		if (firstCommand != null) {
			g.drawString(firstCommand.getLabel(), PADDING, height + 16
					- PADDING, Graphics.LEFT | Graphics.BOTTOM);
		}

		// Draw the right soft key label.
		if (secondCommand != null) {
			g.drawString(secondCommand.getLabel(), width - PADDING, height
					+ 16 - PADDING, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Sets the command listener for this menu.
	 *
	 * @param commandListener
	 *            The new command listener.
	 */
	public final void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
		return;
	}

	public final void addCommand(Command cmd) {

		// If the command is null, do nothing.
		if (cmd == null) {
			return;
		}

		// Check to see which soft key is free.
		if (firstCommand == null) {
			firstCommand = cmd;
		} else if (secondCommand == null) {
			secondCommand = cmd;
		}
	}

	/**
	 * Remove a command.
	 *
	 * @param cmd
	 *            The command to remove.
	 */
	public final void removeCommand(Command cmd) {

		// Remove the command.
		if (firstCommand == cmd) {
			firstCommand = null;
		}

		if (secondCommand == cmd) {
			secondCommand = null;
		}

		// Repaint the soft keys.
		repaint(0, height, width, 16);
	}

	/**
	 * Handle the button pressed.
	 *
	 * @param keyCode
	 *            The code for the key pressed.
	 */
	private boolean handleSoftKey(int keyCode) {
		Command usedCommand = null;

		switch (keyCode) {
		// Key codes -6 and -7 map to the first and second soft keys; commandListener must be set
		// before a soft key is pressed.
		case -7:
			usedCommand = secondCommand;
			break;
		case -6:
			usedCommand = firstCommand;
			break;
		default:
			break;
		}

		// If there is a command, then trigger the event.
		if (usedCommand != null) {
			commandListener.commandAction(usedCommand, this);

			// Tell the canvas to repaint the soft keys.
			repaint(0, height, width, 16);

			// Key press handled.
			return true;
		}

		// No key press was handled.
		return false;
	}

}
