/*
 * Builds a folder-management panel: a vertical split pane with a folder tree and New/Remove
 * buttons on top, and a folder-contents listing with a show/hide checkbox below. Selection and
 * open events from the tree set _selected, which drives button states and refreshes the listing.
 * New asks the tree adapter for a placeholder folder whose id starts with "NewFolder". Remove
 * deletes the folder inside a Runnable handed to the conduit's post. The fields _selected,
 * _newFolder and _removingFolder are shared by these paths and decide which buttons are enabled.
 * initialize loads the root folder, the user settings and the deletion-confirmation observer, and
 * shutDown saves the checkbox state and the divider position.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.tree.TreeConduitAdapter;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ConfigureFolders extends MVPanel implements EventListener
{
	/**
	 * Id returned by the GetPersistentData rule for "user". It is the target of the observer
	 * registration and of the getData and putData calls.
	 */
	String _persistentData;
	/**
	 * Currently selected folder id. Empty means nothing is selected, which disables both buttons.
	 * Ids starting with "NewFolder" are unsaved placeholders.
	 */
	String _selected = "";
	JSplitPane _split;
	MVPButton _addButton;
	MVPButton _deleteButton;
	MVPCheckBox _showDevices;
	VisualProxy _tree;
	VisualProxy _findResults;
	/**
	 * Folder id from the GetFolders rule. Remove stays disabled while it is selected.
	 */
	String _root;
	/**
	 * Updated by event() from the ConfirmFolderDeletion setting. When false, onDelete removes
	 * without asking.
	 */
	boolean _confirmDeletion = true;
	TreeConduitAdapter _treeConduit;
	/**
	 * Placeholder id returned by addNewFolder. While it is non-null, selections from sources other
	 * than the tree are accepted and setEnabled keeps New disabled.
	 */
	String _newFolder = null;
	/**
	 * Set when a background removal starts and cleared on the event thread when it ends. It keeps
	 * Remove disabled meanwhile.
	 */
	boolean _removingFolder = false;

	public ConfigureFolders (OutputConduit conduit)
	{
		super(conduit);

		setLayout(new BorderLayout());

		// split pane
		_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT)
							  {
							  	// Alternates between checking and skipping. When the top pane is
							  	// shorter than its minimum height, the divider is reset once and
							  	// the next validate pass skips the check and re-arms it, so resets
							  	// do not repeat on consecutive passes.
							  	boolean _check = true;
								public void validate ()
								{
									if (_check)
									{
										JComponent top = (JComponent) getLeftComponent();
										if (top != null && top.getMinimumSize().height > top.getSize().height)
										{
											resetToPreferredSizes();
											_check = false;
										}
									}
									else
										_check = true;
									super.validate();
								}
							  };
		_split.setOneTouchExpandable(true);
		_split.setDividerSize(8);

		// folder tree, etc. top
		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());

		// Add Folder tree
		Hashtable settings = new Hashtable(3);
		settings.put("DeviceType", "None");
		settings.put("Selection", "Single");
		settings.put("EditFromMenu", new Boolean(false));
		// The same adapter that supplies the tree later receives the addNewFolder and
		// removeNewFolder calls.
		_treeConduit = new TreeConduitAdapter(_conduit);
		_tree = _treeConduit.requestVisualProxy ("clientui.folder.tree.Tree", settings);
		// Events are wired both ways: the tree's selection and open events reach this panel, and
		// the tree is registered for this panel's own selection and open events.
		_tree.registerForEvent (MVEventListener.EVENT_SELECTION, this);
		_tree.registerForEvent (MVEventListener.EVENT_OPEN, this);
		registerForEvent (MVEventListener.EVENT_OPEN, _tree);
		registerForEvent (MVEventListener.EVENT_SELECTION, _tree);
		top.add (new JScrollPane((JComponent)_tree), "Center");

		// New/Delete buttons
		JPanel butts = new JPanel();
		butts.setLayout(new FlowLayout(FlowLayout.LEFT));
		_addButton = new MVPButton("New");
		_addButton.addActionListener(new ActionListener()
									 {
									 	public void actionPerformed (ActionEvent e)
									 	{
									 		onNew();
										}
									 });
		// Both buttons stay disabled until eventOccurred accepts a selection.
		_addButton.setEnabled(false);
		butts.add(_addButton);
		_deleteButton = new MVPButton("Remove");
		_deleteButton.addActionListener(new ActionListener()
										{
											public void actionPerformed (ActionEvent e)
											{
												onDelete();
											}
										});
		_deleteButton.setEnabled(false);
		butts.add(this._deleteButton);
		top.add(butts, "South");

		_split.setTopComponent(top);

		// device listing
		JPanel bottom = new JPanel();
		bottom.setLayout (new BorderLayout());

		JPanel cbPanel = new JPanel();
		cbPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		cbPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		_showDevices = new MVPCheckBox ("ShowFolderContents");
		// Starts checked. initialize may click it later to restore a stored unchecked state.
		_showDevices.setSelected(true);
		_showDevices.addActionListener(new ActionListener()
									   {
									   	public void actionPerformed (ActionEvent e)
									   	{
									   		onShowDevices();
									   	}
									   });
		cbPanel.add(_showDevices);

		bottom.add (cbPanel, "North");

		// A failed image load only logs the message and leaves icon null for the label.
		ImageIcon icon = null;
		try
		{
			icon = new ImageIcon (ImageLoader.getImage("/graphics/foldercontents.gif"));
		}
		catch (IOException ie)
		{
			System.err.println("Error loading folder contents icon: " + ie.getMessage());
		}

		// device findresults
		settings = new Hashtable(2);
		settings.put("Selection", "None");
		settings.put("Title", new MVPLabel("FolderContents", icon, SwingConstants.LEFT));
		_findResults = _conduit.requestVisualProxy ("clientui.device.find.FindResults", settings);
		bottom.add((JComponent) _findResults, "Center");

		_split.setBottomComponent(bottom);

		// add the split pane
		add (_split, "Center");

		// restore split location
		try
		{
			// A stored divider position comes from LocalSettings. If there is none, the
			// GetDataException branch sets the divider halfway instead.
			Element data = _conduit.getData("LocalSettings.ConfigureFolders");
			final int location = data.getChild("splitlocation").intValue();
			final int lastLocation = data.getChild("lastsplitlocation").intValue();

			// add a listener to set the location first time it is displayed
			_split.addComponentListener(new ComponentAdapter()
										{
											public void componentResized (ComponentEvent e)
											{
												// Waits until the split is tall enough. For example,
												// saved location 300 with a 250-pixel split and zero
												// inset gives 300 < 240, which is false, so a later
												// resize is awaited. After applying the position the
												// listener removes itself, so it runs once.
												if (location < _split.getHeight() - _split.getInsets().bottom - 10)
												{
													_split.setDividerLocation(location);
													_split.setLastDividerLocation(lastLocation);
													_split.removeComponentListener(this);
												}
											}
										});
		}
		catch (GetDataException e) 
		{
			// add a listener to set the location halfway first time it is displayed
			_split.addComponentListener(new ComponentAdapter()
										{
											public void componentResized (ComponentEvent e)
											{
												// A height above zero means the split has been laid
												// out. The proportional 0.5 is converted to pixels,
												// and that pixel value is also recorded as the last
												// location.
												if (_split.getHeight() > 0)
												{
													_split.setDividerLocation(0.5);
													_split.setLastDividerLocation(_split.getDividerLocation());
													_split.removeComponentListener(this);
												}
											}
											});
		}
	}

	/**
	 * Observer callback for ConfirmFolderDeletion, also called directly by initialize. The boolean
	 * value of data becomes the new confirmation flag.
	 */
	public void event (String name, String path, Element data)
	{
		_confirmDeletion = data.booleanValue();
	}

	public boolean eventOccurred (Object src, Object data, int id)
	{
		switch (id)
		{
			default:
				return super.eventOccurred(src, data, id);

			case MVEventListener.EVENT_SELECTION:
			case MVEventListener.EVENT_OPEN:
				// Returns true once the event is accepted here, even if it matches the current
				// selection and changes nothing. Returns false when alreadyHandled reports it.
				if (!alreadyHandled(data, id))
				{
					// only take selections from the tree, or any while a new folder is being added
					if (!data.equals(_selected) && (src == _tree || _newFolder != null))
					{
						_selected = (String)data;
						// New is disabled for an empty selection or a placeholder. For example,
						// "NewFolder" followed by anything gives false.
						_addButton.setEnabled(_selected.length() > 0 && !_selected.startsWith("NewFolder"));
						// Remove is disabled for the root, an empty selection, or while a removal
						// is running.
						_deleteButton.setEnabled(_selected.length() > 0 && !_selected.equals(_root) && !_removingFolder);

						if (_showDevices.isSelected())
						{
							Hashtable s = new Hashtable(1);
							// A placeholder has no contents yet, so the listing is refreshed with
							// an empty folder.
							s.put("Folder", _selected.startsWith("NewFolder") ? "" : _selected);
							_findResults.refresh(s);
						}

						// if another folder has been selected, cancel add
						if (_newFolder != null && !_newFolder.equals(data))
						{
							// Cleared before the placeholder is removed. When data equals
							// _newFolder, as with onNew's own open event, this block is skipped
							// and the event is dispatched normally.
							_newFolder = null;

							// A non-empty selection from a source other than the tree removes the
							// placeholder first and then passes the event straight to the tree.
							if (src != _tree && _selected.length() > 0)
							{
								try
								{
									// A failure to remove the placeholder is ignored.
									_treeConduit.callMethod("", "TreeConduitAdapter.removeNewFolder");
								}
								catch (MethodException me) {}

								// forward the selection to the tree
								_tree.eventOccurred(src, data, id);
							}
							else
							{
								// handle this event before removing the new folder
								super.eventOccurred(src, data, id);

								try
								{
									_treeConduit.callMethod("", "TreeConduitAdapter.removeNewFolder");
								}
								catch (MethodException me) {}
							}
						}
						else
							super.eventOccurred(src, data, id);
					}
					return true;
				}
				return false;

			// Re-enables the whole panel, undoing the setEnabled(false) that onNew applies.
			case MVEventListener.EVENT_COMPLETE:
				setEnabled(true);
				return super.eventOccurred(src, data, id);
		}
	}

	public void initialize ()
	{
		try
		{
			_root = _conduit.callRule("GetFolders").stringValue();
			_persistentData = _conduit.callRule ("GetPersistentData", new ListElem().add("user")).stringValue();

			// Registers for changes to the setting, then reads its current value at once. If the
			// read fails, _confirmDeletion keeps its default of true.
			_conduit.addObserver (_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion", this);
			try
			{
				event(_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion", _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmFolderDeletion")));
			}
			catch (MethodException mie) {}

			try
			{
				// A stored false for ConfigureFolders clicks the checkbox on the event thread.
				// This unchecks it and runs onShowDevices through the action listener.
				if (!_conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("ConfigureFolders")).booleanValue())
				{
					SwingUtilities.invokeLater (new Runnable() {
														   public void run ()
														   {
															   _showDevices.doClick();
														   }
														   });
				}
			}
			catch (MethodException me) {}
		}
		catch (OutputConduitException oe)
		{
			// Any conduit failure during setup disables the panel on the event thread.
			SwingUtilities.invokeLater (new Runnable() {
														   public void run ()
														   {
															   setEnabled(false);
														   }
														   });
		}
	}

	public void setEnabled (boolean enabled)
	{
		super.setEnabled(enabled);

		_split.setEnabled(enabled);
		((JComponent)_tree).setEnabled(enabled);
		// Unlike eventOccurred, this checks _newFolder rather than the "NewFolder" prefix, so New
		// stays off while an add is pending.
		_addButton.setEnabled(enabled && _selected.length() > 0 && _newFolder == null);
		_deleteButton.setEnabled(enabled && _selected.length() > 0 && !_selected.equals(_root) && !_removingFolder);
		((JComponent)_findResults).setEnabled(enabled);
	}

	public void shutDown ()
	{
		super.shutDown();

		_tree.shutDown();
		_findResults.shutDown();

		try
		{
			_conduit.removeObserver (_persistentData, "MarkVision.PersonalSettings.ConfirmFolderDeletion", this, new RemoveObserverAdapter());

			// Saves the checkbox state under ConfigureFolders, the key initialize reads back.
			_conduit.callMethod (_persistentData, "putData", new ListElem().add("MarkVision").add("ConfigureFolders").add(_showDevices.isSelected()), new MethodAdapter());
		}
		catch (NullPointerException ne) {}

		// The divider is saved only if it is more than 10 pixels inside both insets. For example,
		// a 400-pixel split with zero insets saves positions 11 to 389, but not a collapsed
		// divider at 0.
		int location = _split.getDividerLocation();
		if (location > _split.getInsets().top + 10 && location < _split.getHeight() - _split.getInsets().bottom - 10)
		{
			MapElem data = new MapElem();
			data.addChild("splitlocation", new IntegerElem(location));
			data.addChild("lastsplitlocation", new IntegerElem(_split.getLastDividerLocation()));
			Hashtable params = new Hashtable(1);
			params.put("LocalSettings.ConfigureFolders", data);
			_conduit.setData(params, new SetDataAdapter());
		}
	}

	protected void onDelete ()
	{
		// The dialog is shown only when _confirmDeletion is true.
		if (!_confirmDeletion || JOptionPane.showConfirmDialog(this, _labels.getString("RemoveFolderWarning"), _labels.getString("ConfirmFolderDeletion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			// Captured before the events below can change _selected.
			final String selected = _selected;

			// With a placeholder pending, the empty open event clears _selected and removes the
			// placeholder through removeNewFolder in eventOccurred. Otherwise the source check
			// there ignores it.
			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
			eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);

			if (!selected.startsWith("NewFolder"))
			{
				// Set before posting so that Remove stays disabled until the Runnable finishes.
				_removingFolder = true;

				_conduit.post (new Runnable()
							   {
							   	public void run ()
							   	{
							   		try
							   		{
							   			// If the name lookup fails, the MethodException branch
							   			// reports a generic error without the name.
							   			final String name = _conduit.callMethod(selected, "getName").stringValue();

										// display status message
										eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("DeletingFolder")+": "+name, MVEventListener.EVENT_STATUSMESSAGE);

								   		try
								   		{
								   			// Removal is a call on the parent folder, passing the
								   			// child's name.
								   			_conduit.callMethod(_conduit.callMethod(selected, "getParentFolder").stringValue(), "removeFolder", new ListElem().add(name));

											// update any affected schedules
											new ScheduleUpdater(_conduit, ConfigureFolders.this).updateSchedule("Folder");

											eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("FinishedDeletingFolder")+": "+name, MVEventListener.EVENT_STATUSMESSAGE);
								   		}
										catch (OutputConduitException oe)
										{
											eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("ErrorDeletingFolder")+": "+name, MVEventListener.EVENT_ERRORMESSAGE);
								   		}
							   		}
							   		catch (MethodException me)
							   		{
							   			eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("ErrorDeletingFolder"), MVEventListener.EVENT_ERRORMESSAGE);
							   		}

									// Runs on the event thread whatever the outcome, clearing the
									// flag and recomputing Remove from the current selection.
									SwingUtilities.invokeLater(new Runnable()
 															  {
							   				   						public void run ()
						   											{
										 								_removingFolder = false;
										 								_deleteButton.setEnabled(isEnabled() && _selected.length() > 0 && !_selected.equals(_root));
									 								}
								  								  });
								}
							});
			}
		}
	}

	/**
	 * The panel is disabled before the placeholder is created under the current selection. The
	 * open event is accepted by eventOccurred because _newFolder is now non-null. If creation
	 * fails, the panel is re-enabled at once.
	 */
	protected void onNew ()
	{
		// disable GUI while the new folder is added
		setEnabled(false);

		// call TreeConduitAdapter to create a new folder
		try
		{
			_newFolder = _treeConduit.callMethod(_selected, "TreeConduitAdapter.addNewFolder").stringValue();

			// post selection event so that the tree will process it
			eventOccurred(this, _newFolder, MVEventListener.EVENT_OPEN);
		}
		catch (MethodException me)
		{
			setEnabled(true);
		}
	}

	protected void onShowDevices ()
	{
		Hashtable params = new Hashtable(1);
		// The listing is refreshed with the selected folder only when the box is checked and the
		// selection is not a placeholder, otherwise with an empty folder. It is enabled only when
		// the box is checked.
		params.put("Folder", _showDevices.isSelected() && !_selected.startsWith("NewFolder") ? _selected : "");
		_findResults.refresh(params);

		((JComponent)_findResults).setEnabled(_showDevices.isSelected());
	}
}
