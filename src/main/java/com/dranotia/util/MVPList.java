package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.text.Position;

/**
 * This is our own implementation of a JList. This list will auto select the
 * first element in the list when the list receives focus. A MVPList must be
 * put in a JScrollPane in order to be scrolled.
 */
public class MVPList extends JList {
    /**
     * Flag for whether or not we should enable alpha numeric key searches.
     * Default is true.
     */
    private boolean _enableAlphaNumericKeySearch = true;

    /**
     * An action that will be performed when the user double clicks on an item.
     */
    private Action _doubleClickAction;

    /**
     * An action that will be performed when the user press the delete key.
     */
    private Action _deleteAction;

    /**
     * Constructor
     */
    public MVPList(ListModel listModel) {
        // Uses an empty accessible-name id and no context menu.
        this(listModel, "", (String) null);
    }

    /**
     * Constructor
     * 
     * @param listModel
     *            the ListModel to use
     * @param contextMenuId
     *            the resource lookup id for the context menu (null if no menu
     *            is desired)
     */
    public MVPList(ListModel listModel, String contextMenuId) {
        this(listModel, "", contextMenuId);
    }

    /**
     * Constructor
     * 
     * @param listModel
     *            the ListModel to use
     * @param labelLookUpId
     *            the resource lookup id for the list's accessible name
     * @param contextMenuId
     *            the resource lookup id for the context menu (null if no menu
     *            is desired)
     */
    public MVPList(ListModel listModel, String labelLookUpId,
            String contextMenuId) {
        super(listModel);
        initialize();
        AccessibilityHelperFactory.getAccessibilityHelper()
                .setAccessibleInfo(labelLookUpId, false, this);
        enableContextMenu(contextMenuId);
    }

    /**
     * Constructor which allows you to specify an array of objects to add to the
     * list.
     * 
     * @param listData
     *            the array of Objects to be loaded into the data model, not
     *            null
     */
    public MVPList(final Object[] listData) {
        this(listData, (String) null);
    }

    /**
     * Constructor which allows you to specify an array of objects to add to the
     * list.
     * 
     * @param listData
     *            the array of Objects to be loaded into the data model, not
     *            null
     * @param contextMenuId
     *            the resource lookup id for the context menu (null if no menu
     *            is desired)
     */
    public MVPList(final Object[] listData, String contextMenuId) {
        // The model reads the array directly and never fires change events, so later writes to the
        // array are not announced to the list.
        this(new AbstractListModel() {
            public int getSize() {
                return listData.length;
            }

            public Object getElementAt(int i) {
                return listData[i];
            }
        }, contextMenuId);
    }

    /**
     * Constructor which allows you to specify a Vector to add to the list.
     * 
     * @param listData
     *            the Vector to be loaded into the data model, not null
     */
    public MVPList(final Vector listData) {
        this(listData, (String) null);
    }

    /**
     * Constructor which allows you to specify a Vector to add to the list.
     * 
     * @param listData
     *            the Vector to be loaded into the data model, not null
     * @param contextMenuId
     *            the resource lookup id for the context menu (null if no menu
     *            is desired)
     */
    public MVPList(final Vector listData, String contextMenuId) {
        // Reads the Vector directly and fires no change events, so later additions or removals are
        // not announced to the list.
        this(new AbstractListModel() {
            public int getSize() {
                return listData.size();
            }

            public Object getElementAt(int i) {
                return listData.elementAt(i);
            }
        }, contextMenuId);
    }

    /**
     * Constructor
     */
    public MVPList() {
        this((String) null);
    }

    /**
     * Constructor
     * 
     * @param contextMenuId
     *            the resource lookup id for the context menu (null if no menu
     *            is desired)
     */
    public MVPList(String contextMenuId) {
        // A placeholder model of size 0. It stays in place until a real model is set.
        this(new AbstractListModel() {
            public int getSize() {
                return 0;
            }

            public Object getElementAt(int i) {
                return "No Data Model";
            }
        }, contextMenuId);
    }

