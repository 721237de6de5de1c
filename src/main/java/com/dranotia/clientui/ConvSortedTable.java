/*
 * Shows a Swing sorted table whose column order and sort column are saved in and restored from the
 * user's persistent data, reached through an OutputConduit. updateTable runs on a conduit worker:
 * it gets the user's persistent data id and registers this table as observer of a ".columns" entry
 * and a ".sort" entry. It then reads both entries' current values and passes them to event, which
 * applies them on the Swing event thread. The context menu built by getPopupMenu writes the
 * current layout back, or deletes it and returns to the model's defaults. Every entry name is
 * built the same way from _setting and _key, so observers, reads and writes all address the same
 * two entries.
 */
package com.dranotia.clientui;

import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe ConvSortedTable
 * Extension de la classe SortedTable
 * @see com.dranotia.util.SortedTable
 */
public class ConvSortedTable extends SortedTable implements EventListener, PopupMenuProvider
{
    /**
     * Objet gerant les fichiers trace
     */
	private static final Log log = LogFactory.getLog(ConvSortedTable.class);
	/**
	 * cle d'association
	 */
	public static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable";
	/**
	 * contient la ressource decrivant la table
	 */
    String _persistentData;
	/**
	 * cle d'association
	 */
    String _key;
	/**
	 * Leading part of each persistent entry name. With _key (dots turned into underscores) and a
	 * ".columns" or ".sort" suffix it gives, for setting "Devices" and key "list.main", the name
	 * "Devices.list_main.columns". With an empty key the joining dot is dropped, giving
	 * "Devices.columns".
	 */
	String _setting;
	/**
	 * Used both to post work off the caller's thread and for every persistent data call and
	 * observer registration.
	 */
	OutputConduit _conduit;
	
	/**
	 * Empty name and empty context menu key, so no context menu is enabled.
	 */
	public ConvSortedTable(OutputConduit conduit, String setting, String key)
	{
		this(conduit, setting, key, "", "");
	}
	
	public ConvSortedTable(OutputConduit conduit, String setting, String key, String name)
	{
		this(conduit, setting, key, name, "");
	}
	
