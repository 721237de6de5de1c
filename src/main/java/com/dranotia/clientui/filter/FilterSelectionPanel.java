package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a combo box with the none entry, the temporary entry and every saved global filter, plus
 * an Edit button. Choosing an entry sends that filter's settings string to listeners through
 * eventOccurred. As an EventListener it also receives the global filter list whenever that list
 * changes.
 */
public class FilterSelectionPanel extends MVPanel implements EventListener, ActionListener
{
    /***************************************************************************
    * Constructs a new <CODE>FilterSelectionPanel</CODE>.
    ***************************************************************************/
    public FilterSelectionPanel(OutputConduit out)
    {
        super(out);

        setLayout(
            new GridBagLayout());
        setBorder(
            BorderFactory.createEmptyBorder(5, 5, 5, 0));
        setBackground(Color.white);

        SortedComboBoxModel    m;
        
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);
        c.weighty = 1.0;
        c.gridy = 0;
        
        _filterLabel = new MVPLabel("Filter", _filters);
        c.weightx = 0.0;
        c.gridx = 0;
        add(_filterLabel, c);

        // These sizes are read while the model is still empty and then fixed, so long filter names
        // added later cannot change the combo box's layout size.
        _filters.setMinimumSize(
            _filters.getMinimumSize());
        _filters.setPreferredSize(
            _filters.getPreferredSize());
            
        // Only the two pseudo-filters are seeded here; saved filters are added by event() once the
        // persistent data is read.
        m = (SortedComboBoxModel)_filters.getModel();
        m.addItem(
            FILTERS_NONE);
        m.addItem(
            FILTERS_TEMPORARY);
        // This selection is made before the listener is attached, so it does not call
        // actionPerformed or send any settings.
        _filters.setSelectedItem(
            FILTERS_NONE);
        _filters.addActionListener(this);
        c.weightx = 1.0;
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;            
        add(_filters, c);
        