    /**
     * Installs the focus, mouse and key handlers of the list.
     */
    private void initialize()
    {
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Selects the first item on focus only when the list has items and nothing is
                // selected yet.
                if (getModel().getSize() > 0 && getSelectedIndex() == -1) {
                    // select the first item when nothing is selected yet
                    setSelectedIndex(0);
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent me) {
                // Only an exact count of 2 fires the action, so a triple click does not fire it
                // again. The action receives a null event.
                if (!me.isPopupTrigger() && me.getClickCount() == 2
                        && _doubleClickAction != null)
                    _doubleClickAction.actionPerformed(null);
            }
        });

        // bind the delete key to an action
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                "delete");
        // The delete key is bound through the input map, and the action receives a null event.
        // Pressing delete does nothing when no delete action is set.
        getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (_deleteAction != null) {
                    _deleteAction.actionPerformed(null);
                }
            }
        });

        // The field is still true here, because its initializer runs before the constructor calls
        // initialize, so the listener is always installed. The check inside it lets
        // setEnableAlphaNumericKeySearch(false) switch searching off later.
        if (_enableAlphaNumericKeySearch) {
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (!_enableAlphaNumericKeySearch) {
                        return;
                    }

                    if (e.isAltDown() || e.isControlDown() || e.isMetaDown()) {
                        // alt down, control down, or meta down...
                        // let default key bindings handle this
                        return;
                    }

                    char key = e.getKeyChar();

                    if (!Character.isLetterOrDigit(key)) {
                        // not a alpha numeric key
                        return;
                    }

                    // first try to find a match starting at the item after the
                    // current item
                    if (getModel().getSize() == 0) {
                        // nothing to search
                        return;
                    }

                    int startIndex = getSelectedIndex();

                    if (startIndex + 1 >= getModel().getSize()) {
                        // the last item is selected, so search from the beginning
                        startIndex = -1;
                    }

                    // Matching is a case-insensitive prefix match that wraps around. For example,
                    // with "Pear", "Plum", "Apple" and "Plum" selected, pressing 'p' finds nothing
                    // after index 1 and then selects "Pear".
                    int index = getNextMatch(("" + key).toLowerCase(),
                            startIndex + 1, Position.Bias.Forward);

                    if (index == -1) {
                        // didn't find a match, start the search from the very
                        // beginning
                        index = getNextMatch(("" + key).toLowerCase(), 0,
                                Position.Bias.Forward);
                    }

                    if (index != -1) {
                        setSelectedIndex(index);
                        ensureIndexIsVisible(index);
                    }

                    // consume the event so the event doesn't get processed by
                    // any other handlers
                    e.consume();
                }
            });
        }
    }

    /**
     * Returns the action that is called when the delete key is pressed.
     * 
     * @return Returns the deleteAction.
     */
    public Action getDeleteAction() {
        return _deleteAction;
    }

    /**
     * Sets the action that is called when the delete key is pressed.
     * 
     * @param deleteAction
     *            The deleteAction to set.
     */
    public void setDeleteAction(Action deleteAction) {
        _deleteAction = deleteAction;
    }

    /**
     * Returns the action that is called when the user double clicks on an item
     * in the list.
     * 
     * @return Returns the doubleClickAction.
     */
    public Action getDoubleClickAction() {
        return _doubleClickAction;
    }

    /**
     * Sets the action that is called when the user double clicks on an item in
     * the list.
     * 
     * @param doubleClickAction
     *            The doubleClickAction to set.
     */
    public void setDoubleClickAction(Action doubleClickAction) {
        _doubleClickAction = doubleClickAction;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Properties
    // //////////////////////////////////////////////////////////////////////////

    public boolean getEnableAlphaNumericKeySearch() {
        return _enableAlphaNumericKeySearch;
    }

    /**
     * Read on every key press, so the change takes effect immediately.
     */
    public void setEnableAlphaNumericKeySearch(boolean enable) {
        _enableAlphaNumericKeySearch = enable;
    }

    /**
     * Enables a context menu on this component
     * 
     * @param menuId
     *            the PopupMenu resource id. If null, no menu is enabled.
     */
    public void enableContextMenu(String menuId) {
        // A null id installs nothing. Each non-null call adds another key binding action and
        // another mouse listener.
        if (menuId != null) {
            final JPopupMenu contextMenu = PopupMenuManager
                    .getPopupMenu(menuId);

            // Shift+F10 opens the menu from the keyboard.
            getInputMap().put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_F10,
                            InputEvent.SHIFT_MASK), "contextMenu");
            getActionMap().put("contextMenu", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Nothing is shown for an empty list or for a menu without items.
                    if (getModel().getSize() > 0
                            && contextMenu.getComponentCount() > 0) {
                        int index = getSelectedIndex();

                        // Ensures the menu always acts on a selected item.
                        if (index == -1) {
                            // make sure we have something selected...
                            index = 0;

                            setSelectedIndex(index);
                        }

                        // Aligns the top of the menu with the selected row.
                        Point point = indexToLocation(index);

                        // position the menu a quarter of the way across the list
                        contextMenu.show(MVPList.this, getWidth() / 4, point.y);
                    }
                }
            });

            addMouseListener(new MouseAdapter() {
                // Forwarded so the menu appears whether the platform reports the popup trigger on
                // press or on release.
                public void mousePressed(MouseEvent me) {
                    // the popup trigger may come with the press or with the
                    // release depending on the platform
                    mouseReleased(me);
                }

                public void mouseReleased(final MouseEvent me) {
                    // if the mouse event is a popup trigger and click count
                    // is 1 (so we don't bring up the context menu on a double
                    // click) then we will show the popup menu
                    if (me.isPopupTrigger() && me.getClickCount() == 1
                            && isEnabled()
                            && contextMenu.getComponentCount() > 0) {
                        // A point below the last row maps to the last item. -1 comes back only for
                        // an empty list.
                        int index = locationToIndex(me.getPoint());

                        if (index != -1) {
                            if (!hasFocus()) {
                                requestFocus();
                            }

                            // A right click on a selected item keeps a multiple selection. On an
                            // unselected item, Ctrl adds the item, Shift extends from the anchor,
                            // and otherwise the item alone is selected.
                            if (!isSelectedIndex(index)) {
                                int startIndex = getAnchorSelectionIndex();

                                if (me.isControlDown()) {
                                    addSelectionInterval(index, index);
                                }
                                else if (me.isShiftDown() && startIndex != -1) {
                                    setSelectionInterval(startIndex, index);
                                }
                                else {
                                    setSelectionInterval(index, index);
                                }
                            }

                            // The menu is shown once, 100 ms later, on the event dispatch thread
                            // after this handler has returned.
                            Timer timer = new Timer(100, new ActionListener() {
                                public void actionPerformed(ActionEvent ae) {
                                    contextMenu.show(MVPList.this, me.getX(),
                                            me.getY());
                                }
                            });
                            timer.setRepeats(false);
                            timer.start();
                        }
                    }
                }
            });
        }
    }
}
