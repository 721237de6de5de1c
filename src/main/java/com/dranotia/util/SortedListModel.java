package com.dranotia.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides a ListModel, with more capability, for containing
 * the listing of data.
 * 
 */
public class SortedListModel implements ListModel, ListSelectionModel
{
    /** Contains the data items that this model contains */
    SortedLinkedList _objects = new SortedLinkedList();
    
    /** Contains the list of selected objects */
    LinkedList _selected = new LinkedList();

    /** Holds the class of the first item added to the model */
    Class _class = null;
    
    /** Contains the list of objects that are currently listening for 
     * list data change events */
    LinkedList _dataListeners = new LinkedList();
    
    /** Contains the list of objects that are currently listening for
     * list selection change events */
    LinkedList _selectionListeners = new LinkedList();

    /** Holds the anchor item for the model */    
    Object _anchor = null;
    
    /** Holds the lead item for the model */
    Object _lead = null;
    
    /** Holds whether or not selection is currently being adjusted */
    boolean _isAdjusting = false;
    
    /** Keeps track of the minimum selection index for the current "clump" */
    int _minimumUpdate = -1;
    
    /** Keeps track of the maximum selection index for the current "clump" */
    int _maximumUpdate = -1;
    
    /** This variable holds the selection mode to allow dynamic control of how
     * selection will be done between interval selection, single selection, or
     * multiple selection. */
    int _mode = MULTIPLE_INTERVAL_SELECTION;

    /** 
     * This method adds an element to this model creating it in the linked list 
     * and then notifying listeners of the change.
     * @param object the item to be added 
     */
    public void addItem(Object object)
    {
        // The index is read back from the list after the add rather than assumed to be the old
        // size.
        _objects.add(object);
        int index = _objects.indexOf(object);
        
        // Only the first item ever added sets _class; later items never change it.
        if (_class == null)
            _class = object.getClass();

        fireListDataEvent(new ListDataEvent(this, 
                ListDataEvent.INTERVAL_ADDED, index, index));    
    }    

    /** 
     * Adds multiple elements at once rather than one by one
     * @param newelements a list of elements to be added 
     */
    public void addItems(Vector newelements)
    {
        // -1 means no index seen yet; the "== -1" tests below let the first index replace it.
        int min = -1;
        int max = -1;
        
        for (Enumeration items = newelements.elements(); items.hasMoreElements();) 
        {
            Object object = items.nextElement();
            int index;
            
            _objects.add(object);
                        
            index = _objects.indexOf(object);
            // Example: items landing at 4, 1 and 7 give min 1 and max 7, reported in one
            // CONTENTS_CHANGED event for 1..7.
            if (min > index || min == -1)
                min = index;
            
            if (max < index || max == -1)
                max = index;
            
            if (_class == null)
                _class = object.getClass();
        }

        // On AIX, skip the update when nothing was added
        if (min != -1 || !(System.getProperty("os.name").startsWith("AIX")))
            fireListDataEvent(new ListDataEvent(this, 
                    ListDataEvent.CONTENTS_CHANGED, min, max));
        
    }

    /** 
     * This method allows listeners to register with this class to know when
     * items are added or removed from the list.
     * @param listener the listener to be registered
     */
    public void addListDataListener(ListDataListener listener)
    {
        _dataListeners.add(listener);
    }

    /** 
     * This method allows listeners to register with this class to know when
     * items are selected or unselected within the list.
     * @param listener the listener to be registered
     */
    public void addListSelectionListener(ListSelectionListener listener)
    {
        _selectionListeners.add(listener);        
    }
    
    /** 
     * This method is used to add a range of elements to the list of selected
     * objects.
     * @param index0 one end of the range of items that are to be selected
     * @param index1 the other end of the range of items that are to be selected
     */
    public void addSelectionInterval(int index0, int index1)
    {
        // The cases fall through on purpose. SINGLE_SELECTION narrows the range to index1, then
        // clears, then adds. SINGLE_INTERVAL_SELECTION clears and then adds.
        // MULTIPLE_INTERVAL_SELECTION only adds. For any other mode value nothing is selected and
        // no event is fired.
        switch(_mode)
        {
            case ListSelectionModel.SINGLE_SELECTION:
                index0 = index1;
            case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
                // clearSelection fires its own event for the old range before the event for the
                // new range below.
                clearSelection();
            case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
                int i;
                
                int low = (index0 < index1 ? index0 : index1);
                int high = (index0 > index1 ? index0 : index1);
                
                for (i = low; i <= high; i++)
                {
                    try
                    {
                        if (!_selected.contains(_objects.get(i)))
                            _selected.add(_objects.get(i));
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                        // Do nothing!  Just skip it...
                    }
                }
                
                // Anchor and lead are stored as items, not indexes, so their reported indexes
                // follow the item if the list order changes.
                try
                {
                    _anchor = _objects.get(index0);
                    _lead = _objects.get(index1);
                }
                catch(IndexOutOfBoundsException e)
                {
                }
                
                // The event covers the whole low..high range, including indexes skipped because
                // they were past the end.
                fireListSelectionEvent(low, high);
                break;
        }
    }

