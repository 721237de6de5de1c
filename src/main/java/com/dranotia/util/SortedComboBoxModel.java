package com.dranotia.util;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;

/**
 * The selection is kept here while the contents come from SortedListModel; the
 * MutableComboBoxModel editing methods do nothing.
 */
public class SortedComboBoxModel extends SortedListModel implements MutableComboBoxModel
{
    /**
     * Set the value of the selected item. The selected item may be null.
     *
     * @param anObject The combo box value or null for no selection.
     */
    public void setSelectedItem(Object anObject)
    {
        _selected = anObject;

        try
        {
            // Indexes -1, -1 mark a change of selection rather than of the list; listener
            // exceptions are swallowed, and the selection is already stored.
            fireListDataEvent(new ListDataEvent(this,
                                                    ListDataEvent.CONTENTS_CHANGED, -1, -1));
        }
        catch(Exception e)
        {}
    }



    /**
     * Not supported; does nothing.
     */
    public void addElement(Object anObject)
    {
    }




    /**
     * Not supported; does nothing.
     */
    public void insertElementAt(Object anObject, int index)
    {
    }


    /**
     * Return the selected item
     */
    public Object getSelectedItem()
    {
        return _selected;
    }


    /**
     * Not supported; does nothing.
     */
    public void removeElement(Object anObject)
    {
    }



    /**
     * Not supported; does nothing.
     */
    public void removeElementAt(int index)
    {
    }


    Object    _selected = null;
}
