package com.dranotia.clientui;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the class all client UI labels should come from
 **/
public class MVLabel extends JLabel implements VisualProxy{
	private static final Log log = LogFactory.getLog(MVLabel.class);

    /**
     * Only the protected constructor sets _conduit. The public ones leave it null.
     */
    protected OutputConduit _conduit;
    MVEventHandler _eventHandler = new MVEventHandler();
    /**
     * VisualProxyListeners told of shutDown(). These are separate from the event listeners held by
     * _eventHandler.
     */
    Vector _listeners = new Vector(2, 2);

    protected MVLabel(OutputConduit conduit) {
        super();
        _conduit = conduit;
    }

    /**
     * Creates an <code>MVLabel</code> instance with the specified
     * text, image, and horizontal alignment.
     * The label is centered vertically in its display area.
     * The text is on the trailing edge of the image.
     *
     * @param text  a <code>String</code> specifying the text to be displayed
     * @param icon  a <code>Icon</code> image  to be displayed
     * @param horizontalAlignment one of the following constants
     *        defined in <code>SwingConstants</code>:
     *        <code>LEFT</code>,
     *        <code>CENTER</code>,
     *        <code>RIGHT</code>,
     *        <code>LEADING</code> or
     *        <code>TRAILING</code>.
     */
    public MVLabel(String text, Icon icon, int horizontalAlignment) {
	super(text,icon,horizontalAlignment);
    }

    /**
     * Creates an <code>MVLabel</code> instance with the specified
     * text and horizontal alignment.
     * The label is centered vertically in its  display area.
     *
     * @param text  a <code>String</code> specifying the text to be displayed
     * @param horizontalAlignment one of the following constants
     *	       defined in <code>SwingConstants</code>:
     *	       <code>LEFT</code>,
     *	       <code>CENTER</code>,
     *	       <code>RIGHT</code>,
     *	       <code>LEADING</code> or
     *	       <code>TRAILING</code>.
     */
    public MVLabel(String text, int horizontalAlignment) {
	super(text, horizontalAlignment);
    }

    /**
     * Creates an <code>MVLabel</code> instance with the specified
     * text.  The label is aligned against the leading edge of its 
     * display area, and centered vertically. 
     * 
     * @param text  The text to be displayed by the label.
     */
    public MVLabel(String text) {
	super(text);
    }

    /**
     * Creates an <code>MVLabel</code> instance with the specified image.
     * The label is centered vertically and horizontally
     * in its display area.
     *
     * @param image  The image to be displayed by the label.
     */
    public MVLabel(Icon image) {
	super(image);
    }

    /**
     * Creates an <code>MVLabel</code> instance with the specified image
     * and horizontal alignment.
     * The label is centered vertically in its display area.
     *
     * @param image  The image to be displayed by the label.
     * @param horizontalAlignment One of the following constants
     *        defined in <code>SwingConstants</code>:
     *        <code>LEFT</code>,
     *        <code>CENTER</code>,
     *        <code>RIGHT</code>,
     *        <code>LEADING</code> or
     *        <code>TRAILING</code>.
     */
    public MVLabel(Icon image, int horizontalAlignment) {
	super(image,horizontalAlignment);
    }

    /**
     * Creates an <code>MVLabel</code> instance with
     * no image and with an empty string for the title.
     * The label is centered vertically 
     * in its display area.
     * The label's contents, once set, will be displayed on the leading edge
     * of the label's display area.
     */
    public MVLabel() {
	super();
    }
    
    public void addListener(VisualProxyListener listener) {
        _listeners.addElement(listener);
    }
    
    /**
     * Does no dispatch by event number here. Returns false when the same eventObject was the last
     * one seen for that number.
     */
    public boolean eventOccurred(Object eventSource, Object eventObject,
                                 int eventNumber) {
        return _eventHandler.eventOccurred(eventSource, eventObject,
                                           eventNumber);
    }
    
    /**
     * Zero pages, not the -1 used by MVPanel. getPageFormat and getPrintable throw for every
     * index, including 0, and print() always returns NO_SUCH_PAGE.
     */
    public int getNumberOfPages() {
        return 0;
    }
    
    public PageFormat getPageFormat(int pageIndex)
        throws IndexOutOfBoundsException {
        // This is all boilerplate code.  If printing is ever actually to be
        // implemented, then override getNumberOfPages() to return the correct
        // number of pages and override the onPrint() method to print the 
        // appropriate page.
        if(pageIndex < getNumberOfPages()) {
            return new PageFormat();
        }
        else {
            throw new IndexOutOfBoundsException("No such page: " + pageIndex);
        }
    }
    
    public Printable getPrintable(int pageIndex)
        throws IndexOutOfBoundsException {
        // This is all boilerplate code.  If printing is ever actually to be
        // implemented, then override getNumberOfPages() to return the correct
        // number of pages and override the onPrint() method to print the 
        // appropriate page.
        if(pageIndex < getNumberOfPages()) {
            return this;
        }
        else {
            throw new IndexOutOfBoundsException("No such page: " + pageIndex);
        }
    }
    
    /**
     * An empty title leaves the title of an MVDialog built around this label blank.
     */
    public String getTitle() {
        return "";
    }
    
    public void initialize() {}
    
    /**
     * Final, so subclasses change printing through getNumberOfPages() and onPrint().
     */
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex)
    throws PrinterException {
        if(pageIndex < getNumberOfPages()) {
            onPrint(g, pageFormat, pageIndex);
            return PAGE_EXISTS;
        }
        else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * By default, if this method is not overwritten, it will do nothing.
     **/
    public void refresh(){
    } 
    
    public void refresh(Object eventInfo){
    }
    
    public void registerForEvent(int eventNumber, 
                                 MVEventListener listener) {
        _eventHandler.registerForEvent(eventNumber, listener);
    }
    
    public void removeListener(VisualProxyListener listener) {
        _listeners.removeElement(listener);
    }
    
    /**
     * Notifies listeners in the order they were added.
     */
    public void shutDown() {
        Enumeration e = _listeners.elements();
        while(e.hasMoreElements()) {
            ((VisualProxyListener)e.nextElement()).visualProxyShutDown(this);
        }
    }
    
    /**
     * A convenience form that discards the result.
     */
    public void synchronize() {
        synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy p) {}
            public void synchronizationSucceeded(VisualProxy p) {}
        });
    }

    /**
     * Reports success synchronously, on the caller's thread, before returning. Callers that touch
     * Swing state cannot count on a later callback.
     */
    public void synchronize(SynchronizationListener listener) {
        listener.synchronizationSucceeded(this);
    }

    public void unregisterForEvent(int eventNumber, MVEventListener listener) {
        _eventHandler.unregisterForEvent(eventNumber, listener);
    }
    
    /**
     * Lets subclasses skip an eventObject already seen for that event number.
     */
    protected boolean alreadyHandled(Object o, int eventNumber) {
        return _eventHandler.alreadyHandled(o, eventNumber);
    }
    
    protected void onPrint(Graphics g, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
        // This is all boilerplate code.  If printing is ever actually to be
        // implemented, then override getNumberOfPages() to return the correct
        // number of pages and override this method to print the appropriate 
        // page.
    }
}
