/*
 * Shows a Swing settings panel that lists, adds, edits, deletes and tests LDAP or LDAP+GSSAPI
 * setups on the devices named in the target string. The mode is fixed in the constructor and
 * decides which securityConfig remote methods are called, and whether the status columns and the
 * TestSetup button exist. initialize builds the GUI only when authenticated. MiddlePanel queries
 * each target and fills _nameList and _valueMap, whose rows hold name, handle and config element.
 * The delete and test actions read the handle and config back from _selectedValue as children 1
 * and 2. Remote work runs in Runnables handed to the conduit, which report through BUSY, status,
 * NOTBUSY and REFRESH_RESOURCES events.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class LDAPConfigurations extends AbstractSecuritySettings
{
	private static final long serialVersionUID = 1218929664189200923L;
	/**
	 * Last configuration reply fetched by MiddlePanel; it is reassigned for each target handle in
	 * turn.
	 */
	private Element _ldapConfig;
	private MVPButton _editBtn;
	protected MVPButton _deleteBtn;
	protected MVPButton _testSetupBtn;
	MiddlePanel _middlePanel;
	/**
	 * One panel reused for every drawPanel call, which clears it first so buttons are not added
	 * twice.
	 */
	JPanel buttonPanel = new JPanel();
	/**
	 * Name elements of every row shown in the table, filled by MiddlePanel; its size enables
	 * Delete All, and a copy of it is sent to the delete-all calls.
	 */
	ListElem _nameList;
	Element _groupDataElement;
	String _mode = "";
	String settingsName = "";
	/**
	 * Set in initialize from checkWhetherSFP when a single device is selected.
	 */
	protected boolean _sfp = false; 

	static final String ldapMode = "LDAP";
	/**
	 * Monitor that testSetup waits on for up to 15 seconds after starting a remote test.
	 */
	Object _sync = new Object();
	static final String ldapGssapiMode = "LDAP+GSSAPI";

	/**
	 * Only the exact "Settings" value "LDAPGSSAPIConfiguration.panels.1" selects GSSAPI mode; any
	 * other value, null included, gives plain LDAP mode.
	 */
	public LDAPConfigurations(OutputConduit conduit,Hashtable<Object,Object> config)
	{
		super(conduit, config);
		settingsName = (String) config.get("Settings");
		if("LDAPGSSAPIConfiguration.panels.1".equals(settingsName))
		{
			_mode = ldapGssapiMode;
		}
		else
		{
			_mode = ldapMode;
		}
	}
	
	/**
	 * Returns true only when the resolved device reports scanning as false. A null or empty
	 * handle, a model part starting with "prtSnmp", or any lookup failure gives false.
	 */
	protected boolean checkWhetherSFP(Object device)
	{
		boolean isSharedPrinter = false;
		String displayDevice = new String();
		String handle = (String) device;
		try
		{
			if ( handle == null || handle.equals("") )
			{
				return false;
			}		
			// The model part is everything from index 22 onward; a handle shorter than 22
			// characters throws here, and the outer catch returns false.
			String deviceModel = handle.substring(22);
			
			if ( deviceModel.startsWith("prtSnmp") )
			{
				return false;
			}
			else if ( deviceModel.startsWith("prt") )
			{	
				String deviceName = handle;
				try 
				{ 
					// For a "prt" handle the name comes from the connectedDevices list, and the
					// last MapElem child wins. If none is found, displayDevice stays empty and the
					// scanning lookup below fails quietly, leaving false.
					ElementIterator it = _conduit.getData(deviceName + ".connectedDevices").iterator();
					Element nextChild; 
					while(it.hasNext())
					{
						nextChild = it.next();
						if (nextChild instanceof MapElem )
						{
							displayDevice = nextChild.getChild("name").stringValue();
						}		
					} 
				} 
				catch(Exception ex) {}
			}
			else
			{
				displayDevice = (String) device;
			}

			try 
			{ 
				// A missing or non-boolean capability throws into the empty catch, so
				// isSharedPrinter keeps its false default.
				BooleanElem blnValue = (BooleanElem) _conduit.getData(displayDevice + ".capabilities.scanning");
				if ( blnValue.booleanValue() ) 
				{
					isSharedPrinter = false;
				} 
				else 
				{
					isSharedPrinter = true;
				}
			} 
			catch(Exception ex) {}
		
		}
		catch(Exception exc)
		{
			// if any error, we will assume it is MFP
			return isSharedPrinter;
		}
		return isSharedPrinter;
	}	

	/**
	 * _authenticationFlag comes from the superclass; without it, only a notice label is shown and
	 * no data is fetched.
	 */
	public void initialize()
	{
		super.initialize();
		if (_authenticationFlag)
		{
			// Both lists are created and the target list is built before buildGUI, because the
			// MiddlePanel built there iterates _targetList and appends to _nameList.
			_nameList = new ListElem();
			_targetList = new ListElem();
			createTargetList(_target);		
			
			if (_singleSelection)
			{
				try
				{
					Enumeration eachObj = _targetList.getChildren();
					// Each handle overwrites _sfp, so it ends up holding the result for the last
					// handle in the list.
					while ( eachObj.hasMoreElements() )
					{
						String handle = ((Element)eachObj.nextElement()).stringValue();
						_sfp = checkWhetherSFP( handle );
					}
				}
				catch(Exception ex){}
			}

			buildGUI();
			// Registers this panel with the cursor manager of this conduit.
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();
		}
		else
		{
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor=GridBagConstraints.NORTHWEST;
			gridBagConstraints.gridx=0;
		    gridBagConstraints.gridy=0;
		    gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
		    panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"),gridBagConstraints);
		    add(panel,BorderLayout.NORTH);
		    // The final revalidate and repaint are deferred to the Swing event thread, after the
		    // label has been added.
		    SwingUtilities.invokeLater(new Runnable()
		    {
		        public void run()
		        {
		        	revalidate();
		        	repaint();
		        }
		    });
		}
	}

	/**
	 * Rebuilds the whole panel from scratch. MiddlePanel is created before drawPanel because the
	 * Delete All button reads the size of _nameList, which MiddlePanel fills.
	 */
	protected void buildGUI()
	{
		this.removeAll();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		// Sizes are in pixels: 630 in total, 520 of it for the table panel above the buttons.
		setPreferredSize(new Dimension(400,630));
		_middlePanel = new MiddlePanel();
		_middlePanel.setPreferredSize(new Dimension(400, 520));
		add(_middlePanel, BorderLayout.NORTH);
		add(drawPanel(new ListElem()), BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	/**
	 * Recreates the buttons each call. Delete, Edit and TestSetup start disabled until rowSelected
	 * runs, while Delete All depends only on the current row count and single selection.
	 */
	public JPanel drawPanel(ListElem method)
	{
		buttonPanel.removeAll();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		_deleteBtn = new MVPButton("Delete");
		_deleteBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				deleteLDAPConfig();
			}
		});
		_deleteBtn.setEnabled(false);
		buttonPanel.add(_deleteBtn);	

		MVPButton deleteAllBtn = new MVPButton("DeleteAll");
		deleteAllBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				deleteAllLDAPConfigs();
			}
		});
		// disabled when there are no configurations or not a single selection
		deleteAllBtn.setEnabled( ( _nameList.getNumChildren() > 0 ) && _singleSelection );
		buttonPanel.add(deleteAllBtn);

		MVPButton addBtn = new MVPButton("Add");
		addBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				createNewConfiguration();
			}       
		});
		buttonPanel.add(addBtn);
		_editBtn = new MVPButton("Edit");
		_editBtn.setEnabled(false);
		_editBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				editLDAPConfiguration();
			}
		});
		buttonPanel.add(_editBtn);
		// TestSetup exists only in plain LDAP mode; in GSSAPI mode _testSetupBtn stays unset,
		// which is why rowSelected checks the mode before touching it.
		if (_mode.equals(ldapMode))
		{
			_testSetupBtn = new MVPButton("TestSetup");
			_testSetupBtn.setEnabled(false);
			_testSetupBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					testSetup();
				}
			});
			buttonPanel.add(_testSetupBtn);
		}
		buttonPanel.repaint();
		buttonPanel.revalidate();
		return buttonPanel;
	}

	/**
	 * Deletes the selected configuration by name from every target handle after a Yes in the
	 * confirm dialog. It needs _selectedValue to carry a child 2 holding the config element;
	 * otherwise only an error message is sent.
	 */
	private void deleteLDAPConfig()
	{
		int deleteConfirm;
		deleteConfirm = JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteMessage"), _labels.getString("ConfirmDelete"),
		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (deleteConfirm == JOptionPane.YES_OPTION)
		{
			if (_selectedValue != null && _selectedValue.hasChild(2))
			{
				_conduit.post(new Runnable()
				{
					public void run()
					{	
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingLDAPConfig")), MVEventListener.EVENT_STATUSMESSAGE);
						ListElem targetElement =  new ListElem();
						// The target string is split on ";", so "devA;devB" yields two handles,
						// and the same configuration name is deleted on each.
						StringTokenizer st = new StringTokenizer(_target, ";");
						while (st.hasMoreTokens()) 
						{
							targetElement.add(new StringElem(st.nextToken()));
						}
						Enumeration target = targetElement.getChildren();
						Element deleteLDAPStatusElement =  new MapElem();
						StringElem configName = (StringElem) _selectedValue.getChild(2).getChild("name");
						while(target.hasMoreElements())
						{
							String handle = ((Element) target.nextElement()).stringValue();
							String displayPrinter = "";
							try
							{
								// The display name is used only in messages; if getName fails it
								// stays empty.
								displayPrinter = _conduit.callMethod(handle, "getName", new ListElem()).stringValue();
							}
							catch(Exception ex){}

							// Reset for each handle, so a failed call leaves an empty map and
							// produces no success or result message for that handle.
							deleteLDAPStatusElement = new MapElem();
							try
							{
								if (_mode.equals(ldapGssapiMode))
									deleteLDAPStatusElement = _conduit.callMethod("securityConfig", "deleteLDAPGSSAPIConfiguration", new ListElem().add(new StringElem(handle)).add(configName));
								else
									deleteLDAPStatusElement = _conduit.callMethod("securityConfig", "deleteLDAPConfiguration", new ListElem().add(new StringElem(handle)).add(configName));
							}
							catch(MethodException m)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLDAPConfig") + ":" + displayPrinter), MVEventListener.EVENT_ERRORMESSAGE);
								m.printStackTrace();
							}
							catch(Exception e)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLDAPConfig") + ":" + displayPrinter), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							}
							
							// A reply counts only when its "data" has an element 0. Code 0 reports
							// success, and any other code goes to throwMessage with the device
							// name.
							if(deleteLDAPStatusElement.hasChild("data") && deleteLDAPStatusElement.getChild("data").hasChild(0))
							{
								int resultCode = deleteLDAPStatusElement.getChild("data").getChild(0).intValue();
								if ( resultCode == 0 )
								{
									eventOccurred(this, new String(VisualProxy._labels.getString("LDAPConfigDeletedSuccessfully") + ":" + displayPrinter ), MVEventListener.EVENT_STATUSMESSAGE);
								}
								else
								{
									throwMessage(resultCode, displayPrinter );
								}
							}
						}
						// NOTBUSY and a refresh are sent once, after all handles are processed, so
						// the table is rebuilt to show the deletions.
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				});
			}
			else
			{
				eventOccurred(this, new String(_labels.getString("ErrorDeletingLDAPConfig")), MVEventListener.EVENT_ERRORMESSAGE);
			} 
		}
	}
	

	/**
	 * Deletes every listed configuration on each target after confirmation. Each remote reply is
	 * read as a map keyed by configuration name, with one status per name.
	 */
	private void deleteAllLDAPConfigs()
	{
		int deleteAllConfirm;
		deleteAllConfirm = JOptionPane.showConfirmDialog(this, _labels.getString("SecurityDeleteAllMessage"), _labels.getString("ConfirmDelete"),
		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (deleteAllConfirm == JOptionPane.YES_OPTION)
		{
			if ( _nameList != null && _nameList.getNumChildren() > 0 )
			{
				_conduit.post(new Runnable()
				{
					public void run()
					{
						eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
						eventOccurred(this, new String(VisualProxy._labels.getString("DeletingLDAPConfig")), MVEventListener.EVENT_STATUSMESSAGE);
						ListElem targetElement =  new ListElem();
						// A copy of _nameList is sent and walked, so the list used for both the
						// call and the result loop stays fixed even if a refresh rebuilds
						// _nameList.
						ListElem fromElement = (ListElem) _nameList.clone();
						StringTokenizer st = new StringTokenizer(_target, ";");
						while (st.hasMoreTokens())
						{
							targetElement.add(new StringElem(st.nextToken()));
						}

						Enumeration target = targetElement.getChildren();
						Element deleteLDAPStatusElement =  new MapElem();
						while(target.hasMoreElements())
						{
							String handle = ((Element) target.nextElement()).stringValue();
							String displayPrinter = "";
							try
							{
								displayPrinter = _conduit.callMethod(handle, "getName", new ListElem()).stringValue();
							}
							catch(Exception ex){}

							try
							{
								if (_mode.equals(ldapGssapiMode))
									deleteLDAPStatusElement = _conduit.callMethod("securityConfig", "deleteAllLDAPGSSAPIConfiguration", new ListElem().add(new StringElem(handle)).add(fromElement));
								else
									deleteLDAPStatusElement = _conduit.callMethod("securityConfig", "deleteAllLDAPConfiguration", new ListElem().add(new StringElem(handle)).add(fromElement));
							}
							catch(MethodException m)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLDAPConfig") + ":" + displayPrinter), MVEventListener.EVENT_ERRORMESSAGE);
								m.printStackTrace();
							}
							catch(Exception e)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLDAPConfig") + ":" + displayPrinter), MVEventListener.EVENT_ERRORMESSAGE);
								e.printStackTrace();
							}

							try
							{
								// For each name sent, its status entry is removed from the reply
								// and its data code is checked: 0 reports success and a refresh,
								// and any other code goes to throwMessage with the configuration
								// name. Names absent from the reply are skipped.
								for (int i = 0; i < fromElement.getNumChildren(); i++)
								{
									String nameKey = ((fromElement.getChild(i)).stringValue());
									if ( deleteLDAPStatusElement.hasChild(nameKey) )
									{
										Element statusElem = deleteLDAPStatusElement.removeChild(nameKey);
										if (statusElem.hasChild("data") && statusElem.getChild("data").hasChild(0))
										{
											int resultCode = statusElem.getChild("data").getChild(0).intValue();
											if ( resultCode == 0 )
											{
												eventOccurred(this, new String(VisualProxy._labels.getString("LDAPConfigDeletedSuccessfully") + ":" + nameKey), MVEventListener.EVENT_STATUSMESSAGE);
												eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
											}
											else
											{
												throwMessage(resultCode, nameKey );
											}
										}
									}
								}
							}
							catch(NoSuchElementException n)
							{	
								// A NoSuchElementException while reading the reply is reported as
								// a success, with a refresh.
								eventOccurred(this, new String(VisualProxy._labels.getString("LDAPConfigDeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
								eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
							}
							catch(Exception e)
							{
								eventOccurred(this, new String(VisualProxy._labels.getString("ErrorDeletingLDAPConfig") + ":" + displayPrinter), MVEventListener.EVENT_ERRORMESSAGE);
								eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							}
						}
						eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
						eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
					}
				});
			}
			else
			{
				eventOccurred(this, new String(_labels.getString("ErrorDeletingLDAPConfig")), MVEventListener.EVENT_ERRORMESSAGE);
				eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
			}
		}
		// NOTBUSY is sent whatever the dialog answer was, including No.
		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
	}

	/**
	 * Opens a 450 by 550 modal dialog for the targets and mode; because it is modal, setVisible
	 * blocks until the dialog closes.
	 */
	private void createNewConfiguration()
	{
		CreateLDAPConfiguration createDialog = new CreateLDAPConfiguration(_frame, _conduit, this, new Dimension(450, 550), _target,_mode);
		createDialog.setModal(true);
		createDialog.setResizable(false);
		createDialog.setVisible(true);
	}

	private void editLDAPConfiguration()
	{
		// Same dialog as Add, but it is given the selected row so it starts from the existing
		// configuration.
		CreateLDAPConfiguration editDialog = new CreateLDAPConfiguration(_frame, _conduit, this, new Dimension(450, 550), _target, _selectedValue,_mode);
		editDialog.setModal(true);
		// Edit is disabled before the dialog opens, so a new row selection is needed to edit
		// again.
		_editBtn.setEnabled(false);
		editDialog.setResizable(false);
		editDialog.setVisible(true);
	}

	/**
	 * The row-dependent buttons are enabled only for a single selection; TestSetup is touched only
	 * in LDAP mode, where it exists.
	 */
	public void rowSelected() 
	{
		_editBtn.setEnabled( _singleSelection );
		_deleteBtn.setEnabled(_singleSelection );
		if (_mode.equals(ldapMode))
		{
			_testSetupBtn.setEnabled( _singleSelection );
		}
	}

	/**
	 * Runs a remote test of the selected configuration on its own handle, then re-reads the
	 * configurations to show the verify result in a message box. The button is disabled first so a
	 * second test cannot start while this one runs.
	 */
	private void testSetup()
	{
		_testSetupBtn.setEnabled(false);
		_conduit.post(new Runnable()
		{
			public void run()
			{
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
				eventOccurred(this, new String(VisualProxy._labels.getString("Validating" )), MVEventListener.EVENT_STATUSMESSAGE);
				Element result = null;
				String strVerifyString = "";
				// Defaults of -1 and an empty string remain if the configuration is not found in
				// the fresh reply, and getStatus receives -1.
				int verifyStatus = -1;
				if (_selectedValue != null && _selectedValue.hasChild(2))
				{
					String configName = _selectedValue.getChild(2).getChild("name").stringValue();
					try
					{
						// Child 1 of a selected row is the device handle, the same layout
						// MiddlePanel stores in _valueMap.
						String handle = _selectedValue.getChild(1).stringValue();
						synchronized (_sync)
						{
							try
							{
								_conduit.callMethod("securityConfig", "testLDAPConfiguration", new ListElem().add(new StringElem(handle)).add(new StringElem(configName)));
							}
							catch(MethodException mx)
							{
								mx.printStackTrace();
							}
							catch(Exception x)
							{
								x.printStackTrace();
							}
							try
							{
								// Waits while holding _sync, and resumes early only if another
								// thread calls notify on _sync; otherwise it continues after 15000
								// ms (15 seconds) and reads whatever status the device holds then.
								_sync.wait(15000);
							} 
							catch (InterruptedException e) {}
						}
						try
						{
							if (_mode.equals(ldapGssapiMode))
								result = _conduit.callMethod("securityConfig", "getLDAPGSSAPIConfigurations", new ListElem().add(new StringElem(handle)));
							else
								result = _conduit.callMethod("securityConfig", "getLDAPConfigurations", new ListElem().add(new StringElem(handle)));
							if (result != null && !(result instanceof NullElem)  && result.hasChild("data"))
							{
								try{
									ListElem listElem = new ListElem();
									// Element 1 of "data" is the configuration list; without it
									// the empty list leaves the defaults in place.
									if (result.getChild("data").hasChild(1))
									{
										listElem = (ListElem) result.getChild("data").getChild(1);
									}
									if (listElem.getNumChildren() > 0)
									{
										for (int l = 0; l < listElem.getNumChildren(); l++)
										{
											// Matches by name, and a later entry with the same
											// name overwrites an earlier one.
											if (listElem.getChild(l).getChild("name").stringValue().equals(configName))
											{
												strVerifyString = listElem.getChild(l).getChild("verifyString").stringValue();
												verifyStatus = listElem.getChild(l).getChild("verifyStatus").intValue();
											}
										}
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							} 
							eventOccurred(this, new String(VisualProxy._labels.getString("ValidationCompleted")), MVEventListener.EVENT_STATUSMESSAGE);
							eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
							eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
							// The message box is shown from the posted Runnable, after the refresh
							// and NOTBUSY events have already been sent.
							JOptionPane.showMessageDialog(LDAPConfigurations.this, VisualProxy._labels.getString("TestSetupStatus") + '\t' +
							VisualProxy._labels.getString(getStatus(verifyStatus)) + '\n' + '\n' + VisualProxy._labels.getString("TestSetupStatusDescription") + '\t' + strVerifyString, VisualProxy._labels.getString("TestSetup"), JOptionPane.INFORMATION_MESSAGE);
						}
						catch(MethodException e)
						{
							e.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	protected void applyAction() {}

	/**
	 * This is the middle panel "LDAP Configurations", 
	 * contains table to display all LDAP setups for selected printer
	 */
	public class MiddlePanel extends JPanel
	{
		private static final long serialVersionUID = -5729840342804923928L;

		/**
		 * Builds the configuration table. LDAP mode has four columns (name, server, status, verify
		 * text) and GSSAPI mode has two. Data is fetched only for a single selection; otherwise
		 * the table is painted with no rows.
		 */
		public MiddlePanel()
		{
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			if (_mode.equals(ldapGssapiMode))
			{
				setBorder(BorderFactory.createTitledBorder(VisualProxy._labels.getString("LDAPGSSAPIConfigurations")));
			}
			else
			{
				setBorder(BorderFactory.createTitledBorder(VisualProxy._labels.getString("LDAPConfigurations")));
			}
			String columnNames[] = { VisualProxy._labels.getString("SetupName"), VisualProxy._labels.getString("ServerAddress"), VisualProxy._labels.getString("MessageLevel.Status"), VisualProxy._labels.getString("StatusText") };
			int columnCount = 4; 
			
			String []userSearch = {VisualProxy._labels.getString("SetupName"), VisualProxy._labels.getString("ServerAddress")};
			if (_mode.equals(ldapGssapiMode))
			{
				columnNames = userSearch;
				columnCount = 2;
			}					
			try
			{
				Enumeration target = _targetList.getChildren();
				Object[][] tableData = null;
				// Flat list of cell strings; each configuration appends exactly columnCount
				// values, which the row split below relies on.
				Vector data = new Vector();
				int rowCount = 0;
				// Rebuilt from scratch. Keys are the row indexes as strings ("0", "1", ...), and
				// each value is [name, handle, config element], matching the table row order.
				_valueMap = new MapElem();
				if (_singleSelection)
				{
					while (target.hasMoreElements())
					{
						String handle = ((Element) target.nextElement()).stringValue();
						try
						{  
							if (_mode.equals(ldapGssapiMode))
								_ldapConfig = _conduit.callMethod("securityConfig", "getLDAPGSSAPIConfigurations", new ListElem().add(new StringElem(handle)));
							else
								_ldapConfig = _conduit.callMethod("securityConfig", "getLDAPConfigurations", new ListElem().add(new StringElem(handle)));
						}
						catch(MethodException m)
						{
							m.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						if (_ldapConfig != null && !(_ldapConfig instanceof NullElem)  && _ldapConfig.hasChild("data"))
						{
							ListElem listElement = new ListElem();
							try
							{
								if (_ldapConfig.getChild("data").hasChild(1))
								{
									listElement = (ListElem) _ldapConfig.getChild("data").getChild(1);
								}
								if (listElement.getNumChildren() > 0)
								{
									for (int i = 0; i < listElement.getNumChildren(); i++)
									{
										Element configElement = listElement.getChild(i);

										data.addElement(configElement.getChild("name").stringValue());		
										data.addElement(configElement.getChild("serverAddress").stringValue());
										if(!_mode.equals(ldapGssapiMode))
										{
											String strVerifyStatus = "";
											// Verify status is mapped by its string form: "-1"
											// unknown, "0" verified, "1" not verified; any other
											// value shows an empty cell.
											String status = configElement.getChild("verifyStatus").stringValue();
											if ("-1".equals(status) )
											{
												strVerifyStatus = VisualProxy._labels.getString("AUTH_CONFIG_VERIFY_UNKNOWN");		
											}
											else if ( "0".equals(status) ) 
											{
												strVerifyStatus = VisualProxy._labels.getString("AUTH_CONFIG_VERIFY_VERIFIED");		
											} 
											else if ( "1".equals(status) ) 
											{
												strVerifyStatus = VisualProxy._labels.getString("AUTH_CONFIG_VERIFY_NOT_VERIFIED");		
											}
											
											data.addElement(strVerifyStatus);
											data.addElement(configElement.getChild("verifyString").stringValue());
										}
										// Names accumulate across all handles, so Delete All sends
										// every listed name to each target.
										_nameList.add(configElement.getChild("name"));
										_valueMap.add(String.valueOf(rowCount), new ListElem().add(configElement.getChild("name").stringValue()).add(handle).add(configElement));
										rowCount++;
									}
								}
							}
							catch (Exception e)
							{}
						}
					}
				}
				if (data.size() > 0)
				{
					String[] values = new String[data.size()];
					java.util.Vector temp = data;
					temp.toArray(values);
					int elementCount = 0;
					// Rows = values / columns: for example, 3 LDAP configurations give 12 strings
					// and a 3 by 4 table, and in GSSAPI mode 3 configurations give 6 strings and a
					// 3 by 2 table.
					tableData = new Object[values.length / columnCount][columnCount];
					for (int i = 0; i < values.length / columnCount; i++)
					{
						for (int j = 0; j < columnCount; j++)
						{
							tableData[i][j] = values[elementCount++];
						}
					}
					paintTable(tableData, columnNames);
				}
				else
				{
					// With no data, tableData is still null and paintTable is given only the
					// column headers.
					paintTable(tableData, columnNames);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The table field comes from the superclass and is expected to have been set by
			// paintTable.
			add(new JScrollPane(table), BorderLayout.CENTER);
		}
	}

}
