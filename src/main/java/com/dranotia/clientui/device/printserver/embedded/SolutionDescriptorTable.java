/*
 * Shows the solutions installed on the device in a sortable table with Name and Version columns
 * and one selectable row at a time. The table is filled by initialize(), which refresh() posts to
 * the conduit. initialize() registers for pluginManager "pluginChanged" notifications once,
 * fetches the installed solution descriptors into _descriptors, and builds one RowRenderer per
 * descriptor, also indexing each renderer in _rowRenderers. event() then adds, replaces or removes
 * rows as install, upgrade and removal notifications arrive. Selection runs both ways: a user's
 * pick is reported as an EVENT_SELECTION carrying the row's id, and selection or open events from
 * other sources reselect matching rows without reporting them again. The getVersion, getName and
 * getPluginInfo lookups scan _descriptors by reference id.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;
import core.ValueConversionException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Table that displays information for all solutions discovered
 * on the printer.
 */
public class SolutionDescriptorTable
    extends MVPanel implements EventListener, MVEventListener
{

	private static final long serialVersionUID = -4832735479918454691L;
	static final String POPUP_MENU_PROVIDER_KEY = "";
    /**
     * The table whose model is cast to SortedTableModel throughout this class, with one
     * RowRenderer supplying each row.
     */
    ConvSortedTable _table;
    /**
     * Index from a row key to its renderer, used by the upgrade and removal handlers to find rows
     * and by shutDown to reach every renderer; a key is the string id with any "::" suffix
     * removed, or the decimal integer id when the row has no string id.
     */
    Hashtable _rowRenderers = new Hashtable(50);
    
    /**
     * Descriptors keyed "referenceID::version", replaced on each initialize(); it is null until
     * initialize() first runs, so the lookup methods expect that call to have happened.
     */
    MapElem _descriptors;
    /**
     * Kept in a field so eventOccurred can detach and reattach it around programmatic selection
     * changes.
     */
    ListSelectionListener _listListener;
    
    /**
     * Set only after addObserver succeeds, so a failed registration is retried on the next
     * initialize() and a successful one is never repeated.
     */
    boolean _listening = false;

    InnerScrollPane _scrollPane;

    /**
     * Constructor.
     *
     * @param conduit  The conduit for communicating with the device.
     */
    public SolutionDescriptorTable(OutputConduit conduit)
    {
        super(conduit);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        _table = new ConvSortedTable(_conduit,
                                     "Plugins",
                                     "",
                                     "PluginTable",
                                     "");

        // With single selection, a row added through addRowSelectionInterval replaces any earlier
        // selection, so at most one row is ever selected.
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.setBackground(Color.white);
        _table.setFocusable(false);

        // Shared by both columns: values that are already Components are shown as they are, and
        // all other values go through the default label rendering with hasFocus forced to false so
        // no focus border is drawn.
        DefaultTableCellRenderer cellRenderer =
            new DefaultTableCellRenderer()
            {
                public Component getTableCellRendererComponent(
                                                               JTable table,
                                                               Object value,
                                                               boolean isSelected,
                                                               boolean hasFocus,
                                                               int row,
                                                               int column)
                {
                    Component c;
                    if (value instanceof Component)
                        c = (Component)value;
                    else
                        c = super.getTableCellRendererComponent(table,
                                                                value,
                                                                isSelected,
                                                                false,
                                                                row,
                                                                column);
                    // Each cell copies the table's enabled state, which is how setEnabled(false)
                    // greys out every row.
                    c.setEnabled(table.isEnabled());
                    return c;
                }
            };
            
        /* Add listener so when selections are made in the table they are
         * reported as selection events so that listening panels can decide
         * what they want to do with the selection.
         */
        _listListener = new ListSelectionListener(){
        	// Runs on every selection change, including clearing; a cleared selection (row -1)
        	// reports nothing. A row with string id "abc" reports "abc", and a row built from
        	// integer id 7 has a null string id and reports "7".
        	public void valueChanged(ListSelectionEvent e) {
        		String s = new String("");
        		int i = _table.getSelectedRow();
        		if (i != -1) {
        			s = ((RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(i)).getIDXML();
        			if(s==null || s.equals("")) {
        				s = Integer.toString(((RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(i)).getID());
        			}
        			// The table itself is passed as the source, so eventOccurred sees source ==
        			// this and does not try to reselect the row it just reported.
        			eventOccurred(SolutionDescriptorTable.this, s, MVEventListener.EVENT_SELECTION);
        		}
        	}
        };
        
        _table.getSelectionModel().addListSelectionListener(_listListener);

        // Only two columns are built, mapped to model indexes 0 and 1, which RowRenderer serves as
        // name and version; its type, installed-by and date values are never shown.
        String[] names =
            new String []{
                           _labels.getString("Name"),
                           _labels.getString("Version")
            };

        for (int i = 0; i < names.length; i++) {
            TableColumn column = new TableColumn(i);
            column.setHeaderValue(names[i]);
            column.setCellRenderer(cellRenderer);
            // The editor hands back the component produced by the column's renderer, so a cell in
            // editing mode looks exactly like its rendered form.
            column.setCellEditor
                (
                 new TableCellEditor(){
                     public Component getTableCellEditorComponent
                         (
                          JTable table, Object value, boolean isSelected,
                          int row, int col)
                     { 
                         return table.getCellRenderer(row,col).getTableCellRendererComponent(table, value, isSelected, true, row,col); 
                     }
                     // Editing always starts and always stops successfully, and listeners are
                     // never recorded, so no editing events are ever fired.
                     public boolean isCellEditable(EventObject x) { return true; }
                     public Object getCellEditorValue () { return this; }
                     public void addCellEditorListener(CellEditorListener l) {;}
                     public boolean shouldSelectCell(EventObject evt) { return true; }
                     public boolean stopCellEditing() { return true; }
                     public void cancelCellEditing() { ; }
                     public void removeCellEditorListener(CellEditorListener l) { ; }
                 }
                 );
            
            _table.addColumn(column);
        }

        _table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        _table.updateTable();

        // Returning false makes revalidate() calls from inside the scroll pane travel up to this
        // panel and its ancestors instead of stopping at the scroll pane, which a JScrollPane
        // would otherwise do.
        _scrollPane = new InnerScrollPane(_table, true)
            {
                public boolean isValidateRoot()
                {
                    return false;
                }
            };
        _scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        _scrollPane.getViewport().setBackground(Color.white);
        
        add(_scrollPane, BorderLayout.CENTER);
    }

    /**
     * Sets the preferred viewport size for the table.
     *
     * @param d  The preferred viewport size.
     */
    public void setPreferredScrollableViewportSize(Dimension d)
    {
        // Delegated to the table, which the scroll pane uses to size its viewport.
        _table.setPreferredScrollableViewportSize(d);
    }

    /**
     * Refreshes the panel.
     */
    public void refresh()
    {
        // The table is rebuilt by posting initialize() to the conduit rather than calling it
        // directly, so the remote calls it makes run wherever the conduit executes posted work.
        _conduit.post(new Runnable()
                      {
                          public void run()
                          {
                              initialize();
                          }
                      }
                      );
    }

    /**
     * Called as events occur.  The superclass implementation receives the
     * event source, data and type.  It then looks up an event listeners
     * table and forwards the event to any that may be interested.  In
     * addition, it returns true if any listeners were notified of the event,
     * false otherwise.  Subclasses may override this method and perform any
     * special processing.  If the event should be forwarded to its listeners,
     * the super method should be called.
     *
     * @param source  The source of the event.
     * @param data    Additional event data.
     * @param type    The event type.
     *
     * @return  True if any listeners were notified of the event, false
     *          otherwise.
     */
    public boolean eventOccurred(Object source, Object data, int type)
    {
        // Local handling happens only when the superclass reports that some listener was notified,
        // and the return value mirrors that result.
        if (super.eventOccurred(source, data, type))
        {
            // Selection and open events from other sources carry a ";"-separated list of ids and
            // are cast to String, so the data must be a String for these two types.
            if(source != this && (type == MVEventListener.EVENT_SELECTION || type == MVEventListener.EVENT_OPEN) ) {
            	StringTokenizer strToks = new StringTokenizer( (String) data, ";");
            	SortedTableModel mod = (SortedTableModel)_table.getModel();
            	// The listener is detached while clearing so the reset reaches no listener and is
            	// not reported.
            	_table.getSelectionModel().removeListSelectionListener(_listListener);
            	_table.clearSelection();
            	_table.getSelectionModel().addListSelectionListener(_listListener);
            	
            	// Every token is compared with every row, so the work grows with tokens times
            	// rows.
            	while(strToks.hasMoreTokens())
            	{
                	String token = strToks.nextToken();
                	for(int i=0; i<mod.getRowCount(); i++) {
                		int intData;
                		// Each row's id is turned into the same string form the selection listener
                		// reports, so a token matches when it equals the row's string id or, if it
                		// has none, its decimal reference id.
                		String data2 = "";
                		// Unlike the selection listener, an empty string id is kept as it is here
                		// and is not replaced by the integer id.
                		try {
                			intData = ((RowRenderer)mod.getRenderer(i)).getID();
                			data2 = data2 + (((RowRenderer)mod.getRenderer(i)).getIDXML() != null ? ((RowRenderer)mod.getRenderer(i)).getIDXML() : Integer.toString(intData));
                		}
                		catch(Exception e) {
                			data2 = data2 + ((RowRenderer)mod.getRenderer(i)).getIDXML();
                		}
                		
                		// The listener is detached so a match does not go out again as a new
                		// selection event. With single selection, data "3;5" where both ids match
                		// leaves only the row for 5 selected, because each added row replaces the
                		// last.
                		if(data2.equals(token)) {
                			_table.getSelectionModel().removeListSelectionListener(_listListener);
                			_table.addRowSelectionInterval(i,i);
                			_table.getSelectionModel().addListSelectionListener(_listListener);
                		}
                	}                    	            		
            	}
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The event handler for a published event.  This method must return quickly,
     * and may not perform any blocking operations.
     *
     * @param source     The source of the event.
     * @param eventType  The event type.
     * @param eventData  A <code>MapElem</code> containing parameters for the 
     *    event.
     */
    public void event(String source, String eventType, Element eventData)
    {
        // Only "pluginChanged" is handled. The installed, upgraded and removed children are each
        // tried separately and a missing child is skipped through its NoSuchElementException, so
        // one event can carry any combination of the three.
        if (eventType.equals("pluginChanged"))
        {
            MapElem plugin = null;
            try
            {
                // The install is applied on the calling thread, while upgrades and removals below
                // are deferred to the Swing event thread.
                plugin = (MapElem)eventData.getChild("pluginInstalled");
                // The new row is added at once and keyed by its string id or, if it has none, its
                // decimal reference id, the keys the upgrade and removal handlers look up.
                RowRenderer renderer = new RowRenderer(plugin);
                ((SortedTableModel)_table.getModel()).addRenderer(renderer);
                try
                {
                    _rowRenderers.put(renderer.getIDXML() != null ? renderer.getIDXML() : Integer.toString(renderer.getID()), renderer);
                }
                catch (Exception e)
                {
                    _rowRenderers.put(renderer.getIDXML(), renderer);
                }
                // The row count has changed, so the layout is recomputed and the table redrawn.
                revalidate();
                repaint();
            }
            catch (NoSuchElementException e) {}

            try
            {
                // The integer referenceID is read now, and the row swap is queued to run later on
                // the Swing event thread.
                MapElem plugin2 = (MapElem)eventData.getChild("pluginUpgraded");
                final MapElem theEventData = plugin2;
                final int theChild = (plugin2.getChild("referenceID").intValue());
                SwingUtilities.invokeLater(new Runnable()
                                           {
                                               public void run()
                                               {
                                                   // The old row is looked up only by its decimal
                                                   // integer key, for example "12" for referenceID 12.
                                                   // A row keyed by a string id is not found, and when
                                                   // no old row exists the upgraded descriptor is not
                                                   // added.
                                                   RowRenderer oldRow = (RowRenderer)_rowRenderers.get(Integer.toString(theChild));

                                                   if (oldRow != null)
                                                   {
                                                       SortedTableModel model = (SortedTableModel)_table.getModel();
                                                       model.removeRenderer(oldRow);
                                                       _rowRenderers.remove(Integer.toString(theChild));

                                                       // The replacement is indexed by its decimal integer
                                                       // id, the same key the next upgrade or integer
                                                       // removal will look up.
                                                       RowRenderer renderer = new RowRenderer(theEventData);
                                                       model.addRenderer(renderer);
                                                       _rowRenderers.put(Integer.toString(renderer.getID()), renderer);

                                                       revalidate();
                                                       repaint();
                                                   }
                                               }
                                           }
                                           );
            }
            catch (NoSuchElementException e) {}

            try
            {
                // Removal first reads referenceID as an integer and looks up its decimal form. If
                // that read throws, the catch below uses the string id instead.
                plugin = (MapElem)eventData.getChild("pluginRemoved");
                try
                {
                    final int theChild = (plugin.getChild("referenceID").intValue());
                    SwingUtilities.invokeLater(new Runnable()
                                               {
                                                   public void run()
                                                   {
                                                       RowRenderer oldRow = null;
                                                       oldRow = (RowRenderer)_rowRenderers.get(
                                                                                               Integer.toString(theChild));
                                                       if (oldRow != null)
                                                       {
                                                           ((SortedTableModel)_table.getModel()).removeRenderer(oldRow);
                                                           _rowRenderers.remove(Integer.toString(theChild));
                                                           revalidate();
                                                           repaint();
                                                       }
                                                   }
                                               }
                                               );
                } catch (Exception e)
                {
                    // The "::" suffix is stripped as RowRenderer does, so "abc::2.1" becomes the
                    // key "abc" that the row was indexed under.
                    final String theChild =
                        (plugin.getChild("referenceID").stringValue().split("::")[0]);
                    SwingUtilities.invokeLater(new Runnable()
                                               {
                                                   public void run()
                                                   {
                                                       RowRenderer oldRow = null;
                                                       oldRow = (RowRenderer)_rowRenderers.get(theChild);
                                                       if (oldRow != null)
                                                       {
                                                           ((SortedTableModel)_table.getModel()).removeRenderer(oldRow);
                                                           _rowRenderers.remove(theChild);
                                                           revalidate();
                                                           repaint();
                                                       }
                                                   }
                                               }
                                               );
                }
            }
            catch (NoSuchElementException e) {}
        }
    }


    /**
     * Initializes the panel.
     */
    public void initialize()
    {
        if (!_listening)
        {
            try
            {
                // Registers this panel's event() for pluginManager "pluginChanged" notifications;
                // shutDown removes the same registration.
                _conduit.addObserver("pluginManager",
                                     "pluginChanged", this);
                _listening = true;
            }
            catch (OutputConduitException e) {}
        }

        try
        {
            SortedTableModel model = (SortedTableModel)(_table.getModel());
            // Rows are cleared, but _rowRenderers is not; entries are overwritten only when a
            // rebuilt row has the same key.
            model.removeAllRenderers();
    
            // A fresh map means a failing remote call leaves no descriptors and therefore an empty
            // table.
            _descriptors = new MapElem();
    
            try
            {
                // Fetch the installed solutions for the user's language and key
                // each one by "referenceID::version".
                String userLocale = System.getProperty("user.language");
                // The JVM's user.language property, such as "en", is sent as the one argument so
                // the returned info matches the user's language.
                Element solutions = _conduit.callMethod(
                    "embeddedSolutions", 
                    "getInstalledSolutionInfo",
                    new ListElem().add(new StringElem(userLocale)));
                
                for (int i=0; i < solutions.getNumChildren(); i++)
                {
                    _descriptors.addChild(
                        (solutions.getChild(i).getChild(
                            "referenceID").stringValue()
                            + "::"
                            + solutions.getChild(i).getChild("version").stringValue()),
                         solutions.getChild(i));
                }
            }
            catch (Exception e)
            {
                // The failure goes out as an error-message event with the exception text
                // substituted into the localized message, and rows are still built for any
                // descriptors added before the failure.
                e.printStackTrace();        	
                eventOccurred(
                        this,
                        MessageFormat.format(_labels.getString("DescriptorInstallFailed"),
                        e.toString()),
                        MVEventListener.EVENT_ERRORMESSAGE);
            }
    
            // Each stored descriptor becomes one row and is indexed the same way as an installed
            // plugin in event().
            ElementIterator iterator = _descriptors.iterator();
            while (iterator.hasNext())
            {
            	
                Element plugin = iterator.next();
            	RowRenderer renderer = new RowRenderer(plugin);
                model.addRenderer(renderer);
                try
                {
                    _rowRenderers.put(renderer.getIDXML() != null ? renderer.getIDXML() : Integer.toString(renderer.getID()), renderer);
                }
                catch (Exception e)
                {
                    _rowRenderers.put(renderer.getIDXML(), renderer);
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure while rebuilding disables the whole panel, with the change queued
            // to the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SolutionDescriptorTable.this.setEnabled(false);
                }
            });
        }
    }

    /**
     * Enables/disables the panel.
     *
     * @param b  True if the panel should be enabled, false otherwise.
     */
    public void setEnabled(boolean b)
    {
        // The table is switched too, because the cell renderer takes each cell's enabled state
        // from the table.
        super.setEnabled(b);
        _table.setEnabled(b);
    }

    /**
     * Returns the version associated with a plugin descriptor reference id.
     *
     * @param pluginId  The reference id of the plugin descriptor.
     *
     * @return  The version the plugin reference.
     */
    public String getVersion(String pluginId)
    {
        // Scans for an exact, case-sensitive match on the referenceID text. With no match the
        // given id itself is returned, so a non-null argument always gives a non-null result.
        ElementIterator i = _descriptors.iterator();

        while (i.hasNext())
        {
            Element descriptor = i.next();
            try
            {
                if (descriptor.getChild("referenceID").stringValue().equals(pluginId))
                {
                    return descriptor.getChild("version").stringValue();
                }
            }
            catch (java.util.NoSuchElementException e) {}
        }
        return pluginId;
    }
    
    /**
     * Returns the name associated with a plugin descriptor reference id.
     *
     * @param pluginId  The reference id of the plugin descriptor.
     *
     * @return  The name the plugin reference.
     */
    public String getName(String pluginId)
    {
        // Same scan as getVersion but returns the name; the given id comes back when nothing
        // matches.
        ElementIterator i = _descriptors.iterator();

        while (i.hasNext())
        {
            Element descriptor = i.next();
            try
            {
                if (descriptor.getChild("referenceID").stringValue().equals(pluginId))
                {
                    return descriptor.getChild("name").stringValue();
                }
            }
            catch (java.util.NoSuchElementException e) {}
        }
        return pluginId;
    }

    /**
     * @param pluginId  The reference id of the plugin descriptor.
     *
     * @return  The name the plugin reference.
     */
    public String getName(int pluginId)
    {
        // Compares integer ids. Descriptors whose referenceID can't be read as an integer are
        // skipped through ValueConversionException, and with no match the id comes back as decimal
        // text, so 42 gives "42".
        ElementIterator i = _descriptors.iterator();

        while (i.hasNext())
        {
            Element descriptor = i.next();
            try
            {
                if (descriptor.getChild("referenceID").intValue() == pluginId)
                {
                    return descriptor.getChild("name").stringValue();
                }
            }
            catch (java.util.NoSuchElementException e) {}
            catch (ValueConversionException e) {}
        }
        return Integer.toString(pluginId);
    }
    
    /**
     * Returns the plugin info associated with a plugin reference id.
     *
     * @param pluginId  The reference id of the plugin descriptor.
     *
     * @return  The plugin information.
     */
    public Element getPluginInfo(String pluginId)
    {
        // Unlike the other String lookups this match ignores case, and with no match it returns a
        // new empty MapElem rather than null.
        ElementIterator i = _descriptors.iterator();

        while (i.hasNext())
        {
            Element descriptor = i.next();
            try
            {
                if (descriptor.getChild("referenceID").stringValue().equalsIgnoreCase(pluginId))
                {
                    return descriptor;
                }
            }
            catch (java.util.NoSuchElementException e) {}
        }
        return new MapElem();
    }

    /**
     * Returns the plugin info associated with a plugin reference id.
     *
     * @param pluginId  The reference id of the plugin descriptor.
     *
     * @return  The plugin information.
     */
    public Element getPluginInfo(int pluginId)
    {
        //If _descriptors is empty, load it from the plugin manager.
        if(_descriptors.getNumChildren() == 0){
            
            // When nothing is cached, the pluginManager result replaces _descriptors, so later
            // getVersion and getName calls scan that result. A failed call leaves _descriptors
            // empty.
            try{
                _descriptors = (MapElem) _conduit.callMethod("pluginManager", "getPluginInfo");
            }catch(MethodException ex){
                System.out.println("Here goes an exception while invoking getPluginInfo method");
                ex.printStackTrace();
            }
        }
        //Get the plugin info
        MapElem allPlugins = new MapElem();
        try{
            // pluginManager is asked again on every call, even when the cached descriptors already
            // hold a match, so an empty cache costs two remote calls.
            allPlugins = (MapElem) _conduit.callMethod("pluginManager", "getPluginInfo");
        }catch(MethodException ex){
            System.out.println("Here goes an exception while invoking getPluginInfo method");
            ex.printStackTrace();
        }
        // Cached descriptors are searched first; whatever the later lists hold is reached only
        // when the cache has no match.
        ElementIterator i = _descriptors.iterator();
        while (i.hasNext())
        {
            Element descriptor = i.next();
            try
            {
                if (descriptor.getChild("referenceID").intValue() == pluginId)
                {
                    return descriptor;
                }
            }
            catch (java.util.NoSuchElementException e) {}
            catch (ValueConversionException e) {
                e.getMessage();
            }
        }
        
        //No match in the above iteration. Now iterate over the allPlugins object
        ElementIterator i1 = allPlugins.iterator();
        while (i1.hasNext())
        {
            Element descriptor = i1.next();
            try
            {
                if (descriptor.getChild("referenceID").intValue() == pluginId)
                {
                    return descriptor;
                }
            }
            catch (java.util.NoSuchElementException e) {}
            catch (ValueConversionException e) {
                e.getMessage();
            }
        }
        // An empty MapElem, not null, signals that neither list holds the id.
        return new MapElem();
    }

    /**
     * Called when a panel is to be shut down permanently.  This method
     * removes all observers, listeners and anything else that might
     * cause memory retention problems.
     */
    public void shutDown()
    {
        // Each indexed renderer is shut down, then the table, then the pluginChanged registration
        // made by initialize() is removed.
        super.shutDown();

        Enumeration elements = _rowRenderers.elements();
        while (elements.hasMoreElements())
        {
            ((RowRenderer)elements.nextElement()).shutDown();
        }

        _table.shutDown();
        
        try{
            RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();        
            // A NullPointerException thrown while removing the observer is ignored, so shutDown
            // still completes.
            _conduit.removeObserver("pluginManager", "pluginChanged", this,
                                    removeObserverAdapter);
        }catch(java.lang.NullPointerException e){
        }
    }

    /**
     * The <code>RowRenderer</code> class is used to render a row on the table.
     */
    class RowRenderer implements SortedTableRenderer
    {
        /**
         * The "--" defaults stay for any value the constructor could not read, because one failure
         * ends the remaining reads. For example, a descriptor without "version" keeps its name but
         * shows "--" for version, date and installer.
         */
        Element _descriptorMap;
        String _name="--";
        String _version="--";
        String _installedDate="--";
        String _installedBy="--";
        /**
         * Exactly one of the two ids is filled in: an integer referenceID sets _referenceID and
         * leaves _referenceIDXML null, and a string referenceID leaves _referenceID at 0.
         */
        int _referenceID;
        String _referenceIDXML;
        String _solutionType="";

        /**
         * Only columns 0 and 1 are shown by the outer table, and any unknown column falls back to
         * the name in getValue.
         */
        static final int COLUMN_NAME=0;
        static final int COLUMN_VERSION=1;
        static final int COLUMN_INSTALLED_DATE=4;
        static final int COLUMN_INSTALLED_BY=3;
        static final int COLUMN_TYPE=2;

        protected RowRenderer(Element descriptor)
        {
            try {
                _descriptorMap = descriptor;
                String newString;
                try
                {
                    try
                    {
                        // The cast to IntegerElem fails for a string referenceID, and that failure
                        // both selects the string-id branch and sets the type label to
                        // "EmbeddedSolution" instead of "Plug-in".
                        _referenceID = ((IntegerElem)_descriptorMap.getChild(
                                                                             "referenceID")).intValue();
                        _solutionType = VisualProxy._labels.getString("Plug-in");
                    }
                    catch (Exception e)
                    {
                        _referenceIDXML = ((StringElem)_descriptorMap.getChild(
                                                                             "referenceID")).stringValue();
                        // Everything from the first "::" on is dropped, so "abc::1.0" becomes
                        // "abc", the key that removal by string id looks up.
                        newString = (_referenceIDXML.split("::"))[0];
                        _referenceIDXML = newString;
                        _solutionType = VisualProxy._labels.getString("EmbeddedSolution");
                    }
                    _name = ((StringElem)_descriptorMap.getChild("name")).stringValue();
                    _version = ((StringElem)_descriptorMap.getChild("version")).stringValue();
                    try
                    {
                        // A date whose text parses as a long is taken as milliseconds since the
                        // epoch and formatted in the default locale's date-time style; any other
                        // text is shown unchanged.
                        Long tempVar = new Long(((StringElem)_descriptorMap.getChild(
                                                                                     "date")).stringValue());
                        Date d = new Date(tempVar.longValue());
                        _installedDate = DateFormat.getDateTimeInstance().format(d);
                    }
                    catch (Exception e)
                    {
                        _installedDate = ((StringElem)_descriptorMap.getChild(
                        "date")).stringValue();
                    }
                    _installedBy = ((StringElem)_descriptorMap.getChild("userId")).stringValue();
                }
                catch (Exception e) {}
            }
            catch (java.util.NoSuchElementException e)
            {
                e.printStackTrace();
            }
        }

        public Class getColumnClass(int column)
        {
            // String values report JLabel.class, and any other value reports its own runtime
            // class.
            return getValue(column) instanceof String ? JLabel.class : getValue(column).getClass();
        }

        public Object getValue(int column)
        {
            switch (column)
            {
            case COLUMN_NAME:
                return _name;
            case COLUMN_VERSION:
                return _version;
            case COLUMN_INSTALLED_DATE:
                return _installedDate;
            case COLUMN_INSTALLED_BY:
                return _installedBy;
            case COLUMN_TYPE:
                return _solutionType;
            default:
                return _name;
            }
        }

        public String getName()
        {
            return (String)getValue(COLUMN_NAME);
        }

        /**
         * Null for rows built from an integer referenceID, which is how callers choose between the
         * string key and the decimal integer key.
         */
        public String getIDXML()
        {
            return _referenceIDXML;
        }

        public int getID()
        {
            return _referenceID;
        }

        /**
         * Rows are read-only from the model side: no column is editable and setValue ignores what
         * it is given.
         */
        public boolean isEditable(int column)
        {
            return false;
        }

        public void setValue(int column, Object value)
        {
            return;
        }

        /**
         * The body is empty, so the per-renderer calls in the panel's shutDown release nothing.
         */
        protected void shutDown()
        {
        }
    }
}
