package com.dranotia.clientui.device.printer.bookmark;

/**
 * Copies values between a BookmarkItem and the dialog's components, in both directions.
 */
public interface BookmarkItemDialog {
	/**
	 * Creates a BookmarkItem instance, based on settings in this dialog.
	 *
	 * @return BookmarkItem based on components in dialog.
	 */
	public BookmarkItem getBookmarkItemFromComponents();
	
	/**
	 * Sets the component values from the BookmarkItem
	 */
	public void setComponentsFromBookmarkItem(BookmarkItem bmi);
}