    /** 
     * This method clears selection and notifies selection listeners if
     * anything was selected.
     */
    public void clearSelection()
    {
        int min, max;
        
        // No event is fired when nothing was selected.
        if (!_selected.isEmpty())
        {
            // Both bounds are computed from _selected, so they must be read before it is cleared.
            min = getMinSelectionIndex();
            max = getMaxSelectionIndex();
            
            _selected.clear();
            fireListSelectionEvent(min, max);
        }
    }

    /** 
     * This method gets an anchor selection index indicating the beginning
     * of the selection or operation in the model.
     * @return the anchor's selection index
     */
    public int getAnchorSelectionIndex()
    {
        // The index is looked up on each call from the stored anchor item.
        if (_anchor != null)
            return _objects.indexOf(_anchor);
        else
            return -1;
    }

    /** 
     * This method returns the element of the list at the specified index.
     * @param index the index of an item in the list
     * @return the item at the specified index, or null for a negative index
     */
    public Object getElementAt(int index)
    {
        // A negative index returns null without touching the list.
        if (index < 0)
            return null;

        // An out-of-range index returns a new, empty instance of the list's own class instead of
        // an element. If that class cannot be created, an error is printed and null is returned.
        try
        {
            return _objects.get(index);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // Out of range: hand back a fresh, empty list instance instead
            try
            {
                return (Object) _objects.getClass().newInstance();
            }
            catch(InstantiationException exc)
            {
                System
                        .err
                        .println("Error creating sorted list object: " + exc.getClass().getName() + 
                                "-" + exc.getMessage());
            }
            catch(IllegalAccessException exc)
            {
                System
                        .err
                        .println("Error creating sorted list object: " + exc.getClass().getName() + 
                                "-" + exc.getMessage());
            }
            return null;
        }
        catch(IndexOutOfBoundsException e)
        {
            try
            {
                return (Object) _objects.getClass().newInstance();
            }
            catch(InstantiationException exc)
            {
                System
                        .err
                        .println("Error creating sorted list object: " + exc.getClass().getName() + 
                                "-" + exc.getMessage());
            }
            catch(IllegalAccessException exc)
            {
                System
                        .err
                        .println("Error creating sorted list object: " + exc.getClass().getName() + 
                                "-" + exc.getMessage());
            }
            return null;
        }
    }

    /**
     * This method will get the index of the specified object in the list
     * @param object the item to look up
     * @return the index of the item, or -1 if it is not in the list
     */
    public int getIndexOf(Object object)
    {
        return _objects.indexOf(object);
    }

    /** 
     * This method gets the lead selection index indicating the item that is 
     * selected and the culmination of the current operation.
     * @return the lead item's selection index
     */
    public int getLeadSelectionIndex()
    {
        if (_lead != null)
            return _objects.indexOf(_lead);
        else
            return -1;
    }

    /** 
     * This method gets the maximum selection index of the current selection
     * @return the maximum selection of the selected value's index
     */
    public int getMaxSelectionIndex()
    {
        // Each selected item is looked up in _objects, so the cost grows with selection size times
        // list size. An empty selection returns -1.
        Iterator indices = _selected.iterator();
        int max = -1;

        // Iterate through list of selected
        while(indices.hasNext())
        {
            // Get the next index, get the max of the current and the next
            // keeping the highest value
            int next = _objects.indexOf(indices.next());

            // Example: selected items at indexes 5, 2 and 9 give a maximum of 9.
            if ((next > max) || (max == -1))
                max = next;
        }

        return max;
    }

    /** 
     * This method gets the minimum selection index of the current selection
     * @return the minimum selection of the selected value's index
     */
    public int getMinSelectionIndex()
    {
        Iterator indices = _selected.iterator();
        int min = -1;

        // Iterate through list of selected
        while(indices.hasNext())
        {
            // Get the next index, get the min of the current and the next
            // keeping the lowest value
            int next = _objects.indexOf(indices.next());

            // Example: selected items at indexes 5, 2 and 9 give a minimum of 2.
            if ((next < min) || (min == -1))
                min = next;
        }

        return min;
    }

