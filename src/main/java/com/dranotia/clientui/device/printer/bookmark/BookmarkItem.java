package com.dranotia.clientui.device.printer.bookmark;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract shared by the items of the bookmark tree. Each item can build a DOM element and a
 * core.Element, and carries a name, PIN and position.
 */
public interface BookmarkItem {	
	/**
	 * Get the Icon to use for the node in the JTree
	 */
	Icon getNodeIcon();

	/**
	 * Create a DOM structure for this BookmarkItem.
	 *
	 * @param document Document used to create the structure.
	 * @return Element for this BookmarkItem.
	 */
	public Element toDomElement(Document document);

	/**
	 * Builds the core.Element form of this item.
	 */
	public core.Element toCoreElement();

	/**
	 * Sets the Name field for this BookmarkItem.
	 */
	void setName(String name);

	/**
	 * Gets the Name field for this BookmarkItem.
	 */
	String getName();

	/**
	 * Set the PIN field for this BookmarkItem.
	 */
	void setPin(String pin);

	/**
	 * Gets the PIN field for this BookmarkItem.
	 */
	String getPin();

	/**
	 * Set the stored position of this BookmarkItem
	 */
	public void setPosition(String pos);

	/**
	 * Get the stored position of this BookmarkItem
	 */
	public String getPosition();	
}