        _editButton = new MVPButton(_filtersIcon, "EditFilter");
        _editButton.addActionListener(
            new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        onEdit(false);
                    }
                }
            );
        // The name is lowercased so the prefix checks match however the JVM capitalises it.
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();
        if (osName.startsWith("hp-ux") || osName.startsWith("aix") || 
            osName.startsWith("linux")) 
        {
            _editButton.setPreferredSize(new Dimension(43, 40));
        }
        else
        {        
            _editButton.setPreferredSize(new Dimension(28, 25));
        }
        // The Edit button starts disabled because the initial selection is the none entry.
        _editButton.setEnabled(false);
        c.weightx = 0.0;
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        add(_editButton, c);
    }
    
    /***************************************************************************
    * Called when a filter is selected from the filter list.
    **************************************************************************/
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        
        String filter = (String)_filters.getSelectedItem();
        
        // The first time the temporary entry is chosen, the editor opens before anything is
        // applied. After one confirmed edit, choosing it again just sends the stored temporary
        // settings.
        if (!_temporaryEdited && filter.equals(FILTERS_TEMPORARY))
        {
            // The dialog is opened later on the event thread, so the combo box finishes
            // dispatching the current selection first.
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Pop up an edit filter dialog.
                        if (onEdit(true))
                        {   
                            _temporaryEdited = true;
                            _currentSelection = FILTERS_TEMPORARY;
                            
                            // Enable the edit button we just popped up the edit
                            // filter dialog.
                            _editButton.setEnabled(true);
                        }
                        else
                        {
                            // Set the filter list back to the current 
                            // selection, without notifying action listeners.
                            _filters.removeActionListener(FilterSelectionPanel.this); 
                            _filters.setSelectedItem(_currentSelection);
                            _filters.addActionListener(FilterSelectionPanel.this);
                        }
                    }
                }
            );
        }
        else
        {    
            // The last applied choice is remembered so a cancelled temporary edit can restore it.
            _currentSelection = filter;
        
            // Edit is never enabled for none. It is always enabled for temporary, and for a saved
            // filter only when the filters privilege is held.
            _editButton.setEnabled(!filter.equals(FILTERS_NONE) && 
                (filter.equals(FILTERS_TEMPORARY) ||  _hasFiltersPrivilege));
            
            if (filter.equals(FILTERS_NONE))
            {
                // For none, the literal settings "true\n" are sent instead of a stored filter.
                eventOccurred(this, new String("true\n"), MVEventListener.EVENT_SELECTION); 
            }
            else if (filter.equals(FILTERS_TEMPORARY))
            {
                eventOccurred(this, _temporarySettings, MVEventListener.EVENT_SELECTION);
            }
            else
            {
                // This is a reverse lookup from display name to id. If two saved filters share a
                // name, whichever the Hashtable enumerates first wins, and that order is
                // unspecified.
                Enumeration e = _savedFilters.keys();
                String      id;
                
                while (e.hasMoreElements())
                {
                    id = (String)e.nextElement();
                    
                    if (_savedFilters.get(id).equals(filter))
                    {
                        // Each child of the settings element adds one line. For example, children
                        // "a" and "b" give "a\nb\n".
                        Element filt = (Element)_savedSettings.get(id);
                        
                        String settings = "";
                        
                        ElementIterator i = filt.iterator();
                        
                        while (i.hasNext())
                        {
                            settings += i.next().stringValue() + 
                                "\n";
                        }
                        
                        eventOccurred(this, settings, MVEventListener.EVENT_SELECTION);
                        // If no saved filter has the selected name, no event is sent.
                        break;
                    }
                }
            }
        }
    }
    
    /***************************************************************************
    * Called when we find out that filter settings have changed.
    **************************************************************************/
    @Override
    public void event(String object, String property, 
                      final Element filters)
    {
        // Find out what filter we should be set to after we update the filter
        // list, either by convert the user's selection (a filter name) to an id
        // or by using the name of a literal filter string.
        String currentFilter = (String)_filters.getSelectedItem();
        String filter;
        
        if (currentFilter.equals(FILTERS_NONE) || 
            currentFilter.equals(FILTERS_TEMPORARY))
        {
            filter = currentFilter;
        }
        else
        {
            String filterId = "";
            Enumeration e = _savedFilters.keys();
            
            while (e.hasMoreElements() && filterId == "")
            {
                String id = (String)e.nextElement();
                
                if (_savedFilters.get(id).equals(currentFilter))
                {
                    filterId = id;
                }
            }
            
            // The remembered id is looked up in the new list, so a renamed filter stays selected
            // under its new name. If the lookup throws, selection becomes null and later falls
            // back to none.
            try
            {
                filter = filters.getChild(filterId).getChild(
                    "name").stringValue();
            }
            catch (ObjectStoreException ex)
            {
                filter = null;
            }
        }
        
        // Clear both our filter hash tables.
        _savedFilters.clear();
        // Both tables are emptied so that filters missing from the new element disappear.
        _savedSettings.clear();
        
        Enumeration e = filters.getChildNames();
        
        // Fill up the filter hashtable with the new filters.
        while (e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            
            // Both tables use the child name as the key. One maps it to the display name, the
            // other to the settings element that actionPerformed turns into lines.
            _savedFilters.put(name, filters.getChild(name).getChild(
                "name").stringValue());
            _savedSettings.put(name, filters.getChild(name).getChild(
                "settings"));
        }
        
        // This final copy is needed so the Runnable can capture the resolved selection.
        final String selection = filter;
     
        SwingUtilities.invokeLater(
            new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Removed action listener so we don't switch to "<none>"
                        // all the time.
                        _filters.removeActionListener(FilterSelectionPanel.this);
                        
                        SortedComboBoxModel m = 
                            (SortedComboBoxModel)_filters.getModel();
                            
                        // Clear out the items, but leave <none> in there in case
                        // we have no filers.
                        m.removeAllItems();    
                        // removeAllItems also removed the pseudo-entries, so they are put back
                        // ahead of the saved filters.
                        m.addItem(FILTERS_NONE);
                        m.addItem(FILTERS_TEMPORARY);
                        
                        Enumeration enumeration = 
                            _savedFilters.elements();
                                                
                        while (enumeration.hasMoreElements())
                        {
                            m.addItem(enumeration.nextElement());
                        }   
                            
                        // If the current filter was a temporary filter, we
                        // need to set the currently selected item before
                        // adding the action listener, otherwise we get
                        // switched to "<none>" all the time.
                        if (selection != null && selection.equals(FILTERS_TEMPORARY))
                        {
                            _filters.setSelectedItem(selection);
                            _filters.addActionListener(FilterSelectionPanel.this);
                        }
                        else
                        {
                            // Here the listener is attached before selecting, so the selection
                            // runs actionPerformed. That resends the chosen filter's settings and
                            // updates the Edit button and the current selection.
                            _filters.addActionListener(FilterSelectionPanel.this);
                            
                            // If the filter that was selected before was deleted,
                            // then use <none>.  Otherwise use the appropriate 
                            // name.
                            _filters.setSelectedItem(selection != null ? selection : FILTERS_NONE);
                        }                              
                    }
                }
            );
    }
    
    /***************************************************************************
    * Called to initialize the panel when it is activated.
    **************************************************************************/
    @Override
    public void initialize()
    {
        // Any conduit failure in this block disables the whole panel instead of leaving it half
        // initialized.
        try
        {
            try
            {
                // Find out if we have filter privilege.
                String user = _conduit.callRule("GetCurrentUser").stringValue();
            
                // Checking user-specific privileges first.
                try
                {
                    _conduit.callMethod(user, "getPrivilege", 
                        new ListElem().add("Filters"));
                    // Privilege is taken from the call completing without a MethodException; the
                    // returned value is not used.
                    _hasFiltersPrivilege = true;
                }
                catch (MethodException e)
                {
                    // Either the username is invalid or the user has no
                    // privilege.  Now we check group privileges.
                    Element user_groups = _conduit.callMethod(user, 
                        "getGroups");
                    
                    if (user_groups.getNumChildren() > 0)
                    {
                        // Check whether the user's first group has privilege.
                        try
                        {
                            // Only the first group is checked; privileges of any further groups
                            // are ignored.
                            _conduit.callMethod(
                                user_groups.getChild(0).stringValue(), 
                                "getPrivilege", new ListElem().add("Filters"));
                            _hasFiltersPrivilege = true;
                        }
                        catch (MethodException e2)
                        {
                            _hasFiltersPrivilege = false;
                        }
                    }
                    else
                    {
                        // The user belongs to no group, so we assume that
                        // we don't have any sort of privilege.
                        _hasFiltersPrivilege = false;
                    }
                }
            }
            catch (RuleException e)
            {
                // A RuleException anywhere in the privilege check grants the privilege.
                _hasFiltersPrivilege = true;
            }
                
            // Get the persistent data handle for global filters.
            _persistentGlobalData = _conduit.callRule(
                "GetPersistentData", new ListElem().add("global")).stringValue();
                
            // Attach ourself to the persistent data's filter proprerty so that
            // we can be updated when the list of filter changes.
            _conduit.addObserver(
                _persistentGlobalData, "MarkVision.Filters", this);
            
            // Now we need to explicitly send our object ourself a persistent
            // data changed event because sometimes we can be created after
            // the persistent data object issues its first filter list changed
            // event.
            try
            {
                event(
                    _persistentGlobalData, 
                    "MarkVision.Filters", 
                    _conduit.callMethod(
                        _persistentGlobalData, "getData", 
                        new ListElem().add("MarkVision").add("Filters"))
                );
            }
            catch (MethodException e)
            {
                // The filter list could not be read; keep the current list.
            }
            
            // Get the persistent data handle for user filters.
            _persistentUserData = _conduit.callRule(
                "GetPersistentData", new ListElem().add("user")).stringValue();
            
            // Retrieve the temporary filter settings.
            try
            {
                // If this read fails, the temporary settings keep their initial value "false\n".
                _temporarySettings = _conduit.callMethod(_persistentUserData, 
                    "getData", new ListElem().add("MarkVision").add(
                    "FilterSelectionPanel")).stringValue();    
            }
            catch (MethodException e)
            {
                // It may or may not exist.  No filters not a big deal.
            }
        }
        catch (OutputConduitException e)
        {
            // setEnabled is queued onto the event thread because initialize may run on another
            // thread.
            SwingUtilities.invokeLater(
                new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setEnabled(false);
                        }
                    }
                );
        }
    }
    
    /**
     * Enables or disables this <code>FilterSelectionPanel</code> and its
     * controls.
     *
     * @param enabled <code>true</code> to enable the panel; <code>false</code>
     *                otherwise.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        _filterLabel.setEnabled(enabled);
        _filters.setEnabled(enabled);
        
        // The button is enabled only when the panel is enabled, the selection is not none and the
        // filters privilege is held.
        _editButton.setEnabled(
            enabled && 
            !_currentSelection.equals(FILTERS_NONE) &&
            _hasFiltersPrivilege
        );  
    }
    
    /***************************************************************************
    * Called to clean up when the panel is deactivated.
    **************************************************************************/
    @Override
    public void shutDown()
    {
        try
        {
            _conduit.removeObserver(
                _persistentGlobalData, "MarkVision.Filters", this, 
                new RemoveObserverAdapter()
            );
        }
        catch (NullPointerException e)
        {
            // Just in case _conduit was never set.
        }
    }
    
    /***************************************************************************
    * Called when the user has hit the Edit button to edit the current filter.
    **************************************************************************/
    @SuppressWarnings("deprecation")
	protected boolean onEdit(boolean loadAndSaveTemporary)
    {
        // Returns true only when the dialog was closed with OK. It returns false for none, for a
        // name with no saved filter, or for a cancel.
        String    filter = (String)_filters.getSelectedItem();
        Hashtable filterSettings;
        
        if (filter.equals(FILTERS_TEMPORARY))
        {
            filterSettings = new Hashtable(3);
            
            filterSettings.put("Settings", _temporarySettings);
            filterSettings.put("LoadAndSave", new Boolean(true));
            // EnableOk follows the caller: true from the first selection of the temporary entry,
            // false from the Edit button.
            filterSettings.put("EnableOk", new Boolean(loadAndSaveTemporary));
            filterSettings.put("AllowFalse", new Boolean(false));
            
            // Any ancestor that is not a JFrame is cast to JDialog, so the panel must sit inside
            // one of those two window types.
            Container topLevelAncestor = getTopLevelAncestor();
            FilterDialog filterDialog;
            
            if (topLevelAncestor instanceof JFrame)
            {
                filterDialog = new FilterDialog(
                    _conduit, (JFrame)topLevelAncestor, 
                    FILTERS_TEMPORARY, filterSettings, 
                    "tips_folder_filter");                
            }
            else
            {
                filterDialog = new FilterDialog(
                    _conduit, (JDialog)topLevelAncestor, 
                    FILTERS_TEMPORARY, filterSettings, 
                    "tips_folder_filter");                
            }
                        
            filterDialog.show();
            
            // The result is read right after show() returns.
            if (filterDialog.okPressed())
            {
                _temporarySettings = 
                    filterDialog.getFilters();
                    
                // Saved under the user's persistent data so that initialize reloads it as the
                // temporary settings.
                _conduit.callMethod(_persistentUserData, "putData", 
                    new ListElem().add("MarkVision").add(
                        "FilterSelectionPanel").add(_temporarySettings),
                    new MethodAdapter());
                    
                // Notify our listeners of the new settings.
                eventOccurred(this, new String(_temporarySettings), MVEventListener.EVENT_SELECTION);
                
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            Enumeration e = _savedFilters.keys();
            String      id;

            while (e.hasMoreElements())
            {
                id = (String)e.nextElement();
                
                if (_savedFilters.get(id).equals(filter))
                {
                    filterSettings = new Hashtable(2);
                        
                    // The saved filter is passed to the editor by id, not by display name.
                    filterSettings.put("Target", id);
                    filterSettings.put("Apply", new Boolean(false));
                        
                    Container topLevelAncestor = getTopLevelAncestor();
                    MVDialog filterDialog;
                    
                    if (topLevelAncestor instanceof JFrame)
                    {
                        filterDialog = new MVDialog(
                            (JFrame)topLevelAncestor, _conduit, 
                            _conduit.requestVisualProxy(
                                "clientui.filter.FilterPanel", filterSettings), 
                            MVDialog.TYPE_OKCANCEL);
                    }
                    else
                    {
                        filterDialog = new MVDialog(
                            (JDialog)topLevelAncestor, _conduit, 
                            _conduit.requestVisualProxy(
                                "clientui.filter.FilterPanel",
                                    filterSettings), MVDialog.TYPE_OKCANCEL);
                    }
                    
                    // Listen to the dialog's events 4 through 8.
                    for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
                    {
                        filterDialog.registerForEvent(i, this);
                    }
                    
                    filterDialog.registerForEvent(MVEventListener.EVENT_BUSY, this);
                    
                    filterDialog.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
                    
                    filterDialog.show();
                    
                    return filterDialog.okPressed();
                }
            }               
        }
        
        // Reached when none is selected or no saved filter has the selected name.
        return false;
    }
    //--------------------------------------------------------------------------  
      
    static ImageIcon _filtersIcon;
    
    static
    {
        try
        {
            _filtersIcon = new ImageIcon(
                ImageLoader.getImage("/graphics/filter.gif"));                    
        }
        catch (IOException e)
        {
            // A load failure is only logged, so the class still loads and the Edit button is built
            // with a null icon.
            System.err.println("Error loading FindFolders images: " + 
                e.getMessage());
        }
    }
    //--------------------------------------------------------------------------
      
    // The <None> filter.
    static  String FILTERS_NONE = 
        "<" + _labels.getString("None") + ">";
    
    // The <Temporary> filter.
    static String FILTERS_TEMPORARY = 
        "<" + _labels.getString("Temporary") + ">";
    //--------------------------------------------------------------------------
    
    // Label for the filters combo box.
    MVPLabel _filterLabel;
    
    // The combo box containing the various filters.
    MVPComboBox _filters = 
        new LimitedWidthComboBox(new SortedComboBoxModel());
    
    // Button for editing the current filter.
    MVPButton _editButton;
    
    // Flag determining if we have filter privilege or not.
    boolean _hasFiltersPrivilege = false;
    
    // Persistent (global) changes that we will listen to for filter changes.
    String _persistentGlobalData;
    
    // The persistent object in the user store.
    String _persistentUserData;
    
    // Filter names and settings.
    Hashtable _savedFilters  = new Hashtable(10);
    /**
     * Uses the same keys as _savedFilters; each value is the settings element, whose children are
     * the settings lines.
     */
    Hashtable _savedSettings = new Hashtable(10);
    
    // The current temporary settings (or default, initially).
    String _temporarySettings = "false\n";
    
    // Did the user edit the temporary filter at any time?
    boolean   _temporaryEdited = false;
    
    // What is the current selection?
    String _currentSelection = FILTERS_NONE;
}