    /** 
     * This method accesses the current mode of selection that has been
     * specified
     * @return current selection mode for the model
     */
    public int getSelectionMode()
    {
        return _mode;
    }

    /** 
     * This method returns the number of items that are currently contained within
     * the model.  It gets this information from the model itself.
     * @return size of the ListModel
     */
    public int getSize()
    {
        return _objects.size();
    }

    /** 
     * This method is used to determine if the model is currently making changes.
     * @return flag indicating if the selection of list is being modified
     */
    public boolean getValueIsAdjusting()
    {
        return _isAdjusting;
    }

    /** 
     * This method does nothing.
     * @param index0 the beginning of a range of values inserted into the model
     * @param index1 the end of a range of values inserted into the model
     * @param before <CODE>true</CODE> if the range will be inserted before the index
     */
    public void insertIndexInterval(int index0, int index1, boolean before)
    {
    }

    /**
     * This method returns true if the item at a specified index is selected.
     * @param index the indicated item to be checked for inclusion in the list
     */
    public boolean isSelectedIndex(int index)
    {
        // Make sure we don't get a bogus lookup
        if (index < 0 || index >= _objects.size())
            return false;

        // contains uses equals, so an equal but distinct object counts as selected.
        return _selected.contains(_objects.get(index));
    }

    /**
     * This method returns true if the selection is empty.
     * @return true if the selection has no items
     */
    public boolean isSelectionEmpty()
    {
        return _selected.isEmpty();
    }

    /**
     * This method removes all elements and registers data change events
     */
    public void removeAllItems()
    {
        // Iterate over a copy because removeSelection removes from _selected. Removing from the
        // live list while iterating it would throw ConcurrentModificationException. Each removal
        // fires its own selection event.
        for(Object removed:(LinkedList)_selected.clone())
        {
            removeSelection(_objects.indexOf(removed),_objects.indexOf(removed));
        }
        
        // Items are cleared only after the selection, so indexOf can still find each selected item
        // above.
        int size = _objects.size();
        
        _objects.clear();
        
        if (size >= 0)
            fireListDataEvent(new ListDataEvent(this, 
                    ListDataEvent.INTERVAL_REMOVED, 0, Math.max(
                            (size - 1), 0)));
    }

    /**
     * This method does nothing.
     * @param index0 the beginning of the indicated range of indices
     * @param index1 the end of the indicated range of indices
     */
    public void removeIndexInterval(int index0, int index1)
    {

    }

    /**
     * This method removes the specified item and registers data change events.
     * @param obj the item to be removed
     */
    public boolean removeItem(Object obj)
    {
        if (_objects.contains(obj))
        {
            // The index is taken before removal so the event reports the position the item had.
            int index = _objects.indexOf(obj);
            
            // The selection is dropped while the item is still in the list, because
            // removeSelection looks items up by index.
            if (_selected.contains(obj))
                removeSelection(index, index);
            
            _objects.remove(obj);
            
            // On AIX no removal event is sent when the list becomes empty.
            if (_objects.size() > 0 || !(System.getProperty("os.name").startsWith("AIX")))
                fireListDataEvent(new ListDataEvent(this, 
                        ListDataEvent.INTERVAL_REMOVED, index, index));

            return true;
        }
        
        return false;
    }

    /** 
     * This method removes the specified listener from the data change event 
     * registrations.
     * @param listener the listener to be removed
     */
    public void removeListDataListener(ListDataListener listener)
    {
        _dataListeners.remove(listener);
    }

    /** 
     * This method removes the specified listener from the selection change event
     * registrations.
     * @param listener the listener to be removed
     */
    public void removeListSelectionListener(ListSelectionListener listener)
    {
        _selectionListeners.remove(listener);
    }

    /** 
     * This method removes the values at one end of the list or to the other end
     * @param index0 one end of a range of indices to remove
     * @param index1 the other end of the range to remove
     */
    public void removeSelectionInterval(int index0, int index1)
    {
        removeSelection(index0, index1);
    }

    /**
     * This method is used to set the anchor index, but only if it is not an 
     * invalid index.
     * @param index the index where the anchor index should be selected
     */
    public void setAnchorSelectionIndex(int index)
    {
        // An index outside 0..size-1 leaves the anchor unchanged.
        if ((index >=0) && (index < _objects.size()))
            _anchor = _objects.get(index);
    }

