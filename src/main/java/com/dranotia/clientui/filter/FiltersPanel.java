package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ListElem;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Lists the saved global filters by name and deletes them from the global persistent data. It is
 * refreshed whenever that filter data changes.
 */
public class FiltersPanel extends ListManagementPanel implements EventListener
{
    /***************************************************************************
    * Constructs a new <CODE>FiltersPanel</CODE>.
    ***************************************************************************/
    public FiltersPanel(OutputConduit out)
    {
        super(out, "NewFilter", "NewFilter", "Filters", "FilterList");
    }
    
    /***************************************************************************
    * Called when we find out that filter settings have changed.
    **************************************************************************/
    @Override
    public void event(String object, String property, final Element filters)
    {
        // Builds a map from each filter's id to its display name for updateItemList.
        HashMap names = new HashMap(filters.getNumChildren() + 1);
        Enumeration e = filters.getChildNames();
        
        while (e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            
            names.put(name, filters.getChild(name).getChild("name").stringValue());
        }
       
        updateItemList(names);
    }
    
    /***************************************************************************
    * Called to initialize the panel when it is activated.
    **************************************************************************/
    @Override
    public void initialize()
    {
        try
        {
            
                // Get the persistent data handle for global filters.
            _persistentData = _conduit.callRule(
                "GetPersistentData", new ListElem().add("global")).stringValue();
        
            // Attach ourself to the persistent data's filter proprerty so that
            // we can be updated when the list of filter changes.
            _conduit.addObserver(
                _persistentData, "MarkVision.Filters", this);
            
            // Now we need to explicitly send our object ourself a persistent
            // data changed event because sometimes we can be created after
            // the persistent data object issues its first filter list changed
            // event.
            try
            {
                // Reads the list once directly, because the observer alone may miss a change that
                // was reported before this panel was attached.
                event(
                    _persistentData, 
                    "MarkVision.Filters", 
                    _conduit.callMethod(
                        _persistentData, "getData", 
                        new ListElem().add("MarkVision").add("Filters"))
                );
            }
            catch (MethodException e)
            {
                // The filter list could not be read; keep the current list.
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
    
    /***************************************************************************
    * Called to clean up when the panel is deactivated.
    **************************************************************************/
    @Override
    public void shutDown()
    {
        // The superclass is shut down before the filter observer is removed.
        super.shutDown();
        
        try
        {
            _conduit.removeObserver(
                _persistentData, "MarkVision.Filters", this, 
                new RemoveObserverAdapter()
            );
        }
        catch (NullPointerException e)
        {
            // Just in case _conduit was never set.
        }
    }
        
    /***************************************************************************
    * Removes the given item from the desired list.
    * 
    * @param id      the item id.
    * @param name    the item name.
    **************************************************************************/
    @Override
    protected void removeItem(String id, String name)
    {
        String message1 = _labels.getString("RemovingFilter"); 
        String message2 = _labels.getString("FinishedRemovingFilter"); 
        String message3 = _labels.getString("ErrorRemovingFilter"); 
        
        // Progress is reported before the delete and again after it, with a different event code
        // when the delete fails.
        eventOccurred(this, message1 + ": " + name, 
        MVEventListener.EVENT_STATUSMESSAGE);
            
        try
        {
            // The key is built from the id, not the name. For example, id "f1" deletes
            // "Filters.f1".
            _conduit.callMethod(
                _persistentData, "deleteData", 
                new ListElem().add("MarkVision").add("Filters." + id)
            );
        
            eventOccurred(this, message2 + ": " + name, 
            MVEventListener.EVENT_STATUSMESSAGE);
        }
        catch (MethodException e)
        {
            eventOccurred(this, message3 + ": " + name, 
            MVEventListener.EVENT_ERRORMESSAGE);
        }    
    }
    //--------------------------------------------------------------------------
    
    String _persistentData;
    //--------------------------------------------------------------------------
}
