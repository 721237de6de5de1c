package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base panel that lists accounts or groups in a table, with add, copy, edit, remove and view buttons.
 */

public abstract class AbstractTablePanel extends MVPanel implements EventListener, ListSelectionListener {

	protected static final String POPUP_MENU_PROVIDER_KEY = "";
	//ConvSortedTable info
	protected ConvSortedTable _table;
	protected String _accountsObjectName;

	//button(s) on the panel
	protected MVPButton _addButton;
	protected MVPButton _copyButton;
	protected MVPButton _editButton;
	protected MVPButton _removeButton;
	protected MVPButton _viewButton;

	protected Map _mapNametoElement;

	protected TaskEnumerator _task;

	protected MVWizard _wizard;
	protected MVDialog _dialog;

	protected Map _extraInfo;

	/**
	 * <code>true</code> if the user wants confirmation requests when deleting either accounts groups or accounts, 
	 * <code>false</code> otherwise.
	 */
	protected boolean _confirmDeletion = true;

	protected List _selectedElementsList = new ArrayList();
	private List _tableListeners = new ArrayList();

	private String _synchMsgApply;
	private String _synchMsgFinish;
	private String _synchMsgError;
	protected String _operation;

	public AbstractTablePanel(OutputConduit outputConduit, String object, String ruleName, String[] columnNames) {

		super(outputConduit);

		setLayout(new BorderLayout(0, 5));
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// This is the ConvSortedTable panel
		_table = new ConvSortedTable(_conduit, object, POPUP_MENU_PROVIDER_KEY, ruleName, "");
		_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// the listener will take care of setting the button states for us
		_table.getSelectionModel().addListSelectionListener(this);

		// A double-click always calls onEdit, whatever the Edit button's state.
		_table.setDoubleClickAction(
			new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onEdit();
				}
			});

		// handle delete key presses
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
			"deleteSelected");
		// WHEN_IN_FOCUSED_WINDOW makes Delete fire anywhere in the window; removal runs only while
		// the Remove button is enabled.
		this.getActionMap().put("deleteSelected",
			new AbstractAction("deleteSelected") {
				public void actionPerformed(ActionEvent e) {
					if (_removeButton.isEnabled()) {
						onRemove();
					}
				}
			});

		DefaultTableCellRenderer cellRenderer =
			new DefaultTableCellRenderer() {

				public Component getTableCellRendererComponent(JTable table,
															   Object value,
															   boolean isSelected,
															   boolean hasFocus, int row, int col) {

					// Passing false for hasFocus keeps the focus border off the focused cell.
					return super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
				}
			};

		// Add all the columns to the ConvSortedTable
		for (int i = 0; i < columnNames.length; i++) {
			// Column i reads model column i, so columnNames must follow the model's column order.
			TableColumn tc = new TableColumn(i);
			tc.setHeaderValue(columnNames[i]);
			tc.setCellRenderer(cellRenderer);
			_table.addColumn(tc);
		}
		_table.updateTable();

		InnerScrollPane innerScrollPane = new InnerScrollPane(_table, true);
		innerScrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
		innerScrollPane.getViewport().setBackground(Color.white);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttonPanel.setBackground(Color.white);

		// Add button
		_addButton = new MVPButton("Add...");
		_addButton.addActionListener(new ActionListener() {
				 public void actionPerformed(ActionEvent e) {
					 onAdd();
				 }
			 });
		// All buttons start disabled; Add is enabled by initialize, the rest through
		// setButtonsEnabled.
		_addButton.setEnabled(false);

		// Copy button
		_copyButton = new MVPButton("Copy");
		_copyButton.addActionListener(new ActionListener() {
				 public void actionPerformed(ActionEvent e) {
					 onCopy();
				 }
			 });
		_copyButton.setEnabled(false);

		// Edit button
		_editButton = new MVPButton("Edit...");
		_editButton.addActionListener(new ActionListener() {
					  public void actionPerformed(ActionEvent e) {
						  onEdit();
					  }
				  });
		_editButton.setEnabled(false);

		// Remove button
		_removeButton = new MVPButton("Remove");
		_removeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onRemove();
						}
					});
		_removeButton.setEnabled(false);

		// View button
		_viewButton = new MVPButton("View...");
		_viewButton.addActionListener(new ActionListener() {
						  public void actionPerformed(ActionEvent e) {
							  onView();
						  }
					  });
		_viewButton.setEnabled(false);

		buttonPanel.add(_addButton);
		buttonPanel.add(_copyButton);
		buttonPanel.add(_editButton);
		buttonPanel.add(_removeButton);
		buttonPanel.add(_viewButton);

		add(innerScrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// Immutable; put throws UnsupportedOperationException.
		_extraInfo = Collections.singletonMap("color", new Color(148, 186, 222));

	}

	public void addAccountsGroupsTableListener(AccountsGroupsTableListener listener) {
		// Duplicates are kept and notified once per entry; remove drops one occurrence.
		_tableListeners.add(listener);
	}

	/**
	 * Observer callback. Sets the confirmDeletion flag when a boolean value arrives.
	 *
	 * @param destination     the id of the object that generated the event.
	 * @param prefix          the observed prefix.
	 * @param data            the new value.
	 */
	public void event(String destination, String prefix, Element data) {

		// set the confirmDeletion boolean.
		if (data instanceof BooleanElem) {
			_confirmDeletion = data.booleanValue();
		}
	}

	/**
	 * Initialize the panel.  Registers the observer.
	 */
	public void initialize() {

		try {
			// get user first
			Element user = _conduit.callRule("GetPersistentData", new ListElem().add("user"));

			// add an observer to this prefix
			_conduit.addObserver(user.stringValue(), "MarkVision.PersonalSettings.ConfirmAccountGroupDeletion", this);

			// set up real settings
			Element data = _conduit.callMethod(user.stringValue(), "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmAccountGroupDeletion"));

			// set the confirm deletion boolean
			event(user.stringValue(), "MarkVision.PersonalSettings.ConfirmAccountGroupDeletion", data);

		} catch (AddObserverException e) {
			System.out.println("AddObserverException: " + e.getMessage());
		} catch (MethodException mex) {
			System.out.println("MethodException: " + mex.getMessage());
		} catch (RuleException rex) {
			System.out.println("RuleException: " + rex.getMessage());
		}

		_addButton.setEnabled(true);

	}

	public void wizardOpening(Map map) {
	}

	/**
	 * Bring up the current wizard in new mode
	 */
	protected abstract void onAdd();

	/**
	 * Bring up the current wizard in edit mode
	 */
	protected abstract void onEdit();

	/**
	 * Bring up the current wizard in copy mode
	 */
	protected abstract void onCopy();

	/**
	 * Remove the selected elements
	 */
	protected abstract void onRemove();

	/**
	 * Removes the selected <code>Element</code>s from the list.
	 * @param labelKey The key to get the confirmation string from the properties file.
	 */
	protected void remove(String labelKey) {
		// ask user if they want to remove the selected objects
		int answer = 0;

		// only ask when the user wants a confirmation
		if (_confirmDeletion) {
			answer =
				JOptionPane.showConfirmDialog(this, _labels.getString(labelKey), _labels.getString("Remove"),
											  JOptionPane.YES_NO_OPTION);
		}
		// YES_OPTION is 0, so with confirmation off answer stays 0 and removal goes ahead; closing
		// the dialog returns -1 and counts as no.
		if (answer == JOptionPane.YES_OPTION) {
			// The other tables are told only after this panel has synchronized and refreshed.
			synchronize();
			refresh();
			refreshOtherTable();
		}
	}

	/**
	 * Bring up the current wizard in view mode
	 */
	protected abstract void onView();

	/**
	 * Sets the enabled state of all the buttons in the list.
	 * @param bState The state set to all the buttons.
	 */
	protected void setButtonsEnabled(boolean bState) {
		_copyButton.setEnabled(bState);
		_editButton.setEnabled(bState);
		_removeButton.setEnabled(bState);
		_viewButton.setEnabled(bState);
	}

	/**
	 * Gets the list of selected elements.
	 * @return The list with all the selected elements.
	 */
	protected List getSelectedElementList() {
		// Returns the live list, not a copy.
		return(_selectedElementsList);
	}

	public void removeAccountsGroupsTableListener(AccountsGroupsTableListener listener) {
		_tableListeners.remove(listener);
	}

	protected void refreshOtherTable() {
		// A listener that adds or removes listeners inside valueChanged makes this iterator throw
		// ConcurrentModificationException.
		Iterator it = _tableListeners.iterator();
		while (it.hasNext()) {
			AccountsGroupsTableListener listener = (AccountsGroupsTableListener) it.next();
			listener.valueChanged(this);
		}
	}
}
