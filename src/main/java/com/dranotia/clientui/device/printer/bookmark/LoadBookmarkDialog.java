/*
 * Dialog for loading a bookmark tree either from an XML file path or from a printer picked in a
 * target selection panel. Selection events from that panel add to `_selectedPrinters` and
 * re-evaluate whether OK is enabled. The OK action first checks whether the chosen printer's
 * adapter is authorized. That holds if the server reports it so, or if it is in the session-scoped
 * authorized list kept on the local conduit. If it is not, the action prompts for the device
 * password and compares it with the value read through `settingManager`. On a match it adds the
 * adapter to that local list. It then runs a `BookmarkLoader`, stores the result in `_rootNode`
 * for `getBookmarkRoot`, and hides the dialog. `getDevicePassword` sets `_adapterName` as a side
 * effect, so it must run before the OK action records the adapter.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkLoader;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkLoaderFactory;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkPersistenceListener;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadBookmarkDialog extends AbstractPersistBookmarkDialog implements DataListener, SetDataListener 
{
	private static final Log LOG = LogFactory.getLog(LoadBookmarkDialog.class);
	
	// Bookmark Root
	private DefaultMutableTreeNode	_rootNode;

	private LocalConduit			_localConduit					= LocalConduit.getInstance();
	/**
	 * Adapter names mapped to printer names, starting empty. `dataUpdate` replaces it wholesale,
	 * and the OK action adds an entry after a correct password before writing it back.
	 */
	private Hashtable				_localConduitDeviceList			= new Hashtable();
	/**
	 * Holds the last password `getDevicePassword` read, so a failed lookup returns the previous
	 * value, or null if none was ever read.
	 */
	private String					_passwordString;
	/**
	 * Set by `getDevicePassword` from the target's connected devices and read afterwards by the OK
	 * action.
	 */
	private String 					_adapterName;
	private LabelResource			_labels = LabelResourceManager.getLabelResource("Label");


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranotia.clientui.DataListener#eventOccurred(java.lang.Object,
	 *      java.lang.Object, int)
	 */
	public boolean eventOccurred(final Object source, final Object param, final int event) 
	{
	    if (LOG.isTraceEnabled()) {
	        LOG.trace("eventOccurred(" +
	                "source = " +
	                source +
	                ", param = " +
	                param +
	                ", event = " +
	                event +
	                ") - start");
	    }

	    // Only selection events are handled; any other event returns false so the caller knows it
	    // was not consumed.
	    boolean returnboolean = false;
		
		switch (event) 
		{
			// selection event
			case MVEventListener.EVENT_SELECTION:
				// Selections accumulate rather than replace; the OK action uses only the first
				// element returned by the set's iterator.
				_selectedPrinters.add(param);
								
				_okAction.setEnabled(getOkEnabledState());

				// Event was handled.
				returnboolean = true;
				break;
		}

	    if (LOG.isTraceEnabled()) {
	        LOG.trace("eventOccurred() - end - return value = "+ returnboolean);
	    }

	    return returnboolean;
	}

	
	LoadBookmarkDialog(final Frame parent, final String title, 
	        final OutputConduit conduit, final BookmarkPersistenceListener bpl) 
	{
		super(parent, title, conduit,"tips_bookmark_load", bpl);
		
        if (LOG.isTraceEnabled()) {
            LOG.trace("LoadBookmarkDialog(" +
                    "owner = " +
                    parent +
                    ", title = " +
                    title +
                    ", conduit = " +
                    conduit +
                    ") - start");
        }
		
		_bpl = bpl;
		_okAction = new OkAction();
		_browseAction = new BrowseAction("Load");

		_fileAction = new FileAction("FromFile");
		_fileAction.setMnemonic(KeyEvent.VK_F);

		_deviceAction = new DeviceAction("FromPrinter");
		_deviceAction.setMnemonic(KeyEvent.VK_P);

		getContentPane().add(createMainPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);	
		
		// Adds 12 pixels to the width the layout computed before `pack` applies it. For example, a
		// computed width of 400 becomes 412, and the height is unchanged.
		setPreferredSize(new Dimension(getPreferredSize().width + 12, 
				getPreferredSize().height));
		pack();
		setResizable(true);

		setLocationRelativeTo(parent);
		
        if (LOG.isTraceEnabled()) {
            LOG.trace("LoadBookmarkDialog() - end");
        }
	}
	
	/**
	 * Called after the OK action's `setData` on the local conduit succeeds; other local listeners
	 * are told an entry changed.
	 */
	public void setDataSucceeded(final Vector names)
	{
		// only will get called if an entry is authorized
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	/**
	 * Failures are ignored; `_localConduitDeviceList` keeps whatever it held before.
	 */
	public void setDataFailed( final SetDataException sde )
	{
	}

	public void dataRequestFailed( final GetDataException gde )
	{
	}

	public void dataUpdate( final Hashtable responses )
	{
		// Reply to the request made in `checkTargetAuthorizedState`. The table is replaced only
		// when the `AuthorizedDeviceList` child is present.
		MapElem printerTypeAdapterList = ((MapElem) (responses.get("SessionBased.AuthorizedDeviceList")));
		
		if( printerTypeAdapterList.hasChild("AuthorizedDeviceList") )
		{
			_localConduitDeviceList = (Hashtable) (printerTypeAdapterList.getChild("AuthorizedDeviceList").objectValue());
		}
	}

	/**
	 * Gets the Bookmarks root node that this dialog was used to load.
	 * 
	 * @return the root node of the Bookmarks that have been loaded.
	 */
	DefaultMutableTreeNode getBookmarkRoot() 
	{
        if (LOG.isTraceEnabled()) {
            LOG.trace("getBookmarkRoot() - start/end - return value = "+ _rootNode);
        }
		return _rootNode;
    }

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranotia.clientui.device.printer.bookmark.AbstractPersistBookmarkDialog#getVisualProxy()
	 */
	@Override
	VisualProxy getVisualProxy() 
	{
		// Semicolons in the configured capability become newlines and a trailing newline is
		// ensured. For example, "a;b" becomes "a\nb\n", while "a\n" stays unchanged.
		String cap = ConfigResourceManager.getConfigResource("MarkVision")
				.getValue("Tasks.BookmarkManagement.capability").replace(';', '\n');
		
		cap += (cap.endsWith("\n") ? "" : "\n");
		
		// Single selection with zero broadcast delay. Double-clicking a target runs the same OK
		// action as the button.
		Map<String, Object> tmp = new HashMap<String, Object>(4);
		tmp.put("Capability", cap);
		tmp.put("BroadcastDelay", new Integer(0));
		tmp.put("Selection", "Single");
		tmp.put("DoubleClickAction", _okAction);
		
		return (_conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel",
				new Hashtable(tmp)));
	}
	
	// Input - Printer or Adapter

	private boolean checkTargetAuthorizedState (Object target) 
	{
		// Starts false, so any exception during the adapter lookup yields "not authorized", and
		// the caller then prompts for a password.
		boolean authorized = false;
		String adapterName = new String();
		
		String printerName = (String) target;

		Vector theVector = new Vector(1,1);
		
		// Asks the local conduit for the session's authorized device list; the reply arrives
		// through `dataUpdate` with this dialog as the listener.
		theVector.addElement("SessionBased.AuthorizedDeviceList");
		_localConduit.getData(theVector, this);
		
		if ( printerName != null && !printerName.equals("") )
		{
			// The target type is read from index 22 of the name onward.
			String objType = printerName.substring(22);
			
			// There are three cases. "prtSnmp" targets return true at once. Other "prt" targets
			// use the name of their connected adapter. Anything else is treated as the adapter
			// itself.
			if( !objType.startsWith("prtSnmp") )
			{
				if( objType.startsWith("prt") )
				{
					try 
					{
						ElementIterator iterator = _conduit.getData(printerName + ".connectedDevices").iterator();						
						
						while (iterator.hasNext()) 
						{
							Element element = iterator.next();
							// If several connected devices are maps, the last one's name wins; if
							// none is a map, `adapterName` stays the empty string.
							if(element instanceof MapElem)
							{
								adapterName = ((MapElem) element).getChild("name").stringValue();
							}
						}
					} 
					catch (Exception x) 
					{
						LOG.error("LoadBookmarkDialog.checkTargetAuthorizedState() : " + x.getMessage());
					}
				}
				else
				{
					adapterName = (String) target;
					
				}				
			}
			else
			{
				// SNMP targets are always treated as authorized
				return(true);
			}
		}
		else
		{			
			// else return true so no pop up
			return true;
		}
		
		try 
		{
			// The target counts as authorized if either the server reports the adapter authorized
			// or the adapter is already in the local session list.
			boolean adapterAuthorized = 
			    ((BooleanElem)_conduit.getData(adapterName +
                            ".getAdapterAuthorizedState")).booleanValue(); 
			boolean found = _localConduitDeviceList.containsKey(adapterName);

			if (adapterAuthorized || found) 
			{
				authorized = true;	
			}
			else 
			{
				authorized = false;	

			}										

		} 
		catch (Exception x) 
		{
			LOG.error("LoadBookmarkDialog.checkTargetAuthorizedState() : " + x.getMessage());
		}
		
		return (authorized);
	}

	/**
	 * Resolves the target's adapter into `_adapterName` the same way `checkTargetAuthorizedState`
	 * does, with the last map entry winning. It then asks `settingManager.GetSettingInfo` for the
	 * print server's `general.password`, taking its "current" value. Each failure is only logged,
	 * and the method returns whatever `_passwordString` already held.
	 */
	private String getDevicePassword(String target)
	{

		MapElem type = new MapElem();
		ListElem settingNames = new ListElem();
		ListElem settingType = new ListElem();
		
		try
		{
			ElementIterator types = _conduit.getData(target
				+ ".connectedDevices").iterator();

			while (types.hasNext())
			{
				Element typeList = types.next();
				if(typeList instanceof MapElem)
				{
					_adapterName = ((MapElem)typeList).getChild("name").stringValue();
				}
			}
		}
		catch (Exception x)
		{		
			LOG.error("LoadBookmarkDialog.getDevicePassword() : " + x.getMessage());
		}
			
		// The call takes two arguments: a type map naming `deviceIdList` with a one-element list
		// holding the adapter and setting type `PrintServer`, and a list of setting names
		// containing only `general.password`.
		type.addChild("typeName",new StringElem("deviceIdList"));
		settingType.add(new StringElem(_adapterName));		
		type.addChild("typeData", settingType);		
		type.addChild("settingType", new StringElem("PrintServer"));		
		settingNames.add(new StringElem("general.password"));
		
		try  
		{
			Element passwordResult = _conduit.callMethod("settingManager", "GetSettingInfo",
			new ListElem().add(type).add(settingNames));
			
			// `_passwordString` is updated only when the result is a map containing
			// `general.password` with a "current" child.
			if (passwordResult instanceof MapElem
					&& ((MapElem)passwordResult).hasChild("general.password"))
			{									
				MapElem passwordMapElem = (MapElem) ((MapElem) passwordResult)
						.getChild("general.password");
				if (passwordMapElem.hasChild("current"))
				{
					_passwordString = passwordMapElem.getChild("current").stringValue();					
				}
				
			} 
		
		}
		catch (Exception x)
		{
			LOG.error("LoadBookmarkDialog.getDevicePassword() : " + x.getMessage());
		}
		

		return _passwordString;		
	}

	private class OkAction extends BaseOkAction 
	{
	    private final Log LOG = LogFactory
            .getLog(OkAction.class);
	    
		@Override
		public void actionPerformed(final ActionEvent ae) 
		{
            if (LOG.isTraceEnabled()) {
                LOG.trace("actionPerformed(" +
                        "ae = " +
                        ae +
                        ") - start");
            }
    
			try 
			{
				boolean checkPassword = false;
				boolean passwordOk = false;
				
				Object source = null;
				// Get the input stream to our XML file of bookmarks
				if (_radioButtonGroup.getSelection().getActionCommand().equals("file")) 
				{
					// A missing file throws `FileNotFoundException`, which is caught at the end,
					// so `hide` is skipped and the dialog stays open.
					source = new FileInputStream(_fileTextField.getText());
				} 
				else 
				{
					source = _selectedPrinters.iterator().next();
					if (source.toString().equals(""))
					{
						// Recovers a name from the collection's text when the first element prints
						// empty. For "[abc, def]" the first token is "abc". A single "[abc]"
						// yields "abc]", hence the bracket strip below.
						String printerName = new StringTokenizer(_selectedPrinters.toString(), "[,").nextToken();
						
						if (printerName.endsWith("]"))
						{
							printerName = printerName.substring(0, printerName.length() - 1);
						}
						source = printerName.trim();
					}
					
					if (!checkTargetAuthorizedState((String)source))
					{																									
						String printerString = "";
						
						try
						{	
							// Used only as the display name in the prompt; if the lookup fails, an
							// empty name is shown.
							printerString = _conduit.getData(source + ".getName").stringValue();
						}
						catch(GetDataException gde)
						{
								LOG.error("Error getting name of the printer : ",gde);
						}							
						
						// From here the load proceeds only if `passwordOk` is later set.
						checkPassword = true;
												
						DevicePasswordEntryDialog devicePWDlg = new DevicePasswordEntryDialog((Frame) SwingUtilities.getWindowAncestor(LoadBookmarkDialog.this), 
																								_labels.getString("DevicePassword"),																								
																								true,
																								printerString);
						
						// Centers on the screen rather than over the parent. A 1920-wide screen
						// and a 320-wide dialog give x = (1920 - 320) / 2 = 800.
						devicePWDlg.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - devicePWDlg.getSize().width) / 2,(Toolkit.getDefaultToolkit().getScreenSize().height - devicePWDlg.getSize().height) / 2);
						// The dialog is modal, so `show` blocks until OK or Cancel hides it.
						// `getPassword` is null after Cancel or close.
						devicePWDlg.show();
						String passwordEntered = devicePWDlg .getPassword();
						devicePWDlg.dispose();
						
						if (passwordEntered != null)
						{
							// The entered text is upper-cased before comparing. This call also
							// sets `_adapterName`, which the block below relies on.
							if (passwordEntered.toUpperCase().equals((getDevicePassword((String)source))))
							{								
								passwordOk = true;
								
                                try
                                {
                                    MapElem settingValue = new MapElem();
                                    
                                    String printerStr = _conduit.getData(_adapterName
                                        + ".getName").stringValue();
                                    
                                    // Records the adapter and writes the whole table back under
                                    // the session key, so the next authorization check finds it
                                    // without prompting; success triggers `setDataSucceeded`.
                                    _localConduitDeviceList.put(_adapterName,
                                            printerStr);
                                    settingValue.add("AuthorizedDeviceList",
                                            _localConduitDeviceList);                                    

                                    Hashtable putHash = new Hashtable(1);
                                    putHash.put("SessionBased.AuthorizedDeviceList",
                                            settingValue);
                                    _localConduit.setData(putHash,
                                            LoadBookmarkDialog.this);
                                } 
                                catch (GetDataException gde)
                                {
                                    LOG.error("Error getting/setting data from server/local machine : ",gde);
                                }
							}
							else
							{
								// On a mismatch `passwordOk` stays false, so nothing loads and the
								// dialog remains open for another attempt.
								JOptionPane.showMessageDialog(LoadBookmarkDialog.this,_labels.getString("IncorrectDevicePasswordMessage")
												,_labels.getString("IncorrectDevicePassword"),
												JOptionPane.ERROR_MESSAGE);									
							}
						}					
					}
				}
				
				
				
				// Loads when no password was needed or the entered one matched. A cancelled prompt
				// skips the load.
				if (!checkPassword || (checkPassword && passwordOk))
				{
					BookmarkLoader bl = BookmarkLoaderFactory.createBookmarkLoader
					(
						source, 
						_conduit,
						// List of expected outer most XML tags
						Arrays.asList(new String[] { "BOOKMARKS", "Folder", "Bookmark" })
					);
		
					// Add the BookmarkPersistenceListener provided by this
					// BookmarkLoadDialog.
					bl.addBookmarkPersistenceListener(_bpl);
		
					// Load the bookmarks.
					_rootNode = bl.loadBookmarks();
		
					// Remove the BookmarkPersistenceListener when done.
					bl.removeBookmarkPersistenceListener(_bpl);
		
					// Reached only after a load, so callers can read `getBookmarkRoot` once the
					// dialog is hidden.
					hide();
				}										
			} 
			catch (FileNotFoundException fnfe) 
			{							
				LOG.error("Could not load bookmarks XML file!", fnfe);
			}

            if (LOG.isTraceEnabled()) {
                LOG.trace("actionPerformed() - end");
            }
		}
	}

	/**
	 * Modal prompt that shows the device name and collects a password. The password is null unless
	 * OK was pressed.
	 */
	private class DevicePasswordEntryDialog extends MVPDialog implements ActionListener
	{
		private JPasswordField  _passwordField = new JPasswordField(20);
		private String 		  _password;		
		private MVPButton _okButton = new MVPButton("Ok");
		private MVPButton _cancelButton = new MVPButton("Cancel");	
		
	    @Override
	    protected void onDialogClose ()
	    {
	    }
	 	
		DevicePasswordEntryDialog (Frame parent, String title, boolean modal, String deviceName)
		{	
			super (parent, title, modal);
			
			_okButton.addActionListener(this);
			_cancelButton.addActionListener(this);
			
			// Lays out a two-column grid. Row 0 holds the "Device" label and name, row 1 the
			// "Password" label and field, and row 2 the centered button row spanning both columns.
			GridBagConstraints gbc = new GridBagConstraints();
			int y = 0;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = y;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(5, 5, 5, 5);
			JPanel   panel = new JPanel();	
			panel.setLayout(new GridBagLayout());
			panel.add(new MVPLabel("Device"), gbc);
			gbc.gridx++;
			panel.add(new JLabel(deviceName), gbc);
			gbc.gridx--;
			gbc.gridy++;
			
			panel.add(new MVPLabel("Password"), gbc);
			gbc.gridx++;
			panel.add(_passwordField, gbc);
			JPanel otherpanel = new JPanel();
			otherpanel.setLayout(new FlowLayout(FlowLayout.CENTER));								
			otherpanel.add(_okButton);	
			otherpanel.add(_cancelButton);	
			
			// Button row spans both columns
			gbc.gridx--;					
			gbc.gridy++;			
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = 2;			
			panel.add(otherpanel, gbc);
			getContentPane().add(panel);
			pack();	
		}
		
		public void actionPerformed(ActionEvent ae)
		{		      
		      // Only OK stores the text; Cancel leaves `_password` as it was, null for a fresh
		      // dialog. Both buttons hide the dialog.
		      if (ae.getSource()==_okButton)
		      {		    	  
		    	  _password = String.valueOf(_passwordField.getPassword());
		      }		    		    	 
			  this.hide();
		}
		
		private String getPassword()
		{
			return _password;
		}
		
	}
}
