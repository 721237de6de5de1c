/*
 * Reads a bookmark XML document from a stream and turns it into a Swing tree of bookmark items.
 * Only elements whose trimmed names appear in the supplied list become tree nodes. Each node's
 * user object comes from AbstractBookmarkItem.newInstance, and Bookmark nodes are made leaves.
 * loadBookmarks parses the stream, builds the tree recursively from the document element and then
 * fires a persistence event. That event carries a "loadSuccessful" flag whether or not parsing
 * succeeded.
 */
package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.device.printer.bookmark.AbstractBookmarkItem;
import com.dranotia.clientui.device.printer.bookmark.Bookmark;
import com.dranotia.clientui.device.printer.bookmark.BookmarkItem;

import core.BooleanElem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlBookmarkLoader extends AbstractBookmarkPersister 
implements BookmarkLoader {
	
    private static final Log LOG = LogFactory.getLog( XmlBookmarkLoader.class );
    
    /**
     * Read by loadBookmarks; this class never closes it, so the caller owns the stream.
     */
    private InputStream _inputStream;
    /**
     * Element names that count as bookmark items, matched with List.contains against each
     * element's trimmed name.
     */
    private List        _bookmarkItemElementNamesList;
	
	public XmlBookmarkLoader( InputStream is, List names ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "XmlBookmarkLoader(is = " + is + ") - start" );
		}

        _inputStream = is;
        _bookmarkItemElementNamesList = names;

        if ( LOG.isTraceEnabled() ) {
            LOG.trace( "XmlBookmarkLoader() - end" );
		}
	}

	/**
	 * Returns null when parsing fails, and also when the document element's name is not in the
	 * names list; in that second case loadSuccessful is still true.
	 */
	public DefaultMutableTreeNode loadBookmarks() {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "loadBookmarks() - start" );
		}

		boolean             success  = false;
		DefaultMutableTreeNode root  = null;

		try {
			DocumentBuilderFactory factory	   = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed bookmark file
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			// DocumentBuilderFactory.setFeature throws ParserConfigurationException when the
			// parser does not support a feature, and that is caught below as a load failure.
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			factory.setExpandEntityReferences( false );
			DocumentBuilder        docBuilder  = factory.newDocumentBuilder();
            
            // error rethrows, so a recoverable parse error aborts the parse and ends in the
            // SAXException catch; fatalError only logs and does not throw itself; warnings are
            // logged and parsing goes on.
            docBuilder.setErrorHandler( new ErrorHandler()
            {

				public void fatalError(SAXParseException exception)
						throws SAXException {
					if ( LOG.isErrorEnabled() ) {
						LOG.error( "ErrorHandler.fatalError()", exception );
					}
				}

                public void error(SAXParseException exception)
                    throws SAXParseException {
					if ( LOG.isErrorEnabled() ) {
						LOG.error( "ErrorHandler.error()", exception );
					}
                    throw exception;
                }
                
                public void warning(SAXParseException exception)
                    throws SAXParseException {
					if ( LOG.isWarnEnabled() ) {
						LOG.warn( "** Warning, line " + exception.getLineNumber() + ", uri " + exception.getSystemId() );
						LOG.warn( "   " + exception.getMessage() );
					}
                }
            } );

			Document doc  = docBuilder.parse( _inputStream );
			Element  documentRoot = doc.getDocumentElement();
			// Merges adjacent text nodes before the traversal below.
			documentRoot.normalize();

            root = createTreeNode( documentRoot );
			success = true;
			
		} catch (SAXException e) {
			LOG.error( e );
		} catch (ParserConfigurationException e) {
			LOG.error( e );
		} catch (IOException e) {
			LOG.error( e );
		} finally {
			// Runs in finally, so listeners are told on every path, including when a runtime
			// exception propagates out of the try; success is then still false.
			Map eventData = new HashMap( 1 );
			eventData.put( "loadSuccessful", BooleanElem.valueOf( success ) );

			BookmarkPersistenceEvent event = new BookmarkPersistenceEvent( eventData );
			fireBookmarkPersistenceEvent( event );
		}

		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "loadBookmarks() - end - return value = " + root );
		}
        return root;
	}

    /**
     * Builds the subtree depth first; children that are not listed elements (text, comments,
     * unknown tags) yield null and are skipped, along with everything beneath them.
     */
    private DefaultMutableTreeNode createTreeNode( Node root ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createTreeNode(root = " + root + ") - start" );
		}

		DefaultMutableTreeNode defaultMutableTreeNode = null;
		
		if ( !isBookmarkItemNode( root ) ) {
			if ( LOG.isTraceEnabled() ) {
				LOG.trace( "createTreeNode() - end - return value = " + defaultMutableTreeNode );
			}
			return defaultMutableTreeNode;
		}
		
		BookmarkItem bookmarkItem = createBookmarkItem( root );
		defaultMutableTreeNode    = new DefaultMutableTreeNode( bookmarkItem );
		
		// Bookmark nodes disallow children, and DefaultMutableTreeNode.add on such a node throws
		// IllegalStateException, so a Bookmark element must not contain listed child elements.
		if ( bookmarkItem instanceof Bookmark ) {
			defaultMutableTreeNode.setAllowsChildren( false );
		}

        NodeList children = root.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ ) {
			DefaultMutableTreeNode child = createTreeNode( children.item( i ) );
			if ( child != null ) {
				defaultMutableTreeNode.add( child );
			}
        }
		
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createTreeNode() - end - return value = " + defaultMutableTreeNode );
		}
		return defaultMutableTreeNode;
    }
	
	/**
	 * Only element nodes qualify, so the name check never sees text or comment nodes.
	 */
	private boolean isBookmarkItemNode( Node node ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "isBookmarkItemNode(node = " + node + ") - start" );
		}

		boolean returnValue = false;
		
		if ( Node.ELEMENT_NODE == node.getNodeType() ) {

			String elementName = node.getNodeName().trim();
			returnValue = _bookmarkItemElementNamesList.contains( elementName );
		}

		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "isBookmarkItemNode() - end - return value = " + returnValue );
		}
		return returnValue;
	}
	
	/**
	 * The element-type check means a non-element node yields a null item.
	 */
	private BookmarkItem createBookmarkItem( Node node ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createBookmarkItem(node = " + node + ") - start" );
		}

		BookmarkItem returnValue = null;

		if ( Node.ELEMENT_NODE == node.getNodeType() ) {
			returnValue = AbstractBookmarkItem.newInstance( node );
		}
		
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createBookmarkItem() - end - return value = " + returnValue );
		}
		return returnValue;
	}
}
