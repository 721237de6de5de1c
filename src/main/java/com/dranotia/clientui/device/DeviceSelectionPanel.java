/*
 * Lets the user pick target devices in one of up to three modes (all devices, chosen folders, or
 * an explicit list) and announces the choice to listeners as an EVENT_SELECTION string: "all", the
 * folder tree's selection, or device ids joined by ';'. Devices are found in an embedded find
 * proxy and moved into a sorted list through onAdd, which filters them on the conduit thread with
 * the GetFilteredDevices rule; onRemove and onRemoveAll take them out again. The _devices table is
 * the record of chosen ids, and the list model mirrors it through updates queued on the Swing
 * event thread. Each chosen id is observed for name changes so its label and icon stay current.
 * broadcastEvent runs after every change and then notifies the single CapabilityListener.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.SortedListModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

 /******************************************************************************
 * This class provides a simple panel for choosing devices from the discovered
 * set of known device.  The panel supports all devices, selected folders 
 * and selected devices.  The panel can be configured to support or not 
 * support choose all devices and folders.  A capability can be specified 
 * to select only certain devices.
 ******************************************************************************/
public class DeviceSelectionPanel extends MVPanel 
  implements EventListener, ActionListener, DataListener
{
  /**
   * Placeholder text each Device shows until its getName reply arrives through event().
   */
  static String LOADING_DISPLAY = 
      _labels.getString("Loading...");
  /**
   * Icons keyed by the names under the "DeviceNode" key group, filled once by the static block and
   * read by Device.setType to turn a category string into an icon.
   */
  static Hashtable _icons = new Hashtable(2);
  protected MVPRadioButton _allDevicesButton, _selectedDevicesButton, _selectedFoldersButton;
  protected MVPButton _addButton = new MVPButton("MoveSelectedItemRight"), 
                      _removeButton = new MVPButton("MoveSelectedItemLeft"), 
                      _removeAllButton = new MVPButton("MoveAllItemsLeft");
  /**
   * Map from device id to Device for the explicit list; broadcastEvent builds the id string from
   * its keys, so this table, not the list model, decides what is announced. Hashtable is
   * synchronized, which matters because addDevices and removeDevices change it on the conduit
   * thread while the Swing handlers change it on the event thread.
   */
  protected Hashtable _devices = new Hashtable(100);
 
  /**
   * _selectedFolders holds the last string from the folder tree, _selectedDevices the current pick
   * in the find proxy waiting for Add, and _finalDeviceList the last id list built by
   * broadcastEvent.
   */
  protected String _selectedFolders = "", _selectedDevices = "", _finalDeviceList = ""; 
  /**
   * Filter handed to the find proxy and used by the authorization handling in onAdd: the caller's
   * capability text followed by the optional category clause built in the constructor.
   */
  String _capability;
  /**
   * authorizationRequired returns true when _capability begins with any of these entries, and
   * onAdd then appends an adapter authorized-state clause to the filter.
   */
  String [] _capabilityCheck = { "capabilities.menuedOpPanel;true;EQUAL;familyId;65535;GT;NOT;AND"
                                            ,             "capabilities.flashable\ntrue\nEQUAL\n"
                      , "getAddresses.*.ipAddress\n.*\nEQUAL\nconnectedDevices.*.<name>.getAddresses.*.ipAddress\n.*\nEQUAL\nfamilyId\n65535\nGT\nNOT\nOR\nAND\n"
                                            , "capabilities.menuedOpPanel\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n"
                                            , "configuration.options.name.*.name\nDisk.*\nEQUAL\nconnectedDevices.*.<name>.configuration.options.name.*.name\nDisk.*\nEQUAL\nOR\n"
                                            , "configuration.options.name.*.name\nFlash.*\nEQUAL\nconnectedDevices.*.<name>.configuration.options.name.*.name\nFlash.*\nEQUAL\nOR\n"
                      , "capabilities.bookmarksEnabled\ntrue\nEQUAL\n" };

  VisualProxy _findProxy, _folderProxy;
  MVPList _selectedList = new MVPList(new SortedListModel());
  MVPLabel _selectedListLabel;
  JPanel _selectionPanel, _deviceSelectionPanel;
  /**
   * Set by onAdd on the conduit thread; it ends false if any picked target fails
   * checkTargetAuthenticationState and true if all pass.
   */
  boolean _authenticationFlag = true;
  JScrollPane _folderSelectionPanel;
  /**
   * Static, so shared by every instance: addDevices sets it when a device could not be observed,
   * and the posted job in refresh resets it after raising the warning event.
   */
  static boolean _removedMissingDevices = false;

    /**
     * Only one capability listener is kept; adding another replaces it.
     */
    private CapabilityListener _capListener;
    private LocalConduit _localConduit = LocalConduit.getInstance();
    /**
     * Authorized device names from the last SessionBased.AuthorizedDeviceList reply;
     * checkTargetAuthorizedState tests membership here, so its result depends on whichever reply
     * dataUpdate stored most recently.
     */
    Hashtable _localConduitDeviceList = new java.util.Hashtable();

  /**
   * Runs once when the class loads; an IOException ends the loop early, leaving only the icons
   * loaded so far, and devices of the remaining types get a null icon.
   */
  static
  {
    try
    {
      Enumeration e = _core.getKeys("DeviceNode");
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        _icons.put(key, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + key))));
      }
    }
    catch (IOException e)
    {
      System.err.println("Error loading Policy icons: " + e.getMessage());
    }
  } 

  /**
   * Option keys: DeviceType and Capability strings, AllDevices and SelectedFolders Booleans that
   * default to false when absent, and SelectedHelp string; a present but non-Boolean flag throws
   * ClassCastException.
   */
  public DeviceSelectionPanel(OutputConduit conduit, HashMap options)
  {
    this(conduit, (String)options.get("DeviceType"), (String)options.get("Capability"), 
        options.containsKey("AllDevices") ? ((Boolean)options.get("AllDevices")).booleanValue() : false, 
        options.containsKey("SelectedFolders") ? ((Boolean)options.get("SelectedFolders")).booleanValue() : false, 
        (String)options.get("SelectedHelp"));
  }

  protected DeviceSelectionPanel(OutputConduit conduit, String deviceType, String capability, boolean allDevices, boolean selectedFolders, String selectedHelp)
  {
    super(conduit);
    // For deviceType "Printer" and capability "X\n", _capability becomes
    // "X\ncategory\nPrinter\nEQUAL\nAND\n"; with no device type the capability is used unchanged.
    _capability = capability + ((deviceType != null) ? 
                     "category\n" + deviceType + "\nEQUAL\nAND\n" : ""); 
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weightx = 0;
    c.weighty = 0;
    c.gridx = 0;
    
    // Radio buttons appear only when at least one alternative mode is allowed; otherwise
    // _selectedDevicesButton stays null and the panel stays in explicit-list mode.
    if (allDevices || selectedFolders)
    {
      c.gridy = 0;
      c.gridwidth = 1;
      MVPRadioButtonGroup buttonGroup = new MVPRadioButtonGroup(); 
      if (allDevices)  // Support choose all devices radio button
      {       
        // Label key is "All" plus the plural type, such as "AllPrinters", or "AllDevices" without
        // a type.
        _allDevicesButton = new MVPRadioButton("All" + ((deviceType != null) ? 
                                                              deviceType + "s" : "Devices"));
        _allDevicesButton.setOpaque(false);
        // Each radio button gets two listeners: the anonymous one switches the view, and this
        // panel, through actionPerformed, raises the dirty event.
        _allDevicesButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onAllDevices();
          }
        });
        _allDevicesButton.addActionListener(this);
        buttonGroup.add(_allDevicesButton);
        _allDevicesButton.setMnemonic('D');
        add(_allDevicesButton, c);
      }  

      if (selectedFolders)  // Support select from folders radio button
      {
        _selectedFoldersButton = new MVPRadioButton("SelectedFolders");
        _selectedFoldersButton.setOpaque(false);
        _selectedFoldersButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onSelectedFolders();
          }
        });
        _selectedFoldersButton.addActionListener(this);
        buttonGroup.add(_selectedFoldersButton);
        // Folders sits at column 1 when the all-devices button is shown, else at column 0.
        c.gridx = (allDevices) ? 1 : 0;
        add(_selectedFoldersButton, c);
        // The folder tree exists only when folder mode is allowed, so _folderProxy and
        // _folderSelectionPanel are null otherwise.
        _folderProxy = _conduit.requestVisualProxy("clientui.folder.selectiontree.Tree");
        ((JComponent)_folderProxy).setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.lightGray), 
            ((JComponent)_folderProxy).getBorder()));
        _folderProxy.registerForEvent(MVEventListener.EVENT_SELECTION, 
          new MVEventListener()
          {
            public boolean eventOccurred(Object source,
              Object data, int eventType)
            {
              // The folder tree's selection string is kept as is and announced whenever folder
              // mode is active.
              _selectedFolders = (String)data;
              broadcastEvent();  // Tell our listeners
              return true;
            }
          });
        _folderProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
        _folderProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
        _folderProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        // Every message event from FIRST_MESSAGE to LAST_MESSAGE is forwarded to this panel as
        // well.
        for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) _folderProxy.registerForEvent(i, this);
        _folderSelectionPanel = new JScrollPane((JComponent)_folderProxy); // Add scroll bars as needed
      }

      _selectedDevicesButton = new MVPRadioButton("Selected" + ((deviceType != null) ? 
                                                              deviceType + "s" : "Devices"));
      _selectedDevicesButton.setOpaque(false);
      // Explicit-list mode is the starting mode.
      _selectedDevicesButton.setSelected(true);
      _selectedDevicesButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onSelectedDevices();
        }
      });
      _selectedDevicesButton.addActionListener(this);
      buttonGroup.add(_selectedDevicesButton);
      // With both extra buttons this lands at column 2; with one of them, at column 1.
      c.gridx++;
      _selectedDevicesButton.setMnemonic('E');
      add(_selectedDevicesButton, c);
    } 
    
    // Now add the panel to select from devices
    _deviceSelectionPanel = new JPanel();
    _deviceSelectionPanel.setLayout(new GridBagLayout());
    _deviceSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
    _deviceSelectionPanel.setOpaque(false);

    // Find proxy parameters: the filter is _capability, there is no broadcast delay, and a double
    // click in its results runs onAdd just like the Add button.
    Hashtable params = new Hashtable(2);
    params.put("Capability", _capability);
    params.put("BroadcastDelay", new Integer(0));
    params.put("DoubleClickAction", new AbstractAction("doubleClick")
    {
      public void actionPerformed(ActionEvent e)
      {
        onAdd();
      }
    });
    _findProxy = _conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel", params);
    
    _findProxy.registerForEvent(MVEventListener.EVENT_SELECTION, 
      new MVEventListener()
      {
        public boolean eventOccurred(Object source,
          Object data, int eventType)
        { 
          String str = (String)data;
          // Picks starting with "rootFolder" or equal to "NoFolder" are ignored, leaving the
          // previous pick and the Add button state unchanged.
          if (!str.startsWith("rootFolder") && !str.equals("NoFolder"))
          {
            _selectedDevices = str;
            // Add is enabled only for a non-empty pick.
            _addButton.setEnabled(_selectedDevices.length() > 0);
            broadcastEvent();
          }
          return true;
        }
      });
    _findProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
    _findProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
    for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) _findProxy.registerForEvent(i, this);

    ((JComponent)_findProxy).setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.lightGray), 
        ((JComponent)_findProxy).getBorder()));
    
    // Device area layout: find proxy spans columns 0 and 1, the button column sits at 2, and the
    // chosen list spans 3 and 4; the proxy and the list share the extra width.
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.NORTHWEST; 
    c.fill = GridBagConstraints.BOTH;
    _deviceSelectionPanel.add(((JComponent)_findProxy), c);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    buttonPanel.setOpaque(false);
    
    GridBagConstraints buttonGridConstraints = new GridBagConstraints();
    buttonGridConstraints.insets = new Insets(5, 5, 5, 5);
    buttonGridConstraints.fill = GridBagConstraints.HORIZONTAL;
    buttonGridConstraints.weightx = 1.0;
    buttonGridConstraints.weighty = 0.0;
    buttonGridConstraints.gridx = 0;
    // Add, Remove and Remove All start disabled, and each also routes through actionPerformed to
    // mark the panel dirty.
    _addButton.addActionListener(this);
    _addButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onAdd();
      }
    });
    _addButton.setEnabled(false);
    buttonGridConstraints.gridy = 0;
    buttonPanel.add(_addButton, buttonGridConstraints);
    _removeButton.setEnabled(false);
    _removeButton.addActionListener(this);
    _removeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemove();
      }
    });
    buttonGridConstraints.gridy = 1;
    buttonPanel.add(_removeButton, buttonGridConstraints);
    _removeAllButton.setEnabled(false);
    _removeAllButton.addActionListener(this);
    _removeAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemoveAll();
      }
    });
    buttonGridConstraints.gridy = 2;
    buttonPanel.add(_removeAllButton, buttonGridConstraints);
    c.weightx = 0;
    c.gridx = 2;
    c.gridwidth = 1;
    _deviceSelectionPanel.add(buttonPanel, c);
    
    JPanel listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    listPanel.setOpaque(false);
    JPanel topLabelPanel = new JPanel();
    topLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    topLabelPanel.setOpaque(false);
    _selectedListLabel = new MVPLabel("Selected" + ((deviceType != null) ? deviceType + "s" : "Devices"), _selectedList);
    topLabelPanel.add(_selectedListLabel);
    if (selectedHelp != null)
    {
      MVPHelpButton button = new MVPHelpButton(_selectedListLabel, selectedHelp);
      button.setOpaque(false);
      topLabelPanel.add(button);
    }
    listPanel.add(topLabelPanel, BorderLayout.NORTH);
    // Double-clicking in the chosen list removes the selected entries.
    _selectedList.setDoubleClickAction(new AbstractAction("doubleClick")
    {
      public void actionPerformed(ActionEvent e)
      {
        onRemove();
      }
    });
    // The sorted model doubles as the selection model, so the cast requires SortedListModel to
    // implement ListSelectionModel.
    _selectedList.setSelectionModel((ListSelectionModel)_selectedList.getModel());
    _selectedList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Remove follows whether any entry in the chosen list is selected.
        _removeButton.setEnabled(_selectedList.getSelectedIndex() != -1);
      }
    });
    _selectedList.setCellRenderer(new DefaultListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, Object value, 
        int index, boolean isSelected, boolean cellHasFocus)
      {
        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, 
                                                       isSelected, cellHasFocus);
        // Entries are Device objects; the text comes from Device.toString and the icon from its
        // category, null until setType finds one.
        label.setIcon((value != null) ? ((Device)value).getIcon() : null);
        return label;
      }
    });
    listPanel.add(new JScrollPane(_selectedList), BorderLayout.CENTER);
    
    c.gridx = 3;
    c.weightx = 1;
    c.gridwidth = 2;
    _deviceSelectionPanel.add(listPanel, c);

    // _selectionPanel holds exactly one child, the device area or the folder scroller, and the
    // mode handlers swap between them.
    _selectionPanel = new JPanel(new BorderLayout());
    _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);

    buttonGridConstraints.gridx = 0;
    buttonGridConstraints.gridy = 1;
    buttonGridConstraints.weightx = 1;
    buttonGridConstraints.weighty = 1;
    buttonGridConstraints.fill = GridBagConstraints.BOTH;
    buttonGridConstraints.gridwidth = 3;
    buttonGridConstraints.gridheight = 3;
    // The swap area sits below the radio row and takes all extra space.
    add(_selectionPanel, buttonGridConstraints);
    // Warn the user when devices that no longer exist were dropped from the list
    registerForEvent(MVEventListener.EVENT_CUSTOM, new MVEventListener()
    {
      public boolean eventOccurred(Object source, 
                                   Object data, int eventType)
      {
        // The dialog is queued to the event thread because the custom event is raised from the
        // conduit job in refresh.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            JOptionPane.showMessageDialog(
              DeviceSelectionPanel.this, 
              VisualProxy._labels.getString("MissingDevicesInEvent"),
              VisualProxy._labels.getString("Warning"),
              JOptionPane.WARNING_MESSAGE);  
          }
        });        
        return true;
      }
    });
  }

  /**************************************************************************
  * This is needed because we want to set the final list of all devices or 
  * folder selected as an indirect event
  **************************************************************************/
  public void addCapabilityListener(CapabilityListener listener)
  {
    _capListener = listener;
  }

  // Used to handle the decision of which final way to select devices
  public void actionPerformed(ActionEvent e) 
  {
    // Any radio or list button press raises EVENT_DIRTY with an empty string so listeners know the
    // choice changed.
    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
  }

  /**************************************************************************
  * Our event handler.  Listens for name and device type changes and updates
  * the matching entries in our list of devices.
  **************************************************************************/
  public void event(String objName, String eventName, Element data)
  {
    // Conduit callbacks can arrive on any thread, so changes to the Device and the list model are
    // queued to the event thread; addDevices also calls this directly with the initial name and
    // category.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (eventName.equals("nameChange"))
        {
          // Name changes for ids no longer in _devices are dropped.
          Device device = (Device)_devices.get(objName);
          if (device == null) return;
          device.setDisplay(data.stringValue());
          ((SortedListModel)_selectedList.getModel()).setItemChanged(device);
        }
        else if (eventName.equals("deviceType"))
        {
          // Category updates expect the id to still be in _devices.
          Device device = (Device)_devices.get(objName);
          device.setType(data.stringValue());
          ((SortedListModel)_selectedList.getModel()).setItemChanged(device);
        }
      }
    });
  }

  /**************************************************************************
   * This method will refresh the panel based on what ever the passed in 
   * argument contains.
   * 
   * @param selection the folder or device selection info
   **************************************************************************/
  public void refresh(final Object selection)
  {          
    // First remove our listeners
    RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();
    // Every current device stops being observed before the table is cleared, so stale ids send no
    // further nameChange events.
    Enumeration e = _devices.keys();
    while (e.hasMoreElements()) 
    {
      _conduit.removeObserver((String)e.nextElement(), "nameChange", this, removeObserverAdapter);
    }       
    
    // Now clear everything . . . 
    _devices.clear();
    ((SortedListModel)_selectedList.getModel()).removeAllItems();

    // Now add things back appropriately
    if (selection.equals("all"))
    {
      // Restoring "all" needs the all-devices button. This panel is detached around setSelected so
      // restoring a saved choice does not reach actionPerformed and mark the panel dirty; the view
      // switch is done by calling onAllDevices directly.
      _allDevicesButton.removeActionListener(this);
      _allDevicesButton.setSelected(true);
      _allDevicesButton.addActionListener(this);

      onAllDevices();
    }
    else if (((String)selection).indexOf("rootFolder") != -1)
    {
      // Any string containing "rootFolder" is treated as a folder selection; the tree is refreshed
      // to show it before folder mode is switched on.
      _selectedFoldersButton.removeActionListener(this);
      _selectedFoldersButton.setSelected(true);
      _selectedFoldersButton.addActionListener(this);

      _selectedFolders = (String)selection;
      _folderProxy.refresh(_selectedFolders);
      onSelectedFolders();
    }
    else 
    {
      // Otherwise the string is a ';'-separated id list. doClick runs the anonymous listener,
      // which calls onSelectedDevices, while this panel is detached, so no dirty event is raised.
      if (_selectedDevicesButton!=null)
      {
        _selectedDevicesButton.removeActionListener(this);
        _selectedDevicesButton.doClick();
        _selectedDevicesButton.addActionListener(this);
      }

      // Loading runs as a conduit job because addDevices calls the conduit for each new id; a
      // conduit failure disables the whole panel on the event thread.
      _conduit.post(new Runnable()
       {
          public void run()
          {
          try
          {
              addDevices((String)selection);
            }

          catch (OutputConduitException e)
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
            {
                setEnabled(false);
            }
          });
        }
             
             // Checked after addDevices returns, so the warning covers devices dropped by this
             // load; the custom event reaches the dialog listener set up in the constructor.
             if (_removedMissingDevices)
             {
      eventOccurred(this, "DeviceSelectionPanel:RemovedMissingDevices", MVEventListener.EVENT_CUSTOM);
                  _removedMissingDevices = false;
             }
        }
    });
    } 
  }

  /**
   * Re-announces the current choice without reloading anything.
   */
  public void refresh()
  {  
      broadcastEvent();
  } 

    /**************************************************************************
  * This is needed because we want to set the final list of all devices or 
  * folder selected as an indirect event
  **************************************************************************/
  public void removeCapabilityListener(CapabilityListener listener)
  {
    // Clears the listener whatever argument is passed.
    _capListener = null;
  }

  /**************************************************************************
  * Overriden to enable/disable the panel
  **************************************************************************/
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);    
    
    // Radio buttons follow the flag; the other controls depend on the active mode.
    if (_allDevicesButton != null) _allDevicesButton.setEnabled(enabled);
    if (_selectedFoldersButton != null) _selectedFoldersButton.setEnabled(enabled);
    if (_selectedDevicesButton != null) _selectedDevicesButton.setEnabled(enabled);
    
    // We need to make sure we only enable the visible stuff 
    if (_allDevicesButton != null && _allDevicesButton.isSelected()) 
    {
      ((JComponent)_findProxy).setEnabled(false);
      // In all-devices mode the device controls stay off whether enabling or disabling, since the
      // explicit list is not in use.
      _selectedList.setEnabled(false);
      _selectedListLabel.setEnabled(false);
      _addButton.setEnabled(false);
      _removeButton.setEnabled(false);
      _removeAllButton.setEnabled(false);
    }
    else if (_selectedFoldersButton != null && _selectedFoldersButton.isSelected()) 
    {
      ((JComponent)_folderProxy).setEnabled(enabled);
    }
    else 
    {
      ((JComponent)_findProxy).setEnabled(enabled);
      // In explicit-list mode each button keeps its own condition: Add needs a pending pick,
      // Remove a selected entry, Remove All a non-empty _devices.
      _selectedList.setEnabled(enabled);
      _selectedListLabel.setEnabled(enabled);
      _addButton.setEnabled(enabled && _selectedDevices.length() > 0);
      _removeButton.setEnabled(enabled && _selectedList.getSelectedIndex() != -1);
      _removeAllButton.setEnabled(enabled && _devices.size() > 0);
    }
  }
  
  /**************************************************************************
  * Shuts down the panel and any visual proxies it contains.
  **************************************************************************/
  public void shutDown()
  {
    // Shuts down the panel, then the embedded proxies, then detaches the nameChange observers;
    // _devices itself is left as is.
    super.shutDown();
    _findProxy.shutDown();
    if (_folderProxy != null) _folderProxy.shutDown();
    RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();
    Enumeration e = _devices.keys();
    while (e.hasMoreElements()) 
    {
      _conduit.removeObserver((String)e.nextElement(), "nameChange", this, removeObserverAdapter);
    }       
  }
  
  /**************************************************************************
  * Adds devices, observe them and retreive the device type if we can
  **************************************************************************/
  protected void addDevices(String deviceList) throws OutputConduitException
  {
    // Ids are separated by ';'; StringTokenizer skips empty tokens, so "a;;b" gives a and b.
    StringTokenizer st = new StringTokenizer(deviceList, ";");
    final Vector newDevices = new Vector(st.countTokens(), 1);
    while (st.hasMoreTokens())
    {
      String key = st.nextToken();
      // Ids already held are skipped, and each new id goes into _devices at once, so a repeat
      // within the same string is skipped too: with x already held, "x;y;y" yields only y.
      if (!_devices.containsKey(key))
      {
        Device newDevice = new Device(key);
        newDevices.addElement(newDevice);
        _devices.put(key, newDevice);
      }
    }
    if (newDevices.size() > 0)
    {
      // The model change is queued to the event thread; setEnabled(isEnabled()) then recomputes
      // the button states for the new list size.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          ((SortedListModel)_selectedList.getModel()).addItems(newDevices);
          setEnabled(isEnabled());
        }
      });
    }
    
    Enumeration e = newDevices.elements();
    // Each new device is observed, then given its current name and category through event(), which
    // queues the list updates.
    while (e.hasMoreElements())  // First we observe for name changes
    {
      String uid = ((Device)e.nextElement()).getId();
      try
      {
        _conduit.addObserver(uid, "nameChange", this);
        event(uid, "nameChange", _conduit.callMethod(uid, "getName"));
        event(uid, "deviceType", _conduit.getData(uid + ".category"));
      }
      catch (OutputConduitException ex)
      {
        // A device whose observe or lookup fails is dropped, and the static flag is set so the
        // refresh job can warn.
        removeDevices(uid);
        _removedMissingDevices = true;
      }
    }
    // Broadcasts even when no id was new.
    broadcastEvent();  // Finally broadcast the whole list as a string
  }
  
  protected void removeDevices(String deviceList)
  {
    StringTokenizer st = new StringTokenizer(deviceList, ";");
    while (st.hasMoreTokens())
    {
      String key = st.nextToken();
      
      // The Device is captured here because its table entry is gone by the time the queued removal
      // runs.
      final Device device = (Device)_devices.get(key);
      _devices.remove(key);
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          ((SortedListModel)_selectedList.getModel()).removeItem(device);
        }
      });
    }
  }
  
  /**
   * The active mode decides the payload: "all", the folder string, or the held ids joined by ';'.
   */
  protected void broadcastEvent()
  {
    if (_allDevicesButton != null && _allDevicesButton.isSelected())
    {
      eventOccurred(this, new String("all"), MVEventListener.EVENT_SELECTION);
    }
    else if (_selectedFoldersButton != null && _selectedFoldersButton.isSelected())
    {
      eventOccurred(this, _selectedFolders, MVEventListener.EVENT_SELECTION);
    }
    else 
    {
      String deviceList = new String();
      Iterator it = _devices.keySet().iterator();
      while (it.hasNext())
      {
        // Hashtable key order is not defined, so ids a and b may come out as "a;b" or "b;a".
        deviceList += (deviceList.length() > 0 ? ";" : "") + (String)it.next();
      }
      _finalDeviceList = deviceList;

      eventOccurred(this, deviceList, MVEventListener.EVENT_SELECTION);
    }
    
    // The capability listener is told after every broadcast, in every mode.
    if (_capListener != null)
     _capListener.capabilityEvent();
  }
  
  protected void onAdd()
  {
    // The pick is copied now because _selectedDevices can change before the posted job runs.
    final String selected = _selectedDevices;
    _conduit.post(new Runnable()
    {
      public void run()
      {
        try
        {
          // uidList holds the picked ids that the rule will filter.
          ListElem uidList = new ListElem();
          StringTokenizer st = new StringTokenizer(selected, ";");
          while (st.hasMoreTokens())
           uidList.add(st.nextToken());          

          /* In case of choosing SelectedDevices radio Button */
          boolean include = true;
          // include ends true only when every picked id passes checkTargetAuthorizedState; the
          // loop stops at the first failure, and an empty pick leaves it true.
          st = new StringTokenizer(selected, ";");
          while (st.hasMoreTokens())
          {
            String s = st.nextToken();            
            include = checkTargetAuthorizedState(s);  
            if(include == false)
              break;
          }

          // Same pattern for the authentication state, stored in _authenticationFlag.
          st = new StringTokenizer(selected, ";");
          while (st.hasMoreTokens())
          {
            String s = st.nextToken();  
            _authenticationFlag = checkTargetAuthenticationState(s);
            if(_authenticationFlag == false)
              break;
          }
          ListElem authorizedList = new ListElem();
          // Both branches turn the filter text into a list of its lines; they differ only in the
          // appended adapter clause, compared against true when some target failed the check and
          // against false when all passed, and added only when authorizationRequired holds.
          if(include == false)
          {
            StringTokenizer tok;
            if (authorizationRequired(_capability) == true)
            { 
              tok = new StringTokenizer(_capability + "getAdapterAuthorizedState\ntrue\nEQUAL\n" +
                              "connectedDevices.*.<name>.getAdapterAuthorizedState\ntrue\nEQUAL\nOR\nAND\n", "\n", true);
            }
            else
              tok = new StringTokenizer(_capability , "\n", true);
           
            // With delimiters returned, each line is added when its "\n" arrives: "a\nb\nEQUAL\n"
            // gives [a, b, EQUAL]; two "\n" in a row add an empty string, and text after the last
            // "\n" is dropped.
            String temp = "";  
            while (tok.hasMoreTokens())
            {
              String ttt = tok.nextToken();
              if(ttt.equals("\n"))
              {
                authorizedList.add(temp);
                temp = "";
              }
              else
              {
                temp = ttt;
              }
            }
          }
          else if(include == true)  
          {
            StringTokenizer tok;
            if (authorizationRequired(_capability) == true)
            { 
              tok = new StringTokenizer(_capability + "getAdapterAuthorizedState\nfalse\nEQUAL\n" +
                              "connectedDevices.*.<name>.getAdapterAuthorizedState\nfalse\nEQUAL\nOR\nAND\n", "\n", true);
            }
            else
              tok = new StringTokenizer(_capability , "\n", true);
            String temp = ""; 

            while (tok.hasMoreTokens())
            {
              String ttt = tok.nextToken();
              if(ttt.equals("\n"))
              {
                authorizedList.add(temp);
                temp = "";
              }
              else
              {
                temp = ttt;
              }
            }
          }  
          
          String deviceList = "";
          // GetFilteredDevices receives [filter lines, picked ids] and returns the ids to keep;
          // they are joined with ';' and added through addDevices.
          ElementIterator it = _conduit.callRule("GetFilteredDevices", new ListElem().add(authorizedList).add(uidList)).iterator();
          while (it.hasNext())
          {
            deviceList += (deviceList.length() > 0 ? ";" : "") + it.next().stringValue();
          }

          addDevices(deviceList);
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              // After a successful add the Add button is disabled; a conduit failure instead
              // disables the whole panel.
              _addButton.setEnabled(false);
            }
          });
        }
        catch (OutputConduitException e)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              setEnabled(false);
            }
          });
        }
      }
    });
    // Runs at once on the calling thread, before the posted job, sending an empty selection to the
    // find proxy.
    _findProxy.eventOccurred(this, new String(), MVEventListener.EVENT_SELECTION);
  }
  /**
   * Returns true for a null or empty target and for targets whose text after the first 22
   * characters starts with "prtSnmp". Otherwise it reads getDeviceAuthenticationState of the
   * resolved device and returns that value, or false when the read fails. Targets shorter than 22
   * characters make substring throw.
   */
  boolean checkTargetAuthenticationState(Object target)
  {
    String deviceName = new String();
    String targetValue = (String)target;
    Vector bus_data_ids1 = new Vector(1, 1);
    bus_data_ids1.addElement("SessionBased.AuthorizedDeviceList");
    // Requests the authorized device list with this panel as DataListener; dataUpdate stores the
    // reply, and this method does not read it.
    _localConduit.getData(bus_data_ids1, this);
 
    if ((targetValue != null) && (!targetValue.equals("")))
    {
      String prtType = targetValue.substring(22);
      if(prtType.startsWith("prtSnmp"))
      {
        return true;
       }
      else if(prtType.startsWith("prt"))
      {
      ElementIterator ei;
      try
      {
        // For other "prt" targets the name comes from the connected devices; when several map
        // entries exist the last one's name wins, and on failure the name stays empty.
        ei = _conduit.getData(targetValue + ".connectedDevices").iterator();
        while (ei.hasNext())
        {
          Element e = ei.next();
          if (e instanceof MapElem)
           deviceName = e.getChild("name").stringValue();
        }         
      }
      catch(Exception e)
      {
      }
      }
      else
      {
        deviceName = targetValue;
      }
      try
      {
        // A failed read or a non-Boolean value lands in the catch and reaches the final return
        // false.
        BooleanElem isAdminLogged = (BooleanElem)_conduit.getData(deviceName+".getDeviceAuthenticationState");

        if(isAdminLogged.booleanValue() == true)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch(Exception e)
      {
      }
    }
    else
    {
      return true;
    }
    return false;
  }
  protected void onAllDevices()
  {
    // Puts the device area back if folder mode had replaced it, then greys it out because the
    // explicit list does not apply.
    if (_selectionPanel.getComponent(0) != _deviceSelectionPanel)
    {
      _selectionPanel.removeAll();
      _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);
      _selectionPanel.revalidate();
      _selectionPanel.repaint();
    }
    ((JComponent)_findProxy).setEnabled(false);
    _selectedList.setEnabled(false);
    _selectedListLabel.setEnabled(false);
    _addButton.setEnabled(false);
    _removeButton.setEnabled(false);
    _removeAllButton.setEnabled(false);
    broadcastEvent();
  }
  
  protected void onRemove()
  {
    // All selected entries go in one pass, each losing its table entry, its nameChange observer
    // and its list row.
    Object selected[] = _selectedList.getSelectedValues();
    SortedListModel listModel = (SortedListModel)_selectedList.getModel();
    RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();
    for (int i = 0; i < selected.length; i++) 
    {
      String uid = ((Device)selected[i]).getId();
      _devices.remove(uid);
      _conduit.removeObserver(uid, "nameChange", this, removeObserverAdapter);
      listModel.removeItem(selected[i]);
    }
    _removeButton.setEnabled(false);
    // Remove is disabled since no selection remains; Remove All stays on only while entries
    // remain.
    _removeAllButton.setEnabled(listModel.getSize() > 0);
    broadcastEvent();
  }
  
  protected void onRemoveAll()
  {
    // Observers are detached before the table is cleared, since the ids are needed for
    // removeObserver.
    RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();
    Enumeration e = _devices.keys();
    while (e.hasMoreElements()) 
    {
      _conduit.removeObserver((String)e.nextElement(), "nameChange", this, removeObserverAdapter);
    }    
    _devices.clear();
    ((SortedListModel)_selectedList.getModel()).removeAllItems();
    _removeButton.setEnabled(false);
    _removeAllButton.setEnabled(false);
    broadcastEvent();
  }
  
  protected void onSelectedDevices()
  {
    // Restores the device area if needed and sets each button from the current state, matching
    // setEnabled's explicit-list case.
    if (_selectionPanel.getComponent(0) != _deviceSelectionPanel)
    {
      _selectionPanel.removeAll();
      _selectionPanel.add(_deviceSelectionPanel, BorderLayout.CENTER);
      _selectionPanel.revalidate();
      _selectionPanel.repaint();
    }
    ((JComponent)_findProxy).setEnabled(true);
    _selectedList.setEnabled(true);
    _selectedListLabel.setEnabled(true);
    _addButton.setEnabled(_selectedDevices.length() > 0);
    _removeButton.setEnabled(_selectedList.getSelectedIndex() != -1);
    _removeAllButton.setEnabled(_selectedList.getModel().getSize() > 0);    
    broadcastEvent();
  }
  
  protected void onSelectedFolders()
  {
    // Always swaps in the folder scroller; this only works when folder mode was allowed, since the
    // scroller exists only then.
    _selectionPanel.removeAll();
    _selectionPanel.add(_folderSelectionPanel, BorderLayout.CENTER);
    _selectionPanel.revalidate();
    _selectionPanel.repaint();
    ((JComponent)_folderProxy).setEnabled(true);
    broadcastEvent();
  }
  
  /**
   * Entry in the chosen list: the id used with the conduit, the display text returned by toString,
   * and the icon for its category.
   */
  protected class Device
  {
    String _id;
    String _display;
    Icon _icon = null;

    protected Device(String id)
    {
      _display = LOADING_DISPLAY;
      _id = id;
    }

    public String toString()
    {
      return _display;
    }

    protected String getId()
    {
      return _id;
    }

    protected void setDisplay(String display)
    {
      _display = display;
    }
  
    protected void setType(String type)
    {
      try
      {
        // An unknown type gives a null icon; the catch absorbs a stored value that is not an
        // ImageIcon.
        _icon = (ImageIcon)_icons.get(type);
      }
      catch (Exception e) { }
    }

    protected Icon getIcon()
    {
      return _icon;
    }
  }
      /**
       * Null or empty targets count as authorized. Otherwise the device name is resolved as in
       * checkTargetAuthenticationState, except that "prtSnmp" targets also go through the
       * connected-device lookup, and the result is whether that name is a key of
       * _localConduitDeviceList at call time.
       */
      boolean checkTargetAuthorizedState(String targetName)
     {
       boolean authorized=false;
       String deviceName = "";
       String target = targetName;
       if((target !=  null) && (!target.equals("")))
       {   
        String prtType=target.substring(22);
        Vector bus_data_ids1 = new Vector(1, 1);
        bus_data_ids1.addElement("SessionBased.AuthorizedDeviceList");
        // The request made here changes the list only when its reply reaches dataUpdate; the
        // membership test below uses whatever list is already stored.
        _localConduit.getData(bus_data_ids1, this);
        if (prtType.startsWith("prt"))
        {
           try
            {
           ElementIterator ei = _conduit.getData(target + ".connectedDevices").iterator();
             while (ei.hasNext())
             {
               Element e = ei.next();
               if (e instanceof MapElem)
                 deviceName = e.getChild("name").stringValue();
             }
            } 
               catch(Exception e)
               {
                 e.printStackTrace();
               } 
            } 
            else
            {
              deviceName=targetName;
            }
       
            try
           {
             authorized = _localConduitDeviceList.containsKey(deviceName);
        	}
        	catch(Exception e)
        	{
          		e.printStackTrace();
        	}
        return authorized;

      }
        else
            return true;
      }        	
       /**
        * A failed request leaves the previous authorized list in place.
        */
       public void dataRequestFailed(GetDataException exception)
      {
      }
      public void dataUpdate(java.util.Hashtable response)
      {

        // Stores the AuthorizedDeviceList child's object value as the new lookup table; a reply
        // without that child keeps the old table.
        MapElem data = (MapElem)response.get("SessionBased.AuthorizedDeviceList");

        if(data.hasChild("AuthorizedDeviceList"))
        {
          _localConduitDeviceList =(Hashtable)(data.getChild("AuthorizedDeviceList").objectValue());
        
        }
        
      }     
          /**
           * Checks the field _capability, returning true when it begins with any _capabilityCheck
           * entry and false otherwise.
           */
          boolean authorizationRequired(String capability)
	  {
		boolean check=false;
		for(int i=0; i<_capabilityCheck.length; i++)
		{
			String capabilityCheck=_capabilityCheck[i];
			if(_capability.startsWith(capabilityCheck))
			{
				return true;
			}
		}
		return check;
	  }     		
}
