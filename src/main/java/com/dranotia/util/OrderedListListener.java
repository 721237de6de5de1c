package com.dranotia.util;

/**
 * Notified after an item has moved one place up or down and has been reselected.
 */
public interface OrderedListListener
{
   /**
    * Callback when the item is moved to a different position in list
    */
    public void itemReordered(OrderedList list, Object reorderedItem);
}
