/*
 * Shows an MVPList in a scroll pane with up and down arrow buttons beside it, so the user can move
 * one selected item a single position at a time. Selection changes and list data changes both lead
 * to updateUpDown, which sets which buttons are enabled. A move removes and reinserts the item,
 * reselects it, scrolls to it, then tells every registered OrderedListListener which item moved.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrderedList extends JPanel implements ListDataListener, ListSelectionListener
{
    MVPArrowButton _upButton = new MVPArrowButton(SwingConstants.NORTH);
    MVPArrowButton _downButton = new MVPArrowButton(SwingConstants.SOUTH);
    JPanel _upDownPanel = new JPanel();
    MVPList _list;
    Vector _listeners = new Vector(3,3);
    boolean _okToUpdateUpDown = true;	// this can be set to false to momentarily disable the
                                        // updating of the arrow buttons

    public OrderedList(Object[] listData)
    {
        this(new MVPList(listData));
    }

    public OrderedList(Vector listData)
    {
        this(new MVPList(listData));
    }

    public OrderedList()
    {
        this(new MVPList());
    }

    /**
     * Listens to both the selection and the model of the list so the button states follow either
     * kind of change; both buttons start disabled until a single item is selected.
     */
    private OrderedList(MVPList list)
    {
        _list = list;
        setLayout(new BorderLayout());
        _list.addListSelectionListener(this);
        _list.getModel().addListDataListener(this);
        add(new JScrollPane(_list), BorderLayout.CENTER);

        // create the up/down button panel
        _upDownPanel.setLayout(new GridBagLayout());
        // One constraints object is reused: gridx stays 0 and gridy is bumped so the down button
        // sits directly below the up button.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 5, 5, 5);
        gbc.gridx = 0;
        _upButton.setEnabled(false);
        _upButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onUp();
            }
        });
        gbc.gridy = 0;
        _upDownPanel.add(_upButton, gbc);
        _downButton.setEnabled(false);
        _downButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onDown();
            }
        });
        gbc.gridy++;
        _upDownPanel.add(_downButton, gbc);
        add(_upDownPanel, BorderLayout.EAST);
    }

    public void addListener(OrderedListListener lis)
    {
        _listeners.addElement(lis);
    }

	/*
	  ListDataListener methods
	*/
    public void contentsChanged(ListDataEvent e)
    {
        updateUpDown();
    }

    public JList getList()
    {
        return _list;
    }

	/*
	  ListDataListener methods
	*/
    public void intervalAdded(ListDataEvent e)
    {
        contentsChanged(e);
    }

	/*
	  ListDataListener methods
	*/
    public void intervalRemoved(ListDataEvent e)
    {
        contentsChanged(e);
    }

    public void removeListener(OrderedListListener lis)
    {
        _listeners.removeElement(lis);
    }

	// Color update override; the panel is still null while the superclass is constructed
    public void setBackground(Color c)
    {
        super.setBackground(c);
        try
        {
            _upDownPanel.setBackground(c);
        }
        catch (NullPointerException e)
        {}
    }

	// enabled update override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        // Re-enabling recomputes the buttons from the current selection rather than turning both
        // on, while disabling forces both off.
        if (enable)
        {
            updateUpDown();
        }
        else
        {
            _upButton.setEnabled(false);
            _downButton.setEnabled(false);
        }
    }

   /**
    * Callback when selection changes
    */
    public void valueChanged(ListSelectionEvent e)
    {
        updateUpDown();
    }

	/*
	  Action of the down button
	*/
    protected void onDown()
    {
        // Relies on the down button being enabled only while the single selected item is not the
        // last one; the cast requires the list model to be a DefaultListModel.
        int index = _list.getSelectedIndex();
        DefaultListModel model = (DefaultListModel)_list.getModel();
        Object temp = model.elementAt(index);

        // The remove and add each fire events that would call updateUpDown on a half-moved list,
        // so the flag turns those calls into no-ops until the item is back and reselected.
        _okToUpdateUpDown = false;
        model.removeElementAt(index);
        // With items A, B, C and B at index 1, removal gives A, C and inserting at 2 gives A, C,
        // B.
        model.add(index+1, temp);
        _list.setSelectedIndex(index+1);
        _list.ensureIndexIsVisible(index+1);
        _okToUpdateUpDown = true;

        // Buttons are recomputed once for the final state before listeners hear about the move.
        updateUpDown();
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements())
        {
            ((OrderedListListener)e.nextElement()).itemReordered(this, temp);
        }
    }

	/*
	  Action of the Up button
	*/
    protected void onUp()
    {
        int index = _list.getSelectedIndex();
        DefaultListModel model = (DefaultListModel)_list.getModel();
        Object temp = model.elementAt(index);

        _okToUpdateUpDown = false;
        model.removeElementAt(index);
        // Mirror of onDown: with B at index 1 in A, B, C, removal gives A, C and inserting at 0
        // gives B, A, C; relies on the up button staying disabled for the first item.
        model.add(index-1, temp);
        _list.setSelectedIndex(index-1);
        _list.ensureIndexIsVisible(index-1);
        _okToUpdateUpDown = true;

        updateUpDown();
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements())
        {
            ((OrderedListListener)e.nextElement()).itemReordered(this, temp);
        }
    }

	/*
	  Determine which buttons should be enabled
	*/
    protected void updateUpDown()
    {
        if (_okToUpdateUpDown)
        {
            int[] selections = _list.getSelectedIndices();
            // No selection or several selected items disable both; for one item at index i in a
            // list of n, up needs i > 0 and down needs i < n-1, so i = 0 with n = 3 enables only
            // down.
            if (selections.length == 1)
            {
                _upButton.setEnabled(selections[0] > 0);
                _downButton.setEnabled(selections[0] < _list.getModel().getSize() - 1);
            }
            else
            {
                _upButton.setEnabled(false);
                _downButton.setEnabled(false);
            }
        }
    }
}
