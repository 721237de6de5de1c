/*
 * Shows a folder's devices as icons on a scrollable map and saves the folder's map settings
 * through the output conduit under the key folder + ".map". Those settings are a background
 * graphic, whether device labels are shown, and the icon locations. The constructor builds an
 * IconPanel, wires events both ways with it, and posts onInitialize to the conduit under
 * _threadId. onInitialize decides editing rights, builds the editing bar only when editing is
 * allowed, then reads the map data and applies it on the Swing event thread. Edits raise
 * EVENT_DIRTY, which enables Apply and Undo; Apply starts synchronization, while Undo calls
 * refresh to reload. Several methods test _applyButton != null to tell whether the editing bar was
 * built.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MapPage extends MVPanel
	implements ActionListener
{
	//-----------------------------------------------------------------------//
	//                        Static Variables                               //
	//-----------------------------------------------------------------------//

	static ImageIcon SETBACKGROUND_ICON;
	/**
	 * Both icons are loaded once in the static initializer below; if loading throws, this one and
	 * any not yet assigned stay null.
	 */
	static ImageIcon RESETLOCATIONS_ICON;
	
	//-----------------------------------------------------------------------//
	//                        Instance Variables                             //
	//-----------------------------------------------------------------------//

	String _folder;
	/**
	 * Written back as the "background" entry on apply; set to an empty string when no stored map
	 * data exists.
	 */
	String _background = "";
	IconPanel _iconPanel;
	MVPButton _setBackgroundButton;
	MVPButton _resetLocationsButton;
	/**
	 * Stays null when editing is not allowed, and then so do the other editing controls; methods
	 * check it before touching any of them.
	 */
	MVPButton _applyButton = null;
	MVPButton _undoButton = null;
	MVPCheckBox _showLabels;
	/**
	 * Guards the one-time rights check and icon panel setup in onInitialize, so later reloads only
	 * reapply the stored map data.
	 */
	boolean _initialized = false;
	/**
	 * A value from 0 to 9 from a clock-seeded Random, passed with every post this page makes to
	 * the conduit.
	 */
	int _threadId = new Random(System.currentTimeMillis()).nextInt(10);

	//-----------------------------------------------------------------------//
	//                        Static Initializer                             //
	//-----------------------------------------------------------------------//

	static
	{
		try
		{
			SETBACKGROUND_ICON =
				new ImageIcon(ImageLoader.getImage("/graphics/tasks/map.gif"));

			RESETLOCATIONS_ICON =
				new ImageIcon(ImageLoader.getImage("/graphics/mapicons.gif"));
		}
		catch (IOException exception)
		{
			// The failure is only printed, so the page still builds with whichever icons failed to
			// load left null.
			System.err.println
				("Error loading MapPage icons: " + exception.getMessage());
		}
	}

	//-----------------------------------------------------------------------//
	//                        Constructors                                   //
	//-----------------------------------------------------------------------//

	public MapPage(OutputConduit conduit, Hashtable data)
	{
		super(conduit, true, true);

		// The "Target" entry names the folder whose devices are shown; it also forms the ".map"
		// data path.
		_folder = (String)data.get("Target");

		// Set the page layout.
		this.setLayout(new BorderLayout());
		this.setBackground(Color.white);

		// Create a new IconPanel for display device icons 
		_iconPanel = new IconPanel(_conduit, _folder);

		if (data.containsKey("FilteredFolder") == true)
		{
			String filteredFolder = (String)data.get("FilteredFolder");
			// An empty FilteredFolder string is passed on as null rather than as an empty name.
			_iconPanel.setFilteredFolder(filteredFolder.length() > 0 ? 
				filteredFolder : null);
		}

		// Pass a device target on to the icon panel if there is one.
		if (data.containsKey("DeviceTarget") == true)
		{
			// The selection is handed straight to the icon panel here, before the event wiring
			// below exists.
			_iconPanel.eventOccurred
				(this, data.get("DeviceTarget"), MVEventListener.EVENT_SELECTION);
		}
		// The page forwards open and selection events to the panel, and the panel reports dirty
		// and selection events back, so edits made in the panel reach eventOccurred and enable
		// Apply and Undo.
		registerForEvent(MVEventListener.EVENT_OPEN, _iconPanel);
		registerForEvent(MVEventListener.EVENT_SELECTION, _iconPanel); 
		_iconPanel.registerForEvent(MVEventListener.EVENT_DIRTY, this);
		_iconPanel.registerForEvent(MVEventListener.EVENT_SELECTION, this); 

		// Put the panel in a scroll pane
		JScrollPane scrollPane = new JScrollPane(_iconPanel);
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.darkGray));  
		this.add(scrollPane, BorderLayout.CENTER);

		// Load up the data
		_conduit.post(_threadId, new Runnable() { public void run() { onInitialize(); } });
	}

	//-----------------------------------------------------------------------//
	//                        Public Methods                                 //
	//-----------------------------------------------------------------------//

	public void actionPerformed(ActionEvent event)
	{
		// This handler is added only to the show-labels check box, which is created together with
		// Apply and Undo, so both buttons exist whenever it runs.
		_undoButton.setEnabled(true);
		_applyButton.setEnabled(true);
		
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}
	
   /** 
	* eventOccurred was overridden to enable the apply and undo buttons
	* when a modification event is handled.
	*/
	public boolean eventOccurred (Object source, Object data, int eventCode)
	{
		boolean result = false;

		// Apply and Undo are enabled only when the superclass accepts the event; its result is
		// also what this method returns.
		if (super.eventOccurred(source, data, eventCode) == true)
		{
			// If the map has been modified, enable the
			// apply and undo buttons
			if (eventCode == MVEventListener.EVENT_DIRTY)
			{
				_applyButton.setEnabled(true);
				_undoButton.setEnabled(true);
			}

			result = true;
		}

		return result;
	}

	public void refresh()
	{
		// Without the editing bar there are no pending changes, so nothing happens. Because
		// _initialized is already true, the reposted onInitialize only reloads the stored map,
		// discarding unsaved edits; Undo uses this.
		if (_applyButton != null)
		{
			_undoButton.setEnabled(false);
			_applyButton.setEnabled(false);
			
			_conduit.post(_threadId, new Runnable() { public void run() { onInitialize(); } });

			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		}
	}

	/**
	 * Does nothing unless the Hashtable has a FilteredFolder entry; the cast fails if data is not
	 * a Hashtable.
	 */
	public void refresh(Object data)
	{
		// in this case, data will be a Hashtable with an entry containing the
		// name of the folder we should be showing devices from

		Hashtable hashTable = (Hashtable)data;

		if (hashTable.containsKey("FilteredFolder") == true)
		{
			final String folder = (String)hashTable.get("FilteredFolder");

			_conduit.post(_threadId, new Runnable()
				{
					public void run() 
					{ 
						// The panel is shut down before the filter changes and is initialized
						// again afterwards, all on the conduit thread, so it reloads devices for
						// the new folder.
						_iconPanel.shutDown();
						_iconPanel.setFilteredFolder(folder.length() > 0 ? folder : null);
						_iconPanel.initialize();
					}
				});
		}
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_iconPanel.setEnabled(enabled);
		
		if (_applyButton != null)
		{
			_setBackgroundButton.setEnabled(enabled);
			_resetLocationsButton.setEnabled(enabled);
			_showLabels.setEnabled(enabled);
			// Apply and Undo are turned off whether enabling or disabling, so re-enabling the page
			// does not restore them for edits made before.
			_applyButton.setEnabled(false);
			_undoButton.setEnabled(false);
		}
	}
	
	public void shutDown()
	{
		super.shutDown();

		try {
			_iconPanel.shutDown();
		} catch (NullPointerException e) {
			// Do nothing, it is okay if it is null.
		}
	}
	
	public void synchronize(SynchronizationListener listener)
	{
		// With no editing bar the page holds no changes, so the listener is told of success at
		// once and nothing is written.
		if (_applyButton != null)
		{
			SynchronizationMonitor monitor;
			monitor = new
				SynchronizationMonitor(this, 
									   listener, 
									   _labels.getString("ApplyingMapChanges"), 
									   _labels.getString("FinishedApplyingMapChanges"),
									   _labels.getString("ErrorApplyingMapChanges"));

			// Builds a map with "background", "showlabels" and "locations" children; for a folder
			// named Lab it is stored under the path "Lab.map".
			MapElem mapData = new MapElem();

			mapData.addChild("background", new StringElem(_background));
			mapData.addChild("showlabels", BooleanElem.valueOf(_showLabels.isSelected()));
	
			MapElem locationData = new MapElem();

			try
			{
				// The icon panel fills locationData in place; if that throws a
				// NullPointerException, the map is written with empty locations.
				_iconPanel.getIconLocations(locationData);
			} 
			catch (NullPointerException exception)
			{
				// Ignore a missing icon panel
			}

			mapData.addChild("locations", locationData);

			Hashtable pathData = new Hashtable(1);
			pathData.put(_folder + ".map", mapData);

			// Write the map specification to the output conduit
			monitor.incrementCalls (pathData.size());
			_conduit.setData (pathData, monitor);
			monitor.finalCall();
		
			// Marks the page clean once setData has returned.
			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
		}
		else
		{
			listener.synchronizationSucceeded(this);
		}
	}	

	//-----------------------------------------------------------------------//
	//                        Protected Methods                              //
	//-----------------------------------------------------------------------//

	protected void onInitialize()
	{
		try
		{
			// Runs once. Editing is denied for any folder whose name contains "TempFolder"; for
			// other folders, the current user's own FolderConfiguration privilege is tried first.
			// If that throws MethodException, only the first of the user's groups is tried. If the
			// current user cannot be found (RuleException), editing is allowed.
			if (_initialized == false)
			{
				boolean allowEditing = false;
		
				if (_folder.indexOf("TempFolder") != -1)
				{
					//
					// Don't allow editing of a TempFolder.
					//
					allowEditing = false;
				}
				else {
					try {
						String userName = _conduit.callRule("GetCurrentUser").stringValue();
	
						try {
							_conduit.callMethod(userName, "getPrivilege", 
											    new ListElem().add("FolderConfiguration"));
							allowEditing = true;
	
						} catch (MethodException e) {
							Element groups = _conduit.callMethod(userName, "getGroups");
	
							if (groups.getNumChildren() > 0) {
								try {
									_conduit.callMethod(groups.getChild(0).stringValue(), 
													    "getPrivilege", 
													    new ListElem().add("FolderConfiguration"));
									allowEditing = true;
	
								} catch (MethodException me) {
									// The user is in a group but the group does not have the right privilege.
								}
							}
						}
	
					} catch (RuleException e) {
						// The current user can't be determined, so allow editing
						allowEditing = true;
					}

					// The editing bar is built only when editing is allowed; otherwise
					// _applyButton and the other controls stay null.
					if (allowEditing == true) {
						// Create the button panel for the bottom of the page
						final JPanel panel = new JPanel();
						panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
						// Add the toggle check box on the bottom of the panel
						_showLabels = new MVPCheckBox("ShowDeviceNames");
						// Controls start disabled and are enabled only after the map data has been
						// applied.
						_showLabels.setEnabled(false);
						_showLabels.setSelected(true);
						_showLabels.addActionListener(this); 
						_showLabels.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								_iconPanel.showLabels(_showLabels.isSelected());
							}
						});
		
						panel.add(_showLabels);
		
						// Add the set background button
						_setBackgroundButton = new MVPButton(SETBACKGROUND_ICON, "MapSetBackground");
						_setBackgroundButton.setEnabled(false);
						
						// Outside Windows the icon buttons get a 40x40 preferred size; on Windows
						// they are 23x23, with the same maximum.
						String osName = System.getProperty("os.name").toLowerCase();
						
						if (!osName.startsWith("windows"))
							_setBackgroundButton.setPreferredSize(new Dimension(40, 40));
						else
						{
							_setBackgroundButton.setPreferredSize(new Dimension(23, 23));
							_setBackgroundButton.setMaximumSize(new Dimension(23, 23));
						}
		
						_setBackgroundButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								onSetBackground();
							}
						});
		
						panel.add(_setBackgroundButton);
		
						panel.add (new MVPHelpButton (panel, "MapSet"));
		
						// Add the reset locations button
						_resetLocationsButton = new MVPButton(RESETLOCATIONS_ICON, "MapAutoArrange");
						_resetLocationsButton.setEnabled(false);
		
						if (!osName.startsWith("windows"))
							_resetLocationsButton.setPreferredSize(new Dimension(40, 40));
						else
						{
							_resetLocationsButton.setPreferredSize(new Dimension(23, 23));
							_resetLocationsButton.setMaximumSize(new Dimension(23, 23));
						}
		
						_resetLocationsButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								onResetLocations();
							}
						});
		
						panel.add(_resetLocationsButton);
						
						// Add the undo button.
						_undoButton = new MVPButton("Undo");
					    _undoButton.setEnabled(false);
						_undoButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								// Undo is a reload: refresh discards edits by reading the stored
								// map again.
								refresh();
							}
						});
						
						panel.add(_undoButton);
						
						// Add the apply button 
						_applyButton = new MVPButton("Apply");
						_applyButton.setEnabled(false);
						_applyButton.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent event)
							{
								// Writes the map through this page's synchronization.
								synchronize();
							}
						});
		
						panel.add(_applyButton);
		
						// Add the panel to the bottom of this map page
						SwingUtilities.invokeLater(new Runnable() 
							{
								public void run() 
								{ 
									MapPage.this.add(panel, BorderLayout.SOUTH); 
									MapPage.this.revalidate();
									MapPage.this.repaint();
								}
							});
					}
				}
		
				// Editing rights are set before initialize, so the panel starts with them.
				_iconPanel.setAllowEditing(allowEditing);
				_iconPanel.initialize();
		
				_initialized = true;
			}
		
			try
			{
				// A GetDataException means no stored map could be read; the defaults below are
				// applied instead.
				final Element mapData = _conduit.getData (_folder + ".map");
		
				SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{ 
							// Get whether to show labels for this folder
							boolean showLabels = !mapData.hasChild("showlabels") || mapData.getChild("showlabels").booleanValue();
							_iconPanel.showLabels(showLabels);
					
							// Adjust the apply button if it exists
							if (_applyButton != null)
							{
								// This page's listener is taken off while the stored value is set
								// and put back afterwards, so applying the loaded setting stays
								// apart from the handler that marks the page dirty.
								_showLabels.removeActionListener(MapPage.this);
								_showLabels.setSelected(showLabels); 
								_showLabels.addActionListener(MapPage.this); 
								_showLabels.setEnabled(true);
								_setBackgroundButton.setEnabled(true);
								_resetLocationsButton.setEnabled(true);
							}
		  
							// Restore the background graphic
							_background = mapData.getChild ("background").stringValue();
							_iconPanel.setBackgroundGraphic(_background);
				   
							// Set the location of all the visible icons
							_iconPanel.setIconLocations ((MapElem) mapData.getChild("locations"));
		
						}
					});
			}
			catch (GetDataException exception)
			{
				// No stored map: labels are shown, the background is cleared to an empty string
				// and the icons get an empty locations map.
				SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{ 
							// Get whether to show labels for this folder
							boolean showLabels = true;
							_iconPanel.showLabels(showLabels);
							
							// Adjust the apply button if it exists
							if (_applyButton != null)
							{
								_showLabels.removeActionListener(MapPage.this);
								_showLabels.setSelected(showLabels); 
								_showLabels.addActionListener(MapPage.this); 
								_showLabels.setEnabled(true);
								_setBackgroundButton.setEnabled(true);
								_resetLocationsButton.setEnabled(true);
							}
		  
							// Remove the background graphic
							_background = "";
							_iconPanel.setBackgroundGraphic(_background);
					  
							// Set the location of all of the icons
							_iconPanel.setIconLocations(new MapElem());
						}
					});
			}
		}
		catch (OutputConduitException exception)
		{
			// Any OutputConduitException during loading, including from the rights checks,
			// replaces the whole page with an error label on the event thread.
			SwingUtilities.invokeLater(new Runnable() 
				{
					public void run() 
					{ 
						// Loading the map failed, so notify user.
						MVPLabel errorLabel = new MVPLabel("Error");
						errorLabel.setBackground(Color.white);
						errorLabel.setOpaque(true);
		
						errorLabel.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createLineBorder(Color.darkGray),
							BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		
						MapPage.this.removeAll (); 
						MapPage.this.add(errorLabel, BorderLayout.NORTH);
						MapPage.this.revalidate();
						MapPage.this.repaint();
					}
				});
		}
	}

	protected void onResetLocations()
	{
		_iconPanel.resetIconLocations();
		// Marks the page dirty so Apply and Undo can save or discard the new arrangement.
		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
	}

	protected void onSetBackground()
	{
		Object topLevelAncestor = getTopLevelAncestor();
		// The dialog gets a null owner when the page is not inside a JFrame.
		JFrame frame = (topLevelAncestor instanceof JFrame) ?  
			(JFrame)topLevelAncestor : null;
		BackgroundSelectionDialog dialog = new BackgroundSelectionDialog
			(frame, _conduit, _folder, _background);
		// Every message event from FIRST_MESSAGE to LAST_MESSAGE, plus busy and not-busy, is
		// forwarded from the dialog to this page.
		for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
		{
			dialog.registerForEvent(i, this);
		}
		dialog.registerForEvent(MVEventListener.EVENT_BUSY, this);
		dialog.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
		dialog.show();
		// The background changes only when OK was pressed; it is then shown at once and the page
		// is marked dirty.
		if (dialog.okPressed() == true)
		{
			_background = dialog.getBackgroundGraphic();
			_iconPanel.setBackgroundGraphic(_background);
			eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
		}
	}
}
