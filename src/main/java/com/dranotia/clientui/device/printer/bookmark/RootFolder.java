/*
 * Top folder of the bookmark tree. It is always named with the localized "BOOKMARKS" label and
 * passes "0" as its third `Folder` argument. Instances can be built from another `RootFolder`, a
 * DOM node or a core `Element`, and each carries only the PIN, defaulting to "". For the core
 * format it serializes to a map with an empty name, the PIN and empty bookmark and folder lists.
 * For XML it wraps `Folder`'s element in a `BOOKMARKS` tag.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A <code>RootFolder</code> represents a Bookmark Folder at the root level
 * in the bookmark tree.  It is the parent folder of all other bookmark folders
 * and has its own toplevel Document element.
 */
public class RootFolder extends Folder 
{
	private static final Log LOG = LogFactory.getLog(RootFolder.class);

	/**
	 * Returns null for anything that is not a `RootFolder`; otherwise only the PIN is passed to
	 * the new instance.
	 */
	static BookmarkItem newInstance(final BookmarkItem bi)
	{
        if (LOG.isTraceEnabled()) {
            LOG.trace("newInstance(" +
                    "item = " +
                    bi +
                    ") - start");
        }

		if (!(bi instanceof RootFolder)) 
		{
            if (LOG.isTraceEnabled()) {
                LOG.trace("newInstance() - end - return value = "+ null);
            }
			return null;
		}

		RootFolder rf = (RootFolder) bi;
		RootFolder returnRootFolder = new RootFolder(rf.getPin());

        if (LOG.isTraceEnabled()) {
            LOG.trace("newInstance() - end - return value = " + returnRootFolder);
        }
		return returnRootFolder;
	}

	public static BookmarkItem newInstance(Node bookmarkNode)
	{
		String pin = null;
		NodeList children = bookmarkNode.getChildNodes();
		// Scans the node's direct children; if several are "PIN", the last one's text wins. A
		// "PIN" element with no child leaves the value null, which becomes "".
		for (int i = 0; i < children.getLength(); ++i) 
		{
			Node childNode = children.item(i);
			if(childNode.getNodeName().equals("PIN"))
			{
				Node pinNode = childNode.getFirstChild();
				if(pinNode != null)
				{
					pin = pinNode.getNodeValue();
				}
			}
		}
		return( new RootFolder(pin == null ? "" : pin) );
	}


	public static BookmarkItem newInstance(final Element bookmarkElement)
	{
		String pin = null;
		// Matches "PIN" case-insensitively and stops at the first match.
		for(ElementIterator itr = bookmarkElement.iterator(); itr.hasNext();)
		{
			String elementName = itr.nextName();
			Element value = itr.next();
			if("PIN".equalsIgnoreCase(elementName))
			{
				pin = value.stringValue();
				break;
			}
		}
		return new RootFolder(pin == null ? "" : pin);
	}


	@Override
	public Element toCoreElement()
	{

		MapElem bookmarkElement = new MapElem();
		// Keys are lower-cased to "name" and "pin". The name is always empty, and both child lists
		// are created empty here.
		bookmarkElement.add("Name".toLowerCase(), new StringElem(""));
		bookmarkElement.add("PIN".toLowerCase(), new StringElem(getPin() == null ? "" : getPin()));
	
		bookmarkElement.add("bookmarks", new ListElem());
		bookmarkElement.add("folders", new ListElem());
	
		return bookmarkElement;
	}

	/**
	 * Converts this folder into an XML element capable of being serialized.
	 *
	 * @param doc the document used to create the element
	 * @return The XML element that represents this root folder.
	 */
	@Override
	public org.w3c.dom.Element toDomElement(final Document doc) 
	{
        if (LOG.isTraceEnabled()) {
            LOG.trace("toDomElement() - start");
        }

		// get the XML element of this Folder
		org.w3c.dom.Element fe = (org.w3c.dom.Element) super.toDomElement(doc).getLastChild();

		// Wraps the folder in a `BOOKMARKS` element carrying version "2.0" and external "true".
		org.w3c.dom.Element be = doc.createElement("BOOKMARKS");
		be.setAttribute("version", "2.0");
		be.setAttribute("external", "true");
		
		be.appendChild(fe);

        if (LOG.isTraceEnabled()) {
            LOG.trace("toDomElement() - end - return value = " + be);
        }
		return be;
	}

	RootFolder(final String pin)
	{
		super(LabelResourceManager.getLabelResource("Label").getString("BOOKMARKS"),pin,"0");
        if (LOG.isTraceEnabled()) {
            LOG.trace("RootFolder(" +
                    "pin = " +
                    pin +
                    ") - start/end");
        }
	}
}
