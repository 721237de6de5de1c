/*
 * Represents a bookmark folder with a name, a PIN and a position, and converts it from another
 * item, from a DOM node or from a core Element map, and back to DOM and core forms. When reading,
 * a missing PIN becomes an empty string and a missing position becomes "0", while a missing name
 * stays null. The core writer uses lowercase keys and adds empty bookmark and folder lists, and
 * the core reader matches keys without regard to case. The DOM writer reuses the name and PIN
 * children that the superclass element provides.
 */
package com.dranotia.clientui.device.printer.bookmark;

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

public class Folder extends AbstractBookmarkItem
{
    static final String XSD_FOLDER = "Folder";
    static final String CORE_FOLDERS = "folders";
    private static final Log LOG = LogFactory.getLog(Folder.class);

    /**
     * Returns a new Folder with the same name, PIN and position, or null for any item that is not
     * a Folder.
     */
    static BookmarkItem newInstance(BookmarkItem original)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("newInstance(item = " + original + ") - start");
        }

        if (!(original instanceof Folder))
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("newInstance() - end - return value = " + null);
            }
            return null;
        }

        Folder originalFolder = (Folder)original;

        Folder newFolder = new Folder(originalFolder.getName(), originalFolder.getPin(), originalFolder.getPosition());

        if (LOG.isTraceEnabled())
        {
            LOG.trace("newInstance() - end - return value = " + newFolder);
        }
        return newFolder;
    }

    /**
     * Reads only the Name and PIN child elements, matched case-sensitively. Position is never read
     * here, so the result always has position "0". An empty Name element gives an empty name,
     * while an absent one leaves the name null.
     */
    public static BookmarkItem newInstance(Node xmlFolderRoot)
    {
        String name = null, pin = null, position = null;

        NodeList xmlFolderChildNodes = xmlFolderRoot.getChildNodes();

        for (int o = 0; o < xmlFolderChildNodes.getLength(); o++)
        {
            Node xmlFolderChildNode = xmlFolderChildNodes.item(o);

            String folderElementName = xmlFolderChildNode.getNodeName();

            if (folderElementName.equals("Name"))
            {
                Node nameXmlElement = xmlFolderChildNode.getFirstChild();
                name = (nameXmlElement != null) ? nameXmlElement.getNodeValue() : "";
            }
            else if (folderElementName.equals("PIN"))
            {
                Node pinXmlElement = xmlFolderChildNode.getFirstChild();
                if (pinXmlElement != null)
                {
                    pin = pinXmlElement.getNodeValue();
                }
            }
        }

        return new Folder(name, ((pin != null) ? pin : ""), ((position != null) ? position : "0"));
    }

    public static BookmarkItem newInstance(Element coreFolderRoot)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("newInstance(folderRoot = " + coreFolderRoot.getName() + ") - start");
        }

        String name = null, pin = null, position = null;

        for (ElementIterator coreFolderChildElements = coreFolderRoot.iterator(); coreFolderChildElements.hasNext();)
        {
            String coreFolderElementName = coreFolderChildElements.nextName();
            Element coreFolderChildElement = coreFolderChildElements.next();

            // Keys are matched without regard to case, so the lowercase keys written by
            // toCoreElement are read back.
            if ("Name".equalsIgnoreCase(coreFolderElementName))
            {
                name = coreFolderChildElement.stringValue();
            }
            else if ("PIN".equalsIgnoreCase(coreFolderElementName))
            {
                pin = coreFolderChildElement.stringValue();
            }
            else if ("POSITION".equalsIgnoreCase(coreFolderElementName))
            {
                position = coreFolderChildElement.stringValue();
            }
        }

        Folder folder = new Folder(name, ((pin != null) ? pin : ""), ((position != null) ? position : "0"));

        if (LOG.isTraceEnabled())
        {
            LOG.trace("newInstance() - end - return value = " + folder);
        }
        return folder;
    }

    public org.w3c.dom.Element toDomElement(Document factory)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("toDomElement() - start");
        }

        org.w3c.dom.Element element = super.toDomElement(factory);
        // Assumes the superclass element has the name element first and the PIN element last. DOM
        // appendChild moves each of these nodes out of that element and into the new Folder
        // element, and the superclass wrapper is discarded.
        org.w3c.dom.Element nameElement = (org.w3c.dom.Element)element.getFirstChild();
        org.w3c.dom.Element pinElement = (org.w3c.dom.Element)element.getLastChild();

        org.w3c.dom.Element result = factory.createElement(XSD_FOLDER);
        result.appendChild(nameElement);
        result.appendChild(pinElement);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("toDomElement() - end - return value = " + result);
        }

        return result;
    }

    public core.Element toCoreElement()
    {
        // A null PIN is written as "" and a null position as "0", the same defaults the readers
        // apply; the bookmarks and folders lists start empty here.
        MapElem result = new MapElem();
        result.add("Name".toLowerCase(), new StringElem(getName()));
        result.add("PIN".toLowerCase(), new StringElem((getPin() == null) ? "" : getPin()));
        result.add("POSITION".toLowerCase(), new StringElem((getPosition() == null) ? "0" : getPosition()));
        result.add("bookmarks", new ListElem());
        result.add(CORE_FOLDERS, new ListElem());

        return result;
    }

    /**
     * Creates a folder with an empty name and PIN at position "0".
     */
    Folder()
    {
        this("", "", "0");

        if (LOG.isTraceEnabled())
        {
            LOG.trace("Folder() - start/end");
        }
    }

    Folder(String name, String pin, String position)
    {
        super(name, pin, position);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("Folder(name = " + name + ", pin = " + pin + ") - start/end");
        }
    }

}