	public ConvSortedTable(OutputConduit conduit, String setting, String key, String name, String contextMenuKey)
	{
		super(name);
		_conduit = conduit;
		_key = key;
		_setting = setting;
        // Every instance registers under the same fixed key, whatever its name or contextMenuKey.
        PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);
        if(!"".equals(contextMenuKey))
            enableContextMenu(contextMenuKey);

	}
	
    /**
     * Reached from updateTable on a conduit worker and from the observers it registers, so all
     * Swing changes are deferred with invokeLater. A key ending in ".columns" carries column
     * order; any other key is treated as the sort entry. A NullElem means no stored value.
     */
    public void event(final String persistentData, final String key, final Element data)
    {
        if (key.endsWith(".columns"))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
				public void run()
				{
				    // re-order the columns as specified
				    TableColumnModel tcm = getColumnModel();
				    Enumeration e;
				
				    // No stored order, so put every column back at its model position.
				    if (data instanceof NullElem)
				    {
				        for (int i = 0; i < tcm.getColumnCount(); i++)
				        {
				            // j is where model column i now shows; positions below i already hold
				            // model columns 0..i-1, so j is never below i. View order [2,0,1]: i=0
				            // moves view 1 to 0, giving [0,2,1]; i=1 moves view 2 to 1, giving
				            // [0,1,2].
				            int j = convertColumnIndexToView(i);
				            if (j != i)
				                tcm.moveColumn(j, i);
				        }
				    }
				    else
				        for (e = data.getChildNames(); e.hasMoreElements(); )
				        {
				            // Each child name is a column identifier as written by
				            // onSaveColumnLocations, holding its saved view position under
				            // "index". Moves are applied in enumeration order.
				            // TableColumnModel.getColumnIndex throws IllegalArgumentException for
				            // an identifier the table no longer has.
				            String name = (String)e.nextElement();
				            Element cd = data.getChild(name);
				            if (cd.hasChild("index"))
				                tcm.moveColumn(tcm.getColumnIndex(name), cd.getChild("index").intValue());
				        }
				}
            });
        }
        else
        SwingUtilities.invokeLater(new Runnable()
        {                   
			public void run()
			{
			    // Needs both "sortcolumn" and "sortascending" children, the layout
			    // onSaveSortColumn writes. A NullElem leaves the current sort as it is.
			    if (!(data instanceof NullElem))
			        ((SortedTableModel)getModel()).setSortColumn(data.getChild("sortcolumn").intValue(), data.getChild("sortascending").booleanValue());
			}
        });
    }
        
    /**
     * Adds a save pair and a reset pair, split by a separator, with labels from the "Label"
     * resource. Each item only forwards to the matching protected on... method, so subclasses can
     * change the behaviour there.
     */
    public void getPopupMenu(String key, JPopupMenu menu)
    {
        LabelResource labelResource = LabelResourceManager.getLabelResource("Label");
        JMenuItem m = new JMenuItem(labelResource.getString("SaveColumnLocations"));
        m.addActionListener(new ActionListener()
        {              
			public void actionPerformed(ActionEvent e)
			{
			    onSaveColumnLocations();
			}
        });
        menu.add(m);
        
        m = new JMenuItem(labelResource.getString("SaveSortColumn"));
        m.addActionListener(new ActionListener()
        {              
			public void actionPerformed(ActionEvent e)
			{
			    onSaveSortColumn();
			}
        });
        menu.add(m);
        
        menu.addSeparator();
        
        m = new JMenuItem(labelResource.getString("SetDefaultColumnLocations"));
        m.addActionListener(new ActionListener()
        {              
			public void actionPerformed(ActionEvent e)
			{
			    onSetDefaultColumnLocations();
			}
        });
        menu.add(m);
        
        m = new JMenuItem(labelResource.getString("SetDefaultSortColumn"));
        m.addActionListener(new ActionListener()
        {              
			public void actionPerformed(ActionEvent e)
			{
			    onSetDefaultSortColumn();
			}
        });
        menu.add(m);
    }

	/**
	 * Sets _persistentData, so it must run before the save and reset actions or shutDown can reach
	 * the user's entries.
	 */
	public void updateTable()
	{
        // get the persistent data instance that has info about the user
        _conduit.post(new Runnable()
        {
			public void run()
			{
			    // get the column ordering information and update the columns
			    try     
			    {
			        // The id of the "user" persistent data is kept for every later read, write,
			        // observer call and shutDown.
			        _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
			        // Observers are registered before the current values are read, so a change
			        // made in between still reaches event. The observed path is the fixed
			        // top-level name followed by the entry name that getData is given below.
			        _conduit.addObserver(_persistentData, "MarkVision." + _setting + 
			                ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".columns", ConvSortedTable.this);
			        _conduit.addObserver(_persistentData, "MarkVision." + _setting + 
			                ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".sort", ConvSortedTable.this);
			        // Applies the stored column order now. Any MethodException is ignored, which
			        // leaves the columns as they are.
			        try     {   event(_persistentData, "MarkVision." + _setting + 
			                                ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".columns", 
			                                _conduit.callMethod(_persistentData, "getData", 
			                                                    new ListElem().add("MarkVision").
			                                                    add(_setting + 
				    			                                        ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".columns")));}
			        catch (MethodException e)       {}
					// get the sort column information and update sort column
					try     {   event(_persistentData, "MarkVision." + _setting + 
							((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".sort", 
							_conduit.callMethod(_persistentData, "getData", 
							                    new ListElem().add("MarkVision").
							                    add(_setting + 
							                            ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".sort")));}
					catch (MethodException e)       { 
								// With no readable sort entry, SortedTable's current _sortedColumn
								// and _ascendingSort are reapplied through sortedColumnChanged on
								// the event thread.
								SwingUtilities.invokeLater(new Runnable()
								{              
									public void run()
									{
										sortedColumnChanged((SortedTableModel)getModel(), _sortedColumn, _ascendingSort);
									}
								}); }
					}
			    catch (OutputConduitException e){ log.error("Unable to get the user's persistent data for table settings", e); }
			}
	        });
	}
    /**
     * Removes both observers that updateTable added, sharing one RemoveObserverAdapter between the
     * two calls.
     */
    public void shutDown()
    {
	    try
	    {
	        RemoveObserverAdapter listener = new RemoveObserverAdapter();
	        _conduit.removeObserver(_persistentData, "MarkVision." + _setting + ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".columns", this, listener);
	        _conduit.removeObserver(_persistentData, "MarkVision." + _setting + ((_key.length() > 0) ? "." : "") + _key.replace('.', '_') + ".sort", this, listener);
	    }
	    catch (NullPointerException e){ }                  // ignored while the table is not yet initialised
    }

    /**
     * Stores only moved columns: each view position i whose model index differs maps its column
     * identifier to {index: i}. View order [1,0,2] stores model column 1 at 0 and model column 0
     * at 1, and skips column 2. When nothing has moved, the entry is deleted instead. Identifiers
     * must be Strings because of the cast, and they are the names event looks up again.
     */
    protected void onSaveColumnLocations()
    {
		try                  // ignored while the table is not yet initialised
		{
		    TableColumnModel tcm = getColumnModel();
		    Element map = new MapElem();

		    for (int i = 0; i < tcm.getColumnCount(); i++)
		    {
		        if (i != convertColumnIndexToModel(i))
		        {
		            TableColumn tc = tcm.getColumn(i);
		            Element cd = new MapElem();
		            cd.addChild("index", new IntegerElem(i));
		            map.addChild((String)tc.getIdentifier(), cd);
		        }
		    }
		    // save the column ordering into the user's persistent data.
		    // key for storing the information is the setting and table key plus ".columns"
		    if (map.getNumChildren() > 0)
		        _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").
		        add(_setting + ((_key.length() > 0) ? "." : "") + 
		                _key.replace('.', '_') + ".columns").
		                add(map), new MethodAdapter());
		    else
		        _conduit.callMethod(_persistentData, "deleteData", new ListElem().add("MarkVision").
		        add(_setting + ((_key.length() > 0) ? "." : "") + 
		                _key.replace('.', '_') + ".columns"), new MethodAdapter());
		}
		catch (NullPointerException e) { }
    }
 
    /**
     * Writes the model's sort column and direction under the names event reads back. Unlike column
     * locations, it writes even when the sort is the default.
     */
    protected void onSaveSortColumn()
    {
	    try                  // ignored while the table is not yet initialised
	            {
	        SortedTableModel tm = (SortedTableModel)getModel();
	        Element map = new MapElem();
	        map.addChild("sortcolumn", new IntegerElem(tm.getSortColumn()));
	        map.addChild("sortascending", BooleanElem.valueOf(tm.isAscendingSort()));
	        // save the sort column into the user's persistent data.
	        // key for storing the information is the setting and table key plus ".sort"
	        _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").
	        add(_setting + ((_key.length() > 0) ? "." : "") + 
	                _key.replace('.', '_') + ".sort").add(map), new MethodAdapter());
	            }
	    catch (NullPointerException e) { }
    }

    /**
     * Uses the same model-order loop as event's NullElem case, run directly because menu actions
     * fire on the event thread. The stored order is then deleted.
     */
    protected void onSetDefaultColumnLocations()
    {
        TableColumnModel tcm = getColumnModel();
        
        // re-order as default
        for (int i = 0; i < tcm.getColumnCount(); i++)
        {
            int j = convertColumnIndexToView(i);
            if (j != i)
                tcm.moveColumn(j, i);
        }
        // delete the persistent data column info for this table
        _conduit.callMethod(_persistentData, "deleteData", new ListElem().add("MarkVision").
        add(_setting + ((_key.length() > 0) ? "." : "") + 
                _key.replace('.', '_') + ".columns"), new MethodAdapter());
    }
 
    /**
     * The deletion is requested through the conduit, while the table is reset at once to the
     * model's getDefaultSortColumn and isDefaultAscendingSort.
     */
    protected void onSetDefaultSortColumn()
    {
        // delete the persistent data sort info for this table
        _conduit.callMethod(_persistentData, "deleteData", new ListElem().add("MarkVision").
        add(_setting + ((_key.length() > 0) ? "." : "") + 
                _key.replace('.', '_') + ".sort"), new MethodAdapter());
        // set the table back to the default sort column and direction
        ((SortedTableModel)getModel()).setSortColumn(((SortedTableModel)getModel()).getDefaultSortColumn(),
                                                     ((SortedTableModel)getModel()).isDefaultAscendingSort());
    }
}
