/*
 * Writes the bookmark tree held in a Swing TreeModel to an output stream as XML. Starting at the
 * model root, each DefaultMutableTreeNode's BookmarkItem user object produces its own DOM element,
 * with child nodes nested in the same order. An identity Transformer then serializes the document.
 * Afterwards a persistence event with a "saveSuccessful" flag is fired unless the caller
 * suppresses it.
 */
package com.dranotia.clientui.device.printer.bookmark.persistence;

import com.dranotia.clientui.device.printer.bookmark.BookmarkItem;

import core.BooleanElem;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlBookmarkSaver extends AbstractBookmarkPersister 
implements BookmarkSaver {
	
    private static final Log LOG = LogFactory.getLog( XmlBookmarkSaver.class );
    
    private TreeModel        _model;
    private OutputStream     _outputStream;

    public XmlBookmarkSaver( TreeModel model, OutputStream os ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "XmlBookmarkSaver(model = " + model + ", os = " + os + ") - start" );
		}

        _model        = model;
        _outputStream = os;

        if ( LOG.isTraceEnabled() ) {
            LOG.trace( "XmlBookmarkSaver() - end" );
		}
	}

	/**
	 * Any failure is logged rather than thrown. The model root and every descendant must be
	 * DefaultMutableTreeNodes holding BookmarkItem user objects; otherwise a ClassCastException
	 * escapes, though the finally block still runs.
	 */
	public void saveBookmarks( boolean suppressEvent ) {
        if ( LOG.isTraceEnabled() ) {
            LOG.trace( "saveBookmarks() - start" );
        }

		boolean success = false;

		try {
			DocumentBuilderFactory factory	   = DocumentBuilderFactory.newInstance();
			DocumentBuilder        docBuilder  = factory.newDocumentBuilder();
			Document         		 document = docBuilder.newDocument();
            
            document.appendChild( createDomNode( document, (DefaultMutableTreeNode) _model.getRoot() ) );
            
            Source source       = new DOMSource( document );
            Result outputTarget = new StreamResult( _outputStream );
            
            // newTransformer() with no stylesheet is an identity transform that copies the DOM
            // unchanged to the stream; the stream is left open here.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform( source, outputTarget );

			success = true;

		} catch (ParserConfigurationException pce) {
        	LOG.error( pce );
		} catch (TransformerConfigurationException e) {
            if ( LOG.isErrorEnabled() ) {
	            LOG.error( "Transformer Factory error" );
	            LOG.error( "  " + e.getMessage() );
	    
	            Throwable t = e;
	            if (e.getException() != null) {
	                t = e.getException();
	            }
                LOG.error( t );
            }
		} catch (TransformerException e) {
            if ( LOG.isErrorEnabled() ) {
	            LOG.error( "Transformation error" );
	            LOG.error( "  " + e.getMessage() );
	    
	            Throwable t = e;
	            if (e.getException() != null) {
	                t = e.getException();
	            }
                LOG.error( t );
            }
        } finally {
            Map eventData = new HashMap( 1 );
	        
	        eventData.put( "saveSuccessful", BooleanElem.valueOf( success ) );

	        // With suppressEvent true the map is still built but nobody is notified.
	        if ( !suppressEvent ) {
				// notify objects that bookmark saving occurred
				BookmarkPersistenceEvent event = new BookmarkPersistenceEvent( eventData );
				fireBookmarkPersistenceEvent( event );
	        }
        }

        if ( LOG.isTraceEnabled() ) {
            LOG.trace( "saveBookmarks() - end" );
        }
    }
    
    private Element createDomNode( Document doc, DefaultMutableTreeNode treeNode ) {
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createDomNode(doc = " + doc + ", treeNode = " + treeNode + ") - start" );
		}

		// convert the node

		BookmarkItem item = (BookmarkItem) treeNode.getUserObject();
		Element element = item.toDomElement( doc );
		
		for ( int i = 0; i < treeNode.getChildCount(); i++ ) {
			Element childElement = createDomNode( doc, (DefaultMutableTreeNode) treeNode.getChildAt( i ) );
			element.appendChild( childElement );
		}
		
		if ( LOG.isTraceEnabled() ) {
			LOG.trace( "createDomNode() - end - return value = " + element );
		}
		return element;
    }
}
