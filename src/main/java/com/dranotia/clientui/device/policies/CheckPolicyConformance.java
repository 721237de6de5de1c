/*
 * Builds a Swing panel where the user picks a device policy from a sorted combo box, checks it
 * against the semicolon-separated target devices, and reads the results for each device. The
 * constructor lays out the widgets and starts a chain of asynchronous getData requests (category,
 * connected devices, names). dataUpdate extends that chain until _outstandingCalls returns to
 * zero, filling the printer and print server id tables. initialize loads the policies from the
 * DevicePolicy service, registers for its change, taskStatus and progress events, and preselects
 * any policy named in the initial data. onCheck posts a CheckConformance run; progress events
 * become result lines in ResultsArea, whose Details item opens PolicyCompareDialog with policy and
 * device trees side by side.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printserver.embedded.ESFUtil;
import com.dranotia.clientui.device.settings.CommandRefactoringFactory;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.PrivilegeHelper;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * The panel serves as its own DataListener for device data, EventListener for device policy
 * service events, ActionListener for the combo box and PopupMenuProvider for the results list.
 */
public class CheckPolicyConformance extends MVPanel implements DataListener,
  EventListener, ScheduledService,
  ActionListener, PopupMenuProvider
{
	/**
	 * Reads the options InitialData, HideCheckAndStatus, DisableManagePoliciesLink and Target. The
	 * two flags must hold Boolean values, or the cast throws ClassCastException.
	 */
	public CheckPolicyConformance(OutputConduit conduit, Hashtable options)
	{
		super(conduit);

                // initial data may carry a policyId to preselect
                if( options.containsKey("InitialData") ){
                  // Kept until the last runnable that initialize queues, which scans its children
                  // for a policyId and selects the matching combo entry.
                  _initialData = (Element)options.get("InitialData");
                }

		setLayout(new BorderLayout());

		JPanel checkPolicyConformancePanel = new JPanel();

		checkPolicyConformancePanel.setBackground( Color.white );
		checkPolicyConformancePanel.setLayout( new GridBagLayout() );
		checkPolicyConformancePanel.setBorder(
		      BorderFactory.createCompoundBorder(
		            BorderFactory.createLineBorder(Color.gray, 2),
		            BorderFactory.createEmptyBorder(5,5,5,5)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;

		gbc.gridx = 0;
		gbc.gridy = 0;

		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		gbc.weightx = 1;
		// When this flag is true the check button row is never built, so _checkButton stays null.
		// checkFinished tests for that null, and onCheck is reached only through that button.
		if ((options.containsKey("HideCheckAndStatus")) &&
			((Boolean) options.get("HideCheckAndStatus")).booleanValue())
		{
			_hideCheckAndStatus = true;
			gbc.weighty = 1.0;
		}
		else
			gbc.weighty = 0;

		// Suppresses the manage-policies link that initialize otherwise adds for users who hold
		// the DevicePoliciesManage privilege.
		if ((options.containsKey("DisableManagePoliciesLink")) &&
			((Boolean) options.get("DisableManagePoliciesLink")).booleanValue())
		{
			_cantLinkToAnotherTask = true;
		}

		JPanel selectBox = new JPanel( new BorderLayout() );
		selectBox.setBorder( BorderFactory.createEmptyBorder( 10,10,10,10 ) );
		selectBox.setBackground( Color.white );

		JPanel labelPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );

		// create a label for the policy selection
		labelPanel.setBackground( Color.white );

		// Starts disabled. It is enabled when initialize fills it or updateCapabilities runs, or
		// by dataUpdate once a printer or print server is known, and dataRequestFailed disables it
		// again.
		_policyList = new MVPComboBox( new SortedComboBoxModel() );
		_policyList.setEnabled( false );

		if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
		{
			_policyList.setPreferredSize( new Dimension(
				     150, 25));
			_policyList.setMaximumSize( new Dimension(
				     150, 25));
			_policyList.setMinimumSize( new Dimension(
				     150, 25));
		}

		MVPLabel selectLabel = new MVPLabel( "DevicePolicies", _policyList );
		labelPanel.add( selectLabel );

		selectBox.add( labelPanel, BorderLayout.NORTH );

		// Every selection change reaches actionPerformed, which updates the check button and
		// raises the selection and completion events. event() detaches this listener while it
		// edits the model itself.
		_policyList.addActionListener( this );

		_panelPolicyCount = new JPanel();
		_panelPolicyCount.setLayout( new WrappedFlowLayout( FlowLayout.LEFT, 0, 0 ) );
		_panelPolicyCount.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5) );
		_panelPolicyCount.setBackground( Color.white );


		// Blank at start; updateCount switches it to the NoPoliciesOnServer text whenever the
		// combo model is empty.
		_noPolicyLabel.setTextLiteral("");
		_panelPolicyCount.add( _noPolicyLabel );

		// The count panel takes row 1 and the selection box row 2, both spanning ten columns from
		// column 2.
		gbc.gridwidth = 10;
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		checkPolicyConformancePanel.add( _panelPolicyCount, gbc );

		selectBox.add( _policyList, BorderLayout.CENTER );

		gbc.gridy = 2;
		checkPolicyConformancePanel.add( selectBox, gbc );


		// create the check button
		if (!_hideCheckAndStatus)
		{
			JPanel checkAndStopPanel = new JPanel();
			checkAndStopPanel.setBackground( Color.white );
			checkAndStopPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );
			// Stays disabled until the selected policy reports isCapable; actionPerformed and
			// checkFinished keep it in step with the selection.
			_checkButton = new MVPButton( "CheckConformance" );

			_checkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent argEvent)
				{
					onCheck();
				}
			});

			_checkButton.setEnabled( false );
			_checkButton.getAccessibleContext().setAccessibleName(_labels.getString("Check"));
			checkAndStopPanel.add( _checkButton );

			gbc.gridx = 2;
			gbc.gridy = 3;
			gbc.weighty = 1.0;
			checkPolicyConformancePanel.add( checkAndStopPanel, gbc );
		}

		// This panel is registered as popup provider under the same key that ResultsArea receives
		// as its context identifier; getPopupMenu supplies the Details and Clear items.
		PopupMenuManager.setProvider( POPUP_MENU_PROVIDER_KEY, this );
		_resultsArea = new ResultsArea( POPUP_MENU_PROVIDER_KEY, POPUP_MENU_PROVIDER_KEY );
		_resultsArea.setToolTipText(_labels.getString("RightClickForMoreOptions"));


		gbc.gridx = 0;
		// Adding 2 puts the results list in row 5 when the check row was built in row 3, and in
		// row 4 when it was hidden.
		gbc.gridy += 2;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;

		JScrollPane resultsScroll = new JScrollPane( _resultsArea );
		resultsScroll.setPreferredSize( new Dimension(700, 300));
		checkPolicyConformancePanel.add( resultsScroll, gbc );

		add( checkPolicyConformancePanel, BorderLayout.NORTH );

		// With no Target option the string is empty, so the loop below adds no keys and no device
		// data is requested.
		if (options.containsKey("Target"))
			_target = (String) options.get("Target");
		else
			_target = "";

		// Each target id yields two keys and raises the pending count by two. For example, "d1;d2"
		// requests d1.category, d1.connectedDevices, d2.category and d2.connectedDevices with
		// _outstandingCalls at 4; dataUpdate lowers it once for each key it receives.
		Vector ids = new Vector(50);
		for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens(); )
		{
			String deviceID = st.nextToken();
			ids.addElement(deviceID + ".category");
			ids.addElement(deviceID + ".connectedDevices");
			_outstandingCalls += 2;
		}

		// Replies to this listener call come back through dataUpdate, or through dataRequestFailed
		// on error.
		if (ids.size() > 0)
			_conduit.getData(ids, this);

		// The launcher is stored in a static field, so every instance of this panel shares the
		// last one fetched.
		_taskLauncher = TaskLaunchManager.getTaskLauncher();
	}

	/**
	 * Get all policies from server, register for server events, take actions
	 * based on initial data.
	 */
	public void initialize()
	{
	      registerForEvent( MVEventListener.EVENT_OPEN, this );

		try
		{
			// Asks the Configure control of the DevicePolicy service for its List. Each entry is a
			// map carrying policyName, policyId, policyType and policyDescription.
			Element e = _conduit.callRule("CallService",
			      new ListElem().add("DevicePolicy").
			                     add("Configure").
			                     add(new ListElem().add("List")));
			// _policies, keyed by name, is rebuilt from the reply; _policyIds gains one id-to-name
			// entry per policy but is not cleared first.
			_policies.clear();

			ElementIterator it = e.iterator();
			while (it.hasNext())
			{
				MapElem policy = (MapElem) it.next();
				String policyName = policy.getChild("policyName").stringValue();
				String policyId = policy.getChild("policyId").stringValue();
				String type = policy.getChild("policyType").stringValue();
				String description = policy.getChild("policyDescription").stringValue();
				// A repeated name overwrites the earlier PolicyLabel in _policies, while both ids
				// stay in _policyIds.
				_policies.put(policyName,
				              new PolicyLabel(policyName, type, description, policyId));
				_policyIds.put(policyId, policyName);
			}

			// The link is offered only when the user holds the manage privilege and the
			// DisableManagePoliciesLink option was not set; clicking it launches the task named by
			// its action command.
			if( PrivilegeHelper.checkPrivilege( _conduit, "DevicePoliciesManage" ) && !_cantLinkToAnotherTask )
			{
				final MVPLinkLabel linkLabel = new MVPLinkLabel("UseManageDevicePolicies");
				linkLabel.setBorder( BorderFactory.createEmptyBorder(0, 5, 0, 0) );
				linkLabel.setActionCommand( "DevicePoliciesManage" );
				linkLabel.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent argEvent )
					{
						_taskLauncher.launchTask( argEvent.getActionCommand() );
					}
				});

				// Like every component change in this method, the link is added through
				// invokeLater on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
                                  public void run() {
                                    _panelPolicyCount.add( linkLabel );
                                  }
				});
			}

			// The combo box is filled and enabled, and capabilities are computed for the current
			// targets, only when the List call returned at least one policy.
			if (_policies.size() > 0)
			{
				SwingUtilities.invokeLater(new Runnable() {
				      public void run()
				      {
				      	SortedComboBoxModel model = (SortedComboBoxModel)_policyList.getModel();
				      	for (Enumeration policyLabels = _policies.elements();
				      			policyLabels.hasMoreElements() ; )
				      	{
				      		PolicyLabel policyLabel = (PolicyLabel)policyLabels.nextElement();
						      model.addItem(policyLabel);
					      }
					      _policyList.setEnabled( true );
					      repaint();
				      }
				});
				// Runs on the calling thread and makes one blocking getData call per target.
				updateCapabilities(_target);
			}
		}
		catch (RuleException e)
		{
		}

		// invokeLater keeps queue order, so this runs after the model fill queued above and counts
		// the loaded policies. If the List call failed, the model is empty and the no-policies
		// text appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				updateCount();
			}
		});

		try
		{
			// These three subscriptions route change, taskStatus and progress events to event();
			// shutDown removes the same three.
			_conduit.addObserver( DEVICE_POLICY_SERVICE, "change", this);
			_conduit.addObserver( DEVICE_POLICY_SERVICE, "taskStatus", this);
			_conduit.addObserver( DEVICE_POLICY_SERVICE, "progress", this);
			// Stores the user's persistent data as a string in _persistentData.
			_persistentData = _conduit.callRule("GetPersistentData",
			                                    new ListElem().add("user")).stringValue();
		}
		catch (OutputConduitException e)
		{
			// If registering the observers or fetching the persistent data throws
			// OutputConduitException, the whole panel is disabled on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					setEnabled( false );
				}
			});
		}
                // set the initial data only after all data has been loaded
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    // Queued after the model fill, so the combo box already holds the policies.
                    // For each child that has a policyId, the matching entry is selected, and the
                    // completion event with the display text and the selection event with the type
                    // are raised explicitly.
                    if(_initialData!=null){
                      ElementIterator it = _initialData.iterator();
                      while( it.hasNext() ){
                        Element e = it.next();
                        try {
                          if (e.hasChild("policyId")) {
                            String id = e.getChild("policyId").stringValue();

                            for(int i=0; i<_policyList.getModel().getSize(); i++){
                              if( ((PolicyLabel) _policyList.getModel().getElementAt(i)).getId().equals(id) ){
                                _policyList.setSelectedIndex(i);
                                // The completion text is the policy name, a newline, and the
                                // localized label for its type in parentheses.
                                eventOccurred(CheckPolicyConformance.this, new String(((SortedComboBoxModel) _policyList.getModel()).getSelectedItem().toString()+"\n("+ _labels.getString(((PolicyLabel)_policyList.getSelectedItem()).getType())+")" ), MVEventListener.EVENT_COMPLETE);
                                eventOccurred(CheckPolicyConformance.this, new String(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType()), MVEventListener.EVENT_SELECTION);
                                break;
                              }
                            }

                          }
                        } catch( NotSupportedException use ){
                          // not a supported element; skip it
                        }
                      }
                    }
                  }
                });

	}

	/**
	 * Looks through the list of selected targets, checks each type
	 * and enables compatible policies.
	 * @param targetList List of selected targets.
	 */
	public void updateCapabilities(String targetList)
	{
		// A policy of type Printer becomes capable only if some target's category is Printer, and
		// PrintServer likewise. Policies of other types keep their flag. A failed category read
		// leaves name null, which matches neither case.
		boolean haveServer = false;
		boolean havePrinter = false;

		String name = null;
		for (StringTokenizer st = new StringTokenizer(targetList, ";");
				st.hasMoreTokens();)
		{
			// Only the listed targets are read here, not their connected devices; onCheck also
			// looks at connected devices.
			String target = st.nextToken();
			name = null;
			try
			{
				name = _conduit.getData(target + ".category").stringValue();
			}
			catch (GetDataException e)
			{
			}

			if ("Printer".equals(name))
				havePrinter = true;
			else if ("PrintServer".equals(name))
				haveServer = true;
		}

		for (Enumeration e = _policies.elements();
				e.hasMoreElements() ; )
		{
			PolicyLabel pLabel = (PolicyLabel)e.nextElement();
			String type = pLabel.getType();
			if (type.equals("Printer"))
				pLabel.setCapable(havePrinter);
			else if (type.equals("PrintServer"))
				pLabel.setCapable(haveServer);
		}

		// Enables the combo box even when no policy turned out capable; the capable flag is what
		// gates the check button.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				_policyList.setEnabled( true );
				repaint();
			}
		});

	}

	/**
	 * Builds the task id and selected policy id for a run.
	 */
	public Element getRunData()
	{
		// Produces a map with taskId and policyId, which onCheck extends with printerSelection.
		MapElem table = new MapElem();

		try
		{
			// The task id comes from GetUniqueId on the device policy service. If that method call
			// fails, Math.random()*10000 truncated by intValue gives an integer from 0 to 9999
			// instead.
			table.addChild("taskId", ((StringElem)_conduit.callMethod(
			                              DEVICE_POLICY_SERVICE, "GetUniqueId")));
		}
		catch (MethodException e)
		{
			Double random = new Double(Math.random() * 10000 );
			table.addChild("taskId", new StringElem(
				                       Integer.toString(random.intValue())));
		}

		// A policy must be selected: with no selection the cast yields null and getId throws
		// NullPointerException.
		table.addChild("policyId", new StringElem(((PolicyLabel)
		                              _policyList.getModel().getSelectedItem()).getId()));

		return table;
	}

	/**
	 * Refreshes the device work title and description
	 */
	public void refresh()
	{
		try
		{
			// Raises completion with the name-and-type text when the selected label reports
			// isEnabled, otherwise raises incompletion with an empty string.
			if( ((PolicyLabel) _policyList.getModel().getSelectedItem()).isEnabled())
			{
				eventOccurred( this, new String(_policyList.getModel().getSelectedItem().toString()+"\n("+ _labels.getString(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType())+")" ), MVEventListener.EVENT_COMPLETE );
			}
			else
			{
				eventOccurred( this, new String(""), MVEventListener.EVENT_INCOMPLETE );
			}
		}
		catch( NullPointerException npe )
		{
	      // If nothing is selected in the combo box then the combo box returns null
	      // when getSelectedItem() is called
	   }
	}

	public void shutDown()
	{
		// One RemoveObserverAdapter serves all three removals, matching the three addObserver
		// calls in initialize.
		super.shutDown();

		try
		{
			RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();

			_conduit.removeObserver( DEVICE_POLICY_SERVICE,
			                         "change", this, removeAdapter );
			_conduit.removeObserver( DEVICE_POLICY_SERVICE,
			                         "taskStatus", this, removeAdapter );
			_conduit.removeObserver( DEVICE_POLICY_SERVICE,
			                         "progress", this, removeAdapter );
		}
		catch( NullPointerException npe ) {}
	}

	public void dataRequestFailed(GetDataException e)
	{
		// Any failed device data request disables policy selection on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				_policyList.setEnabled( false );
			}
		});
	}

	/**
	 * Collects device categories, connected devices and names, requesting
	 * further data as needed.
	 */
	public void dataUpdate(Hashtable data)
	{
		// Each key in a reply is one of three kinds. A .category reply files the id as a printer
		// or print server and requests id.getName. A .connectedDevices reply requests the category
		// of each listed device that is not yet known or requested. Any other key is handled as a
		// .getName reply.
		Vector moreRequests = new Vector(data.size(), 1);

		for (Enumeration e = data.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();

			if (key.indexOf(".category") != -1)
			{
				String type = ((Element)data.get(key)).stringValue();
				// For key "d1.category" with value "Printer", id is "d1", so d1 joins _printers
				// and "d1.getName" is requested. Every category reply asks for a name, whatever
				// the category.
				String id = key.substring(0, key.length() - ".category".length());
				if ( type.equals("PrintServer") )
				{
					_printservers.addElement( id );
				}
				else if ( type.equals("Printer") )
				{
					_printers.addElement( id );
				}

				moreRequests.addElement(id + ".getName");
				// Each new request adds one here and each processed key subtracts one below, so
				// the count reaches zero only when no request is pending.
				_outstandingCalls++;
			}
			else if (key.indexOf(".connectedDevices") != -1)
			{
				for (ElementIterator i = ((Element)data.get(key)).iterator(); i.hasNext(); )
				{
					String name = i.next().getChild("name").stringValue();
					// Skips devices already filed, returned in this same reply, or already queued
					// in this batch, so a device shared by several print servers is requested
					// once.
					if (!(_printservers.contains(name) ||
							_printers.contains(name) ||
							data.containsKey(name + ".category") ||
							moreRequests.contains(name + ".category")))
					{
							moreRequests.addElement(name + ".category");
							_outstandingCalls++;
					}
				}
			}
			else
			{
				// Strips ".getName" and maps the device's display name to its id. For example,
				// "d1.getName" = "Lobby" adds Lobby -> d1. Ids not filed as print servers,
				// including other categories, go to __printerIDs.
				String id = key.substring(0, key.length() - ".getName".length());
				if ( _printservers.contains(id) )
				{
					_printServerIDs.put( ((Element)data.get(key)).stringValue(), id);
				}
				else
				{
					__printerIDs.put( ((Element)data.get(key)).stringValue(), id);
				}
			}
			_outstandingCalls--;
		}

		// Further requests keep the chain going. Only a batch that adds none while the count is
		// zero ends it, enabling selection only if a printer or print server was found.
		if (moreRequests.size() > 0)
			_conduit.getData(moreRequests, this);
		else if (_outstandingCalls == 0)
		{
                      SwingUtilities.invokeLater(new Runnable() {
			public void run()
                        {
				_policyList.setEnabled(
				      _printservers.size() > 0 ||
				      _printers.size() > 0);
                        }
                      });
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		int selectedIndex = _policyList.getSelectedIndex();

		if ( !_hideCheckAndStatus )
		{
			// The check button is enabled only for a selected policy marked capable by
			// updateCapabilities; nothing happens to it when HideCheckAndStatus hid it.
			if (selectedIndex != -1 &&
					((PolicyLabel)_policyList.getModel().getElementAt(selectedIndex)).isCapable())
			      _checkButton.setEnabled( true );
			else
			      _checkButton.setEnabled( false );
	      }

		if ( selectedIndex != -1 )
			{
			// The selection event carries the policy type; the completion event carries the name
			// plus the localized type in parentheses.
			eventOccurred( this, new String(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType()), MVEventListener.EVENT_SELECTION );
			eventOccurred( this, new String(((PolicyLabel) _policyList.getModel().getSelectedItem()).toString()+"\n("+ _labels.getString(((PolicyLabel) _policyList.getModel().getSelectedItem()).getType())+")" ), MVEventListener.EVENT_COMPLETE );
		}
		else
		{
			// With no selection, incompletion is raised with an empty string.
			eventOccurred( this, new String(), MVEventListener.EVENT_INCOMPLETE );
		}
	}

	/**
	 * Event handler, handles change, taskStatus and progress events from server.
	 */
	public void event(String source, String name, Element data)
	{
		// Captured as final so the runnables queued below use the same model instance.
		final SortedComboBoxModel model = (SortedComboBoxModel)_policyList.getModel();

		if (name.equals("change"))
		{
			String oldPolicyName = new String();
			String newPolicyName = new String();

			String policyName = "";
			String policyId = "";
			String type = "";
			String description = "";

			StringElem action;
			try
			{
			// A change event is a ListElem: child 0 is the action and child 1 the policy id.
			// Saved, Copied and Removed carry the policy map at child 2, Renamed at child 3. A
			// list lacking the first two children is logged and ignored.
			action = (StringElem)((ListElem)data).getChild(0);
			policyId = ((StringElem)((ListElem)data).getChild(1)).stringValue();
			}
			catch (NoSuchElementException nsee)
			{
				System.out.println("Invalid change event received and discarded.");
				return;
			}


			if (action.stringValue().equals("Saved"))
			{
				policyName = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
				policyId = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
				type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
				description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

				// A save that keeps the same id under another name is handled as a rename. A save
				// that keeps both name and id replaces the entry only when its type or description
				// changed.
				if (_policyIds.containsKey(policyId) && !((String)_policyIds.get(policyId)).equals(policyName))
				{
					// For example, id 7 stored as "A" and saved as "B" gives old "A" and new "B",
					// so A is removed and B added. Saved again as "A" with a new description, old
					// and new are both "A", and the entry is replaced.
					oldPolicyName = (String)_policyIds.get(policyId);
					newPolicyName = policyName;
				}

				if (!_policies.containsKey(policyName))
				{
					newPolicyName = policyName;
				}
				else if (policyName.equals(_policyIds.get(policyId))
						&& !((PolicyLabel)_policies.get(policyName)).hasTypeAndDescription(type, description))
				{
					oldPolicyName = policyName;
					newPolicyName = policyName;
				}
			}
			else if (action.stringValue().equals("Copied"))
			{
				policyName = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
				policyId = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
				type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
				description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

				// A copy whose name already exists in _policies changes nothing.
				if (!_policies.containsKey(policyName))
				{
					newPolicyName = policyName;
				}
			}
			else if (action.stringValue().equals("Renamed"))
			{
				policyName = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyName")).stringValue();
				policyId = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyId")).stringValue();
				type = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyType")).stringValue();
				description = ((StringElem)((MapElem)((ListElem)data).getChild(3)).getChild("policyDescription")).stringValue();

				// A rename always adds the new name and removes the old one only when the id is
				// already known.
				newPolicyName = policyName;

				if (_policyIds.containsKey(policyId))
				{
					oldPolicyName = (String)_policyIds.get(policyId);
				}
			}
			else if (action.stringValue().equals("Removed"))
			{
				policyName = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyName")).stringValue();
				policyId = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyId")).stringValue();
				type = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyType")).stringValue();
				description = ((StringElem)((MapElem)((ListElem)data).getChild(2)).getChild("policyDescription")).stringValue();

				// A removal for an unknown id leaves both names empty, so nothing changes.
				if (_policyIds.containsKey(policyId))
				{
					oldPolicyName = (String)_policyIds.get(policyId);
				}
			}

			// Removal runs before addition, so a rename or replace drops the old label first. The
			// two tables change at once, but the combo model changes later on the event thread.
			if (newPolicyName.length() > 0 || oldPolicyName.length() > 0)
			{
				if (oldPolicyName.length() > 0)
				{
					final PolicyLabel pLabel = (PolicyLabel)_policies.get(oldPolicyName);

					 // Also drops the id entry, which the addition below puts back under the new
					 // name.
					 _policies.remove( oldPolicyName );
					 _policyIds.remove( policyId );

				      SwingUtilities.invokeLater(new Runnable() {
					      public void run()
					      {
						      // The listener stays detached for the whole edit and is re-added at
						      // the end, after which updateCount refreshes the no-policies label
						      // and the check button.
						      _policyList.removeActionListener( CheckPolicyConformance.this );
						      ((SortedComboBoxModel)_policyList.getModel()).removeItem( pLabel );

									// select the first remaining policy, or reset the
									// selection when the list is now empty
									if ( _policyList.getModel().getSize() > 0 )
									{
										_policyList.setSelectedIndex( 0 );
									}
									else if ( _policyList.getModel().getSize() == 0 )
									{
										// temporary place holder to reset the selection
										model.addItem("");

										_policyList.setSelectedIndex(0);


										// Remove the place holder
										model.removeItem("");
									}

									_policyList.addActionListener( CheckPolicyConformance.this );
									updateCount();
					      }
				      });
				}

				if (newPolicyName.length() > 0)
				{
					// The new label is selected in the combo box, so a save, copy or rename leaves
					// the affected policy chosen without raising the selection events.
					final PolicyLabel pLabel = new PolicyLabel(newPolicyName,
							type, description);
					pLabel.setId(policyId);

					_policies.put(newPolicyName, pLabel);
					_policyIds.put(policyId, newPolicyName);

					SwingUtilities.invokeLater(new Runnable() {
					      public void run()
					      {
						      _policyList.removeActionListener( CheckPolicyConformance.this );
						      model.addItem( pLabel );
						      _policyList.setSelectedItem( pLabel );
						      _policyList.addActionListener( CheckPolicyConformance.this );
						      updateCount();
					      }
				      });
				}
			}
		}
		else if (name.equals("taskStatus"))
		{
			// Only a "complete" status is acted on. checkFinished re-enables the check button at
			// once, while the finished message is raised from a posted runnable after a 250 ms
			// sleep.
			if (((StringElem)((ListElem)data).getChild(0)).stringValue().equals("complete"))
			{
				_conduit.post(new Runnable() {
				      public void run()
				      {
					try
					{
						 Thread.sleep( 250 );
					}
					catch (InterruptedException e)
					{
					}

				      	eventOccurred( CheckPolicyConformance.this, _labels.getString("FinishedCheckingPolicy"), MVEventListener.EVENT_STATUSMESSAGE );
				      }
				});
				checkFinished();
			}
		}
		else if (name.equals("progress"))
		{
			// A progress event is a map with targetId, results and userData. userData gives the
			// policy id, type and name echoed back from the run.
			final StringElem targetId = (StringElem)((MapElem)data).getChild("targetId");
			final Element results = ((MapElem)data).getChild("results");
			final MapElem userData = (MapElem)((MapElem)data).getChild("userData");

			final String policyId = userData.getChild("policyId").stringValue();
			final String policyType = userData.getChild("policyType").stringValue();
			final String policyName = userData.getChild("policyName").stringValue();

			_conduit.post(new Runnable() {
				public void run()
				{
					String targetName = null;
					try
					{
						// Resolves the target's display name with a blocking call on the conduit's
						// thread, falling back to the raw id when the method call fails.
						targetName = _conduit.callMethod(targetId.stringValue(), "getName").stringValue();
					}
					catch(MethodException me)
					{
						targetName = targetId.stringValue();
					}

					MapElem comparisonReport = (MapElem)((MapElem)results).getChild("comparisonReport");
					MapElem mismatchedValues = (MapElem)comparisonReport.getChild("MismatchedValues");
					MapElem settingsNotFound = (MapElem)comparisonReport.getChild("SettingsNotFound");

					// Any entry in MismatchedValues or SettingsNotFound makes the device fail this
					// policy; otherwise one success line is added.
					if (mismatchedValues.getNumChildren() > 0 || settingsNotFound.getNumChildren() > 0)
					{
						addErrorMessages(policyName, policyId, policyType, targetName, mismatchedValues, settingsNotFound);
					}
					else
					{
						addSuccessMessage(policyName, policyId, targetName);
					}

				}

			});
		}

	}

	/**
         *get the installed solution data
         */

   public Element getInstalledSolutionData()
   {
     ListElem solutions = new ListElem();

     try
     {
       // Any exception leaves the empty list, so callers simply find no children.
       solutions = (ListElem)_conduit.callMethod( "embeddedSolutions", "getAllSolutionSettings");
     }
     catch (Exception e)
     {
       System.out.println("Exception in getting the embedded solution data");
     }

     return solutions;
  }

	/**
	 * Adds a message to the results area explaining that a device has succeeded against a policy.
	 */
	public void addSuccessMessage(String policyName, String policyId, String targetName)
	{
		// The pattern receives {0} the device name and {1} the policy name.
		String localizedString = this._labels.getString("CheckConformanceDevicePassed");
		String text = MessageFormat.format(localizedString, new Object[] { targetName, policyName });

		JLabel label = new JLabel(text);
		label.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );

		// Empty maps are stored with the line, so Details on a success line opens a dialog with
		// nothing to step through.
		_resultsArea.addMessage(policyId, targetName, new MapElem(), new MapElem(), label);
	}

	/**
	 * Adds an error messages for each mismatched value and setting not found.
	 */
	public void addErrorMessages(String policyName, String policyId, String policyType, String targetName, MapElem mismatchedValues, MapElem settingsNotFound)
	{
		// show the failed status
		String localizedString = this._labels.getString("CheckConformanceDeviceFailed");
		// The same pattern arguments as the success line, shown in red so the renderer marks the
		// line as failed.
		String text = MessageFormat.format(localizedString, new Object[] { targetName, policyName });

		MVPLabel label = new MVPLabel();
		label.setTextLiteral(text);
		label.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
		label.setForeground(Color.red);

		// The red header line is added first; the lines for each mismatched and missing setting
		// follow it with the same maps.
		_resultsArea.addMessage(policyId, targetName, mismatchedValues, settingsNotFound, label);


		// embSettingsElem keeps the last converted solution setting; the name fallbacks below test
		// it for a label.
		Element emb_elem = NullElem.getInstance();
		Element embSettingsElem =  NullElem.getInstance();
		MapElem settingKey = null;
		Element settingInfo =  NullElem.getInstance();
		CommandRefactoringFactory cmdRefacFactory = new CommandRefactoringFactory();

	 	//get the settings info

        if (("Printer".equals(policyType))){
				 // Only Printer policies consult embedded solutions; for other types emb_elem
				 // stays NullElem and the solution block is skipped.
				 emb_elem = getInstalledSolutionData();
				}
        try{
        	// settingInfo maps each source to its setting keys and each key to a setting map; if
        	// the rule call fails it stays NullElem.
        	settingInfo = (MapElem) _conduit.callRule("CallService",
				      new ListElem().add("DevicePolicy").
				                     add("Configure").
				                     add(new ListElem().add("GetSettingInfoByType").add(new ListElem().add(policyType))));
		}
		catch (RuleException re) { re.printStackTrace(); }


		String localizedMismatchedValueString = this._labels.getString("ConformanceMismatchedValue");
		String settingName = "";
		String settingKeyLast = "";
		// add a message for each mismatched value
		for (Enumeration keys = mismatchedValues.getChildNames(); keys.hasMoreElements(); )
		{
			String deviceText = "";
			String policyText = "";

			String commandType = "";

			// Keys have the form source.key and are split at the first dot. For example,
			// "leap.Network.Timeout" gives source "leap" and key "Network.Timeout". A key without
			// a dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
			String settingKeySource = (String)keys.nextElement();

			// extract the source and key
			int index = settingKeySource.indexOf('.');
			String source = settingKeySource.substring(0, index);
			String key = settingKeySource.substring(index + 1);
			settingKeyLast = key;

			MapElem mismatched = (MapElem)mismatchedValues.getChild(settingKeySource);

			String deviceValue = mismatched.getChild("deviceValue").stringValue();
			String policyValue = mismatched.getChild("policyValue").stringValue();

			// This lookup runs once per target id, and each pass may overwrite deviceText and
			// policyText. Any exception in a pass is printed and the next target is tried.
			for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens(); )
			{
				String deviceId = st.nextToken();
				String embSettingKey = "";
				String langName = System.getProperty("user.language");
				try
				{
					if (("Printer".equals(policyType))){
						if((emb_elem.getNumChildren()) > 0 ){
							for(int i =0; i< emb_elem.getNumChildren(); i++){
								// Labels follow the JVM's user.language, falling back to "en" when
								// that language is missing; the solution's display name is the
								// label stored under its name.
								MapElem label_solution = (MapElem)((emb_elem.getChild(i)).getChild("labels").hasChild(langName) ?
									            	(emb_elem.getChild(i)).getChild("labels").getChild(langName)
									            	: (emb_elem.getChild(i)).getChild("labels").getChild("en"));
								String solution_id = (emb_elem.getChild(i)).getChild("id").stringValue();
								String solution_name = label_solution.getChild((emb_elem.getChild(i)).getChild("name").stringValue()).stringValue();
								String solution_version = (emb_elem.getChild(i)).getChild("version").stringValue();
								ListElem map_settings = (ListElem)(emb_elem.getChild(i)).getChild("settings");

								try{
									// Builds a Stop/Start setting (values 0 and 1, default 0) from
									// the solution's running state on the connected print server.
									// It is stored under leap as
									// embeddedSolution.id.versionVERSION.state, for example
									// "embeddedSolution.s1.2.0VERSION.state" for id s1, version
									// 2.0. current is set only for "running" or "stopped".
									String _print_server_id = "";
									_print_server_id = ESFUtil.getConnectedPrintServer(_conduit, deviceId);
									Element state_solution = _conduit.callMethod("leap", "runningStateEmbeddedSolution" , new ListElem().add(_print_server_id).add(new StringElem(solution_id)));
									MapElem solution_state = new MapElem();
									solution_state.addChild("0.text", new StringElem("Stop"));
									solution_state.addChild("0.value", new IntegerElem(0));
									solution_state.addChild("1.text", new StringElem("Start"));
									solution_state.addChild("1.value", new IntegerElem(1));
									solution_state.addChild("default", new IntegerElem(0));
									if ("running".equals(state_solution.stringValue())){
										solution_state.add("current", new IntegerElem(1));
									}
									else if ("stopped".equals(state_solution.stringValue())){
										solution_state.add("current", new IntegerElem(0));
									}
									solution_state.add("label", new  StringElem(_labels.getString("SNFState")));
									MapElem embSettings = new MapElem();
									embSettings.addChild("commandType", new  StringElem("Setting"));
									embSettings.add("solutionName", new StringElem(solution_name));
									solution_state.addChild("variableInformation", embSettings);
									if(settingInfo.hasChild("leap"))
									settingInfo.getChild("leap").addChild("embeddedSolution."+solution_id+"."+solution_version+"VERSION."+"state", solution_state);
								}
								catch (Exception e) { System.out.println("*********EXCEPTION*********");}

								// Each solution setting is converted by CommandRefactoringFactory,
								// tagged with the solution name and stored under leap with the
								// same prefix plus the setting's name.
								if(map_settings.getNumChildren() > 0 ){
									for(int j =0; j< map_settings.getNumChildren(); j++){
										MapElem embSettingInfo = (MapElem)(map_settings.getChild(j));
										embSettingsElem = (MapElem)cmdRefacFactory.getSettings(embSettingInfo, label_solution).getElement();

										if(embSettingsElem.hasChild("variableInformation")){
											embSettingsElem.getChild("variableInformation").addChild("solutionName", new StringElem(solution_name));
										}
										embSettingKey = "embeddedSolution."+solution_id +"."+ solution_version+"VERSION." + embSettingInfo.getChild("name").stringValue();
										if(settingInfo.hasChild("leap"))
										settingInfo.getChild("leap").addChild(embSettingKey, embSettingsElem);
									}
								}
							}
						}
					}
					// For Setting and CustomSettings types the setting map lists choices as
					// prefix.value and prefix.text pairs. When an entry equals the device or
					// policy value (ignoring case), the text of that prefix is shown, e.g. with
					// 1.value = 1 and 1.text = Start, a device value "1" shows "Start". Other
					// types show raw values.
					if (settingInfo.hasChild(source))
					{
						MapElem settingMap =
								(MapElem) settingInfo.getChild(source);

						if (settingMap.hasChild(key))
						{
							MapElem curr_settings = (MapElem)settingMap.getChild(key);

							if (curr_settings.hasChild("variableInformation"))
							{
								Element varInfo = curr_settings.getChild("variableInformation");

								if (varInfo.hasChild("commandType"))
								{
									commandType = varInfo.getChild("commandType").stringValue();
								}
							}

							for (Enumeration k = curr_settings.getChildNames(); k.hasMoreElements();)
							{
								String sk = (String)k.nextElement();
								int ind = sk.indexOf('.');
								String ep = "";

								if( ind != -1)
								{
									ep = sk.substring(0, ind);
									ep = ep + ".text";
								}


								if( commandType.equalsIgnoreCase("Setting") || commandType.equalsIgnoreCase("CustomSettings") )
								{
									if( !sk.equals( "variableInformation"))
									{
										String skValue = curr_settings.getChild(sk).stringValue();
										// The default entry and names without a dot are skipped.
										// If no entry matches, the text stays empty.
										if(skValue.equalsIgnoreCase(deviceValue) && !( sk.equals("default")) && !(ep.equals("")) )
										{
											deviceText = curr_settings.getChild(ep).stringValue();
										}
										if(skValue.equalsIgnoreCase(policyValue) && !( sk.equals("default")) && !(ep.equals("")) )
										{
											policyText = curr_settings.getChild(ep).stringValue();
										}
									}
								}
								else
								{
									deviceText = deviceValue;
									policyText = policyValue;
								}

							}
						}
					}
				}
				catch (Exception e) {e.printStackTrace();}
			}
			// format the setting name Printer\Path\To\Setting



			try
			{
				// On any exception the bare key is used, or the embedded-solution path when the
				// last converted solution setting had a label and the key starts with
				// embeddedSolution.
				settingName = PolicyTree.formatSettingName(policyType, key);
			}
			catch (Exception e)
			{
				settingName = key;
		  		if (embSettingsElem.hasChild("label") && (key.startsWith("embeddedSolution")))

				settingName = getSettingsNameForEmbeddedSolutions(settingInfo, key);
			}
			// obscure any password fields
			if (settingName.contains("Password") ||
					settingName.contains("password"))
			{
				deviceText = "********";
				policyText = "********";
			}

			// The pattern receives {0} the setting name, {1} the policy value text and {2} the
			// device value text.
			Object[] args = {settingName, policyText, deviceText};
			text = MessageFormat.format(localizedMismatchedValueString , args);

			JLabel mismatchLabel = new JLabel(text);
			// Every line for this device stores the same two maps, so Details on any of them opens
			// the same comparison.
			_resultsArea.addMessage(policyId, targetName, mismatchedValues, settingsNotFound, mismatchLabel);
		}

		String localizedSettingNotFoundString = this._labels.getString("ConformanceSettingNotFound");
		for (Enumeration keys = settingsNotFound.getChildNames(); keys.hasMoreElements(); )
		{
			// format the setting name Printer\Path\To\Setting
			String settingKeySource = (String)keys.nextElement();
			try
			{
				// Here the whole source.key is formatted. The fallback strips up to the first dot,
				// so "leap.X" becomes "X", and a key without a dot is kept whole since indexOf
				// gives -1 plus 1 = 0.
				settingName = PolicyTree.formatSettingName(policyType, settingKeySource);
			}
			catch (Exception e)
			{
		  		  String notFoundKey = settingKeySource.substring(settingKeySource.indexOf('.') + 1);
		  		  settingName = notFoundKey;
		  		  if (embSettingsElem.hasChild("label") && (notFoundKey.startsWith("embeddedSolution")))
				settingName = getSettingsNameForEmbeddedSolutions(settingInfo, notFoundKey);
			}
			text = MessageFormat.format(localizedSettingNotFoundString, new Object[] { settingName });
			label = new MVPLabel(text);
			_resultsArea.addMessage(policyId, targetName, mismatchedValues, settingsNotFound, label);
		}

	}

	/**
	 * Builds the display path of an embedded solution setting, or an empty
	 * string when the setting is unknown.
	 */
  public String getSettingsNameForEmbeddedSolutions( Element settings, String setting_key) {
  		// Returns an empty string unless the key sits under leap. For example, label "Timeout" in
  		// solution "Scanner" gives Printer\Embedded Solutions\Scanner\Timeout; without a
  		// solutionName that path segment is empty.
  		String settingName = "";
  		String sources = "";
  		String settingKey = "";
		if(settings.hasChild("leap") && (settings.getChild("leap")).hasChild(setting_key)){
	  		MapElem setInfo = (MapElem)(settings.getChild("leap")).getChild(setting_key);
	  		settingKey = setInfo.getChild("label").stringValue();
	  		if(setInfo.getChild("variableInformation").hasChild("solutionName"))
	  		sources = setInfo.getChild("variableInformation").getChild("solutionName").stringValue();
			settingName = "Printer" +"\\"+ "Embedded Solutions" +"\\"+ sources +"\\"+ settingKey;
	  	}
		return settingName;
  }

	public void checkFinished()
	{
		// Without a check button (HideCheckAndStatus) nothing changes; otherwise the button
		// follows the capable flag of the selected policy.
		if (_checkButton != null)
		{
			int selectedIndex = _policyList.getSelectedIndex();
			_checkButton.setEnabled( selectedIndex != -1 &&
				((PolicyLabel)_policyList.getModel().getElementAt(selectedIndex)).isCapable() );
		}
	}

	/**
	 * Update the number of Policy counter
	 */
	protected void updateCount()
	{
		// An empty model shows the NoPoliciesOnServer text through setText; otherwise the label is
		// blanked. The check button is then refreshed.
		if (_policyList.getModel().getSize() == 0)
		{
			_noPolicyLabel.setText("NoPoliciesOnServer");
		}
		else
		{
			_noPolicyLabel.setTextLiteral("");
		}

		checkFinished();
	}

		/**
		 * Check selected policy against devices.
		 */
		protected void onCheck()
		{
			// Collects each target plus its connected devices, keeping only devices whose category
			// equals the policy type. For example, a Printer policy with target ps1 (a
			// PrintServer) connected to p1 (a Printer) yields [p1]. A target whose category read
			// fails is left out, but its connected devices are still examined.
			PolicyLabel pLabel = (PolicyLabel)_policyList.getModel().getSelectedItem();

			ListElem deviceIdList = new ListElem();
			for(StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens(); )
			{
				String id = st.nextToken();
				try
				{
					if (pLabel.getType().equals(_conduit.getData(id + ".category")
					                            .stringValue()))
						deviceIdList.add(id);
				}
				catch (GetDataException exception) {}
				try
				{
					for (ElementIterator i = _conduit.getData(id + ".connectedDevices").iterator();
							i.hasNext(); )
					{
						String name = i.next().getChild("name").stringValue();
						if (!deviceIdList.hasChild(name))
						{
							if (pLabel.getType().equals(_conduit.getData(name + ".category")
							                            .stringValue()))
								deviceIdList.add(name);
						}
					}
				}
				catch (OutputConduitException oce) {}
			}

			// Stays disabled until a complete taskStatus reaches checkFinished or the rule call
			// below fails.
			_checkButton.setEnabled( false );

			// put together the call to the server to check conformance
			MapElem policyData = (MapElem)getRunData();

			// select the target devices
 			MapElem printerSelection = new MapElem();
			printerSelection.addChild("typeName", new StringElem("deviceIdList"));
			printerSelection.addChild("typeData", deviceIdList);
			policyData.addChild("printerSelection", printerSelection);


			eventOccurred( this, _labels.getString("StartedCheckingPolicy")+": "+_policyList.getModel().getSelectedItem().toString(), MVEventListener.EVENT_STATUSMESSAGE );
			ListElem controlCall =  new ListElem().add("CheckConformance").add(policyData);
			final ListElem ruleCall = new ListElem().add("Run").add(controlCall);
			// The blocking rule call runs through _conduit.post; on RuleException the button is
			// re-enabled from that runnable.
			_conduit.post(new Runnable() {
					public void run()
					{
					try
					{
						// start the conformance check on the server
						_conduit.callRule("CallService",
						              new ListElem().add("DevicePolicy").add("Control").add(ruleCall));
					}
					catch (RuleException e)
					{
						_checkButton.setEnabled( true );
					}
					}
					});
		}

		/**
		 * Set false when a details dialog opens and back to true by onDialogClose, so Details
		 * opens at most one dialog at a time.
		 */
		private boolean showDeatail = true;
		/**
		 * Returns a popup menu for displaying policy data and clearing the results list
		 */
		public void getPopupMenu(String key, JPopupMenu menu)
		{
			// The key argument is not consulted; both items are built anew on every call.
			JMenuItem menuItem = null;

			// display Details menu item
			menuItem = new JMenuItem(_labels.getString("Details"));
			menuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if(showDeatail && _resultsArea.getSelectedIndex() != -1)
					{
						showDeatail = false;
						// The menu item's own listener is handed to both ComparePolicyTree
						// instances in the dialog.
						_resultsArea.displayDetails(this);
					}
				}
			});
			menu.add(menuItem);

			menuItem = new JMenuItem(_labels.getString("Clear"));

			menuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					_resultsArea.clearAll();
				}
			});
			menu.add(menuItem);
		}

		/**
		 * Extends MVPList and adds support for policy results.
		 */
		class ResultsArea extends MVPList
		{
			/**
			 * Vector that can drop its oldest entries in one call.
			 */
			public class IDVector extends Vector
			{
				/**
				 * Vector.removeRange is protected, so this subclass exposes it. It drops indices 0
				 * to numToRemove-1.
				 */
				public void removeFirstNElements(int numToRemove)
				{
					removeRange(0, numToRemove);
				}
			}

			/**
			 * The four vectors run parallel to the list model: index i in each holds the policy
			 * id, device name and the two comparison maps for line i. addMessage, clearAll and the
			 * trimming keep them aligned, which displayDetails relies on.
			 */
			IDVector _policyIds;
			IDVector _deviceNames;

			IDVector _mismatchedValuesVector;
			IDVector _settingsNotFoundVector;

			/**
			 * Creates a new ResultsArea object.
			 */
			public ResultsArea(String contextIdentifier, String description)
			{
				super(new DefaultListModel(), contextIdentifier, description);
				_policyIds = new IDVector();
				_deviceNames = new IDVector();
				_mismatchedValuesVector = new IDVector();
				_settingsNotFoundVector = new IDVector();

				// setup the cell renderer so the red labels can override the selection color
				setCellRenderer(new ListCellRenderer()
				{
					public Component getListCellRendererComponent(JList list,
						            Object value,
						            int index,
						            boolean isSelected,
						            boolean cellHasFocus)
					{
						// Result lines are Components themselves, so the stored label is returned
						// and restyled; values that are not components get a fresh empty JLabel.
						Component renderer = new JLabel();
						if (value != null && value instanceof Component)
						{
							renderer = (Component)value;
						}

						// replicate code from DefaultListCellRenderer
						Color foreground, background;

						if (isSelected)
						{
							foreground = list.getSelectionForeground();
							background = list.getSelectionBackground();
						} else
						{
							foreground = list.getForeground();
							background = list.getBackground();
						}

						// A red foreground marks a failed line the first time it is rendered.
						// Selection colours then overwrite the foreground, so the failedLine
						// client property remembers the mark and restores red once the line is
						// unselected.
						if (renderer instanceof JComponent && renderer.getForeground() == Color.red)
						{
							((JComponent)renderer).putClientProperty("failedLine", Boolean.TRUE);
						}
						boolean failedLine = renderer instanceof JComponent &&
							((JComponent)renderer).getClientProperty("failedLine") != null;
						if ( !failedLine || isSelected)
						{
							renderer.setForeground(foreground);
						}
						else
						{
							renderer.setForeground(Color.red);
						}
						renderer.setBackground(background);
						renderer.setEnabled(list.isEnabled());
						renderer.setFont(list.getFont());
						// Made opaque so the selection or list background actually paints behind
						// the label.
						if (renderer instanceof JLabel)
						{
							((JLabel)renderer).setOpaque( true );
						}
						else if (renderer instanceof JPanel)
						{
							((JPanel)renderer).setOpaque( true );
						}

						return renderer;
					}
				});
			}

			/**
			 * Appends a result line, dropping the oldest lines when the list grows too long.
			 */
			public void addMessage(final String policyId, final String targetName,
				      final MapElem mismatchedValues, final MapElem settingsNotFound,
				      final Component message)
			{
				// put this on the swing dispatch thread
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						DefaultListModel model = (DefaultListModel)getModel();
						// Trimming starts only once the size exceeds MAX_LINES: at 2001 lines, 20
						// are removed, leaving 1981, and the new line makes 1982.
						if (model.getSize() > MAX_LINES)
						{
							// DefaultListModel.removeRange includes both ends, so (0, 19) removes
							// 20 lines, matching Vector.removeRange(0, 20), which excludes its
							// end.
							model.removeRange(0, REMOVE_RANGE - 1);
							_policyIds.removeFirstNElements(REMOVE_RANGE);
							_deviceNames.removeFirstNElements(REMOVE_RANGE);
							_mismatchedValuesVector.removeFirstNElements(REMOVE_RANGE);
							_settingsNotFoundVector.removeFirstNElements(REMOVE_RANGE);
						}

						model.addElement( message );
						_policyIds.add( policyId );
						_deviceNames.add( targetName );
						_mismatchedValuesVector.add( mismatchedValues );
						_settingsNotFoundVector.add( settingsNotFound );

						// auto scroll to newest entry
						ensureIndexIsVisible( model.getSize()-1 );
						revalidate();
						repaint();
					}
				});
			}


		/**
		 * Handler for the clearAll menu option.
		 */
		protected void clearAll()
		{
			((DefaultListModel)getModel()).clear();
			// The vectors are emptied together with the model so that later indexes stay aligned.
			_policyIds.removeAllElements();
			_deviceNames.removeAllElements();
			_mismatchedValuesVector.removeAllElements();
			_settingsNotFoundVector.removeAllElements();

			ensureIndexIsVisible( ((DefaultListModel)getModel()).getSize()-1 );
			revalidate();
			repaint();
		}

		/**
		 * Opens the comparison dialog for the selected result line.
		 */
		public void displayDetails(final ActionListener tmp)
		{
			// A line must be selected; getPopupMenu checks for -1 before calling. The dialog is
			// modal, so show returns only after it closes.
			int selectedIndex = getSelectedIndex();
			String policyId = (String)_policyIds.get(selectedIndex);
			String deviceName = (String)_deviceNames.get(selectedIndex);
			MapElem mismatchedValues = (MapElem)_mismatchedValuesVector.get(selectedIndex);
			MapElem settingsNotFound = (MapElem)_settingsNotFoundVector.get(selectedIndex);
			new PolicyCompareDialog((Frame)SwingUtilities.getAncestorOfClass(Frame.class, ResultsArea.this),
			                             policyId, deviceName, mismatchedValues, settingsNotFound,tmp).show();
		}

	}

	/**
	 * Used to make the PolicyTree used in the comparison a little larger.
	 */
	class ComparePolicyTree extends PolicyTree
	{
		public ComparePolicyTree(OutputConduit conduit, ControlFactory nodeFactory, ActionListener l)
		{
			super(conduit, nodeFactory, l);
		}

		/**
		 * Adjust the preferredscrollableViewportSize.
		 */
		public Dimension getPreferredScrollableViewportSize()
		{
			// Keeps the height from PolicyTree and fixes the visible width at 350 pixels.
			Dimension size = super.getPreferredScrollableViewportSize();
			size.width = 350;
			return size;
		}
	}

	/**
	 * Shows detailed results from the comparison.
	 */
	class PolicyCompareDialog extends MVPDialog
	{
		String _policyType;
		ComparePolicyTree _policyTree;
		ComparePolicyTree _deviceTree;
		JPanel _comparePanel;
		Vector _badSettingsVector;
		/**
		 * Holds the index into _badSettingsVector that Next and Previous step through, starting at
		 * 0.
		 */
		int _currentBadValue = 0;

		/**
		 * Grabs the policy and calls the device policy service to generate the policy found on the printer.
		 */
		protected PolicyCompareDialog(Frame owner, final String policyId, final String deviceName,
			      final MapElem mismatchedValues, final MapElem settingsNotFound,
			      final ActionListener listener)
		{
			super(owner, VisualProxy._labels.getString("Details"));

			// Mismatched keys come first and missing keys after them, in the order the maps
			// enumerate their names.
			_badSettingsVector = new Vector(mismatchedValues.getNumChildren() +
					settingsNotFound.getNumChildren());

			for (Enumeration k = mismatchedValues.getChildNames(); k.hasMoreElements(); )
			{
				String settingKeySource = (String)k.nextElement();
				_badSettingsVector.add(settingKeySource);
			}
			for (Enumeration k = settingsNotFound.getChildNames(); k.hasMoreElements(); )
			{
				String settingKeySource = (String)k.nextElement();
				_badSettingsVector.add(settingKeySource);
			}

			JPanel inside = (JPanel)getContentPane();
			inside.setLayout(new BorderLayout());
			inside.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;

			gbc.insets = new Insets(10, 10, 10, 10);

			JPanel treePanel = new JPanel()
			{
				public boolean isValidateRoot()
				{
					return false;
				}
			};
			treePanel.setLayout(new GridBagLayout());

			treePanel.setBackground( Color.white );

			ControlFactory controlFactory = new ControlFactory();

			_policyTree = new ComparePolicyTree(CheckPolicyConformance.this._conduit,
				      controlFactory, listener);

			_deviceTree = new ComparePolicyTree(CheckPolicyConformance.this._conduit,
				      controlFactory, listener);

			_policyTree.setEditable(false);
			_policyTree.setEnabled(true);
			AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("PolicyTree", false, _policyTree);

			_deviceTree.setEditable(false);
			_deviceTree.setEnabled(true);
			AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("DeviceTree", false, _deviceTree);

			MVPLabel policyLabel = new MVPLabel("ValuesPolicy");

			gbc.weighty = 0.0;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			treePanel.add(policyLabel, gbc);

			gbc.gridy++;
			// Looks up the policy's name by its id in the outer panel's id-to-name table.
			treePanel.add(new JLabel((String)CheckPolicyConformance.this._policyIds.get(policyId)), gbc);

			gbc.gridy++;
			gbc.gridheight = 4;
			gbc.weighty = 1.0;
			treePanel.add(new InnerScrollPane(_policyTree, 20, 30, true), gbc);

			MVPLabel deviceLabel = new MVPLabel("ValuesDevice");
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weighty = 0.0;
			gbc.weightx = 1.0;
			gbc.gridheight = 1;

			treePanel.add(deviceLabel, gbc);

			gbc.gridy++;
			treePanel.add(new JLabel(deviceName), gbc);

			gbc.gridy++;
			gbc.gridheight = 4;
			gbc.weighty = 1.0;
			treePanel.add(new InnerScrollPane(_deviceTree, 20, 30, true), gbc);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.insets = new Insets(10, 10, 10, 10);

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;

			gbc.gridwidth = 4;
			gbc.gridheight = 5;

			inside.add(new InnerScrollPane(treePanel), BorderLayout.CENTER);

			// Each tree mirrors the other's expansion, mouse presses and keys, so both show the
			// same path. The component check stops an event already forwarded from the other tree
			// from being sent back to it.
			_policyTree.setExpandsSelectedPaths(true);
			_policyTree.addTreeExpansionListener(new TreeExpansionListener() {
				public void treeExpanded(TreeExpansionEvent e)
				{
					_deviceTree.expandPath(e.getPath());
				}

				public void treeCollapsed(TreeExpansionEvent e)
				{
					_deviceTree.collapsePath(e.getPath());
				}
			});

			_deviceTree.addTreeExpansionListener(new TreeExpansionListener() {
				public void treeExpanded(TreeExpansionEvent e)
				{
					_policyTree.expandPath(e.getPath());
				}

				public void treeCollapsed(TreeExpansionEvent e)
				{
					_policyTree.collapsePath(e.getPath());
				}
			});
			_policyTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					mousePressed(e);
				}
				public void mousePressed(MouseEvent e)
				{
					if (e.getComponent() != _deviceTree)
					{
						_deviceTree.dispatchEvent(e);
					}
				}
			});
			_deviceTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					mousePressed(e);
				}
				public void mousePressed(MouseEvent e)
				{
					if (e.getComponent() != _policyTree)
					{
						_policyTree.dispatchEvent(e);
					}
				}
			});
			_policyTree.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e)
				{
					keyReleased(e);
				}
				public void keyPressed(KeyEvent e)
				{
					keyReleased(e);
				}

				public void keyReleased(KeyEvent e)
				{
					if (e.getComponent() != _deviceTree)
					{
						_deviceTree.dispatchEvent(e);
					}
				}
			});
			_deviceTree.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e)
				{
					keyReleased(e);
				}
				public void keyPressed(KeyEvent e)
				{
					keyReleased(e);
				}

				public void keyReleased(KeyEvent e)
				{
					if (e.getComponent() != _policyTree)
					{
						_policyTree.dispatchEvent(e);
					}
				}
			});

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );

			// The variable nextButton carries the Previous label and calls onPrevious, and
			// prevButton is the Next button. Both are enabled only when there is at least one bad
			// setting, which keeps onNext and onPrevious from indexing an empty vector.
			MVPButton nextButton = new MVPButton("Previous");
			nextButton.setPreferredSize(nextButton.getMinimumSize());
			if ( _badSettingsVector.size() != 0)
			{
				nextButton.setEnabled( true );
			}
			else
			{
				nextButton.setEnabled( false );
			}
			nextButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					onPrevious();
				}
			});
			buttonPanel.add(nextButton);

			MVPButton prevButton = new MVPButton("Next");
			prevButton.setPreferredSize(prevButton.getMinimumSize());
			if ( _badSettingsVector.size() != 0){
					prevButton.setEnabled(true);
			}
		    else{
			    prevButton.setEnabled(false);
		    }


			prevButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					onNext();
				}
			});
			buttonPanel.add(prevButton);


			MVPButton closeButton = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
			closeButton.setPreferredSize(closeButton.getMinimumSize());
			closeButton.setEnabled( true );
			closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onDialogClose();
				}
			});

			buttonPanel.add( closeButton );

			gbc.gridx = 0;
			gbc.gridy = 5;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;

			gbc.anchor = GridBagConstraints.SOUTH;
			inside.add(buttonPanel, BorderLayout.SOUTH);

			// Sizes the dialog to 70 percent of the screen and centres it; on a 1920 by 1080
			// screen that is 1344 by 756 at 288, 162.
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			setSize( new Dimension((int)(d.width * .70),
			                            (int)(d.height * .70)) );

			setLocation((d.width - getSize().width) / 2,
			            (d.height - getSize().height) / 2);
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );
			setResizable( true );
			setModal( true );

			// Runs on the conduit while the wait cursor shows. It fetches the policy (Get, with
			// name set to the id), loads both trees with the setting info for its type, then asks
			// GeneratePolicy to read a policy from this one device. The results are applied on the
			// event thread.
			CheckPolicyConformance.this._conduit.post(new Runnable() {
				public void run()
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try
					{
						MapElem name = new MapElem();
						name.addChild("name", new StringElem(policyId));

						final Element policyData = CheckPolicyConformance.this._conduit.callRule("CallService",
							      new ListElem().add("DevicePolicy").
							                     add("Configure").
							                     add(new ListElem().add("Get").add(name)));

						_policyType = policyData.getChild("policyType").stringValue();

						final MapElem settingInfo =
							(MapElem)CheckPolicyConformance.this._conduit.callRule("CallService",
								      new ListElem().add("DevicePolicy").
								                     add("Configure").
								                     add(new ListElem().
								                         add("GetSettingInfoByType").
								                         add(new ListElem().add(_policyType))));

						_policyTree.loadDataForType(_policyType, settingInfo);
						_deviceTree.loadDataForType( _policyType, settingInfo);

						MapElem optionTable = new MapElem();

						// Add the request printer id data
						MapElem printerSelection = new MapElem();
	      				printerSelection.addChild("typeName", new StringElem("deviceIdList"));
	      				// Maps the result's device name back to an id through the tables filled by
	      				// dataUpdate. Any type other than Printer is looked up as a print server.
	      				if ( _policyType.equals("Printer"))
	      				{
	      					printerSelection.addChild("typeData", new ListElem().add( CheckPolicyConformance.this.__printerIDs.get(deviceName)));
		      			}
		      			else // it must be Print server
		      			{
	      					printerSelection.addChild("typeData", new ListElem().add( CheckPolicyConformance.this._printServerIDs.get(deviceName)));
		      			}
  				    optionTable.addChild("printerSelection", printerSelection);

						optionTable.addChild("policyName", NullElem.getInstance());
						optionTable.addChild("policyDescription", new StringElem("<TEMP>"));
						optionTable.addChild("policyType", new StringElem(_policyType));

						final Element deviceData = CheckPolicyConformance.this._conduit.callRule("CallService",
								new ListElem().add("DevicePolicy")
								              .add("Control")
								              .add(new ListElem().add("Run")
							                   .add(new ListElem()
								                      .add("GeneratePolicy")
								                      .add(optionTable))));

						SwingUtilities.invokeLater(new Runnable()
						{
											public void run()
											{
						        // The trees receive values and error marks only when the stored
						        // policy has settings; the cursor is reset either way.
						        if (policyData.hasChild("settings"))
						        {
						          _policyTree.updateSettings(policyData.getChild("settings"));
						          _deviceTree.updateSettings(deviceData.getChild("settings"));
						          _policyTree.markErrorNodes(_badSettingsVector, _policyType);
						          _deviceTree.markErrorNodes(_badSettingsVector, _policyType);
						        }
						        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
											}
									});
					}
					catch (RuleException e)
					{
						// A failed rule call disables the policy tree and restores the cursor,
						// leaving both trees without values.
						_policyTree.setEnabled(false);
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
			});
		}

		/**
		 * Shows the next mismatched setting in both trees, wrapping around.
		 */
		protected void onNext()
		{
			// The index is advanced before use and wraps to 0 past the end. Since it starts at 0,
			// the first Next shows index 1; with 3 entries, a Next from 2 wraps to 0.
			_currentBadValue++;
			if (_currentBadValue >= _badSettingsVector.size())
				_currentBadValue = 0;
			String settingIdentifier = (String)_badSettingsVector.get(_currentBadValue);
			_deviceTree.showEntry(settingIdentifier);
			_policyTree.showEntry(settingIdentifier);
		}

		/**
		 * Shows the previous mismatched setting in both trees, wrapping around.
		 */
		protected void onPrevious()
		{
			_currentBadValue--;
			if (_currentBadValue < 0)
				_currentBadValue = Math.max(0, _badSettingsVector.size() - 1);
			String settingIdentifier = (String)_badSettingsVector.get(_currentBadValue);
			_deviceTree.showEntry(settingIdentifier);
			_policyTree.showEntry(settingIdentifier);
		}

	protected void onDialogClose()
	{
		// Lets the Details menu item open a dialog again.
		showDeatail = true;
		dispose();
	}

	}

	// panel showing the no-policies label and the manage link
	JPanel _panelPolicyCount;

	// button to start the check policy engine
	MVPButton _checkButton;

	// Stores the printer information from the server
	Vector _printservers = new Vector(50);
	Vector _printers = new Vector(50);

	/**
	 * Both map a device's display name to its id; dataUpdate fills them from getName replies and
	 * PolicyCompareDialog reads them.
	 */
	Hashtable __printerIDs = new Hashtable(100);
	Hashtable _printServerIDs = new Hashtable(100);

	// stores the policy info in a sorted combo box
	MVPComboBox _policyList;
	// shown when there are no policies
	MVPLabel _noPolicyLabel = new MVPLabel();

	// number of device data requests still pending
	int _outstandingCalls;

	// semicolon separated list of target device ids
	String _target;

	// The policy manager's persistent data
	String _persistentData;

	final static int MAX_LINES = 2000;
	final static int REMOVE_RANGE = 20; // remove 20 lines at a time
	final static String POPUP_MENU_PROVIDER_KEY = "conformanceMessagePanel";

	// results list
	ResultsArea _resultsArea;

	// stores the data for the current policy
	Hashtable _policies = new Hashtable(5, 5.0F);
	/**
	 * _policies maps name to PolicyLabel; with capacity 5 and load factor 5.0 its rehash threshold
	 * is 25 entries. _policyIds maps policy id to name.
	 */
	Hashtable _policyIds = new Hashtable(5, 0.75F);

	/**
	 * Source name used for the observers in initialize and shutDown and for the GetUniqueId call.
	 */
	static final String DEVICE_POLICY_SERVICE = "devicePolicyService";

	Vector _checkIds = new Vector(10);

	// launches other tasks
	static TaskLauncher _taskLauncher;

	// if this variable is set to true, don't show the
	// device policies manage task
	//
	boolean _cantLinkToAnotherTask;

	// do not display policy list or check button if true
	boolean _hideCheckAndStatus = false;

	/**
	 * Set from the InitialData option; null means no policy is preselected.
	 */
	Element _initialData = null;

  }
