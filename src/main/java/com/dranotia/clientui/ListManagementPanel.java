/*
 * Base Swing panel that shows a single-selection list of items keyed by id, with New, Copy and
 * Remove buttons, and turns each settled selection into an EVENT_OPEN event carrying the selected
 * id or an empty string. Subclasses fill the list through addItem, updateItem, updateItemList and
 * removeItem, and they implement removeItem(id, name), which runs on the conduit. New and Copy add
 * a placeholder entry held in _newItem, which keeps New and Copy disabled. A later EVENT_OPEN from
 * another initiator with a non-empty id commits the placeholder. An empty id or a different
 * selection aborts it. List changes are queued with SwingUtilities.invokeLater, and the panel
 * detaches itself as selection listener while it re-sorts entries, so edits do not raise events.
 */
package com.dranotia.clientui;

import com.dranotia.util.SortedListModel;
import com.dranotia.util.VertListPanelWrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ListManagementPanel extends MVPanel implements ListSelectionListener {
	private static final Log log = LogFactory.getLog(ListManagementPanel.class);
    /**
     * Holds every committed entry by id; the pending _newItem is in the list model but joins this
     * map only when committed.
     */
    protected HashMap<String, Item> _items = new HashMap<String, Item>(20);
    protected VertListPanelWrap _itemList;
    /**
     * Non-null while a New or Copy entry is uncommitted; setEnabled then keeps New (button 0) and
     * Copy (button 1) disabled.
     */
    protected Item _newItem = null;
    /**
     * Set when a removal is posted and cleared by removeItem(id) or updateItemList; while set,
     * Remove (button 2) stays disabled.
     */
    boolean _removingItem = false;
    String _newItemDisplay;
    String _newItemKey;
    final String osName = System.getProperty("os.name").toLowerCase();
    
    protected ListManagementPanel(OutputConduit conduit, String newItemKey, String newItemName, String listName, String removeConfirm) {
        super(conduit);
        
        // Placeholder name for pending entries, for example a label "Item" becomes "<Item>".
        _newItemDisplay = "<" + _labels.getString(newItemName) + ">";
        _newItemKey = newItemKey;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        JPanel sidebar = new JPanel();
        sidebar.setLayout(new GridLayout(2, 1));

        // Button indices used by every enableButton call below are 0 New, 1 Copy, 2 Remove.
        _itemList = new VertListPanelWrap(listName, new String[]{"New", "Copy", "Remove"}, 
                           new ActionListener[]{new ActionListener() {
                                                    public void actionPerformed(ActionEvent evt) {
                                                        onNew();
                                                    }
                                                },
                                                new ActionListener() {
                                                    public void actionPerformed(ActionEvent evt) {
                                                        onCopy();
                                                    }
                                                },
                                                new ActionListener() {
                                                    public void actionPerformed(ActionEvent evt) {
                                                        onRemove();
                                                    }
                                                }},
                           new int[]{}, -1, -1, 2);
        // Nothing is selected yet, so Copy and Remove start disabled.
        _itemList.enableButton(1, false);
        _itemList.enableButton(2, false);
        JList list = _itemList.getList();
        
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object o, int index, boolean isSelected, boolean hasFocus) {
                JLabel renderer = (JLabel) super.getListCellRendererComponent(list, o, index, isSelected, hasFocus);
                renderer.setIcon(o == null ? null : ((Item) o).getIcon());
                // Off Windows, unselected rows are drawn red on white; selected rows keep the
                // default colors.
                if (!osName.startsWith("win") && !isSelected) {
                	renderer.setForeground(Color.RED);
                    renderer.setBackground(Color.WHITE);
                }                    
                return renderer;
            }
        });

        // Only updates buttons: Copy needs a selection other than the pending entry, and Remove
        // needs a selection and no removal in flight.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                Item item = (Item) list.getSelectedValue();
                _itemList.enableButton(1, item != null && item != _newItem);
                _itemList.enableButton(2, item != null && !_removingItem);
            }
        });
        
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sidebar.add(_itemList);
        // The sidebar grid has two rows; the list fills the first and addOtherComponents fills the
        // second.
        addOtherComponents(sidebar);
        add(sidebar, BorderLayout.CENTER);
        list.addListSelectionListener(this);
    }

    /**
     * Default fills the second sidebar row with an empty panel; subclasses override it to place
     * their own component there.
     */
    public void addOtherComponents(JPanel buttonPanel) {
        buttonPanel.add(new JPanel());
    }
    
    public boolean eventOccurred(Object initiator, Object param, int evt) {
        switch (evt) {
            case MVEventListener.EVENT_OPEN:
                // Without a pending entry there is nothing to commit or abort, so the event is
                // passed on unchanged.
                if (_newItem == null || alreadyHandled(param, evt)) return super.eventOccurred(initiator, param, evt);
                // Commit path: the id comes from another initiator and is non-empty, so it becomes
                // the pending entry's real id.
                if (initiator != this && ((String) param).length() > 0) { // Committing new/copied item
                    // If the subclass already added this id before the commit arrived, that
                    // duplicate row is dropped and its name and icon move to the pending entry,
                    // leaving one row.
                    if (_items.containsKey(param)) {
                        Item item = _items.get(param);
                        _items.remove(param);
                        ((SortedListModel) _itemList.getList().getModel()).removeItem(item);
                        // update reports true only on a name change; the model is then re-sorted
                        // with this listener detached so the move raises no EVENT_OPEN.
                        if (_newItem.update(item.toString(), item.getIcon())) {
                            JList list = _itemList.getList();
                            list.removeListSelectionListener(this);
                            ((SortedListModel) list.getModel()).setItemChanged(_newItem);
                            list.addListSelectionListener(this);
                        }
                    }
                    _newItem.setId((String) param);
                    _items.put((String) param, _newItem);
                    _newItem = null;
                    // New and Copy come back; the Remove state is left as the selection listener
                    // set it.
                    _itemList.enableButton(0, true);
                    _itemList.enableButton(1, true);
                } else { // Aborting new/copied item
                    // If the event still names the placeholder id (for example "CopyOfabc" right
                    // after Copy), the pending entry stays. Any other id, including the empty one,
                    // drops the placeholder row.
                    if (!param.equals(_newItem.getId())) {
                        super.eventOccurred(initiator, param, evt);
                        Item item = _newItem;
                        _newItem = null;
                        JList list = _itemList.getList();
                        ((SortedListModel) list.getModel()).removeItem(item);
                        _itemList.enableButton(0, true);
                        // Copy is re-enabled only if some row is still selected after the
                        // placeholder is gone.
                        _itemList.enableButton(1, !list.isSelectionEmpty());
                        enableOtherItems(list);
                    } else {
                        return super.eventOccurred(initiator, param, evt);
                    }
                }
                return true;
            case MVEventListener.EVENT_COMPLETE:
                // Completion re-enables the panel that onNew and onCopy disabled, and the buttons
                // are recomputed.
                setEnabled(true);
                return super.eventOccurred(initiator, param, evt); // Delegate
            default: return super.eventOccurred(initiator, param, evt);
        }
    }
    
    public void enableOtherItems(JList list){
        
    }
    /**
     * The flag alone is not enough; each button is recomputed from the pending entry, the
     * selection and _removingItem.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        
        _itemList.setEnabled(enable);
        JList list = _itemList.getList();
        _itemList.enableButton(0, enable && _newItem == null);
        _itemList.enableButton(1, enable && !list.isSelectionEmpty() && _newItem == null);
        _itemList.enableButton(2, enable && !list.isSelectionEmpty() && !_removingItem);
    }

    /**
     * Intermediate adjusting events are ignored. The EVENT_OPEN is deferred with invokeLater and
     * carries the selected id, or an empty string when nothing is selected.
     */
    public void valueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JList list = _itemList.getList();
                    eventOccurred(ListManagementPanel.this, list.isSelectionEmpty() ? (Object) new String() : 
                                  (Object) ((Item) list.getSelectedValue()).getId(), MVEventListener.EVENT_OPEN);
                }
            });
        }
    }
    
    protected void addItem(final String id, final String name) {
        addItem(id, name, null);
    }
    
    /**
     * Runs on the event thread. A known id is updated in place and re-sorted without firing
     * selection events; an unknown id gets a new Item in both the map and the model.
     */
    protected void addItem(final String id, final String name, final Icon icon) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (_items.containsKey(id)) {
                    Item temp = _items.get(id);
                    temp.update(name, icon);
                    JList list = _itemList.getList();
                    list.removeListSelectionListener(ListManagementPanel.this);
                    ((SortedListModel) list.getModel()).setItemChanged(temp);
                    list.addListSelectionListener(ListManagementPanel.this); 
                } else {
                    Item temp = new Item(id, name, icon);
                    _items.put(id, temp);
                    ((SortedListModel) _itemList.getList().getModel()).addItem(temp);
                }
            }
        });
    }
    
    /**
     * Requires a selected row, which is the only time Copy is enabled; the placeholder id is
     * "CopyOf" plus the source id, and selecting it raises EVENT_OPEN with that id.
     */
    protected void onCopy() {
        setEnabled(false);
        _newItem = new Item("CopyOf" + ((Item) _itemList.getList().getSelectedValue()).getId(), _newItemDisplay, null);
        JList list = _itemList.getList();
        ((SortedListModel) list.getModel()).addItem(_newItem);
        list.setSelectedValue(_newItem, true);
    }
    
    /**
     * Like onCopy, but the placeholder id is _newItemKey.
     */
    protected void onNew() {
        setEnabled(false);
        _newItem = new Item(new String(_newItemKey), _newItemDisplay, null);
        JList list = _itemList.getList();
        ((SortedListModel) list.getModel()).addItem(_newItem);
        list.setSelectedValue(_newItem, true);
    }
    
    /**
     * Sends EVENT_CLEAN, then EVENT_OPEN with an empty id. When the selected row is the
     * placeholder, that EVENT_OPEN takes the abort path and nothing is posted. Otherwise the
     * subclass removeItem(id, name) runs through the conduit.
     */
    protected void onRemove() {
        final Item item = (Item) _itemList.getList().getSelectedValue();
        boolean aborting = (item == _newItem);
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
        if (!aborting) {
            _removingItem = true;
            _conduit.post(new Runnable() {
                public void run() {
                    removeItem(item.getId(), item.toString());
                }
            });
        }
        _itemList.transferFocusUpCycle();
    }
    
    /**
     * Removes the entry from both map and model on the event thread, ends the pending removal and
     * re-enables Remove only if the panel is enabled and a row is still selected.
     */
    protected void removeItem(final String id) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Item temp = _items.get(id);
                _items.remove(id);
                ((SortedListModel) _itemList.getList().getModel()).removeItem(temp);
                _removingItem = false;
                _itemList.enableButton(2, ListManagementPanel.this.isEnabled() && !_itemList.getList().isSelectionEmpty());
            }
        });
    }
    
    protected abstract void removeItem(String id, String name);
    
    protected void updateItem(String id, String name) {
        updateItem(id, name, null);
    }
    
    /**
     * Expects id to be in _items already; the model is told the entry changed even when the name
     * is the same.
     */
    protected void updateItem(final String id, final String name, final Icon icon) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Item temp = _items.get(id);
                temp.update(name, icon);
                ((SortedListModel) _itemList.getList().getModel()).setItemChanged(temp);
            }
        });
    }

    protected void updateItemList(HashMap<String, String> items) {
        updateItemList(items, new HashMap<String, Icon>(1));
    }

    /**
     * Makes the list match items exactly: ids that are absent are removed, new ids are added in
     * one batch and changed names are re-sorted. Ids with no entry in icons get a null icon.
     * Selection events are suppressed for the whole pass.
     */
    protected void updateItemList(final HashMap<String, String> items, final HashMap<String, Icon> icons) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {    
                JList list = _itemList.getList();
                SortedListModel model = ((SortedListModel) list.getModel());
                list.removeListSelectionListener(ListManagementPanel.this);
                // Iterates over a clone because entries are removed from _items inside the loop,
                // which would break iteration over its own key set.
                for (String id : ((HashMap<String, String>) _items.clone()).keySet())
                    if (!items.containsKey(id)) {
                        model.removeItem(_items.get(id));
                        _items.remove(id);
                    }
                Vector addedItems = new Vector(10, 10);
                for (String id : items.keySet()) {
                    String name = items.get(id);
                    if (!_items.containsKey(id)) {
                        Item item = new Item(id, name, icons.get(id));
                        addedItems.addElement(item);
                        _items.put(id, item);
                    } else {
                        Item temp = _items.get(id);
                        if (temp.update(name, icons.get(id)))
                            model.setItemChanged(temp);    
                    }
                }
                
                if (addedItems.size() > 0)
                    model.addItems(addedItems);
                list.addListSelectionListener(ListManagementPanel.this);
                list.revalidate();
                list.repaint();
                // A full refresh ends any pending removal, so Remove can be re-enabled.
                _removingItem = false;
                _itemList.enableButton(2, ListManagementPanel.this.isEnabled() && !_itemList.getList().isSelectionEmpty());
            }
        });
        
    }

    /**
     * One list row; toString returns the display name that the default renderer shows.
     */
    protected class Item {
        String _id, _name;
        Icon _icon;
        protected Item(String id, String name, Icon icon) {
            _id = id;
            _name = name;
            _icon = icon;
        }

        protected Icon getIcon() {
            return _icon;
        }
        
        protected String getId() {
            return _id;
        }

        protected void setId(String id) {
            _id = id;
        }

        public String toString() {
            return _name;
        }
        
        /**
         * Always replaces the icon but reports only a name change, for example "A" to "A" returns
         * false and "A" to "B" returns true; callers re-sort only on true.
         */
        protected boolean update(String name, Icon icon) {
            _icon = icon;
            if (!_name.equals(name)) {
                _name = name;
                return true;
            }
            return false;
        }
    }
}
