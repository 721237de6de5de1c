package com.dranotia.clientui;

import com.dranotia.util.ScrollablePanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is intended to provide a common interface that all client UI 
 * panels should implement to make the life of the client software easier.
 **/
public abstract class MVPanel extends ScrollablePanel
    implements VisualProxy {
	private static final Log log = LogFactory.getLog(MVPanel.class);
    /**
     * Set only by the constructors that take a conduit. print() posts its work through it when
     * it is set.
     */
    protected OutputConduit _conduit;
    MVEventHandler _eventHandler = new MVEventHandler();
    Vector _listeners = new Vector(2, 2);

    /**
     * No conduit and no scroll bars, so _conduit stays null.
     */
    protected MVPanel() {
        super(false, false);
    }
 
    protected MVPanel(OutputConduit conduit) {
        this(conduit, false, false);
    }

    protected MVPanel(OutputConduit conduit, boolean verticalScrollBar,
                      boolean horizontalScrollBar) {
        super(verticalScrollBar, horizontalScrollBar);
        _conduit = conduit;
    }
    
    public void addListener(VisualProxyListener listener) {
        _listeners.addElement(listener);
    }

    /**
     * Implements the MVEventListener interface.
     * Notify all of the listeners that an event has occurred.  Child classes
     * should override this method if they need any special handling of 
     * important events.  They are encouraged to call this method on 
     * <code>super</code> before doing anything in their implementation of 
     * this method.
     * @param eventSource the source of the event
     * @param eventObject an Object which identifies the event
     * @param eventNumber the number of the event that occurred 
     **/
    public boolean eventOccurred(Object eventSource, Object eventObject,
                                 int eventNumber) {
        // Runs before the duplicate check, so a repeated refresh object still schedules
        // initialize(). The call is deferred to the event thread.
        switch(eventNumber) {
            //If resources are refreshed, reinitialize the client UI.
            case MVEventListener.EVENT_REFRESH_RESOURCES:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        initialize();
                    }});
                break;
        }

        return _eventHandler.eventOccurred(eventSource, eventObject,
                                           eventNumber);
    }

    /**
     * Returns the number of pages.
     **/
    public int getNumberOfPages() {
        // -1 matches Pageable's unknown page count, so every index is accepted. print() never
        // returns NO_SUCH_PAGE unless this is overridden.
        return -1;
    }
    
    /**
     * Returns the page format for the given page index.  This method should
     * generally not be overwritten.
     **/
    public PageFormat getPageFormat(int pageIndex)
    throws IndexOutOfBoundsException {
        if(getNumberOfPages() != -1 && pageIndex >= getNumberOfPages()) {
            throw new IndexOutOfBoundsException("No such page: " + pageIndex);
        }

        return new PageFormat();
    }
    
    /**
     * Returns the page for the given page index.
     **/
    public Printable getPrintable(int pageIndex)
    throws IndexOutOfBoundsException {
        if(getNumberOfPages() != -1 && pageIndex >= getNumberOfPages()) {
            throw new IndexOutOfBoundsException("No such page: " + pageIndex);
        }
        return this;
    }
    
    public boolean getScrollableTracksViewportHeight() {
         // Stretches to fill a viewport taller than the preferred height, so no gap shows below
         // the content. With preferred height 300 in a 500 px viewport it tracks the viewport.
         // When the content is taller, the viewport scrolls instead.
         return super.getScrollableTracksViewportHeight() ||
            (getParent() instanceof JViewport &&
             ((JViewport)getParent()).getHeight() >
             getPreferredSize().height);
    }

    /**
     * The same rule, applied to width.
     */
    public boolean getScrollableTracksViewportWidth() {
         return super.getScrollableTracksViewportWidth() ||
            (getParent() instanceof JViewport &&
             ((JViewport)getParent()).getWidth() >
             getPreferredSize().width);
    }

    /**
     * Must override this to return the title of the panel.
     **/
    public String getTitle() {
        return "";
    }

    /**
     * The contents of this panel should be initialized here.
     **/
    public void initialize() {}
     
    /**
     * Prints the panel
     **/
    public void print() {
        // Runs on the conduit, or on a thread of its own for a panel without one, not the
        // caller's thread. printDialog() blocks until the user answers, and a cancelled dialog
        // prints nothing.
        Runnable job = new Runnable() {
            public void run() {
                PrinterJob printJob = PrinterJob.getPrinterJob();
                printJob.setPageable(MVPanel.this);
                if(printJob.printDialog()) {
                    try {
                        printJob.print();
                    } catch(PrinterException e) {
                        log.error("Printing failed: " + getTitle(), e);
                    }
                }
            }
        };
        if(_conduit != null) {
            _conduit.post(job);
        }
        else {
            new Thread(job).start();
        }
    }
 
    /**
     * Prints the contents of the panel.  This method generally should not be
     * overwritten.
     **/
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
        // Final, so subclasses supply getNumberOfPages() and onPrint() instead.
        if(getNumberOfPages() != -1 && pageIndex >= getNumberOfPages()) {
            return Printable.NO_SUCH_PAGE;
        }
        onPrint(g, pageFormat, pageIndex);
        return Printable.PAGE_EXISTS;
    }
    
    /**
     * By default, if this method is not overwritten, it will do nothing.
     **/
    public void refresh() {}
    
    public void refresh(Object object) {}


    /**
     * Registers for a particular event.  This must be one of the events
     * defined in MVEventListener.
     **/
    public void registerForEvent(int num, MVEventListener listener) {
        _eventHandler.registerForEvent(num, listener);
    }
    
    public void removeListener(VisualProxyListener listener) {
        _listeners.removeElement(listener);
    }
    
    /**
     * Override this when necessary to implement a method to shut down the 
     * panel.  Make sure the to notify the listeners, however.
     **/
    public void shutDown() {
        Enumeration e = _listeners.elements();
        while(e.hasMoreElements()) {
            ((VisualProxyListener)e.nextElement()).visualProxyShutDown(this);
        }
    }
    
    public void synchronize() {
        synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy p) {}
            public void synchronizationSucceeded(VisualProxy p) {}
        });
    }

    /**
     * This implementation automatically notifies the listener that the 
     * synchronization was successful.  Replace this method if you need to
     * synchronize with a server.
     **/
    public void synchronize(SynchronizationListener listener) {
        // Calls back synchronously on the caller's thread, before returning.
        listener.synchronizationSucceeded(this);
    }

    /**
     * Unregisters for a particular event.  This must be one of the events
     * defined in MVEventListener.
     **/
    public void unregisterForEvent(int num, MVEventListener listener) {
        _eventHandler.unregisterForEvent(num, listener);
    }

    protected boolean alreadyHandled(Object o, int eventNum) {
        return _eventHandler.alreadyHandled(o, eventNum);
    }
    
    /**
     * Implement this method if the panel can be printed.
     **/
    protected void onPrint(Graphics g, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
        // The default refuses. Printing a panel that does not override this fails with a
        // PrinterException on the first page.
        throw new PrinterException();
    }
}
