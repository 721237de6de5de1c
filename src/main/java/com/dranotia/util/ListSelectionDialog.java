package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides a dialog to let the user pick one item from a list of items.
 */

public class ListSelectionDialog extends MVPDialog implements ListSelectionListener
{	
	LabelResource _labels = LabelResourceManager.getLabelResource("Label");
	
	JFrame _parent;
	MVPList _list;
	MVPButton _okButton;
	
	boolean _okPressed = false;
	
	/**
	 * Creates a modal dialog to let the user select an item from a list
	 * of items.  If a parent is given, the dialog is displayed positioned
	 * relative to it before the constructor returns.
	 * @param parent the <code>JFrame</code> which owns this dialog
	 * @param label the name of the resource which contains the custom label for this dialog
	 * @param items the items to be displayed in the list
	 */
	public ListSelectionDialog(JFrame parent, String label, Object[] items, String okButtonText, String cancelButtonText)
	{
		super(parent);
		
		_parent = parent;
		
		setTitle(_labels.getString(label));
		
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		_list = new MVPList(items);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt)
			{
				if(evt.getClickCount() > 1)
					onOk();
			}
		});
		
		_list.addListSelectionListener(this);
		
		contentPane.add(new JScrollPane(_list), BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		_okButton = new MVPButton(okButtonText, MVPButton.DEFAULT_BUTTON);
		_okButton.setEnabled(false);
		_okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				onOk();
			}
		});
		buttonPanel.add(_okButton);
		
		MVPButton cancelButton = new MVPButton(cancelButtonText, MVPButton.CANCEL_BUTTON);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				dispose();
			}
		});
		buttonPanel.add(cancelButton);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		setResizable(false);
		setModal(true);
		pack();
		
		// show() on a modal dialog blocks until it is disposed, so with a parent the constructor
		// returns only after the user has chosen or cancelled.
		if(parent != null)
		{
			setLocationRelativeTo(parent);
			show();
		}
	}
	
	/**
	 * Creates the dialog and displays it positioned relative to the given component.
	 */
	public ListSelectionDialog(JComponent parent, String label, Object[] items, String okButtonText, String cancelButtonText)
	{
		// Passing a null frame skips the show in the other constructor, so the dialog is
		// positioned against the component before it is displayed.
		this((JFrame)null, label, items, okButtonText, cancelButtonText);
		setLocationRelativeTo(parent);
		show();
	}
	
	/**
	 * Read after the dialog closes; this is null when nothing was selected.
	 */
	public Object getSelectedItem()
	{
		return _list.getSelectedValue();
	}
	
	/**
	 * Any selection event enables OK, and nothing here disables it again.
	 */
	public void valueChanged(ListSelectionEvent evt)
	{
		_okButton.setEnabled(true);
	}
	
	public boolean okPressed()
	{
		return _okPressed;
	}
	
	/**
	 * _okPressed stays false when the dialog is closed by Cancel or by closing the window.
	 */
	protected void onOk()
	{
		_okPressed = true;
		dispose();
	}
	
	protected void onDialogClose()
	{
		dispose();
	}
}