    /** 
     * This method is used to set an item in the list as having changed.  This
     * method preserves selection by reselecting the new changed item.
     * @param obj the item that has changed
     */
    public void setItemChanged(Object obj)
    {
        boolean reselect;
        
        // While adjusting, selection events from the remove and add still go out flagged as
        // adjusting, and their ranges are merged. Turning adjusting off at the end sends one event
        // for the merged range.
        setValueIsAdjusting(true);

        // Selection must be read before removeItem, which clears it for this item.
        reselect = isSelectedIndex(getIndexOf(obj));
        
        // Removing and re-adding lets the changed item take a new position in the list.
        if (removeItem(obj))
        {
            addItem(obj);

            // Reselect obj after insertion
            if (reselect)
            {
                // The index is read again because the re-added item may sit somewhere else now.
                int index = getIndexOf(obj);

                addSelectionInterval(index, index);
            }
        }
        
        setValueIsAdjusting(false);        
    }

    /** 
     * This method is used to set the lead selection index as the one specified
     * @param index the index of the item to set lead selection
     */
    public void setLeadSelectionIndex(int index)
    {
        _lead = _objects.get(index);
    }

    /**
     * Sets the selection interval to that specified
     * @param index0 one of the range of items that defines a selection
     * @param index1 the other of the range of items that defines a selection
     */
    public void setSelectionInterval(int index0, int index1)
    {
        // clearSelection and addSelectionInterval each fire their own event.
        clearSelection();
        addSelectionInterval(index0, index1);
    }

    /** 
     * This method sets the current selection mode using int constants to set
     * single, multiple, or batch selection modes.
     * @param mode an integer specifying the mode to set the selection algorithm to
     */
    public void setSelectionMode(int mode)
    {
        _mode = mode;
    }

    /** 
     * This method sets that the model is currently adjusting the values of selection
     * @param adjust the flag indicating whether or not the model is adjusting
     */
    public void setValueIsAdjusting(boolean adjust)
    {
        // Turning adjusting off with a pending range fires it with _isAdjusting false, which also
        // resets the range to -1.
        _isAdjusting = adjust;
        
        // We're done, so give 'em what they need
        if (!_isAdjusting && _minimumUpdate != -1)
            fireListSelectionEvent(_minimumUpdate, _maximumUpdate);
    }

    /** 
     * This method notifies all listeners of data change events
     * @param e the data event that needs delivered
     */
    protected void fireListDataEvent(ListDataEvent e)
    {
        // For each listener in the list of listeners
        for (Iterator i = _dataListeners.iterator(); i.hasNext();)
        {
            ListDataListener listener = (ListDataListener)i.next();

            // Call the method in the interface that corresponds to the event
            // type; unknown types are skipped
            switch(e.getType())
            {
                case ListDataEvent.CONTENTS_CHANGED:
                    listener.contentsChanged(e);
                    break;

                case ListDataEvent.INTERVAL_ADDED:
                    listener.intervalAdded(e);
                    break;

                case ListDataEvent.INTERVAL_REMOVED:
                    listener.intervalRemoved(e);
                    break;
            }
        }
    }

    /** 
     * This method notifies all listeners of selection events
     * @param index0 benchmark for setting the range of events that have changed
     * @param index1 benchmark for setting the range of events that have changed
     */
    protected void fireListSelectionEvent(int index0, int index1)
    {
        // Each listener gets its own event object.
        Iterator listeners = _selectionListeners.iterator();

        // For each listener in the list of listeners
        while (listeners.hasNext())
            ((ListSelectionListener)listeners.next()).valueChanged(
                    new ListSelectionEvent(this, index0, index1, _isAdjusting));

        // If we're still adjusting values, update our minimum and maximum
        // values for selection to broadcast when finished
        if (_isAdjusting)
        {
            // Merges the new range into the pending one, with -1 meaning none pending. Example:
            // pending 3..5 and a new event 1..4 give 1..5.
            _minimumUpdate = _minimumUpdate != -1 && _minimumUpdate < index0 ? 
                    _minimumUpdate : index0;
            _maximumUpdate = _maximumUpdate != -1 && _maximumUpdate > index1 ? 
                    _maximumUpdate : index1;
        }
        else
            // We're done, so reset things for the next round
            _minimumUpdate = _maximumUpdate = -1;
    }

    /** 
     * This method is used to remove items from a selection
     * @param index0 benchmarking index for removal of selected items
     * @param index1 benchmarking index for the other end of the range of removal
     */
    protected void removeSelection(int index0, int index1)
    {
        int i;
        
        int low = index0 < index1 ? index0 : index1;
        int high = index0 > index1 ? index0 : index1;
        
        // The event below covers the whole range even when no item in it was selected.
        for (i = low; i <= high; i++)
        {
            try
            {
                _selected.remove(_objects.get(i));
            }
            catch(IndexOutOfBoundsException e)
            {
            }
        }
        
        fireListSelectionEvent(low, high);            
    }
}
