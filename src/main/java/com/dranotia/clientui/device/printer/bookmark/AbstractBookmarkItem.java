package com.dranotia.clientui.device.printer.bookmark;

import javax.swing.Icon;

public abstract class AbstractBookmarkItem implements BookmarkItem
{

    /**
     * Names and values for the XML root element and its attributes.
     */
    static final String       XSD_ROOT                     = "BOOKMARKS";
    static final String       XSD_ROOT_ATTR_EXTERNAL       = "external";
    static final String       XSD_ROOT_ATTR_EXTERNAL_VALUE = "true";
    static final String       XSD_ROOT_ATTR_VERSION        = "version";
    static final String       XSD_ROOT_ATTR_VERSION_VALUE  = "2.0";

    static final String       XSD_PARAM_NAME               = "Name";
    static final int          NAME_MAX_LENGTH              = 25;
    static final String       PARAM_PIN                    = "PIN";
    static final String       PARAM_POSITION               = "POSITION";
    static final int          PIN_REQUIRED_LENGTH          = 4;

    private String            _name;
    private String            _pin;
    private String            _position;

    /**
     * Copies an item through its own type's factory. RootFolder is tested before Folder, and an
     * item of any other type yields null.
     */
    static BookmarkItem newInstance( BookmarkItem item )
    {
        BookmarkItem wrappee = null;

        if( item instanceof Bookmark )
        {
            wrappee = Bookmark.newInstance( item );
        }
        else if( item instanceof RootFolder )
        {
            wrappee = RootFolder.newInstance( item );
        }
        else if( item instanceof Folder )
        {
            wrappee = Folder.newInstance( item );
        }

        return wrappee;
    }

    /*
     * Creates the item for the given DOM node.
     */
    public static BookmarkItem newInstance( org.w3c.dom.Node node )
    {
        BookmarkItem item = null;
        String nodeName = node.getNodeName();

        // The trimmed node name decides the type: BOOKMARKS gives the root, "Folder" gives a
        // folder, and any other name gives a bookmark.
        if( XSD_ROOT.equals( nodeName.trim() ) )
        {
            item = RootFolder.newInstance( node );
        }
        else if( "Folder".equals( nodeName.trim() ) )
        {
            item = Folder.newInstance( node );
        }
        else
        {
            item = Bookmark.newInstance( node );
        }

        return item;
    }

    /*
     * Creates the item for the given data element.
     */
    public static BookmarkItem newInstance( core.Element el )
    {
        BookmarkItem item = null;

        // Root Item
        if( "".equals( el.getName() ) && el.getParent() == null && el instanceof core.MapElem )
        {
            item = RootFolder.newInstance( el );
        }
        // Bookmark Or Folder
        else
        {
            core.Element folders = el.getParent();

            if( "folders".equals( folders.getName() ) )
                item = Folder.newInstance( el );
            else if( "bookmarks".equals( folders.getName() ) )
                item = Bookmark.newInstance( el );
        }

        return item;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getPin()
    {
        return _pin;
    }

    public void setPin(String pin)
    {
        _pin = pin;
    }

    public String getPosition()
    {
        return _position;
    }

    public void setPosition(String position)
    {
        _position = position;
    }

    public Icon getNodeIcon()
    {
        return null;
    }

    public org.w3c.dom.Element toDomElement( org.w3c.dom.Document xmlDoc )
    {
        org.w3c.dom.Element name = xmlDoc.createElement( XSD_PARAM_NAME );
        name.appendChild( xmlDoc.createTextNode( getName() ) );

        org.w3c.dom.Element position = xmlDoc.createElement( PARAM_POSITION );
        // A null position is written as "0" and a null PIN as empty text, so both elements always
        // have a text child.
        position.appendChild( xmlDoc.createTextNode( getPosition() == null ? "0" : getPosition() ) );

        org.w3c.dom.Element pin = xmlDoc.createElement( PARAM_PIN );
        pin.appendChild( xmlDoc.createTextNode( getPin() == null ? "" : getPin() ) );

        // The wrapper is named "AbstractElement" and holds Name, POSITION and PIN in that order.
        org.w3c.dom.Element item = xmlDoc.createElement( "AbstractElement" );
        item.appendChild( name );
        item.appendChild( position );
        item.appendChild( pin );

        return item;
    }

    /**
     * Assigns through the setters, so a subclass overriding them also sees the constructor values.
     */
    AbstractBookmarkItem(String name, String pin, String position)
    {
        setName( name );
        setPin( pin );
        setPosition( position );
    }
}
